// Stands in for the MAMA library: a subscription's callbacks, run on the subscription's queue.
package com.wombat.mama;

public interface MamaSubscriptionCallback {
    void onCreate(MamaSubscription subscription);

    void onError(MamaSubscription subscription, short status, int platformError, String subject, Exception e);

    void onQuality(MamaSubscription subscription, short quality, short cause, Object platformInfo);

    void onGap(MamaSubscription subscription);

    void onRecapRequest(MamaSubscription subscription);

    void onMsg(MamaSubscription subscription, MamaMsg msg);
}
