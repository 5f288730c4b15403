/*
 * Holds one batch request as parallel namespace and key arrays and gathers the per-key results
 * that worker threads write, stored under "namespace:key". Each worker records its result with
 * setResult and then calls countExecuetedKey once. The call that reaches the key count returns
 * true, which lets that worker signal completion. Reads and writes of the map lock on the map
 * itself because several threads touch it.
 */
package com.lorsavia.framework.fusion.cache.cluster.client;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MultiKeyCommand<T> {
    private String []namespaces;
    private String []keys;
    private HashMap<String, T> results;
    public AtomicInteger exeNum;

    public MultiKeyCommand(String []namespaces, String []keys){
        this.namespaces = namespaces;
        this.keys = keys;
        results = new HashMap<String, T>();
        exeNum = new AtomicInteger(0);
    }
    
    public boolean countExecuetedKey(){
        // incrementAndGet gives each call a distinct count, so with three keys only the third call
        // sees 3 and returns true. With zero keys the first call already returns true.
        if (exeNum.incrementAndGet() >= keys.length){
            return true;
        }
        return false;
    }
    
    public int getKeyNum(){
        return keys.length;
    }
    
    public String getNameSpace(int index){
        return namespaces[index];
    }
    
    public String getKey(int index){
        return keys[index];
    }
    
    public void setResult(String namespace, String key, T result){
        synchronized(results){
            // Two entries with the same namespace and key share one slot, and the later write
            // replaces the earlier one.
            results.put(namespace + ":" + key, result);
        }
    }
    
    public T getResult(String namespace, String key){
        synchronized(results){
            return results.get(namespace + ":" + key);
        }
    }
    
    public String toString(){
        String result = "";
        for (int i = 0; i < keys.length; i++){
            result += "\"" + namespaces[i] + ":" + keys[i] + "\" : " + getResult(namespaces[i], keys[i]) + ", ";
        }
        return "{" + result + "}";
    }
}
