/*
 * Describes a dimension selection as a binary tree that toDimensionOpArg turns, recursively, into
 * nested Jedis DimensionOpArg objects for a given key name. A leaf names a namespace and may chain
 * one further node through op; an inner node combines two sub-selections with op.
 */
package com.lorsavia.framework.fusion.persistent.cluster.olap;

import com.lorsavia.framework.fusion.persistent.cluster.PhysicalKey;

import redis.clients.jedis.OlapCommands.DimensionOpArg;
import redis.clients.jedis.OlapCommands.DimensionOpArg.DimensionOpType;

/**
 * OLAP模型取维.
 * <p>
 */
public class OLAPSelectDimensionParam {
	private String namespace;
	private OLAPSelectDimensionParam k1;
	private DimensionOpType op;
	private OLAPSelectDimensionParam k2;
	
	/**
	 * Leaf form: k1 stays null, and `with` may be null to select a single namespace.
	 */
	public OLAPSelectDimensionParam(String namespace, DimensionOpType op, OLAPSelectDimensionParam with){
		this.namespace=namespace;
		this.op=op;
		this.k2=with;
	}
	
	public OLAPSelectDimensionParam(OLAPSelectDimensionParam k1, DimensionOpType op,  OLAPSelectDimensionParam k2){
		this.k1=k1;
		this.op=op;
		this.k2=k2;
	}

	/**
	 * When namespace is set, k1 is ignored; otherwise each child that is null becomes a null
	 * argument. Every namespace in the tree is resolved against the same keyName.
	 */
	public DimensionOpArg toDimensionOpArg(String keyName){
		if (namespace!=null){
			if (k2!=null){
				return new DimensionOpArg(PhysicalKey.strPhysicalKey(namespace, keyName), op, k2.toDimensionOpArg(keyName));
			}else{
				return new DimensionOpArg(PhysicalKey.strPhysicalKey(namespace, keyName), op, null);
			}
		}else{
			DimensionOpArg a1=null,a2=null;
			if (k1!=null){
				a1=k1.toDimensionOpArg(keyName);
			}
			if (k2!=null){
				a2=k2.toDimensionOpArg(keyName);
			}
			return new DimensionOpArg(a1, op, a2);
		}
	}
	
	@Override
	public String toString(){
		// Prints child nodes recursively, so deep trees give nested braces.
		String result= "namespace:"+namespace+";";
		result+= "op:"+op+";";
		if (k1==null){
			result+= "k1:"+k1+";";
		}else{
			result+= "k1:"+k1.toString()+";";
		}
		if (k2==null){
			result+= "k2:"+k2+";";
		}else{
			result+= "k2:"+k2.toString()+";";
		}
		
		result ="{"+result+"}";
		return result;
	}

}
