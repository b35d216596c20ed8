// Stands in for the MAMA library: the in-process bus where publisher managers and subscriptions
// meet. A source's key is its transport's name and its namespace; a topic is a key and a symbol.
package com.wombat.mama;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

final class MamaBus {
    /** Runs request retries, timeouts and refreshes. */
    static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "MamaBus-timer");
        t.setDaemon(true);
        return t;
    });
    private static final Map<String, List<MamaDQPublisherManager>> managers = new HashMap<>();
    private static final Map<String, Set<MamaSubscription>> subscribers = new HashMap<>();

    private MamaBus() {}

    static String key(MamaTransport transport, String namespace) {
        return transport.getName() + "\n" + namespace;
    }

    static String topic(String key, String symbol) { return key + "\n" + symbol; }

    static synchronized void addManager(String key, MamaDQPublisherManager manager) {
        managers.computeIfAbsent(key, k -> new ArrayList<>()).add(manager);
    }

    static synchronized void removeManager(String key, MamaDQPublisherManager manager) {
        List<MamaDQPublisherManager> list = managers.get(key);
        if (list != null) {
            list.remove(manager);
        }
    }

    static synchronized List<MamaDQPublisherManager> managers(String key) {
        return new ArrayList<>(managers.getOrDefault(key, List.of()));
    }

    static synchronized void subscribe(String topic, MamaSubscription subscription) {
        subscribers.computeIfAbsent(topic, k -> new LinkedHashSet<>()).add(subscription);
    }

    static synchronized void unsubscribe(String topic, MamaSubscription subscription) {
        Set<MamaSubscription> set = subscribers.get(topic);
        if (set != null && set.remove(subscription) && set.isEmpty()) {
            subscribers.remove(topic);
        }
    }

    static synchronized List<MamaSubscription> subscribers(String topic) {
        return new ArrayList<>(subscribers.getOrDefault(topic, Set.of()));
    }
}
