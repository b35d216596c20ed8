/*
 * Lets helpers emit data tuples and report through the adapter's log and status manager.
 */
package com.melnodor.adapter.salesforce.streaming;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.ILogStatusManager;

public interface ISalesforceStreaming {
    void sendDataOutput(Tuple t);

    ILogStatusManager getLogStatusManager();
}
