/*
 * Drives the game from end to end through Phone, which starts it in a headless emulator and sends
 * it key codes, then checks each screen by reading private fields through reflection. Every test
 * starts a new emulator, or restarts it to keep the record stores. It polls until the menu thread
 * or the race reaches a given state number, and it presses keys with pauses so the game's threads
 * see every press. Sound checks count the loud frames that reach the Speaker mixer, and the saving
 * checks read records back through RaceMenu or readSettings.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each of the game's jobs, played with the phone's keys in MicroEmulator. */
public class JobsTest {
    /**
     * Local copies of Phone's key codes, so that the key sequences below read as key names.
     */
    private static final int SELECT = Phone.SELECT, BACK = Phone.BACK, UP = Phone.UP, DOWN = Phone.DOWN;

    /**
     * The main menu's highlighted row, read from its private selectedIndex field.
     */
    private static int selected() throws Exception {
        return ((Integer) Phone.field(Phone.menu, "selectedIndex")).intValue();
    }

    /**
     * Joins the wrapped lines with no separator, so the result matches the source text only if
     * wrapping split it and dropped nothing else.
     */
    private static String joined(String[] lines) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            b.append(lines[i]);
        }
        return b.toString();
    }

    /**
     * Waits for states 1, 3 and 5 in that order, each with the image or items that belong to it,
     * so a skipped or reordered stage times out.
     */
    @Test
    public void launchShowsSplashThenTitleThenAsksForSound() throws Exception {
        Phone.start();
        // In a MIDP manifest the last field of MIDlet-1 is the class to launch, so this checks
        // that the phone starts Start.
        assertTrue(Phone.midlet.getAppProperty("MIDlet-1").endsWith(", Start"));
        Phone.waitUntil("the splash", 5000, () -> Phone.menuState() == 1 && Phone.field(Phone.menu, "backgroundImage") != null);
        Phone.waitUntil("the title with the logo", 10000, () -> Phone.menuState() == 3 && Phone.field(Phone.menu, "logoImage") != null);
        Phone.waitUntil("the Sound? prompt", 15000, () -> Phone.menuState() == 5);
        assertArrayEquals(new String[] {"Yes", "No"}, (String[]) Phone.field(Phone.menu, "items"));
    }

    @Test
    public void soundAnswerSetsSoundAndTheClipsPlayThroughTheSpeaker() throws Exception {
        Phone.toMainMenu(false);
        assertEquals(0, RaceCanvas2.settings[0]);
        long silent = Phone.loudFrames();
        // The one-second gap gives any clip time to reach the speaker before the two counts are
        // compared.
        Thread.sleep(1000);
        assertEquals("nothing plays after No", silent, Phone.loudFrames());

        Phone.toMainMenu(true);
        assertEquals(1, RaceCanvas2.settings[0]);
        // clipData holds one standard MIDI file per clip, and each one must parse, with more than
        // four events in its first track.
        byte[][] clips = (byte[][]) Phone.field(Phone.menu.effects, "clipData");
        for (int i = 0; i < clips.length; i++) {
            Sequence sequence = MidiSystem.getSequence(new ByteArrayInputStream(clips[i]));
            assertTrue("clip " + i + " has notes", sequence.getTracks()[0].size() > 4);
        }
        // Loud frames arrive only as the synthesizer renders the clip at the line's real-time
        // pace, so this polls instead of checking once.
        Phone.waitUntil("the title clip in the speaker", 5000, () -> Phone.loudFrames() > silent);
        Phone.press(SELECT);
        Phone.picker();
        // The half second lets audio that was already written drain before the baseline count is
        // taken; the next second must add nothing.
        Thread.sleep(500);
        long atPicker = Phone.loudFrames();
        Thread.sleep(1000);
        assertEquals("the title clip stops when the picker opens", atPicker, Phone.loudFrames());
        // Two presses of Select take driver row 0 and event row 0, as pickEvent(0, 0) does.
        Phone.press(SELECT, SELECT);
        RaceCanvas race = Phone.menu.gameScreen;
        Phone.waitUntil("the start lights", 20000, () -> race.state == 49);
        // The count is still unchanged during the start lights (state 49); the race clip is only
        // expected once state 50 is reached.
        assertEquals(atPicker, Phone.loudFrames());
        Phone.waitUntil("the race", 10000, () -> race.state == 50);
        Phone.waitUntil("the race clip in the speaker", 5000, () -> Phone.loudFrames() > atPicker);
        // Select pauses the race, and Down, Down, Select, Select is the same way out to the main
        // menu that the pause test uses.
        Phone.press(SELECT, DOWN, DOWN, SELECT, SELECT);
        Phone.waitForMainMenu();
    }

    @Test
    public void mainMenuWrapsAndSkipsTheBlankEntry() throws Exception {
        Phone.toMainMenu(false);
        assertArrayEquals(new String[] {"Race", "", "Best times", "Options", "Instructions", "About", "Exit game"},
                (String[]) Phone.field(Phone.menu, "items"));
        // Row 1 is blank, so one Down goes from 0 to 2. Two presses of Up go 2, 0 and then wrap to
        // 6; three more go 6, 5, 4, 3 to Options, which opens state 22.
        Phone.press(DOWN);
        assertEquals(2, selected());
        Phone.press(UP, UP);
        assertEquals(6, selected());
        Phone.press(UP, UP, UP, SELECT);
        assertEquals(22, Phone.menuState());
        // Back returns to state 20 with Options, row 3, still highlighted.
        Phone.press(BACK);
        assertEquals(20, Phone.menuState());
        assertEquals(3, selected());
    }

    @Test
    public void racePickerGoesDownToEventsSkipsLockedOnesAndBackUp() throws Exception {
        Phone.toMainMenu(false);
        Phone.press(SELECT);
        RaceMenu picker = Phone.picker();
        // With three driver rows the cursor wraps: 0, 1, 2, back to 0, and Up gives 2.
        Phone.press(DOWN, DOWN, DOWN, UP);
        assertEquals(2, Phone.field(picker, "selected"));
        // Up to driver row 1 and Select open event screen 4, whose centre label is Japan.
        Phone.press(UP, SELECT);
        assertEquals(4, Phone.field(picker, "screen"));
        assertEquals("Japan", Phone.field(picker, "centerLabel"));
        Phone.press(DOWN);
        assertEquals("the locked events are skipped", 0, Phone.field(picker, "selected"));
        // Back goes one screen at a time: first to screen 3 and then out of the picker.
        Phone.press(BACK);
        assertEquals(3, Phone.field(picker, "screen"));
        Phone.press(BACK);
        Phone.waitForMainMenu();
    }

    @Test
    public void raceIsDrivenPastTheFinishToTheResults() throws Exception {
        Phone.toMainMenu(false);
        RaceCanvas race = Phone.pickEvent(1, 0);
        // pickEvent(1, 0) sets a qualifying time of 100000 for this event.
        assertEquals(100000, Phone.field(race, "qualifyTime"));
        Dashboard car = (Dashboard) Phone.field(race, "vehicle");
        // A limit of 240 seconds of wall time covers the start lights and the drive itself.
        Phone.driveToFinish(race, 240000);
        assertEquals("the car stops", 0, car.speed);
        int time = ((Integer) Phone.field(race, "lastTime")).intValue();
        // The time must fall strictly between 60000 and the qualifying time.
        assertTrue("a clean drive beats the qualifying time: " + time, time > 60000 && time < 100000);
        // Select on the results leads to the name box, and after Ok the game returns to the race
        // picker.
        Phone.press(SELECT);
        Phone.enterName("Chase");
        Phone.picker();
        Phone.press(BACK);
        Phone.waitForMainMenu();
    }

    @Test
    public void milestoneWinCompletesTheEventShowsCongratulationsAndKeepsTheRecord() throws Exception {
        Phone.start();
        RaceMenu seed = Phone.store();
        // The progress is written to pD before restart, so the game loads it as saved. With 6, 7
        // and 10 already done, the win adds index 9, which makes four completed for country 1.
        seed.completed[6] = seed.completed[7] = seed.completed[10] = true;
        seed.save();
        Phone.restart();
        Phone.answerSound(false);
        RaceCanvas race = Phone.pickEvent(1, 2);
        Phone.driveToFinish(race, 240000);
        assertTrue(((Integer) Phone.field(race, "lastTime")).intValue() < 105000);
        Phone.press(SELECT);
        // State 57 comes between the results and the name box.
        assertEquals("the congratulation scroller", 57, race.state);
        Phone.press(SELECT);
        Phone.enterName("Ace");
        RaceMenu picker = Phone.picker();
        assertTrue(picker.completed[9]);
        assertEquals(4, picker.countCompleted(1));
        assertEquals("Ace", picker.recordNames[3]);
        Phone.press(BACK);
        Phone.waitForMainMenu();
        // A new RaceMenu reads pD again, so this checks what was written and not the picker's
        // memory.
        RaceMenu saved = Phone.store();
        // Of the 18 events, exactly the three seeded ones and index 9 are set; the win unlocked
        // nothing else.
        for (int i = 0; i < 18; i++) {
            assertEquals(i == 6 || i == 7 || i == 9 || i == 10, saved.completed[i]);
        }
        assertEquals("Ace", saved.recordNames[3]);
    }

    @Test
    public void bestTimesListsTheRecordsAndResetRestoresMrG() throws Exception {
        Phone.start();
        RaceMenu seed = Phone.store();
        seed.recordTimes[0] = 95000;
        seed.recordNames[0] = "Ace";
        seed.save();
        Phone.restart();
        Phone.answerSound(false);
        // One Down reaches Best times, row 2, because the blank row is skipped.
        Phone.press(DOWN, SELECT);
        assertEquals(21, Phone.menuState());
        String[][] scores = Phone.menu.gameScreen.getHighScores();
        // Times are shown as minutes.seconds:hundredths of a millisecond count: 95000 gives
        // 1.35:00, and the default 300000 gives 5.00:00.
        assertArrayEquals(new String[] {"Ace", "1.35:00"}, scores[0]);
        assertArrayEquals(new String[] {"MrG", "5.00:00"}, scores[5]);
        Phone.press(SELECT);
        assertEquals(26, Phone.menuState());
        // Select on the list asks to reset (state 26); Select again confirms and goes back to the
        // list, with row 0 back to the default record.
        assertEquals("Reset highscores?", Phone.field(Phone.menu, "confirmText"));
        Phone.press(SELECT);
        assertEquals(21, Phone.menuState());
        assertArrayEquals(new String[] {"MrG", "5.00:00"}, Phone.menu.gameScreen.getHighScores()[0]);
    }

    @Test
    public void soundOptionIsSwitchedAndSavedOnBack() throws Exception {
        Phone.toMainMenu(true);
        // Down, Down from row 0 reaches Options, row 3, which holds only the Sound switch.
        Phone.press(DOWN, DOWN, SELECT);
        assertArrayEquals(new String[] {"Sound"}, (String[]) Phone.field(Phone.menu, "items"));
        Phone.press(SELECT);
        assertEquals(0, RaceCanvas2.settings[0]);
        // Switching only changes the settings in memory; record store rO does not exist yet, so
        // readSettings returns null.
        assertNull("nothing is saved before Back", readSettings());
        Phone.press(BACK);
        // Back writes the settings, and the first saved int now holds the 0 that was switched to.
        assertEquals(0, readSettings()[0]);
        assertEquals(20, Phone.menuState());
    }

    /**
     * Reads record rO as five big-endian ints, one for each entry of the settings array, and
     * returns null when the store has never been created.
     */
    private static int[] readSettings() throws Exception {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.menu.readRecord("rO")));
            int[] settings = new int[5];
            for (int i = 0; i < settings.length; i++) {
                settings[i] = in.readInt();
            }
            return settings;
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            return null;
        }
    }

    @Test
    public void instructionsAndAboutShowTheirWholeTextWrapped() throws Exception {
        Phone.toMainMenu(false);
        // Down three times goes 0, 2, 3, 4, which is Instructions and opens state 30.
        Phone.press(DOWN, DOWN, DOWN, SELECT);
        assertEquals(30, Phone.menuState());
        String text = (String) Phone.field(Phone.menu, "instructionsText");
        String[] lines = (String[]) Phone.field(Phone.menu, "wrappedLines");
        assertTrue(lines.length > 5);
        assertEquals(text.substring(0, text.length() - 1).replace("\u00a4", ""), joined(lines));
        Phone.press(DOWN);
        // Scrolling down moves the text up, which makes the offset negative.
        assertTrue(((Integer) Phone.field(Phone.menu, "scrollOffset")).intValue() < 0);
        // Back returns to the main menu on Instructions; one Down moves to About, which opens
        // state 31.
        Phone.press(BACK, DOWN, SELECT);
        assertEquals(31, Phone.menuState());
        lines = (String[]) Phone.field(Phone.menu, "wrappedLines");
        assertEquals("Highway Racer Version 1.0.0 ", lines[0]);
        text = (String) Phone.field(Phone.menu, "aboutText");
        assertEquals(text.substring(0, text.length() - 1).replace("\u00a4", ""), joined(lines));

        // wrapText is private, so reflection calls it directly to check two breaking cases at
        // width 156 with the game's font.
        Method wrap = RaceCanvas2.class.getDeclaredMethod("wrapText", String.class, int.class, Font.class);
        wrap.setAccessible(true);
        text = "Pick a driver and an event. Complete an event to open the next one.";
        wrap.invoke(Phone.menu, text, 156, RaceCanvas2.font);
        lines = (String[]) Phone.field(Phone.menu, "wrappedLines");
        // The first two lines joined must be a prefix of the text, which fails if the character at
        // a plain break is dropped.
        assertTrue("no letter is lost where a line without a marker after it breaks", text.startsWith(lines[0] + lines[1]));
        // A marker right after a word ends that line, and the final marker leaves the trailing
        // space on the second line.
        wrap.invoke(Phone.menu, "Complete an event.\u00a4Up or 2: accelerate \u00a4", 156, RaceCanvas2.font);
        assertArrayEquals("a marker right after a word ends that word's line", new String[] {"Complete an event.", "Up or 2: accelerate "},
                (String[]) Phone.field(Phone.menu, "wrappedLines"));
    }

    @Test
    public void pauseResumesRestartsAndExitsToTheMainMenu() throws Exception {
        Phone.toMainMenu(false);
        RaceCanvas race = Phone.pickEvent(0, 0);
        Phone.waitUntil("the race", 10000, () -> race.state == 50);
        // Select during the race shows the menu canvas in pause state 24, and Back resumes the
        // same race object still in state 50.
        Phone.press(SELECT);
        assertSame(Phone.menu, Phone.current());
        assertEquals(24, Phone.menuState());
        assertEquals("Restart level", ((String[]) Phone.field(Phone.menu, "items"))[0]);
        Phone.press(BACK);
        assertSame(race, Phone.current());
        assertEquals(50, race.state);
        // Back during the race also pauses it; Select on Restart level then asks for confirmation.
        Phone.press(BACK, SELECT);
        assertEquals("Really?", 26, Phone.menuState());
        Phone.press(SELECT);
        assertSame(race, Phone.current());
        // The check may fall on either side of the step from 48 to the start lights at 49, so both
        // states are accepted.
        assertTrue("restarted", race.state == 48 || race.state == 49);
        Phone.press(SELECT, DOWN, DOWN, SELECT, SELECT);
        Phone.waitForMainMenu();
        // Leaving for the main menu clears the race's running flag.
        assertEquals(Boolean.FALSE, Phone.field(race, "running"));
        // Best times, then a reset and its confirmation: state 26 is the same confirm state that
        // restarts a paused race, and here it must return to the list.
        Phone.press(DOWN, SELECT, SELECT, SELECT);
        assertSame("a confirm after the race stays in the menu", Phone.menu, Phone.current());
        assertEquals(21, Phone.menuState());
    }

    @Test
    public void exitGameAsksAndEndsTheMidlet() throws Exception {
        Phone.toMainMenu(false);
        // Up from row 0 wraps to Exit game, row 6; Back from its question keeps that row
        // highlighted.
        Phone.press(UP, SELECT);
        assertEquals(26, Phone.menuState());
        Phone.press(BACK);
        assertEquals(20, Phone.menuState());
        assertEquals(6, selected());
        Phone.press(SELECT, SELECT);
        // The menu thread reference is cleared once the confirmed exit ends the game.
        assertNull(Phone.field(Phone.menu, "thread"));
        assertNotSame("the emulator is back at its launcher", Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void progressAndSettingsAreReadBackAtTheNextStart() throws Exception {
        Phone.toMainMenu(true);
        Phone.press(SELECT);
        Phone.picker();
        // The keys 000007 complete every event; Back leaves the picker, and the count after
        // restart shows that this progress was stored.
        Phone.press('0', '0', '0', '0', '0', '7', BACK);
        Phone.waitForMainMenu();
        // Options, then Sound switched off, then Back, which saves the settings.
        Phone.press(DOWN, DOWN, SELECT, SELECT, BACK);
        // restart sets settings back to their starting values, with sound at 1, so reading 0 once
        // the prompt appears shows that the saved settings were loaded.
        Phone.restart();
        Phone.waitUntil("the Sound? prompt", 20000, () -> Phone.menuState() == 5);
        assertEquals(0, RaceCanvas2.settings[0]);
        Phone.answerSound(true);
        Phone.press(SELECT);
        assertEquals(18, Phone.picker().countCompleted(-1));
        Phone.press(BACK);
        Phone.waitForMainMenu();
    }

    @Test
    public void unlockCodeCompletesEveryEvent() throws Exception {
        Phone.toMainMenu(false);
        Phone.press(SELECT);
        RaceMenu picker = Phone.picker();
        Phone.press('0', '0', '7');
        // After only 007, nothing is completed yet.
        assertEquals(0, picker.countCompleted(-1));
        Phone.press('0', '0', '0', '0', '0', '7');
        // The six keys 000007, typed after the earlier 007, complete all 18 events at once.
        assertEquals(18, picker.countCompleted(-1));
        Phone.press(BACK);
        Phone.waitForMainMenu();
    }
}
