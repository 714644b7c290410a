import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu page: a title, items with an action id (plain, with values, or
 * switches), the selection, scrolling and the soft-key commands.
 */
public final class Form {
    int selected;
    int itemCount;
    int menuKind;
    boolean circular;
    boolean hasSubtitle;
    Item labelItem;
    int[] optionValues;
    int[] softkeyActions = new int[2];
    Item[] textItems;
    Item[] icons;
    int[] widths;
    int[][] frameDelays;
    Image[][] itemImages;
    int[] itemBounds;
    boolean scrollable;
    int padTop;
    int padBottom;
    int maxHeight;
    int totalHeight;
    boolean hasBorder;
    int visibleHeight;
    int limitHeight;
    int layoutMode;
    int itemGap;
    int rowSpan;
    int contentHeight;

    final void init(int columns, int rows, int style) {
    }

    final void setLabel(String text, Image image, int style) {
    }

    final void addItem(int id, int column, String text, Image[] images, int style) {
    }

    final void addItem(int id, String text, Image[] images, int first, int second, int style) {
    }

    final void addItem(int id, String text, Image[] images, String[] values, Image[] valueImages, int style) {
    }

    final void setMode(int mode) {
    }

    final void setCommands(BitmapFont titleFont, BitmapFont itemFont, BitmapFont commandFont) {
    }

    final void layout(int width, int height, boolean fit) {
    }

    final void setBounds(int x, int y, int width, int height) {
    }

    final void setSelection(int index) {
    }

    final void activate() {
    }

    final void paint(Graphics g) {
    }

    final void paintAt(Graphics g, int x, int y) {
    }

    final void handleEvent(int keyCode, int type) {
    }

    final int[] pollCommand(int dt) {
        return null;
    }

    final void release() {
    }
}
