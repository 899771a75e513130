/**
 * One code of a DeflateTree (literal/length, distance or bit length): the symbol counts of the
 * block, the code lengths built from them, and the bit-reversed codes that symbols are written
 * with.
 */
final class HuffmanTree {
    /**
     * Counted for one block. clear zeroes them, and lengths and codes stay null until they are
     * built again.
     */
    int[] frequencies;
    byte[] lengths;
    // Symbols sent in the block header: the last one with a code, but at least minCount.
    int count;
    private short[] codes;
    private DeflateTree owner;
    private int minCount;
    private int maxLength;

    HuffmanTree(DeflateTree owner, int size, int minCount, int maxLength) {
        this.owner = owner;
        this.frequencies = new int[size];
        this.minCount = minCount;
        this.maxLength = maxLength;
    }

    void clear() {
        for (int i = 0; i < frequencies.length; i++) {
            frequencies[i] = 0;
        }
        codes = null;
        lengths = null;
    }

    void setData(short[] codes, byte[] lengths) {
        this.codes = codes;
        this.lengths = lengths;
    }

    void writeSymbol(int symbol) {
        // The code is stored bit-reversed, so sending it least significant bit first puts its
        // first bit out first.
        owner.pending.writeBits(codes[symbol] & 0xFFFF, lengths[symbol]);
    }

    int totalBits() {
        int bits = 0;
        for (int i = 0; i < frequencies.length; i++) {
            // Counts code bits only; the extra bits of lengths and distances are not included.
            // lengths must already be built.
            bits += frequencies[i] * lengths[i];
        }
        return bits;
    }

    /**
     * Builds Huffman code lengths from the frequencies. At least two symbols get a code, so the
     * code is always complete. While the longest code is over maxLength, the weights are halved
     * (rounding up), which flattens the tree until it fits.
     */
    void buildTree() {
        int size = frequencies.length;
        int[] weights = new int[size];
        int used = 0;
        for (int i = 0; i < size; i++) {
            weights[i] = frequencies[i];
            if (weights[i] > 0) {
                used++;
            }
        }
        // Gives weight 1 to the lowest unused symbols until two have a code. With no frequencies
        // at all, symbols 0 and 1 get length 1.
        for (int i = 0; used < 2; i++) {
            if (weights[i] == 0) {
                weights[i] = 1;
                used++;
            }
        }
        while (buildLengths(weights, used) > maxLength) {
            for (int i = 0; i < size; i++) {
                // Rounding up keeps every used weight at 1 or more, so the same symbols keep their
                // codes. At worst all weights reach 1 and the tree is balanced.
                weights[i] = (weights[i] + 1) >> 1;
            }
        }
        count = minCount;
        for (int i = minCount; i < size; i++) {
            if (lengths[i] > 0) {
                count = i + 1;
            }
        }
    }

    /**
     * Merges the two lightest nodes until one is left, then sets each symbol's length to its
     * depth. Returns the greatest depth.
     */
    private int buildLengths(int[] weights, int used) {
        int size = weights.length;
        int[] weight = new int[size + used];
        int[] parent = new int[size + used];
        boolean[] open = new boolean[size + used];
        for (int i = 0; i < size; i++) {
            weight[i] = weights[i];
            open[i] = weights[i] > 0;
        }
        int next = size;
        // used symbols need used - 1 merges. Internal nodes take indexes from size on, and the
        // last one made, next - 1, is the root. Weights 1, 1, 2 give lengths 2, 2, 1.
        for (int merges = used - 1; merges > 0; merges--, next++) {
            int a = lightest(weight, open, next);
            open[a] = false;
            int b = lightest(weight, open, next);
            open[b] = false;
            weight[next] = weight[a] + weight[b];
            parent[a] = next;
            parent[b] = next;
            open[next] = true;
        }
        lengths = new byte[size];
        int deepest = 0;
        for (int i = 0; i < size; i++) {
            if (weights[i] > 0) {
                int depth = 0;
                for (int node = i; node != next - 1; node = parent[node]) {
                    depth++;
                }
                lengths[i] = (byte) depth;
                deepest = Math.max(deepest, depth);
            }
        }
        return deepest;
    }

    private static int lightest(int[] weight, boolean[] open, int end) {
        int best = -1;
        for (int i = 0; i < end; i++) {
            // The strict less-than gives ties to the lowest index.
            if (open[i] && (best < 0 || weight[i] < weight[best])) {
                best = i;
            }
        }
        return best;
    }

    /**
     * Canonical codes from the lengths: shorter codes first, and symbols of one length in order.
     * Each code is stored bit-reversed, as deflate sends codes most significant bit first.
     */
    void buildCodes() {
        int[] lengthCount = new int[maxLength + 1];
        for (int i = 0; i < count; i++) {
            if (lengths[i] > 0) {
                lengthCount[lengths[i]]++;
            }
        }
        int[] nextCode = new int[maxLength + 1];
        int code = 0;
        for (int bits = 1; bits <= maxLength; bits++) {
            // lengthCount[0] stays 0, since zero lengths are not counted. Lengths 2, 1, 3, 3 give
            // codes 10, 0, 110, 111.
            code = (code + lengthCount[bits - 1]) << 1;
            nextCode[bits] = code;
        }
        codes = new short[frequencies.length];
        for (int i = 0; i < count; i++) {
            int bits = lengths[i];
            if (bits > 0) {
                codes[i] = DeflateTree.bitReverse(nextCode[bits]++ << (16 - bits));
            }
        }
    }

    /**
     * Counts, in the bit length tree, the symbols that writeLengths will send for these lengths.
     */
    void scanLengths(HuffmanTree bitLengthTree) {
        runLengths(bitLengthTree, false);
    }

    void writeLengths(HuffmanTree bitLengthTree) {
        runLengths(bitLengthTree, true);
    }

    /**
     * Sends the lengths of the first count symbols, run-length coded: 16 repeats the last length
     * 3 to 6 times, 17 gives 3 to 10 zeros and 18 gives 11 to 138 zeros. Runs under 3 are sent as
     * they are.
     */
    private void runLengths(HuffmanTree bitLengthTree, boolean write) {
        int i = 0;
        while (i < count) {
            int length = lengths[i];
            int run = 1;
            // Runs stop at count, so lengths past it are never sent.
            while (i + run < count && lengths[i + run] == length) {
                run++;
            }
            i += run;
            if (length != 0) {
                // A nonzero length is sent once before 16 can repeat it. A run of four 5s goes out
                // as 5, then 16 with extra 0.
                sendLength(bitLengthTree, length, 0, 0, write);
                run--;
            }
            while (run > 0) {
                if (run < 3) {
                    sendLength(bitLengthTree, length, 0, 0, write);
                    run--;
                } else if (length != 0) {
                    int repeat = Math.min(run, 6);
                    sendLength(bitLengthTree, 16, repeat - 3, 2, write);
                    run -= repeat;
                } else if (run <= 10) {
                    sendLength(bitLengthTree, 17, run - 3, 3, write);
                    run = 0;
                } else {
                    // A run of 140 zeros goes out as 18 with extra 127, then two plain zeros.
                    int repeat = Math.min(run, 138);
                    sendLength(bitLengthTree, 18, repeat - 11, 7, write);
                    run -= repeat;
                }
            }
        }
    }

    private void sendLength(HuffmanTree bitLengthTree, int symbol, int extra, int extraBits, boolean write) {
        // Counting and writing take the same path, so the frequencies match the symbols written
        // later.
        if (!write) {
            bitLengthTree.frequencies[symbol]++;
            return;
        }
        bitLengthTree.writeSymbol(symbol);
        if (extraBits > 0) {
            owner.pending.writeBits(extra, extraBits);
        }
    }
}
