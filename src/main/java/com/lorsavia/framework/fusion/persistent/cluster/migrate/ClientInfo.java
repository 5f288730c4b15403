/*
 * Describes one cluster client (its cluster name, UUID, route-table version and local host
 * address) and converts it to and from a fastjson object, a JSON string and UTF-8 bytes. serialize
 * goes through toString and then toJSON, and deserialize reverses that through fromString and
 * fromJSON, with routeVersion parsed back from its string form.
 */
package com.lorsavia.framework.fusion.persistent.cluster.migrate;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

public class ClientInfo {

	private String clusterName;

	private UUID id;
	private BigInteger routeVersion;
	private InetAddress localhost;

	/**
	 * Used only by fromJSON, which fills the fields directly without resolving the local host.
	 */
	private ClientInfo() {

	}

	/**
	 * The local host is resolved here, at construction, so UnknownHostException comes from
	 * creating the object rather than from serializing it.
	 */
	public ClientInfo(final String clusterName, final UUID id,
			final BigInteger routeVersion) throws UnknownHostException {
		super();
		this.clusterName = clusterName;
		this.id = id;
		this.routeVersion = routeVersion;
		this.localhost = InetAddress.getLocalHost();
	}

	public String getClusterName() {
		return this.clusterName;
	}

	public InetAddress getLocalhost() {
		return localhost;
	}

	public void setLocalhost(InetAddress localhost) {
		this.localhost = localhost;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public void setRouteVersion(BigInteger routeVersion) {
		this.routeVersion = routeVersion;
	}

	public UUID getId() {
		return this.id;
	}

	public BigInteger getRouteVersion() {
		return this.routeVersion;
	}

	/**
	 * id and localhost must be set, since toString and getHostAddress are called on them directly.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("cluster", this.clusterName);
		json.put("id", this.id.toString());
		json.put("route-version", this.routeVersion);
		json.put("host-address", this.localhost.getHostAddress());
		json.put("host-name", this.localhost.getHostName());
		return json;
	}

	/**
	 * Returns null for a null object. The host is rebuilt from host-address alone; host-name is
	 * written by toJSON but not read back here.
	 */
	public static ClientInfo fromJSON(final JSONObject json)
			throws UnknownHostException {
		ClientInfo client = null;
		if (json != null) {
			client = new ClientInfo();
			client.clusterName = json.getString("cluster");
			client.id = UUID.fromString(json.getString("id"));
			client.routeVersion = new BigInteger(json
					.getString("route-version"));
			client.localhost = InetAddress.getByName(json
					.getString("host-address"));
		}
		return client;
	}

	@Override
	public String  toString() {
		return this.toJSON().toJSONString();
	}

	public static ClientInfo fromString(final String str)
			throws UnknownHostException {
		return fromJSON((JSONObject) JSONObject.parse(str));
	}

	/**
	 * UTF8 is an accepted alias of UTF-8; if encoding throws, the empty catch falls through and
	 * null is returned.
	 */
	public byte[] serialize() {
		try {
			return this.toString().getBytes("UTF8");
		} catch (UnsupportedEncodingException uee) {

		}
		return null;
	}

	public static ClientInfo deserialize(final byte[] data) throws Exception {
		return fromString(new String(data, "UTF8"));
	}

}
