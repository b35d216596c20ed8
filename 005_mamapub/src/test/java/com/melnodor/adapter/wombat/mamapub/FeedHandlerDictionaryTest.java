/*
 * Runs an output adapter whose data dictionary comes from a feed handler instead of a file.
 * FeedHandlerStandIn serves the sample dictionary on transport "dict_transport" under source
 * "DICT_SRC", and the adapter is pointed at both. Kit starts the adapter and waits for its
 * publisher manager. The test then checks the dictionary-build log lines and that a known field is
 * published. The feed handler is stopped in a finally block, and Kit.stopAll runs after each test.
 */
package com.melnodor.adapter.wombat.mamapub;

import static com.melnodor.adapter.wombat.mamapub.Kit.*;
import static com.melnodor.sb.CompleteDataType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.melnodor.sb.Schema;
import com.wombat.mama.FeedHandlerStandIn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Init and run with the dictionary from a feed handler (its own JVM: the dictionary state is static). */
class FeedHandlerDictionaryTest {
    @AfterEach
    void stop() {
        stopAll();
    }

    @Test
    void theDictionaryComesFromTheFeedHandlerOnTheDictionaryTransport() throws Exception {
        // The feed handler must be running before the adapter starts, because the dictionary is
        // requested while the adapter is starting.
        FeedHandlerStandIn feedHandler = FeedHandlerStandIn.start("dict_transport", "DICT_SRC", SAMPLE_DICT);
        try {
            // The dictionary file path is null because this adapter is set to load from the feed
            // handler instead.
            WombatMamaOutputAdapter a = adapter("O2F", null);
            a.setLoadDictionaryFrom(WombatMamaOutputAdapter.LOAD_FROM_FEEDHANDLER);
            a.setDictionaryTransport("dict_transport");
            a.setDictSource("DICT_SRC");
            // "Unknown" is not in the sample dictionary, so it is expected to produce the
            // not-present warning and nothing else.
            Schema s = publishSchema(field("wBidPrice", forDouble()), field("Unknown", forString()));
            start(a, s);
            assertTrue(logged("Completed dictionary build"));
            assertTrue(logged("field 'Unknown' is not present in data dictionary"));
            a.processTuple(0, tuple(s, "wIssueSymbol", "IBM", "MdMsgType", 0, "wBidPrice", 3.5));
            // A fresh subscriber to source O2F receives the cached IBM message; fid 101 carries
            // wBidPrice 3.5, which shows the field was resolved through the fetched dictionary.
            assertEquals("25:3.5", new Sub("O2F", "IBM").msg(0).get(101));
        } finally {
            // Stopping here and not in stopAll ends the feed handler even when an assertion above
            // fails.
            feedHandler.stop();
        }
    }
}
