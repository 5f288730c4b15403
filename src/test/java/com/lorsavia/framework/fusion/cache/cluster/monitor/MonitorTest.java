/*
 * Builds cluster "mon" on 7220 and 7221 and stops the 7221 server. The test then waits for each
 * step in turn: this client's health record for it falls below -3, ZooKeeper lists it as down with
 * every slot on 7220, and the client's route follows. Restarting the server must bring the
 * instance back with slots and a positive health. await polls every 100 ms for up to 20 seconds,
 * which leaves room for many 300 ms monitor rounds.
 */
package com.lorsavia.framework.fusion.cache.cluster.monitor;

import static org.junit.Assert.*;

import com.lorsavia.framework.fusion.TestRedis;
import com.lorsavia.framework.fusion.cache.cluster.client.CacheRedis;
import com.lorsavia.framework.fusion.cache.cluster.mgr.ClusterInfo;
import com.lorsavia.framework.fusion.cache.cluster.mgr.ClusterManager;
import com.lorsavia.framework.fusion.cache.cluster.zk.Instance;
import com.lorsavia.framework.fusion.cache.cluster.zk.MonitorStat;
import com.lorsavia.framework.fusion.cache.cluster.zk.Slot;
import com.lorsavia.framework.fusion.cache.cluster.zk.ZKService;
import com.netflix.curator.test.TestingServer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.*;

/**
 * The monitor of a running CacheRedis (checks every 300 ms) takes a stopped redis-server out of
 * its cluster and brings it back once it answers again.
 */
public class MonitorTest {
	private static final String IP = "127.0.0.1", C = "mon";
	private static TestingServer server;
	private static ZKService zk;
	private static ClusterManager man;
	private static TestRedis a, b;
	private static CacheRedis cr;

	@BeforeClass
	public static void setUp() throws Exception {
		server = new TestingServer();
		zk = new ZKService(server.getConnectString());
		zk.init();
		man = new ClusterManager(zk);
		a = new TestRedis(7220).start();
		b = new TestRedis(7221).start();
		man.createCluster(C);
		man.addInstanceAndAllocateSlots(C, IP, 7220);
		man.addInstanceAndAllocateSlots(C, IP, 7221);
		cr = new CacheRedis(server.getConnectString(), C, 2000, 300);
		cr.init();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		cr.destory();
		zk.destory();
		server.close();
		a.stop();
		b.stop();
	}

	private static void await(String what, Callable<Boolean> cond) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (!cond.call()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(100);
		}
	}

	/** This client's health record for the instance on b's port, 0 while there is none. */
	private static int healthOfB() {
		// null while the monitor has written no record for this instance.
		List<MonitorStat> stats = man.getMonitorStatsOfInstance(C, IP, 7221);
		for (MonitorStat s : stats == null ? Collections.<MonitorStat>emptyList() : stats)
			if (s.getId().equals(cr.getID().toString()))
				return s.getHealth();
		return 0;
	}

	/**
	 * True when every slot belongs to id, and also when there are no slots.
	 */
	private static boolean allSlotsOn(ClusterInfo info, String id) {
		for (Slot s : info.getAllSlots())
			if (!s.getInstanceID().equals(id))
				return false;
		return true;
	}

	@Test
	public void stoppedInstanceIsExcludedAndRaised() throws Exception {
		final String idA = Instance.ipPortID(IP, 7220), idB = Instance.ipPortID(IP, 7221);
		String key = "k";
		// Tries "k", "k0", "k1", ... until one routes to 7221.
		for (int i = 0; cr.route(key).getRedisPort() != 7221; i++)
			key = "k" + i;
		final String k = key;
		assertEquals("OK", cr.set("ns", k, "v"));
		await("positive health", () -> healthOfB() > 0);

		b.stop();
		// With b stopped, a read of its key gives null rather than throwing, before the monitor
		// has moved anything.
		assertNull(cr.get("ns", k));
		await("health below -3", () -> healthOfB() < -3);
		await("b moved to the downs", () -> {
			ClusterInfo info = man.getClusterInfo(C);
			return info.getInstance(idB) == null && info.getDownInstances().size() == 1
					&& info.getDownInstances().get(0).getID().equals(idB) && allSlotsOn(info, idA);
		});
		await("client routes to a", () -> cr.route(k).getRedisPort() == 7220);
		// Once the route moves, writes to the same key land on 7220; the old "v" stayed on b.
		assertEquals("OK", cr.set("ns", k, "v2"));
		assertEquals("v2", cr.get("ns", k));

		b.start();
		await("b raised with slots", () -> {
			ClusterInfo info = man.getClusterInfo(C);
			return info.getDownInstances().isEmpty() && info.getSlotsOfInstance(idB) != null;
		});
		// The raised instance's health is positive again for this client.
		assertTrue(healthOfB() > 0);
	}
}
