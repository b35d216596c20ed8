// Stands in for the MAMA library: a cached field of type Int32.
package com.wombat.mama;

public class MamaFieldCacheInt32 extends MamaFieldCacheField {
    MamaFieldCacheInt32(MamaFieldDescriptor descriptor) { super(descriptor); }

    public int get() { return ((Number) value).intValue(); }
}
