/*
 * Constants for the tests: the cluster name, the ZooKeeper hosts and ports, and the contrast Redis
 * address.
 */
package com.lorsavia.framework.fusion.cache.cluster.test;

public class TestCfg {

    // 测试集群名称
    public static final String CLUSTER_NAME = "mon_21";
    // 测试用的zookeeper节点组
    public static final String[] TEST_ZK_IPS = new String[] {"127.0.0.1"};
    /**
     * The IP and port arrays are parallel, so index i pairs TEST_ZK_IPS[i] with TEST_ZK_PORTS[i].
     */
    public static final int[] TEST_ZK_PORTS = new int[] {2181};

    // 用来作为验证的单机redis地址
    private static final String[] CONTRAST_REDIS = System.getProperty("redis.address", "203.0.113.10:9999").split(":");
    /**
     * The property value is split on ":", so "host:6379" gives IP "host" and port 6379. A value
     * with no colon or a non-numeric port fails when the class loads.
     */
    public static final String CONTRAST_REDIS_IP = CONTRAST_REDIS[0];
    public static final int CONTRAST_REDIS_PORT = Integer.parseInt(CONTRAST_REDIS[1]);

}
