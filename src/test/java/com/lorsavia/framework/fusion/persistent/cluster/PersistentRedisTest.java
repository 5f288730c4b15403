/*
 * One ClusterFixture with redis-servers on A and B serves the whole class. Each test creates its
 * own cluster name, so route tables in ZooKeeper never collide, and @After destroys the clients
 * that test opened. The tests check that a client registers and reports monitor data and that
 * commands reach the master and database the admin's table names. They also check writes to a
 * migrating slot while the migrate lock is held, and that a route version bump reaches every
 * client.
 */
package com.lorsavia.framework.fusion.persistent.cluster;

import static com.lorsavia.framework.fusion.persistent.cluster.ClusterFixture.LO;
import static com.lorsavia.framework.fusion.persistent.cluster.ClusterFixture.poll;
import static org.junit.Assert.*;

import com.lorsavia.framework.fusion.persistent.cluster.migrate.ClientInfo;
import com.lorsavia.framework.fusion.persistent.cluster.pipeline.PipelineExecuteEnv;
import com.lorsavia.framework.fusion.persistent.cluster.route.RouteTable;
import com.lorsavia.framework.fusion.persistent.cluster.route.Slot;
import com.lorsavia.framework.fusion.persistent.cluster.zk.ZKPathUtil;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * PersistentRedis on a ZooKeeper TestingServer and two redis-servers: registration, commands,
 * the update-only path of a migrating slot and route changes.
 */
public class PersistentRedisTest {
	private static final int A = 7300, B = 7301;
	private static ClusterFixture f;

	@BeforeClass
	public static void start() throws Exception {
		f = new ClusterFixture();
		f.redis(A);
		f.redis(B);
	}

	@AfterClass
	public static void stop() throws Exception {
		f.close();
	}

	@After
	public void dropClients() {
		// Servers stay up for the class, but the clients and their monitors are torn down after
		// each test.
		f.dropClients();
	}

	@Test
	public void initRegistersAndStartsMonitorDestoryUnregisters() throws Exception {
		f.newCluster("init", A);
		PersistentRedis pr = f.client("init");
		ClientInfo ci = f.cm.getAllClients("init").get(0);
		// A cluster made by newCluster starts at route version zero, and the registered ClientInfo
		// shows the version its client holds.
		assertEquals(BigInteger.ZERO, ci.getRouteVersion());
		// the monitor records the health of the master it pings
		poll(5000, () -> f.cm.getAllMonitorDatas("init").get(0).getHealth() > 0);
		pr.destory();
		poll(5000, () -> f.cm.getAllClients("init").isEmpty());

		// Initialising against a cluster that was never created must throw. destory is still
		// called on the half-initialised client.
		PersistentRedis unknown = new PersistentRedis(f.zk.getConnectString(), "unknown");
		try {
			unknown.init();
			fail();
		} catch (PersistentRedisClusterException e) {
		} finally {
			unknown.destory();
		}
	}

	@Test
	public void commandsLandOnTheSlotsMasterAndDatabase() throws Exception {
		f.newCluster("cmd", A);
		PersistentRedis pr = f.client("cmd");
		assertTrue(pr.set("ns", "k", "v"));
		assertEquals("v", pr.get("ns", "k"));
		// f.source reads through the admin's route table rather than the client's, and keys are
		// stored as namespace:key.
		assertEquals("v", f.source("cmd", "k").get("ns:k"));
		byte[] bk = "bk".getBytes();
		assertTrue(pr.set("ns", bk, "bv".getBytes()));
		assertArrayEquals("bv".getBytes(), pr.get("ns", bk));
		Jedis raw = f.source("cmd", "bk");
		assertEquals("bv", raw.get("ns:bk"));

		assertTrue(pr.expire("ns", "k", 100));
		assertTrue(pr.expire("ns", bk, 100));
		assertTrue(raw.ttl("ns:bk") > 0);
		pr.set("ns", "p", "x");
		// sync() flushes the returned pipeline; the TTL is only set after it runs.
		pr.expirePipeline(null, "ns", "p", 100).sync();
		assertTrue(f.source("cmd", "p").ttl("ns:p") > 0);

		assertTrue(pr.sadd("ns", "s", new String[] {"a", "b", "c"}));
		// srandmember leaves the set intact; spop then removes one member, so three members become
		// two.
		assertEquals(2, pr.srandmember("ns", "s", 2).size());
		assertTrue(Arrays.asList("a", "b", "c").contains(pr.spop("ns", "s")));
		assertEquals(2L, (long) f.source("cmd", "s").scard("ns:s"));

		// a pipelined command routes its key through the client's table
		new PipelineExecuteEnv(pr, new PipelineExecuteEnv.StringPipelineExecutor() {
			public Object execute(Pipeline pl, String strKey, Object param) {
				return null;
			}

			public Object executeUpdateOnly(Jedis jedis, ScriptManager sm, String script, Object param) {
				return null;
			}
		}, "ns", "k", null).execute();

		assertEquals(1L, pr.del("ns", "k"));
		assertEquals(1L, pr.del("ns", bk));
		assertNull(pr.get("ns", "k"));
		assertNull(pr.get("ns", bk));
	}

	@Test
	public void migratingSlotUpdatesTheSourceOnlyWhereTheKeyIs() throws Exception {
		f.newCluster("mig", A);
		String[] keys = {"old", "new", "bin", "set", "gone"};
		int[] slots = new int[keys.length];
		for (int i = 0; i < keys.length; i++)
			slots[i] = RouteTable.getSlotIndex(keys[i]);
		f.source("mig", "old").set("ns:old", "o");
		f.source("mig", "bin").set("ns:bin", "b");
		f.source("mig", "set").sadd("ns:set", "a");
		f.source("mig", "gone").set("ns:gone", "g");
		// All five keys' slots are now marked as migrating from A to B database 0, and "new" was
		// never written anywhere.
		f.cm.addMasterToCluster("mig", LO, B, 0, slots);
		final Jedis target = f.jedis(B, 0);

		// holding the migrate lock keeps the client's MigratingService from moving the keys
		f.underLock("mig", ZKPathUtil.migrateSyncPath("mig"), () -> {
			PersistentRedis pr = f.client("mig");
			assertTrue(pr.getRoute().route("old").isMigrating());
			// A key that already exists on the source is updated in place on the source. The
			// absent key "new" is written to the target instead, and the source stays without it.
			assertTrue(pr.set("ns", "old", "o2"));
			assertEquals("o2", f.source("mig", "old").get("ns:old"));
			assertTrue(pr.set("ns", "new", "n"));
			assertEquals("n", target.get("ns:new"));
			assertFalse(f.source("mig", "new").exists("ns:new"));
			assertTrue(pr.set("ns", "bin".getBytes(), "b2".getBytes()));
			assertEquals("b2", f.source("mig", "bin").get("ns:bin"));
			assertTrue(pr.sadd("ns", "set", new String[] {"b", "c"}));
			// The source's set had one member; adding b and c there gives three.
			assertEquals(3L, (long) f.source("mig", "set").scard("ns:set"));
			assertEquals(2, pr.srandmember("ns", "set", 2).size());
			assertTrue(Arrays.asList("a", "b", "c").contains(pr.spop("ns", "set")));
			assertEquals(2L, (long) f.source("mig", "set").scard("ns:set"));
			// The delete goes to the source, where "gone" lives.
			assertEquals(1L, pr.del("ns", "gone"));
			assertFalse(f.source("mig", "gone").exists("ns:gone"));
			assertEquals("o2", pr.get("ns", "old"));
			assertEquals("n", pr.get("ns", "new"));
			// Reads find each key where it is; nothing was copied to the target.
			assertFalse(target.exists("ns:old"));
			// Dropping the client while the lock is still held means its monitor can no longer
			// move these keys once the lock is released.
			f.dropClients();
			return null;
		});
	}

	@Test
	public void routeChangeReachesEveryClient() throws Exception {
		f.newCluster("route", A);
		final PersistentRedis p1 = f.client("route");
		final PersistentRedis p2 = f.client("route");
		// Holding the migrate lock keeps the new slot in its migrating state instead of being
		// committed.
		f.underLock("route", ZKPathUtil.migrateSyncPath("route"), () -> {
			// The master is added to route "r"'s slot to B database 2, which moves the cluster's
			// route version from 0 to 1.
			f.cm.addMasterToCluster("route", LO, B, 2, new int[] {RouteTable.getSlotIndex("r")});
			// Both the versions that clients report in ZooKeeper and each client's in-memory table
			// must reach 1.
			poll(5000, () -> {
				for (ClientInfo ci : f.cm.getAllClients("route"))
					if (!ci.getRouteVersion().equals(BigInteger.ONE))
						return false;
				return p1.getRoute().getVersion().equals(BigInteger.ONE)
						&& p2.getRoute().getVersion().equals(BigInteger.ONE);
			});
			Slot s = p2.getRoute().route("r");
			assertTrue(s.isMigrating());
			assertEquals(B, s.getMigToPort());
			assertEquals(2, s.getMigToDB());
			f.dropClients();
			return null;
		});
	}
}
