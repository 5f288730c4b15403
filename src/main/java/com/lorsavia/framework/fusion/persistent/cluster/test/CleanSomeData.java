/*
 * Starts 1000 threads that share one JedisPool to the server given by -Dredis.address. Each thread
 * makes 1000 attempts to select a random database, fetch a random key and delete it. Successful
 * deletes are counted in a shared AtomicInteger, with progress printed every 1000.
 */
package com.lorsavia.framework.fusion.persistent.cluster.test;

import java.util.concurrent.atomic.AtomicInteger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class CleanSomeData {

  public static void main(String[] args) {

    // Expects host:port; the part after the single colon must parse as an int.
    final String[] redis = System.getProperty("redis.address", "10.0.50.153:9992").split(":");
    final JedisPool jp = new JedisPool(redis[0], Integer.parseInt(redis[1]));

    final AtomicInteger count = new AtomicInteger(0);

    int threadCount = 0;
    while (threadCount < 1000) {
      new Thread(new Runnable() {

        @Override
        public void run() {
          Jedis j = null;
          // Marks a connection already handed to returnBrokenResource, so the finally block does
          // not also return it to the pool.
          boolean broken = false;
          for (int i = 0; i < 1000; i++) {
            j = null;
            broken = false;
            try {
              j = jp.getResource();
              if (j != null) {
                // Math.random() * 32768 truncates to a database index from 0 to 32767, the
                // database count RedisSpawnTool starts servers with.
                j.select((int) (32*1024 * Math.random()));
                String rk = j.randomKey();
                if (rk != null) {
                  // Deletes the key just found; another thread may have deleted it first, so del
                  // can return 0.
                  long del = j.del(rk);
                  if (del == 1) {
                    count.incrementAndGet();
                    if (count.intValue() % 1000 == 0) {
                      System.out.println("count = " + count);
                    }
                  }
                }
              }
            } catch (JedisConnectionException jce) {
              if (j != null) {
                jp.returnBrokenResource(j);
              }
              broken = true;
            } finally {
              if (j != null && !broken) {
                jp.returnResource(j);
              }
            }
          }
        }
      }).start();

      threadCount++;
    }

    // main does not wait for the threads, so this prints whatever count has been reached when the
    // loop ends.
    System.out.println("deleted: " + count);
  }
}
