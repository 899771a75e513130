import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;

/**
 * MicroEmulator booted headless in the test JVM, with the JSR-75 file system on a phone made
 * under target/test-phone (roots C:/ and E:/), running MiniHalo. It runs from the class path, not
 * through a MIDlet class loader, so the classes that the tests see are the ones that run.
 */
public class Phone {
    /**
     * MicroEmulator keeps its file system under user.home/.microemulator/filesystem. user.home is
     * pointed at target/test-phone before the emulator starts so that both sides meet here.
     */
    static final File ROOT = new File("target/test-phone/.microemulator/filesystem").getAbsoluteFile();
    static Displayable first;

    static synchronized void start() throws Exception {
        // One emulator per JVM, shared by all test classes.
        if (first != null) {
            return;
        }
        // Clears files left by an earlier run.
        delete(ROOT);
        // Each folder directly under ROOT is one root of the phone.
        new File(ROOT, "C:").mkdirs();
        new File(ROOT, "E:").mkdirs();
        System.setProperty("user.home", new File("target/test-phone").getAbsolutePath());
        Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "MiniHalo"});
        assertTrue(MIDletBridge.getCurrentMIDlet() == MiniHalo.midlet);
        waitUntil(() -> current() != null);
        first = current();
        waitFor(MainMenu.class);
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(MiniHalo.midlet).getDisplayAccess();
    }

    static Displayable current() {
        return MiniHalo.display.getCurrent();
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 3000 tries 10 ms apart: about 30 seconds.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        // The condition is checked once more, so one met on the last try still passes. The message
        // names the screen shown.
        assertTrue("timed out on " + current(), condition.getAsBoolean());
    }

    static <T> T waitFor(Class<T> type) throws InterruptedException {
        waitUntil(() -> type.isInstance(current()));
        return type.cast(current());
    }

    static <T extends Displayable> T waitFor(Class<T> type, String title) throws InterruptedException {
        // Objects.equals also matches a screen without a title against null.
        waitUntil(() -> type.isInstance(current()) && java.util.Objects.equals(title, current().getTitle()));
        return type.cast(current());
    }

    static String alert() throws InterruptedException {
        return waitFor(Alert.class).getString();
    }

    /** Waits past other alerts for the one whose text starts so. */
    static String alert(String start) throws InterruptedException {
        waitUntil(() -> current() instanceof Alert && ((Alert) current()).getString().startsWith(start));
        return ((Alert) current()).getString();
    }

    static void dismiss() throws Exception {
        Alert alert = waitFor(Alert.class);
        // The alert's own dismiss command runs on the event thread. The wait makes sure the next
        // step does not see the same alert.
        onEventThread(() -> access().commandAction(Alert.DISMISS_COMMAND, alert));
        waitUntil(() -> current() != alert);
    }

    /** Back to the main menu, then the menu entry of that label. */
    static void menu(String label) throws Exception {
        MainMidlet.showMainMenu();
        choose(label);
    }

    /** Selects the row of that label on the current list and fires the list's select command. */
    static void choose(String label) throws Exception {
        select(label);
        press(List.SELECT_COMMAND);
    }

    static void select(String label) throws Exception {
        // Lists may fill after they show, so this waits for the label.
        waitUntil(() -> current() instanceof List && indexOf((List) current(), label) >= 0);
        List list = (List) current();
        onEventThread(() -> list.setSelectedIndex(indexOf(list, label), true));
    }

    static int indexOf(List list, String label) {
        for (int i = 0; i < list.size(); i++) {
            // The first exact match. -1 when there is none.
            if (list.getString(i).equals(label)) {
                return i;
            }
        }
        return -1;
    }

    /** Presses the soft key of that label on the current screen. */
    static void press(String label) throws Exception {
        // Commands may be added after the screen shows.
        waitUntil(() -> command(label) != null);
        press(command(label));
    }

    static Command command(String label) {
        try {
            // getCommands is not part of the MIDP API, so it is reached by reflection.
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            for (Object c : (Vector<?>) commands.invoke(current())) {
                if (((Command) c).getLabel().equals(label)) {
                    return (Command) c;
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void press(Command command) throws Exception {
        // The screen is taken now, so the command goes to the screen that was current at the
        // press, not whatever shows once it runs.
        Displayable screen = current();
        onEventThread(() -> access().commandAction(command, screen));
    }

    /**
     * Runs the step on the emulator's event thread, as the emulator runs a key's command, and
     * waits for it: a screen that the step shows is then shown after the step, not while it runs.
     */
    static void onEventThread(Runnable step) throws Exception {
        Throwable[] failure = new Throwable[1];
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        MiniHalo.display.callSerially(() -> {
            try {
                step.run();
            } catch (Throwable e) {
                failure[0] = e;
            } finally {
                done.countDown();
            }
        });
        // 30 seconds. Past that, the event thread counts as stuck.
        assertTrue("event thread busy", done.await(30, java.util.concurrent.TimeUnit.SECONDS));
        if (failure[0] != null) {
            // An error on the event thread fails the test on the test thread.
            throw new AssertionError(failure[0]);
        }
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The host file behind a phone path such as "/E:/games/". */
    static File file(String path) {
        return new File(ROOT, path);
    }

    static void write(String path, byte[] data) throws Exception {
        // Creates the parent folders first, so any path can be written.
        file(path).getParentFile().mkdirs();
        java.nio.file.Files.write(file(path).toPath(), data);
    }

    static byte[] read(String path) throws Exception {
        return java.nio.file.Files.readAllBytes(file(path).toPath());
    }

    static byte[] resource(String name) throws Exception {
        return ZipTest.readAll(Phone.class.getResourceAsStream(name));
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Loads a class of a JAR on the phone as MicroEmulator loads a MIDlet suite's, run with
     * "--appclassloader relaxed": through a MIDlet class loader, which instruments each class and
     * takes a class that the JAR lacks, such as the stand-in for Nokia's UI API, from the class
     * path into the suite. A copy is loaded, so that rewriting the JAR later cannot reach a cached
     * one.
     */
    static Class<?> load(String jar, String className) throws Exception {
        File copy = File.createTempFile("suite", ".jar");
        copy.deleteOnExit();
        java.nio.file.Files.copy(file(jar).toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        MIDletClassLoader loader = new MIDletClassLoader(Phone.class.getClassLoader());
        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        config.setDelegationType("relaxed");
        loader.configure(config, true);
        // As the emulator does: its own helpers, which instrumented classes call, stay its own.
        for (Class<?> helper : new Class<?>[] {org.microemu.Injected.class, org.microemu.app.util.MIDletThread.class,
                org.microemu.app.util.MIDletTimer.class, org.microemu.app.util.MIDletTimerTask.class}) {
            // The emulator's helpers are left uninstrumented, so the instrumented classes call the
            // emulator's own.
            loader.disableClassPreporcessing(helper);
        }
        // Only the copy is on the loader's path.
        loader.addURL(copy.toURI().toURL());
        return loader.loadClass(className);
    }
}
