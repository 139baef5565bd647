/*
 * A Sprite that adds two preset actions and a bounds getter. setAction turns 8 or 9 into the
 * matching state and sequence slot, faces left, and restarts the animation.
 */
package src;

public final class PlayerSprite extends Sprite {
   byte pendingTurn;
   byte spareByte;
   short width;
   short height;

   public PlayerSprite(GameCanvas game) {
      super(game);
   }

   public final void setAction(byte action) {
      switch(action) {
         case 8:
            this.actionState = 8;
            this.actionIndex = 0;
            this.setFacing((byte)-1);
            break;
         case 9:
            this.actionState = 9;
            this.actionIndex = 1;
            this.setFacing((byte)-1);
      }

      // Any other action also restarts the frames and clears animationDone, but leaves the state
      // as it was.
      this.frameIndex = 0;
      this.frameTick = 0;
      this.animationDone = false;
   }

   public final short[] getBounds() {
      return new short[]{this.posX, this.posY, this.width, this.height};
   }
}
