/*
 * Checks the splash screen. It ignores back, opens the main screen after two seconds and finishes,
 * and logs each lifecycle step under the AdSdk tag, which the test reads back in order.
 */
package com.example.ivy.speedtestui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityLoadingTest {

    @Test
    public void splashOpensMainAfterTwoSecondsIgnoresBackAndForwardsLifecycleToAds() {
        ActivityController<ActivityLoading> controller = Robolectric.buildActivity(ActivityLoading.class).setup();
        ActivityLoading splash = controller.get();
        splash.onBackPressed();
        // Main-looper time moves only through idleFor; at 1900 ms the delayed start has not run
        // yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The extra 100 ms reach the 2 s mark, so the delay falls between 1900 and 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        controller.pause().stop().destroy();
        List<String> adCalls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdSdk")) {
            adCalls.add(item.msg);
        }
        // Only create and resume name the activity; the order follows setup, then pause, stop and
        // destroy.
        assertEquals(Arrays.asList("onCreate ActivityLoading", "onStart", "onResume ActivityLoading",
                "onPause", "onStop", "onDestroy"), adCalls);
    }
}
