/*
 * Holds one Salesforce streaming session in three steps that must run in order: login, then start,
 * then subscribe. login posts a SOAP login and keeps the session id and server URL from the
 * answer. start opens a Bayeux long-polling client on that server's /cometd path and sends the
 * session id with every request. subscribe adds topic channels whose event data go to a consumer.
 * A shared replay map, filled by subscribe and advanced by each received event, is attached to
 * every subscribe message, so a later subscribe to the same channel resumes after the last event
 * received. stop disconnects; its errors, like connection drops, go to the adapter's log and
 * status output.
 */
package com.melnodor.adapter.salesforce;

import com.melnodor.adapter.salesforce.streaming.ISalesforceStreaming;
import com.melnodor.sb.operator.Operator;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSession;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.ClientTransport;
import org.cometd.client.http.jetty.JettyHttpClientTransport;
import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.StringRequestContent;

/**
 * Logs in to Salesforce with the SOAP login and streams a topic's events over a Bayeux
 * long-polling connection (CometD client on Jetty's HTTP client), with the replay extension.
 */
public class LongPollClient {
    /**
     * Used in both the SOAP login path and the CometD endpoint path, so the two always name the
     * same API version.
     */
    public static final String API_VERSION = "45.0";

    private final ISalesforceStreaming adapter;
    private final String username, password, loginUrl;
    private final int maxBufferSize, maxNetworkDelay;
    /**
     * One HTTP client serves both the login and the Bayeux transport, so the proxy and timeouts
     * set in the constructor apply to both.
     */
    private final HttpClient httpClient = new HttpClient();
    /** The replay extension's map, channel to the replay id to subscribe from; kept at the last event received. */
    private final Map<String, Object> replay = new ConcurrentHashMap<>();
    private String sessionId, serverUrl;
    private BayeuxClient client;
    /**
     * Written from CometD listener threads and from stop, hence volatile; stopped keeps the failed
     * connects caused by disconnect from being reported as drops.
     */
    private volatile boolean connected, stopped;

    public LongPollClient(ISalesforceStreaming adapter, String username, String password, String securityToken,
            String loginUrl, String proxyHost, int proxyPort, int maxBufferSize, int maxNetworkDelay,
            int keepAliveMinutes, int connectTimeoutSeconds) {
        this.adapter = adapter;
        this.username = username;
        // The token is sent appended to the password as one value; a null token leaves the
        // password unchanged.
        this.password = password + (securityToken == null ? "" : securityToken);
        // Trailing slashes are stripped so that appending /services/... gives a single slash; a
        // login URL ending in two slashes loses both.
        this.loginUrl = loginUrl.replaceAll("/+$", "");
        this.maxBufferSize = maxBufferSize;
        this.maxNetworkDelay = maxNetworkDelay;
        if (proxyHost != null && !proxyHost.isEmpty()) {
            httpClient.getProxyConfiguration().addProxy(new HttpProxy(proxyHost, proxyPort));
        }
        // Minutes become milliseconds, e.g. 5 gives 300000 ms; the connect timeout is converted
        // from seconds the same way.
        httpClient.setIdleTimeout(TimeUnit.MINUTES.toMillis(keepAliveMinutes));
        httpClient.setConnectTimeout(TimeUnit.SECONDS.toMillis(connectTimeoutSeconds));
    }

    /** The SOAP login; keeps the session id and server URL it answers, or throws with the fault. */
    public void login() throws Exception {
        // Started only once, so calling login again reuses the running client.
        if (!httpClient.isStarted()) {
            httpClient.start();
        }
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"><env:Body>"
                + "<n1:login xmlns:n1=\"urn:partner.soap.sforce.com\"><n1:username>" + xml(username)
                + "</n1:username><n1:password>" + xml(password) + "</n1:password></n1:login></env:Body></env:Envelope>";
        // maxNetworkDelay, in ms, bounds the whole login request, the same value the Bayeux
        // transport gets as its network delay.
        ContentResponse response = httpClient.POST(loginUrl + "/services/Soap/u/" + API_VERSION)
                .headers(h -> h.put("SOAPAction", "login"))
                .body(new StringRequestContent("text/xml", envelope, StandardCharsets.UTF_8))
                .timeout(maxNetworkDelay, TimeUnit.MILLISECONDS).send();
        String body = response.getContentAsString();
        // Both values are read before the status is checked, and a missing one fails the login
        // even on HTTP 200.
        sessionId = element(body, "sessionId");
        serverUrl = element(body, "serverUrl");
        if (response.getStatus() != 200 || sessionId == null || serverUrl == null) {
            String fault = element(body, "faultstring");
            // The fault string is preferred; a response without one gives only the status, e.g.
            // "Login failed: HTTP 500".
            throw new Exception("Login failed: " + (fault != null ? fault : "HTTP " + response.getStatus()));
        }
    }

    /** Completes once the long-polling connection to the CometD endpoint is up, or fails with the handshake. */
    public Future<Boolean> start() throws Exception {
        URL url = new URL(serverUrl);
        Map<String, Object> options = new HashMap<>();
        options.put(ClientTransport.MAX_NETWORK_DELAY_OPTION, maxNetworkDelay);
        options.put(ClientTransport.MAX_MESSAGE_SIZE_OPTION, maxBufferSize);
        // Only the scheme and authority of serverUrl are kept; its path is replaced with /cometd/
        // and the API version.
        client = new BayeuxClient(url.getProtocol() + "://" + url.getAuthority() + "/cometd/" + API_VERSION,
                new JettyHttpClientTransport(options, httpClient) {
                    @Override
                    protected void customize(Request request) {
                        // sessionId is read for each request, so the session id from a later login
                        // is sent without rebuilding the client.
                        request.headers(h -> h.put("Authorization", "OAuth " + sessionId));
                    }
                });
        client.addExtension(new ClientSession.Extension() {
            @Override
            public boolean rcv(ClientSession session, Message.Mutable message) {
                // Any received message whose data carries event.replayId advances its channel's
                // entry; computeIfPresent keeps channels not added by subscribe out of the map.
                Object event = message.getDataAsMap() == null ? null : message.getDataAsMap().get("event");
                Object replayId = event instanceof Map ? ((Map<?, ?>) event).get("replayId") : null;
                if (replayId != null) {
                    replay.computeIfPresent(message.getChannel(), (c, id) -> replayId);
                }
                return true;
            }

            @Override
            public boolean sendMeta(ClientSession session, Message.Mutable message) {
                if (Channel.META_SUBSCRIBE.equals(message.getChannel())) {
                    // A copy of the map, so the outgoing message isn't changed by events received
                    // while it is being sent.
                    message.getExt(true).put("replay", new HashMap<>(replay));
                }
                return true;
            }
        });
        CompletableFuture<Boolean> started = new CompletableFuture<>();
        // Each successful connect completes the future, which only the first one does, and marks
        // the connection up unless stop has begun. A failure is reported only after a success:
        // success, failure, failure reports one drop, and the next success rearms it. Failures
        // before the first success are not reported here.
        client.getChannel(Channel.META_CONNECT).addListener((ClientSessionChannel.MessageListener) (channel, message) -> {
            if (message.isSuccessful()) {
                started.complete(true);
                connected = !stopped;
            } else if (connected && !stopped) {
                connected = false; // reported once per drop; the client keeps retrying
                report("Connection", "Connection failed: " + error(message));
            }
        });
        // A rejected handshake fails the future; an accepted one leaves completion to the first
        // successful connect.
        client.handshake(reply -> {
            if (!reply.isSuccessful()) {
                started.completeExceptionally(new Exception("Handshake failed: " + error(reply)));
            }
        });
        return started;
    }

    /** Subscribes to /topic/<topic> from the replay id; completes with the subscription once the server confirms. */
    public Future<TopicSubscription> subscribe(String topic, long replayFrom, Consumer<Map<String, Object>> consumer) {
        ClientSessionChannel channel = client.getChannel("/topic/" + topic);
        // Put before the subscribe message is sent, so sendMeta attaches this channel's starting
        // replay id.
        replay.put(channel.getId(), replayFrom);
        ClientSessionChannel.MessageListener listener = (c, message) -> consumer.accept(message.getDataAsMap());
        CompletableFuture<TopicSubscription> subscribed = new CompletableFuture<>();
        // The same listener object goes into the subscription so that cancel removes exactly it.
        channel.subscribe(listener, reply -> {
            if (reply.isSuccessful()) {
                subscribed.complete(new TopicSubscription(channel, listener));
            } else { // the caller reports it
                subscribed.completeExceptionally(new Exception("Subscription rejected: " + error(reply)));
            }
        });
        return subscribed;
    }

    public void stop() {
        // Set first, so the failed connects the disconnect causes are not reported.
        stopped = true;
        try {
            if (client != null) {
                // Waits up to 5 s for the disconnect; an exception from it or from stopping the
                // HTTP client is reported, not thrown.
                client.disconnect(TimeUnit.SECONDS.toMillis(5));
            }
            httpClient.stop();
        } catch (Exception e) {
            report("Stop", "Error stopping the client: " + e.getMessage());
        }
    }

    private void report(String action, String text) {
        // serverUrl is passed as the log entry's third argument and is null before a successful
        // login.
        adapter.getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, action, serverUrl, text, null);
    }

    private static Object error(Message message) {
        Object failure = message.get("failure");
        Object cause = failure instanceof Map ? ((Map<?, ?>) failure).get("exception") : failure;
        // The message's error field wins. Otherwise failure is used, or its exception when failure
        // is a map, and a Throwable is reduced to its simple class name, e.g. a ConnectException
        // gives "ConnectException".
        return message.get("error") != null ? message.get("error") : cause instanceof Throwable ? cause.getClass().getSimpleName() : cause;
    }

    private static String xml(String text) {
        // The ampersand goes first, so the entities added for < and > are not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String element(String xml, String name) {
        // Finds the first element with that local name under any namespace prefix, up to the next
        // closing tag. Its text is returned as found, without entity decoding, and null when the
        // element is absent.
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + ">(.*?)</", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }
}
