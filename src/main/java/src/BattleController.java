package src;

import javax.microedition.lcdui.Image;

/**
 * Runs a side-on battle: the hero pool with the leader in slot 0, the Enemy pool of sparks,
 * projectiles and drops, and the stage's props. Hero, Enemy, ShotSpawner and GhostAi call back
 * into it for hits, spawns and the tables the stage loads. It also answers the map walker's move
 * checks.
 */
public final class BattleController {
   // sprite kinds: fighters by name 0 to 2, then the effects and the props
   static final int EFFECT = 3;
   static final int PROP = 4;
   static final String[] KIND_FILES = {"fighter0", "fighter1", "fighter2", "effect", "prop"};
   /** Digits 1, 3, 7 and 9 start skills 1 to 4. */
   static final int[] SKILL_KEYS = {2, 8, 128, 512};

   GameCanvas game;
   Hero[] heroes = new Hero[12];
   Hero leader;
   GhostAi ghost;
   Enemy[] enemies = new Enemy[40];
   ShotSpawner[] props = new ShotSpawner[0];
   StatusRenderer[] scenery = new StatusRenderer[0];
   String[] names;
   byte[][] animData;
   byte[][] dropTable;
   private byte[][] configs;
   private byte[][][] animTables;
   private short[][][] hitboxTables;
   int[][] baseStats;
   short[] levelStats;
   short[][] stateTable;
   short[] statusDurations;
   short[] costTable;
   short[] throwOffsets;
   short[] carryOffsets;
   short[] tossHeights;
   int tossDistance = 60;
   int[] hpBarColors = {0x802020, 0xE03030, 0xE03030, 0xE03030, 0xC08020, 0xF0C030, 0xF0C030, 0xF0C030, 0x208040, 0x30E060, 0x30E060, 0x30E060};
   short[] effectSprites;
   short[] effectSeqs;
   int costIndex;
   int enemiesLeft;
   int winTimer;
   byte dropFlag;
   byte cellIndex;
   short originX;
   short originY;
   short spawnX;
   short spawnY;
   boolean inputBlocked;
   private int comboGroup = -1;
   /** The hero whose frame update() is running. */
   private Hero running;
   private boolean reverseKeys;
   private Image[][] kindImages = new Image[KIND_FILES.length][];
   private short[][] kindCells = new short[KIND_FILES.length][];
   private short[][] kindAttack = new short[KIND_FILES.length][];
   private short[][] kindBody = new short[KIND_FILES.length][];
   private short[][][] kindParts = new short[KIND_FILES.length][][];
   private byte[][][] kindSeqs = new byte[KIND_FILES.length][][];
   private byte[][][][] scripts;
   private byte[][][][] events;

   public BattleController(GameCanvas game) {
      this.game = game;
      this.ghost = new GhostAi(game);
      for (int i = 0; i < this.heroes.length; ++i) {
         this.heroes[i] = new Hero(game);
      }
      for (int i = 0; i < this.enemies.length; ++i) {
         this.enemies[i] = new Enemy(game);
      }
      this.leader = this.heroes[0];
      for (int k = 0; k < KIND_FILES.length; ++k) {
         ResourceLoader.loadVectors("/sprite/" + KIND_FILES[k] + ".data");
         this.kindCells[k] = ResourceLoader.vectorA;
         this.kindAttack[k] = ResourceLoader.vectorB;
         this.kindBody[k] = ResourceLoader.vectorC;
         this.kindParts[k] = ResourceLoader.matrix;
         this.kindSeqs[k] = ResourceLoader.bytesE;
         ResourceLoader.unloadVectors();
         this.kindImages[k] = new Image[]{ResourceLoader.loadImage("/sprite/" + KIND_FILES[k] + ".png")};
      }
      ResourceLoader.loadSprites("/data/scripts.data");
      this.scripts = ResourceLoader.spriteTiles;
      this.events = ResourceLoader.spriteFrames;
      ResourceLoader.unloadSprites();
      ResourceLoader.loadByteTables("/data/battle.data");
      this.names = ResourceLoader.strings;
      this.animData = ResourceLoader.rowsB;
      this.dropTable = ResourceLoader.rowsC;
      this.configs = ResourceLoader.rowsD;
      this.animTables = ResourceLoader.nestedBytes;
      ResourceLoader.unloadByteTables();
      ResourceLoader.loadTextTables("/data/tables.data");
      this.stateTable = ResourceLoader.indexA;
      this.statusDurations = ResourceLoader.indexB[0];
      this.costTable = ResourceLoader.indexB[1];
      this.throwOffsets = ResourceLoader.indexB[2];
      this.carryOffsets = ResourceLoader.indexB[3];
      this.tossHeights = ResourceLoader.indexB[4];
      this.effectSprites = ResourceLoader.indexC[0];
      this.effectSeqs = ResourceLoader.indexC[1];
      this.hitboxTables = ResourceLoader.paths;
      ResourceLoader.unloadTextTables();
      ResourceLoader.loadIntGrid("/data/stats.data");
      this.baseStats = ResourceLoader.intGrid;
      ResourceLoader.unloadIntGrid();
   }

   /**
    * Opens the stage: its header is the level stats, its first rectangle the battle area (x, y,
    * width, height, map width), and each point a spawn: kind, name, x, y. Kinds 1 and 2 are
    * enemies, 3 a prop and 4 a standing figure.
    */
   final void open(int stage) {
      BitBuffer world = this.game.worldMap;
      world.bitIndex = stage;
      ResourceLoader.loadLevel("/data/stage" + stage + ".data");
      this.levelStats = ResourceLoader.header;
      world.bounds = ResourceLoader.spriteRects;
      world.mapWidth = world.bounds[0][4];
      short[][] points = ResourceLoader.points;
      ResourceLoader.unloadLevel();
      for (int i = 0; i < this.heroes.length; ++i) {
         this.heroes[i].setVisibility(0);
      }
      for (int i = 0; i < this.enemies.length; ++i) {
         this.enemies[i].setVisibility(0);
      }
      this.enemiesLeft = 0;
      this.winTimer = 0;
      this.dropFlag = 0;
      this.comboGroup = -1;
      this.setupFighter(this.leader, 0, 0, 0);
      this.leader.setFacing((byte)1);
      this.leader.setPosition(world.bounds[0][0] + 60, 0, world.bounds[0][1] + (world.bounds[0][3] >> 1));
      ObjectList props = new ObjectList();
      ObjectList scenery = new ObjectList();
      int propBit = 0;
      for (int i = 0; i < points.length; ++i) {
         short[] p = points[i];
         switch (p[0]) {
         case 1:
         case 2: {
            int slot = this.findFreeHeroSlot();
            Hero h = this.heroes[slot];
            this.setupFighter(h, p[0], p[1], slot);
            h.setPosition(p[2], 0, p[3]);
            h.hpBarShown = true;
            // enemies walk in from outside the area
            h.setState((byte)7, (byte)(p[2] < world.bounds[0][0] ? 1 : -1), (byte)0, 0);
            ++this.enemiesLeft;
            break;
         }
         case 3:
            // a prop whose bit is set was broken before
            if ((world.flags[stage] & 1 << propBit) == 0) {
               ShotSpawner s = new ShotSpawner(this.game);
               this.initKind(s, 3, p[1], propBit, PROP);
               s.actionSequence = this.animData[7];
               s.count = 2;
               s.item = (byte)p[1];
               s.setPosition(p[2], 0, p[3]);
               s.applyMode((byte)0, (byte)0, (byte)0);
               props.add(s);
            }
            ++propBit;
            break;
         case 4: {
            StatusRenderer r = new StatusRenderer(this.game);
            this.initKind(r, 4, p[1], i, PROP);
            r.actionSequence = this.animData[8];
            r.setPosition(p[2], 0, p[3]);
            r.applyMove((byte)0, (byte)0, (byte)0);
            scenery.add(r);
         }
         }
      }
      this.props = new ShotSpawner[props.size];
      for (int i = 0; i < props.size; ++i) {
         this.props[i] = (ShotSpawner)props.get(i);
      }
      this.scenery = new StatusRenderer[scenery.size];
      for (int i = 0; i < scenery.size; ++i) {
         this.scenery[i] = (StatusRenderer)scenery.get(i);
      }
      world.cutscene = true;
      world.followEnabled = true;
      this.ghost.player = this.leader;
      this.game.camera.setView(0, 0, 240, 320, world.mapWidth, 320);
      this.game.camera.target = this.leader;
      this.game.camera.snapToTarget();
      this.game.screen = GameCanvas.BATTLE;
   }

   private void initKind(Sprite s, int type, int name, int id, int kind) {
      s.init((byte)type, (byte)name, id, this.kindImages[kind], this.kindCells[kind], this.kindAttack[kind], this.kindBody[kind], this.kindParts[kind], this.kindSeqs[kind], this.scripts[kind], this.events[kind]);
      s.setVisibility(1);
      s.setFacing((byte)-1);
   }

   private void setupFighter(Hero h, int type, int name, int slot) {
      h.initStage((byte)type, (byte)name, slot, this.kindImages[name], this.kindCells[name], this.kindAttack[name], this.kindBody[name], this.kindParts[name], this.kindSeqs[name], this.scripts[name], this.events[name], this.configs[name]);
      h.actionSequence = this.animData[name];
      h.setBaseStats(this.baseStats[name]);
      h.setTables(this.animTables[name], this.hitboxTables[name]);
      h.setLevel((byte)this.levelStats[0]);
      h.setState((byte)0, (byte)0, (byte)0, 0);
   }

   final void update() {
      BitBuffer world = this.game.worldMap;
      if (world.cutscene) {
         // the fight starts once every enemy has walked in
         world.cutscene = false;
         for (int i = 0; i < this.heroes.length; ++i) {
            if (this.heroes[i].active && this.heroes[i].actionState == 7) {
               world.cutscene = true;
            }
         }
      } else {
         this.handleInput();
      }
      for (int i = 0; i < this.heroes.length; ++i) {
         Hero h = this.heroes[i];
         if (!h.active) {
            continue;
         }
         if (!world.cutscene && (h.spriteType == 1 || h.spriteType == 2)) {
            // a clone takes the tables of its name
            if (h.animTable != this.animTables[h.spriteName]) {
               h.setTables(this.animTables[h.spriteName], this.hitboxTables[h.spriteName]);
            }
            this.ghost.step(h);
         }
         this.running = h;
         h.update();
         h.updateAction();
         h.updateBuffs();
      }
      for (int i = 0; i < this.enemies.length; ++i) {
         Enemy e = this.enemies[i];
         if (e.state == 0) {
            continue;
         }
         e.update();
         if (e.state == 0) {
            continue;
         }
         if (e.spriteType == 5 && e.actionState == 5) {
            this.projectileHits(e);
         } else if (e.spriteType == 7 && overlaps(this.leader.getFrameBox((byte)1), e.getFrameBox((byte)1)) && !this.leader.isDead()) {
            this.game.hud.pickUp(this.leader, e.spriteName, e.amount);
            e.setVisibility(0);
         }
      }
      for (int i = 0; i < this.props.length; ++i) {
         this.props[i].update();
      }
      this.game.camera.followIfNeeded();
      if (this.winTimer > 0 && --this.winTimer == 0) {
         // a bandit fell: the drops still lying about are gathered as the battle ends
         if (this.dropFlag != 0) {
            for (int i = 0; i < this.enemies.length; ++i) {
               if (this.enemies[i].state != 0 && this.enemies[i].spriteType == 7) {
                  this.game.hud.pickUp(this.leader, this.enemies[i].spriteName, this.enemies[i].amount);
               }
            }
         }
         world.battleWon();
      } else if (!this.leader.active) {
         this.game.gameOver();
      }
   }

   /** The leader obeys the keys while standing or walking. */
   private void handleInput() {
      Hero h = this.leader;
      if (h.actionState != 0 && h.actionState != 1 || h.cooldown > 0) {
         return;
      }
      if (KeyState.wasPressed(GameCanvas.KEY_FIRE | 32)) {
         this.comboGroup = -1;
         h.setState((byte)5, (byte)0, (byte)0, 0);
         return;
      }
      for (int i = 0; i < SKILL_KEYS.length; ++i) {
         if (KeyState.wasPressed(SKILL_KEYS[i])) {
            this.comboGroup = -1;
            this.costIndex = i + 1;
            h.setState((byte)5, (byte)0, (byte)0, i + 1);
            return;
         }
      }
      int dx = KeyState.isHeld(GameCanvas.KEY_LEFT | 16) ? -1 : KeyState.isHeld(GameCanvas.KEY_RIGHT | 64) ? 1 : 0;
      int dy = KeyState.isHeld(GameCanvas.KEY_UP | 4) ? -1 : KeyState.isHeld(GameCanvas.KEY_DOWN | 256) ? 1 : 0;
      // status 3 turns the controls around
      if (this.reverseKeys) {
         dx = -dx;
         dy = -dy;
      }
      if ((dx != 0 || dy != 0) && (h.actionState != 1 || h.velocityX != dx || h.velocityY != dy)) {
         h.setState((byte)1, (byte)dx, (byte)dy, 0);
      }
   }

   private static boolean side(Sprite s) {
      return s.spriteType == 1 || s.spriteType == 2;
   }

   static final boolean overlaps(short[] a, short[] b) {
      return a != null && b != null && a[2] > 0 && a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
   }

   /** Where a hit lands: the middle of the overlap, as x, height above the target's feet, y. */
   private static int[] hitPoint(short[] a, short[] b, Sprite target) {
      int x = (Math.max(a[0], b[0]) + Math.min(a[0] + a[2], b[0] + b[2])) >> 1;
      int y = (Math.max(a[1], b[1]) + Math.min(a[1] + a[3], b[1] + b[3])) >> 1;
      return new int[]{x, target.posY - y, target.posY};
   }

   /**
    * An attack frame: the attacker's attack box against the body boxes of the other side's heroes
    * within row[4] in depth, and of the props for the leader's side.
    */
   final void runEvent(Hero self, Hero target, byte[] row) {
      short[] attack = self.getFrameBox((byte)0);
      self.computeStats();
      for (int i = 0; i < this.heroes.length; ++i) {
         Hero h = this.heroes[i];
         if (!h.active || side(h) == side(self) || h.isDead() || Math.abs(h.posY - self.posY) > row[4]) {
            continue;
         }
         short[] body = h.getFrameBox((byte)1);
         if (overlaps(attack, body) && self.addHitRecord(h)) {
            h.onHit(self, self.attackPower, self.critical, hitPoint(attack, body, h), false);
            self.spareG = (byte)i;
            if (h.hitResult == 0) {
               h.applyBuff(self.hitStatus);
               h.addRage();
            }
         }
      }
      if (!side(self)) {
         for (int i = 0; i < this.props.length; ++i) {
            ShotSpawner p = this.props[i];
            short[] body = p.getFrameBox((byte)1);
            if (p.active && p.actionState == 0 && Math.abs(p.posY - self.posY) <= row[4] && overlaps(attack, body)) {
               p.spawnWave(self, hitPoint(attack, body, p));
            }
         }
      }
   }

   /**
    * Spawns a projectile of the effect kind: row[1] is its script group, row[4] its flags, row[5]
    * its life, row[6..8] the inherit bits and row[9..10] its x and height offsets.
    */
   final void runTimedEvent(Hero self, Sprite target, byte[] row) {
      int slot = this.findFreeEnemySlot();
      Enemy e = this.enemies[slot];
      e.load((byte)5, self.spriteName, slot, this.kindImages[EFFECT], this.kindCells[EFFECT], this.kindAttack[EFFECT], this.kindBody[EFFECT], this.kindParts[EFFECT], this.kindSeqs[EFFECT], this.scripts[EFFECT], this.events[EFFECT]);
      e.actionSequence = this.animData[6];
      e.linkedSprite = self;
      e.partnerSprite = target;
      e.facing = self.facing;
      e.setInherit(row[4], row[5], row[6], row[7], row[8]);
      e.applyInherit(new short[]{row[9], row[10], 0});
      e.setAnim((byte)5, row[1]);
   }

   private void projectileHits(Enemy e) {
      short[] attack = e.getFrameBox((byte)0);
      for (int i = 0; i < this.heroes.length; ++i) {
         Hero h = this.heroes[i];
         if (!h.active || side(h) == side(e.linkedSprite) || h.isDead() || Math.abs(h.posY - e.posY) > 20) {
            continue;
         }
         short[] body = h.getFrameBox((byte)1);
         if (overlaps(attack, body) && e.hitOnce(h)) {
            e.rollChance();
            h.onHit(e, e.attackPower, e.critical, hitPoint(attack, body, h), false);
            if (h.hitResult == 0) {
               h.applyBuff(e.hitStatus);
            }
         }
      }
   }

   /** A hit spark of the effect kind; kind picks its animation. */
   final void addEffect(int kind, int facing, int x, int height, int y) {
      int slot = this.findFreeEnemySlot();
      Enemy e = this.enemies[slot];
      e.load((byte)5, (byte)kind, slot, this.kindImages[EFFECT], this.kindCells[EFFECT], this.kindAttack[EFFECT], this.kindBody[EFFECT], this.kindParts[EFFECT], this.kindSeqs[EFFECT], null, null);
      e.actionSequence = this.animData[5];
      e.setFacing((byte)facing);
      e.setPosition(x, height, y);
      e.setAnim((byte)0, kind);
   }

   /** The first free hero slot, its animation back at the start, or -1. */
   final int findFreeHeroSlot() {
      for (int i = 1; i < this.heroes.length; ++i) {
         if (this.heroes[i].state == 0) {
            this.heroes[i].frameIndex = 0;
            this.heroes[i].frameTick = 0;
            return i;
         }
      }
      return -1;
   }

   /** The first free Enemy slot, reset to stand still; when all are busy the last is reused. */
   final int findFreeEnemySlot() {
      int slot = this.enemies.length - 1;
      for (int i = 0; i < this.enemies.length; ++i) {
         if (this.enemies[i].state == 0) {
            slot = i;
            break;
         }
      }
      Enemy e = this.enemies[slot];
      e.actionState = 0;
      e.actionIndex = 0;
      e.kind = 0;
      e.amount = 0;
      e.frameIndex = 0;
      e.frameTick = 0;
      return slot;
   }

   final void spawnAt(int x, int y) {
      this.originX = (short)x;
      this.originY = (short)y;
   }

   /** Each frame of the leader's action: fire pressed during a step queues its next group. */
   final void registerHeroAction(Sprite sprite) {
      if (sprite == this.leader && sprite.nextGroup > 0 && KeyState.wasPressed(GameCanvas.KEY_FIRE | 32)) {
         this.comboGroup = sprite.nextGroup;
      }
   }

   /** The group the leader's targeting step jumps to, used once; any other hero's gets -1. */
   final int findTarget() {
      if (this.running != this.leader) {
         return -1;
      }
      int group = this.comboGroup;
      this.comboGroup = -1;
      return group;
   }

   /** The leader back at rest: its controls follow status 3 as it stands now. */
   final void registerHero(Hero hero) {
      if (hero == this.leader) {
         this.reverseKeys = (hero.statusFlags & 8) != 0;
      }
   }

   /** A fallen hero no longer shows its HP bar. */
   final void removeHero(Hero hero) {
      hero.hpBarShown = false;
   }

   final boolean isMagicDisabled() {
      return this.levelStats[1] != 0;
   }

   /** Script column 13: 1 to 10 give statuses 0 to 9, anything else none. */
   final byte statusForCode(int code) {
      return (byte)(code > 0 && code <= this.statusDurations.length ? code - 1 : -1);
   }

   /** The map walker stands inside the map, on free tiles. */
   final boolean isOnGround() {
      return this.game.worldMap.isFree(this.game.worldMap.walker.getRect());
   }

   /** The map walker overlaps no map enemy or standing figure. */
   final boolean hasRoom() {
      return this.game.worldMap.isClear(this.game.worldMap.walker.getRect());
   }

   final void draw() {
      GameCanvas g = this.game;
      BitBuffer world = g.worldMap;
      g.fillScreen(0x6080C0);
      g.fillRect(0x705830, 0, world.bounds[0][1] - 30, world.mapWidth, 320);
      // everything on the stage, drawn from back (small posY) to front
      ObjectList list = new ObjectList();
      for (int i = 0; i < this.scenery.length; ++i) {
         this.insertByDepth(list, this.scenery[i]);
      }
      for (int i = 0; i < this.props.length; ++i) {
         if (this.props[i].active) {
            this.insertByDepth(list, this.props[i]);
         }
      }
      for (int i = 0; i < this.heroes.length; ++i) {
         if (this.heroes[i].active) {
            this.insertByDepth(list, this.heroes[i]);
         }
      }
      for (int i = 0; i < this.enemies.length; ++i) {
         if (this.enemies[i].state != 0) {
            this.insertByDepth(list, this.enemies[i]);
         }
      }
      for (int i = 0; i < list.size; ++i) {
         Object s = list.get(i);
         if (s instanceof Hero) {
            ((Hero)s).drawShadow();
         } else if (s instanceof Enemy) {
            if (((Enemy)s).spriteType != 5 || ((Enemy)s).actionState == 5) {
               ((Enemy)s).drawShadow();
            }
         } else if (s instanceof ShotSpawner) {
            ((ShotSpawner)s).drawShadow();
         } else {
            ((StatusRenderer)s).drawShadow();
         }
      }
      for (int i = 0; i < list.size; ++i) {
         ((Sprite)list.get(i)).tick();
      }
      for (int i = 0; i < this.heroes.length; ++i) {
         if (this.heroes[i].active) {
            this.heroes[i].drawHpBar();
         }
      }
      for (int i = 0; i < this.heroes.length; ++i) {
         this.heroes[i].drawPopups();
      }
      for (int i = 0; i < this.enemies.length; ++i) {
         if (this.enemies[i].active) {
            this.enemies[i].drawLevel();
         }
      }
      g.hud.draw(g, this.leader, this.names);
   }

   private void insertByDepth(ObjectList list, Sprite s) {
      int at = list.size;
      while (at > 0 && ((Sprite)list.get(at - 1)).posY > s.posY) {
         --at;
      }
      list.insert(s, at);
   }
}
