import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen Nokia canvas that is also the Runnable for the game thread. Nearly all state is
 * static, so it is shared by every instance and is not reset when a new canvas is built; until
 * first assigned, numbers read 0, flags false and arrays or images null.
 */
public final class GameEngine extends FullCanvas implements GameConfig, Runnable {
    /**
     * Public and static, so any class reaches the midlet through this field; it stays null until
     * something assigns it.
     */
    public static FIFA2008 midlet;
    private static boolean initialized;
    private static Thread gameThread;
    private static byte[] keyMap;
    private static int keyBits;
    private static int[][] animTable;
    private static int[][] gridTable;
    private static int[][][] frameTable;
    private static byte[] actionData;
    private static int[] actionTable;
    public static int mode;
    private static int msPerMinute, msPerSecond, clockBase;
    static int[][][] units;
    private static int matchMinute, matchSecond;
    private static boolean active;
    public static int difficultyScale;
    private static int targetX, targetY;
    private static int targetZ, nearLift;
    private static int curve;
    private static int shotPower;
    private static int[] savedBallPos;
    public static int[][] scores;
    private static int[] aimPosX, aimPosY, aimPosZ;
    private static int[] playerPathX, playerPathY, playerPathZ;
    private static int[] cameraTarget;
    private static int[] ballRecord;
    private static int passCharge, shotCharge, activeTeam;
    private static int[] keyHistory;
    private static int[][] formationTable;
    private static int[] dirTable, dirTableAlt;
    private static int historyHead, historyTail;
    private static int steerRepeatDelay;
    private static int lastSteerDir;
    private static int cooldown;
    public static int gameMode, matchType;
    public static int opponentTablePos, userTablePos;
    private static int phase;
    public static int tieBreakRule;
    private static int savedSpeedX, savedSpeedY, savedSpeedZ;
    private static int[] sinTable;
    private static int followUpState, lastKicker, timer;
    private static int[] controlledPlayer;
    private static int[] shortPassTarget;
    private static int[] longPassTarget;
    private static int[] setPieceShortTarget;
    private static int[] setPieceTaker;
    private static int[] goalkeeper;
    private static int[] setPieceLongTarget;
    private static int[][] zoneRects;
    private static int[][] orderLists;
    private static int[] distanceTable;
    private static int incidentX, incidentY;
    private static int[] aimTarget;
    private static int[] cameraPoint;
    private static int[] offender;
    private static int retargetDelay, lastSeenAngle, activeSide;
    private static int[] fouledPlayer;
    private static int incidentType;
    private static int incidentDelay;
    private static int[] offsideLines;
    private static byte[][][] cellLists;
    private static boolean shortPassRequested;
    private static boolean longPassRequested, crossRequested;
    private static boolean shotRequested, shotOnGoal, skipSetupRequested, switchRequested;
    private static boolean passPending, keepLongTarget, keepShortTarget, ballInZone;
    private static int attackZone;
    private static boolean cornerPending;
    private static boolean autoSwitchEnabled, moveLeftRequested, moveRightRequested, moveUpRequested;
    private static boolean moveDownRequested, cameraLocked;
    private static boolean[][] flags;
    private static int[][] coordMatrix;
    private static int[][][] savedPos;
    private static int[][][] laneBounds, rangeBounds;
    private static int[][] clampedBounds;
    private static int[][] tacticLanes;
    private static int[][] attackZoneRects;
    private static boolean[][] penaltyResults;
    private static int[] shootoutTakers;
    private static int shootoutKicks, aimAdjustX, aimAdjustZ, distance, switchCooldown;
    private static byte[] scriptData;
    public static int levelIndex;
    private static int scriptDelay, scriptPos, scriptArgA, scriptArgB, scriptArgC, scriptArgD, scriptSide;
    private static int menuState;
    private static char[] charBuffer;
    private static int messageSubState, stateTimer;
    private static int scriptRow;
    private static boolean needsRedraw, muted, introShown;
    private static int[] actorFlags;
    private static int[] pendingReceiver;
    private static int pendingPassFlags, frame, facing;
    private static Image backgroundImage, arrowImage;
    /**
     * This and the other static final arrays declared without a value (logoLengths, menuLabels,
     * moveTable, cornerA to cornerC, fieldMarkers, shadeTable) must each be assigned exactly once
     * in a static initializer, or the class will not compile.
     */
    private static final int[] directions;
    private static final int[] logoLengths;

    /**
     * Public static, so other classes can flip this between frames.
     */
    public static boolean paused;
    private static boolean exitRequested;
    private static boolean leftHeld;
    private static int actionFlags;
    private static int lastTick;
    private static int countdown;
    private static int gameState;
    public static int exitCode;
    private static boolean clearPending;
    private static boolean fireHeld;
    public static boolean teamsSwapped;
    public static char[][] labelChars;
    public static char[][] playerNames;
    public static char[][][] squadTexts;
    public static byte[][] lineupSlots;
    public static byte[] dataBuffer;
    public static byte[] slotOrder;
    private static int[][] kitColors;
    static int[] indexTable;
    static boolean dirty;
    private static Image progressBar;
    public static int menuImagesTotal;
    public static int menuImagesLoaded;
    private static String[] levelNames;
    private static int errorCode;
    public static int bonusTicks;
    private static byte[][] cheatSequences;
    private static byte[] cheatProgress;
    private static boolean[] cheatGoalFlags;
    private static boolean cheatUnlocked;
    /**
     * Final fixes only the array reference; since the field is public, any class can still
     * overwrite single labels.
     */
    public static final String[] menuLabels;
    private static final int[] moveTable;
    private static byte animFrame;
    private static int[] animColorsA;
    private static int[] animColorsB;
    private static int[] palette;
    public static int paletteIndexA;
    public static int paletteIndexB;
    private static int flashTimer;
    private static Image imgBackground;
    private static Image highlightImage;
    private static Image[] iconImages;
    private static int[][][] formationSpots;
    private static int[][] formationGroupSizes;
    private static int lineupPage;
    private static int lineupGroup;
    private static char[] hudText;
    private static Image imgStadium;
    private static byte[] advanceTable;
    private static short[] coordBuffer;
    private static byte[] animStates;
    private static char[] glyphMap;
    private static byte[] spriteFrames;
    private static int offsetLeft, offsetRight;
    private static Image shootoutMarkImage;
    private static byte[] shootoutMarkFrames;
    private static Image hudImage;
    private static byte[] hudRegions;
    private static int choice;
    private static int lastMove;
    private static Image badgeImage;
    static int[][] buttonPositions;
    private static int shootoutMarksY;
    private static int gaugeScale;
    static int boardLeft;
    static int boardTop;
    static int boardWidth;
    static int boardHeight;
    private static char[] footerText;
    private static int[] tickerX;
    private static boolean hideHud;
    private static int anim;
    private static int animStep;
    private static int animTick;
    private static int pendingY;
    private static int delay;
    private static int duration;
    private static int bias;
    private static int[] crowdData;
    private static int replayTimer;
    private static int confettiLevel;
    private static boolean colorEnabled;
    private static Image pitchImage;
    private static byte[] pitchBytes;
    private static Image crowdImage;
    private static byte[] crowdBytes;
    private static Image markerImage;
    private static byte[] markerFrames;
    private static byte arrowFrame;
    private static int viewX, viewY;
    private static final int[] cornerA;
    private static final int[] cornerB;
    private static final int[] cornerC;
    private static int[][] axisVectors;
    private static int[][] mapCells;
    private static int[][] mapRows;
    private static int[][] goalLayer;
    private static int[][] mapTiles;
    private static int[][] centerLayer;
    private static int[][] cornerLayer;
    private static int[] ballOffset;
    private static int[] colOffsets;
    private static int[][] playerSprites2;
    private static int[][] opponentSprites;
    private static int[][] refereeSprites;
    private static int[] colorTable;
    private static int[][] offsideLineEnds;
    private static int[][] pitchCorners;
    public static int seedValue;
    private static int[] colorPalette;
    private static Image goalImage;
    private static byte[] goalBytes;
    private static int[] groupSizes;
    private static final int[][] fieldMarkers;

    private static final int[][] shadeTable;

    private static Image[][][] playerSprites;
    private static byte[][] animBlobs;
    private static int[][] entitySprites;
    private static int[][] drawOrder;
    private static int drawCount;
    private static byte[] drawSlots;
    private static Image ballImage;
    private static byte[] ballBytes;
    private static short[] frameTable2;
    private static int delay2;
    private static Image ballShadowImage;
    private static int lastBallX, lastBallY;
    private static short[] pitchCells;
    private static Image pitchFrame;
    private static Image backdropImage;
    private static Graphics backBuffer;
    private static int clipX, clipY, clipMinX, clipMinY;
    private static short[] recordBuffer;
    private static int ringAnchor, ringEnd, pendingX;
    private static byte pathMode;
    private static boolean aiEnabled;
    private static char[] menuLabelB;
    private static byte[] menuLayout;
    private static Image menuImage;
    private static byte[] blinkFrames;
    private static byte blinkCounter;
    private static Image[] teamBadges;
    private static boolean altButtonSet;
    private static int cardSet, cardIndex;
    private static short[] altRecordBuffer;
    private static int segmentEnd, altRecordIndex;
    private static byte altRecordCount;
    private static byte[] scratchBytes;
    private static int[] scratchInts;
    private static int lastViewX, lastViewY, focusX, focusY, focusOffsetY;
    private static boolean redrawNeeded;
    private static byte[] overrideTypes;

    static String[] lookupKeys;
    private static byte[] imageData;
    /**
     * Unlike the fields above, these belong to one GameEngine instance and start fresh with each
     * one constructed.
     */
    private int blockSize;
    private long endTime;
    static long hashSalt;
    /**
     * Held separately from midlet and typed as a plain MIDlet; both are static and null until set.
     */
    private static MIDlet midlet2;
    private Image image;
    private byte header;
    /**
     * A blank final, so every constructor must assign it exactly once and it can never be pointed
     * at another array afterwards.
     */
    private final byte[] buffer2;
    private int keyI, keyIndexJ, hash0, bufferSize, hash2, hash3, hash4;
    private long byteCount;
    private int bufferLen;
    private byte[] block;
    private int[] words;
    private static int cursorPos;

    /**
     * Explicitly set per instance after the FullCanvas constructor returns; zero is also the
     * default, so removing the initializer changes nothing.
     */
    private int stringIndex = 0;
    /**
     * These check values are not final: they are set once when the class loads and any code in the
     * class can reassign them later.
     */
    private static int arrowAnimHash = -1757983097;
    static long checkState1 = -531976851L;
    private static int checksumTeams = 333655046;
    private static long checkA2 = -1671684058L;
    private static int checkB = -1867857405;
    static long checkHide = -664336614L;
    private static int checkAnim = -1938690742;
    private static long checkC = -1256792633L;
    /**
     * Holds the same number as checkAnim, as checkE does with checkB and checkB2 with
     * expectedHashA; changing one of a pair alone breaks that equality.
     */
    private static int eventGuard = -1938690742;
    private static long expectedHashA = -1814324598L;
    private static int checkA = -106482985;
    private static long checkFive = 456141970L;
    private static int checkD = 1610905478;
    private static long checkTimer = -108681091L;
    private static int checkE = -1867857405;
    private static long checkB2 = -1814324598L;
    private static int checkKey = 466651347;
    static long checkF = 440077889L;
    private static int checksumF = -779149751;
    /**
     * A long holding the same number as the int checkAnim; an int compared with it is
     * sign-extended first, so -1938690742 still matches.
     */
    private static long checkIntro = -1938690742L;

    /**
     * True while the match is being re-entered from the in-game menu after an edit, so
     * setState(6) only realigns the clock instead of setting up the next period. MenuScreen writes
     * it (as its host's continueMatch); setState(6) and the match-end path clear it.
     */
    public static boolean continueMatch;

    /**
     * Vibration option (0 off, 1 on) set by MenuScreen from its menus; vibrate() reads it.
     */
    public static int vibrationSetting;

    /**
     * Match record MenuScreen fills before each match: [2], [3] the user's league and team, [4],
     * [5] the opponent's, [21] the substitutions made in the in-match menu; the match's end (full time,
     * or its shoot-out) adds the score in [0], [1] and hands the record on as a row of uploadData.
     */
    public static short[] matchRecord = new short[22];

    /**
     * The menu option MenuScreen copies from vars[235] when a match starts.
     */
    public static boolean matchFlag;

    /**
     * The play record MenuScreen's buildPlayBuffer uploads: the number of rows in use and 30 rows
     * of 25 values, one a finished match (its matchRecord, 16-bit values as the record's shorts).
     */
    public static int uploadHeader;
    public static int[][] uploadData = new int[30][25];

    /**
     * The MenuScreen instance built at start-up; each Animator it creates reports to it.
     */
    static GameListener gameListener;

    /**
     * Copies a challenge or training scenario into indexTable and marks it for restore, so the next
     * setState(6) starts the match from it.
     */
    public static void setupScenario(int[] scenario) {
        System.arraycopy(scenario, 0, indexTable, 0, indexTable.length);
        dirty = true;
    }

    /**
     * Stores a starter's values from the team data in its unit record. MenuScreen's weights scale
     * each skill to the field that reads it: stats[5] (to 210) is the speed factor 42 (220 is the
     * norm), stats[3] (to 40) the idle threshold 41, stats[4] (to 50) the turn limit 36, stats[6]
     * the acceleration 37, stats[9] (to 100) the percentage 40. The look code stats[10] goes to 35,
     * which play leaves alone; the shirt number is already in squadTexts.
     */
    public static void setPlayerStats(int side, int idx, int[] stats) {
        int[] slots = {31, 32, 33, 41, 36, 42, 37, 38, 39, 40, 35};
        for (int k = 0; k < slots.length; k++) {
            units[side][idx][slots[k]] = stats[k];
        }
    }

    /**
     * MenuScreen has copied the line-up into dataBuffer, which it reads back itself when it
     * prepares the match; the engine keeps nothing else of it.
     */
    public static void applyLineup() {
    }

    /**
     * The sound choice is kept and applied by MenuScreen when the main menu loads.
     */
    public static void onSoundChosen() {
    }

    /**
     * readMoreGamesProps has already read the saved slot and the product links at start-up.
     */
    public static void prepareSavedGame() {
    }

    /**
     * Lays the line-up board out for MenuScreen.settingLevel: the full width right of boardLeft for
     * setting 0, otherwise a column beside the buttons, which move 38 pixels once per switch.
     */
    public static void applySettings() {
        boardLeft = 65;
        boardTop = 32;

        if (MenuScreen.settingLevel == 0) {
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
    }

    /**
     * Vibrates for ms milliseconds when the vibration option is on.
     */
    public static void vibrate(int ms) {
        if (vibrationSetting != 0) {
            Display.getDisplay(midlet).vibrate(ms);
        }
    }

    static {
        lookupKeys = new String[20];
        cursorPos = 0;
        mode = 3;
        active = true;
        formationTable = new int[][]{};
        historyHead = 0;
        flags = new boolean[][]{{false, false, false}, {false, false, false}};
        coordMatrix = new int[][]{{0, 0, 0}, {0, 0, 0}};
        switchCooldown = 0;
        levelIndex = 1;
        scriptDelay = 0;
        scriptPos = 0;
        muted = true;
        introShown = false;
        facing = 0;
        directions = new int[]{0, 1, 2, 3};
        logoLengths = new int[]{169, 169, 169, 169};
        exitRequested = false;
        leftHeld = false;
        fireHeld = false;
        teamsSwapped = false;
        labelChars = new char[2][3];
        lineupSlots = new byte[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}};
        dataBuffer = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
        slotOrder = new byte[]{2, 3, 4};
        kitColors = new int[3][5];
        dirty = false;
        levelNames = new String[]{"Loading", "Chargement", "", "Caricamento", "Cargando"};
        bonusTicks = -1;
        cheatSequences = GameConstants.cheatSequences;
        cheatProgress = GameConstants.cheatProgress;
        cheatGoalFlags = new boolean[]{false, false, false, false, false, false};
        cheatUnlocked = false;
        menuLabels = new String[]{"", "", "", "", ""};
        moveTable = new int[]{0, 1, 1, 1, 2, 1, 3, 1, 4, 1, 5, 1, 6, 1};
        // the radar's blinks, a light and a dark colour in turn: the pass target, the rival near it
        animColorsA = new int[]{0xFFFFFF, 0x404040, 0xFFFFFF, 0x404040};
        animColorsB = new int[]{0xFF8080, 0x800000, 0xFF8080, 0x800000};
        // the radar's colours, indexed by the shirt colour codes of the team data (1..8)
        palette = new int[]{0, 0xFFFFFF, 0xCC0000, 0x0000CC, 0x00AA00, 0xFFCC00, 0x111111, 0x8800AA, 0xFF7700};
        glyphMap = new char[]{};
        buttonPositions = new int[14][2];
        // the radar sits above button 3, so its row keeps the board on screen
        buttonPositions[3][1] = 208;
        shootoutMarksY = 1;
        gaugeScale = 66;
        boardLeft = 65;
        boardTop = 32;
        // keep the box inside the 176x208 screen with a 2 pixel margin
        boardWidth = 176 - boardLeft - 2;
        boardHeight = 208 - boardTop - 2;
        arrowFrame = 0;
        viewX = 0;
        viewY = 0;
        cornerA = new int[]{48, 319};
        cornerB = new int[]{1197, 32};
        cornerC = new int[]{814, 510};
        mapCells = new int[][]{};
        mapRows = new int[][]{};
        goalLayer = new int[][]{};
        mapTiles = new int[][]{};
        centerLayer = new int[][]{};
        cornerLayer = new int[][]{};
        ballOffset = new int[]{};
        colOffsets = new int[]{};
        playerSprites2 = new int[][]{};
        opponentSprites = new int[][]{};
        refereeSprites = new int[][]{};
        colorTable = GameConstants.fieldOrder;
        offsideLineEnds = new int[2][2];
        pitchCorners = new int[4][2];
        colorPalette = new int[]{12175772, 13229987};
        groupSizes = GameConstants.goalPieceGroups;
        fieldMarkers = GameConstants.goalPosts;
        shadeTable = GameConstants.goalPieces;
        delay2 = 25;
        aiEnabled = false;
        altButtonSet = false;
        cardSet = -1;
        cardIndex = -1;
        lastViewX = 0;
        lastViewY = 0;
        focusX = 0;
        focusY = 0;
        focusOffsetY = 0;
        overrideTypes = new byte[]{};
        // encoded string data, decoded into decodedStrings on demand
        imageData = new byte[]{
                2, 47, 50, 85, 39, 9, -69, 98, 112, -41,
                120, 127, 108, 16, 50, -59, -122, 60, -9, -106,
                107, 66, -54, 28, 53, -52, -79, 8, -59, 60,
                -121, -34, 102, 36, 26, -99, -79, 118, -51, 122,
                -113, 77, -99, 46, 107, 59, -87, -87, -27, 90,
                -97, -70, -119, -103, -42, -65, -52, -43, 91, 27,
                -64, 56, 64, -24, -87, 120, -109, 113, -54, 12,
                115, 11, -101, -42, -36, 100, 71, 20, -72, -106,
                -49, -5, -34, 84, -7, 75, -109, 18, -48, -96,
                -23, -54, -72, -42, -8, -59, -113, 40, 113, -121,
                26, -17, 34, -62, 22, -101, 60, 94, -104, -21,
                28, -84, 42, -123, -99, -107, -30, 6, -27, 116,
                124, -108, 36, 1, -110, -94, -94, -49, 4, -98,
                -12, -74, -19, -94, 5, -54, -104, 7, -59, -52,
                -22, 7, 44, 13, 21, 60, 42, -41, -104, -6,
                -126, -76, -29, 62, -33, 76, 11, -1, 104, 82,
                103, 63, -58, -21, 125, 88, -100, 85, 94, 27,
                -72, 61, 103, 41, 1, -74, -128, -110, 85, -74,
                -77, -14, 55, 54, -42, -82, -128, 70, 90, 81,
                -33, 72, -49, -123, 47, -90, -1, -58, -80, 78,
                13, -68, -83, 66, -4, 31, 118, 102, -21, 48,
                89, -49, -39, -42, 121, -87, -107, -88, 27, 79,
                0, -56, -30, -67, 26, 77, 52, 10, 112, -11,
                5, -35, 14, -103, 122, -77, -76, -111, 57, -89,
                -50, -122, 42, -90, -72, -115, 123, 47, 79, 9,
                -112, 103, 115, 121, -17, -65, 87, 16, 36, -75,
                -126, 66, 103, 64, -120, 53, 82, 90, 6, -89,
                42, 18, 125, -81, 87, -75, 115, -5, 13, -34,
                -91, 68, -31, 100, -28, 100, -6, 14, 121, -15,
                -83, 6, 98, -48, 47, -81, 41, 85, -111, 63,
                44, 10, -128, 117, 126, 51, -122, -14, -114, -93,
                -62, 12, 69, 120, 72, 62, -52, 33, 79, -122,
                -71, 78, -15, 9, 36, -6, -13, 6, -103, 4,
                -112, -106, -19, -96, -117, -98, -27, 97, 89, -6,
                87, -124, 75, -107, 103, 10, -111, 54, -26, -119,
                125, -86, -16, 32, 127, 87, 43, -106, -98, -8,
                85, 126, 22, -105, -108, 6, 54, 1, 63, 12,
                -18, 40, -17, -119, -48, -62, 13, 78, -1, -40,
                51, -109, 111, 63, -97, 52, -11, -108, 17, 50,
                104, -84, -57, 53, -105, 105, 82, -12, -121, 23,
                105, 52, 96, 8, 46, -50, -84, -73, 87, 65,
                -60, 43, 117, 62, 87, 103, 46, -92, 98, 65,
                97, 58, 106, 21, -20, -59, 56, 41, 95, 34,
                50, 40, -123, 0, 33, -60, 123, 95, 10, -5,
                36, 95, 115, -125, -87, -123, 65, 47, -60, 25,
                23, 91, 93, -3, -75, -11, -117, -80, 23, -74,
                78, -57, -58, 122, 120, -108, -89, 21, -22, 48,
                -124, 21, -89, 62, 81, -14, -27, -80, -71, -104,
                2, 52, 26, -118, 52, 112, -20, -78, -106, 16,
                -80, -2, 65, -60, 98, -88, -104, -121, -102, 49,
                -9, -107, 29, -120, -128, 30, -60, 95, 20, 57,
                -82, 22, -109, 122, 123, -16, 94, 35, -68
        };
    }

    // Animation table indexed by animation state: [3] = frame count, [4] = frame

    /**
     * Resets a unit record. If animFlags == 0, also clears the team's two
     * extra records and seeds their sizes.
     */
    private static void resetUnit(int[] unit, int side, int animFlags) {

        // Like every guarded method here, this one does nothing unless the stored offset equals
        // hashString of its key minus hashSalt. findNearestUnit uses the same offset and key
        // pair.
        long hash = checkD;
        long expected = hashString(lookupKeys[12]) - hashSalt;
        if (hash != expected)
            return;

        unit[43] = animFlags;
        unit[11] = 200;
        unit[12] = 1600;
        // Example: side 1 stores 128.
        unit[20] = side << 7;
        unit[6] = 32;
        unit[52] = 0;

        // The 13 fields of both extra records are cleared only when animFlags is 0. Any other
        // value leaves them as they were.
        if (animFlags == 0) {

            for (int extra = 0; extra < 2; extra++) {

                for (int field = 0; field < 13; field++) {

                    frameTable[side][extra][field] = 0;
                }
            }

            frameTable[side][0][11] = 300;
            frameTable[side][0][12] = 800;
            frameTable[side][1][11] = 300;
            frameTable[side][1][12] = 400;
        }

    }

    /**
     * Apply one physics tick to a unit. The step (dx, dy) is taken from the
     * unit's velocity, scaled according to the current action flags. For slot 0,
     * the keeper, it and the team's two extra records are moved with gravity and
     * clamped at the ground; otherwise the unit is moved with a fixed fall.
     */
    private static void moveUnit(int[] unit, int side) {

        long hash = checkB;
        long expected = hashString(lookupKeys[4]) - hashSalt;
        if (hash != expected)
            return;

        int slot = unit[13];
        int dx;
        int dy;

        if (actionFlags == 64) {

            if (unit[25] == 91) {

                dx = unit[3];
                dy = unit[4];
            } else {

                // Accelerate or decelerate toward max speed
                if (unit[6] < 255)
                    unit[6] += unit[37];

                // Compute scaled velocity direction vector
                int rawDx = unit[3] * (unit[6] * unit[42] >> 8) >> 8;
                int rawDy = unit[4] * (unit[6] * unit[42] >> 8) >> 8;

                if (unit[25] == 9) {

                    // Fixed 200/256 scale
                    dx = rawDx * 200 >> 8;
                    dy = rawDy * 200 >> 8;
                } else {

                    // Scaled by inverse of speed scale factor
                    int speedFactor = (unit[30] * 11) >> 4;
                    if (speedFactor > 128)
                        speedFactor = 128;
                    int scaledSpeed = 320 - (128 + speedFactor);
                    scaledSpeed = (scaledSpeed * scaledSpeed) >> 7;
                    dx = (rawDx * scaledSpeed) >> 8;
                    dy = (rawDy * scaledSpeed) >> 8;
                }
            }
        } else if ((actionFlags & 0x82000) != 0) {

            dx = unit[3] * 200 >> 8;
            dy = unit[4] * 200 >> 8;
        } else {

            // Shifting left 7 and then right 8 halves the velocity, rounding toward negative
            // infinity.
            dx = unit[3] << 7 >> 8;
            dy = unit[4] << 7 >> 8;
        }

        if (slot == 0) {

            if (unit[25] != 63) {

                if ((frameTable[side][0][10] & 0x800000) == 0) {

                    unit[0] += dx;
                    unit[1] += dy;
                    // The pull is subtracted from the height itself only while the unit is above
                    // ground. Dropping below 0 clears the speed vector and pins the height to 0.
                    unit[2] += unit[5];
                    if (unit[2] > 0)
                        unit[2] -= 751431;
                    if (unit[2] < 0) {

                        resetSpeedVector(unit);
                        unit[2] = 0;
                    }
                }

                for (int i = 0; i < 2; i++) {

                    int[] extra = frameTable[side][i];
                    if ((extra[10] & 0x800000) == 0) {

                        extra[0] += extra[3];
                        extra[1] += extra[4];
                        extra[2] += extra[5];
                        if (extra[2] > 0)
                            extra[2] -= 30536;
                        if (extra[2] < 0) {

                            resetSpeedVector(extra);
                            extra[2] = 0;
                        }
                    }
                }

            }
        } else {

            // Move with a fixed fall, clamped at the ground
            unit[0] += dx;
            unit[1] += dy;
            // The fall is added to every tick's height change, even on the ground. The clamp then
            // zeroes only the vertical speed [5], and x and y keep moving.
            unit[2] += (unit[5] - 96071);
            if (unit[2] < 0) {

                unit[5] = 0;
                unit[2] = 0;
            }
        }

    }

    private static void updateState(int[] unit) {

        long hash = checkAnim;
        long expected = hashString(lookupKeys[6]) - hashSalt;
        if (hash != expected)
            return;

        // A unit in state 46 with zero x and y velocity, or any unit in state 1, keeps its frame
        // counter unchanged.
        if (unit[23] == 46 && unit[3] == 0 && unit[4] == 0 || unit[23] == 1)
            return;

        unit[22]++;

        int stateField = 23;
        int frameIdx = 22;
        int maxFrameField = 3;
        int repeatField = 4;
        int transitionField = 7;

        // The counter is already incremented, so a frame count of 3 switches state on the third
        // call.
        if (GameEngine.animTable[unit[stateField]][maxFrameField] > 0) {

            if (unit[frameIdx] >= GameEngine.animTable[unit[stateField]][maxFrameField]) {

                unit[frameIdx] = 0;
                unit[stateField] = GameEngine.animTable[unit[stateField]][transitionField];
            }
        } else if (unit[frameIdx]
                / GameEngine.animTable[unit[stateField]][repeatField] > GameEngine.animTable[unit[stateField]][1]) {

            unit[frameIdx] = 0;
            unit[stateField] = GameEngine.animTable[unit[stateField]][transitionField];
        }

    }

    /**
     * Compute a target point and store it in record slots [18..19].
     *
     * Normal case: base x = (ballRecord x >> 8) * 29 + 2785280, base y = 0 or
     * 10485760 depending on scores[side][6]; an offset of length
     * |dy| * 35 is added in the direction of ballRecord. Y is clamped.
     *
     * Mode 3 with certain action flags: x = 3145728, y = 10485760 or 5242880
     * depending on (shootoutKicks & 1) == (side ^ 1), no offset.
     */
    private static void computeTargetPoint(int side, int[] unit) {

        long hash = checkTimer;
        long expected = hashString(lookupKeys[13]) - hashSalt;
        if (hash != expected)
            return;

        int baseX = (ballRecord[0] >> 8) * 29 + 2785280;
        int baseY = scores[side][6] == 0 ? 0 : 10485760;

        int angle;
        int magnitude;

        if (gameMode == 3
                && (actionFlags & 0x7000000) != 0) {

            baseX = 3145728;
            // The y target depends on shootoutKicks's parity. For side 0 and shootoutKicks 3, 3 & 1 equals
            // 0 ^ 1, giving 10485760. This only splits the teams as intended when side is 0 or 1.
            baseY = ((shootoutKicks & 1) == (side ^ 1)) ? 10485760 : 5242880;
            magnitude = 0;
            angle = 0;
        } else if (gameMode == 3
                && ((actionFlags & 0x18000000) != 0)
                && (followUpState == 67108864)) {

            baseX = 3145728;
            if ((shootoutKicks & 1) == (side ^ 1)) {
                baseY = 10485760;
            } else {
                baseY = 5242880;
            }
            angle = 0;
            magnitude = 0;
        } else {

            int dxToBall = ballRecord[0] - baseX;
            int dyToBall = ballRecord[1] - baseY;

            angle = GameUtils.atan2Angle(dxToBall >> 8, dyToBall >> 8);
            // The offset length uses only the y distance. A dy of 256000 gives 1000 * 35 = 35000.
            magnitude = (dyToBall >> 8) * 35;
            if (magnitude < 0)
                magnitude = -magnitude;
        }

        // Convert polar target to Cartesian offset
        int sinIndex = angle & 0xFF;
        // Adding 64, a quarter of the 256 entries, reads the sine table as cosine.
        int cosIndex = (angle + 64) & 0xFF;
        int dTgtX = (sinTable[sinIndex] >> 8) * magnitude >> 8;
        int dTgtY = (sinTable[cosIndex] >> 8) * magnitude >> 8;

        // Update virtual target point
        unit[18] = baseX + dTgtX;
        unit[19] = baseY + dTgtY;

        // Clamp to field bounds
        if (unit[19] > 10420224)
            unit[19] = 10420224;
        if (unit[19] < 65536)
            unit[19] = 65536;

    }

    /**
     * Find the unit of the given team (slots 1..10) nearest to the given unit.
     * Skips the unit itself, units with [51] >= 2 and units flagged 0x1000000.
     * mode bit 0 clear: compare against the units' positions; set: against
     * their target points [18..19]. The best squared distance is stored in
     * distance.
     */
    private static int[] findNearestUnit(int[] unit, int team, int mode) {

        // If the guard fails, the method returns null and leaves distance at its previous
        // value.
        long hash = checkD;
        long expected = hashString(lookupKeys[12]) - hashSalt;
        if (hash != expected)
            return null;

        int[] nearest = null;
        // If no slot qualifies, the method returns null and distance becomes 1 << 30. Callers
        // must check for null.
        int minDist = 1 << 30;

        for (int i = 1; i < 11; i++) {
            if (units[team][i] == unit)
                continue;
            if (units[team][i][51] >= 2 || (units[team][i][10] & 0x1000000) != 0)
                continue;

            // ---- fixed-point distance squared, inner ix=dx>>8, iy=dy>>8 ----
            int ix, iy;
            if ((mode & 1) == 0) {

                ix = unit[0] - units[team][i][0] >> 8;
                iy = unit[1] - units[team][i][1] >> 8;
            } else {

                ix = unit[0] - units[team][i][18] >> 8;
                iy = unit[1] - units[team][i][19] >> 8;
            }

            int distSq = ix * ix + iy * iy;
            // The comparison is strict, so on a tie the lower slot wins. Slot 0 is never a
            // candidate.
            if (distSq < minDist) {

                minDist = distSq;
                nearest = units[team][i];
            }

        }

        distance = minDist;

        return nearest;

    }

    /**
     * Add a unit's key to the collision grid cells covered by its radius.
     * Cell coordinates are position >> 19, clamped to 0..11 in x and 0..19
     * in y. The unit's own cell and its neighbours on each side covered by
     * the radius get the key; each cell holds at most 9 keys.
     */
    private static void addToGrid(int[] unit, int uid) {

        long hash = checkHide;
        long expected = hashString(lookupKeys[5]) - hashSalt;
        if (hash != expected)
            return;

        byte key = (byte) uid;

        // Addition binds before the shift, so this is (y + radius << 8) >> 19 and a cell spans 1
        // << 19. With y = 1048576 and radius 200, 1099776 >> 19 gives cell 2.
        int cy1 = unit[1] + (unit[11] << 8) >> 19;
        if (cy1 < 0)
            cy1 = 0;
        if (cy1 > 19)
            cy1 = 19;

        int cy2 = unit[1] - (unit[11] << 8) >> 19;
        if (cy2 < 0)
            cy2 = 0;
        if (cy2 > 19)
            cy2 = 19;

        int cx1 = unit[0] - (unit[11] << 8) >> 19;
        if (cx1 < 0)
            cx1 = 0;
        if (cx1 > 11)
            cx1 = 11;

        int cx2 = unit[0] + (unit[11] << 8) >> 19;
        if (cx2 < 0)
            cx2 = 0;
        if (cx2 > 11)
            cx2 = 11;

        int cx0 = unit[0] >> 19;
        if (cx0 < 0)
            cx0 = 0;
        if (cx0 > 11)
            cx0 = 11;

        int cy0 = unit[1] >> 19;
        if (cy0 < 0)
            cy0 = 0;
        if (cy0 > 19)
            cy0 = 19;

        // A key goes into a neighbour cell only when the radius box crosses into it, so one unit
        // fills 1 to 9 cells. A corner cell needs both axes to differ.
        if (cy0 != cy1 && GameEngine.cellLists[cx0][cy1][0] < 9) {

            int i1 = GameEngine.cellLists[cx0][cy1][0]++;
            GameEngine.cellLists[cx0][cy1][i1 + 1] = key;
        }

        if (cy0 != cy2 && GameEngine.cellLists[cx0][cy2][0] < 9) {

            int i2 = GameEngine.cellLists[cx0][cy2][0]++;
            GameEngine.cellLists[cx0][cy2][i2 + 1] = key;
        }

        if (cx0 != cx1 && GameEngine.cellLists[cx1][cy0][0] < 9) {

            int i3 = GameEngine.cellLists[cx1][cy0][0]++;
            GameEngine.cellLists[cx1][cy0][i3 + 1] = key;
        }

        if (cx0 != cx2 && GameEngine.cellLists[cx2][cy0][0] < 9) {

            int i4 = GameEngine.cellLists[cx2][cy0][0]++;
            GameEngine.cellLists[cx2][cy0][i4 + 1] = key;
        }

        if (cy0 != cy1
                && cx0 != cx1
                && GameEngine.cellLists[cx1][cy1][0] < 9) {

            int i5 = GameEngine.cellLists[cx1][cy1][0]++;
            GameEngine.cellLists[cx1][cy1][i5 + 1] = key;
        }

        if (cy0 != cy2
                && cx0 != cx1
                && GameEngine.cellLists[cx1][cy2][0] < 9) {

            int i6 = GameEngine.cellLists[cx1][cy2][0]++;
            GameEngine.cellLists[cx1][cy2][i6 + 1] = key;
        }

        if (cy0 != cy1
                && cx0 != cx2
                && GameEngine.cellLists[cx2][cy1][0] < 9) {

            int i7 = GameEngine.cellLists[cx2][cy1][0]++;
            GameEngine.cellLists[cx2][cy1][i7 + 1] = key;
        }

        if (cy0 != cy2
                && cx0 != cx2
                && GameEngine.cellLists[cx2][cy2][0] < 9)

        {

            int i8 = GameEngine.cellLists[cx2][cy2][0]++;
            GameEngine.cellLists[cx2][cy2][i8 + 1] = key;
        }

        // The own cell is filled last. Once a cell holds 9 keys, further keys are dropped without
        // notice, and the dropped unit is then not tested against that cell's occupants.
        if (GameEngine.cellLists[cx0][cy0][0] < 9) {

            int i9 = GameEngine.cellLists[cx0][cy0][0]++;
            GameEngine.cellLists[cx0][cy0][i9 + 1] = key;
        }

    }

    /**
     * Check every pair of keys in each grid cell and clear the cell counts.
     * - two unit keys (< 30): recordsOverlap pushes them apart; on overlap flags
     *   0x2000000 and 0x4000000 are cleared and set again for state-9 contacts.
     * - key 30 against an extra record (31/32): on overlap with ballRecord the
     *   record gets flag 0x400.
     * - key 30 against a unit: on overlap with ballRecord and a matching action
     *   the unit gets flag 0x400.
     */
    private static void resolveCollisions() {

        long hash = checkB2;
        long expected = hashString(lookupKeys[15]) - hashSalt;
        if (hash != expected) {
            return;
        }

        for (int x = 0; x < 13; x++) {
            for (int y = 0; y < 21; y++) {
                byte cnt = GameEngine.cellLists[x][y][0];
                // The count is zeroed before the cell's pairs are read, leaving the grid empty for
                // the next round of addToGrid. Only [0] is reset, so the keys remain readable in
                // this loop. All addToGrid calls for a tick must therefore come before this pass.
                GameEngine.cellLists[x][y][0] = 0;
                if (cnt <= 1) {
                    continue;
                }
                for (int i = 1; i < cnt; i++) {
                    for (int j = i + 1; j <= cnt; j++) {
                        int keyA = GameEngine.cellLists[x][y][i];
                        int keyB = GameEngine.cellLists[x][y][j];
                        // Pairs run i < j over the stored keys only, so each pair is tested once
                        // per cell. A pair sharing several cells is tested, and pushed apart, once
                        // in each of them.
                        if (keyA < 30 && keyB < 30) {
                            // A grid key packs team and slot as (slot << 1) | team, so key 7 is
                            // team 1, slot 3. Keys below 30 are unit records, 30 stands for
                            // ballRecord, and keys whose upper part is 31 or 32 name extra record 0
                            // or 1 of team (key & 1). For example, 63 is team 1, extra record 0.
                            if (recordsOverlap(GameEngine.units[keyA & 1][keyA >> 1], GameEngine.units[keyB & 1][keyB >> 1])) {
                                int[] unitA = GameEngine.units[keyA & 1][keyA >> 1];
                                int[] unitB = GameEngine.units[keyB & 1][keyB >> 1];
                                // Both records lose flags 0x2000000 and 0x4000000 on any overlap.
                                // Only a contact involving state 9 sets one of them again.
                                unitA[10] = unitA[10] & 0xFDFFFFFF;
                                unitB[10] = unitB[10] & 0xFDFFFFFF;
                                unitA[10] = unitA[10] & 0xFBFFFFFF;
                                unitB[10] = unitB[10] & 0xFBFFFFFF;
                                if (unitA[25] == 9) {
                                    // Each state-9 contact lowers speed [6] by 6, but never below
                                    // 96.
                                    unitA[6] = unitA[6] - 6;
                                    if (unitA[6] < 96) {
                                        unitA[6] = 96;
                                    }
                                    if (unitB[25] == 97) {
                                        unitA[10] = unitA[10] | 0x2000000;
                                    } else {
                                        unitA[10] = unitA[10] | 0x4000000;
                                    }
                                } else if (unitB[25] == 9) {
                                    unitB[6] = unitB[6] - 6;
                                    if (unitB[6] < 96) {
                                        unitB[6] = 96;
                                    }
                                    if (unitA[25] == 97) {
                                        unitB[10] = unitB[10] | 0x2000000;
                                    } else {
                                        unitB[10] = unitB[10] | 0x4000000;
                                    }
                                }
                            }
                        } else if (((keyA >> 1) == 31 && keyB == 30) || ((keyB >> 1) == 31 && keyA == 30)
                                || ((keyA >> 1) == 32 && keyB == 30) || ((keyB >> 1) == 32 && keyA == 30)) {
                            int[] extra = null;
                            if (keyA == 30) {
                                extra = GameEngine.frameTable[keyB & 1][(keyB >> 1) - 31];
                            } else if (keyB == 30) {
                                extra = GameEngine.frameTable[keyA & 1][(keyA >> 1) - 31];
                            }
                            if (recordsOverlap(GameEngine.ballRecord, extra)) {
                                extra[10] = extra[10] | 0x400;
                            }
                        } else if (keyA == 30 || keyB == 30) {
                            int[] unit = (keyA == 30) ? GameEngine.units[keyB & 1][keyB >> 1] : GameEngine.units[keyA & 1][keyA >> 1];
                            if (recordsOverlap(GameEngine.ballRecord, unit)) {
                                if ((GameEngine.actionFlags & 0x40) != 0
                                        || (GameEngine.actionFlags == 4096
                                                && unit[13] == 0)
                                        || (GameEngine.actionFlags == 32768 && unit[25] == 22)
                                        || (GameEngine.actionFlags == 512 && unit[25] == 18)
                                        || (GameEngine.actionFlags == 67108864
                                                && unit[25] == 68)) {
                                    unit[10] = unit[10] | 0x400;
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Test collision between two records: the circles (radius [11]) must
     * overlap in x/y and the height ranges [2] .. [2] + ([12] << 8) must
     * overlap. On a hit the records are pushed apart along the line between
     * them; a record with flag bit 1 set is not moved, otherwise the overlap
     * is shared equally.
     */
    private static boolean recordsOverlap(int[] p1, int[] p2) {

        long hash = checkHide;
        long expected = hashString(lookupKeys[5]) - hashSalt;
        if (hash != expected)
            return false;

        int ddx = (p1[0] - p2[0]) >> 8;
        int ddy = (p1[1] - p2[1]) >> 8;
        int distSq = ddx * ddx + ddy * ddy;
        int radSum = p1[11] + p2[11];

        int z1a, z1b, z2a, z2b;

        // Positions are compared after >> 8, the same units as the radius [11]. Two records of
        // radius 200 hit when the squared distance is at most 160000.
        if (distSq <= radSum * radSum) {

            z1a = p1[2];
            z1b = z1a + (p1[12] << 8);
            z2a = p2[2];
            z2b = z2a + (p2[12] << 8);

            // The height ranges are inclusive, so ranges that only touch at an end count as
            // overlapping.
            if ((z1a <= z2a && z1b >= z2a) || (z2a <= z1a && z2b >= z1a)) {

                // This second check gates only the push. When it fails, the method still returns
                // true, so a hit is reported even though neither record moves.
                long hashB = checkB2;
                expected = hashString(lookupKeys[15]) - hashSalt;
                if (hashB == expected) {

                    int edx = (p1[0] - p2[0]) >> 8;
                    int edy = (p1[1] - p2[1]) >> 8;
                    int d = GameUtils.isqrt(edx * edx + edy * edy);
                    int overlap = p1[11] + p2[11] - d;
                    int push2;
                    int push1;

                    // A record with flag bit 1 set is never pushed, and the other record takes the
                    // whole overlap. When both are free, each moves half. An odd overlap drops one
                    // unit, so an overlap of 5 moves each record by 2.
                    if ((p1[10] & 1) != 0) {
                        push2 = overlap;
                        push1 = 0;
                    } else if ((p2[10] & 1) != 0) {
                        push2 = 0;
                        push1 = overlap;
                    } else {
                        push2 = overlap >> 1;
                        push1 = overlap >> 1;
                    }

                    int angle = GameUtils.atan2Angle(edx, edy);
                    // sinTable[angle] is read without the & 0xFF mask, so angle from atan2Angle
                    // must already be a valid table index. Only the +64 read wraps.
                    p2[0] -= (sinTable[(angle)] * push2) >> 8;
                    p2[1] -= (sinTable[(angle + 64) & 0xFF] * push2) >> 8;
                    p1[0] += (sinTable[angle] * push1) >> 8;
                    p1[1] += (sinTable[(angle + 64) & 0xFF] * push1) >> 8;

                }

                return true;
            }
        }

        return false;
    }

    private static void copyValues(int[] src, int[] dst, int offset, int n) {

        long hash = arrowAnimHash;
        long expected = hashString(lookupKeys[0]) - hashSalt;
        if (hash != expected)
            return;

        for (int j = 0; j < n; j++) {

            // The same offset is used in both arrays, so fields [offset .. offset + n - 1] of dst
            // take src's values.
            dst[offset + j] = src[offset + j];
        }

    }

    /**
     * Apply a team-wide command to the units of the given side.
     *
     * mode == 2: nothing.
     * mode == 7: action 79 for slots 1..3 (1..10 when actionFlags == 1048576)
     * not flagged 0x1000000.
     * mode == 1: reset ballRecord speed, set up formations, then action 4 toward
     * each unflagged unit's target point.
     * mode == 4: line the 11 units up with random gaps, then action 3.
     * mode == 6: action 78 toward (-327680, 5242880) for all 11 units.
     * mode == 5: move each unit to its target point, then action 0.
     */
    private static void commandTeam(int side, int mode) {

        long hash = eventGuard;
        long expected = hashString(lookupKeys[8]) - hashSalt;
        if (hash != expected)
            return;

        if (mode == 2)
            return;

        int n;
        int i;

        if (mode == 7) {

            // Setting n = 4 covers slots 1..3, and slot 0 is always skipped.
            n = 4;
            if (actionFlags == 1048576)
                n = 11;
            for (i = 1; i < n; i++) {

                if ((units[side][i][10] & 0x1000000) == 0) {

                    applyAction(units[side][i], side, 0, 0, 79);
                }

            }
        } else if (mode == 1) {

            resetSpeedVector(ballRecord);

            setupFormations();
            for (i = 0; i < 11; i++) {

                if ((units[side][i][10] & 0x1000000) == 0) {

                    applyAction(units[side][i], side, units[side][i][18], units[side][i][19], 4);
                }

            }
        } else if (mode == 4) {

            // Each unit sits at least 3 columns past the previous one. When the random low byte
            // exceeds 192, up to 7 more columns are added; otherwise up to 2. The first unit is
            // placed at 136 << 16 = 8912896, or at -40 << 16.
            int offset = 0;
            for (i = 0; i < 11; i++) {

                if (teamsSwapped) {

                    units[side][i][0] = (136 + offset) << 16;
                } else {

                    units[side][i][0] = (-40 - offset) << 16;
                }

                // The start y is (160 ± 2) << 15, and the action target y below is (160 ± 3) <<
                // 15. For side 1 these are 5308416 and 5341184.
                units[side][i][1] = (160 + ((scores[side][6] == 1 ? 1 : -1) << 1)) << 15;
                units[side][i][17] = 64;
                applyAction(units[side][i], side, 0x300000, (160 + ((scores[side][6] == 1 ? 1 : -1) * 3)) << 15, 3);
                if ((GameUtils.nextRandom() & 0xFF) > 192) {

                    offset += GameUtils.nextRandom() % 8;
                } else {

                    offset += GameUtils.nextRandom() % 3;
                }

                offset += 3;
            }
        } else if (mode == 6) {

            for (i = 0; i < 11; i++) {

                applyAction(units[side][i], side, -327680, 5242880, 78);
            }
        } else if (mode == 5) {

            for (i = 0; i < 11; i++) {

                // Units are placed directly on their target point, and action 0 then receives zero
                // coordinates.
                units[side][i][0] = units[side][i][18];
                units[side][i][1] = units[side][i][19];
                applyAction(units[side][i], side, 0, 0, 0);
            }
        }

    }

    /**
     * One tick of game logic. Every step runs only while its check value equals hashString of a
     * lookupKeys entry less hashSalt, so a mismatch silently skips that step and leaves its state
     * unchanged for the tick.
     */
    private static void update() {
        if (checkState1 != hashString(lookupKeys[1]) - hashSalt) {
            return;
        }
        if (gameMode == 5) {
            showEventMessage(false, -1);
            if (checkC == hashString(lookupKeys[7]) - hashSalt) {
                switch (menuState) {
                    case 0:
                        {
                            scriptData = null;
                            // scriptData is cleared before this call, so the previous copy can be
                            // collected before loadImage reads the file again.
                            FIFA2008.gcAndSleep();
                            introShown = false;
                            int levelIdx = levelIndex;
                            if (checkD == hashString(lookupKeys[12]) - hashSalt) {
                                phase = 1;
                                if (scriptData == null) {
                                    scriptData = GameUtils.readBytes("tutorial", 1245);
                                }
                                scriptPos = 0;
                                // skip the scripts of the earlier levels; each length is a little-endian int
                                while (--levelIdx >= 0) {
                                    // Each byte is masked with 0xff before shifting. Without the
                                    // mask a byte of 0x80 or more would sign-extend and corrupt
                                    // the higher bytes of the length.
                                    int scriptLength = scriptData[levelIdx << 2] & 0xff | (scriptData[(levelIdx << 2) + 1] & 0xff) << 8
                                            | (scriptData[(levelIdx << 2) + 2] & 0xff) << 16
                                            | (scriptData[(levelIdx << 2) + 3] & 0xff) << 24;
                                    scriptPos += scriptLength;
                                }
                                // The file starts with 44 bytes, eleven little-endian ints, one
                                // script length per level 0 to 10. The loop above adds the lengths
                                // of the earlier levels. With levelIndex 2 and lengths 30 and 50,
                                // scriptPos ends at 30 + 50 + 44 = 124.
                                scriptPos += 44;
                            }
                            menuState = 1;
                            stateTimer = 30;
                            return;
                        }
                    case 1:
                        if (--stateTimer < 0) {
                            menuState = 3;
                            stateTimer = 0;
                            return;
                        }
                        break;
                    case 2:
                        if (keyBits != 0) {
                            // Any key press ends the wait, with these exceptions. On levels 0 and
                            // 1, presses of 0x10 or 0x20 do not end it. On level 0, 0x80 does not.
                            // On level 1, the four direction bits do not. stateTimer is cleared in
                            // every case.
                            if (((keyBits & 0x20) == 0 && (keyBits & 0x10) == 0 || levelIndex > 1)
                                    && (levelIndex != 0 || (keyBits & 0x80) == 0)
                                    && (levelIndex != 1 || (keyBits & 1) == 0 && (keyBits & 2) == 0
                                            && (keyBits & 4) == 0 && (keyBits & 8) == 0)) {
                                menuState = 3;
                            }
                            stateTimer = 0;
                            return;
                        }
                        break;
                    case 3:
                        {
                            muted = false;
                            // While a script runs, actionFlags is held at 64 and muted is cleared
                            // each tick. Only opcodes 4 and 7 set muted again, for the tick in
                            // which they run.
                            actionFlags = 64;
                            // Opcodes are read one after another in the same tick until one sets
                            // scriptDelay above zero. Opcode 15 sets that delay, and the delay is
                            // then counted down by one each tick before the next opcode is read.
                            if (checkA == hashString(lookupKeys[10]) - hashSalt && --scriptDelay <= 0) {
                                scriptLoop: do {
                                    switch (messageSubState = scriptData[scriptPos++]) {
                                        case 0:
                                            for (int side = 0; side < 2; side++) {
                                                for (int slot = 0; slot < 11; slot++) {
                                                    for (int field = 0; field < 53; field++) {
                                                        // Fields 6, 11, 12 and 13 survive the reset. Field
                                                        // 13 is then set to the slot index, which later code
                                                        // shifts into owner codes such as shortPassTarget[13]
                                                        // << 1 | activeTeam.
                                                        if (field != 12 && field != 11 && field != 6 && field != 13) {
                                                            units[side][slot][field] = 0;
                                                        }
                                                    }
                                                    units[side][slot][13] = slot;
                                                }
                                            }
                                            for (int idx = 0; idx < 25; idx++) {
                                                if (idx != 12 && idx != 11) {
                                                    ballRecord[idx] = 0;
                                                }
                                            }
                                            shortPassRequested = false;
                                            longPassRequested = false;
                                            scriptRow = -1;
                                            break;
                                        case 1:
                                            // Opcode 1 reads its four bytes unsigned (0..255).
                                            // Opcode 2 below reads signed bytes, so its arguments
                                            // range from -128 to 127.
                                            scriptArgA = scriptData[scriptPos++] & 0xff;
                                            scriptArgB = scriptData[scriptPos++] & 0xff;
                                            scriptArgC = scriptData[scriptPos++] & 0xff;
                                            scriptArgD = scriptData[scriptPos++] & 0xff;
                                            // The stored value is C << D. For example, C = 5 and D
                                            // = 16 store 327680, which is 5 whole units in 16.16
                                            // fixed point.
                                            units[scriptSide][scriptArgA][scriptArgB] = scriptArgC << scriptArgD;
                                            break;
                                        case 2:
                                            scriptArgA = scriptData[scriptPos++];
                                            scriptArgB = scriptData[scriptPos++];
                                            scriptArgC = scriptData[scriptPos++];
                                            ballRecord[scriptArgA] = scriptArgB << scriptArgC;
                                            break;
                                        case 3:
                                            scriptSide = scriptData[scriptPos++];
                                            break;
                                        case 4:
                                            muted = true;
                                            scriptArgA = scriptData[scriptPos++];
                                            // An argument of 255 matches any non-zero key state.
                                            // Any other argument must equal keyBits exactly. On
                                            // a mismatch the position moves back over the opcode
                                            // and its argument, so the same step is read again.
                                            if (keyBits != scriptArgA && ((scriptArgA & 0xff) != 255 || keyBits == 0)) {
                                                scriptPos -= 2;
                                            }
                                            // Only the first waiting step of a level opens the
                                            // message screen. introShown stays set until case 0
                                            // loads the level again.
                                            if (!introShown) {
                                                introShown = true;
                                                menuState = 2;
                                                stateTimer = 50;
                                                MenuScreen.vars[2] = 22;
                                                MenuScreen.vars[3] = levelIndex;
                                                MenuScreen.setScreen(2);
                                            }
                                            break;
                                        case 5:
                                            scriptArgA = scriptData[scriptPos++];
                                            gainPossession(units[scriptSide][scriptArgA], scriptSide);
                                            break;
                                        case 6:
                                            {
                                                scriptArgA = scriptData[scriptPos++];
                                                scriptArgB = scriptData[scriptPos++];
                                                int owner = ballRecord[18];
                                                // Owner codes pack slot << 1 | side. Slot 7 on side
                                                // 1 gives 15, and the code is read back with & 1 for
                                                // the side and >> 1 for the slot.
                                                units[owner & 1][owner >> 1][28] = scriptArgA << 1 | scriptSide;
                                                copyValues(units[owner & 1][owner >> 1], ballRecord, 0, 2);
                                                if (scriptArgB == 0) {
                                                    shortPassRequested = true;
                                                    break;
                                                }
                                                if (scriptArgB == 1) {
                                                    longPassRequested = true;
                                                }
                                                break;
                                            }
                                        case 7:
                                            {
                                                int matched = 0;
                                                muted = true;
                                                if ((scriptArgA = scriptData[scriptPos++]) == 5 && (keyBits & 0xf) != 0) {
                                                    matched = 1;
                                                }
                                                if (scriptArgA == 6 && (keyBits & 0x80) != 0) {
                                                    matched = 1;
                                                }
                                                if (scriptArgA == 0 || scriptArgA == 1) {
                                                    // This mirrors the live charge rules: holding 0x10
                                                    // adds 20 per tick, and on release a charge below 50
                                                    // takes condition 0 and 50 or more takes condition
                                                    // 1. A charge that falls on the other side of 50 is
                                                    // discarded.
                                                    if ((keyBits & 0x10) != 0 && passCharge > 50) {
                                                        keyBits &= ~0x10;
                                                    }
                                                    if ((keyBits & 0x10) != 0 && passCharge != 100) {
                                                        if ((passCharge += 20) > 100) {
                                                            passCharge = 100;
                                                        }
                                                    } else if (passCharge != 0) {
                                                        if (scriptArgA == 0) {
                                                            if (passCharge < 50) {
                                                                matched = 1;
                                                            } else {
                                                                passCharge = 0;
                                                            }
                                                        } else if (scriptArgA == 1) {
                                                            if (passCharge >= 50) {
                                                                matched = 1;
                                                            } else {
                                                                passCharge = 0;
                                                            }
                                                        }
                                                    }
                                                }
                                                if (scriptArgA == 2 || scriptArgA == 3) {
                                                    if ((keyBits & 0x20) != 0 && shotCharge > 50) {
                                                        keyBits &= ~0x20;
                                                    }
                                                    if ((keyBits & 0x20) != 0 && shotCharge != 100) {
                                                        if ((shotCharge += 20) > 100) {
                                                            shotCharge = 100;
                                                        }
                                                    } else if (shotCharge != 0) {
                                                        if (scriptArgA == 2) {
                                                            if (shotCharge < 50) {
                                                                matched = 1;
                                                            } else {
                                                                shotCharge = 0;
                                                            }
                                                        } else if (scriptArgA == 3) {
                                                            if (shotCharge >= 50) {
                                                                matched = 1;
                                                            } else {
                                                                shotCharge = 0;
                                                            }
                                                        }
                                                    }
                                                }
                                                if (scriptArgA == 4 && (keyBits & 0x20) != 0) {
                                                    matched = 1;
                                                }
                                                // If no condition matched, the position moves back
                                                // over opcode 7 and its argument, and the loop ends.
                                                // The step is tried again on the next tick that has
                                                // run out its delay.
                                                if (matched == 0) {
                                                    scriptPos -= 2;
                                                    if (!introShown) {
                                                        introShown = true;
                                                        menuState = 2;
                                                        stateTimer = 50;
                                                        MenuScreen.vars[2] = 22;
                                                        MenuScreen.vars[3] = levelIndex;
                                                        MenuScreen.setScreen(2);
                                                    }
                                                    break scriptLoop;
                                                }
                                                break;
                                            }
                                        case 8:
                                            {
                                                scriptArgA = scriptData[scriptPos++];
                                                scriptArgB = scriptData[scriptPos++];
                                                int owner = ballRecord[18];
                                                units[owner & 1][owner >> 1][28] = scriptArgA << 1 | scriptSide;
                                                copyValues(units[owner & 1][owner >> 1], ballRecord, 0, 2);
                                                shotRequested = true;
                                                shotPower = shotCharge;
                                                break;
                                            }
                                        case 9:
                                            if ((scriptArgA = scriptData[scriptPos++]) == 1) {
                                                needsRedraw = true;
                                                break;
                                            }
                                            needsRedraw = false;
                                            menuState = 2;
                                            stateTimer = 50;
                                            MenuScreen.vars[2] = 22;
                                            MenuScreen.vars[3] = levelIndex;
                                            MenuScreen.setScreen(2);
                                            break;
                                        case 10:
                                            scriptArgA = scriptData[scriptPos++];
                                            applyAction(units[scriptSide][scriptArgA], scriptSide, 0, 0, 97);
                                            break;
                                        case 11:
                                            scriptArgA = scriptData[scriptPos++];
                                            if ((scriptArgB = scriptData[scriptPos++]) == 0) {
                                                shortPassTarget = units[scriptSide][scriptArgA];
                                                break;
                                            }
                                            if (scriptArgB == 1) {
                                                longPassTarget = units[scriptSide][scriptArgA];
                                            }
                                            break;
                                        case 12:
                                            scriptArgA = scriptData[scriptPos++];
                                            applyAction(units[scriptSide][scriptArgA], scriptSide, 0, 0, 90);
                                            break;
                                        case 13:
                                            scriptRow = scriptArgA = scriptData[scriptPos++];
                                            break;
                                        case 15:
                                            scriptArgA = scriptData[scriptPos++];
                                            scriptArgB = scriptData[scriptPos++];
                                            // The delay in ticks is A << B. For example, A = 3 and
                                            // B = 2 wait 12 ticks.
                                            scriptDelay = scriptArgA << scriptArgB;
                                            break;
                                        case 16:
                                            // end of the script
                                            menuState = 5;
                                            break scriptLoop;
                                        default:
                                            break;
                                    }
                                } while (scriptDelay <= 0);
                            }
                            cameraTarget = ballRecord;
                            if (needsRedraw) {
                                if (scriptRow >= 0) {
                                    steerPlayer(units[scriptSide][scriptRow], keyBits & 0xf);
                                }
                                for (int side = 0; side < 2; side++) {
                                    for (int slot = 0; slot < 11; slot++) {
                                        int[] player = units[side][slot];
                                        // The shift by 8 and then by 16 leaves the squared
                                        // distance in whole units. Ten units apart is 655360; that
                                        // gives 2560 after the first shift and 100 after squaring
                                        // and shifting by 16.
                                        int dx = ballRecord[0] - player[0] >> 8;
                                        int dy = ballRecord[1] - player[1] >> 8;
                                        player[29] = GameUtils.atan2Angle(dx, dy) & 0xff;
                                        player[30] = GameUtils.isqrt(dx * dx + dy * dy >> 16);
                                        moveUnit(player, side);
                                        if (player[0] < 0) {
                                            player[0] = 0;
                                        }
                                        // Positions are 16.16 fixed point. 6291456 is 96 << 16 and
                                        // 10485760 is 160 << 16, so players are kept within 96 by
                                        // 160 whole units.
                                        if (player[0] > 6291456) {
                                            player[0] = 6291456;
                                        }
                                        if (player[1] < 0) {
                                            player[1] = 0;
                                        }
                                        if (player[1] > 10485760) {
                                            player[1] = 10485760;
                                        }
                                        // The grid code reuses the owner packing, slot << 1 |
                                        // side.
                                        addToGrid(player, slot << 1 | side);
                                        boolean busy = updatePlayer(player, side);
                                        if ((player[10] & 0x400) != 0 && !busy && slot != 0) {
                                            gainPossession(player, side);
                                        }
                                        // Bit 0x400 in field 10 is consumed within the same tick.
                                        // It is cleared on the player and on both frameTable
                                        // entries, so it never carries over to the next tick.
                                        player[10] &= ~0x400;
                                        frameTable[side][0][10] &= ~0x400;
                                        frameTable[side][1][10] &= ~0x400;
                                        if (!muted) {
                                            // Action 28 with field 42 at zero moves on to 31. This
                                            // only happens on ticks when no waiting opcode ran.
                                            if (player[23] == 28 && player[42] == 0) {
                                                player[23] = 31;
                                            }
                                            updateState(player);
                                        }
                                    }
                                }
                                updateBall();
                                resolveCollisions();
                                return;
                            }
                            break;
                        }
                    case 4:
                        if (--stateTimer < 0) {
                            exitCode = 4;
                            bonusTicks = -1;
                            setState(3);
                            return;
                        }
                        break;
                    case 5:
                        {
                            int previousLevel = levelIndex;
                            scriptPos = 0;
                            levelIndex++;
                            // Levels form two runs, 0 to 5 and 6 to 10. Stepping from 5 to 6, or
                            // past 10, ends the run instead of loading the next script.
                            if (previousLevel < 6 && levelIndex > 5 || levelIndex > 10) {
                                menuState = 4;
                                stateTimer = 30;
                                return;
                            }
                            menuState = 0;
                            stateTimer = 0;
                            break;
                        }
                    default:
                        break;
                }
            }
            return;
        }
        if (checkHide == hashString(lookupKeys[5]) - hashSalt) {
            if (colorEnabled) {
                int count = 0;
                int idx = 0;
                while (count < 64) {
                    // The speed is 1 to 4. Field 3 of each four-int entry cycles through 0..5; the
                    // loop covers 64 entries, 256 ints.
                    int speed = (GameUtils.nextRandom() & 3) + 1;
                    crowdData[idx + 3] = (crowdData[idx + 3] + speed) % 6;
                    crowdData[idx + 1] += speed;
                    crowdData[idx]++;
                    count++;
                    idx += 4;
                }
            }
            // After 45 ticks the fade drops by 160 per tick. Animation stops once it reaches 0.
            if (++replayTimer > 45 && (confettiLevel -= 160) <= 0) {
                confettiLevel = 0;
                colorEnabled = false;
            }
        }
        if (checkE == hashString(lookupKeys[14]) - hashSalt && hideHud) {
            if (anim == 0) {
                animTick++;
            }
            if (--duration == 0) {
                showEventMessage(false, -1);
            }
        }
        boolean clockRunning = false;
        if (checkKey == hashString(lookupKeys[16]) - hashSalt) {
            steerRepeatDelay--;
            if (checkE == hashString(lookupKeys[14]) - hashSalt) {
                keepShortTarget = false;
                keepLongTarget = false;
                boolean rightToLeft = false;
                // rightToLeft is true when exactly one of two things holds: phase is 2 or 4, or
                // mirrored is set. It works like an exclusive or, so mirroring a phase that
                // already plays right to left flips it back.
                if ((phase == 2 || phase == 4) && !teamsSwapped || phase != 2 && phase != 4 && teamsSwapped) {
                    rightToLeft = true;
                }
                if (keyBits != 0) {
                    keyHistory[historyHead] = keyBits;
                    // keyHistory is a 64-entry ring; the mask wraps the head from 63 to 0. Only
                    // the entry at historyTail is acted on, and the tail then jumps to the head,
                    // so older presses are dropped rather than queued.
                    historyHead = historyHead + 1 & 0x3f;
                    if (historyTail != historyHead) {
                        int ptr = historyTail;
                        if (actionFlags == 2) {
                            advanceLineupShow();
                            keyBits = 0;
                        } else if ((actionFlags & 0x13) == 0 && scores[activeTeam][0] == 1
                                && ((ballRecord[10] & 0x460) != 0
                                        || units[ballRecord[18] & 1][ballRecord[18] >> 1][25] == 90)) {
                            switch (keyHistory[ptr]) {
                                case 1:
                                case 2:
                                case 4:
                                case 5:
                                case 6:
                                case 8:
                                case 9:
                                case 10:
                                    if (controlledPlayer != null && (controlledPlayer[25] == 10 || controlledPlayer[25] == 91 || controlledPlayer[25] == 90)) {
                                        int dir;
                                        if (rightToLeft) {
                                            dir = dirTableAlt[keyHistory[ptr]];
                                        } else {
                                            dir = dirTable[keyHistory[ptr]];
                                        }
                                        // Each direction index covers 32 angle steps of a 256-step
                                        // turn. Index 3 gives 96, and the & 0xff keeps the result
                                        // in 0..255.
                                        ballRecord[19] = controlledPlayer[16] = dir << 5 & 0xff;
                                    }
                                    historyTail = historyHead;
                                    break;
                                case 16:
                                    if (controlledPlayer != null && (controlledPlayer[25] == 10 || controlledPlayer[25] == 91 || controlledPlayer[25] == 90)) {
                                        if (shotCharge != 0) {
                                            shotCharge = 0;
                                        }
                                        if ((passCharge += 20) > 100) {
                                            passCharge = 100;
                                        }
                                    }
                                    break;
                                case 32:
                                    if (controlledPlayer != null && (controlledPlayer[25] == 10 || controlledPlayer[25] == 91 || controlledPlayer[25] == 90)) {
                                        if (passCharge != 0) {
                                            passCharge = 0;
                                        }
                                        if ((shotCharge += 20) > 100) {
                                            shotCharge = 100;
                                        }
                                        controlledPlayer[16] = controlledPlayer[20];
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        historyTail = historyHead;
                    }
                }
                switchCooldown--;
                if (shortPassTarget != null && passCharge > 0) {
                    keepShortTarget = true;
                }
                if (longPassTarget != null && passCharge > 0) {
                    keepLongTarget = true;
                }
                if ((actionFlags & 0xb) != 0) {
                    if ((keyBits & 0x30) != 0) {
                        resetPositions();
                    }
                } else if (actionFlags == 16) {
                    if (keyBits != 0) {
                        cornerPending = true;
                    }
                } else if ((actionFlags & 0x40) != 0) {
                    if (controlledPlayer != null) {
                        steerPlayer(controlledPlayer, keyBits & 0xf);
                    }
                    if (controlledPlayer != null && controlledPlayer[25] == 9) {
                        // Once the charge passes 50, the held 0x10 bit is dropped, so the next
                        // branch treats it as a release. Starting from 0, the charge runs 20, 40,
                        // 60 and is then used.
                        if ((keyBits & 0x10) != 0 && passCharge > 50) {
                            keyBits &= ~0x10;
                        }
                        if ((keyBits & 0x10) != 0 && passCharge != 100 && !shortPassRequested && !crossRequested && !longPassRequested) {
                            if (shortPassTarget != null) {
                                keepShortTarget = true;
                            }
                            if (longPassTarget != null) {
                                keepLongTarget = true;
                            }
                            if ((passCharge += 20) > 100) {
                                passCharge = 100;
                            }
                        } else if (passCharge != 0) {
                            if (checkKey == hashString(lookupKeys[16]) - hashSalt) {
                                int selection = 0;
                                // A charge under 50 picks shortPassTarget and 50 or more picks
                                // longPassTarget. If longPassTarget is missing or in slot 0, it falls back
                                // to shortPassTarget. Selection 0 discards the charge.
                                if (passCharge < 50) {
                                    if (shortPassTarget != null && shortPassTarget[13] != 0) {
                                        selection = 1;
                                    }
                                } else if (longPassTarget != null && longPassTarget[13] != 0) {
                                    selection = 2;
                                } else if (shortPassTarget != null && shortPassTarget[13] != 0) {
                                    selection = 1;
                                }
                                switch (selection) {
                                    case 0:
                                        passCharge = 0;
                                        break;
                                    case 1:
                                        shortPassRequested = true;
                                        keepShortTarget = true;
                                        // Field 28 stores the chosen receiver as an owner code,
                                        // slot << 1 | side.
                                        controlledPlayer[28] = shortPassTarget[13] << 1 | activeTeam;
                                        break;
                                    case 2:
                                        longPassRequested = true;
                                        keepLongTarget = true;
                                        controlledPlayer[28] = longPassTarget[13] << 1 | activeTeam;
                                        break;
                                    default:
                                        break;
                                }
                                // With assist on at attackZone 0 or 1, crossRequested replaces both pass
                                // choices. This blocks any further charge until crossRequested is
                                // cleared.
                                if (ballInZone && (attackZone == 0 || attackZone == 1)) {
                                    crossRequested = true;
                                    shortPassRequested = false;
                                    longPassRequested = false;
                                }
                            }
                            passCharge = 0;
                        }
                        if ((keyBits & 0x20) != 0 && shotCharge != 100 && !shotRequested) {
                            shotCharge += 20;
                            if (passCharge > 100) {
                                passCharge = 100;
                            }
                        } else if (shotCharge != 0) {
                            // Releasing 0x20 hands the charge to shotPower and sets shotRequested.
                            // While shotRequested stays set, holding 0x20 adds no more.
                            shotRequested = true;
                            shotPower = shotCharge;
                            shotCharge = 0;
                        }
                        if ((keyBits & 0x80) != 0 && controlledPlayer[30] < 3 && controlledPlayer[22] > 1) {
                            // Actions 92 and 90 are chosen by whether field 52 is within 2200 of
                            // 10000. Action 92 is only applied after minute 68, while resetTimer
                            // runs on every such press.
                            if (controlledPlayer[52] + 2200 >= 10000) {
                                if (matchMinute > 68) {
                                    applyAction(controlledPlayer, -1, 0, 0, 92);
                                }
                                resetTimer();
                            } else {
                                applyAction(controlledPlayer, -1, 0, 0, 90);
                            }
                        }
                    } else if (controlledPlayer != null && controlledPlayer[25] == 13) {
                        if ((keyBits & 0x10) != 0) {
                            // switchRequested can only be raised when switchCooldown has run below zero.
                            // switchCooldown is decremented once per tick and reset to 3, so repeated
                            // presses within three ticks are ignored.
                            if (switchCooldown < 0) {
                                switchRequested = true;
                                switchCooldown = 3;
                            }
                            keyBits = 0;
                        }
                        if ((keyBits & 0x20) != 0) {
                            keyBits = 0;
                            if (incidentDelay <= 0 || incidentType == 1) {
                                applyAction(controlledPlayer, 0, 0, 0, 97);
                            }
                        }
                        if ((keyBits & 0x80) != 0) {
                            if (controlledPlayer[52] + 2200 >= 10000) {
                                if (matchMinute > 68) {
                                    applyAction(controlledPlayer, -1, 0, 0, 92);
                                }
                                resetTimer();
                            } else {
                                applyAction(controlledPlayer, -1, 0, 0, 90);
                            }
                        }
                    } else if (activeTeam != 0 && (controlledPlayer == null || controlledPlayer[25] != 90)) {
                        if (switchCooldown < 0) {
                            switchRequested = true;
                            switchCooldown = 3;
                        }
                        keyBits = 0;
                    }
                } else if (actionFlags == 256 && scores[activeTeam][0] == 1) {
                    if (setPieceTaker != null && setPieceTaker[25] == 12) {
                        // From 48 units across (3145728 = 48 << 16), with rightToLeft clear, the
                        // down and right bits are removed. Otherwise up and left are removed, so
                        // steering can only go one way from each side.
                        if (setPieceTaker[0] >= 3145728 && !rightToLeft) {
                            keyBits &= ~2;
                            keyBits &= ~8;
                        } else {
                            keyBits &= ~1;
                            keyBits &= ~4;
                        }
                        steerPlayer(setPieceTaker, keyBits & 0xf);
                        if ((keyBits & 0x10) != 0 && passCharge > 50) {
                            keyBits &= ~0x10;
                        }
                        if ((keyBits & 0x10) != 0 && passCharge != 100 && !shortPassRequested && !crossRequested && !longPassRequested) {
                            if (shortPassTarget != null) {
                                keepShortTarget = true;
                            }
                            if (longPassTarget != null) {
                                keepLongTarget = true;
                            }
                            if ((passCharge += 20) > 100) {
                                passCharge = 100;
                            }
                        } else {
                            if (passCharge != 0) {
                                if (passCharge < 50 && shortPassTarget != null) {
                                    keepShortTarget = true;
                                    shortPassRequested = true;
                                    setPieceTaker[28] = shortPassTarget[13] << 1 | activeTeam;
                                } else if (passCharge >= 50 && longPassTarget != null) {
                                    keepLongTarget = true;
                                    longPassRequested = true;
                                    setPieceTaker[28] = longPassTarget[13] << 1 | activeTeam;
                                }
                            }
                            passCharge = 0;
                        }
                    }
                } else if ((actionFlags & 0x82000) != 0 && scores[activeTeam][0] == 1) {
                    if (setPieceTaker != null && setPieceTaker[25] == 12) {
                        if ((keyBits & 0x10) != 0 && passCharge > 50) {
                            keyBits &= ~0x10;
                        }
                        if ((keyBits & 0x10) != 0 && passCharge != 100 && !shortPassRequested && !crossRequested && !longPassRequested) {
                            if (shortPassTarget != null) {
                                keepShortTarget = true;
                            }
                            if (longPassTarget != null) {
                                keepLongTarget = true;
                            }
                            if ((passCharge += 20) > 100) {
                                passCharge = 100;
                            }
                        } else {
                            if (passCharge != 0) {
                                if (passCharge < 50 && setPieceShortTarget != null) {
                                    shortPassRequested = true;
                                } else if (passCharge >= 50 && setPieceLongTarget != null) {
                                    longPassRequested = true;
                                }
                            }
                            passCharge = 0;
                        }
                    }
                } else if (actionFlags == 2048 && scores[activeTeam][0] == 1) {
                    applyInputFlags();
                    if (setPieceTaker != null && setPieceTaker[25] == 12) {
                        if ((keyBits & 0x10) != 0 && passCharge > 50) {
                            keyBits &= ~0x10;
                        }
                        updatePassCharge();
                    }
                } else if (actionFlags == 65536) {
                    applyInputFlags();
                    if (setPieceTaker != null && setPieceTaker[25] == 12) {
                        if (cameraLocked) {
                            if ((keyBits & 0x10) != 0 && passCharge > 50) {
                                keyBits &= ~0x10;
                            }
                            updatePassCharge();
                        } else if ((keyBits & 0x20) != 0) {
                            keyBits = 0;
                            setPieceTaker[26] = 22;
                            setState(134217728, 32768);
                        }
                    }
                } else if (actionFlags == 33554432 && scores[activeTeam][0] == 1) {
                    if ((keyBits & 4) != 0) {
                        moveLeftRequested = true;
                    }
                    if ((keyBits & 8) != 0) {
                        moveRightRequested = true;
                    }
                    if ((keyBits & 1) != 0) {
                        moveUpRequested = true;
                    }
                    if ((keyBits & 2) != 0) {
                        moveDownRequested = true;
                    }
                    if (setPieceTaker != null && setPieceTaker[25] == 12 && (keyBits & 0x20) != 0) {
                        keyBits = 0;
                        setPieceTaker[26] = 68;
                        setState(134217728, 67108864);
                    }
                } else if (actionFlags == 134217728) {
                    applyInputFlags();
                    if ((keyBits & 0x20) != 0) {
                        keyBits = 0;
                        setState(268435456, followUpState);
                    }
                } else if (actionFlags == 268435456) {
                    if (setPieceTaker != null && setPieceTaker[25] == 12) {
                        if ((keyBits & 0x20) != 0 && shotCharge != 100 && !shotRequested) {
                            shotCharge += 20;
                            if (passCharge > 100) {
                                passCharge = 100;
                            }
                        } else if (shotCharge != 0) {
                            shotRequested = true;
                            shotPower = shotCharge;
                            shotCharge = 0;
                        }
                    }
                } else if (actionFlags == 4194304 && (keyBits & 0x30) != 0) {
                    keyBits = 0;
                }
                // Mask 0xf2d00 covers the states 256, 1024, 2048, 8192, 65536, 131072, 262144 and
                // 524288.
                if ((actionFlags & 0xf2d00) != 0 && setPieceTaker != null
                        && (setPieceTaker[25] == 11 || setPieceTaker[25] == 29 || setPieceTaker[13] == 0 && setPieceTaker[25] == 12) && gameMode != 3
                        && (keyBits & 0x10) != 0) {
                    skipSetupRequested = true;
                }
            }
        }
        if (actionFlags != 16384) {
            cameraTarget = ballRecord;
        } else {
            cameraTarget = savedBallPos;
        }
        for (int side = 0; side < 2; side++) {
            // scores[side][5] only catches up with activeTeam after scores[side][3] has counted
            // past scores[side][4]. Counter 3 is not reset here.
            if (scores[side][5] != activeTeam && ++scores[side][3] > scores[side][4]) {
                scores[side][5] = activeTeam;
            }
        }
        if (actionFlags == 1) {
            if (scores[0][0] == 1) {
                if (teamsSwapped) {
                    cameraPoint[1] = 5046272;
                    cameraPoint[0] = 7274496;
                } else {
                    cameraPoint[1] = 5439488;
                    cameraPoint[0] = -983040;
                }
                cameraTarget = cameraPoint;
                controlledPlayer = units[0][0];
            } else {
                cameraTarget = units[1][0];
                controlledPlayer = units[1][0];
            }
            if (--timer <= 0) {
                setState(2, 0);
            }
            lastKicker = -1;
        } else if (actionFlags == 2) {
            adjustUnitTargets();
            // advanceLineupShow runs on every tick where the remaining timer is a multiple of 25.
            if (timer % 25 == 0) {
                advanceLineupShow();
            }
            (cameraTarget = cameraPoint)[6] = -2;
            if (--timer <= 0) {
                setState(8, 0);
            }
        } else if (actionFlags == 8) {
            adjustUnitTargets();
            if (--timer <= 0) {
                resetPositions();
                if (checkAnim == hashString(lookupKeys[6]) - hashSalt) {
                    for (int side = 0; side < 2; side++) {
                        for (int slot = 1; slot < 11; slot++) {
                            int[] player = units[side][slot];
                            player[0] = player[14];
                            player[1] = player[15];
                            player[27] = 4 - player[43] << 3;
                        }
                    }
                }
                int firstPlaced = 0;
                for (int slot = 10; slot > 0; slot--) {
                    if (units[activeTeam][slot][51] < 2 && (units[activeTeam][slot][10] & 0x1000000) == 0) {
                        // Counting down from slot 10, the first player with field 51 below 2 and
                        // bit 0x1000000 clear goes to (47, 80) units; 3080192 is 47 << 16 and
                        // 5242880 is 80 << 16. The next such player goes to (53, 80).
                        applyAction(units[activeTeam][slot], activeTeam, 3080192, 5242880, 5);
                        firstPlaced = slot;
                        units[activeTeam][slot][0] = 3080192;
                        units[activeTeam][slot][1] = 5242880;
                        break;
                    }
                }
                for (int slot = 10; slot > 0; slot--) {
                    if (units[activeTeam][slot][51] < 2 && slot != firstPlaced && (units[activeTeam][slot][10] & 0x1000000) == 0) {
                        applyAction(units[activeTeam][slot], activeTeam, 3473408, 5242880, 6);
                        units[activeTeam][slot][0] = 3473408;
                        units[activeTeam][slot][1] = 5242880;
                        break;
                    }
                }
                setState(16, 0);
                colorEnabled = false;
                redrawNeeded = true;
            }
        } else if (actionFlags == 16) {
            adjustUnitTargets();
            // A side whose scores[..][0] is 0 starts when the timer runs out. A side with 1 also
            // needs readyPressed. Both clauses decrement the timer, but only one runs, because the
            // score flag selects which.
            if (scores[activeTeam][0] == 0 && --timer <= 0 || scores[activeTeam][0] == 1 && --timer <= 0 && cornerPending) {
                SoundManager.playEffect(0);
                setState(64, 0);
                int firstFound = 0;
                for (int slot = 10; slot > 0; slot--) {
                    if (units[activeTeam][slot][51] < 2 && (units[activeTeam][slot][10] & 0x1000000) == 0) {
                        applyAction(units[activeTeam][slot], activeTeam, 0, 0, 0);
                        firstFound = slot;
                        break;
                    }
                }
                for (int slot = 10; slot > 0; slot--) {
                    if (units[activeTeam][slot][51] < 2 && slot != firstFound && (units[activeTeam][slot][10] & 0x1000000) == 0) {
                        passBall(ballRecord, units[activeTeam][slot], 1);
                        applyAction(units[activeTeam][slot], activeTeam, 0, 0, 10);
                        if (scores[activeTeam][0] == 1) {
                            controlledPlayer = units[activeTeam][slot];
                        }
                        break;
                    }
                }
                cornerPending = false;
            }
        } else if (actionFlags == 64) {
            clockRunning = true;
            if ((ballRecord[10] & 0x100) != 0) {
                int ownerCode = ballRecord[18];
                // 5242880 is 80 units, the halfway line in y. The chosen state depends on which
                // half the ball stopped in, compared with the owner side's scores[..][6].
                if (gameMode != 3 && (ballRecord[1] < 5242880 && scores[ownerCode & 1][6] == 0
                        || ballRecord[1] > 5242880 && scores[ownerCode & 1][6] == 1)) {
                    setState(8388608, 0);
                } else {
                    setState(32, 0);
                }
                controlledPlayer = null;
                shortPassTarget = null;
                longPassTarget = null;
            } else {
                scores[activeTeam][9]++;
                int lanePos;
                if (incidentDelay > 0 && incidentType == 4) {
                    if (scores[activeSide][6] == 1) {
                        // lanePos runs from 0 to 160. When scores[side][6] is 1 the limit is
                        // counted from the far end, 160 - limit.
                        lanePos = 160 - offsideLines[activeSide];
                    } else {
                        lanePos = offsideLines[activeSide];
                    }
                } else if (scores[activeTeam][6] == 1) {
                    lanePos = offsideLines[activeTeam ^ 1];
                } else {
                    lanePos = 160 - offsideLines[activeTeam ^ 1];
                }
                if (expectedHashA == hashString(lookupKeys[9]) - hashSalt) {
                    if ((phase == 2 || phase == 4) && !teamsSwapped || phase != 2 && phase != 4 && teamsSwapped) {
                        lanePos = 160 - lanePos;
                    }
                    // This is linear interpolation along lanePos out of 160. With pitchCorners x
                    // values of 10 and 50 and lanePos 80, the frame lands at 10 + 40 * 80 / 160 =
                    // 30.
                    offsideLineEnds[0][0] = pitchCorners[0][0] + (pitchCorners[1][0] - pitchCorners[0][0]) * lanePos / 160;
                    offsideLineEnds[1][0] = pitchCorners[3][0] + (pitchCorners[2][0] - pitchCorners[3][0]) * lanePos / 160;
                    offsideLineEnds[0][1] = pitchCorners[0][1] + (pitchCorners[1][1] - pitchCorners[0][1]) * lanePos / 160;
                    offsideLineEnds[1][1] = pitchCorners[3][1] + (pitchCorners[2][1] - pitchCorners[3][1]) * lanePos / 160;
                }
                // incidentDelay counts down once per tick. When it reaches 0, kick type 4 for the
                // active side is simply cleared, types 2 and 4 otherwise restart play, and type 3
                // moves to state 2097152.
                if (incidentDelay > 0 && --incidentDelay == 0) {
                    if (incidentType == 4 && activeSide == activeTeam) {
                        incidentDelay = 0;
                        incidentType = 0;
                    } else {
                        if (incidentType == 2 || incidentType == 4) {
                            awardSetPiece();
                        }
                        if (incidentType == 3) {
                            pathMode = 2;
                            setState(2097152, 4);
                        }
                    }
                }
                if (checkAnim == hashString(lookupKeys[6]) - hashSalt) {
                    int switchPlayer;
                    if (checkB != hashString(lookupKeys[4]) - hashSalt) {
                        switchPlayer = 0;
                    } else {
                        int humanTeam = 0;
                        if (scores[0][0] == 0) {
                            humanTeam = 1;
                        }
                        if (controlledPlayer != null) {
                            int controlledAction = controlledPlayer[25];
                            if (activeTeam == humanTeam && controlledAction != 0) {
                                switchPlayer = 0;
                            } else if (switchRequested || controlledPlayer[27] > 0 && controlledPlayer[25] != 32) {
                                switchPlayer = 1;
                            } else {
                                int ballAngle = GameUtils.atan2Angle(ballRecord[3], ballRecord[4]);
                                int dist = controlledPlayer[30];
                                int backAngle = controlledPlayer[29] + 128 & 0xff;
                                int angleDiff;
                                // The absolute difference is folded into 0..128, the shorter way
                                // round. Angles 250 and 10 differ by 240, which folds to 16.
                                if ((angleDiff = backAngle - ballAngle) < 0) {
                                    angleDiff = -angleDiff;
                                }
                                if (angleDiff > 128) {
                                    angleDiff = 256 - angleDiff;
                                }
                                // The controlled player is kept while within 25 units and less than
                                // a quarter turn (64) off. It is also kept while within 50 units
                                // facing the way goalkeeper[20] gives (0 or 128), or within 30
                                // units otherwise.
                                if (dist < 25 && angleDiff < 64) {
                                    switchPlayer = 0;
                                } else if (goalkeeper != null) {
                                    int angle = controlledPlayer[29] & 0xff;
                                    if (goalkeeper[20] == 128 && (angle > 192 || angle < 64)
                                            || goalkeeper[20] == 0 && angle <= 192 && angle >= 64) {
                                        if (dist < 50) {
                                            switchPlayer = 0;
                                        } else {
                                            switchPlayer = 1;
                                        }
                                    } else if (dist < 30) {
                                        switchPlayer = 0;
                                    } else {
                                        switchPlayer = 1;
                                    }
                                } else {
                                    switchPlayer = 1;
                                }
                            }
                        } else {
                            switchPlayer = 1;
                        }
                    }
                    if (switchPlayer != 0) {
                        // candidates: {distance, slot}, from the best kind of choice to the fallback
                        int[] bucket1 = {1000, -1};
                        int[] bucket2 = {1000, -1};
                        int[] bucket3 = {1000, -1};
                        int[] bucket4 = {1000, -1};
                        int ballAngle = GameUtils.atan2Angle(ballRecord[3], ballRecord[4]);
                        int humanTeam = 0;
                        if (scores[0][0] == 0) {
                            humanTeam = 1;
                        }
                        // The loop starts at slot 1, so slot 0 is never picked. Field 27 above
                        // zero excludes a player unless action 74 is set. While switchRequested is
                        // set, the controlled player's own slot is also skipped.
                        for (int slot = 1; slot < 11; slot++) {
                            int[] player = units[humanTeam][slot];
                            if ((player[27] <= 0 || player[25] == 74) && player[25] != 38 && player[25] != 37
                                    && (!switchRequested || controlledPlayer == null || slot != controlledPlayer[13])) {
                                int dist;
                                int angle;
                                if ((ballRecord[10] & 0x20) == 0) {
                                    dist = player[30];
                                    angle = player[29] + 128 & 0xff;
                                } else {
                                    // When ball flag 0x20 is set, distance is measured to
                                    // aimPosX[3], aimPosY[3] in whole units instead of to the
                                    // ball.
                                    int dx = (aimPosX[3] << 16) - player[0] >> 16;
                                    int dy = (aimPosY[3] << 16) - player[1] >> 16;
                                    dist = GameUtils.isqrt(dx * dx + dy * dy);
                                    angle = GameUtils.atan2Angle(dx, dy);
                                }
                                int angleDiff;
                                if ((angleDiff = angle - ballAngle) < 0) {
                                    angleDiff = -angleDiff;
                                }
                                if (angleDiff > 128) {
                                    angleDiff = 256 - angleDiff;
                                }
                                if (dist < bucket1[0] && dist < 25 && angleDiff < 64) {
                                    bucket1[0] = dist;
                                    bucket1[1] = slot;
                                } else if (goalkeeper != null) {
                                    int facing = player[29] & 0xff;
                                    if (goalkeeper[20] == 128 && (facing > 192 || facing < 64)
                                            || goalkeeper[20] == 0 && facing <= 192 && facing >= 64) {
                                        if (dist < 50 && dist < bucket2[0]) {
                                            bucket2[0] = dist;
                                            bucket2[1] = slot;
                                        }
                                    } else if (dist < 30 && dist < bucket3[0]) {
                                        bucket3[0] = dist;
                                        bucket3[1] = slot;
                                    }
                                }
                                // Bucket 4 takes the nearest eligible player regardless of the
                                // rules above, so it is the fallback when the others stay empty.
                                if (dist < bucket4[0]) {
                                    bucket4[0] = dist;
                                    bucket4[1] = slot;
                                }
                            }
                        }
                        // The controlled player only changes when humanTeam has scores[..][0] equal
                        // to 1. switchRequested is cleared either way.
                        if (scores[humanTeam][0] == 1) {
                            if (bucket1[1] > 0) {
                                controlledPlayer = units[humanTeam][bucket1[1]];
                            } else if (bucket2[1] > 0) {
                                controlledPlayer = units[humanTeam][bucket2[1]];
                            } else if (bucket3[1] > 0) {
                                controlledPlayer = units[humanTeam][bucket3[1]];
                            } else if (bucket4[1] > 0) {
                                controlledPlayer = units[humanTeam][bucket4[1]];
                            }
                        }
                        switchRequested = false;
                    }
                }
                if (gameMode != 3) {
                    layoutLanes();
                }
                if (checkB2 == hashString(lookupKeys[15]) - hashSalt) {
                    int chaserSlot = -1;
                    // 1073741824 is 2^30, a start value larger than any squared whole-unit
                    // distance on a 96 by 160 field. The -1 check also lets the first candidate
                    // win.
                    int chaserDist = 1073741824;
                    int supportSlot = -1;
                    if (scores[activeTeam ^ 1][0] != 1) {
                        for (int slot = 1; slot < 11; slot++) {
                            int[] player = units[activeTeam ^ 1][slot];
                            int line = player[43];
                            int action = player[25];
                            if (line > 3) {
                                line = 3;
                            }
                            if ((action == 76 || action == 0 || action == 99 || action == 89) && player[43] != 3
                                    && player[43] != 4 && line != 0 && (line == 1 || line == 2)) {
                                int dx = ballRecord[0] - player[18] >> 8;
                                // 655360 is 10 units, so distance is taken to a point 10 units
                                // past the ball in y, measured from fields 18 and 19.
                                int dy = ballRecord[1] + 655360 - player[19] >> 8;
                                if (chaserSlot == -1 || dx * dx + dy * dy < chaserDist) {
                                    chaserDist = dx * dx + dy * dy;
                                    chaserSlot = slot;
                                }
                            }
                        }
                        if (chaserSlot != -1) {
                            for (int slot = 0; slot < 11; slot++) {
                                int[] player = units[activeTeam ^ 1][slot];
                                if (slot == chaserSlot) {
                                    if (player[25] != 99) {
                                        applyAction(player, activeTeam ^ 1, 0, 0, 99);
                                    }
                                } else if (player[25] == 99 && player[49] > 2) {
                                    applyAction(player, activeTeam ^ 1, 0, 0, 0);
                                }
                            }
                            int[] player = units[activeTeam ^ 1][chaserSlot];
                            int line = player[43];
                            int pos = chaserSlot;
                            int below = 1;
                            int above = 1;
                            // These two loops count how far the run of slots sharing the chosen
                            // player's line extends below and above it.
                            for (; units[activeTeam ^ 1][pos - below][43] == line; below++) {}
                            for (; units[activeTeam ^ 1][pos + above][43] == line; above++) {}
                            if (line == 2) {
                                if (below > above) {
                                    int start = pos - below;
                                    if (units[activeTeam ^ 1][start - (above + 1)][43] != line - 1) {
                                        above >>= 1;
                                    }
                                    supportSlot = start - (above + 1);
                                } else {
                                    for (; units[activeTeam ^ 1][pos - 1][43] == line - 1; pos--) {}
                                    if (units[activeTeam ^ 1][pos + (below + 1)][43] != line - 1) {
                                        below >>= 1;
                                    }
                                    supportSlot = pos + (below + 1);
                                }
                            } else if (below > above) {
                                supportSlot = pos - 1;
                            } else {
                                supportSlot = pos + 1;
                            }
                        }
                        if (supportSlot != -1) {
                            for (int slot = 0; slot < 11; slot++) {
                                int[] player = units[activeTeam ^ 1][slot];
                                if (slot == supportSlot) {
                                    if (player[25] != 89) {
                                        applyAction(player, activeTeam ^ 1, 0, 0, 89);
                                    }
                                } else if (player[25] == 89 && player[49] > 2) {
                                    applyAction(player, activeTeam ^ 1, 0, 0, 0);
                                }
                            }
                        }
                    }
                    for (int slot = 1; slot < 11; slot++) {
                        int[] player = units[activeTeam][slot];
                        int[] owner = units[ballRecord[18] & 1][ballRecord[18] >> 1];
                        int line = player[43];
                        int action;
                        // A teammate on the owner's line or further, who has passed the ball in
                        // field 19 while its position sits more than 2 units (131072) behind, is
                        // sent 5 units (327680) past the ball in y.
                        if ((action = player[25]) != 13 && action != 91 && action != 10 && action != 90 && player != owner
                                && line >= owner[43] && ballRecord[18] >> 1 != 0 && player[19] > ballRecord[1]
                                && player[1] < ballRecord[1] - 131072) {
                            if (player[52] + 2200 >= 10000) {
                                if (matchMinute > 68) {
                                    applyAction(player, -1, 0, 0, 92);
                                }
                            } else {
                                applyAction(player, activeTeam, player[0], ballRecord[1] + 327680, 90);
                            }
                        }
                    }
                    int nearest = -1;
                    int nearestDist = 1073741824;
                    int[] owner = units[ballRecord[18] & 1][ballRecord[18] >> 1];
                    // This only applies with the ball between 40 and 120 units in y (2621440 and
                    // 7864320) and outside 32 to 64 units in x (2097152 and 4194304).
                    if (ballRecord[1] > 2621440 && ballRecord[1] < 7864320 && (ballRecord[0] < 2097152 || ballRecord[0] > 4194304)) {
                        for (int slot = 1; slot < 11; slot++) {
                            int[] player;
                            if ((player = units[activeTeam][slot]) != owner) {
                                int line = player[43];
                                int action = player[25];
                                if (line > 3) {
                                    line = 3;
                                }
                                if (action != 9 && action != 90 && action != 13 && line == 1) {
                                    int dx = ballRecord[0] - player[18] >> 8;
                                    int dy = ballRecord[1] + 655360 - player[19] >> 8;
                                    if (nearest == -1 || dx * dx + dy * dy < nearestDist) {
                                        nearestDist = dx * dx + dy * dy;
                                        nearest = slot;
                                    }
                                }
                            }
                        }
                        if (nearest != -1) {
                            for (int slot = 0; slot < 11; slot++) {
                                int[] player = units[activeTeam][slot];
                                if (slot == nearest && player[25] != 90) {
                                    if (activeTeam == 0) {
                                        // The chosen player is held at least 15 units (983040)
                                        // from the ball in y, on the side given by activeTeam.
                                        if (player[1] < ballRecord[1] + 983040) {
                                            applyAction(player, activeTeam, player[0], ballRecord[1] + 983040, 90);
                                        }
                                    } else if (player[1] > ballRecord[1] - 983040) {
                                        applyAction(player, activeTeam, player[0], ballRecord[1] - 983040, 90);
                                    }
                                }
                            }
                        }
                    }
                    // slot offsets within a line, by number of players in that line
                    int[][] lineOrder = {{-1, -1, -1, -1, -1}, {0, -1, -1, -1, -1}, {0, 1, -1, -1, -1}, {1, 0, 2, -1, -1},
                            {1, 2, 0, 3, -1}, {2, 1, 3, 0, 4}};
                    for (int team = 0; team < 2; team++) {
                        int slotIdx = 10;
                        if (autoSwitchEnabled && scores[team][5] == team && activeTeam == team) {
                            for (int lineIdx = formationTable[scores[team][1]][0] + 1 - 1; lineIdx >= 1; lineIdx--) {
                                int lineSize = formationTable[scores[team][1]][lineIdx];
                                if (lineIdx != 4 && lineIdx != 3) {
                                    if (lineIdx == 2) {
                                        int firstSlot = formationTable[scores[team][1]][1] + 1;
                                        int setCount = 0;
                                        int[] maxSet = {3, 0, 5, 2, 2};
                                        // maxSet is indexed by scores[team][2], so that value must
                                        // stay in 0..4.
                                        for (int n = 0; n < lineSize && setCount < maxSet[scores[team][2]]; n++) {
                                            int playerSlot = firstSlot + lineOrder[lineSize][n];
                                            int[] player = units[team][playerSlot];
                                            int action = player[25];
                                            int attack = player[31] + player[32] + player[34] + player[38];
                                            int defence = player[39] + player[33] + player[38] + player[40];
                                            if (player[25] != 74 && player[25] != 73) {
                                                if ((action == 0 || action == 76) && attack >= defence) {
                                                    // Subtraction binds tighter than <<, so this is (22
                                                    // - r) << 16. A remainder of 3 gives 19 units.
                                                    int yDiff = 22 - GameUtils.nextRandom() % 9 << 16;
                                                    applyAction(player, team, 48 - GameUtils.nextRandom() % 25 << 16,
                                                            ballRecord[1] > 5242880 ? 10485760 - yDiff : yDiff, 74);
                                                    setCount++;
                                                }
                                            } else {
                                                setCount++;
                                            }
                                        }
                                    }
                                } else {
                                    for (int n = 0; n < lineSize; n++) {
                                        int[] player = units[team][slotIdx];
                                        int action;
                                        if (((action = player[25]) == 0 || action == 76) && player[51] < 2) {
                                            int x;
                                            int y;
                                            if (player[33] + player[34] > player[31] + player[32]) {
                                                x = 3145728 - GameUtils.nextRandom() % 786432;
                                                y = 18 - GameUtils.nextRandom() % 9 << 16;
                                            } else {
                                                x = 3145728 - GameUtils.nextRandom() % 1638400;
                                                y = 27 - GameUtils.nextRandom() % 9 << 16;
                                            }
                                            applyAction(player, team, x, ballRecord[1] > 5242880 ? 10485760 - y : y, 74);
                                        }
                                        slotIdx--;
                                    }
                                }
                                slotIdx--;
                            }
                        }
                    }
                }
            }
            if ((ballRecord[10] & 0x20) != 0 && (ballRecord[10] & 0x400) == 0) {
                // cameraPoint[3] grows by half the ramp times ballRecord[4] and is capped at 256. The
                // ramp in cameraPoint[6] rises by one per tick to 10.
                cameraPoint[3] = ballRecord[3] + ballRecord[4] * (cameraPoint[6] / 2);
                if (cameraPoint[3] > 256) {
                    cameraPoint[3] = 256;
                }
                cameraPoint[4] = ballRecord[4];
                cameraPoint[6]++;
                if (cameraPoint[6] > 10) {
                    cameraPoint[6] = 10;
                }
                interpolateBezier(cameraPoint, aimPosX, aimPosY, aimPosZ);
                cameraTarget = cameraPoint;
            }
        } else if (actionFlags != 32 && actionFlags != 8388608) {
            if (actionFlags == 16384) {
                controlledPlayer = null;
                // aiEnabled is cleared for the last 20 ticks of this state.
                if (--timer < 20) {
                    aiEnabled = false;
                }
                if (timer <= 0) {
                    pathMode = 2;
                    // Actions 1024 and 8192 go through state 2097152 first, except in mode 2.
                    if (followUpState != 1024 && followUpState != 8192) {
                        if (incidentType == 4) {
                            setState(536870912, followUpState);
                        } else {
                            setState(followUpState, 0);
                        }
                    } else if (gameMode != 2) {
                        setState(2097152, followUpState);
                    } else {
                        setState(followUpState, 0);
                    }
                }
            } else if (actionFlags == 256) {
                if (shortPassTarget != null && shortPassTarget[25] != 36 && shortPassTarget[25] != 1) {
                    applyAction(shortPassTarget, -1, 0, 0, 36);
                }
                if (longPassTarget != null && longPassTarget[25] != 36 && longPassTarget[25] != 1) {
                    applyAction(longPassTarget, -1, 0, 0, 36);
                }
                int passChosen;
                if (checkFive == hashString(lookupKeys[11]) - hashSalt) {
                    if (scores[activeTeam][0] == 0) {
                        if (shortPassRequested || longPassRequested) {
                            passChosen = 1;
                        } else {
                            passChosen = 0;
                        }
                    } else if ((actionFlags & 0x82100) != 0 && (shortPassRequested || longPassRequested)) {
                        passChosen = 1;
                    } else {
                        passChosen = 0;
                    }
                } else {
                    passChosen = 0;
                }
                if (passChosen != 0) {
                    setState(128, 0);
                }
            } else if (actionFlags == 128) {
                // 6225920 is 95 units, so play resumes once the ball x is strictly inside 0 to 95
                // units.
                if (ballRecord[0] > 0 && ballRecord[0] < 6225920) {
                    setState(64, 0);
                }
            } else if (actionFlags == 1024) {
                if (setPieceTaker != null && setPieceTaker[25] == 12) {
                    setState(2048, 0);
                }
            } else if (actionFlags == 131072) {
                if (setPieceTaker != null && setPieceTaker[25] == 12) {
                    setState(65536, 0);
                }
            } else if (actionFlags == 2048) {
                layoutLanes();
                if (scores[activeTeam][0] == 1) {
                    cameraTarget = aimTarget;
                } else {
                    cameraPoint[0] = 3145728;
                    cameraPoint[1] = ballRecord[1];
                    cameraTarget = cameraPoint;
                }
                if (moveLeftRequested) {
                    // Each key moves the ball target 2 units (131072) along both axes at once.
                    // Every key is consumed in the tick it is read.
                    aimTarget[0] -= 131072;
                    aimTarget[1] += 131072;
                    moveLeftRequested = false;
                }
                if (moveRightRequested) {
                    aimTarget[0] += 131072;
                    aimTarget[1] -= 131072;
                    moveRightRequested = false;
                }
                if (moveUpRequested) {
                    aimTarget[0] -= 131072;
                    aimTarget[1] -= 131072;
                    moveUpRequested = false;
                }
                if (moveDownRequested) {
                    aimTarget[0] += 131072;
                    aimTarget[1] += 131072;
                    moveDownRequested = false;
                }
                // The target stays in the end the ball is in: at most 40 units in the low half, at
                // least 120 units in the high half. In x it stays within 20 to 76 units (1310720
                // to 4980736).
                if (ballRecord[1] < 5242880) {
                    if (aimTarget[1] > 2621440) {
                        aimTarget[1] = 2621440;
                    }
                    if (aimTarget[1] < 100) {
                        aimTarget[1] = 100;
                    }
                } else {
                    if (aimTarget[1] > 10485660) {
                        aimTarget[1] = 10485660;
                    }
                    if (aimTarget[1] < 7864320) {
                        aimTarget[1] = 7864320;
                    }
                }
                if (aimTarget[0] < 1310720) {
                    aimTarget[0] = 1310720;
                }
                if (aimTarget[0] > 4980736) {
                    aimTarget[0] = 4980736;
                }
            } else if (actionFlags == 512) {
                if (--timer == 0) {
                    setState(64, 0);
                }
            } else if ((actionFlags & 0x83000) != 0) {
                layoutLanes();
            } else if (actionFlags == 65536) {
                boolean locked = cameraLocked;
                layoutLanes();
                cameraLocked = true;
                if (scores[activeTeam][0] == 1) {
                    cameraTarget = aimTarget;
                } else {
                    cameraPoint[0] = ballRecord[0];
                    cameraPoint[1] = ballRecord[1];
                    cameraTarget = cameraPoint;
                }
                if (moveLeftRequested) {
                    if (scores[activeTeam][6] == 0) {
                        // At the end line, 160 units less 100 raw, left and right adjust the
                        // height in aimTarget[2] by one unit instead of moving y. When the height
                        // drops below 0, y is nudged one raw unit off the line, so the next press
                        // moves along y again.
                        if (aimTarget[1] >= 10485660) {
                            aimTarget[2] += 65536;
                        } else {
                            aimTarget[1] += 131072;
                        }
                    } else if (aimTarget[1] <= 100) {
                        aimTarget[2] -= 65536;
                        if (aimTarget[2] < 0) {
                            aimTarget[1] = 101;
                        }
                    } else {
                        aimTarget[1] += 131072;
                    }
                    moveLeftRequested = false;
                }
                if (moveRightRequested) {
                    if (scores[activeTeam][6] == 0) {
                        if (aimTarget[1] >= 10485660) {
                            aimTarget[2] -= 65536;
                            if (aimTarget[2] < 0) {
                                aimTarget[1] = 10485659;
                            }
                        } else {
                            aimTarget[1] -= 131072;
                        }
                    } else if (aimTarget[1] <= 100) {
                        aimTarget[2] += 65536;
                    } else {
                        aimTarget[1] -= 131072;
                    }
                    moveRightRequested = false;
                }
                if (moveUpRequested) {
                    aimTarget[0] -= 131072;
                    moveUpRequested = false;
                }
                if (moveDownRequested) {
                    aimTarget[0] += 131072;
                    moveDownRequested = false;
                }
                // The target is kept within 50 units (3276800) of the ball in y, and inside the
                // field limits that apply for the side.
                if (scores[activeTeam][6] == 1) {
                    if (aimTarget[1] > ballRecord[1] + 3276800) {
                        aimTarget[1] = ballRecord[1] + 3276800;
                    }
                    if (aimTarget[1] > 10485760) {
                        aimTarget[1] = 10485760;
                    }
                    if (aimTarget[1] < ballRecord[1] - 3276800) {
                        aimTarget[1] = ballRecord[1] - 3276800;
                    }
                    if (aimTarget[1] < 100) {
                        aimTarget[1] = 100;
                    }
                } else {
                    if (aimTarget[1] > ballRecord[1] + 3276800) {
                        aimTarget[1] = ballRecord[1] + 3276800;
                    }
                    if (aimTarget[1] < ballRecord[1] - 3276800) {
                        aimTarget[1] = ballRecord[1] - 3276800;
                    }
                    // For this side the lower bound is 0 rather than 100.
                    if (aimTarget[1] < 0) {
                        aimTarget[1] = 0;
                    }
                    if (aimTarget[1] > 10485660) {
                        aimTarget[1] = 10485660;
                    }
                }
                // While the height is above zero, x is held between 40.5 and 55.5 units (2654208
                // and 3637248).
                if (aimTarget[2] > 0) {
                    if (aimTarget[0] < 2654208) {
                        aimTarget[0] = 2654208;
                    }
                    if (aimTarget[0] > 3637248) {
                        aimTarget[0] = 3637248;
                    }
                } else {
                    if (aimTarget[0] < 0) {
                        aimTarget[0] = 0;
                    }
                    if (aimTarget[0] > 6291456) {
                        aimTarget[0] = 6291456;
                    }
                }
                if (aimTarget[2] < 0) {
                    aimTarget[2] = 0;
                }
                // The height is clamped to 0..10 units (655360).
                if (aimTarget[2] > 655360) {
                    aimTarget[2] = 655360;
                }
                if (aimTarget[2] > 0) {
                    cameraLocked = false;
                }
                // tickerX[0] is set only on the tick the lock state changes.
                if (cameraLocked != locked) {
                    tickerX[0] = 176;
                }
            } else if (actionFlags == 33554432) {
                clockRunning = false;
                if (gameMode != 3) {
                    layoutLanes();
                }
                if (scores[activeTeam][0] == 1) {
                    cameraTarget = aimTarget;
                } else {
                    cameraPoint[0] = 3145728;
                    cameraPoint[1] = ballRecord[1];
                    cameraTarget = cameraPoint;
                }
                if (moveLeftRequested) {
                    if (scores[activeTeam][6] == 0) {
                        aimTarget[2] += 65536;
                    } else {
                        aimTarget[2] -= 65536;
                    }
                    moveLeftRequested = false;
                }
                if (moveRightRequested) {
                    if (scores[activeTeam][6] == 0) {
                        aimTarget[2] -= 65536;
                    } else {
                        aimTarget[2] += 65536;
                    }
                    moveRightRequested = false;
                }
                if (moveUpRequested) {
                    aimTarget[0] -= 131072;
                    moveUpRequested = false;
                }
                if (moveDownRequested) {
                    aimTarget[0] += 131072;
                    moveDownRequested = false;
                }
                if (ballRecord[1] < 5242880) {
                    // In this state y is pinned to the end line of the half the ball is in, 100
                    // raw units in from either end.
                    aimTarget[1] = 100;
                } else {
                    aimTarget[1] = 10485660;
                }
                if (aimTarget[2] >= 0) {
                    if (aimTarget[0] < 2654208) {
                        aimTarget[0] = 2654208;
                    }
                    if (aimTarget[0] > 3637248) {
                        aimTarget[0] = 3637248;
                    }
                }
                if (aimTarget[2] < 0) {
                    aimTarget[2] = 0;
                }
                if (aimTarget[2] > 655360) {
                    aimTarget[2] = 655360;
                }
            } else if (actionFlags != 32768) {
                if (actionFlags == 1048576) {
                    cameraTarget = cameraPoint;
                    if (--timer <= 0) {
                        if (gameMode == 3) {
                            // a match's shoot-out (phase 3 or 5) ends the match; the practice one has phase 0
                            if (phase > 0) {
                                addMatchRow();
                            }
                            exitCode = 4;
                            bonusTicks = -1;
                            setState(3);
                        } else if (altRecordCount > 0) {
                            setState(4194304, -1);
                        } else {
                            setState(14);
                        }
                    }
                } else {
                    if (actionFlags == 2097152) {
                        return;
                    }
                    if (actionFlags == 4194304) {
                        return;
                    }
                    if (actionFlags == 1073741824) {
                        cameraTarget = cameraPoint;
                        if (--timer <= 0) {
                            setState(1, -1);
                        }
                        return;
                    }
                    if (actionFlags == 16777216) {
                        if (setPieceTaker != null && setPieceTaker[25] == 12) {
                            setState(33554432, 0);
                        }
                    } else if (actionFlags == 134217728) {
                        // Only one key is used per tick, in priority left, right, up, down. Both
                        // values move in steps of 5 within 0..100.
                        if (moveLeftRequested) {
                            moveLeftRequested = false;
                            if ((aimAdjustZ -= 5) < 0) {
                                aimAdjustZ = 0;
                            }
                        } else if (moveRightRequested) {
                            moveRightRequested = false;
                            if ((aimAdjustZ += 5) > 100) {
                                aimAdjustZ = 100;
                            }
                        } else if (moveUpRequested) {
                            moveUpRequested = false;
                            if ((aimAdjustX -= 5) < 0) {
                                aimAdjustX = 0;
                            }
                        } else if (moveDownRequested) {
                            moveDownRequested = false;
                            if ((aimAdjustX += 5) > 100) {
                                aimAdjustX = 100;
                            }
                        }
                    } else if (actionFlags == 4 && --timer <= 0) {
                        awardSetPiece();
                    }
                }
            }
        } else {
            // Below 70 ticks the camera follows the ball owner. When the owner code names slot 0,
            // it follows lastKicker instead.
            if (--timer < 70) {
                aiEnabled = false;
                int slot = ballRecord[18] >> 1;
                int side = ballRecord[18] & 1;
                if (slot == 0) {
                    side = lastKicker & 1;
                    slot = lastKicker >> 1;
                }
                cameraTarget = units[side][slot];
            }
            if (timer == 50) {
                int owner = ballRecord[18];
                int[] player = units[owner & 1][owner >> 1];
                int team;
                // The team credited depends on which half the ball is in, flipped by scores[0][6].
                // If the owner is on the other side, action 87 is applied.
                if (ballRecord[1] < 5242880) {
                    team = scores[0][6] == 0 ? 0 : 1;
                } else {
                    team = scores[0][6] == 1 ? 0 : 1;
                }
                if ((owner & 1) != team) {
                    applyAction(player, owner & 1, 0, 0, 87);
                    if ((owner & 1) == 0) {
                        byte tile = lineupSlots[owner & 1][owner >> 1];
                        // Only the low 8 bits of the saved entry are counted up; the upper bits
                        // are kept as they are.
                        int cnt = MenuScreen.attr[20 + tile] & 0xff;
                        cnt++;
                        MenuScreen.attr[20 + tile] &= ~0xff;
                        MenuScreen.attr[20 + tile] |= cnt;
                    }
                }
            }
            if (timer <= 0) {
                if (gameMode == 1) {
                    // In mode 1 the next team depends on whether the ball y was below 48 units
                    // (3145728 is 48 << 16).
                    activeTeam = ballRecord[1] < 3145728 ? 0 : 1;
                } else if (gameMode == 2) {
                    activeTeam = 0;
                }
                // The ball restarts at (48, 80) units, the centre of the 96 by 160 field.
                ballRecord[0] = 3145728;
                ballRecord[1] = 5242880;
                commandTeam(0, 1);
                commandTeam(1, 1);
                if (activeTeam == 0) {
                    pathMode = 0;
                } else {
                    pathMode = 1;
                }
                if (gameMode != 2) {
                    setState(2097152, 8);
                } else {
                    setState(8, 0);
                }
            }
        }
        if (gameMode == 4 && cooldown > 0 && --cooldown == 0 && checksumTeams == hashString(lookupKeys[2]) - hashSalt) {
            controlledPlayer = null;
            activeTeam = 0;
            // The restart point is 48 units in x and 121 units in y (7929856), each offset by a
            // random whole-unit amount.
            incidentX = 3145728 + (GameUtils.nextRandom() % 38 << 16);
            incidentY = 7929856 + (GameUtils.nextRandom() % 10 << 16);
            controlledPlayer = null;
            ballRecord[0] = incidentX;
            ballRecord[1] = incidentY;
            resetSpeedVector(ballRecord);
            scores[0][5] = activeTeam;
            scores[1][5] = activeTeam;
            // The state pair is set both before and after formation setup, so the lanes and
            // opponents are laid out under the same states that stay in force.
            setState(131072, 0);
            setState(65536, 0);
            setupFormations();
            layoutLanes();
            commandTeam(0, 5);
            commandTeam(1, 5);
            setState(131072, 0);
            setState(65536, 0);
            for (int side = 0; side < 2; side++) {
                for (int slot = 0; slot < 11; slot++) {
                    int[] player;
                    if ((player = units[side][slot])[25] == 73) {
                        player[0] = player[14];
                        player[1] = player[15];
                    }
                }
            }
        }
        if (gameMode == 3 && cooldown > 0 && --cooldown == 0 && checkState1 == hashString(lookupKeys[1]) - hashSalt) {
            // Before ten rounds, play ends once a side leads by more than the other can still
            // score. For example, after the increment shootoutKicks 6 gives side 1 five minus three,
            // two left, so a 4 to 1 score ends it. From ten on, it ends after any even count with
            // unequal scores.
            if (++shootoutKicks >= 10 && (shootoutKicks & 1) == 0 && scores[0][8] != scores[1][8]
                    || shootoutKicks < 10 && (scores[0][8] > scores[1][8] + (5 - shootoutKicks / 2)
                            || scores[1][8] > scores[0][8] + (5 - (shootoutKicks + 1) / 2))) {
                setState(1048576, 0);
                redrawNeeded = true;
            } else {
                ballRecord[0] = 3145728;
                // The ball is placed 27 raw units short of the 160-unit end line.
                ballRecord[1] = 10485733;
                setUpShootoutKick();
            }
        }
        if (gameMode == 4 || gameMode == 2 || gameMode == 3) {
            clockRunning = false;
        }
        if (clockRunning) {
            int elapsed;
            // For example, at 20 ticks per second, 2400 elapsed ticks give minute 2, second 0.
            matchMinute = (elapsed = (int) currentTime() - clockBase) / msPerSecond / 60;
            matchSecond = elapsed / msPerSecond % 60;
            // The clock can only end a period while team 0 has the ball y at or below 120 units,
            // or team 1 at or above 40.
            active = (activeTeam != 0 || (ballRecord[1] >> 16) - 120 <= 0)
                    && (activeTeam != 1 || (ballRecord[1] >> 16) - 40 >= 0);
            // Five minutes past each period's end (50, 95, 20 or 35), the ball position no longer
            // matters. Ball flag 0x40 still blocks the end.
            if (matchMinute >= 50 && phase == 1 || matchMinute >= 95 && phase == 2 || matchMinute >= 20 && phase == 3
                    || matchMinute >= 35 && phase == 4) {
                active = true;
            }
            if ((ballRecord[10] & 0x40) != 0) {
                active = false;
            }
            // Periods end at minute 45, 90, 15 or 30 for phases 1 to 4.
            if (active && (matchMinute >= 45 && phase == 1 || matchMinute >= 90 && phase == 2
                    || matchMinute >= 15 && phase == 3 || matchMinute >= 30 && phase == 4)) {
                setState(1048576, 0);
            }
        }
        // Any exception here skips the rest of the player loop for this tick, but updateBall and
        // resolveCollisions below still run.
        try {
            if (checkFive == hashString(lookupKeys[11]) - hashSalt) {
                // Last tick's limits are copied out before the reset to 160, so offsideLines always
                // holds the values from the previous full pass.
                offsideLines[0] = scores[0][7];
                offsideLines[1] = scores[1][7];
                for (int side = 0; side < 2; side++) {
                    scores[side][7] = 160;
                    for (int slot = 0; slot < 11; slot++) {
                        int[] player = units[side][slot];
                        if ((gameMode != 2 || side != 1 || slot <= 0)
                                && (player[51] != 2 || player[25] == 80 || player[25] == 86)) {
                            if (slot != 0) {
                                // scores[side][7] ends as the smallest y in whole units among
                                // outfield players, measured from the other end when
                                // scores[side][6] is 1.
                                if (scores[side][6] == 0 && player[1] >> 16 < scores[side][7]) {
                                    scores[side][7] = player[1] >> 16;
                                } else if (scores[side][6] == 1 && 160 - (player[1] >> 16) < scores[side][7]) {
                                    scores[side][7] = 160 - (player[1] >> 16);
                                }
                            }
                            boolean playerBusy = false;
                            if (player[25] != 90) {
                                if (player[52] >= 150) {
                                    // Field 52 drops by 150 scaled by field 40 percent each tick,
                                    // except in action 90. Field 40 at 80 takes 120 per tick, and
                                    // below 150 the field is set to 0.
                                    player[52] -= 150 * player[40] / 100;
                                } else {
                                    player[52] = 0;
                                }
                            }
                            int action;
                            // The controlled player of a side with scores[..][0] set is forced into
                            // action 13 unless it is already in one of the listed actions. States
                            // 1, 2, 8 and 16 are excluded.
                            if ((actionFlags & 0x1b) == 0 && player == controlledPlayer && scores[side][0] == 1
                                    && (side != activeTeam || (ballRecord[10] & 0xa0) == 0)
                                    && (action = player[25]) != 13 && action != 14 && action != 69 && action != 71
                                    && action != 70 && action != 77 && action != 82 && action != 102 && action != 93
                                    && action != 94 && action != 101 && action != 98 && action != 83 && action != 86
                                    && action != 90 && action != 91 && action != 10) {
                                applyAction(player, side, 0, 0, 13);
                            }
                            int dx = ballRecord[0] - player[0] >> 8;
                            int dy = ballRecord[1] - player[1] >> 8;
                            player[29] = GameUtils.atan2Angle(dx, dy) & 0xff;
                            player[30] = GameUtils.isqrt(dx * dx + dy * dy >> 16);
                            if ((player[16] & 0xff) != (player[17] & 0xff) && player[25] != 9 && player[25] != 10
                                    && player[25] != 90 && player[25] != 91) {
                                // turn towards the wanted heading by at most the turn rate
                                int rot;
                                // Fields 16 and 17 are headings in 256 steps per turn. A gap over
                                // half a turn reverses the direction so the turn takes the short
                                // way round: from 240 to 10 it turns up through 0.
                                int rotDir = (rot = player[16] - player[17]) > 0 ? 1 : -1;
                                if (rot < -128 || rot > 128) {
                                    rotDir = -rotDir;
                                }
                                // The step per tick is field 45, plus 32 while field 6 is below
                                // 128. A turn of more than 50 that cannot finish this tick also
                                // lowers field 6 by 12, down to 64.
                                int rotMax = player[45];
                                if (player[6] < 128) {
                                    rotMax += 32;
                                }
                                if (rot < 0) {
                                    rot = -rot;
                                }
                                if (rot > 128) {
                                    rot = 256 - rot;
                                }
                                if (rot < rotMax) {
                                    rotMax = rot;
                                } else if (rot > 50) {
                                    player[6] -= 12;
                                    if (player[6] < 64) {
                                        player[6] = 64;
                                    }
                                }
                                player[17] += rotDir * rotMax;
                                player[17] &= 0xff;
                            }
                            moveUnit(player, side);
                            // Players in these actions are neither clamped to the field nor placed
                            // on the grid. Actions 23 and 18 only skip the clamp.
                            if (player[25] != 3 && player[25] != 11 && player[25] != 12 && player[25] != 86
                                    && player[25] != 23 && player[25] != 29 && player[25] != 30) {
                                if (player[25] != 23 && player[25] != 18) {
                                    if (player[0] < 0) {
                                        player[0] = 0;
                                    }
                                    if (player[0] > 6291456) {
                                        player[0] = 6291456;
                                    }
                                    if (player[1] < 0) {
                                        player[1] = 0;
                                    }
                                    if (player[1] > 10485760) {
                                        player[1] = 10485760;
                                    }
                                }
                                if ((player[10] & 0x800) == 0) {
                                    addToGrid(player, slot << 1 | side);
                                }
                                if (slot == 0 && player[25] != 39 && player[25] != 40 && player[25] != 41
                                        && player[25] != 42 && player[25] != 43 && player[25] != 44 && player[25] != 45
                                        && player[25] != 46 && player[25] != 58 && player[25] != 59 && player[25] != 60
                                        && player[25] != 61 && player[25] != 29 && player[25] != 30) {
                                    copyValues(player, frameTable[side][0], 0, 3);
                                    // frameTable[side][0] mirrors slot 0 with field 2 raised by
                                    // field 12 << 8. Its grid code 0x3e | side is slot 31, outside
                                    // 0..10, so it never matches a player's code.
                                    frameTable[side][0][2] += player[12] << 8;
                                    copyValues(player, frameTable[side][1], 0, 3);
                                    addToGrid(frameTable[side][0], 0x3e | side);
                                }
                            }
                            // An exception from updatePlayer only skips that call. The player is
                            // then treated as not busy.
                            try {
                                playerBusy = updatePlayer(player, side);
                            } catch (Exception ex) {}
                            if ((player[10] & 0x400) != 0 && !playerBusy && slot != 0) {
                                gainPossession(player, side);
                            }
                            player[10] &= ~0x400;
                            frameTable[side][0][10] &= ~0x400;
                            frameTable[side][1][10] &= ~0x400;
                            try {
                                updateState(player);
                            } catch (Exception ex) {}
                        }
                    }
                }
            }
        } catch (Exception ex) {}
        updateBall();
        resolveCollisions();
        if (eventGuard == hashString(lookupKeys[8]) - hashSalt && scores[activeTeam][0] == 0) {
            if (actionFlags == 256 && setPieceTaker != null && setPieceTaker[25] == 12) {
                if (shortPassTarget != null) {
                    keepShortTarget = true;
                    shortPassRequested = true;
                    setPieceTaker[28] = shortPassTarget[13] << 1 | activeTeam;
                } else if (longPassTarget != null) {
                    keepLongTarget = true;
                    longPassRequested = true;
                    setPieceTaker[28] = longPassTarget[13] << 1 | activeTeam;
                } else {
                    setPieceTaker[16] += GameUtils.nextRandom() % 55;
                    setPieceTaker[16] &= 0xff;
                }
            }
            if (actionFlags == 33554432 && setPieceTaker != null && setPieceTaker[25] == 12 && --timer <= 0) {
                int x;
                // The x offset is at least 5 units (327680) and under 10 units either side of 48.
                // A remainder of 0 goes to -5 units.
                if ((x = GameUtils.nextRandom() % 655360) > 0) {
                    if (x < 327680) {
                        x = 327680;
                    }
                } else if (x > -327680) {
                    x = -327680;
                }
                aimAdjustX = 50 + GameUtils.nextRandom() % 50;
                aimAdjustZ = 50 + GameUtils.nextRandom() % 50;
                aimTarget[0] = 3145728 + x;
                // The height starts between 204800 and 401407 raw units, about 3.1 to 6.1 units,
                // when nextRandom is not negative.
                aimTarget[2] = 204800 + GameUtils.nextRandom() % 196608;
                shotRequested = true;
                shotOnGoal = true;
            }
            if (actionFlags == 65536 && setPieceTaker != null && setPieceTaker[25] == 12 && --timer <= 0) {
                int y = ballRecord[1];
                // y is flipped for the side with scores[..][6] equal to 0, so the 40-unit test is
                // measured from the end that side attacks.
                if (scores[activeTeam][6] == 0) {
                    y = 10485760 - y;
                }
                // The shot is taken with probability 191 in 256 from within 40 units. Otherwise
                // the ball is passed.
                if ((GameUtils.nextRandom() & 0xff) > 64 && y < 2621440 && y > 0) {
                    int x;
                    if ((x = GameUtils.nextRandom() % 655360) > 0) {
                        if (x < 327680) {
                            x = 327680;
                        }
                    } else if (x > -327680) {
                        x = -327680;
                    }
                    aimAdjustX = 50 + GameUtils.nextRandom() % 50;
                    aimAdjustZ = 50 + GameUtils.nextRandom() % 50;
                    shotOnGoal = true;
                    aimTarget[0] = 3145728 + x;
                    aimTarget[1] = scores[activeTeam][6] == 1 ? 100 : 10485660;
                    aimTarget[2] = 204800 + GameUtils.nextRandom() % 196608;
                    shotRequested = true;
                } else {
                    // The nearest opponent is the default target. It is replaced by the teammate
                    // within 60 units who is furthest along in the direction kicker[20] gives.
                    int[] target = findNearestUnit(setPieceTaker, activeTeam, 0);
                    int bestY = 0;
                    if (setPieceTaker[20] == 128) {
                        bestY = 160;
                    }
                    for (int slot = 1; slot < 11; slot++) {
                        int[] player = units[activeTeam][slot];
                        if (slot != setPieceTaker[13] && player[30] < 60) {
                            if (setPieceTaker[20] == 128) {
                                if (player[1] >> 16 < bestY) {
                                    bestY = player[1] >> 16;
                                    target = player;
                                }
                            } else if (player[1] >> 16 > bestY) {
                                bestY = player[1] >> 16;
                                target = player;
                            }
                        }
                    }
                    shortPassTarget = target;
                    passPending = true;
                    shortPassRequested = true;
                    setPieceTaker[28] = shortPassTarget[13] << 1 | activeTeam;
                }
            }
            if ((actionFlags & 0x82000) != 0 && --timer <= 0) {
                if (gameMode == 1) {
                    if ((GameUtils.nextRandom() & 0xf) > 10) {
                        if (setPieceShortTarget != null) {
                            shortPassRequested = true;
                        }
                    } else if (setPieceLongTarget != null) {
                        longPassRequested = true;
                    }
                } else if (gameMode == 2 && setPieceLongTarget != null) {
                    longPassRequested = true;
                }
            }
            if ((actionFlags & 0xc00) != 0 && setPieceTaker != null && setPieceTaker[25] == 12) {
                // x is 48 units plus a random whole-unit offset, kept within 20 to 76 units. y is
                // set near the end line of the ball's half.
                aimTarget[0] = (GameUtils.nextRandom() % 20 << 16) + 3145728;
                if (aimTarget[0] < 1310720) {
                    aimTarget[0] = 1310720;
                }
                if (aimTarget[0] > 4980736) {
                    aimTarget[0] = 4980736;
                }
                if (ballRecord[1] < 5242880) {
                    aimTarget[1] = (GameUtils.nextRandom() % 10 << 16) + 1114112;
                    if (aimTarget[1] > 2621440) {
                        aimTarget[1] = 2621440;
                    }
                    if (aimTarget[1] < 131072) {
                        aimTarget[1] = 131072;
                    }
                } else {
                    aimTarget[1] = (GameUtils.nextRandom() % 10 << 16) + 9371648;
                    if (aimTarget[1] > 10354688) {
                        aimTarget[1] = 10354688;
                    }
                    if (aimTarget[1] < 7864320) {
                        aimTarget[1] = 7864320;
                    }
                }
                if ((shortPassTarget = findNearestUnit(aimTarget, activeTeam, 0)) != null) {
                    keepShortTarget = true;
                    shortPassRequested = true;
                    setPieceTaker[28] = shortPassTarget[13] << 1 | activeTeam;
                }
            }
        }
        if (retargetDelay > 0) {
            retargetDelay--;
        }
        // The counter in ballRecord[20] only grows while both speed components stay below 2000 raw
        // units. It is reset on any other tick.
        if (actionFlags == 64 && Math.abs(ballRecord[3]) < 2000 && Math.abs(ballRecord[4]) < 2000) {
            ballRecord[20]++;
            // After 15 slow ticks, or 3 when ball flag 0x80 is clear, each side with scores[..][0]
            // at 0 sends its nearest player to the ball.
            if (ballRecord[20] > 15 || ballRecord[20] > 3 && (ballRecord[10] & 0x80) == 0) {
                for (int side = 0; side < 2; side++) {
                    if (scores[side][0] == 0) {
                        int[] closest;
                        if ((closest = findNearestUnit(ballRecord, side, 1)) != controlledPlayer && closest[25] != 34
                                && closest[25] != 91) {
                            applyAction(closest, side, 0, 0, 34);
                        } else if (closest == controlledPlayer && closest[25] != 13 && closest[25] != 92 && closest[25] != 91
                                && closest[25] != 101 && closest[25] != 98 && closest[25] != 94 && closest[25] != 93
                                && closest[25] != 10 && closest[43] != 0) {
                            applyAction(closest, side, 0, 0, 13);
                        }
                    }
                }
            }
        } else {
            ballRecord[20] = 0;
        }
    }

    /**
     * This is the single entry point for changing actionFlags. The caller passes one power-of-two
     * state code, and arg is kept in lastArg. Nothing changes if the key comparison above fails.
     */
    private static void setState(int state, int arg) {
        // integrity check against a stored key hash
        if (checkTimer != hashString(lookupKeys[13]) - hashSalt) return;
        // Leaving state 1048576 for any other state clears the menu choice that state opened.
        // Re-entering 1048576 keeps it.
        if (actionFlags == 1048576 && state != 1048576) {
            showEventMessage(false, -1);
        }
        // Scratch point of 13 ints, matching the unit record length used below. States 8192 and
        // 524288 use it as the probe for findNearestUnit.
        int[] probe = new int[13];
        // Captured before the overwrite. Only state 16384 reads it, to test whether the previous
        // state was 64.
        int prevState = actionFlags;
        actionFlags = state;
        followUpState = arg;

        switch (state) {
            case 1:
                commandTeam(0, 4);
                commandTeam(1, 4);
                timer = 70;
                showEventMessage(true, 0);
                break;
            case 2:
                setupFormations();
                timer = 275;
                // The hover and active indices and the menu choice reset only when this second key
                // comparison holds. The formation setup and timer apply either way.
                if (eventGuard == hashString(lookupKeys[8]) - hashSalt) {
                    lineupPage = 0;
                    lineupGroup = -1;
                    showEventMessage(false, -1);
                }
                break;
            case 4: {
                commandTeam(0, 0);
                commandTeam(1, 0);
                timer = 50;
                // Slot index for the save data, looked up on the opposing side (activeSide ^ 1)
                // with offender[13].
                byte slot = lineupSlots[activeSide ^ 1][offender[13]];
                offender[51]++;
                // Runs only when offender[51] has just gone from 0 to 1 and scores[other][0] is
                // 1. The low 3 bits of savedState[slot] hold a level counter.
                if (scores[activeSide ^ 1][0] == 1 && offender[51] == 1) {
                    int level = MenuScreen.attr[slot] & 7;
                    level++;
                    MenuScreen.attr[slot] &= ~7;
                    // When the level reaches 5 it wraps to 0, bit 0x10 is set and offender[51] is
                    // forced to 2. For example, a stored level of 4 becomes 0 plus 0x10 and takes
                    // the branch at the offender[51] == 2 check.
                    if (level >= 5) {
                        offender[51] = 2;
                        MenuScreen.attr[slot] |= 0x10;
                        level = 0;
                    }
                    MenuScreen.attr[slot] |= level;
                    // Bits 8..15 of savedState[20 + slot] form a counter. It is masked out,
                    // incremented and written back without touching the other bits.
                    int count = (MenuScreen.attr[20 + slot] & 0xff00) >> 8;
                    count++;
                    MenuScreen.attr[20 + slot] &= ~0xff00;
                    MenuScreen.attr[20 + slot] |= count << 8;
                }
                if (offender[51] == 2) {
                    showEventMessage(true, 8);
                    scores[activeSide ^ 1][13]++;
                    applyAction(offender, activeSide, 0, 5242880, 80);
                }
                else {
                    scores[activeSide ^ 1][14]++;
                    applyAction(offender, activeSide, 0, 0, 81);
                    if (fouledPlayer != null && fouledPlayer[25] == 86) {
                        fouledPlayer[0] = -262144;
                    }
                }
                // The low 3 bits of the glyph entry mirror offender[51] (0..2). The upper bits of
                // the char are kept.
                squadTexts[activeSide ^ 1][slot * 3 + 2][0] &= 0xfff8;
                squadTexts[activeSide ^ 1][slot * 3 + 2][0] |= (char) (offender[51] & 7);
                if (scores[activeSide ^ 1][0] == 1) {
                    MenuScreen.slotFlags[slot] = (byte) (squadTexts[activeSide ^ 1][slot * 3 + 2][0] & 7);
                    // Bit 0x10 lies inside the 0x38 field. So when the level wrap above happened
                    // in this same call, this counter is skipped. Setting 0x20 makes the field
                    // nonzero, so this branch runs at most once per slot.
                    if (offender[51] == 2
                            && (MenuScreen.attr[slot] & 0x38) >> 3
                                    == 0) {
                        MenuScreen.attr[slot] |= 0x20;
                        // Bits 16..23 of savedState[20 + slot] form a second counter, updated the
                        // same way as the one in bits 8..15.
                        int count = (MenuScreen.attr[20 + slot] & 0xff0000) >> 16;
                        count++;
                        MenuScreen.attr[20 + slot] &= ~0xff0000;
                        MenuScreen.attr[20 + slot] |= count << 16;
                    }
                }
                break;
            }
            case 8: {
                timer = 50;
                int found = 0;
                // Scans indices 10 down to 1, never 0. It takes the first unit with field 51 below
                // 2 and flag 0x1000000 clear. found stays 0 if none qualifies.
                for (int k = 10; k > 0; k--) {
                    if (units[activeTeam][k][51] < 2 && (units[activeTeam][k][10] & 0x1000000) == 0) {
                        applyAction(units[activeTeam][k], activeTeam, 3080192, 5242880, 5);
                        found = k;
                        break;
                    }
                }
                // The second pick skips the unit chosen above, so two different units are sent
                // when at least two qualify.
                for (int k = 10; k > 0; k--) {
                    if (units[activeTeam][k][51] < 2 && k != found && (units[activeTeam][k][10] & 0x1000000) == 0) {
                        applyAction(units[activeTeam][k], activeTeam, 3473408, 5242880, 6);
                        break;
                    }
                }
                showEventMessage(true, 4);
                break;
            }
            case 16:
                ballRecord[0] = 3145728;
                ballRecord[1] = 5242880;
                ballRecord[2] = 0;
                resetSpeedVector(ballRecord);
                ballRecord[10] = 0;
                cameraTarget = ballRecord;
                redrawNeeded = true;
                timer = 10;
                showEventMessage(true, 4);
                break;
            case 32:
            case 8388608:
                cameraPoint[0] = 3145728;
                cameraPoint[1] = 5242880;
                cameraPoint[6] = -5;
                SoundManager.playEffect(0);
                timer = 80;
                if (gameMode != 4 && gameMode != 3) {
                    int side;
                    // Which side scores depends on the half ballRecord ended in (y below or above
                    // 5242880, which is 80 << 16). scores[0][6] flips the mapping.
                    if (ballRecord[1] < 5242880) {
                        side = scores[0][6] == 0 ? 0 : 1;
                    }
                    else {
                        side = scores[0][6] == 1 ? 0 : 1;
                    }
                    // bias is taken before the increment below, so it holds the difference as it
                    // stood before this event.
                    bias = scores[0][8] - scores[1][8];
                    scores[side ^ 1][8]++;
                    commandTeam(side, 7);
                    if (state == 0x20) {
                        showEventMessage(true, 6);
                    }
                    else {
                        showEventMessage(true, 7);
                    }
                }
                break;
            case 64:
                incidentDelay = 0;
                aiEnabled = true;
                // Moves the time base back by matchMinute * msPerMinute + matchSecond * msPerSecond. Timing
                // then resumes from those amounts instead of from zero.
                clockBase = (int) currentTime() - matchMinute * msPerMinute - matchSecond * msPerSecond;
                ballRecord[10] &= ~0x100;
                for (int i = 0; i < 2; i++) {
                    if (units[i][0][25] != 68
                            && units[i][0][25] != 38) {
                        applyAction(units[i][0], 0, 0, 0, 26);
                    }
                }
                break;
            case 128:
                timer = 5;
                break;
            case 256:
                tickerX[0] = 220;
                controlledPlayer = null;
                shortPassTarget = null;
                longPassTarget = null;
                ballRecord[0] = savedBallPos[0];
                ballRecord[1] = savedBallPos[1];
                ballRecord[2] = savedBallPos[2];
                resetSpeedVector(ballRecord);
                // Index 10 is accepted regardless of half, as a fallback. It is still skipped if
                // ineligible, in which case no unit is sent.
                for (int i = 1; i < 11; i++) {
                    int[] unit = units[activeTeam][i];
                    if (i == 10
                            || (unit[0] < 3145728
                                    && savedBallPos[0] < 3145728)
                            || (unit[0] > 3145728
                                    && savedBallPos[0] > 3145728)) {
                        if (unit[51] < 2 && (unit[10] & 0x1000000) == 0) {
                            // The unit is placed 3 << 16 (196608) further from the x midline
                            // 3145728 than savedBallPos, on the same side.
                            applyAction(unit, -1, savedBallPos[0] + (savedBallPos[0] < 3145728 ? -196608 : 196608), savedBallPos[1], 11);
                            break;
                        }
                    }
                }
                break;
            case 512:
                timer = 5;
                break;
            case 1024: {
                tickerX[0] = 220;
                controlledPlayer = null;
                ballRecord[0] = savedBallPos[0] < 3145728 ? 1 : 6225920;
                ballRecord[1] = savedBallPos[1] < 5242880 ? 1 : 10420224;
                ballRecord[2] = 0;
                resetSpeedVector(ballRecord);
                int[] shooter;
                // setPieceTaker and the local reference the same array, so the mode-specific
                // adjustments below affect both.
                setPieceTaker = shooter = findFreeUnit(0, activeTeam);
                layoutLanes();
                applyAction(shooter, -1, ballRecord[0] + (ballRecord[0] < 3145728 ? -262144 : 262144), ballRecord[1], 11);
                layoutPieces();
                // Resets aimTarget to (48, 21) in << 16 units. In the y > 80 half it is mirrored:
                // 10485760 - 1376256 = 9109504, i.e. y = 139.
                aimTarget[0] = 3145728;
                aimTarget[1] = 1376256;
                aimTarget[2] = 0;
                if (ballRecord[1] > 5242880) {
                    aimTarget[1] = 10485760 - aimTarget[1];
                }
                break;
            }
            // Sets the timer, then shares the input and aimTarget reset with 2048 and 65536. Those
            // two keep whatever timer was already set.
            case 33554432:
                timer = 20;
                // falls through
            case 2048:
            case 65536:
                moveLeftRequested = false;
                moveRightRequested = false;
                moveUpRequested = false;
                moveDownRequested = false;
                aimTarget[0] = 3145728;
                aimTarget[1] = 1376256;
                aimTarget[2] = 0;
                if (ballRecord[1] > 5242880) {
                    aimTarget[1] = 10485760 - aimTarget[1];
                }
                break;
            case 4096:
                timer = 10;
                break;
            case 8192: {
                tickerX[0] = 220;
                setPieceTaker = null;
                controlledPlayer = null;
                setPieceShortTarget = null;
                setPieceLongTarget = null;
                timer = 40;
                if (savedBallPos[0] < 3145728) {
                    ballRecord[0] = 2293760;
                }
                else {
                    ballRecord[0] = 3932160;
                }
                if (savedBallPos[1] < 5242880) {
                    ballRecord[1] = 589824;
                }
                else {
                    ballRecord[1] = 9895936;
                }
                ballRecord[2] = 0;
                resetSpeedVector(ballRecord);
                layoutLanes();
                // x0 is 13 << 16 (851968) either side of the midline. y0 is 2 << 16 near one end
                // or 158 << 16 near the other, following savedBallPos's half.
                int x0 = 3145728 + (savedBallPos[0] < 3145728 ? -851968 : 851968);
                int y0 = savedBallPos[1] < 5242880 ? 131072 : 10354688;
                applyAction(units[activeTeam][0], activeTeam, x0, y0, 11);
                int found = 0;
                for (int side = 0; side < 2; side++) {
                    for (int idx = 1; idx < 11; idx++) {
                        int[] unit;
                        if ((unit = units[side][idx])[51] < 2 && (unit[10] & 0x1000000) == 0) {
                            // Only the first eligible unit on the active team is chosen as escort.
                            // That is index 1 when x is at or left of the midline, otherwise the
                            // formation's second entry. Every other eligible unit gets action 76
                            // at its fields 18/19.
                            if (side == activeTeam
                                    && found == 0
                                    && (idx == 1
                                            && ballRecord[0] <= 3145728
                                            || (idx == formationTable[scores[side][1]][1]
                                                    && ballRecord[0] > 3145728))) {
                                setPieceShortTarget = unit;
                                applyAction(unit, -1, unit[18],
                                        unit[19] + -sinTable[unit[20] + 64 & 0xff] * 20, 17);
                                found = 1;
                            }
                            else {
                                applyAction(unit, side, unit[18], unit[19], 76);
                            }
                        }
                    }
                }
                probe[0] = ballRecord[0];
                // The probe's y is 80 << 16 plus 0..9 whole units from nextRandom().
                probe[1] = 5242880 + (GameUtils.nextRandom() % 10 << 16);
                int[] mine = findNearestUnit(probe, activeTeam, 1);
                int[] theirs = findNearestUnit(probe, activeTeam ^ 1, 1);
                // findNearestUnit leaves its result in the static distance. Calls are repeated
                // so each side's distance can be captured in turn. The second call's result must
                // be read last. On a tie the active team's unit wins, because the test is strict
                // >.
                findNearestUnit(probe, activeTeam, 1);
                int prevDistance = distance;
                findNearestUnit(probe, activeTeam ^ 1, 1);
                if (prevDistance > distance) {
                    setPieceLongTarget = theirs;
                }
                else {
                    setPieceLongTarget = mine;
                }
                // In mode 2, team 1 always gets the opposing unit and team 0 its own, whatever the
                // distances.
                if (gameMode == 2) {
                    if (activeTeam == 1) {
                        setPieceLongTarget = theirs;
                    }
                    else {
                        setPieceLongTarget = mine;
                    }
                }
                break;
            }
            case 16384: {
                SoundManager.playEffect(0);
                savedBallPos[0] = ballRecord[0];
                savedBallPos[1] = ballRecord[1];
                savedBallPos[2] = ballRecord[2];
                timer = 25;
                // low bit selects the team, the rest the player index
                int holder = ballRecord[18];
                if (units[holder & 1][holder >> 1][25] == 9) {
                    applyAction(units[holder & 1][holder >> 1], holder & 1, 0, 0, 0);
                }
                if (gameMode == 1) {
                    // Only mode 1 alternates the active team and mirrors it into scores[*][5]. All
                    // other modes return control to team 0.
                    activeTeam ^= 1;
                    scores[0][5] = activeTeam;
                    scores[1][5] = activeTeam;
                }
                else {
                    activeTeam = 0;
                }
                if (gameMode == 4 && prevState == 64) {
                    cooldown = 20;
                }
                ballRecord[10] = 0;
                break;
            }
            case 131072: {
                keyBits = 0;
                setPieceTaker = null;
                controlledPlayer = null;
                tickerX[0] = 220;
                for (int i = 0; i < 5; i++) {
                    ballRecord[i] = 0;
                }
                ballRecord[0] = incidentX;
                ballRecord[1] = incidentY;
                layoutLanes();
                if (checkA2 == hashString(lookupKeys[3]) - hashSalt) {
                    int other = activeTeam ^ 1;
                    int team = activeTeam;
                    int[] target = new int[13];
                    int[] start;
                    int dir;
                    (start = new int[13])[0] = ballRecord[0];
                    start[1] = ballRecord[1];
                    int sign;
                    // sign is -1 left of the midline and +1 right of it. tx sits 5.5 << 16
                    // (360448) from the midline on the same side as the ball.
                    int tx = (sign =
                        ballRecord[0] < 3145728 ? -1 : 1) * 360448 + 3145728;
                    int ty;
                    if (team == 0 && scores[0][6] == 1
                        || team == 1 && scores[1][6] == 1) {
                        ty = 0;
                    }
                    else {
                        ty = 10485760;
                    }
                    int heading = GameUtils.atan2Angle(
                            tx - ballRecord[0] >> 8, ty - ballRecord[1] >> 8);
                    // Steps start 15 table units along heading, toward (tx, ty).
                    start[0] += sinTable[heading & 0xff] * 15;
                    start[1] += sinTable[heading + 64 & 0xff] * 15;
                    int count = distanceTable[findZone(start)];
                    if (team == 0 && scores[0][6] == 1
                        || team == 1 && scores[1][6] == 1) {
                        // The row direction is a quarter turn left or right of heading, depending
                        // on which end team's scores[*][6] selects.
                        dir = heading + 64 & 0xff;
                    }
                    else {
                        dir = heading - 64 & 0xff;
                    }
                    target[0] = start[0] + sign * (sinTable[dir] * ((count - 1) * 3 - 1) >> 1);
                    target[1] = start[1] + sign
                            * (sinTable[dir + 64 & 0xff] * ((count - 1) * 3 - 1) >> 1);
                    // The row length is the average of the distanceTable counts at start and at
                    // target. Units are spaced by (k * 3 - 2) / 2 table units along dir.
                    int rowCount = count + distanceTable[findZone(target)] >> 1;
                    for (int k = 0; k < rowCount; k++) {
                        // Mode 4 writes the same value into fields 0/1 and 14/15, clears 3/4 and
                        // sets field 25 to 21 directly, instead of going through applyAction.
                        if (gameMode == 4) {
                            units[other][orderLists[other][k]][14] = units[other][orderLists[other][k]][0] = start[0]
                                    + sign * (sinTable[dir] * (k * 3 - 2)
                                            >> 1);
                            units[other][orderLists[other][k]][15] = units[other][orderLists[other][k]][1] = start[1]
                                    + sign * (sinTable[dir + 64 & 0xff] * (k
                                            * 3 - 2) >> 1);
                            units[other][orderLists[other][k]][3] = 0;
                            units[other][orderLists[other][k]][4] = 0;
                            units[other][orderLists[other][k]][25] = 21;
                        }
                        else {
                            applyAction(units[other][orderLists[other][k]], other,
                                start[0] + sign * (sinTable[dir] * (k * 3 - 2)
                                        >> 1),
                                start[1] + sign * (sinTable[dir + 64 & 0xff] * (k * 3 - 2)
                                        >> 1), 20);
                        }
                    }
                }
                // Unlike the block above, tx here is on the side opposite the ball.
                int tx = (ballRecord[0] < 3145728 ? 1 : -1) * 360448 + 3145728;
                int ty;
                if (activeTeam == 0 && scores[0][6] == 1
                    || activeTeam == 1 && scores[1][6] == 1) {
                    ty = 0;
                }
                else {
                    ty = 10485760;
                }
                int heading = GameUtils.atan2Angle(
                        tx - ballRecord[0] >> 8, ty - ballRecord[1] >> 8);
                int[] shooter;
                // The unit is placed 10 table units behind ballRecord, against the heading.
                applyAction(shooter = findFreeUnit(1, activeTeam), activeTeam, ballRecord[0] - sinTable[heading & 0xff] * 10,
                        ballRecord[1] - sinTable[heading + 64 & 0xff] * 10, 11);
                if (gameMode == 4) {
                    // In mode 4 fields 0/1 are snapped to fields 14/15.
                    shooter[0] = shooter[14];
                    shooter[1] = shooter[15];
                }
                layoutPieces();
                break;
            }
            case 262144: {
                controlledPlayer = null;
                setPieceTaker = null;
                if (ballRecord[0] < 3145728) {
                    units[activeTeam][0][14] = 2162688;
                }
                else {
                    units[activeTeam][0][14] = 4128768;
                }
                if (ballRecord[1] < 5242880) {
                    units[activeTeam][0][15] = 1310720;
                }
                else {
                    units[activeTeam][0][15] = 9175040;
                }
                layoutLanes();
                int found = 0;
                for (int side = 0; side < 2; side++) {
                    for (int idx = 1; idx < 11; idx++) {
                        int[] unit;
                        if ((unit = units[side][idx])[51] < 2 && (unit[10] & 0x1000000) == 0) {
                            if (side == activeTeam
                                    && found == 0
                                    && (idx == 1
                                            && ballRecord[0] <= 3145728
                                            || (idx == formationTable[scores[side][1]][1]
                                                    && ballRecord[0] > 3145728))) {
                                setPieceShortTarget = unit;
                                applyAction(unit, -1, unit[18],
                                        unit[19] + -sinTable[unit[20] + 64 & 0xff] * 20, 17);
                                found = 1;
                            }
                            else {
                                applyAction(unit, side, unit[18], unit[19], 76);
                            }
                        }
                    }
                }
                break;
            }
            case 524288: {
                tickerX[0] = 220;
                setPieceTaker = null;
                controlledPlayer = null;
                setPieceShortTarget = null;
                setPieceLongTarget = null;
                timer = 40;
                applyAction(units[activeTeam][0], activeTeam, 0, 0, 12);
                layoutLanes();
                int found = 0;
                for (int side = 0; side < 2; side++) {
                    for (int idx = 1; idx < 11; idx++) {
                        int[] unit;
                        if ((unit = units[side][idx])[51] < 2 && (unit[10] & 0x1000000) == 0) {
                            if (side == activeTeam
                                    && found == 0
                                    && (idx == 1
                                            && ballRecord[0] <= 3145728
                                            || (idx == formationTable[scores[side][1]][1]
                                                    && ballRecord[0] > 3145728))) {
                                setPieceShortTarget = unit;
                                applyAction(unit, -1, unit[18],
                                        unit[19] + -sinTable[unit[20] + 64 & 0xff] * 20, 17);
                                found = 1;
                            }
                            else {
                                applyAction(unit, side, unit[18], unit[19], 76);
                            }
                        }
                    }
                }
                probe[0] = ballRecord[0];
                probe[1] = 5242880 + (GameUtils.nextRandom() % 10 << 16);
                int[] mine = findNearestUnit(probe, activeTeam, 0);
                int[] theirs = findNearestUnit(probe, activeTeam ^ 1, 0);
                findNearestUnit(probe, activeTeam, 0);
                int prevDistance = distance;
                findNearestUnit(probe, activeTeam ^ 1, 0);
                if (prevDistance > distance) {
                    setPieceLongTarget = theirs;
                }
                else {
                    setPieceLongTarget = mine;
                }
                if (gameMode == 2) {
                    if (activeTeam == 1) {
                        setPieceLongTarget = theirs;
                    }
                    else {
                        setPieceLongTarget = mine;
                    }
                }
                break;
            }
            case 1048576:
                cameraPoint[0] = 3145728;
                cameraPoint[1] = 5242880;
                cameraPoint[6] = -5;
                cameraTarget = cameraPoint;
                SoundManager.playEffect(1);
                commandTeam(0, 6);
                commandTeam(1, 6);
                timer = 100;
                showEventMessage(true, 1);
                break;
            case 2097152:
                rebuildSegments();
                // actionFlags is written again after the call, so this state stands even if
                // rebuildSegments changed it.
                actionFlags = 2097152;
                break;
            case 4194304:
                buildTextPacket();
                break;
            case 16777216:
                tickerX[0] = 220;
                controlledPlayer = null;
                ballRecord[0] = 3145728;
                ballRecord[1] = ballRecord[1] < 5242880 ? 1114112 : 9371648;
                ballRecord[10] = 0;
                ballRecord[2] = 0;
                resetSpeedVector(ballRecord);
                if (gameMode == 3) {
                    // Mode 3 takes the unit given by the per-team counter. Other modes search with
                    // findFreeUnit.
                    setPieceTaker = units[activeTeam][shootoutTakers[activeTeam]];
                }
                else {
                    setPieceTaker = findFreeUnit(2, activeTeam);
                }
                applyAction(setPieceTaker, -1, ballRecord[0],
                        ballRecord[1] + (ballRecord[1] < 5242880 ? 393216 : -393216), 11);
                aimTarget[0] = 3145728;
                aimTarget[1] = 1376256;
                aimTarget[2] = 0;
                if (ballRecord[1] > 5242880) {
                    aimTarget[1] = 10485760 - aimTarget[1];
                }
                break;
            case 134217728:
                moveLeftRequested = false;
                moveRightRequested = false;
                moveUpRequested = false;
                moveDownRequested = false;
                aimAdjustX = 50;
                aimAdjustZ = 50;
                redrawNeeded = true;
                break;
            case 268435456:
                break;
            case 536870912:
                rebuildSegments();
                // Written again after rebuildSegments for the same reason as in state 2097152.
                actionFlags = 536870912;
                break;
            case 1073741824:
                // teamsSwapped selects which of two fixed positions cameraPoint starts from. The x
                // of -983040 is -15 << 16.
                if (teamsSwapped) {
                    cameraPoint[1] = 5046272;
                    cameraPoint[0] = 7274496;
                }
                else {
                    cameraPoint[1] = 5439488;
                    cameraPoint[0] = -983040;
                }
                cameraTarget = cameraPoint;
                showEventMessage(true, 5);
                commandTeam(0, 4);
                commandTeam(1, 4);
                timer = 25;
                redrawNeeded = true;
                break;
        }
    }

    // -----------------------------------------------------------------------
    // Static fields
    // -----------------------------------------------------------------------

    // -----------------------------------------------------------------------
    // Methods
    // -----------------------------------------------------------------------

    private static void awardSetPiece() {
        // This returns without changing anything unless key 11, hashed less hashSalt, equals
        // checkFive. Every method here opens with such a gate.
        if (checkFive != hashString(lookupKeys[11]) - hashSalt) {
            return;
        }
        int dx;
        int dy;
        dx = incidentX - 0x300000;
        dy = incidentY;
        if (scores[activeSide][6] == 0) {
            // When setting 6 of the side is 0 it plays toward the other end, so y is mirrored
            // across the 160.0 pitch length.
            dy = 0xA00000 - dy;
        }
        // Possession changes before the counters, so both stats go to the side now on the ball.
        // Kick type 4 counts in column 15, others in column 12.
        activeTeam = activeSide ^ 1;
        if (incidentType == 4) {
            scores[activeSide ^ 1][15]++;
        } else {
            scores[activeSide ^ 1][12]++;
        }

        // The second setState argument is 131072 beyond 27.0 deep or more than 29.0 either side of
        // centre, and 16777216 inside that area.
        if (dy > 0x1B0000 || dx < -0x1D0000 || dx > 0x1D0000) {
            GameEngine.setState(16384, 131072);
        } else {
            GameEngine.setState(16384, 16777216);
        }

        // The unit is cleared after its action, so a later call does not apply it again.
        if (controlledPlayer != null) {
            GameEngine.applyAction(controlledPlayer, -1, 0, 0, 0);
            controlledPlayer = null;
        }
    }

    private static int decideAction(int[] player, int side) {
        if (checkB != hashString(lookupKeys[4]) - hashSalt) {
            return 0;
        }
        int[] opp;
        // This returns 4 at once, leaving the aim fields from the previous decision in place.
        if ((opp = units[activeTeam ^ 1][0])[25] == 28 && opp[30] <= 1) {
            return 4;
        }
        int heading = player[17];
        // The path starts one step along the heading; index + 64 is a quarter turn of the 256-step
        // circle.
        int pathX = player[0] + sinTable[heading & 255];
        int pathY = player[1] + sinTable[heading + 64 & 255];
        // Follow the heading until the path leaves the pitch
        for (; pathY > 0 && pathY < 10485760 && pathX > 0 && pathX < 6291456; pathX += sinTable[heading & 255], pathY += sinTable[heading + 64 & 255]) {}
        // Both distances are from the path's exit x to 42.5 and 53.5 (16.16). Exit at or past 53.5
        // aims left. Exit below 42.5 aims right. In between, it aims away from the nearer post, so
        // an exit at 50.0 (7.5 from the left post, 3.5 from the right) aims left.
        int leftPostDist = 2785280 - pathX;
        int rightPostDist = 3506176 - pathX;
        int aimLeft;
        int aimRight;
        if (leftPostDist <= 0 || rightPostDist <= 0) {
            if (leftPostDist < 0 && rightPostDist < 0) {
                aimLeft = 10;
                aimRight = 1;
            } else {
                if (leftPostDist < 0) {
                    leftPostDist = -leftPostDist;
                }
                if (rightPostDist < 0) {
                    rightPostDist = -rightPostDist;
                }
                if (leftPostDist > rightPostDist) {
                    aimLeft = 10;
                    aimRight = 1;
                } else {
                    aimRight = 10;
                    aimLeft = 1;
                }
            }
        } else {
            aimRight = 10;
            aimLeft = 1;
        }
        // The aim line sits 100 raw units inside one end. It moves to 160.0 minus 100 when the
        // other side's setting 6 is 1, or in mode 3.
        targetY = 100;
        if (activeTeam == 1 && scores[0][6] == 1 || activeTeam == 0 && scores[1][6] == 1 || gameMode == 3) {
            targetY = 10485660;
        }
        // Depth is signed whole units from the player to the aim line; the player at 60.0 and aim
        // 100 give about 59.
        int depth = player[1] - targetY >> 16;
        // Aggression is rolled again only when setting 0 of the active team is 0. Otherwise the
        // earlier value carries over.
        if (scores[activeTeam][0] == 0 && (shotPower = 50 + (GameUtils.nextRandom() & 63)) > 100) {
            shotPower = 100;
        }
        int action;
        decide: {
            if (gameMode == 5) {
                action = levelIndex == 3 ? 8 : 7;
            } else {

                // A failed key still yields action 0, which runs the aim setup below from
                // actionTable's first row.
                if (checksumF != hashString(lookupKeys[18]) - hashSalt) {
                    action = 0;
                } else {
                    int[] rival = units[side ^ 1][0];
                    int rivalAngle = GameUtils.atan2Angle(player[0] - rival[0] >> 16, player[1] - rival[1] >> 16);
                    int attrFlag = 0;
                    // Only side 0 can set attrFlag, from bit 8 of the third squad entry for the
                    // player's slot.
                    if (side == 0 && (squadTexts[0][lineupSlots[0][player[13]] * 3 + 2][0] & 8) != 0) {
                        attrFlag = 1;
                    }
                    int ballPosY = ballRecord[1];
                    int ballPosX = ballRecord[0];
                    int rivalY = rival[1];
                    // The ball beyond the rival keeper in attacking direction, with x between 42.5
                    // and 53.5, forces action 13.
                    if ((ballPosY <= rivalY && scores[activeTeam][6] == 1 || ballPosY >= rivalY && scores[activeTeam][6] == 0) && ballPosX < 3506176 && ballPosX > 2785280) {
                        action = 13;
                    } else {
                        int postOffset;
                        // Any x between the posts is measured from 53.5, so its offset is
                        // negative.
                        if (player[0] < 2785280) {
                            postOffset = player[0] - 2785280;
                        } else {
                            postOffset = player[0] - 3506176;
                        }
                        int distSq;
                        // player[20] picks the end attacked: 0 measures to y 160.0, any other
                        // value to y 0. The two branches match otherwise.
                        if (player[20] == 0) {
                            int goalAngle = GameUtils.atan2Angle(postOffset >> 16, player[1] - 10485760 >> 16);
                            int offX = postOffset >> 16;
                            int offY = 10485760 - player[1] >> 16;
                            distSq = offX * offX + offY * offY;
                            if (goalAngle > 160 && goalAngle < 192 || goalAngle > 64 && goalAngle < 96) {
                                if (shotCharge > 50) {
                                    // The roll is masked non-negative, so a case always matches
                                    // and the whole decide block is left.
                                    switch ((GameUtils.nextRandom() & 127) % 2) {
                                        case 0:
                                            action = attrFlag != 0 ? 6 : 10;
                                            break decide;
                                        case 1:
                                            action = 4;
                                            break decide;
                                        default:
                                            break;
                                    }
                                } else {
                                    switch ((GameUtils.nextRandom() & 255) % 3) {
                                        case 0:
                                            action = 16;
                                            break decide;
                                        case 1:
                                            action = 6;
                                            break decide;
                                        case 2:
                                            action = 14;
                                            break decide;
                                        default:
                                            break;
                                    }
                                }
                            }
                        } else {
                            int goalAngle = GameUtils.atan2Angle(postOffset >> 16, player[1] >> 16);
                            int offX = postOffset >> 16;
                            int offY = player[1] >> 16;
                            distSq = offX * offX + offY * offY;
                            if (goalAngle > 160 && goalAngle < 192 || goalAngle > 64 && goalAngle < 96) {
                                if (shotCharge > 50) {
                                    switch ((GameUtils.nextRandom() & 127) % 2) {
                                        case 0:
                                            action = attrFlag != 0 ? 6 : 10;
                                            break decide;
                                        case 1:
                                            action = 4;
                                            break decide;
                                        default:
                                            break;
                                    }
                                } else {
                                    switch ((GameUtils.nextRandom() & 255) % 3) {
                                        case 0:
                                            action = 16;
                                            break decide;
                                        case 1:
                                            action = 6;
                                            break decide;
                                        case 2:
                                            action = 14;
                                            break decide;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        int absDepth = depth;
                        if (depth < 0) {
                            absDepth = -absDepth;
                        }
                        // The threshold rises with player[31]: a value of 80 gives 25 + 10 = 35.
                        // 58 of 64 rolls pass the random test.
                        if (absDepth > 25 + (player[31] >> 3) && (GameUtils.nextRandom() & 63) > 5) {
                            if (absDepth < 60) {
                                switch ((GameUtils.nextRandom() & 255) % 4) {
                                    case 0:
                                        action = 16;
                                        break;
                                    case 1:
                                        action = 6;
                                        break;
                                    case 2:
                                        action = 14;
                                        break;
                                    case 3:
                                        action = 3;
                                        break;
                                    default:
                                        action = 12;
                                        break;
                                }
                            } else {
                                // From 60 units deep the action is always 12.
                                action = 12;
                            }
                        } else if ((GameUtils.nextRandom() & 63) > 5 && absDepth > 25 + (player[32] >> 3) && attrFlag == 0) {
                            action = 11;
                        } else if (absDepth < 22 && shotPower == 100 && (GameUtils.nextRandom() & 255) > 128) {
                            action = 17;
                        } else if (shotPower < 50) {
                            // distSq is in squared whole units, so under 100 means within 10
                            // units.
                            if (distSq < 100) {
                                switch ((GameUtils.nextRandom() & 255) % 5) {
                                    case 0:
                                        action = 1;
                                        break;
                                    case 1:
                                        action = 8;
                                        break;
                                    case 2:
                                        action = 3;
                                        break;
                                    case 3:
                                        action = 14;
                                        break;
                                    case 4:
                                        action = 16;
                                        break;
                                    default:
                                        action = 3;
                                        break;
                                }
                            } else if (player[20] == 0) {
                                switch ((GameUtils.nextRandom() & 255) % 4) {
                                    case 0:
                                        action = 6;
                                        break;
                                    case 1:
                                        action = 1;
                                        break;
                                    case 2:
                                        action = 8;
                                        break;
                                    case 3:
                                        action = 15;
                                        break;
                                    default:
                                        action = 3;
                                        break;
                                }
                            } else if (rivalAngle > 232 && rivalAngle <= 256 || rivalAngle < 24 && rivalAngle >= 0) {
                                switch ((GameUtils.nextRandom() & 255) % 4) {
                                    case 0:
                                        action = 6;
                                        break;
                                    case 1:
                                        action = 4;
                                        break;
                                    case 2:
                                        action = 8;
                                        break;
                                    case 3:
                                        action = 14;
                                        break;
                                    default:
                                        action = 3;
                                        break;
                                }
                            } else {
                                switch ((GameUtils.nextRandom() & 255) % 2) {
                                    case 0:
                                        action = 1;
                                        break;
                                    case 1:
                                        action = 8;
                                        break;
                                    default:
                                        action = 3;
                                        break;
                                }
                            }
                        } else if (distSq < 10) {
                            if (player[20] == 0) {
                                switch ((GameUtils.nextRandom() & 255) % 4) {
                                    case 0:
                                        action = 2;
                                        break;
                                    case 1:
                                        action = 7;
                                        break;
                                    case 2:
                                        action = 16;
                                        break;
                                    case 3:
                                        action = 15;
                                        break;
                                    default:
                                        action = 3;
                                        break;
                                }
                            } else if (rivalAngle > 232 && rivalAngle <= 256 || rivalAngle < 24 && rivalAngle >= 0) {
                                switch ((GameUtils.nextRandom() & 255) % 4) {
                                    case 0:
                                        action = 2;
                                        break;
                                    case 1:
                                        action = 7;
                                        break;
                                    case 2:
                                        // With attrFlag set this case falls back to action 3.
                                        if (attrFlag == 0) {
                                            action = 11;
                                            break;
                                        }
                                        action = 3;
                                        break;
                                    case 3:
                                        action = 14;
                                        break;
                                    default:
                                        action = 3;
                                        break;
                                }
                            } else {
                                // Action 7 holds two of the five cases, so it is twice as likely.
                                switch ((GameUtils.nextRandom() & 255) % 5) {
                                    case 0:
                                        action = 3;
                                        break;
                                    case 1:
                                        action = 7;
                                        break;
                                    case 2:
                                        action = 7;
                                        break;
                                    case 3:
                                        action = 16;
                                        break;
                                    case 4:
                                        action = 15;
                                        break;
                                    default:
                                        action = 3;
                                        break;
                                }
                            }
                        } else {
                            switch ((GameUtils.nextRandom() & 255) % 3) {
                                case 0:
                                    action = 1;
                                    break;
                                case 1:
                                    action = 3;
                                    break;
                                case 2:
                                    action = 7;
                                    break;
                                default:
                                    action = 3;
                                    break;
                            }
                        }
                    }
                }
            }
        }
        int[] oppKeeper;
        // The aim x defaults to the opposing keeper's x unless flag 1 (centre 48.0) or flag 2
        // overrides it.
        targetX = (oppKeeper = units[activeTeam ^ 1][0])[0];
        targetZ = 0;
        int flags;
        if (((flags = actionTable[action * 3]) & 1) != 0) {
            targetX = 3145728;
        } else if ((flags & 2) != 0) {
            // Flag 0x100 widens the margin from 4 to 517. A left aim is (48 − margin) << 16,
            // clamped to between 3.0 and 8.0 left of the opposing keeper. With margin 4 and the
            // keeper at 50.0 this gives 44.0. A right aim mirrors this with margin − 4.
            int margin = 4;
            if ((flags & 0x100) != 0) {
                margin = 517;
            }
            if (aimLeft > aimRight) {
                if ((targetX = 48 - margin << 16) > oppKeeper[0] - 196608) {
                    targetX = oppKeeper[0] - 196608;
                }
                if (targetX < oppKeeper[0] - 524288) {
                    targetX = oppKeeper[0] - 524288;
                }
            } else {
                margin -= 4;
                if ((targetX = 48 + margin << 16) < oppKeeper[0] + 196608) {
                    targetX = oppKeeper[0] + 196608;
                }
                if (targetX > oppKeeper[0] + 524288) {
                    targetX = oppKeeper[0] + 524288;
                }
            }
        }
        if ((flags & 0x40) != 0) {
            targetY = oppKeeper[1];
            depth = oppKeeper[30];
        }
        int anim;
        // The third table entry is used only when flag 2 aims right.
        if ((flags & 2) != 0 && aimLeft <= aimRight) {
            anim = actionTable[action * 3 + 2];
        } else {
            anim = actionTable[action * 3 + 1];
        }
        if ((flags & 0x20) != 0) {
            if (shotPower > 50) {
                flags |= 8;
            } else {
                flags |= 0x10;
            }
        }
        // The first set flag wins. Flag 4 gives a random 0 to 1792 in steps of 256. Flag 8 gives
        // 400 − 3·player[31], floored at 0. Flag 0x10 gives 800 + 3·player[31]. Flag 0x80 gives
        // 1600.
        if ((flags & 4) != 0) {
            targetZ = (GameUtils.nextRandom() & 7) << 8;
        } else if ((flags & 8) != 0) {
            if ((targetZ = 400 - 3 * player[31]) < 0) {
                targetZ = 0;
            }
        } else if ((flags & 0x10) != 0) {
            targetZ = 800 + 3 * player[31];
        } else if ((flags & 0x80) != 0) {
            targetZ = 1600;
        }
        // Actions 10, 11 and 12 skip counter 11 and aim outside the nearer post by half the
        // player's distance to it. For example x 40.0 aims at 42.5 − 1.25 = 41.25, and x 60.0 aims
        // at 53.5 + 3.25 = 56.75.
        if (action != 11 && action != 10 && action != 12) {
            scores[activeTeam][11]++;
        } else {
            if (player[0] < 3145728) {
                int postX = 2785280;
                if ((targetX = 2785280 - player[0] >> 1) < 0) {
                    targetX = -targetX;
                }
                targetX = postX - targetX;
                if (action == 11) {
                    anim = 58;
                }
            } else {
                int postX = 3506176;
                if ((targetX = 3506176 - player[0] >> 1) < 0) {
                    targetX = -targetX;
                }
                targetX = postX + targetX;
                if (action == 11) {
                    anim = 59;
                }
            }
            if (action == 12) {
                // Action 12 aims 40.0 ahead in the attacking direction, with fixed depth 50 and
                // shotPower 30.
                targetY = player[20] == 0 ? player[1] + 2621440 : player[1] - 2621440;
                depth = 50;
                shotPower = 30;
            }
        }
        if (action == 14) {
            // Action 14 aims 100.0 ahead at the post on aimX's side of centre; 58 or 59 follows
            // the keeper's side.
            targetY = player[20] == 0 ? player[1] + 6553600 : player[1] - 6553600;
            if (3145728 - targetX > 0) {
                targetX = 2785280;
            } else {
                targetX = 3506176;
            }
            if (targetX < oppKeeper[0]) {
                anim = 58;
            } else {
                anim = 59;
            }
        }
        if (action == 15) {
            targetY = player[20] == 0 ? player[1] + 6553600 : player[1] - 6553600;
            // The x lands within 5.5 units of 48.0, since the remainder's size is under 1408 and
            // it is shifted by 8.
            if ((targetX = 3145728 + (GameUtils.nextRandom() % 1408 << 8)) < oppKeeper[0]) {
                anim = 60;
            } else {
                anim = 61;
            }
            targetZ = 1601;
        }
        if (action == 16) {
            targetZ = 0;
        }
        // These clamps keep the ±40.0 and ±100.0 aims on the pitch.
        if (targetY > 10485660) {
            targetY = 10485660;
        }
        if (targetY < 100) {
            targetY = 100;
        }
        if (depth < 0) {
            depth = -depth;
        }
        if (targetZ < 0) {
            targetZ = -targetZ;
        }
        // curve is (3/4 of direction plus 48 × depth × (150 − shotPower) / 100), all divided
        // by 4. For example direction 400, depth 20 and shotPower 50 give (300 + 960) >> 2 = 315.
        // The same inputs give nearLift (100 + 1280) >> 2 = 345.
        curve = (targetZ * 3 >> 2) + 48 * depth * (150 - shotPower) / 100 >> 2;
        nearLift = (targetZ >> 2) + (depth << 6) * (150 - shotPower) / 100 >> 2;
        // The anim must be written after applyAction, so that field 26 ends up with this value.
        // Above depth 53 it is cleared to 0.
        applyAction(oppKeeper, activeTeam ^ 1, 0, 0, 31);
        oppKeeper[26] = anim;
        if (depth > 53) {
            oppKeeper[26] = 0;
        }
        return 0;
    }

    private static void setUpShootoutKick() {
        if (checksumF != hashString(lookupKeys[18]) - hashSalt) {
            return;
        }
        int angle;
        int radius;
        int[] player;
        activeTeam = shootoutKicks & 1;
        // The loop steps the side's counter backwards, wrapping from 0 to 10, and skips units
        // whose field 51 is 2 or 3. At least one of the eleven must be neither, or the loop does
        // not end.
        do {
            shootoutTakers[activeTeam]--;
            if (shootoutTakers[activeTeam] < 0) {
                shootoutTakers[activeTeam] = 10;
            }
        } while (units[activeTeam][shootoutTakers[activeTeam]][51] == 2 || units[activeTeam][shootoutTakers[activeTeam]][51] == 3);
        GameEngine.applyAction(units[0][0], 0, 0, 0, 0);
        GameEngine.applyAction(units[1][0], 1, 0, 0, 0);
        frameTable[activeTeam][0][10] = 0;
        frameTable[activeTeam ^ 1][0][10] = 0;
        GameEngine.setState(16777216, 0);
        GameEngine.setState(0x2000000, 0);
        // Current and field 18/19 positions are set together. j & 1 alternates sides, so the teams
        // interleave along the spiral.
        if (checkHide == hashString(lookupKeys[5]) - hashSalt) {
            radius = 100;
            angle = 0;
            // Spread all 22 players on a widening spiral around the centre spot
            for (int j = 0; j < 22; j++) {
                player = units[j & 1][j >> 1];
                player[18] = player[0] = 0x300000 + ((sinTable[angle & 255] * radius) >> 8);
                player[19] = player[1] = 0x500000 + ((sinTable[(angle + 64) & 255] * radius) >> 8);
                player[21] = 0;
                radius += 80;
                angle += 16;
            }
        }
        // The target is computed only after every unit has been placed.
        GameEngine.computeTargetPoint(activeTeam ^ 1, units[activeTeam ^ 1][0]);
        GameEngine.commandTeam(0, 5);
        GameEngine.commandTeam(1, 5);
        GameEngine.setState(16777216, 0);
        GameEngine.setState(0x2000000, 0);
    }

    private static void recordShootoutKick(boolean hit) {
        if (checkKey != hashString(lookupKeys[16]) - hashSalt) {
            return;
        }
        // The low bit of shootoutKicks picks the side and bits 1 to 3 pick one of 8 entries, so the
        // 17th count overwrites the first. The cooldown is reset whether or not it is a hit.
        penaltyResults[shootoutKicks & 1][(shootoutKicks >> 1) & 7] = hit;
        if (hit) {
            scores[shootoutKicks & 1][8]++;
        }
        cooldown = 20;
    }

    /**
     * Returns an available player of the given side, preferring the one in
     * the slot slotOrder gives for the role, or null if none is free.
     */
    private static int[] findFreeUnit(int role, int side) {
        if (checkA2 != hashString(lookupKeys[3]) - hashSalt) {
            return null;
        }
        int[] unit;
        int i;
        // The role picks the preferred slot through slotOrder.
        // A unit is free when field 51 is below 2 and bit 16777216 of field 10 is clear. The
        // fallback scans slots 10 down to 1 and never slot 0.
        if ((unit = units[side][slotOrder[role]])[51] >= 2 || (unit[10] & 16777216) != 0) {
            i = 10;
            while (i > 0) {
                if ((unit = units[side][i])[51] < 2 && (unit[10] & 16777216) == 0) {
                    return unit;
                }
                i--;
            }
            return null;
        } else {
            return unit;
        }
    }

    /**
     * Switches unit pl to actionId. Each action has four bytes in actionData: animation, mode
     * bits, a value for pl[27] and one for pl[26]; a negative byte leaves that field as it is.
     */
    private static void applyAction(final int[] pl, final int side, final int targetX, final int targetY, final int actionId) {
        // integrity check: do nothing unless the lookup key hashes to the expected value
        if (checkKey != hashString(lookupKeys[16]) - hashSalt) {
            return;
        }
        // Four bytes per action, so action 9 reads entries 36 to 39.
        final int actionBase = actionId << 2;
        // A null unit is only checked after the key check, and returns with nothing changed.
        if (pl == null) {
            return;
        }
        boolean onSpecialTile = false;
        if ((squadTexts[0][lineupSlots[0][pl[13]] * 3 + 2][0] & 8) != 0) {
            onSpecialTile = true;
        }
        // The old action is kept before pl[25] is overwritten, because leaving action 32 must
        // clear bit 512 of ballRecord[10] (-513 clears only that bit).
        final int previousActionId = pl[25];
        pl[25] = actionId;
        // Flags in pl[10] start empty for every action; the branches below OR their own bits back
        // in.
        pl[10] = 0;
        if (previousActionId == 32) {
            ballRecord[10] &= -513;
        }
        if (actionData[actionBase] >= 0) {
            setAnimation(pl, actionData[actionBase]);
        }
        if (actionData[actionBase + 2] >= 0) {
            pl[27] = actionData[actionBase + 2];
        }
        if (actionData[actionBase + 3] >= 0) {
            pl[26] = actionData[actionBase + 3];
        }
        // Mode bits: 1 resets speed, 2 sets pl[6], 4 or 8 set a waypoint, 16 stores the target, 32
        // makes pl the active shooter, 64 reloads pl[27] at the end.
        final byte modeFlags = actionData[actionBase + 1];
        if ((modeFlags & 1) != 0) {
            resetSpeedVector(pl);
        }
        if ((modeFlags & 2) != 0) {
            pl[6] = 32;
        }
        if ((modeFlags & 4) != 0) {
            setWaypoint(pl, targetX, targetY);
        } else if ((modeFlags & 8) != 0) {
            setWaypoint(pl, pl[18], pl[19]);
        }
        if ((modeFlags & 16) != 0) {
            pl[18] = targetX;
            pl[19] = targetY;
        }
        if ((modeFlags & 32) != 0) {
            setPieceTaker = pl;
        }
        if (actionId == 9) {
            pl[10] |= 1;
            if (previousActionId != 32) {
                pl[48] = 0;
            } else {
                ballRecord[10] &= -513;
            }
            goalkeeper = pl;
            if (scores[side][0] == 1) {
                lastSteerDir = -1;
            }
        } else if (actionId == 64) {
            // no extra setup for this action
        } else if (actionId == 97) {
            pl[52] = pl[52];
            if (pl[30] < 10) {
                // Position of ballRecord after pl[30] steps at its current velocity; the >> 8
                // scales both offsets down before taking the angle.
                final int dx = ballRecord[0] + ballRecord[3] * pl[30] - pl[0];
                final int dy = ballRecord[1] + ballRecord[4] * pl[30] - pl[1];
                int angle = GameUtils.atan2Angle(dx >> 8, dy >> 8);
                // sinTable holds 256 steps per turn, so adding 64 gives the quarter-turn component
                // for pl[4].
                pl[3] = sinTable[angle & 255];
                pl[4] = sinTable[(angle + 64) & 255];
                pl[17] = angle;
            }
            // Multiplies the velocity by 1.5, e.g. 100 becomes 150.
            pl[3] = pl[3] * 3 >> 1;
            pl[4] = pl[4] * 3 >> 1;
        } else if (actionId == 99) {
            int rangeLimit = 5;
            if (difficultyScale == 4) {
                rangeLimit = 8;
            }
            pl[49] = pl[30];
            // Clamps pl[49] to the range (rangeLimit - 2) * difficultyScale to rangeLimit *
            // difficultyScale, e.g. 6 to 10 when difficultyScale is 2, and 24 to 32 when it is 4.
            if (pl[49] > rangeLimit * difficultyScale) {
                pl[49] = rangeLimit * difficultyScale;
            }
            if (pl[49] < (rangeLimit - 2) * difficultyScale) {
                pl[49] = (rangeLimit - 2) * difficultyScale;
            }
            // Gives 76 when pl[39] is 0, 38 when it is 128 and 1 when it is 256.
            pl[50] = 1 + (75 * (256 - pl[39]) >> 8);
            pl[28] = ballRecord[18];
        } else if (actionId == 89) {
            int rangeLimit = 9;
            if (difficultyScale == 4) {
                rangeLimit = 11;
            }
            pl[49] = pl[30];
            if (pl[49] > rangeLimit * difficultyScale) {
                pl[49] = rangeLimit * difficultyScale;
            }
            if (pl[49] < (rangeLimit - 2) * difficultyScale) {
                pl[49] = (rangeLimit - 2) * difficultyScale;
            }
            pl[50] = 1 + (75 * (256 - pl[39]) >> 8);
            pl[28] = ballRecord[18];
        } else if (actionId == 75) {
            if (ballRecord[2] >= 313344) {
                setAnimation(pl, 2);
            } else {
                setAnimation(pl, 3);
            }
        } else if (actionId == 79) {
            if (actionFlags == 32 || actionFlags == 8388608) {
                int oddSlot = pl[13] & 0x1;
                // Gives 0 or 192, because the multiplication binds before the shift.
                pl[17] = 6 * oddSlot << 5;
            } else {
                // Multiples of 32 from 0 to 160.
                pl[17] = (pl[13] % 6 << 5);
            }
            pl[16] = pl[17];
        } else if (actionId == 81) {
            int oddSlot = pl[13] & 0x1;
            pl[17] = 6 * oddSlot << 5;
            pl[16] = pl[17];
        } else if (actionId == 77 || actionId == 14) {
            pl[52] = pl[52];
            pl[10] |= 2048;
        } else if (actionId == 86) {
            if (side == 0) {
                pl[10] |= 0x1000000;
                byte tile = lineupSlots[0][pl[13]];
                // Clears the low three bits and then sets them to 3.
                squadTexts[0][tile * 3 + 2][0] &= 65528;
                squadTexts[0][tile * 3 + 2][0] |= 3;
                MenuScreen.slotFlags[tile] = 3;
                // Clears bits 6 to 8 and puts a value from 1 to 4 there; the + binds before the
                // shift.
                MenuScreen.attr[0 + tile] &= -449;
                MenuScreen.attr[0 + tile] |= Math.abs(GameUtils.nextRandom() % 4) + 1 << 6;
                // The count sits in the top byte, and the arithmetic shift reads it back signed.
                int counter = (MenuScreen.attr[20 + tile] & -16777216) >> 24;
                counter++;
                MenuScreen.attr[20 + tile] &= 16777215;
                MenuScreen.attr[20 + tile] |= counter << 24;
            }
            pl[27] = 200;
            pl[26] = 96;
        } else if (actionId == 10) {
            // Adds 42/256 of pl[30], e.g. 10 + 21 = 31 when pl[30] is 128.
            pl[27] = 10 + (42 * pl[30] >> 8);
            ballRecord[19] = pl[16] = pl[20];
            pl[17] = pl[29];
            retargetDelay = 0;
            lastSeenAngle = pl[17];
        } else if (actionId == 13) {
            pl[17] = pl[29];
            pl[16] = pl[29];
            lastSteerDir = -1;
        } else if (actionId == 36) {
            pl[50] = 0;
        } else if (actionId == 26) {
            frameTable[side][0][10] = 0;
        } else if (actionId == 27) {
            pl[49] = pl[30] >> 1;
            pl[50] = 1;
        } else if (actionId == 30) {
            if (shortPassRequested) {
                if ((GameUtils.nextRandom() & 0x7f) < 64) {
                    setAnimation(pl, 20);
                } else {
                    setAnimation(pl, 21);
                }
            } else {
                setAnimation(pl, 13);
            }
        } else if (actionId == 32) {
            pl[22] = 1;
            resetSpeedVector(ballRecord);
        } else if (actionId == 37 || actionId == 38) {
            pl[3] >>= 1;
            pl[4] >>= 1;
        } else if (actionId == 85) {
            final int dx = ballRecord[0] + ballRecord[3] * pl[30] - pl[0];
            final int dy = ballRecord[1] + ballRecord[4] * pl[30] - pl[1];
            int angle = GameUtils.atan2Angle(dx >> 8, dy >> 8);
            pl[3] = sinTable[angle & 255] * 3 >> 1;
            pl[4] = sinTable[(angle + 64) & 255] * 3 >> 1;
            pl[17] = angle;
        } else if (actionId == 90) {
            if (previousActionId != 92) {
                pl[52] += 2200;
            }
            pl[10] |= 0x1;
            int ang = pl[16];
            pl[17] = ang;
            pl[50] = 5;
            int owner = ballRecord[18];
            // The low bit of owner picks the side, and the other bits pick the index into
            // units.
            if (units[owner & 0x1][owner >> 1] == pl && pl[30] <= 10) {
                // The speed scales with pl[42]; when pl[42] is 220 each component is twice the
                // table value.
                pl[3] = (sinTable[ang & 255] << 1) * pl[42] / 220;
                pl[4] = (sinTable[(ang + 64) & 255] << 1) * pl[42] / 220;
                // ballRecord takes 220/255 of pl's velocity and starts one step ahead of pl.
                ballRecord[3] = pl[3] * 220 / 255;
                ballRecord[4] = pl[4] * 220 / 255;
                ballRecord[0] = pl[0];
                ballRecord[1] = pl[1];
                ballRecord[0] += ballRecord[3];
                ballRecord[1] += ballRecord[4];
                if (onSpecialTile) {
                    ballRecord[10] |= 4096;
                    ballRecord[24] = 5;
                }
            } else {
                // The target replaces the current heading only when both coordinates are nonzero.
                if (targetX != 0 && targetY != 0) {
                    ang = GameUtils.atan2Angle((targetX - pl[0]) >> 8, (targetY - pl[1]) >> 8);
                }
                pl[3] = (sinTable[ang & 255] << 1) * pl[42] / 220;
                pl[4] = (sinTable[(ang + 64) & 255] << 1) * pl[42] / 220;
            }
            pl[16] = ang;
            pl[17] = ang;
        } else if (actionId == 92) {
            pl[10] |= 0x1;
            pl[3] = pl[4] = 0;
        } else if (actionId == 91) {
            pl[52] = pl[52];
            int dx = targetX - pl[0];
            int dy = targetY - pl[1];
            int angle = GameUtils.atan2Angle(dx >> 8, dy >> 8);
            pl[16] = angle;
            pl[17] = angle;
            // pl[50] must be nonzero; the velocity covers the whole distance in pl[50] steps.
            pl[3] = dx / pl[50];
            pl[4] = dy / pl[50];
        }
        else if (actionId >= 39 && actionId <= 61) {
            // Seven ints per action from 39 to 61: the state for pl[20] == 0, the state otherwise,
            // and then the arc seed.
            final int base = (actionId - 39) * 7;
            if (actorFlags[base] >= 0) {
                setAnimation(pl, pl[20] == 0 ? actorFlags[base] : actorFlags[base + 1]);
            }
            if (actorFlags[base+2] >= 0) {
                int[] extra0 = frameTable[side][0];
                int[] extra1 = frameTable[side][1];
                int seed = actorFlags[base+2];
                if (expectedHashA == hashString(lookupKeys[9]) - hashSalt) {
                    // When ballRecord[4] is not positive, the divisor is 1.
                    int steps = (256 - (ballRecord[3] + ballRecord[4])) / (ballRecord[4] > 0 ? ballRecord[4] : 1);
                    if (seed == 1) {
                        int endX = aimPosX[3] << 10;
                        int endY = aimPosY[3] << 10;
                        int endZ = aimPosZ[3] << 10;
                        playerPathX[0] = pl[0] >> 10;
                        playerPathY[0] = pl[1] >> 10;
                        playerPathZ[0] = 0;
                        // The >> binds after the subtraction, so this is the midpoint between pl
                        // and the end point. Both middle points are raised by 25600, which is 25
                        // after >> 10.
                        playerPathX[1] = (pl[0] + (endX - pl[0] >> 1)) >> 10;
                        playerPathY[1] = (pl[1] + (endY - pl[1] >> 1)) >> 10;
                        playerPathZ[1] = (endZ + 25600) >> 10;
                        playerPathX[2] = (pl[0] + (endX - pl[0] >> 1)) >> 10;
                        playerPathY[2] = (pl[1] + (endY - pl[1] >> 1)) >> 10;
                        playerPathZ[2] = (endZ + 25600) >> 10;
                        playerPathX[3] = endX >> 10;
                        playerPathY[3] = endY >> 10;
                        playerPathZ[3] = endZ >> 10;

                        pl[3] = 0;
                        extra0[3] = 0;
                        extra1[3] = 0;
                        if (steps < 1) {
                            steps = 1;
                        }
                        // The step size is 256 / steps. The shortfall is put into the start value,
                        // e.g. steps 10 gives step 25 and start 7, so ten steps reach 257.
                        int step = 256 / steps;
                        if (step * steps < 256) {
                            extra0[3] = 255 - step * steps + 2;
                        }
                        extra0[4] = step;
                        extra0[10] |= 8388608;
                    }
                    if (seed == 2) {
                        int endX = aimPosX[3] << 10;
                        int endY = aimPosY[3] << 10;
                        int endZ = aimPosZ[3] << 10;
                        playerPathX[0] = pl[0] >> 10;
                        playerPathY[0] = pl[1] >> 10;
                        playerPathZ[0] = 0;
                        playerPathX[1] = (pl[0] + (endX - pl[0] >> 1)) >> 10;
                        playerPathY[1] = (pl[1] + (endY - pl[1] >> 1)) >> 10;
                        playerPathZ[1] = (endZ) >> 10;
                        playerPathX[2] = (pl[0] + (endX - pl[0] >> 1)) >> 10;
                        playerPathY[2] = (pl[1] + (endY - pl[1] >> 1)) >> 10;
                        playerPathZ[2] = (endZ) >> 10;
                        playerPathX[3] = endX >> 10;
                        playerPathY[3] = endY >> 10;
                        playerPathZ[3] = endZ >> 10;

                        pl[3] = 0;
                        extra0[3] = 0;
                        extra1[3] = 0;
                        if (steps < 1) {
                            steps = 1;
                        }
                        int step = 256 / steps;
                        if (step * steps < 256) {
                            extra0[3] = 255 - step * steps + 2;
                        }
                        extra0[4] = step;
                        extra0[10] |= 8388608;
                    } else if (seed == 3) {
                        int endX = aimPosX[3] << 10;
                        int endY = aimPosY[3] << 10;
                        int dx = (endX - pl[0]) >> 8;
                        int dy = (endY - pl[1]) >> 8;
                        // 4194304 is 2048 squared. Past that distance, in >> 8 units, the end
                        // point is pulled in to 8 times the table vector from pl.
                        boolean enableAimAssist = dx * dx + dy * dy > 4194304;
                        if (enableAimAssist) {
                            int ang = GameUtils.atan2Angle(dx, dy);
                            endX = pl[0] + (sinTable[ang & 255] << 3);
                            endY = pl[1] + (sinTable[(ang + 64) & 255] << 3);
                        }
                        int endZ = aimPosZ[3] << 10;
                        // Caps the height at 200 << 10.
                        if (endZ > 204800) {
                            endZ = 204800;
                        }
                        playerPathX[0] = pl[0] >> 10;
                        playerPathY[0] = pl[1] >> 10;
                        playerPathZ[0] = 0;
                        playerPathX[1] = (pl[0] + (endX - pl[0] >> 1)) >> 10;
                        playerPathY[1] = (pl[1] + (endY - pl[1] >> 1)) >> 10;
                        playerPathZ[1] = (endZ + 25600) >> 10;
                        playerPathX[2] = (pl[0] + (endX - pl[0] >> 1)) >> 10;
                        playerPathY[2] = (pl[1] + (endY - pl[1] >> 1)) >> 10;
                        playerPathZ[2] = (endZ + 25600) >> 10;
                        playerPathX[3] = endX >> 10;
                        playerPathY[3] = endY >> 10;
                        playerPathZ[3] = endZ >> 10;

                        pl[3] = 0;
                        extra0[3] = 0;
                        extra1[3] = 0;
                        if (steps < 1) {
                            steps = 1;
                        }
                        // This seed takes five more steps than the other seeds.
                        steps += 5;
                        int step = 256 / steps;
                        if (step * steps < 256) {
                            extra0[3] = 255 - step * steps + 2;
                        }
                        extra0[4] = step;
                        extra0[10] |= 8388608;
                    }
                }
            }
            if (actionId == 40 || actionId == 42 || actionId == 44 || actionId == 46) {
                ballRecord[10] = 0;
            }
        } else if (actionId == 87) {
            int heading;
            // 3145728 is 3 << 20. The unit turns to heading 190 on one side of it and to 64 on the
            // other.
            if (pl[0] < 3145728) {
                heading = 190;
            } else {
                heading = 64;
            }
            pl[17] = heading;
            pl[16] = heading;
            // The speed is 300/256 of the table value.
            pl[3] = sinTable[heading & 255] * 300 >> 8;
            pl[4] = sinTable[(heading + 64) & 255] * 300 >> 8;
            pl[27] = 15;
            pl[6] = 255;
            pl[23] = 28;
        }
        // Runs last, so it uses the pl[23] set above, e.g. 28 after action 87.
        if ((modeFlags & 64) != 0) {
            pl[27] = animTable[pl[23]][3];
        }

    }

    /**
     * Runs one step of a player's state machine (state in player[25]).
     * Returns whether the player was handled as busy this frame.
     */
    private static boolean updatePlayer(int[] player, int side) {
        // integrity check
        if (checkA != hashString(lookupKeys[10]) - hashSalt) {
            // A failed check skips the whole step and reports the player as not busy.
            return false;
        }
        int dirX = 0;
        int dirY = 0;
        int state = player[25];
        boolean handled = false;
        int skilled = 0;
        // Bit 8 of the third glyph entry for the player's slot marks a skilled player. Several
        // states below branch on it.
        if ((squadTexts[side][lineupSlots[side][player[13]] * 3 + 2][0] & 8) != 0) {
            skilled = 1;
        }
        int playerIndex = player[13];
        // States 39 to 61 follow a curve stored in frameTable[side][0]. Each of these states owns
        // seven actorFlags entries starting at (state - 39) * 7, so state 41 uses entries 14 to
        // 20. Entry 6 is a bit set, entries 3 and 4 are offsets, and entry 5 is the follow-up
        // state.
        if (state >= 39 && state <= 61) {
            int[] trajectory = frameTable[side][0];
            int flagBase = (player[25] - 39) * 7;
            handled = true;
            facing = 1;
            player[10] |= 1;
            // Bit 0x100 mirrors the horizontal offset applied after the curve position.
            if ((actorFlags[flagBase + 6] & 0x100) != 0) {
                facing = -1;
            }
            // While bit 0x800000 is set the curve is still being walked. path[3] is the parameter
            // out of 256 and path[4] is the step per frame.
            if ((trajectory[10] & 0x800000) != 0) {
                frameTable[side][0][10] |= 1;
                int[] path = frameTable[side][0];
                int reachedEnd;
                if (checkA2 != hashString(lookupKeys[3]) - hashSalt) {
                    reachedEnd = 0;
                } else if (path[3] + path[4] >= 256) {
                    path[3] = 256 - path[4];
                    interpolateBezier(path, playerPathX, playerPathY, playerPathZ);
                    int prevX = path[0];
                    int prevY = path[1];
                    int prevZ = path[2];
                    path[3] = 256;
                    interpolateBezier(path, playerPathX, playerPathY, playerPathZ);
                    path[3] = path[0] - prevX;
                    path[4] = path[1] - prevY;
                    path[5] = path[2] - prevZ;
                    // Clearing the bit ends the walk, so the next frame takes the landing branch.
                    path[10] &= ~0x800000;
                    reachedEnd = 1;
                } else {
                    path[3] += path[4];
                    interpolateBezier(path, playerPathX, playerPathY, playerPathZ);
                    reachedEnd = 0;
                }
                // Velocity is copied only on the final step, while position is copied every step.
                if (reachedEnd != 0) {
                    copyValues(frameTable[side][0], player, 3, 3);
                }
                copyValues(frameTable[side][0], player, 0, 3);
                if ((actorFlags[flagBase + 6] & 4) != 0) {
                    copyValues(frameTable[side][0], ballRecord, 0, 3);
                }
                // The actorFlags offsets are added on top of the curve position. A negative
                // moveSign mirrors the x offset.
                player[0] += facing * actorFlags[flagBase + 3];
                player[2] -= actorFlags[flagBase + 4];
            } else if (player[2] <= 0 && player[27] <= 0) {
                if ((actorFlags[flagBase + 6] & 0x84) != 0) {
                    if (gameMode == 1 || gameMode == 2) {
                        setState(262144, -1);
                    }
                    applyAction(player, side, 0, 0, 29);
                } else if ((ballRecord[10] & 0x40) == 0 && player[2] <= 0 && ballRecord[2] <= 0) {
                    applyAction(player, side, 0, 0, 26);
                }
            }
            // The grid key ORs the side into 0x3e, giving 0x3e for side 0 and 0x3f for side 1.
            addToGrid(frameTable[side][0], 0x3e | side);
            if ((actorFlags[flagBase + 6] & 2) != 0) {
                // Aim coordinates are shifted left by 10 before the difference with ballRecord,
                // and the result is reduced by 8 bits for atan2Angle.
                dirX = (aimPosX[0] << 10) - ballRecord[0] >> 8;
                dirY = (aimPosY[0] << 10) - ballRecord[1] >> 8;
                player[17] = GameUtils.atan2Angle(dirX, dirY);
            } else if ((actorFlags[flagBase + 6] & 8) != 0) {
                if (gameMode == 3) {
                    // 128 is a half turn.
                    player[17] = 128;
                } else {
                    player[17] = player[20];
                }
            }
            // This labelled block lets each set-piece case leave with break setPiece. Cases 47,
            // 48, 50 and 51 instead drop out of the switch into the shared aiming code after it.
            setPiece: {
                // Runs when bit 0x400 is set on either path entry or on the player, unless the
                // state's flags include 0x10.
                if (((frameTable[side][0][10] & 0x400) != 0 || (player[10] & 0x400) != 0 || (frameTable[side][1][10] & 0x400) != 0)
                        && (actorFlags[flagBase + 6] & 0x10) == 0) {
                    gainPossession(player, side);
                    int[] kicker = player;
                    if (checkA == hashString(lookupKeys[10]) - hashSalt) {
                        int kickTeam = side;
                        int kickState = kicker[25];
                        switch (kicker[25]) {
                            case 39:
                            case 41:
                            case 43:
                            case 45:
                                {
                                    // The odd states map to the next state up: 39 to 40, 41 to 42,
                                    // 43 to 44 and 45 to 46.
                                    int dirSign = kickState != 43 && kickState != 39 ? 1 : -1;
                                    int nextState;
                                    if (kickState != 39 && kickState != 41) {
                                        if (dirSign < 0) {
                                            nextState = 44;
                                        } else {
                                            nextState = 46;
                                        }
                                    } else if (dirSign < 0) {
                                        nextState = 40;
                                    } else {
                                        nextState = 42;
                                    }
                                    applyAction(kicker, kickTeam, 0, 0, nextState);
                                    setState(262144, -1);
                                    break setPiece;
                                }
                            case 47:
                            case 48:
                                ballRecord[2] = 0;
                                ballRecord[5] = 65536;
                                break;
                            case 49:
                                {
                                    setAnimation(kicker, 45);
                                    // The shot angle adds a half turn plus 0 to 31 random steps,
                                    // so the ball leaves roughly away from the aim point.
                                    int shotAngle = GameUtils.atan2Angle((aimPosX[0] << 10) - ballRecord[0] >> 8, (aimPosY[0] << 10) - ballRecord[1] >> 8)
                                            + (128 + (GameUtils.nextRandom() & 0x1f));
                                    // The start height is above the kicker: kicker height plus
                                    // kicker[12] << 8 plus 32768.
                                    ballRecord[2] = kicker[2] + (kicker[12] << 8) + 32768;
                                    ballRecord[3] = sinTable[shotAngle & 0xff];
                                    ballRecord[4] = sinTable[shotAngle + 64 & 0xff];
                                    ballRecord[5] = 204800;
                                    break setPiece;
                                }
                            case 50:
                            case 51:
                                break;
                            case 52:
                                applyAction(kicker, kickTeam, 0, 0, 53);
                                break setPiece;
                            case 54:
                                setState(262144, -1);
                                applyAction(kicker, kickTeam, 0, 0, 29);
                                break setPiece;
                            case 55:
                                setState(262144, -1);
                                applyAction(kicker, kickTeam, 0, 0, 29);
                                break setPiece;
                            case 56:
                                {
                                    applyAction(kicker, kickTeam, 0, 0, 0);
                                    int shotAngle = GameUtils.atan2Angle((aimPosX[0] << 10) - ballRecord[0] >> 8, (aimPosY[0] << 10) - ballRecord[1] >> 8) + (GameUtils.nextRandom() & 0x1f);
                                    ballRecord[3] = sinTable[shotAngle & 0xff];
                                    ballRecord[4] = sinTable[shotAngle + 64 & 0xff];
                                    ballRecord[5] = 204800;
                                    break setPiece;
                                }
                            default:
                                break setPiece;
                        }
                        int goalDx;
                        // States 50 and 47 aim at x = 2424832 (37 << 16); the others aim at
                        // 3866624 (59 << 16). These lie 11 units either side of the centre line at
                        // 3145728 (48 << 16).
                        if (kicker[25] != 50 && kicker[25] != 47) {
                            goalDx = 3866624 - ballRecord[0];
                        } else {
                            goalDx = 2424832 - ballRecord[0];
                        }
                        // The target y is either 160 << 16 or 0, chosen by scores[kickTeam][6].
                        int angle = GameUtils.atan2Angle(goalDx >> 8, ((scores[kickTeam][6] == 1 ? 160 : 0) << 16) - ballRecord[1] >> 8);
                        ballRecord[3] = sinTable[angle & 0xff];
                        ballRecord[4] = sinTable[angle + 64 & 0xff];
                        // ballRecord is placed along the chosen direction at twice frameTable slot
                        // 11 from the path point.
                        ballRecord[0] = frameTable[kickTeam][0][0] + (sinTable[angle & 0xff] * (frameTable[kickTeam][0][11] << 1) >> 8);
                        ballRecord[1] = frameTable[kickTeam][0][1] + (sinTable[angle + 64 & 0xff] * (frameTable[kickTeam][0][11] << 1) >> 8);
                    }
                }
            }
            player[27]--;
            // Only a grounded player that finishes its countdown leaves the curve state.
            if (player[27] == 0 && player[2] == 0) {
                if ((actorFlags[flagBase + 6] & 0x20) != 0 && gameMode == 1) {
                    pathMode = 3;
                    rebuildSegments();
                }
                // In mode 4 with flag 0x40 the player stays in this state and only arms a 20-frame
                // cooldown when none is running.
                if (gameMode == 4 && (actorFlags[flagBase + 6] & 0x40) != 0) {
                    if (cooldown <= 0) {
                        cooldown = 20;
                    }
                } else {
                    applyAction(player, side, 0, 0, actorFlags[flagBase + 5]);
                }
            }
            // Flag 0x80 pins ballRecord to the player. It sits 24576 (0.375 units) back along the
            // mirrored x and 16384 above, except with animation 6, where it takes the player
            // position exactly.
            if ((actorFlags[flagBase + 6] & 0x80) != 0) {
                resetSpeedVector(ballRecord);
                if (player[23] != 6) {
                    ballRecord[0] = player[0] - facing * 24576;
                    ballRecord[1] = player[1];
                    ballRecord[2] = player[2] + 16384;
                } else {
                    copyValues(player, ballRecord, 0, 3);
                }
            }
            // States 47 and 48 lose their horizontal speed on landing.
            if ((player[25] == 47 || player[25] == 48) && player[2] == 0) {
                player[3] = 0;
                player[4] = 0;
            }
        }
        // This second dispatch runs for every state. The curve states handled above reach the
        // default case.
        switch (player[25]) {
            case 0:
                // Index 0 never idles in state 0 and is sent straight to state 26; units[side][0]
                // is read as the keeper later in this method.
                if (playerIndex == 0) {
                    applyAction(player, side, 0, 0, 26);
                    return true;
                }
                player[17] = player[29];
                if (player[27] == 0) {
                    // These action flags reset the idle counter.
                    if ((actionFlags & 0x81010) != 0) {
                        player[21] = 0;
                    }
                    // The idle threshold is player[41] plus one per 256 of (player[30] + 1). For
                    // example, player[41] = 20 and player[30] = 511 give 22 frames.
                    if (++player[21] > player[41] + (player[30] + 1) / 256) {
                        player[21] = 0;
                        // Offsets are reduced by 8 bits so the square fits an int. 160000 is 400
                        // squared, meaning 400 << 8 raw units, about 1.56 field units from home.
                        int offX = player[0] - player[18] >> 8;
                        int offY = player[1] - player[19] >> 8;
                        if (offX * offX + offY * offY > 160000) {
                            applyAction(player, side, player[18], player[19], 1);
                            break;
                        }
                        player[16] = player[29];
                    }
                    break;
                }
                player[27]--;
                break;
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 17:
            case 20:
            case 78:
                // aimAtTarget returns true on arrival; the state stored in player[26] then takes
                // over.
                if (aimAtTarget(2, player)) {
                    applyAction(player, side, 0, 0, player[26]);
                }
                break;
            case 9:
                {
                    int acted = 0;
                    // State 9 is the carrier. It becomes controlledPlayer, and player[48] counts the
                    // frames spent in this state.
                    cameraTarget = player;
                    player[48]++;
                    choosePassTargets(player);
                    // AI steering applies only while scores[side][0] is 0 and the mode is not 5.
                    // Otherwise the carrier becomes setPieceTaker.
                    if (scores[side][0] == 0) {
                        if (gameMode != 5) {
                            int[] carrier = player;
                            if (checksumF == hashString(lookupKeys[18]) - hashSalt) {
                                int runX = carrier[0] - carrier[18] >> 8;
                                int runY = carrier[1] - carrier[19] >> 8;
                                int ranFar = 0;
                                int easyPass = 0;
                                int nearGoal = 0;
                                // 26214400 is 5120 squared, so this needs more than 5120 << 8 raw
                                // units (20 field units) from home. The run must also be in the
                                // direction given by scores[activeTeam][6] or last over 100
                                // frames, and in any case more than 15 frames.
                                if (runX * runX + runY * runY > 26214400
                                        && (runY < 0 && scores[activeTeam][6] == 1 || runY > 0 && scores[activeTeam][6] == 0 || carrier[48] > 100)
                                        && carrier[48] > 15) {
                                    ranFar = 1;
                                }
                                if (ballInZone && (attackZone == 0 || attackZone == 1)) {
                                    easyPass = 1;
                                }
                                int centerOffset;
                                // The near-goal zone is y past 8716288 (133 units) or before
                                // 1703936 (26 units), within 2621440 (40 units) of the centre x.
                                if ((scores[activeTeam][6] == 0 && ballRecord[1] > 8716288 || scores[activeTeam][6] == 1 && ballRecord[1] < 1703936)
                                        && (centerOffset = ballRecord[0] - 3145728) > -2621440 && centerOffset < 2621440) {
                                    nearGoal = 1;
                                }
                                int heading = carrier[17];
                                int turned = 0;
                                // The look-ahead point lies ten sine steps along the heading and
                                // is tested against the field bounds of 0..6291456 (96 units) by
                                // 0..10485760 (160 units).
                                int aheadX = carrier[0] + sinTable[heading] * 10;
                                int aheadY = carrier[1] + sinTable[heading + 64 & 0xff] * 10;
                                if (aheadX >= 0 && aheadX <= 6291456) {
                                    if (aheadY >= 0 && aheadY <= 10485760) {
                                        // Only opponents whose player[30] is under 15 count. One
                                        // facing the carrier within 16 steps turns the carrier an
                                        // eighth turn (32 steps) away. The shared frame counter
                                        // limits this to once per 15 countdown ticks.
                                        for (int opponent = 0; opponent < 11; opponent++) {
                                            if (units[activeTeam ^ 1][opponent][30] < 15) {
                                                int headingGap;
                                                // The wrapped difference is folded into 0..128, so
                                                // headings 250 and 5 compare as 11 apart.
                                                int turnSign = (headingGap = (units[activeTeam ^ 1][opponent][29] + 128 & 0xff) - heading) > 0 ? 1 : -1;
                                                if (headingGap < -128 || headingGap > 128) {
                                                    turnSign = -turnSign;
                                                }
                                                if (headingGap < 0) {
                                                    headingGap = -headingGap;
                                                }
                                                if (headingGap > 128) {
                                                    headingGap = 256 - headingGap;
                                                }
                                                if (--frame <= 0 && headingGap <= 16) {
                                                    turned = 1;
                                                    ballRecord[19] = heading + 32 * (-1 * turnSign) & 0xff;
                                                    frame = 15;
                                                }
                                            }
                                        }
                                    } else if (carrier[20] == 0 && aheadX < 3145728 || carrier[20] == 128 && aheadX > 3145728) {
                                        ballRecord[19] = heading + 32 & 0xff;
                                    } else {
                                        ballRecord[19] = heading - 32 & 0xff;
                                    }
                                } else {
                                    // A look-ahead past a side line always counts as a turn, which
                                    // blocks the goal-ward heading below.
                                    if (carrier[20] == 0 && aheadX < 0 || carrier[20] == 128 && aheadX > 6291456) {
                                        ballRecord[19] = heading + 32 & 0xff;
                                    } else {
                                        ballRecord[19] = heading - 32 & 0xff;
                                    }
                                    turned = 1;
                                }
                                findNearestUnit(carrier, activeTeam ^ 1, 0);
                                // Without a turn, the carrier heads for its home x at an end line
                                // when it is fresh (under 5 frames) or the nearest opponent is
                                // beyond 983040 (15 << 16).
                                if (turned == 0 && (carrier[48] < 5 || distance > 983040)) {
                                    int toX = carrier[18] - carrier[0] >> 8;
                                    int toY = (scores[activeTeam][6] == 1 ? 0 : 10485760) - carrier[1] >> 8;
                                    ballRecord[19] = GameUtils.atan2Angle(toX, toY);
                                }
                                // The near-goal zone sets shotRequested, which drives the
                                // finishManeuver branch below. Otherwise a long run or an easy
                                // zone picks a pass target: shortPassTarget sets shortPassRequested,
                                // longPassTarget sets longPassRequested.
                                if (nearGoal != 0) {
                                    shotRequested = true;
                                } else if (easyPass != 0 || ranFar != 0) {
                                    if (shortPassTarget != null && shortPassTarget[13] > 0) {
                                        // Targets are coded as index << 1 | team; index 5 on team
                                        // 1 gives 11.
                                        carrier[28] = shortPassTarget[13] << 1 | activeTeam;
                                        shortPassRequested = true;
                                    } else if (longPassTarget != null && longPassTarget[13] > 0) {
                                        carrier[28] = longPassTarget[13] << 1 | activeTeam;
                                        longPassRequested = true;
                                    }
                                }
                            }
                        }
                    } else {
                        controlledPlayer = player;
                    }
                    // Bit 0x400 on the player gates all ball handling this frame.
                    if ((player[10] & 0x400) != 0) {
                        handled = true;
                        int speed = player[42];
                        int wanted;
                        if ((wanted = ballRecord[19] & 0xff) != (player[16] & 0xff)) {
                            // A turn wider than player[36] costs grip: player[6] drops by 12 down
                            // to a floor of 128, and speed scales by 220/256, about 86 percent.
                            int turn = wanted - player[16];
                            int turnLimit = player[36];
                            if (turn < 0) {
                                turn = -turn;
                            }
                            if (turn > 128) {
                                turn = 256 - turn;
                            }
                            if (turn < turnLimit) {
                                if (ballRecord[5] == 0) {
                                    ballRecord[5] = 16383;
                                }
                            } else {
                                player[6] -= 12;
                                if (player[6] < 128) {
                                    player[6] = 128;
                                }
                                speed = speed * 220 >> 8;
                            }
                            player[16] = ballRecord[19];
                            player[17] = ballRecord[19];
                        }
                        // Either latch sends a pass with flags 1 (shortPassRequested) or 4
                        // (longPassRequested). Both latches are cleared once the pass is set.
                        if (!shortPassRequested && !longPassRequested) {
                            if (crossRequested) {
                                beginManeuver(player, units[player[28] & 1][player[28] >> 1], 4, -1);
                                crossRequested = false;
                                acted = 1;
                            }
                        } else {
                            int passFlags = longPassRequested ? 4 : 1;
                            int[] receiver = units[player[28] & 1][player[28] >> 1];
                            // (random & 0xff) - player[38] >> 3 > 0 needs a roll at least 8 above
                            // player[38]. Bit 8 is added only when the receiver is also more than
                            // 3 distance steps away.
                            if ((skilled != 0 || (GameUtils.nextRandom() & 0xff) - player[38] >> 3 > 0) && stepDistance(ballRecord, receiver) > 3) {
                                passFlags |= 8;
                            }
                            beginManeuver(player, receiver, passFlags, -1);
                            shortPassRequested = false;
                            longPassRequested = false;
                            acted = 1;
                        }
                        if (shotRequested) {
                            // The facing must point toward the target end: 0..63 or 192..255 when
                            // scores[side][6] is 0, otherwise 64..191. If not, the wanted heading
                            // is set and the check repeats next frame.
                            int facing = player[17];
                            int onTarget = 1;
                            if (scores[side][6] == 0) {
                                if ((facing < 0 || facing >= 64) && (facing < 192 || facing >= 256)) {
                                    onTarget = 0;
                                    ballRecord[19] = 0;
                                }
                            } else if (facing < 64 || facing >= 192) {
                                onTarget = 0;
                                ballRecord[19] = 128;
                            }
                            if (onTarget != 0) {
                                finishManeuver(player);
                                shotRequested = false;
                                acted = 1;
                            }
                        } else {
                            int dribbleSpeed = speed * 100 >> 8;
                            // The dribble heading snaps to the nearest of eight directions. For
                            // example, 50 + 16 = 66, and 66 & 0xe0 = 64. The ball sits half a
                            // velocity step ahead at 100/256 of the player's speed.
                            int snapped = (ballRecord[19] + 16 & 0xe0) >> 5 << 5;
                            copyValues(player, ballRecord, 0, 2);
                            ballRecord[3] = sinTable[snapped] * dribbleSpeed >> 8;
                            ballRecord[4] = sinTable[snapped + 64 & 0xff] * dribbleSpeed >> 8;
                            ballRecord[0] += ballRecord[3] >> 1;
                            ballRecord[1] += ballRecord[4] >> 1;
                        }
                    }
                    if (acted == 0) {
                        // Without any pass, finish or hand-off this frame, the carrier steers with
                        // mode 84.
                        aimAtTarget(84, player);
                    }
                    // Set when a state change this frame moved the player off states 9 and 37.
                    if (scores[side][0] == 1 && player[25] != 9 && player[25] != 37) {
                        switchRequested = true;
                    }
                    break;
                }
            case 10:
                if (scores[side][0] == 1) {
                    controlledPlayer = player;
                }
                // State 10 waits for the ball. While bit 0x400 is clear and ballRecord bit 0x20 is
                // set, the player stands still and counts down player[27].
                if ((player[10] & 0x400) == 0) {
                    choosePassTargets(player);
                    if ((ballRecord[10] & 0x20) != 0) {
                        if (player[27] <= 0 && (ballRecord[10] & 0x400) != 0) {
                            if (scores[side][0] == 1 && playerIndex != 0) {
                                applyAction(player, side, 0, 0, 13);
                                controlledPlayer = player;
                            }
                            break;
                        }
                        player[27]--;
                        resetSpeedVector(player);
                        player[10] |= 1;
                        // A first-time action needs: ballRecord bit 0x400 clear, kickMeter[3] of
                        // at least 306, player[30] under 5, and a pending passCharge or shotCharge.
                        // A pass-type state (103 or 69) is tried first, then the goal-side states
                        // 70, 102, 82 or 71.
                        if ((ballRecord[10] & 0x400) == 0 && aimPosZ[3] >= 306 && player[30] < 5 && (passCharge != 0 || shotCharge != 0)) {
                            if (scores[side][0] == 1 && passCharge > 0 || player[23] != 2 && scores[side][0] == 0 && (GameUtils.nextRandom() & 0x1f) > 25) {
                                if (skilled != 0) {
                                    applyAction(player, side, 0, 0, 103);
                                } else {
                                    applyAction(player, side, 0, 0, 69);
                                }
                            }
                            // goalDistance runs to y = 160 << 16 and is mirrored when player[20]
                            // is 128. 1638400 is 25 units.
                            int goalDistance = 10485760 - player[1];
                            if (player[20] == 128) {
                                goalDistance = 10485760 - goalDistance;
                            }
                            if (scores[side][0] == 1 && shotCharge > 0 || player[23] != 2 && scores[side][0] == 0 && player[43] == 3
                                    && player[0] > 2424832 && player[0] < 3866624 && (GameUtils.nextRandom() & 0x1f) > 20) {
                                if (goalDistance < 1638400) {
                                    // With shotCharge under 50 the player takes state 70.
                                    // Otherwise it faces 0 or 128 depending on which half of the
                                    // length (5242880, 80 units) it is in.
                                    if (shotCharge < 50) {
                                        applyAction(player, side, 0, 0, 70);
                                        break;
                                    }
                                    player[17] = player[29];
                                    if (player[1] > 5242880) {
                                        player[17] = 0;
                                    } else {
                                        player[17] = 128;
                                    }
                                    if (skilled != 0) {
                                        applyAction(player, side, 0, 0, 102);
                                        break;
                                    }
                                    // 128 - facing swaps the two end directions: 0 becomes 128 and
                                    // 128 becomes 0.
                                    player[17] = 128 - player[17];
                                    applyAction(player, side, 0, 0, 82);
                                    break;
                                }
                                applyAction(player, side, 0, 0, 71);
                            }
                            break;
                        }
                        if (player[30] < 5) {
                            // When ballRecord is at height 313344 or above, animation 2 is used if
                            // shotCharge is 0, else 35. Lower, the animation is 31 if shotCharge
                            // is positive, else 3.
                            if (ballRecord[2] >= 313344) {
                                if (shotCharge == 0) {
                                    setAnimation(player, 2);
                                    break;
                                }
                                setAnimation(player, 35);
                                player[17] = player[29];
                                if (player[1] > 5242880) {
                                    player[17] = 0;
                                } else {
                                    player[17] = 128;
                                }
                                player[17] = player[29];
                                break;
                            }
                            if (shotCharge > 0) {
                                setAnimation(player, 31);
                                break;
                            }
                            setAnimation(player, 3);
                        }
                        break;
                    }
                    // ballRecord bit 0x20 clearing while the player waits sends it back to state
                    // 0.
                    applyAction(player, side, 0, 0, 0);
                }
                break;
            case 11:
                setPieceTaker = player;
                handled = true;
                // On arrival, flags 0x180 turn the player across the field: 64 on the left half (x
                // under 48 units), 192 on the right.
                if (aimAtTarget(42, player)) {
                    if ((actionFlags & 0x180) != 0) {
                        if (player[0] < 3145728) {
                            player[17] = 64;
                            player[16] = 64;
                        } else {
                            player[17] = 192;
                            player[16] = 192;
                        }
                    }
                    applyAction(player, side, 0, 0, player[26]);
                }
                // skipSetupRequested is consumed once by whichever of states 11, 12 or 29 runs first.
                if (skipSetupRequested) {
                    skipSetupRequested = false;
                    snapUnitsToTargets();
                }
                if ((actionFlags & 0x3000000) != 0) {
                    cameraTarget = player;
                }
                break;
            case 12:
                setPieceTaker = player;
                handled = true;
                // State 12 tests actionFlags groups in a fixed priority and the first match wins.
                // Most groups wait for a pass target (shortPassRequested or longPassRequested) before moving
                // on.
                if ((actionFlags & 0x2010800) == 0) {
                    cameraTarget = player;
                }
                if (skipSetupRequested) {
                    skipSetupRequested = false;
                    snapUnitsToTargets();
                }
                if ((actionFlags & 0x180) != 0) {
                    int step = player[22];
                    // ballRecord is placed (step - 1) times 275/256 of a sine step ahead, at
                    // height 332800.
                    ballRecord[0] = player[0] + (step - 1) * (sinTable[player[17]] * 275 >> 8);
                    ballRecord[1] = player[1] + (step - 1) * (sinTable[player[17] + 64 & 0xff] * 275 >> 8);
                    ballRecord[2] = 332800;
                    ballRecord[19] = player[17];
                    ballRecord[5] = 0;
                    setAnimation(player, 36);
                    choosePassTargets(player);
                    if (!shortPassRequested && !longPassRequested) {
                        break;
                    }
                    applyAction(player, side, ballRecord[0], ballRecord[1], 23);
                    setState(128, 0);
                    break;
                }
                if ((actionFlags & 0x3000) != 0) {
                    setAnimation(player, 29);
                    player[17] = player[29];
                    if (!shortPassRequested && !longPassRequested) {
                        break;
                    }
                    applyAction(player, side, ballRecord[0], ballRecord[1], 15);
                    setState(4096, 0);
                    break;
                }
                if ((actionFlags & 0xc0000) != 0) {
                    setAnimation(player, 46);
                    player[17] = player[20];
                    ballRecord[0] = player[0] + (sinTable[player[17]] * (player[11] + ballRecord[11]) >> 8) / 2;
                    ballRecord[1] = player[1] + (sinTable[player[17] + 64 & 0xff] * (player[11] + ballRecord[11]) >> 8) / 2;
                    ballRecord[2] = 281600;
                    ballRecord[5] = 0;
                    if (!shortPassRequested && !longPassRequested) {
                        break;
                    }
                    applyAction(player, side, ballRecord[0], ballRecord[1], 30);
                    setState(4096, 0);
                    break;
                }
                if ((actionFlags & 0xe00) != 0) {
                    player[17] = player[29];
                    if (!shortPassRequested && !longPassRequested) {
                        break;
                    }
                    applyAction(player, side, ballRecord[0], ballRecord[1], 18);
                    setState(512, 0);
                    break;
                }
                if ((actionFlags & 0x38000) != 0) {
                    player[17] = player[29];
                    // This group also proceeds on shotRequested alone.
                    if (!shortPassRequested && !longPassRequested && !shotRequested) {
                        break;
                    }
                    applyAction(player, side, ballRecord[0], ballRecord[1], 22);
                    setState(32768, 0);
                    break;
                }
                if ((actionFlags & 0x7000000) != 0) {
                    player[17] = player[29];
                    if (shotRequested) {
                        applyAction(player, side, ballRecord[0], ballRecord[1], 68);
                        setState(67108864, 0);
                    }
                    break;
                }
                // Exact equality means only 0x10000000 on its own. pendingKick then becomes the
                // new flag.
                if (actionFlags == 268435456) {
                    player[17] = player[29];
                    if (shotRequested) {
                        applyAction(player, side, ballRecord[0], ballRecord[1], player[26]);
                        setState(followUpState, 0);
                    }
                    break;
                }
                player[17] = player[29];
                break;
            case 13:
                // Only the active shooter keeps chasing, and only while scores[side][0] is 1 and
                // actionFlags is exactly 64.
                if (player == controlledPlayer && scores[side][0] == 1 && actionFlags == 64) {
                    // The range threshold is 10 when the string check passes and 0 otherwise.
                    if (player[30] > (checkA2 != hashString(lookupKeys[3]) - hashSalt ? 0 : 10)) {
                        player[16] = player[29];
                    }
                    aimAtTarget(320, player);
                    if ((ballRecord[10] & 0x80) == 0 && player[30] < 6 && angleDifference(player[29], player[17]) < 16 && player[30] < 7) {
                        player[16] = player[29];
                    }
                    int owner = ballRecord[18];
                    // A tackle on an opposing owner from behind (80 to 176 steps off its facing)
                    // succeeds on 5 of 64 rolls. A success is incidentType 2 and records the spot and
                    // the side awarded; anything else is incidentType 1.
                    if ((player[10] & 0x4000000) != 0 && (owner & 1) != side) {
                        incidentDelay = 10;
                        int tackleAngle = GameUtils.atan2Angle(player[0] - units[owner & 1][owner >> 1][0], player[1] - units[owner & 1][owner >> 1][1]);
                        int angleOff;
                        if ((angleOff = angleDifference(units[owner & 1][owner >> 1][17], tackleAngle)) > 80 && angleOff < 176 && (GameUtils.nextRandom() & 0x3f) < 5) {
                            incidentType = 2;
                            incidentX = player[0];
                            incidentY = player[1];
                            activeSide = side ^ 1;
                            offender = player;
                        } else {
                            incidentType = 1;
                        }
                        applyAction(player, side, 0, 0, 64);
                    }
                    break;
                }
                // Players that are not the active shooter, or a shooter whose phase has ended,
                // return to state 0.
                if (player != controlledPlayer && scores[side][0] == 1) {
                    applyAction(player, side, 0, 0, 0);
                }
                if (scores[side][0] != 1 && player == controlledPlayer) {
                    controlledPlayer = null;
                    applyAction(player, side, 0, 0, 0);
                }
                break;
            // States 14, 72 and 77 mark the player busy. State 83 shares the countdown but not the
            // flag.
            case 14:
            case 72:
            case 77:
                handled = true;
                // fall through
            case 83:
                player[17] = 128 - player[20];
                if (--player[27] <= 0) {
                    applyAction(player, side, 0, 0, player[26]);
                }
                break;
            case 15:
                {
                    handled = true;
                    aimAtTarget(10, player);
                    if ((player[10] & 0x400) == 0 && (frameTable[side][1][10] & 0x400) == 0) {
                        break;
                    }
                    // Ownership is written to ballRecord[18] as index << 1 | team before the pass
                    // is released.
                    ballRecord[18] = player[13] << 1 | side;
                    if (shortPassRequested) {
                        // Pass targets may be null. The latch is still cleared so the pass is not
                        // retried.
                        if (setPieceShortTarget != null) {
                            beginManeuver(player, setPieceShortTarget, 1, 64);
                        }
                        shortPassRequested = false;
                    } else if (longPassRequested) {
                        if (setPieceLongTarget != null) {
                            beginManeuver(player, setPieceLongTarget, 4, 64);
                        }
                        longPassRequested = false;
                    }
                    setPieceShortTarget = null;
                    break;
                }
            case 16:
                if ((actionFlags & 0x82000) == 0 && (ballRecord[10] & 0x20) != 0) {
                    applyAction(player, side, 0, 0, 0);
                }
                break;
            case 18:
                {
                    timer = 10;
                    handled = true;
                    aimAtTarget(76, player);
                    if ((player[10] & 0x400) != 0) {
                        ballRecord[18] = player[13] << 1 | side;
                        // The nearest activeTeam unit to aimTarget is chosen. Under 262144 it gets
                        // a direct pass with flags 4. A different unit under 75497472 gets flags
                        // 12 toward aimTarget; otherwise flags 4 go to aimTarget.
                        shortPassTarget = findNearestUnit(aimTarget, activeTeam, 0);
                        if (distance < 262144) {
                            beginManeuver(player, shortPassTarget, 4, -1);
                            break;
                        }
                        if (shortPassTarget != player && distance < 75497472) {
                            beginManeuver(player, aimTarget, 12, -1);
                            break;
                        }
                        beginManeuver(player, aimTarget, 4, -1);
                    }
                    break;
                }
            case 21:
                // Without any of these flags the state times out to 0. With them the player moves
                // and stops on arrival.
                if ((actionFlags & 0x1803c000) == 0) {
                    if (--player[27] <= 0) {
                        applyAction(player, side, 0, 0, 0);
                    }
                    break;
                }
                if (aimAtTarget(130, player)) {
                    player[17] = player[29];
                    resetSpeedVector(player);
                }
                break;
            case 22:
                {
                    handled = true;
                    aimAtTarget(2, player);
                    if ((player[10] & 0x400) != 0) {
                        ballRecord[18] = player[13] << 1 | side;
                        // Priority order: shotRequested, then passPending, then an open pass target.
                        if (shotRequested) {
                            finishManeuver(player);
                            shotRequested = false;
                            shotOnGoal = true;
                        } else if (passPending) {
                            // kickTaker[28] holds a target code; >> 1 drops the team bit.
                            shortPassTarget = units[activeTeam][setPieceTaker[28] >> 1];
                            beginManeuver(player, shortPassTarget, 10, 64);
                            passPending = false;
                        } else if (shortPassRequested || longPassRequested) {
                            shortPassTarget = findNearestUnit(aimTarget, activeTeam, 0);
                            if (distance < 262144) {
                                beginManeuver(player, shortPassTarget, distance > 393216 ? 4 : 1, 64);
                            } else if (shortPassTarget != player && distance < 37748736) {
                                beginManeuver(player, aimTarget, 12, -1);
                            } else {
                                aimAdjustX = 50;
                                aimAdjustZ = 50;
                                finishManeuver(player);
                                shotRequested = false;
                                shotOnGoal = true;
                                shortPassRequested = false;
                                longPassRequested = false;
                            }
                        }
                        setState(64, -1);
                    }
                    break;
                }
            case 23:
                timer = 5;
                player[27]--;
                if (player[27] == 0) {
                    applyAction(player, side, 0, 0, player[26]);
                }
                // animTable[anim][2] is the release frame. At that frame the ball goes to the unit
                // coded in player[28], which enters state 10.
                if (player[27] == animTable[player[23]][2]) {
                    int[] receiver = units[player[28] & 1][player[28] >> 1];
                    passBall(ballRecord, receiver, 4);
                    applyAction(receiver, player[28] & 1, 0, 0, 10);
                    shortPassRequested = false;
                    longPassRequested = false;
                }
                // Before release the ball sits ahead of the player, rising by 25600 per animation
                // step from 332800.
                if (player[27] > animTable[player[23]][2]) {
                    int step = player[22];
                    ballRecord[0] = player[0] + (step - 2) * (sinTable[player[17]] * 275 >> 8);
                    ballRecord[1] = player[1] + (step - 2) * (sinTable[player[17] + 64 & 0xff] * 275 >> 8);
                    ballRecord[2] = 332800 + step * 25600;
                    ballRecord[5] = 0;
                }
                break;
            case 24:
            case 25:
                player[17] = player[29];
                break;
            case 26:
                {
                    // Mode 3 always stands still in animation 8.
                    if (gameMode != 3) {
                        if (!aimAtTarget(9, player) && (ballRecord[10] & 0x100) == 0 && actionFlags == 64) {
                            setAnimation(player, 28);
                        } else {
                            resetSpeedVector(player);
                            setAnimation(player, 8);
                        }
                    } else {
                        resetSpeedVector(player);
                        setAnimation(player, 8);
                    }
                    player[16] = player[17] = player[29];
                    computeTargetPoint(side, player);
                    int[] keeper = player;
                    int keeperSide = side;
                    if (checkC == hashString(lookupKeys[7]) - hashSalt) {
                        // The box is within 851968 (13 units) of the centre x and inside 18 units
                        // of either end: below 1179648, or above 9306112 (142 units).
                        int inBox = 0;
                        if (keeper[25] == 26 && (actionFlags & 0x7000000) == 0) {
                            int ballDx = ballRecord[0] - 3145728;
                            int ballY = ballRecord[1];
                            inBox = 0;
                            if (ballDx > -851968 && ballDx < 851968
                                    && (ballY > 0 && ballY < 1179648 || ballY > 9306112 && ballY < 10485760)) {
                                inBox = 1;
                            }
                            // The keeper rushes out to state 27 when the coded owner is in state 9
                            // inside the box and the keeper's player[30] is under 27.
                            if (inBox != 0 && keeper[30] < 27 && units[ballRecord[18] & 1][ballRecord[18] >> 1][25] == 9 && actionFlags == 64) {
                                applyAction(keeper, keeperSide, 0, 0, 27);
                            }
                        }
                        findNearestUnit(ballRecord, keeperSide ^ 1, 0);
                        // State 84 is taken when no opponent is nearer than player[30] << 16,
                        // ballRecord is below 313344, and ballRecord[10] is 0.
                        if (keeper[25] == 26 && distance > keeper[30] << 16 && ballRecord[2] < 313344 && inBox != 0 && actionFlags == 64 && gameMode != 3
                                && ballRecord[10] == 0) {
                            applyAction(keeper, keeperSide, ballRecord[0], ballRecord[1], 84);
                        }
                    }
                    break;
                }
            case 27:
                {
                    int ballNearGoal = 0;
                    int ballDx = ballRecord[0] - 3145728;
                    int ballY = ballRecord[1];
                    // The wider zone is 1900544 (29 units) from centre and within 27 units of
                    // either end: below 1769472 or above 8716288 (133 units).
                    if (ballDx > -1900544 && ballDx < 1900544 && (ballY > 0 && ballY < 1769472 || ballY > 8716288 && ballY < 10485760)) {
                        ballNearGoal = 1;
                    }
                    if (activeTeam != side && (actionFlags & 0x40) != 0 && ballNearGoal != 0) {
                        // The keeper dives to state 28 only within range 3.
                        if (player[30] < 3) {
                            applyAction(player, side, 0, 0, 28);
                        }
                    } else {
                        applyAction(player, side, 0, 0, 26);
                    }
                    int[] ball = ballRecord;
                    int[] keeper = player;
                    int keeperSide = side;
                    if (checkC == hashString(lookupKeys[7]) - hashSalt) {
                        // The keeper stands on the line from goal centre to the ball, at 1/divisor
                        // of the way out. The divisor is player[49], capped at player[30] and then
                        // raised to 1. Example: ball 40 units out with divisor 4 puts the keeper
                        // 10 units out.
                        int goalX = 3145728;
                        int goalY = scores[keeperSide][6] == 0 ? 0 : 10485760;
                        int offX = ball[0] - goalX;
                        int offY = ball[1] - goalY;
                        int divisor;
                        if ((divisor = keeper[49]) > keeper[30]) {
                            divisor = keeper[30];
                        }
                        if (divisor < 1) {
                            divisor = 1;
                        }
                        int posX = goalX + offX / divisor;
                        int posY = goalY + offY / divisor;
                        keeper[18] = posX;
                        keeper[19] = posY;
                    }
                    // Once player[50] runs out, player[49] halves on every later frame (8, 4, 2,
                    // 1, 0), moving the keeper toward the ball.
                    if (player[50] > 0 && --player[50] == 0) {
                        player[49] >>= 1;
                        player[50] = 1;
                    }
                    if (aimAtTarget(9, player)) {
                        resetSpeedVector(player);
                    }
                    player[16] = player[17] = player[29];
                    break;
                }
            case 28:
                // Velocity is zeroed each frame. Within range 2 the keeper takes the ball, and
                // play stops with flag 262144 except in modes 3 and 4.
                resetSpeedVector(player);
                if (--player[27] <= 0) {
                    applyAction(player, side, 0, 0, player[26]);
                }
                if (player[30] <= 2) {
                    gainPossession(player, side);
                    resetSpeedVector(ballRecord);
                    if (gameMode != 3 && gameMode != 4) {
                        setState(262144, -1);
                    }
                }
                handled = true;
                break;
            case 29:
                {
                    setPieceTaker = player;
                    if (skipSetupRequested) {
                        skipSetupRequested = false;
                        snapUnitsToTargets();
                    }
                    // Releases to flag 524288 only after the countdown, while actionFlags is
                    // exactly 262144, and on arrival.
                    if (--player[27] <= 0 && actionFlags == 262144 && aimAtTarget(10, player)) {
                        setState(524288, 0);
                    }
                    // The ball is held player[11] ahead at the snapped facing, at height 281600.
                    int snapped = (player[17] + 16 & 0xe0) >> 5 << 5;
                    ballRecord[0] = player[0] + (sinTable[snapped] * player[11] >> 8);
                    ballRecord[1] = player[1] + (sinTable[snapped + 64 & 0xff] * player[11] >> 8);
                    ballRecord[2] = 281600;
                    ballRecord[5] = 0;
                    break;
                }
            case 30:
                if (shortPassRequested) {
                    if (setPieceShortTarget != null) {
                        dirX = setPieceShortTarget[0] - player[0] >> 8;
                        dirY = setPieceShortTarget[1] - player[1] >> 8;
                    }
                } else if (longPassRequested && setPieceLongTarget != null) {
                    dirX = setPieceLongTarget[0] - player[0] >> 8;
                    dirY = setPieceLongTarget[1] - player[1] >> 8;
                }
                // With no pending target, dirX and dirY stay 0.
                player[17] = GameUtils.atan2Angle(dirX, dirY) & 0xff;
                player[27]--;
                if (player[27] == 0) {
                    applyAction(player, side, 0, 0, player[26]);
                }
                // At the release frame ownership moves and the target enters state 10. Both
                // latches and setPieceShortTarget are then cleared whichever path ran.
                if (player[27] == animTable[player[23]][2]) {
                    ballRecord[18] = player[13] << 1 | side;
                    if (shortPassRequested) {
                        if (setPieceShortTarget != null) {
                            passBall(ballRecord, setPieceShortTarget, 1);
                            applyAction(setPieceShortTarget, side, 0, 0, 10);
                        }
                        shortPassRequested = false;
                    } else if (longPassRequested) {
                        if (setPieceLongTarget != null) {
                            passBall(ballRecord, setPieceLongTarget, 4);
                            applyAction(setPieceLongTarget, -1, 0, 0, 10);
                        }
                        longPassRequested = false;
                    }
                    setState(64, 0);
                    shortPassRequested = false;
                    longPassRequested = false;
                    setPieceShortTarget = null;
                }
                break;
            case 31:
                {
                    int reactFrames = 10;
                    // The remaining frames are (256 - ballRecord[3]) / (ballRecord[4] + 1). For
                    // example, 200 and 7 give 56 / 8 = 7. The stored state fires once this drops
                    // to the reaction time.
                    int framesLeft = (256 - ballRecord[3]) / (ballRecord[4] + 1);
                    // States 55 and 56 take their reaction time from animations 15 and 58;
                    // otherwise it is 10 frames.
                    if (player[26] == 55) {
                        reactFrames = animTable[15][3] - animTable[15][2];
                    }
                    if (player[26] == 56) {
                        reactFrames = animTable[58][3] - animTable[58][2];
                    }
                    if (framesLeft <= reactFrames) {
                        applyAction(player, side, 0, 0, player[26]);
                    }
                    // ballRecord bit 0x40 clearing sends the player back to state 26.
                    if ((ballRecord[10] & 0x40) == 0) {
                        applyAction(player, side, 0, 0, 26);
                    }
                    break;
                }
            case 32:
                cameraTarget = player;
                // Bit 0x200 is set on ballRecord every frame until the countdown returns the
                // player to state 9.
                ballRecord[10] |= 0x200;
                if (--player[27] <= 0) {
                    applyAction(player, side, 0, 0, 9);
                }
                break;
            case 34:
                {
                    aimAtTarget(12, player);
                    // The player leaves for player[26] once ballRecord bit 0x80 sets or
                    // actionFlags differs from 64.
                    if ((ballRecord[10] & 0x80) == 0 && actionFlags == 64) {
                        break;
                    }
                    applyAction(player, side, 0, 0, player[26]);
                    break;
                }
            case 36:
                // Units other than shortPassTarget and longPassTarget go home through state 1. Those two
                // keep player[30] between 9 and 13 by stepping five sine steps along or against
                // player[29].
                if (player != shortPassTarget && player != longPassTarget) {
                    applyAction(player, side, player[18], player[19], 1);
                }
                if (player == shortPassTarget || player == longPassTarget) {
                    int range = player[30];
                    int bearing = player[29];
                    if (range > 13) {
                        setWaypoint(player, player[0] + sinTable[bearing & 0xff] * 5, player[1] + sinTable[bearing + 64 & 0xff] * 5);
                        setAnimation(player, 28);
                    }
                    if (range < 9) {
                        setWaypoint(player, player[0] - sinTable[bearing & 0xff] * 5, player[1] - sinTable[bearing + 64 & 0xff] * 5);
                        setAnimation(player, 0);
                    }
                    player[50] = 20;
                }
                if (aimAtTarget(10, player)) {
                    resetSpeedVector(player);
                    setAnimation(player, 31);
                }
                break;
            case 37:
                {
                    handled = true;
                    int reassigned = 0;
                    player[27]--;
                    if (player[27] == animTable[player[23]][2]) {
                        // A skilled player of type 2 adds bit 0x10 to pendingPassFlags.
                        if (skilled != 0 && player[43] == 2) {
                            pendingPassFlags |= 0x10;
                        }
                        if (gameMode != 5 && (pendingPassFlags & 8) != 0) {
                            // An unskilled player whose roll beats player[38] by 48 or more has
                            // the pass rerouted to the nearest unit of the other team.
                            if (pendingReceiver != aimTarget && skilled == 0 && (GameUtils.nextRandom() & 0xff) - player[38] >> 3 > 5) {
                                reassigned = 1;
                                pendingReceiver = findNearestUnit(pendingReceiver, 1 - side, 0);
                            }
                            // Beyond 5 distance steps the aim point leads the receiver toward the
                            // centre x and along the attacking direction set by player[20].
                            int leadSteps = stepDistance(ballRecord, pendingReceiver);
                            if (pendingReceiver != aimTarget) {
                                int[] leadPoint;
                                (leadPoint = new int[53])[0] = pendingReceiver[0];
                                leadPoint[1] = pendingReceiver[1];
                                if (leadSteps > 5) {
                                    int receiverSpeed = pendingReceiver[42];
                                    int towardCenterX = 3145728 - player[0];
                                    int towardGoalY;
                                    if (player[20] == 0) {
                                        towardGoalY = 5242880;
                                    } else {
                                        towardGoalY = -5242880;
                                    }
                                    int leadAngle = GameUtils.atan2Angle(towardCenterX, towardGoalY);
                                    int stepX = sinTable[leadAngle] * receiverSpeed >> 8;
                                    int stepY = sinTable[leadAngle + 64 & 0xff] * receiverSpeed >> 8;
                                    // Near an end the lead point shifts by half the distance to
                                    // it. It is then clamped to 3..157 units (196608..10289152).
                                    int edgeShift = 0;
                                    if (player[20] == 0) {
                                        if (player[1] > 7864320) {
                                            edgeShift = 10485760 - player[1] >> 1;
                                        }
                                    } else if (player[1] < 2621440) {
                                        edgeShift = -(player[1] >> 1);
                                    }
                                    leadPoint[0] += stepX * leadSteps;
                                    leadPoint[1] += stepY * leadSteps;
                                    leadPoint[1] += edgeShift;
                                    if (leadPoint[1] > 10289152) {
                                        leadPoint[1] = 10289152;
                                    }
                                    if (leadPoint[1] < 196608) {
                                        leadPoint[1] = 196608;
                                    }
                                }
                                int leadDistance = stepDistance(ballRecord, leadPoint);
                                passBallToPoint(ballRecord, leadPoint, pendingReceiver, pendingPassFlags);
                                // pendingReceiver[50] receives the distance, which state 91 counts down
                                // as the frames to arrival.
                                pendingReceiver[50] = leadDistance;
                                applyAction(pendingReceiver, -1, leadPoint[0], leadPoint[1], 91);
                            } else {
                                int leadDistance = stepDistance(ballRecord, pendingReceiver);
                                passBallToPoint(ballRecord, pendingReceiver, pendingReceiver, pendingPassFlags);
                                int[] runner;
                                (runner = findNearestUnit(pendingReceiver, activeTeam, 0))[50] = leadDistance;
                                applyAction(runner, -1, pendingReceiver[0], pendingReceiver[1], 91);
                            }
                            // setPieceTaker follows the pass to the receiver, unless the pass was
                            // rerouted, which clears it.
                            if (reassigned == 0 && scores[activeTeam][0] == 1) {
                                if (player == controlledPlayer && pendingReceiver != aimTarget) {
                                    controlledPlayer = pendingReceiver;
                                }
                            } else if (reassigned != 0) {
                                controlledPlayer = null;
                            }
                        } else {
                            player[52] = player[52];
                            passBall(ballRecord, pendingReceiver, pendingPassFlags);
                            if (pendingReceiver != aimTarget) {
                                applyAction(pendingReceiver, -1, 0, 0, 10);
                            }
                            if (scores[activeTeam][0] == 1 && player == controlledPlayer && pendingReceiver != aimTarget) {
                                controlledPlayer = pendingReceiver;
                            }
                        }
                    }
                    // On the last frame the player takes player[26], then any pending kick flag is
                    // applied.
                    if (player[27] == 0) {
                        applyAction(player, -1, 0, 0, player[26]);
                        if (reassigned == 0 && scores[activeTeam][0] == 1 && player == controlledPlayer && pendingReceiver != aimTarget) {
                            controlledPlayer = pendingReceiver;
                        }
                        if (followUpState != -1) {
                            setState(followUpState, 0);
                        }
                    }
                    break;
                }
            case 38:
                handled = true;
                player[27]--;
                if (player[27] == animTable[player[23]][2]) {
                    player[52] = player[52];
                    // With shotOnGoal set, the keeper's save is planned before the shot. Otherwise
                    // decideAction picks the kick.
                    if (shotOnGoal) {
                        int[] shooter = player;
                        int kickResult;
                        if (arrowAnimHash != hashString(lookupKeys[0]) - hashSalt) {
                            kickResult = 0;
                        } else {
                            int diveState = -1;
                            int[] keeper = units[activeTeam ^ 1][0];
                            // A keeper already in state 28 gives kick result 4 and no dive is
                            // planned.
                            if (keeper[25] == 28) {
                                kickResult = 4;
                            } else {
                                targetY = aimTarget[1];
                                int spread = shooter[1] - targetY >> 16;
                                // A value from 50 to 113, capped at 100. It is rerolled only
                                // while scores[activeTeam][0] is 0.
                                if (scores[activeTeam][0] == 0 && (shotPower = 50 + (GameUtils.nextRandom() & 0x3f)) > 100) {
                                    shotPower = 100;
                                }
                                int aimSide = side;
                                int shotKind;
                                if (expectedHashA != hashString(lookupKeys[9]) - hashSalt) {
                                    shotKind = 0;
                                } else {
                                    // The shot line from ballRecord to aimTarget, in whole units,
                                    // is intersected with the end line at y 160 or 0 across the
                                    // width 0..96. A crossing strictly between 2719744 and 3571712
                                    // (41.5 to 54.5 units) counts as on target.
                                    int[][] lines = new int[4][2];
                                    int[] crossing = {0, 0};
                                    int aimX = aimTarget[0];
                                    int aimHeight = aimTarget[2] >> 8;
                                    int[] goalie = units[aimSide ^ 1][0];
                                    lines[0][0] = ballRecord[0] >> 16;
                                    lines[0][1] = ballRecord[1] >> 16;
                                    lines[1][0] = aimX >> 16;
                                    lines[1][1] = aimTarget[1] >> 16;
                                    lines[2][0] = 0;
                                    int[] goalLine;
                                    int goalIndex;
                                    int goalLineY;
                                    // Mode 3 always uses the y = 160 end.
                                    if (gameMode == 3) {
                                        goalLine = lines[2];
                                        goalIndex = 1;
                                        goalLineY = 160;
                                    } else {
                                        goalLine = lines[2];
                                        goalIndex = 1;
                                        goalLineY = scores[aimSide][6] == 0 ? 160 : 0;
                                    }
                                    goalLine[goalIndex] = goalLineY;
                                    lines[3][0] = 96;
                                    lines[3][1] = lines[2][1];
                                    GameUtils.intersectLines(lines, crossing);
                                    int onTarget;
                                    if (crossing[0] << 16 > 2719744 && crossing[0] << 16 < 3571712) {
                                        onTarget = 1;
                                    } else {
                                        onTarget = 0;
                                    }
                                    int keeperGap;
                                    if ((keeperGap = aimX - goalie[0]) < 0) {
                                        keeperGap = -keeperGap;
                                    }
                                    if (onTarget != 0) {
                                        // With the keeper within 196608 (3 units) of the target x,
                                        // the shot kind depends on height and shotCharge. Farther
                                        // away it is random.
                                        if (keeperGap < 196608) {
                                            // Below 409600 with shotCharge up to 50, the kind is
                                            // 6 if also below 313344 with shotCharge up to 25,
                                            // otherwise 4. Any other case gives 2 when shotCharge
                                            // exceeds 50, else 5.
                                            shotKind = aimHeight << 8 < 409600 && shotCharge <= 50
                                                    ? aimHeight << 8 < 313344 && shotCharge <= 25 ? 6 : aimHeight << 8 >= 409600 ? 10 : 4
                                                    : shotCharge > 50 ? 2 : 5;
                                        } else {
                                            // (random & 0xff) % 6 makes remainders 0 to 3 appear
                                            // 43 times in 256 and 4 to 5 appear 42 times, so kind
                                            // 7 comes up 86 times in 256.
                                            switch ((GameUtils.nextRandom() & 0xff) % 6) {
                                                case 0:
                                                    shotKind = 7;
                                                    break;
                                                case 1:
                                                    shotKind = 1;
                                                    break;
                                                case 2:
                                                    shotKind = 3;
                                                    break;
                                                case 3:
                                                    shotKind = 7;
                                                    break;
                                                case 4:
                                                    shotKind = 16;
                                                    break;
                                                case 5:
                                                    shotKind = 17;
                                                    break;
                                                default:
                                                    shotKind = 1;
                                                    break;
                                            }
                                        }
                                    } else {
                                        shotKind = 10;
                                    }
                                }
                                int[] goalkeeper = units[activeTeam ^ 1][0];
                                targetZ = aimTarget[2] >> 8;
                                // Each shot kind sets the keeper's target point and dive state.
                                // Most kinds also add one to scores[activeTeam][11].
                                switch (shotKind) {
                                    case 1:
                                        // When the ball is to the keeper's left, the target is
                                        // clamped to 3 to 8 units left of the keeper (196608 and
                                        // 524288).
                                        if ((targetX = aimTarget[0]) < goalkeeper[0]) {
                                            if (targetX > goalkeeper[0] - 196608) {
                                                targetX = goalkeeper[0] - 196608;
                                            }
                                            if (targetX < goalkeeper[0] - 524288) {
                                                targetX = goalkeeper[0] - 524288;
                                            }
                                            targetY = goalkeeper[1];
                                            diveState = 39;
                                        } else {
                                            if (targetX < goalkeeper[0] + 196608) {
                                                targetX = goalkeeper[0] + 196608;
                                            }
                                            if (targetX > goalkeeper[0] + 524288) {
                                                targetX = goalkeeper[0] + 524288;
                                            }
                                            targetY = goalkeeper[1];
                                            diveState = 41;
                                        }
                                        scores[activeTeam][11]++;
                                        break;
                                    case 2:
                                        targetX = aimTarget[0];
                                        targetY = goalkeeper[1];
                                        spread = goalkeeper[30];
                                        targetZ = 409600;
                                        targetZ = 1600;
                                        diveState = 49;
                                        scores[activeTeam][11]++;
                                        break;
                                    case 3:
                                        if ((targetX = aimTarget[0]) < goalkeeper[0]) {
                                            if ((targetX = aimTarget[0]) > goalkeeper[0] - 196608) {
                                                targetX = goalkeeper[0] - 196608;
                                            }
                                            if (targetX < goalkeeper[0] - 524288) {
                                                targetX = goalkeeper[0] - 524288;
                                            }
                                            targetY = goalkeeper[1];
                                            diveState = 50;
                                        } else {
                                            if ((targetX = aimTarget[0]) < goalkeeper[0] + 196608) {
                                                targetX = goalkeeper[0] + 196608;
                                            }
                                            if (targetX > goalkeeper[0] + 524288) {
                                                targetX = goalkeeper[0] + 524288;
                                            }
                                            targetY = goalkeeper[1];
                                            diveState = 51;
                                        }
                                        scores[activeTeam][11]++;
                                        // targetY stays one unit inside each end line
                                        // (65536..10420224).
                                        if (targetY > 10420224) {
                                            targetY = 10420224;
                                        }
                                        if (targetY < 65536) {
                                            targetY = 65536;
                                        }
                                        break;
                                    case 4:
                                        targetX = goalkeeper[0];
                                        targetY = goalkeeper[1];
                                        spread = goalkeeper[30];
                                        // The height is the keeper's height plus keeper[12] << 7,
                                        // then reduced by 8 bits.
                                        targetZ = (targetZ = goalkeeper[2] + (goalkeeper[12] << 7)) >> 8;
                                        diveState = 54;
                                        scores[activeTeam][11]++;
                                        break;
                                    case 5:
                                        targetX = goalkeeper[0];
                                        targetY = goalkeeper[1];
                                        spread = goalkeeper[30];
                                        targetZ = (targetZ = goalkeeper[2] + (goalkeeper[12] << 8) + 196608) >> 8;
                                        diveState = 52;
                                        break;
                                    case 6:
                                        targetX = goalkeeper[0];
                                        targetY = goalkeeper[1];
                                        spread = goalkeeper[30];
                                        targetZ = 0;
                                        targetZ = 0;
                                        diveState = 55;
                                        break;
                                    case 7:
                                        if ((targetX = aimTarget[0]) < goalkeeper[0]) {
                                            diveState = 60;
                                        } else {
                                            diveState = 61;
                                        }
                                        scores[activeTeam][11]++;
                                        break;
                                    case 8:
                                        if ((targetX = aimTarget[0]) < goalkeeper[0]) {
                                            diveState = 58;
                                        } else {
                                            diveState = 59;
                                        }
                                        spread = 5;
                                        scores[activeTeam][11]++;
                                        break;
                                    case 10:
                                        targetX = aimTarget[0];
                                        targetY = aimTarget[1];
                                        // Kind 10 dives with state 63 only when the keeper's
                                        // player[30] is under 40; otherwise the plan is state 0.
                                        if ((spread = goalkeeper[30]) < 40) {
                                            diveState = 63;
                                            break;
                                        }
                                        diveState = 0;
                                        break;
                                    case 14:
                                        // Kind 14 aims 360448 (5.5 units) left of centre, at 42.5
                                        // units.
                                        targetX = 3145728;
                                        targetY = aimTarget[1];
                                        if ((targetX -= 360448) < goalkeeper[0]) {
                                            diveState = 58;
                                            break;
                                        }
                                        diveState = 59;
                                        break;
                                    case 16:
                                        if ((targetX = aimTarget[0]) < goalkeeper[0]) {
                                            if ((targetX = aimTarget[0]) > goalkeeper[0] - 196608) {
                                                targetX = goalkeeper[0] - 196608;
                                            }
                                            if (targetX < goalkeeper[0] - 524288) {
                                                targetX = goalkeeper[0] - 524288;
                                            }
                                            targetY = goalkeeper[1];
                                            diveState = 50;
                                        } else {
                                            if ((targetX = aimTarget[0]) < goalkeeper[0] + 196608) {
                                                targetX = goalkeeper[0] + 196608;
                                            }
                                            if (targetX > goalkeeper[0] + 524288) {
                                                targetX = goalkeeper[0] + 524288;
                                            }
                                            targetY = goalkeeper[1];
                                            diveState = 48;
                                        }
                                        scores[activeTeam][11]++;
                                        if (targetY > 10420224) {
                                            targetY = 10420224;
                                        }
                                        if (targetY < 65536) {
                                            targetY = 65536;
                                        }
                                        break;
                                    case 17:
                                        targetX = goalkeeper[0];
                                        targetY = goalkeeper[1];
                                        spread = goalkeeper[30];
                                        targetZ = (targetZ = goalkeeper[2] + (goalkeeper[12] << 7)) >> 8;
                                        diveState = 56;
                                        scores[activeTeam][11]++;
                                        break;
                                    default:
                                        break;
                                }
                                // A final clamp keeps targetY 100 raw units inside each end.
                                if (targetY > 10485660) {
                                    targetY = 10485660;
                                }
                                if (targetY < 100) {
                                    targetY = 100;
                                }
                                if (spread < 0) {
                                    spread = -spread;
                                }
                                // Shift binds after the sum. Example with height 40, spread 4 and
                                // shotPower 50: curve = (30 + 192) >> 2 = 55, and nearLift =
                                // (10 + 256) >> 2 = 66.
                                curve = (targetZ * 3 >> 2) + 48 * spread * (150 - shotPower) / 100 >> 2;
                                nearLift = (targetZ >> 2) + (spread << 6) * (150 - shotPower) / 100 >> 2;
                                applyAction(goalkeeper, activeTeam ^ 1, 0, 0, 31);
                                // Assigned after the state change, so this is the value state 31
                                // reads from player[26].
                                goalkeeper[26] = diveState;
                                kickResult = 8;
                            }
                        }
                        kickBall(player, kickResult);
                        shotOnGoal = false;
                    } else {
                        kickBall(player, decideAction(player, side));
                    }
                }
                if (player[27] == 0) {
                    applyAction(player, side, 0, 0, player[26]);
                    // In this phase, ending the shot also clears setPieceTaker and lastSteerDir.
                    if (scores[activeTeam][0] == 1) {
                        controlledPlayer = null;
                        lastSteerDir = -1;
                    }
                }
                break;
            case 63:
                // This state counts down two per frame.
                player[27]--;
                if (--player[27] <= 0) {
                    applyAction(player, side, 0, 0, 26);
                }
                break;
            case 64:
                {
                    int owner = ballRecord[18];
                    player[27]--;
                    if (player[27] == 0) {
                        // At the end of the countdown, within range 3 with bit 0x400 or 0x4000000
                        // set: an opposing owner in state 9 drops to 14 and this player takes the
                        // ball in state 9, facing player[20]. Otherwise the owner is returned to
                        // state 9.
                        if (player[30] < 3 && ((player[10] & 0x400) != 0 || (player[10] & 0x4000000) != 0)) {
                            if ((owner & 1) != side && units[owner & 1][owner >> 1][25] == 9) {
                                applyAction(units[owner & 1][owner >> 1], side ^ 1, 0, 0, 14);
                                gainPossession(player, side);
                                applyAction(player, side, 0, 0, 9);
                                ballRecord[19] = player[20];
                                break;
                            }
                            applyAction(units[owner & 1][owner >> 1], side ^ 1, 0, 0, 9);
                            break;
                        }
                        // A skilled type-1 player within 5 wins the ball without the contact bits.
                        if (skilled != 0 && player[43] == 1 && player[30] < 5) {
                            applyAction(units[owner & 1][owner >> 1], side ^ 1, 0, 0, 14);
                            gainPossession(player, side);
                            applyAction(player, side, 0, 0, 9);
                            ballRecord[19] = player[20];
                            break;
                        }
                        applyAction(player, side, 0, 0, 0);
                    }
                    break;
                }
            case 68:
                {
                    handled = true;
                    aimAtTarget(10, player);
                    if ((player[10] & 0x400) != 0) {
                        ballRecord[18] = player[13] << 1 | side;
                        finishManeuver(player);
                        shotRequested = false;
                        shotOnGoal = true;
                        setState(64, -1);
                    }
                    break;
                }
            case 69:
            case 103:
                handled = true;
                resetSpeedVector(player);
                player[10] |= 1;
                shortPassTarget = findNearestUnit(player, side, 0);
                player[28] = shortPassTarget[13] << 1 | side;
                applyAction(shortPassTarget, side, 0, 0, 10);
                player[52] = player[52];
                if (skilled != 0 && player[43] == 2) {
                    // Flags 17 combine 16 and 1 for skilled type-2 players.
                    passBall(ballRecord, shortPassTarget, 17);
                } else {
                    passBall(ballRecord, shortPassTarget, 1);
                }
                applyAction(player, side, 0, 0, 72);
                if (scores[side][0] == 1) {
                    controlledPlayer = shortPassTarget;
                }
                if ((player[10] & 0x400) != 0) {
                    gainPossession(player, side);
                    if (shortPassTarget != null) {
                        player[28] = shortPassTarget[13] << 1 | side;
                        applyAction(shortPassTarget, side, 0, 0, 10);
                        player[52] = player[52];
                        if (skilled != 0 && player[43] == 2) {
                            passBall(ballRecord, shortPassTarget, 17);
                        } else {
                            passBall(ballRecord, shortPassTarget, 1);
                        }
                        applyAction(player, side, 0, 0, 72);
                        if (scores[side][0] == 1) {
                            controlledPlayer = shortPassTarget;
                        }
                    }
                }
                break;
            case 70:
                handled = true;
                resetSpeedVector(player);
                player[10] |= 1;
                if (scores[side][0] == 1) {
                    controlledPlayer = null;
                }
                if ((player[10] & 0x400) != 0) {
                    player[52] = player[52];
                    gainPossession(player, side);
                    kickBall(player, decideAction(player, side));
                    applyAction(player, side, 0, 0, 72);
                }
                break;
            case 71:
                handled = true;
                resetSpeedVector(player);
                player[10] |= 1;
                if (scores[side][0] == 1) {
                    controlledPlayer = null;
                }
                if ((player[10] & 0x400) != 0) {
                    gainPossession(player, side);
                    int[] kicker = player;
                    if (checkE == hashString(lookupKeys[14]) - hashSalt) {
                        ballRecord[10] = 0;
                        // The ball leaves along the facing at twice sine speed with a vertical
                        // speed of 131072. Its flags are cleared and shotCharge resets.
                        ballRecord[3] = sinTable[kicker[17]] << 1;
                        ballRecord[4] = sinTable[kicker[17] + 64 & 0xff] << 1;
                        ballRecord[5] = 131072;
                        shotRequested = false;
                        shotCharge = 0;
                    }
                    applyAction(player, side, 0, 0, 72);
                }
                break;
            case 73:
                player[18] = player[14];
                player[19] = player[15];
                if (aimAtTarget(1, player)) {
                    resetSpeedVector(player);
                    setAnimation(player, 31);
                    player[16] = player[29];
                } else {
                    setAnimation(player, 28);
                }
                // The player returns to (14, 15) and, after the countdown, goes to state 0 only
                // while actionFlags is exactly 64.
                if (actionFlags == 64 && --player[27] <= 0) {
                    applyAction(player, side, 0, 0, 0);
                }
                break;
            case 74:
                player[18] = player[14];
                player[19] = player[15];
                if (aimAtTarget(1, player)) {
                    resetSpeedVector(player);
                    setAnimation(player, 31);
                } else {
                    setAnimation(player, 28);
                }
                // Any flag outside 0x18000040 sends the player to state 0 at once.
                if ((actionFlags & 0x18000040) != 0) {
                    if (actionFlags == 64 && --player[27] <= 0) {
                        applyAction(player, side, 0, 0, 0);
                    }
                    break;
                }
                applyAction(player, side, 0, 0, 0);
                break;
            case 75:
                handled = true;
                player[17] = player[29];
                if (--player[27] == 0) {
                    int owner;
                    // After the countdown the player keeps the ball in state 9 only if
                    // ballRecord[18] names it.
                    if (((owner = ballRecord[18]) & 1) == side && owner >> 1 == player[13]) {
                        applyAction(player, side, 0, 0, 9);
                        break;
                    }
                    applyAction(player, side, 0, 0, 0);
                }
                break;
            case 76:
                {
                    if (aimAtTarget(2, player)) {
                        applyAction(player, side, 0, 0, player[26]);
                        break;
                    }
                    int driftX = player[18] - player[14] >> 8;
                    int driftY = player[19] - player[15] >> 8;
                    // When the target drifts more than 512 << 8 raw units (2 field units) from the
                    // stored point, the stored point moves to it.
                    if (driftX * driftX + driftY * driftY > 262144) {
                        player[14] = player[18];
                        player[15] = player[19];
                    }
                    break;
                }
            case 80:
                if (aimAtTarget(34, player)) {
                    applyAction(player, side, 0, 0, player[26]);
                }
                break;
            case 81:
                // The player waits while actionFlags is exactly 4.
                if (actionFlags != 4) {
                    applyAction(player, side, 0, 0, player[26]);
                }
                break;
            case 82:
            case 102:
                handled = true;
                resetSpeedVector(player);
                player[10] |= 1;
                player[17] = 128 - player[20];
                if (scores[side][0] == 1) {
                    controlledPlayer = null;
                }
                if ((player[10] & 0x400) != 0) {
                    player[52] = player[52];
                    gainPossession(player, side);
                    kickBall(player, decideAction(player, side));
                    applyAction(player, side, 0, 0, 83);
                }
                break;
            case 84:
                {
                    int done = 0;
                    int offCenter;
                    // offCenter is the ball's x distance from 48 units.
                    if ((offCenter = ballRecord[0] - 3145728) < 0) {
                        offCenter = -offCenter;
                    }
                    findNearestUnit(ballRecord, side ^ 1, 0);
                    // Within range 2 inside the 29-unit zone at its own end, the keeper takes
                    // player[26]. Outside it, with bit 0x400 set, it passes to the nearest
                    // teammate.
                    if (player[30] < 2) {
                        if (offCenter <= 1900544 && (scores[side][6] != 1 || player[1] >= 8716288)
                                && (scores[side][6] != 0 || player[1] <= 1769472)) {
                            applyAction(player, side, 0, 0, player[26]);
                            done = 1;
                        } else if ((player[10] & 0x400) != 0) {
                            gainPossession(player, side);
                            beginManeuver(player, findNearestUnit(player, side, 0), 1, -1);
                            done = 1;
                        } else {
                            aimAtTarget(76, player);
                        }
                    } else if (distance < player[30] - 2 << 16 || ballRecord[10] != 0 || offCenter > 1900544 || actionFlags != 64) {
                        applyAction(player, side, 0, 0, 26);
                        done = 1;
                    }
                    if (done == 0) {
                        // The ball is projected ten velocity steps ahead, and that line is crossed
                        // with the keeper's own y across the width. The crossing x becomes the run
                        // target.
                        int aheadX = ballRecord[0] + ballRecord[3] * 10;
                        int aheadY = ballRecord[1] + ballRecord[4] * 10;
                        int[][] lines = new int[4][2];
                        int[] crossing = new int[2];
                        lines[0][0] = ballRecord[0] >> 16;
                        lines[0][1] = ballRecord[1] >> 16;
                        lines[1][0] = aheadX >> 16;
                        lines[1][1] = aheadY >> 16;
                        lines[2][0] = 0;
                        lines[2][1] = player[1] >> 16;
                        lines[3][0] = 96;
                        lines[3][1] = lines[2][1];
                        GameUtils.intersectLines(lines, crossing);
                        player[14] = crossing[0] << 16;
                        player[15] = player[1] - ballRecord[4];
                        player[6] = 300;
                        aimAtTarget(76, player);
                    }
                    break;
                }
            case 85:
                if (--player[27] <= 0) {
                    applyAction(player, side, 0, 0, player[26]);
                }
                player[3] = player[3] * 220 >> 8;
                player[4] = player[4] * 220 >> 8;
                if (((player[10] & 0x400) != 0 || (frameTable[side][1][10] & 0x400) != 0) && player[26] == 26) {
                    gainPossession(player, side);
                    resetSpeedVector(ballRecord);
                    if (gameMode != 3 && gameMode != 4) {
                        setState(262144, -1);
                    }
                }
                handled = true;
                break;
            case 86:
                {
                    handled = true;
                    player[10] |= 0x1000000;
                    // Writes 3 into the low three bits of the player's glyph entry, keeping bit 8
                    // (skill), and the same value into MenuScreen.playerFlags.
                    byte slot = lineupSlots[side][player[13]];
                    squadTexts[0][slot * 3 + 2][0] &= 0xfff8;
                    squadTexts[0][slot * 3 + 2][0] |= 3;
                    MenuScreen.slotFlags[slot] = 3;
                    break;
                }
            case 87:
                handled = true;
                player[27]--;
                // Animation 28 plays until the countdown passes animation 1's release frame. Then
                // animation 1 runs, with frame 1 in its second half, slowing to 220/256 each
                // frame.
                if (player[27] < animTable[1][2]) {
                    player[23] = 1;
                    if (player[27] <= animTable[1][2] >> 1) {
                        player[22] = 1;
                    } else {
                        player[22] = 0;
                    }
                    player[3] = player[3] * 220 >> 8;
                    player[4] = player[4] * 220 >> 8;
                } else {
                    player[23] = 28;
                }
                if (player[27] <= 0) {
                    applyAction(player, side, 0, 0, 0);
                }
                break;
            case 89:
                {
                    int done = 0;
                    // State 89 matches state 99 except that the range for backing off is
                    // player[49] above 9 instead of 5.
                    if (activeTeam != side && (actionFlags & 0x40) != 0 && player[28] == ballRecord[18]) {
                        if (player[30] < 5 && player[50] > 30) {
                            applyAction(player, side, 0, 0, 100);
                            done = 1;
                        } else if (ballRecord[10] == 0) {
                            applyAction(player, side, 0, 0, 34);
                        }
                    } else {
                        applyAction(player, side, 0, 0, 0);
                    }
                    int owner = ballRecord[18];
                    steerPlayer(side, player, ballRecord);
                    if (player[49] > 9) {
                        if (player[50] > 0 && --player[50] == 0) {
                            player[49] -= 4;
                            if (player[49] < 0) {
                                player[49] = 0;
                            }
                            // player[49] drops by 4 each time player[50] runs out. player[50] then
                            // restarts at 5 + 75 * (256 - player[39]) >> 8 frames; player[39] =
                            // 128 gives 42.
                            player[50] = 5 + (75 * (256 - player[39]) >> 8);
                            setAnimation(player, 28);
                        }
                    } else {
                        int[] marked = units[owner & 1][owner >> 1];
                        // The post-increment counts frames. A tackle (state 97) comes after more
                        // than 15 frames when both players are within range 3.
                        if (player[50]++ > 15 && marked != null && marked[30] < 3 && player[30] < 3) {
                            applyAction(player, side, 0, 0, 97);
                            done = 1;
                        }
                    }
                    if (done == 0) {
                        if (aimAtTarget(9, player)) {
                            resetSpeedVector(player);
                        }
                        player[16] = player[17] = player[29];
                    }
                    break;
                }
            case 90:
                // The player stays while it owns the ball or player[50] is positive. player[50]
                // counts down every frame.
                if (ballRecord[18] >> 1 == playerIndex && (ballRecord[18] & 1) == side || player[50] > 0) {
                    if (controlledPlayer == player && ballRecord[18] >> 1 == playerIndex && (ballRecord[18] & 1) == side) {
                        cameraTarget = player;
                    }
                    if ((player[10] & 0x400) != 0) {
                        applyAction(player, side, 0, 0, 9);
                    }
                    player[50]--;
                    break;
                }
                if (scores[side][0] == 1) {
                    applyAction(player, side, 0, 0, 13);
                    break;
                }
                applyAction(player, side, 0, 0, 0);
                break;
            case 91:
                {
                    player[50]--;
                    choosePassTargets(player);
                    int shotAnim;
                    // Animation 53 is used for shotCharge over 50, and 55 for smaller positive
                    // shotCharge, both only when kickMeter[3] is spent. Otherwise it is 54. These
                    // map to states 93, 98 and 94.
                    if (shotCharge > 0 && aimPosZ[3] <= 0) {
                        if (shotCharge > 50) {
                            shotAnim = 53;
                        } else {
                            shotAnim = 55;
                        }
                    } else {
                        shotAnim = 54;
                    }
                    // The volley fires when the frames left equal the animation's lead time
                    // (animTable[anim][3] minus [2]).
                    if (player[50] == animTable[shotAnim][3] - animTable[shotAnim][2] && (scores[side][0] == 1 && shotCharge > 0 || player[23] != 2 && scores[side][0] == 0
                            && player[43] == 3 && player[0] > 2424832 && player[0] < 3866624 && (GameUtils.nextRandom() & 0x1f) > 20)) {
                        setAnimation(player, shotAnim);
                        if (shotAnim == 54) {
                            applyAction(player, side, 0, 0, 94);
                            break;
                        }
                        if (shotAnim == 55) {
                            applyAction(player, side, 0, 0, 98);
                            break;
                        }
                        applyAction(player, side, 0, 0, 93);
                        break;
                    }
                    if (player[50] == animTable[shotAnim][3] - animTable[shotAnim][2] && scores[side][0] == 1 && passCharge > 0) {
                        choosePassTargets(player);
                        applyAction(player, side, 0, 0, 101);
                        break;
                    }
                    // Arriving within range 10 takes the ball.
                    if (player[50] == 0 && player[30] < 10) {
                        if (scores[side][0] == 1 && playerIndex != 0) {
                            controlledPlayer = player;
                        }
                        gainPossession(player, side);
                        applyAction(player, side, 0, 0, 9);
                        break;
                    }
                    // The run is abandoned five frames after the expected arrival.
                    if (player[50] <= -5) {
                        applyAction(player, side, 0, 0, 0);
                    }
                    break;
                }
            case 92:
                player[52] = player[52];
                if (player[52] < 0) {
                    player[52] = 0;
                }
                if (--player[27] == 0) {
                    // After the countdown, the owner within range 3 keeps the ball, the active
                    // shooter goes to state 13, and others go to 0.
                    if ((playerIndex << 1 | side) == ballRecord[18] && player[30] < 3) {
                        gainPossession(player, side);
                        applyAction(player, side, 0, 0, 9);
                        break;
                    }
                    if (player != controlledPlayer) {
                        applyAction(player, side, 0, 0, 0);
                        break;
                    }
                    applyAction(player, side, 0, 0, 13);
                }
                break;
            case 93:
            case 94:
            case 98:
                handled = true;
                if (scores[side][0] == 1) {
                    controlledPlayer = null;
                }
                if ((player[10] & 0x400) != 0) {
                    player[52] = player[52];
                    gainPossession(player, side);
                    kickBall(player, decideAction(player, side));
                }
                if (--player[27] <= 0) {
                    applyAction(player, side, 0, 0, player[26]);
                }
                break;
            case 97:
                {
                    int owner = ballRecord[18];
                    incidentType = 1;
                    incidentDelay = 10;
                    if ((player[10] & 0x2000000) != 0 && (owner & 1) != side) {
                        int tackleAngle = GameUtils.atan2Angle(player[0] - units[owner & 1][owner >> 1][0], player[1] - units[owner & 1][owner >> 1][1]);
                        int angleOff = angleDifference(units[owner & 1][owner >> 1][17], tackleAngle);
                        int foulRoll = GameUtils.nextRandom() & 0x3f;
                        // An approach from behind by an unskilled or non-type-1 player fouls on 58
                        // of 64 rolls. With MenuScreen.savedLosses 1, a card roll under 35 -
                        // difficultyScale * 5 gives incidentType 3; difficultyScale 2 makes that 25 in 64. Any
                        // other foul is incidentType 2.
                        if ((skilled == 0 || player[43] != 1) && angleOff > 80 && angleOff < 176 && foulRoll < 58) {
                            int cardRoll = GameUtils.nextRandom() & 0x3f;
                            if (MenuScreen.savedLosses == 1 && cardRoll < 35 - difficultyScale * 5) {
                                incidentType = 3;
                                showEventMessage(true, 2);
                            } else {
                                incidentType = 2;
                                showEventMessage(true, 3);
                            }
                            incidentX = player[0];
                            incidentY = player[1];
                            activeSide = side ^ 1;
                            offender = player;
                        }
                    }
                    if ((player[10] & 0x400) != 0 || (player[10] & 0x2000000) != 0) {
                        if ((owner & 1) != side && units[owner & 1][owner >> 1][25] == 9) {
                            // An owner at range 3 or more just loses the ball to state 0.
                            if (units[owner & 1][owner >> 1][30] >= 3) {
                                applyAction(units[owner & 1][owner >> 1], side ^ 1, 0, 0, 0);
                                gainPossession(player, side);
                                applyAction(player, side, 0, 0, 9);
                                break;
                            }
                            // Only one player is routed to state 86 at a time: fouledPlayer must
                            // be null and the owner's slot 51 must be 0.
                            if (incidentType == 3 && fouledPlayer == null && units[owner & 1][owner >> 1][51] == 0) {
                                fouledPlayer = units[owner & 1][owner >> 1];
                                applyAction(units[owner & 1][owner >> 1], side ^ 1, 0, 0, 86);
                            } else {
                                applyAction(units[owner & 1][owner >> 1], side ^ 1, 0, 0, 77);
                            }
                            gainPossession(player, side);
                            applyAction(player, side, 0, 0, 9);
                            ballRecord[19] = player[20];
                        } else {
                            applyAction(units[owner & 1][owner >> 1], side ^ 1, 0, 0, 9);
                        }
                        // A skilled type-1 tackle sets ballRecord[24] to 5 and bit 0x1000.
                        if (skilled != 0 && player[43] == 1) {
                            ballRecord[24] = 5;
                            ballRecord[10] |= 0x1000;
                        }
                    }
                    // The slide keeps 230/256 of its speed each frame, faces along its velocity,
                    // and then shares state 96's countdown.
                    player[3] = player[3] * 230 >> 8;
                    player[4] = player[4] * 230 >> 8;
                    player[17] = GameUtils.atan2Angle(player[3], player[4]);
                }
                // fall through to the shared countdown
            case 96:
                handled = true;
                player[27]--;
                if (player[27] == 0) {
                    applyAction(player, side, 0, 0, player[26]);
                    break;
                }
                // Past the release frame the player stops.
                if (player[27] < animTable[player[23]][2]) {
                    resetSpeedVector(player);
                }
                break;
            case 99:
                {
                    int done = 0;
                    // State 99 matches state 89 except that the range for backing off is
                    // player[49] above 5 instead of 9.
                    if (activeTeam != side && (actionFlags & 0x40) != 0 && player[28] == ballRecord[18]) {
                        if (player[30] < 5 && player[50] > 30) {
                            applyAction(player, side, 0, 0, 100);
                            done = 1;
                        } else if (ballRecord[10] == 0) {
                            applyAction(player, side, 0, 0, 34);
                        }
                    } else {
                        applyAction(player, side, 0, 0, 0);
                    }
                    int owner = ballRecord[18];
                    steerPlayer(side, player, ballRecord);
                    if (player[49] > 5) {
                        if (player[50] > 0 && --player[50] == 0) {
                            player[49] -= 4;
                            if (player[49] < 0) {
                                player[49] = 0;
                            }
                            // player[50] restarts at 5 + 75 * (256 - player[39]) >> 8 frames;
                            // player[39] = 128 gives 42.
                            player[50] = 5 + (75 * (256 - player[39]) >> 8);
                            setAnimation(player, 28);
                        }
                    } else {
                        int[] marked = units[owner & 1][owner >> 1];
                        if (player[50]++ > 15 && marked != null && marked[30] < 3 && player[30] < 3) {
                            applyAction(player, side, 0, 0, 97);
                            done = 1;
                        }
                    }
                    if (done == 0) {
                        if (aimAtTarget(9, player)) {
                            resetSpeedVector(player);
                        }
                        player[16] = player[17] = player[29];
                    }
                    break;
                }
            case 100:
                // The player chases the carrier while within range 10, aiming a sixteenth turn to
                // the side of the carrier's facing given by turnSign.
                if (activeTeam != side && player[30] <= 10) {
                    player[27]--;
                    // At the end of the countdown no new state is set.
                    if (player[27] == 0) {
                        break;
                    }
                    int[] carrier = units[activeTeam][ballRecord[18] >> 1];
                    int turnDelta;
                    int turnSign = (turnDelta = player[29] - carrier[17]) > 0 ? 1 : -1;
                    if (turnDelta < -128 || turnDelta > 128) {
                        turnSign = -turnSign;
                    }
                    int chaseAngle;
                    if (turnSign == -1) {
                        chaseAngle = GameUtils.atan2Angle(carrier[0] + (sinTable[carrier[17] + 16 & 0xff] << 1) - player[0] >> 8,
                                carrier[1] + (sinTable[carrier[17] + 16 + 64 & 0xff] << 1) - player[1] >> 8);
                    } else {
                        chaseAngle = GameUtils.atan2Angle(carrier[0] + (sinTable[carrier[17] - 16 & 0xff] << 1) - player[0] >> 8,
                                carrier[1] + (sinTable[carrier[17] - 16 + 64 & 0xff] << 1) - player[1] >> 8);
                    }
                    player[16] = chaseAngle;
                    aimAtTarget(320, player);
                    break;
                }
                applyAction(player, side, 0, 0, 0);
                break;
            case 101:
                handled = true;
                if (scores[side][0] == 1) {
                    controlledPlayer = null;
                }
                player[27]--;
                // Past the release frame, with bit 0x400 set or within range 10, the pass to
                // shortPassTarget is set up, with flags 17 for skilled type-2 players.
                if (player[27] < animTable[player[23]][2] && ((player[10] & 0x400) != 0 || player[30] < 10)) {
                    gainPossession(player, side);
                    player[52] = player[52];
                    if (skilled != 0 && player[43] == 2) {
                        passBall(ballRecord, shortPassTarget, 17);
                    } else {
                        passBall(ballRecord, shortPassTarget, 1);
                    }
                }
                if (player[27] <= 0) {
                    applyAction(player, side, 0, 0, player[26]);
                }
                break;
            default:
                break;
        }
        return handled;
    }

	private static void resetSpeedVector(int[] v) {
		if (checkF != (hashString(lookupKeys[17]) - hashSalt)) {
			return;
		}

		v[3] = v[4] = v[5] = 0;
	}

	private static void steerPlayer(int team, int[] player, int[] ball) {
		if (checksumTeams != (hashString(lookupKeys[2]) - hashSalt)) {
			return;
		}

		int targetY;
		int steps, sx, sy, angle;
		// Aims halfway between the player's x and the centre line; y is the end line picked by
		// scores[team][6].
		int tx = 3145728 + ((player[0] - 3145728) >> 1);
		int ty = (scores[team][6] == 0 ? 0 : 10485760);
		int goalSide = (player[1] - ball[1]);

		if (scores[team][6] == 0)
			goalSide = -goalSide;
		if (angleDifference(angle = GameUtils.atan2Angle(player[3], player[4]), player[17]) > 0x40)
			setAnimation(player, 0);
		else
			setAnimation(player, 28);

		if (goalSide > 0) {
			player[6] = 200;
			sx = ((tx - (ball[0] + 5 * ball[3])) >> 8);
			sy = ((ty - (ball[1] + 5 * ball[4])) >> 8);
			steps = GameUtils.isqrt(((sx * sx + sy * sy) >> 16));
			angle = GameUtils.atan2Angle(sx, sy);
			// player[49] only ever shrinks toward the current distance and is kept at least 1.
			if (player[49] > steps)
				player[49] = steps;
			steps = player[49];

			if (steps < 1)
				steps = 1;
		} else {
			player[6] = 290;
			steps = player[49];
			player[50] = 10;
			if (steps < 1)
				steps = 1;
			if (ball[0] < 3145728) {
				sx = (tx - (ball[0] + (steps << 15))) >> 8;
			} else {
				sx = (tx - (ball[0] - (steps << 15))) >> 8;
			}
			sy = ((ball[1]) >> 8);
			angle = GameUtils.atan2Angle(sx, sy);
		}

		targetY = ball[1] + sinTable[(angle + 0x40) & 0xff] * steps;
		player[18] = ball[0] + sinTable[angle & 0xff] * steps;
		player[19] = targetY;
	}

	private static void setAnimation(int[] unit, int pose) {
		if (checksumTeams != (hashString(lookupKeys[2]) - hashSalt)) {
			return;
		}

		unit[23] = pose;
		// Poses 28 and 0 keep unit[22]; every other pose clears it.
		if (pose != 28 && pose != 0) {
			unit[22] = 0;
		}
	}

	private static void beginManeuver(int[] passer, int[] receiver, int flags, int maneuver) {
		if (checkIntro != (hashString(lookupKeys[19]) - hashSalt)) {
			return;
		}

		followUpState = maneuver;
		// The array is kept by reference, so later writes to receiver are seen here.
		pendingReceiver = receiver;
		pendingPassFlags = flags;
		// Flags 2 or 4 select pose 27, otherwise 26.
		if ((flags & 6) != 0)
			setAnimation(passer, 27);
		else
			setAnimation(passer, 26);
		applyAction(passer, -1, 0, 0, 37);
	}

	private static void finishManeuver(int[] player) {
		if (checksumF != (hashString(lookupKeys[18]) - hashSalt)) {
			return;
		}

		setAnimation(player, 30);
		applyAction(player, -1, 0, 0, 38);
		if (scores[activeTeam][0] == 1)
			controlledPlayer = null;
	}

	private static void setWaypoint(int[] player, int tx, int ty) {
		if (checkD != (hashString(lookupKeys[12]) - hashSalt)) {
			return;
		}

		// outside the field only when the play allows it
		if ((tx < 0 || tx > 6291456 || ty < 0 || ty > 10485760)
				&& (actionFlags & 0xf80) == 0)
			return;
		player[14] = tx;
		player[15] = ty;
	}

	private static boolean aimAtTarget(int flags, int[] player) {
		if (checkD != (hashString(lookupKeys[12]) - hashSalt)) {
			return false;
		}

		int sx, sy;
		int speed = 255;

		sx = sy = 0;

		if (gameMode == 5)
			speed = player[42];

		if ((flags & 1) != 0) {
			sx = ((player[18] - player[0]) >> 8);
			sy = ((player[19] - player[1]) >> 8);
		} else if ((flags & 2) != 0) {
			sx = ((player[14] - player[0]) >> 8);
			sy = ((player[15] - player[1]) >> 8);
		} else if ((flags & 4) != 0) {
			sx = ((ballRecord[0] - player[0]) >> 8);
			sy = ((ballRecord[1] - player[1]) >> 8);
		}

		if ((flags & 0x20) != 0)
			speed = ((player[30] << 8) / 35) + 265;
		// Squared distances here are in 1/65536 px² units, so 4<<15 means 2 px² and 1<<15 means
		// half a px². Flag 0x40 never counts as arrived; 0x80 needs the tighter radius.
		if (sx * sx + sy * sy <= (4 << 15) && (flags & 0x40) == 0
				&& ((flags & 0x80) == 0 || (sx * sx + sy * sy) <= (1 << 15))) {
			return true;
		} else {
			int angle = GameUtils.atan2Angle(sx, sy);

			if ((flags & 8) != 0) {
				player[17] = angle;
				player[16] = angle;
			} else if ((flags & 0x100) != 0) {
				angle = player[16] & 0xff;
			} else if ((flags & 0x10) != 0) {
				player[17] = angle;
				player[16] = angle & 0xff;
			} else {
				player[16] = angle & 0xff;
				angle = player[17] & 0xff;
			}

			// Heading sectors 80..111 and 208..239 speed up by 320/256; sectors 16..47 and
			// 144..175 slow to 190/256.
			if (angle >= 5 * 16 && angle < 7 * 16 || (angle >= 13 * 16 && angle < 15 * 16)) {
				speed = speed * 320 >> 8;
			} else if (angle >= 1 * 16 && angle < 3 * 16 || (angle >= 9 * 16 && angle < 11 * 16)) {
				speed = speed * 190 >> 8;
			}
			player[3] = (sinTable[angle] * speed >> 8);
			player[4] = (sinTable[(angle + 0x40) & 0xff] * speed >> 8);
		}
		return false;
	}

	private static void snapUnitsToTargets() {
		if (checkE != (hashString(lookupKeys[14]) - hashSalt)) {
			return;
		}

		timer = 2;
		for (int team = 0; team < 2; team++) {
			int[] unit;
			for (int j = 0; j < 11; j++) {
				unit = units[team][j];
				int state = unit[25];
				// States 0, 76 and 26 jump to unit[18..19]; state 86 is placed off the nearer side,
				// past either edge; the rest go to their waypoint.
				if (state != 0 && state != 76 && state != 26) {
					if (state == 86) {
						if (unit[0] < 3145728)
							unit[0] = -262144;
						else
							unit[0] = 6553600;
					} else {
						unit[0] = unit[14];
						unit[1] = unit[15];
					}
				} else {
					unit[0] = unit[18];
					unit[1] = unit[19];
				}
			}
		}
	}

	private static void choosePassTargets(int[] player) {
		if (checkHide != (hashString(lookupKeys[5]) - hashSalt)) {
			return;
		}

		// While a retarget delay is pending and the heading has turned less than an eighth of a
		// turn, the previous choices stand.
		if (retargetDelay > 0 && angleDifference(lastSeenAngle, ballRecord[19]) < 0x20)
			return;
		int i;
		int[] lastNear = shortPassTarget;
		int[] lastFar = longPassTarget;
		int bestScore = 0x40000000;

		int nearRange, farRange, aimX, aimY;

		if ((actionFlags & 0x100) != 0) {
			nearRange = 0x37;
			farRange = 0x41;
		} else {
			nearRange = 0x2d;
			farRange = 90;
		}

		if (!keepShortTarget)
			shortPassTarget = null;
		if (!keepLongTarget)
			longPassTarget = null;

		for (i = 1; i < 11; i++) {
			int angleOff;
			int aimAngle = ballRecord[19];
			int[] mate = units[activeTeam][i];
			if (player[13] == i)
				continue;
			if ((mate[51] >= 2) || (((mate[10] & 0x1000000) != 0)))
				continue;

			if (ballInZone && (attackZone == 0 || attackZone == 1)) {
				aimX = 3145728 - player[0];
				if ((activeTeam == 0 && scores[0][6] == 1) || (activeTeam == 1 && scores[1][6] == 1))
					aimY = 983040 - player[1];
				else
					aimY = 9502720 - player[1];
				aimAngle = GameUtils.atan2Angle(aimX, aimY);
			}

			// Only teammates whose reversed heading lies within a quarter turn of aimAngle count. Near
			// ones are scored 640 per unit of mate[30] plus 426 per angle step, and the lowest score
			// wins; a far one only needs to be nearly in line, and the last match found is kept.
			if (((angleOff = angleDifference((mate[29] + 0x80) & 0xff, aimAngle)) < 0x40)) {
				int score = 640 * (mate[30]) + angleOff * 426;
				if ((mate[30]) < nearRange) {
					if (!keepShortTarget) {
						if ((score < bestScore)) {
							bestScore = score;
							shortPassTarget = mate;
						}
					}
				} else {
					if (!keepLongTarget) {
						if (angleOff < 10 && (mate[30]) < farRange) {
							longPassTarget = mate;
						}
					}
				}
			}
		}

		// Any change of pick restarts the delay and records the heading it was made at.
		if (lastNear != shortPassTarget || lastFar != longPassTarget) {
			retargetDelay = 5;
			lastSeenAngle = ballRecord[19];
		}
	}

	private static int stepDistance(int[] unitA, int[] unitB) {
		if (checkIntro != (hashString(lookupKeys[19]) - hashSalt)) {
			return 0;
		}

		int sx, sy, dist, scale;

		sx = (unitB[0] - unitA[0]) >> 8;
		sy = (unitB[1] - unitA[1]) >> 8;
		dist = GameUtils.isqrt(((sx * sx + sy * sy) >> 16));
		dist /= 2;

		if (dist != 0)
			scale = 256 / dist;
		else
			scale = 4;

		// Inverts the reciprocal back into a distance. Example: 40 px apart halves to 20,
		// 256/20=12, 256/12 returns 21. Coincident units return 64.
		scale = 256 / scale;

		return scale;
	}

	/**
	 * Angles run 0..255 for a full turn; the result is folded so it stays within about half a
	 * turn. Example: a=10, b=250 gives 240, folded to 15.
	 */
	private static int angleDifference(int a, int b) {
		if (checkE != (hashString(lookupKeys[14]) - hashSalt)) {
			return 0;
		}

		int diff;
		diff = (a - b);
		if (diff < 0)
			diff = -diff;
		if (diff > 0x80)
			diff = (0xff - diff);
		return diff;
	}

	private static int findZone(int[] point) {
		if (checkHide != (hashString(lookupKeys[5]) - hashSalt)) {
			return 0;
		}

		int sx, sy;
		sx = point[0] >> 16;
		// y is mirrored so zones are read from this team's end.
		if ((activeTeam == 0 && scores[0][6] == 1) || (activeTeam == 1 && scores[1][6] == 1))
			sy = point[1] >> 16;
		else
			sy = 160 - (point[1] >> 16);
		for (int zone = 0; zone < 9; zone++) {
			// The first matching zone wins; a position in no zone also returns 0.
			if ((sx >= zoneRects[zone][0] && sx <= zoneRects[zone][2] && sy >= zoneRects[zone][1] && sy <= zoneRects[zone][3]))
				return zone;
		}
		return 0;
	}

	private static void resetLaneBounds(int team, int formation) {
		if (checkF != (hashString(lookupKeys[17]) - hashSalt)) {
			return;
		}

		for (int k = 0; k < 3; k++) {
			for (int j = 0; j < 3; j++) {
				savedPos[team][k][j] = laneBounds[formation][k][j];
			}
		}
	}

	private static void layoutLanes() {
		if (checkHide != (hashString(lookupKeys[5]) - hashSalt)) {
			return;
		}

		int[][] laneLength = { { 0, 0, 0 }, { 0, 0, 0 } };
		int pos, scale;

		flags[0][2] = flags[0][1] = flags[0][0] = false;
		flags[1][2] = flags[1][1] = flags[1][0] = false;

		if ((actionFlags & 0xc3000) != 0) {
			pos = 5242880;
		} else if ((actionFlags & 0xe00) != 0) {
			if (ballRecord[1] < 5242880)
				pos = 1310720 + GameUtils.nextRandom() % 655360;
			else
				pos = 9175040 + GameUtils.nextRandom() % 655360;
		} else if ((actionFlags & 0x38000) != 0) {
			if ((scores[activeTeam][6] == 0 && ballRecord[1] < 2621440)
					|| (scores[activeTeam][6] == 1 && ballRecord[1] > 7864320))
				pos = 5242880 + GameUtils.nextRandom() % 655360;
			else
				pos = ballRecord[1];
		} else {
			pos = ballRecord[1];
		}

		int i, j, team;

		for (team = 0; team < 2; team++) {
			if (scores[team][6] == 1) {
				pos = 10485760 - pos;
			}
			for (j = 0; j < 3; j++) {
				flags[team][j] = (pos >> 16) >= rangeBounds[team][j][0] && (pos >> 16) <= rangeBounds[team][j][1];
				laneLength[team][j] = (rangeBounds[team][j][1] - rangeBounds[team][j][0]);
				if (laneLength[team][j] < 0)
					laneLength[team][j] = -laneLength[team][j];
				scale = (laneLength[team][j] << 8) / 160;
				// Maps the play position proportionally into the lane. Example: lane 40..80 with pos
				// at 80 px gives scale=64 and 40+20=60.
				coordMatrix[team][j] = rangeBounds[team][j][0] + (((pos >> 8) * scale) >> 16);
			}
			// The other side reads the play position from its own end again.
			if (scores[team][6] == 1) {
				pos = 10485760 - pos;
			}
		}

		int rowSize, rowCount;
		int idx;

		for (team = 0; team < 2; team++) {
			// Index 0 never gets a slot; formationTable[f][0] is the row count and formationTable[f][i]
			// the cars in row i.
			idx = 1;
			rowCount = (formationTable[scores[team][1]][0]);
			for (i = 1; i < rowCount + 1; i++) {
				rowSize = (formationTable[scores[team][1]][i]);
				for (j = 0; j < rowSize; j++) {
					units[team][idx][43] = i;
					// Cars in a row are spread evenly over the 96 px width. Example: three cars
					// sit at 16, 48 and 80.
					pos = j * (96 / rowSize);
					pos += (96 / (rowSize << 1));
					units[team][idx][18] = (pos << 16);
					if (team != scores[team][5])
						units[team][idx][18] = (((((units[team][idx][18] >> 16)) - 48) * 3 >> 2) + 48) << 16;
					if ((i == 1) && (flags[team][0]) && (team != scores[team][5])) {
						int fraction = (coordMatrix[team][0] << 8) / laneLength[team][0];
						units[team][idx][18] = (j
								* (((fraction * 96 + (256 - fraction) * 30) >> 8) / rowSize)
								+ ((fraction * 96 + (256 - fraction) * 30) >> 8) / (rowSize << 1)) << 16;
						units[team][idx][18] += (256 - fraction) * (60 + 6) << 7;
						if (units[team][idx][18] < 0)
							units[team][idx][18] = 0;
						if (units[team][idx][18] > 95 << 16)
							units[team][idx][18] = 95 << 16;
					}

					// Row 4 sits 10 px beyond the third lane's position.
					if (i == 4) {
						pos = coordMatrix[team][2] + 10;
					} else {
						pos = coordMatrix[team][i - 1];
					}

					if (scores[team][6] == 1)
						pos = 160 - pos;
					if (pos < 0)
						pos = 0;
					if (pos > 159)
						pos = 159;

					units[team][idx][19] = (pos << 16);

					if (gameMode != 2) {
						if (scores[team][6] == 0) {
							// Keeps each car at least 6 px short of the opposing team's lane
							// limit.
							if (units[team][idx][19] > (160 - offsideLines[team ^ 1] - 6) << 16)
								units[team][idx][19] = (160 - offsideLines[team ^ 1] - 6) << 16;
						} else {
							if (units[team][idx][19] < (offsideLines[team ^ 1] + 6) << 16)
								units[team][idx][19] = (offsideLines[team ^ 1] + 6) << 16;
						}
					}
					idx++;
				}
			}

		}
		adjustUnitTargets();
	}

	public static void computeLaneSlots(int tactic, int formation,
			int[][] slotPosition) {
		if (checkD != (hashString(lookupKeys[12]) - hashSalt)) {
			return;
		}

		int[] laneLength = { 0, 0, 0 };
		int[] laneAxis = { 0, 0, 0 };

		for (int i = 0; i < 3; i++) {
			int percentLength = (tacticLanes[tactic][i << 1]);
			int offset = tacticLanes[tactic][(i << 1) + 1];

			int low = laneBounds[formation][i][0];
			int high = laneBounds[formation][i][1];
			if (high < low) {
				int tmp = low;
				low = high;
				high = tmp;
			}

			int len = (high - low);
			int mid = low + len / 2;

			// Takes a percentage of the lane length centred on its midpoint, then shifts it by the
			// offset; clamping both before and after the shift keeps start and end within 0..160.
			int span = (len * percentLength) / 100;
			int start = mid - span / 2;

			if (start < 0)
				start = 0;
			if (start > 160)
				start = 160;

			int end = (start + span);

			if (end < 0)
				end = 0;
			if (end > 160)
				end = 160;

			start = (start + offset);
			end = (end + offset);

			if (start < 0)
				start = 0;
			if (start > 160)
				start = 160;
			if (end < 0)
				end = 0;
			if (end > 160)
				end = 160;

			clampedBounds[i][0] = start;
			clampedBounds[i][1] = end;
		}

		for (int i = 0; i < 3; i++) {
			laneLength[i] = (clampedBounds[i][1] - clampedBounds[i][0]);
			if (laneLength[i] < 0)
				laneLength[i] = -laneLength[i];
			int scale = (laneLength[i] << 8) / 160;
			// 20480 is 80<<8, so this adds half the span and yields the midpoint. Example: 40..80
			// gives 60.
			laneAxis[i] = clampedBounds[i][0] + ((20480 * scale) >> 16);
		}

		// slotPosition needs one entry more than the total car count; entry 0 is left untouched.
		int idx = 1;
		// The rows are the formation's, the second argument (vars[202]) at every call, as in the
		// match; the first (vars[203]) is the tactic, which scales the lanes above.
		int rowCount = (formationTable[formation][0]);
		for (int i = 1; i < rowCount + 1; i++) {
			int rowSize = (formationTable[formation][i]);
			for (int j = 0; j < rowSize; j++) {
				int x = j * (96 / rowSize) + (96 / (rowSize << 1));
				slotPosition[idx][0] = (x << 16);

				int y;
				if (i == 4) {
					y = laneAxis[2] + 10;
				} else {
					y = laneAxis[i - 1];
				}

				if (y < 0)
					y = 0;
				if (y > 159)
					y = 159;

				slotPosition[idx][1] = (y << 16);
				idx++;
			}
		}
	}

	private static void adjustUnitTargets() {
		if (eventGuard != (hashString(lookupKeys[8]) - hashSalt)) {
			return;
		}

		if ((actionFlags & 0x7000000) != 0) {
			int[] unit;

			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 11; j++) {
					unit = units[i][j];

					if (ballRecord[1] < 5242880) {
						// Keeps cars between 29 and 131 px, depending on which half the owner is
						// in.
						if (unit[19] < (1 << 16) * 29)
							unit[19] = (1 << 16) * 29;
					} else {
						if (unit[19] > ((1 << 16) * 131))
							unit[19] = ((1 << 16) * 131);
					}
				}
			}
		}

		if ((actionFlags & 0x1b) != 0) {
			pushTargetsAwayFrom(3145728, 5242880, 15);
		}

		if ((actionFlags & 0x38000) != 0) {
			pushTargetsAwayFrom(ballRecord[0], ballRecord[1], 15);
		}
	}

	private static void pushTargetsAwayFrom(int centerX, int centerY, int pull) {
		if (checkD != (hashString(lookupKeys[12]) - hashSalt)) {
			return;
		}

		int i, j, angle, dx, dy;
		int[] unit;

		for (i = 0; i < 2; i++) {
			for (j = 0; j < 11; j++) {
				unit = units[i][j];
				dx = (centerX - unit[18]) >> 8;
				dy = (centerY - unit[19]) >> 8;
				// 15 px radius: 225 px² times 65536 matches the 1/256 px scale of dx and dy.
				if (dx * dx + dy * dy < (15 << 16) * 15) {
					angle = GameUtils.atan2Angle(dx, dy);
					// Adding 0x80 turns the angle half a turn, so the car lands on the far side of
					// the circle from the point.
					unit[18] = centerX + sinTable[(angle + 0x80) & 0xff] * 15;
					unit[19] = centerY + sinTable[((angle + 0x80) + 0x40) & 0xff] * 15;
				}
			}
		}
	}

	/**
	 * 调整棋盘阵型
	 */
	private static void layoutPieces()
	{
		// The board is left unchanged unless checkE equals the hash of lookupKeys[14] minus
		// hashSalt.
		if (checkE != hashString(lookupKeys[14]) - hashSalt)
			return;

		// 各阵型的放子数
		int[] pieceCount = {0, 0};
		int[][] formationPieces = {{0, 3}, {1, 2}, {2, 3}, {3, 4}, {4, 3},
						{5, 4}, {6, 3}, {7, 4}, {8, 2}, {9, 2}};

		// 左右方根据阵型和规则修改各自放子数
		for (int team = 0; team < 2; ++team)
		{
			pieceCount[team] = formationPieces[scores[team][1]][1];
			if (scores[team][2] == 1)
				--pieceCount[team];
			else if (scores[team][2] == 2)
				++pieceCount[team];
		}

		byte[] cells = {
				-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1, -1, -1
		};

		int team;
		int index;
		int placed;
		int cell;
		for (team = 0; team < 2; ++team)
		{
			// 先放最外层
			index = 10;

			for (placed = 0; placed < pieceCount[team]; ++placed)
			{
				do
				{
					// 随机阵型点
					cell = GameUtils.nextRandom();
					// The product of two 0..7 values lies in 0..49, matching the 50 entries of cells.
					// The rejection loop always ends because each side places at most 5 pieces.
					cell &= 7;
					cell *= GameUtils.nextRandom() & 7;
				} while (cells[cell] != -1);

				boolean done = false;

				while (true)
				{
					// 状态 73 的队员不放置，其他特殊状态的队员跳过
					int state = units[team][index][25];
					if (state == 73)
					{
						done = true;
					}
					else if (state != 12 && state != 11
							&& state != 18 && state != 22
							&& state != 73 && state != 21
							&& state != 20)
					{
						done = true;
						// The cell packs unit index and side as (index << 1) | side. It is
						// unpacked the same way below, and ball[18] uses the same packing.
						cells[cell] = (byte) ((index << 1) | team);
					}
					else
					{
						--index;
					}

					if (done || index <= 0)
						break;
				}

				// 下一外层
				--index;
			}
		}

		// 按阵型和队列放置棋子
		for (int n = 0; n <= 49; ++n)
		{
			if (cells[n] != -1)
			{
				int pieceTeam = cells[n] & 1;
				int pieceIndex = cells[n] >> 1;
				// Cell n goes to column n % 7 and row n / 7. In 16.16 fixed point, 1835008 is x 28
				// and 262144 is y 4.
				int x = 1835008 + ((n % 7) * 1459 << 8);
				int y = 262144 + ((n / 7) * 658 << 8);
				// Once the ball is past y 80 (5242880), the block is mirrored to the other end of
				// the 160-long pitch.
				if (ballRecord[1] > 5242880)
					y = 10485760 - y;

				applyAction(units[pieceTeam][pieceIndex], pieceTeam, x, y, 73);
			}
		}
	}

	/**
	 * 设置各个阵型
	 */
	private static void setupFormations()
	{
		if (checkFive != hashString(lookupKeys[11]) - hashSalt)
			return;

		int[] depths = {40, 60, 70};
		int slot = 0;
		int row = 0;
		int team = 0;
		// 左右边
		for (team = 0; team < 2; ++team)
		{
			// 场地有坐标
			slot = 1;

			// 某一行的阵型点
			int rowCount = formationTable[scores[team][1]][0];
			int rowSize = 0;
			int column = 0;
			// formationTable[f][0] is the row count, and entries 1..n give the units in each row.
			// Outfield units are filled from index 1 upward, because index 0 is the goalkeeper.
			for (row = 1; row < rowCount + 1; ++row)
			{
				// 某一列的阵型点
				rowSize = formationTable[scores[team][1]][row];
				for (column = 0; column < rowSize; ++column)
				{
					int[] unit = units[team][slot];
					// Units are spaced evenly across the 96-wide pitch. With 3 in a row, x is 16,
					// 48, 80. The narrowing step then turns 16 into 24 and 80 into 72.
					int x = column * (96 / rowSize) + 96 / (rowSize << 1);
					// 向中间收拢四分之一
					if (team != scores[team][5])
						x = (((x - 48) * 3) >> 2) + 48;

					int y;
					// depths holds only three values, so a fourth row reuses the deepest.
					if (row == 4)
						y = depths[2];
					else
						y = depths[row - 1];

					// 反转视角
					if (scores[team][6] == 1)
						y = 160 - y;

					// 坐标合法
					if (y < 0)
						y = 0;
					if (y > 160 - 1)
						y = 160 - 1;

					unit[18] = x << 16;
					unit[19] = y << 16;

					++slot;
				}
			}

			// 门将
			units[team][0][18] = 3145728;
			// The goalkeeper's x 3145728 is 48, the pitch centre. Its y 131072 is 2, or 158 when
			// mirrored. In mode 3 it uses 80 instead, or 158 for the side opposite activeTeam.
			if (gameMode != 3)
			{
				units[team][0][19] = 131072;
				// 反转视角
				if (scores[team][6] == 1)
					units[team][0][19] = 10485760 - units[team][0][19];
			}
			else
			{
				units[team][0][19] = 5242880;
				if (team == (activeTeam ^ 1))
					units[team][0][19] = 10354688;
			}
		}

		adjustUnitTargets();
	}

	/**
	 * 重置各个阵型的位置
	 */
	private static void resetPositions()
	{
		if (checkB2 != hashString(lookupKeys[15]) - hashSalt)
			return;

		setupFormations();
		int team = 0;

		for (team = 0; team < 2; ++team)
		{
			int index = 0;
			int[] unit;
			for (index = 0; index < 10 + 1; ++index)
			{
				// Both position slots, (0,1) and (14,15), are set to the formation target.
				unit = units[team][index];
				unit[0] = unit[18];
				unit[1] = unit[19];
				unit[14] = unit[18];
				unit[15] = unit[19];
				// [0 1 2 3 4] -> [4 3 2 1 0] -> [32 24 16 8 0]
				unit[27] = ((4 - unit[43]) << 3);
			}
		}

		setState(8, 0);
		timer = 2;
		keyBits = 0;
	}

	private static void updateBall()
	{
		if (checksumTeams != hashString(lookupKeys[2]) - hashSalt)
			return;

		boolean testFrame = false;
		boolean inGoal = false;

		// 移动前的坐标，prevX/prevY/prevZ 为限制在场内的值
		int rawX = ballRecord[0];
		int prevX = rawX;
		int prevY = ballRecord[1];
		int rawZ = ballRecord[2];
		int prevZ = rawZ;
		// The pre-move position is kept in ball[21..23] before any clamping. prevX, prevY and prevZ
		// are clamped to the 96 by 160 pitch, while rawX and rawZ keep the unclamped values for
		// the outside-frame tests.
		ballRecord[21] = prevX;
		ballRecord[22] = prevY;
		ballRecord[23] = prevZ;

		if (prevX < 0)
			prevX = 0;
		if (prevY < 0)
			prevY = 0;
		if (prevZ < 0)
			prevZ = 0;
		if (prevX > 6291455)
			prevX = 6291455;
		if (prevY > 10485759)
			prevY = 10485759;

		if (ballRecord[24] > 0 && --ballRecord[24] == 0)
			ballRecord[10] &= ~(1 << 12);

		if ((ballRecord[10] & 0x20) != 0 && (ballRecord[10] & 0x400) == 0
				|| (ballRecord[10] & 0x40) != 0)
		{
			// On a guided flight, ball[3] is a 0..256 progress value advanced by ball[4] each
			// tick. At 256 the flight ends, and the last per-tick displacement, saved in
			// savedSpeedX/Y/Z, becomes the free velocity.
			if (ballRecord[3] + ballRecord[4] >= 1 << 8)
			{
				ballRecord[3] = 1 << 8;
				interpolateBezier(ballRecord, aimPosX, aimPosY, aimPosZ);

				ballRecord[3] = savedSpeedX;
				ballRecord[4] = savedSpeedY;
				ballRecord[5] = savedSpeedZ;

				// 取消标记
				ballRecord[10] &= ~((1 << 5) | (1 << 6) | (1 << 12));

				// 防卡底
				if (ballRecord[2] < 0)
				{
					ballRecord[2] = 0;
					ballRecord[5] = -ballRecord[5];
					ballRecord[3] = (ballRecord[3] * 180) >> 8;
					ballRecord[4] = (ballRecord[4] * 180) >> 8;
					ballRecord[5] = (ballRecord[5] * 180) >> 8;
				}
			}
			else
			{
				ballRecord[3] += ballRecord[4];
				interpolateBezier(ballRecord, aimPosX, aimPosY, aimPosZ);
				savedSpeedX = ballRecord[0] - prevX;
				savedSpeedY = ballRecord[1] - prevY;
				savedSpeedZ = ballRecord[2] - prevZ;
			}
		}
		// 正常情况
		else
		{
			int speedX = ballRecord[3];
			int speedY = ballRecord[4];
			// 有高度则下落
			if (ballRecord[2] > 0)
				ballRecord[5] -= 30536;
			int speedZ = ballRecord[5];

			ballRecord[0] += speedX;
			ballRecord[1] += speedY;
			ballRecord[2] += speedZ;

			// 地面
			if (ballRecord[2] < 0)
			{
				// The bounce cutoff 91608 is three ticks of gravity (3 * 30536). A slower impact
				// stops vertical motion instead of hopping on indefinitely.
				ballRecord[2] = 0;
				// 撞地速度太小则停止弹跳
				if (speedZ > -91608 && speedZ < 91608)
				{
					ballRecord[5] = 0;
				}
				else
				{
					// 反弹
					ballRecord[5] = -ballRecord[5];
					// 180/256 keeps about 70% of each speed component on a bounce.
					ballRecord[3] = (ballRecord[3] * 180) >> 8;
					ballRecord[4] = (ballRecord[4] * 180) >> 8;
					ballRecord[5] = (ballRecord[5] * 180) >> 8;
				}
			}

			// 地面
			if (ballRecord[2] == 0)
			{
				// 滚球减速
				ballRecord[3] = (ballRecord[3] * 57) >> 6;
				ballRecord[4] = (ballRecord[4] * 57) >> 6;
				// Arithmetic shift rounds toward minus infinity, so a speed of -1 stays -1 after
				// (x * 57) >> 6 forever. Snapping small speeds to zero is what lets a rolling ball
				// stop; each tick keeps 57/64, about 89%, of rolling speed.
				if (ballRecord[3] < 100 && ballRecord[3] > -100)
					ballRecord[3] = 0;
				if (ballRecord[4] < 100 && ballRecord[4] > -100)
					ballRecord[4] = 0;
			}
		}

		int newX = ballRecord[0];
		int newY = ballRecord[1];
		int newZ = ballRecord[2];

		// 球坐标是否在某个区域内
		boolean inZone = false;
		if (checksumF == hashString(lookupKeys[18]) - hashSalt)
		{
			int unitX = ballRecord[0] >> 16;
			int unitY = ballRecord[1] >> 16;
			if (activeTeam == 1 && scores[0][6] == 1
					|| activeTeam == 0 && scores[1][6] == 1)
				unitY = 160 - unitY;

			for (int i = 0; i < 3; i++)
			{
				// attackZone becomes the index of the first lane box containing the ball. It keeps
				// its previous value when no box matches.
				if (unitX >= attackZoneRects[i][0] && unitX <= attackZoneRects[i][2]
						&& unitY >= attackZoneRects[i][1] && unitY <= attackZoneRects[i][3])
				{
					attackZone = i;
					inZone = true;
					break;
				}
			}
		}

		ballInZone = inZone;

		// 球坐标在固定区域,允许自动切换
		boolean canSwitch = false;
		if (checkC == hashString(lookupKeys[7]) - hashSalt)
		{
			int unitY = ballRecord[1] >> 16;
			if (activeTeam == 1 && scores[0][6] == 1
					|| activeTeam == 0 && scores[1][6] == 1)
				unitY = 160 - unitY;
			// Auto switching is allowed while y is within the first 54 units. y is counted from
			// the other end when the side opposite activeTeam has scores[][6] == 1.
			if (unitY >= 0 && unitY <= 54 - 1)
				canSwitch = true;
			else
				canSwitch = false;
		}

		autoSwitchEnabled = canSwitch;

		// outcome records the result. 1 and 2 mean a side line, and 8 and 4 mean the two end lines,
		// with 4 also used for a post or bar hit in mode 3. 32 and 16 mean a goal at each end.
		// Below, only the masks 3 and 0xc are tested, and 16 selects recordShootoutKick's argument.
		int outcome = 0;
		if ((ballRecord[10] & (1 << 8)) == 0)
		{
			testFrame = true;

			if (actionFlags == (1 << 6))
			{
				if (prevX >= 0 && newX < 0)
					outcome = 1;

				// 越过 y = 0 的底线
				if (prevY >= 0 && newY < 0)
				{
					// 模拟计算越线位置
					int toLine = (0 - prevY) >> 8;
					int travelY = (newY - prevY) >> 8;
					int stepX = 0;
					int stepZ = 0;
					if (travelY != 0)
					{
						stepX = (newX - prevX) / travelY;
						stepZ = (newZ - prevZ) / travelY;
					}

					int crossX = toLine * stepX + prevX;
					int crossZ = toLine * stepZ + prevZ;

					// 门柱
					if (((crossX > 2785280 && crossX < 2801920)
							|| (crossX > 3489536 && crossX < 3506176))
							&& ballRecord[2] < 409600)
					{
						// 门柱反弹
						ballRecord[1] = 0;
						ballRecord[0] = crossX;
						ballRecord[4] = -ballRecord[4];

						if (gameMode == 3)
							outcome = 4;
					}
					// 横梁判定
					else if (crossX > 2785280
							&& crossX < 3506176
							&& crossZ < 409600
							&& crossZ > 392960)
					{
						// 横梁反弹
						ballRecord[1] = 0;
						ballRecord[0] = crossX;
						ballRecord[4] = -((ballRecord[4] << 1) / 3);

						if (gameMode == 3)
							outcome = 4;
					}
					// 进门
					else if (crossX > 2785280 && crossX < 3506176 && ballRecord[2] < 409600)
					{
						if (ballRecord[0] > 3506176)
							ballRecord[0] = 3506176;
						if (ballRecord[0] < 2785280)
							ballRecord[0] = 2785280;

						newX = ballRecord[0];

						outcome = 32;
						inGoal = true;
						testFrame = false;
						ballRecord[10] |= (1 << 8);
					}
					else
					{
						outcome = 8;
						testFrame = true;
					}
				}

				if (prevX < 6291456 && newX >= 6291456)
					outcome = 2;

				// 越过另一端底线
				if (prevY < 10485760 && newY >= 10485760)
				{
					// 模拟计算越线位置
					int toLine = (10485760 - prevY) >> 8;
					// Crossing point by interpolation in units of 256. Start at y 159.0 and end at
					// 161.0 (16.16 fixed point): toLine = 256 and travelY = 512. An x drift of 1.0
					// gives stepX = 128, so the crossing x is prevX + 0.5.
					int travelY = (newY - prevY) >> 8;
					int stepX = 0;
					int stepZ = 0;
					if (travelY > 0)
					{
						stepX = (newX - prevX) / travelY;
						stepZ = (newZ - prevZ) / travelY;
					}

					int crossX = toLine * stepX + prevX;
					int crossZ = toLine * stepZ + prevZ;

					// 门柱
					if (((crossX > 2785280 && crossX < 2801920)
							|| (crossX > 3489536 && crossX < 3506176))
							&& ballRecord[2] < 409600)
					{
						// 门柱反弹
						ballRecord[1] = 10485759;
						ballRecord[0] = crossX;
						ballRecord[4] = -ballRecord[4];

						if (gameMode == 3)
							outcome = 4;
					}
					// 横梁判定
					else if (crossX > 2785280
							&& crossX < 3506176
							&& crossZ < 409600 && crossZ > 392960)
					{
						// 横梁反弹
						ballRecord[1] = 10485759;
						ballRecord[0] = crossX;
						ballRecord[4] = -(ballRecord[4] >> 1);

						if (gameMode == 3)
							outcome = 4;
					}
					// 进门
					else if (crossX > 2785280 && crossX < 3506176 && ballRecord[2] < 409600)
					{
						if (ballRecord[0] > 3506176)
							ballRecord[0] = 3506176;
						if (ballRecord[0] < 2785280)
							ballRecord[0] = 2785280;

						newX = ballRecord[0];

						ballRecord[10] |= (1 << 8);
						inGoal = true;
						testFrame = false;
						outcome = 16;
						if (gameMode == 4)
							cooldown = 20;
					}
					else
					{
						outcome = 4;
						testFrame = true;
					}
				}
			}
			else
			{
				// Outside live play, only a ball between an end line and its net wall gets the
				// outside-frame tests. The height limit applies only at the far end.
				if (newY <= 0 && newY > -153600
						|| (newY > 10485760
								&& newY <= 10639360)
								&& ballRecord[2] <= 409600)
					testFrame = true;
			}
		}
		else
		{
			inGoal = true;
		}

		// 球在门内
		if (inGoal)
		{
			ballRecord[3] = (ballRecord[3] * 200) >> 8;
			ballRecord[4] = (ballRecord[4] * 200) >> 8;
			ballRecord[5] = (ballRecord[5] * 200) >> 8;

			// Net walls sit 153600 (2.34) beyond each end line. Their sides are 360448 (5.5)
			// either side of x 48, which matches the goal mouth 2785280..3506176 (42.5..53.5). The
			// net top is 409600 (6.25).
			if (newY <= 0 || newY >= 10485760)
			{
				// 球网后壁
				if (prevY <= 10639360 && newY > 10639360)
				{
					ballRecord[1] = 10639360;
					ballRecord[3] = ballRecord[3] >> 1;
					ballRecord[4] = -ballRecord[4] >> 1;
				}

				if (prevY >= -153600 && newY < -153600)
				{
					ballRecord[1] = -153600;
					ballRecord[3] = ballRecord[3] >> 1;
					ballRecord[4] = -ballRecord[4] >> 1;
				}

				int prevOffsetX = prevX - 3145728;
				int newOffsetX = newX - 3145728;

				// 球网侧壁
				if (prevOffsetX >= -360448 && newOffsetX < -360448)
				{
					ballRecord[0] = 2785280;
					ballRecord[3] = -ballRecord[3] >> 1;
					ballRecord[4] = ballRecord[4] >> 1;
				}

				if (prevOffsetX <= 360448 && newOffsetX > 360448)
				{
					ballRecord[0] = 3506176;
					ballRecord[3] = -ballRecord[3] >> 1;
					ballRecord[4] = ballRecord[4] >> 1;
				}

				// 球网顶部
				if (prevZ <= 409600 && newZ > 409600)
					ballRecord[2] = 409600;
			}
		}

		// 从外侧撞到球门
		if (testFrame)
		{
			final int leftPostX = 2785280;

			// 左门柱外侧
			if (rawX <= leftPostX && newX > leftPostX
					&& (newY <= 16384 && newY > -153600
							|| newY >= 10469376 && newY <= 10639360 && ballRecord[2] <= 409600))
			{
				// A ball still on a guided flight takes its last displacement as its velocity and
				// loses all flags before bouncing off the frame.
				if ((ballRecord[10] & 0x60) != 0 && (ballRecord[10] & 0x400) == 0)
				{
					ballRecord[3] = savedSpeedX;
					ballRecord[4] = savedSpeedY;
					ballRecord[5] = savedSpeedZ;
					ballRecord[10] = 0;
				}

				outcome = 0;
				ballRecord[10] &= ~(1 << 8);
				ballRecord[0] = leftPostX;
				ballRecord[3] = -ballRecord[3] >> 1;
				ballRecord[4] = ballRecord[4] >> 1;
			}

			final int rightPostX = 3506176;

			// 右门柱外侧
			if (rawX >= rightPostX && newX < rightPostX
					&& (newY <= 16384 && newY > -153600
							|| newY >= 10469376 && newY <= 10639360 && ballRecord[2] <= 409600))
			{
				if ((ballRecord[10] & 0x60) != 0 && (ballRecord[10] & 0x400) == 0)
				{
					ballRecord[3] = savedSpeedX;
					ballRecord[4] = savedSpeedY;
					ballRecord[5] = savedSpeedZ;
					ballRecord[10] = 0;
				}

				outcome = 0;
				ballRecord[10] &= ~(1 << 8);
				ballRecord[0] = rightPostX;
				ballRecord[3] = -ballRecord[3] >> 1;
				ballRecord[4] = ballRecord[4] >> 1;
			}

			final int barZ = 409600;

			// 球门顶部
			if (rawZ >= barZ && newZ < barZ && newX > 2785280 && newX < 3506176
					&& (newY <= 16384 && newY >= -153600
							|| newY >= 10469376 && newY <= 10639360))
			{
				if ((ballRecord[10] & 0x60) != 0 && (ballRecord[10] & 0x400) == 0)
				{
					ballRecord[3] = savedSpeedX;
					ballRecord[4] = savedSpeedY;
					ballRecord[5] = savedSpeedZ;
					ballRecord[10] = 0;
				}

				outcome = 0;
				ballRecord[10] &= ~(1 << 8);
				ballRecord[2] = barZ;
				if (ballRecord[5] < 0)
					ballRecord[5] = -(ballRecord[5] * 200) >> 8;
			}
		}

		if (actionFlags == (1 << 6) && outcome != 0)
		{
			if (gameMode == 4)
			{
				cooldown = 20;
			}
			else if (gameMode == 3 && cooldown <= 0)
			{
				recordShootoutKick(outcome == 16);
			}

			// ball[18] packs the last toucher as (index << 1) | side. A toucher in state 9 is
			// returned to state 0.
			int toucher = ballRecord[18];
			if (units[toucher & 1][toucher >> 1][25] == 9)
				applyAction(units[toucher & 1][toucher >> 1], toucher & 1, 0, 0, 0);

			if ((ballRecord[10] & 0x60) != 0)
			{
				ballRecord[10] &= ~((1 << 5) | (1 << 6));
				ballRecord[3] = ballRecord[0] - prevX;
				ballRecord[4] = ballRecord[1] - prevY;
				ballRecord[5] = ballRecord[2] - prevZ;
			}

			// 越过边线
			if ((outcome & 3) != 0)
			{
				if (goalkeeper != null)
				{
					applyAction(goalkeeper, -1, goalkeeper[18], goalkeeper[19], 1);
					goalkeeper = null;
				}
				setState(16384, 256);
			}

			// 越过底线
			if ((outcome & 0xc) != 0)
			{
				if (goalkeeper != null)
				{
					applyAction(goalkeeper, -1, goalkeeper[18], goalkeeper[19], 1);
					goalkeeper = null;
				}

				if (gameMode == 1 || gameMode == 4)
				{
					if (scores[activeTeam][6] == 0 && outcome == 8
							|| scores[activeTeam][6] == 1 && outcome == 4)
					{
						setState(16384, 1024);
					}
					else
					{
						setState(16384, 8192);
					}
				}
				else if (gameMode == 2)
				{
					if (outcome == 8)
					{
						setState(16384, 8192);
					}
					else
					{
						setState(16384, 1024);
					}
				}
			}
		}

		if ((ballRecord[10] & 0x200) == 0 && (actionFlags & 0x400b640) != 0)
		{
			addToGrid(ballRecord, 30);
		}
	}

    private static void kickBall(int player[], int flags)
    {
        // integrity guard: skip unless the keyed hash matches
        if(checksumTeams != hashString(lookupKeys[2]) - hashSalt)
            return;
        int ballFlag = 0;
        int steer = 0;
        if(((squadTexts[activeTeam][lineupSlots[activeTeam][player[13]] * 3 + 2][0] & 8) != 0 && player[43] == 3) || player[43] == 4)
            ballFlag = 1;
        lastKicker = player[13] << 1 | activeTeam;
        scores[activeTeam][10]++;
        int dir = ballRecord[0] - targetX < 0 ? -1 : 1;
        int dx = targetX - ballRecord[0] >> 8;
        int dy = targetY - ballRecord[1] >> 8;
        // Differences are cut by 8 bits before squaring and the sum by 16 more, so dist is in
        // units of 65536 position steps. A difference of 0x100000 gives 4096, then 256, then dist
        // 16. The squares fit in an int only while each shifted difference is at most 46340.
        int dist = GameUtils.isqrt(dx * dx + dy * dy >> 16);
        int angle = GameUtils.atan2Angle(dx, dy);
        int cosVal = sinTable[angle];
        // sinTable covers one turn in 256 steps. The second entry is taken a quarter turn (64)
        // later and masked to stay in 0..255.
        int sinVal = sinTable[angle + 64 & 0xff];
        if((flags & 1) != 0)
            steer = (dist >> 4 << 6) * dir;
        else
        if((flags & 2) != 0)
            steer = (dist >> 3 << 6) * dir;
        // Bit 8 replaces any steer from bits 1 and 2. aimAdjustX and aimAdjustZ are centred on 50, so 50
        // gives no offset.
        if((flags & 8) != 0)
        {
            steer = aimAdjustX - 50 << 2;
            targetX -= (aimAdjustX - 50 << 8) * shotPower >> 2;
            targetZ += ((aimAdjustZ - 50) * shotPower) >> 2;
        }
        ballRecord[10] = 64;
        ballRecord[3] = 0;
        ballRecord[4] = 12;
        if(ballFlag != 0)
            ballRecord[10] |= 0x1000;
        // The clamp comes after steer is computed, so it only affects the aim points and speed
        // scale.
        if(dist < 4)
            dist = 4;
        aimPosX[0] = ballRecord[0] >> 10;
        aimPosY[0] = ballRecord[1] >> 10;
        aimPosZ[0] = ballRecord[2] >> 10;
        aimPosX[1] = (ballRecord[0] + cosVal * (dist / 4) >> 10) + steer;
        aimPosY[1] = (ballRecord[1] + sinVal * (dist / 4)) >> 10;
        aimPosZ[1] = nearLift;
        if(dist > 10)
        {
            aimPosX[2] = (ballRecord[0] + cosVal * (3 * dist / 4) >> 10) + steer;
            aimPosY[2] = (ballRecord[1] + sinVal * (3 * dist / 4)) >> 10;
            aimPosZ[2] = curve;
        } else
        {
            aimPosX[2] = aimPosX[1];
            aimPosY[2] = aimPosY[1];
            // For short distances both middle points coincide. Height grows with dist, e.g. dist 8
            // gives 8 * 4523 >> 10 = 35.
            aimPosZ[1] = 0 + dist * 4523 >> 10;
            aimPosZ[2] = 0 + dist * 4523 >> 10;
        }
        aimPosX[3] = targetX >> 10;
        aimPosY[3] = targetY >> 10;
        aimPosZ[3] = targetZ >> 2;
        // dist was raised to at least 4 above, so the quotient is at least 1 and the fallback of 4
        // is never taken here.
        int speedScale = (dist / (shotPower >= 50 ? 4 : 3) != 0) ? 256 / (dist / (shotPower >= 50 ? 4 : 3)) : 4;
        ballRecord[4] = speedScale;
        // This is an equality test, so 4 combined with other bits does not clear the flags. A
        // match wipes the 64 and 0x1000 bits set earlier.
        if(flags == 4)
            ballRecord[10] = 0;
        shotRequested = false;
        shotCharge = 0;
    }

    private static void passBall(int ball[], int target[], int flags)
    {
        // As in every method here, nothing happens unless the keyed hash, less hashSalt, matches
        // the stored constant.
        if(checkD != hashString(lookupKeys[12]) - hashSalt)
            return;
        cameraPoint[6] = 0;
        int heightBase = 0;
        int heightStep = 4523;
        if((flags & 2) != 0)
        {
            heightBase = 313344;
            heightStep = 18092;
        } else
        if((flags & 4) != 0)
        {
            heightBase = 384000;
            heightStep = 18092;
        }
        ballRecord[3] = 0;
        ballRecord[4] = 12;
        ballRecord[10] &= 0xffffff7f;
        ballRecord[10] |= 32;
        if((flags & 0x10) != 0)
            ballRecord[10] |= 0x1000;
        int dx = target[0] - ball[0] >> 8;
        int dy = target[1] - ball[1] >> 8;
        int dist = GameUtils.isqrt(dx * dx + dy * dy >> 16);
        int angle = GameUtils.atan2Angle(dx, dy);
        int cosVal = sinTable[angle];
        int sinVal = sinTable[angle + 64 & 0xff];
        if((flags & 1) != 0)
        {
            ballRecord[10] |= 0x400;
            int scaledDist = dist * 24576;
            int flightTicks = ((dist << 16) + (((scaledDist >> 8) * (scaledDist >> 8) >> 8) * 232 >> 1)) / scaledDist;
            int deltaX = target[0] - ball[0];
            int deltaY = target[1] - ball[1];
            // Doubling the delta under 8 units speeds up short lobs. slide = 300 - dist, so dist
            // 20 scales steps by 280/256.
            if(dist < 8)
            {
                deltaX <<= 1;
                deltaY <<= 1;
            }
            int stepX = deltaX / (flightTicks + 5);
            int stepY = deltaY / (flightTicks + 5);
            int slide = 40 - dist;
            slide += 260;
            ballRecord[3] = stepX * slide >> 8;
            ballRecord[4] = stepY * slide >> 8;
            ballRecord[5] = dist * 503807 >> 7;
        } else
        {
            ballRecord[10] &= 0xfffffbff;
            aimPosX[0] = ball[0] >> 10;
            aimPosY[0] = ball[1] >> 10;
            aimPosZ[0] = ball[2] >> 10;
            if(dist > 10)
            {
                aimPosX[1] = ball[0] + cosVal * (dist / 4) >> 10;
                aimPosY[1] = ball[1] + sinVal * (dist / 4) >> 10;
                aimPosX[2] = ball[0] + cosVal * (3 * dist / 4) >> 10;
                aimPosY[2] = ball[1] + sinVal * (3 * dist / 4) >> 10;
            } else
            {
                aimPosX[1] = ball[0] + cosVal * (dist / 2) >> 10;
                aimPosY[1] = ball[1] + sinVal * (dist / 2) >> 10;
                aimPosX[2] = aimPosX[1];
                aimPosY[2] = aimPosY[1];
            }
            // With flag 2 and dist 20: (313344 + 20 * 18092) >> 10 = 659. The end point keeps just
            // the base, 306.
            aimPosZ[1] = heightBase + dist * heightStep >> 10;
            aimPosZ[2] = heightBase + dist * heightStep >> 10;
            aimPosX[3] = target[0] >> 10;
            aimPosY[3] = target[1] >> 10;
            aimPosZ[3] = heightBase >> 10;
            // The fallback of 4 avoids dividing by zero when dist is below 2. For example, dist 32
            // gives 256 / 16 = 16.
            int speedScale = (dist / 2 != 0) ? 256 / (dist / 2) : 4;
            ballRecord[4] = speedScale;
            int toucherSide = ballRecord[18] & 1;
            int toucherSlot = ballRecord[18] >> 1;
            // Only a target array of 53 entries can trigger this.
            if(actionFlags == 64 && target.length == 53 && gameMode != 2 && toucherSlot != 0)
                if(scores[toucherSide][6] == 0)
                {
                    // The last-line test for team 0 measures from the far end at 0xa00000. Limits
                    // are in 65536 units, e.g. a limit of 10 gives 13 << 16 = 851968.
                    if(0xa00000 - target[1] < (offsideLines[toucherSide ^ 1] + 3 << 16) && target[1] > ball[1])
                    {
                        // ballRecord[3] was zeroed above, so this is 256 / (speedScale + 1) + 5. A
                        // speedScale of 16 gives 20.
                        incidentDelay = (256 - ballRecord[3]) / (ballRecord[4] + 1) + 5;
                        incidentType = 4;
                        incidentX = target[0];
                        incidentY = target[1];
                        activeSide = toucherSide ^ 1;
                        offender = target;
                    }
                } else
                if(target[1] < (offsideLines[toucherSide ^ 1] - 3 << 16) && target[1] < ball[1])
                {
                    incidentDelay = (256 - ballRecord[3]) / (ballRecord[4] + 1) + 5;
                    incidentType = 4;
                    incidentX = target[0];
                    incidentY = target[1];
                    activeSide = toucherSide ^ 1;
                    offender = target;
                }
        }
        passCharge = 0;
        shortPassRequested = false;
        longPassRequested = false;
        shortPassTarget = null;
        longPassTarget = null;
        crossRequested = false;
    }

    private static void passBallToPoint(int ball[], int aimPoint[], int receiver[], int flags)
    {
        if(checkA2 != hashString(lookupKeys[3]) - hashSalt)
            return;
        cameraPoint[6] = 0;
        int heightBase = 0;
        int heightStep = 4523;
        if((flags & 2) != 0)
        {
            heightBase = 313344;
            heightStep = 18092;
        } else
        if((flags & 4) != 0)
        {
            heightBase = 332800;
            heightStep = 18092;
        }
        ballRecord[3] = 0;
        ballRecord[4] = 12;
        ballRecord[10] &= 0xffffff7f;
        ballRecord[10] |= 32;
        // Unlike passBall, this sets bit 0x800. It tests the receiver's position, but aims the
        // camera at aimPoint.
        ballRecord[10] |= 0x800;
        if((flags & 0x10) != 0)
            ballRecord[10] |= 0x1000;
        int dx = aimPoint[0] - ball[0] >> 8;
        int dy = aimPoint[1] - ball[1] >> 8;
        int dist = GameUtils.isqrt(dx * dx + dy * dy >> 16);
        int angle = GameUtils.atan2Angle(dx, dy);
        int cosVal = sinTable[angle];
        int sinVal = sinTable[angle + 64 & 0xff];
        ballRecord[10] &= 0xfffffbff;
        aimPosX[0] = ball[0] >> 10;
        aimPosY[0] = ball[1] >> 10;
        aimPosZ[0] = ball[2] >> 10;
        if(dist > 10)
        {
            aimPosX[1] = ball[0] + cosVal * (dist / 4) >> 10;
            aimPosY[1] = ball[1] + sinVal * (dist / 4) >> 10;
            aimPosX[2] = ball[0] + cosVal * (3 * dist / 4) >> 10;
            aimPosY[2] = ball[1] + sinVal * (3 * dist / 4) >> 10;
        } else
        {
            aimPosX[1] = ball[0] + cosVal * (dist / 2) >> 10;
            aimPosY[1] = ball[1] + sinVal * (dist / 2) >> 10;
            aimPosX[2] = aimPosX[1];
            aimPosY[2] = aimPosY[1];
        }
        aimPosZ[1] = heightBase + dist * heightStep >> 10;
        aimPosZ[2] = heightBase + dist * heightStep >> 10;
        aimPosX[3] = aimPoint[0] >> 10;
        aimPosY[3] = aimPoint[1] >> 10;
        aimPosZ[3] = heightBase >> 10;
        int speedScale = (dist / 2 != 0) ? 256 / (dist / 2) : 4;
        ballRecord[4] = speedScale;
        int toucherSide = ballRecord[18] & 1;
        int toucherSlot = ballRecord[18] >> 1;
        if(actionFlags == 64 && aimPoint.length == 53 && gameMode != 2 && toucherSlot != 0)
            if(MenuScreen.savedWins == 1)
                if(scores[toucherSide][6] == 0)
                {
                    if(0xa00000 - receiver[1] < (offsideLines[toucherSide ^ 1] + 3 << 16) && receiver[1] > ball[1])
                    {
                        incidentDelay = (256 - ballRecord[3]) / (ballRecord[4] + 1) + 5;
                        incidentType = 4;
                        incidentX = aimPoint[0];
                        incidentY = aimPoint[1];
                        activeSide = toucherSide ^ 1;
                        offender = receiver;
                    }
                } else
                if(receiver[1] < (offsideLines[toucherSide ^ 1] - 3 << 16) && receiver[1] < ball[1])
                {
                    incidentDelay = (256 - ballRecord[3]) / (ballRecord[4] + 1) + 5;
                    incidentType = 4;
                    incidentX = aimPoint[0];
                    incidentY = aimPoint[1];
                    activeSide = toucherSide ^ 1;
                    offender = receiver;
                }
        passCharge = 0;
        shortPassRequested = false;
        longPassRequested = false;
        shortPassTarget = null;
        longPassTarget = null;
        crossRequested = false;
    }

    private static void interpolateBezier(int result[], int ctrlX[], int ctrlY[], int ctrlZ[])
    {
        if(checkA != hashString(lookupKeys[10]) - hashSalt)
            return;
        // cubic Bezier weights for parameter result[3] in 8-bit fixed point
        int t = result[3];
        // t is expected in 0..256. The four weights then sum to about 4096, e.g. t = 128 gives
        // 512 + 1536 + 1536 + 512.
        int u = 256 - t;
        int w0 = u * u * u >> 12;
        int w1 = 3 * (u * u) * t >> 12;
        int w2 = 3 * u * (t * t) >> 12;
        int w3 = t * t * t >> 12;
        // Inputs are positions already shifted down by 10, so weight 4096 >> 2 scales them back up
        // by 1024. Each input times 4096 must fit in an int, so inputs must stay below 524288 in
        // size.
        result[0] = ctrlX[0] * w0 + ctrlX[1] * w1 + ctrlX[2] * w2 + ctrlX[3] * w3 >> 2;
        result[1] = ctrlY[0] * w0 + ctrlY[1] * w1 + ctrlY[2] * w2 + ctrlY[3] * w3 >> 2;
        result[2] = ctrlZ[0] * w0 + ctrlZ[1] * w1 + ctrlZ[2] * w2 + ctrlZ[3] * w3 >> 2;
    }

    private static void gainPossession(int player[], int team)
    {
        if(checksumTeams != hashString(lookupKeys[2]) - hashSalt)
            return;
        // Computed before activeTeam is overwritten below, so it means the active team changes.
        boolean sideChanged = activeTeam != team;
        scores[0][3] = 0;
        scores[1][3] = 0;
        int prevHolder = ballRecord[18];
        // Reads the previous holder from ballRecord[18] before it is repacked with this player
        // further down.
        int prevHolderState = units[prevHolder & 1][prevHolder >> 1][25];
        if(prevHolderState == 9 || prevHolderState == 38 || prevHolderState == 37)
        {
            if(team == activeTeam)
            {
                applyAction(units[prevHolder & 1][prevHolder >> 1], -1, 0, 0, 0);
            } else
            {
                applyAction(units[prevHolder & 1][prevHolder >> 1], prevHolder & 1, 0, 0, 14);
                if(scores[prevHolder & 1][0] == 1 && units[prevHolder & 1][prevHolder >> 1] == controlledPlayer)
                    controlledPlayer = null;
            }
        }
        // Bits 0x40, 0x20 and 0x400 of ballRecord[10] are set by kickBall, passBall
        // and its flag-1 branch. Motion state is kept only for player[25] 91 with one of those set,
        // when this player matches the team and slot packed in the previous holder's entry 28.
        if(player[25] != 91 && ((ballRecord[10] & 0x460) == 0 || team != (units[prevHolder & 1][prevHolder >> 1][28] & 1) || player[13] != (units[prevHolder & 1][prevHolder >> 1][28] >> 1)))
        {
            passCharge = 0;
            shotCharge = 0;
            crossRequested = false;
            shotRequested = false;
            shortPassRequested = false;
        }
        if(player[25] != 90 && player[25] != 91)
            copyValues(player, ballRecord, 3, 2);
        if(player[25] == 91 && shotCharge == 0 && passCharge == 0)
        {
            ballRecord[3] = player[3] >> 1;
            ballRecord[4] = player[4] >> 1;
        }
        // Places the point 200/256 of a table unit ahead along the player's facing.
        ballRecord[0] = player[0] + ((sinTable[player[17] & 0xff] * 200) >> 8);
        ballRecord[1] = player[1] + ((sinTable[player[17] + 64 & 0xff] * 200) >> 8);
        ballRecord[6] = 0;
        // Clearing all flag bits here leaves only 0x80. The motion setups clear that bit again.
        ballRecord[10] = 0;
        ballRecord[10] |= 0x80;
        activeTeam = team;
        // Packs slot and team as slot << 1 | team, the same layout lastKicker uses.
        ballRecord[18] = player[13] << 1 | team;
        if(player[13] == 0)
        {
            // Slot 0 gets state 29 directly, with no action applied.
            player[26] = 29;
        } else
        if(ballRecord[2] >= 313344)
        {
            applyAction(player, team, 0, 0, 75);
            if(scores[team][0] == 1)
                controlledPlayer = player;
        } else
        {
            applyAction(player, team, 0, 0, 9);
            if(scores[team][0] == 1)
                controlledPlayer = player;
        }
        if(sideChanged)
        {
            shortPassTarget = null;
            longPassTarget = null;
        }
        if(gameMode == 4 && sideChanged)
            cooldown = 20;
        else
        if(gameMode == 3)
            recordShootoutKick(false);
    }

    private static void applyInputFlags()
    {
        if(checkHide != hashString(lookupKeys[5]) - hashSalt)
            return;
        boolean swapped = false;
        // True when exactly one of "phase 2 or 4" and mirrored holds. It swaps left with right and
        // up with down. Flags are only ever set here, never cleared.
        if(((phase == 2 || phase == 4) && !teamsSwapped) || (phase != 2 && phase != 4 && teamsSwapped))
            swapped = true;
        if((keyBits & 4) != 0)
        {
            if(swapped)
                moveRightRequested = true;
            else
                moveLeftRequested = true;
        }
        if((keyBits & 8) != 0)
        {
            if(swapped)
                moveLeftRequested = true;
            else
                moveRightRequested = true;
        }
        if((keyBits & 1) != 0)
        {
            if(swapped)
                moveDownRequested = true;
            else
                moveUpRequested = true;
        }
        if((keyBits & 2) != 0)
        {
            if(swapped)
                moveUpRequested = true;
            else
                moveDownRequested = true;
        }
    }

    private static void updatePassCharge()
    {
        if(expectedHashA != hashString(lookupKeys[9]) - hashSalt)
            return;
        // Holding the charge bit past full also releases. Counts run 20, 40, 60, 80, 100, and the
        // next call with passCharge at 100 falls to the else branch, which latches longPassRequested
        // and resets to 0.
        if((keyBits & 0x10) != 0 && passCharge != 100 && !shortPassRequested && !crossRequested && !longPassRequested)
        {
            passCharge += 20;
            if(passCharge > 100)
                passCharge = 100;
        } else
        {
            // A release below 50 latches shortPassRequested and 50 or more latches longPassRequested. Either
            // latch blocks further charging until the motion setups or gainPossession clear it.
            if(passCharge != 0)
                if(passCharge < 50)
                    shortPassRequested = true;
                else
                if(passCharge >= 50)
                    longPassRequested = true;
            passCharge = 0;
        }
    }

    private static void steerPlayer(int player[], int dir)
    {
        if(arrowAnimHash != hashString(lookupKeys[0]) - hashSalt)
            return;
        int targetDir;
        if(dir == 0)
            return;
        // While steerRepeatDelay is positive, repeating the same direction input is ignored.
        if(steerRepeatDelay > 0 && lastSteerDir == dir)
            return;
        if(((phase == 2 || phase == 4) && !teamsSwapped) || (phase != 2 && phase != 4 && teamsSwapped))
            targetDir = dirTableAlt[dir];
        else
            targetDir = dirTable[dir];
        // player[16] uses 256 steps per turn, so >> 5 gives one of 8 octants.
        int curDir = player[16] >> 5;
        int diff = targetDir - curDir;
        // These pairs force a one-octant turn instead of a direct jump to the target.
        if((targetDir == 1 && curDir == 7) || (targetDir == 0 && curDir == 6) || (targetDir == 6 && curDir == 3) || (targetDir == 0 && curDir == 5) || (targetDir == 2 && curDir == 7) || (targetDir == 4 && curDir == 1))
            diff = 2;
        if((targetDir == 7 && curDir == 1) || (targetDir == 6 && curDir == 0) || (targetDir == 0 && curDir == 3) || (targetDir == 2 && curDir == 5) || (targetDir == 4 && curDir == 7) || (targetDir == 6 && curDir == 1))
            diff = -2;
        int absDiff = diff;
        if(diff < 0)
            absDiff = -absDiff;
        // A forced turn moves one octant toward the target with retargetDelay 3. Other turns jump
        // straight there with retargetDelay 5.
        if(absDiff == 2)
        {
            int nextDir = diff <= 0 ? curDir - 1 : curDir + 1;
            targetDir = nextDir & 7;
            retargetDelay = 3;
        } else
        {
            retargetDelay = 5;
        }
        steerRepeatDelay = 3;
        lastSteerDir = dir;
        // Shifted back to the 256-step scale that player[16] and ballRecord[19] use.
        targetDir <<= 5;
        if(player[25] == 9)
        {
            int angleDiff;
            if((angleDiff = ballRecord[19] - targetDir) < 0)
                angleDiff = -angleDiff;
            // Folds the difference to the shorter way round, so it lies in 0..128.
            if(angleDiff > 128)
                angleDiff = 256 - angleDiff;
            if(angleDiff > 110 && player[25] != 32)
                applyAction(player, activeTeam, 0, 0, 32);
            ballRecord[19] = targetDir;
            return;
        }
        if(player[25] == 13)
        {
            int angleDiff;
            int turnSide = 1;
            int holder[] = units[activeTeam][ballRecord[18] >> 1];
            if((angleDiff = player[29] - targetDir) < 0)
                angleDiff = -angleDiff;
            if(angleDiff > 128)
                angleDiff = 256 - angleDiff;
            if(angleDiff < 16 && player[30] < 7)
            {
                targetDir = player[29];
                if(((ballRecord[10] & 0x80) != 0) && holder[25] == 9 && holder[30] < player[30])
                {
                    int rawDiff;
                    if((rawDiff = player[29] - holder[17]) > 0)
                        turnSide = 1;
                    else
                        turnSide = -1;
                    if(rawDiff < -128 || rawDiff > 128)
                        turnSide = -turnSide;
                    if(turnSide == -1)
                    {
                        // Aims 16 steps to one side of the holder's facing, offset by twice the
                        // table value.
                        targetDir = GameUtils.atan2Angle(holder[0] + (sinTable[holder[17] + 16 & 0xff] << 1) - player[0] >> 8, holder[1] + (sinTable[holder[17] + 16 + 64 & 0xff] << 1) - player[1] >> 8);
                    } else
                    {
                        targetDir = GameUtils.atan2Angle(holder[0] + (sinTable[holder[17] - 16 & 0xff] << 1) - player[0] >> 8, holder[1] + (sinTable[holder[17] - 16 + 64 & 0xff] << 1) - player[1] >> 8);
                    }
                }
            }
            player[16] = targetDir;
            return;
        }
        if(player[25] == 12)
        {
            player[16] = targetDir;
            return;
        }
    }

    private GameEngine(FIFA2008 game2008)
    {
        header = 2;
        buffer2 = new byte[256];
        setFullScreenMode(true);
        midlet = game2008;
        new SoundManager(midlet);
        new GameUtils(midlet);
        // Set before setState(0) runs. The two managers are built after game is assigned, and
        // their instances are not kept here.
        initialized = true;
        setState(0);
    }

	// ========================================================================
	// ====== INPUT ======

	public final synchronized void startThread()
	{
		// Returns without starting the thread unless the hash of lookupKeys[4], less hashSalt,
		// equals checkB. The other handlers guard the same way with their own key and constant.
		if (checkB != hashString(lookupKeys[4]) - hashSalt) {
			return;
		}

		if (gameThread == null)
		{
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public static synchronized void stopThread()
	{
		if (arrowAnimHash != hashString(lookupKeys[0]) - hashSalt) {
			return;
		}

		gameThread = null;
	}

	public final void hideNotify()
	{
		if (checkHide != hashString(lookupKeys[5]) - hashSalt) {
			return;
		}

		fireHeld = true;
		paused = true;
		countdown = 0;
		SoundManager.stopCurrent();
	}

	public final void showNotify()
	{
		if (checkA != hashString(lookupKeys[10]) - hashSalt) {
			return;
		}

		fireHeld = true;
		// Drops any key held before the canvas was hidden, so it does not act after the return.
		keyBits = 0;
		MenuScreen.redrawCountdown = 10;
	}

	public final void keyRepeated(int code)
	{
		if (checkHide != hashString(lookupKeys[5]) - hashSalt) {
			return;
		}

	}

	public final void keyReleased(int code)
	{
		if (arrowAnimHash != hashString(lookupKeys[0]) - hashSalt) {
			return;
		}

		// In states 4, 7 and 14 the key stays set until the run loop hands it to
		// MenuScreen.runCommands and clears it.
		if (gameState != 4
				&& gameState != 7
				&& gameState != 14)
		{
			keyBits = 0;
		}
	}

	public final void keyPressed(int code)
	{
		if (checkKey != hashString(lookupKeys[16]) - hashSalt) {
			return;
		}

		// While a menu text field is being edited, the keypad types into it.
		if (InputHandler.keyPressed(code)) {
			return;
		}

		if (keyMap != null) {
			// Negative key codes land in the top of the table, for example -3 & 0xFF = 0xFD, which
			// gives left. A stored -0x80 byte reads back as 0x80.
			keyBits = (int)keyMap[code & 0xFF] & 0xFF;
		}
	}

	public final void run()
	{
		if (cursorPos < 1)
		{
			// Decodes one lookup key per frame until the intro time has passed
			while (hashSalt < endTime) {
				if (isShown()) {
					long startTime = System.currentTimeMillis();
					GameEngine canvasRef = this;
					// Only the first 20 lookup keys are decoded. stringIndex keeps counting past
					// 20 without touching the array.
					if (canvasRef.stringIndex < 20) {
						lookupKeys[canvasRef.stringIndex] = decodeString(lookupKeys[canvasRef.stringIndex]);
					}

					canvasRef.stringIndex++;
					repaint();
					serviceRepaints();
					int elapsed;
					if ((elapsed = (int)(System.currentTimeMillis() - startTime)) < this.blockSize) {
						try {
							Thread.sleep((long)(this.blockSize - elapsed));
						} catch (Exception e) {
						}

						hashSalt += (long)this.blockSize;
					} else {
						hashSalt += (long)this.blockSize;
					}
				} else {
					// Until the canvas is shown. The call keeps the compiled loop reading the
					// display's state, which another thread sets; without it the loop can spin on
					// a stale "not shown" for ever.
					Thread.yield();
				}
			}

			// After the intro this thread builds a fresh GameEngine and ends. Only later threads,
			// which see cursorPos >= 1, run the game loop.
			++cursorPos;

			try {
				FIFA2008 app = (FIFA2008)midlet2;
				FIFA2008.gcAndSleep();
				FIFA2008.game = new GameEngine(app);
				((FIFA2008)midlet2).showGame();
			} catch (Exception e) {
			}

			return;
		}

		while (gameThread != null) {
			if (!isShown()) {
				paused = true;
			}

			long startTime = System.currentTimeMillis();
			switch (gameState) {
			case 0:
				if (arrowAnimHash == hashString(lookupKeys[0]) - hashSalt && --lastTick < 0)
				{
					if (checkState1 == hashString(lookupKeys[1]) - hashSalt) {
						actionData = null;
						animTable = null;
						gridTable = null;
						FIFA2008.gcAndSleep();
						actionData = GameUtils.readEntry(44);
						animTable = new int[63][8];

						// Tables are stored as little-endian 32-bit values
						byte[] animBytes;
						if ((animBytes = GameUtils.readEntry(1)) != null) {
							int idx = 0;

							for (int r = 0; r < 63; ++r)
							{
								for (int i = 0; i < 8; ++i)
								{
									int b0 = animBytes[idx++] & 255;
									int b1 = animBytes[idx++] & 255;
									int b2 = animBytes[idx++] & 255;
									int b3 = animBytes[idx++] & 255;
									animTable[r][i] = b3 << 24 | b2 << 16 | b1 << 8 | b0;
								}
							}
						}

						actorFlags = new int[161];
						// Needs 161 * 4 = 644 bytes. A missing entry leaves every value at zero.
						byte[] actorFlagBytes;
						if ((actorFlagBytes = GameUtils.readEntry(15)) != null)
						{
							int idx = 0;
							for (int r = 0; r < 161; ++r)
							{
								int b0 = actorFlagBytes[idx++] & 255;
								int b1 = actorFlagBytes[idx++] & 255;
								int b2 = actorFlagBytes[idx++] & 255;
								int b3 = actorFlagBytes[idx++] & 255;
								actorFlags[r] = b3 << 24 | b2 << 16 | b1 << 8 | b0;
							}
						}

						actionTable = new int[54];
						// Needs 54 * 4 = 216 bytes.
						byte[] actionBytes;
						if ((actionBytes = GameUtils.readEntry(42)) != null)
						{
							int idx = 0;

							for (int r = 0; r < 54; ++r)
							{
								int b0 = actionBytes[idx++] & 255;
								int b1 = actionBytes[idx++] & 255;
								int b2 = actionBytes[idx++] & 255;
								int b3 = actionBytes[idx++] & 255;
								actionTable[r] = b3 << 24 | b2 << 16 | b1 << 8 | b0;
							}
						}

						FIFA2008.gcAndSleep();
						formationTable = gridTable = new int[5][6];
						// Needs 5 * 6 * 4 = 120 bytes.
						byte[] gridBytes;
						if ((gridBytes = GameUtils.readEntry(38)) != null) {
							int idx = 0;

							for (int r = 0; r < 5; ++r) {
								for (int i = 0; i < 6; ++i) {
									int b0 = gridBytes[idx++] & 255;
									int b1 = gridBytes[idx++] & 255;
									int b2 = gridBytes[idx++] & 255;
									int b3 = gridBytes[idx++] & 255;
									gridTable[r][i] = b3 << 24 | b2 << 16 | b1 << 8 | b0;
								}
							}
						}

						difficultyScale = 3;
						scores = new int[2][16];
						units = new int[2][11][53];
						frameTable = new int[2][2][13];
						sinTable = null;
						passCharge = 0;
						shotCharge = 0;
						int[] sineValues = new int[256];
						byte[] sineBytes = GameUtils.readEntry(43);
						int idx = 0;

						for (int r = 0; r < 2; ++r) {
							int step = 2;
							int n = 0;
							int base = 0;

							// Builds a 256-entry table in two passes. Pass 0 reads 64
							// little-endian 16-bit values forward (bytes 0..127). At n == 64 it
							// stores 65536 and reverses the step, so n = 65..127 reread the same
							// bytes backwards. For example, n = 63 and n = 65 both read bytes
							// 126..127. Pass 1 repeats this negated into entries 128..255.
							while (n < 128) {
								int value;
								if (n == 64) {
									value = 65536;
									// The step flips after base has already moved to 128, so the
									// next read is at 126, not 128, and the byte at 128 is never
									// read.
									step = -step;
								} else {
									int b0 = sineBytes[base] & 255;
									int b1 = sineBytes[base + 1] & 255;
									value = b0 | b1 << 8;
								}

								if (r == 1) {
									value = -value;
								}

								sineValues[idx] = value;
								++idx;
								++n;
								base += step;
							}
						}

						FIFA2008.gcAndSleep();
						sinTable = sineValues;

						GameUtils.randomSeed = -739132197L;
						// Discards between 0 and 255 values, chosen from the low byte of
						// currentTime(), so the fixed seed does not give the same sequence every
						// run.
						for (int skip = (int)currentTime() & 255; skip > 0; --skip) {
							GameUtils.nextRandom();
						}

						GameUtils.atanTable = new byte[520];
						byte[] atanBytes;
						// The last eight bytes of atanTable (512..519) come straight from bytes
						// 24..31 of entry 2. The loop below fills 0..511.
						System.arraycopy(atanBytes = GameUtils.readEntry(2), 24, GameUtils.atanTable, 512, 8);

						// Eight blocks of 64 values: start value and step per block, a set bit adds the step
						int pos = 0;
						int offset = 0;

						// Eight blocks (pos 0..14), each writing 64 bytes at offset 0, 64, ...,
						// 448 into atanTable[0..511]. bitByte restarts at 16 for every block, so
						// all blocks share the 64-bit pattern in bytes 16..23 of entry 2.
						while (pos < 16) {
							byte start = atanBytes[pos];
							byte delta = atanBytes[pos + 1];
							int value = start;

							// When isBlockedB() is true this block keeps its zero bytes.
							if (!isBlockedB()) {
								int bitByte = 16;
								int bit = 7;

								for (int k = 0; k < 64; ++k) {
									// The value is stored before the step is added, so each block
									// starts at its start byte. The cast wraps anything outside
									// -128..127.
									GameUtils.atanTable[k + offset] = (byte)value;
									if ((atanBytes[bitByte] & 1 << bit) != 0) {
										value += delta;
									}

									if (--bit < 0) {
										bit = 7;
										++bitByte;
									}
								}
							}

							pos += 2;
							offset += 64;
						}

						FIFA2008.gcAndSleep();
						clampedBounds = new int[3][3];
						tacticLanes = null;
						tacticLanes = new int[5][6];
						laneBounds = null;
						laneBounds = new int[10][3][3];
						if (checkIntro == hashString(lookupKeys[19]) - hashSalt) {
							// Entry 0 holds 90 bytes for laneBounds, then 30 for tacticLanes, 120 in
							// all. Each byte is read unsigned, 0..255.
							byte[] boundsBytes = GameUtils.readEntry(0);
							int p = 0;

							for (int i = 0; i < 10; ++i) {
								for (int j = 0; j < 3; ++j) {
									for (int k = 0; k < 3; ++k) {
										laneBounds[i][j][k] = (int)boundsBytes[p++] & 255;
									}
								}
							}

							for (int i = 0; i < 5; ++i) {
								for (int j = 0; j < 6; ++j) {
									tacticLanes[i][j] = (int)boundsBytes[p++] & 255;
								}
							}
						}

						loadStage(4, true);
						unloadStage(false);
					}

					squadTexts = new char[2][60][];
					playerNames = new char[2][16];

					for (int r = 0; r < 20; ++r) {
						squadTexts[0][r * 3] = new char[17];
						squadTexts[0][r * 3 + 1] = new char[3];
						squadTexts[0][r * 3 + 2] = new char[1];
						squadTexts[1][r * 3] = new char[17];
						squadTexts[1][r * 3 + 1] = new char[3];
						squadTexts[1][r * 3 + 2] = new char[1];
					}
					indexTable = new int[11];
					keyMap = new byte[256];
					String[] sfxNames = GameConstants.sfxNames;
					String[] musicNames = GameConstants.musicNames;
					boolean musicLoaded = true;
					if (sfxNames != null && musicNames != null && sfxNames.length >= 3 && musicNames.length >= 1) {
						try {
							// Slots 0..2 hold sound effects and slot 3 holds the music. A failed
							// effect leaves its slot null, and failed prefetches are ignored.
							SoundManager.players = new Player[4];

							for (int i = 0; i < 3; ++i) {
								try {
									Class mClass = SoundManager.midlet.getClass();
									String path = (new StringBuffer()).append("/").append(sfxNames[i]).append(".wav").toString();

									SoundManager.players[i] = Manager.createPlayer(openResource(mClass, path), "audio/x-wav");
								} catch (Exception e) {
									SoundManager.players[i] = null;
								}
							}

							try {
								for (int i = 0; i < 1; ++i) {
									Class mClass = SoundManager.midlet.getClass();
									String path = (new StringBuffer()).append("/").append(musicNames[i]).append(".mid").toString();

									SoundManager.players[3 + i] = Manager.createPlayer(openResource(mClass, path), "audio/midi");
								}
							} catch (Exception e) {
								musicLoaded = false;
							}

							for (int i = 0; i < 3 + (musicLoaded ? 1 : 0); ++i) {
								try {
									SoundManager.players[i].prefetch();
								} catch (Exception e) {
								}
							}

							SoundManager.effectCount = 3;
							// 1 only when the music player was created. Otherwise slot 3 is also
							// skipped by the prefetch loop.
							SoundManager.musicCount = musicLoaded ? 1 : 0;
						} catch (Exception e) {
						}
					}

					// ====== MENU INITIALIZATION ======
					gameListener = new MenuScreen(this);
					readMoreGamesProps();

					// ====== ACTION FLAGS LOOKUP TABLE ======
					// Indexed by the low byte of the key code (keyMap[keyCode & 0xFF])
					// Action bits: 1=left, 2=right, 4=up, 8=down, 0x10=fire
					for (int i = 0; i < 256; ++i) {
						keyMap[i] = 0;
					}

					// Number keys 2, 8, 4, 6, 5 and the '#' / '*' keys:
					keyMap[0x32] = 0x04;  // key 2: up
					keyMap[0x38] = 0x08;  // key 8: down
					keyMap[0x34] = 0x01;  // key 4: left
					keyMap[0x36] = 0x02;  // key 6: right
					keyMap[0x35] = 0x10;  // key 5: fire
					keyMap[0x23] = -0x80; // '#'
					keyMap[0x2a] = -0x80; // '*'

					// Negative key codes (arrow, centre and soft keys)
					keyMap[0xfd] = 0x01;
					keyMap[0xfc] = 0x02;
					keyMap[0xff] = 0x04;
					keyMap[0xfe] = 0x08;
					keyMap[0xfb] = 0x10;
					keyMap[0xfa] = 0x40;
					keyMap[0xf9] = 0x20;

					FIFA2008.gcAndSleep();

					loadMenuResources();
				}

				break;
			case 1:
				// Acts only when fire (0x10) or the 0x40 key is set and neither up (4) nor down
				// (8) is.
				if (arrowAnimHash == hashString(lookupKeys[0]) - hashSalt && (keyBits & 0x00000004) == 0 && (keyBits & 0x00000008) == 0) {
					if ((keyBits & 0x00000050) != 0) {
						loadMenuResources();
					}
				}

				break;
			case 2:
				if (leftHeld)
				{
					// The loading label after the logos is measured with the menu's font, so it is
					// built before the menu is unloaded.
					buildProgressBar();
					MenuScreen.unload(false);
					leftHeld = false;
				}

				if (checkAnim == hashString(lookupKeys[6]) - hashSalt) {
					// Shows each logo for two seconds
					if ((int)currentTime() - lastTick > 2000) {
						lastTick = (int)currentTime();
						if (++actionFlags >= 3)
						{
							if (backgroundImage != null)
							{
								backgroundImage = null;
								FIFA2008.gcAndSleep();
							}
							GameUtils.filesPath = "/menu_res.bin";
							GameUtils.filesPath = "/files.bin";
							setState(3);
							exitCode = 4;
							break;
						}

						backgroundImage = null;
						FIFA2008.gcAndSleep();
						GameUtils.filesPath = "/logos.bin";
						backgroundImage = Image.createImage(GameUtils.readEntry(directions[actionFlags]), 0, logoLengths[actionFlags]);
						if (actionFlags == 1)
						{
							// The arrow image is loaded together with logo 1 from table slot 3.
							arrowImage = Image.createImage(GameUtils.readEntry(directions[3]), 0, logoLengths[3]);
						}
						GameUtils.filesPath = "/files.bin";
					} else if (backgroundImage == null) {
						GameUtils.filesPath = "/logos.bin";
						backgroundImage = Image.createImage(GameUtils.readEntry(directions[actionFlags]), 0, logoLengths[actionFlags]);
						if (actionFlags == 1)
						{
							arrowImage = Image.createImage(GameUtils.readEntry(directions[3]), 0, logoLengths[3]);
						}
						GameUtils.filesPath = "/files.bin";
					}
				}

				break;
			case 3:
			case 15:
			case 17:
				if (paused) {
					paused = false;
					MenuScreen.unload(false);
					setState(3);
				}

				if (checkTimer == hashString(lookupKeys[13]) - hashSalt) {
					// countdown is decremented once per frame after reaching zero, and -countdown
					// is the loading step passed to enterMenu. Loading ends when it reaches 20 +
					// sceneCount, for example step 25 when sceneCount is 5.
					if (--countdown == 0) {
						exitState(!MenuScreen.editMode);
						MenuScreen.unload(false);
						errorCode = 0;
						GameUtils.filesPath = "/menu_res.bin";
					}

					if (countdown <= 0) {
						FIFA2008.gcAndSleep();
						if (gameState == 3) {
							MenuScreen.loadScreen(1, -countdown, bonusTicks, false);
						} else {
							MenuScreen.loadScreen(2, -countdown, bonusTicks, false);
						}

						FIFA2008.gcAndSleep();
						if (errorCode != 0) {
							MenuScreen.unload(false);
							// On error the countdown restarts at 5, so after five frames the state
							// is exited again and loading restarts from step 0.
							countdown = 5;
						} else if (-countdown == 20 + MenuScreen.menuCount) {
							GameUtils.filesPath = "/files.bin";
							if (gameState == 3) {
								SoundManager.stopCurrent();
								SoundManager.playMusic();
							}

							setState(exitCode);
						}
					}
				}

				break;
			// Falls through into case 7, then 4/13, then 16/18, so every one of these states ends
			// by running menu commands and clearing keyBits.
			case 14:
				if ((keyBits & 0x00000040) != 0) {
					setState(13);
				}
			case 7:
				{
					paused = false;
					MenuScreen.redrawCountdown = 1;
					if (keyBits != 0) {
						for (int side = 0; side < 2; ++side) {
							// cheatProgress[side] is the progress into sequence side. A wrong key
							// resets it to 0, and reaching the negative end marker triggers the
							// sequence.
							if (keyBits == cheatSequences[side][cheatProgress[side]]) {
								cheatProgress[side] = (byte)(cheatProgress[side] + 1);
								// Sequences 0 and 1 only take effect after sequence 2 has set
								// cheatUnlocked.
								if (cheatSequences[side][cheatProgress[side]] < 0 && cheatUnlocked) {
									SoundManager.stopCurrent();
									SoundManager.playEffect(1);
									cheatProgress[side] = 0;
									cheatGoalFlags[side] = !cheatGoalFlags[side];
									if (cheatGoalFlags[0]) {
										// Adds one goal to the side whose sequence was completed.
										scores[0][8]++;
										phase = 2;
										matchMinute = 89;
										cheatGoalFlags[0] = false;
									}

									if (cheatGoalFlags[1]) {
										scores[1][8]++;
										if (phase == 1) {
											matchMinute = 44;
										} else {
											matchMinute = 89;
										}

										cheatGoalFlags[1] = false;
									}
								}
							} else {
								cheatProgress[side] = 0;
							}
						}
					}
				}
			case 4:
			case 13:
				if (keyBits != 0 && gameState == 4 && MenuScreen.screenId == 1) {
					// Sequence 2 is only tracked on menu 1 while stateId is 2, 3 or 4.
					if (!(MenuScreen.state != 2 && MenuScreen.state != 3 && MenuScreen.state != 4)) {
						if (keyBits == cheatSequences[2][cheatProgress[2]]) {
							cheatProgress[2] = (byte)(cheatProgress[2] + 1);
							if (cheatSequences[2][cheatProgress[2]] < 0) {
								cheatUnlocked = true;
							}
						} else {
							cheatProgress[2] = 0;
						}
					}
				}
			case 16:
			case 18:
				// A key pressed while the menu runs stays for the next tick.
				int menuKeys = keyBits;
				keyBits = 0;
				MenuScreen.tick(menuKeys);
				break;
			case 5:
				if (checkFive == hashString(lookupKeys[11]) - hashSalt) {
					if (--countdown == 0) {
						if (errorCode != 0) {
							exitState(true);
							errorCode = 0;
						} else {
							exitState(false);
						}
					}

					if (countdown <= 0)
					{
						setState(-countdown, !MenuScreen.editMode);
						if (errorCode != 0)
						{
							exitState(true);
							countdown = 5;
						} else if (-countdown == 20) {
							if (checkFive == hashString(lookupKeys[11]) - hashSalt) {
								FIFA2008.gcAndSleep();
							}
							setState(exitCode);
						}
					}
				}

				break;
			case 6:
				if (FIFA2008.game != null) {
					if (paused) {
						paused = false;
						setState(7);
						break;
					}

					try {
						if (gameMode == 5 && menuState == 2 || menuState == 3 && messageSubState == 7) {
							MenuScreen.tick(keyBits);
						}

						if (actionFlags != 0x200000 && actionFlags != 0x400000 && actionFlags != 0x20000000) {
							if (checkC == hashString(lookupKeys[7]) - hashSalt) {
								// The 0x40 key pauses play except while actionFlags is 32.
								if (actionFlags != 32 && ((keyBits & 0x00000040) != 0 || paused)) {
									paused = true;
									keyBits = 0;
								}
								update();
								updateCamera();
							}
							if (actionFlags == 0x100000 && (keyBits & 0x00000010) != 0) {
								timer = 0;
								keyBits = 0;
							}
						} else {
							try {
								handleInput(actionFlags);
							} catch (Exception e) {
							}
						}
					} catch (Exception e) {
					}
				}

				break;
			default:
				break;
			}

			repaint();
			serviceRepaints();
			// Frame time of 100 ms
			long wait = 100L - (System.currentTimeMillis() - startTime);
			if (wait < 0L) {
				wait = 0L;
			}

			if (wait > 0L) {
				try {
					Thread.sleep(wait);
				} catch (Exception e) {
				}
			}

			// The MIDlet is destroyed only after the frame is drawn, and only when state 9 has
			// clearPending set.
			if (gameState == 9 && clearPending) {
				midlet.destroyApp(true);
				midlet.notifyDestroyed();
			}
		}
	}

    public final void paint(Graphics graphics) {
        if (cursorPos < 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0xffffff);
            if (image != null) {
                // Anchor 3 is HCENTER | VCENTER, so the splash is centred on the screen.
                graphics.drawImage(image, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }
        if (initialized) {
            switch (gameState) {
                case 0:
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    break;

                case 1: {
                    // integrity guard: only draws when the key hash matches
                    if (checkAnim == hashString(lookupKeys[6]) - hashSalt) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                        graphics.setColor(0xff0000);
                    }
                    break;
                }

                case 2: {
                    if (checkE == hashString(lookupKeys[14]) - hashSalt) {
                        // The background is white except in subState 2, which fills it black.
                        graphics.setGrayScale(255);
                        if (actionFlags == 2) {
                            graphics.setColor(0);
                        }
                        graphics.fillRect(0, 0, 176, 208);
                        if (actionFlags < 3 && backgroundImage != null) {
                            int logoY = 104;
                            if (actionFlags == 1 && MenuScreen.language == 1) {
                                // The logo is raised by half of arrowImage's height, and arrowImage is
                                // hung from the logo's bottom edge (anchor 17 is HCENTER | TOP).
                                // This keeps the pair centred on y 104.
                                logoY = 104 - (arrowImage.getHeight() >> 1);
                                graphics.drawImage(arrowImage, 88, logoY + (backgroundImage.getHeight() >> 1), 17);
                            }
                            graphics.drawImage(backgroundImage, 88, logoY, 3);
                        }
                    }
                    break;
                }

                case 3:
                    drawLoadingScreen(graphics);
                    break;

                case 4:
                case 16:
                case 18:
                    MenuScreen.paint(graphics);
                    break;

                case 5:
                    drawLoadingScreen(graphics);
                    if (exitRequested) {
                        MenuScreen.redrawCountdown = 1;
                        MenuScreen.paint(graphics);
                    }
                    break;

                case 6:
                    try {
                        if (!paused) {
                            // These subState values select the three variant modes of drawMatch.
                            // Any exception during match drawing is dropped, leaving this frame
                            // partly drawn.
                            if (actionFlags == 0x200000) {
                                drawMatch(graphics, true, 0);
                            } else if (actionFlags == 0x400000) {
                                drawMatch(graphics, true, 1);
                            } else if (actionFlags == 0x20000000) {
                                drawMatch(graphics, true, 2);
                            } else {
                                drawMatch(graphics, false, -1);
                            }
                        }
                        break;
                    } catch (Exception exception) {
                        break;
                    }

                case 7:
                case 13:
                    if (MenuScreen.redrawCountdown == 1) {
                        drawMatch(graphics, false, -1);
                        MenuScreen.redrawCountdown = 1;
                    }
                    MenuScreen.paint(graphics);
                    break;

                case 9:
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    // Records that state 9 has painted its black frame at least once.
                    clearPending = true;
                    break;

                case 14:
                    if (fireHeld) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                    }
                    prepareMenuOverlay();
                    MenuScreen.redrawCountdown = 1;
                    drawMatch(graphics, false, -1);
                    MenuScreen.paint(graphics);
                    drawMenuItem(graphics, menuLabelB, 0, 44, true, 1);
                    drawMenuItem(graphics, footerText, 195, 44, true, 0);
                    break;

                default:
                    break;
            }
        }
        // Any paint past the splash consumes the request, so state 14 blanks the screen on only
        // one frame. Splash paints return early and leave it pending.
        fireHeld = false;
    }

    public static void setState(int newState) {
        // If this check fails, nothing changes, not even gameState.
        if (checkB != hashString(lookupKeys[4]) - hashSalt) {
            return;
        }
        keyBits = 0;
        // previousState is kept for the resume test in state 6.
        int previousState = gameState;
        gameState = newState;
        switch (newState) {
            case 1:
                MenuScreen.unload(false);
                return;

            case 2:
                leftHeld = true;
                backgroundImage = GameUtils.loadImage("/logo0.png");
                lastTick = (int) currentTime();
                actionFlags = 0;
                return;

            case 3:
            case 5:
                // The hit counters are cleared before the load screen so its bar starts empty.
                // Setting countdown to 4 delays the fill as described in drawLoadingScreen.
                menuImagesTotal = 0;
                menuImagesLoaded = 0;
                buildProgressBar();
                countdown = 4;
                exitRequested = false;
                return;

            case 4:
                releaseResources();
                return;

            case 6:
                releaseResources();
                // && binds tighter than ||, so the drillStage 3 / drillStep 7 test applies
                // whatever scoreID is.
                if (gameMode == 5 && menuState == 2 || menuState == 3 && messageSubState == 7) {
                    MenuScreen.vars[2] = 22;
                    MenuScreen.vars[3] = levelIndex;
                    MenuScreen.setScreen(2);
                }
                // Full setup of the next period runs only when not returning from state 7 and
                // either MenuScreen.goal is unset or subState is 0x100000. Otherwise this is a
                // resume and only the clock is realigned.
                if (previousState != 7 && (!GameEngine.continueMatch || actionFlags == 0x100000)) {
                    if (gameMode == 1) {
                        if (checkState1 == hashString(lookupKeys[1]) - hashSalt) {
                            phase++;
                            matchSecond = 0;
                            fouledPlayer = null;
                            switch (phase) {
                                case 1:
                                    matchMinute = 0;
                                    // Addition binds tighter than &, so this is (matchPeriod + 1)
                                    // & 1. Periods 1 and 3 give 0, periods 2 and 4 give 1, and fst
                                    // swaps the two sides.
                                    activeTeam = phase + 1 & 1;
                                    if (teamsSwapped) {
                                        activeTeam = 1 - activeTeam;
                                    }
                                    setState(0x40000000, 0);
                                    break;

                                case 2:
                                case 4:
                                    if (phase == 2) {
                                        matchMinute = 45;
                                    } else {
                                        matchMinute = 15;
                                    }
                                    activeTeam = phase + 1 & 1;
                                    if (teamsSwapped) {
                                        activeTeam = 1 - activeTeam;
                                    }
                                    // These camera2 values are the same pair used at every kickoff
                                    // in this method.
                                    ballRecord[0] = 0x300000;
                                    ballRecord[1] = 0x500000;
                                    ballRecord[10] &= ~0x1060;
                                    commandTeam(0, 1);
                                    commandTeam(1, 1);
                                    setState(8, 0);
                                    followUpState = -1;
                                    break;

                                case 3:
                                    // Reached at the end of the second half. A draw with a
                                    // tie-break rule goes to extra time (rules 1 and 3) or
                                    // straight to penalties (rule 2); any other result ends the
                                    // match.
                                    if (scores[0][8] == scores[1][8] && tieBreakRule != 0) {
                                        switch (tieBreakRule) {
                                            case 1:
                                            case 3:
                                                matchMinute = 0;
                                                activeTeam = phase + 1 & 1;
                                                if (teamsSwapped) {
                                                    activeTeam = 1 - activeTeam;
                                                }
                                                ballRecord[0] = 0x300000;
                                                ballRecord[1] = 0x500000;
                                                ballRecord[10] &= ~0x1060;
                                                commandTeam(0, 1);
                                                commandTeam(1, 1);
                                                setState(8, 0);
                                                followUpState = -1;
                                                break;

                                            case 2:
                                                ballRecord[0] = 0x300000;
                                                ballRecord[1] = 0x9e0000;
                                                gameMode = 3;
                                                // Re-enters setState(6) with scoreID 3 so the
                                                // shootout setup runs. keyBits is reset again,
                                                // and the previous state seen there is 6, not 7.
                                                setState(6);
                                                break;

                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    exitCode = 4;
                                    bonusTicks = -1;
                                    if (matchType == 1) {
                                        bonusTicks = 27;
                                    }
                                    setState(3);
                                    break;

                                case 5:
                                    ballRecord[0] = 0x300000;
                                    ballRecord[1] = 0x9e0000;
                                    gameMode = 3;
                                    setState(6);
                                    break;

                                default:
                                    break;
                            }
                        }
                    } else if (gameMode == 4) {
                        cooldown = 1;
                    } else if (gameMode == 3) {
                        if (checkState1 == hashString(lookupKeys[1]) - hashSalt) {
                            // Fresh shootout: both checkA entries are set to 11, en to 0, and the
                            // taken flags for 2 teams of 8 kickers are cleared.
                            shootoutTakers[0] = 11;
                            shootoutTakers[1] = 11;
                            shootoutKicks = 0;
                            for (int k = 0; k < 2; k++) {
                                for (int l = 0; l < 8; l++) {
                                    penaltyResults[k][l] = false;
                                }
                            }
                            setUpShootoutKick();
                        }
                    } else if (gameMode == 2) {
                        setState(1, 0);
                        setState(2, 0);
                        setState(8, 0);
                        followUpState = 0;
                    } else if (gameMode == 5) {
                        scriptDelay = 0;
                        messageSubState = 0;
                        menuState = 0;
                        needsRedraw = true;
                        for (int side = 0; side < 2; side++) {
                            for (int k = 0; k < 11; k++) {
                                for (int slot = 0; slot < 6; slot++) {
                                    // Only the first six slots of each of the 22 players are
                                    // zeroed; all other slots keep their values.
                                    units[side][k][slot] = 0;
                                }
                            }
                        }
                    }
                } else {
                    // resuming: shift the clock start so the elapsed match time is kept
                    GameEngine.continueMatch = false;
                    // For example, minute 12 and second 5 put clockBase 12 minute-durations plus
                    // 5 second-durations before now, so the clock continues from 12:05.
                    clockBase = (int) currentTime() - matchMinute * msPerMinute - matchSecond * msPerSecond;
                }
                if (dirty) {
                    // The restore runs once and always leaves setState before the shared break.
                    if (checkF == hashString(lookupKeys[17]) - hashSalt) {
                        dirty = false;
                        scores[0][8] = indexTable[0];
                        scores[1][8] = indexTable[1];
                        phase = indexTable[2];
                        matchMinute = indexTable[3];
                        // The clock restarts at the beginning of the saved minute. Seconds are not
                        // part of the restored data.
                        clockBase = (int) currentTime() - matchMinute * msPerMinute;
                        activeTeam = indexTable[5];
                        ballRecord[0] = indexTable[6];
                        ballRecord[1] = indexTable[7];
                        aiEnabled = false;
                        if (indexTable[10] != 0) {
                            int count = 0;
                            int first = -1;
                            int newFlag = 0;
                            int position = -1;
                            // Maps the saved indexTable[10] code to a position value and a flag: 1
                            // gives (1, 2), 2 gives (3, 2), 3 gives (3, 3). Any other non-zero
                            // code leaves position -1 and flag 0.
                            switch (indexTable[10]) {
                                case 1:
                                    position = 1;
                                    newFlag = 2;
                                    break;

                                case 2:
                                    position = 3;
                                    newFlag = 2;
                                    break;

                                case 3:
                                    position = 3;
                                    newFlag = 3;
                                    break;

                                default:
                                    break;
                            }
                            for (int k = 0; k < 11; k++) {
                                if (units[0][k][43] == position) {
                                    if (first < 0) {
                                        first = k;
                                    }
                                    count++;
                                }
                            }
                            // Picks the middle one of the matching players, assuming they sit at
                            // consecutive indices: matches at 4, 5 and 6 give first 4, count 3, so
                            // 4 + (3 >> 1) = 5.
                            int middle = first + (count >> 1);
                            units[0][middle][51] = newFlag;
                            if (newFlag != 3) {
                                units[0][middle][0] = 0xff9c0000;
                                units[0][middle][1] = 0xff9c0000;
                            } else {
                                units[0][middle][0] = 0xfffc0000;
                                units[0][middle][1] = 0x550000;
                                applyAction(units[0][middle], 0, 0, 0, 86);
                            }
                            byte code = lineupSlots[0][middle];
                            squadTexts[0][code * 3 + 2][0] &= 0xfff8;
                            // Only the low three bits of this char hold the flag. They are cleared
                            // first so the old flag cannot mix with newFlag; the upper bits are
                            // kept.
                            squadTexts[0][code * 3 + 2][0] |= (char) (newFlag & 7);
                            MenuScreen.slotFlags[code] = (byte) newFlag;
                        }
                        // indexTable[8] chooses how play resumes: 0 to 2 resume a pending event, 3
                        // resumes with nothing, and 4 puts everyone back to kickoff positions.
                        switch (indexTable[8]) {
                            case 0:
                                restartRound(1024);
                                return;

                            case 1:
                                restartRound(8192);
                                return;

                            case 2:
                                restartRound(256);
                                return;

                            case 3:
                                return;

                            case 4:
                                ballRecord[0] = 0x300000;
                                ballRecord[1] = 0x500000;
                                resetPositions();
                                break;

                            default:
                                break;
                        }
                    }
                    return;
                }
                break;

            case 7:
                MenuScreen.vars[1] = 0;
                if (gameMode != 1 && gameMode != 2) {
                    MenuScreen.setScreen(5);
                    return;
                }
                MenuScreen.setScreen(0);
                return;

            case 8:
                return;

            case 11:
                return;

            case 12:
                lastTick = 5;
                break;

            case 13:
                // The match ends here after period 2 when it is a league match, has no tie-break
                // or is not drawn, and after period 4 when rule 1 applies or it is not drawn.
                // Otherwise the interval menu opens with cadene[1] set below.
                if (phase == 2 && (matchType == 1 || tieBreakRule == 0 || scores[0][8] != scores[1][8])
                        || phase == 4 && (tieBreakRule == 1 || scores[0][8] != scores[1][8])) {
                    GameEngine.continueMatch = false;
                    exitCode = 4;
                    bonusTicks = -1;
                    addMatchRow();
                    if (matchType == 1) {
                        bonusTicks = 27;
                        for (int entry = 0; entry < 20; entry++) {
                            // Each of the 20 entries holds two 3-bit counters (bits 3-5 and 6-8).
                            // Each counter drops by one and never goes below 0: 5 becomes 4, 1
                            // becomes 0, 0 stays 0.
                            int lowCounter = (MenuScreen.attr[0 + entry] & 0x38) >> 3;
                            MenuScreen.attr[0 + entry] &= ~0x38;
                            if (lowCounter > 1) {
                                lowCounter--;
                                MenuScreen.attr[0 + entry] |= lowCounter << 3;
                            }
                            int highCounter = (MenuScreen.attr[0 + entry] & 0x1c0) >> 6;
                            MenuScreen.attr[0 + entry] &= ~0x1c0;
                            if (highCounter > 1) {
                                highCounter--;
                                MenuScreen.attr[0 + entry] |= highCounter << 6;
                            }
                        }
                        // Best results are replaced only by a strictly better value, so an equal
                        // result keeps the earlier record and its playerState[60] value.
                        if (MenuScreen.attr[40] < scores[1][8]) {
                            MenuScreen.attr[40] = scores[1][8];
                            MenuScreen.attr[41] = MenuScreen.attr[60];
                        }
                        if (MenuScreen.attr[42] < scores[0][8]) {
                            MenuScreen.attr[42] = scores[0][8];
                            MenuScreen.attr[43] = MenuScreen.attr[60];
                        }
                        if (MenuScreen.attr[44] < scores[1][8] - scores[0][8]) {
                            MenuScreen.attr[44] = scores[1][8] - scores[0][8];
                            MenuScreen.attr[47] = MenuScreen.attr[60];
                            MenuScreen.attr[45] = scores[1][8];
                            MenuScreen.attr[46] = scores[0][8];
                        }
                        if (MenuScreen.attr[48] < scores[0][8] - scores[1][8]) {
                            MenuScreen.attr[48] = scores[0][8] - scores[1][8];
                            MenuScreen.attr[51] = MenuScreen.attr[60];
                            MenuScreen.attr[49] = scores[1][8];
                            MenuScreen.attr[50] = scores[0][8];
                        }
                        MenuScreen.loadOrSaveTable(MenuScreen.attr, 31, true);
                    } else if (matchType == 3) {
                        // Winning needs a margin of at least indexTable[9]: with a margin of 2,
                        // 3-1 wins but 2-1 does not.
                        if (scores[0][8] >= scores[1][8] + indexTable[9]) {
                            MenuScreen.challengeWon = true;
                        }
                        bonusTicks = 7;
                    }
                    setState(3);
                    return;
                }
                if (phase == 2 && (tieBreakRule == 1 || tieBreakRule == 3)) {
                    MenuScreen.vars[1] = 2;
                } else if (phase == 2 && tieBreakRule == 2 || phase == 4) {
                    MenuScreen.vars[1] = 4;
                } else if (phase == 3) {
                    MenuScreen.vars[1] = 3;
                } else {
                    MenuScreen.vars[1] = phase;
                }
                MenuScreen.setScreen(0);
                return;

            case 14:
                // The summary's title is entry vars[1] of its text: the period that ended.
                MenuScreen.vars[1] = phase;
                MenuScreen.setScreen(4);
                buildTextPacket();
                return;

            case 15:
                exitCode = 16;
                MenuScreen.unload(false);
                countdown = 5;
                return;

            case 16:
            case 18:
                exitCode = 3;
                return;

            case 17:
                exitCode = 18;
                MenuScreen.unload(false);
                countdown = 5;
                return;

            default:
                break;
        }
    }

    public static void buildProgressBar() {
        if (checkB2 != hashString(lookupKeys[15]) - hashSalt) {
            return;
        }
        // The label is built once and reused until releaseResources drops it. It is then rebuilt
        // with whatever language is current.
        if (progressBar == null) {
            char[] label;
            // A negative language index falls back to entry 0.
            if (MenuScreen.language >= 0) {
                label = levelNames[MenuScreen.language].toCharArray();
            } else {
                label = levelNames[0].toCharArray();
            }
            int height = MenuScreen.textHeight(0);
            int width = MenuScreen.measureLine(0, label, 0, label.length);
            // One pixel of margin on each side, which is why the text is drawn at (1, 1).
            progressBar = Image.createImage(width + 2, height + 2);
            Graphics g = progressBar.getGraphics();
            g.setClip(0, 0, width + 2, height + 2);
            g.setColor(228, 236, 247);
            g.fillRect(0, 0, width + 2, height + 2);
            MenuScreen.drawText(g, 1, 1, 0, label, 0, label.length, 0, 0, 4);
        }
    }

    private static void releaseResources() {
        if (checkState1 != hashString(lookupKeys[1]) - hashSalt) {
            return;
        }
        progressBar = null;
        FIFA2008.gcAndSleep();
    }

    /**
     * The finished match's record, with the user's goals in [0] and the opponent's in [1], becomes
     * the next of the 30 rows the online upload sends; uploadHeader counts them.
     */
    private static void addMatchRow() {
        if (uploadHeader < 30) {
            matchRecord[0] = (short) scores[0][8];
            matchRecord[1] = (short) scores[1][8];
            for (int k = 0; k < matchRecord.length; k++) {
                uploadData[uploadHeader][k] = matchRecord[k];
            }
            uploadHeader++;
        }
    }

    private static void drawLoadingScreen(Graphics g) {
        if (checkTimer != hashString(lookupKeys[13]) - hashSalt) {
            return;
        }
        g.setColor(228, 236, 247);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
        // Since fill is -countdown, the bar fills only once countdown has gone negative or both hit
        // counters are positive.
        int fill = -countdown;
        if (checkD == hashString(lookupKeys[12]) - hashSalt) {
            g.setColor(100, 100, 100);
            g.setClip(0, 0, 176, 208);
            // The label's bottom edge sits at labelY (anchor 33 is HCENTER | BOTTOM), and the bar
            // outline begins 2 pixels below it.
            int labelY = 208 - progressBar.getHeight() - 4;
            g.drawRect(42, labelY + 2, 91, 5);
            if (fill > 0 || menuImagesTotal > 0 && menuImagesLoaded > 0) {
                // When the fraction would pass 1, it is pinned to 16/16 and the counters are
                // cleared, so later frames use fill alone. For example, fill = 8 with zero counters
                // fills 88 * 8 / 16 = 44 pixels.
                if (fill + menuImagesLoaded > 16 + menuImagesTotal) {
                    fill = 16;
                    menuImagesLoaded = 0;
                    menuImagesTotal = 0;
                }
                g.fillRect(44, labelY + 4, 88 * (fill + menuImagesLoaded) / (16 + menuImagesTotal), 2);
            }
            if (progressBar != null) {
                g.drawImage(progressBar, 88, labelY, 33);
            }
        }
    }

    /**
     * Runs the setup for state newState and does nothing unless checkF matches the hash of
     * lookupKeys[17] less hashSalt. Any exception is swallowed and only sets errorCode to 1, so a
     * caller sees a half-initialised state rather than a throw.
     */
    private static void setState(int newState, boolean needReset) {
        if (checkF != hashString(lookupKeys[17]) - hashSalt) {
            return;
        }

        FIFA2008.gcAndSleep();
        try {
            switch (newState) {
                case 0:
                    // enterMenu reads from whatever filesPath names, so the menu file is swapped
                    // in only for these calls and the default is restored before the state change.
                    GameUtils.filesPath = "/menu_res.bin";
                    MenuScreen.loadScreen(3, 0, 0, false);
                    // Covers indices 1 to sceneCount + 2, on top of index 0 above.
                    for (int i = 0; i < MenuScreen.menuCount + 2; ++i) {
                        MenuScreen.loadScreen(3, 1 + i, 0, false);
                    }
                    GameUtils.filesPath = "/files.bin";
                    MenuScreen.setScreen(6);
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
                            shortPassTarget = null;
                            longPassTarget = null;
                            dirTable = null;
                            dirTableAlt = null;
                            // Both direction tables have 16 entries so any 4-bit index stays in
                            // range.
                            dirTable = new int[]{0, 5, 1, 0, 7, 6, 0, 0, 3, 4, 2, 0, 0, 0, 0, 0};
                            dirTableAlt = new int[]{0, 1, 5, 0, 3, 2, 4, 0, 7, 0, 6, 0, 0, 0, 0, 0};
                            savedBallPos = null;
                            savedBallPos = new int[13];
                            offsideLines = new int[2];
                            ballRecord = null;
                            ballRecord = new int[25];
                            keyHistory = null;
                            keyHistory = new int[64];
                            cellLists = null;
                            cellLists = new byte[13][21][10];
                            shootoutTakers = new int[2];
                            penaltyResults = new boolean[2][8];
                            shootoutKicks = 0;
                            passCharge = 0;
                            shotCharge = 0;
                            activeTeam = 0;
                            aimPosX = null;
                            aimPosY = null;
                            aimPosZ = null;
                            aimPosX = new int[4];
                            aimPosY = new int[4];
                            aimPosZ = new int[4];
                            playerPathX = null;
                            playerPathY = null;
                            playerPathZ = null;
                            playerPathX = new int[4];
                            playerPathY = new int[4];
                            playerPathZ = new int[4];
                            // cameraTarget and ballRecord are the same array, so a write through
                            // either name shows through the other. If ballRecord is ever
                            // reallocated on its own, cameraTarget keeps pointing at the old array.
                            cameraTarget = ballRecord;
                            distanceTable = null;
                            distanceTable = new int[]{1, 2, 5, 2, 1, 3, 4, 3, 2};
                            savedPos = null;
                            savedPos = new int[2][3][3];
                            rangeBounds = null;
                            rangeBounds = new int[2][3][3];
                            attackZoneRects = null;
                            attackZoneRects = new int[3][5];
                            aimTarget = null;
                            aimTarget = new int[13];
                            cameraPoint = null;
                            cameraPoint = new int[13];
                            zoneRects = null;
                            zoneRects = new int[9][4];
                            orderLists = null;
                            orderLists = new int[2][10];
                            // controlledPlayer refers to the units[t][1] array itself rather than a copy;
                            // team 0 is chosen when scores[0][0] is 1, otherwise team 1.
                            if (scores[0][0] == 1) {
                                controlledPlayer = units[0][1];
                            } else {
                                controlledPlayer = units[1][1];
                            }
                            goalkeeper = null;
                            activeTeam = 0;
                            historyHead = 0;
                            attackZone = 0;
                            steerRepeatDelay = 0;
                            shortPassRequested = false;
                            longPassRequested = false;
                            crossRequested = false;
                            shotRequested = false;
                            cornerPending = false;
                            ballInZone = false;
                            switchRequested = false;
                            shotOnGoal = false;
                            skipSetupRequested = false;
                            switchRequested = false;
                            phase = 0;
                            actionFlags = 0;
                            resetLaneBounds(0, 0);
                            resetLaneBounds(1, 0);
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
                            // within 0..160. The row tacticLanes[scores[i][2]] supplies the percentage
                            // and the shift at columns 2j and 2j+1, so it needs at least six
                            // entries.
                            if (checkD == hashString(lookupKeys[12]) - hashSalt) {
                                for (int i = 0; i < 2; ++i) {
                                    for (int j = 0; j < 3; ++j) {
                                        int percent = tacticLanes[scores[i][2]][j << 1];
                                        int off = tacticLanes[scores[i][2]][(j << 1) + 1];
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
                                        int slen = percent * len / 100;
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
                            ballRecord[0] = 0;
                            ballRecord[1] = 0;
                            ballRecord[11] = 75;
                            ballRecord[12] = 75;
                            // Only the first byte of each of the 13 × 21 cell lists is reset; the
                            // other nine bytes are left as they are.
                            for (int i = 0; i < 13; ++i) {
                                for (int j = 0; j < 21; ++j) {
                                    cellLists[i][j][0] = 0;
                                }
                            }
                            // Three lanes, each [0] to [2] across and [1] to [3] down: 0..24,
                            // 72..96, and the middle 24..72 last. All three are 26 high.
                            attackZoneRects[0][0] = 0;
                            attackZoneRects[0][2] = 24;
                            attackZoneRects[0][1] = 0;
                            attackZoneRects[0][3] = 26;
                            attackZoneRects[1][0] = 72;
                            attackZoneRects[1][2] = 96;
                            attackZoneRects[1][1] = 0;
                            attackZoneRects[1][3] = 26;
                            attackZoneRects[2][0] = 24;
                            attackZoneRects[2][2] = 72;
                            attackZoneRects[2][1] = 0;
                            attackZoneRects[2][3] = 26;
                            incidentX = 0x5FA000;
                            incidentY = 1572880;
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
                            retargetDelay = 0;
                            lastSeenAngle = 0;
                            // Shifting by 8 keeps a fraction through the division. Example: mode
                            // 10 gives 2560000 / 90 = 28444, and shifting back gives 111.
                            msPerSecond = (mode << 8) * 1000 / 90 >> 8;
                            // This divides by 90 before multiplying by 1000, so the truncation is
                            // magnified: mode 10 yields 6664 rather than 6666.
                            msPerMinute = (mode * 60 << 8) / 90 * 1000 >> 8;
                            if (scores[0][0] == 1) {
                                controlledPlayer = units[0][1];
                            } else {
                                controlledPlayer = units[1][1];
                            }
                            // These are the values ballRecord[0] and [1] keep; the zeros written
                            // after layoutLanes are replaced here.
                            ballRecord[0] = 3145728;
                            ballRecord[1] = 5242880;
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
                                    int r = ((GameUtils.nextRandom() & 3) * 64) + 63;
                                    int g = ((GameUtils.nextRandom() & 3) * 64) + 63;
                                    int b = ((GameUtils.nextRandom() & 3) * 64) + 63;
                                    crowdData[j + 2] = r << 16 | g << 8 | b;
                                    crowdData[j + 3] = 0;
                                }
                                confettiLevel = 0x4000;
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
                            // The board either fills the screen right of boardLeft (109 × 174 with
                            // setting 0) or takes a narrower 56-wide column ending above
                            // buttonPositions[3]. The test on buttonPositions[4][0] makes the
                            // 38-pixel shift of buttons 5 to 13 happen once per switch of layout,
                            // so running this again cannot shift them twice.
                            applySettings();

                            hudRegions = GameUtils.readEntry(16);
                            byte[] hudData = GameUtils.readEntry(17);
                            // Each image decodes a fixed byte count from offset 0. If a resource
                            // has a different length, decoding can fail, and the outer catch then
                            // leaves every later resource in this block unloaded.
                            hudImage = Image.createImage(hudData, 0, 336);
                            imgStadium = Image.createImage(GameUtils.readEntry(14), 0, 1015);
                            imgBackground = Image.createImage(GameUtils.readEntry(19), 0, 373);
                            highlightImage = Image.createImage(GameUtils.readEntry(18), 0, 210);

                            // tint is reused for both teams, so kitColors rows may hold at most 10
                            // entries, and a shorter second row leaves the first team's values in
                            // the tail.
                            int[] tint = new int[10];

                            iconImages = new Image[2];
                            byte[] iconData = GameUtils.readEntry(20);
                            for (int i = 0; i < 2; ++i) {
                                for (int j = 0; j < kitColors[i].length; ++j) {
                                    tint[j] = kitColors[i][j];
                                }
                                iconImages[i] = buildImage(iconData, 262, tint);
                            }

                            advanceTable = GameUtils.readEntry(13);
                            shootoutMarkFrames = GameUtils.readEntry(26);
                            shootoutMarkImage = Image.createImage(GameUtils.readEntry(27), 0, 177);

                            int count = MenuScreen.formatLine(MenuScreen.txtBuf, 0, 13, 16);
                            spriteFrames = new byte[count];
                            // Map each text character to its glyph index via the char/index pairs
                            for (int i = 0; i < count; ++i) {
                                int j = 0;
                                // glyphMap holds character and index pairs, so the search steps
                                // by 2. A character with no pair leaves its glyph index at 0.
                                for (; j < glyphMap.length; j += 2) {
                                    if (glyphMap[j] == MenuScreen.txtBuf[i])
                                        break;
                                }
                                if (j < glyphMap.length)
                                    spriteFrames[i] = (byte) glyphMap[j + 1];
                            }
                            coordBuffer = new short[count << 2];
                            animStates = new byte[count];
                            // Centres the string on x 88 using the first byte of each 6-byte
                            // advanceTable row as the glyph width. Each width is halved on its
                            // own, so three glyphs 11 wide start at 88 - 15 = 73, not 71.
                            short x = 176 / 2;
                            for (int i = 0; i < animStates.length; ++i)
                                x -= advanceTable[spriteFrames[i] * 6] / 2;
                            for (int i = 0; i < animStates.length; ++i) {
                                // Each glyph takes four shorts, x and y twice over, and every
                                // glyph shares the y of 104 less twice advanceTable[1].
                                coordBuffer[1 + (i << 2)] = coordBuffer[3 + (i << 2)] = (short) (208
                                        / 2 - advanceTable[1] * 2);
                                coordBuffer[i << 2] = coordBuffer[2 + (i << 2)] = x;
                                x += advanceTable[spriteFrames[i] * 6];
                                animStates[i] = 0;
                            }
                            // Only the first glyph starts in animation state 1.
                            animStates[0] = 1;

                            // The same layout pass as above; the guard on buttonPositions[4][0]
                            // keeps the result unchanged when it runs a second time.
                            applySettings();

                            offsetLeft = -176;
                            offsetRight = 176;
                            tickerX = new int[2];
                            tickerX[0] = 176;
                            tickerX[1] = 176;

                            badgeImage = GameUtils.loadImageQuiet("/andygray.png");

                            formationSpots = new int[2][11][3];
                            formationGroupSizes = new int[2][6];

                            layoutFormationSpots(0);
                            layoutFormationSpots(1);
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
                    loadStage(newState - 7, needReset);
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
    private static void exitState(boolean clearBuffers) {
        if (checkE != hashString(lookupKeys[14]) - hashSalt) {
            return;
        }

        MenuScreen.unload(true);
        MenuScreen.mirrored = false;
        unloadStage(clearBuffers);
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
            shootoutMarkImage = null;
            shootoutMarkFrames = null;
            tickerX = null;
            badgeImage = null;
            formationSpots = null;
            formationGroupSizes = null;
        }
        FIFA2008.gcAndSleep();
    }

    /**
     * Starts a new round from the positions held in ballRecord[0] and [1], with both teams'
     * scores[t][5] set to activeTeam. actionFlags takes newState before layoutLanes,
     * commandTeam and beginAction run.
     */
    private static void restartRound(int newState) {
        if (checkB != hashString(lookupKeys[4]) - hashSalt) {
            return;
        }

        savedBallPos[0] = ballRecord[0];
        savedBallPos[1] = ballRecord[1];
        scores[0][5] = activeTeam;
        scores[1][5] = activeTeam;

        setupFormations();
        actionFlags = newState;
        layoutLanes();

        commandTeam(0, 5);
        commandTeam(1, 5);
        setState(newState, 0);
    }

    /**
     * Layout of state: 0, 1, 2, 3 and 4 go to scores columns 0, 1, 2, 6 and 4, then five kit
     * colours. Any exception, such as a short array, is swallowed and leaves the earlier writes in
     * place.
     */
    public static void loadUnitState(int unit, int[] state) {
        if (checksumF != hashString(lookupKeys[18]) - hashSalt)
            return;
        try {
            int i = 0;
            scores[unit][0] = state[i++];
            scores[unit][1] = state[i++];
            scores[unit][2] = state[i++];
            scores[unit][6] = state[i++];
            scores[unit][4] = state[i++];
            for (int k = 0; k < 5; k++)
                kitColors[unit][k] = state[i++];
            int formation = state[1];
            int tactic = state[2];
            int switchDelay = state[4];
            // Columns 1, 2 and 4 are written again from state and column 6 is replaced by the unit
            // index, but only when this second check matches.
            if (checkTimer == hashString(lookupKeys[13]) - hashSalt) {
                scores[unit][1] = formation;
                scores[unit][2] = tactic;
                scores[unit][4] = switchDelay;
                scores[unit][6] = unit;
                if (!MenuScreen.editMode) {
                    scores[unit][5] = activeTeam;
                    scores[unit][8] = 0;
                    scores[unit][3] = 0;
                    scores[unit][12] = 0;
                    scores[unit][9] = 0;
                    scores[unit][13] = 0;
                    scores[unit][11] = 0;
                    scores[unit][10] = 0;
                    scores[unit][14] = 0;
                    // Unit 0 always takes row 0. The others follow in formation order:
                    // formationTable[f][0] holds the row count and each later entry holds how many
                    // units that row has. With {3, 4, 4, 2}, units 1 to 10 get rows 1 to 3, so
                    // units[unit] needs 1 + the sum of entries.
                    resetUnit(units[unit][0], unit, 0);
                    units[unit][0][13] = 0;
                    int k = 1;
                    for (int f = 1; f < formationTable[scores[unit][1]][0] + 1; f++) {
                        for (int c = 0; c < formationTable[scores[unit][1]][f]; c++) {
                            resetUnit(units[unit][k], unit, f);
                            units[unit][k][13] = k;
                            k++;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public static void readMoreGamesProps() {
        if (checkB != hashString(lookupKeys[4]) - hashSalt)
            return;
        MenuScreen.productOrder = new int[3];
        MenuScreen.productUrls = new String[3][2];
        String MG_Impl = midlet.getAppProperty("MG_Impl");
        String impl;
        if (MG_Impl == null) {
            impl = "off";
        } else {
            impl = MG_Impl.toLowerCase();
            // Any MG_Impl value other than static, wap or wapstatic counts as off. A missing value
            // does too.
            if (!impl.equals("static") && !impl.equals("wap") && !impl.equals("wapstatic")) {
                impl = "off";
            } else {
                midlet.getAppProperty("MoreGames_WAP_URI");
            }
        }
        if (impl.equals("off")) {
            // An moreGamesMode of -1 means there is nothing to offer. It is also set when no listed
            // product matches.
            MenuScreen.moreGamesMode = -1;
            return;
        }
        String products = midlet.getAppProperty("MG_PRODUCTS");
        if (products == null || products.trim().equals("")) {
            MenuScreen.moreGamesMode = -1;
            return;
        }
        int n = 0;
        {
            String productList = products.trim();
            int next = 0;
            while (next >= 0) {
                int comma = productList.indexOf(',', next);
                String prodName;
                // Names are lower-cased before the compare, so productIds entries must be lower
                // case to match. The property keys use the upper-case form.
                if (comma > 0) {
                    prodName = productList.substring(next, comma).toLowerCase();
                } else {
                    prodName = productList.substring(next).toLowerCase();
                }
                if (comma == -1) {
                    next = -1;
                } else {
                    next = comma + 1;
                }
                for (int m = 0; m < 3; m++) {
                    if (prodName.equals(GameConstants.productIds[m])) {
                        MenuScreen.productOrder[n] = m;
                        {
                            String buyUri = midlet.getAppProperty("MG_BUYURI_" + prodName.toUpperCase());
                            if (buyUri == null || buyUri.trim().equals("")) {
                                MenuScreen.productUrls[m][0] = null;
                            } else {
                                MenuScreen.productUrls[m][0] = buyUri.trim();
                            }
                        }
                        {
                            String catUri = midlet.getAppProperty("MG_CATURI_" + prodName.toUpperCase());
                            if (catUri == null || catUri.trim().equals("")) {
                                MenuScreen.productUrls[m][1] = null;
                            } else {
                                MenuScreen.productUrls[m][1] = catUri.trim();
                            }
                        }
                        n++;
                    }
                }
                // Slots after the last match are reset to -1 on every pass, so only the first n
                // slots hold product indexes.
                for (int m = n; m < 3; m++) {
                    MenuScreen.productOrder[m] = -1;
                }
            }
        }
        MenuScreen.productCount = (byte) n;
        if (n == 0) {
            MenuScreen.moreGamesMode = -1;
        } else if (impl.equals("wap")) {
            MenuScreen.moreGamesMode = 1;
        } else if (impl.equals("static")) {
            // static drops every buy and catalogue URI. wapstatic keeps them but shares moreGamesMode
            // 0 with static.
            for (int m = 0; m < 3; m++) {
                MenuScreen.productUrls[m][0] = null;
                MenuScreen.productUrls[m][1] = null;
            }
            MenuScreen.moreGamesMode = 0;
        } else {
            MenuScreen.moreGamesMode = 0;
        }
    }

    public static int matchLocale(String[] locales, int index) {
        if (checkF != hashString(lookupKeys[17]) - hashSalt)
            return 0;
        String locale = midlet.getAppProperty("Force-Locale");
        // Only -1 asks for detection; any other index is returned unchanged. Mode 1 ("menu")
        // leaves it at -1.
        if (index == -1) {
            int mode = 0;
            if (locale == null) {
                mode = 2;
            } else {
                locale = locale.toLowerCase().trim();
                if (locale.length() < 2) {
                    mode = 2;
                } else if (locale.equals("menu")) {
                    mode = 1;
                } else if (locale.startsWith("auto-")) {
                    // For "auto-xx" the device locale is tried first and xx is used only if that
                    // fails.
                    mode = 3;
                    locale = locale.substring(5);
                } else {
                    mode = 4;
                }
            }
            // This changes the caller's array. A long entry is cut to its two-letter language when
            // no other entry starts with those letters. {"en","pt-br"} becomes {"en","pt"}, while
            // {"pt-br","pt-pt"} stays as it is.
            for (int m = 0; m < locales.length; m++) {
                if (locales[m].length() > 2) {
                    String szLang = locales[m].substring(0, 2);
                    boolean isSzInCurrLang = true;
                    for (int u = 0; u < locales.length; u++) {
                        if (m != u) {
                            if (locales[u].startsWith(szLang)) {
                                isSzInCurrLang = false;
                                break;
                            }
                        }
                    }
                    if (isSzInCurrLang) {
                        locales[m] = szLang;
                    }
                }
            }
            if (mode == 2 || mode == 3) {
                index = findSystemLocale(locales);
            }
            if (mode == 4 || (mode == 3 && index == -1)) {
                for (int m = 0; m < locales.length; m++) {
                    if (locale.startsWith(locales[m])) {
                        index = m;
                        break;
                    }
                }
            }
            // An explicit locale that matches no entry falls back to the device locale.
            if (mode == 4 && index == -1) {
                index = findSystemLocale(locales);
            }
        }
        return index;
    }

    private static int findSystemLocale(String[] locales) {
        if (checkC != hashString(lookupKeys[7]) - hashSalt)
            return 0;
        int index = -1;
        String locale;
        if ((locale = System.getProperty("microedition.locale")) != null) {
            locale = locale.toLowerCase().trim();
            int iLen = locale.length();
            if (iLen < 2) {
                return -1;
            }
            // The first entry that is a prefix of the device locale wins, so order matters: "en"
            // matches "en-us". If an entry is longer than the device locale and starts with it,
            // the result is -1 at once, even if a later entry would match.
            for (int m = 0; m < locales.length; m++) {
                if (locales[m].length() > iLen)
                    if (locales[m].startsWith(locale)) {
                        return -1;
                    }
                if (locale.startsWith(locales[m])) {
                    index = m;
                    break;
                }
            }
        }
        return index;
    }

    private static void loadMenuResources() {
        if (checkB2 != hashString(lookupKeys[15]) - hashSalt)
            return;
        // The file path must be put back before the state change, or later loads would read from
        // the menu file.
        GameUtils.filesPath = "/menu_res.bin";
        for (int i = 0; i < 17; i++) {
            MenuScreen.loadScreen(2, i, bonusTicks, false);
        }
        GameUtils.filesPath = "/files.bin";
        setState(4);
    }

    private static void drawUnitMap(Graphics g) {
        if (checkB2 != hashString(lookupKeys[15]) - hashSalt)
            return;
        g.setClip(0, 0, 176, 208);
        g.setStrokeStyle(0);
        g.setColor(207, 228, 169);
        g.drawLine(boardWidth, boardHeight, boardWidth + boardLeft, boardHeight);
        g.drawLine(boardWidth, boardHeight + boardTop, boardWidth + boardLeft, boardHeight + boardTop);
        g.drawLine(boardWidth, boardHeight, boardWidth, boardHeight + boardTop);
        g.drawLine(boardWidth + boardLeft, boardHeight, boardWidth + boardLeft, boardHeight + boardTop);
        g.drawLine(boardWidth + boardLeft / 2, boardHeight, boardWidth + boardLeft / 2, boardHeight + boardTop);
        g.setStrokeStyle(0);
        // animFrame cycles 0 to 3, so animColorsA and animColorsB need at least four entries.
        animFrame = (byte) (++animFrame % 4);
        for (int side = 0; side < 2; ++side) {
            for (int k = 0; k < 11; ++k) {
                // In gameMode 2 only unit 0 of side 1 is drawn.
                if (gameMode != 2 || side != 1 || k <= 0) {
                    if (units[side][k][51] == 2 && units[side][k][25] != 80)
                        continue;
                    int x, y;
                    // positions are mirrored unless the side and the phase agree
                    if ((phase == 2 || phase == 4) && teamsSwapped
                            || phase != 2 && phase != 4 && !teamsSwapped) {
                        x = units[side][k][0];
                        y = units[side][k][1];
                    } else {
                        // Fixed-point with 16 fraction bits: 6291456 is 96 << 16 and 10485760 is
                        // 160 << 16, matching the divisors below.
                        x = 6291456 - units[side][k][0];
                        y = 10485760 - units[side][k][1];
                    }
                    // Pitch y maps to screen x and pitch x to screen y. With y = 80 << 16 and
                    // boardLeft = 40, xm = 80 * 40 / 160 = 20 before the offset. The product y *
                    // boardLeft must stay below 2^31, so boardLeft can be at most 204.
                    int xm = y * boardLeft / 160 >> 16;
                    int ym = x * boardTop / 96 >> 16;
                    xm += boardWidth;
                    ym += boardHeight;
                    --xm;
                    --ym;
                    // A unit that maps above the top edge gets neither the black 4x4 outline nor
                    // the coloured 2x2 centre.
                    if (ym >= boardHeight) {
                        g.setColor(0);
                        g.fillRect(xm, ym, 4, 4);
                    }
                    if (scores[side][0] == 1) {
                        if (units[side][k] == controlledPlayer
                                || (actionFlags == 8192 || actionFlags == 524288) && k == 0)
                            g.setColor(252, 232, 0);
                        else if (units[side][k] == shortPassTarget || units[side][k] == setPieceShortTarget)
                            g.setColor(animColorsA[animFrame]);
                        else if (units[side][k] == longPassTarget)
                            g.setColor(animColorsB[animFrame]);
                        else if (!teamsSwapped)
                            g.setColor(palette[paletteIndexA]);
                        else
                            g.setColor(palette[paletteIndexB]);
                    } else if (teamsSwapped)
                        g.setColor(palette[paletteIndexA]);
                    else
                        g.setColor(palette[paletteIndexB]);
                    if (ym >= boardHeight)
                        g.fillRect(xm + 1, ym + 1, 2, 2);
                }
            }
        }
        // When actionFlags is 64, ballRecord is drawn last, as a white square with a black centre.
        if (actionFlags == 64) {
            g.setColor(16777215);
            int x, y;
            if ((phase == 2 || phase == 4) && teamsSwapped
                    || phase != 2 && phase != 4 && !teamsSwapped) {
                x = ballRecord[0];
                y = ballRecord[1];
            } else {
                x = 6291456 - ballRecord[0];
                y = 10485760 - ballRecord[1];
            }
            int xm = y * boardLeft / 160 >> 16;
            int ym = x * boardTop / 96 >> 16;
            xm += boardWidth;
            ym += boardHeight;
            --xm;
            --ym;
            g.fillRect(xm, ym, 4, 4);
            g.setColor(0);
            g.fillRect(xm + 1, ym + 1, 2, 2);
        }
    }

    private static void fillStatsPacket() {
        if (checkE != hashString(lookupKeys[14]) - hashSalt)
            return;
        int k = 0;
        // k is the side listed first. Each stat pair below is ordered k, then the other side.
        if (teamsSwapped)
            k = 1;
        MenuScreen.scriptBuf[0][0] = 2;
        MenuScreen.scriptBuf[0][1] = 3;
        MenuScreen.scriptBuf[0][2] = 0;
        MenuScreen.scriptBuf[0][3] = (byte) labelChars[k][0];
        MenuScreen.scriptBuf[0][4] = (byte) labelChars[k][1];
        MenuScreen.scriptBuf[0][5] = (byte) labelChars[k][2];
        MenuScreen.scriptBuf[0][6] = 3;
        MenuScreen.scriptBuf[0][7] = 0;
        MenuScreen.scriptBuf[0][8] = (byte) labelChars[1 - k][0];
        MenuScreen.scriptBuf[0][9] = (byte) labelChars[1 - k][1];
        MenuScreen.scriptBuf[0][10] = (byte) labelChars[1 - k][2];
        // Percentage split of column 9. With 30 and 70 it gives 30 and 70. When side k has 0 the
        // split is 0 and 100, even if both sides have 0.
        if (scores[k][9] > 0)
            MenuScreen.regs[100] = scores[k][9] * 100 / (scores[k][9] + scores[1 - k][9]);
        else
            MenuScreen.regs[100] = 0;
        MenuScreen.regs[101] = 100 - MenuScreen.regs[100];
        MenuScreen.regs[102] = scores[k][8];
        MenuScreen.regs[103] = scores[1 - k][8];
        MenuScreen.regs[104] = scores[k][10];
        MenuScreen.regs[105] = scores[1 - k][10];
        MenuScreen.regs[106] = scores[k][11];
        MenuScreen.regs[107] = scores[1 - k][11];
        MenuScreen.regs[108] = scores[k][12];
        MenuScreen.regs[109] = scores[1 - k][12];
    }

    private static void buildTextPacket() {
        if (checkE != hashString(lookupKeys[14]) - hashSalt)
            return;
        int index = 0;
        // Packet layout: 2, then for each side a length byte, a 0 and that many name chars cut to
        // bytes. Names must end in a 0 char, or the scan runs off the array.
        MenuScreen.scriptBuf[0][index++] = 2;
        for (int k = 0; k < 2; k++) {
            int side = k;
            if (teamsSwapped)
                side = 1 - k;
            int c = 0;
            for (c = 0; playerNames[side][c] != 0; c++) {
            }
            MenuScreen.scriptBuf[0][index] = (byte) c;
            MenuScreen.scriptBuf[0][index + 1] = 0;
            index += 2;
            for (int m = 0; m < c; m++) {
                MenuScreen.scriptBuf[0][index + m] = (byte) playerNames[side][m];
            }
            index += c;
        }
        int n = MenuScreen.formatLine(MenuScreen.txtBuf, 0, 12, 0);
        menuLabelB = new char[n];
        System.arraycopy(MenuScreen.txtBuf, 0, menuLabelB, 0, n);
        // This must come after the first expandText, because it overwrites messageBuffers[0] that
        // held the names.
        fillStatsPacket();
        n = MenuScreen.formatLine(MenuScreen.txtBuf, 0, 9, 0);
        footerText = new char[n];
        System.arraycopy(MenuScreen.txtBuf, 0, footerText, 0, n);
    }

    private static void drawMenuItem(Graphics g, char[] txt, int y, int f2, boolean f3, int ticker) {
        if (eventGuard != hashString(lookupKeys[8]) - hashSalt)
            return;
        // Nothing is drawn in game states 7 and 13.
        if (gameState == 7 || gameState == 13)
            return;
        int n = 0;
        while (n < txt.length && txt[n] != 0) {
            ++n;
        }
        int w = MenuScreen.measureLine(1, txt, 0, n);
        g.setClip(0, 0, 176, 208);
        g.setColor(12303291);
        g.fillRect(0, y, 176, MenuScreen.textHeight(1) - 1);
        g.setColor(0);
        g.fillRect(0, y + 1, 176, MenuScreen.textHeight(1) - 3);
        y--;
        g.setClip(0, 0, 176, 208);
        // Ticker: a second copy follows the first at width + 44, so the text wraps round. The
        // offset drops by 3 per call and resets to 41 once the text has fully left the left edge.
        if (tickerX[ticker] + w < 176) {
            MenuScreen.drawText(g, tickerX[ticker] + w + 44, y, 1, txt, 0, n, 0, 0, 4);
        }
        if (tickerX[ticker] + w < 0) {
            tickerX[ticker] = 41;
        } else {
            MenuScreen.drawText(g, tickerX[ticker], y, 1, txt, 0, n, 0, 0, 4);
        }
        tickerX[ticker] -= 3;
    }

    /**
     * Draws the text and sprite overlay for the current gameState onto the 176x208 screen. Most
     * branches only pick a messageId, which is loaded from text group 13 and drawn centred at (88,
     * 104) at the end.
     */
    private static void drawOverlay(Graphics graphics) {
        // integrity check: nothing is drawn when the check string does not match
        if (checkD != hashString(lookupKeys[12]) - hashSalt) {
            return;
        }
        int fontHeight = MenuScreen.textHeight(0);
        int messageId = -1;
        // The clip is reset to the full screen before each draw so that no earlier clip cuts the
        // text.
        graphics.setClip(0, 0, 176, 208);
        if (checkFive == hashString(lookupKeys[11]) - hashSalt) {
            if (hideHud) {
                int textGroup = 0;
                int textId = -1;
                // Modes 10 and 5 scroll hudText only when it is non-empty. Other modes scroll
                // hudText only in state 1048576, period 1, at lastMove 2 or higher, and
                // otherwise fall back to the text chosen by textGroup and textId.
                if (choice != 10 && choice != 5) {
                    if (actionFlags == 1048576 && phase == 1 && lastMove >= 2) {
                        MenuScreen.wrapText(1, hudText, 0, hudText.length, 176 - badgeImage.getWidth() - 8, badgeImage.getHeight());
                        // Each time animTick passes 30 the scroll advances one step and the
                        // delay restarts. anim is set once another step would reach
                        // MenuScreen.lineCount, so animStep stays below it.
                        if (animTick > 30) {
                            animTick = 0;
                            if (animStep + MenuScreen.linesPerPage < MenuScreen.lineCount) {
                                animStep += MenuScreen.linesPerPage;
                            } else {
                                anim = 1;
                            }
                        }
                        int frameY = drawHintBar(graphics);
                        MenuScreen.drawWrappedText(animStep, badgeImage.getWidth() + 3 + 2, frameY + 2, 1, hudText, 0, 0, 0, 20);
                    } else {
                        textGroup = delay;
                        textId = pendingY;
                    }
                } else if (hudText != null && hudText.length > 0) {
                    MenuScreen.wrapText(1, hudText, 0, hudText.length, 176 - badgeImage.getWidth() - 8, badgeImage.getHeight());
                    if (animTick > 30) {
                        animTick = 0;
                        if (animStep + MenuScreen.linesPerPage < MenuScreen.lineCount) {
                            animStep += MenuScreen.linesPerPage;
                        } else {
                            anim = 1;
                        }
                    }
                    int frameY = drawHintBar(graphics);
                    MenuScreen.drawWrappedText(animStep, badgeImage.getWidth() + 3 + 2, frameY + 2, 1, hudText, 0, 0, 0, 20);
                }
                if (textId >= 0) {
                    int length = MenuScreen.formatLine(MenuScreen.txtBuf, 0, textGroup, textId);
                    MenuScreen.wrapText(1, MenuScreen.txtBuf, 0, length, 176 - badgeImage.getWidth() - 8, badgeImage.getHeight());
                    if (animTick > 30) {
                        animTick = 0;
                        if (animStep + MenuScreen.linesPerPage < MenuScreen.lineCount) {
                            animStep += MenuScreen.linesPerPage;
                        } else {
                            anim = 1;
                        }
                    }
                    // Empty text draws no frame, but the scroll position above still advances.
                    if (length > 0) {
                        int frameY = drawHintBar(graphics);
                        MenuScreen.drawWrappedText(animStep, badgeImage.getWidth() + 3 + 2, frameY + 2, 1, MenuScreen.txtBuf, 0, 0, 0, 20);
                    }
                }
            }
        }
        // Outside state 32 every member is reseeded each frame from two random bits. Values 0 and
        // 1 give state 0, 2 gives state 5 and 3 stays 3, so the crowd animation starts as 0, 5 or
        // 3 with odds 1/2, 1/4 and 1/4.
        if (actionFlags != 32) {
            int startState;
            switch (startState = GameUtils.nextRandom() & 3) {
                case 0:
                case 1:
                    startState = 0;
                    break;
                case 2:
                    startState = 5;
                    break;
                default:
                    break;
            }
            for (int k = 0; k < animStates.length; k++) {
                animStates[k] = (byte) startState;
            }
        }
        if (actionFlags == 32) {
            // The crowd is drawn only while stateTimer <= 50. The player name below is drawn only
            // while stateTimer <= 40.
            if (timer > 50) {
                return;
            }
            // each crowd member has 4 shorts: current x, current y, home x, home y
            for (int n = 0; n < animStates.length; n++) {
                if (animStates[n] == 0) {
                    coordBuffer[n << 2] = coordBuffer[(n << 2) + 2];
                    coordBuffer[(n << 2) + 1] = coordBuffer[(n << 2) + 3];
                    if (n == 0) {
                        animStates[n] = 1;
                    }
                } else if (animStates[n] == 1) {
                    // A member rises 3 px per frame until it is more than 15 px above home, then
                    // falls back to home and rises again.
                    coordBuffer[(n << 2) + 1] -= 3;
                    // Each member starts the next one rising after it is 6 px up, so a wave runs
                    // along the row. The modulo keeps the index in range for the last member.
                    if (coordBuffer[(n << 2) + 1] < coordBuffer[(n << 2) + 3] - 6 && animStates[(n + 1) % animStates.length] == 0) {
                        animStates[(n + 1) % animStates.length] = 1;
                    }
                    if (coordBuffer[(n << 2) + 1] < coordBuffer[(n << 2) + 3] - 15) {
                        animStates[n] = 2;
                    }
                } else if (animStates[n] == 2) {
                    coordBuffer[(n << 2) + 1] += 3;
                    if (coordBuffer[(n << 2) + 1] >= coordBuffer[(n << 2) + 3]) {
                        animStates[n] = 1;
                    }
                } else if (animStates[n] == 3) {
                    // Members are placed one screen width to the right of home. Only member 0
                    // starts sliding, and the others are started by state 4.
                    coordBuffer[n << 2] = (short) (coordBuffer[(n << 2) + 2] + 176);
                    coordBuffer[(n << 2) + 1] = coordBuffer[(n << 2) + 3];
                    if (n == 0) {
                        animStates[n] = 4;
                    }
                } else if (animStates[n] == 4) {
                    // The shift binds after the subtraction, so this halves the distance to home
                    // each frame: an offset of 176 goes 88, 44, 22 and so on. Within 1 px it snaps
                    // home and hands state 4 to the next member, so members slide in one after
                    // another.
                    coordBuffer[n << 2] = (short) ((coordBuffer[n << 2] - coordBuffer[(n << 2) + 2] << 1) / 4 + coordBuffer[(n << 2) + 2]);
                    if (coordBuffer[n << 2] <= coordBuffer[(n << 2) + 2] + 1) {
                        coordBuffer[n << 2] = coordBuffer[(n << 2) + 2];
                        animStates[(n + 1) % animStates.length] = 4;
                    }
                } else if (animStates[n] == 5) {
                    coordBuffer[n << 2] = coordBuffer[(n << 2) + 2];
                    coordBuffer[(n << 2) + 1] = coordBuffer[(n << 2) + 3];
                    animStates[n] = 6;
                } else if (animStates[n] == 6) {
                    // The factor is positive left of the middle and negative right of it, so the
                    // row spreads out from the centre and the middle member stays still. With 8
                    // members, member 0 moves 4*3 = 12 px per frame.
                    if (n <= animStates.length / 2) {
                        coordBuffer[n << 2] -= (animStates.length / 2 - n) * 3;
                    } else {
                        coordBuffer[n << 2] -= (animStates.length / 2 - n) * 3;
                    }
                    if (n == 0 && coordBuffer[n << 2] <= 0) {
                        for (int k = 0; k < animStates.length; k++) {
                            animStates[k] = 7;
                        }
                    }
                } else if (animStates[n] == 7) {
                    // This mirrors state 6 to close the row again. Member 0 reaching its home x
                    // flips every member back to state 5.
                    if (n <= animStates.length / 2) {
                        coordBuffer[n << 2] += (animStates.length / 2 - n) * 3;
                    } else {
                        coordBuffer[n << 2] += (animStates.length / 2 - n) * 3;
                    }
                    if (n == 0 && coordBuffer[n << 2] >= coordBuffer[(n << 2) + 2]) {
                        for (int k = 0; k < animStates.length; k++) {
                            animStates[k] = 5;
                        }
                    }
                }
                int frame = spriteFrames[n] * 6 & 0xff;
                short posX = coordBuffer[n << 2];
                short posY = coordBuffer[(n << 2) + 1];
                GameUtils.drawSpriteFrame(graphics, imgStadium, advanceTable, frame, 4, posX, posY);
            }
            if (timer > 40) {
                return;
            }
            // player code: low bit is the team, the rest the slot
            int slot = ballRecord[18] >> 1;
            int team = ballRecord[18] & 1;
            byte playerIndex;
            // A slot of 0 means no player code is set. fallbackPlayer is then decoded the same
            // way, so code 7 gives team 1, slot 3.
            if (slot != 0) {
                playerIndex = lineupSlots[ballRecord[18] & 1][ballRecord[18] >> 1];
            } else {
                team = lastKicker & 1;
                playerIndex = lineupSlots[lastKicker & 1][lastKicker >> 1];
            }
            // Each player has three entries in playerTexts: index*3 is the name and index*3+1 is
            // the shirt number.
            char[] name = squadTexts[team][playerIndex * 3];
            int length;
            for (length = 0; length < name.length && name[length] != '\0'; length++) {}
            graphics.setClip(0, 0, 176, 208);
            MenuScreen.drawText(graphics, 88, 104 + (fontHeight << 1), 0, name, 0, length, 4, 0, 1);
        } else if (actionFlags == 8388608) {
            messageId = 15;
        } else if (actionFlags == 16384) {
            switch (followUpState) {
                case 256:
                    messageId = 0;
                    break;
                case 1024:
                    messageId = 1;
                    break;
                case 8192:
                    messageId = 2;
                    break;
                case 131072:
                    if (incidentType == 4) {
                        messageId = 19;
                        break;
                    }
                    messageId = 3;
                    break;
                default:
                    break;
            }
            // Modes 3 and 4 show no incident message.
            if (gameMode == 3 || gameMode == 4) {
                messageId = -1;
            }
        } else if (actionFlags == 16777216) {
            messageId = 17;
        } else if (actionFlags == 16) {
            switch (phase) {
                case 1:
                    if (matchMinute < 1) {
                        messageId = 4;
                    }
                    break;
                case 2:
                    if (matchMinute < 46) {
                        messageId = 5;
                    }
                    break;
                case 3:
                case 4:
                    // The period test matters only for the shared case: period 4 also shows
                    // message 6 while matchMinute is below 16.
                    if (matchMinute < 1 || (matchMinute < 16 && phase == 4)) {
                        messageId = 6;
                    }
                    break;
                default:
                    break;
            }
        } else if (actionFlags == 2) {
            // Line values 7 and -1 show no lineup. lineupPage must be 0 or 1 because it indexes
            // the per-team tables.
            if (lineupGroup != 7 && lineupGroup != -1 && lineupPage < 2) {
                int team = lineupPage;
                int line = lineupGroup;
                if (checkState1 == hashString(lookupKeys[1]) - hashSalt) {
                    graphics.setClip(0, 0, 176, 208);
                    GameUtils.drawRotatedInClipSwapped(graphics, imgBackground, 10, 50, 78, 88, 0, 0, 0, false);
                    // The two 78-px halves meet at x 88, so together they span x 10 to 166.
                    GameUtils.drawRotatedInClipSwapped(graphics, imgBackground, 88, 50, 78, 88, 0, 0, 2, false);
                    for (int p = 0; p < 11; p++) {
                        int slotX = formationSpots[team][p][0];
                        int slotY = formationSpots[team][p][1] - 10;
                        if (units[team][p][43] == line || line == 3 && units[team][p][43] >= line) {
                            GameUtils.drawRotatedInClipSwapped(graphics, highlightImage, slotX - 2, slotY - 2, 27, 23, 0, 0, 0, false);
                        }
                        GameUtils.drawRotatedInClipSwapped(graphics, iconImages[team], slotX, slotY, 23, 19, 0, 0, 0, false);
                        char[] number = squadTexts[team][formationSpots[team][p][2] * 3 + 1];
                        int digits = 2;
                        // Shirt numbers have one or two digits, and a '\0' in the second place
                        // means one.
                        if (number[1] == '\0') {
                            digits = 1;
                        }
                        MenuScreen.drawText(graphics, slotX + 11, slotY + 4, 1, number, 0, digits, 0, 0, 1);
                        graphics.setClip(0, 0, 176, 208);
                    }
                }
            }
        } else if (actionFlags != 1073741824) {
            if (actionFlags == 1 && gameMode == 1) {
                int first = 0;
                if (teamsSwapped) {
                    first = 1;
                }
                int length;
                // The scan has no length bound, so each teamNames entry must contain a '\0'.
                for (length = 0; playerNames[first][length] != '\0'; length++) {}
                char[] topName = new char[length];
                for (int k = 0; k < length; k++) {
                    topName[k] = playerNames[first][k];
                }
                graphics.setClip(0, 0, 176, 208);
                MenuScreen.drawText(graphics, 88 + offsetLeft, 104 - fontHeight, 0, topName, 0, topName.length, 4, 0, 1);
                int otherLength;
                for (otherLength = 0; playerNames[1 - first][otherLength] != '\0'; otherLength++) {}
                char[] bottomName = new char[otherLength];
                for (int k = 0; k < otherLength; k++) {
                    bottomName[k] = playerNames[1 - first][k];
                }
                graphics.setClip(0, 0, 176, 208);
                MenuScreen.drawText(graphics, 88 + offsetRight, 104 + fontHeight, 0, bottomName, 0, bottomName.length, 4, 0, 1);
                messageId = 7;
                // slide the names in, top line first
                if (offsetLeft < -1) {
                    offsetLeft = offsetLeft * 3 / 4;
                } else if (offsetRight > 1) {
                    offsetRight = offsetRight * 3 / 4;
                }
            } else if (actionFlags == 1048576) {
                if (gameMode == 3) {
                    // In mode 3 a draw gets the same message as a loss.
                    if (scores[0][8] > scores[1][8]) {
                        messageId = 9;
                    } else {
                        messageId = 11;
                    }
                } else {
                    switch (phase) {
                        case 1:
                            messageId = 8;
                            break;
                        case 2:
                            if (scores[0][8] > scores[1][8]) {
                                messageId = 9;
                                break;
                            }
                            // For a period-2 draw: competition 0 or leg 1 gives message 10,
                            // competitions 1 and 3 give 6, and any other gives 14.
                            if (scores[0][8] == scores[1][8]) {
                                if (tieBreakRule != 0 && matchType != 1) {
                                    if (tieBreakRule != 1 && tieBreakRule != 3) {
                                        messageId = 14;
                                        break;
                                    }
                                    messageId = 6;
                                    break;
                                }
                                messageId = 10;
                                break;
                            }
                            messageId = 11;
                            break;
                        case 3:
                            messageId = 18;
                            break;
                        case 4:
                            if (scores[0][8] > scores[1][8]) {
                                messageId = 9;
                                break;
                            }
                            if (scores[0][8] < scores[1][8]) {
                                messageId = 11;
                                break;
                            }
                            // For a period-4 draw, competition 3 gives message 14 and all others
                            // give 10.
                            if (tieBreakRule == 3) {
                                messageId = 14;
                                break;
                            }
                            messageId = 10;
                            break;
                        default:
                            break;
                    }
                }
            } else if (actionFlags == 4 && incidentType == 3) {
                // setColor takes 0xRRGGBB, so the card is yellow unless offender[51] is 2, which
                // makes it red.
                int cardColor = 16776960;
                messageId = 12;
                graphics.setColor(0);
                graphics.fillRoundRect(58, 13, 61, 91, 5, 5);
                if (offender[51] == 2) {
                    cardColor = 16711680;
                    messageId = 13;
                }
                graphics.setColor(cardColor);
                graphics.fillRoundRect(59, 14, 59, 89, 5, 5);
            }
        }
        if (messageId >= 0) {
            char[] message;
            MenuScreen.formatLine(message = MenuScreen.txtBuf, 0, 13, messageId);
            int length;
            for (length = 0; length < message.length && message[length] != '\0'; length++) {}
            graphics.setClip(0, 0, 176, 208);
            MenuScreen.drawText(graphics, 88, 104, 0, message, 0, length, 4, 0, 1);
        }
    }

                // [0]=player, [1]=cpu

    /**
     * Shows or hides the message for the given event and picks which line of it to use.
     */
    public static void showEventMessage(boolean show, int event) {
        // Exits with no change unless arrowAnimHash equals hashString(lookupKeys[0]) minus
        // hashSalt.
        if (arrowAnimHash != hashString(lookupKeys[0]) - hashSalt) return;
        int diff = scores[0][8] - scores[1][8];
        int lo = -1, hi = -1;
        duration = 60;
        GameEngine.choice = event;
        delay = 34;
        // Modes 2 to 5 keep the HUD visible and choose no line, but duration, choice and animStep
        // have already been set.
        if (gameMode == 5 || gameMode == 4 || gameMode == 2 || gameMode == 3) { hideHud = false; return; }
        hideHud = show;
        if (!show) { anim = 0; animTick = 0; animStep = 0; pendingY = -1; }
        if (!show) return;
        // reset message state
        anim = 0; animTick = 0; animStep = 0; pendingY = -1;
        if (event < 0) return;
        switch (event) {
            // The 15 test uses the signed gap and the others use the absolute one, so a gap of -20
            // falls through to lo = 3.
            case 0: delay = 33; if (matchType == 2) { lo = 7; hi = 1; break; } if (matchType == 1) { final int gap = userTablePos - opponentTablePos; int absGap = gap; if (gap < 0) absGap = -absGap; if (gap >= 15) { lo = 0; hi = 1; break; } if (absGap < 3) { lo = 1; hi = 1; break; } if (absGap >= 3 && absGap < 8) { lo = 2; hi = 1; break; } lo = 3; hi = 1; break; } lo = 5; hi = 1; break;
            // When diff is 2 or more the text is built directly with diff in textVars[100], lo
            // stays -1 and card stays -1; the byte cast wraps diffs above 127.
            case 1: delay = 30; if (GameEngine.phase == 1) { delay = 32; lastMove = diff; if (diff >= 2) { MenuScreen.regs[100] = (byte) diff; GameUtils.nextRandom(); int len; hudText = new char[len = MenuScreen.formatLine(MenuScreen.txtBuf, 0, delay, 0)]; System.arraycopy(MenuScreen.txtBuf, 0, hudText, 0, len); break; } if (diff == 1) { lo = 1; hi = 1; break; } if (diff == 0) { if (scores[0][8] < 2) { lo = 2; hi = 1; break; } lo = 3; hi = 1; break; } delay = 29; lo = 0; hi = 1; break; } if (GameEngine.phase == 2) { if (diff == 0 && tieBreakRule != 0) { switch (tieBreakRule) { case 1: lo = 6; hi = 1; break; case 2: lo = 8; hi = 1; break; case 3: lo = 7; hi = 1; break; default: break; } break; } if (diff < 0) { if (lastMove > 0) { lo = 4; hi = 1; break; } lo = 5; hi = 1; break; } if (diff == 0) { if (lastMove > 0) { lo = 4; hi = 1; break; } if (scores[0][8] >= 2) { lo = 3; hi = 1; break; } lo = 2; hi = 1; break; } if (diff >= 2) { lo = 0; hi = 1; break; } lo = 1; hi = 1; break; } if (GameEngine.phase == 3) { lo = 9; hi = 1; break; } if (GameEngine.phase == 4) { if (scores[0][8] == scores[1][8] && tieBreakRule == 3) { lo = 10; hi = 1; break; } lo = 11; hi = 1; break; } if (GameEngine.phase == 5) { lo = 12; hi = 1; }
            break;
            case 2: delay = 34; lo = 2; hi = 1; break;
            case 3: delay = 34; lo = 0; hi = 1; break;
            case 4: delay = 29; break;
            case 5: {
                // both player names as text arguments
                MenuScreen.scriptBuf[0][0] = 2;
                // Each argument is written as a length byte, a zero byte, then one byte per char,
                // after a leading count of 2.
                int i = 1;
                for (int p = 0; p < 2; p++) {
                    int len;
                    // Names must end in '\0'; otherwise the scan runs off the array.
                    for (len = 0; playerNames[p][len] != '\0'; len++) {}
                    MenuScreen.scriptBuf[0][i] = (byte) len;
                    MenuScreen.scriptBuf[0][i + 1] = 0;
                    i += 2;
                    for (int k = 0; k < len; k++) MenuScreen.scriptBuf[0][i++] = (byte) playerNames[p][k];
                }
                int total;
                hudText = new char[total = MenuScreen.formatLine(MenuScreen.txtBuf, 0, 28, 4)];
                System.arraycopy(MenuScreen.txtBuf, 0, hudText, 0, total);
                break; }
            // expectedMargin is clamped to -3..3 and shifted to 0..6, then mirrored when the real
            // margin falls short, e.g. margin 5 gives 6 but becomes 0 if short, reading
            // moveTable[0] and [1].
            case 6: { delay = 31; int index; if ((index = bias) < -3) index = -3; if (index > 3) index = 3; index = 3 + index; if (scores[0][8] - scores[1][8] < bias) index = 6 - index; lo = moveTable[index << 1]; hi = moveTable[(index << 1) + 1]; break; }
            case 7: delay = 34; lo = 5; hi = 1; break;
            case 8: delay = 34; lo = 3; hi = 1; break;
            default: break;
        }
        // With hi = 1 this is just lo, but a random draw is still used; lo = -1 leaves card at -1.
        if (lo >= 0) pendingY = lo + (GameUtils.nextRandom() & 255) % hi;
    }

    /**
     * drawHintBar: draws the framed hint bar near the bottom of the screen and returns its top y.
     */
    private static int drawHintBar(Graphics g) {
        if (checkC != hashString(lookupKeys[7]) - hashSalt) return 0;
        // With an image height of 10 this gives 208 - 14 - 13 = 181.
        final int y = 208 - (badgeImage.getHeight() + 2 + 2) - 10 - 3;
        g.setColor(0x4D99D5);
        g.fillRect(0, y, 176, badgeImage.getHeight() + 4);
        g.setColor(16777215);
        g.fillRect(0, y, 176, 1);
        g.fillRect(0, y + badgeImage.getHeight() + 4, 176, 1);
        GameUtils.drawImageAtOffset(g, badgeImage, 0, 0, badgeImage.getWidth(), badgeImage.getHeight(), 0, 0, 3, y + 2, 20);
        return y;
    }

    /**
     * drawShootoutMarks: draws two rows of five markers, each empty, unmarked or marked.
     */
    private static void drawShootoutMarks(Graphics g) {
        if (checkTimer != hashString(lookupKeys[13]) - hashSalt) return;
        int x = 2;
        for (int col = 0; col < 5; col++) {
            // From 10 entries on, the five columns show a window that wraps over 8 slots, e.g.
            // recentBalance 12 shows slots 2 to 6.
            final int colCard = shootoutKicks < 10 ? col : ((shootoutKicks >> 1) - 4 + col) & 7;
            for (int row = 0; row < 2; row++) {
                // State 0 draws empty, 1 unmarked and 2 marked, picking frame state * 4.
                int state = (col * 2 + row < shootoutKicks) && !(shootoutKicks >= 10 && col == 4 && !((shootoutKicks & 1) != 0 && row != 1)) ? (!penaltyResults[row][colCard] ? 1 : 2) : 0;
                g.setClip(0, 0, 176, 208);
                GameUtils.drawSpriteFrame(g, shootoutMarkImage, shootoutMarkFrames, state * 4, 4, x + row * shootoutMarkFrames[0] * 5, shootoutMarksY);
            }
            // Adjacent columns overlap by one pixel.
            x += shootoutMarkFrames[0] - 1;
        }
    }

    /**
     * layoutFormationSpots: counts the entries of each group and computes their x/y positions.
     */
    private static void layoutFormationSpots(int team) {
        if (checkKey != hashString(lookupKeys[16]) - hashSalt) return;
        int p = 0, s = 0;
        for (int i = 0; i < 11; i++) {
            // The group index moves on when field 43 differs from it, so entries are taken as
            // sorted by that field with steps of one.
            if (units[team][i][43] != p) p++;
            formationSpots[team][s][2] = lineupSlots[team][units[team][i][13]];
            s++;
            // Counts are added to whatever delayTimer already holds.
            formationGroupSizes[team][p]++;
        }
        // p now holds the number of groups.
        p++;
        int c = 0, y = 51;
        for (int i = 0; i < p; i++) {
            // Starts a row centred near x = 88 with spacing 46 or 28; a narrow row of 4 gives 88 -
            // 56 + 2 = 34, one of 3 gives 88 - 28 - 11 = 49.
            int base = ((p == 5) && (i == 3) && (formationGroupSizes[team][i] > formationGroupSizes[team][4])) || ((i == 4) && (formationGroupSizes[team][i] > formationGroupSizes[team][3])) || ((p == 5) && (i == 2) && (formationGroupSizes[team][3] == 3)) ? 88 - (formationGroupSizes[team][i] >> 1) * 46 - (((formationGroupSizes[team][i] & 1) * 23) >> 1) + (((1 - (formationGroupSizes[team][i] & 1)) * 23) >> 1) : 88 - (formationGroupSizes[team][i] >> 1) * 28 - (((formationGroupSizes[team][i] & 1) * 23) >> 1) + (((1 - (formationGroupSizes[team][i] & 1)) * 23) >> 3);
            for (int t = 0; t < formationGroupSizes[team][i]; t++) {
                // With five groups and three entries, group 4 is pushed down 4 and the second
                // entry of group 3 is raised 9, then restored below.
                if ((p == 5) && (formationGroupSizes[team][i] == 3) && (((i == 3) && (t == 1)) || (i == 4))) {
                    if (i == 4) y += 4; else y -= 9;
                }
                formationSpots[team][c][0] = base;
                formationSpots[team][c][1] = y;
                c++;
                if ((p == 5) && (i == 3) && (formationGroupSizes[team][i] == 3) && (t == 1)) {
                    y = y + 9;
                }
                if (((p == 5) && (i == 3) && (formationGroupSizes[team][i] > formationGroupSizes[team][4])) || ((i == 4) && (formationGroupSizes[team][i] > formationGroupSizes[team][3])) || ((p == 5) && (i == 2) && (formationGroupSizes[team][3] == 3))) {
                    base = base + 46;
                } else {
                    base = base + 28;
                }
            }
            // Rows are 21 apart, but the row after group 3 sits only 9 lower.
            if (i != 3) y = y + 21; else y = y + 9;
        }
    }

    /**
     * advanceLineupShow: steps through the summary lines of both sides and builds the text of the current one.
     */
    private static void advanceLineupShow() {
        if (checksumF != hashString(lookupKeys[18]) - hashSalt) return;
        int state;
        if (checkC != hashString(lookupKeys[7]) - hashSalt) {
            state = 0;
        } else {
            if (lineupGroup == -1) {
                // Index 7 marks the gap between pages; indices 0 to 3 are the groups shown.
                lineupGroup = 7;
                lineupPage = 0;
            } else {
                if (lineupGroup == 7) {
                    lineupGroup = -1;
                }
                if (++lineupGroup > 3) {
                    lineupGroup = 7;
                    lineupPage++;
                    showEventMessage(false, -1);
                    // Page 0 is the first side, page 1 the second; past that the summary ends.
                    if (lineupPage > 1) {
                        endSummary();
                    }
                }
                if (lineupPage < 2 && lineupGroup != 7) {
                    int side = lineupPage;
                    int group = lineupGroup;
                    if (checkC == hashString(lookupKeys[7]) - hashSalt) {
                        int nameLen = 0;
                        int slot = 0;
                        int entry = 0;
                        char[] line = new char[200];
                        int lineLen = 0;
                        for (; playerNames[side][nameLen] != '\0'; nameLen++) {}
                        MenuScreen.scriptBuf[0][0] = 2;
                        int pos = 1;
                        MenuScreen.scriptBuf[0][1] = (byte) nameLen;
                        MenuScreen.scriptBuf[0][2] = 0;
                        pos += 2;
                        for (int k = 0; k < nameLen; k++) {
                            MenuScreen.scriptBuf[0][pos++] = (byte) playerNames[side][k];
                        }
                        for (; slot < group; slot++) {
                            entry += formationGroupSizes[side][slot];
                        }
                        // group 3 also takes in the entries of group 4
                        for (int k = 0; k < formationGroupSizes[side][group] || group == 3 && k < formationGroupSizes[side][group] + formationGroupSizes[side][group + 1]; k++) {
                            char[] word = squadTexts[side][formationSpots[side][entry][2] * 3];
                            entry++;
                            int wordLen;
                            for (wordLen = 0; wordLen < word.length && word[wordLen] != '\0'; wordLen++) {}
                            for (int m = 0; m < wordLen; m++) {
                                line[lineLen + m] = word[m];
                            }
                            // Two spaces follow each word; the line holds at most 200 chars.
                            lineLen += wordLen + 2;
                            line[lineLen] = ' ';
                            line[lineLen - 1] = ' ';
                        }
                        MenuScreen.scriptBuf[0][pos] = (byte) lineLen;
                        MenuScreen.scriptBuf[0][pos + 1] = 0;
                        pos += 2;
                        for (int k = 0; k < lineLen; k++) {
                            MenuScreen.scriptBuf[0][pos++] = (byte) line[k];
                        }
                        int len;
                        hudText = new char[len = MenuScreen.formatLine(MenuScreen.txtBuf, 0, 28, group)];
                        System.arraycopy(MenuScreen.txtBuf, 0, hudText, 0, len);
                    }
                }
            }
            // The page sits above the low three bits, which hold the index.
            state = lineupPage << 3 | lineupGroup;
        }
        if ((state & 7) != 7) { showEventMessage(true, 10); return; }
        showEventMessage(false, 10);
        // These values equal 48, 60, 100 and 80 shifted left by 16.
        cameraPoint[0] = 3145728;
        if (state >> 3 == 0) { cameraPoint[1] = 3932160; return; }
        if (state >> 3 == 1) { cameraPoint[1] = 6553600; return; }
        cameraPoint[1] = 5242880;
    }

    /** resetTimer: sets the flash timer to 10. */
    private static void resetTimer() {
        if (arrowAnimHash != hashString(lookupKeys[0]) - hashSalt) return;
        flashTimer = 10;
    }

    private static void loadStage(int stage, boolean fullReset) {
        // Integrity check: do nothing when the lookup key hash does not match.
        if (checkD != hashString(lookupKeys[12]) - hashSalt)
            return;

        // The colours are 0xRRGGBB. skinTones serves skins 0..1 and hairColors hair colours 0..3 in
        // stage 2.
        int[] skinTones = {
                0xEEE9AA,
                0x775441
        };
        int[] hairColors = {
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
                    byte[] shadowData = GameUtils.readEntry(3);
                    ballShadowImage = null;
                    ballShadowImage = Image.createImage(shadowData, 0, 343);
                    FIFA2008.gcAndSleep();
                    break;
                }
                case 0: {
                    byte[] paletteData = GameUtils.readEntry(30);
                    byte[] pngData = GameUtils.readBytes("/pitch.png", 23935);

                    // The pitch image and cells are published only if the second hash guard below
                    // passes; otherwise the loaded data is dropped.
                    Image frame = GameUtils.loadSprite(pngData, paletteData, 23935, seedValue);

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
                    final int[] templateSize = {
                        0x60AF
                    };

                    playerSprites = new Image[4][4][3];

                    // This loop runs exactly once, building only the kit-0 template.
                    for (int kit = 0; kit < 1; kit = kit + 1) {
                        byte[] templateData = GameUtils.readBytes(new StringBuffer().append("/fifa_pg00_").append(0).append(".png").toString(), templateSize[0]);

                        // Only teams 0..2 are built here. Team 3 has no [0][0] sprite.
                        for (int team = 0; team < (playerSprites.length - 1); team = team + 1) {
                            // Copies as many entries as kitColors[0] has, so each kitColors row
                            // must have at least that many and at most 10, the size of tint.
                            for (int i = 0; i < kitColors[0].length; i = i + 1) {
                                tint[i] = kitColors[team][i];
                            }
                            playerSprites[team][0][0] = buildImage(templateData, templateSize[0], tint);
                        }
                        FIFA2008.gcAndSleep();
                    }
                    break;
                }

                // This stage writes into playerSprites, which is only allocated by stage 1, so
                // stage 1 must run first.
                case 2: {
                    byte[] sheetData = GameUtils.readBytes("/fifa_pg01" + "_" + 0 + ".png", 1713);
                    for (int i = 0; i < 3; ++i) {
                        if (2 == i) {
                            tint[5] = kitColors[2][1];
                        } else {
                            tint[5] = skinTones[i];
                        }
                        playerSprites[i][1][0] = buildImage(sheetData, 1713, tint);
                    }

                    sheetData = GameUtils.readBytes("/fifa_pg02" + "_" + 0 + ".png", 3843);
                    for (int skin = 0; skin < 2; skin = skin + 1) {
                        tint[6] = skinTones[skin];
                        playerSprites[skin][2][0] = buildImage(sheetData, 3843, tint);
                    }

                    sheetData = GameUtils.readBytes("/fifa_pg03" + "_" + 0 + ".png", 1523);
                    for (int hair = 0; hair < 4; ++hair) {
                        tint[9] = hairColors[hair];
                        playerSprites[hair][3][0] = buildImage(sheetData, 1523, tint);
                    }
                    break;
                }

                case 6: {
                    byte[] pngData = GameUtils.readEntry(36);
                    menuImage = Image.createImage(pngData, 0, 200);

                    blinkFrames = GameUtils.readEntry(35);
                    byte[] paletteData = GameUtils.readEntry(37);
                    pngData = GameUtils.readEntry(34);
                    // Four slots are allocated but only 0 and 1 are filled.
                    teamBadges = new Image[4];
                    for (int team = 0; team < 2; team = team + 1) {
                        teamBadges[team] = GameUtils.loadSprite(pngData, paletteData, 0xFD, team);
                    }

                    menuLayout = GameUtils.readEntry(33);
                    FIFA2008.gcAndSleep();
                    break;
                }
                case 5: {
                    byte[] pngData = GameUtils.readEntry(6);
                    pitchBytes = GameUtils.readEntry(5);
                    pitchImage = Image.createImage(pngData, 0, 202);

                    pngData = GameUtils.readEntry(12);

                    crowdBytes = GameUtils.readEntry(11);
                    crowdImage = Image.createImage(pngData, 0, 713);

                    markerImage = GameEngine.buildTintedImage(GameUtils.readEntry(8), 199, -0x10000);
                    markerFrames = GameUtils.readEntry(7);

                    goalBytes = GameUtils.readEntry(24);
                    byte[] goalData = GameUtils.readEntry(25);
                    goalImage = null;
                    goalImage = Image.createImage(goalData, 0, 1497);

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
                    focusX = 3 * 1024 * 1024;
                    focusY = 5 * 1024 * 1024;
                    int[] projected = projectPoint(focusX, focusY, 0);
                    viewX = projected[0] - 0x58;
                    viewY = projected[1] - 0x68;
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
     * cleared only when clearBuffers is true.
     */
    private static void unloadStage(boolean clearBuffers) {
        if (arrowAnimHash != hashString(lookupKeys[0]) - hashSalt)
            return;
        if (playerSprites != null) {
            for (int i = 0; i < 4; i = i +1) {
                for (int j = 0; j < 4; j = j + 1) {
                    for (int k = 0; k < 3; k = k + 1) {
                        playerSprites[i][j][k] = null;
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
        markerImage = null;
        markerFrames = null;
        goalBytes = null;
        goalImage = null;
        menuImage = null;
        blinkFrames = null;

        if (teamBadges != null) {
            for (int i = 0; i < 4; i = i + 1) {
                teamBadges[i] = null;
            }
            teamBadges = null;
        }

        menuLayout = null;
        ballShadowImage = null;
        if (clearBuffers) {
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
        int dx = lastBallX - ballRecord[0];
        int dy = lastBallY - ballRecord[1];

        // Splits the 256-unit circle from atan2Angle into eight 32-unit sectors, each centred on a
        // multiple of 32 because 16 is added first. For example, angle 40 gives (56 & 0xE0) >> 5 =
        // 1, and angle 250 gives 266 & 0xE0 = 0, so it wraps back to sector 0.
        int sector = ((GameUtils.atan2Angle(dx >> 15, dy >> 15) + 16) & 0xE0) >> 5;

        dx = dx >> 12;
        dy = dy >> 12;
        // ballRecord[17] stays in 0..15 when the x step drives it and in 16..31 when only the y
        // step does. The & 0xF wraps the step count, and the sector picks the direction of turn.
        if (sector > 3) {
            if (dx != 0) {
                ballRecord[17] = (ballRecord[17] + dx) & 0xF;
            } else {
                ballRecord[17] = ((ballRecord[17] + dy) & 0xF) + 16;
            }
        } else {
            if (dx != 0) {
                ballRecord[17] = (ballRecord[17] - dx) & 0xF;
            } else {
                ballRecord[17] = ((ballRecord[17] - dy) & 0xF) + 16;
            }
        }
        lastBallX = ballRecord[0];
        lastBallY = ballRecord[1];

        int targetMaxDelta = 0;

        if ((cameraTarget.length == 53) && (0x20 != actionFlags)) {

            if (0 == scores[activeTeam][0x0]) {

                // With activeTeam 0 the offset is 0; with activeTeam 1 it is -0x30000.
                targetMaxDelta = 0x30000 * -1 * activeTeam;

            } else {
                int angle = (cameraTarget[17] + 0x20) & 0xff;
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
            focusOffsetY = 0;
        }

        // focusOffsetY eases toward the target by 0x8000 (half a unit) per frame. Every target is a
        // multiple of 0x8000, so it settles exactly; for example, reaching 6 * 0x10000 from 0
        // takes 12 frames.
        if (focusOffsetY < targetMaxDelta) {
            focusOffsetY += 0x8000;
        }

        if (focusOffsetY > targetMaxDelta) {
            focusOffsetY -= 0x8000;
        }

        focusX = cameraTarget[0];
        focusY = cameraTarget[1] + focusOffsetY;

        // Each clamp moves the excess from one coordinate into the other, so focusX + focusY
        // stays the same and the target slides along a diagonal instead of stopping. Only the
        // final hard caps on focusY change the sum.
        if (focusX > (5 * 0x100000)) {
            focusY += (focusX - (5 * 0x100000));
            focusX = (5 * 0x100000);
        }
        if (cameraTarget.length == 53) {
            if (focusY > (9 * 0x100000 + 0x60000)) {
                focusX += (focusY - (9 * 0x100000 + 0x60000));
                focusY = 9 * 0x100000 + 0x60000;
                if (focusX > (5 * 0x100000 + 0x60000)) {
                    focusY += (focusX - (5 * 0x100000 + 0x60000));
                    focusX = (5 * 0x100000 + 0x60000);
                }
            }
            if (focusY > (0xA0 * 0x10000)) {
                focusY = (0xA0 * 0x10000);
            }

        } else {

            if (focusY > (10 * 0x100000 + 0x50000)) {
                focusX += (focusY - (10 * 0x100000 + 0x50000));
                focusY = 10 * 0x100000 + 0x50000;

                if (focusX > (5 * 0x100000 + 0x60000)) {
                    focusY += (focusX - (5 * 0x100000 + 0x60000));
                    focusX = (5 * 0x100000 + 0x60000);
                }

            }

            if (focusY > (0xA0 * 0x10000))  {
                focusY = (0xA0 * 0x10000);
            }
        }

        if (focusX < (0x10 * 0x10000)) {
            focusY -= ((0x10 * 0x10000) - focusX);
            focusX = (0x10 * 0x10000);
        }
        if (cameraTarget.length == 53) {
            if (focusY < (0x12 * 0x10000)) {
                focusX -= ((0x12 * 0x10000) - focusY);
                focusY = (0x12 * 0x10000);
                if (focusX < 0) {
                    focusY += focusX;
                    focusX = 0;
                }
            }
            if ((focusY < (0xC * 0x10000))) {
                focusY = (0xC * 0x10000);
            }
        } else {
            if (focusY < (0x5 * 0x10000)) {
                focusX -= ((0x5 * 0x10000) - focusY);
                focusY = (0x5 * 0x10000);
                if (focusX < 0) {
                    focusY += focusX;
                    focusX = 0;
                }
            }
            if (focusY < (0xC * 0x10000)) {
                focusY = (0xC * 0x10000);
            }
        }
        int[] projected = projectPoint(focusX, focusY, 0);

        // For these two flag values the camera centres on cameraTarget's own position, skipping the
        // offset and the clamps above. The screen-edge clamps below still apply.
        if ((1 == actionFlags) || (1073741824 == actionFlags)) {
            projected = projectPoint(cameraTarget[0], cameraTarget[1], 0);
        }

        // Subtracting 88 and 104 puts the projected target at screen point (88, 104).
        viewX = projected[0] - 0x58;
        viewY = projected[1] - 0x68;
        if (viewX < 0) {
            viewX = 0;
        }

        if (viewX > 1840) {
            viewX = 1840;
        }

        if (viewY < 0) {
            viewY = 0;
        }

        if (viewY > 336) {
            viewY = 336;
        }
        int deltaX = viewX - lastViewX;
        int deltaY = viewY - lastViewY;

        // Follow the target halfway each frame, slower when cameraTarget[6] is negative.
        if (!redrawNeeded) {
            int deltaXClamped = deltaX >> 1;
            int deltaYClamped = deltaY >> 1;
            if (cameraTarget[6] <= 0) {
                deltaXClamped = deltaXClamped >> -(cameraTarget[6]);
                deltaYClamped = deltaYClamped >> -(cameraTarget[6]);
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

            viewX = lastViewX + deltaXClamped;
            viewY = lastViewY + deltaYClamped;

            lastViewX = viewX;
            lastViewY = viewY;
        } else {
            // A pending redraw snaps the camera straight to the target for one frame, then clears
            // the flag.
            redrawNeeded = false;
            lastViewX = viewX;
            lastViewY = viewY;
        }

        // Slots 24..26 are reset each frame and are only overwritten when a matching unit is found
        // below. Slots 0..21 hold units as team * 11 + index, 22 and 23 hold ballRecord at ground
        // level and at its height, and 27 onward hold the field markers.
        entitySprites[24][0] = -999;
        entitySprites[24][1] = -999;
        entitySprites[25][0] = -999;
        entitySprites[25][1] = -999;
        entitySprites[26][0] = -999;
        entitySprites[26][1] = -999;
        int[] sorted;
        sorted = new int[entitySprites.length];

        for (int side = 0; side < 2; side = side + 1) {
            for (int k = 0; k < 11; k = k + 1) {
                // In gameMode 2, only unit 0 of team 1 is projected.
                if ((2 != gameMode) || (side != 1) || (k <= 0)) {
                    // Units whose entry 51 is 2 are skipped unless entry 25 is 80.
                    if ((units[side][k][51] != 2) || (80 == units[side][k][25])) {
                        entitySprites[(side * 11 + k)] = projectPoint(units[side][k][0], units[side][k][1], units[side][k][2]);
                        // The height is shifted down by 12 and axisVectors[2][1] by 4 before they
                        // are multiplied, which keeps the product inside int range; the final >>
                        // 16 drops the fixed-point fraction.
                        sorted[(side * 11 + k)] = entitySprites[(side * 11 + k)][1]
                                + (((units[side][k][2] >> 8) >> 4) * (axisVectors[2][1] >> 4) >> 16);
                        if (1 == scores[side][0]) {
                            if ((units[side][k] == controlledPlayer)
                                    || (((8192 == actionFlags) || (524288 == actionFlags)) && (k == 0))) {
                                entitySprites[24] = projectPoint(units[side][k][0], units[side][k][1],
                                        units[side][k][2]);
                                sorted[24] = entitySprites[24][1];
                            } else if ((units[side][k] == shortPassTarget) || (units[side][k] == setPieceShortTarget)) {
                                entitySprites[25] = projectPoint(units[side][k][0], units[side][k][1],
                                        units[side][k][2]);
                                sorted[25] = entitySprites[25][1];
                            } else if (units[side][k] == longPassTarget) {
                                entitySprites[26] = projectPoint(units[side][k][0], units[side][k][1],
                                        units[side][k][2]);
                                sorted[26] = entitySprites[26][1];
                            }
                        }
                    }
                }
            }
        }
        entitySprites[22] = projectPoint(ballRecord[0], ballRecord[1], 0);
        sorted[22] = entitySprites[22][1];

        entitySprites[23] = projectPoint(ballRecord[0], ballRecord[1], ballRecord[2]);
        sorted[23] = entitySprites[23][1] + (((ballRecord[2] >> 8) >> 4) * (axisVectors[2][1] >> 4) >> 16);

        if ((16384 == actionFlags) && (((ballRecord[10])
                & 0x100) == 0)) {
            sorted[23] -= 10;
        }

        // Field markers are mirrored when exactly one of "phase 2 or 4" and teamsSwapped holds.
        for (int i = 0; i < fieldMarkers.length; i = i + 1) {
            if ((((2 != phase) && (4 != phase)) || teamsSwapped)
                    && ((2 == phase) || (4 == phase) || !teamsSwapped)) {
                entitySprites[(27 + i)] = projectPoint(fieldMarkers[i][0], fieldMarkers[i][1], 0);
            } else {
                // Mirrors through the point (3 * 1024 * 1024, 5 * 1024 * 1024), the same point the
                // camera starts at in stage 7.
                entitySprites[(27 + i)] = projectPoint((6 * 1024 * 1024) - fieldMarkers[i][0],
                        (10 * 1024 * 1024) - fieldMarkers[i][1], 0);
            }
            sorted[(27 + i)] = entitySprites[(27 + i)][1];

            if ((i == 2) && ((ballRecord[10] & 0x100) != 0)) {
                sorted[(27 + i)] -= 10;
            }
        }

        for (int i = 0; i < entitySprites.length; i = i + 1) {
            entitySprites[i][0] = (entitySprites[i][0]) - viewX;
            entitySprites[i][1] = (entitySprites[i][1]) - viewY;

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
                    // and 102 are the two ballRecord projections; 103..105 are the highlighted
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
            } else if ((101 == drawOrder[i][0]) && (ballRecord[1] > (10 * 0x100000)) && (ballRecord[0] < 0x2A8000)) {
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

    public static InputStream openResource(Class cls, String path) {
        switch (cursorPos) {
            case 1:
                return cls.getResourceAsStream(path);
            default:
                return null;
        }
    }

    /**
     * Each char has 1 subtracted and is then XORed with its index; for example 'd' (100) at index
     * 2 gives 99 ^ 2 = 97, 'a'.
     */
    private static String decodeString(String s) {
        char[] ca = new char[s.length()];
        s.getChars(0, s.length(), ca, 0);
        int p = 0;
        for (int i = 0; i < ca.length; i++) {
            ca[i] = ((char) ((ca[i] - 1) ^ p++));
        }
        return new String(ca);
    }

    // Reads always start at crypt[8] and writes at plain[0]; the offset parameters are not used.
    private void rc4Crypt(final byte[] crypt, final int cryptOffset, final byte[] plain, final int plainOffset, final int length) {
        // Both RC4 indices are stored back after the loop, so a later call continues the same
        // keystream rather than restarting it.
        int a = keyI;
        final int len = length;
        int b = keyIndexJ;
        for (int i = 0; i < len; i++) {
            // The byte cast plus mask wraps the index to 0..255, so 255 + 1 becomes 0.
            a = ((byte) (a + 1) & 0xff);
            b = ((byte) (b + buffer2[a]) & 0xff);
            byte t = buffer2[a];
            buffer2[a] = buffer2[b];
            buffer2[b] = t;
            plain[0 + i] = (byte) (crypt[8 + i] ^ buffer2[(byte) (buffer2[a] + buffer2[b]) & 0xff]);
        }
        keyI = a;
        keyIndexJ = b;
    }

    private final void initSha1State() {
        hash0 = 1732584193;
        // This field holds the second SHA-1 chaining value despite its name; hash0 through hash4
        // must all be reset before a new digest.
        bufferSize = -271733879;
        hash2 = -1732584194;
        hash3 = 271733878;
        hash4 = 0;
        byteCount = 0;
        bufferLen = 0;
        hash4 = -1009589776;
        // Fresh buffers are needed because finishDigest sets both to null.
        block = new byte[64];
        words = new int[80];
    }

    private static void writeIntBE(final byte[] b, int off, final int val) {
        b[off] = (byte) (val >> 24);
        b[off + 1] = (byte) (val >>> 16);
        b[off + 2] = (byte) (val >>> 8);
        b[off + 3] = (byte) (val);
    }

    private void processBlock(final byte[] b, int start) {
        final int[] x = words;
        int off = start;
        int i = 0, xOff = 0;
        while (i < 16) {
            x[i++] = (b[off] << 24)
                    | ((b[off + 1] & 0xff) << 16)
                    | ((b[off + 2] & 0xff) << 8)
                    | (b[off + 3] & 0xff);
            off += 4;
        }
        i = 16;
        while (i < 80) {
            int t = x[i - 3] ^ x[i - 8] ^ x[i - 14] ^ x[i - 16];
            x[i++] = t << 1 | t >>> 31;
        }
        int a = hash0;
        int c = bufferSize;
        int e = hash2;
        int g = hash3;
        int ht = hash4;
        int b2;
        i = 0;
        xOff = 0;
        while (i < 20) {
            b2 = ((a << 5) | (a >>> 27)) + ((c & e) | ((~c) & g)) + ht + x[xOff++] + 0x5A827999;
            ht = g;
            g = e;
            e = (c << 30) | (c >>> 2);
            c = a;
            a = b2;
            i += 1;
        }
        i = 20;
        while (i < 40) {
            b2 = ((a << 5) | (a >>> 27)) + ((c ^ e) ^ g) + ht + x[xOff++] + 0x6ED9EBA1;
            ht = g;
            g = e;
            e = (c << 30) | (c >>> 2);
            c = a;
            a = b2;
            i += 1;
        }
        i = 40;
        while (i < 60) {
            b2 = ((a << 5) | (a >>> 27)) + ((c & e) | (c & g) | (e & g)) + ht + x[xOff++] + 0x8F1BBCDC;
            ht = g;
            g = e;
            e = (c << 30) | (c >>> 2);
            c = a;
            a = b2;
            i += 1;
        }
        i = 60;
        while (i < 80) {
            b2 = ((a << 5) | (a >>> 27)) + ((c ^ e) ^ g) + ht + x[xOff++] + 0xCA62C1D6;
            ht = g;
            g = e;
            e = (c << 30) | (c >>> 2);
            c = a;
            a = b2;
            i += 1;
        }
        hash0 += a;
        bufferSize += c;
        hash2 += e;
        hash3 += g;
        hash4 += ht;
        // Counts bits, not bytes: each 64-byte block adds 512.
        byteCount += 512;
    }

    private final byte[] finishDigest() {
        byte[] out = new byte[20];
        int off = 0;
        byte[] b2 = block;
        if (b2 != null) {
            int i = bufferLen;
            // Total message length in bits is the bits already hashed plus 8 for each buffered
            // byte.
            long r20 = byteCount + ((long) bufferLen << 3);
            b2[i++] = (byte) 0x80;
            // After the 0x80 marker, an index past 56 leaves no room for the 8-byte length, so one
            // extra zero-padded block is hashed first; for example, 56 buffered bytes give i = 57.
            if (i > 56) {
                while (i < 64) {
                    b2[i++] = (byte) 0;
                }
                processBlock(b2, 0);
                i = 0;
            }
            while (i < 56) {
                b2[i++] = (byte) 0;
            }
            final int n = i;
            writeIntBE(b2, n, (int) (r20 >> 32));
            writeIntBE(b2, n + 4, (int) (r20));
            processBlock(b2, 0);
            block = null;
            words = null;
        }
        writeIntBE(out, off, hash0);
        writeIntBE(out, off + 4, bufferSize);
        writeIntBE(out, off + 8, hash2);
        writeIntBE(out, off + 12, hash3);
        writeIntBE(out, off + 16, hash4);
        return out;
    }

    private final void updateDigest(final byte[] b, int off, int len) {
        // If the input cannot fill the partial block, this is skipped and the bytes are just
        // appended below; they always fit because len < 64 - bufferLen.
        if (bufferLen > 0) {
            int n = 64 - bufferLen;
            if (len >= n) {
                System.arraycopy(b, off, block, bufferLen, n);
                processBlock(block, 0);
                bufferLen = 0;
                off += n;
                len -= n;
            }
        }
        while (len >= 64) {
            processBlock(b, off);
            off += 64;
            len -= 64;
        }
        System.arraycopy(b, off, block, bufferLen, len);
        bufferLen += len;
    }

    private static int readIntBE(final byte[] b, int off) {
        return ((b[off] & 0xFF) << 24)
                | ((b[off + 1] & 0xFF) << 16)
                | ((b[off + 2] & 0xFF) << 8)
                | (b[off + 3] & 0xFF);
    }

    // RC4 with a SHA-1 derived key, then a trailing SHA-1 check; null on any failure.
    private byte[] decryptPayload() {
        try {
            final byte[] key = new byte[16];
            System.arraycopy(decodeString("47<14a65").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("e72f82ce").getBytes(), 0, key, 8, 8);
            final byte[] data = imageData;
            final int dataLen = data.length;
            // 36 bytes is the smallest payload: 8 header bytes, then an 8-byte length pair and a
            // 20-byte SHA-1 trailer inside the decrypted part.
            if (dataLen < 36 || data[0] != header) {
                throw new IllegalArgumentException();
            }
            initSha1State();
            // The RC4 key is the SHA-1 of header bytes 1..7 followed by the 16 key bytes.
            updateDigest(data, 1, 7);
            updateDigest(key, 0, key.length);
            setKeyStream(finishDigest());
            final byte[] plain = new byte[dataLen - 8];
            rc4Crypt(data, 8, plain, 0, plain.length);
            initSha1State();
            updateDigest(data, 0, 8);
            // The checksum covers the 8 header bytes plus the decrypted body without its own
            // 20-byte trailer.
            updateDigest(plain, 0, plain.length - 20);
            final byte[] checksum = finishDigest();
            for (int j = 0; j < 20; j++) {
                if (checksum[j] != plain[plain.length - 20 + j]) {
                    throw new IllegalArgumentException();
                }
            }
            final int origLen = readIntBE(plain, 0);
            final int hasSrc = readIntBE(plain, 4);
            final byte[] origData = new byte[origLen];
            // Only a second length word of -1 is accepted; if origLen is below plain.length - 28,
            // the arraycopy throws and null is returned.
            if (hasSrc == -1) {
                System.arraycopy(plain, 8, origData, 0, plain.length - 28);
            } else {
                throw new IllegalArgumentException();
            }
            return origData;
        } catch (Exception ex) {
            return null;
        }
    }

    private void loadResources() {
        try {
            imageData = decryptPayload();
            int off = 0;
            // Each entry becomes the decimal string of a big-endian int taken from the payload
            // start; the image begins at offset 80, so at most 20 entries fit before it.
            for (int i = 0; i < lookupKeys.length; i++) {
                lookupKeys[i] = (new StringBuffer()).append("").append(((imageData[off] & 0xff) << 24) | ((imageData[off + 1] & 0xff) << 16) | ((imageData[off + 2] & 0xff) << 8) | (imageData[off + 3] & 0xff)).toString();
                off += 4;
            }

            image = Image.createImage(imageData, 80, imageData.length - 80);

            imageData = null;
            if (image == null) {
                midlet2.notifyDestroyed();
            }
        } catch (Exception e) {
            // A null payload from decryptPayload throws when it is indexed and ends up here,
            // closing the MIDlet.
            imageData = null;
            midlet2.notifyDestroyed();
        }
    }

    public GameEngine(final MIDlet midlet) {
        // header and buffer2 must be set before loadResources, which checks the header byte and
        // uses the RC4 table.
        header = 2;
        buffer2 = new byte[256];
        blockSize = 64;
        endTime = 2048L;
        hashSalt = 0L;
        midlet2 = midlet;

        loadResources();

        setFullScreenMode(true);
        Display.getDisplay(midlet2).setCurrent(this);
    }

    public static boolean isBlockedA() {
        // Blocked unless the hash of entry 10, minus hashSalt, equals checkA; hashSalt is reset to
        // 0 in the constructor.
        return checkA == hashString(lookupKeys[10]) - hashSalt ? false : true;
    }

    public static boolean isBlockedB() {
        return checkB2 == hashString(lookupKeys[15]) - hashSalt ? false : true;
    }

    // -----------------------------------------------------------------------
    // Match drawing, replays and palette images
    // -----------------------------------------------------------------------

    /**
     * Projects a pitch point to a pixel of the whole 2016 x 544 pitch picture (not relative to the
     * camera). x runs 0..96 and y 0..160 in 16.16 fixed point, z is the height. cornerA is the
     * pixel of (0, 0) and axisVectors (built by loadStage stage 7) hold the pixel steps per unit of
     * x, y and z. The height is subtracted with exactly the term updateCamera adds back to get the
     * ground row for depth sorting. A new array is returned on every call, because callers keep
     * the rows in entitySprites and change them afterwards.
     */
    private static int[] projectPoint(int x, int y, int z) {
        int[] p = new int[2];
        // Shifting the position by 12 and the steps by 4 keeps each product inside int range.
        int xs = x >> 12;
        int ys = y >> 12;
        int height = ((z >> 8) >> 4) * (axisVectors[2][1] >> 4) >> 16;
        p[0] = cornerA[0] + (xs * (axisVectors[0][0] >> 4) >> 16) + (ys * (axisVectors[1][0] >> 4) >> 16);
        p[1] = cornerA[1] + (xs * (axisVectors[0][1] >> 4) >> 16) + (ys * (axisVectors[1][1] >> 4) >> 16) - height;
        return p;
    }

    /**
     * Draws the match: the pitch, the players, the ball, the goals and the markers in depth
     * order, then the confetti and, in game state 6 only, the HUD, radar, shoot-out tally and the
     * message overlay. replay = true draws the recorded frame that handleInput picked (variant 1:
     * the full-time highlights, 0 and 2: the instant replays) instead of the live units. In states
     * 7, 13 and 14 only the frozen picture is drawn, under the menu.
     */
    private static void drawMatch(Graphics g, boolean replay, int variant) {
        try {
            int base = (scratchInts != null) ? scratchInts[3] : -1;
            if (replay && base >= 0) {
                // variant 1 plays the stored highlights, the others the recorder ring.
                drawReplay(g, (variant == 1) ? altRecordBuffer : recordBuffer, base);
                g.setClip(0, 0, 176, 208);
                // Replay sign: blinkFrames frames 0 and 1 of menuImage, alternating every 4
                // ticks.
                if (menuImage != null && blinkFrames != null) {
                    int f = ((scratchInts[0] >> 2) & 1) * 6;
                    if (f + 6 <= blinkFrames.length) {
                        GameUtils.drawSpriteFrame(g, menuImage, blinkFrames, f, 6, 88, 16);
                    }
                }
            } else {
                // The live scene, or the last live frame while a replay is not set up yet.
                drawLiveScene(g);
                if (gameState == 6 && !replay && aiEnabled) {
                    // The recorder keeps every second frame, so the ring spans 5 seconds.
                    if (scratchBytes != null && (scratchBytes[0] ^= 1) == 0) {
                        recordFrame();
                    }
                }
            }
            g.setClip(0, 0, 176, 208);

            // Confetti: confettiLevel >> 8 of the 64 particles are shown (64 at 0x4000), and the
            // count falls to 0 as update() lowers confettiLevel.
            if (colorEnabled && crowdData != null) {
                int count = confettiLevel >> 8;
                if (count > 64) {
                    count = 64;
                }
                for (int i = 0, j = 0; i < count; i++, j += 4) {
                    int flakePhase = crowdData[j + 3];
                    // flakePhase 0..5 turns the flake: widths 1, 2, 3, 3, 2, 1.
                    int w = flakePhase < 3 ? flakePhase + 1 : 6 - flakePhase;
                    g.setColor(crowdData[j + 2]);
                    g.fillRect(crowdData[j] % 176, crowdData[j + 1] % 208, w, 4 - w);
                }
            }

            if (gameState != 6) {
                return;
            }
            drawHud(g, replay);
            g.setClip(0, 0, 176, 208);
            if (!replay && gameMode == 1) {
                drawUnitMap(g);
            }
            if (gameMode == 3) {
                drawShootoutMarks(g);
            }
            g.setClip(0, 0, 176, 208);
            drawOverlay(g);
            g.setClip(0, 0, 176, 208);
            // The tutorial message box: the same test run() uses to tick MenuScreen in state 6.
            if (gameMode == 5 && menuState == 2 || menuState == 3 && messageSubState == 7) {
                MenuScreen.redrawCountdown = 1;
                MenuScreen.paint(g);
            }
        } catch (Exception e) {
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Draws the pitch and the sprites of the live frame, in the order updateCamera left in
     * drawSlots (entries are already relative to the camera).
     */
    private static void drawLiveScene(Graphics g) {
        drawPitch(g, viewX, viewY);
        if (drawSlots == null || drawOrder == null || entitySprites == null) {
            return;
        }
        boolean straight = markersStraight();
        for (int s = 0; s < drawSlots.length; s++) {
            int i = drawSlots[s];
            if (i < 0 || i >= drawCount) {
                continue;
            }
            int code = drawOrder[i][0];
            int[] p = entitySprites[drawOrder[i][3]];
            if (code == 100) {
                int side = drawOrder[i][1];
                int k = drawOrder[i][2];
                int[] unit = units[side][k];
                drawPlayer(g, side, k, unit[23], ((unit[17] + 16) & 0xFF) >> 5, unit[22], p[0], p[1]);
            } else if (code == 101) {
                // Ball shadow on the ground, centred on the point.
                if (ballShadowImage != null) {
                    g.setClip(0, 0, 176, 208);
                    g.drawImage(ballShadowImage, p[0], p[1], Graphics.HCENTER | Graphics.VCENTER);
                }
            } else if (code == 102) {
                drawBall(g, ballRecord[17], p[0], p[1]);
            } else if (code >= 103 && code <= 105) {
                // Markers over the controlled player (103), the pass target (104) and the
                // long pass target (105): markerFrames frames 0, 1 and 2 of the red arrow.
                int f = (code - 103) * 6;
                if (markerImage != null && markerFrames != null && f + 6 <= markerFrames.length) {
                    GameUtils.drawSpriteFrame(g, markerImage, markerFrames, f, 6, p[0], p[1]);
                }
            } else if (code >= 106) {
                int m = code - 106;
                drawGoalPieces(g, straight ? m : fieldMarkers.length - 1 - m, viewX, viewY);
            }
        }
    }

    /**
     * True when the field markers are projected as they are, the same test updateCamera makes
     * (periods 2 and 4 and teamsSwapped each mirror them once).
     */
    private static boolean markersStraight() {
        return (((2 != phase) && (4 != phase)) || teamsSwapped)
                && ((2 == phase) || (4 == phase) || !teamsSwapped);
    }

    /**
     * Draws the pitch seen from (camX, camY). pitchCells holds clipX x clipY (126 x 34) cells of
     * 16 x 16 pixels: bits 0..11 are the tile number in pitchFrame (tiles in rows of
     * pitchFrame.getWidth() / 16), bits 12..14 the drawRotatedInClip transform. The 192 x 224
     * backdropImage caches the 12 x 14 tiles from tile (clipMinX, clipMinY) on, and is redrawn
     * only when the camera's tile changes.
     */
    private static void drawPitch(Graphics g, int camX, int camY) {
        g.setClip(0, 0, 176, 208);
        if (backBuffer == null || pitchFrame == null || pitchCells == null) {
            g.setColor(0x3C8C28);
            g.fillRect(0, 0, 176, 208);
            return;
        }
        int tx = camX >> 4;
        int ty = camY >> 4;
        if (tx != clipMinX || ty != clipMinY) {
            clipMinX = tx;
            clipMinY = ty;
            int perRow = pitchFrame.getWidth() >> 4;
            if (perRow < 1) {
                perRow = 1;
            }
            for (int row = 0; row < 14; row++) {
                for (int col = 0; col < 12; col++) {
                    int cx = tx + col;
                    int cy = ty + row;
                    int dx = col << 4;
                    int dy = row << 4;
                    if (cx < 0 || cy < 0 || cx >= clipX || cy >= clipY || cy * clipX + cx >= pitchCells.length) {
                        // Outside the map: plain grass colour.
                        backBuffer.setClip(dx, dy, 16, 16);
                        backBuffer.setColor(0x3C8C28);
                        backBuffer.fillRect(dx, dy, 16, 16);
                        continue;
                    }
                    int cell = pitchCells[cy * clipX + cx];
                    int tile = cell & 0xFFF;
                    GameUtils.drawRotatedInClip(backBuffer, pitchFrame, (tile % perRow) << 4, (tile / perRow) << 4,
                            16, 16, (cell >> 12) & 7, dx, dy);
                }
            }
            backBuffer.setClip(0, 0, 192, 224);
        }
        g.drawImage(backdropImage, -(camX & 15), -(camY & 15), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one player at (x, y) as four layers, each with the same frame of its own sheet:
     * 0 the body in the kit (kit 2 for the goalkeepers, unit 0), 1 the arms (skin, or the
     * goalkeeper sleeves: variant 2), 2 the head (skin) and 3 the hair (4 colours). The skin
     * (bit 0) and hair colour (bits 1..2) come from the 3-bit look code of the team data
     * (MenuScreen's stats[10]), which setPlayerStats stores in units[side][k][35].
     */
    private static void drawPlayer(Graphics g, int side, int k, int state, int dir, int counter, int x, int y) {
        if (playerSprites == null || animBlobs == null) {
            return;
        }
        int look = units[side][k][35];
        int skin = look & 1;
        int hair = (look >> 1) & 3;
        int frame = sheetFrame(state, dir, counter);
        drawSheetFrame(g, playerSprites[k == 0 ? 2 : side][0][0], animBlobs[0], frame, x, y);
        drawSheetFrame(g, playerSprites[k == 0 ? 2 : skin][1][0], animBlobs[1], frame, x, y);
        drawSheetFrame(g, playerSprites[skin][2][0], animBlobs[2], frame, x, y);
        drawSheetFrame(g, playerSprites[hair][3][0], animBlobs[3], frame, x, y);
    }

    /**
     * The .mbn frame number for an animation state: animTable[state][0] is the first frame, each
     * step of the animation takes 8 frames, one per direction (dir 0..7 = facing / 32, 0 along
     * +y). The step is the frame counter over column 4 (ticks per frame), capped at column 1 (the
     * last step).
     */
    private static int sheetFrame(int state, int dir, int counter) {
        int[] row = animTable[state];
        int step = row[4] > 0 ? counter / row[4] : counter;
        if (step > row[1]) {
            step = row[1];
        }
        if (step < 0) {
            step = 0;
        }
        return row[0] + (step << 3) + dir;
    }

    /**
     * Draws frame 'frame' of an .mbn table (after buildOffsetTable: bytes 1..2 the frame count,
     * from byte 4 one LE16 record offset per frame). A record with bit 7 of its first byte clear
     * holds (first byte & 63) parts of 6 bytes from its third byte, each drawn with mask 6. A
     * flagged 4-byte record repeats frame (byte 1 | byte 2 << 8) mirrored left to right.
     */
    private static void drawSheetFrame(Graphics g, Image img, byte[] blob, int frame, int x, int y) {
        if (img == null || blob == null || frame < 0) {
            return;
        }
        int count = (blob[1] & 0xFF) | ((blob[2] & 0xFF) << 8);
        if (frame >= count || 5 + (frame << 1) >= blob.length) {
            return;
        }
        int off = (blob[4 + (frame << 1)] & 0xFF) | ((blob[5 + (frame << 1)] & 0xFF) << 8);
        if (off + 2 >= blob.length) {
            return;
        }
        boolean mirror = false;
        if ((blob[off] & 0x80) != 0) {
            int ref = (blob[off + 1] & 0xFF) | ((blob[off + 2] & 0xFF) << 8);
            if (ref >= count || 5 + (ref << 1) >= blob.length) {
                return;
            }
            off = (blob[4 + (ref << 1)] & 0xFF) | ((blob[5 + (ref << 1)] & 0xFF) << 8);
            // A mirrored frame must point at a plain one.
            if (off >= blob.length || (blob[off] & 0x80) != 0) {
                return;
            }
            mirror = true;
        }
        int parts = blob[off] & 63;
        int p = off + 2;
        for (int n = 0; n < parts && p + 6 <= blob.length; n++, p += 6) {
            if (mirror) {
                // The part keeps its distance from x on the other side.
                int w = blob[p];
                GameUtils.drawRotatedInClip(g, img, blob[p + 2] & 0xFF, blob[p + 3] & 0xFF, w, blob[p + 1], 2,
                        x + blob[p + 4] - w, y - blob[p + 5]);
            } else {
                GameUtils.drawSpriteFrame(g, img, blob, p, 6, x, y);
            }
        }
    }

    /**
     * Draws the ball in the air: frame 'spin' (ballRecord[17], 0..31) of ballBytes over
     * ballImage, with mask 6. A table with fewer frames falls back to frame 0.
     */
    private static void drawBall(Graphics g, int spin, int x, int y) {
        if (ballImage == null || ballBytes == null) {
            return;
        }
        int f = (spin & 31) * 6;
        if (f + 6 > ballBytes.length) {
            f = 0;
        }
        if (f + 6 <= ballBytes.length) {
            GameUtils.drawSpriteFrame(g, ballImage, ballBytes, f, 6, x, y);
        }
    }

    /**
     * Draws goal piece group 'group': groupSizes[group] rows of shadeTable, after the rows of the
     * earlier groups. Each row is a pitch pixel (top-left corner) and a goalBytes frame of
     * goalImage, drawn with mask 4. Group i goes with field marker i, so each group is drawn in
     * that marker's depth slot.
     */
    private static void drawGoalPieces(Graphics g, int group, int camX, int camY) {
        if (goalImage == null || goalBytes == null || group < 0 || group >= groupSizes.length) {
            return;
        }
        int row = 0;
        for (int n = 0; n < group; n++) {
            row += groupSizes[n];
        }
        for (int n = 0; n < groupSizes[group] && row < shadeTable.length; n++, row++) {
            int f = shadeTable[row][2] * 6;
            if (f >= 0 && f + 6 <= goalBytes.length) {
                GameUtils.drawSpriteFrame(g, goalImage, goalBytes, f, 4, shadeTable[row][0] - camX,
                        shadeTable[row][1] - camY);
            }
        }
    }

    /**
     * HUD of the live match and the replays. Modes 1 and 3 show a score line (badge, 3-letter
     * label, goals, the other side's goals, label, badge; the side listed first is the one
     * fillStatsPacket lists first) over hudRegions frame 0 at (0, 0): at the top left in mode 1,
     * with the clock (minute:second) over hudRegions frame 1 at (176, 0) on the right; at the top
     * right in mode 3, where drawShootoutMarks takes the left. A live frame also shows field 52 (0..10000)
     * of the player a human side controls (controlledPlayer) as a gaugeScale-wide bar at the bottom left,
     * white on the odd frames while flashTimer counts down.
     */
    private static void drawHud(Graphics g, boolean replay) {
        g.setClip(0, 0, 176, 208);
        if (gameMode == 1 || gameMode == 3) {
            int first = teamsSwapped ? 1 : 0;
            if (hudImage != null && hudRegions != null && hudRegions.length >= 6) {
                GameUtils.drawSpriteFrame(g, hudImage, hudRegions, 0, 6, 0, 0);
                if (gameMode == 1 && hudRegions.length >= 12) {
                    GameUtils.drawSpriteFrame(g, hudImage, hudRegions, 6, 6, 176, 0);
                }
                g.setClip(0, 0, 176, 208);
            }
            char[] line = new char[16];
            int n = appendLabel(line, 0, first);
            line[n++] = ' ';
            n = appendNumber(line, n, scores[first][8]);
            line[n++] = '-';
            n = appendNumber(line, n, scores[1 - first][8]);
            line[n++] = ' ';
            n = appendLabel(line, n, 1 - first);
            int w = MenuScreen.measureLine(1, line, 0, n);
            // The badges (teamBadges, 8 px) sit 2 px away from the text on both sides.
            int x = (gameMode == 3) ? 174 - (w + 20) : 2;
            if (teamBadges != null && teamBadges[first] != null && teamBadges[1 - first] != null) {
                g.drawImage(teamBadges[first], x, 3, Graphics.TOP | Graphics.LEFT);
                g.drawImage(teamBadges[1 - first], x + w + 12, 3, Graphics.TOP | Graphics.LEFT);
            }
            MenuScreen.drawText(g, x + 10, 2, 1, line, 0, n, 0, 0, 4);
            if (gameMode == 1) {
                char[] clock = new char[8];
                int c = appendNumber(clock, 0, matchMinute);
                clock[c++] = ':';
                clock[c++] = (char) ('0' + matchSecond / 10 % 10);
                clock[c++] = (char) ('0' + matchSecond % 10);
                g.setClip(0, 0, 176, 208);
                MenuScreen.drawText(g, 174, 2, 1, clock, 0, c, 0, 0, 8);
            }
        }
        g.setClip(0, 0, 176, 208);
        // The gauge belongs to the controlled player of a human side (scores[side][0] == 1).
        boolean human = false;
        for (int side = 0; side < 2 && controlledPlayer != null; side++) {
            for (int k = 0; k < 11; k++) {
                if (units[side][k] == controlledPlayer && scores[side][0] == 1) {
                    human = true;
                }
            }
        }
        if (!replay && human && controlledPlayer.length > 52) {
            int level = controlledPlayer[52];
            if (level < 0) {
                level = 0;
            }
            if (level > 10000) {
                level = 10000;
            }
            g.setColor(0);
            g.fillRect(2, 201, gaugeScale + 2, 5);
            if (flashTimer > 0 && (flashTimer & 1) != 0) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(252, 232, 0);
            }
            g.fillRect(3, 202, level * gaugeScale / 10000, 3);
        }
        if (!replay && flashTimer > 0) {
            flashTimer--;
        }
    }

    /**
     * Appends the 3-letter label of a side: labelChars[side] when it is set, otherwise the first
     * three characters of the team name. Lower case letters are raised, since MenuScreen draws
     * codes 97..118 from its symbol font.
     */
    private static int appendLabel(char[] line, int n, int side) {
        char[] src = (labelChars != null && side < labelChars.length && labelChars[side] != null)
                ? labelChars[side] : (playerNames != null ? playerNames[side] : null);
        for (int i = 0; src != null && i < 3 && i < src.length && src[i] != '\0'; i++) {
            char ch = src[i];
            if (ch >= 'a' && ch <= 'z') {
                ch = (char) (ch - 32);
            }
            line[n++] = ch;
        }
        return n;
    }

    /** Appends a number of 0..99 as one or two digits. */
    private static int appendNumber(char[] line, int n, int value) {
        if (value < 0) {
            value = 0;
        }
        if (value > 9) {
            line[n++] = (char) ('0' + value / 10 % 10);
        }
        line[n++] = (char) ('0' + value % 10);
        return n;
    }

    // Recorder. recordBuffer is a ring of 25 frames of 72 shorts; pendingX is the next slot and
    // ringEnd the number of filled slots (at most 25). A frame holds 24 entries of 3 shorts:
    // entries 0..21 the players (side * 11 + index) as pitch pixel x, pitch pixel y (at the
    // player's height) and the pose (state | direction << 6 | frame counter (max 31) << 9, -1 when
    // the player is not shown); entry 22 the ball as pixel x, ground row and (height in pixels,
    // max 255) | spin << 8; entry 23 the camera (viewX, viewY, 0). rebuildSegments copies the
    // ring into altRecordBuffer as 25-frame segments of 1800 shorts (11 fit in 20000).
    // Playback state in scratchInts: [0] ticks into the segment, [1] highlight segment, [2] the
    // sub-state being played (0 none), [3] offset of the frame to draw (-1 none), [4] 1 once fire
    // has been up during the replay. scratchBytes[0] halves the recording rate.

    /** Stores the live frame that updateCamera prepared in the next slot of the ring. */
    private static void recordFrame() {
        if (recordBuffer == null || entitySprites == null || entitySprites.length < 24) {
            return;
        }
        int base = pendingX * 72;
        for (int side = 0; side < 2; side++) {
            for (int k = 0; k < 11; k++) {
                int i = side * 11 + k;
                int o = base + i * 3;
                int[] u = units[side][k];
                // The same test updateCamera uses for projecting a unit.
                if ((gameMode != 2 || side != 1 || k <= 0) && (u[51] != 2 || u[25] == 80)) {
                    int counter = u[22];
                    if (counter < 0) {
                        counter = 0;
                    }
                    if (counter > 31) {
                        counter = 31;
                    }
                    recordBuffer[o] = (short) (entitySprites[i][0] + viewX);
                    recordBuffer[o + 1] = (short) (entitySprites[i][1] + viewY);
                    recordBuffer[o + 2] = (short) ((u[23] & 63) | ((((u[17] + 16) & 0xFF) >> 5) << 6) | (counter << 9));
                } else {
                    recordBuffer[o + 2] = -1;
                }
            }
        }
        int o = base + 66;
        int height = entitySprites[22][1] - entitySprites[23][1];
        if (height < 0) {
            height = 0;
        }
        if (height > 255) {
            height = 255;
        }
        recordBuffer[o] = (short) (entitySprites[22][0] + viewX);
        recordBuffer[o + 1] = (short) (entitySprites[22][1] + viewY);
        recordBuffer[o + 2] = (short) (height | ((ballRecord[17] & 31) << 8));
        recordBuffer[o + 3] = (short) viewX;
        recordBuffer[o + 4] = (short) viewY;
        recordBuffer[o + 5] = 0;
        pendingX = (pendingX + 1) % 25;
        if (ringEnd < 25) {
            ringEnd++;
        }
    }

    /**
     * Draws one recorded frame (72 shorts from base) with its own camera: players, ball shadow,
     * ball and the goal groups, sorted by row (the players by their drawn row, the ball by its
     * ground row, marker 2 lifted by 20 rows as in updateCamera).
     */
    private static void drawReplay(Graphics g, short[] buf, int base) {
        if (buf == null || base < 0 || base + 72 > buf.length) {
            return;
        }
        int camX = buf[base + 69];
        int camY = buf[base + 70];
        drawPitch(g, camX, camY);
        int markers = fieldMarkers.length;
        boolean straight = markersStraight();
        int[] rows = new int[24 + markers];
        int[] order = new int[24 + markers];
        int[][] points = new int[markers][];
        int count = 0;
        for (int i = 0; i < 24 + markers; i++) {
            int row;
            if (i < 22) {
                if (buf[base + i * 3 + 2] < 0) {
                    continue;
                }
                row = buf[base + i * 3 + 1];
            } else if (i < 24) {
                row = buf[base + 67];
            } else {
                int m = i - 24;
                points[m] = straight ? projectPoint(fieldMarkers[m][0], fieldMarkers[m][1], 0)
                        : projectPoint((6 * 1024 * 1024) - fieldMarkers[m][0], (10 * 1024 * 1024) - fieldMarkers[m][1], 0);
                row = points[m][1] - (m == 2 ? 20 : 0);
            }
            // Insertion by row; equal rows keep their index order (shadow before ball).
            int j = count++;
            while (j > 0 && rows[j - 1] > row) {
                rows[j] = rows[j - 1];
                order[j] = order[j - 1];
                j--;
            }
            rows[j] = row;
            order[j] = i;
        }
        for (int n = 0; n < count; n++) {
            int i = order[n];
            if (i < 22) {
                int o = base + i * 3;
                int pose = buf[o + 2];
                drawPlayer(g, i / 11, i % 11, pose & 63, (pose >> 6) & 7, (pose >> 9) & 31, buf[o] - camX, buf[o + 1] - camY);
            } else if (i == 22) {
                if (ballShadowImage != null) {
                    g.setClip(0, 0, 176, 208);
                    g.drawImage(ballShadowImage, buf[base + 66] - camX, buf[base + 67] - camY, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else if (i == 23) {
                int info = buf[base + 68];
                drawBall(g, info >> 8, buf[base + 66] - camX, buf[base + 67] - (info & 0xFF) - camY);
            } else {
                int m = i - 24;
                drawGoalPieces(g, straight ? m : markers - 1 - m, camX, camY);
            }
        }
    }

    /**
     * Replay set-up, called when a replay sub-state (0x200000, 0x20000000) is entered and when a
     * special move ends in play (pathMode 3). Marks the oldest frame of the ring (ringAnchor) for
     * the instant replay, and for pathMode 0/1 (a goal by side 0/1) and 3 stores the ring, oldest
     * frame first and padded with the newest, as one 1800-short highlight segment in
     * altRecordBuffer (counted by altRecordCount, which full time tests). pathMode 2 (ball out,
     * foul, offside) is replayed but not kept. actionFlags is left alone.
     */
    private static void rebuildSegments() {
        if (recordBuffer == null) {
            return;
        }
        ringAnchor = (pendingX - ringEnd + 25) % 25;
        if (scratchInts != null) {
            scratchInts[2] = 0;
            scratchInts[3] = -1;
        }
        if (pathMode != 2 && ringEnd > 0 && altRecordBuffer != null && altRecordIndex + 1800 <= altRecordBuffer.length) {
            for (int f = 0; f < 25; f++) {
                int src = ((ringAnchor + (f < ringEnd ? f : ringEnd - 1)) % 25) * 72;
                System.arraycopy(recordBuffer, src, altRecordBuffer, altRecordIndex + f * 72, 72);
            }
            altRecordIndex += 1800;
            segmentEnd = altRecordIndex;
            altRecordCount++;
        }
    }

    /**
     * One tick of a replay sub-state (run() calls it instead of update() for 0x200000, 0x400000
     * and 0x20000000). Each recorded frame is shown for two ticks. 0x200000 and 0x20000000 play
     * the ring from ringAnchor, 0x400000 plays the stored highlight segments one after another.
     * Fire (0x10), once it has been released during the replay, skips to the end.
     */
    private static void handleInput(int state) {
        if (recordBuffer == null || scratchInts == null) {
            leaveReplay(state);
            return;
        }
        if (scratchInts[2] != state) {
            scratchInts[2] = state;
            scratchInts[0] = 0;
            scratchInts[1] = 0;
            scratchInts[3] = -1;
            scratchInts[4] = 0;
        }
        if ((keyBits & 0x10) == 0) {
            scratchInts[4] = 1;
        } else if (scratchInts[4] != 0) {
            keyBits = 0;
            leaveReplay(state);
            return;
        }
        int f = scratchInts[0]++ >> 1;
        if (state == 0x400000) {
            if (f >= 25) {
                scratchInts[1]++;
                scratchInts[0] = 1;
                f = 0;
            }
            int base = scratchInts[1] * 1800 + f * 72;
            if (scratchInts[1] >= altRecordCount || altRecordBuffer == null || base + 72 > altRecordBuffer.length) {
                leaveReplay(state);
                return;
            }
            scratchInts[3] = base;
        } else {
            if (f >= ringEnd) {
                leaveReplay(state);
                return;
            }
            scratchInts[3] = ((ringAnchor + f) % 25) * 72;
        }
    }

    /**
     * Ends a replay: the highlights (0x400000) go on to the post-match screen (top-level state
     * 14, as update() does when there are none); the instant replays go on with the sub-state
     * given when they were entered (kept in followUpState), 8 (kick-off) if there is none. The ring
     * is emptied so the next replay shows only later play, and the camera snaps back.
     */
    private static void leaveReplay(int state) {
        if (scratchInts != null) {
            scratchInts[2] = 0;
            scratchInts[3] = -1;
        }
        redrawNeeded = true;
        if (state == 0x400000) {
            setState(14);
        } else {
            ringEnd = 0;
            int next = followUpState;
            if (next == 0 || next == -1) {
                next = 8;
            }
            setState(next, 0);
        }
    }

    /**
     * Ends the line-up presentation (sub-state 2) once both sides' pages were shown. The caller's
     * next "--timer <= 0" then enters sub-state 8 in the same tick, after advanceLineupShow has hidden
     * its last line; calling setState(8, 0) here would have its kick-off message hidden again.
     */
    private static void endSummary() {
        timer = 1;
    }

    /**
     * Run by paint in state 14 before the frozen match is drawn under the post-match menu: run()
     * no longer updates the match there, so the draw list is rebuilt from the units as they stand
     * (this keeps it in step with the camera).
     */
    private static void prepareMenuOverlay() {
        try {
            if (entitySprites != null && drawSlots != null && drawOrder != null && cameraTarget != null
                    && ballRecord != null && axisVectors != null) {
                updateCamera();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the PNG in png[0..length) with palette entry k set to tint[k] (0xRRGGBB) for every k
     * the palette and the array both have, so a sheet keeps its fixed colours from index 10 on.
     * Works on a copy: png is reused for several teams. Without a PLTE chunk the image is
     * decoded unchanged.
     */
    public static Image buildImage(byte[] png, int length, int[] tint) {
        byte[] data = new byte[length];
        System.arraycopy(png, 0, data, 0, length);
        int chunk = findPngChunk(data, length, 0x504C5445);
        if (chunk >= 0 && tint != null) {
            int entries = readIntBE(data, chunk) / 3;
            for (int k = 0; k < tint.length && k < entries; k++) {
                int p = chunk + 8 + k * 3;
                data[p] = (byte) (tint[k] >> 16);
                data[p + 1] = (byte) (tint[k] >> 8);
                data[p + 2] = (byte) tint[k];
            }
            fixPngCrc(data, chunk);
        }
        return Image.createImage(data, 0, length);
    }

    /**
     * Returns the PNG in png[0..length) with every visible pixel in the colour argb: all palette
     * entries take its RGB (transparency from tRNS stays), or, for a PNG without a palette, the RGB
     * of every non-transparent pixel is replaced.
     */
    private static Image buildTintedImage(byte[] png, int length, int argb) {
        byte[] data = new byte[length];
        System.arraycopy(png, 0, data, 0, length);
        int chunk = findPngChunk(data, length, 0x504C5445);
        if (chunk >= 0) {
            int entries = readIntBE(data, chunk) / 3;
            for (int k = 0; k < entries; k++) {
                int p = chunk + 8 + k * 3;
                data[p] = (byte) (argb >> 16);
                data[p + 1] = (byte) (argb >> 8);
                data[p + 2] = (byte) argb;
            }
            fixPngCrc(data, chunk);
            return Image.createImage(data, 0, length);
        }
        Image img = Image.createImage(data, 0, length);
        int w = img.getWidth();
        int h = img.getHeight();
        int[] pixels = new int[w * h];
        img.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] >>> 24) != 0) {
                pixels[i] = (pixels[i] & 0xFF000000) | (argb & 0xFFFFFF);
            }
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    /**
     * Offset of the first chunk of the given type (e.g. 0x504C5445, "PLTE") before IDAT, or -1.
     * A chunk is a 4-byte big-endian length, the type, the data and a CRC, after the 8-byte
     * signature.
     */
    private static int findPngChunk(byte[] data, int length, int type) {
        int pos = 8;
        while (pos + 8 <= length) {
            int size = readIntBE(data, pos);
            int t = readIntBE(data, pos + 4);
            if (size < 0 || pos + 12 + size > length) {
                return -1;
            }
            if (t == type) {
                return pos;
            }
            // The palette comes before the image data, so the search ends there.
            if (t == 0x49444154) {
                return -1;
            }
            pos += 12 + size;
        }
        return -1;
    }

    /** Rewrites the CRC-32 of the chunk at pos (over its type and data). */
    private static void fixPngCrc(byte[] data, int pos) {
        int size = readIntBE(data, pos);
        int crc = 0xFFFFFFFF;
        for (int i = pos + 4; i < pos + 8 + size; i++) {
            crc ^= data[i] & 0xFF;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xEDB88320 : crc >>> 1;
            }
        }
        writeIntBE(data, pos + 8 + size, ~crc);
    }
}
