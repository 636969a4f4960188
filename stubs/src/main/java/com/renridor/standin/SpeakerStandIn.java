// Stand-in for the speaker (a device, not rebuilt): a TCP server on a port given to it that
// speaks the speaker's packet format (2-byte length, checksum, 2-byte command id, payload). A
// packet with a payload is a SET: its payload is stored under its command id and it is answered
// with its command id. A packet without one is a GET: it is answered with the same command id and
// the value held under that id.
package com.renridor.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SpeakerStandIn {

    private final ServerSocket serverSocket;
    private final Map<Integer, byte[]> values = new ConcurrentHashMap<>();
    private final List<byte[]> received = new ArrayList<>();
    private final List<Socket> clients = new ArrayList<>();

    public SpeakerStandIn(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(this::accept, "speaker-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Sets the value the speaker holds under a command id, as its own controls would. */
    public void hold(byte[] command, byte[] value) {
        values.put(id(command), value);
    }

    public byte[] held(byte[] command) {
        return values.get(id(command));
    }

    /** Every packet received so far, in order, as [command id high, low, payload...]. */
    public synchronized List<byte[]> received() {
        return new ArrayList<>(received);
    }

    /** Closes every connection, as a speaker that goes away. */
    public synchronized void dropConnections() throws IOException {
        for (Socket client : clients) {
            client.close();
        }
        clients.clear();
    }

    public void close() throws IOException {
        dropConnections();
        serverSocket.close();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                synchronized (this) {
                    clients.add(client);
                }
                Thread reader = new Thread(() -> serve(client), "speaker-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            while (true) {
                int length = in.readUnsignedShort();
                byte[] body = new byte[length];
                in.readFully(body);
                byte[] command = {body[1], body[2]};
                byte[] payload = Arrays.copyOfRange(body, 3, body.length);
                byte[] answer;
                if (payload.length > 0) {
                    values.put(id(command), payload);
                    answer = new byte[0];
                } else {
                    answer = values.getOrDefault(id(command), new byte[0]);
                }
                synchronized (this) {
                    ByteArrayOutputStream packet = new ByteArrayOutputStream();
                    packet.write(command);
                    packet.write(payload);
                    received.add(packet.toByteArray());
                }
                out.write(packet(command, answer));
                out.flush();
            }
        } catch (IOException e) {
            // connection closed
        }
    }

    private static byte[] packet(byte[] command, byte[] payload) {
        byte[] packet = new byte[5 + payload.length];
        int length = packet.length - 2;
        packet[0] = (byte) (length >> 8);
        packet[1] = (byte) length;
        packet[3] = command[0];
        packet[4] = command[1];
        System.arraycopy(payload, 0, packet, 5, payload.length);
        byte sum = 0;
        for (int i = 3; i < packet.length; i++) {
            sum += packet[i];
        }
        packet[2] = sum;
        return packet;
    }

    private static int id(byte[] command) {
        return ((command[0] & 0xff) << 8) | (command[1] & 0xff);
    }
}
