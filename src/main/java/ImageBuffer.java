/*
 * Holds an image with its graphics, a palette, some tables and nine int pixel buffers that grow on
 * demand.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBuffer {
   Image image;
   Graphics graphics;
   boolean dirty;
   int[][] pixelBuffers = new int[9][];
   int offsetX;
   int offsetY;
   int sourceWidth;
   int sourceHeight;
   int[] palette = new int[6];
   int[] colorTable;
   int regionX;
   int regionY;
   int[] indexTable;
   int[] auxTable;
   int scratchX;
   int scratchY;
   int scratchWidth;
   Image alphaImage;
   static int[] scratchBuffer;

   /**
    * Replaces buffer index only when it is missing or shorter than size, adding 20% headroom when
    * scale is set (1000 becomes 1200); true means a new zero-filled array replaced the old
    * contents.
    */
   final boolean allocateBuffer(int index, int size, boolean scale) {
      if(this.pixelBuffers[index] == null || size > this.pixelBuffers[index].length) {
         if(scale) {
            size = size * 120 / 100;
         }

         this.pixelBuffers[index] = new int[size];
         return true;
      } else {
         return false;
      }
   }

   final int[] getActiveBuffer() {
      return this.palette[0] != -8355712?this.pixelBuffers[0]:this.pixelBuffers[8];
   }
}
