/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb;

/** Thrown by a typed getter of a tuple field that is null. */
public class NullValueException extends TupleException {
    private static final long serialVersionUID = 1L;

    public NullValueException(String message) {
        super(message);
    }
}
