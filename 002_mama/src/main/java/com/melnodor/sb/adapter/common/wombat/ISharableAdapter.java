/*
 * Lets MamaAdapterSharedObject find an adapter's group: the linked input adapter's name when there
 * is one, its own name otherwise.
 */
package com.melnodor.sb.adapter.common.wombat;

/**
 * Implemented by both MAMA adapters so that linked ones share one MamaAdapterSharedObject.
 */
public interface ISharableAdapter {
    /**
     * The name of the input adapter this adapter is linked with, or null when it is not linked.
     */
    public String getAdapterToLinkWith();

    public String getName();
}
