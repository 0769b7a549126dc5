/*
 * Runs the floating speed ball: it measures network throughput once a second and shows or hides
 * the ball based on an invisible overlay. onCreate gets the window manager and the shared
 * FloatWindow and adds the overlay. onStartCommand creates the handler, prepares the ball's window
 * parameters and starts the update loop, and onDestroy removes both windows and stops the loop.
 * Each tick turns the change in device byte counters into bytes per second and shows the larger of
 * download and upload.
 */
package com.example.ivy.speedtestui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.neuntech.speed.test.R;

public class XuanfuService extends Service {
    private LinearLayout overlayView;
    Handler handler;

    FloatWindow floatWindow;

    private long lastTimeMillis;
    private long lastRxBytes;
    private long lastTxBytes;

    WindowManager windowManager;

    private PackageManager packageManager;
    private ActivityManager activityManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (handler == null) {
            handler = new Handler();
        }

        if (packageManager == null) {
            packageManager = getPackageManager();
        }

        if (activityManager == null) {
            activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        }

        // Must come before the first attachView run, which the overlay's layout callback posts,
        // because addView is given these parameters.
        floatWindow.initLayoutParams();

        scheduleUpdate();

        // If the process is killed, the system restarts the service and delivers the last intent
        // again, which reschedules the loop.
        return START_REDELIVER_INTENT;
    }

    private void addOverlayView() {

        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e("zzj", "Build.VERSION.SDK_INT >= Build.VERSION_CODES.O" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O));
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        Log.e("zzj", "layoutParams.type=" + layoutParams.type + "type_application_overlay2038type_phone2002");
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // One pixel wide and full height, so the overlay takes almost no space while its laid-out
        // height can still be compared with the display size.
        layoutParams.width = 1;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        overlayView = (LinearLayout) View.inflate(this, R.layout.layout_linear, null);
        overlayView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);
                final int height = overlayView.getHeight();
                // 覆盖层高度等于屏幕宽或高时隐藏悬浮球
                if (height == metrics.widthPixels || height == metrics.heightPixels) {
                    // Both dimensions are checked so that either orientation matches: on a
                    // 1080×2340 portrait display, a height of 2340 removes the ball and any other
                    // height shows it.
                    floatWindow.detachView();
                } else {
                    floatWindow.attachView();
                }
            }
        });
        try {
            windowManager.addView(overlayView, layoutParams);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        floatWindow = FloatWindow.getInstance(this);

        addOverlayView();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Runnable speedUpdater = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            long speed = computeSpeed(now);

            if (floatWindow != null) {
                floatWindow.showText(Utils.formatSpeed(speed));
            }

            lastTimeMillis = now;
            // The runnable reposts itself, so once started the loop runs every second until
            // onDestroy removes it.
            handler.postDelayed(speedUpdater, 1000);
        }
    };

    private void scheduleUpdate() {
        handler.removeCallbacks(speedUpdater);
        // postAtTime takes an uptime-based time, and 1000 ms after boot is long past, so the first
        // tick is queued to run right away.
        handler.postAtTime(speedUpdater, 1000);
    }

    private long computeSpeed(long now) {
        int uid = getApplicationInfo().uid;
        long totalRxBytes;
        long totalTxBytes = 0;
        long rxSpeed;

        long txSpeed;

        // 本应用流量统计不可用时计为0，否则取设备总流量
        if (TrafficStats.getUidRxBytes(uid) == TrafficStats.UNSUPPORTED) {
            totalRxBytes = 0;
        } else {
            totalRxBytes = TrafficStats.getTotalRxBytes();
        }

        if (TrafficStats.getUidTxBytes(uid) != TrafficStats.UNSUPPORTED) {
            totalTxBytes = TrafficStats.getTotalTxBytes();
        }

        // A zero interval would divide by zero, so duration then falls back to now. On the first
        // tick lastTimeMillis and the stored byte counts are 0, so the result is every byte
        // counted so far divided by the time since the epoch.
        long duration = now == lastTimeMillis ? now : (now - lastTimeMillis);
        // Gives bytes per second, e.g. 300000 new bytes over 1500 ms gives 300000 × 1000 / 1500 =
        // 200000.
        rxSpeed = (totalRxBytes - lastRxBytes) * 1000 / duration;
        lastRxBytes = totalRxBytes;

        txSpeed = (totalTxBytes - lastTxBytes) * 1000 / duration;
        lastTxBytes = totalTxBytes;

        Log.e("chfq", "==downLoadSpeed==" + rxSpeed + "==upLoad==" + txSpeed);

        return Math.max(rxSpeed, txSpeed);
    }

    @Override
    public void onDestroy() {
        try {
            floatWindow.detachView();
            windowManager.removeView(overlayView);
        } catch (Exception ignored) {
        }
        handler.removeCallbacks(speedUpdater);
        super.onDestroy();
    }
}
