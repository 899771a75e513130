import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Writes a ZIP archive to a stream that cannot seek: every entry is deflated, and its CRC and
 * sizes follow its data in a data descriptor (flag bit 3), then again in the central directory.
 * Names are stored as UTF-8 (flag bit 11).
 */
public final class ZipOutputStream extends DeflaterOutputStream {
    /**
     * Bit 3 (data descriptor) and bit 11 (UTF-8 names).
     */
    private static final int FLAGS = 0x0808;
    /**
     * Day sits in bits 0-4, month in bits 5-8 and years since 1980 in bits 9-15, so 1 + (1 << 5) +
     * 0 = 0x21.
     */
    private static final int DOS_DATE = 0x21; // 1980-01-01

    private Vector entries = new Vector();
    private ZipEntry entry;
    private Crc32Checksum crc = new Crc32Checksum();
    private int written;

    public ZipOutputStream(OutputStream out) {
        super(out, new Deflater(-1, true));
    }

    public final void setLevel(int level) {
        deflater.setLevel(level);
    }

    public final void putNextEntry(ZipEntry newEntry) throws IOException {
        // The previous entry's descriptor must be written before the next header, so offset is
        // read only after closeEntry.
        closeEntry();
        newEntry.offset = written;
        writeInt(0x04034b50);
        writeHeader(newEntry, false);
        entry = newEntry;
    }

    public final void write(byte[] buf, int off, int len) throws IOException {
        // The CRC and size are of the uncompressed bytes. The compressed count comes from the
        // deflater in closeEntry.
        super.write(buf, off, len);
        crc.update(buf, off, len);
        entry.size += len;
    }

    /**
     * Ends the deflate stream of the current entry and writes its data descriptor.
     */
    public final void closeEntry() throws IOException {
        if (entry == null) {
            return;
        }
        super.finish();
        // The totals are read here, before deflater.reset() clears them.
        entry.compressedSize = deflater.getTotalOut();
        entry.crc = (int) crc.getValue();
        // written counts only bytes sent through writeShort and the names. The deflated data
        // reaches out directly, so its length is added here to keep later offsets right.
        written += entry.compressedSize;
        writeInt(0x08074b50);
        writeInt(entry.crc);
        writeInt(entry.compressedSize);
        writeInt(entry.size);
        entries.addElement(entry);
        entry = null;
        deflater.reset();
        crc.reset();
    }

    /**
     * Closes the last entry and writes the central directory. Later calls do nothing.
     */
    public final void finish() throws IOException {
        // A null entries marks the archive as finished, so a second finish or close writes no
        // second directory.
        if (entries == null) {
            return;
        }
        closeEntry();
        int start = written;
        for (int i = 0; i < entries.size(); i++) {
            ZipEntry e = (ZipEntry) entries.elementAt(i);
            writeInt(0x02014b50);
            // This is the version made by. A central record then carries the same fields as a
            // local header.
            writeShort(20);
            writeHeader(e, true);
        }
        int size = written - start;
        writeInt(0x06054b50);
        // The number of this disk and of the directory's disk, both 0, written as one int.
        writeInt(0);
        // The entry count on this disk, then the total.
        writeShort(entries.size());
        writeShort(entries.size());
        writeInt(size);
        writeInt(start);
        // Archive comment length.
        writeShort(0);
        out.flush();
        entries = null;
    }

    /**
     * The fields that a local header and a central directory record share. The local header
     * leaves CRC and sizes at 0, as they are not known yet.
     */
    private void writeHeader(ZipEntry e, boolean central) throws IOException {
        byte[] name = e.name.getBytes("UTF-8");
        writeShort(20);
        writeShort(FLAGS);
        // Method 8 (deflate), then a modification time of 0.
        writeShort(8);
        writeShort(0);
        writeShort(DOS_DATE);
        writeInt(central ? e.crc : 0);
        writeInt(central ? e.compressedSize : 0);
        writeInt(central ? e.size : 0);
        writeShort(name.length);
        // No extra field.
        writeShort(0);
        if (central) {
            // Comment length, disk, internal and external attributes, then the local header.
            writeShort(0);
            writeShort(0);
            writeShort(0);
            writeInt(0);
            writeInt(e.offset);
        }
        out.write(name);
        written += name.length;
    }

    private void writeShort(int value) throws IOException {
        // OutputStream.write(int) keeps the low 8 bits, so value >> 8 writes the second byte.
        out.write(value);
        out.write(value >> 8);
        written += 2;
    }

    private void writeInt(int value) throws IOException {
        writeShort(value);
        writeShort(value >>> 16);
    }
}
