/*
 * Exports every cache cluster's configuration held by ZKService to a JSON array and writes such an
 * array back. dumpAllConfigs emits one object per cluster with the keys instances, downs, slots
 * and clusterName, and restoreAllConfigs reads that same shape, so a dump can be fed straight back
 * as a restore. Both constructors build and initialise the ZKService before either method can run.
 */
package com.lorsavia.framework.fusion.cache.cluster.mgr;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavia.framework.fusion.cache.cluster.zk.Instance;
import com.lorsavia.framework.fusion.cache.cluster.zk.Slot;
import com.lorsavia.framework.fusion.cache.cluster.zk.ZKService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Tools for Admin: dump and restore
 */
public class AdminTools {
	
	private ZKService zk = null;
	
	public AdminTools(String[] zkIPs, int[] zkPorts) throws IOException {
		this.zk = new ZKService(zkIPs, zkPorts);
		this.zk.init();
	}
	
	private AdminTools(String zkConnStr) throws IOException{
		this.zk = new ZKService(zkConnStr);
		this.zk.init();
	}
	
	/**
	 * Reads each cluster's live instances, down instances and slots with separate ZKService calls
	 * and takes no cluster lock, so a cluster changed during the dump can yield a mixed snapshot.
	 */
	public JSONArray dumpAllConfigs() throws Exception{
		JSONArray result = new JSONArray();
		
		List<String> clusterList = this.zk.getAllCacheClusterNames();
		for(String cluster:clusterList){
			JSONObject clusterObj = new JSONObject();
			
			List<Instance> inList = this.zk.getInstances(cluster);
			JSONArray ins = new JSONArray();
			for(Instance in:inList){
				ins.add(in.toJSON());
			}
			clusterObj.put("instances", ins);
			
			inList = this.zk.getDownInstances(cluster);
			ins = new JSONArray();
			for(Instance in:inList){
				ins.add(in.toJSON());
			}
			clusterObj.put("downs", ins);
			
			List<Slot> slotList = this.zk.getSlots(cluster);
			clusterObj.put("slots", Slot.toSlotsJSON(slotList));
			clusterObj.put("clusterName", cluster);
			result.add(clusterObj);
		}
		return result;
	}
	
	/**
	 * Clusters are reset in array order, one resetClusterConfig call each. A missing instances or
	 * downs array makes getJSONArray return null and the loop throw, which stops the restore with
	 * the earlier clusters already reset.
	 */
	public void restoreAllConfigs(JSONArray clusters) throws Exception{
		for(int i=0;i<clusters.size();i++){
			JSONObject clusterObj = (JSONObject)clusters.get(i);
			String clusterName = clusterObj.getString("clusterName");
			List<Slot> slots = Slot.fromSlotsJSON(clusterObj.getJSONArray("slots"));
			List<Instance> ins = new ArrayList<Instance>();
			
			JSONArray instances = clusterObj.getJSONArray("instances");
			for(int j=0;j<instances.size();j++){
				ins.add(Instance.fromJSON((JSONObject)instances.get(j)));
			}
			
			List<Instance> downs = new ArrayList<Instance>();
			instances = clusterObj.getJSONArray("downs");
			for(int j=0;j<instances.size();j++){
				downs.add(Instance.fromJSON((JSONObject)instances.get(j)));
			}
			this.zk.resetClusterConfig(clusterName, slots, ins, downs);
		}
	}
	
	public static void main(String[] args) {
		try {
			// The ZooKeeper connection string is read from the zk.address system property.
			AdminTools admin = new AdminTools(System.getProperty("zk.address", "10.0.52.100:2181"));
			
			System.out.println(admin.dumpAllConfigs());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
