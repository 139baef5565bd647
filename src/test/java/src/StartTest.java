/*
 * A new player who turns sound on starts at volume 3, with a main menu that has no continue entry,
 * and can move the selection with DOWN.
 */
package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
   @Test
   public void soundQuestionLeadsToTheMainMenuOfANewPlayer() throws Exception {
      Emu emu = new Emu().game(Emu.SOFT_LEFT);
      assertEquals(3, emu.num("soundPlayer.volume"));
      assertArrayEquals(new byte[]{1, 7, 3, 4, 5, 6}, (byte[])emu.get("menu.menuOrder"));
      emu.tap(Emu.DOWN);
      emu.tap(Emu.DOWN);
      // Two DOWN taps from index 0 select index 2.
      assertEquals(2, emu.num("menu.selection"));
   }
}
