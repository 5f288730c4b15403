/*
 * Maps keys to unsigned 32-bit CRC32 checksums, which fill the range MIN_HASH..MAX_HASH. main
 * checks how evenly generated keys spread across eight equal buckets.
 */
package com.lorsavia.framework.fusion.persistent.cluster.route;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

public class Hash {
	
	public static final long MIN_HASH = 0;
	/**
	 * Equals 2^32 - 1, the largest value CRC32.getValue can return.
	 */
	public static final long MAX_HASH = 4294967295l;
	public static final long TOTAL_HASH_SPACE = MAX_HASH - MIN_HASH + 1;
	
	public static long hash(byte[] logKeyBin) {			
		CRC32 crc = new CRC32();
		crc.update(logKeyBin);
			
		return crc.getValue();
	}

	public static long hash(String logKey) {			
		CRC32 crc = new CRC32();
		try {
			// The JDK always supports UTF-8, so the catch is not reached. If it were, the checksum
			// of no bytes would be returned.
			crc.update(logKey.getBytes("UTF8"));
		} catch (UnsupportedEncodingException e) {
			// No-OP
		}
			
		return crc.getValue();
	}

	public static void main(String[] args) {
		String[] namespaces = new String[] {"pid", "oid", "uid", "did", "payid", "timestamp"};
		AtomicLong idGen = new AtomicLong(0);
		
		int bucketNum = 8;
		long testNum = 100000000l;
		long[] count = new long[bucketNum];
		
		for (int i=0 ; i<testNum ; i++) {
			long hash = hash(namespaces[(int)(Math.random() * namespaces.length)] + "-" + idGen.incrementAndGet());
			
			for (int j= 1 ; j<=bucketNum; j++) {
				// Each bucket's upper bound is MAX_HASH / 8 * j, so j = 1 gives 536870911. Hashes
				// at or above 8 * 536870911 = 4294967288 match no bucket, so total can come out
				// slightly below testNum.
				if (hash < Hash.MAX_HASH / bucketNum * j) {
					count[j-1] ++;
					break;
				}
			}
		}
		
		int total = 0;
		for (int i=0 ; i<count.length ; i++) {
			System.out.println("count" + i + " = " + count[i]);
			total += count[i];
		}
		
		System.out.println("total = " + total);
	}
}
