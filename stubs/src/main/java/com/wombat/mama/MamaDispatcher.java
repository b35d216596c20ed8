// Stands in for the MAMA library: a thread that runs a queue's events in order until destroy.
package com.wombat.mama;

import java.util.logging.Level;

public class MamaDispatcher {
    private volatile boolean running;
    private MamaQueue queue;
    private Thread thread;

    public void create(MamaQueue queue) {
        this.queue = queue;
        running = true;
        thread = new Thread(this::run, "MamaDispatcher-" + queue.getQueueName());
        thread.setDaemon(true);
        thread.start();
    }

    boolean isRunning() { return running; }

    private void run() {
        Runnable event;
        while ((event = queue.take(this)) != null) {
            try {
                event.run();
            } catch (Throwable t) {
                Mama.LOG.log(Level.WARNING, "callback failed on queue " + queue.getQueueName(), t);
            }
        }
    }

    /** Stops after the event being run, if any; the events left stay on the queue. */
    public void destroy() {
        running = false;
        if (queue == null) {
            return;
        }
        queue.wakeUp();
        if (Thread.currentThread() != thread) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    /**
     * An identity hash code, which two dispatchers can share, where the MAMA library gives the
     * native dispatcher's pointer.
     */
    public long getPointerVal() { return System.identityHashCode(this); }

    @Override
    public String toString() { return thread == null ? "MamaDispatcher" : thread.getName(); }
}
