package com.lorsavia.framework.fusion.persistent.cluster.test;

/**
 * Server address for tests (host:port from -Dredis.address, defaulting to the one named here).
 */
public class Configs {
  private static final String[] REDIS = System.getProperty("redis.address", "10.0.50.119:6379").split(":");
  public static final String REDIS_IP = REDIS[0];
  public static final int REDIS_PORT = Integer.parseInt(REDIS[1]);
}
