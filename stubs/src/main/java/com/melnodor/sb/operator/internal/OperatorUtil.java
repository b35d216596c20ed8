/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb.operator.internal;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.DataType.Registry;
import com.melnodor.sb.DataType.Registry.Value;
import com.melnodor.sb.Schema;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;

public class OperatorUtil {
    /** Throws for any field, nested ones included, of the operator's schemas whose type the registry doesn't enable. */
    public static void checkSchemaSupportedDataTypes(Operator op, Registry<Value<Boolean>> supported, String location)
            throws TypecheckException {
        for (Schema s : op.getAllSchemas()) {
            check(s, supported, location);
        }
    }

    private static void check(Schema schema, Registry<Value<Boolean>> supported, String location) throws TypecheckException {
        for (Schema.Field f : schema) {
            for (CompleteDataType t = f.getCompleteDataType(); t != null; t = t.getElementType()) {
                Value<Boolean> v = supported.get(t.getDataType());
                if (v == null || !v.val) {
                    throw new TypecheckException(location, "field " + f.getName() + " has unsupported data type " + t.getDataType());
                }
                if (t.getDataType() == DataType.TUPLE) {
                    check(t.getSchema(), supported, location);
                }
            }
        }
    }
}
