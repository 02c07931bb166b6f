/*
 * Runs the race screen: a blocking loop in runRace advances the road and vehicle about every 62 ms
 * and forces a repaint, while paint draws whatever the integer state selects. States move from the
 * menu (80) through a loading screen (420/421), a fade-in (48), a start countdown (49), racing
 * (50) and the result card (55), optionally to scrolling congratulation messages (57, 65), and end
 * in 60, which stops the loop. Key events only record the last key or change state; controlVehicle
 * turns that key into vehicle actions inside the loop. Race timing lives in public static fields,
 * and showNotify shifts it so time spent hidden is not counted.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceCanvas extends Canvas {
    private Display display;
    private RaceCanvas2 menuScreen;

    private int screenWidth;
    private int screenHeight;
    private int centerX;
    private int centerY;
    private Image buffer;
    private Graphics graphics;
    private RaceMenu menu;
    private RoadRenderer road;
    private Dashboard vehicle;
    /**
     * Frames since resetRace; sets the fade-in length, the 12-frame wait before the countdown and
     * the every-fourth-frame rate update.
     */
    private int frameCount = 0;
    /**
     * Frames per second in 8.8 fixed point (256 means 1 fps), set by updateFrameRate; while it is
     * 0 runRace does not advance the race.
     */
    private int frameRate = 0;
    /**
     * Time in ms of the last frame-rate sample; showNotify moves it forward by the hidden span.
     */
    private long lastTick;
    private long hiddenAt;
    /**
     * Grows each racing frame by an amount scaled to the frame time, see runRace.
     */
    public static int distance = 0;
    public static int tickCount = 0;
    /**
     * Numeric screen state; 0 makes paint draw nothing.
     */
    public int state = 0;
    /**
     * Reset when the countdown starts and again at the green light, so during state 50 it marks
     * the race start.
     */
    public static long raceStart;
    /**
     * 0 until the vehicle first reports the finish.
     */
    public static long finishTime;
    public static long scrollerStart;
    private int lastTime;
    private int[] bestTimes;
    private String[] bestNames;
    private int bestTime;
    /**
     * Key held now, 0 after release; read each racing frame by controlVehicle.
     */
    private int lastKey;
    private boolean running;
    private boolean paused;
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * Counter that moves the block along the bottom of the loading screen.
     */
    private byte animFrame;
    private String[] trackNames = new String[6];
    /**
     * Countdown beeps already played in state 49.
     */
    private byte countdownBeeps;
    public int difficulty;
    /**
     * Set by setState(60); any nonzero value makes runRace run again and show the menu.
     */
    private int nextState;
    private boolean keyUsed;
    private boolean challengeEvent;
    private byte menuIndex;
    private byte driver;
    private byte trackIndex;
    /**
     * Place at the finish taken from road.place; 0 is first.
     */
    private byte rank;
    private byte completedEvents;
    private byte completedInCountry;
    /**
     * Time to beat in ms for non-race events; 0 means the result is judged by rank instead.
     */
    private int qualifyTime;
    private boolean raceEvent;
    private boolean notCompletedBefore;
    /**
     * Set when a key is pressed during the countdown; holds input back for one second after the
     * green light.
     */
    private boolean keyDelay;
    /**
     * Indexed by driver.
     */
    private Image[] portraitImages; // h1 h2 h3
    private int framesPerSecond = 0;
    private int spareCounter = 0;

    /**
     * The unsigned shift clears the sign bit, so results lie in 0 to Integer.MAX_VALUE.
     */
    public static int nextRandomInt() {
        return random.nextInt() >>> 1;
    }

    public RaceCanvas(Display display, RaceCanvas2 menuScreen) {
        this.display = display;
        this.menuScreen = menuScreen;
        // Fills bestTimes and bestNames so getHighScores works before any race.
        resetMenu();
    }

    /**
     * If no menu existed, loadBestTimes creates one only to read the records, and it is dropped
     * again.
     */
    public void resetMenu() {
        boolean noMenu = (this.menu == null);
        loadBestTimes();
        if (noMenu) {
            this.menu = null;
        }
    }

    /**
     * Moving lastTick and raceStart forward by the hidden span keeps that time out of the race
     * clock and the next frame-rate sample; hidden for 3000 ms, the readout resumes where it
     * stopped.
     */
    public void showNotify() {
        this.paused = false;
        long delta = System.currentTimeMillis() - this.hiddenAt;
        this.lastTick += delta;
        raceStart += delta;
    }

    public void hideNotify() {
        this.paused = true;
        this.hiddenAt = System.currentTimeMillis();
    }

    /**
     * Must run before runRace: it sets the sizes paint and RoadRenderer use, loads the three
     * portraits and builds the menu through setState(80).
     */
    public void layout() {
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        this.centerX = this.screenWidth >> 1;
        this.centerY = this.screenHeight >> 1;
        RoadRenderer.screenWidth = this.screenWidth;
        RoadRenderer.screenHeight = this.screenHeight;
        this.portraitImages = new Image[3];
        for (int i = 0; i < 3; i++) {
            this.portraitImages[i] = RaceCanvas2.loadImage("h" + (i + 1));
        }
        setState(80);
    }

    /**
     * State 0 makes paint draw nothing and clearing running ends runRace's loop; records are
     * reloaded through a temporary menu that is then discarded.
     */
    public void stopRace() {
        this.state = 0;
        this.running = false;
        if (this.road != null) {
            road.release();
        }
        this.road = null;
        if (this.vehicle != null) {
            vehicle.clearVehicle();
        }
        this.vehicle = null;
        loadBestTimes();
        this.menu = null;
    }

    /**
     * Zeroed clocks restart the fade-in and countdown; state 421 is kept so the loading path that
     * goes straight to the scroller is not turned into a race start.
     */
    public void resetRace() {
        if (this.vehicle != null) {
            vehicle.reset();
        }
        if (this.road != null) {
            road.reset();
        }
        finishTime = 0L;
        raceStart = 0L;
        this.lastTick = 0L;
        tickCount = 0;
        this.frameCount = 0;
        if (this.state != 421) {
            this.state = 48;
        }
        this.keyDelay = false;
        this.countdownBeeps = 0;
    }

    /**
     * Blocks the calling thread until running is cleared. It first repaints the menu while state
     * is 80; once a key starts an event, setState has already built road and vehicle and the main
     * loop takes over.
     */
    public void runRace() {
        this.paused = false;
        this.running = true;
        this.animFrame = 0;
        this.nextState = 0;
        while (this.state == 80 && this.running) {
            try {
                flush();
            } catch (Exception exception) {
            }
        }
        // resetRace would force state 48, so the state chosen from the menu (48, or 57 for the
        // scroller) is restored after it.
        int oldState = this.state;
        resetRace();
        this.state = oldState;
        while (this.running) {
            // The race advances only in racing or scroller states and once a frame rate has been
            // measured, because the frame time below divides by it.
            if (this.frameRate != 0 && (this.state == 50
                                        || this.state == 57
                                        || this.state == 65)) {
                if (raceStart == 0L) {
                    raceStart = System.currentTimeMillis();
                }
                // 786432 / frameRate is the frame time in units where 3072 is one second: at 16
                // fps frameRate is 4096, giving 192, and distance grows by 192*3172>>8 = 2378, so
                // a slower frame rate adds proportionally more per frame.
                distance += (this.frameRate == 0) ? 3172 : (786432 / this.frameRate) * 3172 >> 8;
                if (this.vehicle != null) {
                    controlVehicle();
                }
                this.road.setFrameTime(786432 / this.frameRate);
                if (this.vehicle != null) {
                    road.updateRacers(vehicle);
                    vehicle.setFrameDelta(786432 / this.frameRate);
                    // A result of 1 marks the finish: the first time, rank and time are recorded;
                    // on later frames road.place is set back to that rank so the place stays as it
                    // was at the line.
                    if (vehicle.update(road) == 1) {
                        if (finishTime == 0L) {
                            this.rank = (byte) road.place;
                            finishTime = System.currentTimeMillis();
                            this.lastTime = (int) (finishTime - raceStart);
                        } else {
                            road.place = this.rank;
                        }
                    }
                }
            }
            flush();
            try {
                // The fixed 62 ms sleep caps the loop at about 16 frames per second.
                Thread.sleep(62L);
            } catch (Exception exception) {
            }
            this.frameCount++;
            tickCount++;
            // After 12 frames of fade-in the countdown starts, and raceStart is reset to time it.
            if (this.state == 48 && this.frameCount == 12) {
                setState(49);
                raceStart = System.currentTimeMillis();
            } else if (this.state == 49) {
                // At 4.5 s the start sounds play and raceStart is reset, so the race clock starts
                // at the green light; before that a beep plays once elapsed passes 1500 + 1000
                // times the beeps played, at 1.5, 2.5 and 3.5 s, matching the red lamps in
                // drawStartLights.
                if (System.currentTimeMillis() - raceStart >= 4500L) {
                    this.menuScreen.effects.playClip(5, 1);
                    this.menuScreen.effects.playClipFlagged(1, 0, false);
                    this.menuScreen.effects.playClipFlagged(6, 0, false);
                    this.menuScreen.effects.playClipFlagged(7, 0, false);
                    raceStart = System.currentTimeMillis();
                    setState(50);
                } else if (System.currentTimeMillis() - raceStart > (this.countdownBeeps * 1000) + 1500) {
                    this.menuScreen.effects.playClip(4, 1);
                    this.countdownBeeps++;
                }
            } else if (this.state == 50) {
                // A win means beating qualifyTime when one is set, otherwise finishing first; clip
                // 2 plays for a win and clip 3 otherwise.
                if (Dashboard.crashed) {
                    setState(55);
                    MidiPlayer.musicEnabled = false;
                    if (this.qualifyTime > 0) {
                        if (finishTime - raceStart < this.qualifyTime) {
                            this.menuScreen.effects.startClip(2, 1);
                        } else {
                            this.menuScreen.effects.startClip(3, 1);
                        }
                    } else if (this.rank == 0) {
                        this.menuScreen.effects.startClip(2, 1);
                    } else {
                        this.menuScreen.effects.startClip(3, 1);
                    }
                }
            }
            // While hidden no frames advance; the loop only sleeps and lets menuScreen draw until
            // showNotify clears paused.
            while (this.paused) {
                try {
                    Thread.sleep(62L);
                } catch (Exception exception2) {
                }
                this.menuScreen.flushFrame();
            }
        }
        // Copied before setState(80), which zeroes this.qualifyTime.
        int qualifyTime = this.qualifyTime;
        setState(80);
        // The event is marked done on a win: first place, or a time under the qualifying time.
        if (this.rank == 0 || (qualifyTime != 0 && this.lastTime < qualifyTime)) {
            this.menu.markCompleted(this.trackIndex, this.raceEvent, this.challengeEvent);
        }
        // A new track record needs a real finish and a time under the stored best; the name is
        // asked for and saved through the menu setState(80) just created.
        if (finishTime != 0L && this.lastTime < this.bestTime) {
            String name = this.menu.askName();
            this.bestTime = this.lastTime;
            this.menu.recordTimes[this.trackIndex] = this.bestTime;
            this.menu.recordNames[this.trackIndex] = name;
            this.menu.save();
        }
        // A nonzero nextState runs the loop again, starting with the menu since state is now 80.
        if (this.nextState != 0) {
            runRace();
        }
        this.road = null;
        this.vehicle = null;
        this.menu = null;
    }

    public synchronized void paint(Graphics g) {
        try {
            this.graphics = g;
            // The road draws with the Graphics of the current paint call.
            if (this.road != null) {
                road.graphics = this.graphics;
            }
            if (this.state == 0 || this.paused) {
                return;
            }
            if (this.state != 420
                    && this.state != 421
                    && this.state != 55
                    && this.state != 57
                    && this.state != 65
                    && this.state != 80) {
                this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            }
            switch (this.state) {
            default:
                break;
            case 48:
            case 49:
            case 50:
            case 55:
            case 57:
            case 65:

                // The vehicle is cleared when state 57 is entered, so the scroller states paint
                // the road without one.
                if (this.state == 57
                        || this.state == 65) {
                    road.paint(null);
                } else {
                    road.paint(this.vehicle);
                }
                this.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                if ((raceStart != 0L || this.state == 48)
                        && this.state != 57
                        && this.state != 65) {
                    // The readout is 0 outside racing, live elapsed time while racing, and frozen
                    // at the finish time once one is recorded.
                    int readout = (int) (System.currentTimeMillis() - raceStart);
                    if (this.state != 50) {
                        readout = 0;
                    } else if (finishTime != 0L) {
                        readout = (int) (finishTime - raceStart);
                    }
                    this.vehicle.drawReadout(this.graphics, this.screenWidth, this.screenHeight, readout);
                }
                // Every fourth frame the rate is measured over those 4 frames: 4 frames in 250 ms
                // gives (4000<<8)/250 = 4096, shown as 16 after >>8.
                if ((this.frameCount & 3) == 0) {
                    this.framesPerSecond = updateFrameRate(4) >> 8;
                }
                if (this.state == 48 && this.frameCount < 8) {
                    // Subtraction binds before the shift, so the top byte is 255 minus 32 per
                    // frame: 255 at frame 0 down to 31 at frame 7.
                    this.graphics.setColor(255 - (this.frameCount << 5) << 24);
                    this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                } else if (this.state == 55) {
                    this.graphics.setColor(0xA0400000);
                    this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    this.graphics.setColor(0xFF000000);
                    this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    // Uses the same win rule as runRace: the qualifying time when one is set,
                    // otherwise first place.
                    String verdict = (this.qualifyTime > 0) ? ((this.lastTime < this.qualifyTime) ? "You made it!" : "Sorry, too slow.") : ((this.rank == 0) ? "You are number one!" : "You need practise.");
                    // Blank entries keep a fixed layout when there is no qualifying time or no new
                    // record.
                    String[] strings = {
                        "Finish", "Your time:", formatTime(this.lastTime),
                        (this.qualifyTime > 0) ? "Qualifying time" : "", (this.qualifyTime > 0) ? formatTime(this.qualifyTime) : "",
                        "Record:", formatTime(this.bestTime),
                        (this.lastTime < this.bestTime) ? "New track record!" : "",
                        verdict
                    };
                    int y = 2;
                    // Each line is drawn four times in black one pixel off in each direction, then
                    // in color on top, giving an outline; odd rows are orange, even rows white.
                    for (int i = 0; i < strings.length; i++) {
                        this.graphics.setColor(0xFF000000);
                        this.graphics.drawString(strings[i], this.centerX - 1, y, Graphics.TOP | Graphics.HCENTER);
                        this.graphics.drawString(strings[i], this.centerX, y - 1, Graphics.TOP | Graphics.HCENTER);
                        this.graphics.drawString(strings[i], this.centerX + 1, y, Graphics.TOP | Graphics.HCENTER);
                        this.graphics.drawString(strings[i], this.centerX, y + 1, Graphics.TOP | Graphics.HCENTER);
                        this.graphics.setColor((i % 2 == 1) ? 0xFFFFA700 : 0xFFFFFFFF);
                        this.graphics.drawString(strings[i], this.centerX, y, Graphics.TOP | Graphics.HCENTER);
                        y += Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() - 1;
                    }
                } else if (this.state == 57
                           || this.state == 65) {
                    String[] strings = {
                        "Congratulations! You own the highway. It's time to go to the next country.",
                        "Congratulations! You have conquered the highways of the world. Now let's see you beat the best recorded times of Highway Racer masters in the Master Challenge!",
                        "Impressive! You have beaten the Highway Racer master records! Mr. Roadstar salutes you."
                    };
                    // Message 1 shows when this completion brings the count to 12, message 2 at
                    // 18, otherwise message 0.
                    int index = 0;
                    if (this.completedEvents + 1 == 12) {
                        index = 1;
                    } else if (this.completedEvents + 1 == 18) {
                        index = 2;
                    }
                    // The text starts at the right edge and moves left one pixel every 55 ms since
                    // scrollerStart.
                    menuScreen.drawText(this.graphics, strings[index], (int) (this.screenWidth - (System.currentTimeMillis() - scrollerStart) / 55L), 10, Graphics.TOP | Graphics.LEFT);
                }

                if (this.state != 49 && this.state != 50) {
                    break;
                }
                // In state 50 raceStart was reset at the green light, 4500 ms into the countdown,
                // so adding 4500 keeps the lamps' timeline continuous; they are drawn until 6000
                // ms.
                int timeDiff = (int) (System.currentTimeMillis() - raceStart);
                if (this.state == 50) {
                    timeDiff += 4500;
                }
                if (timeDiff >= 6000) {
                    break;
                }
                drawStartLights(this.graphics, timeDiff);
                break;
            case 80:
                if (this.menu != null) {
                    this.menu.paint(this.graphics);
                }
                break;
            case 420:
            case 421:
                this.graphics.setColor(0xFFEE0000);
                this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                // Needs layout to have loaded portraitImages.
                this.graphics.drawImage(this.portraitImages[this.driver], this.centerX, 2, Graphics.TOP | Graphics.HCENTER);
                if (this.state == 420) {
                    String driverName = "Spike";
                    if (this.driver == 1) {
                        driverName = "Chase";
                    } else if (this.driver == 2) {
                        driverName = "Miko";
                    }
                    RaceCanvas2.drawShadowedString(this.graphics, "Driver: " + driverName, this.centerX, 60, Graphics.TOP | Graphics.HCENTER, 0xFFFFA700);
                    int lineOffset = 0;
                    if (this.qualifyTime != 0) {
                        RaceCanvas2.drawShadowedString(this.graphics, "Qualifying time: " + formatTime(this.qualifyTime), this.centerX, 60 + (RaceCanvas2.font.getHeight() - 2) * 2 + lineOffset * (RaceCanvas2.font.getHeight() - 2), Graphics.TOP | Graphics.HCENTER, 0xFFFFFFFF);
                    }
                }
                // animFrame advances each paint, moving an 8 by 8 block 10 pixels right per frame
                // and wrapping at the screen width; the black copy one pixel lower right is its
                // shadow.
                this.animFrame++;
                this.graphics.setColor(0);
                this.graphics.fillRect((this.animFrame * 10) % this.screenWidth + 1, this.screenHeight - 9, 8, 8);
                this.graphics.setColor(0xFFFFA700);
                this.graphics.fillRect((this.animFrame * 10) % this.screenWidth, this.screenHeight - 10, 8, 8);
                break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws a four-lamp start gantry from elapsed ms since the countdown began. In the first and
     * last 500 ms it slides between 32 pixels off the left edge and 0: at 250 ms posX is -32 +
     * 250*32/500 = -16, and at 5750 ms animTime mirrors to 250, giving -16 again. Lamps light one
     * per second after 500 ms: (1500-500)/1000 = 1 red at 1.5 s, three red by 3.5 s, the green
     * fourth at 4.5 s.
     */
    private void drawStartLights(Graphics g, int elapsed) {
        int posX = 0;
        int animTime = elapsed;
        if (elapsed < 500 || elapsed > 5500) {
            if (animTime > 5500) {
                animTime = 500 - (animTime - 5500);
            }
            posX = -32 + animTime * 32 / 500;
        }
        g.setColor(0xFF000000);
        g.fillRect(posX + 2, 32, 16, 50);
        g.fillRect(posX, 42, 2, 2);
        g.fillRect(posX, 70, 2, 2);
        // All four lamps are first drawn dark, three red and one green, then the lit ones are
        // drawn over them.
        for (int i = 0; i < 4; i++) {
            if (i < 3) {
                g.setColor(0xFF440000);
                g.fillArc(posX + 6, 35 + i * 12, 8, 8, 0, 360);
            } else {
                g.setColor(0xFF004400);
                g.fillArc(posX + 6, 35 + i * 12, 8, 8, 0, 360);
            }
        }
        for (int i = 0; i < (elapsed - 500) / 1000; i++) {
            if (i < 3) {
                g.setColor(0xFFFF0000);
                g.fillArc(posX + 6, 35 + i * 12, 8, 8, 0, 360);
            } else if (i == 3) {
                g.setColor(0xFF00FF00);
                g.fillArc(posX + 6, 35 + i * 12, 8, 8, 0, 360);
            }
        }
    }

    /**
     * Reads six UTF strings from /d.b after a fixed 4318-byte offset and skipIndex groups of six;
     * on any error the names read so far stay.
     */
    private void loadTrackNames(int skipIndex) {
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/d.b"));
            stream.skip(4318L);
            for (int i = 0; i < skipIndex * 6; i++) {
                stream.readUTF();
            }
            for (int i = 0; i < 6; i++) {
                this.trackNames[i] = stream.readUTF();
            }
            stream.close();
        } catch (Exception exception) {
        }
    }

    /**
     * Formats ms as minutes, two-digit seconds and two-digit hundredths: 83456 gives 1.23:45
     * (83456/60000 = 1, 83 s % 60 = 23, 8345 % 100 = 45).
     */
    public static String formatTime(int bestTime) {
        StringBuffer b = new StringBuffer(Integer.toString(bestTime / 60000));
        b.append('.');
        b.append(bestTime / 1000 % 60 / 10);
        b.append(bestTime / 1000 % 10);
        b.append(':');
        b.append(bestTime / 10 % 100 / 10);
        b.append(bestTime / 10 % 10);
        return b.toString();
    }

    /**
     * serviceRepaints waits until the pending paint has run, so each loop pass draws its frame
     * before continuing.
     */
    public void flush() {
        repaint();
        serviceRepaints();
        Thread.yield();
    }

    /**
     * Frames per second in 8.8 fixed point over the n frames since lastTick; 0 ms elapsed throws
     * ArithmeticException, which paint's catch absorbs.
     */
    private int updateFrameRate(int n) {
        int frameRate = (1000 * n << 8) / (int) (System.currentTimeMillis() - this.lastTick);
        this.lastTick = System.currentTimeMillis();
        this.frameRate = frameRate;
        return frameRate;
    }

    /**
     * 47 and 48 both build a new event: the loading screen (421 or 420) is painted while track
     * names, vehicle and road are created. 48 ends as state 48 through the last assignment; 47
     * goes straight to the scroller through setState(57) and returns, so 47 is never stored.
     */
    private void setState(int state) {
        if (state == 47 || state == 48) {
            if (state == 47) {
                this.state = 421;
            } else {
                this.state = 420;
            }
            // flush paints the loading screen once before the setup below.
            loadTrackNames(this.driver);
            flush();
            this.vehicle = new Dashboard(this.driver + 1);
            this.road = new RoadRenderer(this, this.graphics, this.trackIndex, this.raceEvent);
            resetRace();
            if (this.state == 421) {
                setState(57);
                return;
            }
        } else if (state == 57) {
            // Without a vehicle, runRace skips the vehicle steps while the road keeps updating.
            this.vehicle.clearVehicle();
            this.vehicle = null;
            this.road.startRace(this.driver);
            scrollerStart = System.currentTimeMillis();
        } else if (state == 60) {
            if (this.road != null) {
                road.release();
            }
            if (this.vehicle != null) {
                vehicle.clearVehicle();
            }
            this.road = null;
            this.vehicle = null;
            this.running = false;
            // nextState 0 after all 18 events lets runRace finish; otherwise 1 or 2, by whether a
            // key was used in the menu, makes it run again.
            if (this.completedEvents == 18) {
                this.nextState = 0;
            } else if (!this.keyUsed) {
                this.nextState = 1;
            } else {
                this.nextState = 2;
            }
        } else if (state == 80) {
            // A fresh menu is built each time (its int argument 3 for difficulty 0, else 5), the
            // sound player is released and qualifyTime cleared so the next event starts without
            // the old mark.
            this.menu = new RaceMenu(this.menuScreen, this.display, (this.difficulty == 0) ? 3 : 5, getWidth(), getHeight(), true);
            this.menuScreen.effects.release();
            this.qualifyTime = 0;
            loadBestTimes();
        }
        this.state = state;
    }

    /**
     * Runs on the event thread and only records keys or changes state; the race itself reacts in
     * runRace.
     */
    public void keyPressed(int keyPressed) {
        if (this.state == 80) {
            if (this.menu != null) {
                this.keyUsed = true;
                // handleKey results: -1 ends the loop, 1 starts the chosen event, 0 only repaints
                // the menu.
                switch (this.menu.handleKey(keyPressed)) {
                case -1:
                    loadBestTimes();
                    this.menu.release();
                    this.menu = null;
                    this.running = false;
                    break;
                case 1:
                    this.menuIndex = (byte) this.menu.country;
                    this.trackIndex = (byte) this.menu.recordIndex;
                    this.driver = (byte) this.menu.country;
                    this.raceEvent = this.menu.raceEvent;
                    this.challengeEvent = this.menu.challengeEvent;
                    // completed holds three flags per track; the index adds 1 for a race event and
                    // 2 for a challenge event, so track 2's race event reads slot 7.
                    this.notCompletedBefore = !this.menu.completed[this.trackIndex * 3 + (this.raceEvent ? 1 : 0) + (this.challengeEvent ? 2 : 0)];
                    // Only non-race events have a qualifying time; race events are judged by
                    // finishing first.
                    if (!this.raceEvent) {
                        this.qualifyTime = this.menu.getSelectedTime();
                    } else {
                        this.qualifyTime = 0;
                    }
                    this.completedEvents = (byte) this.menu.countCompleted(-1);
                    this.completedInCountry = (byte) this.menu.countCompleted(this.menu.country);
                    loadBestTimes();
                    this.menu.release();
                    this.menu = null;
                    // bestTime is taken before the arrays are dropped; getHighScores needs them
                    // refilled by loadBestTimes.
                    this.bestTime = this.bestTimes[this.trackIndex];
                    this.bestTimes = null;
                    this.bestNames = null;
                    if (this.keyUsed || this.completedEvents != 12) {
                        setState(48);
                        break;
                    }
                    setState(47);
                    break;
                case 0:
                    flush();
                    break;
                }
            }
        } else {
            // Select or back during the countdown or race opens the overlay; on the result and
            // scroller screens any key advances instead.
            if ((this.menuScreen.isSelectKey(keyPressed) || this.menuScreen.isBackKey(keyPressed))
                    && this.state != 55
                    && this.state != 57
                    && this.state != 65) {
                this.menuScreen.showOverlay(buffer, this);
            } else {
                switch (this.state) {
                    case 57:
                    case 65:
                        // From the first scroller, the 12th completion moves on to the second
                        // message (65); otherwise the screens end in 60.
                        if (this.state == 65) {
                            setState(60);
                        } else if (this.completedEvents + 1 == 12) {
                            setState(65);
                        } else {
                            setState(60);
                        }
                        break;
                    case 55:
                        // Without a win the event ends; a first-time win reaching 12 or 18 events,
                        // or making the country count a multiple of 4 (3 done plus this one = 4,
                        // and 4 & 3 == 0), shows the scroller.
                        if (this.rank != 0
                                && (this.qualifyTime == 0 || this.lastTime >= this.qualifyTime)) {
                            setState(60);
                            break;
                        }
                        if (notCompletedBefore
                                && this.completedEvents > 0
                                && (this.completedEvents + 1 == 12
                                    || this.completedEvents + 1 == 18
                                    || ((this.completedInCountry + 1 & 3) == 0))) {
                            setState(57);
                            break;
                        }
                        setState(60);
                        break;
                    case 50:
                        this.lastKey = keyPressed;
                        break;
                    // A key pressed during the countdown sets keyDelay, so controlVehicle ignores
                    // it for the first second after the green light.
                    case 49:
                        this.keyDelay = true;
                        this.lastKey = keyPressed;
                        break;
                }
            }
        }
    }

    /**
     * Releasing any key clears input, so only the last pressed key acts.
     */
    public void keyReleased(int keyReleased) {
        this.lastKey = 0;
    }

    /**
     * Called once per racing frame; does nothing until the vehicle runs, or while a countdown key
     * is within its one-second delay.
     */
    private void controlVehicle() {
        if (!this.vehicle.running) {
            return;
        }
        if (this.keyDelay && System.currentTimeMillis() - raceStart < 1000L) {
            return;
        }
        this.keyDelay = false;
        // Negative key codes are translated through getGameAction to the matching number key, so
        // both key sets share one switch.
        if (this.lastKey < 0) {
            switch (getGameAction(this.lastKey)) {
                case DOWN:
                    this.lastKey = KEY_NUM8;
                    break;
                case RIGHT:
                    this.lastKey = KEY_NUM6;
                    break;
                case LEFT:
                    this.lastKey = KEY_NUM4;
                    break;
                case UP:
                    this.lastKey = KEY_NUM2;
                    break;
            }
        }
        // Keys 1, 4, 7 steer(1) and 3, 6, 9 steer(2); the top row also accelerates and the bottom
        // row brakes.
        switch (this.lastKey) {
            case KEY_NUM3:
                this.vehicle.accelerate();
                this.vehicle.steer(2);
                break;
            case KEY_NUM1:
                this.vehicle.accelerate();
                this.vehicle.steer(1);
                break;
            case KEY_NUM2:
                this.vehicle.accelerate();
                break;
            case KEY_NUM9:
                this.vehicle.brake();
                this.vehicle.steer(2);
                break;
            case KEY_NUM7:
                this.vehicle.brake();
                this.vehicle.steer(1);
                break;
            case KEY_NUM8:
                this.vehicle.brake();
                break;
            case KEY_NUM6:
                this.vehicle.steer(2);
                break;
            case KEY_NUM4:
                this.vehicle.steer(1);
                break;
        }
    }

    /**
     * Copies the six track records from the menu, creating one first if none exists; callers that
     * only want the records set menu back to null.
     */
    private void loadBestTimes() {
        if (this.menu == null) {
            this.menu = new RaceMenu(this.menuScreen, this.display, 3, getWidth(), getHeight(), false);
        }
        this.bestTimes = new int[6];
        this.bestNames = new String[this.bestTimes.length];
        for (int i = 0; i < this.bestTimes.length; i++) {
            this.bestTimes[i] = this.menu.recordTimes[i];
            this.bestNames[i] = this.menu.recordNames[i];
        }
    }

    /**
     * bestTimes and bestNames must have been filled by loadBestTimes, since starting an event sets
     * them to null.
     */
    public String[][] getHighScores() {
        String[][] scores = {
            {
                this.bestNames[0], formatTime(this.bestTimes[0])
            }, {
                this.bestNames[1], formatTime(this.bestTimes[1])
            }, {
                this.bestNames[2], formatTime(this.bestTimes[2])
            }, {
                this.bestNames[3], formatTime(this.bestTimes[3])
            }, {
                this.bestNames[4], formatTime(this.bestTimes[4])
            }, {
                this.bestNames[5], formatTime(this.bestTimes[5])
            }
        };
        return scores;
    }

    /**
     * resetRecords(true) followed by resetMenu reloads the records into bestTimes and bestNames;
     * the menu is then dropped.
     */
    public void openMenu() {
        if (this.menu == null) {
            this.menu = new RaceMenu(this.menuScreen, this.display, 1, getWidth(), getHeight(), false);
        }
        this.menu.resetRecords(true);
        resetMenu();
        this.menu = null;
    }

}
