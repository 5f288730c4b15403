package com.lorsavia.framework.fusion.persistent.cluster.zk;

import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.framework.recipes.locks.InterProcessMutex;
import com.netflix.curator.framework.state.ConnectionState;
import com.netflix.curator.framework.state.ConnectionStateListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One hold of a Curator InterProcessMutex for a cluster; it counts as lost once the connection
 * state goes LOST, after which verifyIfHeld throws.
 */
public class ZKLock implements ConnectionStateListener {

    private static final Logger logger = LoggerFactory.getLogger(ZKLock.class);

    private final CuratorFramework curator;
    private final InterProcessMutex mutex;
    private final String clusterName;
    private final String lockPath;
    // Starts as true and is only ever cleared, so a hold cannot recover after a loss.
    private volatile boolean held = true;

    ZKLock(CuratorFramework curator, InterProcessMutex mutex, String clusterName, String lockPath) {
        this.curator = curator;
        this.mutex = mutex;
        this.clusterName = clusterName;
        this.lockPath = lockPath;
    }

    void acquire() throws Exception {
        // The listener is registered before acquiring, so a loss while waiting is also recorded.
        curator.getConnectionStateListenable().addListener(this);
        try {
            mutex.acquire();
        } catch (Exception e) {
            // A failed or interrupted acquire unregisters the listener here, because release is
            // not called for it.
            curator.getConnectionStateListenable().removeListener(this);
            throw e;
        }
    }

    /**
     * A failed release (e.g. the session is gone and ZooKeeper already removed the lock node) is
     * only logged, so it never hides the outcome of the protected task.
     */
    void release() {
        // The listener is removed first, so a LOST that arrives after release no longer marks this
        // hold.
        curator.getConnectionStateListenable().removeListener(this);
        try {
            mutex.release();
        } catch (Exception e) {
            logger.warn("Releasing lock " + lockPath + " of cluster " + clusterName + " failed", e);
        }
    }

    /**
     * Throws once LOST has been seen since the listener was added, even if the connection was
     * re-established later.
     */
    public void verifyIfHeld() throws ZKLockLostException {
        if (!held) {
            throw new ZKLockLostException("Lock " + lockPath + " on cluster " + clusterName + " lost.");
        }
    }

    @Override
    public void stateChanged(CuratorFramework client, ConnectionState newState) {
        // SUSPENDED is not treated as a loss; only LOST clears held.
        if (newState == ConnectionState.LOST) {
            held = false;
        }
    }

}
