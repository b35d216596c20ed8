// Stands in for the MAMA library: a holder that the try methods of MamaMsg fill.
package com.wombat.mama;

public class MamaDouble {
    private double value;

    public double getValue() { return value; }

    public void setValue(double value) { this.value = value; }
}
