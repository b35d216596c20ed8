// Stands in for a MAMA feed handler, as far as the adapters need one: it serves a dictionary file
// (format: see MamaDictionary) on a named source of a named transport of the in-process bus, by
// answering each request for the dictionary with it. Only code in the same process can reach it.
package com.wombat.mama;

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
}
