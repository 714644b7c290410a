import javax.microedition.lcdui.Graphics;

/**
 * An animated menu icon: sprite sheets whose frames are painted over time.
 */
public final class Item {
    SpriteSheet[] sheets;
    boolean looping;

    public Item(SpriteSheet[] sheets, boolean looping) {
        this.sheets = sheets;
        this.looping = looping;
    }

    final int getWidth() {
        return 0;
    }

    final void paint(Graphics g, int x, int y, int time) {
    }
}
