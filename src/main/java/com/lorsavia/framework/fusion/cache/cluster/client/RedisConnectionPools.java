package com.lorsavia.framework.fusion.cache.cluster.client;

import com.lorsavia.framework.fusion.cache.cluster.intercept.InterceptedJedisPool;

import java.util.HashMap;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.Jedis;
import redis.clients.util.Pool;

public class RedisConnectionPools {
	// HashMap to contain all connections to redis servers.
	// Key is in the format of host:port:readtimeout:writetimeout
	private static HashMap<String, Pool<Jedis>> jedisPools = new HashMap<String, Pool<Jedis>>();
	
	/**
	 * Pools are shared per host:port:readTimeout:writeTimeout; synchronized keeps two callers from
	 * creating duplicate pools for one key.
	 */
	public static synchronized Pool<Jedis> openJedisPool(String ip, int port, int maxActive, int maxIdle, long readTimeoutMill, long writeTimeoutMill) {
		Pool<Jedis> jedisPool = null;
		if ((jedisPool = jedisPools.get(new StringBuilder(String.valueOf(ip)).append(":").append(port).append(":")
				.append(readTimeoutMill).append(":")
				.append(writeTimeoutMill).toString())) == null) {
			GenericObjectPoolConfig jedisPoolConfig = new GenericObjectPoolConfig();
			// The write timeout is used as the longest wait for a free connection from the pool.
			jedisPoolConfig.setMaxWaitMillis(writeTimeoutMill);
			jedisPoolConfig.setMaxTotal(maxActive);
			jedisPoolConfig.setMaxIdle(maxIdle);
			// open one pool
			jedisPool = new InterceptedJedisPool(jedisPoolConfig, ip, port, (int) readTimeoutMill, null, 0, null);
			jedisPools.put(new StringBuilder(String.valueOf(ip)).append(":").append(port).append(":")
					.append(readTimeoutMill).append(":")
					.append(writeTimeoutMill).toString(), jedisPool);
		}
		return jedisPool;
	}

	public static synchronized void destroy() {
		// Destroyed pools leave the map, so a later open with the same key opens a new pool.
		Pool<Jedis>[] jedisPoolsArr = jedisPools.values().toArray(new InterceptedJedisPool[jedisPools.size()]);
		for (int i = 0; i < jedisPoolsArr.length; i++) {
			((InterceptedJedisPool) jedisPoolsArr[i]).destroy();
		}
		jedisPools.clear();
	}	
}
