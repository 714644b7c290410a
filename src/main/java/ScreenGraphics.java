/*
 * Static drawing layer over one MIDP Graphics target, with numbered image slots, bitmap fonts and
 * a sprite table that maps image ids to offset rectangles. init must run before sprite or image
 * calls, and setTarget before any drawing, since they set the shared state those calls read. The
 * clip is mirrored in a four-int array, so callers can query, save and narrow it without asking
 * Graphics.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenGraphics {
   private static Image[] images;
   private static Image[] extraImages;
   private static BitmapFont[] fonts;
   private static Graphics graphics;
   private static int screenWidth;
   private static int screenHeight;
   private static Graphics currentGraphics;
   private static int width;
   private static int height;
   private static int[] spriteIndex;
   private static int[] spriteRect;
   private static int[] clip = new int[4];

   public static int getWidth2() {
      return width;
   }

   public static int getHeight2() {
      return height;
   }

   public static void setColor(int i) {
      currentGraphics.setColor(i);
   }

   public static void fillRect(int i, int i1, int i2, int i3) {
      currentGraphics.fillRect(i, i1, i2, i3);
   }

   public static void drawHLine(int x, int y, int w) {
      currentGraphics.fillRect(x, y, w, 1);
   }

   public static int getSpriteWidth(int index) {
      // For ids below 495 that have a table entry, the size comes from the rectangle findEntry
      // leaves in the shared spriteRect; otherwise it comes from the image itself.
      return index < 495 && UiUtil.findEntry(spriteIndex, index, spriteRect)?spriteRect[2]:getImage(index).getWidth();
   }

   public static int getSpriteHeight(int index) {
      return index < 495 && UiUtil.findEntry(spriteIndex, index, spriteRect)?spriteRect[3]:getImage(index).getHeight();
   }

   public static void drawSprite(int index, int x, int y) {
      // A table entry shifts the draw position by its first two values; anchor 0 draws from the
      // top-left corner.
      if(index < 495 && UiUtil.findEntry(spriteIndex, index, spriteRect)) {
         x += spriteRect[0];
         y += spriteRect[1];
      }

      Image image = getImage(index);
      currentGraphics.drawImage(image, x, y, 0);
   }

   public static int getFontHeight(int index) {
      return fonts[index].getHeight();
   }

   public static int getFontCharWidth(int index, char c) {
      return fonts[index].charWidth(c);
   }

   public static int getFontStringWidth(int index, String s) {
      return fonts[index].stringWidth(s);
   }

   public static void drawFontString(int index, String s, int x, int y) {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      fonts[index].drawString(currentGraphics, s, x, y, 20);
   }

   public static int getClipX() {
      return clip[0];
   }

   public static int getClipY() {
      return clip[1];
   }

   public static int getClipWidth() {
      return clip[2];
   }

   public static int getClipHeight() {
      return clip[3];
   }

   public static void saveClip(int[] out) {
      System.arraycopy(clip, 0, out, 0, 4);
   }

   public static void setClip(int x, int y, int w, int h) {
      clip[0] = x;
      clip[1] = y;
      clip[2] = w;
      clip[3] = h;
      currentGraphics.setClip(x, y, w, h);
   }

   private static void applyClip() {
      currentGraphics.setClip(clip[0], clip[1], clip[2], clip[3]);
   }

   public static void clipRect(int x, int y, int w, int h) {
      // Intersects the stored clip with the rectangle on each axis: it first trims the far edge,
      // then moves the near edge in. E.g. clip x 0 width 100 with x 10 width 50 gives overflow 40
      // (width 60), then delta 10 (x 10, width 50).
      for(int axis = 0; axis < 2; ++axis) {
         int pos = axis == 0?x:y;
         int size = axis == 0?w:h;
         int overflow;
         if((overflow = clip[axis] + clip[axis + 2] - (pos + size)) > 0) {
            clip[axis + 2] -= overflow;
         }

         int delta;
         if((delta = pos - clip[axis]) > 0) {
            clip[axis] += delta;
            clip[axis + 2] -= delta;
         }
      }

      applyClip();
   }

   protected static Image getImage(int index) {
      // Ids from 495 up map to extraImages, so 495 reads extraImages[0].
      return index >= 495?extraImages[index - 495]:images[index];
   }

   public static void init(int width, int height) {
      // The null check means only the first call sets the sizes and loads the sprite table.
      if(images == null) {
         images = new Image[496];
         ScreenGraphics.width = width;
         ScreenGraphics.height = height;
         extraImages = new Image[1];
         fonts = new BitmapFont[6];
         spriteRect = new int[4];
         int[] data = ResourceCache.loadSection(0);
         // The capacity argument is four per five-int record, e.g. 50 ints give 10 records and 40.
         spriteIndex = UiUtil.createTable(4, data.length / 5 << 2);

         // each record: sprite id followed by its four rectangle values
         int pos = 0;
         while(pos < data.length) {
            int id = data[pos++];

            for(int i = 0; i < 4; ++i) {
               // The cast to short keeps each value's low 16 bits, so offsets can be negative.
               spriteRect[i] = (short)data[pos++];
            }

            UiUtil.insertEntry(spriteIndex, id, spriteRect);
         }

      }
   }

   public static void setImage(int index, Image image) {
      images[index] = image;
   }

   public static void clearImage(int index) {
      images[index] = null;
   }

   public static void setFont(int index, BitmapFont font) {
      fonts[index] = font;
   }

   public static void setTarget(Graphics graphics, int screenWidth, int screenHeight) {
      ScreenGraphics.graphics = graphics;
      int h = screenHeight;
      ScreenGraphics.screenWidth = screenWidth;
      ScreenGraphics.screenHeight = h;
      currentGraphics = graphics;
      width = screenWidth;
      height = screenHeight;
      // Changing the target resets the clip to the full screen.
      clip[0] = 0;
      clip[1] = 0;
      clip[2] = width;
      clip[3] = height;
      applyClip();
   }

   public static boolean hasFont(int i) {
      return fonts[i] != null;
   }

   public static BitmapFont getFont(int i) {
      return fonts[i];
   }
}
