// Stands in for the MAMA library: a cached field of type Price.
package com.wombat.mama;

public class MamaFieldCachePrice extends MamaFieldCacheField {
    MamaFieldCachePrice(MamaFieldDescriptor descriptor) { super(descriptor); }

    public MamaPrice get() { return (MamaPrice) value; }
}
