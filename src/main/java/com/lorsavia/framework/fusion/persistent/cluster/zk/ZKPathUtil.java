package com.lorsavia.framework.fusion.persistent.cluster.zk;

import com.lorsavia.framework.fusion.persistent.cluster.route.RedisInstance;

/**
 * Builds the persistent-cluster paths: one node per cluster under /persistent-redis, named by the
 * cluster, beside a "meta" node. A cluster node holds slots-and-masters, slaves, downs, monitors,
 * clients, sync (with the slots and migrate lock nodes below it) and, while a slot moves,
 * migrating. The cluster-wide lock lives under meta, so it exists before the cluster node is
 * created and survives its deletion.
 */
public class ZKPathUtil {

    private static final String SLOTS_AND_MASTERS = "slots-and-masters";

    public static String persClustersRoot() {
        // Gives "/persistent-redis", because the parent is the empty string.
        return pathOf("", "persistent-redis");
    }

    private static String metaPath() {
        return pathOf(persClustersRoot(), "meta");
    }

    public static String perClusterPath(String clusterName) {
        return pathOf(persClustersRoot(), clusterName);
    }

    /**
     * e.g. "/persistent-redis/meta/c1/sync" for cluster "c1".
     */
    public static String clusterSyncPath(String clusterName) {
        // Lies under meta rather than the cluster node, so this lock path is usable whether or not
        // the cluster exists.
        return pathOf(pathOf(metaPath(), clusterName), "sync");
    }

    public static String slotsAndMastersPath(String clusterName) {
        return pathOf(perClusterPath(clusterName), SLOTS_AND_MASTERS);
    }

    public static String slavesPath(String clusterName) {
        return pathOf(perClusterPath(clusterName), "slaves");
    }

    /**
     * The node is named by the bare ipPortID, as is each down below.
     */
    public static String slavePath(String clusterName, String ipPortID) {
        return pathOf(slavesPath(clusterName), ipPortID);
    }

    public static String downsPath(String clusterName) {
        return pathOf(perClusterPath(clusterName), "downs");
    }

    /**
     * ClusterManager.getAllDowns rebuilds a down from the node name alone, so the name must be the
     * bare ipPortID.
     */
    public static String downPath(String clusterName, String ipPortID) {
        return pathOf(downsPath(clusterName), ipPortID);
    }

    public static String monitorsPath(String clusterName) {
        return pathOf(perClusterPath(clusterName), "monitors");
    }

    public static String monitorsOfInstancePath(String clusterName, RedisInstance inst) {
        // Named by the instance's ipPortID, with one child per monitoring client.
        return pathOf(monitorsPath(clusterName), inst.ipPortID());
    }

    public static String monitorPath(String clusterName, RedisInstance inst, String clientId) {
        return pathOf(monitorsOfInstancePath(clusterName, inst), clientId);
    }

    public static String clientsPath(String clusterName) {
        return pathOf(perClusterPath(clusterName), "clients");
    }

    public static String clientPath(String clusterName, String clientId) {
        return pathOf(clientsPath(clusterName), clientId);
    }

    public static String syncPath(String clusterName) {
        // Unlike clusterSyncPath, this one lies inside the cluster node and goes away with it.
        return pathOf(perClusterPath(clusterName), "sync");
    }

    public static String slotsSyncPath(String clusterName) {
        return pathOf(syncPath(clusterName), "slots");
    }

    public static String migrateSyncPath(String clusterName) {
        return pathOf(syncPath(clusterName), "migrate");
    }

    public static String clusterMigratingPath(String clusterName) {
        return pathOf(perClusterPath(clusterName), "migrating");
    }

    /**
     * Gives the cluster name when path is exactly some cluster's slots-and-masters node, e.g.
     * "/persistent-redis/c1/slots-and-masters" gives "c1"; any other path, or null, gives null.
     */
    static String clusterOfSlotsAndMastersPath(String path) {
        String prefix = persClustersRoot() + "/";
        String suffix = "/" + SLOTS_AND_MASTERS;
        // The length check rejects overlapping prefix and suffix, e.g.
        // "/persistent-redis/slots-and-masters" (35 chars, under 18 + 18), and an empty name, e.g.
        // "/persistent-redis//slots-and-masters".
        if (path == null || !path.startsWith(prefix) || !path.endsWith(suffix)
                || path.length() <= prefix.length() + suffix.length()) {
            return null;
        }
        String clusterName = path.substring(prefix.length(), path.length() - suffix.length());
        // A slash in the name means a deeper node, e.g. "/persistent-redis/a/b/slots-and-masters",
        // which is not a cluster's own node.
        return clusterName.contains("/") ? null : clusterName;
    }

    /**
     * Plain concatenation with no checks for doubled or trailing slashes.
     */
    public static String pathOf(String parent, String child) {
        // A child that contains "/" adds levels, e.g. pathOf("/a", "b/c") gives "/a/b/c".
        return parent + "/" + child;
    }

}
