/*
 * Builds a tree of dimension operations. A leaf names a namespace with an operator and an optional
 * right-hand subtree, and an inner node joins two subtrees with an operator. toDimensionOpArg
 * walks the tree recursively, combining every namespace with the same key name and version, and
 * returns nested DimensionOpArg objects.
 */
package com.lorsavia.framework.fusion.cache.cluster.client;

import redis.clients.jedis.OlapCommands.DimensionOpArg;
import redis.clients.jedis.OlapCommands.DimensionOpArg.DimensionOpType;

public class OLAPSelectDimensionParam {
    private String namespace;
    private OLAPSelectDimensionParam k1;
    private DimensionOpType op;
    private OLAPSelectDimensionParam k2;
    
    public OLAPSelectDimensionParam(String namespace, DimensionOpType op, OLAPSelectDimensionParam with){
        this.namespace = namespace;
        this.op = op;
        this.k2 = with;
    }
    
    public OLAPSelectDimensionParam(OLAPSelectDimensionParam k1, DimensionOpType op, OLAPSelectDimensionParam k2){
        this.k1 = k1;
        this.op = op;
        this.k2 = k2;
    }
    
    public DimensionOpArg toDimensionOpArg(String keyName, long ver){
        // A non-null namespace selects the leaf form. k1 is never set by that constructor, so this
        // branch ignores it.
        if (namespace != null){
            if (k2 != null){
                return new DimensionOpArg(new PhysicalKey(ver, namespace, keyName).marshal(), op, k2.toDimensionOpArg(keyName, ver));
            } 
            else{
                return new DimensionOpArg(new PhysicalKey(ver, namespace, keyName).marshal(), op, null);
            }
        }
        else{
            // Either subtree may be null and is passed on as null. A leaf built with a null
            // namespace also ends up here, with k1 null and k2 converted.
            DimensionOpArg arg1 = null;
            if (k1 != null){
                arg1 = k1.toDimensionOpArg(keyName, ver);                
            }
            DimensionOpArg arg2 = null;
            if (k2 != null){
                arg2 = k2.toDimensionOpArg(keyName, ver);
            }
            return new DimensionOpArg(arg1, op, arg2);
        }
    }
    
    public String toString(){
        // For example, a leaf on namespace "a" with no subtree prints as
        // {namespace:a;op:<op>;k1:null;k2:null;}.
        String result = "namespace:" + namespace + ";";
        result += "op:" + op + ";";
        if (k1 == null){
            result += "k1:" + k1 + ";";
        }            
        else{
            result += "k1:" + k1.toString() + ";";
        }            
        if (k2 == null){
            result += "k2:" + k2 + ";";
        }
        else{
            result += "k2:" + k2.toString() + ";";
        }
        return "{"+ result + "}";
    }
}
