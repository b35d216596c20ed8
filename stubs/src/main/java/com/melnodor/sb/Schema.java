/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/** An ordered list of named, typed fields. */
public class Schema implements Iterable<Schema.Field> {
    private final String name;
    private final List<Field> fields;

    public Schema(String name, List<Field> fields) {
        this.name = name;
        this.fields = Collections.unmodifiableList(new ArrayList<>(fields));
    }

    public Schema(String name, Field[] fields) {
        this(name, Arrays.asList(fields));
    }

    public static Field createField(DataType type, String name) {
        return new Field(name, new CompleteDataType(type, null, null));
    }

    public List<Field> fields() {
        return fields;
    }

    public Field[] getFields() {
        return fields.toArray(new Field[0]);
    }

    public int getFieldCount() {
        return fields.size();
    }

    public boolean hasField(String fieldName) {
        return indexOf(fieldName) >= 0;
    }

    public Field getField(String fieldName) throws TupleException {
        int i = indexOf(fieldName);
        if (i < 0) {
            throw new TupleException("no field '" + fieldName + "' in schema " + this);
        }
        return fields.get(i);
    }

    int indexOf(String fieldName) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equals(fieldName)) {
                return i;
            }
        }
        return -1;
    }

    public Tuple createTuple() {
        return new Tuple(this);
    }

    @Override
    public Iterator<Field> iterator() {
        return fields.iterator();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Schema && ((Schema) o).fields.equals(fields);
    }

    @Override
    public int hashCode() {
        return fields.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name == null ? "(" : name + "(");
        for (Field f : fields) {
            sb.append(sb.length() > 1 && sb.charAt(sb.length() - 1) != '(' ? ", " : "").append(f);
        }
        return sb.append(')').toString();
    }

    public static class Field {
        private final String name;
        private final CompleteDataType type;

        public Field(String name, CompleteDataType type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        /** The last part of a dotted name. */
        public String getShortName() {
            return name.substring(name.lastIndexOf('.') + 1);
        }

        public DataType getDataType() {
            return type.getDataType();
        }

        public CompleteDataType getCompleteDataType() {
            return type;
        }

        /** The schema of a tuple field, else null. */
        public Schema getSchema() {
            return type.getSchema();
        }

        /** The fields of a tuple field's schema; throws for a field that is not a tuple. */
        public List<Field> getNestedFields() throws TupleException {
            if (type.getSchema() == null) {
                throw new TupleException("field " + this + " has no nested fields");
            }
            return type.getSchema().fields();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Field && ((Field) o).name.equals(name) && ((Field) o).type.equals(type);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, type);
        }

        @Override
        public String toString() {
            return name + " " + type;
        }
    }
}
