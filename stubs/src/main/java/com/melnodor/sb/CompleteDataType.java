/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb;

import java.util.Objects;

/** A data type with its list element type or tuple schema. */
public class CompleteDataType {
    private final DataType dataType;
    private final CompleteDataType elementType;
    private final Schema schema;

    CompleteDataType(DataType dataType, CompleteDataType elementType, Schema schema) {
        this.dataType = dataType;
        this.elementType = elementType;
        this.schema = schema;
    }

    public static CompleteDataType forString() {
        return new CompleteDataType(DataType.STRING, null, null);
    }

    public static CompleteDataType forInt() {
        return new CompleteDataType(DataType.INT, null, null);
    }

    public static CompleteDataType forLong() {
        return new CompleteDataType(DataType.LONG, null, null);
    }

    public static CompleteDataType forDouble() {
        return new CompleteDataType(DataType.DOUBLE, null, null);
    }

    public static CompleteDataType forList(CompleteDataType elementType) {
        return new CompleteDataType(DataType.LIST, elementType, null);
    }

    public static CompleteDataType forTuple(Schema schema) {
        return new CompleteDataType(DataType.TUPLE, null, schema);
    }

    public DataType getDataType() {
        return dataType;
    }

    /** The element type of a list, else null. */
    public CompleteDataType getElementType() {
        return elementType;
    }

    /** The schema of a tuple, else null. */
    public Schema getSchema() {
        return schema;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompleteDataType && ((CompleteDataType) o).dataType == dataType
                && Objects.equals(((CompleteDataType) o).elementType, elementType)
                && Objects.equals(((CompleteDataType) o).schema, schema);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataType, elementType, schema);
    }

    @Override
    public String toString() {
        return dataType == DataType.LIST ? "list(" + elementType + ")"
                : dataType == DataType.TUPLE ? "tuple" + schema : dataType.name().toLowerCase();
    }
}
