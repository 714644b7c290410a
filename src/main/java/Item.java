import javax.microedition.lcdui.Graphics;

/**
 * An animated menu icon: sprite sheets whose frames are painted over time.
 * Which sheet is shown is the caller's: the value of a value item, or
 * 0 / 1 for a label not selected / selected.
 */
public final class Item {
    SpriteSheet[] sheets;
    boolean looping;

    public Item(SpriteSheet[] sheets, boolean looping) {
        this.sheets = sheets;
        this.looping = looping;
    }

    final int getWidth() {
        int width = 0;
        for (int i = 0; i < this.sheets.length; ++i) {
            width = Math.max(width, this.sheets[i].width);
        }
        return width;
    }

    final int getHeight() {
        int height = 0;
        for (int i = 0; i < this.sheets.length; ++i) {
            height = Math.max(height, this.sheets[i].height);
        }
        return height;
    }

    /** Paints sheet index (clamped) with its box's top-left at x, y, time ms into its animation. */
    final void paint(Graphics g, int x, int y, int index, int time) {
        if (this.sheets.length == 0) {
            return;
        }
        SpriteSheet sheet = this.sheets[Math.max(0, Math.min(index, this.sheets.length - 1))];
        int last = sheet.durations.length - 1;
        if (this.looping && sheet.durations[last] != Integer.MAX_VALUE) {
            int total = sheet.startTimes[last] + sheet.durations[last];
            if (total > 0) {
                time %= total;
            }
        }
        sheet.paint(g, x + sheet.originX, y + sheet.originY, Math.max(0, time));
    }
}
