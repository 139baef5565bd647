/*
 * Walker sprite whose state and facing change only through calls from other code. applyMove sets
 * state 0 or 1 along with a direction, and updateAnimation maps that state and direction to
 * actionIndex and facing. getRect reports position together with boundW/boundH. meet records an
 * encounter point and starts timer at 10.
 */
package src;

/**
 * Same movement and animation rules as PlayerController, with no input polling.
 */
public final class EnemyController extends Sprite {

    byte   direction;
    byte   lives;

    short  boundW;
    short  boundH;
    byte   prevDir;
    byte   phase;
    byte   timer;
    byte   pathIndex;
    byte   landed;
    byte   stepLen;
    byte   speedX;
    byte   speedY;
    byte   flipFlag;
    byte   hitCount;
    byte   hitFlag;

    short  centerX;
    short  centerY;

    public EnemyController(GameCanvas g) {
        super(g);
    }

    /**
     * Only states 0 and 1 change anything; any other stateIdx just restarts the animation. State 0
     * falls into 1 to share setVelocity, then stops before direction and bounds change.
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
                    break;
                }
                actionState = 1;
                if (a1 == -1)
                    direction = 2;
                else if (a1 == 1)
                    direction = 3;
                else if (a2 == -1)
                    direction = 0;
                else if (a2 == 1)
                    direction = 1;
                updateAnimation();
                // speedX and speedY are passed as the only nonzero bounds.
                setBounds(speedX, 0, 0, 0, speedY, 0);
                break;
        }
        frameIndex = 0;
        frameTick = 0;
        animationDone = false;
    }

    /**
     * Left and right share one action (2 for idle, 5 for move) and differ only by facing. Other
     * actionState values leave everything as it is.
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

    public final short[] getRect() {
        short[] r = new short[4];
        r[0] = posX;
        r[1] = posY;
        r[2] = boundW;
        r[3] = boundH;
        return r;
    }

    /**
     * Stores dir in flipFlag, adding 8 when direction is 2. centerX starts at posX plus the map's
     * offsetX and is then shifted by offsetY: left for direction 2, right otherwise. centerY is
     * posY minus offsetY.
     */
    public final void meet(byte dir) {
        flipFlag = dir;
        timer = 10;
        hitFlag = 0;
        landed = 0;
        centerX = (short)(posX + game.worldMap.offsetX);
        if (direction == 2) {
            flipFlag += 8;
            centerX -= game.worldMap.offsetY;
        } else {
            centerX += game.worldMap.offsetY;
        }
        centerY = (short)(posY - game.worldMap.offsetY);
    }
}
