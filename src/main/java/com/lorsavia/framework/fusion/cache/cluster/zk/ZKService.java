/*
 * Stores cache-cluster layout in ZooKeeper through a Curator client: a root node holds one node
 * per cluster, each with instances, down-instances, slots, sync and monitors children. init() must
 * run before any other method, because curator stays null until then. Watched reads in
 * getInstances and getSlots arm one-shot watches whose WATCHED events reach eventReceived, which
 * fans them out to ZKListeners registered per cluster by regListener. The listeners map is shared
 * between registering threads and the Curator event thread, so both sides use synchronized blocks.
 * Write locks on a cluster's sync node serialize resetClusterConfig.
 */
package com.lorsavia.framework.fusion.cache.cluster.zk;

import com.alibaba.fastjson.JSONException;
import com.lorsavia.framework.fusion.cache.cluster.Config;
import com.lorsavia.framework.log.ILog;
import com.lorsavia.framework.log.LogFactory;
import com.netflix.curator.RetryPolicy;
import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.framework.CuratorFrameworkFactory;
import com.netflix.curator.framework.api.CuratorEvent;
import com.netflix.curator.framework.api.CuratorEventType;
import com.netflix.curator.framework.api.CuratorListener;
import com.netflix.curator.framework.state.ConnectionStateListener;
import com.netflix.curator.retry.ExponentialBackoffRetry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.KeeperException.NoNodeException;
import org.apache.zookeeper.KeeperException.NodeExistsException;
import org.apache.zookeeper.data.Stat;

import zc.log.LoggerDev;

public class ZKService extends Thread implements CuratorListener {

    private static final ILog logger = LogFactory.getLog(ZKService.class);
    
	private String connStr;
	
    /**
     * Null until init() runs; ZKWriteLock reads it through getCurator().
     */
    public CuratorFramework curator;
    
    /**
     * Maps a cluster name to its listener set; the map is guarded by its own monitor and each set
     * by its own.
     */
    private HashMap<String, HashSet<ZKListener>> listeners;
    
	public ZKService(String connStr){
		this.connStr = connStr;
		this.listeners = new HashMap<String, HashSet<ZKListener>>();
	}
	
	/**
	 * Joins the pairs into a comma-separated list, e.g. ips {"a","b"} and ports {1,2} give
	 * "a:1,b:2". ports must be at least as long as ips, and an empty ips array fails at ips[-1].
	 */
	public ZKService(String[] ips, int[] ports){
		this.connStr = "";
		for (int i = 0; i < ips.length - 1; i ++)
			this.connStr += ips[i] + ":" + ports[i] + ",";
		this.connStr += ips[ips.length - 1] + ":" + ports[ips.length - 1];
		this.listeners = new HashMap<String, HashSet<ZKListener>>();
	}
	
	public void init() throws IOException{
        // Curator backoff retry with a 1000 ms base sleep and at most 16 retries.
        RetryPolicy retryPolicy = new ExponentialBackoffRetry(1000, 16);
        curator = CuratorFrameworkFactory.newClient(connStr, Config.ZK_SESSION_TIMEOUT, Config.ZK_CONNECT_TIMEOUT, retryPolicy);
        // Registered before start() so that WATCHED events from later watched() reads are
        // delivered to eventReceived.
        curator.getCuratorListenable().addListener(this);
        curator.start();
        
        // keep trying to create the root node until it exists or 15 seconds have passed
        long sleep = 1000;
        // Retries once a second for up to 15 s. NodeExistsException means the root is already
        // there. Any other failure, such as not yet being connected, sleeps and tries again. When
        // time runs out, init returns without error even if the root was never created.
        long connIssued = System.currentTimeMillis();
        while(System.currentTimeMillis() - connIssued < 15000){
            try{
                curator.create().withMode(CreateMode.PERSISTENT).forPath(ZKPathUtil.cacheClustersRoot());
                break;
            } catch(NodeExistsException nee){
                break;
            } catch (Exception e) {
                try{
                    Thread.sleep(sleep);
                } catch(Exception e2){
                }
            }
        }
	}
	
	public void destory() throws InterruptedException{
        // After close the client cannot be used again, so every other method fails.
        this.curator.close();  
	}

    protected CuratorFramework getCurator(){
        return this.curator;
    }
    
    public String getConnStr(){
    	return this.connStr;
    }
//=======================================================	
//	CRUD
//=======================================================			
	public List<String> getAllCacheClusterNames() throws CuratorException{
		ArrayList<String> result = new ArrayList<String>(); 
		try{
			List<String> children = curator.getChildren().forPath(ZKPathUtil.cacheClustersRoot());
			for (int i = 0; i < children.size(); i ++){
				// Children that cacheClusterName maps to null are skipped.
				String clusterName = ZKPathUtil.cacheClusterName(children.get(i));
				// A cluster counts only when all four of these child nodes exist, so a cluster
				// left half-built by a failed createCacheCluster is hidden. The monitors node is
				// not checked.
				if (clusterName != null 
					&& curator.checkExists().forPath(ZKPathUtil.instancesPath(clusterName)) != null
					&& curator.checkExists().forPath(ZKPathUtil.slotsPath(clusterName)) != null
					&& curator.checkExists().forPath(ZKPathUtil.syncPath(clusterName)) != null
					&& curator.checkExists().forPath(ZKPathUtil.downInstancesPath(clusterName)) != null
					)
				result.add(clusterName);
			}
			return result;
		}catch(Exception e){
			throw new CuratorException(e);
		}
	}
	
	/**
	 * throws NodeExistsException
	 */
	public void createCacheCluster(String name) throws CuratorException, NodeExistsException{
		try{
			curator.create().withMode(CreateMode.PERSISTENT).forPath(ZKPathUtil.cacheClusterPath(name));
			curator.create().withMode(CreateMode.PERSISTENT).forPath(ZKPathUtil.instancesPath(name));
			curator.create().withMode(CreateMode.PERSISTENT).forPath(ZKPathUtil.downInstancesPath(name));
			curator.create().withMode(CreateMode.PERSISTENT).forPath(ZKPathUtil.slotsPath(name));
			curator.create().withMode(CreateMode.PERSISTENT).forPath(ZKPathUtil.syncPath(name));
			curator.create().withMode(CreateMode.PERSISTENT).forPath(ZKPathUtil.monitorsPath(name));
		}catch(NodeExistsException nee){
			throw nee;
		}catch(Exception e){
			throw new CuratorException(e);
		}
	}
	
	/**
	 * The lock is taken and the old subtrees deleted only when the cluster is fully present
	 * according to getAllCacheClusterNames. Otherwise the nodes are simply created.
	 */
	public void resetClusterConfig(String clusterName, List<Slot> slots, List<Instance> ins, List<Instance> downs) throws Exception{
		List<String> clusterNames = this.getAllCacheClusterNames();
		ZKWriteLock wl = null;
		try{	
			if (clusterNames.contains(clusterName)){
				wl = this.getWriteLock(clusterName);
				wl.acquire();
				recursiveDelete(ZKPathUtil.slotsPath(clusterName));
				recursiveDelete(ZKPathUtil.instancesPath(clusterName));
				recursiveDelete(ZKPathUtil.downInstancesPath(clusterName));
			}
			// Each create swallows its exception, so nodes that already exist (cluster, sync,
			// monitors) are kept. Failed single instance adds are also dropped silently.
			try{curator.create().withMode(CreateMode.PERSISTENT).forPath(ZKPathUtil.cacheClusterPath(clusterName));} catch(Exception e){}
			try{curator.create().withMode(CreateMode.PERSISTENT).forPath(ZKPathUtil.syncPath(clusterName));} catch(Exception e){}
			try{curator.create().withMode(CreateMode.PERSISTENT).forPath(ZKPathUtil.monitorsPath(clusterName));} catch(Exception e){}
			try{curator.create().withMode(CreateMode.PERSISTENT).forPath(ZKPathUtil.instancesPath(clusterName));} catch(Exception e){}
			for (Instance in : ins){
				try{this.addInstance(clusterName, in);} catch(Exception e){}
			}
			try{curator.create().withMode(CreateMode.PERSISTENT).forPath(ZKPathUtil.downInstancesPath(clusterName));} catch(Exception e){}
			for (Instance in : downs){
				try{this.addDownInstance(clusterName, in);} catch(Exception e){}
			}
			try{curator.create().withMode(CreateMode.PERSISTENT).forPath(ZKPathUtil.slotsPath(clusterName));} catch(Exception e){}
			// This runs last and is not guarded like the creates, so a slot write failure
			// propagates, after the finally block has released the lock.
			this.setSlots(clusterName, slots);
		}finally{
			if (wl != null) wl.release();
		}
	}
	
	/**
	 * Depth-first: children are deleted before their parent, because ZooKeeper refuses to delete a
	 * node that has children. All errors are swallowed, so a missing path is a no-op.
	 */
	private void recursiveDelete(String path){
		List<String> children = null;
		try{children = curator.getChildren().forPath(path);} catch(Exception e){}
		if (children != null){
			for (int i = 0; i < children.size(); i ++){
				recursiveDelete(ZKPathUtil.pathOf(path, children.get(i)));
			}
		}
		try{curator.delete().forPath(path);} catch(Exception e){}
	}
	
	public void removeCacheCluster(String cluster){
		recursiveDelete(ZKPathUtil.cacheClusterPath(cluster));
	}
	
	public void addInstance(String cluster, Instance inst) throws CuratorException{
		try{
			// The node is named by the instance ID and holds inst.getData(). A duplicate ID
			// surfaces as NodeExistsException wrapped in CuratorException.
			curator.create().withMode(CreateMode.PERSISTENT).forPath(ZKPathUtil.instancePath(cluster, inst.getID()), inst.getData());
		}catch(Exception e){
			throw new CuratorException(e);
		}
	}
	
	public void addDownInstance(String cluster, Instance inst) throws CuratorException{
		try{
			curator.create().withMode(CreateMode.PERSISTENT).forPath(ZKPathUtil.downInstancePath(cluster, inst.getID()), inst.getData());
		}catch(Exception e){
			throw new CuratorException(e);
		}
	}
	
	/**
	 * Unlike removeInstance, ZooKeeper errors here propagate unwrapped.
	 */
	public void removeDownInstance(String cluster, Instance inst) throws Exception{
		String path = ZKPathUtil.downInstancePath(cluster, inst.getID());
		curator.delete().forPath(path);
	}
	
	public void removeInstance(String cluster, String instanceID) throws CuratorException{
		String path = ZKPathUtil.instancePath(cluster, instanceID);
		try{
			curator.delete().forPath(path);
		}catch(Exception e){
			throw new CuratorException(e);
		}
	}
	
	public List<Instance> getInstances(String cluster) throws Exception{
		ArrayList<Instance> iList = new ArrayList<Instance>();
		// Both the child list and each instance's data are read with watched(), so membership or
		// data changes produce WATCHED events. Because ZooKeeper watches fire once, a listener has
		// to call this again to re-arm them.
		List<String> instPaths = curator.getChildren().watched().forPath(ZKPathUtil.instancesPath(cluster));
		for (int i = 0; i < instPaths.size(); i ++){
			try{
				String instancePath = ZKPathUtil.pathOf(ZKPathUtil.instancesPath(cluster), instPaths.get(i));
				byte[] data = curator.getData().watched().forPath(instancePath);
				iList.add(Instance.parseDate(data));
			}catch(NoNodeException e){
				//已经被删除了，直接忽略此实例
			}
		}
		return iList;
	}
	
	public List<Instance> getDownInstances(String cluster) throws Exception{
		ArrayList<Instance> iList = new ArrayList<Instance>();
		// Not watched, so changes to down instances never trigger routeTableChanged.
		List<String> instPaths = curator.getChildren().forPath(ZKPathUtil.downInstancesPath(cluster));
		for (int i = 0; i < instPaths.size(); i ++){
			try{
				String instancePath = ZKPathUtil.pathOf(ZKPathUtil.downInstancesPath(cluster), instPaths.get(i));
				byte[] data = curator.getData().forPath(instancePath);
				iList.add(Instance.parseDate(data));
			}catch(NoNodeException e){
				//已经被删除了，直接忽略此实例
			}
		}
		return iList;
	}

	public void setSlots(String cluster, List<Slot> slots) throws CuratorException{
		byte[] data = Slot.toSlotsData(slots);
		try{
			// Overwrites the whole slot list in one unversioned write to the slots node.
			curator.setData().forPath(ZKPathUtil.slotsPath(cluster), data);
		}catch(Exception e){
			throw new CuratorException(e);
		}
	}
	
	public List<Slot> getSlots(String cluster) throws Exception{
		// Watched, so the next change to the slots data fires eventReceived. A null parse result
		// becomes an empty list.
		byte[] data = curator.getData().watched().forPath(ZKPathUtil.slotsPath(cluster));
		List<Slot> result = Slot.parseSlotsData(data);
		if (result == null){
			result = new ArrayList<Slot>();
		}
		return result;
	}
	
	public void setHealth(String cluster, String inID, String monitorID, int health) throws Exception{
		String path = ZKPathUtil.monitorPath(cluster, inID, monitorID);
		// Creates the per-instance monitors parent (default persistent mode) and then an ephemeral
		// monitor node, which vanishes when this session ends. NodeExistsException is swallowed in
		// both creates, since another process may win the race after the existence check.
		if (curator.checkExists().forPath(path) == null){
    		try{curator.create().forPath(ZKPathUtil.monitorsOfInstancePath(cluster, inID));}
    		catch(NodeExistsException e){}
    		try{curator.create().withMode(CreateMode.EPHEMERAL).forPath(path);}
    		catch(NodeExistsException e){} 
		}
		MonitorStat mon = new MonitorStat(monitorID, inID);
		mon.setHealth(health);
		curator.setData().forPath(path, mon.getData());
	}
	
	public int getHealth(String cluster, String inID, String monitorID) throws Exception{
		String path = ZKPathUtil.monitorPath(cluster, inID, monitorID);
		MonitorStat mon = new MonitorStat(monitorID, inID);
		// Returns -1 for a missing node, an unparsable payload or any read error.
		try{mon.parseData(curator.getData().forPath(path));} catch(Exception e){return -1;}
		return mon.getHealth();
	}
	
	public List<MonitorStat> getMonitorStatsOfInstance(String cluster, Instance in){
		String monsPath = ZKPathUtil.monitorsOfInstancePath(cluster, in.getID());
		List<String> ms = null;
		// Returns null when the instance has no monitors node or the read fails.
		try {ms = curator.getChildren().forPath(monsPath);} catch (Exception e){return null;}
		if (ms != null){
			ArrayList<MonitorStat> result = new ArrayList<MonitorStat>();
			for (int i = 0; i < ms.size(); i ++){
				String monPath = ZKPathUtil.pathOf(monsPath, ms.get(i));
				try{
					Stat stat = new Stat();
					// Calls ZooKeeper directly so that the node's Stat comes back with its data,
					// without setting a watch.
					byte[] data = curator.getZookeeperClient().getZooKeeper().getData(monPath, false, stat);
					// Empty data is skipped. This covers a monitor node that setHealth has created
					// but not yet written.
					if (data != null && data.length > 0)
					try{
						// The monitor and instance IDs come from the node path, the health from
						// the data and the remaining fields from the Stat. Bad JSON and nodes
						// deleted meanwhile are skipped, and other errors are logged.
						MonitorStat mon = MonitorStat.parsePath(monPath);
						mon.parseData(data);
						mon.parseStat(stat);
						result.add(mon);
					}catch(JSONException jsone){}
				} catch(KeeperException.NoNodeException nne){
				} catch(Exception e){
					LoggerDev.logException(e);
				}
			}
			return result;
		} else return null;
	}
	
	public ZKReadLock getReadLock(String name){
		// Each call builds a new lock object and does not acquire it.
		return new ZKReadLock(this, name);
	}
	
	public ZKWriteLock getWriteLock(String name){
		return new ZKWriteLock(this, name);
	}
	
	public void regConnListener(ConnectionStateListener connList){
		curator.getConnectionStateListenable().addListener(connList);
	}
	
	public void removeConnListener(ConnectionStateListener connList){
		curator.getConnectionStateListenable().removeListener(connList);
	}
	
	/**
	 * The set is created under the map lock, so two threads registering for a new cluster share
	 * one set. Because it is a HashSet, registering the same listener twice still notifies it only
	 * once.
	 */
	public void regListener(ZKListener client, String clusterName){
        synchronized(listeners){
            HashSet<ZKListener> listSet = listeners.get(clusterName);
            if (listSet == null){
                listSet = new HashSet<ZKListener>();
                listeners.put(clusterName, listSet);
            }
            synchronized(listSet){
                listSet.add(client);
            }
        }
	}

    @Override
    public void eventReceived(CuratorFramework client, CuratorEvent event){
        if (event.getType() == CuratorEventType.WATCHED){
                String path = event.getPath();
                String clusterName = ZKPathUtil.cacheClusterName(path);
                if (clusterName != null){
                        // Reads the map under the listeners lock, as regListener writes it.
                        HashSet<ZKListener> listSet;
                        synchronized (listeners) {
                            listSet = listeners.get(clusterName);
                        }
                        if (listSet != null){
                                // Only watched paths ending in "instances" or "slots" reach
                                // listeners, and events for other paths under the cluster are
                                // dropped. Listeners run on the Curator event thread while the
                                // set's lock is held, which blocks regListener for that cluster
                                // until they return.
                                if (path.endsWith("instances") || path.endsWith("slots")){
                                        synchronized (listSet) {
                                            Iterator<ZKListener> lists = listSet.iterator();
                                            while (lists.hasNext()){
                                                lists.next().routeTableChanged();
                                            }
                                        }
                                }
                        }
                }
        }else if (event.getType() == CuratorEventType.CLOSING || event.getType() == CuratorEventType.SYNC || event.getType() == CuratorEventType.DELETE){
                //ignore
        }else{
                LoggerDev.log("UNKNOWN ZK NOTOFICATION: " + event.getType() + " @ " + event.getPath());
        }
	}
	
}
