package com.zaltaria.tiksync;

/**
 * SyncDelegate - Communicate extra information with the sync engine
 *
 */
public interface SyncDelegate {
	/**
	 * These hooks are called before and after a sync with the storage and folder involved.
	 */
	void performPreSyncProcessing(SyncStorage store, SyncFolder syncData);
	void performPostSyncProcessing(SyncStorage store, SyncFolder syncData);

	boolean shouldSyncAttachments();
	boolean shouldKeepTxnFiles();

	void syncStatusChanged(SyncStatus status);
}
