package com.android.client;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ad SDK: it shows no ads and only logs, under the tag "AdSdk", each call it gets.
 */
public class AdSdk {

    public static class Config {
    }

    public static void onCreate(Activity activity, Config config) {
        Log.i("AdSdk", "onCreate " + activity.getClass().getSimpleName());
    }

    public static void onStart() {
        Log.i("AdSdk", "onStart");
    }

    public static void onResume(Activity activity) {
        Log.i("AdSdk", "onResume " + activity.getClass().getSimpleName());
    }

    public static void onPause() {
        Log.i("AdSdk", "onPause");
    }

    public static void onStop() {
        Log.i("AdSdk", "onStop");
    }

    public static void onDestroy() {
        Log.i("AdSdk", "onDestroy");
    }

    public static void showFullAd(String tag) {
        Log.i("AdSdk", "showFullAd " + tag);
    }
}
