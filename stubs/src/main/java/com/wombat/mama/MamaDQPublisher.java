// Stands in for the MAMA library: publishes one symbol. Each subscription gets its own copy of what
// is sent, with the status field (fid 2, u8) set to the publisher's status when the message has none.
package com.wombat.mama;

public class MamaDQPublisher {
    private final String topic;
    private volatile boolean destroyed;
    private volatile int status;

    MamaDQPublisher(String topic) { this.topic = topic; }

    public void setSenderId(long senderId) {
        // One process, one sender: nothing reads it on the in-process bus.
    }

    public void setStatus(int status) { this.status = status; }

    private MamaMsg copyOf(MamaMsg msg) {
        MamaMsg copy = new MamaMsg();
        copy.copy(msg);
        if (copy.field(2) == null) {
            copy.addU8(null, 2, (short) status);
        }
        return copy;
    }

    /** To every live subscription of the symbol. */
    public void send(MamaMsg msg) {
        if (!destroyed) {
            for (MamaSubscription s : MamaBus.subscribers(topic)) {
                s.deliver(copyOf(msg), false);
            }
        }
    }

    /** To the subscription that sent the request only. */
    public void sendReply(MamaMsg request, MamaMsg msg) {
        if (!destroyed && request.replyTo != null) {
            request.replyTo.deliver(copyOf(msg), true);
        }
    }

    public void destroy() { destroyed = true; }
}
