/*
 * Maps keys to 32768 slots, each naming the master address, port and database that holds it, plus
 * an optional migration target. A key is hashed by Hash.hash and reduced modulo SLOTS_NUM to pick
 * a slot. oneMasterEvenOnDBs and setSlotsMigratingToNewMaster fill slots and record masters, and
 * incrVersion bumps the version. serialize and deserialize convert the whole table to and from a
 * fixed-size byte array, and deserialize rebuilds masters from every slot's master and migration
 * target.
 */
package com.lorsavia.framework.fusion.persistent.cluster.route;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class RouteTable {
  private static final int DESIGN_BYTE_NUM = 4;

  private static final int RUNTIME_VERSION_BYTE_NUM = 16;

  public static final int SLOTS_NUM = 32768;

  /**
   * Shared instance that deserialize returns for input of the wrong length; its slots are all
   * null, so route returns null on it and serialize throws.
   */
  public static final RouteTable EMPTY_ROUTE_TABLE = new RouteTable();

  /**
   * Holds 0 to 32767 in order, so it can be passed to setSlotsMigratingToNewMaster to cover the
   * whole table.
   */
  public static final int[] ALL_SLOTS_INDEX = new int[SLOTS_NUM];
  static {
    for (int i = 0; i < RouteTable.ALL_SLOTS_INDEX.length; i++) {
      RouteTable.ALL_SLOTS_INDEX[i] = i;
    }
  }

  private Slot[] slots;

  private BigInteger version;

  private HashSet<RedisInstance> masters;

  public RouteTable() {
    slots = new Slot[SLOTS_NUM];

    version = BigInteger.ZERO;

    masters = new HashSet<RedisInstance>();
  }

  public Slot route(String key) {
    return slots[getSlotIndex(key)];
  }

  public static int getSlotIndex(String key) {
    long hash = Hash.hash(key);
    // The remainder picks the slot; for example, a hash of 40000 gives 40000 - 32768 = 7232.
    return (int) (hash % SLOTS_NUM);
  }

  public Slot route(byte[] key) {
    long hash = Hash.hash(key);
    int mod = (int) (hash % SLOTS_NUM);
    return slots[mod];
  }

  public BigInteger getVersion() {
    return version;
  }

  public boolean containsMaster(String ip, int port) throws UnknownHostException {
    return masters.contains(RedisInstance.masterInstance(ip, port));
  }

  /**
   * Walks all 32768 slots and compares each slot's master by RedisInstance.equals, so every slot
   * must be non-null.
   */
  public List<Slot> getSlotsOnMaster(String ip, int port) throws UnknownHostException {
    List<Slot> result = new ArrayList<Slot>();
    RedisInstance r1 = RedisInstance.masterInstance(ip, port);
    for (int i = 0; i < slots.length; i++) {
      RedisInstance r2 = RedisInstance.masterInstance(slots[i].getMasterIP(), slots[i].getMasterPort());
      if (r1.equals(r2)) {
        result.add(slots[i]);
      }
    }

    return result;
  }

  public RedisInstance[] getMasters() {
    return masters.toArray(new RedisInstance[masters.size()]);
  }

  public static void setSlotMigratingTo(Slot slot, String ip, int port, int dbIndex) throws UnknownHostException {
    slot.setMigToIP(InetAddress.getByName(ip).getAddress());
    slot.setMigToPort(port);
    slot.setMigToDB(dbIndex);
    slot.setMigrating(true);
  }

  /**
   * A null slot is assigned directly to the new master without migrating, while an existing slot
   * keeps its master and is marked as migrating to it; the target joins masters either way.
   */
  public void setSlotsMigratingToNewMaster(int[] slotIdxs, String ip, int port, int dbIndex) throws UnknownHostException {
    RedisInstance r = RedisInstance.masterInstance(ip, port);
    for (int i = 0; i < slotIdxs.length; i++) {
      if (slots[slotIdxs[i]] == null) {
        slots[slotIdxs[i]] = new Slot(r.getIp().getAddress(), r.getPort(), dbIndex);
      } else {
        slots[slotIdxs[i]].setMigToIP(r.getIp().getAddress());
        slots[slotIdxs[i]].setMigToPort(r.getPort());
        slots[slotIdxs[i]].setMigToDB(i);
        slots[slotIdxs[i]].setMigrating(true);
        setSlotMigratingTo(slots[slotIdxs[i]], r.getIp().getHostAddress(), r.getPort(), dbIndex);
      }
    }
    masters.add(r);
  }

  public BigInteger incrVersion() {
    version = version.add(BigInteger.ONE);
    return version;
  }

  public Slot[] getSlots() {
    return slots;
  }

  /**
   * Layout: design version bytes, runtime version bytes (right-aligned), then every slot.
   */
  public byte[] serialize() throws CorruptedRouteTableException {
    // 4 + 16 + 16 * 32768 = 524308 bytes, the exact length deserialize requires.
    byte[] result = new byte[DESIGN_BYTE_NUM + RUNTIME_VERSION_BYTE_NUM
                              + Slot.SLOT_SERIALIZE_LEN * SLOTS_NUM];

    int ptr = 0;

    result[ptr++] = 0x00;
    result[ptr++] = 0x00;
    result[ptr++] = 0x00;
    result[ptr++] = 0x01;

    // The version is right-aligned in bytes 4 to 19 with zero padding in front: version 1 gives
    // {0x01} at index 19, and 256 gives {0x01, 0x00} at indexes 18 and 19.
    ptr = DESIGN_BYTE_NUM + RUNTIME_VERSION_BYTE_NUM - 1;
    byte[] runtimeVer = version.toByteArray();
    for (int i = runtimeVer.length - 1; i >= 0; i--) {
      result[ptr--] = runtimeVer[i];
    }
    ptr = DESIGN_BYTE_NUM + RUNTIME_VERSION_BYTE_NUM;

    for (int i = 0; i < slots.length; i++) {
      if (slots[i] == null) {
        throw new CorruptedRouteTableException("Slot " + i + " is not mapped to any Redis.");
      }
      ptr = slots[i].serializeTo(result, ptr);
    }

    return result;
  }

  /**
   * Slot i uses database i % dbNum, so with dbNum 16, slot 17 maps to database 1; a dbNum of zero
   * makes the modulo throw ArithmeticException.
   */
  public static RouteTable oneMasterEvenOnDBs(byte[] ip, int port, int dbNum) throws UnknownHostException {
    RouteTable rt = new RouteTable();

    rt.masters.add(RedisInstance.masterInstance(ip, port));

    for (int i = 0; i < rt.slots.length; i++) {
      rt.slots[i] = new Slot(ip, port, i % dbNum);
    }

    return rt;
  }

  public static RouteTable deserialize(byte[] bytes, long timeoutMill) throws UnknownHostException {
    // Only the exact length is decoded, and the four design bytes are not checked.
    if (bytes.length == (DESIGN_BYTE_NUM + RUNTIME_VERSION_BYTE_NUM + Slot.SLOT_SERIALIZE_LEN * SLOTS_NUM)) {
      RouteTable r = new RouteTable();
      byte[] runtimeVer = new byte[RUNTIME_VERSION_BYTE_NUM];
      System.arraycopy(bytes, DESIGN_BYTE_NUM, runtimeVer, 0, runtimeVer.length);
      r.version = new BigInteger(runtimeVer);

      int offset = DESIGN_BYTE_NUM + RUNTIME_VERSION_BYTE_NUM;
      r.slots = new Slot[SLOTS_NUM];
      for (int i = 0; i < r.slots.length; i++) {
        r.slots[i] = Slot.deserializeFrom(bytes, offset);
        offset += Slot.SLOT_SERIALIZE_LEN;
      }

      r.masters = new HashSet<RedisInstance>();
      for (int i = 0; i < r.slots.length; i++) {
        r.masters.add(RedisInstance.masterInstance(r.slots[i].getMasterIP(), r.slots[i].getMasterPort()));
        // Slot.deserializeFrom marks a slot as migrating when any byte of its stored target IP is
        // non-zero.
        if (r.slots[i].isMigrating()) {
          r.masters.add(RedisInstance.masterInstance(r.slots[i].getMigToIP(), r.slots[i].getMigToPort()));
        }
      }

      return r;
    } else {
      return EMPTY_ROUTE_TABLE;
    }
  }

  @Override
  public String toString() {
    String slotsStr = "";
    for (int i = 0; i < slots.length; i++) {
      // Unmapped slots, as in a new table or the empty one, are left out.
      if (slots[i] == null) {
        continue;
      }
      try {
        String slotStr = i + ":" + InetAddress.getByAddress(slots[i].getMasterIP()) + ":" + slots[i].getMasterPort() + ":" + slots[i].getDBIndex();
        if (slots[i].isMigrating()) {
          slotStr += " -> " + InetAddress.getByAddress(slots[i].getMigToIP()) + ":" + slots[i].getMigToPort() + ":" + slots[i].getMigToDB();
        }
        slotStr = "{" + slotStr + "}";
        slotsStr += slotStr;
      } catch (UnknownHostException uhe) {
        // A failed address conversion prints the trace and leaves that slot out of the string.
        uhe.printStackTrace();
      }
    }

    return version + ": [" + slotsStr + "]";
  }
}
