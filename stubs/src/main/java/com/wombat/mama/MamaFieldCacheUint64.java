// Stands in for the MAMA library: a cached field of type Uint64.
package com.wombat.mama;

public class MamaFieldCacheUint64 extends MamaFieldCacheField {
    MamaFieldCacheUint64(MamaFieldDescriptor descriptor) { super(descriptor); }

    public long get() { return ((Number) value).longValue(); }
}
