import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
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
    private static byte[] buffer;
    private static int flashPhase;
    private static int[][] animTable;
    private static int[][] gridTable;
    private static int[][][] frameTable;
    private static byte[] actionFlags2;
    private static int[] actionTable;
    public static int mode;
    private static int maxTime, framesPerSecond, elapsedTicks;
    static int[][][] units;
    private static int ballX, ballY;
    private static boolean active;
    public static int difficulty2;
    private static int targetX, targetY;
    private static int cameraZ, leftHeight;
    private static int curve;
    private static int aggression;
    private static int[] cameraPos;
    public static int[][] scores;
    private static int[] aimPosX, aimPosY, aimVelocity;
    private static int[] outX, bufferA, bufferB;
    private static int[] activeState;
    private static int[] cameraPos2;
    private static int counterA, awayChances, activeTeam;
    private static int[] boardCells;
    private static int[][] formationTable;
    private static int[] dirTable, dirTableAlt;
    private static int historyHead, historyTail;
    private static int frameDelay;
    private static int lastIndex;
    private static int cooldown;
    public static int gameMode, difficulty3;
    public static int lastX, lastY;
    private static int phase;
    public static int bonus;
    private static int savedSpeedX, savedSpeedY, savedSpeedZ;
    private static int[] sinTable;
    private static int slotCount, carSlot, timer;
    private static int[] leaderCar;
    private static int[] fieldSprites;
    private static int[] closeRival;
    private static int[] escortUnits;
    private static int[] activeShooter;
    private static int[] goalkeeper;
    private static int[] focusSprite;
    private static int[][] zoneRects;
    private static int[][] orderLists;
    private static int[] distanceTable;
    private static int cameraX, cameraY;
    private static int[] ballState;
    private static int[] aiState;
    private static int[] ballActor;
    private static int offsetX, lastSeenAngle, activeSide;
    private static int[] currentRoute;
    private static int kickType;
    private static int overtakeSpeed;
    private static int[] laneLimits;
    private static byte[][][] cellLists;
    private static boolean hasSpecial;
    private static boolean highNitroLatch, ballHeld;
    private static boolean ballLost, goalScored, foulTriggered, halfTimeFlag;
    private static boolean passPending, keepLead, keepClose, ballInZone;
    private static int difficulty;
    private static boolean cornerPending;
    private static boolean autoSwitchEnabled, leftHeld2, moveRightRequested, moveUpRequested;
    private static boolean downHeld, cameraLocked;
    private static boolean[][] flags;
    private static int[][] coordMatrix;
    private static int[][][] savedPos;
    private static int[][][] laneBounds, rangeBounds;
    private static int[][] clampedBounds;
    private static int[][] grid5x6;
    private static int[][] laneBounds2;
    private static boolean[][] flags2;
    private static int[] indexCounters;
    private static int cardCount, delayA, delayB, distance, tackleCooldown;
    private static byte[] scriptData;
    public static int levelIndex;
    private static int scriptDelay, scriptPos, scriptArgA, scriptArgB, scriptArgC, scriptArgD, scriptSide;
    private static int menuState;
    private static char[] charBuffer;
    private static int messageSubState, stateTimer;
    private static int scriptRow;
    private static boolean needsRedraw, muted, introShown;
    private static int[] actorFlags;
    private static int[] lastTrack;
    private static int flagBits, frame, facing;
    private static Image backgroundImage, arrowImage;
    /**
     * This and the other static final arrays declared without a value (logoHeights, menuLabels,
     * moveTable, cornerA to cornerC, fieldMarkers, shadeTable) must each be assigned exactly once
     * in a static initializer, or the class will not compile.
     */
    private static final int[] directions;
    private static final int[] logoHeights;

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
    public static boolean vibrationEnabled;
    public static char[][] labelChars;
    public static char[][] playerNames;
    public static char[][][] glyphTable;
    public static byte[][] tileIndex;
    public static byte[] dataBuffer;
    public static byte[] slotOrder;
    private static int[][] kitColors;
    static int[] indexTable;
    static boolean dirty;
    private static Image progressBar;
    public static int hitCountA;
    public static int hitCountB;
    private static String[] levelNames;
    private static int errorCode;
    public static int bonusTicks;
    private static byte[][] fontData;
    private static byte[] fontWidths;
    private static boolean[] itemFlags;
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
    private static int[][][] aiScores;
    private static int[][] aiTimers;
    private static int hoverIndex;
    private static int activeIndex;
    private static char[] hudText;
    private static Image imgStadium;
    private static byte[] advanceTable;
    private static short[] coordBuffer;
    private static byte[] animStates;
    private static char[] charBuffer2;
    private static byte[] spriteFrames;
    private static int offsetLeft, offsetRight;
    private static Image cardSheet;
    private static byte[] cardMetrics;
    private static Image hudImage;
    private static byte[] hudRegions;
    private static int choice;
    private static int lastMove;
    private static Image badgeImage;
    static int[][] buttonPositions;
    private static int cardOffset;
    private static int gaugeScale;
    static int boardLeft;
    static int boardTop;
    static int boardWidth;
    static int boardHeight;
    private static char[] footerText;
    private static int[] cameraShake;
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
    private static int fadeLevel;
    private static boolean colorEnabled;
    private static Image pitchImage;
    private static byte[] pitchBytes;
    private static Image crowdImage;
    private static byte[] crowdBytes;
    private static Image arrowImage2;
    private static byte[] arrowRegions;
    private static byte arrowFrame;
    private static int cameraX2, cameraY2;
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
    private static int[][] animFrames;
    private static int[][] animSequence;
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
    private static Image ballImage2;
    private static int lastCamX, lastCamY;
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
    private static Image[] ballFrames;
    private static boolean altButtonSet;
    private static int cardSet, cardIndex;
    private static short[] altRecordBuffer;
    private static int segmentEnd, altRecordIndex;
    private static byte altRecordCount;
    private static byte[] scratchBytes;
    private static int[] scratchInts;
    private static int sceneId, sceneNext, fadeStep, fadeLevel2, fadeMax;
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
}
