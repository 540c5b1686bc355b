package com.mitezo.appvolumecontrolpro;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Started by the main screens while the accessibility service is off. Its button opens the system
 * settings page that grants it and closes this screen, so that the main screen checks again.
 */
public class AccessibilityServiceOff extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_permission_off);
        ((TextView) findViewById(R.id.textPermission)).setText(R.string.AccessibilityServiceOffText);
        findViewById(R.id.openSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                finish();
            }
        });
    }
}
