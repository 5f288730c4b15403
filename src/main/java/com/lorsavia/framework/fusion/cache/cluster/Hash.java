/*
 * Hashes keys to unsigned 32-bit values with CRC32, either from raw bytes or from a string encoded
 * with Config.KEY_ENCODE. main is a standalone check of how evenly such hashes fall into equal
 * buckets.
 */
package com.lorsavia.framework.fusion.cache.cluster;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

public class Hash {
    public static final long   MIN_HASH = 0;
    public static final long   MAX_HASH = 0xFFFFFFFFL;
	/**
	 * 0xFFFFFFFF - 0 + 1 = 4294967296 (2^32), computed in long so it does not overflow.
	 */
	public static final long   TOTAL_HASH_SPACE = MAX_HASH - MIN_HASH + 1;

	
	public static long hash(byte []logKeyBin){
        CRC32 crc = new CRC32();
        crc.update(logKeyBin);
        // getValue keeps the CRC in the low 32 bits, so the result always lies in
        // MIN_HASH..MAX_HASH.
        return crc.getValue();
	}
	
	public static long hash(String logKey){
        CRC32 crc = new CRC32();
        try{
            crc.update(logKey.getBytes(Config.KEY_ENCODE)); 
        }  catch (UnsupportedEncodingException e){
            //never reach here    
        }
        return crc.getValue();
	}
	
	public static void main(String []args){
	    String namespace[] = {"pid", "oid", "uid", "did", "payid", "timestamp"};
		AtomicLong id = new AtomicLong(0);
		int bucketNum = 8;
		long testNum = 100000000;
		long []count = new long[bucketNum];
		for (int i = 0; i < testNum; i++){
		    long hash = hash(namespace[(int)(Math.random() * namespace.length)] + "-" + id.incrementAndGet());
		    for (int j = 1; j <= bucketNum; j++){
		        // Bucket width is MAX_HASH/8 = 536870911, and bucket j-1 takes hashes below
		        // 536870911*j, so a hash of 4294967288 or more matches no bucket and is not
		        // counted.
		        if (hash < (MAX_HASH/bucketNum) * j){
		            count[j - 1]++;
		            break;
		        }		            
		    }		        
		}
		int total = 0;
		for (int i = 0; i < count.length; i++){
		    System.out.println("count" + i + " = " + count[i]);
		    total += count[i];
		}		    
		System.out.println("total = " + total);
	}
}
