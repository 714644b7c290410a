import java.util.Hashtable;

/**
 * One frame of a SpriteSheet: its drawing commands, {1, dx, dy, imageId, flip}
 * to draw an image or {k, argb} (any other kind k) to set the colour.
 *
 * Frame data as read() takes it, big-endian:
 *   u8 count, then count commands, each a u8 kind and its values:
 *   kind 1:     s16 dx, s16 dy, s32 image id, u8 flip bits (1 horizontal, 2 vertical)
 *   other kind: s32 argb
 */
public final class SpriteCache {
    static Hashtable graphicsCache = new Hashtable();
    int[][] commands;

    /** placeholder: a grey box (image -1, see ImageCache.getImage). */
    SpriteCache(boolean placeholder) {
        if (placeholder) {
            this.commands = new int[][] {{0, 0xFF808080}, {1, 0, 0, -1, 0}};
        } else {
            this.commands = new int[0][];
        }
    }

    /** Reads one frame at offset; returns the offset after it. Unless preloaded, loads the images now. */
    final int read(byte[] data, int offset, boolean preloaded) {
        int count = data[offset++] & 255;
        this.commands = new int[count][];
        for (int i = 0; i < count; ++i) {
            int kind = data[offset++] & 255;
            if (kind == 1) {
                int dx = (short) ((data[offset] & 255) << 8 | data[offset + 1] & 255);
                int dy = (short) ((data[offset + 2] & 255) << 8 | data[offset + 3] & 255);
                int imageId = SelectionState.readInt(data, offset + 4);
                int flip = data[offset + 8] & 255;
                offset += 9;
                this.commands[i] = new int[] {1, dx, dy, imageId, flip};
                if (!preloaded) {
                    ImageCache.getImage(imageId);
                }
            } else {
                this.commands[i] = new int[] {kind, SelectionState.readInt(data, offset)};
                offset += 4;
            }
        }
        return offset;
    }
}
