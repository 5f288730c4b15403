/*
 * Checked exception thrown by the persistent Redis client for setup and command failures,
 * optionally wrapping a cause.
 */
package com.lorsavia.framework.fusion.persistent.cluster;

public class PersistentRedisClusterException extends Exception {
	public PersistentRedisClusterException(String msg) {
		super(msg);
	}
	
	public PersistentRedisClusterException(Exception e) {
		super(e);
	}
	
	public PersistentRedisClusterException(String msg, Exception e) {
		super(msg, e);
	}
}
