/**
 * 32768-byte ring of output. byteCount counts bytes written but not yet read, and writing past
 * capacity throws.
 */
final class SlidingWindow {
    private byte[] buffer = new byte[32768];
    private int writePos = 0;
    private int byteCount = 0;
    
    public final void writeByte(final int n) {
        if (this.byteCount++ == 32768) {
            throw new IllegalStateException("Window full");
        }
        this.buffer[this.writePos++] = (byte)n;
        this.writePos &= 0x7FFF;
    }
    
    private void copyOverlapping(int n, int i) {
        while (i-- > 0) {
            this.buffer[this.writePos++] = this.buffer[n++];
            this.writePos &= 0x7FFF;
            n &= 0x7FFF;
        }
    }
    
    /**
     * Copies n bytes from n2 back. When the length exceeds the distance, bytes must be copied one
     * at a time so new bytes repeat. With distance 1 and length 4, the last byte is written four
     * times.
     */
    public final void copyMatch(int n, final int n2) {
        if ((this.byteCount += n) > 32768) {
            throw new IllegalStateException("Window full");
        }
        int n3 = this.writePos - n2 & 0x7FFF;
        final int n4 = 32768 - n;
        // The fast path applies only when neither the source nor the destination wraps.
        if (n3 <= n4 && this.writePos < n4) {
            if (n <= n2) {
                System.arraycopy(this.buffer, n3, this.buffer, this.writePos, n);
                this.writePos += n;
            }
            else {
                while (n-- > 0) {
                    this.buffer[this.writePos++] = this.buffer[n3++];
                }
            }
        }
        else {
            this.copyOverlapping(n3, n);
        }
    }
    
    /**
     * Fills free space from the reader, wrapping to index 0. The second read happens only if the
     * first one filled to the buffer's end.
     */
    public final int readFrom(final BitReader bitReader, int min) {
        min = Math.min(Math.min(min, 32768 - this.byteCount), bitReader.available());
        final int n = 32768 - this.writePos;
        int n2;
        if (min > n) {
            if ((n2 = bitReader.read(this.buffer, this.writePos, n)) == n) {
                n2 += bitReader.read(this.buffer, 0, min - n);
            }
        }
        else {
            n2 = bitReader.read(this.buffer, this.writePos, min);
        }
        this.writePos = (this.writePos + n2 & 0x7FFF);
        this.byteCount += n2;
        return n2;
    }
    
    public final int freeSpace() {
        return 32768 - this.byteCount;
    }
    
    public final int availableBytes() {
        return this.byteCount;
    }
    
    /**
     * Copies the oldest n2 unread bytes, or all of them if fewer, with the wrapped tail first.
     */
    public final int readInto(final byte[] array, int n, int n2) {
        int writePos = this.writePos;
        if (n2 > this.byteCount) {
            n2 = this.byteCount;
        }
        else {
            writePos = (this.writePos - this.byteCount + n2 & 0x7FFF);
        }
        final int n3 = n2;
        int n4;
        if ((n4 = n2 - writePos) > 0) {
            System.arraycopy(this.buffer, 32768 - n4, array, n, n4);
            n += n4;
            n2 = writePos;
        }
        System.arraycopy(this.buffer, writePos - n2, array, n, n2);
        if ((this.byteCount -= n3) < 0) {
            throw new IllegalStateException();
        }
        return n3;
    }
    
    public final void reset() {
        this.writePos = 0;
        this.byteCount = 0;
    }
}
