/*
 * Describes a range of routing positions assigned to an instance id, with a version number, and
 * converts lists of slots to and from JSON arrays and UTF-8 bytes. The list helpers call the
 * private toJSON and fromJSON for each element, and toSlotsData feeds parseSlotsData. compareTo
 * orders slots by position.
 */
package com.lorsavia.framework.fusion.cache.cluster.zk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 路由槽的位置划分和映射，排序依照start和end数值
 */
public class Slot implements Comparable<Slot>{
    /**
     * Both ends are inclusive, so [0, 99] covers 100 positions, which is what getWidth returns.
     */
    private long start;
    private long end;
    private String instanceID;
    /**
     * A version not set by a constructor stays at 0.
     */
    private long version;

    private static final String FIELD_START = "start";
    private static final String FIELD_END = "end";
    private static final String FIELD_INSTANCE = "instance";
    private static final String FIELD_VERSION = "version";

    public Slot(long _start, long _end) {
        start = _start;
        end = _end;
        // A slot built without an instance id has a null instanceID.
        instanceID = null;
    }

    public Slot(long _start, long _end, String _instanceID) {
        start = _start;
        end = _end;
        instanceID = _instanceID;
        version = 0;
    }
    
    /**
     * Lets fromJSON carry the version into the new slot in one step.
     */
    private Slot(long _start, long _end, String _instanceID, long _version) {
        start = _start;
        end = _end;
        instanceID = _instanceID;
        version = _version;
    }

    private JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(FIELD_START, start);
        result.put(FIELD_END, end);
        result.put(FIELD_INSTANCE, instanceID);
        result.put(FIELD_VERSION, version);
        return result;
    }

    /**
     * getLongValue gives 0 for an absent field, so a missing start, end or version reads as 0.
     */
    private static Slot fromJSON(JSONObject obj) {
        long start = obj.getLongValue(FIELD_START);
        long end = obj.getLongValue(FIELD_END);
        String id = obj.getString(FIELD_INSTANCE);
        long ver = obj.getLongValue(FIELD_VERSION);
        
        return new Slot(start,end,id, ver);
    }

    public static List<Slot> parseSlotsData(byte[] data) {
        try {
            ArrayList<Slot> result = new ArrayList<>();
            String json = new String(data, "UTF8");
            JSONArray arr = JSONArray.parseArray(json);
            // A null parsed array also returns null, so callers must handle null as well as an
            // empty list.
            if(arr!=null){
                for(int i=0;i<arr.size();i++){
                    JSONObject obj = arr.getJSONObject(i);
                    // Unlike fromJSON, these fields are read with getLong and unboxed, so start,
                    // end and version must each be present.
                    long start = obj.getLong(FIELD_START);
                    long end = obj.getLong(FIELD_END);
                    String inID = obj.getString(FIELD_INSTANCE);
                    long version = obj.getLong(FIELD_VERSION);
                    Slot slot = new Slot(start,end,inID);  
                    slot.setVersion(version);
                    result.add(slot);
                }
                return result;
            } else{
                return null;
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            // Malformed JSON returns null instead of throwing.
            return null;
        }
    }

    /**
     * Produces the byte form that parseSlotsData reads back, or null if the charset is
     * unsupported.
     */
    public static byte[] toSlotsData(List<Slot> slots) {
        try {
            return toSlotsJSON(slots).toString().getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Keeps the list order and writes each slot with the keys "start", "end", "instance" and
     * "version".
     */
    public static JSONArray toSlotsJSON(List<Slot> slots) {
        JSONArray json = new JSONArray();
        for (int i = 0; i < slots.size(); i++) {
            json.add(slots.get(i).toJSON());
        }
        return json;
    }

    /**
     * Works on an array that is already parsed; missing numeric fields become 0 through fromJSON.
     */
    public static List<Slot> fromSlotsJSON(JSONArray json) {
        List<Slot> result = new ArrayList<Slot>();
        for (int i = 0; i < json.size(); i++) {
            result.add(Slot.fromJSON(json.getJSONObject(i)));
        }
        return result;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public long getWidth(){
        return end - start + 1;
    }
    
    public String getInstanceID() {
        return instanceID;
    }

    public void setInstanceID(String instanceID) {
        this.instanceID = instanceID;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }
    
    
    public String toString(){
        return "v."+version+"[" + start + ", "+ end +", " + this.getWidth() +"]@" + instanceID;
    }

    /**
     * Returns -1 when this slot ends before the other one starts, 0 only when both bounds match,
     * and 1 otherwise. [0,9] against [10,19] gives -1, and the reverse gives 1. [0,9] and [5,14]
     * give 1 in both directions, so the ordering is consistent only for slots that do not overlap.
     */
    @Override
    public int compareTo(Slot o) {
        if(this.end<o.getStart()){
            return -1;
        } else if(this.start==o.getStart() && this.end == o.getEnd()){
            return 0;
        } else{
            return 1;
        }
    }

}
