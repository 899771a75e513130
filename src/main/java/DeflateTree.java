/**
 * Collects the literals and length/distance matches of one DEFLATE block and counts symbol
 * frequencies as they arrive. It then writes the block through the shared PendingBuffer in
 * whichever form is smallest: stored, fixed codes or dynamic codes. addLiteral and addMatch fill
 * parallel arrays and the frequency tables of the three HuffmanTree objects. flushBlock sizes each
 * encoding, writes the header, replays the buffered symbols through compressBlock and resets for
 * the next block. Callers must flush once an add reports that the 16384-symbol buffer is full.
 */
final class DeflateTree {
    /**
     * Order in which code-length-code lengths are sent in a dynamic block header; flushBlock drops
     * trailing entries in this order whose length is zero.
     */
    private static final int[] BL_ORDER = new int[]{16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
    PendingBuffer pending;
    private HuffmanTree literalTree;
    private HuffmanTree distTree;
    private HuffmanTree bitLengthTree;
    private short[] distances;
    private byte[] literals;
    private int symbolCount;
    private int extraBits;
    /**
     * Fixed-code tables: each code is left-aligned in 16 bits and then bit-reversed, so it can be
     * written least significant bit first.
     */
    private static short[] staticLiteralCodes = new short[286];
    private static byte[] staticLiteralLengths = new byte[286];
    private static short[] staticDistCodes = new short[30];
    private static byte[] staticDistLengths = new byte[30];

    // Fill the fixed literal/length and distance code tables
    static {
        // Symbols 0 to 143 get 8-bit codes starting at 48, 144 to 255 get 9-bit codes starting at
        // 400, 256 to 279 get 7-bit codes starting at 0, and 280 to 285 get 8-bit codes starting
        // at 192. Each shift left-aligns the code within 16 bits.
        int i = 0;
        while (i < 144) {
            staticLiteralCodes[i] = bitReverse(i + 48 << 8);
            staticLiteralLengths[i++] = 8;
        }
        while (i < 256) {
            staticLiteralCodes[i] = bitReverse(i + 256 << 7);
            staticLiteralLengths[i++] = 9;
        }
        while (i < 280) {
            staticLiteralCodes[i] = bitReverse(i - 256 << 9);
            staticLiteralLengths[i++] = 7;
        }
        while (i < 286) {
            staticLiteralCodes[i] = bitReverse(i - 88 << 8);
            staticLiteralLengths[i++] = 8;
        }
        for (int d = 0; d < 30; d++) {
            // All 30 distance codes are 5 bits long and equal to the distance code itself.
            staticDistCodes[d] = bitReverse(d << 11);
            staticDistLengths[d] = 5;
        }
    }

    // Looks up each nibble in a table and assembles them in reverse order
    static short bitReverse(int value) {
        final String nibbleTable = "\000\010\004\014\002\012\006\016\001\011\005\015\003\013\007\017";
        return (short) (nibbleTable.charAt(value & 15) << 12 | nibbleTable.charAt(value >> 4 & 15) << 8 | nibbleTable.charAt(value >> 8 & 15) << 4 | nibbleTable.charAt(value >> 12));
    }

    public DeflateTree(PendingBuffer pending) {
        this.pending = pending;
        this.literalTree = new HuffmanTree(this, 286, 257, 15);
        this.distTree = new HuffmanTree(this, 30, 1, 15);
        this.bitLengthTree = new HuffmanTree(this, 19, 4, 7);
        this.distances = new short[16384];
        this.literals = new byte[16384];
    }

    public final void reset() {
        this.symbolCount = 0;
        this.extraBits = 0;
        this.literalTree.clear();
        this.distTree.clear();
        this.bitLengthTree.clear();
    }

    /**
     * Takes a match length minus 3 (0 to 255). It halves the value until it is below 8 and adds 4
     * per halving; for example, 10 halves once to 5, giving 261+5 = 266. The value 255 (length
     * 258) is special-cased to 285.
     */
    private static int lengthCode(int length) {
        if (length == 255) {
            return 285;
        } else {
            int code = 257;
            for (; length >= 8; length >>= 1) {
                code += 4;
            }
            return code + length;
        }
    }

    /**
     * Takes a distance minus 1 and adds 2 per halving until the value is below 4; for example, 5
     * halves once to 2, giving code 4.
     */
    private static int distanceCode(int distance) {
        int code = 0;
        for (; distance >= 4; distance >>= 1) {
            code += 2;
        }
        return code + distance;
    }

    private void compressBlock() {
        for (int i = 0; i < this.symbolCount; i++) {
            int literal = this.literals[i] & 255;
            int distance;
            // A zero distance marks a plain literal; otherwise literals holds the length minus 3
            // and distances holds the raw match distance.
            if ((distance = this.distances[i]) == 0) {
                this.literalTree.writeSymbol(literal);
            } else {
                --distance;
                int code = lengthCode(literal);
                this.literalTree.writeSymbol(code);
                int extra;
                // Codes 265 to 284 carry (code-261)/4 extra bits; code 285 yields 6 and is
                // excluded because it has none. The low bits of the stored length are the extra
                // value, so 10 with code 266 writes one bit of 0.
                if ((extra = (code - 261) / 4) > 0 && extra <= 5) {
                    this.pending.writeBits(literal & (1 << extra) - 1, extra);
                }

                code = distanceCode(distance);
                this.distTree.writeSymbol(code);
                // Distance codes 4 and up carry (code>>1)-1 extra bits taken from distance minus
                // 1; for example, 5 gives code 4 with one extra bit of value 1.
                if ((extra = ((code >> 1) - 1)) > 0) {
                    this.pending.writeBits(distance & (1 << extra) - 1, extra);
                }
            }
        }

        // Symbol 256 ends the block; flushBlock has already counted it before building the trees.
        this.literalTree.writeSymbol(256);
    }

    public final void writeStoredBlock(byte[] buf, int off, int len, boolean lastBlock) {
        // Three header bits, least significant first: the final-block flag, then type 00. Byte
        // alignment follows because stored data starts on a byte boundary.
        this.pending.writeBits(0 + (lastBlock ? 1 : 0), 3);
        this.pending.alignToByte();
        this.pending.writeShortLsb(len);
        // The length is followed by its one's complement as a check.
        this.pending.writeShortLsb(~len);
        this.pending.writeBytes(buf, off, len);
        this.reset();
    }

    public final void flushBlock(byte[] stored, int storedOffset, int storedLength, boolean lastBlock) {
        // Counting the end-of-block symbol here ensures the tree gives it a code.
        this.literalTree.frequencies[256]++;
        this.literalTree.buildTree();
        this.distTree.buildTree();
        this.literalTree.scanLengths(this.bitLengthTree);
        this.distTree.scanLengths(this.bitLengthTree);
        this.bitLengthTree.buildTree();
        int blTreeCodes = 4;

        int optLen;
        // Finds the last nonzero length in BL_ORDER while keeping at least 4 entries. The loop
        // stops at the first hit, because optLen then falls below blTreeCodes.
        for (optLen = 18; optLen > blTreeCodes; --optLen) {
            if (this.bitLengthTree.lengths[BL_ORDER[optLen]] > 0) {
                blTreeCodes = optLen + 1;
            }
        }

        // Dynamic size in bits: 14 for the three count fields, 3 per code-length entry sent, the
        // encoded trees and symbols, and the match extra bits.
        optLen = 14 + blTreeCodes * 3 + this.bitLengthTree.totalBits() + this.literalTree.totalBits() + this.distTree.totalBits() + this.extraBits;
        int staticLen = this.extraBits;

        int i;
        for (i = 0; i < 286; ++i) {
            staticLen += this.literalTree.frequencies[i] * staticLiteralLengths[i];
        }

        for (i = 0; i < 30; ++i) {
            staticLen += this.distTree.frequencies[i] * staticDistLengths[i];
        }

        // On a tie the fixed codes are chosen.
        if (optLen >= staticLen) {
            optLen = staticLen;
        }

        // A stored block wins when its bytes plus 4 for the two length fields are fewer than the
        // coded size in bytes. For example, 100 bytes against 900 bits (112 bytes) gives 104 <
        // 112. A negative offset rules out storing.
        if (storedOffset >= 0 && storedLength + 4 < optLen >> 3) {
            this.writeStoredBlock(stored, storedOffset, storedLength, lastBlock);
        } else if (optLen == staticLen) {
            // Type 01 uses the fixed codes; the branch below uses type 10 with dynamic codes.
            this.pending.writeBits(2 + (lastBlock ? 1 : 0), 3);
            this.literalTree.setData(staticLiteralCodes, staticLiteralLengths);
            this.distTree.setData(staticDistCodes, staticDistLengths);
            this.compressBlock();
            this.reset();
        } else {
            this.pending.writeBits(4 + (lastBlock ? 1 : 0), 3);
            this.bitLengthTree.buildCodes();
            this.literalTree.buildCodes();
            this.distTree.buildCodes();
            // Each count is sent minus its minimum: literal codes minus 257, distance codes minus
            // 1, code-length entries minus 4.
            this.pending.writeBits(this.literalTree.count - 257, 5);
            this.pending.writeBits(this.distTree.count - 1, 5);
            this.pending.writeBits(blTreeCodes - 4, 4);

            for (i = 0; i < blTreeCodes; ++i) {
                this.pending.writeBits(this.bitLengthTree.lengths[BL_ORDER[i]], 3);
            }

            this.literalTree.writeLengths(this.bitLengthTree);
            this.distTree.writeLengths(this.bitLengthTree);
            this.compressBlock();
            this.reset();
        }
    }

    public final boolean isFull() {
        return this.symbolCount == 16384;
    }

    /**
     * Returns true when this add fills the 16384-entry arrays; another add before flushBlock would
     * run past them.
     */
    public final boolean addLiteral(int literal) {
        this.distances[this.symbolCount] = 0;
        this.literals[this.symbolCount++] = (byte) literal;
        ++this.literalTree.frequencies[literal];
        return this.symbolCount == 16384;
    }

    public final boolean addMatch(int distance, int length) {
        this.distances[this.symbolCount] = (short) distance;
        this.literals[this.symbolCount++] = (byte) (length - 3);
        int lengthCode = lengthCode(length - 3);
        ++this.literalTree.frequencies[lengthCode];
        // Extra bits are tallied as symbols arrive, so flushBlock can size the block without
        // replaying them.
        if (lengthCode >= 265 && lengthCode < 285) {
            this.extraBits += (lengthCode - 261) / 4;
        }

        lengthCode = distanceCode(distance - 1);
        ++this.distTree.frequencies[lengthCode];
        if (lengthCode >= 4) {
            this.extraBits += (lengthCode >> 1) - 1;
        }

        return this.symbolCount == 16384;
    }
}
