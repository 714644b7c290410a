import java.util.Hashtable;

/**
 * One frame of a SpriteSheet: its drawing commands, {1, dx, dy, imageId, flip}
 * to draw an image or {0, argb} to set the colour.
 */
public final class SpriteCache {
    static Hashtable graphicsCache = new Hashtable();
    int[][] commands;

    SpriteCache(boolean placeholder) {
        this.commands = new int[0][];
    }

    final int read(byte[] data, int offset, boolean preloaded) {
        return offset;
    }
}
