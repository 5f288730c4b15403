/*
 * Starts an in-process ZooKeeper TestingServer and creates the /watchtest parent node. It then
 * passes the server's address to CuratorWatchTest.main through the zk.address system property and
 * checks which children are left under the parent.
 */
package com.lorsavia.framework.fusion.cache.cluster.test;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import com.netflix.curator.test.TestingServer;

import org.apache.zookeeper.ZooKeeper;
import org.junit.After;
import org.junit.Test;

/**
 * CuratorWatchTest creates its three nodes under /watchtest of the ZooKeeper -Dzk.address names.
 */
public class CuratorWatchTestTest {

	private TestingServer zk;

	@After
	public void tearDown() throws Exception {
		// The property is cleared so that a later test in the same JVM cannot pick up the address
		// of a server that tearDown has closed.
		System.clearProperty("zk.address");
		if (zk != null)
			zk.close();
	}

	@Test
	public void createsThreeNodes() throws Exception {
		zk = new TestingServer();
		ZooKeeper client = new ZooKeeper(zk.getConnectString(), 15000, null);
		try {
			// The parent must exist before main runs, because ZooKeeper refuses to create a child
			// under a missing node.
			client.create("/watchtest", new byte[0], org.apache.zookeeper.ZooDefs.Ids.OPEN_ACL_UNSAFE, org.apache.zookeeper.CreateMode.PERSISTENT);
			System.setProperty("zk.address", zk.getConnectString());
			CuratorWatchTest.main(new String[0]);
			List<String> children = client.getChildren("/watchtest", false);
			// getChildren promises no order, so sorting makes the string comparison stable.
			Collections.sort(children);
			assertEquals("[ddd, eee, fff]", children.toString());
		} finally {
			client.close();
		}
	}
}
