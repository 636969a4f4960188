/*
 * Keeps the app's set of connected speakers. DeviceManagerService is bound at start and supplies
 * UPnP devices, and its add and remove broadcasts arrive through upnpReceiver. Each new device
 * with model name ArchtOneCommand.MODEL_NAME gets a TcpClient connection, and MainHandler brings
 * the socket events back onto the main thread. A connected speaker goes into ArchtOneDeviceDB and
 * is sent the initial queries; its answers fill its ArchtOneSettings, after which MainFragment is
 * told and an intent is broadcast for other screens.
 */
package com.renridor.archtone;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import com.renridor.archtone.ConstUtil.MsgID;
import com.renridor.archtone.data.ArchtOneCommand;
import com.renridor.archtone.data.ArchtOneDevice;
import com.renridor.archtone.data.ArchtOneDeviceDB;
import com.renridor.archtone.data.ArchtOneFwUpgradeInfo;
import com.renridor.archtone.data.ArchtOneSettings;
import com.renridor.dlnalib.HsDevice;
import com.renridor.dlnalib.HsUpnpHandler;
import com.renridor.dlnalib.HsUpnpService;
import com.renridor.socketlib.CommandProtocol;
import com.renridor.socketlib.CommandUtils;
import com.renridor.socketlib.TcpClient;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The main page: finds speakers through DeviceManagerService, connects to each over TCP, keeps
 * them in ArchtOneDeviceDB with the settings they report, and shows one page per speaker.
 */
public class MainActivity extends BaseActivity {

    /**
     * Broadcast with BUNDLE_DEVICE_KEY after a speaker's answer has changed its stored settings;
     * receivers can use getDeviceUpdateIntentFilter.
     */
    public static final String ACTION_DEVICE_SETTINGS_UPDATE =
            "com.renridor.archtone.MainActivity.ACTION_DEVICE_SETTINGS_UPDATE";
    /**
     * Sent when a speaker answers SET_TUNING; nothing is stored for that answer, receivers are
     * only told.
     */
    public static final String ACTION_TUNING_SETTINGS_UPDATE =
            "com.renridor.archtone.MainActivity.ACTION_TUNING_SETTINGS_UPDATE";
    /**
     * Sent when a speaker is dropped from the DB, after its socket closes or after it leaves UPnP.
     */
    public static final String ACTION_DEVICE_SOCKET_ERROR =
            "com.renridor.archtone.MainActivity.ACTION_DEVICE_SOCKET_ERROR";
    public static final String BUNDLE_DEVICE_KEY = "com.renridor.archtone.MainActivity.BUNDLE_DEVICE_KEY";
    public static final String BUNDLE_SOURCE_LIST_INDEX =
            "com.renridor.archtone.MainActivity.BUNDLE_SOURCE_LIST_INDEX";

    /** ChooseSourceActivity answers with result code 7. */
    private static final int SOURCE_REQUEST_CODE = 7;
    static final int SOURCE_RESULT_CODE = 7;
    /** TcpClient reports a closed connection with what 238. */
    private static final int SOCKET_DISCONNECTED = 238;

    /** What a new speaker is asked for once connected. */
    private static final byte[][] INITIAL_QUERIES = {
            ArchtOneCommand.GET_DEVICE_NAME, ArchtOneCommand.GET_VERSION, ArchtOneCommand.GET_VOLUME,
            ArchtOneCommand.GET_SOURCE, ArchtOneCommand.GET_EQ_ALL, ArchtOneCommand.GET_DSP_STATUS,
            ArchtOneCommand.GET_SOUND_CHANNEL, ArchtOneCommand.GET_LED_MODE,
            ArchtOneCommand.GET_STANDBY_MODE};

    private MainFragment mainFragment;
    /**
     * Null until the service binds and again after it disconnects; each use below checks for null.
     */
    private HsUpnpHandler upnpHandler;
    /**
     * Created on the main thread, so TcpClient's connect, data and disconnect messages are handled
     * there.
     */
    private MainHandler handler;
    /**
     * Keys with a connect under way; together with the DB check in deviceAdded it stops a second
     * connect to a speaker while the first is still pending.
     */
    private final Set<String> connecting = new HashSet<>();

    public static IntentFilter getDeviceUpdateIntentFilter() {
        return new IntentFilter(ACTION_DEVICE_SETTINGS_UPDATE);
    }

    public static IntentFilter getTuningUpdateIntentFilter() {
        return new IntentFilter(ACTION_TUNING_SETTINGS_UPDATE);
    }

    public static IntentFilter getDeviceErrorIntentFilter() {
        return new IntentFilter(ACTION_DEVICE_SOCKET_ERROR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainFragment = (MainFragment) getFragmentManager().findFragmentById(R.id.mainFragment);
        handler = new MainHandler(this);

        // Registered before the bind; devices found before the bind are picked up in
        // onServiceConnected instead.
        registerReceiver(upnpReceiver, HsUpnpService.getDeviceUpdateIntentFilter());
        bindService(new Intent(this, DeviceManagerService.class), upnpConnection, Context.BIND_AUTO_CREATE);
        // RefreshActivity opens at start, as it does when refresh is pressed.
        startActivity(new Intent(this, RefreshActivity.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(upnpReceiver);
        unbindService(upnpConnection);
        // ArchtOneDeviceDB is reached through static calls and outlives the activity, so it is
        // cleaned up here.
        ArchtOneDeviceDB.cleanUp();
    }

    @Override
    protected void customActionBar() {
        super.customActionBar();
        actionTitle.setText(R.string.app_name);
        actionLeft.setText(R.string.menu_refresh);
        actionLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the service binds there is nothing to search again, but the
                // RefreshActivity screen still opens.
                if (upnpHandler != null) {
                    upnpHandler.research();
                }
                startActivity(new Intent(MainActivity.this, RefreshActivity.class));
            }
        });
        actionRight.setText(R.string.menu_firmware);
        actionRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, FirmwareUpgradeActivity.class));
            }
        });
    }

    /**
     * One page per speaker in the DB, or one page without a device when there is none.
     */
    public List<MyPageView> getListViews() {
        List<MyPageView> views = new ArrayList<>();
        LayoutInflater inflater = getLayoutInflater();
        // Pages follow the DB's device order, and each page's source button opens
        // ChooseSourceActivity for that page's device.
        for (final ArchtOneDevice device : ArchtOneDeviceDB.getDevices()) {
            MyPageView page = new MyPageView(inflater.inflate(R.layout.page_speaker, null), device);
            page.getSource().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, ChooseSourceActivity.class);
                    // The key goes under the literal "DEVICE_KEY" rather than BUNDLE_DEVICE_KEY,
                    // so the receiving screen must read that name.
                    intent.putExtra("DEVICE_KEY", device.getKey());
                    startActivityForResult(intent, SOURCE_REQUEST_CODE);
                }
            });
            views.add(page);
        }
        if (views.isEmpty()) {
            // A page with a null device keeps the pager from being empty when no speaker is
            // connected.
            views.add(new MyPageView(inflater.inflate(R.layout.page_speaker, null), null));
        }
        return views;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SOURCE_REQUEST_CODE && resultCode == SOURCE_RESULT_CODE) {
            // Source index 0 is used when the extra is missing.
            mainFragment.setCurrentDeviceSource(data.getIntExtra(BUNDLE_SOURCE_LIST_INDEX, 0));
        }
    }

    private final ServiceConnection upnpConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the service's HsUpnpHandler; devices it already knows go through
            // deviceAdded, because their add broadcasts may have arrived before the bind.
            upnpHandler = (HsUpnpHandler) service;
            for (HsDevice device : upnpHandler.getDeviceHandler().get()) {
                deviceAdded(device);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            upnpHandler = null;
        }
    };

    private final BroadcastReceiver upnpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key = intent.getStringExtra(HsUpnpService.BUNDLE_UPNP_DEVICE_KEY);
            // An add that arrives before the bind is skipped, since there is no handler to look
            // the key up in; onServiceConnected picks it up later.
            if (HsUpnpService.ACTION_UPNP_DEVICE_ADD.equals(intent.getAction()) && upnpHandler != null) {
                HsDevice device = upnpHandler.getDeviceHandler().get(key);
                if (device != null) {
                    deviceAdded(device);
                }
            } else if (HsUpnpService.ACTION_UPNP_DEVICE_REMOVE.equals(intent.getAction())) {
                // Removals are handled even without the service, because they need only the key.
                deviceRemoved(key);
            }
        }
    };

    /**
     * Connects to a speaker that is not connected or connecting yet.
     */
    private void deviceAdded(HsDevice device) {
        String key = device.getKey();
        // Skips the phone itself, other models, speakers already in the DB and keys already
        // connecting. connecting.add returns false for a duplicate, and because it is checked last
        // it marks the key only when every other test has passed.
        if (device.isLocal()
                || !ArchtOneCommand.MODEL_NAME.equals(device.getDevice().getDetails().getModelDetails().getModelName())
                || ArchtOneDeviceDB.get(key) != null || !connecting.add(key)) {
            return;
        }
        // MainHandler turns the resulting SOCKET_CONNECTED message, whose obj is the TcpClient,
        // into a call to socketConnected.
        TcpClient.connect(key, device.getIpAddress(), ArchtOneCommand.TCP_PORT, handler, MsgID.SOCKET_CONNECTED);
    }

    private void socketConnected(TcpClient client) {
        // The key leaves connecting first, so even a connection that is dropped here lets a later
        // add try again.
        connecting.remove(client.getUuid());
        HsDevice upnpDevice = upnpHandler == null ? null : upnpHandler.getDeviceHandler().get(client.getUuid());
        // The device left UPnP while connecting, or the service is gone, so the socket is shut
        // down instead of stored.
        if (upnpDevice == null) {
            client.shutdown();
            return;
        }
        ArchtOneDeviceDB.add(new ArchtOneDevice(upnpDevice, client));
        // Listening starts after the device is in the DB, so readAnswer finds it for the first
        // reply.
        client.listeningMessage(handler, MsgID.SOCKET_RECEIVED);
        List<byte[]> queries = new ArrayList<>();
        for (byte[] query : INITIAL_QUERIES) {
            // Each query is wrapped as its own packet, and all nine go out in one sendCommand
            // call.
            queries.add(CommandUtils.getPacket(query));
        }
        client.sendCommand(queries);
        // Rebuilds the pages so the new speaker shows at once, before its name has arrived.
        refreshPages();
    }

    private void deviceRemoved(String key) {
        // A speaker that is still connecting is forgotten as well, so a later add can retry; one
        // that is not in the DB needs nothing more.
        connecting.remove(key);
        ArchtOneDevice device = ArchtOneDeviceDB.get(key);
        if (device == null) {
            return;
        }
        // The device is cleaned up and removed before the broadcast, so receivers of
        // ACTION_DEVICE_SOCKET_ERROR no longer find it in the DB.
        device.cleanUp();
        ArchtOneDeviceDB.remove(key);
        broadcast(ACTION_DEVICE_SOCKET_ERROR, key);
        refreshPages();
    }

    private void refreshPages() {
        mainFragment.updateViewPager();
        // Source and standby views are updated with a null key after the pager is rebuilt.
        mainFragment.recvSource(null);
        mainFragment.recvStandbyMode(null);
    }

    /**
     * Splits what the speaker sent into packets and reads each one.
     */
    private void received(String key, byte[] data) {
        int offset = 0;
        while (offset < data.length) {
            // getCommandData returns the packet that starts at offset, and advancing by its length
            // walks through packets that arrived together; a 7-byte and a 6-byte answer in 13
            // bytes are read at offsets 0 and then 7.
            byte[] packet = CommandUtils.getCommandData(data, offset);
            offset += packet.length;
            // Packets shorter than five bytes are passed over, but the offset still moves past
            // them.
            if (packet.length >= 5) {
                readAnswer(key, packet);
            }
        }
    }

    private void readAnswer(String key, byte[] packet) {
        ArchtOneDevice device = ArchtOneDeviceDB.get(key);
        // Answers can still arrive from a speaker that has just been removed; they are dropped.
        if (device == null) {
            return;
        }
        byte[] command = CommandUtils.getCommandID(packet);
        // SET_TUNING needs no payload: it only triggers the tuning broadcast and returns before
        // getArrayPayload.
        if (CommandUtils.equalsCommand(command, ArchtOneCommand.SET_TUNING)) {
            broadcast(ACTION_TUNING_SETTINGS_UPDATE, key);
            return;
        }
        byte[] payload = CommandUtils.getArrayPayload(packet);
        if (payload == null) {
            return;
        }
        ArchtOneSettings settings = device.getSettings();
        if (CommandUtils.equalsCommand(command, ArchtOneCommand.GET_DEVICE_NAME)) {
            // Decoded with the platform default charset.
            settings.setName(new String(payload, Charset.defaultCharset()));
            // A new name changes the pages, so they are rebuilt.
            refreshPages();
        } else if (CommandUtils.equalsCommand(command, ArchtOneCommand.GET_VERSION)) {
            readVersion(settings, new String(payload, Charset.defaultCharset()));
        } else if (CommandUtils.equalsCommand(command, ArchtOneCommand.GET_VOLUME)) {
            // Volume, source, DSP, channel, LED and standby answers each use only their first
            // payload byte.
            settings.setVolume(payload[0]);
            mainFragment.recvVolume(key);
        } else if (CommandUtils.equalsCommand(command, ArchtOneCommand.GET_SOURCE)) {
            settings.setSource(payload[0]);
            mainFragment.recvSource(key);
        } else if (CommandUtils.equalsCommand(command, ArchtOneCommand.GET_EQ_ALL)
                && payload.length >= ArchtOneCommand.EQ_NUMS) {
            // Each band's byte is turned into its real value by getSeekRealVal with EQ_OFFSET.
            settings.setEq60(CommandProtocol.getSeekRealVal(payload[ArchtOneCommand.EQ_60], ArchtOneCommand.EQ_OFFSET));
            settings.setEq120(CommandProtocol.getSeekRealVal(payload[ArchtOneCommand.EQ_120], ArchtOneCommand.EQ_OFFSET));
            settings.setEq1k(CommandProtocol.getSeekRealVal(payload[ArchtOneCommand.EQ_1K], ArchtOneCommand.EQ_OFFSET));
            settings.setEq2dot5k(CommandProtocol.getSeekRealVal(payload[ArchtOneCommand.EQ_2DOT5K], ArchtOneCommand.EQ_OFFSET));
            settings.setEq8k(CommandProtocol.getSeekRealVal(payload[ArchtOneCommand.EQ_8K], ArchtOneCommand.EQ_OFFSET));
        } else if (CommandUtils.equalsCommand(command, ArchtOneCommand.GET_DSP_STATUS)) {
            settings.setDsp(payload[0]);
        } else if (CommandUtils.equalsCommand(command, ArchtOneCommand.GET_SOUND_CHANNEL)) {
            settings.setChannel(payload[0]);
        } else if (CommandUtils.equalsCommand(command, ArchtOneCommand.GET_LED_MODE)) {
            settings.setLedMode(payload[0]);
        } else if (CommandUtils.equalsCommand(command, ArchtOneCommand.GET_STANDBY_MODE)) {
            settings.setStandbyMode(payload[0]);
            mainFragment.recvStandbyMode(key);
        } else {
            // Unmatched commands end here, so only answers that changed settings are broadcast.
            return;
        }
        broadcast(ACTION_DEVICE_SETTINGS_UPDATE, key);
    }

    /**
     * The version string is read as ArchtOneFwUpgradeInfo reads one: its second dot-separated part
     * is the firmware number. Its first part is the Bluetooth module's version, which picks the
     * firmware type, e.g. "8.115.2" is firmware 115 for a TYPE_8 speaker.
     */
    private static void readVersion(ArchtOneSettings settings, String version) {
        settings.setFirewareString(version);
        // The info object is built only to parse the number, so its URLs are null.
        settings.setFwVersion(new ArchtOneFwUpgradeInfo(version, null, null).getVersionNo());
        try {
            // A first part that is not a number, such as "a.115.2", gives Bluetooth version 0.
            settings.setBtVersion(Integer.parseInt(version.split("\\.")[0]));
        } catch (NumberFormatException e) {
            settings.setBtVersion(0);
        }
    }

    private void broadcast(String action, String key) {
        Intent intent = new Intent(action);
        intent.putExtra(BUNDLE_DEVICE_KEY, key);
        sendBroadcast(intent);
    }

    static class MainHandler extends Handler {
        /**
         * Weak reference, so queued socket messages do not keep a finished activity alive; once it
         * is gone, messages are dropped.
         */
        WeakReference<MainActivity> mActivity;

        MainHandler(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity act = mActivity.get();
            if (act == null) {
                return;
            }
            switch (msg.what) {
                case MsgID.SOCKET_CONNECTED:
                    act.socketConnected((TcpClient) msg.obj);
                    break;
                case MsgID.SOCKET_RECEIVED:
                    // Data messages carry the speaker key and the received bytes in their Bundle.
                    act.received(msg.getData().getString(TcpClient.MSG_BUNDLE_UUID),
                            msg.getData().getByteArray(TcpClient.MSG_BUNDLE_DATA));
                    break;
                case SOCKET_DISCONNECTED:
                    // A closed socket removes the speaker just as a UPnP removal does.
                    act.deviceRemoved(msg.getData().getString(TcpClient.MSG_BUNDLE_UUID));
                    break;
                default:
                    break;
            }
        }
    }
}
