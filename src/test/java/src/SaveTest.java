/*
 * Wins a battle, then checks that continuing from the menu restores money, kill records, map
 * flags, walker position and which map enemies are still active. It also checks that a store
 * holding fewer than six records gives no continue entry.
 */
package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {
   @Test
   public void wonBattleIsSavedAndContinueRestoresIt() throws Exception {
      Emu emu = BattleTest.battle();
      Emu.set(emu.get("worldMap"), "metEnemy", 1);
      Emu.set(emu.get("hud"), "money", 77);
      ((int[])emu.get("worldMap.flags"))[0] = 5;
      ((short[])emu.get("hud.records.1"))[2] = 3;
      // Both foes are put in front at 1 hp, so a single FIRE can end the battle.
      for (int slot = 1; slot <= 2; ++slot) {
         BattleTest.inFront(emu, slot, 40);
         ((int[])emu.get("battle.heroes." + slot + ".hp"))[0] = 1;
      }
      emu.tap(Emu.FIRE);
      // Runs up to 200 frames while the battle screen is still up.
      for (int i = 0; i < 200 && emu.num("screen") == GameCanvas.BATTLE; ++i) {
         emu.frames(1);
      }
      assertEquals(GameCanvas.MAP, emu.num("screen"));
      int money = emu.num("hud.money");
      short[] kills = ((short[])emu.get("hud.records.1")).clone();
      int y = emu.num("worldMap.walker.posY");
      // the game goes on and changes, then starts again from the menu
      emu.hold(Emu.DOWN, 5);
      // Five frames at 4 px each move the walker 20 px, so it is no longer where the save put it.
      assertEquals(y + 20, emu.num("worldMap.walker.posY"));
      Emu.set(emu.get("hud"), "money", 0);
      Emu.set(emu.get("worldMap"), "flags", new int[4]);
      Emu.call(emu.canvas, "openMenu");
      // A save puts code 0 (continue) ahead of a new player's order, and extraChoice records it.
      assertArrayEquals(new byte[]{0, 1, 7, 3, 4, 5, 6}, (byte[])emu.get("menu.menuOrder"));
      assertEquals(1, emu.num("menu.extraChoice"));
      emu.tap(Emu.FIRE);
      assertEquals(GameCanvas.MAP, emu.num("screen"));
      assertEquals(money, emu.num("hud.money"));
      assertArrayEquals(kills, (short[])emu.get("hud.records.1"));
      assertEquals(5, emu.num("worldMap.flags.0"));
      assertEquals(y, emu.num("worldMap.walker.posY"));
      // Only enemy 1, the one met, stays removed after loading.
      assertFalse((Boolean)emu.get("worldMap.enemies.1.active"));
      assertTrue((Boolean)emu.get("worldMap.enemies.0.active"));
   }

   @Test
   public void storeWithoutAllSixRecordsReadsAsNoSave() throws Exception {
      Emu emu = new Emu().game(Emu.SOFT_RIGHT);
      Object store = emu.get("saveStore");
      Emu.call(store, "open");
      Emu.call(store, "writeRecord", 1, new byte[]{1});
      Emu.call(store, "close");
      Emu.call(emu.canvas, "openMenu");
      // A single one-byte record reads as no save, leaving the new player's six entries.
      assertEquals(6, ((byte[])emu.get("menu.menuOrder")).length);
   }
}
