/*
 * Hands the ZKLock base the write half of a Curator InterProcessReadWriteLock that lives on the
 * cluster's sync node, so it excludes every other reader and writer of that cluster.
 */
package com.lorsavia.framework.fusion.cache.cluster.zk;

import com.netflix.curator.framework.recipes.locks.InterProcessMutex;
import com.netflix.curator.framework.recipes.locks.InterProcessReadWriteLock;

public class ZKWriteLock extends ZKLock{
    
    private InterProcessMutex lock;
    
	protected ZKWriteLock(ZKService zk, String clusterName){
	    super(zk, clusterName);
        lock = new InterProcessReadWriteLock(getZK().getCurator(), ZKPathUtil.syncPath(getClusterName())).writeLock();
	}
    
    @Override
    protected InterProcessMutex getLock(){
        return lock;
    }
	
}
