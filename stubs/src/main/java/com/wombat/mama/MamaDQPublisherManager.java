// Stands in for the MAMA library: publishes the symbols of one source (transport name and
// namespace). It hears the requests of the source's subscriptions on its queue, and makes a
// publisher per symbol.
package com.wombat.mama;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MamaDQPublisherManager {
    public static class MamaPublishTopic {
        private final String symbol;

        MamaPublishTopic(String symbol) { this.symbol = symbol; }

        public String getSymbol() { return symbol; }
    }

    private final Map<String, MamaPublishTopic> topics = new ConcurrentHashMap<>();
    private String key;
    private MamaQueue queue;
    private MamaDQPublisherManagerCallback callback;
    private volatile boolean active;

    public void create(MamaTransport transport, MamaQueue queue, MamaDQPublisherManagerCallback callback,
            String source, String root) {
        this.key = MamaBus.key(transport, source);
        this.queue = queue;
        this.callback = callback;
        active = true;
        MamaBus.addManager(key, this);
        queue.enqueue(() -> {
            if (active) callback.onCreate(this);
        });
    }

    /** root and cache play no part on the in-process bus. */
    public MamaDQPublisher createPublisher(String symbol, Object cache) {
        topics.put(symbol, new MamaPublishTopic(symbol));
        return new MamaDQPublisher(MamaBus.topic(key, symbol));
    }

    public void destroyPublisher(String symbol) { topics.remove(symbol); }

    public void destroy() {
        active = false;
        topics.clear();
        MamaBus.removeManager(key, this);
    }

    void request(String symbol, short subType, short msgType, MamaMsg request) {
        queue.enqueue(() -> {
            if (!active) {
                return;
            }
            MamaPublishTopic topic = topics.get(symbol);
            if (msgType == MamaSubscription.REFRESH) {
                if (topic != null) callback.onRefresh(this, topic, subType, msgType, request);
            } else if (topic == null) {
                callback.onNewRequest(this, symbol, subType, msgType, request);
            } else {
                callback.onRequest(this, topic, subType, msgType, request);
            }
        });
    }
}
