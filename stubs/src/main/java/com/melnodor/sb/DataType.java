/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public enum DataType {
    BOOL, INT, LONG, DOUBLE, STRING, TIMESTAMP, BLOB, TUPLE, LIST, CAPTURE, FUNCTION;

    public String getName() {
        return name().toLowerCase();
    }

    /** A value for each data type: the listed types get the default, others as registered. */
    public static class Registry<V> {
        private final Map<DataType, V> values = new EnumMap<>(DataType.class);
        private boolean finished;

        public Registry(V value, DataType[] types) {
            for (DataType t : types) {
                values.put(t, value);
            }
        }

        public void register(Set<DataType> types, V value) {
            if (finished) {
                throw new IllegalStateException("registry already finished");
            }
            for (DataType t : types) {
                values.put(t, value);
            }
        }

        public void finishedRegistering() {
            finished = true;
        }

        /** The value registered for the type, or null. */
        public V get(DataType type) {
            return values.get(type);
        }

        public static class Value<T> {
            public final T val;

            public Value(T val) {
                this.val = val;
            }
        }
    }
}
