/*
 * Drives ClusterManager against a TestingServer ZooKeeper: cluster creation and removal, adding
 * instances with slot allocation, range migration, marking instances down and raising them, and a
 * dump and restore of all clusters through AdminTools. After each change, checkCover checks the
 * shared invariant: sorted slots must tile MIN_HASH..MAX_HASH with no gap or overlap, each owned
 * by a listed instance. SlotUtil's split and merge run on in-memory lists with no ZooKeeper. Each
 * test uses its own cluster names and ports and removes those clusters at the end.
 */
package com.lorsavia.framework.fusion.cache.cluster.mgr;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavia.framework.fusion.cache.cluster.Hash;
import com.lorsavia.framework.fusion.cache.cluster.zk.Instance;
import com.lorsavia.framework.fusion.cache.cluster.zk.Slot;
import com.lorsavia.framework.fusion.cache.cluster.zk.ZKService;
import com.netflix.curator.test.TestingServer;

import java.util.*;

import org.junit.*;

/**
 * Cluster administration through ClusterManager and AdminTools on a real ZooKeeper (TestingServer),
 * and SlotUtil's split and merge of slots.
 */
public class ClusterManagerTest {
	private static final String IP = "127.0.0.1";
	private static TestingServer server;
	private static ZKService zk;
	private static ClusterManager man;

	@BeforeClass
	public static void setUp() throws Exception {
		server = new TestingServer();
		zk = new ZKService(server.getConnectString());
		zk.init();
		man = new ClusterManager(zk);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		zk.destory();
		server.close();
	}

	/** Slots are sorted, gap-free over the whole hash space and each on a live instance; returns width per instance. */
	private static Map<String, Long> checkCover(ClusterInfo info) {
		List<Slot> slots = new ArrayList<Slot>(info.getAllSlots());
		Collections.sort(slots);
		Map<String, Long> widths = new HashMap<String, Long>();
		// next is the start the following slot must have. A gap or overlap fails the equality, and
		// after the last slot next must be MAX_HASH + 1.
		long next = Hash.MIN_HASH;
		for (Slot s : slots) {
			assertEquals(next, s.getStart());
			assertNotNull(s.getInstanceID(), info.getInstance(s.getInstanceID()));
			Long w = widths.get(s.getInstanceID());
			widths.put(s.getInstanceID(), (w == null ? 0 : w) + s.getWidth());
			next = s.getEnd() + 1;
		}
		assertEquals(Hash.MAX_HASH + 1, next);
		return widths;
	}

	@Test
	public void clusterAdmin() throws Exception {
		man.createCluster("adm");
		assertTrue(man.getAllCacheClusterNames().contains("adm"));
		Instance a = man.addInstanceAndAllocateSlots("adm", IP, 7290);
		// One instance owns the whole space and the second takes half. With a third, each width is
		// within 2 of a third, which allows for rounding.
		assertEquals(Collections.singletonMap(a.getID(), Hash.TOTAL_HASH_SPACE), checkCover(man.getClusterInfo("adm")));
		Instance b = man.addInstanceAndAllocateSlots("adm", IP, 7291);
		assertEquals(Hash.TOTAL_HASH_SPACE / 2, (long) checkCover(man.getClusterInfo("adm")).get(b.getID()));
		Instance c = man.addInstanceAndAllocateSlots("adm", IP, 7292);
		Map<String, Long> w = checkCover(man.getClusterInfo("adm"));
		assertEquals(3, w.size());
		for (long width : w.values())
			assertEquals(Hash.TOTAL_HASH_SPACE / 3, width, 2);

		// the range moves to c as one slot one version above its sources
		List<Slot> before = man.getClusterInfo("adm").getAllSlots();
		Slot last = before.get(before.size() - 1);
		assertEquals(a.getID(), last.getInstanceID());
		man.migrateSlots("adm", Hash.MAX_HASH - 99, Hash.MAX_HASH, c.getID());
		ClusterInfo info = man.getClusterInfo("adm");
		checkCover(info);
		List<Slot> after = info.getAllSlots();
		// Slots print as v.<version>[start, end, width]@owner; the moved range spans
		// MAX_HASH-99..MAX_HASH, a width of 100.
		assertEquals("v." + (last.getVersion() + 1) + "[" + (Hash.MAX_HASH - 99) + ", " + Hash.MAX_HASH + ", 100]@" + c.getID(),
				after.get(after.size() - 1).toString());
		// The slot before it is what a kept, now ending 100 lower.
		assertEquals(last.getEnd() - 100, after.get(after.size() - 2).getEnd());

		man.addDownInstance("adm", IP, 7293);
		assertEquals(IP + ":7293", man.getClusterInfo("adm").getDownInstances().get(0).getIP() + ":"
				+ man.getClusterInfo("adm").getDownInstances().get(0).getPort());
		// Removing a down instance succeeds once and returns false when it is already gone.
		assertTrue(man.removeDownInstance("adm", Instance.ipPortID(IP, 7293)));
		assertFalse(man.removeDownInstance("adm", Instance.ipPortID(IP, 7293)));

		// a leaves the instances for the downs, and its slots pass to b and c; a second removal
		// returns false.
		assertTrue(man.removeInstanceAndMigrateSlots("adm", a, true));
		info = man.getClusterInfo("adm");
		assertNull(man.getInstance("adm", a.getID()));
		assertEquals(a.getID(), info.getDownInstances().get(0).getID());
		assertEquals(new HashSet<String>(Arrays.asList(b.getID(), c.getID())), checkCover(info).keySet());
		assertFalse(man.removeInstanceAndMigrateSlots("adm", a, true));

		// Raising returns the same Instance object, clears the downs and gives slots to all three
		// instances again.
		assertSame(a, man.raiseInstanceAndAllocateSlots("adm", a));
		info = man.getClusterInfo("adm");
		assertTrue(info.getDownInstances().isEmpty());
		assertEquals(3, checkCover(info).size());

		man.removeCluster("adm");
		assertFalse(man.getAllCacheClusterNames().contains("adm"));
	}

	@Test
	public void removedInstanceNarrowerThanTheOthersHandsOnItsSlots() throws Exception {
		man.createCluster("narrow");
		Instance a = man.addInstanceAndAllocateSlots("narrow", IP, 7280);
		man.addInstanceAndAllocateSlots("narrow", IP, 7281);
		Instance c = man.addInstanceAndAllocateSlots("narrow", IP, 7282);
		// All hash values go to a, then only MAX_HASH to c, so c's width of 1 is below the count
		// of instances that remain.
		man.migrateSlots("narrow", Hash.MIN_HASH, Hash.MAX_HASH, a.getID());
		man.migrateSlots("narrow", Hash.MAX_HASH, Hash.MAX_HASH, c.getID());
		// c owns one hash value, fewer than the two instances left
		assertTrue(man.removeInstanceAndMigrateSlots("narrow", c, false));
		checkCover(man.getClusterInfo("narrow"));
		man.removeCluster("narrow");
	}

	private static Map<String, List<Object>> byCluster(JSONArray dump) {
		Map<String, List<Object>> m = new HashMap<String, List<Object>>();
		for (Object o : dump) {
			JSONObject c = (JSONObject) o;
			// Instances and downs are compared as sets, since their order may differ, while slots
			// keep their listed order.
			m.put(c.getString("clusterName"), Arrays.<Object>asList(new HashSet<Object>(c.getJSONArray("instances")),
					new HashSet<Object>(c.getJSONArray("downs")), c.getJSONArray("slots")));
		}
		return m;
	}

	@Test
	public void dumpAndRestoreAllConfigs() throws Exception {
		man.createCluster("d1");
		man.addInstanceAndAllocateSlots("d1", IP, 7294);
		man.addInstanceAndAllocateSlots("d1", IP, 7295);
		man.addDownInstance("d1", IP, 7296);
		man.createCluster("d2");
		man.addInstanceAndAllocateSlots("d2", IP, 7297);
		AdminTools admin = new AdminTools(new String[] { IP }, new int[] { server.getPort() });
		JSONArray dump = admin.dumpAllConfigs();
		assertEquals(2, dump.size());

		// Changes made after the dump, d1 removed and 7298 added to d2, must be undone by the
		// restore, giving an equal dump per cluster.
		man.removeCluster("d1");
		man.addInstanceAndAllocateSlots("d2", IP, 7298);
		admin.restoreAllConfigs(dump);
		assertEquals(byCluster(dump), byCluster(admin.dumpAllConfigs()));
		assertNotNull(man.getInstance("d1", Instance.ipPortID(IP, 7295)));
		man.removeCluster("d1");
		man.removeCluster("d2");
	}

	@Test
	public void slotUtilSplitsAndMerges() {
		List<Instance> ins = Arrays.asList(new Instance("a", IP, 1), new Instance("b", IP, 2));
		List<Slot> slots = new ArrayList<Slot>(Arrays.asList(new Slot(0, 99, "a"), new Slot(100, 299, "b")));
		// a third instance takes a third of each owner's width from its low end, one version up
		List<Slot> taken = SlotUtil.allocateSlotsForOneMoreInstance(ins, slots);
		// a's width 100 gives a third of 33, so [0,32] is taken and a keeps [33,99]. b's width 200
		// gives 66, so [100,165] is taken and b keeps [166,299]. The taken slots are version 1
		// with no owner (null).
		assertEquals("[v.1[0, 32, 33]@null, v.1[100, 165, 66]@null]", taken.toString());
		assertEquals("[v.0[33, 99, 67]@a, v.0[166, 299, 134]@b]", slots.toString());

		// neighbours merge only with the same owner and version and no gap
		List<Slot> m = new ArrayList<Slot>(Arrays.asList(new Slot(20, 29, "a"), new Slot(0, 9, "a"),
				new Slot(10, 19, "a"), new Slot(30, 39, "b"), new Slot(41, 50, "b"), new Slot(51, 60, "b")));
		m.get(5).setVersion(1);
		SlotUtil.sortAndMergeSlots(m);
		// After sorting, a's three adjacent v0 slots become [0,29]. [30,39] differs in owner,
		// [41,50] follows a gap at 40, and [51,60] has version 1, so those stay separate.
		assertEquals("[v.0[0, 29, 30]@a, v.0[30, 39, 10]@b, v.0[41, 50, 10]@b, v.1[51, 60, 10]@b]", m.toString());
	}
}
