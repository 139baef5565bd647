/*
 * Shows wrapped text inside a clip rectangle and scrolls it when it does not fit. setup wraps the
 * text to the clip width and measures it in 22-pixel lines. Each draw paints every line clipped,
 * then moves them by scrollSpeed, returning to startY once lineIndex passes the last line.
 */
package src;

public final class ScrollingText {
   private GameCanvas game;
   String[] lines;
   private short clipX;
   private short clipY;
   private short clipW;
   private short clipH;
   private short textX;
   private short textY;
   private short startY;
   private byte scrollSpeed;
   private byte scrollState;
   private byte lineIndex;
   private byte visibleLineCount;
   private int fontStyle;

   public ScrollingText(GameCanvas game) {
      this.game = game;
   }

   /**
    * The extra argument is not stored.
    */
   public final void setup(String text, int clipX, int clipY, int textX, int textY, int clipW, int clipH, int speed, int extra, int fontStyle) {
      this.lines = this.game.wrapText(text, clipW, 0);
      this.clipX = (short)clipX;
      this.clipY = (short)clipY;
      this.textX = (short)textX;
      this.textY = (short)textY;
      this.startY = this.textY;
      this.clipW = (short)clipW;
      this.clipH = (short)clipH;
      this.scrollSpeed = (byte)speed;
      this.scrollState = 1;
      // lines are 22 pixels high
      this.lineIndex = (byte)((this.clipY - this.textY) / 22);
      this.lineIndex = this.lineIndex < 0 ? 0 : this.lineIndex;
      this.visibleLineCount = (byte)(this.clipH / 22);
      // A clipH of 110 shows 5 lines. Text of 5 lines or fewer stays still, pinned to the top of
      // the clip.
      if (this.scrollState == 1 && this.lines.length <= this.visibleLineCount) {
         this.scrollState = 0;
         this.textY = this.clipY;
      }

      this.fontStyle = fontStyle;
   }

   public final void draw() {
      if (this.lines != null) {
         this.game.graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
         this.game.drawTextLines(this.lines, this.textX, this.textY, this.fontStyle, 0, this.lines.length, 0);
         // Restores the full 240 by 320 clip for the rest of the frame.
         this.game.graphics.setClip(0, 0, 240, 320);
         switch(this.scrollState) {
            case 1:
               if (this.lineIndex > this.lines.length - 1) {
                  this.lineIndex = 0;
                  this.textY = this.startY;
               } else {
                  // lineIndex only grows as textY falls, so the wrap back to startY follows upward
                  // scrolling, which a negative speed produces.
                  this.textY += this.scrollSpeed;
                  this.lineIndex = (byte)((this.clipY - this.textY) / 22);
               }
            case 0:
         }

      }
   }
}
