/*
 * Computes CRC32 checksums of byte arrays or UTF-8 strings as hash values in the unsigned 32-bit
 * space from MIN_HASH to MAX_HASH. main is a standalone distribution check: it hashes generated
 * keys, counts them into eight equal ranges and prints each count and their sum.
 */
package com.lorsavia.framework.fusion.persistent.cluster.hash;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

/**
 * 对字符串的一致性hash
 * 
 * 
 */
public class Hash {

    /** 整个Hash空间的起始hash值 */
    public static final long MIN_HASH = 0L;

    /** 整个Hash空间的结束hash值 */
    public static final long MAX_HASH = 4294967295L;

    /** 整个Hash空间的范围(0 到 0xFFFFFFFF) */
    public static final long TOTAL_HASH_SPACE = MAX_HASH - MIN_HASH + 1;

    /**
     * hash算法，计算一个字节数组的CRC32 hash值
     * 
     * @param logKeyBin
     * @return
     */
    public static long hash(byte[] logKeyBin) {
        CRC32 crc = new CRC32();
        crc.update(logKeyBin);
        // getValue returns the checksum as a non-negative long below 2^32, so the result stays
        // within MIN_HASH and MAX_HASH.
        return crc.getValue();
    }

    public static long hash(String logKey) {
        CRC32 crc = new CRC32();
        try {
            // If the UTF8 charset were rejected, the exception is swallowed, nothing is fed to the
            // checksum and the method returns 0.
            crc.update(logKey.getBytes("UTF8"));
        } catch (UnsupportedEncodingException e) {
        }
        return crc.getValue();
    }

    public static void main(String[] args) {
        String[] namespaces = {"pid","oid","uid","did","payid","timestamp"};
        AtomicLong idGen = new AtomicLong(0);
        int bucketNum = 8 ;
        long testNum = 100000000L ;
        long[] count = new long[bucketNum];
        for (int i = 0; i < testNum; i++) {
            // Each key is a random namespace plus a rising counter, for example "uid-42".
            long hash = Hash.hash(namespaces[(int)(Math.random() * namespaces.length)] + "-" + idGen.incrementAndGet());
            for (int j = 1; j <= bucketNum; j++) {
                // A hash counts in the first range whose bound exceeds it; MAX_HASH / 8 is
                // 536870911, so j = 1 takes hashes from 0 to 536870910.
                if(hash < (MAX_HASH / bucketNum * j)){
                    count[j-1] ++ ;
                    break;
                }
            }
        }
        int total = 0 ;
        for (int i = 0; i < count.length; i++) {
            System.out.println(new StringBuilder("count").append(i).append(" = ").append(count[i]).toString()) ;
            total += count[i] ;
        }
        System.out.println(new StringBuilder("total = ").append(total).toString()) ;
    }
}
