/*
 * Reads a score range from one sorted-set key of a batch, in ascending or descending order as set
 * per executor, using that key's min, max, offset and count parameters. It stores the returned
 * member set as the key's result.
 */
package com.lorsavia.framework.fusion.cache.cluster.client;

import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class MultiKeyZRangeByScoreExecutor extends MultiKeyCommandExecutor {
    public static enum OrderingType {
        RANGE,
        REVERANGE
    }
    
    private OrderingType type;
    
    public MultiKeyZRangeByScoreExecutor(CacheRedis cr, MultiKeyCommandWithParas<ZRangeByScoreParas, Set<String>> cmd, String namespace, String key, Object returnSync, OrderingType type){
        super(cr, cmd, namespace, key, returnSync);
        this.type = type;
    }

    
    protected void execute(Jedis jedis, PhysicalKey phyKey)throws JedisConnectionException{
        MultiKeyCommandWithParas<ZRangeByScoreParas, Set<String>> exCmd = (MultiKeyCommandWithParas)cmd;                    
        ZRangeByScoreParas pa = exCmd.getParameter(phyKey.getNameSpace(), phyKey.getLogicalKey());
        Set<String> result = null;
        // Any type other than RANGE, including null, takes the descending branch.
        if (type == OrderingType.RANGE){
            // ascending order takes (min, max); descending takes (max, min)
            result = jedis.zrangeByScore(phyKey.marshal(), pa.getMin(), pa.getMax(), pa.getOffset(), pa.getCount());
        } else{
            result = jedis.zrevrangeByScore(phyKey.marshal(), pa.getMax(), pa.getMin(), pa.getOffset(), pa.getCount());
        }
            
        exCmd.setResult(phyKey.getNameSpace(), phyKey.getLogicalKey(), result);
    }
    
}
