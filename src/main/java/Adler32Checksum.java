/**
 * Computes an Adler-32 checksum starting from 1. s1 sums the bytes and s2 sums the running s1
 * values, both reduced modulo 65521, and the result is packed as s2<<16|s1. Bytes are taken in
 * chunks of at most 3800, so s2 cannot overflow an int before each reduction.
 */
public final class Adler32Checksum {
    private int adler;

    public Adler32Checksum() {
        adler = 1;
    }

    public final void reset() {
        adler = 1;
    }

    public final void update(byte[] buf, int off, int len) {
        int s1 = adler & 0xffff;
        int s2 = adler >>> 16;

        while (len > 0) {
            int n = 3800;
            if (n > len) {
                n = len;
            }
            len -= n;
            while (--n >= 0) {
                s1 = s1 + (buf[off++] & 0xff);
                s2 = s2 + s1;
            }
            s1 %= 65521;
            s2 %= 65521;
        }
        adler =  (s2 << 16) | s1;
    }

    public final long getValue() {
        return (long) adler & 0xffffffffL;
    }
}
