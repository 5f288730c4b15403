/*
 * Runs one Redis command for a namespaced key on the cluster node that owns it. The constructor
 * pairs a byte[] or String key with the matching executor type. execute() routes the key to a Slot
 * and stores it. It then runs the command on the slot's master, or, while the slot is migrating,
 * tries an update-only call on the source and falls back to a full call on the migration target.
 */
package com.lorsavia.framework.fusion.persistent.cluster;

import com.lorsavia.framework.fusion.persistent.cluster.route.RedisConnectionPool;
import com.lorsavia.framework.fusion.persistent.cluster.route.Slot;

import java.net.InetAddress;

import redis.clients.jedis.Jedis;
import redis.clients.util.Pool;

/**
 * 分布式Redis单个命令执行环境
 */
public class CmdExecuteEnv {
	/**
	 * Executor for byte[] keys; executeUpdateOnly throws NothingToUpdateButNopException when the
	 * source node has nothing to change, which sends the command to the migration target.
	 */
	public static interface BinaryCmdExecutor {
		public Object execute(Jedis jedis, byte[] key, Object value);
		public Object executeUpdateOnly(Jedis jedis, ScriptManager scriptManager,
				byte[] key, Object value)
				throws NothingToUpdateButNopException, PersistentRedisClusterException;
	}
	
	/**
	 * String-key counterpart of BinaryCmdExecutor, with the same fallback contract for
	 * executeUpdateOnly.
	 */
	public static interface StringCmdExecutor {
		public Object execute(Jedis jedis, String key, Object value);
		public Object executeUpdateOnly(Jedis jedis, ScriptManager scriptManager,
				String key, Object value)
				throws NothingToUpdateButNopException;
	}
	
	private String nameSpace;
	private PersistentRedis pr;
	
	/**
	 * Chooses which key/executor pair is used; the other pair stays null.
	 */
	private boolean isBin;
	private BinaryCmdExecutor binExe;
	private byte[] binKey;
	
	private String strKey;
	private StringCmdExecutor strExe;
	
	private Object value;
	
	/**
	 * Set by execute() before either helper runs; the helpers read it and do no routing of their
	 * own.
	 */
	private Slot slot;
	
	public CmdExecuteEnv(PersistentRedis pr, Object executor, String nameSpace, Object key, Object value)
			throws PersistentRedisClusterException {
		this.pr = pr;
		this.nameSpace = nameSpace;
		this.value = value;
		// Key and executor must be of the same kind; a null key or a mismatched pair, such as a
		// String key with a BinaryCmdExecutor, falls through to the exception.
		if ((key instanceof byte[]) &&
				(executor instanceof BinaryCmdExecutor)) {
			this.isBin = true;
			this.binKey = (byte[])key;
			this.binExe = (BinaryCmdExecutor)executor;
		} else if ((key instanceof String) &&
					(executor instanceof StringCmdExecutor)) {
			this.isBin = false;
			this.strKey = (String)key;
			this.strExe = (StringCmdExecutor)executor;
		} else {
			throw new PersistentRedisClusterException("Can not execute command: cmd = " + executor +
					", key = " + key + ", value = " + value);
		}
	}
	
	/**
	 * Runs the command on the slot's master, using the pool looked up by master IP, port and DB
	 * index.
	 */
	private Object exeCmdNotMigrating() throws PersistentRedisClusterException {
		Object result = null;
		RedisConnectionPool rp =
				pr.getRedisConnectionPool(slot.getMasterIP(), slot.getMasterPort(), slot.getDBIndex());
		Pool<Jedis> jedisPool = rp.getJedisPool();
		if (jedisPool != null) {
			Jedis jedis = null;
			boolean broken = false;
			try {
				jedis = jedisPool.getResource();
				if (jedis == null) {
					throw new PersistentRedisClusterException("Get redis connection failed");
				}
				// A pooled connection may be on another DB, so the slot's DB is selected before
				// use.
				if (slot.getDBIndex() != jedis.getDB().intValue()) {
					jedis.select(slot.getDBIndex());
				}
				if (isBin) {
					// The executor receives the physical key built from the namespace and the
					// logical key, not the key passed to the constructor.
					result = binExe.execute(jedis, PhysicalKey.binaryPhysicalKey(nameSpace, binKey), value);
				} else {
					result = strExe.execute(jedis, PhysicalKey.strPhysicalKey(nameSpace, strKey), value);
				}
			} catch (Exception e) {
				// A failed connection goes back as broken, and the flag stops finally from also
				// returning it as healthy.
				if (jedis != null) {
					jedisPool.returnBrokenResource(jedis);
				}
				broken = true;
				throw e;
			} finally {
				if (jedis != null && !broken) {
					jedisPool.returnResource(jedis);
				}
			}
		} else {
			throw new PersistentRedisClusterException("Get jedis pool failed");
		}
		return result;
	}
	
	/**
	 * Tries the command as update-only on the migration source; if there is nothing to update
	 * there, the full command runs on the migration target instead.
	 */
	private Object exeCmdMigrating() throws PersistentRedisClusterException {
		Object result = null;
		RedisConnectionPool rp =
				pr.getRedisConnectionPool(slot.getMasterIP(), slot.getMasterPort(), slot.getDBIndex());
		Pool<Jedis> jp = rp.getJedisPool();
		ScriptManager sm = rp.getScriptManager();
		Jedis jedis = null;
		boolean broken = false;
		if (jp != null) {
			try {
				jedis = jp.getResource();
				if (jedis == null) {
					throw new PersistentRedisClusterException("Get redis conn of migrate from failed");
				}
				if (slot.getDBIndex() != jedis.getDB().intValue()) {
					jedis.select(slot.getDBIndex());
				}
				try {
					if (isBin) {
						// The source pool's ScriptManager is passed so the executor can run its
						// update-only logic on that node.
						result = binExe.executeUpdateOnly(jedis, sm, PhysicalKey.binaryPhysicalKey(nameSpace, binKey), value);
					} else {
						result = strExe.executeUpdateOnly(jedis, sm, PhysicalKey.strPhysicalKey(nameSpace, strKey), value);
					}
				} catch (NothingToUpdateButNopException noUp) {
					// 应该migrate数据到对面
					if (jedis != null && !broken) {
						jp.returnResource(jedis);
					}
					// Cleared so that if getting the target pool or connection fails, catch and
					// finally do not release the already returned source connection again.
					jedis = null;

					rp = pr.getRedisConnectionPool(slot.getMigToIP(), slot.getMigToPort(), slot.getMigToDB());
					// jp now refers to the target pool, so the outer catch and finally release the
					// target connection to the pool it came from.
					jp = rp.getJedisPool();
					if (jp == null) {
						throw new PersistentRedisClusterException("Get jedis pool of migrate to failed");
					}

					jedis = jp.getResource();
					if (jedis == null) {
						throw new PersistentRedisClusterException("Get redis conn of migrate to failed");
					}
					if (slot.getMigToDB() != jedis.getDB().intValue()) {
						jedis.select(slot.getMigToDB());
					}

					if (isBin) {
						result = binExe.execute(jedis, PhysicalKey.binaryPhysicalKey(nameSpace, binKey), value);
					} else {
						result = strExe.execute(jedis, PhysicalKey.strPhysicalKey(nameSpace, strKey), value);
					}
				}
			} catch (Exception e) {
				if (jedis != null) {
					jp.returnBrokenResource(jedis);
				}
				broken = true;
				throw e;
			} finally {
				if (jedis != null && !broken) {
					jp.returnResource(jedis);
				}
			}
		} else {
			throw new PersistentRedisClusterException("Get jedis pool of migrate from failed");
		}
		return result;
	}
	
	/**
	 * Routes the key, records the slot and dispatches by migration state; any failure is rethrown
	 * wrapped with the master address, plus the migration target when set.
	 */
	public Object execute() throws PersistentRedisClusterException {
		Object result = null;
		try {
			Slot slot = null;
			if (isBin) {
				slot = pr.getRoute().route(binKey);
			} else {
				slot = pr.getRoute().route(strKey);
			}
			if (slot == null) {
				throw new PersistentRedisClusterException("Route failed, isBin = " +
						isBin + ", new String(binKey) = " + (binKey == null ? null : new String(binKey)) +
						", strKey = " + strKey);
			}
			this.slot = slot;
			if (!slot.isMigrating()) {
				result = exeCmdNotMigrating();
			} else {
				result = exeCmdMigrating();
			}
		} catch (Exception e) {
			String addStr = null;
			try {
				// This reads the slot field, because the local slot is scoped to the try block.
				if (slot != null) {
					addStr = InetAddress.getByAddress(slot.getMasterIP()).toString() +
							":" + slot.getMasterPort();
					if (slot.getMigToIP() != null) {
						addStr += (" -> " + InetAddress.getByAddress(slot.getMigToIP()).toString() +
								":" + slot.getMigToPort());
					}
				}
			} catch (Exception ee) {
				// If formatting an address fails, that error is thrown instead of the command's
				// exception.
				throw new PersistentRedisClusterException(new Exception(ee));
			}
			
			throw new PersistentRedisClusterException("[" + addStr + "]", e);
		}
		return result;
	}
}
