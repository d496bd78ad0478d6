/*
 * Immutable snapshot of sync state: a StatusCode, an optional message and a processed/total
 * progress pair. Equality covers all four fields, and toString renders them as one line.
 */
package com.zaltaria.tiksync;

import com.zaltaria.util.StringUtils;

public class SyncStatus {

	/**
	 * Mixes failures, in-progress phases and the PAUSED, STOPPED and OK states; toString adds text
	 * for only six of these codes.
	 */
	public static enum StatusCode {
		NOT_AUTHENTICATED,
		NOT_CONFIGURED,
		IO_ERROR,
		OFFLINE,
		OUTDATED_SYNC_DATA,
		SYNCING,
		CHECKING_SYNC_STATE,
		RESETTING_SYNC_FOLDER,
		RESETTING_LOCAL_FOLDER,
		PULLING_CHANGES,
		PUSHING_CHANGES,
		PAUSED,
		STOPPED,
		OK
	}

	private final StatusCode statusCode;
	private final String message;
	/**
	 * Counts are stored as given; nothing checks processedCount against totalToProcessCount.
	 */
	private final int processedCount;
	private final int totalToProcessCount;
	
	public SyncStatus(StatusCode statusCode, String message, int processedCount, int totalToProcessCount) {
		this.statusCode = statusCode;
		this.message = message;
		this.processedCount = processedCount;
		this.totalToProcessCount = totalToProcessCount;
	}

	// default status: OK, with no message and no progress
	public SyncStatus() {
		this.message = null;
		this.statusCode = StatusCode.OK;
		this.processedCount = 0;
		this.totalToProcessCount = 0;
	}

	public StatusCode getStatusCode() { return statusCode; }
	public String getMessage() { return message; }
	
	public int getProcessedCount() { return processedCount; }
	public int getTotalToProcessCount() { return totalToProcessCount; }

	/**
	 * Statuses with the same code, message and counts are equal, so the Syncer drops repeats.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SyncStatus))
			return false;
		SyncStatus other = (SyncStatus)o;
		return statusCode == other.statusCode && java.util.Objects.equals(message, other.message)
			&& processedCount == other.processedCount && totalToProcessCount == other.totalToProcessCount;
	}

	@Override
	public int hashCode() {
		// Hashes the same four fields that equals compares, so equal statuses hash alike.
		return java.util.Objects.hash(statusCode, message, processedCount, totalToProcessCount);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(statusCode).append(": ");
		// Codes without a case, such as PAUSED, keep only the "CODE: " prefix. For example, new
		// SyncStatus(SYNCING, "x", 3, 10) prints "SYNCING: Syncing: x: Processed 3 of 10 changes".
		switch (statusCode) {
		case NOT_AUTHENTICATED:
			sb.append("Not authenticated");
			break;
		case IO_ERROR:
			sb.append("I/O Error");
			break;
		case OFFLINE:
			sb.append("Offline");
			break;
		case OUTDATED_SYNC_DATA:
			sb.append("Outdated sync data");
			break;
		case SYNCING:
			sb.append("Syncing");
			break;
		case OK:
			sb.append("OK");
			break;
		}
		if (!StringUtils.isEmpty(message)) {
			sb.append(": ").append(message);
		}
		// Progress appears when either count is positive, so "0 of 0" is left out.
		if (processedCount>0 || totalToProcessCount>0) {
			sb.append(": Processed ").append(processedCount).append(" of ").append(totalToProcessCount).append(" changes");
		}
		return sb.toString();
	}


}
