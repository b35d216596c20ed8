// Stands in for the MAMA library: a holder that the try methods of MamaMsg fill.
package com.wombat.mama;

public class MamaBoolean {
    private boolean value;

    public boolean getValue() { return value; }

    public void setValue(boolean value) { this.value = value; }
}
