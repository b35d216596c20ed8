/*
 * Publishes StreamBase tuples as MAMA market-data messages, one publisher per symbol, and answers
 * subscriber requests with an initial image built from a per-symbol field cache. init loads the
 * bridge and shares transports across instances through static state guarded by staticMutex;
 * buildDataDictionary must then finish, because validatePublishSchema, processTuple and the
 * special-field setup all look fields up by name in the dictionary. resume creates the DQ
 * publisher manager, whose DQCallback creates publishers on subscription requests, and starts a
 * thread that marks symbols stale once refreshes stop. processTuple converts each tuple field
 * according to its dictionary type, merges the result into the cache and sends it only while a
 * publishing publisher exists. suspend destroys every publisher and then the manager.
 */
package com.melnodor.adapter.wombat.mamapub.impl;

import com.melnodor.adapter.wombat.mamapub.MamaPubManager;
import com.melnodor.adapter.wombat.mamapub.MamaPublisherWrapper;
import com.melnodor.adapter.wombat.mamapub.WombatMamaOutputAdapter;
import com.melnodor.org.apache.commons.lang3.ArrayUtils;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.wombat.mama.Mama;
import com.wombat.mama.MamaBoolean;
import com.wombat.mama.MamaBridge;
import com.wombat.mama.MamaChar;
import com.wombat.mama.MamaDQCause;
import com.wombat.mama.MamaDQPublisher;
import com.wombat.mama.MamaDQPublisherManager;
import com.wombat.mama.MamaDQPublisherManagerCallback;
import com.wombat.mama.MamaDateTime;
import com.wombat.mama.MamaDictionary;
import com.wombat.mama.MamaDictionaryCallback;
import com.wombat.mama.MamaDispatcher;
import com.wombat.mama.MamaDouble;
import com.wombat.mama.MamaFieldCache;
import com.wombat.mama.MamaFieldCacheBool;
import com.wombat.mama.MamaFieldCacheChar;
import com.wombat.mama.MamaFieldCacheDateTime;
import com.wombat.mama.MamaFieldCacheField;
import com.wombat.mama.MamaFieldCacheFloat64;
import com.wombat.mama.MamaFieldCacheInt16;
import com.wombat.mama.MamaFieldCacheInt32;
import com.wombat.mama.MamaFieldCacheInt64;
import com.wombat.mama.MamaFieldCachePrice;
import com.wombat.mama.MamaFieldCacheString;
import com.wombat.mama.MamaFieldCacheUint32;
import com.wombat.mama.MamaFieldCacheUint64;
import com.wombat.mama.MamaFieldCacheUint8;
import com.wombat.mama.MamaFieldDescriptor;
import com.wombat.mama.MamaInteger;
import com.wombat.mama.MamaLong;
import com.wombat.mama.MamaMsg;
import com.wombat.mama.MamaMsgStatus;
import com.wombat.mama.MamaPrice;
import com.wombat.mama.MamaQuality;
import com.wombat.mama.MamaQueue;
import com.wombat.mama.MamaShort;
import com.wombat.mama.MamaSource;
import com.wombat.mama.MamaString;
import com.wombat.mama.MamaSubscription;
import com.wombat.mama.MamaSubscriptionCallback;
import com.wombat.mama.MamaTransport;
import com.wombat.mama.MamaTransportListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Main Published Manager and utils
 */
public class MamaPubManagerImpl implements MamaPubManager {

	/**
	 * Topic prefix handed to MamaDQPublisherManager.create in resume together with the configured
	 * publisher source.
	 */
	public static final String MAMA_MD_REQUEST_PREFIX = "_MD";
	
    // Synchronize on staticMutex before accessing the following static globals
	protected static volatile int initializedCount = 0;
	/**
	 * Shared lock for the static globals and for bridge, transport, publisher-manager and
	 * publisher calls, so several adapter instances in one JVM serialize their MAMA setup and
	 * teardown.
	 */
	protected static Object staticMutex = new Object();

	
	// Instance vars
	protected MamaTransport myTransport;
	/**
	 * Transport used only for the dictionary source. It is either a separately named transport
	 * taken from the shared createdTransports map or the very same object as myTransport, and it
	 * is set only when the dictionary comes from a feed handler.
	 */
	protected MamaTransport myDictTransport;
	/**
	 * Source bound to myDictTransport with the configured dictionary namespace;
	 * buildDataDictionary passes it to the dictionary subscription.
	 */
	protected MamaSource myDictSource;
	/**
	 * Loaded in init and passed to every queue, transport and Mama.start or Mama.stop call that
	 * this instance makes.
	 */
	protected MamaBridge myBridge = null;
	private WombatMamaOutputAdapter adapter;
	/**
	 * Created lazily in resume under staticMutex; every per-symbol publisher is created from it
	 * and destroyed through it in suspend.
	 */
	protected MamaDQPublisherManager mamaPubManager;

	// Dictionary-related vars
	protected static volatile MamaDictionary dictionary = null;
    /**
     * Static so that a single feed-handler dictionary subscription serves all instances:
     * buildDataDictionary subscribes only while this is null, and every instance waits on this
     * object's monitor for completion.
     */
    protected static volatile MamaDictionaryCallback dictionaryCallback = null;
	/**
	 * Set true by a file load or by the callback's onComplete, and read after the wait in
	 * buildDataDictionary to decide its return value.
	 */
	protected static volatile boolean mamaDictionaryComplete = false;
    /**
     * Dispatcher, queue and subscription for the dictionary load; only the instance that creates
     * dictionaryCallback fills these three fields.
     */
    protected MamaDispatcher dictionaryDispatcher = null;
    protected MamaQueue dictionaryQueue = null;
    protected MamaSubscription dictionarySubscription = null;


	// Caches  
	/** Synchronize on staticMutex */
	protected static Map<String, MamaTransport> createdTransports = new HashMap<String, MamaTransport>();
	/**
	 * Symbol to publisher wrapper, filled by findOrCreatePublisher on the publisher queue's thread
	 * and read by processTuple. suspend holds its monitor while iterating, because the
	 * synchronized wrapper does not lock iterators.
	 */
	private Map<String, MamaPublisherWrapper> symbolToPubMap = 
			Collections.synchronizedMap(new HashMap<String, MamaPublisherWrapper>());
	/**
	 * Per-symbol field cache holding the latest value of each published field; processTuple merges
	 * every outgoing message into it and sendInitMsg builds initial-image replies from it.
	 */
	private Map<String, MamaFieldCache> initMsgCache = 
			Collections.synchronizedMap(new HashMap<String, MamaFieldCache>());
	/**
	 * Milliseconds of the last request or refresh per symbol. CheckExpiredSymbolsThread removes
	 * entries older than the refresh period and marks their publishers stale.
	 */
	private Map<String, Long> symbolLastRefreshMap = 
			Collections.synchronizedMap(new HashMap<String, Long>());
	/**
	 * Fields of the adapter's publish schema, captured in init; fillInFromTuple converts them in
	 * this order.
	 */
	Schema.Field[] publishSchemaFields = null;
	/**
	 * Tuple field names already reported with an unhandled dictionary type, so
	 * convertFieldWithDict logs that once per field rather than once per tuple.
	 */
	private Set<String> alreadyWarnedNotSupported = new HashSet<String>();
	/**
	 * Dictionary field names that updateMsg could not copy into an initial image, so that warning
	 * is logged only once per name.
	 */
	private Set<String> alreadyWarnedCopyError = new HashSet<String>();
	
	// Set of symbols that have received at least one tuple. This is for managing dynamic output ports.
	private Set<String> subscribedSymbols = Collections.synchronizedSet(new HashSet<String>());
		
	// Field names
	public static final int MAMA_MD_MSG_TYPE_FID_DEFAULT = 1;
	public static final int UNDEFINED = 1;
	/**
	 * FID written with the message-type value in initial-image and stale messages. It starts at
	 * the default and is replaced in initializeSpecialFields when the configured field is present
	 * in the dictionary.
	 */
	private int mamaMdMsgTypeFid = MAMA_MD_MSG_TYPE_FID_DEFAULT;

	/**
	 * Format for a string line-time field, producing values such as 14:03:07.125 from the local
	 * wall clock.
	 */
	private SimpleDateFormat lineTimeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	/**
	 * Dictionary descriptor of the configured line-time field. It stays null when no field is
	 * configured or the name is missing from the dictionary, and processTuple then leaves line
	 * time untouched.
	 */
	private MamaFieldDescriptor lineTimeFieldDescription = null;
	

	@Override
	public void init() {
		// setAdapter must already have run; the schema fields captured here are exactly the ones
		// fillInFromTuple later converts.
		publishSchemaFields = this.adapter.getPublishSchema().getFields();
		// MAMA Init
		adapter.info("Loading Mama bridge");
		synchronized (staticMutex) {
			// The bridge is loaded, logging enabled and Mama opened only when this instance has no
			// bridge yet; the whole step runs under the shared lock.
			if (myBridge == null) {
				Mama.enableLogging(adapter.getLogLevel());
				myBridge = Mama.loadBridge(adapter.getBridge());
				Mama.open();
			}
			adapter.info("Loaded Mama bridge");
		}

		//MAMA transport vars
		adapter.info("Creating mama transports");
		synchronized (staticMutex) {
			// Transports are shared by name through createdTransports, so a second adapter
			// configured with the same transport name reuses the first one's object instead of
			// creating another.
			myTransport = createdTransports.get(adapter.getTransport());
			if (myTransport == null) {
				if (this.adapter.isLoggable(Level.INFO)) {
					this.adapter.info(String.format("Creating transport for '%s'", adapter.getTransport()));
				}
				myTransport = createTransport(adapter.getTransport());
				createdTransports.put(adapter.getTransport(), myTransport);
			}
            if( adapter.getLoadDictionaryFromFeedHandler() )    // If we are loading the data dictionary from a feed handler
            {
                String sDictXport = adapter.getDictionaryTransport();
                if( (sDictXport != null) && (sDictXport.length() > 0))  //If a seperate dictionary transport has been specifically defined
                {
                    myDictTransport = createdTransports.get(sDictXport);
                    if (myDictTransport == null) {
                        if (this.adapter.isLoggable(Level.INFO)) {
                            this.adapter.info(String.format("Creating dictionary transport for '%s'",  sDictXport));
                        }
                        myDictTransport = createTransport(sDictXport);
                        createdTransports.put(sDictXport, myDictTransport);
                    }
                }
                else
                    //otherwise use the same transport to load dictionary as to create the output publisher
                    myDictTransport = this.myTransport;
            }
 		}

		// The listener only logs disconnects, reconnects and quality changes; it does not change
		// publishing state or stop the adapter.
		myTransport.addTransportListener(new MamaTransportListener() {
			@Override
			public void onDisconnect(short cause, Object platformInfo) {
				if (adapter.isLoggable(Level.INFO)) {
					adapter.info("TRANSPORT DISCONNECTED");
				}
			}

			@Override
			public void onReconnect(short cause, Object platformInfo) {
				if (adapter.isLoggable(Level.INFO)) {
					adapter.info("TRANSPORT RECONNECTED");
				}
			}

			@Override
			public void onQuality(short cause, Object platformInfo) {
				// The quality value is read from the transport itself, while cause and
				// platformInfo come from the callback arguments.
				short quality = myTransport.getQuality();
				if (adapter.isLoggable(Level.INFO)) {
					adapter.info("TRANSPORT QUALITY");
					adapter.info("Transport quality is now "
						+ MamaQuality.toString(quality)
						+ ", cause " + MamaDQCause.toString(cause)
						+ ", platformInfo: " + platformInfo);
				}
			}
		});

		// Dictionary source on the dictionary transport
        if( adapter.getLoadDictionaryFromFeedHandler() )    // If we are loading the data dictionary from a feed handler
        {
            // buildDataDictionary subscribes through this source, so it is created only when the
            // dictionary is loaded from a feed handler.
            myDictSource = new MamaSource();
            myDictSource.setTransport(this.myDictTransport);
            myDictSource.setSymbolNamespace(adapter.getDictSource());
        }
		
		// Start the mama bridge
		if( !adapter.getIsLinkedToMamaInputAdapter() ) {
			synchronized (staticMutex) {
				// Mama.start does not return until the bridge is stopped, so it runs on its own
				// thread; the static field ensures only one such thread exists per JVM. Instances
				// linked to a MAMA input adapter skip this entirely and leave the start to that
				// adapter.
				if (null == mamaStartThread) {
					mamaStartThread = new Thread("Mama Output Adapter Start Thread") {
						@Override
						public void run() {
							adapter.info("Thread '" + Thread.currentThread().getName()
									+ "': Calling Mama.start()");
							Mama.start(myBridge);
							adapter.info("Thread '" + Thread.currentThread().getName()
									+ "': Returning from Mama.start()");
						}
					};
					mamaStartThread.start();
				}
			}
		}
	}
	
	/**
	 * Static so the start thread is created at most once across all instances; it is only assigned
	 * inside staticMutex.
	 */
	protected static volatile Thread mamaStartThread = null;
	/**
	 * Set by suspend. processTuple then drops tuples, and the stale-check loop exits after its
	 * current sleep.
	 */
	protected volatile boolean bIsShutdown = false;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void postShutdown()
	{
		// Stop the mama bridge
		if( !adapter.getIsLinkedToMamaInputAdapter() ) {
			synchronized (staticMutex) {
				// Stops the bridge started on mamaStartThread, which lets Mama.start return there;
				// linked instances leave stopping to the input adapter.
				Mama.stop(myBridge);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("resource")
	public boolean buildDataDictionary() throws StreamBaseException
	{
	    // Either subscribes to the dictionary from a feed handler, at most once per JVM, or loads
	    // it synchronously from a file. Returns whether the dictionary is complete, initializing
	    // the special fields from it first when it is.
	    synchronized (staticMutex)
        {
            if (adapter.getLoadDictionaryFromFeedHandler())
            {
                if( dictionaryCallback == null )  //We create a subscription to a source for the dictionary
                                                  //This would only be created by one instance of the bundle.
                {
                    dictionaryCallback = createDictionaryCallback();
                    dictionaryDispatcher = new MamaDispatcher();
                    // The dictionary gets its own dispatched queue, so onComplete can run on that
                    // thread while this thread waits below.
                    dictionaryQueue = createQueue(adapter.getName() + "_dictionary_queue");
                    dictionaryDispatcher.create(dictionaryQueue);

                    adapter.info(String.format("Creating subscription to load dictionary from feed handler using source '%s'", adapter.getDictSource()));
                    dictionarySubscription = new MamaSubscription();
                    try {
                    	// The subscription call returns the dictionary object at once, but its
                    	// fields are usable only after onComplete sets mamaDictionaryComplete.
                    	dictionary = dictionarySubscription.createDictionarySubscription(dictionaryCallback, dictionaryQueue, myDictSource, 10, 2);
                    } catch(RuntimeException re) {
                		// Runtime failures from the bridge are rethrown as StreamBaseException
                		// carrying the original message.
                		throw new StreamBaseException(re.getMessage());
                    }
                }
            }
            else if (adapter.getLoadDictionaryFromFile())
            {
                // A file load finishes before the call returns, so the completion flag is set
                // directly and no wait is needed.
                dictionary = new MamaDictionary();
                adapter.info(String.format("Loading dictionary from file '%s'", adapter.getDictionaryFilePath()));
                dictionary.populateFromFile(adapter.getDictionaryFilePath());
                adapter.info(String.format("Done loading dictionary from file '%s'", adapter.getDictionaryFilePath()));
                mamaDictionaryComplete = true;
            }
        }

        // Any feed-handler instance, including one that found the subscription already created,
        // waits up to 30000 ms (30 s) on the callback's monitor for a notifyAll. The flag is
        // checked first so an already finished load does not block.
        if(adapter.getLoadDictionaryFromFeedHandler()) {
            synchronized(dictionaryCallback) {
                if (!mamaDictionaryComplete) {
                    try {
                        dictionaryCallback.wait(30000);
                    } catch (InterruptedException e) {
                        throw new StreamBaseException(adapter.getName() + ": Dictionary creation was interrupted.");
                    }
                    // A timeout is only logged as severe; the method then returns false instead of
                    // throwing.
                    if (!mamaDictionaryComplete) {
                        adapter.severe("Failed to create the data dictionary. May not have connection to Mama.");
                    }
                }
            }
        }
        
        // Runs here as well as in onComplete, so file loads and instances that did not own the
        // callback also resolve the message-type FID and the line-time field.
        if (mamaDictionaryComplete)
        {
            initializeSpecialFields();
        }

        return mamaDictionaryComplete;
	}
	
	// StreamBase type -> Wombat field type ids it may be published as
	private static Map<DataType, Set<Short>> validDatatypeMappings = new HashMap<DataType, Set<Short>>();
	static {
		// The type ids match the cases of convertFieldWithDict's switch: DOUBLE may go to f64 (25)
		// or price (27), TIMESTAMP to date/time (3 or 26), LIST to 34 and the array cases. TUPLE's
		// empty set makes such a field reported as unsupported whenever it appears in the
		// dictionary.
		validDatatypeMappings.put(DataType.BLOB, new HashSet<Short>(Arrays.asList(new Short[] { (short) 34 })));
		validDatatypeMappings.put(DataType.BOOL,  new HashSet<Short>(Arrays.asList(new Short[] { (short) 9 })));
		validDatatypeMappings.put(DataType.DOUBLE,  new HashSet<Short>(Arrays.asList(new Short[] { (short) 25, (short) 27 })));
		validDatatypeMappings.put(DataType.INT,  new HashSet<Short>(Arrays.asList(new Short[] { (short) 15, (short) 16, (short) 18 })));
		validDatatypeMappings.put(DataType.LIST,  new HashSet<Short>(Arrays.asList(new Short[] { (short) 47, (short) 44, (short) 45, (short) 34, (short) 36, (short) 38, (short) 40, (short) 35, (short) 37, (short) 39, (short) 41, (short) 46 })));
		validDatatypeMappings.put(DataType.LONG,  new HashSet<Short>(Arrays.asList(new Short[] { (short) 19, (short) 20, (short) 21, (short) 19 })));
		validDatatypeMappings.put(DataType.STRING,  new HashSet<Short>(Arrays.asList(new Short[] { (short) 8, (short) 10 })));
		validDatatypeMappings.put(DataType.TIMESTAMP,  new HashSet<Short>(Arrays.asList(new Short[] { (short) 26, (short) 3 })));
		validDatatypeMappings.put(DataType.TUPLE,  new HashSet<Short>(Arrays.asList(new Short[] { })));
	}

	/* (non-Javadoc)
	 * @see com.melnodor.adapter.wombat.mamapub.MamaPubManager#validatePublishSchema(com.melnodor.sb.Schema, java.util.Set)
	 */	
	@Override
	public void validatePublishSchema(Schema schema, Set<Schema.Field> specialFields)
	{
        // Special fields are skipped; every other field needs a dictionary entry whose type is
        // among those mapped for its StreamBase type. The dictionary must already be set by
        // buildDataDictionary.
        for (Schema.Field field : schema.getFields())
        {
            String fieldName = field.getName();
            DataType sbType = field.getDataType();

            if (!specialFields.contains(field))
            {
                MamaFieldDescriptor fd = dictionary.getFieldByName(fieldName);
                if (fd == null)
                {
                	// Shares its set with convertFieldWithDict and initializeSpecialFields, so a
                	// name reported here is not reported again at publish time.
                	if (isUniqueInvalidFieldNameWarning(fieldName))
                		adapter.warn(String.format("Publish input schema field '%s' is not present in data dictionary",fieldName));
                }
                else
                {
                    Short wombatType = fd.getType();
                    // Types missing from the map and types with an empty set (TUPLE) both
                    // count as unsupported. Validation only warns; no field is rejected.
                    Set<Short> validWombatDatatypes = validDatatypeMappings.get(sbType);
                    if (validWombatDatatypes == null || validWombatDatatypes.size() == 0)
                    {
                        adapter.warn(String.format("Publish input schema field '%s' uses an unsupported StreamBase data type: %s",fieldName,sbType.getName()));
                    }
                    else if (! validWombatDatatypes.contains(wombatType) )
                    {
                       // Mismatches are logged on every call, unlike missing names, which are
                       // logged once per name.
                       adapter.warn(String.format("Publish input schema field '%s' of type '%s' cannot be mapped to Wombat type '%s'",fieldName,sbType.getName(),MamaFieldDescriptor.getTypeName(wombatType)));
                    }
                }
            }
        }

	}
	
	@Override
	public void displayDictionary()
	{
	    StringBuilder sb = new StringBuilder();
        // Builds one multi-line info message with one '[fid] name (type)' line per dictionary
        // entry, in dictionary index order.
        for (int i = 0; i < dictionary.getSize(); i++)
        {
            MamaFieldDescriptor field = dictionary.getFieldByIndex(i);
            sb.append(String.format("\n    [%d] %s (%s)", field.getFid(), field.getName(), MamaFieldDescriptor.getTypeName(field.getType())));
        }
        adapter.info(String.format("Wombat data dictionary [ID] Name (type):%s", sb.toString()));
	}
	
	@Override
	public void resume() {
		// Create publisher
		synchronized (staticMutex) {
			// Created once per instance with its own dispatched queue, so DQCallback requests and
			// the findOrCreatePublisher calls they make run on that queue's dispatcher thread
			// rather than on the tuple thread.
			if (mamaPubManager == null) {
				mamaPubManager = new MamaDQPublisherManager();
				DQCallback dqCallback = new DQCallback(adapter.getPublisherSource());
				MamaQueue publisherQueue = createQueue("PulishQueue_" + adapter.getPublisherSource());
				MamaDispatcher md = new MamaDispatcher();
				md.create(publisherQueue);
				// Registers dqCallback for requests on the configured publisher source over the
				// main transport.
				mamaPubManager.create(myTransport, publisherQueue, dqCallback, adapter.getPublisherSource(), MAMA_MD_REQUEST_PREFIX);
				adapter.info("Completed creation of MamaPubManager for " + adapter.getPublisherSource());
			}
		}
		

		
		// A new stale-check thread starts on every resume and keeps running until bIsShutdown is
		// set.
		Thread stalePublisherThread = new Thread(new CheckExpiredSymbolsThread());
		stalePublisherThread.start();

	}

	@Override
	public void suspend() {
		adapter.warn("Adapter is shutting down");
		// Set first, so processTuple stops building messages while the publishers are being torn
		// down.
		bIsShutdown = true;
		// Cleanup publishers
		synchronized (symbolToPubMap) { // puts from the publisher queue thread wait for the walk
			Iterator<String> it = symbolToPubMap.keySet().iterator();
			// For each symbol the manager's entry, the subscribed-symbol mark and the map entry
			// are removed before the publisher itself is destroyed; the manager is destroyed last,
			// after the loop.
			synchronized (staticMutex) {
				while (it.hasNext()) {
					String symbol = it.next();
					MamaPublisherWrapper wrapper = symbolToPubMap.get(symbol);
					mamaPubManager.destroyPublisher(symbol);
					subscribedSymbols.remove(symbol);
					// Removing through the iterator keeps the walk valid; removing through the map
					// during iteration would throw ConcurrentModificationException.
					it.remove();
					if (wrapper != null) {
						wrapper.getPublisher().destroy();
					}
				}

				mamaPubManager.destroy();
			}
		}
	}

	/**
	 * Creates the queue on this instance's bridge, so init must already have loaded myBridge. A
	 * null or empty name keeps the bridge's default name, which is still logged.
	 */
	protected MamaQueue createQueue(String sName) {
		MamaQueue q = new MamaQueue();
		q.create(myBridge);
		if(sName!= null && !sName.isEmpty()) {
			q.setQueueName(sName);
		}
		adapter.info(String.format("Created queue '%s'", q.getQueueName()));
		return q;
	}

	/**
	 * Called only under staticMutex from init, which records the result in createdTransports by
	 * name.
	 */
	protected MamaTransport createTransport(String xportName) {
		MamaTransport xport = new MamaTransport();
		xport.create(xportName,  myBridge);
		return xport;
	}
	
	/**
	 * Creates the publisher on the first request for a symbol and in every case marks it
	 * publishing, which is how a symbol marked stale by the expiry thread resumes after a new
	 * request.
	 */
	protected MamaPublisherWrapper findOrCreatePublisher(String symbol) {
		MamaPublisherWrapper wrapper = symbolToPubMap.get(symbol);
		if (wrapper == null) {
			if (adapter.isLoggable(Level.INFO)) {
				adapter.info("Creating publisher for symbol: " + symbol);
			}
			synchronized (staticMutex) {
				MamaDQPublisher publisher = mamaPubManager
						.createPublisher(symbol, publisherCallback);
				publisher.setSenderId(adapter.getMamaSenderId());
				publisher.setStatus(0);
				// The flag given here is true, and setPublishing(true) below sets it again for
				// existing wrappers as well.
				wrapper = new MamaPublisherWrapper(publisher, true);
			}

			symbolToPubMap.put(symbol, wrapper);
		}
		wrapper.setPublishing(true);
		return wrapper;
	}

	/**
	 * True once processTuple has seen a tuple for the symbol; DQCallback.onRequest uses it to
	 * choose between sending an initial image and raising a dynamic subscription.
	 */
	public boolean isSubscribedTo(String symbol) {
		return subscribedSymbols.contains(symbol);
	}
	
	/**
	 * Converts each non-null publish field into msg. A failure on one field is logged and the
	 * remaining fields still convert, so a message can go out with some fields missing.
	 */
	private void fillInFromTuple(String symbol, Tuple tuple, MamaMsg msg) throws NullValueException, TupleException{

		for (int i = 0; i < publishSchemaFields.length; i++) {
			Schema.Field field = publishSchemaFields[i];
			// Skip any null field values
			if( tuple.isNull(field) ) { 
				continue;
			}
			//skip passthrough field as it will always not be null
			if(field.equals(adapter.getPassthroughField())) {
				continue;
			}
			try {
				// The passthrough flag is carried down so nested message arrays convert their
				// sub-fields with the same setting.
				convertFieldWithDict(field, tuple, msg, adapter.getEnablePassthroughCache());
			} catch(Exception e) {
				adapter.warn(String.format("Error populating field '%s' in published Wombat message: %s", field.getName(),  e.getMessage()), e);
			}
		}
		
	}
	
    private final Set<String> fieldsNotPresentInDictionary = new HashSet<String>();
	/**
	 * Returns true only the first time a name is seen, so each missing-name warning is logged once
	 * across validation, publishing and the special-field checks.
	 */
	private boolean isUniqueInvalidFieldNameWarning(String fieldName)
	{
	    return fieldsNotPresentInDictionary.add(fieldName);
	}
	/**
	 * Looks the schema field up in the dictionary by name and writes its value at the descriptor's
	 * FID using the setter for that Wombat type. Scalar cases update a field the message already
	 * carries, as a passthrough message may, and add it otherwise; the array cases always add.
	 */
	private void convertFieldWithDict(Schema.Field field, Tuple tuple, MamaMsg msg, boolean passthrough) throws NullValueException, TupleException
    {
        String fieldName = field.getName();
        MamaFieldDescriptor fd = dictionary.getFieldByName(fieldName);

        if (fd == null)
        {
            if (isUniqueInvalidFieldNameWarning(fieldName))
                adapter.warn(String.format("Publish schema field '%s' is not present in the Wombat data dictionary",fieldName));

            return;
        }
        
        if (adapter.isLoggable(Level.FINE))
            adapter.fine(String.format("Setting field '%s' of type '%s' to '%s'",field.getName(), MamaFieldDescriptor.getTypeName(fd.getType()), tuple.getField(field)));
        
        // The switch follows the dictionary type, not the StreamBase type; validatePublishSchema
        // warns ahead of time when the schema type is not among those mapped for the dictionary
        // type.
        switch (fd.getType()) {
        case 3:
        case 26: { // date/time
				MamaDateTime mamaTime = new MamaDateTime();
				// Timestamps go over as epoch milliseconds, e.g. a timestamp 1.5 seconds after the
				// epoch yields 1500.
				mamaTime.setEpochTimeMilliseconds( tuple.getTimestamp(field).toMsecs());
			
				// The try call probes for an existing field with a throwaway holder; the same
				// probe-then-update-or-add pattern repeats in each scalar case below.
				if (msg.tryDateTime(fd, new MamaDateTime()) ) 
					msg.updateDateTime(null, fd.getFid(), mamaTime);
				else 
					msg.addDateTime(null, fd.getFid(), mamaTime);
				break;
		}
        case 7: { // opaque
				if (adapter.isLoggable(Level.INFO)) {
					adapter.info("mapping MamaOpaque from SB to Wombat not supported for current Phase");
				}
				break;
			}
        case 9: { // bool
				if (msg.tryBoolean(fd, new MamaBoolean()) )
					msg.updateBoolean(null, fd.getFid(), tuple.getBoolean(field));
				else 
					msg.addBool(null, fd.getFid(), tuple.getBoolean(field));
				break;
			}
		case 10: { // char
				String str = tuple.getString(field);
				// Only the first character is sent and an empty string leaves the field out, e.g.
				// "BUY" publishes 'B'.
				if (str.length() > 0) {
					char c = str.charAt(0);
					if (msg.tryChar(fd, new MamaChar()))
						msg.updateChar(null, fd.getFid(), c);
					else 
						msg.addChar(null, fd.getFid(), c);
				}
				break;
			}
		case 8: { // string
				if (msg.tryString(fd, new MamaString()))
					msg.updateString(null, fd.getFid(), tuple.getString(field));
				else 
					msg.addString(null, fd.getFid(), tuple.getString(field));
				break;
			}
		case 15: { // u8
				if (msg.tryU8(fd, new MamaShort()))
					msg.updateU8(null, fd.getFid(),  (short) tuple.getInt(field));
				else 
					msg.addU8(null, fd.getFid(),  (short) tuple.getInt(field));
				break;
			}
		// The int is narrowed to short with no range check, e.g. 40000 becomes -25536.
		case 16: { // i16
            if (msg.tryI16(fd, new MamaShort()))
                    msg.updateI16(null, fd.getFid(),  (short) tuple.getInt(field));
            else
                    msg.addI16(null, fd.getFid(), (short)tuple.getInt(field));
            break;
        }
        case 18: { // i32
				if ( msg.tryI32(fd, new MamaInteger()))
					msg.updateI32(null, fd.getFid(), tuple.getInt(field));
				else 
					msg.addI32(null, fd.getFid(), tuple.getInt(field));
				break;
			}
        // u32, i64 and u64 all read a LONG tuple field, so the full unsigned 32-bit range fits
        // without narrowing.
        case 19: { // u32
				if (msg.tryU32(fd, new MamaLong()))
					msg.updateU32(null, fd.getFid(),  tuple.getLong(field));
				else 
					msg.addU32(null, fd.getFid(),  tuple.getLong(field));
				break;
		}
		case 20: { // i64
				if (msg.tryI64(fd, new MamaLong()))
					msg.updateI64(null, fd.getFid(),  tuple.getLong(field));
				else 
					msg.addI64(null, fd.getFid(), tuple.getLong(field));
				break;
		}
		case 21: { // u64
				if (msg.tryU64(fd, new MamaLong()))
					msg.updateU64(null, fd.getFid(),  tuple.getLong(field));
				else
					msg.addU64(null, fd.getFid(), tuple.getLong(field));
				break;
			}
		case 25: { // f64
			if (msg.tryF64(fd, new MamaDouble()))
				msg.updateF64(null, fd.getFid(), tuple.getDouble(field));
			else
				msg.addF64(null, fd.getFid(),  tuple.getDouble(field));
			break;
		}
		case 27: { // price
				// With MamaPrice support off, the value is written as a plain f64 at the same FID;
				// updateMsg mirrors this choice when copying from the cache.
				double priceVal = tuple.getDouble(field);
				
				if(adapter.getSupportMamaPrice()) {
					if (msg.tryPrice(fd, new MamaPrice())) 
						msg.updatePrice(null, fd.getFid(), new MamaPrice(priceVal));
					else 
						msg.addPrice(null, fd.getFid(), new MamaPrice(priceVal));
				} else {
					if (msg.tryF64(fd, new MamaDouble()))
						msg.updateF64(null, fd.getFid(), priceVal);
					else
						msg.addF64(null, fd.getFid(), priceVal);
				}
				break;
		}
		case 34: {
				//blob or list fields are mapped to an i8 array
				if (field.getDataType() == DataType.BLOB) {
					msg.addArrayI8(null, fd.getFid(), tuple.getBlobBuffer(field).array());
				} else if (field.getDataType() == DataType.LIST) {
					List<?> tmpByteList = tuple.getList(field);
					// the list is Java-serialized into the byte array
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					ObjectOutputStream oos;
					try {
						oos = new ObjectOutputStream(bos);
						oos.writeObject(tmpByteList);
						msg.addArrayI8(null, fd.getFid(), bos.toByteArray());
					} catch (IOException e) {
						 adapter.warn(String.format("Error populating field '%s' in published Wombat message: %s", field.getName(),  e.getMessage()), e);
					}
				}
				break;
		}		
		//arrays of u8 / i16
		case 35:
		case 36: {
			try {
				List<?> tupleList = tuple.getList(field);
				// Convert the typed list to an array of shorts since it
				// will only ever be on the 16 bit range or less
				short[] shortArray = new short[tupleList.size()];
				boolean truncationOccured = false;
				for (int x = 0; x < tupleList.size(); x++) {
					// Elements are unboxed as Integer, so a list of another element type fails
					// here and the catch below logs it.
					int value = (Integer) tupleList.get(x);
					// Values above 32767 set the warning flag and are still cast, e.g. 40000 is
					// stored as -25536.
					if (value > 32767) {
						truncationOccured = true;
					}
					shortArray[x] = (short) (value);
				}
				// Both types share the same short buffer; only the dictionary type picks which
				// array setter is used.
				if (fd.getType() == 36) {
					msg.addArrayI16(null, fd.getFid(), shortArray);
				}
				if (fd.getType() == 35) {
					msg.addArrayU8(null, fd.getFid(), shortArray);
				}
				if (truncationOccured) {
					// One warning per field per tuple, logged after the array has already been
					// added.
					adapter.warn(String.format("Populating field '%s' caused data truncation.", field.getName()), null);
				}
			} catch (Exception e) {
				adapter.warn(String.format("Error populating field '%s' in published Wombat message: %s",
						field.getName(), e.getMessage()), e);
			}
			break;
		}
		// i32 & u16 arrays use MamaMsg arrays of ints
		case 37:
		case 38: {
				try {
					List<?> tupleList = tuple.getList(field);
					if (fd.getType() == 38) {
						// toPrimitive unboxes the Integer array; a null element makes it throw,
						// and the catch turns that into a warning for this field.
						msg.addArrayI32(null, fd.getFid(), ArrayUtils.toPrimitive(tupleList.toArray(new Integer[0])));
					}
					if (fd.getType() == 37) {
						msg.addArrayU16(null, fd.getFid(), ArrayUtils.toPrimitive(tupleList.toArray(new Integer[0])));
					}
				} catch (Exception e) {
					adapter.warn(String.format("Error populating field '%s' in published Wombat message: %s",
							field.getName(), e.getMessage()), e);
				}
			break;
		}
		//arrays longs
		case 39:
		case 40:
		case 41: {
				try {
					List<?> tupleList = tuple.getList(field);
					if (fd.getType() == 40) {
						// toArray(new Long[0]) throws ArrayStoreException for elements that are
						// not Long, which the catch below logs.
						msg.addArrayI64(null, fd.getFid(), ArrayUtils.toPrimitive(tupleList.toArray(new Long[0])));
					}
					if (fd.getType() == 39) {
						msg.addArrayU32(null, fd.getFid(), ArrayUtils.toPrimitive(tupleList.toArray(new Long[0])));
					}
					if (fd.getType() == 41) {
						msg.addArrayU64(null, fd.getFid(), ArrayUtils.toPrimitive(tupleList.toArray(new Long[0])));
					}
				} catch (Exception e) {
					adapter.warn(String.format("Error populating field '%s' in published Wombat message: %s",
							field.getName(), e.getMessage()), e);
				}
			break;
		}

		//arrays of doubles
		case 44:
		case 45: {
				try {
					List<?> tupleList = tuple.getList(field);
					if (fd.getType() == 44) {
						// Elements are Double (lists of doubles); for type 44 each is narrowed to a
						// float, for 45 they are published as they are.
						float[] floatArray = new float[tupleList.size()];
						for (int x = 0; x < tupleList.size(); x++) {
							// Narrowing to float loses precision, e.g. 0.1 is stored as roughly
							// 0.100000001.
							floatArray[x] = ((Double) tupleList.get(x)).floatValue();
						}
						msg.addArrayF32(null, fd.getFid(), floatArray);
					}
					if (fd.getType() == 45) {
						msg.addArrayF64(null, fd.getFid(), ArrayUtils.toPrimitive(tupleList.toArray(new Double[0])));
					}
				} catch (Exception e) {
					adapter.warn(String.format("Error populating field '%s' in published Wombat message: %s",
							field.getName(), e.getMessage()), e);
				}
			break;
		}
		//arrays of strings
		case 46: {
				try {
					List<?> tupleList = tuple.getList(field);
					String[] strings = new String[tupleList.size()];
					for (int x = 0; x < tupleList.size(); x++) {
						// Each element is cast to String, so one non-string element abandons the
						// whole field through the catch.
						strings[x] = (String) tupleList.get(x);
					}
					msg.addArrayString(null, fd.getFid(), strings);
				} catch (Exception e) {
					adapter.warn(String.format("Error populating field '%s' in published Wombat message: %s",
							field.getName(), e.getMessage()), e);
				}
				
			break;
		}
		case 47:{ // array of msgs
				// each list element is expected to be a tuple
				if (field.getDataType() == DataType.LIST) {
					// Each element is cast to Tuple and converted recursively with its own schema,
					// so nested fields need dictionary entries too; a failing sub-field is skipped
					// with a warning while its siblings are still added.
					List<?> subTupleList = tuple.getList(field);
					MamaMsg[] mamaMsgs = new MamaMsg[subTupleList.size()];
					int pos = 0;
					for (Object value : subTupleList) {
						Tuple subTuple = (Tuple) value;
						MamaMsg subMsg = new MamaMsg();
						
						for (Schema.Field subField : subTuple.getSchema()) {
							// Skip any null field values
							if( subTuple.isNull(subField) ) { 
								continue;
							}
							//skip passthrough field
							if(subField.equals(adapter.getPassthroughField())) {
								continue;
							}
							try {
								convertFieldWithDict(subField, subTuple, subMsg, passthrough);
							} catch(Exception e) {
								adapter.warn(String.format("Error populating sub field '%s' in field '%s' in published Wombat message: %s", subField.getName(), field.getName(),  e.getMessage()), e);
							}
						}
						mamaMsgs[pos++] = subMsg;
					}
					msg.addArrayMsgWithLength(null, fd.getFid(), mamaMsgs, mamaMsgs.length);
				}
				break;
		}
		default:
			// Warned once per tuple field name for the life of the instance.
			if (alreadyWarnedNotSupported.contains(field.getName()) == false) {
				adapter.warn("The following type is not handled "
						+ " mamaFieldName " + fd.getName() + " mamaField Type "
						+ MamaFieldDescriptor.getTypeName(fd.getType())
						+ " tuple field name " + field.getName());
				alreadyWarnedNotSupported.add(field.getName());
			}
			break;
		}
	}	
	
	private MamaFieldCache findOrCreateCache(String symbol) {
		// A cache is created on first use for a symbol and reused for all later tuples of that
		// symbol.
		MamaFieldCache cache = initMsgCache.get(symbol);
		if (cache == null) {
			cache = new MamaFieldCache();
			cache.create();
			initMsgCache.put(symbol, cache);
		}
		return cache;
	}
	
	private void saveToInitCache(String symbol, MamaMsg msg) {
		MamaFieldCache cache = findOrCreateCache(symbol);
		// apply merges the message's fields into the cache with its monitor held, so sendInitMsg
		// never copies a half-applied update.
		synchronized (cache) {
			cache.apply(msg, null, null);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.melnodor.adapter.wombat.mamapub.MamaPubManager#processTuple(com.melnodor.sb.Tuple)
	 */
	@Override
	public void processTuple(Tuple tuple) throws StreamBaseException {

		// Once suspend has run, every tuple is dropped here before any message is built.
		if(bIsShutdown) {
			adapter.warn("Will not process tuple. Adapter is shutting down");
			
			return;
		}
		
		Schema.Field symbolField = adapter.getSymbolField();
        if (tuple.isNull(symbolField))
        {
            adapter.warn(String.format("Symbol field '%s' is null in publish input tuple",symbolField.getName()));
            return;
        }
        
		// Marking the symbol here is what makes later onRequest calls reply with an initial image
		// instead of raising a dynamic subscription.
		String symbol = tuple.getString(symbolField);
		//add symbol to set of subscribed to symbols so that the adapter can optionally fire off-port
		//used for dynamic output port generation.
		if (!subscribedSymbols.contains(symbol)) {
			subscribedSymbols.add(symbol);
		}
		
		if( adapter.isLoggable(Level.FINEST)) {
			adapter.fine("Received tuple for symbol " + symbol);
		}
		
		// Check for an active subscriber
		MamaPublisherWrapper wrapper = symbolToPubMap.get(symbol);
		MamaDQPublisher publisher = null;
		if( wrapper != null ) {
			publisher = wrapper.getPublisher();
		}
		// Both must hold: a publisher created by a request, and one not marked stale by the expiry
		// thread.
		boolean hasSubscribers = (publisher != null) && wrapper.isPublishing();
		MamaMsg msg = null;
		
		// With passthrough, the message taken from the shared cache is filled in place and keeps
		// the fields it already carried; a missing id ends processing before the field cache is
		// touched.
		if(adapter.getEnablePassthroughCache()) {
			long passthroughId = tuple.getLong(adapter.getPassthroughField());
			msg = (MamaMsg) adapter.getSharedObject().retrieveMessageFromCache(passthroughId);
			if(msg == null) {
				//the passthrough message is not in the cache
				adapter.severe("Unable to find msg with id " + passthroughId);
				return;
			}
		} else {
			//we aren't using passthrough, just create a new msg
			msg = new MamaMsg();
		}
		//in either case we have a msg to fill in
		fillInFromTuple(symbol, tuple, msg);

		//save this data in the init msg cache
		saveToInitCache(symbol, msg);
		
		
		if( adapter.isLoggable(Level.FINEST)) {
			adapter.fine("Constructed MamaMsg from tuple, msg = " + msg);
		}
		// The cache was updated before this check, so even unsent data appears in the next initial
		// image. msg is destroyed on both branches, including a passthrough message taken from the
		// shared cache.
		if (hasSubscribers) {
			if(lineTimeFieldDescription != null) {
				//someone has asked for dynamic line time
				//update an msg field with that value
				if(lineTimeFieldDescription.getType() == 8) {
					msg.updateString(null, lineTimeFieldDescription.getFid(), 
							lineTimeFormat.format(new Date()));
				} else if (lineTimeFieldDescription.getType() == 3) {
					MamaDateTime time = new MamaDateTime();
					time.setEpochTimeMilliseconds(System.currentTimeMillis());
					msg.updateDateTime(null, lineTimeFieldDescription.getFid(), time);
				}
			}
			// send comes before destroy, and msg is not used again after this point.
			publisher.send(msg);
			msg.destroy();
			if( adapter.isLoggable(Level.FINEST) ) {
				adapter.fine("Sent msg out");
			}
		} else {
			if( adapter.isLoggable(Level.FINEST) ) {
				adapter.fine("No existing subscribers for " + symbol);
			}
			msg.destroy();
		}

		
	}

	/**
	 * @param adapter the adapter to set
	 */
	@Override
	public void setAdapter(WombatMamaOutputAdapter adapter) {
		// Must be called before init; every other method reads its configuration and logs through
		// this adapter.
		this.adapter = adapter;
	}

	/**
	 * Handles requests arriving on the publisher manager's queue: new and repeated subscription
	 * requests create or reuse a publisher and reply with the cached image, and refreshes only
	 * renew the symbol's timestamp for the expiry thread.
	 */
	private class DQCallback extends MamaDQPublisherManagerCallback {
		private String pubSource;

		public DQCallback(String pubSource) {
			this.pubSource = pubSource;
		}

		@Override
		public void onCreate(MamaDQPublisherManager publisherManager) {
			super.onCreate(publisherManager);
			if (adapter.isLoggable(Level.INFO)) {
				adapter.info("Created Mama Publisher Manager on source "
						+ pubSource);
			}
		}

		@Override
		public void onError(MamaDQPublisherManager publisherManager, int status,
				String errorTxt, MamaMsg msg) {
			super.onError(publisherManager, status, errorTxt, msg);
			adapter.warn("Error in publisher callback on status = "
					+ MamaMsgStatus.stringForStatus(status) + " Error Msg = "
					+ errorTxt + " Msg = " + msg.toString());
		}

		@Override
		public void onNewRequest(MamaDQPublisherManager publisherManager,
				String symbol, short subType, short msgType, MamaMsg request) {
			super.onNewRequest(publisherManager, symbol, subType, msgType,
					request);
			if (adapter.isLoggable(Level.INFO)) {
				adapter.info("Received new subscription request for symbol: "
						+ symbol + ", msgType: " + msgType + ", subType: "
						+ subType + ", requestMsg: " + request);
			}
			// With dynamic output ports enabled, the adapter is told about every new symbol before
			// the initial image is attempted.
			if(adapter.getDynamicSubscriptionOutputPort()) {
				adapter.processNewSubscription(symbol);
			}
			
			// If we are already processing this symbol, send the initial state
			sendInitMsg(symbol, request);
		}

		@Override
		public void onRequest(MamaDQPublisherManager publisherManager,
				MamaDQPublisherManager.MamaPublishTopic mamaPublishTopic, short subType, short msgType,
				MamaMsg request) {
			super.onRequest(publisherManager, mamaPublishTopic, subType,
					msgType, request);
			// Unlike onNewRequest, no publisher is created here for a symbol without tuples; a
			// later request after tuples arrive creates it.
			String symbol = mamaPublishTopic.getSymbol();
			if (adapter.isLoggable(Level.INFO)) {
				adapter.info("Received subscription request for symbol: "
						+ symbol + ", subType: " + subType + " " + msgType
						+ ", msg: " + request);
			}
			// If we are already processing this symbol, send the initial state.
			if(!isSubscribedTo(symbol)) {
				//no tuples received for this symbol yet
				if(adapter.getDynamicSubscriptionOutputPort()) {
					//ok we don't but we support dynamic subscription so this
					//might be okay
					adapter.processNewSubscription(symbol);
				}
			} else {
				sendInitMsg(symbol, request);
			}
		}

		@Override
		public void onRefresh(MamaDQPublisherManager publisherManager,
				MamaDQPublisherManager.MamaPublishTopic mamaPublishTopic, short subType, short msgType,
				MamaMsg request) {
			super.onRefresh(publisherManager, mamaPublishTopic, subType,
					msgType, request);
			String symbol = mamaPublishTopic.getSymbol();
			if (adapter.isLoggable(Level.INFO)) {
				adapter.info("Received a refresh request " + symbol + " " + subType + " " + msgType + " " + request);
			}
			// Only the timestamp is renewed and nothing is sent; this keeps the expiry thread from
			// marking the symbol stale.
			symbolLastRefreshMap.put(symbol, System.currentTimeMillis());
		}
		
		/**
		 * Always creates or re-enables the publisher and resets the refresh timestamp, even when
		 * nothing is cached yet and so no reply goes out; later tuples then reach the subscriber
		 * through processTuple.
		 */
		private void sendInitMsg(String symbol, MamaMsg request) {

			MamaDQPublisher publisher = findOrCreatePublisher(symbol).getPublisher();
			MamaFieldCache cache = initMsgCache.get(symbol);

			if (cache != null) {
				synchronized (cache) {
					MamaMsg msg = new MamaMsg();
					// The cache's monitor is held for the whole copy and send, the same monitor
					// saveToInitCache takes while applying updates.
					Iterator<?> it = cache.getIterator();
					while (it.hasNext()) {
						MamaFieldCacheField field = (MamaFieldCacheField) it
								.next();
						updateMsg(field, msg, cache);
					}
					// message type: initial image
					msg.updateU8(null, mamaMdMsgTypeFid, (short) 1);
					
					// sendReply addresses the image to the requester of this request rather than
					// to all subscribers of the symbol.
					publisher.sendReply(request, msg);
					
					if (adapter.isLoggable(Level.INFO)) {
						adapter.info("Sent init message for symbol: " + symbol
								+ " request: " + request + " reply " + msg);
					}
					msg.destroy();
				}
			}
			symbolLastRefreshMap.put(symbol, System.currentTimeMillis());
		}
		
		/**
		 * Copies one cached field into msg by downcasting to the cache-field class for its
		 * dictionary type; array and opaque types fall to the default branch and are left out of
		 * the image. Any exception is caught and logged so one bad field does not stop the copy.
		 */
		private void updateMsg(MamaFieldCacheField field, MamaMsg msg, MamaFieldCache cache) {

			MamaFieldDescriptor fd = field.getDescriptor();

			try {
				switch (fd.getType()) {
				case 3:
				case 26:
					msg.addDateTime(null, fd.getFid(),
							((MamaFieldCacheDateTime) field).get());
					break;
				case 8:
					msg.addString(null, fd.getFid(),
							((MamaFieldCacheString) field).get());
					break;
				case 9:
					msg.addBoolean(null, fd.getFid(),
							((MamaFieldCacheBool) field).get());
					break;
				case 10:
					msg.addChar(null, fd.getFid(),
							((MamaFieldCacheChar) field).get());
					break;
				case 15:
					msg.addU8(null, fd.getFid(),
							((MamaFieldCacheUint8) field).get());
					break;
				case 16:
					msg.addI16(null, fd.getFid(),
							((MamaFieldCacheInt16) field).get());
					break;
				case 18:
					msg.addI32(null, fd.getFid(),
							((MamaFieldCacheInt32) field).get());
					break;
				case 19:
					msg.addU32(null, fd.getFid(),
							((MamaFieldCacheUint32) field).get());
					break;
				case 20:
					msg.addI64(null, fd.getFid(),
							((MamaFieldCacheInt64) field).get());
					break;
				case 21:
					msg.addU64(null, fd.getFid(),
							((MamaFieldCacheUint64) field).get());
					break;
				case 25:
					msg.addF64(null, fd.getFid(),
							((MamaFieldCacheFloat64)field).get());
					break;
				case 27:
					// Must agree with convertFieldWithDict's price choice, since that decided
					// whether the cache stored a price field or an f64 field.
					if(adapter.getSupportMamaPrice()) {
						msg.addPrice(null, fd.getFid(),
								((MamaFieldCachePrice) field).get());
					} else {
						msg.addF64(null, fd.getFid(),
								((MamaFieldCacheFloat64)field).get());
					}
					break;
				default:
					if (alreadyWarnedCopyError.contains(fd.getName()) == false) {
						adapter.warn("INIT MSG CREATE: The following type is not handled  mamaFieldName "
								+ fd.getName()
								+ " mamaField Type "
								+ MamaFieldDescriptor.getTypeName(fd.getType())
								+ " tuple field name " + fd.getName());
						alreadyWarnedCopyError.add(fd.getName());
					}
					break;
				}
			} catch (Throwable t) {
				adapter.warn("Unable to set a field in MamaMsg due to exception "
						+ t.getMessage());
			}
		}
	}
	/**
	 * Passed to every createPublisher call; its handlers only log and do not change publisher
	 * state.
	 */
	MamaSubscriptionCallback publisherCallback = new MamaSubscriptionCallback() {
		@Override
		public void onCreate(MamaSubscription subscription) {
			if (adapter.isLoggable(Level.INFO)) {
				adapter.info("SubscriptionCallback.onCreate "
						+ subscription.getSymbol());
			}
		}

		@Override
		public void onError(MamaSubscription subscription, short mamaStatus,
				int arg2, String subject, Exception ex) {
			adapter.warn("SubscriptionCallback.onError "
					+ subscription.getSymbol());
			adapter.warn("Error msg "
					+ MamaMsgStatus.stringForStatus(mamaStatus) + " subject: "
					+ subject);
			ex.printStackTrace();
		}

		@Override
		public void onGap(MamaSubscription subscription) {
			adapter.warn("SubscriptionCallback.onGap "
					+ subscription.getSymbol());
		}

		@Override
		public void onMsg(MamaSubscription subscription, MamaMsg msg) {
			if (adapter.isLoggable(Level.FINEST)) {
				adapter.fine("SubscriptionCallback.onMsg "
						+ subscription.getSymbol() + " msg: " + msg);
			}

		}

		@Override
		public void onQuality(MamaSubscription subscription, short arg1,
				short arg2, Object arg3) {
			adapter.warn("SubscriptionCallback.onQuality "
					+ subscription.getSymbol());

		}

		@Override
		public void onRecapRequest(MamaSubscription subscription) {
			adapter.info("SubscriptionCallback.onRecapRequest "
					+ subscription.getSymbol());
		}
	};

    /**
     * Creates the callback that is notified when the dictionary load finishes.
     * @return the dictionary callback
     */
    private MamaDictionaryCallback createDictionaryCallback()
    {
        // Each handler is synchronized on the callback itself, the same monitor
        // buildDataDictionary waits on, so notifyAll wakes every waiting instance.
        return new MamaDictionaryCallback(){
            @Override 
            public synchronized void onTimeout() {
                // Wakes waiters without setting the completion flag, so buildDataDictionary logs
                // the failure and returns false.
                notifyAll();
                adapter.warn("Timed out waiting for dictionary (callback)");
            }
            @Override
            public synchronized void onError(String s) {
                notifyAll();
                // Waiters are woken first; the exception is then thrown on the dictionary queue's
                // dispatching thread.
                throw new RuntimeException(adapter.getName() + ": Error getting dictionary: " + s);
            }
            @Override
            public synchronized void onComplete() {
            	adapter.info("Completed dictionary build");
                // Flag, then special fields, then notify, so waiters that wake find a complete
                // dictionary and resolved FIDs.
                mamaDictionaryComplete = true;
                initializeSpecialFields();
                notifyAll();

            }
        };
    }
	
	/**
	 * Polls once per refresh period and sends a stale message for each symbol whose last request
	 * or refresh is older than that period.
	 */
	class CheckExpiredSymbolsThread implements Runnable {
		@Override
		public void run() {
			// Minutes are converted to milliseconds, e.g. a period of 5 gives 5 * 60 * 1000 =
			// 300000, used both as the age limit and as the sleep between passes.
			int diffMillis = adapter.getRefreshPeriodMinutes()
						* 60 * 1000;
			
			while(!bIsShutdown) {
				
				adapter.info("CheckExpiredSymbolsThread will check for stale symbols");
				
				long currentMillies = System.currentTimeMillis();
				synchronized (symbolLastRefreshMap) { // requests and refreshes put while it is walked
					Iterator<String> it = symbolLastRefreshMap.keySet()
							.iterator();
					while (it.hasNext()) {
						String symbol = it.next();
						long lastTimestamp = symbolLastRefreshMap.get(symbol);
						// Strictly older: with a 300000 ms period, a symbol last refreshed exactly
						// 300000 ms ago survives this pass. Removing the entry means each expiry
						// is reported once until a new request puts it back.
						if (currentMillies - lastTimestamp > diffMillis) {
							adapter.warn(String.format("Have not received a refresh request for symbol: %s in the last %d minutes. Will stop publishing symbol.", symbol, adapter.getRefreshPeriodMinutes()));
							it.remove();
							MamaPublisherWrapper wrapper = symbolToPubMap.get(symbol);
		
							MamaMsg msg = new MamaMsg();
							// message type: stale
							msg.updateU8(null, mamaMdMsgTypeFid, (short) 7);
							// The stale message carries only the message-type field and goes to
							// all subscribers before publishing is turned off; the publisher
							// itself stays and findOrCreatePublisher re-enables it.
							wrapper.getPublisher().send(msg);
							
							if (adapter.isLoggable(Level.INFO)) {
								adapter.info("Sent expire message for symbol: "
										+ symbol + " msg " + msg);
							}
							msg.destroy();
							wrapper.setPublishing(false);
						}
					}
				}
				
				try {
					// Interruption only ends the sleep early; the loop then checks bIsShutdown
					// again.
					Thread.sleep(diffMillis);
				} catch (InterruptedException e) {
					
				}
			}
			
		}
	}
	
	/**
	 * Checks the configured symbol, message-type and line-time fields against the dictionary, and
	 * mismatches only warn. The message-type FID is adopted even when its type is not u8 (15); the
	 * line-time descriptor is kept even when it is neither string nor date/time, and processTuple
	 * then skips it.
	 */
	private void initializeSpecialFields() {
		String symbolFieldName = adapter.getSymbolFieldName();
		MamaFieldDescriptor symbolFieldDescriptor = dictionary.getFieldByName(symbolFieldName);
		if (symbolFieldDescriptor == null)
		{
			if (isUniqueInvalidFieldNameWarning(symbolFieldName))
				adapter.warn(String.format("Symbol Field '%s' is not present in the Wombat data dictionary",symbolFieldName));
		}
		else
		{
			short type = symbolFieldDescriptor.getType();
			// Type 8 is the string case in convertFieldWithDict's switch.
			if (type != 8)
			{
				adapter.warn(String.format("Symbol Field '%s' is expected to be of type '%s'. Actual type is '%s'",symbolFieldName,MamaFieldDescriptor.getTypeName((short) 8),MamaFieldDescriptor.getTypeName(type)));
			}
		}

		String messageTypeFieldName = adapter.getMdMsgTypeFieldName();
		MamaFieldDescriptor msgTypeFieldDescriptor = dictionary.getFieldByName(messageTypeFieldName);
		if (msgTypeFieldDescriptor == null)
		{
			if (isUniqueInvalidFieldNameWarning(messageTypeFieldName))
				adapter.warn(String.format("Message Type Field '%s' is not present in the Wombat data dictionary",messageTypeFieldName));
		}
		else
		{
			short type = msgTypeFieldDescriptor.getType();
			if (type != 15)
			{
				adapter.warn(String.format("Message Type Field '%s' is expected to be of type '%s'. Actual type is '%s'",messageTypeFieldName,MamaFieldDescriptor.getTypeName((short) 15),MamaFieldDescriptor.getTypeName(type)));
			}
			mamaMdMsgTypeFid = msgTypeFieldDescriptor.getFid();
		}

		// A null or empty setting leaves lineTimeFieldDescription as it was, so no line time is
		// written.
		if(adapter.getLineTimeField() != null && adapter.getLineTimeField().length() > 0) {
			//user has indicated that they have a line time field
			String lineTimeFieldName = adapter.getLineTimeField();
			lineTimeFieldDescription = dictionary.getFieldByName(lineTimeFieldName);
			if (lineTimeFieldDescription == null)
			{
				if (isUniqueInvalidFieldNameWarning(lineTimeFieldName))
					adapter.warn(String.format("Line Time Field '%s' is not present in the Wombat data dictionary",lineTimeFieldName));
			}
			else
			{
				short type = lineTimeFieldDescription.getType();
				if (type != 8 && type != 3)
				{
					adapter.warn(String.format("Line Time Field '%s' is expected to be of type '%s' or '%s'. Actual type is '%s'",lineTimeFieldName,MamaFieldDescriptor.getTypeName((short) 8),MamaFieldDescriptor.getTypeName((short) 3),MamaFieldDescriptor.getTypeName(type)));
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.melnodor.adapter.wombat.mamapub.MamaPubManager#destroyMamaMsg(java.lang.Object)
	 */
	@Override
	public void destroyMamaMsg(Object msg) {
		((MamaMsg)msg).destroy();
	}	
}
