/*
 * Input adapter with no input ports that streams events from a Salesforce Streaming API topic onto
 * a data port, alongside a status port. typecheck checks the properties set through the setters
 * and builds both output schemas. Unless replay starts at a specific index, it also overwrites
 * replayFrom from the chosen ReplayType. init then sets up the logger and LogStatusManager. The
 * first resumed call logs in through LongPollClient, waits for the connection and subscribes to
 * the topic with a TupleConversionConsumer built from the data port's schema and the timestamp
 * format. shutdown cancels that subscription and stops the client, and connection failures are
 * reported through the log status manager rather than thrown.
 */
package com.melnodor.adapter.salesforce.streaming;

import com.melnodor.adapter.salesforce.LongPollClient;
import com.melnodor.adapter.salesforce.TopicSubscription;
import com.melnodor.adapter.salesforce.TupleConversionConsumer;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.ILogStatusManager;
import com.melnodor.sb.adapter.common.LogStatusManager;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

/**
 * This operator is used to read from the Salesforce streaming API.
 */
public class SalesforceStreaming extends InputAdapter implements Parameterizable, ISalesforceStreaming {

    /**
     * Authentication choices; toString returns the display label rather than the constant name, so
     * BASIC_AUTH prints as Basic.
     */
    public static enum AuthenticationType {
        BASIC_AUTH("Basic");
        private final String display;

        AuthenticationType(String display) {
            this.display = display;
        }

        public String toString() {
            return this.display;
        }
    }

    /**
     * Where replay of the topic starts; each constant carries the index typecheck copies into
     * replayFrom, so FROM_TIP yields -1 and FROM_EARLIEST -2, while FROM_INDEX's 0 is never copied
     * because that choice keeps the user's own replayFrom.
     */
    public static enum ReplayType {
        FROM_EARLIEST("From Earliest", -2),
        FROM_TIP("From Tip", -1),
        FROM_INDEX("From Index", 0);

        private final String display;
        private final long index;

        ReplayType(String display, long index) {
            this.display = display;
            this.index = index;
        }

        public long getIndex() {
            return this.index;
        }

        public String toString() {
            return this.display;
        }
    }

    private String displayName = "TIBCO StreamBase Adapter for Salesforce Streaming API";
    private String shortDisplayName = "Salesforce Streaming API";

    /**
     * Replaced in init by a logger built for the configured logLevel.
     */
    protected Logger logger = null;

    /**
     * Created in typecheck; init refreshes its schema from the runtime output schema and hands it
     * to the LogStatusManager.
     */
    protected StatusPort statusPort = null;
    /**
     * Null until init runs, so getLogStatusManager and the error reporting in sendDataOutput and
     * resumed depend on init having been called.
     */
    protected LogStatusManager logStatusManager;

    //Default Ports numbers, can be changed but the safe option is to leave the defaults
    protected int statusPortNumber = 0;
    protected boolean enabledStatusPort = true;
    /**
     * Port 1 carries tuples shaped by objectSchema; together with status port 0 these must stay
     * within the two output ports declared in the constructor and getPortCounts.
     */
    protected int dataPortNumber = 1;

    //The adapter properties

    //Authentication
    protected AuthenticationType authenticationType = AuthenticationType.BASIC_AUTH;
    //The username to be sent when logging in
    protected String username = "";
    //The password to be sent when logging in
    protected String password = "";
    //The security token to be sent when logging in
    protected String securityToken = "";
    //The url to access Salesforce
    protected String loginUrl = "https://login.salesforce.com";

    //The topic to listen to
    protected String topic = "";

    //Replay properties
    protected ReplayType replayType = ReplayType.FROM_EARLIEST;
    /**
     * Only meaningful for FROM_INDEX; for the other replay types typecheck overwrites it with the
     * type's index.
     */
    protected long replayFrom = 0;

    //The schema that will match the object associated with the topic
    protected Schema objectSchema = null;

    //The timestamp format to use when converting date time objects to Streambase timestamp data types
    protected String timestampFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    //Log level
    protected Operator.LogLevel logLevel = Operator.LogLevel.INFO;

    //Proxy properties
    //The proxy port to use with this connection, only used if the proxyHost has a value
    protected int proxyPort;
    //The proxy host to use with this connection or blank to not use
    protected String proxyHost = "";

    //The max buffer size
    protected int maxBufferSize = 1048576;
    //The max network delay
    protected int maxNetworkDelay = 15000;
    //The keep alive minutes
    protected int keepAliveMinutes = 60;
    //The connection timeout in seconds
    protected int connectTimeoutSeconds = 5;

    /**
     * Both are set in resumed and torn down in shutdown; either may still be null if connecting
     * failed partway or never ran, hence the null checks there.
     */
    protected LongPollClient longPollClinet;
    protected TopicSubscription subscription;

    /**
     * Construct an instance of this adapter with no input ports and
     * two output ports (status and data).
     */
    public SalesforceStreaming() {
        this.logger = getLogger();
        // Zero inputs and two outputs, matching getPortCounts.
        setPortHints(0, 2);
        setDisplayName(displayName);
        setShortDisplayName(shortDisplayName);
    }


    public PortCounts getPortCounts() throws TypecheckException {
        return new PortCounts(0, 2);
    }

    /**
     * Icon files are resolved relative to this class's package on the classpath; any other icon
     * kind gets null.
     */
    public URL getIconResource(IconKind iconType) {
        switch (iconType) {
            case CANVAS_OVERLAY_ICON:
                return this.getClass().getResource("SalesForce-adapter_48.png");
            case PALETTE_ICON_LARGE:
                return this.getClass().getResource("SalesForce-adapter_32.png");
            case PALETTE_ICON_SMALL:
                return this.getClass().getResource("SalesForce-adapter_16.png");
            default:
                return null;
        }
    }


    /**
     * Checks run in order: topic first, then the status port and its schema are built, then
     * objectSchema must have at least one field before it becomes the data port's schema. An empty
     * topic fails before any schema is set, while an empty object schema fails after the status
     * port schema is already in place.
     */
    public void typecheck() throws TypecheckException {
        if (topic == null || topic.length() <= 0) {
            //Fail if the topic is not set
            throw new PropertyTypecheckException(this, "topic", "The topic must have a value");
        } else {
            //Create a status port first, then a data port
            statusPort = new StatusPort(statusPortNumber, this, getLogger(), null, true, false);
            setOutputSchema(statusPortNumber, statusPort.getSchema());

            if (objectSchema == null || objectSchema.getFieldCount() == 0) {
                //Fail that the schema has to have a value
                throw new PropertyTypecheckException(this, "objectSchema", "The object schema must have at least one field");
            }

            setOutputSchema(dataPortNumber, objectSchema);

            // Example: with FROM_TIP, replayFrom becomes -1 whatever was entered; with FROM_INDEX,
            // an entered 1234 is kept as is.
            if (!this.replayType.equals(ReplayType.FROM_INDEX)) {
                //Only set the replay from if we aren't set to replay from a specific index.
                this.replayFrom = this.replayType.getIndex();
            }
        }
    }

    /**
     * super.init runs first. The status port schema is then replaced with the runtime output
     * schema, and the LogStatusManager is built last because it takes both the new logger and the
     * status port. If typecheck did not create a status port on this instance, the manager
     * receives null for it.
     */
    @Override
    public void init() throws StreamBaseException {
        super.init();
        this.logger = AdapterUtil.getLogger(this, this.getLogLevel());
        if (this.statusPort != null) {
            this.statusPort.setSchema(this.getRuntimeOutputSchema(statusPortNumber));
        }
        this.logStatusManager = new LogStatusManager(this.logger, this.statusPort, false);
    }

    /**
     * Emits asynchronously on the data port; a send failure is logged and reported with the
     * tuple's text and is not rethrown to the caller.
     */
    public void sendDataOutput(Tuple t) {
        try {
            sendOutputAsync(dataPortNumber, t);
        } catch (StreamBaseException e) {
            getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Send Data", t.toString(),
                    "Error sending the data tuple: " + e.getMessage(), e);
        }
    }

    /**
     * Cancels the subscription before stopping the client it runs on; both are null-checked
     * because resumed may never have created them.
     */
    public void shutdown() {
        if (this.subscription != null) {
            this.subscription.cancel();
        }

        if (this.longPollClinet != null) {
            this.longPollClinet.stop();
        }
    }

    /**
     * Connection setup happens in resumed instead, so this does nothing.
     */
    public void resume() {
        //We don't want to resume here
    }

    /**
     * Guards resumed so that connecting happens only on its first call.
     */
    private boolean initStartup = true;

    public void resumed() {
        if (initStartup) {
            // Cleared before connecting, so a failed attempt is not retried on a later resume.
            initStartup = false;
            try {
                this.longPollClinet = new LongPollClient(this,
                        getUsername(),
                        getPassword(),
                        getSecurityToken(),
                        getLoginUrl(),
                        getProxyHost(),
                        getProxyPort(),
                        getMaxBufferSize(),
                        getMaxNetworkDelay(),
                        getKeepAliveMinutes(),
                        getConnectTimeoutSeconds());
                this.longPollClinet.login();
                // Logs in before starting, then blocks up to 60 seconds for the start future;
                // running out of time raises TimeoutException.
                this.longPollClinet.start().get(60, TimeUnit.SECONDS); // wait until we get a connection

                // Subscribes only once the connection is up, replaying from replayFrom as fixed by
                // typecheck. The consumer receives the data port's output schema and the timestamp
                // format, and the subscription future is waited on for up to 5 seconds.
                this.subscription = this.longPollClinet.subscribe(getTopic(),
                        getReplayFrom(),
                        new TupleConversionConsumer(this,
                                getOutputSchema(this.dataPortNumber),
                                getTimestampFormat())).get(5, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                // A timeout from either wait lands here, and any other failure falls to the
                // general handler below; both report the login URL as context.
                getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Connecting", this.getLoginUrl(),
                        "Timeout error connecting", e);

            } catch (Exception e) {
                getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Connecting", this.getLoginUrl(),
                        "Error connecting: " + e.getMessage(), e);
            }
        }
    }

    public AuthenticationType getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(AuthenticationType authenticationType) {
        this.authenticationType = authenticationType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public ReplayType getReplayType() {
        return replayType;
    }

    public void setReplayType(ReplayType replayType) {
        this.replayType = replayType;
    }

    public long getReplayFrom() {
        return replayFrom;
    }

    public void setReplayFrom(long replayFrom) {
        this.replayFrom = replayFrom;
    }

    /**
     * True only for FROM_INDEX, the one replay type whose replayFrom typecheck leaves untouched.
     */
    public boolean shouldEnableReplayFrom() {
        return this.replayType.equals(ReplayType.FROM_INDEX);
    }

    public Schema getObjectSchema() {
        return objectSchema;
    }

    public void setObjectSchema(Schema objectSchema) {
        this.objectSchema = objectSchema;
    }

    public String getTimestampFormat() {
        return timestampFormat;
    }

    public void setTimestampFormat(String timestampFormat) {
        this.timestampFormat = timestampFormat;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public int getMaxBufferSize() {
        return maxBufferSize;
    }

    public void setMaxBufferSize(int maxBufferSize) {
        this.maxBufferSize = maxBufferSize;
    }

    public int getMaxNetworkDelay() {
        return maxNetworkDelay;
    }

    public void setMaxNetworkDelay(int maxNetworkDelay) {
        this.maxNetworkDelay = maxNetworkDelay;
    }

    public int getKeepAliveMinutes() {
        return keepAliveMinutes;
    }

    public void setKeepAliveMinutes(int keepAliveMinutes) {
        this.keepAliveMinutes = keepAliveMinutes;
    }

    public int getConnectTimeoutSeconds() {
        return connectTimeoutSeconds;
    }

    public void setConnectTimeoutSeconds(int connectTimeoutSeconds) {
        this.connectTimeoutSeconds = connectTimeoutSeconds;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel level) {
        this.logLevel = level;
    }

    @Override
    public ILogStatusManager getLogStatusManager() {
        return logStatusManager;
    }
}
