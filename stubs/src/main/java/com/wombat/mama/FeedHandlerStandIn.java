// Stands in for a MAMA feed handler, as far as the adapters need one: it serves a dictionary file
// (format: see MamaDictionary) on a named source of a named transport of the in-process bus, by
// answering each request for the dictionary with it. Only code in the same process can reach it.
package com.wombat.mama;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class FeedHandlerStandIn {
    private final MamaDQPublisherManager manager = new MamaDQPublisherManager();
    private final MamaDispatcher dispatcher = new MamaDispatcher();
    private volatile MamaDQPublisher publisher;

    private FeedHandlerStandIn() {}

    /** Serves the dictionary file on the source of the transport until stop. */
    public static FeedHandlerStandIn start(String transportName, String source, String dictionaryFile) {
        MamaDictionary dictionary = new MamaDictionary();
        dictionary.populateFromFile(dictionaryFile);
        MamaMsg reply = new MamaMsg();
        reply.addU8(null, 1, (short) 1); // initial
        reply.addArrayString(null, MamaDictionary.LINES_FID, dictionary.lines());

        FeedHandlerStandIn handler = new FeedHandlerStandIn();
        MamaTransport transport = new MamaTransport();
        transport.create(transportName);
        MamaQueue queue = new MamaQueue();
        queue.setQueueName("feed_handler_" + source);
        handler.dispatcher.create(queue);
        handler.manager.create(transport, queue, new MamaDQPublisherManagerCallback() {
            @Override
            public void onRequest(MamaDQPublisherManager m, MamaDQPublisherManager.MamaPublishTopic topic,
                    short subType, short msgType, MamaMsg request) {
                MamaDQPublisher p = handler.publisher;
                if (p != null) {
                    p.sendReply(request, reply);
                }
            }
        }, source, "_MD");
        handler.publisher = handler.manager.createPublisher(MamaDictionary.SYMBOL, null);
        return handler;
    }

    public void stop() {
        manager.destroy();
        dispatcher.destroy();
    }

    /**
     * Arguments: [transport [source [dictionaryFile]]], by default internal, WOMBAT and
     * sample_config/mama_dictionary.txt. Serves the file, gets it back through a dictionary
     * subscription as the adapters do, and exits (status 1 if it did not come in 5 s).
     */
    public static void main(String[] args) throws InterruptedException {
        String transportName = args.length > 0 ? args[0] : "internal";
        String source = args.length > 1 ? args[1] : "WOMBAT";
        String file = args.length > 2 ? args[2] : "sample_config/mama_dictionary.txt";
        start(transportName, source, file);
        System.out.println("Serving " + file + " on source " + source + " of transport " + transportName);
        MamaSource src = new MamaSource();
        src.setTransport(new MamaTransport());
        src.getTransport().create(transportName);
        src.setSymbolNamespace(source);
        MamaQueue queue = new MamaQueue();
        new MamaDispatcher().create(queue);
        CountDownLatch complete = new CountDownLatch(1);
        MamaDictionary d = new MamaSubscription().createDictionarySubscription(new MamaDictionaryCallback() {
            public void onTimeout() {}
            public void onError(String message) { System.out.println(message); }
            public void onComplete() { complete.countDown(); }
        }, queue, src, 5, 0);
        boolean ok = complete.await(6, TimeUnit.SECONDS);
        System.out.println(ok ? "A dictionary subscription got " + d.getSize() + " fields" : "No dictionary came");
        System.exit(ok ? 0 : 1);
    }
}
