/*
 * Pairs a success flag with a final value and prints them as "success: value;", for example "true:
 * 42;".
 */
package com.lorsavia.framework.fusion.cache.cluster.client;

public class CASResult<T> {
    private boolean success;
    private T finalResult;
    
    public CASResult(boolean success, T finalResult){
        this.success = success;
        this.finalResult = finalResult;
    }
    
    public boolean isSuccess(){
        return success;
    }
    
    public T getFinalResult(){
        return finalResult;
    }
    
    public String toString(){
        return success + ": " + finalResult + ";";
    }
}
