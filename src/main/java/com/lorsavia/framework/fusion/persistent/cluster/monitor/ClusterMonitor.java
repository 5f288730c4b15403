/*
 * Runs a background thread that keeps a Redis cluster healthy by repeatedly running role checks,
 * failover, slot migration and down-node recovery, each on its own interval from Config. The
 * constructor builds the migrating service and the failover service from the same id, cluster
 * name, ZooKeeper manager and cluster manager, so both act on shared cluster state. run() wakes
 * roughly every 100 ms and fires each task whose interval has elapsed since its last successful
 * pass. destory() stops the loop and releases both services, and routeTableChanged() is passed
 * straight to the migrating service.
 */
package com.lorsavia.framework.fusion.persistent.cluster.monitor;

import com.lorsavia.framework.fusion.persistent.cluster.PersistentRedis;
import com.lorsavia.framework.fusion.persistent.cluster.cfg.Config;
import com.lorsavia.framework.fusion.persistent.cluster.failover.DefaultFailoverService;
import com.lorsavia.framework.fusion.persistent.cluster.failover.FailoverService;
import com.lorsavia.framework.fusion.persistent.cluster.failover.FailoverService.FailoverException;
import com.lorsavia.framework.fusion.persistent.cluster.mgr.ClusterManager;
import com.lorsavia.framework.fusion.persistent.cluster.migrate.MigratingService;
import com.lorsavia.framework.fusion.persistent.cluster.zk.ZKManager;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 监视器.
 * <p>
 */
public class ClusterMonitor extends Thread{
	private static Logger logger = LoggerFactory.getLogger(PersistentRedis.class);

	private UUID id;
	private PersistentRedis pr;
	private String clusterName;
	/**
	 * Last-run timestamps in epoch milliseconds; they start at 0, so every task fires on the first
	 * pass of run().
	 */
	private long lastMigratingServe;
	private long lastFailOverServe;
	private long lastRaiseDownServe;
	private long lastCheckRolesServe;
	/**
	 * Volatile so that destory(), called from another thread, is seen by the loop in run().
	 */
	private volatile boolean isFinished;
	private MigratingService migServ;
	private FailoverService failServ;
	
	public ClusterMonitor(UUID id, PersistentRedis pr, String clusterName, ZKManager zk, ClusterManager cluster){
		this.id=id;
		this.pr=pr;
		this.clusterName=clusterName;
		migServ= new MigratingService(this.id, pr, this.clusterName, zk, cluster);
		failServ= new DefaultFailoverService(zk, cluster, this.id.toString(), this.clusterName);
		isFinished=false;
	}
	
	public void run(){
		while (!isFinished){
			// The 100 ms sleep sets how finely the intervals are checked, so a task can run up to
			// about 100 ms after it falls due.
			try{sleep(100);}catch (Exception e){}
			//1s check roles
			if (System.currentTimeMillis()-lastCheckRolesServe>Config.MONITOR_CHECK_ROLES_INTERVAL){
				try{
					failServ.checkRoles();
					// The timestamp is set only after success, so a failed role check is tried
					// again on the next 100 ms tick, not after a full interval.
					lastCheckRolesServe = System.currentTimeMillis();
				}catch (FailoverException fe){
						//skip it.
						logger.warn("Check roles failed and skiped: ", fe);
				}
			}
			//1s fault check
			if (System.currentTimeMillis()-lastFailOverServe>Config.MONITOR_FAIL_OVER_INTERVAL){
				// The steps run in a fixed order each pass: dead slaves are moved to down before
				// masters are checked, and failover starts only after master health has been
				// refreshed in the same pass.
				try{
					failServ.checkAllSlaveHealthInfo();
					failServ.moveDieSlaveToDown();
					failServ.checkAllMasterHealthInfo();
					failServ.startFailover();
					failServ.checkAllDownsHealthInfo();
					lastFailOverServe = System.currentTimeMillis();
				}catch (FailoverException fe){
					//skip it.
					logger.error("Fail over fail and skiped: ", fe);
				}
			}

			//10s check migrating
			if (System.currentTimeMillis()-lastMigratingServe>Config.MONITOR_MIGRATING_INTERVAL){
				migServ.checkMigratingSlotAndDoIt();
				lastMigratingServe = System.currentTimeMillis();
			}
			
			//60s raise alive downs back to slaves
			if (System.currentTimeMillis()-lastRaiseDownServe>Config.MONITOR_RAISE_DOWNS_INTERVAL){
				try{
					failServ.moveAliveDownToSlave();
					lastRaiseDownServe = System.currentTimeMillis();
				}catch (FailoverException fe){
					//skip it.
					logger.warn("Raise downs and skiped: ", fe);
				}
			}
		}
			
	}
	
	public void routeTableChanged(){
		migServ.routeTableChanged();
	}
	
	/**
	 * The flag lets the loop exit after its current pass; the services are torn down right away,
	 * possibly while that pass is still running.
	 */
	public void destory(){
		isFinished=true;
		migServ.destory();
		failServ.destory();
	}
	
}
