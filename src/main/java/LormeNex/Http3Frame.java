package LormeNex;

import java.util.Arrays;

/**
 * An HTTP/3 frame: a variable-length type, a variable-length payload length and the payload.
 */
abstract class Http3Frame {
	protected long frameType;
	protected byte[] payload = new byte[0];

	void setPayload(byte[] payload) {
		this.payload = payload;
	}

	protected abstract void encodePayload();

	protected abstract void decodePayload();

	/**
	 * The frame's bytes, its payload encoded first.
	 */
	byte[] encode() {
		encodePayload();
		VarIntBuffer header = new VarIntBuffer();
		header.writeVarInt(frameType);
		header.writeVarInt(payload.length);
		byte[] head = header.toBytes();
		byte[] frame = Arrays.copyOf(head, head.length + payload.length);
		System.arraycopy(payload, 0, frame, head.length, payload.length);
		return frame;
	}

	/**
	 * Reads the type, length and payload from the bytes of a frame, then decodes the payload.
	 */
	void decode(byte[] frame) {
		VarIntBuffer reader = new VarIntBuffer(frame);
		frameType = reader.readVarInt();
		int length = (int) reader.readVarInt();
		int start = reader.getPosition();
		setPayload(Arrays.copyOfRange(frame, start, start + length));
		decodePayload();
	}
}
