/*
 * Starts a ZooKeeper TestingServer and three redis-servers on ports 7420 to 7422, then runs
 * Example.main against them. The persistent APITest runs next, and a fresh PersistentRedis client
 * checks what those two programs left behind. The zk.address property and the servers are shared
 * by the steps, and tearDown clears or stops them even when an assertion fails.
 */
package com.lorsavia.framework.fusion.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lorsavia.framework.fusion.TestRedis;
import com.lorsavia.framework.fusion.persistent.cluster.PersistentRedis;
import com.netflix.curator.test.TestingServer;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The example sets up the clusters and data that both APITest programs read: the two cache keys,
 * and the set of three members of which persistent APITest pops one.
 */
public class ExampleTest {

	private TestingServer zk;
	/**
	 * These ports must match the three addresses passed to Example.main.
	 */
	private final TestRedis[] redis = {new TestRedis(7420), new TestRedis(7421), new TestRedis(7422)};

	@After
	public void tearDown() throws Exception {
		System.clearProperty("zk.address");
		for (TestRedis r : redis)
			r.stop();
		if (zk != null)
			zk.close();
	}

	/**
	 * Counts the keys ending in subskey or caskey across the first two servers only (indices 0 and
	 * 1) and adds the counts together, so the third server is never inspected.
	 */
	private int cacheKeys() {
		int n = 0;
		for (int i = 0; i < 2; i++) {
			try (Jedis j = redis[i].jedis()) {
				n += j.keys("*subskey").size() + j.keys("*caskey").size();
			}
		}
		return n;
	}

	@Test
	public void writesWhatTheApiTestsRead() throws Exception {
		zk = new TestingServer();
		for (TestRedis r : redis)
			r.start();
		// The same address string goes into the property and into the PersistentRedis client
		// below.
		String zkAddress = "127.0.0.1:" + zk.getPort();
		System.setProperty("zk.address", zkAddress);

		Example.main(new String[] {"127.0.0.1:7420", "127.0.0.1:7421", "127.0.0.1:7422"});
		assertEquals(2, cacheKeys());

		// APITest runs after Example so the three-member set already exists. Once it pops one
		// member, two spops return members and the third returns null.
		com.lorsavia.framework.fusion.persistent.cluster.test.APITest.main(new String[0]);
		PersistentRedis pr = new PersistentRedis(zkAddress, Example.PERSISTENT_CLUSTER);
		pr.init();
		try {
			assertNotNull(pr.spop("olap-index", "key-list"));
			assertNotNull(pr.spop("olap-index", "key-list"));
			assertNull(pr.spop("olap-index", "key-list"));
		} finally {
			// Sits in finally so the client is shut down before tearDown closes ZooKeeper and the
			// servers.
			pr.destory();
		}
	}
}
