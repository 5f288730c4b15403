/*
 * Checks the serialized route table byte by byte after a slot migration and 300 version bumps,
 * that deserializing restores it, and how empty or unfilled tables behave.
 */
package com.lorsavia.framework.fusion.persistent.cluster.route;

import static org.junit.Assert.*;

import java.math.BigInteger;

import org.junit.Test;

/**
 * The route table's byte layout, its version and how keys pick slots.
 */
public class RouteTableTest {
	private static final byte[] IP = {127, 0, 0, 1};

	@Test
	public void serializedLayoutCarriesVersionSlotsAndMigrations() throws Exception {
		RouteTable rt = RouteTable.oneMasterEvenOnDBs(IP, 7300, 16);
		rt.setSlotsMigratingToNewMaster(new int[] {5}, "127.0.0.2", 7301, 3);
		for (int i = 0; i < 300; i++)
			rt.incrVersion();
		byte[] b = rt.serialize();
		// A 20-byte header is followed by 32768 slot records of 16 bytes each.
		assertEquals(20 + 16 * 32768, b.length);
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0}, java.util.Arrays.copyOf(b, 6));
		// 300 is 0x012C, so the version ends big-endian at bytes 18 and 19.
		assertEquals(0x01, b[18]);
		assertEquals(0x2C, b[19] & 0xff);
		int o = 20 + 5 * 16;
		assertArrayEquals(new byte[] {127, 0, 0, 1, 0x1c, (byte) 0x84, 0, 5, 127, 0, 0, 2, 0x1c, (byte) 0x85, 0, 3},
				java.util.Arrays.copyOfRange(b, o, o + 16));
		// Slot 6 is not migrating, so the target half of its record is all zeros.
		assertArrayEquals(new byte[8], java.util.Arrays.copyOfRange(b, o + 16 + 8, o + 32));

		RouteTable back = RouteTable.deserialize(b, 2000);
		assertEquals(BigInteger.valueOf(300), back.getVersion());
		assertTrue(back.getSlots()[5].isMigrating());
		assertEquals(3, back.getSlots()[5].getMigToDB());
		assertFalse(back.getSlots()[6].isMigrating());
		assertEquals(6, back.getSlots()[6].getDBIndex());
		// The migration target counts as a second master.
		assertEquals(2, back.getMasters().length);
		assertSame(back.getSlots()[RouteTable.getSlotIndex("key")], back.route("key"));
		assertSame(back.route("key"), back.route("key".getBytes("UTF8")));

		assertSame(RouteTable.EMPTY_ROUTE_TABLE, RouteTable.deserialize(new byte[20], 2000));
		assertTrue(RouteTable.EMPTY_ROUTE_TABLE.toString().endsWith(": []"));
		try {
			new RouteTable().serialize();
			fail();
		} catch (CorruptedRouteTableException e) {
		}
	}
}
