/*
 * Loads a fixed set of Lua scripts into Redis once, and keeps the SHA1 of each script so callers
 * can run it by hash later. Each script checks EXISTS on its key. If the key exists, it runs SET,
 * DEL, SADD, SRANDMEMBER, SPOP or OLAPAPPEND on that key. Otherwise it returns the NOP marker. The
 * only way to get an instance is the static loadScripts, which fills the ID fields on one pooled
 * connection. After that, the getters just read those fields.
 */
package com.lorsavia.framework.fusion.persistent.cluster;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.util.Pool;

/**
 * 负责 setifexist, delifexist, saddifexist 等 lua 脚本的加载, 保存脚本的 SHA1 (字符串和二进制形式).
 * 
 * key 不存在时脚本返回 NOP.
 */
public class ScriptManager {

  /**
   * This is the same literal every script returns on a missing key, so a reply equal to it means
   * the key did not exist and nothing was written.
   */
  public static final String RET_NOP = "NOP";
  // setifexist 协议
  private static final String LUA_SET_IF_EXISTED =
    "if((redis.call('EXISTS',KEYS[1]))==1) then return redis.call('SET',KEYS[1],ARGV[1]); else return 'NOP'; end";
  // delifexist 协议
  private static final String LUA_DEL_IF_EXISTED =
    "if((redis.call('EXISTS',KEYS[1]))==1) then return redis.call('DEL',KEYS[1]); else return 'NOP'; end";
  // saddifexist 协议
  private static final String LUA_SADD_IF_EXISTED =
    "if((redis.call('EXISTS',KEYS[1]))==1) then return redis.call('SADD',KEYS[1],unpack(ARGV)); else return 'NOP'; end";
  // srandmember 协议
  private static final String LUA_SRANMEM_IF_EXISTED =
    "if((redis.call('EXISTS',KEYS[1]))==1) then return redis.call('SRANDMEMBER',KEYS[1],ARGV[1]); else return 'NOP'; end";
  // spop 协议
  private static final String LUA_SPOP_IF_EXISTED =
    "if((redis.call('EXISTS',KEYS[1]))==1) then return redis.call('SPOP',KEYS[1]); else return 'NOP'; end";
  // olapappend 协议
  private static final String LUA_OLAPAPPEND_IF_EXISTED =
    "if((redis.call('EXISTS',KEYS[1]))==1) then return redis.call('OLAPAPPEND',KEYS[1],ARGV[1]); else return 'NOP'; end";

  /**
   * Each script has two ID fields: the SHA1 string and that string's bytes. This serves both
   * String-key and byte-key callers. A field stays null if loading stops before it.
   */
  private String setIfExistScriptID;
  private byte[] setIfExistScriptIDBinary;

  private String delIfExistScriptID;
  private byte[] delIfExistScriptIDBinary;

  private String saddIfExistScriptID;
  private byte[] saddIfExistScriptIDBinary;

  private String srandmemIfExistScriptID;
  private byte[] srandmemIfExistScriptIDBinary;

  private String spopIfExistScriptID;
  private byte[] spopIfExistScriptIDBinary;

  private String olapAppendIfExistScriptID;
  private byte[] olapAppendIfExistScriptIDBinary;

  /**
   * The constructor is private so instances come only from loadScripts.
   */
  private ScriptManager() {}

  public String getSetIfExistScriptID() {
    return setIfExistScriptID;
  }

  public byte[] getSetIfExistScriptIDBinary() {
    return setIfExistScriptIDBinary;
  }

  public String getDelIfExistScriptID() {
    return delIfExistScriptID;
  }

  public byte[] getDelIfExistScriptIDBinary() {
    return delIfExistScriptIDBinary;
  }

  public String getSaddIfExistScriptID() {
    return saddIfExistScriptID;
  }

  public byte[] getSaddIfExistScriptIDBinary() {
    return saddIfExistScriptIDBinary;
  }

  public String getOlapAppendIfExistScriptID() {
    return olapAppendIfExistScriptID;
  }

  public byte[] getOlapAppendIfExistScriptIDBinary() {
    return olapAppendIfExistScriptIDBinary;
  }

  public String getSrandmemIfExistScriptID() {
    return srandmemIfExistScriptID;
  }

  public byte[] getSrandmemIfExistScriptIDBinary() {
    return srandmemIfExistScriptIDBinary;
  }

  public String getSpopIfExistScriptID() {
    return spopIfExistScriptID;
  }

  public byte[] getSpopIfExistScriptIDBinary() {
    return spopIfExistScriptIDBinary;
  }

  /**
   * 从 pool 取一个连接, 加载全部脚本并记录其 SHA1; 连接异常时返回未完全加载的实例
   * 
   * @param jedisPool 用于加载脚本的连接池
   */
  public static ScriptManager loadScripts(Pool<Jedis> jedisPool) {
    ScriptManager sm = new ScriptManager();
    Jedis jedis = null;
    boolean broken = false;
    try {
      jedis = jedisPool.getResource();
      // scriptLoad returns the SHA1 hex digest that Redis assigns to the script body. The constant
      // is static even though it is read through sm.
      sm.setIfExistScriptID = jedis.scriptLoad(sm.LUA_SET_IF_EXISTED);
      // The digest is plain hex, so getBytes yields one byte per hex digit.
      sm.setIfExistScriptIDBinary = sm.setIfExistScriptID.getBytes();

      sm.delIfExistScriptID = jedis.scriptLoad(sm.LUA_DEL_IF_EXISTED);
      sm.delIfExistScriptIDBinary = sm.delIfExistScriptID.getBytes();

      sm.saddIfExistScriptID = jedis.scriptLoad(sm.LUA_SADD_IF_EXISTED);
      sm.saddIfExistScriptIDBinary = sm.saddIfExistScriptID.getBytes();

      sm.srandmemIfExistScriptID = jedis.scriptLoad(sm.LUA_SRANMEM_IF_EXISTED);
      sm.srandmemIfExistScriptIDBinary = sm.srandmemIfExistScriptID.getBytes();

      sm.olapAppendIfExistScriptID = jedis.scriptLoad(sm.LUA_OLAPAPPEND_IF_EXISTED);
      sm.olapAppendIfExistScriptIDBinary = sm.olapAppendIfExistScriptID.getBytes();
      
      sm.spopIfExistScriptID = jedis.scriptLoad(sm.LUA_SPOP_IF_EXISTED);
      sm.spopIfExistScriptIDBinary = sm.spopIfExistScriptID.getBytes();
      
    } catch (JedisConnectionException jce) {
      if (jedis != null) {
        jedisPool.returnBrokenResource(jedis);
      }
      // broken stops the finally block from also returning the connection as healthy.
      broken = true;
    } catch (Exception e) {
      // Any other exception propagates, and finally still returns the connection to the pool.
      throw e;
    } finally {
      if (!broken && jedis != null) {
        jedisPool.returnResource(jedis);
      }
    }
    // The instance may be only partly loaded, so a getter can return null after a connection
    // failure.
    return sm;
  }
}
