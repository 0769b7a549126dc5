/*
 * Keeps one draggable floating ball in a system overlay window and owns that window's parameters.
 * getInstance creates the shared instance, and initLayoutParams must run before attachView because
 * the posted addView uses layoutParams. attachView and detachView post their window changes to a
 * main-thread handler, which also flips the attached flag. The touch listener moves the ball once
 * the finger has travelled 50 px, snaps it to the nearer side edge on release and dims it two
 * seconds later; showText only forwards speed text to the view.
 */
package com.example.ivy.speedtestui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

public class FloatWindow {

    boolean attached = false;
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        private float lastRawX, lastRawY, downRawX, downRawY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    // This only changes layoutParams; the opaque alpha reaches the screen with the
                    // next updateViewLayout, such as the first drag step or the release.
                    layoutParams.alpha = 1.0F;
                    break;
                case MotionEvent.ACTION_UP:
                    final float upRawX = event.getRawX();
                    // The edge is chosen by the release point alone: on a 1080 px wide screen a
                    // release at x 600 pins the ball to the right, and one at 540 or less pins it
                    // to the left.
                    if (upRawX > getScreenWidth() / 2) {     // 右半边屏幕
                        layoutParams.x = getScreenWidth() - floatView.width - Utils.dpToPx(3);     // 最贴近屏幕右边
                        floatView.setDragState(2);
                    } else {
                        layoutParams.x = Utils.dpToPx(3);                         // 最贴近屏幕左边
                        floatView.setDragState(1);
                    }

                    try {
                        windowManager.updateViewLayout(floatView, layoutParams);
                    } catch (Exception ignored) {
                    }
                    // The dim alpha is set after the snap update, so the ball stays opaque at its
                    // new edge for two seconds; the delayed update is skipped if the view was
                    // removed in the meantime.
                    layoutParams.alpha = 0.4F;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (attached) {
                                try {
                                    windowManager.updateViewLayout(floatView, layoutParams);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }, 2000);
                    // Returning true on a release more than 50 px from the press, either way,
                    // keeps the view from treating the drag as a click.
                    return Math.abs(upRawX - downRawX) > 50 || Math.abs(event.getRawY() - downRawY) > 50;
                case MotionEvent.ACTION_MOVE:
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();
                    final float dx = x - lastRawX;
                    final float dy = y - lastRawY;

                    final float totalDx = Math.abs(x - downRawX);
                    final float totalDy = Math.abs(y - downRawY);

                    // 移动距离超过50像素才开始拖动
                    if (totalDx >= 50 || totalDy >= 50) {
                        // lastRawX and lastRawY stay at the press point until the threshold is
                        // crossed, so the first drag step moves the ball by the whole distance so
                        // far, e.g. 50 px, and the ball catches up with the finger.
                        floatView.setDragState(0);
                        layoutParams.x += dx;
                        layoutParams.y += dy;
                        try {
                            windowManager.updateViewLayout(floatView, layoutParams);
                        } catch (Exception ignored) {
                        }

                        //remember the last point
                        lastRawX = (int) event.getRawX();
                        lastRawY = (int) event.getRawY();
                    }
            }
            // Returning false for down and move leaves the events to the view, so a click can
            // still fire when no drag happened.
            return false;
        }
    };

    private WindowManager windowManager;
    private FloatStateView floatView;
    private WindowManager.LayoutParams layoutParams;
    private static FloatWindow instance;
    private Context appContext;



    private FloatWindow(final Context context) {
        this.appContext = context.getApplicationContext();
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.floatView = new FloatStateView(context);
        this.floatView.setOnTouchListener(this.touchListener);
        if (this.handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        this.floatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * 点击悬浮球
                 */
                Toast.makeText(context,"悬浮球点击",Toast.LENGTH_SHORT).show();

            }
        });
    }


    Handler handler;

    public int getScreenWidth() {
        return windowManager.getDefaultDisplay().getWidth();
    }

    public void showText(String text){
        this.floatView.setSpeedText(text);
    }

    /**
     * Creates the shared window lazily; the context passed on any later call is ignored.
     */
    public static FloatWindow getInstance(Context context) {
        if (instance == null) {
            instance = new FloatWindow(context);
        }
        return instance;
    }

    public void initLayoutParams() {
        // The body runs only once, so later calls keep the existing parameters, including the
        // position the user dragged to.
        if (layoutParams == null) {
            layoutParams = new WindowManager.LayoutParams();
            layoutParams.width = floatView.width;
            layoutParams.height = floatView.height;
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.x = Utils.dpToPx(3);
            layoutParams.y = Utils.dpToPx(400);
            // API 19 to 23 get TYPE_TOAST and 26 and up get TYPE_APPLICATION_OVERLAY; every other
            // level, including 24 and 25, falls through to TYPE_SYSTEM_ERROR.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                //兼容4.4到6.0的版本
                layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //兼容android 8.0
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            }

            // Not focusable and not touch-modal, so key input and touches outside the ball go to
            // the windows behind it.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            layoutParams.format = PixelFormat.RGBA_8888;
        }
    }

    public void attachView() {
        if (!attached) {
            if (windowManager != null) {
                // The attached check happens now, but the flag is set only when the post runs; a
                // failed addView leaves it false and is only logged.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            windowManager.addView(floatView, layoutParams);
                            layoutParams.alpha = 0.4F;
                            attached = true;
                        } catch (Exception e) {
                            Log.e("rqy", "exception " + e.getMessage());
                        }
                    }
                });
            }
        }
    }

    public void detachView() {
        if (attached) {
            if (windowManager != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            windowManager.removeView(floatView);
                            attached = false;
                        } catch (Exception e) {
                            Log.e("rqy", "exception" + e.getMessage());
                        }
                    }
                });


            }
        }
    }
}
