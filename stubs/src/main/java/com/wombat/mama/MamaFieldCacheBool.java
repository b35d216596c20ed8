// Stands in for the MAMA library: a cached field of type Bool.
package com.wombat.mama;

public class MamaFieldCacheBool extends MamaFieldCacheField {
    MamaFieldCacheBool(MamaFieldDescriptor descriptor) { super(descriptor); }

    public boolean get() { return (Boolean) value; }
}
