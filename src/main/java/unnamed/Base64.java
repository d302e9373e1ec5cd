/*
 * Converts bytes to and from Base64 text held as byte arrays, using two lookup tables that the
 * static initializer fills once before either method runs. Encoding packs each group of three
 * input bytes into four table characters and pads a short last group with '='. Decoding counts the
 * trailing '=' to size its output, then turns each group of four characters back into one to three
 * bytes.
 */
package unnamed;

 /**
  * Encodes raw bytes to the standard Base64 alphabet ('+' and '/', '=' padding) and decodes
  * them back.
  */
 public final class Base64
 {
	 /**
	  * Indexed directly by the character code, so only codes 0 to 254 can be looked up.
	  */
	 private static byte decodeTable[] = new byte[255];
	 private static byte encodeTable[] = new byte[64];
	 
	 
	 static
	 {
		 	 
		 int i, k;
 
		 // characters outside the alphabet keep the value -1
		 for (i = 0; i < 255; i++)
		 {
			 decodeTable[i] = -1;
		 }
 
		 // assigning decode values
		 for (i = 'Z'; i >= 'A'; i--)
		 {
			 decodeTable[i] = (byte)(i - 'A');
		 }
 
		 for (i = 'z'; i >= 'a'; i--)
		 {
			 decodeTable[i] = (byte)(i - 'a' + 26);
		 }
 
		 for (i = '9'; i >= '0'; i--)
		 {
			 decodeTable[i] = (byte)(i - '0' + 52);
		 }
 
		 decodeTable['+'] = 62;
		 decodeTable['/'] = 63;
		 
		 // assigning encode values
		 for (i = 0; i <= 25; i++)
			 encodeTable[i] = (byte)('A' + i);

		 for (i = 26, k = 0; i <= 51; i++, k++)
			 encodeTable[i] = (byte)('a' + k);

		 for (i = 52, k = 0; i <= 61; i++, k++)
			 encodeTable[i] = (byte)('0' + k);

		 encodeTable[62] = (byte)'+';
		 encodeTable[63] = (byte)'/';
	 }
 
	 public static byte[] encode(byte[] data)
	 {
		 // Each started group of three bytes yields four characters, e.g. 5 input bytes give
		 // ((5+2)/3)*4 = 8 output bytes; an empty array gives an empty result.
		 byte[]	encoded = new byte[((data.length + 2) / 3) * 4];
		 int	i, p = 0;

		 for (i = 0; i < data.length; i += 3, p += 4)
		 {
			 int	b0 = data[i] & 0xFF;
			 int	b1 = (i + 1 < data.length) ? data[i + 1] & 0xFF : 0;
			 int	b2 = (i + 2 < data.length) ? data[i + 2] & 0xFF : 0;

			 encoded[p]	= encodeTable[b0 >> 2];
			 encoded[p+1]	= encodeTable[((b0 & 0x03) << 4) | (b1 >> 4)];
			 // A missing second or third byte is read as 0 for the shared bit fields, then its
			 // output position becomes '='; with 5 input bytes the last group holds two real
			 // bytes, so only its final character is '='.
			 encoded[p+2]	= (i + 1 < data.length) ? encodeTable[((b1 & 0x0F) << 2) | (b2 >> 6)] : (byte)'=';
			 encoded[p+3]	= (i + 2 < data.length) ? encodeTable[b2 & 0x3F] : (byte)'=';
		 }

		 return encoded;
	 }

	 public static byte[] decode(byte[] base64Sequence)
	 {
		 byte	a1, a2, b1, b2;
		 int	i, p = 0, len;

		 if (base64Sequence.length == 0)
			 return new byte[0];
 
		 len = base64Sequence.length / 4;

		 int	newLength = base64Sequence.length;

		 // getting the size of the return
		 while (base64Sequence[newLength-1] == '=')
			 if (--newLength == 0)
				 return new byte[0];

		 // Output size is the unpadded character count minus one per group: 8 characters with one
		 // '=' give 7 - 2 = 5 bytes, which is three per full group and two for a group ending in
		 // one '='.
		 byte[]	decoded = new byte[newLength-len];
 
		 for (i = 0; i < len; i++, p += 4)
		 {
			 a1		= base64Sequence[p+2];
			 a2		= base64Sequence[p+3];
			 b1		=  decodeTable[base64Sequence[p]];
			 b2		=  decodeTable[base64Sequence[p+1]];
	 
			 // padding in the third position, a single byte is left
			 if (a1 == '=')
			 {
				 decoded[(i*3)]		= (byte)((b1 << 2) | (b2 >> 4));
			 }
			 // padding in the fourth position, two bytes are left
			 else if (a2 == '=')
			 {
				 a1			= decodeTable[base64Sequence[p + 2]];
				 decoded[(i*3)]		= (byte)((b1 << 2) | (b2 >> 4));
				 decoded[(i*3)+1]	= (byte)(((b2 & 0x0F) << 4) | ((a1 >> 2) & 0x0F));
			 }
			 else
			 {
				 byte	b3	= decodeTable[a1];
				 byte	b4	= decodeTable[a2];

				 decoded[(i*3)]		= (byte)((b1 << 2) | (b2 >> 4));
				 decoded[(i*3)+1]	= (byte)(((b2 & 0x0F) << 4) | ((b3 >> 2) & 0x0F));
				 decoded[(i*3)+2]	= (byte)((b3 << 6) | b4);
			 }
		 }
 
		 return decoded;
	 }
 }
