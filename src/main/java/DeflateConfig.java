/**
 * Per-level tuning tables for the compressor, each indexed by compression level 1 to 9 with slot 0
 * left at zero, plus a stored-block size cap. The arrays are built once by the static helper
 * methods when the interface is initialized.
 */
interface DeflateConfig {
    /**
     * Math.min makes this 65531, below the 65535 limit of a stored block's 16-bit length field.
     */
    int MAX_STORED_LENGTH = Math.min(65535, 65531);

    int[] GOOD_LENGTH = initGoodLength();
    int[] MAX_LAZY = initMaxLazy();
    int[] NICE_LENGTH = initNiceLength();
    int[] MAX_CHAIN = initMaxChain();
    int[] COMPRESSION_FUNC = initCompressionFunc();

    static int[] initGoodLength() {
        int[] arr = new int[1 + 9];
        arr[1] = 4;
        arr[2] = 4;
        arr[3] = 4;
        arr[4] = 4;
        arr[5] = 8;
        arr[6] = 8;
        arr[7] = 8;
        arr[8] = 32;
        arr[9] = 32;
        return arr;
    }

    /**
     * Level 9 allows 258, the longest match DEFLATE can encode.
     */
    static int[] initMaxLazy() {
        int[] arr = new int[1 + 9];
        arr[1] = 4;
        arr[2] = 5;
        arr[3] = 6;
        arr[4] = 4;
        arr[5] = 16;
        arr[6] = 16;
        arr[7] = 32;
        arr[8] = 128;
        arr[9] = 258;
        return arr;
    }

    static int[] initNiceLength() {
        int[] arr = new int[1 + 9];
        arr[1] = 8;
        arr[2] = 16;
        arr[3] = 32;
        arr[4] = 16;
        arr[5] = 32;
        arr[6] = 128;
        arr[7] = 128;
        arr[8] = 258;
        arr[9] = 258;
        return arr;
    }

    static int[] initMaxChain() {
        int[] arr = new int[1 + 9];
        arr[1] = 4;
        arr[2] = 8;
        arr[3] = 32;
        arr[4] = 16;
        arr[5] = 32;
        arr[6] = 128;
        arr[7] = 256;
        arr[8] = 1024;
        arr[9] = 4096;
        return arr;
    }

    /**
     * Levels 1 to 4 map to 1 and levels 5 to 9 map to 2.
     */
    static int[] initCompressionFunc() {
        int[] arr = new int[1 + 9];
        arr[1] = 1;
        arr[2] = 1;
        arr[3] = 1;
        arr[4] = 1;
        arr[5] = 2;
        arr[6] = 2;
        arr[7] = 2;
        arr[8] = 2;
        arr[9] = 2;
        return arr;
    }
}
