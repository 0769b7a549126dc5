/*
 * Starts XuanfuService under Robolectric and follows the windows it adds through the shadow
 * WindowManager: an overlay first, then a FloatStateView bubble as the second window once the
 * overlay lays out at height 400. Traffic changes only through the shadow's total counters,
 * because UidTrafficStats holds the per-app counters at 0. The single test depends on its order of
 * steps. After each start, layout or touch it idles the main looper so posted work runs. It then
 * samples the speed, drags and taps the bubble, and checks that height 470 removes the bubble and
 * that destroy removes every window.
 */
package com.example.ivy.speedtestui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = XuanfuServiceTest.UidTrafficStats.class)
public class XuanfuServiceTest {

    /** Robolectric has no per-app counters, and without them the service counts nothing. */
    @Implements(TrafficStats.class)
    public static class UidTrafficStats extends ShadowTrafficStats {
        /**
         * Always 0, as is getUidTxBytes below, so the per-app counters never move and only
         * setTotalRxBytes changes the traffic in this test.
         */
        @Implementation
        protected static long getUidRxBytes(int uid) {
            return 0;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return 0;
        }
    }

    /**
     * Lists the views in the order the service added them, read from the shadow window manager;
     * the test takes index 0 as the overlay and index 1 as the bubble.
     */
    private static List<View> windows() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /**
     * No layout pass runs by itself here. This sets the overlay's bounds to the given height and
     * fires its global-layout listeners by hand, then idles the main looper so anything they post
     * takes effect before the next assert.
     */
    private static void relayout(View overlay, int height) {
        overlay.layout(0, 0, 1, height);
        overlay.getViewTreeObserver().dispatchOnGlobalLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every event gets eventTime 0 and y fixed at 400, so only the action and x differ between
     * calls; idling afterwards lets posted window updates land.
     */
    private static void touch(View bubble, int action, float rawX) {
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, rawX, 400, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTrafficSpeedInBubbleHiddenAtScreenHeightAndRemovesViewsOnDestroy() throws InterruptedException {
        // Flags 0 and start id 1; the idle that follows runs the work the service posted, so the
        // overlay is in the window list before it is read.
        ServiceController<XuanfuService> controller = Robolectric.buildService(XuanfuService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        View overlay = windows().get(0);

        relayout(overlay, 400);
        assertEquals(2, windows().size());
        View bubble = windows().get(1);
        assertTrue(bubble instanceof FloatStateView);

        // The speed is taken each second, on the wall clock: 1536 more bytes received over
        // a second or more, so at most 1.5 KB/S and less by as much as the runs took longer.
        long start = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long firstDone = System.currentTimeMillis();
        // The total rises to 1536 only after the first tick has run, so the whole rise falls
        // between the two ticks.
        ShadowTrafficStats.setTotalRxBytes(1536);
        Thread.sleep(1000);
        long secondStart = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long end = System.currentTimeMillis();
        String text = DrawLog.of(bubble).texts.get(0);
        assertTrue(text, text.endsWith("KB/S"));
        double speed = Double.parseDouble(text.replace("KB/S", ""));
        // Traced bounds: the sleep makes secondStart - firstDone at least 1000 ms, so the upper
        // bound is at most 1.5 + 0.05. If start to end took 2000 ms, the lower bound is 1500 /
        // 2000 - 0.05 = 0.70 KB/S.
        assertTrue(text, speed >= 1.5 * 1000 / (end - start) - 0.05 && speed <= 1.5 * 1000 / (secondStart - firstDone) + 0.05);

        // A drag moves the bubble and the release snaps it to the nearer edge; a tap shows a toast.
        touch(bubble, MotionEvent.ACTION_DOWN, 10);
        touch(bubble, MotionEvent.ACTION_MOVE, 200);
        // The bubble starts at x 3, and the move from rawX 10 to 200 shifts it by the difference
        // of 190.
        assertEquals(3 + 190, ((WindowManager.LayoutParams) bubble.getLayoutParams()).x);
        touch(bubble, MotionEvent.ACTION_UP, 200);
        // The release at rawX 200 leaves x at 320 - 90 - 3 = 227, toward the right of
        // Robolectric's default 320-wide screen.
        assertEquals(320 - 90 - 3, ((WindowManager.LayoutParams) bubble.getLayoutParams()).x);
        touch(bubble, MotionEvent.ACTION_DOWN, 100);
        // A down and up at the same rawX with no move between counts as a tap. It shows the toast
        // checked below and puts the bubble back at x 3, the inset it started at.
        touch(bubble, MotionEvent.ACTION_UP, 100);
        assertEquals(3, ((WindowManager.LayoutParams) bubble.getLayoutParams()).x);
        assertEquals("悬浮球点击", ShadowToast.getTextOfLatestToast());

        // At 470, Robolectric's default screen height, the bubble's window goes while the overlay
        // stays.
        relayout(overlay, 470);
        assertEquals(1, windows().size());
        // The overlay goes back to 400 before destroy, so the empty list checked afterwards also
        // covers the windows the service has at that height.
        relayout(overlay, 400);
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(windows().isEmpty());
    }
}
