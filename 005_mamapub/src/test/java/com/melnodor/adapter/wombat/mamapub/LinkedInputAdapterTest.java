/*
 * Tests an output adapter linked to a real MAMA input adapter with the passthrough cache on. The
 * chain helper starts an unlinked adapter UP and publishes IBM on it. It then creates and inits
 * the input adapter mamaIn, which subscribes to IBM of UP, and starts DOWN linked to mamaIn. After
 * that mamaIn is resumed, and the test waits for two ticks. Tuples from the input adapter carry a
 * passthrough id that DOWN uses to find the cached MAMA message. mamaIn is not in Kit's list, so
 * it gets its own suspend and shutdown after stopAll.
 */
package com.melnodor.adapter.wombat.mamapub;

import static com.melnodor.adapter.wombat.mamapub.Kit.*;
import static com.melnodor.sb.CompleteDataType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.melnodor.adapter.wombat.mama.WombatMamaInputAdapter;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * An output adapter linked to a real input adapter with the passthrough cache. An unlinked output
 * adapter (UP) publishes what the input adapter (mamaIn) subscribes to; the linked one (DOWN) republishes.
 */
class LinkedInputAdapterTest {
    /**
     * UP_SCHEMA carries wAskPrice and wBidPartId, which TICK lacks, so those values can reach
     * DOWN's subscribers only through the cached message.
     */
    static final Schema UP_SCHEMA = publishSchema(field("wBidPrice", forDouble()), field("wAskPrice", forDouble()),
            field("wBidPartId", forString()));
    /** The input adapter's data port and DOWN's publish port. */
    static final Schema TICK = publishSchema(field("wBidPrice", forDouble()), field("pid", forLong()));
    /**
     * Set by chain; it stays null when a test fails before chain gets that far, which the cleanup
     * checks.
     */
    WombatMamaInputAdapter in;

    @AfterEach
    void stop() throws Exception {
        stopAll();
        if (in != null) {
            in.suspend();
            in.shutdownOperator();
        }
    }

    /**
     * A DOWN-style adapter: passthrough id field "pid" and discard port on, both of which make
     * typechecked wire input port 1.
     */
    static WombatMamaOutputAdapter linked(String source, String inputAdapter) {
        WombatMamaOutputAdapter a = adapter(source, SAMPLE_DICT);
        a.setIsLinkedToMamaInputAdapter(true);
        a.setLinkedMamaInputAdapter(inputAdapter);
        a.setEnablePassthroughCache(true);
        a.setPassthroughIdFieldName("pid");
        a.setEnableDiscardMessagePort(true);
        return a;
    }

    /** UP, then DOWN linked to mamaIn, which subscribes to IBM of UP; returns DOWN. */
    WombatMamaOutputAdapter chain() throws Exception {
        WombatMamaOutputAdapter up = start(adapter("UP", SAMPLE_DICT), UP_SCHEMA);
        // Published before the input adapter exists, so its subscription is answered by this
        // cached image and produces the first tick.
        up.processTuple(0, tuple(UP_SCHEMA, "wIssueSymbol", "IBM", "MdMsgType", 0, "wBidPrice", 1.0, "wAskPrice", 2.0,
                "wBidPartId", "X"));
        in = new WombatMamaInputAdapter();
        in.setName("mamaIn");
        in.setSource("UP");
        in.setTransport(TRANSPORT);
        in.setLogLevel(Level.INFO);
        in.setLoadDictionaryFrom(WombatMamaInputAdapter.LOAD_FROM_FILE);
        in.setDictionaryFilePath(SAMPLE_DICT);
        in.setSymbol("IBM");
        in.setEnablePassthroughCache(true);
        in.setPassthroughIdFieldName("pid");
        // what its typecheck would have assigned
        in.setSchema(in.setOutputSchema(0, TICK));
        set(in, "dataOutPort", 0);
        set(in, "passthroughField", TICK.getField("pid"));
        // mamaIn is inited before DOWN starts, because DOWN looks up its linked input adapter by
        // name while starting, as the "ghost" case shows.
        in.init();
        WombatMamaOutputAdapter down = start(linked("DOWN", "mamaIn"), TICK);
        // Resumed only after DOWN has started, so DOWN is linked before mamaIn emits ticks whose
        // ids it will look up.
        in.resumeOperator();
        await(() -> in.getEmitted(0).size() == 1, "the input adapter's tick");
        // Only wBidPrice is set in this update; it becomes the second tick with its own
        // passthrough id.
        up.processTuple(0, tuple(UP_SCHEMA, "wIssueSymbol", "IBM", "MdMsgType", 0, "wBidPrice", 1.1));
        await(() -> in.getEmitted(0).size() == 2, "the input adapter's second tick");
        return down;
    }

    @Test
    void aPassthroughIdRepublishesTheCachedMessageUpdatedAndTheDiscardPortDropsIt() throws Exception {
        WombatMamaOutputAdapter down = chain();
        // setRequiresInitial(false) means the subscriber waits for no image, so message 0 is the
        // republished update.
        Sub subscriber = new Sub("DOWN", "IBM", s -> s.setRequiresInitial(false));
        await(() -> publishers(down).containsKey("IBM"), "the publisher of IBM");
        List<Tuple> ticks = in.getEmitted(0);
        Tuple first = ticks.get(0);
        // The tick keeps its passthrough id, so DOWN republishes the cached message with the bid
        // changed from 1.0 to 1.5.
        first.setField("wBidPrice", 1.5);
        down.processTuple(0, first);
        Map<Integer, String> sent = subscriber.msg(0);
        assertEquals("25:1.5", sent.get(101));
        assertEquals("25:2.0", sent.get(103)); // from the cached message only
        assertEquals("8:X", sent.get(106));

        Tuple second = ticks.get(1);
        // The discard tuple has the second tick's id and is sent on port 1 before the second tick
        // itself, so the cache entry is gone when the tick arrives.
        Tuple discard = down.getInputSchema(1).createTuple();
        discard.setLong("pid", second.getLong("pid"));
        down.processTuple(1, discard);
        down.processTuple(0, second);
        assertTrue(logged("Unable to find msg with id " + second.getLong("pid")));
    }

    @Test
    void unknownAndNullIdsAreWarnedAndAMissingInputAdapterStopsTheStart() throws Exception {
        WombatMamaOutputAdapter down = chain();
        Tuple discard = down.getInputSchema(1).createTuple();
        // The pid field is still null here, which makes the warning about a null id.
        down.processTuple(1, discard);
        assertTrue(logged("Passthrough ID field 'pid' is null in tuple received on discard message port"));
        discard.setLong("pid", 999);
        down.processTuple(1, discard);
        assertTrue(logged("No message with ID '999' is present in passthrough cache"));

        // begin and not start, because an adapter linked to the missing 'ghost' never logs that
        // its publisher manager was made.
        WombatMamaOutputAdapter lost = begin(linked("LOST", "ghost"), TICK);
        awaitLog("find the linked Mama Input Adapter 'ghost'");
        // The manager wrapper exists but holds no MAMA publisher manager after the failed lookup.
        assertNull(get(get(lost, "mamaPublishManager"), "mamaPubManager"));
    }
}
