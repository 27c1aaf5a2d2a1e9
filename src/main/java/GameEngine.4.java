import com.nokia.mid.ui.FullCanvas;

/**
 * All game state is held in static fields, so only one game exists at a time.
 */
public final class GameEngine extends FullCanvas implements GameConfig, Runnable {
    private static Thread gameThread;
    private static int flashPhase;
    private static int[][][] frameTable;
    private static int[] actionTable;
    public static int gameState;
    private static int framesPerSecond;
    private static int elapsedTicks;
    /**
     * units[side][slot][field] holds 2 sides of 11 slots, with at least 53 fields each. Fields 0
     * and 1 are positions in 16.16 fixed point, and field 13 is the slot index.
     */
    static int[][][] units;
    private static int matchMinute;
    private static int matchSecond;
    private static boolean active;
    private static int aggression;
    private static int[] cameraPos;
    public static int[][] scores;
    private static int[] aimPosX;
    private static int[] aimPosY;
    private static int[] aimVelocity;
    private static int[] aimPosX2;
    private static int[] aimPosY2;
    private static int[] activeState;
    private static int[] cameraPos2;
    private static int counterA;
    private static int awayChances;
    private static int activeTeam;
    private static int[] historyBuffer;
    private static int[][] formationTable;
    private static int[] pathSide;
    private static int[] pathSideAlt;
    private static int historyHead;
    private static int historyTail;
    private static int cooldown;
    private static int specialCountdown;
    public static int mode;
    public static int subMode;
    private static int phase;
    private static int[] hudData;
    private static int nextAction;
    private static int carSlot;
    private static int timer;
    private static int[] leaderCar;
    private static int[] fieldSprites;
    private static int[] closeRival;
    private static int[] autoSwitchObjects;
    private static int[] kicker;
    private static int[] goalkeeper;
    private static int[] focusSprite;
    private static int cameraX;
    private static int cameraY;
    private static int[] ballState;
    private static int[] aiState;
    private static int waitTicks;
    private static int activeSide;
    private static int kickType;
    private static int kickDelay;
    private static int[] laneLimits;
    private static boolean hasSpecial;
    private static boolean highNitroLatch;
    private static boolean ballHeld;
    private static boolean ballLost;
    private static boolean goalScored;
    private static boolean kickRequested;
    private static boolean halfTimeFlag;
    private static boolean autoPassed;
    private static boolean markSecondTarget;
    private static boolean markFirstTarget;
    private static boolean assistEnabled;
    private static int difficulty;
    private static boolean readyPressed;
    private static boolean autoSwitchEnabled;
    private static boolean left;
    private static boolean right;
    private static boolean up;
    private static boolean down;
    private static boolean cameraLocked;
    private static int cardCount;
    private static int overtakeSpeed;
    private static int kickStrength;
    private static int delayB;
    private static byte[] scriptData;
    public static int levelIndex;
    private static int scriptDelay;
    private static int scriptPos;
    private static int scriptArgA;
    private static int scriptArgB;
    private static int scriptArgC;
    private static int scriptArgD;
    private static int scriptSide;
    private static int menuState;
    private static int messageSubState;
    private static int stateTimer;
    private static int scriptRow;
    private static boolean needsRedraw;
    private static boolean muted;
    private static boolean introShown;
    private static int actionFlags;
    public static int exitCode;
    public static boolean mirrored;
    public static byte[][] tileIndex;
    public static int bonusTicks;
    private static int[] cameraShake;
    private static boolean animating;
    private static int anim;
    private static int animTick;
    private static int duration;
    private static int[] crowdData;
    private static int replayTimer;
    private static int fadeLevel;
    private static boolean crowdAnimating;
    private static int[][] animFrames;
    private static int[][] animSequence;
    private static byte pathMode;
    private static boolean aiEnabled;
    private static byte altRecordCount;
    private static boolean redrawNeeded;
    static String[] lookupKeys;
    static long hashSalt;
    /**
     * Each of these values is compared with hashString(lookupKeys[n]) - hashSalt before a block
     * runs. checkB and checkE share a value, as do checkAnim and checkAi and checkLanes and
     * checkFormation, so they pass or fail together whenever the keys they hash are the same.
     */
    static long checkState1 = -531976851;
    private static int checkB2 = 333655046;
    private static int checkB = -1867857405;
    static long checkHide = -664336614;
    private static int checkAnim = -1938690742;
    private static long checkC = -1256792633;
    private static int checkAi = -1938690742;
    private static long checkLanes = -1814324598;
    private static int checkA = -106482985;
    private static long checkFive = 456141970;
    private static int checkD = 1610905478;
    private static int checkE = -1867857405;
    private static long checkFormation = -1814324598;
    private static int checkKey = 466651347;

    /**
     * One tick of game logic. Every step runs only while its check value equals hashString of a
     * lookupKeys entry less hashSalt, so a mismatch silently skips that step and leaves its state
     * unchanged for the tick.
     */
    private static void update() {
        if (checkState1 != hashString(lookupKeys[1]) - hashSalt) {
            return;
        }
        if (mode == 5) {
            setMenuChoice(false, -1);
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
                                    scriptData = GameUtils.loadImage("tutorial", 1245);
                                }
                                scriptPos = 0;
                                // skip the scripts of the earlier levels; each length is a little-endian int
                                while (--levelIdx >= 0) {
                                    // Each byte is masked with 0xff before shifting. Without the
                                    // mask a byte of 0x80 or more would sign-extend and corrupt
                                    // the higher bytes of the length.
                                    int val = scriptData[levelIdx << 2] & 0xff | (scriptData[(levelIdx << 2) + 1] & 0xff) << 8
                                            | (scriptData[(levelIdx << 2) + 2] & 0xff) << 16
                                            | (scriptData[(levelIdx << 2) + 3] & 0xff) << 24;
                                    scriptPos += val;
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
                        if (flashPhase != 0) {
                            // Any key press ends the wait, with these exceptions. On levels 0 and
                            // 1, presses of 0x10 or 0x20 do not end it. On level 0, 0x80 does not.
                            // On level 1, the four direction bits do not. stateTimer is cleared in
                            // every case.
                            if (((flashPhase & 0x20) == 0 && (flashPhase & 0x10) == 0 || levelIndex > 1)
                                    && (levelIndex != 0 || (flashPhase & 0x80) == 0)
                                    && (levelIndex != 1 || (flashPhase & 1) == 0 && (flashPhase & 2) == 0
                                            && (flashPhase & 4) == 0 && (flashPhase & 8) == 0)) {
                                menuState = 3;
                            }
                            stateTimer = 0;
                            return;
                        }
                        break;
                    case 3:
                        {
                            int flag = 0;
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
                                                        // shifts into owner codes such as fieldSprites[13]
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
                                                    cameraPos2[idx] = 0;
                                                }
                                            }
                                            hasSpecial = false;
                                            highNitroLatch = false;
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
                                            cameraPos2[scriptArgA] = scriptArgB << scriptArgC;
                                            break;
                                        case 3:
                                            scriptSide = scriptData[scriptPos++];
                                            break;
                                        case 4:
                                            muted = true;
                                            scriptArgA = scriptData[scriptPos++];
                                            // An argument of 255 matches any non-zero key state.
                                            // Any other argument must equal flashPhase exactly. On
                                            // a mismatch the position moves back over the opcode
                                            // and its argument, so the same step is read again.
                                            if (flashPhase != scriptArgA && ((scriptArgA & 0xff) != 255 || flashPhase == 0)) {
                                                scriptPos -= 2;
                                            }
                                            // Only the first waiting step of a level opens the
                                            // message screen. introShown stays set until case 0
                                            // loads the level again.
                                            if (!introShown) {
                                                introShown = true;
                                                menuState = 2;
                                                stateTimer = 50;
                                                MenuScreen.stateTable[2] = 22;
                                                MenuScreen.stateTable[3] = levelIndex;
                                                MenuScreen.setState(2);
                                            }
                                            break;
                                        case 5:
                                            scriptArgA = scriptData[scriptPos++];
                                            updateCarState(units[scriptSide][scriptArgA], scriptSide);
                                            break;
                                        case 6:
                                            {
                                                scriptArgA = scriptData[scriptPos++];
                                                scriptArgB = scriptData[scriptPos++];
                                                int owner = cameraPos2[18];
                                                // Owner codes pack slot << 1 | side. Slot 7 on side
                                                // 1 gives 15, and the code is read back with & 1 for
                                                // the side and >> 1 for the slot.
                                                units[owner & 1][owner >> 1][28] = scriptArgA << 1 | scriptSide;
                                                copyValues(units[owner & 1][owner >> 1], cameraPos2, 0, 2);
                                                if (scriptArgB == 0) {
                                                    hasSpecial = true;
                                                    break;
                                                }
                                                if (scriptArgB == 1) {
                                                    highNitroLatch = true;
                                                }
                                                break;
                                            }
                                        case 7:
                                            {
                                                int matched = 0;
                                                muted = true;
                                                if ((scriptArgA = scriptData[scriptPos++]) == 5 && (flashPhase & 0xf) != 0) {
                                                    matched = 1;
                                                }
                                                if (scriptArgA == 6 && (flashPhase & 0x80) != 0) {
                                                    matched = 1;
                                                }
                                                if (scriptArgA == 0 || scriptArgA == 1) {
                                                    // This mirrors the live charge rules: holding 0x10
                                                    // adds 20 per tick, and on release a charge below 50
                                                    // takes condition 0 and 50 or more takes condition
                                                    // 1. A charge that falls on the other side of 50 is
                                                    // discarded.
                                                    if ((flashPhase & 0x10) != 0 && counterA > 50) {
                                                        flashPhase &= ~0x10;
                                                    }
                                                    if ((flashPhase & 0x10) != 0 && counterA != 100) {
                                                        if ((counterA += 20) > 100) {
                                                            counterA = 100;
                                                        }
                                                    } else if (counterA != 0) {
                                                        if (scriptArgA == 0) {
                                                            if (counterA < 50) {
                                                                matched = 1;
                                                            } else {
                                                                counterA = 0;
                                                            }
                                                        } else if (scriptArgA == 1) {
                                                            if (counterA >= 50) {
                                                                matched = 1;
                                                            } else {
                                                                counterA = 0;
                                                            }
                                                        }
                                                    }
                                                }
                                                if (scriptArgA == 2 || scriptArgA == 3) {
                                                    if ((flashPhase & 0x20) != 0 && awayChances > 50) {
                                                        flashPhase &= ~0x20;
                                                    }
                                                    if ((flashPhase & 0x20) != 0 && awayChances != 100) {
                                                        if ((awayChances += 20) > 100) {
                                                            awayChances = 100;
                                                        }
                                                    } else if (awayChances != 0) {
                                                        if (scriptArgA == 2) {
                                                            if (awayChances < 50) {
                                                                matched = 1;
                                                            } else {
                                                                awayChances = 0;
                                                            }
                                                        } else if (scriptArgA == 3) {
                                                            if (awayChances >= 50) {
                                                                matched = 1;
                                                            } else {
                                                                awayChances = 0;
                                                            }
                                                        }
                                                    }
                                                }
                                                if (scriptArgA == 4 && (flashPhase & 0x20) != 0) {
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
                                                        MenuScreen.stateTable[2] = 22;
                                                        MenuScreen.stateTable[3] = levelIndex;
                                                        MenuScreen.setState(2);
                                                    }
                                                    break scriptLoop;
                                                }
                                                break;
                                            }
                                        case 8:
                                            {
                                                scriptArgA = scriptData[scriptPos++];
                                                scriptArgB = scriptData[scriptPos++];
                                                int owner = cameraPos2[18];
                                                units[owner & 1][owner >> 1][28] = scriptArgA << 1 | scriptSide;
                                                copyValues(units[owner & 1][owner >> 1], cameraPos2, 0, 2);
                                                ballLost = true;
                                                aggression = awayChances;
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
                                            MenuScreen.stateTable[2] = 22;
                                            MenuScreen.stateTable[3] = levelIndex;
                                            MenuScreen.setState(2);
                                            break;
                                        case 10:
                                            scriptArgA = scriptData[scriptPos++];
                                            applyAction(units[scriptSide][scriptArgA], scriptSide, 0, 0, 97);
                                            break;
                                        case 11:
                                            scriptArgA = scriptData[scriptPos++];
                                            if ((scriptArgB = scriptData[scriptPos++]) == 0) {
                                                fieldSprites = units[scriptSide][scriptArgA];
                                                break;
                                            }
                                            if (scriptArgB == 1) {
                                                closeRival = units[scriptSide][scriptArgA];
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
                            activeState = cameraPos2;
                            if (needsRedraw) {
                                if (scriptRow >= 0) {
                                    steerCar(units[scriptSide][scriptRow], flashPhase & 0xf);
                                }
                                for (int side = 0; side < 2; side++) {
                                    for (int slot = 0; slot < 11; slot++) {
                                        int[] player = units[side][slot];
                                        // The shift by 8 and then by 16 leaves the squared
                                        // distance in whole units. Ten units apart is 655360; that
                                        // gives 2560 after the first shift and 100 after squaring
                                        // and shifting by 16.
                                        int dx = cameraPos2[0] - player[0] >> 8;
                                        int dy = cameraPos2[1] - player[1] >> 8;
                                        player[29] = GameUtils.atan2Angle(dx, dy) & 0xff;
                                        player[30] = GameUtils.isqrt(dx * dx + dy * dy >> 16);
                                        movePlayer(player, side);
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
                                        boolean collision = updatePlayer(player, side);
                                        if ((player[10] & 0x400) != 0 && !collision && slot != 0) {
                                            updateCarState(player, side);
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
                            setScreen(3);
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
            if (crowdAnimating) {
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
            if (++replayTimer > 45 && (fadeLevel -= 160) <= 0) {
                fadeLevel = 0;
                crowdAnimating = false;
            }
        }
        if (checkE == hashString(lookupKeys[14]) - hashSalt && animating) {
            if (anim == 0) {
                animTick++;
            }
            if (--duration == 0) {
                setMenuChoice(false, -1);
            }
        }
        boolean dirtyScreen = false;
        if (checkKey == hashString(lookupKeys[16]) - hashSalt) {
            cooldown--;
            if (checkE == hashString(lookupKeys[14]) - hashSalt) {
                markFirstTarget = false;
                markSecondTarget = false;
                boolean rightToLeft = false;
                // rightToLeft is true when exactly one of two things holds: phase is 2 or 4, or
                // mirrored is set. It works like an exclusive or, so mirroring a phase that
                // already plays right to left flips it back.
                if ((phase == 2 || phase == 4) && !mirrored || phase != 2 && phase != 4 && mirrored) {
                    rightToLeft = true;
                }
                if (flashPhase != 0) {
                    historyBuffer[historyHead] = flashPhase;
                    // historyBuffer is a 64-entry ring; the mask wraps the head from 63 to 0. Only
                    // the entry at historyTail is acted on, and the tail then jumps to the head,
                    // so older presses are dropped rather than queued.
                    historyHead = historyHead + 1 & 0x3f;
                    if (historyTail != historyHead) {
                        int ptr = historyTail;
                        if (actionFlags == 2) {
                            advanceRound();
                            flashPhase = 0;
                        } else if ((actionFlags & 0x13) == 0 && scores[activeTeam][0] == 1
                                && ((cameraPos2[10] & 0x460) != 0
                                        || units[cameraPos2[18] & 1][cameraPos2[18] >> 1][25] == 90)) {
                            switch (historyBuffer[ptr]) {
                                case 1:
                                case 2:
                                case 4:
                                case 5:
                                case 6:
                                case 8:
                                case 9:
                                case 10:
                                    if (leaderCar != null && (leaderCar[25] == 10 || leaderCar[25] == 91 || leaderCar[25] == 90)) {
                                        int dir;
                                        if (rightToLeft) {
                                            dir = pathSideAlt[historyBuffer[ptr]];
                                        } else {
                                            dir = pathSide[historyBuffer[ptr]];
                                        }
                                        // Each direction index covers 32 angle steps of a 256-step
                                        // turn. Index 3 gives 96, and the & 0xff keeps the result
                                        // in 0..255.
                                        cameraPos2[19] = leaderCar[16] = dir << 5 & 0xff;
                                    }
                                    historyTail = historyHead;
                                    break;
                                case 16:
                                    if (leaderCar != null && (leaderCar[25] == 10 || leaderCar[25] == 91 || leaderCar[25] == 90)) {
                                        if (awayChances != 0) {
                                            awayChances = 0;
                                        }
                                        if ((counterA += 20) > 100) {
                                            counterA = 100;
                                        }
                                    }
                                    break;
                                case 32:
                                    if (leaderCar != null && (leaderCar[25] == 10 || leaderCar[25] == 91 || leaderCar[25] == 90)) {
                                        if (counterA != 0) {
                                            counterA = 0;
                                        }
                                        if ((awayChances += 20) > 100) {
                                            awayChances = 100;
                                        }
                                        leaderCar[16] = leaderCar[20];
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        historyTail = historyHead;
                    }
                }
                delayB--;
                if (fieldSprites != null && counterA > 0) {
                    markFirstTarget = true;
                }
                if (closeRival != null && counterA > 0) {
                    markSecondTarget = true;
                }
                if ((actionFlags & 0xb) != 0) {
                    if ((flashPhase & 0x30) != 0) {
                        resetPositions();
                    }
                } else if (actionFlags == 16) {
                    if (flashPhase != 0) {
                        readyPressed = true;
                    }
                } else if ((actionFlags & 0x40) != 0) {
                    if (leaderCar != null) {
                        steerCar(leaderCar, flashPhase & 0xf);
                    }
                    if (leaderCar != null && leaderCar[25] == 9) {
                        // Once the charge passes 50, the held 0x10 bit is dropped, so the next
                        // branch treats it as a release. Starting from 0, the charge runs 20, 40,
                        // 60 and is then used.
                        if ((flashPhase & 0x10) != 0 && counterA > 50) {
                            flashPhase &= ~0x10;
                        }
                        if ((flashPhase & 0x10) != 0 && counterA != 100 && !hasSpecial && !ballHeld && !highNitroLatch) {
                            if (fieldSprites != null) {
                                markFirstTarget = true;
                            }
                            if (closeRival != null) {
                                markSecondTarget = true;
                            }
                            if ((counterA += 20) > 100) {
                                counterA = 100;
                            }
                        } else if (counterA != 0) {
                            if (checkKey == hashString(lookupKeys[16]) - hashSalt) {
                                int selection = 0;
                                // A charge under 50 picks fieldSprites and 50 or more picks
                                // closeRival. If closeRival is missing or in slot 0, it falls back
                                // to fieldSprites. Selection 0 discards the charge.
                                if (counterA < 50) {
                                    if (fieldSprites != null && fieldSprites[13] != 0) {
                                        selection = 1;
                                    }
                                } else if (closeRival != null && closeRival[13] != 0) {
                                    selection = 2;
                                } else if (fieldSprites != null && fieldSprites[13] != 0) {
                                    selection = 1;
                                }
                                switch (selection) {
                                    case 0:
                                        counterA = 0;
                                        break;
                                    case 1:
                                        hasSpecial = true;
                                        markFirstTarget = true;
                                        // Field 28 stores the chosen receiver as an owner code,
                                        // slot << 1 | side.
                                        leaderCar[28] = fieldSprites[13] << 1 | activeTeam;
                                        break;
                                    case 2:
                                        highNitroLatch = true;
                                        markSecondTarget = true;
                                        leaderCar[28] = closeRival[13] << 1 | activeTeam;
                                        break;
                                    default:
                                        break;
                                }
                                // With assist on at difficulty 0 or 1, ballHeld replaces both pass
                                // choices. This blocks any further charge until ballHeld is
                                // cleared.
                                if (assistEnabled && (difficulty == 0 || difficulty == 1)) {
                                    ballHeld = true;
                                    hasSpecial = false;
                                    highNitroLatch = false;
                                }
                            }
                            counterA = 0;
                        }
                        if ((flashPhase & 0x20) != 0 && awayChances != 100 && !ballLost) {
                            awayChances += 20;
                            if (counterA > 100) {
                                counterA = 100;
                            }
                        } else if (awayChances != 0) {
                            // Releasing 0x20 hands the charge to aggression and sets ballLost.
                            // While ballLost stays set, holding 0x20 adds no more.
                            ballLost = true;
                            aggression = awayChances;
                            awayChances = 0;
                        }
                        if ((flashPhase & 0x80) != 0 && leaderCar[30] < 3 && leaderCar[22] > 1) {
                            // Actions 92 and 90 are chosen by whether field 52 is within 2200 of
                            // 10000. Action 92 is only applied after minute 68, while resetTimer
                            // runs on every such press.
                            if (leaderCar[52] + 2200 >= 10000) {
                                if (matchMinute > 68) {
                                    applyAction(leaderCar, -1, 0, 0, 92);
                                }
                                resetTimer();
                            } else {
                                applyAction(leaderCar, -1, 0, 0, 90);
                            }
                        }
                    } else if (leaderCar != null && leaderCar[25] == 13) {
                        if ((flashPhase & 0x10) != 0) {
                            // halfTimeFlag can only be raised when delayB has run below zero.
                            // delayB is decremented once per tick and reset to 3, so repeated
                            // presses within three ticks are ignored.
                            if (delayB < 0) {
                                halfTimeFlag = true;
                                delayB = 3;
                            }
                            flashPhase = 0;
                        }
                        if ((flashPhase & 0x20) != 0) {
                            flashPhase = 0;
                            if (kickDelay <= 0 || kickType == 1) {
                                applyAction(leaderCar, 0, 0, 0, 97);
                            }
                        }
                        if ((flashPhase & 0x80) != 0) {
                            if (leaderCar[52] + 2200 >= 10000) {
                                if (matchMinute > 68) {
                                    applyAction(leaderCar, -1, 0, 0, 92);
                                }
                                resetTimer();
                            } else {
                                applyAction(leaderCar, -1, 0, 0, 90);
                            }
                        }
                    } else if (activeTeam != 0 && (leaderCar == null || leaderCar[25] != 90)) {
                        if (delayB < 0) {
                            halfTimeFlag = true;
                            delayB = 3;
                        }
                        flashPhase = 0;
                    }
                } else if (actionFlags == 256 && scores[activeTeam][0] == 1) {
                    if (kicker != null && kicker[25] == 12) {
                        // From 48 units across (3145728 = 48 << 16), with rightToLeft clear, the
                        // down and right bits are removed. Otherwise up and left are removed, so
                        // steering can only go one way from each side.
                        if (kicker[0] >= 3145728 && !rightToLeft) {
                            flashPhase &= ~2;
                            flashPhase &= ~8;
                        } else {
                            flashPhase &= ~1;
                            flashPhase &= ~4;
                        }
                        steerCar(kicker, flashPhase & 0xf);
                        if ((flashPhase & 0x10) != 0 && counterA > 50) {
                            flashPhase &= ~0x10;
                        }
                        if ((flashPhase & 0x10) != 0 && counterA != 100 && !hasSpecial && !ballHeld && !highNitroLatch) {
                            if (fieldSprites != null) {
                                markFirstTarget = true;
                            }
                            if (closeRival != null) {
                                markSecondTarget = true;
                            }
                            if ((counterA += 20) > 100) {
                                counterA = 100;
                            }
                        } else {
                            if (counterA != 0) {
                                if (counterA < 50 && fieldSprites != null) {
                                    markFirstTarget = true;
                                    hasSpecial = true;
                                    kicker[28] = fieldSprites[13] << 1 | activeTeam;
                                } else if (counterA >= 50 && closeRival != null) {
                                    markSecondTarget = true;
                                    highNitroLatch = true;
                                    kicker[28] = closeRival[13] << 1 | activeTeam;
                                }
                            }
                            counterA = 0;
                        }
                    }
                } else if ((actionFlags & 0x82000) != 0 && scores[activeTeam][0] == 1) {
                    if (kicker != null && kicker[25] == 12) {
                        if ((flashPhase & 0x10) != 0 && counterA > 50) {
                            flashPhase &= ~0x10;
                        }
                        if ((flashPhase & 0x10) != 0 && counterA != 100 && !hasSpecial && !ballHeld && !highNitroLatch) {
                            if (fieldSprites != null) {
                                markFirstTarget = true;
                            }
                            if (closeRival != null) {
                                markSecondTarget = true;
                            }
                            if ((counterA += 20) > 100) {
                                counterA = 100;
                            }
                        } else {
                            if (counterA != 0) {
                                if (counterA < 50 && autoSwitchObjects != null) {
                                    hasSpecial = true;
                                } else if (counterA >= 50 && focusSprite != null) {
                                    highNitroLatch = true;
                                }
                            }
                            counterA = 0;
                        }
                    }
                } else if (actionFlags == 2048 && scores[activeTeam][0] == 1) {
                    applyInputFlags();
                    if (kicker != null && kicker[25] == 12) {
                        if ((flashPhase & 0x10) != 0 && counterA > 50) {
                            flashPhase &= ~0x10;
                        }
                        updateNitro();
                    }
                } else if (actionFlags == 65536) {
                    applyInputFlags();
                    if (kicker != null && kicker[25] == 12) {
                        if (cameraLocked) {
                            if ((flashPhase & 0x10) != 0 && counterA > 50) {
                                flashPhase &= ~0x10;
                            }
                            updateNitro();
                        } else if ((flashPhase & 0x20) != 0) {
                            flashPhase = 0;
                            kicker[26] = 22;
                            setState(134217728, 32768);
                        }
                    }
                } else if (actionFlags == 33554432 && scores[activeTeam][0] == 1) {
                    if ((flashPhase & 4) != 0) {
                        left = true;
                    }
                    if ((flashPhase & 8) != 0) {
                        right = true;
                    }
                    if ((flashPhase & 1) != 0) {
                        up = true;
                    }
                    if ((flashPhase & 2) != 0) {
                        down = true;
                    }
                    if (kicker != null && kicker[25] == 12 && (flashPhase & 0x20) != 0) {
                        flashPhase = 0;
                        kicker[26] = 68;
                        setState(134217728, 67108864);
                    }
                } else if (actionFlags == 134217728) {
                    applyInputFlags();
                    if ((flashPhase & 0x20) != 0) {
                        flashPhase = 0;
                        setState(268435456, nextAction);
                    }
                } else if (actionFlags == 268435456) {
                    if (kicker != null && kicker[25] == 12) {
                        if ((flashPhase & 0x20) != 0 && awayChances != 100 && !ballLost) {
                            awayChances += 20;
                            if (counterA > 100) {
                                counterA = 100;
                            }
                        } else if (awayChances != 0) {
                            ballLost = true;
                            aggression = awayChances;
                            awayChances = 0;
                        }
                    }
                } else if (actionFlags == 4194304 && (flashPhase & 0x30) != 0) {
                    flashPhase = 0;
                }
                // Mask 0xf2d00 covers the states 256, 1024, 2048, 8192, 65536, 131072, 262144 and
                // 524288.
                if ((actionFlags & 0xf2d00) != 0 && kicker != null
                        && (kicker[25] == 11 || kicker[25] == 29 || kicker[13] == 0 && kicker[25] == 12) && mode != 3
                        && (flashPhase & 0x10) != 0) {
                    kickRequested = true;
                }
            }
        }
        if (actionFlags != 16384) {
            activeState = cameraPos2;
        } else {
            activeState = cameraPos;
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
                if (mirrored) {
                    aiState[1] = 5046272;
                    aiState[0] = 7274496;
                } else {
                    aiState[1] = 5439488;
                    aiState[0] = -983040;
                }
                activeState = aiState;
                leaderCar = units[0][0];
            } else {
                activeState = units[1][0];
                leaderCar = units[1][0];
            }
            if (--timer <= 0) {
                setState(2, 0);
            }
            carSlot = -1;
        } else if (actionFlags == 2) {
            int lastUpdated = 0;
            advanceSide();
            // advanceRound runs on every tick where the remaining timer is a multiple of 25.
            if (timer % 25 == 0) {
                advanceRound();
            }
            (activeState = aiState)[6] = -2;
            if (--timer <= 0) {
                setState(8, 0);
            }
        } else if (actionFlags == 8) {
            advanceSide();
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
                int swapPos = 0;
                for (int slot = 10; slot > 0; slot--) {
                    if (units[activeTeam][slot][51] < 2 && (units[activeTeam][slot][10] & 0x1000000) == 0) {
                        // Counting down from slot 10, the first player with field 51 below 2 and
                        // bit 0x1000000 clear goes to (47, 80) units; 3080192 is 47 << 16 and
                        // 5242880 is 80 << 16. The next such player goes to (53, 80).
                        applyAction(units[activeTeam][slot], activeTeam, 3080192, 5242880, 5);
                        swapPos = slot;
                        units[activeTeam][slot][0] = 3080192;
                        units[activeTeam][slot][1] = 5242880;
                        break;
                    }
                }
                for (int slot = 10; slot > 0; slot--) {
                    if (units[activeTeam][slot][51] < 2 && slot != swapPos && (units[activeTeam][slot][10] & 0x1000000) == 0) {
                        applyAction(units[activeTeam][slot], activeTeam, 3473408, 5242880, 6);
                        units[activeTeam][slot][0] = 3473408;
                        units[activeTeam][slot][1] = 5242880;
                        break;
                    }
                }
                setState(16, 0);
                crowdAnimating = false;
                redrawNeeded = true;
            }
        } else if (actionFlags == 16) {
            advanceSide();
            // A side whose scores[..][0] is 0 starts when the timer runs out. A side with 1 also
            // needs readyPressed. Both clauses decrement the timer, but only one runs, because the
            // score flag selects which.
            if (scores[activeTeam][0] == 0 && --timer <= 0 || scores[activeTeam][0] == 1 && --timer <= 0 && readyPressed) {
                SoundManager.playEffect(0);
                setState(64, 0);
                int aiPos = 0;
                for (int slot = 10; slot > 0; slot--) {
                    if (units[activeTeam][slot][51] < 2 && (units[activeTeam][slot][10] & 0x1000000) == 0) {
                        applyAction(units[activeTeam][slot], activeTeam, 0, 0, 0);
                        aiPos = slot;
                        break;
                    }
                }
                for (int slot = 10; slot > 0; slot--) {
                    if (units[activeTeam][slot][51] < 2 && slot != aiPos && (units[activeTeam][slot][10] & 0x1000000) == 0) {
                        setupAiMotion(cameraPos2, units[activeTeam][slot], 1);
                        applyAction(units[activeTeam][slot], activeTeam, 0, 0, 10);
                        if (scores[activeTeam][0] == 1) {
                            leaderCar = units[activeTeam][slot];
                        }
                        break;
                    }
                }
                readyPressed = false;
            }
        } else if (actionFlags == 64) {
            dirtyScreen = true;
            if ((cameraPos2[10] & 0x100) != 0) {
                int ballZone = cameraPos2[18];
                // 5242880 is 80 units, the halfway line in y. The chosen state depends on which
                // half the ball stopped in, compared with the owner side's scores[..][6].
                if (mode != 3 && (cameraPos2[1] < 5242880 && scores[ballZone & 1][6] == 0
                        || cameraPos2[1] > 5242880 && scores[ballZone & 1][6] == 1)) {
                    setState(8388608, 0);
                } else {
                    setState(32, 0);
                }
                leaderCar = null;
                fieldSprites = null;
                closeRival = null;
            } else {
                scores[activeTeam][9]++;
                int lanePos;
                if (kickDelay > 0 && kickType == 4) {
                    if (scores[activeSide][6] == 1) {
                        // lanePos runs from 0 to 160. When scores[side][6] is 1 the limit is
                        // counted from the far end, 160 - limit.
                        lanePos = 160 - laneLimits[activeSide];
                    } else {
                        lanePos = laneLimits[activeSide];
                    }
                } else if (scores[activeTeam][6] == 1) {
                    lanePos = laneLimits[activeTeam ^ 1];
                } else {
                    lanePos = 160 - laneLimits[activeTeam ^ 1];
                }
                if (checkLanes == hashString(lookupKeys[9]) - hashSalt) {
                    if ((phase == 2 || phase == 4) && !mirrored || phase != 2 && phase != 4 && mirrored) {
                        lanePos = 160 - lanePos;
                    }
                    // This is linear interpolation along lanePos out of 160. With animSequence x
                    // values of 10 and 50 and lanePos 80, the frame lands at 10 + 40 * 80 / 160 =
                    // 30.
                    animFrames[0][0] = animSequence[0][0] + (animSequence[1][0] - animSequence[0][0]) * lanePos / 160;
                    animFrames[1][0] = animSequence[3][0] + (animSequence[2][0] - animSequence[3][0]) * lanePos / 160;
                    animFrames[0][1] = animSequence[0][1] + (animSequence[1][1] - animSequence[0][1]) * lanePos / 160;
                    animFrames[1][1] = animSequence[3][1] + (animSequence[2][1] - animSequence[3][1]) * lanePos / 160;
                }
                // kickDelay counts down once per tick. When it reaches 0, kick type 4 for the
                // active side is simply cleared, types 2 and 4 otherwise restart play, and type 3
                // moves to state 2097152.
                if (kickDelay > 0 && --kickDelay == 0) {
                    if (kickType == 4 && activeSide == activeTeam) {
                        kickDelay = 0;
                        kickType = 0;
                    } else {
                        if (kickType == 2 || kickType == 4) {
                            restartPlay();
                        }
                        if (kickType == 3) {
                            pathMode = 2;
                            setState(2097152, 4);
                        }
                    }
                }
                if (checkAnim == hashString(lookupKeys[6]) - hashSalt) {
                    int switchLeader;
                    if (checkB != hashString(lookupKeys[4]) - hashSalt) {
                        switchLeader = 0;
                    } else {
                        int candidate = 0;
                        int humanTeam = 0;
                        if (scores[0][0] == 0) {
                            humanTeam = 1;
                        }
                        if (leaderCar != null) {
                            int leaderState = leaderCar[25];
                            if (activeTeam == humanTeam && leaderState != 0) {
                                switchLeader = 0;
                            } else if (halfTimeFlag || leaderCar[27] > 0 && leaderCar[25] != 32) {
                                switchLeader = 1;
                            } else {
                                int ballAngle = GameUtils.atan2Angle(cameraPos2[3], cameraPos2[4]);
                                int dist = leaderCar[30];
                                int backAngle = leaderCar[29] + 128 & 0xff;
                                int unusedDiff = 0;
                                int angleDiff;
                                // The absolute difference is folded into 0..128, the shorter way
                                // round. Angles 250 and 10 differ by 240, which folds to 16.
                                if ((angleDiff = backAngle - ballAngle) < 0) {
                                    angleDiff = -angleDiff;
                                }
                                if (angleDiff > 128) {
                                    angleDiff = 256 - angleDiff;
                                }
                                // The leader is kept while within 25 units and less than a quarter
                                // turn (64) off. It is also kept while within 50 units facing the
                                // way goalkeeper[20] gives (0 or 128), or within 30 units
                                // otherwise.
                                if (dist < 25 && angleDiff < 64) {
                                    switchLeader = 0;
                                } else if (goalkeeper != null) {
                                    int angle = leaderCar[29] & 0xff;
                                    if (goalkeeper[20] == 128 && (angle > 192 || angle < 64)
                                            || goalkeeper[20] == 0 && angle <= 192 && angle >= 64) {
                                        if (dist < 50) {
                                            switchLeader = 0;
                                        } else {
                                            switchLeader = 1;
                                        }
                                    } else if (dist < 30) {
                                        switchLeader = 0;
                                    } else {
                                        switchLeader = 1;
                                    }
                                } else {
                                    switchLeader = 1;
                                }
                            }
                        } else {
                            switchLeader = 1;
                        }
                    }
                    if (switchLeader != 0) {
                        // candidates: {distance, slot}, from the best kind of choice to the fallback
                        int[] pl1 = {1000, -1};
                        int[] pl2 = {1000, -1};
                        int[] pl3 = {1000, -1};
                        int[] pl4 = {1000, -1};
                        int ballAngle = GameUtils.atan2Angle(cameraPos2[3], cameraPos2[4]);
                        int humanTeam = 0;
                        if (scores[0][0] == 0) {
                            humanTeam = 1;
                        }
                        // The loop starts at slot 1, so slot 0 is never picked. Field 27 above
                        // zero excludes a player unless action 74 is set. While halfTimeFlag is
                        // set, the current leader's own slot is also skipped.
                        for (int slot = 1; slot < 11; slot++) {
                            int[] player = units[humanTeam][slot];
                            if ((player[27] <= 0 || player[25] == 74) && player[25] != 38 && player[25] != 37
                                    && (!halfTimeFlag || leaderCar == null || slot != leaderCar[13])) {
                                int dist;
                                int angle;
                                if ((cameraPos2[10] & 0x20) == 0) {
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
                                if (dist < pl1[0] && dist < 25 && angleDiff < 64) {
                                    pl1[0] = dist;
                                    pl1[1] = slot;
                                } else if (goalkeeper != null) {
                                    int facing = player[29] & 0xff;
                                    if (goalkeeper[20] == 128 && (facing > 192 || facing < 64)
                                            || goalkeeper[20] == 0 && facing <= 192 && facing >= 64) {
                                        if (dist < 50 && dist < pl2[0]) {
                                            pl2[0] = dist;
                                            pl2[1] = slot;
                                        }
                                    } else if (dist < 30 && dist < pl3[0]) {
                                        pl3[0] = dist;
                                        pl3[1] = slot;
                                    }
                                }
                                // Bucket 4 takes the nearest eligible player regardless of the
                                // rules above, so it is the fallback when the others stay empty.
                                if (dist < pl4[0]) {
                                    pl4[0] = dist;
                                    pl4[1] = slot;
                                }
                            }
                        }
                        // The leader only changes when humanTeam has scores[..][0] equal to 1.
                        // halfTimeFlag is cleared either way.
                        if (scores[humanTeam][0] == 1) {
                            if (pl1[1] > 0) {
                                leaderCar = units[humanTeam][pl1[1]];
                            } else if (pl2[1] > 0) {
                                leaderCar = units[humanTeam][pl2[1]];
                            } else if (pl3[1] > 0) {
                                leaderCar = units[humanTeam][pl3[1]];
                            } else if (pl4[1] > 0) {
                                leaderCar = units[humanTeam][pl4[1]];
                            }
                        }
                        halfTimeFlag = false;
                    }
                }
                if (mode != 3) {
                    layoutLanes();
                }
                if (checkFormation == hashString(lookupKeys[15]) - hashSalt) {
                    int gPriority = -1;
                    // 1073741824 is 2^30, a start value larger than any squared whole-unit
                    // distance on a 96 by 160 field. The -1 check also lets the first candidate
                    // win.
                    int gDist = 1073741824;
                    int rPlayer = -1;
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
                                int dx = cameraPos2[0] - player[18] >> 8;
                                // 655360 is 10 units, so distance is taken to a point 10 units
                                // past the ball in y, measured from fields 18 and 19.
                                int dy = cameraPos2[1] + 655360 - player[19] >> 8;
                                if (gPriority == -1 || dx * dx + dy * dy < gDist) {
                                    gDist = dx * dx + dy * dy;
                                    gPriority = slot;
                                }
                            }
                        }
                        if (gPriority != -1) {
                            for (int slot = 0; slot < 11; slot++) {
                                int[] player = units[activeTeam ^ 1][slot];
                                if (slot == gPriority) {
                                    if (player[25] != 99) {
                                        applyAction(player, activeTeam ^ 1, 0, 0, 99);
                                    }
                                } else if (player[25] == 99 && player[49] > 2) {
                                    applyAction(player, activeTeam ^ 1, 0, 0, 0);
                                }
                            }
                            int[] player = units[activeTeam ^ 1][gPriority];
                            Object unusedRef = null;
                            int line = player[43];
                            int pos = gPriority;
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
                                    rPlayer = start - (above + 1);
                                } else {
                                    for (; units[activeTeam ^ 1][pos - 1][43] == line - 1; pos--) {}
                                    if (units[activeTeam ^ 1][pos + (below + 1)][43] != line - 1) {
                                        below >>= 1;
                                    }
                                    rPlayer = pos + (below + 1);
                                }
                            } else if (below > above) {
                                rPlayer = pos - 1;
                            } else {
                                rPlayer = pos + 1;
                            }
                        }
                        if (rPlayer != -1) {
                            for (int slot = 0; slot < 11; slot++) {
                                int[] player = units[activeTeam ^ 1][slot];
                                if (slot == rPlayer) {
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
                        int[] owner = units[cameraPos2[18] & 1][cameraPos2[18] >> 1];
                        int line = player[43];
                        int action;
                        // A teammate on the owner's line or further, who has passed the ball in
                        // field 19 while its position sits more than 2 units (131072) behind, is
                        // sent 5 units (327680) past the ball in y.
                        if ((action = player[25]) != 13 && action != 91 && action != 10 && action != 90 && player != owner
                                && line >= owner[43] && cameraPos2[18] >> 1 != 0 && player[19] > cameraPos2[1]
                                && player[1] < cameraPos2[1] - 131072) {
                            if (player[52] + 2200 >= 10000) {
                                if (matchMinute > 68) {
                                    applyAction(player, -1, 0, 0, 92);
                                }
                            } else {
                                applyAction(player, activeTeam, player[0], cameraPos2[1] + 327680, 90);
                            }
                        }
                    }
                    int nearest = -1;
                    int nearestDist = 1073741824;
                    int[] owner = units[cameraPos2[18] & 1][cameraPos2[18] >> 1];
                    // This only applies with the ball between 40 and 120 units in y (2621440 and
                    // 7864320) and outside 32 to 64 units in x (2097152 and 4194304).
                    if (cameraPos2[1] > 2621440 && cameraPos2[1] < 7864320 && (cameraPos2[0] < 2097152 || cameraPos2[0] > 4194304)) {
                        for (int slot = 1; slot < 11; slot++) {
                            int[] player;
                            if ((player = units[activeTeam][slot]) != owner) {
                                int line = player[43];
                                int action = player[25];
                                if (line > 3) {
                                    line = 3;
                                }
                                if (action != 9 && action != 90 && action != 13 && line == 1) {
                                    int dx = cameraPos2[0] - player[18] >> 8;
                                    int dy = cameraPos2[1] + 655360 - player[19] >> 8;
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
                                        if (player[1] < cameraPos2[1] + 983040) {
                                            applyAction(player, activeTeam, player[0], cameraPos2[1] + 983040, 90);
                                        }
                                    } else if (player[1] > cameraPos2[1] - 983040) {
                                        applyAction(player, activeTeam, player[0], cameraPos2[1] - 983040, 90);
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
                                int playersSet = formationTable[scores[team][1]][lineIdx];
                                if (lineIdx != 4 && lineIdx != 3) {
                                    if (lineIdx == 2) {
                                        int firstSlot = formationTable[scores[team][1]][1] + 1;
                                        int setCount = 0;
                                        int[] maxSet = {3, 0, 5, 2, 2};
                                        // maxSet is indexed by scores[team][2], so that value must
                                        // stay in 0..4.
                                        for (int n = 0; n < playersSet && setCount < maxSet[scores[team][2]]; n++) {
                                            int playerSlot = firstSlot + lineOrder[playersSet][n];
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
                                                            cameraPos2[1] > 5242880 ? 10485760 - yDiff : yDiff, 74);
                                                    setCount++;
                                                }
                                            } else {
                                                setCount++;
                                            }
                                        }
                                    }
                                } else {
                                    for (int n = 0; n < playersSet; n++) {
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
                                            applyAction(player, team, x, cameraPos2[1] > 5242880 ? 10485760 - y : y, 74);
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
            if ((cameraPos2[10] & 0x20) != 0 && (cameraPos2[10] & 0x400) == 0) {
                // aiState[3] grows by half the ramp times cameraPos2[4] and is capped at 256. The
                // ramp in aiState[6] rises by one per tick to 10.
                aiState[3] = cameraPos2[3] + cameraPos2[4] * (aiState[6] / 2);
                if (aiState[3] > 256) {
                    aiState[3] = 256;
                }
                aiState[4] = cameraPos2[4];
                aiState[6]++;
                if (aiState[6] > 10) {
                    aiState[6] = 10;
                }
                interpolateBezier(aiState, aimPosX, aimPosY, aimVelocity);
                activeState = aiState;
            }
        } else if (actionFlags != 32 && actionFlags != 8388608) {
            if (actionFlags == 16384) {
                leaderCar = null;
                // aiEnabled is cleared for the last 20 ticks of this state.
                if (--timer < 20) {
                    aiEnabled = false;
                }
                if (timer <= 0) {
                    pathMode = 2;
                    // Actions 1024 and 8192 go through state 2097152 first, except in mode 2.
                    if (nextAction != 1024 && nextAction != 8192) {
                        if (kickType == 4) {
                            setState(536870912, nextAction);
                        } else {
                            setState(nextAction, 0);
                        }
                    } else if (mode != 2) {
                        setState(2097152, nextAction);
                    } else {
                        setState(nextAction, 0);
                    }
                }
            } else if (actionFlags == 256) {
                if (fieldSprites != null && fieldSprites[25] != 36 && fieldSprites[25] != 1) {
                    applyAction(fieldSprites, -1, 0, 0, 36);
                }
                if (closeRival != null && closeRival[25] != 36 && closeRival[25] != 1) {
                    applyAction(closeRival, -1, 0, 0, 36);
                }
                int passChosen;
                if (checkFive == hashString(lookupKeys[11]) - hashSalt) {
                    if (scores[activeTeam][0] == 0) {
                        if (hasSpecial || highNitroLatch) {
                            passChosen = 1;
                        } else {
                            passChosen = 0;
                        }
                    } else if ((actionFlags & 0x82100) != 0 && (hasSpecial || highNitroLatch)) {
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
                if (cameraPos2[0] > 0 && cameraPos2[0] < 6225920) {
                    setState(64, 0);
                }
            } else if (actionFlags == 1024) {
                if (kicker != null && kicker[25] == 12) {
                    setState(2048, 0);
                }
            } else if (actionFlags == 131072) {
                if (kicker != null && kicker[25] == 12) {
                    setState(65536, 0);
                }
            } else if (actionFlags == 2048) {
                layoutLanes();
                if (scores[activeTeam][0] == 1) {
                    activeState = ballState;
                } else {
                    aiState[0] = 3145728;
                    aiState[1] = cameraPos2[1];
                    activeState = aiState;
                }
                if (left) {
                    // Each key moves the ball target 2 units (131072) along both axes at once.
                    // Every key is consumed in the tick it is read.
                    ballState[0] -= 131072;
                    ballState[1] += 131072;
                    left = false;
                }
                if (right) {
                    ballState[0] += 131072;
                    ballState[1] -= 131072;
                    right = false;
                }
                if (up) {
                    ballState[0] -= 131072;
                    ballState[1] -= 131072;
                    up = false;
                }
                if (down) {
                    ballState[0] += 131072;
                    ballState[1] += 131072;
                    down = false;
                }
                // The target stays in the end the ball is in: at most 40 units in the low half, at
                // least 120 units in the high half. In x it stays within 20 to 76 units (1310720
                // to 4980736).
                if (cameraPos2[1] < 5242880) {
                    if (ballState[1] > 2621440) {
                        ballState[1] = 2621440;
                    }
                    if (ballState[1] < 100) {
                        ballState[1] = 100;
                    }
                } else {
                    if (ballState[1] > 10485660) {
                        ballState[1] = 10485660;
                    }
                    if (ballState[1] < 7864320) {
                        ballState[1] = 7864320;
                    }
                }
                if (ballState[0] < 1310720) {
                    ballState[0] = 1310720;
                }
                if (ballState[0] > 4980736) {
                    ballState[0] = 4980736;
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
                    activeState = ballState;
                } else {
                    aiState[0] = cameraPos2[0];
                    aiState[1] = cameraPos2[1];
                    activeState = aiState;
                }
                if (left) {
                    if (scores[activeTeam][6] == 0) {
                        // At the end line, 160 units less 100 raw, left and right adjust the
                        // height in ballState[2] by one unit instead of moving y. When the height
                        // drops below 0, y is nudged one raw unit off the line, so the next press
                        // moves along y again.
                        if (ballState[1] >= 10485660) {
                            ballState[2] += 65536;
                        } else {
                            ballState[1] += 131072;
                        }
                    } else if (ballState[1] <= 100) {
                        ballState[2] -= 65536;
                        if (ballState[2] < 0) {
                            ballState[1] = 101;
                        }
                    } else {
                        ballState[1] += 131072;
                    }
                    left = false;
                }
                if (right) {
                    if (scores[activeTeam][6] == 0) {
                        if (ballState[1] >= 10485660) {
                            ballState[2] -= 65536;
                            if (ballState[2] < 0) {
                                ballState[1] = 10485659;
                            }
                        } else {
                            ballState[1] -= 131072;
                        }
                    } else if (ballState[1] <= 100) {
                        ballState[2] += 65536;
                    } else {
                        ballState[1] -= 131072;
                    }
                    right = false;
                }
                if (up) {
                    ballState[0] -= 131072;
                    up = false;
                }
                if (down) {
                    ballState[0] += 131072;
                    down = false;
                }
                // The target is kept within 50 units (3276800) of the ball in y, and inside the
                // field limits that apply for the side.
                if (scores[activeTeam][6] == 1) {
                    if (ballState[1] > cameraPos2[1] + 3276800) {
                        ballState[1] = cameraPos2[1] + 3276800;
                    }
                    if (ballState[1] > 10485760) {
                        ballState[1] = 10485760;
                    }
                    if (ballState[1] < cameraPos2[1] - 3276800) {
                        ballState[1] = cameraPos2[1] - 3276800;
                    }
                    if (ballState[1] < 100) {
                        ballState[1] = 100;
                    }
                } else {
                    if (ballState[1] > cameraPos2[1] + 3276800) {
                        ballState[1] = cameraPos2[1] + 3276800;
                    }
                    if (ballState[1] < cameraPos2[1] - 3276800) {
                        ballState[1] = cameraPos2[1] - 3276800;
                    }
                    // For this side the lower bound is 0 rather than 100.
                    if (ballState[1] < 0) {
                        ballState[1] = 0;
                    }
                    if (ballState[1] > 10485660) {
                        ballState[1] = 10485660;
                    }
                }
                // While the height is above zero, x is held between 40.5 and 55.5 units (2654208
                // and 3637248).
                if (ballState[2] > 0) {
                    if (ballState[0] < 2654208) {
                        ballState[0] = 2654208;
                    }
                    if (ballState[0] > 3637248) {
                        ballState[0] = 3637248;
                    }
                } else {
                    if (ballState[0] < 0) {
                        ballState[0] = 0;
                    }
                    if (ballState[0] > 6291456) {
                        ballState[0] = 6291456;
                    }
                }
                if (ballState[2] < 0) {
                    ballState[2] = 0;
                }
                // The height is clamped to 0..10 units (655360).
                if (ballState[2] > 655360) {
                    ballState[2] = 655360;
                }
                if (ballState[2] > 0) {
                    cameraLocked = false;
                }
                // cameraShake[0] is set only on the tick the lock state changes.
                if (cameraLocked != locked) {
                    cameraShake[0] = 176;
                }
            } else if (actionFlags == 33554432) {
                dirtyScreen = false;
                if (mode != 3) {
                    layoutLanes();
                }
                if (scores[activeTeam][0] == 1) {
                    activeState = ballState;
                } else {
                    aiState[0] = 3145728;
                    aiState[1] = cameraPos2[1];
                    activeState = aiState;
                }
                if (left) {
                    if (scores[activeTeam][6] == 0) {
                        ballState[2] += 65536;
                    } else {
                        ballState[2] -= 65536;
                    }
                    left = false;
                }
                if (right) {
                    if (scores[activeTeam][6] == 0) {
                        ballState[2] -= 65536;
                    } else {
                        ballState[2] += 65536;
                    }
                    right = false;
                }
                if (up) {
                    ballState[0] -= 131072;
                    up = false;
                }
                if (down) {
                    ballState[0] += 131072;
                    down = false;
                }
                if (cameraPos2[1] < 5242880) {
                    // In this state y is pinned to the end line of the half the ball is in, 100
                    // raw units in from either end.
                    ballState[1] = 100;
                } else {
                    ballState[1] = 10485660;
                }
                if (ballState[2] >= 0) {
                    if (ballState[0] < 2654208) {
                        ballState[0] = 2654208;
                    }
                    if (ballState[0] > 3637248) {
                        ballState[0] = 3637248;
                    }
                }
                if (ballState[2] < 0) {
                    ballState[2] = 0;
                }
                if (ballState[2] > 655360) {
                    ballState[2] = 655360;
                }
            } else if (actionFlags != 32768) {
                if (actionFlags == 1048576) {
                    activeState = aiState;
                    if (--timer <= 0) {
                        if (mode == 3) {
                            exitCode = 4;
                            bonusTicks = -1;
                            setScreen(3);
                        } else if (altRecordCount > 0) {
                            setState(4194304, -1);
                        } else {
                            setScreen(14);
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
                        activeState = aiState;
                        if (--timer <= 0) {
                            setState(1, -1);
                        }
                        return;
                    }
                    if (actionFlags == 16777216) {
                        if (kicker != null && kicker[25] == 12) {
                            setState(33554432, 0);
                        }
                    } else if (actionFlags == 134217728) {
                        // Only one key is used per tick, in priority left, right, up, down. Both
                        // values move in steps of 5 within 0..100.
                        if (left) {
                            left = false;
                            if ((kickStrength -= 5) < 0) {
                                kickStrength = 0;
                            }
                        } else if (right) {
                            right = false;
                            if ((kickStrength += 5) > 100) {
                                kickStrength = 100;
                            }
                        } else if (up) {
                            up = false;
                            if ((overtakeSpeed -= 5) < 0) {
                                overtakeSpeed = 0;
                            }
                        } else if (down) {
                            down = false;
                            if ((overtakeSpeed += 5) > 100) {
                                overtakeSpeed = 100;
                            }
                        }
                    } else if (actionFlags == 4 && --timer <= 0) {
                        restartPlay();
                    }
                }
            }
        } else {
            // Below 70 ticks the camera follows the ball owner. When the owner code names slot 0,
            // it follows carSlot instead.
            if (--timer < 70) {
                aiEnabled = false;
                int slot = cameraPos2[18] >> 1;
                int side = cameraPos2[18] & 1;
                if (slot == 0) {
                    side = carSlot & 1;
                    slot = carSlot >> 1;
                }
                activeState = units[side][slot];
            }
            if (timer == 50) {
                int owner = cameraPos2[18];
                int[] player = units[owner & 1][owner >> 1];
                int team;
                // The team credited depends on which half the ball is in, flipped by scores[0][6].
                // If the owner is on the other side, action 87 is applied.
                if (cameraPos2[1] < 5242880) {
                    team = scores[0][6] == 0 ? 0 : 1;
                } else {
                    team = scores[0][6] == 1 ? 0 : 1;
                }
                if ((owner & 1) != team) {
                    applyAction(player, owner & 1, 0, 0, 87);
                    if ((owner & 1) == 0) {
                        byte tile = tileIndex[owner & 1][owner >> 1];
                        // Only the low 8 bits of the saved entry are counted up; the upper bits
                        // are kept as they are.
                        int cnt = MenuScreen.savedState[20 + tile] & 0xff;
                        cnt++;
                        MenuScreen.savedState[20 + tile] &= ~0xff;
                        MenuScreen.savedState[20 + tile] |= cnt;
                    }
                }
            }
            if (timer <= 0) {
                if (mode == 1) {
                    // In mode 1 the next team depends on whether the ball y was below 48 units
                    // (3145728 is 48 << 16).
                    activeTeam = cameraPos2[1] < 3145728 ? 0 : 1;
                } else if (mode == 2) {
                    activeTeam = 0;
                }
                // The ball restarts at (48, 80) units, the centre of the 96 by 160 field.
                cameraPos2[0] = 3145728;
                cameraPos2[1] = 5242880;
                updateOpponents(0, 1);
                updateOpponents(1, 1);
                if (activeTeam == 0) {
                    pathMode = 0;
                } else {
                    pathMode = 1;
                }
                if (mode != 2) {
                    setState(2097152, 8);
                } else {
                    setState(8, 0);
                }
            }
        }
        if (mode == 4 && specialCountdown > 0 && --specialCountdown == 0 && checkB2 == hashString(lookupKeys[2]) - hashSalt) {
            leaderCar = null;
            activeTeam = 0;
            // The restart point is 48 units in x and 121 units in y (7929856), each offset by a
            // random whole-unit amount.
            cameraX = 3145728 + (GameUtils.nextRandom() % 38 << 16);
            cameraY = 7929856 + (GameUtils.nextRandom() % 10 << 16);
            leaderCar = null;
            cameraPos2[0] = cameraX;
            cameraPos2[1] = cameraY;
            resetSpeedVector(cameraPos2);
            scores[0][5] = activeTeam;
            scores[1][5] = activeTeam;
            // The state pair is set both before and after formation setup, so the lanes and
            // opponents are laid out under the same states that stay in force.
            setState(131072, 0);
            setState(65536, 0);
            setupFormations();
            layoutLanes();
            updateOpponents(0, 5);
            updateOpponents(1, 5);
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
        if (mode == 3 && specialCountdown > 0 && --specialCountdown == 0 && checkState1 == hashString(lookupKeys[1]) - hashSalt) {
            // Before ten rounds, play ends once a side leads by more than the other can still
            // score. For example, after the increment cardCount 6 gives side 1 five minus three,
            // two left, so a 4 to 1 score ends it. From ten on, it ends after any even count with
            // unequal scores.
            if (++cardCount >= 10 && (cardCount & 1) == 0 && scores[0][8] != scores[1][8]
                    || cardCount < 10 && (scores[0][8] > scores[1][8] + (5 - cardCount / 2)
                            || scores[1][8] > scores[0][8] + (5 - (cardCount + 1) / 2))) {
                setState(1048576, 0);
                redrawNeeded = true;
            } else {
                cameraPos2[0] = 3145728;
                // The ball is placed 27 raw units short of the 160-unit end line.
                cameraPos2[1] = 10485733;
                resetRound();
            }
        }
        if (mode == 4 || mode == 2 || mode == 3) {
            dirtyScreen = false;
        }
        if (dirtyScreen) {
            long unusedTime = 0L;
            int elapsed;
            // For example, at 20 ticks per second, 2400 elapsed ticks give minute 2, second 0.
            matchMinute = (elapsed = (int) currentTime() - elapsedTicks) / framesPerSecond / 60;
            matchSecond = elapsed / framesPerSecond % 60;
            // The clock can only end a period while team 0 has the ball y at or below 120 units,
            // or team 1 at or above 40.
            active = (activeTeam != 0 || (cameraPos2[1] >> 16) - 120 <= 0)
                    && (activeTeam != 1 || (cameraPos2[1] >> 16) - 40 >= 0);
            // Five minutes past each period's end (50, 95, 20 or 35), the ball position no longer
            // matters. Ball flag 0x40 still blocks the end.
            if (matchMinute >= 50 && phase == 1 || matchMinute >= 95 && phase == 2 || matchMinute >= 20 && phase == 3
                    || matchMinute >= 35 && phase == 4) {
                active = true;
            }
            if ((cameraPos2[10] & 0x40) != 0) {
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
                // Last tick's limits are copied out before the reset to 160, so laneLimits always
                // holds the values from the previous full pass.
                laneLimits[0] = scores[0][7];
                laneLimits[1] = scores[1][7];
                for (int side = 0; side < 2; side++) {
                    scores[side][7] = 160;
                    for (int slot = 0; slot < 11; slot++) {
                        int[] player = units[side][slot];
                        if ((mode != 2 || side != 1 || slot <= 0)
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
                            boolean playerTackled = false;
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
                            // The leader of a side with scores[..][0] set is forced into action 13
                            // unless it is already in one of the listed actions. States 1, 2, 8
                            // and 16 are excluded.
                            if ((actionFlags & 0x1b) == 0 && player == leaderCar && scores[side][0] == 1
                                    && (side != activeTeam || (cameraPos2[10] & 0xa0) == 0)
                                    && (action = player[25]) != 13 && action != 14 && action != 69 && action != 71
                                    && action != 70 && action != 77 && action != 82 && action != 102 && action != 93
                                    && action != 94 && action != 101 && action != 98 && action != 83 && action != 86
                                    && action != 90 && action != 91 && action != 10) {
                                applyAction(player, side, 0, 0, 13);
                            }
                            int dx = cameraPos2[0] - player[0] >> 8;
                            int dy = cameraPos2[1] - player[1] >> 8;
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
                                    rot = 255 - rot;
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
                            movePlayer(player, side);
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
                            // then treated as not tackled.
                            try {
                                playerTackled = updatePlayer(player, side);
                            } catch (Exception ex) {}
                            if ((player[10] & 0x400) != 0 && !playerTackled && slot != 0) {
                                updateCarState(player, side);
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
        if (checkAi == hashString(lookupKeys[8]) - hashSalt && scores[activeTeam][0] == 0) {
            if (actionFlags == 256 && kicker != null && kicker[25] == 12) {
                if (fieldSprites != null) {
                    markFirstTarget = true;
                    hasSpecial = true;
                    kicker[28] = fieldSprites[13] << 1 | activeTeam;
                } else if (closeRival != null) {
                    markSecondTarget = true;
                    highNitroLatch = true;
                    kicker[28] = closeRival[13] << 1 | activeTeam;
                } else {
                    kicker[16] += GameUtils.nextRandom() % 55;
                    kicker[16] &= 0xff;
                }
            }
            if (actionFlags == 33554432 && kicker != null && kicker[25] == 12 && --timer <= 0) {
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
                overtakeSpeed = 50 + GameUtils.nextRandom() % 50;
                kickStrength = 50 + GameUtils.nextRandom() % 50;
                ballState[0] = 3145728 + x;
                // The height starts between 204800 and 401407 raw units, about 3.1 to 6.1 units,
                // when nextRandom is not negative.
                ballState[2] = 204800 + GameUtils.nextRandom() % 196608;
                ballLost = true;
                goalScored = true;
            }
            if (actionFlags == 65536 && kicker != null && kicker[25] == 12 && --timer <= 0) {
                int y = cameraPos2[1];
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
                    overtakeSpeed = 50 + GameUtils.nextRandom() % 50;
                    kickStrength = 50 + GameUtils.nextRandom() % 50;
                    goalScored = true;
                    ballState[0] = 3145728 + x;
                    ballState[1] = scores[activeTeam][6] == 1 ? 100 : 10485660;
                    ballState[2] = 204800 + GameUtils.nextRandom() % 196608;
                    ballLost = true;
                } else {
                    // The nearest opponent is the default target. It is replaced by the teammate
                    // within 60 units who is furthest along in the direction kicker[20] gives.
                    int[] target = findNearestOpponent(kicker, activeTeam, 0);
                    int bestY = 0;
                    if (kicker[20] == 128) {
                        bestY = 160;
                    }
                    for (int slot = 1; slot < 11; slot++) {
                        int[] player = units[activeTeam][slot];
                        if (slot != kicker[13] && player[30] < 60) {
                            if (kicker[20] == 128) {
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
                    fieldSprites = target;
                    autoPassed = true;
                    hasSpecial = true;
                    kicker[28] = fieldSprites[13] << 1 | activeTeam;
                }
            }
            if ((actionFlags & 0x82000) != 0 && --timer <= 0) {
                if (mode == 1) {
                    if ((GameUtils.nextRandom() & 0xf) > 10) {
                        if (autoSwitchObjects != null) {
                            hasSpecial = true;
                        }
                    } else if (focusSprite != null) {
                        highNitroLatch = true;
                    }
                } else if (mode == 2 && focusSprite != null) {
                    highNitroLatch = true;
                }
            }
            if ((actionFlags & 0xc00) != 0 && kicker != null && kicker[25] == 12) {
                // x is 48 units plus a random whole-unit offset, kept within 20 to 76 units. y is
                // set near the end line of the ball's half.
                ballState[0] = (GameUtils.nextRandom() % 20 << 16) + 3145728;
                if (ballState[0] < 1310720) {
                    ballState[0] = 1310720;
                }
                if (ballState[0] > 4980736) {
                    ballState[0] = 4980736;
                }
                if (cameraPos2[1] < 5242880) {
                    ballState[1] = (GameUtils.nextRandom() % 10 << 16) + 1114112;
                    if (ballState[1] > 2621440) {
                        ballState[1] = 2621440;
                    }
                    if (ballState[1] < 131072) {
                        ballState[1] = 131072;
                    }
                } else {
                    ballState[1] = (GameUtils.nextRandom() % 10 << 16) + 9371648;
                    if (ballState[1] > 10354688) {
                        ballState[1] = 10354688;
                    }
                    if (ballState[1] < 7864320) {
                        ballState[1] = 7864320;
                    }
                }
                if ((fieldSprites = findNearestOpponent(ballState, activeTeam, 0)) != null) {
                    markFirstTarget = true;
                    hasSpecial = true;
                    kicker[28] = fieldSprites[13] << 1 | activeTeam;
                }
            }
        }
        if (waitTicks > 0) {
            waitTicks--;
        }
        // The counter in cameraPos2[20] only grows while both speed components stay below 2000 raw
        // units. It is reset on any other tick.
        if (actionFlags == 64 && Math.abs(cameraPos2[3]) < 2000 && Math.abs(cameraPos2[4]) < 2000) {
            cameraPos2[20]++;
            // After 15 slow ticks, or 3 when ball flag 0x80 is clear, each side with scores[..][0]
            // at 0 sends its nearest player to the ball.
            if (cameraPos2[20] > 15 || cameraPos2[20] > 3 && (cameraPos2[10] & 0x80) == 0) {
                for (int side = 0; side < 2; side++) {
                    if (scores[side][0] == 0) {
                        int[] closest;
                        if ((closest = findNearestOpponent(cameraPos2, activeTeam, 1)) != leaderCar && closest[25] != 34
                                && closest[25] != 91) {
                            applyAction(closest, side, 0, 0, 34);
                        } else if (closest == leaderCar && closest[25] != 13 && closest[25] != 92 && closest[25] != 91
                                && closest[25] != 101 && closest[25] != 98 && closest[25] != 94 && closest[25] != 93
                                && closest[25] != 10 && closest[43] != 0) {
                            applyAction(closest, side, 0, 0, 13);
                        }
                    }
                }
            }
        } else {
            cameraPos2[20] = 0;
        }
    }
}
