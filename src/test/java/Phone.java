import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs the game in MicroEmulator's headless mode in this JVM, as the phone
 * starts it (Start, which joins the rest), and plays it with the phone's key codes.
 */
public final class Phone {
    /**
     * Key codes as the game receives them from MicroEmulator's display.
     */
    public static final int SELECT = -6, BACK = -7, UP = -1, DOWN = -2;

    public static Start midlet;
    public static RaceCanvas2 menu;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** A new emulator with empty record stores, and the game started in it. */
    public static void start() throws Exception {
        // Each call starts a new headless emulator in this JVM, loading Start with the properties
        // from the built manifest.
        Headless.main(new String[] {"--usesystemclassloader", "--quiet",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "Start"});
        attach();
    }

    /** The game started again in the same emulator, its record stores kept; static state is as a new JVM has it. */
    public static void restart() throws Exception {
        // The settings array is static and keeps its values across the restart, so it is set back
        // to the values a new JVM starts with.
        RaceCanvas2.settings = new int[] {1, 1, 1, 10, 1};
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    /**
     * Must run after every start, since each start makes a new MIDlet and canvas.
     */
    private static void attach() throws Exception {
        midlet = (Start) MIDletBridge.getCurrentMIDlet();
        menu = (RaceCanvas2) midlet.canvas;
    }

    /** Starts the game and answers the "Sound?" prompt. */
    public static void toMainMenu(boolean sound) throws Exception {
        start();
        answerSound(sound);
    }

    public static void answerSound(boolean sound) throws Exception {
        waitUntil("the Sound? prompt", 20000, () -> menuState() == 5);
        if (!sound) {
            press(DOWN);
        }
        press(SELECT);
        waitForMainMenu();
    }

    /** Waits until the menu thread has put up the main menu, with its entries and first row chosen. */
    public static void waitForMainMenu() throws Exception {
        // The condition does not check the chosen row. The short sleep after it gives the menu
        // thread time to finish setting up before keys arrive.
        waitUntil("the main menu", 10000, () -> menuState() == 20 && field(menu, "items") != null && current() == menu);
        Thread.sleep(200);
    }

    /** The saved progress and records, read from record store "pD" as the game reads them. */
    public static RaceMenu store() {
        // A new RaceMenu reads record store "pD" when built, so each call gives what is saved now.
        return new RaceMenu(menu, Display.getDisplay(midlet), 3, 176, 176, false);
    }

    /** The race picker, once Race is chosen in the main menu. */
    public static RaceMenu picker() throws Exception {
        RaceCanvas race = menu.gameScreen;
        waitUntil("the race picker", 10000, () -> race.state == 80 && field(race, "menu") != null && current() == race);
        return (RaceMenu) field(race, "menu");
    }

    /** The frames with sound that the speaker stand-in (stubs/Speaker) has been given so far. */
    public static long loudFrames() throws Exception {
        // The field is read by class name and is static, hence null as the owner.
        return Class.forName("Speaker").getField("loudFrames").getLong(null);
    }

    public static void press(int... keys) throws Exception {
        for (int key : keys) {
            // Each key is pressed and released with a pause after both, so the game's thread sees
            // every press before the next.
            display().keyPressed(key);
            Thread.sleep(150);
            display().keyReleased(key);
            Thread.sleep(150);
        }
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Object current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    public static int menuState() throws Exception {
        return ((Integer) field(menu, "state")).intValue();
    }

    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField only sees the fields of one class, so the search climbs through the
        // superclasses. If no class has the field, NoSuchFieldException is thrown.
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static void waitUntil(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before any sleep, so one that already holds returns at once.
        // Otherwise it is polled every 50 ms until the deadline.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Types a name into the name box and presses its Ok command, as the soft key under "Ok" does. */
    public static void enterName(String name) throws Exception {
        waitUntil("the name box", 10000, () -> current() instanceof TextBox);
        TextBox box = (TextBox) current();
        if (!"Enter name:".equals(box.getTitle())) {
            throw new AssertionError("the name box is titled " + box.getTitle());
        }
        box.setString(name);
        // getCommands is not public, so it is reached by reflection. The box's first command must
        // be Ok.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Command ok = (Command) ((Vector) commands.invoke(box)).elementAt(0);
        if (!"Ok".equals(ok.getLabel())) {
            throw new AssertionError("the name box command is " + ok.getLabel());
        }
        // The command goes through the display, as it does when the soft key is pressed.
        display().commandAction(ok, box);
    }

    /** From the main menu: Race, the driver (0-2) and the event (row on the event screen); waits for the start lights. */
    public static RaceCanvas pickEvent(int driver, int event) throws Exception {
        press(SELECT);
        picker();
        for (int i = 0; i < driver; i++) {
            press(DOWN);
        }
        press(SELECT);
        for (int i = 0; i < event; i++) {
            press(DOWN);
        }
        press(SELECT);
        RaceCanvas race = menu.gameScreen;
        waitUntil("the start lights", 20000, () -> race.state == 49);
        return race;
    }

    /**
     * Drives like a careful player until the results screen: full throttle, steering back to the
     * middle of the road, keeping to the open half where roadworks close the other one.
     */
    public static void driveToFinish(RaceCanvas race, long millis) throws Exception {
        // Opens the same track file the game loads, for this race's track, to read its markers.
        TrackData track = new TrackData(Phone.class.getResourceAsStream("/d.b"), ((Byte) field(race, "trackIndex")).intValue());
        int key = 0;
        long end = System.currentTimeMillis() + millis;
        while (race.state != 55) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the race did not finish in time");
            }
            Dashboard car = (Dashboard) field(race, "vehicle");
            // '2' accelerates. It is held unless steering is needed, and steering happens only
            // during the race (state 50).
            int next = '2';
            if (car != null && race.state == 50) {
                // distance >> 8 gives track units, 40 per row. For example, 2895 << 8 is row 72.
                int row = (car.distance >> 8) / 40;
                int target = 0;
                // Looks five rows ahead, and the last nonzero marker in that window decides the
                // side. Marker 1 means keep to -1500, any other marker means 1500, and no marker
                // means the middle.
                for (int r = row; r < row + 5; r++) {
                    int marker = track.markers.valueAt(r, false);
                    if (marker != 0) {
                        target = marker == 1 ? -1500 : 1500;
                    }
                }
                // A dead band of 250 on each side keeps the car from switching keys every step.
                if (car.position < target - 250) {
                    next = '1';
                } else if (car.position > target + 250) {
                    next = '3';
                }
            }
            // A key stays held until the choice changes. The old key is released before the new
            // one is pressed.
            if (next != key) {
                if (key != 0) {
                    display().keyReleased(key);
                }
                display().keyPressed(next);
                key = next;
            }
            Thread.sleep(30);
        }
        // Releases the last held key once the results are up (state 55).
        display().keyReleased(key);
    }
}
