/*
 * Opens the result screen with the same extras the main screen sends and checks what it shows. A
 * direct result ("YES") shows the values as passed, fetches the external address in the
 * background, draws three charts and shows a full-screen ad. Any other result keeps the first word
 * of each value, takes its units from the main screen's flag, and leaves the inner address empty
 * off Wi-Fi.
 */
package com.example.ivy.speedtestui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.neuntech.speed.test.R;
import com.sun.net.httpserver.HttpServer;

import org.achartengine.GraphicalView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;

import server.SpeedTestServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityResTest {

    @After
    public void resetUnit() {
        // isKB is static, so a test that sets it would otherwise change the units in later tests.
        MainActivity.isKB = false;
    }

    /**
     * Runs the result screen through create, start and resume with fixed lists and time.
     */
    private static ActivityRes open(String isDirResult, String ping, String down, String upload) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityRes.class);
        intent.putExtra("isDirResult", isDirResult);
        intent.putExtra("ping_res", ping);
        intent.putExtra("down_res", down);
        intent.putExtra("upload_res", upload);
        intent.putExtra("down_dw", "Mbit/S");
        intent.putExtra("upload_dw", "Mbit/S");
        intent.putExtra("testTime", "2026-12-15 10:00:00");
        intent.putExtra("pingRateList", new ArrayList<>(Arrays.asList(21.0, 25.0)));
        intent.putExtra("downloadRateList", new ArrayList<>(Arrays.asList(1.5, 0.0, 2.5)));
        intent.putExtra("uploadRateList", new ArrayList<>(Arrays.asList(1.0)));
        return Robolectric.buildActivity(ActivityRes.class, intent).setup().get();
    }

    private static String text(ActivityRes activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void directResultShowsValuesAsPassedWithServerIpChartsAndAd() throws Exception {
        // Wi-Fi with a known address, so the inner address field has something to show.
        NetworkInfoTest.network(true);
        NetworkInfoTest.wifiAddress();
        // Port 0 takes any free port; the screen's external-address request goes to this server.
        HttpServer server = SpeedTestServer.start(0);
        NetworkInfo.server = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            ActivityRes activity = open("YES", "23", "2.00", "1.00");
            assertEquals(Arrays.asList("23", "2.00", "Mbit/S", "1.00", "Mbit/S", "2026-12-15 10:00:00", "0.4", "1.0", "192.168.1.23"),
                    Arrays.asList(text(activity, R.id.ping_res), text(activity, R.id.down_res), text(activity, R.id.down_dw),
                            text(activity, R.id.upload_res), text(activity, R.id.upload_dw), text(activity, R.id.testtimecos),
                            text(activity, R.id.imgtimecos), text(activity, R.id.videotimecos), text(activity, R.id.inip)));
            // The external address arrives from a background request, so the test waits up to 100
            // × 50 ms and idles the main looper each round to run the posted update.
            for (int i = 0; i < 100 && text(activity, R.id.exip).isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The server sees the test over loopback and replies with that address.
            assertEquals("127.0.0.1", text(activity, R.id.exip));
            for (int chart : new int[]{R.id.chartping, R.id.chartdown, R.id.chartupload}) {
                assertTrue(((ViewGroup) activity.findViewById(chart)).getChildAt(0) instanceof GraphicalView);
            }
            // The second AdSdk log entry is the full-screen ad call.
            assertEquals("showFullAd full_ad", ShadowLog.getLogsForTag("AdSdk").get(1).msg);

            activity.findViewById(R.id.back).performClick();
            assertTrue(activity.isFinishing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void otherResultTakesFirstWordsAndUnitsFromIsKbAndNoInnerIpOffWifi() {
        NetworkInfoTest.network(false);
        MainActivity.isKB = true;
        // The values have words after the number and the extras still say Mbit/S, yet the units
        // shown follow isKB.
        ActivityRes activity = open("NO", "23 ms", "2048 Kbit/S", "1024 Kbit/S");
        assertEquals(Arrays.asList("23", "2048", "Kbit/S", "1024", "Kbit/S", "0.4", "1.0", ""),
                Arrays.asList(text(activity, R.id.ping_res), text(activity, R.id.down_res), text(activity, R.id.down_dw),
                        text(activity, R.id.upload_res), text(activity, R.id.upload_dw),
                        text(activity, R.id.imgtimecos), text(activity, R.id.videotimecos), text(activity, R.id.inip)));
    }
}
