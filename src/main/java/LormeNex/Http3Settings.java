/*
 * Models an HTTP/3 SETTINGS frame (type 4) that carries the field section size limit and the two
 * QPACK limits. encodePayload writes each setting as a variable-length integer id followed by its
 * value. decodePayload reads such pairs until the payload ends.
 */
package LormeNex;

class Http3Settings extends Http3Frame
{
  /**
   * -1 marks the limit as unset, so encodePayload leaves it out. There is no setter, so only
   * decodePayload changes it.
   */
  private long maxFieldSectionSize = -1L;
  private long maxTableCapacity = 0L;
  /**
   * Defaults to 10 blocked streams. Because this is above zero, encodePayload writes it even when
   * no setter is called.
   */
  private long maxBlockedStreams = 10L;

  public Http3Settings() {
    frameType = 4L;
  }

  public long getMaxFieldSectionSize() {
    return maxFieldSectionSize;
  }

  public long getMaxTableCapacity() {
    return maxTableCapacity;
  }

  public void setMaxTableCapacity(long maxTableCapacity) {
    this.maxTableCapacity = maxTableCapacity;
  }

  public long getMaxBlockedStreams() {
    return maxBlockedStreams;
  }

  public void setMaxBlockedStreams(long maxBlockedStreams) {
    this.maxBlockedStreams = maxBlockedStreams;
  }

  @Override
  protected void encodePayload()
  {
    VarIntBuffer buffer = new VarIntBuffer();
    // A size of zero is still sent, while the QPACK settings are left out when they are zero.
    if (maxFieldSectionSize >= 0L) {
      buffer.writeVarInt(6L);
      buffer.writeVarInt(maxFieldSectionSize);
    }
    if (maxTableCapacity > 0L) {
      buffer.writeVarInt(1L);
      buffer.writeVarInt(maxTableCapacity);
    }
    if (maxBlockedStreams > 0L) {
      buffer.writeVarInt(7L);
      buffer.writeVarInt(maxBlockedStreams);
    }
    setPayload(buffer.toBytes());
  }

  @Override
  protected void decodePayload() {
    VarIntBuffer buffer = new VarIntBuffer(payload);
    while (buffer.hasRemaining()) {
    // The value of an unknown id is still read so that the next pair stays aligned. If an id
    // repeats, the last value wins.
    long id = buffer.readVarInt();
    if (id == 6L)
      maxFieldSectionSize = buffer.readVarInt();
    else if (id == 1L)
      maxTableCapacity = buffer.readVarInt();
    else if (id == 7L) {
      maxBlockedStreams = buffer.readVarInt();
    }
    else
      buffer.readVarInt();
    }
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("[Http3.Settings] Length(" + payload.length + "), MaxFieldSectionSize(" + maxFieldSectionSize + "), ");
    builder.append("QPackMaxTableCapacity(" + maxTableCapacity + "), QPackMaxBlockedStreams(" + maxBlockedStreams + ")");
    return builder.toString();
  }
}
