/*
 * Builds a two-instance cluster in an in-process ZooKeeper and finds two keys homed on 7240 and
 * two on 7241. It writes all four and reads them once, so connections to both servers are pooled.
 * It then stops and restarts the 7241 server under those idle connections. The next multi-key read
 * must return within five seconds and still give the values of the 7240 keys. The finally block
 * releases everything, the client first.
 */
package com.lorsavia.framework.fusion.cache.cluster.client;

import static org.junit.Assert.*;

import com.lorsavia.framework.fusion.TestRedis;
import com.lorsavia.framework.fusion.cache.cluster.mgr.ClusterManager;
import com.lorsavia.framework.fusion.cache.cluster.zk.ZKService;
import com.netflix.curator.test.TestingServer;

import org.junit.Test;

/**
 * A multi-key call over an instance whose redis-server was restarted under the pool's idle
 * connections (a class and redis ports of its own, since CacheRedis.destory closes every pool).
 */
public class CacheRedisRestartTest {

	@Test
	public void deadPooledConnectionsDoNotStallMultiKeyCalls() throws Exception {
		TestingServer server = new TestingServer();
		TestRedis kept = new TestRedis(7240).start(), restarted = new TestRedis(7241).start();
		ZKService zk = new ZKService(server.getConnectString());
		CacheRedis cr = null;
		try {
			zk.init();
			ClusterManager man = new ClusterManager(zk);
			man.createCluster("rs");
			man.addInstanceAndAllocateSlots("rs", "127.0.0.1", 7240);
			man.addInstanceAndAllocateSlots("rs", "127.0.0.1", 7241);
			cr = new CacheRedis(server.getConnectString(), "rs");
			cr.init();
			// keys[0..1] take keys routed to 7240 and keys[2..3] keys routed to 7241; onRestarted
			// starts at 2 so it indexes the upper half, and the loop tries k0, k1, ... until both
			// halves are full.
			String[] keys = new String[4], nss = { "ns", "ns", "ns", "ns" };
			int onKept = 0, onRestarted = 2;
			for (int i = 0; onKept < 2 || onRestarted < 4; i++) {
				String k = "k" + i;
				int port = cr.route(k).getRedisPort();
				if (port == 7240 && onKept < 2)
					keys[onKept++] = k;
				else if (port == 7241 && onRestarted < 4)
					keys[onRestarted++] = k;
			}
			for (String k : keys)
				assertEquals("OK", cr.set("ns", k, "v" + k));
			// This read, before the restart, leaves connections to both servers in the pools,
			// which the restart then cuts.
			assertEquals("v" + keys[3], cr.gets(new MultiKeyCommand<String>(nss, keys)).getResult("ns", keys[3]));

			restarted.stop();
			restarted.start();
			long start = System.currentTimeMillis();
			MultiKeyCommand<String> got = cr.gets(new MultiKeyCommand<String>(nss, keys));
			// The elapsed-time bound is the point of the test; only keys[0] and keys[1] have their
			// values checked afterwards.
			assertTrue(System.currentTimeMillis() - start < 5000);
			assertEquals("v" + keys[0], got.getResult("ns", keys[0]));
			assertEquals("v" + keys[1], got.getResult("ns", keys[1]));
		} finally {
			if (cr != null)
				cr.destory();
			zk.destory();
			server.close();
			kept.stop();
			restarted.stop();
		}
	}
}
