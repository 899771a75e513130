/**
 * Output buffer of the deflater. Bits are packed least significant first, and every whole byte
 * goes into the array at once, so bitCount stays under 8. Deflater.deflate empties it through
 * readBytes.
 */
class BitBuffer {
    private byte[] buffer;
    private int readPos;
    int outPos;
    int bitBuffer;
    int bitCount;

    BitBuffer(int size) {
        buffer = new byte[size];
    }

    /**
     * value must fit in count bits. bitCount is under 8 on entry, so a count of up to 24 still
     * fits in the int. Room left in the array is not checked.
     */
    final void writeBits(int value, int count) {
        bitBuffer |= value << bitCount;
        bitCount += count;
        while (bitCount >= 8) {
            buffer[outPos++] = (byte) bitBuffer;
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    /**
     * Pads the bits written so far with zeros up to the next byte boundary.
     */
    final void alignToByte() {
        if (bitCount > 0) {
            buffer[outPos++] = (byte) bitBuffer;
        }
        bitBuffer = 0;
        bitCount = 0;
    }

    /**
     * Writes straight to the array and skips the bit buffer, so it belongs only after alignToByte.
     */
    final void writeShortLsb(int value) {
        buffer[outPos++] = (byte) value;
        buffer[outPos++] = (byte) (value >> 8);
    }

    final void writeShortMsb(int value) {
        buffer[outPos++] = (byte) (value >> 8);
        buffer[outPos++] = (byte) value;
    }

    final void writeBytes(byte[] bytes, int off, int len) {
        System.arraycopy(bytes, off, buffer, outPos, len);
        outPos += len;
    }

    /**
     * Copies out up to len unread bytes. Once all are read, the buffer starts again at 0.
     */
    final int readBytes(byte[] out, int off, int len) {
        if (len > outPos - readPos) {
            len = outPos - readPos;
        }
        System.arraycopy(buffer, readPos, out, off, len);
        readPos += len;
        // Starting again at 0 once the buffer is drained lets the next block use the whole array.
        if (readPos == outPos) {
            readPos = 0;
            outPos = 0;
        }
        return len;
    }

    final boolean isFlushed() {
        return outPos == 0;
    }

    /**
     * A stored block can take the whole buffer, so another block fits only once it is empty.
     */
    final boolean hasSpace() {
        return isFlushed();
    }
}
