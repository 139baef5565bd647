/*
 * Tests battle side effects: drops and money, breakable props, projectile skills, timed spawns and
 * item buffs, driving the real game through Emu with BattleTest's setup helpers. spawned searches
 * the battle's enemies pool, which also holds items (sprite type 7) and spawned effects (type 5 in
 * action state 5). banditFallen brings about a kill that the drop and end-of-battle tests build
 * on. The tests read results directly from game fields by their dotted paths.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleExtrasTest {
   /** The first live Enemy of this sprite type and action state, or null. */
   static Object spawned(Emu emu, int type, int actionState) {
      // The pool holds every slot; slots whose state is 0 are skipped as empty.
      Object[] pool = (Object[])emu.get("battle.enemies");
      for (Object e : pool) {
         if (((Number)Emu.get(e, "state")).intValue() != 0 && ((Number)Emu.get(e, "spriteType")).intValue() == type
               && ((Number)Emu.get(e, "actionState")).intValue() == actionState) {
            return e;
         }
      }
      return null;
   }

   /** Knocks the bandit out with one blow; its drop table gives money every time. */
   static Emu banditFallen() throws Exception {
      // Only enemy slot 1 stays on stage; its row in the shared dropTable is then overwritten in
      // place, so its next fall uses that row.
      Emu emu = BattleTest.only(BattleTest.battle(), 1);
      ((byte[][])emu.get("battle.dropTable"))[1] = new byte[]{3, 100, -1};
      BattleTest.inFront(emu, 1, 40);
      ((int[])emu.get("battle.heroes.1.hp"))[0] = 1;
      // With its HP set to 1 just before, one FIRE blow is enough to knock it out.
      emu.tap(Emu.FIRE);
      // Waits up to 100 frames for an item to appear; callers assert on the result themselves.
      for (int i = 0; i < 100 && spawned(emu, 7, 0) == null; ++i) {
         emu.frames(1);
      }
      return emu;
   }

   @Test
   public void fallenEnemyDropsMoneyThatTheLeaderPicksUpAndTheHudCountsTheKill() throws Exception {
      Emu emu = banditFallen();
      Object drop = spawned(emu, 7, 0);
      assertNotNull(drop);
      // money bags become item 33, worth the bag's value times levelStats[14] + 1
      assertEquals(33, ((Number)Emu.get(drop, "spriteName")).intValue());
      // This amount is what Hud.pickUp adds to money when the leader touches the drop, which is
      // why money later reads 40.
      assertEquals(20 * 2, ((Number)Emu.get(drop, "amount")).intValue());
      // records[1][1] counts the kills of enemy 1, and values[11] names it, which Hud.draw
      // combines into its kill line.
      assertEquals(1, ((short[])emu.get("hud.records.1"))[1]);
      assertEquals(1, emu.num("hud.values.11"));
      assertEquals(2, emu.num("battle.dropFlag"));
      // Moves the leader onto the drop at height 0, so the pickup happens on the next frame.
      Emu.call(emu.get("battle.leader"), "setPosition", Emu.get(drop, "posX"), 0, Emu.get(drop, "posY"));
      emu.frames(1);
      assertEquals(40, emu.num("hud.money"));
      // State 0 means the drop's slot has been freed.
      assertEquals(0, ((Number)Emu.get(drop, "state")).intValue());
   }

   @Test
   public void dropsLeftLyingAreGatheredWhenTheBattleEndsAfterABanditFell() throws Exception {
      Emu emu = banditFallen();
      // the bandit was the last enemy: the swordsman had left the stage
      Emu.set(emu.get("battle"), "enemiesLeft", 0);
      // Setting the timer by hand starts the end of the battle from this point.
      Emu.set(emu.get("battle"), "winTimer", 30);
      for (int i = 0; i < 200 && emu.num("screen") == GameCanvas.BATTLE; ++i) {
         emu.frames(1);
      }
      assertEquals(GameCanvas.MAP, emu.num("screen"));
      // At least 40, because the bandit's own bag is among the drops gathered.
      assertTrue(emu.num("hud.money") >= 40);
   }

   @Test
   public void propBreaksOnAHitSpillsItsItemsAndStaysBrokenInTheStageFlags() throws Exception {
      Emu emu = BattleTest.alone(BattleTest.battle());
      Object prop = emu.get("battle.props.0");
      Emu.call(emu.get("battle.leader"), "setFacing", 1);
      // The leader stands 40 px left of the prop, facing it, so the FIRE blow reaches it.
      Emu.call(emu.get("battle.leader"), "setPosition", ((Number)Emu.get(prop, "posX")).intValue() - 40, 0, Emu.get(prop, "posY"));
      emu.tap(Emu.FIRE);
      emu.frames(2);
      assertEquals(4, ((Number)Emu.get(prop, "actionState")).intValue());
      // Bit 0 of stage flag 0 keeps prop 0 broken.
      assertEquals(1, emu.num("worldMap.flags.0") & 1);
      assertNotNull(spawned(emu, 7, 0));
      emu.frames(20);
      assertFalse((Boolean)Emu.get(prop, "active"));
      // Reopening stage 0 builds no props, because the flag marks the one prop there as broken.
      Emu.call(emu.get("battle"), "open", 0);
      assertEquals(0, ((Object[])emu.get("battle.props")).length);
   }

   @Test
   public void projectileSkillFliesHitsAndPoisons() throws Exception {
      Emu emu = BattleTest.only(BattleTest.battle(), 1);
      // The enemy stands 110 px away, and the hit below comes from the flying object, not from
      // contact.
      BattleTest.inFront(emu, 1, 110);
      int hp = emu.num("battle.heroes.1.hp.0");
      emu.tap('1');
      for (int i = 0; i < 20 && spawned(emu, 5, 5) == null; ++i) {
         emu.frames(1);
      }
      assertNotNull(spawned(emu, 5, 5));
      for (int i = 0; i < 30 && emu.num("battle.heroes.1.hp.0") == hp; ++i) {
         emu.frames(1);
      }
      assertTrue(emu.num("battle.heroes.1.hp.0") < hp);
      // Bit 0 of statusFlags is the status the projectile leaves on the enemy.
      assertEquals(1, emu.num("battle.heroes.1.statusFlags") & 1);
   }

   @Test
   public void spawnTakesTheLeadersHeightAndDepthByEachAxisOwnBit() throws Exception {
      Emu emu = BattleTest.alone(BattleTest.battle());
      Object leader = emu.get("battle.leader");
      Emu.call(leader, "setPosition", 100, 20, 200);
      // x takes no bit, height and depth add the leader's with bit 4
      Emu.call(emu.get("battle"), "runTimedEvent", leader, leader, new byte[]{1, 0, 1, 0, 1, 0, 0, 4, 4, 30, 40, 0});
      Object spawned = spawned(emu, 5, 5);
      // 60 is the leader's height of 20 added to the event's own height, and the depth ends equal
      // to the leader's 200.
      assertEquals(60, ((Number)Emu.get(spawned, "anchorY")).intValue());
      assertEquals(200, ((Number)Emu.get(spawned, "posY")).intValue());
   }

   @Test
   public void buffFromAnItemShowsItsTextAndWearsOff() throws Exception {
      Emu emu = BattleTest.alone(BattleTest.battle());
      // Places an item of kind 2 by hand into a free pool slot, directly under the leader, so it
      // is picked up on the next frame.
      int slot = ((Number)Emu.call(emu.get("battle"), "findFreeEnemySlot")).intValue();
      Object drop = emu.get("battle.enemies." + slot);
      Emu.call(drop, "load", 7, 2, slot, emu.get("itemIconImages"), emu.get("itemIconTable"), null, emu.get("itemIconFlags"), emu.get("itemIconRegions"), emu.get("itemIconSequences"), null, null);
      Emu.set(drop, "actionSequence", emu.get("battle.animData.20"));
      Emu.call(drop, "setPosition", emu.num("battle.leader.posX"), 0, emu.num("battle.leader.posY"));
      // A long life keeps the item from vanishing before the pickup.
      Emu.set(drop, "timeLeft", 300);
      int atk = emu.num("battle.leader.atk.0");
      emu.frames(1);
      // atk[1] holds the bonus, half of the base attack.
      assertEquals(atk / 2, emu.num("battle.leader.atk.1"));
      assertEquals("攻击上升", emu.get("battle.leader.popups.0.label"));
      // Waits the whole length of status 5, after which the bonus and flag bit 32 are cleared.
      emu.frames(emu.num("battle.statusDurations.5"));
      assertEquals(0, emu.num("battle.leader.atk.1"));
      assertEquals(0, emu.num("battle.leader.statusFlags") & 32);
   }
}
