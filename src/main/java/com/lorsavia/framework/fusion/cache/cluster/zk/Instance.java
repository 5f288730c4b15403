/*
 * Describes one cache server by id, IP and port, and converts it to and from a JSON object and
 * UTF-8 JSON bytes. getData and parseDate are the byte form of toJSON and fromJSON and use the
 * same three field names.
 */
package com.lorsavia.framework.fusion.cache.cluster.zk;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;

public class Instance {

    private String id;
    private String ipStr;
    private int port;// only one port required

    private static final String FIELD_IP = "ip";
    private static final String FIELD_PORT = "port";
    private static final String FIELD_ID = "id";

    public Instance(String _id, String _ipStr, int _port) {
        id = _id;
        ipStr = _ipStr;
        port = _port;
    }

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

    /**
     * Writes the keys "ip", "port" and "id", the names fromJSON and parseDate read back.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(FIELD_IP, ipStr);
        result.put(FIELD_PORT, port);
        result.put(FIELD_ID, id);
        return result;
    }

    public static Instance fromJSON(JSONObject json) {
        String ip = json.getString(FIELD_IP);
        // getIntValue gives 0 when "port" is absent, so a missing port becomes port 0 rather than
        // an error.
        int port = json.getIntValue(FIELD_PORT);
        String id = json.getString(FIELD_ID);

        return new Instance(id, ip, port);
    }

    /**
     * Returns null only if the "UTF8" charset is unsupported.
     */
    public byte[] getData() {
        try {
            return toJSON().toString().getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
    
    /**
     * Decodes the bytes and reads the same three fields that fromJSON reads, with the same 0
     * default for a missing port.
     */
    public static Instance parseDate(byte[] data){
        try {
            String json = new String(data, "UTF8");
            JSONObject obj = JSONObject.parseObject(json);
            String id = obj.getString(FIELD_ID);
            String ip = obj.getString(FIELD_IP);
            int port = obj.getIntValue(FIELD_PORT);
            return new Instance(id, ip, port);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // An instance with id "s1", IP "h" and port 6379 prints as "s1@h:6379".
        return id + "@" + ipStr + ":" + port;
    }
    
    /**
     * Joins its arguments with "-", so "h" and 6379 give "h-6379"; the result does not depend on
     * any instance id.
     */
    public static String ipPortID(String ip, int port){
        return ip+"-"+port;
    }

}
