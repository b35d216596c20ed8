// Stands in for the MAMA library: a transport; transports of the same name meet on the bus. The
// in-process bus never disconnects, so listeners are kept but never called.
package com.wombat.mama;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MamaTransport {
    private String name;
    private final List<MamaTransportListener> listeners = new CopyOnWriteArrayList<>();
    private long perSecond;
    private long nextRequestNanos;

    /**
     * The bridge argument is ignored in this stub, whereas a MAMA transport is created over the
     * middleware that its bridge loads.
     */
    public void create(String name, MamaBridge bridge) { this.name = name; }

    public void create(String name) { create(name, null); }

    String getName() { return name; }

    public void addTransportListener(MamaTransportListener listener) { listeners.add(listener); }

    public void setInvokeQualityForAllSubscs(boolean invoke) {
        // Quality never changes on the in-process bus, so there is nothing to invoke.
    }

    /** At most perSecond subscription requests a second (0 or less: no limit). */
    public synchronized void setOutboundThrottle(MamaThrottleInstance which, long perSecond) {
        this.perSecond = perSecond;
    }

    /** Milliseconds that the next request waits for its turn. */
    synchronized long requestDelayMillis() {
        if (perSecond <= 0) {
            return 0;
        }
        long now = System.nanoTime();
        nextRequestNanos = Math.max(nextRequestNanos, now);
        long delay = nextRequestNanos - now;
        nextRequestNanos += 1_000_000_000L / perSecond;
        return delay / 1_000_000;
    }

    public short getQuality() {
        return 0; // OK
    }

    public void destroy() { listeners.clear(); }
}
