/*
 * Each test gets a fresh ClusterFixture, so no cluster state carries over between tests. The first
 * test runs a real failover: a master M with slaves S, S2 and S3 loses a slave and then the
 * master. It then checks the promotion, the re-pointed slave and the return of M as a slave. The
 * second test drives DefaultFailoverService directly on a cluster whose DEAD master and its slave
 * 7338 have no server behind them, to check how health is counted and the majority rule for
 * failover.
 */
package com.lorsavia.framework.fusion.persistent.cluster.failover;

import static com.lorsavia.framework.fusion.persistent.cluster.ClusterFixture.LO;
import static com.lorsavia.framework.fusion.persistent.cluster.ClusterFixture.poll;
import static org.junit.Assert.*;

import com.lorsavia.framework.fusion.TestRedis;
import com.lorsavia.framework.fusion.persistent.cluster.ClusterFixture;
import com.lorsavia.framework.fusion.persistent.cluster.PersistentRedis;
import com.lorsavia.framework.fusion.persistent.cluster.mgr.ClusterManager;
import com.lorsavia.framework.fusion.persistent.cluster.redis.RedisOperator;
import com.lorsavia.framework.fusion.persistent.cluster.redis.ReplicationLink;
import com.lorsavia.framework.fusion.persistent.cluster.route.RedisInstance;
import com.lorsavia.framework.fusion.persistent.cluster.route.RouteTable;

import java.net.InetAddress;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Failover as PersistentRedis clients' ClusterMonitors run it, and the health streak and
 * majority rules it rests on.
 */
public class DefaultFailoverServiceTest {
	/**
	 * No redis-server is ever started on DEAD, or on port 7338 used below.
	 */
	private static final int M = 7330, S = 7331, S2 = 7332, S3 = 7334, LIVE = 7333, DEAD = 7339;
	private static final byte[] LO_BYTES = {127, 0, 0, 1};
	/**
	 * Passed to servers that take part in replication, so a full sync starts without the
	 * diskless-sync delay.
	 */
	private static final String[] NO_DELAY = {"--repl-diskless-sync-delay", "0"};
	private ClusterFixture f;
	private ClusterManager cm;

	@Before
	public void start() throws Exception {
		f = new ClusterFixture();
		cm = f.cm;
	}

	@After
	public void stop() throws Exception {
		f.close();
	}

	/**
	 * Reads INFO replication and returns the port of the master the instance follows, or -1 when
	 * it reports itself as a master.
	 */
	private static int masterOf(int port) throws Exception {
		ReplicationLink rl = RedisOperator.infoReplication(LO_BYTES, port);
		return rl.isSlave() ? rl.getMasterPort() : -1;
	}

	private static boolean hasPort(List<RedisInstance> ins, int port) {
		for (RedisInstance in : ins)
			if (in.getPort() == port)
				return true;
		return false;
	}

	@Test
	public void deadMasterIsReplacedByItsSlaveAndComesBackAsSlave() throws Exception {
		TestRedis master = f.redis(M, NO_DELAY);
		f.redis(S, NO_DELAY);
		TestRedis slave2 = f.redis(S2);
		f.redis(S3, NO_DELAY);
		final InetAddress lo = InetAddress.getByName(LO);
		f.newCluster("fo", M);
		cm.addSlaveToCluster("fo", lo, S, lo, M);
		cm.addSlaveToCluster("fo", lo, S2, lo, M);
		cm.addSlaveToCluster("fo", lo, S3, lo, M);
		final PersistentRedis pr = f.client("fo");
		poll(10000, () -> masterOf(S) == M && masterOf(S2) == M && masterOf(S3) == M);
		assertTrue(pr.set("ns", "k", "v"));
		final int db = pr.getRoute().route("k").getDBIndex();
		// Each poll opens new Jedis connections through the fixture, which closes them all in
		// close().
		poll(5000, () -> "v".equals(f.jedis(S, db).get("ns:k")) && "v".equals(f.jedis(S3, db).get("ns:k")));

		// Stopping S2 first means it is moved from slaves to downs, which leaves S and S3 as the
		// candidates for promotion.
		slave2.stop();
		poll(15000, () -> hasPort(cm.getAllDowns("fo"), S2) && !hasPort(cm.getAllSlaves("fo"), S2));
		master.stop();
		poll(15000, () -> pr.getRoute().route("k").getMasterPort() != M);
		// one slave is promoted; the other now follows it
		final int p = pr.getRoute().route("k").getMasterPort(), other = p == S ? S3 : S;
		assertTrue(hasPort(cm.getAllDowns("fo"), M));
		// Only one slave remains, because S2 is down and one slave became master.
		assertEquals(1, cm.getAllSlaves("fo").size());
		assertEquals(other, cm.getSlavesWithMaster("fo", lo, p).get(0).getPort());
		poll(5000, () -> masterOf(p) == -1);
		poll(10000, () -> masterOf(other) == p);
		assertEquals("v", pr.get("ns", "k"));

		f.redis(M, NO_DELAY);
		final RedisInstance m = RedisInstance.masterInstance(LO, M);
		// M restarts on the same port. A health of at least zero shows the monitors no longer see
		// it failing.
		poll(10000, () -> cm.getAllMonitorDatasOfInstance("fo", m).get(0).getHealth() >= 0);
		// Run directly rather than by a monitor. It moves the live M out of downs and makes it a
		// slave of the new master p.
		new DefaultFailoverService(f.zkMan, cm, "admin", "fo").moveAliveDownToSlave();
		assertTrue(hasPort(cm.getSlavesWithMaster("fo", lo, p), M));
		assertFalse(hasPort(cm.getAllDowns("fo"), M));
		poll(10000, () -> masterOf(M) == p);
	}

	@Test
	public void healthIsAStreakAndFailoverNeedsAMajority() throws Exception {
		f.redis(LIVE);
		f.newCluster("rules", LIVE);
		// Slot 1 stays on LIVE but is marked as migrating to DEAD, which gives DEAD a slot that
		// failover can act on.
		cm.addMasterToCluster("rules", LO, DEAD, 0, new int[] {1});
		cm.addSlaveToCluster("rules", InetAddress.getByName(LO), 7338, InetAddress.getByName(LO), DEAD);
		RedisInstance live = RedisInstance.masterInstance(LO, LIVE), dead = RedisInstance.masterInstance(LO, DEAD);
		DefaultFailoverService fs = new DefaultFailoverService(f.zkMan, cm, "t", "rules");
		// Health is a streak: each successful check adds 1 and each failed one subtracts 1, so two
		// checks give 2 for LIVE and -2 for DEAD.
		fs.checkAllMasterHealthInfo();
		fs.checkAllMasterHealthInfo();
		assertEquals(2, cm.getMonitorData(live, "rules", "t").getHealth());
		assertEquals(-2, cm.getMonitorData(dead, "rules", "t").getHealth());
		// One success after a stored -5 resets LIVE to 0 rather than -4, and the next success
		// gives 1. DEAD keeps falling, -2 to -4.
		cm.setMonitorData(live, "rules", "t", new MonitorData("rules", live, "t", -5));
		fs.checkAllMasterHealthInfo();
		assertEquals(0, cm.getMonitorData(live, "rules", "t").getHealth());
		fs.checkAllMasterHealthInfo();
		assertEquals(1, cm.getMonitorData(live, "rules", "t").getHealth());
		assertEquals(-4, cm.getMonitorData(dead, "rules", "t").getHealth());

		// one of two monitors seeing it failed is no majority
		cm.setMonitorData(dead, "rules", "c1", new MonitorData("rules", dead, "c1", 0));
		fs.startFailover();
		// The migration target is still DEAD, so no failover happened.
		assertEquals(DEAD, cm.getClusterRouteTable("rules", 2000).getSlots()[1].getMigToPort());
		// A third monitor at -4 makes two of three, which is a majority.
		cm.setMonitorData(dead, "rules", "c2", new MonitorData("rules", dead, "c2", -4));
		fs.startFailover();
		RouteTable rt = cm.getClusterRouteTable("rules", 2000);
		// After failover, slot 1's migration target is the promoted slave 7338 while LIVE stays
		// the master. DEAD goes to downs and the slave list empties.
		assertEquals(7338, rt.getSlots()[1].getMigToPort());
		assertEquals(LIVE, rt.getSlots()[1].getMasterPort());
		assertTrue(hasPort(cm.getAllDowns("rules"), DEAD));
		assertTrue(cm.getAllSlaves("rules").isEmpty());
	}
}
