/**
 * Supplies static UI helpers drawn through ScreenGraphics, mostly in 13-bit fixed point where 8192
 * is 1.0. A grid state Object[] keeps item counts in slot 0 and a track grid in slot 3, with gaps
 * at even and items at odd track indices. A wrapper adds a viewport layout and an info array, and
 * shifts the grid origin by the scrolled view before hit tests or cell queries. Cursors, easing,
 * clipping, text wrapping, a ring buffer, a hash table and slot bitsets for batched ResourceCache
 * loading share static state. Because of that, pushClip and popClip must pair, and allocBitSets
 * must run before any bitset use.
 */
public final class UiUtil {

    /**
     * Shared scratch for the view rectangle in findIndex, centerView, computeSpan and getRectAt;
     * each of those calls overwrites it, so its contents last only until the next one.
     */
    private static int[] scratchRect = new int[4];

    /**
     * Count of saved clips in clipStack. pushClip raises it and popClip lowers it; pushClipRect
     * and intersectClip also use the row just above the new top as a working rectangle, so nesting
     * must leave that row inside the eight available.
     */
    private static int clipDepth;

    private static int[][] clipStack = new int[4 << 1][4];

    private static int[] savedClip = new int[4];

    public static int[] newRect(int hint) {
        return new int[4];
    }

    /**
     * Starts a countdown of 10; decayAll lowers it by one per call, so isSet stays true through
     * nine decays and turns false on the tenth.
     */
    public static void setCooldown(int[] arr, int idx) {
        arr[idx] = 10;
    }

    public static void decayAll(int[] arr) {
        // Entries already at zero or below are left as they are, so counters never drop under zero
        // through this method.
        for (int i = arr.length; i-- > 0; ) {
            if (arr[i] > 0) {
                arr[i]--;
            }
        }
    }

    public static boolean isSet(int[] arr, int idx) {
        return arr[idx] > 0;
    }

     // region: grid info helpers
    
    public static int[] getInfo(Object[] state) {
        // The info array from initInfo: slot 0 copies the grid state's first count, and slot 1 is
        // the item index that centerView scrolls to and getInfoValue reports.
        return (int[]) state[2];
    }

    public static int[][] getLayers(Object[] state) {
        // The viewport layout from createLayout. Row 0 is the current scroll and row 1 the target
        // scroll, both fixed point; row 2 is the fixed-point scroll range {min x, min y, extent x,
        // extent y}; row 3 is the view rectangle and row 4 the content size, both in pixels.
        return (int[][]) state[1];
    }

    public static int findIndex(Object[] state, int pos) {
        // Maps a vertical screen coordinate to an item index, or -1 when it falls outside the
        // view, on a gap, or past the last track.
        int[][] layers = getLayers(state);
        int[] win = layers[3];
        if (pos < win[1] || pos >= win[1] + win[3]) {
            return -1;
        }
        // Moving the grid origin to the scrolled content position lets findColumn compare pos
        // against on-screen track edges; the origin stays changed afterwards.
        getViewRect(layers, scratchRect);
        setGridOrigin((Object[]) state[0], scratchRect[0], scratchRect[1]);
        int col = findColumn((int[][]) ((Object[]) state[0])[3], 1, pos);
        // Gap tracks sit at even indices, so only odd hits are items; track 5, for example,
        // becomes item 2 after the shift.
        if (col < 0 | col % 2 == 0) {
            return -1;
        }
        return col >> 1;
    }

    public static void centerView(Object[] state) {
        // There is nothing to center when the grid state's first count is zero or less.
        if (((int[]) ((Object[]) state[0])[0])[0] <= 0) {
            return;
        }
        // An origin of 0,0 makes copyBounds return content coordinates, independent of the current
        // scroll.
        setGridOrigin((Object[]) state[0], 0, 0);
        int[] info = getInfo(state);
        copyBounds((Object[]) state[0], scratchRect, info[1]);
        int[][] layers = getLayers(state);
        int centerX = scratchRect[0] + (scratchRect[2] >> 1);
        int centerY = scratchRect[1] + (scratchRect[3] >> 1);
        // Shift binds looser than minus, so this is (center - half view) << 13. An item at y 40
        // with height 31 centers at 55, and a 100-pixel view gives a target y of 5 << 13 = 40960.
        layers[1][0] = centerX - (layers[3][2] >> 1) << 13;
        layers[1][1] = centerY - (layers[3][3] >> 1) << 13;
        // Only the target row changes; scrollTowards must still ease the current row toward it,
        // and clamping keeps the target inside the scroll range.
        clampToRange(layers[1], layers[2]);
    }

    public static Object[] createWrapper(Object[] grid) {
        // Slot 2 stays null until initInfo runs; getInfoValue reports -1 in that case.
        Object[] state = new Object[4];
        state[0] = grid;
        state[1] = createLayout();
        return state;
    }

    public static Object[] initInfo(Object[] state) {
        Object[] gp = (Object[]) state[0];
        // Info starts as {count, 0, 0, 0, 0}, so the first item is the initial selection.
        state[2] = new int[]{((int[]) gp[0])[0], 0, 0, 0, 0};
        return state;
    }

    public static void copyRect(Object[] state, int[] dst) {
        System.arraycopy(getLayers(state)[3], 0, dst, 0, 4);
    }

    public static int getInfoValue(Object[] state) {
        int[] info = (int[]) state[2];
        return info == null ? -1 : info[1];
    }

    /** Copies the rectangle of the cell at (row, col) into dst. */
    public static void computeSpan(Object[] state, int[] dst, int row, int col) {
        // Row and column become odd track indices 2k+1 on axes 1 and 0. Row 2, column 1 reads
        // axis-1 track 5 and axis-0 track 3, offset by the scrolled origin.
        getViewRect(getLayers(state), scratchRect);
        setGridOrigin((Object[]) state[0], scratchRect[0], scratchRect[1]);
        Object[] gp = (Object[]) state[0];
        getCellRect((int[][]) gp[3], dst, (col << 1) + 1, (row << 1) + 1);
    }

    public static void updateBounds(Object[] state, int[] bounds) {
        // Setting the view size first recomputes the scroll range against the old content size and
        // resets both scroll rows to its minimum, so any scroll position is lost here.
        setViewSize(getLayers(state), bounds);
        Object[] gp = (Object[]) state[0];
        int[][] grid = (int[][]) gp[3];
        int[] rowWeights = (int[]) gp[1];
        // Weight arrays are optional, and a null slot keeps that axis's sizes. Row weights share
        // the bounds height on axis 1, and column weights share the width on axis 0.
        if (rowWeights != null) {
            distributeFixed(grid, 1, bounds[3], rowWeights);
        }
        int[] colWeights = (int[]) gp[2];
        if (colWeights != null) {
            distributeFixed(grid, 0, bounds[2], colWeights);
        }
        // Refreshes offsets and totals before they are read as the new content size; sizes raised
        // by clampMin are not counted until this runs.
        recomputePrefix(grid);
        // Passing the new totals recomputes the scroll range a second time, now for the updated
        // content size.
        setTargetSize(getLayers(state), getTotalWidth((Object[]) state[0]),
                getTotalHeight((Object[]) state[0]));
    }

    public static boolean scrollTowards(Object[] state, int step) {
        // Moves the current scroll toward the target by 1/16 of the distance plus step per call;
        // false means it was already there.
        return smoothMove(getLayers(state), 512, step);
    }

    /** Copies the bounds for item i into dst. */
    public static void getRectAt(Object[] state, int[] dst, int i) {
        // Gives item i's full-width row band on screen after scrolling. x and width come from the
        // grid origin and total, while y and height come from axis-1 track 2i+1.
        getViewRect(getLayers(state), scratchRect);
        setGridOrigin((Object[]) state[0], scratchRect[0], scratchRect[1]);
        copyBounds((Object[]) state[0], dst, i);
    }

    // endregion

    // region: delegate helpers — wrappers forwarding to Object[] state

    public static int[][] getGrid(Object[] state) {
        return (int[][]) state[3];
    }

    public static void setGridOrigin(Object[] state, int x, int y) {
        setOrigin((int[][]) state[3], x, y);
    }

    public static int getTotalWidth(Object[] state) {
        return ((int[][]) state[3])[1][2];
    }

    private static int getDepth(Object[] state) {
        // First count of a grid state, which is the number of items along axis 1.
        return ((int[]) state[0])[0];
    }

    private static int getFlags(Object[] state) {
        // Reads the first int of slot 0. For a grid state that is the axis-1 item count; wrapText
        // also applies it to its own word list, where that int is the word count.
        return ((int[]) state[0])[0];
    }
    
    private static void copyBounds(Object[] state, int[] dst, int i) {
        // The rectangle spans the whole grid width. With i = 1 it reads axis-1 track 3, placed at
        // the origin plus that track's prefix offset.
        int[][] grid = (int[][]) state[3];
        int r = (i << 1) + 1;
        dst[0] = grid[1][0];
        dst[1] = grid[1][1] + grid[5][r];
        dst[2] = grid[1][2];
        dst[3] = grid[3][r];
    }

    public static Object[] createState(int cols, int rows) {
        Object[] state = new Object[4];
        // Slot 0 holds {count along axis 1, count along axis 0, gap size, 0}.
        state[0] = new int[]{cols, rows, 0, 0};
        // createGrid's first argument sizes axis 0, so the second count sets axis 0 and the first
        // sets axis 1. Each axis gets 2n+1 tracks: 3 items give gap, item, gap, item, gap, item,
        // gap.
        state[3] = createGrid((rows << 1) + 1, (cols << 1) + 1);
        return state;
    }

    public static void setSize(Object[] state, int row, int height) {
        // Sets the axis-1 size of that item; setCell recomputes offsets and totals immediately.
        setCell((int[][]) state[3], 1, (row << 1) + 1, height);
    }

    public static int getTotalHeight(Object[] state) {
        return ((int[][]) state[3])[1][3];
    }

    public static void setMaxWidth(Object[] state, int v) {
        setCell((int[][]) state[3], 0, 1, v);
    }

    public static void setRowHeights(Object[] state, int v) {
        int n = getDepth(state);
        int[][] grid = (int[][]) state[3];
        // Gives each axis-1 item track a height of 31; setCell recomputes all offsets on every
        // iteration.
        for (int i = n; i-- > 0; ) {
            setCell(grid, 1, (i << 1) + 1, 31);
        }
    }

    public static void setGaps(Object[] state, int defaultSize) {
        ((int[]) state[0])[2] = 5;
        int[][] grid = (int[][]) state[3];
        int n = getDepth(state);
        int m = ((int[]) state[0])[1];
        // Gaps sit at even tracks 0 to 2n, so n items need n+1 gaps per axis, each set to 5
        // pixels.
        for (int i = 0; i <= n; i++) {
            setCell(grid, 1, i << 1, 5);
        }
        for (int i = 0; i <= m; i++) {
            setCell(grid, 0, i << 1, 5);
        }
        recomputePrefix(grid);
    }

    public static void clampMin(Object[] state, int row, int col, int minWidth, int minHeight) {
        int[][] grid = (int[][]) state[3];
        int r = (row << 1) + 1;
        int c = (col << 1) + 1;
        // Only raises sizes and never recomputes offsets or totals, so recomputePrefix must run
        // (as updateBounds does) before positions are relied on.
        if (grid[2][c] < minWidth) {
            grid[2][c] = minWidth;
        }
        if (grid[3][r] < minHeight) {
            grid[3][r] = minHeight;
        }
    }

    // endregion

    // region: ring buffer
    public static int[] createBuffer(int elemWidth) {
        // The header is {head, tail, element width 4, capacity 16}, followed by 16 slots of 4 ints
        // from index 4. One slot always stays empty to tell full from empty, so at most 15
        // elements fit.
        int[] rb = new int[68];
        rb[2] = 4;
        rb[3] = 16;
        return rb;
    }

    public static boolean dequeue(int[] rb, int[] data) {
        // Equal head and tail means the buffer is empty; data is left untouched.
        if (rb[0] == rb[1]) {
            return false;
        }
        System.arraycopy(rb, 4 + rb[0] * rb[2], data, 0, rb[2]);
        rb[0] = (rb[0] + 1) % rb[3];
        return true;
    }

    public static boolean enqueue(int[] rb, int[] data) {
        // The buffer is full when advancing the tail would meet the head; the element is then not
        // stored and false is returned.
        int next = (rb[1] + 1) % rb[3];
        if (rb[0] == next) {
            return false;
        }
        System.arraycopy(data, 0, rb, 4 + rb[1] * rb[2], rb[2]);
        rb[1] = next;
        return true;
    }
    // endregion

    // region: bitset

    private static void clearBits(int[] bs) {
        // Word count is ceil(bits / 32) from the size in slot 0; 158 bits give (157 >> 5) + 1 = 5
        // words, at indices 1 to 5.
        int nw = ((bs[0] - 1) >> 5) + 1;
        for (int i = 1; i <= nw; i++) {
            bs[i] = 0;
        }
    }

    private static int getBit(int[] bs, int i) {
        // Word (i >> 5) + 1 skips the size header and i & 31 picks the bit, so bit 40 is bit 8 of
        // word 2.
        return bs[(i >> 5) + 1] >> (i & 0x1f) & 1;
    }

    private static void setBit(int[] bs, int i) {
        bs[(i >> 5) + 1] |= 1 << (i & 0x1f);
    }

    private static int[] createBitSet(int bits) {
        int[] bs = new int[((bits - 1) >> 5) + 1 + 1];
        bs[0] = bits;
        return bs;
    }
    // endregion

    // region: grid

    public static int findColumn(int[][] grid, int dim, int pos) {
        // Walks axis-1 tracks from the origin y, adding each size until the running edge passes
        // pos. Returns -1 if pos is above the origin (the loop never runs) or beyond the last
        // track. With origin 0 and sizes 5, 31, 5, a pos of 20 returns track 1.
        int col = -1;
        int acc = grid[1][1];
        int n = grid[0][1];
        while (pos >= acc) {
            if (++col >= n) {
                return -1;
            }
            acc += grid[3][col];
        }
        return col;
    }

    public static void setOrigin(int[][] grid, int x, int y) {
        grid[1][0] = x;
        grid[1][1] = y;
    }

    public static int getTotalWidth(int[][] grid) {
        return grid[1][2];
    }

    public static int[][] createGrid(int cols, int rows) {
        // Row 0 holds the track counts per axis, and row 1 holds origin x, y and total width,
        // height. Rows 2 and 3 hold track sizes for axes 0 and 1, and rows 4 and 5 their prefix
        // offsets.
        int[][] grid = new int[6][];
        grid[0] = new int[]{cols, rows};
        grid[1] = new int[4];
        grid[2] = new int[cols];
        grid[3] = new int[rows];
        grid[4] = new int[cols];
        grid[5] = new int[rows];
        return grid;
    }

    public static void recomputePrefix(int[][] grid) {
        for (int d = 0; d < 2; d++) {
            int n = grid[0][d];
            // Each offset is the sum of all earlier sizes, and the total is the last offset plus
            // the last size; sizes 5, 31, 5 give offsets 0, 5, 36 and total 41. Each axis needs at
            // least one track.
            grid[d + 4][0] = 0;
            for (int i = 1; i < n; i++) {
                grid[d + 4][i] = grid[d + 4][i - 1] + grid[d + 2][i - 1];
            }
            grid[1][d + 2] = grid[d + 4][n - 1] + grid[d + 2][n - 1];
        }
    }

    public static void fillAxis(int[][] grid, int axis, int value) {
        int n = grid[0][axis];
        for (int i = 0; i < n; i++) {
            grid[axis + 2][i] = value;
        }
        recomputePrefix(grid);
    }

    public static void setCell(int[][] grid, int axis, int col, int value) {
        // Every single-track change recomputes both axes in a full pass over all tracks.
        grid[axis + 2][col] = value;
        recomputePrefix(grid);
    }

    public static void getCellRect(int[][] grid, int[] dst, int col, int row) {
        // Adds the prefix offsets to the origin, so the result is in the same space as the origin
        // set by setGridOrigin.
        dst[0] = grid[1][0] + grid[4][col];
        dst[1] = grid[1][1] + grid[5][row];
        dst[2] = grid[2][col];
        dst[3] = grid[3][row];
    }

    public static int getTotalHeight(int[][] grid) {
        return grid[1][3];
    }

    public static void setClamped(int[][] grid, int axis, int col, int value, int maxTotal) {
        // Works on axis-1 track col. After the recompute, any excess of the axis-1 total over
        // maxTotal is taken back from that same track: value 50 with total 120 and maxTotal 100
        // leaves 30.
        grid[3][col] = value;
        recomputePrefix(grid);
        int total = grid[1][3];
        if (total > maxTotal) {
            grid[3][col] += (maxTotal - total);
            recomputePrefix(grid);
        }
    }

    public static void distributeSpace(int[][] grid, int axis, int[] weights, int totalSize) {
        int sum = 0;
        // Adds free axis-1 space on top of the current sizes. Positive weights take a proportional
        // share, and zero or negative weights take -weight pixels.
        int n = grid[0][1];
        int totalWeight = 0;
        for (int i = 0; i < n; i++) {
            totalWeight += weights[i];
            sum += grid[3][i];
        }
        int remaining = totalSize - sum;
        // When there is no free space, or the axis is overfull, sizes and offsets stay unchanged.
        if (remaining <= 0) {
            return;
        }
        for (int i = 0; i < n; i++) {
            int alloc;
            if (weights[i] > 0) {
                // Dividing by the weight still unassigned makes later tracks absorb rounding: 100
                // pixels over weights 1, 1, 1 give 33, 33 and 34.
                alloc = remaining * weights[i] / totalWeight;
                totalWeight -= weights[i];
            } else {
                alloc = -weights[i];
            }
            grid[3][i] += alloc;
            remaining -= alloc;
        }
        recomputePrefix(grid);
    }

    public static void setMinimum(int[][] grid, int dim, int value, int minimum, int maxTotal) {
        // Raises axis-1 track 2 to minimum, trimmed to keep the axis total within maxTotal when
        // maxTotal is positive. Current 10, total 90, minimum 30 and maxTotal 100 give 20.
        int cur = grid[3][2];
        if (cur < minimum) {
            int total = grid[1][3];
            if (maxTotal > 0 && total - cur + minimum > maxTotal) {
                minimum = maxTotal - total + cur;
            }
            grid[3][2] = minimum;
            recomputePrefix(grid);
        }
    }

    private static void distributeFixed(int[][] grid, int dim, int totalSize, int[] weights) {
        int n = grid[0][dim];
        int totalWeight = 0;
        for (int i = 0; i < n; i++) {
            // Zero-weight tracks keep their size and are taken out of the space first. The rest is
            // split among positive weights, each taking its share of what is left, so the last
            // weighted track gets the rounding remainder.
            if (weights[i] == 0) {
                totalSize -= grid[dim + 2][i];
            } else {
                totalWeight += weights[i];
            }
        }
        for (int i = 0; i < n; i++) {
            if (weights[i] > 0) {
                // With 100 pixels and weights 1, 1, 1: 100*1/3 = 33, then 67*1/2 = 33, then 34*1/1
                // = 34, exactly filling the space.
                int v = totalSize * weights[i] / totalWeight;
                totalWeight -= weights[i];
                totalSize -= v;
                grid[dim + 2][i] = v;
            }
        }
        recomputePrefix(grid);
    }

    public static void getOriginRect(int[][] grid, int[] dst) {
        System.arraycopy(grid[1], 0, dst, 0, 4);
    }

    // endregion

    // region: hash table
    private static int hashSlot(int[] map, int key) {
        int sh = map[2];
        // There are 2^sh buckets. The key is shifted left by 2 with its low two bits folded into
        // the top before masking, then scaled by the stride past the 4-int header. With sh 3, key
        // 5 gives (20 + 2) & 7 = 6, which is index 34.
        return (((key << 2) + ((key & 3) << (sh - 2))) & ((1 << sh) - 1)) * map[1]
                + 4;
    }

    public static boolean findEntry(int[] map, int key, int[] val) {
        int cap = map.length;
        int step = map[1];
        int h = hashSlot(map, key);
        // Probes linearly by the slot stride and wraps to index 4. An empty key of 0 ends the
        // search, so 0 cannot serve as a real key.
        while (map[h] != key) {
            if (map[h] == 0) {
                return false;
            }
            h += step;
            if (h >= cap) {
                h = 4;
            }
        }
        System.arraycopy(map, h + 1, val, 0, map[0]);
        return true;
    }

    public static int[] createTable(int keyWidth, int capacity) {
        // Sizes the table at 2^(floor(log2(capacity - 1)) + 3) slots of 5 ints. Capacity 10 gives
        // 64 slots and an array of 4 + 320; capacity 1 takes the n == 0 branch and yields 4 slots.
        int n = capacity - 1;
        int l;
        if (n == 0) {
            l = -1;
        } else {
            // integer log2 of (capacity - 1)
            int v = 0;
            // Finds the bit length by testing shifts of 16, 8, 4, 2 and 1; for 9 only the 2- and
            // 1-bit steps apply, giving 3.
            for (int j = 4; j >= 0; j--) {
                if (n >= (1 << (1 << j))) {
                    n >>= (1 << j);
                    v |= 1 << j;
                }
            }
            l = v;
        }
        int sh = l + 3;
        int size = 1 << sh;
        int[] map = new int[4 + size * 5];
        // Header: value width 4, slot stride 5 (key plus values), shift sh, slot count.
        map[0] = 4;
        map[1] = 5;
        map[2] = sh;
        map[3] = size;
        return map;
    }

    public static void insertEntry(int[] map, int key, int[] val) {
        int cap = map.length;
        int step = map[1];
        int h = hashSlot(map, key);
        // Takes the first empty slot on the probe path without checking for an existing key.
        // Inserting a key twice stores two copies, and findEntry returns the one it meets first.
        while (map[h] != 0) {
            h += step;
            if (h >= cap) {
                h = 4;
            }
        }
        map[h] = key;
        System.arraycopy(val, 0, map, h + 1, map[0]);
    }
    // endregion

    // region: scrolling and keys
    public static void scrollBy(int[][] grid, int dy) {
        // Moves the target scroll of a viewport layout by dy pixels in fixed point, then clamps it
        // into the range. The current row is untouched, so smoothMove animates the change.
        grid[1][0] += toFixed(0);
        grid[1][1] += toFixed(dy);
        clampToRange(grid[1], grid[2]);
    }
    
    public static boolean isActionKey(int key) {
        return key == 0 || key == 2;
    }
    // endregion

    // region: viewport
    
    public static int[] getSizes(int[][] grid) {
        // Returns slot 3 itself, so writes to the result go straight into the grid.
        return grid[3];
    }

    public static int[] getViewRect(int[][] grid, int[] dst) {
        // Gives the on-screen content rectangle: view origin minus the current scroll in pixels,
        // sized to the content. fromFixed truncates toward zero, so a scroll of minus half a pixel
        // counts as 0.
        dst[0] = grid[3][0] - fromFixed(grid[0][0]);
        dst[1] = grid[3][1] - fromFixed(grid[0][1]);
        dst[2] = grid[4][0];
        dst[3] = grid[4][1];
        return dst;
    }

    public static int[][] createLayout() {
        int[][] vp = new int[5][];
        vp[0] = new int[2];
        vp[1] = new int[2];
        vp[2] = new int[4];
        vp[3] = new int[4];
        vp[4] = new int[2];
        return vp;
    }

    public static int getClipFlags(int[][] vp) {
        int flags = 0;
        for (int i = 0; i < 2; i++) {
            // Bit 2i is set when the target on axis i is above the range minimum, and bit 2i+1
            // when it is below the maximum. So 1 and 2 describe x, 4 and 8 describe y, and an
            // empty range at its minimum sets neither.
            if (vp[1][i] > vp[2][i]) {
                flags |= 1 << (i << 1);
            }
            if (vp[1][i] < vp[2][i] + vp[2][i + 2]) {
                flags |= 2 << (i << 1);
            }
        }
        return flags;
    }

    public static void saveTarget(int[][] vp) {
        vp[0][0] = vp[1][0];
        vp[0][1] = vp[1][1];
    }

    private static void updateTarget(int[][] vp) {
        for (int i = 0; i < 2; ++i) {
            // Overflow is content size minus view size. Smaller content gets a negative minimum of
            // half the shortfall and zero extent, which centers it: content 80 in a view of 100
            // gives -10, drawing the content 10 pixels in.
            int overflow = vp[4][i] - vp[3][i + 2];
            if (overflow < 0) {
                vp[2][i] = overflow >> 1;
                vp[2][i + 2] = 0;
            } else {
                vp[2][i] = 0;
                vp[2][i + 2] = overflow;
            }
            // Range values become fixed point, and saveTarget resets both target and current
            // scroll to the minimum.
            vp[2][i] <<= 13;
            vp[2][i + 2] <<= 13;
            vp[1][i] = vp[2][i];
        }
        saveTarget(vp);
    }

    public static void setViewSize(int[][] vp, int[] rect) {
        System.arraycopy(rect, 0, vp[3], 0, 4);
        // Recomputing the range also resets current and target scroll to its minimum.
        updateTarget(vp);
    }

    public static void setTargetSize(int[][] vp, int w, int h) {
        vp[4][0] = w;
        vp[4][1] = h;
        updateTarget(vp);
    }

    public static boolean smoothMove(int[][] vp, int factor, int step) {
        if (vp[0][0] == vp[1][0] && vp[0][1] == vp[1][1]) {
            return false;
        }
        int[] s = vp[0];
        int[] e = vp[1];
        int alpha = step;
        int speed = factor;
        int[] end = e, cur = s;
        int len = cur.length;
        int maxDist = 0;
        for (int i = 0; i < len; i++) {
            int d = end[i] - cur[i];
            int ad = abs(d);
            if (ad > maxDist) {
                maxDist = ad;
            }
        }
        // The ratio is factor plus step relative to maxDist, so the farther axis moves factor of
        // its distance plus about step. Factor 512, distance 819200 (100 px) and step 8192 give
        // 593, a move of about 7.2 pixels.
        int ratio = speed + fixedDiv(alpha, maxDist);
        // A ratio of 1.0 or more would overshoot, so both axes snap to the target; the call still
        // returns true.
        if (ratio >= (1 << 13)) {
            for (int i = 0; i < len; i++) {
                cur[i] = end[i];
            }
        } else {
            for (int i = 0; i < len; i++) {
                cur[i] += fixedMul(ratio, end[i] - cur[i]);
            }
        }
        return true;
    }
    // endregion

    // region: cursor
    public static int getPosition(int[] cur) {
        // Cursor layout: {count, position, fixed-point display offset, skip mask, flags with bit 0
        // for wrapping}.
        return cur[1];
    }

    public static boolean isWrapping(int[] cur) {
        return (cur[4] & 1) != 0;
    }

    public static boolean moveBy(int[] cur, int pos, int delta) {
        if (delta == 0) {
            return false;
        }
        int cnt = cur[0];
        int mask = cur[3];
        boolean wrap = isWrapping(cur);
        // Repeats the step until it lands on a slot whose mask bit is clear, so masked slots are
        // skipped; mask bits cover slots 0 to 31.
        do {
            pos += delta;
            if (wrap) {
                if (pos < 0) {
                    // Wrapping shifts the display offset by the slot count so easing keeps moving
                    // in the step's direction. From position 4 of 5, a +1 step lands on 0 and the
                    // offset drops from about 4.0 to -1.0, then eases up to 0.
                    pos += cnt;
                    cur[2] += cnt << 13;
                } else if (pos >= cnt) {
                    pos -= cnt;
                    cur[2] -= cnt << 13;
                }
            } else if (pos < 0 || pos >= cnt) {
                // Without wrapping, stepping off either end fails and leaves the position
                // unchanged.
                return false;
            }
        } while ((mask & (1 << pos)) != 0);
        // Only the position changes here; updateOffset eases the display offset toward it.
        cur[1] = pos;
        return true;
    }

    public static boolean moveTo(int[] cur, int target) {
        // Passes target as a step relative to the current position.
        return moveBy(cur, cur[1], target);
    }

    public static void setPosition(int[] cur, int pos) {
        cur[1] = pos;
        cur[2] = pos << 13;
    }

    public static int[] createCursor(int count) {
        int[] cur = new int[5];
        cur[0] = count;
        cur[4] |= 1;
        return cur;
    }

    public static void setFlag(int[] cur, int idx, boolean on) {
        // true clears the mask bit so the slot can be selected; false sets it so moveBy skips the
        // slot.
        if (on) {
            cur[3] &= ~(1 << idx);
        } else {
            cur[3] |= 1 << idx;
        }
    }

    public static int getEdgeFlags(int[] cur) {
        if (isWrapping(cur)) {
            // A wrapping cursor can always move both ways, so all four bits are returned.
            return 15;
        }
        int p = cur[1];
        int m = cur[3];
        boolean left, right;
        // Without a mask, any slot before or after counts; otherwise each side is scanned for an
        // unmasked slot. Count 4, position 1 and mask 1 find nothing to the left but slot 2 to the
        // right, giving 10.
        if (m == 0) {
            left = p > 0;
            right = p < cur[0] - 1;
        } else {
            int i;
            for (i = p - 1, left = false; i >= 0; i--) {
                if ((m & (1 << i)) == 0) {
                    left = true;
                    break;
                }
            }
            for (i = p + 1, right = false; i < cur[0]; i++) {
                if ((m & (1 << i)) == 0) {
                    right = true;
                    break;
                }
            }
        }
        return (left ? 5 : 0) | (right ? 10 : 0);
    }

    // endregion

    // region: easing
    public static int getOffset(int[] cur) {
        return cur[2];
    }

    public static int getClampedPos(int[] cur, int span, int offset, boolean wrap) {
        // Converts the offset to pixels at span per slot, subtracts the offset argument and floors
        // by span. An offset of 2.5 slots with span 40 and argument 30 gives (100 - 30) / 40 = 1;
        // without wrapping the result stays at least 0.
        int p = divRound(((cur[2] * span) >> 13) - offset, span);
        return wrap ? p : max(p, 0);
    }

    public static int getWrappedPos(int[] cur, int span, int offset, boolean wrap) {
        // Does the same conversion with the offset argument added; without wrapping the result is
        // capped at the last slot, count - 1.
        int p = divRound(((cur[2] * span) >> 13) + offset, span);
        return wrap ? p : min(p, cur[0] - 1);
    }

    public static void setLength(int[] cur, int n) {
        cur[0] = n;
        setPosition(cur, 0);
    }

    public static void updateOffset(int[] cur) {
        // Eases the display offset toward the position, closing 1/16 of the gap plus 1/16 of a
        // slot per call and snapping once that step covers the rest.
        cur[2] = smoothApproach(cur[2], toFixed(cur[1]), 512, 512);
    }

    // endregion

    public static void clearArray(int[] arr, int val) {
        for (int i = arr.length; --i >= 0; ) {
            arr[i] = 0;
        }
    }

    /** Fills the entire screen. */
    public static void fillScreen() {
        ScreenGraphics.fillRect(0, 0, ScreenGraphics.getWidth2(), ScreenGraphics.getHeight2());
    }

    /** Draws a sprite centered at (cx, cy). */
    public static void drawSprite(int cx, int cy) {
        // << 12 >> 13 halves the size and rounds down, so a 15-pixel-wide sprite is shifted left
        // by 7.
        ScreenGraphics.drawSprite(0x1d, cx - (ScreenGraphics.getSpriteWidth(0x1d) << 12 >> 13),
                cy - (ScreenGraphics.getSpriteHeight(0x1d) << 12 >> 13));
    }

    /** Sets a rectangle to the full screen bounds. */
    public static void setFullRect(int[] r) {
        r[0] = 0;
        r[1] = 0;
        r[2] = ScreenGraphics.getWidth2();
        r[3] = ScreenGraphics.getHeight2();
    }

    public static int[] pushClip() {
        // Saves the live clip into the next stack row and returns it; a later popClip restores it.
        int[] s = clipStack[clipDepth++];
        s[0] = ScreenGraphics.getClipX();
        s[1] = ScreenGraphics.getClipY();
        s[2] = ScreenGraphics.getClipWidth();
        s[3] = ScreenGraphics.getClipHeight();
        return s;
    }

    public static void applyClip(int[] s) {
        ScreenGraphics.setClip(s[0], s[1], s[2], s[3]);
    }

    /**
     * Clips to the given region intersected with current clip.
     * Returns true if the result is non-empty.
     */
    public static boolean pushClipRect(int axis, int pos, int size) {
        int[] cur = pushClip();
        // The row above the saved one becomes the working rectangle, starting as a copy of the
        // saved clip.
        int[] save = clipStack[clipDepth];
        System.arraycopy(cur, 0, save, 0, 4);
        // Trims the far edge to pos + size, then the near edge to pos, on one axis (0 for x, 1 for
        // y). A clip at x 0 with width 240, trimmed to pos 10 and size 100, becomes x 10 with
        // width 100.
        int overlap = save[axis] + save[axis + 2] - (pos + size);
        if (overlap > 0) {
            save[axis + 2] -= overlap;
        }
        int underlap = pos - save[axis];
        if (underlap > 0) {
            save[axis] += underlap;
            save[axis + 2] -= underlap;
        }
        // An empty result undoes the push and leaves the live clip as it was, so popClip belongs
        // only after a true result.
        if (save[axis + 2] <= 0) {
            --clipDepth;
            return false;
        }
        applyClip(save);
        return true;
    }

    /** Restores the previous clip from the stack. */
    public static void popClip() {
        applyClip(clipStack[--clipDepth]);
    }

    /**
     * Draws a line of text in font 2 inside rect; text wider than the rect
     * scrolls back and forth over time.
     */
    public static void drawScrollingText(int id, String text, int[] rect, int dx, int dy, int alignX, int alignY, int time) {
        int w = rect[2];
        int h = rect[3];
        int x = dx + rect[0];
        int y = dy + rect[1];
        // Alignments are fixed-point fractions of the free space: 0 places text at the start, 4096
        // in the middle and 8192 at the end.
        int textY = y + ((h - ScreenGraphics.getFontHeight(2)) * alignY >> 13);
        int textW = ScreenGraphics.getFontStringWidth(2, text);
        if (textW > w) {
            if (pushClipRect(0, x, w)) {
                // The period grows with the overflow relative to the screen width: 120 pixels of
                // overflow on a 240-pixel screen gives 2500, a full cycle of 5000 time units.
                int period = 1000 + 3000 * (textW - w) / ScreenGraphics.getWidth2();
                int phase = time % (period << 1);
                if (phase > period) {
                    // The second half of each cycle runs the phase backwards with a 1000-unit
                    // offset. The text holds at its start for 1000, scrolls until period, holds at
                    // its end for 1000, then scrolls back.
                    phase = (period << 1) + 1000 - phase;
                }
                if (phase > 1000) {
                    if (phase > period) {
                        phase = period;
                    }
                    // The shift is proportional to progress through the scrolling span; at period,
                    // the text's right edge meets the rect's right edge.
                    x -= (textW - w) * (phase - 1000) / (period - 1000);
                }
                ScreenGraphics.drawFontString(2, text, x, textY);
                popClip();
            }
        } else {
            ScreenGraphics.drawFontString(2, text, x + ((w - textW) * alignX >> 13), textY);
        }
    }

    /**
     * Pushes the current clip and intersects it with rect on both axes.
     * Returns false (and pops again) if the result is empty.
     */
    private static boolean intersectClip(int[] rect) {
        int[] cur = pushClip();
        int[] clip = clipStack[clipDepth];
        // Applies the same trim as pushClipRect to x and then y, and gives up on the first empty
        // axis.
        System.arraycopy(cur, 0, clip, 0, 4);
        for (int axis = 0; axis < 2; axis++) {
            int pos = rect[axis];
            int size = rect[axis + 2];
            int overlap = clip[axis] + clip[axis + 2] - (pos + size);
            if (overlap > 0) {
                clip[axis + 2] -= overlap;
            }
            int underlap = pos - clip[axis];
            if (underlap > 0) {
                clip[axis] += underlap;
                clip[axis + 2] -= underlap;
            }
            if (clip[axis + 2] <= 0) {
                --clipDepth;
                return false;
            }
        }
        applyClip(clip);
        return true;
    }

    public static void drawTiled(int sprite, int[] rect) {
        int w = ScreenGraphics.getSpriteWidth(sprite);
        int h = ScreenGraphics.getSpriteHeight(sprite);
        if (intersectClip(rect)) {
            // x2 holds the bottom edge and x1 the right edge; tiles start at the rect corner, and
            // the clip cuts the last row and column.
            int x2 = rect[1] + rect[3];
            int x1 = rect[0] + rect[2];
            for (int y = rect[1]; y < x2; y += h) {
                for (int x = rect[0]; x < x1; x += w) {
                    ScreenGraphics.drawSprite(sprite, x, y);
                }
            }
            popClip();
        }
    }

    /** Fills a rectangle defined as {x, y, w, h}. */
    public static void fillRect(int[] rect) {
        ScreenGraphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
    }

    public static void drawImageAligned(int sprite, int[] rect, int x, int y, int alignX, int alignY) {
        int rw, rh;
        // A null rect aligns within the whole screen; otherwise x and y are offsets from the
        // rect's corner.
        if (rect == null) {
            rw = ScreenGraphics.getWidth2();
            rh = ScreenGraphics.getHeight2();
        } else {
            x += rect[0];
            y += rect[1];
            rw = rect[2];
            rh = rect[3];
        }
        ScreenGraphics.drawSprite(sprite, x + (((rw - ScreenGraphics.getSpriteWidth(sprite)) * alignX) >> 13),
                y + (((rh - ScreenGraphics.getSpriteHeight(sprite)) * alignY) >> 13));
    }

    /** Alpha-blends two 0xRRGGBB colors. alpha is 0-256, the weight of c2. */
    public static int blendColor(int c1, int c2, int alpha) {
        int inv = 256 - alpha;
        // Red and blue share one multiply in the 0xff00ff lanes, and green gets its own. The
        // weights sum to 256 and the result shifts down by 8, so black and white at 128 give
        // 0x7f7f7f.
        return (((((c1 & 0xff00ff) * inv + (c2 & 0xff00ff) * alpha) & 0xff00ff00) | (((c1 & 0x00ff00) * inv + (c2 & 0x00ff00) * alpha) & 0x00ff0000)) >> 8);
    }

    public static void tileRegion(int sprite, int x, int y, int w, int h) {
        int w1 = ScreenGraphics.getSpriteWidth(sprite);
        int h1 = ScreenGraphics.getSpriteHeight(sprite);
        // Uses savedClip rather than clipStack, so clipDepth is untouched.
        ScreenGraphics.saveClip(savedClip);
        ScreenGraphics.clipRect(0, y, w, h);
        // Tiles always start at x 0 and run across width w, from row y downward.
        for (int j = y; j < y + h; j += h1) {
            for (int k = 0; k < w; k += w1) {
                ScreenGraphics.drawSprite(sprite, k, j);
            }
        }
        applyClip(savedClip);
    }

    public static void drawHeaderLine(int[] clipRect, int id, int x, int y, int colorTop, int colorBottom) {
        if (intersectClip(clipRect)) {
            int tw = ScreenGraphics.getSpriteWidth(0x23);
            int th = ScreenGraphics.getSpriteHeight(0x23);
            // Fills above the tile row with colorTop and below it with colorBottom, each only
            // where that area lies inside clipRect.
            if (y > clipRect[1]) {
                ScreenGraphics.setColor(colorTop);
                ScreenGraphics.fillRect(clipRect[0], clipRect[1], clipRect[2], y - clipRect[1]);
            }
            if (y + th < clipRect[1] + clipRect[3]) {
                ScreenGraphics.setColor(colorBottom);
                ScreenGraphics.fillRect(clipRect[0], y + th, clipRect[2], (clipRect[1] + clipRect[3]) - (y + th));
            }
            // Starts one tile before the first aligned position so tiles line up with x modulo the
            // tile width and cover the left edge. Clip x 0, x 13 and tile width 20 start at -7.
            int startX = clipRect[0] + floorMod(x - clipRect[0], tw) - tw;
            for (int i = startX, end = clipRect[0] + clipRect[2]; i < end; i += tw) {
                ScreenGraphics.drawSprite(0x23, i, y);
            }
            popClip();
        }
    }

    /** Converts a key code to horizontal direction: left=-1, right=+1. */
    public static int keyToHorizontal(int key) {
        if (key == 52) {
            return -1;
        }
        if (key == 54) {
            return 1;
        }
        return 0;
    }

    /** Converts a key code to vertical direction: up=-1, down=+1. */
    public static int keyToVertical(int key) {
        if (key == 50) {
            return -1;
        }
        if (key == 56) {
            return 1;
        }
        return 0;
    }

    public static final int max(int a, int b) {
        return a > b ? a : b;
    }

    public static final int abs(int v) {
        return v < 0 ? -v : v;
    }

    public static final int min(int a, int b) {
        return a < b ? a : b;
    }

    private static int divRound(int a, int b) {
        // Floors toward negative infinity for positive b: -1 / 40 becomes (-1 - 39) / 40 = -1
        // instead of 0.
        if (a < 0) {
            a -= b - 1;
        }
        return a / b;
    }

    public static final int floorMod(int a, int b) {
        // The result lies in [0, b) for positive b; -7 with b 20 gives 13.
        int m = a % b;
        return m < 0 ? m + b : m;
    }

    public static void loadMissing(int scope) {
        for (int t = 0; t < 6; ++t) {
            if (ResourceCache.isValidType(t)) {
                int i = 0;
                // Follows the sequence getFrameIndex yields from each previous result with scope
                // 1, stopping at the first value of 0 or below; already loaded indices are
                // skipped.
                while ((i = ResourceCache.getFrameIndex(1, t, i)) > 0) {
                    if (!ResourceCache.isLoaded(t, i)) {
                        ResourceCache.loadResource(t, i);
                    }
                }
            }
        }
    }

    public static int countLoadBatches() {
        int total = 0;
        for (int t = 0; t < 6; ++t) {
            if (ResourceCache.isValidType(t)) {
                // Rebuilds dirtyBits as the slots marked in slotBits that are not yet loaded;
                // loadNextBatch consumes that set, so this must run before it.
                int[] in = slotBits[t];
                int[] out = dirtyBits[t];
                clearBits(out);
                int n = in[0];
                int need = 0;
                for (int i = 0; i < n; ++i) {
                    if (getBit(in, i) == 1 && !ResourceCache.isLoaded(t, i)) {
                        ++need;
                        setBit(out, i);
                    }
                }
                if (need > 0) {
                    // Rounds up per type: 250 pending type-1 slots with a batch size of 100 count
                    // as 3.
                    total += ((need - 1) / batchSizes[t]) + 1;
                }
            }
        }
        return total;
    }

    public static void unloadUnmarked() {
        for (int t = 0; t < 6; ++t) {
            if (ResourceCache.isValidType(t)) {
                int[] bits = slotBits[t];
                for (int i = 0; i < slotCounts[t]; ++i) {
                    // Unloads every loaded slot whose mark is clear, so the wanted slots must be
                    // marked first.
                    if (getBit(bits, i) == 0 && ResourceCache.isLoaded(t, i)) {
                        ResourceCache.unloadResource(t, i);
                    }
                }
            }
        }
    }

    public static void markSlot(int scope, int index) {
        if (ResourceCache.isValidType(4)) {
            setBit(slotBits[4], index);
        }
    }

    public static void markRegion(int scope) {
        for (int t = 0; t < 6; ++t) {
            if (ResourceCache.isValidType(t)) {
                int i = 0;
                while ((i = ResourceCache.getFrameIndex(scope, t, i)) > 0) {
                    setBit(slotBits[t], i);
                }
            }
        }
    }

    /**
     * Number of slots of each type that one loadNextBatch call loads.
     */
    private static final int[] batchSizes = {1, 100, 10, 10, 1, 1};

    public static void clearAllBits() {
        for (int t = 0; t < 6; ++t) {
            clearBits(slotBits[t]);
        }
    }

    public static void loadNextBatch() {
        for (int t = 0; t < 6; ++t) {
            if (!ResourceCache.isValidType(t)) {
                continue;
            }
            int[] bs = dirtyBits[t];
            int p = 0;
            // Counts pending bits; the unsigned shift lets a set sign bit drain to zero.
            for (int i = 0, n = bs[0]; i <= ((n - 1) >> 5); ++i) {
                for (int v = bs[i + 1]; v != 0; v >>>= 1) {
                    if ((v & 1) != 0) {
                        ++p;
                    }
                }
            }
            if (p <= 0) {
                continue;
            }
            int target = batchSizes[t];
            // Loads up to batchSizes[t] of the lowest pending indices, clearing each bit before
            // loading so the next search moves on.
            for (int i = 0; i < target; ++i) {
                int found = -1;
                int[] bs2 = dirtyBits[t];
                int n = bs2[0];
                for (int w = 0, nw = ((n - 1) >> 5) + 1; w < nw; ++w) {
                    if (bs2[w + 1] != 0) {
                        int base = w << 5;
                        int v = bs2[w + 1];
                        int b = 0;
                        while (v != 0) {
                            if ((v & 1) != 0) {
                                found = base | b;
                                break;
                            }
                            v >>>= 1;
                            ++b;
                        }
                        if (found >= 0) {
                            break;
                        }
                    }
                }
                if (found < 0) {
                    break;
                }
                bs2[(found >> 5) + 1] &= ~(1 << (found & 31));
                ResourceCache.loadResource(t, found);
            }
        }
    }

    public static void allocBitSets() {
        for (int t = 0; t < 6; ++t) {
            // Sizes both bitsets from slotCounts; calling this again discards all marks and
            // pending loads.
            slotBits[t] = createBitSet(slotCounts[t]);
            dirtyBits[t] = createBitSet(slotCounts[t]);
        }
    }

    private static int[][] slotBits = new int[6][];

    private static int[][] dirtyBits = new int[6][];

    private static final int[] slotCounts = {7, 158, 495, 16, 6, 2};

    public static void replaceAll(StringBuffer sb, String target, String value) {
        while (true) {
            int needleLen = target.length();
            int p = -1;
            // Each pass scans from the start of the buffer for the first match, so text produced
            // by earlier replacements is searched again.
            for (int i = 0, n = sb.length() - needleLen + 1; i < n; ++i) {
                boolean ok = true;
                for (int j = 0; j < needleLen; ++j) {
                    if (sb.charAt(i + j) != target.charAt(j)) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    p = i;
                    break;
                }
            }
            if (p < 0) {
                break;
            }
            sb.delete(p, p + target.length());
            sb.insert(p, value);
        }
    }

    public static void replaceWithNumber(StringBuffer sb, String needle, int value) {
        replaceAll(sb, needle, Integer.toString(value));
    }

    public static void padRect(int[] r) {
        r[0] += 5;
        r[2] -= 10;
    }

    public static void inflateRect(int[] r, int pad) {
        // Grows the rect by pad on every side: pad 3 turns {10, 10, 20, 20} into {7, 7, 26, 26}.
        r[0] -= pad;
        r[1] -= pad;
        r[2] += pad << 1;
        r[3] += pad << 1;
    }

    /** Clamps viewport position to valid range. */
    private static void clampToRange(int[] position, int[] bounds) {
        for (int i = 0; i < 2; i++) {
            // Bounds are {min x, min y, extent x, extent y}; each coordinate is held within [min,
            // min + extent].
            if (position[i] < bounds[i]) {
                position[i] = bounds[i];
            } else if (position[i] > bounds[i] + bounds[i + 2]) {
                position[i] = bounds[i + 2] + bounds[i];
            }
        }
    }

    public static final int smoothApproach(int current, int target, int factor, int base) {
        // The step is base plus factor of the remaining distance, and the target is returned
        // exactly once the step covers it. From 0 toward 8192 with factor and base both 512, the
        // first step is 1024.
        int diff = target - current;
        int sign = diff == 0 ? 0 : (diff < 0 ? -1 : 1);
        int absDiff = diff * sign;
        int step = base + fixedMul(factor, absDiff);
        if (step >= absDiff) {
            return target;
        }
        return current + step * sign;
    }

    public static Object[] createTextState() {
        // Slots: {font, line count, max width, height}, the text buffer, then the line strings and
        // widths that wrapText fills.
        return new Object[]{new int[4], new StringBuffer(), null, null};
    }

    // region: text state
    public static void setFont(Object[] state, int v) {
        ((int[]) state[0])[0] = 1;
    }

    // endregion

    // region: text block — word-wrapped text rendering
    public static void clearText(Object[] state) {
        StringBuffer sb = (StringBuffer) state[1];
        sb.delete(0, sb.length());
    }

    public static StringBuffer getText(Object[] state) {
        // Returns the live buffer, so appends change the text that wrapText reads next.
        return (StringBuffer) state[1];
    }

    public static int getWidth(Object[] state) {
        return ((int[]) state[0])[2];
    }

    public static int getHeight(Object[] state) {
        return ((int[]) state[0])[3];
    }

    public static void wrapText(Object[] state, int maxWidth) {
        int[] info = (int[]) state[0];
        int font = info[0];
        // Wraps greedily, measuring characters one at a time until the line exceeds maxWidth.
        String text = ((StringBuffer) state[1]).toString();
        // split text into lines that fit maxWidth
        Object[] words = {new int[1], new Object[8]};
        int n = text.length();
        for (int p = 0; p < n; ) {
            int w = 0;
            int last = -1;
            int e = p;
            while (e < n) {
                char c = text.charAt(e);
                if (c == '\n') {
                    break;
                }
                if (c == ' ') {
                    last = e;
                }
                w += ScreenGraphics.getFontCharWidth(font, c);
                // a line holds at least one character
                if (w > maxWidth && e > p) {
                    // Breaks back at the last space seen, which is then skipped; without one, the
                    // overflowing character starts the next line.
                    if (last > 0) {
                        e = last;
                    }
                    break;
                }
                ++e;
            }
            String word = text.substring(p, e);
            Object[] ga = words;
            // words is a growable list: slot 0 holds its count, which getFlags reads, and slot 1
            // holds an array that doubles when full.
            if (getFlags(ga) == ((Object[]) ga[1]).length) {
                Object[] na = new Object[(getFlags(ga) << 1)];
                System.arraycopy((Object[]) ga[1], 0, na, 0, getFlags(ga));
                ga[1] = na;
            }
            ((Object[]) ga[1])[getFlags(ga)] = word;
            ((int[]) ga[0])[0]++;
            // skip whitespace and newlines
            for (p = e; p < n; ++p) {
                char c = text.charAt(p);
                // Skipping newlines along with spaces collapses blank lines and drops leading
                // spaces on the next line.
                if (c == ' ' || c == '\n') {
                    continue;
                }
                break;
            }
        }
        String[] strs = new String[getFlags(words)];
        for (int i = 0, l = getFlags(words); i < l; ++i) {
            int idx2 = i;
            Object[] a = words;
            strs[idx2] = (String) ((Object[]) a[1])[idx2 < 0 ? idx2 + getFlags(a) : idx2];
        }
        int[] widths = new int[strs.length];
        // Stores the lines and widths for drawText; empty text yields zero lines and zero height.
        state[2] = strs;
        state[3] = widths;
        info[1] = strs.length;
        int lineCount = strs.length;
        info[3] = max(0, lineCount * ScreenGraphics.getFontHeight(font));
        int maxLineWidth = 0;
        for (int i = 0; i < strs.length; ++i) {
            int w = ScreenGraphics.getFontStringWidth(font, strs[i]);
            widths[i] = w;
            if (maxLineWidth < w) {
                maxLineWidth = w;
            }
        }
        info[2] = maxLineWidth;
    }

    public static Object[] createTextBlock(int layoutState) {
        return new Object[]{new int[]{1, 0, 0, 0}, new StringBuffer(), null, null};
    }

    public static void drawText(Object[] state, int x, int y) {
        int[] info = (int[]) state[0];
        // Slot 2 must already be filled by wrapText; lines are drawn downward, one font height
        // apart.
        String[] lines = (String[]) state[2];
        int font = info[0];
        int lineHeight = ScreenGraphics.getFontHeight(font);
        int curY = y;
        int dx = x;
        for (int i = 0; i < lines.length; ++i) {
            ScreenGraphics.drawFontString(font, lines[i], dx, curY);
            curY += lineHeight;
        }
    }

    // endregion

    // region: fixed-point math
    public static final int toFixed(int n) {
        return n < 0 ? -((-n) << 13) : n << 13;
    }

    public static final int fromFixed(int n) {
        // Truncates toward zero: -4096 (minus one half) gives 0, where a plain shift would give
        // -1.
        return n < 0 ? -((-n) >> 13) : n >> 13;
    }

    public static final int fixedDiv(int a, int b) {
        if (b == 0) {
            // Division by zero saturates to the int limit with the sign of a, zero counting as
            // positive.
            return a < 0 ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        }
        // Magnitudes under 2^18 can shift by 13 without overflow, and larger ones go through long.
        // 24576 over 16384 (3.0 / 2.0) gives 12288, which is 1.5.
        if (a >= 0 && a < (1 << (31 - 13)) || a <= 0 && a > -(1 << (31 - 13))) {
            return (a << 13) / b;
        }
        return (int) (((long) a << 13) / b);
    }

    public static final int fixedSqrt(int n) {
        // Runs eight Newton rounds from (n + 1.0) / 2. For 32768 (4.0) it starts at 20480 (2.5)
        // and converges toward 16384 (2.0).
        int x = (n + (1 << 13)) >> 1;
        for (int i = 8; --i >= 0; ) {
            x = (x + fixedDiv(n, x)) >> 1;
        }
        return x;
    }

    public static final int fixedMul(int a, int b) {
        // The long product avoids overflow before shifting back to 13 fractional bits; the shift
        // rounds toward negative infinity.
        return (int) (((long) a * b) >> 13);
    }

    public static final int fixedSin(int x) {
        final int pi = 25735;
        final int half = pi >> 1;

        int sign = 1;
        // Reduces x into [0, 2pi), then folds it into [0, pi/2] with a sign.
        int x2 = (x % (pi << 1));
        if (x2 < 0) {
            x2 += pi << 1;
        }
        if (x2 > half && x2 <= pi) {
            x2 = pi - x2;
        } else if (x2 > pi && x2 <= pi + half) {
            x2 -= pi;
            sign = -1;
        } else if (x2 > pi + half) {
            x2 = (pi << 1) - x2;
            sign = -1;
        }
        // Evaluates an odd polynomial x(1 - c1 x^2 + c2 x^4) by Horner's rule. At half (12867) it
        // yields about 8184, just under 1.0.
        int sq = fixedMul(x2, x2);
        int c = fixedMul(62, sq) - 1360;
        c = fixedMul(c, sq) + 8192;
        c = fixedMul(c, x2);
        return sign * c;
    }

    public static final int fixedCos(int x) {
        // 12867 is the half value from fixedSin, so this computes sin(pi/2 - x).
        return fixedSin(12867 - x);
    }
    // endregion
}
