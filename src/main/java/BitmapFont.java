/*
 * Draws text in one of two modes, chosen by whether an atlas image was given. In atlas mode the
 * constructor reads per-glyph metrics from a binary stream and files each glyph's array index in
 * an open-addressed hash table keyed by character. Width, height and drawing then look glyphs up
 * through charIndex. In font mode a platform Font is used, with an optional one-pixel shadow drawn
 * on four sides. Every public method branches on atlas, so the fields of the other mode stay unset
 * and unused.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
   Image atlas;
   private Font font;
   private int fontColor;
   private int shadowColor;
   boolean shadowed;
   private int spacing;
   private int ascent;
   private int descent;
   private byte[] xOffsets;
   private short[] yOffsets;
   private byte[] advances;
   private byte[] clipHeights;
   private byte[] baselineOffsets;
   private int[] charTable;

   /**
    * When atlas is null the stream is not read, and the glyph arrays and hash table stay null, so
    * only the font branches of the other methods may run.
    */
   public BitmapFont(Image atlas, DataInputStream stream, Font font, int fontColor, int shadowColor) throws IOException {
      if(atlas != null) {
         this.atlas = atlas;
         int count = stream.readShort();
         this.spacing = stream.readByte();
         this.ascent = stream.readByte();
         this.descent = stream.readByte();

         // hash table size: smallest power of two not below 4/3 of the glyph count
         int tableSize;
         // Keeps the table at most about three-quarters full and a power of two, so lookups can
         // wrap with a mask; for 10 glyphs the bound is 40 / 3 = 13, giving 16 slots.
         for(tableSize = 1; tableSize < (count << 2) / 3; tableSize <<= 1) {
            ;
         }

         this.charTable = new int[tableSize];
         this.xOffsets = new byte[count];
         this.yOffsets = new short[count];
         this.advances = new byte[count];
         this.clipHeights = new byte[count];
         this.baselineOffsets = new byte[count];

         // glyphs come in runs of consecutive characters
         while(count > 0) {
            // Each run is an unsigned byte length and a starting char, and the glyphs that follow
            // take consecutive chars. Because count is decremented before each store, arrays fill
            // from the end: with 3 glyphs in one run from 'a', 'a' gets index 2, 'b' 1 and 'c' 0.
            int runLength = stream.read();
            char ch = stream.readChar();

            while(runLength-- > 0) {
               --count;
               this.xOffsets[count] = stream.readByte();
               this.yOffsets[count] = (short)stream.readShort();
               this.advances[count] = (byte)stream.readByte();
               this.clipHeights[count] = (byte)stream.readByte();
               this.baselineOffsets[count] = (byte)stream.readByte();
               this.insert(ch++, (short)count);
            }
         }
      } else {
         this.font = font;
         this.fontColor = fontColor;
         this.shadowColor = shadowColor;
         // A shadow colour of -1 turns the shadow off; this flag also widens the measured width
         // and height by 2.
         this.shadowed = shadowColor != -1;
      }

   }

   /**
    * Unknown characters are drawn and measured as the space glyph.
    */
   private int charIndex(char ch) {
      int index;
      if((index = this.lookup(ch)) == -1) {
         index = this.lookup(' ');
      }

      return index;
   }

   public final int stringWidth(String text) {
      if(this.atlas != null) {
         int width = 0;

         for(int i = 0; i < text.length(); ++i) {
            int index = this.charIndex(text.charAt(i));
            width += this.advances[index] + this.spacing;
         }

         // The loop adds spacing after every character, including the last; with negative spacing
         // that trailing amount is taken back. For two glyphs of advance 5 and spacing -1 the loop
         // gives 8 and the result is 9.
         if(this.spacing < 0) {
            width -= this.spacing;
         }

         return width;
      } else {
         // The shadow reaches one pixel past each side, hence the extra 2.
         return this.font.stringWidth(text) + (this.shadowed?2:0);
      }
   }

   public final int charWidth(char ch) {
      if(this.atlas != null) {
         int index = this.charIndex(ch);
         return this.advances[index] + this.spacing;
      } else {
         return this.font.charWidth(ch);
      }
   }

   public final int getHeight() {
      // Atlas height is ascent plus descent; font height, like width, grows by 2 for the shadow.
      return this.atlas != null?this.ascent + this.descent:this.font.getHeight() + (this.shadowed?2:0);
   }

   public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
      if(this.atlas != null) {
         // Anchor bits follow the Graphics constants: 1 centres horizontally, 8 right-aligns, 16
         // (top) moves the baseline down by ascent and 32 (bottom) moves it up by descent.
         // Otherwise y is taken as the baseline.
         if((anchor & 1) != 0) {
            x -= this.stringWidth(text) >> 1;
         } else if((anchor & 8) != 0) {
            x -= this.stringWidth(text);
         }

         if((anchor & 16) != 0) {
            y += this.ascent;
         } else if((anchor & 32) != 0) {
            y -= this.descent;
         }

         if((anchor & 2) == 0) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();

            for(int i = 0; i < text.length(); ++i) {
               char ch = text.charAt(i);
               int index = this.charIndex(ch);
               byte advance = this.advances[index];
               if(ch != ' ') {
                  byte baseline = this.baselineOffsets[index];
                  byte glyphHeight = this.clipHeights[index];
                  int clipRight = clipX + clipWidth;
                  int clipBottom = clipY + clipHeight;
                  // Intersects the glyph cell (advance wide, clipHeights tall, starting
                  // baselineOffsets above y) with the caller's clip. The max with left or top
                  // keeps the size at zero, not negative, when the glyph lies outside the clip.
                  int left = Math.max(clipX, x);
                  int top = Math.max(clipY, y - baseline);
                  // clip to the glyph cell inside the original clip
                  graphics.setClip(left, top, Math.max(left, Math.min(clipRight, x + advance)) - left,
                          Math.max(top, Math.min(clipBottom, y - baseline + glyphHeight)) - top);
                  // The x offset is read unsigned (0 to 255) while the y offset is a signed short.
                  // The whole atlas is drawn top-left anchored and shifted so this glyph lands at
                  // x, and the clip hides every other glyph.
                  int offsetX = this.xOffsets[index] & 255;
                  graphics.drawImage(this.atlas, x - offsetX, y - this.yOffsets[index] - baseline, 20);
               }

               // Spaces are not drawn but still advance, by the same amount stringWidth counts.
               x += advance + this.spacing;
            }

            // Restores the caller's clip, which each glyph overwrote.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
         }
      } else {
         graphics.setFont(this.font);
         int color = graphics.getColor();
         if(this.shadowed) {
            // With a left or right anchor, x moves one pixel inward, and top or bottom anchors
            // move y likewise, so the shadow stays inside the area that stringWidth and getHeight
            // report.
            if((anchor & 4) != 0) {
               ++x;
            } else if((anchor & 8) != 0) {
               --x;
            }

            if((anchor & 16) != 0) {
               ++y;
            } else if((anchor & 32) != 0) {
               --y;
            }

            // Four copies offset by one pixel up, left, right and down form the outline under the
            // main text.
            graphics.setColor(this.shadowColor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
         }

         graphics.setColor(this.fontColor);
         graphics.drawString(text, x, y, anchor);
         // Puts back the colour the caller had set before this call.
         graphics.setColor(color);
      }

   }

   // open addressing with linear probing; entries hold the char in the high half and the glyph index in the low half
   private void insert(char ch, short index) {
      // Probes linearly from the hash slot, masking with length - 1 to wrap. An entry packs the
      // char in the high 16 bits and the index in the low 16, and zero means empty. If no empty
      // slot is found in one full pass, the glyph is not stored.
      int slot = hash(ch);

      for(int i = 0; i < this.charTable.length; ++i) {
         if(this.charTable[slot & this.charTable.length - 1] == 0) {
            this.charTable[slot & this.charTable.length - 1] = ch << 16 | index & 0xffff;
            return;
         }

         ++slot;
      }

   }

   /**
    * Stops at the first empty slot or after visiting every slot, and returns -1 when the char is
    * absent.
    */
   private int lookup(char ch) {
      int slot = hash(ch);
      int i = 0;

      int entry;
      while(i < this.charTable.length && (entry = this.charTable[slot & this.charTable.length - 1]) != 0) {
         if(entry >>> 16 == ch) {
            return entry & 65535;
         }

         ++slot;
         ++i;
      }

      return -1;
   }

   private static int hash(char ch) {
      // The product may overflow and go negative, but callers mask it with a positive length - 1,
      // so the slot stays in range.
      return (ch + 4660) * (ch + 17185);
   }
}
