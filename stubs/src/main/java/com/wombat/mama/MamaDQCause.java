// Stands in for the MAMA library: why data quality changed.
package com.wombat.mama;

public final class MamaDQCause {
    private static final String[] NAMES = {"NONE", "SEQUENCE_GAP", "STALE_SOURCE", "DISCONNECT"};

    private MamaDQCause() {}

    public static String toString(short cause) {
        return cause >= 0 && cause < NAMES.length ? NAMES[cause] : "UNKNOWN(" + cause + ")";
    }
}
