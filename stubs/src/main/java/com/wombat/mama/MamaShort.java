// Stands in for the MAMA library: a holder that the try methods of MamaMsg fill.
package com.wombat.mama;

public class MamaShort {
    private short value;

    public short getValue() { return value; }

    public void setValue(short value) { this.value = value; }
}
