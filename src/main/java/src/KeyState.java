/*
 * Records key input as bitmasks in static state: press and release OR bits into pending masks and
 * update the held mask, and snapshot copies all three into frame snapshots that wasPressed,
 * wasReleased and isHeld read. Calling snapshot once per frame before the queries gives each frame
 * its own press and release edges, because snapshot clears the pending edges but keeps held. While
 * enabled is false, press and release drop all pending state instead of recording the key.
 */
package src;

public final class KeyState
{
    private static int held;
    private static int pressedPending;
    private static int releasedPending;
    private static int heldSnapshot;
    private static int pressedSnapshot;
    private static int releasedSnapshot;
    static boolean enabled = true;
    private static int repeatCount;

    /**
     * Several codes share one bit; for example -7, -22 and 22 all give 0x20000, and codes 48 to 57
     * give bits 1 to 512 in order. Unmapped codes give 0, so pressing them changes no mask but
     * still resets repeatCount.
     */
    private static final int keyToMask(int key)
    {
        switch (key)
        {
        case -22:
        case -7:
        case 22:
            return 0x20000;
        case -21:
        case -6:
        case 21:
            return 0x10000;
        case -20:
        case -5:
        case 20:
            return 0x40000;
        case -4:
        case 5:
            return 32768;
        case -3:
        case 2:
            return 16384;
        case -2:
        case 6:
            return 8192;
        case -1:
        case 1:
            return 4096;
        case 35:
            return 1024;
        case 42:
            return 2048;
        case 48:
            return 1;
        case 49:
            return 2;
        case 50:
            return 4;
        case 51:
            return 8;
        case 52:
            return 16;
        case 53:
            return 32;
        case 54:
            return 64;
        case 55:
            return 128;
        case 56:
            return 256;
        case 57:
            return 512;
        default:
            return 0;
        }
    }

    /**
     * Also clears held, so a key that is still down reads as not held until it is pressed again.
     */
    public static final void clearPending()
    {
        held = 0;
        pressedPending = 0;
        releasedPending = 0;
    }

    public static final void snapshot()
    {
        // held is copied but not cleared, since a key stays held across frames until it is
        // released.
        pressedSnapshot = pressedPending;
        heldSnapshot = held;
        releasedSnapshot = releasedPending;
        pressedPending = 0;
        releasedPending = 0;
    }

    public static final void clearSnapshot()
    {
        pressedSnapshot = 0;
        heldSnapshot = 0;
        releasedSnapshot = 0;
    }

    public static final boolean wasPressed(int mask)
    {
        if ((pressedSnapshot & mask) != 0) return true;
        return false;
    }

    public static final boolean wasReleased(int mask)
    {
        if ((releasedSnapshot & mask) != 0) return true;
        return false;
    }

    public static final boolean isHeld(int mask)
    {
        if ((heldSnapshot & mask) != 0) return true;
        return false;
    }

    public static final boolean isHeldAfterDelay(int mask, int threshold)
    {
        // Counts calls since the last press, release or flushHeld; the first 10 calls return
        // false, and from the 11th on the count stays at 10 and the held bit is reported.
        repeatCount++;
        if (repeatCount > 10)
        {
            repeatCount = 10;
            if ((heldSnapshot & mask) != 0) return true;
            return false;
        }
        return false;
    }

    public static final void press(int key)
    {
        if (!enabled)
        {
            clearPending();
            return;
        }
        int mask = keyToMask(key);
        pressedPending |= mask;
        held |= mask;
        repeatCount = 0;
    }

    public static final void release(int key)
    {
        if (!enabled)
        {
            clearPending();
            return;
        }
        int mask = keyToMask(key);
        releasedPending |= mask;
        held &= ~mask;
        repeatCount = 0;
    }

    /**
     * Turns every held key into a pending release, so the next snapshot reports all of them as
     * released.
     */
    public static final void flushHeld()
    {
        int h = held;
        releasedPending |= h;
        held &= ~h;
        repeatCount = 0;
    }
}
