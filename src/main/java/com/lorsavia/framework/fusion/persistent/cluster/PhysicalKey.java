/*
 * Joins a namespace and a logical key with a colon into one physical key, either as a String or as
 * bytes.
 */
package com.lorsavia.framework.fusion.persistent.cluster;

/**
 * 用于和逻辑 key 关联, 获取对应的实际 key (namespace + ":" + 逻辑 key)
 */
public class PhysicalKey {

  public static String strPhysicalKey(String nameSpace, String logKey) {
    return nameSpace + ":" + logKey;
  }

  public static byte[] binaryPhysicalKey(String nameSpace, byte[] logKey) {
    byte[] bns = nameSpace.getBytes();
    // For namespace "ns" and key bytes {1,2}, the result is n, s, ':', 1, 2, so the length is
    // 2+2+1.
    byte[] ret = new byte[bns.length + logKey.length + 1];
    System.arraycopy(bns, 0, ret, 0, bns.length);
    ret[bns.length] = ':';
    System.arraycopy(logKey, 0, ret, bns.length + 1, logKey.length);
    return ret;
  }
}
