// Stands in for the MAMA library: message statuses, read from the status field (fid 2; a message
// without it is OK).
package com.wombat.mama;

public final class MamaMsgStatus {
    private static final String[] NAMES = {"OK", "LINE_DOWN", "NO_SUBSCRIBERS", "BAD_SYMBOL", "EXPIRED", "TIMEOUT",
            "MISC", "STALE", "PLATFORM_STATUS", "NOT_ENTITLED", "NOT_FOUND"};
    static final short TIMEOUT = 5;

    private MamaMsgStatus() {}

    public static int statusForMsg(MamaMsg msg) { return msg.intField(2); }

    public static String stringForStatus(int status) {
        return status >= 0 && status < NAMES.length ? NAMES[status] : "UNKNOWN(" + status + ")";
    }

    public static String stringForStatus(MamaMsg msg) { return stringForStatus(statusForMsg(msg)); }
}
