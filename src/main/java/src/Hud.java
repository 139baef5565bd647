package src;

import javax.microedition.lcdui.Graphics;

/**
 * The battle HUD: the leader's HP and MP, the money, the item table and the kill records.
 */
public final class Hud {
   /** Per item: 0 heals HP, 1 restores MP, 2 starts a status, 4 is money. */
   byte[] itemTypes;
   /** Per item: type, value, status. */
   private byte[][] items;
   int money;
   /** records[kind][id]; kind 1 counts kills per enemy name. */
   short[][] records = new short[2][8];
   int[] values = new int[20];

   public Hud() {
      ResourceLoader.loadGrid("/data/items.data");
      this.items = ResourceLoader.grid;
      ResourceLoader.unloadGrid();
      this.itemTypes = new byte[this.items.length];
      for (int i = 0; i < this.items.length; ++i) {
         this.itemTypes[i] = this.items[i][0];
      }
   }

   final void setHudValue(byte slot, int value) {
      this.values[slot] = value;
   }

   final int itemValue(int item) {
      return this.items[item][1];
   }

   final void addRecord(int kind, int id, int count) {
      this.records[kind][id] += count;
   }

   /** The leader touches a drop: money counts up, the others work by their item type. */
   final void pickUp(Hero leader, int item, int amount) {
      switch (this.itemTypes[item]) {
      case 0:
         leader.addHp(this.itemValue(item));
         break;
      case 1:
         leader.addMp(this.itemValue(item));
         break;
      case 2:
         leader.applyBuff(this.items[item][2]);
         break;
      case 4:
         this.money += amount;
      }
   }

   final void draw(GameCanvas game, Hero leader, String[] names) {
      Graphics g = game.graphics;
      g.setColor(0x202020);
      g.fillRect(0, 0, 240, 34);
      this.drawBar(g, 4, 4, leader.hp[0], leader.maxHp[0], 0xE03030);
      this.drawBar(g, 4, 18, leader.mp[0], leader.maxMp[0], 0x3060E0);
      g.setColor(0xFFFFFF);
      g.drawString("银两 " + this.money, 236, 2, Graphics.RIGHT | Graphics.TOP);
      // values 10 and 11 hold the latest kill: 1 once an enemy has fallen, then its name
      if (this.values[10] == 1) {
         g.drawString("击败 " + names[this.values[11]] + " x" + this.records[1][this.values[11]], 236, 318, Graphics.RIGHT | Graphics.BOTTOM);
      }
   }

   private void drawBar(Graphics g, int x, int y, int value, int max, int color) {
      g.setColor(0x505050);
      g.fillRect(x, y, 100, 10);
      g.setColor(color);
      g.fillRect(x, y, value * 100 / max, 10);
      g.setColor(0xFFFFFF);
      g.drawString(value + "/" + max, x + 104, y - 3, Graphics.LEFT | Graphics.TOP);
   }
}
