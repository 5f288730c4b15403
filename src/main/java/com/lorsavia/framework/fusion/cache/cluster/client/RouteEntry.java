package com.lorsavia.framework.fusion.cache.cluster.client;

import com.lorsavia.framework.fusion.cache.cluster.Config;
import com.lorsavia.framework.fusion.cache.cluster.Hash;

import redis.clients.jedis.Jedis;
import redis.clients.util.Pool;

/**
 * RouteEntry class: 每一个RouteEntry相当于一个slot group
 * <ul>
 * <li>每一个route entry 是一个用于数据分区的slot，覆盖一段hash区间 [start, end]
 * <li>落在每一个slot的key会被分配到该slot对应的route entry 所指向的相应的数据服务器上
 * <li>每一个 route entry记录该slot的位置后，还记录了与别的route entry的关系
 * （类似于二叉树的结构）
 * </ul>
 *
 */
public class RouteEntry {

	/**
	 * shared empty route table instance
	 */
	private static final RouteEntry EMPTY_ROUTE_TABLE = new RouteEntry();
	/**
	 * cache redis copy currently used
	 */
	private CacheRedis cache = null;

	/**
	 * the start hash key in the redis server (range in total hash)
	 */
	private long start = 0;
	/**
	 * the end hash key in the redis server (range in total hash)
	 */
	private long end = 0;
	/**
	 * current route table version
	 */
	private long ver = 0;

	/**
	 * the redis server IP address
	 */
	private String redisIP = null;

	/**
	 * the redis server port number
	 */
	private int redisPort = 0;

	/**
	 * Kept from the constructor; this class never reads it.
	 */
	private long redisTimeout = 0;

	private String redisID = null;

	/**
	 * Child holding ranges below start; together with high this forms a binary search tree over
	 * hash ranges.
	 */
	private RouteEntry low = null;

	/**
	 * Child holding ranges above end.
	 */
	private RouteEntry high = null;

	private Pool<Jedis> jedisPool = null;

	/**
	 * Cached script handle; it is null until first asked for, and a reload overwrites it.
	 */
	private String casKey = null;

	private String subsKey = null;

	/**
	 * @return the empty route table instance
	 */
	public static RouteEntry emptyRouteTable() {
		return EMPTY_ROUTE_TABLE;
	}

	/**
	 * The empty table has a null cache and null pool, so route() checks identity before hashing.
	 */
	private RouteEntry() {
		// only used for the empty route table instance
	}

	/**
	 * constructor
	 * 
	 * @param cache
	 * @param start
	 * @param end
	 * @param ver
	 * @param redisID
	 * @param redisIP
	 * @param redisPort
	 */
	public RouteEntry(CacheRedis cache, long start, long end, long ver, String redisID, String redisIP, int redisPort) {
		this(cache, start, end, ver, redisID, redisIP, redisPort, Config.REDIS_TIMEOUT);
	}

	/**
	 * constructor: opens the jedis pool of the redis server through cache
	 * 
	 * @param cache
	 * @param start
	 * @param end
	 * @param ver
	 * @param redisID
	 * @param redisIP
	 * @param redisPort
	 * @param timeout
	 */
	public RouteEntry(CacheRedis cache, long start, long end, long ver, String redisID, String redisIP, int redisPort, long timeout) {
		this.cache = cache;
		this.start = start;
		this.end = end;
		this.ver = ver;
		this.redisID = redisID;
		this.redisIP = redisIP;
		this.redisPort = redisPort;
		this.redisTimeout = timeout;
		// The cache must be non-null because a pool is opened at construction; timeout is not
		// passed to it.
		this.jedisPool = cache.openJedisPool(this.redisIP, this.redisPort);
		this.casKey = null;
		this.subsKey = null;
	}

	/**
	 * @return the redisIP
	 */
	public String getRedisIP() {
		return redisIP;
	}

	/**
	 * @return the redisID
	 */
	public String getRedisID() {
		return redisID;
	}

	/**
	 * @return the redisPort
	 */
	public int getRedisPort() {
		return redisPort;
	}

	/**
	 * @param redisPort
	 *            the redisPort to set
	 */
	public void setRedisPort(int redisPort) {
		this.redisPort = redisPort;
	}

	/**
	 * @return the ver
	 */
	public long getVer() {
		return ver;
	}

	/**
	 * @return the low
	 */
	public RouteEntry getLow() {
		return low;
	}

	/**
	 * @param low
	 *            the low to set
	 */
	public void setLow(RouteEntry low) {
		this.low = low;
	}

	/**
	 * @return the high
	 */
	public RouteEntry getHigh() {
		return high;
	}

	/**
	 * @param high
	 *            the high to set
	 */
	public void setHigh(RouteEntry high) {
		this.high = high;
	}

	/**
	 * @return the start
	 */
	public long getStart() {
		return start;
	}

	/**
	 * @return the end
	 */
	public long getEnd() {
		return end;
	}

	/**
	 * @return the jedisPool
	 */
	public Pool<Jedis> getJedisPool() {
		return jedisPool;
	}

	/**
	 * reload the script by setting casKey
	 */
	public void reloadCASScript() {
		// Concurrent callers may each load the script; the last assignment wins.
		this.casKey = this.cache.loadCASScript(jedisPool);
	}

	/**
	 * reload the script by setting subsKey
	 */
	public void reloadSubsScript(Jedis jedis) {
		this.subsKey = this.cache.loadSubsScript(jedis);
	}

	/**
	 * get the CAS key, if null, then reload the script
	 * 
	 * @return
	 */
	public String getCASKey() {
		// The check and reload are not atomic, so two threads may both reload; each stores the
		// value it loaded.
		if (this.casKey == null) {
			reloadCASScript();
		}
		return this.casKey;
	}
	
	/**
	 * get the Subsciption key, if null, then reload the script
	 *
	 * @return
	 */
	public String getSubsKey(Jedis jedis){
		if(this.subsKey == null){
			reloadSubsScript(jedis);
		}
		return this.subsKey;
	}

	/**
	 * route the hash to next hierarchical route table
	 * 
	 * @param keyHash
	 * @return the route entry whose range contains keyHash, or null if none
	 */
	private RouteEntry route(long keyHash) {
		// Both bounds are inclusive, so neighbouring entries must not overlap or the first one met
		// wins.
		if (keyHash >= start && keyHash <= end) {
			return this;
		}
		if (keyHash < start && low != null) {
			return low.route(keyHash);
		}
		if (keyHash > end && high != null) {
			return high.route(keyHash);
		}
		// Null means the hash falls in a gap with no covering entry; callers must handle this.
		return null;
	}

	/**
	 * route a binary key into
	 * 
	 * @param logKeyBin
	 * @return
	 */
	public RouteEntry route(byte[] logKeyBin) {
		// Identity check, so only the shared instance is treated as empty.
		if (this == EMPTY_ROUTE_TABLE) {
			return null;
		}
		long keyHash = Hash.hash(logKeyBin);
		return route(keyHash);
	}

	/**
	 * route a string key into
	 * 
	 * @param logKey
	 * @return
	 */
	public RouteEntry route(String logKey) {
		if (this == EMPTY_ROUTE_TABLE) {
			return null;
		}
		long keyHash = Hash.hash(logKey);
		return route(keyHash);
	}
}
