/*
 * Starts two Redis servers on ports 7410 and 7411 through RedisSpawnTool, then checks that each
 * one answers PING and appears, keyed by port, in the process list from RedisKillTools.
 */
package com.lorsavia.framework.fusion.persistent.cluster.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * RedisSpawnTool returns once its servers are up (they answer PING) and RedisKillTools lists them.
 */
public class RedisSpawnToolTest {

	private static final int PORT = 7410;

	@After
	public void stopServers() {
		for (int port = PORT; port < PORT + 2; port++) {
			try (Jedis j = new Jedis("127.0.0.1", port)) {
				// Clearing save first keeps SHUTDOWN from writing a dump file; a port with no
				// server just throws and is skipped.
				j.configSet("save", "");
				j.shutdown();
			} catch (Exception e) {
			}
		}
	}

	@Test(timeout = 30000)
	public void spawnedServersAnswerAndAreListed() throws Exception {
		RedisSpawnTool.main(new String[] {"" + PORT, "2"});
		HashMap<Integer, Integer> listed = new RedisKillTools().listAllRedisProcess();
		for (int port = PORT; port < PORT + 2; port++) {
			try (Jedis j = new Jedis("127.0.0.1", port)) {
				assertEquals("PONG", j.ping());
			}
			assertTrue("port " + port + " listed in " + listed, listed.containsKey(port));
		}
	}
}
