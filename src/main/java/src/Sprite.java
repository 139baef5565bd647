/*
 * Base animated object. init stores the art tables, and tick draws the current frame and then
 * advances its timer. actionIndex picks an entry of actionSequence, which names a row of
 * frameSequences made of frame-number and duration pairs. That frame number indexes actionData for
 * drawing and the box tables for collision, so drawFrames, advanceFrame and getFrameBox all read
 * the same current pair. When facing is 1, drawing and boxes are mirrored around posX, and posY
 * minus anchorY is the vertical origin.
 */
package src;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
   Image[] frames;
   /**
    * Five shorts per cell: the image index into frames, then the source x, y, width and height.
    */
   short[] frameCells;
   /**
    * Four shorts per frame number: left, top, right, bottom, relative to the origin. getFrameBox
    * reads this table for type 0 and altFrameTable for type 1.
    */
   short[] frameTable;
   short[] altFrameTable;
   /**
    * One row per frame number, listing its parts four shorts at a time.
    */
   short[][] actionData;
   /**
    * Each row alternates frame number and duration in ticks, so its length is twice its frame
    * count.
    */
   byte[][] frameSequences;
   byte[][][] hitData;
   byte[][][] boxData;
   GameCanvas game;
   /**
    * drawFrames paints nothing while false. setVisibility sets it.
    */
   boolean active;
   byte actionState;
   byte actionIndex;
   byte frameIndex;
   byte frameTick;
   byte facing;
   short posX;
   /**
    * Subtracted from posY to get the top reference for drawing and boxes.
    */
   short anchorY;
   short posY;
   short boxX;
   short boxY;
   short boxW;
   short boxH;
   short boxDepth;
   short boxZ;
   byte velocityX;
   byte velocityY;
   byte state;
   byte spareU;
   byte spriteType;
   byte spriteId;
   byte spriteName;
   boolean animationDone;
   byte spareY;
   byte spareZ;
   byte nextGroup;
   byte stepCode;
   byte hitType;
   byte sparkKind;
   byte statusCode;
   byte hitLimit;
   short attackPercent;
   byte spareG;
   byte spareH;
   short attackPower;
   boolean critical;
   byte hitStatus;
   /**
    * Extra ticks added to the current frame's duration, cleared when the frame advances.
    */
   byte frameHold;
   byte[] actionSequence;
   Sprite linkedSprite;
   Sprite partnerSprite;
   byte spareK;
   /**
    * Working values for drawFrames, overwritten on each call and each part.
    */
   private byte frameNumber;
   private int cellOffset;

   public Sprite(GameCanvas game) {
      this.game = game;
   }

   public final void init(byte type, byte name, int id, Image[] frames, short[] frameCells, short[] frameTable, short[] altFrameTable, short[][] actionData, byte[][] frameSequences, byte[][][] hitData, byte[][][] boxData) {
      this.spriteType = type;
      this.spriteName = name;
      this.spriteId = (byte)id;
      this.frames = frames;
      this.frameCells = frameCells;
      this.frameTable = frameTable;
      this.altFrameTable = altFrameTable;
      this.actionData = actionData;
      this.frameSequences = frameSequences;
      this.hitData = hitData;
      this.boxData = boxData;
   }

   public final void tick() {
      this.drawFrames();
      this.advanceFrame();
   }

   public final void drawFrames() {
      if (this.active) {
         // frameIndex << 1 selects the frame number of the pair; frameNumber keeps it for the part
         // loop.
         this.frameNumber = this.frameSequences[this.actionSequence[this.actionIndex]][this.frameIndex << 1];

         // each part is four values: cell, transform, x offset, y offset; each cell is five values
         for(int part = 0; part < this.actionData[this.frameNumber].length; part += 4) {
            // Turns the part's cell number into an offset into frameCells.
            this.cellOffset = this.actionData[this.frameNumber][part] * 5;
            GameCanvas canvas = this.game;
            Image image = this.frames[this.frameCells[this.cellOffset]];
            short offsetX = this.actionData[this.frameNumber][part + 2];
            short offsetY = this.actionData[this.frameNumber][part + 3];
            short transform = this.actionData[this.frameNumber][part + 1];
            int baseY = this.posY - this.anchorY;
            short srcX = this.frameCells[this.cellOffset + 1];
            short srcY = this.frameCells[this.cellOffset + 2];
            short srcW = this.frameCells[this.cellOffset + 3];
            short srcH = this.frameCells[this.cellOffset + 4];
            if (this.facing == 1) {
               // facing right: mirror the transform and the x offset
               byte mirrored = canvas.mirroredTransform[transform];
               canvas.drawW = GameCanvas.transformedWidth(mirrored, srcW, srcH);
               canvas.drawH = GameCanvas.transformedHeight(mirrored, srcW, srcH);
               // Mirroring reflects the part across posX. With posX 100, offsetX 10 and width 30,
               // facing left draws at 110..140 and facing right draws at 60..90.
               canvas.drawX = this.posX - offsetX - canvas.drawW;
               canvas.drawY = baseY + offsetY;
               // Parts the camera reports as outside the view are skipped.
               if (canvas.camera.isVisible(canvas.drawX, canvas.drawY, canvas.drawW, canvas.drawH)) {
                  canvas.drawImageRegion(image, canvas.drawX, canvas.drawY, Graphics.TOP | Graphics.LEFT, mirrored, srcX, srcY, srcW, srcH);
               }
            } else {
               canvas.drawW = GameCanvas.transformedWidth(transform, srcW, srcH);
               canvas.drawH = GameCanvas.transformedHeight(transform, srcW, srcH);
               canvas.drawX = this.posX + offsetX;
               canvas.drawY = baseY + offsetY;
               if (canvas.camera.isVisible(canvas.drawX, canvas.drawY, canvas.drawW, canvas.drawH)) {
                  canvas.drawImageRegion(image, canvas.drawX, canvas.drawY, Graphics.TOP | Graphics.LEFT, transform, srcX, srcY, srcW, srcH);
               }
            }
         }
      }

   }

   public final void advanceFrame() {
      // The tick is incremented before the comparison. With a duration of 3 and frameHold of 2,
      // the frame advances on the fifth call.
      if (++this.frameTick == this.frameSequences[this.actionSequence[this.actionIndex]][(this.frameIndex << 1) + 1] + this.frameHold) {
         this.frameTick = 0;
         this.frameHold = 0;
         ++this.frameIndex;
         // After the last pair the animation wraps to frame 0. animationDone stays true until
         // something clears it, as PlayerSprite.setAction does.
         if (this.frameIndex << 1 == this.frameSequences[this.actionSequence[this.actionIndex]].length) {
            this.frameIndex = 0;
            this.animationDone = true;
         }
      }

   }

   public final void setPosition(int x, int anchor, int y) {
      this.posX = (short)x;
      this.anchorY = (short)anchor;
      this.posY = (short)y;
   }

   public final void setBounds(int x, int y, int w, int h, int depth, int z) {
      this.boxX = (short)x;
      this.boxY = (short)y;
      this.boxW = (short)w;
      this.boxH = (short)h;
      this.boxDepth = (short)depth;
      this.boxZ = (short)z;
   }

   public final void setVelocity(byte vx, byte vy) {
      this.velocityX = vx;
      this.velocityY = vy;
   }

   public final void setFacing(byte dir) {
      // Passing zero leaves the facing as it was.
      if (dir != 0) {
         this.facing = dir;
      }

   }

   public final void setVisibility(int value) {
      this.state = (byte)value;
      // Values other than 0 and 1 are stored in state but leave active unchanged.
      switch(this.state) {
         case 0:
            this.active = false;
            break;
         case 1:
            this.active = true;
      }

   }

   /**
    * Returns x, y, width and height in world coordinates, plus posY as a fifth value. A boxType
    * other than 0 or 1 leaves table null, so the lookup throws and the method prints diagnostics
    * and returns null.
    */
   public final short[] getFrameBox(byte boxType) {
      try {
         short[] table = null;
         switch(boxType) {
            case 0:
               table = this.frameTable;
               break;
            case 1:
               table = this.altFrameTable;
         }

         // Four shorts per frame number in the box table.
         int offset = this.frameSequences[this.actionSequence[this.actionIndex]][this.frameIndex << 1] << 2;
         short left = table[offset];
         short top = table[offset + 1];
         short right = table[offset + 2];
         short bottom = table[offset + 3];
         short[] result = new short[]{left, top, right, bottom, this.posY};
         // convert corners to width and height, then mirror and move to world coordinates
         result[2] = (short)(result[2] - result[0]);
         result[3] = (short)(result[3] - result[1]);
         if (this.facing == 1) {
            // Example: left -10 and right 20 give width 30. Facing right, x becomes 10 - 30 = -20,
            // so the box spans -20..10, the mirror image of -10..20.
            result[0] = (short)(-result[0] - result[2]);
         }

         result[0] = (short)(result[0] + this.posX);
         result[1] = (short)(result[1] + (this.posY - this.anchorY));
         return result;
      } catch (Exception e) {
         System.out.println("spritetype = " + this.spriteType);
         System.out.println("spritename = " + this.spriteName);
         System.out.println("actionIndex = " + this.actionIndex);
         try {
            System.out.println("actionsequnce.length = " + this.actionSequence.length);
            System.out.println("actionsequnce[actionIndex] = " + this.actionSequence[this.actionIndex]);
         } catch (RuntimeException sequenceError) {
            // the sequence itself is what failed: nothing more to print of it
         }
         System.out.println("actionstate = " + this.actionState);
         System.out.println("actionFrameindex = " + this.frameIndex);
         e.printStackTrace();
         return null;
      }
   }
}
