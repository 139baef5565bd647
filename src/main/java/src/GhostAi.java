/*
 * Runs a ghost enemy one frame at a time against the player. Behaviour 0 draws random numbers and
 * picks the next behaviour. Behaviours 1 to 6 line up with the player and strike. Behaviour 7
 * stands still, 8 and 9 close in on the player, 10 and 11 sweep along the area edges and hand off
 * to each other, and 12 runs past the player sideways. Each behaviour reads its own row of
 * ghost.animTable, whose entry 0 is the frame budget counted by hitFrame, and reads the area
 * rectangle from game.worldMap.bounds[0]. advancePath is a separate static helper that moves an
 * EnemyController one step along a path of direction codes, such as the rows of patrolPaths.
 */
package src;

/**
 * Drives a ghost through numbered behaviours, held in its behaviour field, with hitFrame counting
 * frames spent in the current one. The constructor does not set player, so it must be assigned
 * before step runs.
 */
public final class GhostAi {
   /**
    * step reads its transitioning flag and the worldMap area rectangle from here.
    */
   GameCanvas game;
   /**
    * Only posX and posY are read, as the point every behaviour measures distances from.
    */
   Hero player;
   /**
    * The last draw from rollRandom. step compares it against running sums of the current weights
    * row.
    */
   int roll;
   /**
    * The first four rows hold twelve pairs and the rest hold two. The second value of every pair
    * is 0..3, the same direction codes advancePath reads from a path.
    */
   final byte[][][] patrolPaths = new byte[][][]{{{24, 3}, {17, 1}, {15, 2}, {8, 0}, {24, 3}, {14, 1}, {15, 2}, {17, 1}, {24, 3}, {12, 0}, {15, 2}, {8, 0}}, {{15, 2}, {8, 0}, {24, 3}, {17, 1}, {15, 2}, {10, 0}, {24, 3}, {8, 0}, {15, 2}, {12, 1}, {24, 3}, {17, 1}}, {{17, 1}, {15, 2}, {8, 0}, {24, 3}, {14, 1}, {15, 2}, {17, 1}, {24, 3}, {12, 0}, {15, 2}, {8, 0}, {24, 3}}, {{8, 0}, {24, 3}, {17, 1}, {15, 2}, {10, 0}, {24, 3}, {8, 0}, {15, 2}, {12, 1}, {24, 3}, {17, 1}, {15, 2}}, {{38, 1}, {12, 0}}, {{32, 3}, {5, 2}}, {{13, 2}, {37, 3}}, {{41, 2}, {79, 3}}, {{14, 0}, {45, 1}}, {{38, 2}, {72, 3}}, {{76, 3}, {45, 2}}, {{3, 2}, {31, 3}}, {{40, 3}, {12, 2}}, {{14, 2}, {29, 3}}, {{33, 1}, {12, 0}}, {{23, 1}, {14, 0}}, {{13, 1}, {5, 0}}, {{22, 3}, {15, 2}}, {{32, 3}, {13, 2}}, {{27, 1}, {18, 0}}, {{48, 1}, {39, 0}}, {{13, 1}, {5, 0}}, {{18, 2}, {25, 3}}, {{20, 1}, {10, 0}}, {{18, 3}, {13, 2}}};
   byte spareByte;
   byte spareFlag;

   public GhostAi(GameCanvas game) {
      this.game = game;
   }

   /**
    * Each call overwrites the previous draw. This is why the branches that need a second choice
    * call it again before comparing.
    */
   public final void rollRandom() {
      this.roll = ResourceLoader.randomBelow(100);
   }

   /**
    * Does nothing while the game is transitioning. Otherwise it acts on the current behaviour,
    * usually by setting a velocity and facing, and counts frames in hitFrame until the row's entry
    * 0 is reached.
    */
   public final void step(Hero ghost) {
      if (this.game.transitioning) {
         return;
      }

      // The behaviours here only ever switch the ghost between states 0 and 1. Any other state is
      // left to run without interference.
      if (ghost.actionState != 0 && ghost.actionState != 1) {
         return;
      }

      // How the row is read depends on the behaviour. In behaviour 0, entries 0..3 are chance
      // bands and entries 5..12 split the sub-choices. In every other behaviour, entry 0 is the
      // frame limit, and some behaviours use entries 1 and 2 as well.
      byte[] weights = ghost.animTable[ghost.behaviour];

      switch(ghost.behaviour) {
         case 0:
            // choose the next behaviour from the cumulative weights
            this.rollRandom();
            // The bands are cumulative. For example, with entries 0..3 at 30, 20, 20, 20, a roll
            // of 0..29 picks an attack, 30..49 picks idle, 50..69 picks an approach, 70..89 picks
            // a sweep, and 90..99 picks the side chase.
            if (this.roll < weights[0]) {
               this.rollRandom();
               // Entries 5..10 are the shares of attacks 1..6. For example, with 50, 20, 10, 10,
               // 5, 5, a second roll of 72 is not below 70 but is below 80, so it picks attack 3.
               if (this.roll < weights[5]) {
                  ghost.behaviour = 1;
               } else if (this.roll < weights[5] + weights[6]) {
                  ghost.behaviour = 2;
               } else if (this.roll < weights[5] + weights[6] + weights[7]) {
                  ghost.behaviour = 3;
               } else if (this.roll < weights[5] + weights[6] + weights[7] + weights[8]) {
                  ghost.behaviour = 4;
               } else if (this.roll < weights[5] + weights[6] + weights[7] + weights[8] + weights[9]) {
                  ghost.behaviour = 5;
               } else if (this.roll < weights[5] + weights[6] + weights[7] + weights[8] + weights[9] + weights[10]) {
                  ghost.behaviour = 6;
               }

               // fall back to the first attack while the chosen one is locked or cooling down
               if (ghost.cooldowns[ghost.behaviour - 1] == -1 || ghost.cooldowns[ghost.behaviour - 1] > 0) {
                  ghost.behaviour = 1;
               }

               // The chosen behaviour measures its frame budget from zero.
               ghost.hitFrame = 0;
               return;
            }

            // this.roll is still the first draw here, because every branch that re-rolls has
            // already returned.
            if (this.roll < weights[0] + weights[1]) {
               ghost.behaviour = 7;
               ghost.hitFrame = 0;
               return;
            }

            if (this.roll < weights[0] + weights[1] + weights[2]) {
               this.rollRandom();
               if (this.roll < weights[11]) {
                  ghost.behaviour = 8;
               } else {
                  ghost.behaviour = 9;
               }

               ghost.hitFrame = 0;
               return;
            }

            if (this.roll < weights[0] + weights[1] + weights[2] + weights[3]) {
               this.rollRandom();
               // weights[12] picks a horizontal sweep (10) over a vertical one (11). In sweeps,
               // negativeDir true means the negative direction.
               // Unlike the other branches, these leave hitFrame as it was.
               if (this.roll < weights[12]) {
                  ghost.behaviour = 10;
                  // With negativeDir true, case 10 moves left. A ghost at x 40 with the player at
                  // x 100 therefore starts by heading away from the player, toward the left edge.
                  if (ghost.posX < this.player.posX) {
                     ghost.negativeDir = true;
                  } else {
                     ghost.negativeDir = false;
                  }

                  return;
               }

               ghost.behaviour = 11;
               if (ghost.posY < this.player.posY) {
                  ghost.negativeDir = true;
               } else {
                  ghost.negativeDir = false;
               }

               return;
            }

            // The side chase also stores its direction in negativeDir, true for leftward. bounds[0]
            // is read as x, y, width, height of the area. If the player is within
            // hitboxTable[0][0] of the edge on the far side, there is no room and the chase ends
            // at once.
            ghost.behaviour = 12;
            ghost.hitFrame = 0;
            // Example with area x 0, width 240 and hitboxTable[0][0] at 30: a ghost at 150 and the
            // player at 100 gives a leftward chase. With the player at 20, neither test holds, so
            // the behaviour is cleared at once.
            if (ghost.posX > this.player.posX && this.player.posX > this.game.worldMap.bounds[0][0] + ghost.hitboxTable[0][0]) {
               ghost.negativeDir = true;
            } else if (ghost.posX <= this.player.posX && this.player.posX < this.game.worldMap.bounds[0][0] + this.game.worldMap.bounds[0][2] - ghost.hitboxTable[0][0]) {
               ghost.negativeDir = false;
            } else {
               ghost.clearBehaviour();
            }

            return;
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
            // For attacks, hitbox[0] is the closest allowed horizontal gap, hitbox[1] the widest,
            // hitbox[2] the vertical tolerance, and hitbox[3] the cooldown set once the attack is
            // made.
            short[] hitbox = ghost.hitboxTable[ghost.behaviour];
            // The attack is dropped once the frame budget runs out before the ghost gets into
            // range.
            if (!(ghost.hitFrame < weights[0])) {
               ghost.clearBehaviour();
               return;
            }

            // The checks run in priority order: first align vertically, then back off if too
            // close, then close in if too far, and otherwise strike. With hitbox 20, 50, 8, a
            // vertical gap of 12 steers vertically. A gap of 5 vertically and 10 horizontally
            // backs off. A horizontal gap of 70 closes in, and one of 35 strikes.
            if (Math.abs(ghost.posY - this.player.posY) > hitbox[2]) {
               this.steerVertically(ghost);
               this.turnTowardPlayer(ghost);
            } else if (Math.abs(ghost.posX - this.player.posX) < hitbox[0]) {
               if (ghost.actionState != 1) {
                  ghost.setState((byte)1, (byte)0, (byte)0, 0);
               }

               // When backing off, a player within hitbox[0] of the left edge sends the ghost
               // right, and one near the right edge sends it left. Otherwise the ghost moves away
               // from the player's side, or along its facing when their x values are equal.
               if (this.player.posX < this.game.worldMap.bounds[0][0] + hitbox[0]) {
                  ghost.setVelocity((byte)1, (byte)0);
               } else if (this.player.posX > this.game.worldMap.bounds[0][0] + this.game.worldMap.bounds[0][2] - hitbox[0]) {
                  ghost.setVelocity((byte)-1, (byte)0);
               } else if (ghost.posX < this.player.posX) {
                  ghost.setVelocity((byte)-1, (byte)0);
               } else if (ghost.posX > this.player.posX) {
                  ghost.setVelocity((byte)1, (byte)0);
               } else {
                  ghost.setVelocity(ghost.facing, (byte)0);
               }

               // The ghost keeps facing the player even while retreating.
               this.turnTowardPlayer(ghost);
            } else if (Math.abs(ghost.posX - this.player.posX) > hitbox[1]) {
               this.steerHorizontally(ghost);
               this.turnTowardPlayer(ghost);
            } else {
               // in range: perform the attack and start its cooldown
               this.turnTowardPlayer(ghost);
               // The row's entry 1 is passed to playThen. hitbox[3] is stored so behaviour 0 skips
               // this attack while the count is positive.
               ghost.playThen((short)weights[1], 0);
               ghost.cooldowns[ghost.behaviour - 1] = hitbox[3];
               ghost.clearBehaviour();
            }

            // Counted on every branch, including the frame that ended the attack.
            ++ghost.hitFrame;
            break;
         case 7:
            // Idle keeps the ghost in state 0 until the row's frame budget is used up.
            if (ghost.actionState != 0) {
               ghost.setState((byte)0, (byte)0, (byte)0, 0);
            }

            if (ghost.hitFrame < weights[0]) {
               ++ghost.hitFrame;
            } else {
               ghost.clearBehaviour();
            }
            break;
         case 8:
            // Behaviour 8 first closes the horizontal gap to within entry 1, then the vertical gap
            // to within entry 2, and stops once both hold. Behaviour 9 does the same in the
            // reverse order.
            if (ghost.hitFrame < weights[0]) {
               if (Math.abs(ghost.posX - this.player.posX) > weights[1]) {
                  this.steerHorizontally(ghost);
                  this.turnTowardPlayer(ghost);
               } else if (Math.abs(ghost.posY - this.player.posY) > weights[2]) {
                  this.steerVertically(ghost);
               } else {
                  ghost.setState((byte)0, (byte)0, (byte)0, 0);
                  ghost.clearBehaviour();
               }

               ++ghost.hitFrame;
            } else {
               ghost.clearBehaviour();
            }
            break;
         case 9:
            if (ghost.hitFrame < weights[0]) {
               if (Math.abs(ghost.posY - this.player.posY) > weights[2]) {
                  this.steerVertically(ghost);
               } else if (Math.abs(ghost.posX - this.player.posX) > weights[1]) {
                  this.steerHorizontally(ghost);
                  this.turnTowardPlayer(ghost);
               } else {
                  ghost.setState((byte)0, (byte)0, (byte)0, 0);
                  ghost.clearBehaviour();
               }

               ++ghost.hitFrame;
            } else {
               ghost.clearBehaviour();
            }
            break;
         case 10:
            if (ghost.hitFrame < weights[0]) {
               if (ghost.actionState != 1) {
                  ghost.setState((byte)1, (byte)0, (byte)0, 0);
               }

               if (ghost.negativeDir) {
                  ghost.setVelocity((byte)-1, (byte)0);
                  ghost.setFacing((byte)-1);
                  // The switch needs posX to equal the left edge exactly. The right-edge test
                  // below likewise needs exact equality with x plus width.
                  if (ghost.posX == this.game.worldMap.bounds[0][0]) {
                     // hitFrame is not reset on the hand-off, so the count carries over and is
                     // checked next frame against behaviour 11's own limit.
                     ghost.behaviour = 11;
                     // Leaving the edge, the ghost heads vertically toward the player: down when
                     // the player is lower, otherwise up.
                     if (ghost.posY < this.player.posY) {
                        ghost.negativeDir = false;
                        ghost.setVelocity((byte)0, (byte)1);
                     } else {
                        ghost.setVelocity((byte)0, (byte)-1);
                        ghost.negativeDir = true;
                     }
                  }
               } else if (!ghost.negativeDir) {
                  ghost.setVelocity((byte)1, (byte)0);
                  ghost.setFacing((byte)1);
                  if (ghost.posX == this.game.worldMap.bounds[0][0] + this.game.worldMap.bounds[0][2]) {
                     ghost.behaviour = 11;
                     if (ghost.posY < this.player.posY) {
                        ghost.negativeDir = false;
                        ghost.setVelocity((byte)0, (byte)1);
                     } else {
                        ghost.setVelocity((byte)0, (byte)-1);
                        ghost.negativeDir = true;
                     }
                  }
               }

               ++ghost.hitFrame;
            } else {
               ghost.clearBehaviour();
            }
            break;
         case 11:
            if (ghost.hitFrame < weights[0]) {
               if (ghost.actionState != 1) {
                  ghost.setState((byte)1, (byte)0, (byte)0, 0);
               }

               if (ghost.negativeDir) {
                  ghost.setVelocity((byte)0, (byte)-1);
                  if (ghost.posY == this.game.worldMap.bounds[0][1]) {
                     ghost.behaviour = 10;
                     if (ghost.posX < this.player.posX) {
                        ghost.negativeDir = false;
                        ghost.setVelocity((byte)1, (byte)0);
                        ghost.setFacing((byte)1);
                     } else {
                        ghost.negativeDir = true;
                        ghost.setVelocity((byte)-1, (byte)0);
                        ghost.setFacing((byte)-1);
                     }
                  }
               } else if (!ghost.negativeDir) {
                  ghost.setVelocity((byte)0, (byte)1);
                  if (ghost.posY == this.game.worldMap.bounds[0][1] + this.game.worldMap.bounds[0][3]) {
                     ghost.behaviour = 10;
                     if (ghost.posX < this.player.posX) {
                        ghost.negativeDir = false;
                        ghost.setVelocity((byte)1, (byte)0);
                        ghost.setFacing((byte)1);
                     } else {
                        ghost.negativeDir = true;
                        ghost.setVelocity((byte)-1, (byte)0);
                        ghost.setFacing((byte)-1);
                     }
                  }
               }

               ++ghost.hitFrame;
            } else {
               ghost.clearBehaviour();
            }
            break;
         case 12:
            if (ghost.hitFrame < weights[0]) {
               // While the ghost is within hitboxTable[0][1] of the player's y, it moves
               // vertically away from them. Near the top edge it goes down, and near the bottom
               // edge it goes up.
               if (Math.abs(ghost.posY - this.player.posY) < ghost.hitboxTable[0][1]) {
                  short[] box = ghost.hitboxTable[0];
                  if (ghost.actionState != 1) {
                     ghost.setState((byte)1, (byte)0, (byte)0, 0);
                  }

                  if (this.player.posY < this.game.worldMap.bounds[0][1] + box[1]) {
                     ghost.setVelocity((byte)0, (byte)1);
                  } else if (this.player.posY > this.game.worldMap.bounds[0][1] + this.game.worldMap.bounds[0][3] - box[1]) {
                     ghost.setVelocity((byte)0, (byte)-1);
                  } else if (ghost.posY < this.player.posY) {
                     ghost.setVelocity((byte)0, (byte)-1);
                  } else {
                     ghost.setVelocity((byte)0, (byte)1);
                  }
               } else if (this.player.posX > this.game.worldMap.bounds[0][0] + ghost.hitboxTable[0][0] && ghost.negativeDir && ghost.posX > this.player.posX - ghost.hitboxTable[0][0]) {
                  if (ghost.actionState != 1) {
                     ghost.setState((byte)1, (byte)0, (byte)0, 0);
                  }

                  ghost.setVelocity((byte)-1, (byte)0);
                  this.turnTowardPlayer(ghost);
               } else if (this.player.posX < this.game.worldMap.bounds[0][0] + this.game.worldMap.bounds[0][2] - ghost.hitboxTable[0][0] && !ghost.negativeDir && ghost.posX < this.player.posX + ghost.hitboxTable[0][0]) {
                  if (ghost.actionState != 1) {
                     ghost.setState((byte)1, (byte)0, (byte)0, 0);
                  }

                  ghost.setVelocity((byte)1, (byte)0);
                  this.turnTowardPlayer(ghost);
               } else {
                  ghost.setState((byte)0, (byte)0, (byte)0, 0);
                  ghost.clearBehaviour();
               }

               ++ghost.hitFrame;
            } else {
               ghost.clearBehaviour();
            }
      }

   }

   /**
    * Moves one unit per frame toward the player's y and stops on that axis once level.
    * steerHorizontally below does the same on x.
    */
   private void steerVertically(Hero ghost) {
      if (ghost.actionState != 1) {
         ghost.setState((byte)1, (byte)0, (byte)0, 0);
      }

      if (ghost.posY < this.player.posY) {
         ghost.setVelocity((byte)0, (byte)1);
      } else if (ghost.posY > this.player.posY) {
         ghost.setVelocity((byte)0, (byte)-1);
      } else {
         ghost.setVelocity((byte)0, (byte)0);
      }

   }

   private void steerHorizontally(Hero ghost) {
      if (ghost.actionState != 1) {
         ghost.setState((byte)1, (byte)0, (byte)0, 0);
      }

      if (ghost.posX < this.player.posX) {
         ghost.setVelocity((byte)1, (byte)0);
      } else if (ghost.posX > this.player.posX) {
         ghost.setVelocity((byte)-1, (byte)0);
      } else {
         ghost.setVelocity((byte)0, (byte)0);
      }

   }

   private void turnTowardPlayer(Hero ghost) {
      // Faces right only when the player is strictly to the right. Equal x faces left.
      ghost.setFacing(this.player.posX - ghost.posX > 0 ? (byte)1 : (byte)-1);
   }

   // steps to the next entry of the path and moves in its direction (0..3)
   public static void advancePath(EnemyController enemy, byte[][] path) {
      // pathIndex advances before reading, so starting from 0 the first
      // move uses entry 1. It wraps to 0 at path.length, and only the second value of each entry
      // is read.
      ++enemy.pathIndex;
      if (enemy.pathIndex == path.length) {
         enemy.pathIndex = 0;
      }

      // Codes 0 and 1 move by -1 and +1 on y, and codes 2 and 3 by -1 and +1 on x. For example, on
      // patrolPaths[4], a pathIndex of 0 steps to entry 1 (code 0, up), and the next call wraps to
      // entry 0 (code 1). A code outside 0..3 makes no move.
      switch(path[enemy.pathIndex][1]) {
         case 0:
            enemy.applyMove((byte)1, (byte)0, (byte)-1);
            break;
         case 1:
            enemy.applyMove((byte)1, (byte)0, (byte)1);
            break;
         case 2:
            enemy.applyMove((byte)1, (byte)-1, (byte)0);
            break;
         case 3:
            enemy.applyMove((byte)1, (byte)1, (byte)0);
      }

   }
}
