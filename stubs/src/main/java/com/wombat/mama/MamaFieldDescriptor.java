// Stands in for the MAMA library: a dictionary entry (fid, name, type code) and the type names.
package com.wombat.mama;

import java.util.HashMap;
import java.util.Map;

public class MamaFieldDescriptor {
    private static final Map<Integer, String> TYPE_NAMES = new HashMap<>();

    static {
        String[] t = ("1 MSG 3 DATETIME 7 OPAQUE 8 STRING 9 BOOL 10 CHAR 14 I8 15 U8 16 I16 17 U16 18 I32 19 U32"
                + " 20 I64 21 U64 24 F32 25 F64 26 TIME 27 PRICE 34 VECTOR_I8 35 VECTOR_U8 36 VECTOR_I16"
                + " 37 VECTOR_U16 38 VECTOR_I32 39 VECTOR_U32 40 VECTOR_I64 41 VECTOR_U64 44 VECTOR_F32"
                + " 45 VECTOR_F64 46 VECTOR_STRING 47 VECTOR_MSG").split(" ");
        for (int i = 0; i < t.length; i += 2) {
            TYPE_NAMES.put(Integer.parseInt(t[i]), t[i + 1]);
        }
    }

    private final int fid;
    private final short type;
    private final String name;

    MamaFieldDescriptor(int fid, short type, String name) {
        this.fid = fid;
        this.type = type;
        this.name = name;
    }

    public int getFid() { return fid; }

    public short getType() { return type; }

    public String getName() { return name; }

    public static String getTypeName(short type) { return TYPE_NAMES.getOrDefault((int) type, "UNKNOWN"); }

    @Override
    public String toString() { return fid + " " + name + " " + type; }
}
