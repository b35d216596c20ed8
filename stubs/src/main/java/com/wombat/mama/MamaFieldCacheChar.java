// Stands in for the MAMA library: a cached field of type Char.
package com.wombat.mama;

public class MamaFieldCacheChar extends MamaFieldCacheField {
    MamaFieldCacheChar(MamaFieldDescriptor descriptor) { super(descriptor); }

    public char get() { return (Character) value; }
}
