/*
 * Per-unit record of kind, position, motion, life and timer values, with a five-byte buffer made
 * in the constructor.
 */
package src;

final class Unit
{
    byte kind;
    byte direction;
    String label;
    short posX;
    short posY;
    byte state;
    byte speed;
    byte life;
    boolean visible;
    byte[] buffer;
    GameCanvas owner;
    int timer;
    byte hitPoints;

    public Unit(GameCanvas gc)
    {
        buffer = new byte[5];
        owner = gc;
    }

    /**
     * Stores dx in direction and dy in speed; x and y are narrowed to short.
     */
    final void setState(byte duration, byte dx, byte dy, int x, int y)
    {
        posX = (short)x;
        posY = (short)y;
        life = duration;
        direction = dx;
        speed = dy;
    }
}
