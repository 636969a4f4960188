/*
 * First step of putting a speaker on Wi-Fi. It lists the speakers in ArchtOneDeviceDB, reading
 * them again every second through InstallHandler; a tap stores the speaker's key and asks
 * ChooseWiFiActivity for a network. The chosen ScanResult and the stored key then go to
 * NetworkPasswordActivity as a second request. This activity finishes only when that request
 * returns its RESULT_CODE with BUNDLE_KEY_OK set to true.
 */
package com.renridor.archtone;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renridor.archtone.ConstUtil.MsgID;
import com.renridor.archtone.data.ArchtOneDevice;
import com.renridor.archtone.data.ArchtOneDeviceDB;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Installs a speaker onto Wi-Fi: choose the speaker, then the network (ChooseWiFiActivity), then
 * give the password (NetworkPasswordActivity), which sends the speaker the network.
 */
public class InstallArchtOneActivity extends BaseActivity {

    /**
     * Delay in milliseconds between list refreshes, so the list is rebuilt once a second.
     */
    private static final int REFRESH_INTERVAL = 1000;

    /**
     * Kept in step with the adapter's rows so that a tapped position maps to the same device;
     * refresh rebuilds both together.
     */
    private final List<ArchtOneDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private InstallHandler handler;
    /**
     * Key of the speaker tapped last; it survives the ChooseWiFiActivity round trip and is what
     * NetworkPasswordActivity receives.
     */
    private String deviceKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listDevices = (ListView) findViewById(R.id.listItems);
        listDevices.setAdapter(adapter);
        listDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                deviceKey = devices.get(position).getKey();
                startActivityForResult(new Intent(InstallArchtOneActivity.this, ChooseWiFiActivity.class),
                        ChooseWiFiActivity.REQUEST_CODE);
            }
        });

        handler = new InstallHandler(this);
        // Starts the loop: each refresh queues the next INSTALL_REFRESH message, and handling that
        // message calls refresh again.
        refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the queued refresh so the loop ends; handleMessage only checks that the weak
        // reference is still set, so a queued message could otherwise keep refreshing a destroyed
        // activity.
        handler.removeMessages(MsgID.INSTALL_REFRESH);
    }

    @Override
    protected void customActionBar() {
        super.customActionBar();
        actionTitle.setText(R.string.install_speaker);
        actionRight.setVisibility(View.INVISIBLE);
        actionLeft.setText(R.string.menu_back);
        actionLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Shows the speakers found so far and looks again a second later.
     */
    private void refresh() {
        devices.clear();
        devices.addAll(ArchtOneDeviceDB.getDevices());
        adapter.clear();
        for (ArchtOneDevice device : devices) {
            adapter.add(device.getName());
        }
        handler.sendEmptyMessageDelayed(MsgID.INSTALL_REFRESH, REFRESH_INTERVAL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must match; any other result, such as backing out of the network chooser,
        // leaves the list showing.
        if (requestCode == ChooseWiFiActivity.REQUEST_CODE && resultCode == ChooseWiFiActivity.RESULT_CODE) {
            // The network is the ScanResult parcel that ChooseWiFiActivity put in its result.
            ScanResult network = data.getParcelableExtra(ChooseWiFiActivity.BUNDLE_KEY_NETWORK);
            Intent intent = new Intent(this, NetworkPasswordActivity.class);
            intent.putExtra(NetworkPasswordActivity.BUNDLE_KEY_DEVICE, deviceKey);
            intent.putExtra(NetworkPasswordActivity.BUNDLE_KEY_NETWORK, network);
            startActivityForResult(intent, NetworkPasswordActivity.REQUEST_CODE);
        } else if (requestCode == NetworkPasswordActivity.REQUEST_CODE
                && resultCode == NetworkPasswordActivity.RESULT_CODE
                && data.getBooleanExtra(NetworkPasswordActivity.BUNDLE_KEY_OK, false)) {
            // Only a result carrying BUNDLE_KEY_OK as true ends the install flow; false or a
            // missing extra keeps the list open.
            finish();
        }
    }

    /**
     * Static and holding only a weak reference, so queued refresh messages do not keep the
     * activity alive; once the activity is collected, messages are dropped.
     */
    static class InstallHandler extends Handler {
        WeakReference<InstallArchtOneActivity> mActivity;

        InstallHandler(InstallArchtOneActivity activity) {
            mActivity = new WeakReference<InstallArchtOneActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            InstallArchtOneActivity act = mActivity.get();
            if (act != null && msg.what == MsgID.INSTALL_REFRESH) {
                act.refresh();
            }
        }
    }
}
