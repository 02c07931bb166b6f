/*
 * Checks the rules under the game directly instead of through key presses: the run-length cursor
 * over the packed track tables, every track decoded from d.b, how the car reacts to road hazards,
 * the picker's unlocking and event mapping, and the round trip of record store pD. Tests that need
 * game objects start the emulator first and take the race canvas or a RaceMenu from Phone. Each
 * RaceMenu from Phone.store reads pD again, so a second one shows what was saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The rules that the jobs rest on: the track tables, d.b, the road's hazards, the picker's unlocking and the record stores. */
public class RulesTest {

    @Test
    public void cursorStepsThroughPackedEntriesAndOnlyMovesOnCommit() {
        // The upper bits are row counts added to a running end of 3, then 5, then 6, and each
        // value holds through its end: rows 0 to 3 give 7, rows 4 and 5 give 9, row 6 gives 4, and
        // row 7 is past the end.
        PackedArrayCursor cursor = new PackedArrayCursor(new int[] {3 << 20 | 7, 2 << 20 | 9, 1 << 20 | 4});
        assertEquals(7, cursor.valueAt(0, false));
        assertEquals(7, cursor.valueAt(3, false));
        assertEquals(9, cursor.valueAt(4, false));
        assertEquals(9, cursor.valueAt(5, false));
        assertEquals(4, cursor.valueAt(6, false));
        assertEquals("past the end", 0, cursor.valueAt(7, false));
        // Reading with commit set to true stores the cursor's place at row 5's entry, so earlier
        // rows return that entry's value until reset.
        assertEquals(9, cursor.valueAt(5, true));
        assertEquals("a committed cursor does not go back", 9, cursor.valueAt(0, false));
        cursor.reset();
        assertEquals(7, cursor.valueAt(0, false));
    }

    @Test
    public void everyTrackInTheDataFileHasBannersAnEndAndSpawnsWhereTheyMayStand() {
        int[] modes = {1, 1, 2, 2, 3, 3};
        for (int index = 0; index < 6; index++) {
            TrackData track = new TrackData(getClass().getResourceAsStream("/d.b"), index);
            String name = "track " + index;
            assertEquals(name, modes[index], track.mode);
            // After loading, position is one past the last row, and that row's front value 0 ends
            // the track.
            int end = track.position - 1;
            assertEquals(name + " ends with front value 0", 0, track.frontTiles.valueAt(end, false));
            int banners = 0;
            for (int row = 0; row < end; row++) {
                // Front values are offset by 256, so 256 is straight; a stored 1, which gives a
                // curve of -255, marks a banner row, and every other row must bend by at most 40.
                int curve = track.frontTiles.valueAt(row, false) - 256;
                if (curve == -255) {
                    banners++;
                } else {
                    assertTrue(name + " row " + row + " curve " + curve, Math.abs(curve) <= 40);
                }
            }
            assertEquals(name + " start and finish banners", 2, banners);
            assertTrue(name + " has roadside objects", track.spawns.length > 0);
            for (int i = 0; i < track.spawns.length; i++) {
                int[] spawn = track.spawns[i];
                // spawn[1] divided by 40 is the row. A negative spawn[0] reads the high byte of
                // that row's side types and any other value reads the low byte; side types 0, 4,
                // 64 and 65 may hold no object.
                int row = spawn[1] / 40;
                int side = spawn[0] < 0 ? track.types.valueAt(row, false) >> 8 : track.types.valueAt(row, false) & 0xFF;
                assertFalse(name + " spawn on side type " + side, side == 0 || side == 4 || side == 64 || side == 65);
                assertEquals(name + " no spawn in a tunnel", 0, track.heights.valueAt(row, false));
                assertTrue(name + " off the road", Math.abs(spawn[0]) >= 3328);
                if (i > 0) {
                    assertTrue(name + " spawns sorted by row", track.spawns[i - 1][1] <= spawn[1]);
                }
            }
        }
    }

    /**
     * Places a new car at a row and a lateral position and runs exactly one update against the
     * road, so that the test sees how that spot changes running, position, speed and stallTimer.
     * The distance is (row*40-25)<<8, which for row 73 is 2895<<8.
     */
    private static Dashboard carAt(RoadRenderer road, int row, int position, int speed) {
        Dashboard car = new Dashboard(1);
        car.setFrameDelta(0);
        car.distance = car.prevDistance = (row * 40 - 25) << 8;
        car.position = position;
        car.speed = speed;
        car.update(road);
        return car;
    }

    /** The durations that the game asks the phone's vibrator for, taken from MicroEmulator's device on their way. */
    private static List<Integer> vibrations() {
        // Swaps the emulator's device for a proxy that records each vibrate duration and forwards
        // every call to the real device.
        Device device = DeviceFactory.getDevice();
        List<Integer> durations = new Vector<>();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, (proxy, method, args) -> {
            if (method.getName().equals("vibrate")) {
                durations.add((Integer) args[0]);
            }
            return method.invoke(device, args);
        }));
        return durations;
    }

    @Test
    public void roadHazardsCrashBounceOrSlowTheCarAndVibrateThePhone() throws Exception {
        Phone.start();
        RaceCanvas canvas = Phone.menu.gameScreen;
        List<Integer> vibrations = vibrations();
        // settings[1] switches vibration; while it is 0, a crash must leave the recorder empty.
        RaceCanvas2.settings[1] = 0;
        assertFalse(carAt(new RoadRenderer(canvas, null, 1, false), 73, 0, 40000).running);
        assertEquals("no vibration while it is off", 0, vibrations.size());
        RaceCanvas2.settings[1] = 1;
        assertFalse("the left roadworks barrier in Berlin", carAt(new RoadRenderer(canvas, null, 1, false), 73, 0, 40000).running);
        assertEquals("a crash vibrates", Arrays.asList(100, 500), vibrations);
        assertTrue("the open half beside it", carAt(new RoadRenderer(canvas, null, 1, false), 73, -1500, 40000).running);
        // The same crash check on track 5, row 140, at position 4000.
        assertFalse("the water left of Sydney's road", carAt(new RoadRenderer(canvas, null, 5, false), 140, 4000, 40000).running);

        RoadRenderer bonn = new RoadRenderer(canvas, null, 0, false);
        vibrations.clear();
        Dashboard railed = carAt(bonn, 80, -3000, 40000);
        assertTrue(railed.running);
        // A car at -3000 on row 80 of track 0 hits the rail, is moved to -3457 and loses speed.
        assertEquals("the right rail puts the car back beside it", -3457, railed.position);
        assertTrue(railed.speed < 40000);
        assertEquals("a rail vibrates, and so does the verge beside it", Arrays.asList(100, 50), vibrations);
        // Searches up from row 20 for a row with no roadside object, restarting the scan after
        // each hit, so that the car off the road meets only the verge.
        int row = 20;
        for (int i = 0; i < bonn.levelData.spawns.length; i++) {
            if (bonn.levelData.spawns[i][1] / 40 == row) {
                row++;
                i = -1;
            }
        }
        vibrations.clear();
        Dashboard offRoad = carAt(bonn, row, 3500, 40000);
        assertTrue(offRoad.running);
        // One update off the road takes 256 from the speed and sets stallTimer to the same 256.
        assertEquals("off the road the car slows", 40000 - 256, offRoad.speed);
        assertEquals(256, offRoad.stallTimer);
        assertEquals(Arrays.asList(50), vibrations);
    }

    /**
     * Calls a private one-int method declared on the owner's own class, not an inherited one, and
     * returns its boxed result.
     */
    private static Object call(Object owner, String method, int argument) throws Exception {
        Method m = owner.getClass().getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        return m.invoke(owner, argument);
    }

    @Test
    public void pickerUnlocksEachEventAfterTheOneBeforeIt() throws Exception {
        Phone.start();
        RaceMenu picker = Phone.store();
        for (int country = 0; country < 3; country++) {
            // On a new store, index country*6+1, each country's second event, is locked.
            assertEquals(Boolean.FALSE, call(picker, "isAvailable", country * 6 + 1));
        }
        picker.markCompleted(0, false, false);
        assertEquals("Bonn Race opens after Bonn Qualify", Boolean.TRUE, call(picker, "isAvailable", 1));
        assertEquals("Berlin Qualify waits for Bonn Race", Boolean.FALSE, call(picker, "isAvailable", 3));
        picker.markCompleted(0, true, false);
        assertEquals(Boolean.TRUE, call(picker, "isAvailable", 3));
        assertTrue(((String) call(picker, "trackLabel", 4)).endsWith(" "));
        // This call sets index 5, so country 0 (indices 0 to 5) counts three completed events,
        // country 1 counts none and -1 counts all countries.
        picker.markCompleted(1, false, true);
        assertTrue(picker.completed[5]);
        assertEquals(3, picker.countCompleted(0));
        assertEquals(0, picker.countCompleted(1));
        assertEquals(3, picker.countCompleted(-1));
    }

    @Test
    public void eventRowsMapToTracksFlagsAndQualifyingTimes() throws Exception {
        Phone.start();
        RaceMenu picker = Phone.store();
        // Screen 4 opens on country 0; Down cannot pass the locked rows, so the selection stays on
        // row 0.
        picker.setScreen(4);
        assertEquals(0, picker.country);
        picker.handleKey(Phone.DOWN);
        picker.handleKey(Phone.DOWN);
        assertEquals("Bonn Race and Berlin Qualify are locked", 0, Phone.field(picker, "selected"));
        picker.markCompleted(0, false, false);
        picker.markCompleted(0, true, false);
        picker.handleKey(Phone.DOWN);
        picker.handleKey(Phone.DOWN);
        // handleKey returns 1 when Select starts an event; Berlin Qualify uses recordIndex 1 and a
        // qualifying time of 130000.
        assertEquals(1, picker.handleKey(Phone.SELECT));
        assertEquals(1, picker.recordIndex);
        assertFalse(picker.raceEvent);
        assertEquals("Berlin", 130000, picker.getSelectedTime());
        for (int i = 0; i < 18; i++) {
            picker.completed[i] = true;
        }
        picker.handleKey(Phone.DOWN);
        picker.handleKey(Phone.DOWN);
        picker.handleKey(Phone.DOWN);
        // Once every event is completed, the Challenge row for Berlin shares recordIndex 1 but has
        // its own time, 118000.
        assertEquals("with 12 completed the Challenge rows open", 1, picker.handleKey(Phone.SELECT));
        assertEquals(1, picker.recordIndex);
        assertTrue(picker.challengeEvent);
        assertEquals("Berlin Challenge", 118000, picker.getSelectedTime());
    }

    @Test
    public void progressAndRecordsSurviveTheRecordStoreAndABrokenOneStartsAfresh() throws Exception {
        Phone.start();
        RaceMenu picker = Phone.store();
        // These arguments set completed[7], which is the only event counted after the reload.
        picker.markCompleted(2, true, false);
        picker.recordTimes[2] = 91230;
        picker.recordNames[2] = "Ace";
        picker.save();
        RaceMenu again = Phone.store();
        assertTrue(again.completed[7]);
        assertEquals(1, again.countCompleted(-1));
        assertEquals(91230, again.recordTimes[2]);
        assertEquals("Ace", again.recordNames[2]);

        // An empty pD cannot hold the saved data. Loading it must fall back to no progress and six
        // default records of 300000, then write back a full record of 18 + 6 * 9 = 72 bytes.
        Phone.menu.writeRecord("pD", new byte[0]);
        RaceMenu broken = Phone.store();
        assertEquals(0, broken.countCompleted(-1));
        assertArrayEquals(new int[] {300000, 300000, 300000, 300000, 300000, 300000}, broken.recordTimes);
        assertEquals(18 + 6 * 9, Phone.menu.readRecord("pD").length);
    }

    @Test
    public void anEmptyNameBecomesASpace() throws Exception {
        Phone.start();
        RaceMenu picker = Phone.store();
        String[] name = new String[1];
        // askName waits until the name box is answered, so it runs on its own thread while this
        // thread fills in the box.
        Thread asker = new Thread(() -> name[0] = picker.askName());
        asker.start();
        Phone.enterName("");
        asker.join(5000);
        // Ok with an empty box returns a single space.
        assertEquals(" ", name[0]);
    }
}
