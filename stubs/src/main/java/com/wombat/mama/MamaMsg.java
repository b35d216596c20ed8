// Stands in for the MAMA library: a message of typed fields keyed by fid. Adding a fid that is
// present replaces it; update adds a field that is absent. Values are copied in, so a message never
// shares state with what it was built from.
package com.wombat.mama;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MamaMsg {
    record F(int fid, short type, String name, Object value) {}

    private final Map<Integer, F> fields = new LinkedHashMap<>();
    /** Set on a request: the subscription that a reply to it goes to. */
    MamaSubscription replyTo;

    private void put(String name, int fid, int type, Object value) {
        fields.put(fid, new F(fid, (short) type, name, copyOf(value)));
    }

    F field(int fid) { return fields.get(fid); }

    List<F> fieldList() { return new ArrayList<>(fields.values()); }

    /** The field as an int, 0 when it is absent or not a number. */
    int intField(int fid) {
        F f = fields.get(fid);
        return f != null && f.value() instanceof Number ? ((Number) f.value()).intValue() : 0;
    }

    static Object copyOf(Object v) {
        if (v instanceof MamaMsg) {
            MamaMsg m = new MamaMsg();
            m.copy((MamaMsg) v);
            return m;
        }
        if (v instanceof MamaDateTime) {
            MamaDateTime t = new MamaDateTime();
            t.setEpochTimeMilliseconds(((MamaDateTime) v).getEpochTimeMilliseconds());
            return t;
        }
        if (v instanceof MamaPrice) return new MamaPrice(((MamaPrice) v).getValue());
        if (v == null || !v.getClass().isArray()) return v;
        int n = Array.getLength(v);
        Object a = Array.newInstance(v.getClass().getComponentType(), n);
        for (int i = 0; i < n; i++) {
            Array.set(a, i, copyOf(Array.get(v, i)));
        }
        return a;
    }

    /** Makes this message a deep copy of the other. */
    public void copy(MamaMsg other) {
        fields.clear();
        for (F f : other.fieldList()) {
            put(f.name(), f.fid(), f.type(), f.value());
        }
    }

    public void destroy() { fields.clear(); }

    public void iterateFields(MamaMsgFieldIterator iterator, MamaDictionary dictionary, Object closure) {
        for (F f : fieldList()) {
            iterator.onField(this, new MamaMsgField(f, dictionary), dictionary, closure);
        }
    }

    public String getAsString(int fid, MamaDictionary dictionary) {
        F f = fields.get(fid);
        if (f == null) {
            throw new MamaFieldNotFoundException(fid);
        }
        return valueString(f.value());
    }

    static String valueString(Object v) {
        String s = Arrays.deepToString(new Object[] {v}); // also spells out arrays
        return s.substring(1, s.length() - 1);
    }

    /** Fields in the order added, e.g. {MdMsgType[1]=1, 22=80.5}; a field added with a name shows it. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (F f : fieldList()) {
            if (sb.length() > 1) sb.append(", ");
            sb.append(f.name() == null ? String.valueOf(f.fid()) : f.name() + "[" + f.fid() + "]");
            sb.append('=').append(valueString(f.value()));
        }
        return sb.append('}').toString();
    }

    // The in-process bus delivers every message once and in order.
    public boolean getIsOutOfSequence() { return false; }
    /**
     * These delivery flags are fixed at false in this stub, unlike OpenMAMA, where they report
     * what the transport saw for this message.
     */
    public boolean getIsDefinitelyDelayed() { return false; }
    public boolean getIsDefinitelyDuplicate() { return false; }
    public boolean getIsPossiblyDelayed() { return false; }
    public boolean getIsPossiblyDuplicate() { return false; }

    // Scalars. Type codes: 1 message, 7 opaque, 8 string, 9 bool, 10 char, 14 i8, 15 u8, 16 i16,
    // 17 u16, 18 i32, 19 u32, 20 i64, 21 u64, 24 f32, 25 f64, 26 time, 27 price.
    public void addMsg(String name, int fid, MamaMsg v) { put(name, fid, 1, v); }
    public void addOpaque(String name, int fid, byte[] v) { put(name, fid, 7, v); }
    public void addString(String name, int fid, String v) { put(name, fid, 8, v); }
    public void addBool(String name, int fid, boolean v) { put(name, fid, 9, v); }
    public void addBoolean(String name, int fid, boolean v) { put(name, fid, 9, v); }
    public void addChar(String name, int fid, char v) { put(name, fid, 10, v); }
    public void addI8(String name, int fid, byte v) { put(name, fid, 14, v); }
    public void addU8(String name, int fid, short v) { put(name, fid, 15, v); }
    public void addI16(String name, int fid, short v) { put(name, fid, 16, v); }
    public void addU16(String name, int fid, int v) { put(name, fid, 17, v); }
    public void addI32(String name, int fid, int v) { put(name, fid, 18, v); }
    public void addU32(String name, int fid, long v) { put(name, fid, 19, v); }
    public void addI64(String name, int fid, long v) { put(name, fid, 20, v); }
    public void addU64(String name, int fid, long v) { put(name, fid, 21, v); }
    public void addF32(String name, int fid, float v) { put(name, fid, 24, v); }
    public void addF64(String name, int fid, double v) { put(name, fid, 25, v); }
    public void addDateTime(String name, int fid, MamaDateTime v) { put(name, fid, 26, v); }
    public void addPrice(String name, int fid, MamaPrice v) { put(name, fid, 27, v); }

    public void updateString(String name, int fid, String v) { addString(name, fid, v); }
    public void updateBoolean(String name, int fid, boolean v) { addBool(name, fid, v); }
    public void updateChar(String name, int fid, char v) { addChar(name, fid, v); }
    public void updateU8(String name, int fid, short v) { addU8(name, fid, v); }
    public void updateI16(String name, int fid, short v) { addI16(name, fid, v); }
    public void updateI32(String name, int fid, int v) { addI32(name, fid, v); }
    public void updateU32(String name, int fid, long v) { addU32(name, fid, v); }
    public void updateI64(String name, int fid, long v) { addI64(name, fid, v); }
    public void updateU64(String name, int fid, long v) { addU64(name, fid, v); }
    public void updateF64(String name, int fid, double v) { addF64(name, fid, v); }
    public void updateDateTime(String name, int fid, MamaDateTime v) { addDateTime(name, fid, v); }
    public void updatePrice(String name, int fid, MamaPrice v) { addPrice(name, fid, v); }

    // Arrays: 34 i8, 35 u8, 36 i16, 37 u16, 38 i32, 39 u32, 40 i64, 41 u64, 44 f32, 45 f64,
    // 46 string, 47 message.
    public void addArrayI8(String name, int fid, byte[] v) { put(name, fid, 34, v); }
    public void addArrayU8(String name, int fid, short[] v) { put(name, fid, 35, v); }
    public void addArrayI16(String name, int fid, short[] v) { put(name, fid, 36, v); }
    public void addArrayU16(String name, int fid, int[] v) { put(name, fid, 37, v); }
    public void addArrayI32(String name, int fid, int[] v) { put(name, fid, 38, v); }
    public void addArrayU32(String name, int fid, long[] v) { put(name, fid, 39, v); }
    public void addArrayI64(String name, int fid, long[] v) { put(name, fid, 40, v); }
    public void addArrayU64(String name, int fid, long[] v) { put(name, fid, 41, v); }
    public void addArrayF32(String name, int fid, float[] v) { put(name, fid, 44, v); }
    public void addArrayF64(String name, int fid, double[] v) { put(name, fid, 45, v); }
    public void addArrayString(String name, int fid, String[] v) { put(name, fid, 46, v); }

    public void addArrayMsgWithLength(String name, int fid, MamaMsg[] v, int length) {
        put(name, fid, 47, Arrays.copyOf(v, length));
    }

    // try: fills the holder and answers true when the descriptor's fid is present with a value of
    // that kind (a number for the numeric holders; a price counts as a number).
    private Object value(MamaFieldDescriptor fd) {
        F f = fields.get(fd.getFid());
        Object v = f == null ? null : f.value();
        return v instanceof MamaPrice ? (Object) ((MamaPrice) v).getValue() : v;
    }

    private Number number(MamaFieldDescriptor fd) {
        Object v = value(fd);
        return v instanceof Number ? (Number) v : null;
    }

    public boolean tryU8(MamaFieldDescriptor fd, MamaShort h) {
        Number n = number(fd);
        if (n != null) h.setValue(n.shortValue());
        return n != null;
    }

    public boolean tryI16(MamaFieldDescriptor fd, MamaShort h) { return tryU8(fd, h); }

    public boolean tryI32(MamaFieldDescriptor fd, MamaInteger h) {
        Number n = number(fd);
        if (n != null) h.setValue(n.intValue());
        return n != null;
    }

    public boolean tryI64(MamaFieldDescriptor fd, MamaLong h) {
        Number n = number(fd);
        if (n != null) h.setValue(n.longValue());
        return n != null;
    }

    public boolean tryU32(MamaFieldDescriptor fd, MamaLong h) { return tryI64(fd, h); }
    public boolean tryU64(MamaFieldDescriptor fd, MamaLong h) { return tryI64(fd, h); }

    public boolean tryF64(MamaFieldDescriptor fd, MamaDouble h) {
        Number n = number(fd);
        if (n != null) h.setValue(n.doubleValue());
        return n != null;
    }

    public boolean tryPrice(MamaFieldDescriptor fd, MamaPrice h) {
        Number n = number(fd);
        if (n != null) h.setValue(n.doubleValue());
        return n != null;
    }

    public boolean tryString(MamaFieldDescriptor fd, MamaString h) {
        Object v = value(fd);
        boolean ok = v != null && !v.getClass().isArray() && !(v instanceof MamaMsg);
        if (ok) h.setValue(valueString(v));
        return ok;
    }

    public boolean tryBoolean(MamaFieldDescriptor fd, MamaBoolean h) {
        Object v = value(fd);
        if (v instanceof Boolean) h.setValue((Boolean) v);
        return v instanceof Boolean;
    }

    public boolean tryChar(MamaFieldDescriptor fd, MamaChar h) {
        Object v = value(fd);
        if (v instanceof Character) h.setValue((Character) v);
        return v instanceof Character;
    }

    public boolean tryDateTime(MamaFieldDescriptor fd, MamaDateTime h) {
        Object v = value(fd);
        if (v instanceof MamaDateTime) h.setEpochTimeMilliseconds(((MamaDateTime) v).getEpochTimeMilliseconds());
        return v instanceof MamaDateTime;
    }
}
