package com.lorsavia.framework.fusion.persistent.cluster.zk;

import com.netflix.curator.framework.recipes.locks.InterProcessMutex;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Runs tasks under the ZooKeeper lock of a path. It keeps one InterProcessMutex per path for its
 * ZKManager, because a Curator mutex is re-entrant only per instance: a thread may nest run on a
 * path it already holds, while other threads and processes wait.
 */
public class ZKLockEnv {

    private final ZKManager zk;
    private final ConcurrentMap<String, InterProcessMutex> mutexes = new ConcurrentHashMap<String, InterProcessMutex>();

    ZKLockEnv(ZKManager zk) {
        this.zk = zk;
    }

    /**
     * Takes the mutex on lockPath, runs the task with its ZKLock and the ZKManager, always
     * releases, and returns the task's result; the task's exceptions reach the caller.
     */
    public Object run(String clusterName, String lockPath, ZKLockProtectedTask task) throws Exception {
        // Each call gets a new ZKLock, but the mutex is shared per path, so nested runs on one
        // thread re-enter it.
        ZKLock lock = new ZKLock(zk.getCurator(), mutexOf(lockPath), clusterName, lockPath);
        lock.acquire();
        try {
            return task.execute(lock, zk);
        } finally {
            lock.release();
        }
    }

    private InterProcessMutex mutexOf(String lockPath) {
        // The plain get avoids creating a mutex when one exists, and putIfAbsent settles the race,
        // so every thread gets the same instance for a path.
        InterProcessMutex mutex = mutexes.get(lockPath);
        if (mutex == null) {
            InterProcessMutex created = new InterProcessMutex(zk.getCurator(), lockPath);
            mutex = mutexes.putIfAbsent(lockPath, created);
            if (mutex == null) {
                mutex = created;
            }
        }
        return mutex;
    }

}
