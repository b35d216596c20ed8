// Stands in for the MAMA library: a cached field of type DateTime.
package com.wombat.mama;

public class MamaFieldCacheDateTime extends MamaFieldCacheField {
    MamaFieldCacheDateTime(MamaFieldDescriptor descriptor) { super(descriptor); }

    public MamaDateTime get() { return (MamaDateTime) value; }
}
