/*
 * Records which client is migrating which route-table slot under which route version, together
 * with that slot's exporting master and its import target, and converts the record to JSON, a
 * string and UTF-8 bytes. MigratingService stores serialize() output in the cluster's migrating
 * znode. Reading goes from deserialize through demarshall to fromJSON, which turns the dotted IP
 * strings back into raw address bytes for a new Slot.
 */
package com.lorsavia.framework.fusion.persistent.cluster.migrate;

import com.alibaba.fastjson.JSONObject;
import com.lorsavia.framework.fusion.persistent.cluster.route.Slot;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

public class MigratingInfo  {

	private UUID clientID;
	private BigInteger routeVersion;
	private int slotIndex;
	private Slot slot;

	/**
	 * Protected, so only this package and subclasses call it; other callers get instances from
	 * fromJSON or deserialize.
	 */
	protected MigratingInfo(final UUID clientID, final BigInteger routeVersion,
			final int slotIndex, final Slot slot) {
		super();
		this.clientID = clientID;
		this.routeVersion = routeVersion;
		this.slotIndex = slotIndex;
		this.slot = slot;
	}

	public UUID getClientID() {
		return clientID;
	}

	public void setClientID(UUID clientID) {
		this.clientID = clientID;
	}

	public BigInteger getRouteVersion() {
		return routeVersion;
	}

	public void setRouteVersion(BigInteger routeVersion) {
		this.routeVersion = routeVersion;
	}

	public int getSlotIndex() {
		return slotIndex;
	}

	public void setSlotIndex(int slotIndex) {
		this.slotIndex = slotIndex;
	}

	public Slot getSlot() {
		return slot;
	}

	public void setSlot(Slot slot) {
		this.slot = slot;
	}

	/**
	 * Slot keeps IPs as raw bytes, which getByAddress renders as text without a name lookup.
	 * routeVersion is written as a string so its full BigInteger value survives JSON, and the exp
	 * fields describe the current master while the imp fields describe the migration target.
	 */
	public JSONObject toJSON() throws UnknownHostException {
		JSONObject json = new JSONObject();
		json.put("clientID", this.clientID.toString());
		json.put("routeVersion", this.routeVersion.toString());
		json.put("slotIndex", this.slotIndex);
		json.put("expIP", InetAddress.getByAddress(slot.getMasterIP()).getHostAddress());
		json.put("expPort", this.slot.getMasterPort());
		json.put("expDB", this.slot.getDBIndex());

		json.put("impIP", InetAddress.getByAddress(slot.getMigToIP()).getHostAddress());
		json.put("impPort", this.slot.getMigToPort());
		json.put("impDB", this.slot.getMigToDB());
		return json;
	}

	/**
	 * A missing impIP selects the three-argument Slot constructor, giving a slot with no migration
	 * target; otherwise impPort and impDB are read as well. Absent int fields come back as 0 from
	 * getIntValue.
	 */
	public static MigratingInfo fromJSON(final JSONObject json) throws UnknownHostException {

		UUID clientID = UUID.fromString(json.getString("clientID"));
		BigInteger routeVersion = json.getBigInteger("routeVersion");
		int slotIndex = json.getIntValue("slotIndex");
		Slot slot = null;		
		
		String expIP = json.getString("expIP");
		int expPort = json.getIntValue("expPort");
		int expDB = json.getIntValue("expDB");
		
		String impIP = json.getString("impIP");
		
		if (impIP != null) {
			int impPort = json.getIntValue("impPort");
			int impDB = json.getIntValue("impDB");			
			slot = new Slot(InetAddress.getByName(expIP).getAddress(), expPort, expDB, InetAddress.getByName(impIP).getAddress(), impPort, impDB);		
		} else {
			slot = new Slot(InetAddress.getByName(expIP).getAddress(), expPort, expDB);
		}
		
		MigratingInfo info = new MigratingInfo(clientID, routeVersion, slotIndex, slot);
		return info;
	}

	public String marshall() throws UnknownHostException {
		return this.toJSON().toJSONString();
	}

	public static MigratingInfo demarshall(final String jsonStr) throws UnknownHostException {
		return fromJSON((JSONObject) JSONObject.parse(jsonStr));
	}

	public byte[] serialize() throws UnknownHostException {
		try {
			return this.marshall().getBytes("UTF8");
		} catch (UnsupportedEncodingException uee) {
		}
		return null;
	}

	/**
	 * If decoding the bytes throws, the exception is swallowed and null is returned instead.
	 */
	public static MigratingInfo deserialize(final byte[] data) throws UnknownHostException {
		try {
			return demarshall(new String(data, "UTF8"));
		} catch (UnsupportedEncodingException uee) {
		}
		return null;
	}

}
