import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends FullCanvas implements GameConfig, Runnable {
    private static Thread gameThread;
    private static int[][][] frameTable;
    static int[][][] units;
    private static int stateValue;
    private static int[] cameraPos;
    public static int[][] scores;
    private static int[] activeState;
    private static int[] cameraPos2;
    private static int activeTeam;
    public static int gameMode;
    private static int phase;
    private static int[] leaderCar;
    private static int[] fieldSprites;
    private static int[] closeRival;
    private static int[] escortUnits;
    private static int actionFlags;
    public static boolean vibrationEnabled;
    public static char[][] labelChars;
    public static char[][][] glyphTable;
    public static byte[][] tileIndex;
    private static int[][] kitColors;
    private static int errorCode;
    private static Image pitchImage;
    private static byte[] pitchBytes;
    private static Image crowdImage;
    private static byte[] crowdBytes;
    private static Image arrowImage2;
    private static byte[] arrowRegions;
    private static int cameraX2;
    private static int cameraY2;
    private static final int[] cornerA;
    private static final int[] cornerB;
    private static final int[] cornerC;
    private static int[][] axisVectors;
    public static int seedValue;
    private static Image goalImage;
    private static byte[] goalBytes;
    private static final int[][] fieldMarkers;
    private static Image[][][] playerSprites;
    private static byte[][] animBlobs;
    private static int[][] entitySprites;
    private static int[][] drawOrder;
    private static int drawCount;
    private static byte[] drawSlots;
    private static Image ballImage;
    private static byte[] ballBytes;
    private static short[] frameTable2;
    private static Image ballImage2;
    private static int lastCamX;
    private static int lastCamY;
    private static short[] pitchCells;
    private static Image pitchFrame;
    private static Image backdropImage;
    private static Graphics backBuffer;
    private static int clipX;
    private static int clipY;
    private static int clipMinX;
    private static int clipMinY;
    private static short[] recordBuffer;
    private static byte[] menuLayout;
    private static Image menuImage;
    private static byte[] blinkFrames;
    private static Image[] ballFrames;
    private static short[] altRecordBuffer;
    private static byte altRecordCount;
    private static byte[] scratchBytes;
    private static int[] scratchInts;
    private static int sceneId;
    private static int sceneNext;
    private static int fadeStep;
    private static int fadeLevel2;
    private static int fadeMax;
    private static boolean redrawNeeded;
    static String[] lookupKeys;
    static long hashSalt;
    private final byte[] buffer2;
    private int keyI;
    private int keyIndexJ;
    private int bufferSize;
    private static int cursorPos;
    private static int arrowAnimHash = -1757983097;
    private static int checksumTeams = 333655046;
    private static int checkD = 1610905478;
    private static long checkB2 = -1814324598;

    private static void loadStage(int stage, boolean fullReset) {
        // Integrity check: do nothing when the lookup key hash does not match.
        if (checkD != hashString(lookupKeys[12]) - hashSalt)
            return;

        // The colours are 0xRRGGBB. palette serves i 0..1 and palette2 serves teams 0..3 in stage
        // 2.
        int[] palette = {
                0xEEE9AA,
                0x775441
        };
        int[] palette2 = {
                0xEEDD66,
                0x775441,
                0x222222,
                0xCC2233
        };
        int[] tint = new int[10];

        try {
            switch (stage) {
                case 4: {
                    if (fullReset) {
                        // These buffers are allocated only here, on a full reset, and are freed by
                        // unloadStage only when its flag is true.
                        recordBuffer = new short[1800];
                        altRecordBuffer = new short[20000];
                        scratchInts = new int[120];
                        scratchBytes = new byte[4];
                        altRecordCount = 0;
                    }

                    ballBytes = GameUtils.readEntry(31);
                    byte[] spriteData = GameUtils.readEntry(32);
                    ballImage = Image.createImage(spriteData, 0, 475);

                    frameTable2 = new short[6];
                    byte[] sphereData = GameUtils.readEntry(3);
                    ballImage2 = null;
                    ballImage2 = Image.createImage(sphereData, 0, 343);
                    FIFA2008.gcAndSleep();
                    break;
                }
                case 0: {
                    int stageSeed = seedValue;

                    byte[] sphereData = GameUtils.readEntry(30);
                    byte[] found = GameUtils.readBytes("/pitch.png", 23935);

                    // The pitch image and cells are published only if the second hash guard below
                    // passes; otherwise the loaded data is dropped.
                    Image frame = GameUtils.loadSprite(found, sphereData, 23935, stageSeed);

                    FIFA2008.gcAndSleep();

                    short[] cells = GameUtils.readShorts("/pitch.chr", 8568);

                    if (checksumTeams == hashString(lookupKeys[2]) - hashSalt) {
                        pitchFrame = frame;
                        pitchCells = cells;
                        clipX = 0x7E;
                        clipY = 0x22;
                        // Integer.MAX_VALUE acts as the starting value for a running minimum.
                        clipMinX = 0x7FFFFFFF;
                        clipMinY = 0x7FFFFFFF;

                        // This off-screen 192 x 224 image is what backBuffer draws into.
                        backdropImage = Image.createImage(192, 0xE0);
                        backBuffer = backdropImage.getGraphics();
                    }
                    FIFA2008.gcAndSleep();
                    break;
                }
                case 1: {
                    final int[] arrowSize = {
                        0x60AF
                    };

                    playerSprites = new Image[4][4][3];

                    // This loop runs exactly once, building only the kit-0 template.
                    for (int kit = 0; kit < 1; kit = kit + 1) {
                        byte[] templateData = GameUtils.readBytes(new StringBuffer().append("/fifa_pg00_").append(0).append(".png").toString(), arrowSize[0]);

                        // Only teams 0..2 are built here. Team 3 has no [0][0] sprite.
                        for (int team = 0; team < (playerSprites.length - 1); team = team + 1) {
                            // Copies as many entries as kitColors[0] has, so each kitColors row
                            // must have at least that many and at most 10, the size of tint.
                            for (int i = 0; i < kitColors[0].length; i = i + 1) {
                                tint[i] = kitColors[team][i];
                            }
                            playerSprites[team][0][0] = buildImage(templateData, arrowSize[0], tint);
                        }
                        FIFA2008.gcAndSleep();
                    }
                    break;
                }

                // This stage writes into playerSprites, which is only allocated by stage 1, so
                // stage 1 must run first.
                case 2: {
                    byte[] shadowData = GameUtils.readBytes("/fifa_pg01" + "_" + 0 + ".png", 1713);
                    for (int i = 0; i < 3; ++i) {
                        if (2 == i) {
                            tint[5] = kitColors[2][1];
                        } else {
                            tint[5] = palette[i];
                        }
                        playerSprites[i][1][0] = buildImage(shadowData, 1713, tint);
                    }

                    shadowData = GameUtils.readBytes("/fifa_pg02" + "_" + 0 + ".png", 3843);
                    for (int team = 0; team < 2; team = team + 1) {
                        tint[6] = palette[team];
                        playerSprites[team][2][0] = buildImage(shadowData, 3843, tint);
                    }

                    shadowData = GameUtils.readBytes("/fifa_pg03" + "_" + 0 + ".png", 1523);
                    for (int team = 0; team < 4; ++team) {
                        tint[9] = palette2[team];
                        playerSprites[team][3][0] = buildImage(shadowData, 1523, tint);
                    }
                    break;
                }

                case 6: {
                    byte[] jpgData = GameUtils.readEntry(36);
                    menuImage = Image.createImage(jpgData, 0, 200);

                    blinkFrames = GameUtils.readEntry(35);
                    byte[] mbnData = GameUtils.readEntry(37);
                    jpgData = GameUtils.readEntry(34);
                    // Four slots are allocated but only 0 and 1 are filled.
                    ballFrames = new Image[4];
                    for (int team = 0; team < 2; team = team + 1) {
                        ballFrames[team] = GameUtils.loadSprite(jpgData, mbnData, 0xFD, team);
                    }

                    menuLayout = GameUtils.readEntry(33);
                    FIFA2008.gcAndSleep();
                    break;
                }
                case 5: {
                    byte[] jerseyData = GameUtils.readEntry(6);
                    pitchBytes = GameUtils.readEntry(5);
                    pitchImage = Image.createImage(jerseyData, 0, 202);

                    jerseyData = GameUtils.readEntry(12);

                    crowdBytes = GameUtils.readEntry(11);
                    crowdImage = Image.createImage(jerseyData, 0, 713);

                    arrowImage2 = GameEngine.buildTintedImage(GameUtils.readEntry(8), 199, -0x10000);
                    arrowRegions = GameUtils.readEntry(7);

                    goalBytes = GameUtils.readEntry(24);
                    byte[] statusData = GameUtils.readEntry(25);
                    goalImage = null;
                    goalImage = Image.createImage(statusData, 0, 1497);

                    FIFA2008.gcAndSleep();
                    break;
                }

                case 3: {

                    animBlobs = new byte[4][];

                    animBlobs[0] = GameUtils.buildOffsetTable("/fifa_pg00_mb.mbn", 20146);
                    animBlobs[1] = GameUtils.buildOffsetTable("/fifa_pg01_mb.mbn", 10318);
                    animBlobs[2] = GameUtils.buildOffsetTable("/fifa_pg02_mb.mbn", 16804);
                    animBlobs[3] = GameUtils.buildOffsetTable("/fifa_pg03_mb.mbn", 5602);
                    FIFA2008.gcAndSleep();
                    break;
                }
                case 7: {
                    axisVectors = null;
                    axisVectors = new int[3][2];
                    int deltaX1 = cornerC[0] - cornerA[0];
                    int deltaY1 = cornerC[1] - cornerA[1];

                    // Builds 16.16 fixed-point steps from the corner differences over 96 and 160.
                    // For example, a 48-pixel difference gives (48 << 16) / 96 = 0x8000, which is
                    // 0.5.
                    axisVectors[0][0] = (deltaX1 << 16) / 0x60;
                    axisVectors[0][1] = (deltaY1 << 16) / 0x60;
                    int deltaX2 = cornerB[0] - cornerA[0];
                    int deltaY2 = cornerB[1] - cornerA[1];
                    axisVectors[1][0] = (deltaX2 << 16) / 0xA0;
                    axisVectors[1][1] = (deltaY2 << 16) / 0xA0;
                    axisVectors[2][0] = 0;
                    axisVectors[2][1] = 0x4A3D7;
                    entitySprites = null;
                    entitySprites = new int[27 + fieldMarkers.length][2];
                    entitySprites = null;
                    entitySprites = new int[27 + fieldMarkers.length][2];
                    // Starts the camera target at (3 * 1024 * 1024, 5 * 1024 * 1024).
                    fadeStep = 3 * 1024 * 1024;
                    fadeLevel2 = 5 * 1024 * 1024;
                    int[] cameraPos = projectPoint(fadeStep, fadeLevel2, 0);
                    cameraX2 = cameraPos[0] - 0x58;
                    cameraY2 = cameraPos[1] - 0x68;
                    drawSlots = null;
                    drawSlots = new byte[124];
                    drawOrder = null;
                    drawOrder = new int[entitySprites.length][4];
                    break;
                }
                default:
                    break;
            }
            return;
        }

        catch (Exception e) {
            // Any failure leaves fields loaded before the error in place and only records
            // errorCode 1.
            errorCode = 1;
            return;
        }
    }

    /**
     * Clears every image and table the stages load. The record buffers and scratch arrays are
     * cleared only when keepBuffers is true.
     */
    private static void unloadStage(boolean keepBuffers) {
        if (arrowAnimHash != hashString(lookupKeys[0]) - hashSalt)
            return;
        if (playerSprites != null) {
            for (int i = 0; i < 4; i = i +1) {
                for (int ii = 0; ii < 4; ii = ii + 1) {
                    for (int aaa = 0; aaa < 3; aaa = aaa + 1) {
                        playerSprites[i][ii][aaa] = null;
                    }

                }

            }
            playerSprites = null;
        }
        if (animBlobs != null) {
            for (int i = 0; i < 4; i = i + 1) {
                animBlobs[i] = null;
            }
            animBlobs = null;
        }
        pitchImage = null;
        pitchBytes = null;
        ballBytes = null;
        ballImage = null;
        frameTable2 = null;
        crowdImage = null;
        crowdBytes = null;
        arrowImage2 = null;
        arrowRegions = null;
        goalBytes = null;
        goalImage = null;
        menuImage = null;
        blinkFrames = null;

        if (ballFrames != null) {
            for (int i = 0; i < 4; i = i + 1) {
                ballFrames[i] = null;
            }
            ballFrames = null;
        }

        menuLayout = null;
        ballImage2 = null;
        if (keepBuffers) {
            recordBuffer = null;
            altRecordBuffer = null;
            scratchInts = null;
            scratchBytes = null;
        }
        // Runs after every reference is dropped so the freed images can be collected.
        FIFA2008.gcAndSleep();
    }

    private static void updateCamera() {
        if (checkB2 != hashString(lookupKeys[15]) - hashSalt)
            return;
        int dx = lastCamX - cameraPos2[0];
        int dy = lastCamY - cameraPos2[1];

        // Splits the 256-unit circle from atan2Angle into eight 32-unit sectors, each centred on a
        // multiple of 32 because 16 is added first. For example, angle 40 gives (56 & 0xE0) >> 5 =
        // 1, and angle 250 gives 266 & 0xE0 = 0, so it wraps back to sector 0.
        int sector = ((GameUtils.atan2Angle(dx >> 15, dy >> 15) + 16) & 0xE0) >> 5;

        dx = dx >> 12;
        dy = dy >> 12;
        // cameraPos2[17] stays in 0..15 when the x step drives it and in 16..31 when only the y
        // step does. The & 0xF wraps the step count, and the sector picks the direction of turn.
        if (sector > 3) {
            if (dx != 0) {
                cameraPos2[17] = (cameraPos2[17] + dx) & 0xF;
            } else {
                cameraPos2[17] = ((cameraPos2[17] + dy) & 0xF) + 16;
            }
        } else {
            if (dx != 0) {
                cameraPos2[17] = (cameraPos2[17] - dx) & 0xF;
            } else {
                cameraPos2[17] = ((cameraPos2[17] - dy) & 0xF) + 16;
            }
        }
        lastCamX = cameraPos2[0];
        lastCamY = cameraPos2[1];

        int targetMaxDelta = 0;

        if ((activeState.length == 53) && (0x20 != actionFlags)) {

            if (0 == scores[activeTeam][0x0]) {

                // With activeTeam 0 the offset is 0; with activeTeam 1 it is -0x30000.
                targetMaxDelta = 0x30000 * -1 * activeTeam;

            } else {
                int angle = (activeState[17] + 0x20) & 0xff;
                // Angles 125..132 and 250..255 or 0..5 are dead zones with no sideways offset.
                // Other angles from 128 up shift the target by -6.0, and lower ones by +6.0.
                if ((angle >= 125 && angle <= 132) || (angle >= 250) || (angle <= 5)) {
                    targetMaxDelta = 0;
                } else if (angle >= 128) {
                    targetMaxDelta = -6 * 0x10000;
                } else {
                    targetMaxDelta = 6 * 0x10000;
                }
            }

        } else {
            fadeMax = 0;
        }

        // fadeMax eases toward the target by 0x8000 (half a unit) per frame. Every target is a
        // multiple of 0x8000, so it settles exactly; for example, reaching 6 * 0x10000 from 0
        // takes 12 frames.
        if (fadeMax < targetMaxDelta) {
            fadeMax += 0x8000;
        }

        if (fadeMax > targetMaxDelta) {
            fadeMax -= 0x8000;
        }

        fadeStep = activeState[0];
        fadeLevel2 = activeState[1] + fadeMax;

        // Each clamp moves the excess from one coordinate into the other, so fadeStep + fadeLevel2
        // stays the same and the target slides along a diagonal instead of stopping. Only the
        // final hard caps on fadeLevel2 change the sum.
        if (fadeStep > (5 * 0x100000)) {
            fadeLevel2 += (fadeStep - (5 * 0x100000));
            fadeStep = (5 * 0x100000);
        }
        if (activeState.length == 53) {
            if (fadeLevel2 > (9 * 0x100000 + 0x60000)) {
                fadeStep += (fadeLevel2 - (9 * 0x100000 + 0x60000));
                fadeLevel2 = 9 * 0x100000 + 0x60000;
                if (fadeStep > (5 * 0x100000 + 0x60000)) {
                    fadeLevel2 += (fadeStep - (5 * 0x100000 + 0x60000));
                    fadeStep = (5 * 0x100000 + 0x60000);
                }
            }
            if (fadeLevel2 > (0xA0 * 0x10000)) {
                fadeLevel2 = (0xA0 * 0x10000);
            }

        } else {

            if (fadeLevel2 > (10 * 0x100000 + 0x50000)) {
                fadeStep += (fadeLevel2 - (10 * 0x100000 + 0x50000));
                fadeLevel2 = 10 * 0x100000 + 0x50000;

                if (fadeStep > (5 * 0x100000 + 0x60000)) {
                    fadeLevel2 += (fadeStep - (5 * 0x100000 + 0x60000));
                    fadeStep = (5 * 0x100000 + 0x60000);
                }

            }

            if (fadeLevel2 > (0xA0 * 0x10000))  {
                fadeLevel2 = (0xA0 * 0x10000);
            }
        }

        if (fadeStep < (0x10 * 0x10000)) {
            fadeLevel2 -= ((0x10 * 0x10000) - fadeStep);
            fadeStep = (0x10 * 0x10000);
        }
        if (activeState.length == 53) {
            if (fadeLevel2 < (0x12 * 0x10000)) {
                fadeStep -= ((0x12 * 0x10000) - fadeLevel2);
                fadeLevel2 = (0x12 * 0x10000);
                if (fadeStep < 0) {
                    fadeLevel2 += fadeStep;
                    fadeStep = 0;
                }
            }
            if ((fadeLevel2 < (0xC * 0x10000))) {
                fadeLevel2 = (0xC * 0x10000);
            }
        } else {
            if (fadeLevel2 < (0x5 * 0x10000)) {
                fadeStep -= ((0x5 * 0x10000) - fadeLevel2);
                fadeLevel2 = (0x5 * 0x10000);
                if (fadeStep < 0) {
                    fadeLevel2 += fadeStep;
                    fadeStep = 0;
                }
            }
            if (fadeLevel2 < (0xC * 0x10000)) {
                fadeLevel2 = (0xC * 0x10000);
            }
        }
        int[] cameraPos = projectPoint(fadeStep, fadeLevel2, 0);

        // For these two flag values the camera centres on activeState's own position, skipping the
        // offset and the clamps above. The screen-edge clamps below still apply.
        if ((1 == actionFlags) || (1073741824 == actionFlags)) {
            cameraPos = projectPoint(activeState[0], activeState[1], 0);
        }

        // Subtracting 88 and 104 puts the projected target at screen point (88, 104).
        cameraX2 = cameraPos[0] - 0x58;
        cameraY2 = cameraPos[1] - 0x68;
        if (cameraX2 < 0) {
            cameraX2 = 0;
        }

        if (cameraX2 > 1840) {
            cameraX2 = 1840;
        }

        if (cameraY2 < 0) {
            cameraY2 = 0;
        }

        if (cameraY2 > 336) {
            cameraY2 = 336;
        }
        int deltaX = cameraX2 - sceneId;
        int deltaY = cameraY2 - sceneNext;

        // Follow the target halfway each frame, slower when activeState[6] is negative.
        if (!redrawNeeded) {
            int deltaXClamped = deltaX >> 1;
            int deltaYClamped = deltaY >> 1;
            if (activeState[6] <= 0) {
                deltaXClamped = deltaXClamped >> -(activeState[6]);
                deltaYClamped = deltaYClamped >> -(activeState[6]);
            }

            // Caps the per-frame move at 112 pixels. For example, a gap of 300 halves to 150 and
            // is then capped at 112.
            if (deltaXClamped > 112) {
                deltaXClamped = 112;
            }
            if (deltaYClamped > 112) {
                deltaYClamped = 112;
            }
            if (deltaXClamped < -112) {
                deltaXClamped = -112;
            }
            if (deltaYClamped < -112) {
                deltaYClamped = -112;
            }

            cameraX2 = sceneId + deltaXClamped;
            cameraY2 = sceneNext + deltaYClamped;

            sceneId = cameraX2;
            sceneNext = cameraY2;
        } else {
            // A pending redraw snaps the camera straight to the target for one frame, then clears
            // the flag.
            redrawNeeded = false;
            sceneId = cameraX2;
            sceneNext = cameraY2;
        }

        // Slots 24..26 are reset each frame and are only overwritten when a matching unit is found
        // below. Slots 0..21 hold units as team * 11 + index, 22 and 23 hold cameraPos2 at ground
        // level and at its height, and 27 onward hold the field markers.
        entitySprites[24][0] = -999;
        entitySprites[24][1] = -999;
        entitySprites[25][0] = -999;
        entitySprites[25][1] = -999;
        entitySprites[26][0] = -999;
        entitySprites[26][1] = -999;
        int[] sorted;
        sorted = new int[entitySprites.length];

        for (int depth = 0; depth < 2; depth = depth + 1) {
            for (int d = 0; d < 11; d = d + 1) {
                // In gameMode 2, only unit 0 of team 1 is projected.
                if ((2 != gameMode) || (depth != 1) || (d <= 0)) {
                    // Units whose entry 51 is 2 are skipped unless entry 25 is 80.
                    if ((units[depth][d][51] != 2) || (80 == units[depth][d][25])) {
                        entitySprites[(depth * 11 + d)] = projectPoint(units[depth][d][0], units[depth][d][1], units[depth][d][2]);
                        // The height is shifted down by 12 and axisVectors[2][1] by 4 before they
                        // are multiplied, which keeps the product inside int range; the final >>
                        // 16 drops the fixed-point fraction.
                        sorted[(depth * 11 + d)] = entitySprites[(depth * 11 + d)][1]
                                + (((units[depth][d][2] >> 8) >> 4) * (axisVectors[2][1] >> 4) >> 16);
                        if (1 == scores[depth][0]) {
                            if ((units[depth][d] == leaderCar)
                                    || (((8192 == actionFlags) || (524288 == actionFlags)) && (d == 0))) {
                                entitySprites[24] = projectPoint(units[depth][d][0], units[depth][d][1],
                                        units[depth][d][2]);
                                sorted[24] = entitySprites[24][1];
                            } else if ((units[depth][d] == fieldSprites) || (units[depth][d] == escortUnits)) {
                                entitySprites[25] = projectPoint(units[depth][d][0], units[depth][d][1],
                                        units[depth][d][2]);
                                sorted[25] = entitySprites[25][1];
                            } else if (units[depth][d] == closeRival) {
                                entitySprites[26] = projectPoint(units[depth][d][0], units[depth][d][1],
                                        units[depth][d][2]);
                                sorted[26] = entitySprites[26][1];
                            }
                        }
                    }
                }
            }
        }
        entitySprites[22] = projectPoint(cameraPos2[0], cameraPos2[1], 0);
        sorted[22] = entitySprites[22][1];

        entitySprites[23] = projectPoint(cameraPos2[0], cameraPos2[1], cameraPos2[2]);
        sorted[23] = entitySprites[23][1] + (((cameraPos2[2] >> 8) >> 4) * (axisVectors[2][1] >> 4) >> 16);

        if ((16384 == actionFlags) && (((cameraPos2[10])
                & 0x100) == 0)) {
            sorted[23] -= 10;
        }

        // Field markers are mirrored when exactly one of "phase 2 or 4" and vibrationEnabled holds.
        for (int i = 0; i < fieldMarkers.length; i = i + 1) {
            if ((((2 != phase) && (4 != phase)) || vibrationEnabled)
                    && ((2 == phase) || (4 == phase) || !vibrationEnabled)) {
                entitySprites[(27 + i)] = projectPoint(fieldMarkers[i][0], fieldMarkers[i][1], 0);
            } else {
                // Mirrors through the point (3 * 1024 * 1024, 5 * 1024 * 1024), the same point the
                // camera starts at in stage 7.
                entitySprites[(27 + i)] = projectPoint((6 * 1024 * 1024) - fieldMarkers[i][0],
                        (10 * 1024 * 1024) - fieldMarkers[i][1], 0);
            }
            sorted[(27 + i)] = entitySprites[(27 + i)][1];

            if ((i == 2) && ((cameraPos2[10] & 0x100) != 0)) {
                sorted[(27 + i)] -= 10;
            }
        }

        for (int i = 0; i < entitySprites.length; i = i + 1) {
            entitySprites[i][0] = (entitySprites[i][0]) - cameraX2;
            entitySprites[i][1] = (entitySprites[i][1]) - cameraY2;

        }

        drawCount = 0;
        for (int i = 0; i < entitySprites.length; i = i + 1) {
            // The visibility box is the 176 x 216 view with a 10-pixel margin, or 12 pixels at the
            // bottom. Entries from 24 on pass this test whatever their position.
            if ((entitySprites[i][0] > -10 && entitySprites[i][0] < 176 + 10)
                    && ((entitySprites[i][1] > -10) && (entitySprites[i][1] < 216 + 12))
                    || ((i >= 24) && (i <= entitySprites.length))) {
                if (i < 22) {
                    // Draw codes: 100 is a unit, with its team in [1] and its index in [2]; 101
                    // and 102 are the two cameraPos2 projections; 103..105 are the highlighted
                    // units; 106 and up are markers. [3] keeps the entitySprites index.
                    drawOrder[drawCount][0] = 100;
                    drawOrder[drawCount][1] = (i / 11);
                    drawOrder[drawCount][2] = (i - (i / 11) * 11) % 11;

                } else if (i == 22) {
                    drawOrder[drawCount][0] = 101;
                } else if (i == 23) {
                    drawOrder[drawCount][0] = 102;
                } else if (i == 24) {

                    drawOrder[drawCount][0] = 103;
                } else if (i == 25) {

                    drawOrder[drawCount][0] = 104;
                } else if (i == 26) {

                    drawOrder[drawCount][0] = 105;
                } else if (i < 31) {
                    drawOrder[drawCount][0] = i - 27 + 106;

                }
                drawOrder[drawCount][3] = i;
                drawCount = drawCount + 1;

            }
        }

        // -1 marks a free slot; a filled slot holds an index into drawOrder.
        for (int i = 0; i < drawSlots.length; i = i + 1) {
            drawSlots[i] = -1;
        }
        for (byte i = 0; i < drawCount; i = (byte)(i + 1)) {
            int c = entitySprites[drawOrder[i][3]][1];
            // The three highlight codes are given rows 245..247, which map to slots 122..123 at
            // the top of drawSlots.
            if (drawOrder[i][0] == 103) {
                c = 247;
            } else if (drawOrder[i][0] == 104) {

                c = 246;
            } else if (drawOrder[i][0] == 105) {

                c = 245;
            } else if (drawOrder[i][0] == 108) {

                // Code 108 is marker 2; its row is raised by 20 so it takes an earlier slot.
                c -= 20;
            } else if ((101 == drawOrder[i][0]) && (cameraPos2[1] > (10 * 0x100000)) && (cameraPos2[0] < 0x2A8000)) {
                c -= 40;
            }
            if (c >= -30 && c < 216 + 32) {
                int slot;
                // Each slot covers two screen rows. Rows -30..247 map to slots 0..123, which
                // matches drawSlots' 124 entries; negative rows share slot 0.
                slot = c >> 1;
                if (slot < 0) {
                    slot = 0;
                }
                // Find a free slot, searching upward in the lower half and downward in the upper half.
                while (drawSlots[slot] >= 0) {
                    if (c >= 0x68) {
                        slot -= 1;
                    } else {
                        slot += 1;
                    }
                }

                drawSlots[slot] = i;

            }
        }
    }

    // RC4 key schedule.
    private void setKeyStream(byte[] key) {
        for (int i = 0; i < 256; i = i + 1) {
            buffer2[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i = i + 1) {
            int temp;
            // buffer2 and key hold signed bytes, but the & 0xFF keeps j in 0..255, because
            // addition modulo 256 does not depend on sign. An empty key throws ArithmeticException
            // at the % operator.
            j = (j + buffer2[i] + key[i % key.length]) & 0xFF;
            temp = buffer2[i];
            buffer2[i] = buffer2[j];
            buffer2[j] = (byte) temp;
        }
        // Resets the stream position so output starts fresh for the new key.
        keyI = 0;
        keyIndexJ = 0;
    }

    /**
     * Folds the bytes from last to first, starting at 0x93 and multiplying with int wrap-around.
     * For example, "A" (0x41) gives 0x93 * 0x93 = 0x5469, then XOR 0x41 = 0x5428. Bytes of 0x80
     * and up are signed and set the high bits.
     */
    static final int hashString(String str) {
        // getBytes uses the platform's default encoding, so non-ASCII keys may hash differently
        // between devices.
        byte[] input = str.getBytes();
        int magic = 0x93;
        try {
            int length = input.length;
            while (length > 0) {
                length = -1 + length;
                magic = (magic * 0x93) ^ input[length];
            }
            return magic;
        } catch (Exception e) {
            return magic;
        }
    }

    /**
     * Returns the wall clock only while cursorPos is 1 and 0 otherwise, so callers measuring
     * intervals get 0 in any other state.
     */
    private static long currentTime() {
        if (cursorPos == 1)
            return System.currentTimeMillis();
        return 0;
    }
}
