/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb;

import java.time.Instant;

/** A point in time in milliseconds since the epoch. */
public class Timestamp {
    private final long millis;

    private Timestamp(long millis) {
        this.millis = millis;
    }

    public static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    /** kind 0 is an absolute time, as the callers pass. */
    public static Timestamp msecs(int kind, long millis) {
        // kind is ignored in this stub, whereas the host uses it to tell absolute times from
        // intervals.
        return new Timestamp(millis);
    }

    public long toMsecs() {
        return millis;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Timestamp && ((Timestamp) o).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }

    @Override
    public String toString() {
        return toString(true);
    }

    /** With the date, or the time of day alone (UTC). */
    public String toString(boolean withDate) {
        String s = Instant.ofEpochMilli(millis).toString();
        return withDate ? s : s.substring(s.indexOf('T') + 1);
    }
}
