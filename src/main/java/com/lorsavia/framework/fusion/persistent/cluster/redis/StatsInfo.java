/*
 * Parses the text of a Redis INFO stats section into typed fields, one "key:value" line at a time,
 * and derives a keyspace hit rate from the hit and miss counters. Instances come only from parse,
 * since the constructor is private; any key missing from the text leaves its field null for
 * BigInteger and String fields, or zero for primitive ones. The setters let callers overwrite
 * parsed values afterwards. getKeyspaceHitRate reads keyspaceHits and keyspaceMisses, so it needs
 * both keys to have been present in the parsed text.
 */
package com.lorsavia.framework.fusion.persistent.cluster.redis;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.Scanner;

/**
 * Values from the stats section of the Redis INFO command.
 */
public class StatsInfo {

	/**
	 * BigInteger accepts any number of digits, so these counters parse without overflow even past
	 * the long range.
	 */
	private BigInteger totalConnectionsReceived;
	private BigInteger totalCommandsProcessed;
	private int instantaneousOpsPerSec;
	private BigInteger totalNetInputBytes;
	private BigInteger totalNetOutputBytes;
	private double instantaneousInputKBPS;
	private double instantaneousOutputKBPS;
	private long rejectedConnections;
	/**
	 * The three sync counters are kept as the raw text after the colon and are never converted to
	 * numbers.
	 */
	private String syncFull;
	private String syncPartialOK;
	private String syncPartialErr;
	private BigInteger expiredKeys;
	private BigInteger evicted_keys;
	private BigInteger keyspaceHits;
	private BigInteger keyspaceMisses;
	private int pubsubChannels;
	private int pubsubPatterns;
	private BigInteger latestForkUsec;
	private int migrateCachedSockets;


	
	/**
	 * Private so that parse is the only way to obtain an instance.
	 */
	private StatsInfo() {	}
	
	public static StatsInfo parse(String section) {
		StatsInfo result = new StatsInfo();
		
		Scanner scanner = new Scanner(section);
		String ln = null;
		
		// hasNext skips whitespace, so trailing blank lines end the loop instead of being read as
		// empty lines.
		while(scanner.hasNext()) {
			ln = scanner.nextLine();
			// Section headers such as "# Stats" and blank lines have no colon and are skipped.
			if (!ln.contains(":"))
				continue;
			
			// Only the text between the first and second colon becomes the value. A line such as
			// "key:" splits into a single part, so reading parts[1] for a known key would throw
			// ArrayIndexOutOfBoundsException.
			String[] parts = ln.split(":");
			// Unknown keys reach default and are ignored. Any malformed number for a known key
			// throws NumberFormatException out of parse, and no partial result is returned.
			switch(parts[0]) {
			case "total_connections_received":
				result.totalConnectionsReceived = new BigInteger(parts[1]);
				break;
			case "total_commands_processed":
				result.totalCommandsProcessed = new BigInteger(parts[1]);
				break;
			case "instantaneous_ops_per_sec":
				// Integer.parseInt rejects values above 2147483647, unlike the BigInteger fields.
				result.instantaneousOpsPerSec = Integer.parseInt(parts[1]);
				break;
			case "total_net_input_bytes":
				result.totalNetInputBytes = new BigInteger(parts[1]);
				break;
			case "total_net_output_bytes":
				result.totalNetOutputBytes = new BigInteger(parts[1]);
				break;
			case "instantaneous_input_kbps":
				// Rates can be fractional, for example "1.25", hence the double fields.
				result.instantaneousInputKBPS = Double.parseDouble(parts[1]);
				break;
			case "instantaneous_output_kbps":
				result.instantaneousOutputKBPS = Double.parseDouble(parts[1]);
				break;
			case "rejected_connections":
				result.rejectedConnections = Long.parseLong(parts[1]);
				break;
			case "sync_full":
				result.syncFull = parts[1];
				break;
			case "sync_partial_ok":
				result.syncPartialOK = parts[1];
				break;
			case "sync_partial_err":
				result.syncPartialErr = parts[1];
				break;
			case "expired_keys":
				result.expiredKeys = new BigInteger(parts[1]);
				break;
			case "evicted_keys":
				result.evicted_keys = new BigInteger(parts[1]);
				break;
			case "keyspace_hits":
				result.keyspaceHits = new BigInteger(parts[1]);
				break;
			case "keyspace_misses":
				result.keyspaceMisses = new BigInteger(parts[1]);
				break;
			case "pubsub_channels":
				result.pubsubChannels = Integer.parseInt(parts[1]);
				break;
			case "pubsub_patterns":
				result.pubsubPatterns = Integer.parseInt(parts[1]);
				break;
			case "latest_fork_usec":
				result.latestForkUsec = new BigInteger(parts[1]);
				break;
			case "migrate_cached_sockets":
				result.migrateCachedSockets = Integer.parseInt(parts[1]);
				break;
			default:
				break;
			}
		}
		
		// Scanner reads from a String, so closing it releases no I/O resource.
		scanner.close();
		return result;
	}
	
	/**
	 * Returns hits / (hits + misses). For example, 3 hits and 1 miss give 3 / 4 = 0.75. When both
	 * are zero it returns 0 instead of dividing by zero. DECIMAL64 rounds to 16 digits, so
	 * quotients that never terminate, such as 1/3, do not throw the ArithmeticException an exact
	 * BigDecimal divide would. A null counter causes a NullPointerException.
	 */
	public double getKeyspaceHitRate() {
		if (keyspaceHits.equals(BigInteger.ZERO) && keyspaceMisses.equals(BigInteger.ZERO)) {
			return 0d;
		}
		
		return new BigDecimal(keyspaceHits).divide(new BigDecimal(keyspaceHits.add(keyspaceMisses)), 
				MathContext.DECIMAL64).doubleValue();
	}

	public BigInteger getTotalConnectionsReceived() {
		return totalConnectionsReceived;
	}

	public void setTotalConnectionsReceived(BigInteger totalConnectionsReceived) {
		this.totalConnectionsReceived = totalConnectionsReceived;
	}

	public BigInteger getTotalCommandsProcessed() {
		return totalCommandsProcessed;
	}

	public void setTotalCommandsProcessed(BigInteger totalCommandsProcessed) {
		this.totalCommandsProcessed = totalCommandsProcessed;
	}

	public int getInstantaneousOpsPerSec() {
		return instantaneousOpsPerSec;
	}

	public void setInstantaneousOpsPerSec(int instantaneousOpsPerSec) {
		this.instantaneousOpsPerSec = instantaneousOpsPerSec;
	}

	public BigInteger getTotalNetInputBytes() {
		return totalNetInputBytes;
	}

	public void setTotalNetInputBytes(BigInteger totalNetInputBytes) {
		this.totalNetInputBytes = totalNetInputBytes;
	}

	public BigInteger getTotalNetOutputBytes() {
		return totalNetOutputBytes;
	}

	public void setTotalNetOutputBytes(BigInteger totalNetOutputBytes) {
		this.totalNetOutputBytes = totalNetOutputBytes;
	}

	public double getInstantaneousInputKBPS() {
		return instantaneousInputKBPS;
	}

	public void setInstantaneousInputKBPS(double instantaneousInputKBPS) {
		this.instantaneousInputKBPS = instantaneousInputKBPS;
	}

	public double getInstantaneousOutputKBPS() {
		return instantaneousOutputKBPS;
	}

	public void setInstantaneousOutputKBPS(double instantaneousOutputKBPS) {
		this.instantaneousOutputKBPS = instantaneousOutputKBPS;
	}

	public long getRejectedConnections() {
		return rejectedConnections;
	}

	public void setRejectedConnections(long rejectedConnections) {
		this.rejectedConnections = rejectedConnections;
	}

	public String getSyncFull() {
		return syncFull;
	}

	public void setSyncFull(String syncFull) {
		this.syncFull = syncFull;
	}

	public String getSyncPartialOK() {
		return syncPartialOK;
	}

	public void setSyncPartialOK(String syncPartialOK) {
		this.syncPartialOK = syncPartialOK;
	}

	public String getSyncPartialErr() {
		return syncPartialErr;
	}

	public void setSyncPartialErr(String syncPartialErr) {
		this.syncPartialErr = syncPartialErr;
	}

	public BigInteger getExpiredKeys() {
		return expiredKeys;
	}

	public void setExpiredKeys(BigInteger expiredKeys) {
		this.expiredKeys = expiredKeys;
	}

	public BigInteger getEvicted_keys() {
		return evicted_keys;
	}

	public void setEvicted_keys(BigInteger evicted_keys) {
		this.evicted_keys = evicted_keys;
	}

	public BigInteger getKeyspaceHits() {
		return keyspaceHits;
	}

	public void setKeyspaceHits(BigInteger keyspaceHits) {
		this.keyspaceHits = keyspaceHits;
	}

	public BigInteger getKeyspaceMisses() {
		return keyspaceMisses;
	}

	public void setKeyspaceMisses(BigInteger keyspaceMisses) {
		this.keyspaceMisses = keyspaceMisses;
	}

	public int getPubsubChannels() {
		return pubsubChannels;
	}

	public void setPubsubChannels(int pubsubChannels) {
		this.pubsubChannels = pubsubChannels;
	}

	public int getPubsubPatterns() {
		return pubsubPatterns;
	}

	public void setPubsubPatterns(int pubsubPatterns) {
		this.pubsubPatterns = pubsubPatterns;
	}

	public BigInteger getLatestForkUsec() {
		return latestForkUsec;
	}

	public void setLatestForkUsec(BigInteger latestForkUsec) {
		this.latestForkUsec = latestForkUsec;
	}

	public int getMigrateCachedSockets() {
		return migrateCachedSockets;
	}

	public void setMigrateCachedSockets(int migrateCachedSockets) {
		this.migrateCachedSockets = migrateCachedSockets;
	}
	
}
