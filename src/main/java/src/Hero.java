/*
 * Runs one battle sprite, and its spriteType decides the role. Type 0 follows held keys and
 * registers with the battle, while non-summoned types 1 and 2 drop items and count down
 * enemiesLeft when they die. The same class also backs the clones and timed helpers it spawns.
 * update advances timers, physics and state changes, updateAction applies the per-frame work of
 * the current script step, updateBuffs ticks status effects, and onHit turns an incoming attack
 * into a reaction, damage and a number popup. Scripted moves go through playAnim, which loads one
 * hitData row into motion values and a stepCode. Much state is shared through game.battle,
 * game.camera and game.worldMap, and through partnerSprite and linkedSprite, which tie two sprites
 * together for grabs, throws and summons.
 */
package src;

import javax.microedition.lcdui.Image;

public final class Hero extends Sprite {
   /**
    * Pool of five floating popups for text or damage numbers. showText and spawnNumber take the
    * first one whose life has run out, and drawPopups draws and ages them. When all five are busy,
    * a new popup is not shown.
    */
   private Unit[] popups = new Unit[5];
   /**
    * Stats keep two slots: slot 0 is the base or current value and slot 1 a bonus or copy. Attack,
    * defence and crit are used as slot 0 plus slot 1. hp and mp use slot 0 only, capped by
    * maxHp[0] and maxMp[0], and setBaseStats and setHalfStats mirror the max values into slot 1.
    */
   int[] maxHp;
   int[] hp;
   int[] maxMp;
   int[] mp;
   int[] maxDef;
   int[] def;
   int[] maxAtk;
   int[] atk;
   int[] maxCrit;
   int[] crit;
   /**
    * Walking step sizes: rank[0] is the x step and rank[1] the y step, used by setState for
    * walking and by the scripted walks in updateAction. The speed status adds 4 and 2 while it is
    * active.
    */
   byte[] rank;
   /**
    * Reaction number picked by setState(3): 1 to 6 from the weighted roll, 7 while stunned, and 0
    * when cleared.
    */
   byte behaviour;
   byte hitFrame;
   /**
    * General counter, lowered once per update down to 0. It is set to 100 while held, thrown or
    * auto-walking, to 10 by steps 10 and 11 and after a player knockdown, to 1000 by step -16, and
    * to 30 when rage maxes out. setState(0) resets it.
    */
   short cooldown;
   boolean negativeDir;
   /**
    * Height above the feet where popups spawn, also used by setJump for jumpY. initStage takes it
    * from the first body box.
    */
   private short hudOffset;
   byte[][] animTable;
   short[][] hitboxTable;
   /**
    * Countdown for a sprite tied to linkedSprite, where 0 means no timer. update ends it early
    * when the linked sprite's state is 0.
    */
   short lifeTimer;
   short[] cooldowns;
   /**
    * Column 14 of the current hitData row. While in script state 5, a nonzero value makes onHit
    * skip the reaction, but the damage is still taken because hitResult stays 0.
    */
   private byte lockState;
   byte level;
   /**
    * Knockdown mode from config[15 + level]. For most hit types 0 plays a flinch in place (phase
    * 4) and 1 a launch (phase 5); other values enter state 3 without loading a motion row.
    */
   private byte hitSide;
   boolean hpBarShown;
   /**
    * Live clones spawned by step 18. At 3, reaction 4 is locked with cooldowns[3] = -1, and each
    * clone's death lowers the count and unlocks the slot.
    */
   byte cloneCount;
   boolean summoned;
   /**
    * Per-step log of targets as {spriteType, spriteId, count} byte triples. playAnim clears it, so
    * hitLimit counts hits within one step.
    */
   private ObjectList hitLog;
   /**
    * Bit mask over the nine cells of the 3x3 drop grid, bit n for cell n, marking cells that
    * already hold one of this sprite's drops. initStage resets it.
    */
   short usedSlots;
   /**
    * Number of drop rolls on death, taken from config[6]. The battle adds levelStats[15] more
    * rolls.
    */
   byte dropCount;
   byte waitTimer;
   byte maxWait;
   /**
    * Rage from addRage, 0 to 10. It falls back to 0 once rageTimer runs out, and each addRage
    * refreshes that timer to 30. Above 9 it turns a standing flinch into a launch.
    */
   private byte rage;
   private byte rageTimer;
   byte[] config;
   /**
    * Scratch copies of a motion row, filled by playAnim or loadFrame. velX and accelY end up as
    * magnitudes and dirX and dirY as signs, with facing already applied, before all of them go to
    * setBounds and setVelocity.
    */
   private short velX;
   private short holdX;
   private short accelX;
   private short velY;
   private short accelY;
   private short holdY;
   private byte dirX;
   private byte dirY;
   /**
    * Group returned by battle.findTarget, or -1 when none. Chained steps restart at step 0 of that
    * group.
    */
   private int targetId;
   /**
    * Countdown for steps 23 and 27. playAnim sets it to 10, and update lowers it each tick the
    * step's animation is reported done.
    */
   private byte spinTimer;
   int lastDamage;
   /**
    * Outcome of the latest onHit. 0 means the hit was taken, -1 a reaction without damage, -2 a
    * grab whose damage is stored for later, and -3 an ignored hit because the target lies down
    * (actionIndex 6).
    */
   byte hitResult;
   /**
    * Damage of the latest taken or grab hit, kept with lastCrit. Step 15 of the grabber deals it
    * when the carried sprite lands.
    */
   private int lastDamageHolder;
   private boolean lastCrit;
   /**
    * Set to 100 by hit type -6 and counted down in update. While it is nonzero, a grabber in step
    * 31 keeps walking with this sprite.
    */
   private short staggerTimer;
   /**
    * One bit per status, with bit n tied to statusTimers[n]. applyBuff sets bits, updateBuffs
    * clears each when its timer reaches 0, and clearBuffs clears all at once.
    */
   short statusFlags;
   short[] statusTimers;
   byte fallFrames;
   byte jumpDir;
   byte landFrame;
   byte fallTimer;
   short jumpX;
   short jumpY;

   /**
    * Allocates the two-slot stat arrays, ten status timers and the five popups once. initStage
    * later resets per-stage fields on the same objects.
    */
   public Hero(GameCanvas canvas) {
      super(canvas);
      this.maxHp = new int[2];
      this.hp = new int[2];
      this.maxMp = new int[2];
      this.mp = new int[2];
      this.maxDef = new int[2];
      this.def = new int[2];
      this.maxAtk = new int[2];
      this.atk = new int[2];
      this.maxCrit = new int[2];
      this.crit = new int[2];
      this.rank = new byte[2];
      this.statusTimers = new short[10];

      for(byte index = 0; index < this.popups.length; ++index) {
         this.popups[index] = new Unit(canvas);
      }

      // Indexed by behaviour - 1, one per hit reaction 1 to 6. A value of -1 locks that reaction
      // until it is reset to 0.
      this.cooldowns = new short[6];
      this.hitLog = new ObjectList();
   }

   /**
    * Loads graphics and script data through init, then resets per-stage fields so a battle slot
    * can be reused. config gives rank from entries 3 and 4 and dropCount from entry 6, and
    * drawHpBar and setLevel read entry 8 and entries 15 onward later. Stats, rage, cooldowns and
    * status timers are not reset here, but statusFlags is cleared so old timers are ignored.
    * Callers set stats afterwards with setBaseStats or setHalfStats, as steps 18 and 26 do.
    */
   public final void initStage(byte type, byte name, int id, Image[] frames, short[] frameCells, short[] frameTable, short[] altFrameTable, short[][] actionData, byte[][] frameSequences, byte[][][] hitData, byte[][][] boxData, byte[] config) {
      this.init(type, name, id, frames, frameCells, frameTable, altFrameTable, actionData, frameSequences, hitData, boxData);
      this.config = config;
      this.rank[0] = this.config[3];
      this.rank[1] = this.config[4];
      this.dropCount = this.config[6];
      // Body boxes take four entries per frame. Entry 1 of the first frame of animation 0 sets how
      // high above the feet popups start. For example, an entry of -60 gives hudOffset 70.
      this.hudOffset = (short)(-altFrameTable[(frameSequences[0][0] << 2) + 1] + 10);
      this.setVisibility(1);

      for(byte popup = 0; popup < this.popups.length; ++popup) {
         this.popups[popup].life = 0;
      }

      this.usedSlots = 0;
      this.behaviour = 0;
      this.hitFrame = 0;
      this.lifeTimer = 0;
      this.frameHold = 0;
      this.hpBarShown = false;
      this.cloneCount = 0;
      this.statusFlags = 0;
      this.summoned = false;
      this.waitTimer = 0;
      this.maxWait = 30;
   }

   /**
    * animTable row 13 holds the six reaction weights that setState(3) reads for types 1 and 2.
    * This must therefore run before such a sprite is first hit.
    */
   public final void setTables(byte[][] animTable, short[][] hitboxTable) {
      this.animTable = animTable;
      this.hitboxTable = hitboxTable;
   }

   public final void clearBehaviour() {
      this.behaviour = 0;
      this.hitFrame = 0;
   }

   /**
    * Advances one tick. It first runs down rage, stagger, lifeTimer and the cooldowns, then
    * handles actionState: 1 walks, 3 plays a hurt or knockdown sequence, 4 waits for the death
    * animation, 5 follows a script, and 6 and 7 move without map clamping.
    */
   public final void update() {
      if (this.rageTimer > 0) {
         --this.rageTimer;
         if (this.rageTimer == 0) {
            this.rage = 0;
         }
      }

      if (this.staggerTimer > 0) {
         --this.staggerTimer;
      }

      // A sprite with lifeTimer set is tied to linkedSprite. It expires after the countdown, or
      // on this tick if linkedSprite's lifeState is 0. It then dies and starts the linked sprite's
      // follow-up animation.
      if (this.lifeTimer > 0) {
         if (this.linkedSprite.state == 0) {
            this.lifeTimer = 1;
         }

         --this.lifeTimer;
         if (this.lifeTimer == 0) {
            // A sprite still in script state 5 is not ended mid-script. lifeTimer is set back to
            // 1, so the expiry is tried again next tick.
            if (this.actionState != 5) {
               this.setState((byte)4, (byte)0, (byte)0, 0);
               BattleController battle = this.game.battle;
               this.linkedSprite.actionSequence = battle.animData[13];
               ((Hero)this.linkedSprite).playAnim(battle.effectSprites[15], battle.effectSeqs[15]);
            } else {
               this.lifeTimer = 1;
            }
         }
      }

      if (this.cooldown > 0) {
         --this.cooldown;
      }

      // Reaction cooldowns tick down to 0. A slot locked at -1 stays locked, because only positive
      // values are lowered.
      for(int slot = 0; slot < this.cooldowns.length; ++slot) {
         if (this.cooldowns[slot] > 0) {
            --this.cooldowns[slot];
         }
      }

      switch(this.actionState) {
      case 1:
         // Only the key-driven type 0 sprite, outside cutscenes, stops by itself when the held key
         // mask is released or its direction is zero. Other sprites keep moving until something
         // else changes their state.
         if (this.spriteType == 0 && !this.game.worldMap.cutscene && (!KeyState.isHeld(61780) || this.velocityX == 0 && this.velocityY == 0)) {
            this.setState((byte)0, (byte)0, (byte)0, 0);
         } else {
            this.applyPhysics();
         }
         break;
      // Hurt state, phased by spareH: 4 is a standing flinch, 5 airborne, 6 lying down, and 8
      // grabbed (set by hit type -2, with no handler here). Nothing advances while frameHold is
      // nonzero, which gives the hit-stop set by setLinkFlags.
      case 3:
         if (this.frameHold == 0) {
            this.applyPhysics();
            switch(this.spareH) {
            case 4:
               // Rage above 9 turns a flinch into a launch with actionIndex 5 and motion row 1.
               // For example, ten addRage calls, each within 30 ticks of the previous one, reach
               // rage 10.
               if (this.rage > 9) {
                  this.setState((byte)3, (byte)0, (byte)0, 0);
                  this.actionIndex = 5;
                  this.loadFrame(1);
                  this.spareH = 5;
               } else if (this.animationDone) {
                  this.setState((byte)0, (byte)0, (byte)0, 0);
               }
               break;
            case 5:
               // While airborne, the animation is pinned at frame length / 2 - 1 of the current
               // sequence by resetting frameTick each tick. For a sequence array of 8 entries,
               // that is frame 3.
               if (this.frameIndex == this.frameSequences[this.actionSequence[this.actionIndex]].length / 2 - 1) {
                  this.frameTick = 0;
               }

               // Landing spawns effect 5 thirty pixels ahead of the sprite, facing the other way.
               // It then switches to the lying-down phase with actionIndex 6, keeping boxX and
               // passing -2 as the second motion value.
               if (this.anchorY == 0) {
                  this.game.battle.addEffect(5, (byte)(-this.facing), this.posX + this.facing * 30, this.anchorY, this.posY);
                  this.spareH = 6;
                  this.actionIndex = 6;
                  this.setBounds(this.boxX, -2, 0, 0, 0, 0);
                  this.frameIndex = 0;
                  this.frameTick = 0;
               }
               break;
            case 6:
               // When the lying-down animation ends, a dead sprite goes to dying state 4 and is
               // credited. A living one clears rage and stands up, and the player type gets
               // cooldown 10.
               if (this.animationDone) {
                  if (this.isDead()) {
                     this.setState((byte)4, (byte)0, (byte)0, 0);
                     BattleController battle = this.game.battle;
                     // A dead clone gives its slot back to its caster: cloneCount drops, and
                     // reaction 4 is unlocked if three clones had locked it.
                     if (this.summoned) {
                        ((Hero)this.linkedSprite).cloneCount--;
                        if (((Hero)this.linkedSprite).cooldowns[3] == -1) {
                           ((Hero)this.linkedSprite).cooldowns[3] = 0;
                        }
                     } else {
                        // Non-summoned types 1 and 2 write a marker and their spriteName into HUD
                        // values 10 to 16, then roll drops and count down the enemies left.
                        switch(this.spriteType) {
                        case 1:
                        case 2:
                           battle.game.hud.setHudValue((byte)10, 1);
                           battle.game.hud.setHudValue((byte)11, this.spriteName);
                           battle.game.hud.setHudValue((byte)12, this.spriteName);
                           battle.game.hud.setHudValue((byte)13, this.spriteName);
                           battle.game.hud.setHudValue((byte)14, this.spriteName);
                           battle.game.hud.setHudValue((byte)15, this.spriteName);
                           battle.game.hud.setHudValue((byte)16, this.spriteName);
                           // A type 1 kill sets dropFlag to 2 only while it is still 0.
                           if (this.spriteType == 1 && battle.dropFlag == 0) {
                              battle.dropFlag = 2;
                           }

                           // Drops start in cell 4, the centre of the grid. Random cells are tried
                           // only once the current cell is marked used.
                           battle.cellIndex = 4;
                           battle.spawnAt(this.posX, this.posY);

                           // Rolls dropCount plus levelStats[15] times. Each success marks its
                           // cell, so later drops spread over the grid.
                           for(int drop = 0; drop < this.dropCount + battle.levelStats[15]; ++drop) {
                              // pick a free cell of the 3x3 drop grid
                              while((this.usedSlots & 1 << battle.cellIndex) != 0) {
                                 battle.cellIndex = (byte)ResourceLoader.randomBelow(9);
                              }

                              // Cell columns are 30 pixels apart and rows 16. For example, cell 7
                              // (column 1, row 2) lands at originX, originY + 16, and cell 0 at
                              // originX - 30, originY - 16.
                              battle.spawnX = (short)(battle.originX + (battle.cellIndex % 3 - 1) * 30);
                              battle.spawnY = (short)(battle.originY + (battle.cellIndex / 3 - 1 << 4));
                              byte[] table = battle.dropTable[this.spriteName];
                              // The table holds (item, weight) pairs ended by a negative item or
                              // the array end, and the roll from randomBelow(100) is compared with
                              // the running total. For example, with {3, 20, 5, 30, -1} a roll of
                              // 35 passes 20 and falls under 50, giving item 5. Any roll of 50 or
                              // more gives no drop.
                              int roll = ResourceLoader.randomBelow(100);
                              byte item = -128;
                              byte total = 0;

                              for(int entry = 0; entry < table.length && table[entry] >= 0; entry += 2) {
                                 total += table[entry + 1];
                                 if (roll < total) {
                                    item = table[entry];
                                    break;
                                 }
                              }

                              boolean dropped;
                              // A failed roll leaves the cell unmarked, so the next drop may use
                              // the same cell.
                              if (item == -128) {
                                 dropped = false;
                              } else {
                                 int value;
                                 // Type 4 items drop as item 33 carrying an amount equal to
                                 // itemValue times levelStats[14] + 1. For example, a value of 50
                                 // with levelStats[14] = 1 gives 100. Other items carry 0.
                                 if (battle.game.hud.itemTypes[item] == 4) {
                                    value = battle.game.hud.itemValue(item) * (battle.levelStats[14] + 1);
                                    item = 33;
                                 } else {
                                    value = 0;
                                 }

                                 int slot = battle.findFreeEnemySlot();
                                 // The drop takes a free enemy slot as a type 7 sprite built from
                                 // the item icon sets. It starts at height 10 with timeLeft 300,
                                 // and amount holds its value.
                                 battle.enemies[slot].load((byte)7, item, slot, battle.game.itemIconImages, battle.game.itemIconTable, null, battle.game.itemIconFlags, battle.game.itemIconRegions, battle.game.itemIconSequences, null, null);
                                 battle.enemies[slot].actionSequence = battle.animData[20];
                                 battle.enemies[slot].setPosition(battle.spawnX, 10, battle.spawnY);
                                 battle.enemies[slot].setBounds(0, 0, 20, -6, 2, -2);
                                 battle.enemies[slot].setFacing((byte)-1);
                                 battle.enemies[slot].setVelocity((byte)0, item);
                                 battle.enemies[slot].spareU = 10;
                                 battle.enemies[slot].timeLeft = 300;
                                 battle.enemies[slot].amount = value;
                                 dropped = true;
                              }

                              if (dropped) {
                                 this.usedSlots |= 1 << battle.cellIndex;
                              }
                           }

                           // Each kill counts enemiesLeft down, and reaching 0 arms winTimer
                           // with 30.
                           --battle.enemiesLeft;
                           if (battle.enemiesLeft == 0) {
                              battle.winTimer = 30;
                           }
                           break;
                        default:
                           break;
                        }
                     }

                     // Every death that reaches this branch is recorded for the sprite's
                     // spriteName, clones included.
                     this.game.hud.addRecord(1, this.spriteName, 1);
                     break;
                  }

                  // A sprite that survives a knockdown clears rage and its timer, so a new rage
                  // build-up starts from 0.
                  this.rage = 0;
                  this.rageTimer = 0;
                  this.setState((byte)0, (byte)0, (byte)0, 0);
                  if (this.spriteType == 0) {
                     this.cooldown = 10;
                  }
               }
               break;
            default:
               break;
            }
         }
         break;
      // Dying: once the death animation ends, the sprite is hidden with setVisibility(0).
      case 4:
         if (this.animationDone) {
            this.setVisibility(0);
         }
         break;
      case 5:
         // Script state, run only when frameHold is 0. The first switch can branch early, the
         // second advances when the animation is done, and physics runs last.
         if (this.frameHold == 0) {
            // playAnim sets spareG to -1, and any other value written during the step makes these
            // steps jump ahead at once. Steps -16 and 3 go to the next step, and 21, 33 and 35
            // skip two.
            switch(this.stepCode) {
            case -16:
               if (this.spareG != -1) {
                  this.playThen(this.spareY, this.spareZ + 1);
               }
               break;
            case 3:
               if (this.spareG != -1) {
                  this.playThen(this.spareY, this.spareZ + 1);
               }
               break;
            case 21:
               if (this.spareG != -1) {
                  this.playThen(this.spareY, this.spareZ + 2);
               }
               break;
            case 33:
               if (this.spareG != -1) {
                  this.playThen(this.spareY, this.spareZ + 2);
               }
               break;
            case 35:
               if (this.spareG != -1) {
                  this.playThen(this.spareY, this.spareZ + 2);
               }
               break;
            default:
               break;
            }

            // When a step's animation finishes, stepCode decides the next step. Most advance to
            // spareZ + 1. Steps -1, 30, 38 and 40 end the script and return to idle.
            if (this.animationDone) {
               switch(this.stepCode) {
               case -16:
                  this.playAnim(this.spareY, this.spareZ + 1);
                  break;
               case -15:
               case -14:
               case -10:
                  this.targetId = this.game.battle.findTarget();
                  if (this.targetId == -1) {
                     this.playAnim(this.spareY, this.spareZ + 1);
                     break;
                  }

                  this.spareZ = 0;
                  this.playAnim(this.targetId, 0);
                  break;
               case -13:
                  this.playAnim(this.spareY, this.spareZ + 1);
                  break;
               case -12:
               case -11:
                  this.targetId = this.game.battle.findTarget();
                  if (this.targetId != -1) {
                     this.spareZ = 0;
                     this.playAnim(this.targetId, 0);
                  } else {
                     this.spareZ = 0;
                     this.setState((byte)0, (byte)0, (byte)0, 0);
                  }
                  break;
               case -1:
                  this.spareZ = 0;
                  this.setState((byte)0, (byte)0, (byte)0, 0);
                  break;
               // For the type 0 sprite with id 0, step 0 returns to idle but leaves spareZ
               // pointing at the following step. Other sprites idle when spareG is -1 and advance
               // otherwise.
               case 0:
                  if (this.spriteType == 0 && this.spriteId == 0) {
                     ++this.spareZ;
                     this.setState((byte)0, (byte)0, (byte)0, 0);
                  } else if (this.spareG == -1) {
                     this.setState((byte)0, (byte)0, (byte)0, 0);
                  } else {
                     this.playAnim(this.spareY, this.spareZ + 1);
                  }
                  break;
               case 1:
                  this.playAnim(this.spareY, this.spareZ + 1);
                  break;
               case 3:
                  this.playAnim(this.spareY, this.spareZ + 1);
                  break;
               case 5:
                  this.game.camera.setShake(0, 5, 5, 1);
                  this.playAnim(this.spareY, this.spareZ + 1);
                  break;
               case 10:
                  this.playAnim(this.spareY, this.spareZ + 1);
                  break;
               case 11:
                  this.playAnim(this.spareY, this.spareZ + 1);
                  break;
               case 13:
                  this.playAnim(this.spareY, this.spareZ + 1);
                  break;
               // Steps 14 and 16 end a hold by putting the partner into hurt state. Step 14 uses
               // actionIndex 37, and step 16 launches it with motion row 1 and clears its
               // cooldown.
               case 14:
                  this.playAnim(this.spareY, this.spareZ + 1);
                  ((Hero)this.partnerSprite).setState((byte)3, (byte)0, (byte)0, 0);
                  this.partnerSprite.actionIndex = 37;
                  break;
               case 16:
                  this.playAnim(this.spareY, this.spareZ + 1);
                  ((Hero)this.partnerSprite).setState((byte)3, (byte)0, (byte)0, 0);
                  this.partnerSprite.actionIndex = 5;
                  ((Hero)this.partnerSprite).loadFrame(1);
                  this.partnerSprite.spareH = 5;
                  ((Hero)this.partnerSprite).cooldown = 0;
                  break;
               case 17:
                  this.playAnim(this.spareY, this.spareZ + 1);
                  break;
               case 18: {
                  // Step 18 faces a random way and advances. It then fills a free hero slot with a
                  // type 2 clone at the same spot, facing the other way, starting at the step this
                  // sprite just moved to, with half stats and effect 14 from the battle. With a
                  // negative slot, nothing is spawned.
                  this.setFacing(ResourceLoader.randomBelow(2) == 0 ? (byte)-1 : (byte)1);
                  this.playAnim(this.spareY, this.spareZ + 1);
                  BattleController battle = this.game.battle;
                  int slot = battle.findFreeHeroSlot();
                  // spawn a half-strength clone of this hero
                  if (slot >= 0) {
                     battle.heroes[slot].initStage((byte)2, this.spriteName, slot, this.frames, this.frameCells, this.frameTable, this.altFrameTable, this.actionData, this.frameSequences, this.hitData, this.boxData, this.config);
                     battle.heroes[slot].setFacing((byte)(-this.facing));
                     battle.heroes[slot].setPosition(this.posX, this.anchorY, this.posY);
                     battle.heroes[slot].playAnim(this.spareY, this.spareZ);
                     battle.heroes[slot].setLevel(this.level);
                     battle.heroes[slot].setHalfStats(this);
                     battle.heroes[slot].actionSequence = this.actionSequence;
                     battle.heroes[slot].playAnim(battle.effectSprites[14], battle.effectSeqs[14]);
                     battle.heroes[slot].hpBarShown = true;
                     battle.heroes[slot].linkedSprite = this;
                     battle.heroes[slot].summoned = true;
                     ++this.cloneCount;
                     if (this.cloneCount == 3) {
                        this.cooldowns[3] = -1;
                     }
                  }
                  break;
               }
               case 19:
                  // Step 19 places the sprite at the bottom middle of the camera view and hides
                  // its HP bar.
                  this.setPosition(this.game.camera.scrollX + (this.game.camera.viewW >> 1), this.anchorY, this.game.camera.scrollY + this.game.camera.viewH);
                  this.hpBarShown = false;
                  this.playAnim(this.spareY, this.spareZ + 1);
                  break;
               case 20:
                  // Step 20 places the sprite 80 pixels beside the leader, on the side with room
                  // in the view. For example, a leader facing -1 that is at least 80 pixels short
                  // of the view's right edge gets this sprite 80 to its right, facing -1.
                  // Otherwise it goes 80 to the left, facing 1.
                  if (this.game.battle.leader.facing == -1) {
                     if (this.game.battle.leader.posX <= this.game.camera.scrollX + this.game.camera.viewW - 80) {
                        this.setFacing((byte)-1);
                        this.setPosition(this.game.battle.leader.posX + 80, 0, this.game.battle.leader.posY);
                     } else {
                        this.setFacing((byte)1);
                        this.setPosition(this.game.battle.leader.posX - 80, 0, this.game.battle.leader.posY);
                     }
                  } else if (this.game.battle.leader.facing == 1) {
                     if (this.game.battle.leader.posX < this.game.camera.scrollX + 80) {
                        this.setFacing((byte)-1);
                        this.setPosition(this.game.battle.leader.posX + 80, 0, this.game.battle.leader.posY);
                     } else {
                        this.setFacing((byte)1);
                        this.setPosition(this.game.battle.leader.posX - 80, 0, this.game.battle.leader.posY);
                     }
                  }

                  this.hpBarShown = true;
                  this.playAnim(this.spareY, this.spareZ + 1);
                  break;
               case 21:
                  this.playAnim(this.spareY, this.spareZ + 1);
                  break;
               case 22:
                  this.setFacing((byte)(-this.facing));
                  this.playAnim(this.spareY, this.spareZ + 1);
                  break;
               case 23:
                  // Steps 23 and 27 stay on their step until spinTimer has counted down from 10,
                  // one count per finished animation. playThen then restarts the frames for the
                  // next step.
                  --this.spinTimer;
                  if (this.spinTimer == 0) {
                     this.playThen(this.spareY, this.spareZ + 1);
                  }
                  break;
               case 24:
                  if (this.spareG != -1) {
                     // Step 24 with spareG set skips two steps and moves to the middle of the view
                     // with the HP bar hidden. Without spareG it advances by one.
                     this.setPosition(this.game.camera.scrollX + (this.game.camera.viewW >> 1), this.anchorY, this.game.camera.scrollY + (this.game.camera.viewH >> 1));
                     this.playThen(this.spareY, this.spareZ + 2);
                     this.hpBarShown = false;
                     break;
                  }

                  this.playAnim(this.spareY, this.spareZ + 1);
                  break;
               case 25:
                  // Step 25 drops the sprite onto partnerSprite's spot at height 120.
                  this.setPosition(this.partnerSprite.posX, 120, this.partnerSprite.posY);
                  this.playAnim(this.spareY, this.spareZ + 1);
                  break;
               // The spawned sprite lives 300 ticks through lifeTimer. When it expires it plays
               // effect 15 on this sprite.
               case 26: {
                  BattleController battle = this.game.battle;
                  this.actionSequence = battle.animData[14];
                  this.playAnim(battle.effectSprites[16], battle.effectSeqs[16]);
                  int slot = battle.findFreeHeroSlot();
                  if (slot >= 0) {
                     // The helper is a type 4 sprite with the caster's graphics and the base stats
                     // listed for its spriteName, placed 60 above the caster.
                     battle.heroes[slot].initStage((byte)4, this.spriteName, slot, this.frames, this.frameCells, this.frameTable, this.altFrameTable, this.actionData, this.frameSequences, this.hitData, this.boxData, this.config);
                     battle.heroes[slot].setState((byte)0, (byte)0, (byte)0, 0);
                     battle.heroes[slot].setFacing(this.facing);
                     battle.heroes[slot].setPosition(this.posX, this.anchorY + 60, this.posY);
                     battle.heroes[slot].setBaseStats(battle.baseStats[this.spriteName]);
                     battle.heroes[slot].actionSequence = battle.animData[15];
                     battle.heroes[slot].playAnim(battle.effectSprites[17], battle.effectSeqs[17]);
                     battle.heroes[slot].linkedSprite = this;
                     battle.heroes[slot].lifeTimer = 300;
                  }
                  // The playAnim above changed spareY and spareZ, so this advances from step
                  // effectSeqs[16] + 1 of group effectSprites[16], not from the step that ran.
                  this.playAnim(this.spareY, this.spareZ + 1);
                  break;
               }
               case 27:
                  --this.spinTimer;
                  if (this.spinTimer == 0) {
                     this.playThen(this.spareY, this.spareZ + 1);
                  }
                  break;
               case 30:
                  this.spareZ = 0;
                  this.setState((byte)0, (byte)0, (byte)0, 0);
                  break;
               case 32:
                  this.hpBarShown = true;
                  this.spareZ = 0;
                  this.setState((byte)0, (byte)0, (byte)0, 0);
                  break;
               case 33:
                  this.playAnim(this.spareY, this.spareZ + 1);
                  break;
               case 34:
                  this.playAnim(this.spareY, this.spareZ + 1);
                  ((Hero)this.partnerSprite).cooldown = 0;
                  break;
               case 35:
                  this.playAnim(this.spareY, this.spareZ + 1);
                  break;
               case 36:
                  this.playAnim(this.spareY, this.spareZ + 1);
                  ((Hero)this.partnerSprite).cooldown = 0;
                  break;
               case 38:
                  this.spareZ = 0;
                  this.setState((byte)0, (byte)0, (byte)0, 0);
                  break;
               case 39:
                  // Step 39 heals a fifth of maxHp[0] before idling. For example, maxHp 500 gives
                  // 100, clamped by addHp.
                  this.addHp(this.maxHp[0] / 5);
                  this.spareZ = 0;
                  this.setState((byte)0, (byte)0, (byte)0, 0);
                  break;
               case 40:
                  this.spareZ = 0;
                  this.setState((byte)0, (byte)0, (byte)0, 0);
                  break;
               default:
                  break;
               }
            }

            this.applyPhysics();
         }
         break;
      // States 6 and 7 move with applyMotion, which does not clamp to the map or change height.
      case 6:
         this.applyMotion();
         break;
      // State 7 walks a sprite in from outside the map. Moving left, it stops once posX is at or
      // inside the right edge (bounds x + width); moving right, once it reaches the left edge; the
      // same holds on y.
      case 7:
         this.applyMotion();
         switch(this.velocityX) {
         case -1:
            if (this.posX <= this.game.worldMap.bounds[0][0] + this.game.worldMap.bounds[0][2]) {
               this.setState((byte)0, (byte)0, (byte)0, 0);
            }
            break;
         case 1:
            if (this.posX >= this.game.worldMap.bounds[0][0]) {
               this.setState((byte)0, (byte)0, (byte)0, 0);
            }
            break;
         default:
            break;
         }

         switch(this.velocityY) {
         case -1:
            if (this.posY <= this.game.worldMap.bounds[0][1] + this.game.worldMap.bounds[0][3]) {
               this.setState((byte)0, (byte)0, (byte)0, 0);
            }
            break;
         case 1:
            if (this.posY >= this.game.worldMap.bounds[0][1]) {
               this.setState((byte)0, (byte)0, (byte)0, 0);
            }
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      // animationDone is cleared at the end of every update, so the checks above see a finished
      // animation for one tick only.
      this.animationDone = false;
   }

   /**
    * Switches the action state and its motion. dirX and dirY give the direction, and action picks
    * the script group for state 5. Every call, unknown states included, ends by restarting the
    * frame counters. State 0 is idle and registers type 0 sprites with the battle.
    */
   public final void setState(byte state, byte dirX, byte dirY, int action) {
      switch(state) {
      case 0:
         this.actionState = 0;
         this.actionIndex = 0;
         this.setVelocity(dirX, dirY);
         this.spareU = 0;
         this.cooldown = 0;
         if (this.spriteType == 0) {
            this.game.battle.registerHero(this);
         }
         break;
      case 1:
         // Walking speed comes from rank and is halved while status bit 2 is set. For example,
         // rank {6, 3} gives 6 and 3, or 3 and 1 when slowed, since 3 * 50 / 100 is 1.
         this.actionState = 1;
         this.actionIndex = 1;
         this.setVelocity(dirX, dirY);
         this.setFacing(dirX);
         this.setBounds(this.rank[0], 0, 0, 0, this.rank[1], 0);
         if ((this.statusFlags & 2) != 0) {
            this.boxX = (short)(this.boxX * 50 / 100);
            this.boxDepth = (short)(this.boxDepth * 50 / 100);
         }

         this.spareU = 1;
         break;
      case 3: {
         // Hurt: boxW is set to 0, so height stops changing; stagger is reset and the state
         // restarts at actionIndex 3. Callers such as onHit then set actionIndex, motion and
         // spareH.
         this.setVelocity(dirX, dirY);
         this.boxW = 0;
         this.actionState = 3;
         this.actionIndex = 3;
         this.spareU = 0;
         this.staggerTimer = 0;
         // Only types 1 and 2 roll a random reaction, and other types keep behaviour
         // unchanged.
         if (this.spriteType != 1 && this.spriteType != 2) {
            break;
         }

         // weighted pick of the reaction from animTable[13]
         GhostAi ghost = this.game.battle.ghost;
         byte[] weights = this.animTable[13];
         ghost.rollRandom();
         // Cumulative weights from animTable[13]. For example, with weights {40,20,10,10,10,10} a
         // roll of 55 gives reaction 2. A roll of 100 or more gives no reaction and clears any
         // behaviour.
         if (ghost.roll < weights[0]) {
            this.behaviour = 1;
         } else if (ghost.roll < weights[0] + weights[1]) {
            this.behaviour = 2;
         } else if (ghost.roll < weights[0] + weights[1] + weights[2]) {
            this.behaviour = 3;
         } else if (ghost.roll < weights[0] + weights[1] + weights[2] + weights[3]) {
            this.behaviour = 4;
         } else if (ghost.roll < weights[0] + weights[1] + weights[2] + weights[3] + weights[4]) {
            this.behaviour = 5;
         } else {
            if (ghost.roll >= weights[0] + weights[1] + weights[2] + weights[3] + weights[4] + weights[5]) {
               this.clearBehaviour();
               break;
            }

            this.behaviour = 6;
         }

         // A picked reaction that is locked (-1) or still cooling down is replaced by reaction 1.
         if (this.cooldowns[this.behaviour - 1] == -1 || this.cooldowns[this.behaviour - 1] > 0) {
            this.behaviour = 1;
         }

         this.hitFrame = 0;
         break;
      }
      case 4:
         // Dying shows actionIndex 7 until update hides the sprite.
         this.setVelocity(dirX, dirY);
         this.actionState = 4;
         this.actionIndex = 7;
         break;
      case 5:
         // Script start. Action 0 plays group 0 at no cost. Any other group is blocked while
         // status bit 16 is set, and otherwise costs battle.costTable[costIndex] MP unless bit 256
         // is set or the battle disables magic. For example, mp 30 and cost 20 leave 10. Short of
         // MP, a text popup appears and the state is otherwise unchanged.
         this.spareZ = 0;
         if (action == 0) {
            this.playAnim(action, this.spareZ);
            break;
         }

         if ((this.statusFlags & 16) == 0) {
            BattleController battle = this.game.battle;
            boolean lacking;
            if ((this.statusFlags & 256) != 0) {
               lacking = false;
            } else if (battle.isMagicDisabled()) {
               lacking = false;
            } else if (this.mp[0] >= battle.costTable[battle.costIndex]) {
               this.addMp(-battle.costTable[battle.costIndex]);
               lacking = false;
            } else {
               lacking = true;
            }

            if (lacking) {
               this.showText("内力不足", 10);
               break;
            }

            this.playAnim(action, this.spareZ);
         }
         break;
      case 6:
         // States 6 and 7 set a walk like state 1, but with cooldown 100 and no slow check.
         this.actionState = 6;
         this.actionIndex = 1;
         this.setVelocity(dirX, dirY);
         this.setFacing(dirX);
         this.setBounds(this.rank[0], 0, 0, 0, this.rank[1], 0);
         this.spareU = 1;
         this.cooldown = 100;
         break;
      case 7:
         this.actionState = 7;
         this.actionIndex = 1;
         this.setVelocity(dirX, dirY);
         this.setFacing(dirX);
         this.setBounds(this.rank[0], 0, 0, 0, this.rank[1], 0);
         this.spareU = 1;
         this.cooldown = 100;
         break;
      default:
         break;
      }

      // Every call restarts the frame counters, so even a refused skill restarts the current
      // animation.
      this.frameIndex = 0;
      this.frameTick = 0;
      this.animationDone = false;
   }

   /**
    * Moves the sprite one tick. posX changes by velocityX times boxX and posY by velocityY times
    * boxDepth, each clamped to bounds[0] = {x, y, width, height}, and boxY and boxZ are added to
    * those speeds. Height anchorY then rises by boxW, and boxW changes by boxH.
    */
   private void applyPhysics() {
      if (this.velocityX != 0) {
         this.game.camera.setPanOffset(this, this.boxX);
         this.posX += this.velocityX * this.boxX;
         this.boxX += this.boxY;
         this.posX = (short)(this.posX > this.game.worldMap.bounds[0][0] + this.game.worldMap.bounds[0][2] ? this.game.worldMap.bounds[0][0] + this.game.worldMap.bounds[0][2] : this.posX);
         this.posX = this.posX < this.game.worldMap.bounds[0][0] ? this.game.worldMap.bounds[0][0] : this.posX;
      }

      if (this.velocityY != 0) {
         this.posY += this.velocityY * this.boxDepth;
         this.boxDepth += this.boxZ;
         this.posY = (short)(this.posY > this.game.worldMap.bounds[0][1] + this.game.worldMap.bounds[0][3] ? this.game.worldMap.bounds[0][1] + this.game.worldMap.bounds[0][3] : this.posY);
         this.posY = this.posY < this.game.worldMap.bounds[0][1] ? this.game.worldMap.bounds[0][1] : this.posY;
      }

      this.anchorY = (short)(this.anchorY + this.boxW);
      // A negative boxY slows boxX, and boxX is held at 0 instead of going negative, so the
      // slowdown never reverses the slide.
      if (this.boxY < 0) {
         this.boxX = this.boxX < 0 ? 0 : this.boxX;
      }

      this.boxW += this.boxH;
      // Once height drops below 0, it is set to 0 and vertical motion stops. For example, boxW 9
      // with boxH -3 gives heights 9, 15, 18, 18, 15, 9 and 0.
      if (this.anchorY < 0) {
         this.anchorY = 0;
         this.boxW = 0;
         this.boxH = 0;
      }

   }

   /**
    * Like applyPhysics but without bounds clamping, the boxX floor or height, so the sprite can
    * move outside the map.
    */
   private void applyMotion() {
      if (this.velocityX != 0) {
         this.game.camera.setPanOffset(this, this.boxX);
         this.posX += this.velocityX * this.boxX;
         this.boxX += this.boxY;
      }

      if (this.velocityY != 0) {
         this.posY += this.velocityY * this.boxDepth;
         this.boxDepth += this.boxZ;
      }

   }

   /**
    * Draws a 35x5 HP bar under sprites with hpBarShown set, but not during cutscenes.
    */
   public final void drawHpBar() {
      if (this.hpBarShown && !this.game.worldMap.cutscene) {
         BattleController battle = this.game.battle;
         int x = this.posX - 17;
         int y = this.posY + 6;
         int current = this.hp[0];
         int maximum = this.maxHp[0];
         int color;
         // The colour tier is (config[8] - 1 - level) * 4. For example, config[8] = 3 at level 1
         // gives 4, with background hpBarColors[0] and fill hpBarColors[4]. At level 2 it gives 0,
         // so the fixed background colour is used with fill hpBarColors[0].
         if ((color = this.config[8] - 1 - this.level << 2) > 0) {
            battle.game.fillRect(battle.hpBarColors[color - 4], x, y, 35, 5);
         } else {
            battle.game.fillRect(9339247, x, y, 35, 5);
         }

         // The fill width is proportional to hp. For example, hp 50 of 200 gives 50 * 35 / 200 = 8
         // pixels.
         battle.game.fillRect(battle.hpBarColors[color], x, y, current * 35 / maximum, 5);
         battle.game.drawRect(0, x - 1, y - 1, 36, 6);
         battle.game.drawRect(1976107, x - 2, y - 2, 38, 8);
      }
   }

   /**
    * Draws and ages popups while the sprite is active. Each call lowers life by 1 and moves the
    * popup by direction and speed, so text and numbers drift until they expire.
    */
   public final void drawPopups() {
      if (this.active) {
         for(int index = 0; index < this.popups.length; ++index) {
            if (this.popups[index].life > 0) {
               Unit popup;
               switch((popup = this.popups[index]).kind) {
               case 0:
                  popup.owner.drawOutlinedString(popup.label, popup.posX, popup.posY, 33, 16732240, 16777215);
                  break;
               case 1:
                  // Critical numbers (visible set by spawnNumber) use digit cells from 20 on their
                  // first draw and from 10 afterwards, and hitPoints counts the draws. Normal
                  // numbers use cells from 0.
                  if (popup.visible) {
                     if (popup.hitPoints <= 0) {
                        for(byte digit = 0; digit < popup.state; ++digit) {
                           popup.timer = (20 + popup.buffer[digit]) * 5;
                           // Each digit cell is five cellData values, with entry 3 as its width.
                           // Digits go right to left from buffer[0] and are centred on posX. For 3
                           // digits of width 10, the ones go at posX + 10, the tens at posX and
                           // the hundreds at posX - 10.
                           popup.owner.drawImageRegionFromArray(popup.owner.popNumImages, popup.posX + (popup.state - 1) * (popup.owner.cellData[popup.timer + 3] >> 1) - digit * popup.owner.cellData[popup.timer + 3], popup.posY, 33, 0, popup.owner.cellData[popup.timer], popup.owner.cellData[popup.timer + 1], popup.owner.cellData[popup.timer + 2], popup.owner.cellData[popup.timer + 3], popup.owner.cellData[popup.timer + 4]);
                        }
                     } else {
                        for(byte digit = 0; digit < popup.state; ++digit) {
                           popup.timer = (10 + popup.buffer[digit]) * 5;
                           popup.owner.drawImageRegionFromArray(popup.owner.popNumImages, popup.posX + (popup.state - 1) * (popup.owner.cellData[popup.timer + 3] >> 1) - digit * popup.owner.cellData[popup.timer + 3], popup.posY, 33, 0, popup.owner.cellData[popup.timer], popup.owner.cellData[popup.timer + 1], popup.owner.cellData[popup.timer + 2], popup.owner.cellData[popup.timer + 3], popup.owner.cellData[popup.timer + 4]);
                        }
                     }

                     ++popup.hitPoints;
                  } else {
                     for(byte digit = 0; digit < popup.state; ++digit) {
                        popup.timer = popup.buffer[digit] * 5;
                        popup.owner.drawImageRegionFromArray(popup.owner.popNumImages, popup.posX + (popup.state - 1) * (popup.owner.cellData[popup.timer + 3] >> 1) - digit * popup.owner.cellData[popup.timer + 3], popup.posY, 33, 0, popup.owner.cellData[popup.timer], popup.owner.cellData[popup.timer + 1], popup.owner.cellData[popup.timer + 2], popup.owner.cellData[popup.timer + 3], popup.owner.cellData[popup.timer + 4]);
                     }
                  }
                  break;
               default:
                  break;
               }

               --popup.life;
               popup.posX += popup.direction;
               popup.posY += popup.speed;
            }
         }
      }

   }

   /**
    * Starts step `step` of script group `group` and puts the sprite in state 5. Each frames row
    * stores: 0 the event group, 1 the animation, 2 to 7 the motion, 8 to 11 spare values, 12 the
    * attack percent / 10, 13 statusCode, 14 lockState and 15 the per-target hit limit.
    */
   public final void playAnim(int group, int step) {
      this.spareU = 2;
      this.actionState = 5;
      this.spareY = (byte)group;
      this.spareZ = (byte)step;
      this.actionIndex = this.hitData[this.spareY][this.spareZ][1];
      this.velX = (short)this.hitData[this.spareY][this.spareZ][2];
      this.holdX = (short)this.hitData[this.spareY][this.spareZ][3];
      this.accelX = (short)this.hitData[this.spareY][this.spareZ][4];
      this.velY = (short)this.hitData[this.spareY][this.spareZ][5];
      this.accelY = (short)this.hitData[this.spareY][this.spareZ][6];
      this.holdY = (short)this.hitData[this.spareY][this.spareZ][7];
      // The sign of column 2 gives the x direction, flipped by facing, and the sign of column 6
      // gives the vertical one; the stored values become magnitudes. For example, column 2 = -8
      // with facing -1 gives speed 8 and dirX 1.
      if (this.velX < 0) {
         this.dirX = -1;
         this.velX = (short)(-this.velX);
      } else if (this.velX > 0) {
         this.dirX = 1;
      } else {
         this.dirX = 0;
      }

      this.dirX *= this.facing;
      if (this.accelY < 0) {
         this.dirY = -1;
         this.accelY = (short)(-this.accelY);
      } else if (this.accelY > 0) {
         this.dirY = 1;
      } else {
         this.dirY = 0;
      }

      this.setBounds(this.velX, this.holdX, this.accelX, this.velY, this.accelY, this.holdY);
      this.setVelocity(this.dirX, this.dirY);
      // Columns 8 to 11 become nextGroup, stepCode, hitType and sparkKind. stepCode drives update
      // and updateAction, while onHit reads hitType and sparkKind from the attacker.
      this.nextGroup = this.hitData[this.spareY][this.spareZ][8];
      this.stepCode = this.hitData[this.spareY][this.spareZ][9];
      this.hitType = this.hitData[this.spareY][this.spareZ][10];
      this.sparkKind = this.hitData[this.spareY][this.spareZ][11];
      // For example, column 12 = 12 gives attackPercent 120, so computeStats deals 120% of attack.
      this.attackPercent = (short)(this.hitData[this.spareY][this.spareZ][12] * 10);
      this.statusCode = this.hitData[this.spareY][this.spareZ][13];
      this.lockState = this.hitData[this.spareY][this.spareZ][14];
      this.hitLimit = this.hitData[this.spareY][this.spareZ][15];
      // spareG starts at -1 for each step. The steps that branch on a partner or jump early wait
      // for it to change.
      this.spareG = -1;
      // Some step codes act on entry: -16 sets cooldown 1000, 10 and 11 set 10, 23 and 27 arm
      // spinTimer, and 38 shakes the camera.
      switch(this.stepCode) {
      case -16:
         this.cooldown = 1000;
         break;
      case 10:
         this.cooldown = 10;
         break;
      case 11:
         this.cooldown = 10;
         // Step 11 places the sprite 60 pixels from the leader, facing it, on the side with 80
         // pixels of map room. For example, a leader facing -1 at x 200 on a 640-wide map gets
         // this sprite at 260, facing -1.
         switch(this.game.battle.leader.facing) {
         case -1:
            if (this.game.battle.leader.posX <= this.game.worldMap.mapWidth - 80) {
               this.setFacing((byte)-1);
               break;
            }

            this.setFacing((byte)1);
            break;
         case 1:
            if (this.game.battle.leader.posX < 80) {
               this.setFacing((byte)-1);
               break;
            }

            this.setFacing((byte)1);
            break;
         default:
            break;
         }

         this.setPosition(this.game.battle.leader.posX - this.facing * 60, 0, this.game.battle.leader.posY);
         break;
      case 23:
         this.spinTimer = 10;
         break;
      case 27:
         this.spinTimer = 10;
         break;
      case 38:
         this.game.camera.setShake(0, 5, 5, 1);
         break;
      default:
         break;
      }

      this.hitLog.clear();
   }

   /**
    * Same as playAnim, but also restarts the frame counters and clears animationDone, for steps
    * switched mid-animation.
    */
   public final void playThen(int group, int step) {
      this.playAnim(group, step);
      this.frameIndex = 0;
      this.frameTick = 0;
      this.animationDone = false;
   }

   /**
    * Per-frame script work, done only in state 5 outside hit-stop. It registers the action with
    * the battle, fires the frame's events and applies the stepCode work that runs every tick, such
    * as holding a partner. Several branches switch steps with playThen and return at once.
    */
   public final void updateAction() {
      if (this.frameHold == 0 && this.actionState == 5) {
         this.game.battle.registerHeroAction(this);
         this.runEvents(this.hitData[this.spareY][this.spareZ][0]);
         switch(this.stepCode) {
         // Step -15 with spareG set jumps to step 0 of the target group. When findTarget returns
         // -1, it goes to the next step.
         case -15:
            if (this.spareG != -1) {
               this.targetId = this.game.battle.findTarget();
               if (this.targetId == -1) {
                  this.playThen(this.spareY, this.spareZ + 1);
                  return;
               }

               this.playThen(this.targetId, 0);
               return;
            }
            break;
         case -14:
         case -13: {
            // pull nearby sprites towards this hero
            BattleController battle = this.game.battle;

            // Steps -14 and -13 pull heroes and props within 150 pixels in x and 50 in y. Each
            // call moves them 10 pixels in x until within 50, and 5 in y until within 10. For
            // example, a sprite 120 to the left ends this call 110 to the left.
            for(int index = 0; index < battle.heroes.length; ++index) {
               if (battle.heroes[index].posX > this.posX - 150 && battle.heroes[index].posX < this.posX + 150 && battle.heroes[index].posY > this.posY - 50 && battle.heroes[index].posY < this.posY + 50) {
                  if (battle.heroes[index].posX < this.posX - 50) {
                     battle.heroes[index].posX += 10;
                  } else if (battle.heroes[index].posX > this.posX + 50) {
                     battle.heroes[index].posX -= 10;
                  }

                  if (battle.heroes[index].posY < this.posY - 10) {
                     battle.heroes[index].posY += 5;
                  } else if (battle.heroes[index].posY > this.posY + 10) {
                     battle.heroes[index].posY -= 5;
                  }
               }
            }

            for(int index = 0; index < battle.props.length; ++index) {
               if (battle.props[index].posX > this.posX - 150 && battle.props[index].posX < this.posX + 150 && battle.props[index].posY > this.posY - 50 && battle.props[index].posY < this.posY + 50) {
                  if (battle.props[index].posX < this.posX - 50) {
                     battle.props[index].posX += 10;
                  } else if (battle.props[index].posX > this.posX + 50) {
                     battle.props[index].posX -= 10;
                  }

                  if (battle.props[index].posY < this.posY - 10) {
                     battle.props[index].posY += 5;
                  } else if (battle.props[index].posY > this.posY + 10) {
                     battle.props[index].posY -= 5;
                  }
               }
            }
            return;
         }
         case -12:
            // Step -12 waits for landing, then chains to the group from findTarget, or idles when
            // none is found. After a chain, physics runs again within this tick.
            if (this.anchorY == 0) {
               this.targetId = this.game.battle.findTarget();
               if (this.targetId == -1) {
                  this.spareZ = 0;
                  this.setState((byte)0, (byte)0, (byte)0, 0);
                  return;
               }

               this.playThen(this.targetId, 0);
               this.applyPhysics();
               return;
            }
            break;
         case 4:
            // Step 4 ends the script on landing and returns to idle.
            if (this.anchorY == 0) {
               this.spareZ = 0;
               this.setState((byte)0, (byte)0, (byte)0, 0);
               return;
            }
            break;
         case 6:
            // Step 6 advances one step on landing.
            if (this.anchorY == 0) {
               this.playThen(this.spareY, this.spareZ + 1);
               return;
            }
            break;
         case 13:
            // Step 13 picks the partner: the hero at index spareG for type 0, else the leader. It
            // skips two steps and snaps the partner to this sprite's position and height.
            if (this.spareG != -1) {
               if (this.spriteType == 0) {
                  this.partnerSprite = this.game.battle.heroes[this.spareG];
               } else {
                  this.partnerSprite = this.game.battle.leader;
               }

               this.playThen(this.spareY, this.spareZ + 2);
               this.partnerSprite.setPosition(this.posX, this.anchorY, this.posY);
               return;
            }
            break;
         case 14:
            return;
         case 15:
            // Step 15 carries the partner at its own position. On landing it shakes the camera,
            // deals the partner's stored grab damage with its crit flag, and removes the partner
            // from the battle if that kills it.
            this.partnerSprite.setPosition(this.posX, this.anchorY, this.posY);
            if (this.anchorY == 0) {
               this.playThen(this.spareY, this.spareZ + 1);
               this.game.camera.setShake(0, 5, 5, 1);
               ((Hero)this.partnerSprite).addHp(-((Hero)this.partnerSprite).lastDamageHolder);
               ((Hero)this.partnerSprite).spawnNumber(((Hero)this.partnerSprite).lastDamageHolder, ((Hero)this.partnerSprite).lastCrit);
               if (((Hero)this.partnerSprite).isDead()) {
                  this.game.battle.removeHero((Hero)this.partnerSprite);
                  return;
               }
            }
            break;
         case 17:
            // Step 17 picks the partner like step 13, then fires event group 1 for the current
            // frame.
            if (this.spareG != -1) {
               if (this.spriteType == 0) {
                  this.partnerSprite = this.game.battle.heroes[this.spareG];
               } else {
                  this.partnerSprite = this.game.battle.leader;
               }

               this.runEvents((byte)1);
               return;
            }
            break;
         case 20:
            // Step 20 keeps the sprite at the bottom middle of the camera view every tick.
            this.setPosition(this.game.camera.scrollX + (this.game.camera.viewW >> 1), this.anchorY, this.game.camera.scrollY + this.game.camera.viewH);
            return;
         case 21:
            if (this.spareG != -1) {
               if (this.spriteType == 0) {
                  this.partnerSprite = this.game.battle.heroes[this.spareG];
               } else {
                  this.partnerSprite = this.game.battle.leader;
               }

               this.partnerSprite.setPosition(this.posX, this.anchorY, this.posY);
               return;
            }
            break;
         case 23: {
            Hero leader = this.game.battle.leader;
            // Step 23 walks toward the leader by rank steps until within 30 pixels in x and 10 in
            // y, then advances.
            boolean arrived = true;
            if (this.posX < leader.posX - 30) {
               this.posX += this.rank[0];
               this.setFacing((byte)1);
               arrived = false;
            } else if (this.posX > leader.posX + 30) {
               this.posX -= this.rank[0];
               this.setFacing((byte)-1);
               arrived = false;
            }

            if (this.posY < leader.posY - 10) {
               this.posY += this.rank[1];
               arrived = false;
            } else if (this.posY > leader.posY + 10) {
               this.posY -= this.rank[1];
               arrived = false;
            }

            if (arrived) {
               this.playThen(this.spareY, this.spareZ + 1);
               return;
            }
            break;
         }
         case 24:
            // Step 24 only picks the partner, like step 13.
            if (this.spareG != -1) {
               if (this.spriteType == 0) {
                  this.partnerSprite = this.game.battle.heroes[this.spareG];
                  return;
               }

               this.partnerSprite = this.game.battle.leader;
               return;
            }
            break;
         case 30:
            if (this.spareG != -1) {
               // Step 30 takes the leader as partner, lifts it to height 12 at this position and
               // advances.
               this.partnerSprite = this.game.battle.leader;
               this.partnerSprite.setPosition(this.posX, 12, this.posY);
               this.playThen(this.spareY, this.spareZ + 1);
               return;
            }
            break;
         case 31:
            // Step 31 freezes the partner's frame. While the partner's staggerTimer runs, this
            // sprite walks toward linkedSprite carrying it until within 40 in x and 10 in y. Once
            // it has arrived or the stagger is over, it advances, and a partner in flinch phase 4
            // is set down at this position.
            this.partnerSprite.frameTick = 0;
            if (((Hero)this.partnerSprite).staggerTimer != 0) {
               // walk towards the linked sprite while carrying the partner
               Sprite target = this.linkedSprite;
               Sprite carried = this.partnerSprite;
               boolean arrived = true;
               if (this.posX < target.posX - 40) {
                  this.posX += this.rank[0];
                  this.setFacing((byte)1);
                  carried.posX += this.rank[0];
                  carried.setFacing((byte)1);
                  arrived = false;
               } else if (this.posX > target.posX + 40) {
                  this.posX -= this.rank[0];
                  this.setFacing((byte)-1);
                  carried.posX -= this.rank[0];
                  carried.setFacing((byte)-1);
                  arrived = false;
               }

               if (this.posY < target.posY - 10) {
                  this.posY += this.rank[1];
                  carried.posY += this.rank[1];
                  arrived = false;
               } else if (this.posY > target.posY + 10) {
                  this.posY -= this.rank[1];
                  carried.posY -= this.rank[1];
                  arrived = false;
               }

               if (!arrived) {
                  break;
               }
            }

            this.playThen(this.spareY, this.spareZ + 1);
            if (this.partnerSprite.spareH == 4) {
               this.partnerSprite.setPosition(this.posX, 0, this.posY);
               return;
            }
            break;
         case 33:
            // Step 33 picks the partner, stops it and holds it throwOffsets[frameIndex] in front,
            // with cooldown 100 while held.
            if (this.spareG != -1) {
               if (this.spriteType == 0) {
                  this.partnerSprite = this.game.battle.heroes[this.spareG];
               } else {
                  this.partnerSprite = this.game.battle.leader;
               }

               this.partnerSprite.setVelocity((byte)0, (byte)0);
               this.partnerSprite.setPosition(this.posX + this.facing * this.game.battle.throwOffsets[this.frameIndex], 0, this.posY);
               ((Hero)this.partnerSprite).cooldown = 100;
               return;
            }
            break;
         case 34:
            this.partnerSprite.frameTick = 0;
            // Step 34 reads throwOffsets from index 4 onward and freezes the partner's frame.
            this.partnerSprite.setPosition(this.posX + this.facing * this.game.battle.throwOffsets[this.frameIndex + 4], 0, this.posY);
            return;
         case 35:
            if (this.spareG != -1) {
               if (this.spriteType == 0) {
                  this.partnerSprite = this.game.battle.heroes[this.spareG];
               } else {
                  this.partnerSprite = this.game.battle.leader;
               }

               // Step 35 picks the partner, turns it to face this sprite and puts it in hurt
               // flinch phase 4 with cooldown 100.
               this.partnerSprite.setFacing((byte)(-this.facing));
               ((Hero)this.partnerSprite).setState((byte)3, (byte)0, (byte)0, 0);
               this.partnerSprite.actionIndex = 3;
               this.partnerSprite.setVelocity((byte)0, (byte)0);
               this.partnerSprite.spareH = 4;
               ((Hero)this.partnerSprite).cooldown = 100;
               return;
            }
            break;
         case 36: {
            this.partnerSprite.frameTick = 0;
            BattleController battle = this.game.battle;
            // Step 36 holds the partner using carryOffsets, with the x offset at frameIndex and
            // the height at frameIndex + 3.
            this.partnerSprite.setPosition(this.posX + this.facing * battle.carryOffsets[this.frameIndex], battle.carryOffsets[this.frameIndex + 3], this.posY);
            return;
         }
         case 37: {
            this.partnerSprite.frameTick = 0;
            this.partnerSprite.setFacing((byte)(-this.facing));
            BattleController battle = this.game.battle;
            Sprite thrown = this.partnerSprite;
            // Step 37 holds the partner tossDistance ahead at tossHeights[frameIndex]. Once that
            // spot leaves the map's x range, the partner's cooldown is cleared and the step
            // advances.
            thrown.setPosition(this.posX + this.facing * battle.tossDistance, battle.tossHeights[this.frameIndex], this.posY);
            // the thrown sprite left the map bounds
            if (!(thrown.posX > battle.game.worldMap.bounds[0][0] && thrown.posX <= battle.game.worldMap.bounds[0][0] + battle.game.worldMap.bounds[0][2])) {
               ((Hero)this.partnerSprite).cooldown = 0;
               this.playThen(this.spareY, this.spareZ + 1);
               return;
            }
            break;
         }
         case 40:
            // Step 40 drags the leader to this sprite's position and height.
            this.game.battle.leader.setPosition(this.posX, this.anchorY, this.posY);
            break;
         default:
            break;
         }
      }

   }

   /**
    * Applies an attack to this sprite. The attacker's hitType picks the reaction and hitResult.
    * Damage is then reduced by defence, raised for a crit and applied only when hitResult is 0,
    * while a grab (-2) stores it for later. Spark effects follow for taken and grabbed hits.
    */
   public final void onHit(Sprite attacker, short damage, boolean critical, int[] effectPos, boolean ignoreDefense) {
      byte hitType = attacker.hitType;
      byte sparkKind = attacker.sparkKind;
      this.hitResult = 0;
      switch(hitType) {
      case -7:
         // Type -7 launches with motion row 7 when hitSide is 1 and flinches with row 1 when it is
         // 0. It also hits a lying-down sprite, and the attacker gets no hit-stop.
         if (this.actionState == 5 && this.lockState != 0) {
            break;
         }

         this.faceTarget(attacker);
         this.setState((byte)3, (byte)0, (byte)0, 0);
         if (this.hitSide == 0) {
            this.loadFrame(1);
            this.spareH = 4;
            this.setBounds(this.boxX, this.boxY, 0, 0, this.boxDepth, this.boxZ);
         } else if (this.hitSide == 1) {
            this.actionIndex = 5;
            this.loadFrame(7);
            this.spareH = 5;
         }

         this.setLinkFlags(attacker, 2, 0);
         break;
      case -6:
         // Type -6 faces the attacker and staggers for 100 counts in a flinch, without damage.
         if (this.actionIndex == 6) {
            this.hitResult = -3;
            break;
         }

         this.faceTarget(attacker);
         this.setState((byte)3, (byte)0, (byte)0, 0);
         this.spareH = 4;
         this.staggerTimer = 100;
         this.hitResult = -1;
         break;
      case -5:
         if (this.actionIndex == 6) {
            this.hitResult = -3;
            break;
         }

         this.faceTarget(attacker);
         // Type -5 flinches on the ground with actionIndex 3 or 4 at random, or launches when
         // airborne, and deals no damage.
         if (this.anchorY == 0) {
            this.setState((byte)3, (byte)0, (byte)0, 0);
            this.actionIndex += ResourceLoader.randomBelow(2);
            this.spareH = 4;
         } else {
            this.setState((byte)3, (byte)0, (byte)0, 0);
            this.actionIndex = 5;
            this.loadFrame(1);
            this.spareH = 5;
         }

         this.setLinkFlags(attacker, 0, 0);
         this.hitResult = -1;
         break;
      case -4:
         if (this.actionIndex == 6) {
            this.hitResult = -3;
            break;
         }

         // Type -4 launches with motion row 1 without turning, and puts 15 hit-stop on this sprite
         // only.
         this.setState((byte)3, (byte)0, (byte)0, 0);
         this.actionIndex = 5;
         this.loadFrame(1);
         this.spareH = 5;
         this.setLinkFlags(attacker, 15, 0);
         break;
      case -3:
         if (this.actionIndex == 6) {
            this.hitResult = -3;
            break;
         }

         // Type -3 is the same launch, but first faces against the attacker's facing, whatever
         // their positions.
         this.facing = attacker.facing == 1 ? (byte)-1 : (byte)1;
         this.setState((byte)3, (byte)0, (byte)0, 0);
         this.actionIndex = 5;
         this.loadFrame(1);
         this.spareH = 5;
         this.setLinkFlags(attacker, 15, 0);
         break;
      case -2:
         if (this.actionIndex == 6) {
            this.hitResult = -3;
            break;
         }

         // Type -2 grabs with pose 36, phase 8 and cooldown 100, and the damage is kept in
         // lastDamageHolder.
         this.hitResult = -2;
         this.facing = attacker.facing == 1 ? (byte)-1 : (byte)1;
         this.setState((byte)3, (byte)0, (byte)0, 0);
         this.actionIndex = 36;
         this.spareH = 8;
         this.cooldown = 100;
         this.setLinkFlags(attacker, 2, 2);
         break;
      case -1:
         if (this.actionIndex == 6) {
            this.hitResult = -3;
            break;
         }

         // Type -1 deals no damage and plays no reaction.
         this.hitResult = -1;
         break;
      case 0:
         if (this.actionIndex == 6) {
            this.hitResult = -3;
            break;
         }

         // Types 0 to 11 share a pattern. A lying-down sprite ignores the hit, except for types 6
         // and 7. A sprite in a locked script step takes damage without a reaction. Otherwise the
         // sprite faces the attacker and flinches or launches.
         if (this.actionState == 5 && this.lockState != 0) {
            break;
         }

         this.faceTarget(attacker);
         // Type 0 on the ground picks actionIndex 3 or 4 at random with motion row 0, and in the
         // air it launches with row 1.
         if (this.anchorY == 0) {
            this.setState((byte)3, (byte)0, (byte)0, 0);
            this.actionIndex += ResourceLoader.randomBelow(2);
            this.loadFrame(0);
            this.spareH = 4;
         } else {
            this.setState((byte)3, (byte)0, (byte)0, 0);
            this.actionIndex = 5;
            this.loadFrame(1);
            this.spareH = 5;
         }

         this.setLinkFlags(attacker, 2, 2);
         break;
      case 1:
         if (this.actionIndex == 6) {
            this.hitResult = -3;
            break;
         }

         if (this.actionState == 5 && this.lockState != 0) {
            break;
         }

         this.faceTarget(attacker);
         this.setState((byte)3, (byte)0, (byte)0, 0);
         // hitSide picks the reaction for types 1 to 9 and 11: 0 flinches with row 0, and 1
         // launches with the row numbered like the type.
         if (this.hitSide == 0) {
            this.loadFrame(0);
            this.spareH = 4;
            this.setBounds(this.boxX, this.boxY, 0, 0, this.boxDepth, this.boxZ);
         } else if (this.hitSide == 1) {
            this.actionIndex = 5;
            this.loadFrame(1);
            this.spareH = 5;
         }

         this.setLinkFlags(attacker, 2, 2);
         break;
      case 2:
         if (this.actionIndex == 6) {
            this.hitResult = -3;
            break;
         }

         if (this.actionState == 5 && this.lockState != 0) {
            break;
         }

         this.faceTarget(attacker);
         this.setState((byte)3, (byte)0, (byte)0, 0);
         if (this.hitSide == 0) {
            this.loadFrame(0);
            this.spareH = 4;
            this.setBounds(this.boxX, this.boxY, 0, 0, this.boxDepth, this.boxZ);
         } else if (this.hitSide == 1) {
            this.actionIndex = 5;
            this.loadFrame(2);
            this.spareH = 5;
         }

         this.setLinkFlags(attacker, 2, 2);
         break;
      case 3:
         if (this.actionIndex == 6) {
            this.hitResult = -3;
            break;
         }

         if (this.actionState == 5 && this.lockState != 0) {
            break;
         }

         this.faceTarget(attacker);
         this.setState((byte)3, (byte)0, (byte)0, 0);
         if (this.hitSide == 0) {
            this.loadFrame(0);
            this.spareH = 4;
            this.setBounds(this.boxX, this.boxY, 0, 0, this.boxDepth, this.boxZ);
         } else if (this.hitSide == 1) {
            this.actionIndex = 5;
            this.loadFrame(3);
            this.spareH = 5;
         }

         this.setLinkFlags(attacker, 2, 2);
         break;
      case 4:
         if (this.actionIndex == 6) {
            this.hitResult = -3;
            break;
         }

         if (this.actionState == 5 && this.lockState != 0) {
            break;
         }

         this.faceTarget(attacker);
         this.setState((byte)3, (byte)0, (byte)0, 0);
         if (this.hitSide == 0) {
            this.loadFrame(0);
            this.spareH = 4;
            this.setBounds(this.boxX, this.boxY, 0, 0, this.boxDepth, this.boxZ);
         } else if (this.hitSide == 1) {
            this.actionIndex = 5;
            this.loadFrame(4);
            this.spareH = 5;
         }

         this.setLinkFlags(attacker, 2, 2);
         break;
      case 5:
         if (this.actionIndex == 6) {
            this.hitResult = -3;
            break;
         }

         if (this.actionState == 5 && this.lockState != 0) {
            break;
         }

         this.faceTarget(attacker);
         this.setState((byte)3, (byte)0, (byte)0, 0);
         if (this.hitSide == 0) {
            this.loadFrame(0);
            this.spareH = 4;
            this.setBounds(this.boxX, this.boxY, 0, 0, this.boxDepth, this.boxZ);
         } else if (this.hitSide == 1) {
            this.actionIndex = 5;
            this.loadFrame(5);
            this.spareH = 5;
         }

         this.setLinkFlags(attacker, 2, 2);
         break;
      case 6:
         if (this.actionState == 5 && this.lockState != 0) {
            break;
         }

         this.faceTarget(attacker);
         this.setState((byte)3, (byte)0, (byte)0, 0);
         if (this.hitSide == 0) {
            this.loadFrame(0);
            this.spareH = 4;
            this.setBounds(this.boxX, this.boxY, 0, 0, this.boxDepth, this.boxZ);
         } else if (this.hitSide == 1) {
            this.actionIndex = 5;
            this.loadFrame(6);
            this.spareH = 5;
         }

         this.setLinkFlags(attacker, 2, 2);
         break;
      case 7:
         if (this.actionState == 5 && this.lockState != 0) {
            break;
         }

         this.faceTarget(attacker);
         this.setState((byte)3, (byte)0, (byte)0, 0);
         if (this.hitSide == 0) {
            this.loadFrame(0);
            this.spareH = 4;
            this.setBounds(this.boxX, this.boxY, 0, 0, this.boxDepth, this.boxZ);
         } else if (this.hitSide == 1) {
            this.actionIndex = 5;
            this.loadFrame(7);
            this.spareH = 5;
         }

         this.setLinkFlags(attacker, 2, 2);
         break;
      case 8:
         if (this.actionIndex == 6) {
            this.hitResult = -3;
            break;
         }

         if (this.actionState == 5 && this.lockState != 0) {
            break;
         }

         this.faceTarget(attacker);
         this.setState((byte)3, (byte)0, (byte)0, 0);
         if (this.hitSide == 0) {
            this.loadFrame(0);
            this.spareH = 4;
            this.setBounds(this.boxX, this.boxY, 0, 0, this.boxDepth, this.boxZ);
         } else if (this.hitSide == 1) {
            this.actionIndex = 5;
            this.loadFrame(8);
            this.spareH = 5;
         }

         this.setLinkFlags(attacker, 2, 2);
         break;
      case 9:
         if (this.actionIndex == 6) {
            this.hitResult = -3;
            break;
         }

         if (this.actionState == 5 && this.lockState != 0) {
            break;
         }

         this.faceTarget(attacker);
         this.setState((byte)3, (byte)0, (byte)0, 0);
         if (this.hitSide == 0) {
            this.loadFrame(0);
            this.spareH = 4;
            this.setBounds(this.boxX, this.boxY, 0, 0, this.boxDepth, this.boxZ);
         } else if (this.hitSide == 1) {
            this.actionIndex = 5;
            this.loadFrame(9);
            this.spareH = 5;
         }

         this.setLinkFlags(attacker, 2, 2);
         break;
      case 10:
         if (this.actionIndex == 6) {
            this.hitResult = -3;
            break;
         }

         if (this.actionState == 5 && this.lockState != 0) {
            break;
         }

         this.faceTarget(attacker);
         // Type 10 is like type 0, but uses motion row 10 on the ground.
         if (this.anchorY == 0) {
            this.setState((byte)3, (byte)0, (byte)0, 0);
            this.actionIndex += ResourceLoader.randomBelow(2);
            this.loadFrame(10);
            this.spareH = 4;
         } else {
            this.setState((byte)3, (byte)0, (byte)0, 0);
            this.actionIndex = 5;
            this.loadFrame(1);
            this.spareH = 5;
         }

         this.setLinkFlags(attacker, 2, 2);
         break;
      case 11:
         if (this.actionIndex == 6) {
            this.hitResult = -3;
            break;
         }

         if (this.actionState == 5 && this.lockState != 0) {
            break;
         }

         this.faceTarget(attacker);
         this.setState((byte)3, (byte)0, (byte)0, 0);
         if (this.hitSide == 0) {
            this.loadFrame(0);
            this.spareH = 4;
            this.setBounds(this.boxX, this.boxY, 0, 0, this.boxDepth, this.boxZ);
            this.setLinkFlags(attacker, 2, 2);
            break;
         }

         if (this.hitSide == 1) {
            this.actionIndex = 5;
            this.loadFrame(11);
            this.spareH = 5;
         }

         this.setLinkFlags(attacker, 2, 2);
         break;
      default:
         break;
      }

      // Damage after defence, with a 50% crit bonus and a floor of 1. For example, 60 against
      // defence 20 + 10 gives 30, or 45 as a crit, and 25 against the same defence gives 1.
      if (ignoreDefense) {
         this.lastDamage = damage;
      } else {
         this.lastDamage = (short)(damage - (this.def[0] + this.def[1]));
      }

      if (critical) {
         this.lastDamage += this.lastDamage * 50 / 100;
      }

      if (this.lastDamage <= 0) {
         this.lastDamage = 1;
      }

      if (this.hitResult == 0) {
         this.lastDamageHolder = this.lastDamage;
         this.lastCrit = critical;
         // In a cutscene the hit still reacts, but hp and popups are left alone.
         if (!this.game.worldMap.cutscene) {
            this.addHp(-this.lastDamage);
            this.spawnNumber(this.lastDamage, critical);
         }

         // A hit that leaves hp at 0 replaces the reaction with a launch. It uses motion row 7 for
         // types -7 and 7, row 1 for -4, -3, 0, 1 and 10, and the type's own row otherwise, then
         // removes the sprite from the battle.
         if (this.isDead()) {
            this.faceTarget(attacker);
            switch(hitType) {
            case -7:
            case 7:
               this.setState((byte)3, (byte)0, (byte)0, 0);
               this.actionIndex = 5;
               this.loadFrame(7);
               this.spareH = 5;
               break;
            case -4:
            case -3:
            case 1:
               this.setState((byte)3, (byte)0, (byte)0, 0);
               this.actionIndex = 5;
               this.loadFrame(1);
               this.spareH = 5;
               break;
            case 0:
               this.setState((byte)3, (byte)0, (byte)0, 0);
               this.actionIndex = 5;
               this.loadFrame(1);
               this.spareH = 5;
               break;
            case 2:
               this.setState((byte)3, (byte)0, (byte)0, 0);
               this.actionIndex = 5;
               this.loadFrame(2);
               this.spareH = 5;
               break;
            case 3:
               this.setState((byte)3, (byte)0, (byte)0, 0);
               this.actionIndex = 5;
               this.loadFrame(3);
               this.spareH = 5;
               break;
            case 4:
               this.setState((byte)3, (byte)0, (byte)0, 0);
               this.actionIndex = 5;
               this.loadFrame(4);
               this.spareH = 5;
               break;
            case 5:
               this.setState((byte)3, (byte)0, (byte)0, 0);
               this.actionIndex = 5;
               this.loadFrame(5);
               this.spareH = 5;
               break;
            case 6:
               this.setState((byte)3, (byte)0, (byte)0, 0);
               this.actionIndex = 5;
               this.loadFrame(6);
               this.spareH = 5;
               break;
            case 8:
               this.setState((byte)3, (byte)0, (byte)0, 0);
               this.actionIndex = 5;
               this.loadFrame(8);
               this.spareH = 5;
               break;
            case 9:
               this.setState((byte)3, (byte)0, (byte)0, 0);
               this.actionIndex = 5;
               this.loadFrame(9);
               this.spareH = 5;
               break;
            case 10:
               this.setState((byte)3, (byte)0, (byte)0, 0);
               this.actionIndex = 5;
               this.loadFrame(1);
               this.spareH = 5;
               break;
            case 11:
               this.setState((byte)3, (byte)0, (byte)0, 0);
               this.actionIndex = 5;
               this.loadFrame(11);
               this.spareH = 5;
               break;
            default:
               break;
            }

            this.game.battle.removeHero(this);
         }
      } else if (this.hitResult == -2) {
         this.lastDamageHolder = this.lastDamage;
         this.lastCrit = critical;
      }

      // Hit effects are spawned for taken or grabbed hits. sparkKind 0 to 3 picks one of the four
      // effects at random, and 4 always uses effect 4.
      if (this.hitResult == 0 || this.hitResult == -2) {
         switch(sparkKind) {
         case 0:
         case 1:
         case 2:
         case 3:
            this.game.battle.addEffect(ResourceLoader.randomBelow(4), attacker.facing, effectPos[0], effectPos[1], effectPos[2]);
            return;
         case 4:
            this.game.battle.addEffect(4, attacker.facing, effectPos[0], effectPos[1], effectPos[2]);
            break;
         default:
            break;
         }
      }

   }

   /**
    * Turns toward the attacker's x for types 0 to 2, or toward the x of its linkedSprite for type
    * 5. Equal x or other types keep the current facing.
    */
   private void faceTarget(Sprite attacker) {
      switch(attacker.spriteType) {
      case 0:
      case 1:
      case 2:
         if (attacker.posX < this.posX) {
            this.facing = -1;
            return;
         }

         if (attacker.posX > this.posX) {
            this.facing = 1;
            return;
         }
         break;
      case 5:
         if (attacker.linkedSprite.posX < this.posX) {
            this.facing = -1;
            return;
         }

         if (attacker.linkedSprite.posX > this.posX) {
            this.facing = 1;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Loads motion row state from battle.stateTable with the same sign handling as playAnim,
    * without touching actionIndex or the script step.
    */
   public final void loadFrame(int state) {
      this.velX = (short)this.game.battle.stateTable[state][0];
      this.holdX = (short)this.game.battle.stateTable[state][1];
      this.accelX = (short)this.game.battle.stateTable[state][2];
      this.velY = (short)this.game.battle.stateTable[state][3];
      this.accelY = (short)this.game.battle.stateTable[state][4];
      this.holdY = (short)this.game.battle.stateTable[state][5];
      if (this.velX < 0) {
         this.dirX = -1;
         this.velX = (short)(-this.velX);
      } else if (this.velX > 0) {
         this.dirX = 1;
      } else {
         this.dirX = 0;
      }

      this.dirX *= this.facing;
      if (this.accelY < 0) {
         this.dirY = -1;
         this.accelY = (short)(-this.accelY);
      } else if (this.accelY > 0) {
         this.dirY = 1;
      } else {
         this.dirY = 0;
      }

      this.setBounds(this.velX, this.holdX, this.accelX, this.velY, this.accelY, this.holdY);
      this.setVelocity(this.dirX, this.dirY);
   }

   /**
    * Rolls this step's attack. The formula is (base + buff) * attackPercent / 100 plus a signed
    * jitter of up to 6.
    */
   public final void computeStats() {
      this.attackPower = (short)(this.atk[0] + this.atk[1]);
      // For example, 30 + 15 at attackPercent 120 gives 54 before the jitter.
      this.attackPower = (short)(this.attackPower * this.attackPercent / 100);
      this.attackPower += ResourceLoader.randomSigned(6);
      this.hitStatus = this.game.battle.statusForCode(this.statusCode);
      // Crit chance is in percent: crit 10 + 5 makes rolls 0 to 14 critical.
      if (ResourceLoader.randomBelow(100) < this.crit[0] + this.crit[1]) {
         this.critical = true;
      } else {
         this.critical = false;
      }

   }

   /**
    * stats holds hp, mp, attack, defence and crit in that order. Current values are filled to the
    * max and bonuses are zeroed.
    */
   public final void setBaseStats(int[] stats) {
      this.maxHp[0] = stats[0];
      this.maxMp[0] = stats[1];
      this.maxAtk[0] = stats[2];
      this.maxDef[0] = stats[3];
      this.maxCrit[0] = stats[4];
      this.maxHp[1] = this.maxHp[0];
      this.maxMp[1] = this.maxMp[0];
      this.maxAtk[1] = this.maxAtk[0];
      this.maxDef[1] = this.maxDef[0];
      this.maxCrit[1] = this.maxCrit[0];
      this.hp[0] = this.maxHp[0];
      this.mp[0] = this.maxMp[0];
      this.atk[0] = this.maxAtk[0];
      this.def[0] = this.maxDef[0];
      this.crit[0] = this.maxCrit[0];
      this.hp[1] = 0;
      this.mp[1] = 0;
      this.atk[1] = 0;
      this.def[1] = 0;
      this.crit[1] = 0;
   }

   /**
    * Halves the source's max and current stats, each at least 1. For example, maxHp 301 gives 150,
    * and crit 1 gives 1 rather than 0.
    */
   public final void setHalfStats(Hero source) {
      this.maxHp[0] = (short)(source.maxHp[0] >> 1);
      this.maxMp[0] = (short)(source.maxMp[0] >> 1);
      this.maxAtk[0] = (short)(source.maxAtk[0] >> 1);
      this.maxDef[0] = (short)(source.maxDef[0] >> 1);
      this.maxCrit[0] = (short)(source.maxCrit[0] >> 1);
      this.maxHp[0] = this.maxHp[0] <= 0 ? 1 : this.maxHp[0];
      this.maxMp[0] = this.maxMp[0] <= 0 ? 1 : this.maxMp[0];
      this.maxAtk[0] = this.maxAtk[0] <= 0 ? 1 : this.maxAtk[0];
      this.maxDef[0] = this.maxDef[0] <= 0 ? 1 : this.maxDef[0];
      this.maxCrit[0] = this.maxCrit[0] <= 0 ? 1 : this.maxCrit[0];
      this.maxHp[1] = this.maxHp[0];
      this.maxMp[1] = this.maxMp[0];
      this.maxAtk[1] = this.maxAtk[0];
      this.maxDef[1] = this.maxDef[0];
      this.maxCrit[1] = this.maxCrit[0];
      this.hp[0] = (short)(source.hp[0] >> 1);
      this.mp[0] = (short)(source.mp[0] >> 1);
      this.atk[0] = (short)(source.atk[0] >> 1);
      this.def[0] = (short)(source.def[0] >> 1);
      this.crit[0] = (short)(source.crit[0] >> 1);
      this.hp[0] = this.hp[0] <= 0 ? 1 : this.hp[0];
      this.mp[0] = this.mp[0] <= 0 ? 1 : this.mp[0];
      this.atk[0] = this.atk[0] <= 0 ? 1 : this.atk[0];
      this.def[0] = this.def[0] <= 0 ? 1 : this.def[0];
      this.crit[0] = this.crit[0] <= 0 ? 1 : this.crit[0];
      this.hp[1] = 0;
      this.mp[1] = 0;
      this.atk[1] = 0;
      this.def[1] = 0;
      this.crit[1] = 0;
   }

   /**
    * Shows text for duration on the first free popup. With all five busy, nothing is shown.
    */
   public final void showText(String text, int duration) {
      int index = 0;

      while(index < this.popups.length) {
         if (this.popups[index].life > 0) {
            ++index;
            continue;
         }

         Unit popup = this.popups[index];
         popup.label = text;
         popup.kind = 0;
         popup.setState((byte)duration, (byte)0, (byte)-1, this.posX, this.posY - this.anchorY - this.hudOffset);
         // keep stacked texts at least 22 pixels apart
         if (index > 0 && this.popups[index].posY - this.popups[index - 1].posY < 22) {
            // For example, a new text at y 100 over one at y 90 moves the earlier one to 78. Only
            // the slot just below is checked.
            this.popups[index - 1].posY = (short)(this.popups[index].posY - 22);
            return;
         }
         break;
      }
   }

   /**
    * Shows a damage number on the first free popup. When all five are busy, nothing is shown.
    */
   private void spawnNumber(int amount, boolean critical) {
      for(int index = 0; index < this.popups.length; ++index) {
         if (this.popups[index].life <= 0) {
            Unit popup = this.popups[index];
            popup.label = null;
            popup.visible = critical;
            popup.state = 1;
            // Digits are stored ones first, and state becomes the count up to the highest nonzero
            // digit, at least 1. For example, 305 gives {5, 0, 3, 0, 0} and state 3, 0 shows a
            // single 0, and anything over 99999 shows 99999.
            int value = amount > 99999 ? 99999 : amount;
            int digits = value % 100000;
            popup.buffer[4] = (byte)(digits / 10000);
            popup.buffer[3] = (byte)(digits % 10000 / 1000);
            popup.buffer[2] = (byte)(digits % 1000 / 100);
            popup.buffer[1] = (byte)(digits % 100 / 10);
            popup.buffer[0] = (byte)(digits % 10);

            for(byte digit = 0; digit < popup.buffer.length; ++digit) {
               if (popup.buffer[digit] > 0) {
                  popup.state = (byte)(digit + 1);
               }
            }

            popup.setState((byte)6, (byte)0, (byte)-3, this.posX, this.posY - this.anchorY - this.hudOffset);
            popup.kind = 1;
            popup.hitPoints = 0;
            return;
         }
      }

   }

   /**
    * Adds a signed amount and clamps hp[0] to 0..maxHp[0], so negative amounts deal damage.
    */
   public final void addHp(int amount) {
      this.hp[0] += amount;
      this.hp[0] = this.hp[0] < 0 ? 0 : this.hp[0];
      this.hp[0] = this.hp[0] > this.maxHp[0] ? this.maxHp[0] : this.hp[0];
   }

   /**
    * Adds a signed amount and clamps mp[0] to 0..maxMp[0], so negative amounts pay costs.
    */
   public final void addMp(int amount) {
      this.mp[0] += amount;
      this.mp[0] = this.mp[0] < 0 ? 0 : this.mp[0];
      this.mp[0] = this.mp[0] > this.maxMp[0] ? this.maxMp[0] : this.mp[0];
   }

   /**
    * Fires each event of boxData[group] whose frame index (entry 2) and tick (entry 3) match now.
    * Kind 0 goes to runEvent on this sprite. Kind 1 goes to runTimedEvent, aimed at this sprite
    * when entry 11 is 0 or at partnerSprite when it is 1. A negative group fires nothing.
    */
   public final void runEvents(byte group) {
      if (group >= 0) {
         for(byte event = 0; event < this.boxData[group].length; ++event) {
            if (this.boxData[group][event][2] == this.frameIndex && this.boxData[group][event][3] == this.frameTick) {
               switch(this.boxData[group][event][0]) {
               case 0:
                  this.game.battle.runEvent(this, this, this.boxData[group][event]);
                  break;
               case 1:
                  if (this.boxData[group][event][11] == 0) {
                     this.game.battle.runTimedEvent(this, this, this.boxData[group][event]);
                     break;
                  }

                  if (this.boxData[group][event][11] == 1) {
                     this.game.battle.runTimedEvent(this, this.partnerSprite, this.boxData[group][event]);
                  }
                  break;
               default:
                  break;
               }
            }
         }
      }

   }

   /**
    * Starts a status with its duration from battle.statusDurations, and reapplying refreshes the
    * timer. A dead sprite loses all statuses instead, and -1 does nothing.
    */
   public final void applyBuff(byte status) {
      if (this.isDead()) {
         this.clearBuffs();
         return;
      }

      if (status == -1) {
         return;
      }

      switch(status) {
      case 0:
         this.statusFlags |= 1 << status;
         this.statusTimers[status] = this.game.battle.statusDurations[status];
         if (this.spriteType == 0) {
            this.showText("中毒", 10);
            return;
         }
         break;
      case 1:
         this.statusFlags |= 1 << status;
         this.statusTimers[status] = this.game.battle.statusDurations[status];
         if (this.actionState == 1) {
            // A slow applied while walking halves the current speed at once. A walk started later
            // is halved by setState.
            this.boxX = (short)(this.boxX * 50 / 100);
            this.boxDepth = (short)(this.boxDepth * 50 / 100);
         }

         if (this.spriteType == 0) {
            this.showText("减速", 10);
            return;
         }
         break;
      case 2:
         this.statusFlags |= 1 << status;
         this.statusTimers[status] = this.game.battle.statusDurations[status];
         // Stun holds behaviour at 7, and updateBuffs keeps hitFrame at 0 until it ends.
         this.behaviour = 7;
         this.hitFrame = 0;
         if (this.spriteType == 0) {
            this.showText("眩晕", 10);
            return;
         }
         break;
      case 3:
         this.statusFlags |= 1 << status;
         this.statusTimers[status] = this.game.battle.statusDurations[status];
         this.showText("反向", 10);
         return;
      case 4:
         this.statusFlags |= 1 << status;
         this.statusTimers[status] = this.game.battle.statusDurations[status];
         this.showText("封技", 10);
         return;
      case 5:
         if ((this.statusFlags & 32) == 0) {
            // The attack bonus is set only when bit 32 is off, so it does not stack. For example,
            // atk 40 gets a bonus of 20.
            this.atk[1] = this.atk[0] >> 1;
         }

         this.statusFlags |= 1 << status;
         this.statusTimers[status] = this.game.battle.statusDurations[status];
         this.showText("攻击上升", 10);
         return;
      case 6:
         if ((this.statusFlags & 64) == 0) {
            // The defence bonus follows the same rule: half of def[0], set only when bit 64 is
            // off.
            this.def[1] = this.def[0] >> 1;
         }

         this.statusFlags |= 1 << status;
         this.statusTimers[status] = this.game.battle.statusDurations[status];
         this.showText("防御上升", 10);
         return;
      case 7:
         if ((this.statusFlags & 128) == 0) {
            // The speed bonus is added once while bit 128 is off, and a walking sprite switches to
            // the new speed now.
            this.rank[0] += 4;
            this.rank[1] += 2;
            if (this.actionState == 1) {
               this.setBounds(this.rank[0], 0, 0, 0, this.rank[1], 0);
            }
         }

         this.statusFlags |= 1 << status;
         this.statusTimers[status] = this.game.battle.statusDurations[status];
         this.showText("移动加速", 10);
         return;
      case 8:
         this.statusFlags |= 1 << status;
         this.statusTimers[status] = this.game.battle.statusDurations[status];
         // Fills mp to maxMp[1]. While bit 256 stays set, setState skips MP costs.
         this.mp[0] = this.maxMp[1];
         this.showText("内力无限", 10);
         return;
      case 9:
         this.statusFlags |= 1 << status;
         this.statusTimers[status] = this.game.battle.statusDurations[status];
         break;
      default:
         break;
      }
   }

   /**
    * Undoes the speed bonus before clearing, since that bonus lives in rank. Timers keep their
    * values but are ignored once their bits are off.
    */
   private void clearBuffs() {
      if ((this.statusFlags & 128) != 0) {
         this.rank[0] -= 4;
         this.rank[1] -= 2;
      }

      this.statusFlags = 0;
      this.atk[1] = 0;
      this.def[1] = 0;
   }

   /**
    * Ticks each active status once. Each timer is lowered first, and its bit is cleared when it
    * reaches 0, undoing its effect. A dead sprite loses all statuses.
    */
   public final void updateBuffs() {
      if (this.isDead()) {
         this.clearBuffs();
         return;
      }

      if ((this.statusFlags & 1) != 0) {
         --this.statusTimers[0];
         if (this.statusTimers[0] == 0) {
            this.statusFlags = (short)(this.statusFlags ^ 1);
         }

         // poison deals damage every 10 ticks
         if (this.statusTimers[0] % 10 == 0) {
            // The check follows the decrement, so a duration of 35 hits at 30, 20, 10 and 0, four
            // times 20 damage.
            this.lastDamage = 20;
            this.addHp(-this.lastDamage);
            this.spawnNumber(this.lastDamage, false);
            // A poison death clears statuses and launches the sprite with motion row 1.
            if (this.isDead()) {
               this.clearBuffs();
               this.setState((byte)3, (byte)0, (byte)0, 0);
               this.actionIndex = 5;
               this.loadFrame(1);
               this.spareH = 5;
            }
         }
      }

      if ((this.statusFlags & 2) != 0) {
         --this.statusTimers[1];
         if (this.statusTimers[1] == 0) {
            this.statusFlags = (short)(this.statusFlags ^ 2);
            // When slow ends, a walking sprite gets back its full rank speed.
            if (this.actionState == 1) {
               this.setBounds(this.rank[0], 0, 0, 0, this.rank[1], 0);
            }
         }
      }

      if ((this.statusFlags & 4) != 0) {
         this.hitFrame = 0;
         --this.statusTimers[2];
         if (this.statusTimers[2] == 0) {
            this.statusFlags = (short)(this.statusFlags ^ 4);
            this.behaviour = 0;
         }
      }

      if ((this.statusFlags & 8) != 0) {
         --this.statusTimers[3];
         if (this.statusTimers[3] == 0) {
            this.statusFlags = (short)(this.statusFlags ^ 8);
            // When bit 8 ends, the sprite is registered with the battle again.
            this.game.battle.registerHero(this);
         }
      }

      if ((this.statusFlags & 32) != 0) {
         --this.statusTimers[5];
         if (this.statusTimers[5] == 0) {
            this.statusFlags = (short)(this.statusFlags ^ 32);
            this.atk[1] = 0;
         }
      }

      if ((this.statusFlags & 64) != 0) {
         --this.statusTimers[6];
         if (this.statusTimers[6] == 0) {
            this.statusFlags = (short)(this.statusFlags ^ 64);
            this.def[1] = 0;
         }
      }

      if ((this.statusFlags & 16) != 0) {
         --this.statusTimers[4];
         if (this.statusTimers[4] == 0) {
            this.statusFlags = (short)(this.statusFlags ^ 16);
         }
      }

      if ((this.statusFlags & 128) != 0) {
         --this.statusTimers[7];
         if (this.statusTimers[7] == 0) {
            this.statusFlags = (short)(this.statusFlags ^ 128);
            // When the speed status ends, rank loses the 4 and 2 that applyBuff added.
            this.rank[0] -= 4;
            this.rank[1] -= 2;
         }
      }

      if ((this.statusFlags & 256) != 0) {
         --this.statusTimers[8];
         if (this.statusTimers[8] == 0) {
            this.statusFlags = (short)(this.statusFlags ^ 256);
         }
      }

      if ((this.statusFlags & 512) != 0) {
         --this.statusTimers[9];
         if (this.statusTimers[9] == 0) {
            this.statusFlags = (short)(this.statusFlags ^ 512);
         }
      }

   }

   /**
    * hp at 0 or below counts as dead, and addHp keeps hp from going below 0.
    */
   public final boolean isDead() {
      if (this.hp[0] <= 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Draws the shadow from frame box 1 at posY - 5, so it stays on the ground while anchorY lifts
    * the sprite.
    */
   public final void drawShadow() {
      short[] bounds = this.getFrameBox((byte)1);
      this.game.fillCircle(4013373, bounds[0], this.posY - 5, bounds[2], 10, 0, 360);
   }

   /**
    * The level selects the knockdown mode from config[15 + level] and shifts the HP bar colour
    * tier. The behaviour is cleared.
    */
   public final void setLevel(byte level) {
      this.level = level;
      this.hitSide = this.config[15 + this.level];
      this.clearBehaviour();
   }

   /**
    * Sets hit-stop through frameHold on this sprite and on other. While it is nonzero, states 3
    * and 5 and updateAction pause their step logic.
    */
   private void setLinkFlags(Sprite other, int ownHold, int otherHold) {
      this.frameHold = (byte)ownHold;
      other.frameHold = (byte)otherHold;
   }

   /**
    * Counts hits on target (by type and id) within the current step. It returns true while the
    * count is below hitLimit, so a hitLimit of 2 allows two hits and 0 allows none.
    */
   public final boolean addHitRecord(Hero target) {
      // The new record starts at count 0 and is added only when the target has no entry yet.
      byte[] record = new byte[]{target.spriteType, target.spriteId, 0};

      for(int index = 0; index < this.hitLog.size; ++index) {
         byte[] entry = (byte[])this.hitLog.get(index);
         if (record[0] == entry[0] && record[1] == entry[1]) {
            if (entry[2] < this.hitLimit) {
               ++entry[2];
               this.hitLog.items[index] = entry;
               return true;
            }

            return false;
         }
      }

      // A first hit is logged even when refused, so with hitLimit 0 the target stays blocked for
      // the whole step.
      if (record[2] < this.hitLimit) {
         ++record[2];
         this.hitLog.add(record);
         return true;
      } else {
         this.hitLog.add(record);
         return false;
      }
   }

   /**
    * Prepares jump values: jumpDir gains 8 when facing left, jumpX sits 35 pixels ahead, and jumpY
    * is posY - hudOffset + 10. For example, posX 100 facing -1 with jumpDir 2 gives jumpDir 10 and
    * jumpX 65.
    */
   public final void setJump(byte jumpDir) {
      this.jumpDir = jumpDir;
      this.fallFrames = 10;
      this.landFrame = 0;
      this.fallTimer = 0;
      this.jumpX = this.posX;
      if (this.facing == -1) {
         this.jumpDir = (byte)(this.jumpDir + 8);
         this.jumpX = (short)(this.jumpX - 35);
      } else {
         this.jumpX = (short)(this.jumpX + 35);
      }

      this.jumpY = (short)(this.posY - this.hudOffset + 10);
   }

   /**
    * Adds one rage and restarts its 30-count decay. Reaching 10 caps it and sets cooldown 30, and
    * update then turns the next standing flinch into a launch.
    */
   public final void addRage() {
      ++this.rage;
      if (this.rage > 9) {
         this.rage = 10;
         this.cooldown = 30;
      }

      this.rageTimer = 30;
   }
}
