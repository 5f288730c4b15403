package com.lorsavia.framework.fusion.persistent.cluster;

import com.lorsavia.framework.fusion.TestRedis;
import com.lorsavia.framework.fusion.persistent.cluster.mgr.ClusterManager;
import com.lorsavia.framework.fusion.persistent.cluster.route.RouteTable;
import com.lorsavia.framework.fusion.persistent.cluster.route.Slot;
import com.lorsavia.framework.fusion.persistent.cluster.zk.ZKManager;
import com.netflix.curator.test.TestingServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import redis.clients.jedis.Jedis;

/**
 * Test helper: a ZooKeeper TestingServer with an admin ClusterManager, the redis-servers, raw
 * Jedis connections and PersistentRedis clients a test asks for; close() stops them all.
 */
public class ClusterFixture {
	public static final String LO = "127.0.0.1";
	public final TestingServer zk;
	public final ZKManager zkMan;
	public final ClusterManager cm;
	private final List<TestRedis> servers = new ArrayList<TestRedis>();
	private final List<Jedis> jedises = new ArrayList<Jedis>();
	private final List<PersistentRedis> clients = new ArrayList<PersistentRedis>();

	/**
	 * The ClusterManager shares this ZKManager, so its locks and reads use the same session.
	 */
	public ClusterFixture() throws Exception {
		zk = new TestingServer();
		zkMan = new ZKManager(zk.getConnectString());
		zkMan.init();
		cm = new ClusterManager(zkMan);
	}

	/**
	 * The server is listed before it is returned, so close() stops it even if the test fails
	 * afterwards.
	 */
	public TestRedis redis(int port, String... args) throws Exception {
		TestRedis r = new TestRedis(port).start(args);
		servers.add(r);
		return r;
	}

	public Jedis jedis(int port, int db) {
		Jedis j = new Jedis(LO, port);
		// Listed before select, so close() still closes the connection if select throws.
		jedises.add(j);
		j.select(db);
		return j;
	}

	public PersistentRedis client(String cluster) throws Exception {
		// Listed before init, so dropClients() still calls destory on a client whose init threw.
		PersistentRedis pr = new PersistentRedis(zk.getConnectString(), cluster);
		clients.add(pr);
		pr.init();
		return pr;
	}

	/** A cluster whose only master, on port, holds every slot. */
	public void newCluster(String cluster, int port) throws Exception {
		cm.createCluster(cluster);
		// On an empty cluster this gives the one master all 32768 slots.
		cm.addAndAllocSlotsForNewMasterEvenOnDBs(cluster, LO, port);
	}

	/** Raw connection to the master and database the admin's table names for logicKey. */
	public Jedis source(String cluster, String logicKey) throws Exception {
		// This reads the admin's table in ZooKeeper. During a migration getMasterPort still names
		// the source master.
		Slot s = cm.getClusterRouteTable(cluster, 2000).getSlots()[RouteTable.getSlotIndex(logicKey)];
		return jedis(s.getMasterPort(), s.getDBIndex());
	}

	/** Runs body while this admin holds the ZooKeeper lock on path. */
	public Object underLock(String cluster, String path, final Callable<Object> body) throws Exception {
		return zkMan.getLockEnv().run(cluster, path, (lock, zk) -> body.call());
	}

	/** Waits up to ms for cond; an exception thrown by cond counts as not yet. */
	public static void poll(long ms, Callable<Boolean> cond) throws Exception {
		// cond is always tried at least once, even when ms is 0. The deadline is checked only
		// after a try.
		long end = System.currentTimeMillis() + ms;
		Exception last = null;
		while (true) {
			try {
				if (Boolean.TRUE.equals(cond.call()))
					return;
			} catch (Exception e) {
				last = e;
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("not reached within " + ms + " ms", last);
			Thread.sleep(50);
		}
	}

	public void dropClients() {
		for (PersistentRedis pr : clients)
			pr.destory();
		// Cleared so that close() does not call destory on these clients a second time.
		clients.clear();
	}

	/**
	 * Clients go first and the ZooKeeper server goes last, so the clients and zkMan can still
	 * reach it while they shut down.
	 */
	public void close() throws Exception {
		dropClients();
		for (Jedis j : jedises)
			j.close();
		zkMan.destory();
		for (TestRedis r : servers)
			r.stop();
		zk.close();
	}
}
