/*
 * Describes an OLAP count over a factor namespace, optionally filtered by a second namespace
 * compared against a threshold, and turns it into a Jedis OlapcountArg for one key. Both
 * namespaces are combined with the same logical key name and version through PhysicalKey, so the
 * factor and the filter address the same key name.
 */
package com.lorsavia.framework.fusion.cache.cluster.client;

import redis.clients.jedis.OlapCommands.OlapcountArg;
import redis.clients.jedis.OlapCommands.OlapcountArg.CountFilterOpType;

public class OLAPCountParam {
    private String factorNamespace;
    private int factorLen;
    private String calculateName;
    private int returnNumber;
    private boolean doFilter;
    private String  filterNamespace;
    private int filterLen;
    private CountFilterOpType filterOp; 
    private double filterThreshold;
    
    
    public OLAPCountParam(String factorNamespace, int factorLen, String calculateName, int returnNumber){
        this.factorNamespace = factorNamespace;
        this.factorLen = factorLen;
        this.calculateName = calculateName;
        this.returnNumber = returnNumber;
        // The filter fields keep their defaults (null, 0, null, 0.0), and toOlapCountArg does not
        // read them because doFilter is false.
        doFilter = false;
    }
    
    public OLAPCountParam(String factorNamespace, int factorLen, String filterNamespace, int filterLen, CountFilterOpType filterOp, double filterThreshold, String calculateName, int returnNumber){
        this.doFilter = true;
        this.factorNamespace = factorNamespace;
        this.factorLen = factorLen;
        this.filterNamespace =filterNamespace;
        this.filterLen = filterLen;
        this.filterOp = filterOp;
        this.filterThreshold = filterThreshold;
        this.calculateName = calculateName;
        this.returnNumber = returnNumber;
    } 
       
    /**
     * The factor namespace, and the filter namespace when filtering, are each marshalled with the
     * given keyName and ver. Which OlapcountArg constructor is called depends only on doFilter.
     */
    public OlapcountArg toOlapCountArg(String keyName, long ver){
        PhysicalKey phy = new PhysicalKey(ver, factorNamespace, keyName);
        if (doFilter){
            PhysicalKey filterPhy = new PhysicalKey(ver, filterNamespace, keyName);
            return new OlapcountArg(phy.marshal(), factorLen, calculateName, returnNumber, filterPhy.marshal(), filterLen, filterOp, filterThreshold);
        }
        else{
            return new OlapcountArg(phy.marshal(), factorLen, calculateName, returnNumber);
        }
    }
    
    /**
     * The filter fields are left out, so two params that differ only in their filter print the
     * same.
     */
    public String toString(){
        return "{factorNamespace:" + factorNamespace + ";"
             + "factorLen:" + factorLen + ";"
             + "calculateName:" + calculateName + ";"
             + "returnNumber:" + returnNumber + ";"
             + "}";
    }
}
