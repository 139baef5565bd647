package src;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The first screen: asks whether to play with sound. The left soft key or fire turns sound on at
 * volume 3, the right soft key plays silent; either one starts the game canvas.
 */
public final class MenuScreen extends Canvas {
   /** 0 to 4; MidiPlayer scales it by 25. */
   static int volume;
   private GameMidlet midlet;

   public MenuScreen(GameMidlet midlet) {
      this.midlet = midlet;
      this.setFullScreenMode(true);
   }

   protected final void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(0xFFFFFF);
      g.drawString("是否开启声音?", 120, 150, Graphics.HCENTER | Graphics.BASELINE);
      g.drawString("是", 4, 318, Graphics.LEFT | Graphics.BOTTOM);
      g.drawString("否", 236, 318, Graphics.RIGHT | Graphics.BOTTOM);
   }

   protected final void keyPressed(int key) {
      switch (key) {
      case -6:
      case -5:
         volume = 3;
         break;
      case -7:
         volume = 0;
         break;
      default:
         return;
      }
      this.midlet.startGame((byte)1);
   }
}
