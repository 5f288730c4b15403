/*
 * Deletes one key of a batch with DEL and stores the Long that Jedis returns as that key's result
 * under its logical namespace and key.
 */
package com.lorsavia.framework.fusion.cache.cluster.client;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class MultiKeyDelExecutor extends MultiKeyCommandExecutor {
  public MultiKeyDelExecutor(CacheRedis cr, MultiKeyCommand<Long> cmd, String namespace, String key, Object returnSync){
      super(cr, cmd, namespace, key, returnSync);
  }    
 	
  protected void execute(Jedis jedis, PhysicalKey phyKey)throws JedisConnectionException{
      cmd.setResult(namespace, key, jedis.del(phyKey.marshal()));
  }    
    
}
