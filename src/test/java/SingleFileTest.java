/*
 * These tests drive the app's Single File Operation form on an emulated phone that every test
 * shares. Class setup starts the phone and writes a freshly built MIDlet JAR to GAME. Each test
 * then opens the form from the main menu, sets its fields directly and presses its commands. The
 * embed helper runs one feature with OK, checks that the completion alert names NEW_GAME, loads
 * game.TestCanvas from that new JAR and makes it current. Tests can then send pointer or key
 * events to the canvas and poll its static lastKey through reflection. Files written in one test
 * stay on the phone for the others.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Single File Operation: Browse, the help screens, and the features that OK embeds into a game's
 * JAR, then the new JAR run through MicroEmulator's MIDlet class loader on the phone's display.
 * Expansion Function too.
 */
public class SingleFileTest {
    static final String GAME = "/E:/games/game.jar";
    static final String NEW_GAME = "/E:/games/new_game/game.jar";
    /**
     * The exact JAR bytes written at setup, compared later to show that embedding leaves the input
     * file as it was.
     */
    static byte[] game;

    @BeforeClass
    public static void start() throws Exception {
        // The phone is started before any file is written to it.
        Phone.start();
        Phone.write(GAME, game = gameJar());
    }

    /** A MIDlet suite of game.TestGame, whose canvas overrides paint and keyPressed. */
    static byte[] gameJar() throws Exception {
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // MIDlet-1 names game.TestGame as the suite's MIDlet class, the one the embedding works
        // on.
        main.putValue("MIDlet-1", "Game, , game.TestGame");
        main.putValue("MIDlet-Name", "Game");
        main.putValue("MIDlet-Vendor", "Tests");
        main.putValue("MIDlet-Version", "1.0");
        main.putValue("MicroEdition-Profile", "MIDP-2.0");
        main.putValue("MicroEdition-Configuration", "CLDC-1.1");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JarOutputStream jar = new JarOutputStream(bytes, manifest);
        // The class bytes come from the test classpath through Phone.resource, so the JAR holds
        // the compiled TestGame and TestCanvas under their package paths.
        for (String name : new String[] {"game/TestGame.class", "game/TestCanvas.class"}) {
            jar.putNextEntry(new java.util.jar.JarEntry(name));
            jar.write(Phone.resource("/" + name));
        }
        // Closing finishes the archive, writing its central directory, before the bytes are taken.
        jar.close();
        return bytes.toByteArray();
    }

    static Form form() throws Exception {
        Phone.menu("Single File Operation");
        return Phone.waitFor(Form.class, "Single File Operation");
    }

    /** OK on the form with that feature, then the game's canvas from the new JAR, shown. */
    static Canvas embed(int feature, boolean deleteTemporary) throws Exception {
        form();
        MainForm.pathField.setString(GAME);
        // The feature index follows the tests below: 0 is touch input, 1 is screenshot and 2 is
        // backlight.
        MainForm.inputChoice.setSelectedIndex(feature, true);
        // Index 1 deletes the temporary folder and 0 keeps it: the input test finds
        // /E:/games/game/ gone, while the screenshot test reads a class out of it.
        MainForm.deleteChoice.setSelectedIndex(deleteTemporary ? 1 : 0, true);
        // The command with the empty label is the one these tests press as OK.
        Phone.press("");
        assertEquals("Completed\n" + NEW_GAME, Phone.alert("Completed"));
        Phone.dismiss();
        // The class is loaded from the new JAR, so the canvas runs the rewritten code rather than
        // the test classpath copy. newInstance needs its public no-argument constructor.
        Canvas canvas = (Canvas) Phone.load(NEW_GAME, "game.TestCanvas").newInstance();
        MiniHalo.display.setCurrent(canvas);
        // setCurrent may take effect later, so the test waits until the canvas is really the
        // current screen.
        Phone.waitUntil(() -> Phone.current() == canvas);
        return canvas;
    }

    /**
     * lastKey is read by reflection because the canvas class comes from another class loader and
     * cannot be cast to the test's TestCanvas.
     */
    static void waitForKey(Canvas canvas, int key) throws Exception {
        Phone.waitUntil(() -> {
            try {
                return canvas.getClass().getField("lastKey").getInt(null) == key;
            } catch (Exception e) {
                // Turns a reflection failure into a test failure, since the condition lambda
                // cannot throw a checked exception.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void browsePutsTheChosenFileIntoThePath() throws Exception {
        // Resets the browser's remembered folder so that Browse opens at the drive list.
        FileBrowser2.currentPath = "/";
        form();
        Phone.press("Browse");
        Phone.waitFor(List.class, "Select Drive:");
        Phone.choose("E:/");
        Phone.choose("games/");
        Phone.waitFor(List.class, "/E:/games/");
        Phone.choose("game.jar");
        Phone.waitFor(Form.class, "Single File Operation");
        assertEquals(GAME, MainForm.pathField.getString());
        // A second Browse opens at the folder last used, and Cancel returns to the form without a
        // choice.
        Phone.press("Browse");
        Phone.waitFor(List.class, "/E:/games/");
        Phone.press("Cancel");
        Phone.waitFor(Form.class, "Single File Operation");
    }

    @Test
    public void helpScreensComeBackToTheFormAndAShortPathIsRefused() throws Exception {
        form();
        String[][] screens = {{"Screenshots Help", "Screenshot Button"}, {"Background Light", "Key to Call Lights"}};
        for (String[] screen : screens) {
            Phone.press(screen[0]);
            assertEquals(screen[1], ((StringItem) Phone.waitFor(Form.class, null).get(0)).getLabel());
            Phone.press("Back");
            Phone.waitFor(Form.class, "Single File Operation");
        }
        // A path this short is refused before any embedding starts.
        MainForm.pathField.setString("/E:/a");
        Phone.press("");
        assertEquals("Invalid Path, Make Sure And Try Again", Phone.alert());
    }

    @Test
    public void aNewJarThatCannotBeWrittenIsAFailure() throws Exception {
        Phone.write("/E:/full/game.jar", game);
        // A plain file sits where the new_game folder must go, so the new JAR cannot be written
        // there.
        Phone.write("/E:/full/new_game", "a file where the folder goes".getBytes());
        form();
        MainForm.pathField.setString("/E:/full/game.jar");
        Phone.press("");
        assertTrue(Phone.alert("Embedding").startsWith("Embedding Failed"));
    }

    @Test
    public void embeddedInputTurnsATouchIntoTheKeyUnderIt() throws Exception {
        Canvas canvas = embed(0, true);
        assertFalse(Phone.file("/E:/games/game/").exists());
        assertArrayEquals(game, Phone.read(GAME));
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // The test expects a tap at half the width and three eighths of the height to arrive as 5,
        // and the bottom right pixel to arrive as #.
        Phone.access().pointerPressed(width / 2, height * 3 / 8);
        waitForKey(canvas, Canvas.KEY_NUM5);
        Phone.access().pointerPressed(width - 1, height - 1);
        waitForKey(canvas, Canvas.KEY_POUND);
    }

    @Test
    public void embeddedScreenshotSavesTheScreenOnTheDialKey() throws Exception {
        Canvas canvas = embed(1, false);
        // A class that does not name Canvas is left as it is; the temporary folder is kept.
        assertArrayEquals(Phone.resource("/game/TestGame.class"), Phone.read("/E:/games/game/game/TestGame.class"));
        // -10 is the key code these tests send as the dial key.
        Phone.access().keyPressed(-10);
        File[] shots = new File[1];
        // 54 bytes is the BMP file header plus its info header, so a longer file already holds
        // pixel data. The one-element array lets the lambda hand the file out.
        Phone.waitUntil(() -> (shots[0] = screenshot()) != null && shots[0].length() > 54);
        byte[] bmp = java.nio.file.Files.readAllBytes(shots[0].toPath());
        assertEquals("BM", new String(bmp, 0, 2));
        // Width and height are little-endian fields at offsets 18 and 22. The pixels start at 54
        // and are stored blue, green, red, so the ground colour 0x336699 reads 99 66 33.
        assertEquals(canvas.getWidth(), bmp[18] & 0xff | (bmp[19] & 0xff) << 8);
        assertEquals(canvas.getHeight(), bmp[22] & 0xff | (bmp[23] & 0xff) << 8);
        // The bottom left pixel, first in the file, is the game's blue ground.
        assertArrayEquals(new byte[] {(byte) 0x99, 0x66, 0x33}, java.util.Arrays.copyOfRange(bmp, 54, 57));
        // After the screenshot, other keys still reach the game.
        Phone.access().keyPressed(Canvas.KEY_NUM1);
        waitForKey(canvas, Canvas.KEY_NUM1);
    }

    static File screenshot() {
        // Looks at the C: root first and then at E:, and returns the first .bmp found.
        for (String root : new String[] {"C:", "E:"}) {
            File[] shots = Phone.file(root).listFiles((dir, name) -> name.endsWith(".bmp"));
            if (shots.length > 0) {
                return shots[0];
            }
        }
        return null;
    }

    @Test
    public void embeddedBacklightStepsTheLightOnTheDialKey() throws Exception {
        Canvas canvas = embed(2, false);
        Phone.access().keyPressed(-10);
        // Each dial press is expected to step the level down by 25: first to 75, then to 50.
        Phone.waitUntil(() -> lights(canvas) == 75);
        Phone.access().keyPressed(-10);
        Phone.waitUntil(() -> lights(canvas) == 50);
        Phone.access().keyPressed(Canvas.KEY_NUM3);
        waitForKey(canvas, Canvas.KEY_NUM3);
    }

    /** The level that the stand-in for Nokia's UI API keeps, in the game's copy of it. */
    static int lights(Canvas canvas) {
        try {
            // Loading through the canvas's class loader reads the static field of the game's own
            // copy of DeviceControl, not of the stub on the test classpath.
            Class<?> control = Class.forName("com.nokia.mid.ui.DeviceControl", true, canvas.getClass().getClassLoader());
            return Phone.field(control, "lights").getInt(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void expansionReplacesAStringInEveryClass() throws Exception {
        form();
        MainForm.pathField.setString(GAME);
        Phone.press("Expansion Function");
        Phone.waitFor(ExpansionForm.class);
        // OK with an empty find field is refused with an alert before anything is written.
        Phone.press("OK");
        assertEquals("Enter the String to Replace", Phone.alert());
        Phone.dismiss();
        ExpansionForm.findField.setString("Hello Game");
        ExpansionForm.replaceField.setString("Howdy Game");
        Phone.press("OK");
        assertEquals("Completed\n" + NEW_GAME, Phone.alert("Completed"));
        Phone.dismiss();
        Phone.waitFor(ExpansionForm.class);
        // The static text field of the rewritten TestCanvas now holds the replacement string.
        assertEquals("Howdy Game", Phone.load(NEW_GAME, "game.TestCanvas").getField("text").get(null));
    }
}
