/*
 * Drives the two-level race selection menu. Screen 3 picks a country, screen 4 picks an event
 * there, and handleKey reports the chosen event through recordIndex, raceEvent and challengeEvent.
 * Progress is 18 completed flags, six per country laid out as two tracks of qualify, race and
 * challenge, plus six best times with names. These are loaded from and saved to the record "pD" in
 * one fixed order. Once 12 flags are set the challenge slots appear, so menus, counts and index
 * maps switch between a four-row and a six-row layout.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class RaceMenu implements CommandListener {
    private RaceCanvas2 menuScreen;
    private Display display;
    private Graphics graphics;
    private int width, height;

    private Image titleImage, carImage, bikeImage;
    /**
     * Indexed country * 6 + slot: slots 0-2 are the first track's qualify, race and challenge, and
     * 3-5 are the second track's. This matches markCompleted's track * 3 + event.
     */
    public boolean[] completed;

    /**
     * Only 3 (country list) and 4 (event list of one country) are handled; any other value paints
     * just the header and soft-key labels and ignores keys.
     */
    private int screen;
    /**
     * lastSelected holds the other screen's row, so going back to the country list restores its
     * highlight.
     */
    private int selected = 0, lastSelected = 0;
    public int country;
    public int recordIndex;
    public boolean raceEvent, challengeEvent;
    private String selectLabel, backLabel, centerLabel;
    private String[] strings;
    public String[] recordNames;
    public int[] recordTimes;
    /**
     * Holds one entry per track (country * 2 + track) for qualifying, and six more at +6 for
     * challenges. The time used is (entry + 127) * 1000, so an entry of -27 gives 100000.
     */
    private byte[] timeOffsets;
    /**
     * Counts '0' presses on the country screen. A '7' after exactly five of them marks every slot
     * completed; any other '7' resets the count.
     */
    private byte secretCounter =0;

    private Image markerImage;

    /**
     * Monitor shared by askName, which waits on it, and commandAction, which wakes it.
     */
    private Object lock = new Object();
    private boolean waitingForName = false;

    public RaceMenu(RaceCanvas2 menuScreen, Display display, int countries, int width, int height, boolean loadImages) {
        this.menuScreen = menuScreen;
        this.display = display;
        this.width = width;
        this.height = height;

        strings = new String[]{
                "Select", "Back", "Select race", "Tracks completed:", "Easy", "Normal", "Hard", "Spike in Germany", "Chase in Japan", "Miko in Australia", "Bonn", "Berlin",
                "Kyoto", "Tokyo", "Melbourne", "Sydney", "Qualify", "Race", "Challenge", "Beat the opponents", "Qualifying time:", "Best time:",
                "Event completed!"
        };

        if (loadImages) {
            titleImage = RaceCanvas2.loadImage("l");
            carImage = RaceCanvas2.loadImage("c");
            bikeImage = RaceCanvas2.loadImage("bikes");
            
            markerImage = RaceCanvas2.loadImage("pokaali");
        }

        // load runs before setScreen(3) so the first screen shows stored progress. timeOffsets can
        // be set afterwards because only paint and getSelectedTime read it.
        load();
        setScreen(3);

        timeOffsets = new byte[]{
                -2, 3, -27, -22, -22, -32, -20, -9, -35, -29, -28, -38
        };
    }

    public void release() {
        titleImage = null;
        carImage = null;
        bikeImage = null;
        strings = null;
        timeOffsets = null;
        
        markerImage = null;

        // save reads only completed and the records, so it still works here. After this the menu
        // cannot be painted or switched, since strings is null.
        save();
    }

    public void setScreen(int screen) {
        this.screen = screen;

        selectLabel = strings[0];
        backLabel = strings[1];

        // The old row is captured before the switch rewrites selected, then stored as
        // lastSelected, so the two screens swap their remembered rows.
        int i = selected;
        switch (this.screen) {
            case 3:
                selected = lastSelected;
                centerLabel = strings[2];
                break;

            case 4:
                // The country row from screen 3 becomes the country, and the event list opens on
                // its first row.
                country = selected;
                centerLabel = new String[]{
                        "Germany", "Japan", "Australia"
                }[country];
                selected = 0;
                break;
        }
        lastSelected = i;
    }

    /**
     * Returns -1 when backing out of the country list, and 1 when an event is chosen with the
     * event fields already set. All other keys return 0.
     */
    public int handleKey(int key) {
        switch (screen){
            case 3:
                if (menuScreen.isSelectKey(key)) {
                    setScreen(4);
                } else if (menuScreen.isBackKey(key))
                    return -1;

                if (menuScreen.getGameAction(key) == Canvas.DOWN) {
                    selected++;
                    if(selected > 2) selected = 0;
                } else if (menuScreen.getGameAction(key) == Canvas.UP) {
                    selected--;
                    if(selected < 0) selected = 2;
                }
                else if(key == '0')
                    secretCounter++;
                else if(key == '7'){
                    if(secretCounter == 5) {
                        for(int i = 0; i < completed.length; i++)
                            completed[i] = true;
                        try{Thread.sleep(1000);} catch(Exception e){}
                        break;
                    }
                    secretCounter=0;
                }
                break;
            case 4:
                if (menuScreen.isSelectKey(key)) {
                    // Before 12 completions each track shows two rows, qualify and race; after
                    // that it shows three. For example, with three rows, selected 4 gives
                    // recordIndex country * 2 + 1, and since 4 % 3 == 1 it is a race.
                    int raceCount = countCompleted(-1) < 12 ? 2: 3;
                    recordIndex = country * 2 + selected / raceCount;
                    raceEvent = selected % raceCount == 1;
                    challengeEvent =  raceCount == 3 && selected % raceCount == 2;

                    return 1;
                } else if (menuScreen.isBackKey(key)) {
                    setScreen(3);
                    break;
                }

                if (menuScreen.getGameAction(key) == Canvas.DOWN) {
                    // Steps down to the next available row, wrapping past the last row (3 or 5) to
                    // 0. Row 0 always counts as found, so the loop ends even if nothing else is
                    // open.
                    boolean found = false;
                    int i = selected;
                    while (!found) {
                        i++;
                        if (i > (countCompleted(-1) >= 12? 5: 3)) i = 0;

                        // In the four-row layout, rows 2 and 3 map to slots 3 and 4, skipping the
                        // hidden challenge slot 2.
                        boolean skip = (countCompleted(-1) < 12 && i >= 2);

                        if(i == 0) found = true;
                        else found = isAvailable(country * 6 + i + (skip? 1: 0));
                    }
                    selected = i;
                } else if (menuScreen.getGameAction(key) == Canvas.UP) {
                    boolean found = false;
                    int i = selected;
                    while (!found) {
                        i--;
                        if (i < 0) i = (countCompleted(-1) >= 12? 5: 3);

                        boolean skip = (countCompleted(-1) < 12 && i >= 2);

                        if(i == 0) found = true;
                        else found = isAvailable(country * 6 + i + (skip? 1: 0));
                    }
                    selected = i;
                }
                break;
        }

        return 0;
    }
    
    public void paint(Graphics g){
        int index;
        graphics = g;
        graphics.setFont(RaceCanvas2.font);
        graphics.drawImage(titleImage, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);

        fillBox(graphics, 0, 0, width - 1, RaceCanvas2.font.getHeight());
        drawShadowText(graphics, centerLabel, width >> 1, 1, Graphics.HCENTER | Graphics.TOP);
        switch(screen){
            
            case 3:
                // The total grows from 12 to 18 once challenges are unlocked.
                String totalSuffix = (countCompleted(-1) >= 12? "/18": "/12");

                drawShadowText(graphics, strings[3] + " " + countCompleted(-1) + totalSuffix, width >> 1, (RaceCanvas2.font.getHeight() - 2) + 5 + 2, Graphics.HCENTER | Graphics.TOP);
                
                fillBox(g, -1, 3 * (RaceCanvas2.font.getHeight() - 2), width + 1,
                    28 + 5 * (RaceCanvas2.font.getHeight() - 2) - (RaceCanvas2.font.getHeight() - 2) + 4);

                // The car and bike images each hold three frames stacked vertically, and the
                // highlighted country row picks the frame; row 2 draws the bottom third.
                RoadRenderer.drawClipped(carImage, 0, carImage.getHeight() / 3 * selected,
                        carImage.getWidth(), carImage.getHeight() / 3,
                        graphics, 29, 3 * (RaceCanvas2.font.getHeight() - 2) + 8);
                
                RoadRenderer.drawClipped(bikeImage, 0, bikeImage.getHeight() / 3 * selected,
                        bikeImage.getWidth(), bikeImage.getHeight() / 3,
                        graphics, 7 + carImage.getWidth() + 24, 3 * (RaceCanvas2.font.getHeight() - 2) + 5);

                RaceCanvas2.drawShadowedString(graphics, strings[4 + selected],
                        29 + (carImage.getWidth() >> 1),
                        3 * (RaceCanvas2.font.getHeight() - 2) + 8 + (carImage.getHeight() / 3) - 1,
                        Graphics.BOTTOM | Graphics.HCENTER,
                        0xFFFFFFFF);

                String countrySuffix = (countCompleted(-1) >= 12? "/6": "/4");

                paintMenu(graphics, new String[] {
                        strings[7],
                        strings[8],
                        strings[9]
                }, new String[] {
                        countCompleted(0) + countrySuffix,
                        countCompleted(1) + countrySuffix,
                        countCompleted(2) + countrySuffix
                });
                        
                break;
                
            case 4:
                if(countCompleted(-1) < 12)
                    fillBox(graphics, -1, height - 7 * (RaceCanvas2.font.getHeight() - 2) + 15 + 5, width + 1,
                            5 * (RaceCanvas2.font.getHeight() - 2) - 2 - 5);
                else
                    fillBox(graphics, -1, height - 9 * (RaceCanvas2.font.getHeight() - 2) + 15 + 5, width + 1,
                            7 * (RaceCanvas2.font.getHeight() - 2) - 2 - 5);

                // Converts the row to its slot with the same skip as handleKey. For example,
                // country 1, row 3 in the four-row layout gives 6 + 3 + 1 = 10.
                index = country * 6 + selected;
                if(countCompleted(-1) < 12 && selected >= 2) index++;
                if(completed[index])
                    RaceCanvas2.drawOutlined(graphics, strings[22],
                            width >> 1, 30 * (RaceCanvas2.font.getHeight() - 2) + 3,
                            Graphics.HCENTER | Graphics.TOP,
                            0xFFFFA700);

                // Race rows show the beat-the-opponents hint, and the others show their target
                // time. In the six-row layout, challenge rows add 6 to the offset index, matching
                // getSelectedTime.
                if(countCompleted(-1) < 12)
                    drawShadowText(graphics, ((selected & 1) == 1?
                            strings[19]: strings[20] + " " +
                            RaceCanvas.formatTime((timeOffsets[country * 2 + selected / 2] + 127) * 1000)),
                            width >> 1, (RaceCanvas2.font.getHeight() - 2) + 3, Graphics.HCENTER | Graphics.TOP);
                else
                    drawShadowText(graphics, ((selected % 3 == 1?
                            strings[19]: strings[20] + " " +
                            RaceCanvas.formatTime((timeOffsets[country * 2 + (selected / 3) + (selected % 3 == 2? 6: 0)] + 127) * 1000))),
                            width >> 1, (RaceCanvas2.font.getHeight() - 2) + 3, Graphics.HCENTER | Graphics.TOP);

                // Best times are kept per track, so all events of one track show the same record.
                index = country * 2 + selected / 2;
                if(countCompleted(-1) >= 12)
                    index = country * 2 + selected / 3;
                drawShadowText(graphics, strings[21] + " " +
                        RaceCanvas.formatTime(recordTimes[index]),
                        width >> 1, 30 * (RaceCanvas2.font.getHeight() - 2) + 3, Graphics.HCENTER | Graphics.TOP);

                // Rows 2 and 5, the challenge events, are left out until 12 events are done.
                paintMenu(graphics, countCompleted(-1) < 12?
                    new String[] {
                        trackLabel(0), trackLabel(1),
                        trackLabel(3), trackLabel(4)
                    }: 
                    new String[] {
                        trackLabel(0), trackLabel(1), trackLabel(2),
                        trackLabel(3), trackLabel(4), trackLabel(5)
                    }, null);
                break;
        }

        drawShadowText(graphics, selectLabel, 1, height - 1, Graphics.LEFT | Graphics.BOTTOM);
        drawShadowText(graphics, backLabel, width - 1, height - 1, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * A slot is open if it is completed itself, or if the slot before it in the same country is.
     * For a country's first slot the look-back is skipped (tracks 6 and 12) or reads a negative
     * index that throws and is swallowed (track 0), so only its own flag counts. Before unlock,
     * slot 3 looks back at slot 1, past the hidden challenge.
     */
    private boolean isAvailable(int track) {
        boolean previousDone=false;
        if (track % 6 > (track - 1) % 6) {
            try {previousDone = (countCompleted(-1) < 12 && track % 3 == 0? completed[track - 2]: completed[track - 1]);} catch (Exception e) {}
        }

        if(completed[track] || previousDone)
            return true;
        else
            return false;
    }

    /**
     * For country 1 and i = 4, this joins city strings[13] and event strings[17], giving "Tokyo
     * Race".
     */
    private String trackLabel(int i) {
        StringBuffer buffer = new StringBuffer(strings[country * 2 + 10 + i / 3]);
        buffer.append(" ");
        buffer.append(strings[16 + i % 3]);

        // A trailing space marks a locked track (drawn greyed out)
        if ( !isAvailable(country * 6 + i) )
            buffer.append(" ");

        return buffer.toString();
    }

    /**
     * Empty items get no row number, and paintItem compares that row number with selected.
     */
    private void paintMenu(Graphics g, String[] items, String[] comments){
        int mH = (items.length + 2) * (RaceCanvas2.font.getHeight() - 2) - 1;
        int mW = maxWidth(items, RaceCanvas2.font) + 10;

        for(int i = 0, row = 0; i < items.length; i++)
            if(!items[i].equals(""))
                paintItem(row++, g, items[i], comments == null? null: comments[i],
                        height - mH - (RaceCanvas2.font.getHeight() - 2) - 1 + i * (RaceCanvas2.font.getHeight() - 2) - 1 +
                                (RaceCanvas2.font.getHeight() - 2 - 1 >> 1) + (RaceCanvas2.font.getHeight() - 2) - 1 + 4,
                        mW);
    }

    private void paintItem(int index, Graphics g, String text, String comment, int y, int w) {
        if(selected == index){
            // Alternates colours every 125 ms of wall time, so the bar flashes only while the
            // screen keeps repainting.
            graphics.setColor(System.currentTimeMillis() % 250 < 125 ? 0xFFFFA700 : 0xFFEF0F00);
            graphics.fillRect(0, y, width, RaceCanvas2.font.getHeight() - 2);
        }

        // White marks the selection, grey a locked entry (the trailing space from trackLabel), and
        // orange the rest.
        graphics.setColor(selected == index ? 0xFFFFFFFF: text.endsWith(" ")? 0xFFAAAAAA: 0xFFFFA700);

        // Completed events get the marker image just left of the text, using the same row-to-slot
        // skip as paint.
        if (screen == 4) {
            int i = country * 6 + index;
            if(countCompleted(-1) < 12 && index >= 2) i++;
            if (completed[i])
                graphics.drawImage(markerImage, 11, y + (RaceCanvas2.font.getHeight() - 2 >> 1),
                        Graphics.RIGHT | Graphics.VCENTER);
        }

        graphics.drawString(text, 12, y, Graphics.LEFT | Graphics.TOP);
        if (comment != null)
            graphics.drawString(comment, width - 1, y, Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * Draws a black copy one pixel down and right, then white on top. It draws through the
     * graphics field that paint sets, not through g.
     */
    private void drawShadowText(Graphics g, String text, int x, int y, int anchor){
        graphics.setColor(0xFF000000);
        graphics.drawString(text, x + 1, y + 1, anchor);

        graphics.setColor(0xFFFFFFFF);
        graphics.drawString(text, x, y, anchor);
    }

    public static void fillBox(Graphics g, int x, int y, int width, int height){
        g.setColor(0xA0400000);
        g.fillRect(x, y, width, height);

        g.setColor(0xFF000000);
        g.drawRect(x, y, width, height);
    }

    private int maxWidth(String[] items, Font f){
        int i, max = 0;
        for (int j = 0; j < items.length; j++) {
            i = f.stringWidth(items[j]);
            if (i > max) max = i;
        }

        return max;
    }

    /**
     * With -1 it counts all 18 flags; otherwise it counts the six of country i, so
     * countCompleted(1) checks slots 6 to 11.
     */
    public int countCompleted(int i) {
        int j = 0;
        if (i == -1) {
            for (int n = 0; n < completed.length; n++)
                if (completed[n]) j++;
        } else {
            for (int n = 0; n < 6; n++)
                if (completed[i * 6 + n]) j++;
        }

        return j;
    }
    
    /**
     * recordIndex picks the track and a challenge adds 6, so recordIndex 3 with a challenge reads
     * timeOffsets[9].
     */
    public int getSelectedTime(){
        return (timeOffsets[recordIndex + (challengeEvent? 6: 0)] + 127) * 1000;
    }

    /**
     * track is a recordIndex, so track * 3 is that track's qualify slot, and race or challenge add
     * 1 or 2. For example, track 3 with a race sets completed[10].
     */
    public void markCompleted(int track, boolean race, boolean challenge) {
        if (challenge)
            completed[track * 3 + 2] = true;
        else
            completed[track * 3 + (race ? 1: 0)] = true;
    }

    private void resetProgress(){
        completed = new boolean[18];
        resetRecords(false);
    }

    /**
     * Reads 18 flags, then six pairs of time and name, in the order save writes them.
     * resetProgress runs first so that a short record leaves defaults after whatever was read. Any
     * failure, including a missing record, rewrites the record from the current state.
     */
    private void load(){
        try {
	        byte[] b = menuScreen.readRecord("pD");
	        ByteArrayInputStream inputStream = new ByteArrayInputStream(b);
	        DataInputStream dataInputStream = new DataInputStream(inputStream);
	
	        resetProgress();
	        for (int i = 0; i < completed.length; i++)
	            completed[i] = dataInputStream.readBoolean();
	
	        for(int i = 0; i < recordTimes.length; i++){
	            recordTimes[i] = dataInputStream.readInt();
	            recordNames[i] = dataInputStream.readUTF();
	        }
        } catch(Exception exception) { save(); }
    }

    public void save() {
        // Do nothing on failure
        if(completed == null)	resetProgress();
        try {
            ByteArrayOutputStream byOut = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byOut);

            for (int i = 0; i < completed.length; i++)
                dataOutputStream.writeBoolean(completed[i]);

            for(int i = 0; i < recordTimes.length; i++) {
                dataOutputStream.writeInt(recordTimes[i]);
                dataOutputStream.writeUTF(recordNames[i]);
            }

            menuScreen.writeRecord("pD", byOut.toByteArray());

        } catch (Exception e) { }
    }

    public void resetRecords(boolean save){
        // One record per track, each starting at 300000 with a default name.
        recordTimes = new int[6];
        recordNames = new String[recordTimes.length];

        for(int i = 0; i < recordTimes.length; i++){
            recordTimes[i] = 300000;
            recordNames[i] = "MrG";
        }

        if(save) save();
    }
    
    public void commandAction(Command command, Displayable displayable){
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Blocks the caller until the Ok command arrives, so it must run on a thread other than the
     * one delivering commands. It returns at most 12 characters, or a single space for an empty
     * name or a failed wait, and restores the previous screen.
     */
    public String askName(){
        waitingForName = false;

        TextBox textBox = new TextBox("Enter name:", null, 12, TextField.ANY);
        textBox.addCommand(new Command("Ok", Command.OK, 1));
        textBox.setCommandListener(this);

        Displayable previous = display.getCurrent();
        display.setCurrent(textBox);

        try {
            synchronized (lock) {
                lock.wait();
            }
        }
        catch (Exception e) { return " "; }

        display.setCurrent(previous);

        String name = textBox.getString();
        if (name.equals("")) name = " ";

        textBox.setCommandListener(null);
        textBox = null;

        return name;
    }
}
