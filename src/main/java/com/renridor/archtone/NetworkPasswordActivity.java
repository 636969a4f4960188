/*
 * Collects a Wi-Fi password for a scanned network and sends the network settings to a speaker. The
 * launching intent supplies the ScanResult under BUNDLE_KEY_NETWORK and the device key under
 * BUNDLE_KEY_DEVICE. OK builds five packets, sends them as one list through the device socket, and
 * returns the launching intent with BUNDLE_KEY_OK set. Cancel just finishes, so the caller gets no
 * OK flag.
 */
package com.renridor.archtone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renridor.archtone.data.ArchtOneCommand;
import com.renridor.archtone.data.ArchtOneDevice;
import com.renridor.archtone.data.ArchtOneDeviceDB;
import com.renridor.socketlib.CommandUtils;
import com.renridor.socketlib.WifiUtils;

import java.util.ArrayList;
import java.util.List;

public class NetworkPasswordActivity extends Activity {

    public static final int REQUEST_CODE = 8;
    public static final int RESULT_CODE = 8;
    public static final String BUNDLE_KEY_DEVICE = "BUNDLE_KEY_DEVICE";
    public static final String BUNDLE_KEY_NETWORK = "BUNDLE_KEY_NETWORK";
    public static final String BUNDLE_KEY_OK = "BUNDLE_KEY_OK";

    private ArchtOneDevice device;
    private ScanResult network;
    private EditText editPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_network_password);

        Intent intent = getIntent();

        // Both extras are expected. The SSID is read right away, so a missing network fails here,
        // while a missing device only makes OK finish without sending.
        network = intent.getParcelableExtra(BUNDLE_KEY_NETWORK);
        String deviceKey = intent.getStringExtra(BUNDLE_KEY_DEVICE);
        device = ArchtOneDeviceDB.get(deviceKey);

        final TextView txtContent = (TextView) findViewById(R.id.passwordFor);
        // Appends the SSID to the label's layout text, separated by a space.
        txtContent.setText(txtContent.getText() + " " + network.SSID);

        editPassword = (EditText) findViewById(R.id.editPassword);

        Button btnCancel = (Button) findViewById(R.id.cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        Button btnOk = (Button) findViewById(R.id.ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a device, no packets go out and no result is set before finishing.
                if (device != null) {
                    // The list is built in the order SSID, security, cipher, password and then
                    // apply, so the apply packet comes after the values it applies.
                    List<byte[]> cmds = new ArrayList<>();

                    // SSID
                    cmds.add(CommandUtils.getPacket(ArchtOneCommand.SET_WIFI_SSID, network.SSID));

                    // Security
                    cmds.add(CommandUtils.getPacket(ArchtOneCommand.SET_WIFI_SECURITY,
                            ArchtOneCommand.Protocol.getSecurity(WifiUtils.getSecurity(network))));

                    // Cipher
                    cmds.add(CommandUtils.getPacket(ArchtOneCommand.SET_WIFI_CIPHER,
                            ArchtOneCommand.Protocol.getCipher(WifiUtils.getCipher(network))));

                    // Password
                    String password = editPassword.getText().toString().trim();
                    // The text is trimmed first, so " abc " is sent as "abc"; an empty password
                    // still sends a packet.
                    cmds.add(CommandUtils.getPacket(ArchtOneCommand.SET_WIFI_PASSWORD, password));

                    // Apply
                    cmds.add(CommandUtils.getPacket(ArchtOneCommand.SET_WIFI_APPLY));

                    // Send out
                    device.getSocket().sendCommand(cmds);

                    // The launching intent is reused as the result, so the caller gets back its
                    // own extras plus the OK flag, with result code 8.
                    Intent result = getIntent();
                    result.putExtra(BUNDLE_KEY_OK, true);
                    setResult(RESULT_CODE, result);
                }
                finish();
            }
        });
    }


}
