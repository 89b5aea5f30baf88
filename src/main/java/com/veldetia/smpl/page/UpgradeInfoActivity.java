/*
 * Shows an upgrade information screen that can only be left through its OK button, which stores
 * false under the upgrade preference key before closing.
 */
package com.veldetia.smpl.page;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.storage.PreferenceStore;

public class UpgradeInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upgrade_info);

        Button ok = (Button) findViewById(R.id.text_view_activity_upgrade_info_button);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes false under the key, so whatever reads this preference will see the
                // upgrade screen as no longer needed.
                PreferenceStore.getInstance(UpgradeInfoActivity.this)
                        .put(PreferenceStore.PreferenceType.BOOLEAN,
                                "com.veldetia.smpl.interaction.UpgradeManager.PREF_KEY_SHOW_UI_2_UPGRADE", false);
                UpgradeInfoActivity.this.finish();
            }
        });
    }

    /**
     * The empty body overrides the default back behavior, so the OK button stays the only way out.
     */
    @Override
    public void onBackPressed() {
        // disable back navigation - user has to press OK button
    }
}
