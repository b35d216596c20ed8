/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb.operator;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An operator as the host runs it. The host names it (setName), gives its input schemas
 * (setInputSchema), calls typecheck, init, resumeOperator, processTuple, suspend and
 * shutdownOperator, and reads what it emits per port (getEmitted; each tuple is also printed).
 */
public abstract class Operator {
    public enum LogLevel {
        ERROR, WARN, INFO, DEBUG, TRACE
    }

    public enum IconKind {
        PALETTE_ICON_SMALL, PALETTE_ICON_LARGE, CANVAS_OVERLAY_ICON
    }

    /** A typecheck failure of one property. */
    public static class PropertyTypecheckException extends TypecheckException {
        private static final long serialVersionUID = 1L;

        public PropertyTypecheckException(Operator op, String property, String message) {
            super(op.getLocation(), "property " + property + ": " + message);
        }

        public PropertyTypecheckException(Operator op, String property, String message, Throwable cause) {
            this(op, property, message);
            initCause(cause);
        }
    }

    private String name = getClass().getSimpleName();
    private final Map<Integer, Schema> inputSchemas = new TreeMap<>();
    private final Map<Integer, Schema> outputSchemas = new TreeMap<>();
    private final Map<Integer, List<Tuple>> emitted = new TreeMap<>();
    private final List<Thread> runnables = new ArrayList<>();
    private volatile boolean resumedOnce;
    private volatile boolean shutdown;

    public abstract void typecheck() throws TypecheckException;

    public void init() throws StreamBaseException {
    }

    public void resume() throws Exception {
    }

    public void resumed() {
    }

    public void suspend() throws Exception {
    }

    public void shutdown() {
    }

    public void postShutdown() {
    }

    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
    }

    // ---- host side

    public void setName(String name) {
        this.name = name;
    }

    public void setInputSchema(int port, Schema schema) {
        inputSchemas.put(port, schema);
    }

    /** Resumes the operator, starts its registered runnables the first time, then calls resumed. */
    public void resumeOperator() throws Exception {
        resume();
        if (!resumedOnce) {
            resumedOnce = true;
            synchronized (runnables) {
                runnables.forEach(Thread::start);
            }
        }
        resumed();
    }

    /** Ends shouldRun, calls shutdown, waits for the runnables, then calls postShutdown. */
    public void shutdownOperator() throws InterruptedException {
        shutdown = true;
        shutdown();
        synchronized (runnables) {
            for (Thread t : runnables) {
                t.interrupt();
                t.join(5000);
            }
        }
        postShutdown();
    }

    /** The tuples emitted on the port so far, in order. */
    public List<Tuple> getEmitted(int port) {
        synchronized (emitted) {
            return new ArrayList<>(emitted.getOrDefault(port, List.of()));
        }
    }

    // ---- called by the operator

    public String getName() {
        return name;
    }

    public String getFullyQualifiedName() {
        return "default." + name;
    }

    public String getLocation() {
        return "operator " + getFullyQualifiedName();
    }

    /** The title of the operator in the host's help. */
    public void setDisplayName(String displayName) {
    }

    /** The name of the operator in the host's palette. */
    public void setShortDisplayName(String shortDisplayName) {
    }

    /** Default port counts for a new instance on the canvas. */
    public void setPortHints(int inputs, int outputs) {
    }

    public Logger getLogger() {
        return LoggerFactory.getLogger(getClass().getName() + "." + name);
    }

    public Schema getInputSchema(int port) {
        Schema s = inputSchemas.get(port);
        if (s == null) {
            throw new IndexOutOfBoundsException("no input port " + port + " on " + getLocation());
        }
        return s;
    }

    public void requireInputPortCount(int count) throws TypecheckException {
        if (inputSchemas.size() != count) {
            throw new TypecheckException(getLocation(), "expected " + count + " input ports, found " + inputSchemas.size());
        }
    }

    public Schema setOutputSchema(int port, Schema schema) {
        outputSchemas.put(port, schema);
        return schema;
    }

    /** The schema of the output port, or null. */
    public Schema getOutputSchema(int port) {
        return outputSchemas.get(port);
    }

    public Schema getRuntimeOutputSchema(int port) {
        return outputSchemas.get(port);
    }

    /** Every input and output schema, for checks over all of them. */
    public List<Schema> getAllSchemas() {
        List<Schema> all = new ArrayList<>(inputSchemas.values());
        all.addAll(outputSchemas.values());
        return all;
    }

    /**
     * This stub only stores a copy and prints the tuple; unlike the host, nothing connected to the
     * port receives it.
     */
    public void sendOutput(int port, Tuple tuple) throws StreamBaseException {
        if (!outputSchemas.containsKey(port)) {
            throw new StreamBaseException("no output port " + port + " on " + getLocation());
        }
        synchronized (emitted) {
            emitted.computeIfAbsent(port, p -> new ArrayList<>()).add(tuple.createCopy());
        }
        System.out.println(name + " port " + port + ": " + tuple);
    }

    public void sendOutputAsync(int port, Tuple tuple) throws StreamBaseException {
        // Sent at once on the calling thread in this stub, while the host queues the tuple and
        // delivers it later.
        sendOutput(port, tuple);
    }

    /** A file by absolute path or relative to the working folder. */
    public File getResourceFile(String path) throws StreamBaseException {
        // This stub looks only at the file system; the host also resolves the path against its
        // resource search locations.
        File f = new File(path);
        if (!f.isFile()) {
            throw new ResourceNotFoundException("resource not found: " + path);
        }
        return f;
    }

    /** The runnable runs on its own thread once the operator is resumed. */
    public void registerRunnable(Runnable runnable, boolean daemon) {
        Thread t = new Thread(runnable, name + "-runnable");
        t.setDaemon(daemon);
        synchronized (runnables) {
            runnables.add(t);
            if (resumedOnce) {
                t.start();
            }
        }
    }

    public boolean shouldRun() {
        return !shutdown;
    }

    public boolean isShutdown() {
        return shutdown;
    }
}
