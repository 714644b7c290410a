/**
 * Static heads-up display state and drawing for a set of integer game modes, chosen by the value
 * passed to setup. setup must run first, because it creates the per-side animations and rank
 * counters that update and render read. update runs once per tick: it advances timers and
 * animations, moves the mode-49 target, and eases the banner position. render then draws the
 * current mode's widgets and any result or record banner. All helpers share the scratch arrays
 * rect, bounds and matrix, so each drawing call overwrites whatever rect held before, and
 * formatValue builds every number string from resource templates.
 */
public final class GameHud {
  /**
   * Side index from GameModeLogic.leadingSide() as of the last update; -1 after setup means no
   * side leads.
   */
  private static int selectedIndex;
  /**
   * One counter per side. update zeroes the leading side's entry while it is not pressed, and
   * drawPlayerStatus shows a panel, text or sprite depending on whether the entry is positive, 2,
   * 3 or more, or between -1 and -4.
   */
  public static int[] rankCounts;
  private static int mode;
  /**
   * 3x3 layout grid that drawFrame refills on every call to lay out a nine-slice frame.
   */
  private static int[][] matrix;
  /**
   * Scratch rectangle as {x, y, width, height}, reused by almost every drawing helper.
   */
  private static int[] rect;
  private static int[] bounds;
  /**
   * Duration passed to each side panel's start; it shrinks as the rate grows and is clamped at
   * 100.
   */
  private static int gaugeWidth;
  private static FrameAnimation[] panels;
  public static FrameAnimation panel;
  /**
   * True while a side's rank panel has not been started; drawPlayerStatus clears it after starting
   * that panel once, and only setup sets it again.
   */
  public static boolean[] panelPending;
  /**
   * Animation clock for mode 49: steps by 20 and wraps at 500, so it takes the values 0, 20, ...,
   * 480.
   */
  private static int phase;
  /**
   * Target offset from anchors, with index 0 for x and index 1 for y; the drawn centre is
   * anchors[i] + positions[i].
   */
  public static int[] positions;
  public static int[] anchors;
  /**
   * Not reset by setup; gets 20 added each update and returns to 0 whenever the target jitters.
   */
  private static int frameTimer;
  private static int intervalFactor;
  public static int speed;
  public static boolean moved;

  /**
   * Banner bottom edge in pixels, eased toward a target in update and read by render.
   */
  private static int bannerY;
  private static int baseHeight;
  /**
   * One-shot request: mode 50 restarts panel 0 when this is set, then clears it.
   */
  public static boolean showResult;
  public static boolean highlight;
  /**
   * Holds the string most recently built by formatValue; every call overwrites it.
   */
  private static String resultText;
  private static int blinkTimer;

  static {
    // Grid for the nine-slice frame drawn by drawFrame.
    matrix = UiUtil.createGrid(3, 3);
    UiUtil.createGrid(3, 1);
    rect = new int[4];
    bounds = new int[4];
  }

  /**
   * Resets the per-round HUD state for newMode and, for mode 49 only, also places the moving
   * target and its movement settings.
   */
  public static void setup(int newMode) {
    blinkTimer = 0;
    mode = newMode;
    selectedIndex = -1;
    rankCounts = new int[2];
    highlight = false;
    gaugeWidth = 300;
    panels = new FrameAnimation[2];
    panelPending = new boolean[2];
    for (int i = 0; i < 2; i++) {
      panelPending[i] = true;
      panels[i] = new FrameAnimation();
    }
    panel = new FrameAnimation();
    // Every mode other than 49 stops here, so positions, anchors, speed and intervalFactor keep
    // whatever values they had before.
    if (newMode != 49)
      return;
    baseHeight = SceneRenderer.projectY(393216, -13271);
    phase = 0;
    // Each offset is a random draw minus half its span, so it is centred on the anchor; for
    // example a width of 240 gives -120 + randomInt(240).
    positions = new int[] {
        -(ScreenGraphics.getWidth2() >> 1) + GameEngine.randomInt(ScreenGraphics.getWidth2()),
        -baseHeight + GameEngine.randomInt(baseHeight << 1),
    };
    // The x anchor is mid-screen and the y anchor is baseHeight, so the target moves within
    // roughly [0, width] by [0, 2 * baseHeight].
    anchors = new int[] {
        ScreenGraphics.getWidth2() >> 1,
        baseHeight,
    };
    speed = 1;
    intervalFactor = 1;
  }

  /**
   * Advances one tick of HUD state for the current mode, then eases the banner in or out according
   * to GameState.elapsedTime.
   */
  public static void update() {
    switch (mode) {
      case 49:
        phase += 20;
        frameTimer += 20;
        // Wraps the phase so the sprite choice in render keeps cycling.
        if (phase >= 500)
          phase -= 500;
        // With intervalFactor 1 the threshold is 20, and since frameTimer has 20 added just above,
        // the target jitters on every update; a factor of 3 would make it jitter every third
        // update.
        if (frameTimer >= intervalFactor * 20) {
          GameModeLogic.jitter(positions, ScreenGraphics.getWidth2(), baseHeight << 1, speed);
          frameTimer = 0;
          moved = true;
        } else {
          moved = false;
        }
        // Keeps the absolute coordinate anchor + offset within 0 to 2 * anchor; for example with
        // anchor 120 an offset of -150 becomes -120.
        for (int i = 0; i < 2; i++) {
          if (positions[i] + anchors[i] < 0)
            positions[i] = -anchors[i];
          if (anchors[i] - positions[i] < 0)
            positions[i] = anchors[i];
        }
        // Lowest allowed offset for y: the target's centre must stay half a sprite above the
        // bottom bar. For example, height 320, bar 40, sprite 255 height 30 and anchor 100 give
        // 320 - 40 - 15 - 100 = 165.
        int maxY = ScreenGraphics.getHeight2() - GameEngine.getBarHeight() - ScreenGraphics.getSpriteHeight(255) / 2 - anchors[1];
        if (positions[1] > maxY)
          positions[1] = maxY;
        break;
      case 50:
        // Advances first, so a start triggered below begins on the next tick's advance.
        panels[0].advance();
        if (showResult) {
          int baseSpriteHeight = ScreenGraphics.getSpriteHeight(345);
          int baseY = ScreenGraphics.getHeight2() - GameEngine.getBarHeight() - baseSpriteHeight;
          // Centres the result animation horizontally, half of sprite 38's height above the meter
          // that sits on the bottom bar.
          panels[0].start(62, 3, 100, ScreenGraphics.getWidth2() >> 1, baseY - (ScreenGraphics.getSpriteHeight(38) >> 1));
          showResult = false;
        }
        // highlight lasts only while GameModeLogic.timer stays at 300 or below.
        if (highlight && GameModeLogic.timer > 300)
          highlight = false;
        break;
      case 51:
      case 52:
      case 54:
      case 57:
      case 58:
      case 59:
        if (GameModeLogic.running) {
          // Assignment inside the test: the leading side is stored, and its rank count is cleared
          // only when that side has not pressed.
          if ((selectedIndex = GameModeLogic.leadingSide()) > -1 && !GameModeLogic.pressed[selectedIndex])
            rankCounts[selectedIndex] = 0;
          // For example a rate of 600 gives 350 - 100 = 250, and a rate of 1800 gives 50, which is
          // clamped to 100.
          if ((gaugeWidth = 350 - GameModeLogic.computeRate() / 6) < 100)
            gaugeWidth = 100;
          for (int j = 0; j < 2; j++)
            panels[j].advance();
          // blinkTimer grows only while hint flag 2 is set and wraps once it passes 400, so
          // drawHint shows the hint for the first half of each cycle.
          if (GameState.hintFlags[2] && (blinkTimer += 20) > 400)
            blinkTimer = 0;
        }
        // Runs whether or not the game is running, so the shared panel finishes its animation
        // after play stops.
        panel.advance();
        break;
      case 53:
      case 56:
      case 48:
    }
    // slide the banner in, then back out
    if (GameState.elapsedTime > 3500 && GameState.elapsedTime < 5700) {
      int target = 8192 * UiUtil.min(ScreenGraphics.getSpriteHeight(187), 3 * (ScreenGraphics.getHeight2() >> 3));
      bannerY = UiUtil.fromFixed(UiUtil.smoothApproach(8192 * bannerY, target, 512, target >> 4));
      // Returns so the slide-out branch cannot run in the same tick; at exactly 5700 neither
      // branch runs.
      return;
    }
    if (GameState.elapsedTime > 5700) {
      int target = 8192 * UiUtil.min(ScreenGraphics.getSpriteHeight(187), 3 * (ScreenGraphics.getHeight2() >> 3));
      // Eases back toward 0 with the same step cap, so the banner slides up off the screen.
      bannerY = UiUtil.fromFixed(UiUtil.smoothApproach(8192 * bannerY, 0, 512, target >> 4));
    }
  }

  /**
   * Draws the current mode's HUD, then the overlay and at most one banner, with the best banner
   * taking precedence over the record banner.
   */
  public static void render() {
    switch (mode) {
      case 48:
      case 55:
        drawTitle(mode);
        if (GameState.showGauge && GameState.lapIndex < GameState.lapCount && !GameState.gaugeHidden) {
          int[] pressedFlags = new int[2];
          for (int i = 0; i < 2; i++)
            pressedFlags[i] = GameModeLogic.pressed[i] && GameModeLogic.timer < 200 ? 1 : 0;

          int gaugeX = ScreenGraphics.getWidth2() >> 4;
          int gaugeY = ScreenGraphics.getHeight2() / 3;
          int innerX = gaugeX + 12;
          int innerY = gaugeY + 12;
          ScreenGraphics.drawSprite(224, gaugeX, gaugeY);
          // Indexed by roundNumber - 1, so roundNumber must be at least 1; integer division drops
          // the remainder, for example 47 / 9 = 5.
          int fillLevel = GameState.targetHeights[GameState.roundNumber - 1] / 9;
          // The clip starts fillLevel * 9 pixels below the inner top (the * 100 / 100 changes
          // nothing), so sprite 225 shows only below that line.
          ScreenGraphics.setClip(0, innerY + fillLevel * 9 * 100 / 100, ScreenGraphics.getWidth2(), ScreenGraphics.getHeight2());
          ScreenGraphics.drawSprite(225, gaugeX, gaugeY);
          ScreenGraphics.setClip(0, 0, ScreenGraphics.getWidth2(), ScreenGraphics.getHeight2());
          // The overlay sprite id counts down as the level rises; for example fillLevel 5 selects
          // sprite 229.
          ScreenGraphics.drawSprite(234 - fillLevel, gaugeX, gaugeY);
          ScreenGraphics.drawSprite(185 + pressedFlags[0], gaugeX, gaugeY + 122);
          // the marker runs along a quarter circle of radius 696320 (fixed point)
          int distance = 696320 - (100 * GameModeLogic.positions[GameModeLogic.length - 1]) / 100;
          // Pythagoras: with the radius as hypotenuse and distance as one leg, chord is the other
          // leg. At position 0 the marker sits at (innerX + R, innerY), and at position R it sits
          // at (innerX, innerY + R).
          int chord = UiUtil.fixedSqrt(UiUtil.fixedMul(696320, 696320) - UiUtil.fixedMul(distance, distance));
          int padding = 0;
          int chordPx = UiUtil.fromFixed(chord);
          int distancePx = UiUtil.fromFixed(distance);
          int radiusPx = UiUtil.fromFixed(696320);
          // Marker sprite 184 replaces 183 once the position, in pixels, passes this round's
          // target height.
          int marker = UiUtil.fromFixed(GameModeLogic.positions[GameModeLogic.length - 1]) > GameState.targetHeights[GameState.roundNumber - 1] ? 1
                  : 0;
          ScreenGraphics.drawSprite(marker + 183, (innerX + radiusPx) - chordPx - (ScreenGraphics.getSpriteWidth(marker + 183) >> 1),
              (innerY + radiusPx) - distancePx - (ScreenGraphics.getSpriteHeight(marker + 183) >> 1));
          // The label shows 120 minus the position in pixels, for example 120 - 45 = "75".
          String label = "" + (120 - (UiUtil.fromFixed(GameModeLogic.positions[GameModeLogic.length - 1])));
          // The label ends just left of the marker's x, and its left edge is clamped at 0 so it
          // stays on screen.
          ScreenGraphics.drawFontString(2, label,
              UiUtil.max((gaugeX + radiusPx) - chordPx - ScreenGraphics.getFontStringWidth(2, label), 0), (gaugeY + radiusPx) - distancePx);
          // Threshold is R - (R - T) / 4 with T the target scaled by 8192, which is three quarters
          // of the way from T up to R; beyond it sprite 223 is drawn above the marker.
          if (GameModeLogic.positions[GameModeLogic.length - 1] > (696320 - (696320 - ((GameState.targetHeights[GameState.roundNumber - 1])
              * 8192)) / 4))
            ScreenGraphics.drawSprite(223, (innerX + radiusPx) - chordPx - (ScreenGraphics.getSpriteWidth(223) >> 1),
                ((innerY + radiusPx) - distancePx) - ScreenGraphics.getSpriteHeight(223));
        }
        break;
      case 49:
        drawTitle(mode);
        if (!GameState.roundOver) {
          drawTimer(mode);
          // phase below 125 uses 257, 250 to 375 uses 255, and 125 to 249 or above 375 uses 256.
          int sprite = 257;
          if (phase < 125)
            sprite = 257;
          else if (phase >= 250 && phase <= 375)
            sprite = 255;
          else
            sprite = 256;
          ScreenGraphics.drawSprite(sprite, (anchors[0] + positions[0]) - (ScreenGraphics.getSpriteWidth(sprite) >> 1),
              (anchors[1] + positions[1]) - (ScreenGraphics.getSpriteHeight(sprite) >> 1));
        } else if (GameModeLogic.countdown <= 0) {
          drawTimer(mode);
        }
        if (GameModeLogic.finished && !GameState.buttonsHidden)
          renderButtons(true);
        break;
      case 50:
        if (!GameState.meterHidden) {
          // For the first 3000 units of a phase, while laps remain, the countdown replaces the
          // meter.
          if (GameState.phaseTime < 3000 && GameState.lapIndex < GameState.lapCount) {
            drawCountdown(GameState.phaseTime);
          } else {
            drawTitle(mode);
            int barX = ScreenGraphics.getWidth2() >> 4;
            int barY = ScreenGraphics.getHeight2() / 6;
            // The bar spans the middle two thirds of the screen, starting one sixth down.
            int barHeight = ScreenGraphics.getHeight2() - ScreenGraphics.getHeight2() / 3;
            int segmentHeight = ScreenGraphics.getSpriteHeight(354);
            ScreenGraphics.drawSprite(353, barX, barY);
            // Tiles middle segments between the top cap 353 and the bottom cap 355; the +2 lets
            // one more tile fit when the gap is almost a whole segment.
            for (int y = barY + segmentHeight; y < (barY + barHeight + 2) - segmentHeight; y += segmentHeight)
              ScreenGraphics.drawSprite(354, barX, y);

            ScreenGraphics.drawSprite(355, barX, (barY + barHeight) - segmentHeight);
            int fillHeight;
            // fillHeight is budget's share of 819200 applied to barHeight, so a budget of 409600
            // fills half the bar; the bottom fill cap is drawn only when that share is positive.
            if ((fillHeight = UiUtil.fromFixed(UiUtil.fixedDiv(GameModeLogic.budget, 819200) * barHeight)) > 0)
              ScreenGraphics.drawSprite(352, barX + 2, (barY + barHeight) - segmentHeight);
            int fillSegment = ScreenGraphics.getSpriteHeight(351);
            // Tiles fill segments upward from just above the bottom cap until they reach the
            // fill's top.
            for (int y = ((barY + barHeight) - segmentHeight) - fillSegment; y > ((barY + barHeight) - fillHeight); y -= fillSegment)
              ScreenGraphics.drawSprite(351, barX + 2, y);

            ScreenGraphics.drawSprite(350, barX + 2, (barY + barHeight) - fillHeight);
            int markerSprite;
            int promptSprite;
            // In zone means the position lies within a window of width gapWidth centred on half of
            // 2588672, the full meter range used for the marker's x below.
            if (GameModeLogic.positions[GameModeLogic.length - 1] <= ((2588672 + GameModeLogic.gapWidth) >> 1)
                && GameModeLogic.positions[GameModeLogic.length - 1] >= ((2588672 - GameModeLogic.gapWidth) >> 1)) {
              markerSprite = 184;
              if (highlight) {
                promptSprite = 65;
              } else {
                promptSprite = 38;
              }
            } else {
              markerSprite = 183;
              if (highlight) {
                promptSprite = 65;
              } else {
                promptSprite = 39;
              }
            }
            int meterWidth = ScreenGraphics.getSpriteWidth(345);
            int meterHeight = ScreenGraphics.getSpriteHeight(345);
            int meterY = ScreenGraphics.getHeight2() - GameEngine.getBarHeight() - meterHeight;
            ScreenGraphics.drawSprite(promptSprite, ScreenGraphics.getWidth2() - ScreenGraphics.getSpriteWidth(promptSprite) >> 1,
                meterY - ScreenGraphics.getSpriteHeight(promptSprite));
            int markerHeight = ScreenGraphics.getSpriteHeight(markerSprite);
            int markerWidth = ScreenGraphics.getSpriteWidth(markerSprite);
            int meterX = (ScreenGraphics.getWidth2() >> 1) - (meterWidth >> 1);
            ScreenGraphics.drawSprite(345, ScreenGraphics.getWidth2() - meterWidth >> 1, meterY);
            int zoneSprite = 346;
            // Any gapWidth not listed keeps zone sprite 346.
            switch (GameModeLogic.gapWidth) {
              case 737280:
                zoneSprite = 346;
                break;
              case 606208:
                zoneSprite = 347;
                break;
              case 475136:
                zoneSprite = 348;
                break;
              case 294912:
                zoneSprite = 349;
                break;
            }
            ScreenGraphics.drawSprite(zoneSprite, ScreenGraphics.getWidth2() - meterWidth >> 1, meterY);
            int baseMarkerWidth = ScreenGraphics.getSpriteWidth(183);
            // The marker's x is its fraction of 2588672 applied to the meter width minus marker
            // 183's width; the last two terms centre a wider or narrower marker on where 183 would
            // sit.
            ScreenGraphics.drawSprite(markerSprite,
                (meterX + UiUtil.fromFixed(UiUtil.fixedDiv(GameModeLogic.positions[GameModeLogic.length - 1], 2588672) * (meterWidth - baseMarkerWidth))) - (markerWidth >> 1) + (baseMarkerWidth >> 1),
                meterY + (meterHeight - markerHeight >> 1));
            panels[0].drawAtAnchor();
          }
        }
        break;
      case 54:
      case 59:
        // No break after this case: modes 54 and 59 draw the hint and then fall into the shared
        // drawing below.
        if (GameModeLogic.running && GameState.raceStarted && GameState.playersReady
            && (GameState.hintFlags[1] || GameState.hintFlags[2]))
          drawHint();
      case 51:
      case 57:
      case 58:
        // Shows the title unless the checkpoint summary below is due, which uses the same three
        // conditions negated.
        if (GameState.checkpointCount <= 1 || GameState.checkpointTime >= 2500 || panel.isRunning())
          drawTitle(mode);
        if (GameState.phaseTime < 3000 && GameState.lapIndex < GameState.lapCount)
          drawCountdown(GameState.phaseTime);
        if (GameModeLogic.running && GameState.raceStarted && GameState.playersReady && !GameState.paused) {
          for (int j = 0; j < 2; j++)
            panels[j].drawAtAnchor();

          drawPlayerStatus();
        }
        if (GameModeLogic.running && GameState.raceStarted && !GameState.paused) {
          panel.drawAtAnchor();
          if (GameState.gameMode != 1) {
            if (GameState.checkpointCount > 1 && GameState.checkpointTime < 2500 && !panel.isRunning()) {
              int info[];
              // summarize fills info; a nonzero info[0] switches the second line to font 5.
              String lines[] = Career.formatDelta(info = Career.summarize(GameState.checkpointCount - 1));
              int font = info[0] != 0 ? 5 : 4;
              // Stacks sprite 93, then lines[1], then lines[0], each horizontally centred,
              // starting 1/32 down the screen.
              int y = ScreenGraphics.getHeight2() >> 5;
              ScreenGraphics.drawSprite(93, ScreenGraphics.getWidth2() - ScreenGraphics.getSpriteWidth(93) >> 1,
                  y);
              y += ScreenGraphics.getSpriteHeight(93);
              ScreenGraphics.drawFontString(font, lines[1],
                  ScreenGraphics.getWidth2() - ScreenGraphics.getFontStringWidth(font, lines[1]) >> 1, y);
              y += ScreenGraphics.getFontHeight(font);
              ScreenGraphics.drawFontString(2, lines[0],
                  ScreenGraphics.getWidth2() - ScreenGraphics.getFontStringWidth(2, lines[0]) >> 1, y);
            } else if (panel.isRunning()) {
              panel.drawAtAnchor();
            }
          }
        }
        break;
      case 52:
        if (GameModeLogic.running) {
          drawTitle(mode);
          if (GameState.phaseTime < 3000 && GameState.lapIndex < GameState.lapCount)
            drawCountdown(GameState.phaseTime);
          if (!GameState.statusHidden) {
            if (GameState.hintFlags[1] || GameState.hintFlags[2])
              drawHint();
            for (int j = 0; j < 2; j++)
              panels[j].drawAtAnchor();

            drawPlayerStatus();
          }
        }
        break;
      case 53:
        if (GameState.aimPhase == 3 && !GameState.buttonsHidden)
          renderButtons(false);
      // Mode 53 falls into this case, so it draws its buttons and then the title.
      case 56:
        drawTitle(mode);
        break;
    }
    if (GameState.showOverlay)
      drawOverlay();
    // Shown only on the lap and round that set the best value, and from elapsed time 3500, when
    // update starts sliding the banner in.
    if (GameState.showBestBanner && GameState.bestLap == GameState.lapIndex && GameState.bestRound == GameState.roundNumber
        && GameState.elapsedTime > 3500) {
      ScreenGraphics.drawSprite(187, ScreenGraphics.getWidth2() - ScreenGraphics.getSpriteWidth(187) >> 1,
          bannerY - ScreenGraphics.getSpriteHeight(187));
      String text = ResourceCache.getString(133);
      // A full-width strip one font line tall, centred vertically, for the scrolling text.
      rect[0] = 0;
      rect[1] = ScreenGraphics.getHeight2() - ScreenGraphics.getFontHeight(2) >> 1;
      rect[2] = ScreenGraphics.getWidth2();
      rect[3] = ScreenGraphics.getFontHeight(2);
      UiUtil.drawScrollingText(2, text, rect, 0, 0, 4096, 4096, Globals.animTime);
    } else if (GameState.showRecordBanner && GameState.recordLap == GameState.lapIndex && GameState.recordRound == GameState.roundNumber
        && GameState.elapsedTime > 3500) {
      ScreenGraphics.drawSprite(188, ScreenGraphics.getWidth2() - ScreenGraphics.getSpriteWidth(188) >> 1,
          bannerY - ScreenGraphics.getSpriteHeight(188));
      String text = ResourceCache.getString(134);
      rect[0] = 0;
      rect[1] = ScreenGraphics.getHeight2() - ScreenGraphics.getFontHeight(2) >> 1;
      rect[2] = ScreenGraphics.getWidth2();
      rect[3] = ScreenGraphics.getFontHeight(2);
      UiUtil.drawScrollingText(2, text, rect, 0, 0, 4096, 4096, Globals.animTime);
    }
  }

  /**
   * Draws left and right buttons around a point 3/4 down the screen, plus up and down when
   * withVertical is set; each hitCells value moves its sprite id back by 4, for example
   * hitCells[0] = 1 selects 261.
   */
  private static void renderButtons(boolean withVertical) {
    int centerX = ScreenGraphics.getWidth2() >> 1;
    int centerY = ScreenGraphics.getHeight2() - (ScreenGraphics.getHeight2() >> 2);
    ScreenGraphics.drawSprite(265 - 4 * GameModeLogic.hitCells[0], centerX - 43, centerY - 14);
    ScreenGraphics.drawSprite(266 - 4 * GameModeLogic.hitCells[1], centerX + 14, centerY - 14);
    if (withVertical) {
      ScreenGraphics.drawSprite(267 - 4 * GameModeLogic.hitCells[2], centerX - 14, centerY - 42);
      ScreenGraphics.drawSprite(268 - 4 * GameModeLogic.hitCells[3], centerX - 14, centerY + 14);
    }
  }

  /**
   * Draws the value centred near the top, only when state is the top of StateStack, the game is
   * not paused, and lapCount is 1.
   */
  private static void drawTitle(int state) {
    if (state == StateStack.peekState(0) && !GameState.paused && GameState.lapCount == 1) {
      int y = ScreenGraphics.getHeight2() >> 5;
      int value;
      if (mode == 55 || mode == 50)
        value = GameState.lastResult;
      else
        value = GameState.displayValue;
      // Centring uses the width of 0 formatted the same way, so the x position does not follow the
      // width of the live value.
      int width = ScreenGraphics.getFontStringWidth(2, formatValue(0, GameState.levelIndex, false, true));
      ScreenGraphics.drawFontString(2, formatValue(value, GameState.levelIndex, false, true), ScreenGraphics.getWidth2() - width >> 1, y);
    }
  }

  /**
   * Shows GameModeLogic.countdown at the top centre. For example 12340 gives centis 1234, so 12
   * seconds, tenths 3 and hundredths 4, shown as "12'34"; a negative countdown shows string 142
   * instead.
   */
  private static void drawTimer(int state) {
    if (state == StateStack.peekState(0)) {
      String text = "";
      if (GameModeLogic.countdown >= 0) {
        int centis = GameModeLogic.countdown / 10;
        int seconds = centis / 100;
        int tenths = (centis % 100) / 10;
        int hundredths = (centis % 100) % 10;
        text = text + seconds + "'" + tenths + "" + hundredths;
      } else {
        text = ResourceCache.getString(142);
      }
      ScreenGraphics.drawFontString(2, text,
          ScreenGraphics.getWidth2() - ScreenGraphics.getFontStringWidth(2, text) >> 1, 0);
    }
  }

  /**
   * Draws two centred lines: a placing line just above mid-screen (empty outside single-lap
   * non-mode-1 play) and lastResult at mid-screen.
   */
  private static void drawOverlay() {
    String text = "";
    if (GameState.gameMode != 1 && GameState.lapCount == 1) {
      int count = 0;
      // Counts leading nonzero entries and stops at the first zero; for example {1, 1, 0, 1} gives
      // 2, which selects string 121.
      for (int k = 0; k < GameState.rivalCount && GameState.rivalsAhead[k] != 0; k++)
        count++;

      text = text + ResourceCache.getString(count + 119);
    }
    ScreenGraphics.drawFontString(2, text, ScreenGraphics.getWidth2() - ScreenGraphics.getFontStringWidth(2, text) >> 1,
        (ScreenGraphics.getHeight2() >> 1) - ScreenGraphics.getFontHeight(2));
    int result = GameState.lastResult;
    text = formatValue(result, GameState.levelIndex, false, false);
    ScreenGraphics.drawFontString(2, text,
        ScreenGraphics.getWidth2() - ScreenGraphics.getFontStringWidth(2, text) >> 1, ScreenGraphics.getHeight2() >> 1);
  }

  /**
   * Hint flag 2 selects sprite 40 and makes it blink with blinkTimer; otherwise sprite 38 is shown
   * steadily.
   */
  private static void drawHint() {
    int sprite;
    if (GameState.hintFlags[2])
      sprite = 40;
    else
      sprite = 38;
    int width = ScreenGraphics.getSpriteWidth(sprite);
    if (!GameState.hintFlags[2] || blinkTimer < 200)
      ScreenGraphics.drawSprite(sprite, ScreenGraphics.getWidth2() - width >> 1, ScreenGraphics.getHeight2() >> 2);
  }

  /**
   * Draws only the leading side's status sprite, rank panel and rank text; a negative rank count
   * from -1 to -4 draws sprite 65 for either side.
   */
  private static void drawPlayerStatus() {
    if (!GameState.paused) {
      int side;
      int score = GameModeLogic.scoreFor(side = GameModeLogic.leadingSide());
      if (side > -1) {
        for (int i = 0; i < 2; i++) {
          int y = (ScreenGraphics.getHeight2() >> 1) + (ScreenGraphics.getHeight2() >> 3);
          int x;
          if (i == 0)
            x = UiUtil.max(ScreenGraphics.getWidth2() >> 3, ScreenGraphics.getSpriteWidth(44) >> 1);
          else
            x = UiUtil.min(ScreenGraphics.getWidth2() - (ScreenGraphics.getWidth2() >> 3), ScreenGraphics.getWidth2() - (ScreenGraphics.getSpriteWidth(44) >> 1));
          if (i == side && !GameModeLogic.pressed[i]) {
            // Level is the score capped at 3; an unpressed side uses 41 + level on the left or 45
            // + level on the right.
            int level = 0;
            if (score < 4)
              level = score;
            else
              level = 3;
            int sprite = 41;
            if (i != 0)
              sprite = 45;
            sprite += level;
            ScreenGraphics.drawSprite(sprite, x - (ScreenGraphics.getSpriteWidth(sprite) >> 1),
                y - (ScreenGraphics.getSpriteHeight(sprite) >> 1));
          } else if (i == side) {
            // A pressed leading side uses 49 + level for both sides.
            int level = score < 4 ? score : 3;
            int sprite = 49 + level;
            ScreenGraphics.drawSprite(sprite, x - (ScreenGraphics.getSpriteWidth(sprite) >> 1),
                y - (ScreenGraphics.getSpriteHeight(sprite) >> 1));
          }
          if (i == side) {
            // Starts the side's panel only once while pending; rank 1, 2 or 3+ chooses animation
            // 56, 59 or 62.
            if (rankCounts[i] > 0 && panelPending[i]) {
              int rank;
              if (rankCounts[i] < 4)
                rank = rankCounts[i];
              else
                rank = 3;
              panels[i].start(53 + rank * 3, 3, gaugeWidth, x, y);
              panelPending[i] = false;
            }
            if (rankCounts[i] >= 3) {
              String text = ResourceCache.getString(135);
              // The text centre is clamped so the whole string stays on screen at either side.
              ScreenGraphics.drawFontString(2, text, (i == 0 ? UiUtil.max(ScreenGraphics.getFontStringWidth(2, text) >> 1, x)
                  : UiUtil.min(ScreenGraphics.getWidth2() - (ScreenGraphics.getFontStringWidth(2, text) >> 1), x)) - (ScreenGraphics.getFontStringWidth(2, text) >> 1),
                  y - (ScreenGraphics.getFontHeight(2) >> 1));
            } else if (rankCounts[i] == 2) {
              String text = ResourceCache.getString(136);
              ScreenGraphics.drawFontString(2, text, (i == 0 ? UiUtil.max(ScreenGraphics.getFontStringWidth(2, text) >> 1, x)
                  : UiUtil.min(ScreenGraphics.getWidth2() - (ScreenGraphics.getFontStringWidth(2, text) >> 1), x)) - (ScreenGraphics.getFontStringWidth(2, text)
                      >> 1), y - (ScreenGraphics.getFontHeight(2) >> 1));
            }
          }
          if (rankCounts[i] < 0 && rankCounts[i] > -5)
            ScreenGraphics.drawSprite(65, x - (ScreenGraphics.getSpriteWidth(65) >> 1),
                y - (ScreenGraphics.getSpriteHeight(65) >> 1));
        }

      }
    }
  }

  /**
   * Draws up to 2 or 4 arrows around area for the sides whose bit is set in mask. Side 0 goes
   * left, 1 right, 2 up and 3 down, each moved by the base sprite's width plus gap. The sprite is
   * baseSprite + side, or baseSprite + count + side when perX flags that side.
   */
  public static void drawSprites(int[] area, int mask, int gap, int baseSprite, int[] perX, boolean allSides) {
    int count = allSides ? 4 : 2;
    for (int side = 0; side < count; side++)
      if ((mask & 1 << side) != 0) {
        // For sides 0 and 1 this gives dx = -1 and +1; sides 2 and 3 give 0.
        int dx = (side & ~1) != 0 ? 0 : (side << 1) - 1;
        // Only sides 2 and 3 pass this test, giving dy = -1 and +1.
        int dy = (side & ~1) != 2 ? 0 : (side << 1) - 5;
        UiUtil.drawImageAligned(baseSprite + (perX != null && UiUtil.isSet(perX, side) ? count + side : side), area, dx * (ScreenGraphics.getSpriteWidth(baseSprite) + gap), dy * (ScreenGraphics.getSpriteWidth(baseSprite) + gap),
            4096 + (dx << 12), 4096 + (dy << 12));
      }

  }

  /**
   * Draws area as a nine-slice frame from sprites sprite..sprite+8 in row order, with corner cells
   * the size of the first sprite and the middle stretched; area must be wider and taller than two
   * corners or the middle size goes negative.
   */
  public static void drawFrame(int[] area, int sprite, boolean topRowOnly) {
    int cornerWidth = ScreenGraphics.getSpriteWidth(sprite);
    int cornerHeight = ScreenGraphics.getSpriteHeight(sprite);
    UiUtil.setCell(matrix, 0, 0, cornerWidth);
    UiUtil.setCell(matrix, 0, 2, cornerWidth);
    UiUtil.setCell(matrix, 0, 1, area[2] - (cornerWidth << 1));
    UiUtil.setCell(matrix, 1, 0, cornerHeight);
    UiUtil.setCell(matrix, 1, 2, cornerHeight);
    UiUtil.setCell(matrix, 1, 1, area[3] - (cornerHeight << 1));
    // Column and row sizes are set first, then converted to offsets, then shifted to area's
    // origin; that order is needed before getCellRect reads cells.
    UiUtil.recomputePrefix(matrix);
    UiUtil.setOrigin(matrix, area[0], area[1]);
    // topRowOnly draws only the three top sprites, at the first row's height.
    int rows = topRowOnly ? 1 : 3;
    for (int row = 0; row < rows; row++) {
      for (int col = 0; col < 3; col++) {
        // Writes each cell into the shared rect, so callers must not rely on rect after this call.
        UiUtil.getCellRect(matrix, rect, col, row);
        UiUtil.drawTiled(sprite + col + (row * 3), rect);
      }

    }

  }

  public static void drawCaption(int state) {
    String caption = ResourceCache.getString(103 + GameState.levelIndex);
    ScreenGraphics.drawFontString(2, caption, ScreenGraphics.getWidth2() - ScreenGraphics.getFontStringWidth(2, caption) >> 1,
        ScreenGraphics.getHeight2() >> 3);
    // Passes playerPosition as how far the results panel has risen.
    drawResults(state, GameState.playerPosition);
  }

  /**
   * Draws a framed strip at the bottom that rises with offset up to getPanelRise(), 5% in from
   * each side and 45 tall, holding the scrolling best and record values.
   */
  public static void drawResults(int state, int offset) {
    if (state == StateStack.peekState(0)) {
      bounds[0] = (ScreenGraphics.getWidth2() * 5) / 100;
      bounds[3] = 45;
      bounds[2] = ScreenGraphics.getWidth2() - (bounds[0] << 1);
      if (offset < GameState.getPanelRise())
        bounds[1] = ScreenGraphics.getHeight2() - offset;
      else
        bounds[1] = ScreenGraphics.getHeight2() - GameState.getPanelRise();
      // Copies bounds into rect again after drawFrame, because drawFrame leaves its last cell in
      // rect.
      GameEngine.arraycopy(bounds, 0, rect, 0, 4);
      drawFrame(rect, 139, false);
      GameEngine.arraycopy(bounds, 0, rect, 0, 4);
      // Insets the text 5 pixels from each side.
      rect[0] += 5;
      rect[2] -= 10;
      UiUtil.drawScrollingText(2, ResourceCache.getString(131) + " " + formatValue(GameState.bestValues[GameState.levelIndex], GameState.levelIndex, true, true) + " " + ResourceCache.getString(132) + " " + formatValue(GameState.recordValues[GameState.levelIndex], GameState.levelIndex, true, true), rect, 0, 0, 4096, 4096, Globals.animTime);
    }
  }

  /**
   * Shows "3", "2", "1" in windows of 0-500, 1000-1500 and 2000-2500 (ends excluded); between
   * windows an empty string is drawn, so the digits blink.
   */
  private static void drawCountdown(int time) {
    if (time > 0 && time < 2500) {
      String digit = "";
      if (time < 500)
        digit = "3";
      else if (time > 1000 && time < 1500)
        digit = "2";
      else if (time > 2000 && time < 2500)
        digit = "1";
      ScreenGraphics.drawFontString(2, digit,
          ScreenGraphics.getWidth2() - ScreenGraphics.getFontStringWidth(2, digit) >> 1,
          ScreenGraphics.getHeight2() - ScreenGraphics.getFontHeight(2) >> 1);
    }
  }

  /**
   * Formats value by unit type: 1 is tenths, 0 is a plain count, 2, 4, 5, 7 and 8 are hundredths,
   * and 3, 6, 9, 10 and 11 are times; any other type returns "".
   */
  public static String formatValue(int value, int unitType, boolean dashIfEmpty, boolean noUnit) {
    resultText = "";
    switch (unitType) {
      case 1: {
        // For example 57 gives whole 5 and tenth 7 in template 127.
        int whole = value / 10;
        int tenth = value % 10;
        if (value >= 0) {
          StringBuffer buffer = new StringBuffer(ResourceCache.getString(127));
          UiUtil.replaceWithNumber(buffer, "%U0", whole);
          UiUtil.replaceWithNumber(buffer, "%U1", tenth);
          resultText = buffer.toString();
        } else {
          resultText = resultText + "-";
        }
        break;
      }
      case 0:
        if (value > 0) {
          resultText = resultText + value;
          if (!noUnit)
            resultText = resultText + "cm";
        } else {
          if (dashIfEmpty) {
            resultText = resultText + "-";
          } else {
            resultText = resultText + ResourceCache.getString(138);
          }
        }
        break;
      case 2:
      case 7:
        // Only a value of 0 or less with dashIfEmpty set gives "-"; otherwise negatives are shown
        // as 0.
        if (dashIfEmpty && value <= 0) {
          resultText = resultText + "-";
        } else {
          if (value < 0)
            value = 0;
          // For example 1205 gives 12, tens 0 and ones 5; "%U1" gets "05" so the leading zero is
          // kept.
          int metres = value / 100;
          int tens = (value % 100) / 10;
          int ones = (value % 100) % 10;
          StringBuffer buffer = new StringBuffer(ResourceCache.getString(128));
          UiUtil.replaceWithNumber(buffer, "%U0", metres);
          UiUtil.replaceAll(buffer, "%U1", tens + "" + ones);
          resultText = buffer.toString();
          if (!noUnit)
            resultText = resultText + "m";
        }
        break;
      case 4:
      case 5:
      case 8:
        // Unlike types 2 and 7, zero or less here never shows 0: it gives "-" or string 138.
        if (value > 0) {
          int metres = value / 100;
          int tens = (value % 100) / 10;
          int ones = (value % 100) % 10;
          StringBuffer buffer = new StringBuffer(ResourceCache.getString(128));
          UiUtil.replaceWithNumber(buffer, "%U0", metres);
          UiUtil.replaceAll(buffer, "%U1", tens + "" + ones);
          resultText = buffer.toString();
          if (!noUnit)
            resultText = resultText + "m";
        } else {
          if (dashIfEmpty) {
            resultText = resultText + "-";
          } else {
            resultText = resultText + ResourceCache.getString(138);
          }
        }
        break;
      case 3:
      case 6:
      case 9:
      case 10:
      case 11: {
        // For example 75430 gives centis 7543: minutes 1, seconds digits 1 and 5, tenths 4 and
        // hundredths 3, in template 126.
        int centis = value / 10;
        int minutes = centis / 6000;
        int secondTens = (centis % 6000) / 1000;
        int secondOnes = ((centis % 6000) % 1000) / 100;
        int tenths = (((centis % 6000) % 1000) % 100) / 10;
        int hundredths = (((centis % 6000) % 1000) % 100) % 10;
        if (value >= 0) {
          if (minutes > 0) {
            StringBuffer buffer = new StringBuffer(ResourceCache.getString(126));
            UiUtil.replaceWithNumber(buffer, "%U0", minutes);
            UiUtil.replaceAll(buffer, "%U1", secondTens + "" + secondOnes);
            UiUtil.replaceAll(buffer, "%U2", tenths + "" + hundredths);
            resultText = buffer.toString();
          } else {
            String seconds = "";
            // Under a minute the tens digit is dropped when zero, so 9870 gives "9" and "87" in
            // template 125.
            if (secondTens > 0)
              seconds = seconds + secondTens;
            seconds = seconds + secondOnes + "";
            StringBuffer buffer = new StringBuffer(ResourceCache.getString(125));
            UiUtil.replaceAll(buffer, "%U0", seconds);
            UiUtil.replaceAll(buffer, "%U1", tenths + "" + hundredths);
            resultText = buffer.toString();
          }
        } else {
          resultText = resultText + "-";
        }
        break;
      }
    }
    return resultText;
  }

  /**
   * Draws the header bar at Globals.frameCounter and centres string 115 followed by level.
   */
  public static void drawLevelLabel(int level) {
    drawBar(Globals.frameCounter);
    String text = ResourceCache.getString(115) + " " + level;
    int width = ScreenGraphics.getFontStringWidth(2, text);
    ScreenGraphics.drawFontString(2, text, ScreenGraphics.getWidth2() - width >> 1,
        ScreenGraphics.getHeight2() - ScreenGraphics.getFontHeight(2) >> 1);
  }

  /**
   * Draws a full-width header line through sprite 35, centred vertically at x.
   */
  public static void drawBar(int x) {
    UiUtil.setFullRect(rect);
    int y = ScreenGraphics.getHeight2() - ScreenGraphics.getSpriteHeight(35) >> 1;
    UiUtil.drawHeaderLine(rect, 35, x, y, 564727, 11924735);
  }

  /**
   * Draws a progress bar: a one-row frame of sprite 30 spanning the middle 3/4 of the width, then
   * track 33 inset by 2 pixels, then fill 34 cut to progress / total.
   */
  public static void drawPanel(int progress, int total) {
    int barX = ScreenGraphics.getWidth2() - ScreenGraphics.getSpriteWidth(35);
    int padding = 0;
    drawBar(barX);
    int width = ScreenGraphics.getWidth2();
    int height = ScreenGraphics.getHeight2();
    rect[0] = width >> 3;
    rect[1] = height - ScreenGraphics.getSpriteHeight(30) >> 1;
    rect[2] = width - (width >> 2);
    rect[3] = ScreenGraphics.getSpriteHeight(30);
    drawFrame(rect, 30, true);
    rect[0] = width >> 3;
    rect[1] = height - ScreenGraphics.getSpriteHeight(30) >> 1;
    rect[2] = width - (width >> 2);
    rect[3] = ScreenGraphics.getSpriteHeight(30);
    rect[0] += 2;
    rect[1] += 2;
    rect[2] -= 4;
    rect[3] -= 4;
    UiUtil.drawTiled(33, rect);
    // Integer scaling, so total must be nonzero; for example an inner width of 200 with 3 of 4
    // gives 150.
    rect[2] = (rect[2] * progress) / total;
    UiUtil.drawTiled(34, rect);
  }
}
