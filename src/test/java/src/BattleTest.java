/*
 * Battle tests that drive the real game through Emu. battle() answers the sound question with no
 * sound, starts from the menu, opens stage 0 directly and waits until the cutscene is over. only,
 * alone and inFront then set the stage: they hide the other enemies and place one foe, idle and
 * facing the leader. The tests check the damage rule, the combo, the enemy AI, winning, losing and
 * the MP cost of a skill, mostly by polling fields frame by frame with a frame limit.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
   /** New game from the menu, then the stage the first map enemy opens, with the enemies in. */
   static Emu battle() throws Exception {
      // The right soft key sets the volume to 0, so the tests run silent.
      Emu emu = new Emu().game(Emu.SOFT_RIGHT);
      // FIRE takes the menu's selected entry, which the tests rely on to start the game.
      emu.tap(Emu.FIRE);
      // Opens stage 0 directly instead of walking the map into an enemy.
      Emu.call(emu.get("battle"), "open", 0);
      while ((Boolean)emu.get("worldMap.cutscene")) {
         emu.frames(1);
      }
      return emu;
   }

   /** Takes both enemies off the stage, for what the leader does alone. */
   static Emu alone(Emu emu) {
      return only(emu, 0);
   }

   /** Leaves only the enemy in this slot on the stage, so that no other joins in. */
   static Emu only(Emu emu, int slot) {
      // Hero slots 1 and 2 are the enemies, so only(emu, 0) hides both of them.
      for (int i = 1; i <= 2; ++i) {
         if (i != slot) {
            Emu.call(emu.get("battle.heroes." + i), "setVisibility", 0);
         }
      }
      return emu;
   }

   /** Puts hero slot in front of the leader, facing it, standing and idle. */
   static Object inFront(Emu emu, int slot, int dx) {
      Object leader = emu.get("battle.leader");
      Object foe = emu.get("battle.heroes." + slot);
      // The leader faces right (1), and the foe stands dx pixels ahead, facing back (-1).
      Emu.call(leader, "setFacing", 1);
      Emu.call(foe, "setPosition", emu.num("battle.leader.posX") + dx, 0, emu.num("battle.leader.posY"));
      Emu.call(foe, "setFacing", -1);
      // standing, and pausing for GhostAi's pause of 15 frames
      Emu.call(foe, "setState", 0, 0, 0, 0);
      Emu.set(foe, "behaviour", 7);
      Emu.set(foe, "hitFrame", 0);
      return foe;
   }

   @Test
   public void firePressLandsAHitThatCostsTheEnemyAttackLessDefence() throws Exception {
      Emu emu = only(battle(), 1);
      Object foe = inFront(emu, 1, 40);
      int before = emu.num("battle.heroes.1.hp.0");
      // Pressed and never released, so the key stays held during the frames below.
      Emu.call(emu.canvas, "keyPressed", Emu.FIRE);
      for (int i = 0; i < 10 && emu.num("battle.heroes.1.hp.0") == before; ++i) {
         emu.frames(1);
      }
      int attack = emu.num("battle.leader.attackPower");
      // Damage is attack minus defence, and a critical adds half of it in integer division: attack
      // 30 against defence 10 takes 20, or 30 on a critical.
      int expected = attack - emu.num("battle.heroes.1.def.0");
      if ((Boolean)emu.get("battle.leader.critical")) {
         expected += expected * 50 / 100;
      }
      assertEquals(expected, before - emu.num("battle.heroes.1.hp.0"));
      // Action state 3 is the foe's reaction to being hit.
      assertEquals(3, ((Number)Emu.get(foe, "actionState")).intValue());
   }

   @Test
   public void fireDuringAnAttackGoesOnToTheNextBlowOfTheCombo() throws Exception {
      Emu emu = alone(battle());
      emu.tap(Emu.FIRE);
      // The second tap lands while the first blow is still playing.
      emu.tap(Emu.FIRE);
      for (int i = 0; i < 20 && emu.num("battle.leader.spareY") == 0; ++i) {
         emu.frames(1);
      }
      assertEquals(5, emu.num("battle.leader.spareY"));
      // Once the combo has played out, the leader is back in action state 0 within 40 frames.
      for (int i = 0; i < 40 && emu.num("battle.leader.actionState") == 5; ++i) {
         emu.frames(1);
      }
      assertEquals(0, emu.num("battle.leader.actionState"));
   }

   @Test
   public void enemyDrivenByGhostAiReachesAndHitsTheLeader() throws Exception {
      Emu emu = battle();
      int full = emu.num("battle.leader.hp.0");
      // 600 frames is about 36 seconds at the canvas's 60 ms pace.
      for (int i = 0; i < 600 && emu.num("battle.leader.hp.0") == full; ++i) {
         emu.frames(1);
      }
      assertTrue(emu.num("battle.leader.hp.0") < full);
   }

   @Test
   public void lastEnemyDownWinsTheBattleAndTheMapShowsWithoutIt() throws Exception {
      Emu emu = battle();
      // The map enemy that opened the battle is index 0, so after the win only that one is
      // switched off.
      Emu.set(emu.get("worldMap"), "metEnemy", 0);
      for (int slot = 1; slot <= 2; ++slot) {
         inFront(emu, slot, 40);
         ((int[])emu.get("battle.heroes." + slot + ".hp"))[0] = 1;
      }
      emu.tap(Emu.FIRE);
      for (int i = 0; i < 200 && emu.num("screen") == GameCanvas.BATTLE; ++i) {
         emu.frames(1);
      }
      assertEquals(0, emu.num("battle.enemiesLeft"));
      assertEquals(GameCanvas.MAP, emu.num("screen"));
      assertFalse((Boolean)emu.get("worldMap.enemies.0.active"));
      assertTrue((Boolean)emu.get("worldMap.enemies.1.active"));
   }

   @Test
   public void leaderFallingEndsTheBattleLostAndTheMenuReturns() throws Exception {
      Emu emu = only(battle(), 1);
      inFront(emu, 1, 40);
      ((int[])emu.get("battle.leader.hp"))[0] = 1;
      for (int i = 0; i < 1200 && emu.num("screen") == GameCanvas.BATTLE; ++i) {
         emu.frames(1);
      }
      assertEquals(GameCanvas.OVER, emu.num("screen"));
      // In the OVER case of step, FIRE ends the screen before overTimer runs out.
      emu.tap(Emu.FIRE);
      assertEquals(GameCanvas.MENU, emu.num("screen"));
   }

   @Test
   public void skillWithoutEnoughMpIsRefusedWithItsText() throws Exception {
      Emu emu = alone(battle());
      ((int[])emu.get("battle.leader.mp"))[0] = 5;
      // With only 5 MP the skill is refused: the leader stays in action state 0, the MP is
      // unchanged and a popup text appears.
      emu.tap('1');
      assertEquals(0, emu.num("battle.leader.actionState"));
      assertEquals(5, emu.num("battle.leader.mp.0"));
      assertEquals("内力不足", emu.get("battle.leader.popups.0.label"));
      ((int[])emu.get("battle.leader.mp"))[0] = 60;
      emu.tap('1');
      assertEquals(5, emu.num("battle.leader.actionState"));
      // 60 going to 50 shows that skill 1 costs 10 MP, more than the 5 the leader had before.
      assertEquals(50, emu.num("battle.leader.mp.0"));
   }
}
