/*
 * Compresses bytes written to it and forwards the result to a wrapped stream. Each write hands the
 * data to the Deflater and drains output through a 4096-byte buffer until the Deflater wants input
 * again. flush requests a sync flush before draining, finish drives the stream to its end, and
 * close then closes the wrapped stream.
 */
import java.io.IOException;
import java.io.OutputStream;

public class DeflaterOutputStream extends OutputStream {
    protected OutputStream out;
    private byte[] buffer;
    protected Deflater deflater;

    private void drainDeflater() throws IOException {
        while (!deflater.needsInput()) {
            int len = deflater.deflate(buffer, 0, buffer.length);
            // A zero-length result while input remains means no progress; the check below turns
            // that into an Error.
            if (len <= 0) break;
            out.write(buffer, 0, len);
        }
        if (!deflater.needsInput()) {
            throw new Error("Can't deflate all input?");
        }
    }

    public DeflaterOutputStream(OutputStream out, Deflater deflater) {
        this(out, deflater, 4096);
    }

    private DeflaterOutputStream(OutputStream out, Deflater deflater, int size) {
        this.out = out;
        this.buffer = new byte[size];
        this.deflater = deflater;
    }

    public void flush() throws IOException {
        deflater.syncFlush();
        drainDeflater();
        out.flush();
    }

    public void finish() throws IOException {
        deflater.finish();
        while (!deflater.isFinished()) {
            int len = deflater.deflate(this.buffer, 0, this.buffer.length);
            if (len <= 0) break;
            out.write(buffer, 0, len);
        }
        if (!deflater.isFinished()) {
            throw new Error("Can't deflate all input?");
        }
        out.flush();
    }

    public void close() throws IOException {
        finish();
        out.close();
    }

    public void write(int value) throws IOException {
        // A single byte goes through the array path in a fresh one-element array.
        byte[] singleByte = new byte[1];
        singleByte[0] = (byte) (value & 255);
        write(singleByte, 0, 1);
    }

    public void write(byte[] buf) throws IOException {
        write(buf, 0, buf.length);
    }

    public void write(byte[] buf, int off, int len) throws IOException {
        deflater.setInput(buf, off, len);
        drainDeflater();
    }
}
