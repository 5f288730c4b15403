/*
 * Connects a Curator client to the ZooKeeper ensemble named by zk.address and creates three
 * persistent nodes under /watchtest, closing the client whatever happens.
 */
package com.lorsavia.framework.fusion.cache.cluster.test;

import com.lorsavia.framework.fusion.cache.cluster.Config;
import com.netflix.curator.RetryPolicy;
import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.framework.CuratorFrameworkFactory;
import com.netflix.curator.retry.ExponentialBackoffRetry;

import org.apache.zookeeper.CreateMode;

public class CuratorWatchTest {
    public static void main(String[] args) {
        CuratorFramework curator = null;
        try {
            String connStr = System.getProperty("zk.address", "203.0.113.33:2181");
            // Retries start from a 1000 ms base sleep that grows exponentially, for up to 1000
            // attempts.
            RetryPolicy retryPolicy = new ExponentialBackoffRetry(1000, 1000);

            curator = CuratorFrameworkFactory.newClient(connStr, Config.ZK_SESSION_TIMEOUT, Config.ZK_CONNECT_TIMEOUT, retryPolicy);
            curator.start();

            // A plain create needs /watchtest to exist already and fails if the node exists, and
            // the first failure skips the remaining creates.
            curator.create().withMode(CreateMode.PERSISTENT).forPath("/watchtest/ddd");
            curator.create().withMode(CreateMode.PERSISTENT).forPath("/watchtest/eee");
            curator.create().withMode(CreateMode.PERSISTENT).forPath("/watchtest/fff");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curator != null) curator.close();
        }
    }
}
