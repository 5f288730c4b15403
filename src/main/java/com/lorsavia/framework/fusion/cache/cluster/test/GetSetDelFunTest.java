/*
 * Checks cache get, set and delete against an in-memory record of what the cache should hold.
 * create, update and delete mirror each successful cache change into contrast, keyed by
 * namespace:key, and deletions that the cache confirms are queued in delSet. retrieve either
 * compares a random key's cached value with the record or verifies the queued deletions, and any
 * mismatch ends the process with status 1. update, delete and retrieve hold cacheContSyn across
 * their cache calls, so each call and its bookkeeping act as one step across workers.
 */
package com.lorsavia.framework.fusion.cache.cluster.test;

import com.lorsavia.framework.fusion.cache.cluster.client.CacheRedis;
import com.lorsavia.framework.fusion.cache.cluster.client.MultiKeyCommand;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

import zc.log.LoggerDev;

public class GetSetDelFunTest extends FunTest {

	/**
	 * The expected cache value for each namespace:key compound.
	 */
	private HashMap<String, String> contrast;
	/**
	 * Compound keys the cache reported as deleted, waiting for retrieve to confirm they are gone.
	 */
	private LinkedList<String> delSet;

	private Object cacheContSyn;

	public GetSetDelFunTest (String[] args) {
		super(args);
		
	}

	@Override
	public void init() throws Exception {
		super.init();
		contrast = new HashMap<String, String>();
		delSet = new LinkedList<String>();
		cacheContSyn = new Object();
	}

	/**
	 * Picks a position from 1 to size and walks the iterator that far; for size 3 and a random
	 * 0.5, ptr = (int)1.5 + 1 = 2 gives the second key. Returns null when contrast is empty.
	 */
	private String randCompoundFromContrast() {
		String result = null;
		synchronized (contrast) {
			if (contrast.size() > 0) {
				int ptr = (int)(contrast.size()*Math.random()) + 1;
				Iterator<String> keys = contrast.keySet().iterator();
				while (ptr>0 && keys.hasNext()) {
					result = keys.next();
					ptr--;
				}
			}
		}
		return result;
	}

	@Override
	public void create(CacheRedis cr) {
		// namespace: 16 random bytes, key: UUID, value: up to 1024 random bytes
		String namespace = generateRandomString(16);
		String key = UUID.randomUUID().toString();
		String value = generateRandomString((int)(Math.random()*1024));
		String result = cr.set(namespace, key, value);
		// Only an OK reply is recorded, so contrast never holds a key the cache rejected.
		if (result!=null && result.equals("OK")) {
			// The same lock as update, delete and retrieve, which change contrast under it.
			synchronized (cacheContSyn) {
				contrast.put(doCompound(namespace, key), value);
			}
			countCreate();
		}
	}

	@Override
	public void update(CacheRedis cr) {
		synchronized (cacheContSyn)
		{
			String compound = randCompoundFromContrast();
			if (compound != null) {
				String value = generateRandomString((int)(Math.random()*1024));
				String decompound[] = deCompound(compound);
				String cacheResult = cr.set(decompound[0], decompound[1], value);
				if (cacheResult != null && cacheResult.equals("OK")) {
					countUpdate();
					contrast.put(compound, value);
				} else {
					// After a failed set the cached value is unknown, so the key is dropped rather
					// than compared later.
					contrast.remove(compound);
				}
			}
		}
	}

	@Override
	protected void delete(CacheRedis cr) {
		String namespaces[] = new String[2];
		String keys[] = new String[2];
		synchronized (cacheContSyn)
		{
			String compound = randCompoundFromContrast();
			if (compound != null) {
				// Removing the first pick before drawing again makes the second key a different
				// one.
				contrast.remove(compound);
				String decompound[] = deCompound(compound);
				namespaces[0] = decompound[0];
				keys[0] = decompound[1];
				compound = randCompoundFromContrast();
				if (compound != null) {
					contrast.remove(compound);
					decompound = deCompound(compound);
					namespaces[1] = decompound[0];
					keys[1] = decompound[1];

					MultiKeyCommand<Long> cmd = new MultiKeyCommand<Long>(namespaces, keys);
					cr.del(cmd).toString();
					// A result of 1 means the cache deleted that key, and only such keys are
					// queued for verification.
					if (cmd.getResult(namespaces[0], keys[0]) != null &&
							cmd.getResult(namespaces[0], keys[0]).longValue() == 1) {
						delSet.add(doCompound(namespaces[0], keys[0]));
					}
					if (cmd.getResult(namespaces[1], keys[1]) != null &&
							cmd.getResult(namespaces[1], keys[1]).longValue() == 1) {
						delSet.add(doCompound(namespaces[1], keys[1]));
					}
					countDel();
				}
			}
		}
	}

	@Override
	public void retrieve(CacheRedis cr) {
		String contrastResult = null;
		String cacheResult = null;
		String compound = null;
		double seed = Math.random();
		synchronized (cacheContSyn)
		{
			if (seed>0.8) {
				compound = randCompoundFromContrast();
				if (compound == null) {
					return;
				}
				String decomp[] = deCompound(compound);
				contrastResult = contrast.get(compound);
				cacheResult = cr.get(decomp[0], decomp[1]);
				countRet();
				// A missing cache value for a recorded key counts as a miss rather than a failure,
				// and the key is dropped so it is not checked again.
				if (cacheResult == null) {
					if (contrastResult == null) {
						countPass();
					} else {
						countMiss();
						contrast.remove(compound);
					}
				} else {
					if (contrastResult != null &&
							contrastResult.equals(cacheResult)) {
						countPass();
					} else {
						LoggerDev.log(new StringBuilder("TEST FAILED: key: ").append(compound).append(" value: cache = ").append(cacheResult).append(", contrast = ").append(contrastResult).toString());
						System.exit(1);
					}
				}
			} else {
				// verify that recently deleted keys are gone from the cache
				LinkedList<String> deleted = delSet;
				// Swapping in a fresh list means each queued deletion is verified once.
				delSet = new LinkedList<String>();
				String decomp[] = null;
				for (int i=0; i<deleted.size(); i++) {
					compound = deleted.get(i);
					decomp = deCompound(compound);
					cacheResult = cr.get(decomp[0], decomp[1]);
					if (cacheResult != null) {
						LoggerDev.log(new StringBuilder("TEST FAILED(del verify failed): key: ").append(compound).append(" value: cache = ").append(cacheResult).toString());
						System.exit(1);
					} else {
						countRet();
						countPass();
					}
				}
			}
		}
	}

	public static void main(String[] args) {
		try {
			GetSetDelFunTest test = new GetSetDelFunTest(args);
			// init must run before startTest because it builds the collections and lock the
			// workers use.
			test.init();
			test.startTest();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
