/*
 * Action run against an open Jedis connection; it returns any result or throws.
 */
package com.lorsavia.framework.fusion.persistent.cluster.redis;

import redis.clients.jedis.Jedis;

public interface RedisOperation {
    public Object operate(Jedis jedis) throws Exception;
}
