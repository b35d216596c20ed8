// Stands in for the MAMA library: message types, read from the message type field (fid 1; a
// message without it is an update).
package com.wombat.mama;

public final class MamaMsgType {
    private static final String[] NAMES = {"UPDATE", "INITIAL", "CANCEL", "ERROR", "CORRECTION", "CLOSING",
            "RECAP", "DELETE", "EXPIRE", "SNAPSHOT"};

    private MamaMsgType() {}

    public static int typeForMsg(MamaMsg msg) { return msg.intField(1); }

    public static String stringForType(MamaMsg msg) {
        int type = typeForMsg(msg);
        return type >= 0 && type < NAMES.length ? NAMES[type] : "UNKNOWN(" + type + ")";
    }
}
