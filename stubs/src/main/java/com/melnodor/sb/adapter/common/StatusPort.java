/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb.adapter.common;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.operator.Operator;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * An operator's status output port: Time, Level, Action, Object and Message fields, followed by
 * the fields of extraFields when it is given.
 */
public class StatusPort {
    private final int port;
    private final Operator operator;
    private Schema schema;

    /**
     * This stub drops logger, enabled and async, so a disabled port still gets status tuples,
     * unlike the host, which honours enabled.
     */
    public StatusPort(int port, Operator operator, Logger logger, Schema extraFields, boolean enabled, boolean async) {
        this.port = port;
        this.operator = operator;
        List<Schema.Field> fields = new ArrayList<>();
        fields.add(Schema.createField(DataType.TIMESTAMP, "Time"));
        for (String name : new String[] { "Level", "Action", "Object", "Message" }) {
            fields.add(Schema.createField(DataType.STRING, name));
        }
        if (extraFields != null) {
            fields.addAll(extraFields.fields());
        }
        this.schema = new Schema("status", fields);
    }

    public int getPort() {
        return port;
    }

    public Operator getOperator() {
        return operator;
    }

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }
}
