/**
 * Decodes deflate Huffman codes from a bit stream, using a lookup table built from per-symbol code
 * lengths. The first 512 table slots are indexed by the next 9 input bits. An entry of 0 or more
 * packs symbol << 4 | code length, and a negative entry points to a subtable for longer codes. The
 * two shared fixed trees hold deflate's fixed literal/length codes and fixed distance codes.
 */
final class InflateHuffmanTree {

	static InflateHuffmanTree fixedLengthTree, fixedDistanceTree;

	static {
		try {
			// For the fixed lengths, 144<<8 + 112<<7 + 24<<9 + 8<<8 = 65536, a complete code, so
			// build accepts it; the distances give 32<<11 = 65536.
			byte[] codeLengths = new byte[288];
			int i = 0;
			while (i < 144) {
				codeLengths[i++] = 8;
			}
			while (i < 256) {
				codeLengths[i++] = 9;
			}
			while (i < 280) {
				codeLengths[i++] = 7;
			}
			while (i < 288) {
				codeLengths[i++] = 8;
			}
			fixedLengthTree = new InflateHuffmanTree(codeLengths);

			codeLengths = new byte[32];
			i = 0;
			while (i < 32) {
				codeLengths[i++] = 5;
			}
			fixedDistanceTree = new InflateHuffmanTree(codeLengths);
		} catch (DataFormatException ex) {
			throw new Error("InflaterHuffmanTree: static tree length illegal");
		}
	}

	private short[] tree;

	InflateHuffmanTree(byte[] codeLengths) throws DataFormatException {
		build(codeLengths);
	}

	private void build(byte[] codeLengths) throws DataFormatException {
		int[] blCount = new int[16];
		int[] nextCode = new int[16];
		int code = 0;

		for (int i = 0; i < codeLengths.length; i++) {
			int bits = codeLengths[i];

			if (bits > 0) {
				blCount[bits]++;
			}
		}
		int padding = 512;
		for (int bits = 1; bits <= 15; bits++) {
			nextCode[bits] = code;
			// Codes are left-aligned in 16 bits, so a complete code space sums to exactly 65536;
			// any other total means the lengths cannot form a complete prefix code.
			code += blCount[bits] << (16 - bits);
			if (bits >= 10) {
				/* We need an extra table for bit lengths >= 10. */
				int start = nextCode[bits] & 0x1ff80;
				// Masking with 0x1ff80 keeps the top 9 bits, the main-table prefix; each prefix
				// that holds codes of this length needs a subtable of 2^(bits-9) slots.
				int end = code & 0x1ff80;
				padding += (end - start) >> (16 - bits);
			}
		}
		if (code != 65536) {
			throw new DataFormatException("Code lengths don't add up properly.");
		}
		tree = new short[padding];
		int treePtr = 512;
		// Working from the longest length down, each prefix that holds long codes gets its
		// subtable. A prefix shared by two lengths is masked out of the shorter length's range, so
		// it is sized for the longer one.
		for (int bits = 15; bits >= 10; bits--) {
			int end = code & 0x1ff80;
			code -= blCount[bits] << (16 - bits);
			int start = code & 0x1ff80;
			for (int i = start; i < end; i += 1 << 7) {
				// Entries are stored bit-reversed because deflate codes arrive least significant
				// bit first.
				tree[DeflateTree.bitReverse(i)] = (short) ((-treePtr << 4) | bits);
				treePtr += 1 << (bits - 9);
			}
		}

		for (int i = 0; i < codeLengths.length; i++) {
			int bits = codeLengths[i];

			if (bits == 0) {
				continue;
			}
			code = nextCode[bits];
			int revcode = DeflateTree.bitReverse(code);
			if (bits <= 9) {
				// A code of 9 or fewer bits fills every main slot whose low bits match it; for
				// example, a 7-bit code fills 512/128 = 4 slots.
				do {
					tree[revcode] = (short) ((i << 4) | bits);
					revcode += 1 << bits;
				} while (revcode < 512);
			} else {
				// Longer codes go into the subtable set up for their 9-bit prefix, at revcode >>
				// 9, repeating every 2^bits up to the subtable's size.
				int subTree = tree[revcode & 511];
				int treeLen = 1 << (subTree & 15);
				subTree = -(subTree >> 4);
				do {
					tree[subTree
							| (revcode >> 9)] = (short) ((i << 4) | bits);
					revcode += 1 << bits;
				} while (revcode < treeLen);
			}
			// Steps to the next code of this length in the 16-bit left-aligned form.
			nextCode[bits] = code + (1 << (16 - bits));
		}
	}

	final int decodeSymbol(BitReader input) {
		int lookahead, symbol;
		// A negative peek means fewer than 9 bits are buffered; the else branch then decodes from
		// the bits that are there.
		if ((lookahead = input.peekBits(9)) >= 0) {
			if ((symbol = tree[lookahead]) >= 0) {
				input.dropBits(symbol & 15);
				return symbol >> 4;
			}
			int subtree = -(symbol >> 4);
			int bitlen = symbol & 15;

			if ((lookahead = input.peekBits(bitlen)) >= 0) {
				int val = tree[subtree | (lookahead >> 9)];
				input.dropBits(val & 15);
				return val >> 4;
			} else {
				// With too few bits for the subtable lookup, the code is taken only if its real
				// length fits in the buffered bits; otherwise -1 asks the caller for more input.
				int bits = input.getAvailableBits();
				lookahead = input.peekBits(bits);
				if (((symbol = tree[subtree
						| (lookahead >> 9)]) & 15) <= bits) {
					input.dropBits(symbol & 15);
					return symbol >> 4;
				} else {
					return -1;
				}

			}
		} else {
			// The same rule applies to the main table, so a short code can still be decoded from
			// the last few bits of the input.
			int bits = input.getAvailableBits();
			lookahead = input.peekBits(bits);
			if ((symbol = tree[lookahead]) >= 0 && (symbol & 15) <= bits) {
				input.dropBits(symbol & 15);
				return symbol >> 4;
			} else {
				return -1;
			}
		}

	}
}
