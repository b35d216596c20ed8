/*
 * Exercises the adapter's publishing end to end: each test builds an input schema, starts an
 * adapter against DICT through the Kit helpers, feeds tuples with processTuple and reads what a
 * Sub subscriber receives. The tests read msg(n) as the n-th message received, a map from field id
 * to a "prefix:value" string, so each assertion checks both parts together. Settings such as
 * setSupportMamaPrice are made between adapter and start, and log entries are counted to see how
 * often each fault is reported.
 */
package com.melnodor.adapter.wombat.mamapub;

import static com.melnodor.adapter.wombat.mamapub.Kit.*;
import static com.melnodor.sb.CompleteDataType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.melnodor.sb.Schema;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules and error paths that publishing rests on. */
class PublishRulesTest {
    @AfterEach
    void stop() {
        stopAll();
    }

    /**
     * Counts LOG entries containing part, so a fault reported on each of two tuples counts 2.
     */
    static long count(String part) {
        return LOG.stream().filter(m -> m.contains(part)).count();
    }

    @Test
    void aRequestBeforeAnyTupleMakesThePublisherSoTheFirstTupleGoesLiveAndARetriedRequestGetsTheImage()
            throws Exception {
        Schema s = publishSchema(field("sStr", forString()));
        WombatMamaOutputAdapter a = start(adapter("EARLY", DICT), s);
        Sub subscriber = new Sub("EARLY", "IBM", r -> { // asks again every 0.2 s until a reply
            r.setTimeout(0.2);
            r.setRetries(50);
        });
        // No tuple has gone in yet, so a publisher for IBM exists only through the subscriber's
        // request.
        await(() -> publishers(a).containsKey("IBM"), "the publisher of IBM");
        a.processTuple(0, tuple(s, "wIssueSymbol", "IBM", "MdMsgType", 0, "sStr", "first"));
        Map<Integer, String> live = subscriber.msg(0);
        assertEquals("15:0", live.get(1));
        assertEquals("8:first", live.get(102));
        // The second message answers a retried request: the image, with 1 in field 1 and the sStr
        // already held.
        Map<Integer, String> image = subscriber.msg(1);
        assertEquals("15:1", image.get(1));
        assertEquals("8:first", image.get(102));
    }

    @Test
    void withMamaPriceThePriceGoesOutAsPriceLiveAndInTheImageWhichKeepsTheLatestValueOfEachField()
            throws Exception {
        Schema s = publishSchema(field("sPrice", forDouble()), field("sStr", forString()));
        WombatMamaOutputAdapter a = adapter("PRICE", DICT);
        a.setSupportMamaPrice(true);
        start(a, s);
        a.processTuple(0, tuple(s, "wIssueSymbol", "IBM", "MdMsgType", 0, "sPrice", 1.25, "sStr", "kept"));
        a.processTuple(0, tuple(s, "wIssueSymbol", "IBM", "MdMsgType", 0, "sPrice", 2.5));
        // Joining after two tuples, the subscriber first gets the image: price 2.5 from the second
        // tuple and sStr "kept" from the first, which the second tuple left null.
        Sub subscriber = new Sub("PRICE", "IBM");
        Map<Integer, String> image = subscriber.msg(0);
        assertEquals("27:2.5", image.get(101));
        assertEquals("8:kept", image.get(102));
        a.processTuple(0, tuple(s, "wIssueSymbol", "IBM", "MdMsgType", 0, "sPrice", 3.75));
        Map<Integer, String> live = subscriber.msg(1);
        assertEquals("27:3.75", live.get(101));
        assertNull(live.get(102)); // a null field is left out
    }

    @Test
    void theMessageTypeFidAndTheLineTimeTypeComeFromTheDictionary() throws Exception {
        Schema s = new Schema(null, new Schema.Field[] { field("wIssueSymbol", forString()), field("xType", forInt()) });
        WombatMamaOutputAdapter a = adapter("SPECIAL", DICT);
        a.setMdMsgTypeFieldName("xType");
        a.setLineTimeField("wLineDt");
        start(a, s);
        a.processTuple(0, tuple(s, "wIssueSymbol", "IBM", "xType", 0));
        Sub subscriber = new Sub("SPECIAL", "IBM");
        Map<Integer, String> image = subscriber.msg(0);
        // The message type goes to field 115 instead of field 1; the image carries 1 there and the
        // next live message carries 0.
        assertEquals("15:1", image.get(115));
        assertNull(image.get(1));
        a.processTuple(0, tuple(s, "wIssueSymbol", "IBM", "xType", 0));
        Map<Integer, String> live = subscriber.msg(1);
        assertEquals("15:0", live.get(115));
        // The value of field 114 is not known in advance, so only its date and time shape is
        // matched; the image asserted next has no line time.
        assertTrue(live.get(114).matches("26:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"), live.get(114));
        assertNull(image.get(114));
    }

    @Test
    void conversionFaultsAreWarnedOnceAndTheRestOfTheMessageIsSent() throws Exception {
        Schema s = publishSchema(field("sChar", forString()), field("aI16", forList(forInt())),
                field("aI32", forList(forInt())), field("sF32", forDouble()), field("sOpaque", forString()),
                field("Unknown", forString()), field("sStr", forString()));
        WombatMamaOutputAdapter a = start(adapter("FAULTS", DICT), s);
        Sub subscriber = new Sub("FAULTS", "IBM", r -> r.setRequiresInitial(false));
        await(() -> publishers(a).containsKey("IBM"), "the publisher of IBM");
        // Two identical tuples, so each fault shows whether it is logged per tuple (count 2) or
        // only once (count 1).
        for (int i = 0; i < 2; i++) {
            a.processTuple(0, tuple(s, "wIssueSymbol", "IBM", "MdMsgType", 0, "sChar", "", "aI16", List.of(40000),
                    "aI32", Arrays.asList(1, null), "sF32", 1.5, "sOpaque", "o", "Unknown", "u", "sStr", "sent"));
        }
        Map<Integer, String> live = subscriber.msg(1);
        // Only these fields arrive: sStr, and aI16 truncated to 16 bits, 40000 - 65536 = -25536;
        // every other faulty field is dropped and the message still goes out.
        assertEquals(Map.of(1, "15:0", 2, "15:0", 100, "8:IBM", 102, "8:sent", 133, "36:[-25536]"), live);
        assertEquals(2, count("Populating field 'aI16' caused data truncation."));
        assertEquals(2, count("Error populating field 'aI32'"));
        assertEquals(1, count("The following type is not handled  mamaFieldName sF32"));
        assertEquals(2, count("mapping MamaOpaque from SB to Wombat not supported"));
        assertEquals(1, count("'Unknown'"));
    }
}
