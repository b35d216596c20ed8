/*
 * Checks the rules the input adapter's jobs rest on: port counts that follow the enabled streams,
 * and fields that cannot be mapped or converted. It also covers spurious and timed-out
 * subscriptions, MAMA shared between adapters, and repeated adds. Each test uses a fresh Host,
 * closed afterwards, and counts log lines with logged.
 */
package com.melnodor.adapter.wombat.mama;

import static com.melnodor.adapter.wombat.mama.Host.await;
import static com.melnodor.adapter.wombat.mama.Host.f;
import static com.melnodor.adapter.wombat.mama.Host.in;
import static com.melnodor.adapter.wombat.mama.Host.map;
import static com.melnodor.adapter.wombat.mama.Host.msg;
import static com.melnodor.adapter.wombat.mama.Host.row;
import static com.melnodor.adapter.wombat.mama.Host.schema;
import static com.melnodor.adapter.wombat.mama.Host.tick;
import static com.melnodor.adapter.wombat.mama.Host.wStr;
import static com.melnodor.sb.DataType.INT;
import static com.melnodor.sb.DataType.STRING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.adapter.wombat.mama.Host.Publisher;
import com.melnodor.adapter.wombat.mama.WombatMamaInputAdapter.mamaVersionEnum;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.PortCounts;
import com.wombat.mama.MamaDateTime;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules and error paths that the input adapter's jobs rest on. */
class InputAdapterRulesTest {
    final Host host = new Host();

    @AfterEach
    void shutDown() throws Exception {
        host.close();
    }

    /**
     * Counts host log lines containing the text anywhere, so a warning logged once gives 1 however
     * many ticks follow.
     */
    private long logged(String text) {
        return host.log.stream().filter(s -> s.contains(text)).count();
    }

    @Test
    void portCountsFollowTheEnabledStreamsAndQueueMonitoringNeedsMama4() throws Exception {
        WombatMamaInputAdapter a = new WombatMamaInputAdapter();
        a.setEnableAddSymbolStream(true);
        a.setEnableDeleteSymbolStream(true);
        a.setEnableSymbolQuery(true);
        a.setOutputDataDict(true);
        a.setOutputErrors(true);
        a.setEnableQueueMonitoring(true);
        PortCounts c = a.getPortCounts();
        // Three inputs for add, delete and query. Five outputs: main plus the four enabled side
        // outputs.
        assertEquals(List.of(3, 5), List.of(c.inputs, c.outputs));
        // Queue monitoring needs MAMA 4, so under V3 that output goes away, leaving 4.
        a.setMamaVersion(mamaVersionEnum.V3);
        assertEquals(4, a.getPortCounts().outputs);
    }

    @Test
    void fieldsThatCannotBeMappedOrConvertedAreWarnedOnceAndTheTupleStillGoesOut() throws Exception {
        Publisher p = host.publisher("r1");
        // wTime is an INT field that cannot take a date-time, and nope matches no dictionary
        // field.
        WombatMamaInputAdapter a = host.adapter("r1", p, f("wStr", STRING), f("wTime", INT), f("nope", STRING));
        a.setSymbol("S");
        host.start(a);
        await(a, 0, 1);
        // Two ticks are sent, so a warning repeated per tick would count 2 below.
        for (String s : new String[] {"t1", "t2"}) {
            p.send("S", msg(m -> {
                m.addString(null, 10, s);
                m.addDateTime(null, 24, new MamaDateTime());
            }));
        }
        // Index 2 is the second tick after the image; it is still emitted, with both bad fields
        // null.
        assertEquals(map("wStr", "t2", "wTime", null, "nope", null), row(await(a, 0, 3).get(2)));
        assertEquals(1, logged("Cannot convert MAMA field wTime"));
        assertEquals(1, logged("field nope in main output schema is unrecognized"));
    }

    @Test
    void aMessageForASymbolNoLongerSubscribedIsReportedAsSpurious() throws Exception {
        // S gets no image, and setRequireInitial(false) lets the subscription deliver ticks
        // without one.
        Publisher p = host.publisher("r2", "S");
        WombatMamaInputAdapter a = host.adapter("r2", p, f("wStr", STRING));
        a.setEnableAddSymbolStream(true);
        a.setEnableDeleteSymbolStream(true);
        a.setOutputErrors(true);
        a.setRequireInitial(false);
        host.start(a, schema(f("symbol", STRING)), schema(f("symbol", STRING)));
        a.processTuple(0, in(a, 0, "symbol", "S"));
        // Waits until the publisher knows S, so t1 is not sent before the subscription exists.
        assertTrue(Host.until(() -> p.topics.containsKey("S")));
        p.send("S", tick("t1"));
        await(a, 0, 1);
        a.processTuple(1, in(a, 1, "symbol", "S"));
        a.processTuple(0, in(a, 0, "symbol", "S")); // a new subscription; the old one waits to be destroyed
        p.send("S", msg(m -> m.addU8(null, 1, (short) 7))); // the old one's DELETE ends the symbol
        p.send("S", tick("t2")); // reaches the new one only
        p.send("S", tick("t3")); // none: the spurious message destroyed the new one
        a.processTuple(0, in(a, 0, "symbol", "M")); // its image comes after all of the above
        // M's image coming second, right after t1, shows that neither t2 nor t3 was emitted for S.
        assertEquals("image", wStr(await(a, 0, 2).get(1)));
        List<Tuple> errors = a.getEmitted(1);
        // Three error rows come; only the last, the spurious report, is checked.
        assertEquals(3, errors.size());
        Tuple spurious = errors.get(2);
        assertEquals(List.of("Messages", "Spurious Message", "S"), List.of(spurious.getString("errorCategory"),
                spurious.getString("errorType"), spurious.getString("errorData")));
        // The description text repeats the category as well.
        assertTrue(spurious.getString("errorDescription").contains("Category: Messages"));
    }

    @Test
    void mamaStopsWithTheLastOfTheAdaptersSharingIt() throws Exception {
        Publisher p = host.publisher("r3");
        WombatMamaInputAdapter a = host.adapter("r3a", p, f("wStr", STRING));
        // Two adapters share one publisher, one symbol and one MAMA.
        WombatMamaInputAdapter b = host.adapter("r3b", p, f("wStr", STRING));
        a.setSymbol("S");
        b.setSymbol("S");
        host.start(a);
        host.start(b);
        await(b, 0, 1);
        // Stopping one adapter leaves MAMA up for the other, which still gets the tick; stopping
        // the last one brings MAMA down.
        host.stop(a);
        assertTrue(Host.mamaStarted());
        p.send("S", tick("t"));
        assertEquals("t", wStr(await(b, 0, 2).get(1)));
        host.stop(b);
        assertFalse(Host.mamaStarted());
    }

    @Test
    void aTimedOutSymbolIsForgottenAndCanBeAddedAgain() throws Exception {
        Publisher p = host.publisher("r4", "S");
        WombatMamaInputAdapter a = host.adapter("r4", p, f("wStr", STRING));
        a.setEnableAddSymbolStream(true);
        a.setOutputErrors(true);
        // S is silent, so after 0.2 seconds the add times out and Timeout appears on port 1.
        a.setTimeout(0.2);
        host.start(a, schema(f("symbol", STRING)));
        a.processTuple(0, in(a, 0, "symbol", "S"));
        assertEquals("Timeout", await(a, 1, 1).get(0).getString("errorType"));
        // Lets the publisher answer S, then adds it again; a fresh image shows the timed-out
        // symbol was forgotten.
        p.silent.clear();
        a.processTuple(0, in(a, 0, "symbol", "S"));
        assertEquals("image", wStr(await(a, 0, 1).get(0)));
    }

    @Test
    void addingAgainKeepsAnActiveSubscriptionAndRevivesOneDeletedBeforeAnyTick() throws Exception {
        // None of the three symbols gets an image, so with requireInitial off only ticks appear on
        // port 0.
        Publisher p = host.publisher("r5", "S", "R", "M");
        WombatMamaInputAdapter a = host.adapter("r5", p, f("wStr", STRING));
        a.setEnableAddSymbolStream(true);
        a.setEnableDeleteSymbolStream(true);
        a.setIncludeSubscribePassThruField(true);
        a.setRequireInitial(false);
        host.start(a, schema(f("symbol", STRING), f("PassThru", STRING)), schema(f("symbol", STRING)));
        // Each step is port, symbol, PassThru. S is added twice while active. R is added, deleted
        // before any tick, then added with p2. M marks the end.
        String[][] steps = {{"0", "S", "p1"}, {"0", "S", "p2"}, {"0", "R", "p1"}, {"1", "R", null}, {"0", "R", "p2"},
                {"0", "M", null}};
        for (String[] step : steps) {
            int port = Integer.parseInt(step[0]);
            Tuple t = in(a, port, "symbol", step[1]);
            if (port == 0) {
                t.setString("PassThru", step[2]);
            }
            a.processTuple(port, t);
        }
        // M's topic appearing means every earlier step has been handled.
        assertTrue(Host.until(() -> p.topics.containsKey("M")));
        assertEquals(3, p.requests.get()); // S, R and M once each
        p.send("S", tick("s"));
        p.send("R", tick("r"));
        List<Object> passThru = new ArrayList<>();
        for (Tuple t : await(a, 0, 2)) {
            passThru.add(t.getField("PassThru"));
        }
        // S keeps p1 because the repeat add left it unchanged. R's revived subscription carries p2
        // from the re-add.
        assertEquals(List.of("p1", "p2"), passThru);
    }
}
