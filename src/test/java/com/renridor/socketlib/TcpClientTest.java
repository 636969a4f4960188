/*
 * Tests TcpClient against a loopback ServerSocket that plays the peer. The client connects in the
 * background and hands itself back in a Handler message. The test then checks packet framing in
 * both directions and how a closed peer is reported. Every Handler message is copied into a shared
 * list. await waits for a message with a given what and removes it, so each call consumes one
 * message.
 */
package com.renridor.socketlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renridor.Eventually;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TcpClientTest {

    private static final int CONNECTED = 1;
    private static final int RECEIVED = 2;
    private static final byte[] VOLUME = {0x05, 0x05};
    private static final byte[] NAME = {0x02, 0x00};

    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The Looper recycles a Message once handleMessage returns, so the list keeps a copy
            // rather than the original, whose fields would be reused.
            Message copy = Message.obtain(msg);
            messages.add(copy);
        }
    };
    private ServerSocket peer;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back with getLocalPort; a
        // backlog of 1 is enough for the single client.
        peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @After
    public void tearDown() throws Exception {
        peer.close();
    }

    private Message await(int what) throws Exception {
        Eventually.until("message " + what, () -> messages.stream().anyMatch(m -> m.what == what));
        Message found = messages.stream().filter(m -> m.what == what).findFirst().get();
        // Removing the match means a later await for the same what waits for a new message instead
        // of returning this one again.
        messages.remove(found);
        return found;
    }

    @Test
    public void packetsTravelBothWaysAndAClosedPeerIsReported() throws Exception {
        TcpClient.connect("speaker-1", "127.0.0.1", peer.getLocalPort(), handler, CONNECTED);
        // accept blocks until the client's connection arrives, so connect has to be called first.
        Socket server = peer.accept();
        TcpClient client = (TcpClient) await(CONNECTED).obj;
        client.listeningMessage(handler, RECEIVED);

        // a packet built by getPacket reaches the peer as length, checksum, id, payload
        client.sendCommand(CommandUtils.getPacket(VOLUME, (byte) 12));
        DataInputStream in = new DataInputStream(server.getInputStream());
        byte[] sent = new byte[6];
        in.readFully(sent);
        // The length 4 counts the checksum, id and payload bytes after the two-byte length field.
        // The checksum is the sum of the id and payload bytes, 5 + 5 + 12 = 22.
        assertArrayEquals(new byte[]{0, 4, 0x05 + 0x05 + 12, 0x05, 0x05, 12}, sent);

        // two packets in one short read are split back apart
        OutputStream out = server.getOutputStream();
        byte[] first = CommandUtils.getPacket(NAME, "Kitchen");
        byte[] second = CommandUtils.getPacket(VOLUME);
        byte[] both = new byte[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        // Both packets go out in a single write, so the client is likely to see them in one read.
        out.write(both);
        out.flush();

        Message received = await(RECEIVED);
        assertEquals("speaker-1", received.getData().getString(TcpClient.MSG_BUNDLE_UUID));
        byte[] data = received.getData().getByteArray(TcpClient.MSG_BUNDLE_DATA);
        assertEquals(both.length, data.length);
        byte[] one = CommandUtils.getCommandData(data, 0);
        // The second packet starts where the first ends, so the offset is the first packet's
        // length.
        byte[] two = CommandUtils.getCommandData(data, one.length);
        assertArrayEquals(NAME, CommandUtils.getCommandID(one));
        assertEquals("Kitchen", new String(CommandUtils.getArrayPayload(one)));
        assertArrayEquals(VOLUME, CommandUtils.getCommandID(two));
        assertNull(CommandUtils.getArrayPayload(two));
        // An offset at the very end of the data yields an empty array, not null.
        assertEquals(0, CommandUtils.getCommandData(data, data.length).length);

        // the peer going away is reported as what 238 with the uuid
        server.close();
        assertEquals("speaker-1", await(238).getData().getString(TcpClient.MSG_BUNDLE_UUID));
        assertFalse(client.isConnected());
    }

    @Test
    public void aClosedPeerWithNoHandlerStillDisconnects() throws Exception {
        TcpClient.connect("speaker-2", "127.0.0.1", peer.getLocalPort(), handler, CONNECTED);
        Socket server = peer.accept();
        TcpClient client = (TcpClient) await(CONNECTED).obj;
        client.listeningMessage(handler, RECEIVED);
        // The handler is set to null before the peer closes, so the test requires the disconnect
        // to be noticed even with no one to report it to.
        client.listeningMessage(null, RECEIVED);

        server.close();
        Eventually.until("disconnected", () -> !client.isConnected());
    }
}
