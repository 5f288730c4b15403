/*
 * Immutable holder of one key's score bounds and paging for the batch sorted-set range calls, set
 * once in the constructor and only read through the getters.
 */
package com.lorsavia.framework.fusion.cache.cluster.client;

/**
 * The score range and paging of one key in batchZRrangeByScore / batchZRevrangeByScore.
 */
public class ZRangeByScoreParas {
    private double min;
    private double max;
    /**
     * Stored as given: the constructor checks neither min <= max nor that offset and count are
     * non-negative.
     */
    private int offset;
    private int count;

    public ZRangeByScoreParas(double min, double max, int offset, int count){
        this.min = min;
        this.max = max;
        this.offset = offset;
        this.count = count;
    }

    public double getMin(){
        return min;
    }

    public double getMax(){
        return max;
    }

    public int getOffset(){
        return offset;
    }

    public int getCount(){
        return count;
    }
}
