/*
 * Describes a filter expression as a binary tree whose operands are each a namespace, a nested
 * filter, or a constant. The constructors fill exactly one source per side, and the
 * single-argument forms fill only the first operand and leave op null. toFilterOpArg walks the
 * tree, resolving each namespace against the caller's key name through PhysicalKey and recursing
 * into nested filters.
 */
package com.lorsavia.framework.fusion.persistent.cluster.olap;

import com.lorsavia.framework.fusion.persistent.cluster.PhysicalKey;

import redis.clients.jedis.OlapCommands.FilterOpArg;
import redis.clients.jedis.OlapCommands.FilterOpArg.FilterOpType;

/**
 * OLAP模型取选doc.
 * <p>
 */
public class OLAPSelectFilterParam {
	/**
	 * For each operand side only one of the namespace, nested filter or value field is expected to
	 * be set; the rest stay null.
	 */
	private String op1Namespace;
	private OLAPSelectFilterParam op1;
	private Double op1Val;
	private String op2Namespace;
	private OLAPSelectFilterParam op2;
	private Double op2Val;
	private FilterOpType op;
	
	/**
	 * A bare constant operand; op stays null and is passed on as null when converted.
	 */
	public OLAPSelectFilterParam(Double op1Val){
		this.op1Val=op1Val;
	}
	
	/**
	 * A bare namespace operand; op stays null as well.
	 */
	public OLAPSelectFilterParam(String op1Namespace){
		this.op1Namespace=op1Namespace;
	}
		
	public OLAPSelectFilterParam(String op1Namespace, String op2Namespace, FilterOpType op){
		this.op1Namespace=op1Namespace;
		this.op2Namespace=op2Namespace;
		this.op=op;
	}
	
	public OLAPSelectFilterParam(OLAPSelectFilterParam op1, String op2Namespace, FilterOpType op){
		this.op1=op1;
		this.op2Namespace=op2Namespace;
		this.op=op;
	}
	
	public OLAPSelectFilterParam(String op1Namespace, OLAPSelectFilterParam op2, FilterOpType op){
		this.op1Namespace=op1Namespace;
		this.op2=op2;
		this.op=op;
	}

	public OLAPSelectFilterParam(OLAPSelectFilterParam op1, OLAPSelectFilterParam op2, FilterOpType op){
		this.op1=op1;
		this.op2=op2;
		this.op=op;
	}
	
	public OLAPSelectFilterParam(Double opVal1, String op2Namespace, FilterOpType op){
		this.op1Val=opVal1;
		this.op2Namespace=op2Namespace;
		this.op=op;
	}
	
	public OLAPSelectFilterParam(Double opVal1, OLAPSelectFilterParam op2, FilterOpType op){
		this.op1Val=opVal1;
		this.op2=op2;
		this.op=op;
	}
	
	public OLAPSelectFilterParam(String op1Namespace, Double op2Val, FilterOpType op){
		this.op1Namespace=op1Namespace;
		this.op2Val=op2Val;
		this.op=op;
	}
	
	public OLAPSelectFilterParam(OLAPSelectFilterParam op1, Double op2Val, FilterOpType op){
		this.op1=op1;
		this.op2Val=op2Val;
		this.op=op;
	}
	
	/**
	 * Copies every non-null operand field into the argument and always sets op. Example: new
	 * OLAPSelectFilterParam("a", 5.0, op) gives op1KeyName from PhysicalKey.strPhysicalKey("a",
	 * keyName), op2Val 5.0 and that op, with op1, op1Val and the op2 fields left unset.
	 */
	public FilterOpArg toFilterOpArg(String keyName){
		FilterOpArg arg=new FilterOpArg();
		if (op1Namespace!=null){
			arg.setOp1KeyName(PhysicalKey.strPhysicalKey(op1Namespace, keyName));
		}
		if (op1!=null){
			arg.setOp1(op1.toFilterOpArg(keyName));
		}
		if (op1Val!=null){
			arg.setOp1Val(op1Val);
		}
		if (op2Namespace!=null){
			arg.setOp2KeyName(PhysicalKey.strPhysicalKey(op2Namespace, keyName));
		}
		if (op2!=null){
			arg.setOp2(op2.toFilterOpArg(keyName));
		}
		if (op2Val!=null){
			arg.setOp2Val(op2Val);
		}
		// op is set even when null, which happens for the single-operand constructors.
		arg.setOp(op);
		return arg;
	}
	
	@Override
	public String toString(){
		// op itself is not printed, only the operands, with nested filters printed recursively.
		String result= "op1Namespace:"+op1Namespace+";";
		if (op1==null){
			result+= "op1:"+op1+";";
		}else{
			result+= "op1:"+op1.toString()+";";
		}
		result+= "op1Val:"+op1Val+";";
		
		result+= "op2Namespace:"+op2Namespace+";";
		if (op2==null){
			result+= "op2:"+op2+";";
		}else{
			result+= "op2:"+op2.toString()+";";
		}
		result+= "op2Val:"+op2Val+";";
		
		result ="{"+result+"}";
		return result;
	}

}
