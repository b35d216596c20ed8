// Stands in for the MAMA library: a point in time, held as milliseconds since the epoch (UTC).
package com.wombat.mama;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class MamaDateTime {
    private static final DateTimeFormatter FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC);
    /**
     * Holds milliseconds only, while the MAMA library's MamaDateTime keeps finer precision.
     */
    private long millis;

    public void setEpochTimeMilliseconds(long millis) { this.millis = millis; }

    public long getEpochTimeMilliseconds() { return millis; }

    /** UTC, as yyyy-MM-dd HH:mm:ss.SSS. */
    public String getAsString() { return FORMAT.format(Instant.ofEpochMilli(millis)); }

    @Override
    public String toString() { return getAsString(); }
}
