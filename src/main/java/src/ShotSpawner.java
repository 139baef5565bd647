package src;

public final class ShotSpawner extends Sprite {
   byte count;
   byte phase;
   short occupiedSlots;

   public ShotSpawner(GameCanvas game) {
      super(game);
   }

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
         byte id = this.spriteId;
         // XOR flips this sprite's bit in the current map flag word, so a second call flips it
         // back.
         worldMap.flags[worldMap.bitIndex] ^= 1 << id;
      }

      this.frameIndex = 0;
      this.frameTick = 0;
      this.animationDone = false;
   }

   public final void update() {
      switch(this.actionState) {
      case 4:
         if (this.animationDone) {
            this.setState((byte)0);
         }
         break;
      }

      // Cleared every tick, so only an animation that has just finished ends the action.
      this.animationDone = false;
   }

   public final void spawnWave(Sprite source, int[] dropInfo) {
      byte dropKind = source.spareD;
      this.applyMode((byte)4, (byte)0, (byte)0);
      // A negative phase skips spawning, but the item drop below still runs.
      if (this.phase >= 0) {
         BattleController battle = this.game.battle;
         battle.setOrigin(this.posX, this.posY);
         // The search starts at the centre cell, slot 4.
         battle.gridSlot = 4;

         for(int i = 0; i < this.count; ++i) {
            // pick a random free cell of the 3x3 grid around the origin
            while((this.occupiedSlots & 1 << battle.gridSlot) != 0) {
               battle.gridSlot = (byte)loader.randomBelow(9);
            }

            // Slot 0..8 maps to a 3x3 grid. Slot 4 gives offset (0,0), slot 0 gives (-30,-16),
            // slot 8 gives (30,16).
            battle.spawnX = (short)(battle.originX + ((battle.gridSlot % 3 - 1) * 30));
            battle.spawnY = (short)(battle.originY + ((battle.gridSlot / 3 - 1) << 4));
            short spawnX = battle.spawnX;
            short spawnY = battle.spawnY;
            int index = battle.findFreeSlot();
            battle.sprites[index].load((byte)7, this.phase, index, battle.resources.itemIconImages, battle.resources.itemIconTable, null, battle.resources.itemIconFlags, battle.resources.itemIconRegions, battle.resources.itemIconSequences, null, null);
            ((Enemy)battle.sprites[index]).actionSequence = battle.actionSequences[20];
            battle.sprites[index].setPosition(spawnX, (short)10, spawnY);
            battle.sprites[index].setBounds((byte)0, (byte)0, (short)20, (short)-6, (short)2, (short)-2);
            battle.sprites[index].setGroup((byte)-1);
            battle.sprites[index].setVelocity((byte)0, this.phase);
            battle.sprites[index].timeLeft = 300;
            byte slot = battle.gridSlot;
            // Mark the cell as taken so later spawns from this spawner land elsewhere.
            this.occupiedSlots = (short)(this.occupiedSlots | 1 << slot);
         }
      }

      // Kinds 0 to 3 drop a random item kind 0 to 3, kind 4 always drops kind 4, and any other
      // kind drops nothing.
      switch(dropKind) {
      case 0:
      case 1:
      case 2:
      case 3:
         int kind = loader.randomBelow(4);
         this.game.battle.dropItem((byte)kind, (byte)source.facing, dropInfo[0], dropInfo[1], dropInfo[2]);
         break;
      case 4:
         this.game.battle.dropItem((byte)4, (byte)source.facing, dropInfo[0], dropInfo[1], dropInfo[2]);
      }

   }

   public final void fire() {
      short[] box = this.getFrameBox((byte)1);
      this.game.fillCircle(0, box[0], this.posY - 5, box[2], 10, 0, 360);
   }
}
