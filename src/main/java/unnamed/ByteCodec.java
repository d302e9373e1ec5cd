package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Converts strings to byte arrays padded to 8 byte boundaries, and byte arrays
 * to hex strings with exactly two hex digits per byte.
 */
public final class ByteCodec {
  public static byte[] toBytes(String data) {
    try {
      // Null as encoding marks the default platform encoding path.
      return decodeString(data, null);
    } catch (UnsupportedEncodingException e) {
      // Should not occur since we're using the default encoding
      throw new RuntimeException("ByteEncodings: ASSERT");
    }
  }

  private static byte[] decodeString(String data, String knownEncoding)
      throws UnsupportedEncodingException {
    // Null or empty input yields null, not an empty array.
    if (data == null || data.length() == 0) {
      return null;
    }

    // Hex strings have the prefix and an even number of digits.
    if (data.toLowerCase().startsWith("#0x") && (data.length() + 1) % 2 == 0) {
      // Harvest overall length. It needs to be 8 byte aligned.
      String realData = data.substring(3, data.length());
      int length = realData.length();
      // 8 hex digits is four bytes, so hex input is aligned to 4-byte multiples, not 8.
      if (length % 8 != 0) {
        throw new RuntimeException("Hex encoded byte data must be manually padded to 8 byte boundaries");
      }

      // Convert.
      byte[] buf = new byte[(length / 2)];
      try {
        for (int i = 0; i < buf.length; i++) {
          byte b1 = Byte.parseByte(realData.substring(i * 2, (i * 2) + 1), 16);
          byte b2 = Byte.parseByte(realData.substring((i * 2) + 1, (i * 2) + 2), 16);
          // Two nibbles form one byte, high first, e.g. "a5" gives 0xA5.
          buf[i] = (byte) (b2 | (b1 << 4));
        }
        return buf;
      } catch (NumberFormatException e) {
        throw new RuntimeException(
            "Specified hex string '" + realData + "' contains invalid hex chars");
      }
    } else {
      // Plain string, pad to a multiple of 8 characters.
      if (data.length() % 8 != 0) {
        // Rounds up to the next multiple of 8, e.g. 13 chars become 16; padding is NUL characters.
        int actualLenByLength = (data.length()/8+1)<<3;
        StringBuffer buf = new StringBuffer(actualLenByLength);
        buf.append(data);
        buf.setLength(actualLenByLength);
        data = buf.toString();
      }
      return data.getBytes();
    }
  }

  public static String toHex(byte[] bytes) {
    // 2 hex digits per byte.
    StringBuffer hex = new StringBuffer(bytes.length << 1);
    for (int i = 0; i < bytes.length; i++) {
      // Two toHexString calls on nibbles keep a leading zero, e.g. 0x05 becomes "05".
      hex.append(Integer.toHexString((bytes[i] & 0xF0) >>> 4));
      hex.append(Integer.toHexString(bytes[i] & 0x0F));
    }
    return hex.toString();
  }
}
