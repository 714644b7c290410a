/**
 * Renders one frame of a pseudo-3D scene from the entities in EntityPool, projecting world
 * positions through one camera entity with the focal length and depth set by setCamera. drawScene
 * paints in a fixed order: sky above a horizon row, a ground fill chosen by the scene number,
 * gradient bands of kind 35, floor strips of kind 33 and columns of kind 34, then the
 * priority-sorted entities by kind, and last the aiming bar for scenes 53 and 56. Sprites are
 * stretched or sheared in perspective by drawing them one clipped screen row at a time, and
 * drawSpriteRange merges runs of rows into a single draw. tickObjects advances the timers that
 * drawScene animates from, and refreshStatus sets the text that kind 19 state 6 shows.
 * projectPoint writes into shared static arrays, so each call overwrites what an earlier call left
 * in the same array.
 */
public final class SceneRenderer {
    /**
     * Output buffers for projectPoint, each holding screen x, screen y and camera-relative depth;
     * being shared statics, their contents are only meaningful right after the call that filled
     * them.
     */
    private static int[] originPoint = new int[3];

    private static int[] centerPoint = new int[3];

    private static int[] raisedPoint = new int[3];

    private static int[] basePoint = new int[3];

    /**
     * spanStart and spanEnd hold the two ends of every stretched sprite; kinds 33, 34 and 23, the
     * sprite 269 strip and several ground points all reuse them.
     */
    private static int[] spanStart = new int[3];

    private static int[] spanEnd = new int[3];

    /**
     * Bottom and top ends of the aiming bar, filled only in the scene 53 and 56 block at the end
     * of drawScene.
     */
    private static int[] beamStart = new int[3];

    private static int[] beamEnd = new int[3];

    /**
     * Text drawn above kind 19 state 6 objects; it stays null until refreshStatus runs.
     */
    private static String statusText;

    /**
     * Numerator of every perspective divide: screen offsets are world offsets times focalLength
     * over depth distance, so a larger value magnifies the whole scene.
     */
    private static int focalLength;

    /**
     * Depth the camera sits at; projections measure depth distance as cameraDepth minus the
     * point's depth.
     */
    private static int cameraDepth;

    /**
     * Both projection parameters start at zero, so this must run before drawing; the argument
     * order is depth first, then the value used as focal length.
     */
    public static void setCamera(int cameraZ, int cameraY) {
        // The integer result equals cameraY for any value whose product with 100 fits in an int.
        focalLength = cameraY * 100 / 100;
        cameraDepth = cameraZ;
    }

    /**
     * Advances the per-entity timers that drawScene reads, once per call, walking slots from the
     * highest index down and touching kind 19 objects in data state 2 or 3 and every kind 21
     * object.
     */
    public static void tickObjects() {
        for (int i = EntityPool.count; --i >= 0;)
            if (EntityPool.get(i).kind == 19) {
                if (EntityPool.get(i).data == 2 || EntityPool.get(i).data == 3) {
                    // The countdown in extra[5] drops by a random step from
                    // GameEngine.randomInt(40); at zero or below it restarts at 500, the range
                    // that the state 3 frame lookup in drawScene divides into frames.
                    int nt = EntityPool.get(i).extra[5] - GameEngine.randomInt(40);
                    if (nt <= 0) nt = 500;
                    EntityPool.get(i).extra[5] = nt;
                }
            } else if (EntityPool.get(i).kind == 21)
                EntityPool.get(i).extra[7] += 20;
    }

    /**
     * deltaFrame is the scene number: it picks the ground fill, whether kind 35 state 2 bands are
     * drawn (36 and 52) and whether the aiming bar appears (53 and 56).
     */
    public static void drawScene(int deltaFrame) {
        int layerScene = deltaFrame;
        int groundScene = deltaFrame;
        // Horizon row: screen middle shifted up by focalLength times the camera slope, matching
        // the slope term projectPoint adds to every y. Everything above it is first painted with
        // the default sky colour.
        int horizonY = (ScreenGraphics.getHeight2() >> 1) -
                UiUtil.fromFixed(UiUtil.fixedMul(focalLength, GameState.getCameraSlope()));
        ScreenGraphics.setColor(12314623);
        ScreenGraphics.fillRect(0, 0, ScreenGraphics.getWidth2(), horizonY);
        // Each group of scene numbers fills the ground below the horizon and usually draws the
        // backdrop entity; scene numbers outside every listed case get a plain ground colour and
        // no backdrop.
        switch (groundScene) {
            case 32:
            case 39:
            case 48:
            case 55: {
                ScreenGraphics.setColor(5543186);
                ScreenGraphics.fillRect(0, horizonY, ScreenGraphics.getWidth2(), ScreenGraphics.getHeight2() - horizonY);
                // The ground is filled first so the backdrop sprite drawn here sits over it.
                drawCounterItem(GameState.backdropEntity);
                break;
            }
            case 33:
            case 37:
            case 40:
            case 49:
            case 53:
            case 56: {
                ScreenGraphics.setColor(5543186);
                ScreenGraphics.fillRect(0, horizonY, ScreenGraphics.getWidth2(), ScreenGraphics.getHeight2() - horizonY);
                // Projects two ground points at x 0 on different depths; sprite 269 is then
                // stretched between them, centred by subtracting half its width from both ends.
                projectPoint(spanStart, 0, -1064960, 0);
                projectPoint(spanEnd, 0, 570982, 0);
                int sunX = ScreenGraphics.getSpriteWidth(269) >> 1;
                drawSpriteRange(269, spanStart[0] - sunX, spanEnd[0] - sunX, spanStart[1], spanEnd[1] - spanStart[1], 0, spanEnd[1] - spanStart[1]);
                break;
            }
            case 34:
            case 35:
            case 38:
            case 42:
            case 51:
            case 54:
            case 58: {
                ScreenGraphics.setColor(4883960);
                // Repaints the sky set above with a scene-specific colour before the ground is
                // filled.
                ScreenGraphics.fillRect(0, 0, ScreenGraphics.getWidth2(), horizonY);
                ScreenGraphics.setColor(26325);
                ScreenGraphics.fillRect(0, horizonY, ScreenGraphics.getWidth2(), ScreenGraphics.getHeight2() - horizonY);
                drawCounterItem(GameState.backdropEntity);
                break;
            }
            case 36:
            case 52: {
                // The ground here is a vertical gradient from the horizon to the screen bottom
                // instead of a flat colour.
                fillGradient(horizonY, ScreenGraphics.getWidth2(), ScreenGraphics.getHeight2() - horizonY, 4366313, 1809632);
                drawCounterItem(GameState.backdropEntity);
                break;
            }
            case 41:
            case 43:
            case 57:
            case 59: {
                // The backdrop is drawn before the ground fill, so the fill covers any part of the
                // backdrop below the horizon.
                drawCounterItem(GameState.backdropEntity);
                ScreenGraphics.setColor(5543186);
                ScreenGraphics.fillRect(0, horizonY, ScreenGraphics.getWidth2(), ScreenGraphics.getHeight2() - horizonY);
                break;
            }
            case 50: {
                // Alternate sky: the backdrop's top row anchors a solid block above it, a gradient
                // band below it and a solid fill under the band, all laid out from counterY.
                if (!GameState.altSkyBlocked && GameState.altSkyActive) {
                    // Receives the backdrop sprite's top y, or 0 when the backdrop entity is not
                    // kind 19 state 5.
                    int counterY = drawCounterItem(GameState.backdropEntity);
                    int bandH;
                    // The top block reaches the bottom of sprite 372 placed at counterY and is
                    // skipped when that edge lies above the screen.
                    if (counterY + ScreenGraphics.getSpriteHeight(372) > 0) {
                        ScreenGraphics.setColor(2665720);
                        ScreenGraphics.fillRect(0, 0, ScreenGraphics.getWidth2(), counterY + ScreenGraphics.getSpriteHeight(372));
                    }
                    int bandY = counterY + ScreenGraphics.getSpriteHeight(372);
                    // The band height is the screen y that projectY gives for depth 0 at height
                    // 819200, used directly as a row count.
                    bandH = projectY(0, 819200);
                    fillGradient(bandY, ScreenGraphics.getWidth2(), bandH, 2665720, 14203);
                    ScreenGraphics.setColor(14203);
                    // If the band ends above the screen, the whole screen takes the final colour
                    // and covers everything drawn so far; otherwise only the rows below the band
                    // are filled.
                    if (bandY + bandH < 0)
                        ScreenGraphics.fillRect(0, 0, ScreenGraphics.getWidth2(), ScreenGraphics.getHeight2());
                    else if (bandY + bandH < ScreenGraphics.getHeight2())
                        ScreenGraphics.fillRect(0, bandY + bandH, ScreenGraphics.getWidth2(), ScreenGraphics.getHeight2());
                } else {
                    // Equal start and end colours make this gradient a solid ground fill.
                    fillGradient(horizonY, ScreenGraphics.getWidth2(), ScreenGraphics.getHeight2() - horizonY, 26325, 26325);
                    drawCounterItem(GameState.backdropEntity);
                }
                break;
            }
            default: {
                ScreenGraphics.setColor(16444301);
                ScreenGraphics.fillRect(0, horizonY, ScreenGraphics.getWidth2(), ScreenGraphics.getHeight2() - horizonY);
            }
        }
        // First pass: kind 35 entities not in state 2 draw colour-graded bands lying on the
        // ground, from the screen row of their near depth to that of their far depth.
        int screenWidth = ScreenGraphics.getWidth2();
        for (int i = 0; i < EntityPool.count; i++) {
            int kind = EntityPool.get(i).kind;
            int state = EntityPool.get(i).data;
            if (kind == 35 && state != 2) {
                int[] position = EntityPool.get(i).valuesA;
                int nearDepth = position[0];
                int farDepth = position[1];
                int width = EntityPool.get(i).extra[1];
                int color1 = EntityPool.get(i).extra[2];
                int color2 = EntityPool.get(i).extra[3];
                int y1 = projectY(nearDepth, 0);
                int y2 = projectY(farDepth, 0);
                // If the far row projects above the near one, rows is zero or negative and the
                // loops below do not run, so the divisions by rows are never reached in that case.
                int rows = y2 - y1 + 1;
                if (width == 0) {
                    for (int j = 0; j < rows; j++) {
                        // (j << 8) / rows steps the blend weight from 0 on the first row toward
                        // 256 on the last; for rows 4 the weights are 0, 64, 128 and 192.
                        ScreenGraphics.setColor(UiUtil.blendColor(color1, color2, (j << 8) / rows));
                        ScreenGraphics.drawHLine(0, j + y1, screenWidth);
                    }
                } else {
                    // A non-zero width makes a trapezoid: left edge and span are projected at both
                    // depths and interpolated per row, row 0 taking near values and the last row
                    // approaching the far ones.
                    int centerX = EntityPool.get(i).extra[0];
                    int nearX = projectX(centerX, nearDepth);
                    int farX = projectX(centerX, farDepth);
                    int nearWidth = projectSize(width, nearDepth);
                    int farWidth = projectSize(width, farDepth);
                    for (int j = 0; j < rows; j++) {
                        int left = (farX * j + nearX * (rows - j - 1)) / rows;
                        int span = (farWidth * j + nearWidth * (rows - j - 1)) / rows;
                        ScreenGraphics.setColor(UiUtil.blendColor(color1, color2, (j << 8) / rows));
                        ScreenGraphics.drawHLine(left, j + y1, span);
                    }
                }
            }
        }
        // Second band pass for scenes 36 and 52 only: kind 35 state 2 bands, projected at their
        // own height extra[4] instead of the ground and drawn over the ground bands.
        if (layerScene == 36 || layerScene == 52)
            for (int i = 0; i < EntityPool.count; i++) {
                int kind = EntityPool.get(i).kind;
                int state = EntityPool.get(i).data;
                if (kind == 35 && state == 2) {
                    int[] position = EntityPool.get(i).valuesA;
                    int height = EntityPool.get(i).extra[4];
                    int nearDepth = position[0];
                    int farDepth = position[1];
                    int width = EntityPool.get(i).extra[1];
                    int color1 = EntityPool.get(i).extra[2];
                    int color2 = EntityPool.get(i).extra[3];
                    int y1 = projectY(nearDepth, height);
                    int y2 = projectY(farDepth, height);
                    int rows = y2 - y1 + 1;
                    if (width == 0) for (int j = 0; j < rows; j++) {
                        ScreenGraphics.setColor(UiUtil.blendColor(color1, color2, (j << 8) / rows));
                        ScreenGraphics.drawHLine(0, j + y1, ScreenGraphics.getWidth2());
                    } else {
                        int centerX = EntityPool.get(i).extra[0];
                        int nearX = projectX(centerX, nearDepth);
                        int farX = projectX(centerX, farDepth);
                        int nearWidth = projectSize(width, nearDepth);
                        int farWidth = projectSize(width, farDepth);
                        for (int j = 0; j < rows; j++) {
                            int left = (farX * j + nearX * (rows - j - 1)) / rows;
                            int span = (farWidth * j + nearWidth * (rows - j - 1)) / rows;
                            ScreenGraphics.setColor(UiUtil.blendColor(color1, color2, (j << 8) / rows));
                            ScreenGraphics.drawHLine(left, j + y1, span);
                        }
                    }
                }
            }
        // Third pass: kind 33 floor strips of repeated tiles and kind 34 stretched columns, drawn
        // in slot order before the sorted entities so those appear on top.
        for (int i = 0; i < EntityPool.count; i++) {
            int kind = EntityPool.get(i).kind;
            int state = EntityPool.get(i).data;
            if (kind == 33) {
                int spriteId = EntityPool.get(i).extra[0];
                int[] position = EntityPool.get(i).valuesA;
                int height = EntityPool.get(i).extra[1];
                int tileWidth = EntityPool.get(i).extra[7];
                int step = EntityPool.get(i).extra[6];
                // Tiles sit on a grid of spacing step starting at position[0]; lastX ends as the
                // last grid point before the camera's x, or stays 0 when the grid starts at or
                // past the camera.
                int cameraX = EntityPool.get(GameState.cameraEntity).valuesA[0];
                int lastX = 0;
                int tileCount;
                // State 1 repeats without end: enough tiles to cover the screen plus three,
                // starting half that count of steps behind lastX. For width 240 and tileWidth 40
                // that is 9 tiles starting 4 steps back.
                if (state == 1) {
                    for (int x = position[0]; x < cameraX; x += step)
                        lastX = x;
                    tileCount = ScreenGraphics.getWidth2() / tileWidth + 3;
                    int startX = lastX - tileCount / 2 * step;
                    projectPoint(spanStart, startX, position[1], position[2]);
                    projectPoint(spanEnd, startX, position[1] - height, position[2]);
                } else {
                    // Other states have a finite run of extra[5] tiles; passed counts the grid
                    // points already behind the camera.
                    int total = EntityPool.get(i).extra[5];
                    int passed = 0;
                    for (int x = position[0]; x < cameraX; x += step) {
                        lastX = x;
                        passed++;
                    }
                    int visible = ScreenGraphics.getWidth2() / tileWidth + 2;
                    // Well inside the run a full screen of tiles is drawn, near its end a
                    // shrinking count, and past it none. With total 10 and visible 8: passed 3
                    // gives 8, passed 9 gives 10 - 9 + 4 + 1 = 6, passed 16 gives a negative count
                    // that the tile loop treats as none, and from 18 the last branch sets 0.
                    if (passed < total - visible / 2) {
                        int startX = lastX - visible / 2 * step;
                        tileCount = visible;
                        projectPoint(spanStart, startX, position[1], position[2]);
                        projectPoint(spanEnd, startX, position[1] - height, position[2]);
                    } else if (passed < total + visible) {
                        int startX = lastX - visible / 2 * step;
                        tileCount = total - passed + visible / 2 + 1;
                        projectPoint(spanStart, startX, position[1], position[2]);
                        projectPoint(spanEnd, startX, position[1] - height, position[2]);
                    } else {
                        tileCount = 0;
                        projectPoint(spanStart, lastX, position[1], position[2]);
                        projectPoint(spanEnd, lastX, position[1] - height, position[2]);
                    }
                }
                // The strip runs from the screen row of its far edge (spanEnd, depth position[1]
                // minus height) down to its near edge (spanStart); topX and bottomX are their
                // projected x positions.
                int topX = spanEnd[0];
                int bottomX = spanStart[0];
                int rowY = spanEnd[1];
                int rows = spanStart[1] - spanEnd[1];
                // Only state 0 adds the two coloured edge strips after the last tile and a
                // one-pixel gap between tiles.
                boolean drawEdges = state == 0;
                int spriteHeight = ScreenGraphics.getSpriteHeight(spriteId);
                int clipWidth = ScreenGraphics.getWidth2();
                // edgeRows gives, per edge, the row where its width is sampled and how many extra
                // rows it hangs below the strip; edgeStartX and edgeWidths keep their -1 and
                // clipWidth defaults until rows fill them in.
                int[] edgeRows = {21, 8};
                int[] edgeStartX = {-1, -1};
                int[] edgeWidths = {clipWidth, clipWidth};
                int spriteWidth = ScreenGraphics.getSpriteWidth(spriteId);
                // How much wider the sprite is than a tile; rows toward the near edge add a
                // growing share of it, so tiles widen downward.
                int widthGain = spriteWidth - tileWidth;
                for (int row = 0; row < rows; row++) {
                    // frac runs from 0 on the far row up to below 8192; the two weights sum to
                    // 8192, so rowX is the interpolated screen x scaled by 8192 and is converted
                    // with fromFixed when drawn. At row 5 of 10, frac is 4096 and x lies halfway
                    // between topX and bottomX.
                    int frac = (row << 13) / rows;
                    int rowX = frac * bottomX + (8192 - frac) * topX;
                    int x = rowX + frac * widthGain;
                    for (int tile = 0; tile < tileCount; tile++) {
                        ScreenGraphics.setClip(0, rowY, clipWidth, 1);
                        int lift = row * spriteHeight / rows;
                        ScreenGraphics.drawSprite(spriteId, UiUtil.fromFixed(x), rowY - lift);
                        if (drawEdges) {
                            if (tile == tileCount - 1) {
                                // after the last tile, draw the two trailing edge strips
                                x = x + ((spriteWidth - (widthGain >> 1) << 13) + (row << 13) * 94 / rows) - frac * widthGain;
                                for (int edge = 0; edge < 2; edge++) {
                                    // Row 0 only records where each edge starts; from row 1 each
                                    // row draws a one-pixel bar from x whose width is capped by
                                    // the distance back to the recorded start and by the width
                                    // sampled at row edgeRows[edge].
                                    if (row == 0) {
                                        edgeStartX[edge] = UiUtil.fromFixed(x);
                                    } else {
                                        if (row == edgeRows[edge])
                                            edgeWidths[edge] = edgeStartX[0] - UiUtil.fromFixed(x);
                                        if (edge == 0)
                                            ScreenGraphics.setColor(4733959);
                                        else
                                            ScreenGraphics.setColor(6571535);
                                        // fillRect is drawn under the full-screen clip, after
                                        // which the one-row clip for this row is put back.
                                        ScreenGraphics.setClip(0, 0, ScreenGraphics.getWidth2(), ScreenGraphics.getHeight2());
                                        if (edge == 0) {
                                            // Edge 0's width is further scaled by a factor that
                                            // grows with row, taken relative to spriteWidth.
                                            ScreenGraphics.fillRect(UiUtil.fromFixed(x), rowY,
                                                    UiUtil.fromFixed(((tileWidth << 13) + (row << 6 << 13) / rows) / spriteWidth
                                                    * UiUtil.min(edgeStartX[edge] - UiUtil.fromFixed(x), edgeWidths[edge])), 1);
                                        } else {
                                            ScreenGraphics.fillRect(UiUtil.fromFixed(x), rowY,
                                                    UiUtil.min(edgeStartX[edge] - UiUtil.fromFixed(x), edgeWidths[edge]), 1);
                                        }
                                        ScreenGraphics.setClip(0, rowY, clipWidth, 1);
                                    }
                                    // On the last strip row each edge extends below the strip by
                                    // edgeRows[edge] - 1 rows with linearly tapering width; for
                                    // edge 1 that is 7/8, 6/8 and so on down to 1/8 of
                                    // edgeWidths[1].
                                    if (row == rows - 1) {
                                        int edgeY = rowY;
                                        for (int n = edgeRows[edge] - 1; n > 0; n--) {
                                            edgeY++;
                                            int width = UiUtil.fromFixed((edgeWidths[edge] << 13) * n / edgeRows[edge]);
                                            ScreenGraphics.setClip(0, 0, ScreenGraphics.getWidth2(), ScreenGraphics.getHeight2());
                                            ScreenGraphics.fillRect(UiUtil.fromFixed(x), edgeY, width, 1);
                                        }
                                    }
                                }
                            } else {
                                // Between tiles in state 0 the step includes one extra pixel plus
                                // this row's share of widthGain.
                                x += (tileWidth + 1 << 13) + (row << 13) * widthGain / rows;
                            }
                        } else {
                            // Other states step by tileWidth plus a row share of widthGain + 2.
                            x += (tileWidth << 13) + (row << 13) * (widthGain + 2) / rows;
                        }
                    }
                    rowY++;
                }
                // Restores the full-screen clip after the row-clipped drawing.
                ScreenGraphics.setClip(0, 0, ScreenGraphics.getWidth2(), ScreenGraphics.getHeight2());
            } else if (kind == 34) {
                int spriteId = EntityPool.get(i).extra[0];
                int height = EntityPool.get(i).extra[1];
                int offset = EntityPool.get(i).extra[2];
                int[] position = EntityPool.get(i).valuesA;
                // Kind 34: a column on x position[0] at height 0, stretched from depth position[1]
                // - height to position[1]; state 1 also shifts lower rows right by up to extra[2]
                // pixels.
                projectPoint(spanStart, position[0], position[1] - height, 0);
                projectPoint(spanEnd, position[0], position[1], 0);
                drawSpriteColumn(spriteId, spanStart[0], spanEnd[0], spanStart[1], spanEnd[1] - spanStart[1], state == 1, offset);
            }
        }
        // Fourth pass walks the sorted circular list from the sentinel primaryHead back round to
        // it, so entities are painted in list order and later ones cover earlier ones.
        EntityPool.sortByPriority();
        for (PoolNode node = EntityPool.primaryHead.next; node != EntityPool.primaryHead; node = node.next) {
            int slot = node.slot;
            int kind = EntityPool.get(slot).kind;
            int state = EntityPool.get(slot).data;
            int[] position = EntityPool.get(slot).valuesA;
            if (kind == 17) {
                // Kind 17: sprite index is extra[0] plus extra[2], drawn centred on its projected
                // point.
                int spriteId = EntityPool.get(slot).extra[0] + EntityPool.get(slot).extra[2];
                int spriteWidth = ScreenGraphics.getSpriteWidth(spriteId);
                int spriteHeight = ScreenGraphics.getSpriteHeight(spriteId);
                projectPoint(centerPoint, position[0], position[1], position[2]);
                int height = EntityPool.get(slot).extra[3];
                // With extra[3] zero the clip ends at the ground row for the entity's depth,
                // hiding any part of the sprite below it.
                if (height == 0) {
                    int clipY = projectY(position[1], height);
                    ScreenGraphics.setClip(0, 0, ScreenGraphics.getWidth2(), clipY);
                }
                ScreenGraphics.drawSprite(spriteId, centerPoint[0] - (spriteWidth >> 1), centerPoint[1] - (spriteHeight >> 1));
                ScreenGraphics.setClip(0, 0, ScreenGraphics.getWidth2(), ScreenGraphics.getHeight2());
            } else if (kind == 22) {
                int spriteId = EntityPool.get(slot).extra[0];
                int level = EntityPool.get(slot).extra[1];
                // Kind 22 picks one of four sprite groups by level; every group but the highest
                // adds the 0 to 3 animation phase, and the highest uses one fixed frame.
                if (level >= 696320) spriteId += 12;
                else if (level > 245760) spriteId += 8 + getAnimPhase();
                else if (level > 122880) spriteId += 4 + getAnimPhase();
                else spriteId += getAnimPhase();
                int spriteWidth = ScreenGraphics.getSpriteWidth(spriteId);
                int spriteHeight = ScreenGraphics.getSpriteHeight(spriteId);
                projectPoint(centerPoint, position[0], position[1], position[2]);
                ScreenGraphics.drawSprite(spriteId, centerPoint[0] - (spriteWidth >> 1), centerPoint[1] - (spriteHeight >> 1));
            } else if (kind == 24) {
                int spriteId = EntityPool.get(slot).extra[0];
                int spriteWidth = ScreenGraphics.getSpriteWidth(spriteId);
                int spriteHeight = ScreenGraphics.getSpriteHeight(spriteId);
                projectPoint(centerPoint, position[0], position[1], position[2]);
                ScreenGraphics.drawSprite(spriteId, centerPoint[0] - (spriteWidth >> 1), centerPoint[1] - (spriteHeight >> 1));
            } else if (kind == 23) {
                int spriteId = EntityPool.get(slot).extra[0];
                int depth = EntityPool.get(slot).extra[1];
                projectPoint(spanStart, position[0], position[1] - depth, position[2]);
                projectPoint(spanEnd, position[0], position[1], position[2]);
                drawSpriteColumn(spriteId, spanStart[0], spanEnd[0], spanStart[1], spanEnd[1] - spanStart[1], false, 0);
            } else if (kind == 18) {
                // Kind 18 draws a base sprite on the ground under the entity and, in states 1 and
                // 2, a top sprite above the point raised by extra[4].
                int lift = EntityPool.get(slot).extra[4];
                projectPoint(originPoint, 0, 0, 0);
                projectPoint(centerPoint, position[0], position[1], position[2]);
                projectPoint(raisedPoint, position[0], position[1], position[2] + lift);
                // size is twice extra[1] scaled to screen pixels at the entity's depth and selects
                // the sprite variants.
                int size = projectSize(EntityPool.get(slot).extra[1] << 1, position[1]);
                if (state == 1) {
                    int topSprite;
                    // Takes the first sprite from 313 to 332 whose width does not exceed size;
                    // when none qualifies, 332 is used.
                    for (topSprite = 313; topSprite < 333; topSprite++)
                        if (size >= ScreenGraphics.getSpriteWidth(topSprite)) break;
                    if (topSprite >= 333) topSprite = 332;
                    int topX = centerPoint[0] - (ScreenGraphics.getSpriteWidth(topSprite) >> 1);
                    int topY = raisedPoint[1] - ScreenGraphics.getSpriteHeight(topSprite);
                    projectPoint(spanStart, position[0], position[1], 0);
                    int baseSprite = pickBaseSprite(size);
                    ScreenGraphics.drawSprite(baseSprite, spanStart[0] - (ScreenGraphics.getSpriteWidth(baseSprite) >> 1), spanStart[1] - ScreenGraphics.getSpriteHeight(baseSprite));
                    ScreenGraphics.drawSprite(topSprite, topX, topY);
                    // Sets objectOffscreen once the top sprite is past the right edge or more than
                    // a screen height above the top; this method sets the flag but never clears
                    // it.
                    if (topX - (ScreenGraphics.getSpriteWidth(topSprite) >> 1) > ScreenGraphics.getWidth2() || topY < -ScreenGraphics.getHeight2())
                        GameState.objectOffscreen = true;
                    ScreenGraphics.setClip(0, 0, ScreenGraphics.getWidth2(), ScreenGraphics.getHeight2());
                } else if (state == 2) {
                    projectPoint(spanStart, position[0], position[1], 0);
                    int baseSprite = pickBaseSprite(size);
                    ScreenGraphics.drawSprite(baseSprite, spanStart[0] - (ScreenGraphics.getSpriteWidth(baseSprite) >> 1), spanStart[1] - ScreenGraphics.getSpriteHeight(baseSprite));
                    int topSprite;
                    for (topSprite = 270; topSprite < 290; topSprite++)
                        if (size >= ScreenGraphics.getSpriteWidth(topSprite)) break;
                    if (topSprite >= 290) topSprite = 289;
                    ScreenGraphics.drawSprite(topSprite, centerPoint[0] - (ScreenGraphics.getSpriteWidth(topSprite) >> 1), raisedPoint[1] - ScreenGraphics.getSpriteHeight(topSprite));
                } else if (state == 3) {
                    // State 3 draws one frame counted from 466 by getRelayLeg, and nothing once
                    // the index reaches 472.
                    int spriteId = 466 + GameState.getRelayLeg();
                    if (spriteId < 472) {
                        int spriteWidth = ScreenGraphics.getSpriteWidth(spriteId);
                        int spriteHeight = ScreenGraphics.getSpriteHeight(spriteId);
                        ScreenGraphics.drawSprite(spriteId, centerPoint[0] - (spriteWidth >> 1), centerPoint[1] - (spriteHeight >> 1));
                    }
                }
            } else if (kind == 19 && state != 5) {
                // Kind 19 states other than 5, which drawCounterItem draws as backdrop, are placed
                // by the bottom-centre of their sprite on the base point raised by extra[3].
                int height = EntityPool.get(slot).extra[3];
                projectPoint(basePoint, position[0], position[1], height);
                int baseX = basePoint[0];
                int baseY = basePoint[1];
                int spriteId = EntityPool.get(slot).extra[0];
                int spriteHeight = ScreenGraphics.getSpriteHeight(spriteId);
                int spriteWidth = ScreenGraphics.getSpriteWidth(spriteId);
                if (state == 0)
                    ScreenGraphics.drawSprite(spriteId, baseX - (spriteWidth >> 1), baseY - spriteHeight);
                else if (state == 6) {
                    ScreenGraphics.drawSprite(spriteId, baseX - (spriteWidth >> 1), baseY - spriteHeight);
                    // The status text is centred 39 pixels above the base, shifted by half the
                    // font height; statusText must already be set by refreshStatus.
                    if (GameState.showStatus)
                        ScreenGraphics.drawFontString(2, statusText, baseX - (ScreenGraphics.getFontStringWidth(2, statusText) >> 1), baseY - 39 - (ScreenGraphics.getFontHeight(2) >> 1));
                } else if (state == 1) {
                    int count = EntityPool.get(slot).extra[8];
                    int offsetX = 0;
                    int step = EntityPool.get(slot).extra[4];
                    // A negative count in extra[8] means endless tiling: as in kind 33 state 1,
                    // tiles start on the step grid half the tile count behind the camera, at least
                    // 3 tiles, then sit spriteWidth apart on screen rather than at projected
                    // spacing.
                    if (count < 0) {
                        int lastX = 0;
                        int cameraX = EntityPool.get(GameState.cameraEntity).valuesA[0];
                        for (int x = position[0]; x < cameraX; x += step)
                            lastX = x;
                        int tiles = UiUtil.max(3, ScreenGraphics.getWidth2() / ScreenGraphics.getSpriteWidth(spriteId) + 3);
                        int startX = lastX - tiles / 2 * step;
                        projectPoint(spanStart, startX, position[1], position[2]);
                        for (int n = 0; n < tiles; n++) {
                            ScreenGraphics.drawSprite(spriteId, spanStart[0] + n * spriteWidth, baseY - spriteHeight);
                        }
                    } else {
                        // Otherwise exactly count copies run rightward from the base x, edge to
                        // edge.
                        for (int n = 0; n < count; n++) {
                            ScreenGraphics.drawSprite(spriteId, baseX + offsetX, baseY - spriteHeight);
                            offsetX += spriteWidth;
                        }
                    }
                } else if (state == 7) {
                    int count = EntityPool.get(slot).extra[8];
                    int clipDepth = EntityPool.get(slot).extra[9];
                    int offsetX = 0;
                    // State 7 clips the row of copies at the screen x projected from extra[9], so
                    // only the part left of it shows.
                    projectPoint(spanStart, clipDepth, position[1], position[2]);
                    ScreenGraphics.setClip(0, 0, spanStart[0], ScreenGraphics.getHeight2());
                    for (int n = 0; n < count; n++) {
                        ScreenGraphics.drawSprite(spriteId, baseX + offsetX, baseY - spriteHeight);
                        offsetX += spriteWidth;
                    }
                    ScreenGraphics.setClip(0, 0, ScreenGraphics.getWidth2(), ScreenGraphics.getHeight2());
                } else if (state == 3) {
                    int timer = EntityPool.get(slot).extra[5];
                    int frames = EntityPool.get(slot).extra[6];
                    // State 3 splits the 500-step countdown from tickObjects into equal frames.
                    // With frames 4, frameLength is 125 and timer 300 selects frame 2; a timer of
                    // 500 fits no slot and stays at frame 0.
                    int frameLength = 500 / frames;
                    int frame = 0;
                    for (int n = 0; n < frames; n++)
                        if (timer < (n + 1) * frameLength && timer >= n * frameLength) {
                            frame = n;
                            break;
                        }
                    ScreenGraphics.drawSprite(spriteId + frame, baseX - (spriteWidth >> 1), baseY - spriteHeight);
                } else if (state == 8) {
                    // State 8 tiles the sprite across the full width at the base row.
                    UiUtil.tileRegion(spriteId, 0, baseY, ScreenGraphics.getWidth2(), ScreenGraphics.getSpriteHeight(spriteId));
                    // For levels 8, 5 and 1, sprite 200 is also drawn row by row from the band's
                    // middle, each row lifted by a sine term that changes with waveTime.
                    if (GameState.levelIndex == 8 || GameState.levelIndex == 5 || GameState.levelIndex == 1) {
                        int waveY = baseY + (ScreenGraphics.getSpriteHeight(spriteId) >> 1);
                        int halfWave = ScreenGraphics.getSpriteWidth(200) >> 1;
                        int centerX = ScreenGraphics.getWidth2() >> 1;
                        int leftX = centerX - halfWave;
                        int rowY = waveY;
                        int endX = centerX - halfWave;
                        int startX = leftX;
                        int waveHeight = ScreenGraphics.getSpriteHeight(200);
                        int clipWidth = ScreenGraphics.getWidth2();
                        int row = 0;
                        while (row < 30) {
                            int frac = (row << 13) / 30;
                            int x = UiUtil.fromFixed(frac * endX + (8192 - frac) * startX);
                            int lift = 5 + UiUtil.fromFixed(30 * UiUtil.fixedSin(row * row * (100 + GameState.waveTime / 300))) + row / 30;
                            int lastX = x;
                            int lastLift = lift;
                            // The inner loop always advances row at least once, so the outer loop
                            // ends after at most 30 passes, each drawing one clipped screen row.
                            while (row < 30) {
                                row++;
                                int nextLift = row * waveHeight / 30;
                                if (nextLift != lastLift + 1) break;
                                int nextFrac = (row << 13) / 30;
                                int nextX = UiUtil.fromFixed(nextFrac * endX + (8192 - nextFrac) * startX);
                                if (nextX != lastX) break;
                                lastX = nextX;
                                lastLift = nextLift;
                            }
                            ScreenGraphics.setClip(0, rowY, clipWidth, 1);
                            ScreenGraphics.drawSprite(200, x, rowY - lift);
                            rowY++;
                        }
                        ScreenGraphics.setClip(0, 0, ScreenGraphics.getWidth2(), ScreenGraphics.getHeight2());
                    }
                }
            } else if (kind == 21) {
                int timer = EntityPool.get(slot).extra[7];
                int frameLength = EntityPool.get(slot).extra[5];
                int delay = EntityPool.get(slot).extra[6];
                int frames = EntityPool.get(slot).extra[8];
                int looping = EntityPool.get(slot).extra[10];
                // Kind 21 shows while its timer is within frameLength * frames after delay, or at
                // any time when extra[10] is 1; the frame wraps modulo frames. With delay 100,
                // frameLength 40 and frames 3, timer 220 gives 120 / 40 = 3, which wraps to frame
                // 0.
                if ((timer >= delay && timer - delay <= frameLength * frames) || looping == 1) {
                    int spriteId = EntityPool.get(slot).extra[0];
                    int spriteWidth = EntityPool.get(slot).extra[1];
                    int spriteHeight = EntityPool.get(slot).extra[2];
                    int height = EntityPool.get(slot).extra[3];
                    int frame = (timer - delay) / frameLength % frames;
                    int rise = EntityPool.get(slot).extra[9];
                    projectPoint(centerPoint, position[0], position[1], height);
                    // extra[1] and extra[2] serve as the sprite's size for centring, and the
                    // sprite is lifted 10 pixels plus extra[9].
                    ScreenGraphics.drawSprite(spriteId + frame, centerPoint[0] - (spriteWidth >> 1), centerPoint[1] - (spriteHeight >> 1) - 10 - rise);
                }
            }
        }
        // Aiming bar for scenes 53 and 56: a column projected between two depths at the beam
        // entity, filled from the bottom in proportion to power.
        if (deltaFrame == 53 || deltaFrame == 56) {
            if (GameState.aimPhase == 1) {
                int[] position = EntityPool.get(GameState.beamEntity).valuesA;
                projectPoint(beamStart, position[0], 622592, position[2]);
                projectPoint(beamEnd, position[0], 98304, position[2]);
                int startX = beamStart[0];
                int startY = beamStart[1];
                int endX = beamEnd[0];
                int endY = beamEnd[1];
                int halfWidth = ScreenGraphics.getSpriteWidth(258) >> 1;
                int span = startY - endY;
                // filled is the span's share for power out of 81920; with span 100 and power
                // 40960, rows 50 to 99 use sprite 259 and rows 0 to 49 sprite 258.
                int filled = GameState.power * span / 81920;
                drawSpriteRange(259, endX - halfWidth, startX - halfWidth, endY, span, span - filled, span);
                drawSpriteRange(258, endX - halfWidth, startX - halfWidth, endY, span, 0, span - filled);
            }
            if (GameState.aimPhase == 2 && deltaFrame == 53) {
                int[] position = EntityPool.get(GameState.beamEntity).valuesA;
                projectPoint(beamStart, position[0], 622592, position[2]);
                // In scene 53 the second phase tilts the bar: its top end moves by the sine and
                // cosine of shotAngle times a fixed length.
                projectPoint(beamEnd, position[0] + UiUtil.fixedMul(UiUtil.fixedSin(GameState.shotAngle), 98304), 622592 - UiUtil.fixedMul(UiUtil.fixedCos(GameState.shotAngle), 98304), position[2]);
                int startX = beamStart[0];
                int startY = beamStart[1];
                int endX = beamEnd[0];
                int endY = beamEnd[1];
                int span = startY - endY;
                int filled = GameState.power * span / 81920;
                int halfWidth = ScreenGraphics.getSpriteWidth(258) >> 1;
                drawSpriteRange(259, endX - halfWidth, startX - halfWidth, endY, span, span - filled, span);
                drawSpriteRange(258, endX - halfWidth, startX - halfWidth, endY, span, 0, span - filled);
                // Returning here keeps scene 53 out of the next block, which then handles phase 2
                // only for scene 56.
                return;
            }
            if (GameState.aimPhase == 2) {
                int[] position = EntityPool.get(GameState.beamEntity).valuesA;
                projectPoint(beamStart, position[0], 622592, position[2]);
                // In scene 56 the bar's top shifts in height by the sine of shotAngle, and a base
                // sprite 260 is drawn on the ground at depth position[1] - 204800.
                projectPoint(beamEnd, position[0], 98304, position[2] - UiUtil.fixedMul(UiUtil.fixedSin(GameState.shotAngle), 393216));
                projectPoint(spanStart, position[0], position[1] - 204800, 0);
                int baseHeight = ScreenGraphics.getSpriteHeight(260);
                int baseHalfWidth = ScreenGraphics.getSpriteWidth(260) >> 1;
                ScreenGraphics.drawSprite(260, spanStart[0] - baseHalfWidth, spanStart[1] - baseHeight);
                int startX = beamStart[0];
                int startY = beamStart[1];
                int endX = beamEnd[0];
                int endY = beamEnd[1];
                int span = startY - endY;
                int filled = GameState.power * span / 81920;
                int halfWidth = ScreenGraphics.getSpriteWidth(258) >> 1;
                drawSpriteRange(259, endX - halfWidth, startX - halfWidth, endY, span, span - filled, span);
                drawSpriteRange(258, endX - halfWidth, startX - halfWidth, endY, span, 0, span - filled);
            }
        }
    }

    /**
     * Maps animTimer to one of four phases repeating every 800: 0 up to 200, 1 for 201 to 400, 2
     * for 401 to 600, 3 above; a negative timer leaves a negative remainder and gives 0.
     */
    private static int getAnimPhase() {
        if (GameState.animTimer % 800 > 600) return 3;
        if (GameState.animTimer % 800 > 400) return 2;
        if (GameState.animTimer % 800 > 200) return 1;
        return 0;
    }

    // first sprite of 302..312 that fits in the given width, else the smallest one
    private static int pickBaseSprite(int width) {
        for (int spriteId = 302; spriteId < 313; spriteId++) {
            if (width >= ScreenGraphics.getSpriteWidth(spriteId)) {
                return spriteId;
            }
        }
        return 312;
    }

    /**
     * Draws the backdrop entity only when it is kind 19 in state 5 and returns the screen y of its
     * top edge, or 0 for any other entity; scene 50 uses the result to lay out its sky.
     */
    private static int drawCounterItem(int itemGroundOffset) {
        int kind = EntityPool.get(itemGroundOffset).kind;
        int state = EntityPool.get(itemGroundOffset).data;
        int[] position = EntityPool.get(itemGroundOffset).valuesA;
        int topY = 0;
        if (kind == 19 && state == 5) {
            int height = EntityPool.get(itemGroundOffset).extra[3];
            projectPoint(basePoint, position[0], position[1], height);
            int baseX = basePoint[0];
            int baseY = basePoint[1];
            int spriteId = EntityPool.get(itemGroundOffset).extra[0];
            int spriteHeight = ScreenGraphics.getSpriteHeight(spriteId);
            int spriteWidth = ScreenGraphics.getSpriteWidth(spriteId);
            topY = baseY - spriteHeight;
            // With extra[10] equal to 1 the sprite repeats across the whole width at that row
            // instead of being drawn once, centred.
            if (EntityPool.get(itemGroundOffset).extra[10] == 1)
                UiUtil.tileRegion(spriteId, 0, topY, ScreenGraphics.getWidth2(), spriteHeight);
            else
                ScreenGraphics.drawSprite(spriteId, baseX - (spriteWidth >> 1), topY);
        }
        return topY;
    }

    /**
     * Fills height rows from y in two-row strips, each coloured by its offset's share of height on
     * a 0 to 256 scale, and the final strip takes whatever rows remain. For height 5: strips of 2,
     * 2 and 1 rows at weights 0, 102 and 204. A height of zero or less draws nothing.
     */
    public static void fillGradient(int y, int width, int height, int colorStart, int colorEnd) {
        for (int j = 0; j < height; j += 2) {
            ScreenGraphics.setColor(UiUtil.blendColor(colorStart, colorEnd, (j << 8) / height));
            if (j + 2 >= height)
                ScreenGraphics.fillRect(0, j + y, width, height - j);
            else
                ScreenGraphics.fillRect(0, j + y, width, 2);
        }
    }

    // projects a world point (x, depth, height) relative to the camera entity onto the screen
    private static void projectPoint(int[] out, int x, int depth, int height) {
        // The camera entity's valuesA supplies its x and height; depth comes from cameraDepth
        // instead.
        int[] camera = EntityPool.get(GameState.cameraEntity).valuesA;
        out[0] = -(x - camera[0]);
        out[1] = -(height - camera[1]);
        out[2] = -(depth - cameraDepth);
        // Adds slope times depth distance to the vertical offset before scaling, the same tilt
        // that sets the horizon row in drawScene.
        int f = UiUtil.fixedMul(GameState.getCameraSlope(), out[2]);
        out[1] += f;
        // Scale factor focalLength over depth distance, so points at a smaller distance spread
        // further from the screen centre.
        f = UiUtil.fixedDiv(focalLength, out[2]);
        int centerX = ScreenGraphics.getWidth2() >> 1;
        int centerY = ScreenGraphics.getHeight2() >> 1;
        // The two negations cancel: screen x is the centre plus (x - camera x) times the scale,
        // and screen y the centre plus (height - camera height - slope term) times it; out[2]
        // keeps the depth distance.
        out[0] = centerX + UiUtil.fromFixed(-UiUtil.fixedMul(out[0], f));
        out[1] = centerY + UiUtil.fromFixed(-UiUtil.fixedMul(out[1], f));
    }

    /**
     * Vertical part of projectPoint for depth rx and height width, returning only the screen y.
     */
    public static int projectY(int rx, int width) {
        int ry = -(width - EntityPool.get(GameState.cameraEntity).valuesA[1]);
        int rz = -(rx - cameraDepth);
        int qyRes = UiUtil.fixedDiv(focalLength, rz);
        return (ScreenGraphics.getHeight2() >> 1) + UiUtil.fromFixed(-UiUtil.fixedMul(ry + UiUtil.fixedMul(GameState.getCameraSlope(), rz), qyRes));
    }

    /**
     * Horizontal part of projectPoint for x rx4 at depth rx.
     */
    private static int projectX(int rx4, int rx) {
        int rx2 = -(rx4 - EntityPool.get(GameState.cameraEntity).valuesA[0]);
        int rz = -(rx - cameraDepth);
        int qyRes = UiUtil.fixedDiv(focalLength, rz);
        return (ScreenGraphics.getWidth2() >> 1) + UiUtil.fromFixed(-UiUtil.fixedMul(rx2, qyRes));
    }

    /**
     * Converts the world length width at depth rx to screen pixels with the same focalLength over
     * depth distance factor.
     */
    private static int projectSize(int width, int rx) {
        int rz = -(rx - cameraDepth);
        int a = UiUtil.fixedMul(width, UiUtil.fixedDiv(focalLength, rz));
        return UiUtil.fromFixed(a);
    }

    /**
     * Draws a sprite stretched to height screen rows and sheared from x1 on the top row toward x2
     * on the bottom, one clipped row at a time; row j shows sprite line j * h / height. With scale
     * set, each row also moves right by up to itemGroundOffset pixels in proportion to j.
     */
    private static void drawSpriteColumn(int spriteId, int x1, int x2, int y, int height, boolean scale, int itemGroundOffset) {
        int h = ScreenGraphics.getSpriteHeight(spriteId);
        int q = ScreenGraphics.getWidth2();
        for (int j = 0; j < height; j++) {
            int f2 = (j << 13) / height;
            int f = f2 * x2 + (8192 - f2) * x1;
            if (scale) f += f2 * itemGroundOffset;
            ScreenGraphics.setClip(0, y, q, 1);
            ScreenGraphics.drawSprite(spriteId, UiUtil.fromFixed(f), y - (j * h / height));
            y++;
        }
        ScreenGraphics.setClip(0, 0, ScreenGraphics.getWidth2(), ScreenGraphics.getHeight2());
    }

    /**
     * Uses the same row mapping as drawSpriteColumn but starts from row k and stops once l is
     * reached, beginning at screen y + k so rows land where a full draw would put them.
     */
    private static void drawSpriteRange(int spriteId, int x1, int x2, int y, int height, int k, int l) {
        int h = ScreenGraphics.getSpriteHeight(spriteId);
        int q = ScreenGraphics.getWidth2();
        y += k;
        final int l2 = l;
        l = k;
        while (l < l2) {
            int f2 = (l << 13) / height;
            int f = f2 * x2 + (8192 - f2) * x1;
            int h2 = l * h / height;
            f = UiUtil.fromFixed(f);
            int m = 1;
            int h5 = h2;
            // Extends the run while each next row shows the following sprite line and lands on the
            // same whole-pixel x, so one draw with a taller clip covers them all; with height
            // equal to the sprite height and x1 equal to x2, the whole range becomes one draw.
            while (l < l2) {
                l++;
                int h3 = l * h / height;
                if (h3 != h5 + 1) break;
                f2 = (l << 13) / height;
                int f3 = f2 * x2 + (8192 - f2) * x1;
                f3 = UiUtil.fromFixed(f3);
                if (f3 != f) break;
                m++;
                h5 = h3;
                f = f3;
            }
            // A clip of m rows exposes the m consecutive sprite lines of the run, starting from
            // line h2.
            ScreenGraphics.setClip(0, y, q, m);
            ScreenGraphics.drawSprite(spriteId, f, y - h2);
            y += m;
        }
        ScreenGraphics.setClip(0, 0, ScreenGraphics.getWidth2(), ScreenGraphics.getHeight2());
    }

    /**
     * Sets the status text to 120 minus the current round's target height; roundNumber counts from
     * 1, so round 1 reads index 0.
     */
    public static void refreshStatus() {
        statusText = "" + (120 - GameState.targetHeights[GameState.roundNumber - 1]);
    }
}
