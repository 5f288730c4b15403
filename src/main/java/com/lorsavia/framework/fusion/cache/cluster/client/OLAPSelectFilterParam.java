/*
 * Builds a tree of filter expressions whose two operands are each a namespace, a nested expression
 * or a constant value, joined by a FilterOpType. The constructors cover the operand combinations,
 * but none takes two constants. toFilterOpArg turns the tree into nested FilterOpArg objects for
 * one key, marshalling each namespace into a physical key with the given version.
 */
package com.lorsavia.framework.fusion.cache.cluster.client;

import redis.clients.jedis.OlapCommands.FilterOpArg;
import redis.clients.jedis.OlapCommands.FilterOpArg.FilterOpType;

public class OLAPSelectFilterParam {
    private String op1Namespace;
    private OLAPSelectFilterParam op1;
    private Double op1Val;
    private String op2Namespace;
    private OLAPSelectFilterParam op2;
    private Double op2Val;
    private FilterOpType op;
    
    /**
     * op is not printed, so expressions that differ only in their operator give the same text.
     */
    public String toString(){
        String result = "op1Namespace:" + op1Namespace + ";";
        if (op1 == null){
            result += "op1:" + op1 + ";";
        }            
        else{
            result += "op1:" + op1.toString() + ";";
        }
        result += "op1Val:" + op1Val + ";";
        result += "op2Namespace:" + op2Namespace + ";";
        if (op2 == null){
            result += "op2:" + op2 + ";";
        }            
        else{
            result += "op2:" + op2.toString() + ";";
        }
        result += "op2Val:" + op2Val + ";";
        return "{"+ result + "}";
    }
    
    /**
     * The single-operand constructors here and below leave op null, so toFilterOpArg passes null
     * to setOp for them.
     */
    public OLAPSelectFilterParam(Double op1Val){
        this.op1Val = op1Val;
    }
    
    public OLAPSelectFilterParam(String op1Namespace){
        this.op1Namespace = op1Namespace;
    }
    
    public OLAPSelectFilterParam(String op1Namespace, String op2Namespace, FilterOpType op){
        this.op1Namespace = op1Namespace;
        this.op2Namespace = op2Namespace;
        this.op = op;
    }
    
    public OLAPSelectFilterParam(OLAPSelectFilterParam op1, String op2Namespace, FilterOpType op){
        this.op1 = op1;
        this.op2Namespace = op2Namespace;
        this.op = op;
    }
    
    public OLAPSelectFilterParam(String op1Namespace, OLAPSelectFilterParam op2, FilterOpType op){
        this.op1Namespace = op1Namespace;
        this.op2 = op2;
        this.op = op;
    }
    
    public OLAPSelectFilterParam(OLAPSelectFilterParam op1, OLAPSelectFilterParam op2, FilterOpType op){
        this.op1 = op1;
        this.op2 = op2;
        this.op = op;
    }
    
    public OLAPSelectFilterParam(Double opVal1, String op2Namespace, FilterOpType op){
        this.op1Val = opVal1;
        this.op2Namespace = op2Namespace;
        this.op = op;
    }
    
    public OLAPSelectFilterParam(Double opVal1, OLAPSelectFilterParam op2, FilterOpType op){
        this.op1Val = opVal1;
        this.op2 = op2;
        this.op = op;
    }
    
    public OLAPSelectFilterParam(String op1Namespace, Double op2Val, FilterOpType op){
        this.op1Namespace = op1Namespace;
        this.op2Val = op2Val;
        this.op = op;
    }
    
    public OLAPSelectFilterParam(OLAPSelectFilterParam op1, Double op2Val, FilterOpType op){
        this.op1 = op1;
        this.op2Val = op2Val;
        this.op = op;
    }   
    
    /**
     * Each operand field is copied only when it is non-null, and every constructor sets at most
     * one field per side, so each side of the FilterOpArg gets at most one of key name, nested
     * argument or value. For example, new OLAPSelectFilterParam("a", 5.0, op) gives op1 the
     * physical key for namespace "a" and gives op2 the value 5.0.
     */
    public FilterOpArg toFilterOpArg(String keyName, long ver){
        FilterOpArg arg = new FilterOpArg();
        if (op1Namespace != null){
            arg.setOp1KeyName(new PhysicalKey(ver, op1Namespace, keyName).marshal());
        }
        if (op1 != null){
            // Nested operands are converted with the same keyName and ver, so every namespace in
            // the tree refers to the same logical key.
            arg.setOp1(op1.toFilterOpArg(keyName, ver));
        }
        if (op1Val != null){
            arg.setOp1Val(op1Val);
        }
        
        if (op2Namespace != null){
            arg.setOp2KeyName(new PhysicalKey(ver, op2Namespace, keyName).marshal());
        }
        if (op2 != null){
            arg.setOp2(op2.toFilterOpArg(keyName, ver));
        }
        if (op2Val != null){
            arg.setOp2Val(op2Val);
        }
        // setOp is called even when op is null, which happens for the single-operand forms.
        arg.setOp(op);
        return arg;
    }
}
