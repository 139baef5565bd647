/*
 * Drives the world map through Emu: map() passes the menu with FIRE and checks that the map screen
 * is up. Each test then holds keys or runs frames and reads fields by dotted path, checking wall
 * stops, camera scroll, patrol legs, and how touching an enemy marks it before the battle screen
 * opens.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest {
   static Emu map() throws Exception {
      Emu emu = new Emu().game(Emu.SOFT_RIGHT);
      emu.tap(Emu.FIRE);
      assertEquals(GameCanvas.MAP, emu.num("screen"));
      return emu;
   }

   @Test
   public void walkerStopsAtAWallWhileAFreeStepMovesAndScrolls() throws Exception {
      Emu emu = map();
      // The walker starts at y 48, and the row-0 border tile covers y 0 to 23, so holding up stops
      // it at 24.
      emu.hold(Emu.UP, 20);
      // the border wall is the first row of 24 px tiles
      assertEquals(24, emu.num("worldMap.walker.posY"));
      assertEquals(48, emu.num("worldMap.walker.posX"));
      // Sixty frames at 4 px each gives 24 + 240 = 264, with no inner wall in this column, which
      // is far enough for the camera to scroll.
      emu.hold(Emu.DOWN, 60);
      assertEquals(24 + 60 * 4, emu.num("worldMap.walker.posY"));
      assertTrue(emu.num("camera.scrollY") > 0);
   }

   @Test
   public void patrolWalksTheLegsOfItsPathRow() throws Exception {
      Emu emu = map();
      // enemy 0 starts at y 264 and walks row 4 of GhostAi.patrolPaths, {38 down}, {12 up},
      // from its second leg; the map has run one frame
      assertEquals(264 - 2, emu.num("worldMap.enemies.0.posY"));
      // Twelve frames of the up leg at 2 px each reach 264 - 24 = 240, and the next 38 frames of
      // the down leg reach 240 + 76 = 316.
      emu.frames(11);
      assertEquals(264 - 12 * 2, emu.num("worldMap.enemies.0.posY"));
      emu.frames(38);
      assertEquals(264 - 12 * 2 + 38 * 2, emu.num("worldMap.enemies.0.posY"));
      assertEquals(120, emu.num("worldMap.enemies.0.posX"));
   }

   @Test
   public void meetingAnEnemyMarksItThenOpensTheBattle() throws Exception {
      Emu emu = map();
      Object walker = emu.get("worldMap.walker");
      int x = emu.num("worldMap.enemies.1.posX");
      int y = emu.num("worldMap.enemies.1.posY");
      Emu.call(walker, "setPosition", x - 26, 0, y);
      Emu.set(emu.get("battle"), "inputBlocked", true);
      // With the walker 26 px left of enemy 1, one frame passes and the map stays up.
      emu.frames(1);
      assertEquals(GameCanvas.MAP, emu.num("screen"));
      // The walker is placed again from enemy 1's freshly read position, since the patrol may have
      // moved it during that frame.
      Emu.call(walker, "setPosition", emu.num("worldMap.enemies.1.posX") - 26, 0, emu.num("worldMap.enemies.1.posY"));
      emu.tap(Emu.RIGHT);
      assertTrue((Boolean)emu.get("transitioning"));
      assertEquals(1, emu.num("worldMap.metEnemy"));
      emu.frames(10);
      assertEquals(GameCanvas.BATTLE, emu.num("screen"));
   }
}
