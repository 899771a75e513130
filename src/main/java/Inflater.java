/**
 * Decodes a raw deflate stream, as ZIP entries hold it: stored, fixed and dynamic blocks. Input
 * comes through a BitReader that the caller fills, and output goes through a SlidingWindow, which
 * also holds the history that matches copy from. Each step that runs out of input returns, and
 * the next call goes on from there.
 */
final class Inflater {
    /**
     * Each mode is a point to resume from. The cases fall through in this order once a step has
     * its input.
     */
    private static final int BLOCKS = 0;
    private static final int STORED_LENGTH = 1;
    private static final int STORED_CHECK = 2;
    private static final int STORED = 3;
    private static final int DYNAMIC_HEADER = 4;
    private static final int CODE_LENGTHS = 5;
    private static final int LENGTHS = 6;
    private static final int LITERAL = 7;
    private static final int LENGTH_BITS = 8;
    private static final int DISTANCE = 9;
    private static final int DISTANCE_BITS = 10;
    private static final int FINISHED = 11;

    /**
     * The order in which the dynamic header sends the 19 code length code lengths.
     */
    private static final int[] CODE_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
    private static final int[] LENGTH_BASE = new int[29];
    private static final int[] LENGTH_EXTRA = new int[29];
    private static final int[] DISTANCE_BASE = new int[30];
    private static final int[] DISTANCE_EXTRA = new int[30];

    // Length codes 257-284 and distance codes 4-29 come in groups that share a count of extra
    // bits, each group's codes covering 1 << extra values.
    static {
        int base = 3;
        for (int i = 0; i < 28; i++) {
            // Codes 257-264 have 0 extra bits, then 1 to 5 in groups of four. Code 265 starts at
            // 11 with one extra bit.
            LENGTH_EXTRA[i] = i < 8 ? 0 : (i >> 2) - 1;
            LENGTH_BASE[i] = base;
            base += 1 << LENGTH_EXTRA[i];
        }
        // The loop would give code 285 the base 259. It stands for 258 alone, with 0 extra bits.
        LENGTH_BASE[28] = 258;
        base = 1;
        for (int i = 0; i < 30; i++) {
            // Code 29 gets base 24577 and 13 extra bits, which reaches 32768.
            DISTANCE_EXTRA[i] = i < 4 ? 0 : (i >> 1) - 1;
            DISTANCE_BASE[i] = base;
            base += 1 << DISTANCE_EXTRA[i];
        }
    }

    private BitReader input;
    private SlidingWindow window = new SlidingWindow();
    private int mode;
    private boolean lastBlock;
    private InflateHuffmanTree literalTree;
    private InflateHuffmanTree distanceTree;
    private InflateHuffmanTree codeLengthTree;
    /**
     * Holds up to 288 literal and 32 distance lengths, 320 in all. The first 19 also hold the code
     * length code lengths.
     */
    private byte[] lengths = new byte[320];
    private int codeLengthCount;
    private int literalCount;
    private int lengthCount;
    private int index;
    private int repeatSymbol = -1;
    private int storedLeft;
    private int matchLength;
    private int matchDistance;
    private int extraBits;

    Inflater(BitReader input) {
        this.input = input;
    }

    final void reset() {
        mode = BLOCKS;
        lastBlock = false;
        repeatSymbol = -1;
        window.reset();
    }

    final boolean finished() {
        return mode == FINISHED && window.availableBytes() == 0;
    }

    /**
     * Decodes into buf until len bytes are there or the input runs out. After the final block,
     * the reader stands at the byte boundary that follows it.
     */
    final int inflate(byte[] buf, int off, int len) throws DataFormatException {
        int count = 0;
        do {
            int n = window.readInto(buf, off, len);
            off += n;
            len -= n;
            count += n;
            if (len == 0) {
                break;
            }
        } while (decode() || window.availableBytes() > 0);
        return count;
    }

    /**
     * One step. Returns false when it needs more input or the stream has ended.
     */
    private boolean decode() throws DataFormatException {
        int bits;
        switch (mode) {
        case BLOCKS:
            // The end of the final block is seen on the next entry here, which aligns the reader
            // past it.
            if (lastBlock) {
                input.alignToByte();
                mode = FINISHED;
                return false;
            }
            if ((bits = takeBits(3)) < 0) {
                return false;
            }
            lastBlock = (bits & 1) != 0;
            switch (bits >> 1) {
            case 0:
                input.alignToByte();
                mode = STORED_LENGTH;
                break;
            case 1:
                literalTree = InflateHuffmanTree.fixedLengthTree;
                distanceTree = InflateHuffmanTree.fixedDistanceTree;
                mode = LITERAL;
                break;
            case 2:
                mode = DYNAMIC_HEADER;
                break;
            default:
                throw new DataFormatException("Unknown block type " + bits);
            }
            return true;
        case STORED_LENGTH:
            // The length and its ones' complement follow, each 16 bits with the least significant
            // byte first.
            if ((storedLeft = takeBits(16)) < 0) {
                return false;
            }
            mode = STORED_CHECK;
        case STORED_CHECK:
            if ((bits = takeBits(16)) < 0) {
                return false;
            }
            if (bits != (storedLeft ^ 0xFFFF)) {
                throw new DataFormatException("Broken stored block");
            }
            mode = STORED;
        case STORED:
            storedLeft -= window.readFrom(input, storedLeft);
            if (storedLeft == 0) {
                mode = BLOCKS;
                return true;
            }
            // Returning true while input is left lets inflate drain the window and call again.
            return input.available() > 0;
        case DYNAMIC_HEADER:
            if ((bits = takeBits(14)) < 0) {
                return false;
            }
            // Two 5-bit fields give 257-288 literal and 1-32 distance codes, then 4 bits give 4-19
            // code length codes.
            literalCount = (bits & 31) + 257;
            lengthCount = literalCount + (bits >> 5 & 31) + 1;
            // Code length codes that the header leaves out have length 0.
            for (int i = 0; i < 19; i++) {
                lengths[i] = 0;
            }
            codeLengthCount = (bits >> 10) + 4;
            index = 0;
            mode = CODE_LENGTHS;
        case CODE_LENGTHS:
            while (index < codeLengthCount) {
                if ((bits = takeBits(3)) < 0) {
                    return false;
                }
                lengths[CODE_ORDER[index++]] = (byte) bits;
            }
            // The tree takes a copy before LENGTHS overwrites the start of lengths.
            codeLengthTree = new InflateHuffmanTree(copyLengths(0, 19));
            index = 0;
            mode = LENGTHS;
        case LENGTHS:
            if (!decodeLengths()) {
                return false;
            }
            literalTree = new InflateHuffmanTree(copyLengths(0, literalCount));
            distanceTree = new InflateHuffmanTree(copyLengths(literalCount, lengthCount - literalCount));
            mode = LITERAL;
            return true;
        case FINISHED:
            return false;
        default:
            return decodeHuffman();
        }
    }

    /**
     * The literal and distance code lengths, sent through the code length code: 0-15 are
     * lengths, 16 repeats the last one 3-6 times, 17 and 18 give 3-10 and 11-138 zeros. A repeat
     * whose count is not in yet is kept in repeatSymbol.
     */
    private boolean decodeLengths() throws DataFormatException {
        while (index < lengthCount) {
            // A repeat symbol whose count was not yet in is taken from repeatSymbol, since its
            // code bits are already consumed.
            int symbol = repeatSymbol >= 0 ? repeatSymbol : codeLengthTree.decodeSymbol(input);
            if (symbol < 0) {
                return false;
            }
            if (symbol < 16) {
                lengths[index++] = (byte) symbol;
                continue;
            }
            repeatSymbol = symbol;
            int repeat = takeBits(symbol == 16 ? 2 : symbol == 17 ? 3 : 7);
            if (repeat < 0) {
                return false;
            }
            repeatSymbol = -1;
            repeat += symbol == 18 ? 11 : 3;
            // A repeat may run from the literal lengths into the distance lengths, but not past
            // both. Symbol 16 needs an earlier length.
            if (index + repeat > lengthCount || (symbol == 16 && index == 0)) {
                throw new DataFormatException("Bad code lengths");
            }
            byte length = symbol == 16 ? lengths[index - 1] : 0;
            while (repeat-- > 0) {
                lengths[index++] = length;
            }
        }
        return true;
    }

    /**
     * Literals and matches until the block ends, the input runs out or the window has no room for
     * a longest match.
     */
    private boolean decodeHuffman() throws DataFormatException {
        int symbol;
        // 258 is the longest match, so any step in the loop fits the window. With less room,
        // returning true lets inflate drain it.
        while (window.freeSpace() >= 258) {
            switch (mode) {
            case LITERAL:
                if ((symbol = literalTree.decodeSymbol(input)) < 0) {
                    return false;
                }
                if (symbol < 256) {
                    window.writeByte(symbol);
                    break;
                }
                if (symbol == 256) {
                    mode = BLOCKS;
                    return true;
                }
                if (symbol > 285) {
                    throw new DataFormatException("Bad length code " + symbol);
                }
                matchLength = LENGTH_BASE[symbol - 257];
                extraBits = LENGTH_EXTRA[symbol - 257];
                mode = LENGTH_BITS;
            case LENGTH_BITS:
                // takeBits(0) returns 0, so codes without extra bits never stall here.
                if ((symbol = takeBits(extraBits)) < 0) {
                    return false;
                }
                matchLength += symbol;
                mode = DISTANCE;
            case DISTANCE:
                if ((symbol = distanceTree.decodeSymbol(input)) < 0) {
                    return false;
                }
                if (symbol > 29) {
                    throw new DataFormatException("Bad distance code " + symbol);
                }
                matchDistance = DISTANCE_BASE[symbol];
                extraBits = DISTANCE_EXTRA[symbol];
                mode = DISTANCE_BITS;
            case DISTANCE_BITS:
                if ((symbol = takeBits(extraBits)) < 0) {
                    return false;
                }
                window.copyMatch(matchLength, matchDistance + symbol);
                mode = LITERAL;
            }
        }
        return true;
    }

    private int takeBits(int n) {
        // Bits are dropped only once all n are in, so a step that is short of input can be retried
        // whole.
        int bits = input.peekBits(n);
        if (bits >= 0) {
            input.dropBits(n);
        }
        return bits;
    }

    private byte[] copyLengths(int from, int n) {
        byte[] copy = new byte[n];
        System.arraycopy(lengths, from, copy, 0, n);
        return copy;
    }
}
