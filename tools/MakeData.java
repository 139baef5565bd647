import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes every data file and placeholder image of the game into src/main/resources, in the
 * formats ResourceLoader reads. Run from the repository root: java tools/MakeData.java
 */
public class MakeData {
    static final String OUT = "src/main/resources";

    public static void main(String[] args) throws IOException {
        menu();
        numbers();
        items();
        fighters();
        effects();
        props();
        mapArt();
        map();
        stage();
        scripts();
        battle();
        tables();
        stats();
        text();
        music();
    }

    // ---------- writers ----------

    interface Body { void write(DataOutputStream out) throws IOException; }

    static void file(String path, Body body) throws IOException {
        File f = new File(OUT + path);
        f.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            body.write(out);
        }
    }

    static void shorts(DataOutputStream out, int... v) throws IOException {
        out.writeShort(v.length);
        for (int x : v) out.writeShort(x);
    }

    static void shortRows(DataOutputStream out, int[][] rows) throws IOException {
        out.writeShort(rows.length);
        for (int[] r : rows) shorts(out, r);
    }

    static void byteRows(DataOutputStream out, int[][] rows) throws IOException {
        out.writeShort(rows.length);
        for (int[] r : rows) {
            out.writeShort(r.length);
            for (int x : r) out.writeByte(x);
        }
    }

    /** loadVectors: frame cells, attack boxes, body boxes, parts per frame, frame sequences. */
    static void vectors(String path, int[] cells, int[] attack, int[] body, int[][] parts, int[][] seqs) throws IOException {
        file(path, out -> {
            shorts(out, cells);
            shorts(out, attack);
            shorts(out, body);
            shortRows(out, parts);
            byteRows(out, seqs);
        });
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    /** A blank placeholder: one flat colour. */
    static void image(String path, int w, int h, int rgb) throws IOException {
        byte[] data = png(w, h, rgb);
        file(path, out -> out.write(data));
    }

    /** loadImageFromData: an int length, then the PNG bytes. */
    static void imageData(String path, int w, int h, int rgb) throws IOException {
        byte[] data = png(w, h, rgb);
        file(path, out -> { out.writeInt(data.length); out.write(data); });
    }

    static int[] repeat(int[] box, int times) {
        int[] r = new int[box.length * times];
        for (int i = 0; i < times; i++) System.arraycopy(box, 0, r, i * box.length, box.length);
        return r;
    }

    // ---------- menu and HUD ----------

    static void menu() throws IOException {
        // title x, y; entry bar x, first entry y; cursor x, cursor y within an entry
        vectors("/data/menu.data", new int[]{20, 30, 50, 130, 34, 5}, new int[0], new int[0], new int[0][], new int[0][]);
        imageData("/ui/menu0.png", 200, 60, 0x803020);
        imageData("/ui/menu1.png", 140, 22, 0x304070);
        imageData("/ui/menu2.png", 12, 12, 0xFFD040);
        image("/logo/exit.png", 24, 24, 0xC03030);
    }

    /** Damage digits: 0-9 plain, 10-19 and 20-29 critical; image, x, y, w, h each. */
    static void numbers() throws IOException {
        int[] cells = new int[30 * 5];
        for (int g = 0; g < 30; g++) {
            int[] c = {0, g % 10 * 10, g / 10 * 12, 10, 12};
            System.arraycopy(c, 0, cells, g * 5, 5);
        }
        vectors("/ui/num.data", cells, new int[0], new int[0], new int[0][], new int[0][]);
        image("/ui/num.png", 100, 36, 0xFFF080);
    }

    /** Drops: one 16x16 box; rows type, value, status (type 0 HP, 1 MP, 2 status, 4 money). */
    static void items() throws IOException {
        vectors("/sprite/item.data", new int[]{0, 0, 0, 16, 16}, new int[]{0, 0, 0, 0}, new int[]{-8, -16, 8, 0},
                new int[][]{{0, 0, -8, -16}}, new int[][]{{0, 5}});
        image("/sprite/item.png", 16, 16, 0xF0C020);
        int[][] rows = new int[34][];
        for (int i = 0; i < rows.length; i++) rows[i] = new int[]{0, 0, 0};
        rows[0] = new int[]{0, 50, 0};   // heal
        rows[1] = new int[]{1, 30, 0};   // MP
        rows[2] = new int[]{2, 0, 5};    // attack up
        rows[3] = new int[]{4, 20, 0};   // money bag
        rows[33] = new int[]{4, 0, 0};   // money as dropped
        file("/data/items.data", out -> {
            out.writeShort(rows.length);
            out.writeShort(3);
            for (int[] r : rows) for (int x : r) out.writeByte(x);
        });
    }

    // ---------- battle sprites ----------

    /**
     * Fighters share one layout: frames 0 stand, 1 walk, 2 attack, 3 hurt, 4 air, 5 lying,
     * 6 heavy attack. The art faces left; boxes are left, top, right, bottom from the feet.
     */
    static void fighters() throws IOException {
        int[] cells = {0, 0, 0, 48, 64, 0, 0, 0, 72, 56, 0, 0, 0, 44, 60, 0, 0, 0, 64, 20, 0, 0, 0, 56, 40};
        int[][] parts = {{0, 0, -24, -64}, {0, 0, -24, -66}, {1, 0, -60, -58}, {2, 0, -22, -60}, {4, 0, -28, -40}, {3, 0, -32, -20}, {1, 0, -66, -60}};
        int[] none = {0, 0, 0, 0};
        int[] attack = concat(none, none, new int[]{-60, -56, -10, -10}, none, none, none, new int[]{-70, -60, -5, 0});
        int[] stand = {-18, -64, 18, 0};
        int[] body = concat(stand, stand, stand, new int[]{-18, -60, 18, 0}, new int[]{-24, -40, 24, 0}, new int[]{-32, -20, 32, 0}, stand);
        int[][] seqs = {
            {0, 6},                     // 0 idle
            {1, 3, 0, 3},               // 1 walk
            {0, 2, 2, 3, 0, 2},         // 2 attack, hitting on its second frame
            {3, 8},                     // 3 flinch
            {4, 2, 4, 2, 4, 2, 4, 2},   // 4 fall, held on its fourth frame until landing
            {5, 12},                    // 5 lying
            {5, 10},                    // 6 dying
            {0, 3, 6, 4, 0, 3},         // 7 heavy attack
            {3, 4, 3, 4, 3, 4, 3, 4},   // 8 held
            {0, 2, 0, 2, 0, 2, 0, 2},   // 9 pose, as long as the longest, since it may start mid-way
        };
        int[] colors = {0x3060E0, 0xC03030, 0x8030A0};
        for (int n = 0; n < 3; n++) {
            vectors("/sprite/fighter" + n + ".data", cells, attack, body, parts, seqs);
            image("/sprite/fighter" + n + ".png", 72, 64, colors[n]);
        }
    }

    /** Sparks (frames 0-1) and the projectile (frame 2). */
    static void effects() throws IOException {
        vectors("/sprite/effect.data", new int[]{0, 0, 0, 16, 16, 0, 0, 0, 32, 12},
                new int[]{0, 0, 0, 0, 0, 0, 0, 0, -16, -12, 16, 0},
                new int[]{-8, -4, 8, 0, -8, -4, 8, 0, -16, -4, 16, 0},
                new int[][]{{0, 0, -8, -16}, {0, 0, -8, -10}, {1, 0, -16, -12}},
                new int[][]{{0, 2, 1, 2}, {2, 4}});
        image("/sprite/effect.png", 32, 16, 0xFFFF60);
    }

    /** Props and standing figures: frame 0 whole, frame 1 broken. */
    static void props() throws IOException {
        vectors("/sprite/prop.data", new int[]{0, 0, 0, 40, 40, 0, 0, 0, 40, 16}, new int[8],
                new int[]{-20, -40, 20, 0, -20, -16, 20, 0},
                new int[][]{{0, 0, -20, -40}, {1, 0, -20, -16}}, new int[][]{{0, 10}, {1, 3, 1, 3, 1, 3}});
        image("/sprite/prop.png", 40, 40, 0x906030);
    }

    // ---------- map ----------

    /** Map sprites: frames 0-2 stand facing up, down, sideways; 3-5 walk. */
    static void mapArt() throws IOException {
        int[][] parts = new int[6][];
        int[][] seqs = new int[6][];
        for (int i = 0; i < 3; i++) {
            parts[i] = new int[]{0, 0, -12, -8};
            parts[i + 3] = new int[]{0, 0, -12, -10};
            seqs[i] = new int[]{i, 8};
            seqs[i + 3] = new int[]{i + 3, 4, i, 4};
        }
        vectors("/sprite/walker.data", new int[]{0, 0, 0, 24, 32}, new int[24], new int[24], parts, seqs);
        image("/sprite/walker.png", 24, 32, 0x3060E0);
        image("/sprite/foe.png", 24, 32, 0xC03030);
        image("/sprite/figure.png", 24, 32, 0x30A050);
        image("/map/tile0.png", 24, 24, 0x509040);
        image("/map/tile1.png", 24, 24, 0x707070);
    }

    /**
     * header: columns, rows, tile size, walker x, y. Cell group 0 is the tile kinds (0 free,
     * 1 blocked), group 1 the enemies (patrol row of GhostAi.patrolPaths, stage), group 2 the
     * standing figures; each enemy and figure has one shape: x, y, width, height.
     */
    static void map() throws IOException {
        int cols = 20, rows = 26, ts = 24;
        int[][] grid = new int[rows][cols];
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < cols; x++)
                grid[y][x] = x == 0 || y == 0 || x == cols - 1 || y == rows - 1 ? 1 : 0;
        for (int x = 4; x < 12; x++) grid[8][x] = 1;
        for (int y = 12; y < 20; y++) grid[y][14] = 1;
        for (int x = 3; x < 9; x++) grid[17][x] = 1;
        int[][] foes = {{4, 0}, {5, 0}, {13, 0}};
        int[][] foeShapes = {{120, 264, 24, 24}, {264, 120, 24, 24}, {96, 480, 24, 24}};
        int[][] figureShapes = {{312, 48, 24, 24}};
        file("/data/map.data", out -> {
            shorts(out, cols, rows, ts, 48, 48);
            out.writeInt(1);
            out.writeShort(2);
            shortsNoCount(out, 0, 0, 0, ts, ts);
            shortsNoCount(out, 1, 0, 0, ts, ts);
            out.writeShort(3);
            out.writeShort(2);
            out.writeByte(0);
            out.writeByte(1);
            out.writeShort(foes.length);
            for (int[] f : foes) { out.writeByte(2); out.writeByte(f[0]); out.writeByte(f[1]); }
            out.writeShort(figureShapes.length);
            for (int i = 0; i < figureShapes.length; i++) out.writeByte(0);
            out.writeShort(0);
            out.writeShort(0);
            for (int[] s : foeShapes) { out.writeShort(1); shortsNoCount(out, s); }
            for (int[] s : figureShapes) { out.writeShort(1); shortsNoCount(out, s); }
            for (int[] r : grid) for (int x : r) out.writeByte(x);
        });
    }

    static void shortsNoCount(DataOutputStream out, int... v) throws IOException {
        for (int x : v) out.writeShort(x);
    }

    /**
     * header (level stats): 0 enemy level, 1 magic disabled, 14 money factor, 15 extra drops.
     * One rectangle: the battle area x, y, width, height, and the stage width. Points: kind,
     * name, x, y (kinds 1 and 2 enemies, 3 a prop spilling item `name`, 4 a standing figure).
     */
    static void stage() throws IOException {
        file("/data/stage0.data", out -> {
            shorts(out, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0);
            out.writeInt(1);
            out.writeShort(1);
            shortsNoCount(out, 20, 200, 440, 100, 480);
            out.writeShort(0);
            int[][] points = {{1, 1, 520, 230}, {2, 2, -40, 270}, {3, 0, 300, 215}, {4, 0, 150, 204}};
            out.writeShort(points.length);
            for (int[] p : points) shortsNoCount(out, p);
        });
    }

    // ---------- scripts ----------

    /**
     * Script rows: 0 event group, 1 action, 2-7 motion (x speed, x change, height speed, gravity,
     * depth speed, depth change), 8 next combo group, 9 step code, 10 hit type, 11 spark,
     * 12 attack percent / 10, 13 status code, 14 lock, 15 hits per target.
     */
    static int[] step(int events, int action, int vx, int ax, int vh, int g, int code, int next, int hitType, int spark, int power, int status, int lock, int hits) {
        return new int[]{events, action, vx, ax, vh, g, 0, 0, next, code, hitType, spark, power, status, lock, hits};
    }

    static final int[] END = step(-1, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0);

    static void scripts() throws IOException {
        // event rows: 0 kind (0 hit, 1 projectile), 1 projectile group, 2 frame, 3 tick, 4 depth
        // reach or projectile flags, 5 life, 6-8 inherit bits, 9 x, 10 height, 11 target
        int[][] hit = {{0, 0, 1, 0, 16, 0, 0, 0, 0, 0, 0, 0}};
        int[][] shot = {{1, 0, 1, 0, 1, 0, 1, 1, 1, 30, 40, 0}};
        int[][][] leaderEvents = {hit, shot};
        int[][][] leader = {
            // 0 fire: a punch; fire again during it goes on to group 5
            {step(0, 2, 2, -1, 0, 0, -15, 5, 0, 0, 10, 0, 0, 1), END},
            // 1 skill: a projectile
            {step(1, 2, 0, 0, 0, 0, 1, 0, 0, 0, 10, 0, 0, 1), END},
            // 2 skill: heal
            {step(-1, 8, 0, 0, 0, 0, 39, 0, 0, 0, 0, 0, 1, 0)},
            // 3 skill: grab, leap and slam, then knock the partner down
            {step(0, 2, 2, -1, 0, 0, 13, 0, -2, 0, 12, 0, 1, 1), END,
             step(-1, 5, 2, 0, 10, -2, 15, 0, 0, 0, 0, 0, 1, 0), step(-1, 0, 0, 0, 0, 0, 16, 0, 0, 0, 0, 0, 1, 0), END},
            // 4 skill: summon a helper for 300 frames
            {step(-1, 8, 0, 0, 0, 0, 26, 0, 0, 0, 0, 0, 1, 0), END},
            // 5 combo: a leaping kick; fire again goes on to group 6
            {step(0, 8, 3, 0, 8, -2, -12, 6, 1, 0, 12, 0, 0, 1)},
            // 6 combo: a heavy blow that knocks down and shakes the screen
            {step(0, 8, 0, 0, 0, 0, 5, 0, -4, 4, 15, 0, 0, 1), END},
            // 7 the helper drops in and strikes
            {step(0, 8, 0, 0, 0, -3, 32, 0, 0, 0, 10, 0, 1, 1)},
            // 8 the summoner's pose when the helper leaves, started wherever its animation is
            {step(-1, 9, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0)},
        };
        int[][][] foeEvents = {hit};
        int[] punch = step(0, 2, 1, -1, 0, 0, 0, 0, 0, 0, 10, 0, 0, 1);
        int[] punchAgain = step(0, 2, 1, -1, 0, 0, -1, 0, 0, 0, 10, 0, 0, 1);
        int[][][] bandit = {
            // 0 a punch, and a second one if the first landed
            {punch, punchAgain},
            // 1 pull everyone near for two steps, then a slam that shakes, knocks down and slows
            {step(-1, 1, 0, 0, 0, 0, -14, 0, 0, 0, 0, 0, 1, 0), step(-1, 1, 0, 0, 0, 0, -13, 0, 0, 0, 0, 0, 1, 0),
             step(0, 2, 0, 0, 0, 0, 38, 0, -4, 4, 14, 2, 1, 1)},
        };
        int[][][] swordsman = {
            {punch, punchAgain},
            // 1 seize the leader in front, hold it, turn it round, lift it, then walk it to the
            // edge and hurl it out
            {step(0, 2, 1, -1, 0, 0, 33, 0, -1, 0, 0, 0, 1, 1), END,
             step(-1, 2, 0, 0, 0, 0, 34, 0, 0, 0, 0, 0, 1, 0),
             step(0, 2, 0, 0, 0, 0, 35, 0, -1, 0, 0, 0, 1, 1), END,
             step(-1, 2, 0, 0, 0, 0, 36, 0, 0, 0, 0, 0, 1, 0),
             step(-1, 1, 6, 0, 0, 0, 37, 0, 0, 0, 0, 0, 1, 0), END},
            // 2 split off a half-strength clone
            {step(-1, 8, 0, 0, 0, 0, 18, 0, 0, 0, 0, 0, 1, 0), END},
            // 3 the clone: appears by the leader, staggers it and walks it to its master
            {step(-1, 1, 0, 0, 0, 0, 20, 0, 0, 0, 0, 0, 1, 0),
             step(0, 2, 1, -1, 0, 0, 21, 0, -6, 0, 5, 0, 1, 1), END,
             step(-1, 1, 0, 0, 0, 0, 31, 0, 0, 0, 0, 0, 1, 0), END},
        };
        // the projectile flies on until it leaves the screen; status code 1 poisons
        int[][][] shotScript = {{step(-1, 0, 8, 0, 0, 0, 0, 0, 0, 0, 10, 1, 0, 1)}};
        int[][][][] tiles = {leader, bandit, swordsman, shotScript, {}};
        int[][][][] frames = {leaderEvents, foeEvents, foeEvents, {}, {}};
        file("/data/scripts.data", out -> {
            out.writeShort(frames.length);
            for (int[][][] kind : frames) rows(out, kind);
            for (int[][][] kind : tiles) rows(out, kind);
        });
    }

    static void rows(DataOutputStream out, int[][][] groups) throws IOException {
        out.writeShort(groups.length);
        for (int[][] g : groups) {
            out.writeShort(g.length);
            for (int[] r : g) for (int x : r) out.writeByte(x);
        }
    }

    // ---------- tables ----------

    /** Actions to frame sequences, as Hero, Enemy and the props use them. */
    static int[] fighterActions() {
        int[] a = new int[40];
        int[] head = {0, 1, 2, 3, 3, 4, 5, 6, 7, 9};
        System.arraycopy(head, 0, a, 0, head.length);
        a[36] = 8;
        a[37] = 4;
        return a;
    }

    /**
     * strings: names; rows B: action tables (0-2 fighters, 5 sparks, 6 projectiles, 7 props,
     * 8 figures, 13-15 summoner and helper, 20 drops); rows C: drop tables (item, percent, ...,
     * -1); rows D: configs; nested: the GhostAi weight tables.
     */
    static void battle() throws IOException {
        int[][] actions = new int[21][];
        for (int i = 0; i < actions.length; i++) actions[i] = new int[]{0};
        actions[0] = actions[1] = actions[2] = actions[13] = actions[14] = actions[15] = fighterActions();
        actions[5] = new int[]{0, 0, 0, 0, 0, 0};
        actions[6] = new int[]{1};
        actions[7] = new int[]{0, 0, 0, 0, 0, 0, 0, 1};
        actions[8] = new int[]{0, 0};
        int[][] drops = {{-1}, {3, 40, 0, 30, -1}, {3, 50, 1, 30, 2, 20, -1}};
        int[][] configs = new int[3][20];
        for (int[] c : configs) { c[3] = 5; c[4] = 3; c[6] = 1; c[8] = 3; }
        configs[0][6] = 0;
        configs[2][6] = 2;
        int[][] weights = {
            {25, 40, 25, 5, 5, 60, 40, 0, 0, 0, 0, 50, 50},
            {40, 0}, {40, 1}, {40, 2}, {40, 0}, {40, 0}, {40, 0},
            {15}, {30, 40, 6}, {30, 40, 6}, {20}, {20}, {25},
            {30, 10, 0, 0, 0, 0},
        };
        int[][] swordsman = weights.clone();
        swordsman[0] = new int[]{30, 35, 25, 5, 5, 50, 30, 20, 0, 0, 0, 50, 50};
        swordsman[13] = new int[]{30, 10, 10, 0, 0, 0};
        int[][][] ghost = {weights, weights, swordsman};
        file("/data/battle.data", out -> {
            out.writeShort(3);
            out.writeUTF("少侠");
            out.writeUTF("山贼");
            out.writeUTF("刀客");
            byteRows(out, actions);
            byteRows(out, drops);
            byteRows(out, configs);
            out.writeShort(ghost.length);
            for (int[][] table : ghost) byteRows(out, table);
        });
    }

    /**
     * A: reaction motions by hit type (x speed, x change, height speed, gravity, depth speed,
     * depth change). B: status durations, skill costs, throw offsets, carry offsets, toss
     * heights. C: effect script groups and steps (14 clone, 15-17 summon). Paths: GhostAi
     * distances per fighter (0 side chase x, y; 1-6 attacks min x, max x, y, cooldown).
     */
    static void tables() throws IOException {
        int[][] reactions = new int[12][];
        for (int i = 0; i < reactions.length; i++) reactions[i] = new int[]{-5, 0, 12, -2, 0, 0};
        reactions[0] = new int[]{-4, -1, 0, 0, 0, 0};
        reactions[7] = new int[]{-8, 0, 14, -2, 0, 0};
        reactions[10] = new int[]{-2, -1, 0, 0, 0, 0};
        // the pull reaches from further off; the clone needs no distance and waits long
        int[][] gaps = {{60, 30}, {20, 50, 8, 60}, {20, 120, 8, 200}, {0, 400, 200, 400}, {20, 50, 8, 60}, {20, 50, 8, 60}, {20, 50, 8, 60}};
        int[] effectGroups = new int[18];
        int[] effectSteps = new int[18];
        effectGroups[14] = 3;
        effectGroups[15] = 8;
        effectGroups[16] = 4;
        effectGroups[17] = 7;
        file("/data/tables.data", out -> {
            out.writeShort(0);
            shortRows(out, reactions);
            shortRows(out, new int[][]{
                {60, 60, 40, 60, 60, 120, 120, 120, 60, 60},
                {0, 10, 20, 20, 30},
                {30, 30, 30, 30, 36, 30, 24, 30},
                {20, 0, -20, 30, 50, 30},
                {20, 40, 20, 0},
            });
            shortRows(out, new int[][]{effectGroups, effectSteps});
            out.writeShort(3);
            for (int n = 0; n < 3; n++) shortRows(out, gaps);
        });
    }

    /** Base stats by name: hp, mp, attack, defence, critical percent. */
    static void stats() throws IOException {
        int[][] rows = {{300, 60, 30, 5, 10}, {120, 0, 16, 3, 5}, {160, 20, 20, 4, 5}};
        file("/data/stats.data", out -> {
            out.writeShort(rows.length);
            out.writeShort(5);
            for (int[] r : rows) for (int x : r) out.writeInt(x);
        });
    }

    static void text() throws IOException {
        String help = "【操作说明】\n"
                + "菜单:上下键选择,确定键进入,右软键返回。\n"
                + "地图:方向键或2、4、6、8行走,碰到敌人即进入战斗。\n"
                + "战斗:方向键或2、4、6、8移动。\n"
                + "确定键或5:普通攻击,攻击中再按可连招。\n"
                + "1键:飞镖,消耗内力10。\n"
                + "3键:疗伤,消耗内力20。\n"
                + "7键:擒拿摔击,消耗内力20。\n"
                + "9键:召唤帮手,消耗内力30。\n"
                + "内力不足时无法施展技能。\n"
                + "击败敌人会掉落物品,走过去即可拾取:金创药回复生命,回气丹回复内力,大力丸提升攻击,银两可以积攒。\n"
                + "打碎场景中的木箱也会掉落物品。\n"
                + "战斗胜利后自动存档,主菜单选择继续游戏即可读档。";
        String about = "【关于游戏】\n"
                + "一款横版动作武侠游戏。\n"
                + "少侠行走江湖,在地图上遭遇山贼与刀客,以拳脚与技能将其击败,拾取战利品,积攒银两。\n"
                + "地图行走,遇敌即战;战斗中拳脚连招,飞镖、疗伤、擒拿、召唤四种技能各有妙用。\n"
                + "敌人会追击、出招、闪避,打倒最后一个敌人即获胜,少侠倒下则胜败乃兵家常事,重头再来。\n"
                + "画面为240x320。\n"
                + "感谢您的游玩!";
        file("/data/text.data", out -> {
            out.writeShort(1);
            out.writeShort(2);
            out.writeUTF(help);
            out.writeUTF(about);
        });
    }

    /** A short looping tune: a format 0 MIDI file of eight quarter notes. */
    static void music() throws IOException {
        int[] notes = {60, 64, 67, 72, 67, 64, 62, 65};
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int n : notes) {
            track.write(new byte[]{0, (byte)0x90, (byte)n, 100, 0x60, (byte)0x80, (byte)n, 64});
        }
        track.write(new byte[]{0, (byte)0xFF, 0x2F, 0});
        byte[] t = track.toByteArray();
        file("/music/bgm.mid", out -> {
            out.writeBytes("MThd");
            out.writeInt(6);
            out.writeShort(0);
            out.writeShort(1);
            out.writeShort(96);
            out.writeBytes("MTrk");
            out.writeInt(t.length);
            out.write(t);
        });
    }

    static int[] concat(int[]... parts) {
        int n = 0;
        for (int[] p : parts) n += p.length;
        int[] r = new int[n];
        n = 0;
        for (int[] p : parts) { System.arraycopy(p, 0, r, n, p.length); n += p.length; }
        return r;
    }
}
