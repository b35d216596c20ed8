/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb.operator;

public class PortCounts {
    public final int inputs;
    public final int outputs;

    public PortCounts(int inputs, int outputs) {
        this.inputs = inputs;
        this.outputs = outputs;
    }
}
