/*
 * A status page shown while a speaker upgrades: it sets its layout and fills in the action bar
 * from BaseActivity, hiding the right button and making the left one act as back.
 */
package com.renridor.archtone;

import android.os.Bundle;
import android.view.View;

/**
 * Shown after an upgrade is sent: the speaker is upgrading; the action bar leads back.
 */
public class FwUpgradingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fw_upgrading);
    }

    @Override
    protected void customActionBar() {
        super.customActionBar();
        actionTitle.setText(R.string.title_activity_firmware_upgrade);
        actionRight.setVisibility(View.INVISIBLE);
        actionLeft.setText(R.string.menu_back);
        actionLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
