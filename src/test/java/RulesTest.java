/*
 * Checks the game's rule evaluator, win and lose status, pending scripts, level loader, script
 * commands and worker counts on campaign level 0. It does this by calling the running midlet's
 * methods by name through Phone and reading its fields back. Each test starts on the in-game menu
 * set up by the @Before method and holds the town cell's resources array. Tests can then change
 * the goods directly and see what commands did to them. The expected numbers come from level 0's
 * data and shift if that data changes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Before;
import org.junit.Test;

/** The level rules, scripts and workers the simulation rests on, on campaign level 0. */
public class RulesTest {
    Phone phone;
    /**
     * The town cell's live resources array, read once per test; index 0 is food and index 1 wood.
     * Writes here change the game's state, and commands are checked by reading it back.
     */
    int[] town;

    @Before
    public void openLevelAndStopOnTheInGameMenu() {
        phone = Phone.atCampaignMap();
        // Key -7 on the campaign map leads to screen 22, the menu that gameMenu in SaveTest also
        // waits for. Every test starts from there.
        phone.key(-7);
        phone.waitForScreen(22);
        town = (int[]) Phone.of(phone.get("townCell"), "resources");
    }

    /**
     * Narrows each int to a short with a plain cast, so values outside the short range wrap. It
     * then evaluates the array as a rule with the flag false and returns the evaluator's int.
     */
    int rule(int... rule) {
        short[] r = new short[rule.length];
        for (int i = 0; i < rule.length; i++) {
            r[i] = (short) rule[i];
        }
        return (Integer) phone.call("evaluateRule", r, false);
    }

    @Test
    public void evaluateRuleChecksEachGroupAndOperator() {
        // group 0, the town's goods: food 40 against >, < and =
        assertEquals(2, rule(0, 0, 39, 0));
        assertEquals(0, rule(0, 0, 40, 0));
        assertEquals(2, rule(0, 0, 41, 1));
        assertEquals(0, rule(0, 0, 40, 1));
        assertEquals(2, rule(0, 0, 40, 2));
        // With the flag true, a rule that fails on equality (40 is not 41) returns 1.
        assertEquals(1, phone.call("evaluateRule", new short[] {0, 0, 41, 2}, true));
        // group 1, buildings: one woodcutter, none at level 1; the town's level
        assertEquals(2, rule(1, 2, 0, 0, 0));
        assertEquals(0, rule(1, 2, 1, 0, 0));
        assertEquals(0, rule(1, 2, 0, 0, 2));
        assertEquals(2, rule(1, 7, 0, 0, 1));
        assertEquals(0, rule(1, 7, 0, 0, 2));
        // group 2: the day, every house's value, marked cells
        assertEquals(2, rule(2, 0, 0, 0));
        assertEquals(0, rule(2, 0, 1, 0));
        assertEquals(2, rule(2, 1, 30, 0));
        assertEquals(0, rule(2, 1, 31, 0));
        assertEquals(2, rule(2, 9, 0, 0));
        assertEquals(0, rule(2, 9, 1, 0));
    }

    @Test
    public void checkStatusGivesNoneThenWonThenLostOverWon() {
        assertEquals(0, phone.call("checkStatus"));
        // Ten days meets the alternative win rule {2, 0, 10, 0} that the loader test reads from
        // level 0.
        Phone.set(phone.midlet, "daysPassed", 10);
        assertEquals(2, phone.call("checkStatus"));
        // With no food, the lose rule {0, 0, 1, 1} (food below 1) holds, and loss (1) is returned
        // even though the win rule still holds.
        town[0] = 0;
        assertEquals(1, phone.call("checkStatus"));
    }

    @Test
    public void aWinRunsTheScriptOfTheEntryThatHeldWhenTheFirstHasNone() {
        // With the main win script empty, the alternative win entry that holds at day 10 supplies
        // the script. That script is {1, 1, 160}, a kind-1 command like the one that queues a
        // message below.
        Phone.set(phone.midlet, "winScript", new Vector<Object>());
        Phone.set(phone.midlet, "daysPassed", 10);
        assertEquals(2, phone.call("runPendingActions"));
        assertTrue((Boolean) phone.get("eventPending"));
    }

    @Test
    public void levelBytesFromThePackerLoadIntoRulesAndScripts() {
        assertRules("winRules", new short[] {1, 2, 1, 0, 0});
        assertRules("altWinRules", new short[] {2, 0, 10, 0});
        assertRules("loseRules", new short[] {0, 0, 1, 1});
        assertRules("altLoseRules");
        assertRules("winScript", new short[] {1, 1, 160});
        assertRules("altWinScript", new short[] {1, 1, 160});
        assertRules("loseScript", new short[] {1, 1, 161});
        // One step rule, whose first script's first command is another kind-1 message command.
        assertEquals(1, ((Vector<?>) phone.get("stepRules")).size());
        assertArrayEquals(new short[] {1, 0, 170},
                (short[]) ((Vector<?>) ((Vector<?>) phone.get("stepScripts")).get(0)).get(0));
        // Loading level 1 replaces the step scripts and the rule lists. The lose rule stays the
        // same, but an alternative lose rule on the day group is added.
        phone.call("loadLevel", 1);
        Vector<?> steps = (Vector<?>) ((Vector<?>) phone.get("stepScripts")).get(0);
        assertArrayEquals(new short[] {5, 4, 1}, (short[]) steps.get(0));
        assertRules("loseRules", new short[] {0, 0, 1, 1});
        assertRules("altLoseRules", new short[] {2, 0, 45, 0});
    }

    /**
     * Asserts that the named Vector field holds exactly the given short arrays, in order. When
     * none are given it asserts the list is empty, and the field name labels every failure.
     */
    void assertRules(String name, short[]... expected) {
        Vector<?> rules = (Vector<?>) phone.get(name);
        assertEquals(name, expected.length, rules.size());
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(name, expected[i], (short[]) rules.get(i));
        }
    }

    @Test
    public void applyCommandRunsEachScriptCommand() {
        short[] sound = {0, 2};
        // The sound command rewrites its own argument in place, turning 2 into 14.
        phone.call("applyCommand", sound);
        assertEquals(14, sound[1]);
        Phone.set(phone.midlet, "messageQueue", new Vector<Object>());
        phone.call("applyCommand", new short[] {1, 0, 200});
        assertEquals(1, ((Vector<?>) phone.get("messageQueue")).size());
        // the briefing recorded the first route
        assertEquals((byte) 2, phone.get("objectiveCount"));
        phone.call("applyCommand", new short[] {2, 0, 5, 0});
        phone.call("applyCommand", new short[] {2, 0, 3, 1});
        phone.call("applyCommand", new short[] {2, 0, 2, 2});
        // The three counter commands together leave 6.
        assertEquals((byte) 6, phone.get("scriptCounter"));
        short[] goods = new short[18];
        java.util.Arrays.fill(goods, (short) -1);
        goods[0] = 3;
        goods[3] = 0;
        goods[4] = 47;
        // A clone is passed because the same array is changed and passed again, and commands can
        // write into their argument as the sound command does.
        phone.call("applyCommand", goods.clone());
        goods[3] = 2;
        // Entries of -1 leave a good alone: food keeps the 47 from the first call because the
        // second call gives -1 in that slot.
        goods[4] = -1;
        goods[6] = 5;
        phone.call("applyCommand", goods);
        assertEquals(47, town[0]);
        assertEquals(40, town[1]);
        assertEquals(25, town[2]);
        short[] table = new short[25];
        table[0] = 4;
        table[3] = -1;
        table[24] = 1;
        // Entry 3 reaches buildLimits[5][0] and entry 24 reaches buildLimits[15][1].
        phone.call("applyCommand", table);
        byte[][] allowed = (byte[][]) phone.get("buildLimits");
        assertEquals(-1, allowed[5][0]);
        assertEquals(1, allowed[15][1]);
        phone.call("applyCommand", new short[] {5, 0, 0});
        phone.call("applyCommand", new short[] {5, 1, 1});
        phone.call("applyCommand", new short[] {5, 2, 0});
        phone.call("applyCommand", new short[] {5, 3, 1});
        phone.call("applyCommand", new short[] {5, 4, 1});
        // Each {5, flag, value} command sets one flag, and each of the five is asserted on its
        // own.
        assertTrue((Boolean) phone.get("bankruptcyEnabled"));
        assertTrue((Boolean) phone.get("tributeEnabled"));
        assertFalse((Boolean) phone.get("primaryEventsEnabled"));
        assertTrue((Boolean) phone.get("secondaryEventsEnabled"));
        assertFalse((Boolean) phone.get("randomEventsOff"));
        phone.call("applyCommand", new short[] {6, 45});
        // The house is the cell of type 10, and slot 9 is the same value the worker test zeroes.
        assertEquals(45, ((int[]) Phone.of(GameTest.cellOfType(phone, 10), "resources"))[9]);
        Phone.set(phone.midlet, "tickCount", 400);
        phone.call("applyCommand", new short[] {7, 2, 3});
        // With tickCount at 400, {7, 2, 3} gives a start of 600 and a length of 450, which is
        // three 150-tick days.
        assertEquals(600, phone.get("periodStart"));
        assertEquals(450, phone.get("periodLength"));
    }

    @Test
    public void workersAgainstDemandStopABuildingWhenShort() {
        // three houses of value 30 add 3 workers each to the 5 there always are
        assertEquals((byte) 14, phone.call("computeDemand"));
        phone.call("recountSupply");
        // Four workers are in use, well under the demand of 14.
        assertEquals((byte) 4, phone.get("workersUsed"));
        Object farm = GameTest.cellOfType(phone, 5);
        // A production of -1 takes the farm out of the count, so one worker fewer is used.
        Phone.set(farm, "production", (byte) -1);
        phone.call("recountSupply");
        assertEquals((byte) 3, phone.get("workersUsed"));
        Phone.set(farm, "production", (byte) 0);
        Phone.set(farm, "level", (byte) 2);
        for (Object[] row : (Object[][]) phone.get("cells")) {
            for (Object cell : row) {
                if ((Byte) Phone.of(cell, "type") == 10) {
                    ((int[]) Phone.of(cell, "resources"))[9] = 0;
                }
            }
        }
        // With every house's value at 0, demand falls to the base 5. checkDemand then queues
        // notice 43 as a kind-1 message command.
        phone.call("checkDemand");
        assertEquals((byte) 5, phone.get("workersAvailable"));
        short[] notice = (short[]) ((Vector<?>) phone.get("messageQueue")).lastElement();
        assertArrayEquals(new short[] {1, 0, 43}, notice);
        phone.call("recountSupply");
        // Only an upper bound is asserted, so which building stops is left to the game.
        assertTrue((Byte) phone.get("workersUsed") < 7);
    }
}
