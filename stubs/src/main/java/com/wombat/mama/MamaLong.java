// Stands in for the MAMA library: a holder that the try methods of MamaMsg fill.
package com.wombat.mama;

public class MamaLong {
    private long value;

    public long getValue() { return value; }

    public void setValue(long value) { this.value = value; }
}
