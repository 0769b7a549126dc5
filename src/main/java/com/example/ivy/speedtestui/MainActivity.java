/*
 * Runs a network speed test on a background thread and shows it live on a gauge and three text
 * fields. A start click launches runTest, which times five pings, then has measure read the
 * download and write the upload for a few seconds each. Every update passes through show, which
 * moves to the UI thread, stores the values and moves the needle from the last target to the new
 * one. The testing flag blocks a second run until the UI thread clears it, and the static unit
 * flag decides how every value is printed.
 */
package com.example.ivy.speedtestui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.neuntech.speed.test.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The speed-test screen: the gauge, the live ping, download and upload values, the start control
 * and the unit switch. It starts the bubble service and asks before leaving.
 */
public class MainActivity extends BaseActivity {

    /**
     * Static, so the chosen unit outlives any one activity instance; stored values stay in Mbit/S
     * and are converted only when printed.
     */
    public static boolean isKB;

    private static final int PING_COUNT = 5;
    /**
     * Each transfer phase runs until this much time has passed since its start, or until a
     * download stream ends sooner.
     */
    private static final long PHASE_MILLIS = 3000;
    /**
     * Both the sampling interval and the needle's animation length, so each animation ends about
     * when the next sample arrives.
     */
    private static final long SAMPLE_MILLIS = 250;
    // The gauge's labels, 40 units apart.
    private static final int[] GAUGE_LABELS = {0, 1, 2, 5, 10, 30, 50};

    private MyScaleView scaleView;
    private TextView pingText, downText, uploadText;
    private Button unitButton;
    /**
     * Read and written only on the UI thread: the click sets it, and runTest clears it through
     * runOnUiThread on success and on IOException.
     */
    private boolean testing;
    /**
     * The target of the last needle animation, used as the start of the next one.
     */
    private int gaugeValue;
    // Ping in ms, speeds in Mbit/S.
    private double pingMillis, downMbit, uploadMbit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        scaleView = findViewById(R.id.scale);
        pingText = findViewById(R.id.ping);
        downText = findViewById(R.id.down);
        uploadText = findViewById(R.id.upload);
        unitButton = findViewById(R.id.unit);
        // Prints the zero values in the current unit before any test and sets the gauge's labels
        // to match.
        showValues();

        findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!testing) {
                    testing = true;
                    // The test does blocking network I/O, which Android refuses on the main
                    // thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runTest();
                        }
                    }).start();
                }
            }
        });
        unitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the printing changes; a test already running still builds its result extras
                // in whatever unit is set when it finishes.
                isKB = !isKB;
                showValues();
            }
        });

        // On Android 6.0 and later without overlay permission, the user is sent to the settings
        // page and the bubble service is not started here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        } else {
            startService(new Intent(this, XuanfuService.class));
        }
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly: only onConfirm finishes the activity, and onCancel just
        // closes the dialog.
        final ExitDialog dialog = new ExitDialog(this);
        dialog.setListener(new ExitDialog.ExitListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                finish();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private static String unit() {
        return isKB ? "Kbit/S" : "Mbit/S";
    }

    private static String inUnit(double mbit) {
        // Kbit/S is Mbit/S times 1024, so 2.5 prints as 2560.00; Locale.US keeps the decimal point
        // a dot.
        return String.format(Locale.US, "%.2f", isKB ? mbit * 1024 : mbit);
    }

    private void showValues() {
        unitButton.setText(unit());
        scaleView.setSwitch_unit(isKB);
        pingText.setText(String.format(Locale.US, "%.0f ms", pingMillis));
        downText.setText(inUnit(downMbit) + " " + unit());
        uploadText.setText(inUnit(uploadMbit) + " " + unit());
    }

    /**
     * A speed in Mbit/S on the gauge's labelled scale, linear between labels, 240 at most.
     */
    static int gaugeValue(double mbit) {
        // Finds the first label above the speed and interpolates inside that interval. For 3.5 it
        // stops at label 5 (i = 3), between = (3.5 − 2) / (5 − 2) = 0.5, giving 40 × 2.5 = 100.
        for (int i = 1; i < GAUGE_LABELS.length; i++) {
            if (mbit < GAUGE_LABELS[i]) {
                double between = (mbit - GAUGE_LABELS[i - 1]) / (GAUGE_LABELS[i] - GAUGE_LABELS[i - 1]);
                return (int) (40 * (i - 1 + between));
            }
        }
        // Speeds of 50 Mbit/S or more pin the needle at the end of the scale.
        return 240;
    }

    private void show(final double pingMillis, final double downMbit, final double uploadMbit) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.pingMillis = pingMillis;
                MainActivity.this.downMbit = downMbit;
                MainActivity.this.uploadMbit = uploadMbit;
                showValues();
                // While upload is 0 the needle follows the download, then it follows the upload
                // samples; during pings both are 0.
                int target = gaugeValue(uploadMbit > 0 ? uploadMbit : downMbit);
                scaleView.animateTo(gaugeValue, target, 0, SAMPLE_MILLIS);
                gaugeValue = target;
            }
        });
    }

    /**
     * Pings the server, then downloads and uploads for a few seconds each, and opens the result.
     */
    private void runTest() {
        final ArrayList<Double> pings = new ArrayList<>(), downs = new ArrayList<>(), uploads = new ArrayList<>();
        double ping = 0, down, upload;
        try {
            for (int i = 0; i < PING_COUNT; i++) {
                // Timed from before connecting, so each ping includes the connection and the wait
                // for response headers that getInputStream blocks on.
                long start = System.nanoTime();
                HttpURLConnection connection = NetworkInfo.open("/ping");
                connection.getInputStream().close();
                pings.add((System.nanoTime() - start) / 1e6);
                // A running mean without a sum: pings of 20 and 30 ms give 20, then 20 + (30 − 20)
                // / 2 = 25.
                ping += (pings.get(i) - ping) / (i + 1);
                show(ping, 0, 0);
            }
            down = measure(NetworkInfo.open("/download"), ping, downs, null);
            HttpURLConnection connection = NetworkInfo.open("/upload");
            // Output makes the request carry a body (a POST), and chunked streaming sends it as
            // written without buffering it first; 0 picks the default chunk size.
            connection.setDoOutput(true);
            connection.setChunkedStreamingMode(0);
            upload = measure(connection, ping, uploads, down);
        } catch (IOException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "Speed-test server unreachable", Toast.LENGTH_SHORT).show();
                    testing = false;
                }
            });
            return;
        }
        show(ping, down, upload);

        final Intent intent = new Intent(this, ActivityRes.class);
        intent.putExtra("isDirResult", "YES");
        // These values use the unit set at this moment, while the lists stay in ms and Mbit/S.
        intent.putExtra("ping_res", String.format(Locale.US, "%.0f", ping));
        intent.putExtra("down_res", inUnit(down));
        intent.putExtra("upload_res", inUnit(upload));
        intent.putExtra("down_dw", unit());
        intent.putExtra("upload_dw", unit());
        intent.putExtra("testTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        intent.putExtra("pingRateList", pings);
        intent.putExtra("downloadRateList", downs);
        intent.putExtra("uploadRateList", uploads);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                testing = false;
                startActivity(intent);
            }
        });
    }

    /**
     * Reads from the connection, or writes to it when down (the finished download) is given, for
     * PHASE_MILLIS, adding a sample in Mbit/S every SAMPLE_MILLIS; returns the mean.
     */
    private double measure(HttpURLConnection connection, double ping, ArrayList<Double> samples, Double down) throws IOException {
        // Uploads always send full 64 KiB chunks of this buffer.
        byte[] chunk = new byte[64 * 1024];
        long start = System.currentTimeMillis(), sampleStart = start, sampleBytes = 0, total = 0, now;
        // Only the stream for this phase is opened; try-with-resources skips the null one when
        // closing.
        try (InputStream in = down == null ? connection.getInputStream() : null;
             OutputStream out = down == null ? null : connection.getOutputStream()) {
            do {
                int n = chunk.length;
                if (out != null) {
                    out.write(chunk);
                } else if ((n = in.read(chunk)) < 0) {
                    break;
                }
                sampleBytes += n;
                total += n;
                now = System.currentTimeMillis();
                if (now - sampleStart >= SAMPLE_MILLIS) {
                    // Bytes become bits per second over 1024 × 1024: 262144 bytes in 250 ms give
                    // 262144 × 8 × 1000 / 250 / 1048576 = 8.0 Mbit/S.
                    double rate = sampleBytes * 8 * 1000.0 / (now - sampleStart) / (1024 * 1024);
                    samples.add(rate);
                    // Upload samples keep the finished download beside the live upload.
                    show(ping, down == null ? rate : down, down == null ? 0 : rate);
                    sampleStart = now;
                    sampleBytes = 0;
                }
            } while (now - start < PHASE_MILLIS);
        }
        // Reading the status completes the upload request; anything but 200 becomes the
        // IOException that runTest turns into a toast.
        if (down != null && connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("upload refused");
        }
        connection.disconnect();
        // The mean is total bytes over the whole elapsed time, not the average of the samples;
        // Math.max stops a 0 ms phase from dividing by zero.
        return total * 8 * 1000.0 / Math.max(1, System.currentTimeMillis() - start) / (1024 * 1024);
    }
}
