package src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world: the top-down map with its walker, patrolling enemies and standing figures, the
 * current battle area, and a flag word per stage. A broken prop flips its bit in flags[bitIndex].
 */
public final class BitBuffer {
   /** Map sprites: actions 0 to 5 are their own frame sequences. */
   static final byte[] MAP_ACTIONS = {0, 1, 2, 3, 4, 5};
   private GameCanvas game;
   /** bounds[0] is the battle area: x, y, width, height. */
   short[][] bounds;
   int mapWidth;
   /** The map origin: map sprites are drawn centred on posX, half a tile left of their rect. */
   short offsetX = -12;
   short offsetY;
   boolean cutscene;
   boolean followEnabled;
   int[] flags = new int[4];
   int bitIndex;
   /** A bit per map enemy already beaten. */
   int beaten;
   byte wins;
   byte metEnemy;
   private short tileSize;
   private byte[][] tiles;
   private short[][] tileRects;
   private byte[][] tileTypes;
   private byte[][] enemyData;
   private Image[] tileImages;
   PlayerController walker;
   EnemyController[] enemies;
   PlayerSprite[] figures;

   public BitBuffer(GameCanvas game) {
      this.game = game;
   }

   final void newGame() {
      this.flags = new int[4];
      this.beaten = 0;
      this.wins = 0;
      this.game.hud.money = 0;
      this.game.hud.records = new short[2][8];
      this.enterMap();
   }

   /** Builds the map from /data/map.data with every enemy not yet beaten, and shows it. */
   final void enterMap() {
      ResourceLoader.loadMapData("/data/map.data");
      short[] header = ResourceLoader.header;
      this.tileSize = header[2];
      this.tiles = ResourceLoader.mapData;
      this.tileRects = ResourceLoader.spriteRects;
      this.tileTypes = ResourceLoader.cellData[0];
      this.enemyData = ResourceLoader.cellData[1];
      short[][][] shapes = ResourceLoader.cellShapes[1];
      short[][][] figureShapes = ResourceLoader.cellShapes[2];
      ResourceLoader.unloadLevel();
      this.tileImages = new Image[]{ResourceLoader.loadImage("/map/tile0.png"), ResourceLoader.loadImage("/map/tile1.png")};
      ResourceLoader.loadVectors("/sprite/walker.data");
      Image[] art = new Image[]{ResourceLoader.loadImage("/sprite/walker.png")};
      Image[] foeArt = new Image[]{ResourceLoader.loadImage("/sprite/foe.png")};
      Image[] figureArt = new Image[]{ResourceLoader.loadImage("/sprite/figure.png")};
      this.walker = new PlayerController(this.game);
      this.place(this.walker, 0, 0, art, header[3], header[4], true);
      this.walker.speedX = 4;
      this.walker.speedY = 4;
      this.walker.boundW = this.tileSize;
      this.walker.boundH = this.tileSize;
      this.walker.direction = 1;
      this.enemies = new EnemyController[shapes.length];
      for (int i = 0; i < shapes.length; ++i) {
         EnemyController e = this.enemies[i] = new EnemyController(this.game);
         this.place(e, 1, i, foeArt, shapes[i][0][0], shapes[i][0][1], (this.beaten & 1 << i) == 0);
         e.boundW = shapes[i][0][2];
         e.boundH = shapes[i][0][3];
         e.speedX = 2;
         e.speedY = 2;
         e.applyMove((byte)0, (byte)0, (byte)0);
      }
      this.figures = new PlayerSprite[figureShapes.length];
      for (int i = 0; i < figureShapes.length; ++i) {
         PlayerSprite f = this.figures[i] = new PlayerSprite(this.game);
         this.place(f, 2, i, figureArt, figureShapes[i][0][0], figureShapes[i][0][1], true);
         f.width = figureShapes[i][0][2];
         f.height = figureShapes[i][0][3];
         f.setAction((byte)8);
      }
      ResourceLoader.unloadVectors();
      this.showMap();
   }

   /** A map sprite with the loaded walker tables and its own art, at x, y. */
   private void place(Sprite s, int type, int id, Image[] art, int x, int y, boolean shown) {
      s.init((byte)type, (byte)id, id, art, ResourceLoader.vectorA, ResourceLoader.vectorB, ResourceLoader.vectorC, ResourceLoader.matrix, ResourceLoader.bytesE, null, null);
      s.actionSequence = MAP_ACTIONS;
      s.setVisibility(shown ? 1 : 0);
      s.setPosition(x, 0, y);
   }

   /** Back on the map: the camera centres on the walker, and no meeting counts until it moves. */
   final void showMap() {
      this.cutscene = false;
      this.followEnabled = false;
      this.game.transitioning = false;
      this.game.camera.setView(0, 0, 240, 320, this.tiles[0].length * this.tileSize, this.tiles.length * this.tileSize);
      this.game.camera.centerOn(this.walker);
      this.walker.applyMove((byte)0, (byte)0, (byte)0);
      this.game.battle.inputBlocked = true;
      this.game.screen = GameCanvas.MAP;
   }

   /** The battle is won: the met enemy stays beaten, the map shows again and the game is saved. */
   final void battleWon() {
      this.beaten |= 1 << this.metEnemy;
      ++this.wins;
      this.enemies[this.metEnemy].setVisibility(0);
      this.showMap();
      this.save();
   }

   /**
    * Six records: 1 the status, 2 the money, 3 the stage flags, 4 the kill records, 5 the
    * walker's place, 6 the progress (battles won, then the beaten enemies).
    */
   final void save() {
      Hud hud = this.game.hud;
      RmsStore store = this.game.saveStore;
      try {
         store.open();
         store.writeRecord(1, new byte[]{1});
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(hud.money);
         store.writeRecord(2, bytes.toByteArray());
         bytes.reset();
         for (int i = 0; i < this.flags.length; ++i) {
            out.writeInt(this.flags[i]);
         }
         store.writeRecord(3, bytes.toByteArray());
         bytes.reset();
         for (int i = 0; i < hud.records[1].length; ++i) {
            out.writeShort(hud.records[1][i]);
         }
         store.writeRecord(4, bytes.toByteArray());
         bytes.reset();
         out.writeShort(this.walker.posX);
         out.writeShort(this.walker.posY);
         store.writeRecord(5, bytes.toByteArray());
         bytes.reset();
         out.writeByte(this.wins);
         out.writeInt(this.beaten);
         store.writeRecord(6, bytes.toByteArray());
      } catch (IOException e) {
         e.printStackTrace();
      }
      store.close();
   }

   /** Continue: the saved game, back on the map where it was saved. */
   final void resume() {
      Hud hud = this.game.hud;
      RmsStore store = this.game.saveStore;
      store.open();
      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.readRecord(2)));
         hud.money = in.readInt();
         in = new DataInputStream(new ByteArrayInputStream(store.readRecord(3)));
         for (int i = 0; i < this.flags.length; ++i) {
            this.flags[i] = in.readInt();
         }
         in = new DataInputStream(new ByteArrayInputStream(store.readRecord(4)));
         for (int i = 0; i < hud.records[1].length; ++i) {
            hud.records[1][i] = in.readShort();
         }
         in = new DataInputStream(new ByteArrayInputStream(store.readRecord(6)));
         this.wins = in.readByte();
         this.beaten = in.readInt();
         this.enterMap();
         in = new DataInputStream(new ByteArrayInputStream(store.readRecord(5)));
         this.walker.setPosition(in.readShort(), 0, in.readShort());
         this.game.camera.centerOn(this.walker);
      } catch (IOException e) {
         e.printStackTrace();
      }
      store.close();
   }

   final void update() {
      if (this.game.transitioning) {
         // The met enemy's mark runs its ten frames, then the battle opens.
         if (--this.enemies[this.metEnemy].timer <= 0) {
            this.game.transitioning = false;
            this.game.battle.open(this.enemyData[this.metEnemy][2]);
         }
         return;
      }
      this.walker.applyMove((byte)0, (byte)0, (byte)0);
      this.walker.steer(this.walker.velocityX, this.walker.velocityY);
      this.game.camera.trackPlayer(this.walker);
      short[] near = this.walker.getRect();
      // Blocked steps stop a few pixels short, so meeting allows the walker's step as a margin.
      near[0] -= 4;
      near[1] -= 4;
      near[2] += 8;
      near[3] += 8;
      for (byte i = 0; i < this.enemies.length; ++i) {
         EnemyController e = this.enemies[i];
         if (!e.active) {
            continue;
         }
         // stepLen counts down the current leg of the patrol path
         byte[][] path = this.game.battle.ghost.patrolPaths[this.enemyData[i][1]];
         if (--e.stepLen <= 0) {
            GhostAi.advancePath(e, path);
            e.stepLen = path[e.pathIndex][0];
         }
         e.posX += e.velocityX * e.boxX;
         e.posY += e.velocityY * e.boxDepth;
         if (!this.isFree(e.getRect())) {
            e.posX -= e.velocityX * e.boxX;
            e.posY -= e.velocityY * e.boxDepth;
         }
         if (!this.game.battle.inputBlocked && BattleController.overlaps(near, e.getRect())) {
            e.meet(e.direction);
            this.metEnemy = i;
            this.game.transitioning = true;
            return;
         }
      }
   }

   /** The rect lies inside the map and on free tiles only. */
   final boolean isFree(short[] r) {
      if (r[0] < 0 || r[1] < 0 || r[0] + r[2] > this.tiles[0].length * this.tileSize || r[1] + r[3] > this.tiles.length * this.tileSize) {
         return false;
      }
      for (int y = r[1] / this.tileSize; y <= (r[1] + r[3] - 1) / this.tileSize; ++y) {
         for (int x = r[0] / this.tileSize; x <= (r[0] + r[2] - 1) / this.tileSize; ++x) {
            if (this.tileTypes[this.tiles[y][x]][0] != 0) {
               return false;
            }
         }
      }
      return true;
   }

   /** No live map enemy or standing figure overlaps the rect. */
   final boolean isClear(short[] r) {
      for (int i = 0; i < this.enemies.length; ++i) {
         if (this.enemies[i].active && BattleController.overlaps(r, this.enemies[i].getRect())) {
            return false;
         }
      }
      for (int i = 0; i < this.figures.length; ++i) {
         if (BattleController.overlaps(r, this.figures[i].getBounds())) {
            return false;
         }
      }
      return true;
   }

   final void draw() {
      Camera camera = this.game.camera;
      int firstCol = camera.screenX / this.tileSize;
      int firstRow = camera.screenY / this.tileSize;
      this.game.fillScreen(0);
      for (int y = firstRow; y < this.tiles.length && y <= firstRow + 320 / this.tileSize + 1; ++y) {
         for (int x = firstCol; x < this.tiles[y].length && x <= firstCol + 240 / this.tileSize + 1; ++x) {
            short[] rect = this.tileRects[this.tiles[y][x]];
            this.game.drawImageRegion(this.tileImages[rect[0]], x * this.tileSize + this.offsetX, y * this.tileSize + this.offsetY, Graphics.TOP | Graphics.LEFT, 0, rect[1], rect[2], rect[3], rect[4]);
         }
      }
      for (int i = 0; i < this.figures.length; ++i) {
         this.figures[i].tick();
      }
      for (int i = 0; i < this.enemies.length; ++i) {
         EnemyController e = this.enemies[i];
         e.tick();
         if (e.active && e.timer > 0) {
            this.game.drawOutlinedString("!", e.centerX, e.centerY - 8, Graphics.HCENTER | Graphics.BOTTOM, 0xFF3030, 0xFFFFFF);
         }
      }
      this.walker.tick();
   }
}
