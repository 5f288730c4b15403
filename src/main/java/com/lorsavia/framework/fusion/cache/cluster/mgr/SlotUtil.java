/*
 * Computes slot layouts: grouping slots by owner, carving out a share of the hash space for a new
 * instance, and merging adjacent slots. These methods change the passed lists and Slot objects in
 * place.
 */
package com.lorsavia.framework.fusion.cache.cluster.mgr;

import com.lorsavia.framework.fusion.cache.cluster.Hash;
import com.lorsavia.framework.fusion.cache.cluster.zk.Instance;
import com.lorsavia.framework.fusion.cache.cluster.zk.Slot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SlotUtil {
	
	/**
	 * Returns one list per instance, in instList order. A slot whose owner ID matches no instance
	 * is left out.
	 */
	public static ArrayList<ArrayList<Slot>> separateSlots(List<Instance> instList, List<Slot> slotList){
		ArrayList<ArrayList<Slot>> slotDist = new ArrayList<ArrayList<Slot>>();
		for(int i=0; i<instList.size(); i++){
			slotDist.add(new ArrayList<Slot>());
		}
		for(int i=0;i<slotList.size(); i++){
			for(int j=0; j<instList.size(); j++){
				if(instList.get(j).getID().equals(slotList.get(i).getInstanceID())){
					slotDist.get(j).add(slotList.get(i));
				}
			}
		}
		return slotDist;
	}
	
	
	/**
	 * Each instance gives up slotLen/TOTAL_HASH_SPACE of its own width, roughly width/(n+1), taken
	 * from the front of its slots. A whole slot is removed from slotList; from a larger slot, the
	 * start is advanced and the cut-off front is returned. Returned slots carry version+1 and no
	 * instance ID.
	 */
	public static List<Slot> allocateSlotsForOneMoreInstance(List<Instance> instList, List<Slot> slotList){
		
		ArrayList<Slot> slotsForNewInstance = new ArrayList<Slot>();
		
		if(slotList==null || slotList.size() == 0){
			slotsForNewInstance.add(new Slot(Hash.MIN_HASH, Hash.MAX_HASH));
			return slotsForNewInstance;
		}
		
		SlotUtil.sortAndMergeSlots(slotList);
		ArrayList<ArrayList<Slot>> slotDist = SlotUtil.separateSlots(instList, slotList);
		
		//calculate the slot space length for the new instance
		long slotLen = Hash.TOTAL_HASH_SPACE / (instList.size() + 1);
		
		for(int i=0; i<slotDist.size(); i++){
			ArrayList<Slot> slotGroup = slotDist.get(i);					
			long instanceWidth = 0;
			for(int sgIndex=0; sgIndex<slotGroup.size();sgIndex++){
				instanceWidth += slotGroup.get(sgIndex).getWidth();
			}
			long toTran = (long)((double)slotLen/Hash.TOTAL_HASH_SPACE * (double)instanceWidth);
			for(int j=0; j<slotGroup.size() && toTran > 0; j++){
				if(slotGroup.get(j).getWidth() <= toTran){
					// Removal is from slotList only, so slotGroup keeps its indexes.
					slotList.remove(slotGroup.get(j));
					slotGroup.get(j).setVersion(slotGroup.get(j).getVersion()+1);
					slotsForNewInstance.add(slotGroup.get(j));
					toTran -= slotGroup.get(j).getWidth();
				}else {
					long start0 = slotGroup.get(j).getStart();
					slotGroup.get(j).setStart(start0 + toTran);
					Slot newSlot = new Slot(start0, slotGroup.get(j).getStart() - 1);
					newSlot.setVersion(slotGroup.get(j).getVersion()+1);
					slotsForNewInstance.add(newSlot);
					toTran = 0l;
				}
			}
		}
		
		return slotsForNewInstance;
	}

	
	/**
	 * Sorts by Slot's own ordering, then joins neighbours with the same owner and version when one
	 * starts exactly after the other ends; for example, [0,99] and [100,199] of A at version 2
	 * become [0,199]. i-- rechecks the grown slot against its new neighbour.
	 */
	public static void sortAndMergeSlots(List<Slot> slots){
		Collections.sort(slots);
		for(int i=0;i<slots.size()-1;i++){
			if(slots.get(i).getInstanceID().equals(slots.get(i+1).getInstanceID()) && slots.get(i).getVersion() == slots.get(i+1).getVersion()){
				long gap = slots.get(i+1).getStart() - slots.get(i).getEnd();
				if(gap == 1l){
					slots.get(i).setEnd(slots.get(i+1).getEnd());
					slots.remove(i+1);
					i--;
				}
			}
		}
	}

}
