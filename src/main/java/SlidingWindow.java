/**
 * Circular 32 KB output buffer. writeByte and copyMatch append literals and back-references,
 * readFrom appends raw bytes from a BitReader, and readInto hands the oldest unread bytes to the
 * caller. byteCount counts bytes written but not yet read. A write that would push it past 32768
 * throws, so callers drain the buffer with readInto and check freeSpace first.
 */
final class SlidingWindow {
    private byte[] buffer = new byte[32768];
    private int writePos = 0;
    private int byteCount = 0;
    
    public final void writeByte(final int value) {
        if (this.byteCount++ == 32768) {
            throw new IllegalStateException("Window full");
        }
        this.buffer[this.writePos++] = (byte)value;
        // Masking with 0x7FFF wraps the index to 0 after 32767.
        this.writePos &= 0x7FFF;
    }
    
    private void copyOverlapping(int from, int len) {
        while (len-- > 0) {
            this.buffer[this.writePos++] = this.buffer[from++];
            this.writePos &= 0x7FFF;
            from &= 0x7FFF;
        }
    }
    
    /**
     * Copies len bytes from dist back. When the length exceeds the distance, bytes must be copied one
     * at a time so new bytes repeat. With distance 1 and length 4, the last byte is written four
     * times.
     */
    public final void copyMatch(int len, final int dist) {
        if ((this.byteCount += len) > 32768) {
            throw new IllegalStateException("Window full");
        }
        // Example: writePos 10 and dist 20 give a from of 32758, wrapping back past the start.
        int from = this.writePos - dist & 0x7FFF;
        final int border = 32768 - len;
        // The fast path applies only when neither the source run nor the destination run crosses
        // the buffer end. Otherwise copyOverlapping wraps both indices byte by byte.
        if (from <= border && this.writePos < border) {
            if (len <= dist) {
                System.arraycopy(this.buffer, from, this.buffer, this.writePos, len);
                this.writePos += len;
            }
            else {
                while (len-- > 0) {
                    this.buffer[this.writePos++] = this.buffer[from++];
                }
            }
        }
        else {
            this.copyOverlapping(from, len);
        }
    }
    
    public final int readFrom(final BitReader bitReader, int len) {
        // The length is limited by free space and by the bytes the reader can supply. A run that
        // crosses the buffer end is read in two parts, and the second part is read only if the
        // first filled the tail.
        len = Math.min(Math.min(len, 32768 - this.byteCount), bitReader.available());
        final int tail = 32768 - this.writePos;
        int count;
        if (len > tail) {
            if ((count = bitReader.read(this.buffer, this.writePos, tail)) == tail) {
                count += bitReader.read(this.buffer, 0, len - tail);
            }
        }
        else {
            count = bitReader.read(this.buffer, this.writePos, len);
        }
        this.writePos = (this.writePos + count & 0x7FFF);
        this.byteCount += count;
        return count;
    }
    
    public final int freeSpace() {
        return 32768 - this.byteCount;
    }
    
    public final int availableBytes() {
        return this.byteCount;
    }
    
    /**
     * Copies the oldest len unread bytes, or all of them if fewer, with the wrapped tail first.
     */
    public final int readInto(final byte[] buf, int off, int len) {
        // end is the index just past the last byte returned. Example: writePos 5, byteCount 10 and
        // len 10 give end 5 and tailLength 5, so bytes 32763 to 32767 are copied, then bytes 0 to
        // 4.
        int end = this.writePos;
        if (len > this.byteCount) {
            len = this.byteCount;
        }
        else {
            end = (this.writePos - this.byteCount + len & 0x7FFF);
        }
        final int count = len;
        int tailLength;
        if ((tailLength = len - end) > 0) {
            System.arraycopy(this.buffer, 32768 - tailLength, buf, off, tailLength);
            off += tailLength;
            len = end;
        }
        System.arraycopy(this.buffer, end - len, buf, off, len);
        if ((this.byteCount -= count) < 0) {
            throw new IllegalStateException();
        }
        return count;
    }
    
    public final void reset() {
        this.writePos = 0;
        this.byteCount = 0;
    }
}
