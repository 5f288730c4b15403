/*
 * Keeps the layout of persistent Redis clusters in ZooKeeper and edits it through a single
 * ZKManager. Each cluster is a subtree holding its route table of slots and masters, plus slave,
 * down, monitor, client and sync nodes. Most changes run as ZKLockProtectedTask bodies under the
 * lock environment, keyed by cluster name and by either the cluster sync path or the slots sync
 * path. Adding a master never moves data itself: it marks slots in the route table as migrating to
 * the new master, bumps the table version and writes the table back. A few read and remove helpers
 * touch ZooKeeper directly without taking a lock.
 */
package com.lorsavia.framework.fusion.persistent.cluster.mgr;

import com.lorsavia.framework.fusion.persistent.cluster.PersistentRedisClusterException;
import com.lorsavia.framework.fusion.persistent.cluster.failover.MonitorData;
import com.lorsavia.framework.fusion.persistent.cluster.migrate.ClientInfo;
import com.lorsavia.framework.fusion.persistent.cluster.migrate.MigratingInfo;
import com.lorsavia.framework.fusion.persistent.cluster.redis.RedisOperator;
import com.lorsavia.framework.fusion.persistent.cluster.route.CorruptedRouteTableException;
import com.lorsavia.framework.fusion.persistent.cluster.route.RedisInstance;
import com.lorsavia.framework.fusion.persistent.cluster.route.RouteTable;
import com.lorsavia.framework.fusion.persistent.cluster.route.Slot;
import com.lorsavia.framework.fusion.persistent.cluster.zk.ZKLock;
import com.lorsavia.framework.fusion.persistent.cluster.zk.ZKLockProtectedTask;
import com.lorsavia.framework.fusion.persistent.cluster.zk.ZKManager;
import com.lorsavia.framework.fusion.persistent.cluster.zk.ZKPathUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.zookeeper.KeeperException;

public class ClusterManager {
	
	private ZKManager zkMan = null;
	
	/**
	 * Joins the parallel arrays into "host:port" pairs separated by commas; for example hostA/2181
	 * and hostB/2182 give "hostA:2181,hostB:2182". ports needs at least ips.length entries, and an
	 * empty ips array fails on ips[-1].
	 */
	public ClusterManager(String[] ips, int[] ports) throws IOException {
		String zkConnStr = "";
		for (int i=0;i<ips.length-1;i++) {
			zkConnStr += new StringBuilder(ips[i]).append(":").append(ports[i]).append(",").toString();
		}
		zkConnStr += new StringBuilder(ips[ips.length-1]).append(":").append(ports[ips.length-1]).toString();
		zkMan = new ZKManager(zkConnStr);
		zkMan.init();
	}
	
	public ClusterManager(String zkConnStr) throws IOException {
		zkMan = new ZKManager(zkConnStr);
		zkMan.init();
	}
	
	/**
	 * The given manager is stored as is and init is not called, so the caller must pass one that
	 * is already initialized.
	 */
	public ClusterManager(ZKManager zkMan) {
		this.zkMan = zkMan;
	}
	
	public void destory() {
		zkMan.destory();
	}
	
	/**
	 * A child of the clusters root counts as a cluster only when it has both a "slots-and-masters"
	 * and a "sync" child, so half-built subtrees are skipped. Because ZooKeeper child names are
	 * unique, reaching two matches means both are present.
	 */
	public List<String> listAllClusterNames() throws Exception {
		ArrayList<String> result = new ArrayList<String>();
		List<String> children = zkMan.list(ZKPathUtil.persClustersRoot());
		for (int i=0;i<children.size();i++) {
			if (!children.get(i).equals("meta")) {
				try {
					// The child can disappear between the root listing and this list call; that
					// NoNodeException skips the child rather than failing the whole listing.
					List<String> subs = zkMan.list(ZKPathUtil.pathOf(ZKPathUtil.persClustersRoot(), children.get(i)));
					int match = 0;
					for (String sub : subs) {
						if (sub.equals("slots-and-masters") || sub.equals("sync")) {
							match++;
							if (match >= 2) {
								result.add(children.get(i));
								break;
							}
						}
					}
				} catch (KeeperException.NoNodeException e) {
					// removed since it was listed
				}
			}
		}
		return result;
	}
	
	public void createCluster(final String clusterName) throws Exception {
		// The per-cluster node is created first because ZooKeeper will not create a child under a
		// missing parent; the data nodes and then the three sync nodes follow under it.
		zkMan.getLockEnv().run(clusterName, ZKPathUtil.clusterSyncPath(clusterName), new ZKLockProtectedTask() {
			@Override
			public Object execute(ZKLock lock, ZKManager zk) throws Exception {
				zk.create(ZKPathUtil.perClusterPath(clusterName));
				
				zk.create(ZKPathUtil.slotsAndMastersPath(clusterName));
				zk.create(ZKPathUtil.slavesPath(clusterName));
				zk.create(ZKPathUtil.downsPath(clusterName));
				zk.create(ZKPathUtil.monitorsPath(clusterName));
				zk.create(ZKPathUtil.clientsPath(clusterName));
				
				zk.create(ZKPathUtil.syncPath(clusterName));
				zk.create(ZKPathUtil.slotsSyncPath(clusterName));
				zk.create(ZKPathUtil.migrateSyncPath(clusterName));
				
				return true;
			}
		});
	}
	
	public void removeCluster(final String clusterName) throws Exception {
		zkMan.getLockEnv().run(clusterName, ZKPathUtil.clusterSyncPath(clusterName), new ZKLockProtectedTask() {
			@Override
			public Object execute(ZKLock lock, ZKManager zk) throws Exception {
				// The whole cluster subtree is deleted through the outer zkMan, while the cluster
				// sync lock is held.
				zkMan.recursiveDelete(ZKPathUtil.perClusterPath(clusterName));
				return true;
			}
		});
	}
	
	public boolean clusterExists(final String clusterName) throws Exception {
		Object obj = zkMan.getLockEnv().run(clusterName, ZKPathUtil.clusterSyncPath(clusterName), new ZKLockProtectedTask() {
			@Override
			public Object execute(ZKLock lock, ZKManager zk) throws Exception {
				return zk.exists(ZKPathUtil.perClusterPath(clusterName));
			}
		});
		
		// A null result from the lock environment is reported as false.
		if (obj != null) {
			return (Boolean)obj;
		}
		
		return false;
	}
	
	public RouteTable getClusterRouteTable(final String clusterName, final long timeoutMill) throws Exception {
		// Runs under the slots sync lock, the same lock the slot-allocating methods hold while
		// they rewrite this node. The timeout is passed through to RouteTable.deserialize.
		Object obj = zkMan.getLockEnv().run(clusterName, ZKPathUtil.slotsSyncPath(clusterName), new ZKLockProtectedTask() {
			@Override
			public Object execute(ZKLock lock, ZKManager zk) throws Exception {
				byte[] data = zk.get(ZKPathUtil.slotsAndMastersPath(clusterName));
				if (data != null) {
					return RouteTable.deserialize(data, timeoutMill);
				}
				
				// A node with no data yields the shared EMPTY_ROUTE_TABLE, which callers detect by
				// reference comparison.
				return RouteTable.EMPTY_ROUTE_TABLE;
			}
		});
		
		if (obj != null) {
			return (RouteTable)obj;
		}
		
		return null;
	}
	
	/**
	 * Returns the number of slots handed to the new master, or 0 when clusterName is not among
	 * listAllClusterNames. The database count is read from the Redis instance before the lock is
	 * taken.
	 */
	public int addAndAllocSlotsForNewMasterEvenOnDBs(final String clusterName, final String ip, final int port) throws Exception {
		int result = 0;
		List<String> clusterList = listAllClusterNames();
		for (final String c : clusterList) {
			if (!c.equals(clusterName)) {
				continue;
			}
			final int dbNum = RedisOperator.getDatabaseNum(InetAddress.getByName(ip).getAddress(), port);
			Object ret = zkMan.getLockEnv().run(clusterName, ZKPathUtil.slotsSyncPath(clusterName), new ZKLockProtectedTask() {
				public Object execute(ZKLock lock, ZKManager zk) throws Exception {
					int ownedCount = 0; 
					
					// The table is read through getClusterRouteTable, which opens its own task on
					// the same slots sync path.
					RouteTable rt = getClusterRouteTable(clusterName, 2000);
					if (rt != RouteTable.EMPTY_ROUTE_TABLE) {
						if (rt.containsMaster(ip, port)) {
							throw new PersistentRedisClusterException("Master already existed in cluster");
						}
						Slot[] slotArr = rt.getSlots();
						for (Slot slot : slotArr) {
							// Adding is refused while any slot is still migrating, so every slot
							// marked below comes from a settled table.
							if (slot.isMigrating()) {
								throw new PersistentRedisClusterException("There are slot(s) migrating already, do not add master instance which will cause more slot(s) to migrate, wait and try latter.");
							}
						}
						RedisInstance[] masters = rt.getMasters();
						
						// the new master takes an even share of all 32768 slots
						int slotNum = RouteTable.SLOTS_NUM / (masters.length+1);
						for (int i=0;i<masters.length;i++) {
							int count = 0;
							// slotNum counts down as slots are marked, so each master's quota is
							// the remaining share divided by the masters not yet visited. For
							// example, with a share of 10 and 3 masters: master 0 gives 10/3=3,
							// master 1 gives 7/2=3 and master 2 gives 4/1=4, for 10 in total. A
							// master with too few non-migrating slots gives fewer, and the
							// shortfall carries over to later masters.
							int migPerIn = slotNum / (masters.length-i);
							List<Slot> slots = rt.getSlotsOnMaster(masters[i].getIp().getHostAddress(), masters[i].getPort());
							for (int j=0;count<migPerIn && j<slots.size();j++) {
								if (!slots.get(j).isMigrating()) {
									// The target database is slotNum%dbNum taken from the falling
									// counter, so consecutive slots rotate across databases. A
									// dbNum of 0 would throw ArithmeticException here.
									RouteTable.setSlotMigratingTo(slots.get(j), ip, port, slotNum%dbNum);
									slotNum--;
									ownedCount++;
									count++;
								}
							}
						}
						
						rt.incrVersion();
					} else {
						// With no table yet, the new master becomes the only master and gets every
						// slot, spread over its databases, so the count is the table's full slot
						// array.
						rt = RouteTable.oneMasterEvenOnDBs(InetAddress.getByName(ip).getAddress(), port, dbNum);
						ownedCount = rt.getSlots().length;
					}
					
					if (rt != null) {
						zkMan.set(ZKPathUtil.slotsAndMastersPath(clusterName), rt.serialize());
					}
					return new Integer(ownedCount);
				}
			});
			
			if (ret != null) {
				result =  (Integer)ret;
			}
			
			// Cluster names are matched exactly, so at most one pass does any work.
			break;
		}
		
		return result;
	}
	
	/**
	 * Every assigned slot is marked as migrating to the new master with the same dbIndex. Slots
	 * are not checked for an existing migration as they are in the even-allocation path.
	 */
	public void addMasterToCluster(final String clusterName, final String ip, final int port, final int dbIndex, final int[] asignedSlots) throws CorruptedRouteTableException, Exception {
		zkMan.getLockEnv().run(clusterName, ZKPathUtil.slotsSyncPath(clusterName), new ZKLockProtectedTask() {
			public Object execute(ZKLock lock, ZKManager zk) throws Exception {
				RouteTable rt = getClusterRouteTable(clusterName, 2000);
				if (rt.containsMaster(ip, port)) {
					throw new PersistentRedisClusterException("Master already existed in cluster");
				}
				
				rt.setSlotsMigratingToNewMaster(asignedSlots, ip, port, dbIndex);
				rt.incrVersion();
				
				zkMan.set(ZKPathUtil.slotsAndMastersPath(clusterName), rt.serialize());
				return true;
			}
		});
		
		
	}

	public void addMasterToClusterEvenOnDBs(final String clusterName, final String ip, final int port, final int[] asignedSlots) throws CorruptedRouteTableException, Exception {
		
		final int dbNum = RedisOperator.getDatabaseNum(InetAddress.getByName(ip).getAddress(), port);
		zkMan.getLockEnv().run(clusterName, ZKPathUtil.slotsSyncPath(clusterName), new ZKLockProtectedTask() {
			public Object execute(ZKLock lock, ZKManager zk) throws Exception {
				RouteTable rt = getClusterRouteTable(clusterName, 2000);
				if (rt.containsMaster(ip, port)) {
					throw new PersistentRedisClusterException("Master already existed in cluster");
				}
				
				for (int i=0;i<asignedSlots.length;i++) {
					// Slots are marked one at a time so that each gets database i%dbNum; for
					// example, three slots with dbNum 2 land in databases 0, 1 and 0.
					rt.setSlotsMigratingToNewMaster(new int[]{asignedSlots[i]}, ip, port, i%dbNum);
				}
				rt.incrVersion();
				
				zk.set(ZKPathUtil.slotsAndMastersPath(clusterName), rt.serialize());
				return true;
			}
		});
		
		
	}
	
	public RedisInstance[] getAllMasters(String clusterName) throws Exception {
		return getClusterRouteTable(clusterName, 2000).getMasters();
	}
	
	/**
	 * Each slave is stored as a child of the slaves node with its serialized instance as data.
	 * Entries that deserialize to null are dropped.
	 */
	public List<RedisInstance> getAllSlaves(final String clusterName) throws Exception {
		final List<RedisInstance> slaves = new ArrayList<RedisInstance>();
		zkMan.getLockEnv().run(clusterName, ZKPathUtil.slotsSyncPath(clusterName), new ZKLockProtectedTask() {
			public Object execute(ZKLock lock, ZKManager zk) throws Exception {
				List<String> slavePaths = zkMan.list(ZKPathUtil.slavesPath(clusterName));
				if (slavePaths != null) { 
					for (int i=0;i<slavePaths.size();i++) {
						String slavePath = slavePaths.get(i);
						String path = ZKPathUtil.pathOf(ZKPathUtil.slavesPath(clusterName), slavePath);
						byte[] data = zkMan.get(path);
						RedisInstance slave = RedisInstance.deserialize(data);
						if (slave != null) {
							slaves.add(slave);
						}
					}
				}
				return true;
			}
		});
		return slaves;
	}
	
	/**
	 * Takes no lock and reads no node data; each down instance is rebuilt from its child node's
	 * name alone.
	 */
	public List<RedisInstance> getAllDowns(String clusterName) throws Exception {
		List<RedisInstance> downs = new ArrayList<RedisInstance>();
		
		String path = ZKPathUtil.downsPath(clusterName);
		
		List<String> downPathList = zkMan.list(path);
		if (downPathList != null) {
			for (String str : downPathList) {
				RedisInstance inst = RedisInstance.downWithIPPortID(str);
				downs.add(inst);
			}
			return downs;
		} else {
			return downs;
		}
	}
	
	/**
	 * The node is named by the instance's ipPortID, so adding the same slave again targets the
	 * same path. If the cluster is missing, the task returns false and this method returns without
	 * an error.
	 */
	public void addSlaveToCluster(final String clusterName, final InetAddress slaveIp, int slavePort, InetAddress masterIP, int masterPort) throws Exception {
		final RedisInstance in = RedisInstance.slaveInstance(slaveIp, slavePort, masterIP, masterPort);
		
		final String path = ZKPathUtil.slavePath(clusterName, in.ipPortID());
		zkMan.getLockEnv().run(clusterName, ZKPathUtil.clusterSyncPath(clusterName), new ZKLockProtectedTask() {
			@Override
			public Object execute(ZKLock lock, ZKManager zk) throws Exception {
				if (clusterExists(clusterName)) {
					zkMan.create(path);
					zkMan.set(path, in.serialize());
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * Deletes directly, without taking the cluster lock.
	 */
	public void removeSlaveFromCluster(String clusterName, RedisInstance in) throws Exception {
		String path = ZKPathUtil.slavePath(clusterName, in.ipPortID());
		zkMan.recursiveDelete(path);
	}
	
	public void addDownToCluster(final String clusterName, final String ip, final int port) throws Exception {
		final RedisInstance in = RedisInstance.downInstance(ip, port);
		final String path = ZKPathUtil.downPath(clusterName, in.ipPortID());
		zkMan.getLockEnv().run(clusterName, ZKPathUtil.clusterSyncPath(clusterName), new ZKLockProtectedTask() {
			@Override
			public Object execute(ZKLock lock, ZKManager zk) throws Exception {
				if (clusterExists(clusterName)) {
					zk.create(path);
					zk.set(path, in.serialize());
					return true;
				}
				return false;
			}
		});
	}
	
	public void removeDownFromCluster(String clusterName, RedisInstance in) throws Exception {
		String path = ZKPathUtil.downPath(clusterName, in.ipPortID());
		zkMan.recursiveDelete(path);
	}
	
	/**
	 * Filters every slave by comparing its recorded master with the given address and port through
	 * RedisInstance.isTheSameRedisServer.
	 */
	public List<RedisInstance> getSlavesWithMaster(String clusterName, InetAddress masterIp, int masterPort) throws Exception {
		List<RedisInstance> result = new ArrayList<RedisInstance>();

		List<RedisInstance> ss = getAllSlaves(clusterName);
		for (RedisInstance s : ss) {
			if (RedisInstance.isTheSameRedisServer(masterIp, masterPort, s.getMasterIP(), s.getMasterPort())) {
				result.add(s);
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the route table without the slots lock and runs flushAll on every master it lists,
	 * erasing their data.
	 */
	public void flushAllMasters(final String clusterName) throws Exception {
		byte[] bytes = zkMan.get(ZKPathUtil.slotsAndMastersPath(clusterName));
		RouteTable route = RouteTable.deserialize(bytes, 2000L);
		for (RedisInstance master : route.getMasters()) {
			RedisOperator.flushAll(master.getIp().getAddress(), master.getPort());
		}
	}
	
	public List<ClientInfo> getAllClients(String clusterName) throws Exception {
		List<ClientInfo> result = new ArrayList<ClientInfo>();
		List<String> paths = zkMan.list(ZKPathUtil.clientsPath(clusterName));
		// A failure on one client is printed and skipped, so the result holds every client that
		// could be read. An UnsupportedEncodingException from deserializing is dropped without
		// printing.
		for (int i=0;i<paths.size();i++) {
			try {
				String path = ZKPathUtil.pathOf(ZKPathUtil.clientsPath(clusterName), paths.get(i));
				byte[] bytes = zkMan.get(path);
				try {
					ClientInfo clientInfo = ClientInfo.deserialize(bytes);
					if (clientInfo != null) {
						result.add(clientInfo);
					}
				} catch (UnsupportedEncodingException e) {
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * The common case is a plain set on an existing node. Only a NoNodeException leads to the
	 * locked path, which creates the instance's monitors directory and this client's node before
	 * writing.
	 */
	public void setMonitorData(final RedisInstance inst, final String clusterName, final String clientId, final MonitorData monitorData) throws Exception {
		try {
			zkMan.set(ZKPathUtil.monitorPath(clusterName, inst, clientId), monitorData.serialize());
		} catch (KeeperException.NoNodeException nne) {
			zkMan.getLockEnv().run(clusterName, ZKPathUtil.clusterSyncPath(clusterName), new ZKLockProtectedTask() {
				
				@Override
				public Object execute(ZKLock lock, ZKManager zk) throws Exception {
					if (clusterExists(clusterName)) {
						zkMan.createIfNotExist(ZKPathUtil.monitorsOfInstancePath(clusterName, inst));
						zkMan.createEphemeralIfNotExist(ZKPathUtil.monitorPath(clusterName, inst, clientId));
						zkMan.set(ZKPathUtil.monitorPath(clusterName, inst, clientId), monitorData.serialize());
						return true;
					}
					return false;
				}
			});
		}
	}
	
	public MonitorData getMonitorData(RedisInstance inst, String clusterName, String clientId) throws Exception {
		try {
			byte[] data = zkMan.get(ZKPathUtil.monitorPath(clusterName, inst, clientId));
			return MonitorData.deserialize(data);
		} catch (KeeperException.NoNodeException nne) {}
		
		// A missing node gives fresh MonitorData for this instance and client with a final
		// argument of 0, instead of null.
		return new MonitorData(clusterName, inst, clientId, 0);
	}
	
	/**
	 * When the instance has no monitors directory, the result is an empty list.
	 */
	public List<MonitorData> getAllMonitorDatasOfInstance(String clusterName, RedisInstance inst) throws Exception {
		List<MonitorData> result = new ArrayList<MonitorData>();
		try {
			List<byte[]> datas = zkMan.getAllDatasOfDir(ZKPathUtil.monitorsOfInstancePath(clusterName, inst));
			for (byte[] data : datas) {
				result.add(MonitorData.deserialize(data));
			}
		} catch (KeeperException.NoNodeException e) {}
		
		return result;
	}
	
	
	public List<MonitorData> getAllMonitorDatas(final String clusterName) throws Exception {
		final List<RedisInstance> allIns = new ArrayList<RedisInstance>();
		// Masters, slaves and downs are gathered under the slots lock, but their monitor data is
		// read after the lock is released.
		zkMan.getLockEnv().run(clusterName, ZKPathUtil.slotsSyncPath(clusterName), new ZKLockProtectedTask() {
			public Object execute(ZKLock lock, ZKManager zk) throws Exception {
				RedisInstance[] ms = getAllMasters(clusterName);
				for (RedisInstance m : ms) {
					allIns.add(m);
				}
				allIns.addAll(getAllSlaves(clusterName));
				allIns.addAll(getAllDowns(clusterName));
				return true;
			}
		});
		
		List<MonitorData> result = new ArrayList<MonitorData>();
		for (RedisInstance in : allIns) {
			result.addAll(getAllMonitorDatasOfInstance(clusterName, in));
		}
		return result;
	}

	/**
	 * Returns null both when the migrating node is missing and when it holds no data.
	 */
	public MigratingInfo getClusterMigratingInfo(String clusterName) throws Exception {
		String path = ZKPathUtil.clusterMigratingPath(clusterName);
		try {
			byte[] data = zkMan.get(path);
			if (data == null) {
				return null;
			}
			return MigratingInfo.deserialize(data);
		} catch (KeeperException.NoNodeException nne) {
			return null;
		}
	}
	
}
