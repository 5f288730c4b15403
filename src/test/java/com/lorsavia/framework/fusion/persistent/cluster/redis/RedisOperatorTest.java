/*
 * Each test gets a fresh fixture with R (4 databases, no diskless-sync delay) and R2. The static
 * RedisOperator helpers are called with an address byte array and a port to read INFO, make R2
 * replicate R and then release it, and flush R. One parser is also fed literal INFO text.
 */
package com.lorsavia.framework.fusion.persistent.cluster.redis;

import static com.lorsavia.framework.fusion.persistent.cluster.ClusterFixture.poll;
import static org.junit.Assert.*;

import com.lorsavia.framework.fusion.persistent.cluster.ClusterFixture;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * RedisOperator against Redis 7 servers, with its INFO parsers.
 */
public class RedisOperatorTest {
	private static final int R = 7340, R2 = 7341;
	private static final byte[] LO = {127, 0, 0, 1};
	private ClusterFixture f;

	@Before
	public void start() throws Exception {
		f = new ClusterFixture();
		f.redis(R, "--databases", "4", "--repl-diskless-sync-delay", "0");
		f.redis(R2);
	}

	@After
	public void stop() throws Exception {
		f.close();
	}

	@Test
	public void operatesAndParsesInfo() throws Exception {
		assertEquals(4, RedisOperator.getDatabaseNum(LO, R));
		assertTrue(RedisOperator.ping(LO, R));
		f.jedis(R, 0).set("a", "1");
		// R now holds one key in database 0 and two in database 2, three in total. getKey(1) gives
		// the second database that INFO lists.
		Jedis db2 = f.jedis(R, 2);
		db2.set("b", "2");
		db2.setex("c", 100, "3");
		// These are the only reads on R: b is a hit and none is a miss, so the stats show 1 and 1.
		db2.get("b");
		db2.get("none");

		KeySpaceStat ks = RedisOperator.infoKeyspace(LO, R);
		assertEquals(3, ks.getKeyInTotal());
		assertEquals(1, ks.getKey(0));
		assertEquals(2, ks.getKey(1));

		assertEquals("OK", RedisOperator.slaveOf(LO, R2, LO, R));
		poll(10000, () -> "up".equals(RedisOperator.infoReplication(LO, R2).getMasterLinkStatus()));
		ReplicationLink rl = RedisOperator.infoReplication(LO, R2);
		assertTrue(rl.isSlave());
		assertArrayEquals(LO, rl.getMasterHost().getAddress());
		assertEquals(R, rl.getMasterPort());
		assertFalse(RedisOperator.infoReplication(LO, R).isSlave());
		// R2's full sync copies all three keys.
		poll(5000, () -> RedisOperator.infoKeyspace(LO, R2).getKeyInTotal() == 3);
		assertEquals("OK", RedisOperator.slaveOfNoOne(LO, R2));
		assertFalse(RedisOperator.infoReplication(LO, R2).isSlave());

		// The fixture's two Jedis connections and R2's replication link make at least three
		// clients.
		assertTrue(RedisOperator.infoClients(LO, R).getConnectedClients() >= 3);
		StatsInfo st = RedisOperator.infoStats(LO, R);
		assertTrue(st.getTotalCommandsProcessed().intValue() > 5);
		assertEquals(1, st.getKeyspaceHits().intValue());
		assertEquals(1, st.getKeyspaceMisses().intValue());
		// R2's sync counted as one full sync, and the value is returned as a string.
		assertEquals("1", st.getSyncFull());
		Map<String, String> info = RedisOperator.info(LO, R);
		assertTrue(info.get("redis_version").startsWith("7."));
		assertEquals("master", info.get("role"));

		// a sync of more than 2 GB left
		rl = ReplicationLink.parseReplicationSection("role:slave\r\nmaster_sync_left_bytes:3000000000\r\n");
		// 3000000000 is larger than the int maximum of 2147483647, so it must be parsed into a
		// long.
		assertEquals(3000000000L, rl.getMasterSyncLeftBytes());

		assertEquals("OK", RedisOperator.flushAll(LO, R));
		assertEquals(0, RedisOperator.infoKeyspace(LO, R).getKeyInTotal());
	}
}
