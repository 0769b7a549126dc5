/*
 * Walks the app through its screens in order: splash, the main screen with a full speed test, the
 * result screen, then the exit dialog. Each screen's visible texts are printed and its window is
 * rendered to a PNG; native graphics mode makes that rendering produce real pixels. It reuses the
 * local server and MainActivityTest's test-driving helper.
 */
package com.example.ivy.speedtestui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.neuntech.speed.test.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.SpeedTestServer;

/**
 * The start, not a test: runs the app as its launcher would, with Robolectric as the host, against
 * the speed-test server, printing each screen's texts and saving a picture of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static void texts(View view, List<String> out) {
        // Depth-first: buttons are TextViews too, so their labels count, and hidden views are
        // skipped.
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void show(String name, View screen) throws IOException {
        List<String> out = new ArrayList<>();
        texts(screen, out);
        // The bitmap takes the screen's laid-out size, so the screen must already be laid out.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // FileOutputStream does not create directories, so target/ must already exist under the
        // working directory.
        try (FileOutputStream file = new FileOutputStream("target/" + name + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println(name + ": " + out + " -> target/" + name + ".png");
    }

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void run() throws Exception {
        HttpServer server = SpeedTestServer.start(0);
        NetworkInfo.server = "http://127.0.0.1:" + server.getAddress().getPort();
        // Granting the permission lets the main screen start its bubble service.
        ShadowSettings.setCanDrawOverlays(true);

        ActivityLoading splash = Robolectric.buildActivity(ActivityLoading.class).setup().get();
        show("splash", screen(splash));
        // Two seconds of looper time let the splash start the main screen; that intent then builds
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        Intent result = MainActivityTest.runTest(main);
        show("main", screen(main));

        ActivityRes res = Robolectric.buildActivity(ActivityRes.class, result).setup().get();
        TextView exIp = res.findViewById(R.id.exip);
        // Waits up to 5 s for the background external-address request, as in the result-screen
        // test.
        for (int i = 0; i < 100 && exIp.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        show("result", screen(res));

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog has its own window, so its decor view is captured instead of the activity's.
        show("exit", ShadowDialog.getLatestDialog().getWindow().getDecorView());
        server.stop(0);
    }
}
