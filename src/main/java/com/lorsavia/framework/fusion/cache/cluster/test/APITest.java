/*
 * Smoke-tests a multi-key delete. It takes the ZooKeeper host and port from the zk.address system
 * property, given as host:port, starts a CacheRedis client for a fixed test cluster, deletes two
 * keys in one command and logs the result, then shuts the client down.
 */
package com.lorsavia.framework.fusion.cache.cluster.test;

import com.lorsavia.framework.fusion.cache.cluster.client.CacheRedis;
import com.lorsavia.framework.fusion.cache.cluster.client.MultiKeyCommand;

import zc.log.LoggerDev;

public class APITest {
	
	public static void main(String[] args) {
		String clusterName = "test-support-zk333-api";
		String[] zk = System.getProperty("zk.address", "10.0.50.150:2181").split(":");
		String[] ips = {zk[0]};
		int[] ports = {Integer.parseInt(zk[1])};
		String namespace = "API_TEST_2";

		CacheRedis cr = null;
		try {
			cr = new CacheRedis(ips, ports, clusterName);
			cr.init();
			// The namespace array holds two null entries, paired by position with the two keys.
			MultiKeyCommand<Long> cmd = new MultiKeyCommand<Long>(new String[2], new String[]{"subskey","caskey"});
			LoggerDev.log(cr.del(cmd).toString());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (cr != null) cr.destory();
			} catch (InterruptedException e) {
			}
		}
	}
}
