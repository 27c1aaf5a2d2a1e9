import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Most methods return at once unless a stored value equals hashString of one of lookupKeys minus
 * hashSalt, so a mismatch turns them into no-ops.
 */
public final class GameEngine extends FullCanvas implements GameConfig, Runnable {
    public static char[][] playerNames;
    private static int[][] kitColors;
    private static int flashPhase;
    public static int bonusTicks;
    private static int[][][] frameTable;
    private static int maxTime;
    static int[][][] units;
    private static int[] cameraPos;
    public static int[][] scores;
    private static int[] cameraPos2;
    private static byte animFrame;
    private static int activeTeam;
    private static int[][] formationTable;
    public static int gameMode;
    private static int phase;
    private static int[] leaderCar;
    private static int[] fieldSprites;
    private static int[] closeRival;
    private static int[] escortUnits;
    private static int[] animColorsA;
    private static int[] animColorsB;
    private static int[] palette;
    public static int paletteIndexA;
    public static int paletteIndexB;
    private static Image backgroundImage;
    private static int actionFlags;
    private static int gameState;
    public static boolean vibrationEnabled;
    public static char[][] labelChars;
    static int boardLeft;
    static int boardTop;
    static int boardWidth;
    static int boardHeight;
    private static char[] menuLabelB;
    private static char[] footerText;
    private static int[] cameraShake;
    static String[] lookupKeys;
    static long hashSalt;
    private int bufferSize;
    public static FIFA2008 game;
    private static int checksumF = -779149751;
    static long checkF = 440077889;
    private static int eventGuard = -1938690742;
    private static long checkTimer = -108681091;
    private static int checkE = -1867857405;
    private static long checkB2 = -1814324598;
    private static int checkB = -1867857405;
    private static long checkC = -1256792633;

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
            int fct = state[1];
            int fc3 = state[2];
            int fc5 = state[4];
            // Columns 1, 2 and 4 are written again from state and column 6 is replaced by the unit
            // index, but only when this second check matches.
            if (checkTimer == hashString(lookupKeys[13]) - hashSalt) {
                scores[unit][1] = fct;
                scores[unit][2] = fc3;
                scores[unit][4] = fc5;
                scores[unit][6] = unit;
                if (!MenuScreen.tournamentMode) {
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
                    resetCar(units[unit][0], unit, 0);
                    units[unit][0][13] = 0;
                    int k = 1;
                    for (int f = 1; f < formationTable[scores[unit][1]][0] + 1; f++) {
                        for (int c = 0; c < formationTable[scores[unit][1]][f]; c++) {
                            resetCar(units[unit][k], unit, f);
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
        MenuScreen.selectionSlots = new int[3];
        MenuScreen.teamNames = new String[3][2];
        String MG_Impl = ((MIDlet) game).getAppProperty("MG_Impl");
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
                ((MIDlet) game).getAppProperty("MoreGames_WAP_URI");
            }
        }
        if (impl.equals("off")) {
            // An audioMode of -1 means there is nothing to offer. It is also set when no listed
            // product matches.
            MenuScreen.audioMode = -1;
            return;
        }
        String products = ((MIDlet) game).getAppProperty("MG_PRODUCTS");
        if (products == null || products.trim().equals("")) {
            MenuScreen.audioMode = -1;
            return;
        }
        int n = 0;
        {
            String productList = products.trim();
            int next = 0;
            int r = 0;
            while (next >= 0) {
                int comma = productList.indexOf(',', next);
                String prodName;
                // Names are lower-cased before the compare, so resourceNames entries must be lower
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
                    if (prodName.equals(MenuScreen.resourceNames[m])) {
                        MenuScreen.selectionSlots[n] = m;
                        {
                            String buyUri = ((MIDlet) game).getAppProperty("MG_BUYURI_" + prodName.toUpperCase());
                            if (buyUri == null || buyUri.trim().equals("")) {
                                MenuScreen.teamNames[m][0] = null;
                            } else {
                                MenuScreen.teamNames[m][0] = buyUri.trim();
                            }
                        }
                        {
                            String catUri = ((MIDlet) game).getAppProperty("MG_CATURI_" + prodName.toUpperCase());
                            if (catUri == null || catUri.trim().equals("")) {
                                MenuScreen.teamNames[m][1] = null;
                            } else {
                                MenuScreen.teamNames[m][1] = catUri.trim();
                            }
                        }
                        n++;
                    }
                }
                // Slots after the last match are reset to -1 on every pass, so only the first n
                // slots hold product indexes.
                for (int m = n; m < 3; m++) {
                    MenuScreen.selectionSlots[m] = -1;
                }
            }
        }
        MenuScreen.skillLevel = (byte) n;
        if (n == 0) {
            MenuScreen.audioMode = -1;
        } else if (impl.equals("wap")) {
            MenuScreen.audioMode = 1;
        } else if (impl.equals("static")) {
            // static drops every buy and catalogue URI. wapstatic keeps them but shares audioMode
            // 0 with static.
            for (int m = 0; m < 3; m++) {
                MenuScreen.teamNames[m][0] = null;
                MenuScreen.teamNames[m][1] = null;
            }
            MenuScreen.audioMode = 0;
        } else {
            MenuScreen.audioMode = 0;
        }
    }

    public static int matchLocale(String[] locales, int index) {
        if (checkF != hashString(lookupKeys[17]) - hashSalt)
            return 0;
        String locale = ((MIDlet) game).getAppProperty("Force-Locale");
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
            MenuScreen.enterMenu(2, i, bonusTicks, false);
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
        for (int S = 0; S < 2; ++S) {
            for (int k = 0; k < 11; ++k) {
                // In gameMode 2 only unit 0 of side 1 is drawn.
                if (gameMode != 2 || S != 1 || k <= 0) {
                    if (units[S][k][51] == 2 && units[S][k][25] != 80)
                        continue;
                    int x, y;
                    // positions are mirrored unless the side and the phase agree
                    if ((phase == 2 || phase == 4) && vibrationEnabled
                            || phase != 2 && phase != 4 && !vibrationEnabled) {
                        x = units[S][k][0];
                        y = units[S][k][1];
                    } else {
                        // Fixed-point with 16 fraction bits: 6291456 is 96 << 16 and 10485760 is
                        // 160 << 16, matching the divisors below.
                        x = 6291456 - units[S][k][0];
                        y = 10485760 - units[S][k][1];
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
                    if (scores[S][0] == 1) {
                        if (units[S][k] == leaderCar
                                || (actionFlags == 8192 || actionFlags == 524288) && k == 0)
                            g.setColor(252, 232, 0);
                        else if (units[S][k] == fieldSprites || units[S][k] == escortUnits)
                            g.setColor(animColorsA[animFrame]);
                        else if (units[S][k] == closeRival)
                            g.setColor(animColorsB[animFrame]);
                        else if (!vibrationEnabled)
                            g.setColor(palette[paletteIndexA]);
                        else
                            g.setColor(palette[paletteIndexB]);
                    } else if (vibrationEnabled)
                        g.setColor(palette[paletteIndexA]);
                    else
                        g.setColor(palette[paletteIndexB]);
                    if (ym >= boardHeight)
                        g.fillRect(xm + 1, ym + 1, 2, 2);
                }
            }
        }
        // When actionFlags is 64, cameraPos2 is drawn last, as a white square with a black centre.
        if (actionFlags == 64) {
            g.setColor(16777215);
            int x, y;
            if ((phase == 2 || phase == 4) && vibrationEnabled
                    || phase != 2 && phase != 4 && !vibrationEnabled) {
                x = cameraPos2[0];
                y = cameraPos2[1];
            } else {
                x = 6291456 - cameraPos2[0];
                y = 10485760 - cameraPos2[1];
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
        if (vibrationEnabled)
            k = 1;
        MenuScreen.messageBuffers[0][0] = 2;
        MenuScreen.messageBuffers[0][1] = 3;
        MenuScreen.messageBuffers[0][2] = 0;
        MenuScreen.messageBuffers[0][3] = (byte) labelChars[k][0];
        MenuScreen.messageBuffers[0][4] = (byte) labelChars[k][1];
        MenuScreen.messageBuffers[0][5] = (byte) labelChars[k][2];
        MenuScreen.messageBuffers[0][6] = 3;
        MenuScreen.messageBuffers[0][7] = 0;
        MenuScreen.messageBuffers[0][8] = (byte) labelChars[1 - k][0];
        MenuScreen.messageBuffers[0][9] = (byte) labelChars[1 - k][1];
        MenuScreen.messageBuffers[0][10] = (byte) labelChars[1 - k][2];
        // Percentage split of column 9. With 30 and 70 it gives 30 and 70. When side k has 0 the
        // split is 0 and 100, even if both sides have 0.
        if (scores[k][9] > 0)
            MenuScreen.variables[100] = scores[k][9] * 100 / (scores[k][9] + scores[1 - k][9]);
        else
            MenuScreen.variables[100] = 0;
        MenuScreen.variables[101] = 100 - MenuScreen.variables[100];
        MenuScreen.variables[102] = scores[k][8];
        MenuScreen.variables[103] = scores[1 - k][8];
        MenuScreen.variables[104] = scores[k][10];
        MenuScreen.variables[105] = scores[1 - k][10];
        MenuScreen.variables[106] = scores[k][11];
        MenuScreen.variables[107] = scores[1 - k][11];
        MenuScreen.variables[108] = scores[k][12];
        MenuScreen.variables[109] = scores[1 - k][12];
    }

    private static void buildTextPacket() {
        if (checkE != hashString(lookupKeys[14]) - hashSalt)
            return;
        int index = 0;
        // Packet layout: 2, then for each side a length byte, a 0 and that many name chars cut to
        // bytes. Names must end in a 0 char, or the scan runs off the array.
        MenuScreen.messageBuffers[0][index++] = 2;
        for (int k = 0; k < 2; k++) {
            int S = k;
            if (vibrationEnabled)
                S = 1 - k;
            int c = 0;
            for (c = 0; playerNames[S][c] != 0; c++) {
            }
            MenuScreen.messageBuffers[0][index] = (byte) c;
            MenuScreen.messageBuffers[0][index + 1] = 0;
            index += 2;
            for (int m = 0; m < c; m++) {
                MenuScreen.messageBuffers[0][index + m] = (byte) playerNames[S][m];
            }
            index += c;
        }
        int n = MenuScreen.expandText(MenuScreen.textBuffer, 0, 12, 0);
        menuLabelB = new char[n];
        System.arraycopy(MenuScreen.textBuffer, 0, menuLabelB, 0, n);
        // This must come after the first expandText, because it overwrites messageBuffers[0] that
        // held the names.
        fillStatsPacket();
        n = MenuScreen.expandText(MenuScreen.textBuffer, 0, 9, 0);
        footerText = new char[n];
        System.arraycopy(MenuScreen.textBuffer, 0, footerText, 0, n);
    }

    private static void drawMenuItem(Graphics g, char[] txt, int f1, int f2, boolean f3, int f4) {
        if (eventGuard != hashString(lookupKeys[8]) - hashSalt)
            return;
        // Nothing is drawn in game states 7 and 13.
        if (gameState == 7 || gameState == 13)
            return;
        int n = 0;
        while (n < txt.length && txt[n] != 0) {
            ++n;
        }
        int w = MenuScreen.measureText(1, txt, 0, n);
        int posy = f1;
        g.setClip(0, 0, 176, 208);
        g.setColor(12303291);
        g.fillRect(0, posy, 176, MenuScreen.lineHeight(1) - 1);
        g.setColor(0);
        g.fillRect(0, posy + 1, 176, MenuScreen.lineHeight(1) - 3);
        f1--;
        g.setClip(0, 0, 176, 208);
        // Ticker: a second copy follows the first at width + 44, so the text wraps round. The
        // offset drops by 3 per call and resets to 41 once the text has fully left the left edge.
        if (cameraShake[f4] + w < 176) {
            MenuScreen.drawTextAt(g, cameraShake[f4] + w + 44, f1, 1, txt, 0, n, 0, 4);
        }
        if (cameraShake[f4] + w < 0) {
            cameraShake[f4] = 41;
        } else {
            MenuScreen.drawTextAt(g, cameraShake[f4], f1, 1, txt, 0, n, 0, 4);
        }
        cameraShake[f4] -= 3;
    }

}
