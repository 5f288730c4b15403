/*
 * Holds the settings for one OLAP count request and turns them into a Jedis OlapcountArg for a
 * given key. One constructor builds a plain count and the other adds a filter key, a comparison
 * operator and a threshold. toOlapCountArg joins each stored namespace with the caller's key name
 * through PhysicalKey, so one instance can be reused across many keys.
 */
package com.lorsavia.framework.fusion.persistent.cluster.olap;

import com.lorsavia.framework.fusion.persistent.cluster.PhysicalKey;

import redis.clients.jedis.OlapCommands.OlapcountArg;
import redis.clients.jedis.OlapCommands.OlapcountArg.CountFilterOpType;

/**
 * OLAP模型计数doc
 * <p>
 */
public class OLAPCountParam {
	/**
	 * The namespace and length describe the factor data; the namespace gets its key name only when
	 * the argument is built.
	 */
	private String factorNamespace;
	private int factorLen;
	private String calculateName;
	private int returnNumber;
	
	/**
	 * Set by the constructor that was used; it picks which OlapcountArg constructor toOlapCountArg
	 * calls.
	 */
	private boolean doFilter;
	private String filterNamespace;
	private int filterLen;
	private CountFilterOpType filterOp;
	private double filterThreshold;
	
	/**
	 * A count with no filter; the filter fields stay null or zero and are never read.
	 */
	public OLAPCountParam(String factorNamespace, int factorLen, String calculateName, int returnNumber){
		this.factorNamespace=factorNamespace;
		this.factorLen=factorLen;
		this.calculateName=calculateName;
		this.returnNumber=returnNumber;
		
		this.doFilter=false;
	}
	
	public OLAPCountParam(String factorNamespace, int factorLen, 
			String filterNamespace, int filterLen, CountFilterOpType filterOp, double filterThreshold,
			String calculateName, int returnNumber){
		this.doFilter = true;
		this.factorNamespace=factorNamespace;
		this.factorLen=factorLen;
		this.filterNamespace=filterNamespace;
		this.filterLen=filterLen;
		this.filterOp=filterOp;
		this.filterThreshold=filterThreshold;
		this.calculateName=calculateName;
		this.returnNumber=returnNumber;
	}
	
	/**
	 * Example: with a filter, both the factor and the filter namespaces are joined with the same
	 * keyName, so the filter always applies to the same logical key as the factor.
	 */
	public OlapcountArg toOlapCountArg(String keyName){
		if (doFilter){
			return new OlapcountArg(PhysicalKey.strPhysicalKey(this.factorNamespace, keyName), this.factorLen,
					this.calculateName, this.returnNumber,
					PhysicalKey.strPhysicalKey(this.filterNamespace, keyName), this.filterLen, this.filterOp, this.filterThreshold);
		}else{
			return new OlapcountArg(PhysicalKey.strPhysicalKey(this.factorNamespace, keyName), this.factorLen,
					this.calculateName, this.returnNumber);
		}
	
	}
	
	@Override
	public String toString(){
		// Only the factor and calculation fields are printed; filter settings do not appear even
		// when doFilter is true.
		StringBuilder result=new StringBuilder("{");
		result.append("factorNamespace:").append(factorNamespace).append(";");
		result.append("factorLen:").append(factorLen).append(";");
		
		result.append("calculateName:").append(calculateName).append(";");
		result.append("returnNumber:").append(returnNumber).append(";");
		result.append("}");
		return result.toString();
	}

}
