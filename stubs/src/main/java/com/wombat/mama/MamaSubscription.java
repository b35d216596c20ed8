// Stands in for the MAMA library: a subscription to a symbol of a source. It calls onCreate, then
// sends a request for the symbol to every publisher manager of the source. The reply to its request
// (the initial image) and the publishers' later sends of the symbol reach onMsg, as copies, on the
// subscription's queue. With requiresInitial (the default), or for a snapshot, the request is sent
// again every timeout seconds until a reply comes; after retries + 1 timeouts without one: onError
// with status TIMEOUT (5), Mama.getLastErrorCode() 1, and no more delivery. A live subscription
// sends the publisher managers a refresh request every "mama.refresh.millis" (system property,
// default 30000) milliseconds. A snapshot takes the reply only. Request types handed to the
// publisher manager's callback: 0 subscribe, 1 snapshot, 2 refresh.
package com.wombat.mama;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import java.util.concurrent.ScheduledFuture;

public class MamaSubscription {
    static final short SUBSCRIBE = 0;
    static final short SNAPSHOT = 1;
    static final short REFRESH = 2;

    private double timeout = 10;
    private int retries = 2;
    private boolean requiresInitial = true;
    private short type;
    private MamaSubscriptionCallback callback;
    private MamaQueue queue;
    private String symbol;
    private String key;
    private boolean snapshot;
    private boolean gotInitial;
    private int attempts;
    private volatile boolean closed;
    private volatile boolean destroyed;
    private ScheduledFuture<?> requests;
    private ScheduledFuture<?> refreshes;

    public void setTimeout(double seconds) { timeout = seconds; }

    public void setRetries(int retries) { this.retries = retries; }

    public void setRequiresInitial(boolean requiresInitial) { this.requiresInitial = requiresInitial; }

    public void setSubscriptionType(short type) { this.type = type; }

    public void setRecoverGaps(boolean recover) {
        // The in-process bus has no gaps to recover.
    }

    /** The symbol as subscribed. */
    public String getSymbol() { return symbol; }

    public void createSubscription(MamaSubscriptionCallback callback, MamaQueue queue, MamaSource source,
            String symbol, Object closure) {
        // The closure is dropped in this stub, whereas OpenMAMA keeps it with the subscription for
        // later retrieval.
        create(callback, queue, source, symbol, false);
    }

    public void createSnapshotSubscription(MamaSubscriptionCallback callback, MamaQueue queue, MamaSource source,
            String symbol, Object closure) {
        create(callback, queue, source, symbol, true);
    }

    /** Returns the dictionary that a reply from the source's dictionary server fills, then onComplete. */
    public MamaDictionary createDictionarySubscription(MamaDictionaryCallback done, MamaQueue queue,
            MamaSource source, double timeout, int retries) {
        MamaDictionary dictionary = new MamaDictionary();
        setTimeout(timeout);
        setRetries(retries);
        create(new MamaSubscriptionCallback() {
            public void onMsg(MamaSubscription s, MamaMsg msg) {
                MamaMsg.F f = msg.field(MamaDictionary.LINES_FID);
                if (f == null || !(f.value() instanceof String[])) {
                    done.onError("the reply carries no dictionary");
                    return;
                }
                try {
                    dictionary.load((String[]) f.value(), "dictionary reply");
                } catch (MamaException e) {
                    done.onError(e.getMessage());
                    return;
                }
                done.onComplete();
            }

            public void onError(MamaSubscription s, short status, int platformError, String subject, Exception e) {
                done.onTimeout();
            }

            public void onCreate(MamaSubscription s) {}
            public void onQuality(MamaSubscription s, short quality, short cause, Object platformInfo) {}
            public void onGap(MamaSubscription s) {}
            public void onRecapRequest(MamaSubscription s) {}
        }, queue, source, MamaDictionary.SYMBOL, true);
        return dictionary;
    }

    private synchronized void create(MamaSubscriptionCallback callback, MamaQueue queue, MamaSource source,
            String symbol, boolean snapshot) {
        this.callback = callback;
        this.queue = queue;
        this.symbol = symbol;
        this.snapshot = snapshot;
        key = MamaBus.key(source.getTransport(), source.getSymbolNamespace());
        queue.enqueue(() -> {
            if (!destroyed) callback.onCreate(this);
        });
        if (!snapshot) {
            MamaBus.subscribe(MamaBus.topic(key, symbol), this);
            long every = Long.getLong("mama.refresh.millis", 30000);
            refreshes = MamaBus.TIMER.scheduleAtFixedRate(() -> request(REFRESH), every, every, MILLISECONDS);
        }
        long delay = source.getTransport().requestDelayMillis();
        if (snapshot || requiresInitial) {
            long period = Math.max(1, Math.round(timeout * 1000));
            requests = MamaBus.TIMER.scheduleAtFixedRate(this::attempt, delay, period, MILLISECONDS);
        } else {
            MamaBus.TIMER.schedule(() -> request(SUBSCRIBE), delay, MILLISECONDS);
        }
    }

    private void request(short requestType) {
        if (closed) {
            return;
        }
        MamaMsg request = new MamaMsg();
        request.replyTo = this;
        for (MamaDQPublisherManager manager : MamaBus.managers(key)) {
            manager.request(symbol, type, requestType, request);
        }
    }

    private synchronized void attempt() {
        if (closed || gotInitial) {
            requests.cancel(false);
        } else if (attempts++ <= retries) {
            request(snapshot ? SNAPSHOT : SUBSCRIBE);
        } else {
            close();
            String text = "no initial message for " + symbol + " within " + timeout + " s x " + (retries + 1);
            Mama.setLastError(1, text);
            queue.enqueue(() -> {
                if (!destroyed) {
                    callback.onError(this, MamaMsgStatus.TIMEOUT, 0, symbol, new MamaException(text));
                }
            });
        }
    }

    /** Queues msg (the caller's own copy) for onMsg; reply is true for the answer to a request. */
    synchronized void deliver(MamaMsg msg, boolean reply) {
        if (closed) {
            return;
        }
        if (reply) {
            gotInitial = true;
            if (snapshot) {
                close();
            }
        }
        queue.enqueue(() -> {
            if (!destroyed) callback.onMsg(this, msg);
        });
    }

    private synchronized void close() {
        closed = true;
        if (requests != null) requests.cancel(false);
        if (refreshes != null) refreshes.cancel(false);
        if (key != null) MamaBus.unsubscribe(MamaBus.topic(key, symbol), this);
    }

    /** No callback of this subscription runs after this, not even one already queued. */
    public void destroy() {
        destroyed = true;
        close();
    }

    public void destroyEx() { destroy(); }
}
