/*
 * Callbacks around incoming-update processing, plus notice of SyncStatus changes.
 */
package com.zaltaria.tiksync;

public interface SyncListener {
	void willProcessIncomingUpdates();
	void didProcessIncomingUpdates();
	void syncStatusUpdated(SyncStatus newStatus);
}
