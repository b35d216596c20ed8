/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;

public class ResourceNotFoundException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public ResourceNotFoundException(String message) {
        super(message);
    }
}
