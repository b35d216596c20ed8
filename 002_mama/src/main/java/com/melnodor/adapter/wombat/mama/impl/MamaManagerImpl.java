/*
 * Bridges MAMA market-data subscriptions into StreamBase tuples for one input adapter instance,
 * while sharing process-wide MAMA state (open count, transports, start thread, data dictionary)
 * with other instances through static fields guarded by staticMutex. init runs in a fixed order:
 * open MAMA and create transports, queues and dispatchers; obtain the dictionary; map schema
 * fields to MAMA field ids; then subscribe to the configured symbols. Each symbol's messages
 * arrive on one of several dispatch queues chosen by symbol hash and are handled by
 * SBMamaCallback, which tracks per-symbol state in the subscriptions map, converts fields through
 * FieldIterator and sends data or error tuples. processTuple adds, removes and lists symbols at
 * run time, and postShutdown tears down this instance's resources, with the last instance also
 * stopping and closing MAMA.
 */
package com.melnodor.adapter.wombat.mama.impl;

import com.melnodor.adapter.wombat.mama.MamaManager;
import com.melnodor.adapter.wombat.mama.WombatMamaInputAdapter;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.wombat.MamaAdapterSharedObject;
import com.melnodor.sb.operator.TypecheckException;
import com.wombat.mama.Mama;
import com.wombat.mama.MamaDQCause;
import com.wombat.mama.MamaDictionary;
import com.wombat.mama.MamaDictionaryCallback;
import com.wombat.mama.MamaDispatcher;
import com.wombat.mama.MamaFieldDescriptor;
import com.wombat.mama.MamaFieldNotFoundException;
import com.wombat.mama.MamaMsg;
import com.wombat.mama.MamaMsgField;
import com.wombat.mama.MamaMsgFieldIterator;
import com.wombat.mama.MamaMsgStatus;
import com.wombat.mama.MamaMsgType;
import com.wombat.mama.MamaQuality;
import com.wombat.mama.MamaQueue;
import com.wombat.mama.MamaSource;
import com.wombat.mama.MamaSubscription;
import com.wombat.mama.MamaSubscriptionCallback;
import com.wombat.mama.MamaSubscriptionType;
import com.wombat.mama.MamaThrottleInstance;
import com.wombat.mama.MamaTransport;
import com.wombat.mama.MamaTransportListener;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Subclasses supply the bridge-specific pieces (loading the bridge, starting and stopping MAMA,
 * creating transports and queues); the rest of the class reaches MAMA setup only through those
 * hooks and the adapter's getters.
 */
public abstract class MamaManagerImpl implements MamaManager {
	// Number of adapter instances that have initialized MAMA
	protected static volatile int initializedCount = 0;
	/**
	 * Single lock for all static state here: the initialized count, the transport cache, the start
	 * thread and dictionary creation, and also the MAMA create calls for queues, dispatchers and
	 * subscriptions made by any instance.
	 */
	protected static Object staticMutex = new Object();
	/**
	 * Thread that calls startMama; created by the first instance to reach that point in initMama
	 * and set back to null only by the last instance in postShutdown after joining it.
	 */
	protected static volatile Thread mamaStartThread = null;

	/**
	 * Maps an error category to its numeric error codes and their labels; filled by the first init
	 * and read by emitErrorTuple to fill the errorType column.
	 */
	protected static Map<String, Map<Integer, String>> errorTypeMap = new HashMap<String, Map<Integer, String>>();
	/**
	 * Transports keyed by their configured name, so adapters naming the same transport share one
	 * object; destroyed and cleared together only when the last instance shuts down.
	 */
	protected static Map<String, MamaTransport> createdTransports = new HashMap<String, MamaTransport>();

	/**
	 * Source binding this adapter's transport to its symbol namespace; every data subscription is
	 * created against it.
	 */
	protected MamaSource myMamaSource;
	/**
	 * Source used only for the dictionary subscription; left null when the dictionary is not used.
	 */
	protected MamaSource myDictSource;
	protected MamaTransport myTransport = null;
	/**
	 * Either a separately cached dictionary transport or the same object as myTransport when no
	 * dictionary transport is configured.
	 */
	protected MamaTransport myDictTransport = null;

	// dictionary
	protected static volatile MamaDictionary dictionary = null;
	/**
	 * Also serves as the monitor that buildDataDictionary waits on; a non-null value means some
	 * instance has already requested the dictionary, so later instances do not create another
	 * subscription.
	 */
	protected static volatile MamaDictionaryCallback dictionaryCallback = null;
	/**
	 * Set by the callback's onComplete or after loading from file; static, so once any instance
	 * completes it every later instance sees the dictionary as done.
	 */
	protected static volatile boolean mamaDictionaryComplete = false;
	/**
	 * The dictionary dispatcher, queue and subscription are set only in the instance that created
	 * the dictionary callback, and that instance alone destroys them in postShutdown.
	 */
	protected MamaDispatcher dictionaryDispatcher = null;
	protected MamaQueue dictionaryQueue = null;
	protected MamaSubscription dictionarySubscription = null;

	// Flag whether any fields to output were set
	protected boolean hasFields;

	/**
	 * When present in the schema, onMsg stamps this field with System.nanoTime taken on entry,
	 * before any conversion work.
	 */
	protected Schema.Field sbStartProcessing = null;
	protected Schema.Field sbStopProcessing = null;

	// Per schema, maps MAMA field ids to the StreamBase fields they are
	// converted to
	protected final Map<Schema, Map<Integer, Schema.Field>> fieldCacheMaps = new HashMap<Schema, Map<Integer, Schema.Field>>();
	/**
	 * The adapter's data output schema; the key of the root field map and the schema of every data
	 * tuple.
	 */
	protected Schema topLevelSchema = null;

	/**
	 * Optional meta-field targets resolved by buildFieldList; a null value means convertFields
	 * does not write that field.
	 */
	protected Schema.Field symFld = null;
	protected Schema.Field sourceFld = null;
	protected Schema.Field qualityFld = null;
	/**
	 * Flag fields copied straight from the message's delayed, duplicate and sequence getters when
	 * the schema names them.
	 */
	protected Schema.Field isDefinitelyDelayedFld = null;
	protected Schema.Field isDefinitelyDuplicateFld = null;
	protected Schema.Field isPossiblyDelayedFld = null;
	protected Schema.Field isPossiblyDuplicateFld = null;
	protected Schema.Field isOutOfSequenceFld = null;

	/**
	 * Set first in postShutdown; each MAMA callback and the cache cleanup loop check it so no work
	 * is done once teardown has begun.
	 */
	protected volatile boolean bIsShutdown = false;

	// the adapter this manager works for
	protected WombatMamaInputAdapter _adapter = null;

	/**
	 * Lifecycle of a symbol: PENDING_SUBSCRIBE until onCreate confirms it as ACTIVE,
	 * PENDING_UNSUBSCRIBE after unsubscribe, and START when the entry is removed.
	 */
	public enum SubscriptionState {
		START, PENDING_SUBSCRIBE, ACTIVE, PENDING_UNSUBSCRIBE
	}

	/**
	 * Per-symbol record shared by the subscribe, unsubscribe and callback paths; code that reads
	 * or changes its subscription fields synchronizes on the instance.
	 */
	private class SubscriptionInfo {
		private String symbol;
		private SubscriptionState state;
		private MamaSubscription subscription;
		/**
		 * Last value delivered to onQuality; stays null until then, in which case convertFields
		 * leaves the quality field unset.
		 */
		private Short quality; // last quality value
		/**
		 * Value taken from the add-symbol tuple's PassThru field and copied into each data tuple
		 * for this symbol.
		 */
		private Object passThru;
		/**
		 * Counts messages seen for the symbol since the last new subscription; subscribeToSymbol
		 * revives a pending subscription only while this is still zero.
		 */
		public long tickCount;
		/**
		 * Wall-clock time of the latest subscribe, used to measure how long the first message
		 * took, e.g. subscribed at 1000 ms and first message at 1045 ms gives 45.
		 */
		public long subscribeTime;
		/**
		 * Subscriptions replaced or unsubscribed but not yet destroyed; insertion order is kept so
		 * they are destroyed in the order they were retired.
		 */
		public Set<MamaSubscription> pendingDestroys;
		/**
		 * Index of the queue this symbol's subscriptions are created on; fixed for the life of the
		 * record.
		 */
		public int mamaDispatchIndex;

		public Object getPassThru() {
			return passThru;
		}

		public void setPassThru(Object passThru) {
			this.passThru = passThru;
		}

		public SubscriptionState getState() {
			return state;
		}

		/**
		 * Records a new symbol and picks its dispatch queue from the symbol's hash, so the adapter
		 * must already be set. E.g. a hash of -7 with 4 threads gives -7 % 4 = -3, and Math.abs
		 * yields queue 3; a dispatch thread count of zero would make the modulus throw
		 * ArithmeticException.
		 */
		public SubscriptionInfo(SubscriptionState state,
				MamaSubscription subscription, String symbol, String where,
				Object passThru) {
			super();
			this.symbol = symbol;
			this.state = state;
			this.subscription = subscription;
			this.quality = null;
			this.tickCount = 0;
			this.passThru = passThru;
			this.subscribeTime = System.currentTimeMillis();

			// Spread the subscriptions between the dispatch queues by symbol
			// hash
			this.mamaDispatchIndex = Math.abs(symbol.hashCode() % _adapter
					.getMamaDispatchThreads());

			// A LinkedHashSet keeps retired subscriptions unique, so adding the same one twice
			// leaves a single entry.
			this.pendingDestroys = new LinkedHashSet<MamaSubscription>();

			_adapter.info(String.format(
					"Subscription for '%s' [%d]: %s -> %s (%s)", symbol,
					this.mamaDispatchIndex, SubscriptionState.START, state,
					where));
		}

		/**
		 * Logs every transition with symbol, queue index and caller tag before storing the new
		 * state, giving a trace of each symbol's lifecycle at INFO.
		 */
		public void setState(SubscriptionState state, String where) {
			_adapter.info(String.format(
					"Subscription for '%s' [%d]: %s -> %s (%s)", this.symbol,
					this.mamaDispatchIndex, this.state, state, where));
			this.state = state;
		}

		public void setQuality(Short quality) {
			this.quality = quality;
		}

	}

	/**
	 * Symbol to state record for this adapter only. Although concurrent, it is also locked
	 * explicitly around lookups and iteration so multi-step work over the map lines up with the
	 * disconnect and query paths.
	 */
	private Map<String, SubscriptionInfo> subscriptions = new ConcurrentHashMap<String, SubscriptionInfo>();

	/**
	 * One queue and one dispatcher per configured dispatch thread, created in initMama;
	 * SubscriptionInfo.mamaDispatchIndex selects among them.
	 */
	protected MamaQueue mamaQueues[];
	protected MamaDispatcher mamaDispatchers[];
	protected volatile int mamaDispatchRunnablesIndex;

	protected static class OutputMessage {
		public int port;
		public Tuple tuple;

		public OutputMessage(int n, Tuple t) {
			port = n;
			tuple = t;
		}
	}

	/**
	 * Receives the numeric MAMA message type of each message when configured.
	 */
	protected Schema.Field mdMsgTypeFld = null;

	// Field ids that have already been warned about
	protected Set<Integer> alreadyWarnedSet = Collections.synchronizedSet(new HashSet<Integer>());

	// Set the adapter and take the data output schema from it
	@Override
	public void setAdapter(WombatMamaInputAdapter adapter) {
		// Must run before init: buildFieldList starts from topLevelSchema and nearly every step
		// reads settings from the adapter.
		_adapter = adapter;
		topLevelSchema = _adapter.getDataOutputSchema();
	}

	/**
	 * Runs the start-up steps in dependency order: transports and queues before any dictionary or
	 * data subscription, the dictionary before field ids can be looked up, and the field maps
	 * before subscriptions start delivering messages. Any failure, including a
	 * NumberFormatException from a malformed id-style field name, is rethrown as a
	 * StreamBaseException.
	 */
	@Override
	public void init() throws StreamBaseException {
		// we initialize the error types map (if this hasn't been done before
		// already)
		if (errorTypeMap.size() == 0) {
			{
				// Subscription error codes: the keys match the status values onMsg treats as
				// ending a subscription, and the labels become the errorType column of error
				// tuples.
				Map<Integer, String> subsErrors = new HashMap<Integer, String>();
				subsErrors.put(new Integer(3), "Bad Symbol");
				subsErrors.put(new Integer(4), "Expired");
				subsErrors.put(new Integer(5), "Timeout");
				errorTypeMap.put(
						WombatMamaInputAdapter.ERROR_CATEGORY_SUBSCRIPTIONS_STR,
						subsErrors);
			}
			{
				// Message error codes; onMsg reports spurious messages under this category.
				Map<Integer, String> msgErrors = new HashMap<Integer, String>();
				msgErrors.put(
						WombatMamaInputAdapter.ERROR_SPURIUOS_MESSAGE,
						"Spurious Message");
				msgErrors.put(
						WombatMamaInputAdapter.ERROR_SYMBOL_MISMATCH,
						"Symbol Mismatch");
				errorTypeMap.put(
						WombatMamaInputAdapter.ERROR_CATEGORY_MESSAGES_STR,
						msgErrors);
			}
		}

		// initialize Mama
		try {
			initMama();
			buildDataDictionary(); // this builds and gets the data dictionary
			dumpDataDictionary();
			buildFieldList(topLevelSchema); // maps the schema fields to MAMA
											// field ids
			subscribeToSymbols(); // subscribes to the symbols from the symbol
									// list and from the symbol file
		} catch (Exception e) {
			throw new StreamBaseException(String.format(
					"Error during initialization: %s", e.getMessage()), e);
		}
	}

	/**
	 * Set up the cache of MAMA field descriptors so we don't have to re-query
	 * them all each time
	 */
	private void buildFieldList(Schema schema) {
		// Without a dictionary nothing is mapped, including meta-fields and the symbol, source,
		// quality and type fields, so hasFields stays false and onMsg sends no data tuples.
		if (!_adapter.isUseDictionary() || dictionary == null) {
			return; // <-- no fields.
		}
		// Each schema, top level or nested, gets its own fid map registered before its fields are
		// scanned, so FieldIterator can later find the map for a nested tuple's schema.
		Map<Integer, Schema.Field> fieldCacheMap = new ConcurrentHashMap<Integer, Schema.Field>();
		fieldCacheMaps.put(schema, fieldCacheMap);

		List<Schema.Field> fields = schema.fields();
		for (Iterator<Schema.Field> iterator = fields.iterator(); iterator.hasNext();) {
			MamaFieldDescriptor mamaField = null;
			Schema.Field tupleField = iterator.next();

			String name = tupleField.getShortName();

			// If this field is a meta field, don't attempt to match it in the
			// data dictionary
			if (name.equals(_adapter.getIsOutOfSequenceField())) {
				isOutOfSequenceFld = tupleField;
			} else if (name.equals(_adapter.getIsDefinitelyDelayedField())) {
				isDefinitelyDelayedFld = tupleField;
			} else if (name.equals(_adapter.getIsDefinitelyDuplicateField())) {
				isDefinitelyDuplicateFld = tupleField;
			} else if (name.equals(_adapter.getIsPossiblyDelayedField())) {
				isPossiblyDelayedFld = tupleField;
			} else if (name.equals(_adapter.getIsPossiblyDuplicateField())) {
				isPossiblyDuplicateFld = tupleField;
			} else if (name.equals(_adapter.getStartProcessingTimeFieldName())) {
				sbStartProcessing = tupleField;
			} else if (name.equals(_adapter.getStopProcessingTimeFieldName())) {
				sbStopProcessing = tupleField;
			} else if (name.charAt(0) == '_') {
				// Field named by its MAMA field id, e.g. "_123"
				Integer i = Integer.parseInt(name.substring(1));
				// The id is the text after the underscore, e.g. '_22' maps fid 22 to this field
				// without consulting the dictionary; a non-numeric suffix throws
				// NumberFormatException out to init.
				fieldCacheMap.put(i, tupleField);
				hasFields = true;
			} else {
				// Otherwise the field name must match a dictionary field name exactly; that
				// entry's fid then becomes the key.
				mamaField = dictionary.getFieldByName(name);
				if (mamaField != null) {
					fieldCacheMap.put(mamaField.getFid(), tupleField);
					hasFields = true;
				} else {
					_adapter.warning(String
							.format("StreamBase field %s in main output schema is unrecognized; it is not a known meta-field, and cannot be found in the Wombat data dictionary. The field will be ignored.",
									name));
				}
			}

			// Tuple and List<Tuple> fields recurse so their inner schemas get their own maps; the
			// recursive calls also rerun the meta-field and symbol-field lookups against the inner
			// schema.
			if (tupleField.getDataType().equals(DataType.TUPLE)) {
				buildFieldList(tupleField.getSchema());
			} else if (tupleField.getDataType().equals(DataType.LIST)
					&& tupleField.getCompleteDataType().getElementType()
							.getDataType().equals(DataType.TUPLE)) {
				buildFieldList(tupleField.getCompleteDataType()
						.getElementType().getSchema());
			}
		}

		// Dumped on every call, recursive ones included, and it always lists the top-level map.
		if (_adapter.getWombatLogger().isLoggable(Level.FINE)) {
			// Create a dump of the schema
			_adapter.fine(dumpSchema());
		}

		// Now see if we should set the other non-dictionary attributes
		String fieldName = _adapter.getSymbolField();
		// The symbol, source, quality and message-type fields are looked up by their configured
		// names; a missing one leaves its reference as it was and only logs a warning.
		if (fieldName != null && fieldName.length() > 0)
			try {
				symFld = schema.getField(fieldName);
				hasFields = true;
			} catch (Exception e) {
				if (_adapter.getWombatLogger().isLoggable(Level.WARNING)) {
					_adapter.warning("Symbol field " + fieldName
							+ " not found in schema.");
				}
			}
		fieldName = _adapter.getSourceField();
		if (fieldName != null && fieldName.length() > 0)
			try {
				sourceFld = schema.getField(fieldName);
				hasFields = true;
			} catch (Exception e) {
				if (_adapter.getWombatLogger().isLoggable(Level.WARNING)) {
					_adapter.warning("Source field " + fieldName
							+ " not found in schema.");
				}
			}
		fieldName = _adapter.getQualityField();
		if (fieldName != null && fieldName.length() > 0)
			try {
				qualityFld = schema.getField(fieldName);
				hasFields = true;
			} catch (Exception e) {
				if (_adapter.getWombatLogger().isLoggable(Level.WARNING)) {
					_adapter.warning("Quality field " + fieldName
							+ " not found in schema.");
				}
			}
		fieldName = _adapter.getMdMsgTypeField();
		if (fieldName != null && fieldName.length() > 0)
			try {
				mdMsgTypeFld = schema.getField(fieldName);
				hasFields = true;
			} catch (Exception e) {
				if (_adapter.getWombatLogger().isLoggable(Level.WARNING)) {
					_adapter.warning("MdMsgType field " + fieldName
							+ " not found in schema.");

				}
			}
	} // buildFieldList

	/**
	 * Lists only fields mapped to a MAMA fid in the top-level schema, not meta-fields; the count
	 * line is the size of that map.
	 */
	private String dumpSchema() {

		StringBuilder sb = new StringBuilder();
		sb.append(String
				.format("========================\nSchema for Wombat MAMA Adapter %s\n========================\n\n",
						_adapter.getName()));
		sb.append(String.format("%d entries:\n\n", fieldCacheMaps
				.get(topLevelSchema).size()));
		for (Map.Entry<Integer, com.melnodor.sb.Schema.Field> entry : fieldCacheMaps
				.get(topLevelSchema).entrySet()) {
			printField(sb, entry.getValue(), "");
		}
		return sb.toString();

	}

	/**
	 * Added once per nesting level when printing nested tuple fields.
	 */
	private final String INDENT = "    ";

	/**
	 * Appends one field, recursing into tuple fields and list-of-tuple element schemas. A tuple
	 * field quote holding a double bid prints 'quote: Tuple', then '  {', '    bid: double' and '
	 * }'.
	 */
	private void printField(StringBuilder sb, Schema.Field field, String sIndent) {
		DataType dt = field.getDataType();
		if (dt.equals(DataType.TUPLE)) {
			sb.append(String.format("%s%s: Tuple\n", sIndent, field.getName()));
			sb.append(String.format("%s  {\n", sIndent));
			try {
				for (Schema.Field entry : field.getNestedFields()) {
					printField(sb, entry, sIndent + INDENT);
				}
			} catch (TupleException e) {
				// ignore errors here; no nested fields means there's nothing
				// to print.
			}
			sb.append(String.format("%s  }\n", sIndent));
		} else if (dt.equals(DataType.LIST)) {
			CompleteDataType cdt = field.getCompleteDataType();
			// List fields show their element type; only tuple elements get a bracketed block of
			// their own fields.
			sb.append(String.format("%s%s: List<%s>\n", sIndent,
					field.getName(), cdt.getElementType().getDataType()
							.toString()));
			if (cdt.getElementType().getDataType().equals(DataType.TUPLE)) {
				sb.append(String.format("%s  {\n", sIndent));
				Schema tupleSchema = cdt.getElementType().getSchema();
				for (Schema.Field entry : tupleSchema.getFields()) {
					printField(sb, entry, sIndent + INDENT);
				}
				sb.append(String.format("%s  }\n", sIndent));
			}
		} else {
			sb.append(String.format("%s%s: %s\n", sIndent, field.getName(),
					field.getDataType()));
		}

	}

	// initialize the mama bridge
	private void initMama() {
		// The bridge is loaded on every call, but MAMA is opened, and logging and entitlement
		// tracing configured, only by the instance that finds the count at zero; the count is then
		// incremented so postShutdown knows when the last instance leaves.
		synchronized (staticMutex) {
			this.initBridge(_adapter.getBridge()); // Need to have Mama loaded
													// before instantiating
													// Transports or Queues
			if (initializedCount == 0) {
				if (_adapter.getWombatLogger().isLoggable(Level.INFO)) {
					_adapter.info("is doing static initialization.");
				}

				if (_adapter.getWombatLogger().isLoggable(Level.FINE)) {
					_adapter.fine("MAMA Client on thread '"
							+ Thread.currentThread().getName()
							+ "': Calling Mama.open()");
				}

				Mama.open();
				if (_adapter.getLogLevel() != null) {
					if (_adapter.getWombatLogger().isLoggable(Level.INFO)) {
						_adapter.info("has log level " + _adapter.getLogLevel());
					}
					Mama.enableLogging(_adapter.getLogLevel());
				}
				if (_adapter.isEnableEntitlementTracing()) {
					Mama.enableEntitlementTracing(true);
				}
			}
			initializedCount++;

			if (_adapter.getWombatLogger().isLoggable(Level.INFO)) {
				_adapter.info("has initialized, there are " + initializedCount
						+ " Mama input adapters initialized");
			}

		}

		if (_adapter.getWombatLogger().isLoggable(Level.INFO)) {
			_adapter.info("has source " + _adapter.getSource());
		}

		// Create a transport for this Instance; transports are cached and
		// shared across adapter instances.
		synchronized (staticMutex) {
			// Reuse a transport by name when another instance already made it. Quality and
			// throttle settings are applied only when the transport is first created, so a later
			// adapter sharing it keeps the first adapter's settings.
			myTransport = createdTransports.get(_adapter.getTransport());
			if (myTransport == null) {
				_adapter.fine("on thread '" + Thread.currentThread().getName()
						+ "': Creating transport for '"
						+ _adapter.getTransport() + "'");

				myTransport = this.createTransport(_adapter.getTransport());

				if (_adapter.getWombatLogger().isLoggable(Level.INFO)) {
					_adapter.info("created transport: "
							+ _adapter.getTransport());
				}
				if (!_adapter.isQualityForAll()) {
					myTransport.setInvokeQualityForAllSubscs(false);
				}
				// A value of -1 leaves the transport's throttle untouched; any other value becomes
				// the outbound rate of the default throttle.
				if (_adapter.getThrottleLong() != -1) {
					myTransport.setOutboundThrottle(
							MamaThrottleInstance.DEFAULT_THROTTLE,
							_adapter.getThrottleLong());
				}
				createdTransports.put(_adapter.getTransport(), myTransport);
			}

			String sDictXport = _adapter.getDictionaryTransport();
			// An empty or missing dictionary transport name makes the dictionary share the data
			// transport.
			if (sDictXport != null && sDictXport.length() > 0) {
				myDictTransport = createdTransports.get(sDictXport);
				if (myDictTransport == null) {
					_adapter.fine("on thread '"
							+ Thread.currentThread().getName()
							+ "': Creating transport for '" + sDictXport + "'");

					myDictTransport = this.createTransport(sDictXport);

					if (_adapter.getWombatLogger().isLoggable(Level.INFO)) {
						_adapter.info("created separate dictionary transport: "
								+ sDictXport);
					}
					if (!_adapter.isQualityForAll()) {
						myDictTransport.setInvokeQualityForAllSubscs(false);
					}
					if (_adapter.getThrottleLong() != -1) {
						myDictTransport
								.setOutboundThrottle(
										MamaThrottleInstance.DEFAULT_THROTTLE,
										_adapter.getThrottleLong());
					}
					createdTransports.put(sDictXport, myDictTransport);
				}
			} else {
				myDictTransport = myTransport;
			}
		}

		// The listener is added for every bridge except tibrv. Each instance adds its own
		// listener, even on a shared transport, and each one clears only its own subscriptions.
		if (!_adapter.getBridge().equals("tibrv")) {
			myTransport.addTransportListener(new MamaTransportListener() {
				@Override
				public void onDisconnect(short cause, Object platformInfo) {
					_adapter.info("TRANSPORT DISCONNECTED");
					synchronized (subscriptions) {
						for (SubscriptionInfo info : subscriptions.values()) {
							synchronized (info) {
								for (MamaSubscription sub : info.pendingDestroys) {
									destroySubscription(sub);
								}
								info.pendingDestroys.clear();

								if (info.subscription != null) {
									destroySubscription(info.subscription);
								}
							}
						}

						// Drop all subscriptions of this adapter
						subscriptions.clear();
					}
				}

				@Override
				public void onReconnect(short cause, Object platformInfo) {
					_adapter.info("TRANSPORT RECONNECTED");
				}

				@Override
				public void onQuality(short cause, Object platformInfo) {
					_adapter.info("TRANSPORT QUALITY");
					// Only logs; transport quality is not stored, unlike the per-subscription
					// quality kept by onQuality.
					short quality = myTransport.getQuality();
					_adapter.info("Transport quality is now "
							+ MamaQuality.toString(quality) + ", cause "
							+ MamaDQCause.toString(cause) + ", platformInfo: "
							+ platformInfo);
				}

			});
		}

		// The data source ties myTransport to the configured symbol namespace.
		myMamaSource = new MamaSource();
		myMamaSource.setTransport(myTransport);
		myMamaSource.setSymbolNamespace(_adapter.getSource());

		if (_adapter.isUseDictionary()) {
			myDictSource = new MamaSource();
			myDictSource.setTransport(myDictTransport);
			myDictSource.setSymbolNamespace(_adapter.getDictSource());
		}

		// Start the wombat bridge once, after creating the transports
		synchronized (staticMutex) {
			// Only one start thread exists across all instances; startMama runs on it so init does
			// not wait for it to return.
			if (null == mamaStartThread) {
				mamaStartThread = new Thread("Mama Input Adapter Start Thread") {
					@Override
					public void run() {
						_adapter.info("Thread '"
								+ Thread.currentThread().getName()
								+ "': Calling Mama.start()");
						startMama();
						_adapter.info("Thread '"
								+ Thread.currentThread().getName()
								+ "': Returning from Mama.start()");
					}
				};

				// Errors thrown out of startMama are logged at SEVERE instead of being lost with
				// the thread.
				mamaStartThread
						.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
							@Override
							public void uncaughtException(Thread t, Throwable e) {
								if (_adapter.getWombatLogger()
										.isLoggable(Level.SEVERE)) {
									_adapter.severe(String.format(
											"Error in thread %s during start mama",
											t.getName()), e);
								}
							}
						});

				mamaStartThread.start();
			}
		}

		// Create the message queues and their dispatchers
		synchronized (staticMutex) {
			// Each instance creates its own queues and dispatchers; queue names carry the adapter
			// name and index, e.g. 'myAdapter_message_queue_#0'.
			mamaDispatchers = new MamaDispatcher[_adapter
					.getMamaDispatchThreads()];
			mamaQueues = new MamaQueue[_adapter.getMamaDispatchThreads()];
			for (int i = 0; i < _adapter.getMamaDispatchThreads(); ++i) {
				mamaQueues[i] = createQueue(_adapter.getName()
						+ "_message_queue_#" + i);
				mamaDispatchers[i] = new MamaDispatcher();
				mamaDispatchers[i].create(mamaQueues[i]);

				if (_adapter.getWombatLogger().isLoggable(Level.FINEST)) {
					_adapter.finest("Dispatcher #"
							+ i
							+ ": (" + mamaDispatchers[i].getPointerVal() + ") "
							+ mamaDispatchers[i].toString());
				}
			}
		}

	} // initMama()

	// Obtain the data dictionary, either from the feed handler or from a file
	private void buildDataDictionary() throws StreamBaseException {
		if (!_adapter.isUseDictionary()) // if we are not using the data
											// dictionary then don't need to
											// load it
			return;
		// Only the first instance with the feed-handler option creates the callback, queue,
		// dispatcher and dictionary subscription; the resulting dictionary is shared by all
		// instances through the static field.
		synchronized (staticMutex) {
			if (_adapter.getLoadDictionaryFromFeedHandler()) {
				if (dictionaryCallback == null) {
					if (_adapter.getWombatLogger().isLoggable(Level.INFO)) {
						_adapter.info("creates the data dictionary");
					}

					// create the dict callback, queue and dispatcher
					dictionaryCallback = createDictionaryCallback();
					dictionaryDispatcher = new MamaDispatcher();
					dictionaryQueue = this.createQueue(_adapter.getName()
							+ "_dictionary_queue");
					dictionaryDispatcher.create(dictionaryQueue);

					_adapter.fine("on thread '"
							+ Thread.currentThread().getName()
							+ "': Creating subscription to obtain dictionary");
					dictionarySubscription = new MamaSubscription();
					try {
						// Runtime failures creating the subscription are rethrown as
						// StreamBaseException, which init wraps again.
						dictionary = dictionarySubscription
								.createDictionarySubscription(
										dictionaryCallback, dictionaryQueue,
										myDictSource, 10.0, 2);
					} catch (RuntimeException re) {
						throw new StreamBaseException(re.getMessage());
					}
				}
			} else if (_adapter.getLoadDictionaryFromFile()) {
				// A file-loaded dictionary is marked complete at once, so no waiting follows.
				dictionary = loadDictionaryFromFile();
				mamaDictionaryComplete = true;
			}
		}
		// Instances that did not create the subscription also wait here, on the shared static
		// callback.
		if (_adapter.getLoadDictionaryFromFeedHandler()) {
			// block until the dictionary is actually complete
			synchronized (dictionaryCallback) {
				// The flag is checked under the callback's monitor before waiting, because
				// onComplete sets it and calls notifyAll under that same monitor, so an earlier
				// completion is not missed. The wait ends on completion, on onTimeout or onError,
				// or after getDictionaryWaitTimeout milliseconds.
				if (!mamaDictionaryComplete) {
					try {
						dictionaryCallback.wait(_adapter
								.getDictionaryWaitTimeout());
					} catch (InterruptedException e) {
						throw new StreamBaseException(_adapter.getName()
								+ ": Dictionary creation was interrupted.");
					}
					// After one wait an incomplete dictionary is only logged; init continues, and
					// buildFieldList skips mapping if the dictionary field is still null.
					if (!mamaDictionaryComplete) {
						_adapter.severe("Failed to create the data dictionary. May not have connection to Mama.");
					}
					return;
				}
			}
		}

		if (mamaDictionaryComplete) {
			_adapter.info("has the data dictionary");
		}
	} // buildDataDictionary

	// Create an implemented mama dictionary callback
	private MamaDictionaryCallback createDictionaryCallback() {
		// All three methods synchronize on the callback object, the same monitor
		// buildDataDictionary waits on, so their notifyAll wakes that waiter.
		return new MamaDictionaryCallback() {
			@Override
			public synchronized void onTimeout() {
				this.notifyAll();

				_adapter.warning("Timed out waiting for dictionary (callback)");
			}

			@Override
			public synchronized void onError(String s) {
				// The waiter is woken before the exception is thrown; the exception surfaces on
				// the thread that invoked the callback, not on the thread waiting in
				// buildDataDictionary.
				this.notifyAll();

				throw new RuntimeException(_adapter.getName()
						+ ": Error getting dictionary: " + s);
			}

			@Override
			public synchronized void onComplete() {
				// The flag is set before notifyAll so the woken waiter sees completion.
				mamaDictionaryComplete = true;
				this.notifyAll();
			}
		}; // MamaDictionaryCallback()
	} // createDictionaryCallback()

	// dump all the data dictionary info to the logs at the debug level, and
	// to a stream if the flag is turned on to output the data dictionary
	private void dumpDataDictionary() {
		if (dictionary == null)
			return;
		if (!_adapter.isUseDictionary())
			return;
		// At FINE the whole dictionary is logged as a table, one row per field: fid, numeric type,
		// type name and field name.
		if (_adapter.getWombatLogger().isLoggable(Level.FINE)) {
			StringBuffer buf = new StringBuffer();
			String formatString = "\n%5s | %4s | %15s | %s\n----------------------------------------\n";
			buf.append(String.format(formatString, "FID", "TYPE", "TYPESTR",
					"NAME"));

			formatString = "%5d : %4d : %15s : %s\n";
			for (int i = 0; i < dictionary.getSize(); i++) {
				MamaFieldDescriptor fd = dictionary.getFieldByIndex(i);
				buf.append(String.format(formatString, fd.getFid(),
						fd.getType(), MamaFieldDescriptor.getTypeName(fd
								.getType()), fd.getName()));
			} // for (int i = 0; i < dictionary.getSize(); i++)
			_adapter.getWombatLogger().fine(buf.toString());
		}

		if (!_adapter.isOutputDataDict())
			return; // <-- outta here

		// Need to output dictionary contents
		if (_adapter.isOutputDataDict() && dictionary != null) {
			// Each dictionary entry becomes one tuple on the dictionary output port.
			for (int i = 0; i < dictionary.getSize(); i++) {
				MamaFieldDescriptor fd = dictionary.getFieldByIndex(i);
				try {
					Tuple dictTuple = _adapter.getDataDictSchema()
							.createTuple();
					dictTuple.setInt("fid", fd.getFid());
					dictTuple.setInt("type", fd.getType());

					String typeName = MamaFieldDescriptor.getTypeName(fd
							.getType());
					// Type and field names are cut to their length limits, e.g. a name one
					// character over DICT_FIELD_NAME_LENGTH_MAX loses its last character.
					if (typeName.length() > WombatMamaInputAdapter.DICT_TYPE_NAME_LENGTH_MAX) {
						typeName = typeName.substring(0, WombatMamaInputAdapter.DICT_TYPE_NAME_LENGTH_MAX);
					}
					dictTuple.setString("typeName", typeName);
					String fieldName = fd.getName();
					if (fieldName.length() > WombatMamaInputAdapter.DICT_FIELD_NAME_LENGTH_MAX) {
						fieldName = fieldName.substring(0, WombatMamaInputAdapter.DICT_FIELD_NAME_LENGTH_MAX);
					}
					dictTuple.setString("name", fieldName);

					_adapter.sendOutputAsync(_adapter.getDictOutputPort(),
							dictTuple);

				} catch (StreamBaseException e) {
					// A failed entry is printed and skipped; the remaining entries are still sent.
					e.printStackTrace();
				} // try
			} // for i
		}

	} // dumpDataDictionary

	// Marks the subscription for the symbol as pending unsubscribe; the
	// MAMA subscription itself is destroyed later.
	private void unsubscribe(String symbol) {
		if (_adapter.getWombatLogger().isLoggable(Level.FINE)) {
			_adapter.fine("Unsubscribing from  " + symbol);
		}

		SubscriptionInfo info = null;

		synchronized (this.subscriptions) {
			info = this.subscriptions.get(symbol);
		}

		if (info != null) {
			synchronized (info) {
				// The current subscription is moved to pendingDestroys rather than destroyed here;
				// it is destroyed by the next message for the symbol, an ending message, a
				// disconnect or shutdown, or made current again by subscribeToSymbol if no ticks
				// arrived.
				if (info.subscription != null) {
					MamaSubscription sub = info.subscription;
					info.subscription = null;
					// Delay destroying until a later message or subscription
					info.pendingDestroys.add(sub);
				}

				// The state changes even when no current subscription existed, e.g. unsubscribing
				// twice leaves one pending entry and logs a second transition.
				String where = "unsubscribe";
				info.setState(SubscriptionState.PENDING_UNSUBSCRIBE, where);
			}
		} else {
			// An unknown symbol is a no-op apart from the FINE log.
			if (_adapter.getWombatLogger().isLoggable(Level.FINE)) {
				_adapter.fine(String.format("No subscription found for symbol '%s'", symbol));
			}
		}
	} // unsubscribe()

	protected void destroySubscription(MamaSubscription subscription) {
		// Null is tolerated, so callers can pass info.subscription directly even after it was
		// cleared.
		if (subscription != null) {
			_adapter.fine(String.format("Subscription '%s' is being destroyed.",
							subscription.getSymbol()));
			subscription.destroy();
		}
	}

	// Take a symbol and subscribe to the symbol
	private void subscribeToSymbol(String symbol, Object passThru) {
		// Three outcomes for a known symbol: ignore if a current subscription exists; revive the
		// single pending one if no ticks arrived since it was made; otherwise create a fresh
		// MamaSubscription on the same record.
		SubscriptionInfo info = null;
		synchronized (this.subscriptions) {
			info = this.subscriptions.get(symbol);
		}

		String where = "subscribeToSymbol";
		if (info != null) {
			// If we have a subscription already, only replace if subscription
			// object instance isn't set; reuse the pending destroy if it is
			// the only one and we haven't seen any ticks.
			if (info.subscription == null) {
				synchronized (info) {
					// Example: subscribe to X, unsubscribe before its first message, subscribe
					// again; pendingDestroys holds one entry and tickCount is 0, so that object
					// becomes current again and no new subscription is created.
					if (info.pendingDestroys.size() == 1
							&& info.tickCount == 0) {
						// Just change state back to ACTIVE.
						info.subscription = info.pendingDestroys.iterator()
								.next();
						info.pendingDestroys.clear();
						info.setPassThru(passThru);
						info.setState(SubscriptionState.ACTIVE, where);
					} else {
						// Make new subscription object.
						info.setPassThru(passThru);
						info.subscription = new MamaSubscription();
						this.subscriptions.put(symbol, info); // onMsg may have just dropped the entry
						info.setState(SubscriptionState.PENDING_SUBSCRIBE,
								where);

						// Reset tick count
						info.tickCount = 0;
						info.subscribeTime = System.currentTimeMillis();

						// The older pending subscriptions stay in pendingDestroys and are
						// destroyed by the next message for the symbol.
						setupSubscription(symbol, info);
					}
				}
			} else {
				// Duplicate symbols, e.g. the same name in the list and the file, land here and
				// cost only a log line.
				_adapter.info("Ignoring subscription request, already subscribed to "
						+ symbol);
			}

			return;
		}

		// Create a new subscription
		info = new SubscriptionInfo(SubscriptionState.PENDING_SUBSCRIBE, // state
				new MamaSubscription(), // new subscription
				symbol, where, passThru);

		synchronized (info) {
			synchronized (this.subscriptions) {
				this.subscriptions.put(symbol, info);
			}

			// Create the subscription while holding the info lock, so
			// callbacks arriving early wait for it.
			setupSubscription(symbol, info);
		}
	}

	/**
	 * Creates the MAMA subscription on the record's queue with a fresh callback; timeout and
	 * retries are set before creation and gap recovery after it.
	 */
	private void setupSubscription(String symbol, SubscriptionInfo info) {
		MamaSubscription subscription = info.subscription;
		int index = info.mamaDispatchIndex;

		MamaSubscriptionCallback callback = new SBMamaCallback();

		subscription.setTimeout(_adapter.getTimeout());
		subscription.setRetries(_adapter.getRetries());
		// Snapshot subscriptions skip the group and require-initial settings, which apply only to
		// regular subscriptions.
		if (_adapter.isSnapshot()) // snapshot subscription
		{
			synchronized (staticMutex) {
				subscription.createSnapshotSubscription(callback,
						mamaQueues[index], myMamaSource, symbol, null);
			}
		} else {
			if (_adapter.isGroupSubscription()) {
				subscription.setSubscriptionType(MamaSubscriptionType.GROUP);
			}

			subscription.setRequiresInitial(_adapter.isRequireInitial());
			// Creation is serialized under staticMutex with the other MAMA create and destroy
			// calls made under that lock.
			synchronized (staticMutex) {
				subscription.createSubscription(callback, mamaQueues[index],
						myMamaSource, symbol, "Closure");
			}
		}
		subscription.setRecoverGaps(_adapter.isRecoverGaps());

		if (_adapter.getWombatLogger().isLoggable(Level.FINE)) {
			_adapter.fine("Subscribed to: " + symbol);
		}
	}

	/**
	 * Subscribes first to the comma-separated symbol setting, then to the file; parts are not
	 * trimmed, so 'A, B' subscribes to 'A' and ' B'. A missing file makes FileInputStream throw,
	 * which init turns into a StreamBaseException.
	 */
	private void subscribeToSymbols() throws IOException {
		int howMany = 0;
		if (_adapter.getSymbol() != null && _adapter.getSymbol().length() > 0) {
			String[] symbolSplit = _adapter.getSymbol().split(",");
			for (int i = 0; i < symbolSplit.length; i++) {
				// this subscribes to the symbol
				subscribeToSymbol(symbolSplit[i], null);
				howMany++;
			}
		}

		String filename = _adapter.getSymbolListFileName();
		if (filename != null && filename.length() > 0) {
			// read a file
			InputStream input = new FileInputStream(filename);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					input));
			String symbol;
			try {
				// One symbol per line; blank lines are skipped and a line holding only '.' ends
				// reading early, e.g. lines A, '', B, '.', C subscribe A and B only.
				while (null != (symbol = reader.readLine())) {
					if (symbol.equals("")) {
						continue;
					}
					if (symbol.equals(".")) { // if the symbol is a '.' then we
												// ignore the rest of the file
						break;
					}
					subscribeToSymbol(symbol, null);
					howMany++;
					// Progress is logged at every 1000th symbol counted across both sources, since
					// howMany already includes the comma list.
					if (howMany % 1000 == 0) { // progress report
						if (_adapter.getWombatLogger().isLoggable(Level.INFO)) {
							_adapter.info("Subscribed to " + howMany + " symbols");
						}
					} // if
				} // while
			} finally {
				input.close();
			}
		} // if
		if (_adapter.getWombatLogger().isLoggable(Level.INFO)) {
			_adapter.info("Subscriptions done: subscribed to " + howMany
					+ " symbols");
		}
	} // subscribeToSymbols()

	/**
	 * Delay statistics for first messages, updated only when FINE logging is on; shared by all
	 * dispatch threads, each update happening under one symbol's record lock. E.g. delays of 40
	 * and 60 ms give max 60 and average 50.
	 */
	long maxInitialMessageDelay = 0;
	long totalInitialMessageDelay = 0;
	long initialMessageCount = 0;

	/**
	 * One instance is created per subscription in setupSubscription; each callback looks up the
	 * symbol's record by the subscription's symbol.
	 */
	private class SBMamaCallback implements MamaSubscriptionCallback {

		public void onMsg(final MamaSubscription subscription,
				final MamaMsg msg) {
			// Steps: return at once after shutdown; end the subscription on ending types or
			// statuses; otherwise update the symbol's record and decide whether this message is
			// current, retired or spurious; then convert and send.
			if (bIsShutdown)
				return;
			long lStartTime = 0;
			if (sbStartProcessing != null) {
				lStartTime = System.nanoTime();
			}

			if (_adapter.getWombatLogger().isLoggable(Level.FINEST)) {
				String symbol = subscription.getSymbol();
				_adapter.finest(String.format(
						"onMsg(). Symbol: '%s', Type: '%s', Thread: %s",
						symbol, MamaMsgType.stringForType(msg), Thread
								.currentThread().toString()));
			}

			String symbol = subscription.getSymbol();
			try {
				int msgType = MamaMsgType.typeForMsg(msg);

				switch (msgType) {

				// message types that end the subscription
				case 7:
				case 8:
					_adapter.info(String
							.format("Destroying subscription for symbol '%s' due to onMsg with type %s ",
									symbol,
									MamaMsgType.stringForType(msg)));

					// Pending subscriptions are destroyed under the record lock, then the one that
					// sent the message, and the symbol is forgotten; with no record nothing is
					// destroyed but the error tuple still goes out. Its code 0 has no label in
					// errorTypeMap, so the errorType lookup returns null.
					synchronized (subscriptions) {
						SubscriptionInfo info = subscriptions.get(symbol);
						if (info != null) {
							synchronized (info) {
								if (info.pendingDestroys != null) {
									for (MamaSubscription s : info.pendingDestroys) {
										destroySubscription(s);
									}
								}
							}

							destroySubscription(subscription);
							subscriptions.remove(symbol);
						}
					}

					if (_adapter.isOutputErrors()) {
						emitErrorTuple(
								WombatMamaInputAdapter.ERROR_CATEGORY_SUBSCRIPTIONS_STR,
								0, symbol,
								MamaMsgType.stringForType(msg));
					}
					return;

				default:
					int status = MamaMsgStatus.statusForMsg(msg);
					switch (status) {
					// bad symbol, expired, timeout
					case 3:
					case 4:
					case 5:
						_adapter.info(String
								.format("Destroying subscription for symbol '%s' due to onMsg with status %s ",
										symbol,
										MamaMsgStatus.stringForStatus(msg)));

						// Same teardown as for ending types; here the status itself is the error
						// code, so errorType gets the matching label.
						synchronized (subscriptions) {
							SubscriptionInfo info = subscriptions.get(symbol);
							if (info != null) {
								synchronized (info) {
									if (info.pendingDestroys != null) {
										for (MamaSubscription s : info.pendingDestroys) {
											destroySubscription(s);
										}
									}
								}

								destroySubscription(subscription);
								subscriptions.remove(symbol);
							}
						}

						if (_adapter.isOutputErrors()) {
							emitErrorTuple(
									WombatMamaInputAdapter.ERROR_CATEGORY_SUBSCRIPTIONS_STR,
									status, symbol, symbol);
						}
						return;
					}
				} // switch(msgType)  <default>->switch(status)

				// The record is read under the map lock but then used under its own lock, so it
				// may have been removed in between; the checks below work on the record as found.
				SubscriptionInfo info = null;
				synchronized (subscriptions) {
					info = subscriptions.get(symbol);
				}

				Object passThru = null;
				boolean processMessage = true;
				boolean spuriousMessage = false;
				if (info != null) {
					synchronized (info) {
						passThru = info.getPassThru();
						// The tick counter rises for messages from any subscription of this
						// symbol, current or retired.
						info.tickCount++;

						// first tick is an initial message
						if (_adapter.getWombatLogger().isLoggable(Level.FINE)
								&& info.tickCount == 1
								&& MamaMsgType.typeForMsg(msg) == 1) {
							// Only a symbol's first message of the initial type counts toward the
							// statistics.
							long elapsedTime = System.currentTimeMillis()
									- info.subscribeTime;
							if (elapsedTime > maxInitialMessageDelay) {
								maxInitialMessageDelay = elapsedTime;
							}

							totalInitialMessageDelay += elapsedTime;
							initialMessageCount++;

							long avgInitialMessageDelay = totalInitialMessageDelay
									/ initialMessageCount;
							_adapter.fine(String
									.format("onMsg() %d milliseconds to receive initial message, max: %d, avg: %d Symbol: '%s', Type: '%s', Thread: %s",
											elapsedTime,
											maxInitialMessageDelay,
											avgInitialMessageDelay,
											symbol,
											MamaMsgType.stringForType(msg),
											Thread.currentThread().toString()));
						}

						// Only the current subscription of the symbol should
						// be processing messages
						processMessage = info.subscription != null
								&& info.subscription == subscription;
						// Three outcomes: from the current subscription the message is processed;
						// from a retired one in pendingDestroys it is dropped quietly; from any
						// other subscription it is spurious, reported and destroyed.
						spuriousMessage = !processMessage
								&& !info.pendingDestroys.contains(subscription);

						// A message arrived, so the subscriptions pending
						// destroy can go now.
						if (info.pendingDestroys != null) {
							// Retired subscriptions are destroyed on any message for the symbol,
							// including the one that delivered this message if it was retired.
							for (MamaSubscription s : info.pendingDestroys) {
								destroySubscription(s);
							}
						}
						// Cleared after destroying so a subscription is not destroyed again
						// through this record.
						info.pendingDestroys.clear();

						String where = "onMsg";
						// With no current subscription the symbol was unsubscribed, so the entry
						// is removed. The map is not locked here: the disconnect listener holds
						// the map and then waits for the info.
						if (info.subscription == null) {
							// The symbol was unsubscribed; forget it.
							info.setState(SubscriptionState.START, where);
							subscriptions.remove(symbol);
						}

						// Full messages are logged only for a symbol's first two ticks, since
						// tickCount was already incremented to 1 or 2.
						if (_adapter.getWombatLogger().isLoggable(Level.FINE)
								&& info.tickCount < 3) {
							_adapter.fine(String
									.format("onMsg(), Symbol: %s, Thread: %s, Message: %s",
											subscription.getSymbol(),
											Thread.currentThread().getName(),
											msg.toString()));
						}
					}
				} else {
					// No record means the symbol was dropped, so the message counts as spurious.
					spuriousMessage = true;

				}

				if (spuriousMessage) {
					String description = String
							.format("In onMsg() received message for %s but subscription is gone, may be unsubscribed already, Message: %s",
									symbol, msg.toString());
					_adapter.warning(description);
					if (_adapter.isOutputErrors()) {
						emitErrorTuple(
								WombatMamaInputAdapter.ERROR_CATEGORY_MESSAGES_STR,
								WombatMamaInputAdapter.ERROR_SPURIUOS_MESSAGE,
								symbol, description);
					}

					// The sending subscription is destroyed so no further messages arrive from it.
					destroySubscription(subscription);
					return;
				}

				if (!processMessage) {
					return;
				}

				// If hasFields is false, the data will contain nothing
				// so skip converting the message to tuple and forwarding it.
				if (hasFields) {
					// A fresh tuple per message; PassThru is copied only when the data schema has
					// a field with that exact name.
					Tuple tuple = topLevelSchema.createTuple();
					convertFields(subscription, msg, tuple);

					// Add the PassThru field?
					if (tuple.getSchema().hasField("PassThru"))
						tuple.setField("PassThru", passThru);

					if (sbStartProcessing != null) {
						tuple.setLong(sbStartProcessing, lStartTime); // As
																		// nanoseconds
					}

					// The message is copied into a new MamaMsg and stored in the adapter's shared
					// object; only the returned id goes into the tuple, and CleanupCacheThread
					// periodically asks that object to drop old entries.
					if (_adapter.getEnablePassthroughCache()) {
						// Store a copy of the message in the shared cache and
						// send its id with the tuple
						MamaMsg cachedMessage = new MamaMsg();
						cachedMessage.copy(msg);

						MamaAdapterSharedObject sharedObject =
								_adapter.getSharedObject();

						long passthroughMsgId =
								sharedObject.storeInCache(cachedMessage);
						tuple.setLong(_adapter.getPassthroughIdField(),
										passthroughMsgId);
					}

					if (_adapter.getWombatLogger().isLoggable(Level.FINE)) {
						_adapter.fine(String
								.format("Sending data async, Symbol: %s, Message: %s",
										subscription.getSymbol(),
										msg.toString()));
					}

					_adapter.sendOutputAsync(_adapter.getDataOutputPort(),
												tuple);
				}

			} catch (Exception ex) {
				// Any failure on this message is logged and printed, and the next message is
				// handled normally.
				if (_adapter.getWombatLogger().isLoggable(Level.SEVERE)) {
					_adapter.severe("Error processing incoming MAMA message",
									ex);
				}
				ex.printStackTrace();
			}
		} // onMsg()

		/**
		 * Builds the errorDescription text, e.g. '[op, <time>] Error -- Category: <category>,
		 * Type: Timeout, Description: X'.
		 */
		private String formatErrorMsg(String sOperator, Timestamp ts,
				String sCategory, String sType, String sData) {
			return String
					.format("[%s, %s] Error -- Category: %s, Type: %s, Description: %s",
							sOperator, ts.toString(true), sCategory, sType,
							sData);
		}

		/**
		 * Meta-fields are filled first, then MAMA fields through FieldIterator with the top-level
		 * map; a StreamBaseException from the meta-fields is only logged, so field conversion
		 * still runs.
		 */
		private void convertFields(MamaSubscription subscription, MamaMsg msg,
				Tuple tuple) {
			if (_adapter.getWombatLogger().isLoggable(Level.FINEST)) {
				_adapter.finest(subscription.getSymbol() + " Type: "
						+ MamaMsgType.stringForType(msg) + " Status: "
						+ MamaMsgStatus.stringForStatus(msg));
			}

			try {
				// The below are optional fields, and if
				// none, the instance variables symFld etc will
				// be null which corresponds to "don't output this data"
				if (symFld != null) {
					tuple.setString(symFld, subscription.getSymbol());
				}
				if (sourceFld != null) {
					tuple.setString(sourceFld, _adapter.getSource());
				}
				if (mdMsgTypeFld != null) {
					tuple.setInt(mdMsgTypeFld,
							new Integer(MamaMsgType.typeForMsg(msg)));
				}
				// Quality comes from the symbol's record as last set by onQuality; before any
				// quality callback the field stays unset.
				if (qualityFld != null) {
					SubscriptionInfo info = null;
					synchronized (subscriptions) {
						info = subscriptions.get(subscription.getSymbol());
					}

					if (info != null && info.quality != null) {
						tuple.setInt(qualityFld, info.quality);
					}
				}

				if (isOutOfSequenceFld != null) {
					tuple.setBoolean(isOutOfSequenceFld,
							msg.getIsOutOfSequence());
				}
				if (isDefinitelyDelayedFld != null) {
					tuple.setBoolean(isDefinitelyDelayedFld,
							msg.getIsDefinitelyDelayed());
				}
				if (isDefinitelyDuplicateFld != null) {
					tuple.setBoolean(isDefinitelyDuplicateFld,
							msg.getIsDefinitelyDuplicate());
				}
				if (isPossiblyDelayedFld != null) {
					tuple.setBoolean(isPossiblyDelayedFld,
							msg.getIsPossiblyDelayed());
				}
				if (isPossiblyDuplicateFld != null) {
					tuple.setBoolean(isPossiblyDuplicateFld,
							msg.getIsPossiblyDuplicate());
				}
			} catch (StreamBaseException te) {
				te.printStackTrace();
				if (_adapter.getWombatLogger().isLoggable(Level.WARNING)) {
					_adapter.warning(te.toString());
				}

			} // try()

			// The tuple travels as the closure argument and is read back by onField.
			msg.iterateFields(new FieldIterator(
					fieldCacheMaps.get(topLevelSchema)), dictionary, tuple);
		} // convertFields()

		/**
		 * Callback for MAMA's field iteration: looks each field's fid up in one schema's map and
		 * writes the converted value into the tuple passed as closure; nested messages get new
		 * iterators with the nested schema's map.
		 */
		private class FieldIterator implements MamaMsgFieldIterator {
			private Map<Integer, Schema.Field> fieldMap = null;

			public FieldIterator(Map<Integer, Schema.Field> fieldMap) {
				super();
				this.fieldMap = fieldMap;
			}

			public void onField(MamaMsg msg, MamaMsgField mamaField,
					MamaDictionary dictionary, Object closure) {
				Integer nMamaFieldFID = new Integer(mamaField.getFid());
				short fieldType = mamaField.getType();
				Tuple tuple = (Tuple) closure;

				Schema.Field tupleField = fieldMap.get(nMamaFieldFID);
				// Fields missing from the map are ones the schema does not request, so they are
				// skipped.
				if (tupleField == null)
					return;

				// Each case picks a conversion from the MAMA type and, for numbers and dates, from
				// the StreamBase field's type; conversion failures are reported at most once per
				// fid via alreadyWarnedSet.
				try {
					switch (fieldType) {
					case 1: // nested message
						MamaMsg nestedMsg = mamaField.getMsg();
						// The nested map is found by the nested tuple's schema, which is why
						// buildFieldList registered a map for every tuple-typed field.
						Tuple nestedTuple = tupleField.getSchema()
								.createTuple();
						tuple.setTuple(tupleField, nestedTuple);
						nestedMsg.iterateFields(
								new FieldIterator(fieldCacheMaps
										.get(nestedTuple.getSchema())),
								dictionary, nestedTuple);
						break;

					case 3:
					case 26: // date/time
						// Date/time fields go to a timestamp, the MAMA text form, or epoch
						// milliseconds as a double; any other target type throws and is reported
						// once per fid.
						if (tupleField.getDataType() == DataType.TIMESTAMP) {
							tuple.setTimestamp(
									tupleField,
									Timestamp.msecs(0, mamaField.getDateTime()
											.getEpochTimeMilliseconds()));
						} else if (tupleField.getDataType() == DataType.STRING) {
							tuple.setField(tupleField, mamaField.getDateTime()
									.getAsString());
						} else if (tupleField.getDataType() == DataType.DOUBLE) {
							tuple.setField(tupleField, mamaField.getDateTime()
									.getEpochTimeMilliseconds());
						} else {
							throw new StreamBaseException(String.format(
									"Cannot convert MAMA field %s (type %s) to SB field %s (type %s)",
									mamaField.getName(),
									mamaField.getTypeName(),
									tupleField.getName(), tupleField
											.getDataType().toString()));
						}
						break;

					case 7: // opaque
						tuple.setBlobBuffer(tupleField,
								ByteArrayView.makeView(mamaField.getOpaque()));
						break;
					case 8: // string
						tuple.setString(tupleField, mamaField.getString());
						break;

					case 9: // bool
						tuple.setBoolean(tupleField, mamaField.getBoolean());
						break;

					case 10: // char
						tuple.setString(tupleField,
								String.valueOf(mamaField.getChar()));
						break;

					// Integer types up to 32 bits honour a double or long target and otherwise
					// default to int.
					case 14: // I8
						if (tupleField.getDataType() == DataType.DOUBLE) {
							tuple.setDouble(tupleField, mamaField.getI8());
						} else if (tupleField.getDataType() == DataType.LONG) {
							tuple.setLong(tupleField, mamaField.getI8());
						} else {
							tuple.setInt(tupleField, mamaField.getI8());
						}

						break;
					case 15: // U8
						if (tupleField.getDataType() == DataType.DOUBLE) {
							tuple.setDouble(tupleField, mamaField.getU8());
						} else if (tupleField.getDataType() == DataType.LONG) {
							tuple.setLong(tupleField, mamaField.getU8());
						} else {
							tuple.setInt(tupleField, mamaField.getU8());
						}

						break;

					case 16: // I16
						if (tupleField.getDataType() == DataType.DOUBLE) {
							tuple.setDouble(tupleField, mamaField.getI16());
						} else if (tupleField.getDataType() == DataType.LONG) {
							tuple.setLong(tupleField, mamaField.getI16());
						} else {
							tuple.setInt(tupleField, mamaField.getI16());
						}

						break;
					case 17: // U16
						if (tupleField.getDataType() == DataType.DOUBLE) {
							tuple.setDouble(tupleField, mamaField.getU16());
						} else if (tupleField.getDataType() == DataType.LONG) {
							tuple.setLong(tupleField, mamaField.getU16());
						} else {
							tuple.setInt(tupleField, mamaField.getU16());
						}

						break;
					case 18: // I32
						if (tupleField.getDataType() == DataType.DOUBLE) {
							tuple.setDouble(tupleField, mamaField.getI32());
						} else if (tupleField.getDataType() == DataType.LONG) {
							tuple.setLong(tupleField, mamaField.getI32());
						} else {
							tuple.setInt(tupleField, mamaField.getI32());
						}

						break;
					// Unsigned 32-bit values can exceed the int range, e.g. 4000000000, so U32 and
					// the 64-bit types default to long instead of int.
					case 19: // U32
						if (tupleField.getDataType() == DataType.DOUBLE) {
							tuple.setDouble(tupleField, mamaField.getU32());
						} else {
							tuple.setLong(tupleField, mamaField.getU32());
						}

						break;

					case 20: // I64
						if (tupleField.getDataType() == DataType.DOUBLE) {
							tuple.setDouble(tupleField, mamaField.getI64());
						} else {
							tuple.setLong(tupleField, mamaField.getI64());
						}

						break;

					case 21: // U64
						if (tupleField.getDataType() == DataType.DOUBLE) {
							tuple.setDouble(tupleField, mamaField.getU64());
						} else {
							tuple.setLong(tupleField, mamaField.getU64());
						}

						break;

					case 24: // F32
						tuple.setDouble(tupleField, mamaField.getF32());
						break;

					case 25: // F64
						tuple.setDouble(tupleField, mamaField.getF64());
						break;

					// Only the price's numeric value is kept.
					case 27: // price
						tuple.setDouble(tupleField, mamaField.getPrice()
								.getValue());
						break;

					// Arrays become StreamBase lists element by element: 8- and 16-bit and signed
					// 32-bit arrays widen to Integer, unsigned 32-bit and 64-bit arrays to Long,
					// and float arrays to Double.
					case 34: // I8 array
						byte[] bytes = mamaField.getArrayI8();
						List<Integer> intList = new ArrayList<Integer>(
								bytes.length);
						for (byte x : bytes) {
							intList.add((int) x);
						}
						tuple.setList(tupleField, intList);
						break;

					case 35: // U8 array
						short[] shorts = mamaField.getArrayU8();
						intList = new ArrayList<Integer>(shorts.length);
						for (short x : shorts) {
							intList.add((int) x);
						}
						tuple.setList(tupleField, intList);
						break;

					case 36: // I16 array
						shorts = mamaField.getArrayI16();
						intList = new ArrayList<Integer>(shorts.length);
						for (short x : shorts) {
							intList.add((int) x);
						}
						tuple.setList(tupleField, intList);
						break;

					case 37: // U16 array
						int[] ints = mamaField.getArrayU16();
						intList = new ArrayList<Integer>(ints.length);
						for (int x : ints) {
							intList.add(x);
						}
						tuple.setList(tupleField, intList);
						break;

					case 38: // I32 array
						ints = mamaField.getArrayI32();
						intList = new ArrayList<Integer>(ints.length);
						for (int x : ints) {
							intList.add(x);
						}
						tuple.setList(tupleField, intList);
						break;

					case 39: // U32 array
						long[] longs = mamaField.getArrayU32();
						List<Long> longList = new ArrayList<Long>(longs.length);
						for (long x : longs) {
							longList.add(x);
						}
						tuple.setList(tupleField, longList);
						break;

					case 40: // I64 array
						longs = mamaField.getArrayI64();
						longList = new ArrayList<Long>(longs.length);
						for (long x : longs) {
							longList.add(x);
						}
						tuple.setList(tupleField, longList);
						break;

					case 41: // U64 array
						longs = mamaField.getArrayU64();
						longList = new ArrayList<Long>(longs.length);
						for (long x : longs) {
							longList.add(x);
						}
						tuple.setList(tupleField, longList);
						break;

					case 44: // F32 array
						float[] floats = mamaField.getArrayF32();
						List<Double> floatList = new ArrayList<Double>(
								floats.length);
						for (float x : floats) {
							floatList.add((double) x);
						}
						tuple.setList(tupleField, floatList);
						break;

					case 45: // F64 array
						double[] doubles = mamaField.getArrayF64();
						List<Double> doubleList = new ArrayList<Double>(
								doubles.length);
						for (double x : doubles) {
							doubleList.add(x);
						}
						tuple.setList(tupleField, doubleList);
						break;

					case 46: // string array
						String[] strings = mamaField.getArrayString();
						List<String> stringList = new ArrayList<String>(
								strings.length);
						for (String x : strings) {
							stringList.add(x);
						}
						tuple.setList(tupleField, stringList);
						break;

					case 47: // message array
						MamaMsg msgs[] = mamaField.getArrayMsg();
						List<Tuple> tupleList = new ArrayList<Tuple>(
								msgs.length);

						// The warning about a target that is not List<Tuple> is logged once per
						// fid; alreadyWarnedSet.add is evaluated last, so the fid is marked only
						// when the warning is actually written. Conversion is still attempted
						// afterwards.
						if ((!tupleField.getCompleteDataType().getDataType()
								.equals(DataType.LIST) || !tupleField
								.getCompleteDataType().getElementType()
								.getDataType().equals(DataType.TUPLE))
								&& _adapter.getWombatLogger().isLoggable(
										Level.WARNING)
								&& alreadyWarnedSet.add(nMamaFieldFID)) {
							_adapter.warning(String
									.format("Expected data type of List<Tuple> for SB field %s, mapped to MAMA field %s of data type %s. Actual data type found: %s.",
											tupleField.getName(),
											mamaField.getName(),
											mamaField.getTypeName(), tupleField
													.getCompleteDataType()
													.toString()));
						}

						// Each message in the array becomes one tuple of the element schema,
						// filled with that schema's own fid map; an empty array yields an empty
						// list.
						Schema nestedSchema = tupleField.getCompleteDataType()
								.getElementType().getSchema();
						Map<Integer, com.melnodor.sb.Schema.Field> nestedSchemaCache = fieldCacheMaps
								.get(nestedSchema);

						// write each message of the array to a nested tuple
						for (MamaMsg childMsg : msgs) {
							nestedTuple = nestedSchema.createTuple();
							childMsg.iterateFields(new FieldIterator(
									nestedSchemaCache), dictionary, nestedTuple);
							tupleList.add(nestedTuple);
						}

						tuple.setList(tupleField, tupleList);
						break;

					// Unsupported types are warned once per fid, while the FINER dump repeats for
					// every occurrence.
					default:
						if (_adapter.getWombatLogger().isLoggable(Level.WARNING)
								&& alreadyWarnedSet.add(nMamaFieldFID)) {
							_adapter.warning(String
									.format("Cannot convert MAMA field %s of unsupported data type %s",
											mamaField.getName(),
											mamaField.getTypeName()));
						}

						if (_adapter.getWombatLogger().isLoggable(Level.FINER)) {
							_adapter.finer("Could not process following field: "
									+ msg.getAsString(mamaField.getFid(),
											dictionary));
						}
						break;
					} // switch (fieldType)
				} catch (MamaFieldNotFoundException e) {
					// Field-not-found and StreamBase errors share alreadyWarnedSet with the
					// warnings above, so a fid reported once for any reason is not reported again.
					if (_adapter.getWombatLogger().isLoggable(Level.FINEST)
							&& alreadyWarnedSet.add(nMamaFieldFID)) {
						_adapter.finest("MamaFieldNotFoundException: Field "
								+ mamaField.getName() + "["
								+ mamaField.getFid()
								+ "] not found in message " + msg);

					}
				} catch (StreamBaseException se) {
					if (alreadyWarnedSet.add(nMamaFieldFID)) {
						_adapter.warning(se.toString());
					}

				} // try
			} // onField()
		} // class FieldIterator

		/**
		 * Called when a subscription has been created; confirms a pending
		 * subscription as active.
		 */
		@Override
		public void onCreate(MamaSubscription subscription) {

			if (bIsShutdown)
				return;

			String symbol = subscription.getSymbol();

			if (_adapter.getWombatLogger().isLoggable(Level.FINE)) {
				_adapter.fine("Adding subscription " + symbol);
			}

			SubscriptionInfo info = null;
			synchronized (subscriptions) {
				info = subscriptions.get(symbol);
			}

			// If the subscription is there, change the state from
			// PENDING_SUBSCRIBE to ACTIVE to indicate it has been confirmed
			if (info != null) {
				synchronized (info) {
					// Only records still in PENDING_SUBSCRIBE are confirmed; a record already
					// moved to PENDING_UNSUBSCRIBE keeps that state.
					if (info.getState() == SubscriptionState.PENDING_SUBSCRIBE) {
						String where = "onCreate";
						info.setState(SubscriptionState.ACTIVE, where);
					}
				}
			}

		} // onCreate()

		/**
		 * This is the callback for subscription errors.
		 */
		@Override
		public void onError(MamaSubscription subscription, short mamaStatus,
				int tibrvStatus, String subject, Exception e) {
			if (bIsShutdown)
				return;

			String symbol = subscription.getSymbol();

			if (_adapter.getWombatLogger().isLoggable(Level.WARNING)) {
				_adapter.warning("Symbol=[" + subscription.getSymbol() + "] : "
						+ "An error occurred creating subscription: "
						+ MamaMsgStatus.stringForStatus(mamaStatus) + " ("
						+ getLastErrorText() + ")");
			}

			// Unless isLastErrorRecapTimeout reports a recap timeout, the failing subscription is
			// detached from its symbol's record; the symbol is forgotten only once it has neither
			// a current nor a pending subscription.
			if (!isLastErrorRecapTimeout()) {
				synchronized (subscriptions) {
					SubscriptionInfo info = subscriptions.get(symbol);
					if (info != null) {
						synchronized (info) {
							_adapter.info(String
									.format("Subscription info found for symbol '%s'",
											symbol));

							// If the failing subscription is the current one,
							// drop it; if it is pending destroy, remove it
							// from there.
							if (info.subscription == subscription) {
								_adapter.info(String
										.format("Setting info.subscription to null for symbol '%s', pending destroy count: %d",
												symbol,
												info.pendingDestroys.size()));

								info.subscription = null;
							} else if (info.pendingDestroys
									.contains(subscription)) {
								_adapter.info(String.format(
										"Removing pending destroy for symbol '%s'", symbol));

								info.pendingDestroys.remove(subscription);
							}

							// E.g. if the current subscription fails while one retired one is
							// still pending, subscription becomes null but the record stays until
							// that pending one is gone.
							if (info.subscription == null
									&& info.pendingDestroys.size() == 0) {
								info.setState(SubscriptionState.START, "onError");
								subscriptions.remove(symbol);

								// Only for status 10 is the failing subscription destroyed in this
								// method; other statuses leave it undestroyed here.
								if (mamaStatus == 10) {
									_adapter.info(String
											.format("Destroying subscription for symbol '%s' due to onError with status %s ",
													symbol,
													MamaMsgStatus
															.stringForStatus(mamaStatus)));

									destroySubscription(subscription);
								}
							}
						}
					}
				}
			}

			// An error tuple is sent regardless of the recap-timeout check, with the MAMA status
			// as its code; statuses outside errorTypeMap's keys give a null errorType.
			if (_adapter.isOutputErrors()) {
				emitErrorTuple(
						WombatMamaInputAdapter.ERROR_CATEGORY_SUBSCRIPTIONS_STR,
						mamaStatus,
						subject,
						subject + " (" + getLastErrorText() + ")");
			}
		} // onError()

		/**
		 * Builds one row on the error port; any failure, including an unknown category whose map
		 * lookup is null, is caught and logged instead of reaching the caller.
		 */
		private void emitErrorTuple(String errorCategory, int errorType,
				String subject, String sData) {
			try {
				Tuple errorsOutTuple = _adapter.getErrorsOutputSchema()
						.createTuple();
				Timestamp timeNow = Timestamp.now();
				String sErrorType = null;
				sErrorType = errorTypeMap.get(errorCategory).get(
						new Integer(errorType));
				errorsOutTuple.setString("operator", _adapter.getName()); // operator_name
				errorsOutTuple.setTimestamp("timestamp", timeNow); // timestamp
				errorsOutTuple.setString("errorCategory", errorCategory); // errorCategory
				errorsOutTuple.setString("errorType", sErrorType); // errorType
				errorsOutTuple.setString("errorData", subject); // errorData
				errorsOutTuple.setString(
						"errorDescription",
						formatErrorMsg(
								_adapter.getName(),
								timeNow,
								errorCategory,
								sErrorType, sData)); // errorDescription

				_adapter.sendOutputAsync(_adapter.getErrorsOutputPort(),
											errorsOutTuple);
			} catch (Exception ex) {
				if (_adapter.getWombatLogger().isLoggable(Level.WARNING)) {
					_adapter.warning(ex.toString());
				}

				if (_adapter.isDebugging()) {
					ex.printStackTrace();
				}
			} // try()
		} // emitErrorTuple()

		/**
		 * The quality callback is called from MAMA thread -- synchronize on
		 * subscription object.
		 */
		@Override
		public void onQuality(MamaSubscription subscription, short quality,
				short cause, Object platformInfo) {
			if (bIsShutdown)
				return;

			// Quality is stored on the symbol's record for convertFields to copy into later
			// tuples; a symbol without a record only gets the FINER log.
			SubscriptionInfo info = null;
			synchronized (subscriptions) {
				info = subscriptions.get(subscription.getSymbol());
			}

			if (info != null) {
				synchronized (info) {
					info.setQuality(new Short(quality));
				}
			}

			if (_adapter.getWombatLogger().isLoggable(Level.FINER)) {
				_adapter.finer(subscription.getSymbol() + ": quality is now "
						+ MamaQuality.toString(quality) + ", cause " + cause
						+ ", platformInfo: " + platformInfo);

			}
		} // onQuality()

		@Override
		public void onGap(MamaSubscription subscription) {
			return; // not implemented
		}

		@Override
		public void onRecapRequest(MamaSubscription subscription) {
			return; // do nothing.
		}
	} // class SBMamaCallback

	/**
	 * Starts a new cache cleanup thread on each call, whether or not the passthrough cache is
	 * enabled; the thread runs until bIsShutdown is set.
	 */
	@Override
	public void resume() {
		_adapter.info("Starting dispatch queues");
		Thread t = new Thread(new CleanupCacheThread());
		t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				if (_adapter.getWombatLogger().isLoggable(Level.SEVERE)) {
					_adapter.severe(String.format(
							"Error in thread %s during cache cleanup",
							t.getName()), e);
				}
			}
		});

		t.start();
	}

	@Override
	public void suspend() {

	}

	/**
	 * Loop: remove cache entries older than the configured time to live, sleep for that same
	 * configured value, repeat; an interrupt is printed and the loop goes on.
	 */
	class CleanupCacheThread implements Runnable {

		@Override
		public void run() {
			while (!bIsShutdown) {
				_adapter.getSharedObject().cleanUpCacheOlderThan(
						_adapter.getPassthroughCacheTimeToLiveSec());
				try {
					Thread.sleep(_adapter.getPassthroughCacheTimeToLiveSec());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}

	}

	// Shut down this adapter's MAMA resources; the last adapter also stops
	// and closes MAMA
	@Override
	public void postShutdown() {
		// Teardown order: stop this instance's dispatchers, destroy its subscriptions, then its
		// queues; the instance that brings the count to zero also stops MAMA, waits for the start
		// thread, destroys every cached transport and closes MAMA. All of it runs under
		// staticMutex so it cannot interleave with another instance's start-up.
		try {
			// Set before anything is destroyed so callbacks still in flight return at once.
			bIsShutdown = true;

			synchronized (staticMutex) {

				// Decremented first, so the instance that reaches zero here is the one that stops
				// MAMA below.
				initializedCount--;
				_adapter.info("is shutting down from thread "
						+ Thread.currentThread().getName() + "; "
						+ initializedCount + " remain up.");

				_adapter.info("Calling MamaDispatcher.destroy() on dispatchers");
				if (mamaDispatchers != null) {
					for (int i = 0; i < _adapter.getMamaDispatchThreads(); ++i) {
						_adapter.info("Destroying dispatch queue #" + i);
						// Creation may have been partial, so check for null
						if (mamaDispatchers[i] != null) {
							mamaDispatchers[i].destroy();
						}
					}
				}

				// Only the instance that created the dictionary subscription has a dictionary
				// dispatcher, queue and subscription to destroy.
				if (dictionaryDispatcher != null) {
					dictionaryDispatcher.destroy();
				}
				_adapter.info("has stopped all its dispatch queues.");

				_adapter.info("Calling MamaSubsctiption.destroy() on all subscriptions for this client");
				for (SubscriptionInfo info : subscriptions.values()) {
					for (MamaSubscription sub : info.pendingDestroys) {
						destroySubscription(sub);
					}
					destroySubscription(info.subscription);
				}

				if (dictionarySubscription != null) {
					dictionarySubscription.destroy();
				}
				_adapter.info("has destroyed all its active subscriptions.");

				// The queues go after the subscriptions that were created on them.
				if (mamaQueues != null) {
					for (int i = 0; i < mamaQueues.length; ++i) {
						if (mamaQueues[i] != null) {
							mamaQueues[i].destroy();
						}
					}
				}
				if (dictionaryQueue != null) {
					dictionaryQueue.destroy();
				}

				if (initializedCount == 0) {
					_adapter.info("is the last MAMA client to shutdown, so stopping MAMA...");
					stopMama();

					try {
						// Joining waits for startMama to return, which is why stopMama is called
						// first.
						if (mamaStartThread != null) {
							_adapter.info(String
									.format("Joining thread '%s' that called Mama.start()",
											mamaStartThread.getName()));
							mamaStartThread.join();
							mamaStartThread = null;
						}
					} catch (InterruptedException e) {
						_adapter.severe("Exception while stopping MAMA", e);
					}

					_adapter.info("has stopped Mama.");
					_adapter.info("is destroying transports...");

					_adapter.info("Destroying transports");
					Iterator<Map.Entry<String, MamaTransport>> createdTransportsIter = createdTransports
							.entrySet().iterator();
					while (createdTransportsIter.hasNext()) {
						Map.Entry<String, MamaTransport> nextEntry = createdTransportsIter
								.next();
						String nextName = nextEntry.getKey();
						MamaTransport nextTransport = nextEntry
								.getValue();
						nextTransport.destroy();
						_adapter.info("has destroyed transport " + nextName);
					}
					// Cleared so a later initMama creates fresh transports instead of reusing
					// destroyed ones.
					createdTransports.clear();

					_adapter.info("is closing Mama...");
					Mama.close();

					_adapter.info("has closed Mama");

				}
			}

		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	} // postShutdown()

	/**
	 * Bridge hooks supplied by subclasses: initBridge loads the named bridge before any transport
	 * or queue exists, startMama runs on the start thread, stopMama is called by the last instance
	 * to shut down, and the two factories build transports and queues by name.
	 */
	protected abstract void initBridge(String bridge);

	protected abstract void startMama();

	protected abstract void stopMama();

	protected abstract MamaTransport createTransport(String transport);

	protected abstract MamaQueue createQueue(String name);

	@Override
	public abstract void createBridges(Set<String> bridges);

	/**
	 * Copies each field of the symbol-query input schema into the same-named field of the output
	 * schema, e.g. an input requestId lands in the output requestId; fields with no counterpart
	 * are skipped.
	 */
	private void copyTupleContents(Tuple inputTuple, Tuple outputTuple) {
		try {
			for (Iterator<Schema.Field> inputFieldsIter = _adapter
					.getSymbolsQueryInputSchema().fields().iterator(); inputFieldsIter
					.hasNext();) {
				Schema.Field inputField = inputFieldsIter.next();
				Schema.Field outputField = null;
				try {
					outputField = _adapter.getSymbolsQueryOutputSchema()
							.getField(inputField.getName());
					outputTuple.setField(outputField,
							inputTuple.getField(inputField));
				} catch (TupleException te) {
					// means there is no output field with this name
				}
			}
		} catch (TypecheckException e) {
			// ignored
		}
	}

	/**
	 * processTuple method can receive tuples on the "add symbol", "delete
	 * symbol" and "symbol query" input ports
	 */
	@Override
	public void processTuple(int inputPort, Tuple inputTuple)
			throws StreamBaseException {
		// If the input stream to add symbols is enabled, subscribe to the
		// given symbol
		if (_adapter.isEnableAddSymbolStream()
				&& inputPort == _adapter.getAddSymbolInputPort()) {
			// Null or empty symbols are rejected with a warning and the tuple is otherwise
			// ignored.
			if (inputTuple.isNull("symbol")
					|| inputTuple.getString("symbol").equals("")) {
				if (_adapter.getWombatLogger().isLoggable(Level.WARNING)) {
					_adapter.warning("Empty symbol on add subscription stream.");
				}
				return;
			}

			// PassThru is optional; it replaces the symbol's earlier value only when this call
			// revives or recreates the subscription, not when the symbol is already subscribed.
			Object passThru = null;
			if (inputTuple.getSchema().hasField("PassThru")) {
				passThru = inputTuple.getField("PassThru");
			}

			String symbol = inputTuple.getString("symbol");
			if (_adapter.getWombatLogger().isLoggable(Level.INFO)) {
				_adapter.info("adding symbol " + symbol
						+ " from add symbol stream.");
			}
			subscribeToSymbol(symbol, passThru);
		}
		// If the input stream to delete symbols is enabled, unsubscribe from
		// the given symbol
		if (_adapter.isEnableDeleteSymbolStream()
				&& inputPort == _adapter.getDeleteSymbolInputPort()) {
			if (inputTuple.isNull("symbol")
					|| inputTuple.getString("symbol").equals("")) {
				if (_adapter.getWombatLogger().isLoggable(Level.WARNING)) {
					_adapter.warning("Empty symbol on delete subscription stream.");
				}
				return;
			}

			String symbol = inputTuple.getString("symbol");
			// The record stays until the next message for the symbol or a resubscription resolves
			// it.
			unsubscribe(symbol);
		}
		// check if the request has been made to output a list of the current
		// subscriptions on the subscription query stream
		if (_adapter.isEnableSymbolQuery()
				&& inputPort == _adapter.getSymbolsQueryInputPort()) {
			// send one tuple per subscribed symbol, carrying over the input
			// fields
			synchronized (subscriptions) {
				// The map lock is held for the whole listing; each symbol gets its own output
				// tuple with the query's fields copied in.
				for (Iterator<String> subscriptionsIter = subscriptions.keySet()
						.iterator(); subscriptionsIter.hasNext();) {
					String symbol = subscriptionsIter.next();
					Tuple symbolsOutTuple = _adapter.getSymbolsQueryOutputSchema().createTuple();
					copyTupleContents(inputTuple, symbolsOutTuple);
					// Symbols longer than SYMBOL_FIELD_SIZE are cut to that length before being
					// written.
					if (symbol.length() > WombatMamaInputAdapter.SYMBOL_FIELD_SIZE) {
						symbol = symbol.substring(0, WombatMamaInputAdapter.SYMBOL_FIELD_SIZE);
					}
					symbolsOutTuple
							.setString(_adapter.getSymbolsQuerySymbolField()
									.getName(), symbol);
					_adapter.sendOutputAsync(_adapter.getSymbolsQueryOutputPort(),
											symbolsOutTuple);
				}
			} // synchronized (subscriptions)

			// then send a final tuple with a null symbol to mark the end
			Tuple symbolsOutTuple = _adapter.getOutputSchema(
					_adapter.getSymbolsQueryOutputPort()).createTuple();
			// The closing tuple, with a null symbol, is sent even when no symbols are subscribed,
			// so every query gets at least one reply.
			copyTupleContents(inputTuple, symbolsOutTuple);
			symbolsOutTuple.setNull(_adapter.getSymbolsQuerySymbolField()
					.getName());
			_adapter.sendOutputAsync(_adapter.getSymbolsQueryOutputPort(),
										symbolsOutTuple);
		}
	}

}
