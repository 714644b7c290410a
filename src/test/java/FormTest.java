/*
 * Builds Form pages from a small in-memory BitmapFont and drives them through handleEvent, then
 * checks selection, option values, scrolling, line wrapping and the commands that pollCommand
 * hands back. Event type 0 carries a key code, 3 a soft-key code, and 4 and 5 a pointer press and
 * release packed as x << 16 | y. Each fired item or soft key is read back as a pair, {0, item id}
 * or {1, soft-key action}.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FormTest {
    // printable ASCII, 6 px wide, 10 px high
    static BitmapFont font() throws Exception {
        // Header first, then the first character (space) and 95 glyph records, each ending in the
        // same width 6, height 10 and a final byte of 8, so every printable character measures the
        // same.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(95);
        out.writeByte(0);
        out.writeByte(8);
        out.writeByte(2);
        out.writeByte(95);
        out.writeChar(' ');
        for (int i = 0; i < 95; i++) {
            out.writeByte(0);
            out.writeShort(0);
            out.writeByte(6);
            out.writeByte(10);
            out.writeByte(8);
        }
        return new BitmapFont(new Image(), new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null, 0, -1);
    }

    /**
     * The same font serves all three command slots, so soft-key labels and items measure alike.
     */
    static Form page(int slots) throws Exception {
        Form form = new Form();
        form.init(1, slots, 0);
        BitmapFont f = font();
        form.setCommands(f, f, f);
        return form;
    }

    static Form menu(int n, boolean circular, int height) throws Exception {
        Form form = page(n);
        form.circular = circular;
        for (int i = 0; i < n; i++) {
            form.addItem(i, 0, "Item " + i, null, 0);
        }
        form.setBounds(0, 0, 120, height);
        form.activate();
        return form;
    }

    static void key(Form form, int key) {
        form.handleEvent(key, 0);
    }

    @Test
    public void selectionMovesStopsAtEndsAndWrapsWhenCircular() throws Exception {
        // Three presses of 56 from item 0 on a three-item list stop at the last item, 2, instead
        // of wrapping.
        Form form = menu(3, false, 200);
        key(form, 56);
        key(form, 56);
        key(form, 56);
        assertEquals(2, form.selected);
        key(form, 50);
        assertEquals(1, form.selected);
        // Circular: 50 from item 0 wraps to 2, and 56 from 2 wraps back to 0.
        form = menu(3, true, 200);
        key(form, 50);
        assertEquals(2, form.selected);
        key(form, 56);
        assertEquals(0, form.selected);
    }

    @Test
    public void textItemsAreSkipped() throws Exception {
        Form form = page(3);
        form.addItem(0, 0, "a", null, 0);
        // Kind 1 adds a text item, which selection passes over: 56 goes from 0 straight to 2, and
        // selecting it lands on item 0.
        form.addItem(1, 1, "text", null, 0);
        form.addItem(2, 0, "b", null, 0);
        form.setBounds(0, 0, 120, 200);
        key(form, 56);
        assertEquals(2, form.selected);
        form.setSelection(1);
        assertEquals(0, form.selected);
    }

    @Test
    public void leftRightChangeValueWithinRange() throws Exception {
        Form form = page(2);
        // A ranged item starting at 1 with maximum 3; the four presses of 54 stop at 3.
        form.addItem(0, "Volume", null, 1, 3, 0);
        form.addItem(1, "Sound", null, new String[] {"Off", "On"}, null, 0);
        form.setBounds(0, 0, 120, 200);
        assertEquals(1, form.optionValues[0]);
        for (int i = 0; i < 4; i++) {
            key(form, 54);
        }
        assertEquals(3, form.optionValues[0]);
        key(form, 52);
        assertEquals(2, form.optionValues[0]);
        // Moves to Sound; 52 lowers it to 0 and fire raises it to 1, and that press is also
        // reported as a command for item 1.
        key(form, 56);
        key(form, 52);
        assertEquals(0, form.optionValues[1]);
        key(form, 53);
        assertEquals(1, form.optionValues[1]);
        assertArrayEquals(new int[] {0, 1}, form.pollCommand(20));
    }

    @Test
    public void fireReturnsItemIdAndSoftKeysTheirCommands() throws Exception {
        Form form = menu(3, false, 200);
        form.softkeyActions[0] = 34;
        form.softkeyActions[1] = 5;
        key(form, 56);
        key(form, 53);
        assertArrayEquals(new int[] {0, 1}, form.pollCommand(20));
        // One fire yields one command; a second poll finds nothing.
        assertNull(form.pollCommand(20));
        // Soft-key event 5 gives {1, 5}, the action set in slot 1; event 7 gives no command.
        form.handleEvent(5, 3);
        assertArrayEquals(new int[] {1, 5}, form.pollCommand(20));
        form.handleEvent(7, 3);
        assertNull(form.pollCommand(20));

        Form text = page(2);
        text.addItem(1, 1, "Trial", null, 0);
        text.softkeyActions[0] = 24;
        // With only a text item on the page, fire falls through to soft key 0's action, 24.
        text.layout(120, 200, false);
        key(text, 53);
        assertArrayEquals(new int[] {1, 24}, text.pollCommand(20));
    }

    @Test
    public void pointerTapFiresItemAndSoftKey() throws Exception {
        Form form = menu(3, false, 200);
        form.softkeyActions[1] = 6;
        form.layout(120, 200, false);
        // Each item takes four ints in itemBounds, top y at offset 1; two pixels below item 2's
        // top hits item 2.
        int y = form.itemBounds[(2 << 2) + 1] + 2;
        form.handleEvent(60 << 16 | y, 4);
        form.handleEvent(60 << 16 | y, 5);
        assertArrayEquals(new int[] {0, 2}, form.pollCommand(20));
        // The bottom-right corner of the 120 by 200 page is soft key 1's area, giving its action
        // 6.
        form.handleEvent(110 << 16 | 195, 4);
        form.handleEvent(110 << 16 | 195, 5);
        assertArrayEquals(new int[] {1, 6}, form.pollCommand(20));
    }

    @Test
    public void scrollingKeepsSelectionVisible() throws Exception {
        // Twenty items do not fit a 100-pixel page, so it scrolls; every step must keep the
        // selected item's top and bottom inside visibleHeight.
        Form form = menu(20, true, 100);
        assertTrue(form.scrollable);
        for (int i = 0; i < 19; i++) {
            key(form, 56);
            int top = form.itemBounds[(form.selected << 2) + 1] - form.scroll;
            assertTrue(top >= 0);
            assertTrue(top + form.itemBounds[(form.selected << 2) + 3] <= form.visibleHeight);
        }
        assertTrue(form.scroll > 0);
        // Wrapping from item 19 back to item 0 also scrolls back to the top.
        key(form, 56);
        assertEquals(0, form.selected);
        assertEquals(0, form.scroll);
    }

    @Test
    public void backslashNSplitsAndLongTextWraps() throws Exception {
        Form form = page(2);
        // The two characters backslash and n in the text split it into lines.
        form.addItem(1, 1, "one\\ntwo", null, 0);
        form.layout(120, 200, false);
        assertArrayEquals(new String[] {"one", "two"}, form.lines[1]);
        // At 6 px a character, 48 px holds 8: "aaa bbb" is 7 characters, and adding " ccc" would
        // need 11.
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, Form.wrap("aaa bbb ccc", font(), 48));
    }

    /**
     * The timeout makes the test fail instead of hanging if wrapping never ends.
     */
    @Test(timeout = 5000)
    public void textBlocksNarrowerThanACharacterWrapEachCharacter() throws Exception {
        Field fonts = ScreenGraphics.class.getDeclaredField("fonts");
        fonts.setAccessible(true);
        // Two copies of the test font are put into ScreenGraphics, so font index 1 exists.
        fonts.set(null, new BitmapFont[] {font(), font()});
        Object[] text = UiUtil.createTextState();
        UiUtil.setFont(text, 1);
        UiUtil.getText(text).append("ab cd");
        // At width 0 no character fits, yet each still gets its own line and the spaces are
        // dropped; text[2] holds the lines.
        UiUtil.wrapText(text, 0);
        assertArrayEquals(new String[] {"a", "b", "c", "d"}, (String[]) text[2]);
    }
}
