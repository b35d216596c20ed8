package com.melnodor.adapter.wombat.mamapub;

import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;
import com.melnodor.sb.util.Msg;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.logging.Level;

/**
 * A BeanInfo class for the Wombat Output adapter
 */
public class WombatMamaOutputAdapterBeanInfo extends SimpleBeanInfo {

    /**
     * Each constant is a bean property name on WombatMamaOutputAdapter, and java.beans derives the
     * accessors from it ("Bridge" becomes getBridge and setBridge). Renaming a constant without
     * renaming its accessors makes the descriptor constructor throw, which ends in the catch
     * below.
     */
    public static final String BRIDGE_ARG = "Bridge";
    public static final String PUBLISHER_SOURCE_ARG = "PublisherSource";
    public static final String TRANSPORT_ARG = "Transport";
    public static final String DYNAMIC_SUB_PORT_ARG = "DynamicSubscriptionOutputPort";
    public static final String MAMA_SENDER_ID_ARG = "MamaSenderId";
    public static final String REFRESH_PERIOD_MINUTES_ARG = "RefreshPeriodMinutes";
    public static final String IS_LINKED_TO_MAMA_INPUT_ADAPTER_ARG = "IsLinkedToMamaInputAdapter";
    public static final String LINKED_MAMA_INPUT_ADAPTER_ARG = "LinkedMamaInputAdapter";
    public static final String ENABLE_PASSTHROUGH_CACHE_ARG = "EnablePassthroughCache";
    public static final String PASSTHROUGH_ID_FIELD_NAME_ARG = "PassthroughIdFieldName";
    public static final String ENABLE_DISCARD_MESSAGE_PORT_ARG = "EnableDiscardMessagePort";
    public static final String LOAD_DICTIONARY_FROM = "LoadDictionaryFrom";
    public static final String DICTIONARY_TRANSPORT_ARG = "DictionaryTransport";
    public static final String DICTIONARY_SOURCE_ARG = "DictSource";
    public static final String LOG_LEVEL_ARG = "LogLevelAsString";
    public static final String DICTIONARY_FILE_PATH_ARG = "DictionaryFilePath";
    public static final String DISPLAY_DICTIONARY_ARG = "DisplayDictionary";
    public static final String MD_MSG_TYPE_FIELD_ARG = "MdMsgTypeFieldName";
    public static final String SYMBOL_FIELD_ARG = "SymbolFieldName";
    public static final String MD_SEQ_NUM_FIELD_ARG = "MdSeqNumFieldName";
    public static final String LINE_TIME_FIELD_ARG = "LineTimeField";
    public static final String SUPPORT_MAMA_PRICE_ARG = "SupportMamaPrice";

    /*
     * Each Bean property in the adapter must be mapped to a PropertyDescriptor Here we "decorate" the property of the adapter so that the client can easily connect
     * properties to the appropriate properties defined in the adapter
     */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {

        // Builds the Middleware tooltip from the same MIDDLEWARES array that the enum offers, so
        // the two cannot drift apart. For entries x and y the text ends "(one of 'x' 'y' )", with
        // a space before the closing parenthesis.
        StringBuilder sbMiddlewareTip = new StringBuilder();
        sbMiddlewareTip.append("Name of the middleware to use for the connection (one of ");
        for (String mware : WombatMamaOutputAdapter.MIDDLEWARES) {
            sbMiddlewareTip.append("'");
            sbMiddlewareTip.append(mware);
            sbMiddlewareTip.append("' ");
        }
        sbMiddlewareTip.append(")");

        // One UIHints instance is shared by every dictionary descriptor and another by every
        // special-field descriptor. Changing a field on either one moves all of its users.
        // Descriptors without hints are given no tab here.
        UIHints dictionaryTab = UIHints.create();
        dictionaryTab.tab = "Dictionary";

        UIHints fieldsTab = UIHints.create();
        fieldsTab.tab = "Special Fields";
        // Constructing a single descriptor can throw, and that discards the whole array, not just
        // the one entry.
        try {
            // The entries without optional() are Transport, Source, Mama Sender ID, Support Mama
            // Price, Refresh Period, Message Type Field and Symbol Field. The leading spaces in
            // some display names are part of the label text and are shown as given. Log Level
            // choices are the Level names from java.util.logging, such as "SEVERE" and "OFF". The
            // dictionary source, transport and file path settings all sit on the Dictionary tab
            // next to Load Dictionary From.
            return new PropertyDescriptor[] {
                // Mama Middleware being used, blank is workable
                new EnumPropertyDescriptor(BRIDGE_ARG, WombatMamaOutputAdapter.class, WombatMamaOutputAdapter.MIDDLEWARES).displayName(
                        "Middleware").description(sbMiddlewareTip.toString()).optional(),
                // Mama Transport used to publish messages
                new SBPropertyDescriptor(TRANSPORT_ARG, WombatMamaOutputAdapter.class).displayName("Transport").description(
                        "The MAMA Transport on which messages will be published"),
                // Mama publishing source
                new SBPropertyDescriptor(PUBLISHER_SOURCE_ARG, WombatMamaOutputAdapter.class).displayName("Source").description(
                        "The MAMA Source on which messages will be published"),
                // Flag: creates an output stream for new symbol subscriptions that can be fed into a Mama Input Adapter
                new SBPropertyDescriptor(DYNAMIC_SUB_PORT_ARG, WombatMamaOutputAdapter.class).displayName(
                        "Enable Dynamic Subscription Output Port").description(
                        "If checked, creates an output "
                                + "stream for new symbols subscriptions that can be fed into a Mama Input Adapter.").optional(),
                // The value that will be used to label outgoing messages
                new SBPropertyDescriptor(MAMA_SENDER_ID_ARG, WombatMamaOutputAdapter.class).displayName("Mama Sender ID").description(
                        "The value that will be placed in the MamaSenderId "
                        + "field in the MamaMsg"),
                new SBPropertyDescriptor(SUPPORT_MAMA_PRICE_ARG, WombatMamaOutputAdapter.class).displayName("Support Mama Price")
                                                                                               .description("If false, then prices"
                                                                                                          + " will be published as"
                                                                                                          + " F64 (float) type"),
                // If no refresh is received for a symbol within this period, the adapter stops publishing it
                new SBPropertyDescriptor(REFRESH_PERIOD_MINUTES_ARG, WombatMamaOutputAdapter.class).displayName(
                        "Refresh Period (Minutes)").description(
                        "If no refresh is receieved for a symbol in " + "this period, the publisher will stop publishing on that symbol"),
                // Flag: share state with a linked Mama Input Adapter
                new SBPropertyDescriptor(IS_LINKED_TO_MAMA_INPUT_ADAPTER_ARG, WombatMamaOutputAdapter.class).displayName(
                        "Link with a Mama Input Adapter").description(
                        "Check this option to share  state with the named 'Linked Input' adapter.").optional(),
                // Name of the Mama Input adapter to share state with
                new SBPropertyDescriptor(LINKED_MAMA_INPUT_ADAPTER_ARG, WombatMamaOutputAdapter.class).displayName(
                        "        Link With The Mama Input Adapter Named").description(
                        "Set this to the name of a 'Linked Mama Input' adapter " + "with which you wish to share state.").optional(),
                // Flag: use passthrough cache when republishing with a linked Mama Input Adapter
                new SBPropertyDescriptor(ENABLE_PASSTHROUGH_CACHE_ARG, WombatMamaOutputAdapter.class).displayName("        Enable Passthrough Cache").description("Enable passthrough cache to be used when "
                        + "republishing with a shared Mama Input Adapter").optional(),
                // Name of StreamBase field in which the passthrough ID is passed from the linked Mama Input adapter
                new SBPropertyDescriptor(PASSTHROUGH_ID_FIELD_NAME_ARG, WombatMamaOutputAdapter.class).displayName("                Passthrough ID Field Name").description("The tuple field in which passthrough id will"
                        + " be passed from Mama Input Adapter").optional(),
                // Flag: enables a port whose messages are removed from cache and discarded instead of published
                new SBPropertyDescriptor(ENABLE_DISCARD_MESSAGE_PORT_ARG, WombatMamaOutputAdapter.class).displayName(
                        "                Enable Discard Message Port").description("Messages sent to this port will be removed from cache "
                                + "and discarded and never published").optional(),
                // Java logger logging level
                new EnumPropertyDescriptor(LOG_LEVEL_ARG, WombatMamaOutputAdapter.class, new String[] { Level.SEVERE.getName(),
                        Level.WARNING.getName(), Level.INFO.getName(), Level.CONFIG.getName(), Level.FINE.getName(), Level.FINER.getName(),
                        Level.FINEST.getName(), Level.ALL.getName(), Level.OFF.getName() }).displayName("Log Level").description(
                        "Log Level").optional(),
                // Where the Wombat dictionary is loaded from: the feed handler or a local file
                new EnumPropertyDescriptor(LOAD_DICTIONARY_FROM, WombatMamaOutputAdapter.class, WombatMamaOutputAdapter.DICTIONARY_LOAD_OPTIONS).displayName(
                        "Load Dictionary From ").description(
                        "Specifies if the dictionary should be loaded " + "from the feed handler or a local file").setUIHints(
                        dictionaryTab).optional(),
                // Source that provides dictionary
                new SBPropertyDescriptor(DICTIONARY_SOURCE_ARG, WombatMamaOutputAdapter.class).displayName("    Dictionary Souce").description(
                        "The Mama Source on which dictionary is received "
                                + "from Wombat Feed Handler").setUIHints(dictionaryTab).optional(),
                // Transport that provides dictionary, if applicable
                new SBPropertyDescriptor(DICTIONARY_TRANSPORT_ARG, WombatMamaOutputAdapter.class).displayName("    Dictionary Transport").description(
                        "The Transport on which dictionary is received. If"
                                + " blank, will use the transport specified for publishing.").setUIHints(dictionaryTab).optional(),
                // Resource file with published dictionary
                new ResourceFilePropertyDescriptor(DICTIONARY_FILE_PATH_ARG, WombatMamaOutputAdapter.class).displayName("    Dictionary File Path").description("The path to the text file which defines Mama Dictionary.").setUIHints(
                        dictionaryTab).optional(),
                // Flag: Display the contents of the Wombat data dictionary after it has been loaded
                new SBPropertyDescriptor(DISPLAY_DICTIONARY_ARG, WombatMamaOutputAdapter.class).displayName("Display Dictionary").description("Display the contents of the Wombat data dictionary after it has been loaded.").setUIHints(dictionaryTab).optional(),
                // Field in which MdMsgType int will be placed
                new SBPropertyDescriptor(MD_MSG_TYPE_FIELD_ARG, WombatMamaOutputAdapter.class).displayName("Message Type Field").description(
                        "Field in which to place MdMsgType field value " + "(an int representing the Wombat message type)").setUIHints(
                        fieldsTab),
                // Field in which Symbol String will be placed
                new SBPropertyDescriptor(SYMBOL_FIELD_ARG, WombatMamaOutputAdapter.class).displayName("Symbol Field").description(
                        "Field in which to place the Symbol field value " + "(also known as MAMA subject)").setUIHints(fieldsTab),
                // Field in which time of publishing, just before the message is sent out, will be placed
                new SBPropertyDescriptor(LINE_TIME_FIELD_ARG, WombatMamaOutputAdapter.class).displayName("Line Time Field").description(
                        "Field in which to place the timestamp when "
                                + "MamaMsg will be sent from the adapter").setUIHints(fieldsTab).optional() };
        } catch (Exception e) {
            // Failure is only logged as a warning and printed. It is not rethrown, so the caller
            // does not see the exception.
            Msg.warn(
                    String.format("StreamBase Wombat MAMA Publishing"
                                    + " Adapter: Got exception, %s", e.toString()));
            e.printStackTrace();
            // Under the java.beans BeanInfo contract, a null from getPropertyDescriptors makes the
            // Introspector fall back to automatic analysis of the adapter class. That means the
            // display names, descriptions, tabs and enum choices above are all lost.
            return null;
        }
    }
}
