import com.nokia.mid.ui.FullCanvas;

/**
 * Match canvas: both teams' players, the ball and the match AI.
 */
public final class GameEngine extends FullCanvas implements GameConfig, Runnable {
    private static Thread gameThread;
    private static int[][] animTable;
    private static int[][][] frameTable;
    public static int mode;
    /**
     * Indexed [team][player index] and holds one int record per player. Slot 25 holds the state,
     * slot 26 the next state and slot 27 a frame countdown.
     */
    static int[][][] units;
    private static int auxCounter;
    public static int skillLevel;
    private static int targetX;
    private static int targetY;
    private static int targetHeight;
    private static int leftHeight;
    private static int curve;
    private static int aggression;
    private static int[] auxValues;
    /**
     * Slots 0, 6 and 11 of each team's row are read below. Slot 6 is 0 or 1 and selects which end
     * line a team's targets use. Slot 11 gains one for each planned keeper save.
     */
    public static int[][] scores;
    private static int[] aimPosX;
    private static int[] aimPosY;
    private static int[] kickMeter;
    private static int[] outX;
    private static int[] bufferA;
    private static int[] bufferB;
    private static int[] leaderCar;
    private static int[] cameraPos2;
    private static int counterA;
    private static int awayChances;
    private static int activeTeam;
    private static int lastIndex;
    private static int cooldown;
    public static int gameMode;
    /**
     * One full turn is 256 steps. The cosine of angle a is read as sinTable[a + 64 & 0xff], so
     * every index is masked to 0..255.
     */
    private static int[] sinTable;
    private static int pendingKick;
    private static int timer;
    private static int[] activeShooter;
    private static int[] fieldSprites;
    private static int[] closeRival;
    private static int[] escortUnits;
    private static int[] kickTaker;
    private static int[] focusSprite;
    private static int cameraX;
    private static int cameraY;
    private static int[] ballState;
    private static int[] ballActor;
    private static int activeSide;
    private static int[] currentRoute;
    private static int kickType;
    private static int overtakeSpeed;
    private static byte[][][] byteTables;
    private static boolean hasSpecial;
    private static boolean highNitroLatch;
    private static boolean ballHeld;
    private static boolean ballLost;
    private static boolean goalScored;
    private static boolean foulTriggered;
    private static boolean halfTimeFlag;
    private static boolean passPending;
    private static boolean ballInZone;
    private static int difficulty;
    private static boolean[][] collisionFlags;
    private static int delayA;
    private static int delayB;
    private static int nearestDistance;
    private static int[] actorFlags;
    private static int[] lastTrack;
    private static int flagBits;
    private static int frame;
    private static int moveSign;
    private static int actionFlags;
    public static char[][][] glyphTable;
    public static byte[][] tileIndex;
    static int[] indexTable;
    private static byte pathMode;
    static String[] checkStrings;
    static long hashOffset;
    /**
     * Each value is compared with stringHash(checkStrings[n]) - hashOffset. On a mismatch the
     * guarded step is skipped or gives a neutral result.
     */
    private static int expectedHash0 = -1757983097;
    private static long expectedHash3 = -1671684058;
    private static long expectedHash7 = -1256792633;
    private static long expectedHash9 = -1814324598;
    private static int expectedHash10 = -106482985;
    private static int expectedHash14 = -1867857405;
    private static int expectedHash18 = -779149751;

    /**
     * Runs one step of a player's state machine (state in player[25]).
     * Returns whether the player was handled as busy this frame.
     */
    private static boolean updatePlayer(int[] player, int team) {
        // integrity check
        if (expectedHash10 != stringHash(checkStrings[10]) - hashOffset) {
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
        if ((glyphTable[0][tileIndex[0][player[13]] * 3 + 2][0] & 8) != 0) {
            skilled = 1;
        }
        int side = team;
        int playerIndex = player[13];
        // States 39 to 61 follow a curve stored in frameTable[side][0]. Each of these states owns
        // seven actorFlags entries starting at (state - 39) * 7, so state 41 uses entries 14 to
        // 20. Entry 6 is a bit set, entries 3 and 4 are offsets, and entry 5 is the follow-up
        // state.
        if (state >= 39 && state <= 61) {
            int[] trajectory = frameTable[side][0];
            int flagBase = (player[25] - 39) * 7;
            handled = true;
            moveSign = 1;
            player[10] |= 1;
            // Bit 0x100 mirrors the horizontal offset applied after the curve position.
            if ((actorFlags[flagBase + 6] & 0x100) != 0) {
                moveSign = -1;
            }
            // While bit 0x800000 is set the curve is still being walked. path[3] is the parameter
            // out of 256 and path[4] is the step per frame.
            if ((trajectory[10] & 0x800000) != 0) {
                frameTable[side][0][10] |= 1;
                int[] path = frameTable[side][0];
                int reachedEnd;
                if (expectedHash3 != stringHash(checkStrings[3]) - hashOffset) {
                    reachedEnd = 0;
                } else if (path[3] + path[4] >= 256) {
                    path[3] = 256 - path[4];
                    interpolateBezier(path, outX, bufferA, bufferB);
                    int prevX = path[0];
                    int prevY = path[1];
                    int prevZ = path[2];
                    path[3] = 256;
                    interpolateBezier(path, outX, bufferA, bufferB);
                    path[3] = path[0] - prevX;
                    path[4] = path[1] - prevY;
                    path[5] = path[2] - prevZ;
                    // Clearing the bit ends the walk, so the next frame takes the landing branch.
                    path[10] &= ~0x800000;
                    reachedEnd = 1;
                } else {
                    path[3] += path[4];
                    interpolateBezier(path, outX, bufferA, bufferB);
                    reachedEnd = 0;
                }
                // Velocity is copied only on the final step, while position is copied every step.
                if (reachedEnd != 0) {
                    copyValues(frameTable[side][0], player, 3, 3);
                }
                copyValues(frameTable[side][0], player, 0, 3);
                if ((actorFlags[flagBase + 6] & 4) != 0) {
                    copyValues(frameTable[side][0], cameraPos2, 0, 3);
                }
                // The actorFlags offsets are added on top of the curve position. A negative
                // moveSign mirrors the x offset.
                player[0] += moveSign * actorFlags[flagBase + 3];
                player[2] -= actorFlags[flagBase + 4];
            } else if (player[2] <= 0 && player[27] <= 0) {
                if ((actorFlags[flagBase + 6] & 0x84) != 0) {
                    if (gameMode == 1 || gameMode == 2) {
                        setState(262144, -1);
                    }
                    applyAction(player, side, 0, 0, 29);
                } else if ((cameraPos2[10] & 0x40) == 0 && player[2] <= 0 && cameraPos2[2] <= 0) {
                    applyAction(player, side, 0, 0, 26);
                }
            }
            // The grid key ORs the side into 0x3e, giving 0x3e for side 0 and 0x3f for side 1.
            addToGrid(frameTable[side][0], 0x3e | side);
            if ((actorFlags[flagBase + 6] & 2) != 0) {
                // Aim coordinates are shifted left by 10 before the difference with cameraPos2,
                // and the result is reduced by 8 bits for atan2Angle.
                dirX = (aimPosX[0] << 10) - cameraPos2[0] >> 8;
                dirY = (aimPosY[0] << 10) - cameraPos2[1] >> 8;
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
                    updateCarState(player, side);
                    int kickSide = side;
                    int[] kicker = player;
                    if (expectedHash10 == stringHash(checkStrings[10]) - hashOffset) {
                        int kickTeam = kickSide;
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
                                cameraPos2[2] = 0;
                                cameraPos2[5] = 65536;
                                break;
                            case 49:
                                {
                                    setCarState(kicker, 45);
                                    // The shot angle adds a half turn plus 0 to 31 random steps,
                                    // so the ball leaves roughly away from the aim point.
                                    int shotAngle = GameUtils.atan2Angle((aimPosX[0] << 10) - cameraPos2[0] >> 8, (aimPosY[0] << 10) - cameraPos2[1] >> 8)
                                            + (128 + (GameUtils.nextRandom() & 0x1f));
                                    // The start height is above the kicker: kicker height plus
                                    // kicker[12] << 8 plus 32768.
                                    cameraPos2[2] = kicker[2] + (kicker[12] << 8) + 32768;
                                    cameraPos2[3] = sinTable[shotAngle & 0xff];
                                    cameraPos2[4] = sinTable[shotAngle + 64 & 0xff];
                                    cameraPos2[5] = 204800;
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
                                    int shotAngle = GameUtils.atan2Angle((aimPosX[0] << 10) - cameraPos2[0] >> 8, (aimPosY[0] << 10) - cameraPos2[1] >> 8) + (GameUtils.nextRandom() & 0x1f);
                                    cameraPos2[3] = sinTable[shotAngle & 0xff];
                                    cameraPos2[4] = sinTable[shotAngle + 64 & 0xff];
                                    cameraPos2[5] = 204800;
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
                            goalDx = 3866624 - cameraPos2[0];
                        } else {
                            goalDx = 2424832 - cameraPos2[0];
                        }
                        // The target y is either 160 << 16 or 0, chosen by scores[kickTeam][6].
                        int angle = GameUtils.atan2Angle(goalDx >> 8, ((scores[kickTeam][6] == 1 ? 160 : 0) << 16) - cameraPos2[1] >> 8);
                        cameraPos2[3] = sinTable[angle & 0xff];
                        cameraPos2[4] = sinTable[angle + 64 & 0xff];
                        // cameraPos2 is placed along the chosen direction at twice frameTable slot
                        // 11 from the path point.
                        cameraPos2[0] = frameTable[kickTeam][0][0] + (sinTable[angle & 0xff] * (frameTable[kickTeam][0][11] << 1) >> 8);
                        cameraPos2[1] = frameTable[kickTeam][0][1] + (sinTable[angle + 64 & 0xff] * (frameTable[kickTeam][0][11] << 1) >> 8);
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
            // Flag 0x80 pins cameraPos2 to the player. It sits 24576 (0.375 units) back along the
            // mirrored x and 16384 above, except with animation 6, where it takes the player
            // position exactly.
            if ((actorFlags[flagBase + 6] & 0x80) != 0) {
                resetSpeedVector(cameraPos2);
                if (player[23] != 6) {
                    cameraPos2[0] = player[0] - moveSign * 24576;
                    cameraPos2[1] = player[1];
                    cameraPos2[2] = player[2] + 16384;
                } else {
                    copyValues(player, cameraPos2, 0, 3);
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
                // Index 0 never idles in state 0 and is sent straight to state 26; units[team][0]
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
                    // State 9 is the carrier. It becomes leaderCar, and player[48] counts the
                    // frames spent in this state.
                    leaderCar = player;
                    player[48]++;
                    chooseRival(player);
                    // AI steering applies only while scores[side][0] is 0 and the mode is not 5.
                    // Otherwise the carrier becomes activeShooter.
                    if (scores[side][0] == 0) {
                        if (gameMode != 5) {
                            int[] carrier = player;
                            if (expectedHash18 == stringHash(checkStrings[18]) - hashOffset) {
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
                                if (ballInZone && (difficulty == 0 || difficulty == 1)) {
                                    easyPass = 1;
                                }
                                int centerOffset;
                                // The near-goal zone is y past 8716288 (133 units) or before
                                // 1703936 (26 units), within 2621440 (40 units) of the centre x.
                                if ((scores[activeTeam][6] == 0 && cameraPos2[1] > 8716288 || scores[activeTeam][6] == 1 && cameraPos2[1] < 1703936)
                                        && (centerOffset = cameraPos2[0] - 3145728) > -2621440 && centerOffset < 2621440) {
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
                                                int facing;
                                                // The wrapped difference is folded into 0..128, so
                                                // headings 250 and 5 compare as 10 apart.
                                                int turnSign = (facing = (units[activeTeam ^ 1][opponent][29] + 128 & 0xff) - heading) > 0 ? 1 : -1;
                                                if (facing < -128 || facing > 128) {
                                                    turnSign = -turnSign;
                                                }
                                                if (facing < 0) {
                                                    facing = -facing;
                                                }
                                                if (facing > 128) {
                                                    facing = 255 - facing;
                                                }
                                                if (--frame <= 0 && facing <= 16) {
                                                    turned = 1;
                                                    cameraPos2[19] = heading + 32 * (-1 * turnSign) & 0xff;
                                                    frame = 15;
                                                }
                                            }
                                        }
                                    } else if (carrier[20] == 0 && aheadX < 3145728 || carrier[20] == 128 && aheadX > 3145728) {
                                        cameraPos2[19] = heading + 32 & 0xff;
                                    } else {
                                        cameraPos2[19] = heading - 32 & 0xff;
                                    }
                                } else {
                                    // A look-ahead past a side line always counts as a turn, which
                                    // blocks the goal-ward heading below.
                                    if (carrier[20] == 0 && aheadX < 0 || carrier[20] == 128 && aheadX > 6291456) {
                                        cameraPos2[19] = heading + 32 & 0xff;
                                    } else {
                                        cameraPos2[19] = heading - 32 & 0xff;
                                    }
                                    turned = 1;
                                }
                                findNearestOpponent(carrier, activeTeam ^ 1, 0);
                                // Without a turn, the carrier heads for its home x at an end line
                                // when it is fresh (under 5 frames) or the nearest opponent is
                                // beyond 983040 (15 << 16).
                                if (turned == 0 && (carrier[48] < 5 || nearestDistance > 983040)) {
                                    int toX = carrier[18] - carrier[0] >> 8;
                                    int toY = (scores[activeTeam][6] == 1 ? 0 : 10485760) - carrier[1] >> 8;
                                    cameraPos2[19] = GameUtils.atan2Angle(toX, toY);
                                }
                                // The near-goal zone sets ballLost, which drives the
                                // finishManeuver branch below. Otherwise a long run or an easy
                                // zone picks a pass target: fieldSprites sets hasSpecial,
                                // closeRival sets highNitroLatch.
                                if (nearGoal != 0) {
                                    ballLost = true;
                                } else if (easyPass != 0 || ranFar != 0) {
                                    if (fieldSprites != null && fieldSprites[13] > 0) {
                                        // Targets are coded as index << 1 | team; index 5 on team
                                        // 1 gives 11.
                                        carrier[28] = fieldSprites[13] << 1 | activeTeam;
                                        hasSpecial = true;
                                    } else if (closeRival != null && closeRival[13] > 0) {
                                        carrier[28] = closeRival[13] << 1 | activeTeam;
                                        highNitroLatch = true;
                                    }
                                }
                            }
                        }
                    } else {
                        activeShooter = player;
                    }
                    // Bit 0x400 on the player gates all ball handling this frame.
                    if ((player[10] & 0x400) != 0) {
                        handled = true;
                        int speed = player[42];
                        int wanted;
                        if ((wanted = cameraPos2[19] & 0xff) != (player[16] & 0xff)) {
                            // A turn wider than player[36] costs grip: player[6] drops by 12 down
                            // to a floor of 128, and speed scales by 220/256, about 86 percent.
                            int turn = wanted - player[16];
                            int turnLimit = player[36];
                            if (turn < 0) {
                                turn = -turn;
                            } else if (turn > 128) {
                                turn = 255 - turn;
                            }
                            if (turn < turnLimit) {
                                if (cameraPos2[5] == 0) {
                                    cameraPos2[5] = 16383;
                                }
                            } else {
                                player[6] -= 12;
                                if (player[6] < 128) {
                                    player[6] = 128;
                                }
                                speed = speed * 220 >> 8;
                            }
                            player[16] = cameraPos2[19];
                            player[17] = cameraPos2[19];
                        }
                        // Either latch sends a pass with flags 1 (hasSpecial) or 4
                        // (highNitroLatch). Both latches are cleared once the pass is set.
                        if (!hasSpecial && !highNitroLatch) {
                            if (ballHeld) {
                                setWaypoint(player, units[player[28] & 1][player[28] >> 1], 4, -1);
                                ballHeld = false;
                                acted = 1;
                            }
                        } else {
                            int passFlags = highNitroLatch ? 4 : 1;
                            int[] receiver = units[player[28] & 1][player[28] >> 1];
                            // (random & 0xff) - player[38] >> 3 > 0 needs a roll at least 8 above
                            // player[38]. Bit 8 is added only when the receiver is also more than
                            // 3 distance steps away.
                            if ((skilled != 0 || (GameUtils.nextRandom() & 0xff) - player[38] >> 3 > 0) && rivalDistanceScale(cameraPos2, receiver) > 3) {
                                passFlags |= 8;
                            }
                            setWaypoint(player, receiver, passFlags, -1);
                            hasSpecial = false;
                            highNitroLatch = false;
                            acted = 1;
                        }
                        if (ballLost) {
                            // The facing must point toward the target end: 0..63 or 192..255 when
                            // scores[side][6] is 0, otherwise 64..191. If not, the wanted heading
                            // is set and the check repeats next frame.
                            int facing = player[17];
                            int onTarget = 1;
                            if (scores[side][6] == 0) {
                                if ((facing < 0 || facing >= 64) && (facing < 192 || facing >= 256)) {
                                    onTarget = 0;
                                    cameraPos2[19] = 0;
                                }
                            } else if (facing < 64 || facing >= 192) {
                                onTarget = 0;
                                cameraPos2[19] = 128;
                            }
                            if (onTarget != 0) {
                                finishManeuver(player);
                                ballLost = false;
                                acted = 1;
                            }
                        } else {
                            int dribbleSpeed = speed * 100 >> 8;
                            // The dribble heading snaps to the nearest of eight directions. For
                            // example, 50 + 16 = 66, and 66 & 0xe0 = 64. The ball sits half a
                            // velocity step ahead at 100/256 of the player's speed.
                            int snapped = (cameraPos2[19] + 16 & 0xe0) >> 5 << 5;
                            copyValues(player, cameraPos2, 0, 2);
                            cameraPos2[3] = sinTable[snapped] * dribbleSpeed >> 8;
                            cameraPos2[4] = sinTable[snapped + 64 & 0xff] * dribbleSpeed >> 8;
                            cameraPos2[0] += cameraPos2[3] >> 1;
                            cameraPos2[1] += cameraPos2[4] >> 1;
                        }
                    }
                    if (acted == 0) {
                        // Without any pass, finish or hand-off this frame, the carrier steers with
                        // mode 84.
                        aimAtTarget(84, player);
                    }
                    // Set when a state change this frame moved the player off states 9 and 37.
                    if (scores[side][0] == 1 && player[25] != 9 && player[25] != 37) {
                        halfTimeFlag = true;
                    }
                    break;
                }
            case 10:
                if (scores[side][0] == 1) {
                    activeShooter = player;
                }
                // State 10 waits for the ball. While bit 0x400 is clear and cameraPos2 bit 0x20 is
                // set, the player stands still and counts down player[27].
                if ((player[10] & 0x400) == 0) {
                    chooseRival(player);
                    if ((cameraPos2[10] & 0x20) != 0) {
                        if (player[27] <= 0 && (cameraPos2[10] & 0x400) != 0) {
                            if (scores[side][0] == 1 && playerIndex != 0) {
                                applyAction(player, side, 0, 0, 13);
                                activeShooter = player;
                            }
                            break;
                        }
                        player[27]--;
                        resetSpeedVector(player);
                        player[10] |= 1;
                        // A first-time action needs: cameraPos2 bit 0x400 clear, kickMeter[3] of
                        // at least 306, player[30] under 5, and a pending counterA or awayChances.
                        // A pass-type state (103 or 69) is tried first, then the goal-side states
                        // 70, 102, 82 or 71.
                        if ((cameraPos2[10] & 0x400) == 0 && kickMeter[3] >= 306 && player[30] < 5 && (counterA != 0 || awayChances != 0)) {
                            if (scores[side][0] == 1 && counterA > 0 || player[23] != 2 && scores[side][0] == 0 && (GameUtils.nextRandom() & 0x1f) > 25) {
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
                            if (scores[side][0] == 1 && awayChances > 0 || player[23] != 2 && scores[side][0] == 0 && player[43] == 3
                                    && player[0] > 2424832 && player[0] < 3866624 && (GameUtils.nextRandom() & 0x1f) > 20) {
                                if (goalDistance < 1638400) {
                                    // With awayChances under 50 the player takes state 70.
                                    // Otherwise it faces 0 or 128 depending on which half of the
                                    // length (5242880, 80 units) it is in.
                                    if (awayChances < 50) {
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
                            // When cameraPos2 is at height 313344 or above, animation 2 is used if
                            // awayChances is 0, else 35. Lower, the animation is 31 if awayChances
                            // is positive, else 3.
                            if (cameraPos2[2] >= 313344) {
                                if (awayChances == 0) {
                                    setCarState(player, 2);
                                    break;
                                }
                                setCarState(player, 35);
                                player[17] = player[29];
                                if (player[1] > 5242880) {
                                    player[17] = 0;
                                } else {
                                    player[17] = 128;
                                }
                                player[17] = player[29];
                                break;
                            }
                            if (awayChances > 0) {
                                setCarState(player, 31);
                                break;
                            }
                            setCarState(player, 3);
                        }
                        break;
                    }
                    // cameraPos2 bit 0x20 clearing while the player waits sends it back to state
                    // 0.
                    applyAction(player, side, 0, 0, 0);
                }
                break;
            case 11:
                kickTaker = player;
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
                // foulTriggered is consumed once by whichever of states 11, 12 or 29 runs first.
                if (foulTriggered) {
                    foulTriggered = false;
                    resetCarPositions();
                }
                if ((actionFlags & 0x3000000) != 0) {
                    leaderCar = player;
                }
                break;
            case 12:
                kickTaker = player;
                handled = true;
                // State 12 tests actionFlags groups in a fixed priority and the first match wins.
                // Most groups wait for a pass target (hasSpecial or highNitroLatch) before moving
                // on.
                if ((actionFlags & 0x2010800) == 0) {
                    leaderCar = player;
                }
                if (foulTriggered) {
                    foulTriggered = false;
                    resetCarPositions();
                }
                if ((actionFlags & 0x180) != 0) {
                    int step = player[22];
                    // cameraPos2 is placed (step - 1) times 275/256 of a sine step ahead, at
                    // height 332800.
                    cameraPos2[0] = player[0] + (step - 1) * (sinTable[player[17]] * 275 >> 8);
                    cameraPos2[1] = player[1] + (step - 1) * (sinTable[player[17] + 64 & 0xff] * 275 >> 8);
                    cameraPos2[2] = 332800;
                    cameraPos2[19] = player[17];
                    cameraPos2[5] = 0;
                    setCarState(player, 36);
                    chooseRival(player);
                    if (!hasSpecial && !highNitroLatch) {
                        break;
                    }
                    applyAction(player, side, cameraPos2[0], cameraPos2[1], 23);
                    setState(128, 0);
                    break;
                }
                if ((actionFlags & 0x3000) != 0) {
                    setCarState(player, 29);
                    player[17] = player[29];
                    if (!hasSpecial && !highNitroLatch) {
                        break;
                    }
                    applyAction(player, side, cameraPos2[0], cameraPos2[1], 15);
                    setState(4096, 0);
                    break;
                }
                if ((actionFlags & 0xc0000) != 0) {
                    setCarState(player, 46);
                    player[17] = player[20];
                    cameraPos2[0] = player[0] + (sinTable[player[17]] * (player[11] + cameraPos2[11]) >> 8) / 2;
                    cameraPos2[1] = player[1] + (sinTable[player[17] + 64 & 0xff] * (player[11] + cameraPos2[11]) >> 8) / 2;
                    cameraPos2[2] = 281600;
                    cameraPos2[5] = 0;
                    if (!hasSpecial && !highNitroLatch) {
                        break;
                    }
                    applyAction(player, side, cameraPos2[0], cameraPos2[1], 30);
                    setState(4096, 0);
                    break;
                }
                if ((actionFlags & 0xe00) != 0) {
                    player[17] = player[29];
                    if (!hasSpecial && !highNitroLatch) {
                        break;
                    }
                    applyAction(player, side, cameraPos2[0], cameraPos2[1], 18);
                    setState(512, 0);
                    break;
                }
                if ((actionFlags & 0x38000) != 0) {
                    player[17] = player[29];
                    // This group also proceeds on ballLost alone.
                    if (!hasSpecial && !highNitroLatch && !ballLost) {
                        break;
                    }
                    applyAction(player, side, cameraPos2[0], cameraPos2[1], 22);
                    setState(32768, 0);
                    break;
                }
                if ((actionFlags & 0x7000000) != 0) {
                    player[17] = player[29];
                    if (ballLost) {
                        applyAction(player, side, cameraPos2[0], cameraPos2[1], 68);
                        setState(67108864, 0);
                    }
                    break;
                }
                // Exact equality means only 0x10000000 on its own. pendingKick then becomes the
                // new flag.
                if (actionFlags == 268435456) {
                    player[17] = player[29];
                    if (ballLost) {
                        applyAction(player, side, cameraPos2[0], cameraPos2[1], player[26]);
                        setState(pendingKick, 0);
                    }
                    break;
                }
                player[17] = player[29];
                break;
            case 13:
                // Only the active shooter keeps chasing, and only while scores[side][0] is 1 and
                // actionFlags is exactly 64.
                if (player == activeShooter && scores[side][0] == 1 && actionFlags == 64) {
                    // The range threshold is 10 when the string check passes and 0 otherwise.
                    if (player[30] > (expectedHash3 != stringHash(checkStrings[3]) - hashOffset ? 0 : 10)) {
                        player[16] = player[29];
                    }
                    aimAtTarget(320, player);
                    if ((cameraPos2[10] & 0x80) == 0 && player[30] < 6 && angleDifference(player[29], player[17]) < 16 && player[30] < 7) {
                        player[16] = player[29];
                    }
                    int owner = cameraPos2[18];
                    // A tackle on an opposing owner from behind (80 to 176 steps off its facing)
                    // succeeds on 5 of 64 rolls. A success is kickType 2 and records the spot and
                    // the side awarded; anything else is kickType 1.
                    if ((player[10] & 0x4000000) != 0 && (owner & 1) != side) {
                        overtakeSpeed = 10;
                        int tackleAngle = GameUtils.atan2Angle(player[0] - units[owner & 1][owner >> 1][0], player[1] - units[owner & 1][owner >> 1][1]);
                        int angleOff;
                        if ((angleOff = angleDifference(units[owner & 1][owner >> 1][17], tackleAngle)) > 80 && angleOff < 176 && (GameUtils.nextRandom() & 0x3f) < 5) {
                            kickType = 2;
                            cameraX = player[0];
                            cameraY = player[1];
                            activeSide = side ^ 1;
                            ballActor = player;
                        } else {
                            kickType = 1;
                        }
                        applyAction(player, side, 0, 0, 64);
                    }
                    break;
                }
                // Players that are not the active shooter, or a shooter whose phase has ended,
                // return to state 0.
                if (player != activeShooter && scores[side][0] == 1) {
                    applyAction(player, side, 0, 0, 0);
                }
                if (scores[side][0] != 1 && player == activeShooter) {
                    activeShooter = null;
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
                player[17] = 1 - player[20] << 7;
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
                    // Ownership is written to cameraPos2[18] as index << 1 | team before the pass
                    // is released.
                    cameraPos2[18] = player[13] << 1 | team;
                    if (hasSpecial) {
                        // Pass targets may be null. The latch is still cleared so the pass is not
                        // retried.
                        if (escortUnits != null) {
                            setWaypoint(player, escortUnits, 1, 64);
                        }
                        hasSpecial = false;
                    } else if (highNitroLatch) {
                        if (focusSprite != null) {
                            setWaypoint(player, focusSprite, 4, 64);
                        }
                        highNitroLatch = false;
                    }
                    escortUnits = null;
                    break;
                }
            case 16:
                if ((actionFlags & 0x82000) == 0 && (cameraPos2[10] & 0x20) != 0) {
                    applyAction(player, side, 0, 0, 0);
                }
                break;
            case 18:
                {
                    timer = 10;
                    handled = true;
                    aimAtTarget(76, player);
                    if ((player[10] & 0x400) != 0) {
                        cameraPos2[18] = player[13] << 1 | team;
                        // The nearest activeTeam unit to ballState is chosen. Under 262144 it gets
                        // a direct pass with flags 4. A different unit under 75497472 gets flags
                        // 12 toward ballState; otherwise flags 4 go to ballState.
                        fieldSprites = findNearestOpponent(ballState, activeTeam, 0);
                        if (nearestDistance < 262144) {
                            setWaypoint(player, fieldSprites, 4, -1);
                            break;
                        }
                        if (fieldSprites != player && nearestDistance < 75497472) {
                            setWaypoint(player, ballState, 12, -1);
                            break;
                        }
                        setWaypoint(player, ballState, 4, -1);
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
                        cameraPos2[18] = player[13] << 1 | team;
                        // Priority order: ballLost, then passPending, then an open pass target.
                        if (ballLost) {
                            finishManeuver(player);
                            ballLost = false;
                            goalScored = true;
                        } else if (passPending) {
                            // kickTaker[28] holds a target code; >> 1 drops the team bit.
                            fieldSprites = units[activeTeam][kickTaker[28] >> 1];
                            setWaypoint(player, fieldSprites, 10, 64);
                            passPending = false;
                        } else if (hasSpecial || highNitroLatch) {
                            fieldSprites = findNearestOpponent(ballState, activeTeam, 0);
                            if (nearestDistance < 262144) {
                                setWaypoint(player, fieldSprites, nearestDistance > 393216 ? 4 : 1, 64);
                            } else if (fieldSprites != player && nearestDistance < 37748736) {
                                setWaypoint(player, ballState, 12, -1);
                            } else {
                                delayA = 50;
                                delayB = 50;
                                finishManeuver(player);
                                ballLost = false;
                                goalScored = true;
                                hasSpecial = false;
                                highNitroLatch = false;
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
                    setupAiMotion(cameraPos2, receiver, 4);
                    applyAction(receiver, player[28] & 1, 0, 0, 10);
                    hasSpecial = false;
                    highNitroLatch = false;
                }
                // Before release the ball sits ahead of the player, rising by 25600 per animation
                // step from 332800.
                if (player[27] > animTable[player[23]][2]) {
                    int step = player[22];
                    cameraPos2[0] = player[0] + (step - 2) * (sinTable[player[17]] * 275 >> 8);
                    cameraPos2[1] = player[1] + (step - 2) * (sinTable[player[17] + 64 & 0xff] * 275 >> 8);
                    cameraPos2[2] = 332800 + step * 25600;
                    cameraPos2[5] = 0;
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
                        if (!aimAtTarget(9, player) && (cameraPos2[10] & 0x100) == 0 && actionFlags == 64) {
                            setCarState(player, 28);
                        } else {
                            resetSpeedVector(player);
                            setCarState(player, 8);
                        }
                    } else {
                        resetSpeedVector(player);
                        setCarState(player, 8);
                    }
                    player[16] = player[17] = player[29];
                    computeTargetPoint(side, player);
                    int[] keeper = player;
                    int keeperSide = side;
                    if (expectedHash7 == stringHash(checkStrings[7]) - hashOffset) {
                        // The box is within 851968 (13 units) of the centre x and inside 18 units
                        // of either end: below 1179648, or above 9306112 (142 units).
                        int inBox = 0;
                        if (keeper[25] == 26 && (actionFlags & 0x7000000) == 0) {
                            int ballDx = cameraPos2[0] - 3145728;
                            int ballY = cameraPos2[1];
                            inBox = 0;
                            if (ballDx > -851968 && ballDx < 851968
                                    && (ballY > 0 && ballY < 1179648 || ballY > 9306112 && ballY < 10485760)) {
                                inBox = 1;
                            }
                            // The keeper rushes out to state 27 when the coded owner is in state 9
                            // inside the box and the keeper's player[30] is under 27.
                            if (inBox != 0 && keeper[30] < 27 && units[cameraPos2[18] & 1][cameraPos2[18] >> 1][25] == 9 && actionFlags == 64) {
                                applyAction(keeper, keeperSide, 0, 0, 27);
                            }
                        }
                        findNearestOpponent(cameraPos2, keeperSide ^ 1, 0);
                        // State 84 is taken when no opponent is nearer than player[30] << 16,
                        // cameraPos2 is below 313344, and cameraPos2[10] is 0.
                        if (keeper[25] == 26 && nearestDistance > keeper[30] << 16 && cameraPos2[2] < 313344 && inBox != 0 && actionFlags == 64 && gameMode != 3
                                && cameraPos2[10] == 0) {
                            applyAction(keeper, keeperSide, cameraPos2[0], cameraPos2[1], 84);
                        }
                    }
                    break;
                }
            case 27:
                {
                    int ballNearGoal = 0;
                    int ballDx = cameraPos2[0] - 3145728;
                    int ballY = cameraPos2[1];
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
                    int[] ball = cameraPos2;
                    int[] keeper = player;
                    int keeperSide = side;
                    if (expectedHash7 == stringHash(checkStrings[7]) - hashOffset) {
                        // The keeper stands on the line from goal centre to the ball, at 1/divisor
                        // of the way out. The divisor is player[49], raised to 1 and then capped
                        // at player[30]. Example: ball 40 units out with divisor 4 puts the keeper
                        // 10 units out.
                        int goalX = 3145728;
                        int goalY = scores[keeperSide][6] == 0 ? 0 : 10485760;
                        int offX = ball[0] - goalX;
                        int offY = ball[1] - goalY;
                        int divisor;
                        if ((divisor = keeper[49]) < 1) {
                            divisor = 1;
                        }
                        if (divisor > keeper[30]) {
                            divisor = keeper[30];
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
                    updateCarState(player, side);
                    resetSpeedVector(cameraPos2);
                    if (gameMode != 3 && gameMode != 4) {
                        setState(262144, -1);
                    }
                }
                handled = true;
                break;
            case 29:
                {
                    kickTaker = player;
                    if (foulTriggered) {
                        foulTriggered = false;
                        resetCarPositions();
                    }
                    // Releases to flag 524288 only after the countdown, while actionFlags is
                    // exactly 262144, and on arrival.
                    if (--player[27] <= 0 && actionFlags == 262144 && aimAtTarget(10, player)) {
                        setState(524288, 0);
                    }
                    // The ball is held player[11] ahead at the snapped facing, at height 281600.
                    int snapped = (player[17] + 16 & 0xe0) >> 5 << 5;
                    cameraPos2[0] = player[0] + (sinTable[snapped] * player[11] >> 8);
                    cameraPos2[1] = player[1] + (sinTable[snapped + 64 & 0xff] * player[11] >> 8);
                    cameraPos2[2] = 281600;
                    cameraPos2[5] = 0;
                    break;
                }
            case 30:
                if (hasSpecial) {
                    if (escortUnits != null) {
                        dirX = escortUnits[0] - player[0] >> 8;
                        dirY = escortUnits[1] - player[1] >> 8;
                    }
                } else if (highNitroLatch && focusSprite != null) {
                    dirX = focusSprite[0] - player[0] >> 8;
                    dirY = focusSprite[1] - player[1] >> 8;
                }
                // With no pending target, dirX and dirY stay 0.
                player[17] = GameUtils.atan2Angle(dirX, dirY) & 0xff;
                player[27]--;
                if (player[27] == 0) {
                    applyAction(player, side, 0, 0, player[26]);
                }
                // At the release frame ownership moves and the target enters state 10. Both
                // latches and escortUnits are then cleared whichever path ran.
                if (player[27] == animTable[player[23]][2]) {
                    cameraPos2[18] = player[13] << 1 | team;
                    if (hasSpecial) {
                        if (escortUnits != null) {
                            setupAiMotion(cameraPos2, escortUnits, 1);
                            applyAction(escortUnits, side, 0, 0, 10);
                        }
                        hasSpecial = false;
                    } else if (highNitroLatch) {
                        if (focusSprite != null) {
                            setupAiMotion(cameraPos2, focusSprite, 4);
                            applyAction(focusSprite, -1, 0, 0, 10);
                        }
                        highNitroLatch = false;
                    }
                    setState(64, 0);
                    hasSpecial = false;
                    highNitroLatch = false;
                    escortUnits = null;
                }
                break;
            case 31:
                {
                    int reactFrames = 10;
                    // The remaining frames are (256 - cameraPos2[3]) / (cameraPos2[4] + 1). For
                    // example, 200 and 7 give 56 / 8 = 7. The stored state fires once this drops
                    // to the reaction time.
                    int framesLeft = (256 - cameraPos2[3]) / (cameraPos2[4] + 1);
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
                    // cameraPos2 bit 0x40 clearing sends the player back to state 26.
                    if ((cameraPos2[10] & 0x40) == 0) {
                        applyAction(player, side, 0, 0, 26);
                    }
                    break;
                }
            case 32:
                leaderCar = player;
                // Bit 0x200 is set on cameraPos2 every frame until the countdown returns the
                // player to state 9.
                cameraPos2[10] |= 0x200;
                if (--player[27] <= 0) {
                    applyAction(player, side, 0, 0, 9);
                }
                break;
            case 34:
                {
                    aimAtTarget(12, player);
                    // The player leaves for player[26] once cameraPos2 bit 0x80 sets or
                    // actionFlags differs from 64.
                    if ((cameraPos2[10] & 0x80) == 0 && actionFlags == 64) {
                        break;
                    }
                    applyAction(player, side, 0, 0, player[26]);
                    break;
                }
            case 36:
                // Units other than fieldSprites and closeRival go home through state 1. Those two
                // keep player[30] between 9 and 13 by stepping five sine steps along or against
                // player[29].
                if (player != fieldSprites && player != closeRival) {
                    applyAction(player, side, player[18], player[19], 1);
                }
                if (player == fieldSprites || player == closeRival) {
                    int range = player[30];
                    int bearing = player[29];
                    if (range > 13) {
                        setTargetPosition(player, player[0] + sinTable[bearing & 0xff] * 5, player[1] + sinTable[bearing + 64 & 0xff] * 5);
                        setCarState(player, 28);
                    }
                    if (range < 9) {
                        setTargetPosition(player, player[0] - sinTable[bearing & 0xff] * 5, player[1] - sinTable[bearing + 64 & 0xff] * 5);
                        setCarState(player, 0);
                    }
                    player[50] = 20;
                }
                if (aimAtTarget(10, player)) {
                    resetSpeedVector(player);
                    setCarState(player, 31);
                }
                break;
            case 37:
                {
                    handled = true;
                    int reassigned = 0;
                    player[27]--;
                    if (player[27] == animTable[player[23]][2]) {
                        // A skilled player of type 2 adds bit 0x10 to flagBits.
                        if (skilled != 0 && player[43] == 2) {
                            flagBits |= 0x10;
                        }
                        if (gameMode != 5 && (flagBits & 8) != 0) {
                            // An unskilled player whose roll beats player[38] by 48 or more has
                            // the pass rerouted to the nearest unit of the other team.
                            if (lastTrack != ballState && skilled == 0 && (GameUtils.nextRandom() & 0xff) - player[38] >> 3 > 5) {
                                reassigned = 1;
                                lastTrack = findNearestOpponent(lastTrack, 1 - team, 0);
                            }
                            // Beyond 5 distance steps the aim point leads the receiver toward the
                            // centre x and along the attacking direction set by player[20].
                            int leadSteps = rivalDistanceScale(cameraPos2, lastTrack);
                            if (lastTrack != ballState) {
                                int[] leadPoint;
                                (leadPoint = new int[53])[0] = lastTrack[0];
                                leadPoint[1] = lastTrack[1];
                                if (leadSteps > 5) {
                                    int receiverSpeed = lastTrack[42];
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
                                int leadDistance = rivalDistanceScale(cameraPos2, leadPoint);
                                setupAiMotionWithTarget(cameraPos2, leadPoint, lastTrack, flagBits);
                                // lastTrack[50] receives the distance, which state 91 counts down
                                // as the frames to arrival.
                                lastTrack[50] = leadDistance;
                                applyAction(lastTrack, -1, leadPoint[0], leadPoint[1], 91);
                            } else {
                                int leadDistance = rivalDistanceScale(cameraPos2, lastTrack);
                                setupAiMotionWithTarget(cameraPos2, lastTrack, lastTrack, flagBits);
                                int[] runner;
                                (runner = findNearestOpponent(lastTrack, activeTeam, 0))[50] = leadDistance;
                                applyAction(runner, -1, lastTrack[0], lastTrack[1], 91);
                            }
                            // activeShooter follows the pass to the receiver, unless the pass was
                            // rerouted, which clears it.
                            if (reassigned == 0 && scores[activeTeam][0] == 1) {
                                if (player == activeShooter && lastTrack != ballState) {
                                    activeShooter = lastTrack;
                                }
                            } else if (reassigned != 0) {
                                activeShooter = null;
                            }
                        } else {
                            player[52] = player[52];
                            setupAiMotion(cameraPos2, lastTrack, flagBits);
                            if (lastTrack != ballState) {
                                applyAction(lastTrack, -1, 0, 0, 10);
                            }
                            if (scores[activeTeam][0] == 1 && player == activeShooter && lastTrack != ballState) {
                                activeShooter = lastTrack;
                            }
                        }
                    }
                    // On the last frame the player takes player[26], then any pending kick flag is
                    // applied.
                    if (player[27] == 0) {
                        applyAction(player, -1, 0, 0, player[26]);
                        if (reassigned == 0 && scores[activeTeam][0] == 1 && player == activeShooter && lastTrack != ballState) {
                            activeShooter = lastTrack;
                        }
                        if (pendingKick != -1) {
                            setState(pendingKick, 0);
                        }
                    }
                    break;
                }
            case 38:
                handled = true;
                player[27]--;
                if (player[27] == animTable[player[23]][2]) {
                    player[52] = player[52];
                    // With goalScored set, the keeper's save is planned before the shot. Otherwise
                    // decideAction picks the kick.
                    if (goalScored) {
                        int shooterSide = side;
                        int[] shooter = player;
                        int kickResult;
                        if (expectedHash0 != stringHash(checkStrings[0]) - hashOffset) {
                            kickResult = 0;
                        } else {
                            int diveState = -1;
                            int[] keeper = units[activeTeam ^ 1][0];
                            Object spare = null;
                            // A keeper already in state 28 gives kick result 4 and no dive is
                            // planned.
                            if (keeper[25] == 28) {
                                kickResult = 4;
                            } else {
                                targetY = ballState[1];
                                int spread = shooter[1] - targetY >> 16;
                                // Precedence makes this (50 + random) & 0x3f, a value from 0 to
                                // 63. It is rerolled only while scores[activeTeam][0] is 0.
                                if (scores[activeTeam][0] == 0 && (aggression = 50 + GameUtils.nextRandom() & 0x3f) > 100) {
                                    aggression = 100;
                                }
                                int aimSide = shooterSide;
                                int shotKind;
                                if (expectedHash9 != stringHash(checkStrings[9]) - hashOffset) {
                                    shotKind = 0;
                                } else {
                                    // The shot line from cameraPos2 to ballState, in whole units,
                                    // is intersected with the end line at y 160 or 0 across the
                                    // width 0..96. A crossing strictly between 2719744 and 3571712
                                    // (41.5 to 54.5 units) counts as on target.
                                    int[][] lines = new int[4][2];
                                    int[] crossing = {0, 0};
                                    int spareIndex = 0;
                                    int ballX = ballState[0];
                                    int ballHeight = ballState[2] >> 8;
                                    int[] goalie = units[aimSide ^ 1][0];
                                    lines[0][0] = cameraPos2[0] >> 16;
                                    lines[0][1] = cameraPos2[1] >> 16;
                                    lines[1][0] = ballX >> 16;
                                    lines[1][1] = ballState[1] >> 16;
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
                                    if ((keeperGap = ballX - goalie[0]) < 0) {
                                        keeperGap = -keeperGap;
                                    }
                                    if (onTarget != 0) {
                                        // With the keeper within 196608 (3 units) of the ball's x,
                                        // the shot kind depends on height and awayChances. Farther
                                        // away it is random.
                                        if (keeperGap < 196608) {
                                            // Below 409600 with awayChances up to 50, the kind is
                                            // 6 if also below 313344 with awayChances up to 25,
                                            // otherwise 4. Any other case gives 2 when awayChances
                                            // exceeds 50, else 5.
                                            shotKind = ballHeight << 8 < 409600 && awayChances <= 50
                                                    ? ballHeight << 8 < 313344 && awayChances <= 25 ? 6 : ballHeight << 8 >= 409600 ? 10 : 4
                                                    : awayChances > 50 ? 2 : 5;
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
                                int saveKind = shotKind;
                                int[] goalkeeper = units[activeTeam ^ 1][0];
                                targetHeight = ballState[2] >> 8;
                                // Each shot kind sets the keeper's target point and dive state.
                                // Most kinds also add one to scores[activeTeam][11].
                                switch (saveKind) {
                                    case 1:
                                        // When the ball is to the keeper's left, the target is
                                        // clamped to 3 to 8 units left of the keeper (196608 and
                                        // 524288).
                                        if ((targetX = ballState[0]) < goalkeeper[0]) {
                                            if (targetX > goalkeeper[0] - 196608) {
                                                targetX = goalkeeper[0] - 196608;
                                            }
                                            if (targetX < goalkeeper[0] - 524288) {
                                                targetX = goalkeeper[0] - 524288;
                                            }
                                            targetY = goalkeeper[1];
                                            diveState = 39;
                                        } else {
                                            if (targetX > goalkeeper[0] + 196608) {
                                                targetX = goalkeeper[0] + 196608;
                                            }
                                            if (targetX < goalkeeper[0] + 524288) {
                                                targetX = goalkeeper[0] + 524288;
                                            }
                                            targetY = goalkeeper[1];
                                            diveState = 41;
                                        }
                                        scores[activeTeam][11]++;
                                        break;
                                    case 2:
                                        targetX = ballState[0];
                                        targetY = goalkeeper[1];
                                        spread = goalkeeper[30];
                                        targetHeight = 409600;
                                        targetHeight = 1600;
                                        diveState = 49;
                                        scores[activeTeam][11]++;
                                        break;
                                    case 3:
                                        if ((targetX = ballState[0]) < goalkeeper[0]) {
                                            if ((targetX = ballState[0]) > goalkeeper[0] - 196608) {
                                                targetX = goalkeeper[0] - 196608;
                                            }
                                            if (targetX < goalkeeper[0] - 524288) {
                                                targetX = goalkeeper[0] - 524288;
                                            }
                                            targetY = goalkeeper[1];
                                            diveState = 50;
                                        } else {
                                            if ((targetX = ballState[0]) > goalkeeper[0] + 196608) {
                                                targetX = goalkeeper[0] + 196608;
                                            }
                                            if (targetX < goalkeeper[0] + 524288) {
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
                                        targetHeight = (targetHeight = goalkeeper[2] + (goalkeeper[12] << 7)) >> 8;
                                        diveState = 54;
                                        scores[activeTeam][11]++;
                                        break;
                                    case 5:
                                        targetX = goalkeeper[0];
                                        targetY = goalkeeper[1];
                                        spread = goalkeeper[30];
                                        targetHeight = (targetHeight = goalkeeper[2] + (goalkeeper[12] << 8) + 196608) >> 8;
                                        diveState = 52;
                                        break;
                                    case 6:
                                        targetX = goalkeeper[0];
                                        targetY = goalkeeper[1];
                                        spread = goalkeeper[30];
                                        targetHeight = 0;
                                        targetHeight = 0;
                                        diveState = 55;
                                        break;
                                    case 7:
                                        if ((targetX = ballState[0]) < goalkeeper[0]) {
                                            diveState = 60;
                                        } else {
                                            diveState = 61;
                                        }
                                        scores[activeTeam][11]++;
                                        break;
                                    case 8:
                                        if ((targetX = ballState[0]) < goalkeeper[0]) {
                                            diveState = 58;
                                        } else {
                                            diveState = 59;
                                        }
                                        spread = 5;
                                        scores[activeTeam][11]++;
                                        break;
                                    case 10:
                                        targetX = ballState[0];
                                        targetY = ballState[1];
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
                                        targetY = ballState[1];
                                        if ((targetX -= 360448) < goalkeeper[0]) {
                                            diveState = 58;
                                            break;
                                        }
                                        diveState = 59;
                                        break;
                                    case 16:
                                        if ((targetX = ballState[0]) < goalkeeper[0]) {
                                            if ((targetX = ballState[0]) > goalkeeper[0] - 196608) {
                                                targetX = goalkeeper[0] - 196608;
                                            }
                                            if (targetX < goalkeeper[0] - 524288) {
                                                targetX = goalkeeper[0] - 524288;
                                            }
                                            targetY = goalkeeper[1];
                                            diveState = 50;
                                        } else {
                                            if ((targetX = ballState[0]) > goalkeeper[0] + 196608) {
                                                targetX = goalkeeper[0] + 196608;
                                            }
                                            if (targetX < goalkeeper[0] + 524288) {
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
                                        targetHeight = (targetHeight = goalkeeper[2] + (goalkeeper[12] << 7)) >> 8;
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
                                // aggression 50: curve = (30 + 192) >> 2 = 55, and leftHeight =
                                // (10 + 256) >> 2 = 66.
                                curve = (targetHeight * 3 >> 2) + 48 * spread * (150 - aggression) / 100 >> 2;
                                leftHeight = (targetHeight >> 2) + (spread << 6) * (150 - aggression) / 100 >> 2;
                                applyAction(goalkeeper, activeTeam ^ 1, 0, 0, 31);
                                // Assigned after the state change, so this is the value state 31
                                // reads from player[26].
                                goalkeeper[26] = diveState;
                                kickResult = 8;
                            }
                        }
                        executeKick(player, kickResult);
                        goalScored = false;
                    } else {
                        executeKick(player, decideAction(player, side));
                    }
                }
                if (player[27] == 0) {
                    applyAction(player, side, 0, 0, player[26]);
                    // In this phase, ending the shot also clears activeShooter and lastIndex.
                    if (scores[activeTeam][0] == 1) {
                        activeShooter = null;
                        lastIndex = -1;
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
                    int owner = cameraPos2[18];
                    player[27]--;
                    if (player[27] == 0) {
                        // At the end of the countdown, within range 3 with bit 0x400 or 0x4000000
                        // set: an opposing owner in state 9 drops to 14 and this player takes the
                        // ball in state 9, facing player[20]. Otherwise the owner is returned to
                        // state 9.
                        if (player[30] < 3 && ((player[10] & 0x400) != 0 || (player[10] & 0x4000000) != 0)) {
                            if ((owner & 1) != side && units[owner & 1][owner >> 1][25] == 9) {
                                applyAction(units[owner & 1][owner >> 1], side ^ 1, 0, 0, 14);
                                updateCarState(player, side);
                                applyAction(player, side, 0, 0, 9);
                                cameraPos2[19] = player[20];
                                break;
                            }
                            applyAction(units[owner & 1][owner >> 1], side ^ 1, 0, 0, 9);
                            break;
                        }
                        // A skilled type-1 player within 5 wins the ball without the contact bits.
                        if (skilled != 0 && player[43] == 1 && player[30] < 5) {
                            applyAction(units[owner & 1][owner >> 1], side ^ 1, 0, 0, 14);
                            updateCarState(player, side);
                            applyAction(player, side, 0, 0, 9);
                            cameraPos2[19] = player[20];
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
                        cameraPos2[18] = player[13] << 1 | team;
                        finishManeuver(player);
                        ballLost = false;
                        goalScored = true;
                        setState(64, -1);
                    }
                    break;
                }
            case 69:
            case 103:
                handled = true;
                resetSpeedVector(player);
                player[10] |= 1;
                fieldSprites = findNearestOpponent(player, side, 0);
                player[28] = fieldSprites[13] << 1 | side;
                applyAction(fieldSprites, side, 0, 0, 10);
                player[52] = player[52];
                if (skilled != 0 && player[43] == 2) {
                    // Flags 17 combine 16 and 1 for skilled type-2 players.
                    setupAiMotion(cameraPos2, fieldSprites, 17);
                } else {
                    setupAiMotion(cameraPos2, fieldSprites, 1);
                }
                applyAction(player, side, 0, 0, 72);
                if (scores[side][0] == 1) {
                    activeShooter = fieldSprites;
                }
                if ((player[10] & 0x400) != 0) {
                    updateCarState(player, side);
                    if (fieldSprites != null) {
                        player[28] = fieldSprites[13] << 1 | side;
                        applyAction(fieldSprites, side, 0, 0, 10);
                        player[52] = player[52];
                        if (skilled != 0 && player[43] == 2) {
                            setupAiMotion(cameraPos2, fieldSprites, 17);
                        } else {
                            setupAiMotion(cameraPos2, fieldSprites, 1);
                        }
                        applyAction(player, side, 0, 0, 72);
                        if (scores[side][0] == 1) {
                            activeShooter = fieldSprites;
                        }
                    }
                }
                break;
            case 70:
                handled = true;
                resetSpeedVector(player);
                player[10] |= 1;
                if (scores[side][0] == 1) {
                    activeShooter = null;
                }
                if ((player[10] & 0x400) != 0) {
                    player[52] = player[52];
                    updateCarState(player, side);
                    executeKick(player, decideAction(player, side));
                    applyAction(player, side, 0, 0, 72);
                }
                break;
            case 71:
                handled = true;
                resetSpeedVector(player);
                player[10] |= 1;
                if (scores[side][0] == 1) {
                    activeShooter = null;
                }
                if ((player[10] & 0x400) != 0) {
                    updateCarState(player, side);
                    int[] kicker = player;
                    if (expectedHash14 == stringHash(checkStrings[14]) - hashOffset) {
                        cameraPos2[10] = 0;
                        // The ball leaves along the facing at twice sine speed with a vertical
                        // speed of 131072. Its flags are cleared and awayChances resets.
                        cameraPos2[3] = sinTable[kicker[17]] << 1;
                        cameraPos2[4] = sinTable[kicker[17] + 64 & 0xff] << 1;
                        cameraPos2[5] = 131072;
                        ballLost = false;
                        awayChances = 0;
                    }
                    applyAction(player, side, 0, 0, 72);
                }
                break;
            case 73:
                player[18] = player[14];
                player[19] = player[15];
                if (aimAtTarget(1, player)) {
                    resetSpeedVector(player);
                    setCarState(player, 31);
                    player[16] = player[29];
                } else {
                    setCarState(player, 28);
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
                    setCarState(player, 31);
                } else {
                    setCarState(player, 28);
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
                    // cameraPos2[18] names it.
                    if (((owner = cameraPos2[18]) & 1) == side && owner >> 1 == player[13]) {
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
                player[17] = 1 - player[20] << 7;
                if (scores[side][0] == 1) {
                    activeShooter = null;
                }
                if ((player[10] & 0x400) != 0) {
                    player[52] = player[52];
                    updateCarState(player, side);
                    executeKick(player, decideAction(player, side));
                    applyAction(player, side, 0, 0, 83);
                }
                break;
            case 84:
                {
                    int done = 0;
                    int offCenter;
                    // offCenter is the ball's x distance from 48 units.
                    if ((offCenter = cameraPos2[0] - 3145728) < 0) {
                        offCenter = -offCenter;
                    }
                    findNearestOpponent(cameraPos2, side ^ 1, 0);
                    // Within range 2 inside the 29-unit zone at its own end, the keeper takes
                    // player[26]. Outside it, with bit 0x400 set, it passes to the nearest
                    // teammate.
                    if (player[30] < 2) {
                        if (offCenter <= 1900544 && (scores[side][6] != 1 || player[1] >= 8716288)
                                && (scores[side][6] != 0 || player[1] <= 1769472)) {
                            applyAction(player, side, 0, 0, player[26]);
                            done = 1;
                        } else if ((player[10] & 0x400) != 0) {
                            updateCarState(player, side);
                            setWaypoint(player, findNearestOpponent(player, side, 0), 1, -1);
                            done = 1;
                        } else {
                            aimAtTarget(76, player);
                        }
                    } else if (nearestDistance < player[30] - 2 << 16 || cameraPos2[10] != 0 || offCenter > 1900544 || actionFlags != 64) {
                        applyAction(player, side, 0, 0, 26);
                        done = 1;
                    }
                    if (done == 0) {
                        // The ball is projected ten velocity steps ahead, and that line is crossed
                        // with the keeper's own y across the width. The crossing x becomes the run
                        // target.
                        int aheadX = cameraPos2[0] + cameraPos2[3] * 10;
                        int aheadY = cameraPos2[1] + cameraPos2[4] * 10;
                        int[][] lines = new int[4][2];
                        int[] crossing = new int[2];
                        lines[0][0] = cameraPos2[0] >> 16;
                        lines[0][1] = cameraPos2[1] >> 16;
                        lines[1][0] = aheadX >> 16;
                        lines[1][1] = aheadY >> 16;
                        lines[2][0] = 0;
                        lines[2][1] = player[1] >> 16;
                        lines[3][0] = 96;
                        lines[3][1] = lines[2][1];
                        GameUtils.intersectLines(lines, crossing);
                        player[14] = crossing[0] << 16;
                        player[15] = player[1] - cameraPos2[4];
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
                    updateCarState(player, side);
                    resetSpeedVector(cameraPos2);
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
                    byte slot = tileIndex[side][player[13]];
                    glyphTable[0][slot * 3 + 2][0] &= 0xfff8;
                    glyphTable[0][slot * 3 + 2][0] |= 3;
                    MenuScreen.playerFlags[slot] = 3;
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
                    if (activeTeam != side && (actionFlags & 0x40) != 0 && player[28] == cameraPos2[18]) {
                        if (player[30] < 5 && player[50] > 30) {
                            applyAction(player, side, 0, 0, 100);
                            done = 1;
                        } else if (cameraPos2[10] == 0) {
                            applyAction(player, side, 0, 0, 34);
                        }
                    } else {
                        applyAction(player, side, 0, 0, 0);
                    }
                    int owner = cameraPos2[18];
                    steerTowardTarget(side, player, cameraPos2);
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
                            setCarState(player, 28);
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
                if (cameraPos2[18] >> 1 == playerIndex && (cameraPos2[18] & 1) == side || player[50] > 0) {
                    if (activeShooter == player && cameraPos2[18] >> 1 == playerIndex && (cameraPos2[18] & 1) == side) {
                        leaderCar = player;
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
                    chooseRival(player);
                    int spareFlag = 0;
                    int shotAnim;
                    // Animation 53 is used for awayChances over 50, and 55 for smaller positive
                    // awayChances, both only when kickMeter[3] is spent. Otherwise it is 54. These
                    // map to states 93, 98 and 94.
                    if (awayChances > 0 && kickMeter[3] <= 0) {
                        if (awayChances > 50) {
                            shotAnim = 53;
                        } else {
                            shotAnim = 55;
                        }
                    } else {
                        shotAnim = 54;
                    }
                    // The volley fires when the frames left equal the animation's lead time
                    // (animTable[anim][3] minus [2]).
                    if (player[50] == animTable[shotAnim][3] - animTable[shotAnim][2] && (scores[side][0] == 1 && awayChances > 0 || player[23] != 2 && scores[side][0] == 0
                            && player[43] == 3 && player[0] > 2424832 && player[0] < 3866624 && (GameUtils.nextRandom() & 0x1f) > 20)) {
                        setCarState(player, shotAnim);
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
                    if (player[50] == animTable[shotAnim][3] - animTable[shotAnim][2] && scores[side][0] == 1 && counterA > 0) {
                        chooseRival(player);
                        applyAction(player, side, 0, 0, 101);
                        break;
                    }
                    // Arriving within range 10 takes the ball.
                    if (player[50] == 0 && player[30] < 10) {
                        if (scores[side][0] == 1 && playerIndex != 0) {
                            activeShooter = player;
                        }
                        updateCarState(player, side);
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
                    if ((playerIndex << 1 | side) == cameraPos2[18] && player[30] < 3) {
                        updateCarState(player, side);
                        applyAction(player, side, 0, 0, 9);
                        break;
                    }
                    if (player != activeShooter) {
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
                    activeShooter = null;
                }
                if ((player[10] & 0x400) != 0) {
                    player[52] = player[52];
                    updateCarState(player, side);
                    executeKick(player, decideAction(player, side));
                }
                if (--player[27] <= 0) {
                    applyAction(player, side, 0, 0, player[26]);
                }
                break;
            case 97:
                {
                    int owner = cameraPos2[18];
                    kickType = 1;
                    overtakeSpeed = 10;
                    if ((player[10] & 0x2000000) != 0 && (owner & 1) != side) {
                        int tackleAngle = GameUtils.atan2Angle(player[0] - units[owner & 1][owner >> 1][0], player[1] - units[owner & 1][owner >> 1][1]);
                        int angleOff = angleDifference(units[owner & 1][owner >> 1][17], tackleAngle);
                        int foulRoll = GameUtils.nextRandom() & 0x3f;
                        // An approach from behind by an unskilled or non-type-1 player fouls on 58
                        // of 64 rolls. With MenuScreen.ballLostFlag 1, a card roll under 35 -
                        // skillLevel * 5 gives kickType 3; skillLevel 2 makes that 25 in 64. Any
                        // other foul is kickType 2.
                        if ((skilled == 0 || player[43] != 1) && angleOff > 80 && angleOff < 176 && foulRoll < 58) {
                            int cardRoll = GameUtils.nextRandom() & 0x3f;
                            if (MenuScreen.ballLostFlag == 1 && cardRoll < 35 - skillLevel * 5) {
                                kickType = 3;
                                triggerFoul(true, 2);
                            } else {
                                kickType = 2;
                                triggerFoul(true, 3);
                            }
                            cameraX = player[0];
                            cameraY = player[1];
                            activeSide = side ^ 1;
                            ballActor = player;
                        }
                    }
                    if ((player[10] & 0x400) != 0 || (player[10] & 0x2000000) != 0) {
                        if ((owner & 1) != side && units[owner & 1][owner >> 1][25] == 9) {
                            // An owner at range 3 or more just loses the ball to state 0.
                            if (units[owner & 1][owner >> 1][30] >= 3) {
                                applyAction(units[owner & 1][owner >> 1], side ^ 1, 0, 0, 0);
                                updateCarState(player, side);
                                applyAction(player, side, 0, 0, 9);
                                break;
                            }
                            // Only one player is routed to state 86 at a time: currentRoute must
                            // be null and the owner's slot 51 must be 0.
                            if (kickType == 3 && currentRoute == null && units[owner & 1][owner >> 1][51] == 0) {
                                currentRoute = units[owner & 1][owner >> 1];
                                applyAction(units[owner & 1][owner >> 1], side ^ 1, 0, 0, 86);
                            } else {
                                applyAction(units[owner & 1][owner >> 1], side ^ 1, 0, 0, 77);
                            }
                            updateCarState(player, side);
                            applyAction(player, side, 0, 0, 9);
                            cameraPos2[19] = player[20];
                        } else {
                            applyAction(units[owner & 1][owner >> 1], side ^ 1, 0, 0, 9);
                        }
                        // A skilled type-1 tackle sets cameraPos2[24] to 5 and bit 0x1000.
                        if (skilled != 0 && player[43] == 1) {
                            cameraPos2[24] = 5;
                            cameraPos2[10] |= 0x1000;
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
                    if (activeTeam != side && (actionFlags & 0x40) != 0 && player[28] == cameraPos2[18]) {
                        if (player[30] < 5 && player[50] > 30) {
                            applyAction(player, side, 0, 0, 100);
                            done = 1;
                        } else if (cameraPos2[10] == 0) {
                            applyAction(player, side, 0, 0, 34);
                        }
                    } else {
                        applyAction(player, side, 0, 0, 0);
                    }
                    int owner = cameraPos2[18];
                    steerTowardTarget(side, player, cameraPos2);
                    if (player[49] > 5) {
                        if (player[50] > 0 && --player[50] == 0) {
                            player[49] -= 4;
                            if (player[49] < 0) {
                                player[49] = 0;
                            }
                            // player[50] restarts at 5 + 75 * (256 - player[39]) >> 8 frames;
                            // player[39] = 128 gives 42.
                            player[50] = 5 + (75 * (256 - player[39]) >> 8);
                            setCarState(player, 28);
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
                        int turnDelta = 0;
                        break;
                    }
                    int[] carrier = units[activeTeam][cameraPos2[18] >> 1];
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
                    activeShooter = null;
                }
                player[27]--;
                // Past the release frame, with bit 0x400 set or within range 10, the pass to
                // fieldSprites is set up, with flags 17 for skilled type-2 players.
                if (player[27] < animTable[player[23]][2] && ((player[10] & 0x400) != 0 || player[30] < 10)) {
                    updateCarState(player, side);
                    player[52] = player[52];
                    if (skilled != 0 && player[43] == 2) {
                        setupAiMotion(cameraPos2, fieldSprites, 17);
                    } else {
                        setupAiMotion(cameraPos2, fieldSprites, 1);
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
}
