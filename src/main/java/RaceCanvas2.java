/*
 * Runs a MIDP menu canvas whose integer state decides both what paint draws and how keyPressed
 * reacts. The states are splash (1), loading (2), logo slide (3, 4), sound question (5), main menu
 * (20), best times (21), options (22), pause overlay (24), confirm dialog (26), scrolling text
 * (30, 31) and busy (35). A thread started by the constructor steps through this sequence,
 * repainting with flushFrame until key handling moves the state out of a range. It then hands the
 * display to RaceCanvas for a race and comes back to the main menu. Confirmation saves the current
 * screen, switches to state 26 and, on Yes, replays the saved key with confirmed set. Settings
 * persist as ints in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class RaceCanvas2 extends Canvas implements Runnable {    
    public static String anyKeyPrompt = "Press any key";
    private Start midlet;
    private static Display display;
    private Displayable returnScreen;
    public RaceCanvas gameScreen;
    private Image backgroundImage;
    private Image logoImage;
    /**
     * Shared small bold font. Layouts here use its height minus 2 as the row pitch.
     */
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Thread thread;
    private int width;
    private int height;

    /**
     * Screen code shared by the run thread and key events. Both change it, and paint and
     * keyPressed branch on it.
     */
    private int state;
    /**
     * Rows of the current menu. Null means no menu box is drawn, and empty strings are spacer rows
     * that Up/Down skip.
     */
    private String[] items;
    private int selectedIndex;
    /**
     * Vertical offset of the wrapped text, always 0 or negative. At 0 the first line is at the top
     * of the box.
     */
    private int scrollOffset;
    private String[] wrappedLines;

    /**
     * Control whether the Select/Reset and Back labels are drawn. backEnabled also gates the
     * back-key branch of keyPressed.
     */
    private boolean softKeysEnabled;
    private boolean backEnabled;
    /**
     * True from just before a race starts until it ends. In that time back from options returns to
     * the pause overlay, and a small background is tiled, or the screen is filled red when there
     * is none.
     */
    private boolean paused = false;
    /**
     * Set only while a confirmed key is replayed, so the same select branch that opened the dialog
     * now runs the action instead.
     */
    public boolean confirmed = false;

    /**
     * Snapshot taken by showConfirm and restored when Yes or No is chosen.
     */
    private int savedState;
    private String[] savedItems;
    private boolean savedSoftKeysEnabled;
    private boolean savedBackEnabled;
    private String confirmText;
    /**
     * Key replayed on Yes and row reselected afterwards. Integer.MAX_VALUE in either one skips
     * that step.
     */
    private int confirmKey;
    public int confirmIndex;

    public MidiPlayer effects;
    private long stateStartTime;
    /**
     * Index 0 is sound (toggled between 0 and 1) and index 1 gates vibrate. All five are stored as
     * ints in record store rO.
     */
    public static int[] settings = {1, 1, 1, 10, 1};

    /**
     * Key handling matches the selected row by text against these arrays in a fixed order. Equal
     * labels in different menus therefore take the first branch that matches.
     */
    private String[] mainItems;
    private String[] optionItems;
    private String[] pauseItems;
    private String[] yesNoItems;
    private String instructionsText;
    private String aboutText;

    /**
     * Creates the race screen and starts the menu thread at once. width and height are read only
     * here.
     */
    public RaceCanvas2(Start midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
        gameScreen = new RaceCanvas(display, this);
        width = getWidth();
        height = getHeight();
        thread = new Thread(this);
        thread.start();
    }

    public void run() {
        try {
            // Polls every 100 ms until the canvas is on screen before showing anything.
            while (!isShown()) {
                Thread.sleep(100);
            }
            // State 1 shows the splash image for about 2.5 seconds, and the image is released
            // afterwards.
            state = 1;
            backgroundImage = loadImage("mrg");
            waitMillis(2500);
            backgroundImage = null;
            loadSettings();
            effects = new MidiPlayer();
            state = 3;
            boolean firstRun = true;
            while (thread != null) {
                loadMenus();
                backgroundImage = loadImage("l");
                logoImage = loadImage("h");
                stateStartTime = System.currentTimeMillis();
                // State 3 ends when elapsed ms >> 4 reaches 176 (2816 ms), just after the logo
                // stops at x 6, which happens at 173. State 4 then lasts 2200 ms while the Yes/No
                // rows slide in.
                while (state > 2 && state < 5) {
                    flushFrame();
                    if ((state == 3 && ((System.currentTimeMillis() - stateStartTime) >> 4 ) >= 176)
                            || (state == 4 && (System.currentTimeMillis() - stateStartTime) > 2200)) {
                        stateStartTime = System.currentTimeMillis();
                        state++;
                    }
                }
                // The sound question is asked only on the first pass. Answering it in state 5
                // raises state to 6, which ends this wait.
                if (firstRun) {
                    softKeysEnabled = true;
                    backEnabled = false;
                    selectedIndex = 0;
                    items = yesNoItems;
                    while (state == 5) {
                        flushFrame();
                        try {
                            Thread.sleep(62);
                        } catch (Exception exception) {
                        }
                    }
                    firstRun = false;
                }
                showMainMenu();
                selectedIndex = 0;
                // The main menu and its sub-screens all use states above 10. Selecting Race sets
                // state 8 (mainItems[1] maps to 9), and that ends this loop.
                while (state > 10) {
                    flushFrame();
                    try {
                        Thread.sleep(62);
                    } catch (Exception exception) {
                    }
                }
                // Gives difficulty 0 for state 8 and 1 for state 9.
                gameScreen.difficulty = state - 8;
                // State 2 paints the red Please wait screen once before images and menus are
                // dropped and the race is laid out.
                state = 2;
                instructionsText = null;
                aboutText = null;
                wrappedLines = null;
                flushFrame();
                backgroundImage = null;
                logoImage = null;
                gameScreen.layout();
                paused = true;
                unloadMenus();
                display.setCurrent(gameScreen);
                // Blocks this thread until the race returns. State 20 then makes the next pass
                // skip the intro loop and go straight to the main menu after reloading menus and
                // images.
                gameScreen.runRace();
                returnScreen = null;
                paused = false;
                state = 20;
                items = null;
                softKeysEnabled = false;
                backEnabled = false;
                display.setCurrent(this);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Clears to white, then draws the background, the logo, the box for the current state and
     * finally the soft-key labels.
     */
    public void paint(Graphics graphics) {
        int x = 0;
        int y = 0;
        int boxW = 0;
        int boxH = 0;
        graphics.setColor(0xffffff);
        graphics.setClip(0, 0, width, height);
        graphics.fillRect(0, 0, width, height);
        if (backgroundImage != null) {
            if (state == 3) {
                graphics.drawImage(backgroundImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
            } else if (paused && (backgroundImage.getWidth() < width || backgroundImage.getHeight() < height)) {
                for (int row = 0; row < height / backgroundImage.getHeight() + 1; row++) {
                    for (int col = 0; col < width / backgroundImage.getWidth() + 1; col++) {
                        graphics.drawImage(backgroundImage, col * backgroundImage.getWidth(),
                                row * backgroundImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                graphics.drawImage(backgroundImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (paused) {
            graphics.setColor(0xee0000);
            graphics.fillRect(0, 0, width, height);
        }
        if (logoImage != null && state != 21 && state != 28) {
            int logoX = 6;
            if (state == 3) {
                // In state 3 the logo starts at x -167 and moves 1 px every 16 ms until it is
                // clamped at 6.
                logoX = -167 + (int) ((System.currentTimeMillis() - stateStartTime) >> 4);
                if (logoX > 6) {
                    logoX = 6;
                }
            }
            if (state != 20 && state != 24) {
                graphics.drawImage(logoImage, logoX, 16, Graphics.TOP | Graphics.LEFT);
            }
        }
        switch (state) {
            case 2:
                graphics.setColor(0xff0000);
                graphics.fillRect(0, 0, width, height);
                graphics.setFont(font);
                drawText(graphics, "Please wait...", width >> 1, height >> 1, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 4:
            case 5:
            case 20:
            case 21:
            case 22:
            case 24:
            case 26:
                // State 4 reuses the Yes/No rows, drawn without a box while they slide in.
                if (state == 4) {
                    items = yesNoItems;
                }
                if (items == null && state != 21) {
                    break;
                }
                if (state != 21) {
                    boxW = width;
                    // The box is 7 px plus one row pitch per item, with its bottom 1.5 pitches
                    // above the screen edge to leave room for soft-key labels. Example: font
                    // height 14 and 3 items give pitch 12, boxH 43, y = height - 43 - 18.
                    boxH = 7 + (font.getHeight() - 2) * items.length;
                    y = height - boxH - (font.getHeight() - 2 + (font.getHeight() - 2 >> 1));
                    // Because boxW equals width, x is always -5, and the box drawn boxW + 10 wide
                    // overhangs both edges by 5 px.
                    x = (width >> 1) - (boxW >> 1) - 5;
                }
                // Confirm and sound boxes widen by a further 10 px on each side.
                if (state == 26 || state == 5) {
                    x -= 10;
                    boxW += 20;
                }
                if (state != 4 && state != 21) {
                    // setColor ignores the top byte, so this fills with the RGB 0x400000.
                    graphics.setColor(0xa0400000);
                    graphics.fillRect(x, y, boxW + 10, boxH);
                    graphics.setColor(0x000000);
                    graphics.drawRect(x, y, boxW + 10, boxH);
                }
                graphics.setFont(font);
                if (state != 21) {
                    for (int row = 0; row < items.length; row++) {
                        if (state == 28) {
                            if (row % 3 == 0) {
                                graphics.setColor(0xffffff);
                            } else {
                                graphics.setColor(0xffa700);
                            }
                        } else if (row != selectedIndex) {
                            graphics.setColor(0xffa700);
                        } else if (state > 10 || state == 5) {
                            int highlightColor = System.currentTimeMillis() % 500 < 250 ? 0xffa700 : 0xef0f00;
                            graphics.setColor(highlightColor);
                            graphics.fillRect(0, y + 4 + row * (font.getHeight() - 2),
                                    width, font.getHeight() - 2);
                            graphics.setColor(0xffffff);
                        }
                        String s = items[row];
                        // Option rows show On/Off from settings at the same index, so the order of
                        // optionItems must match settings.
                        if (state == 22 && !s.equals("")) {
                            s = s + ": " + (settings[row] == 1 ? "On" : "Off");
                        }
                        int textX = 12;
                        // In state 4 each row slides in from the right edge at 1 px per 4 ms,
                        // starting 200 ms after the row above, and stops at x 12.
                        if (state == 4 && (textX = width -
                                (int) ((System.currentTimeMillis() - stateStartTime - row * 200) >> 2)) < 12) {
                            textX = 12;
                        }
                        graphics.drawString(s, textX, y + 4 + row * (font.getHeight() - 2),
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Best times lists six fixed names. getHighScores must return at least six rows of
                // two columns, and the column shown switches every two seconds.
                if (state == 21) {
                    RaceMenu.fillBox(graphics, 0, 0, width - 1, font.getHeight());
                    drawText(graphics, mainItems[2], width >> 1, 1, Graphics.TOP | Graphics.HCENTER);
                    String[] names = {"Bonn", "Berlin", "Kyoto", "Tokyo", "Melbourne", "Sydney"};
                    RaceMenu.fillBox(graphics, -1, (font.getHeight() - 2) + 5, width + 1, (names.length + 1) * (font.getHeight() - 2));
                    String[][] scores = gameScreen.getHighScores();
                    long currentTimeMillis = System.currentTimeMillis();
                    for (int row = 0; row < names.length; row++) {
                        drawShadowedString(graphics, names[row], 2, (font.getHeight() - 2) * 2 + row * (font.getHeight() - 2),
                                Graphics.TOP | Graphics.LEFT, 0xffffff);
                        drawShadowedString(graphics, scores[row][currentTimeMillis % 4000 < 2000 ? 0 : 1],
                                width - 11, (font.getHeight() - 2) * 2 + row * (font.getHeight() - 2),
                                Graphics.TOP | Graphics.RIGHT, 0xffa700);
                    }
                    break;
                }
                if (state == 22) {
                    drawText(graphics, mainItems[3] + ":", 12, y - 2, Graphics.BOTTOM | Graphics.LEFT);
                } else if (state == 26) {
                    drawText(graphics, confirmText, width >> 1, height >> 1, Graphics.BOTTOM | Graphics.HCENTER);
                    drawText(graphics, "Really?", 12, y - 2, Graphics.BOTTOM | Graphics.LEFT);
                } else if (state == 5) {
                    drawText(graphics, "Sound?", width >> 1, height >> 1, Graphics.BOTTOM | Graphics.HCENTER);
                } else if (paused) {
                    drawText(graphics, "Paused", 12, y - 2, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
            // The text box is five row pitches plus 3 px tall and sits 20 px above the bottom. The
            // clip keeps lines inside it until it is reset below.
            case 30:
            case 31:
            case 35:
                int w = width;
                int boxX = (width >> 1) - (w >> 1);
                int boxHeight = 3 + (font.getHeight() - 2) * 5;
                int boxY = height - boxHeight - 15 - 5;
                graphics.setColor(0xa0400000);
                graphics.fillRect(boxX, boxY, w, boxHeight);
                graphics.setColor(0x000000);
                graphics.drawRect(boxX, boxY, w, boxHeight);
                graphics.setClip(boxX, boxY, w, boxHeight);
                graphics.setFont(font);
                graphics.setColor(0xffffff);
                // State 35 only shows the busy message while wrapText is running.
                if (state != 30 && state != 31) {
                    if (state == 35) {
                        drawText(graphics, "Please wait...", width >> 1,
                                boxY + (boxHeight >> 1), Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    break;
                }
                drawWrappedLines(graphics, boxX + 1, boxY + 1, scrollOffset, w - 2, boxHeight - 2, font.getHeight() - 2);
                int thumbHeight = boxHeight >> 2;
                int trackHeight = boxHeight - thumbHeight - 2;
                // Uses the same limit keyPressed clamps to: total text height minus five visible
                // rows plus 10. The thumb moves over trackHeight in proportion to -scrollOffset /
                // scrollRange, and Math.max keeps the divisor at least 1 for short texts.
                int scrollRange = wrappedLines.length * (font.getHeight() - 2) - (font.getHeight() - 2) * 5 + 10;
                graphics.setColor(0xaaaaaa);
                graphics.fillRect(boxX + w - 6, boxY + 2 + Math.abs(scrollOffset) * trackHeight / Math.max(scrollRange, 1), 4, thumbHeight);
                graphics.setClip(0, 0, width, height);
                // mainItems[state - 26] gives the Instructions title for state 30 and the About
                // title for state 31.
                drawText(graphics, mainItems[state - 26] + ":", 12, boxY - 2, Graphics.BOTTOM | Graphics.LEFT);
                break;
        }
        if (state > 10 || state == 5) {
            if (softKeysEnabled) {
                if (state == 21) {
                    drawText(graphics, "Reset", 1, height - 1, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    drawText(graphics, "Select", 1, height - 1, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (backEnabled) {
                drawText(graphics, "Back", width - 1, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    /**
     * Draws the text in black offset one pixel in each of four directions, then in color on top,
     * giving a one-pixel outline.
     */
    public static void drawOutlined(Graphics graphics, String text, int x, int y, int anchor, int color) {
        graphics.setColor(0x000000);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Paints once and then sleeps in 100 ms steps, so the wait can overrun by up to 100 ms.
     */
    private void waitMillis(int ms) {
        long startTime = System.currentTimeMillis();
        flushFrame();
        while (System.currentTimeMillis() - startTime < ms) {
            try {
                Thread.sleep(100);
            } catch (Exception exception) {
            }
        }
    }

    public void keyPressed(int key) {
        // Back is checked first. Each sub-screen returns to the main menu with the selection on
        // the row that opened it.
        if (backEnabled && isBackKey(key)) {
            if (state == 22) {
                saveSettings();
                if (!paused) {
                    showMainMenu();
                    selectedIndex = 3;
                } else {
                    // From options during a race, back returns to the pause overlay with Options
                    // selected.
                    showOverlay(backgroundImage, null);
                    selectedIndex = 1;
                }
            } else if (state == 21) {
                showMainMenu();
                selectedIndex = 2;
            } else if (state == 24) {
                // Back from the pause overlay shows the screen given to showOverlay and parks this
                // canvas in state 2 with its menus dropped.
                backgroundImage = null;
                if (returnScreen != null) {
                    display.setCurrent(returnScreen);
                }
                state = 2;
                unloadMenus();
            } else if (state == 26) {
                // Back on a confirm dialog acts as choosing No: it selects row 1 and replays the
                // select key.
                selectedIndex = 1;
                keyPressed(-6);
            } else if (state == 30) {
                showMainMenu();
                selectedIndex = 4;
            } else if (state == 31) {
                showMainMenu();
                selectedIndex = 5;
            }
        } else if (state == 20 || state == 21 || state == 22 || state == 24 || state == 26 || state == 5) {
            // Up and Down wrap around the ends and recurse past empty spacer rows. Example: Down
            // from Race lands on the empty row and moves on to Best times.
            if (getGameAction(key) == DOWN && items != null) {
                if (++selectedIndex >= items.length) {
                    selectedIndex = 0;
                }
                if (items[selectedIndex].equals("")) {
                    keyPressed(key);
                }
            } else if (getGameAction(key) == UP && items != null) {
                if (--selectedIndex < 0) {
                    selectedIndex = items.length - 1;
                }
                if (items[selectedIndex].equals("")) {
                    keyPressed(key);
                }
            } else if (isSelectKey(key)) {
                // On best times, select opens a reset confirmation. The replay after Yes calls
                // gameScreen.openMenu.
                if (state == 21) {
                    if (!confirmed) {
                        showConfirm(null, "Reset highscores?", key, selectedIndex);
                    } else {
                        gameScreen.openMenu();
                    }
                    return;
                }
                // The chosen row is matched by text against each menu in turn. The pause rows
                // Options and Exit game equal main-menu labels and take those branches.
                String selectedItem = items[selectedIndex];
                if (selectedItem.equals(mainItems[0])) {
                    state = 8;
                } else if (selectedItem.equals(mainItems[1])) {
                    state = 9;
                } else if (selectedItem.equals(mainItems[2])) {
                    items = null;
                    selectedIndex = 0;
                    backEnabled = true;
                    state = 21;
                    gameScreen.resetMenu();
                } else if (selectedItem.equals(mainItems[3])) {
                    items = optionItems;
                    selectedIndex = 0;
                    backEnabled = true;
                    state = 22;
                } else if (selectedItem.equals(mainItems[4])) {
                    showInstructions();
                } else if (selectedItem.equals(mainItems[5])) {
                    loadInfo();
                    wrapText(aboutText, width - 20, font);
                    backEnabled = true;
                    softKeysEnabled = false;
                    state = 31;
                    scrollOffset = 0;
                } else if (selectedItem.equals(mainItems[6])) {
                    // Exit, and Restart level / Exit to main menu in the pause list, first open a
                    // confirm dialog. Yes replays this key with confirmed true, which runs the
                    // action.
                    if (!confirmed) {
                        showConfirm(null, selectedItem, key, selectedIndex);
                    } else {
                        thread = null;
                        midlet.exit();
                    }
                    return;
                } else if (selectedItem.equals(optionItems[0])) {
                    // Sound flips between 0 and 1 and the playing clip is stopped. When the race
                    // screen is in state 50 during a race, clips 1, 6 and 7 are started again.
                    settings[0] = 1 - settings[0];
                    effects.stopClip();
                    if (gameScreen.state == 50 && paused) {
                        effects.playClipFlagged(1, 0, false);
                        effects.playClipFlagged(6, 0, false);
                        effects.playClipFlagged(7, 0, false);
                    }
                } else if (selectedItem.equals(pauseItems[0])) {
                    if (!confirmed) {
                        showConfirm(null, selectedItem, key, selectedIndex);
                    } else {
                        gameScreen.resetRace();
                    }
                } else if (selectedItem.equals(pauseItems[2])) {
                    if (!confirmed) {
                        showConfirm(null, selectedItem, key, selectedIndex);
                    } else {
                        gameScreen.stopRace();
                        backgroundImage = null;
                    }
                    return;
                } else if (state == 5 && (selectedItem.equals(yesNoItems[0]) || selectedItem.equals(yesNoItems[1]))) {
                    settings[0] = (selectedItem.equals(yesNoItems[0])) ? 1 : 0;
                    effects.startClip(0, 1);
                    state++;
                } else if (selectedItem.equals("Yes")
                        || selectedItem.equals("No")) {
                    state = savedState;
                    items = savedItems;
                    if (confirmIndex != Integer.MAX_VALUE) {
                        selectedIndex = confirmIndex;
                    }
                    softKeysEnabled = savedSoftKeysEnabled;
                    backEnabled = savedBackEnabled;
                    if (selectedItem.equals("Yes")) {
                        confirmed = true;
                        if (confirmKey != Integer.MAX_VALUE) {
                            keyPressed(confirmKey);
                        }
                        if (returnScreen != null) {
                            display.setCurrent(returnScreen);
                        }
                    }
                    confirmed = false;
                }
            }
        } else if (state == 30 || state == 31) {
            // Scrolling moves one row pitch at a time, clamped between 0 and the limit below.
            if (getGameAction(key) == UP) {
                scrollOffset += font.getHeight() - 2;
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
            } else if (getGameAction(key) == DOWN) {
                // Example: 20 lines at pitch 12 give limit -(240 - 60 + 10) = -190.
                int limit = -(wrappedLines.length * (font.getHeight() - 2) - (font.getHeight() - 2) * 5 + 10);
                scrollOffset -= font.getHeight() - 2;
                if (scrollOffset < limit) {
                    scrollOffset = limit;
                }
                // A short text gives a positive limit, so the offset is pulled back to 0.
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
            }
        }
    }

    public void keyReleased(int key) {
    }

    /**
     * Asks for a repaint and waits for it to finish before yielding, so the run thread's busy
     * loops are paced by painting.
     */
    public void flushFrame() {
        repaint();
        serviceRepaints();
        Thread.yield();
    }

    public void showMainMenu() {
        state = 20;
        items = mainItems;
        softKeysEnabled = true;
        backEnabled = false;
    }

    /**
     * Opens the pause menu over image, reloading menus if a race dropped them. screen, when given,
     * becomes the target for back and confirmed actions.
     */
    public void showOverlay(Image image, Displayable screen) {
        this.backgroundImage = image;
        if (pauseItems == null) {
            loadMenus();
        }
        state = 24;
        items = pauseItems;
        backEnabled = true;
        softKeysEnabled = true;
        if (screen != null) {
            this.returnScreen = screen;
        }
        display.setCurrent(this);
    }

    /**
     * Saves state, items and soft-key flags so Yes or No can restore them. key and index are
     * replayed and reselected after the answer.
     */
    private void showConfirm(Displayable screen, String text, int key, int index) {
        confirmed = false;
        if (screen != null) {
            this.returnScreen = screen;
        }
        display.setCurrent(this);
        savedState = state;
        savedItems = items;
        savedSoftKeysEnabled = softKeysEnabled;
        savedBackEnabled = backEnabled;
        state = 26;
        items = new String[]{"Yes", "No"};
        selectedIndex = 0;
        this.confirmText = text;
        this.confirmKey = key;
        this.confirmIndex = index;
        backEnabled = true;
        softKeysEnabled = true;
        repaint();
        serviceRepaints();
    }

    public void showInstructions() {
        loadInfo();
        wrapText(instructionsText, width - 20, font);
        state = 30;
        scrollOffset = 0;
        softKeysEnabled = false;
        backEnabled = true;
    }

    /**
     * Select and back are fixed to key codes -6 and -7.
     */
    public boolean isSelectKey(int key) {
        return key == -6;
    }

    public boolean isBackKey(int key) {
        return key == -7;
    }

    private void wrapText(String s, int maxWidth, Font font) {
        int savedState = state;
        state = 35;
        repaint();
        serviceRepaints();
        StringBuffer buffer = new StringBuffer();
        Vector vector = new Vector();
        int pos = 0;
        while (pos < s.length()) {
            int space = s.indexOf(' ', pos);
            int marker = s.indexOf('\u00a4', pos);
            // With no space left, the pending line is emitted and the loop stops.
            if (space < 0) {
                vector.addElement(buffer.toString());
                break;
            }
            // A word that would overflow flushes the pending line. A marker before the next space
            // also flushes it and appends the text up to the marker to that line.
            if (font.stringWidth(buffer.toString() + s.substring(pos, space + 1)) > maxWidth
                    || (marker > 0 && marker < space)) {
                vector.addElement(buffer.toString());
                buffer.setLength(0);
                if (marker >= 0 && marker < space) {
                    vector.setElementAt(vector.lastElement() + s.substring(pos, marker), vector.size() - 1);
                    pos = marker + 1;
                    continue;
                }
                // A single word wider than maxWidth gets a line of its own. Otherwise pos stays
                // put, and the word starts the next line on the following pass.
                if (font.stringWidth(s.substring(pos, space + 1)) > maxWidth) {
                    vector.addElement(s.substring(pos, space + 1));
                    pos = space + 1;
                }
            } else {
                buffer.append(s.substring(pos, space + 1));
                pos = space + 1;
            }
        }
        wrappedLines = new String[vector.size()];
        for (int lineIdx = 0; lineIdx < wrappedLines.length; lineIdx++) {
            wrappedLines[lineIdx] = (String) vector.elementAt(lineIdx);
        }
        state = savedState;
    }

    /**
     * Draws only lines whose top lies between one line above the box and its bottom; the caller's
     * clip trims lines that are partly outside.
     */
    private void drawWrappedLines(Graphics graphics, int x, int top, int offset, int width, int visibleHeight, int lineHeight) {
        if (wrappedLines != null) {
            int y = top + offset;
            for (int idx = 0; idx < wrappedLines.length; idx++) {
                if (y >= top - lineHeight && y < top + visibleHeight) {
                    graphics.drawString(wrappedLines[idx], x, y, Graphics.TOP | Graphics.LEFT);
                }
                y += lineHeight;
            }
        }
    }

    public void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        drawShadowedString(graphics, text, x, y, anchor, 0xffffff);
    }

    /**
     * Draws a black copy one pixel down and right, then the colored text over it.
     */
    public static void drawShadowedString(Graphics graphics, String text, int x, int y, int anchor, int color) {
        graphics.setColor(0x000000);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Other code relies on these positions: mainItems 2 is best times, 3 is options, and 4 and 5
     * are the titles of states 30 and 31.
     */
    private void loadMenus() {
        mainItems = new String[]{"Race", "", "Best times", "Options", "Instructions", "About", "Exit game"};
        optionItems = new String[]{"Sound"};
        pauseItems = new String[]{"Restart level", "Options", "Exit to main menu", "Exit game"};
        yesNoItems = new String[]{"Yes", "No"};
    }

    /**
     * yesNoItems is kept, since states 4 and 5 use it.
     */
    private void unloadMenus() {
        this.items = null;
        this.mainItems = null;
        this.optionItems = null;
        this.pauseItems = null;
    }

    /**
     * Skips a fixed 3489-byte prefix of resource d.b and reads two UTF strings. The first is
     * appended to the app name and version for About. On failure the texts stay as they were.
     */
    private void loadInfo() {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/d.b"));
        try {
            stream.skip(3489);
            aboutText = midlet.getAppProperty("MIDlet-Name") + " Version "
                    + midlet.getAppProperty("MIDlet-Version") + stream.readUTF();
            instructionsText = stream.readUTF();
            stream.close();
        } catch (Exception exception) {
        }
    }

    /**
     * If the store is missing or the record is short, the ints not yet read keep their defaults.
     */
    private void loadSettings() {
        try {
            byte[] bs = readRecord("rO");
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bs));
            for (int i = 0; i < settings.length; i++) {
                settings[i] = stream.readInt();
            }
        } catch (Exception exception) {
        }
    }

    private void saveSettings() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream stream1 = new DataOutputStream(stream);
            for (int i = 0; i < settings.length; i++) {
                stream1.writeInt(settings[i]);
            }
            writeRecord("rO", stream.toByteArray());
        } catch (Exception exception) {
        }
    }
    /**
     * Reads record 1 only. Opening with false throws if the store does not exist, and callers
     * catch that.
     */
    public byte[] readRecord(String s) throws Exception {
        RecordStore store = RecordStore.openRecordStore(s, false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    /**
     * Keeps a single record: it overwrites record 1 when exactly one record exists and otherwise
     * adds one.
     */
    public void writeRecord(String s, byte[] bs) throws Exception {
        RecordStore store = RecordStore.openRecordStore(s, true);
        if (store.getNumRecords() == 1) {
            store.setRecord(1, bs, 0, bs.length);
        } else {
            store.addRecord(bs, 0, bs.length);
        }
        store.closeRecordStore();
    }

    /**
     * Returns null when the resource cannot be loaded, which paint treats as having no image.
     */
    public static Image loadImage(String s) {
        try {
            return Image.createImage("/" + s + ".png");
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Uses the static display, which is set only by the constructor.
     */
    public static void vibrate(int millis) {
        if (settings[1] != 0) {
            display.vibrate(millis);
        }
    }

    /**
     * Draws the w×h region of image starting at offsetX, offsetY onto x, y by shifting the image
     * under a clip, then restores the caller's clip.
     */
    public static void drawImageClipped(Image image, int offsetX, int offsetY, int w, int h, Graphics graphics, int x, int y) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
