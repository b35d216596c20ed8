/*
 * Stand-in for the Salesforce service, which can't be had here: a small server on loopback with
 * the SOAP login (POST /services/Soap/u/<version>, a fault for wrong credentials), a CometD
 * (Bayeux long-polling) endpoint at /cometd/<version> that accepts only the session ids it issued
 * and honours the replay extension on subscribe, and POST /event/<topic> with a JSON object body,
 * which posts that object as an event to the topic's subscribers.
 *
 * Start: java stubs.salesforce.SalesforceServer <port> <username> <password> <securityToken>
 */
package stubs.salesforce;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.cometd.bayeux.Promise;
import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.server.DefaultSecurityPolicy;
import org.cometd.server.http.jakarta.CometDServlet;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ajax.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SalesforceServer {
    private final Server server = new Server();
    private final ServerConnector connector = new ServerConnector(server);
    private final String username, password;
    private final Set<String> sessionIds = ConcurrentHashMap.newKeySet();
    /** The events posted to each channel (/topic/<topic>), in replay id order. */
    private final Map<String, List<Map<String, Object>>> events = new HashMap<>();
    private BayeuxServer bayeux;

    public SalesforceServer(int port, String username, String password, String securityToken) {
        this.username = username;
        this.password = password + securityToken;
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
    }

    public static void main(String[] args) throws Exception {
        SalesforceServer s = new SalesforceServer(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        s.start();
        System.out.println("Salesforce stand-in at http://127.0.0.1:" + s.getPort()
                + " (post events to /event/<topic>)");
        s.server.join();
    }

    public void start() throws Exception {
        ServletContextHandler context = new ServletContextHandler("/");
        context.addServlet(CometDServlet.class, "/cometd/*").setInitOrder(1);
        context.addServlet(new HttpServlet() {
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                String[] path = req.getRequestURI().split("/");
                boolean event = path.length == 3 && path[1].equals("event");
                Object json = null;
                try {
                    json = event ? new JSON().fromJSON(body) : null;
                } catch (RuntimeException e) {
                    // not JSON: answered with 400 below
                }
                if (json instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> sobject = (Map<String, Object>) json;
                    resp.setContentType("application/json");
                    resp.getWriter().write("{\"replayId\": " + post(path[2], sobject) + "}\n");
                } else if (path.length == 5 && path[2].equals("Soap")) {
                    resp.setContentType("text/xml");
                    resp.setStatus(login(body, path[4], resp));
                } else {
                    resp.setStatus(event ? 400 : 404);
                    resp.getWriter().write("POST a JSON object to /event/<topic>\n");
                }
            }
        }, "/*");
        server.setHandler(context);
        server.start();
        bayeux = (BayeuxServer) context.getServletContext().getAttribute(BayeuxServer.ATTRIBUTE);
        bayeux.setSecurityPolicy(new DefaultSecurityPolicy() {
            public boolean canHandshake(BayeuxServer b, ServerSession s, ServerMessage m) {
                String auth = m.getBayeuxContext() == null ? null : m.getBayeuxContext().getHeader("Authorization");
                return s.isLocalSession() || auth != null && sessionIds.contains(auth.replaceFirst("^OAuth ", ""));
            }
        });
        bayeux.addListener(new BayeuxServer.SubscriptionListener() {
            public void subscribed(ServerSession session, ServerChannel channel, ServerMessage message) {
                replay(session, channel.getId(), message.getExt());
            }
        });
    }

    public void stop() throws Exception {
        server.stop();
    }

    public int getPort() {
        return connector.getLocalPort();
    }

    /**
     * Keeps the event with the topic's next replay id and sends it to the topic's subscribers as
     * {"event": {"replayId", "createdDate", "type"}, "sobject": sobject}; returns the replay id.
     */
    public synchronized long post(String topic, Map<String, Object> sobject) {
        String channel = "/topic/" + topic;
        List<Map<String, Object>> list = events.computeIfAbsent(channel, c -> new ArrayList<>());
        // Replay ids here run 1, 2, 3 and so on for each topic with no gaps, unlike Salesforce,
        // where replay ids are not guaranteed to be contiguous.
        Map<String, Object> event = Map.of("replayId", (long) list.size() + 1,
                "createdDate", Instant.ofEpochMilli(System.currentTimeMillis()).toString(), "type", "created");
        Map<String, Object> data = Map.of("event", event, "sobject", sobject);
        // Events are kept for the life of this server, whereas Salesforce keeps events for replay
        // only within a limited retention window.
        list.add(data);
        bayeux.createChannelIfAbsent(channel).getReference().publish(null, data, Promise.noop());
        return list.size();
    }

    /** Sends a new subscriber the kept events after the replay id in the subscribe message's ext. */
    private synchronized void replay(ServerSession session, String channel, Map<String, Object> ext) {
        Object replay = ext == null ? null : ext.get("replay");
        Object from = replay instanceof Map ? ((Map<?, ?>) replay).get(channel) : null;
        long after = from instanceof Number ? ((Number) from).longValue() : -1;
        List<Map<String, Object>> list = events.getOrDefault(channel, List.of());
        for (int i = after == -2 ? 0 : after < 0 ? list.size() : (int) Math.min(after, list.size()); i < list.size(); i++) {
            session.deliver(null, channel, list.get(i), Promise.noop());
        }
    }

    /** Answers the SOAP login with a new session id, or a fault for wrong credentials. */
    private int login(String body, String version, HttpServletResponse resp) throws IOException {
        String answer;
        if (username.equals(element(body, "username")) && password.equals(element(body, "password"))) {
            String sessionId = UUID.randomUUID().toString();
            // Session ids issued here never expire, unlike Salesforce sessions, which time out.
            sessionIds.add(sessionId);
            // The server URL always names the same organization id, whichever user logs in,
            // whereas Salesforce returns the logged-in user's own organization.
            answer = "<loginResponse><result><serverUrl>http://127.0.0.1:" + getPort() + "/services/Soap/u/" + version
                    + "/00D000000000001</serverUrl><sessionId>" + sessionId + "</sessionId></result></loginResponse>";
        } else {
            answer = "<soapenv:Fault><faultcode>INVALID_LOGIN</faultcode>"
                    + "<faultstring>INVALID_LOGIN: Invalid username, password, security token</faultstring></soapenv:Fault>";
        }
        resp.getWriter().write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
                + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + answer
                + "</soapenv:Body></soapenv:Envelope>");
        return answer.contains("Fault") ? 500 : 200;
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + ">(.*?)</", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : null;
    }
}
