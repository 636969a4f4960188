/*
 * A portrait screen that starts with the name passed in RENAME_EXTRA_DEVICE_NAME. On OK it returns
 * the trimmed text under RENAME_EXTRA_DEVICE_NEW_NAME with RENAME_RESULT_CODE; cancel finishes
 * without calling setResult, so the caller gets Android's default cancelled result.
 */
package com.renridor.archtone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Edits the speaker's name; OK returns the new name to ManualSetupActivity, cancel returns
 * nothing.
 */
public class RenameSpeakerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_rename_speaker);

        final EditText editName = (EditText) findViewById(R.id.editName);
        // A missing extra gives null, which TextView shows as an empty field.
        editName.setText(getIntent().getStringExtra(ManualSetupActivity.RENAME_EXTRA_DEVICE_NAME));

        ((Button) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((Button) findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra(ManualSetupActivity.RENAME_EXTRA_DEVICE_NEW_NAME,
                        editName.getText().toString().trim());
                setResult(ManualSetupActivity.RENAME_RESULT_CODE, data);
                finish();
            }
        });
    }
}
