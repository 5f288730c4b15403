/*
 * Holds an id, an IP string and a port. It renders them as a JSON object with keys ip, port and
 * id, or as text in the form id@ip:port.
 */
package com.lorsavia.framework.fusion.persistent.cluster.route;

import com.alibaba.fastjson.JSONObject;

public class Instance {

	private static final String FIELD_IP = "ip";
	private static final String FIELD_PORT = "port";
	private static final String FIELD_ID = "id";
	
	private String id;
	private String ipStr;
	private int port;
	
	public String getID() {
		return id;
	}
	
	public void setID(String id) {
		this.id = id;
	}

	public String getIP() {
		return ipStr;
	}

	public void setIP(String ipStr) {
		this.ipStr = ipStr;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	public Instance(String id, String ipStr, int port) {
		this.id = id;
		this.ipStr = ipStr;
		this.port = port;
	}
	
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		
		result.put(FIELD_IP, ipStr);
		result.put(FIELD_PORT, port);
		result.put(FIELD_ID, id);
		
		return result;
	}
	
	public byte[] getData() {
		return null;
	}
	
	public static Instance parseDate(byte[] data) {
		return null;
	}
	
	@Override
	public String toString() {		
		return id + "@" + ipStr + ":" + port;
	}

	public static String ipPortID(String ip, int port) {
		return ip + "-" + port;
	}

}
