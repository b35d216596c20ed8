// Stands in for the MAMA library: a cached field of type Uint32.
package com.wombat.mama;

public class MamaFieldCacheUint32 extends MamaFieldCacheField {
    MamaFieldCacheUint32(MamaFieldDescriptor descriptor) { super(descriptor); }

    public long get() { return ((Number) value).longValue(); }
}
