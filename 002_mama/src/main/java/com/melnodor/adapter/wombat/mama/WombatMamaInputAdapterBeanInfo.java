/*
 * Supplies the property metadata for WombatMamaInputAdapter: getPropertyDescriptorsChecked builds
 * one descriptor per configurable property, each pairing a property name on the adapter class with
 * a display name and a description, and, for most, an optional flag and a tab hint. The public
 * constants hold the same property-name strings so other code can refer to arguments by name.
 * Choice lists come from the adapter's MIDDLEWARES, DICTIONARY_LOAD_OPTIONS and mamaVersionEnum,
 * and from java.util.logging level names, so the selectable values follow those definitions.
 * Nothing is cached: each call builds a new tooltip, new tab hints and a new array.
 */
package com.melnodor.adapter.wombat.mama;

import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.logging.Level;

/**
 * Extends SBSimpleBeanInfo and overrides only getPropertyDescriptorsChecked, so the descriptor
 * array it returns is the whole of what this class adds. Every descriptor is bound to
 * WombatMamaInputAdapter.class, so each property name used here refers to a property of that
 * adapter class.
 */
public class WombatMamaInputAdapterBeanInfo extends SBSimpleBeanInfo {
    /**
     * Each value is a property name exactly as passed to a descriptor constructor, case included.
     * Most descriptors below repeat the string as a literal instead of using the constant, so
     * editing a value here does not rename those properties; the constant and the literal have to
     * be changed together.
     */
    public static final String MAMA_VERSION_ARG = "MamaVersion";
    public static final String BRIDGE_ARG = "Bridge";
    public static final String TRANSPORT_ARG = "Transport";
    public static final String SOURCE_ARG = "Source";
    /**
     * Names the log-level property, whose allowed values are the java.util.logging names SEVERE,
     * WARNING, INFO, CONFIG, FINE, FINER, FINEST, ALL and OFF, produced by Level.getName() in the
     * descriptor list.
     */
    public static final String LOG_LEVEL_ARG = "LogLevelAsString";
    public static final String THROTTLE_ARG = "Throttle";
    public static final String MAMA_DISPATCH_THREADS_ARG = "MamaDispatchThreads";
    /**
     * Unlike its neighbours this constant has no _ARG suffix; its descriptor is an
     * EnumPropertyDescriptor whose choices are WombatMamaInputAdapter.DICTIONARY_LOAD_OPTIONS, and
     * it sits on the Dictionary tab.
     */
    public static final String LOAD_DICTIONARY_FROM = "LoadDictionaryFrom";
    public static final String DICT_SOURCE_ARG = "DictSource";
    /**
     * Its descriptor is a ResourceFilePropertyDescriptor rather than a plain one, so the value is
     * handled as a resource file reference.
     */
    public static final String DICTIONARY_FILE_PATH_ARG = "DictionaryFilePath";
    public static final String SYMBOL_ARG = "Symbol";
    /**
     * Like the dictionary file path, this property uses a ResourceFilePropertyDescriptor and is
     * placed on the Subscriptions tab.
     */
    public static final String SYMBOL_LIST_ARG = "SymbolListFileName";
    public static final String ENABLE_ADD_SYMBOL_STREAM_ARG = "EnableAddSymbolStream";
    public static final String ENABLE_DELETE_SYMBOL_STREAM_ARG = "EnableDeleteSymbolStream";
    public static final String ENABLE_ENTITLEMENT_TRACING_ARG = "EnableEntitlementTracing";
    public static final String ENABLE_SYMBOL_QUERY_ARG = "EnableSymbolQuery";
    public static final String ENABLE_QUEUE_MONITORING_ARG = "EnableQueueMonitoring";
    public static final String ENABLE_PASSTHROUGH_CACHE_ARG = "EnablePassthroughCache";
    public static final String PASSTHROUGH_ID_FIELD_NAME_ARG = "PassthroughIdFieldName";
    public static final String PASSTHROUGH_CACHE_TIME_TO_LIVE_SEC_ARG = "PassthroughCacheTimeToLiveSec";
    public static final String HIGH_WATERMARK_ARG = "HighWatermark";
    public static final String LOW_WATERMARK_ARG = "LowWatermark";
    public static final String OUTPUT_DATA_DICT_ARG = "OutputDataDict";
    public static final String OUTPUT_ERRORS_ARG = "OutputErrors";
    /**
     * The value starts with a lowercase letter while the other property names are capitalised; the
     * descriptor literal uses the same spelling, and both have to match exactly.
     */
    public static final String INCLUDE_SUBSCRIBE_PASS_THRU_FIELD = "includeSubscribePassThruField";
    public static final String REQUIRE_INITIAL_ARG = "RequireInitial";
    public static final String RECOVER_GAPS_ARG = "RecoverGaps";
    public static final String SNAPSHOT_ARG = "Snapshot";
    public static final String TIMEOUT_ARG = "Timeout";
    public static final String RETRIES_ARG = "Retries";
    public static final String QUALITY_FOR_ALL_ARG = "QualityForAll";
    public static final String DICTIONARY_WAIT_TIMEOUT_ARG = "DictionaryWaitTimeout";
    public static final String GROUP_SUBSCRIPTION_ARG = "GroupSubscription";
    public static final String USE_DICTIONARY_ARG = "UseDictionary";
    /**
     * The constant name is shortened but its value is the full "DictionaryTransport", which is the
     * string the descriptor on the Dictionary tab uses.
     */
    public static final String DICT_TRANSPORT_ARG = "DictionaryTransport";
    /**
     * From here on the constant names are mixed case. The descriptors for the five flag fields and
     * the symbol, source, quality and MdMsgType fields are built from these constants directly, so
     * changing one of these values renames that property.
     */
    public static final String isDefinitelyDelayedField_ARG = "IsDefinitelyDelayedField";
    public static final String isDefinitelyDuplicateField_ARG = "IsDefinitelyDuplicateField";
    public static final String isPossiblyDelayedField_ARG = "IsPossiblyDelayedField";
    public static final String isPossiblyDuplicateField_ARG = "IsPossiblyDuplicateField";
    public static final String isOutOfSequenceField_ARG = "IsOutOfSequenceField";
    public static final String symbolField_ARG = "SymbolField";
    public static final String sourceField_ARG = "SourceField";
    public static final String QualityField_ARG = "QualityField";
    public static final String MdMsgTypeField_ARG = "MdMsgTypeField";
    public static final String destStream_ARG = "DestStream";
    public static final String SBURI_ARG = "SBURI";
    public static final String bufferSize_ARG = "BufferSize";
    public static final String flushInterval_ARG = "FlushInterval";

    /**
     * Builds and returns the full descriptor array on each call. IntrospectionException is
     * declared rather than caught, so a failure in any descriptor constructor leaves the method
     * without returning a partial array. Each chained call such as displayName, description,
     * setUIHints or optional returns a descriptor, and the result of the last call in each chain
     * is what the array holds.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // Assembles the tooltip for the middleware property at run time so that it lists whatever
        // names WombatMamaInputAdapter.MIDDLEWARES holds.
        final StringBuilder sbMiddlewareTip = new StringBuilder();
        sbMiddlewareTip.append("Name of the middleware to use for the connection (one of ");
        // Each name is quoted and followed by a space. With two names A and B the text becomes
        // "Name of the middleware to use for the connection (one of 'A' 'B' )", space before the
        // closing parenthesis included; with no names it ends in "(one of )".
        for (final String mware : WombatMamaInputAdapter.MIDDLEWARES) {
            sbMiddlewareTip.append("'").append(mware).append("' ");
        }
        // Closes the parenthesis opened in the fixed prefix; the result is read once, as the
        // description of the "Bridge" descriptor.
        sbMiddlewareTip.append(")");

        // Three separate hint objects, each named with one tab label. A descriptor passed to
        // setUIHints with one of them is grouped under that label; the descriptors that never call
        // setUIHints get no tab hint from this method.
        UIHints dictionaryTab = UIHints.create();
        dictionaryTab.tab = "Dictionary";
        UIHints fieldsTab = UIHints.create();
        fieldsTab.tab = "Special Fields";
        UIHints subscriptionsTab = UIHints.create();
        subscriptionsTab.tab = "Subscriptions";

        // The array order is the order returned. Eighteen descriptors carry no tab hint, seven use
        // Dictionary, eleven use Subscriptions and nine use Special Fields. Only MamaVersion,
        // Transport, Source and Schema skip optional(). "Schema" has no matching constant. Leading
        // spaces in names such as "        Middleware", the watermark, dictionary and passthrough
        // entries, and the trailing space in "Load Dictionary From ", are part of the strings and
        // appear as written. MamaVersion draws its choices from the mamaVersionEnum constants,
        // Bridge from MIDDLEWARES.
        SBPropertyDescriptor[] descriptors = {
                new JavaEnumPropertyDescriptor("MamaVersion", WombatMamaInputAdapter.class,
                        WombatMamaInputAdapter.mamaVersionEnum.class)
                        .displayName("MAMA Version")
                        .description("Version of MAMA to use"),

                new EnumPropertyDescriptor("Bridge", WombatMamaInputAdapter.class,
                        WombatMamaInputAdapter.MIDDLEWARES)
                        .displayName("        Middleware")
                        .description(sbMiddlewareTip.toString())
                        .optional(),

                new SBPropertyDescriptor("Transport", WombatMamaInputAdapter.class)
                        .displayName("Transport")
                        .description("Transport name from mama.properties"),

                new SBPropertyDescriptor("Source", WombatMamaInputAdapter.class)
                        .displayName("Source")
                        .description("Source"),

                new SBPropertyDescriptor("Throttle", WombatMamaInputAdapter.class)
                        .displayName("Throttle")
                        .description("Throttle rate for outbound messages")
                        .optional(),

                new SBPropertyDescriptor("MamaDispatchThreads",
                        WombatMamaInputAdapter.class)
                        .displayName("Message Dispatch Threads")
                        .description("The number of threads MAMA uses to dispatch events")
                        .optional(),

                new SBPropertyDescriptor("EnableAddSymbolStream",
                        WombatMamaInputAdapter.class)
                        .displayName("Enable Add Symbol Stream")
                        .description("Subscribe to symbols dequeued from a stream")
                        .optional(),

                new SBPropertyDescriptor("EnableDeleteSymbolStream",
                        WombatMamaInputAdapter.class)
                        .displayName("Enable Delete Symbol Stream")
                        .description("Unsubscribe to symbols dequeued from a stream")
                        .optional(),

                new SBPropertyDescriptor("EnableSymbolQuery", WombatMamaInputAdapter.class)
                        .displayName("Enable Query For Symbols")
                        .description("Enable enqueueing the set of active symbols to a stream")
                        .optional(),

                new SBPropertyDescriptor("EnableEntitlementTracing",
                        WombatMamaInputAdapter.class)
                        .displayName("Enable Entitlement Tracing")
                        .description("Trace entitlements to the console")
                        .optional(),

                new SBPropertyDescriptor("EnableQueueMonitoring",
                        WombatMamaInputAdapter.class)
                        .displayName("Enable Queue Monitoring")
                        .description("Enable enqueueing high / low watermark queue events to a stream (MAMA v4+ only)")
                        .optional(),

                new SBPropertyDescriptor("HighWatermark", WombatMamaInputAdapter.class)
                        .displayName("        High Watermark")
                        .description("Threshold value for the number of messages pending in a queue over which a warning tuple will be issued")
                        .optional(),

                new SBPropertyDescriptor("LowWatermark", WombatMamaInputAdapter.class)
                        .displayName("        Low Watermark")
                        .description("Threshold value for the number of messages pending in a queue under which a status tuple will be issued")
                        .optional(),

                new SBPropertyDescriptor("EnablePassthroughCache",
                        WombatMamaInputAdapter.class)
                        .displayName("Enable Passthrough Cache")
                        .description("Enable passthrough cache to be used when republishing with a Mama Output Adapter (MAMA v4+ only)")
                        .optional(),

                new SBPropertyDescriptor("PassthroughIdFieldName",
                        WombatMamaInputAdapter.class)
                        .displayName("                Passthrough ID field name")
                        .description("The tuple field in which passthrough id will be passed to the  Mama Output Adapter")
                        .optional(),

                new SBPropertyDescriptor("PassthroughCacheTimeToLiveSec",
                        WombatMamaInputAdapter.class)
                        .displayName("                Passthrough Cache Time To Live (Sec)")
                        .description("The number of seconds as message will be allowed to live in the passthrough cache, before it is cleaned up")
                        .optional(),

                new EnumPropertyDescriptor("LogLevelAsString",
                        WombatMamaInputAdapter.class,
                        new String[] {Level.SEVERE.getName(), Level.WARNING.getName(),
                                Level.INFO.getName(),
                                Level.CONFIG.getName(), Level.FINE.getName(),
                                Level.FINER.getName(), Level.FINEST.getName(),
                                Level.ALL.getName(),
                                Level.OFF.getName(), })
                        .displayName("Log Level")
                        .description("Log Level")
                        .optional(),

                new SBPropertyDescriptor("UseDictionary", WombatMamaInputAdapter.class)
                                .displayName("Use Dictionary")
                                .description("Use a dictionary")
                                .setUIHints(dictionaryTab)
                                .optional(),

                new EnumPropertyDescriptor("LoadDictionaryFrom",
                        WombatMamaInputAdapter.class,
                        WombatMamaInputAdapter.DICTIONARY_LOAD_OPTIONS)
                        .displayName("Load Dictionary From ")
                        .description("Specifies if the dictionary should be loaded from the feed handler or a local file")
                        .setUIHints(dictionaryTab)
                        .optional(),

                new SBPropertyDescriptor("DictSource", WombatMamaInputAdapter.class)
                        .displayName("        Dictionary Source")
                        .description("Source to use for the dictionary. Only meaningful if 'Use Dictionary' is enabled.")
                        .setUIHints(dictionaryTab)
                        .optional(),

                new SBPropertyDescriptor("DictionaryTransport",
                        WombatMamaInputAdapter.class)
                        .displayName("        Dictionary Transport")
                        .description("Transport name for dictionary from mama.properties. If left blank, the transport specified in 'Transport' will be used.")
                        .setUIHints(dictionaryTab)
                        .optional(),

                new SBPropertyDescriptor("DictionaryWaitTimeout",
                        WombatMamaInputAdapter.class)
                        .displayName("        Dictionary Wait Timeout")
                        .description("ms to wait for dictionary retrieval to timeout (30000 default)")
                        .setUIHints(dictionaryTab)
                        .optional(),

                new ResourceFilePropertyDescriptor("DictionaryFilePath",
                        WombatMamaInputAdapter.class)
                        .displayName("    Dictionary File Path")
                        .description("The path to the text file which defines Mama Dictionary.")
                        .setUIHints(dictionaryTab)
                        .optional(),

                new SBPropertyDescriptor("OutputDataDict", WombatMamaInputAdapter.class)
                        .displayName("Output Data Dictionary")
                        .description("Create a separate output port on which the contents of the retrieved data dictionary will be sent.")
                        .setUIHints(dictionaryTab)
                        .optional(),

                new SBPropertyDescriptor("Symbol", WombatMamaInputAdapter.class)
                        .displayName("Symbol(s)")
                        .description("Symbol(s) to which to subscribe, as a comma-separated list")
                        .setUIHints(subscriptionsTab)
                        .optional(),

                new ResourceFilePropertyDescriptor("SymbolListFileName",
                        WombatMamaInputAdapter.class)
                        .displayName("Symbol List File Name")
                        .description("The name of the file containing a list of symbols to which to subscribe")
                        .setUIHints(subscriptionsTab)
                        .optional(),

                new SBPropertyDescriptor("Timeout", WombatMamaInputAdapter.class)
                        .displayName("Timeout")
                        .description("Subscription timeout (in seconds) for requesting initial values and recaps")
                        .setUIHints(subscriptionsTab)
                        .optional(),

                new SBPropertyDescriptor("Retries", WombatMamaInputAdapter.class)
                        .displayName("Retries")
                        .description("Subscription retries for requesting initial values and recaps")
                        .setUIHints(subscriptionsTab)
                        .optional(),

                new SBPropertyDescriptor("RequireInitial", WombatMamaInputAdapter.class)
                        .displayName("Require Initial")
                        .description("Require initial snapshot for each subscription")
                        .setUIHints(subscriptionsTab)
                        .optional(),

                new SBPropertyDescriptor("RecoverGaps", WombatMamaInputAdapter.class)
                        .displayName("Recover Gaps")
                        .description("When enabled, attempt to recover from sequence number gaps by requesting a recap")
                        .setUIHints(subscriptionsTab)
                        .optional(),

                new SBPropertyDescriptor("Snapshot", WombatMamaInputAdapter.class)
                        .displayName("Snapshot")
                        .description("Snapshot only subscriptions")
                        .setUIHints(subscriptionsTab)
                        .optional(),

                new SBPropertyDescriptor("QualityForAll", WombatMamaInputAdapter.class)
                        .displayName("Quality for All")
                        .description("Quality for All")
                        .setUIHints(subscriptionsTab)
                        .optional(),

                new SBPropertyDescriptor("GroupSubscription", WombatMamaInputAdapter.class)
                        .displayName("Group Subscription")
                        .description("Group Subscription")
                        .setUIHints(subscriptionsTab)
                        .optional(),

                new SBPropertyDescriptor("OutputErrors", WombatMamaInputAdapter.class)
                        .displayName("Output Subscription Errors")
                        .description("Output a tuple when a subscription error occurs")
                        .setUIHints(subscriptionsTab)
                        .optional(),

                new SBPropertyDescriptor("includeSubscribePassThruField",
                        WombatMamaInputAdapter.class)
                        .displayName("Include Subscribe Pass-Thru Field")
                        .description("A tuple field named PassThru in the Subscribe input port is included in the MarketData output port.")
                        .setUIHints(subscriptionsTab)
                        .optional(),

                new SBPropertyDescriptor(symbolField_ARG, WombatMamaInputAdapter.class)
                        .displayName("Symbol Field")
                        .description("Symbol Field")
                        .setUIHints(fieldsTab)
                        .optional(),

                new SBPropertyDescriptor(sourceField_ARG, WombatMamaInputAdapter.class)
                        .displayName("Source Field")
                        .description("Field in which to place name of Wombat source")
                        .setUIHints(fieldsTab)
                        .optional(),

                new SBPropertyDescriptor(QualityField_ARG, WombatMamaInputAdapter.class)
                        .displayName("Quality Field")
                        .description("Field in which to place subscription quality")
                        .setUIHints(fieldsTab)
                        .optional(),

                new SBPropertyDescriptor(MdMsgTypeField_ARG, WombatMamaInputAdapter.class)
                        .displayName("MdMsgType Field")
                        .description("Field in which to place MdMsgType field value "
                                + "(an int representing the Wombat message type)")
                        .setUIHints(fieldsTab)
                        .optional(),

                new SBPropertyDescriptor(isDefinitelyDelayedField_ARG,
                        WombatMamaInputAdapter.class)
                        .displayName("IsDefinitelyDelayedField")
                        .description("IsDefinitelyDelayedField")
                        .setUIHints(fieldsTab)
                        .optional(),

                new SBPropertyDescriptor(isDefinitelyDuplicateField_ARG,
                        WombatMamaInputAdapter.class)
                        .displayName("IsDefinitelyDuplicateField")
                        .description("IsDefinitelyDuplicateField")
                        .setUIHints(fieldsTab)
                        .optional(),

                new SBPropertyDescriptor(isPossiblyDelayedField_ARG,
                        WombatMamaInputAdapter.class)
                        .displayName("IsPossiblyDelayedField")
                        .description("IsPossiblyDelayedField")
                        .setUIHints(fieldsTab)
                        .optional(),

                new SBPropertyDescriptor(isPossiblyDuplicateField_ARG,
                        WombatMamaInputAdapter.class)
                        .displayName("IsPossiblyDuplicateField")
                        .description("IsPossiblyDuplicateField")
                        .setUIHints(fieldsTab)
                        .optional(),

                new SBPropertyDescriptor(isOutOfSequenceField_ARG,
                        WombatMamaInputAdapter.class)
                        .displayName("IsOutOfSequenceField")
                        .description("IsOutOfSequenceField")
                        .setUIHints(fieldsTab)
                        .optional(),

                new SBPropertyDescriptor("Schema", WombatMamaInputAdapter.class)
                        .displayName("Output Schema")
                        .description("The output schema of this adapter") };

        // The caller receives the array built here, not a shared one, so changes it makes to the
        // array do not affect later calls.
        return descriptors;
    }
}
