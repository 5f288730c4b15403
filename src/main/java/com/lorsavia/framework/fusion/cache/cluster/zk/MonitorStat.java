/*
 * Holds one monitor's health report about one instance. Both ids are taken from a node path,
 * health is read and written as JSON bytes, and the creation time, modification time and owner
 * session are copied from a ZooKeeper Stat. parsePath is the factory that creates the object.
 * parseData and parseStat then fill in the remaining fields, and getData serializes health only.
 */
package com.lorsavia.framework.fusion.cache.cluster.zk;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import org.apache.zookeeper.data.Stat;

public class MonitorStat {
    private static final String FIELD_HEALTH = "health";

    /**
     * The id comes from the "monitor-" path segment, and inID comes from the "redis-" segment.
     */
    private String id;
    private String inID;

    /**
     * Stays 0 until parseData or setHealth sets it.
     */
    private int health;

    private long createTime;
    private long lastModifiedTime;
    private long ownerSession;

    public MonitorStat(String _id, String _inID) {
        id = _id;
        inID = _inID;
    }

    /**
     * Splits the path on "/", so "/cache-redis/cluster-c/monitors/redis-s1/monitor-m2" gives inID
     * "s1" and id "m2". If a prefix appears twice, the later segment wins, and the result is null
     * unless both segments are found.
     */
    public static MonitorStat parsePath(String path) {
        String inID = null;
        String id = null;

        StringTokenizer st = new StringTokenizer(path, "/");
        while (st.hasMoreTokens()) {
            String section = st.nextToken();

            if (section.startsWith("redis-")) {
                inID = section.substring("redis-".length());
            } else if (section.startsWith("monitor-")) {
                id = section.substring("monitor-".length());
            }
        }

        if (inID != null && id != null) {
            return new MonitorStat(id, inID);
        }

        return null;
    }

    /**
     * Only health is written, for example {"health":1}; the ids and the Stat fields are not
     * included.
     */
    public byte[] getData() {
        JSONObject obj = new JSONObject();
        obj.put(FIELD_HEALTH, health);
        try {
            return obj.toString().getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public void parseData(byte[] data) {
        try {
            String json = new String(data, "UTF8");
            JSONObject obj = JSONObject.parseObject(json);

            // A missing "health" field reads as 0.
            health = obj.getIntValue(FIELD_HEALTH);

        } catch (UnsupportedEncodingException e) {
        }

    }

    /**
     * ZooKeeper gives the creation and modification times in epoch milliseconds; the ephemeral
     * owner is 0 for a node that is not ephemeral.
     */
    public void parseStat(Stat stat) {
        createTime = stat.getCtime();
        lastModifiedTime = stat.getMtime();
        ownerSession = stat.getEphemeralOwner();// ephemeral session id
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInID() {
        return inID;
    }

    public void setInID(String inID) {
        this.inID = inID;
    }

    public int getHealth() {
        return health;
    }

    public void setHealth(int health) {
        this.health = health;
    }

    @Override
    public String toString() {
        // Shows the monitor id and its health, for example "m2: 1".
        return id + ": " + health;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public long getOwnerSession() {
        return ownerSession;
    }

    public void setOwnerSession(long ownerSession) {
        this.ownerSession = ownerSession;
    }

}
