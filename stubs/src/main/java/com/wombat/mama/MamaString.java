// Stands in for the MAMA library: a holder that the try methods of MamaMsg fill.
package com.wombat.mama;

public class MamaString {
    private String value;

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }
}
