/*
 * Checks that CacheRedis.destory undoes what init started. It uses a ZooKeeper TestingServer and a
 * redis-server on port 7230 to build a one-instance cluster and tracks the CheckThread and
 * DecideThread instances init adds. After destory it expects the pool closed, reads to return
 * null, those threads ended and no monitor stats left in ZooKeeper.
 */
package com.lorsavia.framework.fusion.cache.cluster.client;

import static org.junit.Assert.*;

import com.lorsavia.framework.fusion.TestRedis;
import com.lorsavia.framework.fusion.cache.cluster.mgr.ClusterManager;
import com.lorsavia.framework.fusion.cache.cluster.monitor.CheckThread;
import com.lorsavia.framework.fusion.cache.cluster.monitor.DecideThread;
import com.lorsavia.framework.fusion.cache.cluster.zk.ZKService;
import com.netflix.curator.test.TestingServer;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.util.Pool;

/**
 * CacheRedis.destory stops the monitor threads and closes the Redis pools (all pools of the JVM,
 * hence a class and a redis port of its own).
 */
public class CacheRedisDestoryTest {

	private static Set<Thread> monitorThreads() {
		Set<Thread> result = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if ((t instanceof CheckThread || t instanceof DecideThread) && t.isAlive())
				result.add(t);
		return result;
	}

	@Test
	public void destoryStopsMonitorAndPools() throws Exception {
		TestingServer server = new TestingServer();
		TestRedis redis = new TestRedis(7230).start();
		ZKService zk = new ZKService(server.getConnectString());
		try {
			zk.init();
			ClusterManager man = new ClusterManager(zk);
			man.createCluster("des");
			man.addInstanceAndAllocateSlots("des", "127.0.0.1", 7230);
			CacheRedis cr = new CacheRedis(server.getConnectString(), "des", 2000, 200);
			// Monitor threads already running in the JVM are recorded first, so only threads
			// started by this client's init are counted.
			Set<Thread> others = monitorThreads();
			cr.init();
			assertEquals("OK", cr.set("ns", "k", "v"));
			Set<Thread> ours = monitorThreads();
			ours.removeAll(others);
			assertEquals(4, ours.size());
			Pool<Jedis> pool = cr.route("k").getJedisPool();

			cr.destory();
			assertTrue(pool.isClosed());
			// After destory a read returns null rather than throwing.
			assertNull(cr.get("ns", "k"));
			// retainAll keeps only the client's threads that are still alive, so an empty set
			// means every one of them has ended.
			ours.retainAll(monitorThreads());
			assertTrue(ours.isEmpty());
			assertTrue(man.getMonitorStatsOfInstance("des", "127.0.0.1", 7230).isEmpty());
		} finally {
			// Runs even when an assertion fails, closing the ZooKeeper client before the server
			// and stopping redis last.
			zk.destory();
			server.close();
			redis.stop();
		}
	}
}
