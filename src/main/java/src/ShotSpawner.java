/*
 * Places item pickups in a 3x3 grid around this sprite, then shows a spark whose kind comes from
 * the source sprite. Calling spawnWave switches the sprite to mode 4, which stops it, toggles its
 * bit in the world map flags and hides it once its animation ends in update.
 */
package src;

public final class ShotSpawner extends Sprite {
   byte count;
   byte item;
   /**
    * Bits 0 to 8 mark grid cells already used; the mask is kept across waves.
    */
   short occupiedSlots;

   public ShotSpawner(GameCanvas game) {
      super(game);
   }

   /**
    * Mode 0 idles and mode 4 enters the spent state with action 7; every mode restarts the
    * animation, and the last two arguments are ignored.
    */
   public final void applyMode(byte mode, byte unusedA, byte unusedB) {
      switch(mode) {
      case 0:
         this.actionState = 0;
         this.actionIndex = 0;
         this.setVelocity((byte)0, (byte)0);
         this.spareU = 0;
         break;
      case 4:
         this.setVelocity((byte)0, (byte)0);
         this.actionState = 4;
         this.actionIndex = 7;
         BitBuffer worldMap = this.game.worldMap;
         // XOR toggles the bit, so a second mode-4 call clears it again.
         worldMap.flags[worldMap.bitIndex] ^= 1 << this.spriteId;
      }

      this.frameIndex = 0;
      this.frameTick = 0;
      this.animationDone = false;
   }

   public final void update() {
      switch(this.actionState) {
      case 4:
         if (this.animationDone) {
            // Hides the sprite only after the mode-4 animation has finished.
            this.setVisibility(0);
         }
         break;
      }

      this.animationDone = false;
   }

   public final void spawnWave(Sprite source, int[] dropInfo) {
      byte sparkKind = source.sparkKind;
      this.applyMode((byte)4, (byte)0, (byte)0);
      // A negative item skips spawning, but the spark below still runs.
      if (this.item >= 0) {
         BattleController battle = this.game.battle;
         battle.spawnAt(this.posX, this.posY);
         // Starting at the centre cell 4 puts the first item on the origin when that cell is free.
         battle.cellIndex = 4;

         for(int i = 0; i < this.count; ++i) {
            // pick a random free cell of the 3x3 grid around the origin
            while((this.occupiedSlots & 1 << battle.cellIndex) != 0) {
               battle.cellIndex = (byte)ResourceLoader.randomBelow(9);
            }

            // Column offsets step by 30 and rows by 16: cell 5 gives (+30, 0) and cell 0 gives
            // (-30, -16).
            battle.spawnX = (short)(battle.originX + ((battle.cellIndex % 3 - 1) * 30));
            battle.spawnY = (short)(battle.originY + ((battle.cellIndex / 3 - 1) << 4));
            int index = battle.findFreeEnemySlot();
            battle.enemies[index].load((byte)7, this.item, index, battle.game.itemIconImages, battle.game.itemIconTable, null, battle.game.itemIconFlags, battle.game.itemIconRegions, battle.game.itemIconSequences, null, null);
            battle.enemies[index].actionSequence = battle.animData[20];
            battle.enemies[index].setPosition(battle.spawnX, 10, battle.spawnY);
            battle.enemies[index].setBounds(0, 0, 20, -6, 2, -2);
            battle.enemies[index].setFacing((byte)-1);
            battle.enemies[index].setVelocity((byte)0, this.item);
            battle.enemies[index].timeLeft = 300;
            // Marks the chosen cell so later items, in this wave or the next, pick another.
            this.occupiedSlots = (short)(this.occupiedSlots | 1 << battle.cellIndex);
         }
      }

      // Kinds 0 to 3 show a random spark 0 to 3, kind 4 always spark 4, and any other kind
      // none.
      switch(sparkKind) {
      case 0:
      case 1:
      case 2:
      case 3:
         int kind = ResourceLoader.randomBelow(4);
         this.game.battle.addEffect(kind, source.facing, dropInfo[0], dropInfo[1], dropInfo[2]);
         break;
      case 4:
         this.game.battle.addEffect(4, source.facing, dropInfo[0], dropInfo[1], dropInfo[2]);
      }

   }

   public final void drawShadow() {
      short[] box = this.getFrameBox((byte)1);
      // Draws a full ellipse 10 high at 5 above posY, with its x and width taken from frame box 1.
      this.game.fillCircle(0, box[0], this.posY - 5, box[2], 10, 0, 360);
   }
}
