// Stands in for the MAMA library: thrown when a message has no field with the asked fid.
package com.wombat.mama;

public class MamaFieldNotFoundException extends MamaException {
    public MamaFieldNotFoundException(int fid) { super("field not found: fid " + fid); }
}
