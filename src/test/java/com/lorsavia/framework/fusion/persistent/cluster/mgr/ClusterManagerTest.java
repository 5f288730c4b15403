/*
 * One ClusterFixture serves the whole class, with redis-servers on A and B and C limited to 4
 * databases. Tests use distinct cluster names so they don't interfere. They cover a cluster's full
 * administration, from creation to removal, how slots are split for a new master, and how the
 * ZooKeeper cluster lock behaves across sessions.
 */
package com.lorsavia.framework.fusion.persistent.cluster.mgr;

import static com.lorsavia.framework.fusion.persistent.cluster.ClusterFixture.LO;
import static org.junit.Assert.*;

import com.lorsavia.framework.fusion.persistent.cluster.ClusterFixture;
import com.lorsavia.framework.fusion.persistent.cluster.PersistentRedisClusterException;
import com.lorsavia.framework.fusion.persistent.cluster.failover.MonitorData;
import com.lorsavia.framework.fusion.persistent.cluster.route.RedisInstance;
import com.lorsavia.framework.fusion.persistent.cluster.route.RouteTable;
import com.lorsavia.framework.fusion.persistent.cluster.route.Slot;
import com.lorsavia.framework.fusion.persistent.cluster.zk.ZKManager;
import com.lorsavia.framework.fusion.persistent.cluster.zk.ZKPathUtil;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ClusterManager's administration of a cluster in ZooKeeper, with real redis-servers as masters.
 */
public class ClusterManagerTest {
	private static final int A = 7310, B = 7311, C = 7312;
	private static ClusterFixture f;
	private static ClusterManager cm;

	@BeforeClass
	public static void start() throws Exception {
		f = new ClusterFixture();
		cm = f.cm;
		f.redis(A);
		f.redis(B);
		f.redis(C, "--databases", "4");
	}

	@AfterClass
	public static void stop() throws Exception {
		f.close();
	}

	@Test
	public void administersACluster() throws Exception {
		String c = "admin";
		cm.createCluster(c);
		assertTrue(cm.listAllClusterNames().contains(c));
		assertTrue(cm.clusterExists(c));
		assertFalse(cm.clusterExists("none"));

		// With no other master, all 32768 slots go to A. The return value is the number of slots
		// allocated.
		assertEquals(32768, cm.addAndAllocSlotsForNewMasterEvenOnDBs(c, LO, A));
		// Slots 1 and 2 stay on A and are marked as migrating to B database 3.
		cm.addMasterToCluster(c, LO, B, 3, new int[] {1, 2});
		// C's five slots rotate through its 4 databases: slot 7 to 0, 8 to 1, 9 to 2, 10 to 3 and
		// 11 back to 0.
		cm.addMasterToClusterEvenOnDBs(c, LO, C, new int[] {7, 8, 9, 10, 11});
		RouteTable rt = cm.getClusterRouteTable(c, 2000);
		// Only the two later masters changed the version, taking it from 0 to 2.
		assertEquals(2, rt.getVersion().intValue());
		assertEquals(3, cm.getAllMasters(c).length);
		Slot s1 = rt.getSlots()[1];
		assertTrue(s1.isMigrating());
		assertEquals(A, s1.getMasterPort());
		assertEquals(B, s1.getMigToPort());
		assertEquals(3, s1.getMigToDB());
		for (int i = 0; i < 5; i++) {
			assertEquals(C, rt.getSlots()[7 + i].getMigToPort());
			assertEquals(i % 4, rt.getSlots()[7 + i].getMigToDB());
		}

		InetAddress lo = InetAddress.getByName(LO);
		cm.addSlaveToCluster(c, lo, 7398, lo, A);
		assertEquals(7398, cm.getSlavesWithMaster(c, lo, A).get(0).getPort());
		// The slave list is filtered by its master, and B has none.
		assertTrue(cm.getSlavesWithMaster(c, lo, B).isEmpty());
		cm.removeSlaveFromCluster(c, cm.getAllSlaves(c).get(0));
		assertTrue(cm.getAllSlaves(c).isEmpty());

		cm.addDownToCluster(c, LO, 7397);
		List<RedisInstance> downs = cm.getAllDowns(c);
		assertEquals(7397, downs.get(0).getPort());
		assertTrue(downs.get(0).isDown());
		cm.removeDownFromCluster(c, downs.get(0));
		assertTrue(cm.getAllDowns(c).isEmpty());

		RedisInstance m = RedisInstance.masterInstance(LO, A);
		cm.setMonitorData(m, c, "x", new MonitorData(c, m, "x", 3));
		cm.setMonitorData(m, c, "x", new MonitorData(c, m, "x", 4));
		assertEquals(4, cm.getMonitorData(m, c, "x").getHealth());
		// A monitor that never wrote any data reads back with health 0, not null.
		assertEquals(0, cm.getMonitorData(m, c, "y").getHealth());
		// Writing twice to the same monitor replaces the entry instead of adding one.
		assertEquals(1, cm.getAllMonitorDatas(c).size());

		// Database 5 of A holds some of A's slots. flushAllMasters clears every database, not only
		// database 0.
		f.jedis(A, 5).set("k", "v");
		f.jedis(B, 0).set("k", "v");
		cm.flushAllMasters(c);
		assertEquals(0L, (long) f.jedis(A, 5).dbSize());
		assertEquals(0L, (long) f.jedis(B, 0).dbSize());
		assertTrue(cm.getAllClients(c).isEmpty());
		assertNull(cm.getClusterMigratingInfo(c));

		cm.removeCluster(c);
		assertFalse(cm.listAllClusterNames().contains(c));
		assertFalse(cm.clusterExists(c));
	}

	@Test
	public void newMasterTakesAnEvenShareAndIsRefusedWhileSlotsMigrate() throws Exception {
		String c = "share";
		f.newCluster(c, A);
		// The second master receives 32768/2 = 16384 slots, spread over B's 16 databases at 1024
		// each.
		assertEquals(16384, cm.addAndAllocSlotsForNewMasterEvenOnDBs(c, LO, B));
		RouteTable rt = cm.getClusterRouteTable(c, 2000);
		int[] perDB = new int[16];
		for (Slot s : rt.getSlots()) {
			if (s.isMigrating()) {
				assertEquals(B, s.getMigToPort());
				perDB[s.getMigToDB()]++;
			}
		}
		for (int n : perDB)
			assertEquals(1024, n);
		// A new master is refused while slots are still migrating.
		try {
			cm.addAndAllocSlotsForNewMasterEvenOnDBs(c, LO, C);
			fail();
		} catch (PersistentRedisClusterException e) {
		}

		// commit the moves as MigratingService would, then a third master takes 32768/3
		for (Slot s : rt.getSlots()) {
			if (s.isMigrating()) {
				s.setMasterPort(s.getMigToPort());
				s.setDBIndex(s.getMigToDB());
				s.setMigrating(false);
			}
		}
		rt.incrVersion();
		// The edited table is written back with a bumped version, which is what the manager reads
		// next.
		f.zkMan.set(ZKPathUtil.slotsAndMastersPath(c), rt.serialize());
		// 32768/3 rounds down to 10922, taken as 5461 from A and 5461 from B.
		assertEquals(10922, cm.addAndAllocSlotsForNewMasterEvenOnDBs(c, LO, C));
		int fromA = 0, fromB = 0;
		for (Slot s : cm.getClusterRouteTable(c, 2000).getSlots()) {
			if (s.isMigrating()) {
				if (s.getMasterPort() == A)
					fromA++;
				else
					fromB++;
			}
		}
		assertEquals(5461, fromA);
		assertEquals(5461, fromB);
	}

	@Test
	public void lockIsReenteredByItsHolderAndExcludesOthers() throws Exception {
		final String c = "lock";
		cm.createCluster(c);
		// A second ZKManager has its own session, so its lock is a different holder from cm's.
		final ZKManager other = new ZKManager(f.zk.getConnectString());
		other.init();
		final CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
		ExecutorService ex = Executors.newFixedThreadPool(2);
		try {
			// Holds the cluster lock until release is counted down, for at most 10 seconds.
			ex.submit(() -> other.getLockEnv().run(c, ZKPathUtil.clusterSyncPath(c), (lock, zk) -> {
				held.countDown();
				return release.await(10, TimeUnit.SECONDS);
			}));
			assertTrue(held.await(5, TimeUnit.SECONDS));
			final InetAddress lo = InetAddress.getByName(LO);
			// addSlaveToCluster takes the cluster lock and calls clusterExists, which takes it again
			Future<?> add = ex.submit(() -> {
				cm.addSlaveToCluster(c, lo, 7396, lo, A);
				return null;
			});
			// After 300 ms the add must still be waiting on the other session's lock.
			Thread.sleep(300);
			assertFalse(add.isDone());
			release.countDown();
			add.get(5, TimeUnit.SECONDS);
			assertEquals(1, cm.getAllSlaves(c).size());
		} finally {
			// Counting down again in finally lets the holder thread exit if an earlier assertion
			// failed; an extra countDown has no effect.
			release.countDown();
			ex.shutdownNow();
			other.destory();
		}
	}
}
