/*
 * Publishes tuples arriving on the publish input port through a MAMA publish manager. It can also
 * emit newly requested symbols on an optional output port, and drop cached pass-through messages
 * named on an optional second input port. typecheck must run first: it checks the properties,
 * resolves the symbol, message-type and pass-through fields, and fixes the port numbers. init then
 * obtains the shared object, loads the manager implementation by reflection and registers this
 * object as a runnable. On its first pass, run builds the dictionary, validates the schema and
 * resumes the shared object and manager; processTuple routes tuples by port, and suspend and
 * postShutdown forward to both.
 */
package com.melnodor.adapter.wombat.mamapub;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.wombat.ISharableAdapter;
import com.melnodor.sb.adapter.common.wombat.MamaAdapterSharedObject;
import com.melnodor.sb.adapter.common.wombat.MamaUtil;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class WombatMamaOutputAdapter extends OutputAdapter implements Parameterizable, ISharableAdapter,
        Comparable<OutputAdapter>, Runnable {
    private static final long serialVersionUID = 1L;
    private static final String ADAPTER_SHORT_NAME = "Wombat MAMA Publisher";
    private static final String ADAPTER_NAME = "TIBCO StreamBase Output (Publishing) Adapter for Wombat MAMA";

    /**
     * Base port counts; getPortCounts adds the optional discard input port and subscription output
     * port to these.
     */
    private static final int TOTAL_INPUT_PORTS = 1;
    private static final int TOTAL_OUTPUT_PORTS = 0;

    public static final String MIDDLEWARE_LBM = "lbm";
    public static final String MIDDLEWARE_TIBRV = "tibrv";
    public static final String MIDDLEWARE_WMW = "wmw";
    /**
     * Bridge names offered for the bridge property; the default bridge is the first entry.
     */
    public static final String[] MIDDLEWARES = { MIDDLEWARE_LBM,
            MIDDLEWARE_TIBRV, MIDDLEWARE_WMW };

    public static final String LOAD_FROM_FEEDHANDLER = "Load From Feed Handler";
    public static final String LOAD_FROM_FILE = "Load From File";
    /**
     * The two values accepted by the dictionary-source property; typecheckDictionary and the
     * getLoadDictionaryFrom* helpers compare against these strings with equals, so spelling must
     * match exactly.
     */
    public static final String[] DICTIONARY_LOAD_OPTIONS = { LOAD_FROM_FEEDHANDLER, LOAD_FROM_FILE };

    public static final String DEFAULT_DICT_SOURCE = "WOMBAT";
    public static final long DEFAULT_PUBLISHER_SEND_ID = 0;
    /**
     * Has no default, so typecheck rejects the adapter until a non-blank value is set.
     */
    private String publisherSource;
    private String mamaBridge = MIDDLEWARE_LBM;
    private String transportName = "internal";
    private String dictSource = DEFAULT_DICT_SOURCE;
    private long mamaSenderId = DEFAULT_PUBLISHER_SEND_ID;
    private String mdMsgTypeFieldName = "MdMsgType";
    private String symbolFieldName = "wIssueSymbol";
    private String lineTimeField = null;
    private boolean supportMamaPrice = false;
    private String dictTransportName = null;
    private Schema publishInputSchema;
    private String adapterPrefix = null;
    private boolean dynamicSubscriptionOutputPort = false;
    private String loadDictionaryFrom = LOAD_FROM_FEEDHANDLER;
    private String dictionaryFilePath = null;
    private boolean displayDictionary = false;
    /**
     * Resolved in typecheck from requestSymbolSchema only when the subscription output port is
     * enabled; processNewSubscription writes the symbol into this field.
     */
    private Schema.Field subscriptionSymbolField;
    /**
     * symbolField and mdMsgTypeField are resolved by typecheck and later passed to
     * validatePublishSchema in run, so they must be set before the runnable starts.
     */
    private Schema.Field symbolField;
    private Schema.Field mdMsgTypeField;

    Logger theLogger = Logger.getLogger(Class.class.getName());
    private Level logLevel = Level.FINEST;
    private static SimpleDateFormat loggerDateTimeFormatter = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSSZ");

    private MamaPubManager mamaPublishManager;
    private boolean isLinkedToMamaInputAdapter;
    private String linkedMamaInputAdapter;
    private boolean enablePassthroughCache;
    private boolean enableDiscardMessagePort;
    private String passthroughIdFieldName;
    /**
     * Pass-through ID field on the publish schema, read by the manager through
     * getPassthroughField; removePassthroughField is the same-named field on the discard port's
     * schema.
     */
    private Schema.Field passthroughField;
    private Schema.Field removePassthroughField;
    private MamaAdapterSharedObject sharedObject;
    /**
     * Both port indexes are assigned in typecheck. discardInputPort keeps its default of 0 unless
     * the pass-through cache and the discard port are both enabled, in which case it becomes 1.
     */
    private int publishInputPort;
    private int discardInputPort;

    /**
     * Single-field schema for the subscription output port, built in typecheck; the thread-local
     * tuple factory depends on it being non-null.
     */
    Schema requestSymbolSchema;

    private static class WombatLogFormatter extends Formatter {
        @Override
        public String format(LogRecord r) {
            String time;
            // SimpleDateFormat keeps mutable state while formatting, so the one static instance is
            // locked while each record's time is formatted.
            synchronized (loggerDateTimeFormatter) { // shared by every formatter and thread
                time = loggerDateTimeFormatter.format(new Date(r.getMillis()));
            }
            // Produces one line per record in the order time, thread, level, source class and
            // message, ending in a newline.
            return String.format("%s [%s] %s %s - %s\n", time,
                    Thread.currentThread().getName(), r.getLevel().toString(), r.getSourceClassName(), r.getMessage());
        }
    }

    /**
     * Every type listed here maps to true; the static block further down registers CAPTURE and
     * FUNCTION as false and closes registration, which works because this field initializer runs
     * first in textual order.
     */
    static private DataType.Registry<DataType.Registry.Value<Boolean>> supportedDataTypes = new DataType.Registry<DataType.Registry.Value<Boolean>>(
            new DataType.Registry.Value<Boolean>(true), new DataType[] {
                    DataType.BLOB, DataType.BOOL, DataType.DOUBLE,
                    DataType.INT, DataType.LIST, DataType.LONG,
                    DataType.STRING, DataType.TIMESTAMP, DataType.TUPLE });

    /**
     * typecheck calls this for each publish-schema field and rejects the first field whose type
     * maps to false.
     */
    private static boolean isSupportedDatatype(DataType type) {
        return supportedDataTypes.get(type).val;
    }

    /**
     * Sets the default port layout of one input and no outputs; getPortCounts may later report
     * more ports, depending on the properties.
     */
    public WombatMamaOutputAdapter() {
        setShortDisplayName(ADAPTER_SHORT_NAME);
        setDisplayName(ADAPTER_NAME);
        publisherSource = null;
        setPortHints(TOTAL_INPUT_PORTS, TOTAL_OUTPUT_PORTS);
    }

    /**{@inheritDoc}*/
    @Override
    public void init() throws StreamBaseException {
        // The log level and formatter are applied before super.init, so messages logged during
        // initialization already use them.
        setLogLevel(theLogger, getLogLevel());
        super.init();

        // The properties file is validated before the shared object or manager is created. Any
        // failure from the next three steps is rethrown as a StreamBaseException that keeps the
        // cause.
        MamaUtil.validateMamaPropertiesFile(theLogger);
        try {
            sharedObject = MamaAdapterSharedObject.getSharedObjectInstance(this);
            // Order matters: the manager is created after the shared object, and must be
            // initialized before registerRunnable lets run call into it.
            mamaPublishManager = createMamaPubManager();
            mamaPublishManager.init();
        }
        catch (Exception e) {
            throw new StreamBaseException(String.format("Error during initialization: %s", e.getMessage()), e);
        }

        registerRunnable(this, true);
    }

    private MamaPubManager createMamaPubManager() throws StreamBaseException {
        MamaPubManager mgr = null;
        try {
            // The implementation is loaded by name at run time rather than referenced directly, so
            // this class compiles against the MamaPubManager interface only.
            Class<?> mamaPubManagerImplClass = Class
                    .forName("com.melnodor.adapter.wombat.mamapub.impl.MamaPubManagerImpl");
            mgr = (MamaPubManager) mamaPubManagerImplClass.newInstance();
        }
        catch (Throwable t) {
            severe("Error loading MAMA Publish Manager", t);
            throw new StreamBaseException(t);
        }
        // Hands the manager a back-reference so it can read this adapter's properties and resolved
        // fields.
        mgr.setAdapter(this);
        return mgr;
    }

    /** Sends a newly requested symbol out on the subscription output port */
    public void processNewSubscription(String symbol) {
        try {
            // Reuses this thread's tuple after clearing it; this relies on requestSymbolSchema
            // having been built in typecheck, because the thread-local creates its tuple from that
            // schema.
            Tuple initTuple = threadLocalTuple.get();
            initTuple.clear();
            initTuple
                    .setString(subscriptionSymbolField, symbol);
            if (isLoggable(Level.INFO)) {
                info("New symbol subscription request, will send out on subscription output port " + symbol);
            }
            // Port 0 is the only output port, and it exists only when the dynamic subscription
            // output port is enabled. A failed send is logged as a warning and not rethrown.
            sendOutputAsync(0, initTuple);
        }
        catch (StreamBaseException e) {
            warn("Unable to subscribe to symbol " + symbol);
        }
    }

    public void processTuple(int inputPort, Tuple t)
            throws StreamBaseException {
        // Tuples that arrive after shutdown are dropped silently.
        if (super.isShutdown())
            return;

        // The publish port is checked first. Because discardInputPort defaults to 0, port 0 still
        // reaches the manager when no discard port was set up.
        if (inputPort == publishInputPort) {
            mamaPublishManager.processTuple(t);
        }
        else if (inputPort == discardInputPort) {
            removeMsgFromCache(t);
        }
    }

    /**
     * Does nothing unless the adapter is linked to an input adapter and the pass-through cache is
     * enabled. A null ID or a cache miss only logs a warning; a hit hands the cached object to the
     * manager to destroy.
     */
    public void removeMsgFromCache(Tuple t) throws NullValueException, TupleException {
        if (getIsLinkedToMamaInputAdapter() && getEnablePassthroughCache()) {
            if (t.isNull(removePassthroughField)) {
                theLogger.warning(String.format("Passthrough ID field '%s' is null in tuple received on discard message port",
                        removePassthroughField.getName()));
                return;
            }

            long passthroughId = t.getLong(removePassthroughField);
            Object object = sharedObject.retrieveMessageFromCache(passthroughId);
            if (object != null) {
                mamaPublishManager.destroyMamaMsg(object);
            }
            else {
                theLogger.warning(String.format("No message with ID '%d' is present in passthrough cache", passthroughId));
            }
        }
    }

    public Schema.Field getPassthroughField() {
        return passthroughField;
    }

    public MamaAdapterSharedObject getSharedObject() {
        return sharedObject;
    }

    public void typecheck() throws PropertyTypecheckException,
            TypecheckException {
        // Checks run in a fixed order: license, publisher source, transport, port count, field
        // types, message-type and symbol fields, subscription port, link name, pass-through
        // settings, then dictionary. The first failure stops typecheck.
        if (!LicenseHolder.allowFeature("Wombat MAMA output adapter")) {
            throw new TypecheckException("A license is required to use the " + ADAPTER_NAME);
        }

        if (publisherSource == null || publisherSource.trim().length() == 0) {
            throw new PropertyTypecheckException(this, "PublisherSource",
                    String.format("Invalid publish source name: '%s'", publisherSource));
        }

        if (transportName == null || transportName.trim().length() == 0) {
            throw new PropertyTypecheckException(this, "Transport",
                    String.format("Invalid publisher transport name: '%s'", transportName));
        }

        int inputPortIndex = 0;
        // Compares the actual input port count with getPortCounts, which counts the discard port
        // when it is enabled.
        requireInputPortCount(this.getPortCounts().inputs);

        // In debugging mode no framework input schema exists, so the proposed publish schema is
        // used instead.
        publishInputSchema = (debugging ? createPublishInputSchema("") : getInputSchema(inputPortIndex));
        publishInputPort = inputPortIndex;

        for (Schema.Field f : publishInputSchema.fields()) {
            DataType type = f.getDataType();
            if (!isSupportedDatatype(type)) {
                // Port numbers in messages are one-based, hence inputPortIndex + 1; a field at
                // index 0 is reported on port 1.
                throw new TypecheckException(getLocation(), String.format(
                        "Publish input port (%d) field '%s' uses an unsupported data type for this adapter: '%s'",
                        inputPortIndex + 1, f.getName(), type.getName()));
            }
        }

        try {
            mdMsgTypeField = publishInputSchema.getField(mdMsgTypeFieldName);
            // A TypecheckException for a wrong type propagates directly; only a missing field,
            // signalled by TupleException, becomes a property error.
            if (mdMsgTypeField.getDataType() != DataType.INT) {
                throw new TypecheckException(String.format(
                        "Message Type field '%s' of input port %d is expected to be of type '%s', actual type is '%s'",
                        mdMsgTypeFieldName, publishInputPort + 1, DataType.INT.getName(),
                        mdMsgTypeField.getDataType()));
            }
        }
        catch (TupleException e) {
            throw new PropertyTypecheckException(this, "MdMsgTypeFieldName", String.format(
                            "Unable to find Message Type field '%s' in the schema on publish input port %d",
                            mdMsgTypeFieldName, publishInputPort + 1));
        }

        try {
            symbolField = publishInputSchema.getField(symbolFieldName);
            if (symbolField.getDataType() != DataType.STRING) {
                throw new TypecheckException(String.format(
                        "Symbol field '%s' of input port %d is expected to be of type '%s', actual type is '%s'",
                        symbolFieldName, publishInputPort + 1, DataType.STRING.getName(),
                        symbolField.getDataType()));
            }
        }
        catch (TupleException e) {
            throw new PropertyTypecheckException(this, "SymbolFieldName", String.format(
                    "Unable to find symbol field '%s' in the schema on publish input port %d", symbolFieldName,
                    publishInputPort + 1));
        }

        // Builds a one-field schema with a string field named symbol for output port 0 and caches
        // the field for processNewSubscription.
        if (getDynamicSubscriptionOutputPort()) {
            // Set the output port data type
            List<Schema.Field> outputFields = new ArrayList<Schema.Field>();
            outputFields.add(Schema.createField(DataType.STRING, "symbol"));
            requestSymbolSchema = new Schema(null, outputFields);
            this.setOutputSchema(0, requestSymbolSchema);
            try {
                subscriptionSymbolField = (requestSymbolSchema
                        .getField("symbol"));
            }
            catch (TupleException e) {
                throw new TypecheckException(e.getMessage());
            }
        }

        // Here a name made only of spaces passes, but isSharingSubscriberAdapter trims before
        // testing, so such a name counts as not linked at run time.
        if (getIsLinkedToMamaInputAdapter() && (getLinkedMamaInputAdapter() == null || getLinkedMamaInputAdapter().length() < 1)) {
            throw new TypecheckException("Please specify the name of the MamaInput adapter to link to");
        }

        // The discard port index is advanced only inside this branch, so the discard port gets
        // index 1 only when the pass-through cache is enabled as well.
        if (getEnablePassthroughCache()) {
            if (getEnableDiscardMessagePort()) {
                ++inputPortIndex;
                discardInputPort = inputPortIndex;
            }
            typecheckPassthroughSettings();
        }

        typecheckDictionary();
    }

    public Schema[] getProposedInputSchemas(String mainName) {
        return new Schema[] {createPublishInputSchema(mainName) };
    }

    private Schema createPublishInputSchema(String mainName) {
        // Proposed default publish schema. Its field order (symbol, message type, sequence number,
        // status, bid price, bid size, ask price, ask size) is the order main fills by index.
        return new Schema((mainName + "ControlSchema"), new Schema.Field[] {
                new Schema.Field("wIssueSymbol", CompleteDataType.forString()),
                new Schema.Field("MdMsgType", CompleteDataType.forInt()),
                new Schema.Field("MdSeqNum", CompleteDataType.forLong()),
                new Schema.Field("MdMsgStatus", CompleteDataType.forInt()),
                new Schema.Field("wBidPrice", CompleteDataType.forDouble()),
                new Schema.Field("wBidSize", CompleteDataType.forLong()),
                new Schema.Field("wAskPrice", CompleteDataType.forDouble()),
                new Schema.Field("wAskSize", CompleteDataType.forLong()), });
    }

    /**
     * The pass-through ID must be a long on the publish schema and, when the discard port is
     * enabled, on the discard schema too, where it is looked up by the same name.
     */
    private void typecheckPassthroughSettings() throws TypecheckException {
        if (getPassthroughIdFieldName() == null || getPassthroughIdFieldName().length() < 1) {
            throw new TypecheckException("Passthrough ID field name must be defined if passthrough cache is enabled");
        }

        try {
            passthroughField = publishInputSchema.getField(getPassthroughIdFieldName());
            if (passthroughField.getDataType() != DataType.LONG){
                throw new TypecheckException("Passthrough ID field must be a long");
            }
        }
        catch (TupleException e) {
            throw new TypecheckException("Unable to find field " + getPassthroughIdFieldName()
                    + " in the incoming publish schema on port " + (publishInputPort + 1));
        }

        if (getEnableDiscardMessagePort()) {
            Schema removeMsgSchema = getInputSchema(discardInputPort);
            try {
                removePassthroughField = removeMsgSchema.getField(getPassthroughIdFieldName());
                if (removePassthroughField.getDataType() != DataType.LONG){
                    throw new TypecheckException("Passthrough ID field must be a long");
                }
            }
            catch (TupleException e) {
                throw new TypecheckException("Unable to find field " + getPassthroughIdFieldName()
                        + " in the incoming remove msg schema on port " + (discardInputPort + 1));
            }
        }
    }

    private void typecheckDictionary() throws PropertyTypecheckException {
        // Null is rejected here first, because the getLoadDictionaryFrom* helpers call equals on
        // this value.
        if (getLoadDictionaryFrom() == null) {
            throw new PropertyTypecheckException(this, "DictionaryFilePath", "Please specify where to load dictionary either from ");
        }

        if (getLoadDictionaryFromFile()) {
            if (dictionaryFilePath == null || dictionaryFilePath.length() == 0) {
                throw new PropertyTypecheckException(this, "DictionaryFilePath", "Please specify the dictionary file name");
            }
            else {
                try {
                    // Called only to prove the resource exists; the returned file is not kept.
                    this.getResourceFile(dictionaryFilePath);
                }
                catch (ResourceNotFoundException e) {
                    throw new PropertyTypecheckException(this, "DictionaryFilePath", String.format("Can't find resource %s", dictionaryFilePath), e);
                }
                catch (StreamBaseException e) {
                    throw new PropertyTypecheckException(this, "DictionaryFilePath", String.format("Error reading source %s", dictionaryFilePath), e);
                }
            }
        }
    }

    /**
     * This method is overriden for debugging purposes
     */
    @Override
    public File getResourceFile(String strFile) throws ResourceNotFoundException,
            StreamBaseException {
        // Outside debugging this defers to the framework lookup. In debugging mode the path is
        // resolved as a plain file relative to the working directory.
        if (!debugging) {
            return super.getResourceFile(strFile);
        }

        File file = new File(strFile);
        if (file.exists()) {
            return file;
        }
        else {
            throw new ResourceNotFoundException(strFile);
        }
    }

    public PortCounts getPortCounts() throws TypecheckException {
        // Example: with the subscription output port and the discard port both enabled, this
        // returns 2 inputs and 1 output; with neither enabled it returns 1 input and 0 outputs.
        int inputPortCount = TOTAL_INPUT_PORTS;
        int outputPortCount = TOTAL_OUTPUT_PORTS;
        if (getDynamicSubscriptionOutputPort()) {
            ++outputPortCount;
        }
        if (getEnableDiscardMessagePort()) {
            ++inputPortCount;
        }
        return new PortCounts(inputPortCount, outputPortCount);
    }

    public Schema getPublishSchema() {
        return publishInputSchema;
    }

    public String getPublisherSource() {
        return publisherSource;
    }

    public void setPublisherSource(String name) {
        publisherSource = name;
    }

    public void setBridge(String bridge) {
        mamaBridge = bridge;
    }

    public String getBridge() {
        return mamaBridge;
    }

    public void setTransport(String transport) {
        transportName = transport;
    }

    public String getTransport() {
        return transportName;
    }

    public String getMdMsgTypeFieldName() {
        return mdMsgTypeFieldName;
    }

    public void setMdMsgTypeFieldName(String mdMsgTypeFieldName) {
        this.mdMsgTypeFieldName = mdMsgTypeFieldName;
    }

    public Schema.Field getSymbolField() {
        return symbolField;
    }

    public String getSymbolFieldName() {
        return symbolFieldName;
    }

    public void setSymbolFieldName(String symbolNameFieldName) {
        this.symbolFieldName = symbolNameFieldName;
    }

    public String getAdapterPrefix() {
        // Built lazily and cached, so later renames are not reflected. An instance named pub1
        // gives the short display name followed by "(pub1): "; with no name, only the short name
        // and ": ".
        if (adapterPrefix == null) {
            String instance = getName();
            adapterPrefix = ADAPTER_SHORT_NAME
                    + (instance == null ? "" : "(" + instance + ")") + ": ";
        }
        return adapterPrefix;
    }

    public void setDynamicSubscriptionOutputPort(
            boolean dynamicSubscriptionOutputPort) {
        this.dynamicSubscriptionOutputPort = dynamicSubscriptionOutputPort;
    }

    public boolean getDynamicSubscriptionOutputPort() {
        return dynamicSubscriptionOutputPort;
    }

    public String getDictSource() {
        // Null or empty is replaced by DEFAULT_DICT_SOURCE and the replacement is stored, so later
        // calls skip this check.
        if (dictSource == null || dictSource.length() == 0) {
            dictSource = DEFAULT_DICT_SOURCE;
        }
        return dictSource;
    }

    public void setDictSource(String dictSource) {
        this.dictSource = dictSource;
    }

    public String getLoadDictionaryFrom() {
        return this.loadDictionaryFrom;
    }

    public void setLoadDictionaryFrom(String loadDictionaryFrom) {
        this.loadDictionaryFrom = loadDictionaryFrom;
    }

    /**
     * The shouldEnable* methods return true only when the flags they depend on make the matching
     * property relevant; for example, the dictionary transport applies only when the dictionary is
     * loaded from the feed handler.
     */
    public boolean shouldEnableDictSource() {
        return LOAD_FROM_FEEDHANDLER.equals(getLoadDictionaryFrom());
    }

    public void setDictionaryTransport(String transport) {
        dictTransportName = transport;
    }

    public String getDictionaryTransport() {
        return dictTransportName;
    }

    public boolean shouldEnableDictionaryTransport() {
        return getLoadDictionaryFrom().equals(LOAD_FROM_FEEDHANDLER);
    }

    public boolean shouldEnableDictionaryFilePath() {
        return getLoadDictionaryFromFile();
    }

    public boolean getLoadDictionaryFromFile() {
        return getLoadDictionaryFrom().equals(LOAD_FROM_FILE);
    }

    public boolean getLoadDictionaryFromFeedHandler() {
        return getLoadDictionaryFrom().equals(LOAD_FROM_FEEDHANDLER);
    }

    public void setDictionaryFilePath(String dictionaryFilePath) {
        this.dictionaryFilePath = dictionaryFilePath;
    }

    public String getDictionaryFilePath() {
        return this.dictionaryFilePath;
    }

    public void setDisplayDictionary(boolean displayDictionary) {
        this.displayDictionary = displayDictionary;
    }

    public boolean isDisplayDictionary() {
        return this.displayDictionary;
    }

    public String getAdapterToLinkWith() {
        // Returns the linked input adapter's name only when linking is on and the name is not
        // blank after trimming; otherwise it returns null.
        if (isSharingSubscriberAdapter())
            return linkedMamaInputAdapter;
        return null;
    }

    private boolean isSharingSubscriberAdapter() {
        return getIsLinkedToMamaInputAdapter()
                && getLinkedMamaInputAdapter() != null && getLinkedMamaInputAdapter().trim().length() > 0;
    }

    public void setIsLinkedToMamaInputAdapter(
            boolean isLinkedToMamaInputAdapter) {
        this.isLinkedToMamaInputAdapter = isLinkedToMamaInputAdapter;
    }

    public boolean getIsLinkedToMamaInputAdapter() {
        return isLinkedToMamaInputAdapter;
    }

    public boolean shouldEnableLinkedMamaInputAdapter() {
        return getIsLinkedToMamaInputAdapter();
    }

    public void setLinkedMamaInputAdapter(String linkedMamaInputAdapter) {
        this.linkedMamaInputAdapter = linkedMamaInputAdapter;
    }

    public String getLinkedMamaInputAdapter() {
        return this.linkedMamaInputAdapter;
    }

    public boolean shouldEnableEnablePassthroughCache() {
        return getIsLinkedToMamaInputAdapter();
    }

    public void setEnablePassthroughCache(boolean enablePassthroughCache) {
        this.enablePassthroughCache = enablePassthroughCache;
    }

    public boolean getEnablePassthroughCache() {
        return this.enablePassthroughCache;
    }

    public void setPassthroughIdFieldName(String passthroughIdFieldName) {
        this.passthroughIdFieldName = passthroughIdFieldName;
    }

    public String getPassthroughIdFieldName() {
        return this.passthroughIdFieldName;
    }

    public boolean shouldEnablePassthroughIdFieldName() {
        return getIsLinkedToMamaInputAdapter() && getEnablePassthroughCache();
    }

    public void setEnableDiscardMessagePort(boolean enableDiscardMessagePort) {
        this.enableDiscardMessagePort = enableDiscardMessagePort;
    }

    public boolean getEnableDiscardMessagePort() {
        return this.enableDiscardMessagePort;
    }

    public boolean shouldEnableEnableDiscardMessagePort() {
        return getIsLinkedToMamaInputAdapter() && getEnablePassthroughCache();
    }

    public void setLineTimeField(String lineTimeField) {
        // Stored trimmed, so a value with surrounding spaces still names the field exactly.
        this.lineTimeField = lineTimeField == null ? null : lineTimeField.trim();
    }

    public String getLineTimeField() {
        return this.lineTimeField;
    }

    public void setMamaSenderId(long mamaSenderId) {
        this.mamaSenderId = mamaSenderId;
    }

    public long getMamaSenderId() {
        return this.mamaSenderId;
    }

    public void setSupportMamaPrice(boolean supportMamaPrice) {
        this.supportMamaPrice = supportMamaPrice;
    }

    public boolean getSupportMamaPrice() {
        return this.supportMamaPrice;
    }

    public static final int DEFAULT_REFRESH_PERIOD_MINUTES = 60;
    private int refreshPeriodMinutes = DEFAULT_REFRESH_PERIOD_MINUTES;

    public int getRefreshPeriodMinutes() {
        return this.refreshPeriodMinutes;
    }

    public void setRefreshPeriodMinutes(int refreshPeriodMinutes) {
        this.refreshPeriodMinutes = refreshPeriodMinutes;
    }

    @Override
    public void run() {
        // Startup runs once, on the first iteration. A dictionary failure is only logged and
        // startup goes on; a resume failure ends the thread by returning.
        boolean firstPass = true;
        while (super.shouldRun()) {
            if (firstPass) {
                firstPass = false;
                try {
                    boolean dictExists = mamaPublishManager.buildDataDictionary();
                    if (dictExists) {
                        // dictionary must exist before the fields can be validated
                        mamaPublishManager.validatePublishSchema(publishInputSchema,
                                new HashSet<>(Arrays.asList(symbolField, mdMsgTypeField)));
                        if (isDisplayDictionary()) {
                            mamaPublishManager.displayDictionary();
                        }
                    }
                    else {
                        warn("No dictionary available to validate publish input schema");
                    }
                }
                catch (Exception e) {
                    warn(String.format("Error building data dictionary: %s", e.getMessage()), e);
                }

                try {
                    sharedObject.resume(this, theLogger);
                    if (isSharingSubscriberAdapter()) {
                        InputAdapter inputAdapter = sharedObject.getInputAdapter();

                        // When sharing is configured, the shared object must hold an input adapter
                        // whose name equals the configured name; otherwise startup is treated as
                        // failed.
                        if (inputAdapter == null || !inputAdapter.getName().equals(getLinkedMamaInputAdapter())) {
                            throw new Exception(String.format(
                                    "Mama Output adapter was anable to find the linked Mama Input Adapter '%s'",
                                    getLinkedMamaInputAdapter()));
                        }
                    }

                    // The manager is resumed only after the shared object has resumed and the link
                    // has been checked.
                    mamaPublishManager.resume();
                    if (theLogger.isLoggable(Level.FINE)) {
                        theLogger.fine("Completed Mama Output Adapter resume");
                    }
                }
                catch (Exception e) {
                    warn(String.format("Error starting adapter: %s", e.getMessage()), e);
                    return;
                }
            }

            try {
                // Polls once a second so a stop request is noticed; an interrupt is ignored and
                // the loop just checks shouldRun again.
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {}
        }
    }

    public void suspend() throws Exception {
        // The shared object is suspended before the manager, the same order run uses when resuming
        // them.
        sharedObject.suspend(this);
        mamaPublishManager.suspend();
    }

    public void postShutdown() {
        // sharedObject and mamaPublishManager stay null if init threw before they were obtained.
        if (sharedObject != null) {
            sharedObject.shutdown(this);
        }

        if (mamaPublishManager != null) {
            mamaPublishManager.postShutdown();
        }
    }

    /**
     * Sets the level on this logger, then on every handler of each ancestor logger, which also get
     * one shared WombatLogFormatter. The logger's own handlers receive the level only.
     */
    public void setLogLevel(Logger l, Level lvl) {
        l.setLevel(lvl);
        Formatter formatter = new WombatLogFormatter();

        Logger parent = l.getParent();
        while (parent != null) {
            Handler[] hh = parent.getHandlers();
            if ((hh != null) && (hh.length > 0)) {
                for (Handler h : hh) {
                    h.setLevel(l.getLevel());
                    h.setFormatter(formatter);
                }
            }
            parent = parent.getParent();
        }
        for (Handler h : l.getHandlers()) {
            h.setLevel(l.getLevel());
        }
    }

    public void setLogLevel(Level logLevel) {
        this.logLevel = logLevel;
    }

    public Level getLogLevel() {
        return logLevel;
    }

    public String getLogLevelAsString() {
        return logLevel.toString();
    }

    public void setLogLevelAsString(String logLevel) {
        // Level.parse accepts level names such as INFO, or integer strings; other input throws
        // IllegalArgumentException.
        this.logLevel = Level.parse(logLevel);
    }

    public void info(String message) {
        theLogger.info(getAdapterPrefix() + message);
    }

    public boolean isLoggable(Level level) {
        return theLogger.isLoggable(level);

    }

    public void warn(String message) {
        theLogger.warning(getAdapterPrefix() + message);
    }

    public void warn(String message, Throwable t) {
        theLogger.log(Level.WARNING, getAdapterPrefix() + message, t);
    }

    public void fine(String message) {
        theLogger.fine(getAdapterPrefix() + message);
    }

    public void severe(String message) {
        theLogger.severe(getAdapterPrefix() + message);
    }

    public void severe(String message, Throwable t) {
        theLogger.log(Level.SEVERE, getAdapterPrefix() + message, t);
    }

    static {
        // Marks these two types unsupported, then closes the registry so the lookups in
        // isSupportedDatatype run against the finished table.
        supportedDataTypes.register(EnumSet.of(DataType.CAPTURE,
                DataType.FUNCTION), new DataType.Registry.Value<Boolean>(false));
        supportedDataTypes.finishedRegistering();
    }

    /**
     * When true, typecheck uses the proposed schema and getResourceFile reads plain files; only
     * main sets it.
     */
    boolean debugging = false;

    public static void main(String[] args) {
        // Stand-alone run: sets properties, then calls typecheck, init and resume in the order the
        // framework would, and publishes one sample quote.
        WombatMamaOutputAdapter adapter = new WombatMamaOutputAdapter();
        adapter.debugging = true;
        try {
            String middleware = MIDDLEWARE_LBM;
            String transport = "trans_lbt_b";

            if (args.length > 0)
                middleware = args[0];
            if (args.length > 1)
                transport = args[1];

            adapter.setPublisherSource("SOURCE_B");
            adapter.setBridge(middleware);
            adapter.setTransport(transport);
            adapter.setLogLevel(Level.INFO);
            adapter.setLoadDictionaryFrom(LOAD_FROM_FILE);
            adapter.setDictionaryFilePath("sample_config/mama_dictionary.txt");
            adapter.setSymbolFieldName("wIssueSymbol");
            adapter.setMdMsgTypeFieldName("MdMsgType");
            adapter.setLineTimeField("foo");
            adapter.setDisplayDictionary(true);
            adapter.typecheck();
            adapter.init();
            adapter.resume();

            // Values are set by index and follow createPublishInputSchema: symbol, message type 1,
            // sequence number 1, status 0, bid 80.5 for 1000, ask 80.4 for 2000.
            Tuple tuple = adapter.publishInputSchema.createTuple();
            int index = 0;
            tuple.setField(index++, "IBM");
            tuple.setField(index++, 1);
            tuple.setField(index++, 1);
            tuple.setField(index++, 0);
            tuple.setField(index++, 80.5);
            tuple.setField(index++, 1000);
            tuple.setField(index++, 80.4);
            tuple.setField(index++, 2000);
            adapter.processTuple(adapter.publishInputPort, tuple);
            // Keeps the process alive for 100 seconds so the background runnable can start and
            // publish before exit.
            Thread.sleep(100000);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        System.exit(0);
    }

    @Override
    public int compareTo(OutputAdapter adapter) {
        // Orders adapters by fully qualified name, so two adapters with the same name compare as
        // equal.
        return getFullyQualifiedName().compareTo(adapter.getFullyQualifiedName());
    }

    /**
     * A ThreadLocal variable to hold one Tuple instance per thread.  For efficiency,
     * we create the Tuple instance lazily and then re-use it. Note that this
     * is only safe so long as users of this Tuple instance finish with it before
     * returning.
     */
    private final ThreadLocal<Tuple> threadLocalTuple = new ThreadLocal<Tuple>() {
        @Override
        protected Tuple initialValue() {
            // Each thread's tuple is created on first use from requestSymbolSchema, so the
            // subscription port must have been set up by typecheck beforehand.
            return requestSymbolSchema.createTuple();
        }
    };

}
