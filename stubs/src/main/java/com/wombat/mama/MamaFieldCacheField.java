// Stands in for the MAMA library: a cached field. The subclass follows the field's type: 3 and 26
// DateTime, 8 String, 9 Bool, 10 Char, 15 Uint8, 16 Int16, 18 Int32, 19 Uint32, 20 Int64,
// 21 Uint64, 25 Float64, 27 Price; other types are cached as this class.
package com.wombat.mama;

public class MamaFieldCacheField {
    private final MamaFieldDescriptor descriptor;
    Object value;

    MamaFieldCacheField(MamaFieldDescriptor descriptor) { this.descriptor = descriptor; }

    public MamaFieldDescriptor getDescriptor() { return descriptor; }

    static MamaFieldCacheField of(MamaFieldDescriptor d) {
        switch (d.getType()) {
            case 3:
            case 26: return new MamaFieldCacheDateTime(d);
            case 8: return new MamaFieldCacheString(d);
            case 9: return new MamaFieldCacheBool(d);
            case 10: return new MamaFieldCacheChar(d);
            case 15: return new MamaFieldCacheUint8(d);
            case 16: return new MamaFieldCacheInt16(d);
            case 18: return new MamaFieldCacheInt32(d);
            case 19: return new MamaFieldCacheUint32(d);
            case 20: return new MamaFieldCacheInt64(d);
            case 21: return new MamaFieldCacheUint64(d);
            case 25: return new MamaFieldCacheFloat64(d);
            case 27: return new MamaFieldCachePrice(d);
            default: return new MamaFieldCacheField(d);
        }
    }
}
