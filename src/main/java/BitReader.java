/**
 * Input of the inflater: the array last handed in, read least significant bit first through a bit
 * buffer that takes one byte at a time. Bits left in that buffer carry over to the next array.
 */
final class BitReader {
    private byte[] input;
    private int pos;
    private int end;
    private int bitBuffer;
    private int bitCount;

    /**
     * Bytes of the previous array that were not yet taken are dropped. Bits already in the bit
     * buffer stay.
     */
    final void setInput(byte[] buf, int off, int len) {
        input = buf;
        pos = off;
        end = off + len;
    }

    /**
     * The next n bits, without consuming them, or -1 when fewer are left.
     */
    final int peekBits(int n) {
        // A short read keeps the bytes it pulled in, so a retry after setInput goes on from them.
        // An n of 0 returns 0.
        while (bitCount < n) {
            if (pos == end) {
                return -1;
            }
            bitBuffer |= (input[pos++] & 0xff) << bitCount;
            bitCount += 8;
        }
        return bitBuffer & ((1 << n) - 1);
    }

    /**
     * n must not exceed the bits that peekBits made available.
     */
    final void dropBits(int n) {
        bitBuffer >>>= n;
        bitCount -= n;
    }

    final int getAvailableBits() {
        return bitCount;
    }

    final void alignToByte() {
        dropBits(bitCount & 7);
    }

    /**
     * Whole bytes left: those in the bit buffer and those not yet taken from the array.
     */
    final int available() {
        return end - pos + (bitCount >> 3);
    }

    /**
     * Copies up to len bytes, the bit buffer's first. The reader must be at a byte boundary.
     */
    final int read(byte[] buf, int off, int len) {
        int count = 0;
        while (bitCount >= 8 && count < len) {
            buf[off + count++] = (byte) bitBuffer;
            dropBits(8);
        }
        int n = Math.min(len - count, end - pos);
        System.arraycopy(input, pos, buf, off + count, n);
        pos += n;
        return count + n;
    }
}
