import com.nokia.mid.ui.FullCanvas;


public final class GameEngine extends FullCanvas implements GameConfig, Runnable {
    private static Thread gameThread;
    private static int flashPhase;
    private static int[][][] frameTable;
    private static int maxTime;
    private static int framesPerSecond;
    private static int elapsedTicks;
    static int[][][] units;
    private static int ballX;
    private static int ballY;
    private static int[] cameraPos;
    public static int[][] scores;
    private static int[] bufferA;
    private static int[] activeState;
    private static int[] cameraPos2;
    private static int activeTeam;
    private static int[][] formationTable;
    private static int cooldown;
    public static int gameMode;
    public static int difficulty3;
    private static int[] sinTable;
    private static int lastArg;
    private static int timer;
    private static int[] leaderCar;
    private static int[] fieldSprites;
    private static int[] closeRival;
    private static int[] escortUnits;
    private static int[] activeShooter;
    private static int[] focusSprite;
    private static int[][] orderLists;
    private static int[] distanceTable;
    private static int cameraX;
    private static int cameraY;
    private static int[] ballState;
    private static int[] aiState;

    private static int[] ballActor;
    private static int activeSide;
    private static int[] currentRoute;
    private static int overtakeSpeed;
    private static boolean leftHeld2;
    private static boolean moveRightRequested;
    private static boolean moveUpRequested;
    private static boolean downHeld;
    private static int[] indexCounters;
    private static int delayA;
    private static int delayB;
    private static int distance;
    private static char[] charBuffer;
    private static int actionFlags;
    public static boolean vibrationEnabled;
    public static char[][][] glyphTable;

    public static byte[][] tileIndex;

    static int[] indexTable;
    private static int hoverIndex;
    private static int activeIndex;
    private static int[] cameraShake;

    private static int bias;



    private static boolean aiEnabled;
    private static boolean redrawNeeded;
    static String[] lookupKeys;

    static long hashSalt;
    private static long checkA2 = -1671684058;
    private static int eventGuard = -1938690742;
    private static long checkTimer = -108681091;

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
            setMenuChoice(false, -1);
        }
        // Scratch point of 13 ints, matching the unit record length used below. States 8192 and
        // 524288 use it as the probe for findNearestOpponent.
        int[] probe = new int[13];
        // Captured before the overwrite. Only state 16384 reads it, to test whether the previous
        // state was 64.
        int prevState = actionFlags;
        actionFlags = state;
        lastArg = arg;

        switch (state) {
            case 1:
                updateOpponents(0, 4);
                updateOpponents(1, 4);
                timer = 70;
                setMenuChoice(true, 0);
                break;
            case 2:
                setupFormations();
                timer = 275;
                // The hover and active indices and the menu choice reset only when this second key
                // comparison holds. The formation setup and timer apply either way.
                if (eventGuard == hashString(lookupKeys[8]) - hashSalt) {
                    hoverIndex = 0;
                    activeIndex = -1;
                    setMenuChoice(false, -1);
                }
                break;
            case 4: {
                updateOpponents(0, 0);
                updateOpponents(1, 0);
                timer = 50;
                // Slot index for the save data, looked up on the opposing side (activeSide ^ 1)
                // with ballActor[13].
                byte slot = tileIndex[activeSide ^ 1][ballActor[13]];
                ballActor[51]++;
                // Runs only when ballActor[51] has just gone from 0 to 1 and scores[other][0] is
                // 1. The low 3 bits of savedState[slot] hold a level counter.
                if (scores[activeSide ^ 1][0] == 1 && ballActor[51] == 1) {
                    int level = SaveData.savedState[slot] & 7;
                    level++;
                    SaveData.savedState[slot] &= ~7;
                    // When the level reaches 5 it wraps to 0, bit 0x10 is set and ballActor[51] is
                    // forced to 2. For example, a stored level of 4 becomes 0 plus 0x10 and takes
                    // the branch at the ballActor[51] == 2 check.
                    if (level >= 5) {
                        ballActor[51] = 2;
                        SaveData.savedState[slot] |= 0x10;
                        level = 0;
                    }
                    SaveData.savedState[slot] |= level;
                    // Bits 8..15 of savedState[20 + slot] form a counter. It is masked out,
                    // incremented and written back without touching the other bits.
                    int count = (SaveData.savedState[20 + slot] & 0xff00) >> 8;
                    count++;
                    SaveData.savedState[20 + slot] &= ~0xff00;
                    SaveData.savedState[20 + slot] |= count << 8;
                }
                if (ballActor[51] == 2) {
                    setMenuChoice(true, 8);
                    scores[activeSide ^ 1][13]++;
                    applyAction(ballActor, activeSide, 0, 5242880, 80);
                }
                else {
                    scores[activeSide ^ 1][14]++;
                    applyAction(ballActor, activeSide, 0, 0, 81);
                    if (currentRoute != null && currentRoute[25] == 86) {
                        currentRoute[0] = -262144;
                    }
                }
                // The low 3 bits of the glyph entry mirror ballActor[51] (0..2). The upper bits of
                // the char are kept.
                glyphTable[activeSide ^ 1][slot * 3 + 2][0] &= 0xfff8;
                glyphTable[activeSide ^ 1][slot * 3 + 2][0] |= (char) (ballActor[51] & 7);
                if (scores[activeSide ^ 1][0] == 1) {
                    SaveData.playerFlags[slot] = (byte) (glyphTable[activeSide ^ 1][slot * 3 + 2][0] & 7);
                    // Bit 0x10 lies inside the 0x38 field. So when the level wrap above happened
                    // in this same call, this counter is skipped. Setting 0x20 makes the field
                    // nonzero, so this branch runs at most once per slot.
                    if (ballActor[51] == 2
                            && (SaveData.savedState[slot] & 0x38) >> 3
                                    == 0) {
                        SaveData.savedState[slot] |= 0x20;
                        // Bits 16..23 of savedState[20 + slot] form a second counter, updated the
                        // same way as the one in bits 8..15.
                        int count = (SaveData.savedState[20 + slot] & 0xff0000) >> 16;
                        count++;
                        SaveData.savedState[20 + slot] &= ~0xff0000;
                        SaveData.savedState[20 + slot] |= count << 16;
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
                setMenuChoice(true, 4);
                break;
            }
            case 16:
                cameraPos2[0] = 3145728;
                cameraPos2[1] = 5242880;
                cameraPos2[2] = 0;
                resetSpeedVector(cameraPos2);
                cameraPos2[10] = 0;
                activeState = cameraPos2;
                redrawNeeded = true;
                timer = 10;
                setMenuChoice(true, 4);
                break;
            case 32:
            case 8388608:
                aiState[0] = 3145728;
                aiState[1] = 5242880;
                aiState[6] = -5;
                SoundManager.playEffect(0);
                timer = 80;
                if (gameMode != 4 && gameMode != 3) {
                    int side;
                    // Which side scores depends on the half cameraPos2 ended in (y below or above
                    // 5242880, which is 80 << 16). scores[0][6] flips the mapping.
                    if (cameraPos2[1] < 5242880) {
                        side = scores[0][6] == 0 ? 0 : 1;
                    }
                    else {
                        side = scores[0][6] == 1 ? 0 : 1;
                    }
                    // bias is taken before the increment below, so it holds the difference as it
                    // stood before this event.
                    bias = scores[0][8] - scores[1][8];
                    scores[side ^ 1][8]++;
                    updateOpponents(side, 7);
                    if (state == 0x20) {
                        setMenuChoice(true, 6);
                    }
                    else {
                        setMenuChoice(true, 7);
                    }
                }
                break;
            case 64:
                overtakeSpeed = 0;
                aiEnabled = true;
                // Moves the time base back by ballX * maxTime + ballY * framesPerSecond. Timing
                // then resumes from those amounts instead of from zero.
                elapsedTicks = (int) currentTime() - ballX * maxTime - ballY * framesPerSecond;
                cameraPos2[10] &= ~0x100;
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
                cameraShake[0] = 220;
                leaderCar = null;
                fieldSprites = null;
                closeRival = null;
                cameraPos2[0] = cameraPos[0];
                cameraPos2[1] = cameraPos[1];
                cameraPos2[2] = cameraPos[2];
                resetSpeedVector(cameraPos2);
                // Index 10 is accepted regardless of half, as a fallback. It is still skipped if
                // ineligible, in which case no unit is sent.
                for (int i = 1; i < 11; i++) {
                    int[] unit = units[activeTeam][i];
                    if (i == 10
                            || (unit[0] < 3145728
                                    && cameraPos[0] < 3145728)
                            || (unit[0] > 3145728
                                    && cameraPos[0] > 3145728)) {
                        if (unit[51] < 2 && (unit[10] & 0x1000000) == 0) {
                            // The unit is placed 3 << 16 (196608) further from the x midline
                            // 3145728 than cameraPos, on the same side.
                            applyAction(unit, -1, cameraPos[0] + (cameraPos[0] < 3145728 ? -196608 : 196608), cameraPos[1], 11);
                            break;
                        }
                    }
                }
                break;
            case 512:
                timer = 5;
                break;
            case 1024: {
                cameraShake[0] = 220;
                leaderCar = null;
                cameraPos2[0] = cameraPos[0] < 3145728 ? 1 : 6225920;
                cameraPos2[1] = cameraPos[1] < 5242880 ? 1 : 10420224;
                cameraPos2[2] = 0;
                resetSpeedVector(cameraPos2);
                int[] shooter;
                // activeShooter and the local reference the same array, so the mode-specific
                // adjustments below affect both.
                activeShooter = shooter = findFreeUnit(0, activeTeam);
                layoutLanes();
                applyAction(shooter, -1, cameraPos2[0] + (cameraPos2[0] < 3145728 ? -262144 : 262144), cameraPos2[1], 11);
                layoutPieces();
                // Resets ballState to (48, 21) in << 16 units. In the y > 80 half it is mirrored:
                // 10485760 - 1376256 = 9109504, i.e. y = 139.
                ballState[0] = 3145728;
                ballState[1] = 1376256;
                ballState[2] = 0;
                if (cameraPos2[1] > 5242880) {
                    ballState[1] = 10485760 - ballState[1];
                }
                break;
            }
            // Sets the timer, then shares the input and ballState reset with 2048 and 65536. Those
            // two keep whatever timer was already set.
            case 33554432:
                timer = 20;
                // falls through
            case 2048:
            case 65536:
                leftHeld2 = false;
                moveRightRequested = false;
                moveUpRequested = false;
                downHeld = false;
                ballState[0] = 3145728;
                ballState[1] = 1376256;
                ballState[2] = 0;
                if (cameraPos2[1] > 5242880) {
                    ballState[1] = 10485760 - ballState[1];
                }
                break;
            case 4096:
                timer = 10;
                break;
            case 8192: {
                cameraShake[0] = 220;
                activeShooter = null;
                leaderCar = null;
                escortUnits = null;
                focusSprite = null;
                timer = 40;
                if (cameraPos[0] < 3145728) {
                    cameraPos2[0] = 2293760;
                }
                else {
                    cameraPos2[0] = 3932160;
                }
                if (cameraPos[1] < 5242880) {
                    cameraPos2[1] = 589824;
                }
                else {
                    cameraPos2[1] = 9895936;
                }
                cameraPos2[2] = 0;
                resetSpeedVector(cameraPos2);
                layoutLanes();
                // x0 is 13 << 16 (851968) either side of the midline. y0 is 2 << 16 near one end
                // or 158 << 16 near the other, following cameraPos's half.
                int x0 = 3145728 + (cameraPos[0] < 3145728 ? -851968 : 851968);
                int y0 = cameraPos[1] < 5242880 ? 131072 : 10354688;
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
                                            && cameraPos2[0] <= 3145728
                                            || (idx == formationTable[scores[side][1]][1]
                                                    && cameraPos2[0] > 3145728))) {
                                escortUnits = unit;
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
                probe[0] = cameraPos2[0];
                // The probe's y is 80 << 16 plus 0..9 whole units from nextRandom().
                probe[1] = 5242880 + (GameUtils.nextRandom() % 10 << 16);
                int[] mine = findNearestOpponent(probe, activeTeam, 1);
                int[] theirs = findNearestOpponent(probe, activeTeam ^ 1, 1);
                // findNearestOpponent leaves its result in the static distance. Calls are repeated
                // so each side's distance can be captured in turn. The second call's result must
                // be read last. On a tie the active team's unit wins, because the test is strict
                // >.
                findNearestOpponent(probe, activeTeam, 1);
                int prevDistance = distance;
                findNearestOpponent(probe, activeTeam ^ 1, 1);
                if (prevDistance > distance) {
                    focusSprite = theirs;
                }
                else {
                    focusSprite = mine;
                }
                // In mode 2, team 1 always gets the opposing unit and team 0 its own, whatever the
                // distances.
                if (gameMode == 2) {
                    if (activeTeam == 1) {
                        focusSprite = theirs;
                    }
                    else {
                        focusSprite = mine;
                    }
                }
                break;
            }
            case 16384: {
                SoundManager.playEffect(0);
                cameraPos[0] = cameraPos2[0];
                cameraPos[1] = cameraPos2[1];
                cameraPos[2] = cameraPos2[2];
                timer = 25;
                // low bit selects the team, the rest the player index
                int holder = cameraPos2[18];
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
                cameraPos2[10] = 0;
                break;
            }
            case 131072: {
                flashPhase = 0;
                activeShooter = null;
                leaderCar = null;
                cameraShake[0] = 220;
                for (int i = 0; i < 5; i++) {
                    cameraPos2[i] = 0;
                }
                cameraPos2[0] = cameraX;
                cameraPos2[1] = cameraY;
                layoutLanes();
                if (checkA2 == hashString(lookupKeys[3]) - hashSalt) {
                    int other = activeTeam ^ 1;
                    int team = activeTeam;
                    int[] target = new int[13];
                    int[] start;
                    int dir;
                    (start = new int[13])[0] = cameraPos2[0];
                    start[1] = cameraPos2[1];
                    int sign;
                    // sign is -1 left of the midline and +1 right of it. tx sits 5.5 << 16
                    // (360448) from the midline on the same side as the ball.
                    int tx = (sign =
                        cameraPos2[0] < 3145728 ? -1 : 1) * 360448 + 3145728;
                    int ty;
                    if (team == 0 && scores[0][6] == 1
                        || team == 1 && scores[1][6] == 1) {
                        ty = 0;
                    }
                    else {
                        ty = 10485760;
                    }
                    int heading = GameUtils.atan2Angle(
                            tx - cameraPos2[0] >> 8, ty - cameraPos2[1] >> 8);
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
                int tx = (cameraPos2[0] < 3145728 ? 1 : -1) * 360448 + 3145728;
                int ty;
                if (activeTeam == 0 && scores[0][6] == 1
                    || activeTeam == 1 && scores[1][6] == 1) {
                    ty = 0;
                }
                else {
                    ty = 10485760;
                }
                int heading = GameUtils.atan2Angle(
                        tx - cameraPos2[0] >> 8, ty - cameraPos2[1] >> 8);
                int[] shooter;
                // The unit is placed 10 table units behind cameraPos2, against the heading.
                applyAction(shooter = findFreeUnit(1, activeTeam), activeTeam, cameraPos2[0] - sinTable[heading & 0xff] * 10,
                        cameraPos2[1] - sinTable[heading + 64 & 0xff] * 10, 11);
                if (gameMode == 4) {
                    // In mode 4 fields 0/1 are snapped to fields 14/15.
                    shooter[0] = shooter[14];
                    shooter[1] = shooter[15];
                }
                layoutPieces();
                break;
            }
            case 262144: {
                leaderCar = null;
                activeShooter = null;
                if (cameraPos2[0] < 3145728) {
                    units[activeTeam][0][14] = 2162688;
                }
                else {
                    units[activeTeam][0][14] = 4128768;
                }
                if (cameraPos2[1] < 5242880) {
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
                                            && cameraPos2[0] <= 3145728
                                            || (idx == formationTable[scores[side][1]][1]
                                                    && cameraPos2[0] > 3145728))) {
                                escortUnits = unit;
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
                cameraShake[0] = 220;
                activeShooter = null;
                leaderCar = null;
                escortUnits = null;
                focusSprite = null;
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
                                            && cameraPos2[0] <= 3145728
                                            || (idx == formationTable[scores[side][1]][1]
                                                    && cameraPos2[0] > 3145728))) {
                                escortUnits = unit;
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
                probe[0] = cameraPos2[0];
                probe[1] = 5242880 + (GameUtils.nextRandom() % 10 << 16);
                int[] mine = findNearestOpponent(probe, activeTeam, 0);
                int[] theirs = findNearestOpponent(probe, activeTeam ^ 1, 0);
                findNearestOpponent(probe, activeTeam, 0);
                int prevDistance = distance;
                findNearestOpponent(probe, activeTeam ^ 1, 0);
                if (prevDistance > distance) {
                    focusSprite = theirs;
                }
                else {
                    focusSprite = mine;
                }
                if (gameMode == 2) {
                    if (activeTeam == 1) {
                        focusSprite = theirs;
                    }
                    else {
                        focusSprite = mine;
                    }
                }
                break;
            }
            case 1048576:
                aiState[0] = 3145728;
                aiState[1] = 5242880;
                aiState[6] = -5;
                activeState = aiState;
                SoundManager.playEffect(1);
                updateOpponents(0, 6);
                updateOpponents(1, 6);
                timer = 100;
                setMenuChoice(true, 1);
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
                cameraShake[0] = 220;
                leaderCar = null;
                cameraPos2[0] = 3145728;
                cameraPos2[1] = cameraPos2[1] < 5242880 ? 1114112 : 9371648;
                cameraPos2[10] = 0;
                cameraPos2[2] = 0;
                resetSpeedVector(cameraPos2);
                if (gameMode == 3) {
                    // Mode 3 takes the unit given by the per-team counter. Other modes search with
                    // findFreeUnit.
                    activeShooter = units[activeTeam][indexCounters[activeTeam]];
                }
                else {
                    activeShooter = findFreeUnit(2, activeTeam);
                }
                applyAction(activeShooter, -1, cameraPos2[0],
                        cameraPos2[1] + (cameraPos2[1] < 5242880 ? 393216 : -393216), 11);
                ballState[0] = 3145728;
                ballState[1] = 1376256;
                ballState[2] = 0;
                if (cameraPos2[1] > 5242880) {
                    ballState[1] = 10485760 - ballState[1];
                }
                break;
            case 134217728:
                leftHeld2 = false;
                moveRightRequested = false;
                moveUpRequested = false;
                downHeld = false;
                delayA = 50;
                delayB = 50;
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
                // vibrationEnabled selects which of two fixed positions aiState starts from. The x
                // of -983040 is -15 << 16.
                if (vibrationEnabled) {
                    aiState[1] = 5046272;
                    aiState[0] = 7274496;
                }
                else {
                    aiState[1] = 5439488;
                    aiState[0] = -983040;
                }
                activeState = aiState;
                setMenuChoice(true, 5);
                updateOpponents(0, 4);
                updateOpponents(1, 4);
                timer = 25;
                redrawNeeded = true;
                break;
        }
    }
}
