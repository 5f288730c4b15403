/*
 * Turns the health counters that checking clients store in ZooKeeper into cluster membership
 * changes. An excluder scans running instances and removes an instance, migrating its slots, when
 * more than half of its monitor stats are below the down threshold. A raiser scans down instances
 * and brings an instance back with slots allocated only when every stat is positive. Each round
 * ends with a sleep of the interval, and the loop stops once setFinished(true) is seen.
 */
package com.lorsavia.framework.fusion.cache.cluster.monitor;

import com.lorsavia.framework.fusion.cache.cluster.Config;
import com.lorsavia.framework.fusion.cache.cluster.mgr.ClusterManager;
import com.lorsavia.framework.fusion.cache.cluster.zk.Instance;
import com.lorsavia.framework.fusion.cache.cluster.zk.MonitorStat;
import com.lorsavia.framework.fusion.cache.cluster.zk.ZKLockLostException;
import com.lorsavia.framework.fusion.cache.cluster.zk.ZKService;

import java.util.List;

import zc.log.LoggerDev;

public class DecideThread extends Thread {

	public enum DecideType {
		EXCLUDER,
		RAISER
	}

	private String clusterName;
	private ZKService zk;
	private ClusterManager man;
	private DecideType type;
	private volatile boolean finished;
	private long interval;
	
	public DecideThread(String clusterName, ZKService zk, DecideType type, long interval) {
		this.clusterName = clusterName;
		this.zk = zk;
		// Membership changes go through a ClusterManager built over the same ZooKeeper service
		// used for reading.
		this.man = new ClusterManager(zk);
		this.type = type;
		this.finished = false;
		this.interval = interval;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	private void setInstanceDown(Instance in) {
		try {
			man.removeInstanceAndMigrateSlots(clusterName, in, true);
			LoggerDev.log(new StringBuilder("Set instance down: ").append(in.getIP()).append(":").append(in.getPort()).toString());
		} catch (ZKLockLostException e) {
			LoggerDev.logException(e);
		} catch (Exception e) {
			LoggerDev.logException(e);
		}
	}

	private void raiseInstance(Instance in) {
		try {
			man.raiseInstanceAndAllocateSlots(clusterName, in);
			LoggerDev.log(new StringBuilder("Set instance up: ").append(in.getIP()).append(":").append(in.getPort()).toString());
		} catch (Exception e) {
			LoggerDev.logException(e);
		}
	}

	@Override
	public void run() {
		while(!isFinished()) {
			try {
				List<Instance> ins = null;
				if (this.type == DecideType.EXCLUDER) {
					ins = zk.getInstances(clusterName);
				} else {
					ins = zk.getDownInstances(clusterName);
				}
				for (int i=0; i<ins.size(); i++) {
					Instance in = ins.get(i);
					List<MonitorStat> stats = zk.getMonitorStatsOfInstance(clusterName, in);
					// An instance with no stats is skipped, so no decision is made without
					// reports.
					if (stats!=null && stats.size()>0) {
						int downCount = 0;
						int upCount = 0;
						for (int statIndex=0; statIndex<stats.size(); statIndex++) {
							// A stat that is neither below the threshold nor above zero counts
							// toward neither tally.
							if (	stats.get(statIndex).getHealth() < Config.THRESHOLD_INSTANCE_DOWN ) {
								downCount++;
							} else if (	stats.get(statIndex).getHealth() > 0 ) {
								upCount++;
							}
						}
						if (this.type == DecideType.EXCLUDER) {
							// With 5 stats and 3 down, 3 > 5/2 = 2 removes the instance; with 4
							// stats and 2 down, 2 > 2 is false, so a tie keeps it.
							if (downCount > stats.size()/2) {
								setInstanceDown(in);
							}
						} else {
							// Raising needs unanimity: a single stat at or below zero blocks it.
							if (upCount == stats.size()) {
								raiseInstance(in);
							}
						}
					}
				}
				Thread.sleep(interval);
			} catch (Exception e) {
				LoggerDev.logException(e);
				try {
					// A failed round waits its interval too, so it does not spin on ZooKeeper.
					Thread.sleep(interval);
				} catch (InterruptedException ie) {
				}
			}
		}
	}

}
