/*
 * Drives the phone's file manager through its screens as a user would, using Phone's helpers, and
 * checks the results in the host files behind the phone. start() boots the emulator and seeds
 * E:/docs and E:/music with text files, a JAR, a file that is not a ZIP archive, a class file and
 * folders of random data. Each test then walks in from the main menu with open(), acts through
 * soft keys and list rows, and reads the files back. Some tests delete, rename, extract or
 * compress, and each picks files that the other tests do not check, so run order does not matter.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Multi-file Operations: browsing, ZIP Extract, Compression Directory, Delete, Rename and the
 * class string editor, on files made on the phone.
 */
public class FileManagerTest {
    /**
     * Fixed seed, so the 50000 bytes are the same on every run; extracted and compressed copies
     * are compared against them byte for byte.
     */
    static byte[] random = new byte[50000];

    @BeforeClass
    public static void start() throws Exception {
        // Phone.start returns at once after its first call, so every test class that calls it
        // shares one running phone.
        Phone.start();
        new Random(2).nextBytes(random);
        // Each file holds its own name as content, e.g. "a.txt" holds the five bytes a.txt.
        for (String name : new String[] {"a.txt", "b.lib", "c.dat", "r.txt", "x.txt"}) {
            Phone.write("/E:/docs/" + name, name.getBytes());
        }
        // An empty folder, so the listing has a folder row; the browsing test deletes it later.
        Phone.file("/E:/docs/folder/").mkdirs();
        // The nested entry x/y.txt checks that extraction also creates subfolders.
        Phone.write("/E:/docs/d.jar", jar("top.bin", random, "x/y.txt", "Hello".getBytes()));
        // Starts with "PK" but has no ZIP structure, so extraction must fail.
        Phone.write("/E:/docs/broken.zip", "PK, but not a ZIP archive".getBytes());
        // Its string constant "Hello Game" is what the string editor test changes.
        Phone.write("/E:/docs/e.class", Phone.resource("/game/TestCanvas.class"));
        Phone.write("/E:/music/rock/1.txt", "one".getBytes());
        Phone.write("/E:/music/rock/sub/2.bin", random);
        // Forty files of 50000 bytes, so compressing big/ takes long enough for the cancel test to
        // press Back while it runs.
        for (int i = 0; i < 40; i++) {
            Phone.write("/E:/music/big/" + i + ".bin", random);
        }
    }

    /**
     * Arguments alternate a String name and its byte[] data; jar("a", x, "b", y) makes two
     * entries. The JDK's JarOutputStream writes the archive, independent of the app's own ZIP
     * code.
     */
    static byte[] jar(Object... namesAndData) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        java.util.zip.ZipOutputStream zip = new java.util.jar.JarOutputStream(bytes);
        for (int i = 0; i < namesAndData.length; i += 2) {
            zip.putNextEntry(new java.util.zip.ZipEntry((String) namesAndData[i]));
            zip.write((byte[]) namesAndData[i + 1]);
        }
        zip.close();
        return bytes.toByteArray();
    }

    /** From the main menu into a folder such as "/E:/docs/", one Open at a time. */
    static List open(String folder) throws Exception {
        // Resets the browser's static path so it starts at the drive list, wherever the previous
        // test left it.
        FileBrowser2.currentPath = "/";
        Phone.menu("Multi-file Operations");
        String path = "/";
        // The lookbehind split keeps each slash: "E:/docs/" gives "E:/" and "docs/", so path grows
        // to "/E:/" and then "/E:/docs/", each matched against the list title.
        for (String name : folder.substring(1).split("(?<=/)")) {
            Phone.choose(name);
            path += name;
            Phone.waitFor(List.class, path);
        }
        return (List) Phone.current();
    }

    @Test
    public void browsingShowsRootsFoldersAndFilesWithTheirIcons() throws Exception {
        FileBrowser2.currentPath = "/";
        Phone.menu("Multi-file Operations");
        List roots = Phone.waitFor(List.class, "Select Drive:");
        assertSame(IconSet.driveIcon, roots.getImage(Phone.indexOf(roots, "C:/")));
        List docs = open("/E:/docs/");
        // Folders are listed before files.
        assertTrue(Phone.indexOf(docs, "folder/") < Phone.indexOf(docs, "a.txt"));
        // Icons follow the extension; .dat has no icon of its own and gets the generic file icon.
        String[] names = {"a.txt", "b.lib", "d.jar", "e.class", "c.dat", "folder/"};
        Image[] icons = {IconSet.textIcon, IconSet.libIcon, IconSet.archiveIcon, IconSet.classIcon, IconSet.fileIcon, IconSet.folderIcon};
        for (int i = 0; i < names.length; i++) {
            assertSame(names[i], icons[i], docs.getImage(Phone.indexOf(docs, names[i])));
        }
        Phone.choose("b.lib");
        assertTrue(Phone.alert().contains("Plug-in"));
        Phone.dismiss();
        Phone.choose("c.dat");
        assertEquals("Can not Open Format!", Phone.alert());
        Phone.dismiss();
        // A folder gone since the listing can't be opened, and the browser says so.
        Phone.file("/E:/docs/folder/").delete();
        Phone.choose("folder/");
        assertTrue(Phone.alert().startsWith("Open Error!"));
        Phone.dismiss();
        // After the open error, the browser stays on the listing it came from.
        Phone.waitFor(List.class, "/E:/docs/");
        // Each Up climbs one level: folder, drive, drive list, then the main menu.
        Phone.press("Up");
        Phone.waitFor(List.class, "/E:/");
        Phone.press("Up");
        Phone.waitFor(List.class, "Select Drive:");
        Phone.press("Up");
        Phone.waitFor(MainMenu.class);
        open("/E:/docs/");
        // Cancel from inside a folder returns straight to the main menu.
        Phone.press("Cancel");
        Phone.waitFor(MainMenu.class);
    }

    @Test
    public void zipExtractWritesEachEntryIntoAFolderBesideTheArchive() throws Exception {
        open("/E:/docs/");
        Phone.select("d.jar");
        Phone.press("ZIP Extract");
        // d.jar extracts into d/, its name without the extension, beside the archive.
        assertEquals("Extract Completed\n/E:/docs/d/", Phone.alert());
        Phone.dismiss();
        assertArrayEquals(random, Phone.read("/E:/docs/d/top.bin"));
        assertEquals("Hello", new String(Phone.read("/E:/docs/d/x/y.txt")));
        // Selecting d/ waits until the refreshed listing shows the new folder.
        Phone.select("d/");
        Phone.select("broken.zip");
        Phone.press("ZIP Extract");
        assertTrue(Phone.alert().startsWith("Extract Failed"));
    }

    @Test
    public void compressionDirectoryZipsAFolderIntoTheNewFolderBesideIt() throws Exception {
        open("/E:/music/");
        Phone.select("rock/");
        Phone.press("Compression Directory");
        // The form proposes the folder's name plus ".zip".
        assertEquals("rock.zip", ((TextField) Phone.waitFor(CompressForm.class).get(0)).getString());
        Phone.press("OK");
        assertEquals("Compression Completed", Phone.alert());
        // The JDK's ZipInputStream reads the app's archive independently; entry names are relative
        // to rock/, and sub/ is kept in the path.
        java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new ByteArrayInputStream(Phone.read("/E:/music/new_rock/rock.zip")));
        java.util.Map<String, byte[]> entries = new java.util.HashMap<>();
        for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null; ) {
            entries.put(e.getName(), ZipTest.readAll(in));
        }
        // Exactly two entries, so no separate entries for folders.
        assertEquals(2, entries.size());
        assertEquals("one", new String(entries.get("1.txt")));
        assertArrayEquals(random, entries.get("sub/2.bin"));
        // A file stands where the new_ folder goes, so no archive can be written: the user is told.
        Phone.dismiss();
        Phone.write("/E:/music/jazz/1.txt", "one".getBytes());
        // A plain file takes the name that the new_jazz folder would need.
        Phone.write("/E:/music/new_jazz", "a file".getBytes());
        open("/E:/music/");
        Phone.select("jazz/");
        Phone.press("Compression Directory");
        Phone.waitFor(CompressForm.class);
        Phone.press("OK");
        assertTrue(Phone.alert().startsWith("Compression Failed"));
    }

    @Test
    public void backCancelsACompressionThatRuns() throws Exception {
        open("/E:/music/");
        Phone.select("big/");
        Phone.press("Compression Directory");
        CompressForm form = Phone.waitFor(CompressForm.class);
        Phone.press("OK");
        // Waits until the form's first item shows text starting "Compressed0", so Back arrives
        // while compression is running.
        Phone.waitUntil(() -> form.size() > 0 && ((StringItem) form.get(0)).getText().startsWith("Compressed0"));
        Phone.press("Back");
        assertEquals("Compression Canceled", Phone.alert());
        // The partial archive must still read as whole entries; a count between 1 and 39 shows
        // compression stopped partway.
        java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new ByteArrayInputStream(Phone.read("/E:/music/new_big/big.zip")));
        int entries = 0;
        while (in.getNextEntry() != null) {
            entries++;
        }
        assertTrue(entries + " entries", entries > 0 && entries < 40);
    }

    @Test
    public void deleteAsksFirst() throws Exception {
        open("/E:/docs/");
        Phone.select("x.txt");
        Phone.press("Delete");
        // No keeps the file and returns to the listing.
        Phone.press("No");
        Phone.waitFor(List.class, "/E:/docs/");
        assertTrue(Phone.file("/E:/docs/x.txt").exists());
        Phone.select("x.txt");
        Phone.press("Delete");
        Phone.press("Yes");
        // The deletion can finish after Yes returns, so the file is polled.
        Phone.waitUntil(() -> !Phone.file("/E:/docs/x.txt").exists());
    }

    @Test
    public void renameTakesTheNewNameAndRefusesAnEmptyOne() throws Exception {
        open("/E:/docs/");
        Phone.select("r.txt");
        Phone.press("Rename");
        TextBox box = Phone.waitFor(TextBox.class);
        // The box is prefilled with the current name.
        assertEquals("r.txt", box.getString());
        box.setString("s.txt");
        Phone.press("OK");
        Phone.waitUntil(() -> Phone.file("/E:/docs/s.txt").exists() && !Phone.file("/E:/docs/r.txt").exists());
        Phone.select("s.txt");
        Phone.press("Rename");
        // An empty name draws an alert and the file keeps its name.
        Phone.waitFor(TextBox.class).setString("");
        Phone.press("OK");
        assertEquals("Enter New File Name", Phone.alert());
        assertTrue(Phone.file("/E:/docs/s.txt").exists());
    }

    @Test
    public void stringEditorSavesAnEditedConstantThatTheClassThenHolds() throws Exception {
        open("/E:/docs/");
        Phone.choose("e.class");
        // The list titled "Contains String" shows the class's string constants.
        Phone.waitFor(List.class, "Contains String");
        Phone.choose("Hello Game");
        Phone.waitFor(TextBox.class).setString("Bonjour");
        Phone.press("Confirm");
        Phone.select("Bonjour");
        Phone.press("Save");
        Phone.waitFor(List.class, "Contains String");
        // A fresh Loader defines the bytes on disk, so the static field text is read from the
        // saved file, not from a cached class.
        Class<?> saved = new Loader().define(Phone.read("/E:/docs/e.class"));
        assertEquals("Bonjour", saved.getField("text").get(null));
        // Save keeps the old class as a .bak; closing and answering No then removes it.
        assertTrue(Phone.file("/E:/docs/e.class.bak").exists());
        Phone.press("Close");
        Phone.waitFor(javax.microedition.lcdui.Alert.class);
        Phone.press("No");
        Phone.waitFor(List.class, "/E:/docs/");
        assertFalse(Phone.file("/E:/docs/e.class.bak").exists());
        // Unsaved edits: Close asks whether to leave without saving; "Is" leaves the class as it is.
        Phone.choose("e.class");
        Phone.choose("Bonjour");
        Phone.waitFor(TextBox.class).setString("Hola");
        Phone.press("Confirm");
        Phone.select("Hola");
        Phone.press("Close");
        assertEquals("Exit Without Saving the File?", Phone.alert());
        Phone.press("No");
        Phone.waitFor(List.class, "Contains String");
        Phone.press("Close");
        Phone.alert();
        // "Is" leaves without saving, so the class keeps Bonjour.
        Phone.press("Is");
        Phone.waitFor(List.class, "/E:/docs/");
        assertEquals("Bonjour", new Loader().define(Phone.read("/E:/docs/e.class")).getField("text").get(null));
        // A save that fails once the class is rewritten leaves the edit unsaved, and Close says so.
        Phone.choose("e.class");
        Phone.choose("Bonjour");
        Phone.waitFor(TextBox.class).setString("Ciao");
        Phone.press("Confirm");
        Phone.select("Ciao");
        // With the backup gone, the save fails, and the alert names the missing e.class.bak.
        Phone.file("/E:/docs/e.class.bak").delete();
        Phone.press("Save");
        assertTrue(Phone.alert().contains("e.class.bak"));
        Phone.dismiss();
        Phone.waitFor(List.class, "Contains String");
        Phone.press("Close");
        assertEquals("Exit Without Saving the File?", Phone.alert());
    }

    /**
     * A class loader can define game.TestCanvas only once, so each read of the class file uses a
     * new Loader.
     */
    static class Loader extends ClassLoader {
        Class<?> define(byte[] data) {
            return defineClass("game.TestCanvas", data, 0, data.length);
        }
    }
}
