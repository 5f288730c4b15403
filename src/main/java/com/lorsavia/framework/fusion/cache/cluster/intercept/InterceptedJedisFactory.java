/*
 * Creates, validates and tears down pooled Redis connections for commons-pool2. makeObject opens
 * an OlapJedis, authenticates, selects the database and names the client. It then gives the pool a
 * JedisProxy wrapping that connection, so later destroyObject and validateObject calls run through
 * the proxy. activateObject and passivateObject do nothing, so borrowing or returning a connection
 * sends no commands.
 */
package com.lorsavia.framework.fusion.cache.cluster.intercept;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.OlapJedis;

/**
 * Pool factory whose connections are JedisProxy instances, so every pooled call is timed and
 * counted.
 */
public class InterceptedJedisFactory implements PooledObjectFactory<Jedis> {
    private final String host;
    private final int port;
    private final int timeout;
    private final String password;
    private final int database;
    private final String clientName;

    public InterceptedJedisFactory(String host, int port, int timeout, String password, int database,
            String clientName) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.password = password;
        this.database = database;
        this.clientName = clientName;
    }

    @Override
    public PooledObject<Jedis> makeObject() throws Exception {
        Jedis jedis = new OlapJedis(host, port, timeout);
        try {
            jedis.connect();
            // A null password skips AUTH and a null clientName skips CLIENT SETNAME.
            if (password != null) {
                jedis.auth(password);
            }
            // Database 0 is the Redis default after connecting, so SELECT is sent only for other
            // numbers.
            if (database != 0) {
                jedis.select(database);
            }
            if (clientName != null) {
                jedis.clientSetname(clientName);
            }
        } catch (Exception e) {
            // Closes the half-set-up socket before rethrowing, so a failed create leaves no
            // connection open.
            jedis.close();
            throw e;
        }
        return new DefaultPooledObject<Jedis>(new JedisProxy().createProxyInstance(jedis, host, port, timeout));
    }

    @Override
    public void destroyObject(PooledObject<Jedis> p) throws Exception {
        Jedis jedis = p.getObject();
        // QUIT asks the server to end the session before the local disconnect. Failures in either
        // step are swallowed, so destroying never throws and the pool can drop the object.
        if (jedis.isConnected()) {
            try {
                jedis.quit();
            } catch (Exception e) {
            }
            try {
                jedis.disconnect();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean validateObject(PooledObject<Jedis> p) {
        try {
            // Any exception, such as a dead socket, makes the connection count as invalid instead
            // of propagating.
            return "PONG".equals(p.getObject().ping());
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void activateObject(PooledObject<Jedis> p) throws Exception {
    }

    @Override
    public void passivateObject(PooledObject<Jedis> p) throws Exception {
    }
}
