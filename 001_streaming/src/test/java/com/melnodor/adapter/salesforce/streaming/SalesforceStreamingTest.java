/*
 * One server runs for the whole class on a free loopback port with fixed credentials, and events
 * posted to it are kept per topic, so each test uses its own topic. adapter builds a configured
 * adapter; run typechecks, inits and resumes it and registers it for shutdown after the test.
 * await polls an output port for tuples. The tests read statuses from port 0 and data tuples from
 * port 1.
 */
package com.melnodor.adapter.salesforce.streaming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.adapter.salesforce.streaming.SalesforceStreaming.ReplayType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator.IconKind;
import com.melnodor.sb.operator.TypecheckException;

import java.beans.PropertyDescriptor;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.salesforce.SalesforceServer;

/** Drives the adapter as the host does, against the stand-in Salesforce server on a free loopback port. */
class SalesforceStreamingTest {
    private static final Schema NAME = new Schema("obj", List.of(Schema.createField(DataType.STRING, "Name")));
    private static SalesforceServer server;
    /**
     * Adapters started by run in the current test; shutdown stops them all after each test.
     */
    private final List<SalesforceStreaming> running = new ArrayList<>();

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 asks for a free port, read back with getPort when the login URL is built.
        server = new SalesforceServer(0, "user", "pass", "TOKEN");
        server.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
    }

    @AfterEach
    void shutdown() throws Exception {
        for (SalesforceStreaming a : running) {
            a.shutdownOperator();
        }
    }

    private static SalesforceStreaming adapter(String topic, Schema schema) {
        SalesforceStreaming a = new SalesforceStreaming();
        a.setLoginUrl("http://127.0.0.1:" + server.getPort());
        a.setUsername("user");
        a.setPassword("pass");
        a.setSecurityToken("TOKEN");
        a.setTopic(topic);
        a.setObjectSchema(schema);
        return a;
    }

    private SalesforceStreaming run(SalesforceStreaming a) throws Exception {
        a.typecheck();
        a.init();
        running.add(a);
        a.resumeOperator();
        return a;
    }

    private static List<Tuple> await(SalesforceStreaming a, int port, int count) throws InterruptedException {
        // Polls every 100 ms for at most 100 rounds, about 10 s, then returns whatever has
        // arrived, so a short list shows up as a failed assertion rather than a timeout.
        for (int i = 0; i < 100 && a.getEmitted(port).size() < count; i++) {
            Thread.sleep(100);
        }
        return a.getEmitted(port);
    }

    private static List<Object> names(List<Tuple> tuples) {
        List<Object> names = new ArrayList<>();
        // Field 0 of each tuple, which with the one-field schema NAME is Name.
        tuples.forEach(t -> names.add(t.getField(0)));
        return names;
    }

    @Test
    void propertyDescriptorsResolveAgainstTheAdapter() throws Exception {
        PropertyDescriptor[] descriptors = new SalesforceStreamingBeanInfo().getPropertyDescriptorsChecked();
        // 17 properties, each read through a getter declared on SalesforceStreaming itself and
        // each with a setter.
        assertEquals(17, descriptors.length);
        for (PropertyDescriptor d : descriptors) {
            assertEquals(SalesforceStreaming.class, d.getReadMethod().getDeclaringClass(), d.getName());
            assertNotNull(d.getWriteMethod(), d.getName());
        }
    }

    @Test
    void paletteIconsLoad() throws Exception {
        SalesforceStreaming a = new SalesforceStreaming();
        assertEquals(16, ImageIO.read(a.getIconResource(IconKind.PALETTE_ICON_SMALL)).getWidth());
        assertEquals(32, ImageIO.read(a.getIconResource(IconKind.PALETTE_ICON_LARGE)).getWidth());
        // The canvas overlay is checked by height, the palette icons by width.
        assertEquals(48, ImageIO.read(a.getIconResource(IconKind.CANVAS_OVERLAY_ICON)).getHeight());
    }

    @Test
    void typecheckRejectsEmptyTopicAndSchemaAndTypesBothPorts() throws Exception {
        SalesforceStreaming a = adapter("", NAME);
        // An empty topic fails typecheck, and so does a schema with no fields; port 0's schema,
        // with its Message field, is set even then.
        assertThrows(TypecheckException.class, a::typecheck);
        a.setTopic("T");
        a.setObjectSchema(new Schema("empty", List.of()));
        assertThrows(TypecheckException.class, a::typecheck);
        assertTrue(a.getOutputSchema(0).hasField("Message"));
        a.setObjectSchema(NAME);
        // FROM_TIP overrides the replay id: the 7 set here reads back as -1 after typecheck.
        a.setReplayType(ReplayType.FROM_TIP);
        a.setReplayFrom(7);
        a.typecheck();
        assertEquals(NAME, a.getOutputSchema(1));
        assertEquals(-1, a.getReplayFrom());
    }

    @Test
    void postedEventsArriveAsTuplesOnPort1() throws Exception {
        Schema s = new Schema("obj", List.of(Schema.createField(DataType.STRING, "Name"),
                Schema.createField(DataType.INT, "Qty"), Schema.createField(DataType.LONG, "Units"),
                Schema.createField(DataType.DOUBLE, "Amount"), Schema.createField(DataType.BOOL, "Closed"),
                Schema.createField(DataType.TIMESTAMP, "CloseDate"), Schema.createField(DataType.STRING, "Missing")));
        SalesforceStreaming a = run(adapter("Orders", s));
        // Qty is a long going into an INT field, and Units is beyond int range so it needs a LONG.
        // CloseDate carries milliseconds and a Z zone, and Missing has no entry and must stay
        // null.
        server.post("Orders", Map.of("Name", "A", "Qty", 3L, "Units", 12345678901L, "Amount", 9.5, "Closed", true,
                "CloseDate", "2025-01-31T12:00:00.250Z"));
        Tuple t = await(a, 1, 1).get(0);
        assertEquals(List.of("A", 3, 12345678901L, 9.5, true),
                List.of(t.getField(0), t.getField(1), t.getField(2), t.getField(3), t.getField(4)));
        assertEquals(Instant.parse("2025-01-31T12:00:00.250Z").toEpochMilli(),
                t.getTimestamp(s.getField("CloseDate")).toMsecs());
        assertNull(t.getField("Missing"));
    }

    @Test
    void replayFromEarliestAndIndex() throws Exception {
        // Posted before either adapter starts, so only replay can deliver them.
        for (String name : List.of("e1", "e2", "e3")) {
            server.post("Replay", Map.of("Name", name));
        }
        // Left at the default replay type, which the assertion below expects to start from the
        // earliest event.
        SalesforceStreaming earliest = run(adapter("Replay", NAME));
        SalesforceStreaming index = adapter("Replay", NAME);
        index.setReplayType(ReplayType.FROM_INDEX);
        // Starting from replay id 1 skips the first posted event, so this adapter expects e2
        // onward.
        index.setReplayFrom(1);
        run(index);
        server.post("Replay", Map.of("Name", "e4"));
        assertEquals(List.of("e1", "e2", "e3", "e4"), names(await(earliest, 1, 4)));
        assertEquals(List.of("e2", "e3", "e4"), names(await(index, 1, 3)));
    }

    @Test
    void loginFailuresGiveAnErrorStatusAndNoThrow() throws Exception {
        SalesforceStreaming wrong = adapter("Orders", NAME);
        wrong.setPassword("wrong");
        // run must not throw: the failed login shows as an ERROR status carrying the server's
        // INVALID_LOGIN fault, and no data arrives.
        Tuple status = await(run(wrong), 0, 1).get(0);
        assertEquals("ERROR", status.getString("Level"));
        assertTrue(status.getString("Message").contains("INVALID_LOGIN"));
        assertTrue(wrong.getEmitted(1).isEmpty());
    }

    @Test
    void unconvertibleEventIsReportedAndTheNextStillArrives() throws Exception {
        SalesforceStreaming a = run(adapter("Bad", new Schema("obj", List.of(Schema.createField(DataType.INT, "Qty")))));
        // "many" can't become an INT, so the first event gives a Convert error on port 0; the
        // second, 2L, must still arrive as the only data tuple.
        server.post("Bad", Map.of("Qty", "many"));
        server.post("Bad", Map.of("Qty", 2L));
        assertEquals(2, await(a, 1, 1).get(0).getField("Qty"));
        assertEquals("Convert", a.getEmitted(0).get(0).getString("Action"));
    }

    @Test
    void shutdownCancelsTheSubscriptionAndStopsTheClient() throws Exception {
        SalesforceStreaming a = run(adapter("Stop", NAME));
        server.post("Stop", Map.of("Name", "early"));
        assertEquals(List.of("early"), names(await(a, 1, 1)));
        // Removed first so the after-each shutdown does not stop it a second time.
        running.remove(a);
        a.shutdownOperator();
        server.post("Stop", Map.of("Name", "late"));
        // Half a second for the late event to arrive if the subscription were still live.
        Thread.sleep(500);
        assertEquals(List.of("early"), names(a.getEmitted(1)));
    }
}
