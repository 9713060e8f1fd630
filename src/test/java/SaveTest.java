/*
 * Tests save and continue through the menus, the raw storage calls, autosave, and the event and
 * yearly message screens, by pressing keys and reading fields through Phone. The tests expect the
 * campaign save in record store 5 and the free-play save in store 4. snapshot turns every saved
 * value of the header, notices, cells and units into one string, so a save-then-load round trip is
 * compared as one equality. The full-store test swaps in a MicroEmulator record store manager that
 * reports little or no free space.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Vector;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** Saving and continuing, the in-game menu, autosave, scores, unlocked levels and the event screen. */
public class SaveTest {

    /** Opens the in-game menu once no message or fast forward holds the keys. */
    static void gameMenu(Phone phone) {
        // Keys can be lost while a message or fast forward holds input. The loop confirms
        // messages, waits, presses -7 and retries every 100 ms until screen 22 shows.
        while (phone.screen() != 22) {
            phone.confirmMessages();
            // The wait also ends on screen 32, so a message shown there is confirmed on the next
            // pass instead of blocking.
            phone.waitFor(() -> !(Boolean) phone.get("busy") || phone.screen() == 32);
            phone.key(-7);
            Phone.sleep(100);
        }
    }

    static void saveAndQuit(Phone phone) {
        gameMenu(phone);
        // Item 1 leads to screen 23, where -6 confirms the save and ends on screen 3.
        phone.choose(1);
        phone.waitForScreen(23);
        phone.key(-6);
        phone.waitForScreen(3);
    }

    @Test
    public void inGameMenuOpensOptionsHelpAndAboutAndResumes() {
        Phone phone = Phone.atCampaignMap();
        phone.key(-7);
        phone.waitForScreen(22);
        // Each pair is a menu item and the screen it opens; -7 from each returns to the menu.
        int[][] items = {{2, 14}, {3, 5}, {4, 4}};
        for (int[] item : items) {
            phone.choose(item[0]);
            phone.waitForScreen(item[1]);
            phone.key(-7);
            phone.waitForScreen(22);
        }
        phone.choose(0);
        phone.waitForScreen(26);
    }

    @Test
    public void saveAndQuitThenContinueBringsBackTheSameCampaignGame() {
        Phone phone = Phone.atCampaignMap();
        phone.fastForwardTo(3);
        gameMenu(phone);
        // The snapshot is taken before saving, with the menu open as it will be after continuing.
        String before = snapshot(phone);
        phone.choose(1);
        phone.waitForScreen(23);
        phone.key(-6);
        phone.waitForScreen(3);
        assertTrue((Boolean) phone.call("recordStoreExists", 5));
        // Item 0 on screens 3, 15 and 20 in turn leads back into the campaign save. The free-play
        // test takes item 1 on screen 15 instead.
        phone.choose(0);
        phone.waitForScreen(15);
        phone.choose(0);
        phone.waitForScreen(20);
        phone.choose(0);
        phone.waitForScreen(26);
        phone.key(-7);
        phone.waitForScreen(22);
        assertEquals(before, snapshot(phone));
    }

    @Test
    public void freePlaySavesIntoSlotFourAndContinuesFromItsOwnScreen() {
        Phone phone = Phone.atFreePlayMap(2);
        saveAndQuit(phone);
        assertTrue((Boolean) phone.call("recordStoreExists", 4));
        // A free-play save leaves the campaign slot empty.
        assertFalse((Boolean) phone.call("recordStoreExists", 5));
        phone.choose(0);
        phone.waitForScreen(15);
        phone.choose(1);
        phone.waitForScreen(17);
        phone.choose(0);
        phone.waitForScreen(26);
        // The row count shows that free-play map 2 is what was loaded.
        assertEquals(34, phone.get("mapRows"));
    }

    @Test
    public void newGameDeletesTheSaveAndShowsTheLevelList() {
        Phone phone = Phone.atCampaignMap();
        saveAndQuit(phone);
        phone.choose(0);
        phone.waitForScreen(15);
        phone.choose(0);
        phone.waitForScreen(20);
        // Item 1 on screen 20 asks first: -6 accepts, deletes store 5 and lands on screen 19.
        phone.choose(1);
        phone.waitForScreen(21);
        phone.key(-6);
        phone.waitForScreen(19);
        assertFalse((Boolean) phone.call("recordStoreExists", 5));
        phone.key(-7);
        phone.waitForScreen(15);
    }

    @Test
    public void autosaveSavesTheGameEvery1500Ticks() {
        Phone phone = Phone.atCampaignMap();
        phone.fastForwardTo(9);
        // There is no save at the first mark and one at the next, which brackets the first
        // autosave. waitFor allows the write to land after the call returns.
        assertFalse((Boolean) phone.call("recordStoreExists", 5));
        phone.fastForwardTo(10);
        phone.waitFor(() -> (Boolean) phone.call("recordStoreExists", 5));
    }

    @Test
    public void eventScreenPagesQueuedMessagesScrollsAndShowsNotices() {
        Phone phone = Phone.atCampaignMap();
        // 150 copies of #1 make a text long enough to scroll.
        Phone.set(phone.midlet, "currentText", String.join(" ", java.util.Collections.nCopies(150, "#1")));
        for (int text : new int[] {-1, 41, 42}) {
            // The three messages are queued as a batch, and the screen pages through them in
            // order.
            phone.call("queueMessage", 0, text);
        }
        phone.waitForScreen(32);
        phone.waitFor(() -> (Boolean) phone.get("textRevealed"));
        int cursor = (Integer) phone.get("cursor");
        // Key -2 moves the cursor one line down and -1 moves it back.
        phone.key(-2);
        assertEquals(cursor + 1, phone.get("cursor"));
        phone.key(-1);
        assertEquals(cursor, phone.get("cursor"));
        for (int text : new int[] {41, 42}) {
            phone.key(-5);
            // In this build a message's text contains "#" and its id, so each page is identified
            // by that mark.
            phone.waitFor(() -> String.join(" ", (String[]) phone.get("textLines")).contains("#" + text));
            phone.waitFor(() -> (Boolean) phone.get("textRevealed"));
        }
        phone.key(-5);
        phone.waitForScreen(26);
        phone.call("setCursor", 0, 0);
        // The notice is posted with the cursor at 0,0, so the check below proves that opening it
        // moves the cursor.
        phone.call("postMissingGoodsNotice", 2, 7);
        phone.key(-6);
        phone.waitForScreen(32);
        assertTrue(String.join(" ", (String[]) phone.get("textLines")).contains("#45"));
        // The cell's row is a byte and cursorRow an Integer, hence the cast.
        assertEquals(Phone.of(phone.get("townCell"), "row"), (byte) (int) (Integer) phone.get("cursorRow"));
    }

    @Test
    public void aYearlyMessageComesAtEachNewYear() {
        Phone phone = Phone.atFreePlayMap(0);
        // Two ticks before the end of 365 days of 150 ticks, so the new-year message comes almost
        // at once.
        Phone.set(phone.midlet, "tickCount", 365 * 150 - 2);
        phone.waitForScreen(32);
        assertTrue(String.join(" ", (String[]) phone.get("textLines")).contains("#247"));
    }

    @Test
    public void saveThenLoadKeepsEverySavedFieldOfHeaderTilesUnitsAndNotices() {
        Phone phone = Phone.atFreePlayMap(0);
        phone.fastForwardTo(7);
        gameMenu(phone);
        Object[][] cells = (Object[][]) phone.get("cells");
        // Each saved section is filled with non-default data: a delayed fight on the town, a
        // started walker, a unit group, a notice, a build limit and the counter.
        Object fight = TaskTest.newTask(phone, 3, cells[1][1], phone.get("townCell"));
        Phone.set(fight, "delay", 600);
        ((Vector<Object>) phone.get("fights")).add(fight);
        Object walker = TaskTest.newTask(phone, 18, cells[1][1], cells[5][5]);
        Phone.invoke(walker, "start");
        ((Vector<Object>) phone.get("walkers")).add(walker);
        // An array of the Task class itself is created, since that class exists only in the
        // midlet's class loader.
        Object[] group = (Object[]) java.lang.reflect.Array.newInstance(fight.getClass(), 1);
        group[0] = TaskTest.newTask(phone, 19, cells[2][2], null);
        ((Vector<Object>) phone.get("unitGroups")).add(group);
        phone.call("postMissingGoodsNotice", 3, 12);
        ((byte[][]) phone.get("buildLimits"))[9][0] = -1;
        Phone.set(phone.midlet, "scriptCounter", (byte) 4);
        String before = snapshot(phone);
        // Slot 4 is written and read directly, skipping the menus.
        phone.call("saveGame", 4);
        phone.call("loadGame", 4);
        assertEquals(before, snapshot(phone));
    }

    @Test
    public void fullStoreKeepsNoSaveAndMissingStoresReadAsEmpty() {
        Phone phone = Phone.atCampaignMap();
        // With no stores yet, the best score reads as {0, 0} and a read of store 5 returns one
        // byte.
        assertArrayEquals(new int[] {0, 0}, (int[]) phone.call("loadBestScore"));
        assertEquals(1, ((byte[]) phone.call("readStorage", 5, true)).length);
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        for (int room : new int[] {1, 0}) {
            // A manager that reports only room bytes free, installed on the live emulator for the
            // next write.
            MemoryRecordStoreManager full = new MemoryRecordStoreManager() {
                public int getSizeAvailable(RecordStoreImpl store) {
                    return room;
                }
            };
            full.init(emulator);
            emulator.setRecordStoreManager(full);
            // 2: too little room for the data; 1: the store refused even the placeholder
            assertEquals(room == 1 ? 2 : 1, phone.call("writeStorage", new byte[] {1, 2, 3}, 5));
        }
        // Neither failed write left data behind.
        assertEquals(1, ((byte[]) phone.call("readStorage", 5, true)).length);
    }

    /** Every field a save keeps: the header's, then each cell's and each unit's. */
    static String snapshot(Phone phone) {
        // Arrays.deepToString on a one-element wrapper prints array contents such as buildLimits,
        // and prints null safely.
        StringBuilder s = new StringBuilder();
        for (String name : new String[] {"primaryEventTimer", "secondaryEventTimer", "score", "tickCount", "daysPassed",
                "mapCols", "mapRows", "animalCounts", "stepIndex", "activeGroup", "populationCount",
                "fightsWon", "fightsLost", "phaseDirection", "periodActive", "periodLength", "scriptCounter", "bankruptcyEnabled",
                "tributeEnabled", "primaryEventsEnabled", "secondaryEventsEnabled", "randomEventsOff", "answerSelected", "tributeTimer", "buildLimits",
                "objectiveCount", "objectiveMessages", "currentLevel", "eventCooldown", "eraIndex", "notices"}) {
            s.append(name).append('=').append(Arrays.deepToString(new Object[] {phone.get(name)})).append('\n');
        }
        // Notice cells are printed by position, with - for an empty slot.
        for (Object cell : (Object[]) phone.get("noticeCells")) {
            s.append(place(cell));
        }
        for (Object[] row : (Object[][]) phone.get("cells")) {
            for (Object cell : row) {
                s.append('\n').append(fields(cell));
                // Each cell is followed by the two tasks held in its slots.
                for (String slot : new String[] {"firstTask", "secondTask"}) {
                    s.append(' ').append(fields(Phone.of(cell, slot)));
                }
            }
        }
        for (String list : new String[] {"walkers", "fights"}) {
            for (Object task : (Vector<?>) phone.get(list)) {
                s.append('\n').append(list).append(fields(task));
            }
        }
        for (Object group : (Vector<?>) phone.get("unitGroups")) {
            for (Object task : (Object[]) group) {
                s.append("\ngroup").append(fields(task));
            }
        }
        return s.toString();
    }

    /**
     * Cells are printed by column and row, not identity, because loading builds new objects.
     */
    static String place(Object cell) {
        return cell == null ? "-" : Phone.of(cell, "col") + "," + Phone.of(cell, "row") + " ";
    }

    static String fields(Object o) {
        if (o == null) {
            return "-";
        }
        StringBuilder s = new StringBuilder("{");
        // Only public instance fields are compared, and the skip list leaves out links and
        // transient state.
        for (Field f : o.getClass().getDeclaredFields()) {
            int mods = f.getModifiers();
            if (!Modifier.isPublic(mods) || Modifier.isStatic(mods)
                    || Arrays.asList("tasks", "firstTask", "secondTask", "won", "finished", "waiting", "kind",
                            "rate", "effectIds").contains(f.getName())) {
                // a cell's rate is not saved: loading sets it from the production; its effects
                // start again on load, in other group slots (effectCount stays compared)
                continue;
            }
            if (o.getClass().getName().equals("Cell") && (Byte) Phone.of(o, "type") < 5
                    && Arrays.asList("upkeepTimer", "actionTimer").contains(f.getName())) {
                // land keeps neither timer in a save
                continue;
            }
            Object value = Phone.of(o, f.getName());
            if (value instanceof short[] && o.getClass().getName().equals("Cell")
                    && Arrays.asList((byte) 2, (byte) 4).contains(Phone.of(o, "type"))) {
                // forest and rock keep only their first amount
                value = ((short[]) value)[0];
            }
            // A field that points to a cell prints as its position, which avoids recursing into
            // the whole map.
            s.append(f.getName()).append('=').append(value != null && value.getClass().getName().equals("Cell")
                    ? place(value) : Arrays.deepToString(new Object[] {value})).append(' ');
        }
        return s.append('}').toString();
    }
}
