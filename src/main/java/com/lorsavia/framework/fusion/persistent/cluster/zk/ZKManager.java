package com.lorsavia.framework.fusion.persistent.cluster.zk;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lorsavia.framework.fusion.persistent.cluster.cfg.Config;
import com.netflix.curator.RetryPolicy;
import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.framework.CuratorFrameworkFactory;
import com.netflix.curator.framework.api.CuratorEvent;
import com.netflix.curator.framework.api.CuratorEventType;
import com.netflix.curator.framework.api.CuratorListener;
import com.netflix.curator.retry.ExponentialBackoffRetry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a Curator client for persistent-cluster metadata in ZooKeeper: node CRUD, the lock
 * environment, and route table notifications. Reading a cluster's slots-and-masters node leaves a
 * watch; when it fires, that cluster's listeners are called on a thread of this manager, never on
 * ZooKeeper's event thread, which their reload needs for taking ZooKeeper locks.
 */
public class ZKManager implements CuratorListener {

    private static final Logger logger = LoggerFactory.getLogger(ZKManager.class);

    private final String connStr;

    private CuratorFramework curator;

    private final ZKLockEnv lockEnv;

    /**
     * Maps a cluster name to its listeners; copy-on-write sets let eventReceived iterate while
     * regListener adds.
     */
    private final ConcurrentMap<String, Set<ZKListener>> listeners = new ConcurrentHashMap<String, Set<ZKListener>>();

    // One thread, so notifications are delivered one after another in the order they fired.
    private final ExecutorService notifier = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("ZKManager-notifier-%d").build());

    /**
     * The lock environment exists from construction, but the curator it uses is only set in init.
     */
    public ZKManager(String connStr) {
        this.connStr = connStr;
        this.lockEnv = new ZKLockEnv(this);
    }

    /**
     * Starts the client, waits up to Config.ZK_CONNECT_TIMEOUT for the connection and creates the
     * root node if missing; it throws IOException (after closing the client) when no connection
     * is made in time or the root cannot be created.
     */
    public void init() throws IOException {
        // Retries start at 1000 ms and back off exponentially, for up to 16 retries.
        RetryPolicy retryPolicy = new ExponentialBackoffRetry(1000, 16);
        curator = CuratorFrameworkFactory.newClient(connStr, Config.ZK_SESSION_TIMEOUT, Config.ZK_CONNECT_TIMEOUT, retryPolicy);
        // Curator hands events to this listener on the notifier thread, not on the event thread.
        curator.getCuratorListenable().addListener(this, notifier);
        curator.start();
        try {
            if (!curator.getZookeeperClient().blockUntilConnectedOrTimedOut()) {
                throw new IOException("No connection to ZooKeeper " + connStr + " within " + Config.ZK_CONNECT_TIMEOUT + " ms");
            }
            createIfNotExist(ZKPathUtil.persClustersRoot());
        } catch (IOException e) {
            // The client is closed on every failure, so a half-started client does not keep
            // reconnecting.
            curator.close();
            throw e;
        } catch (Exception e) {
            curator.close();
            throw new IOException("Initialising ZooKeeper " + connStr + " failed", e);
        }
    }

    /**
     * Also works before init, when curator is still null; the notifier is shut down in both cases.
     */
    public void destory() {
        if (curator != null) {
            curator.close();
        }
        notifier.shutdown();
    }

    CuratorFramework getCurator() {
        return curator;
    }

    public ZKLockEnv getLockEnv() {
        return lockEnv;
    }

//=======================================================
//	CRUD
//=======================================================

    /**
     * Nodes are created without data, so reading one back before a set gives null.
     */
    public void create(String path) throws Exception {
        // Parents are not created, so a missing parent makes ZooKeeper throw NoNodeException.
        curator.create().withMode(CreateMode.PERSISTENT).forPath(path, null);
    }

    public void createEphemeral(String path) throws Exception {
        // The node disappears when this client's session ends.
        curator.create().withMode(CreateMode.EPHEMERAL).forPath(path, null);
    }

    /**
     * Only an existing node is ignored; a missing parent or any other error still propagates.
     */
    public void createIfNotExist(String path) throws Exception {
        try {
            create(path);
        } catch (KeeperException.NodeExistsException e) {
        }
    }

    public void createEphemeralIfNotExist(String path) throws Exception {
        try {
            createEphemeral(path);
        } catch (KeeperException.NodeExistsException e) {
        }
    }

    /**
     * Throws KeeperException.NoNodeException when the node does not exist.
     */
    public void set(String path, byte[] data) throws Exception {
        curator.setData().forPath(path, data);
    }

    /**
     * Throws KeeperException.NoNodeException when the node does not exist. Reading a
     * slots-and-masters node leaves a watch on it.
     */
    public byte[] get(String path) throws Exception {
        // Only this read sets a watch, and a ZooKeeper watch fires once, so each read of the route
        // table arms it again.
        if (ZKPathUtil.clusterOfSlotsAndMastersPath(path) != null) {
            return curator.getData().watched().forPath(path);
        }
        return curator.getData().forPath(path);
    }

    public List<String> list(String path) throws Exception {
        // Gives child names only, not full paths.
        return curator.getChildren().forPath(path);
    }

    public Boolean exists(String path) throws Exception {
        return curator.checkExists().forPath(path) != null;
    }

    /**
     * Deletes children depth-first, because ZooKeeper refuses to delete a node that still has
     * children; a node that is already gone counts as deleted, any other error propagates.
     */
    public void recursiveDelete(String path) throws Exception {
        try {
            // A child created after this listing makes the delete fail with NotEmptyException,
            // which propagates.
            for (String child : curator.getChildren().forPath(path)) {
                recursiveDelete(ZKPathUtil.pathOf(path, child));
            }
            curator.delete().forPath(path);
        } catch (KeeperException.NoNodeException e) {
        }
    }

    /**
     * Returns the data of each child of path. Throws KeeperException.NoNodeException when path
     * itself does not exist; a child deleted between listing and reading is skipped.
     */
    public List<byte[]> getAllDatasOfDir(String path) throws Exception {
        List<byte[]> result = new ArrayList<byte[]>();
        for (String child : curator.getChildren().forPath(path)) {
            try {
                result.add(curator.getData().forPath(ZKPathUtil.pathOf(path, child)));
            } catch (KeeperException.NoNodeException e) {
            }
        }
        return result;
    }

    public void regListener(ZKListener listener, String clusterName) {
        // Uses the same get-then-putIfAbsent pattern as ZKLockEnv, so concurrent registrations for
        // one cluster share one set, and a listener added twice is kept once.
        Set<ZKListener> set = listeners.get(clusterName);
        if (set == null) {
            Set<ZKListener> created = new CopyOnWriteArraySet<ZKListener>();
            set = listeners.putIfAbsent(clusterName, created);
            if (set == null) {
                set = created;
            }
        }
        set.add(listener);
    }

    /**
     * Runs on the notifier thread. Only a watch on a slots-and-masters node leads to
     * routeTableChanged, for the listeners of that node's cluster.
     */
    @Override
    public void eventReceived(CuratorFramework client, CuratorEvent event) {
        // Watch triggers arrive as WATCHED; other event types, such as background results, are
        // ignored.
        if (event.getType() != CuratorEventType.WATCHED) {
            return;
        }
        String clusterName = ZKPathUtil.clusterOfSlotsAndMastersPath(event.getPath());
        if (clusterName == null) {
            return;
        }
        Set<ZKListener> set = listeners.get(clusterName);
        if (set == null) {
            return;
        }
        for (ZKListener listener : set) {
            try {
                listener.routeTableChanged();
            } catch (RuntimeException e) {
                logger.error("Route table listener of cluster " + clusterName + " failed", e);
            }
        }
    }

}
