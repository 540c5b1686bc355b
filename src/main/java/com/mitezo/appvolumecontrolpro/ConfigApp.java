/*
 * Settings screen with three switches bound to entries of the shared TabsMainApp.globalSettings
 * map. onCreate restores each switch from that map and then attaches listeners that pass the new
 * state to TabsMainApp.saveSetting under the same key. Leaving by back or by the up arrow goes
 * through exitConfig, which sets TabsMainApp.configDirty and finishes.
 */
package com.mitezo.appvolumecontrolpro;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import java.util.HashMap;

public class ConfigApp extends AppCompatActivity {
    private boolean modified = false;

    private void exitConfig() {
        TabsMainApp.configDirty = !this.modified;
        finish();
    }

    /**
     * Any failure is swallowed and leaves the switch at its layout state, such as a missing key
     * whose null value cannot be unboxed or a value that is not a Boolean.
     */
    public void setSwitchState(HashMap<String, Object> settings, String key, int switchId) {
        try {
            ((SwitchCompat) findViewById(switchId)).setChecked((Boolean) settings.get(key));
        } catch (Throwable t) {
        }
    }

    @Override
    public void onBackPressed() {
        exitConfig();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_config);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(getString(R.string.ConfigSubtitle));
        // Switch states are restored before any listener is attached, so these setChecked calls do
        // not trigger a save of the values just read.
        setSwitchState(TabsMainApp.globalSettings, "ConfigNotification", R.id.switchConfigNotification);
        setSwitchState(TabsMainApp.globalSettings, "ConfigVibration", R.id.switchConfigVibration);
        setSwitchState(TabsMainApp.globalSettings, "ConfigPlaybackPriority", R.id.switchConfigPlaybackPriority);
        SwitchCompat notificationSwitch = findViewById(R.id.switchConfigNotification);
        SwitchCompat vibrationSwitch = findViewById(R.id.switchConfigVibration);
        SwitchCompat playbackPrioritySwitch = findViewById(R.id.switchConfigPlaybackPriority);
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ConfigApp.this.switchConfigNotificationHandler(buttonView);
            }
        });
        vibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ConfigApp.this.switchConfigVibrationHandler(buttonView);
            }
        });
        playbackPrioritySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ConfigApp.this.switchConfigPlaybackPriorityHandler(buttonView);
            }
        });
    }

    /**
     * No menu items are inflated, but returning true still lets the options menu be created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow takes the same exit path as the back button.
        if (itemId == android.R.id.home) {
            exitConfig();
            return true;
        } else if (itemId == R.id.action_settings) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The view argument is ignored: the switch is looked up again by id, and its current checked
     * state is saved under the same key it was restored from in onCreate.
     */
    public void switchConfigNotificationHandler(View view) {
        TabsMainApp.saveSetting(this, "ConfigNotification", ((SwitchCompat) findViewById(R.id.switchConfigNotification)).isChecked());
    }

    public void switchConfigPlaybackPriorityHandler(View view) {
        TabsMainApp.saveSetting(this, "ConfigPlaybackPriority", ((SwitchCompat) findViewById(R.id.switchConfigPlaybackPriority)).isChecked());
    }

    public void switchConfigVibrationHandler(View view) {
        TabsMainApp.saveSetting(this, "ConfigVibration", ((SwitchCompat) findViewById(R.id.switchConfigVibration)).isChecked());
    }
}
