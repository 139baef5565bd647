/*
 * Sprite with three action states. State 0 stops it with action 0 and clears spareU, while states
 * 6 and 7 select action 1 without touching velocity. Every applyMove call restarts the animation.
 * Its shadow is 10 pixels tall at posY - 5, with horizontal extent from frame box 1.
 */
package src;

public final class StatusRenderer extends Sprite {

    short  savedX;

    public StatusRenderer(GameCanvas g) {
        super(g);
    }

    public final void applyMove(byte stateIdx, byte a1, byte a2) {
        switch (stateIdx) {
            case 0:
                actionState = 0;
                actionIndex = 0;
                setVelocity((byte) 0, (byte) 0);
                spareU = 0;
                break;
            case 6:
                actionState = 6;
                actionIndex = 1;
                break;
            case 7:
                actionState = 7;
                actionIndex = 1;
                break;
        }
        frameIndex = 0;
        frameTick = 0;
        animationDone = false;
    }

    public final void drawShadow() {
        short[] frm = getFrameBox((byte) 1);
        game.fillCircle(0x3D3D3D, frm[0], posY - 5, frm[2], 10, 0, 360);
    }
}
