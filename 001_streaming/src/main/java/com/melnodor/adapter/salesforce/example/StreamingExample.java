/*
 * Example start of the Salesforce streaming adapter. The adapter is hosted code, so this does the
 * host's part and no more: it creates the adapter, sets its properties, runs typecheck, init, resume
 * and resumed as the host would, and shuts it down when stopped (Ctrl+C). The host stand-in prints
 * each tuple the adapter emits ("SalesforceStreaming port 0: ..." for status, "port 1" for data).
 *
 * Usage: StreamingExample <loginUrl> <username> <password> <securityToken> <topic>
 *            [FROM_EARLIEST|FROM_TIP|FROM_INDEX [replayFrom]]
 * The object schema: Id string, Name string, Quantity int, Units long, Amount double, Closed bool,
 * CloseDate timestamp.
 */
package com.melnodor.adapter.salesforce.example;

import com.melnodor.adapter.salesforce.streaming.SalesforceStreaming;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class StreamingExample {
    /**
     * Needs at least five arguments; fewer end in ArrayIndexOutOfBoundsException while properties
     * are being set.
     */
    public static void main(String[] args) throws Exception {
        SalesforceStreaming adapter = new SalesforceStreaming();
        adapter.setName("SalesforceStreaming");
        adapter.setLoginUrl(args[0]);
        adapter.setUsername(args[1]);
        adapter.setPassword(args[2]);
        adapter.setSecurityToken(args[3]);
        adapter.setTopic(args[4]);
        if (args.length > 5) {
            // The sixth argument must be a constant name exactly, such as FROM_TIP; any other text
            // throws IllegalArgumentException.
            adapter.setReplayType(SalesforceStreaming.ReplayType.valueOf(args[5]));
        }
        if (args.length > 6) {
            // A replay id is set only with a seventh argument; without one the adapter keeps its
            // own default.
            adapter.setReplayFrom(Long.parseLong(args[6]));
        }
        // Field names are looked up as keys of each event's object, so they must match its field
        // names, case included.
        adapter.setObjectSchema(new Schema("Order", List.of(Schema.createField(DataType.STRING, "Id"),
                Schema.createField(DataType.STRING, "Name"), Schema.createField(DataType.INT, "Quantity"),
                Schema.createField(DataType.LONG, "Units"), Schema.createField(DataType.DOUBLE, "Amount"),
                Schema.createField(DataType.BOOL, "Closed"), Schema.createField(DataType.TIMESTAMP, "CloseDate"))));
        adapter.typecheck();
        adapter.init();
        // The hook shuts the adapter down on Ctrl+C or any normal exit; an interrupt restores the
        // thread's flag and ends the hook.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                adapter.shutdownOperator();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
        adapter.resumeOperator(); // resume, then resumed: logs in, connects and subscribes
        // The latch is never counted down, so main waits here for good and the process runs until
        // it is stopped.
        new CountDownLatch(1).await();
    }
}
