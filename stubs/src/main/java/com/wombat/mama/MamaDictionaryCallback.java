// Stands in for the MAMA library: the outcome of a dictionary subscription, run on its queue.
package com.wombat.mama;

public interface MamaDictionaryCallback {
    void onTimeout();

    void onError(String message);

    void onComplete();
}
