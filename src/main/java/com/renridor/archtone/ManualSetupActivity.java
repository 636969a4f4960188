/*
 * Edits the sound settings of one speaker chosen by the DEVICE_KEY extra: five equalizer bands,
 * the DSP switch and the left/right/both channel, plus renaming, presets and saving. Each control
 * sends a packet built by CommandUtils.getPacket through the device socket, then writes the same
 * value into the device's ArchtOneSettings, so the cached settings track what was sent. Settings
 * flow back into the widgets through updateUI. It runs once in onCreate and again whenever a
 * settings-update broadcast names this device's key. The preset and rename screens reply through
 * onActivityResult, and the receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.renridor.archtone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renridor.archtone.customui.VerticalSeekBar;
import com.renridor.archtone.data.ArchtOneCommand;
import com.renridor.archtone.data.ArchtOneDevice;
import com.renridor.archtone.data.ArchtOneDeviceDB;
import com.renridor.archtone.data.ArchtOneSettings;
import com.renridor.archtone.data.OffsetSeekBarUtil;
import com.renridor.archtone.data.PresetEQ;
import com.renridor.socketlib.CommandProtocol;
import com.renridor.socketlib.CommandUtils;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.zcw.togglebutton.ToggleButton;

public class ManualSetupActivity extends BaseActivity {

    /**
     * Both codes must be 7 for onActivityResult to apply a preset; the preset screen returns the
     * chosen index under PRESET_EXTRA_KEY_INDEX.
     */
    public static final int PRESET_REQUEST_CODE = 7;
    public static final int PRESET_RESULT_CODE = 7;
    public static final String PRESET_EXTRA_KEY_INDEX = "PRESET_EXTRA_KEY_INDEX";

    /**
     * Both codes must be 8 for a rename result to be applied; the current name goes out under
     * RENAME_EXTRA_DEVICE_NAME and the new one is read back from RENAME_EXTRA_DEVICE_NEW_NAME.
     */
    public static final int RENAME_REQUEST_CODE = 8;
    public static final int RENAME_RESULT_CODE = 8;
    public static final String RENAME_EXTRA_DEVICE_NAME = "RENAME_EXTRA_DEVICE_NAME";
    public static final String RENAME_EXTRA_DEVICE_NEW_NAME = "RENAME_EXTRA_DEVICE_NEW_NAME";


    private static final String TAG = "ManualSetupActivity";

    // seek bar always from 0 to 12
    private static final int EQ_SEEKBAR_MAX = 12;

    // when transfer to Archt One, the seek bar val has to be from -6 to 6.
    private static final int EQ_SEEKBAR_OFFSET = 6;

    /**
     * Looked up from ArchtOneDeviceDB in onCreate and used by every listener; it is set only when
     * the intent carries DEVICE_KEY, and the listeners assume it is there.
     */
    private ArchtOneDevice device;
    private TextView deviceName, eqName;
    private ToggleButton toggleDsp;

    private SegmentedRadioGroup radioGroup;

    /**
     * One bar per band; each sends its own band code (EQ_60, EQ_120, EQ_1K, EQ_2DOT5K, EQ_8K) with
     * the same conversion steps.
     */
    private VerticalSeekBar seek60, seek120, seek1k, seek2dot5k, seek8k;
    private TextView txtDsp;
    private TextView txtPreset;

    private RadioButton radioLeft, radioRight, radioLR;

    /**
     * Refreshes the widgets from the cached settings, but only for the settings-update action and
     * only when the broadcast's key equals this device's key, so updates for other speakers are
     * ignored; eqName is not refreshed here.
     */
    private final BroadcastReceiver deviceUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (MainActivity.ACTION_DEVICE_SETTINGS_UPDATE.equals(action)) {
                String key = intent.getStringExtra(MainActivity.BUNDLE_DEVICE_KEY);

                // device is null when the activity was opened without DEVICE_KEY, and this check
                // keeps getKey from being called on it.
                if (device != null && device.getKey().equals(key)) {
                    updateUI(device.getSettings());
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_setup);

        // Register receiver
        registerReceiver(deviceUpdateReceiver, MainActivity.getDeviceUpdateIntentFilter());

        deviceName = (TextView) findViewById(R.id.deviceName);
        // Tapping the name opens the rename screen with the current name; the new name comes back
        // through onActivityResult and renameDevice.
        deviceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ManualSetupActivity.this, RenameSpeakerActivity.class);
                intent.putExtra(RENAME_EXTRA_DEVICE_NAME, device.getName());
                startActivityForResult(intent, RENAME_REQUEST_CODE);
            }
        });

        eqName = (TextView) findViewById(R.id.eqName);

        toggleDsp = (ToggleButton) findViewById(R.id.toggleDsp);
        txtDsp = (TextView) findViewById(R.id.txtDsp);
        txtPreset = (TextView) findViewById(R.id.txtPreset);
        // The preset list replies through onActivityResult, where setupPreset applies the chosen
        // index.
        txtPreset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Preset
                Intent intent = new Intent(ManualSetupActivity.this, EqPresetActivity.class);
                startActivityForResult(intent, PRESET_REQUEST_CODE);
            }
        });

        // Each state sends SET_DSP_STATUS with DSP_ON or DSP_OFF and stores the same code in the
        // settings, which updateUI later reads to set the toggle. The label changes at once,
        // without waiting for a reply from the speaker.
        toggleDsp.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                if (on) {
                    // Turn on
                    txtDsp.setText(R.string.dsp_on);
                    device.getSocket().sendCommand(CommandUtils.getPacket(ArchtOneCommand.SET_DSP_STATUS, ArchtOneCommand.DSP_ON));
                    device.getSettings().setDsp(ArchtOneCommand.DSP_ON);
                } else {
                    txtDsp.setText(R.string.dsp_off);
                    device.getSocket().sendCommand(CommandUtils.getPacket(ArchtOneCommand.SET_DSP_STATUS, ArchtOneCommand.DSP_OFF));
                    device.getSettings().setDsp(ArchtOneCommand.DSP_OFF);
                }
            }
        });

        seek60 = (VerticalSeekBar) findViewById(R.id.seek60);
        seek120 = (VerticalSeekBar) findViewById(R.id.seek120);
        seek1k = (VerticalSeekBar) findViewById(R.id.seek1k);
        seek2dot5k = (VerticalSeekBar) findViewById(R.id.seek2dot5k);
        seek8k = (VerticalSeekBar) findViewById(R.id.seek8k);

        // With a maximum of 12 and a starting progress of 6, each bar opens at the midpoint of its
        // 0 to 12 travel, the position the offset comment above maps to 0 in the -6 to 6 range. If
        // a device is found, updateUI then moves the bars to the stored values.
        seek60.setMax(EQ_SEEKBAR_MAX);
        seek60.setProgress(EQ_SEEKBAR_OFFSET);
        seek120.setMax(EQ_SEEKBAR_MAX);
        seek120.setProgress(EQ_SEEKBAR_OFFSET);
        seek1k.setMax(EQ_SEEKBAR_MAX);
        seek1k.setProgress(EQ_SEEKBAR_OFFSET);
        seek2dot5k.setMax(EQ_SEEKBAR_MAX);
        seek2dot5k.setProgress(EQ_SEEKBAR_OFFSET);
        seek8k.setMax(EQ_SEEKBAR_MAX);
        seek8k.setProgress(EQ_SEEKBAR_OFFSET);

        // Only onStopTrackingTouch does any work, so a drag sends one command when the finger
        // lifts rather than one per step. The empty onProgressChanged means progress set from code
        // in updateEQ sends nothing through that callback.
        seek60.setOnVerticalSeekBarChangeListener(new VerticalSeekBar.OnVerticalSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A band moved by hand no longer matches a named preset, so the label switches to
                // the custom text.
                eqName.setText(R.string.eq_custom);

                // The bar position is mapped through EQ_SEEKBAR_OFFSET to the signed band value
                // kept in the settings; CommandProtocol then turns that value into the wire value
                // using ArchtOneCommand.EQ_OFFSET.
                int realVal = OffsetSeekBarUtil.getRealVal(seekBar.getProgress(), EQ_SEEKBAR_OFFSET);

                int prot = CommandProtocol.getSeekProtocolVal(realVal, ArchtOneCommand.EQ_OFFSET);

                // The payload is two bytes, the band code and then the value; the cast keeps only
                // the low 8 bits of prot. The settings store the signed value rather than the wire
                // value, because updateEQ maps it back with getSeekVal.
                device.getSocket().sendCommand(CommandUtils.getPacket(ArchtOneCommand.SET_EQ, new byte[]{ArchtOneCommand.EQ_60, (byte) prot}));
                device.getSettings().setEq60(realVal);
            }
        });

        // Same steps as the 60 bar; only the band code EQ_120 and the setter setEq120 differ.
        seek120.setOnVerticalSeekBarChangeListener(new VerticalSeekBar.OnVerticalSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                eqName.setText(R.string.eq_custom);

                int realVal = OffsetSeekBarUtil.getRealVal(seekBar.getProgress(), EQ_SEEKBAR_OFFSET);

                int prot = CommandProtocol.getSeekProtocolVal(realVal, ArchtOneCommand.EQ_OFFSET);

                device.getSocket().sendCommand(CommandUtils.getPacket(ArchtOneCommand.SET_EQ, new byte[]{ArchtOneCommand.EQ_120, (byte) prot}));
                device.getSettings().setEq120(realVal);
            }
        });

        // Same steps as the 60 bar, with band code EQ_1K and setter setEq1k.
        seek1k.setOnVerticalSeekBarChangeListener(new VerticalSeekBar.OnVerticalSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                eqName.setText(R.string.eq_custom);

                int realVal = OffsetSeekBarUtil.getRealVal(seekBar.getProgress(), EQ_SEEKBAR_OFFSET);

                int prot = CommandProtocol.getSeekProtocolVal(realVal, ArchtOneCommand.EQ_OFFSET);

                device.getSocket().sendCommand(CommandUtils.getPacket(ArchtOneCommand.SET_EQ, new byte[]{ArchtOneCommand.EQ_1K, (byte) prot}));
                device.getSettings().setEq1k(realVal);
            }
        });

        // Same steps as the 60 bar, with band code EQ_2DOT5K and setter setEq2dot5k.
        seek2dot5k.setOnVerticalSeekBarChangeListener(new VerticalSeekBar.OnVerticalSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                eqName.setText(R.string.eq_custom);

                int realVal = OffsetSeekBarUtil.getRealVal(seekBar.getProgress(), EQ_SEEKBAR_OFFSET);

                int prot = CommandProtocol.getSeekProtocolVal(realVal, ArchtOneCommand.EQ_OFFSET);

                device.getSocket().sendCommand(CommandUtils.getPacket(ArchtOneCommand.SET_EQ, new byte[]{ArchtOneCommand.EQ_2DOT5K, (byte) prot}));
                device.getSettings().setEq2dot5k(realVal);
            }
        });

        // Same steps as the 60 bar, with band code EQ_8K and setter setEq8k.
        seek8k.setOnVerticalSeekBarChangeListener(new VerticalSeekBar.OnVerticalSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                eqName.setText(R.string.eq_custom);

                int realVal = OffsetSeekBarUtil.getRealVal(seekBar.getProgress(), EQ_SEEKBAR_OFFSET);

                int prot = CommandProtocol.getSeekProtocolVal(realVal, ArchtOneCommand.EQ_OFFSET);

                device.getSocket().sendCommand(CommandUtils.getPacket(ArchtOneCommand.SET_EQ, new byte[]{ArchtOneCommand.EQ_8K, (byte) prot}));
                device.getSettings().setEq8k(realVal);
            }
        });

        // Each radio button gets its own click listener that sends SET_SOUND_CHANNEL with its
        // channel code and stores it. The group is kept only so updateUI can select a button with
        // radioGroup.check.
        radioGroup = (SegmentedRadioGroup) findViewById(R.id.segmentlr);
        radioLeft = (RadioButton) findViewById(R.id.radio0);
        radioRight = (RadioButton) findViewById(R.id.radio1);
        radioLR = (RadioButton) findViewById(R.id.radio2);

        radioLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // updateUI maps the left, right and both channel codes back to radio0, radio1
                // and radio2.
                device.getSocket().sendCommand(CommandUtils.getPacket(ArchtOneCommand.SET_SOUND_CHANNEL, ArchtOneCommand.SOUND_CHANNEL_LEFT));
                device.getSettings().setChannel(ArchtOneCommand.SOUND_CHANNEL_LEFT);
            }
        });

        radioRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                device.getSocket().sendCommand(CommandUtils.getPacket(ArchtOneCommand.SET_SOUND_CHANNEL, ArchtOneCommand.SOUND_CHANNEL_RIGHT));
                device.getSettings().setChannel(ArchtOneCommand.SOUND_CHANNEL_RIGHT);
            }
        });

        radioLR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                device.getSocket().sendCommand(CommandUtils.getPacket(ArchtOneCommand.SET_SOUND_CHANNEL, ArchtOneCommand.SOUND_CHANNEL_LR));
                device.getSettings().setChannel(ArchtOneCommand.SOUND_CHANNEL_LR);
            }
        });

        // Without the "DEVICE_KEY" extra, device stays null and no widget is filled, so the
        // defaults set above remain.
        Intent intent = getIntent();
        String key = intent.getStringExtra("DEVICE_KEY");

        if (key != null) {
            // The name is read on the next line, so ArchtOneDeviceDB.get must return a device for
            // this key.
            device = ArchtOneDeviceDB.get(key);
            deviceName.setText(device.getName());

            // The label shows the name PresetEQ.getPresetName derives from the current settings.
            // updateUI never sets it, so later broadcasts leave this text alone.
            eqName.setText(PresetEQ.getPresetName(device.getSettings()));

            updateUI(device.getSettings());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so no broadcast reaches the widgets after the
        // activity is gone.
        unregisterReceiver(deviceUpdateReceiver);
    }

    /**
     * Pushes the cached settings into the bars, the channel buttons and the DSP toggle. It is
     * called from onCreate and from the receiver.
     */
    private void updateUI(ArchtOneSettings settings) {
        updateEQ(settings);

        // sound channel
        final byte channel = settings.getChannel();
        // Any other value leaves the previous selection unchanged.
        if (channel == ArchtOneCommand.SOUND_CHANNEL_LEFT) {
            radioGroup.check(R.id.radio0);
        } else if (channel == ArchtOneCommand.SOUND_CHANNEL_RIGHT) {
            radioGroup.check(R.id.radio1);
        } else if (channel == ArchtOneCommand.SOUND_CHANNEL_LR) {
            radioGroup.check(R.id.radio2);
        }

        // Dsp
        final byte status = settings.getDsp();
        // Any other DSP value leaves the toggle and label unchanged.
        if (status == ArchtOneCommand.DSP_OFF) {
            txtDsp.setText(R.string.dsp_off);
            toggleDsp.setToggleOff();
        } else if (status == ArchtOneCommand.DSP_ON) {
            txtDsp.setText(R.string.dsp_on);
            toggleDsp.setToggleOn();
        }
    }

    /**
     * Reverses the seek handlers' mapping: getSeekVal turns each stored signed value back into a
     * bar position using EQ_SEEKBAR_OFFSET. setupPreset also calls it so the bars follow a newly
     * applied preset.
     */
    private void updateEQ(ArchtOneSettings settings) {
        seek60.setProgress(OffsetSeekBarUtil.getSeekVal(settings.getEq60(), EQ_SEEKBAR_OFFSET));
        seek120.setProgress(OffsetSeekBarUtil.getSeekVal(settings.getEq120(), EQ_SEEKBAR_OFFSET));
        seek1k.setProgress(OffsetSeekBarUtil.getSeekVal(settings.getEq1k(), EQ_SEEKBAR_OFFSET));
        seek2dot5k.setProgress(OffsetSeekBarUtil.getSeekVal(settings.getEq2dot5k(), EQ_SEEKBAR_OFFSET));
        seek8k.setProgress(OffsetSeekBarUtil.getSeekVal(settings.getEq8k(), EQ_SEEKBAR_OFFSET));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Back runs onBackPressed; Save sends SET_SAVE_SETTINGS, a packet with no payload.
     */
    @Override
    protected void customActionBar() {
        super.customActionBar();

        actionTitle.setText(R.string.title_activity_manual_setup);
        actionLeft.setText(R.string.menu_back);
        actionLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        actionRight.setText(R.string.menu_save);
        actionRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast appears right after sending, without waiting for any answer from the
                // speaker.
                device.getSocket().sendCommand(CommandUtils.getPacket(ArchtOneCommand.SET_SAVE_SETTINGS));
                Toast.makeText(getApplicationContext(), R.string.toast_saved, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * A result is applied only when both its request and result codes match. Any other pair does
     * nothing, including a screen closed with the cancelled code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == PRESET_REQUEST_CODE && resultCode == PRESET_RESULT_CODE) {
            // return from Preset
            int index = intent.getIntExtra(PRESET_EXTRA_KEY_INDEX, 0);
            setupPreset(index);

        } else if (requestCode == RENAME_REQUEST_CODE && resultCode == RENAME_RESULT_CODE) {
            // return from rename
            String newName = intent.getStringExtra(RENAME_EXTRA_DEVICE_NEW_NAME);
            renameDevice(newName);
        }
    }

    /**
     * Missing or empty names are ignored. Otherwise the device object and the label change first,
     * and then SET_DEVICE_NAME carries the new name as its payload.
     */
    private void renameDevice(String newName) {
        if (newName == null || newName.isEmpty()) {
            return;
        }
        device.setName(newName);
        deviceName.setText(newName);
        device.getSocket().sendCommand(CommandUtils.getPacket(ArchtOneCommand.SET_DEVICE_NAME, newName));
    }

    /**
     * Reads the preset's values and name at the same index from two parallel tables, and an index
     * outside them throws. The five values are written to the settings and then sent together in
     * one SET_EQ_ALL packet.
     */
    private void setupPreset(int index) {
        int[] preset = PresetEQ.ALL_SETTINGS_VAL[index];
        String name = PresetEQ.ALL_SETTINGS_NAME[index];

        eqName.setText(name);

        ArchtOneSettings settings = device.getSettings();
        // PresetEQ's dB_ constants pick each band's entry out of the preset row.
        settings.setEq60(preset[PresetEQ.dB_60]);
        settings.setEq120(preset[PresetEQ.dB_120]);
        settings.setEq1k(preset[PresetEQ.dB_1K]);
        settings.setEq2dot5k(preset[PresetEQ.dB_2dot5K]);
        settings.setEq8k(preset[PresetEQ.dB_8K]);

        // The byte order is fixed as 60, 120, 1k, 2.5k and 8k, matching the setters above. Each
        // entry is converted the same way as in the single-band handlers.
        byte[] eqAll = {
                (byte) CommandProtocol.getSeekProtocolVal(settings.getEq60(), ArchtOneCommand.EQ_OFFSET),
                (byte) CommandProtocol.getSeekProtocolVal(settings.getEq120(), ArchtOneCommand.EQ_OFFSET),
                (byte) CommandProtocol.getSeekProtocolVal(settings.getEq1k(), ArchtOneCommand.EQ_OFFSET),
                (byte) CommandProtocol.getSeekProtocolVal(settings.getEq2dot5k(), ArchtOneCommand.EQ_OFFSET),
                (byte) CommandProtocol.getSeekProtocolVal(settings.getEq8k(), ArchtOneCommand.EQ_OFFSET),
                };

        device.getSocket().sendCommand(CommandUtils.getPacket(ArchtOneCommand.SET_EQ_ALL, eqAll));
        // Runs last so the bars show the values just stored.
        updateEQ(settings);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manual_setup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }
}
