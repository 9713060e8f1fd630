/*
 * Opens cell panels on campaign level 0 and drives them with keys, checking what the town pays,
 * how cells change and how pages stack. Panel state is read from the MIDlet's game object. items
 * holds pairs whose second entry is the target that fire acts on, current is the page shown, and
 * panelSelection indexes the first entry of the highlighted pair. town aliases the town's resource
 * array, so writes to it reach the running game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The in-game panel on screen 27, driven by keys on campaign level 0. */
public class PanelTest {
    Phone phone;
    int[] town;

    @Before
    public void openTheMap() {
        phone = Phone.atCampaignMap();
        town = (int[]) Phone.of(phone.get("townCell"), "resources");
    }

    /** Puts the cursor on the cell and opens its panel with fire. */
    Object open(Object cell) {
        // setCursor is found by name and argument count, and the cell's col and row are passed in
        // as ints.
        phone.call("setCursor", (int) (Byte) Phone.of(cell, "col"), (int) (Byte) Phone.of(cell, "row"));
        phone.key(-5);
        phone.waitForScreen(27);
        return cell;
    }

    int[] items() {
        return (int[]) Phone.of(phone.get("game"), "items");
    }

    int page() {
        return (Integer) Phone.of(phone.get("game"), "current");
    }

    /** Moves the highlight right to the pair with this target and fires. */
    void pick(int target) {
        // Steps right until the highlighted pair's target matches. The bound on i fails the test
        // instead of looping forever when the page has no such pair.
        for (int i = 0; items()[(Integer) phone.get("panelSelection") + 1] != target; i++) {
            assertTrue("no pair for " + target, i < items().length);
            phone.key(-4);
        }
        phone.key(-5);
    }

    byte level(Object cell) {
        return (Byte) Phone.of(cell, "level");
    }

    @Test
    public void buildOnFreeLandPaysAndTheBuildingStandsAndProducesAfterItsDays() {
        Object land = open(GameTest.cellOfType(phone, 0));
        // Target 126 opens the page with that id, and 208 builds. The build takes 5, 3 and 20 gold
        // from stocks of 40, 30 and 300.
        pick(126);
        assertEquals(126, page());
        pick(208);
        phone.waitForScreen(26);
        assertEquals(35, town[1]);
        assertEquals(27, town[2]);
        assertEquals(280, town[9]);
        assertEquals((byte) 8, Phone.of(land, "type"));
        // The new building first waits out its timer of 300, which has run out by day 4.
        assertEquals((short) 300, Phone.of(land, "timer"));
        phone.fastForwardTo(4);
        assertEquals((short) 0, Phone.of(land, "timer"));
        assertEquals((byte) 0, Phone.of(land, "production"));
        // each production run starts the wait for the next
        assertTrue((Short) Phone.of(land, "actionTimer") > 0);
    }

    @Test
    public void upgradePaysAndRaisesTheLevelAfterItsDays() {
        Object woodcutter = open(GameTest.cellOfType(phone, 7));
        // Target 230 costs 10 of good 1 and 40 gold. The level rises only once the days have
        // passed.
        pick(230);
        phone.waitForScreen(26);
        assertEquals(30, town[1]);
        assertEquals(260, town[9]);
        assertEquals((byte) 2, Phone.of(woodcutter, "pendingLevel"));
        phone.fastForwardTo(4);
        assertEquals((byte) 1, level(woodcutter));
    }

    @Test
    public void demolishTurnsALevelZeroBuildingBackIntoLand() {
        Object quarry = open(GameTest.cellOfType(phone, 8));
        pick(231);
        phone.waitForScreen(26);
        assertEquals((byte) 0, Phone.of(quarry, "type"));
    }

    @Test
    public void productionOptionAndStopChangeTheBuildingAndItsWorkers() {
        Object farm = open(GameTest.cellOfType(phone, 5));
        // Target 168 opens the production choice. 221 sets option 1 and returns to page 5, while
        // 223 stops production and clears the rate.
        pick(168);
        pick(221);
        assertEquals(5, page());
        assertEquals((byte) 1, Phone.of(farm, "production"));
        pick(168);
        pick(223);
        assertEquals((byte) -1, Phone.of(farm, "production"));
        assertEquals(0, Phone.of(farm, "rate"));
        assertEquals((byte) 3, phone.get("workersUsed"));
    }

    @Test
    public void townInfoTakesTheUnlockCode() {
        open(phone.get("townCell"));
        pick(111);
        assertEquals(111, page());
        // Key codes 48 to 57 are the digit keys 0 to 9, so this types eight digits. Back then
        // returns to page 12.
        for (int key : new int[] {48, 56, 51, 54, 55, 53, 50, 55}) {
            phone.key(key);
        }
        assertEquals((byte) 13, ((byte[]) phone.get("unlockData"))[1]);
        phone.key(-7);
        assertEquals(12, page());
    }

    @Test
    public void overviewOpensAndClosesWithStarAndShowsTheObjectiveAgain() {
        // Key 42, the star key, toggles page 143. Its target 232 shows the briefing again.
        phone.key(42);
        phone.waitForScreen(27);
        assertEquals(143, page());
        phone.key(42);
        phone.waitForScreen(26);
        phone.key(42);
        phone.waitForScreen(27);
        pick(232);
        phone.waitForScreen(32);
        assertTrue(String.join(" ", (String[]) phone.get("textLines")).contains("#170"));
    }

    @Test
    public void pauseWithZeroResumesWithZeroAndRightSoftKeyOpensTheMenu() {
        // Key 48 toggles page 145. From there the right soft key opens screen 22, whose item 0
        // returns to that page.
        phone.key(48);
        phone.waitForScreen(27);
        assertEquals(145, page());
        phone.key(48);
        phone.waitForScreen(26);
        phone.key(48);
        phone.waitForScreen(27);
        phone.key(-7);
        phone.waitForScreen(22);
        phone.choose(0);
        phone.waitForScreen(27);
        assertEquals(145, page());
    }

    @Test
    public void levelWonByItsRulesEndsOnTheEndPanelThenContinuesToTheNextAndUnlocksIt() {
        // Reaching day 20 meets the level's win rule. After message 160 and page 144, fire loads
        // level 1 and unlocks it.
        phone.fastForwardTo(20);
        phone.waitForScreen(32);
        assertTrue(String.join(" ", (String[]) phone.get("textLines")).contains("#160"));
        phone.confirmMessages();
        phone.waitForScreen(27);
        assertEquals(144, page());
        assertTrue((Boolean) phone.get("levelWon"));
        phone.key(-5);
        phone.waitForScreen(26);
        assertEquals((byte) 1, phone.get("currentLevel"));
        assertEquals((byte) 1, ((byte[]) phone.get("unlockData"))[1]);
        // The unlock outlives a restart: the campaign list then holds two levels.
        phone = phone.restart();
        phone.key(-6);
        phone.waitForScreen(3);
        phone.call("deleteStorage", 5);
        phone.choose(0);
        phone.waitForScreen(15);
        phone.choose(0);
        phone.waitForScreen(19);
        assertEquals(2, phone.call("countItems", 19));
    }

    @Test
    public void levelLostByItsRulesEndsOnTheEndPanelThenTheMainMenuKeepingTheBestScore() {
        // Food at 0 meets the loss rule at once. The board's value is stored as the best score,
        // and the best-score screen then ends with it.
        town[0] = 0;
        phone.waitForScreen(32);
        assertTrue(String.join(" ", (String[]) phone.get("textLines")).contains("#161"));
        phone.confirmMessages();
        phone.waitForScreen(27);
        assertEquals(144, page());
        assertTrue(!(Boolean) phone.get("levelWon"));
        int best = ((int[]) phone.call("loadBestScore"))[0];
        assertEquals(best, phone.call("evaluateBoard"));
        phone.key(-5);
        phone.waitForScreen(3);
        assertTrue(best > 0);
        phone.choose(1);
        phone.waitForScreen(12);
        assertTrue(phone.text(), phone.text().trim().endsWith("" + best));
    }

    @Test
    public void refusesWhatTheTownCannotPayAndNotesWhatIsMissing() {
        // With only 10 gold, the build of 207 is refused: the page, the land and the gold stay as
        // they were, and notice 1 holds 9 and 10. The upgrade 230 is refused too, and the panel
        // stays on page 7.
        town[9] = 10;
        Object land = open(GameTest.cellOfType(phone, 0));
        pick(126);
        pick(207);
        assertEquals(0, page());
        assertEquals((byte) 0, Phone.of(land, "type"));
        assertEquals(10, town[9]);
        int[][] notices = (int[][]) phone.get("notices");
        assertEquals(9, notices[1][3]);
        assertEquals(10, notices[1][4]);
        phone.key(-7);
        phone.waitForScreen(26);
        open(GameTest.cellOfType(phone, 7));
        pick(230);
        assertEquals(7, page());
        assertEquals((byte) 0, Phone.of(GameTest.cellOfType(phone, 7), "pendingLevel"));
    }

    @Test
    public void pagesPushReplaceAndGoBack() {
        open(phone.get("townCell"));
        // Left from the first pair wraps to the last, at length - 2, and right wraps back to 0.
        // Fire on the pushed page 111 pops back to page 12.
        phone.key(-3);
        assertEquals(items().length - 2, phone.get("panelSelection"));
        phone.key(-4);
        assertEquals(0, phone.get("panelSelection"));
        pick(111);
        assertEquals((byte) 1, phone.get("panelDepth"));
        phone.key(-5);
        assertEquals(12, page());
        assertEquals((byte) 0, phone.get("panelDepth"));
        assertEquals(items().length - 2, phone.get("panelSelection"));
        phone.key(-7);
        phone.waitForScreen(26);
    }

    @Test
    public void barsOfTownAndStoreAreTheirGoodsAgainstTheirCapsNeverOver() {
        Object game = phone.get("game");
        // food 40, wood 40, stone 30, grain 10 against caps of 100 for each good but gold
        assertEquals(120, Phone.invoke(game, "currentValue"));
        assertEquals(1300, Phone.invoke(game, "maxValue"));
        town[0] = 2000;
        assertEquals(1300, Phone.invoke(game, "currentValue"));
        Object store = GameTest.cellOfType(phone, 0);
        Phone.set(store, "type", (byte) 13);
        ((int[]) Phone.of(store, "resources"))[1] = 30;
        // Given a cell, both methods measure that store instead: its 30 of good 1 against its cap
        // of 520.
        assertEquals(30, Phone.invoke(game, "currentValue", store));
        assertEquals(520, Phone.invoke(game, "maxValue", store));
    }
}
