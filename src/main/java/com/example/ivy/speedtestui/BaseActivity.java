/*
 * Passes each lifecycle callback on to AdSdk after the framework's own handling, so every activity
 * extending this class keeps the ad SDK in step with its lifecycle; onCreate starts the SDK with a
 * default AdSdk.Config.
 */
package com.example.ivy.speedtestui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.android.client.AdSdk;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdSdk.onCreate(this, new AdSdk.Config());
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdSdk.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdSdk.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdSdk.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdSdk.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdSdk.onDestroy();
    }
}
