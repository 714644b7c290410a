/**
 * Drives a family of selection screens chosen by a mode number: modes 17 and 19 pick from twelve
 * entries, 20 and 21 from eighteen, 22 runs a six-pick draft over those eighteen, and 18 shows a
 * map of twenty career markers. enter resets the shared static fields and builds the carousels,
 * layout grid and, in tutorial mode, the message panel, so it must run before any other call. Key
 * and pointer input move the carousel of the focused row, found through selectionFor. A confirm
 * calls advance, which writes the choice into GameState, Career, LevelSelect or values and then
 * pushes or replaces a state on StateStack. updateAnimation eases offsets once per frame and, in
 * mode 18, queues at most one pending popup; render draws from the same fields.
 */
public final class GameScreen {
    /**
     * Six picked values. enter sets all of them to Integer.MAX_VALUE in modes 20, 21 and 22.
     * advance then stores the mode 20 pick in entry 0 and each mode 22 draft pick in entry stage -
     * 1, so unfilled entries keep Integer.MAX_VALUE.
     */
    public static int[] values = new int[6];
    // map coordinates of the twenty level markers
    private static final int[][] slotPositions = new int[][] {{31, 127}, {58, 148}, {99, 151}, {146, 127}, {176, 212}, {211, 228}, {249, 228},
            {294, 208}, {384, 98}, {425, 83}, {458, 107}, {489, 145}, {535, 137}, {566, 110}, {608, 102}, {653, 122},
            {709, 176}, {754, 195}, {796, 203}, {859, 204}};
    private static int[][] gridBuffer;
    /**
     * One column by six rows of screen layout. render draws the heading in row 0, the item
     * carousel in row 1, the option rows in row 2 and the tutorial message in row 4. handlePointer
     * turns taps on rows 3 and 5 into key codes 50 and 56.
     */
    private static int[][] layoutBuffer;
    /**
     * Row state for the three option rows. Only rows whose slotFilled flag is set get a height in
     * enter, and the total height sizes layout row 2.
     */
    private static Object[] rows;
    /**
     * Scrollable wrapper around rows. Its info block holds the focused row index, which handleKey,
     * updateAnimation and render pass to selectionFor.
     */
    private static Object[] tiles;
    /**
     * Four press cooldowns handed to GameHud.drawSprites. handleKey sets index 0 or 1 for
     * horizontal moves and 2 or 3 for vertical scrolls, and updateAnimation decays all four each
     * frame.
     */
    private static int[] pressFlags = UiUtil.newRect(4);
    /**
     * Carousel over twelve positions, used by modes 17 and 19 as selectionFor(0).
     */
    private static int[] selection;
    /**
     * Carousel over eighteen positions, used as selectionFor(1). render also draws from it when
     * screenId is 20, 21 or 22.
     */
    private static int[] secondarySelection;
    /**
     * Map cursor over the twenty markers in mode 18, used as selectionFor(2). Its position indexes
     * slotPositions, Career.unlocked and GameState.stagePlaces.
     */
    private static int[] cursor;
    /**
     * Two values that rest at -200. A left or right move sets entry 0 or 1 to 200, and
     * updateAnimation lowers it by 20 per frame, so it is back at rest after 20 frames.
     */
    private static int[] dragOffsets;
    /**
     * View for the message panel. enter creates it only when tutorialMode is set, so showMessage,
     * updateMessageFrame and the tutorial branches of layoutScreen and render rely on that.
     */
    private static int[][] messageFrame;
    private static Object[] messageBuf;
    /**
     * Scratch rectangle as x, y, width, height. Each getCellRect call overwrites it, so it holds a
     * valid rectangle only right after being filled.
     */
    private static int[] bounds = new int[4];
    /**
     * Horizontal gap between carousel items, set by layoutScreen to one eighth of the screen
     * width.
     */
    private static int margin;
    /**
     * Set by layoutScreen to one sixty-fourth of the screen height. render adds it below carousel
     * items and lifts the centered item by up to this much.
     */
    private static int spacing;
    /**
     * Level index for each regular career marker in map order. advance and updateSubtitle index it
     * by the marker's ordinal among non-cup markers, 0 to 14.
     */
    private static int[] sequence = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 2, 1, 7};
    /**
     * Level lists for the cup markers at cursor positions 3, 7, 11, 15 and 19. advance selects one
     * by (position + 1) / 4 and stores a count equal to its length: 3, 3, 6, 9 and 12.
     */
    private static int[] firstSet = new int[] {0, 1, 2};
    private static int[] secondSet = new int[] {3, 4, 5};
    private static int[] thirdSet = new int[] {6, 7, 8, 2, 1, 4};
    private static int[] fourthSet = new int[] {9, 10, 11, 8, 0, 4, 1, 6, 5};
    private static int[] fifthSet = new int[] {3, 8, 0, 6, 5, 2, 9, 1, 7, 4, 10, 11};
    /**
     * Mode given to enter. updateAnimation, updateSubtitle, showMessage and the carousel choice in
     * render read it, while render, handleKey and handlePointer otherwise use their mode
     * parameter.
     */
    private static int screenId;
    /**
     * Draft step in mode 22, from 1 up to 7. advance opens state 19 once it reaches 7, that is,
     * after six picks.
     */
    private static int stage;
    /**
     * Number of entries in the active carousel. render uses it as the modulus that wraps item
     * indices, and the mode 19 and 22 drafts lower it as picks are removed.
     */
    private static int remaining;
    /**
     * Cursor position before the last horizontal move in mode 18. render slides the map from this
     * marker toward the new one.
     */
    private static int lastPicked;
    /**
     * Whether the message panel is laid out and drawn. render also rewrites it in mode 19,
     * depending on which entry is shown.
     */
    private static boolean tutorialMode;
    /**
     * Picks made so far in mode 19, from 0 to 12. After the first pick the carousel gains a
     * leading extra entry, so token entries shift up by one position.
     */
    private static int progress;
    /**
     * Number of set slotFilled flags, counted by layoutScreen. When it is one, handlePointer lets
     * a tap near the center of the focused row confirm.
     */
    private static int filledCount;
    private static int itemWidth;
    private static int itemHeight;
    /**
     * Which of the three option rows exist. The index doubles as the selectionFor index: row 0
     * drives selection, row 1 secondarySelection and row 2 cursor.
     */
    private static boolean[] slotFilled = new boolean[3];
    private static String label;
    private static String title;
    private static String progressText;
    /**
     * Screen width minus one eighth; for a width of 240 this is 210. It bounds the row width in
     * layoutScreen.
     */
    private static int gapSize;
    /**
     * Entries still available in mode 19, kept in ascending order. advance removes a pick by
     * copying the smaller entries and shifting the rest down, which depends on that order.
     */
    private static int[] tokens;
    /**
     * Entries still available in the mode 22 draft, kept sorted for the same removal as tokens.
     */
    private static int[] stageValues;
    /**
     * Width of the title cell in mode 18: the screen width minus 80. render shifts the cell 40
     * pixels right, matching the 40-pixel edge zones that handlePointer treats as left and right
     * taps.
     */
    private static int bonus;
    /**
     * Holds the x coordinate, not y, where the current drag in layout row 1 started or was last
     * re-anchored. -1 means no drag is in progress.
     */
    private static int dragStartY;
    /**
     * Upward lift in pixels, 0 to 10, of the pointer sprite over the selected map marker, derived
     * from swingTimer.
     */
    private static int wobble;
    /**
     * Sawtooth counter for mode 18, kept between -500 and 500.
     */
    private static int swingTimer;
    /**
     * Top-left corner of the map, computed in render. handlePointer reads it for hit tests, so
     * taps use the position from the last frame drawn.
     */
    private static int[] boardPos;
    private static boolean hasSubtitle;
    private static String subtitle;

    /**
     * Resets the per-screen fields for mode n, then builds rows, the tiles wrapper and
     * layoutBuffer. The mode switch must come first because it decides slotFilled, item size and
     * tutorialMode, which the layout code below reads.
     */
    public static void enter(final int n) {
        GameScreen.dragStartY = -1;
        GameScreen.selection = UiUtil.createCursor(12);
        GameScreen.secondarySelection = UiUtil.createCursor(18);
        GameScreen.cursor = UiUtil.createCursor(20);
        GameScreen.stageValues = new int[18];
        GameScreen.tokens = new int[12];
        GameScreen.screenId = n;
        GameScreen.tutorialMode = false;
        GameScreen.dragOffsets = new int[2];
        // Both drag offsets start at rest, -200.
        GameEngine.fill(GameScreen.dragOffsets, 0, 2, -200);
        for (int i = 0; i < 3; ++i) {
            GameScreen.slotFilled[i] = false;
        }
        // Each mode handled here marks exactly one option row; any other mode leaves all three
        // unset and gives an empty row list.
        switch (n) {
            case 20:
            case 21: {
                GameEngine.fill(GameScreen.values, 0, 6, Integer.MAX_VALUE);
                GameScreen.remaining = 18;
                GameScreen.title = ResourceCache.getString(61);
                GameScreen.tutorialMode = false;
                GameScreen.itemWidth = ScreenGraphics.getSpriteWidth(110);
                GameScreen.itemHeight = ScreenGraphics.getSpriteHeight(110);
                GameScreen.slotFilled[1] = true;
                break;
            }
            case 19: {
                // Mode 19 starts with all twelve entries 0 to 11 available and no picks, then
                // shares mode 17's setup below.
                for (int k = 0; k < 12; ++k) {
                    GameScreen.tokens[k] = k;
                }
                LevelSelect.init();
                GameScreen.progress = 0;
                // falls through to case 17
            }
            case 17: {
                GameScreen.remaining = 12;
                GameScreen.title = ResourceCache.getString(60);
                GameScreen.tutorialMode = true;
                GameScreen.itemWidth = ScreenGraphics.getSpriteWidth(110);
                GameScreen.itemHeight = ScreenGraphics.getSpriteHeight(110);
                GameScreen.slotFilled[0] = true;
                break;
            }
            case 18: {
                // Mode 18 uses the full screen width and three quarters of its height per item.
                // For a height of 320, itemHeight is 320 - 80 = 240.
                GameState.gameMode = 2;
                GameScreen.remaining = 20;
                GameScreen.title = ResourceCache.getString(145) + " 1";
                GameScreen.itemWidth = ScreenGraphics.getWidth2();
                GameScreen.itemHeight = ScreenGraphics.getHeight2() - (ScreenGraphics.getHeight2() >> 2);
                GameScreen.slotFilled[2] = true;
                GameScreen.lastPicked = 0;
                GameScreen.swingTimer = 0;
                GameScreen.boardPos = new int[2];
                GameScreen.hasSubtitle = false;
                GameScreen.subtitle = "";
                // Clears Career.flags so that no popup based on them is queued when the map opens.
                Career.flags = 0;
                GameScreen.bonus = ScreenGraphics.getWidth2() - 80;
                break;
            }
            case 22: {
                // Mode 22 starts with all eighteen entries available at draft stage 1.
                for (int j = 0; j < 18; ++j) {
                    GameScreen.stageValues[j] = j;
                }
                GameEngine.fill(GameScreen.values, 0, 6, Integer.MAX_VALUE);
                GameScreen.stage = 1;
                GameScreen.remaining = 18;
                GameScreen.title = ResourceCache.getString(115) + " " + GameScreen.stage + ": " + ResourceCache.getString(61);
                GameScreen.tutorialMode = false;
                GameScreen.itemWidth = ScreenGraphics.getSpriteWidth(110);
                GameScreen.itemHeight = ScreenGraphics.getSpriteHeight(110);
                GameScreen.slotFilled[1] = true;
                break;
            }
        }
        GameScreen.gridBuffer = UiUtil.createGrid(3, 3);
        UiUtil.fillAxis(GameScreen.gridBuffer, 0, 30);
        UiUtil.fillAxis(GameScreen.gridBuffer, 1, 30);
        UiUtil.recomputePrefix(GameScreen.gridBuffer);
        GameScreen.rows = UiUtil.createState(3, 1);
        final int[][] grid = UiUtil.getGrid(GameScreen.rows);
        UiUtil.fillAxis(grid, 1, 0);
        GameScreen.tiles = UiUtil.createWrapper(GameScreen.rows);
        UiUtil.initInfo(GameScreen.tiles);
        final int[] info = UiUtil.getInfo(GameScreen.tiles);
        // Option rows are one font line tall, or two in tutorial mode, and at least 29 pixels.
        int n2 = GameScreen.tutorialMode ? (2 * ScreenGraphics.getFontHeight(2)) : ScreenGraphics.getFontHeight(2);
        boolean b = false;
        int max = UiUtil.max(n2, 29);
        for (int l2 = 0; l2 < 3; ++l2) {
            if (GameScreen.slotFilled[l2]) {
                UiUtil.setSize(GameScreen.rows, l2, max);
                // A gap of 5 goes before each filled row after the first. With the single row each
                // mode sets, no gap is added.
                if (b) {
                    UiUtil.setCell(grid, 1, l2 << 1, 5);
                }
                b = true;
            }
            UiUtil.setFlag(info, l2, GameScreen.slotFilled[l2]);
        }
        UiUtil.moveBy(info, -1, 1);
        // gapSize must be set before layoutScreen, which uses it to cap the row width.
        GameScreen.gapSize = ScreenGraphics.getWidth2() - (ScreenGraphics.getWidth2() >> 3);
        UiUtil.recomputePrefix(grid);
        GameScreen.layoutBuffer = UiUtil.createGrid(1, 6);
        // The message buffers exist only in tutorial mode and must be created before showMessage
        // writes into them. The initial text is string 62, or 152 for mode 18.
        if (GameScreen.tutorialMode) {
            GameScreen.messageBuf = UiUtil.createTextBlock(1);
            GameScreen.messageFrame = UiUtil.createLayout();
            if (n != 18) {
                showMessage(62);
            }
            else {
                showMessage(152);
            }
        }
        // layoutScreen needs the row sizes and the message text, so it runs after both.
        layoutScreen(n);
        // Mode 18 may need to move the cursor off a finished marker before the first title is
        // built.
        if (n == 18) {
            refreshCursor();
        }
        updateSubtitle();
    }

    /**
     * When the cursor sits on a marker whose place is 1 to 3, moves it to the first unlocked
     * marker without such a place, then refreshes the message and title. For example, with places
     * 1, 2, 0 and the first three markers unlocked, a cursor at 0 moves to 2. If no unlocked
     * marker qualifies, the cursor stays where it is, or goes to 0 when the bit below is unseen.
     */
    public static void refreshCursor() {
        final int position = UiUtil.getPosition(GameScreen.cursor);
        int n;
        if ((n = GameState.stagePlaces[position]) > 0 && n <= 3) {
            // 4194304 is 1 << 22, the bit that updateAnimation marks when the last cup marker gets
            // a place of 1 to 3.
            if (GameState.isUnseen(4194304)) {
                UiUtil.setPosition(GameScreen.cursor, 0);
            }
            for (int i = 0; i < 20; ++i) {
                if (Career.unlocked[i] && (GameState.stagePlaces[i] < 1 || GameState.stagePlaces[i] > 3)) {
                    UiUtil.setPosition(GameScreen.cursor, i);
                    break;
                }
            }
            // Picks the message for the marker: string 153 when locked, 156, 155 or 154 for places
            // 1, 2 or 3, and 152 otherwise. handleKey repeats the same choice.
            if (GameScreen.tutorialMode) {
                final int position2 = UiUtil.getPosition(GameScreen.cursor);
                if (!Career.unlocked[position2]) {
                    showMessage(153);
                }
                else if (GameState.stagePlaces[position2] == 1) {
                    showMessage(156);
                }
                else if (GameState.stagePlaces[position2] == 2) {
                    showMessage(155);
                }
                else if (GameState.stagePlaces[position2] == 3) {
                    showMessage(154);
                }
                else {
                    showMessage(152);
                }
            }
        }
        updateSubtitle();
    }

    /**
     * Restores the default message 62, but only when the panel exists.
     */
    public static void showHint() {
        if (GameScreen.tutorialMode) {
            showMessage(62);
        }
    }

    /**
     * Replaces the engine command list with two commands. The first is 0 for modes 17 to 22 and 19
     * for any other mode; the second is always 5.
     */
    public static void applyScreenMode(final int n) {
        GameEngine.clearCommands();
        int n2;
        switch (n) {
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22: {
                n2 = 0;
                break;
            }
            default: {
                n2 = 19;
                break;
            }
        }
        GameEngine.addCommand(n2);
        GameEngine.addCommand(5);
    }

    /**
     * Sizes the six rows of layoutBuffer for mode n and places the tiles and message views inside
     * them. It reads slotFilled, itemHeight, bonus, gapSize and tutorialMode, so enter calls it
     * only after setting them.
     */
    private static void layoutScreen(final int n) {
        GameScreen.margin = ScreenGraphics.getWidth2() >> 3;
        GameScreen.spacing = ScreenGraphics.getHeight2() >> 6;
        GameScreen.filledCount = 0;
        for (int i = 0; i < 3; ++i) {
            if (GameScreen.slotFilled[i]) {
                ++GameScreen.filledCount;
            }
        }
        // The column is the full screen width, except in mode 18, where it becomes bonus.
        UiUtil.setCell(GameScreen.layoutBuffer, 0, 0, ScreenGraphics.getWidth2());
        UiUtil.fillAxis(GameScreen.layoutBuffer, 1, 0);
        // Mode 18 gets a two-line header and an empty carousel row. Other modes size row 0 to
        // sprite 107 and row 1 to the item height plus height / 32; for example, items 60 tall on
        // a 320 screen give 70.
        if (n == 18) {
            UiUtil.setCell(GameScreen.layoutBuffer, 0, 0, GameScreen.bonus);
            UiUtil.setCell(GameScreen.layoutBuffer, 1, 0, 2 * ScreenGraphics.getFontHeight(2));
        }
        else {
            UiUtil.setCell(GameScreen.layoutBuffer, 1, 0, ScreenGraphics.getSpriteHeight(107));
            final int n2 = GameScreen.itemHeight + (ScreenGraphics.getHeight2() >> 5);
            UiUtil.setCell(GameScreen.layoutBuffer, 1, 1, n2);
        }
        // In tutorial mode, row 2 holds the option rows, row 3 is 12 pixels, row 5 is at least 14
        // pixels, and row 4 fits the wrapped default message up to the screen height. The 1
        // weights hand leftover height to rows 1 and 4.
        if (GameScreen.tutorialMode) {
            UiUtil.setCell(GameScreen.layoutBuffer, 1, 2, UiUtil.getTotalHeight(GameScreen.rows));
            UiUtil.setCell(GameScreen.layoutBuffer, 1, 3, 12);
            UiUtil.setCell(GameScreen.layoutBuffer, 1, 5, UiUtil.max(14, GameEngine.getBarHeight()));
            int max = 0;
            final Object[] textBlock = UiUtil.createTextBlock(1);
            for (int j = 0; j < 12; ++j) {
                UiUtil.clearText(textBlock);
                UiUtil.getText(textBlock).append(ResourceCache.getString(62));
                UiUtil.wrapText(textBlock, ScreenGraphics.getWidth2() - ScreenGraphics.getWidth2() / 8);
                max = UiUtil.max(max, UiUtil.getHeight(textBlock));
            }
            UiUtil.setClamped(GameScreen.layoutBuffer, 1, 4, max, ScreenGraphics.getHeight2());
            UiUtil.distributeSpace(GameScreen.layoutBuffer, 1, new int[] { 0, 1, 0, 0, 1, 0 }, ScreenGraphics.getHeight2());
        }
        else {
            UiUtil.setCell(GameScreen.layoutBuffer, 1, 5, GameEngine.getBarHeight());
            UiUtil.recomputePrefix(GameScreen.layoutBuffer);
            if (n != 18) {
                UiUtil.setMinimum(GameScreen.layoutBuffer, 1, 2, UiUtil.getTotalHeight(GameScreen.rows), ScreenGraphics.getHeight2());
                UiUtil.distributeSpace(GameScreen.layoutBuffer, 1, new int[] { 0, 1, 0, 1, 0, 0 }, ScreenGraphics.getHeight2());
            }
        }
        // Rows may be at most gapSize + 80 wide and must leave 70 pixels of screen. For a width of
        // 240, gapSize is 210, so the limit is min(290, 170) = 170.
        UiUtil.setMaxWidth(GameScreen.rows, UiUtil.min(GameScreen.gapSize + 70 + 10, ScreenGraphics.getWidth2() - 70));
        UiUtil.recomputePrefix(UiUtil.getGrid(GameScreen.rows));
        // The tiles view takes row 2's rectangle and is centered on the focused row.
        UiUtil.getCellRect(GameScreen.layoutBuffer, GameScreen.bounds, 0, 2);
        UiUtil.updateBounds(GameScreen.tiles, GameScreen.bounds);
        UiUtil.centerView(GameScreen.tiles);
        UiUtil.saveTarget(UiUtil.getLayers(GameScreen.tiles));
        // The message is rewrapped before the frame gets row 4 as its view size.
        if (GameScreen.tutorialMode) {
            updateMessageFrame();
            UiUtil.getCellRect(GameScreen.layoutBuffer, GameScreen.bounds, 0, 4);
            UiUtil.setViewSize(GameScreen.messageFrame, GameScreen.bounds);
        }
    }

    /**
     * Handles a key event of type n2 with code n3 in mode n. It covers the music toggle in mode
     * 18, vertical scrolling of the message, horizontal moves of the focused row's carousel, and
     * confirm. Type 0 with code 53, or type 3 with code 0, 1 or 19, counts as confirm.
     * handlePointer sends taps and drags through here as type 0 events.
     */
    public static void handleKey(final int n, final int n2, final int n3) {
        final boolean b = n2 == 0;
        boolean b2 = b && n3 == 53;
        if (n2 == 3 && (n3 == 1 || n3 == 0 || n3 == 19)) {
            b2 = true;
        }
        // In mode 18, code 35 on a type 0 event flips music when the platform volume is nonzero.
        // It then pushes state 80 with panel 106 and title 140 when music turns on, or 141 when it
        // turns off.
        if (n == 18 && (Platform.getVolume() != 0) && b && n3 == 35) {
            GameState.musicOn = !GameState.musicOn;
            GameState.resultPanelType = 106;
            if (GameState.musicOn) {
                GameState.resultTitleId = 140;
            }
            else {
                GameState.resultTitleId = 141;
            }
            GameState.resultSubtitleId = 0;
            StateStack.pushState(80);
        }
        if (UiUtil.isActionKey(n2)) {
            final int[] info = UiUtil.getInfo(GameScreen.tiles);
            int n4;
            // Vertical keys only scroll the message panel, one line of font 1 per press. The
            // cooldown index (v + 5) >> 1 gives 2 for v = -1 and 3 for v = 1.
            if ((n4 = UiUtil.keyToVertical(n3)) != 0 && GameScreen.tutorialMode) {
                UiUtil.scrollBy(GameScreen.messageFrame, UiUtil.keyToVertical(n3) * ScreenGraphics.getFontHeight(1));
                UiUtil.setCooldown(GameScreen.pressFlags, n4 + 5 >> 1);
            }
            int keyToHorizontal;
            int[] n5;
            // Horizontal keys move the carousel of the focused row. Rows without one, for which
            // selectionFor returns null, ignore them.
            if ((keyToHorizontal = UiUtil.keyToHorizontal(n3)) != 0 && (n5 = selectionFor(UiUtil.getPosition(info))) != null) {
                // Records the marker being left so that render can slide the map away from it.
                if (n == 18) {
                    GameScreen.lastPicked = UiUtil.getPosition(GameScreen.cursor);
                }
                UiUtil.moveTo(n5, keyToHorizontal);
                // (h + 1) >> 1 maps -1 to cooldown 0 and 1 to cooldown 1.
                UiUtil.setCooldown(GameScreen.pressFlags, keyToHorizontal + 1 >> 1);
                if (keyToHorizontal < 0) {
                    GameScreen.dragOffsets[0] = 200;
                }
                if (keyToHorizontal > 0) {
                    GameScreen.dragOffsets[1] = 200;
                }
                final int selected = UiUtil.getPosition(GameScreen.selection);
                // In mode 19 the message refreshes unless the extra entry at position 0 is shown
                // after the first pick. Other tutorial screens refresh it on every move.
                if (n == 19) {
                    if (GameScreen.progress < 1 || selected != 0) {
                        showMessage(62);
                    }
                }
                else if (GameScreen.tutorialMode) {
                    if (n == 18) {
                        final int position = UiUtil.getPosition(GameScreen.cursor);
                        if (!Career.unlocked[position]) {
                            showMessage(153);
                        }
                        else if (GameState.stagePlaces[position] == 1) {
                            showMessage(156);
                        }
                        else if (GameState.stagePlaces[position] == 2) {
                            showMessage(155);
                        }
                        else if (GameState.stagePlaces[position] == 3) {
                            showMessage(154);
                        }
                        else {
                            showMessage(152);
                        }
                    }
                    else {
                        showMessage(62);
                    }
                }
            }
        }
        // Confirm acts on the position after any move made by the same event.
        if (b2) {
            advance(n);
        }
        // Runs last so that the map title follows a cursor changed above.
        updateSubtitle();
    }

    /**
     * Commits the current choice for mode n and sets n2 to the state to open next, or leaves it at
     * -1 to stay on this screen. Mode 21 replaces the top state, while every other mode pushes.
     */
    private static void advance(final int n) {
        int n2 = -1;
        switch (n) {
            case 17: {
                GameState.gameMode = 0;
                GameState.levelIndex = UiUtil.getPosition(selectionFor(0));
                TitleScreen.init();
                n2 = 66;
                break;
            }
            case 19: {
                GameState.gameMode = 1;
                // Once a pick exists, entry 0 is the extra start item, and choosing it starts play
                // with the first pick.
                if (GameScreen.progress > 0 && UiUtil.getPosition(selectionFor(0)) == 0) {
                    GameState.levelIndex = LevelSelect.unlocked[0];
                    n2 = 66;
                }
                else if (GameScreen.progress < 12) {
                    if (GameScreen.progress < 1) {
                        LevelSelect.unlocked[GameScreen.progress] = GameScreen.tokens[UiUtil.getPosition(selectionFor(0))];
                    }
                    else if (UiUtil.getPosition(selectionFor(0)) > 0) {
                        LevelSelect.unlocked[GameScreen.progress] = GameScreen.tokens[UiUtil.getPosition(selectionFor(0)) - 1];
                    }
                    // Removes the picked value from the sorted tokens: the first loop copies
                    // smaller values, and the rest shift down one. For example, tokens 0 to 11
                    // with a pick of 3 give 0, 1, 2, 4 ... 11, eleven entries. The picked value
                    // must be present in tokens.
                    final int[] array = new int[GameScreen.tokens.length - 1];
                    int n3 = 0;
                    while (GameScreen.tokens[n3] < LevelSelect.unlocked[GameScreen.progress]) {
                        array[n3] = GameScreen.tokens[n3];
                        ++n3;
                    }
                    while (n3 < array.length) {
                        array[n3] = GameScreen.tokens[n3 + 1];
                        ++n3;
                    }
                    GameScreen.tokens = array;
                    // The first pick resets the carousel to 0 but keeps its length, since the new
                    // extra entry takes the removed token's place. Later picks shrink it by one,
                    // so remaining stays equal to tokens.length + 1. After twelve picks, play
                    // starts with the first pick.
                    GameScreen.progress++;
                    LevelSelect.selectedSlot = GameScreen.progress;
                    if (GameScreen.progress == 1) {
                        UiUtil.setPosition(GameScreen.selection, 0);
                    }
                    else if (GameScreen.progress == 12) {
                        GameState.levelIndex = LevelSelect.unlocked[0];
                        n2 = 66;
                    }
                    else {
                        --GameScreen.remaining;
                        UiUtil.setLength(GameScreen.selection, GameScreen.remaining);
                    }
                }
                break;
            }
            case 18: {
                GameState.gameMode = 2;
                final int position = UiUtil.getPosition(selectionFor(2));
                if (Career.unlocked[position]) {
                    // Every fourth marker is a cup, and (position + 1) / 4 selects its list. For
                    // example, position 11 gives 3, so thirdSet with 6 entries, starting at level
                    // 6.
                    if ((position + 1) % 4 == 0) {
                        Career.cupStage = true;
                        final int n4 = position + 1;
                        int n5;
                        if ((n5 = n4 / 4) == 1) {
                            Career.cupEvents = GameScreen.firstSet;
                            Career.cupEventCount = 3;
                        }
                        else if (n5 == 2) {
                            Career.cupEvents = GameScreen.secondSet;
                            Career.cupEventCount = 3;
                        }
                        else if (n5 == 3) {
                            Career.cupEvents = GameScreen.thirdSet;
                            Career.cupEventCount = 6;
                        }
                        else if (n5 == 4) {
                            Career.cupEvents = GameScreen.fourthSet;
                            Career.cupEventCount = 9;
                        }
                        else if (n5 == 5) {
                            Career.cupEvents = GameScreen.fifthSet;
                            Career.cupEventCount = 12;
                        }
                        GameState.levelIndex = Career.cupEvents[0];
                    }
                    else {
                        Career.cupStage = false;
                        final int n6 = position + 1;
                        // Regular markers map to their ordinal among non-cup markers. Position 5
                        // gives 6 - 1 - 1 = 4, and position 18 gives 19 - 4 - 1 = 14, the last
                        // sequence entry.
                        final int n7 = n6 - n6 / 4 - 1;
                        GameState.levelIndex = GameScreen.sequence[n7];
                    }
                    // Career.stage must be set before Career.init runs.
                    Career.stage = position;
                    Career.init();
                    n2 = 66;
                    break;
                }
                else {
                    // A locked marker opens state 80 with panel 415, using title 42 for a cup and
                    // 43 for a regular marker.
                    GameState.resultPanelType = 415;
                    if ((position + 1) % 4 == 0) {
                        GameState.resultTitleId = 42;
                    }
                    else {
                        GameState.resultTitleId = 43;
                    }
                    GameState.resultSubtitleId = 0;
                    n2 = 80;
                    break;
                }
            }
            case 20: {
                // Mode 20 stores the chosen entry in values[0] and opens state 17.
                GameScreen.values[0] = UiUtil.getPosition(selectionFor(1));
                n2 = 17;
                break;
            }
            case 21: {
                GameState.chosenAthlete = UiUtil.getPosition(selectionFor(1));
                GameState.commitSelection();
                n2 = 18;
                break;
            }
            case 22: {
                // Stages 1 and 2 pick directly. From stage 3 the carousel has an extra entry 0,
                // and choosing it opens state 19 with the picks made so far.
                if (GameScreen.stage > 2 && UiUtil.getPosition(selectionFor(1)) == 0) {
                    n2 = 19;
                }
                else if (GameScreen.stage <= 6) {
                    if (GameScreen.stage <= 2) {
                        GameScreen.values[GameScreen.stage - 1] = GameScreen.stageValues[UiUtil.getPosition(selectionFor(1))];
                    }
                    else if (UiUtil.getPosition(selectionFor(1)) > 0) {
                        GameScreen.values[GameScreen.stage - 1] = GameScreen.stageValues[UiUtil.getPosition(selectionFor(1)) - 1];
                    }
                    // Same sorted removal as in mode 19, applied to stageValues.
                    final int[] array2 = new int[GameScreen.stageValues.length - 1];
                    int n8 = 0;
                    while (GameScreen.stageValues[n8] < GameScreen.values[GameScreen.stage - 1]) {
                        array2[n8] = GameScreen.stageValues[n8];
                        ++n8;
                    }
                    while (n8 < array2.length) {
                        array2[n8] = GameScreen.stageValues[n8 + 1];
                        ++n8;
                    }
                    GameScreen.stageValues = array2;
                    // playerCount gets the stage just completed, which equals the number of picks,
                    // and then stage advances. Reaching stage 3 resets the carousel without
                    // shrinking it, because the extra entry appears; reaching stage 7 opens state
                    // 19.
                    GameState.playerCount = GameScreen.stage++;
                    if (GameScreen.stage == 3) {
                        UiUtil.setPosition(GameScreen.secondarySelection, 0);
                    }
                    else if (GameScreen.stage == 7) {
                        n2 = 19;
                    }
                    else {
                        --GameScreen.remaining;
                        UiUtil.setLength(GameScreen.secondarySelection, GameScreen.remaining);
                    }
                }
                break;
            }
        }
        if (n2 >= 0) {
            if (n == 21) {
                StateStack.replaceState(n2);
            }
            else {
                StateStack.pushState(n2);
            }
        }
    }

    /**
     * Turns pointer events at x = n3, y = n4 into carousel moves and confirms for mode n. Type 2
     * events are tracked as a horizontal drag, type 0 as a single tap, and any other type ends a
     * drag. The layout row under y decides what happens.
     */
    public static void handlePointer(final int n, final int n2, final int n3, final int n4) {
        final boolean b = n2 == 0;
        final boolean b2 = n2 == 2;
        final int state = UiUtil.findColumn(GameScreen.layoutBuffer, 1, n4);
        // A drag in row 1 sends a move each time x travels more than width / 8 from the anchor,
        // then re-anchors. For a width of 240, a start at 100 and a current x of 135 give -35 <
        // -30, so code 52 is sent and the anchor moves to 135.
        if (b2 && n != 18 && state == 1) {
            if (GameScreen.dragStartY < 0) {
                GameScreen.dragStartY = n3;
                return;
            }
            if (GameScreen.dragStartY - n3 < -(ScreenGraphics.getWidth2() >> 3)) {
                handleKey(n, 0, 52);
                GameScreen.dragStartY = n3;
                return;
            }
            if (GameScreen.dragStartY - n3 > ScreenGraphics.getWidth2() >> 3) {
                handleKey(n, 0, 54);
                GameScreen.dragStartY = n3;
                return;
            }
        }
        else if (b) {
            // A tap ends any drag.
            GameScreen.dragStartY = -1;
            if (state == 3) {
                handleKey(n, 0, 50);
                return;
            }
            if (state == 5) {
                handleKey(n, 0, 56);
                return;
            }
            // In mode 18 the header row sends code 52 for taps in its left 40 pixels and 54 in its
            // right 40 pixels, and confirms in between.
            if (n == 18) {
                if (state == 0) {
                    if (n3 < 40) {
                        handleKey(n, 0, 52);
                        return;
                    }
                    if (n3 > ScreenGraphics.getWidth2() - 40) {
                        handleKey(n, 0, 54);
                        return;
                    }
                    advance(n);
                    return;
                }
                else {
                    // Elsewhere on the map, finds the marker nearest the tap among those closer
                    // than half the width of sprite 414. Each closer hit lowers the bound, so the
                    // nearest marker wins and a tie keeps the lower index.
                    final int[] cursor = GameScreen.cursor;
                    int min = -1;
                    int n5 = ScreenGraphics.getSpriteWidth(414) >> 1;
                    final int n6 = n3;
                    for (int i = 0; i < 20; ++i) {
                        final int[] array2 = { GameScreen.boardPos[0] + 100 * GameScreen.slotPositions[i][0] / 100, GameScreen.boardPos[1] + 100 * GameScreen.slotPositions[i][1] / 100 };
                        int distanceCost;
                        if ((distanceCost = GameModeLogic.distanceCost(array2, n6, n4)) >= 0 && distanceCost < n5) {
                            min = i;
                            n5 = distanceCost;
                        }
                    }
                    // Tapping the marker already selected confirms it; tapping another marker only
                    // moves the cursor there.
                    if (min > -1) {
                        if (min == UiUtil.getPosition(cursor)) {
                            advance(n);
                        }
                        else {
                            UiUtil.setPosition(cursor, min);
                        }
                    }
                    return;
                }
            }
            else if (state == 1) {
                // In row 1, a tap within half an item width of the center confirms. For a width of
                // 240 and items 60 wide, that means x from 91 to 149.
                if (UiUtil.abs((ScreenGraphics.getWidth2() >> 1) - n3) < GameScreen.itemWidth >> 1) {
                    advance(n);
                }
                return;
            }
            else {
                int findIndex;
                // A tap on an unfocused option row focuses it and centers the view; a tap on the
                // focused row acts on it.
                if ((findIndex = UiUtil.findIndex(GameScreen.tiles, n4)) >= 0) {
                    final int[] info = UiUtil.getInfo(GameScreen.tiles);
                    if (UiUtil.getPosition(info) != findIndex) {
                        UiUtil.setPosition(info, findIndex);
                        UiUtil.centerView(GameScreen.tiles);
                    }
                    else {
                        final int n7 = ScreenGraphics.getWidth2() >> 1;
                        // The focused row confirms when it has no carousel or is the only row, and
                        // the tap is within half the rows' width of the center. Otherwise the side
                        // of the tap chooses code 52 or 54.
                        if ((selectionFor(findIndex) == null || GameScreen.filledCount == 1) && UiUtil.abs(n3 - n7) < UiUtil.getTotalWidth(GameScreen.rows) >> 1) {
                            advance(n);
                        }
                        else {
                            handleKey(n, 0, (n3 < n7) ? 52 : 54);
                        }
                    }
                }
            }
        }
        else {
            GameScreen.dragStartY = -1;
        }
    }

    /**
     * Advances per-frame animation. In mode 18 it first looks for a pending popup; when one is
     * due, it pushes state 80 and returns without animating that frame, so at most one popup opens
     * per call. Checks run in this order: bit 4096, then an unlock bit and a podium bit for each
     * cup marker, then Career.flags.
     */
    public static void updateAnimation() {
        if (GameScreen.screenId == 18) {
            if (GameState.isUnseen(4096)) {
                GameState.resultPanelType = 106;
                GameState.resultTitleId = 26;
                GameState.resultSubtitleId = 0;
                GameState.resultPagesLeft = 2;
                StateStack.pushState(80);
                return;
            }
            for (int i = 0; i < 20; ++i) {
                if ((i + 1) % 4 == 0) {
                    // 1 << 12 + k parses as 1 << (12 + k). For the cup at i = 7, k is 2, so the
                    // unlock bit is 1 << 14, the title is 16 + 1 = 17, and the podium bit below is
                    // 1 << 19.
                    if (Career.unlocked[i] && GameState.isUnseen(1 << 12 + (i + 1) / 4)) {
                        GameState.markSeen(1 << 12 + (i + 1) / 4);
                        GameState.resultPanelType = 106;
                        GameState.resultTitleId = 16 + i / 4;
                        GameState.resultSubtitleId = 0;
                        StateStack.pushState(80);
                        Career.flags = 0;
                        return;
                    }
                    if (GameState.stagePlaces[i] > 0 && GameState.stagePlaces[i] <= 3 && GameState.isUnseen(1 << 17 + (i + 1) / 4)) {
                        GameState.markSeen(1 << 17 + (i + 1) / 4);
                        GameState.resultPanelType = 106;
                        GameState.resultTitleId = 21 + i / 4;
                        GameState.resultSubtitleId = 0;
                        // The last cup, at i = 19, also sets medalSummaryPending.
                        if (i / 4 == 4) {
                            GameState.medalSummaryPending = true;
                        }
                        StateStack.pushState(80);
                        Career.flags = 0;
                        return;
                    }
                }
            }
            // The value 3 is tested before bit 1 alone, so it gets title 30 rather than 29. Each
            // branch clears the flags and adds a random offset from GameEngine.randomInt(5) to its
            // subtitle.
            if (Career.flags == 3) {
                GameState.resultPanelType = 106;
                GameState.resultTitleId = 30;
                GameState.resultSubtitleId = 36 + GameEngine.randomInt(5);
                Career.flags = 0;
                StateStack.pushState(80);
                return;
            }
            if (1 == (Career.flags & 0x1)) {
                GameState.resultPanelType = 106;
                GameState.resultTitleId = 29;
                GameState.resultSubtitleId = 31 + GameEngine.randomInt(5);
                Career.flags = 0;
                StateStack.pushState(80);
                return;
            }
            if (4 == (Career.flags & 0x4)) {
                GameState.resultPanelType = 106;
                GameState.resultTitleId = 41;
                GameState.resultSubtitleId = 31 + GameEngine.randomInt(5);
                Career.flags = 0;
                StateStack.pushState(80);
                return;
            }
        }
        UiUtil.scrollTowards(GameScreen.tiles, ScreenGraphics.getHeight2() << 7);
        UiUtil.decayAll(GameScreen.pressFlags);
        final int n2 = UiUtil.getInfoValue(GameScreen.tiles);
        // Eases the focused row's carousel, and selection as well even when another row has focus.
        if (selectionFor(n2) != null) {
            UiUtil.updateOffset(selectionFor(n2));
        }
        UiUtil.updateOffset(GameScreen.selection);
        if (GameScreen.tutorialMode) {
            UiUtil.smoothMove(GameScreen.messageFrame, 512, 8192);
        }
        // Each drag offset moves 20 toward -200 and is clamped there.
        for (int j = 0; j < 2; ++j) {
            if (GameScreen.dragOffsets[j] > -200) {
                GameScreen.dragOffsets[j] -= 20;
            }
            if (GameScreen.dragOffsets[j] < -200) {
                GameScreen.dragOffsets[j] = -200;
            }
        }
        if (GameScreen.screenId == 18) {
            // swingTimer steps by 20 and jumps from above 500 to -500, so wobble = |timer / 50|
            // falls from 10 to 0 and climbs back. A timer of 260 gives 5; after 520 wraps to -500,
            // it gives 10.
            GameScreen.swingTimer += 20;
            if (GameScreen.swingTimer > 500) {
                GameScreen.swingTimer = -500;
            }
            GameScreen.wobble = UiUtil.abs(GameScreen.swingTimer / 50);
        }
    }

    /**
     * Rebuilds the heading. Mode 22 shows the current stage, mode 18 follows the cursor, and other
     * modes keep the title enter set.
     */
    private static void updateSubtitle() {
        if (GameScreen.screenId == 22) {
            GameScreen.title = ResourceCache.getString(115) + " " + GameScreen.stage + ": " + ResourceCache.getString(61);
            return;
        }
        if (GameScreen.screenId == 18) {
            final int[] cursor = GameScreen.cursor;
            final int position = UiUtil.getPosition(cursor) + 1;
            // every fourth marker is a special stage with its own title
            if (position % 4 == 0) {
                // Cup markers use string 146 + position / 4, so position 4 gives 147 and position
                // 20 gives 151, with no subtitle.
                GameScreen.title = ResourceCache.getString(position / 4 + 147 - 1);
                GameScreen.hasSubtitle = false;
                return;
            }
            // Regular markers count only non-cup markers. Position 6 gives 6 - 1 = 5, titled with
            // string 145 and 5, and the subtitle is string 103 + sequence[4], the same entry
            // advance starts.
            final int number = position - position / 4;
            GameScreen.title = new StringBuffer().append(ResourceCache.getString(145)).append(" ").append(number).toString();
            GameScreen.subtitle = ResourceCache.getString(103 + GameScreen.sequence[number - 1]);
            GameScreen.hasSubtitle = true;
        }
    }

    /**
     * Loads string n into the message buffer and replaces %U1 and %U2 with the best and record
     * values of the entry under selection. It then turns each backslash-n pair into a line break
     * and rewraps the panel.
     */
    private static void showMessage(final int n) {
        UiUtil.clearText(GameScreen.messageBuf);
        final StringBuffer text;
        (text = UiUtil.getText(GameScreen.messageBuf)).append(ResourceCache.getString(n));
        final int position = UiUtil.getPosition(GameScreen.selection);
        // In mode 19, after the first pick, entry 0 is the extra item. Token entries therefore use
        // position - 1, and at position 0 the placeholders stay as they are.
        if (GameScreen.screenId == 19) {
            if (GameScreen.progress < 1) {
                UiUtil.replaceAll(text, "%U1", GameHud.formatValue(GameState.bestValues[GameScreen.tokens[position]], GameScreen.tokens[position], true, false));
                UiUtil.replaceAll(text, "%U2", GameHud.formatValue(GameState.recordValues[GameScreen.tokens[position]], GameScreen.tokens[position], true, false));
            }
            else if (position != 0) {
                UiUtil.replaceAll(text, "%U1", GameHud.formatValue(GameState.bestValues[GameScreen.tokens[position - 1]], GameScreen.tokens[position - 1], true, false));
                UiUtil.replaceAll(text, "%U2", GameHud.formatValue(GameState.recordValues[GameScreen.tokens[position - 1]], GameScreen.tokens[position - 1], true, false));
            }
        }
        else {
            UiUtil.replaceAll(text, "%U1", GameHud.formatValue(GameState.bestValues[position], position, true, false));
            UiUtil.replaceAll(text, "%U2", GameHud.formatValue(GameState.recordValues[position], position, true, false));
        }
        // The Java literal "\\n" is a backslash followed by n, as written in the stored strings.
        UiUtil.replaceAll(text, "\\n", "\n");
        updateMessageFrame();
    }

    /**
     * Wraps at the screen width minus one eighth, the same width layoutScreen measured, and gives
     * the frame the new text size as its target. updateAnimation moves the frame toward that
     * target with smoothMove each frame.
     */
    private static void updateMessageFrame() {
        UiUtil.wrapText(GameScreen.messageBuf, ScreenGraphics.getWidth2() - ScreenGraphics.getWidth2() / 8);
        UiUtil.setTargetSize(GameScreen.messageFrame, UiUtil.getWidth(GameScreen.messageBuf), UiUtil.getHeight(GameScreen.messageBuf));
    }

    /**
     * Draws one frame for mode n: the mode 18 map or the item carousel first, then the heading in
     * row 0, the option rows, the tutorial message and the scroll arrows. Carousel positions use
     * 13 fractional bits, so one item step is 8192 and positions are shifted left by 13.
     */
    public static void render(final int n) {
        final int n2 = 2048;
        final int n3 = 4096;
        final int n4 = 4096;
        final int n5 = 4096;
        final int n6 = 8192;
        if (n == 18) {
            final int[] cursor = GameScreen.cursor;
            final int position = UiUtil.getPosition(cursor);
            final int offset = UiUtil.getOffset(cursor);
            final int[] array = GameScreen.slotPositions[GameScreen.lastPicked];
            // The remaining fraction of the step, |offset - (position << 13)|, is multiplied by
            // the distance between the new and old markers. The shift falls to zero as the cursor
            // settles, which slides the map from the old marker to the new one.
            final int n7 = UiUtil.fromFixed(UiUtil.abs(offset - (position << 13)) * 100 * (GameScreen.slotPositions[position][0] - array[0]) / 100);
            final int n8 = UiUtil.fromFixed(UiUtil.abs(offset - (position << 13)) * 100 * (GameScreen.slotPositions[position][1] - array[1]) / 100);
            SceneRenderer.fillGradient(0, ScreenGraphics.getWidth2(), ScreenGraphics.getHeight2(), 1818622, 367082);
            final int n9 = ScreenGraphics.getWidth2() >> 1;
            final int n10 = ScreenGraphics.getHeight2() >> 1;
            // When the map is wider than the screen, x is kept between width minus the map width
            // and 0, using sprite 408's size; y has only a lower bound. For example, width 240 and
            // marker 0 at x 31 give 120 - 31 = 89, which is clamped to 0.
            GameScreen.boardPos[0] = UiUtil.max(UiUtil.min(n9 - 100 * GameScreen.slotPositions[position][0] / 100 + n7, n9 - (ScreenGraphics.getWidth2() >> 1)), n9 - (ScreenGraphics.getSpriteWidth(408) - (ScreenGraphics.getWidth2() >> 1)));
            GameScreen.boardPos[1] = UiUtil.max(n10 - 100 * GameScreen.slotPositions[position][1] / 100 + n8, n10 - (ScreenGraphics.getSpriteHeight(408) >> 1));
            final int n11 = GameScreen.boardPos[0];
            final int n12 = GameScreen.boardPos[1];
            // Map layers are sprites 408 to 411 and then 403 to 407, all drawn at the same origin.
            for (int i = 0; i < 4; ++i) {
                ScreenGraphics.drawSprite(i + 408, n11, n12);
            }
            for (int j = 0; j < 5; ++j) {
                ScreenGraphics.drawSprite(j + 403, n11, n12);
            }
            int n13;
            // The selected marker is drawn with sprite 413 if it is a cup, otherwise 414, centered
            // on its map point.
            if ((position + 1) % 4 == 0) {
                n13 = 413;
            }
            else {
                n13 = 414;
            }
            final int n14 = ScreenGraphics.getSpriteWidth(n13) >> 1;
            final int n15 = ScreenGraphics.getSpriteHeight(n13) >> 1;
            final int n16 = n11 + 100 * GameScreen.slotPositions[position][0] / 100;
            final int n17 = n12 + 100 * GameScreen.slotPositions[position][1] / 100;
            ScreenGraphics.drawSprite(n13, n16 - n14, n17 - n15);
            // The pointer sprite 412 sits just above the selected marker, raised by wobble.
            ScreenGraphics.drawSprite(412, n16 - (ScreenGraphics.getSpriteWidth(412) >> 1), n17 - n15 - ScreenGraphics.getSpriteHeight(412) - GameScreen.wobble);
            // Locked markers show sprite 415. Markers with a place of 1 to 3 show sprite 395 +
            // place - 1 for cups or 398 + place - 1 otherwise, so place 2 at a cup is 396.
            // Unlocked markers without such a place get no sprite here.
            for (int k = 0; k < 20; ++k) {
                final int n18 = n11 + 100 * GameScreen.slotPositions[k][0] / 100;
                final int n19 = n12 + 100 * GameScreen.slotPositions[k][1] / 100;
                final int n20 = GameState.stagePlaces[k];
                if (!Career.unlocked[k]) {
                    ScreenGraphics.drawSprite(415, n18 - (ScreenGraphics.getSpriteWidth(415) >> 1), n19 - (ScreenGraphics.getSpriteHeight(415) >> 1));
                }
                else if (n20 > 0 && n20 <= 3) {
                    int n21;
                    if ((k + 1) % 4 == 0) {
                        n21 = n20 + 395 - 1;
                    }
                    else {
                        n21 = n20 + 398 - 1;
                    }
                    ScreenGraphics.drawSprite(n21, n18 - (ScreenGraphics.getSpriteWidth(n21) >> 1), n19 - (ScreenGraphics.getSpriteHeight(n21) >> 1));
                }
            }
        }
        else {
            GameHud.drawBar(Globals.frameCounter);
            if (n != 18) {
                final int n22 = n;
                int[] array3;
                if (GameScreen.screenId == 21 || GameScreen.screenId == 22 || GameScreen.screenId == 20) {
                    array3 = GameScreen.secondarySelection;
                }
                else {
                    array3 = GameScreen.selection;
                }
                final int scrollOffset = UiUtil.getOffset(array3);
                UiUtil.getCellRect(GameScreen.layoutBuffer, GameScreen.bounds, 0, 1);
                // Items sit one pitch of itemWidth + margin apart, and x is the center plus the
                // index times the pitch minus the scroll offset times the pitch, so the item at
                // the offset is centered. For width 240, item 60 and margin 30, the pitch is 90;
                // at an offset of exactly 2, item 2 is at 120 and item 3 at 210.
                final int n23 = GameScreen.itemWidth + GameScreen.margin;
                final int n24 = (ScreenGraphics.getWidth2() + GameScreen.itemWidth) / 2;
                final boolean wrapping = UiUtil.isWrapping(array3);
                int n25 = UiUtil.getClampedPos(array3, n23, n24, wrapping);
                final int wrappedPos = UiUtil.getWrappedPos(array3, n23, n24, wrapping);
                int n26 = ScreenGraphics.getWidth2() / 2 + n25 * n23 - UiUtil.fromFixed(scrollOffset * n23);
                while (n25 <= wrappedPos) {
                    // floorMod wraps the index into 0 to remaining - 1, so with 12 entries, index
                    // -1 draws entry 11.
                    final int floorMod = UiUtil.floorMod(n25, GameScreen.remaining);
                    UiUtil.getCellRect(GameScreen.layoutBuffer, GameScreen.bounds, 0, 1);
                    final int[] bounds = GameScreen.bounds;
                    final int n27 = 0;
                    bounds[n27] = n26 - GameScreen.itemWidth / 2;
                    final int[] bounds2 = GameScreen.bounds;
                    final int n28 = 2;
                    bounds2[n28] = GameScreen.itemWidth;
                    final int n29 = GameScreen.itemHeight + GameScreen.spacing;
                    final int[] bounds3 = GameScreen.bounds;
                    final int n30 = 1;
                    bounds3[n30] += GameScreen.bounds[3] - n29 >> 1;
                    final int[] bounds4 = GameScreen.bounds;
                    final int n31 = 1;
                    bounds4[n31] += GameScreen.spacing;
                    if (!GameScreen.tutorialMode) {
                        final int[] bounds5 = GameScreen.bounds;
                        final int n32 = 1;
                        bounds5[n32] += GameScreen.bounds[3] - GameScreen.bounds[1] >> 2;
                    }
                    GameScreen.bounds[3] = GameScreen.itemHeight;
                    // Closeness is 8192 when the item is centered and 0 one step or more away,
                    // lifting the item by up to spacing pixels.
                    final int max = UiUtil.max(n6 - UiUtil.abs(scrollOffset - (floorMod << 13)), 0);
                    final int[] bounds6 = GameScreen.bounds;
                    final int n33 = 1;
                    bounds6[n33] -= UiUtil.fromFixed(max * GameScreen.spacing);
                    UiUtil.pushClip();
                    UiUtil.applyClip(GameScreen.bounds);
                    int n34;
                    // Modes 20 and 21 draw sprite 120 + index and mode 17 draws 108 + index. Modes
                    // 22 and 19 draw from stageValues and tokens on the same bases, with the extra
                    // entry shown as sprite 138 once it exists.
                    if (n22 != 21 && n22 != 20) {
                        if (n22 == 22) {
                            if (GameScreen.stage <= 2) {
                                n34 = 120 + GameScreen.stageValues[floorMod];
                            }
                            else if (floorMod == 0) {
                                n34 = 138;
                            }
                            else {
                                n34 = 120 + GameScreen.stageValues[floorMod - 1];
                            }
                        }
                        else if (n22 == 19) {
                            if (GameScreen.progress < 1) {
                                n34 = 108 + GameScreen.tokens[floorMod];
                            }
                            else if (floorMod == 0) {
                                n34 = 138;
                            }
                            else {
                                n34 = 108 + GameScreen.tokens[floorMod - 1];
                            }
                        }
                        else {
                            n34 = floorMod + 108;
                        }
                    }
                    else {
                        n34 = floorMod + 120;
                    }
                    ScreenGraphics.drawSprite(n34, GameScreen.bounds[0] + (GameScreen.bounds[2] - ScreenGraphics.getSpriteWidth(n34) >> 1), GameScreen.bounds[1] + (GameScreen.bounds[3] - ScreenGraphics.getSpriteHeight(n34) >> 1));
                    UiUtil.popClip();
                    ++n25;
                    n26 += n23;
                }
            }
        }
        // Row 0 is the heading.
        UiUtil.getCellRect(GameScreen.layoutBuffer, GameScreen.bounds, 0, 0);
        if (n == 18) {
            // The map heading is drawn only while peekState(0) returns 18.
            if (StateStack.peekState(0) == 18) {
                final int[] bounds7 = GameScreen.bounds;
                final int n35 = 0;
                bounds7[n35] += 40;
                if (GameScreen.hasSubtitle) {
                    UiUtil.drawScrollingText(2, GameScreen.title, GameScreen.bounds, 0, 0, n3, n2, Globals.animTime);
                    UiUtil.drawScrollingText(2, GameScreen.subtitle, GameScreen.bounds, 0, 0, n4, n6, Globals.animTime);
                }
                else {
                    UiUtil.drawScrollingText(2, GameScreen.title, GameScreen.bounds, 0, 0, n5, n5, Globals.animTime);
                }
                GameHud.drawSprites(GameScreen.bounds, 3, 2, 102, GameScreen.pressFlags, false);
            }
        }
        else {
            UiUtil.drawTiled(107, GameScreen.bounds);
            UiUtil.drawScrollingText(2, GameScreen.title, GameScreen.bounds, 0, 0, n5, n5, Globals.animTime);
        }
        // Option rows are clipped to the tiles view.
        UiUtil.pushClip();
        UiUtil.copyRect(GameScreen.tiles, GameScreen.bounds);
        UiUtil.applyClip(GameScreen.bounds);
        final int n36 = UiUtil.getInfoValue(GameScreen.tiles);
        for (int l = 0; l < 3; ++l) {
            if (GameScreen.slotFilled[l]) {
                UiUtil.computeSpan(GameScreen.tiles, GameScreen.bounds, l, 0);
                // The focused row, when it has a carousel, gets side arrows from the low two bits
                // of its edge flags.
                if (l == n36 && selectionFor(l) != null) {
                    final int[] selectionFor = selectionFor(l);
                    GameHud.drawSprites(GameScreen.bounds, UiUtil.getEdgeFlags(selectionFor) & 0x3, 0, 102, GameScreen.pressFlags, false);
                }
                int position2;
                if (selectionFor(l) != null) {
                    position2 = UiUtil.getPosition(selectionFor(l));
                }
                else {
                    position2 = 0;
                }
                UiUtil.padRect(GameScreen.bounds);
                switch (n) {
                    case 17: {
                        GameScreen.label = ResourceCache.getString(103 + position2);
                        break;
                    }
                    case 20:
                    case 21: {
                        GameScreen.label = ResourceCache.getString(63 + position2);
                        break;
                    }
                    // In mode 19 the label choice also rewrites tutorialMode: false on the extra
                    // entry after the first pick, true for token entries. That hides or shows the
                    // message panel and its arrows below.
                    case 19: {
                        if (GameScreen.progress < 1) {
                            GameScreen.label = ResourceCache.getString(103 + GameScreen.tokens[position2]);
                            GameScreen.tutorialMode = true;
                            break;
                        }
                        if (position2 == 0) {
                            GameScreen.label = ResourceCache.getString(81);
                            GameScreen.tutorialMode = false;
                            break;
                        }
                        GameScreen.label = ResourceCache.getString(103 + GameScreen.tokens[position2 - 1]);
                        GameScreen.tutorialMode = true;
                        break;
                    }
                    // Mode 22 labels use string 63 + value, with string 81 for the extra entry
                    // from stage 3 on.
                    case 22: {
                        if (GameScreen.stage <= 2) {
                            GameScreen.label = ResourceCache.getString(63 + GameScreen.stageValues[position2]);
                            break;
                        }
                        if (position2 == 0) {
                            GameScreen.label = ResourceCache.getString(81);
                            break;
                        }
                        GameScreen.label = ResourceCache.getString(63 + GameScreen.stageValues[position2 - 1]);
                        break;
                    }
                    default: {
                        GameScreen.label = "";
                        break;
                    }
                }
                // Mode 17 adds a counter such as 3/12 for position 2.
                if (n == 17) {
                    GameScreen.progressText = new StringBuffer().append(position2 + 1).append("/").append(12).toString();
                    UiUtil.drawScrollingText(2, GameScreen.progressText, GameScreen.bounds, 0, 0, n5, 0, Globals.animTime);
                    UiUtil.drawScrollingText(2, GameScreen.label, GameScreen.bounds, 0, 0, n5, n6, Globals.animTime);
                }
                else {
                    UiUtil.drawScrollingText(2, GameScreen.label, GameScreen.bounds, 0, 0, n5, n5, Globals.animTime);
                }
            }
        }
        UiUtil.popClip();
        UiUtil.getCellRect(GameScreen.layoutBuffer, GameScreen.bounds, 0, 4);
        // The message is clipped to the frame's size and drawn at its current view position.
        if (GameScreen.tutorialMode) {
            UiUtil.pushClip();
            final int[] sizes = UiUtil.getSizes(GameScreen.messageFrame);
            UiUtil.applyClip(sizes);
            UiUtil.getViewRect(GameScreen.messageFrame, GameScreen.bounds);
            UiUtil.drawText(GameScreen.messageBuf, GameScreen.bounds[0], GameScreen.bounds[1]);
            UiUtil.popClip();
        }
        int edgeFlags;
        // Scroll arrows use bits 2 and 3 of the edge flags: from the message frame in row 4 in
        // tutorial mode, otherwise from the tiles info in row 2.
        if (GameScreen.tutorialMode) {
            edgeFlags = (UiUtil.getClipFlags(GameScreen.messageFrame) & 0xC);
            UiUtil.getCellRect(GameScreen.layoutBuffer, GameScreen.bounds, 0, 4);
        }
        else {
            edgeFlags = (UiUtil.getEdgeFlags(UiUtil.getInfo(GameScreen.tiles)) & 0xC);
            UiUtil.getCellRect(GameScreen.layoutBuffer, GameScreen.bounds, 0, 2);
        }
        GameHud.drawSprites(GameScreen.bounds, edgeFlags, 1, 94, GameScreen.pressFlags, true);
    }

    /**
     * Maps an option row index to its carousel: 0 gives selection, 1 secondarySelection, 2 cursor
     * and anything else null. Callers treat null as a row without horizontal movement.
     */
    private static int[] selectionFor(final int n) {
        switch (n) {
            case 0: {
                return GameScreen.selection;
            }
            case 1: {
                return GameScreen.secondarySelection;
            }
            case 2: {
                return GameScreen.cursor;
            }
            default: {
                return null;
            }
        }
    }
}
