/*
 * Sends every speed-test request to one server address that can be changed, and reads facts about
 * the device's network: the active network type, the Wi-Fi address, and the address the server
 * sees.
 */
package com.example.ivy.speedtestui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkInfo {

    /**
     * The speed-test server's address; the speed test and getExternalIp both read it.
     */
    public static String server = "http://127.0.0.1:8765";

    /**
     * A connection to the given path on the speed-test server, with 3 s connect and read timeouts.
     */
    static HttpURLConnection open(String path) throws IOException {
        // openConnection does not connect yet; the request goes out on the first stream or status
        // call.
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        return connection;
    }

    /**
     * The active network's ConnectivityManager type, or -1 with none.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = manager.getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }

    /**
     * The Wi-Fi address in dotted form; the int holds its first byte lowest.
     */
    public static String getLocalIp(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi.getConnectionInfo().getIpAddress();
        return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
    }

    /**
     * The address the server sees this device at, or "" when the server can't be reached.
     */
    public static String getExternalIp() {
        try {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(open("/ip").getInputStream()))) {
                return reader.readLine().trim();
            }
        } catch (IOException e) {
            // A refused connection or a timeout yields an empty string instead of an error.
            return "";
        }
    }

    public static int dpToPx(int dp) {
        return Utils.dpToPx(dp);
    }
}
