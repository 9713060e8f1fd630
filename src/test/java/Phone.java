import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet jar in MicroEmulator's headless emulator (record stores in memory) and drives
 * it as a player does: keys to its canvas, while its own frame thread runs.
 */
class Phone {
    final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** A new emulator, with empty record stores, showing the sound question. */
    static Phone start() {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        new Thread(() -> Headless.main(new String[] {"--resizableDevice", "240", "320",
                System.getProperty("midlet.jar")})).start();
        return waitForStart(old);
    }

    /** The MIDlet started again in the same emulator, as a phone does, keeping its record stores. */
    Phone restart() {
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        new Thread(() -> emulator.initMIDlet(true)).start();
        return waitForStart(midlet);
    }

    private static Phone waitForStart(MIDlet old) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != old && m.getClass().getName().equals("Townsmen4")) {
                Phone phone = new Phone(m);
                if (phone.screen() == 2) {
                    return phone;
                }
            }
            sleep(50);
        }
        throw new AssertionError("the sound question never showed");
    }

    /** Answers the sound question with the left soft key and waits for the main menu. */
    static Phone atMainMenu() {
        Phone phone = start();
        phone.key(-6);
        phone.waitForScreen(3);
        return phone;
    }

    /** Play, campaign, the first level: its briefing on the event screen. */
    static Phone atCampaignBriefing() {
        Phone phone = atMainMenu();
        phone.choose(0);
        phone.waitForScreen(15);
        phone.choose(0);
        phone.waitForScreen(19);
        phone.choose(0);
        phone.waitForScreen(32);
        return phone;
    }

    /** Campaign level 0 on the map, its briefing read. */
    static Phone atCampaignMap() {
        Phone phone = atCampaignBriefing();
        phone.confirmMessages();
        return phone;
    }

    /** Play, free play, map n of the list. */
    static Phone atFreePlayMap(int map) {
        Phone phone = atMainMenu();
        phone.choose(0);
        phone.waitForScreen(15);
        phone.choose(1);
        phone.waitForScreen(16);
        phone.choose(map);
        phone.waitForScreen(26);
        return phone;
    }

    /** Confirms the event screen's pages with fire until the map shows again. */
    void confirmMessages() {
        while (screen() == 32) {
            key(-5);
            sleep(100);
        }
    }

    /** Runs the simulation in fast forward until the day is reached. */
    void fastForwardTo(int day) {
        long end = System.currentTimeMillis() + 20000;
        while ((Integer) get("daysPassed") < day && screen() == 26 && System.currentTimeMillis() < end) {
            if (!(Boolean) get("fastForward")) {
                key(-6);
            }
            sleep(20);
        }
    }

    int screen() {
        return (Integer) get("screenId");
    }

    void key(int code) {
        Object canvas = get("canvas");
        try {
            Method pressed = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
            pressed.setAccessible(true);
            pressed.invoke(canvas, code);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // the key waits for the next frame, until the frame thread has left the updateFrame that took it
        waitFor(() -> (Integer) get("pendingKey") == 0 && Arrays.stream(((Thread) get("thread")).getStackTrace())
                .noneMatch(frame -> frame.getMethodName().equals("updateFrame")));
    }

    /** Moves the focus down to item n of a list and opens it with the left soft key. */
    void choose(int n) {
        while ((Integer) get("focusIndex") > n) {
            key(-1);
        }
        while ((Integer) get("focusIndex") < n) {
            key(-2);
        }
        key(-6);
    }

    void waitForScreen(int id) {
        waitFor(() -> screen() == id);
    }

    void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + screen());
            }
            sleep(20);
        }
    }

    /** The text shown on a text screen, one line a wrapped label. */
    String text() {
        return String.join("\n", (String[]) get("labels"));
    }

    Object get(String name) {
        try {
            return field(midlet.getClass(), name).get(midlet);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Object call(String name, Object... args) {
        return invoke(midlet, name, args);
    }

    /** A method of any of the MIDlet's objects, by name and number of arguments. */
    static Object invoke(Object target, String name, Object... args) {
        try {
            for (Method m : target.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException(name);
    }

    /** A field of any of the MIDlet's objects, such as a cell. */
    static Object of(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o.getClass(), name).set(o, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
