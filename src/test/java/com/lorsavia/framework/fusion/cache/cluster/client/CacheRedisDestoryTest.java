package com.lorsavia.framework.fusion.cache.cluster.client;

import static org.junit.Assert.*;

import com.lorsavia.framework.fusion.TestRedis;
import com.lorsavia.framework.fusion.cache.cluster.mgr.ClusterManager;
import com.lorsavia.framework.fusion.cache.cluster.monitor.CheckThread;
import com.lorsavia.framework.fusion.cache.cluster.monitor.DecideThread;
import com.lorsavia.framework.fusion.cache.cluster.zk.ZKService;
import com.netflix.curator.test.TestingServer;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.util.Pool;

/**
 * CacheRedis.destory stops the monitor threads and closes the Redis pools (all pools of the JVM,
 * hence a class and a redis port of its own).
 */
public class CacheRedisDestoryTest {

	private static int monitorThreads() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if ((t instanceof CheckThread || t instanceof DecideThread) && t.isAlive())
				n++;
		return n;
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
			cr.init();
			assertEquals("OK", cr.set("ns", "k", "v"));
			assertEquals(4, monitorThreads());
			Pool<Jedis> pool = cr.route("k").getJedisPool();

			cr.destory();
			assertTrue(pool.isClosed());
			assertNull(cr.get("ns", "k"));
			assertEquals(0, monitorThreads());
			assertTrue(man.getMonitorStatsOfInstance("des", "127.0.0.1", 7230).isEmpty());
		} finally {
			zk.destory();
			server.close();
			redis.stop();
		}
	}
}
