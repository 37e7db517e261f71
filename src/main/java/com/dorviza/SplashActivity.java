/*
 * Forwards to MainActivity and finishes at once, so back never returns here; the restart alarm
 * checked in SettingsTest also targets this class.
 */
package com.dorviza;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher entry and the target of SystemUtils.restartApp: opens MainActivity and finishes.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
