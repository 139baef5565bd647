/*
 * Sprite with four extra byte fields, hitX, hitY, hitW and hitH, and no added behavior.
 */
package src;

public final class Hitbox extends Sprite {

    byte hitX, hitY, hitW, hitH;

    public Hitbox(GameCanvas g) {
        super(g);
    }
}
