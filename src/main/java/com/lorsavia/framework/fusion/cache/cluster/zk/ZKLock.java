/*
 * A base class for cluster locks that are built on a Curator InterProcessMutex supplied by the
 * subclass. It also tracks connection loss: it registers itself as a connection-state listener in
 * acquire and unregisters in release, and a LOST state marks it as no longer held. held is set to
 * true only in the constructor, so an instance that has seen LOST stays marked as lost. Callers
 * can call verifyIfHeld between steps, and release reports the loss by throwing
 * ZKLockLostException.
 */
package com.lorsavia.framework.fusion.cache.cluster.zk;

import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.framework.recipes.locks.InterProcessMutex;
import com.netflix.curator.framework.state.ConnectionState;
import com.netflix.curator.framework.state.ConnectionStateListener;

import zc.log.LoggerDev;

/**
 * 对整个集群的访问加锁，连接丢失时锁视为失效
 */
public abstract class ZKLock implements ConnectionStateListener{

    private ZKService zk;
    private String clusterName;
    /**
     * Volatile, so isHeld sees a value written by the listener callback without taking the lock.
     */
    private volatile boolean held;

    protected ZKLock(ZKService _zk, String _clusterName) {
        zk = _zk;
        clusterName = _clusterName;
        held = true;
    }

    protected ZKService getZK() {
        return zk;
    }

    protected String getClusterName() {
        return clusterName;
    }

    protected abstract InterProcessMutex getLock();

    /**
     * The listener is registered before waiting so that a loss during the wait is recorded. If
     * acquiring fails, the listener is removed and the exception is rethrown, so the method either
     * returns true or throws.
     */
    public boolean acquire() throws Exception {
        zk.regConnListener(this);
        try {
            getLock().acquire();
        } catch (Exception e) {
            zk.removeConnListener(this);
            throw e;
        }
        return true;
    }

    /**
     * The listener is removed first; a loss seen earlier is reported only after the mutex release
     * has been attempted.
     */
    public void release()  throws ZKLockLostException{
        zk.removeConnListener(this);
        try {
            getLock().release();
        } catch (Exception e) {
            // A failed release is logged, and the lost-lock check below still runs.
            LoggerDev.logException(e);
        }

        if (!isHeld()) {
            throw new ZKLockLostException("Lock(" + this + ") on cluster " + getClusterName() + " lost.");
        }
    }

    public void verifyIfHeld() throws ZKLockLostException{
        if (!isHeld()) {
            throw new ZKLockLostException("Lock(" + this + ") on cluster " + getClusterName() + " lost.");
        }
    }

    @Override
    public synchronized void stateChanged(CuratorFramework client, ConnectionState newState) {
        // Only LOST clears the flag; every other state leaves it unchanged.
        if (newState == ConnectionState.LOST) {
            held = false;
        }
    }

    public boolean isHeld() {
        return held;
    }

}
