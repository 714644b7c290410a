public final class GameScreen {
    public static int[] values = new int[6];
    // map coordinates of the twenty level markers
    private static final int[][] slotPositions = new int[][] {{31, 127}, {58, 148}, {99, 151}, {146, 127}, {176, 212}, {211, 228}, {249, 228},
            {294, 208}, {384, 98}, {425, 83}, {458, 107}, {489, 145}, {535, 137}, {566, 110}, {608, 102}, {653, 122},
            {709, 176}, {754, 195}, {796, 203}, {859, 204}};
    private static int[][] gridBuffer;
    private static int[][] layoutBuffer;
    private static Object[] rows;
    private static Object[] tiles;
    private static int[] pressFlags = Ui.newRect(4);
    private static int[] selection;
    private static int[] secondarySelection;
    private static int[] cursor;
    private static int[] dragOffsets;
    private static int[][] messageFrame;
    private static Object[] messageBuf;
    private static int[] bounds = new int[4];
    private static int margin;
    private static int spacing;
    private static int[] sequence = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 2, 1, 7};
    private static int[] firstSet = new int[] {0, 1, 2};
    private static int[] secondSet = new int[] {3, 4, 5};
    private static int[] thirdSet = new int[] {6, 7, 8, 2, 1, 4};
    private static int[] fourthSet = new int[] {9, 10, 11, 8, 0, 4, 1, 6, 5};
    private static int[] fifthSet = new int[] {3, 8, 0, 6, 5, 2, 9, 1, 7, 4, 10, 11};
    private static int screenId;
    private static int stage;
    private static int remaining;
    private static int lastPicked;
    private static boolean tutorialMode;
    private static int progress;
    private static int filledCount;
    private static int itemWidth;
    private static int itemHeight;
    private static boolean[] slotFilled = new boolean[3];
    private static String label;
    private static String title;
    private static String progressText;
    private static int gapSize;
    private static int[] tokens;
    private static int[] stageValues;
    private static int bonus;
    private static int dragStartY;
    private static int wobble;
    private static int swingTimer;
    private static int[] boardPos;
    private static boolean hasSubtitle;
    private static String subtitle;

    public static void enter(final int n) {
        GameScreen.dragStartY = -1;
        GameScreen.selection = Ui.createCursor(12);
        GameScreen.secondarySelection = Ui.createCursor(18);
        GameScreen.cursor = Ui.createCursor(20);
        GameScreen.stageValues = new int[18];
        GameScreen.tokens = new int[12];
        GameScreen.screenId = n;
        GameScreen.tutorialMode = false;
        GameScreen.dragOffsets = new int[2];
        Engine.fill(GameScreen.dragOffsets, 0, 2, -200);
        for (int i = 0; i < 3; ++i) {
            GameScreen.slotFilled[i] = false;
        }
        switch (n) {
            case 20:
            case 21: {
                Engine.fill(GameScreen.values, 0, 6, Integer.MAX_VALUE);
                GameScreen.remaining = 18;
                GameScreen.title = Texts.get(61);
                GameScreen.tutorialMode = false;
                GameScreen.itemWidth = Gfx.imageWidth(110);
                GameScreen.itemHeight = Gfx.imageHeight(110);
                GameScreen.slotFilled[1] = true;
                break;
            }
            case 19: {
                for (int k = 0; k < 12; ++k) {
                    GameScreen.tokens[k] = k;
                }
                LevelSelect.init();
                GameScreen.progress = 0;
                // falls through to case 17
            }
            case 17: {
                GameScreen.remaining = 12;
                GameScreen.title = Texts.get(60);
                GameScreen.tutorialMode = true;
                GameScreen.itemWidth = Gfx.imageWidth(110);
                GameScreen.itemHeight = Gfx.imageHeight(110);
                GameScreen.slotFilled[0] = true;
                break;
            }
            case 18: {
                GameScreen3.mode = 2;
                GameScreen.remaining = 20;
                GameScreen.title = Texts.get(145) + " 1";
                GameScreen.itemWidth = Gfx.screenWidth();
                GameScreen.itemHeight = Gfx.screenHeight() - (Gfx.screenHeight() >> 2);
                GameScreen.slotFilled[2] = true;
                GameScreen.lastPicked = 0;
                GameScreen.swingTimer = 0;
                GameScreen.boardPos = new int[2];
                GameScreen.hasSubtitle = false;
                GameScreen.subtitle = "";
                GameScreen2.flags = 0;
                GameScreen.bonus = Gfx.screenWidth() - 80;
                break;
            }
            case 22: {
                for (int j = 0; j < 18; ++j) {
                    GameScreen.stageValues[j] = j;
                }
                Engine.fill(GameScreen.values, 0, 6, Integer.MAX_VALUE);
                GameScreen.stage = 1;
                GameScreen.remaining = 18;
                GameScreen.title = Texts.get(115) + " " + GameScreen.stage + ": " + Texts.get(61);
                GameScreen.tutorialMode = false;
                GameScreen.itemWidth = Gfx.imageWidth(110);
                GameScreen.itemHeight = Gfx.imageHeight(110);
                GameScreen.slotFilled[1] = true;
                break;
            }
        }
        GameScreen.gridBuffer = Ui.createGrid(3, 3);
        Ui.fillAxis(GameScreen.gridBuffer, 0, 30);
        Ui.fillAxis(GameScreen.gridBuffer, 1, 30);
        Ui.recomputePrefix(GameScreen.gridBuffer);
        GameScreen.rows = Ui.createState(3, 1);
        final int[][] grid = Ui.getGrid(GameScreen.rows);
        Ui.fillAxis(grid, 1, 0);
        GameScreen.tiles = Ui.createWrapper(GameScreen.rows);
        Ui.initWrapper(GameScreen.tiles);
        final int[] info = Ui.getInfo(GameScreen.tiles);
        int n2 = GameScreen.tutorialMode ? (2 * Gfx.fontHeight(2)) : Gfx.fontHeight(2);
        boolean b = false;
        int max = Ui.max(n2, 29);
        for (int l2 = 0; l2 < 3; ++l2) {
            if (GameScreen.slotFilled[l2]) {
                Ui.setSize(GameScreen.rows, l2, max);
                if (b) {
                    Ui.setCell(grid, 1, l2 << 1, 5);
                }
                b = true;
            }
            Ui.setFlag(info, l2, GameScreen.slotFilled[l2]);
        }
        Ui.moveBy(info, -1, 1);
        GameScreen.gapSize = Gfx.screenWidth() - (Gfx.screenWidth() >> 3);
        Ui.recomputePrefix(grid);
        GameScreen.layoutBuffer = Ui.createGrid(1, 6);
        if (GameScreen.tutorialMode) {
            GameScreen.messageBuf = Ui.createTextBlock(1);
            GameScreen.messageFrame = Ui.createLayout();
            if (n != 18) {
                showMessage(62);
            }
            else {
                showMessage(152);
            }
        }
        layoutScreen(n);
        if (n == 18) {
            refreshCursor();
        }
        updateSubtitle();
    }

    public static void refreshCursor() {
        final int position = Ui.getPosition(GameScreen.cursor);
        int n;
        if ((n = GameScreen3.levelStates[position]) > 0 && n <= 3) {
            if (GameScreen3.isFlagSet(4194304)) {
                Ui.setPosition(GameScreen.cursor, 0);
            }
            for (int i = 0; i < 20; ++i) {
                if (GameScreen2.completed[i] && (GameScreen3.levelStates[i] < 1 || GameScreen3.levelStates[i] > 3)) {
                    Ui.setPosition(GameScreen.cursor, i);
                    break;
                }
            }
            if (GameScreen.tutorialMode) {
                final int position2 = Ui.getPosition(GameScreen.cursor);
                if (!GameScreen2.completed[position2]) {
                    showMessage(153);
                }
                else if (GameScreen3.levelStates[position2] == 1) {
                    showMessage(156);
                }
                else if (GameScreen3.levelStates[position2] == 2) {
                    showMessage(155);
                }
                else if (GameScreen3.levelStates[position2] == 3) {
                    showMessage(154);
                }
                else {
                    showMessage(152);
                }
            }
        }
        updateSubtitle();
    }

    public static void showHint() {
        if (GameScreen.tutorialMode) {
            showMessage(62);
        }
    }

    public static void applyScreenMode(final int n) {
        Engine.unloadAll();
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
        Engine.loadGroup(n2);
        Engine.loadGroup(5);
    }

    private static void layoutScreen(final int n) {
        GameScreen.margin = Gfx.screenWidth() >> 3;
        GameScreen.spacing = Gfx.screenHeight() >> 6;
        GameScreen.filledCount = 0;
        for (int i = 0; i < 3; ++i) {
            if (GameScreen.slotFilled[i]) {
                ++GameScreen.filledCount;
            }
        }
        Ui.setCell(GameScreen.layoutBuffer, 0, 0, Gfx.screenWidth());
        Ui.fillAxis(GameScreen.layoutBuffer, 1, 0);
        if (n == 18) {
            Ui.setCell(GameScreen.layoutBuffer, 0, 0, GameScreen.bonus);
            Ui.setCell(GameScreen.layoutBuffer, 1, 0, 2 * Gfx.fontHeight(2));
        }
        else {
            Ui.setCell(GameScreen.layoutBuffer, 1, 0, Gfx.imageHeight(107));
            final int n2 = GameScreen.itemHeight + (Gfx.screenHeight() >> 5);
            Ui.setCell(GameScreen.layoutBuffer, 1, 1, n2);
        }
        if (GameScreen.tutorialMode) {
            Ui.setCell(GameScreen.layoutBuffer, 1, 2, Ui.getBoundsSize(GameScreen.rows));
            Ui.setCell(GameScreen.layoutBuffer, 1, 3, 12);
            Ui.setCell(GameScreen.layoutBuffer, 1, 5, Ui.max(14, Engine.getLevel()));
            int max = 0;
            final Object[] textBlock = Ui.createTextBlock(1);
            for (int j = 0; j < 12; ++j) {
                Ui.clearText(textBlock);
                Ui.getText(textBlock).append(Texts.get(62));
                Ui.wrapText(textBlock, Gfx.screenWidth() - Gfx.screenWidth() / 8);
                max = Ui.max(max, Ui.getHeight(textBlock));
            }
            Ui.setCellLimited(GameScreen.layoutBuffer, 1, 4, max, Gfx.screenHeight());
            Ui.distributeSpace(GameScreen.layoutBuffer, 1, new int[] { 0, 1, 0, 0, 1, 0 }, Gfx.screenHeight());
        }
        else {
            Ui.setCell(GameScreen.layoutBuffer, 1, 5, Engine.getLevel());
            Ui.recomputePrefix(GameScreen.layoutBuffer);
            if (n != 18) {
                Ui.setMinimum(GameScreen.layoutBuffer, 1, 2, Ui.getBoundsSize(GameScreen.rows), Gfx.screenHeight());
                Ui.distributeSpace(GameScreen.layoutBuffer, 1, new int[] { 0, 1, 0, 1, 0, 0 }, Gfx.screenHeight());
            }
        }
        Ui.setMaxWidth(GameScreen.rows, Ui.min(GameScreen.gapSize + 70 + 10, Gfx.screenWidth() - 70));
        Ui.recomputePrefix(Ui.getGrid(GameScreen.rows));
        Ui.getCellRect(GameScreen.layoutBuffer, GameScreen.bounds, 0, 2);
        Ui.updateBounds(GameScreen.tiles, GameScreen.bounds);
        Ui.centerView(GameScreen.tiles);
        Ui.saveTarget(Ui.getLayers(GameScreen.tiles));
        if (GameScreen.tutorialMode) {
            updateMessageFrame();
            Ui.getCellRect(GameScreen.layoutBuffer, GameScreen.bounds, 0, 4);
            Ui.setViewSize(GameScreen.messageFrame, GameScreen.bounds);
        }
    }

    public static void handleKey(final int n, final int n2, final int n3) {
        final boolean b = n2 == 0;
        boolean b2 = b && n3 == 53;
        if (n2 == 3 && (n3 == 1 || n3 == 0 || n3 == 19)) {
            b2 = true;
        }
        if (n == 18 && Engine.hasSound() && b && n3 == 35) {
            GameScreen3.musicOn = !GameScreen3.musicOn;
            GameScreen3.popupId = 106;
            if (GameScreen3.musicOn) {
                GameScreen3.popupText = 140;
            }
            else {
                GameScreen3.popupText = 141;
            }
            GameScreen3.popupDelay = 0;
            Screens.pushState(80);
        }
        if (Ui.isActionKey(n2)) {
            final int[] info = Ui.getInfo(GameScreen.tiles);
            int n4;
            if ((n4 = Ui.keyToVertical(n3)) != 0 && GameScreen.tutorialMode) {
                Ui.findColumn(GameScreen.messageFrame, Ui.keyToVertical(n3) * Gfx.fontHeight(1));
                Ui.markFull(GameScreen.pressFlags, n4 + 5 >> 1);
            }
            int keyToHorizontal;
            int[] n5;
            if ((keyToHorizontal = Ui.keyToHorizontal(n3)) != 0 && (n5 = selectionFor(Ui.getPosition(info))) != null) {
                if (n == 18) {
                    GameScreen.lastPicked = Ui.getPosition(GameScreen.cursor);
                }
                Ui.moveTo(n5, keyToHorizontal);
                Ui.markFull(GameScreen.pressFlags, keyToHorizontal + 1 >> 1);
                if (keyToHorizontal < 0) {
                    GameScreen.dragOffsets[0] = 200;
                }
                if (keyToHorizontal > 0) {
                    GameScreen.dragOffsets[1] = 200;
                }
                final int selected = Ui.getPosition(GameScreen.selection);
                if (n == 19) {
                    if (GameScreen.progress < 1 || selected != 0) {
                        showMessage(62);
                    }
                }
                else if (GameScreen.tutorialMode) {
                    if (n == 18) {
                        final int position = Ui.getPosition(GameScreen.cursor);
                        if (!GameScreen2.completed[position]) {
                            showMessage(153);
                        }
                        else if (GameScreen3.levelStates[position] == 1) {
                            showMessage(156);
                        }
                        else if (GameScreen3.levelStates[position] == 2) {
                            showMessage(155);
                        }
                        else if (GameScreen3.levelStates[position] == 3) {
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
        if (b2) {
            advance(n);
        }
        updateSubtitle();
    }

    private static void advance(final int n) {
        int n2 = -1;
        switch (n) {
            case 17: {
                GameScreen3.mode = 0;
                GameScreen3.levelIndex = Ui.getPosition(selectionFor(0));
                GameSession.init();
                n2 = 66;
                break;
            }
            case 19: {
                GameScreen3.mode = 1;
                if (GameScreen.progress > 0 && Ui.getPosition(selectionFor(0)) == 0) {
                    GameScreen3.levelIndex = LevelSelect.unlocked[0];
                    n2 = 66;
                }
                else if (GameScreen.progress < 12) {
                    if (GameScreen.progress < 1) {
                        LevelSelect.unlocked[GameScreen.progress] = GameScreen.tokens[Ui.getPosition(selectionFor(0))];
                    }
                    else if (Ui.getPosition(selectionFor(0)) > 0) {
                        LevelSelect.unlocked[GameScreen.progress] = GameScreen.tokens[Ui.getPosition(selectionFor(0)) - 1];
                    }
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
                    GameScreen.progress++;
                    LevelSelect.selectedSlot = GameScreen.progress;
                    if (GameScreen.progress == 1) {
                        Ui.setPosition(GameScreen.selection, 0);
                    }
                    else if (GameScreen.progress == 12) {
                        GameScreen3.levelIndex = LevelSelect.unlocked[0];
                        n2 = 66;
                    }
                    else {
                        --GameScreen.remaining;
                        Ui.setLength(GameScreen.selection, GameScreen.remaining);
                    }
                }
                break;
            }
            case 18: {
                GameScreen3.mode = 2;
                final int position = Ui.getPosition(selectionFor(2));
                if (GameScreen2.completed[position]) {
                    if ((position + 1) % 4 == 0) {
                        GameScreen2.singlePlayer = true;
                        final int n4 = position + 1;
                        int n5;
                        if ((n5 = n4 / 4) == 1) {
                            GameScreen2.pathNodes = GameScreen.firstSet;
                            GameScreen2.pathLength = 3;
                        }
                        else if (n5 == 2) {
                            GameScreen2.pathNodes = GameScreen.secondSet;
                            GameScreen2.pathLength = 3;
                        }
                        else if (n5 == 3) {
                            GameScreen2.pathNodes = GameScreen.thirdSet;
                            GameScreen2.pathLength = 6;
                        }
                        else if (n5 == 4) {
                            GameScreen2.pathNodes = GameScreen.fourthSet;
                            GameScreen2.pathLength = 9;
                        }
                        else if (n5 == 5) {
                            GameScreen2.pathNodes = GameScreen.fifthSet;
                            GameScreen2.pathLength = 12;
                        }
                        GameScreen3.levelIndex = GameScreen2.pathNodes[0];
                    }
                    else {
                        GameScreen2.singlePlayer = false;
                        final int n6 = position + 1;
                        final int n7 = n6 - n6 / 4 - 1;
                        GameScreen3.levelIndex = GameScreen.sequence[n7];
                    }
                    GameScreen2.difficulty = position;
                    GameScreen2.init();
                    n2 = 66;
                    break;
                }
                else {
                    GameScreen3.popupId = 415;
                    if ((position + 1) % 4 == 0) {
                        GameScreen3.popupText = 42;
                    }
                    else {
                        GameScreen3.popupText = 43;
                    }
                    GameScreen3.popupDelay = 0;
                    n2 = 80;
                    break;
                }
            }
            case 20: {
                GameScreen.values[0] = Ui.getPosition(selectionFor(1));
                n2 = 17;
                break;
            }
            case 21: {
                GameScreen3.selectedOption = Ui.getPosition(selectionFor(1));
                GameScreen3.commitSelection();
                n2 = 18;
                break;
            }
            case 22: {
                if (GameScreen.stage > 2 && Ui.getPosition(selectionFor(1)) == 0) {
                    n2 = 19;
                }
                else if (GameScreen.stage <= 6) {
                    if (GameScreen.stage <= 2) {
                        GameScreen.values[GameScreen.stage - 1] = GameScreen.stageValues[Ui.getPosition(selectionFor(1))];
                    }
                    else if (Ui.getPosition(selectionFor(1)) > 0) {
                        GameScreen.values[GameScreen.stage - 1] = GameScreen.stageValues[Ui.getPosition(selectionFor(1)) - 1];
                    }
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
                    GameScreen3.sceneIndex = GameScreen.stage++;
                    if (GameScreen.stage == 3) {
                        Ui.setPosition(GameScreen.secondarySelection, 0);
                    }
                    else if (GameScreen.stage == 7) {
                        n2 = 19;
                    }
                    else {
                        --GameScreen.remaining;
                        Ui.setLength(GameScreen.secondarySelection, GameScreen.remaining);
                    }
                }
                break;
            }
        }
        if (n2 >= 0) {
            if (n == 21) {
                Screens.replaceState(n2);
            }
            else {
                Screens.pushState(n2);
            }
        }
    }

    public static void handlePointer(final int n, final int n2, final int n3, final int n4) {
        final boolean b = n2 == 0;
        final boolean b2 = n2 == 2;
        final int state = Ui.getState(GameScreen.layoutBuffer, 1, n4);
        if (b2 && n != 18 && state == 1) {
            if (GameScreen.dragStartY < 0) {
                GameScreen.dragStartY = n3;
                return;
            }
            if (GameScreen.dragStartY - n3 < -(Gfx.screenWidth() >> 3)) {
                handleKey(n, 0, 52);
                GameScreen.dragStartY = n3;
                return;
            }
            if (GameScreen.dragStartY - n3 > Gfx.screenWidth() >> 3) {
                handleKey(n, 0, 54);
                GameScreen.dragStartY = n3;
                return;
            }
        }
        else if (b) {
            GameScreen.dragStartY = -1;
            if (state == 3) {
                handleKey(n, 0, 50);
                return;
            }
            if (state == 5) {
                handleKey(n, 0, 56);
                return;
            }
            if (n == 18) {
                if (state == 0) {
                    if (n3 < 40) {
                        handleKey(n, 0, 52);
                        return;
                    }
                    if (n3 > Gfx.screenWidth() - 40) {
                        handleKey(n, 0, 54);
                        return;
                    }
                    advance(n);
                    return;
                }
                else {
                    final int[] cursor = GameScreen.cursor;
                    int min = -1;
                    int n5 = Gfx.imageWidth(414) >> 1;
                    final int n6 = n3;
                    for (int i = 0; i < 20; ++i) {
                        final int[] array2 = { GameScreen.boardPos[0] + 100 * GameScreen.slotPositions[i][0] / 100, GameScreen.boardPos[1] + 100 * GameScreen.slotPositions[i][1] / 100 };
                        int distanceCost;
                        if ((distanceCost = Geometry.distanceCost(array2, n6, n4)) >= 0 && distanceCost < n5) {
                            min = i;
                            n5 = distanceCost;
                        }
                    }
                    if (min > -1) {
                        if (min == Ui.getPosition(cursor)) {
                            advance(n);
                        }
                        else {
                            Ui.setPosition(cursor, min);
                        }
                    }
                    return;
                }
            }
            else if (state == 1) {
                if (Ui.abs((Gfx.screenWidth() >> 1) - n3) < GameScreen.itemWidth >> 1) {
                    advance(n);
                }
                return;
            }
            else {
                int findIndex;
                if ((findIndex = Ui.findIndex(GameScreen.tiles, n4)) >= 0) {
                    final int[] info = Ui.getInfo(GameScreen.tiles);
                    if (Ui.getPosition(info) != findIndex) {
                        Ui.setPosition(info, findIndex);
                        Ui.centerView(GameScreen.tiles);
                    }
                    else {
                        final int n7 = Gfx.screenWidth() >> 1;
                        if ((selectionFor(findIndex) == null || GameScreen.filledCount == 1) && Ui.abs(n3 - n7) < Ui.fixedDiv(GameScreen.rows) >> 1) {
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

    public static void updateAnimation() {
        if (GameScreen.screenId == 18) {
            if (GameScreen3.isFlagSet(4096)) {
                GameScreen3.popupId = 106;
                GameScreen3.popupText = 26;
                GameScreen3.popupDelay = 0;
                GameScreen3.popupType = 2;
                Screens.pushState(80);
                return;
            }
            for (int i = 0; i < 20; ++i) {
                if ((i + 1) % 4 == 0) {
                    if (GameScreen2.completed[i] && GameScreen3.isFlagSet(1 << 12 + (i + 1) / 4)) {
                        GameScreen3.setFlag(1 << 12 + (i + 1) / 4);
                        GameScreen3.popupId = 106;
                        GameScreen3.popupText = 16 + i / 4;
                        GameScreen3.popupDelay = 0;
                        Screens.pushState(80);
                        GameScreen2.flags = 0;
                        return;
                    }
                    if (GameScreen3.levelStates[i] > 0 && GameScreen3.levelStates[i] <= 3 && GameScreen3.isFlagSet(1 << 17 + (i + 1) / 4)) {
                        GameScreen3.setFlag(1 << 17 + (i + 1) / 4);
                        GameScreen3.popupId = 106;
                        GameScreen3.popupText = 21 + i / 4;
                        GameScreen3.popupDelay = 0;
                        if (i / 4 == 4) {
                            GameScreen3.bonusUnlocked = true;
                        }
                        Screens.pushState(80);
                        GameScreen2.flags = 0;
                        return;
                    }
                }
            }
            if (GameScreen2.flags == 3) {
                GameScreen3.popupId = 106;
                GameScreen3.popupText = 30;
                GameScreen3.popupDelay = 36 + Engine.randomInt(5);
                GameScreen2.flags = 0;
                Screens.pushState(80);
                return;
            }
            if (1 == (GameScreen2.flags & 0x1)) {
                GameScreen3.popupId = 106;
                GameScreen3.popupText = 29;
                GameScreen3.popupDelay = 31 + Engine.randomInt(5);
                GameScreen2.flags = 0;
                Screens.pushState(80);
                return;
            }
            if (4 == (GameScreen2.flags & 0x4)) {
                GameScreen3.popupId = 106;
                GameScreen3.popupText = 41;
                GameScreen3.popupDelay = 31 + Engine.randomInt(5);
                GameScreen2.flags = 0;
                Screens.pushState(80);
                return;
            }
        }
        Ui.scrollTowards(GameScreen.tiles, Gfx.screenHeight() << 7);
        Ui.decayAll(GameScreen.pressFlags);
        final int n2 = Ui.getInfoValue(GameScreen.tiles);
        if (selectionFor(n2) != null) {
            Ui.updateOffset(selectionFor(n2));
        }
        Ui.updateOffset(GameScreen.selection);
        if (GameScreen.tutorialMode) {
            Ui.smoothMove(GameScreen.messageFrame, 512, 8192);
        }
        for (int j = 0; j < 2; ++j) {
            if (GameScreen.dragOffsets[j] > -200) {
                GameScreen.dragOffsets[j] -= 20;
            }
            if (GameScreen.dragOffsets[j] < -200) {
                GameScreen.dragOffsets[j] = -200;
            }
        }
        if (GameScreen.screenId == 18) {
            GameScreen.swingTimer += 20;
            if (GameScreen.swingTimer > 500) {
                GameScreen.swingTimer = -500;
            }
            GameScreen.wobble = Ui.abs(GameScreen.swingTimer / 50);
        }
    }

    private static void updateSubtitle() {
        if (GameScreen.screenId == 22) {
            GameScreen.title = Texts.get(115) + " " + GameScreen.stage + ": " + Texts.get(61);
            return;
        }
        if (GameScreen.screenId == 18) {
            final int[] cursor = GameScreen.cursor;
            final int position = Ui.getPosition(cursor) + 1;
            // every fourth marker is a special stage with its own title
            if (position % 4 == 0) {
                GameScreen.title = Texts.get(position / 4 + 147 - 1);
                GameScreen.hasSubtitle = false;
                return;
            }
            final int number = position - position / 4;
            GameScreen.title = new StringBuffer().append(Texts.get(145)).append(" ").append(number).toString();
            GameScreen.subtitle = Texts.get(103 + GameScreen.sequence[number - 1]);
            GameScreen.hasSubtitle = true;
        }
    }

    private static void showMessage(final int n) {
        Ui.clearText(GameScreen.messageBuf);
        final StringBuffer text;
        (text = Ui.getText(GameScreen.messageBuf)).append(Texts.get(n));
        final int position = Ui.getPosition(GameScreen.selection);
        if (GameScreen.screenId == 19) {
            if (GameScreen.progress < 1) {
                Ui.replaceAll(text, "%U1", ScreenGraphics.formatValue(GameScreen3.rowScores[GameScreen.tokens[position]], GameScreen.tokens[position], true, false));
                Ui.replaceAll(text, "%U2", ScreenGraphics.formatValue(GameScreen3.rowTimes[GameScreen.tokens[position]], GameScreen.tokens[position], true, false));
            }
            else if (position != 0) {
                Ui.replaceAll(text, "%U1", ScreenGraphics.formatValue(GameScreen3.rowScores[GameScreen.tokens[position - 1]], GameScreen.tokens[position - 1], true, false));
                Ui.replaceAll(text, "%U2", ScreenGraphics.formatValue(GameScreen3.rowTimes[GameScreen.tokens[position - 1]], GameScreen.tokens[position - 1], true, false));
            }
        }
        else {
            Ui.replaceAll(text, "%U1", ScreenGraphics.formatValue(GameScreen3.rowScores[position], position, true, false));
            Ui.replaceAll(text, "%U2", ScreenGraphics.formatValue(GameScreen3.rowTimes[position], position, true, false));
        }
        Ui.replaceAll(text, "\\n", "\n");
        updateMessageFrame();
    }

    private static void updateMessageFrame() {
        Ui.wrapText(GameScreen.messageBuf, Gfx.screenWidth() - Gfx.screenWidth() / 8);
        Ui.setTargetSize(GameScreen.messageFrame, Ui.getWidth(GameScreen.messageBuf), Ui.getHeight(GameScreen.messageBuf));
    }

    public static void render(final int n) {
        final int n2 = 2048;
        final int n3 = 4096;
        final int n4 = 4096;
        final int n5 = 4096;
        final int n6 = 8192;
        if (n == 18) {
            final int[] cursor = GameScreen.cursor;
            final int position = Ui.getPosition(cursor);
            final int offset = Ui.getOffset(cursor);
            final int[] array = GameScreen.slotPositions[GameScreen.lastPicked];
            final int n7 = Ui.fromFixed(Ui.abs(offset - (position << 13)) * 100 * (GameScreen.slotPositions[position][0] - array[0]) / 100);
            final int n8 = Ui.fromFixed(Ui.abs(offset - (position << 13)) * 100 * (GameScreen.slotPositions[position][1] - array[1]) / 100);
            Painter.fillGradient(0, Gfx.screenWidth(), Gfx.screenHeight(), 1818622, 367082);
            final int n9 = Gfx.screenWidth() >> 1;
            final int n10 = Gfx.screenHeight() >> 1;
            GameScreen.boardPos[0] = Ui.max(Ui.min(n9 - 100 * GameScreen.slotPositions[position][0] / 100 + n7, n9 - (Gfx.screenWidth() >> 1)), n9 - (Gfx.imageWidth(408) - (Gfx.screenWidth() >> 1)));
            GameScreen.boardPos[1] = Ui.max(n10 - 100 * GameScreen.slotPositions[position][1] / 100 + n8, n10 - (Gfx.imageHeight(408) >> 1));
            final int n11 = GameScreen.boardPos[0];
            final int n12 = GameScreen.boardPos[1];
            for (int i = 0; i < 4; ++i) {
                Gfx.drawImage(i + 408, n11, n12);
            }
            for (int j = 0; j < 5; ++j) {
                Gfx.drawImage(j + 403, n11, n12);
            }
            int n13;
            if ((position + 1) % 4 == 0) {
                n13 = 413;
            }
            else {
                n13 = 414;
            }
            final int n14 = Gfx.imageWidth(n13) >> 1;
            final int n15 = Gfx.imageHeight(n13) >> 1;
            final int n16 = n11 + 100 * GameScreen.slotPositions[position][0] / 100;
            final int n17 = n12 + 100 * GameScreen.slotPositions[position][1] / 100;
            Gfx.drawImage(n13, n16 - n14, n17 - n15);
            Gfx.drawImage(412, n16 - (Gfx.imageWidth(412) >> 1), n17 - n15 - Gfx.imageHeight(412) - GameScreen.wobble);
            for (int k = 0; k < 20; ++k) {
                final int n18 = n11 + 100 * GameScreen.slotPositions[k][0] / 100;
                final int n19 = n12 + 100 * GameScreen.slotPositions[k][1] / 100;
                final int n20 = GameScreen3.levelStates[k];
                if (!GameScreen2.completed[k]) {
                    Gfx.drawImage(415, n18 - (Gfx.imageWidth(415) >> 1), n19 - (Gfx.imageHeight(415) >> 1));
                }
                else if (n20 > 0 && n20 <= 3) {
                    int n21;
                    if ((k + 1) % 4 == 0) {
                        n21 = n20 + 395 - 1;
                    }
                    else {
                        n21 = n20 + 398 - 1;
                    }
                    Gfx.drawImage(n21, n18 - (Gfx.imageWidth(n21) >> 1), n19 - (Gfx.imageHeight(n21) >> 1));
                }
            }
        }
        else {
            ScreenGraphics.clear(Palette.background);
            if (n != 18) {
                final int n22 = n;
                int[] array3;
                if (GameScreen.screenId == 21 || GameScreen.screenId == 22 || GameScreen.screenId == 20) {
                    array3 = GameScreen.secondarySelection;
                }
                else {
                    array3 = GameScreen.selection;
                }
                final int scrollOffset = Ui.getOffset(array3);
                Ui.getCellRect(GameScreen.layoutBuffer, GameScreen.bounds, 0, 1);
                final int n23 = GameScreen.itemWidth + GameScreen.margin;
                final int n24 = (Gfx.screenWidth() + GameScreen.itemWidth) / 2;
                final boolean wrapping = Ui.isWrapping(array3);
                int n25 = Ui.getClampedPos(array3, n23, n24, wrapping);
                final int wrappedPos = Ui.getWrappedPos(array3, n23, n24, wrapping);
                int n26 = Gfx.screenWidth() / 2 + n25 * n23 - Ui.fromFixed(scrollOffset * n23);
                while (n25 <= wrappedPos) {
                    final int floorMod = Ui.floorMod(n25, GameScreen.remaining);
                    Ui.getCellRect(GameScreen.layoutBuffer, GameScreen.bounds, 0, 1);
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
                    final int max = Ui.max(n6 - Ui.abs(scrollOffset - (floorMod << 13)), 0);
                    final int[] bounds6 = GameScreen.bounds;
                    final int n33 = 1;
                    bounds6[n33] -= Ui.fromFixed(max * GameScreen.spacing);
                    Ui.pushClip();
                    Ui.applyClip(GameScreen.bounds);
                    int n34;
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
                    Gfx.drawImage(n34, GameScreen.bounds[0] + (GameScreen.bounds[2] - Gfx.imageWidth(n34) >> 1), GameScreen.bounds[1] + (GameScreen.bounds[3] - Gfx.imageHeight(n34) >> 1));
                    Ui.popClip();
                    ++n25;
                    n26 += n23;
                }
            }
        }
        Ui.getCellRect(GameScreen.layoutBuffer, GameScreen.bounds, 0, 0);
        if (n == 18) {
            if (Screens.peekState(0) == 18) {
                final int[] bounds7 = GameScreen.bounds;
                final int n35 = 0;
                bounds7[n35] += 40;
                if (GameScreen.hasSubtitle) {
                    Ui.drawScrollingText(2, GameScreen.title, GameScreen.bounds, 0, 0, n3, n2, Palette.text);
                    Ui.drawScrollingText(2, GameScreen.subtitle, GameScreen.bounds, 0, 0, n4, n6, Palette.text);
                }
                else {
                    Ui.drawScrollingText(2, GameScreen.title, GameScreen.bounds, 0, 0, n5, n5, Palette.text);
                }
                ScreenGraphics.drawSprites(GameScreen.bounds, 3, 2, 102, GameScreen.pressFlags, false);
            }
        }
        else {
            Ui.drawTiled(107, GameScreen.bounds);
            Ui.drawScrollingText(2, GameScreen.title, GameScreen.bounds, 0, 0, n5, n5, Palette.text);
        }
        Ui.pushClip();
        Ui.copyRect(GameScreen.tiles, GameScreen.bounds);
        Ui.applyClip(GameScreen.bounds);
        final int n36 = Ui.getInfoValue(GameScreen.tiles);
        for (int l = 0; l < 3; ++l) {
            if (GameScreen.slotFilled[l]) {
                Ui.getItemRect(GameScreen.tiles, GameScreen.bounds, l, 0);
                if (l == n36 && selectionFor(l) != null) {
                    final int[] selectionFor = selectionFor(l);
                    ScreenGraphics.drawSprites(GameScreen.bounds, Ui.getEdgeFlags(selectionFor) & 0x3, 0, 102, GameScreen.pressFlags, false);
                }
                int position2;
                if (selectionFor(l) != null) {
                    position2 = Ui.getPosition(selectionFor(l));
                }
                else {
                    position2 = 0;
                }
                Ui.padRect(GameScreen.bounds);
                switch (n) {
                    case 17: {
                        GameScreen.label = Texts.get(103 + position2);
                        break;
                    }
                    case 20:
                    case 21: {
                        GameScreen.label = Texts.get(63 + position2);
                        break;
                    }
                    case 19: {
                        if (GameScreen.progress < 1) {
                            GameScreen.label = Texts.get(103 + GameScreen.tokens[position2]);
                            GameScreen.tutorialMode = true;
                            break;
                        }
                        if (position2 == 0) {
                            GameScreen.label = Texts.get(81);
                            GameScreen.tutorialMode = false;
                            break;
                        }
                        GameScreen.label = Texts.get(103 + GameScreen.tokens[position2 - 1]);
                        GameScreen.tutorialMode = true;
                        break;
                    }
                    case 22: {
                        if (GameScreen.stage <= 2) {
                            GameScreen.label = Texts.get(63 + GameScreen.stageValues[position2]);
                            break;
                        }
                        if (position2 == 0) {
                            GameScreen.label = Texts.get(81);
                            break;
                        }
                        GameScreen.label = Texts.get(63 + GameScreen.stageValues[position2 - 1]);
                        break;
                    }
                    default: {
                        GameScreen.label = "";
                        break;
                    }
                }
                if (n == 17) {
                    GameScreen.progressText = new StringBuffer().append(position2 + 1).append("/").append(12).toString();
                    Ui.drawScrollingText(2, GameScreen.progressText, GameScreen.bounds, 0, 0, n5, 0, Palette.text);
                    Ui.drawScrollingText(2, GameScreen.label, GameScreen.bounds, 0, 0, n5, n6, Palette.text);
                }
                else {
                    Ui.drawScrollingText(2, GameScreen.label, GameScreen.bounds, 0, 0, n5, n5, Palette.text);
                }
            }
        }
        Ui.popClip();
        Ui.getCellRect(GameScreen.layoutBuffer, GameScreen.bounds, 0, 4);
        if (GameScreen.tutorialMode) {
            Ui.pushClip();
            final int[] sizes = Ui.getSizes(GameScreen.messageFrame);
            Ui.applyClip(sizes);
            Ui.getViewRect(GameScreen.messageFrame, GameScreen.bounds);
            Ui.drawText(GameScreen.messageBuf, GameScreen.bounds[0], GameScreen.bounds[1]);
            Ui.popClip();
        }
        int edgeFlags;
        if (GameScreen.tutorialMode) {
            edgeFlags = (Ui.getClipFlags(GameScreen.messageFrame) & 0xC);
            Ui.getCellRect(GameScreen.layoutBuffer, GameScreen.bounds, 0, 4);
        }
        else {
            edgeFlags = (Ui.getEdgeFlags(Ui.getInfo(GameScreen.tiles)) & 0xC);
            Ui.getCellRect(GameScreen.layoutBuffer, GameScreen.bounds, 0, 2);
        }
        ScreenGraphics.drawSprites(GameScreen.bounds, edgeFlags, 1, 94, GameScreen.pressFlags, true);
    }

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
