/*
 * Holds a cache key made of a version, an optional namespace and a logical key, kept either as a
 * String or as raw bytes, and converts it to and from the colon-joined form "ver:ns:key", or
 * "ver:key" when there is no namespace. serialize and deSerialize work on UTF-8 bytes, while
 * marshal and deMarshal work on Strings. deSerialize always builds the byte form, and deMarshal
 * always builds the String form.
 */
package com.lorsavia.framework.fusion.cache.cluster.client;

import java.io.UnsupportedEncodingException;

/**
 * PhysicalKey class:
 * define external client key, with ver, ns.
 *
 */
public class PhysicalKey {
	private long ver;
	private String nameSpace;
	private String logicalKey;
	/**
	 * Each constructor sets either this or logicalKey and nulls the other; serialize and marshal
	 * check logicalKey first.
	 */
	private byte[] logKeyBin;

	public PhysicalKey(long ver, String nameSpace, String logicalKey) {
		this.ver = ver;
		this.nameSpace = nameSpace;
		this.logicalKey = logicalKey;
		this.logKeyBin = null;
	}

	public PhysicalKey(long ver, String nameSpace, byte[] logKeyBin) {
		this.ver = ver;
		this.nameSpace = nameSpace;
		this.logKeyBin = logKeyBin;
		this.logicalKey = null;
	}

	/**
	 * deserialize the physical key bytes
	 * 
	 * @param phyKeyBytes
	 * @return
	 */
	public static PhysicalKey deSerialize(byte[] phyKeyBytes) {
		// Stays null when the input has no ':' at all.
		PhysicalKey result = null;
		int col1 = -1;
		int col2 = -1;
		// Records only the first two ':' positions and stops at the second, so "3:ns:a:b" gives
		// col1=1, col2=4 and key bytes "a:b".
		for (int i = 0; i < phyKeyBytes.length; i++) {
			if (phyKeyBytes[i] == (byte) ':') {
				if (col1 != -1) {
					col2 = i;
					break;
				} else {
					col1 = i;
				}
			}
		}

		try {
			if (col1 >= 0) {
				// The text before the first ':' must be a number; otherwise parseLong throws
				// NumberFormatException, which is not caught here.
				long ver = Long.parseLong(new String(phyKeyBytes, 0, col1, "UTF8"));
				String namespace = null;
				byte[] logKeyBin = null;
				if (col2 >= 0) {
					namespace = new String(phyKeyBytes, col1 + 1, col2 - col1 - 1, "UTF8");
					logKeyBin = new byte[phyKeyBytes.length - col2 - 1];
					System.arraycopy(phyKeyBytes, col2 + 1, logKeyBin, 0, logKeyBin.length);
				} else {
					// With one ':' there is no namespace and the rest is the key, so "7:abc" gives
					// ver 7 and key bytes "abc".
					logKeyBin = new byte[phyKeyBytes.length - col1 - 1];
					System.arraycopy(phyKeyBytes, col1 + 1, logKeyBin, 0, logKeyBin.length);
				}

				// Built with the byte constructor, so getLogicalKey returns null on the result.
				result = new PhysicalKey(ver, namespace, logKeyBin);
			}
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}

	public byte[] serialize() {
		try{
			if (this.logicalKey != null) {
				if (nameSpace != null) {
					return new StringBuilder().append(ver).append(":").append(nameSpace).append(":").append(logicalKey).toString().getBytes("UTF8");
				} else {
					return new StringBuilder().append(ver).append(":").append(logicalKey).toString().getBytes("UTF8");
				}
			} else if (this.logKeyBin != null) {
				byte[] preBytes = null;
				byte[] result = null;
				if (nameSpace != null) {
					// Only the prefix is encoded; the key bytes are appended unchanged, so ver 2
					// and namespace "u" give the 4-byte prefix "2:u:".
					preBytes = new StringBuilder().append(ver).append(":").append(nameSpace).append(":").toString().getBytes("UTF8");
				} else {
					preBytes = new StringBuilder().append(ver).append(":").toString().getBytes("UTF8");
				}
				if (preBytes != null) {
					result = new byte[preBytes.length + this.logKeyBin.length];
					System.arraycopy(preBytes, 0, result, 0, preBytes.length);
					System.arraycopy(this.logKeyBin, 0, result, preBytes.length, this.logKeyBin.length);
				}
				return result;
			} else {
				// Reached only when neither key form is set.
				return null;
			}
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * deserialize the physical key
	 * 
	 * @param phyKey
	 * @return
	 */
	public static PhysicalKey deMarshal(String phyKey) {
		// Only the first two ':' are split on, as in deSerialize, so a logical key may itself
		// contain ':' and still round-trip.
		String[] st = phyKey.split(":", 3);
		String ver = st[0];
		String namespace = st.length > 1 ? st[1] : null;
		String logKey = st.length > 2 ? st[2] : null;
		// Two parts mean "ver:key", so "5:abc" becomes ver 5, no namespace and key "abc"; a lone
		// "5" leaves both null.
		if (ver != null && namespace != null && logKey == null) {
			logKey = namespace;
			namespace = null;
		}
		// An empty or blank input gives a blank ver, so parseLong throws NumberFormatException.
		return new PhysicalKey(Long.parseLong(ver), namespace, logKey);
	}
	
	/**
	 * Marshal the physical key
	 * 
	 * @return
	 */
	public String marshal() {
		if (this.logicalKey != null) {
			if (nameSpace != null) {
				return new StringBuilder().append(ver).append(":").append(nameSpace).append(":").append(logicalKey).toString();
			} else {
				return new StringBuilder().append(ver).append(":").append(logicalKey).toString();
			}
		} else if (this.logKeyBin != null) {
			try {
				if (nameSpace != null) {
					// The key bytes are decoded as UTF-8, so bytes that are not valid UTF-8 come
					// out as replacement characters.
					return new StringBuilder().append(ver).append(":").append(nameSpace).append(":").append(new String(logKeyBin, "UTF8")).toString();
				} else {
					return new StringBuilder().append(ver).append(":").append(new String(logKeyBin, "UTF8")).toString();
				}
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		} else {
			return null;
		}

	}

	public long getVer() {
		return ver;
	}

	public String getNameSpace() {
		return nameSpace;
	}

	public String getLogicalKey() {
		return logicalKey;
	}

}
