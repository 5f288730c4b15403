/*
 * Builds the node paths under "/cache-redis/cluster-<name>", with the children instances, downs,
 * slots, sync and monitors, and extracts a cluster name back out of a path. All builders go
 * through pathOf, starting from an empty parent, so cacheClusterPath("c") gives
 * "/cache-redis/cluster-c".
 */
package com.lorsavia.framework.fusion.cache.cluster.zk;

public class ZKPathUtil {

    public static String cacheClustersRoot() {
        return pathOf("", "cache-redis");
    }

    public static String cacheClusterPath(String name) {
        return pathOf(cacheClustersRoot(), "cluster-" + name);
    }

    /**
     * Prints the path to standard output on every call. It then returns the text after the first
     * "cluster-" up to the next "/", so "/cache-redis/cluster-c/slots" and
     * "/cache-redis/cluster-c" both give "c". It returns null for a null path or one without
     * "cluster-".
     */
    public static String cacheClusterName(String path) {
    	System.out.println("----------zc: path = "+path);
        if (path != null) {
            int index = path.indexOf("cluster-");
            if (index >= 0) {
                int index2 = path.indexOf("/", index + 1);
                if (index2 > index) {
                    return path.substring(index + "cluster-".length(), index2);
                } else {
                    return path.substring(index + "cluster-".length());
                }
            }
        }

        return null;
    }

    /**
     * instancePath("c", "s1") gives "/cache-redis/cluster-c/instances/redis-s1".
     */
    public static String instancePath(String cluster, String id) {
        String path = cacheClusterPath(cluster);

        path = pathOf(path, "instances");
        path = pathOf(path, "redis-" + id);// redis-server-101

        return path;
    }
    
    /**
     * Uses the same "redis-" child naming as instancePath, under "downs" instead of "instances".
     */
    public static String downInstancePath(String cluster, String id) {
        String path = downInstancesPath(cluster);
        path = pathOf(path, "redis-" + id);// redis-server-101
        return path;
    }

    

    public static String instancesPath(String cluster) {
        String path = cacheClusterPath(cluster);
        return pathOf(path, "instances");
    }
    
    public static String downInstancesPath(String cluster) {
        String path = cacheClusterPath(cluster);
        return pathOf(path, "downs");
    }
    
    
    public static String slotsPath(String cluster) {
        String path = cacheClusterPath(cluster);
        return pathOf(path, "slots");
    }


    public static String syncPath(String cluster) {
        String path = cacheClusterPath(cluster);
        return pathOf(path, "sync");
    }
    
    public static String monitorsPath(String cluster) {
        return pathOf(cacheClusterPath(cluster), "monitors");
    }

    public static String monitorsOfInstancePath(String cluster, String inID) {
        return pathOf(monitorsPath(cluster), "redis-" + inID);// redis-server-101
    }

    /**
     * Gives "/cache-redis/cluster-c/monitors/redis-s1/monitor-m2" for "c", "s1" and "m2", the form
     * that MonitorStat.parsePath splits back into ids.
     */
    public static String monitorPath(String cluster, String inID, String monID) {
        return pathOf(monitorsOfInstancePath(cluster, inID), "monitor-" + monID);
    }

    /**
     * A plain join that adds no slash checks, so an empty parent gives "/sub".
     */
    public static String pathOf(String parent, String sub) {
        return parent + "/" + sub;
    }

}
