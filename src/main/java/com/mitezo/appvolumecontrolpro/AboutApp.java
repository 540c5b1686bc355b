package com.mitezo.appvolumecontrolpro;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * About screen, opened from the main menu: the app's name and version.
 */
public class AboutApp extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_about);
        ((TextView) findViewById(R.id.textAboutVersion)).setText(getString(R.string.app_name) + " 2.23");
    }
}
