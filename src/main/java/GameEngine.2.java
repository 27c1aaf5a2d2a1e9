import com.nokia.mid.ui.FullCanvas;

public final class GameEngine extends FullCanvas
        implements GameConfig, Runnable {
    private static int[][][] frameData;
    public static int lives;
    private static boolean redrawAll;
    private static int[] rowOffsets;
    private static int[][] tileGrid;
    private static int scrollOffset;
    private static boolean[][] cellFlags;
    private static int[][] cellValues;
    private static int frameCounter;
    public static int gameSpeed;
    private static int tickCount;
    private static int animTick;
    private static boolean showHud;
    private static boolean hudChanged;
    private static int selectedItem;
    private static final int[] directionOrder;
    private static final int[] emptyOffsets;
    private static boolean keyUpHeld;
    private static boolean keyDownHeld;
    private static boolean keyFireHeld;
    public static boolean paused;
    public static char[][] textLines;
    public static byte[][] levelSequences;
    public static byte[] itemOrder;
    public static byte[] startLevels;
    private static int[][] objectPositions;
    static boolean loadingShown;
    private static String[] loadingTexts;
    public static int languageIndex;
    private static byte[][] sharedByteTables;
    private static byte[] sharedBytes;
    private static boolean[] unlockedFlags;
    private static boolean menuActive;
    public static final String[] localizedNames;
    private static final int[] spawnX;
    private static int[] spawnY;
    private static int[] spawnType;
    private static int[] spawnTime;
    private static char[] inputChars;
    static int[][] hitBoxes;
    private static int zoomLevel;
    private static int panelOffset;
    static int boxWidth;
    static int boxHeight;
    static int boxMaxX;
    static int boxMaxY;
    private static byte gameState;
    private static int cameraX;
    private static int cameraY;
    private static final int[] startMarker;
    private static final int[] goalMarker;
    private static final int[] bonusMarker;
    private static int[][] enemyTable;
    private static int[][] itemTable;
    private static int[][] platformTable;
    private static int[][] triggerTable;
    private static int[][] doorTable;
    private static int[][] ladderTable;
    private static int[] enemyXs;
    private static int[] enemyYs;
    private static int[][] pathTable;
    private static int[][] waveTable;
    private static int[][] bonusTable;
    private static int[] paletteColors;
    private static int[][] effectTable;
    private static int[][] animTable;
    private static int[] backgroundColors;
    private static int[] colorTable;
    private static final int[][] rectTables;
    private static final int[][] pointTables;
    private static int frameDelay;
    private static boolean soundPlaying;
    private static boolean vibrating;
    private static int lastKeyCode;
    private static int pendingKeyCode;
    private static int scoreValue;
    private static int bonusValue;
    private static int timeValue;
    private static int levelValue;
    private static int stageValue;
    private static byte[] saveData;
    static String[] decodedStrings;
    private static byte[] encodedStrings;
    private static int decodeOffset;

    static {
        decodedStrings = new String[20];
        decodeOffset = 0;
        lives = 3;
        redrawAll = true;
        tileGrid = new int[][]{};
        scrollOffset = 0;
        cellFlags = new boolean[][]{{false, false, false}, {false, false, false}};
        cellValues = new int[][]{{0, 0, 0}, {0, 0, 0}};
        frameCounter = 0;
        gameSpeed = 1;
        tickCount = 0;
        animTick = 0;
        showHud = true;
        hudChanged = false;
        selectedItem = 0;
        directionOrder = new int[]{0, 1, 2, 3};
        emptyOffsets = new int[]{};
        keyUpHeld = false;
        keyDownHeld = false;
        keyFireHeld = false;
        paused = false;
        textLines = new char[][]{};
        levelSequences = new byte[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}};
        itemOrder = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
        startLevels = new byte[]{2, 3, 4};
        objectPositions = new int[][]{};
        loadingShown = false;
        loadingTexts = new String[]{"Loading", "Chargement", "", "Caricamento", "Cargando"};
        languageIndex = -1;
        sharedByteTables = GameData.byteTables;
        sharedBytes = GameData.bytes;
        unlockedFlags = new boolean[]{false, false, false, false, false, false};
        menuActive = false;
        localizedNames = new String[]{"", "", "", "", ""};
        spawnX = new int[]{};
        spawnY = new int[]{};
        spawnType = new int[]{};
        spawnTime = new int[]{};
        inputChars = new char[]{};
        hitBoxes = new int[][]{};
        zoomLevel = 1;
        panelOffset = 66;
        boxWidth = 65;
        boxHeight = 32;
        // keep the box inside the 176x208 screen with a 2 pixel margin
        boxMaxX = 176 - boxWidth - 2;
        boxMaxY = 208 - boxHeight - 2;
        int[][] emptyRows = {};
        gameState = 0;
        cameraX = 0;
        cameraY = 0;
        startMarker = new int[]{48, 319};
        goalMarker = new int[]{1197, 32};
        bonusMarker = new int[]{814, 510};
        int[][] emptyCols = {};
        int[][] emptyCells = {};
        int[][] emptyLinks = {};
        int[][] emptySlots = {};
        enemyTable = new int[][]{};
        itemTable = new int[][]{};
        platformTable = new int[][]{};
        triggerTable = new int[][]{};
        doorTable = new int[][]{};
        ladderTable = new int[][]{};
        enemyXs = new int[]{};
        enemyYs = new int[]{};
        pathTable = new int[][]{};
        waveTable = new int[][]{};
        bonusTable = new int[][]{};
        paletteColors = GameData.paletteColors;
        effectTable = new int[][]{};
        animTable = new int[][]{};
        backgroundColors = new int[]{12175772, 13229987};
        colorTable = GameData.colorTable;
        rectTables = GameData.rectTables;
        pointTables = GameData.pointTables;
        frameDelay = 25;
        soundPlaying = false;
        vibrating = false;
        lastKeyCode = -1;
        pendingKeyCode = -1;
        scoreValue = 0;
        bonusValue = 0;
        timeValue = 0;
        levelValue = 0;
        stageValue = 0;
        saveData = new byte[]{};
        // encoded string data, decoded into decodedStrings on demand
        encodedStrings = new byte[]{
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
}
