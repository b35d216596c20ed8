/*
 * One test per job of the MAMA output adapter: typecheck without a licence, the bean info,
 * dictionary loading and schema checks at init, and publishing through initial images and live
 * updates. It also covers the subscription request port, stale symbols, suspend and shutdown, and
 * running main in a child JVM. Most tests start an adapter through Kit, publish tuples with
 * processTuple and read the published fields through Kit.Sub as fid to "type:value". Kit.stopAll
 * after each test takes down adapters, subscriptions and expiry threads.
 */
package com.melnodor.adapter.wombat.mamapub;

import static com.melnodor.adapter.wombat.mamapub.Kit.*;
import static com.melnodor.sb.CompleteDataType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.wombat.mama.Mama;
import com.wombat.mama.MamaMsgStatus;

import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The output adapter's jobs, one test each (the linked input adapter: LinkedInputAdapterTest). */
class OutputAdapterJobsTest {
    /**
     * The smallest publish schema used here: symbol, message type and one double, wBidPrice.
     */
    static final Schema QUOTE = publishSchema(field("wBidPrice", forDouble()));

    @AfterEach
    void stop() {
        stopAll();
    }

    static Tuple quote(String symbol, double bid) throws Exception {
        return tuple(QUOTE, "wIssueSymbol", symbol, "MdMsgType", 0, "wBidPrice", bid);
    }

    @Test
    void typecheckRefusesWithoutALicence() {
        WombatMamaOutputAdapter a = adapter("O0", SAMPLE_DICT);
        a.setInputSchema(0, QUOTE);
        // Typecheck is called for real here, and without a licence it throws, which is why the
        // other tests use Kit.typechecked.
        TypecheckException e = assertThrows(TypecheckException.class, a::typecheck);
        assertTrue(e.getMessage().startsWith("A license is required to use the "), e.getMessage());
    }

    @Test
    void beanInfoDescribesEachPropertyByTheAdaptersGetterAndSetter() {
        PropertyDescriptor[] all = new WombatMamaOutputAdapterBeanInfo().getPropertyDescriptors();
        assertNotNull(all);
        // The bean info must describe exactly 21 properties, each with a getter and a setter
        // declared on the adapter class itself.
        assertEquals(21, all.length);
        for (PropertyDescriptor p : all) {
            assertEquals(WombatMamaOutputAdapter.class, p.getReadMethod().getDeclaringClass(), p.getName());
            assertEquals(WombatMamaOutputAdapter.class, p.getWriteMethod().getDeclaringClass(), p.getName());
            // a resource file is a name: a flag such as DisplayDictionary is not described as one
            assertTrue(p.getPropertyType() == String.class || !(p instanceof ResourceFilePropertyDescriptor), p.getName());
        }
    }

    @Test
    void initLoadsTheFileDictionaryValidatesTheSchemaShowsTheDictionaryAndMakesThePublisherManager()
            throws Exception {
        WombatMamaOutputAdapter a = adapter("O2", SAMPLE_DICT);
        a.setDisplayDictionary(true);
        // wBidPrice matches the dictionary, wBidSize has the wrong width, wAskPartId is a tuple
        // and Unknown is absent, so each kind of schema warning appears once.
        start(a, publishSchema(field("wBidPrice", forDouble()), field("wBidSize", forInt()),
                field("wAskPartId", forTuple(QUOTE)), field("Unknown", forString())));
        assertTrue(logged("Done loading dictionary from file '" + SAMPLE_DICT + "'"));
        assertTrue(logged("field 'wBidSize' of type 'int' cannot be mapped to Wombat type 'I64'"));
        assertTrue(logged("field 'wAskPartId' uses an unsupported"));
        assertTrue(logged("data type: tuple"));
        assertTrue(logged("field 'Unknown' is not present in data dictionary"));
        // wBidPrice matches its dictionary entry, so no log line names it.
        assertFalse(logged("field 'wBidPrice'"));
        // DisplayDictionary writes one line per dictionary entry as [fid] name (type).
        assertTrue(logged("\n    [101] wBidPrice (PRICE)\n    [102] wBidSize (I64)"));
        awaitLog("Created Mama Publisher Manager on source O2");
    }

    @Test
    void tuplesAreCachedRepliedAsInitialImageAndSentLiveByDictionaryType() throws Exception {
        Schema sub = new Schema(null, new Schema.Field[] { field("sStr", forString()), field("sI32", forInt()) });
        ByteArrayOutputStream serialized = new ByteArrayOutputStream();
        // aList is a list of strings on a fid the dictionary treats differently from aStr, so it
        // is expected as the Java-serialized bytes of an ArrayList holding "s".
        new ObjectOutputStream(serialized).writeObject(new ArrayList<>(List.of("s")));
        // The rows show how values are converted; for example, sChar gets "xyz" and only its first
        // character is published, as "10:x".
        Object[][] rows = { // fid, field, type, value, the field as published ("type:value")
                { 102, "sStr", forString(), "abc", "8:abc" },
                { 103, "sChar", forString(), "xyz", "10:x" },
                { 104, "sBool", type(DataType.BOOL), true, "9:true" },
                { 105, "sU8", forInt(), 200, "15:200" },
                { 106, "sI16", forInt(), -300, "16:-300" },
                { 107, "sI32", forInt(), 70000, "18:70000" },
                { 108, "sU32", forLong(), 4000000000L, "19:4000000000" },
                { 109, "sI64", forLong(), -5L, "20:-5" },
                { 110, "sU64", forLong(), 6L, "21:6" },
                { 111, "sF64", forDouble(), 1.5, "25:1.5" },
                { 101, "sPrice", forDouble(), 80.5, "25:80.5" },
                { 112, "sTime", type(DataType.TIMESTAMP), Timestamp.msecs(0, 86400000L), "26:1970-01-02 00:00:00.000" },
                { 130, "aBlob", type(DataType.BLOB), ByteArrayView.makeView(new byte[] { 1, 2 }), "34:[1, 2]" },
                { 131, "aList", forList(forString()), List.of("s"), "34:" + Arrays.toString(serialized.toByteArray()) },
                { 132, "aU8", forList(forInt()), List.of(1, 255), "35:[1, 255]" },
                { 133, "aI16", forList(forInt()), List.of(-1, 2), "36:[-1, 2]" },
                { 134, "aU16", forList(forInt()), List.of(3), "37:[3]" },
                { 135, "aI32", forList(forInt()), List.of(-4), "38:[-4]" },
                { 136, "aU32", forList(forLong()), List.of(5L), "39:[5]" },
                { 137, "aI64", forList(forLong()), List.of(-6L), "40:[-6]" },
                { 138, "aU64", forList(forLong()), List.of(7L), "41:[7]" },
                { 139, "aF32", forList(forDouble()), List.of(0.25), "44:[0.25]" },
                { 140, "aF64", forList(forDouble()), List.of(0.5), "45:[0.5]" },
                { 141, "aStr", forList(forString()), List.of("a", "b"), "46:[a, b]" },
                { 142, "aMsg", forList(forTuple(sub)), List.of(tuple(sub, "sStr", "q", "sI32", 7)), "47:[{102=q, 107=7}]" } };
        Schema.Field[] fields = new Schema.Field[rows.length];
        // fid 100 holds the symbol IBM; each row then adds its fid and its expected published
        // text.
        TreeMap<Integer, String> published = new TreeMap<>(Map.of(100, "8:IBM"));
        for (int i = 0; i < rows.length; i++) {
            fields[i] = field((String) rows[i][1], (CompleteDataType) rows[i][2]);
            published.put((Integer) rows[i][0], (String) rows[i][4]);
        }
        Schema s = publishSchema(fields);
        Tuple t = tuple(s, "wIssueSymbol", "IBM", "MdMsgType", 0);
        for (Object[] row : rows) {
            t.setField((String) row[1], row[3]);
        }
        // DICT is the test dictionary, which holds fids 102 to 142 and the line time field set
        // below.
        WombatMamaOutputAdapter a = adapter("O3", DICT);
        a.setLineTimeField("wLineTime");
        start(a, s);
        // This tuple is cached, so the subscriber created afterwards is answered with it as an
        // initial image.
        a.processTuple(0, t);
        assertFalse(logged("Publish input schema field"), "a field of the table warned about");

        Sub subscriber = new Sub("O3", "IBM");
        Map<Integer, String> image = subscriber.msg(0);
        // Fids 1 and 2 are taken out before the comparison; fid 1 must read "15:1" in the image
        // and "15:0" in the live update, and fid 2 is not checked.
        assertEquals("15:1", image.remove(1)); // initial
        image.remove(2);
        // headMap(113) keeps only fids below 113: the image carries the scalar fields and no line
        // time.
        assertEquals(published.headMap(113), image); // the scalars; no line time

        // Changing one field and publishing again produces the live update, which must carry every
        // field and a line time.
        t.setField("sF64", 2.5);
        a.processTuple(0, t);
        Map<Integer, String> live = subscriber.msg(1);
        assertEquals("15:0", live.remove(1));
        live.remove(2);
        // The line time is checked only against the HH:mm:ss.SSS pattern because its value depends
        // on the clock.
        assertTrue(live.remove(113).matches("8:\\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d"), "line time");
        published.put(111, "25:2.5");
        assertEquals(published, live);

        // No wIssueSymbol is set, so the adapter cannot pick a publisher and logs the null symbol
        // instead of publishing.
        a.processTuple(0, tuple(s, "MdMsgType", 0, "sStr", "no symbol"));
        assertTrue(logged("Symbol field 'wIssueSymbol' is null in publish input tuple"));
    }

    @Test
    void aRequestForASymbolWithoutTuplesGoesOutOnTheSubscriptionPort() throws Exception {
        WombatMamaOutputAdapter a = adapter("O4", SAMPLE_DICT);
        a.setDynamicSubscriptionOutputPort(true);
        start(a, QUOTE);
        // NEW has never been published, so the request reaches the adapter with nothing cached; no
        // initial image is waited for.
        Sub subscriber = new Sub("O4", "NEW", s -> s.setRequiresInitial(false));
        await(() -> !a.getEmitted(0).isEmpty(), "a tuple on the subscription port");
        assertEquals("NEW", a.getEmitted(0).get(0).getString("symbol"));
        // The tuple is published only once a publisher for NEW exists, otherwise the subscriber
        // would not receive it.
        await(() -> publishers(a).containsKey("NEW"), "the publisher of NEW");
        a.processTuple(0, quote("NEW", 9.5));
        assertEquals("25:9.5", subscriber.msg(0).get(101));
    }

    @Test
    void aSymbolWithoutRefreshGoesStaleStopsAndResumesOnANewRequest() throws Exception {
        WombatMamaOutputAdapter a = adapter("O5", SAMPLE_DICT);
        a.setRefreshPeriodMinutes(1); // the shortest period with a pause between checks
        start(a, QUOTE);
        a.processTuple(0, quote("KEPT", 1));
        a.processTuple(0, quote("GONE", 1));
        // The property is set only while kept is created, so only KEPT refreshes every 50 ms; it
        // is cleared before gone is created.
        System.setProperty("mama.refresh.millis", "50");
        Sub kept = new Sub("O5", "KEPT"); // refreshes every 50 ms
        System.clearProperty("mama.refresh.millis");
        Sub gone = new Sub("O5", "GONE"); // refreshes every 30 s
        kept.msg(0);
        gone.msg(0);
        // Both were last refreshed two minutes ago, past the period; then KEPT gets a real refresh.
        @SuppressWarnings("unchecked")
        Map<String, Long> lastRefresh = (Map<String, Long>) get(get(a, "mamaPublishManager"), "symbolLastRefreshMap");
        // 120000 ms is two minutes, past the one-minute period, so both symbols count as expired
        // at the next check unless refreshed.
        long longAgo = System.currentTimeMillis() - 120000;
        lastRefresh.put("KEPT", longAgo);
        lastRefresh.put("GONE", longAgo);
        // Waiting until KEPT's entry moves past longAgo proves a real refresh arrived, so only
        // GONE is still expired when the check runs.
        await(() -> lastRefresh.get("KEPT") > longAgo, "a refresh of KEPT");
        wakeExpiryThreads(); // its next check now, not after the period
        assertEquals("15:7", gone.msg(1).get(1)); // stale
        await(() -> !publishers(a).get("GONE").isPublishing(), "GONE to stop");
        // GONE has stopped publishing, so this 2.0 is cached but not sent to the existing gone
        // subscriber.
        a.processTuple(0, quote("GONE", 2));
        a.processTuple(0, quote("KEPT", 2));
        assertEquals("25:2.0", kept.msg(1).get(101));

        // A new subscription to GONE gets the cached 2.0 as its image and makes GONE publish
        // again.
        assertEquals("25:2.0", new Sub("O5", "GONE").msg(0).get(101)); // a new request: image, and resumed
        a.processTuple(0, quote("GONE", 3));
        // gone's third message is 3.0, which shows the 2.0 published while GONE was stopped never
        // reached it.
        assertEquals("25:3.0", gone.msg(2).get(101)); // 2.0 was not sent
    }

    @Test
    void suspendDestroysPublishersAndManagerAndPostShutdownStopsMama() throws Exception {
        WombatMamaOutputAdapter a = start(adapter("O7", SAMPLE_DICT), QUOTE);
        a.processTuple(0, quote("IBM", 1));
        new Sub("O7", "IBM").msg(0);
        // Mama.start blocks, so it runs on its own thread; the test waits until that thread is
        // WAITING before suspending.
        Thread mamaStart = new Thread(() -> Mama.start());
        mamaStart.start();
        await(() -> mamaStart.getState() == Thread.State.WAITING, "Mama.start to block");

        a.suspend();
        assertTrue(publishers(a).isEmpty());
        // A short timeout and no retries make an unanswered request end quickly with an error
        // status.
        Sub late = new Sub("O7", "IBM", s -> {
            s.setTimeout(0.1);
            s.setRetries(0);
        });
        // A TIMEOUT status shows that nothing answers requests for IBM after suspend.
        await(() -> "TIMEOUT".equals(MamaMsgStatus.stringForStatus(late.error)), "the request to go unanswered");
        a.processTuple(0, quote("IBM", 2));
        assertTrue(logged("Will not process tuple. Adapter is shutting down"));

        // Shutdown must end the blocked Mama.start; the thread is given 5 seconds to finish.
        a.shutdownOperator();
        mamaStart.join(5000);
        assertFalse(mamaStart.isAlive(), "Mama.stop");
    }

    @Test
    void mainStopsAtTheLicenceCheck() throws Exception {
        // Runs the adapter's main in a child JVM with the same java command and classpath, in the
        // parent of the working directory, with stderr merged into stdout.
        Process p = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-cp",
                System.getProperty("java.class.path"), WombatMamaOutputAdapter.class.getName())
                .directory(new File("..")).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // The exit code must be 0 even though the output holds the licence TypecheckException.
        assertEquals(0, p.waitFor(), out);
        assertTrue(out.contains("TypecheckException: A license is required to use the "), out);
    }
}
