import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public final class GameEngine extends FullCanvas implements GameConfig, Runnable {

    // =================================================================================================
    // Fields
    // =================================================================================================

    public static FIFA2008 midlet;
    private static byte[] buffer;
    private static int[][][] frameTable;
    private static int[] actionTable;
    public static int mode;
    private static int frameTime;
    private static int pitchHeight;
    static int[][][] units;
    private static int[] cameraPos;
    public static int[][] scores;
    private static int[] aimPosX;
    private static int[] aimPosY;
    private static int[] aimVelocity;
    private static int[] outX;
    private static int[] bufferA;
    private static int[] bufferB;
    private static int[] activeState;
    private static int[] cameraPos2;
    private static int counterA;
    private static int awayChances;
    private static int activeTeam;
    private static int[] boardCells;
    private static int[][] formationTable;
    private static int[] dirTable;
    private static int[] dirTableAlt;
    private static int historyHead;
    private static int frameDelay;
    private static int cooldown;
    public static int gameMode;
    private static int phase;
    private static int[] leaderCar;
    private static int[] fieldSprites;
    private static int[] closeRival;
    private static int[] goalkeeper;
    private static int[][] zoneRects;
    private static int[][] orderLists;
    private static int[] distanceTable;
    private static int cameraX;
    private static int cameraY;
    private static int[] ballState;
    private static int[] aiState;
    private static int offsetX;
    private static int lastSeenAngle;
    private static int[] laneLimits;
    private static byte[][][] cellLists;
    private static boolean hasSpecial;
    private static boolean highNitroLatch;
    private static boolean ballHeld;
    private static boolean ballLost;
    private static boolean goalScored;
    private static boolean foulTriggered;
    private static boolean halfTimeFlag;
    private static boolean ballInZone;
    private static int difficulty;
    private static boolean cornerPending;
    private static int[][] coordMatrix;
    private static int[][][] savedPos;
    private static int[][][] rangeBounds;
    private static int[][] grid5x6;
    private static int[][] laneBounds2;
    private static boolean[][] teamFlags;
    private static int[] indexCounters;
    private static int cardCount;
    public static boolean paused;
    private static boolean exitRequested;
    private static int actionFlags;
    private static int[][] kitColors;
    static boolean dirty;
    private static int errorCode;
    private static Image imgBackground;
    private static Image highlightImage;
    private static Image[] iconImages;
    private static int[][][] aiScores;
    private static int[][] aiTimers;
    private static Image imgStadium;
    private static byte[] advanceTable;
    private static short[] coordBuffer;
    private static byte[] animStates;
    private static char[] charBuffer2;
    private static byte[] spriteFrames;
    private static int offsetLeft;
    private static int offsetRight;
    private static Image cardSheet;
    private static byte[] cardMetrics;
    private static Image hudImage;
    private static byte[] hudRegions;
    private static Image badgeImage;
    static int[][] buttonPositions;
    static int boardLeft;
    static int boardTop;
    static int boardWidth;
    static int boardHeight;
    private static int[] cameraShake;
    private static int bias;
    private static int[] crowdData;
    private static int fadeLevel;
    private static boolean colorEnabled;
    private static int pendingX;
    private static int altRecordIndex;
    private static boolean redrawNeeded;
    static String[] lookupKeys;
    static long hashSalt;
    private int canvasState;

    // Check values compared against hashes of lookup keys before sections run
    private static long checkA2 = -1671684058;
    private static int checkB = -1867857405;
    private static long checkC = -1256792633;
    private static int checkD = 1610905478;
    private static int checkE = -1867857405;
    static long checkF = 440077889;

    /**
     * Runs the setup for state param1 and does nothing unless checkF matches the hash of
     * lookupKeys[17] less hashSalt. Any exception is swallowed and only sets errorCode to 1, so a
     * caller sees a half-initialised state rather than a throw.
     */
    private static void setState(int param1, boolean needReset) {
        if (checkF != hashString(lookupKeys[17]) - hashSalt) {
            return;
        }

        FIFA2008.gcAndSleep();
        try {
            switch (param1) {
                case 0:
                    // enterMenu reads from whatever filesPath names, so the menu file is swapped
                    // in only for these calls and the default is restored before the state change.
                    GameUtils.filesPath = "/menu_res.bin";
                    MenuScreen.enterMenu(3, 0, 0, false);
                    // Covers indices 1 to sceneCount + 2, on top of index 0 above.
                    for (int i = 0; i < MenuScreen.sceneCount + 2; ++i) {
                        MenuScreen.enterMenu(3, 1 + i, 0, false);
                    }
                    GameUtils.filesPath = "/files.bin";
                    MenuScreen.setState(6);
                    exitRequested = true;
                    break;
                case 1:
                    break;
                case 2:
                    // mode feeds pitchHeight and frameTime further down, so forcing it here
                    // changes both.
                    if (dirty) {
                        mode = 10;
                    }
                    if (needReset) {
                        // Everything in the reset depends on this check; on a mismatch none of the
                        // arrays below are reallocated and the old ones stay in use.
                        if (checkD == hashString(lookupKeys[12]) - hashSalt) {
                            bias = 0;
                            fieldSprites = null;
                            closeRival = null;
                            dirTable = null;
                            dirTableAlt = null;
                            // Both direction tables have 16 entries so any 4-bit index stays in
                            // range.
                            dirTable = new int[]{0, 5, 1, 0, 7, 6, 0, 0, 3, 4, 2, 0, 0, 0, 0, 0};
                            dirTableAlt = new int[]{0, 1, 5, 0, 3, 2, 4, 0, 7, 0, 6, 0, 0, 0, 0, 0};
                            cameraPos = null;
                            cameraPos = new int[13];
                            laneLimits = new int[2];
                            cameraPos2 = null;
                            cameraPos2 = new int[25];
                            boardCells = null;
                            boardCells = new int[64];
                            cellLists = null;
                            cellLists = new byte[13][21][10];
                            indexCounters = new int[2];
                            teamFlags = new boolean[2][8];
                            cardCount = 0;
                            counterA = 0;
                            awayChances = 0;
                            activeTeam = 0;
                            aimPosX = null;
                            aimPosY = null;
                            aimVelocity = null;
                            aimPosX = new int[4];
                            aimPosY = new int[4];
                            aimVelocity = new int[4];
                            outX = null;
                            bufferA = null;
                            bufferB = null;
                            outX = new int[4];
                            bufferA = new int[4];
                            bufferB = new int[4];
                            // activeState and cameraPos2 are the same array, so a write through
                            // either name shows through the other. If cameraPos2 is ever
                            // reallocated on its own, activeState keeps pointing at the old array.
                            activeState = cameraPos2;
                            distanceTable = null;
                            distanceTable = new int[]{1, 2, 5, 2, 1, 3, 4, 3, 2};
                            savedPos = null;
                            savedPos = new int[2][3][3];
                            rangeBounds = null;
                            rangeBounds = new int[2][3][3];
                            laneBounds2 = null;
                            laneBounds2 = new int[3][5];
                            ballState = null;
                            ballState = new int[13];
                            aiState = null;
                            aiState = new int[13];
                            zoneRects = null;
                            zoneRects = new int[9][4];
                            orderLists = null;
                            orderLists = new int[2][10];
                            // leaderCar refers to the units[t][1] array itself rather than a copy;
                            // team 0 is chosen when scores[0][0] is 1, otherwise team 1.
                            if (scores[0][0] == 1) {
                                leaderCar = units[0][1];
                            } else {
                                leaderCar = units[1][1];
                            }
                            goalkeeper = null;
                            activeTeam = 0;
                            historyHead = 0;
                            difficulty = 0;
                            frameDelay = 0;
                            hasSpecial = false;
                            highNitroLatch = false;
                            ballHeld = false;
                            ballLost = false;
                            cornerPending = false;
                            ballInZone = false;
                            halfTimeFlag = false;
                            goalScored = false;
                            foulTriggered = false;
                            halfTimeFlag = false;
                            phase = 0;
                            actionFlags = 0;
                            initTeamSlots(0, 0);
                            initTeamSlots(1, 0);
                            if (checkB == hashString(lookupKeys[4]) - hashSalt) {
                                // Each zone is left, top, right, bottom. The five top zones tile x
                                // from 0 to 96 with no gaps, zones 5 to 7 split 19..77 in the
                                // 22..30 band, and zone 8 spans 11..85 below y 30.
                                zoneRects[0][0] = 0;
                                zoneRects[0][1] = 0;
                                zoneRects[0][2] = 11;
                                zoneRects[0][3] = 37;
                                zoneRects[1][0] = 11;
                                zoneRects[1][1] = 0;
                                zoneRects[1][2] = 19;
                                zoneRects[1][3] = 30;
                                zoneRects[2][0] = 19;
                                zoneRects[2][1] = 0;
                                zoneRects[2][2] = 77;
                                zoneRects[2][3] = 22;
                                zoneRects[3][0] = 77;
                                zoneRects[3][1] = 0;
                                zoneRects[3][2] = 85;
                                zoneRects[3][3] = 30;
                                zoneRects[4][0] = 85;
                                zoneRects[4][1] = 0;
                                zoneRects[4][2] = 96;
                                zoneRects[4][3] = 38;
                                zoneRects[5][0] = 19;
                                zoneRects[5][1] = 22;
                                zoneRects[5][2] = 28;
                                zoneRects[5][3] = 30;
                                zoneRects[6][0] = 28;
                                zoneRects[6][1] = 22;
                                zoneRects[6][2] = 69;
                                zoneRects[6][3] = 30;
                                zoneRects[7][0] = 69;
                                zoneRects[7][1] = 22;
                                zoneRects[7][2] = 77;
                                zoneRects[7][3] = 30;
                                zoneRects[8][0] = 11;
                                zoneRects[8][1] = 30;
                                zoneRects[8][2] = 85;
                                zoneRects[8][3] = 46;
                            }
                            // For each team and each of its three ranges, scales the saved span
                            // about its centre by a percentage, then shifts it, keeping both ends
                            // within 0..160. The row grid5x6[scores[i][2]] supplies the percentage
                            // and the shift at columns 2j and 2j+1, so it needs at least six
                            // entries.
                            if (checkD == hashString(lookupKeys[12]) - hashSalt) {
                                for (int i = 0; i < 2; ++i) {
                                    for (int j = 0; j < 3; ++j) {
                                        int ground = grid5x6[scores[i][2]][j << 1];
                                        int off = grid5x6[scores[i][2]][(j << 1) + 1];
                                        int start = savedPos[i][j][0];
                                        int fin = savedPos[i][j][1];
                                        // Ends may be stored in either order; they are swapped so
                                        // len is never negative.
                                        if (fin < start) {
                                            int tmp = start;
                                            start = fin;
                                            fin = tmp;
                                        }
                                        int len = fin - start;
                                        int centre = start + (len / 2);
                                        // Example: start 40, fin 100 gives len 60 and centre 70;
                                        // at 50 percent slen is 30, so the range becomes 55..85,
                                        // and an offset of 10 moves it to 65..95.
                                        int slen = ground * len / 100;
                                        start = centre - (slen / 2);
                                        if (start < 0) {
                                            start = 0;
                                        }
                                        if (start > 160) {
                                            start = 160;
                                        }
                                        // fin is rebuilt from the clamped start, so the width
                                        // stays slen unless fin reaches 160.
                                        fin = start + slen;
                                        if (fin < 0) {
                                            fin = 0;
                                        }
                                        if (fin > 160) {
                                            fin = 160;
                                        }
                                        // Both ends are clamped again after the shift, so a large
                                        // offset can collapse the range to a single point at 0 or
                                        // 160.
                                        start += off;
                                        fin += off;
                                        if (start < 0) {
                                            start = 0;
                                        }
                                        if (start > 160) {
                                            start = 160;
                                        }
                                        if (fin < 0) {
                                            fin = 0;
                                        }
                                        if (fin > 160) {
                                            fin = 160;
                                        }
                                        rangeBounds[i][j][0] = start;
                                        rangeBounds[i][j][1] = fin;
                                    }
                                }
                            }
                            layoutLanes();
                            cameraPos2[0] = 0;
                            cameraPos2[1] = 0;
                            cameraPos2[11] = 75;
                            cameraPos2[12] = 75;
                            // Only the first byte of each of the 13 × 21 cell lists is reset; the
                            // other nine bytes are left as they are.
                            for (int i = 0; i < 13; ++i) {
                                for (int j = 0; j < 21; ++j) {
                                    cellLists[i][j][0] = 0;
                                }
                            }
                            // Three lanes, each [0] to [2] across and [1] to [3] down: 0..24,
                            // 72..96, and the middle 24..72 last. All three are 26 high.
                            laneBounds2[0][0] = 0;
                            laneBounds2[0][2] = 24;
                            laneBounds2[0][1] = 0;
                            laneBounds2[0][3] = 26;
                            laneBounds2[1][0] = 72;
                            laneBounds2[1][2] = 96;
                            laneBounds2[1][1] = 0;
                            laneBounds2[1][3] = 26;
                            laneBounds2[2][0] = 24;
                            laneBounds2[2][2] = 72;
                            laneBounds2[2][1] = 0;
                            laneBounds2[2][3] = 26;
                            cameraX = 0x5FA000;
                            cameraY = 1572880;
                            if (checkA2 == hashString(lookupKeys[3]) - hashSalt) {
                                // Builds the order in which players 1 to 10 are visited for each
                                // team from the formation values k and l. Example: k 5, l 4 gives
                                // 1, 5, 6, 9, 7, 8, 2, 3, 4, 10. It lists each index exactly once
                                // and fills all ten slots only when k ≥ 2, l ≥ 2 and k + l ≤ 10;
                                // when k + l is 11 it writes eleven entries and overruns the row.
                                for (int i = 0; i < 2; ++i) {
                                    int j = 0;
                                    int k = formationTable[scores[i][1]][1];
                                    int l = formationTable[scores[i][1]][2];
                                    orderLists[i][j++] = 1;
                                    orderLists[i][j++] = k;
                                    orderLists[i][j++] = k + 1;
                                    orderLists[i][j++] = k + l;
                                    for (int n = k + 2; n < k + l; ++n) {
                                        orderLists[i][j++] = n;
                                    }
                                    for (int n = 2; n < k; ++n) {
                                        orderLists[i][j++] = n;
                                    }
                                    for (int n = k + l + 1; n < 11; ++n) {
                                        orderLists[i][j++] = n;
                                    }
                                }
                            }
                            offsetX = 0;
                            lastSeenAngle = 0;
                            // Shifting by 8 keeps a fraction through the division. Example: mode
                            // 10 gives 2560000 / 90 = 28444, and shifting back gives 111.
                            pitchHeight = (mode << 8) * 1000 / 90 >> 8;
                            // This divides by 90 before multiplying by 1000, so the truncation is
                            // magnified: mode 10 yields 6664 rather than 6666.
                            frameTime = (mode * 60 << 8) / 90 * 1000 >> 8;
                            if (scores[0][0] == 1) {
                                leaderCar = units[0][1];
                            } else {
                                leaderCar = units[1][1];
                            }
                            // These are the values cameraPos2[0] and [1] keep; the zeros written
                            // after layoutLanes are replaced here.
                            cameraPos2[0] = 3145728;
                            cameraPos2[1] = 5242880;
                            redrawNeeded = true;
                            cooldown = 0;
                            if (checkE == hashString(lookupKeys[14]) - hashSalt) {
                                crowdData = new int[256];
                                // 64 entries of x, y, colour and a spare slot
                                for (int i = 0, j = 0; i < 64; ++i, j += 4) {
                                    // Scaling a random byte by 176 or 208 and shifting by 8 keeps
                                    // x in 0..175 and y in 0..207, inside the 176 × 208 area used
                                    // elsewhere here.
                                    crowdData[j] = (GameUtils.nextRandom() & 0xFF) * 176 >> 8;
                                    crowdData[j + 1] = (GameUtils.nextRandom() & 0xFF) * 208 >> 8;
                                    int r = ((GameUtils.nextRandom() & 3) * 64) + 64;
                                    int g = ((GameUtils.nextRandom() & 3) * 64) + 64;
                                    int b = ((GameUtils.nextRandom() & 3) * 64) + 64;
                                    crowdData[j + 2] = r << 16 | g << 8 | b;
                                    crowdData[j + 3] = 0;
                                }
                                fadeLevel = 0x4000;
                                if (gameMode == 1) {
                                    colorEnabled = true;
                                } else {
                                    colorEnabled = false;
                                }
                            }
                        }
                        pendingX = 0;
                        altRecordIndex = 0;
                    }
                    break;
                case 3:
                    if (checkC == hashString(lookupKeys[7]) - hashSalt) {
                        try {
                            boardLeft = 65;
                            boardTop = 32;

                            // The board either fills the screen right of boardLeft (109 × 174 with
                            // setting 0) or takes a narrower 56-wide column ending above
                            // buttonPositions[3]. The test on buttonPositions[4][0] makes the
                            // 38-pixel shift of buttons 5 to 13 happen once per switch of layout,
                            // so running this again cannot shift them twice.
                            if (MenuScreen.savedSetting3 == 0) {
                                boardWidth = 176 - boardLeft - 2;
                                boardHeight = 208 - boardTop - 2;
                                if (buttonPositions[4][0] != 1) {
                                    buttonPositions[3][0] = 1;
                                    buttonPositions[4][0] = 1;
                                    for (int i = 5; i < 14; ++i) {
                                        buttonPositions[i][0] -= 38;
                                    }
                                    buttonPositions[11][0] = 2;
                                    buttonPositions[12][0] = 3;
                                }
                            } else {
                                boardWidth = 88 - (boardLeft >> 1);
                                boardHeight = buttonPositions[3][1] - boardTop - 2;
                                if (buttonPositions[4][0] == 1) {
                                    buttonPositions[3][0] = 38;
                                    buttonPositions[4][0] = 38;
                                    for (int i = 5; i < 14; ++i) {
                                        buttonPositions[i][0] += 38;
                                    }
                                    buttonPositions[11][0] = 39;
                                    buttonPositions[12][0] = 40;
                                }
                            }

                            hudRegions = GameUtils.loadResource(16);
                            byte[] hudData = GameUtils.loadResource(17);
                            // Each image decodes a fixed byte count from offset 0. If a resource
                            // has a different length, decoding can fail, and the outer catch then
                            // leaves every later resource in this block unloaded.
                            hudImage = Image.createImage(hudData, 0, 336);
                            imgStadium = Image.createImage(GameUtils.loadResource(14), 0, 1015);
                            imgBackground = Image.createImage(GameUtils.loadResource(19), 0, 373);
                            highlightImage = Image.createImage(GameUtils.loadResource(18), 0, 210);

                            // c is reused for both teams, so kitColors rows may hold at most 10
                            // entries, and a shorter second row leaves the first team's values in
                            // the tail.
                            int[] c = new int[10];

                            iconImages = new Image[2];
                            byte[] iconData = GameUtils.loadResource(20);
                            for (int i = 0; i < 2; ++i) {
                                for (int j = 0; j < kitColors[i].length; ++j) {
                                    c[j] = kitColors[i][j];
                                }
                                iconImages[i] = buildImage(iconData, 262, c);
                            }

                            advanceTable = GameUtils.loadResource(13);
                            cardMetrics = GameUtils.loadResource(26);
                            cardSheet = Image.createImage(GameUtils.loadResource(27), 0, 177);

                            int count = MenuScreen.expandText(MenuScreen.textBuffer, 0, 13, 16);
                            spriteFrames = new byte[count];
                            // Map each text character to its glyph index via the char/index pairs
                            for (int i = 0; i < count; ++i) {
                                int j = 0;
                                // charBuffer2 holds character and index pairs, so the search steps
                                // by 2. A character with no pair leaves its glyph index at 0.
                                for (; j < charBuffer2.length; j += 2) {
                                    if (charBuffer2[j] == MenuScreen.textBuffer[i])
                                        break;
                                }
                                if (j < charBuffer2.length)
                                    spriteFrames[i] = (byte) charBuffer2[j + 1];
                            }
                            coordBuffer = new short[count << 2];
                            animStates = new byte[count];
                            // Centres the string on x 88 using the first byte of each 6-byte
                            // advanceTable row as the glyph width. Each width is halved on its
                            // own, so three glyphs 11 wide start at 88 - 15 = 73, not 71.
                            short xx = 176 / 2;
                            for (int i = 0; i < animStates.length; ++i)
                                xx -= advanceTable[spriteFrames[i] * 6] / 2;
                            for (int i = 0; i < animStates.length; ++i) {
                                // Each glyph takes four shorts, x and y twice over, and every
                                // glyph shares the y of 104 less twice advanceTable[1].
                                coordBuffer[1 + (i << 2)] = coordBuffer[3 + (i << 2)] = (short) (208
                                        / 2 - advanceTable[1] * 2);
                                coordBuffer[i << 2] = coordBuffer[2 + (i << 2)] = xx;
                                xx += advanceTable[spriteFrames[i] * 6];
                                animStates[i] = 0;
                            }
                            // Only the first glyph starts in animation state 1.
                            animStates[0] = 1;

                            // The same layout pass as above; the guard on buttonPositions[4][0]
                            // keeps the result unchanged when it runs a second time.
                            boardLeft = 65;
                            boardTop = 32;

                            if (MenuScreen.savedSetting3 == 0) {
                                boardWidth = 176 - boardLeft - 2;
                                boardHeight = 208 - boardTop - 2;
                                if (buttonPositions[4][0] != 1) {
                                    buttonPositions[3][0] = 1;
                                    buttonPositions[4][0] = 1;
                                    for (int i = 5; i < 14; ++i) {
                                        buttonPositions[i][0] -= 38;
                                    }
                                    buttonPositions[11][0] = 2;
                                    buttonPositions[12][0] = 3;
                                }
                            } else {
                                boardWidth = 88 - (boardLeft >> 1);
                                boardHeight = buttonPositions[3][1] - boardTop - 2;
                                if (buttonPositions[4][0] == 1) {
                                    buttonPositions[3][0] = 38;
                                    buttonPositions[4][0] = 38;
                                    for (int i = 5; i < 14; ++i) {
                                        buttonPositions[i][0] += 38;
                                    }
                                    buttonPositions[11][0] = 39;
                                    buttonPositions[12][0] = 40;
                                }
                            }

                            offsetLeft = -176;
                            offsetRight = 176;
                            cameraShake = new int[2];
                            cameraShake[0] = 176;
                            cameraShake[1] = 176;

                            badgeImage = GameUtils.loadImageQuiet("/andygray.png");

                            aiScores = new int[2][11][3];
                            aiTimers = new int[2][6];

                            layoutSlots(0);
                            layoutSlots(1);
                        } catch (Exception ex) {
                            errorCode = 1;
                        }
                    }
                    break;
                case 4:
                case 5:
                case 6:
                    break;
                case 7:
                    FIFA2008.gcAndSleep();
                    // falls through
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    // Cases 7 to 14 load stages 0 to 7; case 7 alone collects garbage first.
                    loadStage(param1 - 7, needReset);
                    break;
                case 15:
                    break;
                case 16:
                    FIFA2008.gcAndSleep();
                    FIFA2008.gcAndSleep();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            errorCode = 1;
        }
    }

    /**
     * Leaves the match screen and drops the references loaded in state 3 so the collection at the
     * end can reclaim them. It does nothing unless checkE matches. The stage is unloaded before
     * the match resources are released.
     */
    private static void exitState(boolean showLoadingScreen) {
        if (checkE != hashString(lookupKeys[14]) - hashSalt) {
            return;
        }

        MenuScreen.leaveMenu(true);
        MenuScreen.mirrored = false;
        unloadStage(showLoadingScreen);
        if (checkF == hashString(lookupKeys[17]) - hashSalt) {
            hudRegions = null;
            hudImage = null;
            imgStadium = null;
            if (imgBackground != null) imgBackground = null;
            highlightImage = null;
            iconImages = null;
            advanceTable = null;
            coordBuffer = null;
            animStates = null;
            cardSheet = null;
            cardMetrics = null;
            cameraShake = null;
            badgeImage = null;
            aiScores = null;
            aiTimers = null;
        }
        FIFA2008.gcAndSleep();
    }

    /**
     * Starts a new round from the positions held in cameraPos2[0] and [1], with both teams'
     * scores[t][5] set to activeTeam. actionFlags takes newState before layoutLanes,
     * updateOpponents and beginAction run.
     */
    private static void restartRound(int newState) {
        if (checkB != hashString(lookupKeys[4]) - hashSalt) {
            return;
        }

        cameraPos[0] = cameraPos2[0];
        cameraPos[1] = cameraPos2[1];
        scores[0][5] = activeTeam;
        scores[1][5] = activeTeam;

        setupFormations();
        actionFlags = newState;
        layoutLanes();

        updateOpponents(0, 5);
        updateOpponents(1, 5);
        beginAction(newState, 0);
    }
}
