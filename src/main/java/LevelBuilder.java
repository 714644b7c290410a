/**
 * Fills the entity pool with the objects for each track, stage, arena and finish-line scene, and
 * saves the slot numbers that other code needs into static fields of GameState. Each public
 * builder calls private factory methods that all reach EntityPool.allocate with a type and
 * variant, attach a fresh int array as the node's extra parameters, and write the position into
 * valuesA and, for some kinds, a rotation into valuesB. Most coordinates are given in whole units
 * and stored as UiUtil.toFixed(v) / 100. Saved slots such as leftIds, gridIds or sideGroupIds are
 * later moved in place by offsetTransforms and scatterObjects, which edit the pooled valuesA
 * arrays. The builders expect GameState arrays such as decorIds, levelPositions and trackOffsets
 * to exist already, and levelIndex to be set.
 */
public final class LevelBuilder {

    public static void buildTrackOne() {
        // The start marker's y and fourth argument are stored as given, without the toFixed
        // conversion that x gets. The returned slot becomes backdropEntity.
        GameState.backdropEntity = makeStartMarker(0, -1073741824, 202, -268435456, false);
        // The third argument goes into the checkpoint's data[3] unchanged. Only the checkpoint's y
        // position is written.
        makeCheckpoint(201, -536870912, -107374182);
        makeDefaultObject(-50000, 500, 25);
        // Variant 1 sprite object. Its z is 0 here, and count, scale, limit and shade are stored
        // raw in extra.
        makeSpriteObject(1, -40875, 2840, 80, 0, 500, 13492, 12574, 105);
        makeIndexedObject(1, -40000, 2833, 79, 13192, 24);
        makeIndexedObject(1, -40, 2832, 78, 13192, 30);
        // There is one entry per column, and each entry holds the slot of that column's middle
        // piece.
        GameState.sideIds = new int[10];
        // There are ten columns 3000 units apart, each three pieces tall. For i = 2 the column
        // sits at x = -29000 and its pieces use models 81, 82 and 83 at y 2830, 2780 and 2730.
        for (int i = 0; i < 10; i++) {
            int x = -35000 + i * 3000;
            for (int j = 0; j < 3; j++) {
                int model = j + 81;
                int y = 2830 - j * 50;
                int angle = 0;
                int id = makeStaticObject(x, y, model, angle);
                // Only the j == 1 piece is recorded. The other two are created but no slot is kept
                // for them.
                if (j == 1) {
                    GameState.sideIds[i] = id;
                }
            }
        }
        // The goal block stores model 66 and variant 11 in extra, and places 409 into rotation[1].
        GameState.goalObject = makeBlockObject(-40030, 2820, 0, 409, 0, -80, 0, 66, 11);
        // Six ground pieces per side are created below, each index assigned once, so code that
        // walks these arrays sees a fixed order.
        GameState.leftTopIds = new int[6];
        GameState.rightTopIds = new int[6];
        GameState.leftTopIds[0] = makeGroundObject(-39950, 1800, 439, 65536);
        GameState.leftTopIds[1] = makeGroundObject(-39100, 2550, 439, 16384);
        GameState.leftTopIds[2] = makeGroundObject(-38500, 2000, 440, 16384);
        GameState.leftTopIds[3] = makeGroundObject(-38100, 2100, 440, 16384);
        GameState.leftTopIds[4] = makeGroundObject(-37900, 2650, 441, 16384);
        GameState.leftTopIds[5] = makeGroundObject(-37300, 2150, 441, 16384);
        GameState.rightTopIds[0] = makeGroundObject(-36700, 1700, 439, 65536);
        GameState.rightTopIds[1] = makeGroundObject(-36300, 2250, 439, 16384);
        GameState.rightTopIds[2] = makeGroundObject(-35900, 2400, 440, 16384);
        GameState.rightTopIds[3] = makeGroundObject(-35300, 2300, 440, 16384);
        GameState.rightTopIds[4] = makeGroundObject(-34750, 2550, 441, 16384);
        GameState.rightTopIds[5] = makeGroundObject(-34200, 2250, 441, 16384);
        // Every index from 0 to 11 of both arrays is assigned below, though not in index order, so
        // no entry is left at its default 0.
        GameState.leftIds = new int[12];
        GameState.rightIds = new int[12];
        GameState.leftIds[0] = makeStaticObject(-39000, 2500, 434, 0);
        GameState.leftIds[1] = makeStaticObject(-38550, 2000, 435, 0);
        GameState.leftIds[2] = makeStaticObject(-37275, 1900, 435, 0);
        GameState.rightIds[0] = makeStaticObject(-36500, 2550, 434, 0);
        GameState.rightIds[1] = makeStaticObject(-34775, 2000, 435, 0);
        GameState.rightIds[2] = makeStaticObject(-35750, 2500, 434, 0);
        GameState.leftIds[3] = makeStaticObject(-38900, 2870, 427, 0);
        GameState.leftIds[4] = makeStaticObject(-39800, 2865, 430, 0);
        GameState.leftIds[5] = makeStaticObject(-37500, 2685, 428, 0);
        GameState.leftIds[6] = makeStaticObject(-38500, 2100, 432, 0);
        GameState.leftIds[7] = makeStaticObject(-37900, 1600, 433, 0);
        GameState.leftIds[8] = makeStaticObject(-38600, 2860, 430, 0);
        GameState.leftIds[9] = makeStaticObject(-38300, 2675, 431, 0);
        GameState.leftIds[10] = makeStaticObject(-37200, 2200, 432, 0);
        GameState.leftIds[11] = makeStaticObject(-39600, 1500, 433, 0);
        GameState.rightIds[3] = makeStaticObject(-36600, 2250, 429, 0);
        GameState.rightIds[4] = makeStaticObject(-36900, 2865, 430, 0);
        GameState.rightIds[5] = makeStaticObject(-35600, 2655, 431, 0);
        GameState.rightIds[6] = makeStaticObject(-35900, 2100, 432, 0);
        GameState.rightIds[7] = makeStaticObject(-35500, 1700, 433, 0);
        GameState.rightIds[8] = makeStaticObject(-34300, 2870, 430, 0);
        GameState.rightIds[9] = makeStaticObject(-34200, 2680, 431, 0);
        GameState.rightIds[10] = makeStaticObject(-34900, 2050, 432, 0);
        GameState.rightIds[11] = makeStaticObject(-35300, 1500, 433, 0);
        // These two statics, like the loop after them, are placed without keeping their slots.
        makeStaticObject(-200, 2600, 438, 0);
        makeStaticObject(-475, 2600, 437, 0);
        // The loop places eight markers 5000 units apart heading toward negative x, with models
        // counting down. For l = 0 the marker is at x 0 with model 92, and for l = 7 it is at x
        // -35000 with model 85.
        for (int l = 0; l < 8; l++) {
            makeStaticObject(l * -5000, 2690, 92 - l, 0);
        }
    }

    /**
     * Shifts the x coordinate of each listed entity by (val << 13) / 100, using Java integer
     * division that truncates. For val = 3 that is 24576 / 100 = 245. Each row of transforms is
     * replaced by the entity's own valuesA array, so the addition changes the pooled entity
     * directly. An empty ids array does nothing, and an id that EntityPool.get cannot resolve
     * fails at that element.
     */
    public static void offsetTransforms(int[] ids, int val) {
        int[][] transforms = new int[ids.length][3];
        for (int i = 0; i < ids.length; i++) {
            transforms[i] = EntityPool.get(ids[i]).valuesA;
            transforms[i][0] += (val << 13) / 100;
        }
    }

    /**
     * Builds track two around a bridge. It records the ground pieces and the left and right
     * statics in GameState arrays in the same way as track one, but on a much smaller coordinate
     * span.
     */
    public static void buildTrackTwo() {
        GameState.backdropEntity = makeStartMarker(0, -1073741824, 202, -268435456, false);
        makeCheckpoint(201, -536870912, -16777216);
        makeDefaultObject(-3000, 0, 30);
        // The bridge slot is kept in bridgeId. The arguments here match the fixed coordinates that
        // makeBridgeObject writes.
        GameState.bridgeId = makeBridgeObject(-500, 1050);
        GameState.leftTopIds = new int[6];
        GameState.rightTopIds = new int[6];
        GameState.leftTopIds[0] = makeGroundObject(-2800, 200, 439, 65536);
        GameState.leftTopIds[1] = makeGroundObject(-2100, 1050, 439, 16384);
        GameState.leftTopIds[2] = makeGroundObject(-1500, 400, 440, 16384);
        GameState.leftTopIds[3] = makeGroundObject(-1100, 600, 440, 16384);
        GameState.leftTopIds[4] = makeGroundObject(-900, 1050, 441, 16384);
        GameState.leftTopIds[5] = makeGroundObject(-300, 750, 441, 16384);
        GameState.rightTopIds[0] = makeGroundObject(300, 200, 439, 65536);
        GameState.rightTopIds[1] = makeGroundObject(600, 1050, 439, 16384);
        GameState.rightTopIds[2] = makeGroundObject(1100, 400, 440, 16384);
        GameState.rightTopIds[3] = makeGroundObject(1700, 600, 440, 16384);
        GameState.rightTopIds[4] = makeGroundObject(2350, 1050, 441, 16384);
        GameState.rightTopIds[5] = makeGroundObject(2900, 750, 441, 16384);
        // As in track one, all twelve indices of both arrays are filled below.
        GameState.leftIds = new int[12];
        GameState.rightIds = new int[12];
        GameState.leftIds[0] = makeStaticObject(-2200, 700, 434, 0);
        GameState.leftIds[1] = makeStaticObject(-1875, 300, 435, 0);
        GameState.leftIds[2] = makeStaticObject(-1075, 250, 435, 0);
        GameState.leftIds[3] = makeStaticObject(-575, 750, 434, 0);
        GameState.rightIds[0] = makeStaticObject(2600, 700, 434, 0);
        GameState.rightIds[1] = makeStaticObject(2475, 300, 435, 0);
        GameState.rightIds[2] = makeStaticObject(1075, 250, 435, 0);
        GameState.rightIds[3] = makeStaticObject(375, 750, 434, 0);
        GameState.leftIds[4] = makeStaticObject(-2900, 1152, 430, 0);
        GameState.leftIds[5] = makeStaticObject(-2600, 935, 431, 0);
        GameState.leftIds[6] = makeStaticObject(-2100, 410, 432, 0);
        GameState.leftIds[7] = makeStaticObject(-1600, 190, 433, 0);
        GameState.leftIds[8] = makeStaticObject(-300, 1152, 430, 0);
        GameState.leftIds[9] = makeStaticObject(-900, 935, 431, 0);
        GameState.leftIds[10] = makeStaticObject(-1100, 410, 432, 0);
        GameState.leftIds[11] = makeStaticObject(-600, 190, 433, 0);
        GameState.rightIds[4] = makeStaticObject(2900, 1152, 430, 0);
        GameState.rightIds[5] = makeStaticObject(2600, 935, 431, 0);
        GameState.rightIds[6] = makeStaticObject(2100, 410, 432, 0);
        GameState.rightIds[7] = makeStaticObject(1600, 190, 433, 0);
        GameState.rightIds[8] = makeStaticObject(300, 1152, 430, 0);
        GameState.rightIds[9] = makeStaticObject(900, 935, 431, 0);
        GameState.rightIds[10] = makeStaticObject(1100, 410, 432, 0);
        GameState.rightIds[11] = makeStaticObject(600, 190, 433, 0);
        makeStaticObject(-300, 970, 437, 0);
        makeStaticObject(300, 970, 438, 0);
        // This reads levelPositions[levelIndex], so levelIndex must be a valid index of that array
        // before this builder runs.
        makeStaticObject(GameState.levelPositions[GameState.levelIndex], 950, 253, 0);
        // decorIds is not allocated here, so it must already hold at least six entries. Indices 0
        // to 5 are overwritten in order.
        GameState.decorIds[0] = makeStaticObject(0, 1120, 247, 0);
        GameState.decorIds[1] = makeStaticObject(0, 1000, 248, 0);
        GameState.decorIds[2] = makeStaticObject(-7, 1120, 249, -146);
        GameState.decorIds[3] = makeStaticObject(-7, 1000, 250, -146);
        // The ramp and flag factories write their own fixed positions, which are the same as the
        // values passed here.
        GameState.decorIds[4] = makeRampObject(-12, 1120);
        GameState.decorIds[5] = makeFlagObject(-75, 950);

        SceneRenderer.refreshStatus();
        // The final sprite uses count 50. Track three places the same sprite with count 8.
        makeSpriteObject(1, -1000, 1220, 252, 0, 50, 24576, 19660, 105);
    }

    /**
     * Uses the same layout ideas as track two without recording the ground or left and right
     * statics. leftTopIds, rightTopIds, leftIds and rightIds therefore keep whatever an earlier
     * builder stored in them, and only bridgeId and decorIds are refreshed.
     */
    public static void buildTrackThree() {
        GameState.backdropEntity = makeStartMarker(0, -1073741824, 202, -268435456, false);
        makeCheckpoint(201, -536870912, -16777216);
        makeDefaultObject(-3000, 0, 4);
        GameState.bridgeId = makeBridgeObject(-500, 1050);
        makeGroundObject(-1050, 200, 439, 65536);
        makeGroundObject(-800, 1050, 439, 16384);
        makeGroundObject(-600, 400, 440, 16384);
        makeGroundObject(100, 600, 440, 16384);
        makeGroundObject(350, 1050, 441, 16384);
        makeGroundObject(-200, 750, 441, 16384);
        makeStaticObject(-200, 700, 434, 0);
        makeStaticObject(275, 300, 435, 0);
        makeStaticObject(-300, 970, 437, 0);
        makeStaticObject(300, 970, 438, 0);
        makeStaticObject(-100, 1152, 430, 0);
        makeStaticObject(100, 935, 431, 0);
        makeStaticObject(300, 410, 432, 0);
        makeStaticObject(-600, 190, 433, 0);

        // decorIds must already exist with at least six entries, as in buildTrackTwo.
        GameState.decorIds[0] = makeStaticObject(0, 1120, 247, 0);
        GameState.decorIds[1] = makeStaticObject(0, 1000, 248, 0);
        GameState.decorIds[2] = makeStaticObject(-7, 1120, 249, -146);
        GameState.decorIds[3] = makeStaticObject(-7, 1000, 250, -146);
        GameState.decorIds[4] = makeRampObject(-12, 1120);
        GameState.decorIds[5] = makeFlagObject(-75, 950);

        SceneRenderer.refreshStatus();
        makeSpriteObject(1, -1000, 1220, 252, 0, 8, 24576, 19660, 105);
    }

    /**
     * Builds a long track by hand without keeping slots for ground or scenery. Only the start
     * marker, via backdropEntity, and the goal block, via goalObject, are saved, so the left and
     * right arrays in GameState keep their earlier contents.
     */
    public static void buildTrackFour() {
        GameState.backdropEntity = makeStartMarker(0, -1073741824, 202, -268435456, false);
        makeCheckpoint(201, -536870912, -107374182);
        makeDefaultObject(-15000, 500, 10);
        // Same sprite and indexed-object trio as track one, moved closer to the origin (-10875
        // instead of -40875) and with count 100.
        makeSpriteObject(1, -10875, 2840, 80, 0, 100, 13492, 12574, 105);
        makeIndexedObject(1, -10000, 2833, 79, 13192, 24);
        makeIndexedObject(1, -40, 2832, 78, 13192, 30);
        // Ground pieces are grouped by model (439, then 440, then 441). The fourth argument is the
        // scale that makeIndexedObject stores in data[1].
        makeGroundObject(-100, 2200, 439, 32768);
        makeGroundObject(-1200, 1800, 439, 65536);
        makeGroundObject(-2800, 2600, 439, 16384);
        makeGroundObject(-3700, 2300, 439, 16384);
        makeGroundObject(-4900, 2100, 439, 32768);
        makeGroundObject(-5900, 2700, 439, 32768);
        makeGroundObject(-7400, 2100, 439, 16384);
        makeGroundObject(-8400, 2200, 439, 32768);
        makeGroundObject(-9600, 2250, 439, 16384);
        makeGroundObject(-400, 2300, 440, 32768);
        makeGroundObject(-2300, 1700, 440, 65536);
        makeGroundObject(-4600, 1900, 440, 32768);
        makeGroundObject(-5600, 1900, 440, 24576);
        makeGroundObject(-6300, 2100, 440, 16384);
        makeGroundObject(-8600, 2500, 440, 24576);
        makeGroundObject(-9300, 2600, 440, 32768);
        makeGroundObject(-700, 2600, 441, 32768);
        makeGroundObject(-1100, 2200, 441, 16384);
        makeGroundObject(-1500, 1900, 441, 32768);
        makeGroundObject(-1900, 2300, 441, 49152);
        makeGroundObject(-3500, 2300, 441, 16384);
        makeGroundObject(-4400, 2400, 441, 32768);
        makeGroundObject(-5200, 2200, 441, 16384);
        makeGroundObject(-6500, 2700, 441, 32768);
        makeGroundObject(-7500, 2200, 441, 16384);
        makeGroundObject(-9700, 2100, 441, 32768);
        makeGroundObject(-10200, 2300, 441, 16384);
        makeStaticObject(-100, 2860, 430, 0);
        makeStaticObject(-1200, 2870, 430, 0);
        makeStaticObject(-3000, 2865, 430, 0);
        makeStaticObject(-3900, 2870, 430, 0);
        makeStaticObject(-5900, 2860, 430, 0);
        makeStaticObject(-10100, 2865, 430, 0);
        makeStaticObject(-300, 2690, 431, 0);
        makeStaticObject(200, 2670, 431, 0);
        makeStaticObject(-800, 2680, 431, 0);
        makeStaticObject(-2200, 2675, 431, 0);
        makeStaticObject(-3400, 2670, 431, 0);
        makeStaticObject(-9400, 2675, 431, 0);
        makeStaticObject(-500, 2000, 432, 0);
        makeStaticObject(-1200, 2100, 432, 0);
        makeStaticObject(-2500, 2200, 432, 0);
        makeStaticObject(-4600, 2000, 432, 0);
        makeStaticObject(-8700, 2100, 432, 0);
        makeStaticObject(-9200, 2200, 432, 0);
        makeStaticObject(0, 1600, 433, 0);
        makeStaticObject(-2400, 1600, 433, 0);
        makeStaticObject(-3800, 1500, 433, 0);
        makeStaticObject(-7200, 1700, 433, 0);
        makeStaticObject(-8400, 1600, 433, 0);
        makeStaticObject(-7400, 2865, 427, 0);
        makeStaticObject(-9700, 2870, 427, 0);
        makeStaticObject(-10200, 2680, 428, 0);
        makeStaticObject(-8700, 2670, 428, 0);
        makeStaticObject(-7200, 2675, 428, 0);
        makeStaticObject(-3700, 2670, 428, 0);
        makeStaticObject(-6700, 2250, 429, 0);
        makeStaticObject(-7900, 2200, 429, 0);
        makeStaticObject(-200, 2600, 438, 0);
        makeStaticObject(-475, 2600, 437, 0);
        makeStaticObject(-750, 2550, 434, 0);
        makeStaticObject(-250, 1900, 435, 0);
        makeStaticObject(-7750, 2550, 434, 0);
        makeStaticObject(-3250, 1900, 435, 0);
        makeStaticObject(-6750, 2650, 434, 0);
        makeStaticObject(-9250, 2100, 435, 0);
        // Three statics 5000 units apart at y 501, spread across the track, all with model 436.
        makeStaticObject(-11000, 501, 436, 0);
        makeStaticObject(-6000, 501, 436, 0);
        makeStaticObject(1000, 501, 436, 0);
        makeStaticObject(0, 2690, 86, 0);
        makeStaticObject(-5000, 2690, 85, 0);
        // The goal block is created last here, whereas track one creates it before its ground
        // pieces.
        GameState.goalObject = makeBlockObject(-10030, 2800, 0, 409, 0, -60, 0, 66, 11);
    }

    /**
     * Builds a vertical layout whose coordinates run from about -8000 to 6700 in y. Shared scenery
     * is created first, and then levelIndex picks which special object and extra markers are
     * added.
     */
    public static void buildTrackFive() {
        GameState.backdropEntity = makeStartMarker(0, -1073741824, 202, -33554432, false);
        makeCheckpoint(201, -536870912, -23860929);
        makeDefaultObject(-8500, -17000, 4);
        makeGroundObject(-1000, 2600, 439, 131072);
        makeGroundObject(150, 1600, 440, 524288);
        makeGroundObject(-1500, -4000, 441, 524288);
        makeGroundObject(160, 5000, 440, 65536);
        makeGroundObject(500, -5000, 439, 524288);
        makeStaticObject(-1000, -8000, 436, 0);
        makeStaticObject(250, 3800, 435, 0);
        makeStaticObject(-150, 5500, 431, 0);
        makeStaticObject(150, 6700, 427, 0);
        makeStaticObject(-350, 2500, 444, 0);
        makeStaticObject(210, 5739, 443, 0);
        makeStaticObject(-155, 6300, 445, 0);
        makeStaticObject(-350, 4000, 429, 0);
        makeStaticObject(-700, 0, 433, 0);
        makeStaticObject(700, 0, 433, 0);
        makeStaticObject(300, 1000, 433, 0);
        makeStaticObject(400, 4000, 432, 0);

        // Only levelIndex 1, 5 and 8 create a special object. For any other index, specialObject
        // keeps its previous value and no extra statics are placed.
        if (GameState.levelIndex == 1) {
            // Level 1 is the only case with a nonzero last argument, -1000, which becomes
            // rotation[1] of the special object.
            GameState.specialObject = makeFancyObject(18, 2, 0, 7740, -150, 150, 20, 1000, 0, -1000);
            makeStaticObject(0, 4800, 290, 0);
        } else if (GameState.levelIndex == 5) {
            GameState.specialObject = makeFancyObject(18, 2, 0, 7740, -150, 150, 20, 1000, 0, 0);
            // Pairs of statics at x -150 and 165 mark rising heights, from y 5740 down to -7260,
            // with each pair sharing a model.
            makeStaticObject(-150, 5740, 293, 0);
            makeStaticObject(165, 5740, 293, 0);
            makeStaticObject(-150, 3740, 297, 0);
            makeStaticObject(165, 3740, 297, 0);
            makeStaticObject(-150, 1740, 299, 0);
            makeStaticObject(165, 1740, 299, 0);
            makeStaticObject(-150, -1260, 300, 0);
            makeStaticObject(165, -1260, 300, 0);
            makeStaticObject(-150, -4260, 301, 0);
            makeStaticObject(165, -4260, 301, 0);
            makeStaticObject(-150, -7260, 301, 0);
            makeStaticObject(165, -7260, 301, 0);
            makeStaticObject(180, 4800, 446, 0);
        } else if (GameState.levelIndex == 8) {
            // Level 8 uses variant 1 and a fifth argument of 250 instead of 150, which is
            // converted into the object's z position.
            GameState.specialObject = makeFancyObject(18, 1, 0, 7740, -150, 250, 20, 1000, 0, 0);
            makeStaticObject(180, 4800, 446, 0);
        }
    }

    /**
     * Builds stage idx around trackX = trackOffsets[idx], so idx must be a valid index of that
     * array. Placement depends on idx == 2 and on GameState.currentMode, and the end marker is
     * created in every case.
     */
    public static void loadStage(int idx) {
        int trackX = GameState.trackOffsets[idx];
        // Unlike the track builders, this start marker is placed halfway to trackX and is flagged
        // dynamic, which sets data[10] to 1.
        GameState.backdropEntity = makeStartMarker(trackX / 2, -1073741824, 455, 835132529, true);
        // The moving object stores 456 as data[0] and uses it for the sprite size lookup, with
        // style 1050 and limit -1.
        makeMovingObject(trackX - 5000, 400, 456, 0, 0, 1050, -1);
        makeSpriteObject(1, trackX - 5000, 1220, 457, 0, 10, 40960, 14336, 86);
        // Every stage other than 2 gets two rows of posts per side and goal posts. Stage 2 instead
        // gets a single block and a barrier.
        if (idx != 2) {
            GameState.leftIds = new int[12];
            GameState.rightIds = new int[12];
            // Six posts per side are spaced 200 units apart, and the right side is offset by 1000.
            // For trackX = 3000 and i = 5, the left posts sit at x 4000 and the right posts at x
            // 5000. Index i holds the row at y 1200 and index i + 6 holds the row at y 1000.
            for (int i = 0; i < 6; i++) {
                GameState.leftIds[i] = makeStaticObject(trackX + i * 200, 1200, 190, 0);
                GameState.leftIds[i + 6] = makeStaticObject(trackX + i * 200, 1000, 191, 0);
                GameState.rightIds[i] = makeStaticObject(trackX + 1000 + i * 200, 1200, 190, 0);
                GameState.rightIds[i + 6] = makeStaticObject(trackX + 1000 + i * 200, 1000, 191, 0);
            }
            // These three models are stacked both at trackX and at x 0.
            makeStaticObject(trackX, 1160, 458, 0);
            makeStaticObject(trackX, 1100, 459, 0);
            makeStaticObject(trackX, 1020, 460, 0);
            makeStaticObject(0, 1160, 458, 0);
            makeStaticObject(0, 1100, 459, 0);
            makeStaticObject(0, 1020, 460, 0);
            // This goal block uses model 447 and variant 8, 70 units before trackX.
            GameState.goalObject = makeBlockObject(trackX - 70, 1100, 0, 0, 0, 0, 0, 447, 8);
        } else {
            // Stage 2 uses model 368 with variant 1, a z of -50, and a barrier 5 units before
            // trackX on layer 3.
            GameState.goalObject = makeBlockObject(trackX, 1100, 0, 0, 0, -50, 0, 368, 1);
            makeBarrierObject(trackX - 5, 1135, 369, 0, 3);
        }
        // Two distant statics are placed far from trackX on either side, at large negative
        // heights.
        makeStaticObject(trackX - 20000, -50000, 462, -9000);
        makeStaticObject(trackX + 20000, -60000, 461, -12000);
        // The double negation is the same as currentMode == 54. In that mode five special objects
        // are stacked and their slots are kept in extraIds.
        if (!(GameState.currentMode != 54)) {
            GameState.extraIds = new int[5];
            for (int i = 0; i < 5; i++) {
                // The objects sit 2000 units past trackX at y 1130, 1090, 1050, 1010 and 970 for i
                // = 0 to 4, and -500 becomes rotation[0].
                GameState.extraIds[i] = makeFancyObject(18, 3, trackX + 2000, 1130 - i * 40, 0, 0, 0, 0, -500, 0);
            }
        } else if (GameState.currentMode == 58) {
            for (int i = 0; i < 4; i++) {
                // Places four markers at x 0, -5000, -10000 and -15000, with models 88 down to 85.
                makeStaticObject(i * -5000, 1001, 88 - i, 0);
            }
        }
        // The end marker is at x -100 whatever the value of trackX.
        GameState.endMarker = makeBarrierObject(-100, 1100, 472, 0, 5);
    }

    /**
     * Sets up a fixed grid of label objects and a randomized field of barriers. Their slots are
     * saved in gridIds, sideGroupIds and rowIds so that scatterObjects and other code can move
     * them later.
     */
    public static void buildArena() {
        GameState.backdropEntity = makeStartMarker(0, -1000, 372, -500, true);
        // Integer.MAX_VALUE is stored unchanged as the block's data[3].
        GameState.goalObject = makeBlockObject(0, 1000, 0, 0, 0, -200, Integer.MAX_VALUE, 362, 6);
        // Both arrays are created fresh here, replacing any earlier contents.
        GameState.gridIds = new int[6][6];
        GameState.sideGroupIds = new int[2];
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 6; j++) {
                // Row 0 is placed to the left and rows 1 to 5 to the right, with the offset
                // repeating every three columns. For j = 4, j % 3 is 1, giving x -50 in row 0 and
                // x 50 in every other row. Models run from 356 to 361 by column.
                GameState.gridIds[i][j] = makeLabelObject(i == 0 ? -40 - (j % 3) * 10 : 40 + (j % 3) * 10, 1000, 0, -100, j + 356);
            }
        }
        for (int k = 0; k < 2; k++) {
            // Two side-group labels are placed at x 0 with models 373 and 374.
            GameState.sideGroupIds[k] = makeLabelObject(0, 1000, 0, -20, k + 373);
        }
        // A fresh boolean array starts with all six flags false.
        GameState.flags = new boolean[6];
        // The size 43 equals the six loops below: 3 + 6 + 12 + 4 + 8 + 10. Each loop writes to the
        // index range that starts where the previous loop ended.
        GameState.rowIds = new int[43];
        for (int l = 0; l < 3; l++) {
            // The random ranges grow with the loop index, so later barriers in each group can be
            // spread further. The fourth argument becomes the barrier's converted data[3].
            GameState.rowIds[l] = makeBarrierObject(-400 - (50 * (GameEngine.randomInt(1 + (l << 1)))), 1100 - GameEngine.randomInt(1 + l * 20), 379, 2000 + GameEngine.randomInt(l + 1) * 200, 3);
        }
        for (int m = 0; m < 6; m++) {
            GameState.rowIds[m + 3] = makeBarrierObject(-600 - GameEngine.randomInt(1 + m * 20), 900 + GameEngine.randomInt(m + 1) * 10, 382, 3000 + GameEngine.randomInt(1 + m * 50), 3);
        }
        for (int n = 0; n < 12; n++) {
            // The twelve barriers at indices 9 to 20 are the only ones on layer 4. All other
            // groups use layer 3.
            GameState.rowIds[n + 9] = makeBarrierObject(-2000 - GameEngine.randomInt(1 + n * 10), 600 - GameEngine.randomInt(n + 1) * 20, 375, 5000 + GameEngine.randomInt(1 + n * 5), 4);
        }
        for (int i = 0; i < 4; i++) {
            GameState.rowIds[i + 21] = makeBarrierObject(600 - GameEngine.randomInt(1 + i * 20), 1100 - GameEngine.randomInt(i + 1) * 20, 385, 1500 + GameEngine.randomInt(1 + i * 50), 3);
        }
        for (int i = 0; i < 8; i++) {
            GameState.rowIds[i + 25] = makeBarrierObject(1500 + GameEngine.randomInt(1 + i * 30), 900 + GameEngine.randomInt(i + 1) * 20, 388, 2500 + GameEngine.randomInt(1 + i * 100), 3);
        }
        for (int i = 0; i < 10; i++) {
            GameState.rowIds[i + 33] = makeBarrierObject(-2800 + GameEngine.randomInt(1 + i * 5), 750 + GameEngine.randomInt(i + 1) * 20, 391, 4000 + GameEngine.randomInt(1 + i * 20), 3);
        }
        // Five unrecorded statics share model 394 and differ in position and size.
        makeStaticObject(0, 400, 394, 300);
        makeStaticObject(-200, 300, 394, 450);
        makeStaticObject(-500, 500, 394, 400);
        makeStaticObject(300, 450, 394, 350);
        makeStaticObject(600, 250, 394, 350);
    }

    /**
     * Re-randomizes arena label positions by writing directly into each entity's valuesA. An idx
     * of 0 or more moves the six labels of gridIds[idx] and must be below the six rows that
     * buildArena creates. A negative idx moves the two side-group labels instead. size is added to
     * or subtracted from the z component.
     */
    public static void scatterObjects(int idx, int size) {
        if (idx > -1) {
          for (int i = 0; i < 6; i++) {
        int[] position = EntityPool.get(GameState.gridIds[idx][i]).valuesA;
        // z is pushed further back for later columns. For i = 0 and a random value of 0 it is size
        // - 4096, and each step of i adds 10 percent of 8192 more, roughly 819, before truncation.
        position[2] = size - (1 << 12) - (1 << 13) * (i * 10 + GameEngine.randomInt(20)) / 100;
        // y starts at 81920 and is lowered by a random fraction of 8192.
        position[1] = (1 << 13) * 10 - (1 << 13) * GameEngine.randomInt(20) / 100;
        // Odd rows mirror to positive x and even rows to negative x. For idx = 1, i = 2 and a
        // random value of 0, x is 8192 * 60 / 100 = 4915 after truncation.
        position[0] = idx % 2 != 0 ? (1 << 13) * (40 + (i % 3) * 10 - GameEngine.randomInt(10)) / 100 : (1 << 13) * (-40 - (i % 3) * 10 + GameEngine.randomInt(10)) / 100;
          }
        }
        else {
          for (int i = 0; i < 2; i++) {
        int[] position = EntityPool.get(GameState.sideGroupIds[i]).valuesA;
        // Side-group z starts 6553 beyond size and grows with i and the random term.
        position[2] = size + 6553 + (1 << 13) * (i * 20 + GameEngine.randomInt(20)) / 100;
        position[0] = -(1 << 12) + (1 << 13) * (i * 20 + GameEngine.randomInt(20)) / 100;
          }
        }
    }

    /**
     * Builds the finish-line scene. The slope pieces, a run of rail statics, a raw type-35 entity
     * with its own five-int extra, and grid posts are placed first, and then the start marker,
     * checkpoint and goal block.
     */
    public static void buildFinishLine() {
        // Variant 0 sprite object, with z -100 and count 30.
        makeSpriteObject(0, -5400, 1730, 416, -100, 30, 16384, 14524, 86);
        makeSlopeObject(-5503, 1730, 417, -91, 31, 0);
        makeSlopeObject(-5522, 1730, 419, -76, 28, -682);
        // x runs from -5200 up to -100 in steps of 150, which gives 35 positions and two statics
        // at each, 70 objects in all.
        for (int x = -5200; x < 0; x += 150) {
            makeStaticObject(x, 1730, 420, -25);
            makeStaticObject(x, 1730, 423, 15);
        }
        makeSlopeObject(-5310, 1529, 418, -100, 37, -1638);
        // Both colors hold the same value and are stored raw into data[2] and data[3].
        int fillColor = 5585166;
        int lineColor = 5585166;
        // The type-35 entity does no sprite lookup. Its extra holds converted lengths in indices
        // 0, 1 and 4 and raw colors in 2 and 3.
        int slot = EntityPool.allocate(35, 2).slot;
        PoolNode node = EntityPool.get(slot);
        int[] data = new int[5];
        node.extra = data;
        data[0] = UiUtil.toFixed(-5300) / 100;
        data[1] = UiUtil.toFixed(5280) / 100;
        data[2] = lineColor;
        data[3] = fillColor;
        data[4] = UiUtil.toFixed(-100) / 100;
        // Position indices 0 and 1 are converted in the same way as in the factories. Index 2 is
        // not written here.
        int[] position = EntityPool.get(slot).valuesA;
        position[0] = UiUtil.toFixed(1530) / 100;
        position[1] = UiUtil.toFixed(1730) / 100;
        makeStaticObject(-1000, 1531, 194, -125);
        makeStaticObject(-700, 1531, 195, -125);
        makeStaticObject(-400, 1531, 196, -125);
        makeStaticObject(-15, 1730, 192, -100);
        makeStaticObject(-20, 1530, 193, -100);
        // The start marker and checkpoint are created after the scenery in this scene, while the
        // track builders create them first.
        GameState.backdropEntity = makeStartMarker(0, -1073741824, 202, -357913941, false);
        makeCheckpoint(201, -536870912, -67108864);
        GameState.goalObject = makeBlockObject(-5000, 1630, 0, 409, 0, -180, 0, 66, 12);
        makeStaticObject(150, 1430, 424, 0);
        // A 9 by 2 grid of posts at x 100 to 900, with row 0 at y 1730 using model 190 and row 1
        // at y 1530 using model 191.
        for (int column = 1; column < 10; column++) {
            for (int row = 0; row < 2; row++) {
                int y = 1730 - row * 200;
                int model = row + 190;
                makeStaticObject(column * 100, y, model, 0);
            }
        }
        // This reads levelPositions[levelIndex] again, so levelIndex must be valid. Both markers
        // are shifted 15 units from that position.
        makeStaticObject(GameState.levelPositions[GameState.levelIndex] + 15, 1740, 425, 0);
        makeStaticObject(GameState.levelPositions[GameState.levelIndex] + 15, 1510, 426, 0);
        makeStaticObject(-3000, 800, 197, 0);
        makeStaticObject(100, 300, 198, 0);
        makeStaticObject(-1000, -400, 199, 0);
        makeStaticObject(-4600, -500, 199, 0);
    }

    /**
     * Allocates a type-17 entity. extra holds model, variant, 0 and limit in that order. Only x, y
     * and z are converted and stored, and yaw is written to rotation[1] with the other rotation
     * components set to 0.
     */
    private static int makeBlockObject(int x, int y, int reservedX, int yaw, int reservedZ, int z, int limit, int model, int variant) {
        int slot = EntityPool.allocate(17, 0).slot;
        PoolNode node = EntityPool.get(slot);
        int[] data = new int[4];
        node.extra = data;
        data[0] = model;
        data[1] = variant;
        data[2] = 0;
        data[3] = limit;
        int[] position = EntityPool.get(slot).valuesA;
        position[0] = UiUtil.toFixed(x) / 100;
        position[1] = UiUtil.toFixed(y) / 100;
        position[2] = UiUtil.toFixed(z) / 100;
        int[] rotation = EntityPool.get(slot).valuesB;
        rotation[0] = 0;
        rotation[1] = yaw;
        rotation[2] = 0;
        return slot;
    }

    /**
     * Allocates a type-22 entity whose extra holds 234 and a converted -80. The position is
     * written as the fixed converted coordinates (-500, 1050, -80), and rotation[0] is set to 163.
     */
    private static int makeBridgeObject(int x, int y) {
        int slot = EntityPool.allocate(22, 0).slot;
        PoolNode node = EntityPool.get(slot);
        int[] data = new int[2];
        node.extra = data;
        data[0] = 234;
        data[1] = UiUtil.toFixed(-80) / 100;
        int[] position = EntityPool.get(slot).valuesA;
        position[0] = UiUtil.toFixed(-500) / 100;
        position[1] = UiUtil.toFixed(1050) / 100;
        position[2] = UiUtil.toFixed(-80) / 100;
        int[] rotation = EntityPool.get(slot).valuesB;
        rotation[0] = 163;
        return slot;
    }

    /**
     * Allocates type 19, variant 5. extra[0..2] hold the model and its sprite width and height,
     * [3] holds nextStart raw, and [10] holds 1 when dynamic and 0 otherwise. x is converted but y
     * is stored raw, which lets callers pass values already in the internal scale.
     */
    private static int makeStartMarker(int x, int y, int model, int nextStart, boolean dynamic) {
        int slot = EntityPool.allocate(19, 5).slot;
        PoolNode node = EntityPool.get(slot);
        int[] data = new int[12];
        node.extra = data;
        data[0] = model;
        data[1] = ScreenGraphics.getSpriteWidth(model);
        data[2] = ScreenGraphics.getSpriteHeight(model);
        data[3] = nextStart;
        data[10] = dynamic ? 1 : 0;
        int[] position = EntityPool.get(slot).valuesA;
        position[0] = UiUtil.toFixed(x) / 100;
        position[1] = y;
        return slot;
    }

    /**
     * Allocates type 19, variant 8, with sprite 201 and its size in extra. linkNext is stored raw
     * in data[3], and only the raw y is written to the position.
     */
    private static int makeCheckpoint(int x, int y, int linkNext) {
        int slot = EntityPool.allocate(19, 8).slot;
        PoolNode node = EntityPool.get(slot);
        int[] data = new int[12];
        node.extra = data;
        data[0] = 201;
        data[1] = ScreenGraphics.getSpriteWidth(201);
        data[2] = ScreenGraphics.getSpriteHeight(201);
        data[3] = linkNext;
        int[] position = EntityPool.get(slot).valuesA;
        position[1] = y;
        return slot;
    }

    /**
     * Ground pieces are indexed objects of variant 0 with mode 0.
     */
    private static int makeGroundObject(int x, int y, int model, int scale) {
        return makeIndexedObject(0, x, y, model, scale, 0);
    }

    /**
     * Allocates a type-23 entity with extra values 251 and 9830. The position comes from the fixed
     * converted coordinates (-12, 1120, -166).
     */
    private static int makeRampObject(int x, int y) {
        int slot = EntityPool.allocate(23, 0).slot;
        PoolNode node = EntityPool.get(slot);
        int[] data = new int[2];
        node.extra = data;
        data[0] = 251;
        data[1] = 9830;
        int[] position = EntityPool.get(slot).valuesA;
        position[0] = UiUtil.toFixed(-12) / 100;
        position[1] = UiUtil.toFixed(1120) / 100;
        position[2] = UiUtil.toFixed(-166) / 100;
        return slot;
    }

    /**
     * Allocates type 34 with the given variant. extra holds model, scale and mode raw, and only x
     * and y are converted.
     */
    private static int makeIndexedObject(int variant, int x, int y, int model, int scale, int mode) {
        int slot = EntityPool.allocate(34, variant).slot;
        PoolNode node = EntityPool.get(slot);
        int[] data = new int[3];
        node.extra = data;
        data[0] = model;
        data[1] = scale;
        data[2] = mode;
        int[] position = EntityPool.get(slot).valuesA;
        position[0] = UiUtil.toFixed(x) / 100;
        position[1] = UiUtil.toFixed(y) / 100;
        return slot;
    }

    /**
     * Allocates type 19, variant 6, with sprite 254 and its size, and data[3] set to 0. The
     * position comes from the fixed converted coordinates (-75, 950).
     */
    private static int makeFlagObject(int x, int y) {
        int slot = EntityPool.allocate(19, 6).slot;
        PoolNode node = EntityPool.get(slot);
        int[] data = new int[12];
        node.extra = data;
        data[0] = 254;
        data[1] = ScreenGraphics.getSpriteWidth(254);
        data[2] = ScreenGraphics.getSpriteHeight(254);
        data[3] = 0;
        int[] position = EntityPool.get(slot).valuesA;
        position[0] = UiUtil.toFixed(-75) / 100;
        position[1] = UiUtil.toFixed(950) / 100;
        return slot;
    }

    /**
     * The general type-19, variant-0 object. extra[0..2] hold the model and its sprite size, [3]
     * holds the converted size, and the remaining eight entries stay 0 as Java initializes them.
     */
    public static int makeStaticObject(int x, int y, int model, int size) {
        int slot = EntityPool.allocate(19, 0).slot;
        PoolNode node = EntityPool.get(slot);
        int[] data = new int[12];
        node.extra = data;
        data[0] = model;
        data[1] = ScreenGraphics.getSpriteWidth(model);
        data[2] = ScreenGraphics.getSpriteHeight(model);
        data[3] = UiUtil.toFixed(size) / 100;
        int[] position = EntityPool.get(slot).valuesA;
        position[0] = UiUtil.toFixed(x) / 100;
        position[1] = UiUtil.toFixed(y) / 100;
        return slot;
    }

    /**
     * Delegates to makeMovingObject with model 442 and style 0, passing limit through to data[8].
     */
    private static int makeDefaultObject(int x, int y, int limit) {
        return makeMovingObject(x, y, 442, 0, 0, 0, limit);
    }

    /**
     * Type 19, variant 7. Like a static object, it also stores span raw in data[8] and tilt raw in
     * data[9], and z is set to 0.
     */
    private static int makeSlopeObject(
            int x, int y, int model, int size, int span, int tilt) {
        int slot = EntityPool.allocate(19, 7).slot;
        PoolNode node = EntityPool.get(slot);
        int[] data = new int[12];
        node.extra = data;
        data[0] = model;
        data[1] = ScreenGraphics.getSpriteWidth(model);
        data[2] = ScreenGraphics.getSpriteHeight(model);
        data[3] = UiUtil.toFixed(size) / 100;
        data[4] = 0;
        data[8] = span;
        data[9] = tilt;
        int[] position = EntityPool.get(slot).valuesA;
        position[0] = UiUtil.toFixed(x) / 100;
        position[1] = UiUtil.toFixed(y) / 100;
        position[2] = 0;
        return slot;
    }

    /**
     * Type 19, variant 1. The width argument is stored as data[0] and used for the sprite width
     * and height lookups. The converted style goes into data[4] and limit raw into data[8].
     */
    private static int makeMovingObject(int x, int y, int width, int spriteId, int scaleReciprocal, int style, int limit) {
        int slot = EntityPool.allocate(19, 1).slot;
        PoolNode node = EntityPool.get(slot);
        int[] data = new int[12];
        node.extra = data;
        data[0] = width;
        data[1] = ScreenGraphics.getSpriteWidth(width);
        data[2] = ScreenGraphics.getSpriteHeight(width);
        data[3] = UiUtil.toFixed(0) / 100;
        data[4] = UiUtil.toFixed(style) / 100;
        data[8] = limit;
        int[] position = EntityPool.get(slot).valuesA;
        position[0] = UiUtil.toFixed(x) / 100;
        position[1] = UiUtil.toFixed(y) / 100;
        position[2] = UiUtil.toFixed(0) / 100;
        return slot;
    }

    /**
     * Allocates type 33 with the given variant. The model is in data[0] and its sprite size in
     * data[2] and data[3], while scale goes into data[1], count into data[5], limit into data[6]
     * and shade into data[7], all raw. data[4] stays 0.
     */
    private static int makeSpriteObject(int variant, int x, int y, int model, int z,
            int count, int scale, int limit, int shade) {
        int slot = EntityPool.allocate(33, variant).slot;
        PoolNode node = EntityPool.get(slot);
        int[] data = new int[8];
        node.extra = data;
        data[0] = model;
        data[2] = ScreenGraphics.getSpriteWidth(model);
        data[3] = ScreenGraphics.getSpriteHeight(model);
        data[5] = count;
        data[1] = scale;
        data[6] = limit;
        data[7] = shade;
        int[] position = EntityPool.get(slot).valuesA;
        position[0] = UiUtil.toFixed(x) / 100;
        position[1] = UiUtil.toFixed(y) / 100;
        position[2] = UiUtil.toFixed(z) / 100;
        return slot;
    }

    /**
     * Allocates type 24 with the model in extra[0]. The position uses x together with a fixed
     * converted y of 1000 and z of 0, and turn goes into rotation[2].
     */
    private static int makeLabelObject(int x, int y, int z, int turn, int model) {
        int slot = EntityPool.allocate(24, 0).slot;
        int[] data = EntityPool.get(slot).extra = new int[2];
        data[0] = model;
        int[] position = EntityPool.get(slot).valuesA;
        position[0] = UiUtil.toFixed(x) / 100;
        position[1] = UiUtil.toFixed(1000) / 100;
        position[2] = UiUtil.toFixed(0) / 100;
        int[] rotation = EntityPool.get(slot).valuesB;
        rotation[0] = 0;
        rotation[1] = 0;
        rotation[2] = turn;
        return slot;
    }

    /**
     * Allocates type 21 with an 11-int extra holding the model, its sprite size, delay in [5], and
     * the range bounds in [8] and [9]. The rotation components get toFixed(0) without the division
     * by 100 used elsewhere.
     */
    public static int makeBoxObject(
            int variant, int x, int y, int depth, int model, int delay, int rangeStart, int rangeEnd) {
        int slot = EntityPool.allocate(21, 0).slot;
        PoolNode node = EntityPool.get(slot);
        int[] data = new int[11];
        node.extra = data;
        data[0] = model;
        data[1] = ScreenGraphics.getSpriteWidth(model);
        data[2] = ScreenGraphics.getSpriteHeight(model);
        data[3] = UiUtil.toFixed(0) / 100;
        data[4] = 0;
        data[5] = delay;
        data[6] = 0;
        data[8] = rangeStart;
        data[9] = rangeEnd;
        data[10] = 0;
        data[7] = 0;
        int[] position = EntityPool.get(slot).valuesA;
        position[0] = UiUtil.toFixed(x) / 100;
        position[1] = UiUtil.toFixed(y) / 100;
        int[] rotation = EntityPool.get(slot).valuesB;
        rotation[0] = UiUtil.toFixed(0);
        rotation[1] = UiUtil.toFixed(0);
        return slot;
    }

    /**
     * Type 19, variant 3. Like a static object, it also sets data[5] to 500 and stores layer raw
     * in data[6].
     */
    public static int makeBarrierObject(int x, int y, int model, int size, int layer) {
        int slot = EntityPool.allocate(19, 3).slot;
        PoolNode node = EntityPool.get(slot);
        int[] data = new int[12];
        node.extra = data;
        data[0] = model;
        data[1] = ScreenGraphics.getSpriteWidth(model);
        data[2] = ScreenGraphics.getSpriteHeight(model);
        data[3] = UiUtil.toFixed(size) / 100;
        data[5] = 500;
        data[6] = layer;
        int[] position = EntityPool.get(slot).valuesA;
        position[0] = UiUtil.toFixed(x) / 100;
        position[1] = UiUtil.toFixed(y) / 100;
        return slot;
    }

    /**
     * Allocates type 20 with a single extra value of 750, placed at the converted x and y.
     */
    public static int makeDefaultStatic(int sourceX, int sourceY, int x, int y) {
        int slot = EntityPool.allocate(20, 0).slot;
        int[] data = EntityPool.get(slot).extra = new int[1];
        data[0] = 750;
        int[] position = EntityPool.get(slot).valuesA;
        position[0] = UiUtil.toFixed(x) / 100;
        position[1] = UiUtil.toFixed(y) / 100;
        return slot;
    }

    /**
     * Allocates type 18 with the given variant. speed and delay are converted and divided by 1000,
     * while spread is divided by 100. extra[2] and extra[4] stay 0, and the two rotation arguments
     * are stored raw.
     */
    private static int makeFancyObject(
            int kind, int variant, int x, int y, int z, int speed, int spread, int delay, int rotationX, int rotationY) {
        int slot = EntityPool.allocate(18, variant).slot;
        EntityPool.get(slot).extra = new int[5];
        EntityPool.get(slot).extra[0] = UiUtil.toFixed(speed) / 1000;
        EntityPool.get(slot).extra[1] = UiUtil.toFixed(spread) / 100;
        EntityPool.get(slot).extra[3] = UiUtil.toFixed(delay) / 1000;
        int[] position = EntityPool.get(slot).valuesA;
        position[0] = UiUtil.toFixed(x) / 100;
        position[1] = UiUtil.toFixed(y) / 100;
        position[2] = UiUtil.toFixed(z) / 100;
        int[] rotation = EntityPool.get(slot).valuesB;
        rotation[0] = rotationX;
        rotation[1] = rotationY;
        rotation[2] = 0;
        EntityPool.get(slot).extra[4] = 0;
        return slot;
    }
}
