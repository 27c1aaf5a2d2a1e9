import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that paints according to gameState and changes states only through setState. All its
 * state is static, so every instance shares it.
 */
public final class GameEngine extends FullCanvas implements GameConfig, Runnable {
    private static boolean initialized;
    private static int flashPhase;
    private static int[][][] tableData;
    private static int[] auxValues;
    private static int minuteDuration;
    private static int secondDuration;
    private static int clockStart;
    static int[][][] players;
    private static int clockMinute;
    private static int clockSecond;
    private static int[] scratchValues;
    public static int[][] scores;
    private static int[] stateValues;
    private static int[] camera2;
    private static int kickoffTeam;
    private static int[] cachedValues;
    private static int dst;
    public static int scoreID;
    public static int competitionType;
    private static int matchPeriod;
    public static int tieBreakRule;
    private static int restartState;
    private static int[] rowValues;
    private static int[] auxlnsB;
    private static boolean[][] penaltyTaken;
    private static int[] checkA;
    private static int en;
    public static int levelIndex;
    private static int drillScore;
    private static int drillStage;
    private static int drillStep;
    private static boolean mobile;
    private static Image image2;
    private static Image auxImgSt;
    public static boolean matchPaintSuspended;
    private static boolean goalA;
    private static boolean splashStarted;
    private static int subState;
    private static int stateTimer;
    private static int countdown;
    private static int gameState;
    public static int exitCode;
    private static boolean blackScreenDrawn;
    private static boolean clearPending;
    public static boolean fst;
    public static char[][][] msperiod;
    public static byte[][] playercode;
    static int[] indexTable;
    static boolean restorePending;
    private static Image progressBar;
    public static int hitCountA;
    public static int hitCountB;
    private static String[] levelNames;
    public static int messageId;
    private static byte[][] byteTables;
    private static char[] rightLabel;
    private static boolean stateDirty;
    private static char[] leftLabel;
    static String[] lookupKeys;
    static long hashSeed;
    private Image splashImage;
    private static int loadStage;
    static long checkState1 = -531976851;
    private static int checkB = -1867857405;
    private static int checkAnim = -1938690742;
    private static int checkD = 1610905478;
    private static long checkTimer = -108681091;
    private static int checkE = -1867857405;
    private static long checkB2 = -1814324598;
    static long checkF = 440077889;

    public final void paint(Graphics graphics) {
        if (loadStage < 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0xffffff);
            if (splashImage != null) {
                // Anchor 3 is HCENTER | VCENTER, so the splash is centred on the screen.
                graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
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
                    Graphics g2 = graphics;
                    // integrity guard: only draws when the key hash matches
                    if (checkAnim == hashString(lookupKeys[6]) - hashSeed) {
                        g2.setClip(0, 0, 176, 208);
                        g2.setColor(0);
                        g2.fillRect(0, 0, 176, 208);
                        g2.setColor(0xff0000);
                    }
                    break;
                }

                case 2: {
                    Graphics g2 = graphics;
                    if (checkE == hashString(lookupKeys[14]) - hashSeed) {
                        // The background is white except in subState 2, which fills it black.
                        g2.setGrayScale(255);
                        if (subState == 2) {
                            g2.setColor(0);
                        }
                        g2.fillRect(0, 0, 176, 208);
                        if (subState < 3 && image2 != null) {
                            int i = 104;
                            if (subState == 1 && MenuScreen.languageIndex == 1) {
                                // The logo is raised by half of auxImgSt's height, and auxImgSt is
                                // hung from the logo's bottom edge (anchor 17 is HCENTER | TOP).
                                // This keeps the pair centred on y 104.
                                i = 104 - (auxImgSt.getHeight() >> 1);
                                g2.drawImage(auxImgSt, 88, i + (image2.getHeight() >> 1), 17);
                            }
                            g2.drawImage(image2, 88, i, 3);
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
                    if (goalA) {
                        MenuScreen.drawMode = 1;
                        MenuScreen.paint(graphics);
                    }
                    break;

                case 6:
                    try {
                        if (!matchPaintSuspended) {
                            // These subState values select the three variant modes of drawMatch.
                            // Any exception during match drawing is dropped, leaving this frame
                            // partly drawn.
                            if (subState == 0x200000) {
                                drawMatch(graphics, true, 0);
                            } else if (subState == 0x400000) {
                                drawMatch(graphics, true, 1);
                            } else if (subState == 0x20000000) {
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
                    if (MenuScreen.drawMode == 1) {
                        drawMatch(graphics, false, -1);
                        MenuScreen.drawMode = 1;
                    }
                    MenuScreen.paint(graphics);
                    break;

                case 9:
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    // Records that state 9 has painted its black frame at least once.
                    blackScreenDrawn = true;
                    break;

                case 14:
                    if (clearPending) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                    }
                    prepareMenuOverlay();
                    MenuScreen.drawMode = 1;
                    drawMatch(graphics, false, -1);
                    MenuScreen.paint(graphics);
                    drawMenuItem(graphics, leftLabel, 0, 44, true, 1);
                    drawMenuItem(graphics, rightLabel, 195, 44, true, 0);
                    break;

                default:
                    break;
            }
        }
        // Any paint past the splash consumes the request, so state 14 blanks the screen on only
        // one frame. Splash paints return early and leave it pending.
        clearPending = false;
    }

    public static void setState(int i) {
        // If this check fails, nothing changes, not even gameState.
        if (checkB != hashString(lookupKeys[4]) - hashSeed) {
            return;
        }
        flashPhase = 0;
        // j keeps the previous state for the resume test in state 6.
        int j = gameState;
        gameState = i;
        switch (i) {
            case 1:
                MenuScreen.reset(false);
                return;

            case 2:
                splashStarted = true;
                image2 = ResourceLoader.loadImage("/logo0.png");
                stateTimer = (int) currentTime();
                subState = 0;
                return;

            case 3:
            case 5:
                // The hit counters are cleared before the load screen so its bar starts empty.
                // Setting countdown to 4 delays the fill as described in drawLoadingScreen.
                hitCountA = 0;
                hitCountB = 0;
                buildProgressBar();
                countdown = 4;
                goalA = false;
                return;

            case 4:
                releaseResources();
                return;

            case 6:
                releaseResources();
                // && binds tighter than ||, so the drillStage 3 / drillStep 7 test applies
                // whatever scoreID is.
                if (scoreID == 5 && drillStage == 2 || drillStage == 3 && drillStep == 7) {
                    MenuScreen.cadene[2] = 22;
                    MenuScreen.cadene[3] = levelIndex;
                    MenuScreen.setState(2);
                }
                // Full setup of the next period runs only when not returning from state 7 and
                // either MenuScreen.goal is unset or subState is 0x100000. Otherwise this is a
                // resume and only the clock is realigned.
                if (j != 7 && (!MenuScreen.goal || subState == 0x100000)) {
                    if (scoreID == 1) {
                        if (checkState1 == hashString(lookupKeys[1]) - hashSeed) {
                            matchPeriod++;
                            clockSecond = 0;
                            auxlnsB = null;
                            switch (matchPeriod) {
                                case 1:
                                    clockMinute = 0;
                                    // Addition binds tighter than &, so this is (matchPeriod + 1)
                                    // & 1. Periods 1 and 3 give 0, periods 2 and 4 give 1, and fst
                                    // swaps the two sides.
                                    kickoffTeam = matchPeriod + 1 & 1;
                                    if (fst) {
                                        kickoffTeam = 1 - kickoffTeam;
                                    }
                                    triggerEvent(0x40000000, 0);
                                    break;

                                case 2:
                                case 4:
                                    if (matchPeriod == 2) {
                                        clockMinute = 45;
                                    } else {
                                        clockMinute = 15;
                                    }
                                    kickoffTeam = matchPeriod + 1 & 1;
                                    if (fst) {
                                        kickoffTeam = 1 - kickoffTeam;
                                    }
                                    // These camera2 values are the same pair used at every kickoff
                                    // in this method.
                                    camera2[0] = 0x300000;
                                    camera2[1] = 0x500000;
                                    camera2[10] &= ~0x1060;
                                    updateOpponents(0, 1);
                                    updateOpponents(1, 1);
                                    triggerEvent(8, 0);
                                    restartState = -1;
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
                                                clockMinute = 0;
                                                kickoffTeam = matchPeriod + 1 & 1;
                                                if (fst) {
                                                    kickoffTeam = 1 - kickoffTeam;
                                                }
                                                camera2[0] = 0x300000;
                                                camera2[1] = 0x500000;
                                                camera2[10] &= ~0x1060;
                                                updateOpponents(0, 1);
                                                updateOpponents(1, 1);
                                                triggerEvent(8, 0);
                                                restartState = -1;
                                                break;

                                            case 2:
                                                camera2[0] = 0x300000;
                                                camera2[1] = 0x9e0000;
                                                scoreID = 3;
                                                // Re-enters setState(6) with scoreID 3 so the
                                                // shootout setup runs. flashPhase is reset again,
                                                // and the previous state seen there is 6, not 7.
                                                setState(6);
                                                break;

                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    exitCode = 4;
                                    messageId = -1;
                                    if (competitionType == 1) {
                                        messageId = 27;
                                    }
                                    setState(3);
                                    break;

                                case 5:
                                    camera2[0] = 0x300000;
                                    camera2[1] = 0x9e0000;
                                    scoreID = 3;
                                    setState(6);
                                    break;

                                default:
                                    break;
                            }
                        }
                    } else if (scoreID == 4) {
                        dst = 1;
                    } else if (scoreID == 3) {
                        if (checkState1 == hashString(lookupKeys[1]) - hashSeed) {
                            // Fresh shootout: both checkA entries are set to 11, en to 0, and the
                            // taken flags for 2 teams of 8 kickers are cleared.
                            checkA[0] = 11;
                            checkA[1] = 11;
                            en = 0;
                            for (int k = 0; k < 2; k++) {
                                for (int l = 0; l < 8; l++) {
                                    penaltyTaken[k][l] = false;
                                }
                            }
                            startShootout();
                        }
                    } else if (scoreID == 2) {
                        triggerEvent(1, 0);
                        triggerEvent(2, 0);
                        triggerEvent(8, 0);
                        restartState = 0;
                    } else if (scoreID == 5) {
                        drillScore = 0;
                        drillStep = 0;
                        drillStage = 0;
                        mobile = true;
                        for (int i1 = 0; i1 < 2; i1++) {
                            for (int j1 = 0; j1 < 11; j1++) {
                                for (int k1 = 0; k1 < 6; k1++) {
                                    // Only the first six slots of each of the 22 players are
                                    // zeroed; all other slots keep their values.
                                    players[i1][j1][k1] = 0;
                                }
                            }
                        }
                    }
                } else {
                    // resuming: shift the clock start so the elapsed match time is kept
                    MenuScreen.goal = false;
                    // For example, minute 12 and second 5 put clockStart 12 minute-durations plus
                    // 5 second-durations before now, so the clock continues from 12:05.
                    clockStart = (int) currentTime() - clockMinute * minuteDuration - clockSecond * secondDuration;
                }
                if (restorePending) {
                    // The restore runs once and always leaves setState before the shared break.
                    if (checkF == hashString(lookupKeys[17]) - hashSeed) {
                        restorePending = false;
                        scores[0][8] = indexTable[0];
                        scores[1][8] = indexTable[1];
                        matchPeriod = indexTable[2];
                        clockMinute = indexTable[3];
                        // The clock restarts at the beginning of the saved minute. Seconds are not
                        // part of the restored data.
                        clockStart = (int) currentTime() - clockMinute * minuteDuration;
                        kickoffTeam = indexTable[5];
                        camera2[0] = indexTable[6];
                        camera2[1] = indexTable[7];
                        stateDirty = false;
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
                            for (int i4 = 0; i4 < 11; i4++) {
                                if (players[0][i4][43] == position) {
                                    if (first < 0) {
                                        first = i4;
                                    }
                                    count++;
                                }
                            }
                            // Picks the middle one of the matching players, assuming they sit at
                            // consecutive indices: matches at 4, 5 and 6 give first 4, count 3, so
                            // 4 + (3 >> 1) = 5.
                            int i3 = first + (count >> 1);
                            players[0][i3][51] = newFlag;
                            if (newFlag != 3) {
                                players[0][i3][0] = 0xff9c0000;
                                players[0][i3][1] = 0xff9c0000;
                            } else {
                                players[0][i3][0] = 0xfffc0000;
                                players[0][i3][1] = 0x550000;
                                applyAction(players[0][i3], 0, 0, 0, 86);
                            }
                            byte code = playercode[0][i3];
                            msperiod[0][code * 3 + 2][0] &= 0xfff8;
                            // Only the low three bits of this char hold the flag. They are cleared
                            // first so the old flag cannot mix with newFlag; the upper bits are
                            // kept.
                            msperiod[0][code * 3 + 2][0] |= (char) (newFlag & 7);
                            MenuScreen.playerFlags[code] = (byte) newFlag;
                        }
                        // indexTable[8] chooses how play resumes: 0 to 2 resume a pending event, 3
                        // resumes with nothing, and 4 puts everyone back to kickoff positions.
                        switch (indexTable[8]) {
                            case 0:
                                resumeEvent(1024);
                                return;

                            case 1:
                                resumeEvent(8192);
                                return;

                            case 2:
                                resumeEvent(256);
                                return;

                            case 3:
                                return;

                            case 4:
                                camera2[0] = 0x300000;
                                camera2[1] = 0x500000;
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
                MenuScreen.cadene[1] = 0;
                if (scoreID != 1 && scoreID != 2) {
                    MenuScreen.setState(5);
                    return;
                }
                MenuScreen.setState(0);
                return;

            case 8:
                return;

            case 11:
                return;

            case 12:
                stateTimer = 5;
                break;

            case 13:
                // The match ends here after period 2 when it is a league match, has no tie-break
                // or is not drawn, and after period 4 when rule 1 applies or it is not drawn.
                // Otherwise the interval menu opens with cadene[1] set below.
                if (matchPeriod == 2 && (competitionType == 1 || tieBreakRule == 0 || scores[0][8] != scores[1][8])
                        || matchPeriod == 4 && (tieBreakRule == 1 || scores[0][8] != scores[1][8])) {
                    MenuScreen.goal = false;
                    exitCode = 4;
                    messageId = -1;
                    if (competitionType == 1) {
                        messageId = 27;
                        for (int j2 = 0; j2 < 20; j2++) {
                            // Each of the 20 entries holds two 3-bit counters (bits 3-5 and 6-8).
                            // Each counter drops by one and never goes below 0: 5 becomes 4, 1
                            // becomes 0, 0 stays 0.
                            int l1 = (MenuScreen.playerState[0 + j2] & 0x38) >> 3;
                            MenuScreen.playerState[0 + j2] &= ~0x38;
                            if (l1 > 1) {
                                l1--;
                                MenuScreen.playerState[0 + j2] |= l1 << 3;
                            }
                            int m1 = (MenuScreen.playerState[0 + j2] & 0x1c0) >> 6;
                            MenuScreen.playerState[0 + j2] &= ~0x1c0;
                            if (m1 > 1) {
                                m1--;
                                MenuScreen.playerState[0 + j2] |= m1 << 6;
                            }
                        }
                        // Best results are replaced only by a strictly better value, so an equal
                        // result keeps the earlier record and its playerState[60] value.
                        if (MenuScreen.playerState[40] < scores[1][8]) {
                            MenuScreen.playerState[40] = scores[1][8];
                            MenuScreen.playerState[41] = MenuScreen.playerState[60];
                        }
                        if (MenuScreen.playerState[42] < scores[0][8]) {
                            MenuScreen.playerState[42] = scores[0][8];
                            MenuScreen.playerState[43] = MenuScreen.playerState[60];
                        }
                        if (MenuScreen.playerState[44] < scores[1][8] - scores[0][8]) {
                            MenuScreen.playerState[44] = scores[1][8] - scores[0][8];
                            MenuScreen.playerState[47] = MenuScreen.playerState[60];
                            MenuScreen.playerState[45] = scores[1][8];
                            MenuScreen.playerState[46] = scores[0][8];
                        }
                        if (MenuScreen.playerState[48] < scores[0][8] - scores[1][8]) {
                            MenuScreen.playerState[48] = scores[0][8] - scores[1][8];
                            MenuScreen.playerState[51] = MenuScreen.playerState[60];
                            MenuScreen.playerState[49] = scores[1][8];
                            MenuScreen.playerState[50] = scores[0][8];
                        }
                        MenuScreen.run(MenuScreen.playerState, 31, true);
                    } else if (competitionType == 3) {
                        // Winning needs a margin of at least indexTable[9]: with a margin of 2,
                        // 3-1 wins but 2-1 does not.
                        if (scores[0][8] >= scores[1][8] + indexTable[9]) {
                            MenuScreen.challengeWon = true;
                        }
                        messageId = 7;
                    }
                    setState(3);
                    return;
                }
                if (matchPeriod == 2 && (tieBreakRule == 1 || tieBreakRule == 3)) {
                    MenuScreen.cadene[1] = 2;
                } else if (matchPeriod == 2 && tieBreakRule == 2 || matchPeriod == 4) {
                    MenuScreen.cadene[1] = 4;
                } else if (matchPeriod == 3) {
                    MenuScreen.cadene[1] = 3;
                } else {
                    MenuScreen.cadene[1] = matchPeriod;
                }
                MenuScreen.setState(0);
                return;

            case 14:
                MenuScreen.setState(4);
                openPauseMenu();
                return;

            case 15:
                exitCode = 16;
                MenuScreen.reset(false);
                countdown = 5;
                return;

            case 16:
            case 18:
                exitCode = 3;
                return;

            case 17:
                exitCode = 18;
                MenuScreen.reset(false);
                countdown = 5;
                return;

            default:
                break;
        }
    }

    public static void buildProgressBar() {
        if (checkB2 != hashString(lookupKeys[15]) - hashSeed) {
            return;
        }
        // The label is built once and reused until releaseResources drops it. It is then rebuilt
        // with whatever language is current.
        if (progressBar == null) {
            char[] obj;
            // A negative language index falls back to entry 0.
            if (MenuScreen.languageIndex >= 0) {
                obj = levelNames[MenuScreen.languageIndex].toCharArray();
            } else {
                obj = levelNames[0].toCharArray();
            }
            int i = MenuScreen.lineHeight(0);
            int j = MenuScreen.measureText(0, obj, 0, obj.length);
            // One pixel of margin on each side, which is why the text is drawn at (1, 1).
            progressBar = Image.createImage(j + 2, i + 2);
            Graphics localGraphics = progressBar.getGraphics();
            localGraphics.setClip(0, 0, j + 2, i + 2);
            localGraphics.setColor(228, 236, 247);
            localGraphics.fillRect(0, 0, j + 2, i + 2);
            MenuScreen.drawTextAt(localGraphics, 1, 1, 0, obj, 0, obj.length, 0, 4);
        }
    }

    private static void releaseResources() {
        if (checkState1 != hashString(lookupKeys[1]) - hashSeed) {
            return;
        }
        progressBar = null;
        FIFA2008.gcAndSleep();
    }

    private static void drawLoadingScreen(Graphics g) {
        if (checkTimer != hashString(lookupKeys[13]) - hashSeed) {
            return;
        }
        g.setColor(228, 236, 247);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
        // Since i is -countdown, the bar fills only once countdown has gone negative or both hit
        // counters are positive.
        int i = -countdown;
        Graphics g2 = g;
        if (checkD == hashString(lookupKeys[12]) - hashSeed) {
            g2.setColor(100, 100, 100);
            g2.setClip(0, 0, 176, 208);
            // The label's bottom edge sits at j (anchor 33 is HCENTER | BOTTOM), and the bar
            // outline begins 2 pixels below it.
            int j = 208 - progressBar.getHeight() - 4;
            g2.drawRect(42, j + 2, 91, 5);
            if (i > 0 || hitCountA > 0 && hitCountB > 0) {
                // When the fraction would pass 1, it is pinned to 16/16 and the counters are
                // cleared, so later frames use i alone. For example, i = 8 with zero counters
                // fills 88 * 8 / 16 = 44 pixels.
                if (i + hitCountB > 16 + hitCountA) {
                    i = 16;
                    hitCountB = 0;
                    hitCountA = 0;
                }
                g2.fillRect(44, j + 4, 88 * (i + hitCountB) / (16 + hitCountA), 2);
            }
            if (progressBar != null) {
                g2.drawImage(progressBar, 88, j, 33);
            }
        }
    }
}
