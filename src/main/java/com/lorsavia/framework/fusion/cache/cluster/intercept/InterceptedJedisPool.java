/*
 * A JedisPool whose connections are made by an InterceptedJedisFactory. The full constructor lets
 * JedisPool build its pool, then calls initPool again with that factory. The two shorter
 * constructors pass defaults to it.
 */
package com.lorsavia.framework.fusion.cache.cluster.intercept;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Protocol;

public class InterceptedJedisPool extends JedisPool {

    public InterceptedJedisPool(final GenericObjectPoolConfig poolConfig, final String host, int port,
                                int timeout, final String password, int database, final String clientName) {
        super(poolConfig, host, port, timeout, password, database, clientName);
        // Rebuilds the pool so that every Jedis it lends comes from the intercepting factory.
        initPool(poolConfig, new InterceptedJedisFactory(host, port, timeout, password, database, clientName));
    }

    public InterceptedJedisPool(String host, int port) {
        // Default timeout, database 0, and no password or client name.
        this(new GenericObjectPoolConfig(), host, port, Protocol.DEFAULT_TIMEOUT, null, Protocol.DEFAULT_DATABASE, null);
    }

    public InterceptedJedisPool(String host, int port, int timeout) {
        this(new GenericObjectPoolConfig(), host, port, timeout, null, Protocol.DEFAULT_DATABASE, null);
    }

}
