/*
 * Tests the gauge view on its own: animating to a target, replacing a running animation, the
 * out-of-range toast, drawing with no attributes, and labels for each unit. Drawing is checked
 * through the arcs and texts that DrawLog records.
 */
package com.example.ivy.speedtestui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.neuntech.speed.test.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MyScaleViewTest {
    private MyScaleView gauge;
    private int ends;

    @Before
    public void inflate() {
        // The main layout gives the gauge its XML attributes; measure and layout give it a 320 ×
        // 280 size to draw in.
        View main = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_main, null);
        gauge = main.findViewById(R.id.scale);
        gauge.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(280, View.MeasureSpec.EXACTLY));
        gauge.layout(0, 0, 320, 280);
        gauge.setOnAnimListener(new MyScaleView.AnimEndListener() {
            @Override
            public void onAnimationEnd() {
                // Counts end callbacks so each test can see how many animations finished.
                ends++;
            }
        });
    }

    @Test
    public void animatesNeedleToTargetAndCallsEndListener() {
        // A new target half way through replaces the running animation, with its value and end.
        gauge.animateTo(0, 200, 0, 1000);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                gauge.animateTo(100, 120, 0, 100);
            }
        }, 500);
        // The first animation alone would end at 1000 ms, so a single callback after one second
        // shows the replaced animation never reported its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ends);
        // The arc, then the progress arc whose sweep is the value reached.
        assertEquals(Arrays.asList(240f, 120f), DrawLog.of(gauge).sweeps);
    }

    @Test
    public void drawsWithoutAttributes() {
        // Built with no attribute set and no value, it draws only the 240° background arc.
        MyScaleView bare = new MyScaleView(RuntimeEnvironment.getApplication(), null);
        bare.layout(0, 0, 320, 280);
        assertEquals(Arrays.asList(240f), DrawLog.of(bare).sweeps);
    }

    @Test
    public void targetOutOfRangeShowsToastAndLeavesNeedle() {
        // 241 is one past the 240 end of the scale.
        gauge.animateTo(0, 241, 0, 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("数据值超过范围", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ends);
        // Only the background arc is drawn, so the needle stayed at 0.
        assertEquals(Arrays.asList(240f), DrawLog.of(gauge).sweeps);
    }

    @Test
    public void labelsFollowTheUnit() {
        gauge.setSwitch_unit(false);
        // In Mbit/S the labels are the main screen's gauge labels.
        assertEquals(Arrays.asList("0", "1", "2", "5", "10", "30", "50"), DrawLog.of(gauge).texts);
        gauge.setSwitch_unit(true);
        assertTrue(DrawLog.of(gauge).texts.contains("51200"));
    }
}
