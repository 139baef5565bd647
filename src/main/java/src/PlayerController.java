/*
 * Player walker with idle, move and state 6. applyMove sets velocity, state and direction, then
 * picks the animation through updateAnimation. In idle it also polls held keys and re-enters
 * itself in move state. steer advances the position one step per axis and keeps the step only when
 * the battle controller reports ground and room. It stores the step taken in prevSpeedX/Y for
 * Camera.trackPlayer, which consumes and zeroes it.
 */
package src;

/**
 * Player sprite moved by four-way input. direction is 0 up, 1 down, 2 left, 3 right, set from the
 * signs of the move vector.
 */
public final class PlayerController extends Sprite {

    /**
     * Last committed step per axis, read and reset to 0 by Camera.trackPlayer.
     */
    short  prevSpeedX;
    short  prevSpeedY;
    byte   direction;

    short  boundW;
    short  boundH;
    byte   speedX;
    byte   speedY;
    boolean  isMoving;

    byte   turnDir;
    byte   turnState;
    byte   step;
    byte   dirDelta;

    short  jumpX;
    short  jumpY;

    public PlayerController(GameCanvas g) {
        super(g);
    }

    /**
     * States 0, 1 and 6 are handled; any other stateIdx only restarts the animation. State 0 falls
     * into 1 to share setVelocity.
     */
    public final void applyMove(byte stateIdx, byte a1, byte a2) {
        switch (stateIdx) {
            case 0: // idle
                actionState = 0;
                // fall through
            case 1: // move
                setVelocity(a1, a2);
                if (stateIdx == 0) {
                    updateAnimation();
                    BattleController bc = game.battle;
                    // Input is polled only outside cutscenes. The vertical and horizontal
                    // checks are separate, so a diagonal press makes two move calls and the
                    // horizontal one sets direction last.
                    if (!game.worldMap.cutscene) {
                        // Each key code is checked with KeyState.isHeld, and a matched press
                        // clears the battle controller's inputBlocked.
                        if (KeyState.isHeld(4100)) {
                            applyMove((byte) 1, (byte) 0, (byte) -1);
                            bc.inputBlocked = false;
                        } else if (KeyState.isHeld(8448)) {
                            applyMove((byte) 1, (byte) 0, (byte) 1);
                            bc.inputBlocked = false;
                        }
                        if (KeyState.isHeld(16400)) {
                            applyMove((byte) 1, (byte) -1, (byte) 0);
                            bc.inputBlocked = false;
                        } else if (KeyState.isHeld(32832)) {
                            applyMove((byte) 1, (byte) 1, (byte) 0);
                            bc.inputBlocked = false;
                        }
                    }
                    break;
                }
                actionState = 1;
                // The horizontal component wins, so a diagonal vector faces left or right. A zero
                // vector leaves direction unchanged.
                if (a1 == -1)
                    direction = 2;
                else if (a1 == 1)
                    direction = 3;
                else if (a2 == -1)
                    direction = 0;
                else if (a2 == 1)
                    direction = 1;
                updateAnimation();
                // Only speedX and speedY are passed as bounds; the other four are zero.
                setBounds(speedX, 0, 0, 0, speedY, 0);
                break;
            // updateAnimation has no branch for state 6, so actionIndex and facing keep their
            // previous values.
            case 6:
                setVelocity(a1, a2);
                actionState = 6;
                updateAnimation();
                break;
        }
        // Runs after any nested applyMove from the key checks, so the animation restarts from
        // frame 0 once more.
        frameIndex = 0;
        frameTick = 0;
        animationDone = false;
    }

    /**
     * Left and right share actions 2 and 5 and differ only by facing; up and down both set facing
     * to -1.
     */
    public final void updateAnimation() {
        switch (actionState) {
            case 0: // idle
                switch (direction) {
                    case 0: actionIndex = 0; setFacing((byte)-1); break;
                    case 1: actionIndex = 1; setFacing((byte)-1); break;
                    case 2: actionIndex = 2; setFacing((byte)-1); break;
                    case 3: actionIndex = 2; setFacing((byte) 1); break;
                }
                break;
            case 1: // move
                switch (direction) {
                    case 0: actionIndex = 3; setFacing((byte)-1); break;
                    case 1: actionIndex = 4; setFacing((byte)-1); break;
                    case 2: actionIndex = 5; setFacing((byte)-1); break;
                    case 3: actionIndex = 5; setFacing((byte) 1); break;
                }
                break;
        }
    }

    /**
     * Each axis moves by its current step, then asks the battle controller whether the new spot is
     * on ground with room. If so, the step is kept, recorded in prevSpeedX/Y and grown by boxY or
     * boxZ; otherwise the move is undone. Example: boxX 3 and boxY 1 give steps of 3, 4, 5 on
     * successive calls. The axes are checked separately, so a blocked diagonal can still slide
     * along one of them.
     */
    public final void steer(byte dx, byte dy) {
        switch (dx) {
            case -1:
                posX -= boxX;
                if (game.battle.isOnGround() && game.battle.hasRoom()) {
                    prevSpeedX = boxX;
                    boxX += boxY;
                    setFacing((byte) -1);
                    direction = 2;
                    updateAnimation();
                } else {
                    posX += boxX;
                }
                break;
            case 1:
                posX += boxX;
                if (game.battle.isOnGround() && game.battle.hasRoom()) {
                    prevSpeedX = boxX;
                    boxX += boxY;
                    setFacing((byte) 1);
                    direction = 3;
                    updateAnimation();
                } else {
                    posX -= boxX;
                }
                break;
        }

        switch (dy) {
            case -1:
                posY -= boxDepth;
                if (game.battle.isOnGround() && game.battle.hasRoom()) {
                    prevSpeedY = boxDepth;
                    boxDepth += boxZ;
                    direction = 0;
                    updateAnimation();
                } else {
                    posY += boxDepth;
                }
                break;
            case 1:
                posY += boxDepth;
                if (game.battle.isOnGround() && game.battle.hasRoom()) {
                    prevSpeedY = boxDepth;
                    boxDepth += boxZ;
                    direction = 1;
                    updateAnimation();
                } else {
                    posY -= boxDepth;
                }
                break;
        }
    }

    /**
     * Returns a new array on each call: posX, posY, boundW, boundH.
     */
    public final short[] getRect() {
        short[] r = new short[4];
        r[0] = posX;
        r[1] = posY;
        r[2] = boundW;
        r[3] = boundH;
        return r;
    }
}
