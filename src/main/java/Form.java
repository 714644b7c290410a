/*
 * Holds one menu page's items in arrays indexed by item id, lays them out as a title area, a
 * scrolling list and a soft-key bar, paints them, and turns key and pointer input into commands.
 * init sizes the arrays and the addItem overloads fill them. setMode, setCommands and setBounds
 * re-run layout, which computes the geometry paintAt and pointer read; until layout runs, width is
 * 0 and paintAt draws nothing. handleEvent changes the selection, scroll or values and leaves at
 * most one command in pending, which pollCommand hands out once while advancing the clock that
 * drives item animations. After release, texts is null, so layout, paintAt and handleEvent return
 * at once until init is called again.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu page: a title, items with an action id (plain, with values, or
 * switches), the selection, scrolling and the soft-key commands.
 *
 * Item ids index every per-item array (sized by init's rows); items show in
 * the order they were added. A page is laid out as: border (4 px, popups),
 * title area, the item list (scrolled when it doesn't fit), soft-key bar.
 * Layout fields MenuScreens.layoutMenu reads:
 *   maxHeight = inner width (without border); totalHeight = width items can use;
 *   itemBounds = per id {x from the form's inner left, y in the list, natural width, height};
 *   padTop = width the title needs, padBottom = what the soft-key row needs more;
 *   visibleHeight = list viewport; limitHeight = list height (each row with its gap);
 *   contentHeight = title + viewport + soft keys; layoutMode 0 = equal rows of rowSpan
 *   (row + itemGap), 1 = rows of several heights.
 *
 * handleEvent(keyCode, type) takes type 0 pressed, 1 released, 2 repeated, 3 soft-key
 * command (keyCode = command id), 4/5/6 pointer pressed/released/dragged (x << 16 | y).
 * pollCommand returns {0, item id} when a plain item is fired or an item's value
 * (optionValues[id]) changes, and {1, command id} when a soft key is pressed.
 */
public final class Form {
    /**
     * Id of the selected item, or -1 when there is none; add, setSelection, move and pointer only
     * ever select items that are not TEXT.
     */
    int selected;
    int itemCount;
    int menuKind;
    boolean circular;
    boolean hasSubtitle;
    Item labelItem;
    /**
     * Current value of each RANGE or LIST item; change keeps it between low[id] and high[id].
     */
    int[] optionValues;
    /**
     * Command ids of the left and right soft keys; 0 means no key, which gives an empty label and,
     * when both are 0, no soft-key bar.
     */
    int[] softkeyActions = new int[2];
    /**
     * When set for an id, this Item is painted in place of the item's images and its text is left
     * out of the size.
     */
    Item[] textItems;
    /**
     * Per id Item painted with the value as its frame when a LIST item has no value images; with
     * no values either, layoutItem takes the value count from its sheets.
     */
    Item[] icons;
    int[] widths;
    /**
     * Optional per-id delay cycles; the frame from frameAt picks the item's image, and odd frames
     * above 0 tint its row.
     */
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


    /**
     * Kinds stored in kinds[id]; TEXT items are never selected.
     */
    private static final int PLAIN = 0, TEXT = 1, RANGE = 2, LIST = 3;
    private static final int BORDER = 4, MARGIN = 4, PAD = 2, GAP = 2;
    private static final int BAR = 0x089DF7, PANEL = 0xB5F3FF, HIGHLIGHT = 0xFFFFFF;
    /**
     * Fallback fonts shared by every Form, built once by font on first need.
     */
    private static BitmapFont[] defaults;

    int x, y, width, height;
    int scroll;
    String[][] lines;
    private int style;
    private int[] kinds;
    private int[] styles;
    private String[] texts;
    private int[] low;
    private int[] high;
    private String[][] values;
    private Image[][] valueImages;
    /**
     * Item ids in the order they were added; only the first count entries are used.
     */
    private int[] order;
    private int count;
    private String title;
    private Image titleImage;
    private int titleStyle;
    private String[] titleLines;
    private int titleHeight;
    private int keysHeight;
    /**
     * Downward shift that centres a list shorter than the viewport when style bit 0 is set.
     */
    private int listOffset;
    private BitmapFont[] fonts = new BitmapFont[3];
    /**
     * Size and fit of the last layout, kept so relayout can repeat it; layoutWidth stays 0 until
     * then, so relayout does nothing before the first layout.
     */
    private int layoutWidth, layoutHeight;
    private boolean fit;
    private boolean keysShown;
    /**
     * Milliseconds added up by pollCommand; paintItem uses it for frame cycles and passes it to
     * Items.
     */
    private int time;
    /**
     * At most one command waits here; an event that sets a new one before pollCommand replaces the
     * old.
     */
    private int[] pending;
    /**
     * Top-left of the last paint; pointer measures touch positions from it.
     */
    private int drawX, drawY;
    /**
     * Soft key and item under the last press, and the press and last drag y, compared at release
     * to tell a tap from a drag.
     */
    private int pressItem = -1, pressKey = -1, pressY, lastY;
    private boolean dragged;

    /** columns: pages are one column; rows: item slots (ids 0..rows-1); style bit 0 centres the list, bit 1 draws a border. */
    final void init(int columns, int rows, int style) {
        // Ids given to the addItem calls must be below rows, and no more than rows items may be
        // added, since every array here has rows slots.
        this.style = style;
        this.itemCount = rows;
        this.optionValues = new int[rows];
        this.textItems = new Item[rows];
        this.icons = new Item[rows];
        this.widths = new int[rows];
        this.itemImages = new Image[rows][];
        // Four slots per id, so item id's bounds start at id << 2.
        this.itemBounds = new int[rows << 2];
        this.kinds = new int[rows];
        this.styles = new int[rows];
        this.texts = new String[rows];
        this.low = new int[rows];
        this.high = new int[rows];
        this.values = new String[rows][];
        this.valueImages = new Image[rows][];
        this.lines = new String[rows][];
        this.order = new int[rows];
        // Resets items, selection, title and scroll so a Form can be filled again after release.
        this.count = 0;
        this.selected = -1;
        this.frameDelays = null;
        this.title = null;
        this.titleImage = null;
        this.scroll = 0;
    }

    /**
     * Takes effect at the next layout; nothing is laid out here.
     */
    final void setLabel(String text, Image image, int style) {
        this.title = text;
        this.titleImage = image;
        this.titleStyle = style;
    }

    /** kind 0: a menu entry fire returns; 1: text that can't be selected. */
    final void addItem(int id, int kind, String text, Image[] images, int style) {
        // Any kind other than 0 is stored as TEXT.
        add(id, kind == 0 ? PLAIN : TEXT, text, images, style);
    }

    /** A value from first to second in optionValues[id]; 0..1 is a switch. */
    final void addItem(int id, String text, Image[] images, int first, int second, int style) {
        // The ends may come in either order: first 5 and second 1 give low 1, high 5 and a
        // starting value of 1.
        add(id, RANGE, text, images, style);
        this.low[id] = Math.min(first, second);
        this.high[id] = Math.max(first, second);
        this.optionValues[id] = this.low[id];
    }

    /** One of values (or valueImages) in optionValues[id]. */
    final void addItem(int id, String text, Image[] images, String[] values, Image[] valueImages, int style) {
        add(id, LIST, text, images, style);
        this.values[id] = values;
        this.valueImages[id] = valueImages;
        // The highest index is one less than the number of values, or of value images when there
        // are no strings; with neither it is 0 until layoutItem may raise it from the icon's
        // sheets.
        this.high[id] = (values != null ? values.length : valueImages != null ? valueImages.length : 1) - 1;
    }

    private void add(int id, int kind, String text, Image[] images, int style) {
        // Items are shown in this order, whatever their ids.
        this.order[this.count++] = id;
        this.kinds[id] = kind;
        this.texts[id] = text;
        this.itemImages[id] = images;
        this.styles[id] = style;
        // The first selectable item added becomes the default selection.
        if (this.selected < 0 && kind != TEXT) {
            this.selected = id;
        }
    }

    /** menuKind; 4 and 5 are popups drawn with a border. */
    final void setMode(int mode) {
        this.menuKind = mode;
        relayout();
    }

    final void setCommands(BitmapFont titleFont, BitmapFont itemFont, BitmapFont commandFont) {
        this.fonts[0] = titleFont;
        this.fonts[1] = itemFont;
        this.fonts[2] = commandFont;
        relayout();
    }

    /** Lays the page out in width x height; fit shrinks the height to the content. */
    final void layout(int width, int height, boolean fit) {
        this.layoutWidth = width;
        this.layoutHeight = height;
        this.fit = fit;
        // A released Form keeps its size but lays nothing out.
        if (this.texts == null) {
            return;
        }
        // Border is set by style bit 1 or by menu kinds 4 and 5.
        this.hasBorder = (this.style & 2) != 0 || this.menuKind == 4 || this.menuKind == 5;
        int border = this.hasBorder ? BORDER << 1 : 0;
        int inner = width - border;
        this.maxHeight = inner;
        // Width left for text once the 4 px margins on each side are taken off; title and item
        // lines wrap to it.
        this.totalHeight = inner - (MARGIN << 1);
        this.itemGap = GAP;

        // title: image, label item, then text lines
        BitmapFont titleFont = font(0);
        this.titleLines = wrap(this.title, titleFont, this.totalHeight);
        // measure gives the widest line before wrapping, so padTop can exceed the width the
        // wrapped title really uses.
        int titleWidth = this.title != null ? measure(this.title, titleFont) : 0;
        int h = this.titleLines.length * titleFont.getHeight();
        if (this.titleImage != null) {
            titleWidth = Math.max(titleWidth, this.titleImage.getWidth());
            h += this.titleImage.getHeight() + GAP;
        }
        if (this.labelItem != null) {
            titleWidth = Math.max(titleWidth, this.labelItem.getWidth());
            h += this.labelItem.getHeight() + GAP;
        }
        // With no title at all, hasSubtitle still reserves one line of the title font.
        if (h == 0 && this.hasSubtitle) {
            h = titleFont.getHeight();
        }
        // Example: two lines of a 12 px font and no image give h 24, titleHeight 28 with padding,
        // and padTop the widest title line plus 8.
        this.titleHeight = h > 0 ? h + (PAD << 1) : 0;
        this.padTop = h > 0 ? titleWidth + (MARGIN << 1) : 0;

        // soft keys
        BitmapFont keyFont = font(2);
        this.keysShown = this.softkeyActions[0] != 0 || this.softkeyActions[1] != 0;
        this.keysHeight = this.keysShown ? keyFont.getHeight() + (PAD << 1) : 0;
        // Both labels side by side plus four margins; padBottom is only what this needs beyond
        // padTop, e.g. keys 100 wide and padTop 80 give 20.
        int keysWidth = this.keysShown ? keyFont.stringWidth(label(0)) + keyFont.stringWidth(label(1)) + MARGIN * 4 : 0;
        this.padBottom = Math.max(0, keysWidth - this.padTop);

        // items
        int listY = 0;
        int first = -1;
        this.layoutMode = 0;
        for (int i = 0; i < this.count; ++i) {
            int id = this.order[i];
            // Each row is its content plus 2 px of padding above and below.
            int rowHeight = layoutItem(id) + (PAD << 1);
            int k = id << 2;
            int w = this.itemBounds[k + 2];
            // A style of 0 or less counts as 1, which has neither bit 4 nor bit 8 and so centres
            // the row.
            int align = this.styles[id] <= 0 ? 1 : this.styles[id];
            // Left, right or centred in the inner width: with inner 120 and w 60, bit 4 gives 4,
            // bit 8 gives 56, otherwise (120 - 60) >> 1 = 30.
            this.itemBounds[k] = (align & 4) != 0 ? MARGIN : (align & 8) != 0 ? inner - MARGIN - w : inner - w >> 1;
            this.itemBounds[k + 1] = listY;
            this.itemBounds[k + 3] = rowHeight;
            // layoutMode turns to 1 as soon as any row height differs from the first row's.
            if (first < 0) {
                first = rowHeight;
            } else if (rowHeight != first) {
                this.layoutMode = 1;
            }
            // A gap follows every row, so listY ends one gap past the last row.
            listY += rowHeight + GAP;
        }
        // On a page with no items first stays -1, and the max keeps rowSpan at 1.
        this.rowSpan = Math.max(1, first + GAP);
        this.limitHeight = listY;

        // Height is capped at 65536 before the border, title and soft-key bar are taken off.
        int available = Math.min(height, 1 << 16) - border - this.titleHeight - this.keysHeight;
        // The real list height drops the gap after the last row.
        int listHeight = Math.max(0, listY - GAP);
        // With fit the viewport shrinks to the list (including the final gap) when it is shorter
        // than the room.
        this.visibleHeight = Math.max(0, fit ? Math.min(available, listY) : available);
        this.scrollable = listHeight > this.visibleHeight;
        // Centring only applies when the whole list fits; example viewport 100 and list 60 give an
        // offset of 20.
        this.listOffset = (this.style & 1) != 0 && !this.scrollable ? this.visibleHeight - listHeight >> 1 : 0;
        this.contentHeight = this.titleHeight + this.visibleHeight + this.keysHeight;
        this.width = width;
        this.height = this.contentHeight + border;
        // A smaller list after relayout could leave scroll past its end, so it is clamped before
        // the selection is brought into view.
        this.scroll = Math.max(0, Math.min(this.scroll, maxScroll()));
        showSelected();
    }

    /** Sets the lines of item id and its natural width; returns its content height. */
    private int layoutItem(int id) {
        BitmapFont f = font(1);
        int fontHeight = f.getHeight();
        int imageWidth = 0, imageHeight = 0;
        Image[] images = this.itemImages[id];
        if (this.textItems[id] != null) {
            imageWidth = this.textItems[id].getWidth();
            imageHeight = this.textItems[id].getHeight();
        } else if (images != null) {
            for (int i = 0; i < images.length; ++i) {
                if (images[i] != null) {
                    imageWidth = Math.max(imageWidth, images[i].getWidth());
                    imageHeight = Math.max(imageHeight, images[i].getHeight());
                }
            }
        }
        // An Item set for this id replaces the text, so only its own size counts.
        String text = this.textItems[id] != null ? null : this.texts[id];
        int w = imageWidth;
        int h = imageHeight;
        if (this.kinds[id] == RANGE || this.kinds[id] == LIST) {
            // "< label: value >" on one line
            String head = text != null ? text + ": " : "";
            // Value rows keep a single line, the label and ": ", drawn between the arrows.
            this.lines[id] = new String[] {head};
            int valueHeight = fontHeight;
            if (this.icons[id] != null) {
                valueHeight = Math.max(valueHeight, this.icons[id].getHeight());
            }
            Image[] valueImages = this.valueImages[id];
            for (int i = 0; valueImages != null && i < valueImages.length; ++i) {
                if (valueImages[i] != null) {
                    valueHeight = Math.max(valueHeight, valueImages[i].getHeight());
                }
            }
            // A LIST with neither value strings nor value images takes its last value from the
            // number of sheets its icon has.
            if (this.kinds[id] == LIST && this.values[id] == null && valueImages == null && this.icons[id] != null) {
                this.high[id] = this.icons[id].sheets.length - 1;
            }
            // a range is widest at one of its ends
            for (int i = this.low[id]; i <= this.high[id]; i += this.kinds[id] == RANGE ? Math.max(1, this.high[id] - i) : 1) {
                // widths[id] is never reset here, so it keeps the largest value width seen over
                // all layouts.
                this.widths[id] = Math.max(this.widths[id], valueWidth(id, i));
            }
            // Natural width is image, label, widest value and two "< " widths for the arrows.
            w += f.stringWidth(head) + this.widths[id] + (f.stringWidth("< ") << 1);
            h = Math.max(h, valueHeight);
        } else {
            // Text wraps in what is left of the row once the image and its gap are taken off.
            int room = this.totalHeight - (imageWidth > 0 ? imageWidth + GAP : 0);
            this.lines[id] = wrap(text, f, room);
            int textWidth = 0;
            for (int i = 0; i < this.lines[id].length; ++i) {
                textWidth = Math.max(textWidth, f.stringWidth(this.lines[id][i]));
            }
            if (textWidth > 0 && imageWidth > 0) {
                w += GAP;
            }
            w += textWidth;
            h = Math.max(h, this.lines[id].length * fontHeight);
        }
        // Only the width slot is set here; layout fills in x, y and height.
        this.itemBounds[(id << 2) + 2] = w;
        return h;
    }

    private int valueWidth(int id, int value) {
        if (this.kinds[id] == RANGE) {
            // A 0..1 range is drawn as a square box one font height wide, not as a number.
            return this.low[id] == 0 && this.high[id] == 1 ? font(1).getHeight() : font(1).stringWidth(Integer.toString(value));
        }
        if (this.valueImages[id] != null && value < this.valueImages[id].length && this.valueImages[id][value] != null) {
            return this.valueImages[id][value].getWidth();
        }
        if (this.values[id] != null && value < this.values[id].length && this.values[id][value] != null) {
            return font(1).stringWidth(this.values[id][value]);
        }
        return 0;
    }

    final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.drawX = x;
        this.drawY = y;
        // Keeps the fit chosen by the previous layout.
        layout(width, height, this.fit);
    }

    /** Selects item index, or the first selectable item when it can't be selected. */
    final void setSelection(int index) {
        if (this.kinds == null) {
            return;
        }
        this.selected = -1;
        for (int i = 0; i < this.count; ++i) {
            int id = this.order[i];
            // An id equal to index wins over the first selectable item: order [3, 5, 7] with 3
            // TEXT and index 7 picks 5 first, then 7; an index that is TEXT or absent leaves the
            // first selectable item.
            if (this.kinds[id] != TEXT && (id == index || this.selected < 0)) {
                this.selected = id;
            }
        }
        showSelected();
    }

    /** The page becomes current: restart its clock, scroll and input. */
    final void activate() {
        this.time = 0;
        this.pending = null;
        this.scroll = 0;
        this.pressItem = -1;
        this.pressKey = -1;
        // the page's own soft keys replace the game's
        Platform.clearCommands();
        showSelected();
    }

    final void paint(Graphics g) {
        paintAt(g, this.x, this.y);
    }

    /** Paints the page with its top-left at x, y. */
    final void paintAt(Graphics g, int x, int y) {
        if (this.texts == null || this.width == 0) {
            return;
        }
        // Soft keys set after the last layout would change whether the bar exists, so the page is
        // laid out again first.
        if (this.keysShown != (this.softkeyActions[0] != 0 || this.softkeyActions[1] != 0)) {
            relayout();
        }
        this.drawX = x;
        this.drawY = y;
        // The clip is saved so it can be put back after the list is clipped to its viewport.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        int b = this.hasBorder ? BORDER : 0;
        int left = x + b;
        int top = y + b;
        int inner = this.maxHeight;
        if (this.hasBorder) {
            g.setColor(BAR);
            // The whole page is filled with the bar colour, then the content area with the panel
            // colour, leaving a 4 px frame.
            g.fillRect(x, y, this.width, this.height);
            g.setColor(PANEL);
            g.fillRect(left, top, inner, this.contentHeight);
        }

        if (this.titleHeight > 0) {
            g.setColor(BAR);
            g.fillRect(left, top, inner, this.titleHeight);
            int ty = top + PAD;
            if (this.titleImage != null) {
                g.drawImage(this.titleImage, left + (inner >> 1), ty, Graphics.TOP | Graphics.HCENTER);
                ty += this.titleImage.getHeight() + GAP;
            }
            if (this.labelItem != null) {
                this.labelItem.paint(g, left + (inner - this.labelItem.getWidth() >> 1), ty, 0, this.time);
                ty += this.labelItem.getHeight() + GAP;
            }
            drawLines(g, font(0), this.titleLines, left + MARGIN, ty, this.totalHeight, this.titleStyle);
        }

        int viewTop = top + this.titleHeight;
        // Rows scrolled partly out of the viewport are cut at its edges.
        g.clipRect(left, viewTop, inner, this.visibleHeight);
        for (int i = 0; i < this.count; ++i) {
            int id = this.order[i];
            int k = id << 2;
            // A row's y on screen is its list y, moved down by the centring offset and up by the
            // scroll.
            int rowY = viewTop + this.listOffset + this.itemBounds[k + 1] - this.scroll;
            int rowHeight = this.itemBounds[k + 3];
            // Rows wholly above or below the viewport are not painted.
            if (rowY + rowHeight > viewTop && rowY < viewTop + this.visibleHeight) {
                paintItem(g, id, left, rowY, rowHeight);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);

        if (this.scrollable) {
            int track = this.visibleHeight;
            // The thumb is as much of the track as the viewport is of the list, at least 4 px:
            // viewport 100 and list 400 give 25; at the largest scroll its top reaches track minus
            // thumb.
            int thumb = Math.max(4, track * track / Math.max(1, this.limitHeight - GAP));
            g.setColor(BAR);
            g.fillRect(left + inner - 3, viewTop + (track - thumb) * this.scroll / Math.max(1, maxScroll()), 2, thumb);
        }

        if (this.keysHeight > 0) {
            int ky = viewTop + this.visibleHeight;
            g.setColor(BAR);
            g.fillRect(left, ky, inner, this.keysHeight);
            BitmapFont f = font(2);
            f.drawString(g, label(0), left + MARGIN, ky + PAD, Graphics.TOP | Graphics.LEFT);
            f.drawString(g, label(1), left + inner - MARGIN, ky + PAD, Graphics.TOP | Graphics.RIGHT);
        }
    }

    private void paintItem(Graphics g, int id, int left, int rowY, int rowHeight) {
        int k = id << 2;
        boolean isSelected = id == this.selected;
        int frame = -1;
        if (this.frameDelays != null && this.frameDelays[id] != null) {
            frame = frameAt(this.frameDelays[id], this.time);
        }
        // The selected row is filled white; an animated row is tinted in the bar colour on its odd
        // frames.
        if (isSelected || frame > 0 && (frame & 1) == 1) {
            g.setColor(isSelected ? HIGHLIGHT : BAR);
            g.fillRect(left + PAD, rowY, this.maxHeight - (PAD << 1), rowHeight);
        }
        BitmapFont f = font(1);
        int cx = left + this.itemBounds[k];
        int w = this.itemBounds[k + 2];
        int mid = rowY + (rowHeight >> 1);

        Image[] images = this.itemImages[id];
        if (this.textItems[id] != null) {
            Item item = this.textItems[id];
            item.paint(g, cx, mid - (item.getHeight() >> 1), isSelected ? 1 : 0, this.time);
            cx += item.getWidth() + GAP;
        } else if (images != null && images.length > 0) {
            // An animation frame picks the image by cycling through them; otherwise a selected
            // item with two or more images shows its second.
            int n = frame >= 0 ? frame % images.length : isSelected && images.length > 1 ? 1 : 0;
            if (images[n] != null) {
                g.drawImage(images[n], cx, mid, Graphics.LEFT | Graphics.VCENTER);
                cx += images[n].getWidth() + GAP;
            }
        }

        String[] text = this.lines[id];
        if (this.kinds[id] != RANGE && this.kinds[id] != LIST) {
            // The text block gets the part of the item's natural width left after its image.
            drawLines(g, f, text, cx, mid - (text.length * f.getHeight() >> 1), left + this.itemBounds[k] + w - cx, this.styles[id] <= 0 ? 1 : this.styles[id]);
            return;
        }
        // "< label: value >"
        int arrow = f.stringWidth("< ");
        // The arrows show only on the selected row, though their room is always reserved.
        if (isSelected) {
            f.drawString(g, "<", cx, mid - (f.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            f.drawString(g, ">", left + this.itemBounds[k] + w, mid - (f.getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
        }
        cx += arrow;
        f.drawString(g, text[0], cx, mid - (f.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        cx += f.stringWidth(text[0]);
        int value = this.optionValues[id];
        // Values are centred in a column as wide as the item's widest value.
        int vx = cx + (this.widths[id] >> 1);
        Image[] valueImages = this.valueImages[id];
        if (this.kinds[id] == RANGE) {
            if (this.low[id] == 0 && this.high[id] == 1) {
                int box = f.getHeight() - 4;
                g.setColor(0);
                g.drawRect(vx - (box >> 1), mid - (box >> 1), box, box);
                // The box is filled only for value 1.
                if (value == 1) {
                    g.fillRect(vx - (box >> 1) + 2, mid - (box >> 1) + 2, box - 3, box - 3);
                }
            } else {
                f.drawString(g, Integer.toString(value), vx, mid - (f.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            }
        } else if (valueImages != null && value < valueImages.length && valueImages[value] != null) {
            g.drawImage(valueImages[value], vx, mid, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.icons[id] != null) {
            Item icon = this.icons[id];
            icon.paint(g, vx - (icon.getWidth() >> 1), mid - (icon.getHeight() >> 1), value, this.time);
        } else if (this.values[id] != null && value < this.values[id].length && this.values[id][value] != null) {
            f.drawString(g, this.values[id][value], vx, mid - (f.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Draws lines from x, y in a block width wide, each aligned by style (4 left, 8 right, else centred). */
    private static void drawLines(Graphics g, BitmapFont f, String[] lines, int x, int y, int width, int style) {
        for (int i = 0; i < lines.length; ++i) {
            int w = f.stringWidth(lines[i]);
            // Centred lines sit at (width - w) >> 1 from x, as >> binds after the subtraction.
            int lx = (style & 4) != 0 ? x : (style & 8) != 0 ? x + width - w : x + (width - w >> 1);
            f.drawString(g, lines[i], lx, y, Graphics.TOP | Graphics.LEFT);
            y += f.getHeight();
        }
    }

    /** The frame of a cycle of delays (ms) at time. */
    private static int frameAt(int[] delays, int time) {
        int total = 0;
        for (int i = 0; i < delays.length; ++i) {
            total += delays[i];
        }
        // Delays that add up to zero or less would make the modulo divide by zero, so frame 0 is
        // used.
        if (total <= 0) {
            return 0;
        }
        time %= total;
        int i = 0;
        // Example delays {100, 50}: time 230 wraps to 80 and gives frame 0; time 120 stays 120,
        // passes the first 100 and gives frame 1.
        while (time >= delays[i]) {
            time -= delays[i++];
        }
        return i;
    }

    final void handleEvent(int keyCode, int type) {
        if (this.texts == null) {
            return;
        }
        if (type >= 4) {
            // Pointer events pack x in the high 16 bits and y in the low 16.
            pointer(keyCode >> 16, keyCode & 0xFFFF, type);
            return;
        }
        if (type == 3) {
            // Only a command that belongs to one of the two soft keys is queued; 0 is never
            // queued.
            if (keyCode != 0 && (keyCode == this.softkeyActions[0] || keyCode == this.softkeyActions[1])) {
                this.pending = new int[] {1, keyCode};
            }
            return;
        }
        // Key releases do nothing; presses and repeats act.
        if (type == 1) {
            return;
        }
        int side = Platform.softKey(keyCode);
        if (side >= 0) {
            // A soft key is handled as its own command, so both input paths give the same {1,
            // command id}.
            handleEvent(this.softkeyActions[side], 3);
            return;
        }
        switch (Platform.mapKey(keyCode)) {
            case 50:
                // 50 and 56 move the selection back and forward, 52 and 54 step the value down and
                // up without wrapping, and 53 fires.
                move(-1);
                break;
            case 56:
                move(1);
                break;
            case 52:
                change(-1, false);
                break;
            case 54:
                change(1, false);
                break;
            case 53:
                // Firing happens only on the first press, while moving and value steps also act on
                // repeats.
                if (type == 0) {
                    fire();
                }
                break;
            default:
                break;
        }
    }

    /** Next selectable item in direction dir (wrapping when circular); scrolls a text page. */
    private void move(int dir) {
        int at = -1;
        for (int i = 0; i < this.count; ++i) {
            if (this.order[i] == this.selected) {
                at = i;
            }
        }
        // With nothing selected the arrows scroll the page by one line of the item font, within
        // its range.
        if (at < 0) {
            this.scroll = Math.max(0, Math.min(this.scroll + dir * font(1).getHeight(), maxScroll()));
            return;
        }
        // At most count - 1 steps are tried, so the current item is never picked again; without
        // circular the search stops at either end and the selection stays.
        for (int step = 1; step < this.count; ++step) {
            int i = at + dir * step;
            if (!this.circular && (i < 0 || i >= this.count)) {
                break;
            }
            // The double modulo wraps negative indexes: at 0 going back with 5 items gives (-1 % 5
            // + 5) % 5 = 4.
            int id = this.order[(i % this.count + this.count) % this.count];
            if (this.kinds[id] != TEXT) {
                this.selected = id;
                break;
            }
        }
        showSelected();
    }

    /** Steps the selected item's value by d, kept in its range (wrapped when wrap). */
    private void change(int d, boolean wrap) {
        int id = this.selected;
        if (id < 0 || (this.kinds[id] != RANGE && this.kinds[id] != LIST)) {
            return;
        }
        int value = this.optionValues[id] + d;
        // Past either end the value stays at that end, or with wrap goes round: low 0, high 2,
        // value 2 and d 1 give 0 with wrap, else 2 and no command.
        if (value > this.high[id]) {
            value = wrap ? this.low[id] : this.high[id];
        } else if (value < this.low[id]) {
            value = wrap ? this.high[id] : this.low[id];
        }
        if (value != this.optionValues[id]) {
            // the page's action for this item applies the new value
            this.pending = new int[] {0, id};
        }
        this.optionValues[id] = value;
    }

    private void fire() {
        // Firing with nothing selected sends the left soft key's command, if it has one.
        if (this.selected < 0) {
            if (this.softkeyActions[0] != 0) {
                this.pending = new int[] {1, this.softkeyActions[0]};
            }
        } else if (this.kinds[this.selected] == PLAIN) {
            this.pending = new int[] {0, this.selected};
        } else {
            // Selected items here are RANGE or LIST, so firing steps the value up and wraps past
            // the top.
            change(1, true);
        }
    }

    private void pointer(int px, int py, int type) {
        int b = this.hasBorder ? BORDER : 0;
        // Touch positions are made relative to the inside of the border, then y to the top of the
        // list viewport.
        int lx = px - this.drawX - b;
        int ly = py - this.drawY - b - this.titleHeight;
        boolean inside = lx >= 0 && lx < this.maxHeight;
        int key = -1;
        if (inside && ly >= this.visibleHeight && ly < this.visibleHeight + this.keysHeight) {
            // The soft-key bar is split in half: the left half is key 0, the right half key 1.
            key = lx < this.maxHeight >> 1 ? 0 : 1;
        }
        int hit = -1;
        if (inside && ly >= 0 && ly < this.visibleHeight) {
            // Viewport y is turned back into list y by adding the scroll and taking off the
            // centring offset.
            int listY = ly + this.scroll - this.listOffset;
            for (int i = 0; i < this.count; ++i) {
                int k = this.order[i] << 2;
                if (listY >= this.itemBounds[k + 1] && listY < this.itemBounds[k + 1] + this.itemBounds[k + 3]) {
                    hit = this.order[i];
                }
            }
        }
        if (type == 4) {
            this.pressKey = key;
            this.pressItem = hit;
            this.pressY = this.lastY = py;
            this.dragged = false;
            // Pressing a selectable row selects it at once, before the release decides whether it
            // fires.
            if (hit >= 0 && this.kinds[hit] != TEXT) {
                this.selected = hit;
            }
        } else if (type == 6) {
            // A move of more than 4 px from the press point makes the release a drag instead of a
            // tap.
            if (Math.abs(py - this.pressY) > 4) {
                this.dragged = true;
            }
            // The list follows the finger: moving up by 10 px raises scroll by 10, within 0 and
            // maxScroll.
            this.scroll = Math.max(0, Math.min(this.scroll + this.lastY - py, maxScroll()));
            this.lastY = py;
        } else {
            // A soft key acts only when the press and the release land on the same key.
            if (key >= 0 && key == this.pressKey && this.softkeyActions[key] != 0) {
                this.pending = new int[] {1, this.softkeyActions[key]};
            } else if (hit >= 0 && hit == this.pressItem && !this.dragged && this.kinds[hit] != TEXT) {
                // a value row: left third lowers, right third raises, middle steps on
                int offsetX = lx - this.itemBounds[hit << 2];
                int w = this.itemBounds[(hit << 2) + 2];
                if (this.kinds[hit] != PLAIN && offsetX < w / 3) {
                    change(-1, false);
                } else if (this.kinds[hit] != PLAIN && offsetX > w * 2 / 3) {
                    change(1, false);
                } else {
                    fire();
                }
            }
            this.pressKey = -1;
            this.pressItem = -1;
        }
    }

    /** The command the last event produced, {0, item id} or {1, command id}, or null; advances the clock by dt. */
    final int[] pollCommand(int dt) {
        // Each poll advances the animation clock, even when no command is waiting.
        this.time += dt;
        int[] command = this.pending;
        this.pending = null;
        return command;
    }

    final void release() {
        // texts becoming null is what makes layout, paintAt and handleEvent return early; init
        // must run again before the Form is reused.
        this.texts = null;
        this.lines = null;
        this.values = null;
        this.valueImages = null;
        this.itemImages = null;
        this.textItems = null;
        this.icons = null;
        this.labelItem = null;
        this.titleImage = null;
        this.frameDelays = null;
        this.pending = null;
        this.itemCount = 0;
        this.count = 0;
        this.selected = -1;
    }

    private void relayout() {
        if (this.layoutWidth > 0) {
            layout(this.layoutWidth, this.layoutHeight, this.fit);
        }
    }

    private int maxScroll() {
        // The list height without its final gap, less the viewport: a list of 400 in a viewport of
        // 100 can scroll by 300.
        return Math.max(0, this.limitHeight - GAP - this.visibleHeight);
    }

    /** Scrolls so that the selected row is in view. */
    private void showSelected() {
        // A width of 0 means the page has not been laid out yet, so its bounds are not ready.
        if (this.selected < 0 || this.itemBounds == null || this.width == 0) {
            return;
        }
        int k = this.selected << 2;
        int top = this.itemBounds[k + 1];
        int bottom = top + this.itemBounds[k + 3];
        // The list scrolls up to show a row above the view, or down just enough for its bottom to
        // show.
        if (top < this.scroll) {
            this.scroll = top;
        } else if (bottom > this.scroll + this.visibleHeight) {
            this.scroll = bottom - this.visibleHeight;
        }
        this.scroll = Math.max(0, Math.min(this.scroll, maxScroll()));
    }

    /** The label of soft key 0 (left) or 1 (right); "" when none. */
    private String label(int key) {
        return this.softkeyActions[key] != 0 ? Platform.commandLabel(this.softkeyActions[key]) : "";
    }

    /** Font 0 title, 1 items, 2 soft keys: the one set, or a system font. */
    private BitmapFont font(int k) {
        if (this.fonts[k] != null) {
            return this.fonts[k];
        }
        if (defaults == null) {
            defaults = new BitmapFont[3];
            try {
                // Font.getFont(face, style, size) with system face: bold medium for the title,
                // plain medium for items, bold small for the soft keys.
                defaults[0] = new BitmapFont(null, null, Font.getFont(0, 1, 0), 0xFFFFFF, -1);
                defaults[1] = new BitmapFont(null, null, Font.getFont(0, 0, 0), 0, -1);
                defaults[2] = new BitmapFont(null, null, Font.getFont(0, 1, 8), 0xFFFFFF, -1);
            } catch (IOException e) {
            }
        }
        return defaults[k];
    }

    /** The widest of text's lines split at "\n" (backslash n) or a newline. */
    private static int measure(String text, BitmapFont f) {
        int widest = 0;
        int start = 0;
        // i runs one past the end, where breakAt reports a break, so the last line is measured
        // too.
        for (int i = 0; i <= text.length(); ++i) {
            int skip = breakAt(text, i);
            if (skip > 0) {
                widest = Math.max(widest, f.stringWidth(text.substring(start, i)));
                start = i + skip;
                // Adding skip - 1 and the loop's ++i steps past the whole break, so the n of a
                // backslash n is not measured.
                i += skip - 1;
            }
        }
        return widest;
    }

    /** Length of the line break at i: 2 for backslash n, 1 for a newline or the end, else 0. */
    private static int breakAt(String text, int i) {
        if (i >= text.length()) {
            return 1;
        }
        char c = text.charAt(i);
        // A backslash followed by the letter n breaks the line as well as a real newline.
        if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
            return 2;
        }
        return c == '\n' ? 1 : 0;
    }

    /** Splits text at its line breaks and wraps each line to width, at spaces where it can. */
    static String[] wrap(String text, BitmapFont f, int width) {
        Vector out = new Vector();
        // Null text yields no lines; an empty line between two breaks still adds one empty entry.
        if (text != null) {
            int start = 0;
            for (int i = 0; i <= text.length(); ++i) {
                int skip = breakAt(text, i);
                if (skip > 0) {
                    wrapLine(text.substring(start, i), f, width, out);
                    start = i + skip;
                    i += skip - 1;
                }
            }
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    private static void wrapLine(String line, BitmapFont f, int width, Vector out) {
        int start = 0;
        int n = line.length();
        // The do-while always adds at least one line, even for an empty string.
        do {
            int end = start;
            int space = -1;
            int w = 0;
            while (end < n) {
                char c = line.charAt(end);
                int cw = f.charWidth(c);
                // A line always takes at least one character, even one wider than width, so the
                // loop always moves on.
                if (w + cw > width && end > start) {
                    break;
                }
                if (c == ' ') {
                    space = end;
                }
                w += cw;
                ++end;
            }
            // When the line overflowed and has a space after its start, it ends at that space:
            // with room for four equal characters, "ab cde" splits into "ab" and "cde".
            if (end < n && space > start) {
                end = space;
            }
            out.addElement(line.substring(start, end).trim());
            start = end;
            // Spaces at the break are skipped so the next line does not begin with them.
            while (start < n && line.charAt(start) == ' ') {
                ++start;
            }
        } while (start < n);
    }
}
