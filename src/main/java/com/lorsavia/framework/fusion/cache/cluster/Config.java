/*
 * Collects constants shared by the cluster package: name prefixes, directory names, ZK timeouts,
 * charset names, connection-pool limits, a down threshold and a monitor interval. Nothing in this
 * class reads them.
 */
package com.lorsavia.framework.fusion.cache.cluster;

public class Config {
   public static final String   PREV_DIR_CACHE_CLUSTER = "cluster-";
   public static final String   PREV_ZNODE_INSTANCE = "redis-";   
   public static final String   PREV_ZNODE_SLOT = "slot";
   public static final String   PREV_ZNODE_MONITOR = "monitor-";   
   public static final String   DIR_CACHE_CLUSTERS_ROOT = "cache-redis";
   public static final String   DIR_INSTANCES = "instances";
   public static final String   DIR_DOWN_INSTANCES = "downs";
   public static final String   DIR_SLOTS = "slots";
   public static final String   DIR_SYNC = "sync"; 
   public static final String   DIR_MONITORS = "monitors"; 
   public static final int   ZK_SESSION_TIMEOUT = 15000;
   public static final int   ZK_CONNECT_TIMEOUT = 15000;
   public static final String   ZK_ENCODE = "UTF8";   
   /**
    * Hash.hash(String) passes this charset name to getBytes, so changing it can change the hash of
    * keys with non-ASCII text, and with it where they land.
    */
   public static final String   KEY_ENCODE = "UTF8";   
   public static final int   THRESHOLD_INSTANCE_DOWN = -3;
   public static final int   REDIS_MAX_ACTIVE = 10;
   public static final int   REDIS_MAX_IDLE = 5;   
   public static final long   REDIS_TIMEOUT = 2000;
   public static final long MONITOR_INTERVAL = 1000;
}
