package com.lorsavia.framework.fusion.cache.cluster.mgr;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netflix.curator.test.TestingServer;

import org.junit.After;
import org.junit.Test;

/**
 * AdminTools' dump holds each cluster with its instances and slots.
 */
public class AdminToolsTest {

	private TestingServer zk;
	private ClusterManager mgr;

	@After
	public void tearDown() throws Exception {
		if (mgr != null)
			mgr.getZKService().destory();
		if (zk != null)
			zk.close();
	}

	@Test
	public void dumpHoldsTheClusters() throws Exception {
		zk = new TestingServer();
		String[] ips = {"127.0.0.1"};
		int[] ports = {zk.getPort()};
		mgr = new ClusterManager(ips, ports);
		mgr.createCluster("c1");
		mgr.addInstanceAndAllocateSlots("c1", "127.0.0.1", 7401);
		mgr.createCluster("c2");

		JSONArray dump = new AdminTools(ips, ports).dumpAllConfigs();

		assertEquals(2, dump.size());
		for (int i = 0; i < dump.size(); i++) {
			JSONObject c = dump.getJSONObject(i);
			boolean c1 = c.getString("clusterName").equals("c1");
			assertEquals(c.toString(), c1 ? 1 : 0, c.getJSONArray("instances").size());
			assertEquals(c.toString(), c1, c.getJSONArray("slots").size() > 0);
		}
	}
}
