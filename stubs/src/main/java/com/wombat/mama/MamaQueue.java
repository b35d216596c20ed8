// Stands in for the MAMA library: an event queue that a MamaDispatcher runs in order. With a high
// watermark set, the monitor callback hears (on the enqueuing thread) when the backlog goes above
// it, and then (on the dispatching thread) when the backlog falls back to the low watermark.
package com.wombat.mama;

import java.util.ArrayDeque;

public class MamaQueue {
    private final ArrayDeque<Runnable> events = new ArrayDeque<>();
    private String name;
    private long high;
    private long low;
    private boolean aboveHigh;
    private volatile MamaQueueMonitorCallback monitor;

    /**
     * Both create methods do nothing in this stub, unlike OpenMAMA, where create makes the native
     * queue on the bridge.
     */
    public void create(MamaBridge bridge) {}

    public void create() {}

    public void setQueueName(String name) { this.name = name; }

    public String getQueueName() { return name; }

    public synchronized void setHighWatermark(long high) { this.high = high; }

    public synchronized long getHighwatermark() { return high; }

    public synchronized void setLowWatermark(long low) { this.low = low; }

    public synchronized long getLowWatermark() { return low; }

    public void setQueueMonitorCallback(MamaQueueMonitorCallback monitor) { this.monitor = monitor; }

    void enqueue(Runnable event) {
        long size;
        boolean crossed;
        synchronized (this) {
            events.add(event);
            size = events.size();
            crossed = high > 0 && size > high && !aboveHigh;
            aboveHigh |= crossed;
            notifyAll();
        }
        MamaQueueMonitorCallback m = monitor;
        if (crossed && m != null) {
            m.onHighWatermarkExceeded(this, size);
        }
    }

    /** The next event, or null once the dispatcher is no longer running. */
    Runnable take(MamaDispatcher dispatcher) {
        Runnable event;
        long size;
        boolean crossed;
        synchronized (this) {
            while (events.isEmpty() && dispatcher.isRunning()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
            if (!dispatcher.isRunning()) {
                return null;
            }
            event = events.poll();
            size = events.size();
            crossed = aboveHigh && size <= low;
            aboveHigh &= !crossed;
        }
        MamaQueueMonitorCallback m = monitor;
        if (crossed && m != null) {
            m.onLowWatermark(this, size);
        }
        return event;
    }

    synchronized void wakeUp() { notifyAll(); }

    /** Drops the events that no dispatcher will run now. */
    public synchronized void destroy() { events.clear(); }
}
