import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the entries of a ZIP archive in stream order, stored or deflated. Every byte, headers
 * included, goes through one BitReader, so the bytes that follow a deflate stream are read from
 * where the inflater stopped.
 */
public final class ZipInputStream extends InputStream {
    private InputStream in;
    private byte[] buffer = new byte[4096];
    private byte[] header = new byte[26];
    /**
     * Headers and deflated data are all read through this one reader. Bytes the inflater has
     * buffered past its stream are therefore not lost.
     */
    private BitReader input = new BitReader();
    private Inflater inflater = new Inflater(input);
    private ZipEntry entry;
    private boolean deflated;
    private boolean descriptor;
    private int storedLeft;

    public ZipInputStream(InputStream in) {
        this.in = in;
    }

    /**
     * Skips what is left of the current entry and reads the next local header. Returns null at
     * the central directory.
     */
    public final ZipEntry getNextEntry() throws IOException {
        if (entry != null) {
            // Draining the entry also reads past its data descriptor, so the next signature is
            // next in the input.
            while (read(buffer, 0, buffer.length) >= 0) {
            }
        }
        // The signature is read into header[0..3], and the 26 fixed bytes then overwrite header
        // from 0. readShort and readInt offsets therefore count from just after the signature:
        // flags at 2, method at 4, compressed size at 14, name length at 22, extra length at 24.
        readFully(header, 4);
        int signature = readInt(0);
        // A central directory record or the end record means there are no more entries.
        if (signature == 0x02014b50 || signature == 0x06054b50) {
            return null;
        }
        if (signature != 0x04034b50) {
            throw new IOException("Not a ZIP local header");
        }
        readFully(header, 26);
        int flags = readShort(2);
        int method = readShort(4);
        if (method != 0 && method != 8) {
            throw new IOException("Unsupported compression method " + method);
        }
        byte[] name = new byte[readShort(22)];
        readFully(name, name.length);
        byte[] extra = new byte[readShort(24)];
        readFully(extra, extra.length);
        // Flag bit 11 marks the name as UTF-8.
        entry = new ZipEntry(new String(name, (flags & 0x800) != 0 ? "UTF-8" : "ISO-8859-1"));
        deflated = method == 8;
        descriptor = (flags & 8) != 0;
        storedLeft = readInt(14);
        // Each entry starts a new deflate stream.
        inflater.reset();
        return entry;
    }

    public final int read() throws IOException {
        byte[] one = new byte[1];
        // The & 0xff returns a 0xFF byte as 255, so it is never mistaken for -1.
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    /**
     * Reads the current entry's data. At its end, the data descriptor, if any, is read past and -1
     * is returned.
     */
    public final int read(byte[] buf, int off, int len) throws IOException {
        if (entry == null) {
            return -1;
        }
        if (!deflated) {
            if (storedLeft == 0) {
                entry = null;
                return -1;
            }
            // New bytes are fetched only once the reader is empty, so leftovers from the last fill
            // are used first.
            if (input.available() == 0) {
                fill();
            }
            int n = input.read(buf, off, Math.min(len, storedLeft));
            storedLeft -= n;
            return n;
        }
        try {
            while (true) {
                int n = inflater.inflate(buf, off, len);
                // With len 0, inflate can return nothing without being at the end, so 0 is
                // returned rather than looping.
                if (n > 0 || len == 0) {
                    return n;
                }
                // Once the final deflate block is done, the bytes that follow are the descriptor
                // or the next header.
                if (inflater.finished()) {
                    break;
                }
                // inflate gave nothing and the stream is not done, so it needs more input.
                fill();
            }
        } catch (DataFormatException e) {
            throw new IOException(e.getMessage());
        }
        if (descriptor) {
            // CRC and sizes, after a signature that some writers leave out.
            readFully(header, 4);
            // With the signature, 12 bytes follow: CRC and both sizes. Without it, the 4 bytes
            // just read were the CRC and 8 remain.
            readFully(header, readInt(0) == 0x08074b50 ? 12 : 8);
        }
        entry = null;
        return -1;
    }

    public final void close() throws IOException {
        in.close();
    }

    private void fill() throws IOException {
        int n = in.read(buffer, 0, buffer.length);
        if (n <= 0) {
            // The end of input inside an entry or header is an error. A read of 0 bytes counts as
            // the end as well.
            throw new EOFException("Unexpected end of ZIP archive");
        }
        input.setInput(buffer, 0, n);
    }

    private void readFully(byte[] buf, int len) throws IOException {
        for (int off = 0; off < len; ) {
            if (input.available() == 0) {
                fill();
            }
            off += input.read(buf, off, len - off);
        }
    }

    private int readShort(int at) {
        return (header[at] & 0xff) | (header[at + 1] & 0xff) << 8;
    }

    private int readInt(int at) {
        // Little endian. A value of 2^31 or more comes out negative.
        return readShort(at) | readShort(at + 2) << 16;
    }
}
