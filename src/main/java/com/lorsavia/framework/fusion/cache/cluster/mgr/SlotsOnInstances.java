/*
 * Indexes a cluster's instances by ID and groups its slots under the owning instance's ID. The
 * index is built once by separate and then only read through the getters.
 */
package com.lorsavia.framework.fusion.cache.cluster.mgr;

import com.lorsavia.framework.fusion.cache.cluster.zk.Instance;
import com.lorsavia.framework.fusion.cache.cluster.zk.Slot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Manager Utilities class
 */
public class SlotsOnInstances {
	private HashMap<String, Instance> instances = new HashMap<String, Instance>();
	private HashMap<String, List<Slot>> slots = new HashMap<String, List<Slot>>();
	
	private SlotsOnInstances(){}
	
	public static SlotsOnInstances separate(List<Instance> instList, List<Slot> slotList){
		SlotsOnInstances result = new SlotsOnInstances();
		for(int i=0; i<instList.size(); i++){
			// A later instance with the same ID replaces an earlier one.
			result.instances.put(instList.get(i).getID(), instList.get(i));

		}
		
		// Sorts and merges the caller's slot list in place. Slots whose owner is not in instList
		// are left out of the index but stay in slotList.
		SlotUtil.sortAndMergeSlots(slotList);
		for(int i=0;i<slotList.size(); i++){
			if(result.instances.containsKey(slotList.get(i).getInstanceID())){
				List<Slot> slotsOfInst = result.slots.get(slotList.get(i).getInstanceID());
				if(slotsOfInst == null) {
					slotsOfInst = new ArrayList<Slot>();
					result.slots.put(slotList.get(i).getInstanceID(), slotsOfInst);
				}
				slotsOfInst.add(slotList.get(i));
			}
		}
		return result;
	}
	
	
	/**
	 * 给定instance ID, 获取该instance分配到的slot的总长度
	 */
	public long getSlotWidthOnInstance(String instID){
		// Unknown IDs and instances without slots give 0.
		List<Slot> slots = this.slots.get(instID);
		if(slots != null){
			long count = 0l;
			for(int i=0; i<slots.size();i++){
				count += slots.get(i).getWidth();
			}
			return count;
		}else{
			return 0l;
		}
	}
	
	/**
	 * 获取Instance 个数
	 */
	public int getInstanceCount(){
		return this.instances.size();
	}
	
	/**
	 * 给定instance ID, 获取该instance的所有slot
	 */
	public List<Slot> getSlotsOfInstance(String instID){
		// Returns the stored list itself, or null when the instance has no slots;
		// removeInstanceAndMigrateSlots edits it in place.
		return this.slots.get(instID);	
	}
	
	/**
	 * 获取所有的instance ID
	 */
	public String[] getAllInstanceIDS(){
		// The order follows the HashMap, not instList.
		Set<String> idSet = this.instances.keySet();
		return idSet.toArray(new String[idSet.size()]);
	}
	
	public Instance getInstance(String instID){
		return this.instances.get(instID);
	}
	
}
