package com.lorsavia.framework.fusion.persistent.cluster.cfg;

/**
 * 共享的配置常量
 */
public class Config {

  // key 编码格式
  public static final String KEY_ENCODE = "UTF8";

  // zk 数据的编码格式
  public static final String ZK_ENCODE = "UTF8";
  // zk 各种 timeout (毫秒)
  public static final int ZK_SESSION_TIMEOUT = 15000;
  /**
   * Both timeouts are in milliseconds, so 15000 means fifteen seconds.
   */
  public static final int ZK_CONNECT_TIMEOUT = 15000;
  // client 监控版本迁移的时间间隔
  public static final long MONITOR_MIGRATING_INTERVAL = 10000L;
  // client 监控主备切换的时间间隔
  public static final long MONITOR_FAIL_OVER_INTERVAL = 1000L;
  // client 监控集群成员宕机的时间间隔
  public static final long MONITOR_RAISE_DOWNS_INTERVAL = 60000L;
  // client 监控集群角色的时间间隔
  public static final long MONITOR_CHECK_ROLES_INTERVAL = 1000L;
}
