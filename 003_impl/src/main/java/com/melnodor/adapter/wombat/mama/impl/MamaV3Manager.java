/*
 * Overrides MamaV4Manager's hooks for a MAMA without bridges: createBridges ignores the set it
 * gets, and transports and queues are created with no bridge argument. MAMA is started and stopped
 * through the static calls that take no bridge. A queue is named only when a non-empty name is
 * given.
 */
package com.melnodor.adapter.wombat.mama.impl;

import com.wombat.mama.Mama;
import com.wombat.mama.MamaQueue;
import com.wombat.mama.MamaTransport;

import java.util.Set;

/*
 * MAMA 3.3.x has no bridges: none is loaded, and MAMA, transports and queues are used without one.
 * Queue monitoring does not exist there either; the adapter already turns it off for this version.
 */
public class MamaV3Manager extends MamaV4Manager {
	@Override
	public void createBridges(Set<String> bridges) {
	}

	@Override
	protected MamaTransport createTransport(String xportName) {
		MamaTransport xport = new MamaTransport();
		xport.create(xportName);
		return xport;
	}

	@Override
	protected MamaQueue createQueue(String sName) {
		MamaQueue q = new MamaQueue();
		q.create();
		if (sName != null && !sName.isEmpty()) {
			q.setQueueName(sName);
		}
		return q;
	}

	@Override
	protected void startMama() {
		Mama.start();
	}

	@Override
	protected void stopMama() {
		Mama.stop();
	}
}
