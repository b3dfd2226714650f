/*
 * Formats a byte count as a short string. It divides by the largest power-of-1024 unit that does
 * not exceed the count and prints at most two decimal places, followed by a space and the matching
 * unit label.
 */
package com.ixneren.ads.ttsdk;

import java.text.DecimalFormat;

public class FileSizeFormatter {
    private static final long KB = 1024;
    private static final long MB = KB * 1024;
    private static final long GB = MB * 1024;
    private static final long TB = GB * 1024;

    public static String formatSize(long size) {
        long[] DIVIDERS = new long[]{TB, GB, MB, KB, 1};
        String[] UNITS = new String[]{"", "", "", "", ""};
        // A zero or negative size skips the loop and returns 0 with the last unit label.
        if (size >= 1) {
            // Dividers are checked from largest to smallest. For example, 1536 fails TB, GB and
            // MB, stops at KB and gives 1.5.
            for (int i = 0; i < DIVIDERS.length; i++) {
                final long divider = DIVIDERS[i];
                if (size >= divider) {
                    return formatUnit(size, divider, UNITS[i]);
                }
            }
        } else {
            return "0 " + UNITS[UNITS.length - 1];
        }
        return null;
    }

    private static String formatUnit(long size, long divider, String unitName) {
        double result = divider > 1 ? (double) size / (double) divider : (double) size;
        // The "#.##" pattern drops trailing zeros. 2048 bytes print as 2, and 1100 bytes print as
        // 1.07.
        return new DecimalFormat("#.##").format(result) + " " + unitName;
    }
}
