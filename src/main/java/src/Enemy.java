/*
 * A battle sprite whose motion and hit settings come from rows of hitData, selected by group and
 * frame index. load makes it visible. setFrame or setAnim(5, group) then reads a row through
 * loadFrame, and update advances position, height and speeds each tick, ending, looping or
 * advancing rows when the animation finishes. Placement can be tied to a partner sprite, the
 * battle leader or a random spot through setInherit and applyInherit. hitOnce and rollChance work
 * per row: hit counts reset on each loadFrame, and damage comes from the linked Hero's stats
 * scaled by the row's percent.
 */
package src;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy extends Sprite {

    byte   kind;
    byte   levelIndex;
    int    ticks;

    /**
     * Countdown for the spriteType 7 path in update. The sprite blinks in its last 30 ticks and
     * hides at 0.
     */
    short  timeLeft;
    int    amount;

    /**
     * Per-row record of heroes already hit; each entry is a byte[3] of type, id and count.
     */
    private ObjectList hitRecords = new ObjectList();
    private byte   flags;
    private byte   inheritX;
    private byte   inheritY;
    private byte   inheritZ;
    boolean  showLabel;

    private short  startSpeed;
    private short  speedStep;
    private short  gravityX;
    private short  rangeMin;
    private short  rangeMax;
    private short  rangeStep;
    private byte   dirX;
    private byte   dirY;
    short  anchorX;
    short  anchorY2;

    public Enemy(GameCanvas g) {
        super(g);
    }

    public final void load(byte type, byte name, int id,
                     Image[] frames, short[] frameCells, short[] frameTable,
                     short[] altFrameTable, short[][] actionData,
                     byte[][] frameSequences, byte[][][] hitData,
                     byte[][][] boxData) {
        init(type, name, id, frames, frameCells, frameTable, altFrameTable,
                actionData, frameSequences, hitData, boxData);
        setVisibility(1);
        showLabel = false;
        frameHold = 0;
    }

    /**
     * level is stored in kind, which update uses as a lifetime in ticks: a positive value counts
     * down and hides the sprite when it reaches 0.
     */
    public final void setInherit(byte flags, byte level, byte inhX, byte inhY, byte inhZ) {
        this.flags     = flags;
        this.kind = level;
        this.inheritX   = inhX;
        this.inheritY   = inhY;
        this.inheritZ   = inhZ;
    }

    /**
     * heroPos holds x, height and depth offsets, and x is mirrored by facing. For each axis the
     * lowest set bit wins. Bit 1 adds the partner sprite's value. Bit 2 replaces the value with a
     * random one: within the camera's width for x, 50..viewH for height, or the first world
     * bound's depth span for depth. Bit 4 adds the battle leader's value. With no bit set, the
     * offset is used as an absolute position.
     */
    public final void applyInherit(short[] heroPos) {
        int nX = facing * heroPos[0];
        int nY = heroPos[1];
        int nZ = heroPos[2];

        if ((inheritX & 1) != 0)
            nX += partnerSprite.posX;
        else if ((inheritX & 2) != 0)
            nX = ResourceLoader.randomRange(game.camera.scrollX, game.camera.scrollX + game.camera.viewW);
        else if ((inheritX & 4) != 0)
            nX += game.battle.leader.posX;

        if ((inheritY & 1) != 0)
            nY += partnerSprite.anchorY;
        else if ((inheritY & 2) != 0)
            nY = ResourceLoader.randomRange(50, game.camera.viewH);
        else if ((inheritY & 4) != 0)
            nY += game.battle.leader.anchorY;

        if ((inheritZ & 1) != 0)
            nZ += partnerSprite.posY;
        else if ((inheritZ & 2) != 0)
            nZ = ResourceLoader.randomRange(game.worldMap.bounds[0][1], game.worldMap.bounds[0][1] + game.worldMap.bounds[0][3]);
        else if ((inheritZ & 4) != 0)
            nZ += game.battle.leader.posY;

        setPosition(nX, nY, nZ);
    }

    /**
     * State 0 picks an action directly, with speed as its index. State 5 treats speed as a hitData
     * group and loads its first row. Any other state only restarts the animation.
     */
    public final void setAnim(byte state, int speed) {
        switch (state) {
            case 0:
                spareU = 13;
                actionState = 0;
                actionIndex = (byte) speed;
                break;
            case 5:
                loadFrame(speed, 0);
                break;
        }
        frameIndex = 0;
        frameTick = 0;
        animationDone = false;
    }

    public final void update() {
        // A kind of 1 hides the sprite on this tick, before any movement.
        if (kind > 0) {
            if (--kind == 0) {
                setVisibility(0);
                return;
            }
        }
        switch (actionState) {
            case 0:
                switch (spriteType) {
                    case 5:
                        if (animationDone)
                            setVisibility(0);
                        animationDone = false;
                        break;
                    // Bounce: boxW is the vertical speed added to height, and boxH is its change
                    // per tick. The first time height drops below 0 (boxX still 0), the speed and
                    // change reload from boxDepth and boxZ for one more bounce; later landings
                    // just stay at 0.
                    case 7:
                        anchorY += boxW;
                        boxW += boxH;
                        if (anchorY < 0) {
                            anchorY = 0;
                            if (boxX == 0) {
                                boxX = 1;
                                boxW = boxDepth;
                                boxH = boxZ;
                            }
                        }
                        // timeLeft falls every tick. In the last 30 ticks, odd values switch
                        // active off, giving a blink before removal at 0.
                        if (--timeLeft < 30) {
                            if (timeLeft % 2 == 1)
                                active = false;
                            else
                                active = true;
                            if (timeLeft == 0)
                                setVisibility(0);
                        }
                        animationDone = false;
                        break;
                    default:
                        animationDone = false;
                        break;
                }
                break;

            case 5:
                // Nothing moves or advances while frameHold is nonzero.
                if (frameHold == 0) {
                    if (animationDone) {
                        // stepCode (row entry 9) picks the end action. -1 removes, 0 loops through
                        // group spareY wrapping to 0, and 1 moves to the next row.
                        switch (stepCode) {
                            case -1:
                                setVisibility(0);
                                break;
                            case 0:
                                if (spareZ < hitData[spareY].length - 1) {
                                    spareZ++;
                                } else {
                                    spareZ = 0;
                                }
                                setFrame(spareY, spareZ);
                                break;
                            case 1:
                                setFrame(spareY, spareZ + 1);
                                break;
                        }
                    }
                    // Flag 1 removes the sprite once it is 50 pixels past the view edge it is
                    // travelling toward. Flag 2 does the same when it leaves the first world
                    // bound's depth range.
                    if ((flags & 1) != 0) {
                        if ((velocityX > 0 && posX > game.camera.scrollX + game.camera.viewW + 50)
                                || (velocityX < 0 && posX < game.camera.scrollX - 50))
                            setVisibility(0);
                    }
                    if ((flags & 2) != 0) {
                        if ((velocityY > 0 && posY > game.worldMap.bounds[0][1] + game.worldMap.bounds[0][3])
                                || (velocityY < 0 && posY < game.worldMap.bounds[0][1]))
                            setVisibility(0);
                    }
                    // Speeds ramp each tick. With velocityX 1, boxX 4 and boxY -1, the sprite
                    // moves 4, 3, 2, 1, 0, and the clamp below keeps boxX from going negative.
                    if (velocityX != 0) {
                        posX += velocityX * boxX;
                        boxX += boxY;
                    }
                    if (velocityY != 0) {
                        posY += velocityY * boxDepth;
                        boxDepth += boxZ;
                    }
                    anchorY += boxW;
                    if (boxY < 0) {
                        boxX = (boxX < 0) ? 0 : boxX;
                    }
                    boxW += boxH;
                    // Landing needs both a falling speed and a height below 0; height and its
                    // speed then settle at 0.
                    if (boxW < 0 && anchorY < 0) {
                        anchorY = 0;
                        boxW = 0;
                        boxH = 0;
                    }
                }
                break;
        }
        animationDone = false;
    }

    /**
     * Row layout: entry 1 is the action, entries 2 to 7 are motion values, and entries 8 to 13 and
     * 15 are follow-up and hit settings. The signs of entries 2 and 6 give the horizontal and
     * vertical directions, and their magnitudes give the speeds. The horizontal direction is
     * mirrored by facing, so entry 2 of -6 with facing -1 moves right at 6. Rows are bytes, so
     * entry 12 times 10 gives an attackPercent between -1280 and 1270.
     */
    private void loadFrame(int gId, int frameId) {
        spareU = 12;
        actionState = 5;
        spareY = (byte) gId;
        spareZ = (byte) frameId;
        actionIndex   = hitData[spareY][spareZ][1];
        startSpeed  = (short) hitData[spareY][spareZ][2];
        speedStep   = (short) hitData[spareY][spareZ][3];
        gravityX    = (short) hitData[spareY][spareZ][4];
        rangeMin    = (short) hitData[spareY][spareZ][5];
        rangeMax    = (short) hitData[spareY][spareZ][6];
        rangeStep   = (short) hitData[spareY][spareZ][7];
        if (startSpeed < 0) {
            dirX = -1;
            startSpeed = (short)(-startSpeed);
        } else if (startSpeed > 0) {
            dirX = 1;
        } else {
            dirX = 0;
        }
        dirX *= facing;
        if (rangeMax < 0) {
            dirY = -1;
            rangeMax = (short)(-rangeMax);
        } else if (rangeMax > 0) {
            dirY = 1;
        } else {
            dirY = 0;
        }
        setBounds(startSpeed, speedStep, gravityX, rangeMin, rangeMax, rangeStep);
        setVelocity(dirX, dirY);
        nextGroup = hitData[spareY][spareZ][8];
        stepCode = hitData[spareY][spareZ][9];
        hitType = hitData[spareY][spareZ][10];
        sparkKind = hitData[spareY][spareZ][11];
        attackPercent = (short)(hitData[spareY][spareZ][12] * 10);
        statusCode = hitData[spareY][spareZ][13];
        hitLimit = hitData[spareY][spareZ][15];
        spareG = -1;
        // Clearing here lets every new row hit each hero afresh.
        hitRecords.clear();

        // stepCode 0x10 stores the first battle enemy's position in anchorX/anchorY2 and stops
        // vertical motion.
        switch (stepCode) {
            case 0x10:
                anchorX = game.battle.enemies[0].posX;
                anchorY2 = game.battle.enemies[0].posY;
                velocityY = 0;
                break;
        }
    }

    public final void drawLevel() {
        // Shows levelIndex / 10 + 1, so 25 shows 3. It is drawn 20 pixels above the sprite's top,
        // which is posY minus height.
        if (showLabel) {
            game.drawOutlinedString("" + ((levelIndex / 10) + 1),
                    posX, posY - anchorY - 20,
                    Graphics.HCENTER | Graphics.BOTTOM,
                    0xFF5050, 0xFFFFFF);
        }
    }

    public final void drawShadow() {
        // The shadow stays on the ground line at posY - 4 whatever the height. Its horizontal
        // extent comes from entries 0 and 2 of frame box 1.
        short[] frm = getFrameBox((byte) 1);
        game.fillCircle(0x3D3D3D, frm[0], posY - 4, frm[2], 8, 0, 360);
    }

    public final void rollChance() {
        // linkedSprite must be a Hero, or the cast throws ClassCastException.
        Hero h = (Hero) linkedSprite;
        // Example: def 30 + 20 with attackPercent 120 gives 60 before the random term. The crit pair
        // is a percent chance.
        attackPower = (short)(h.def[0] + h.def[1]);
        attackPower = (short)(attackPower * attackPercent / 100);
        // randomSigned(6) adds jitter around the scaled power, and hitStatus comes from the row's
        // status code.
        attackPower += ResourceLoader.randomSigned(6);
        hitStatus = game.battle.statusForCode(statusCode);
        if (ResourceLoader.randomBelow(100) < h.crit[0] + h.crit[1])
            critical = true;
        else
            critical = false;
    }

    public final void setFrame(int gId, int frameId) {
        loadFrame(gId, frameId);
        frameIndex = 0;
        frameTick = 0;
        animationDone = false;
    }

    /**
     * A hitLimit of 1 or less still lets the first hit through but refuses every later one; with
     * hitLimit 2, successive calls return true, true, false. Heroes are found by a linear scan,
     * and their counts are updated in place.
     */
    public final boolean hitOnce(Hero h) {
        // Each hero (by type and id) is hit at most hitLimit times per row. The first hit is stored
        // with count 1.
        byte[] key = new byte[3];
        key[0] = h.spriteType;
        key[1] = h.spriteId;
        key[2] = 1;
        for (int i = 0; i < hitRecords.size; i++) {
            byte[] rec = (byte[]) hitRecords.get(i);
            if (key[0] == rec[0] && key[1] == rec[1]) {
                if (rec[2] < hitLimit) {
                    rec[2]++;
                    hitRecords.items[i] = rec;
                    return true;
                }
                return false;
            }
        }
        hitRecords.add(key);
        return true;
    }
}
