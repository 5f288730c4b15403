/*
 * Keeps one shared pool per host address, port and database in a static map guarded by a single
 * lock. The first request for a key builds an InterceptedJedisPool from the given limits and loads
 * scripts into it through ScriptManager. Later requests with the same key get the cached instance,
 * and their pool and timeout arguments are ignored.
 */
package com.lorsavia.framework.fusion.persistent.cluster.route;

import com.lorsavia.framework.fusion.persistent.cluster.ScriptManager;
import com.lorsavia.framework.fusion.persistent.cluster.intercept.InterceptedJedisPool;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.Jedis;
import redis.clients.util.Pool;

public class RedisConnectionPool {
	
	private ScriptManager sm;
	private Pool<Jedis> jedisPool;
	
	private static HashMap<String, RedisConnectionPool> redisPools = new HashMap<String, RedisConnectionPool>();
	private static final Object syn = new Object();
	
	public static RedisConnectionPool getRedisConnPool(byte[] ip, int port, int db, int maxTotal, int maxIdle, int minIdle, 
			long readTimeoutMill, long writeTimeoutMill) throws UnknownHostException {
		// getByAddress does no name lookup. It throws UnknownHostException unless the array holds
		// 4 or 16 bytes.
		InetAddress add = InetAddress.getByAddress(ip);
		
		String key = add.getHostAddress() + ":" + port + ":" + db;
		
		RedisConnectionPool redisConnectionPool = null;
		
		// Lookup and insert happen under one lock, so concurrent callers for the same key share
		// one pool. Script loading also runs under this lock, so every other caller waits until it
		// finishes.
		synchronized (syn) {
			redisConnectionPool = redisPools.get(key);
			if (redisConnectionPool == null) {
				GenericObjectPoolConfig jedisPoolConfig = new GenericObjectPoolConfig();
				// The longest wait for a free connection is taken from the write timeout.
				jedisPoolConfig.setMaxWaitMillis(writeTimeoutMill);
				jedisPoolConfig.setMaxTotal(maxTotal);
				jedisPoolConfig.setMaxIdle(maxIdle);
				jedisPoolConfig.setMinIdle(minIdle);
				
				Pool<Jedis> jedisPool = new InterceptedJedisPool(jedisPoolConfig, 
						InetAddress.getByAddress(ip).getHostAddress(), port, 
						(int) readTimeoutMill, null, db, null);
				// Scripts are loaded once per pool, before the pool is published in the map.
				ScriptManager sm = ScriptManager.loadScripts(jedisPool);
				
				redisConnectionPool = new RedisConnectionPool(jedisPool, sm);
				
				redisPools.put(key, redisConnectionPool);
			}
		}
		
		return redisConnectionPool;
	}
	
	private RedisConnectionPool(Pool<Jedis> jedisPool, ScriptManager sm) {
		this.sm = sm;
		this.jedisPool = jedisPool;
	}

	public ScriptManager getScriptManager() {
		return sm;
	}

	public Pool<Jedis> getJedisPool() {
		return jedisPool;
	}

}
