// Stands in for the MAMA library: a cached field of type Int16.
package com.wombat.mama;

public class MamaFieldCacheInt16 extends MamaFieldCacheField {
    MamaFieldCacheInt16(MamaFieldDescriptor descriptor) { super(descriptor); }

    public short get() { return ((Number) value).shortValue(); }
}
