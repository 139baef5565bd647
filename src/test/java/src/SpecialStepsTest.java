/*
 * Exercises scripted special steps in battle: the leader's grab and slam, heal and summon, the
 * swordsman's seize-and-hurl and clone, and the bandit's pull and slam. until() runs frames until
 * a field reaches a value, and several tests track step codes as the scripts advance. Setup comes
 * from BattleTest's battle(), only(), alone() and inFront().
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SpecialStepsTest {
   /** Runs frames until the condition's field path reaches the value. */
   static void until(Emu emu, String path, int value, int most) {
      // Stops after most frames even if the value is never reached, and the assert then fails with
      // the path as its message.
      for (int i = 0; i < most && emu.num(path) != value; ++i) {
         emu.frames(1);
      }
      assertEquals(path, value, emu.num(path));
   }

   @Test
   public void grabLeapsWithThePartnerAndSlamsItDown() throws Exception {
      Emu emu = BattleTest.only(BattleTest.battle(), 1);
      Object foe = BattleTest.inFront(emu, 1, 40);
      int hp = emu.num("battle.heroes.1.hp.0");
      // Key 7 starts the grab. Its script uses step code 13 for the grab, 15 for the leap and 16
      // for the slam.
      emu.tap('7');
      until(emu, "battle.leader.stepCode", 15, 30);
      // the grab's hit stop holds both for a moment, then the leap carries the partner along
      for (int i = 0; i < 10 && emu.num("battle.leader.anchorY") == 0; ++i) {
         emu.frames(1);
      }
      assertTrue(emu.num("battle.leader.anchorY") > 0);
      // While carried, the partner shares the leader's anchorY and posX.
      assertEquals(emu.num("battle.leader.anchorY"), ((Number)Emu.get(foe, "anchorY")).intValue());
      assertEquals(emu.num("battle.leader.posX"), ((Number)Emu.get(foe, "posX")).intValue());
      assertEquals(hp, emu.num("battle.heroes.1.hp.0"));
      until(emu, "battle.leader.stepCode", 16, 30);
      // The hp loss lands only at the slam step, and it equals the damage last recorded.
      assertEquals(hp - emu.num("battle.heroes.1.lastDamage"), emu.num("battle.heroes.1.hp.0"));
      until(emu, "battle.heroes.1.spareH", 5, 30);
   }

   @Test
   public void slamThatKillsThePartnerTakesItsHpBarAway() throws Exception {
      Emu emu = BattleTest.only(BattleTest.battle(), 1);
      BattleTest.inFront(emu, 1, 40);
      ((int[])emu.get("battle.heroes.1.hp"))[0] = 1;
      emu.tap('7');
      until(emu, "battle.leader.stepCode", 16, 60);
      assertTrue(emu.num("battle.heroes.1.hp.0") <= 0);
      assertFalse((Boolean)emu.get("battle.heroes.1.hpBarShown"));
   }

   @Test
   public void swordsmanSeizesTurnsLiftsAndHurlsTheLeaderOut() throws Exception {
      Emu emu = BattleTest.only(BattleTest.battle(), 2);
      Object foe = BattleTest.inFront(emu, 2, 40);
      Emu.call(foe, "playThen", 1, 0);
      List<Integer> codes = new ArrayList<Integer>();
      // Records each new step code only while the foe stays in action state 5, up to 200 frames.
      for (int i = 0; i < 200 && ((Number)Emu.get(foe, "actionState")).intValue() == 5; ++i) {
         int code = ((Number)Emu.get(foe, "stepCode")).intValue();
         if (codes.isEmpty() || codes.get(codes.size() - 1) != code) {
            codes.add(code);
         }
         emu.frames(1);
      }
      // Codes 33 to 37 are the seize, hold, turn, lift and walk steps, and -1 is the END row that
      // closes the group.
      assertEquals("[33, 34, 35, 36, 37, -1]", codes.toString());
      // hurled 60 px past the stage's left edge
      assertTrue(emu.num("battle.leader.posX") < emu.num("worldMap.bounds.0.0"));
   }

   @Test
   public void cloneSplitsOffAtHalfStrengthAndCountsAgainstItsMaster() throws Exception {
      Emu emu = BattleTest.only(BattleTest.battle(), 2);
      Object foe = BattleTest.inFront(emu, 2, 40);
      // Script group 2 splits off the clone.
      Emu.call(foe, "playThen", 2, 0);
      until(emu, "battle.heroes.2.cloneCount", 1, 30);
      // the clone takes the free slot 1; its master leaves the stage to the two of them
      Object clone = emu.get("battle.heroes.1");
      Emu.call(foe, "setVisibility", 0);
      assertTrue((Boolean)Emu.get(clone, "summoned"));
      assertEquals(2, ((Number)Emu.get(clone, "spriteType")).intValue());
      // Integer halving, so a master with 160 max hp gives a clone 80.
      assertEquals(emu.num("battle.heroes.2.maxHp.0") / 2, ((Number)Emu.get(clone, "maxHp.0")).intValue());
      ((int[])Emu.get(clone, "hp"))[0] = 1;
      BattleTest.inFront(emu, 1, 40);
      // Clearing the cooldown and resetting the state let the clone take the leader's next blow at
      // once.
      Emu.set(clone, "cooldown", 0);
      Emu.call(clone, "setState", 0, 0, 0, 0);
      emu.tap(Emu.FIRE);
      // Killing the clone brings the master's count back to 0.
      until(emu, "battle.heroes.2.cloneCount", 0, 100);
   }

   @Test
   public void summonedHelperStrikesThenLeavesAfterItsTime() throws Exception {
      Emu emu = BattleTest.alone(BattleTest.battle());
      emu.tap('9');
      // with the enemies gone the helper takes the first slot after the leader's
      until(emu, "battle.heroes.1.spriteType", 4, 30);
      // The helper lives for 300 frames, so after the few frames spent reaching this point more
      // than 290 remain.
      assertTrue(emu.num("battle.heroes.1.lifeTimer") > 290);
      emu.frames(300);
      // After its time runs out, the helper is in action state 4 until its slot goes back to state
      // 0.
      assertEquals(4, emu.num("battle.heroes.1.actionState"));
      until(emu, "battle.heroes.1.state", 0, 30);
   }

   @Test
   public void summonWithEveryHeroSlotTakenCallsNoHelper() throws Exception {
      Emu emu = BattleTest.alone(BattleTest.battle());
      Object[] heroes = (Object[])emu.get("battle.heroes");
      for (int i = 1; i < heroes.length; ++i) {
         // taken, though not drawn or updated
         Emu.set(heroes[i], "state", 2);
      }
      emu.tap('9');
      // Waiting for the leader to return to action state 0 lets the summon play out in full.
      until(emu, "battle.leader.actionState", 0, 60);
      for (int i = 1; i < heroes.length; ++i) {
         // Every slot keeps state 2, so no helper overwrote one.
         assertEquals(2, ((Number)Emu.get(heroes[i], "state")).intValue());
      }
   }

   @Test
   public void banditPullsTheLeaderInThenSlamsWithAShake() throws Exception {
      Emu emu = BattleTest.only(BattleTest.battle(), 1);
      Object foe = BattleTest.inFront(emu, 1, 140);
      Emu.call(foe, "playThen", 1, 0);
      emu.frames(3);
      // Foe 1 starts 140 px ahead, so after three frames the leader has been pulled 30 px closer,
      // to the foe's x minus 110.
      assertEquals(emu.num("battle.heroes.1.posX") - 140 + 30, emu.num("battle.leader.posX"));
      // Step code 38 is the slam that follows the two pull steps.
      until(emu, "battle.heroes.1.stepCode", 38, 30);
      assertTrue((Boolean)emu.get("camera.shaking"));
   }

   @Test
   public void leadersQueuedBlowIsNotTakenByTheBanditsPull() throws Exception {
      Emu emu = BattleTest.only(BattleTest.battle(), 1);
      Object foe = BattleTest.inFront(emu, 1, 140);
      Emu.call(foe, "playThen", 1, 0);
      // The second FIRE is queued during the punch as a combo.
      emu.tap(Emu.FIRE);
      emu.tap(Emu.FIRE);
      // Step code -13 is the bandit's second pull step.
      until(emu, "battle.heroes.1.stepCode", -13, 30);
      assertEquals(1, emu.num("battle.heroes.1.spareY"));
      until(emu, "battle.leader.spareY", 5, 30);
   }

   @Test
   public void healSkillRestoresAFifthOfTheMaximum() throws Exception {
      Emu emu = BattleTest.alone(BattleTest.battle());
      ((int[])emu.get("battle.leader.hp"))[0] = 100;
      // Key 3 heals. With a maximum of 300, a fifth is 60, so 100 becomes 160.
      emu.tap('3');
      until(emu, "battle.leader.actionState", 0, 30);
      assertEquals(160, emu.num("battle.leader.hp.0"));
   }
}
