/**
 * Compresses bytes into deflate blocks over a 64 KB window, in stored, greedy or lazy mode as
 * chosen by setCompressionLevel. Callers pass input with setInput and call deflate, giving more
 * input whenever needsInput is true. deflate copies input into the window, updates the checksum,
 * finds repeats through hash chains, and hands literals, matches and finished blocks to a
 * DeflateTree that writes into the same PendingBuffer. The free space in that buffer also bounds
 * each deflate call. All positions are window indices, and slideWindow shifts them down by 32768
 * as the scan nears the window end.
 */
final class DeflaterEngine implements DeflateConfig {
    /**
     * Rolling hash for the bytes at strStart. updateHash seeds it from two bytes and insertString
     * folds in a third.
     */
    private int hashValue;
    /**
     * Most recent window position for each 15-bit hash, with 0 meaning none. Positions up to 65535
     * are stored in shorts and read back with & 0xFFFF.
     */
    private short[] hashHead;
    /**
     * Earlier position with the same hash, indexed by position & 0x7FFF, so the entries form
     * chains toward older candidates.
     */
    private short[] prevChain;
    private int matchStart;
    private int matchLength;
    /**
     * In lazy mode, true while the byte at strStart - 1 has been scanned but not yet emitted as a
     * literal.
     */
    private boolean prevMatchPending;
    /**
     * Window index where the block not yet flushed begins.
     */
    private int blockStart;
    private int strStart;
    /**
     * Bytes from strStart on that have been copied into the window but not yet compressed.
     */
    private int lookahead;
    private byte[] window;
    private int strategy;
    private int maxChainLength;
    private int maxLazyMatch;
    private int niceLength;
    private int goodLength;
    /**
     * deflate throws Error for any value other than 0, 1 or 2.
     */
    private int compressionMode;
    private byte[] inputBuffer;
    private long totalInputBytes;
    /**
     * inputPos and inputEnd bound the unread part of the caller's inputBuffer.
     */
    private int inputPos;
    private int inputEnd;
    /**
     * Output buffer shared with blockWriter; deflate stops looping once it has no space.
     */
    private PendingBuffer input;
    private DeflateTree blockWriter;
    private Adler32Checksum checksum;
    
    /**
     * The window holds two 32 KB halves, and slideWindow discards the lower one. strStart and
     * blockStart begin at 1 because a hash head of 0 means an empty chain.
     */
    DeflaterEngine(PendingBuffer pending) {
        this.input = pending;
        this.blockWriter = new DeflateTree(pending);
        this.checksum = new Adler32Checksum();
        this.window = new byte[65536];
        this.hashHead = new short[32768];
        this.prevChain = new short[32768];
        this.strStart = 1;
        this.blockStart = 1;
    }
    
    /**
     * Returns to the state of a new engine: a matchLength of 2 means no match, and the zeroed
     * tables leave every hash chain empty. The compression mode, tuning values and any unconsumed
     * input are kept.
     */
    public final void reset() {
        this.blockWriter.reset();
        this.checksum.reset();
        this.strStart = 1;
        this.blockStart = 1;
        this.lookahead = 0;
        this.totalInputBytes = 0L;
        this.prevMatchPending = false;
        this.matchLength = 2;
        for (int i = 0; i < 32768; ++i) {
            this.hashHead[i] = 0;
        }
        for (int i = 0; i < 32768; ++i) {
            this.prevChain[i] = 0;
        }
    }
    
    public final void resetChecksum() {
        this.checksum.reset();
    }
    
    /**
     * Covers every byte copied from input into the window since the last reset.
     */
    public final int getChecksumValue() {
        return (int)this.checksum.getValue();
    }
    
    public final void setStrategy(final int strategy) {
        this.strategy = strategy;
    }
    
    /**
     * The level selects the tuning values and a mode (0 stored, 1 greedy, 2 lazy). When the mode
     * changes, data pending under the old mode is written out first, so the new mode starts on a
     * block boundary.
     */
    public final void setCompressionLevel(final int level) {
        // The tables are indexed directly by level, so level must be a valid index into them.
        this.goodLength = DeflateConfig.GOOD_LENGTH[level];
        this.maxLazyMatch = DeflateConfig.MAX_LAZY[level];
        this.niceLength = DeflateConfig.NICE_LENGTH[level];
        this.maxChainLength = DeflateConfig.MAX_CHAIN[level];
        if (DeflateConfig.COMPRESSION_FUNC[level] != this.compressionMode) {
            switch (this.compressionMode) {
                case 0: {
                    if (this.strStart > this.blockStart) {
                        this.blockWriter.writeStoredBlock(this.window, this.blockStart, this.strStart - this.blockStart, false);
                        this.blockStart = this.strStart;
                    }
                    // When leaving stored mode, the hash is seeded at strStart so that matching
                    // can start there.
                    this.updateHash();
                    break;
                }
                case 1: {
                    if (this.strStart > this.blockStart) {
                        this.blockWriter.flushBlock(this.window, this.blockStart, this.strStart - this.blockStart, false);
                        this.blockStart = this.strStart;
                        break;
                    }
                    break;
                }
                case 2: {
                    // A byte held back for lazy matching is emitted before the mode changes.
                    if (this.prevMatchPending) {
                        this.blockWriter.addLiteral(this.window[this.strStart - 1] & 0xFF);
                    }
                    if (this.strStart > this.blockStart) {
                        this.blockWriter.flushBlock(this.window, this.blockStart, this.strStart - this.blockStart, false);
                        this.blockStart = this.strStart;
                    }
                    this.prevMatchPending = false;
                    this.matchLength = 2;
                    break;
                }
            }
            this.compressionMode = DeflateConfig.COMPRESSION_FUNC[level];
        }
    }
    
    private void updateHash() {
    	// Only two bytes are combined here; insertString adds the third, so a lookup always hashes
    	// three bytes.
    	this.hashValue = (this.window[this.strStart] << 5 ^ this.window[this.strStart + 1]);
    }
    
    /**
     * Links strStart into the chain for the three-byte hash at that position and returns the
     * previous head. Example: position 40000 is stored as the short -25536, and & 0xFFFF turns it
     * back into 40000.
     */
    private int insertString() {
        final int hashValue = (this.hashValue << 5 ^ this.window[this.strStart + 2]) & 0x7FFF;
        short head;
        this.prevChain[this.strStart & 0x7FFF] = (head = this.hashHead[hashValue]);
        this.hashHead[hashValue] = (short)this.strStart;
        this.hashValue = hashValue;
        return head & 0xFFFF;
    }
    
    /**
     * Moves the upper half of the window down and shifts every stored position by 32768. Entries
     * that point into the discarded lower half become 0, which ends their chains. Example: a
     * strStart of 65274 becomes 32506.
     */
    private void slideWindow() {
        System.arraycopy(this.window, 32768, this.window, 0, 32768);
        this.matchStart -= 32768;
        this.strStart -= 32768;
        this.blockStart -= 32768;
        for (int i = 0; i < 32768; ++i) {
            final int head = this.hashHead[i] & 0xFFFF;
            this.hashHead[i] = ((head >= 32768) ? ((short)(head - 32768)) : 0);
        }
        for (int j = 0; j < 32768; ++j) {
            final int prev = this.prevChain[j] & 0xFFFF;
            this.prevChain[j] = ((prev >= 32768) ? ((short)(prev - 32768)) : 0);
        }
    }
    
    /**
     * Walks the hash chain from curMatch and keeps the longest match in matchStart and matchLength. It
     * returns true only when that match is at least 3 bytes long.
     */
    private boolean longestMatch(int curMatch) {
        int chainLength = this.maxChainLength;
        int niceLength = this.niceLength;
        final short[] prevChain = this.prevChain;
        int scan = this.strStart;
        int bestEnd = this.strStart + this.matchLength;
        int bestLength = Math.max(this.matchLength, 2);
        // limit keeps match distances within 32506 bytes. Chain positions at or below it,
        // including 0, end the search.
        final int limit = Math.max(this.strStart - 32506, 0);
        final int strEnd = scan + 258 - 1;
        byte scanEnd1 = this.window[bestEnd - 1];
        byte scanEnd = this.window[bestEnd];
        // When a good match is already in hand, only a quarter of the chain is searched.
        if (bestLength >= this.goodLength) {
            chainLength >>= 2;
        }
        // A match cannot run past the bytes left to compress.
        if (niceLength > this.lookahead) {
            niceLength = this.lookahead;
        }
        do {
            // The bytes at the end of the current best length are checked first. This rejects most
            // candidates that cannot beat it before a full comparison is made.
            if (this.window[curMatch + bestLength] == scanEnd && this.window[curMatch + bestLength - 1] == scanEnd1 && this.window[curMatch] == this.window[scan] && this.window[curMatch + 1] == this.window[scan + 1]) {
                int match = curMatch + 2;
                scan += 2;
                // Compares eight bytes per pass until a mismatch or strEnd. On a mismatch, scan
                // stops on the differing byte, so scan - strStart is the match length.
                while (this.window[++scan] == this.window[++match] && this.window[++scan] == this.window[++match] && this.window[++scan] == this.window[++match] && this.window[++scan] == this.window[++match] && this.window[++scan] == this.window[++match] && this.window[++scan] == this.window[++match] && this.window[++scan] == this.window[++match] && this.window[++scan] == this.window[++match] && scan < strEnd) {}
                if (scan > bestEnd) {
                    this.matchStart = curMatch;
                    bestEnd = scan;
                    bestLength = scan - this.strStart;
                    if (bestLength >= niceLength) {
                        break;
                    }
                    scanEnd1 = this.window[bestEnd - 1];
                    scanEnd = this.window[bestEnd];
                }
                // scan is reset for the next candidate in the chain.
                scan = this.strStart;
            }
        } while ((curMatch = (prevChain[curMatch & 0x7FFF] & 0xFFFF)) > limit && --chainLength != 0);
        // Capped by lookahead because bytes beyond it have not been read from input yet.
        this.matchLength = Math.min(bestLength, this.lookahead);
        return this.matchLength >= 3;
    }
    
    /**
     * flush asks for a flush once all input is consumed, and finish marks the block written by that
     * flush as final. It returns true when more can be done after more input or output space, and
     * false when it is idle or the final block is written.
     */
    public final boolean deflate(final boolean flush, final boolean finish) {
        boolean progress;
        do {
            // Keeps room at the window end for a full lookahead before filling.
            if (this.strStart >= 65274) {
                this.slideWindow();
            }
            // Fills until 262 bytes lie ahead, which covers a 258-byte match plus hashing, and
            // copies no further than the window end. Example: with strStart 100, lookahead 0 and
            // 5000 input bytes, n is min(65436, 5000) = 5000.
            while (this.lookahead < 262 && this.inputPos < this.inputEnd) {
                int n;
                if ((n = 65536 - this.lookahead - this.strStart) > this.inputEnd - this.inputPos) {
                    n = this.inputEnd - this.inputPos;
                }
                System.arraycopy(this.inputBuffer, this.inputPos, this.window, this.strStart + this.lookahead, n);
                this.checksum.update(this.inputBuffer, this.inputPos, n);
                this.inputPos += n;
                this.totalInputBytes += n;
                this.lookahead += n;
            }
            if (this.lookahead >= 3) {
                this.updateHash();
            }
            // A flush takes effect only after all input has been copied into the window.
            final boolean flushNow = flush && inputPos == inputEnd;
            switch (compressionMode) {
                case 0: {
                    // Stored mode needs no lookahead, so all copied bytes are taken at once.
                    if (flushNow || this.lookahead != 0) {
                        this.strStart += this.lookahead;
                        this.lookahead = 0;
                        int storedLength;
                        // A stored block is written in three cases: it reaches the maximum stored
                        // length; it starts in the lower half that slideWindow discards and has
                        // grown to 32506 bytes; or a flush is requested.
                        if ((storedLength = this.strStart - this.blockStart) >= DeflateConfig.MAX_STORED_LENGTH || (this.blockStart < 32768 && storedLength >= 32506) || flushNow) {
                            boolean lastBlock = finish;
                            // Longer data is written in pieces. Only a piece that ends the data
                            // can be the last block.
                            if (storedLength > DeflateConfig.MAX_STORED_LENGTH) {
                                storedLength = DeflateConfig.MAX_STORED_LENGTH;
                                lastBlock = false;
                            }
                            this.blockWriter.writeStoredBlock(this.window, this.blockStart, storedLength, lastBlock);
                            this.blockStart += storedLength;
                            progress = !lastBlock;
                        }
                        else {
                            progress = true;
                        }
                    }
                    else {
                        progress = false;
                    }
                    break;
                }
                case 1: {
                    // Matching waits for a full lookahead unless a flush is requested, so a match
                    // is never cut short by bytes not yet read.
                    if (lookahead >= 262 || flushNow) {
                        while (true) {
                            if (this.lookahead < 262 && !flushNow) {
                                progress = true;
                                break;
                            }
                            // When flushing with nothing left, the block is closed and marked
                            // final if finish is set.
                            if (this.lookahead == 0) {
                                this.blockWriter.flushBlock(this.window, this.blockStart, this.strStart - this.blockStart, finish);
                                this.blockStart = this.strStart;
                                progress = false;
                                break;
                            }
                            if (this.strStart > 65274) {
                                this.slideWindow();
                            }
                            int head;
                            // Strategy 2 skips matching, so only literals are emitted. A head of
                            // 0, or one more than 32506 bytes back, is not tried.
                            if (this.lookahead >= 3 && (head = this.insertString()) != 0 && this.strategy != 2 && this.strStart - head <= 32506 && this.longestMatch(head)) {
                                // addMatch reports whether the block buffer is now full.
                                final boolean full = this.blockWriter.addMatch(this.strStart - this.matchStart, this.matchLength);
                                this.lookahead -= this.matchLength;
                                // Positions inside a short match are hashed too, so later matches
                                // can start there; a long match is skipped over and the hash is
                                // reseeded after it. Example: a 3-byte match inserts start+1 and
                                // start+2, then moves to start+3.
                                if (this.matchLength <= this.maxLazyMatch && this.lookahead >= 3) {
                                    while (--this.matchLength > 0) {
                                        ++this.strStart;
                                        this.insertString();
                                    }
                                    ++this.strStart;
                                }
                                else {
                                    this.strStart += this.matchLength;
                                    if (this.lookahead >= 2) {
                                        this.updateHash();
                                    }
                                }
                                this.matchLength = 2;
                                // A full block falls through to the flush below.
                                if (!full) {
                                    continue;
                                }
                            }
                            else {
                                this.blockWriter.addLiteral(this.window[this.strStart] & 0xFF);
                                ++this.strStart;
                                --this.lookahead;
                            }
                            if (this.blockWriter.isFull()) {
                                // Only the block that consumes the last byte is marked final.
                                final boolean lastBlock = finish && this.lookahead == 0;
                                this.blockWriter.flushBlock(this.window, this.blockStart, this.strStart - this.blockStart, lastBlock);
                                this.blockStart = this.strStart;
                                progress = !lastBlock;
                                break;
                            }
                        }
                    }
                    else {
                        progress = false;
                    }
                    break;
                }
                case 2: {
                    if (lookahead >= 262 || flushNow) {
                        while (true) {
                            if (this.lookahead < 262 && !flushNow) {
                                progress = true;
                                break;
                            }
                            if (this.lookahead == 0) {
                                if (this.prevMatchPending) {
                                    this.blockWriter.addLiteral(this.window[this.strStart - 1] & 0xFF);
                                }
                                this.prevMatchPending = false;
                                this.blockWriter.flushBlock(this.window, this.blockStart, this.strStart - this.blockStart, finish);
                                this.blockStart = this.strStart;
                                progress = false;
                                break;
                            }
                            if (this.strStart >= 65274) {
                                this.slideWindow();
                            }
                            // The match found at the previous position is kept, and the match at
                            // strStart is compared with it before either is emitted.
                            final int prevMatch = this.matchStart;
                            final int prevLength = this.matchLength;
                            if (this.lookahead >= 3) {
                                final int head = this.insertString();
                                // A short new match is dropped. Under strategy 1 this applies to
                                // any match of 5 bytes or less; otherwise only to a 3-byte match
                                // more than 4096 bytes back.
                                if (this.strategy != 2 && head != 0 && this.strStart - head <= 32506 && this.longestMatch(head) && this.matchLength <= 5 && (this.strategy == 1 || (this.matchLength == 3 && this.strStart - this.matchStart > 4096))) {
                                    this.matchLength = 2;
                                }
                            }
                            // The previous match wins unless the new one is longer. It began at
                            // strStart - 1, so strStart advances prevLength - 1 more times.
                            // Example: prevLength 5 gives steps of 3, which means three loop
                            // advances plus one final step, four in all.
                            if (prevLength >= 3 && this.matchLength <= prevLength) {
                                this.blockWriter.addMatch(this.strStart - 1 - prevMatch, prevLength);
                                int steps = prevLength - 2;
                                do {
                                    ++this.strStart;
                                    --this.lookahead;
                                    if (this.lookahead >= 3) {
                                        this.insertString();
                                    }
                                } while (--steps > 0);
                                ++this.strStart;
                                --this.lookahead;
                                this.prevMatchPending = false;
                                this.matchLength = 2;
                            }
                            else {
                                // Otherwise the previous byte becomes a literal, and the current
                                // byte waits for the next comparison.
                                if (this.prevMatchPending) {
                                    this.blockWriter.addLiteral(this.window[this.strStart - 1] & 0xFF);
                                }
                                this.prevMatchPending = true;
                                ++this.strStart;
                                --this.lookahead;
                            }
                            if (this.blockWriter.isFull()) {
                                // A pending byte has not been emitted, so it stays out of this
                                // block and starts the next one.
                                int length = this.strStart - this.blockStart;
                                if (this.prevMatchPending) {
                                    --length;
                                }
                                // The last block requires that no input is left and no byte is
                                // held back.
                                final boolean lastBlock = finish && this.lookahead == 0 && !this.prevMatchPending;
                                this.blockWriter.flushBlock(this.window, this.blockStart, length, lastBlock);
                                this.blockStart += length;
                                progress = !lastBlock;
                                break;
                            }
                        }
                    }
                    else {
                        progress = false;
                    }
                    break;
                }
                default: {
                    throw new Error();
                }
            }
        } while (this.input.hasSpace() && progress);
        return progress;
    }
    
    /**
     * Takes the caller's array for len bytes from off. It throws if earlier input is still
     * unconsumed.
     */
    public final void setInput(final byte[] inputBuffer, final int off, final int len) {
        if (this.inputPos < this.inputEnd) {
            throw new IllegalStateException("Old input was not completely processed");
        }
        final int end = off + len;
        // off > off + len rejects a negative len and int overflow.
        if (off < 0 || off > end || end > inputBuffer.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        // deflate later reads straight from this array, so its contents must stay unchanged until
        // needsInput returns true.
        this.inputBuffer = inputBuffer;
        this.inputPos = off;
        this.inputEnd = end;
    }
    
    /**
     * True once all input given to setInput has been copied into the window, and also before any
     * input has been given.
     */
    public final boolean needsInput() {
        return this.inputEnd == this.inputPos;
    }
}
