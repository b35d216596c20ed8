// Stands in for the MAMA library: the entry points. Bridges are named only (every bridge reaches the
// same in-process bus); start blocks its caller until a stop.
package com.wombat.mama;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Mama {
    static final Logger LOG = Logger.getLogger("com.wombat.mama");
    private static final Map<String, MamaBridge> bridges = new HashMap<>();
    private static int waiting;
    private static int generation;
    private static boolean pendingStop;
    private static volatile int lastErrorCode;
    private static volatile String lastErrorText = "";

    private Mama() {}

    public static synchronized MamaBridge loadBridge(String middleware) {
        return bridges.computeIfAbsent(middleware, MamaBridge::new);
    }

    /** Forgets a stop that no start has taken yet. */
    public static synchronized void open() { pendingStop = false; }

    public static void close() {
        // Nothing to release: the bus lives as long as the process.
    }

    /**
     * Ignores the bridge and dispatches nothing, only blocking until a stop; the MAMA library runs
     * that bridge's default queue.
     */
    public static void start(MamaBridge bridge) { start(); }

    /** Blocks until a stop; a stop made while no start waited (and since the last open) counts too. */
    public static synchronized void start() {
        if (pendingStop) {
            pendingStop = false;
            return;
        }
        waiting++;
        try {
            for (int g = generation; g == generation; ) {
                Mama.class.wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            waiting--;
        }
    }

    /**
     * Ignores the bridge and releases every waiting start, where the MAMA library stops only that
     * bridge.
     */
    public static void stop(MamaBridge bridge) { stop(); }

    /** Releases every start that waits. */
    public static synchronized void stop() {
        pendingStop = waiting == 0;
        generation++;
        Mama.class.notifyAll();
    }

    /** Sets the level of the logger "com.wombat.mama", which the bus logs to. */
    public static void enableLogging(Level level) { LOG.setLevel(level); }

    public static void enableEntitlementTracing(boolean enable) {
        // The in-process bus has no entitlements to trace.
    }

    /** 1: initial message timeout (also a dictionary that did not come); 0: none yet. */
    public static int getLastErrorCode() { return lastErrorCode; }

    public static String getLastErrorText() { return lastErrorText; }

    static void setLastError(int code, String text) {
        lastErrorText = text;
        lastErrorCode = code;
        LOG.fine(text);
    }
}
