package com.lorsavia.framework.fusion.persistent.cluster.test;

/**
 * Fixed server address for tests.
 */
public class Configs {
  public static final String REDIS_IP = "10.0.50.119";
  public static final int REDIS_PORT = 6379;
}
