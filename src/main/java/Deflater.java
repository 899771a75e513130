/**
 * Produces a zlib stream by driving a DeflaterEngine that writes into a PendingBuffer, then
 * copying the buffered bytes into the caller's array. The state field is a bit set: 16 means the
 * header is out, 4 requests a sync flush, 8 requests finish, and 30 marks a completed stream.
 * Callers feed setInput and call deflate repeatedly; after finish, further deflate calls write the
 * trailer.
 */
public final class Deflater {
    private int level;
    private boolean noHeader;
    private int state;
    private long totalOut;
    private PendingBuffer pending = new PendingBuffer();
    private DeflaterEngine engine = new DeflaterEngine(pending);

    public Deflater() {
        this(-1, false);
    }

    public Deflater(int level, boolean noHeader) {
        this.noHeader = noHeader;
        engine.setStrategy(0);
        setLevel(level);
        reset();
    }

    public final void reset() {
        // With noHeader the header step is skipped by starting in state 16.
        state = noHeader ? 16 : 0;
        totalOut = 0L;
        pending.bitCount = 0;
        pending.outPos = 0;
        pending.bitBuffer = 0;
        engine.reset();
    }

    public final int getTotalOut() {
        return (int) totalOut;
    }

    final void syncFlush() {
        state |= 4;
    }

    /**
     * Sets both the flush bit and the finish bit.
     */
    public final void finish() { state |= 0x0C; }

    public final boolean isFinished() {
        return state == 30 && pending.isFlushed();
    }

    public final boolean needsInput() { return engine.needsInput(); }

    public final void setInput(byte[] buf, int off, int len) {
        if ((state & 8) != 0) {
            throw new IllegalStateException("finish()/end() already called");
        }
        engine.setInput(buf, off, len);
    }

    public final void setLevel(int newLevel) {
        // -1 selects level 6; the engine is told only when the level actually changes.
        if (newLevel == -1) {
            newLevel = 6;
        } else if (newLevel < 0 || newLevel > 9) {
            throw new IllegalArgumentException();
        }
        if (this.level != newLevel) {
            this.level = newLevel;
            engine.setCompressionLevel(newLevel);
        }
    }

    public final int deflate(byte[] buf, int off, int len) {
        int origLen = len;
        if (state == 127) {
            throw new IllegalStateException("Deflater closed");
        }

        if (state < 16) {
            // Write the zlib stream header
            int levelFlag;
            // Maps the level to the header's two-bit level field: 1–2 give 0, 3–4 give 1, 5–6 give
            // 2, 7–8 give 3, and 0 and 9 fall outside and become 3.
            if ((levelFlag = (level - 1) >> 1) < 0 || levelFlag > 3) {
                levelFlag = 3;
            }
            int header = 0x7800 | (levelFlag << 6);
            if ((state & 1) != 0) {
                header |= 0x0020;
            }
            // Rounds the header up to a multiple of 31 for the zlib header check; at level 6,
            // 0x7880 leaves remainder 3, so 0x789C is written.
            int headerCheck = header + (31 - (header % 31));
            pending.writeShortMsb(headerCheck);
            if ((state & 1) != 0) {
                int checksum = engine.getChecksumValue();
                engine.resetChecksum();
                pending.writeShortMsb(checksum >> 16);
                pending.writeShortMsb(checksum & 0xFFFF);
            }
            // Keeps any flush or finish request across the header write.
            state = 0x10 | (state & 0x0C);
        }

        while (true) {
            // Pending output is drained before the engine is asked for more, and the call returns
            // once the caller's buffer is full or the stream is complete.
            int count = pending.readBytes(buf, off, len);
            off += count;
            totalOut += count;
            if ((len -= count) == 0 || state == 30) {
                return origLen - len;
            }
            if (engine.deflate((state & 4) != 0, (state & 8) != 0)) {
                continue;
            }
            // With no flush or finish pending, the engine running out of input ends this call.
            if (state == 16) {
                return origLen - len;
            }
            if (state == 20) {
                // Pad with empty static blocks after a flush
                if (level != 0) {
                    // Each writeBits(2, 10) is an empty fixed-code block: 3 header bits plus the
                    // 7-bit end code. With 3 bits pending, 13 bits are needed, so two blocks are
                    // written.
                    for (int neededBits = 8 + (-pending.bitCount & 7); neededBits > 0; neededBits -= 10) {
                        pending.writeBits(2, 10);
                    }
                }
                state = 16;
                continue;
            }
            if (state == 28) {
                // Finish the stream and append the checksum trailer
                pending.alignToByte();
                if (!noHeader) {
                    int checksum = engine.getChecksumValue();
                    pending.writeShortMsb(checksum >> 16);
                    pending.writeShortMsb(checksum & 0xFFFF);
                }
                state = 30;
            }
        }
    }
}
