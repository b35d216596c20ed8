/*
 * Test helpers shared by the output adapter tests. Kit does by reflection what typecheck would
 * assign behind the licence check, then runs init and resume as the host does. It also collects
 * every adapter log message into LOG and offers a polling wait with a deadline. Sub is a MAMA
 * subscriber on the test transport that keeps the messages it receives. Adapters passed to begin
 * and every Sub are recorded in static lists, and stopAll takes them all down. Those lists make
 * the order begin/start, test, stopAll the expected order within each test.
 */
package com.melnodor.adapter.wombat.mamapub;

import static org.junit.jupiter.api.Assertions.fail;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.wombat.mama.MamaDispatcher;
import com.wombat.mama.MamaMsg;
import com.wombat.mama.MamaQueue;
import com.wombat.mama.MamaSource;
import com.wombat.mama.MamaSubscription;
import com.wombat.mama.MamaSubscriptionCallback;
import com.wombat.mama.MamaTransport;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Shared test helpers: the host's part behind the licence check, a MAMA subscriber, the log, polling. */
final class Kit {
    /**
     * Publishers and subscribers both create a transport by this name, so they reach each other.
     */
    static final String TRANSPORT = "pub_test";
    static final String DICT = "src/test/resources/pub_dictionary.txt";
    static final String SAMPLE_DICT = "../sample_config/mama_dictionary.txt";
    /** What the adapters log (they all log to one logger). */
    static final List<String> LOG = new CopyOnWriteArrayList<>();
    /**
     * Adapters that went through begin, in order; stopAll suspends and shuts each down, then
     * clears the list.
     */
    private static final List<WombatMamaOutputAdapter> started = new CopyOnWriteArrayList<>();
    /**
     * Every Sub adds itself here on construction so that stopAll can destroy its subscription.
     */
    private static final List<Sub> subs = new CopyOnWriteArrayList<>();
    /** The adapters' logger, held so that it keeps the handler between adapters. */
    private static final Logger ADAPTERS_LOGGER = Logger.getLogger(Class.class.getName());

    static {
        // The handler keeps only the message text (unformatted, no level), which is what logged
        // and awaitLog search.
        ADAPTERS_LOGGER.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { LOG.add(r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    /**
     * A complete data type for t, obtained by building a throwaway field named "x" and reading its
     * type back.
     */
    static CompleteDataType type(DataType t) { return Schema.createField(t, "x").getCompleteDataType(); }

    static Schema.Field field(String name, CompleteDataType type) { return new Schema.Field(name, type); }

    /** wIssueSymbol (string), MdMsgType (int), then the given fields. */
    static Schema publishSchema(Schema.Field... more) {
        // Arrays.copyOf pads the two fixed fields with nulls up to the full length; for one extra
        // field the array has 3 slots and slot 2 is filled by the copy below.
        Schema.Field[] f = Arrays.copyOf(new Schema.Field[] { field("wIssueSymbol", CompleteDataType.forString()),
                field("MdMsgType", CompleteDataType.forInt()) }, 2 + more.length);
        System.arraycopy(more, 0, f, 2, more.length);
        return new Schema(null, f);
    }

    /**
     * nameValue alternates field name and value; an odd count makes the last name read past the
     * end of the array.
     */
    static Tuple tuple(Schema s, Object... nameValue) throws Exception {
        Tuple t = s.createTuple();
        for (int i = 0; i < nameValue.length; i += 2) {
            t.setField((String) nameValue[i], nameValue[i + 1]);
        }
        return t;
    }

    /**
     * The adapter is named "pub_" + source, loads its dictionary from the given file and logs at
     * INFO on the shared logger.
     */
    static WombatMamaOutputAdapter adapter(String source, String dictionaryFile) {
        WombatMamaOutputAdapter a = new WombatMamaOutputAdapter();
        a.setName("pub_" + source);
        a.setPublisherSource(source);
        a.setTransport(TRANSPORT);
        a.setLogLevel(Level.INFO);
        a.setLoadDictionaryFrom(WombatMamaOutputAdapter.LOAD_FROM_FILE);
        a.setDictionaryFilePath(dictionaryFile);
        return a;
    }

    /** Sets on the adapter what typecheck would have assigned for its settings and this publish schema. */
    static void typechecked(WombatMamaOutputAdapter a, Schema publish) throws Exception {
        // Every field set below is private to the adapter, so it is written through set, which
        // searches the class hierarchy.
        a.setInputSchema(0, publish);
        set(a, "publishInputSchema", publish);
        set(a, "publishInputPort", 0);
        set(a, "symbolField", publish.getField(a.getSymbolFieldName()));
        set(a, "mdMsgTypeField", publish.getField(a.getMdMsgTypeFieldName()));
        // With the dynamic subscription port on, output port 0 gets a one-field schema, "symbol",
        // and its field is stored as well.
        if (a.getDynamicSubscriptionOutputPort()) {
            a.requestSymbolSchema = a.setOutputSchema(0, new Schema(null,
                    new Schema.Field[] { Schema.createField(DataType.STRING, "symbol") }));
            set(a, "subscriptionSymbolField", a.requestSymbolSchema.getField("symbol"));
        }
        // The passthrough field is taken from the publish schema under the configured id name. The
        // discard port is wired only when the cache is also on; it is input port 1, whose single
        // long field has that same name.
        if (a.getEnablePassthroughCache()) {
            set(a, "passthroughField", publish.getField(a.getPassthroughIdFieldName()));
            if (a.getEnableDiscardMessagePort()) {
                Schema discard = new Schema(null,
                        new Schema.Field[] { field(a.getPassthroughIdFieldName(), CompleteDataType.forLong()) });
                a.setInputSchema(1, discard);
                set(a, "discardInputPort", 1);
                set(a, "removePassthroughField", discard.getField(a.getPassthroughIdFieldName()));
            }
        }
    }

    /** Runs init and resume as the host does, without waiting for the run thread. */
    static WombatMamaOutputAdapter begin(WombatMamaOutputAdapter a, Schema publish) throws Exception {
        // Typecheck values must be in place before init, which reads them.
        typechecked(a, publish);
        // The log is cleared before init so that logged sees only this adapter's lines from here
        // on.
        LOG.clear();
        // Recorded before init so that stopAll still takes the adapter down if init throws.
        started.add(a);
        a.init();
        a.resumeOperator();
        return a;
    }

    /** begin, then waits until the run thread has created the publisher manager. */
    static WombatMamaOutputAdapter start(WombatMamaOutputAdapter a, Schema publish) throws Exception {
        begin(a, publish);
        // The publisher manager is made on the run thread, so its log line is the only sign
        // available here that the start completed.
        awaitLog("Completed creation of MamaPubManager for " + a.getPublisherSource());
        return a;
    }

    /** Suspends and shuts down every adapter started, as the host does; ends their expiry threads. */
    static void stopAll() {
        // Each adapter is handled in its own try blocks, so a failure on one still lets the rest
        // be suspended and shut down.
        for (WombatMamaOutputAdapter a : started) {
            try {
                a.suspend();
            } catch (Throwable t) {
                // its start did not get as far as the publisher manager
            }
            try {
                a.shutdownOperator();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // Subscriptions are destroyed only after all adapters are down, then the expiry threads
        // are woken so they do not stay asleep across tests.
        started.clear();
        subs.forEach(s -> s.subscription.destroy());
        subs.clear();
        wakeExpiryThreads();
    }

    /** Wakes the expiry threads from their sleep (they take an interrupt as the end of it). */
    static void wakeExpiryThreads() {
        // Expiry threads are recognised by a stack frame whose class name ends with
        // "$CheckExpiredSymbolsThread"; every thread with such a frame is interrupted.
        Thread.getAllStackTraces().forEach((t, stack) -> {
            if (Arrays.stream(stack).anyMatch(e -> e.getClassName().endsWith("$CheckExpiredSymbolsThread"))) {
                t.interrupt();
            }
        });
    }

    static void await(BooleanSupplier condition, String what) {
        // The condition is polled every 10 ms for up to 10 seconds; after that the test fails with
        // the given description.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt while waiting is turned into an unchecked exception, because
                // callers do not declare InterruptedException.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The publisher manager's publishers by symbol. */
    @SuppressWarnings("unchecked")
    static Map<String, MamaPublisherWrapper> publishers(WombatMamaOutputAdapter a) {
        try {
            // Reaches symbolToPubMap inside the adapter's mamaPublishManager; the live map is
            // returned, so later calls see publishers that were added or removed.
            return (Map<String, MamaPublisherWrapper>) get(get(a, "mamaPublishManager"), "symbolToPubMap");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A substring match over every message collected since the last begin.
     */
    static boolean logged(String part) { return LOG.stream().anyMatch(m -> m.contains(part)); }

    static void awaitLog(String part) { await(() -> logged(part), "the log line '" + part + "'"); }

    static void set(Object o, String name, Object v) throws ReflectiveOperationException { find(o, name).set(o, v); }

    static Object get(Object o, String name) throws ReflectiveOperationException { return find(o, name).get(o); }

    /**
     * getDeclaredField sees only the fields a class declares itself, so each superclass is tried
     * in turn up to Object. The first match is made accessible and returned.
     */
    private static Field find(Object o, String name) throws NoSuchFieldException {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The fields of a message: fid to "type:value". */
    static Map<Integer, String> fields(MamaMsg m) {
        // A TreeMap keeps the fids in order, so a failed map comparison prints in fid order.
        Map<Integer, String> f = new TreeMap<>();
        // Each value is the field type, a colon, then the value as the message renders it with no
        // dictionary, for example "25:3.5".
        m.iterateFields((msg, fd, dict, closure) -> f.put(fd.getFid(), fd.getType() + ":" + msg.getAsString(fd.getFid(), dict)),
                null, null);
        return f;
    }

    /** A subscriber of a symbol of a source on the test transport; keeps what reaches onMsg. */
    static final class Sub implements MamaSubscriptionCallback {
        final List<MamaMsg> msgs = new CopyOnWriteArrayList<>();
        final MamaSubscription subscription = new MamaSubscription();

        /**
         * Stays -1 until onError stores the status. It is volatile because the callback runs on
         * the dispatcher thread while tests poll from their own thread.
         */
        volatile short error = -1;

        Sub(String source, String symbol) { this(source, symbol, s -> {}); }

        /** setup: settings of the subscription made before it is created. */
        Sub(String source, String symbol, Consumer<MamaSubscription> setup) {
            // Registered first so that stopAll destroys the subscription even if a later step
            // throws.
            subs.add(this);
            // Each Sub builds its own transport, source, queue and dispatcher, so subscribers do
            // not share delivery threads.
            MamaTransport t = new MamaTransport();
            t.create(TRANSPORT);
            MamaSource s = new MamaSource();
            s.setTransport(t);
            s.setSymbolNamespace(source);
            MamaQueue q = new MamaQueue();
            new MamaDispatcher().create(q);
            // setup runs before createSubscription because settings such as timeout, retries or
            // the initial request must be in place when the subscription is created.
            setup.accept(subscription);
            subscription.createSubscription(this, q, s, symbol, null);
        }

        /** The n-th message (from 0), once it came. */
        Map<Integer, String> msg(int n) {
            // Blocks until message n has arrived, so msg(1) also waits for message 0.
            await(() -> msgs.size() > n, (n + 1) + " messages for " + subscription.getSymbol());
            return fields(msgs.get(n));
        }

        @Override public void onMsg(MamaSubscription s, MamaMsg m) { msgs.add(m); }
        @Override public void onCreate(MamaSubscription s) {}
        @Override public void onError(MamaSubscription s, short status, int platformError, String subject, Exception e) {
            error = status;
        }
        @Override public void onQuality(MamaSubscription s, short quality, short cause, Object platformInfo) {}
        @Override public void onGap(MamaSubscription s) {}
        @Override public void onRecapRequest(MamaSubscription s) {}
    }
}
