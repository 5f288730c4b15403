/*
 * Extends MultiKeyCommand with one parameter per key, stored under the same "namespace:key" form
 * the results use, so executors can look up their own input.
 */
package com.lorsavia.framework.fusion.cache.cluster.client;

import java.util.HashMap;

public class MultiKeyCommandWithParas<S, T> extends MultiKeyCommand<T>  {
    private HashMap<String, S> paras;
    
    public MultiKeyCommandWithParas(String []namespaces, String []keys, S[] params){
        super(namespaces, keys);
        paras = new HashMap<String, S>();
        // The loop follows params.length, so a key beyond the end of params gets null from
        // getParameter.
        for (int i = 0; i < params.length; i++){
            paras.put(namespaces[i] + ":" + keys[i], params[i]);
        }
    }
    
    public S getParameter(String namespace, String key){
        return paras.get(namespace + ":" + key);
    }
}
