/*
 * The read side of a Curator InterProcessReadWriteLock on the cluster's sync path. The acquire,
 * release and connection-loss tracking of ZKLock apply to it unchanged.
 */
package com.lorsavia.framework.fusion.cache.cluster.zk;

import com.netflix.curator.framework.recipes.locks.InterProcessMutex;
import com.netflix.curator.framework.recipes.locks.InterProcessReadWriteLock;

/**
 * 集群同步路径上的读锁
 */
public class ZKReadLock extends ZKLock {

    private InterProcessMutex lock;

    protected ZKReadLock(ZKService zk, String clusterName) {
        super(zk, clusterName);
        // The mutex is built once, after super has stored the service and the cluster name, so
        // every acquire and release on this object uses the same mutex.
        lock = new InterProcessReadWriteLock(this.getZK().getCurator(), ZKPathUtil.syncPath(this.getClusterName())).readLock();
    }

    @Override
    protected InterProcessMutex getLock() {
        return lock;
    }


}
