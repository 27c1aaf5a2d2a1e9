import com.nokia.mid.ui.FullCanvas;

/**
 * Full-screen game canvas that runs the match and its AI decisions.
 *
 * <p>Positions on the pitch are 16.16 fixed-point values; angles are one
 * byte and index {@code sinTable}.
 */
public final class GameEngine extends FullCanvas
        implements GameConfig, Runnable {

    // -----------------------------------------------------------------------
    // Static fields
    // -----------------------------------------------------------------------

    private static int[][][] frameTable;

    // Three entries per action: flags, then two animation ids
    private static int[] actionTable;

    public static int gameState;

    // Player slots: [side][slot][state]
    static int[][][] units;

    private static int aimX;

    private static int aimY;

    private static int direction;

    private static int kickLift;

    private static int kickSpeed;

    private static int aggression;

    private static int[] stateBuffer;

    // Per-team statistics and settings: [side][index]
    public static int[][] scores;

    private static int[] tempPositions;

    private static int[] tempOffsets;

    private static int[] ballPos;

    private static int shotTendency;

    private static int activeTeam;

    private static int cooldown;

    public static int gameMode;

    // 256-entry sine table
    private static int[] sinTable;

    private static int[] leaderCar;

    private static int cameraX;

    private static int cameraY;

    private static int activeSide;

    private static int kickType;

    private static boolean[][] flags2;

    private static int[] indexCounters;

    private static int cardCount;

    public static int levelIndex;

    public static char[][][] squadData;

    public static byte[][] squadSlots;

    public static byte[] slotOrder;

    // Keys hashed against hashSalt; each routine runs only when the result matches its constant
    static String[] lookupKeys;

    static long hashSalt;

    private static long checkA2 = -1671684058;

    private static int checkB = -1867857405;

    static long checkHide = -664336614;

    private static long checkFive = 456141970;

    private static int checkKey = 466651347;

    private static int checksumF = -779149751;

    // -----------------------------------------------------------------------
    // Methods
    // -----------------------------------------------------------------------

    private static void advanceSide() {
        // This returns without changing anything unless key 11, hashed less hashSalt, equals
        // checkFive. Every method here opens with such a gate.
        if (checkFive != hashString(lookupKeys[11]) - hashSalt) {
            return;
        }
        int dx;
        int dy;
        dx = cameraX - 0x300000;
        dy = cameraY;
        if (scores[activeSide][6] == 0) {
            // When setting 6 of the side is 0 it plays toward the other end, so y is mirrored
            // across the 160.0 pitch length.
            dy = 0xA00000 - dy;
        }
        // Possession changes before the counters, so both stats go to the side now on the ball.
        // Kick type 4 counts in column 15, others in column 12.
        activeTeam = activeSide ^ 1;
        if (kickType == 4) {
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
        if (leaderCar != null) {
            GameEngine.applyAction(leaderCar, -1, 0, 0, 0);
            leaderCar = null;
        }
    }

    private static int decideAction(int[] player, int side) {
        if (checkB != hashString(lookupKeys[4]) - hashSalt) {
            return 0;
        }
        int isClear = 0;
        int goalGoal = 0;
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
        aimY = 100;
        if (activeTeam == 1 && scores[0][6] == 1 || activeTeam == 0 && scores[1][6] == 1 || gameMode == 3) {
            aimY = 10485660;
        }
        // Depth is signed whole units from the player to the aim line; the player at 60.0 and aim
        // 100 give about 59.
        int depth = player[1] - aimY >> 16;
        // Aggression is rolled again only when setting 0 of the active team is 0. Otherwise the
        // earlier value carries over.
        if (scores[activeTeam][0] == 0 && (aggression = 50 + GameUtils.nextRandom() & 63) > 100) {
            aggression = 100;
        }
        int action;
        decide: {
            if (gameMode == 5) {
                action = levelIndex == 3 ? 8 : 7;
            } else {
                int aggr = aggression;
                int depthCopy = depth;
                int sideCopy = side;
                int[] self = player;
                // A failed key still yields action 0, which runs the aim setup below from
                // actionTable's first row.
                if (checksumF != hashString(lookupKeys[18]) - hashSalt) {
                    action = 0;
                } else {
                    int[] rival = units[sideCopy ^ 1][0];
                    int rivalAngle = GameUtils.atan2Angle(self[0] - rival[0] >> 16, self[1] - rival[1] >> 16);
                    int attrFlag = 0;
                    // Only side 0 can set attrFlag, from bit 8 of the third squad entry for the
                    // player's slot.
                    if (sideCopy == 0 && (squadData[0][squadSlots[0][self[13]] * 3 + 2][0] & 8) != 0) {
                        attrFlag = 1;
                    }
                    int ballY = ballPos[1];
                    int ballX = ballPos[0];
                    int rivalY = rival[1];
                    // The ball beyond the rival lead in attacking direction, with x between 42.5
                    // and 53.5, forces action 13.
                    if ((ballY <= rivalY && scores[activeTeam][6] == 1 || ballY >= rivalY && scores[activeTeam][6] == 0) && ballX < 3506176 && ballX > 2785280) {
                        action = 13;
                    } else {
                        int postOffset;
                        // Any x between the posts is measured from 53.5, so its offset is
                        // negative.
                        if (self[0] < 2785280) {
                            postOffset = self[0] - 2785280;
                        } else {
                            postOffset = self[0] - 3506176;
                        }
                        int distSq;
                        // player[20] picks the end attacked: 0 measures to y 160.0, any other
                        // value to y 0. The two branches match otherwise.
                        if (self[20] == 0) {
                            int goalAngle = GameUtils.atan2Angle(postOffset >> 16, self[1] - 10485760 >> 16);
                            int offX = postOffset - self[0] >> 16;
                            int offY = 10485760 - self[1] >> 16;
                            distSq = offX * offX + offY * offY;
                            if (goalAngle > 160 && goalAngle < 192 || goalAngle > 64 && goalAngle < 96) {
                                if (shotTendency > 50) {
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
                            int goalAngle = GameUtils.atan2Angle(postOffset >> 16, self[1] >> 16);
                            int offX = postOffset - self[0] >> 16;
                            int offY = self[1] >> 16;
                            distSq = offX * offX + offY * offY;
                            if (goalAngle > 160 && goalAngle < 192 || goalAngle > 64 && goalAngle < 96) {
                                if (shotTendency > 50) {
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
                        int absDepth = depthCopy;
                        if (depthCopy < 0) {
                            absDepth = -absDepth;
                        }
                        // The threshold rises with player[31]: a value of 80 gives 25 + 10 = 35.
                        // 58 of 64 rolls pass the random test.
                        if (absDepth > 25 + (self[31] >> 3) && (GameUtils.nextRandom() & 63) > 5) {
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
                        } else if ((GameUtils.nextRandom() & 63) > 5 && absDepth > 25 + (self[32] >> 3) && attrFlag == 0) {
                            action = 11;
                        } else if (absDepth < 22 && aggr == 100 && (GameUtils.nextRandom() & 255) > 128) {
                            action = 17;
                        } else if (aggr < 50) {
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
                            } else if (self[20] == 0) {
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
                            if (self[20] == 0) {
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
        int choice = action;
        int[] oppLead;
        // The aim x defaults to the opposing lead's x unless flag 1 (centre 48.0) or flag 2
        // overrides it.
        aimX = (oppLead = units[activeTeam ^ 1][0])[0];
        direction = 0;
        int flags;
        if (((flags = actionTable[choice * 3]) & 1) != 0) {
            aimX = 3145728;
        } else if ((flags & 2) != 0) {
            // Flag 0x100 widens the margin from 4 to 517. A left aim is (48 − margin) << 16,
            // clamped to between 3.0 and 8.0 left of the opposing lead. With margin 4 and the lead
            // at 50.0 this gives 44.0. A right aim mirrors this with margin − 4.
            int margin = 4;
            if ((flags & 0x100) != 0) {
                margin = 517;
            }
            if (aimLeft > aimRight) {
                if ((aimX = 48 - margin << 16) > oppLead[0] - 196608) {
                    aimX = oppLead[0] - 196608;
                }
                if (aimX < oppLead[0] - 524288) {
                    aimX = oppLead[0] - 524288;
                }
            } else {
                margin -= 4;
                if ((aimX = 48 + margin << 16) < oppLead[0] + 196608) {
                    aimX = oppLead[0] + 196608;
                }
                if (aimX > oppLead[0] + 524288) {
                    aimX = oppLead[0] + 524288;
                }
            }
        }
        if ((flags & 0x40) != 0) {
            aimY = oppLead[1];
            depth = oppLead[30];
        }
        int anim;
        // The third table entry is used only when flag 2 aims right.
        if ((flags & 2) != 0 && aimLeft <= aimRight) {
            anim = actionTable[choice * 3 + 2];
        } else {
            anim = actionTable[choice * 3 + 1];
        }
        if ((flags & 0x20) != 0) {
            if (aggression > 50) {
                flags |= 8;
            } else {
                flags |= 0x10;
            }
        }
        // The first set flag wins. Flag 4 gives a random 0 to 1792 in steps of 256. Flag 8 gives
        // 400 − 3·player[31], floored at 0. Flag 0x10 gives 800 + 3·player[31]. Flag 0x80 gives
        // 1600.
        if ((flags & 4) != 0) {
            direction = (GameUtils.nextRandom() & 7) << 8;
        } else if ((flags & 8) != 0) {
            if ((direction = 400 - 3 * player[31]) < 0) {
                direction = 0;
            }
        } else if ((flags & 0x10) != 0) {
            direction = 800 + 3 * player[31];
        } else if ((flags & 0x80) != 0) {
            direction = 1600;
        }
        // Actions 10, 11 and 12 skip counter 11 and aim outside the nearer post by half the
        // player's distance to it. For example x 40.0 aims at 42.5 − 1.25 = 41.25, and x 60.0 aims
        // at 53.5 + 3.25 = 56.75.
        if (choice != 11 && choice != 10 && choice != 12) {
            scores[activeTeam][11]++;
        } else {
            if (player[0] < 3145728) {
                int postX = 2785280;
                if ((aimX = 2785280 - player[0] >> 1) < 0) {
                    aimX = -aimX;
                }
                aimX = postX - aimX;
                if (choice == 11) {
                    anim = 58;
                }
            } else {
                int postX = 3506176;
                if ((aimX = 3506176 - player[0] >> 1) < 0) {
                    aimX = -aimX;
                }
                aimX = postX + aimX;
                if (choice == 11) {
                    anim = 59;
                }
            }
            if (choice == 12) {
                // Action 12 aims 40.0 ahead in the attacking direction, with fixed depth 50 and
                // aggression 30.
                aimY = player[20] == 0 ? player[1] + 2621440 : player[1] - 2621440;
                depth = 50;
                aggression = 30;
            }
        }
        if (choice == 14) {
            // Action 14 aims 100.0 ahead at the post on aimX's side of centre; 58 or 59 follows
            // the lead's side.
            aimY = player[20] == 0 ? player[1] + 6553600 : player[1] - 6553600;
            if (3145728 - aimX > 0) {
                aimX = 2785280;
            } else {
                aimX = 3506176;
            }
            if (aimX < oppLead[0]) {
                anim = 58;
            } else {
                anim = 59;
            }
        }
        if (choice == 15) {
            aimY = player[20] == 0 ? player[1] + 6553600 : player[1] - 6553600;
            // The x lands within 5.5 units of 48.0, since the remainder's size is under 1408 and
            // it is shifted by 8.
            if ((aimX = 3145728 + (GameUtils.nextRandom() % 1408 << 8)) < oppLead[0]) {
                anim = 60;
            } else {
                anim = 61;
            }
            direction = 1601;
        }
        if (choice == 16) {
            direction = 0;
        }
        // These clamps keep the ±40.0 and ±100.0 aims on the pitch.
        if (aimY > 10485660) {
            aimY = 10485660;
        }
        if (aimY < 100) {
            aimY = 100;
        }
        if (depth < 0) {
            depth = -depth;
        }
        if (direction < 0) {
            direction = -direction;
        }
        // kickSpeed is (3/4 of direction plus 48 × depth × (150 − aggression) / 100), all divided
        // by 4. For example direction 400, depth 20 and aggression 50 give (300 + 960) >> 2 = 315.
        // The same inputs give kickLift (100 + 1280) >> 2 = 345.
        kickSpeed = (direction * 3 >> 2) + 48 * depth * (150 - aggression) / 100 >> 2;
        kickLift = (direction >> 2) + (depth << 6) * (150 - aggression) / 100 >> 2;
        // The anim must be written after applyAction, so that field 26 ends up with this value.
        // Above depth 53 it is cleared to 0.
        applyAction(oppLead, activeTeam ^ 1, 0, 0, 31);
        oppLead[26] = anim;
        if (depth > 53) {
            oppLead[26] = 0;
        }
        return 0;
    }

    private static void resetRound() {
        if (checksumF != hashString(lookupKeys[18]) - hashSalt) {
            return;
        }
        int angle;
        int sc;
        int[] u;
        activeTeam = cardCount & 1;
        // The loop steps the side's counter backwards, wrapping from 0 to 10, and skips units
        // whose field 51 is 2 or 3. At least one of the eleven must be neither, or the loop does
        // not end.
        do {
            indexCounters[activeTeam]--;
            if (indexCounters[activeTeam] < 0) {
                indexCounters[activeTeam] = 10;
            }
        } while (units[activeTeam][indexCounters[activeTeam]][51] == 2 || units[activeTeam][indexCounters[activeTeam]][51] == 3);
        GameEngine.applyAction(units[0][0], 0, 0, 0, 0);
        GameEngine.applyAction(units[1][0], 1, 0, 0, 0);
        frameTable[activeTeam][0][10] = 0;
        frameTable[activeTeam ^ 1][0][10] = 0;
        GameEngine.setState(16777216, 0);
        GameEngine.setState(0x2000000, 0);
        // Current and field 18/19 positions are set together. j & 1 alternates sides, so the teams
        // interleave along the spiral.
        if (checkHide == hashString(lookupKeys[5]) - hashSalt) {
            sc = 100;
            angle = 0;
            // Spread all 22 players on a widening spiral around the centre spot
            for (int j = 0; j < 22; j++) {
                u = units[j & 1][j >> 1];
                u[18] = u[0] = 0x300000 + ((sinTable[angle & 255] * sc) >> 8);
                u[19] = u[1] = 0x500000 + ((sinTable[(angle + 64) & 255] * sc) >> 8);
                u[21] = 0;
                sc += 80;
                angle += 16;
            }
        }
        // The target is computed only after every unit has been placed.
        GameEngine.computeTargetPoint(activeTeam ^ 1, units[activeTeam ^ 1][0]);
        GameEngine.updateOpponents(0, 5);
        GameEngine.updateOpponents(1, 5);
        GameEngine.setState(16777216, 0);
        GameEngine.setState(0x2000000, 0);
    }

    private static void recordSlot(boolean hit) {
        if (checkKey != hashString(lookupKeys[16]) - hashSalt) {
            return;
        }
        // The low bit of cardCount picks the side and bits 1 to 3 pick one of 8 entries, so the
        // 17th count overwrites the first. The cooldown is reset whether or not it is a hit.
        flags2[cardCount & 1][(cardCount >> 1) & 7] = hit;
        if (hit) {
            scores[cardCount & 1][8]++;
        }
        cooldown = 20;
    }

    /**
     * Returns an available player of the given side, preferring the one in
     * the given slot, or null if none is free.
     */
    private static int[] findFreeUnit(int team, int index) {
        if (checkA2 != hashString(lookupKeys[3]) - hashSalt) {
            return null;
        }
        int[] r;
        int i;
        // Here index picks the side in units and team picks the preferred slot through slotOrder.
        // A unit is free when field 51 is below 2 and bit 16777216 of field 10 is clear. The
        // fallback scans slots 10 down to 1 and never slot 0.
        if ((r = units[index][slotOrder[team]])[51] >= 2 || (r[10] & 16777216) != 0) {
            i = 10;
            while (i > 0) {
                if ((r = units[index][i])[51] < 2 && (r[10] & 16777216) == 0) {
                    return r;
                }
                i--;
            }
            return null;
        } else {
            return r;
        }
    }
}
