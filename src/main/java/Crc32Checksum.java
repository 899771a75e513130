/**
 * The CRC-32 that ZIP entries carry (polynomial 0xEDB88320).
 */
public final class Crc32Checksum {
    /**
     * TABLE[n] holds the CRC of the single byte n. It is built once, with eight shift-and-xor
     * steps per entry.
     */
    private static final int[] TABLE = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            TABLE[n] = c;
        }
    }

    /**
     * The register starts as all ones (-1), and reset sets it back to that, so one instance can
     * check several entries in turn.
     */
    private int crc = -1;

    public final void reset() {
        crc = -1;
    }

    public final void update(byte[] buf, int off, int len) {
        int c = crc;
        while (--len >= 0) {
            // Each input byte is xored into the low 8 bits of the register. That byte picks a
            // table entry, which is xored with the register shifted down 8.
            c = TABLE[(c ^ buf[off++]) & 0xff] ^ (c >>> 8);
        }
        crc = c;
    }

    public final long getValue() {
        // The register is inverted and masked to an unsigned 32-bit value, so with no input at all
        // the result is 0.
        return (long) ~crc & 0xffffffffL;
    }
}
