/*
 * Connects a PersistentRedis client for the cluster olap-cache using the zk.address property,
 * calls init, prints the result of one spop call and then calls destory.
 */
package com.lorsavia.framework.fusion.persistent.cluster.test;

import com.lorsavia.framework.fusion.persistent.cluster.PersistentRedis;

public class APITest {

  public static void main(String[] args) {
    try {
      String clusterName = "olap-cache";
      String zkConnStr = System.getProperty("zk.address", "10.0.50.119:2181");
      PersistentRedis pr = new PersistentRedis(zkConnStr, clusterName);
      pr.init();

      System.out.println(pr.spop("olap-index", "key-list"));
      // An exception anywhere above skips this call, since the catch only prints the trace.
      pr.destory();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
