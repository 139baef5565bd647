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
    byte layer;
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
     * x and y are narrowed to short, so values outside -32768 to 32767 wrap.
     */
    final void setState(byte dir, byte spd, byte layr, int x, int y)
    {
        posX = (short)x;
        posY = (short)y;
        speed = spd;
        layer = layr;
        direction = dir;
    }
}
