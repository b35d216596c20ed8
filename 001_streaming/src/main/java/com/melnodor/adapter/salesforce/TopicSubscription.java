/*
 * Keeps the channel and the exact listener LongPollClient.subscribe registered, so cancel removes
 * that listener and no other, while the channel's other listeners keep receiving.
 */
package com.melnodor.adapter.salesforce;

import org.cometd.bayeux.client.ClientSessionChannel;

/**
 * A live subscription to a topic's channel, made by LongPollClient.subscribe.
 */
public class TopicSubscription {
    private final ClientSessionChannel channel;
    private final ClientSessionChannel.MessageListener listener;

    public TopicSubscription(ClientSessionChannel channel, ClientSessionChannel.MessageListener listener) {
        this.channel = channel;
        this.listener = listener;
    }

    /** Unsubscribes from the topic's channel. */
    public void cancel() {
        channel.unsubscribe(listener);
    }
}
