/*
 * Owns the four background threads that watch one cluster for one client: a checker and an
 * excluder for running instances, and a checker and a raiser for down instances. The excluder runs
 * on a fixed one-second round and the other three use the configured interval. stopMonitor only
 * raises each started thread's finish flag, so the threads end after their current sleep and
 * round.
 */
package com.lorsavia.framework.fusion.cache.cluster.monitor;

import com.lorsavia.framework.fusion.cache.cluster.zk.ZKService;

import java.util.UUID;

public class Monitor {
	
	private String clusterName;
	private ZKService zk;
	private UUID clientID;
	
	private CheckThread checkIns;
	private CheckThread checkDowns;
	private DecideThread excluder;
	private DecideThread raiser;
	
	private long interval;
	
	public Monitor(String clusterName, ZKService zk, UUID clientID, long interval) {
		this.clusterName = clusterName;
		this.zk = zk;
		this.clientID = clientID;
		this.interval = interval;
	}

	public void startMonitor() {
		checkIns = new CheckThread(clientID, clusterName, zk, CheckThread.CheckType.RUNNING_INSTANCES, interval);
		checkIns.start();
		excluder = new DecideThread(clusterName, zk, DecideThread.DecideType.EXCLUDER, 1000L);
		excluder.start();
		checkDowns = new CheckThread(clientID, clusterName, zk, CheckThread.CheckType.DOWN_INSTANCES, interval);
		checkDowns.start();
		raiser = new DecideThread(clusterName, zk, DecideThread.DecideType.RAISER, interval);
		raiser.start();
	}

	public void stopMonitor() {
		if (checkIns!=null) checkIns.setFinished(true);
		if (excluder!=null) excluder.setFinished(true);
		if (checkDowns!=null) checkDowns.setFinished(true);
		if (raiser!=null) raiser.setFinished(true);
	}
}
