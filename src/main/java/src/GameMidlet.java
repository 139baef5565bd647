/*
 * Switches the display between the menu screen and the game canvas, and the constructor shows the
 * menu first; screen 1 drops the menu, builds a fresh canvas and sets it current.
 */
package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
   private GameCanvas level;
   private MenuScreen menu;

   public GameMidlet() {
      this.startGame((byte)0);
   }

   public void startGame(byte screen) {
      switch(screen) {
      case 0:
         this.menu = new MenuScreen(this);
         Display.getDisplay(this).setCurrent(this.menu);
         break;
      case 1:
         this.menu = null;
         this.level = new GameCanvas(this);
         Display.getDisplay(this).setCurrent(this.level);
         // Volume comes from MenuScreen's static field, so it is still readable after the menu
         // reference is cleared.
         this.level.soundPlayer.volume = MenuScreen.volume;
      }

   }

   public void startApp() {
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      // Ends the MIDlet whatever unconditional is.
      this.notifyDestroyed();
   }
}
