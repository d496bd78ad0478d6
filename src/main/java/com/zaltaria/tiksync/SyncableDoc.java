package com.zaltaria.tiksync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * SyncableDoc - a document whose items are kept in step by a Syncer. The Syncer keeps
 * allSyncableItems up to date as it applies records; subclasses build and index their items.
 */
public abstract class SyncableDoc {
	final Map<String, SyncableItem> allSyncableItems = Collections.synchronizedMap(new LinkedHashMap<String, SyncableItem>());
	private final Object syncLock = new Object();
	private volatile boolean finishedInitialLoad = false;

	public abstract SyncStorage getLocalStorage();

	/** The information written to the sync folder for other programs to read. */
	public abstract SyncRecord getPublicSyncInfo();

	public abstract boolean isSyncMaster();

	public abstract boolean getShouldDownloadAllAttachments();

	/** Builds, registers and returns the item for a record with an id the document doesn't hold. */
	public abstract SyncableItem handleNewItem(SyncRecord info);

	public abstract void handleItemUpdated(SyncableItem item, SyncRecord info);

	public abstract void handleItemRemoved(String itemID);

	/** Forgets every item, before the data is loaded again from the synced files. */
	public void resetLocalData() throws Exception {
		allSyncableItems.clear();
	}

	public Object getSyncLockObject() {
		return syncLock;
	}

	public void setFinishedInitialLoad(boolean finished) {
		finishedInitialLoad = finished;
	}

	public boolean getIsFinishedInitialLoad() {
		return finishedInitialLoad;
	}

	/** A snapshot of all items, in the order they were added. */
	public Iterable<SyncableItem> allItems() {
		synchronized (allSyncableItems) {
			return new ArrayList<SyncableItem>(allSyncableItems.values());
		}
	}

	public SyncableItem itemForID(String itemID) {
		return itemID == null ? null : allSyncableItems.get(itemID);
	}

	/** Adds an item that was created locally, before its first record is synced. */
	protected void registerItem(String itemID, SyncableItem item) {
		allSyncableItems.put(itemID, item);
	}

	// Hooks called by the Syncer; a document overrides those it needs.
	public void syncingBegan() {}
	public void syncingStopping() {}
	public void syncingFinished(boolean success, String errorMessage) {}
	public void notifyDataReplaced() {}
	public void notifyDataUpdated() {}
	public void willApplyUpdates() {}
	public void didApplyUpdates() {}
}
