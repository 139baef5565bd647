/*
 * Keeps a scroll origin inside the map by chasing a Hero (follow, snapToTarget) or a
 * PlayerController (trackPlayer, centerOn), adds an optional shake offset and produces
 * screenX/screenY as the drawing origin. Each per-frame entry point first settles scrollX/scrollY
 * and then runs updateShake and computeScreen in that order, so the shake sits on top of the
 * scroll already chosen for the frame. setView must run first, because every clamp uses mapW,
 * mapH, viewW and viewH. setPanOffset queues an extra speed that the next follow adds to its step
 * and then clears.
 */
package src;

public final class Camera {

    private GameCanvas game;

    /**
     * Top-left corner of the view in map coordinates, before shake. The clamps that keep it inside
     * the map use mapW and mapH.
     */
    short  scrollX;
    short  scrollY;
    short  viewW;
    short  viewH;
    private short  mapW;
    private short  mapH;

    /**
     * Set by setShake. Cleared when the countdown ends, or by snapToTarget and centerOn.
     */
    boolean  shaking;
    /**
     * Per-frame shake offsets. updateShake zeroes them at its start, and computeScreen adds them
     * to the scroll.
     */
    short  shakeX;

    short  shakeY;

    private byte   shakeAmpX;
    private byte   shakeAmpY;
    private byte   shakeMode;
    private byte   shakeTime;
    private short  pendingShift;
    private short  lagX;
    private short  lagY;

    /**
     * Final drawing origin: scroll plus shake, floored at 0 but not capped at the map's far edge.
     */
    int    screenX;
    int    screenY;

    /**
     * Hero that follow and snapToTarget keep in view. It must be set before those run or before
     * setPanOffset is called.
     */
    Hero     target;

    public Camera(GameCanvas g) {
        game = g;
    }

    /**
     * Resets scroll to the map origin, sets a 240 by 320 view and stores the map size that the
     * scroll clamps use.
     */
    public final void setView(int sx, int sy, int vw, int vh, int mw, int mh) {
        scrollX = 0;
        scrollY = 0;
        viewW   = 240;
        viewH   = 320;
        mapW    = (short) mw;
        mapH    = (short) mh;
    }

    /**
     * Arguments are narrowed to byte, so values outside -128..127 wrap. Mode 0 jitters both axes
     * at random and mode 1 bounces vertically; any other mode gives no offset but still counts
     * down.
     */
    public final void setShake(int ampX, int ampY, int duration, int mode) {
        shakeAmpX = (byte) ampX;
        shakeAmpY = (byte) ampY;
        shakeTime = (byte) duration;
        shakeMode = (byte) mode;
        shaking   = true;
    }

    /**
     * Runs once per frame from follow or trackPlayer. Mode 1 sets shakeY to the full amplitude on
     * even frameCounter values and 0 on odd ones, giving a two-frame bounce. A duration of zero,
     * or one that became a negative byte, never counts down, so that shake lasts until
     * snapToTarget or centerOn clears it.
     */
    private void updateShake() {
        shakeX = 0;
        shakeY = 0;

        if (shaking) {
            switch (shakeMode) {
                case 0: // random
                    if (shakeAmpX > 0)
                        shakeX = (short) ResourceLoader.randomSigned(shakeAmpX);
                    if (shakeAmpY > 0)
                        shakeY = (short) ResourceLoader.randomSigned(shakeAmpY);
                    break;

                case 1: // vertical
                    if (game.frameCounter % 2 == 0)
                        shakeY = shakeAmpY;
                    break;
            }

            if (shakeTime > 0) {
                shakeTime--;
                if (shakeTime == 0)
                    shaking = false;
            }
        }
    }

    public final void follow() {
        if (target.facing == 1) {
            if (target.posX > scrollX + 90) {
                scroll((byte) 1, (short)(20 + pendingShift));
                if (target.posX < scrollX + 90)
                    scrollX = (short)(target.posX - 90);
            } else if (target.posX < scrollX + 90) {
                scroll((byte) -1, (short)(20 + pendingShift));
                if (target.posX > scrollX + 90)
                    scrollX = (short)(target.posX - 90);
            } else {
                // The hero is already on the line, so only a queued pendingShift moves the view.
                scroll((byte) 1, pendingShift);
                if (target.posX < scrollX + 90)
                    scrollX = (short)(target.posX - 90);
            }
        } else if (target.facing == -1) {
            if (target.posX < scrollX + viewW - 90) {
                scroll((byte) -1, (short)(20 + pendingShift));
                if (target.posX > scrollX + viewW - 90)
                    scrollX = (short)(target.posX - (viewW - 90));
            } else if (target.posX > scrollX + viewW - 90) {
                scroll((byte) 1, (short)(20 + pendingShift));
                if (target.posX < scrollX + viewW - 90)
                    scrollX = (short)(target.posX - (viewW - 90));
            } else {
                scroll((byte) -1, pendingShift);
                if (target.posX > scrollX + viewW - 90)
                    scrollX = (short)(target.posX - (viewW - 90));
            }
        }
        // Vertical position is not eased: the hero sits 260 pixels below the top of the view,
        // clamped to the map's height.
        scrollY = (short)(target.posY - 260);
        scrollY = (scrollY < 0) ? 0 : scrollY;
        scrollY = (scrollY > mapH - viewH) ? (short)(mapH - viewH) : scrollY;

        updateShake();
        computeScreen();
        // Clearing here means a setPanOffset value affects exactly one follow.
        pendingShift = 0;
    }

    /**
     * Adds dir times speed, then clamps to 0..mapW-viewW, applying the lower bound first.
     */
    private void scroll(byte dir, short speed) {
        scrollX += dir * speed;
        scrollX = (scrollX < 0) ? 0 : scrollX;
        scrollX = (scrollX > mapW - viewW) ? (short)(mapW - viewW) : scrollX;
    }

    /**
     * Only the lower bound is clamped, so a shake at the map's top or left edge is cut to 0
     * instead of going negative.
     */
    public final void computeScreen() {
        screenX = scrollX + shakeX;
        screenX = (screenX < 0) ? 0 : screenX;
        screenY = scrollY + shakeY;
        screenY = (screenY < 0) ? 0 : screenY;
    }

    /**
     * Any Hero with the same spriteType and spriteId as target queues the shift; all others are
     * ignored.
     */
    public final void setPanOffset(Hero hero, short speed) {
        if (hero.spriteType == target.spriteType
                && hero.spriteId == target.spriteId) {
            pendingShift = speed;
        }
    }

    /**
     * Overlap test by centers: the rectangle is visible when each center gap is within half the
     * summed sizes, with touching edges counting as visible. Example: screenX 0 and viewW 240 put
     * the view center at 120. A rectangle at qX 250 with qW 20 has center 260, a gap of 140, and
     * 140 > (240+20)>>1 = 130, so it is not visible. Halving by shift rounds odd sums down.
     */
    public final boolean isVisible(int qX, int qY, int qW, int qH) {
        int cx1 = screenX + (viewW >> 1);
        int cx2 = qX + (qW >> 1);
        int cy1 = screenY + (viewH >> 1);
        int cy2 = qY + (qH >> 1);
        return Math.abs(cx1 - cx2) <= ((viewW + qW) >> 1)
                && Math.abs(cy1 - cy2) <= ((viewH + qH) >> 1);
    }

    /**
     * Scrolls only along the player's direction, and only once the player (shifted by the world
     * map's offset) is past the view's center line on that side. The step is the player's last
     * movement, prevSpeedX/Y, which is then zeroed so it is used only once. Other direction values
     * move nothing.
     */
    public final void trackPlayer(PlayerController player) {
        switch (player.direction) {
            case 0: // up
                if (player.posY + game.worldMap.offsetY < scrollY + (viewH >> 1)) {
                    scrollY -= player.prevSpeedY;
                    scrollY = (scrollY < 0) ? 0 : scrollY;
                }
                break;
            case 1: // down
                if (player.posY + game.worldMap.offsetY > scrollY + (viewH >> 1)) {
                    scrollY += player.prevSpeedY;
                    scrollY = (scrollY + viewH > mapH) ? (short)(mapH - viewH) : scrollY;
                }
                break;
            case 2: // left
                if (player.posX + game.worldMap.offsetX < scrollX + (viewW >> 1)) {
                    scrollX -= player.prevSpeedX;
                    scrollX = (scrollX < 0) ? 0 : scrollX;
                }
                break;
            case 3: // right
                if (player.posX + game.worldMap.offsetX > scrollX + (viewW >> 1)) {
                    scrollX += player.prevSpeedX;
                    scrollX = (scrollX + viewW > mapW) ? (short)(mapW - viewW) : scrollX;
                }
                break;
        }
        updateShake();
        computeScreen();
        player.prevSpeedX = 0;
        player.prevSpeedY = 0;
        lagX -= scrollX;
        lagY -= scrollY;
    }

    /**
     * Jumps straight to the follow line for the target's facing, with none of follow's 20-pixel
     * easing, and stops any shake.
     */
    public final void snapToTarget() {
        if (target.facing == 1) {
            scrollX = (short)(target.posX - 90);
            scrollX = (scrollX < 0) ? 0 : scrollX;
        } else if (target.facing == -1) {
            scrollX = (short)(target.posX - (viewW - 90));
            scrollX = (scrollX > mapW - viewW) ? (short)(mapW - viewW) : scrollX;
        }
        scrollY = (short)(target.posY - 260);
        scrollY = (scrollY < 0) ? 0 : scrollY;
        scrollY = (scrollY > mapH - viewH) ? (short)(mapH - viewH) : scrollY;
        computeScreen();
        shaking = false;
    }

    /**
     * Centers the player, then applies the far-edge clamp before the 0 clamp, so a map smaller
     * than the view ends at 0. For example, mapW 200 with viewW 240 first gives -40, then 0. Shake
     * is stopped.
     */
    public final void centerOn(PlayerController player) {
        scrollX = (short)(player.posX - (viewW >> 1));
        if (scrollX > mapW - viewW)
            scrollX = (short)(mapW - viewW);
        if (scrollX < 0)
            scrollX = 0;
        scrollY = (short)(player.posY - (viewH >> 1));
        if (scrollY > mapH - viewH)
            scrollY = (short)(mapH - viewH);
        if (scrollY < 0)
            scrollY = 0;
        computeScreen();
        shaking = false;
    }

    /**
     * follow runs only when the world map enables it; otherwise scroll and screenX/Y stay
     * unchanged.
     */
    public final void followIfNeeded() {
        if (game.worldMap.followEnabled)
            follow();
    }

    /**
     * Direction codes are the walkers' (2 left, 3 right, 0 up, 1 down). There is no clamping and
     * screenX/Y is not recomputed here.
     */
    public final void nudge(byte dir2, short speed2, byte dir, short speed) {
        // Codes other than 2 and 3 (or 0 and 1 for dir) leave that axis unchanged.
        switch (dir2) {
            case 2: scrollX -= speed2; break;
            case 3: scrollX += speed2; break;
        }
        switch (dir) {
            case 0: scrollY -= speed; break;
            case 1: scrollY += speed; break;
        }
    }
}
