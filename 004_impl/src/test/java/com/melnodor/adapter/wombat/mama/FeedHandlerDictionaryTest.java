/*
 * Starts FeedHandlerStandIn with fh, WOMBAT and the test dictionary, and points an adapter at it
 * with the dictionary loaded from the feed handler. It waits for the first tuple, the initial
 * image the publisher answers the subscription with. It then sends a message with two fields that
 * the dictionary must name wStr and wPrice, and expects them in the second tuple.
 * Try-with-resources closes the host, adapters and publisher included, before the finally block
 * stops the feed handler, even when an assertion fails.
 */
package com.melnodor.adapter.wombat.mama;

import static com.melnodor.adapter.wombat.mama.Host.await;
import static com.melnodor.adapter.wombat.mama.Host.f;
import static com.melnodor.adapter.wombat.mama.Host.map;
import static com.melnodor.adapter.wombat.mama.Host.msg;
import static com.melnodor.adapter.wombat.mama.Host.row;
import static com.melnodor.sb.DataType.DOUBLE;
import static com.melnodor.sb.DataType.STRING;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnodor.adapter.wombat.mama.Host.Publisher;
import com.wombat.mama.FeedHandlerStandIn;
import com.wombat.mama.MamaPrice;

import org.junit.jupiter.api.Test;

/** Init with the dictionary from the feed handler; alone in its JVM, as the first dictionary there is kept. */
class FeedHandlerDictionaryTest {
    @Test
    void initTakesTheDictionaryFromTheFeedHandler() throws Exception {
        FeedHandlerStandIn feed = FeedHandlerStandIn.start("fh", "WOMBAT", Host.DICT);
        try (Host host = new Host()) {
            Publisher p = host.publisher("fh");
            WombatMamaInputAdapter a = host.adapter("fh", p, f("wStr", STRING), f("wPrice", DOUBLE));
            a.setLoadDictionaryFrom(WombatMamaInputAdapter.LOAD_FROM_FEEDHANDLER);
            a.setSymbol("A");
            host.start(a);
            await(a, 0, 1);
            p.send("A", msg(m -> {
                m.addString(null, 10, "tick");
                m.addPrice(null, 23, new MamaPrice(1.5));
            }));
            assertEquals(map("wStr", "tick", "wPrice", 1.5), row(await(a, 0, 2).get(1)));
        } finally {
            feed.stop();
        }
    }
}
