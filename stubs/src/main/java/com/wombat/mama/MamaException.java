// Stands in for the MAMA library: its unchecked error.
package com.wombat.mama;

public class MamaException extends RuntimeException {
    public MamaException(String message) { super(message); }
}
