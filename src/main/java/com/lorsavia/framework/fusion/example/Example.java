package com.lorsavia.framework.fusion.example;

import com.lorsavia.framework.fusion.cache.cluster.client.CacheRedis;
import com.lorsavia.framework.fusion.cache.cluster.mgr.ClusterManager;
import com.lorsavia.framework.fusion.persistent.cluster.PersistentRedis;

/**
 * Sets up what the test programs read: the cache cluster of cache test.APITest with one instance
 * on each given Redis server but the last, holding the two keys that program deletes, and the
 * persistent cluster of persistent test.APITest with the last server as master, holding the set
 * that program pops. Args: Redis servers as host:port. ZooKeeper: -Dzk.address (host:port).
 */
public class Example {

	public static final String CACHE_CLUSTER = "test-support-zk333-api";
	public static final String PERSISTENT_CLUSTER = "olap-cache";

	public static void main(String[] args) throws Exception {
		// The address must be a single host:port, because only zk[0] and zk[1] are read.
		String zkAddress = System.getProperty("zk.address", "127.0.0.1:2181");
		String[] zk = zkAddress.split(":");
		String[] zkIPs = {zk[0]};
		int[] zkPorts = {Integer.parseInt(zk[1])};

		ClusterManager cacheMgr = new ClusterManager(zkIPs, zkPorts);
		cacheMgr.createCluster(CACHE_CLUSTER);
		// The last argument is kept for the persistent master, so with one argument no cache
		// instance is added.
		for (int i = 0; i < args.length - 1; i++) {
			String[] server = args[i].split(":");
			System.out.println("cache instance: " + cacheMgr.addInstanceAndAllocateSlots(CACHE_CLUSTER, server[0], Integer.parseInt(server[1])));
		}
		// The manager's ZooKeeper session is closed before the client opens its own.
		cacheMgr.getZKService().destory();
		CacheRedis cr = new CacheRedis(zkIPs, zkPorts, CACHE_CLUSTER);
		cr.init();
		// cache test.APITest deletes these keys with null namespaces
		System.out.println("set subskey: " + cr.set(null, "subskey", "1") + ", set caskey: " + cr.set(null, "caskey", "1"));
		cr.destory();

		com.lorsavia.framework.fusion.persistent.cluster.mgr.ClusterManager persMgr =
				new com.lorsavia.framework.fusion.persistent.cluster.mgr.ClusterManager(zkAddress);
		persMgr.createCluster(PERSISTENT_CLUSTER);
		// At least one argument is required, and the last one always becomes the persistent
		// master.
		String[] master = args[args.length - 1].split(":");
		System.out.println("persistent master slots: " + persMgr.addAndAllocSlotsForNewMasterEvenOnDBs(PERSISTENT_CLUSTER, master[0], Integer.parseInt(master[1])));
		persMgr.destory();
		PersistentRedis pr = new PersistentRedis(zkAddress, PERSISTENT_CLUSTER);
		pr.init();
		// Adds the three members that persistent test.APITest pops.
		System.out.println("sadd key-list: " + pr.sadd("olap-index", "key-list", new String[] {"key-1", "key-2", "key-3"}));
		pr.destory();
	}
}
