/*
 * Exercises CacheRedis.olapSelect and olapCount end to end. setUp starts a ZooKeeper TestingServer
 * and a redis-server on port 7110 and puts that single instance in cluster olapc. It then writes
 * the column data straight into Redis under the physical keys the client itself uses, so each test
 * reads the client's output back with a plain Jedis. Both tests share the static fields and write
 * only to their own target keys.
 */
package com.lorsavia.framework.fusion.cache.cluster.client;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lorsavia.framework.fusion.TestRedis;
import com.lorsavia.framework.fusion.cache.cluster.mgr.ClusterManager;
import com.lorsavia.framework.fusion.cache.cluster.zk.ZKService;
import com.netflix.curator.test.TestingServer;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.OlapCommands.DimensionOpArg.DimensionOpType;
import redis.clients.jedis.OlapCommands.FilterOpArg.FilterOpType;
import redis.clients.jedis.OlapCommands.OlapcountArg;
import redis.clients.jedis.OlapCommands.OlapcountArg.CountFilterOpType;

/** CacheRedis.olapSelect / olapCount on a one-instance cache cluster in a real ZooKeeper. */
public class CacheRedisOlapTest {

	private static final String KEY = "day1";
	private static TestingServer zkServer;
	private static TestRedis redis;
	private static CacheRedis cache;

	@BeforeClass
	public static void setUp() throws Exception {
		zkServer = new TestingServer();
		redis = new TestRedis(7110).start();
		ZKService zk = new ZKService(zkServer.getConnectString());
		zk.init();
		ClusterManager mgr = new ClusterManager(zk);
		mgr.createCluster("olapc");
		mgr.addInstanceAndAllocateSlots("olapc", "127.0.0.1", redis.getPort());
		cache = new CacheRedis(zkServer.getConnectString(), "olapc");
		cache.init();
		// records 0..5: price is 2 bytes wide, qty 1 byte; two dimension sets of record numbers
		try (Jedis j = redis.jedis()) {
			// Big-endian two-byte prices for records 0 to 5: 10, -3 (bytes -1, -3 read as signed),
			// 25, 7, 40, 15.
			j.set(phy("price").getBytes(), new byte[] { 0, 10, -1, -3, 0, 25, 0, 7, 0, 40, 0, 15 });
			j.set(phy("qty").getBytes(), new byte[] { 1, 2, 3, 4, 5, 6 });
			j.sadd(phy("city"), "0", "1", "2", "3");
			j.sadd(phy("brand"), "0", "1", "2", "3", "5");
		}
	}

	@AfterClass
	public static void tearDown() throws Exception {
		redis.stop();
		zkServer.close();
	}

	/** Physical key the client builds for a namespace and KEY under the current route version. */
	private static String phy(String namespace) {
		// The route version is part of the physical key, so keys are rebuilt from the live route
		// instead of being written out by hand.
		return new PhysicalKey(cache.route(KEY).getVer(), namespace, KEY).marshal();
	}

	@Test
	public void olapSelectIntersectsDimensionsAndFilters() {
		// city INTER brand = {0,1,2,3}; price > 0 drops 1 (-3); qty <= 3 drops 3 (qty 4)
		OLAPSelectDimensionParam dims = new OLAPSelectDimensionParam("city", DimensionOpType.INTER,
				new OLAPSelectDimensionParam("brand", null, null));
		OLAPSelectFilterParam filter = new OLAPSelectFilterParam(
				new OLAPSelectFilterParam("price", 0.0, FilterOpType.GreaterThan),
				new OLAPSelectFilterParam("qty", 3.0, FilterOpType.LessThanOrEqualTo), FilterOpType.AND);
		// Byte width per column must match what setUp wrote: 2 for price, 1 for qty.
		Map<String, Integer> lens = new HashMap<String, Integer>();
		lens.put("price", 2);
		lens.put("qty", 1);
		assertEquals("OK", cache.olapSelect("area", KEY, dims, filter, lens));
		try (Jedis j = redis.jedis()) {
			// Record 0 (price 10, qty 1) and record 2 (price 25, qty 3) pass both filters and are
			// stored in ascending record order.
			assertEquals(Arrays.asList("0", "2"), j.lrange(phy("area"), 0, -1));
		}
	}

	@Test
	public void olapCountSumCountGet() {
		try (Jedis j = redis.jedis()) {
			// Deleting first keeps a leftover list from adding duplicate record numbers to the
			// rpush below.
			j.del(phy("area2"));
			j.rpush(phy("area2"), "0", "2", "3", "4", "5"); // prices 10 25 7 40 15
		}
		// SUM over the listed prices is 10+25+7+40+15 = 97. COUNT with qty >= 4 keeps records 3, 4
		// and 5 (qty 4, 5, 6), giving 3. GET with 2 gives 10 and 25, the prices of the first two
		// listed records, 0 and 2.
		assertEquals(Arrays.asList(Arrays.asList(97L), Arrays.asList(3L), Arrays.asList(10L, 25L)),
				cache.olapCount("area2", KEY,
						new OLAPCountParam("price", 2, OlapcountArg.SUM, 0),
						new OLAPCountParam("price", 2, "qty", 1, CountFilterOpType.GreaterThanOrEqualTo, 4,
								OlapcountArg.COUNT, 0),
						new OLAPCountParam("price", 2, OlapcountArg.GET, 2)));
	}
}
