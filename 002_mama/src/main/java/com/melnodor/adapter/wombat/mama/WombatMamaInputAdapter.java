/*
 * Subscribes to market data through a MAMA manager and emits what it receives as tuples; this
 * class holds the configuration, checks the ports and builds the schemas. The expected order is
 * typecheck, then init, then resume. typecheck assigns the port indices from the enable flags and
 * registers the output schemas. init records the bridge in a set shared by every instance, gets
 * the shared object and loads the manager that matches the configured version. resume brings up
 * the bridges, the manager and the shared object, and processTuple passes every input tuple to the
 * manager. The manager reads port indices and schemas back through the getters.
 */
package com.melnodor.adapter.wombat.mama;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.DataType.Registry;
import com.melnodor.sb.DataType.Registry.Value;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.wombat.ISharableAdapter;
import com.melnodor.sb.adapter.common.wombat.MamaAdapterSharedObject;
import com.melnodor.sb.adapter.common.wombat.MamaUtil;
import com.melnodor.sb.internal.AltNamedEnum;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.internal.OperatorUtil;
import com.melnodor.sb.util.license.LicenseHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * compareTo orders instances by fully qualified name, so any object compared with an instance must
 * be an Operator.
 */
public class WombatMamaInputAdapter extends InputAdapter implements
		Parameterizable, ISharableAdapter, Comparable<Object> {

	/**
	 * The constructor passes this to setShortDisplayName, and ADAPTER_NAME to setDisplayName.
	 */
	public static String ADAPTER_SHORT_NAME = "Wombat MAMA Input";
	public static String ADAPTER_NAME = "TIBCO StreamBase Input Adapter for Wombat MAMA";
	
	//Use this on the ticker subscribe input port to determine if a field "PassThru" is available 
	public final static String SUBSCRIBE_INPUT_PASS_THRU_FIELD_NAME = "PassThru";

	/**
	 * Selects which manager class createMamaManager loads. V4 and V5 also enable the bridge and
	 * queue-monitoring properties. toString returns the first constructor argument; the alternate
	 * names are the remaining ones, so V3 has none.
	 */
	public enum mamaVersionEnum implements AltNamedEnum {
		V3("3.3.x"),
		V4("4.x and above", "4.x"),
		V5("5.x and above", "5.x");

		private final String rep;
		private final List<String> altNames;

		/**
		 * Arrays.asList wraps the varargs array as a fixed-size list, so altNames cannot grow or
		 * shrink.
		 */
		private mamaVersionEnum(String description, String... alt) {
			this.rep = description;
			this.altNames = Arrays.asList(alt);
		}
		@Override
		public String toString() {
			return rep;
		}
		public List<String> altNames() {
			return altNames;
		}
	}
	
    public final static String MIDDLEWARE_LBM = "lbm";
    public final static String MIDDLEWARE_TIBRV = "tibrv";
    public final static String MIDDLEWARE_WMW = "wmw";
    /**
     * mamaBridge defaults to the first of these; init adds the configured value to _bridges.
     */
    public final static String [] MIDDLEWARES = {MIDDLEWARE_LBM, MIDDLEWARE_TIBRV, MIDDLEWARE_WMW};

	private static final long serialVersionUID = 1L;

	/**
	 * Starting value of every port index below. Indices for features left disabled stay at -1
	 * after typecheck.
	 */
	public static final int INVALID_PORT = -1;

	//Default time to wait on the dictionary to load, in milliseconds
	public static final int DICTIONARY_WAIT_MS = 30000;
	
	/**
	 * Upper bounds on dictionary type and field name lengths, given as character counts.
	 */
	public static final int DICT_TYPE_NAME_LENGTH_MAX = 15;
	public static final int DICT_FIELD_NAME_LENGTH_MAX = 64;

	public static final int SYMBOL_FIELD_SIZE = 100;
	
	//Default MAMA source name for the dictionary
	public static String DEFAULT_DICT_SOURCE = "WOMBAT";

	/**
	 * Category strings for the errorCategory field of the error output schema.
	 */
	public static String ERROR_CATEGORY_SUBSCRIPTIONS_STR = "Subscriptions";
	public static String ERROR_CATEGORY_MESSAGES_STR = "Messages";

	/**
	 * Integer codes for the two error kinds on the error output.
	 */
	public static Integer ERROR_SPURIUOS_MESSAGE = 1;
	public static Integer ERROR_SYMBOL_MISMATCH = 2;

	//Properties set through the UI
	private mamaVersionEnum mamaVersion = mamaVersionEnum.V5;
	/**
	 * Also set in the constructor; only setBridge changes it afterwards.
	 */
	private String mamaBridge = MIDDLEWARE_LBM;
	/**
	 * Transport name for data subscriptions; the dictionary transport is configured separately.
	 */
	private String transportName = "internal";

	//Transport used for loading the dictionary
	private String dictTransportName = null;

	private String source;

	/**
	 * Stored as a long but read through an int getter. typecheck accepts -1 or any positive value
	 * and rejects 0 and anything below -1.
	 */
	private long throttleLong = 1000;

	//See the MAMA and OpenMAMA documentation for the appropriate dictionary source string
	private String dictSource = DEFAULT_DICT_SOURCE;

	//Two supported options: load from feed handler or from a dictionary file
	public final static String LOAD_FROM_FEEDHANDLER = "Load From Feed Handler";
	/**
	 * loadDictionaryFrom is compared with these two strings by equals, so it must match one of
	 * them exactly.
	 */
	public final static String LOAD_FROM_FILE = "Load From File";
	public final static String [] DICTIONARY_LOAD_OPTIONS = {LOAD_FROM_FEEDHANDLER, LOAD_FROM_FILE};
	
	/**
	 * typecheckDictionary fails when this is null.
	 */
	private String loadDictionaryFrom = LOAD_FROM_FEEDHANDLER;

	/**
	 * Must be non-empty and resolvable as a resource when loading from file.
	 */
	private String dictionaryFilePath = null;

    //The schema of the ticks to be consumed.
	private Schema schema;

	// Static symbol, when adaptor is tied to a single symbol.
	private String _symbol;

	// File listing the symbols to subscribe to.
	private String symbolListFileName;

	/**
	 * Each of these three flags adds one input port, always in the order add, delete, query.
	 */
	private boolean enableAddSymbolStream = false;
	private boolean enableDeleteSymbolStream = false;

	private boolean enableEntitlementTracing = false;

	private boolean enableSymbolQuery = false;

	/**
	 * Each of these output flags adds one output port after the data port.
	 */
	private boolean outputDataDict = false;

	private boolean outputErrors = false;

	//If true, the subscribe input port on this adapter must have a field called PassThru.
	//That field is added to the output schema.
	private boolean includeSubscribePassThruField = false;

	/**
	 * Takes effect only on V4 or V5, because isEnableQueueMonitoring also checks the version.
	 */
	private boolean enableQueueMonitoring = false;
	/**
	 * Default queue-size watermarks: high is 10000, low is 1000.
	 */
	private int highWatermark = 10000;
	private int lowWatermark = 1000;

	private boolean requireInitial = true;
	private boolean recoverGaps = true;
	private boolean snapshot = false;
	private double timeout = 10;
	private int retries = 1;
	private boolean qualityForAll = true;

	/**
	 * Starts at 30000 ms, which is 30 seconds.
	 */
	private int dictionaryWaitTimeout = DICTIONARY_WAIT_MS;

	private boolean groupSubscription = false;
	
	/**
	 * Gates every dictionary-related property through the shouldEnable methods.
	 */
	private boolean useDictionary = true;

	/**
	 * Names of optional output fields for message-status flags; this class only stores them.
	 */
	private String isDefinitelyDelayedField = null;
	private String isDefinitelyDuplicateField = null;
	private String isPossiblyDelayedField = null;
	private String isPossiblyDuplicateField = null;
	private String isOutOfSequenceField = null;
	private String symbolField = null;
	private String sourceField = null;
	private String qualityField = null;
	private String mdMsgTypeField = null;

	//End of UI properties

	private int dataOutPort = INVALID_PORT;
	/**
	 * Output port indices, all -1 until typecheck assigns them in order data, dict, query, errors,
	 * queue monitoring.
	 */
	private int errorsOutputPort = INVALID_PORT;
	private int dictOutPort = INVALID_PORT;
	private int symbolsQueryOutputPort = INVALID_PORT;
	private int queueMonitoringPort = INVALID_PORT;

	/**
	 * Input port indices, all -1 until typecheck assigns them.
	 */
	private int addSymbolPort = INVALID_PORT;
	private int deleteSymbolPort= INVALID_PORT;
	private int symbolsQueryInputPort = INVALID_PORT;

	/**
	 * Schemas built and registered by typecheck; the query input schema is cached lazily.
	 */
	private Schema _symbolsQueryInputSchema;
	private Schema _symbolsQueryOutputSchema;
	private Schema _errorsOutputSchema;
	private Schema _queueMonitoringSchema;

	//Number of MAMA dispatch threads
	private int mamaDispatchThreads = 3;

	//Passthrough cache enablement and properties
	private boolean enablePassthroughCache = false;
	
	/** Name of the first instance whose resume failed; no instance resumes after that.
	 * 
	 */
	private static String resumeFailedOperatorName = null;
	
	/**
	 * Obtained in init from getSharedObjectInstance(this), then used by resume, suspend and
	 * postShutdown.
	 */
	private MamaAdapterSharedObject sharedObject;
	
	/* The passthrough field in the output tuple containing a long hash value
	 */
	private Field passthroughField;
	/**
	 * Must name a LONG field of the data output schema when the passthrough cache is enabled.
	 */
	private String passthroughIdFieldName;

	public static int DEFAULT_CACHE_TIME_TO_LIVE_SEC = 600;//10 minutes.
	
	/**
	 * Time to live in seconds; the default of 600 is ten minutes.
	 */
	private int passthroughCacheTimeToLiveSec = DEFAULT_CACHE_TIME_TO_LIVE_SEC;

	/**
	 * Package-private so other classes can log with it; init sets its level and handler
	 * formatters.
	 */
	Logger theLogger = Logger.getLogger(Class.class.getName());  //Call info(),warning() etc. instead of using this directly
	/**
	 * Applied to theLogger in init; later changes have no effect until init runs again.
	 */
	private Level logLevel = Level.INFO;

	/**
	 * Cached by getAdapterPrefix on its first call.
	 */
	private String adapterPrefix = null;

	/**
	 * Stays null until init calls createMamaManager.
	 */
	private MamaManager _mamaManager = null;

	/**
	 * Types allowed in the schemas, each enabled by default through the true value. The static
	 * block adds CAPTURE and FUNCTION as disabled and then closes registration. typecheck passes
	 * this registry to the data type check unless debugging.
	 */
	private static Registry<Value<Boolean>> supportedDataTypes =
		new Registry<Value<Boolean>>(new Value<Boolean>(true), /* defaultEnabled */
				new DataType[] { DataType.BLOB,
								 DataType.BOOL,
								 DataType.DOUBLE,
								 DataType.INT,
								 DataType.LIST,
								 DataType.LONG,
								 DataType.STRING,
								 DataType.TUPLE,
								 DataType.TIMESTAMP});
	
	/**
	 * Static, so bridges from every instance in the JVM gather here; it is locked on its own
	 * monitor in init and resume.
	 */
	private static Set<String> _bridges;

	static {
		// These registrations must come before finishedRegistering.
		supportedDataTypes.register(EnumSet.of(DataType.CAPTURE, DataType.FUNCTION), new Value<Boolean>(false));
		supportedDataTypes.finishedRegistering();
		// A HashSet, so a bridge used by several instances is stored once.
		_bridges = new HashSet<String>();
	}

//---------------------------------------------------------------------------------------------------------------------------

	//The shortname sets the default Adapter Label in the EventFlow or SBDT palettes
	//The short name can be several words, e.g., "Wombat Mama Input Adapter"
	public WombatMamaInputAdapter() {
		setShortDisplayName(ADAPTER_SHORT_NAME);//This is the name that shows up in the palette
		setDisplayName(ADAPTER_NAME);//This is the title in Studio help
		// Zero inputs and one output match what getPortCounts returns when every optional flag is
		// off.
		setPortHints(0, 1); // default number of input/output ports
		mamaBridge = MIDDLEWARE_LBM;
	}

	/**
	 * Counts ports the same way typecheck assigns them, so the two must change together. For
	 * example, add and delete enabled with errors on gives 2 inputs and 2 outputs. Queue
	 * monitoring counts only on V4 or V5.
	 */
	public PortCounts getPortCounts() throws TypecheckException {
		int inputPortCount = 0;
		if (this.isEnableAddSymbolStream()) {
			inputPortCount++;
		}
		if (this.isEnableDeleteSymbolStream()) {
			inputPortCount++;
		}
		if (this.isEnableSymbolQuery()) {
			inputPortCount++;
		}
		int outputPortCount = 1;//Always have one outport = subscribe output
		if (this.isOutputDataDict()) {
			outputPortCount++;
		}
		if (this.isEnableSymbolQuery()) {
			outputPortCount++;
		}
		if (this.isOutputErrors()) {
			outputPortCount++;
		}
		if (this.isEnableQueueMonitoring()) {
			outputPortCount++;
		}
		return new PortCounts(inputPortCount, outputPortCount);
	}

	/**
	 * The checks run in a fixed order: license, input ports and symbol streams, output schemas,
	 * throttle, data types, passthrough cache, dictionary.
	 */
	public void typecheck() throws TypecheckException {

		if (!LicenseHolder.allowFeature("Wombat MAMA input adapter")) {
			throw new TypecheckException("A license is required to use the " + ADAPTER_NAME);
		}

		// Input indices follow a fixed order. With delete and query enabled but add disabled,
		// delete gets 0 and query gets 1.
		int inputPortCount = 0;
		if (this.isEnableAddSymbolStream()) {
			// Assigned before verifyAddSymbolStream, which reads the schema from this index.
			this.addSymbolPort = inputPortCount++;

			//Check the schema of the Add Symbol stream
			verifyAddSymbolStream();
			Schema subscribeSchema = this.addSymbolSchema;
			// The PassThru field must be present when its option is on and absent when it is off;
			// its type is not checked.
			if (this.isIncludeSubscribePassThruField()) {
				if(!subscribeSchema.hasField(WombatMamaInputAdapter.SUBSCRIBE_INPUT_PASS_THRU_FIELD_NAME)) {
					throw new TypecheckException("An input parameter " + WombatMamaInputAdapter.SUBSCRIBE_INPUT_PASS_THRU_FIELD_NAME + " of any type is expected for the Subscribe input stream.");
				}
			} else {
				if(subscribeSchema.hasField(WombatMamaInputAdapter.SUBSCRIBE_INPUT_PASS_THRU_FIELD_NAME)) {
					throw new TypecheckException("An invalid field " + WombatMamaInputAdapter.SUBSCRIBE_INPUT_PASS_THRU_FIELD_NAME + " was found on the the Subscribe input stream.");
				}
			}
		}


		if (this.isEnableDeleteSymbolStream()) {
			this.deleteSymbolPort = inputPortCount++;
		}
		if (this.isEnableSymbolQuery()) {
			this.symbolsQueryInputPort = inputPortCount++;
		}
		// In debugging mode no ports are connected, so the count check is skipped.
		if (!isDebugging()) {
			requireInputPortCount(inputPortCount);
		}

		if (this.isEnableAddSymbolStream()) {
			verifyAddSymbolStream();
		}
		if (this.isEnableDeleteSymbolStream()) {
			verifyDeleteSymbolStream();
		}

		int outputPortCount = 0;

		// Copies the configured fields so the PassThru field can be appended without changing the
		// configured schema.
		Schema ds = getSchema();
		List<Field> fields = new ArrayList<Field>();
		for (Field f : ds.getFields()) {
			fields.add(f);
		}
		//If required pass through from subscription on to output 
		//But check to see if the field name is already defined
		if (this.isEnableAddSymbolStream() && this.isIncludeSubscribePassThruField() &&
			this.schema != null && !this.schema.hasField(WombatMamaInputAdapter.SUBSCRIBE_INPUT_PASS_THRU_FIELD_NAME)) {
			try {
				Schema subscribeSchema = this.getInputSchema(this.addSymbolPort);
				Schema.Field passThruField = subscribeSchema.getField(WombatMamaInputAdapter.SUBSCRIBE_INPUT_PASS_THRU_FIELD_NAME);
				fields.add(passThruField);
			} catch (TupleException e) {
				throw new TypecheckException(this.getLocation(), e);
			}
		}
		// The data output is always port 0. The registered schema is stored back so that
		// getSchema, getDataOutputSchema and the passthrough lookup below all see it, PassThru
		// field included.
		ds = setOutputSchema(outputPortCount, new Schema(null, fields));
		this.setSchema(ds);
		this.dataOutPort = outputPortCount++;

		// The remaining outputs take the next free index. With dictionary off, query on, errors on
		// and queue off, query gets 1 and errors gets 2.
		if (this.isOutputDataDict()) {
			this.dataDictSchema = this.makeDictOutSchema();
			this.dataDictSchema = setOutputSchema(outputPortCount, this.dataDictSchema);
			this.dictOutPort = outputPortCount++;
		}
		if (this.isEnableSymbolQuery()) {
			this.symbolsQueryOutputPort = outputPortCount++;
			// Drops the cached query input schema, which the next line reads again from the port
			// and builds the output schema from into a field, which is then registered.
			this._symbolsQueryInputSchema = null;
			this.makeSymbolsQueryOutputSchema(getSymbolsQueryInputSchema());
			this._symbolsQueryOutputSchema = setOutputSchema(this.symbolsQueryOutputPort, this._symbolsQueryOutputSchema);
		}
		if (this.isOutputErrors()) {
			this.makeErrorOutSchema();
			this._errorsOutputSchema = setOutputSchema(outputPortCount, this._errorsOutputSchema);
			this.errorsOutputPort = outputPortCount++;
		}
		if (this.isEnableQueueMonitoring()) {
			this._queueMonitoringSchema = this.makeQueueMonitoringSchema();
			this._queueMonitoringSchema = setOutputSchema(outputPortCount, this._queueMonitoringSchema);
			this.queueMonitoringPort = outputPortCount++;
		}

		// Examples: -1 and 1000 pass, while 0 and -5 fail.
		if(getThrottle() < -1 || getThrottle() == 0) {
			throw new PropertyTypecheckException(this, "Throttle", "Throttle property value " + getThrottle() + " not supported");
		}
		if(!isDebugging()) {
			OperatorUtil.checkSchemaSupportedDataTypes(this, supportedDataTypes, getLocation()); 
		}
		// The lookup uses the registered data output schema, so the ID field may be any field
		// there, including the appended PassThru field.
		if (getEnablePassthroughCache()){
			if (getPassthroughIdFieldName() == null || getPassthroughIdFieldName().length() < 1) {
				throw new TypecheckException("Passthrough ID field name must be defined if passthrough cache is enabled");
			}
			try {
				passthroughField = getSchema().getField(getPassthroughIdFieldName());
			} catch (TupleException e) {
				throw new TypecheckException("Unable to find passthroughId field " + getPassthroughIdFieldName() + " in the output schema");
			}
			// The result stays in passthroughField, which getPassthroughIdField exposes.
			if (passthroughField.getDataType() != DataType.LONG){
				throw new TypecheckException("Passthrough ID field " + getPassthroughIdFieldName() + " is not of type a long");
			}
		}

		typecheckDictionary();
	}
	
	/**
	 * Loading from the feed handler needs no check here. Loading from file needs a non-empty path
	 * that resolves as a resource.
	 */
	private void typecheckDictionary() throws PropertyTypecheckException {
		// Must come first, because getLoadDictionaryFromFile calls equals on this value.
		if (getLoadDictionaryFrom() == null) { 
			throw new PropertyTypecheckException(this, "DictionaryFilePath", "Please specify where to load dictionary either from ");									
		}
		
		if (getLoadDictionaryFromFile()) {
			if (dictionaryFilePath == null || dictionaryFilePath.length() == 0) {
				throw new PropertyTypecheckException(this, "DictionaryFilePath", "Please specify the dictionary file name");									
			} else  {
				try {
					// Called only to prove the resource exists; the file is not kept.
					getResourceFile(dictionaryFilePath);
				} catch (ResourceNotFoundException rne) {
					throw new PropertyTypecheckException(this, "DictionaryFilePath", String.format("Can't find resource %s", dictionaryFilePath), rne);					
				} catch (StreamBaseException e) {
					throw new PropertyTypecheckException(this, "DictionaryFilePath", String.format("Error reading source %s", dictionaryFilePath), e);
				}
			}
		}
	}
	
	public MamaAdapterSharedObject getSharedObject() {
		return sharedObject;
	}

	public Field getPassthroughIdField() {
		return passthroughField;
	}

	/**
	 * Is this adapter instance linked with (hooked up to) another adapter?
	 */
	@Override
	public String getAdapterToLinkWith() {
		// Returns null, so this adapter is never linked to another one.
		return null;
	}
	
	/**
	 * Validates the add symbol stream at typecheck to verify that there is a string symbol field
	 * @throws TypecheckException 
	 */
	private void verifyAddSymbolStream() throws TypecheckException
	{
		// The check is repeated in typecheck; each run reloads addSymbolSchema.
		Field checkSymbolField = null;

		try {
			// In debugging mode a one-field schema stands in for the port. Otherwise a missing
			// port raises IndexOutOfBoundsException, reported with a one-based number, so index 0
			// shows as port 1.
			this.addSymbolSchema = (isDebugging()) ? createAddSymbolSchema() : getInputSchema(addSymbolPort);
		} catch (IndexOutOfBoundsException ioobe) {
			throw new TypecheckException("Expected add symbol stream at input port " + (addSymbolPort+1) + " as EnableAddSymbolStream is set to true.");
		}
		try {
			checkSymbolField = this.addSymbolSchema.getField("symbol");
		} catch (TupleException te) {
			throw new TypecheckException("The symbol field, 'symbol', was not found in the add symbol stream on port " + (addSymbolPort+1));
		}
		// Only the symbol field is checked; other fields on the stream are allowed.
		if (checkSymbolField.getDataType() != DataType.STRING) {
			throw new TypecheckException("The symbol field, 'symbol', was not type string in the add symbol stream on port " + (addSymbolPort+1));
		}
	}

	private void verifyDeleteSymbolStream() throws TypecheckException
	{
		Field checkSymbolField = null;
		try {
			this.deleteSymbolSchema = isDebugging() ? createDeleteSymbolSchema() : getInputSchema(deleteSymbolPort);
		} catch (IndexOutOfBoundsException ioobe) {
			throw new TypecheckException("Expected delete symbol stream at input port " + (deleteSymbolPort+1) + " as EnableDeleteSymbolStream is set to true.");
		}
		try {
			checkSymbolField = this.deleteSymbolSchema.getField("symbol");
		} catch (TupleException te) {
			throw new TypecheckException("The symbol field, 'symbol', was not found in the delete symbol stream on port " + (deleteSymbolPort+1));
		}
		if (checkSymbolField.getDataType() != DataType.STRING) {
			throw new TypecheckException("The symbol field, 'symbol', was not type string in the delete symbol stream on port " + (deleteSymbolPort+1));
		}
	}

	/**
	 * Four fields that typecheck registers on the dictionary output port.
	 */
	private Schema makeDictOutSchema()
	{
		List<Schema.Field> outputFields = new ArrayList<Schema.Field>();
		outputFields.add(Schema.createField(DataType.INT, "fid"));
		outputFields.add(Schema.createField(DataType.INT, "type"));
		outputFields.add(Schema.createField(DataType.STRING, "typeName"));
		outputFields.add(Schema.createField(DataType.STRING, "name"));
		return new Schema(null, outputFields);
	}

	/**
	 * Stores the schema in _errorsOutputSchema instead of returning it; typecheck then registers
	 * it and stores the result back.
	 */
	private void makeErrorOutSchema()
	{
		List<Schema.Field> outputFields = new ArrayList<Schema.Field>();
		outputFields.add(Schema.createField(DataType.STRING, "operator"));
		outputFields.add(Schema.createField(DataType.TIMESTAMP, "timestamp"));
		outputFields.add(Schema.createField(DataType.STRING, "errorCategory"));// e.g. Subscriptions, Messages
		outputFields.add(Schema.createField(DataType.STRING, "errorType"));
		outputFields.add(Schema.createField(DataType.STRING, "errorData"));
		outputFields.add(Schema.createField(DataType.STRING, "errorDescription"));
		this._errorsOutputSchema = new Schema(null, outputFields);
	}

	/**
	 * Keeps every query input field in order and appends a string symbol field. The new field is
	 * kept so the manager can set it through getSymbolsQuerySymbolField.
	 */
	private void makeSymbolsQueryOutputSchema(Schema symbolsQueryInputSchema)
	{
		List<Schema.Field> outputFields = new ArrayList<Schema.Field>(symbolsQueryInputSchema.fields());
		this._symbolsQuerySymbolField = Schema.createField(DataType.STRING, "symbol");
		outputFields.add(this._symbolsQuerySymbolField);
		this._symbolsQueryOutputSchema = new Schema(null, outputFields);
	}

	/**
	 * Three fields describing a queue event: queue name, event type and queue size as a long.
	 */
	private Schema makeQueueMonitoringSchema()
	{
		List<Schema.Field> outputFields = new ArrayList<Schema.Field>();
		outputFields.add(Schema.createField(DataType.STRING, "queueName"));
		outputFields.add(Schema.createField(DataType.STRING, "eventType"));
		outputFields.add(Schema.createField(DataType.LONG, "queueSize"));
		return new Schema(null, outputFields);
	}

	// Load the MamaManager implementation for the configured MAMA version
	private MamaManager createMamaManager() throws StreamBaseException
	{
		// The class is looked up by name at runtime, so only the selected version's class is
		// loaded. V3 is used for any version other than V5 or V4.
		MamaManager mgr = null;
		try {
			info(String.format("Loading MAMA %s support", this.mamaVersion));
			if (this.mamaVersion.equals(mamaVersionEnum.V5)) {
				Class<?> mamaV5 = Class.forName("com.melnodor.adapter.wombat.mama.impl.MamaV5Manager");
				mgr = (MamaManager) mamaV5.newInstance();
			} else if (this.mamaVersion.equals(mamaVersionEnum.V4)) {
				Class<?> mamaV4 = Class.forName("com.melnodor.adapter.wombat.mama.impl.MamaV4Manager");
				mgr = (MamaManager) mamaV4.newInstance();
			} else {
				Class<?> mamaV3 = Class.forName("com.melnodor.adapter.wombat.mama.impl.MamaV3Manager");
				mgr = (MamaManager) mamaV3.newInstance();
			}
	
		} catch (Throwable t) {
			severe("Error loading MAMA Manager", t);
			throw new StreamBaseException(t);
		}

		// Gives the manager this adapter, which it reads for configuration and port indices.
		mgr.setAdapter(this);
		return mgr;
	}

	@Override
	public void init() throws StreamBaseException {

		// Set before the first log message so that message already follows the configured level
		// and format.
		this.setLogLevel(theLogger, this.getLogLevel());
				
		info("Initializing");
		super.init();

		// Validation uses theLogger, which now has its level and formatter set.
		MamaUtil.validateMamaPropertiesFile(theLogger);
		String bridge = getBridge();
		info(String.format("Configured bridge: '%s'", bridge));

		// Locked because several instances may init at once and resume reads the same set.
		synchronized (_bridges) {
			this._bridges.add(bridge);
		}

		// The shared object is obtained before the manager is created. If createMamaManager
		// throws, sharedObject is set and _mamaManager stays null.
		this.sharedObject = MamaAdapterSharedObject.getSharedObjectInstance(this);
		this._mamaManager = createMamaManager();
	}

	/**
	 * Loads the configured bridges and resumes MAMA and the shared object.
	 * A failure is logged and keeps every instance from resuming afterwards.
	 */
	public void resume() throws Exception {
		// Steps run in order: bridges, manager init, manager resume, shared object resume. Any
		// exception is logged as a warning and not rethrown.
		try {
			info("Resuming");

			// The field is static, so after one instance fails, every later resume in the JVM
			// stops here and is caught below.
			if (this.resumeFailedOperatorName != null) {
				throw new Exception(String.format("Wombat adapter instance '%s' failed, will not resume", this.resumeFailedOperatorName));
			}

			synchronized (_bridges) {
				for (String bridge : this._bridges) {
					info(String.format("Loading Mama bridge '%s'", bridge));
				}
				// Passes the whole shared set, so the bridges of every initialized instance are
				// created, not only this one.
				this._mamaManager.createBridges(this._bridges);
			}
			this._mamaManager.init();
			this._mamaManager.resume();

			if (this.theLogger.isLoggable(Level.FINE)) { this.fine("Calling shared object resume"); }
			this.sharedObject.resume(this, theLogger);
			if (this.theLogger.isLoggable(Level.FINE)) { this.fine("Completed Mama Input Adapter resume"); }

		} catch (Exception e) {
			// Only the first failing instance is recorded; later failures keep that name.
			if (this.resumeFailedOperatorName == null) {
				this.resumeFailedOperatorName = this.getFullyQualifiedName();
			}
			this.warning(String.format("Resume failed: %s", e));
		}
	}

	/**
	 * Suspends the manager first, then releases this instance from the shared object.
	 */
	public void suspend() throws Exception {
		this._mamaManager.suspend();
		sharedObject.suspend(this);
	}

	@Override
	public void postShutdown() {
		// Both checks allow shutdown after init failed part way or never ran.
		if (this._mamaManager != null) {
			this._mamaManager.postShutdown();
		}
		if (this.sharedObject != null) {
			this.sharedObject.shutdown(this);
		}
	}

	@Override
	public void processTuple(int inputPort, Tuple inputTuple) throws StreamBaseException {
		// Every input port goes to the manager, which tells add, delete and query apart by the
		// port getters.
		this._mamaManager.processTuple(inputPort, inputTuple);
	}

	// Wombat Properties UI support methods
	//---------------------------------------------------------------------------------------------------------------------------

	//Setters and getters for the MAMA version
	public void setMamaVersion(mamaVersionEnum version) {
		this.mamaVersion = version;
	}

	public mamaVersionEnum getMamaVersion() {
		return this.mamaVersion;
	}

	//Setters and getters for bridge and transport properties
	public void setBridge(String bridge) {
		this.mamaBridge = bridge;
	}
	public String getBridge() {
		return this.mamaBridge;
	}

	/**
	 * Same version test as shouldEnableEnableQueueMonitoring: true for V4 and V5 only.
	 */
	public boolean shouldEnableBridge(){
		return this.mamaVersion.equals(mamaVersionEnum.V4)|| this.mamaVersion.equals(mamaVersionEnum.V5);
	}

	public void setTransport(String transport) {
		this.transportName = transport;
	}
	public String getTransport() {
		return this.transportName;
	}
	public void setDictionaryTransport(String transport) {
		this.dictTransportName = transport;
	}
	public String getDictionaryTransport() {
		return this.dictTransportName;
	}
	
	/**
	 * The dictionary transport applies only when a dictionary is used and loaded from the feed
	 * handler.
	 */
	public boolean shouldEnableDictionaryTransport() {
		return this.isUseDictionary() && getLoadDictionaryFromFeedHandler();
	}

	public String getLoadDictionaryFrom() {
		return this.loadDictionaryFrom;
	}
	public void setLoadDictionaryFrom(String loadDictionaryFrom) {
		this.loadDictionaryFrom = loadDictionaryFrom;
	}
	
	/**
	 * Calls equals on the configured value, so it throws if loadDictionaryFrom is null.
	 */
	public boolean getLoadDictionaryFromFile() {
		return getLoadDictionaryFrom().equals(LOAD_FROM_FILE);
	}

	public boolean getLoadDictionaryFromFeedHandler() {
		return getLoadDictionaryFrom().equals(LOAD_FROM_FEEDHANDLER);
	}
		
	
	public boolean shouldEnableLoadDictionaryFromFile() {
		return this.isUseDictionary();
	}
	
	
	public boolean shouldEnableDictionaryFilePath() {
		return this.isUseDictionary() && getLoadDictionaryFromFile();
	}
	
	public void setDictionaryFilePath(String dictionaryFilePath) {
		this.dictionaryFilePath = dictionaryFilePath;
	}


	public String getDictionaryFilePath() {
		return  dictionaryFilePath;
	}


	public void setSource(String source) {
		this.source = source;
	}
	public String getSource() {
		return this.source;
	}
	/**
	 * Level.parse accepts level names such as FINE as well as integer strings and throws
	 * IllegalArgumentException for anything else.
	 */
	public String getLogLevelAsString() {
		return this.logLevel.toString();
	}
	public void setLogLevelAsString(String logLevel) {
		this.logLevel = Level.parse(logLevel);
	}
	public void setLogLevel(Level logLevel) {
		this.logLevel = logLevel;
	}
	public Level getLogLevel() {
		return this.logLevel;
	}
	public void setMamaDispatchThreads(int mamaDispatchThreads) {
		this.mamaDispatchThreads = mamaDispatchThreads;
	}

	public void setThrottle(int throttle) {
		throttleLong = throttle;
	}
	/**
	 * Narrows the long to an int; setThrottle only takes an int, so the value fits.
	 */
	public int getThrottle() {
		return (int) throttleLong;
	}
	
	public long getThrottleLong() {
		return throttleLong;
	}
	
	public void setDictSource(String dictSource) {
		this.dictSource = dictSource;
	}
	/**
	 * Replaces a null or empty value with the default and keeps it, so this getter may change the
	 * field.
	 */
	public String getDictSource() {
		if (this.dictSource == null || this.dictSource.length() == 0) {
			this.dictSource = DEFAULT_DICT_SOURCE;
		}
		return this.dictSource;
	}
	
	public boolean shouldEnableDictSource() {
		return this.isUseDictionary() && getLoadDictionaryFromFeedHandler();
	}


	public void setSchema(Schema schema) {
		this.schema = schema;
	}
	public Schema getSchema() {
		return this.schema;
	}

	public void setSymbol(String symbol) {
		this._symbol = symbol;
	}
	public String getSymbol() {
		return _symbol;
	}
	public void setSymbolListFileName(String symbolListFileName) {
		this.symbolListFileName = symbolListFileName;
	}
	public String getSymbolListFileName() {
		return this.symbolListFileName;
	}
	public Schema getSymbolsQueryOutputSchema() {
		return this._symbolsQueryOutputSchema;
	}
	/**
	 * Reads the schema from the query input port once and caches it. typecheck clears the cache
	 * first so a changed port schema is read again. A missing port is reported one-based.
	 */
	public Schema getSymbolsQueryInputSchema() throws TypecheckException {
		if (this._symbolsQueryInputSchema == null) {
			try {
				this._symbolsQueryInputSchema = this.getInputSchema(this.symbolsQueryInputPort);
			} catch (IndexOutOfBoundsException ioobe) {
				throw new TypecheckException("Expected symbol query stream at input port " + (this.symbolsQueryInputPort + 1) + " as EnableSymbolQuery is set to true.");
			}
		}
		return this._symbolsQueryInputSchema;
	}
	public Schema getErrorsOutputSchema() {
		return this._errorsOutputSchema;
	}

	public Schema getQueueMonitoringSchema() {
		return this._queueMonitoringSchema;
	}

	public void setEnableEntitlementTracing(boolean enableEntitlementTracing) {
		this.enableEntitlementTracing = enableEntitlementTracing;
	}
	public boolean isEnableEntitlementTracing() {
		return this.enableEntitlementTracing;
	}

	public void setEnableSymbolQuery(boolean enableSymbolQuery) {
		this.enableSymbolQuery = enableSymbolQuery;
	}
	public boolean isEnableSymbolQuery() {
		return this.enableSymbolQuery;
	}

	public void setOutputDataDict(boolean outputDataDict) {
		this.outputDataDict = outputDataDict;
	}
	public boolean isOutputDataDict() {
		return this.outputDataDict;
	}
	public boolean shouldEnableOutputDataDict() {
		return this.isUseDictionary();
	}

	public void setOutputErrors(boolean outputErrors) {
		this.outputErrors = outputErrors;
	}
	public boolean isOutputErrors() {
		return this.outputErrors;
	}

	public void setIncludeSubscribePassThruField(boolean includeSubscribePassThruField) {
		this.includeSubscribePassThruField = includeSubscribePassThruField;
	}
	public boolean isIncludeSubscribePassThruField() {
		return this.includeSubscribePassThruField;
	}

	public void setEnableQueueMonitoring(boolean monitorQueues) {
		this.enableQueueMonitoring = monitorQueues;
	}

	/**
	 * Returns false on V3 even when the flag is set, so getPortCounts and typecheck then add no
	 * monitoring port.
	 */
	public boolean isEnableQueueMonitoring() {
		return shouldEnableEnableQueueMonitoring() && this.enableQueueMonitoring;
	}

	public boolean shouldEnableEnableQueueMonitoring(){
		return this.mamaVersion.equals(mamaVersionEnum.V4)|| this.mamaVersion.equals(mamaVersionEnum.V5);
	}

	public void setHighWatermark(int mark) {
		this.highWatermark = mark;
	}
	public int getHighWatermark() {
		return this.highWatermark;
	}
	/**
	 * Watermarks apply only when monitoring is both requested and supported by the version.
	 */
	public boolean shouldEnableHighWatermark() {
		return isEnableQueueMonitoring();
	}

	public void setLowWatermark(int mark) {
		this.lowWatermark = mark;
	}
	public int getLowWatermark() {
		return this.lowWatermark;
	}
	public boolean shouldEnableLowWatermark() {
		return isEnableQueueMonitoring();
	}

	public void setRequireInitial(boolean requireInitial) {
		this.requireInitial = requireInitial;
	}
	public boolean isRequireInitial() {
		return this.requireInitial;
	}

	public void setRecoverGaps(boolean recoverGaps) {
		this.recoverGaps = recoverGaps;
	}
	public boolean isRecoverGaps() {
		return this.recoverGaps;
	}

	public void setSnapshot(boolean snapshot) {
		this.snapshot = snapshot;
	}
	public boolean isSnapshot() {
		return this.snapshot;
	}

	public void setTimeout(double timeout) {
		this.timeout = timeout;
	}
	public double getTimeout() {
		return this.timeout;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}
	public int getRetries() {
		return this.retries;
	}

	public void setQualityForAll(boolean qualityForAll) {
		this.qualityForAll = qualityForAll;
	}
	public boolean isQualityForAll() {
		return this.qualityForAll;
	}
	
	public void setDictionaryWaitTimeout(int dictionaryWaitTimeout) {
		this.dictionaryWaitTimeout = dictionaryWaitTimeout;
	}
	public int getDictionaryWaitTimeout() {
		return this.dictionaryWaitTimeout;
	}
	
	public boolean shouldEnableDictionaryWaitTimeout() {
		return this.isUseDictionary() && getLoadDictionaryFromFeedHandler();
	}

	public void setGroupSubscription(boolean groupSubscription) {
		this.groupSubscription = groupSubscription;
	}
	public boolean isGroupSubscription() {
		return this.groupSubscription;
	}

	//If this is true, then dictionary properties will be required to be set.
	//If this is false, then dictionary properties will be removed from property sheet.
	public void setUseDictionary(boolean useDictionary) {
		// Also decides whether the dictionary transport, source, file path, wait timeout and
		// dictionary output properties apply.
		this.useDictionary = useDictionary;
	}
	public boolean isUseDictionary() {
		return this.useDictionary;
	}

	public void setIsDefinitelyDelayedField(String isDefinitelyDelayedField) {
		this.isDefinitelyDelayedField = isDefinitelyDelayedField;
	}
	public String getIsDefinitelyDelayedField() {
		return this.isDefinitelyDelayedField;
	}

	public void setIsDefinitelyDuplicateField(String isDefinitelyDuplicateField) {
		this.isDefinitelyDuplicateField = isDefinitelyDuplicateField;
	}
	public String getIsDefinitelyDuplicateField() {
		return this.isDefinitelyDuplicateField;
	}


	public void setIsPossiblyDelayedField(String isPossiblyDelayedField) {
		this.isPossiblyDelayedField = isPossiblyDelayedField;
	}
	public String getIsPossiblyDelayedField() {
		return this.isPossiblyDelayedField;
	}

	public void setIsPossiblyDuplicateField(String isPossiblyDuplicateField) {
		this.isPossiblyDuplicateField = isPossiblyDuplicateField;
	}
	public String getIsPossiblyDuplicateField() {
		return this.isPossiblyDuplicateField;
	}


	public void setIsOutOfSequenceField(String isOutOfSequenceField) {
		this.isOutOfSequenceField = isOutOfSequenceField;
	}
	public String getIsOutOfSequenceField() {
		return this.isOutOfSequenceField;
	}

	public void setSymbolField(String symbolField) {
		this.symbolField = symbolField;
	}
	public String getSymbolField() {
		return this.symbolField;
	}

	public void setSourceField(String sourceField) {
		this.sourceField = sourceField;
	}
	public String getSourceField() {
		return this.sourceField;
	}

	public void setQualityField(String qualityField) {
		this.qualityField = qualityField;
	}
	public String getQualityField() {
		return this.qualityField;
	}


	public void setMdMsgTypeField(String mdMsgTypeField) {
		this.mdMsgTypeField = mdMsgTypeField;
	}

	public int getMamaDispatchThreads() {
		return this.mamaDispatchThreads;
	}

	public String getMdMsgTypeField() {
		return this.mdMsgTypeField;
	}

	//End of UI support methods.
	//---------------------------------------------------------------------------------------------------------------------------

	public void setEnableAddSymbolStream(boolean enableAddSymbolStream) {
		this.enableAddSymbolStream = enableAddSymbolStream;
	}
	public boolean isEnableAddSymbolStream() {
		return this.enableAddSymbolStream;
	}

	public void setEnableDeleteSymbolStream(boolean enableDeleteSymbolStream) {
		this.enableDeleteSymbolStream = enableDeleteSymbolStream;
	}
	public boolean isEnableDeleteSymbolStream() {
		return this.enableDeleteSymbolStream;
	}

	/**
	 * @return the dataOutPort
	 */
	public int getDataOutputPort() {
		return this.dataOutPort;
	}

	/**
	 * @return the data output schema
	 */
	public Schema getDataOutputSchema() {
		return this.schema;
	}


	/**
	 * @return the dictOutPort
	 */
	public int getDictOutputPort() {
		return this.dictOutPort;
	}

	/**
	 * @return the dataDictSchema
	 */
	public Schema getDataDictSchema() {
		return this.dataDictSchema;
	}

	/**
	 * @return the errorsOutputPort
	 */
	public int getErrorsOutputPort() {
		return this.errorsOutputPort;
	}

	/**
	 * @return the queueMonitoringPort
	 */
	public int getQueueMonitoringPort() {
		return this.queueMonitoringPort;
	}

	/**
	 * @return the addSymbolPort
	 */
	public int getAddSymbolInputPort() {
		return this.addSymbolPort;
	}

	/**
	 * @return the deleteSymbolPort
	 */
	public int getDeleteSymbolInputPort() {
		return this.deleteSymbolPort;
	}

	/**
	 * @return the symbolsQueryInputPort
	 */
	public int getSymbolsQueryInputPort() {
		return this.symbolsQueryInputPort;
	}

	/**
	 * @return the symbolsQueryOutputPort
	 */
	public int getSymbolsQueryOutputPort() {
		return this.symbolsQueryOutputPort;
	}

	/**
	 * @return the symbol field of the symbols query output schema
	 */
	public Field getSymbolsQuerySymbolField() {
		return this._symbolsQuerySymbolField;
	}


	/**
	 * Fixed field names returned to the manager.
	 */
	public String getStartProcessingTimeFieldName() {
		return "SBMessageProcessingStartTime";
	}
	public String getStopProcessingTimeFieldName() {
		return "SBMessageProcessingStopTime";
	}


	/**
	 * Every logging helper prefixes the message with the instance name from getAdapterPrefix.
	 */
	public void warning(String message) {
		this.theLogger.warning(getAdapterPrefix() + message);
	}

	public void warning(String message, Throwable t) {
		this.theLogger.log(Level.WARNING, getAdapterPrefix() + message, t);
	}

	public void info(String message) {
		this.theLogger.info(getAdapterPrefix() + message);
	}

	public void info(String message, Throwable t) {
		this.theLogger.log(Level.INFO, getAdapterPrefix() + message, t);
	}

	public void fine(String message) {
		this.theLogger.fine(getAdapterPrefix() + message);
	}

	public void fine(String message, Throwable t) {
		this.theLogger.log(Level.FINE, getAdapterPrefix() + message, t);
	}

	public void severe(String message) {
		this.theLogger.severe(getAdapterPrefix() + message);
	}

	public void severe(String message, Throwable t) {
		this.theLogger.log(Level.SEVERE, getAdapterPrefix() + message, t);
	}

	public void finest(String message) {
		this.theLogger.finest(getAdapterPrefix() + message);
	}

	public void finest(String message, Throwable t) {
		this.theLogger.log(Level.FINEST, getAdapterPrefix() + message, t);
	}

	public void finer(String message) {
		this.theLogger.finer(getAdapterPrefix() + message);
	}

	public void finer(String message, Throwable t) {
		this.theLogger.log(Level.FINER, getAdapterPrefix() + message, t);
	}

	/**
	 * Built once and cached, including an empty prefix. An instance named app.md1 gets the prefix
	 * (app.md1) with a trailing space.
	 */
	public String getAdapterPrefix() {
		if (this.adapterPrefix == null) {
			String instance = getFullyQualifiedName();
			this.adapterPrefix = instance == null ? "" : "(" + instance + ") ";
		}
		return this.adapterPrefix;
	}

	public Logger getWombatLogger() {
		return this.theLogger;
	}

	/**
	 * SimpleDateFormat is not thread-safe, so the static instance is only used inside a lock on
	 * itself.
	 */
	private static SimpleDateFormat loggerDateTimeFormatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSSZ");
	/**
	 * One line per record: time, thread name in brackets, level, the fixed class label and the
	 * message.
	 */
	private static class WombatLogFormatter extends Formatter {
		@Override
		public String format(LogRecord record) {
			String time;
			synchronized (loggerDateTimeFormatter) { // shared by every formatter and thread
				time = loggerDateTimeFormatter.format(new Date(record.getMillis()));
			}
			return String.format("%s [%s] %s %s - %s\n",
							time,
							Thread.currentThread().getName(),
							record.getLevel().toString(),
							"WombatMamaInputAdapter",
							record.getMessage());
		}
	}

	/**
	 * Sets the logger level and walks every ancestor logger up to the root. Each ancestor handler
	 * gets the same level and one new formatter instance. Those handlers may be shared with other
	 * loggers in the JVM, so they change as well. The logger's own handlers get the level but keep
	 * their formatter.
	 */
	private void setLogLevel(Logger l, Level lvl)
	{
		l.setLevel(lvl);
		Formatter formatter = new WombatLogFormatter();
		Logger parent = l.getParent();
		while (parent != null) {
			Handler [] hh = parent.getHandlers();
			if (hh != null  && hh.length > 0) {
				for (Handler h : hh) {
					h.setLevel(l.getLevel());
					h.setFormatter(formatter);
				}
			}
			// getParent returns null above the root logger, which ends the loop.
			parent = parent.getParent();//may be null
		}
		Handler[] hands = l.getHandlers();
		for (Handler h : hands) {
			System.out.println("Hi");
			h.setLevel(l.getLevel());
		}
	}
	
	/**
	 * Package-private and set by the verify methods and typecheck; main reads addSymbolSchema
	 * directly to build tuples.
	 */
	Schema addSymbolSchema = null;
	Schema deleteSymbolSchema = null;
	Schema dataDictSchema = null;
	

	/**
	 * Set by makeSymbolsQueryOutputSchema and exposed by getSymbolsQuerySymbolField.
	 */
	private Field _symbolsQuerySymbolField;
	
	public static void main(String[] args) {
		try {
			WombatMamaInputAdapter adapter = new WombatMamaInputAdapter();
			adapter.setDebugging(true);
			adapter.setMamaVersion(mamaVersionEnum.V5);
			adapter.setBridge(MIDDLEWARE_LBM);
			adapter.setTransport("trans_lbt");
			adapter.setSource("CTA");
			adapter.setThrottle(1000);
			adapter.setMamaDispatchThreads(3);
			adapter.setEnableAddSymbolStream(true);
			adapter.setEnableDeleteSymbolStream(true);
			adapter.setEnableSymbolQuery(false);
			adapter.setEnableEntitlementTracing(false);
			adapter.setLogLevel(Level.INFO);
			adapter.setUseDictionary(true);
			adapter.setDictSource("WOMBAT");
			adapter.setDictionaryWaitTimeout(5000);
			adapter.setOutputDataDict(false);
			adapter.setTimeout(5);
			adapter.setRetries(1);
			adapter.setRequireInitial(true);
			adapter.setRecoverGaps(true);
			adapter.setSnapshot(false);
			adapter.setQualityForAll(true);
			adapter.setGroupSubscription(false);
			adapter.setOutputErrors(true);
			adapter.setEnableAddSymbolStream(true);
			adapter.setSchema(new Schema(null,
					new Field[]{
					new Field("wIssueSymbol", CompleteDataType.forString()),
					new Field("wBidPrice", CompleteDataType.forDouble()),
					new Field("wBidSize", CompleteDataType.forLong()),
					new Field("wAskPrice", CompleteDataType.forDouble()),
					new Field("wAskSize", CompleteDataType.forLong()),
					new Field("wSrcTime", CompleteDataType.forString()),
					new Field("wBidPartId",CompleteDataType.forString()),
					new Field("wAskPartId",CompleteDataType.forString())}));
			adapter.typecheck();
			adapter.init();

			int testCase = 0;
			// Case 0 uses IBM; every other case uses ISG unless its block sets its own symbols.
			String symbol = testCase == 0 ? "IBM" : "ISG";


			Tuple addSymbolTuple = adapter.addSymbolSchema.createTuple();
			Tuple deleteSymbolTuple = adapter.addSymbolSchema.createTuple();
			addSymbolTuple.setString("symbol", symbol);
			deleteSymbolTuple.setString("symbol", symbol);
			if (testCase == 0) {

				// Ten rounds, each subscribing, waiting 2000 ms, then deleting and subscribing
				// again at once, about 20 seconds in all.
				for (int i = 0; i < 10; ++i) {
					adapter.processTuple(adapter.addSymbolPort, addSymbolTuple);
					Thread.sleep(2000);
					adapter.processTuple(adapter.deleteSymbolPort, deleteSymbolTuple);
					adapter.processTuple(adapter.addSymbolPort, addSymbolTuple);
				}
			}

			if (testCase == 1) {
				adapter.processTuple(adapter.addSymbolPort, addSymbolTuple);
				Thread.sleep(5000);
				adapter.processTuple(adapter.deleteSymbolPort, deleteSymbolTuple);
				adapter.processTuple(adapter.addSymbolPort, addSymbolTuple);
			}
			if (testCase == 2) {
				adapter.processTuple(adapter.addSymbolPort, addSymbolTuple);
				adapter.processTuple(adapter.deleteSymbolPort, deleteSymbolTuple);
			}
			if (testCase == 3) {
				// Each of ten rounds adds six symbols at 1 s intervals, deletes them at 1 s
				// intervals and pauses 3 s, so 15 s per round and 150 s in all.
				String[] symbols = { "C", "S", "F", "T", "Q", "IBM" };
				for (int i = 0; i < 10; ++i) {
					for (String s : symbols) {
						addSymbolTuple.setString("symbol", s);
						adapter.processTuple(adapter.addSymbolPort, addSymbolTuple);
						Thread.sleep(1000);
					}
					for (String s : symbols) {
						deleteSymbolTuple.setString("symbol", s);
						adapter.processTuple(adapter.deleteSymbolPort, deleteSymbolTuple);
						Thread.sleep(1000);
					}
					System.out.println("Ticks should stop flowing for the next 3 seconds");
					Thread.sleep(3000);
				}
			}
			if (testCase == 4) {
				// Runs once with twelve symbols: add all, delete all, add all again, wait 5 s,
				// then delete all and pause in steps of 0.5, 1 and 1 s.
				String[] symbols = { "C", "S", "F", "T", "Q", "IBM", "A", "AA", "AAI", "AAP", "AAR", "AAV" };
				for (int i = 0; i < 1; ++i) {
					for (String s : symbols) {
						addSymbolTuple.setString("symbol", s);
						adapter.processTuple(adapter.addSymbolPort, addSymbolTuple);
					}
					for (String s : symbols) {
						deleteSymbolTuple.setString("symbol", s);
						adapter.processTuple(adapter.deleteSymbolPort, deleteSymbolTuple);
					}
					for (String s : symbols) {
						addSymbolTuple.setString("symbol", s);
						adapter.processTuple(adapter.addSymbolPort, addSymbolTuple);
					}
					Thread.sleep(5000);
					for (String s : symbols) {
						deleteSymbolTuple.setString("symbol", s);
						adapter.processTuple(adapter.deleteSymbolPort, deleteSymbolTuple);
					}
					Thread.sleep(500);
					System.out.println("Ticks should stop flowing for the next 1 second");
					Thread.sleep(1000);
					System.out.println("Ticks should resume flowing in 1 second");
					Thread.sleep(1000);
				}
			}
			if (testCase == 5) {
				// Like case 4 with eight symbols and an extra 100 ms pause between the first adds
				// and the deletes.
				String[] symbols = { "C", "S", "F", "T", "Q", "IBM", "A", "AA" };
				for (int i = 0; i < 1; ++i) {
					for (String s : symbols) {
						addSymbolTuple.setString("symbol", s);
						adapter.processTuple(adapter.addSymbolPort, addSymbolTuple);
					}
					Thread.sleep(100);
					for (String s : symbols) {
						deleteSymbolTuple.setString("symbol", s);
						adapter.processTuple(adapter.deleteSymbolPort, deleteSymbolTuple);
					}
					for (String s : symbols) {
						addSymbolTuple.setString("symbol", s);
						adapter.processTuple(adapter.addSymbolPort, addSymbolTuple);
					}
					Thread.sleep(1000);
					for (String s : symbols) {
						deleteSymbolTuple.setString("symbol", s);
						adapter.processTuple(adapter.deleteSymbolPort, deleteSymbolTuple);
					}
					Thread.sleep(500);
					System.out.println("Ticks should stop flowing for the next 1 second");
					Thread.sleep(1000);
					System.out.println("Ticks should resume flowing in 1 second");
					Thread.sleep(1000);
				}
			}
			if (testCase == 6) {
				addSymbolTuple.setString("symbol", "FOO");
				adapter.processTuple(adapter.addSymbolPort, addSymbolTuple);
			}
			if (testCase == 7) {
				addSymbolTuple.setString("symbol", "A");
				adapter.processTuple(adapter.addSymbolPort, addSymbolTuple);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Exactly the string symbol field that verifyAddSymbolStream requires.
	 */
	private Schema createAddSymbolSchema()
	{
		return new Schema(null,
				new Field[]{
						new Field("symbol", CompleteDataType.forString())});
	}

	/**
	 * Same single string symbol field, used by verifyDeleteSymbolStream in debugging mode.
	 */
	private Schema createDeleteSymbolSchema()
	{
		return new Schema(null,
				new Field[]{
						new Field("symbol", CompleteDataType.forString())});
	}

	/**
	 * When true, typecheck builds the symbol schemas itself and skips the checks that need
	 * connected ports.
	 */
	private boolean debugging = false;

	public void setDebugging(boolean debugging) {
		this.debugging = debugging;
	}
	public boolean isDebugging() {
		return this.debugging;
	}

	/**
	 * When on, typecheck requires passthroughIdFieldName to name a LONG field of the data output
	 * schema.
	 */
	public void setEnablePassthroughCache(boolean enablePassthroughCache) {
		this.enablePassthroughCache = enablePassthroughCache;
	}
	public boolean getEnablePassthroughCache() {
		return enablePassthroughCache;
	}

	public void setPassthroughIdFieldName(String passthroughIdFieldName) {
		this.passthroughIdFieldName = passthroughIdFieldName;
	}
	public String getPassthroughIdFieldName() {
		return this.passthroughIdFieldName;
	}
	public boolean shouldEnablePassthroughIdFieldName() {
		return getEnablePassthroughCache();
	}

	public boolean shouldEnablePassthroughCacheTimeToLive() {
		return getEnablePassthroughCache();
	}

	/**
	 * Defaults to DEFAULT_CACHE_TIME_TO_LIVE_SEC, 600 seconds.
	 */
	public int getPassthroughCacheTimeToLiveSec() {
		return this.passthroughCacheTimeToLiveSec;
	}

	public void setPassthroughCacheTimeToLiveSec(int passthroughCacheTimeToLiveSec) {
		this.passthroughCacheTimeToLiveSec = passthroughCacheTimeToLiveSec;
	}

	@Override
	public int compareTo(Object o) {
		// The cast throws ClassCastException for anything that is not an Operator. Names are
		// compared with String.compareTo, so the order is lexicographic.
		Operator adapter = ((Operator) o);
		return (this.getFullyQualifiedName().compareTo(adapter.getFullyQualifiedName()));
	}
}
