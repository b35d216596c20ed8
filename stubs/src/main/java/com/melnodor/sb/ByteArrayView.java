/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb;

import java.util.Arrays;

/** The value of a blob field. */
public class ByteArrayView {
    private final byte[] bytes;

    private ByteArrayView(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteArrayView makeView(byte[] bytes) {
        return new ByteArrayView(bytes);
    }

    /** The bytes themselves, not a copy. */
    public byte[] array() {
        return bytes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayView && Arrays.equals(((ByteArrayView) o).bytes, bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return "blob[" + bytes.length + "]";
    }
}
