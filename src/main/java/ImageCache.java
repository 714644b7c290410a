import javax.microedition.lcdui.Image;

/**
 * Images used by sprite sheets and menu icons, loaded once by resource id.
 */
public final class ImageCache {
    static void prepare() {
    }

    static Image getImage(int id) {
        return null;
    }

    static SpriteSheet loadSpriteSheet(int id) {
        return new SpriteSheet(id, false);
    }
}
