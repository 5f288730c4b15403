/*
 * Runs a periodic health probe from one client against the Redis instances of a cluster, either
 * those ZooKeeper lists as running or those it lists as down, depending on the check type. Each
 * round sleeps the interval, fetches the instance list, and then handles each instance in turn: it
 * reads this client's health counter from ZooKeeper, pings the instance through a pooled
 * connection, adjusts the counter and writes it back. The loop repeats until setFinished(true) is
 * seen, which takes effect only after the current sleep and round.
 */
package com.lorsavia.framework.fusion.cache.cluster.monitor;

import com.lorsavia.framework.fusion.cache.cluster.Config;
import com.lorsavia.framework.fusion.cache.cluster.client.RedisConnectionPools;
import com.lorsavia.framework.fusion.cache.cluster.zk.Instance;
import com.lorsavia.framework.fusion.cache.cluster.zk.ZKService;
import com.lorsavia.framework.log.ILog;
import com.lorsavia.framework.log.LogFactory;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.util.Pool;

import zc.log.LoggerDev;

public class CheckThread extends Thread {

	public enum CheckType {
		RUNNING_INSTANCES,
		DOWN_INSTANCES
	}

	private static final ILog logger = LogFactory
			.getLog(CheckThread.class);

	private String clusterName;
	private ZKService zk;
	private UUID clientID;
	/**
	 * One lock object per instance ID, created on first use, so two checks of the same instance
	 * never run at once.
	 */
	private HashMap<String, Object> checkSyncers;
	private long interval;
	private CheckType type;
	/**
	 * Volatile so that a flag set from another thread is seen by the run loop.
	 */
	private volatile boolean finished;

	public CheckThread(UUID clientID, String clusterName, ZKService zk, CheckType type, long interval) {
		this.clusterName = clusterName;
		this.zk = zk;
		this.clientID = clientID;
		this.checkSyncers = new HashMap<String, Object>();
		this.interval = interval;
		this.type = type;
		this.finished = false;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	private Object getCheckSyncer(Instance in) {
		Object syn = checkSyncers.get(in.getID());
		if (syn == null) {
			syn = new Object();
			checkSyncers.put(in.getID(), syn);
		}
		return syn;
	}

	/**
	 * The counter tracks consecutive results from this client. A PONG resets a negative count to 0
	 * and otherwise adds one; a bad reply or connection error resets a positive count to 0 and
	 * otherwise subtracts one. For example, from -2 three PONGs give 0, 1, 2, and from 3 two
	 * failures give 0, -1.
	 */
	private void checkInstance(Instance in) throws Exception {
		Object syn = getCheckSyncer(in);
		synchronized (syn) {
			int health = zk.getHealth(clusterName, in.getID(), clientID.toString());
			Pool<Jedis> jp = RedisConnectionPools.openJedisPool(in.getIP(), in.getPort(), Config.REDIS_MAX_ACTIVE, Config.REDIS_MAX_IDLE, 1000L, 1000L);
			Jedis jedis = null;
			boolean broken = false;
			try {
				jedis = jp.getResource();
				// If no connection is obtained, the health value is written back unchanged.
				if (jedis != null) {
					String response = jedis.ping();
					if (response.equals("PONG")) {
						if (health < 0) {
							health = 0;
						} else {
							health++;
						}
					} else {
						if (health > 0) {
							health = 0;
						} else {
							health--;
						}
					}
				}
			} catch (JedisConnectionException e) {
				if (health > 0) {
					health = 0;
				} else {
					health--;
				}
				if (jedis != null) {
					jp.returnBrokenResource(jedis);
				}
				// Marks the connection as already handed back as broken, so the finally block does
				// not return it a second time.
				broken = true;
			} finally {
				if (jedis != null) {
					if (!broken) {
						jp.returnResource(jedis);
					}
				}
			}
			// A failed ZooKeeper write is only logged, so the round goes on to the next instance.
			try {
				zk.setHealth(clusterName, in.getID(), clientID.toString(), health);
			} catch (Throwable t) {
				logger.error("Update health record to zk failed", t);
			}
		}
	}

	@Override
	public void run() {
		while (!isFinished()) {
			try {
				// Sleeping first means the first probe happens one interval after the thread
				// starts.
				Thread.sleep(interval);
				List<Instance> ins = null;
				if (type == CheckType.RUNNING_INSTANCES) {
					ins = zk.getInstances(clusterName);
				} else {
					ins = zk.getDownInstances(clusterName);
				}

				for (int i=0; i<ins.size(); i++) {
					Instance in = ins.get(i);
					this.checkInstance(in);
				}
			} catch (Exception e) {
				LoggerDev.logException(e);
			}
		}
	}

}
