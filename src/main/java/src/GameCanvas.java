/*
 * Runs the game's frame loop on its own thread and routes both updates and drawing through the
 * screen byte. keyPressed and keyReleased hand raw key codes to KeyState. Each step snapshots
 * those keys and runs one screen's update, and paint draws that same screen; both are synchronized
 * on the canvas, so an update never runs halfway through a paint. paint keeps its Graphics in the
 * graphics field, and every drawing helper below draws on that stored object. The constructor
 * copies the number and item icon data out of ResourceLoader's shared buffers before they are
 * unloaded or reloaded, then opens the menu, starts the music and starts the thread.
 */
package src;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen. One thread takes a key snapshot, updates the current screen and repaints each
 * frame. The world drawing helpers take map coordinates and shift them by camera.screenX/Y.
 */
public final class GameCanvas extends Canvas implements Runnable {
   static final String MUSIC = "/music/bgm.mid";
   /**
    * Handed to MenuScreen2.openLink when the menu's action code 7 is chosen.
    */
   static final String MORE_GAMES_URL = "http://wap.example.com/games";
   // screens
   static final byte MENU = 0;
   /**
    * Each screen value needs a case in both step and paint; a value with no case there neither
    * updates nor draws.
    */
   static final byte PAGE = 1;
   static final byte SOUND = 2;
   static final byte MAP = 3;
   static final byte BATTLE = 4;
   static final byte OVER = 5;
   // key masks, as KeyState.keyToMask gives them
   static final int KEY_UP = 4096;
   static final int KEY_DOWN = 8192;
   static final int KEY_LEFT = 16384;
   static final int KEY_RIGHT = 32768;
   /**
    * FIRE and BACK sit on bits above the four direction bits, so one mask can test several keys at
    * once, as the OVER case in step and updateSound do.
    */
   static final int KEY_FIRE = 0x40000;
   static final int KEY_BACK = 0x20000;
   /**
    * Indexed by the action codes in menuOrder, which are the same codes updateMenu switches on;
    * code 2 has an empty label and no case there.
    */
   static final String[] MENU_LABELS = {"继续游戏", "开始游戏", "", "声音设置", "游戏帮助", "关于游戏", "退出游戏", "更多游戏"};

   GameMidlet midlet;
   Graphics graphics;
   Camera camera;
   BitBuffer worldMap;
   BattleController battle;
   Hud hud;
   RmsStore saveStore;
   MidiPlayer soundPlayer;
   MenuScreen2 menu;
   ScrollingText page;
   int frameCounter;
   boolean transitioning;
   boolean running = true;
   byte screen;
   /**
    * Frames left on the game-over screen; gameOver sets it to 60 and step counts it down.
    */
   byte overTimer;
   int drawX;
   int drawY;
   int drawW;
   int drawH;
   /** For each MIDP Sprite transform, the same transform mirrored left-right. */
   final byte[] mirroredTransform = {2, 3, 0, 1, 5, 4, 7, 6};
   Image[] popNumImages;
   short[] cellData;
   Image[] itemIconImages;
   short[] itemIconTable;
   short[] itemIconFlags;
   short[][] itemIconRegions;
   byte[][] itemIconSequences;
   private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

   public GameCanvas(GameMidlet midlet) {
      this.midlet = midlet;
      this.setFullScreenMode(true);
      this.camera = new Camera(this);
      this.worldMap = new BitBuffer(this);
      this.hud = new Hud();
      this.battle = new BattleController(this);
      this.saveStore = new RmsStore("save");
      this.soundPlayer = new MidiPlayer();
      // The sound question leaves this at 3 when sound is chosen and at 0 when it is not.
      this.soundPlayer.volume = MenuScreen.volume;
      this.page = new ScrollingText(this);
      ResourceLoader.loadVectors("/ui/num.data");
      // vectorA is read straight after its own loadVectors call, because the item data load below
      // refills the same static fields.
      this.cellData = ResourceLoader.vectorA;
      this.popNumImages = new Image[]{ResourceLoader.loadImage("/ui/num.png")};
      ResourceLoader.loadVectors("/sprite/item.data");
      this.itemIconTable = ResourceLoader.vectorA;
      this.itemIconFlags = ResourceLoader.vectorC;
      this.itemIconRegions = ResourceLoader.matrix;
      this.itemIconSequences = ResourceLoader.bytesE;
      ResourceLoader.unloadVectors();
      this.itemIconImages = new Image[]{ResourceLoader.loadImage("/sprite/item.png")};
      this.openMenu();
      this.soundPlayer.load(MUSIC);
      this.soundPlayer.playLooped();
      // The thread is started last because step uses menu on its very first pass, so openMenu must
      // already have run.
      new Thread(this).start();
   }

   public void run() {
      while (this.running) {
         long start = System.currentTimeMillis();
         this.step();
         this.repaint();
         // Blocks until paint has returned, so the time measured below covers both the update and
         // the drawing.
         this.serviceRepaints();
         // Aims at 60 ms per frame: a frame that took 45 ms sleeps 15 ms, and one that took 55 ms
         // or more still sleeps the 10 ms minimum.
         long wait = 60 - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(wait > 10 ? wait : 10);
         } catch (InterruptedException e) {
         }
      }
   }

   /** One frame: the key snapshot, then the current screen's update. */
   final synchronized void step() {
      // Taken before any wasPressed check, so every test within one frame sees the same keys.
      KeyState.snapshot();
      switch (this.screen) {
      case MENU:
         this.menu.updateParticles();
         this.updateMenu();
         break;
      case PAGE:
         if (KeyState.wasPressed(KEY_BACK)) {
            this.screen = MENU;
         }
         break;
      case SOUND:
         this.updateSound();
         break;
      case MAP:
         this.worldMap.update();
         break;
      case BATTLE:
         this.battle.update();
         break;
      case OVER:
         // Predecrement, so from gameOver's 60 the menu opens on the 60th frame, unless FIRE or
         // BACK is pressed first.
         if (--this.overTimer <= 0 || KeyState.wasPressed(KEY_FIRE | KEY_BACK)) {
            this.openMenu();
         }
      }
      ++this.frameCounter;
   }

   final void openMenu() {
      // A new MenuScreen2 is built on every call, and its resources load before the screen
      // switches, so the first menu paint already has its images.
      this.menu = new MenuScreen2(this);
      this.menu.loadResources();
      this.menu.labels = MENU_LABELS;
      this.screen = MENU;
   }

   private void updateMenu() {
      MenuScreen2 m = this.menu;
      if (KeyState.wasPressed(KEY_UP)) {
         // Adding itemCount - 1 keeps the modulo from going negative: with 5 items, selection 0
         // becomes (0 + 4) % 5 = 4, the bottom row.
         m.selection = (byte)((m.selection + m.itemCount - 1) % m.itemCount);
      } else if (KeyState.wasPressed(KEY_DOWN)) {
         m.selection = (byte)((m.selection + 1) % m.itemCount);
      } else if (KeyState.wasPressed(KEY_BACK)) {
         this.exit();
      } else if (KeyState.wasPressed(KEY_FIRE)) {
         // The action comes from menuOrder at the selected row, not from the row number; drawMenu
         // labels each row through the same array.
         switch (m.menuOrder[m.selection]) {
         case 0:
            this.worldMap.resume();
            break;
         case 1:
            this.worldMap.newGame();
            break;
         case 3:
            this.screen = SOUND;
            break;
         case 4:
         case 5:
            // The text grid is loaded only for this call and released straight after; codes 4 and
            // 5 pick columns 0 and 1 of its first row.
            ResourceLoader.loadStringGrid("/data/text.data");
            this.page.setup(ResourceLoader.stringGrid[0][m.menuOrder[m.selection] - 4], 20, 80, 20, 80, 200, 154, -1, 0, Font.STYLE_PLAIN);
            ResourceLoader.unloadStringGrid();
            this.screen = PAGE;
            break;
         case 6:
            this.exit();
            break;
         case 7:
            m.openLink(MORE_GAMES_URL);
         }
      }
   }

   /** The frame thread ends with the MIDlet. */
   private void exit() {
      // running is cleared before destroyApp, so run's loop stops once the current pass returns.
      this.running = false;
      this.midlet.destroyApp(true);
   }

   private void updateSound() {
      int volume = this.soundPlayer.volume;
      // The else-if chain handles one key per frame, and the bounds keep the volume between 0 and
      // 4.
      if (KeyState.wasPressed(KEY_LEFT) && volume > 0) {
         --volume;
      } else if (KeyState.wasPressed(KEY_RIGHT) && volume < 4) {
         ++volume;
      } else if (KeyState.wasPressed(KEY_BACK | KEY_FIRE)) {
         this.screen = MENU;
      }
      // The player is touched only when the level actually changed, not on every frame.
      if (volume != this.soundPlayer.volume) {
         this.soundPlayer.volume = volume;
         // playLooped drops the player at volume 0, so raising it again loads the music anew.
         if (this.soundPlayer.player == null) {
            this.soundPlayer.load(MUSIC);
         }
         // The new level is applied before playLooped, so the music restarts at that level.
         this.soundPlayer.applyVolume();
         this.soundPlayer.playLooped();
      }
   }

   /** The battle is lost: the game over text shows, then the menu. */
   final void gameOver() {
      // At the loop's 60 ms pace, 60 frames last about 3.6 seconds.
      this.overTimer = 60;
      this.screen = OVER;
   }

   protected final synchronized void paint(Graphics g) {
      // Stored so that fillScreen, drawSoftLabel and the world helpers can draw without a Graphics
      // argument.
      this.graphics = g;
      // Resets the clip to the whole 240×320 screen before any screen draws.
      g.setClip(0, 0, 240, 320);
      g.setFont(this.font);
      switch (this.screen) {
      case MENU:
         this.drawMenu(g);
         break;
      case PAGE:
         this.fillScreen(0x102040);
         this.drawSoftLabel("返回");
         this.page.draw();
         break;
      case SOUND:
         this.fillScreen(0x102040);
         g.setColor(0xFFFFFF);
         g.drawString("音量", 120, 120, Graphics.HCENTER | Graphics.TOP);
         // Bar i has its top at 170 - 10i and its height at 20 + 10i, so every bar ends at y = 190
         // and the bars rise to the right; bars below the volume are lit, so volume 2 lights bars
         // 0 and 1.
         for (int i = 0; i < 4; ++i) {
            g.setColor(i < this.soundPlayer.volume ? 0xFFD040 : 0x404860);
            g.fillRect(60 + i * 32, 170 - i * 10, 24, 20 + i * 10);
         }
         g.setColor(0xFFFFFF);
         g.drawString("< " + this.soundPlayer.volume + " >", 120, 210, Graphics.HCENTER | Graphics.TOP);
         this.drawSoftLabel("返回");
         break;
      case MAP:
         this.worldMap.draw();
         break;
      case BATTLE:
         this.battle.draw();
         break;
      case OVER:
         this.fillScreen(0);
         // drawOutlinedString subtracts the camera offset, so adding it here cancels out and the
         // text lands at screen point (120, 160) wherever the camera is.
         this.drawOutlinedString("胜败乃兵家常事", 120 + this.camera.screenX, 160 + this.camera.screenY, Graphics.HCENTER | Graphics.BASELINE, 0xFF5050, 0xFFFFFF);
      }
   }

   private void drawMenu(Graphics g) {
      MenuScreen2 m = this.menu;
      this.fillScreen(0x101830);
      g.setColor(0x8090C0);
      for (int i = 0; i < m.particles.length; ++i) {
         int r = m.particles[i][3];
         // Each particle row holds x at [0], y at [1] and radius at [3]; a radius of 3 gives an
         // 8-pixel circle.
         g.fillArc(m.particles[i][0], m.particles[i][1], r * 2 + 2, r * 2 + 2, 0, 360);
      }
      g.drawImage(m.menuIcons[0], m.menuPositions[0], m.menuPositions[1], Graphics.TOP | Graphics.LEFT);
      for (int i = 0; i < m.itemCount; ++i) {
         // Rows start at menuPositions[3] and are 24 px apart.
         int y = m.menuPositions[3] + i * 24;
         g.drawImage(m.menuIcons[1], m.menuPositions[2], y, Graphics.TOP | Graphics.LEFT);
         if (i == m.selection) {
            g.drawImage(m.menuIcons[2], m.menuPositions[4], y + m.menuPositions[5], Graphics.TOP | Graphics.LEFT);
         }
         g.setColor(i == m.selection ? 0xFFD040 : 0xFFFFFF);
         g.drawString(m.labels[m.menuOrder[i]], 120, y + 2, Graphics.HCENTER | Graphics.TOP);
      }
      if (m.exitIcon != null) {
         // Anchored by its bottom-right corner to the screen's corner.
         g.drawImage(m.exitIcon, 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
      }
   }

   /**
    * Draws in screen coordinates, with no camera shift.
    */
   final void fillScreen(int color) {
      this.graphics.setColor(color);
      this.graphics.fillRect(0, 0, 240, 320);
   }

   final void drawSoftLabel(String label) {
      this.graphics.setColor(0xFFFFFF);
      this.graphics.drawString(label, 236, 318, Graphics.RIGHT | Graphics.BOTTOM);
   }

   protected final void keyPressed(int key) {
      // Only records the key; step reads it at its next snapshot.
      KeyState.press(key);
   }

   protected final void keyReleased(int key) {
      KeyState.release(key);
   }

   /** Transforms 4 to 7 turn the region by 90 degrees, so width and height swap. */
   static final int transformedWidth(int transform, int w, int h) {
      return transform < 4 ? w : h;
   }

   static final int transformedHeight(int transform, int w, int h) {
      return transform < 4 ? h : w;
   }

   final void drawImageRegion(Image img, int x, int y, int anchor, int transform, int sx, int sy, int w, int h) {
      // A map point equal to (camera.screenX, camera.screenY) lands at the screen's top-left
      // corner.
      this.graphics.drawRegion(img, sx, sy, w, h, transform, x - this.camera.screenX, y - this.camera.screenY, anchor);
   }

   final void drawImageRegionFromArray(Image[] imgs, int x, int y, int anchor, int transform, int index, int sx, int sy, int w, int h) {
      this.drawImageRegion(imgs[index], x, y, anchor, transform, sx, sy, w, h);
   }

   final void fillCircle(int color, int x, int y, int w, int h, int start, int arc) {
      this.graphics.setColor(color);
      // w and h give the bounding box, so unequal values draw an ellipse; start and arc are in
      // degrees.
      this.graphics.fillArc(x - this.camera.screenX, y - this.camera.screenY, w, h, start, arc);
   }

   final void fillRect(int color, int x, int y, int w, int h) {
      this.graphics.setColor(color);
      this.graphics.fillRect(x - this.camera.screenX, y - this.camera.screenY, w, h);
   }

   final void drawRect(int color, int x, int y, int w, int h) {
      this.graphics.setColor(color);
      this.graphics.drawRect(x - this.camera.screenX, y - this.camera.screenY, w, h);
   }

   final void drawOutlinedString(String text, int x, int y, int anchor, int color, int outline) {
      // The camera shift is applied once here and covers all five draws below.
      x -= this.camera.screenX;
      y -= this.camera.screenY;
      this.graphics.setColor(outline);
      // Four copies one pixel off in each direction, in the outline colour, then the text itself
      // on top.
      this.graphics.drawString(text, x - 1, y, anchor);
      this.graphics.drawString(text, x + 1, y, anchor);
      this.graphics.drawString(text, x, y - 1, anchor);
      this.graphics.drawString(text, x, y + 1, anchor);
      this.graphics.setColor(color);
      this.graphics.drawString(text, x, y, anchor);
   }

   /** Breaks text into lines no wider than width; a newline always breaks. */
   final String[] wrapText(String text, int width, int style) {
      // Measured with the same face, size and style that drawTextLines later uses to draw.
      Font f = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM);
      ObjectList lines = new ObjectList();
      int start = 0;
      for (int i = 0; i < text.length(); ++i) {
         if (text.charAt(i) == '\n') {
            lines.add(text.substring(start, i));
            // The newline itself is skipped and appears in neither line.
            start = i + 1;
         } else if (f.substringWidth(text, start, i + 1 - start) > width) {
            lines.add(text.substring(start, i));
            start = i;
         }
      }
      // The remainder is always added, so empty text gives one empty line, and text ending in a
      // newline gives a trailing empty line.
      lines.add(text.substring(start));
      String[] result = new String[lines.size];
      // Only the first size entries of the list's backing array are copied.
      System.arraycopy(lines.items, 0, result, 0, lines.size);
      return result;
   }

   /** Draws count lines from first, 22 px apart, in screen coordinates. */
   final void drawTextLines(String[] lines, int x, int y, int style, int first, int count, int anchor) {
      this.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM));
      this.graphics.setColor(0xFFFFFF);
      // Stops at the end of the array even when count asks for more lines.
      for (int i = first; i < first + count && i < lines.length; ++i) {
         this.graphics.drawString(lines[i], x, y + (i - first) * 22, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
      }
      // Puts back the canvas font that paint set.
      this.graphics.setFont(this.font);
   }

   final byte[] loadRecord(int id) {
      return this.saveStore.readRecord(id);
   }
}
