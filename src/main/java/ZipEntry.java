/**
 * One file of a ZIP archive. Sizes, CRC and offset are filled in by ZipOutputStream as the entry
 * is written.
 */
public final class ZipEntry {
    String name;
    int crc;
    int compressedSize;
    int size;
    /**
     * The byte offset of this entry's local header from the start of the archive. The central
     * directory points there.
     */
    int offset;

    public ZipEntry(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    /**
     * Only a trailing slash marks a folder.
     */
    public final boolean isDirectory() {
        return name.endsWith("/");
    }
}
