/*
 * Holds a snapshot of one cluster: its name, live and down instances, slots and monitor stats. A
 * per-instance index of the slots is built once in the constructor.
 */
package com.lorsavia.framework.fusion.cache.cluster.mgr;

import com.lorsavia.framework.fusion.cache.cluster.zk.Instance;
import com.lorsavia.framework.fusion.cache.cluster.zk.MonitorStat;
import com.lorsavia.framework.fusion.cache.cluster.zk.Slot;

import java.util.List;

public class ClusterInfo {
	
	private String name = null;
	private SlotsOnInstances slotsAndInstances = null;
	private List<Instance> downInstances = null;
	private List<Instance> instances = null;
	private List<Slot> slots = null;
	private List<MonitorStat> monitorStats = null;
	
	public ClusterInfo(String name, List<Instance> instances, List<Slot> slots, List<Instance> downInstances, List<MonitorStat> monitorStats){
		this.name = name;
		// separate sorts and merges the passed slot list in place, so getAllSlots returns that
		// same, now merged, list. Down instances are not indexed, so getInstance and
		// getSlotsOfInstance return null for their IDs.
		this.slotsAndInstances = SlotsOnInstances.separate(instances, slots);
		this.downInstances = downInstances;
		this.instances = instances;
		this.slots = slots;
		this.monitorStats = monitorStats;
	}
	
	
	public List<MonitorStat> getMonitorStats() {
		return monitorStats;
	}


	public void setMonitorStats(List<MonitorStat> monitorStats) {
		this.monitorStats = monitorStats;
	}


	public String getClusterName(){
		return this.name;
	}
	
	public List<Instance> getDownInstances(){
		return this.downInstances;
	}
	
	public List<Slot> getAllSlots(){
		return this.slots;
	}
	
	public String[] getAllInstanceIDs(){
		return this.slotsAndInstances.getAllInstanceIDS();
	}
	
	public Instance getInstance(String inID){
		return this.slotsAndInstances.getInstance(inID);
	}
	
	public List<Slot> getSlotsOfInstance(String inID){
		return this.slotsAndInstances.getSlotsOfInstance(inID);
	}
}
