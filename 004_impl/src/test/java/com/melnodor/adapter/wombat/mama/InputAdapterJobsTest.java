/*
 * Exercises each job of the input adapter end to end through the shared Host. Each test configures
 * an adapter with setters and starts it, with any extra input schemas. It then drives the adapter
 * with processTuple calls and publisher messages, waits on output ports with await, and compares
 * rows. Port 0 gives one initial image per subscribed symbol before that symbol's ticks. The other
 * ports carry whichever side outputs are enabled. A fresh Host per test is closed afterwards, so
 * MAMA state and threads do not carry over.
 */
package com.melnodor.adapter.wombat.mama;

import static com.melnodor.adapter.wombat.mama.Host.await;
import static com.melnodor.adapter.wombat.mama.Host.f;
import static com.melnodor.adapter.wombat.mama.Host.in;
import static com.melnodor.adapter.wombat.mama.Host.list;
import static com.melnodor.adapter.wombat.mama.Host.map;
import static com.melnodor.adapter.wombat.mama.Host.msg;
import static com.melnodor.adapter.wombat.mama.Host.row;
import static com.melnodor.adapter.wombat.mama.Host.schema;
import static com.melnodor.adapter.wombat.mama.Host.tick;
import static com.melnodor.adapter.wombat.mama.Host.tuple;
import static com.melnodor.adapter.wombat.mama.Host.wStr;
import static com.melnodor.sb.DataType.BLOB;
import static com.melnodor.sb.DataType.BOOL;
import static com.melnodor.sb.DataType.DOUBLE;
import static com.melnodor.sb.DataType.INT;
import static com.melnodor.sb.DataType.LONG;
import static com.melnodor.sb.DataType.STRING;
import static com.melnodor.sb.DataType.TIMESTAMP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.adapter.wombat.mama.Host.Publisher;
import com.melnodor.adapter.wombat.mama.WombatMamaInputAdapter.mamaVersionEnum;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.wombat.MamaAdapterSharedObject;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.wombat.mama.MamaDateTime;
import com.wombat.mama.MamaFieldDescriptor;
import com.wombat.mama.MamaMsg;
import com.wombat.mama.MamaPrice;

import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The input adapter's jobs, each run as the host runs it against the MAMA stand-in. */
class InputAdapterJobsTest {
    /**
     * Expected exactly by the typecheck test and as a substring of the error output captured in
     * the main test.
     */
    static final String LICENCE = "A license is required to use the " + WombatMamaInputAdapter.ADAPTER_NAME;
    /**
     * JUnit makes a new instance per test method, so each test gets its own Host.
     */
    final Host host = new Host();

    @AfterEach
    void shutDown() throws Exception {
        // Runs even after a failed test, releasing what the host started so the next test begins
        // clean.
        host.close();
    }

    @Test
    void typecheckRefusesWithoutALicence() {
        TypecheckException e = assertThrows(TypecheckException.class, () -> new WombatMamaInputAdapter().typecheck());
        assertEquals(LICENCE, e.getMessage());
    }

    @Test
    void beanInfoDescribesPropertiesWithTheAdaptersGettersAndSetters() {
        PropertyDescriptor[] ds = new WombatMamaInputAdapterBeanInfo().getPropertyDescriptors();
        // Exactly 45 properties, and each must have both a getter and a setter; the property name
        // is the failure message.
        assertEquals(45, ds.length);
        for (PropertyDescriptor d : ds) {
            assertNotNull(d.getReadMethod(), d.getName());
            assertNotNull(d.getWriteMethod(), d.getName());
        }
    }

    @Test
    void initMapsFieldsByNameAndFidAndSubscribesTheSymbolListAndFile(@TempDir Path dir) throws Exception {
        Publisher p = host.publisher("i2");
        // In the symbol file the blank line is skipped and reading ends at the "." line, so E is
        // never subscribed, as the expected topic set A, B, C, D shows.
        Path file = Files.writeString(dir.resolve("symbols.txt"), "C\n\nD\n.\nE\n");
        WombatMamaInputAdapter a = host.adapter("i2", p, f("wStr", STRING), f("_17", INT));
        a.setSymbol("A,B");
        a.setSymbolListFileName(file.toString());
        host.start(a);
        // Four images, one per symbol from the property and the file, must arrive before the
        // topics are checked.
        await(a, 0, 4);
        assertEquals(Set.of("A", "B", "C", "D"), p.topics.keySet());
        p.send("C", msg(m -> {
            // Fid 10 fills wStr by name, and fid 17 fills the field named "_17", the
            // underscore-plus-fid form.
            m.addString(null, 10, "tick");
            m.addI32(null, 17, 5);
        }));
        // Index 4 is the tick, because indexes 0 to 3 are the four images.
        assertEquals(map("wStr", "tick", "_17", 5), row(await(a, 0, 5).get(4)));
    }

    @Test
    void ticksBecomeTuplesConvertedPerFieldType() throws Exception {
        Publisher p = host.publisher("i3");
        // Used as the element type of wLegs, so an array of sub-messages becomes a list of tuples.
        Field leg = tuple("leg", f("wF64", DOUBLE));
        // Several wire types land in different schema types: U8 into LONG, I16 and I64 into
        // DOUBLE, U16 into INT. Conversion follows the schema field type, as the expected row
        // shows.
        WombatMamaInputAdapter a = host.adapter("i3", p, f("wStr", STRING), f("wChar", STRING), f("wBool", BOOL),
                f("wI8", INT), f("wU8", LONG), f("wI16", DOUBLE), f("wU16", INT), f("wI32", LONG), f("wU32", LONG),
                f("wI64", DOUBLE), f("wU64", LONG), f("wF32", DOUBLE), f("wF64", DOUBLE), f("wPrice", DOUBLE),
                f("wTime", TIMESTAMP), f("wDate", STRING), f("wStamp", DOUBLE), f("wBlob", BLOB),
                list("wI8s", INT), list("wU8s", INT), list("wI16s", INT), list("wU16s", INT), list("wI32s", INT),
                list("wU32s", LONG), list("wI64s", LONG), list("wU64s", LONG), list("wF32s", DOUBLE),
                list("wF64s", DOUBLE), list("wStrs", STRING), tuple("wNested", f("wStr", STRING), f("wI32", INT)),
                new Field("wLegs", CompleteDataType.forList(leg.getCompleteDataType())),
                f("Sym", STRING), f("Src", STRING), f("Qual", INT), f("Type", INT), f("Seq", BOOL), f("DDelay", BOOL),
                f("DDup", BOOL), f("PDelay", BOOL), f("PDup", BOOL), f("SBMessageProcessingStartTime", LONG));
        // These setters name schema fields that receive subscription metadata rather than message
        // fields.
        a.setSymbolField("Sym");
        a.setSourceField("Src");
        a.setQualityField("Qual");
        a.setMdMsgTypeField("Type");
        a.setIsOutOfSequenceField("Seq");
        a.setIsDefinitelyDelayedField("DDelay");
        a.setIsDefinitelyDuplicateField("DDup");
        a.setIsPossiblyDelayedField("PDelay");
        a.setIsPossiblyDuplicateField("PDup");
        a.setEnableAddSymbolStream(true);
        a.setIncludeSubscribePassThruField(true);
        // One input port, the add-symbol stream; its PassThru value is copied onto the tuples of
        // that subscription.
        host.start(a, schema(f("symbol", STRING), f("PassThru", STRING)));
        Tuple add = in(a, 0, "symbol", "IBM");
        add.setString("PassThru", "p1");
        // Adding IBM yields the image at index 0, so the tick lands at index 1.
        a.processTuple(0, add);
        await(a, 0, 1);
        MamaDateTime time = new MamaDateTime();
        // The same instant goes into wTime, wDate and wStamp. Each field type renders it
        // differently: a Timestamp, a formatted string, and the double 1700000000123.0.
        time.setEpochTimeMilliseconds(1700000000123L);
        p.send("IBM", msg(m -> {
            m.addString(null, 10, "s");
            m.addChar(null, 11, 'c');
            m.addBool(null, 12, true);
            m.addI8(null, 13, (byte) -8);
            m.addU8(null, 14, (short) 200);
            m.addI16(null, 15, (short) -16);
            m.addU16(null, 16, 60000);
            m.addI32(null, 17, -32);
            m.addU32(null, 18, 4000000000L);
            m.addI64(null, 19, -64L);
            m.addU64(null, 20, 64L);
            m.addF32(null, 21, 1.5f);
            m.addF64(null, 22, 2.25);
            m.addPrice(null, 23, new MamaPrice(99.5));
            m.addDateTime(null, 24, time);
            m.addDateTime(null, 25, time);
            m.addDateTime(null, 26, time);
            m.addOpaque(null, 27, new byte[] {1, 2});
            m.addArrayI8(null, 30, new byte[] {1, -1});
            m.addArrayU8(null, 31, new short[] {255});
            m.addArrayI16(null, 32, new short[] {-300});
            m.addArrayU16(null, 33, new int[] {65535});
            m.addArrayI32(null, 34, new int[] {-70000});
            m.addArrayU32(null, 35, new long[] {4000000000L});
            m.addArrayI64(null, 36, new long[] {-5L});
            m.addArrayU64(null, 37, new long[] {6L});
            m.addArrayF32(null, 38, new float[] {0.5f});
            m.addArrayF64(null, 39, new double[] {0.25});
            m.addArrayString(null, 40, new String[] {"a", "b"});
            m.addMsg(null, 41, msg(n -> {
                n.addString(null, 10, "n");
                n.addI32(null, 17, 7);
            }));
            // The length 2 adds both sub-messages, which become the two wLegs tuples.
            m.addArrayMsgWithLength(null, 42, new MamaMsg[] {msg(n -> n.addF64(null, 22, 1.0)),
                    msg(n -> n.addF64(null, 22, 2.0))}, 2);
        }));
        @SuppressWarnings("unchecked")
        Map<String, Object> row = (Map<String, Object>) row(await(a, 0, 2).get(1));
        // The processing start time differs per run, so it is only checked for presence and then
        // dropped before the exact comparison.
        assertNotNull(row.remove("SBMessageProcessingStartTime"));
        // Qual is null and the five flags are false for this ordinary tick; PassThru carries p1
        // from the add tuple.
        assertEquals(map("wStr", "s", "wChar", "c", "wBool", true, "wI8", -8, "wU8", 200L, "wI16", -16.0,
                "wU16", 60000, "wI32", -32L, "wU32", 4000000000L, "wI64", -64.0, "wU64", 64L, "wF32", 1.5,
                "wF64", 2.25, "wPrice", 99.5, "wTime", Timestamp.msecs(0, 1700000000123L),
                "wDate", "2023-11-14 22:13:20.123", "wStamp", 1700000000123.0,
                "wBlob", ByteArrayView.makeView(new byte[] {1, 2}), "wI8s", List.of(1, -1), "wU8s", List.of(255),
                "wI16s", List.of(-300), "wU16s", List.of(65535), "wI32s", List.of(-70000),
                "wU32s", List.of(4000000000L), "wI64s", List.of(-5L), "wU64s", List.of(6L), "wF32s", List.of(0.5),
                "wF64s", List.of(0.25), "wStrs", List.of("a", "b"), "wNested", map("wStr", "n", "wI32", 7),
                "wLegs", List.of(map("wF64", 1.0), map("wF64", 2.0)), "Sym", "IBM", "Src", "SRC", "Qual", null,
                "Type", 0, "Seq", false, "DDelay", false, "DDup", false, "PDelay", false, "PDup", false,
                "PassThru", "p1"), row);
    }

    @Test
    void addAndDeleteSymbolStreams() throws Exception {
        Publisher p = host.publisher("i4");
        WombatMamaInputAdapter a = host.adapter("i4", p, f("wStr", STRING));
        a.setEnableAddSymbolStream(true);
        a.setEnableDeleteSymbolStream(true);
        // Input port 0 adds symbols and port 1 deletes them.
        host.start(a, schema(f("symbol", STRING)), schema(f("symbol", STRING)));
        a.processTuple(0, in(a, 0, "symbol", "X"));
        await(a, 0, 1);
        p.send("X", tick("t1"));
        await(a, 0, 2);
        // X is deleted before t2 and t3, so neither is emitted. Adding X again brings a fresh
        // image, giving image, t1, image.
        a.processTuple(1, in(a, 1, "symbol", "X"));
        p.send("X", tick("t2"));
        p.send("X", tick("t3"));
        a.processTuple(0, in(a, 0, "symbol", "X"));
        List<String> got = new ArrayList<>();
        for (Tuple t : await(a, 0, 3)) {
            got.add(wStr(t));
        }
        assertEquals(List.of("image", "t1", "image"), got);
        // Empty and null symbols are both rejected on the add port, giving two log lines. The
        // empty symbol on the delete port gives one.
        a.processTuple(0, in(a, 0, "symbol", ""));
        a.processTuple(0, in(a, 0, "symbol", null));
        a.processTuple(1, in(a, 1, "symbol", ""));
        assertEquals(2, host.log.stream().filter(s -> s.endsWith("Empty symbol on add subscription stream.")).count());
        assertTrue(host.log.stream().anyMatch(s -> s.endsWith("Empty symbol on delete subscription stream.")));
    }

    @Test
    void symbolQueryGivesEachSymbolThenANullSymbol() throws Exception {
        Publisher p = host.publisher("i5");
        WombatMamaInputAdapter a = host.adapter("i5", p, f("wStr", STRING));
        a.setSymbol("A,B");
        a.setEnableSymbolQuery(true);
        host.start(a, schema(f("req", STRING)));
        // One request yields rows on output port 1: one per configured symbol with the request's
        // req value, then a closing row with a null symbol.
        a.processTuple(0, in(a, 0, "req", "r1"));
        List<Object> rows = new ArrayList<>();
        for (Tuple t : a.getEmitted(1)) {
            rows.add(row(t));
        }
        // The closing row is third; A and B may come in either order, so they are compared as a
        // set.
        assertEquals(map("req", "r1", "symbol", null), rows.remove(2));
        assertEquals(Set.of(map("req", "r1", "symbol", "A"), map("req", "r1", "symbol", "B")), new HashSet<>(rows));
    }

    @Test
    void dataDictionaryPortGivesEveryField() throws Exception {
        Publisher p = host.publisher("i6");
        WombatMamaInputAdapter a = host.adapter("i6", p, f("wStr", STRING));
        a.setOutputDataDict(true);
        host.start(a);
        List<Object> expected = new ArrayList<>();
        // The expected rows are built from the file the host loads. Each line not starting with
        // "#" holds fid, name and type, separated by spaces.
        for (String line : Files.readAllLines(Path.of(Host.DICT))) {
            String[] w = line.split(" ");
            if (!line.startsWith("#")) {
                short type = Short.parseShort(w[2]);
                expected.add(map("fid", Integer.parseInt(w[0]), "type", (int) type,
                        "typeName", MamaFieldDescriptor.getTypeName(type), "name", w[1]));
            }
        }
        // Port 1 is the dictionary output because no other side output is enabled; list equality
        // also fixes the row order to the file order.
        assertEquals(expected, row(a.getEmitted(1)));
    }

    @Test
    void errorsPortReportsEndedAndTimedOutSubscriptions() throws Exception {
        // NOPUB is passed to the publisher so that symbol gets no answer, which leads to the
        // Timeout row below.
        Publisher p = host.publisher("i7", "NOPUB");
        WombatMamaInputAdapter a = host.adapter("i7", p, f("wStr", STRING));
        a.setSymbol("BAD,DEL,NOPUB,MARK");
        a.setOutputErrors(true);
        // A 0.2 second timeout keeps the wait for NOPUB's timeout short.
        a.setTimeout(0.2);
        host.start(a);
        // Three images come, from BAD, DEL and MARK; NOPUB sends none.
        await(a, 0, 3);
        // These two messages end the BAD and DEL subscriptions. The expected rows show BAD as Bad
        // Symbol and DEL with a null errorType.
        p.send("BAD", msg(m -> m.addU8(null, 2, (short) 3)));
        p.send("DEL", msg(m -> m.addU8(null, 1, (short) 7)));
        Set<String> errors = new HashSet<>();
        // Errors come on port 1; the three rows cover both endings and the timeout.
        for (Tuple t : await(a, 1, 3)) {
            errors.add(t.getString("operator") + " " + t.getString("errorCategory") + " " + t.getField("errorType")
                    + " " + t.getString("errorData"));
        }
        assertEquals(Set.of("i7 Subscriptions Bad Symbol BAD", "i7 Subscriptions null DEL",
                "i7 Subscriptions Timeout NOPUB"), errors);
        p.send("BAD", tick("bad"));
        p.send("DEL", tick("del"));
        p.send("MARK", tick("mark")); // after any tick for BAD or DEL: one dispatch thread
        // Polls instead of sleeping a fixed time. Once MARK's tick is last, the next assertion can
        // check that neither ended subscription emitted anything.
        assertTrue(Host.until(() -> a.getEmitted(0).get(a.getEmitted(0).size() - 1).toString().contains("mark")));
        assertFalse(a.getEmitted(0).toString().contains("bad") || a.getEmitted(0).toString().contains("del"));
    }

    @Test
    void queueMonitoringEmitsHighAndLowWatermarks() throws Exception {
        Publisher p = host.publisher("i8");
        WombatMamaInputAdapter a = host.adapter("i8", p, f("wStr", STRING));
        a.setSymbol("Q");
        a.setEnableQueueMonitoring(true);
        // With high watermark 2 and low 0, the queue must grow past 2 for the first event and
        // drain to empty for the second.
        a.setHighWatermark(2);
        a.setLowWatermark(0);
        host.start(a);
        await(a, 0, 1);
        // Reflection reaches Operator's private emitted list. Holding its monitor blocks the
        // adapter's emits, so ticks pile up in the message queue.
        java.lang.reflect.Field emitted = Operator.class.getDeclaredField("emitted");
        emitted.setAccessible(true);
        synchronized (emitted.get(a)) { // the host holds up the adapter's sends, so its queue backs up
            for (int i = 0; i < 4; i++) {
                p.send("Q", tick("t" + i));
            }
        }
        // Both events arrive on port 1. The high-watermark event reports 3, which fits four ticks
        // with one held in the blocked emit. After the lock is released the queue drains to 0 for
        // the low event.
        assertEquals(List.of(map("queueName", "i8_message_queue_#0", "eventType", "highWatermark", "queueSize", 3L),
                map("queueName", "i8_message_queue_#0", "eventType", "lowWatermark", "queueSize", 0L)),
                row(await(a, 1, 2)));
    }

    @Test
    void passthroughCacheKeepsACopyUntilItsTimeToLive() throws Exception {
        Publisher p = host.publisher("i9");
        // PtId receives the id under which each message is cached.
        WombatMamaInputAdapter a = host.adapter("i9", p, f("wStr", STRING), f("PtId", LONG));
        a.setSymbol("P");
        a.setEnablePassthroughCache(true);
        a.setPassthroughIdFieldName("PtId");
        // The time to live is one second; the 2.5 second sleep below leaves a clear margin past
        // expiry.
        a.setPassthroughCacheTimeToLiveSec(1);
        host.start(a);
        await(a, 0, 1);
        p.send("P", tick("t1"));
        List<Tuple> got = await(a, 0, 2);
        MamaAdapterSharedObject so = a.getSharedObject();
        long image = got.get(0).getLong("PtId"), t1 = got.get(1).getLong("PtId");
        // Each message gets its own id, so the image and t1 differ.
        assertNotEquals(image, t1);
        // Straight after the tick, its message is still cached and holds fid 10 with value t1.
        assertTrue(so.retrieveMessageFromCache(t1).toString().contains("10=t1"));
        Thread.sleep(2500);
        // The image is the older entry and is checked well past its one second.
        assertNull(so.retrieveMessageFromCache(image));
    }

    @Test
    void eachMamaVersionLoadsItsManagerAndDeliversTicks() throws Exception {
        // Each enum value runs under its own operator name, so publishers and adapters from
        // earlier rounds do not clash.
        for (mamaVersionEnum v : mamaVersionEnum.values()) {
            Publisher p = host.publisher("i10" + v);
            WombatMamaInputAdapter a = host.adapter("i10" + v, p, f("wStr", STRING));
            a.setMamaVersion(v);
            a.setSymbol("V");
            host.start(a);
            // The private _mamaManager field shows the manager chosen for the version, named Mama,
            // then the version name, then Manager.
            assertEquals("Mama" + v.name() + "Manager", Host.get(a, "_mamaManager").getClass().getSimpleName());
            await(a, 0, 1);
            p.send("V", tick("t"));
            assertEquals("t", wStr(await(a, 0, 2).get(1)));
            // Closing inside the loop shuts MAMA down before the next version starts its own.
            host.close();
        }
    }

    @Test
    void suspendAndShutdownStopEverythingAndANewAdapterCanInit() throws Exception {
        // A 50 ms refresh interval makes refreshes happen during the test. The property is cleared
        // in finally so later tests see the default.
        System.setProperty("mama.refresh.millis", "50");
        try {
            Publisher p = host.publisher("i11");
            WombatMamaInputAdapter a = host.adapter("i11", p, f("wStr", STRING));
            a.setSymbol("S");
            host.start(a);
            // Ensures the refresh timer was running before the adapter is stopped.
            assertTrue(Host.until(() -> p.refreshes.get() > 0));
            // After suspend and stop, MAMA must be down and no dispatcher thread for i11 may
            // remain.
            a.suspend();
            host.stop(a);
            assertFalse(Host.mamaStarted());
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                assertFalse(t.getName().startsWith("MamaDispatcher-i11_"), t.getName());
            }
            // Waits past several 50 ms intervals, then compares counts over another 300 ms; any
            // change means refreshing outlived shutdown.
            Thread.sleep(200);
            int refreshes = p.refreshes.get();
            Thread.sleep(300);
            assertEquals(refreshes, p.refreshes.get(), "refreshes after shutdown");
        } finally {
            System.clearProperty("mama.refresh.millis");
        }
        // An adapter started after full shutdown must bring MAMA up again and receive its image.
        Publisher p = host.publisher("i11b");
        WombatMamaInputAdapter b = host.adapter("i11b", p, f("wStr", STRING));
        b.setSymbol("S");
        host.start(b);
        assertEquals("image", wStr(await(b, 0, 1).get(0)));
    }

    @Test
    void mainStopsAtTheLicenceCheck() {
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Captures standard error so the licence message can be searched; finally restores it even
        // if main throws.
        System.setErr(new PrintStream(buf, true));
        try {
            WombatMamaInputAdapter.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        // The captured text doubles as the failure message.
        assertTrue(buf.toString().contains(LICENCE), buf.toString());
    }
}
