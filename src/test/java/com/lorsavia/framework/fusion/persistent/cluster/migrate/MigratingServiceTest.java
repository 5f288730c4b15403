/*
 * Each test gets a fresh fixture with redis-servers on A and B. A cluster is made on A with key m1
 * and a key of another slot written to the same source database. m1's slot is marked as migrating
 * to B database 0, and a PersistentRedis client is then started, whose monitor performs the move.
 * The test polls until the client's route shows the slot committed, then checks both servers.
 */
package com.lorsavia.framework.fusion.persistent.cluster.migrate;

import static com.lorsavia.framework.fusion.persistent.cluster.ClusterFixture.LO;
import static com.lorsavia.framework.fusion.persistent.cluster.ClusterFixture.poll;
import static org.junit.Assert.*;

import com.lorsavia.framework.fusion.persistent.cluster.ClusterFixture;
import com.lorsavia.framework.fusion.persistent.cluster.PersistentRedis;
import com.lorsavia.framework.fusion.persistent.cluster.route.RouteTable;
import com.lorsavia.framework.fusion.persistent.cluster.route.Slot;

import java.math.BigInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Migration of one slot by the MigratingService that a PersistentRedis client's ClusterMonitor
 * drives.
 */
public class MigratingServiceTest {
	private static final int A = 7320, B = 7321;
	private ClusterFixture f;

	@Before
	public void start() throws Exception {
		f = new ClusterFixture();
		f.redis(A);
		f.redis(B);
	}

	@After
	public void stop() throws Exception {
		f.close();
	}

	@Test
	public void monitorMovesTheSlotsKeysAndCommitsItToTheNewMaster() throws Exception {
		f.newCluster("m", A);
		int s = RouteTable.getSlotIndex("m1");
		Jedis source = f.source("m", "m1");
		source.set("ns:m1", "v");
		// a key of another slot in the same database stays where it is
		String other = null;
		for (int i = 0; other == null; i++) {
			int o = RouteTable.getSlotIndex("o" + i);
			// Tries o0, o1, ... until a key hashes to a different slot with the same remainder mod
			// 16; the test takes that key to be in the same database.
			if (o != s && o % 16 == s % 16)
				other = "o" + i;
		}
		source.set("ns:" + other, "w");
		f.cm.addMasterToCluster("m", LO, B, 0, new int[] {s});

		final PersistentRedis pr = f.client("m");
		poll(15000, () -> !pr.getRoute().route("m1").isMigrating());
		Slot slot = pr.getRoute().route("m1");
		assertEquals(B, slot.getMasterPort());
		assertEquals(0, slot.getDBIndex());
		// addMasterToCluster took the version to 1 and the commit took it to 2.
		assertEquals(BigInteger.valueOf(2), pr.getRoute().getVersion());
		// The cluster's migrating info still names the slot that was moved.
		assertEquals(s, f.cm.getClusterMigratingInfo("m").getSlotIndex());
		assertEquals("v", pr.get("ns", "m1"));
		assertEquals("v", f.jedis(B, 0).get("ns:m1"));
		// Only m1's key left A; the other slot's key in the same database was not touched.
		assertFalse(source.exists("ns:m1"));
		assertEquals("w", source.get("ns:" + other));
		assertEquals("w", pr.get("ns", other));
	}
}
