/*
 * Moves the keys of route-table slots marked as migrating from their current Redis master to the
 * target node, coordinated through ZooKeeper locks. checkMigratingSlotAndDoIt starts a thread
 * that, under the migrate lock, loads the route table, publishes a MigratingInfo for each
 * migrating slot and calls migrateSlot. That waits until every client reports the current route
 * version, then scanMigrate moves matching keys with MIGRATE, and scanMigrateFinished, under the
 * slots lock, promotes the target to master and stores a new version. routeTableChanged sets a
 * flag that aborts an in-flight scan.
 */
package com.lorsavia.framework.fusion.persistent.cluster.migrate;

import com.google.common.collect.Lists;
import com.lorsavia.framework.fusion.persistent.cluster.PersistentRedis;
import com.lorsavia.framework.fusion.persistent.cluster.mgr.ClusterManager;
import com.lorsavia.framework.fusion.persistent.cluster.route.RouteTable;
import com.lorsavia.framework.fusion.persistent.cluster.route.Slot;
import com.lorsavia.framework.fusion.persistent.cluster.zk.ZKLock;
import com.lorsavia.framework.fusion.persistent.cluster.zk.ZKLockLostException;
import com.lorsavia.framework.fusion.persistent.cluster.zk.ZKLockProtectedTask;
import com.lorsavia.framework.fusion.persistent.cluster.zk.ZKManager;
import com.lorsavia.framework.fusion.persistent.cluster.zk.ZKPathUtil;

import java.net.InetAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.util.Pool;

public class MigratingService {

	private UUID id;
	private PersistentRedis pr;
	private String clusterName;
	private ZKManager zk;
	private ClusterManager cluster;
	private RouteTable routeTable;
	/**
	 * Set by routeTableChanged and cleared at the start of each run; while set, scanMigrate stops
	 * and scanMigrateFinished refuses to commit.
	 */
	private final AtomicBoolean rtStale;
	private volatile boolean isDestoried;

	public MigratingService(final UUID id,
							final PersistentRedis pr, 
							final String clusterName,
							final ZKManager zk, 
							final ClusterManager cluster) {
		this.id = id;
		this.pr = pr;
		this.clusterName = clusterName;
		this.zk = zk;
		this.cluster = cluster;
		this.rtStale = new AtomicBoolean(false);
		this.isDestoried = false;
	}

	public void destory() {
		this.isDestoried = true;
	}

	/**
	 * Commits only if no route change arrived and ZooKeeper still holds the version this run
	 * loaded; otherwise it returns false and the slot stays marked migrating. On commit the target
	 * becomes master and the version is incremented, for example from 7 to 8.
	 */
	private boolean scanMigrateFinished(final int slotIndex) {
		try {
			Object obj = this.zk.getLockEnv().run(this.clusterName,
					ZKPathUtil.slotsSyncPath(this.clusterName), new ZKLockProtectedTask() {
						@Override
						public Object execute(ZKLock lock, ZKManager zk) throws Exception {
							if (!rtStale.get()) {
								RouteTable rt = cluster.getClusterRouteTable(clusterName, 2000L);
								if (rt.getVersion().equals(routeTable.getVersion())) {
									Slot slot = routeTable.getSlots()[slotIndex];
									// sync new master info
									slot.setMasterIP(slot.getMigToIP());
									slot.setMasterPort(slot.getMigToPort());
									slot.setDBIndex(slot.getMigToDB());
									slot.setMigrating(false);

									routeTable.incrVersion();
									// only when all clents has been sync
									// router table, this method will be called

									zk.set(ZKPathUtil.slotsAndMastersPath(clusterName), routeTable.serialize());
									return Boolean.TRUE;
								}
							}
							return Boolean.FALSE;
						}
					});

			// A null result from the lock environment counts as not finished.
			if (obj == null)
				return false;
			return (boolean) obj;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Walks the source database with SCAN from cursor "0" until the server returns "0" again.
	 * Before each MIGRATE it checks that the lock is still held and that no route change arrived;
	 * a failure of either ends the scan without committing.
	 */
	private boolean scanMigrate(final int slotIndex, final ZKLock lock) throws Exception {

		Slot slot = this.routeTable.getSlots()[slotIndex];
		Pool<Jedis> outPool = pr.getRedisConnectionPool(slot.getMasterIP(), slot.getMasterPort(), slot.getDBIndex())
				.getJedisPool();
		String toIP = InetAddress.getByAddress(slot.getMigToIP()).getHostAddress();
		int toPort = slot.getMigToPort();
		int toDB = slot.getMigToDB();
		String cursor = "0";
		boolean finished = true;
		do {
			Jedis out = null;
			boolean broken = false;
			try {
				out = outPool.getResource();
				// SCAN returns keys from every slot in this database, so they are filtered down to
				// the one being moved.
				ScanResult<String> rs = out.scan(cursor);
				List<String> keys = rs.getResult();
				List<String> belongSlotKeys = this.filterKeysWithSlot(keys, slotIndex);
				for (int i = 0; i < belongSlotKeys.size(); i++) {
					lock.verifyIfHeld();
					if (this.rtStale.get()) {
						finished = false;
						break;
					}
					// MIGRATE with a 1000 ms timeout moves the key and removes it from the source.
					out.migrate(toIP, toPort, belongSlotKeys.get(i), toDB, 1000);
				}
				cursor = rs.getStringCursor();
				
			} catch (JedisConnectionException jce) {
				// The cursor was not advanced, so the same batch is scanned again on a fresh
				// connection.
				broken = true;
				outPool.returnBrokenResource(out);

			} catch (ZKLockLostException zle) {
				zle.printStackTrace();
				finished = false;
				break;
			} finally {
				// A broken connection was already handed back above, so it is not returned a
				// second time.
				if (!broken)
					outPool.returnResource(out);
			}
			if (cursor.equals("0"))
				break;
		} while (!this.isDestoried);

		// A loop ended by destory leaves the cursor non-zero and so never commits.
		if (finished && cursor.equals("0")) {
			return this.scanMigrateFinished(slotIndex);
		}
		return false;
	}

	/**
	 * Keys are hashed on the text after the first colon, so "user:42" hashes "42"; a key without a
	 * colon hashes whole, because indexOf gives -1 and substring(0) is the full key.
	 */
	private List<String> filterKeysWithSlot(final List<String> keys, final int slotIndex) {
		List<String> destKeys = Lists.newArrayList();
		for (String key : keys) {
			if (slotIndex == RouteTable.getSlotIndex(key.substring(key.indexOf(':') + 1))) {				
				destKeys.add(key);				
			}
		}
		return destKeys;
	}

	/**
	 * Returns false without moving anything if the client list is null or any client reports
	 * another route version; exceptions are printed and also give false.
	 */
	private boolean migrateSlot(final int slotIndex, final ZKLock lock) {

		try {
			List<ClientInfo> clientList = this.cluster.getAllClients(this.clusterName);
			if (clientList != null) {
				for (int i = 0; i < clientList.size(); i++) {
					if (!clientList.get(i).getRouteVersion().equals(this.routeTable.getVersion())) {
						return false;
					}
				}
				// all clients conforms to the route table version
				return scanMigrate(slotIndex, lock);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public void checkMigratingSlotAndDoIt() {
		// The class lock only serializes starting the thread; the migration itself runs in the new
		// thread under the ZooKeeper migrate lock.
		synchronized (MigratingService.class) {
			// only 1 thread will get into the block
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						
						zk.getLockEnv().run(clusterName, ZKPathUtil.migrateSyncPath(clusterName), new ZKLockProtectedTask() {
							
							@Override
							public Object execute(ZKLock lock, ZKManager zk) throws Exception {
								// Each run starts from a freshly loaded table, so a route change
								// seen before this point does not abort it.
								rtStale.set(false);
								routeTable = cluster.getClusterRouteTable(clusterName, 2000L);
								if (routeTable != RouteTable.EMPTY_ROUTE_TABLE) {
									Slot[] slots = routeTable.getSlots();

									boolean migResult = false;
									boolean hasSlotMigrating = false;
									for (int i = 0; i < slots.length; i++) {
										if (slots[i].isMigrating()) {
											hasSlotMigrating = true;
											MigratingInfo info = new MigratingInfo(id, routeTable.getVersion(), i, slots[i]);

											// The ephemeral node advertises the slot being moved
											// and is overwritten for each migrating slot in turn.
											zk.createEphemeralIfNotExist(ZKPathUtil.clusterMigratingPath(clusterName));
											zk.set(ZKPathUtil.clusterMigratingPath(clusterName), info.serialize());

											// Slots are handled in index order, and the first
											// failure stops the pass, leaving later slots for a
											// future call.
											if (!(migResult = migrateSlot(i, lock)))
												break;
										}
									}
									// With no slot migrating, the advertisement node is removed,
									// and any delete failure is ignored.
									if (!hasSlotMigrating) {
										try {
											zk.recursiveDelete(ZKPathUtil.clusterMigratingPath(clusterName));
										} catch (Exception e) {
										}
									}

									if (migResult) {
										return Boolean.TRUE;
									}

								}
								return Boolean.FALSE;
							}
						});
						
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}, "Migrating Task");
			thread.start();
		}
	}

	/**
	 * Only raises the flag; a running scan notices it before its next key.
	 */
	public void routeTableChanged() {
		this.rtStale.set(true);
	}
}
