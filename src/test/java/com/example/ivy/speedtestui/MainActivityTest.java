/*
 * Drives the main screen under Robolectric: a full test against a local speed-test server, a
 * failed test against a closed port, the unit switch, the exit dialog and the overlay check.
 * runTest is also used by StartApp.
 */
package com.example.ivy.speedtestui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.neuntech.speed.test.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import server.SpeedTestServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void resetUnit() {
        // isKB is static and would otherwise carry into the next test.
        MainActivity.isKB = false;
    }

    private static MainActivity open() {
        // With overlay permission, onCreate starts the bubble service instead of opening settings.
        ShadowSettings.setCanDrawOverlays(true);
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** Lets the test thread run, with the main looper, until it starts the result screen, a toast shows or 20 s pass. */
    static Intent runTest(MainActivity activity) throws InterruptedException {
        // The count before the click tells a new failure toast apart from earlier ones.
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.start).performClick();
        for (int i = 0; i < 400 && ShadowToast.shownToastCount() == toasts; i++) {
            // The test thread needs real time to pass, while idleFor runs the updates and the
            // final start it posts to the main looper.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // getNextStartedActivity consumes the intent, so it is returned the first time it
            // appears.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
        }
        return null;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void testAgainstServerOpensResultInTheUnitShown() throws Exception {
        HttpServer server = SpeedTestServer.start(0);
        NetworkInfo.server = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            MainActivity activity = open();
            // Switches to Kbit/S first, so the extras and live text below are in that unit.
            activity.findViewById(R.id.unit).performClick();
            Intent result = runTest(activity);

            assertEquals(ActivityRes.class.getName(), result.getComponent().getClassName());
            assertEquals("YES", result.getStringExtra("isDirResult"));
            assertTrue(Double.parseDouble(result.getStringExtra("ping_res")) >= 0);
            double down = Double.parseDouble(result.getStringExtra("down_res"));
            assertTrue(down > 0);
            assertTrue(Double.parseDouble(result.getStringExtra("upload_res")) > 0);
            assertEquals("Kbit/S", result.getStringExtra("down_dw"));
            assertEquals("Kbit/S", result.getStringExtra("upload_dw"));
            assertTrue(result.getStringExtra("testTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            for (String list : new String[]{"pingRateList", "downloadRateList", "uploadRateList"}) {
                assertFalse(((List<?>) result.getSerializableExtra(list)).isEmpty());
            }
            // The last live update uses the same phase mean and formatting as the extra, so the
            // two match.
            assertEquals(String.format("%.2f Kbit/S", down), text(activity, R.id.down));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreachableServerEndsTestWithToastAndStartWorksAgain() throws Exception {
        // Closing the socket frees a port with nothing listening on it, so the first ping is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            NetworkInfo.server = "http://127.0.0.1:" + socket.getLocalPort();
        }
        MainActivity activity = open();
        assertNull(runTest(activity));
        assertEquals("Speed-test server unreachable", ShadowToast.getTextOfLatestToast());
        // A second start runs and fails again, which shows the flag was cleared; two toasts in
        // all.
        assertNull(runTest(activity));
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void unitSwitchTogglesIsKbLiveValuesAndGaugeLabels() {
        MainActivity activity = open();
        activity.findViewById(R.id.unit).performClick();
        assertTrue(MainActivity.isKB);
        assertEquals("Kbit/S", text(activity, R.id.unit));
        assertEquals("0.00 Kbit/S", text(activity, R.id.upload));
        // In Kbit/S the top label is 50 × 1024 = 51200.
        assertTrue(DrawLog.of(activity.findViewById(R.id.scale)).texts.contains("51200"));

        activity.findViewById(R.id.unit).performClick();
        assertFalse(MainActivity.isKB);
        assertEquals("0.00 Mbit/S", text(activity, R.id.down));
        assertTrue(DrawLog.of(activity.findViewById(R.id.scale)).texts.contains("50"));
    }

    @Test
    public void backAsksBeforeLeaving() {
        MainActivity activity = open();
        // Both of these buttons only dismiss the dialog.
        for (int button : new int[]{R.id.no_exit, R.id.exit_dia}) {
            activity.onBackPressed();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof ExitDialog);
            dialog.findViewById(button).performClick();
            assertFalse(dialog.isShowing());
            assertFalse(activity.isFinishing());
        }
        activity.onBackPressed();
        // Only this button finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_exit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startsBubbleServiceOrAsksForOverlayPermission() {
        MainActivity activity = open();
        assertEquals(XuanfuService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // Without the permission, a new activity opens the overlay settings page and starts no
        // service.
        ShadowSettings.setCanDrawOverlays(false);
        activity = Robolectric.setupActivity(MainActivity.class);
        assertNull(shadowOf(activity).getNextStartedService());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
