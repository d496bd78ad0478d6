package com.zaltaria.tiksync;

/**
 * SyncableItem - an object of a synced document that is stored as a SyncRecord.
 */
public interface SyncableItem {
	/** Writes the item's current state into the given record. */
	void itemWillSync(SyncRecord info) throws Exception;

	String getSyncItemType();

	/** The time stamp of the item's last synced change. */
	long getSyncTimestamp();
}
