// Stands in for the MAMA library: a holder that the try methods of MamaMsg fill.
package com.wombat.mama;

public class MamaInteger {
    private int value;

    public int getValue() { return value; }

    public void setValue(int value) { this.value = value; }
}
