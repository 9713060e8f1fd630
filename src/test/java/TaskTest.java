/*
 * Runs units on campaign level 0 and free-play map 0: carriers, a field worker, weekly walkers, an
 * attack into the duel, the duel's outcome table, and a walker's steps and drawing. Some tests let
 * the game run with fastForwardTo and check the goods or states that result. Others build a Task
 * by reflection with newTask and step it with tick. tick raises tickCount by one before each task
 * tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

/** Units on the map: carriers, field workers, walkers and fights, on the packed levels. */
public class TaskTest {

    static int[] goods(Object cell) {
        // The live array, so a reference kept before fast-forwarding sees later changes.
        return (int[]) Phone.of(cell, "resources");
    }

    @Test
    public void carriersBringABuildingsInputsFromTheTownAndItsOutputToIt() {
        Phone phone = Phone.atCampaignMap();
        int[] town = goods(phone.get("townCell"));
        Object mill = GameTest.cellOfType(phone, 0);
        // Puts building 14 on the cell of type 0 before the game runs on.
        phone.call("startBuilding", mill, 14);
        phone.fastForwardTo(12);
        assertTrue("wood from the woodcutter", town[1] > 40 - 5);
        assertTrue("flour from the mill, made of the town's grain", town[4] > 0);
    }

    @Test
    public void fieldWorkerGoesToTheFieldAndTheFieldFarmProducesEachTime() {
        Phone phone = Phone.atCampaignMap();
        Object farm = GameTest.cellOfType(phone, 15);
        Object worker = Phone.of(farm, "firstTask");
        // The worker first leaves state 1, then heads for a type-3 cell, and finally reaches state
        // 3.
        phone.waitFor(() -> (Byte) Phone.of(worker, "state") != 1);
        assertEquals((byte) 3, Phone.of(Phone.of(worker, "secondLocation"), "type"));
        phone.waitFor(() -> (Byte) Phone.of(worker, "state") == 3);
        phone.fastForwardTo(3);
        // the farm's food, carried to the town
        assertTrue(goods(phone.get("townCell"))[0] > 40);
    }

    @Test
    public void weeklyWalkersLeaveTheHousesReachTheirTargetsComeBackAndVanish() {
        Phone phone = Phone.atCampaignMap();
        Vector<?> walkers = (Vector<?>) phone.get("walkers");
        phone.fastForwardTo(6);
        // Walkers appear only after the fast forward, so this waits for the first one.
        phone.waitFor(() -> walkers.size() > 0);
        Object walker = walkers.get(0);
        assertEquals((byte) 17, Phone.of(walker, "type"));
        Object house = Phone.of(walker, "location");
        assertEquals((byte) 10, Phone.of(house, "type"));
        // Once the walker leaves the list, its reload is 1050, it is back at the house, and the
        // house no longer holds it.
        phone.waitFor(() -> !walkers.contains(walker));
        assertEquals(1050, Phone.of(walker, "reload"));
        assertEquals(house, Phone.of(walker, "location"));
        assertFalse(((Vector<?>) Phone.of(house, "tasks")).contains(walker));
    }

    @Test
    public void attackOnACellOfTheOtherSideLeadsToTheDuelUntilOneSideHasNoCards() {
        Phone phone = Phone.atFreePlayMap(0);
        Object hall = ((Object[][]) phone.get("cells"))[1][1];
        assertTrue((Boolean) Phone.of(hall, "isForeign"));
        phone.call("setCursor", 1, 1);
        phone.key(-5);
        phone.waitForScreen(27);
        // The attack screen, 27, shows 270 in the game's items slot 2.
        assertEquals(270, ((int[]) Phone.of(phone.get("game"), "items"))[2]);
        phone.key(-4);
        phone.key(-5);
        phone.waitForScreen(33);
        // Each round picks with -4 and confirms with -5, until the duel screen closes.
        while (phone.screen() == 33) {
            phone.key(-4);
            phone.key(-5);
            // the round is over once its last frame has run
            phone.waitFor(() -> !(Boolean) phone.get("roundRunning") && (Integer) phone.get("resultTicks") == -1);
        }
        phone.waitForScreen(32);
        Object fight = ((Vector<?>) Phone.of(hall, "tasks")).get(0);
        // The duel's outcome is not fixed, so the checks follow whichever side kept lives.
        if ((Integer) phone.get("leftLives") > 0) {
            assertFalse((Boolean) Phone.of(hall, "isForeign"));
            assertTrue((Boolean) Phone.of(fight, "won"));
        } else {
            assertTrue((Boolean) Phone.of(fight, "waiting"));
            // A lost attack leaves the fight waiting with a delay of 1050.
            assertEquals(1050, Phone.of(fight, "delay"));
        }
        phone.confirmMessages();
        phone.waitForScreen(26);
    }

    @Test
    public void duelRoundCostsTheSideThatLosesTheChoice() {
        Phone phone = Phone.atCampaignMap();
        phone.key(-7);
        phone.waitForScreen(22);
        for (int choice = 0; choice < 3; choice++) {
            for (int result = 0; result < 3; result++) {
                Phone.set(phone.midlet, "leftLives", 3);
                Phone.set(phone.midlet, "rightLives", 3);
                // Slots and lives are reset for each pair. With roundRunning set and spinTicks at
                // 0, one updateDuel call settles the round, as the assertions show.
                phone.call("initSlots");
                Phone.set(phone.midlet, "roundRunning", true);
                Phone.set(phone.midlet, "spinTicks", 0);
                Phone.set(phone.midlet, "leftChoice", choice);
                Phone.set(phone.midlet, "rightChoice", result);
                phone.call("updateDuel");
                // Left loses a life when right's choice is one after its own, and right loses when
                // it is two after; equal choices cost nothing. For example, choice 0 and result 1
                // leave left at 2 and right at 3.
                int own = result == (choice + 1) % 3 ? 2 : 3;
                int other = result == (choice + 2) % 3 ? 2 : 3;
                assertEquals(choice + "/" + result, own, phone.get("leftLives"));
                assertEquals(choice + "/" + result, other, phone.get("rightLives"));
            }
        }
    }

    @Test
    public void walkersStepAsLineStepsCountsAreDrawnWhereTheyAreGoHomeWhenTheTargetGoesAndDisposeLeavesTheLoop() {
        Phone phone = Phone.atCampaignMap();
        phone.key(-7);
        phone.waitForScreen(22);
        assertEquals(2, phone.call("lineSteps", 0, 0, 1, 0));
        assertEquals(3, phone.call("lineSteps", 1, 1, 3, 4));
        Object[][] cells = (Object[][]) phone.get("cells");
        Object walker = newTask(phone, 17, cells[1][1], cells[4][3]);
        Phone.invoke(walker, "start");
        int ticks = 0;
        while ((Byte) Phone.of(walker, "state") == 2) {
            tick(phone, walker);
            ticks++;
        }
        // Three steps of 8 ticks: lineSteps gives 3 for 1,1 to 3,4, and cells[4][3] is that end
        // cell.
        assertEquals(3 * 8, ticks);
        assertEquals(cells[4][3], Phone.of(walker, "location"));
        Phone.invoke(walker, "draw", javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        // The drawn walker lands in sprite slot 32 at the cell's pixel position plus 36.
        assertEquals((Integer) phone.call("cellPixelX", 3, 4) + 36, ((short[]) phone.get("spriteX"))[32]);
        assertEquals((Integer) phone.call("cellPixelY", 4) + 36, ((short[]) phone.get("spriteY"))[32]);
        Object gone = newTask(phone, 17, cells[1][1], cells[4][3]);
        Phone.invoke(gone, "start");
        tick(phone, gone);
        // Turning the target cell into type 5 mid-walk puts the walker in state 4.
        Phone.set(cells[4][3], "type", (byte) 5);
        tick(phone, gone);
        assertEquals((byte) 4, Phone.of(gone, "state"));
        Object woodcutter = GameTest.cellOfType(phone, 7);
        // After the woodcutter is downgraded, one game tick clears its task list.
        phone.call("downgradeCell", woodcutter, true);
        phone.call("advanceTick");
        assertEquals(0, ((Vector<?>) Phone.of(woodcutter, "tasks")).size());
    }

    static Object newTask(Phone phone, int type, Object from, Object to) {
        try {
            Class<?> taskClass = phone.midlet.getClass().getClassLoader().loadClass("Task");
            // The constructor is found with from's class for both cells, so from must not be null
            // while to may be.
            return taskClass.getConstructor(phone.midlet.getClass(), int.class, from.getClass(), from.getClass())
                    .newInstance(phone.midlet, type, from, to);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void tick(Phone phone, Object task) {
        // The tick count goes up first, so the task sees a new tick.
        Phone.set(phone.midlet, "tickCount", (Integer) phone.get("tickCount") + 1);
        Phone.invoke(task, "tick");
    }
}
