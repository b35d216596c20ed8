// Stands in for the MAMA library: data quality values (the in-process bus is always OK, 0).
package com.wombat.mama;

public final class MamaQuality {
    private static final String[] NAMES = {"OK", "MAYBE_STALE", "STALE", "PARTIAL_STALE", "FORCED_STALE", "DUPLICATE"};

    private MamaQuality() {}

    public static String toString(short quality) {
        return quality >= 0 && quality < NAMES.length ? NAMES[quality] : "UNKNOWN(" + quality + ")";
    }
}
