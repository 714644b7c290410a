/*
 * Loads an animated sprite from a byte resource and paints whichever frame is active at a given
 * time. The constructor reads a header, one reference byte per frame, per-frame durations (turned
 * into cumulative start times), per-frame colours, and then the drawing commands of frames that
 * own data. Frames that refer to another frame share that frame's SpriteCache object. paint runs
 * the chosen frame's commands, which either draw a cached image, flipped when needed through
 * Nokia's DirectGraphics, or set the colour. An id of -1 builds a single frame that lasts forever.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
   int originX;
   int originY;
   int width;
   int height;
   SpriteCache[] frames;
   int[] durations;
   int[] startTimes;
   int[] colors;
   byte[] frameRefs;
   boolean looping;

   public SpriteSheet(int id, boolean preloaded) {
      if(id == -1) {
         this.frames = new SpriteCache[1];
         this.frames[0] = new SpriteCache(true);
         this.frameRefs = new byte[]{(byte)0};
         this.durations = new int[]{Integer.MAX_VALUE};
         this.startTimes = new int[1];
         this.colors = new int[]{-8355712};
      } else {
         if(!preloaded) {
            ImageCache.prepare();
         }

         byte[] data = Platform.loadBytes(id);
         // Header: bit 2 of byte 0 selects two-byte durations, byte 1 is the frame count, byte 2
         // equal to 1 sets looping, and bytes 4 to 7 hold the signed origin and the unsigned width
         // and height. Per-frame data starts at offset 8.
         boolean shortDurations = (data[0] & 2) == 0;
         int count = data[1] & 255;
         this.durations = new int[count];
         this.startTimes = new int[count];
         this.frames = new SpriteCache[count];
         this.frameRefs = new byte[count];
         this.looping = data[2] == 1;
         int offset = 8;
         this.originX = data[4];
         this.originY = data[5];
         this.width = (short)(data[6] & 255);
         this.height = (short)(data[7] & 255);

         // 255 marks a frame with its own data; any other value refers to an earlier frame
         for(int i = 0; i < count; ++i) {
            // A value of 255 means the frame has its own data; any other value is the index of the
            // frame whose data it reuses.
            this.frameRefs[i] = data[offset++];
            int ref = this.frameRefs[i] & 255;
            if(ref == 255) {
               this.frames[i] = new SpriteCache(false);
            }
         }

         int time = 0;

         for(int i = 0; i < count; ++i) {
            int duration;
            if(shortDurations) {
               duration = data[offset++] & 255;
            } else {
               duration = (data[offset++] & 255) << 8 | data[offset++] & 255;
            }

            // A zero duration means the frame is held indefinitely.
            if(duration == 0) {
               duration = Integer.MAX_VALUE;
            }

            this.durations[i] = duration;
            // Durations 5, 10 and 3 give start times 0, 5 and 15.
            this.startTimes[i] = time;
            time += duration;
         }

         this.colors = new int[count];

         for(int i = 0; i < count; ++i) {
            // Each colour is four big-endian bytes packed into one int.
            int high = (data[offset++] & 255) << 24;
            int color = high | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 8 | data[offset++] & 255;
            this.colors[i] = color;
         }

         // Skips one byte between the colour table and the frame data.
         ++offset;

         for(int i = 0; i < count; ++i) {
            int ref = this.frameRefs[i] & 255;
            if(ref == 255) {
               // read returns the offset just past the frame's data, so owned frames must be read
               // in order.
               offset = this.frames[i].read(data, offset, preloaded);
            }
         }

         // Runs after every owned frame has been read, so a reference always finds its data. A
         // reference to an earlier referencing frame also resolves, because that slot was filled
         // earlier in this same pass.
         for(int i = 0; i < count; ++i) {
            int ref;
            if((ref = this.frameRefs[i] & 255) != 255) {
               this.frames[i] = this.frames[ref];
            }
         }

      }
   }

   public final void paint(Graphics graphics, int x, int y, int time) {
      int frameIndex = -1;
      // Scans from the last frame back and takes the first whose start time is not after time;
      // with start times 0, 5 and 15, time 7 selects frame 1.
      int index = this.durations.length;

      while(true) {
         --index;
         if(index < 0) {
            break;
         }

         if(time >= this.startTimes[index]) {
            frameIndex = index;
            break;
         }
      }

      SpriteCache frame = this.frames[frameIndex];
      int left = x - this.originX;
      int top = y - this.originY;
      DirectGraphics directGraphics = null;
      int commandCount = frame.commands.length;

      for(int i = 0; i < commandCount; ++i) {
         int[] command;
         // An image command holds type 1, x and y relative to the sprite's top-left, the
         // ImageCache id and a flip mask.
         if((command = frame.commands[i])[0] == 1) {
            int drawX = command[1] + left;
            int drawY = command[2] + top;
            int imageId = command[3];
            int transform = command[4];
            Image image = ImageCache.getImage(imageId);
            if(transform != 0) {
               // horizontal and vertical flip flags of DirectGraphics
               int manipulation = 0;
               if((transform & 1) != 0) {
                  manipulation = DirectGraphics.FLIP_HORIZONTAL;
               }

               if((transform & 2) != 0) {
                  manipulation |= DirectGraphics.FLIP_VERTICAL;
               }

               // One DirectGraphics is kept per Graphics in a shared cache, so it is created once
               // per Graphics rather than on every flipped draw.
               if(directGraphics == null && (directGraphics = (DirectGraphics)SpriteCache.graphicsCache.get(graphics)) == null) {
                  directGraphics = DirectUtils.getDirectGraphics(graphics);
                  SpriteCache.graphicsCache.put(graphics, directGraphics);
               }

               directGraphics.drawImage(image, drawX, drawY, 20, manipulation);
            } else {
               // Anchor 20 is top-left, the same anchor the flipped draw uses.
               graphics.drawImage(image, drawX, drawY, 20);
            }
         } else {
            // Any other command type sets the colour from its second field.
            graphics.setColor(command[1]);
         }
      }

   }
}
