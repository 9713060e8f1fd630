/*
 * Checks the menus of a freshly started MIDlet by sending key codes and reading screenId,
 * focusIndex, settings and the shown labels. Phone.restart keeps the emulator's record stores,
 * which is how these tests show that options and the best score persist. Every other test starts
 * with empty stores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start and the main menu, driven by keys through the MIDlet as the emulator starts it. */
public class MenuTest {

    @Test
    public void startGoesFromSplashThroughSoundQuestionToMainMenu() {
        Phone phone = Phone.start();
        // The right soft key answers the sound question and leaves settings[0] at 0.
        phone.key(-7);
        phone.waitForScreen(3);
        assertEquals(0, ((byte[]) phone.get("settings"))[0]);
    }

    @Test
    public void everyMainMenuItemOpensItsScreenAndBackReturns() {
        Phone phone = Phone.atMainMenu();
        // Items 3 and 6 are left out because they end the MIDlet. Each remaining item pairs with
        // the screen id in the same position.
        int[] items = {0, 1, 2, 4, 5};
        int[] screens = {15, 12, 14, 5, 4};
        for (int n = 0; n < items.length; n++) {
            int item = items[n];
            phone.choose(item);
            phone.waitForScreen(screens[n]);
            phone.key(-7);
            phone.waitForScreen(3);
            assertEquals("focus restored after back", item, phone.get("focusIndex"));
        }
    }

    @Test
    public void everyOptionToggleFlipsAndSurvivesExitAndRestart() {
        Phone phone = Phone.atMainMenu();
        phone.choose(2);
        phone.waitForScreen(14);
        // Each option item flips its own byte once, so six picks give the array checked below.
        for (int item = 0; item < 6; item++) {
            phone.choose(item);
        }
        assertArrayEquals(new byte[] {0, 0, 0, 1, 1, 0}, (byte[]) phone.get("settings"));
        phone.key(-7);
        phone.waitForScreen(3);
        // Item 6 exits, so restart must read the options back from the record store.
        phone.choose(6);
        phone = phone.restart();
        assertArrayEquals(new byte[] {0, 0, 0, 1, 1, 0}, (byte[]) phone.get("settings"));
    }

    @Test
    public void helpPageOpensThroughTheLoaderWithItsText() {
        Phone phone = Phone.atMainMenu();
        phone.choose(4);
        phone.waitForScreen(5);
        phone.choose(0);
        phone.waitForScreen(6);
        // Help page 0 opens screen 6, whose text holds entry 59. Two presses of back climb to the
        // list and then to the main menu, with the focus kept on help.
        assertTrue(phone.text(), phone.text().contains("#59"));
        phone.key(-7);
        phone.waitForScreen(5);
        phone.key(-7);
        phone.waitForScreen(3);
        assertEquals(4, phone.get("focusIndex"));
    }

    @Test
    public void aboutEndsWithTheManifestVersion() {
        Phone phone = Phone.atMainMenu();
        phone.choose(5);
        phone.waitForScreen(4);
        assertTrue(phone.text(), phone.text().trim().endsWith("v.1.0.0"));
    }

    @Test
    public void bestScoreShowsTheStoredBestAndItsResetClearsIt() {
        Phone phone = Phone.atMainMenu();
        // saveBestScore writes the record directly so the screen can show it. The left soft key
        // opens the reset confirmation, screen 13, and a second press sets the stored pair to
        // zeros.
        phone.call("saveBestScore", (Object) new int[] {1234, 0});
        phone.choose(1);
        phone.waitForScreen(12);
        assertTrue(phone.text(), phone.text().trim().endsWith("1234"));
        phone.key(-6);
        phone.waitForScreen(13);
        phone.key(-6);
        phone.waitForScreen(12);
        assertArrayEquals(new int[] {0, 0}, (int[]) phone.call("loadBestScore"));
        phone.key(-7);
        phone.waitForScreen(3);
        phone.choose(1);
        phone.waitForScreen(12);
        assertTrue(phone.text(), phone.text().trim().endsWith("0"));
    }

    @Test
    public void exitEndsTheMidlet() {
        Phone phone = Phone.atMainMenu();
        phone.choose(6);
        phone.waitFor(() -> MIDletBridge.getMIDletContext(phone.midlet) == null);
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));
    }

    @Test
    public void getStringReadsEachEntryOfTheTextTable() {
        Phone phone = Phone.atMainMenu();
        // Each id from 0 to 299 comes back as "#" followed by the id.
        for (int id : new int[] {0, 1, 130, 254, 299}) {
            assertEquals("#" + id, phone.call("getString", id));
        }
        // a language file that fails to load is reported, as on a phone with no locale in mode 3
        Phone.set(phone.midlet, "languageMode", (byte) 3);
        Phone.set(phone.midlet, "headerEntries", new String[][] {{"EN", "XX"}});
        assertEquals(-1, phone.call("loadLanguage", (Object) null));
    }
}
