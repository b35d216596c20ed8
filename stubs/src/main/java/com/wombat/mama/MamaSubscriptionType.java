// Stands in for the MAMA library: subscription types (a subscription is type 0, normal, unless set).
package com.wombat.mama;

public final class MamaSubscriptionType {
    public static final short GROUP = 1;

    private MamaSubscriptionType() {}
}
