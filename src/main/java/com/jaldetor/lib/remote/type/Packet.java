/*
 * Builds and parses a framed binary packet. The first two bytes carry a 2-bit type and a 14-bit
 * total length, followed by a type-specific body and a little-endian CRC-16 over every byte before
 * it. The createCommand, createData, createResponse and createHeartbeat factories fill the fields
 * and compute the CRC up front, and toBytes later lays those fields out as bytes. parseStream and
 * parse2 run the reverse path, checking size, type and CRC in that order before filling fields.
 * The parsers report failure through the error field rather than by throwing, so callers check
 * isOk or getError on the returned packet.
 */
package com.jaldetor.lib.remote.type;

import com.jaldetor.lib.util2.ByteUtil;
import com.jaldetor.lib.util2.Crc16;
import com.jaldetor.lib.util.LogUtil;

import java.util.Arrays;

public class Packet {
  private static final String TAG = Packet.class.getSimpleName();
  private static final boolean DEBUG = false;

  private static final int CRC_SIZE = 2;
  /**
   * Smallest possible frame: two header bytes plus the two CRC bytes, which is exactly the size of
   * a heartbeat.
   */
  private static final int MIN_SIZE = 2 + CRC_SIZE;

  /**
   * The length field has 6 bits in byte 0 and 8 bits in byte 1, 14 bits in all, so an encodable
   * length is at most 16383, one below this value.
   */
  public static final int MAX_SIZE = 16384;

  private int type;
  /**
   * Total frame length in bytes, header and CRC included, as encoded into the first two bytes.
   */
  private int length;
  private int cmd;
  private int previousType;
  private int previousCmd;
  /**
   * Status code of a response; only its low 6 bits survive encoding into the status byte.
   */
  private int result;
  private byte[] params;
  private byte[] data;
  /**
   * CRC over every frame byte before the last two; toBytes writes it low byte first.
   */
  private short crc;
  // 0 on success, otherwise an error code
  private int error = 1;

  public static final int UNKNOWN_TYPE = -1;
  /**
   * Values 0 to 3 are the two top bits of byte 0: heartbeat 0x00, command 0x40, data 0x80,
   * response 0xC0.
   */
  public static final int TYPE_HEARTBEAT = 0;
  public static final int TYPE_COMMAND = 1;
  public static final int TYPE_DATA = 2;
  public static final int TYPE_RESPONSE = 3;

  /**
   * Returns null when RemoteCommand rejects the command. Otherwise the length is header(2) +
   * cmd(1) + params + CRC(2), so a command with 3 param bytes has length 8.
   */
  public static Packet createCommand(int cmd, byte[] params) {
    if (!RemoteCommand.isAnyValidType(cmd)) {
      LogUtil.log(0, DEBUG, TAG, "Invalid cmd!");
      return null;
    }

    Packet parsedPacket = new Packet();

    parsedPacket.type = TYPE_COMMAND;
    parsedPacket.length = MIN_SIZE + 1;

    if (params != null) {
      parsedPacket.length += params.length;
    }

    // The CRC runs over the exact header and command bytes that toBytes will emit, then over the
    // params, so both places must encode the length the same way.
    byte[] buffer = new byte[3];

    // Length 100 splits as 100 & 0x3F = 0x24 in byte 0 (0x64 once the 0x40 type bits are added)
    // and 100 >> 6 = 1 in byte 1.
    buffer[0] = (byte) ((0x40) | (parsedPacket.length & 0x3F));
    buffer[1] = (byte) ((parsedPacket.length >> 6) & 0xFF);
    buffer[2] = (byte) cmd;
    parsedPacket.cmd = cmd;

    short crc = Crc16.compute(buffer, 0, buffer.length);

    if (params != null) {
      crc = Crc16.update(crc, params, 0, params.length);
      // The caller's array is stored as is, so changing it later changes toBytes output but not
      // the CRC already computed.
      parsedPacket.params = params;
    }

    parsedPacket.crc = crc;

    // The packet only becomes OK here; until a factory or parser sets 0, the initial error value
    // marks it failed.
    parsedPacket.error = 0;

    LogUtil.log(3, DEBUG, TAG, "packet(" +
        "type=" + parsedPacket.type +
        ", length=" + parsedPacket.length +
        ", cmd=" + parsedPacket.cmd +
        ", params=" + ByteUtil.toSpacedHex(parsedPacket.params) + "" +
        String.format("", parsedPacket.crc));

    return parsedPacket;
  }

  /**
   * Copies the buffer's bytes with peek, parses one frame from their start, and calls discard only
   * once the whole declared frame is present. Empty, short or wrongly typed input returns without
   * discarding, so the caller can retry once more bytes arrive.
   */
  public static Packet parseStream(StreamBuffer buffer) {
    Packet parsedPacket = new Packet();

    if (buffer == null) {
      LogUtil.log(0, DEBUG, TAG, "parse() stream(null)");
      parsedPacket.error = 10;
      return parsedPacket;
    }

    int count = buffer.getCount();
    byte[] stream = null;

    if (count > 0) {
      stream = new byte[count];
      buffer.peek(stream);
    }

    LogUtil.log(3, DEBUG, TAG, "parse() stream length=" + count);

    // An empty buffer is reported like a null one, with error 10.
    if (count <= 0) {
      parsedPacket.error = 10;
      return parsedPacket;
    }

    // Fewer than 4 bytes cannot hold a header and a CRC; error 16 is reused below when the
    // declared length exceeds what has arrived.
    if (count < MIN_SIZE) {
      LogUtil.log(1, DEBUG, TAG, "Insufficent stream size(" + count + ")!");
      parsedPacket.error = 16;
      return parsedPacket;
    }

    // Masking after the shift drops the sign bits a negative byte brings, so byte 0xC5 yields 3,
    // not -1.
    int type = (int) ((stream[0] >> 6) & 0x03);

    if (!isValidType(type)) {
      LogUtil.log(0, DEBUG, TAG, "Invalid packet type(" + type + ")!");
      parsedPacket.error = 12;
      return parsedPacket;
    }

    // Reassembles the 14-bit length from both bytes: 0x48 0x00 gives 8, and 0x64 0x01 gives 64 +
    // 36 = 100.
    int bodySize = (((stream[1] & 0xFF) << 6) | (stream[0] & 0x3F));

    if (count < bodySize) {
      LogUtil.log(0, DEBUG, TAG, "Insufficent stream size(" +
          count + " < " + bodySize + ")!");
      parsedPacket.error = 16;
      return parsedPacket;
    }

    short crc;

    try {
      // The CRC sits in the last two bytes of the declared frame; any bytes past bodySize belong
      // to the next frame and are left alone.
      crc = ByteUtil.readShortLE(stream, (bodySize - CRC_SIZE));
    } catch (Exception e) {
      LogUtil.log(0, DEBUG, TAG, "Failed to get CRC!");
      // A frame whose CRC cannot be read or does not match is dropped by its declared length, so
      // the next parse starts right after it.
      buffer.discard(bodySize);
      parsedPacket.error = 11;
      return parsedPacket;
    }

    // Recomputes the CRC from byte 0 up to the stored CRC, header included.
    short newCrc = Crc16.compute(stream, 0, (bodySize - CRC_SIZE));

    if (crc != newCrc) {
      LogUtil.log(0, DEBUG, TAG, "CRC is mismatch! (" + crc + ", " + newCrc + ")");
      buffer.discard(bodySize);
      parsedPacket.error = 11;
      return parsedPacket;
    }

    parsedPacket.crc = crc;
    parsedPacket.type = type;
    parsedPacket.length = bodySize;
    parsedPacket.error = 0;

    if (type == TYPE_COMMAND) {
      // The cast keeps the byte's sign, so command bytes 0x80 to 0xFF come back as -128 to -1.
      parsedPacket.cmd = (int) stream[2];

      // Params exist only when the length exceeds 5; for example, length 8 yields bytes 3 to 5.
      if (bodySize > (MIN_SIZE + 1)) { // LENGTH(2) + CMD(1) + PARAMS
        parsedPacket.params = Arrays.copyOfRange(stream, 3, bodySize - CRC_SIZE);
      }
    } else if (type == TYPE_DATA) {
      if (bodySize > MIN_SIZE) { // LENGTH(2) + DATA
        parsedPacket.data = Arrays.copyOfRange(stream, 2, bodySize - CRC_SIZE);
      }
    } else if (type == TYPE_RESPONSE) {
      // A response longer than 5 bytes is read as status, previous cmd and data; length 6 gives an
      // empty data array rather than null.
      if (bodySize > (MIN_SIZE + 1)) { // LENGTH(2) + RESULT(1) + PREV_CMD(1) DATA
        parsedPacket.previousType = (int) ((stream[2] >> 6) & 0x03);
        parsedPacket.result = (int) (stream[2] & 0x3F);
        parsedPacket.previousCmd = (int) stream[3];
        parsedPacket.data = Arrays.copyOfRange(stream, 4, bodySize - CRC_SIZE);
      } else if (bodySize == (MIN_SIZE + 1)) { // LENGTH(2) + RESULT(1)
        parsedPacket.previousType = (int) ((stream[2] >> 6) & 0x03);
        parsedPacket.result = (int) (stream[2] & 0x3F);
      } else {
        // A response shorter than 5 bytes has no status byte; error 13 is set here, yet the frame
        // is still discarded below.
        LogUtil.log(0, DEBUG, TAG, "Packet length mismatch!");
        parsedPacket.error = 13;
      }
    } else if (type == TYPE_HEARTBEAT) {
      LogUtil.log(3, DEBUG, TAG, "Heart beat packet.");
    } else {
      LogUtil.log(0, DEBUG, TAG, "Unsupported packet type!");
      parsedPacket.error = 12;
    }

    // Reached on every path past the CRC check, error 13 included, so exactly one frame is
    // consumed per matching CRC.
    buffer.discard(bodySize);

    return parsedPacket;
  }

  /**
   * Returns null on null input; an empty array gives a 4-byte frame with no payload.
   */
  public static Packet createData(byte[] stream) {
    if (stream != null) {
      LogUtil.log(3, DEBUG, TAG, "pack() stream(" + stream.length + ", " +
          ByteUtil.toSpacedHex(stream) + ")");
    } else {
      LogUtil.log(0, DEBUG, TAG, "pack() stream(null)");
    }

    if (stream == null) {
      return null;
    }

    Packet packet = new Packet();

    packet.type = TYPE_DATA;

    packet.length = MIN_SIZE + stream.length;

    packet.data = stream;

    // Builds the same two header bytes that toBytes writes for a data frame (0x80 type bits), so
    // the CRC covers the header, then the payload.
    short crc = Crc16.compute(new byte[] {(byte) ((0x80) | (packet.length & 0x3F)), (byte) ((packet.length >> 6) & 0xFF)}, 0, CRC_SIZE);

    crc = Crc16.update(crc, stream, 0, stream.length);

    packet.crc = crc;

    packet.error = 0;

    LogUtil.log(3, DEBUG, TAG, "packet(" +
        "type=" + packet.type +
        ", length=" + packet.length +
        ", data=" + ByteUtil.toSpacedHex(packet.data) + "" +
        String.format("", packet.crc));

    return packet;
  }

  /**
   * When the answered packet was a command, the body is the status byte, the previous cmd and the
   * data. For any other previous type, the length counts only the status byte.
   */
  public static Packet createResponse(int prevType, int prevCmd, int result, byte[] data) {
    Packet parsedPacket = new Packet();

    parsedPacket.type = TYPE_RESPONSE;
    parsedPacket.previousType = prevType;

    if (prevType == TYPE_COMMAND) {
      parsedPacket.length = MIN_SIZE + 2;

      if (data != null) {
        parsedPacket.length += data.length;
      }
    } else {
      parsedPacket.length = MIN_SIZE + 1;
    }

    parsedPacket.result = result;
    parsedPacket.previousCmd = prevCmd;

    byte[] header = new byte[2];

    header[0] = (byte) ((0xC0) | (parsedPacket.length & 0x3F));
    header[1] = (byte) ((parsedPacket.length >> 6) & 0xFF);

    byte[] body;

    if (prevType == TYPE_COMMAND) {
      // The status byte packs prevType into the top two bits and result into the low six; prevType
      // 1 with result 5 gives 0x45.
      body = new byte[] {(byte) (((prevType << 6) & 0xC0) | (result & 0x3F)), (byte) prevCmd};
    } else {
      body = new byte[] {(byte) (((prevType << 6) & 0xC0) | (result & 0x3F))};
    }

    // The CRC covers the header, then the body, then the data when it is non-empty.
    short crc = Crc16.update(Crc16.compute(header, 0, header.length), body, 0, body.length);

    if ((data != null) && (data.length > 0)) {
      parsedPacket.data = data;
      crc = Crc16.update(crc, data, 0, data.length);
    }

    parsedPacket.crc = crc;

    parsedPacket.error = 0;

    LogUtil.log(3, DEBUG, TAG, "packet(" +
        "type=" + parsedPacket.type +
        ", length=" + parsedPacket.length +
        ", result=" + parsedPacket.result +
        ", previousCmd=" + parsedPacket.previousCmd +
        ", data=" + ByteUtil.toSpacedHex(parsedPacket.data) + "" +
        String.format("", parsedPacket.crc));

    return parsedPacket;
  }

  /**
   * Accepts exactly the four type codes 0 to 3.
   */
  public static boolean isValidType(int type) {
    if (type == TYPE_COMMAND) {
      return true;
    } else if (type == TYPE_DATA) {
      return true;
    } else if (type == TYPE_RESPONSE) {
      return true;
    } else if (type == TYPE_HEARTBEAT) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Same checks and field layout as parseStream, but on a plain array with no buffer to consume.
   * Trailing bytes past the declared length are ignored, and a CRC failure just returns error 11.
   */
  public static Packet parse2(byte[] stream) {
    Packet parsedPacket = new Packet();

    if (stream != null) {
      LogUtil.log(3, DEBUG, TAG, "parse() stream length=" + stream.length);
    } else {
      LogUtil.log(0, DEBUG, TAG, "parse() stream(null)");
    }

    if (stream == null) {
      parsedPacket.error = 10;
      return parsedPacket;
    }

    int count = stream.length;

    if (count < MIN_SIZE) {
      LogUtil.log(0, DEBUG, TAG, "Insufficent stream size(" + count + ")!");
      parsedPacket.error = 16;
      return parsedPacket;
    }

    int type = (int) ((stream[0] >> 6) & 0x03);

    if (!isValidType(type)) {
      LogUtil.log(0, DEBUG, TAG, "Invalid packet type(" + type + ")!");
      parsedPacket.error = 12;
      return parsedPacket;
    }

    int bodySize = (((stream[1] & 0xFF) << 6) | (stream[0] & 0x3F));

    if (count < bodySize) {
      LogUtil.log(0, DEBUG, TAG, "Insufficent stream size("
          + count + " < " + bodySize + ")!");
      parsedPacket.error = 16;
      return parsedPacket;
    }

    short crc;

    try {
      crc = ByteUtil.readShortLE(stream, (bodySize - CRC_SIZE));
    } catch (Exception e) {
      LogUtil.log(0, DEBUG, TAG, "Failed to get CRC!");
      parsedPacket.error = 11;
      return parsedPacket;
    }

    short newCrc = Crc16.compute(stream, 0, (bodySize - CRC_SIZE));

    if (crc != newCrc) {
      LogUtil.log(0, DEBUG, TAG, "CRC is mismatch! (" + crc + ", " + newCrc + ")");
      parsedPacket.error = 11;
      return parsedPacket;
    }

    parsedPacket.crc = crc;
    parsedPacket.type = type;
    parsedPacket.length = bodySize;
    parsedPacket.error = 0;

    if (type == TYPE_COMMAND) {
      parsedPacket.cmd = (int) stream[2];

      if (bodySize > (MIN_SIZE + 1)) { // LENGTH(2) + CMD(1) + PARAMS
        parsedPacket.params = Arrays.copyOfRange(stream, 3, bodySize - CRC_SIZE);
      }
    } else if (type == TYPE_DATA) {
      if (bodySize > MIN_SIZE) { // LENGTH(2) + DATA
        parsedPacket.data = Arrays.copyOfRange(stream, 2, bodySize - CRC_SIZE);
      }
    } else if (type == TYPE_RESPONSE) {
      if (bodySize > (MIN_SIZE + 1)) { // LENGTH(2) + RESULT(1) + PREV_CMD(1) DATA
        // 3 & (b >> 6) yields the same two bits as the masked form used in parseStream.
        parsedPacket.previousType = 3 & (stream[2] >> 6);
        parsedPacket.result = (int) (stream[2] & 0x3F);
        parsedPacket.previousCmd = (int) stream[3];
        parsedPacket.data = Arrays.copyOfRange(stream, 4, bodySize - CRC_SIZE);
      } else if (bodySize == (MIN_SIZE + 1)) { // LENGTH(2) + RESULT(1)
        parsedPacket.previousType = 3 & (stream[2] >> 6);
        parsedPacket.result = (int) (stream[2] & 0x3F);
      } else {
        LogUtil.log(0, DEBUG, TAG, "Packet length mismatch!");
        parsedPacket.error = 13;
      }
    } else if (type == TYPE_HEARTBEAT) {
      LogUtil.log(3, DEBUG, TAG, "Heart beat packet.");
    } else {
      LogUtil.log(0, DEBUG, TAG, "Unsupported packet type!");
      parsedPacket.error = 12;
    }

    return parsedPacket;
  }

  /**
   * A heartbeat is the bare 4-byte minimum frame: header 0x04 0x00 with zero type bits, followed
   * by its CRC.
   */
  public static Packet createHeartbeat() {
    Packet heartbeat = new Packet();

    heartbeat.type = TYPE_HEARTBEAT;
    heartbeat.length = MIN_SIZE;

    short crc = Crc16.compute(new byte[] {(byte) (heartbeat.length & 0x3F), (byte) ((heartbeat.length >> 6) & 0xFF)}, 0, CRC_SIZE);

    heartbeat.crc = crc;

    heartbeat.error = 0;

    LogUtil.log(3, DEBUG, TAG, "packet(" +
        "type=" + heartbeat.type +
        ", length=" + heartbeat.length +
        String.format("", heartbeat.crc));

    return heartbeat;
  }

  public int getCmd() {
    return cmd;
  }

  public short getCrc() {
    return crc;
  }

  public byte[] getData() {
    return data;
  }

  public int getError() {
    return error;
  }

  public boolean isCommand() {
    return type == TYPE_COMMAND;
  }

  public boolean isDataPacket() {
    return type == TYPE_DATA;
  }

  public boolean isHeartbeat() {
    return type == TYPE_HEARTBEAT;
  }

  public boolean isResponse() {
    return type == TYPE_RESPONSE;
  }

  public boolean isOk() {
    return error == 0;
  }

  public int getLength() {
    return length;
  }

  /**
   * Returns null when length is 0, as in a packet from a parse that failed before its fields were
   * filled. Otherwise allocates exactly length bytes and writes header, body and CRC at fixed
   * offsets, so length must match the body size.
   */
  public byte[] toBytes() {
    byte[] packetStream = null;

    if (length != 0) {
      packetStream = new byte[length];
    } else {
      LogUtil.log(0, DEBUG, TAG, "Pakcet length is zero!");
      return null;
    }

    if (type == TYPE_COMMAND) {
      packetStream[0] = (byte) ((0x40) | (length & 0x3F));
      packetStream[1] = (byte) ((length >> 6) & 0xFF);
      packetStream[2] = (byte) cmd;

      if (params != null) {
        System.arraycopy(params, 0, packetStream, 3, params.length);
      }
    } else if (type == TYPE_DATA) {
      packetStream[0] = (byte) ((0x80) | (length & 0x3F));
      packetStream[1] = (byte) ((length >> 6) & 0xFF);

      if (data != null) {
        System.arraycopy(data, 0, packetStream, 2, data.length);
      }
    } else if (type == TYPE_RESPONSE) {
      packetStream[0] = (byte) ((0xC0) | (length & 0x3F));
      packetStream[1] = (byte) ((length >> 6) & 0xFF);

      // Only previous types command and data get a status byte here, and the previous cmd and data
      // follow only for a command.
      if (previousType == TYPE_COMMAND) {
        packetStream[2] = (byte) (((previousType << 6) & 0xC0) | (result & 0x3F));
        packetStream[3] = (byte) previousCmd;

        if (data != null && data.length > 0) {
          System.arraycopy(data, 0, packetStream, 4, data.length);
        }
      } else if (previousType == TYPE_DATA) {
        packetStream[2] = (byte) (((previousType << 6) & 0xC0) | (result & 0x3F));
      }
    } else if (type == TYPE_HEARTBEAT) {
      packetStream[0] = (byte) (0x00 | (length & 0x3F));
      packetStream[1] = (byte) ((length >> 6) & 0xFF);
    } else {
      LogUtil.log(0, DEBUG, TAG, "Unsupported packet type!");
      return null;
    }

    // The CRC fills the final two bytes, low byte first, the same position the parsers read it
    // from.
    packetStream[length - 2] = (byte) (crc & 0xFF);
    packetStream[length - 1] = (byte) ((crc >> 8) & 0xFF);

    LogUtil.log(3, DEBUG, TAG, "packet: " + ByteUtil.toSpacedHex(packetStream));

    return packetStream;
  }

  public byte[] getParams() {
    return params;
  }

  public int getPreviousCmd() {
    return previousCmd;
  }

  public int getPreviousType() {
    return previousType;
  }

  public int getResult() {
    return result;
  }

  public int getType() {
    return type;
  }

  /**
   * A heartbeat falls into the final branch, since only command, data and response have their own.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    String suffix = "";

    builder.append("[packet] type=").append(type);

    if (type == TYPE_COMMAND) {
      builder.append(", cmd=").append(cmd).append(", params=").append(ByteUtil.toSpacedHex(params)).append("");
      suffix = String.format("", crc);
    } else if (type == TYPE_DATA) {
      builder.append(", data=").append(ByteUtil.toSpacedHex(data)).append("");
      suffix = String.format("", crc);
    } else if (type == TYPE_RESPONSE) {
      builder.append(", result=").append(result)
          .append(", previous type=").append(previousType)
          .append(", previous cmd=").append(previousCmd)
          .append(", data=").append(ByteUtil.toSpacedHex(data)).append("");
      suffix = String.format("", crc);
    } else {
      suffix = "[unkown packet type]";
    }

    builder.append(suffix);
    builder.append(", error=").append(error);
    return builder.toString();
  }
}
