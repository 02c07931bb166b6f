/*
 * Renders a pseudo-3D road and runs the per-frame track interactions around it. When paint gets a
 * Dashboard, buildColumns projects the ten track rows ahead into the columns table, along with the
 * screen positions of spawned sprites and racers. drawColumns then paints those rows from the back
 * to the front, adding scenery, racers, the player, signs and the HUD; without a Dashboard, paint
 * draws a fixed start scene instead. moveRacers steers and advances four opponent racers and
 * recounts place, while checkObstacles tests the player against the track and may call startCrash.
 * startCrash sets countdown and the sparks, and drawPlayer runs them down each frame until it
 * restores the position and sets the dashboard running again; reset, called by the constructor,
 * must run first because it creates signs, racers and sparks.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RoadRenderer {

	/**
	 * Track tables for trackIndex. Every tile map here (sideTiles, frontTiles, backTiles, widths,
	 * colours, markers, heights, types) is read with valueAt(row, front), where a track row is
	 * (distance >> 8) / 40.
	 */
	public TrackData levelData;

	/**
	 * Horizontal parallax accumulator. buildColumns subtracts the nearest row's accumulated curve
	 * scaled by speed, so the value drifts while cornering. paint reads it as >> 12 for the
	 * horizon tiles and as >> 8 and >> 7 for the two background layers.
	 */
	private int scroll;

	public Graphics graphics;
	private TiledBackground horizon;

	/**
	 * Two background layers drawn standing on the horizon line. Index 1 moves at half the rate of
	 * index 0 because its offset is shifted by 8 instead of 7.
	 */
	private Image[] bgImages;

	private Image postTimeImage;
	private Image posNumImage;
	private Image arrow1Image;
	private Image arrow2Image;

	private Image overlayImage;
	/**
	 * Crash or start timer in the same units as frameTime. While it is nonzero, drawPlayer hides
	 * the vehicle and subtracts frameTime on each call. The start scene also uses it as the row of
	 * the smog strip to show (countdown * 32).
	 */
	private int countdown = 0;
	/**
	 * Lateral position the vehicle is set to when countdown runs out; startCrash sets it.
	 */
	private int targetOffset;
	/**
	 * Vehicle position at the moment startCrash ran. drawPlayer slides from it toward targetOffset
	 * during the last 4608 units of countdown.
	 */
	private int startOffset;

	/**
	 * Used for the start-scene strip and drawn once for each live spark; startRace replaces it
	 * with the bikes image.
	 */
	private Image smogImage;

	private boolean hasRacers;
	/**
	 * Seven racer frames, loaded only when racers are enabled. frameIndex kind 2 chooses one by
	 * depth, with index 0 for the nearest racer.
	 */
	private Image[] racerImages;

	/**
	 * Four racers of eight ints: [0] lateral position, [1] track position in rows as 16.16 fixed
	 * point, [2] and [3] last projected screen x and y, [4] forward speed, [5] lateral target, [6]
	 * lateral step rate or -1 once stopped by a marker, [7] a random value set on respawn.
	 */
	private int[][] racers;
	/**
	 * For each visible row, the racers whose track row matches it; buildColumns rebuilds it each
	 * frame and leaves null where a row holds no racer.
	 */
	private Vector[] racersByRow;

	/**
	 * Starts as a 62x8 strip built in the constructor; startRace replaces it with the posse image,
	 * which the start scene draws.
	 */
	private Image posseImage;

	public int trackIndex;

	private Image zImage;
	private Image zzImage;

	private Image signImage;

	/**
	 * Live signs, each {state, x in 8.8, y in 8.8, frame value, track row}. State 2 drops in, 0 is
	 * settled, and 3 rises out and is then removed.
	 */
	private Vector signs;

	/**
	 * Bit 1 is set when a row's left surface type is 64 and bit 2 when its right one is.
	 * buildColumns adds each bit only if it is absent, so the value stays in 0..3. Any nonzero
	 * value makes paint fill everything below the horizon in blue.
	 */
	private int effectFlags;

	/**
	 * Accumulated curve of the nearest row, refreshed by every buildColumns.
	 */
	public int lateralOffset;

	/**
	 * Screen size in pixels. It is -1 until set, since this class never assigns it, and every
	 * projection and drawClipped read it.
	 */
	public static int screenWidth = -1;

	public static int screenHeight = -1;

	/**
	 * Number of racers counted ahead of the player. reset sets it to 4, moveRacers recounts it
	 * from 0, and drawHud shows digit frame 4 - place.
	 */
	public int place;

	/**
	 * Elapsed-time factor for the frame. Movement code multiplies by it and shifts right by 8, so
	 * a value of 256 applies one full step of each rate.
	 */
	private int frameTime;

	/**
	 * Twelve sparks, each {screen x, screen y in 8.8, remaining life}. drawPlayer draws the ones
	 * with life above 0 and counts that life down by frameTime.
	 */
	private int[][] sparks;

	/**
	 * Smallest projected row y, which is the highest road point on screen. Scenery is drawn
	 * standing on it, and the blue fill starts there.
	 */
	private int horizonY;

	/**
	 * Ten rows of twenty slots: 0/1/2 left x, y, right x; 4/6 left and right wall codes (1 rail, 3
	 * ramp); 5/7 wall y values; 8-11 edge x values (or y values for blocks); 12 gate y; 13/14 edge
	 * or icon codes; 15 surface word; 16 packed palette indices; 17 road code; 18 barrier type; 19
	 * barrier top y.
	 */
	private int[][] columns;
	/**
	 * Spawn list for each visible row from levelData.spawnsAt. buildColumns writes each sprite's
	 * screen x and y into its [2] and [3].
	 */
	private Vector[] columnSprites;
	/**
	 * Thirteen colours rebuilt for every row in drawColumns and dimmed more for farther rows.
	 * Surface and rail codes index into this array.
	 */
	private int[] palette;

	/**
	 * hasRamp is set when any visible row has a nonzero heights value. suppressScenery skips the
	 * horizon, backgrounds and blue fill when that region covers the view.
	 */
	private boolean hasRamp;
	private boolean suppressScenery;

	/**
	 * First visible row where a heights run starts (its previous row is zero), or -1. The left and
	 * right x and the two y values below frame the opening drawn in drawColumns; both y values are
	 * clamped at 0.
	 */
	private int rampRow;
	private int rampLeft;
	private int rampRight;
	private int rampTop;
	private int rampBottom;

	/**
	 * Visible heights row with the greatest left x (kept in peakLeft), or -1.
	 */
	private int peakRow;

	/**
	 * Visible heights row with the smallest right x (kept in peakRight), or -1.
	 */
	private int endRow;

	/**
	 * Screen y where the covered region ends. It comes from the last heights row before a zero
	 * row, or from the farthest row when there is none.
	 */
	private int bottomY;

	private int peakLeft;
	private int peakRight;
	/**
	 * First visible row whose curve code marks a gap, or -1.
	 */
	private int gapRow = -1;
	/**
	 * Remainder values recorded when maxLeft, minRight and horizonY reached their extremes.
	 * isBlocked compares minTopOffset against a row index.
	 */
	private int peakLeftOffset;
	private int peakRightOffset;
	private int minTopOffset;
	/**
	 * Greatest left x and smallest right x over all visible rows.
	 */
	private int maxLeft;
	private int minRight;

	/**
	 * Frame widths of horizontal sprite strips. Rows 0-2 serve the overlay image by levelData.mode
	 * - 1, row 3 zImage and row 4 zzImage. A frame's source x is the sum of the widths before it;
	 * for example, mode 1 frame 2 starts at 22 + 17 = 39 and is 13 wide.
	 */
	public final int[][] frameWidths = { { 22, 17, 13, 8 }, { 29, 23, 17, 11 },
			{ 25, 19, 13, 8 }, { 16, 13, 9, 5 }, { 10, 8, 6, 4 } };

	/**
	 * Loads the track data and every image the renderer uses, calling canvas.flush between loads.
	 * Racer frames are loaded only when withRacers is true, and the method ends by calling reset.
	 */
	public RoadRenderer(RaceCanvas canvas, Graphics graphics, int trackIndex,
			boolean withRacers) {
		canvas.flush();
		this.trackIndex = trackIndex;
		this.levelData = new TrackData(getClass().getResourceAsStream("/d.b"),
				trackIndex);
		this.columns = new int[10][20];
		this.columnSprites = new Vector[10];
		this.palette = new int[13];
		canvas.flush();
		initGraphics(graphics, this.levelData.level);
		canvas.flush();
		this.bgImages = new Image[2];
		this.bgImages[0] = RaceCanvas2.loadImage("bg" + this.levelData.mode);
		this.bgImages[1] = RaceCanvas2.loadImage("bg" + this.levelData.mode
				+ "2");
		canvas.flush();
		this.postTimeImage = RaceCanvas2.loadImage("info-postime");
		this.posNumImage = RaceCanvas2.loadImage("info-posnum");
		this.arrow1Image = RaceCanvas2.loadImage("info-arrow1");
		this.arrow2Image = RaceCanvas2.loadImage("info-arrow2");
		canvas.flush();
		this.zImage = RaceCanvas2.loadImage("z");
		this.zzImage = RaceCanvas2.loadImage("zz");
		canvas.flush();
		this.smogImage = RaceCanvas2.loadImage("smog");
		canvas.flush();
		this.overlayImage = RaceCanvas2.loadImage("o" + this.levelData.mode);
		canvas.flush();
		this.hasRacers = withRacers;
		if (this.hasRacers) {
			this.racerImages = new Image[7];
			for (int i = 0; i < 7; i++) {
				canvas.flush();
				this.racerImages[i] = RaceCanvas2.loadImage("e" + i);
			}
		}
		canvas.flush();
		this.signImage = RaceCanvas2.loadImage("hud2");
		canvas.flush();
		// The strip copies the top-left 62x8 of the hud sheet, then pastes the sheet's 7x7 cell at
		// (48, 11) at x 54 over it.
		Image hudSheet = RaceCanvas2.loadImage("hud");
		this.posseImage = Image.createImage(62, 8);
		this.posseImage.getGraphics().drawImage(hudSheet, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawClipped(hudSheet, 48, 11, 7, 7, this.posseImage.getGraphics(), 54,
				0);
		hudSheet = null;
		reset();
	}

	/**
	 * Stores the target Graphics and builds the horizon tiles for the given theme at the current
	 * screen size.
	 */
	public void initGraphics(Graphics graphics, int theme) {
		this.graphics = graphics;
		this.horizon = new TiledBackground(theme, screenWidth, screenHeight);
	}

	/**
	 * Swaps in the race images and loads countdown with the start sequence, which the start scene
	 * uses as its smog strip row.
	 */
	public void startRace(int startSequence) {

		this.smogImage = RaceCanvas2.loadImage("bikes");
		countdown = startSequence;
		this.posseImage = RaceCanvas2.loadImage("posse");
	}

	public void setFrameTime(int frameTime) {
		this.frameTime = frameTime;
	}

	/**
	 * Returns the per-race state to its start values. It creates new signs, sparks and racer
	 * arrays and sets place to 4, as if every racer were ahead.
	 */
	public void reset() {
		this.signs = new Vector();
		if (this.hasRacers) {
			this.racers = new int[4][8];
			this.racersByRow = new Vector[10];
			for (int i = 0; i < 4; i++) {
				// Racers alternate sides at -1536 and 1536 and start at fractions of row 0: (20 +
				// 5i) << 16 / 40 gives 32768 (half a row) for i = 0 and 57344 for i = 3. Slot [6]
				// gets a lateral rate of 32..63.
				this.racers[i][0] = (i & 1) == 0 ? -1536 : 1536;
				this.racers[i][1] = (20 + i * 5 << 16) / 40;
				this.racers[i][6] = 32 + (RaceCanvas.nextRandomInt() & 0x1F);
			}
		}
		countdown = 0;
		this.lateralOffset = 0;
		this.place = 4;
		this.scroll = 0;
		this.levelData.prepare();
		this.sparks = new int[12][3];
	}

	/**
	 * Drops the large references. paint and the update methods must not be called afterwards,
	 * because they read levelData and columns.
	 */
	public void release() {
		this.horizon.release();
		this.horizon = null;
		this.bgImages = null;
		this.zImage = null;
		this.zzImage = null;
		this.smogImage = null;
		this.overlayImage = null;
		this.levelData.spawns = null;
		this.levelData = null;
		this.columns = null;
	}

	/**
	 * Moves the racers only when they were enabled at construction.
	 */
	public void updateRacers(Dashboard dashboard) {
		if (this.hasRacers) {
			moveRacers(dashboard);
		}
	}

	/**
	 * With a Dashboard, paint projects and draws the road. With null, it draws the start scene:
	 * horizon at mid-screen and the riders standing still.
	 */
	public void paint(Dashboard dashboard) {
		int cameraPos;
		if (dashboard != null) {
			cameraPos = dashboard.position;
			buildColumns(cameraPos, dashboard.distance, dashboard.speed);
		} else {
			cameraPos = 0;

			int baseDist = RaceCanvas.distance >> 3;
			this.horizonY = screenHeight >> 1;
			// effectFlags of 1 makes the lower half of the start scene get the blue fill.
			this.effectFlags = 1;
		}
		this.graphics.setClip(0, 0, screenWidth, screenHeight);

		if (!this.suppressScenery) {
			this.horizon.drawTiles(this.graphics,
					(cameraPos >> 2) + this.scroll >> 12, this.horizonY);
		}

		if (!this.suppressScenery) {
			// The far layer scrolls with half the camera position plus scroll. Two copies one
			// image width apart cover the screen width.
			int bgOffset = ((cameraPos >> 1) + this.scroll >> 8)
					% this.bgImages[1].getWidth();
			int bgOffset2 = bgOffset - this.bgImages[1].getWidth();
			// Java's % keeps the sign of the dividend, so a negative offset puts the second copy
			// one width to the right instead of the left. With width 176, offset 30 draws copies
			// at 30 and -146, and offset -30 draws them at -30 and 146.
			if (bgOffset < 0) {
				bgOffset2 += this.bgImages[1].getWidth() << 1;
			}
			graphics.drawImage(this.bgImages[1], bgOffset, this.horizonY
					- this.bgImages[1].getHeight(), Graphics.TOP
					| Graphics.LEFT);
			graphics.drawImage(this.bgImages[1], bgOffset2, this.horizonY
					- this.bgImages[1].getHeight(), Graphics.TOP
					| Graphics.LEFT);
			bgOffset = ((cameraPos >> 1) + this.scroll >> 7)
					% this.bgImages[0].getWidth();
			bgOffset2 = bgOffset - this.bgImages[0].getWidth();
			if (bgOffset < 0) {
				bgOffset2 += this.bgImages[0].getWidth() << 1;
			}
			graphics.drawImage(this.bgImages[0], bgOffset, this.horizonY
					- this.bgImages[0].getHeight(), Graphics.TOP
					| Graphics.LEFT);
			graphics.drawImage(this.bgImages[0], bgOffset2, this.horizonY
					- this.bgImages[0].getHeight(), Graphics.TOP
					| Graphics.LEFT);
		}

		if (this.effectFlags != 0 && !this.suppressScenery) {
			graphics.setColor(0xFF2266EE);
			graphics.fillRect(0, this.horizonY, screenWidth, screenHeight
					- this.horizonY);
		}

		if (dashboard != null) {
			drawColumns(dashboard);
		} else {

			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0xFF7FCF3F);
			int sunRadius = 218;
			int sunRadius2 = 48;
			graphics.fillArc(-sunRadius >> 1,
					screenHeight - (sunRadius2 >> 1), sunRadius, sunRadius2, 0,
					360);
			graphics.setColor(0xFF48763B);
			graphics.fillArc(11, screenHeight - 11, 35, 4, 0, 360);

			// countdown * 32 selects a 32-pixel-tall row of the smog strip.
			drawClipped(this.smogImage, 0, this.countdown * 32, 48, 32,
					graphics, 3, screenHeight - 37);
			drawClipped(this.posseImage, 15, 0, 21, 46, graphics, 60,
					screenHeight - 51);
			drawClipped(this.posseImage, 0, 0, 15, 46, graphics, 70,
					screenHeight - 51);
			// More riders are added when trackIndex is above 2 and again when it is above 4.
			if (this.trackIndex > 2) {
				drawClipped(this.posseImage, 0, 0, 15, 46, graphics, 50,
						screenHeight - 51);
			}
			if (this.trackIndex > 4) {
				drawClipped(this.posseImage, 0, 0, 15, 46, graphics, 78,
						screenHeight - 51);
				drawClipped(this.posseImage, 0, 0, 15, 46, graphics, 42,
						screenHeight - 51);
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Projects the ten rows ahead into columns. Each row's distance divisor is perspective, and
	 * curve and slope build up across rows, so each row bends by the sum of the curves in front of
	 * it. The method also records the extremes and ramp bounds that drawColumns and isBlocked
	 * read.
	 */
	private void buildColumns(int cameraPos, int distance, int speed) {
		this.hasRamp = false;
		this.suppressScenery = false;
		this.bottomY = -1;
		this.endRow = -1;
		this.peakRow = -1;
		this.rampRow = -1;
		this.peakLeft = 0;
		this.peakRight = screenWidth;
		this.gapRow = -1;
		this.effectFlags = 0;
		int xAccum = 0;
		int yAccum = 0;
		int perspective = 0;
		// remainder is minus the sub-row progress (0..39 units of a 40-unit row) and grows by 40
		// per row. For distance >> 8 = 85 the first row is 2 and remainder is -5, so the rows get
		// perspective 1, 35, 75 and so on.
		int remainder = -((distance >> 8) % 40);
		this.maxLeft = 0;
		this.minRight = screenWidth;
		this.horizonY = screenHeight;

		for (int c = 0; c < 10; c++) {
			// Clamping to at least 1 keeps row 0 from dividing by zero or a negative number.
			// perspective stays at or below 360, so 1280/perspective and 4000/perspective never
			// reach zero.
			perspective = (remainder <= 0) ? 1 : remainder;
			boolean isFrontSegment = c == 0;
			int flags = 0;
			int row = (distance >> 8) / 40 + c;
			int roadTypeCode = this.levelData.sideTiles.valueAt(row,
					isFrontSegment);
			// sideTiles code 1 narrows the road half-width to 2048 and code 5 to 1280; every other
			// code keeps 3072.
			int width = 3072;
			if (roadTypeCode == 1) {
				width = 2048;
			} else if (roadTypeCode == 5) {
				width = 1280;
			}
			this.columns[c][17] = roadTypeCode;

			int leftX = (cameraPos - width) / perspective;
			int rightX = (cameraPos + width) / perspective;
			int projectionOffset = 1280 / perspective;
			if (leftX == 0) {
				leftX = 1;
			}
			if (rightX == 0) {
				rightX = 1;
			}

			// Raw tile codes are offset by 256. A raw 0 or 1 (curve -256 or -255) marks a gap:
			// curve and slope become 0, and the first such row is kept in gapRow.
			int curve = this.levelData.frontTiles.valueAt(row, isFrontSegment) - 256;
			int slope = this.levelData.backTiles.valueAt(row, isFrontSegment) - 256;
			if (curve == -256 || curve == -255) {
				curve = 0;
				slope = 0;
				if (this.gapRow == -1 || this.gapRow > c) {
					this.gapRow = c;
				}
			}
			xAccum += curve;
			yAccum += slope;
			if (c == 0) {
				// Only the nearest row feeds the horizon scroll. For example, a curve of 128 at
				// speed 0 subtracts 128 * 1 >> 7 = 1.
				this.scroll -= xAccum * ((speed >> 3) + 1) >> 7;
				this.lateralOffset = xAccum;
			}

			// Accumulated curve and slope shift a row by xAccum / (1280 / perspective) and yAccum
			// / (4000 / perspective), so far rows move more. Row y is 1280 / perspective below
			// mid-screen; at perspective 35 that is 36 pixels.
			int xShift = xAccum / projectionOffset;
			int xShiftRight = xAccum / projectionOffset;
			int yShift = yAccum / (4000 / perspective);

			leftX += (screenWidth >> 1) + xShift;
			rightX += (screenWidth >> 1) + xShiftRight;
			int y = projectionOffset + ((screenHeight >> 1) + yShift);

			if (leftX > this.maxLeft) {
				this.maxLeft = leftX;
				this.peakLeftOffset = remainder;
			}
			if (rightX < this.minRight) {
				this.minRight = rightX;
				this.peakRightOffset = remainder;
			}
			if (y < this.horizonY) {
				this.horizonY = y;
				this.minTopOffset = remainder;
			}
			this.columns[c][0] = leftX;
			this.columns[c][2] = rightX;
			this.columns[c][1] = y;
			// Each sprite is projected with its own depth: remainder plus sprite[1] % 40, clamped
			// to 1. The screen x and y are written back into sprite[2] and sprite[3].
			this.columnSprites[c] = this.levelData.spawnsAt(row, isFrontSegment);
			for (int i = 0; i < this.columnSprites[c].size(); i++) {
				int[] sprite = (int[]) this.columnSprites[c].elementAt(i);
				int scale = remainder + sprite[1] % 40;
				if (scale <= 0) {
					scale = 1;
				}
				int spriteX = (cameraPos + sprite[0]) / scale;
				int spriteOffset = 1280 / scale;
				if (spriteOffset <= 0) {
					spriteOffset = 1;
				}
				spriteX += xAccum / spriteOffset + (screenWidth >> 1);
				int spriteY = spriteOffset + (yAccum / (4000 / scale)
						+ (screenHeight >> 1));
				sprite[2] = spriteX;
				sprite[3] = spriteY;
			}
			// Racers whose integer row equals this track row are projected using their 16.16
			// fraction scaled to 0..39 units, then added to this row's list.
			if (this.hasRacers) {
				this.racersByRow[c] = null;
				for (int i = 0; i < 4; i++) {
					if (this.racers[i][1] >> 16 == row) {
						boolean appended = false;
						if (this.racersByRow[c] == null) {
							this.racersByRow[c] = new Vector();
						} else {
							appended = true;
						}
						int scale = remainder
								+ ((this.racers[i][1] & 0xFFFF) * 40 >> 16);
						if (scale <= 0) {
							scale = 1;
						}
						int racerScreenX = (cameraPos + this.racers[i][0])
								/ scale;
						int racerOffset = 1280 / scale;
						if (racerOffset <= 0) {
							racerOffset = 1;
						}
						racerScreenX += xAccum / racerOffset
								+ (screenWidth >> 1);
						int racerScreenY = racerOffset
								+ (yAccum / (4000 / scale) + (screenHeight >> 1));
						this.racers[i][2] = racerScreenX;
						this.racers[i][3] = racerScreenY;
						this.racersByRow[c].addElement(this.racers[i]);
						if (appended) {
							// When a row holds more than one racer, pairs are swapped so that a
							// smaller track position moves to the lower index; drawColumns walks
							// the list from the end. The entry put into place a is a fresh copy of
							// the racer array, not the array itself.
							for (int a = 1; a < this.racersByRow[c].size(); a++) {
								for (int b = 0; b < this.racersByRow[c].size()
										- a; b++) {
									if (((int[]) this.racersByRow[c]
											.elementAt(a))[1] < ((int[]) this.racersByRow[c]
											.elementAt(b))[1]) {
										int[] temp = new int[8];
										System.arraycopy(
												this.racersByRow[c]
														.elementAt(a), 0, temp,
												0, 8);
										this.racersByRow[c].setElementAt(
												this.racersByRow[c]
														.elementAt(b), a);
										this.racersByRow[c].setElementAt(temp,
												b);
									}
								}
							}
						}
					}
				}
			}
			// In widths, bits 16-19 give the rail side (1 left, 2 right, 3 both) and the low 4
			// bits a palette index for the rail colour. Rail y values use fixed depths 384 and
			// 640.
			int widthInfo = this.levelData.widths.valueAt(row, isFrontSegment);
			int roadTypeIndex = (widthInfo & 0xF0000) >> 16;
			if (roadTypeIndex != 0) {
				flags |= widthInfo & 0xF;
				this.columns[c][5] = 384 / perspective + (screenHeight >> 1)
						+ yShift;
				this.columns[c][7] = 640 / perspective + (screenHeight >> 1)
						+ yShift;
				if (roadTypeIndex == 3) {
					this.columns[c][6] = 1;
					this.columns[c][4] = 1;
				} else if (roadTypeIndex == 1) {
					this.columns[c][4] = 1;
					this.columns[c][6] = 0;
				} else if (roadTypeIndex == 2) {
					this.columns[c][6] = 1;
					this.columns[c][4] = 0;
				}
			} else {
				this.columns[c][6] = 0;
				this.columns[c][4] = 0;
			}
			// Edge codes 1-3 put posts (code 2) at lateral ±4272, each 384 wide, on the left, the
			// right or both. Codes 4-6 put blocks (code 7) on even rows at the same sides, with
			// slots 8, 9 and 12 holding y values.
			int roadEdgeType = (this.levelData.colours.valueAt(row,
					isFrontSegment) & 0xF0000) >> 16;
			if (roadEdgeType != 0) {
				if (roadEdgeType <= 3) {
					if (roadEdgeType != 2) {
						this.columns[c][8] = (cameraPos - 4272 - 192) / perspective
								+ xShift + (screenWidth >> 1);
						this.columns[c][9] = (cameraPos - 4272 + 192) / perspective
								+ xShiftRight + (screenWidth >> 1);
					}
					if (roadEdgeType != 1) {
						this.columns[c][10] = (cameraPos + 4272 - 192) / perspective
								+ xShift + (screenWidth >> 1);
						this.columns[c][11] = (cameraPos + 4272 + 192) / perspective
								+ xShiftRight + (screenWidth >> 1);
					}
					this.columns[c][12] = -1280 / perspective + (screenHeight >> 1)
							+ yShift;
					if (roadEdgeType == 3) {
						this.columns[c][14] = 2;
						this.columns[c][13] = 2;
					} else if (roadEdgeType == 1) {
						this.columns[c][13] = 2;
						this.columns[c][14] = 0;
					} else if (roadEdgeType == 2) {
						this.columns[c][14] = 2;
						this.columns[c][13] = 0;
					}
				} else if (roadEdgeType <= 6) {
					// Blocks closer than perspective 10 are not drawn.
					if (perspective < 10) {
						this.columns[c][14] = 0;
						this.columns[c][13] = 0;
					} else {
						int perspectiveNear = perspective + 2;
						if (perspectiveNear == 0) {
							perspectiveNear = 1;
						}
						this.columns[c][8] = -768 / perspectiveNear
								+ (screenHeight >> 1) + yAccum
								/ (4000 / perspectiveNear);
						int perspectiveFar = perspective - 2;
						if (perspectiveFar == 0) {
							perspectiveFar = 1;
						}
						this.columns[c][9] = -768 / perspectiveFar
								+ (screenHeight >> 1) + yAccum
								/ (4000 / perspectiveFar);
						this.columns[c][12] = -1024 / perspective
								+ (screenHeight >> 1) + yAccum / (4000 / perspective);
						if (roadEdgeType - 3 == 3) {
							if ((row & 1) == 0) {
								this.columns[c][14] = 7;
								this.columns[c][13] = 7;
							} else {
								this.columns[c][14] = 0;
								this.columns[c][13] = 0;
							}
						} else if (roadEdgeType - 3 == 1) {
							if ((row & 1) == 0) {
								this.columns[c][13] = 7;
							} else {
								this.columns[c][13] = 0;
							}
							this.columns[c][14] = 0;
						} else if (roadEdgeType - 3 == 2) {
							if ((row & 1) == 0) {
								this.columns[c][14] = 7;
							} else {
								this.columns[c][14] = 0;
							}
							this.columns[c][13] = 0;
						}
					}
				}
			} else {
				this.columns[c][14] = 0;
				this.columns[c][13] = 0;
			}
			// A nonzero marker stores its top y, projected with perspective + 2, in slot 19.
			int barrierType = this.levelData.markers.valueAt(row, isFrontSegment);
			if (barrierType != 0) {
				int markerScale = perspective + 2;
				this.columns[c][19] = 512 / markerScale
						+ (screenHeight >> 1)
						+ yAccum / (4000 / markerScale);
			}
			this.columns[c][18] = barrierType;

			// A heights row opens a covered section. Its first visible row (previous row zero)
			// gives rampRow and the opening's edges, whose y values are clamped at 0 so the fill
			// rectangles stay on screen.
			int tunnelType = this.levelData.heights.valueAt(row, isFrontSegment);
			if (tunnelType != 0) {
				this.hasRamp = true;
				if (this.levelData.heights.valueAt(row - 1, false) == 0) {
					this.rampRow = c;
					this.rampLeft = leftX;
					this.rampRight = rightX;
					this.rampTop = -640 / perspective + (screenHeight >> 1) + yShift;
					this.rampBottom = -1664 / perspective + (screenHeight >> 1)
							+ yShift;
					if (this.rampTop < 0) {
						this.rampTop = 0;
					}
					if (this.rampBottom < 0) {
						this.rampBottom = 0;
					}
				}
				// Types 2, 3 and 4 become icon codes 4, 5 and 6 in slot 13, replacing any edge
				// code, with their anchor x or y in slots 8, 9 or 12.
				if (tunnelType == 2) {
					this.columns[c][13] = 4;
					this.columns[c][8] = cameraPos / perspective + xShift
							+ (screenWidth >> 1);
				} else if (tunnelType == 3) {
					this.columns[c][13] = 5;
					this.columns[c][8] = (cameraPos - 1280) / perspective + xShift
							+ (screenWidth >> 1);
					this.columns[c][9] = (cameraPos + 1280) / perspective
							+ xShiftRight + (screenWidth >> 1);
				} else if (tunnelType == 4) {
					this.columns[c][13] = 6;
					this.columns[c][12] = 320 / perspective + (screenHeight >> 1)
							+ yShift;
				}
				if (leftX > this.peakLeft) {
					this.peakLeft = leftX;
					this.peakRow = c;
				}
				if (rightX < this.peakRight) {
					this.peakRight = rightX;
					this.endRow = c;
				}
				// On the last row of the run (next row zero), an earlier peak or end row is pulled
				// back to this row, and bottomY is set here.
				if (this.levelData.heights.valueAt(row + 1, false) == 0) {
					if (this.peakRow > c) {
						this.peakLeft = leftX;
						this.peakRow = c;
					}
					if (this.endRow > c) {
						this.peakRight = rightX;
						this.endRow = c;
					}
					this.bottomY = -640 / perspective + (screenHeight >> 1) + yShift;
				}

				// Heights rows mark both walls with code 3 at one y, so drawColumns draws them as
				// ramp edges rather than rails.
				this.columns[c][4] = 3;
				this.columns[c][6] = 3;
				this.columns[c][5] = -640 / perspective + (screenHeight >> 1)
						+ yShift;
				this.columns[c][7] = -640 / perspective + (screenHeight >> 1)
						+ yShift;
			}
			// The high byte is the left surface and the low byte the right. Type 64 only sets
			// effectFlags; any other type puts its low nibble into flags bits 12-15 (left) or 8-11
			// (right) as a palette index.
			int surface = this.levelData.types.valueAt(row, isFrontSegment);
			int leftType = (surface & 0xFF00) >> 8;
			int rightType = surface & 0xFF;
			if (leftType == 64) {
				if (this.effectFlags != 1 && this.effectFlags != 3) {
					this.effectFlags += 1;
				}
			} else {
				flags |= (leftType & 0xF) << 12;
			}
			if (rightType == 64) {
				if (this.effectFlags != 2 && this.effectFlags != 3) {
					this.effectFlags += 2;
				}
			} else {
				flags |= (rightType & 0xF) << 8;
			}
			this.columns[c][15] = surface;
			// The gap row widens its frame to lateral ±3328, and slots 5 and 7 give the lower and
			// upper y of the checkered banner.
			if (this.gapRow == c) {
				this.columns[c][8] = (cameraPos - 3328) / perspective + xShift
						+ (screenWidth >> 1);
				this.columns[c][9] = (cameraPos + 3328) / perspective + xShiftRight
						+ (screenWidth >> 1);
				this.columns[c][5] = -1024 / perspective + (screenHeight >> 1)
						+ yShift;
				this.columns[c][7] = -1792 / perspective + (screenHeight >> 1)
						+ yShift;
			}
			this.columns[c][16] = flags;

			remainder += 40;
		}

		if (this.bottomY == -1) {
			// Without a closing heights row, bottomY falls back to the farthest row's projection,
			// without its slope shift.
			this.bottomY = -640 / perspective + (screenHeight >> 1);
		}

		// Scenery is skipped when a heights run is visible, its start is not, and its peak or end
		// lies on the row used as the starting row in drawColumns.
		if (this.hasRamp && this.rampRow == -1
				&& (this.peakRow == RaceCanvas2.settings[3] - 1 || this.endRow == RaceCanvas2.settings[3] - 1)) {
			this.suppressScenery = true;
		}
	}

	/**
	 * Paints rows 8 down to 0. Each row is a strip between the previous (farther) row's edges and
	 * its own, so prevLeft, prevRight and prevY carry from one iteration to the next. The running
	 * values y1/y2, x1-x4 and gateY link rails and posts to those of the farther row.
	 */
	private void drawColumns(Dashboard dashboard) {
		int position = dashboard.position;
		int distance = dashboard.distance;
		// The first previous row is RaceCanvas2.settings[3] - 1. The loop starts at 8 so that the
		// row + 1 lookups stay inside the ten rows.
		int startRow = RaceCanvas2.settings[3] - 1;
		int prevLeft = this.columns[startRow][0];
		int prevRight = this.columns[startRow][2];
		int prevY = this.columns[startRow][1];
		int y1 = 0;
		int y2 = 0;
		if (this.columns[startRow][4] != 0 || this.columns[startRow][6] != 0) {
			y1 = this.columns[startRow][5];
			y2 = this.columns[startRow][7];
		}
		int x1 = 0;
		int x2 = 0;
		int x3 = 0;
		int x4 = 0;
		int gateY = 0;
		if (this.columns[startRow][13] != 0
				|| this.columns[startRow][14] != 0) {
			gateY = this.columns[startRow][12];
			x1 = this.columns[startRow][8];
			x2 = this.columns[startRow][9];
			x3 = this.columns[startRow][10];
			x4 = this.columns[startRow][11];
		}
		boolean playerDrawn = false;
		for (int row = 8; row >= 0; row--) {
			int shade = 250 - row * 20;
			int globalRow = (distance >> 8) / 40 + row;
			int shadeIntensity = row * 10;
			int edgeIntensity = row * 13;
			// Each colour loses row * 10 or row * 13 from its channels, so farther rows are
			// darker. For example, palette[0] at row 8 has red 0x9F - 80 = 79.
			this.palette[0] = 255 << 24
					| 0x9F - shadeIntensity << 16
					| 0xAF - shadeIntensity << 8 | 0xAF - shadeIntensity;
			this.palette[1] = 255 << 24 | 0xFF - edgeIntensity << 16;
			this.palette[2] = 255 << 24 | 0x7F - (shadeIntensity >> 1) << 16
					| 0xFF - shadeIntensity << 8 | 0x1F;
			this.palette[3] = 255 << 24 | 0xFF - shadeIntensity << 16
					| 0xFF - shadeIntensity << 8 | 0xFF - edgeIntensity;
			this.palette[4] = 255 << 24 | 0xFF - shadeIntensity << 16
					| 0xEF - edgeIntensity << 8;
			this.palette[5] = 255 << 24 | 0xFF - shadeIntensity << 16
					| 0xFF - shadeIntensity << 8 | shadeIntensity >> 1;
			this.palette[6] = 255 << 24 | 0x9F - (shadeIntensity >> 1) << 16
					| 0xAF - edgeIntensity << 8 | 0xAF - edgeIntensity;
			this.palette[7] = 255 << 24 | 0x8F - shadeIntensity << 16
					| 0x8F - shadeIntensity << 8 | 0x8F - shadeIntensity;
			this.palette[8] = 255 << 24 | 0xFF - (shadeIntensity >> 2) << 16
					| 0xCF - shadeIntensity << 8 | 0x5F - shadeIntensity;
			this.palette[9] = 255 << 24 | 0x6F - (edgeIntensity >> 1) << 16
					| 0x7F - (edgeIntensity >> 1) << 8 | 0x7F
					- (shadeIntensity >> 1);
			this.palette[10] = 255 << 24 | 0xEF - shadeIntensity << 16
					| 0x8F - (shadeIntensity >> 1) << 8 | 0x1F;
			this.palette[11] = 255 << 24 | 0xAF - shadeIntensity << 16
					| 0xBF - edgeIntensity << 8 | 0x8F - shadeIntensity;
			this.palette[12] = 255 << 24 | 0x6F - shadeIntensity << 16
					| 0x6F - shadeIntensity << 8 | 0x6F - shadeIntensity;
			int nLeft = this.columns[row][0];
			int nY = this.columns[row][1];
			int nRight = this.columns[row][2];
			int entityType = this.columns[row][15];
			int typeLeft = entityType >> 8;
			int typeRight = entityType & 0xFF;
			// Side fills are skipped while a covered section hides them, except on rows before
			// rampRow or at or past both the peak and end rows.
			if (!this.hasRamp || row < this.rampRow
					|| (row >= this.endRow && row >= this.peakRow)) {
				if (typeLeft > 0 && typeLeft < 64) {
					int w = (nLeft > prevLeft ? nLeft : prevLeft) + 2;
					this.graphics
							.setColor(this.palette[(this.columns[row][16] & 0xF000) >> 12]);
					this.graphics.fillRect(0, prevY, w, nY - prevY);
				}
				if (typeRight > 0 && typeRight < 64) {
					int x = (nRight < prevRight ? nRight : prevRight) - 2;
					this.graphics
							.setColor(this.palette[(this.columns[row][16] & 0xF00) >> 8]);
					this.graphics.fillRect(x, prevY, screenWidth - x, nY - prevY);
				}
			}
			int rowHeight = nY - prevY;
			int nRowHeight = 1;
			int areaLeftDelta = 0;
			int areaRightDelta = 0;
			if (rowHeight != 0) {
				// The road trapezoid is filled one scanline at a time, with edges in 16.16 fixed
				// point. Going from prevLeft 50 to nLeft 30 over 10 lines adds (-20 << 16) / 10,
				// which is -2 pixels per line.
				areaLeftDelta = (nLeft - prevLeft << 16) * nRowHeight / rowHeight;
				areaRightDelta = (nRight - prevRight << 16) * nRowHeight / rowHeight;
			}
			// Lines are one pixel high; y3 is 0 when rowHeight is below 1, and in that case the
			// loop does not run at all.
			int y3 = rowHeight < nRowHeight ? nRowHeight - 1 : nRowHeight;
			int areaLeft = prevLeft << 16;
			int areaRight = prevRight << 16;
			int areaY = prevY;
			int roadColorIndex = this.levelData.theme;
			this.graphics.setColor(this.palette[roadColorIndex]);
			for (int i = 0; i < rowHeight; i += nRowHeight) {
				areaLeft += areaLeftDelta;
				areaRight += areaRightDelta;
				this.graphics.fillRect(areaLeft >> 16, areaY, areaRight
						- areaLeft >> 16, y3);
				// Surface type 64 draws a 2-pixel stripe on that road edge and then restores the
				// road colour for the next scanline.
				if (typeLeft == 64 || typeRight == 64) {
					this.graphics.setColor(this.palette[2]);
					if (typeLeft == 64) {
						this.graphics.fillRect(areaLeft >> 16, areaY, 2, y3);
					}
					if (typeRight == 64) {
						this.graphics.fillRect((areaRight >> 16) - 2, areaY, 2,
								y3);
					}
					this.graphics.setColor(this.palette[roadColorIndex]);
				}
				areaY += nRowHeight;
				// Scanlines stop once they pass the bottom of the screen.
				if (areaY > screenHeight) {
					break;
				}
			}
			int layerType = this.columns[row][17];
			// Road code 2 or 3 draws a centre line on even track rows only, which makes it dashed;
			// code 4 draws a solid line in another colour.
			if (layerType > 1) {
				int midX = prevLeft + (prevRight - prevLeft >> 1);
				int nMidX = nLeft + (nRight - nLeft >> 1);
				if (layerType == 2 || layerType == 3) {
					this.graphics.setColor(layerType == 2 ? this.palette[3]
							: this.palette[5]);
					if ((globalRow & 1) == 0) {
						this.graphics.drawLine(midX, prevY, nMidX, nY);
					}
				} else if (layerType == 4) {
					this.graphics.setColor(this.palette[4]);
					this.graphics.drawLine(midX, prevY, nMidX, nY);
				}
			}
			// The frame around the covered opening is drawn on its start row and again on the
			// starting row.
			if (this.rampRow != -1
					&& (this.rampRow == row || row == RaceCanvas2.settings[3] - 1)) {
				this.graphics.setColor(this.palette[11]);
				this.graphics.fillRect(0, this.rampTop, this.rampLeft, nY
						- this.rampTop);
				this.graphics.fillRect(this.rampRight, this.rampTop,
						screenWidth - this.rampRight, nY - this.rampTop);
				this.graphics.fillRect(0, this.rampBottom, screenWidth,
						this.rampTop - this.rampBottom);
			}
			// Black masks hide everything beside the peak and end rows and above bottomY. While
			// rampRow is set, they are clipped to the opening.
			if (this.hasRamp) {
				this.graphics.setColor(0);
				if (this.rampRow != -1) {
					this.graphics.setClip(this.rampLeft, this.rampTop,
							this.rampRight - this.rampLeft, this.columns[this.rampRow][1]
									- this.rampTop);
				}
				if (this.peakRow == row
						|| this.peakRow == RaceCanvas2.settings[3] - 1
						&& this.peakRow == row + 1) {
					this.graphics.fillRect(0, 0, this.peakLeft, screenHeight);
				}
				if (this.endRow == row
						|| this.endRow == RaceCanvas2.settings[3] - 1
						&& this.endRow == row + 1) {
					this.graphics.fillRect(this.peakRight, 0, screenWidth
							- this.peakRight, screenHeight);
				}
				if (row == RaceCanvas2.settings[3] - 2) {
					this.graphics.fillRect(this.peakLeft, 0, this.peakRight
							- this.peakLeft, this.bottomY);
				}
				if (this.rampRow != -1) {
					this.graphics.setClip(0, 0, screenWidth, screenHeight);
				}
				// Ramp wall lines run from this row's wall y to the farther row's, but only when
				// the farther row also has a wall and the edge lies inside the opening.
				if (this.columns[row][4] == 3 || this.columns[row][6] == 3) {
					int y5 = this.columns[row][5];
					int y6 = this.columns[row][7];
					this.graphics.setColor(0xFF5F3F00);
					if ((this.columns[row + 1][4] == 3 || this.columns[row + 1][4] == 1)
							&& prevLeft > this.rampLeft) {
						this.graphics.drawLine(nLeft, y5, prevLeft, y1);
					}
					if ((this.columns[row + 1][6] == 3 || this.columns[row + 1][6] == 1)
							&& prevRight < this.rampRight) {
						this.graphics.drawLine(nRight, y5, prevRight, y1);
					}
					y1 = y5;
					y2 = y6;
				}
			}

			// Sprites are drawn from the back of the list. The frame comes from the sprite's depth
			// into the view, and the frame is centred on sprite[2] and stands on sprite[3].
			for (int i = this.columnSprites[row].size() - 1; i >= 0; i--) {
				int[] sprite = (int[]) this.columnSprites[row].elementAt(i);
				int frameIndex = frameIndex(
						1,
						sprite[1] % 40 + row * 40 - (distance >> 8)
								% 40);
				int spriteX = sprite[2];
				int spriteY = sprite[3];
				int frameX = 0;
				for (int k = 0; k < frameIndex; k++) {
					frameX += this.frameWidths[this.levelData.mode - 1][k];
				}
				drawClipped(this.overlayImage, frameX, 0,
						this.frameWidths[this.levelData.mode - 1][frameIndex],
						this.overlayImage.getHeight(), this.graphics, spriteX
								- (this.frameWidths[this.levelData.mode - 1][frameIndex] >> 1),
						spriteY - this.overlayImage.getHeight());
			}
			this.graphics.setClip(0, 0, screenWidth, screenHeight);

			boolean drawLeftRails = this.columns[row][4] == 1;
			boolean drawRightRails = this.columns[row][6] == 1;
			if (drawLeftRails || drawRightRails) {
				this.graphics.setColor(0xFF9F4F00);
				// Rail colour alternates every two track rows between palette[12] and the row's
				// own rail palette index.
				int railColor = (globalRow & 3) < 2 ? this.palette[12]
						: this.palette[this.columns[row][16] & 0xF];
				int railTop = this.columns[row][5];
				int railBottom = this.columns[row][7];
				this.graphics.setColor(railColor);
				if (drawLeftRails) {
					if (this.columns[row + 1][4] == 3
							|| this.columns[row + 1][4] == 1) {
						// Rails join the farther row's rail heights only when that row also had a
						// rail or ramp wall on this side.
						this.graphics.drawLine(nLeft, railTop, prevLeft, y1);
						this.graphics.drawLine(nLeft, railBottom, prevLeft, y2);
					}
					this.graphics.drawLine(nLeft, railTop, nLeft, nY);
				}
				if (drawRightRails) {
					if (this.columns[row + 1][6] == 3
							|| this.columns[row + 1][6] == 1) {
						this.graphics.drawLine(nRight, railTop, prevRight, y1);
						this.graphics.drawLine(nRight, railBottom, prevRight, y2);
					}
					this.graphics.drawLine(nRight, railTop, nRight, nY);
				}
				y1 = railTop;
				y2 = railBottom;
			}
			drawLeftRails = this.columns[row][13] == 2;
			drawRightRails = this.columns[row][14] == 2;
			if (drawLeftRails || drawRightRails) {
				int x5 = this.columns[row][8];
				int x6 = this.columns[row][9];
				int x7 = this.columns[row][10];
				int x8 = this.columns[row][11];
				int nGateY = this.columns[row][12];
				// Posts are filled on every fourth track row, or when there is no farther post to
				// wire to. A dark line joins each post's centre to the farther post.
				if (((distance >> 8) / 40 + row & 3) == 0 || gateY == 0) {
					this.graphics.setColor(0xFF9F4F00);
					if (drawLeftRails) {
						this.graphics.fillRect(x5, nGateY, x6 - x5, nY
								- nGateY);
					}
					if (drawRightRails) {
						this.graphics.fillRect(x7, nGateY, x8 - x7, nY
								- nGateY);
					}
				}
				if (gateY != 0) {
					this.graphics.setColor(0xFF0F0F2F);
					if (drawLeftRails) {
						this.graphics.drawLine(x5 + (x6 - x5 >> 1), nGateY, x1
								+ (x2 - x1 >> 1), gateY);
					}
					if (drawRightRails) {
						this.graphics.drawLine(x7 + (x8 - x7 >> 1), nGateY, x3
								+ (x4 - x3 >> 1), gateY);
					}
				}

				x1 = x5;
				x2 = x6;
				x3 = x7;
				x4 = x8;
				gateY = nGateY;
			}

			drawLeftRails = this.columns[row][13] == 7;
			drawRightRails = this.columns[row][14] == 7;
			// Blocks use slots 8 and 9 as y values. The z frame is clipped below blockBottom, and
			// a grey column is drawn beside the road edge.
			if (drawLeftRails || drawRightRails) {
				int areaHeight = nRight - nLeft >> 1;
				int blockTop = this.columns[row][8];
				int blockBottom = this.columns[row][9];
				int midFront = blockTop + (blockBottom - blockTop >> 1);
				int frameIndex = frameIndex(3, row * 40 - (distance >> 8) % 40);
				int frameX = 0;
				for (int k = 0; k < frameIndex; k++) {
					frameX += this.frameWidths[3][k];
				}
				if (drawLeftRails) {
					this.graphics.setClip(0, blockBottom, screenWidth, screenHeight - blockBottom);
					drawClipped(this.zImage, frameX, 0,
							this.frameWidths[3][frameIndex],
							this.zImage.getHeight(), this.graphics, nLeft,
							midFront - (this.zImage.getHeight() >> 1));
					this.graphics.setClip(0, 0, screenWidth, screenHeight);
					this.graphics.setColor(this.palette[7]);
					this.graphics.fillRect(nLeft - (areaHeight >> 4),
							midFront, nLeft - (nLeft - (areaHeight >> 4)),
							nY - midFront);
				}
				if (drawRightRails) {
					this.graphics.setClip(0, blockBottom, screenWidth, screenHeight - blockBottom);
					drawClipped(this.zImage, frameX, 0,
							this.frameWidths[3][frameIndex],
							this.zImage.getHeight(), this.graphics, nRight
									- this.frameWidths[3][frameIndex], midFront
									- (this.zImage.getHeight() >> 1));
					this.graphics.setClip(0, 0, screenWidth, screenHeight);
					this.graphics.setColor(this.palette[7]);
					this.graphics
							.fillRect(nRight, midFront, areaHeight >> 4, nY
									- midFront);
				}
			}
			// The gap banner fills both sides and the top band, then a 16x5 checker whose cell
			// size and position are in 8.8 fixed point, with +128 to round.
			if (this.gapRow == row) {
				this.graphics.setColor(this.palette[7]);
				int gapBottom = this.columns[row][5];
				int gapTop = this.columns[row][7];
				int leftDelta = this.columns[row][8];
				int rightDelta = this.columns[row][9];
				this.graphics.fillRect(leftDelta, gapTop, nLeft
						- leftDelta, nY - gapTop);
				this.graphics.fillRect(nRight, gapTop, rightDelta
						- nRight, nY - gapTop);
				this.graphics.fillRect(leftDelta, gapTop, rightDelta
						- leftDelta, gapBottom - gapTop >> 1);
				int flagWidth = nRight - nLeft - (nRight - nLeft >> 2);
				int cell = 0;
				int cellY = gapTop << 8;
				int miniW = (flagWidth << 8) / 16;
				int miniH = (gapBottom - gapTop << 8) / 5;
				// checkered 16x5 banner across the gap
				for (int r = 0; r < 5; r++) {
					int cellX = nLeft + (nRight - nLeft >> 3) << 8;
					for (int k = 0; k < 16; k++) {
						this.graphics
								.setColor((cell++ & 1) == 0 ? 0xFFFFFFFF : 0xFF000000);
						this.graphics.fillRect(cellX >> 8, cellY >> 8, miniW + 128
								>> 8, miniH + 128 >> 8);
						cellX += miniW;
					}
					// A row has an even count of 16 cells, so without this extra step each row
					// would repeat the colours of the one above; the step shifts the pattern one
					// cell so columns alternate.
					cell++;
					cellY += miniH;
				}
			}
			int barrierType = this.columns[row][18];
			// Barrier 1 stands at the left edge and 2 at the right. Its legs meet a bar that
			// starts at slot 19's y and covers a quarter of the way down to the row's y.
			if (barrierType != 0 && (barrierType == 1 || barrierType == 2)) {
				int nMid = nLeft + (nRight - nLeft >> 1);
				int prevMid = prevLeft + (prevRight - prevLeft >> 1);
				int third = prevMid + (nMid - prevMid >> 1);
				int edgeX = nRight;
				int edgeMid = prevRight + (nRight - prevRight >> 1);
				if (barrierType == 1) {
					edgeX = nLeft;
					edgeMid = prevLeft + (nLeft - prevLeft >> 1);
				}
				int barTop = this.columns[row][19];
				int barBottom = barTop + (nY - barTop >> 2);
				int centerPos = third - (third - nMid >> 1);
				int secondRightAdjust = edgeMid - (edgeMid - edgeX >> 1);

				// The ends are swapped when they come out reversed, so that centerPos is the left
				// end and the stripe width stays positive.
				if (secondRightAdjust < centerPos) {
					int tmp = centerPos;
					centerPos = secondRightAdjust;
					secondRightAdjust = tmp;
					tmp = nMid;
					nMid = edgeX;
					edgeX = tmp;
					tmp = third;
					third = edgeMid;
					edgeMid = tmp;
				}

				this.graphics.setColor(0xFF000000);
				this.graphics.drawLine(nMid, nY, centerPos, barBottom);
				this.graphics.drawLine(third, prevY + (nY - prevY >> 1),
						centerPos, barBottom);
				this.graphics.drawLine(edgeX, nY, secondRightAdjust, barBottom);
				this.graphics.drawLine(edgeMid, prevY + (nY - prevY >> 1),
						secondRightAdjust, barBottom);

				// Twelve stripes alternate red and yellow palette colours. Widths are in 8.8 fixed
				// point, with +1 pixel to close rounding gaps.
				int stripeWidth = (secondRightAdjust - centerPos << 8) / 12;
				for (int i = 0; i < 12; i++) {
					this.graphics.setColor((i & 1) == 0 ? this.palette[1] : this.palette[5]);
					this.graphics.fillRect(centerPos + (stripeWidth * i >> 8), barTop,
							(stripeWidth >> 8) + 1, barBottom - barTop);
				}
			}
			if (this.hasRamp) {
				// Icon codes 4 and 5 use zImage; code 5 alternates between its two anchors on odd
				// and even rows. Code 6 draws zzImage at both road edges on even rows. isBlocked
				// hides any icon that falls outside the opening.
				int entityIcon = this.columns[row][13];
				if (entityIcon != 0) {
					int frameIndex = frameIndex(
							3,
							row * 40 - (distance >> 8) % 40);
					int frameX = 0;
					if (entityIcon == 4 || entityIcon == 5) {
						for (int k = 0; k < frameIndex; k++) {
							frameX += this.frameWidths[3][k];
						}
					} else if (entityIcon == 6) {
						for (int k = 0; k < frameIndex; k++) {
							frameX += this.frameWidths[4][k];
						}
					}
					switch (entityIcon) {
					case 4: {
						int iconX = this.columns[row][8];
						int iconY = this.columns[row][7];
						if (!isBlocked(iconX, iconY, row)) {
							drawClipped(this.zImage, frameX, 0,
									this.frameWidths[3][frameIndex],
									this.zImage.getHeight(), this.graphics, iconX
											- (this.frameWidths[3][frameIndex] >> 1),
									iconY - (this.zImage.getHeight() >> 1));
						}
						break;
					}
					case 5: {
						int iconY = this.columns[row][7];
						int iconX = (globalRow & 1) == 0 ? this.columns[row][8]
								: this.columns[row][9];
						if (!isBlocked(iconX, iconY, row)) {
							drawClipped(
									this.zImage,
									frameX,
									0,
									this.frameWidths[3][frameIndex],
									this.zImage.getHeight(),
									this.graphics,
									iconX
											- (this.frameWidths[3][frameIndex] >> 1),
									iconY - (this.zImage.getHeight() >> 1));
						}
						break;
					}
					case 6:
						if ((globalRow & 1) == 0) {
							if (!isBlocked(this.columns[row][0],
									this.columns[row][12], row)) {
								drawClipped(
										this.zzImage,
										frameX,
										0,
										this.frameWidths[4][frameIndex],
										this.zzImage.getHeight(),
										this.graphics,
										this.columns[row][0]
												- (this.frameWidths[4][frameIndex] >> 1),
										this.columns[row][12]
												- (this.zzImage.getHeight() >> 1));
							}
							if (!isBlocked(this.columns[row][2],
									this.columns[row][12], row)) {
								drawClipped(
										this.zzImage,
										frameX,
										0,
										this.frameWidths[4][frameIndex],
										this.zzImage.getHeight(),
										this.graphics,
										this.columns[row][2]
												- (this.frameWidths[4][frameIndex] >> 1),
										this.columns[row][12]
												- (this.zzImage.getHeight() >> 1));
							}
						}
						break;
					default:
						break;
					}
				}
			}
			// These become the farther edges for the next, nearer row.
			prevLeft = nLeft;
			prevRight = nRight;
			prevY = nY;
			if (!this.hasRacers || this.racersByRow[row] == null) {
				continue;
			}
			for (int i = this.racersByRow[row].size() - 1; i >= 0; i--) {
				int[] racer = (int[]) this.racersByRow[row].elementAt(i);
				int frameIndex = frameIndex(
						2,
						row * 40
								+ (((racer[1] & 0xFFFF) >> 8) * 40 - distance % 10240 >> 8));
				int racerX = racer[2];
				int racerY = racer[3];
				// The player is drawn just before the first racer below screen y 172, so racers
				// nearer than that line overlap the vehicle.
				if (racerY > 172 && !playerDrawn) {
					playerDrawn = true;
					drawPlayer(dashboard);
				}
				// A racer stopped by a marker ([6] negative) is drawn only on even ticks, so it
				// blinks.
				if (racer[6] > 0 || (RaceCanvas.tickCount & 1) == 0) {
					this.graphics.drawImage(this.racerImages[frameIndex],
							racerX, racerY, Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
		}
		// If no racer was below the line, the player is drawn after all rows; signs and HUD then
		// go on top.
		if (!playerDrawn) {
			drawPlayer(dashboard);
		}
		updateSigns(dashboard);
		drawHud(dashboard);
	}

	/**
	 * With countdown at 0, the vehicle is drawn normally. Otherwise the vehicle is hidden and
	 * countdown is run down; reaching 0 restores targetOffset and sets running again. Sparks are
	 * drawn in either case.
	 */
	private void drawPlayer(Dashboard dashboard) {

		if (this.countdown == 0) {
			dashboard.drawVehicle(graphics, screenWidth, screenHeight);
		} else {
			if ((this.countdown -= this.frameTime) <= 0) {
				this.countdown = 0;
				dashboard.position = this.targetOffset;
				dashboard.running = true;
			} else {
				if (this.countdown > 0 && this.countdown < 4608) {
					// During the last 4608 units, the position is interpolated. At countdown 2304
					// the ratio is 128/256, so the vehicle is halfway from targetOffset to
					// startOffset.
					dashboard.position = this.targetOffset
							+ ((this.startOffset - this.targetOffset)
									* ((this.countdown << 8) / 4608) >> 8);
				}
			}
		}

		for (int i = 0; i < 12; i++) {
			if (this.sparks[i][2] > 0) {
				this.graphics.drawImage(this.smogImage, this.sparks[i][0] - 1
						+ RaceCanvas.nextRandomInt() % 3,
						this.sparks[i][1] >> 8, Graphics.HCENTER | Graphics.VCENTER);
				this.sparks[i][2] -= this.frameTime;
				if (this.countdown > 0) {
					// While countdown runs, sparks rise, and a higher index rises faster (i * 256
					// / 6 per frameTime step).
					this.sparks[i][1] -= this.frameTime * ((i << 8) / 6) >> 8;
				}

			}
		}
	}

	/**
	 * True when a point lies beside the peak or end columns on a row past them, or at or below
	 * horizonY on a row past minTopOffset.
	 */
	private boolean isBlocked(int x, int y, int row) {
		if ((x <= this.peakLeft && row > this.peakRow)
				|| (x >= this.peakRight && row > this.endRow)
				|| (y >= this.horizonY && row > this.minTopOffset)) {
			return true;
		}
		return false;
	}

	/**
	 * Picks a sprite frame from depth into the view, in 40-unit rows: larger offsets mean farther
	 * away and higher frame numbers. Kind 1 has four frames, kind 2 seven and kind 3 four; for
	 * example, kind 1 at offset 120 gives frame 2.
	 */
	private int frameIndex(int kind, int offset) {
		switch (kind) {
		case 1:

			if (offset > 180) {
				return 3;
			}
			if (offset > 110) {
				return 2;
			}
			if (offset > 60) {
				return 1;
			}

			return 0;
		case 2:

			if (offset > 140) {
				return 6;
			}
			if (offset > 70) {
				return 5;
			}
			if (offset > 40) {
				return 4;
			}
			if (offset > 24) {
				return 3;
			}
			if (offset > 15) {
				return 2;
			}
			if (offset > 10) {
				return 1;
			}

			return 0;
		case 3:

			if (offset > 140) {
				return 3;
			}
			if (offset > 80) {
				return 2;
			}
			if (offset > 40) {
				return 1;
			}

			return 0;
		}

		return 0;
	}

	/**
	 * Draws the time panel, the progress markers and the place digit. Progress is the track
	 * position in 40-unit rows scaled against (levelData.position - 2) * 40 and clamped.
	 */
	private void drawHud(Dashboard dashboard) {
		this.graphics.drawImage(this.postTimeImage, 0, 0,
				Graphics.TOP | Graphics.LEFT);
		if (this.hasRacers) {

			for (int i = 0; i < 4; i++) {
				// For example, with levelData.position 52 a racer at 1000 units sits at 33 + 78 *
				// 1000 / 2000 = 72.
				int iconX = 33 + 78
						* (this.racers[i][1] * 40 >> 16)
						/ ((this.levelData.position - 2) * 40);

				if (iconX > 109) {
					iconX = 109;
				}
				this.graphics.drawImage(this.arrow2Image, iconX, 16,
						Graphics.TOP | Graphics.LEFT);
			}
			drawClipped(this.posNumImage, (4 - this.place) * 22, 0, 22, 18,
					this.graphics, 5, 7);

			// When place is 0, frame 110 flashes over the digit on even ticks.
			if (this.place == 0
					&& (RaceCanvas.tickCount & 1) == 0) {
				drawClipped(this.posNumImage, 110, 0, 22, 18, this.graphics, 5,
						7);
			}
		} else {
			drawClipped(this.posNumImage, 132, 0, 15, 18, this.graphics, 5, 7);
		}

		int iconX = 32 + 76 * (dashboard.distance >> 8)
				/ ((this.levelData.position - 2) * 40);
		if (iconX > 108) {
			iconX = 108;
		}
		this.graphics.drawImage(this.arrow1Image, iconX, 17,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Speed approaches a limit where the increment reaches zero. For vehicle type 1, racer i
	 * settles at (1400 - 42i) * 32, for example 44800 for racer 0, so higher indices are slower.
	 */
	private void accelerateRacer(Dashboard dashboard, int index) {
		if (dashboard.vehicleType == 1) {
			this.racers[index][4] += ((1400 - index * 42 - (this.racers[index][4] >> 5)) * this.frameTime) >> 8;
		} else if (dashboard.vehicleType == 2) {
			this.racers[index][4] += ((465 - index * 18 - (this.racers[index][4] >> 7)) * this.frameTime) >> 8;
		} else if (dashboard.vehicleType == 3) {
			this.racers[index][4] += ((1243 - index * 56 - (this.racers[index][4] >> 6)) * this.frameTime) >> 8;
		}
	}

	/**
	 * Braking removes a fixed amount per frameTime step for each vehicle type.
	 */
	private void brakeRacer(Dashboard dashboard, int index) {
		if (dashboard.vehicleType == 1) {
			this.racers[index][4] -= (1322 * this.frameTime) >> 8;
		} else if (dashboard.vehicleType == 2) {
			this.racers[index][4] -= (1264 * this.frameTime) >> 8;
		} else if (dashboard.vehicleType == 3) {
			this.racers[index][4] -= (1022 * this.frameTime) >> 8;
		}
	}

	/**
	 * False when the curve is too sharp for the racer's speed. For type 1 at speed 44800, 44800 /
	 * 1300 = 34, so the racer brakes once |curvature| exceeds 26.
	 */
	private boolean isClear(Dashboard dashboard, int index, int curvature) {
		if (dashboard.vehicleType == 1) {

			if (60 - Math.abs(curvature) < this.racers[index][4] / 1300) {
				return false;
			}
		} else if (dashboard.vehicleType == 2) {
			if (62 - Math.abs(curvature) < this.racers[index][4] / 1745) {
				return false;
			}
		} else if (dashboard.vehicleType == 3) {
			if (74 - Math.abs(curvature) < this.racers[index][4] / 1608) {
				return false;
			}
		}
		return true;
	}

	/**
	 * For each racer: read the curve ahead, dodge a marker two rows on, accelerate or brake, step
	 * sideways toward its target, advance, handle crossed markers and contact with the player,
	 * then count it in place if it is ahead.
	 */
	private void moveRacers(Dashboard dashboard) {
		this.place = 0;
		for (int i = 0; i < 4; i++) {
			int factor = this.levelData.sideTiles
					.valueAt(this.racers[i][1] >> 16, false);
			int trackWidth = 3072;
			if (factor == 1) {
				trackWidth = 2048;
			} else if (factor == 5) {
				trackWidth = 1280;
			}
			// The curve is sampled as far ahead as the racer will travel this frame (speed *
			// frameTime >> 21 rows). Gap codes count as straight.
			int track = this.levelData.frontTiles
					.valueAt((this.racers[i][1] >> 16)
							+ (this.racers[i][4] * this.frameTime >> 21), false) - 256;

			if (track == -256 || track == -255) {
				track = 0;
			}

			factor = this.levelData.markers.valueAt((this.racers[i][1] >> 16) + 2,
					false);
			if (factor != 0) {
				// A marker two rows ahead sets the lateral target to a quarter width to the side
				// and doubles the step range to 64..126.
				this.racers[i][5] = factor == 1 ? trackWidth >> 2
						: -trackWidth >> 2;
				this.racers[i][6] = 32 + (RaceCanvas.nextRandomInt() & 0x1F) << 1;
			}

			int oldPos = this.racers[i][1];
			int oldY = this.racers[i][3];
			int oldX = this.racers[i][2];

			if (this.racers[i][6] >= 0) {
				if (isClear(dashboard, i, track)) {
					accelerateRacer(dashboard, i);
				} else {
					brakeRacer(dashboard, i);
				}
			}

			int speed = this.racers[i][6];

			// A stopped racer still moves sideways at rate 64 toward its target.
			if (speed < 0) {
				speed = 64;
			}

			if (this.racers[i][0] < this.racers[i][5]) {
				// Passing the target picks a new one through respawnRacer.
				if ((this.racers[i][0] += speed * this.frameTime >> 8) > this.racers[i][5]) {
					respawnRacer(i, track, trackWidth);
				}
			} else if ((this.racers[i][0] -= speed * this.frameTime >> 8) < this.racers[i][5]) {
				respawnRacer(i, track, trackWidth);
			}

			// Forward progress is speed * frameTime >> 12, converted to 16.16 rows through << 8
			// and / 40.
			this.racers[i][1] += (this.racers[i][4] * this.frameTime >> 12 << 8) / 40;

			if (this.racers[i][6] >= 0) {
				int start = this.racers[i][1] >> 16;
				int end = oldPos >> 16;
				// Every row crossed this frame is checked, so a fast racer cannot skip a marker.
				// When only one row or none was crossed, only the current row is checked.
				int from = end + 1;
				if (start - end <= 1) {
					from = start;
				}
				for (int j = from; j <= start; j++) {

					factor = this.levelData.markers.valueAt(j, false);
					if (factor != 0
							&& overlaps(this.racers[i][0], (this.racers[i][1] >> 8)
									* 40, (oldPos >> 8)
									* 40, factor == 2 ? -trackWidth >> 1
									: trackWidth >> 1, start * 40 << 8, trackWidth,
									2560, 0)) {

						// A hit pins the racer at the end of the row before, with zero speed and
						// -1 as its stopped state.
						this.racers[i][1] = (start << 16) - 1;
						this.racers[i][4] = 0;

						this.racers[i][5] = factor == 2 ? -trackWidth >> 1
								: trackWidth >> 1;
						this.racers[i][6] = -1;
						break;
					}
				}
			}

			if (this.racers[i][6] >= 0) {
				int scaledPos = this.racers[i][1] * 40 >> 8;
				if (oldY > 129 && oldY < 344 && oldX > 63 && oldX < 113) {
					int delta = -((dashboard.distance >> 8) % 40)
							+ ((this.racers[i][1] & 0xFFFF) * 40 >> 16);

					if (delta <= 0) {
						delta = 1;
					}
					int offset = 1280 / delta;
					if (offset <= 0) {
						offset = 1;
					}
					int newY = offset + (screenHeight >> 1);
					// A racer moving down past the line sets the player's speed to 3/4 of the
					// racer's, starts the stall timer and vibrates. Moving up past it nudges the
					// racer and sets its speed to 3/4 of the player's.
					if (oldY <= 172 && newY >= 172) {
						dashboard.speed = this.racers[i][4] - (this.racers[i][4] >> 2);
						dashboard.stallTimer = 2560;
						dashboard.flashStartTime = System.currentTimeMillis();
						RaceCanvas2.vibrate(100);
					}
					if (oldY >= 172 && newY <= 172) {
						this.racers[i][0] -= 10;
						this.racers[i][4] = dashboard.speed - (dashboard.speed >> 2);
					}
				}
				// When position * 41 overflows to a negative value, the position is reset to a
				// fixed value.
				if (this.racers[i][1] * 41 < 0) {
					this.racers[i][1] = 52377648;
				}
			}

			// A racer counts as ahead when its 40-unit position exceeds (distance + 8960) >> 8.
			if (this.racers[i][1] * 40 >> 16 > dashboard.distance + 6400 + 2560 >> 8) {
				this.place++;
			}
		}
	}

	/**
	 * Only when the curve is below 15, this picks a new lateral target at -width + width/4 plus a
	 * random value modulo 1.5 widths, with a new step rate and [7] value.
	 */
	private void respawnRacer(int i, int track, int trackWidth) {
		if (track < 15) {
			this.racers[i][5] = -trackWidth + (trackWidth >> 2)
					+ RaceCanvas.nextRandomInt() % ((trackWidth << 1) - (trackWidth >> 1));
			this.racers[i][6] = 32 + (RaceCanvas.nextRandomInt() & 0x1F);
			this.racers[i][7] = i * (16 + (RaceCanvas.nextRandomInt() & 0xF))
					+ (RaceCanvas.nextRandomInt() & 0x7);
		}
	}

	/**
	 * Adds a sign for each row crossed whose slopes value is above -5, then animates, places and
	 * draws every sign. Rows are measured 25 units ahead of the player.
	 */
	private void updateSigns(Dashboard dashboard) {
		int startRow = ((dashboard.distance >> 8) + 25) / 40;
		int endRow = ((dashboard.prevDistance >> 8) + 25) / 40;
		int from = endRow + 1;
		if (startRow - endRow <= 1) {
			from = startRow;
		}
		for (int j = from; j <= startRow; j++) {
			if (this.levelData.slopes[j] > -5) {
				// A new sign starts above the screen at y -16 pixels (-4096 in 8.8), at the slot
				// after the current signs, 16 pixels apart around the centre.
				this.signs.addElement(new int[] {
						2,
						(screenWidth >> 1)
								- ((this.signs.size() + 1) * 16 >> 1)
								+ (this.signs.size()) * 16 << 8, -4096, this.levelData.slopes[j], j });

				// Lowering the value by 64 drops any value below 59 under the -5 threshold, so the
				// row does not add a second sign.
				this.levelData.slopes[j] -= 64;
			}
		}
		for (int i = 0; i < this.signs.size(); i++) {
			int[] data = (int[]) this.signs.elementAt(i);
			// A sign whose row is more than ten rows behind starts leaving.
			if (startRow > data[4] + 10) {
				data[0] = 3;
			}
			if (data[0] == 2) {

				// A dropping sign falls 2048 per frameTime step until y 30 pixels (7680), then
				// settles.
				if (data[2] < 7680) {
					if ((data[2] += (2048 * this.frameTime >> 8)) > 7680) {
						data[2] = 7680;
						data[0] = 0;
					}
				}
			} else if (data[0] == 3) {

				if ((data[2] -= 2048 * this.frameTime >> 8) < -4096) {
					// A removed sign takes its index down by one, so the next sign is not skipped.
					this.signs.removeElementAt(i--);
					continue;
				}
			} else {
				// Settled signs slide 2 pixels per step toward slots 17 pixels apart, centred on
				// the current count.
				int targetX = (screenWidth >> 1)
						- (this.signs.size() * 17 >> 1) + (i) * 17 << 8;

				if (data[1] < targetX) {
					if ((data[1] += 2 * 256 * this.frameTime >> 8) > targetX) {
						data[1] = targetX;
					}
				} else if (data[1] > targetX) {
					if ((data[1] -= 2 * 256 * this.frameTime >> 8) < targetX) {
						data[1] = targetX;
					}
				}
			}
			// The frame is (data[3] + 2) * 16 in the 16-pixel sign strip.
			drawClipped(this.signImage, (data[3] + 2) * 16, 0, 16, 16,
					this.graphics, data[1] >> 8, data[2] >> 8);
		}
	}

	/**
	 * Checks every row crossed since the last frame against each hazard in order. It returns after
	 * the first crash or clamp, so later checks wait for the next call. Lateral position here is
	 * -dashboard.position.
	 */
	public void checkObstacles(Dashboard dashboard) {
		int startRow = ((dashboard.distance >> 8) + 25) / 40;
		int endRow = ((dashboard.prevDistance >> 8) + 25) / 40;
		int from = endRow + 1;
		if (startRow - endRow <= 1) {
			from = startRow;
		}
		for (int r = from; r <= startRow; r++) {

			int roadType = this.levelData.sideTiles.valueAt(r, false);
			int width = 3072;
			if (roadType == 1) {
				width = 2048;
			} else if (roadType == 5) {
				width = 1280;
			}
			int currentHeight = this.levelData.heights.valueAt(r, false);
			int previousHeight = this.levelData.heights.valueAt(r - 1, false);
			int nextHeight = this.levelData.heights.valueAt(r + 1, false);

			// crashDistance puts the player just short of the row's depth, after the 6400
			// look-ahead used by overlaps.
			int crashDistance = (startRow * 40 << 8) - 6400 - 1;

			// Entering a heights run more than width - 384 off centre while running squashes the
			// vehicle: the crash also zeroes speed.
			if ((-dashboard.position < -(width - 384) || -dashboard.position > width - 384)
					&& dashboard.running && currentHeight != 0 && previousHeight == 0) {
				startCrash(dashboard, 0, crashDistance, true);
				return;
			}

			int marker = this.levelData.markers.valueAt(r, false);
			// Markers are tested as a full-width box on the side opposite to the one the crash
			// then sends the vehicle to (±1536).
			if (marker != 0
					&& collides(dashboard, marker == 2 ? width >> 1 : -width >> 1,
							startRow * 40 << 8, width, 2560)) {
				startCrash(dashboard, marker == 1 ? -1536 : 1536, crashDistance, false);
				return;
			}

			int edgeType = (this.levelData.colours.valueAt(r, false) & 0xF0000) >> 16;
			if (edgeType != 0) {
				boolean left = false;
				boolean right = false;
				// Posts are tested every fourth row at lateral ±4272, 312 wide and 1280 deep.
				if (edgeType <= 3) {
					if ((r & 3) == 0) {
						if (edgeType == 3) {
							right = true;
							left = true;
						} else if (edgeType == 2) {
							right = true;
						} else if (edgeType == 1) {
							left = true;
						}
						if (left && collides(dashboard, -4272, startRow * 40 << 8, 312, 1280)) {
							startCrash(dashboard, 0, crashDistance, false);
							return;
						}
						if (right && collides(dashboard, 4272, startRow * 40 << 8, 312, 1280)) {
							startCrash(dashboard, 0, crashDistance, false);
							return;
						}
					}
				} else if (edgeType <= 6 && (r & 1) == 0) {
					// Blocks are tested on even rows just outside the road edge, 312 wide.
					if (edgeType - 3 == 3 && (r & 1) == 0) {
						right = true;
						left = true;
					} else if (edgeType - 3 == 2) {
						right = true;
					} else if (edgeType - 3 == 1) {
						left = true;
					}
					if (left && collides(dashboard, -width - 312, startRow * 40 << 8, 312, 1280)) {
						startCrash(dashboard, 0, crashDistance, false);
						return;
					}
					if (right && collides(dashboard, width, startRow * 40 << 8, 312, 1280)) {
						startCrash(dashboard, 0, crashDistance, false);
						return;
					}
				}
			}
			int types = this.levelData.types.valueAt(r, false);

			// Inside a heights run, the vehicle is clamped to within width - 384 of the centre,
			// with a shake.
			if (currentHeight != 0 && nextHeight != 0) {
				if (-dashboard.position < -(width - 384)) {
					dashboard.position = width - 384 - 1;
					dashboard.applyShake(-2);
					return;
				}
				if (-dashboard.position > width - 384) {
					dashboard.position = -width + 384 + 1;
					dashboard.applyShake(2);
					return;
				}
			}

			// Walls sit at lateral ±width with a band of 384 on each side. The branches, tried in
			// order, compare the last and current positions and set the vehicle one unit outside
			// the band, on the outer side or the road side, with a shake.
			int wallType = (this.levelData.widths.valueAt(r, false) & 0xF0000) >> 16;
			if (wallType != 0) {
				boolean left = false;
				boolean right = false;
				if (wallType == 3) {
					right = true;
					left = true;
				} else if (wallType == 1) {
					left = true;
				} else if (wallType == 2) {
					right = true;
				}
				if (left) {
					if (-dashboard.lastPosition <= -(width - 384)
							&& -dashboard.position >= -(width + 384)) {
						dashboard.position = width + 384 + 1;
						dashboard.applyShake(2);
					} else if (-dashboard.lastPosition >= -(width + 384)
							&& -dashboard.position <= -(width - 384)) {
						dashboard.position = width - 384 - 1;
						dashboard.applyShake(-2);
					} else if (-dashboard.position < -(width - 384)
							&& -dashboard.position > -(width + 384)) {
						if (-dashboard.position < -width) {
							dashboard.position = width + 384 + 1;
							dashboard.applyShake(2);
						} else if (-dashboard.position > -width) {
							dashboard.position = width - 384 - 1;
							dashboard.applyShake(-2);
						}
					}
				}
				if (right) {
					if (-dashboard.lastPosition >= width - 384
							&& -dashboard.position <= width + 384) {
						dashboard.position = -(width + 384 + 1);
						dashboard.applyShake(-2);
					} else if (-dashboard.lastPosition <= width + 384
							&& -dashboard.position >= width - 384) {
						dashboard.position = -(width - 384 - 1);
						dashboard.applyShake(2);
					} else if (-dashboard.position > width - 384
							&& -dashboard.position < width + 384) {
						if (-dashboard.position > width) {
							dashboard.position = -(width + 384 + 1);
							dashboard.applyShake(-2);
						} else if (-dashboard.position < width) {
							dashboard.position = -(width - 384 - 1);
							dashboard.applyShake(2);
						}
					}
				}
			}

			// Driving past a type-64 edge when no countdown is running crashes 1280 units further
			// on.
			if (countdown == 0
					&& ((-dashboard.position < -width && (types & 0xFF00) >> 8 == 64)
							|| (-dashboard.position > width && (types & 0xFF) == 64))) {
				startCrash(dashboard, 0, crashDistance + 1280, false);
				return;
			}

			Vector spawns = this.levelData.spawnsAt(r, false);
			for (int j = 0; j < spawns.size(); j++) {

				int[] item = (int[]) spawns.elementAt(j);
				// Spawned items are 768-unit boxes; the crash distance puts the player short of
				// the item's depth.
				if (collides(dashboard, item[0], item[1] << 8, 768, 768)) {
					startCrash(dashboard, 0, (item[1] << 8) - 6400 - 768 - 1, false);
					return;
				}
			}
			// Off the road, six sparks are reseeded as they die out; speed above 7680 is cut by
			// 256 with a short stall, and the device vibrates.
			if ((-dashboard.position < -width || -dashboard.position > width)
					&& countdown == 0) {

				for (int i = 0; i < 6; i++) {
					if (this.sparks[i][2] <= 0) {

						this.sparks[i][0] = (screenWidth >> 1) - 4
								+ (RaceCanvas.nextRandomInt() & 7);
						this.sparks[i][1] = screenHeight - 14
								+ (RaceCanvas.nextRandomInt() & 0xF) << 8;
						this.sparks[i][2] = 6 + (i << 1) << 8;
					}
				}
				if (dashboard.speed > 7680) {
					dashboard.stallTimer = 256;
					dashboard.speed -= 256;
				}
				RaceCanvas2.vibrate(50);
			}
		}
	}

	/**
	 * Tests the player with the 6400 look-ahead.
	 */
	private boolean collides(Dashboard dashboard, int x, int depth, int trackWidth,
			int damp) {
		return overlaps(dashboard.position, dashboard.distance,
				dashboard.prevDistance, x, depth, trackWidth, damp, 6400);
	}

	/**
	 * The depth test passes when depth - 5120 was crossed between prevDistance and distance, or
	 * when depth lies within damp of distance + lookAhead. For example, distance 10000 looks at
	 * 16400, and depth 16000 is 400 away, inside a damp of 2560. The lateral test widens the
	 * object by 192 on each side.
	 */
	private boolean overlaps(int position, int distance, int prevDistance, int x,
			int depth, int trackWidth, int damp, int lookAhead) {

		int test = depth - (distance + lookAhead);
		if (test < 0) {
			test = -test;
		}
		if (prevDistance + 5120 <= depth && distance + 5120 >= depth || test < damp) {
			int padding = 192;
			if (-position + padding > x - (trackWidth >> 1)
					&& -position - padding < x + (trackWidth >> 1)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ignored while not running unless it is a squash. Sets countdown to 9216, which hides the
	 * vehicle, and stores the slide from the current position to posTo.
	 */
	private void startCrash(Dashboard dashboard, int posTo, int dist, boolean squashMe) {
		if (!dashboard.running && !squashMe) {
			return;
		}
		if (dashboard.running) {
			dashboard.distance = dist;
		}
		if (squashMe) {
			dashboard.speed = 0;
		}
		dashboard.applyShake(0);
		this.countdown = 9216;
		this.startOffset = dashboard.position;
		this.targetOffset = posTo;
		if (dashboard.running) {
			for (int i = 0; i < 12; i++) {

				this.sparks[i][0] = (screenWidth >> 1) - 4
						+ (RaceCanvas.nextRandomInt() & 7);
				this.sparks[i][1] = screenHeight - 35
						+ RaceCanvas.nextRandomInt() % 40 << 8;
				// Spark lives are staggered as 2304 + 9216 * i / 40, so spark 0 lasts 2304 units
				// and spark 11 lasts 4838.
				this.sparks[i][2] = (this.countdown >> 2)
						+ ((this.countdown * i) >> 2) / 10;
			}
		}
		dashboard.running = false;
		RaceCanvas2.vibrate(500);
	}

	/**
	 * Draws a source rectangle with its off-screen left and top trimmed away, and returns when
	 * nothing remains. For example, tX -5 with width 22 starts the source 5 pixels later, with
	 * width 17, at x 0.
	 */
	public static void drawClipped(Image img, int x, int y, int width,
			int height, Graphics graphics, int tX, int tY) {
		if (tY + height <= 0 || tY >= screenHeight) {
			return;
		}
		if (tX < 0) {
			x -= tX;
			width += tX;
			tX = 0;
		} else if (tX > screenWidth) {
			return;
		} else if (tX + width > screenWidth) {
			width -= tX + width - screenWidth;
			if (width <= 0) {
				return;
			}
		}
		if (tY < 0) {
			y -= tY;
			height += tY;
			tY = 0;
		} else if (height > screenHeight) {
			height = screenHeight;
		}
		RaceCanvas2.drawImageClipped(img, x, y, width, height, graphics, tX,
				tY);
	}
}
