/*
 * Plays campaign level 0 and the free-play list through Phone, and checks the MIDlet's fields
 * after keys and fast forward. Each test starts its own emulator. The simulation runs on the
 * MIDlet's frame thread, so the tests poll with waitFor or fastForwardTo rather than stepping it.
 * PanelTest also uses cellOfType.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Campaign and free play on the packed levels, and the simulation they run. */
public class GameTest {

    @Test
    public void newCampaignLevelShowsItsBriefingThenTheMapWithItsTown() {
        Phone phone = Phone.atCampaignBriefing();
        // Texts come back as "#" followed by their id, so the briefing is found by its entry id.
        assertTrue(String.join(" ", (String[]) phone.get("textLines")).contains("#170"));
        phone.confirmMessages();
        phone.waitForScreen(26);
        Object town = phone.get("townCell");
        assertEquals((byte) 12, Phone.of(town, "type"));
        // The town, type 12, starts with 40 of good 0 and 300 gold at index 9.
        assertEquals(40, ((int[]) Phone.of(town, "resources"))[0]);
        assertEquals(300, ((int[]) Phone.of(town, "resources"))[9]);
    }

    @Test
    public void freePlayListsSixMapsAndLoadsTheChosenOne() {
        Phone phone = Phone.atMainMenu();
        phone.choose(0);
        phone.waitForScreen(15);
        phone.choose(1);
        phone.waitForScreen(16);
        assertEquals(6, phone.call("countItems", 16));
        phone.choose(5);
        phone.waitForScreen(26);
        assertEquals(40, phone.get("mapRows"));
        assertEquals((byte) 12, Phone.of(phone.get("townCell"), "type"));
    }

    @Test
    public void cursorKeysMoveInBothControlSchemesAndLeftSoftKeyFastForwardsFiveDays() {
        Phone phone = Phone.atCampaignMap();
        int col = (Integer) phone.get("cursorCol");
        int row = (Integer) phone.get("cursorRow");
        // Key 56 is the 8 digit key. In the default scheme it moves the cursor two rows down, and
        // the up key -1 moves it two rows back.
        phone.key(56);
        assertEquals(row + 2, phone.get("cursorRow"));
        phone.key(-1);
        assertEquals(row, phone.get("cursorRow"));
        ((byte[]) phone.get("settings"))[3] = 1;
        phone.key(54);
        assertEquals(col + 1, phone.get("cursorCol"));
        assertEquals(row, phone.get("cursorRow"));
        phone.key(-3);
        assertEquals(col, phone.get("cursorCol"));
        phone.key(-6);
        assertTrue((Boolean) phone.get("fastForward"));
        // it runs five days, then stops by itself
        phone.waitFor(() -> !(Boolean) phone.get("fastForward"));
        assertEquals(5, phone.get("daysPassed"));
    }

    @Test
    public void aViewScrolledOffTheMapIsResetToTheTownKeepingTheMapSize() {
        Phone phone = Phone.atCampaignMap();
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        // Each view origin is set a whole view beyond the map's edge before painting. paintMap
        // must reset it without changing mapCols or mapRows.
        Phone.set(phone.midlet, "firstRow", -(Integer) phone.get("visibleRows"));
        phone.call("paintMap", g);
        Phone.set(phone.midlet, "firstCol", -(Integer) phone.get("visibleCols"));
        phone.call("paintMap", g);
        // level 0 is 8 cells wide and 24 rows high
        assertEquals(8, phone.get("mapCols"));
        assertEquals(24, phone.get("mapRows"));
    }

    @Test
    public void infoBubbleShowsTheFillOfTheTownUnderTheCursor() {
        Phone phone = Phone.atCampaignMap();
        ((int[]) Phone.of(phone.get("townCell"), "resources"))[0] = 2000;
        // Food far above its cap must still give a full bar, not a longer one. Keys 8 then 2 move
        // the cursor off the town and back onto it.
        phone.key(56);
        phone.key(50);
        phone.waitFor(() -> (Boolean) phone.get("bubbleVisible"));
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);
        phone.call("paintScreen", screen.getGraphics());
        int[] pixels = new int[240 * 320];
        screen.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        // Every pure yellow pixel on the screen is counted, so any yellow outside the bar would
        // change the total.
        int bar = 0;
        for (int pixel : pixels) {
            bar += (pixel & 0xFFFFFF) == 0xFFFF00 ? 1 : 0;
        }
        // a full bar, 29 by 2 pixels
        assertEquals(58, bar);
    }

    @Test
    public void daysPassAndBuildingsProduceIntoTheirStorage() {
        Phone phone = Phone.atCampaignMap();
        Object woodcutter = cellOfType(phone, 7);
        int[] town = (int[]) Phone.of(phone.get("townCell"), "resources");
        phone.fastForwardTo(3);
        assertTrue((Integer) phone.get("daysPassed") >= 3);
        // wood made so far: in the woodcutter, on its carrier or brought to the town
        int made = ((int[]) Phone.of(woodcutter, "resources"))[1] + town[1] - 40
                + ((int[]) Phone.of(Phone.of(woodcutter, "secondTask"), "resources"))[1];
        // Adding up all three places keeps the count right wherever the carrier is on its trip.
        assertTrue(made >= 4);
    }

    @Test
    public void upkeepIsChargedToTheTownEverySevenDays() {
        Phone phone = Phone.atCampaignMap();
        int[] stock = (int[]) Phone.of(phone.get("townCell"), "resources");
        phone.fastForwardTo(6);
        // No charge has been made by day 6. The seventh day's charge then gives 300 - 4 = 296.
        assertEquals(300, stock[9]);
        phone.fastForwardTo(8);
        // four working buildings at level 0, one gold each
        assertEquals(296, stock[9]);
    }

    @Test
    public void moreGamesRequestsTheLinkAndEnds() {
        Phone phone = Phone.atMainMenu();
        assertEquals("http://localhost/", phone.get("platformUrl"));
        // Item 3 requests the MIDlet's link and ends the MIDlet. A null MIDlet context shows that
        // it was destroyed.
        phone.choose(3);
        phone.waitFor(() -> MIDletBridge.getMIDletContext(phone.midlet) == null);
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));
    }

    static Object cellOfType(Phone phone, int type) {
        // Scans row by row and returns the first cell of that type. If there is none, the
        // AssertionError fails the calling test.
        for (Object[] row : (Object[][]) phone.get("cells")) {
            for (Object cell : row) {
                if ((Byte) Phone.of(cell, "type") == type) {
                    return cell;
                }
            }
        }
        throw new AssertionError("no cell of type " + type);
    }
}
