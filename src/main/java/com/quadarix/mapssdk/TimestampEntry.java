/*
 * Pairs a key with a millisecond timestamp and keeps a formatted copy made once at construction.
 */
package com.quadarix.mapssdk;

final class TimestampEntry {
	String key;
	long timestampMs;
	String formattedTimestamp;

	public TimestampEntry(String key, long timestampMs) {
		this.key = key;
		this.timestampMs = timestampMs;
		// Converts milliseconds to whole seconds before formatting, e.g. 1500 ms becomes 1.
		formattedTimestamp = DateUtils.formatDate(timestampMs / 1000L);
	}

	@Override
	public final String toString() {
		return super.toString();
	}
}
