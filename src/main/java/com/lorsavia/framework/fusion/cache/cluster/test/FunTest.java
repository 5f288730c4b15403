/*
 * Provides the harness for a randomized, multi-threaded functional test of the Redis cache
 * cluster. It parses the arguments, owns the shared outcome counters, starts worker threads that
 * each drive their own CacheRedis client through the create, delete, update and retrieve hooks,
 * and prints progress until every worker is done. The hooks here do nothing; subclasses override
 * them and report outcomes through the count methods. init must run before startTest, and the run
 * ends the process with System.exit(0).
 */
package com.lorsavia.framework.fusion.cache.cluster.test;

import com.google.common.io.BaseEncoding;
import com.lorsavia.framework.fusion.cache.cluster.client.CacheRedis;

import java.util.Date;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class FunTest {

	static private final Random RANDOM = new Random();

	private String clusterName;
	private String[] ips;
	private int[] ports;
	private AtomicInteger finishedThreadNum;
	private int threadNum;
	private long runTimeMillis;
	private CacheRedis cr;

	/**
	 * Base64url without padding of len random bytes, so 16 bytes give 22 characters; this alphabet
	 * has no colon, which keeps doCompound and deCompound reversible.
	 */
	static protected String generateRandomString(int len) {
		byte[] buffer = new byte[len];
		RANDOM.nextBytes(buffer);
		return BaseEncoding.base64Url().omitPadding().encode(buffer);
	}

	/**
	 * Splits at the first colon, so "ns:a:b" gives "ns" and "a:b"; the input must contain a colon.
	 */
	static protected String[] deCompound(String compound) {
		String result[] = new String[2];
		int index = compound.indexOf(":");
		result[0] = compound.substring(0, index);
		result[1] = compound.substring(index+1, compound.length());
		return result;
	}

	/**
	 * String.valueOf turns a null namespace into the text "null".
	 */
	static protected String doCompound(String namespace, String logKey) {
		return new StringBuilder(String.valueOf(namespace)).append(":").append(logKey).toString();
	}

	private AtomicLong passCount;
	private AtomicLong missCount;
	private AtomicLong wrongCount;
	private AtomicLong createCount;
	private AtomicLong retrCount;
	private AtomicLong updateCount;
	private AtomicLong delCount;

	/**
	 * The arguments are the cluster name, the worker count and the run time in ms, followed by
	 * host and port pairs. For 7 arguments, (7-3)/2 = 2 pairs are read, from positions 3-4 and
	 * 5-6.
	 */
	protected FunTest(String[] args) {
		this.clusterName = args[0];
		this.threadNum = Integer.parseInt(args[1]);
		this.runTimeMillis = Long.parseLong(args[2]);
		this.ips = new String[(args.length-3)/2];
		this.ports = new int[(args.length-3)/2];
		int ipPtr = 0;
		for (int i=3; i<args.length; i+=2) {
			this.ips[ipPtr] = args[i];
			this.ports[ipPtr] = Integer.parseInt(args[i+1]);
			ipPtr++;
		}

		this.passCount = new AtomicLong();
		this.missCount = new AtomicLong();
		this.wrongCount = new AtomicLong();
		this.updateCount = new AtomicLong();
		this.createCount = new AtomicLong();
		this.retrCount = new AtomicLong();
		this.delCount = new AtomicLong();
		this.finishedThreadNum = new AtomicInteger();
	}

	protected void init() throws Exception {
		wrongCount.set(0);
		passCount.set(0);
		missCount.set(0);
		updateCount.set(0);
		createCount.set(0);
		retrCount.set(0);
		delCount.set(0);
	}

	protected long countWrong() {
		return wrongCount.incrementAndGet();
	}
	protected long countCreate() {
		return createCount.incrementAndGet();
	}
	protected long countRet() {
		return retrCount.incrementAndGet();
	}
	protected long countUpdate() {
		return updateCount.incrementAndGet();
	}
	protected long countDel() {
		return delCount.incrementAndGet();
	}
	protected long countPass() {
		return passCount.incrementAndGet();
	}
	protected long countMiss() {
		return missCount.incrementAndGet();
	}

	public void welcome() {
		System.out.println("**** CACHE REDIS FUNCTIONAL TEST STARTED ****");
		System.out.println(new StringBuilder("NOW TIME: ").append(new Date().toLocaleString()).toString());
		System.out.println(new StringBuilder("TEST CLUSTER NAME: ").append(this.clusterName).toString());
		for (int i=0; i<ips.length; i++) {
			System.out.println(new StringBuilder("ZK[").append(i).append("]: ").append(ips[i]).append(":").append(ports[i]).toString());
		}
	}

	public void summary() {
		System.out.println("**** CACHE REDIS FUNCTIONAL TEST PASSED ****");
		System.out.println(new StringBuilder("TIME: ").append(new Date().toLocaleString()).toString());
		// The hit rate is hits over hits plus misses; for example, 90 hits and 10 misses give 0.9.
		double total = (double)passCount.longValue() + missCount.longValue();
		System.out.println(new StringBuilder("CACHE HIT RATE: ").append((double)passCount.longValue()/total).toString());
	}

	protected void create(CacheRedis cr) { }
	protected void update(CacheRedis cr) { }
	protected void retrieve(CacheRedis cr) { }
	protected void delete(CacheRedis cr) { }

	/**
	 * Prints the counters and then sleeps, so the reporter loop paces itself through this call.
	 */
	protected void report(long interval) {
		try {
		System.out.println(new StringBuilder("CREATE = ").append(createCount.get()).append(", RETRIEVE = ").append(retrCount.get()).append(", UPDATE = ").append(updateCount.get()).append(", DEL = ").append(delCount.get()).append(", HIT = ").append(passCount.get()).append(", MISS = ").append(missCount.get()).append(", WRONG = ").append(wrongCount.get()).append(". (Sleep ").append(interval).append(" to report again)").toString());
		Thread.sleep(interval);
		} catch (Exception e) { }
	}

	public void startTest() {
		long time0 = System.currentTimeMillis();

		welcome();

		this.finishedThreadNum.set(0);
		for (int i=0; i<this.threadNum; i++) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
					CacheRedis cr = new CacheRedis(FunTest.this.ips, FunTest.this.ports, FunTest.this.clusterName);
					cr.init();
					while (true) {
						// The operation mix is 60% create, 20% delete, 19% update and 1% retrieve.
						double seed = Math.random();
						if (seed<0.6) {
							create(cr);
						} else if (seed<0.8) {
							delete(cr);
						} else if (seed<0.99) {
							update(cr);
						} else {
							retrieve(cr);
						}
						// The deadline is measured from the shared start time and checked after
						// each operation, so a worker finishes the operation that crosses it.
						if (System.currentTimeMillis() - time0 > runTimeMillis) {
							break;
						}
					}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Counted even when a worker fails, so the reporter still reaches the summary.
					finishedThreadNum.incrementAndGet();
				}

			}, new StringBuilder("FunTest ").append(i).toString()).start();
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				while (true) {
					try {
					// Polls every 6 seconds; once every worker is done, it prints the summary and
					// exits the process, which also ends this loop.
					if (finishedThreadNum.get() < threadNum) {
						report(6000);
					} else {
						summary();
						System.exit(0);
					}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}).start();
	}
}
