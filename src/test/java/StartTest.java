import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/**
 * The start: splash, main menu, Help, Software and Exit. Exit ends the MIDlet, so its test runs
 * last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void aSplashShowsTheLogoThenTheMainMenu() throws Exception {
        // Phone.first is the first screen the MIDlet showed.
        assertTrue(Phone.first instanceof SplashCanvas);
        assertNotNull(Phone.field(SplashCanvas.class, "logo").get(Phone.first));
        List menu = Phone.waitFor(MainMenu.class);
        String[] rows = new String[menu.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = menu.getString(i);
        }
        assertArrayEquals(new String[] {"Single File Operation", "Multi-file Operations", "Help", "Software", "Exit"}, rows);
    }

    @Test
    public void bEachEntryOpensItsScreen() throws Exception {
        Phone.menu("Single File Operation");
        Phone.waitFor(Form.class, "Single File Operation");
        Phone.menu("Multi-file Operations");
        Phone.waitFor(List.class, "Select Drive:");
        for (String entry : new String[] {"Help", "Software"}) {
            Phone.menu(entry);
            // Help and Software each show a form with a single item, and Back returns to the menu.
            assertEquals(1, Phone.waitFor(Form.class, entry).size());
            Phone.press("Back");
            Phone.waitFor(MainMenu.class);
        }
    }

    @Test
    public void cExitEndsTheMidlet() throws Exception {
        Phone.menu("Exit");
        // Once the MIDlet ends, MicroEmulator's launcher becomes the current MIDlet.
        Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
