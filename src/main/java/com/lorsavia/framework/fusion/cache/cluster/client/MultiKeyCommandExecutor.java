/*
 * Runs one key of a batch command on a worker thread. It routes the key, borrows a Jedis
 * connection from the route's pool, lets the subclass run its command against a physical key built
 * from the route's version, namespace and key, and then gives the connection back. However run
 * ends, the key is counted on the shared MultiKeyCommand. The worker that completes the count
 * calls notifyAll on returnSync so that a caller waiting there can read the results.
 */
package com.lorsavia.framework.fusion.cache.cluster.client;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.util.Pool;

public abstract class MultiKeyCommandExecutor implements Runnable {
    private CacheRedis cr;
    protected MultiKeyCommand cmd;
    protected String namespace;
    protected String key;
    private Object returnSync;
    
    public MultiKeyCommandExecutor(CacheRedis cr, MultiKeyCommand cmd, String namespace, String key, Object returnSync){
        this.cr=cr;
        this.cmd = cmd;
        this.namespace = namespace;
        this.key = key;
        this.returnSync = returnSync;
    }
  
    /**
     * Subclasses store their outcome through cmd.setResult. A JedisConnectionException thrown here
     * makes run hand the connection back as broken.
     */
    protected abstract void execute(Jedis jedis, PhysicalKey phyKey)throws JedisConnectionException;
    
    public void run() { 
      try {
        // When there is no route or no pool, nothing is executed and the key's result stays null,
        // but the key is still counted.
        RouteEntry entry = cr.route(key);
        if (entry != null){
            Pool<Jedis> jedisPool = entry.getJedisPool();
            Jedis jedis = null;        
            PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);               
            boolean broken = false;
            if (jedisPool != null){
              try {
                  jedis = jedisPool.getResource();
                  execute(jedis, phyKey);            
              } catch (JedisConnectionException e){
                  if (jedis != null){
                      jedisPool.returnBrokenResource(jedis);
                  }
                  // The flag keeps finally from also returning a connection that was already
                  // handed back as broken. Other exceptions skip this catch, so their connection
                  // is returned normally and the exception propagates after counting.
                  broken = true;
              } finally{
                  if (jedis != null && !broken){
                      jedisPool.returnResource(jedis);
                  }          
              }            
            }
        }
      } finally {
        // Counting happens after all work is done, also when it threw. The last key to finish
        // wakes the waiters on returnSync.
        if (cmd.countExecuetedKey()){
            // notifyAll needs the monitor of returnSync, so it is taken first.
            synchronized(returnSync){
                returnSync.notifyAll();
            }
        }
      }
    }    
}
