/*
 * Writes QUIC variable-length integers into a growing byte stream or reads them from a fixed
 * array; the no-argument constructor makes a writer, the array constructor a reader whose position
 * advances by each integer's length.
 */
package LormeNex;

import java.io.ByteArrayOutputStream;

/**
 * QUIC variable-length integers: 1, 2, 4 or 8 bytes, big-endian, the two high bits of the first
 * byte giving the length.
 */
class VarIntBuffer {
	private final ByteArrayOutputStream out;
	private final byte[] data;
	private int position;

	VarIntBuffer() {
		this.out = new ByteArrayOutputStream();
		this.data = null;
	}

	VarIntBuffer(byte[] data) {
		this.out = null;
		this.data = data;
	}

	void writeVarInt(long value) {
		if (value < 0 || value > 0x3FFFFFFFFFFFFFFFL)
			throw new IllegalArgumentException("Value out of range for a variable-length integer: " + value);
		int length = value < 0x40 ? 1 : value < 0x4000 ? 2 : value < 0x40000000L ? 4 : 8;
		long prefix = length == 1 ? 0 : length == 2 ? 1 : length == 4 ? 2 : 3;
		// For 64: length 2 and prefix 1 shifted to bit 14 give 0x4040, written as the bytes 0x40
		// 0x40.
		value |= prefix << (length * 8 - 2);
		for (int i = length - 1; i >= 0; i--)
			out.write((int) (value >>> (i * 8)) & 0xFF);
	}

	long readVarInt() {
		int first = data[position] & 0xFF;
		// The top two bits select 1, 2, 4 or 8 bytes; a first byte of 0x40 gives 1 << 1 = 2.
		int length = 1 << (first >>> 6);
		long value = first & 0x3F;
		for (int i = 1; i < length; i++)
			value = (value << 8) | (data[position + i] & 0xFF);
		position += length;
		return value;
	}

	boolean hasRemaining() {
		return data != null && position < data.length;
	}

	int getPosition() {
		return position;
	}

	byte[] toBytes() {
		return out.toByteArray();
	}
}
