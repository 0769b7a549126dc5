/*
 * Small helpers: a dp-to-pixel conversion from the system display density, and speed text scaled
 * by powers of 1024.
 */
package com.example.ivy.speedtestui;

import android.content.res.Resources;

public class Utils {

    //dp转换px
    public static int dpToPx(int dp) {
        // The cast truncates, so 3 dp at density 1.5 gives 4 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Bytes per second as text: under 1024 in B/S, then KB/S and MB/S with one decimal.
     */
    public static String formatSpeed(long bytesPerSecond) {
        if (bytesPerSecond < 1024) {
            return bytesPerSecond + "B/S";
        } else if (bytesPerSecond < 1024 * 1024) {
            return String.format("%.1fKB/S", bytesPerSecond / 1024.0);
        }
        return String.format("%.1fMB/S", bytesPerSecond / (1024.0 * 1024));
    }
}
