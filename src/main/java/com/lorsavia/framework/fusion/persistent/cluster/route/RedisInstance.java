/*
 * Identifies a Redis server by address and port, with a down flag and, for slaves, the master's
 * address and port. Instances come from static factories or from the conversion chain: serialize
 * goes through marshall and toJSON to UTF-8 bytes, and deserialize goes back through demarshall
 * and fromJSON. equals and hashCode use only the raw address bytes and port, so the down, slave
 * and master fields never affect identity.
 */
package com.lorsavia.framework.fusion.persistent.cluster.route;

import com.alibaba.fastjson.JSONObject;
import com.lorsavia.framework.fusion.persistent.cluster.util.SerializeUtil;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public class RedisInstance {

	private InetAddress ip;
	private int port;
	private boolean isDown;
	
	private boolean isSlave;
	private InetAddress masterIP;
	private int masterPort;
	
	private RedisInstance() { }
	
	public static RedisInstance masterInstance(InetAddress ip, int port) throws UnknownHostException {
		RedisInstance r = new RedisInstance();
		r.ip = ip;
		r.port = port;
		r.isDown = false;
		r.isSlave = false;
		
		return r;
	}
	
	public static RedisInstance masterInstance(String ipStr, int port) throws UnknownHostException {
		RedisInstance r = new RedisInstance();
		// getByName accepts a literal address or a host name. A host name is resolved and can
		// throw UnknownHostException.
		r.ip = InetAddress.getByName(ipStr);
		r.port = port;
		r.isDown = false;
		r.isSlave = false;
		
		return r;
	}

	public static RedisInstance masterInstance(byte[] ipBytes, int port) throws UnknownHostException {
		RedisInstance r = new RedisInstance();
		r.ip = InetAddress.getByAddress(ipBytes);
		r.port = port;
		r.isDown = false;
		r.isSlave = false;
		
		return r;
	}
	
	public static RedisInstance slaveInstance(InetAddress ip, int port, 
			InetAddress masterIP, int masterPort) throws UnknownHostException {
		RedisInstance r = new RedisInstance();
		r.ip = ip;
		r.port = port;
		r.isDown = false;
		r.isSlave = true;
		r.masterIP = masterIP;
		r.masterPort = masterPort;
		
		return r;
	}

	/**
	 * A down instance is marked as not a slave and has no master address.
	 */
	public static RedisInstance downInstance(String ip, int port) throws UnknownHostException {
		RedisInstance r = new RedisInstance();
		r.ip = InetAddress.getByName(ip);
		r.port = port;
		r.isDown = true;
		r.isSlave = false;
		
		return r;
	}
	
	public boolean isDown() {
		return isDown;
	}

	public void setDown(boolean isDown) {
		this.isDown = isDown;
	}

	public boolean isSlave() {
		return isSlave;
	}

	public void setSlave(boolean isSlave) {
		this.isSlave = isSlave;
	}

	public InetAddress getMasterIP() {
		return masterIP;
	}
	
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		
		json.put("ip", ip.getHostAddress());
		json.put("port", port);
		json.put("isSlave", isSlave);
		json.put("isDown", isDown);
		
		if (isSlave) {
			json.put("masterIP", masterIP.getHostAddress());
			json.put("masterPort", masterPort);
		}
		
		return json;
	}
	
	/**
	 * getIntValue and getBooleanValue yield 0 and false for missing keys, so absent flags mean a
	 * non-down master.
	 */
	public static RedisInstance fromJSON(JSONObject json) throws Exception {
		RedisInstance r = new RedisInstance();
		
		r.ip = InetAddress.getByName(json.getString("ip"));
		r.port = json.getIntValue("port");
		r.isDown = json.getBooleanValue("isDown");
		r.isSlave = json.getBooleanValue("isSlave");
		
		if (r.isSlave) {
			r.masterIP = InetAddress.getByName(json.getString("masterIP"));
			r.masterPort = json.getIntValue("masterPort");
		}
		
		return r;
	}
	
	public String marshall() {
		return toJSON().toJSONString();
	}
	
	public static RedisInstance demarshall(String marshalled) throws Exception {
		// The parsed text must be a JSON object. Any other JSON value fails the cast with
		// ClassCastException.
		return fromJSON((JSONObject) JSONObject.parse(marshalled));
	}
	
	/**
	 * The JDK always supports UTF-8, so null is returned only if the encoding lookup failed.
	 */
	public byte[] serialize() {
		try {
			return marshall().getBytes("UTF8");
		} catch (UnsupportedEncodingException uee) {
			// No-OP
		}
		
		return null;
	}
	
	public static RedisInstance deserialize(byte[] bytes) throws  Exception {
		return demarshall(new String(bytes, "UTF8"));
	}

	public int getMasterPort() {
		return masterPort;
	}

	public void setMasterPort(int masterPort) {
		this.masterPort = masterPort;
	}

	public void setMasterIP(InetAddress masterIP) {
		this.masterIP = masterIP;
	}

	public InetAddress getIp() {
		return ip;
	}

	public void setIp(InetAddress ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public int hashCode() {
		// Built from the same address bytes and port that equals compares, so equal instances
		// always hash alike.
		String hex = SerializeUtil.concatBytesToHex(ip.getAddress(), SerializeUtil.intToTwoBytes(port));
		return hex.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Two instances for the same server are equal even when their down or slave state differs.
		if (obj instanceof RedisInstance && port == ((RedisInstance)obj).port && 
				Arrays.equals(ip.getAddress(), ((RedisInstance)obj).ip.getAddress())) {
			return true;
		}
		
		return false;
	}

	public String ipPortID() {
		return ip.getHostAddress() + "-" + port;
	}
	
	public static String ipPortID(InetAddress ip, int port) {
		return ip.getHostAddress() + "-" + port;
	}

	public static RedisInstance downWithIPPortID(String ipPortID) throws UnknownHostException {
		String[] parts = ipPortID.split("-");
		if (parts.length == 2) {
			return downInstance(parts[0], Integer.parseInt(parts[1]));
		} 
		
		return null;
	}
	
	/**
	 * Applies the same address-byte and port comparison as equals, but to separate values rather
	 * than instances.
	 */
	public static boolean isTheSameRedisServer(InetAddress ip1, int port1, InetAddress ip2, int port2) {
		if (port1 == port2 && 
				Arrays.equals(ip1.getAddress(), ip2.getAddress())) {
			return true;
		}
		
		return false;
	}
}
