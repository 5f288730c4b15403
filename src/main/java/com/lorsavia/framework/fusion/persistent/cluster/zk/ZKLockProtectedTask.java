package com.lorsavia.framework.fusion.persistent.cluster.zk;

/**
 * Work run by ZKLockEnv.run while the ZooKeeper lock on a path is held; the returned object is
 * handed back to the caller of run.
 */
public interface ZKLockProtectedTask {

    /**
     * Exceptions thrown here reach the caller of run after the lock is released.
     */
    public Object execute(ZKLock lock, ZKManager zk) throws Exception;

}
