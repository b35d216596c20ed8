// Stands in for the MAMA library: what a publisher manager hears, on its queue. onNewRequest comes
// for a symbol that has no publisher in the manager, onRequest for one that has; onRefresh comes for
// a refresh of a symbol that has a publisher. msgType is the request type: 0 subscribe, 1 snapshot,
// 2 refresh; subType the subscription type. Reply to request with MamaDQPublisher.sendReply.
package com.wombat.mama;

public class MamaDQPublisherManagerCallback {
    public void onCreate(MamaDQPublisherManager manager) {}

    /** Not raised by the in-process bus. */
    public void onError(MamaDQPublisherManager manager, int status, String errorText, MamaMsg msg) {}

    public void onNewRequest(MamaDQPublisherManager manager, String symbol, short subType, short msgType,
            MamaMsg request) {}

    public void onRequest(MamaDQPublisherManager manager, MamaDQPublisherManager.MamaPublishTopic topic,
            short subType, short msgType, MamaMsg request) {}

    public void onRefresh(MamaDQPublisherManager manager, MamaDQPublisherManager.MamaPublishTopic topic,
            short subType, short msgType, MamaMsg request) {}
}
