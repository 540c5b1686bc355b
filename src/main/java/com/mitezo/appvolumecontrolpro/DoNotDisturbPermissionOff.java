package com.mitezo.appvolumecontrolpro;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Started by the main screens while Do Not Disturb access is not granted. Its button opens the system
 * settings page that grants it and closes this screen, so that the main screen checks again.
 */
public class DoNotDisturbPermissionOff extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_permission_off);
        ((TextView) findViewById(R.id.textPermission)).setText(R.string.DoNotDisturbPermissionOffText);
        findViewById(R.id.openSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
                finish();
            }
        });
    }
}
