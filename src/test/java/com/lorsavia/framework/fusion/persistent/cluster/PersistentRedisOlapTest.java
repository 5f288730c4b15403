/*
 * All tests share one ZooKeeper TestingServer, one redis-server on 7111 and a cluster "olapp"
 * whose single master holds every slot; these live in static fields built once in @BeforeClass.
 * Setup writes a 2-byte price column, a 1-byte qty column and two record-number sets, all under
 * the logic key day1. Each test runs one OLAP operation through PersistentRedis and checks the
 * stored result through a raw connection to that key's slot database. Because the data is shared,
 * each test writes to its own destination column (col, sel, all, notalist).
 */
package com.lorsavia.framework.fusion.persistent.cluster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lorsavia.framework.fusion.TestRedis;
import com.lorsavia.framework.fusion.persistent.cluster.mgr.ClusterManager;
import com.lorsavia.framework.fusion.persistent.cluster.olap.OLAPCountParam;
import com.lorsavia.framework.fusion.persistent.cluster.olap.OLAPSelectDimensionParam;
import com.lorsavia.framework.fusion.persistent.cluster.olap.OLAPSelectFilterParam;
import com.netflix.curator.test.TestingServer;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.OlapCommands.DimensionOpArg.DimensionOpType;
import redis.clients.jedis.OlapCommands.FilterOpArg.FilterOpType;
import redis.clients.jedis.OlapCommands.OlapcountArg;
import redis.clients.jedis.OlapCommands.OlapcountArg.CountFilterOpType;

/** PersistentRedis OLAP jobs on a one-master persistent cluster in a real ZooKeeper. */
public class PersistentRedisOlapTest {

	private static final String KEY = "day1";
	private static TestingServer zkServer;
	private static TestRedis redis;
	private static ClusterManager mgr;
	private static PersistentRedis pr;

	@BeforeClass
	public static void setUp() throws Exception {
		zkServer = new TestingServer();
		redis = new TestRedis(7111).start();
		mgr = new ClusterManager(zkServer.getConnectString());
		mgr.createCluster("olapp");
		mgr.addAndAllocSlotsForNewMasterEvenOnDBs("olapp", "127.0.0.1", redis.getPort());
		pr = new PersistentRedis(zkServer.getConnectString(), "olapp");
		pr.init();
		// records 0..5: price 2 bytes wide (10 -3 25 7 40 15), qty 1 byte (1..6)
		assertTrue(pr.olapAppend("price", KEY, new byte[] { 0, 10, -1, -3, 0, 25 }));
		assertTrue(pr.olapAppend("price", KEY, new byte[] { 0, 7, 0, 40, 0, 15 }));
		assertTrue(pr.olapAppend("qty", KEY, new byte[] { 1, 2, 3, 4, 5, 6 }));
		// The set members are record numbers as strings. Their union is 0,1,2,4,5, which leaves
		// out record 3 (price 7, qty 4).
		assertTrue(pr.sadd("city", KEY, new String[] { "0", "1", "2" }));
		assertTrue(pr.sadd("brand", KEY, new String[] { "4", "5" }));
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Shutdown runs in reverse order of setup, so the client is gone before the admin, the
		// server and ZooKeeper.
		pr.destory();
		mgr.destory();
		redis.stop();
		zkServer.close();
	}

	/** Plain connection to the database KEY's slot lives in. */
	private static Jedis slotDb() {
		Jedis j = redis.jedis();
		// Stored keys live in the database that the client's route table assigns to day1's slot,
		// under names of the form column:day1.
		j.select(pr.getRoute().route(KEY).getDBIndex());
		return j;
	}

	/**
	 * A null second and third argument makes a leaf node that reads one set. A new tree is built
	 * on every call.
	 */
	private static OLAPSelectDimensionParam cityUnionBrand() {
		return new OLAPSelectDimensionParam(new OLAPSelectDimensionParam("city", null, null),
				DimensionOpType.UNION, new OLAPSelectDimensionParam("brand", null, null));
	}

	@Test
	public void olapAppendWithAndWithoutExpiry() throws Exception {
		assertTrue(pr.olapAppend("col", KEY, new byte[] { 1, 2 }));
		assertTrue(pr.olapAppend("col", KEY, new byte[] { 3 }, 100));
		// Appends concatenate: {1,2} followed by {3} reads back as {1,2,3}. The expiry passed with
		// the second append applies to the whole key.
		assertArrayEquals(new byte[] { 1, 2, 3 }, pr.get("col", KEY.getBytes()));
		try (Jedis j = slotDb()) {
			long ttl = j.ttl("col:" + KEY);
			// Seconds may pass between the append and the TTL read, so only the range 1..100 is
			// checked.
			assertTrue("ttl " + ttl, ttl > 0 && ttl <= 100);
		}
	}

	@Test
	public void olapSelectUnionWithOrFilter() throws Exception {
		// city UNION brand = {0,1,2,4,5}; keep price = 40 (record 4) or 0 > price (record 1)
		OLAPSelectFilterParam filter = new OLAPSelectFilterParam(
				new OLAPSelectFilterParam("price", 40.0, FilterOpType.EqualTo),
				new OLAPSelectFilterParam(0.0, "price", FilterOpType.GreaterThan), FilterOpType.OR);
		// Maps a column to its byte width, so the filter reads price as 2-byte values.
		Map<String, Integer> lens = new HashMap<String, Integer>();
		lens.put("price", 2);
		assertEquals("OK", pr.olapSelect("sel", KEY, cityUnionBrand(), filter, lens));
		try (Jedis j = slotDb()) {
			// Of the union records, only 4 (price 40) and 1 (price -3) pass the filter; prices 10,
			// 25 and 15 fail both branches. The result list holds the record numbers as strings in
			// ascending order.
			assertEquals(Arrays.asList("1", "4"), j.lrange("sel:" + KEY, 0, -1));
		}
	}

	@Test
	public void olapCountLimitTopBottom() throws Exception {
		// With a null filter and an empty width map, all five union records go into the list
		// "all". Against prices 10,-3,25,40,15 the specs below give: LIMIT 3, the first three in
		// list order; TOP 2 gives 40,25; BOTTOM 2 gives -3,10. The last spec keeps qty > 2, which
		// leaves records 2,4,5, and BOTTOM 5 then returns their prices ascending: 15,25,40.
		pr.olapSelect("all", KEY, cityUnionBrand(), null, new HashMap<String, Integer>());
		// records 0 1 2 4 5: prices 10 -3 25 40 15, qty 1 2 3 5 6
		assertEquals(Arrays.asList(Arrays.asList(10L, -3L, 25L), Arrays.asList(40L, 25L),
				Arrays.asList(-3L, 10L), Arrays.asList(15L, 25L, 40L)),
				pr.olapCount("all", KEY,
						new OLAPCountParam("price", 2, OlapcountArg.LIMIT, 3),
						new OLAPCountParam("price", 2, OlapcountArg.TOP, 2),
						new OLAPCountParam("price", 2, OlapcountArg.BOTTOM, 2),
						new OLAPCountParam("price", 2, "qty", 1, CountFilterOpType.GreaterThan, 2,
								OlapcountArg.BOTTOM, 5)));
	}

	@Test
	public void olapCountFailsWhenServerAnswersError() throws Exception {
		pr.set("notalist", KEY, "x"); // the server answers WRONGTYPE to reading this as a list
		try {
			// The server's error arrives wrapped as the cause of a
			// PersistentRedisClusterException, not as a return value.
			pr.olapCount("notalist", KEY, new OLAPCountParam("price", 2, OlapcountArg.SUM, 0));
			fail("olapCount on a string key returned");
		} catch (PersistentRedisClusterException e) {
			assertTrue(String.valueOf(e.getCause()), String.valueOf(e.getCause()).contains("WRONGTYPE"));
		}
	}
}
