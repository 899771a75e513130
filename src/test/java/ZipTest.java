/*
 * These tests check the app's own ZipOutputStream, ZipInputStream, ZipEntry, DeflaterOutputStream
 * and Deflater against java.util.zip in both directions, at levels 0, 1, 5 and 9. The samples
 * cover empty, tiny, repetitive, random and mixed data, so both stored and compressed paths are
 * exercised. Archives the app writes are read with the JDK's streaming reader and with ZipFile,
 * which goes by the central directory. Archives the JDK writes are read by the app through
 * SlowStream, so headers and codes are split across reads. Garbage input and a truncated archive
 * must both end in IOException.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.jar.JarOutputStream;

import org.junit.Test;

/**
 * The app's deflate, inflate and ZIP code against the JDK's java.util.zip, both ways.
 */
public class ZipTest {
    static byte[][] samples() {
        byte[] text = new byte[100000];
        String line = "MiniHalo packs a folder into a ZIP archive, line after line. ";
        for (int i = 0; i < text.length; i++) {
            // Stepping 7/5 of a character per byte, wrapped by the line's length, gives text that
            // repeats without being a plain copy of the line.
            text[i] = (byte) line.charAt((i * 7 / 5) % line.length());
        }
        byte[] random = new byte[70000];
        // The fixed seed makes the incompressible block the same on every run.
        new Random(1).nextBytes(random);
        byte[] mixed = new byte[200000];
        for (int i = 0; i < mixed.length; i += 1000) {
            // Every third 1000-byte block comes from random, the others from text, at offset i %
            // 50000, which stays inside both arrays. For example, i=0 copies random[0..1000],
            // i=1000 copies text[1000..2000] and i=3000 copies random[3000..4000].
            System.arraycopy(i % 3000 == 0 ? random : text, i % 50000, mixed, i, 1000);
        }
        return new byte[][] {new byte[0], "Hello".getBytes(), text, random, mixed};
    }

    @Test
    public void whatTheAppWritesTheJdkReadsBack() throws IOException {
        byte[][] samples = samples();
        for (int level : new int[] {0, 1, 5, 9}) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            zip.setLevel(level);
            for (int i = 0; i < samples.length; i++) {
                zip.putNextEntry(new ZipEntry("dir/entry" + i + ".bin"));
                // Written in uneven pieces, as CompressForm writes what each read gives it.
                for (int off = 0; off < samples[i].length; off += 7777) {
                    // Math.min trims the last piece to the array's end, and the empty sample
                    // writes nothing at all.
                    zip.write(samples[i], off, Math.min(7777, samples[i].length - off));
                }
            }
            zip.finish();
            zip.close();
            java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            for (int i = 0; i < samples.length; i++) {
                assertEquals("dir/entry" + i + ".bin", in.getNextEntry().getName());
                assertArrayEquals("level " + level + " entry " + i, samples[i], readAll(in));
            }
            // A null after the last sample shows that no extra entry was written.
            assertNull(in.getNextEntry());
            // The central directory agrees with the entries, for readers that use it.
            java.io.File file = java.io.File.createTempFile("app", ".zip");
            java.nio.file.Files.write(file.toPath(), bytes.toByteArray());
            java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(file);
            assertArrayEquals(samples[2], readAll(zipFile.getInputStream(zipFile.getEntry("dir/entry2.bin"))));
            assertEquals(samples.length, zipFile.size());
            zipFile.close();
            file.delete();
        }
    }

    @Test
    public void whatTheJdkWritesTheAppReadsBack() throws IOException {
        byte[][] samples = samples();
        for (int level : new int[] {0, 1, 5, 9}) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            JarOutputStream jar = new JarOutputStream(bytes);
            jar.setLevel(level);
            // A JarOutputStream adds the JAR marker extra field to its first entry, so the app's
            // reader must skip extra data in the local header.
            jar.putNextEntry(new java.util.zip.ZipEntry("META-INF/"));
            for (int i = 0; i < samples.length; i++) {
                java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry("entry" + i);
                // Deflated entries are written with their sizes in a data descriptor after the
                // data, so this one stored entry also checks the header-sized path.
                if (i == 2) {
                    // A stored entry, whose sizes the local header gives.
                    java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                    crc.update(samples[i]);
                    entry.setMethod(java.util.zip.ZipEntry.STORED);
                    entry.setSize(samples[i].length);
                    entry.setCrc(crc.getValue());
                }
                jar.putNextEntry(entry);
                jar.write(samples[i]);
            }
            jar.close();
            ZipInputStream in = new ZipInputStream(new SlowStream(bytes.toByteArray()));
            assertEquals("META-INF/", in.getNextEntry().getName());
            for (int i = 0; i < samples.length; i++) {
                ZipEntry entry = in.getNextEntry();
                assertEquals("entry" + i, entry.getName());
                assertArrayEquals("level " + level + " entry " + i, samples[i], readAll(in));
            }
            assertNull(in.getNextEntry());
        }
    }

    @Test
    public void theDeflaterTakesTheLevelThatItIsMadeWith() throws IOException {
        byte[] text = samples()[2];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The second argument asks for raw deflate without the zlib wrapper, which is why the
        // check reads it with Inflater(true).
        DeflaterOutputStream out = new DeflaterOutputStream(bytes, new Deflater(0, true));
        out.write(text);
        out.close();
        // Level 0 stores the text as it is, in blocks that each add a header.
        assertTrue(bytes.size() + " bytes", bytes.size() > text.length);
        assertArrayEquals(text, readAll(new java.util.zip.InflaterInputStream(new ByteArrayInputStream(bytes.toByteArray()), new java.util.zip.Inflater(true))));
    }

    @Test
    public void aBrokenArchiveIsRefused() throws IOException {
        try {
            // Text with no local header signature must be refused by the first getNextEntry.
            new ZipInputStream(new ByteArrayInputStream("not an archive at all".getBytes())).getNextEntry();
            fail();
        } catch (IOException expected) {
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes);
        zip.putNextEntry(new java.util.zip.ZipEntry("a"));
        zip.write(samples()[3]);
        zip.close();
        byte[] data = bytes.toByteArray();
        // Only the first half of the archive is given: the header and part of the data. Reading
        // the rest must fail rather than end quietly.
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data, 0, data.length / 2));
        in.getNextEntry();
        try {
            readAll(in);
            fail();
        } catch (IOException expected) {
        }
    }

    /**
     * Reads until -1 and collects everything in order.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[3000];
        int n;
        while ((n = in.read(buffer, 0, buffer.length)) >= 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Hands out a few bytes a read, so that headers and codes fall across reads. */
    static class SlowStream extends ByteArrayInputStream {
        SlowStream(byte[] data) {
            super(data);
        }

        public synchronized int read(byte[] b, int off, int len) {
            // Caps each read at 1 to 13 bytes, depending on the position: pos 0 gives 1 byte, pos
            // 5 gives 6 and pos 13 gives 1 again.
            return super.read(b, off, Math.min(len, 1 + pos % 13));
        }
    }
}
