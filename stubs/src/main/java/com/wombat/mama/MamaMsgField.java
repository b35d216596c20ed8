// Stands in for the MAMA library: one field of a message, as MamaMsg.iterateFields hands it out.
// The typed getters read the value; numbers convert between widths.
package com.wombat.mama;

public class MamaMsgField {
    private final MamaMsg.F f;
    private final MamaDictionary dictionary;

    MamaMsgField(MamaMsg.F f, MamaDictionary dictionary) {
        this.f = f;
        this.dictionary = dictionary;
    }

    public int getFid() { return f.fid(); }

    public short getType() { return f.type(); }

    public String getTypeName() { return MamaFieldDescriptor.getTypeName(f.type()); }

    /** The name it was added with, else the dictionary's name for the fid, else null. */
    public String getName() {
        if (f.name() != null || dictionary == null) {
            return f.name();
        }
        MamaFieldDescriptor fd = dictionary.getFieldByFid(f.fid());
        return fd == null ? null : fd.getName();
    }

    private Number num() { return (Number) f.value(); }

    public byte getI8() { return num().byteValue(); }
    public short getU8() { return num().shortValue(); }
    public short getI16() { return num().shortValue(); }
    public int getU16() { return num().intValue(); }
    public int getI32() { return num().intValue(); }
    public long getU32() { return num().longValue(); }
    public long getI64() { return num().longValue(); }
    public long getU64() { return num().longValue(); }
    public float getF32() { return num().floatValue(); }
    public double getF64() { return num().doubleValue(); }
    public boolean getBoolean() { return (Boolean) f.value(); }
    public char getChar() { return (Character) f.value(); }
    public String getString() { return (String) f.value(); }
    public byte[] getOpaque() { return (byte[]) f.value(); }
    public MamaDateTime getDateTime() { return (MamaDateTime) f.value(); }
    public MamaPrice getPrice() { return (MamaPrice) f.value(); }
    public MamaMsg getMsg() { return (MamaMsg) f.value(); }
    public byte[] getArrayI8() { return (byte[]) f.value(); }
    public short[] getArrayU8() { return (short[]) f.value(); }
    public short[] getArrayI16() { return (short[]) f.value(); }
    public int[] getArrayU16() { return (int[]) f.value(); }
    public int[] getArrayI32() { return (int[]) f.value(); }
    public long[] getArrayU32() { return (long[]) f.value(); }
    public long[] getArrayI64() { return (long[]) f.value(); }
    public long[] getArrayU64() { return (long[]) f.value(); }
    public float[] getArrayF32() { return (float[]) f.value(); }
    public double[] getArrayF64() { return (double[]) f.value(); }
    public String[] getArrayString() { return (String[]) f.value(); }
    public MamaMsg[] getArrayMsg() { return (MamaMsg[]) f.value(); }
}
