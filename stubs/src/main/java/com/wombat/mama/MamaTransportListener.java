// Stands in for the MAMA library: transport events. The in-process bus never loses its connection,
// so it never raises them.
package com.wombat.mama;

public interface MamaTransportListener {
    void onDisconnect(short cause, Object platformInfo);

    void onReconnect(short cause, Object platformInfo);

    void onQuality(short cause, Object platformInfo);
}
