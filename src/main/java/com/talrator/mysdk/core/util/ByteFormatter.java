/*
 * Formats a byte count by dividing it by the unit until it is below one unit or the prefixes run
 * out.
 */
package com.talrator.mysdk.core.util;

import java.util.Locale;

/**
 * Human-readable byte counts, e.g. 1500000 bytes in SI units is "1.5 MB".
 */
public final class ByteFormatter {

    public enum Format {
        SI(1000, "kMGTPE");

        private final int unit;
        private final String prefixes;

        Format(int unit, String prefixes) {
            this.unit = unit;
            this.prefixes = prefixes;
        }
    }

    private ByteFormatter() {
    }

    public static String format(long bytes, Format format) {
        // Counts below one unit, negatives included, stay whole bytes, so exp is at least 1 below.
        if (bytes < format.unit) {
            return bytes + " B";
        }
        double value = bytes;
        int exp = 0;
        // The prefix cap stops at 'E'. Long.MAX_VALUE divides six times, to about 9.22, and prints
        // "9.2 EB".
        while (value >= format.unit && exp < format.prefixes.length()) {
            value /= format.unit;
            exp++;
        }
        return String.format(Locale.US, "%.1f %sB", value, format.prefixes.charAt(exp - 1));
    }
}
