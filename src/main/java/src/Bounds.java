/*
 * Sprite subtype that adds four short edge fields: left, top, right and bottom.
 */
package src;

public final class Bounds extends Sprite
{
    short left;
    short top;
    short right;
    short bottom;

    public Bounds(GameCanvas canvas)
    {
        super(canvas);
    }
}
