/*
 * Simulates one vehicle's speed, sideways position, steering and distance in fixed-point integers,
 * then draws its sprite, speed digits, gauge and race timer. accelerate, brake and steer use the
 * frameDelta stored by setFrameDelta, so it must be set before them each frame. update then moves
 * position and distance, calls the road's obstacle check with this object, recentres steering when
 * no steer input came, and clears the per-frame flags. crashed is static and is shared by every
 * instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Dashboard {
    private Image vehicleImage, spriteImage, timeFontImage;

    public int steerAngle;
    private int shakeLevel;
    public int vehicleType;
    private int frameDelta;
    public boolean steerChanged;
    private boolean boosting;
    private boolean braking;
    private boolean wasBraking;

    public boolean running;
    public int stallTimer;

    public int speed;
    public int position;
    public int distance;
    public int lastPosition;
    public int prevDistance;

    public static boolean crashed = false;
    public long flashStartTime = 0;

    /**
     * Five (x, width) pairs per vehicle type 1 to 3, one pair per steering frame; drawVehicle
     * reads index (vehicleType - 1) * 10 + row * 2.
     */
    private final int[] spriteCoords = new int[]{0, 51, 51, 41, 92, 37, 129, 41, 170, 51, 0, 54, 54, 50, 104, 51, 155, 50, 206, 54, 0, 62, 62, 43, 105, 36, 141, 43, 184, 62};

    public Dashboard(int type) {
        this.vehicleType = type;
        vehicleImage = RaceCanvas2.loadImage("b" + type);
        spriteImage = RaceCanvas2.loadImage("sp");
        timeFontImage = RaceCanvas2.loadImage("info-timefont");
        reset();
    }

    public void reset() {
        distance = 0;
        position = 0;
        prevDistance = 0;
        lastPosition = 0;
        speed = 0;
        running = true;
        stallTimer = 0;
        steerAngle = 0;
        steerChanged = false;
        shakeLevel = 0;
        // Because crashed is static, resetting any one instance clears it for all of them.
        crashed = false;
    }
    public void clearVehicle() {
        vehicleImage = null;
    }

    public void setFrameDelta(int dt) {
        frameDelta = dt;
    }

    public void accelerate() {
        // While stallTimer is positive, accelerate only counts it down by frameDelta, stopping at
        // 0, and adds no speed.
        if (stallTimer > 0) {
            stallTimer -= frameDelta;
            if (stallTimer < 0) stallTimer = 0;
            return;
        }
        boosting = true;
        switch (vehicleType) {
            // The gain falls as speed rises: for type 1 with frameDelta 64 it is 864 * 64 >> 8 =
            // 216 at speed 0, but (864 - 400) * 64 >> 8 = 116 at speed 25600.
            case 1:  speed += (864 - (speed >> 6)) * frameDelta >> 8; break;
            case 2:  speed += (480 - (speed >> 7)) * frameDelta >> 8; break;
            case 3:  speed += (1274 - (speed >> 6)) * frameDelta >> 8; break;
        }
    }

    public void brake() {
        braking = true;
        switch (vehicleType) {
            case 1:  speed -= 1322 * frameDelta >> 8; break;
            case 2:  speed -= 1264 * frameDelta >> 8; break;
            case 3:  speed -= 1022 * frameDelta >> 8; break;
        }
        if (speed < 0) speed = 0;
    }

    public void steer(int dir) {
        if (dir == 1) {
            // Turning further out from centre uses rate 864, so frameDelta 64 adds 432; the angle
            // is held within plus or minus 0x1E00.
            steerAngle += steerRate(steerAngle >= 0) * frameDelta >> 7;
            if (steerAngle > 0x1E00) steerAngle = 0x1E00;
            // Setting this flag makes update skip its auto-centering for this frame.
            steerChanged = true;
        }
        if (dir == 2) {
            steerAngle -= steerRate(steerAngle <= 0) * frameDelta >> 7;
            if (steerAngle < -0x1E00) steerAngle = -0x1E00;
            steerChanged = true;
        }
    }

    // slower rate while turning further away from center, faster otherwise
    private int steerRate(boolean awayFromCenter) {
        return awayFromCenter ? 864 : 1280;
    }

    private int ratioFor(int type) {
        if (type == 0) return 850;
        if (type == 1) return 26;
        return 0;
    }

    /**
     * dir << 8 gives a shake of -256 for dir -1, and update brings it back to 0 by frameDelta per
     * frame.
     */
    public void applyShake(int dir) {
        shakeLevel = dir << 8;
        // Steering is zeroed when dir is 0 or points against the current steering sign.
        if (dir == 0 || (dir < 0 && steerAngle > 0) || (dir > 0 && steerAngle < 0)) {
            steerChanged = false;
            steerAngle = 0;
        }
        speed -= speed >> 3;
        if (RaceCanvas2.settings[1] != 0) {
            RaceCanvas2.vibrate(100);
        }
    }

    /** @return 1 = race over, 0 = still going */
    public int update(RoadRenderer road) {
        int result = 0;
        lastPosition = position;

        // While running, the road's lateralOffset pushes the vehicle sideways in proportion to
        // speed.
        if (running) position += (road.lateralOffset * ratioFor(0) * (speed >> 10) >> 2) * frameDelta >> 18;

        if (steerAngle != 0) {
            int shift = 8;
            // When lastPosition is more than 0xC80 from 0 in either direction, the shift drops to
            // 7, which doubles the steering movement.
            if (-lastPosition > 0xC80 || -lastPosition < -0xC80) shift = 7;

            if (steerAngle < 0x5A00) {
                // Example: steerAngle 7680 / 26 = 295, and 295 * 64 >> 8 = 73 units of movement.
                position += steerAngle / ratioFor(1) * frameDelta >> shift;
            } else {
                position -= (0x16800 - steerAngle) / ratioFor(1) * frameDelta >> shift;
            }
        }

        // position is kept within plus or minus 0x1400, and hitting either edge also brakes.
        if (-position < -0x1400) {
            position = 0x1400;
            brake();
        } else if (-position > 0x1400) {
            position = -0x1400;
            brake();
        }

        // Once the race is over, speed loses one sixteenth each update, whatever frameDelta is.
        if (!running) speed -= speed >> 4;

        if (shakeLevel < 0) {
            shakeLevel += frameDelta;
            if (shakeLevel > 0) shakeLevel = 0;
        } else if (shakeLevel > 0) {
            shakeLevel -= frameDelta;
            if (shakeLevel < 0) shakeLevel = 0;
        }

        // Previous distance and position are stored before checkObstacles runs, so the check can
        // see both the old and the new values.
        prevDistance = distance;
        distance += (speed >> 4) * frameDelta >> 8;
        road.checkObstacles(this);

        // With no steer input this frame, steerAngle returns toward 0 at 1280 * frameDelta >> 8,
        // without passing 0.
        if (!steerChanged) {
            if (steerAngle > 0) {
                steerAngle -= steerRate(false) * frameDelta >> 8;
                if (steerAngle < 0) steerAngle = 0;
            } else if (steerAngle < 0) {
                steerAngle += steerRate(false) * frameDelta >> 8;
                if (steerAngle > 0) steerAngle = 0;
            }
        } else {
            steerChanged = false;
        }

        // After the finish threshold is passed, brake runs every update, and crashed is set only
        // once speed reaches 0.
        if ((distance >> 8) / 40 > road.levelData.position - 2) {
            brake();
            if (speed == 0) crashed = true;
            running = false;
            result = 1;
        }

        // The current brake state is saved before the per-frame flags are cleared for the next
        // frame.
        wasBraking = braking;
        braking = false;
        boosting = false;
        return result;
    }

    public void drawVehicle(Graphics g, int cx, int bottomY) {
        // Example: 7680 / 15 = 512, and 512 >> 8 = 2, full right lean; for 500 ms after
        // flashStartTime the frame swings with the clock.
        int level = (steerAngle / 15) >> 8;
        if (System.currentTimeMillis() - flashStartTime < 500) {
            level = ((int) System.currentTimeMillis() >> 7) % 3 - 1;
        }
        if (level < -2) level = -2;
        else if (level > 2) level = 2;

        level += 2;
        // level runs 0 to 4 after the shift, and the row order is reversed so that level 4 uses
        // row 0.
        int row = 4 - level;
        // This holds the width entry of the pair; the vehicle is centred at cx >> 1.
        int srcX = spriteCoords[(vehicleType - 1) * 10 + row * 2 + 1];

        RaceCanvas2.drawImageClipped(vehicleImage,
            spriteCoords[(vehicleType - 1) * 10 + row * 2], 0,
            srcX, vehicleImage.getHeight(),
            g, (cx >> 1) - (srcX >> 1), bottomY - 1 - vehicleImage.getHeight());

        if (shakeLevel != 0) {
            int dirSign = shakeLevel < 0 ? -1 : 1;
            // The shake sprite cycles three 16-pixel frames and sits 10 pixels to the side of the
            // shake direction.
            RoadRenderer.drawClipped(spriteImage,
                (RaceCanvas.tickCount % 3 << 4), 0, 16, 16,
                g, (cx >> 1) + (dirSign * 10) - 8, bottomY - 10 - 8);
        }
    }

    public void drawReadout(Graphics g, int right, int bottom, int timeMs) {
        int maxSpeed = 225;
        if (vehicleType == 2) maxSpeed = 250;
        else if (vehicleType == 3) maxSpeed = 340;

        StringBuffer sb = new StringBuffer();
        // Three zero-padded digits of speed >> 8, so speed 4608 shows as "018".
        sb.append((speed >> 8) / 100);
        sb.append((speed >> 8) / 10 % 10);
        sb.append((speed >> 8) % 10);

        g.setColor(0);
        // A black copy offset by one pixel gives the white digits a shadow.
        g.drawString(sb.toString(), right - 1, vehicleType == 2 ? bottom - 18 : bottom - 26, Graphics.BOTTOM | Graphics.RIGHT);
        g.setColor(0xFFFFFFFF);
        g.drawString(sb.toString(), right - 2, vehicleType == 2 ? bottom - 19 : bottom - 27, Graphics.BOTTOM | Graphics.RIGHT);

        if (vehicleType == 2) {
            g.setColor(0xD0000000);
            g.fillArc(right - 48, bottom - 16, 48, 32, 0, 360);
            g.setColor(0xFF8FCFDF);
            g.drawArc(right - 47, bottom - 15, 45, 30, 0, 360);
            g.setColor(0xFF2F6FAF);
            g.drawArc(right - 46, bottom - 14, 43, 28, 0, 360);
        } else {
            g.setColor(0xD0000000);
            g.fillArc(right - 24, bottom - 24, 48, 48, 270, 360);
            g.setColor(0xFF8FCFDF);
            g.drawArc(right - 23, bottom - 23, 46, 46, 270, 360);
            g.setColor(0xFF2F6FAF);
            g.drawArc(right - 22, bottom - 22, 44, 44, 270, 360);
        }

        g.setColor(0xFFFFA700);
        if (vehicleType != 2) {
            // Example for type 1: speed 57600 * 90 / 225 = 23040, and 23040 >> 8 = 90 degrees of
            // needle; the needle is 20 pixels long.
            int idx = (speed * 90 / maxSpeed) >> 8;
            g.drawLine(right - 2, bottom - 2,
                right - (SineTable.sine[idx % 360] * 20 >> 16),
                bottom - (SineTable.cosine[idx % 360] * 20 >> 16));
        } else {
            // Type 2 sweeps 180 degrees across an ellipse, so the vertical reach is 12 rather than
            // 20.
            int idx = (speed * 180 / maxSpeed) >> 8;
            g.drawLine(right - 26, bottom - 2,
                right - 26 - (SineTable.sine[idx % 360] * 20 >> 16),
                bottom - 2 - (SineTable.cosine[idx % 360] * 12 >> 16));
        }

        // Glyph indexes into the time font, where 10 and 11 are separators handled in the loop;
        // timeMs 83450 gives 0 1 : 2 3 . 4 5.
        int[] digits = new int[8];
        digits[0] = 0;

        // minutes
        digits[1] = timeMs / 60000;
        digits[2] = 10;
        digits[3] = timeMs / 1000 % 60 / 10;
        digits[4] = timeMs / 1000 % 10;
        digits[5] = 11;
        digits[6] = timeMs / 10 % 100 / 10;
        digits[7] = timeMs / 10 % 10;

        // Glyphs sit 9 pixels apart in the font; each is drawn w + 2 wide and the cursor moves w,
        // which is 7, or 3 for a separator.
        int px = 122;
        for (int i = 0; i < digits.length; i++) {
            int srcX = digits[i] * 9;
            int w = 7;
            if (i == 2) { srcX = 10 * 9; w = 3; }
            else if (i == 5) { srcX = 95; w = 3; }
            RoadRenderer.drawClipped(timeFontImage, srcX, 0, w + 2, 11, g, px, 14);
            px += w;
        }
    }
}
