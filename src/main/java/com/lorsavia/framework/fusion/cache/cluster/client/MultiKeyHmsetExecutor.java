/*
 * Writes one key's field map with HMSET, taking the map from the command's per-key parameters, and
 * records true as the key's result once the call returns.
 */
package com.lorsavia.framework.fusion.cache.cluster.client;

import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class MultiKeyHmsetExecutor extends MultiKeyCommandExecutor {
    public MultiKeyHmsetExecutor(CacheRedis cr, MultiKeyCommandWithParas<Map<String, String>, Boolean> cmd, String namespace, String key, Object returnSync){
        super(cr, cmd, namespace, key, returnSync);
    }
    
    protected void execute(Jedis jedis, PhysicalKey phyKey)throws JedisConnectionException{
        MultiKeyCommandWithParas<Map<String, String>, Boolean> exCmd = (MultiKeyCommandWithParas)cmd;                    
        Map<String, String> para = exCmd.getParameter(phyKey.getNameSpace(), phyKey.getLogicalKey());
        jedis.hmset(phyKey.marshal(), para);
        // true is stored only after hmset returns. If the connection fails, the exception skips
        // this line and the result stays null.
        exCmd.setResult(phyKey.getNameSpace(), phyKey.getLogicalKey(), true);
    }
}
