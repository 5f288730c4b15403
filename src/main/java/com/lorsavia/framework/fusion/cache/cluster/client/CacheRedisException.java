/*
 * Checked exception for the cache client that carries a message, a cause or both, each handed
 * unchanged to Exception.
 */
package com.lorsavia.framework.fusion.cache.cluster.client;

public class CacheRedisException extends Exception {
	public CacheRedisException(String msg) {
		super(msg);
	}
		
	public CacheRedisException(Exception e) {
		super(e);
	}
	
	public CacheRedisException(String msg, Exception e) {
		super(msg, e);
	}
}
