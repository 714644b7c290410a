/**
 * Lays out and runs a modal text panel. buildPanel fills a 3-by-6 grid of cells with padding, an
 * optional backdrop sprite, a wrapped text block and optional rows for scroll arrows, then centres
 * the grid on screen. handleKey either confirms or scrolls the text viewport, and handlePointer
 * turns taps into those same key calls. scroll animates the viewport each frame, and paintPanel
 * draws the frame, backdrop, clipped text and arrows. All state is static and shared, so
 * buildPanel must run before the other methods.
 */
public final class ResultScreen {
   private static int[][] grid;
   private static int backdrop;
   private static int panelHeight;
   private static Object[] textBuffer;
   private static int[][] viewport;
   private static int lineSpacing;
   private static int[] bounds;
   private static int[] innerBounds;
   private static int[] scrollState;
   private static int fontScale;

   /**
    * An image id of 0 or less means the panel has no backdrop, and its cell gets zero height.
    */
   public static void buildPanel(int image, String text, int mode) {
      backdrop = image;
      panelHeight = 148;
      lineSpacing = 94;
      fontScale = 1;
      // Fixed 10-pixel padding cells around the content.
      UiUtil.setCell(grid, 0, 0, 10);
      UiUtil.setCell(grid, 0, 2, 10);
      UiUtil.setCell(grid, 1, 0, 10);
      UiUtil.setCell(grid, 1, 5, 10);
      UiUtil.setFont(textBuffer, 1);
      UiUtil.clearText(textBuffer);
      StringBuffer buffer = UiUtil.getText(textBuffer);
      buffer.append(text);
      // Counts first, second and third places only at every fourth stage index (3, 7, 11, 15, 19)
      // and writes them into the %U0, %U1 and %U2 placeholders. The flag is then cleared, so the
      // counts are substituted once.
      if(GameState.medalSummaryPending) {
         int[] counts = new int[3];
         GameEngine.fill(counts, 0, 3, 0);

         for(int i = 0; i < 20; ++i) {
            if((i + 1) % 4 == 0 && GameState.stagePlaces[i] == 1) {
               ++counts[0];
            }

            if((i + 1) % 4 == 0 && GameState.stagePlaces[i] == 2) {
               ++counts[1];
            }

            if((i + 1) % 4 == 0 && GameState.stagePlaces[i] == 3) {
               ++counts[2];
            }
         }

         UiUtil.replaceWithNumber(buffer, "%U0", counts[0]);
         UiUtil.replaceWithNumber(buffer, "%U1", counts[1]);
         UiUtil.replaceWithNumber(buffer, "%U2", counts[2]);
         GameState.medalSummaryPending = false;
      }

      // Literal backslash-n sequences in the text become real line breaks before wrapping.
      UiUtil.replaceAll(buffer, "\\n", "\n");
      // Text wraps at 80 percent of the screen width; on a 240-pixel screen that is 192.
      int textWidth = ScreenGraphics.getWidth2() * 80 / 100;
      UiUtil.setCell(grid, 0, 1, textWidth);
      UiUtil.wrapText(textBuffer, textWidth);
      UiUtil.setCell(grid, 1, 1, backdrop > 0?ScreenGraphics.getSpriteHeight(backdrop):0);
      int arrowHeight = lineSpacing > 0?ScreenGraphics.getSpriteHeight(lineSpacing):0;
      UiUtil.setCell(grid, 1, 2, 0);
      UiUtil.setCell(grid, 1, 4, 0);
      // The text cell is as tall as the wrapped text, capped at 80 percent of the screen height.
      UiUtil.setClamped(grid, 1, 3, UiUtil.getHeight(textBuffer), ScreenGraphics.getHeight2() * 80 / 100);
      int totalWidth = UiUtil.getTotalWidth(grid);
      int totalHeight = UiUtil.getTotalHeight(grid);
      UiUtil.setOrigin(grid, ScreenGraphics.getWidth2() - totalWidth >> 1, ScreenGraphics.getHeight2() - totalHeight >> 1);
      UiUtil.setTargetSize(viewport, UiUtil.getWidth(textBuffer), UiUtil.getHeight(textBuffer));
      UiUtil.getCellRect(grid, bounds, 1, 3);
      UiUtil.getViewRect(viewport, innerBounds);
      // text taller than its cell: make room for the scroll arrows
      if(innerBounds[3] > bounds[3]) {
         // The arrow rows take the arrow sprite's height plus 2, and the text cell is measured
         // again because those rows move its position.
         UiUtil.setCell(grid, 1, 2, arrowHeight + 2);
         UiUtil.setCell(grid, 1, 4, arrowHeight + 2);
         UiUtil.setClamped(grid, 1, 3, UiUtil.getHeight(textBuffer), ScreenGraphics.getHeight2() * 80 / 100);
         UiUtil.getCellRect(grid, bounds, 1, 3);
      }

      // Sizes the scrolling viewport to the final text cell.
      UiUtil.setViewSize(viewport, bounds);
   }

   public static void handleKey(int type, int key) {
      boolean confirm = false;
      // Type 0 with key 53, or type 3 with key 1, 0 or 19, counts as a confirm.
      if(type == 0 && key == 53) {
         confirm = true;
      }

      if(type == 3 && (key == 1 || key == 0 || key == 19)) {
         confirm = true;
      }

      if(confirm) {
         // While pages remain, the next title id is used and state 80 replaces this one to show
         // the next page. Reaching title 28 also sets seen-flag 4096.
         if(GameState.resultPagesLeft > 0) {
            --GameState.resultPagesLeft;
            ++GameState.resultTitleId;
            if(GameState.resultTitleId == 28) {
               GameState.markSeen(4096);
            }

            StateStack.replaceState(80);
         } else {
            // In game mode 1 with a current mode of 48 or more, the last page leads to state 25
            // rather than back to the previous state.
            if(GameState.gameMode == 1 && GameState.currentMode >= 48) {
               StateStack.replaceState(25);
               return;
            }

            StateStack.popState();
         }
      }

      if(UiUtil.isActionKey(type)) {
         int direction;
         if((direction = UiUtil.keyToVertical(key)) != 0) {
            UiUtil.scrollBy(viewport, UiUtil.keyToVertical(key) * ScreenGraphics.getFontHeight(fontScale));
            // Direction -1 gives cooldown slot (4 >> 1) = 2 and direction +1 gives slot (6 >> 1) =
            // 3.
            UiUtil.setCooldown(scrollState, direction + 5 >> 1);
         }
      }

   }

   public static void handlePointer(int type, int position) {
      if(type == 0) {
         // A tap when getClipFlags is zero confirms the panel, the same as key 53.
         if(UiUtil.getClipFlags(viewport) == 0) {
            handleKey(0, 53);
            return;
         }

         // A tap on the upper or lower arrow row (cells 2 and 4) is passed on as key 50 or 56, so
         // it scrolls through the same path as a key press.
         int cell = UiUtil.findColumn(grid, 1, position);
         int key = -1;
         if(cell == 2) {
            key = 50;
         } else if(cell == 4) {
            key = 56;
         }

         if(key > -1) {
            handleKey(0, key);
         }
      }

   }

   public static void scroll() {
      UiUtil.smoothMove(viewport, 256, ScreenGraphics.getHeight2() << 7);
      // Fades the arrow highlight cooldowns set in handleKey.
      UiUtil.decayAll(scrollState);
   }

   public static void paintPanel() {
      UiUtil.getOriginRect(grid, bounds);
      // Fills white inside a 4-pixel inset, then restores the rectangle so the frame is drawn at
      // full size.
      UiUtil.inflateRect(bounds, -4);
      ScreenGraphics.setColor(16777215);
      UiUtil.fillRect(bounds);
      UiUtil.inflateRect(bounds, 4);
      GameHud.drawFrame(bounds, panelHeight, false);
      if(backdrop > 0) {
         UiUtil.getCellRect(grid, bounds, 1, 1);
         UiUtil.drawImageAligned(backdrop, bounds, 0, 0, 4096, 4096);
      }

      // The text is clipped to the viewport, and the caller's clip is restored before the arrows
      // are drawn.
      UiUtil.pushClip();
      int[] clip;
      UiUtil.applyClip(clip = UiUtil.getSizes(viewport));
      UiUtil.getViewRect(viewport, bounds);
      UiUtil.drawText(textBuffer, bounds[0], bounds[1]);
      UiUtil.popClip();
      // Only clip flag bits 4 and 8 are passed on, together with the arrow sprite and scroll
      // cooldowns.
      GameHud.drawSprites(clip, UiUtil.getClipFlags(viewport) & 12, 0, lineSpacing, scrollState, true);
   }

   static {
      grid = UiUtil.createGrid(3, 6);
      textBuffer = UiUtil.createTextState();
      viewport = UiUtil.createLayout();
      bounds = new int[4];
      innerBounds = new int[4];
      scrollState = UiUtil.newRect(4);
   }
}
