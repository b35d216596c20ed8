/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;

public class TypecheckException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public TypecheckException(String message) {
        super(message);
    }

    public TypecheckException(String location, String message) {
        super(location + ": " + message);
    }

    public TypecheckException(String location, Throwable cause) {
        super(location + ": " + cause.getMessage(), cause);
    }
}
