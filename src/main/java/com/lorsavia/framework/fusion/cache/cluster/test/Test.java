/*
 * Connects a Jedis client to the contrast Redis address from TestCfg and logs one random key from
 * it.
 */
package com.lorsavia.framework.fusion.cache.cluster.test;

import redis.clients.jedis.Jedis;

import zc.log.LoggerDev;

public class Test {

	public static void main(final String[] args) {
		final Jedis contrastRedis = new Jedis(TestCfg.CONTRAST_REDIS_IP, TestCfg.CONTRAST_REDIS_PORT);
		LoggerDev.log(contrastRedis.randomKey());
	}

}
