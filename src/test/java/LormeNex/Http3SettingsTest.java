/*
 * Checks that Http3Settings survives encode and decode, including a hand-built frame with an
 * unknown setting, and that VarIntBuffer picks the expected length at each size boundary.
 */
package LormeNex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class Http3SettingsTest {
	@Test
	void framesRoundTripEverySetting() {
		Http3Settings sent = new Http3Settings();
		sent.setMaxTableCapacity(4096);
		sent.setMaxBlockedStreams(16);
		Http3Settings got = new Http3Settings();
		got.decode(sent.encode());
		assertEquals(4096, got.getMaxTableCapacity());
		assertEquals(16, got.getMaxBlockedStreams());
		// The sender never set the field section size, so after decoding it keeps -1.
		assertEquals(-1, got.getMaxFieldSectionSize());

		// Field section size 100, an unknown setting 33 = 5, then capacity 50 and 3 blocked streams.
		got.decode(new byte[] { 4, 9, 6, 0x40, 100, 33, 5, 1, 50, 7, 3 });
		assertEquals(100, got.getMaxFieldSectionSize());
		assertEquals(50, got.getMaxTableCapacity());
		assertEquals(3, got.getMaxBlockedStreams());
		assertTrue(got.toString().contains("MaxFieldSectionSize(100)"));

		Http3Settings defaults = new Http3Settings();
		defaults.setMaxBlockedStreams(0);
		got = new Http3Settings();
		got.decode(defaults.encode());
		// A sender whose blocked streams was set to 0 still leaves a fresh receiver at 10 blocked
		// streams, with capacity 0.
		assertEquals(0, got.getMaxTableCapacity());
		assertEquals(10, got.getMaxBlockedStreams());
		ResultCache.clear();
	}

	@Test
	void varIntsTakeTheirLengths() {
		// Each pair is the largest value of one length and the smallest of the next; the last is
		// the writer's maximum, 0x3FFFFFFFFFFFFFFF.
		long[] values = { 63, 64, 16383, 16384, 1073741823, 1073741824, (1L << 62) - 1 };
		int[] lengths = { 1, 2, 2, 4, 4, 8, 8 };
		for (int i = 0; i < values.length; i++) {
			VarIntBuffer writer = new VarIntBuffer();
			writer.writeVarInt(values[i]);
			byte[] bytes = writer.toBytes();
			assertEquals(lengths[i], bytes.length, "length of " + values[i]);
			assertEquals(values[i], new VarIntBuffer(bytes).readVarInt());
		}
		VarIntBuffer writer = new VarIntBuffer();
		writer.writeVarInt(37);
		assertArrayEquals(new byte[] { 37 }, writer.toBytes());
	}
}
