/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Typed values of a schema's fields; a field that was never set, or was set to null, is null. */
public class Tuple {
    private final Schema schema;
    private final Object[] values;

    Tuple(Schema schema) {
        this.schema = schema;
        this.values = new Object[schema.getFieldCount()];
    }

    public Schema getSchema() {
        return schema;
    }

    private int index(String name) throws TupleException {
        int i = schema.indexOf(name);
        if (i < 0) {
            throw new TupleException("no field '" + name + "' in schema " + schema);
        }
        return i;
    }

    private int index(Schema.Field field) throws TupleException {
        return index(field.getName());
    }

    private Object value(int i) throws NullValueException {
        if (values[i] == null) {
            throw new NullValueException("field '" + schema.fields().get(i).getName() + "' is null");
        }
        return values[i];
    }

    /** Stores v in field i after checking, and where lossless widening, its type. */
    private void put(int i, Object v) throws TupleException {
        if (i < 0 || i >= values.length) {
            throw new TupleException("no field " + i + " in schema " + schema);
        }
        Schema.Field f = schema.fields().get(i);
        Object stored = v;
        if (v != null) {
            switch (f.getDataType()) {
                case BOOL: stored = v instanceof Boolean ? v : null; break;
                case INT: stored = v instanceof Integer || v instanceof Short || v instanceof Byte ? ((Number) v).intValue() : null; break;
                case LONG: stored = v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte ? ((Number) v).longValue() : null; break;
                case DOUBLE: stored = v instanceof Number ? ((Number) v).doubleValue() : null; break;
                case STRING: stored = v instanceof String ? v : null; break;
                case TIMESTAMP: stored = v instanceof Timestamp ? v : null; break;
                case BLOB: stored = v instanceof ByteArrayView ? v : null; break;
                case TUPLE: stored = v instanceof Tuple ? v : null; break;
                case LIST: stored = v instanceof List ? new ArrayList<>((List<?>) v) : null; break;
                default: stored = v;
            }
            if (stored == null) {
                throw new TupleException("a " + v.getClass().getSimpleName() + " can't go to field " + f);
            }
        }
        values[i] = stored;
    }

    public void setField(int index, Object v) throws TupleException {
        put(index, v);
    }

    public void setField(String name, Object v) throws TupleException {
        put(index(name), v);
    }

    public void setField(Schema.Field field, Object v) throws TupleException {
        put(index(field), v);
    }

    public void setString(String name, String v) throws TupleException {
        put(index(name), v);
    }

    public void setString(Schema.Field field, String v) throws TupleException {
        put(index(field), v);
    }

    public void setInt(String name, int v) throws TupleException {
        put(index(name), v);
    }

    public void setInt(Schema.Field field, int v) throws TupleException {
        put(index(field), v);
    }

    public void setLong(String name, long v) throws TupleException {
        put(index(name), v);
    }

    public void setLong(Schema.Field field, long v) throws TupleException {
        put(index(field), v);
    }

    public void setDouble(Schema.Field field, double v) throws TupleException {
        put(index(field), v);
    }

    public void setBoolean(Schema.Field field, boolean v) throws TupleException {
        put(index(field), v);
    }

    public void setTimestamp(String name, Timestamp v) throws TupleException {
        put(index(name), v);
    }

    public void setTimestamp(Schema.Field field, Timestamp v) throws TupleException {
        put(index(field), v);
    }

    public void setBlobBuffer(Schema.Field field, ByteArrayView v) throws TupleException {
        put(index(field), v);
    }

    /** Keeps the given tuple itself, so filling it later shows in this one. */
    public void setTuple(Schema.Field field, Tuple v) throws TupleException {
        values[index(field)] = v;
    }

    public void setList(Schema.Field field, List<?> v) throws TupleException {
        put(index(field), v);
    }

    public void setNull(String name) throws TupleException {
        values[index(name)] = null;
    }

    /** Sets every field to null. */
    public void clear() {
        Arrays.fill(values, null);
    }

    public boolean isNull(String name) throws TupleException {
        return values[index(name)] == null;
    }

    public boolean isNull(Schema.Field field) throws TupleException {
        return values[index(field)] == null;
    }

    /** The value, or null; never throws for a null field. */
    public Object getField(String name) throws TupleException {
        return values[index(name)];
    }

    public Object getField(Schema.Field field) throws TupleException {
        return values[index(field)];
    }

    public Object getField(int index) {
        return values[index];
    }

    public String getString(String name) throws TupleException {
        return getString(schema.getField(name));
    }

    public String getString(Schema.Field field) throws TupleException {
        return (String) typed(field, DataType.STRING);
    }

    public int getInt(Schema.Field field) throws TupleException {
        return (Integer) typed(field, DataType.INT);
    }

    public long getLong(String name) throws TupleException {
        return getLong(schema.getField(name));
    }

    public long getLong(Schema.Field field) throws TupleException {
        return (Long) typed(field, DataType.LONG);
    }

    public double getDouble(Schema.Field field) throws TupleException {
        return (Double) typed(field, DataType.DOUBLE);
    }

    public boolean getBoolean(Schema.Field field) throws TupleException {
        return (Boolean) typed(field, DataType.BOOL);
    }

    public Timestamp getTimestamp(Schema.Field field) throws TupleException {
        return (Timestamp) typed(field, DataType.TIMESTAMP);
    }

    public ByteArrayView getBlobBuffer(Schema.Field field) throws TupleException {
        return (ByteArrayView) typed(field, DataType.BLOB);
    }

    public List<?> getList(Schema.Field field) throws TupleException {
        return (List<?>) typed(field, DataType.LIST);
    }

    private Object typed(Schema.Field field, DataType type) throws TupleException {
        int i = index(field);
        if (schema.fields().get(i).getDataType() != type) {
            throw new TupleException("field " + schema.fields().get(i) + " is not of type " + type);
        }
        return value(i);
    }

    /** A copy that shares no tuple or list with this one, as the host keeps on each send. */
    public Tuple createCopy() {
        Tuple t = new Tuple(schema);
        for (int i = 0; i < values.length; i++) {
            t.values[i] = copyOf(values[i]);
        }
        return t;
    }

    private static Object copyOf(Object v) {
        if (v instanceof Tuple) {
            return ((Tuple) v).createCopy();
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            ((List<?>) v).forEach(e -> l.add(copyOf(e)));
            return l;
        }
        return v;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < values.length; i++) {
            sb.append(i > 0 ? ", " : "").append(schema.fields().get(i).getName()).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}
