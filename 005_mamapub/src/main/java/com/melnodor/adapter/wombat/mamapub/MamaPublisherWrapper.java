package com.melnodor.adapter.wombat.mamapub;

import com.wombat.mama.MamaDQPublisher;

/** This class combines Mama Publisher and a flag of whether it is currently publishing */
public class MamaPublisherWrapper {

    private MamaDQPublisher publisher = null;
    /**
     * This flag is mutable and kept apart from the publisher reference, so publishing on a wrapper
     * can be switched off while its publisher is kept. There is no synchronization here.
     */
    private boolean isPublishing = false;

    /**
     * Both fields are taken as given, and either one can be replaced later through its setter.
     */
    public MamaPublisherWrapper(MamaDQPublisher publisher, boolean isPublishing) {
        super();
        this.publisher = publisher;
        this.isPublishing = isPublishing;

    }

    /**
     * @return the publisher
     */
    public MamaDQPublisher getPublisher() {
        return publisher;
    }

    /**
     * @param publisher the publisher to set
     */
    public void setPublisher(MamaDQPublisher publisher) {
        this.publisher = publisher;
    }

    /**
     * @return the isPublishing
     */
    public boolean isPublishing() {
        return isPublishing;
    }

    /**
     * @param isPublishing the isPublishing to set
     */
    public void setPublishing(boolean isPublishing) {
        this.isPublishing = isPublishing;
    }

}
