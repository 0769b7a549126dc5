/*
 * Shows the loading layout for two seconds, then opens MainActivity and closes itself.
 */
package com.example.ivy.speedtestui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.neuntech.speed.test.R;

/**
 * Splash screen that opens MainActivity after a short delay.
 */

public class ActivityLoading extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);


        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(),MainActivity.class);
                startActivity(intent);
                // Calling finish after startActivity removes the splash from the back stack, so
                // Back in MainActivity does not return here.
                finish();
            }

        }, 2000);

    }


    /**
     * The empty override ignores Back, so the splash cannot be dismissed before the delay ends.
     */
    @Override
    public void onBackPressed() {
    }

}
