package com.lorsavia.framework.fusion.persistent.cluster.route;

import com.lorsavia.framework.fusion.persistent.cluster.util.SerializeUtil;

import java.net.InetAddress;

/**
 * Slot Entry
 *  -. M_IP: byte[4]      the IP of master mapped
 *  -. M_PORT: short      the port of Redis instance
 *  -. DB: short          the ID of database index
 *  -. MIG_IP: byte[4]    if the slot is migrating to another Redis, this is the target IP
 *  -. MIG_PORT: short    if the slot is migrating to another Redis, this is the target port
 *  -. MIG_DB: short      if the slot is migrating to another Redis, this is the target database
 */
public class Slot {
  public static final int SLOT_SERIALIZE_LEN = 16;

  /**
   * Written in place of the migration fields so a stale buffer cannot look like a migration
   * target.
   */
  private static final byte[] EIGHT_ZERO_BYTES = new byte[8];

  private byte[] masterIP;
  private int masterPort;
  private int dbIndex;

  private boolean isMigrating;
  private byte[] migToIP;
  private int migToPort;
  private int migToDB;

  /**
   * Only for deserializeFrom, which fills both address arrays in place.
   */
  private Slot() {
    masterIP = new byte[4];
    migToIP = new byte[4];
  }

  /**
   * migToIP stays null here, unlike in the private constructor.
   */
  public Slot(byte[] masterIP, int masterPort, int dbIndex) {
    this.masterIP = masterIP;
    this.masterPort = masterPort;
    this.dbIndex = dbIndex;
    this.isMigrating = false;
  }

  public Slot(byte[] masterIP, int masterPort, int dbIndex, byte[] migToIP, int migToPort, int migToDB) {
    this.masterIP = masterIP;
    this.masterPort = masterPort;
    this.dbIndex = dbIndex;
    this.migToIP = migToIP;
    this.migToPort = migToPort;
    this.migToDB = migToDB;
    this.isMigrating = true;
  }

  public byte[] getMasterIP() {
    return masterIP;
  }

  public void setMasterIP(byte[] masterIP) {
    this.masterIP = masterIP;
  }

  public int getMasterPort() {
    return masterPort;
  }

  public void setMasterPort(int masterPort) {
    this.masterPort = masterPort;
  }

  public int getDBIndex() {
    return dbIndex;
  }

  public void setDBIndex(int dbIndex) {
    this.dbIndex = dbIndex;
  }


  public boolean isMigrating() {
    return isMigrating;
  }

  public void setMigrating(boolean isMigrating) {
    this.isMigrating = isMigrating;
  }

  public byte[] getMigToIP() {
    return migToIP;
  }

  public void setMigToIP(byte[] migToIP) {
    this.migToIP = migToIP;
  }

  public int getMigToPort() {
    return migToPort;
  }

  public void setMigToPort(int migToPort) {
    this.migToPort = migToPort;
  }

  public int getMigToDB() {
    return migToDB;
  }

  public void setMigToDB(int migToDB) {
    this.migToDB = migToDB;
  }

  public static Slot deserializeFrom(byte[] arr, int offset) {
    Slot s = new Slot();

    System.arraycopy(arr, offset, s.masterIP, 0, s.masterIP.length);
    offset += s.masterIP.length;
    s.masterPort = SerializeUtil.twoBytesToInt(arr, offset);
    offset += 2;

    s.dbIndex = SerializeUtil.twoBytesToInt(arr, offset);
    offset += 2;

    s.isMigrating = false;
    for (int i = 0; i < s.migToIP.length; i++) {
      s.migToIP[i] = arr[offset++];
      if (s.migToIP[i] != 0) {
        s.isMigrating = true;
      }
    }
    // When not migrating, migToPort and migToDB stay 0 while migToIP holds four zero bytes.
    if (s.isMigrating) {
      s.migToPort = SerializeUtil.twoBytesToInt(arr, offset);
      offset += 2;
      s.migToDB = SerializeUtil.twoBytesToInt(arr, offset);
    }

    return s;
  }

  /**
   * Serialize this slot into target byte[] from offset.
   *
   * @param arr
   * @param offset
   * @return target offset + slot length
   */
  public int serializeTo(byte[] arr, int offset) {
    // Assumes 4-byte IPv4 addresses; a 16-byte address would overrun the slot and shift every
    // later slot.
    System.arraycopy(masterIP, 0, arr, offset, masterIP.length);
    offset += masterIP.length;
    SerializeUtil.intToTwoBytes(masterPort, arr, offset);
    offset += 2;

    SerializeUtil.intToTwoBytes(dbIndex, arr, offset);
    offset += 2;

    // A migrating slot with a null migToIP throws here.
    if (isMigrating) {
      System.arraycopy(migToIP, 0, arr, offset, migToIP.length);
      offset += migToIP.length;
      SerializeUtil.intToTwoBytes(migToPort, arr, offset);
      offset += 2;
      SerializeUtil.intToTwoBytes(migToDB, arr, offset);
      offset += 2;
    } else {
      System.arraycopy(EIGHT_ZERO_BYTES, 0, arr, offset, 8);
      offset += 8;
    }

    return offset;
  }

  @Override
  public String toString() {
    try {
      InetAddress add = InetAddress.getByAddress(masterIP);
      String result = add.getHostAddress() + ':' + masterPort + ':' + dbIndex;

      if (isMigrating) {
        add = InetAddress.getByAddress(migToIP);
        result += " => " + add.getHostAddress() + ':' + migToPort + ':' + migToDB;
      }

      return '['+result+']';
    } catch (Exception e) {
      return '['+e.toString()+']';
    }
  }
}
