/*
 * Displays the results of one speed test passed in through the launching Intent. These are the
 * ping, download and upload values and their units, the test time, the local and external IP
 * addresses, estimated image and video load times, and one line chart per measurement. onCreate
 * reads the extras and fills the text views, starts a worker thread for the external address, then
 * builds the three charts from the sample lists. The load-time helpers read MainActivity.isKB to
 * decide whether the download figure is in Kbit/S or Mbit/S.
 */
package com.example.ivy.speedtestui;

import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.client.AdSdk;
import com.neuntech.speed.test.R;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ActivityRes extends BaseActivity {

    private TextView pingText, downText, uploadText, imgTimeText, videoTimeText, testTimeText, exIpText, inIpText, downDwText, uploadDwText;
    private LinearLayout  chartPingLayout,chartDownLayout, chartUploadLayout;
    private ImageView backImage;
    /**
     * Filled from unconstrained measurement in onCreate and used only in log output.
     */
    private int pingChartWidth,downChartWidth,uploadChartWidth;
    private String pingResult, downResult,uploadResult;
    /**
     * These empty lists are replaced in onCreate by the lists carried in the Intent, one value per
     * sample.
     */
    List<Double> pingRates = new ArrayList<>();
    List<Double> downloadRates = new ArrayList<>();
    List<Double> uploadRates = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_res);

        initViews();

        // measure(0,0) passes MeasureSpec UNSPECIFIED with size 0, so each layout reports its
        // content width before any layout pass has run.
        chartPingLayout.measure(0,0);
        chartDownLayout.measure(0,0);
        chartUploadLayout.measure(0,0);

        pingChartWidth = chartPingLayout.getMeasuredWidth();
        downChartWidth = chartDownLayout.getMeasuredWidth();
        uploadChartWidth = chartUploadLayout.getMeasuredWidth();
        Log.e("SpeedTest","chartping_width="+pingChartWidth+"chartdown_width="+downChartWidth+"chartupload_width="+uploadChartWidth);

        Intent intent = getIntent();

        // Every launching Intent must carry isDirResult, because equals is called on it directly.
        // With YES, the values are used as given, the unit labels come from the down_dw and
        // upload_dw extras, and a full-screen ad is shown.
        if (intent.getStringExtra("isDirResult").equals("YES")){
            AdSdk.showFullAd("full_ad");
            pingResult = intent.getStringExtra("ping_res");
            downResult = intent.getStringExtra("down_res");
            uploadResult = intent.getStringExtra("upload_res");
            downDwText.setText(intent.getStringExtra("down_dw"));
            uploadDwText.setText(intent.getStringExtra("upload_dw"));
        }else{
            // In this branch each result carries its unit after whitespace. For example, "12.5
            // Mbit/S" splits into ["12.5", "Mbit/S"] and only "12.5" is kept, and the labels are
            // rebuilt from MainActivity.isKB.
            String[] pingRes = intent.getStringExtra("ping_res").split("\\s+");
            String[] downRes = intent.getStringExtra("down_res").split("\\s+");
            String[] uploadRes = intent.getStringExtra("upload_res").split("\\s+");

            pingResult = pingRes[0];
            downResult = downRes[0];
            uploadResult = uploadRes[0];

            if (MainActivity.isKB){
                downDwText.setText("Kbit/S");
                uploadDwText.setText("Kbit/S");
            }else{
                downDwText.setText("Mbit/S");
                uploadDwText.setText("Mbit/S");
            }
        }

        String testTime = intent.getStringExtra("testTime");
        // Unchecked casts: the extras are expected to hold serialized lists of Double, and each
        // chart below copies its list.
        pingRates = (List<Double>) intent.getSerializableExtra("pingRateList");
        downloadRates = (List<Double>) intent.getSerializableExtra("downloadRateList");
        uploadRates = (List<Double>) intent.getSerializableExtra("uploadRateList");

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Log.e("SpeedTest", "isKB=" + MainActivity.isKB);
        downText.setText(downResult);
        uploadText.setText(uploadResult);
        pingText.setText(pingResult);
        testTimeText.setText(testTime);

        // The local address is shown only on Wi-Fi; on any other network type the field is
        // cleared.
        if (NetworkInfo.getNetworkType(ActivityRes.this) == ConnectivityManager.TYPE_WIFI) {
            final String inIp = NetworkInfo.getLocalIp(this);
            inIpText.setText(inIp);
        } else {
            inIpText.setText("");
        }

        // The external address lookup runs off the main thread, and its result is handed back
        // through runOnUiThread because views may only be changed on the UI thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                final String exIp = NetworkInfo.getExternalIp();

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        exIpText.setText(exIp);
                    }
                });
            }
        }).start();

        // downResult must parse as a plain number. If it does not, the exception is logged and
        // both estimate fields keep their layout text.
        try {
            imgTimeText.setText(formatImgTimeCost(Double.parseDouble(downResult)));
            videoTimeText.setText(formatVideoTimeCost(Double.parseDouble(downResult)));
        } catch (NumberFormatException e2) {
            e2.printStackTrace();
        }

        //Draw the download speed chart.
        XYSeriesRenderer downRender = new XYSeriesRenderer();
        downRender.b(false);
        downRender.a(Color.parseColor("#1d6af1"));
        downRender.a(false);
        downRender.a(4.0f);

        // One multi-renderer per chart wraps its single series renderer. The ping and upload
        // charts repeat this setup and differ only in line colour.
        final XYMultipleSeriesRenderer downMulti = new XYMultipleSeriesRenderer();
        downMulti.o(0);
        downMulti.q(0);
        downMulti.e(false);
        downMulti.c(Color.parseColor("#111921"));
        downMulti.b(Color.parseColor("#111921"));
        downMulti.b(false, false);
        downMulti.f(false);
        downMulti.r(Color.argb(0, 255, 0, 0));
        downMulti.a(downRender);

        // onCreate runs on the main thread, and Activity.runOnUiThread executes immediately when
        // called there, so both wrappers run the chart body before onCreate returns.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        XYSeries series = new XYSeries("");
                        series.setTitle("");
                        List<Double> rates = new ArrayList<>(downloadRates);
                        int k = 0;
                        // Each chart starts at (0,0). Zero samples are skipped without advancing
                        // k, so x counts nonzero samples only: rates [0, 3.2, 0, 5.1] give the
                        // points (0,0), (1,3.2) and (2,5.1).
                        series.add(k, 0);
                        k++;
                        for (Double rate : rates) {
                            if (rate == 0) {
                                continue;
                            }
                            series.add(k, rate);
                            k++;
                        }

                        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
                        dataset.a(series);
                        GraphicalView chartView = ChartFactory.a(ActivityRes.this.getBaseContext(), dataset, downMulti);
                        // Index 0 places the chart before any children the layout already holds.
                        chartDownLayout.addView(chartView, 0);
                        Log.e("SpeedTest","chartdown_width="+chartDownLayout.getMeasuredWidth()+"chartdown_height="+chartDownLayout.getMeasuredHeight());
                    }
                });
            }
        });

        // Ping chart: the same renderer setup as the download chart, with a red line.
        XYSeriesRenderer pingRender = new XYSeriesRenderer();
        pingRender.b(false);
        pingRender.a(Color.parseColor("#f73e37"));
        pingRender.a(false);
        pingRender.a(4.0f);

        final XYMultipleSeriesRenderer pingMulti = new XYMultipleSeriesRenderer();
        pingMulti.o(0);
        pingMulti.q(0);
        pingMulti.e(false);
        pingMulti.c(Color.parseColor("#111921"));
        pingMulti.b(Color.parseColor("#111921"));
        pingMulti.b(false, false);
        pingMulti.f(false);
        pingMulti.r(Color.argb(0, 255, 0, 0));
        pingMulti.a(pingRender);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Same construction as the download series: an origin point, then each
                        // nonzero ping sample at the next x position.
                        XYSeries series = new XYSeries("");
                        series.setTitle("");
                        List<Double> rates = new ArrayList<>(pingRates);
                        int k = 0;
                        series.add(k, 0);
                        k++;
                        for (Double rate : rates) {
                            if (rate == 0) {
                                continue;
                            }
                            series.add(k, rate);
                            k++;
                        }

                        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
                        dataset.a(series);
                        GraphicalView chartView = ChartFactory.a(ActivityRes.this.getBaseContext(), dataset, pingMulti);
                        chartPingLayout.addView(chartView, 0);

                    }
                });
            }
        });


        //Draw the upload speed chart.
        XYSeriesRenderer uploadRender = new XYSeriesRenderer();
        // Upload chart renderer: only the colour differs from the other two charts.
        uploadRender.b(false);
        uploadRender.a(Color.parseColor("#00e0dd"));
        uploadRender.a(false);
        uploadRender.a(4.0f);

        final XYMultipleSeriesRenderer uploadMulti = new XYMultipleSeriesRenderer();
        uploadMulti.o(0);
        uploadMulti.q(0);
        uploadMulti.e(false);
        uploadMulti.c(Color.parseColor("#111921"));
        uploadMulti.b(Color.parseColor("#111921"));
        uploadMulti.b(false, false);
        uploadMulti.f(false);
        uploadMulti.r(Color.argb(0, 255, 0, 0));
        uploadMulti.a(uploadRender);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        XYSeries series = new XYSeries("");
                        series.setTitle("");
                        // The loop over the upload samples skips zeros exactly as the download and
                        // ping loops do.
                        List<Double> rates = new ArrayList<>(uploadRates);
                        int k = 0;
                        series.add(k, 0);
                        k++;
                        for (Double rate : rates) {
                            if (rate == 0) {
                                continue;
                            }
                            series.add(k, rate);
                            k++;
                        }

                        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
                        dataset.a(series);
                        GraphicalView chartView = ChartFactory.a(ActivityRes.this.getBaseContext(), dataset, uploadMulti);
                        chartUploadLayout.addView(chartView, 0);
                    }
                });
            }
        });
    }


    /**
     * Must run after setContentView, since findViewById searches the inflated activity_res layout.
     * onCreate uses every field set here right afterwards.
     */
    public void initViews() {
        pingText = findViewById(R.id.ping_res);
        downText = findViewById(R.id.down_res);
        uploadText = findViewById(R.id.upload_res);
        imgTimeText = findViewById(R.id.imgtimecos);
        videoTimeText = findViewById(R.id.videotimecos);
        testTimeText = findViewById(R.id.testtimecos);
        exIpText = findViewById(R.id.exip);
        inIpText = findViewById(R.id.inip);
        chartPingLayout = findViewById(R.id.chartping);
        chartDownLayout = findViewById(R.id.chartdown);
        chartUploadLayout = findViewById(R.id.chartupload);
        backImage = findViewById(R.id.back);
        downDwText = findViewById(R.id.down_dw);
        uploadDwText = findViewById(R.id.upload_dw);
    }

    /**
     * Estimated time to load an image at the given download speed.
     */
    public String formatImgTimeCost(double speed) {

        // Divides the constant 0.87890625 by the speed, first scaled down by 1024 in Kbit/S mode.
        // For example, 10240 in Kbit/S mode becomes 10, giving 0.0879 and the string "0.1". A
        // speed of 0 gives an infinite double, not an exception.
        double imgRes = 0.87890625;
        double imgTimeRes = 0;
        if (MainActivity.isKB) {
            imgTimeRes = imgRes / (speed/1024);
        } else {
            imgTimeRes = imgRes / speed;
        }
        // %.1f rounds to one decimal using the default locale, so the decimal separator may be a
        // comma.
        return String.format("%.1f", imgTimeRes);
    }

    /**
     * Estimated time to load a video at the given download speed.
     */
    public String formatVideoTimeCost(double speed) {
        double videoRes = 2;
        double videoTimeRes = 0;
        if (MainActivity.isKB) {
            // This evaluates left to right as (2 / speed) * 1024, which equals 2 / (speed / 1024).
            // For 10240 in Kbit/S mode the result is 0.2, the same as 10 in the other branch.
            videoTimeRes = videoRes / speed*1024;
        } else {
            videoTimeRes = videoRes / speed;
        }
        return String.format("%.1f", videoTimeRes);
    }
}
