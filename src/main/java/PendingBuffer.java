/**
 * BitBuffer built with argument 0x10000; Deflater and DeflateTree write through it.
 */
final class PendingBuffer extends BitBuffer {

    public PendingBuffer() {
        super(0x10000);
    }

}
