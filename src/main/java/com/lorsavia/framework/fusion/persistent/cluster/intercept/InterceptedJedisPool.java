/*
 * A JedisPool whose connections are made by InterceptedJedisFactory with the same host, port,
 * timeout, password, database and client name. The two short constructors pass a new default pool
 * config, the protocol's default timeout, no password and no client name, with either the default
 * database or the given one.
 */
package com.lorsavia.framework.fusion.persistent.cluster.intercept;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Protocol;

/**
 * JedisProxy构造类，用于统计Jedis执行效率
 * 
 */
public class InterceptedJedisPool extends JedisPool {

    /**
     * 构造方法
     * 
     * @param poolConfig
     * @param host
     * @param port
     * @param timeout
     * @param password
     * @param database
     * @param clientName
     */
    public InterceptedJedisPool(GenericObjectPoolConfig poolConfig, String host, int port, int timeout,
            String password, int database, String clientName) {
        super(poolConfig, host, port, timeout, password, database, clientName);
        // Runs after super has built its own pool, and replaces it with one fed by the intercepted
        // factory.
        initPool(poolConfig, new InterceptedJedisFactory(host, port, timeout, password, database, clientName));
    }

    public InterceptedJedisPool(String host, int port) {
        this(new GenericObjectPoolConfig(), host, port, Protocol.DEFAULT_TIMEOUT, null, Protocol.DEFAULT_DATABASE, null);
    }

    public InterceptedJedisPool(String host, int port, int db) {
        this(new GenericObjectPoolConfig(), host, port, Protocol.DEFAULT_TIMEOUT, null, db, null);
    }
}
