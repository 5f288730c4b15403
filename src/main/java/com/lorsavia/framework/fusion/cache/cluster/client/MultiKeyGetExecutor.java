/*
 * Reads one key of a batch with GET and stores the returned string as its result under the logical
 * namespace and key, or null when the key does not exist.
 */
package com.lorsavia.framework.fusion.cache.cluster.client;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class MultiKeyGetExecutor extends MultiKeyCommandExecutor {
    public MultiKeyGetExecutor(CacheRedis cr, MultiKeyCommand<String> cmd, String namespace, String key, Object returnSync){
        super(cr, cmd, namespace, key, returnSync);
    }
    
    protected void execute(Jedis jedis, PhysicalKey phyKey)throws JedisConnectionException{        
        cmd.setResult(namespace, key, jedis.get(phyKey.marshal()));        
    }
}
