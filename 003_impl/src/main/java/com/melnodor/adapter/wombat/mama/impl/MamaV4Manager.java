package com.melnodor.adapter.wombat.mama.impl;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.wombat.mama.Mama;
import com.wombat.mama.MamaBridge;
import com.wombat.mama.MamaDictionary;
import com.wombat.mama.MamaException;
import com.wombat.mama.MamaQueue;
import com.wombat.mama.MamaQueueMonitorCallback;
import com.wombat.mama.MamaTransport;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/*
 * This class involves the calls to the various Mama library APIs that take a bridge;
 * namely, Mama.loadBridge, invoked to load one for each middleware name.
 */
public class MamaV4Manager extends MamaManagerImpl implements MamaQueueMonitorCallback {
	/**
	 * Shared by every manager instance, so bridges are loaded once per process until stopMama
	 * clears this flag.
	 */
	private static volatile boolean bLoadedBridges = false;
	/**
	 * Static and never cleared here, so entries survive stopMama; a later createBridges call
	 * overwrites them with new loads.
	 */
	protected static Map<String, MamaBridge> bridgeMap = new ConcurrentHashMap<>();
	private MamaBridge bridge = null;

	/**
	 * Selects the loaded Mama bridge with the given name
	 */
	@Override
	protected void initBridge(String bridge) {
		// A name that was never passed to createBridges leaves bridge null.
		this.bridge = bridgeMap.get(bridge);
	}

	/**
	 * Creates a new Mama transport.
	 * 
	 * @param xportName the transport name
	 * @return the created transport
	 */
	protected MamaTransport createTransport(String xportName) {
		MamaTransport xport = new MamaTransport();

		xport.create(xportName, bridge);

		return xport;
	}

	protected MamaQueue createQueue(String sName) {
		MamaQueue q = new MamaQueue();
		q.create(bridge);
		if (sName != null && !sName.isEmpty()) {
			q.setQueueName(sName);
		}
		// Watermarks and the callback are set only when monitoring is enabled. A setter that
		// throws is only logged, and the queue is still returned.
		if (_adapter.isEnableQueueMonitoring()) {
			try {
				q.setHighWatermark(_adapter.getHighWatermark());
			} catch (MamaException me) {
				_adapter.warning(String.format("High Watermark paramerter cannot be set for queue %s: Not Implemented", q.getQueueName()));
			}
			try {
				q.setLowWatermark(_adapter.getLowWatermark());
			} catch (MamaException me) {
				_adapter.warning(String.format("Low Watermark paramerter cannot be set for queue %s: Not Implemented", q.getQueueName()));
			}
			q.setQueueMonitorCallback(this);
		}
		// Reads the watermarks back from the queue, so this logs the values actually in effect.
		_adapter.fine(String.format("Created queue '%s', high/low: %d/%d", q.getQueueName(), q.getHighwatermark(), q.getLowWatermark()));
		return q;
	}

	/**
	 * Starts the Mama pub/sub system
	 */
	protected void startMama() {
		Mama.start(bridge);
	}

	/**
	 * Stops the Mama pub/sub system
	 */
	protected void stopMama() {
		Mama.stop(bridge);
		// reset bridge load state values
		bLoadedBridges = false;
	}

	/**
	 * Creates Mama bridge implementations for each of the specified middlewares.
	 * 
	 * @param bridges Set of middlewares
	 */
	public void createBridges(Set<String> bridges) {
		// Serialized across all instances, so a second caller waits until the first has filled the
		// map.
		synchronized (staticMutex) {
			// we bail if the bridges have already been loaded.
			if (bLoadedBridges) {
				return;
			}
			// set the load state
			bLoadedBridges = true;

			// Only names in this first call are loaded; names passed in later calls are ignored until
			// stopMama resets the flag.
			for (String b : bridges) {
				bridgeMap.put(b, Mama.loadBridge(b));
			}
		}
	}


	public String getLastErrorText() {
		return Mama.getLastErrorText();
	}

	public boolean isLastErrorInitialMessageTimeout() {
		// status code 1: initial message timeout
		return Mama.getLastErrorCode() == 1;
	}

	public boolean isLastErrorRecapTimeout() {
		// status code 2: recap timeout
		return Mama.getLastErrorCode() == 2;
		
	}

	public void onHighWatermarkExceeded(MamaQueue q, long size) {
		_adapter.warning(String.format("High Watermark event for queue %s, size %d", q.getQueueName(), size));
		Tuple t = _adapter.getQueueMonitoringSchema().createTuple();
		try {
			String sName = q.getQueueName();
			// An unnamed queue leaves queueName unset in the tuple rather than setting an empty
			// string.
			if (sName != null && !sName.isEmpty()) {
				t.setString("queueName", q.getQueueName());
			}
			t.setString("eventType", "highWatermark");
			t.setLong("queueSize", size);
			_adapter.sendOutputAsync(_adapter.getQueueMonitoringPort(), t);
		} catch (StreamBaseException e) {
			_adapter.warning(String.format("Error trying to send High Watermark event for queue %s, size %d: %s", q.getQueueName(), size, e.getLocalizedMessage()));
		}
	}

	public void onLowWatermark(MamaQueue q, long size) {
		// The check skips building the message when INFO is off; low-watermark events may be
		// frequent.
		if (_adapter.getWombatLogger().isLoggable(Level.INFO)) {
			_adapter.info(String.format("Low Watermark event for queue %s, size %d", q.getQueueName(), size));
		}
		Tuple t = _adapter.getQueueMonitoringSchema().createTuple();
		try {
			String sName = q.getQueueName();
			if (sName != null && !sName.isEmpty()) {
				t.setString("queueName", q.getQueueName());
			}
			t.setString("eventType", "lowWatermark");
			t.setLong("queueSize", size);
			_adapter.sendOutputAsync(_adapter.getQueueMonitoringPort(), t);
		} catch (StreamBaseException e) {
			_adapter.warning(String.format("Error trying to send Low Watermark event for queue %s, size %d: %s", q.getQueueName(), size, e.getLocalizedMessage()));
		}
	}

	/**
	 * Load a dictionary from a file
	 * @return the loaded dictionary
	 */
	public MamaDictionary loadDictionaryFromFile() {
		MamaDictionary dictionary = new MamaDictionary();
		_adapter.info("Loading dictionary from file " + _adapter.getDictionaryFilePath());
		// Uses the path from the adapter at call time, and the same path is logged above.
		dictionary.populateFromFile(_adapter.getDictionaryFilePath());
		_adapter.info("Done loading dictionary");
		return dictionary;
	}

}
