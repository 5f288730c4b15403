/*
 * Creates, inspects and changes cache clusters stored through ZKService: their live instances,
 * their down instances and the hash slots assigned to instances. Every slot change follows one
 * order: take the cluster's write lock, read instances and slots, call verifyIfHeld, compute the
 * new slot list, write it with setSlots, update the instance lists where needed, and release the
 * lock in a finally block. getClusterInfo takes the read lock instead. The down-list calls,
 * getInstance and createCluster go to ZKService without a lock.
 */
package com.lorsavia.framework.fusion.cache.cluster.mgr;

import com.lorsavia.framework.fusion.cache.cluster.client.CacheRedisException;
import com.lorsavia.framework.fusion.cache.cluster.zk.Instance;
import com.lorsavia.framework.fusion.cache.cluster.zk.MonitorStat;
import com.lorsavia.framework.fusion.cache.cluster.zk.Slot;
import com.lorsavia.framework.fusion.cache.cluster.zk.ZKLockLostException;
import com.lorsavia.framework.fusion.cache.cluster.zk.ZKReadLock;
import com.lorsavia.framework.fusion.cache.cluster.zk.ZKService;
import com.lorsavia.framework.fusion.cache.cluster.zk.ZKWriteLock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import zc.log.LoggerDev;

/**
 * CRUD
 * 增删改查 集群里面的实例以及槽位信息
 */
public class ClusterManager {
	private ZKService zk = null;
	
	public ClusterManager(String[] ips, int[] ports) throws IOException{

		this.zk = new ZKService(ips, ports);
		this.zk.init();
	}
	
	public ClusterManager(ZKService zk){
		this.zk = zk;
	}

	public ZKService getZKService() {
		return this.zk;
	}

	public List<String> getAllCacheClusterNames() throws Exception{
		return this.zk.getAllCacheClusterNames();
	}
	
	//add an additional down instance. Will not acquire lock here.
	public void addDownInstance(String clusterName, String ip, int port) throws Exception{
		// The ID is built from ip and port with Instance.ipPortID, the same way
		// addInstanceAndAllocateSlots names instances.
		Instance i = new Instance(Instance.ipPortID(ip, port), ip, port);
		this.zk.addDownInstance(clusterName, i);
	}
	
	/**
	 * Removes only the first down instance whose ID matches. A ZooKeeper error is logged and
	 * returns false, the same result as no match.
	 */
	public boolean removeDownInstance(String clusterName, String instanceID) {
		try{
			List<Instance> downIns = this.zk.getDownInstances(clusterName);
			for(int i=0;i<downIns.size();i++){
				if(downIns.get(i).getID().equals(instanceID)){
					this.zk.removeDownInstance(clusterName, downIns.get(i));
					return true;
				}
			}
			return false;
		}catch(Exception e){
			LoggerDev.logException(e);
		}
		return false;
	}
	
	/**
	 * Linear scan of the live instances, taken without a lock; returns null when no ID matches.
	 */
	public Instance getInstance (String cluster, String inID) throws Exception{
		List<Instance> ins = this.zk.getInstances(cluster);
		for(int i=0;i<ins.size();i++){
			if(ins.get(i).getID().equals(inID)) return ins.get(i);
		}
		return null;
	}
	
	public void createCluster(String cluster) throws Exception{
		this.zk.createCacheCluster(cluster);
	}
	
	public List<MonitorStat> getMonitorStatsOfInstance(String clusterName, String inIP, int inPort){
		return this.zk.getMonitorStatsOfInstance(clusterName, new Instance(Instance.ipPortID(inIP, inPort), inIP, inPort));
	}
	
	/**
	 * The lock is released also when removal throws.
	 */
	public void removeCluster(String clusterName) throws Exception{
		ZKWriteLock wLock = this.zk.getWriteLock(clusterName);
		wLock.acquire();
		try{
			this.zk.removeCacheCluster(clusterName);
		}finally{
			wLock.release();
		}
	}
	
	/**
	 * Returns false and writes nothing when the instance ID is not among the live instances.
	 * Otherwise each other instance is handed a share of the removed instance's slots, the
	 * instance is removed, and with putToDowns it is also added to the down list.
	 */
	public boolean removeInstanceAndMigrateSlots(String clusterName, Instance in, boolean putToDowns) throws Exception{
		//first acquire lock
		boolean result = false;
		ZKWriteLock wLock = this.zk.getWriteLock(clusterName);
		try{
			wLock.acquire();
		
			List<Slot> slots = this.zk.getSlots(clusterName);
			List<Instance> insts = this.zk.getInstances(clusterName);
			
			wLock.verifyIfHeld();
			
			if(insts.size() > 0){
				boolean foundTargetInst = false;
				for(int i=0;i<insts.size();i++){
					if(insts.get(i).getID().equals(in.getID())){
						foundTargetInst = true;
					}
				}
				
				if(foundTargetInst){
					//redistribute every slot of removed instance to other instance
					
					if(insts.size()>1){
						// separate stores the same Slot objects it is given. tranSlots is
						// therefore a live list whose elements are also in slots, so setting an
						// element's instance ID updates slots directly, while removing it from
						// tranSlots leaves it in slots.
						SlotsOnInstances iAndS = SlotsOnInstances.separate(insts, slots);
						String[] ids = iAndS.getAllInstanceIDS();						
						List<Slot> tranSlots = iAndS.getSlotsOfInstance(in.getID());
						int transTarget = -1;
						// Each remaining instance takes an equal share of at least 1; e.g. width 1000
						// over 3 others gives 333 each, and the leftover 1 goes to the last target by
						// the loop below.
						long everyTranWidth = Math.max(1, iAndS.getSlotWidthOnInstance(in.getID())/(ids.length-1));
						if(tranSlots != null && everyTranWidth > 0){
							for(int k=0; k<ids.length;k++){
								if(!in.getID().equals(ids[k])){
		
									long tranWidth = everyTranWidth;
									transTarget = k;
									
									// Takes tranWidth from the front of tranSlots. A wider first
									// slot is split: for example, [0,499] with tranWidth 333 gives
									// a new slot [0,332] for this target, and the old slot keeps
									// [333,499] for the next target. A narrower slot is moved
									// whole and its width is subtracted.
									while(tranWidth>0 && tranSlots.size()>0){
										if(tranSlots.get(0).getWidth() > tranWidth){
											Slot newSlot = new Slot(tranSlots.get(0).getStart(), tranSlots.get(0).getStart() + tranWidth - 1);
											newSlot.setInstanceID(ids[k]);
											// Moved pieces get version+1, so sortAndMergeSlots
											// does not join them with unmoved neighbours of the
											// old version.
											newSlot.setVersion(tranSlots.get(0).getVersion()+1);
											tranSlots.get(0).setStart(tranSlots.get(0).getStart() + tranWidth);
											slots.add(newSlot);			
											tranWidth = 0;
										}else{
											tranSlots.get(0).setInstanceID(ids[k]);
											tranSlots.get(0).setVersion(tranSlots.get(0).getVersion()+1);
											tranWidth -= tranSlots.get(0).getWidth();
											tranSlots.remove(0);
											if(tranSlots.size() <=0 ) break;
										}
									}
								}
							}
							// Whatever the integer division leaves over goes to transTarget, the
							// last other instance visited.
							for(int k=0;k<tranSlots.size();k++){
								tranSlots.get(k).setInstanceID(ids[transTarget]);
								tranSlots.get(k).setVersion(tranSlots.get(k).getVersion()+1);
							}
						}
					}else{
						// A sole instance leaves no owner for its slots, so the cluster ends with
						// no slots.
						slots.clear();
					}
					
					
					
					SlotUtil.sortAndMergeSlots(slots);		
			
					this.zk.setSlots(clusterName, slots);
					this.zk.removeInstance(clusterName, in.getID());
					if(putToDowns){
						this.zk.addDownInstance(clusterName, in);
					}
					
					result = true;					
				}			
			}
		}finally{
			wLock.release();
		}
		
		return result;
	}
	
	/**
	 * Works like addInstanceAndAllocateSlots, but for a given Instance, which is also taken off
	 * the down list. Failures, including one from release, are wrapped in CacheRedisException; one
	 * thrown by release replaces an earlier one.
	 */
	public Instance raiseInstanceAndAllocateSlots(String clusterName, Instance in) throws CacheRedisException {
		
		Instance result = null;

		ZKWriteLock lock = this.zk.getWriteLock(clusterName);
		try {
			lock.acquire();
			
			List<Instance> oldInstances = this.zk.getInstances(clusterName);
			List<Slot> oldSlots = this.zk.getSlots(clusterName);
			
			lock.verifyIfHeld();
			
			// oldInstances does not yet include the new instance, so each of the n existing
			// instances gives up about 1/(n+1) of its width.
			List<Slot> newSlots = SlotUtil.allocateSlotsForOneMoreInstance(oldInstances, oldSlots);
			for(int i=0;i<newSlots.size();i++){
				newSlots.get(i).setInstanceID(in.getID());
			}
			// The returned slots were removed from oldSlots or cut off the front of its slots, so
			// adding them back covers the same hash space as before, now with the new owner.
			oldSlots.addAll(newSlots);
			this.zk.addInstance(clusterName, in);
			this.zk.setSlots(clusterName, oldSlots);		
			this.zk.removeDownInstance(clusterName, in);
			result = in;
			
		} catch (Exception e) {
			throw new CacheRedisException(e);
		} finally{
			try {
				lock.release();
			} catch (Exception e) {
				throw new CacheRedisException(e);
			}
		}
		
		return result;
	}
	
	/**
	 * addInstanceAndAllocateSlots: add one instance into a cluster
	 */
	public Instance addInstanceAndAllocateSlots(String clusterName, String ip, int port) throws CacheRedisException {
		
		Instance result = null;
		Instance i = new Instance(Instance.ipPortID(ip, port), ip, port);
		ZKWriteLock lock = this.zk.getWriteLock(clusterName);
		try {
			lock.acquire();
			
			List<Instance> oldInstances = this.zk.getInstances(clusterName);
			List<Slot> oldSlots = this.zk.getSlots(clusterName);
			
			lock.verifyIfHeld();
			
			// On a cluster with no slots, the new instance receives the whole hash range as one
			// slot.
			List<Slot> newSlots = SlotUtil.allocateSlotsForOneMoreInstance(oldInstances, oldSlots);
			for(int j=0;j<newSlots.size();j++){
				newSlots.get(j).setInstanceID(i.getID());
			}
			oldSlots.addAll(newSlots);
			this.zk.addInstance(clusterName, i);
			this.zk.setSlots(clusterName, oldSlots);		
			result = i;
			
		} catch (Exception e) {
			throw new CacheRedisException(e);
		} finally{
			try {
				lock.release();
			} catch (Exception e) {
				throw new CacheRedisException(e);
			}
		}
		
		return result;		
	}
	
	/**
	 * Moves the inclusive range startHash..endHash to targetIn. If targetIn is not a live
	 * instance, nothing is written and no error is raised. Slots outside the range, and slots
	 * already on targetIn, keep their owner and version.
	 */
	public void migrateSlots(String clusterName, long startHash, long endHash, String targetIn) throws CacheRedisException{
		ZKWriteLock lock = this.zk.getWriteLock(clusterName);
		try {
			lock.acquire();
			
			List<Instance> oldInstances = this.zk.getInstances(clusterName);
			
			for(int i=0;i<oldInstances.size();i++){
				if(oldInstances.get(i).getID().equals(targetIn)){
					long maxNewVersion = -1;//max version of migrated slots when write back to zk

					ArrayList<Slot> newSlots = new ArrayList<Slot>();//slots migrated
					ArrayList<Slot> oldUpdatedSlots = new ArrayList<Slot>();//remaining parts of split slots that stay on other instances
					List<Slot> oldSlots = this.zk.getSlots(clusterName);
					
					lock.verifyIfHeld();
					
					SlotUtil.sortAndMergeSlots(oldSlots);
					for(int j=0; j<oldSlots.size();j++){
						if(oldSlots.get(j).getInstanceID().equals(targetIn)) continue;
						if(oldSlots.get(j).getEnd() < startHash || oldSlots.get(j).getStart() > endHash) continue;
						// The overlap goes to targetIn, and the parts before and after it stay
						// with the old owner at the old version. For example, [0,999] on A at
						// version 3 with range [200,299] gives [200,299] to targetIn, and [0,199]
						// and [300,999] stay on A at version 3.
						long migStart = Math.max(startHash, oldSlots.get(j).getStart());
						long migEnd = Math.min(endHash,  oldSlots.get(j).getEnd());
						
						Slot newSlot = new Slot(migStart, migEnd);
						newSlot.setInstanceID(targetIn);
						// All migrated pieces share one version, the highest old version plus one,
						// so contiguous pieces can merge afterwards.
						if(oldSlots.get(j).getVersion()+1>maxNewVersion) maxNewVersion = oldSlots.get(j).getVersion()+1;
						newSlots.add(newSlot);
						if(migStart > oldSlots.get(j).getStart()){
							newSlot = new Slot(oldSlots.get(j).getStart(), migStart-1);
							newSlot.setInstanceID(oldSlots.get(j).getInstanceID());
							newSlot.setVersion(oldSlots.get(j).getVersion());
							oldUpdatedSlots.add(newSlot);
						}
						if(migEnd < oldSlots.get(j).getEnd()){
							newSlot = new Slot(migEnd+1, oldSlots.get(j).getEnd());
							newSlot.setInstanceID(oldSlots.get(j).getInstanceID());
							newSlot.setVersion(oldSlots.get(j).getVersion());
							oldUpdatedSlots.add(newSlot);
						}
						// j-- offsets the shift caused by remove, so no slot is skipped.
						oldSlots.remove(j);
						j--;
					}
					for(int j=0;j<newSlots.size();j++){
						newSlots.get(j).setVersion(maxNewVersion);
					}
					newSlots.addAll(oldSlots);
					newSlots.addAll(oldUpdatedSlots);
					SlotUtil.sortAndMergeSlots(newSlots);
					this.zk.setSlots(clusterName, newSlots);		
					break;
				}
			}
			
		} catch (Exception e) {
			throw new CacheRedisException(e);
		} finally{
			try {
				lock.release();
			} catch (Exception e) {
				throw new CacheRedisException(e);
			}
		}
	}
	
	/**
	 * Returns null when any read fails; the error is logged. Monitor stats of live and down
	 * instances go into one list, and instances with null stats are skipped. A ZKLockLostException
	 * from release is only logged.
	 */
	public ClusterInfo getClusterInfo(String clusterName){
		
		ClusterInfo result = null;
		ZKReadLock rLock = this.zk.getReadLock(clusterName);
		try{
			rLock.acquire();
			List<Instance> ins = this.zk.getInstances(clusterName);
			List<Slot> slots = this.zk.getSlots(clusterName);
			List<Instance> downs = this.zk.getDownInstances(clusterName);
			List<MonitorStat> monitorStats = new ArrayList<MonitorStat>();
			for(Instance i : ins){
				List<MonitorStat> stats = this.zk.getMonitorStatsOfInstance(clusterName, i);
				if(stats != null){
					monitorStats.addAll(stats);
				}
			}
			for(Instance i : downs){	
				List<MonitorStat> stats = this.zk.getMonitorStatsOfInstance(clusterName, i);
				if(stats != null){
					monitorStats.addAll(stats);
				}
			}
			
			result = new ClusterInfo(clusterName, ins, slots, downs, monitorStats);
		}catch(Exception e){
			LoggerDev.logException(e);
		}finally{
			
			try {
				rLock.release();
			} catch (ZKLockLostException e) {
				LoggerDev.logException(e);
			}
		}
		
		
		return result;
	}
}
