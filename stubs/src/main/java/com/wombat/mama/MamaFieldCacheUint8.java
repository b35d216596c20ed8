// Stands in for the MAMA library: a cached field of type Uint8.
package com.wombat.mama;

public class MamaFieldCacheUint8 extends MamaFieldCacheField {
    MamaFieldCacheUint8(MamaFieldDescriptor descriptor) { super(descriptor); }

    public short get() { return ((Number) value).shortValue(); }
}
