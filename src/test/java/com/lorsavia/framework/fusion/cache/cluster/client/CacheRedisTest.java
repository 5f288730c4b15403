/*
 * Tests CacheRedis on cluster "cr", whose slots are split between the redis-servers on 7200 and
 * 7201; the server on 7202 runs from the start and joins only in the route-refresh test. Client
 * results are checked against direct Jedis reads of the physical key "version:namespace:key". home
 * builds that key from the slot it reads from ZooKeeper, so the tests pin down key placement and
 * key layout as well as command results. All tests share the static client, servers and data, so
 * each one uses key names of its own.
 */
package com.lorsavia.framework.fusion.cache.cluster.client;

import static org.junit.Assert.*;

import com.lorsavia.framework.fusion.TestRedis;
import com.lorsavia.framework.fusion.cache.cluster.Hash;
import com.lorsavia.framework.fusion.cache.cluster.mgr.ClusterInfo;
import com.lorsavia.framework.fusion.cache.cluster.mgr.ClusterManager;
import com.lorsavia.framework.fusion.cache.cluster.zk.Instance;
import com.lorsavia.framework.fusion.cache.cluster.zk.MonitorStat;
import com.lorsavia.framework.fusion.cache.cluster.zk.Slot;
import com.lorsavia.framework.fusion.cache.cluster.zk.ZKService;
import com.netflix.curator.test.TestingServer;

import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.BiFunction;

import org.junit.*;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.util.Pool;

/**
 * CacheRedis on a cluster made with ClusterManager in a TestingServer, over redis-servers on
 * 7200-7202: its commands, the keys' placement, route refresh and the route table's rules.
 */
public class CacheRedisTest {
	private static final String IP = "127.0.0.1", C = "cr", NS = "ns";
	private static TestingServer server;
	private static ZKService zk;
	private static ClusterManager man;
	private static List<TestRedis> redis = new ArrayList<TestRedis>();
	/**
	 * cr serves every test; dead is set only by connectionFailureGivesNull and stays null
	 * otherwise.
	 */
	private static CacheRedis cr, dead;

	@BeforeClass
	public static void setUp() throws Exception {
		server = new TestingServer();
		zk = new ZKService(server.getConnectString());
		zk.init();
		man = new ClusterManager(zk);
		for (int port = 7200; port <= 7202; port++)
			redis.add(new TestRedis(port).start());
		man.createCluster(C);
		// Only 7200 and 7201 own slots here; 7202 is started but holds no slots until
		// routeRefreshThroughWatchAndVersions adds it.
		man.addInstanceAndAllocateSlots(C, IP, 7200);
		man.addInstanceAndAllocateSlots(C, IP, 7201);
		cr = new CacheRedis(server.getConnectString(), C);
		cr.init();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// dead is shut down on a separate thread while cr.destory runs; the join waits for it
		// before ZooKeeper and the servers are closed.
		Thread t = new Thread() {
			public void run() {
				try { if (dead != null) dead.destory(); } catch (InterruptedException e) {}
			}
		};
		t.start();
		cr.destory();
		t.join();
		zk.destory();
		server.close();
		for (TestRedis r : redis)
			r.stop();
	}

	/** Port and slot version of the instance whose hash range in ZooKeeper holds the key. */
	private static long[] home(byte[] key) {
		// Scans every slot for the one whose inclusive [start, end] holds the key's hash and
		// returns {port, version}; a hash in no slot fails the test rather than returning null.
		long h = Hash.hash(key);
		ClusterInfo info = man.getClusterInfo(C);
		for (Slot s : info.getAllSlots())
			if (s.getStart() <= h && h <= s.getEnd())
				return new long[] { info.getInstance(s.getInstanceID()).getPort(), s.getVersion() };
		throw new AssertionError("no slot holds " + h);
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** Runs f on the key's home instance with the versioned physical key. */
	private static <T> T raw(String key, BiFunction<Jedis, String, T> f) {
		long[] h = home(bytes(key));
		try (Jedis j = new Jedis(IP, (int) h[0])) {
			// For slot version 0, namespace "ns" and key "s1" the physical key is "0:ns:s1".
			return f.apply(j, h[1] + ":" + NS + ":" + key);
		}
	}

	/** A key whose home instance is the given port. */
	private static String keyOn(String prefix, int port) {
		// Tries prefix0, prefix1, ... with no bound, so it ends only if the port owns some range;
		// it is called only after 7202 has slots.
		for (int i = 0;; i++)
			if (home(bytes(prefix + i))[0] == port)
				return prefix + i;
	}

	private static void await(String what, java.util.concurrent.Callable<Boolean> cond) throws Exception {
		// Polls every 100 ms for up to 20 seconds; a condition still false after the deadline
		// fails with the given label.
		long deadline = System.currentTimeMillis() + 20000;
		while (!cond.call()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(100);
		}
	}

	@Test
	public void initBuildsRouteTableAndStartsMonitor() throws Exception {
		// For 200 keys, the client's route entry must contain the key's hash and agree in port and
		// version with the slot read from ZooKeeper.
		for (int i = 0; i < 200; i++) {
			String k = "r" + i;
			RouteEntry e = cr.route(k);
			long h = Hash.hash(k);
			assertTrue(e.getStart() <= h && h <= e.getEnd());
			assertArrayEquals(home(bytes(k)), new long[] { e.getRedisPort(), e.getVer() });
		}
		for (final int port : new int[] { 7200, 7201 })
			await("health record of " + port, () -> {
				List<MonitorStat> stats = man.getMonitorStatsOfInstance(C, IP, port); // null before the first check
				for (MonitorStat s : stats == null ? Collections.<MonitorStat>emptyList() : stats)
					if (s.getId().equals(cr.getID().toString()) && s.getHealth() > 0)
						return true;
				return false;
			});
		// A cluster name that ZooKeeper does not know makes init throw CacheRedisException, and
		// the message names that cluster.
		try {
			new CacheRedis(server.getConnectString(), "nosuch").init();
			fail();
		} catch (CacheRedisException e) {
			assertTrue(e.getMessage().contains("nosuch"));
		}
	}

	@Test
	public void stringCounterAndKeyCommands() {
		assertEquals("OK", cr.set(NS, "s1", "a"));
		assertEquals("a", raw("s1", Jedis::get));
		assertEquals("a", cr.get(NS, "s1"));
		assertEquals("a", cr.getSet(NS, "s1", "b"));
		assertFalse(cr.setIfNotExist(NS, "s1", "c"));
		assertTrue(cr.setIfNotExist(NS, "s2", "c"));
		assertTrue(cr.setIfAbsent(NS, "s3", "d", 60000));
		assertFalse(cr.setIfAbsent(NS, "s3", "e", 60000));
		assertTrue(raw("s3", Jedis::pttl) > 50000);
		assertEquals("OK", cr.set(NS, "s4", "x", 100));
		assertEquals("x", raw("s4", Jedis::get));
		assertTrue(raw("s4", Jedis::ttl) > 90);
		assertEquals(Long.valueOf(1), cr.del(NS, "s1"));
		assertNull(cr.get(NS, "s1"));

		// Counter trace: a missing key incr gives 1, +4 gives 5, decr gives 4, -3 gives 1, and the
		// server stores it as the string "1".
		assertEquals(Long.valueOf(1), cr.incr(NS, "n1"));
		assertEquals(Long.valueOf(5), cr.incrBy(NS, "n1", 4));
		assertEquals(Long.valueOf(4), cr.decr(NS, "n1"));
		assertEquals(Long.valueOf(1), cr.decrBy(NS, "n1", 3));
		assertEquals("1", raw("n1", Jedis::get));
		assertEquals(1.5, cr.incrByFloat(NS, "n2", 1.5), 0);

		assertTrue(cr.expire(NS, "s2", 100));
		// ttl is checked to within 1 second; expireAt takes absolute Unix seconds, so now/1000 +
		// 200 leaves about 200 seconds.
		assertEquals(100, cr.ttl(NS, "s2"), 1);
		assertTrue(cr.expireAt(NS, "s2", System.currentTimeMillis() / 1000 + 200));
		assertEquals(200, raw("s2", Jedis::ttl), 2);
		// expire on a missing key returns false rather than failing.
		assertFalse(cr.expire(NS, "nokey", 100));
		assertEquals("string", cr.type(NS, "s2"));
	}

	@Test
	public void setAndSortedSetCommands() {
		assertEquals(Long.valueOf(1), cr.addToSet(NS, "set", "a"));
		assertEquals(Long.valueOf(2), cr.addToSet(NS, "set", "b", "c"));
		assertEquals(Long.valueOf(1), cr.removeFormSet(NS, "set", "c"));
		assertEquals(Long.valueOf(2), cr.getSetCount(NS, "set"));
		Set<String> ab = new HashSet<String>(Arrays.asList("a", "b"));
		assertEquals(ab, cr.getSetMembers(NS, "set"));
		assertEquals(ab, raw("set", Jedis::smembers));
		assertTrue(ab.contains(cr.getRandomMember(NS, "set")));
		assertEquals(ab, new HashSet<String>(cr.scanSet(NS, "set", "0", 10).getResult()));
		assertTrue(cr.isMember(NS, "set", "a"));
		assertFalse(cr.isMember(NS, "set", "z"));

		cr.addSortedSet(NS, "z", "now");
		// addSortedSet scores the member with the current millisecond time, checked to within 5
		// seconds.
		assertEquals(System.currentTimeMillis(), cr.getSetScore(NS, "z", "now"), 5000);
		assertEquals(Long.valueOf(1), cr.zadd(NS, "z", "m1", 1));
		Map<String, Double> m = new HashMap<String, Double>();
		m.put("m2", 2.0);
		m.put("m3", 3.0);
		cr.zadd(NS, "z", m);
		// Four members: now, m1, m2, m3. zcount over 2..3 counts m2 and m3 inclusive. Ascending,
		// m1 and m2 come first, and "now", with its huge score, comes first in the descending
		// zreverage.
		assertEquals(Long.valueOf(4), cr.zcard(NS, "z"));
		assertEquals(Long.valueOf(4), raw("z", Jedis::zcard));
		assertEquals(Long.valueOf(2), cr.zcount(NS, "z", 2, 3));
		assertEquals(Arrays.asList("m1", "m2"), new ArrayList<String>(cr.zrange(NS, "z", 0, 1)));
		assertEquals(Arrays.asList("now", "m3"), new ArrayList<String>(cr.zreverage(NS, "z", 0, 1)));
		// zrem drops m1 and the score range 2..2 drops m2. removeSortedSet counts only members
		// present, so m3 counts and m9 does not. zrangeAndDel over 0..-1 returns the last member
		// "now" and empties the set.
		assertEquals(Long.valueOf(1), cr.zrem(NS, "z", "m1"));
		assertEquals(Long.valueOf(1), cr.zRemrangeByScore(NS, "z", 2, 2));
		assertEquals(Long.valueOf(1), cr.removeSortedSet(NS, "z", "m3", "m9"));
		assertEquals(Collections.singleton("now"), cr.zrangeAndDel(NS, "z", 0, -1));
		assertEquals(Long.valueOf(0), cr.zcard(NS, "z"));
	}

	@Test
	public void hashAndListCommands() {
		assertEquals(Long.valueOf(1), cr.hset(NS, "h", "f1", "v1"));
		Map<String, String> m = new HashMap<String, String>();
		m.put("f2", "v2");
		m.put("f3", "v3");
		assertEquals("OK", cr.hmset(NS, "h", m));
		assertFalse(cr.hsetIfNotExists(NS, "h", "f1", "x"));
		assertTrue(cr.hsetIfNotExists(NS, "h", "f4", "v4"));
		assertEquals("v1", cr.hget(NS, "h", "f1"));
		// Values come back in the order of the fields asked, with null for a missing field.
		assertEquals(Arrays.asList("v2", null), cr.hgets(NS, "h", "f2", "f9"));
		cr.hdel(NS, "h", "f4");
		cr.hdel(NS, "h", "f3", "f9");
		// After f4, f3 and the absent f9 are deleted, the hash holds f1 and f2, so the expected
		// map is edited to match.
		m.put("f1", "v1");
		m.remove("f3");
		assertEquals(m, cr.hgetAll(NS, "h"));
		assertEquals(m, raw("h", Jedis::hgetAll));
		assertEquals(m.keySet(), cr.hkeys(NS, "h"));
		// hincrBy with no amount adds 1 to the new field c; the next call adds 5, giving 6.
		assertEquals(Long.valueOf(1), cr.hincrBy(NS, "h", "c"));
		assertEquals(Long.valueOf(6), cr.hincrBy(NS, "h", "c", 5));
		assertEquals("hash", cr.type(NS, "h"));

		assertEquals(Long.valueOf(1), cr.rpush(NS, "l", "b"));
		assertEquals(Long.valueOf(2), cr.lpush(NS, "l", "a"));
		// Each value is pushed to the head in turn, so y then x gives x, y, a, b; the call returns
		// 2 here, the count of values given, where lpush returned the list length.
		assertEquals(Integer.valueOf(2), cr.batchLpush(NS, "l", Arrays.asList("y", "x")));
		assertEquals(Long.valueOf(4), cr.llen(NS, "l"));
		assertEquals(Arrays.asList("x", "y", "a", "b"), cr.lrange(NS, "l", 0, -1));
		assertEquals(Long.valueOf(4), raw("l", Jedis::llen));
		assertEquals("b", cr.rpop(NS, "l"));
		assertEquals("x", cr.lpop(NS, "l"));
	}

	@Test
	public void binaryKeyCommands() {
		// The key bytes are not valid UTF-8, so the binary calls must write the exact key that
		// PhysicalKey.serialize builds, which the direct ttl and llen reads on that key confirm.
		byte[] key = { (byte) 0xff, (byte) 0xfe, 'k' }, list = { (byte) 0xc3, 'l' };
		long[] h = home(key);
		byte[] phys = new PhysicalKey(h[1], NS, key).serialize();
		assertEquals("OK", cr.set(NS, key, bytes("v"), 100));
		assertArrayEquals(bytes("v"), cr.get(NS, key));
		assertTrue(cr.expire(NS, key, 300));
		try (Jedis j = new Jedis(IP, (int) h[0])) {
			assertEquals(300, j.ttl(phys), 2);
		}
		assertEquals(Long.valueOf(1), cr.del(NS, key));
		assertNull(cr.get(NS, key));
		assertEquals(Long.valueOf(2), cr.rpush(NS, list, bytes("a"), bytes("b")));
		assertArrayEquals(bytes("b"), cr.lindex(NS, list, 1));
		try (Jedis j = new Jedis(IP, (int) home(list)[0])) {
			assertEquals(Long.valueOf(2), j.llen(new PhysicalKey(home(list)[1], NS, list).serialize()));
		}
	}

	@Test
	public void multiKeyCommands() {
		String[] keys = new String[8], nss = new String[8], hkeys = new String[8], zkeys = new String[8];
		Set<Long> ports = new HashSet<Long>();
		Map<String, String>[] hashes = new Map[8];
		ZRangeByScoreParas[] ranges = new ZRangeByScoreParas[8];
		for (int i = 0; i < 8; i++) {
			keys[i] = "mk" + i;
			hkeys[i] = "h" + keys[i];
			zkeys[i] = "z" + keys[i];
			nss[i] = NS;
			// Collecting the home ports, and asserting more than one below, makes sure the
			// multi-key calls span both instances.
			ports.add(home(bytes(keys[i]))[0]);
			hashes[i] = Collections.singletonMap("f", "v" + i);
			// Every key gets the same range; with members scored 1, 2 and 3, ascending gives a,b
			// and descending gives b,a, so c at score 3 falls outside.
			ranges[i] = new ZRangeByScoreParas(1, 2, 0, 10);
			cr.set(NS, keys[i], "v" + i);
			cr.zadd(NS, zkeys[i], "a" + i, 1);
			cr.zadd(NS, zkeys[i], "b" + i, 2);
			cr.zadd(NS, zkeys[i], "c" + i, 3);
		}
		assertTrue(ports.size() > 1);
		MultiKeyCommand<String> got = cr.gets(new MultiKeyCommand<String>(nss, keys));
		// Only the first four keys are deleted; each reports 1, and a get on them afterwards gives
		// null.
		MultiKeyCommand<Long> del = cr.del(new MultiKeyCommand<Long>(nss, Arrays.copyOf(keys, 4)));
		MultiKeyCommandWithParas<Map<String, String>, Boolean> hs = cr.batchHsets(
				new MultiKeyCommandWithParas<Map<String, String>, Boolean>(nss, hkeys, hashes));
		MultiKeyCommandWithParas<ZRangeByScoreParas, Set<String>> up = cr.batchZRrangeByScore(
				new MultiKeyCommandWithParas<ZRangeByScoreParas, Set<String>>(nss, zkeys, ranges));
		MultiKeyCommandWithParas<ZRangeByScoreParas, Set<String>> down = cr.batchZRevrangeByScore(
				new MultiKeyCommandWithParas<ZRangeByScoreParas, Set<String>>(nss, zkeys, ranges));
		for (int i = 0; i < 8; i++) {
			assertEquals("v" + i, got.getResult(NS, keys[i]));
			if (i < 4)
				assertEquals(Long.valueOf(1), del.getResult(NS, keys[i]));
			assertEquals(i < 4 ? null : "v" + i, cr.get(NS, keys[i]));
			assertTrue(hs.getResult(NS, hkeys[i]));
			assertEquals(hashes[i], raw(hkeys[i], Jedis::hgetAll));
			assertEquals(Arrays.asList("a" + i, "b" + i), new ArrayList<String>(up.getResult(NS, zkeys[i])));
			assertEquals(Arrays.asList("b" + i, "a" + i), new ArrayList<String>(down.getResult(NS, zkeys[i])));
		}
		// a key whose GET is a data error (WRONGTYPE) still counts, so the call does not wait out SYNC_WAIT
		cr.rpush(NS, "mklist", "a");
		long t = System.currentTimeMillis();
		got = cr.gets(new MultiKeyCommand<String>(new String[] { NS, NS }, new String[] { "mklist", keys[5] }));
		assertTrue(System.currentTimeMillis() - t < 5000);
		// The key whose GET errs gives null, while the other key in the same call still gets its
		// value.
		assertNull(got.getResult(NS, "mklist"));
		assertEquals("v5", got.getResult(NS, keys[5]));
	}

	@Test
	public void physicalKeyMarshalRoundTrip() {
		// A colon inside the logical key survives the round trip, and "3:k", with a single colon,
		// gives version and logical key with no namespace.
		PhysicalKey k = PhysicalKey.deMarshal(new PhysicalKey(3, NS, "a:b").marshal());
		assertEquals(3, k.getVer());
		assertEquals(NS, k.getNameSpace());
		assertEquals("a:b", k.getLogicalKey());
		k = PhysicalKey.deMarshal("3:k");
		assertNull(k.getNameSpace());
		assertEquals("k", k.getLogicalKey());
	}

	@Test
	public void poolKeepsItsSizeLimit() {
		// The test's own message names the limit of one active connection, so a second getResource
		// while the first is out throws JedisException; the first is returned in finally.
		Pool<Jedis> pool = RedisConnectionPools.openJedisPool(IP, 7200, 1, 1, 2001, 500);
		Jedis j = pool.getResource();
		try {
			pool.getResource();
			fail("a second connection past maxActive 1");
		} catch (JedisException e) {
		} finally {
			pool.returnResource(j);
		}
	}

	@Test
	public void scriptsAlsoAfterScriptFlush() {
		cr.set(NS, "cas", "a");
		// cas writes b only because the current value "a" is in the expected set and prints "true:
		// b;". A miss leaves the value and prints "false: <current value>;".
		CASResult<String> r = cr.cas(NS, "cas", new HashSet<String>(Arrays.asList("x", "a")), "b");
		assertEquals("true: b;", r.toString());
		assertEquals("false: b;", cr.cas(NS, "cas", Collections.singleton("a"), "c").toString());
		assertEquals("b", raw("cas", Jedis::get));
		// On a missing key the call returns 10; with 10 stored, 15 returns 15 - 10 = 5 and stores
		// 15.
		assertEquals(Long.valueOf(10), cr.substractedAndSet(10, NS, "sub"));
		assertEquals(Long.valueOf(5), cr.substractedAndSet(15, NS, "sub"));
		// SCRIPT FLUSH on every server discards the loaded scripts, so the next script call on
		// each finds none.
		for (TestRedis t : redis)
			try (Jedis j = t.jedis()) {
				j.scriptFlush();
			}
		// the first call after the flush meets NOSCRIPT, reloads the script and gives null
		assertNull(cr.cas(NS, "cas", Collections.singleton("b"), "c"));
		assertEquals("true: c;", cr.cas(NS, "cas", Collections.singleton("b"), "c").toString());
		// The null call left 15 in place, so the retry gives 20 - 15 = 5 and stores 20.
		assertNull(cr.substractedAndSet(20, NS, "sub"));
		assertEquals(Long.valueOf(5), cr.substractedAndSet(20, NS, "sub"));
		assertEquals("20", raw("sub", Jedis::get));
	}

	@Test
	public void routeRefreshThroughWatchAndVersions() throws Exception {
		// The third instance takes a share of the slots; the client learns of it only through
		// ZooKeeper, hence the await.
		final Instance third = man.addInstanceAndAllocateSlots(C, IP, 7202);
		final String k = keyOn("w", 7202);
		await("new instance in route table", () -> cr.route(k).getRedisPort() == 7202);
		assertEquals("OK", cr.set(NS, k, "v1"));
		assertEquals("v1", raw(k, Jedis::get));

		// a migrated range reaches the client and its keys start afresh under the new version
		final long h = Hash.hash(k), ver = home(bytes(k))[1];
		// Moving just the hash of k to 7200 raises that slot's version, so the client's physical
		// key changes and the earlier v1 is not read.
		man.migrateSlots(C, h, h, Instance.ipPortID(IP, 7200));
		await("migrated slot in route table", () -> cr.route(k).getRedisPort() == 7200);
		assertNull(cr.get(NS, k));
		cr.set(NS, k, "v2");
		assertEquals("v2", raw(k, Jedis::get));
		man.migrateSlots(C, h, h, third.getID());
		await("slot back in route table", () -> cr.route(k).getRedisPort() == 7202);
		// Moving it back raises the version again, to ver + 2, so the client reads a fresh key
		// while v1 still sits on 7202 under the original version.
		assertEquals(ver + 2, cr.route(k).getVer());
		assertNull(cr.get(NS, k));
		try (Jedis j = new Jedis(IP, 7202)) {
			assertEquals("v1", j.get(ver + ":" + NS + ":" + k));
		}
	}

	@Test
	public void conflictingSlotsAreRejected() throws Exception {
		// The slots are written straight through ZKService and overlap on 50..100; init must
		// refuse them with "CONFLICT SLOTS" in the message.
		man.createCluster("bad");
		Instance in = new Instance(Instance.ipPortID(IP, 7200), IP, 7200);
		zk.addInstance("bad", in);
		zk.setSlots("bad", Arrays.asList(new Slot(0, 100, in.getID()), new Slot(50, Hash.MAX_HASH, in.getID())));
		try {
			new CacheRedis(server.getConnectString(), "bad").init();
			fail();
		} catch (CacheRedisException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("CONFLICT SLOTS"));
		}
	}

	@Test
	public void connectionFailureGivesNull() throws Exception {
		man.createCluster("gone");
		man.addInstanceAndAllocateSlots("gone", IP, 7209); // nothing listens there
		dead = new CacheRedis(server.getConnectString(), "gone");
		dead.init();
		// The route comes from ZooKeeper alone, so it names 7209 even though nothing answers
		// there; each call below returns null instead of throwing, and so does a key's entry in a
		// multi-key result.
		assertEquals(7209, dead.route("k").getRedisPort());
		assertNull(dead.set(NS, "k", "v"));
		assertNull(dead.get(NS, "k"));
		assertNull(dead.incr(NS, "k"));
		assertNull(dead.get(NS, bytes("k")));
		assertNull(dead.cas(NS, "k", Collections.singleton("v"), "w"));
		assertNull(dead.gets(new MultiKeyCommand<String>(new String[] { NS }, new String[] { "k" })).getResult(NS, "k"));
	}
}
