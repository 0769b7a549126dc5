/*
 * Tests the network helpers and speed formatting against Robolectric's shadowed connectivity and
 * Wi-Fi services. The network and wifiAddress helpers also set up the device for the result-screen
 * tests.
 */
package com.example.ivy.speedtestui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class NetworkInfoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Puts the device on Wi-Fi (true), on mobile data (false), or off any network (null). */
    static void network(Boolean wifi) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // null is the third state and clears the active network; otherwise it installs a
        // connected, available network of the chosen type with subtype 0.
        shadowOf(manager).setActiveNetworkInfo(wifi == null ? null : ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
                0, true, android.net.NetworkInfo.State.CONNECTED));
    }

    /** Gives the Wi-Fi connection the address 192.168.1.23. */
    static void wifiAddress() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The shadow stores this in the int form that getLocalIp unpacks, so the same four numbers
        // come back.
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 1, 23}));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void formatSpeedPicksTheUnit() {
        // 1023 is the last plain byte value, 1536 is 1.5 × 1024, and 2411725 / 1048576 rounds to
        // 2.3.
        assertEquals("0B/S", Utils.formatSpeed(0));
        assertEquals("1023B/S", Utils.formatSpeed(1023));
        assertEquals("1.5KB/S", Utils.formatSpeed(1536));
        assertEquals("2.3MB/S", Utils.formatSpeed(2411725));
    }

    @Test
    public void networkTypeIsTheActiveNetworksOrMinusOne() {
        network(true);
        assertEquals(ConnectivityManager.TYPE_WIFI, NetworkInfo.getNetworkType(context));
        network(false);
        assertEquals(ConnectivityManager.TYPE_MOBILE, NetworkInfo.getNetworkType(context));
        // With no active network the helper returns -1.
        network(null);
        assertEquals(-1, NetworkInfo.getNetworkType(context));
    }

    @Test
    public void localIpIsTheWifiAddressDotted() throws Exception {
        wifiAddress();
        assertEquals("192.168.1.23", NetworkInfo.getLocalIp(context));
    }

    @Test
    public void externalIpIsEmptyWhenTheServerCantBeReached() throws Exception {
        int freePort;
        // Binding to port 0 and then closing leaves a port with nothing listening, so the request
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        NetworkInfo.server = "http://127.0.0.1:" + freePort;
        assertEquals("", NetworkInfo.getExternalIp());
    }
}
