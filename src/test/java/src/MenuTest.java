/*
 * Checks main-menu entries through choose(), which finds an entry by its code in menu.menuOrder.
 * Help and about scroll their text, the sound page sets the volume and can drop the player, more
 * games sends the games page address as a device message, and exit ends the MIDlet.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MenuTest {
   /** Moves the selection to the entry with this code and chooses it. */
   static void choose(Emu emu, int code) {
      byte[] order = (byte[])emu.get("menu.menuOrder");
      // The code must appear in menuOrder, or this loop never ends. Each DOWN tap moves the
      // selection until the entry at that index has the code.
      while (order[emu.num("menu.selection")] != code) {
         emu.tap(Emu.DOWN);
      }
      emu.tap(Emu.FIRE);
   }

   @Test
   public void helpAndAboutScrollTheirTextAndTheRightSoftKeyGoesBack() throws Exception {
      Emu emu = new Emu().game(Emu.SOFT_RIGHT);
      // Codes 4 and 5 are help and about, and choose() starts each search from wherever the
      // selection was left.
      for (int code = 4; code <= 5; ++code) {
         choose(emu, code);
         assertEquals(GameCanvas.PAGE, emu.num("screen"));
         String[] lines = (String[])emu.get("page.lines");
         // seven lines fit the clip, so longer text scrolls up a pixel a frame
         assertTrue(lines.length > 7);
         int y = emu.num("page.textY");
         emu.frames(5);
         // Five frames move the text up 5 px, one per frame.
         assertEquals(y - 5, emu.num("page.textY"));
         emu.tap(Emu.SOFT_RIGHT);
         assertEquals(GameCanvas.MENU, emu.num("screen"));
      }
   }

   @Test
   public void soundPageSetsTheVolumeAndZeroStopsTheMusicUntilRaised() throws Exception {
      Emu emu = new Emu().game(Emu.SOFT_LEFT);
      assertNotNull(emu.get("soundPlayer.player"));
      choose(emu, 3);
      assertEquals(GameCanvas.SOUND, emu.num("screen"));
      emu.tap(Emu.RIGHT);
      // The volume starts at 3 after SOFT_LEFT and tops out at 4, so the second RIGHT leaves it
      // there.
      assertEquals(4, emu.num("soundPlayer.volume"));
      emu.tap(Emu.RIGHT);
      assertEquals(4, emu.num("soundPlayer.volume"));
      for (int i = 0; i < 4; ++i) {
         emu.tap(Emu.LEFT);
      }
      // Four LEFT taps take 4 down to 0, and at 0 the player is released.
      assertEquals(0, emu.num("soundPlayer.volume"));
      assertNull(emu.get("soundPlayer.player"));
      emu.tap(Emu.RIGHT);
      // loaded anew; with no MIDI line on the machine it stays closed instead of playing
      assertEquals(1, emu.num("soundPlayer.volume"));
      assertNotNull(emu.get("soundPlayer.player"));
      emu.tap(Emu.SOFT_RIGHT);
      assertEquals(GameCanvas.MENU, emu.num("screen"));
   }

   @Test
   public void moreGamesAsksTheDeviceToOpenTheGamesPage() throws Exception {
      // The listener may add from another thread while the test reads, so the list is
      // copy-on-write.
      final List<String> messages = new CopyOnWriteArrayList<String>();
      Message.addListener(new MessageListener() {
         public void showMessage(int level, String title, String text, Throwable t) {
            messages.add(text);
         }
      });
      Emu emu = new Emu().game(Emu.SOFT_RIGHT);
      choose(emu, 7);
      // Polls every 20 ms for up to about two seconds, stopping as soon as any message arrives.
      for (int i = 0; i < 100 && messages.isEmpty(); ++i) {
         Thread.sleep(20);
      }
      assertTrue(messages.toString(), messages.toString().contains(GameCanvas.MORE_GAMES_URL));
   }

   @Test
   public void exitEntryAndTheExitIconEndTheMidlet() throws Exception {
      Emu emu = new Emu().game(Emu.SOFT_RIGHT);
      assertNotNull(MIDletBridge.getCurrentMIDlet());
      choose(emu, 6);
      // Once the MIDlet ends, the bridge no longer reports this emulator's MIDlet as current.
      assertNotSame(emu.midlet, MIDletBridge.getCurrentMIDlet());
      emu = new Emu().game(Emu.SOFT_RIGHT);
      assertNotNull(emu.get("menu.exitIcon"));
      // The right soft key on the menu acts as the exit icon.
      emu.tap(Emu.SOFT_RIGHT);
      assertNotSame(emu.midlet, MIDletBridge.getCurrentMIDlet());
   }
}
