// Stands in for the MAMA library: a price value.
package com.wombat.mama;

/**
 * Holds only a double, unlike OpenMAMA's MamaPrice, which also keeps a precision hint with the
 * value.
 */
public class MamaPrice {
    private double value;

    public MamaPrice() {}

    public MamaPrice(double value) { this.value = value; }

    public double getValue() { return value; }

    void setValue(double value) { this.value = value; }

    @Override
    public String toString() { return String.valueOf(value); }
}
