/**
 * Shows the ranking table of athletes: reset builds the row and column layout, update slides the
 * columns in and out and runs per-row animations, render draws the header and rows, and the input
 * handlers start the exit slide. The action value passed to each method picks the row order, the
 * column contents and the header. When the exit slide ends, or input arrives during the intro,
 * advance moves the state stack on according to the game mode, stepping through cup events or a
 * multi-level selection. All state is static, so reset must run for an action before update,
 * render or input use it.
 */
public final class Stage {
    private static int[][] board;
    private static Object[] sprites;
    private static Object[] scene;
    /**
     * Cooldowns indexed by scroll direction (2 and 3 are set), decayed on every update and passed
     * to drawSprites for the overlay.
     */
    private static int[] rowTimers = UiUtil.newRect(4);
    /**
     * Maps an item index to its row: slotIndex[item] = row.
     */
    private static int[] slotIndex;
    private static boolean[] slotUsed;
    private static int[] rect = new int[4];
    private static int[] clip = new int[4];
    private static int slotCount;
    /**
     * Horizontal slide position of each column in pixels, eased toward the screen width in the
     * intro and toward twice the width in the exit slide.
     */
    private static int[] columnProgress;
    private static int columnCount;
    public static int backdropState;
    /**
     * Set once input starts the exit slide; it stops the intro easing and sends playerPosition
     * back toward 0.
     */
    private static boolean animating;
    private static int animTicks;
    private static boolean showIntro;
    /**
     * One animation per row, used only for action 65 outside game mode 1; bonusIndex counts how
     * many have been started.
     */
    private static FrameAnimation[] bonusItems;
    private static int bonusIndex;
    private static String hudText;
    private static String drawText;
    private static String counterText;

    // Sets up the table layout and slot order for the given screen mode.
    public static void reset(int action) {
        showIntro = false;
        animating = false;
        boolean useSmall = (action == 67);
        // Action 67 works with three columns and three rows; every other action uses six columns
        // and one row per player.
        columnCount = useSmall ? 3 : 6;
        slotCount = GameState.playerCount;
        columnProgress = new int[columnCount];
        animTicks = 0;
        showIntro = (action != 67);
        if ((action == 67) && (GameState.lapIndex > 0)) {
            GameState.playerPosition = 0;
        }
        slotUsed = new boolean[slotCount];
        slotIndex = new int[slotCount];
        if ((action == 65) && (GameState.gameMode != 1)) {
            bonusItems = new FrameAnimation[6];
            for (int i = 0; i < GameState.playerCount; i++) {
                bonusItems[i] = new FrameAnimation();
            }
            bonusIndex = 0;
        }
        // Row i holds Round.order[i] for action 66 and GameState.ranking[i] otherwise; for example
        // ranking {2,0,1} gives slotIndex {1,2,0}.
        for (int i = 0; i < slotCount; i++) {
            int itemIndex = (action == 66)
                    ? Round.order[i]
                    : GameState.ranking[i];
            
            if (slotUsed[i]) {
                for (; (slotUsed[i] && (i < (slotUsed.length - 1))); i++) {
                }
            }
            slotIndex[itemIndex] = i;
            slotUsed[i] = true;
        }
        // The board has one full-width cell across and five rows down: a header, a 14-pixel row,
        // the table area, a row that is 65 pixels only for action 67, and a bottom row at least 14
        // pixels high.
        board = UiUtil.createGrid(1, 5);
        sprites = UiUtil.createState(useSmall ? 3 : slotCount, 4);
        // Rows are 31 pixels with 5-pixel gaps, so one row plus its gap is the 36-pixel step that
        // handleKey scrolls by.
        UiUtil.setRowHeights(sprites, 31);
        UiUtil.setGaps(sprites, 5);
        // Worked widths: a screen width of 240 and a sprite 166 width of 50 give mainWidth 40,
        // remaining 216 - 40 - 10 = 166 and width2 55.
        int mainWidth = (80 * ScreenGraphics.getSpriteWidth(166)) / 100;
        for (int i = 0; i < (useSmall ? 3 : slotCount); i++) {
            UiUtil.clampMin(sprites, i, 0, mainWidth, 31);
            int sidePad = 10;
            int remaining = (90 * ScreenGraphics.getWidth2()) / 100
                    - mainWidth - sidePad;
            int segments = 3;
            int width2 = remaining / segments;
            boolean multipleLaps = (action == 65)
                    && (GameState.lapCount > 1);
            
            // Multi-lap results get three equal columns (55, 55, 55); single-lap action 65 puts
            // the whole remainder (166) in column 1 and zero in columns 2 and 3; other actions use
            // half, one and a half and one share (27, 82, 55).
            if (multipleLaps) {
                UiUtil.clampMin(sprites, i, 1, width2, 31);
                UiUtil.clampMin(sprites, i, 2, width2, 31);
                UiUtil.clampMin(sprites, i, 3, width2, 31);
            } else if (action == 65) {
                UiUtil.clampMin(sprites, i, 1,
                        ((90 * ScreenGraphics.getWidth2()) / 100)
                        - mainWidth - 10, 31);
                UiUtil.clampMin(sprites, i, 2, 0, 31);
                UiUtil.clampMin(sprites, i, 3, 0, 31);
            } else {
                UiUtil.clampMin(sprites, i, 1, width2 >> 1, 31);
                UiUtil.clampMin(sprites, i, 2, width2 + (width2 >> 1), 31);
                UiUtil.clampMin(sprites, i, 3, width2, 31);
            }
        }
        UiUtil.recomputePrefix(UiUtil.getGrid(sprites));
        scene = UiUtil.createWrapper(sprites);
        UiUtil.initInfo(scene);
        UiUtil.setCell(board, 0, 0,
                ScreenGraphics.getWidth2());
        UiUtil.fillAxis(board, 1, 0);
        // Header height is three font lines for action 67, two for action 66 before the round
        // starts outside game mode 1, and one otherwise.
        UiUtil.setCell(board, 1, 0,
                (action == 67)
                    ? (ScreenGraphics.getFontHeight(2) * 3)
                    : (((action == 66) && !Round.started
                            && (GameState.gameMode != 1))
                        ? (ScreenGraphics.getFontHeight(2) << 1)
                        : ScreenGraphics.getFontHeight(2)));
        UiUtil.setCell(board, 1, 1, 14);
        UiUtil.setCell(board, 1, 4,
                Math.max(14, GameEngine.getBarHeight()));
        if (action == 67) {
            UiUtil.setCell(board, 1, 3, 65);
        }
        UiUtil.recomputePrefix(board);
        int totalWidth = ScreenGraphics.getHeight2();
        int columns = ScreenGraphics.getHeight2() - 1;
        // The table row is set after the prefix sums are rebuilt, from the screen height value.
        UiUtil.setClamped(board, 1, 2, totalWidth, columns);
        // The table row's rectangle becomes the scene bounds, so the rows scroll and centre inside
        // it.
        UiUtil.getCellRect(board, rect, 0, 2);
        UiUtil.updateBounds(scene, rect);
        UiUtil.centerView(scene);
        UiUtil.saveTarget(UiUtil.getLayers(scene));
    }

    // Queues the key event that matches the screen mode.
    public static void openMenu(int state) {
        if (state == 67) {
            GameEngine.addCommand(19);
            return;
        }
        GameEngine.addCommand(14);
    }

    public static void handleKey(int state, int key) {
        int dir = 0;
        boolean isAction = UiUtil.isActionKey(state);
        // A confirm is key 53 in state 0 (also what a pointer press sends when no clip flags are
        // set), key 1, 0 or 19 in state 3, or key 14 in state 3.
        int nMoved = (state == 0 && key == 53) ? 1 : 0;
        int nValidKey = (state == 3) && (key == 1 || key == 0 || key == 19) ? 1 : 0;
        int nBackKey = (state == 3) && (key == 14) ? 1 : 0;
        
        // Each vertical step scrolls one row plus gap; the cooldown index (dir + 5) >> 1 is 2 for
        // dir -1 and 3 for dir 1.
        if (isAction && (dir = UiUtil.keyToVertical(key)) != 0) {
            UiUtil.scrollBy(UiUtil.getLayers(scene), dir * 36);
            UiUtil.setCooldown(rowTimers, (dir + 5) >> 1);
        }
        if (nMoved != 0 || nValidKey != 0 || nBackKey != 0) {
            // A confirm during the intro skips the slide-out and calls advance at once with the
            // action on top of the state stack.
            if (showIntro) {
                advance(StateStack.peekState(0));
                return;
            }
            // After the intro, a confirm only counts once the last, slowest column is more than
            // half across (over 120 for a width of 240); it then starts the exit slide and drops
            // queued commands.
            if (columnProgress[columnCount - 1]
                    > (ScreenGraphics.getWidth2() >> 1)) {
                animating = true;
                GameEngine.clearCommands();
            }
        }
    }

    // Handles a pointer press on the table.
    public static void handlePointer(int action, int state, int position) {
        if (state == 0) {
            int[][] layers = UiUtil.getLayers(scene);
            
            // With no clip flags the table has nothing to scroll, so any press counts as a
            // confirm.
            if (UiUtil.getClipFlags(layers) == 0) {
                handleKey(0, 53);
                return;
            }
            int dirx;
            // Presses in board rows 1 and 4 are replayed through handleKey as keys 50 and 56.
            if ((dirx = UiUtil.findColumn(board, 1, position)) == 1) {
                handleKey(0, 50);
                return;
            }
            if (dirx == 4) {
                handleKey(0, 56);
                return;
            }
            
            // For action 67, row 3 also sends key 56 but does not return, so the same press is
            // still tested against the table rows.
            if (action == 67 && dirx == 3) {
                handleKey(0, 56);
            }
            int result;
            
            // A press on a table row selects that row and recentres the view on it.
            if ((result = UiUtil.findIndex(scene, position)) >= 0) {
                UiUtil.setPosition(UiUtil.getInfo(scene), result);
                UiUtil.centerView(scene);
            }
        }
    }

    public static void update(int action) {
        int boostSize = 8192;
        
        // In career mode, action 66 outside a cup stage pops the state stack on every update once
        // Career.started is set.
        if (GameState.gameMode == 2 && action == 66
                && !Career.cupStage && Career.started) {
            StateStack.popState();
        }
        if ((action == 65) && (GameState.gameMode != 1)) {
            for (int i = 0; i < 6; i++) {
                bonusItems[i].advance();
            }
            // The row animations run one after another: the first begins when column 0 reaches
            // full width, each later one waits until the previous has stopped, and bonusIndex ends
            // at playerCount.
            if (bonusIndex == 0 && columnProgress[bonusIndex]
                    == ScreenGraphics.getWidth2()) {
                bonusItems[bonusIndex].begin(208, 5, 500);
                bonusIndex++;
            } else if (bonusIndex > 0 && bonusIndex < GameState.playerCount
                    && !bonusItems[bonusIndex - 1].isRunning()) {
                bonusItems[bonusIndex].begin(208, 5, 500);
                bonusIndex++;
            }
        }
        UiUtil.scrollTowards(scene,
                ScreenGraphics.getHeight2() << 7);
        UiUtil.decayAll(rowTimers);
        if (!animating) {
            // Values are scaled by 8192 for smoothApproach and converted back by fromFixed; the
            // fourth argument halves with each later column, so later columns arrive later (with
            // six columns, width >> 2 for column 0 down to width >> 7 for column 5).
            for (int i = 0; i < columnCount; i++) {
                int shift = (columnCount < 6) ? 3 : 2;
                columnProgress[i] = UiUtil.fromFixed(UiUtil.smoothApproach(
                        boostSize * columnProgress[i],
                        boostSize * ScreenGraphics.getWidth2(),
                        512,
                        (boostSize * ScreenGraphics.getWidth2()) >> (shift + i)));
            }
        }
        // The intro ends when the last column is fully in and, for action 65 outside game mode 1,
        // every row animation has started and the last one has stopped; command 1 is then queued
        // on a cleared queue.
        if (showIntro && columnProgress[columnCount - 1]
                    >= ScreenGraphics.getWidth2()
                    && (action != 65
                    || GameState.gameMode == 1
                    || (bonusIndex >= GameState.playerCount
                    && !bonusItems[GameState.playerCount - 1].isRunning()))) {
            showIntro = false;
            GameEngine.clearCommands();
            GameEngine.addCommand(1);
        }
        // For action 67 the panel eases toward GameState.getPanelRise() until the exit slide
        // starts.
        if (action == 67 && !animating) {
            GameState.playerPosition = UiUtil.fromFixed(UiUtil.smoothApproach(
                    boostSize * GameState.playerPosition,
                    boostSize * GameState.getPanelRise(),
                    512,
                    (boostSize * GameState.getPanelRise()) >> 4));
        }
        if (animating) {
            if (action == 67) {
                GameState.playerPosition = UiUtil.fromFixed(UiUtil.smoothApproach(
                        boostSize * GameState.playerPosition,
                        0,
                        512,
                        (boostSize * GameState.getPanelRise()) >> 4));
            }
            for (int i = 0; i < columnCount; i++) {
                int shift = (columnCount < 6) ? 3 : 1;
                // The target 16384 * width is twice the width in the 8192 scale, which is why the
                // check below compares against 2 * width and the rows slide fully off the other
                // side.
                columnProgress[i] = UiUtil.fromFixed(UiUtil.smoothApproach(
                        boostSize * columnProgress[i],
                        16384 * ScreenGraphics.getWidth2(),
                        512,
                        (boostSize * ScreenGraphics.getWidth2()) >> (shift + i)));
            }
            animTicks += 20;
            if (columnProgress[columnCount - 1] == 2 * ScreenGraphics.getWidth2()) {
                advance(action);
            }
        }
    }

    /**
     * Moves the state stack on once the table is dismissed, choosing by game mode and action
     * value; in game modes 0, 1 and 2, any path that falls through ends in popState.
     */
    private static void advance(int action) {
        if (GameState.gameMode == 2) {
            // In career mode, actions 65 and 67 only close the table.
            if (action == 65 || action == 67) {
                StateStack.popState();
                return;
            }
            // Career.paused alternates: the first dismissal pushes the level (below), and the next
            // one lands here to finish that level.
            if (Career.paused) {
                if (!Career.finished) {
                    if (Career.cupStage) {
                        // Cup stages step through cupEvents: with cupEventCount 3 and turn 1, turn
                        // becomes 2 and cupEvents[2] is loaded; at turn 2 the cup is marked
                        // finished instead.
                        if (Career.turn + 1 < Career.cupEventCount) {
                            Career.turn++;
                            GameState.levelIndex = Career.cupEvents[Career.turn];
                            StateStack.popState();
                            Career.paused = false;
                        } else {
                            StateStack.popState();
                            Career.finished = true;
                        }
                        return;
                    }
                    // the first empty order slot decides the flag
                    for (int pos = 0; pos < 6; pos++) {
                        if (GameState.ranking[pos] != 0) {
                            continue;
                        }
                        if (pos + 1 <= 3) {
                            if (Career.cupStage) {
                                Career.flags |= 8;
                            } else {
                                Career.flags |= 2;
                            }
                        }
                        break;
                    }
                    StateStack.popState();
                    return;
                }
                StateStack.popState();
                return;
            }
            if (!Career.finished) {
                // Opens the level's state, numbered 32 + levelIndex, and marks the career as
                // paused and started; once finished, a dismissal that is not paused falls through
                // to popState.
                StateStack.pushState(32 + GameState.levelIndex);
                Career.paused = true;
                Career.started = true;
                return;
            }

        } else {
            if (GameState.gameMode == 1) {
                if (action == 65 || action == 67) {
                    StateStack.popState();
                    return;
                }
                // Outside action 66, game mode 1 folds the scores into the totals and reorders
                // them only when the selection has started.
                if (action != 66) {
                    if (LevelSelect.started) {
                        GameModeLogic.accumulateScores();
                        Career.rankOrder();
                    }
                    StateStack.popState();
                    return;
                }
                // With fewer than two selected slots the level is entered without the multi-level
                // sequence.
                if (LevelSelect.selectedSlot < 2) {
                    LevelSelect.enterLevel(false);
                    return;
                }
                // Steps through the selected levels: with selectedSlot 3, turn 1 loads unlocked[1]
                // with loaded false, turn 2 loads unlocked[2] with loaded true, and turn 3 closes
                // the table.
                if (LevelSelect.started) {
                    LevelSelect.turn++;
                    if (LevelSelect.turn < LevelSelect.selectedSlot) {
                        GameState.levelIndex = LevelSelect.unlocked[LevelSelect.turn];
                        LevelSelect.loaded = (LevelSelect.turn == LevelSelect.selectedSlot - 1);
                        StateStack.pushState(32 + GameState.levelIndex);
                        return;
                    }
                    StateStack.popState();
                    return;
                }
                LevelSelect.enterLevel(true);
                return;
            } else if (GameState.gameMode != 0) {
                return;
            }
            // In game mode 0, action 66 swaps the table for the level's state instead of popping
            // it.
            if (action == 66) {
                StateStack.replaceState(32 + GameState.levelIndex);
                return;
            }

        }
        StateStack.popState();
    }

    // Draws the header texts, the item rows and the overlays.
    public static void render(int action) {
        // Actions 64, 65 and 67 draw the scene backdrop behind the table; others draw the bar
        // instead.
        if (action == 64 || action == 65 || action == 67) {
            SceneRenderer.drawScene(backdropState);
        } else {
            GameHud.drawBar(Globals.frameCounter);
        }
        // Action 67 and multi-lap action 65 show the lap string 116 + lapIndex; action 66 shows
        // string 100 before the round starts, then 101 or 102 depending on whether the career or
        // level selection has finished loading.
        hudText = "";
        if (action == 64) {
            hudText = ResourceCache.getString(103 + GameState.levelIndex);
        } else if (action == 65) {
            int laps = GameState.lapCount;
            if (laps > 1) {
                hudText = ResourceCache.getString(116 + GameState.lapIndex);
            } else {
                hudText = ResourceCache.getString(103 + GameState.levelIndex);
            }
        } else if (action == 67) {
            hudText = ResourceCache.getString(116 + GameState.lapIndex);
        } else if (!Round.started) {
            hudText = ResourceCache.getString(100);
        } else if (GameState.gameMode == 2) {
            if (!Career.finished) {
                hudText = ResourceCache.getString(101);
            } else {
                hudText = ResourceCache.getString(102);
            }
        } else if (GameState.gameMode == 1) {
            if (!LevelSelect.loaded) {
                hudText = ResourceCache.getString(101);
            } else {
                hudText = ResourceCache.getString(102);
            }
        }
        UiUtil.getCellRect(board, rect, 0, 0);
        // For action 67 the header has up to three lines: the level name, the lap text only when
        // there is more than one lap, and string 139 only while not animating.
        if (action == 67) {
            counterText = ResourceCache.getString(103 + GameState.levelIndex);
            UiUtil.drawScrollingText(2, counterText, rect, 0, 0, 4096, 0,
                    Globals.animTime);
            if (GameState.lapCount > 1) {
                UiUtil.drawScrollingText(2, hudText, rect, 0, 0, 4096, 4096,
                        Globals.animTime);
            }
            if (!animating) {
                UiUtil.drawScrollingText(2, ResourceCache.getString(139), rect,
                        0, 0, 4096, 8192, Globals.animTime);
            }
        } else if (action == 66 && !Round.started && GameState.gameMode != 1) {
            counterText = (GameState.gameMode == 2 && Career.cupStage)
                    ? ResourceCache.getString(147 + Career.stage / 4)
                    : ResourceCache.getString(103 + GameState.levelIndex);
            UiUtil.drawScrollingText(2, counterText, rect, 0, 5, 4096, 0,
                    Globals.animTime);
            UiUtil.drawScrollingText(2, hudText, rect, 0, 5, 4096, 8192,
                    Globals.animTime);
        } else {
            UiUtil.drawScrollingText(2, hudText, rect, 0, 5, 4096, 4096,
                    Globals.animTime);
        }
        UiUtil.copyRect(scene, rect);
        // Rows are drawn only when the clip push succeeds, and popClip is called only in that
        // case.
        if (UiUtil.pushClipRect(1, rect[1], rect[3])) {
            int[][] layers = UiUtil.getLayers(scene);
            UiUtil.getViewRect(layers, rect);
            UiUtil.setGridOrigin(sprites, rect[0], rect[1]);
            // Each item is drawn in its own row; action 67 draws only rows 0 to 2, matching its
            // three columns.
            for (int i = 0; i < GameState.playerCount; i++) {
                int itemIndex = slotIndex[i];
                if (action != 67 || itemIndex < 3) {
                    // Without action 67, progress 0 gives offset = width, so the row sits one
                    // screen to the left, 0 at full width, and -width at twice the width, so it
                    // leaves to the right; action 67 reverses this and uses column 2 - row, so row
                    // 0 moves last.
                    int offset = (action == 67)
                            ? (columnProgress[2 - itemIndex] - ScreenGraphics.getWidth2())
                            : (ScreenGraphics.getWidth2() - columnProgress[itemIndex]);
                    // The first item, outside game mode 1, gets its own frame tile (157) and
                    // divider sprite (164).
                    boolean first = (i == 0) && (GameState.gameMode != 1);
                    boolean ready = Round.started || action == 67;
                    boolean multipleLaps = (action == 65) && (GameState.lapCount > 1);
                    boolean fromOrder = (action == 66);
                    UiUtil.getRectAt(scene, rect, itemIndex);
                    UiUtil.computeSpan(scene, clip, itemIndex, 0);
                    
                    // The row rectangle is narrowed to start after the portrait span, and both are
                    // shifted by the slide offset.
                    rect[0] = rect[0] + clip[2];
                    rect[2] = rect[2] - clip[2];
                    rect[0] = rect[0] - offset;
                    clip[0] = clip[0] - offset;
                    int tile = first ? 157 : 160;
                    GameHud.drawFrame(rect, tile, true);
                    // Dividers sit at thirds of the row less padding per divider: a width of 300
                    // and padding of 10 put them at x + 90 and x + 180.
                    int padding = (ScreenGraphics.getSpriteWidth(163) * 13) / 100;
                    int divider = first ? 164 : 163;
                    if (multipleLaps) {
                        for (int k = 0; k < 3; k++) {
                            if (k > 0) {
                                ScreenGraphics.drawSprite(divider,
                                        rect[0] + ((k * rect[2]) / 3)
                                                - (padding * k),
                                        rect[1]);
                            }
                        }
                    }
                    // Once ready, the divider at two thirds is drawn even without multiple laps.
                    if (ready) {
                        ScreenGraphics.drawSprite(divider,
                                rect[0] + ((2 * rect[2]) / 3)
                                        - (padding << 1),
                                rect[1]);
                    }
                    // After the start the portrait follows the order or ranking entry for this
                    // row; before it, the item index selects it directly.
                    if (ready) {
                        int z = fromOrder
                                ? Round.order[itemIndex] : GameState.ranking[itemIndex];
                        ScreenGraphics.drawSprite(165 + GameState.athletes[z],
                                clip[0], clip[1]);
                    } else {
                        ScreenGraphics.drawSprite(165 + GameState.athletes[itemIndex],
                                clip[0], clip[1]);
                    }
                    for (int j = 1; j < 4; j++) {
                        UiUtil.computeSpan(scene, rect, itemIndex, j);
                        
                        rect[0] = rect[0] - offset;
                        
                        int column = j - 1;
                        if (column == 0) {
                            // For action 65 column 0 shows lap 0's result; outside game mode 1, on
                            // the current lap the text waits until this row's animation has been
                            // started and has stopped.
                            if (action == 65) {
                                drawText = GameHud.formatValue(
                                        GameState.results[i][column], GameState.levelIndex,
                                        false, true);
                                if (GameState.gameMode != 1) {
                                    if ((GameState.lapIndex == column) && (GameState.lapCount > 1)) {
                                        bonusItems[itemIndex].drawCentered(rect);
                                    }
                                    if ((GameState.lapIndex != column)
                                            || (!bonusItems[itemIndex].isRunning()
                                            && (bonusIndex > itemIndex))) {
                                        UiUtil.drawScrollingText(2, drawText,
                                                rect, 0, 0, 4096, 4096,
                                                Globals.animTime);
                                    }
                                } else {
                                    UiUtil.drawScrollingText(2, drawText, rect,
                                            0, 0, 4096, 4096, Globals.animTime);
                                }
                            } else if (Round.started || (action == 67)) {
                                // Other actions show the run start as a number with a full stop,
                                // for example "3.", once the round has started or for action 67.
                                int value = (action == 66)
                                        ? GameModeLogic.runStartByScore(itemIndex)
                                        : GameModeLogic.runStart(itemIndex);
                                
                                UiUtil.drawScrollingText(2,
                                        new StringBuffer().append("")
                                        .append(value).append(".")
                                        .toString(),
                                        rect, 0, 0, 4096, 4096, Globals.animTime);
                            }
                        }
                        if (column == 1) {
                            // Column 1 shows the athlete's name for action 64, lap 1's result for
                            // multi-lap action 65 once that lap is reached, and the name for
                            // everything else.
                            if (action == 64) {
                                drawText = ResourceCache.getString(
                                        82 + GameState.athletes[i]);
                                
                                UiUtil.drawScrollingText(2, drawText, rect,
                                        0, 0, 0, 4096, Globals.animTime);
                            } else if ((action == 65) && (GameState.lapCount > 1)) {
                                drawText = GameHud.formatValue(
                                        GameState.results[i][column], GameState.levelIndex,
                                        false, true);
                                if (GameState.lapIndex >= column) {
                                    if (GameState.gameMode != 1) {
                                        if ((GameState.lapIndex == column) && (column != 0)) {
                                            bonusItems[itemIndex]
                                                    .drawCentered(rect);
                                        }
                                        if ((GameState.lapIndex != column)
                                                || (!bonusItems[itemIndex]
                                                .isRunning()
                                                && (bonusIndex > itemIndex))) {
                                            UiUtil.drawScrollingText(2,
                                                    drawText, rect, 0, 0,
                                                    4096, 4096, Globals.animTime);
                                        }
                                    } else {
                                        UiUtil.drawScrollingText(2, drawText,
                                                rect, 0, 0, 4096,
                                                4096, Globals.animTime);
                                    }
                                }
                            } else {
                                drawText = ResourceCache.getString(
                                        82 + GameState.athletes[i]);
                                // Before the start the name is laid out over the whole row after
                                // the portrait; with row width 200 and portrait 40 the fifth
                                // argument is (8192 * 200 / 240) >> 1 = 3413.
                                if (!Round.started) {
                                    UiUtil.getRectAt(scene, rect, itemIndex);
                                    UiUtil.computeSpan(scene, clip, itemIndex, 0);
                                    rect[0] = rect[0] + clip[2];
                                    rect[2] = rect[2] - clip[2];
                                    UiUtil.drawScrollingText(2, drawText, rect,
                                            -offset, 0,
                                            (8192 * rect[2]) / (rect[2] + clip[2]) >> 1,
                                            4096, Globals.animTime);
                                } else {
                                    UiUtil.drawScrollingText(2, drawText, rect,
                                            0, 0, 0, 4096, Globals.animTime);
                                }
                            }
                        } else if (column == 2) {
                            // Column 2 shows lap 2's result for multi-lap action 65 once that lap
                            // is reached, with the same animation gating as the other lap columns.
                            if ((action == 65) && (GameState.lapCount > 1) && (GameState.lapIndex >= column)) {
                                drawText = GameHud.formatValue(
                                        GameState.results[i][column], GameState.levelIndex,
                                        false, true);
                                if (GameState.gameMode != 1) {
                                    if (GameState.lapIndex == column) {
                                        bonusItems[itemIndex].drawCentered(rect);
                                    }
                                    if ((GameState.lapIndex != column)
                                            || ((!bonusItems[itemIndex].isRunning())
                                            && (bonusIndex > itemIndex))) {
                                        UiUtil.drawScrollingText(2, drawText, rect,
                                                0, 0, 4096, 4096,
                                                Globals.animTime);
                                    }
                                } else {
                                    UiUtil.drawScrollingText(2, drawText, rect,
                                            0, 0, 4096, 4096, Globals.animTime);
                                }
                            } else if ((action != 64) && (action != 67)) {
                                // Action 66 shows total points only after the career or level
                                // selection has started; single-lap action 65 leaves this column
                                // empty.
                                if ((action == 66) && ((GameState.gameMode == 2
                                            && Career.started)
                                        || (GameState.gameMode == 1
                                        && LevelSelect.started))) {
                                    drawText = new StringBuffer().append("")
                                            .append(GameState.totalPoints[i]).toString();
                                    UiUtil.drawScrollingText(2, drawText, rect,
                                            0, 0, 4096, 4096, Globals.animTime);
                                }
                            } else {
                                // Actions 64 and 67 show the formatted column value for item i.
                                drawText = GameHud
                                        .formatValue(
                                            GameModeLogic.columnValue(
                                                    i),
                                            GameState.levelIndex,
                                                false, true);
                                
                                UiUtil.drawScrollingText(2, drawText,
                                        rect, 0, 0, 4096, 4096, Globals.animTime);
                            }

                        }
                    }
                }
            }
            UiUtil.popClip();
        }
        // Only bits 4 and 8 of the clip flags reach the overlay, which is hidden during the exit
        // slide.
        int clipFlags = UiUtil.getClipFlags(
                UiUtil.getLayers(scene)) & 12;
        UiUtil.copyRect(scene, rect);
        if (!animating) {
            GameHud.drawSprites(rect, clipFlags, 0, 94, rowTimers, true);
        }
        if (action == 67) {
            // Action 67 also draws the results panel at the eased playerPosition.
            GameHud.drawResults(action, GameState.playerPosition);
        }
    }
}
