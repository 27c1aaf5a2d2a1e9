import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas holding the match and summary state in static fields; every method here exits early
 * unless a stored constant matches a hash of one of the lookupKeys less hashSalt.
 */
public final class GameEngine extends FullCanvas implements GameConfig, Runnable {

    private static int[][][] layoutData;
    private static int frameCount;
    private static int frameDelay;
    static int[][][] worldQuad;
    private static int[] valueCache;
    public static int[][] deckCount;            // [0]=player, [1]=cpu
    private static int[] scoreList;
    public static int gameMode;
    public static int waityAndQuestions;
    public static int botVal2;
    public static int botVal1;
    private static int matchStage;
    public static int green;
    private static int[] animOffsets;
    private static boolean[][] topCardY;
    private static int recentBalance;
    public static boolean enabled;
    public static char[][] playerNames;
    public static char[][][] history;
    public static byte[][] atlasDefs;
    private static final int[] moveTable;
    private static int flashTimer;
    private static int[][][] moveAnim;
    private static int[][] delayTimer;
    private static int summaryPage;
    private static int activeIndex;
    private static char[] msgBuf;
    private static Image cardSheetTiles;
    private static byte[] cardSide;
    private static int phase;
    private static int botCard2;
    private static Image hintImage;
    private static int selectedSprite;
    private static boolean hideHud;
    private static int anim;
    private static int pendingCard;
    private static int animTick;
    private static int card;
    private static int animStep;
    private static int duration;
    private static int expectedMargin;
    static String[] lookupKeys;
    static long hashSalt;
    private static int arrowAnimHash = -1757983097;
    private static long checkC = -1256792633;
    private static long checkTimer = -108681091;
    private static int checkKey = 466651347;
    private static int checksumF = -779149751;

    /**
     * Shows or hides the message for the given event and picks which line of it to use.
     */
    public static void setMenuChoice(boolean show, int phase) {
        // Exits with no change unless arrowAnimHash equals hashString(lookupKeys[0]) minus
        // hashSalt.
        if (arrowAnimHash != hashString(lookupKeys[0]) - hashSalt) return;
        int diff = deckCount[0][8] - deckCount[1][8];
        int lo = -1, hi = -1;
        duration = 60;
        GameEngine.phase = phase;
        animStep = 34;
        // Modes 2 to 5 keep the HUD visible and choose no line, but duration, phase and animStep
        // have already been set.
        if (gameMode == 5 || gameMode == 4 || gameMode == 2 || gameMode == 3) { hideHud = false; return; }
        hideHud = show;
        if (!show) { anim = 0; animTick = 0; pendingCard = 0; card = -1; }
        if (!show) return;
        // reset message state
        anim = 0; animTick = 0; pendingCard = 0; card = -1;
        if (phase < 0) return;
        switch (phase) {
            // The 15 test uses the signed gap and the others use the absolute one, so a gap of -20
            // falls through to lo = 3.
            case 0: animStep = 33; if (waityAndQuestions == 2) { lo = 7; hi = 1; break; } if (waityAndQuestions == 1) { final int gap = botVal1 - botVal2; int absGap = gap; if (gap < 0) absGap = -absGap; if (gap >= 15) { lo = 0; hi = 1; break; } if (absGap < 3) { lo = 1; hi = 1; break; } if (absGap >= 3 && absGap < 8) { lo = 2; hi = 1; break; } lo = 3; hi = 1; break; } lo = 5; hi = 1; break;
            // When diff is 2 or more the text is built directly with diff in textVars[100], lo
            // stays -1 and card stays -1; the byte cast wraps diffs above 127.
            case 1: animStep = 30; if (matchStage == 1) { animStep = 32; botCard2 = diff; if (diff >= 2) { ExtCanvas.textVars[100] = (byte) diff; final char[] text = ExtCanvas.comboBuf; final int step = animStep; GameUtils.nextRandom(); int len; msgBuf = new char[len = ExtCanvas.expandText(text, 0, step, 0)]; System.arraycopy(ExtCanvas.comboBuf, 0, msgBuf, 0, len); break; } if (diff == 1) { lo = 1; hi = 1; break; } if (diff == 0) { if (deckCount[0][8] < 2) { lo = 2; hi = 1; break; } lo = 3; hi = 1; break; } animStep = 29; lo = 0; hi = 1; break; } if (matchStage == 2) { if (diff == 0 && green != 0) { switch (green) { case 1: lo = 6; hi = 1; break; case 2: lo = 8; hi = 1; break; case 3: lo = 7; hi = 1; break; default: break; } break; } if (diff < 0) { if (botCard2 > 0) { lo = 4; hi = 1; break; } lo = 5; hi = 1; break; } if (diff == 0) { if (botCard2 > 0) { lo = 4; hi = 1; break; } if (deckCount[0][8] >= 2) { lo = 3; hi = 1; break; } lo = 2; hi = 1; break; } if (diff >= 2) { lo = 0; hi = 1; break; } lo = 1; hi = 1; break; } if (matchStage == 3) { lo = 9; hi = 1; break; } if (matchStage == 4) { if (deckCount[0][8] == deckCount[1][8] && green == 3) { lo = 10; hi = 1; break; } lo = 11; hi = 1; break; } if (matchStage == 5) { lo = 12; hi = 1; }
            break;
            case 2: animStep = 34; lo = 2; hi = 1; break;
            case 3: animStep = 34; lo = 0; hi = 1; break;
            case 4: animStep = 29; break;
            case 5: {
                // both player names as text arguments
                ExtCanvas.argBuffer[0][0] = 2;
                // Each argument is written as a length byte, a zero byte, then one byte per char,
                // after a leading count of 2.
                int i = 1;
                for (int p = 0; p < 2; p++) {
                    int len;
                    // Names must end in '\0'; otherwise the scan runs off the array.
                    for (len = 0; playerNames[p][len] != '\0'; len++) {}
                    ExtCanvas.argBuffer[0][i] = (byte) len;
                    ExtCanvas.argBuffer[0][i + 1] = 0;
                    i += 2;
                    for (int k = 0; k < len; k++) ExtCanvas.argBuffer[0][i++] = (byte) playerNames[p][k];
                }
                int total;
                msgBuf = new char[total = ExtCanvas.expandText(ExtCanvas.comboBuf, 0, 28, 4)];
                System.arraycopy(ExtCanvas.comboBuf, 0, msgBuf, 0, total);
                break; }
            // expectedMargin is clamped to -3..3 and shifted to 0..6, then mirrored when the real
            // margin falls short, e.g. margin 5 gives 6 but becomes 0 if short, reading
            // moveTable[0] and [1].
            case 6: { animStep = 31; int index; if ((index = expectedMargin) < -3) index = -3; if (index > 3) index = 3; index = 3 + index; if (deckCount[0][8] - deckCount[1][8] < expectedMargin) index = 6 - index; lo = moveTable[index << 1]; hi = moveTable[(index << 1) + 1]; break; }
            case 7: animStep = 34; lo = 5; hi = 1; break;
            case 8: animStep = 34; lo = 3; hi = 1; break;
            default: break;
        }
        // With hi = 1 this is just lo, but a random draw is still used; lo = -1 leaves card at -1.
        if (lo >= 0) card = lo + (GameUtils.nextRandom() & 255) % hi;
    }

    /**
     * drawHintBar: draws the framed hint bar near the bottom of the screen and returns its top y.
     */
    private static int drawHintBar(Graphics g) {
        if (checkC != hashString(lookupKeys[7]) - hashSalt) return 0;
        // With an image height of 10 this gives 208 - 14 - 13 = 181.
        final int y = 208 - (hintImage.getHeight() + 2 + 2) - 10 - 3;
        g.setColor(0x4D99D5);
        g.fillRect(0, y, 176, hintImage.getHeight() + 4);
        g.setColor(16777215);
        g.fillRect(0, y, 176, 1);
        g.fillRect(0, y + hintImage.getHeight() + 4, 176, 1);
        GameUtils.drawImageAtOffset(g, hintImage, 0, 0, hintImage.getWidth(), hintImage.getHeight(), 0, 0, 3, y + 2, 20);
        return y;
    }

    /**
     * drawCards: draws two rows of five markers, each empty, unmarked or marked.
     */
    private static void drawCards(Graphics g) {
        if (checkTimer != hashString(lookupKeys[13]) - hashSalt) return;
        int x = 2;
        for (int col = 0; col < 5; col++) {
            // From 10 entries on, the five columns show a window that wraps over 8 slots, e.g.
            // recentBalance 12 shows slots 2 to 6.
            final int colCard = recentBalance < 10 ? col : ((recentBalance >> 1) - 4 + col) & 7;
            for (int row = 0; row < 2; row++) {
                // State 0 draws empty, 1 unmarked and 2 marked, picking frame state * 4.
                int state = (col * 2 + row < recentBalance) && !(recentBalance >= 10 && col == 4 && !((recentBalance & 1) != 0 && row != 1)) ? (!topCardY[row][colCard] ? 1 : 2) : 0;
                g.setClip(0, 0, 176, 208);
                GameUtils.drawSpriteFrame(g, cardSheetTiles, cardSide, state * 4, 4, x + row * cardSide[0] * 5, selectedSprite);
            }
            // Adjacent columns overlap by one pixel.
            x += cardSide[0] - 1;
        }
    }

    /**
     * layoutSlots: counts the entries of each group and computes their x/y positions.
     */
    private static void layoutSlots(int g) {
        if (checkKey != hashString(lookupKeys[16]) - hashSalt) return;
        int p = 0, s = 0;
        for (int i = 0; i < 11; i++) {
            // The group index moves on when field 43 differs from it, so entries are taken as
            // sorted by that field with steps of one.
            if (worldQuad[g][i][43] != p) p++;
            moveAnim[g][s][2] = atlasDefs[g][worldQuad[g][i][13]];
            s++;
            // Counts are added to whatever delayTimer already holds.
            delayTimer[g][p]++;
        }
        // p now holds the number of groups.
        p++;
        int c = 0, y = 51;
        for (int i = 0; i < p; i++) {
            // Starts a row centred near x = 88 with spacing 46 or 28; a narrow row of 4 gives 88 -
            // 56 + 2 = 34, one of 3 gives 88 - 28 - 11 = 49.
            int base = ((p == 5) && (i == 3) && (delayTimer[g][i] > delayTimer[g][4])) || ((i == 4) && (delayTimer[g][i] > delayTimer[g][3])) || ((p == 5) && (i == 2) && (delayTimer[g][3] == 3)) ? 88 - (delayTimer[g][i] >> 1) * 46 - (((delayTimer[g][i] & 1) * 23) >> 1) + (((1 - (delayTimer[g][i] & 1)) * 23) >> 1) : 88 - (delayTimer[g][i] >> 1) * 28 - (((delayTimer[g][i] & 1) * 23) >> 1) + (((1 - (delayTimer[g][i] & 1)) * 23) >> 3);
            for (int t = 0; t < delayTimer[g][i]; t++) {
                // With five groups and three entries, group 4 is pushed down 4 and the second
                // entry of group 3 is raised 9, then restored below.
                if ((p == 5) && (delayTimer[g][i] == 3) && (((i == 3) && (t == 1)) || (i == 4))) {
                    if (i == 4) y += 4; else y -= 9;
                }
                moveAnim[g][c][0] = base;
                moveAnim[g][c][1] = y;
                c++;
                if ((p == 5) && (i == 3) && (delayTimer[g][i] == 3) && (t == 1)) {
                    y = y + 9;
                }
                if (((p == 5) && (i == 3) && (delayTimer[g][i] > delayTimer[g][4])) || ((i == 4) && (delayTimer[g][i] > delayTimer[g][3])) || ((p == 5) && (i == 2) && (delayTimer[g][3] == 3))) {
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
     * advanceRound: steps through the summary lines of both sides and builds the text of the current one.
     */
    private static void advanceRound() {
        if (checksumF != hashString(lookupKeys[18]) - hashSalt) return;
        int state;
        if (checkC != hashString(lookupKeys[7]) - hashSalt) {
            state = 0;
        } else {
            if (activeIndex == -1) {
                // Index 7 marks the gap between pages; indices 0 to 3 are the groups shown.
                activeIndex = 7;
                summaryPage = 0;
            } else {
                if (activeIndex == 7) {
                    activeIndex = -1;
                }
                if (++activeIndex > 3) {
                    activeIndex = 7;
                    summaryPage++;
                    setMenuChoice(false, -1);
                    // Page 0 is the first side, page 1 the second; past that the summary ends.
                    if (summaryPage > 1) {
                        endSummary();
                    }
                }
                if (summaryPage < 2 && activeIndex != 7) {
                    int side = summaryPage;
                    int group = activeIndex;
                    if (checkC == hashString(lookupKeys[7]) - hashSalt) {
                        int nameLen = 0;
                        int slot = 0;
                        int entry = 0;
                        char[] line = new char[200];
                        int lineLen = 0;
                        for (; playerNames[side][nameLen] != '\0'; nameLen++) {}
                        ExtCanvas.argBuffer[0][0] = 2;
                        int pos = 1;
                        ExtCanvas.argBuffer[0][1] = (byte) nameLen;
                        ExtCanvas.argBuffer[0][2] = 0;
                        pos += 2;
                        for (int k = 0; k < nameLen; k++) {
                            ExtCanvas.argBuffer[0][pos++] = (byte) playerNames[side][k];
                        }
                        for (; slot < group; slot++) {
                            entry += delayTimer[side][slot];
                        }
                        // group 3 also takes in the entries of group 4
                        for (int k = 0; k < delayTimer[side][group] || group == 3 && k < delayTimer[side][group] + delayTimer[side][group + 1]; k++) {
                            char[] word = history[side][moveAnim[side][entry][2] * 3];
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
                        ExtCanvas.argBuffer[0][pos] = (byte) lineLen;
                        ExtCanvas.argBuffer[0][pos + 1] = 0;
                        pos += 2;
                        for (int k = 0; k < lineLen; k++) {
                            ExtCanvas.argBuffer[0][pos++] = (byte) line[k];
                        }
                        int len;
                        msgBuf = new char[len = ExtCanvas.expandText(ExtCanvas.comboBuf, 0, 28, group)];
                        System.arraycopy(ExtCanvas.comboBuf, 0, msgBuf, 0, len);
                    }
                }
            }
            // The page sits above the low three bits, which hold the index.
            state = summaryPage << 3 | activeIndex;
        }
        int packed = state;
        if ((state & 7) != 7) { setMenuChoice(true, 10); return; }
        setMenuChoice(false, 10);
        // These values equal 48, 60, 100 and 80 shifted left by 16.
        animOffsets[0] = 3145728;
        if (packed >> 3 == 0) { animOffsets[1] = 3932160; return; }
        if (packed >> 3 == 1) { animOffsets[1] = 6553600; return; }
        animOffsets[1] = 5242880;
    }

    /** resetTimer: sets the flash timer to 10. */
    private static void resetTimer() {
        if (arrowAnimHash != hashString(lookupKeys[0]) - hashSalt) return;
        flashTimer = 10;
    }

}
