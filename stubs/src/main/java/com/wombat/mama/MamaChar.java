// Stands in for the MAMA library: a holder that the try methods of MamaMsg fill.
package com.wombat.mama;

public class MamaChar {
    private char value;

    public char getValue() { return value; }

    public void setValue(char value) { this.value = value; }
}
