// Stands in for the MAMA library: a cached field of type Float64.
package com.wombat.mama;

public class MamaFieldCacheFloat64 extends MamaFieldCacheField {
    MamaFieldCacheFloat64(MamaFieldDescriptor descriptor) { super(descriptor); }

    public double get() { return ((Number) value).doubleValue(); }
}
