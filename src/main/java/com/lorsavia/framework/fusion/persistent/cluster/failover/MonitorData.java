/*
 * Holds one client's health count for one Redis instance of a cluster, and converts it to and from
 * JSON text and UTF-8 bytes. The instance is nested as its own marshalled string under the key
 * redisInstance, and fromJSON reads back the same four keys that toJSON writes.
 */
package com.lorsavia.framework.fusion.persistent.cluster.failover;

import com.alibaba.fastjson.JSONObject;
import com.lorsavia.framework.fusion.persistent.cluster.route.RedisInstance;

import java.io.UnsupportedEncodingException;

public class MonitorData 
{
	private String 			clusterName;
	private RedisInstance 	in;
	private String 			clientID;
	/**
	 * A signed streak set by DefaultFailoverService: positive for good pings in a row and negative
	 * for failures in a row; a value below -3 counts as failed.
	 */
	private int 			health;
	
	public MonitorData(String clusterName,RedisInstance in,String clientID,int health)
	{
		this.clusterName=clusterName;
		this.in=in;
		this.clientID=clientID;
		this.health=health;
	}

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public RedisInstance getIn() {
		return in;
	}

	public void setIn(RedisInstance in) {
		this.in = in;
	}

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public int getHealth() {
		return health;
	}

	public void setHealth(int health) {
		this.health = health;
	}
	
	
	public JSONObject toJSON()
	{
		JSONObject json=new JSONObject();
		json.put("health", this.health);
		json.put("clusterName", this.clusterName);
		json.put("clientID", this.clientID);
		json.put("redisInstance", this.in.marshall());
		
		return json;
	}
	
	public static MonitorData fromJSON(JSONObject json) throws Exception
	{
		int health=json.getIntValue("health");
		String clusterName=json.getString("clusterName");
		String clientID=json.getString("clientID");
		RedisInstance in=RedisInstance.demarshall(json.getString("redisInstance"));
		
		return new MonitorData(clusterName, in, clientID, health);
	}
	
	public String marshall()
	{
		return this.toJSON().toJSONString();
	}
	
	public static MonitorData demarshall(String jsonStr) throws Exception
	{
		JSONObject json=(JSONObject) JSONObject.parse(jsonStr);
		return fromJSON(json);
	}
	
	/**
	 * Returns null only if the charset is unsupported, which cannot happen because every Java
	 * platform must support UTF-8.
	 */
	public byte[] serialize()
	{
		try {
			return this.marshall().getBytes("UTF8");
		} catch (UnsupportedEncodingException uee) {
			return null;
		}		
	}
	
	public static MonitorData deserialize(byte[] bytes) throws Exception
	{
		try {
			String jsonStr = new String(bytes, "UTF8");
			return demarshall(jsonStr);

		} catch (UnsupportedEncodingException uee) {
			return null;
		}
	}

}
