/*
 * Overrides subscription teardown so a non-null MAMA subscription is logged by its symbol, then
 * released with destroyEx instead of the inherited behaviour.
 */
package com.melnodor.adapter.wombat.mama.impl;

import com.wombat.mama.MamaSubscription;

@SuppressWarnings("restriction")
public class MamaV5Manager extends MamaV4Manager {
	/* (non-Javadoc)
	 * @see com.melnodor.adapter.wombat.mama.impl.MamaV4Manager#destroySubscription(com.wombat.mama.MamaSubscription)
	 */
	@Override
	protected void destroySubscription(MamaSubscription mamaSubscription) {
		// A null subscription is silently skipped, with no log entry.
		if (mamaSubscription != null) {
			_adapter.fine(String.format("Subscription '%s' is being destroyed.", mamaSubscription.getSymbol()));
			mamaSubscription.destroyEx();
		}
	}

}
