// Stands in for the MAMA library: a cached field of type String.
package com.wombat.mama;

public class MamaFieldCacheString extends MamaFieldCacheField {
    MamaFieldCacheString(MamaFieldDescriptor descriptor) { super(descriptor); }

    public String get() { return (String) value; }
}
