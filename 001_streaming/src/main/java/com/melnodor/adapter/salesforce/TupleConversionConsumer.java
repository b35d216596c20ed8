/*
 * For each event, accept takes its sobject map and makes a tuple of the schema. It converts each
 * field's entry through convert by the field's data type, then sends the tuple to the adapter's
 * data output. The first field that fails ends the event: its error, naming the field and value,
 * is caught by the outer handler along with any other failure. That handler sends it to the log
 * and status output with the event's text, and no tuple is sent for that event.
 */
package com.melnodor.adapter.salesforce;

import com.melnodor.adapter.salesforce.streaming.ISalesforceStreaming;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Consumer;

/**
 * Turns each streamed event's object (its "sobject" map) into a tuple of the schema and hands it to
 * the adapter. Each field takes the entry of its name, converted to its type; a missing entry stays
 * null. An event that can't be converted is reported as an error, and the next one is handled as usual.
 */
public class TupleConversionConsumer implements Consumer<Map<String, Object>> {
    private final ISalesforceStreaming adapter;
    private final Schema schema;
    private final String timestampFormat;

    public TupleConversionConsumer(ISalesforceStreaming adapter, Schema schema, String timestampFormat) {
        this.adapter = adapter;
        this.schema = schema;
        this.timestampFormat = timestampFormat;
    }

    @Override
    public void accept(Map<String, Object> event) {
        try {
            Object sobject = event.get("sobject");
            if (!(sobject instanceof Map)) {
                throw new IllegalArgumentException("the event has no sobject");
            }
            Tuple tuple = schema.createTuple();
            for (Schema.Field field : schema.fields()) {
                Object value = ((Map<?, ?>) sobject).get(field.getName());
                try {
                    // Null entries skip convert, so an absent key and an explicit null both leave
                    // the field null.
                    tuple.setField(field, value == null ? null : convert(field, value));
                } catch (Exception e) {
                    throw new IllegalArgumentException("field " + field.getName() + " can't take " + value + " (" + e + ")");
                }
            }
            adapter.sendDataOutput(tuple);
        } catch (Exception e) {
            adapter.getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Convert", String.valueOf(event),
                    "Error converting the event: " + e.getMessage(), e);
        }
    }

    private Object convert(Schema.Field field, Object value) throws Exception {
        String text = value.toString();
        switch (field.getDataType()) {
            case STRING:
                return text;
            case INT:
                // Going through BigDecimal lets decimal text with no fraction fit: "3" and "3.0"
                // give 3, while "3.5" or "12345678901" throw ArithmeticException.
                return new BigDecimal(text).intValueExact();
            case LONG:
                return new BigDecimal(text).longValueExact();
            case DOUBLE:
                return Double.parseDouble(text);
            case BOOL:
                // Only true or false, in any case, is accepted; Boolean.parseBoolean alone would
                // turn "yes" into false.
                if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
                    throw new IllegalArgumentException("not a boolean: " + text);
                }
                return Boolean.parseBoolean(text);
            case TIMESTAMP:
                // A format without a zone reads the time as UTC, the zone Salesforce gives its times in.
                SimpleDateFormat format = new SimpleDateFormat(timestampFormat);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                // A new format per value, non-lenient, so out-of-range parts such as a month of 13
                // throw instead of rolling over.
                format.setLenient(false);
                return Timestamp.msecs(0, format.parse(text).getTime());
            default:
                // Other data types get the entry as received, not its text.
                return value;
        }
    }
}
