/*
 * Runs a level-based game on a 176 by 208 canvas. A balloon and basket cross the screen in passes,
 * each pass a step lower, and drop sand bags that push buildings into the ground; the level is
 * complete once no building is left. All state is held in static fields shared by the tick method
 * run, paint and keyPressed. run reschedules itself through the display's callSerially about every
 * 25 ms and returns early on the paused and congratulation screens. writeState and loadState
 * handle the same fields in the same order, so a new field must go into both at the same position.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Extends Canvas and implements Runnable so the same instance can draw, take keys and be passed to
 * callSerially as the tick task. All of its fields are static, so game state lasts across new
 * instances of the canvas.
 */
final class FlyberCanvas extends Canvas implements Runnable {
    /**
     * Number of building slots. The static initializer assigns it before it sizes every per-slot
     * array from it, so it must stay first there.
     */
    private static int slotCount;
    /**
     * Indices into resources.pieces from which resetLevel picks each slot's building sprite at
     * random.
     */
    private static int[] buildingSpriteIds; // building sprite ids
    /**
     * Pixel widths per glyph, in five rows of 13 entries. The last row holds seven real widths and
     * is padded with zeros.
     */
    final static int glyphWidths[][] = {
        {7, 7, 7, 7, 7, 7, 7, 7, 4, 7, 7, 6, 10},
        {7, 7, 7, 7, 7, 7, 7, 7, 7, 10, 7, 7, 7},
        {4, 7, 10, 7, 8, 4, 7, 4, 6, 4, 4, 7, 7},
        {7, 7, 10, 7, 5, 7, 7, 7, 7, 7, 7, 7, 7},
        {9, 8, 8, 9, 8, 9, 9, 0, 0, 0, 0, 0, 0}
    };
    /**
     * Pixel widths of the ten digits, indexed by digit value.
     */
    final static int digitWidths[] = {7, 5, 7, 7, 7, 7, 7, 7, 7, 7};

    /**
     * Screen mode: 0 just created, 1 playing, 2 tutorial page, 3 paused, 4 level failed, 5 level
     * complete, 6 congratulation screen, 7 end image. Ticks, painting and keys all branch on it.
     */
    private static int screenState;
    static int score;
    /**
     * Runs 1 to 15 while playing. After the last level it reaches 16, which saveState treats as
     * having no game to resume.
     */
    static int level;
    private static long accelTime;
    /**
     * Time in ms of the last crash animation step. A collision sets it to 0, so the first step
     * runs on the very next tick.
     */
    private static long crashTime;
    private static long windTime;
    /**
     * Once true, this pass stops the balloon from wrapping, turns off collision checks and freezes
     * the effect countdown.
     */
    private static boolean crashed;
    /**
     * Crash effect frame. -1 means none, 0 to 2 are drawn around the basket, and 3 ends the
     * effect.
     */
    private static int crashFrame;
    /**
     * Column of the four-frame balloon sheet that is drawn. It only advances, up to 3, during the
     * crash animation.
     */
    private static int balloonFrame;
    private static int balloonX;           // balloon screen X
    private static int balloonY;           // balloon current Y
    private static int direction;          // horizontal balloon speed, sign gives the direction
    private static int balloonVy;          // vertical balloon speed
    /**
     * Counts ticks. When it reaches 0, the vertical drift of the balloon, the basket and the held
     * bags is set back to 0.
     */
    private static long effectTimer;        // bonus effect countdown
    private static int basketX;            // basket screen X
    private static int basketY;
    private static int basketVx;           // horizontal basket speed
    private static int basketVy;           // vertical basket speed
    /**
     * A null entry marks an empty or sunk slot. The number of non-null entries decides when the
     * level is complete.
     */
    private static SpriteFrame[] slotItems; // building sprite per slot
    /**
     * -1 marks an empty slot. This index, not the sprite, is what gets saved, and loadState
     * rebuilds slotItems from it.
     */
    private static int[] slotSpriteIndex;   // building sprite ids per slot
    private static int[] slotX;            // slot screen X
    private static int[] slotY;            // slot screen Y
    /**
     * A landing bag sets it to 5, or to 12 for a heavy bag. While it is above 0, each tick moves
     * the building 1 px down and adds 1 point.
     */
    private static int[] slotCooldown;      // remaining sink steps after a bag hit, -1 = none
    /**
     * The state also selects the row of the nine-row bag sheet that paint draws, so bursting
     * frames are rows 4 to 8.
     */
    private static int[] bagState;          // [9] -1=free, 0-1=held, 2-3=falling, 4-8=bursting
    private static boolean[] bagHeavy;      // [9]
    private static int[] bagX;             // [9]
    private static int[] bagY;             // [9]
    private static int[] bagVx;             // [9] - horizontal velocity
    private static int[] bagVy;             // [9] - vertical velocity
    /**
     * 0 marks a held bag that has not been released yet, which key 5 requires. Otherwise it holds
     * the ms time of the bag's last animation step.
     */
    private static long[] bagTime;           // [9]
    private static int[] bagBounce;         // [9] - release animation step, -1=idle
    /**
     * While set, the bag's Y follows the top of that slot each tick, so it sinks with the building
     * and disappears with it.
     */
    private static int[] bagTarget;         // [9] - slot the bag landed on
    /**
     * Falls back to 2 when bagModeTimer runs out.
     */
    private static int bagMode;            // number of bags in the basket (2 or 3)
    /**
     * Counts ticks, from 240 set by the three-bag bonus.
     */
    private static long bagModeTimer;
    /**
     * Indices into the nine-entry bag pool, -1 when that basket position is empty. Bags referenced
     * here are the ones moveBalloon, speedUp and slowDown move together with the basket.
     */
    private static int bagSlotA;           // first bag slot index
    private static int bagSlotC;           // third bag slot index
    private static int bagSlotB;           // second bag slot index
    private static long heavyTimer;         // heavy bags countdown
    private static long allBagsTimer;       // fly-all countdown
    /**
     * Bonus marker per slot, or null. Its fields are reused: columns holds the bonus piece id,
     * rows the remaining lifetime in ticks, padding the animation frame, leftInset a second 0 to 7
     * counter, and topInset a tick delay between frames.
     */
    private static SpriteFrame[] bonusSprites; // bonus sprite per slot
    /**
     * Time in ms of the last random bonus spawn check, compared with a 5000 ms interval.
     */
    private static long lastBonusSpawn;
    private static boolean recordDirty;
    /**
     * Loaded from the resource "/e.png" only when the game moves to state 7, and set back to null
     * when that screen is left.
     */
    private static Image endImage;

    private static SpriteFrame balloonSprite;
    /**
     * The balloon sheet holds four frames side by side, so the frame width is a quarter of its
     * width.
     */
    private static int balloonFrameW;
    private static int balloonH;
    private static SpriteFrame basketSprite;
    /**
     * The basket sheet holds two frames side by side, and paint only ever shows the first.
     */
    private static int basketFrameW;
    private static int basketH;
    private static SpriteFrame bagSprite;
    private static int bagW;
    /**
     * The bag sheet holds nine frames stacked vertically, one per bagState value from 0 to 8.
     */
    private static int bagFrameH;
    /**
     * Crash effect sheet with three frames side by side, shown while crashFrame is 0 to 2.
     */
    private static SpriteFrame crashSprite;

    static {
        // Sets the starting values. crashFrame -1 keeps the crash effect hidden, all timers start
        // at zero, and the slot and bag arrays get their fixed sizes of slotCount and 9.
        buildingSpriteIds = new int[]{7, 8, 6};
        accelTime = 0L;
        crashTime = 0L;
        windTime = 0L;
        crashFrame = -1;
        effectTimer = 0L;
        bagModeTimer = 0L;
        heavyTimer = 0L;
        allBagsTimer = 0L;
        lastBonusSpawn = 0L;
        recordDirty = false;
        endImage = null;
        slotCount = 7;
        slotSpriteIndex = new int[slotCount];
        slotItems = new SpriteFrame[slotCount];
        slotX = new int[slotCount];
        slotY = new int[slotCount];
        slotCooldown = new int[slotCount];
        bagState = new int[9];
        bagHeavy = new boolean[9];
        bagX = new int[9];
        bagY = new int[9];
        bagVx = new int[9];
        bagVy = new int[9];
        bagTime = new long[9];
        bagBounce = new int[9];
        bagTarget = new int[9];
        bonusSprites = new SpriteFrame[slotCount];
    }

    // Draws the two bottom-bar buttons on a dismissal screen (level complete/failed).
    // Left button at x=2, right button anchored to screen right minus its width.
    // Left label and right labels are drawn centered within their button bounds.
    static void drawLevelButtons(Graphics graphics, String leftLabel, String rightLabel) {
        // For example, a 60 px wide button with a 40 px wide label puts the label at x = 2 + (60 -
        // 40) / 2 = 12.
        if (leftLabel != null) {
            Image leftBtn  = BrowserMidlet.resources.getImage(17);
            int leftW      = leftBtn.getWidth();
            int leftH      = leftBtn.getHeight();
            int leftBtnX   = 2;
            int leftBtnY   = 208 - leftH;
            // The clip is reset first because paint leaves it narrowed to the last sprite it drew.
            // Otherwise the button could be cut off.
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(leftBtn, leftBtnX, leftBtnY, Graphics.TOP | Graphics.LEFT);
            BrowserMidlet.drawText(leftLabel, leftBtnX + (leftW - BrowserMidlet.measureText(leftLabel)) / 2, 195, graphics);
        }
        // The right button is always drawn. Its X keeps a 2 px margin from the right edge,
        // mirroring the left button.
        Image rightBtn = BrowserMidlet.resources.getImage(18);
        int rightW     = rightBtn.getWidth();
        int rightH     = rightBtn.getHeight();
        int rightBtnX  = 176 - rightW - 2;
        int rightBtnY  = 208 - rightH;
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(rightBtn, rightBtnX, rightBtnY, Graphics.TOP | Graphics.LEFT);
        // Both labels use the fixed baseline y = 195, whatever the button height.
        BrowserMidlet.drawText(rightLabel, rightBtnX + (rightW - BrowserMidlet.measureText(rightLabel)) / 2, 195, graphics);
    }

    /**
     * Writes the whole game state as a flat sequence of fixed-size values. loadState reads them
     * back in exactly this order, so the two methods must change together.
     */
    private static void writeState(DataOutputStream out) throws IOException {
        out.writeInt(level);
        out.writeInt(score);
        out.writeLong(accelTime);
        out.writeLong(crashTime);
        out.writeLong(windTime);
        out.writeBoolean(crashed);
        out.writeInt(crashFrame);
        out.writeInt(balloonFrame);
        out.writeInt(balloonX);
        out.writeInt(balloonY);
        out.writeInt(direction);
        out.writeInt(balloonVy);
        out.writeLong(effectTimer);
        out.writeInt(basketX);
        out.writeInt(basketY);
        out.writeInt(basketVx);
        out.writeInt(basketVy);
        for (int i = 0; i < slotCount; i++) {
            out.writeInt(slotSpriteIndex[i]);
            out.writeInt(slotX[i]);
            out.writeInt(slotY[i]);
            out.writeInt(slotCooldown[i]);
            // A bonus marker is written as four ints: piece id, lifetime, counter and delay. An
            // absent one is written as a single -1. loadState reads the first int and only reads
            // the other three when it is not -1.
            if (bonusSprites[i] != null) {
                out.writeInt(bonusSprites[i].columns);
                out.writeInt(bonusSprites[i].rows);
                out.writeInt(bonusSprites[i].leftInset);
                out.writeInt(bonusSprites[i].topInset);
            } else {
                out.writeInt(-1);
            }
        }
        out.writeLong(lastBonusSpawn);
        out.writeInt(bagMode);
        out.writeLong(bagModeTimer);
        out.writeLong(heavyTimer);
        out.writeLong(allBagsTimer);
        out.writeInt(bagSlotA);
        out.writeInt(bagSlotB);
        out.writeInt(bagSlotC);
        for (int i = 0; i < 9; i++) {
            out.writeInt(bagState[i]);
            out.writeBoolean(bagHeavy[i]);
            out.writeInt(bagX[i]);
            out.writeInt(bagY[i]);
            out.writeInt(bagVx[i]);
            out.writeInt(bagVy[i]);
            out.writeLong(bagTime[i]);
            out.writeInt(bagBounce[i]);
            out.writeInt(bagTarget[i]);
        }
    }

    /**
     * With create true, the store is created if needed and the state is appended as a new record.
     * With false, record 1 is overwritten and the saved-game flag is updated. Any failure is
     * ignored, and the store is closed in every case.
     */
    static void saveState(boolean create) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("C", create);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            writeState(new DataOutputStream(buf));
            if (create) {
                rs.addRecord(buf.toByteArray(), 0, buf.toByteArray().length);
            } else {
                // Overwrites record id 1, which a new record store gives to its first added
                // record, the one the create path writes.
                rs.setRecord(1, buf.toByteArray(), 0, buf.toByteArray().length);
                // Level 16 means every level is done, so the menu is told that there is no game to
                // resume.
                FlyberCanvas2.hasSavedGame = (level != 16);
                FlyberCanvas2.saveSettings();
            }
        } catch (Exception e) {
            // ignored
        } finally {
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception ex) {}
            }
        }
    }

    /**
     * Reads the first record that the enumeration returns and restores every field written by
     * writeState, rebuilding sprite references from the saved piece indices.
     */
    static void loadState() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("C", false);
            RecordEnumeration enumer = rs.enumerateRecords(null, null, false);
            int id = enumer.nextRecordId();
            byte[] data = rs.getRecord(id);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            level = in.readInt();
            score = in.readInt();
            accelTime = in.readLong();
            crashTime = in.readLong();
            windTime = in.readLong();
            crashed = in.readBoolean();
            crashFrame = in.readInt();
            balloonFrame = in.readInt();
            balloonX = in.readInt();
            balloonY = in.readInt();
            direction = in.readInt();
            balloonVy = in.readInt();
            effectTimer = in.readLong();
            basketX = in.readInt();
            basketY = in.readInt();
            basketVx = in.readInt();
            basketVy = in.readInt();
            for (int i = 0; i < slotCount; i++) {
                slotSpriteIndex[i] = in.readInt();
                slotItems[i] = null;
                // The -1 sentinel from writeState leaves the slot empty. Any other value indexes
                // the resource pieces directly.
                if (slotSpriteIndex[i] != -1) {
                    slotItems[i] = BrowserMidlet.resources.pieces[slotSpriteIndex[i]];
                }
                slotX[i] = in.readInt();
                slotY[i] = in.readInt();
                slotCooldown[i] = in.readInt();
                int cols = in.readInt();
                bonusSprites[i] = null;
                if (cols != -1) {
                    // The saved bonus piece id is used both to find the sprite piece and as the
                    // marker's type in columns.
                    bonusSprites[i] = new SpriteFrame(BrowserMidlet.resources.pieces[cols]);
                    bonusSprites[i].columns   = cols;
                    bonusSprites[i].rows      = in.readInt();
                    bonusSprites[i].leftInset = in.readInt();
                    bonusSprites[i].topInset  = in.readInt();
                    // The animation frame is not saved, so it restarts at a random value after
                    // loading.
                    bonusSprites[i].padding   = BrowserMidlet.randomByte(8);
                }
            }
            lastBonusSpawn = in.readLong();
            bagMode = in.readInt();
            bagModeTimer = in.readLong();
            heavyTimer = in.readLong();
            allBagsTimer = in.readLong();
            bagSlotA = in.readInt();
            bagSlotB = in.readInt();
            bagSlotC = in.readInt();
            for (int i = 0; i < 9; i++) {
                bagState[i] = in.readInt();
                bagHeavy[i] = in.readBoolean();
                bagX[i] = in.readInt();
                bagY[i] = in.readInt();
                bagVx[i] = in.readInt();
                bagVy[i] = in.readInt();
                bagTime[i] = in.readLong();
                bagBounce[i] = in.readInt();
                bagTarget[i] = in.readInt();
            }
            recordDirty = false;
        } catch (Exception e) {
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception ex) {}
                rs = null;
            }
            saveState(true);
            score = 0;
            level = 1;
            resetLevel();
            return;
        } finally {
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception ex) {}
            }
        }
    }

    /**
     * Caches the four sprites and derives their frame sizes from the sheet layouts: 4 balloon
     * frames across, 2 basket frames across, 9 bag frames down, 3 crash frames across.
     */
    FlyberCanvas() {
        balloonSprite = BrowserMidlet.resources.pieces[4];
        balloonFrameW = balloonSprite.image.getWidth() / 4;
        balloonH = balloonSprite.image.getHeight();
        basketSprite = BrowserMidlet.resources.pieces[5];
        basketFrameW = basketSprite.image.getWidth() / 2;
        basketH = basketSprite.image.getHeight();
        bagSprite = BrowserMidlet.resources.pieces[9];
        bagW = bagSprite.image.getWidth();
        bagFrameH = bagSprite.image.getHeight() / 9;
        crashSprite = BrowserMidlet.resources.pieces[11];
        // After loadState, the screen starts in state 0 on level 1 with score 0 and two bags, and
        // resetLevel lays out a new field over what was loaded.
        loadState();
        screenState = 0;
        level = 1;
        score = 0;
        bagMode = 2;
        resetLevel();
        setFullScreenMode(true);
    }

    /**
     * Drops the cached sprites and per-slot sprites so their images can be reclaimed. The
     * constructor sets the four sprites again, and resetLevel or loadState refills the slot
     * arrays.
     */
    static void releaseImages() {
        balloonSprite = null;
        basketSprite = null;
        bagSprite = null;
        crashSprite = null;
        for (int i = 0; i < slotCount; i++) {
            slotItems[i] = null;
            bonusSprites[i] = null;
        }
        System.gc();
    }

    /**
     * Returns the bonus piece ids allowed on this level, or null. Level 1 never gets bonuses. From
     * level 2 there is a random chance, after which level 2 allows 2 ids (22, 28), level 3 allows
     * 5 and level 4 and up allows all 7. The counts and the fill order below must match in size.
     */
    private static int[] pickBonusTypes() {
        int count = 0;
        if (level > 1 && BrowserMidlet.randomByte(10) > 6) {
            if (level >= 2) count += 2;
            if (level >= 3) count += 3;
            if (level >= 4) count += 2;
        }
        if (count <= 0) return null;
        int[] types = new int[count];
        int idx = 0;
        if (level >= 2) { types[idx++] = 22; types[idx++] = 28; }
        if (level >= 3) { types[idx++] = 25; types[idx++] = 26; types[idx++] = 24; }
        if (level >= 4) { types[idx++] = 23; types[idx++] = 27; }
        return types;
    }
    // level 1..15
    private static void resetLevel() {
        // Scales the level to 0 to 100. For example, level 1 gives 6, level 7 gives 46 and level
        // 15 gives 100.
        int levelProgress = level * 100 / 15;
        int x = 7;
        for (int slot = 0; slot < slotCount; slot++) {
            bonusSprites[slot] = null;
            slotItems[slot] = null;
            slotSpriteIndex[slot] = -1;
            slotCooldown[slot] = -1;
            // Picks a building sprite for the slot at random from buildingSpriteIds.
            int spriteIdx = buildingSpriteIds[BrowserMidlet.randomByte(buildingSpriteIds.length - 1)];
            SpriteFrame spr = BrowserMidlet.resources.pieces[spriteIdx];
            // Slots are laid out left to right from x = 7. Each slot gets a small random shift,
            // and the running x moves past the building's width plus a gap of 3 px and a random
            // extra.
            slotX[slot] = x + BrowserMidlet.randomByte(3);
            x += spr.image.getWidth() + 3 + BrowserMidlet.randomByte(5);
            // The test uses x after it has moved past this building, so a slot is filled only if
            // the building and its gap end left of 169. Later slots stay empty once the row is
            // full.
            if (x < 169) {
                int[] bonusTypes = pickBonusTypes();
                if (bonusTypes != null) {
                    // One random allowed bonus goes on this slot, with a random starting frame.
                    int bonusType = bonusTypes[BrowserMidlet.randomByte(bonusTypes.length - 1)];
                    bonusSprites[slot] = new SpriteFrame(BrowserMidlet.resources.pieces[bonusType]);
                    bonusSprites[slot].padding   = BrowserMidlet.randomByte(8);
                    bonusSprites[slot].columns   = bonusType; // columns stores drawable type
                    // Lifetime in 25 ms ticks. For example, a random part of 1000 gives 6000 / 25
                    // = 240 ticks.
                    bonusSprites[slot].rows      = (5000 + Math.abs(BrowserMidlet.randomInt(2000))) / 25;
                    bonusSprites[slot].leftInset = BrowserMidlet.randomByte(8);
                    bonusSprites[slot].topInset  = 0;
                }
                // The lower bound for how far the building shows. It is at least 30 percent of its
                // height and grows with level progress. For a 100 px tall building on level 1 it
                // is 30.
                int minAltitude = spr.image.getHeight() * Math.max(30, levelProgress) / 100;
                slotItems[slot]     = spr;
                slotSpriteIndex[slot] = spriteIdx;
                int altitude = Math.min(levelProgress / 2, spr.image.getHeight());
                // The building's top is placed that many pixels above the bottom edge of 208,
                // using the larger of the level-based altitude and a random value up to
                // minAltitude. On level 1 the altitude is 6 / 2 = 3.
                slotY[slot] = 208 - Math.max(altitude, BrowserMidlet.randomByte(minAltitude));
            }
        }
        balloonFrame = 0;
        crashed = false;
        crashFrame = -1;
        // Frees the whole bag pool and clears the animation and landing state, so placeBag can
        // reuse every entry.
        for (int i = 0; i < 9; i++) {
            bagState[i] = -1;
            bagBounce[i] = -1;
            bagTarget[i] = -1;
            bagHeavy[i] = false;
        }
        bagSlotB = -1;
        bagSlotC = -1;
        bagSlotA = -1;
        // Each level starts flying left at speed 1, so moveBalloon places the balloon just beyond
        // the right edge.
        basketVx = -1;
        basketVy = 0;
        direction = -1;
        balloonVy = 0;
        // 1 = flying right, -1 = flying left
        // -1 = flying left (approaching from right)
        // 1 = flying right (approaching from left)
        balloonY = levelProgress / 5;
        // A step of 0 keeps the Y and only positions the balloon, the basket and the bags for the
        // first pass.
        moveBalloon(0);
        recordDirty = false;
    }

    /**
     * Only changes the mode; nothing is redrawn here.
     */
    private static void setState(int newState) {
        if (screenState == newState) return;
        screenState = newState;
    }

    /**
     * Starts a new pass dir pixels lower. The balloon goes just off-screen on the side opposite
     * its heading, the basket is placed under it, and held bags are moved into place or new ones
     * taken from the pool. If the new Y would bring the basket bottom to the ground, the level
     * fails instead.
     */
    private static void moveBalloon(int dir) {
        int newY = balloonY + dir;
        // The limit keeps balloon and basket above the 208 px bottom edge. With a 40 px balloon
        // and a 20 px basket, a new Y of 148 or more fails the level.
        if (newY < 208 - balloonH - basketH) {
            balloonY = newY;
            // reset horizontal speed to 1 in the current direction
            slowDown();
            if (direction > 0) {
                balloonX = -balloonFrameW;  // off-screen left
                basketVx = 1;               // basket drifts right
                direction = 1;
            }
            if (direction < 0) {
                balloonX = 176;             // off-screen right
                basketVx = -1;              // basket drifts left
                direction = -1;
            }
            // basket follows balloon center
            basketX = balloonX + (balloonFrameW - basketFrameW) / 2;
            // The basket overlaps the balloon's bottom by 5 px.
            basketY = balloonY + balloonH - 5;
            // place or reposition left bag
            if (bagSlotA == -1) {
                placeBag();
            } else {
                // A bag already in this position is only set back to held and moved. Its bagTime
                // and vertical speed stay as they were, while slowDown has already set its
                // horizontal speed.
                bagState[bagSlotA] = 0;
                bagX[bagSlotA] = basketX - bagW / 2;
                bagY[bagSlotA] = basketY + basketH / 2 + 1;
                bagHeavy[bagSlotA] = heavyTimer > 0L;
            }
            // place or reposition right bag
            if (bagSlotB == -1) {
                placeBag();
            } else {
                bagState[bagSlotB] = 0;
                bagX[bagSlotB] = basketX + basketFrameW - bagW / 2;
                bagY[bagSlotB] = basketY + basketH / 2 + 2;
                bagHeavy[bagSlotB] = heavyTimer > 0L;
            }
            // place or reposition third bag (bag mode 3 only)
            if (bagMode == 3) {
                if (bagSlotC == -1) {
                    placeBag();
                } else {
                    bagState[bagSlotC] = 0;
                    bagX[bagSlotC] = basketX + (basketFrameW - bagW) / 2;
                    bagY[bagSlotC] = basketY + basketH / 2 + 3;
                    bagHeavy[bagSlotC] = heavyTimer > 0L;
                }
            }
        } else {
            setState(4);  // balloon would sink too low -> level failed (state 4)
        }
    }
    /**
     * Takes the lowest free pool entry and gives it to the first empty basket position, in the
     * order A, B, then C. C is only filled in three-bag mode. When the positions are full, or no
     * pool entry is free, nothing changes.
     */
    private static void placeBag() {
        // find first free slot in bag pool
        for (int i = 0; i < 9; i++) {
            if (bagState[i] == -1) {
                // assign slot to bag slot A, B, or C
                if (bagSlotA == -1) {
                    bagSlotA = i;
                    bagX[bagSlotA] = basketX - bagW / 2;
                    bagY[bagSlotA] = basketY + basketH / 2 + 1;
                } else if (bagSlotB == -1) {
                    bagSlotB = i;
                    bagX[bagSlotB] = basketX + basketFrameW - bagW / 2;
                    bagY[bagSlotB] = basketY + basketH / 2 + 2;
                } else {
                    // Returns before any pool entry is touched, so a free entry stays free.
                    if (bagMode != 3 || bagSlotC != -1) return;
                    bagSlotC = i;
                    bagX[bagSlotC] = basketX + (basketFrameW - bagW) / 2;
                    bagY[bagSlotC] = basketY + basketH / 2 + 3;
                }
                bagState[i] = 0;
                // The new bag takes the basket's current velocity, so it moves with the basket
                // from the next tick.
                bagVx[i] = basketVx;
                bagVy[i] = basketVy;
                bagHeavy[i] = heavyTimer > 0L;
                // bagTime 0 makes the bag releasable with key 5. No release or landing state is
                // left over from the entry's earlier use.
                bagTime[i] = 0L;
                bagBounce[i] = -1;
                bagTarget[i] = -1;
                return;
            }
        }
        // no free slot found
    }

    /**
     * Sets speed 2 in the current direction for the balloon, the basket and every held bag, so
     * they move together. For example, direction -1 becomes -2.
     */
    private static void speedUp() {
        int v = direction > 0 ? 2 : -2;
        basketVx = v;
        direction = v;
        if (bagSlotA != -1) bagVx[bagSlotA] = v;
        if (bagSlotB != -1) bagVx[bagSlotB] = v;
        if (bagSlotC != -1) bagVx[bagSlotC] = v;
    }
    /**
     * Same as speedUp but with speed 1. moveBalloon and the bonuses also use it to get back to
     * normal speed after speed 2 or 3.
     */
    private static void slowDown() {
        int v = direction > 0 ? 1 : -1;
        basketVx = v;
        direction = v;
        if (bagSlotA != -1) bagVx[bagSlotA] = v;
        if (bagSlotB != -1) bagVx[bagSlotB] = v;
        if (bagSlotC != -1) bagVx[bagSlotC] = v;
    }

    // Game loop: one tick every 25 ms, rescheduled through callSerially.
    public final void run() {
        if (screenState == 6) {
            return;  // game finished
        }
        if (screenState == 3) {
            return;  // paused: the loop stops
        }

        // --- frame start ---
        long tStart = System.currentTimeMillis();

        // 1. Building slot update: count active, simulate hit animation
        long currentTime = System.currentTimeMillis();
        // Counts the buildings still standing after this tick's sinking, for the level-complete
        // check below.
        int activeBuildings = 0;
        for (int i = 0; i < slotCount; i++) {
            // Each tick with cooldown left lowers the building 1 px, adds 1 point and vibrates. A
            // normal bag's 5 steps sink it 5 px and add 5 points.
            if (slotItems[i] != null && slotCooldown[i] > 0) {
                BrowserMidlet.vibrateOnSink();
                score = score + 1;
                slotCooldown[i] = slotCooldown[i] - 1;
                slotY[i] = slotY[i] + 1;
                // A building whose top passes 203 px is removed with its bonus, even if cooldown
                // remains.
                if (slotY[i] > 203) {
                    slotItems[i] = null;
                    slotSpriteIndex[i] = -1;
                    bonusSprites[i] = null;
                }
            }
            if (slotItems[i] != null) {
                activeBuildings++;
            }
            // bonus label sprite animation
            if (bonusSprites[i] != null) {
                // rows counts down the marker's lifetime in ticks, and the marker is dropped when
                // it reaches 0.
                if (bonusSprites[i].rows > 0) {
                    bonusSprites[i].rows--;
                } else {
                    bonusSprites[i] = null;
                }
                if (bonusSprites[i] != null) {
                    // topInset makes the frame advance every third tick: from 0 it advances and is
                    // set to 2, then counts 2, 1, 0. padding cycles 0 to 7.
                    if (bonusSprites[i].topInset > 0) {
                        bonusSprites[i].topInset--;
                    } else {
                        bonusSprites[i].padding = bonusSprites[i].padding < 7 ? bonusSprites[i].padding + 1 : 0;
                        bonusSprites[i].leftInset = bonusSprites[i].leftInset < 7 ? bonusSprites[i].leftInset + 1 : 0;
                        bonusSprites[i].topInset = 2;
                    }
                }
            }
        }

        // With no building left the level is complete. The loop keeps running in state 5, but the
        // physics below only runs in state 1.
        if (activeBuildings == 0) {
            setState(5);
            repaint();
        }

        // 2. Bag physics and animation for all active bags
        for (int i = 0; i < 9; i++) {
            // Every bag in use moves horizontally by its own speed, whether held, falling,
            // bursting or landed.
            if (bagState[i] > -1) {
                bagX[i] = bagX[i] + bagVx[i];
                // A bag is freed once it is more than a balloon frame and a bag width beyond
                // either edge.
                if (bagX[i] < -(balloonFrameW + bagW) || bagX[i] > 176 + balloonFrameW + bagW) {
                    bagState[i] = -1;
                }
                // A bag that landed rides on the building's top, 2 px into it. It is freed when
                // the building is removed or sinks below the screen.
                if (bagTarget[i] > -1) {
                    int target = bagTarget[i];
                    if (slotItems[target] == null) {
                        bagState[i] = -1;
                    } else {
                        bagY[i] = slotY[target] + 2 - bagFrameH;
                        if (bagY[i] > 208) {
                            bagState[i] = -1;
                        }
                    }
                } else {
                    bagY[i] = bagY[i] + bagVy[i];
                }
            }
            // bounce/flash animation
            if (bagBounce[i] > -1 && currentTime - bagTime[i] > 120L) {
                bagState[i] = bagState[i] == 0 ? 1 : 0;
                bagBounce[i] = bagBounce[i] + 1;
                if (bagBounce[i] > 4) {
                    // The basket position is freed. It is refilled at once only while the all-bags
                    // bonus runs; otherwise refilling waits for moveBalloon at the start of the
                    // next pass.
                    if (bagSlotA == i) {
                        bagSlotA = -1;
                        if (allBagsTimer > 0L) placeBag();
                    }
                    if (bagSlotB == i) {
                        bagSlotB = -1;
                        if (allBagsTimer > 0L) placeBag();
                    }
                    if (bagSlotC == i) {
                        bagSlotC = -1;
                        if (allBagsTimer > 0L) placeBag();
                    }
                    bagBounce[i] = -1;
                    // The bag starts falling 3 px higher, at 1 px per tick, and keeps the current
                    // flying speed horizontally.
                    bagState[i] = 2;
                    bagY[i] = bagY[i] - 3;
                    bagVy[i] = 1;
                    bagVx[i] = direction;
                }
                bagTime[i] = currentTime;
            }
            // falling animation toggle (2 <-> 3)
            if ((bagState[i] == 2 || bagState[i] == 3) && currentTime - bagTime[i] > 120L) {
                bagState[i] = bagState[i] == 2 ? 3 : 2;
                // Each 120 ms step adds 1 to the fall speed, capped at 5: 1, 2, 3, 4, 5, 5...
                bagVy[i] = Math.min(bagVy[i] + 1, 5);
                bagTime[i] = currentTime;
            }
            // burst animation (states 4..8), then the bag is freed
            if (bagState[i] > 3 && currentTime - bagTime[i] > 120L) {
                if (bagState[i] < 8) {
                    bagState[i] = bagState[i] + 1;
                } else {
                    bagState[i] = -1;
                }
                bagTime[i] = currentTime;
            }
        }
        // 3. Main gameplay physics (skipped when paused / game-over)
        if (screenState == 1) {
            // The balloon and basket have separate speeds. After a crash the balloon rises while
            // the basket falls.
            balloonX += direction;
            balloonY += balloonVy;
            // During a crash, the basket keeps its speed until crashFrame passes 1, then drifts at
            // 1 px per tick in the same direction.
            basketX += (crashed ? (crashFrame > 1 ? (basketVx > 0 ? 1 : -1) : basketVx) : basketVx);
            basketY += basketVy;
            // check if balloon+basket both left the screen (level failed condition)
            if (balloonY + balloonH < 0 && basketY > 208 && screenState != 6) {
                // State 4 stops this block, but the tick loop keeps running and painting the
                // failure screen.
                setState(4); // failed
                repaint();
            }
            // balloon left the screen -> start the next pass one step lower
            if (!crashed) {
                // A balloon fully off-screen on the side it is heading to starts a new pass 8 px
                // lower. For example, Y 20 becomes 28.
                if (direction < 0 && balloonX < -balloonFrameW) moveBalloon(8);
                if (direction > 0 && balloonX > 176) moveBalloon(8);
            }
            // crash animation: balloon rises, basket and bags fall
            if (crashed && currentTime - crashTime > 200L) {
                // crashTime was set to 0 on impact, so the first step runs right away, then one
                // every 200 ms. Balloon and crash frames advance up to 3.
                if (balloonFrame < 3) balloonFrame++;
                if (crashFrame < 3) crashFrame++;
                // The balloon speeds up to rising at 5 px per tick while the basket speeds up to
                // falling at 5 px per tick, so the two separate until the failure check above.
                balloonVy = Math.max(balloonVy - 1, -5);
                basketVy = Math.min(basketVy + 1, 5);
                for (int i = 0; i < 9; i++) {
                    // Every bag in use stops drifting sideways and falls faster with each step.
                    if (bagState[i] > -1) {
                        bagVx[i] = 0;
                        bagVy[i] = bagVy[i] + Math.min(bagVy[i] + 1, 5);
                    }
                }
                crashTime = currentTime;
            }
            // no bags left in the basket: fly faster
            if (!crashed && bagSlotA == -1 && bagSlotB == -1 && bagSlotC == -1) {
                // With the basket empty the balloon flies at speed 3. It stays at 3 until
                // moveBalloon calls slowDown at the next pass and refills the bags.
                if (direction > 0) {
                    direction = 3;
                    basketVx = 3;
                }
                if (direction < 0) {
                    direction = -3;
                    basketVx = -3;
                }
            }
            // 4. Collision detection (balloon/bag vs slots)
            if (!crashed) {
                // The balloon and basket rectangles are built once per tick and tested against
                // each standing building.
                Rect balloonRect = balloonSprite.getBounds(balloonX, balloonY);
                Rect basketRect = basketSprite.getBounds(basketX, basketY);
                for (int i = 0; i < slotCount; i++) {
                    if (slotItems[i] != null) {
                        Rect slotRect = slotItems[i].getBounds(slotX[i], slotY[i]);
                        // The balloon touching a building starts the crash at frame 0. The break
                        // ends the scan, and crashed keeps later ticks from testing collisions
                        // again.
                        if (slotRect.intersects(balloonRect)) {
                            // balloon hits building -> crash
                            crashTime = 0L;
                            crashed = true;
                            crashFrame = 0;
                            break;
                        }
                        // The basket touching a building also crashes, but crashFrame stays -1, so
                        // the first crash step shows effect frame 0.
                        if (slotRect.intersects(basketRect)) {
                            BrowserMidlet.vibrateOnHit();
                            crashTime = 0L;
                            crashed = true;
                            break;
                        }
                        // check each falling bag against this slot
                        for (int j = 0; j < 9; j++) {
                            // Only falling bags, in states 2 and 3, can hit buildings. Held,
                            // landed and bursting bags are skipped.
                            if (bagState[j] == 2 || bagState[j] == 3) {
                                Rect bagRect = new Rect(bagX[j], bagY[j], bagW, bagFrameH);
                                if (slotRect.intersects(bagRect)) {
                                    // A bag whose bottom is more than 5 px below the building top
                                    // hit its side. For a top at 150, a bottom at 153 lands on top
                                    // and a bottom at 158 hits the side.
                                    if (bagRect.getBottom() > slotRect.y + 5) {
                                        // bag hit the side of the building -> stop and burst
                                        bagVx[j] = 0;
                                        // A side hit bursts the bag where it is. Its fall speed
                                        // stays, so it keeps falling while bursting.
                                        bagState[j] = 4;
                                    } else {
                                        // bag lands on top of the slot -> stick to it and push it down
                                        bagVy[j] = 0;
                                        bagTarget[j] = i;
                                        bagVx[j] = 0;
                                        bagState[j] = 4;
                                        // Heavy bags give 12 sink steps, normal ones 5. A new
                                        // landing replaces any cooldown still left.
                                        slotCooldown[i] = bagHeavy[j] ? 12 : 5;
                                        // A bonus is only collected by a bag landing on top of its
                                        // building, not by a side hit.
                                        if (bonusSprites[i] != null) {
                                            // slot has a bonus appearance - handle bonus effect
                                            switch (bonusSprites[i].columns) {
                                                case 22:
                                                    // Points grow with the level. On level 5 this adds
                                                    // 100.
                                                    score += level * 20; // bonus type 22: extra points
                                                    break;
                                                case 23:
                                                    // Counts ticks, so at 25 ms or more per tick it
                                                    // lasts at least 6 seconds. Bags taken from the pool
                                                    // meanwhile are heavy.
                                                    heavyTimer = 240L;    // heavy bags for 240 ticks
                                                    break;
                                                case 24:
                                                    bagModeTimer = 240L;  // bag mode 3
                                                    bagMode = 3;
                                                    break;
                                                case 25:
                                                    // At 1 px per tick for 16 ticks, the balloon, basket
                                                    // and held bags drop 16 px.
                                                    effectTimer = 16L;    // move balloon down for 16 ticks
                                                    balloonVy = 1;
                                                    basketVy = 1;
                                                    if (bagSlotA != -1) bagVy[bagSlotA] = 1;
                                                    if (bagSlotB != -1) bagVy[bagSlotB] = 1;
                                                    if (bagSlotC != -1) bagVy[bagSlotC] = 1;
                                                    break;
                                                case 26:
                                                    // bonus: move balloon up (only if basket X + basket height > 10)
                                                    if (basketX + basketH > 10) {
                                                        effectTimer = 24L;
                                                        balloonVy = -1;
                                                        basketVy = -1;
                                                        if (bagSlotA != -1) bagVy[bagSlotA] = -1;
                                                        if (bagSlotB != -1) bagVy[bagSlotB] = -1;
                                                        if (bagSlotC != -1) bagVy[bagSlotC] = -1;
                                                    }
                                                    break;
                                                case 27:
                                                    // bonus: refill bags and drop them all at once
                                                    if (bagSlotA == -1) placeBag();
                                                    if (bagSlotB == -1) placeBag();
                                                    if (bagMode == 3 && bagSlotC == -1) placeBag();
                                                    slowDown();
                                                    allBagsTimer = 120L; // all-bags timer 120 ticks
                                                    break;
                                                case 28:
                                                    // bonus: reverse horizontal direction
                                                    if (direction > 0) {
                                                        direction = -1;
                                                        slowDown();
                                                    } else if (direction < 0) {
                                                        direction = 1;
                                                        slowDown();
                                                    }
                                                    break;
                                            }
                                            // The bonus is used up, so later landings on this
                                            // building cannot trigger it again.
                                            bonusSprites[i] = null;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // 5. Level bonus effects update (skipped while crashed)
            if (!crashed && effectTimer > 0L) {
                // The timer runs only while not crashed. When it reaches 0, all vertical drift
                // from the move bonuses stops.
                effectTimer--;
                if (effectTimer < 1L) {
                    balloonVy = 0;
                    basketVy = 0;
                    if (bagSlotA != -1) bagVy[bagSlotA] = 0;
                    if (bagSlotB != -1) bagVy[bagSlotB] = 0;
                    if (bagSlotC != -1) bagVy[bagSlotC] = 0;
                }
            }
            // 6. Random bonus slot spawn (every 5 seconds)
            if (currentTime - lastBonusSpawn > 5000L) {
                int[] availableBonuses = pickBonusTypes();
                if (availableBonuses != null) {
                    for (int i = 0; i < slotCount; i++) {
                        if (slotItems[i] != null && bonusSprites[i] == null
                                && BrowserMidlet.randomByte(10) > 7) {
                            // spawn a random bonus at this slot
                            int bonusType = availableBonuses[BrowserMidlet.randomByte(availableBonuses.length - 1)];
                            bonusSprites[i] = new SpriteFrame(BrowserMidlet.resources.pieces[bonusType]);
                            bonusSprites[i].padding = BrowserMidlet.randomByte(8);
                            bonusSprites[i].columns = bonusType;
                            // Random bonuses last a shorter time than those set by resetLevel:
                            // from 4000 ms upward instead of 5000.
                            bonusSprites[i].rows = (4000 + Math.abs(BrowserMidlet.randomInt(2000))) / 25;
                            bonusSprites[i].leftInset = BrowserMidlet.randomByte(8);
                            bonusSprites[i].topInset = 0;
                        }
                    }
                }
                // The time is updated even when the level allows no bonus, so the next check is
                // again 5000 ms later.
                lastBonusSpawn = currentTime;
            }
        }

        // 7. Bonus countdown timers
        if (bagModeTimer > 0L) {
            // The bonus timers count ticks and also run in states 4 and 5, since they are outside
            // the state 1 block.
            bagModeTimer--;
            if (bagModeTimer < 1L) bagMode = 2;
        }
        if (heavyTimer > 0L) heavyTimer--;
        if (allBagsTimer > 0L) allBagsTimer--;

        // 8. Frame dispatch and timing
        repaint();
        // Keeps the tick near 25 ms. If the work took 10 ms, the thread sleeps 15 ms. A tick of 25
        // ms or more is not shortened further.
        long elapsed = System.currentTimeMillis() - tStart;
        if (elapsed < 25L) {
            try { Thread.sleep(25L - elapsed); } catch (Exception _ex) { }
        }
        // Queues the next tick. The loop only ends through the early returns for states 3 and 6.
        Display.getDisplay(BrowserMidlet.instance).callSerially(this);
    }
    protected final void showNotify() {
        BrowserMidlet.setLights();
        // A new canvas whose tutorial is not finished shows one tutorial page, and loads the key
        // picture used by page 2.
        if (screenState == 0 && FlyberCanvas2.tutorialStep <= 6) {
            // Tutorial not finished yet — load the key image and show the tutorial (state 2)
            BrowserMidlet.resources.loadSpecialPiece(21);
            screenState = 2;
            return;
        }
        // Release the tutorial key image and pause the game (state 3); an end screen (states 4-7) stays
        PieceLoader loader = BrowserMidlet.resources;
        // Frees the key picture once no tutorial page is shown, so it does not stay in memory
        // during play.
        if (loader.pieces[21] != null) {
            loader.pieces[21].image = null;
            loader.pieces[21] = null;
            System.gc();
        }
        // Any play screen coming back into view is paused. Failed, complete and end screens keep
        // their state so their choices stay available.
        if (screenState < 4) {
            screenState = 3;
        }
    }

    protected final void hideNotify() {
        // Leaving the screen mid-play pauses it, and the next tick then returns early, which stops
        // the loop.
        if (screenState == 1) {
            screenState = 3;
        }
    }

    /**
     * Draws one screen per state. States 2 and 7 use their own full-screen content. State 6 draws
     * only text over the background. The others draw the buildings, the balloon group when playing
     * or paused, the HUD, and the overlay text for states 3, 4 and 5.
     */
    public final void paint(Graphics graphics) {
        // Tutorial / about screen (state 2)
        if (screenState == 2) {
            graphics.setColor(80, 48, 45);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            // Pages 1 to 6 follow tutorialStep. Step 7 is never shown, since showNotify stops the
            // tutorial above 6.
            switch (FlyberCanvas2.tutorialStep) {
                case 1: // First tutorial page — story intro
                    BrowserMidlet.drawCentered("your demanding girlfriend", 4, graphics, this);
                    BrowserMidlet.drawCentered("decided that if you want", 18, graphics, this);
                    BrowserMidlet.drawCentered("her to sleep in your flat", 32, graphics, this);
                    BrowserMidlet.drawCentered("she wants to see the moon", 46, graphics, this);
                    BrowserMidlet.drawCentered("from her bed. your only", 60, graphics, this);
                    BrowserMidlet.drawCentered("chance is to get into", 74, graphics, this);
                    BrowserMidlet.drawCentered("the ballon, load it with", 88, graphics, this);
                    BrowserMidlet.drawCentered("sand filled bags, and try", 102, graphics, this);
                    BrowserMidlet.drawCentered("to push every block into", 116, graphics, this);
                    BrowserMidlet.drawCentered("to the ground before", 130, graphics, this);
                    BrowserMidlet.drawCentered("the moonrise...", 144, graphics, this);
                    break;
                case 2: // Controls overview: "5" button to release bag / show instructions
                    BrowserMidlet.drawCentered("control game using key:", 10, graphics, this);
                    graphics.setClip(0, 0, getWidth(), getHeight());
                    {
                        // Piece 21 is the key picture that showNotify loaded for the tutorial.
                        Image keyImg = BrowserMidlet.resources.getImage(21);
                        graphics.drawImage(keyImg, getWidth() / 2, 30, Graphics.TOP | Graphics.HCENTER);
                    }
                    BrowserMidlet.drawCentered("to let fly bag press 5", 95, graphics, this);
                    break;
                case 3: // Speed tip and bonuses C, D
                    BrowserMidlet.drawText("tip: use left-key or 4,", 4, 14, graphics);
                    BrowserMidlet.drawText("right-key or 6 to", 4, 28, graphics);
                    BrowserMidlet.drawText("speed up/down balloon", 4, 42, graphics);
                    BrowserMidlet.drawText("bonuses:", 4, 56, graphics);
                    BrowserMidlet.drawText("C - add extra points", 14, 70, graphics);
                    BrowserMidlet.drawText("to score", 34, 84, graphics);
                    BrowserMidlet.drawText("D - reverse fly,", 14, 98, graphics);
                    BrowserMidlet.drawText("turns direction", 34, 112, graphics);
                    break;
                case 4: // Bonus: G = move balloon down, B = move balloon up, F = add bag
                    BrowserMidlet.drawText("bonuses:", 4, 14, graphics);
                    BrowserMidlet.drawText("G - move balloon down", 14, 28, graphics);
                    BrowserMidlet.drawText("B - move balloon up", 14, 42, graphics);
                    BrowserMidlet.drawText("F - add one bag", 14, 56, graphics);
                    BrowserMidlet.drawText("you can drop", 34, 70, graphics);
                    BrowserMidlet.drawText("3 bags", 34, 84, graphics);
                    break;
                case 5: // Bonus: E = heavier bags, A = multi bags
                    BrowserMidlet.drawText("bonuses:", 4, 14, graphics);
                    BrowserMidlet.drawText("E - heavier bags,", 14, 28, graphics);
                    BrowserMidlet.drawText("push buildings", 34, 42, graphics);
                    BrowserMidlet.drawText("more down", 34, 56, graphics);
                    BrowserMidlet.drawText("A - multi bags", 14, 70, graphics);
                    BrowserMidlet.drawText("let fly all bags", 34, 84, graphics);
                    BrowserMidlet.drawText("instead of one", 34, 98, graphics);
                    break;
                case 6: // Level failure explanation + play again tip
                    BrowserMidlet.drawText("if you fail in the level,", 4, 4, graphics);
                    BrowserMidlet.drawText("you can play level it again", 4, 18, graphics);
                    BrowserMidlet.drawText("but it will take half", 4, 32, graphics);
                    BrowserMidlet.drawText("of the played score...", 4, 46, graphics);
                    BrowserMidlet.drawText("please, visit our web site", 4, 60, graphics);
                    BrowserMidlet.drawText("www.gamestudio.example", 4, 74, graphics);
                    break;
            }
            return;
        }
        // State 7: "end" image screen
        if (screenState == 7) {
            // If loading "/e.png" failed, this screen stays blank, but any key still leaves it.
            if (endImage != null) {
                graphics.drawImage(endImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                BrowserMidlet.drawCentered("you completed", 10, graphics, this);
                BrowserMidlet.drawCentered("your mission", 24, graphics, this);
                BrowserMidlet.drawCentered("and now there is", 38, graphics, this);
                BrowserMidlet.drawCentered("sweet reward waiting", 52, graphics, this);
                BrowserMidlet.drawCentered("for you.", 66, graphics, this);
                BrowserMidlet.drawCentered("so, have a good time!", 80, graphics, this);
                BrowserMidlet.drawCentered("press any key", 194, graphics, this);
            }
            return;
        }
        // ---- All remaining states draw the background first ----
        // Background (image id 0)
        graphics.drawImage(BrowserMidlet.resources.getImage(0), 0, 0, Graphics.TOP | Graphics.LEFT);
        // State 6: End-of-run congratulation
        if (screenState == 6) {
            BrowserMidlet.drawCentered("congratulation!", 10, graphics, this);
            BrowserMidlet.drawCentered("you successfully", 24, graphics, this);
            BrowserMidlet.drawCentered("ended the flyber game!", 38, graphics, this);
            BrowserMidlet.drawCentered("if you enjoyed", 52, graphics, this);
            BrowserMidlet.drawCentered("this great j2me game,", 66, graphics, this);
            BrowserMidlet.drawCentered("try some others", 80, graphics, this);
            BrowserMidlet.drawCentered("and visit www.gamestudio.example", 94, graphics, this);
            BrowserMidlet.drawCentered("press any key", 194, graphics, this);
            return;
        }
        // Buildings / obstacles (slots with items)
        for (int i = 0; i < slotCount; i++) {
            // Each building is clipped to its own bounds, so sprites on one shared sheet don't
            // spill into each other.
            if (slotItems[i] != null) {
                int dx = slotX[i];
                int dy = slotY[i];
                graphics.setClip(dx, dy, slotItems[i].image.getWidth(), slotItems[i].image.getHeight());
                graphics.drawImage(slotItems[i].image, dx, dy, Graphics.TOP | Graphics.LEFT);
                // Bonus label overlay (sprite above the slot item)
                if (bonusSprites[i] != null) {
                    // The marker's frame size comes from dividing its sheet by its rightInset and
                    // bottomInset values.
                    int bucol = bonusSprites[i].image.getWidth() / bonusSprites[i].rightInset;
                    int burow = bonusSprites[i].image.getHeight() / bonusSprites[i].bottomInset;
                    int bx = slotX[i] + (slotItems[i].image.getWidth() - bucol) / 2;
                    // The marker sits centred above the building's top, shifted by the building
                    // sprite's columns value minus 3.
                    int by = slotY[i] - burow + slotItems[i].columns - 3;
                    graphics.setClip(bx, by, bucol, burow);
                    // The sheet is shifted left by padding frames, so only the current frame shows
                    // through the clip.
                    graphics.drawImage(bonusSprites[i].image, bx - bonusSprites[i].padding * bucol, by, Graphics.TOP | Graphics.LEFT);
                    // second overlay strip (image id 33, width/8 x height)
                    Image hitEffect = BrowserMidlet.resources.getImage(33);
                    // The second strip has 8 frames, shown with the same padding index as the
                    // marker, which is why padding cycles 0 to 7.
                    int hcfw = hitEffect.getWidth() / 8;
                    int hcfh = hitEffect.getHeight();
                    int hx = slotX[i] + (slotItems[i].image.getWidth() - hcfw) / 2;
                    int hy = slotY[i] - hcfh + slotItems[i].columns;
                    graphics.setClip(hx, hy, hcfw, hcfh);
                    graphics.drawImage(hitEffect, hx - bonusSprites[i].padding * hcfw, hy, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Balloon + basket (only in game state 1 or while paused state 3)
        if (screenState == 1 || screenState == 3) {
            // Shows balloon column balloonFrame by clipping to one frame and shifting the sheet
            // left.
            graphics.setClip(balloonX, balloonY, balloonFrameW, balloonH);
            graphics.drawImage(balloonSprite.image, balloonX - balloonFrame * balloonFrameW, balloonY, Graphics.TOP | Graphics.LEFT);
            // Clips are intersected on some implementations, so the clip is widened to the full
            // screen before each new clip.
            graphics.setClip(0, 0, getWidth(), getHeight());
            // The sheet is not shifted, so only the basket's first frame is drawn.
            graphics.setClip(basketX, basketY, basketFrameW, basketH);
            graphics.drawImage(basketSprite.image, basketX, basketY, Graphics.TOP | Graphics.LEFT);
            // Bags
            for (int i = 0; i < 9; i++) {
                if (bagState[i] > -1) {
                    graphics.setClip(bagX[i], bagY[i], bagW, bagFrameH);
                    // Heavy bags use a different sheet that shares the same nine-row layout.
                    Image bagSpr = bagHeavy[i] ? BrowserMidlet.resources.getImage(10) : bagSprite.image;
                    // The sheet is shifted up by bagState rows, so the state chooses the frame.
                    // Held, falling and bursting bags are all drawn through this line.
                    graphics.drawImage(bagSpr, bagX[i], bagY[i] - bagState[i] * bagFrameH, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Crash effect frames around the basket
            if (crashFrame > -1 && crashFrame < 3) {
                // The effect is centred on the basket's top middle, one third of the sheet wide.
                int crashCenterX = basketX + basketFrameW / 2;
                int crashCenterY = basketY;
                int crashSheetW = crashSprite.image.getWidth();
                int crashFrameW = crashSheetW / 3;
                int crashFrameH = crashSprite.image.getHeight();
                int crashX = crashCenterX - crashFrameW / 2;
                int crashY = crashCenterY - crashFrameH / 2;
                graphics.setClip(crashX, crashY, crashFrameW, crashFrameH);
                graphics.drawImage(crashSprite.image, crashX - crashFrame * crashFrameW, crashY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Clip reset
        graphics.setClip(0, 0, getWidth(), getHeight());
        // HUD: score counter and bonus indicators
        graphics.drawImage(BrowserMidlet.resources.getImage(2), 3, 3, Graphics.TOP | Graphics.LEFT);
        // The score is drawn with the digit image at (3, 10), under the score label picture.
        BrowserMidlet.drawNumber(score, 3, 10, BrowserMidlet.resources.getImage(3), graphics);
        // F = multi-bag mode indicator (blinks while running out)
        if (bagMode == 3 && !(bagModeTimer <= 110L
                && (bagModeTimer >= 100L || bagModeTimer <= 90L)
                && (bagModeTimer >= 80L || bagModeTimer <= 70L)
                && (bagModeTimer >= 60L || bagModeTimer <= 50L)
                && (bagModeTimer >= 40L || bagModeTimer <= 30L)
                && (bagModeTimer >= 20L || bagModeTimer <= 10L))) {
            // The condition above shows the letter while more than 110 ticks remain, then only at
            // 91-99, 71-79, 51-59, 31-39 and 11-19, so it blinks as the bonus runs out: 95 shows
            // it, 85 hides it.
            BrowserMidlet.drawText("F", 3, 24, graphics);
        }
        // E = heavy bag indicator
        if (heavyTimer > 0L && !(heavyTimer <= 110L
                && (heavyTimer >= 100L || heavyTimer <= 90L)
                && (heavyTimer >= 80L || heavyTimer <= 70L)
                && (heavyTimer >= 60L || heavyTimer <= 50L)
                && (heavyTimer >= 40L || heavyTimer <= 30L)
                && (heavyTimer >= 20L || heavyTimer <= 10L))) {
            // Same blinking pattern as the three-bag letter, with the timer also required to be
            // above 0.
            BrowserMidlet.drawText("E", 3, 34, graphics);
        }
        // A = all-bags countdown indicator
        if (allBagsTimer > 0L && !(allBagsTimer <= 110L
                && (allBagsTimer >= 100L || allBagsTimer <= 90L)
                && (allBagsTimer >= 80L || allBagsTimer <= 70L)
                && (allBagsTimer >= 60L || allBagsTimer <= 50L)
                && (allBagsTimer >= 40L || allBagsTimer <= 30L)
                && (allBagsTimer >= 20L || allBagsTimer <= 10L))) {
            // Same blinking pattern, here for the 120-tick all-bags bonus, so it blinks from 110
            // down to its end.
            BrowserMidlet.drawText("A", 3, 44, graphics);
        }
        // State 3: paused
        if (screenState == 3) {
            // Levels below 10 get a leading zero, so level 7 shows "07".
            BrowserMidlet.drawCentered("paused level " + (level < 10 ? "0" : "") + level, 97, graphics, this);
            BrowserMidlet.drawCentered("press 5 to play", 109, graphics, this);
        }
        // State 4: level failed (repeat / menu)
        if (screenState == 4) {
            BrowserMidlet.drawCentered("sorry!", 99, graphics, this);
            BrowserMidlet.drawCentered("level " + (level < 10 ? "0" : "") + level + " " + "failed!", 111, graphics, this);
            // The left soft key handles the left button and the right soft key the right one, as
            // shown below.
            drawLevelButtons(graphics, "repeat", "menu");
        }
        // State 5: level complete (continue / menu)
        if (screenState == 5) {
            BrowserMidlet.drawCentered("congratulation!", 99, graphics, this);
            BrowserMidlet.drawCentered("level " + (level < 10 ? "0" : "") + level + " " + "completed!", 111, graphics, this);
            drawLevelButtons(graphics, "continue", "menu");
        }
    }
    /**
     * Handles keys in this order: tutorial and end screens take any key, then soft keys and d-pad
     * actions are mapped onto the numeric keys, whose meaning depends on screenState.
     */
    protected final void keyPressed(int keyCode) {
        // Tutorial screen: advance to the next tutorial page on any key
        if (screenState == 2) {
            // Moves to the next page, capped at 7 where the tutorial ends, saves the step, and
            // goes to the paused screen instead of showing the next page.
            FlyberCanvas2.tutorialStep = Math.min(7, FlyberCanvas2.tutorialStep + 1);
            FlyberCanvas2.saveSettings();
            screenState = 3;
            repaint();
            return;
        }
        if (screenState == 6) {
            // Frees the shared sprites to make room for the full-screen end image before loading
            // it.
            BrowserMidlet.resources.unloadPieces(FlyberCanvas2.commonSpriteIds);
            try {
                endImage = Image.createImage("/e.png");
            } catch (Exception e) {
                endImage = null;
            }
            screenState = 7;
            repaint();
            return;
        }
        // State 7: end-of-run image screen
        if (screenState == 7) {
            endImage = null;
            FlyberCanvas2.hasSavedGame = false;
            FlyberCanvas2.saveSettings();
            // A qualifying score goes to name entry, otherwise straight to the menu. The
            // saved-game flag is cleared first, since the run is over.
            if (FlyberCanvas2.isHighScore(score)) {
                NameForm form = new NameForm(3);
                Display.getDisplay(BrowserMidlet.instance).setCurrent(form);
                return;
            } else {
                FlyberCanvas2.state = 3;
                Display.getDisplay(BrowserMidlet.instance).setCurrent(BrowserMidlet.menu);
                return;
            }
        }
        int gameAction = 0;
        // The soft keys keep their raw codes. Other keys go through getGameAction, and FIRE, LEFT
        // and RIGHT become 5, 4 and 6, so the d-pad and the number keys share the branches below.
        // Unmapped keys keep their own code.
        if (keyCode == -6 || keyCode == -7) {
            // left/right soft keys already use negative key codes
        } else {
            gameAction = getGameAction(keyCode);
            switch (gameAction) {
                case FIRE:  // fire -> key '5' (drop bag)
                    keyCode = KEY_NUM5;
                    break;
                case LEFT:  // left -> key '4'
                    keyCode = KEY_NUM4;
                    break;
                case RIGHT:  // right -> key '6'
                    keyCode = KEY_NUM6;
                    break;
            }
        }
        if (keyCode == -6) {
            // Left soft key
            if (screenState == 1) {
                screenState = 3;
                repaint();
                return;
            }
            if (screenState == 5) {
                // Moves to the next level and pauses on it. From level 15 the increment gives 16
                // and the congratulation screen follows.
                if (++level <= 15) {
                    resetLevel();
                    screenState = 3;
                    repaint();
                    return;
                }
                screenState = 6;
                repaint();
                return;
            }
            if (screenState == 4) {
                // Repeating a failed level halves the score with integer division, so 301 becomes
                // 150.
                score /= 2;
                resetLevel();
                screenState = 3;
                repaint();
                return;
            }
        } else if (keyCode == -7) {
            // Right soft key
            if (screenState == 1) {
                // Leaves for the menu and sets its mode to 3. The game state stays in memory.
                FlyberCanvas2.state = 3;
                Display.getDisplay(BrowserMidlet.instance).setCurrent(BrowserMidlet.menu);
                return;
            }
            if (screenState == 5) {
                if (++level <= 15) {
                    resetLevel();
                    screenState = 3;
                    // Like continue, but the new level is left paused and the menu is shown.
                    FlyberCanvas2.state = 3;
                    Display.getDisplay(BrowserMidlet.instance).setCurrent(BrowserMidlet.menu);
                    return;
                }
                screenState = 6;
                repaint();
                return;
            }
            if (screenState == 4) {
                FlyberCanvas2.state = 3;
                Display.getDisplay(BrowserMidlet.instance).setCurrent(BrowserMidlet.menu);
                return;
            }
        } else if (keyCode == KEY_NUM5) {
            // Key '5' or fire: drop a bag
            if (screenState == 1) {
                for (int i = 0; i < 9; i++) {
                    // Only held bags that were never released qualify. Without the all-bags bonus
                    // the first one found, the lowest pool index, is released; with it, all of
                    // them are.
                    if (bagState[i] == 0 && bagTime[i] == 0L) {
                        bagState[i] = 1;
                        bagTime[i] = System.currentTimeMillis();
                        bagBounce[i] = 0;
                        if (allBagsTimer == 0L) {
                            return;
                        }
                    }
                }
                return;
            }
            if (screenState == 3) {
                // Resumes play and queues the first tick. This is the only place here that starts
                // the tick loop.
                screenState = 1;
                Display.getDisplay(BrowserMidlet.instance).callSerially(this);
                return;
            }
        } else if (keyCode == KEY_NUM4) {
            // Key '4': speed up when flying left, slow down when flying right
            if (screenState == 1) {
                // Key 4 speeds up a left-flying balloon and slows down a right-flying one. Flying
                // left at -1, it becomes -2; flying right at 2, it becomes 1.
                if (direction < 0) speedUp();
                if (direction > 0) slowDown();
            }
        } else if (keyCode == KEY_NUM6) {
            // Key '6': speed up when flying right, slow down when flying left
            if (screenState == 1) {
                if (direction > 0) speedUp();
                if (direction < 0) slowDown();
            }
        }
    }
}
