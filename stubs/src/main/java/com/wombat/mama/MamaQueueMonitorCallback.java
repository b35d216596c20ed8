// Stands in for the MAMA library: told when a queue's backlog crosses its watermarks.
package com.wombat.mama;

public interface MamaQueueMonitorCallback {
    void onHighWatermarkExceeded(MamaQueue queue, long size);

    void onLowWatermark(MamaQueue queue, long size);
}
