/*
 * Decrypts 8-byte blocks with a 16-round Feistel network. The first constructor builds four shared
 * 1024-entry lookup tables, and setKey expands 8 key bytes into sixteen rows of three 20-bit
 * words. decryptBlocks passes each block through roundFunction, which keys one half with a row and
 * ORs four table lookups. Key rows are all zero until setKey runs.
 */
package unnamed;

public final class BlockCipher {
	
	private int rounds;
	private int blocks;
	private int[][] roundKeys;
	private static int[][] tables;
	private static boolean initialized = false;
	private static final int[][] rotationTable = {{0x14d, 0x139, 0x1f9, 0x171}, {0x17b, 0x177, 0x13f, 0x187}, {0x169, 0x1bd, 0x1c3, 0x18d}, {0x18d, 0x1a9, 0x18b, 0x1f9}};
	private static final int[][] maskTable = {{0x83, 0x85, 0x9b, 0xcd}, {0xcc, 0xa7, 0xad, 0x41}, {0x4b, 0x2e, 0xd4, 0x33}, {0xea, 0xcb, 0x2e, 0x04}};
	private static final int[] bitTable = {0x1, 0x80, 0x400, 0x2000, 0x80000, 0x200000, 0x1000000, 0x40000000, 0x8, 0x20, 0x100, 0x4000, 0x10000, 0x800000, 0x4000000, 0x20000000, 0x4, 0x10, 0x200, 0x8000, 0x20000, 0x400000, 0x8000000, 0x10000000, 0x2, 0x40, 0x800, 0x1000, 0x40000, 0x100000, 0x2000000, 0x80000000};
	private static final int[] shiftIndex = {0, 1, 2, 3, 2, 1, 3, 0, 1, 3, 2, 0, 3, 1, 0, 2};
	
	/**
	 * Carry-less product in GF(2^8): each set bit of b XORs in the shifted a, which is reduced by
	 * m once it reaches 9 bits.
	 */
	private static int gfMultiply(int a, int b, final int m) {
		int p = 0;
		
		while (b != 0) {
			if ((b & 1) != 0) {
				p ^= a;
			}
			
			a <<= 1;
			b >>>= 1;
			
			if (a >= 0x100) {
				a ^= m;
			}
		}
		
		return p;
	}
	
	/**
	 * Returns a·(a³)², the seventh power of a under modulus m; zero gives zero.
	 */
	private int gfInverse(final int a, final int m) {
		if (a == 0) {
			return 0;
		} else {
			final int square = BlockCipher.gfMultiply(a, a, m);
			final int x51 = BlockCipher.gfMultiply(a, square, m);
			final int x255 = BlockCipher.gfMultiply(a, BlockCipher.gfMultiply(x51, x51, m), m);
			
			return x255;
		}
	}
	
	/**
	 * Input bit i sets bitTable[i], so input 0b11 gives 0x81.
	 */
	private static int bitsToMask(int bits) {
		int n = 0;
		int offset = 0;
		
		while (bits != 0) {
			if ((bits & 1) != 0) {
				n |= BlockCipher.bitTable[offset];
			}
			
			++offset;
			bits >>>= 1;
		}
		
		return n;
	}
	
	private void initTables() {
		// The tables are static and built by the first constructor, under the class lock.
		BlockCipher.tables = new int[4][1024];
		
		for (int i = 0; i < 1024; ++i) {
			// k is bits 1–8, and j joins bit 0 (low) and bit 9 (high); for i = 0x203, k is 1 and j
			// is 3.
			final int k = (i >>> 1) & 0xFF;
			final int j = (i & 1) | ((i & 0x200) >>> 8);
			int x;
			
			// The four byte lanes map through distinct bitTable bits, so the tables set disjoint
			// output bits.
			x = this.gfInverse(k ^ BlockCipher.maskTable[0][j], BlockCipher.rotationTable[0][j]) << 24;
			BlockCipher.tables[0][i] = BlockCipher.bitsToMask(x);
			
			x = this.gfInverse(k ^ BlockCipher.maskTable[1][j], BlockCipher.rotationTable[1][j]) << 16;
			BlockCipher.tables[1][i] = BlockCipher.bitsToMask(x);
			
			x = this.gfInverse(k ^ BlockCipher.maskTable[2][j], BlockCipher.rotationTable[2][j]) << 8;
			BlockCipher.tables[2][i] = BlockCipher.bitsToMask(x);
			
			x = this.gfInverse(k ^ BlockCipher.maskTable[3][j], BlockCipher.rotationTable[3][j]) << 0;
			BlockCipher.tables[3][i] = BlockCipher.bitsToMask(x);
		}
	}
	
	public BlockCipher(final int length) {
		synchronized (BlockCipher.class) {
			if (!BlockCipher.initialized) {
				this.initTables();
				BlockCipher.initialized = true;
			}
		}
		
		this.rounds = 1;
		this.blocks = 16;
		this.roundKeys = new int[this.blocks][3];
	}
	
	/**
	 * Fills rows round to round+7. In each of 15 passes it pulls the low bit of all four 16-bit
	 * key words, starting at shiftIndex's word, into word r mod 3, so each word gets 20 bits.
	 * Pulled bits return inverted at bit 15, and keyWords stays changed for the next call.
	 */
	private void rotateKeyBits(final int[] keyWords, final int round, final int hb) {
		for (int i = 0; i < 8; ++i) {
			final int j = BlockCipher.shiftIndex[hb + i];
			final int[] keyBits = this.roundKeys[round + i];
			
			for (int w = 0; w < 3; ++w) {
				roundKeys[round + i][w] = 0;
			}
			
			for (int r = 0; r < 15; ++r) {
				final int k = r % 3;
				
				for (int wordIndex = 0; wordIndex < 4; ++wordIndex) {
					final int nextWord = keyWords[(j + wordIndex) & 3];
					final int bit = nextWord & 1;
					
					keyBits[k] = (keyBits[k] << 1) | bit;
					
					keyWords[(j + wordIndex) & 3] = (nextWord >>> 1) | ((bit ^ 1) << 15);
				}
			}
		}
	}
	
	public final void setKey(final byte[] data) {
		int r;
		int i;
		final int[] keyWords = new int[4];
		
		if (this.blocks == 8) {
			for (i = 0; i < 4; ++i) {
				keyWords[3 - i] = ((data[i << 1] & 0xFF) << 8) | (data[(i << 1) + 1] & 0xFF);
			}
			
			this.rotateKeyBits(keyWords, 0, 0);
		} else {
			// With rounds fixed at 1, bytes 0–7 (at least 8 are needed) become four big-endian
			// 16-bit words in reverse order. They fill rows 0–7, and then the already rotated
			// words fill rows 8–15.
			for (r = 0; r < this.rounds; ++r) {
				for (i = 0; i < 4; ++i) {
					keyWords[3 - i] = ((data[(r << 3) + (i << 1)] & 0xFF) << 8) | (data[(r << 3) + (i << 1) + 1] & 0xFF);
				}
				
				this.rotateKeyBits(keyWords, r << 3, 0);
				this.rotateKeyBits(keyWords, this.blocks - 8 - (r << 3), 8);
			}
		}
	}
	
	private static int roundFunction(final int a, final int[] keys) {
		// left holds bits 16–25 of a, then bits 24–31 and 0–1; right holds bits 0–9, then bits
		// 8–17.
		final int left = ((a >>> 16) & 0x3FF) | ((a >>> 14 | (a << 18)) & 0xffc00);
		final int right = (a & 0x3FF) | ((a << 2) & 0xffc00);
		
		// keys[2] selects the bits swapped between both halves
		final int swap = keys[2] & (left ^ right);
		final int leftKeyed = (swap ^ left) ^ keys[0];
		final int rightKeyed = (swap ^ right) ^ keys[1];
		
		final int[] table1 = BlockCipher.tables[0];
		final int[] table2 = BlockCipher.tables[1];
		final int[] table3 = BlockCipher.tables[2];
		final int[] table4 = BlockCipher.tables[3];
		// Keyed halves fit in 20 bits, so each gives two indexes below 1024.
		return table1[leftKeyed >>> 10] | table2[leftKeyed & 0x3ff] | table3[rightKeyed >>> 10] | table4[rightKeyed & 0x3ff];
	}
	
	public final void decryptBlocks(final byte[] input, final byte[] output) {
		if (input.length != output.length) {
			throw new RuntimeException("Source and destination buffers must be the same size for decoding");
		} else if ((input.length % 8) != 0) {
			throw new RuntimeException("Source and destination buffers must be a multiple of a block");
		}
		
		for (int i = 0; i < input.length; i += 8) {
			int text1 = 0;
			int text2 = 0;
			
			for (int j = 0; j < 4; ++j) {
				text1 |= ((input[i + j]) & 0xFF) << (24 - (j << 3));
				text2 |= ((input[i + j + 4]) & 0xFF) << (24 - (j << 3));
			}
			
			for (int r = 0; r < this.blocks; r += 2) {
				text1 ^= BlockCipher.roundFunction(text2, this.roundKeys[r]);
				text2 ^= BlockCipher.roundFunction(text1, this.roundKeys[r + 1]);
			}
			
			// Halves are written swapped and big-endian; each block is read fully first, so input
			// and output may be the same array.
			for (int j = 0; j < 4; ++j) {
				output[i + 3 - j] = (byte) text2;
				output[i + 7 - j] = (byte) text1;
				text2 = text2 >>> 8;
				text1 = text1 >>> 8;
			}
		}
	}
}
