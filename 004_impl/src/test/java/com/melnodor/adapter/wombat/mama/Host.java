/*
 * Builds WombatMamaInputAdapter instances on a publisher's transport and source, then uses
 * reflection to assign the schemas, ports and fields typecheck would set before init and resume.
 * Every adapter passed through typechecked is tracked. close shuts those adapters down, then the
 * publishers, then detaches the log handler that copies the first adapter's Wombat logger into
 * log. Publisher is a MamaDQPublisherManager callback that answers subscription requests with an
 * image message and can push later messages per symbol. Static helpers build fields, schemas,
 * messages and expected maps, and await and row read emitted tuples back as plain values for
 * assertions.
 */
package com.melnodor.adapter.wombat.mama;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.fail;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.wombat.mama.MamaDQPublisher;
import com.wombat.mama.MamaDQPublisherManager;
import com.wombat.mama.MamaDQPublisherManagerCallback;
import com.wombat.mama.MamaDispatcher;
import com.wombat.mama.MamaMsg;
import com.wombat.mama.MamaQueue;
import com.wombat.mama.MamaTransport;

import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Does the host's part for the MAMA input adapter tests: makes adapters, sets what typecheck would
 * have assigned (typecheck itself refuses: no licence), runs them, and shuts down all it started.
 * Publishers on the MAMA stand-in answer each request with an initial image.
 */
final class Host implements AutoCloseable {
    static final String DICT;
    /**
     * Copy-on-write so close can iterate it while stop removes from it.
     */
    private final List<Operator> adapters = new CopyOnWriteArrayList<>();
    private final List<Publisher> publishers = new ArrayList<>();
    /**
     * Each entry is the record's level, a space and its message, e.g. an entry starting "WARNING "
     * for a warning.
     */
    final List<String> log = new CopyOnWriteArrayList<>();
    private java.util.logging.Logger logger;
    private final Handler logHandler = new Handler() {
        public void publish(LogRecord r) { log.add(r.getLevel() + " " + r.getMessage()); }
        public void flush() {}
        public void close() {}
    };

    static {
        try {
            // Resolved from the classpath when the class loads; a missing resource fails class
            // initialization, with the IllegalStateException as the cause.
            DICT = Paths.get(Host.class.getResource("/test_dictionary.txt").toURI()).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Field f(String name, DataType type) { return Schema.createField(type, name); }

    static Field list(String name, DataType element) {
        // The element type is taken from a throwaway field named e; only its type is used.
        return new Field(name, CompleteDataType.forList(Schema.createField(element, "e").getCompleteDataType()));
    }

    static Field tuple(String name, Field... fields) {
        return new Field(name, CompleteDataType.forTuple(new Schema(null, fields)));
    }

    static Schema schema(Field... fields) { return new Schema(null, fields); }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Reads alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException at
        // the last key.
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** A tuple of the port's input schema with the string field set. */
    static Tuple in(Operator op, int port, String field, String value) throws Exception {
        Tuple t = op.getInputSchema(port).createTuple();
        t.setString(field, value);
        return t;
    }

    static MamaMsg tick(String wStr) {
        return msg(m -> m.addString(null, 10, wStr));
    }

    static String wStr(Tuple t) throws Exception {
        return t.getString("wStr");
    }

    static MamaMsg msg(Consumer<MamaMsg> fill) {
        MamaMsg m = new MamaMsg();
        fill.accept(m);
        return m;
    }

    Publisher publisher(String transport, String... silent) {
        Publisher p = new Publisher(transport, Set.of(silent));
        publishers.add(p);
        return p;
    }

    /** A new adapter on the publisher's transport and source: file dictionary, one dispatch thread, 2 s timeout. */
    WombatMamaInputAdapter adapter(String name, Publisher p, Field... data) {
        WombatMamaInputAdapter a = new WombatMamaInputAdapter();
        a.setName(name);
        a.setTransport(p.transport);
        a.setSource(Publisher.SOURCE);
        a.setLoadDictionaryFrom(WombatMamaInputAdapter.LOAD_FROM_FILE);
        a.setDictionaryFilePath(DICT);
        a.setTimeout(2);
        a.setMamaDispatchThreads(1);
        a.setSchema(schema(data));
        return a;
    }

    /** As typechecked, then init and resume, which must not fail. */
    void start(WombatMamaInputAdapter a, Schema... inputs) throws Exception {
        typechecked(a, inputs);
        a.init();
        a.resumeOperator();
        // get with a null object reads resumeFailedOperatorName as a static field; any non-null
        // value fails the test.
        assertNull(get(null, "resumeFailedOperatorName"), "resume failed");
    }

    /** Sets what typecheck assigns for the adapter's settings and input schemas. */
    void typechecked(WombatMamaInputAdapter a, Schema... inputs) throws Exception {
        for (int i = 0; i < inputs.length; i++) {
            a.setInputSchema(i, inputs[i]);
        }
        // Input ports are numbered in the order add-symbol, delete-symbol, symbol query. Output
        // ports go data, dictionary, symbol query, errors, queue monitoring, and each enabled one
        // takes the next number. With add-symbol and errors enabled, input 0 is add-symbol, and
        // the outputs are data 0 and errors 1.
        int in = 0, out = 0;
        if (a.isEnableAddSymbolStream()) {
            set(a, "addSymbolSchema", a.getInputSchema(in));
            set(a, "addSymbolPort", in++);
        }
        if (a.isEnableDeleteSymbolStream()) {
            set(a, "deleteSymbolSchema", a.getInputSchema(in));
            set(a, "deleteSymbolPort", in++);
        }
        if (a.isEnableSymbolQuery()) {
            set(a, "symbolsQueryInputPort", in++);
        }
        List<Field> data = new ArrayList<>(a.getSchema().fields());
        // The PassThru field comes from input 0, which is the add-symbol port whenever this branch
        // runs.
        if (a.isEnableAddSymbolStream() && a.isIncludeSubscribePassThruField() && !a.getSchema().hasField("PassThru")) {
            data.add(a.getInputSchema(0).getField("PassThru"));
        }
        // The data port's schema also becomes the adapter's own schema, so later lookups see the
        // added PassThru.
        a.setSchema(a.setOutputSchema(out, schema(data.toArray(new Field[0]))));
        set(a, "dataOutPort", out++);
        if (a.isOutputDataDict()) {
            set(a, "dataDictSchema", a.setOutputSchema(out, (Schema) call(a, "makeDictOutSchema")));
            set(a, "dictOutPort", out++);
        }
        if (a.isEnableSymbolQuery()) {
            set(a, "symbolsQueryOutputPort", out);
            call(a, "makeSymbolsQueryOutputSchema", a.getSymbolsQueryInputSchema());
            a.setOutputSchema(out++, a.getSymbolsQueryOutputSchema());
        }
        if (a.isOutputErrors()) {
            call(a, "makeErrorOutSchema");
            a.setOutputSchema(out, a.getErrorsOutputSchema());
            set(a, "errorsOutputPort", out++);
        }
        if (a.isEnableQueueMonitoring()) {
            set(a, "_queueMonitoringSchema", a.setOutputSchema(out, (Schema) call(a, "makeQueueMonitoringSchema")));
            set(a, "queueMonitoringPort", out++);
        }
        // The id field is looked up in the data schema just set, PassThru included.
        if (a.getEnablePassthroughCache()) {
            set(a, "passthroughField", a.getSchema().getField(a.getPassthroughIdFieldName()));
        }
        // The handler goes only on the logger of the first adapter typechecked; later adapters'
        // loggers get none of their own.
        if (logger == null) {
            logger = a.getWombatLogger();
            logger.addHandler(logHandler);
        }
        adapters.add(a);
    }

    static void set(Object o, String field, Object v) throws Exception {
        // Always a declared field of WombatMamaInputAdapter, whatever the object's class; a null
        // object works only for static fields.
        java.lang.reflect.Field fd = WombatMamaInputAdapter.class.getDeclaredField(field);
        fd.setAccessible(true);
        fd.set(o, v);
    }

    static Object get(Object o, String field) throws Exception {
        java.lang.reflect.Field fd = WombatMamaInputAdapter.class.getDeclaredField(field);
        fd.setAccessible(true);
        return fd.get(o);
    }

    static Object call(Object o, String method, Object... args) throws Exception {
        // Only methods declared on the object's own class are searched, not inherited ones; the
        // first with the right name and argument count is invoked.
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    static boolean mamaStarted() {
        // True while a thread of that exact name is alive.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Mama Input Adapter Start Thread"));
    }

    /** Waits up to 5 s for the condition. */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition, then sleeps 10 ms, until 5 s have passed.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Waits for at least n tuples on the port, and returns all there are. */
    static List<Tuple> await(Operator op, int port, int n) throws InterruptedException {
        if (!until(() -> op.getEmitted(port).size() >= n)) {
            // The failure message lists the tuples that did arrive.
            fail("expected " + n + " tuples on port " + port + ", got " + op.getEmitted(port));
        }
        // Returns all tuples so far, not only new ones, so a second awaited tuple is at index 1.
        return op.getEmitted(port);
    }

    /** The tuple's values by field name, with nested tuples (also in lists) as maps. */
    static Object row(Object v) {
        // Fields become entries named by the schema, and the call recurses so nested tuples, and
        // lists of them, compare as maps and lists.
        if (v instanceof Tuple) {
            Tuple t = (Tuple) v;
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < t.getSchema().getFieldCount(); i++) {
                m.put(t.getSchema().fields().get(i).getName(), row(t.getField(i)));
            }
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            ((List<?>) v).forEach(e -> l.add(row(e)));
            return l;
        }
        return v;
    }

    /** Shuts the adapter down as the host does. */
    void stop(Operator a) throws Exception {
        // Removing first means an adapter is shut down at most once, however often stop is called.
        if (adapters.remove(a)) {
            a.shutdownOperator();
        }
    }

    /** Shuts down every adapter started and every publisher. */
    @Override
    public void close() throws Exception {
        for (Operator a : adapters) {
            stop(a);
        }
        // Publishers are closed only after every tracked adapter is shut down.
        publishers.forEach(Publisher::close);
        publishers.clear();
        if (logger != null) {
            logger.removeHandler(logHandler);
        }
    }

    /** Publishes the symbols of SOURCE on a transport; answers each request, but for silent symbols, with an image. */
    static final class Publisher extends MamaDQPublisherManagerCallback {
        static final String SOURCE = "SRC";
        final String transport;
        /**
         * Concurrent so tests can change the silent symbols while requests are being answered.
         */
        final Set<String> silent = ConcurrentHashMap.newKeySet();
        final Map<String, MamaDQPublisher> topics = new ConcurrentHashMap<>();
        /**
         * Counts every request, silent symbols included; refreshes are only counted, never
         * answered.
         */
        final AtomicInteger requests = new AtomicInteger();
        final AtomicInteger refreshes = new AtomicInteger();
        private final MamaDQPublisherManager manager = new MamaDQPublisherManager();
        private final MamaDispatcher dispatcher = new MamaDispatcher();

        Publisher(String transport, Set<String> silent) {
            this.transport = transport;
            this.silent.addAll(silent);
            MamaTransport t = new MamaTransport();
            t.create(transport);
            MamaQueue q = new MamaQueue();
            q.setQueueName("publisher_" + transport);
            dispatcher.create(q);
            // This object is the callback, so requests on SOURCE reach onNewRequest and onRequest
            // through the dispatched queue q.
            manager.create(t, q, this, SOURCE, "_MD");
        }

        @Override
        public void onNewRequest(MamaDQPublisherManager m, String symbol, short subType, short msgType, MamaMsg request) {
            // The topic is stored before answering, since answer looks it up by symbol; a repeated
            // new request for a symbol replaces its publisher.
            topics.put(symbol, m.createPublisher(symbol, null));
            answer(symbol, request);
        }

        @Override
        public void onRequest(MamaDQPublisherManager m, MamaDQPublisherManager.MamaPublishTopic topic, short subType,
                short msgType, MamaMsg request) {
            answer(topic.getSymbol(), request);
        }

        private void answer(String symbol, MamaMsg request) {
            requests.incrementAndGet();
            if (!silent.contains(symbol)) {
                // A silent symbol gets no reply at all, though its request is still counted.
                topics.get(symbol).sendReply(request, image());
            }
        }

        @Override
        public void onRefresh(MamaDQPublisherManager m, MamaDQPublisherManager.MamaPublishTopic topic, short subType,
                short msgType, MamaMsg request) {
            refreshes.incrementAndGet();
        }

        static MamaMsg image() {
            return msg(m -> {
                m.addU8(null, 1, (short) 1);
                m.addString(null, 10, "image");
            });
        }

        /** Sends to every live subscriber of the symbol, which must have been requested. */
        void send(String symbol, MamaMsg m) {
            topics.get(symbol).send(m);
        }

        void close() {
            // The manager is destroyed before the dispatcher of its queue.
            manager.destroy();
            dispatcher.destroy();
        }
    }
}
