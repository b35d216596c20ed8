/*
 * Describes the streaming adapter's editable properties for the StreamBase property editor. Each
 * property has three string constants: display name, description and property name.
 * getPropertyDescriptorsChecked builds one descriptor per property against the class returned by
 * getBeanInfoClass, so each property name must match a getter and setter pair on that class.
 * Enum-valued properties use JavaEnumPropertyDescriptor, and connection settings go on the
 * Connection tab with the credentials masked. Replay, log level and proxy settings are marked
 * optional.
 */
package com.melnodor.adapter.salesforce.streaming;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

public class SalesforceStreamingBeanInfo extends SBSimpleBeanInfo {

    /**
     * Property names in these groups are the JavaBeans names of SalesforceStreaming's accessors,
     * so authenticationType pairs with getAuthenticationType and setAuthenticationType; renaming
     * either side means renaming the other.
     */
    public static final String AUTHENTICATION_TYPE_DISPLAY_NAME = "Authentication Type";
    public static final String AUTHENTICATION_TYPE_DESCRIPTION = "The authentication type to use, currently basic authentication is supported";
    public static final String AUTHENTICATION_TYPE_PROPERTY_NAME = "authenticationType";

    /**
     * Shown masked on the Connection tab, like the password and security token below.
     */
    public static final String USERNAME_DISPLAY_NAME = "Username";
    public static final String USERNAME_DESCRIPTION = "The username to be sent when logging in";
    public static final String USERNAME_PROPERTY_NAME = "username";

    public static final String PASSWORD_DISPLAY_NAME = "Password";
    public static final String PASSWORD_DESCRIPTION = "The password to be sent when logging in";
    public static final String PASSWORD_PROPERTY_NAME = "password";

    public static final String SECURITY_TOKEN_DISPLAY_NAME = "Security Token";
    public static final String SECURITY_TOKEN_DESCRIPTION = "The security token to be sent when logging in";
    public static final String SECURITY_TOKEN_PROPERTY_NAME = "securityToken";

    /**
     * Placed on the Connection tab; the value goes to LongPollClient and is also used as context
     * in connection error reports.
     */
    public static final String LOGIN_URL_DISPLAY_NAME = "Login URL";
    public static final String LOGIN_URL_DESCRIPTION = "The url to access Salesforce login";
    public static final String LOGIN_URL_PROPERTY_NAME = "loginUrl";

    /**
     * These four tuning values reuse their display name as description and are passed unchanged to
     * the LongPollClient constructor.
     */
    public static final String MAX_BUFFER_SIZE_DISPLAY_NAME = "Max Buffer Size";
    public static final String MAX_BUFFER_SIZE_DESCRIPTION = "Max Buffer Size";
    public static final String MAX_BUFFER_SIZE_PROPERTY_NAME = "maxBufferSize";

    public static final String MAX_NETWORK_DELAY_DISPLAY_NAME = "Max Network Delay";
    public static final String MAX_NETWORK_DELAY_DESCRIPTION = "Max Network Delay";
    public static final String MAX_NETWORK_DELAY_PROPERTY_NAME = "maxNetworkDelay";

    public static final String KEEP_ALIVE_MINUTES_DISPLAY_NAME = "Keep Alive (Minutes)";
    public static final String KEEP_ALIVE_MINUTES_DESCRIPTION = "Keep Alive (Minutes)";
    public static final String KEEP_ALIVE_MINUTES_PROPERTY_NAME = "keepAliveMinutes";

    public static final String CONNECT_TIMEOUT_SECONDS_DISPLAY_NAME = "Connection Timeout (Seconds)";
    public static final String CONNECT_TIMEOUT_SECONDS_DESCRIPTION = "Connection Timeout (Seconds)";
    public static final String CONNECT_TIMEOUT_SECONDS_PROPERTY_NAME = "connectTimeoutSeconds";

    /**
     * Topic is the one setting typecheck rejects when empty, and it has no UI hints so it stays
     * off the Connection tab.
     */
    public static final String TOPIC_DISPLAY_NAME = "Topic";
    public static final String TOPIC_DESCRIPTION = "The topic to listen to";
    public static final String TOPIC_PROPERTY_NAME = "topic";

    /**
     * Replay type and index work together: the index is used only with From Index, since typecheck
     * overwrites replayFrom for the other types.
     */
    public static final String REPLAY_TYPE_DISPLAY_NAME = "Replay";
    public static final String REPLAY_TYPE_DESCRIPTION = "Replay the topic from earliest, from tip, or from a specific index";
    public static final String REPLAY_TYPE_PROPERTY_NAME = "replayType";

    public static final String REPLAY_FROM_DISPLAY_NAME = "Replay Index";
    public static final String REPLAY_FROM_DESCRIPTION = "Replay the topic from the specific value";
    public static final String REPLAY_FROM_PROPERTY_NAME = "replayFrom";

    /**
     * Passed to the TupleConversionConsumer when subscribing.
     */
    public static final String TIMESTAMP_FORMAT_DISPLAY_NAME = "Timestamp Format";
    public static final String TIMESTAMP_FORMAT_DESCRIPTION = "The timestamp format to use when converting date time objects to Streambase timestamp data types";
    public static final String TIMESTAMP_FORMAT_PROPERTY_NAME = "timestampFormat";

    /**
     * Must have at least one field or typecheck fails; it becomes the data port's schema.
     */
    public static final String OBJECT_SCHEMA_DISPLAY_NAME = "Object Schema";
    public static final String OBJECT_SCHEMA_DESCRIPTION = "The schema that will match the object associated with the topic";
    public static final String OBJECT_SCHEMA_PROPERTY_NAME = "objectSchema";

    /**
     * Read in init to build the adapter's logger at this level.
     */
    public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";
    public static final String LOG_LEVEL_DESCRIPTION = "Log level used by the operator. Operates independently of the top-level StreamBase log level value";
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

    /**
     * Holds the same text as the tab name passed to setTab below.
     */
    public static final String CONNECTION_TAB_NAME = "Connection";

    /**
     * Passed to LongPollClient together with the proxy port.
     */
    public static final String PROXY_HOST_DISPLAY_NAME = "Proxy Host";
    public static final String PROXY_HOST_DESCRIPTION = "The proxy host to use with this connection or blank to not use a proxy";
    public static final String PROXY_HOST_PROPERTY_NAME = "proxyHost";

    public static final String PROXY_PORT_DISPLAY_NAME = "Proxy Port";
    public static final String PROXY_PORT_DESCRIPTION = "The proxy port to use with this connection which is used only when the proxy host has a value";
    public static final String PROXY_PORT_PROPERTY_NAME = "proxyPort";


    /**
     * Adds descriptors in a fixed order: topic and replay settings, timestamp format and log
     * level, the connection properties, object schema, and the proxy pair last. A new array is
     * returned on each call.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        List<SBPropertyDescriptor> props = new ArrayList<>();
        ArrayList<SBPropertyDescriptor> propList = new ArrayList<>(props);

        propList.add(new SBPropertyDescriptor(TOPIC_PROPERTY_NAME, getBeanInfoClass())
                .displayName(TOPIC_DISPLAY_NAME)
                .description(TOPIC_DESCRIPTION));

        // Marked optional, with FROM_EARLIEST as the adapter's field default.
        propList.add(new JavaEnumPropertyDescriptor(REPLAY_TYPE_PROPERTY_NAME, getBeanInfoClass(), SalesforceStreaming.ReplayType.class)
                .displayName(REPLAY_TYPE_DISPLAY_NAME)
                .description(REPLAY_TYPE_DESCRIPTION)
                .optional());
        // Optional because it only matters when Replay is From Index.
        propList.add(new SBPropertyDescriptor(REPLAY_FROM_PROPERTY_NAME, getBeanInfoClass())
                .displayName(REPLAY_FROM_DISPLAY_NAME)
                .description(REPLAY_FROM_DESCRIPTION)
                .optional());


        propList.add(new SBPropertyDescriptor(TIMESTAMP_FORMAT_PROPERTY_NAME, getBeanInfoClass())
                .displayName(TIMESTAMP_FORMAT_DISPLAY_NAME)
                .description(TIMESTAMP_FORMAT_DESCRIPTION));

        propList.add(new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, getBeanInfoClass(), Operator.LogLevel.class)
                .displayName(LOG_LEVEL_DISPLAY_NAME)
                .description(LOG_LEVEL_DESCRIPTION)
                .optional());

        // First of the Connection tab entries; BASIC_AUTH is the enum's only constant.
        propList.add(new JavaEnumPropertyDescriptor(AUTHENTICATION_TYPE_PROPERTY_NAME, getBeanInfoClass(), SalesforceStreaming.AuthenticationType.class)
                .displayName(AUTHENTICATION_TYPE_DISPLAY_NAME)
                .description(AUTHENTICATION_TYPE_DESCRIPTION)
                .setUIHints(UIHints.create()
                        .setTab("Connection")));

        // setMaskStringDisplay hides the typed value, and it is applied to the username as well as
        // the password and token.
        propList.add(new SBPropertyDescriptor(USERNAME_PROPERTY_NAME, getBeanInfoClass())
                .displayName(USERNAME_DISPLAY_NAME)
                .description(USERNAME_DESCRIPTION)
                .setUIHints(UIHints.create()
                        .setTab("Connection")
                        .setMaskStringDisplay(true)));

        propList.add(new SBPropertyDescriptor(PASSWORD_PROPERTY_NAME, getBeanInfoClass())
                .displayName(PASSWORD_DISPLAY_NAME)
                .description(PASSWORD_DESCRIPTION)
                .setUIHints(UIHints.create()
                        .setTab("Connection")
                        .setMaskStringDisplay(true)));

        propList.add(new SBPropertyDescriptor(SECURITY_TOKEN_PROPERTY_NAME, getBeanInfoClass())
                .displayName(SECURITY_TOKEN_DISPLAY_NAME)
                .description(SECURITY_TOKEN_DESCRIPTION)
                .setUIHints(UIHints.create()
                        .setTab("Connection")
                        .setMaskStringDisplay(true)));

        propList.add(new SBPropertyDescriptor(LOGIN_URL_PROPERTY_NAME, getBeanInfoClass())
                .displayName(LOGIN_URL_DISPLAY_NAME)
                .description(LOGIN_URL_DESCRIPTION)
                .setUIHints(UIHints.create()
                        .setTab("Connection")));

        propList.add(new SBPropertyDescriptor(MAX_BUFFER_SIZE_PROPERTY_NAME, getBeanInfoClass())
                .displayName(MAX_BUFFER_SIZE_DISPLAY_NAME)
                .description(MAX_BUFFER_SIZE_DESCRIPTION)
                .setUIHints(UIHints.create()
                        .setTab("Connection")));

        propList.add(new SBPropertyDescriptor(MAX_NETWORK_DELAY_PROPERTY_NAME, getBeanInfoClass())
                .displayName(MAX_NETWORK_DELAY_DISPLAY_NAME)
                .description(MAX_NETWORK_DELAY_DESCRIPTION)
                .setUIHints(UIHints.create()
                        .setTab("Connection")));

        propList.add(new SBPropertyDescriptor(KEEP_ALIVE_MINUTES_PROPERTY_NAME, getBeanInfoClass())
                .displayName(KEEP_ALIVE_MINUTES_DISPLAY_NAME)
                .description(KEEP_ALIVE_MINUTES_DESCRIPTION)
                .setUIHints(UIHints.create()
                        .setTab("Connection")));

        propList.add(new SBPropertyDescriptor(CONNECT_TIMEOUT_SECONDS_PROPERTY_NAME, getBeanInfoClass())
                .displayName(CONNECT_TIMEOUT_SECONDS_DISPLAY_NAME)
                .description(CONNECT_TIMEOUT_SECONDS_DESCRIPTION)
                .setUIHints(UIHints.create()
                        .setTab("Connection")));

        // No UI hints, so it sits with topic off the Connection tab; typecheck rejects it when it
        // has no fields.
        propList.add(new SBPropertyDescriptor(OBJECT_SCHEMA_PROPERTY_NAME, getBeanInfoClass())
                .displayName(OBJECT_SCHEMA_DISPLAY_NAME)
                .description(OBJECT_SCHEMA_DESCRIPTION));

        propList.add(new SBPropertyDescriptor(PROXY_HOST_PROPERTY_NAME, getBeanInfoClass())
                .displayName(PROXY_HOST_DISPLAY_NAME)
                .description(PROXY_HOST_DESCRIPTION)
                .setUIHints(UIHints.create()
                        .setTab("Connection"))
                .optional());
        // Optional, like the proxy host, and on the Connection tab.
        propList.add(new SBPropertyDescriptor(PROXY_PORT_PROPERTY_NAME, getBeanInfoClass())
                .displayName(PROXY_PORT_DISPLAY_NAME)
                .description(PROXY_PORT_DESCRIPTION)
                .setUIHints(UIHints.create().setTab("Connection"))
                .optional());

        // The zero-length array lets toArray allocate one of the right size.
        return propList.toArray(new SBPropertyDescriptor[0]);
    }

    /**
     * Every descriptor above binds to the class this returns; a subclass can override it to
     * describe another adapter class that has the same properties.
     */
    protected Class<?> getBeanInfoClass() {
        return SalesforceStreaming.class;
    }
}
