/*
 * Shows every name in PresetEQ.ALL_SETTINGS_NAME as a plain list. A tap finishes the screen with
 * ManualSetupActivity.PRESET_RESULT_CODE and the tapped row's position as the only extra, and the
 * caller maps that position back to a preset.
 */
package com.renridor.archtone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renridor.archtone.data.PresetEQ;

/**
 * Lists the EQ presets; a tap returns the preset's index to ManualSetupActivity.
 */
public class EqPresetActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is held in portrait whatever the device orientation is.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_eq_preset);

        ListView listPresets = (ListView) findViewById(R.id.listItems);
        listPresets.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                PresetEQ.ALL_SETTINGS_NAME));
        listPresets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The row position is the index into PresetEQ.ALL_SETTINGS_NAME, because the
                // adapter shows that array in order, so tapping the third row sends 2.
                data.putExtra(ManualSetupActivity.PRESET_EXTRA_KEY_INDEX, position);
                setResult(ManualSetupActivity.PRESET_RESULT_CODE, data);
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_eq_preset, menu);
        return true;
    }
}
