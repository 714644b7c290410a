import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images used by sprite sheets and menu icons, loaded once by resource id.
 */
public final class ImageCache {
    static Hashtable images;

    static void prepare() {
        if (images == null) {
            images = new Hashtable();
        }
    }

    /** The image of resource id, loaded on first use; id -1 is the placeholder grey box. */
    static Image getImage(int id) {
        prepare();
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            if (id == -1) {
                image = Image.createImage(8, 8);
                Graphics g = image.getGraphics();
                g.setColor(0x808080);
                g.fillRect(0, 0, 8, 8);
            } else {
                image = Platform.getImage(id);
            }
            if (image != null) {
                images.put(key, image);
            }
        }
        return image;
    }

    static SpriteSheet loadSpriteSheet(int id) {
        return new SpriteSheet(id, false);
    }
}
