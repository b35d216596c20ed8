// Stands in for the MAMA library: a cached field of type Int64.
package com.wombat.mama;

public class MamaFieldCacheInt64 extends MamaFieldCacheField {
    MamaFieldCacheInt64(MamaFieldDescriptor descriptor) { super(descriptor); }

    public long get() { return ((Number) value).longValue(); }
}
