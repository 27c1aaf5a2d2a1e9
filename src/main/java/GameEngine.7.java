import com.nokia.mid.ui.FullCanvas;

public final class GameEngine extends FullCanvas implements GameConfig, Runnable {

    private static int[][] animTable;
    private static int[][][] frameTable;
    private static byte[] actionFlags2;

    static int[][][] units;
    public static int difficulty2;
    private static int[] cameraPos;
    public static int[][] scores;
    private static int[] aimPosX;
    private static int[] aimPosY;
    private static int[] aimVelocity;
    private static int[] outX;
    private static int[] bufferA;
    private static int[] bufferB;
    private static int[] cameraPos2;
    private static int lastIndex;
    public static int difficulty3;
    private static int[] sinTable;
    private static int[] activeShooter;
    private static int[] goalkeeper;
    private static int offsetX;
    private static int lastSeenAngle;
    private static boolean hasSpecial;

    private static int[] actorFlags;

    private static int actionFlags;

    public static char[][][] glyphTable;
    public static byte[][] tileIndex;

    static int[] indexTable;
    static String[] lookupKeys;
    static long hashSalt;
    private static long expectedHashA = -1814324598;
    private static int checkKey = 466651347;

    /**
     * Switches unit pl to actionId. Each action has four bytes in actionFlags2: car state, mode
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
        if ((glyphTable[0][tileIndex[0][pl[13]] * 3 + 2][0] & 8) != 0) {
            onSpecialTile = true;
        }
        // The old action is kept before pl[25] is overwritten, because leaving action 32 must
        // clear bit 512 of cameraPos2[10] (-513 clears only that bit).
        final int previousActionId = pl[25];
        pl[25] = actionId;
        // Flags in pl[10] start empty for every action; the branches below OR their own bits back
        // in.
        pl[10] = 0;
        if (previousActionId == 32) {
            cameraPos2[10] &= -513;
        }
        if (actionFlags2[actionBase] >= 0) {
            setCarState(pl, actionFlags2[actionBase]);
        }
        if (actionFlags2[actionBase + 2] >= 0) {
            pl[27] = actionFlags2[actionBase + 2];
        }
        if (actionFlags2[actionBase + 3] >= 0) {
            pl[26] = actionFlags2[actionBase + 3];
        }
        // Mode bits: 1 resets speed, 2 sets pl[6], 4 or 8 set a waypoint, 16 stores the target, 32
        // makes pl the active shooter, 64 reloads pl[27] at the end.
        final byte modeFlags = actionFlags2[actionBase + 1];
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
            activeShooter = pl;
        }
        if (actionId == 9) {
            pl[10] |= 1;
            if (previousActionId != 32) {
                pl[48] = 0;
            } else {
                cameraPos2[10] &= -513;
            }
            goalkeeper = pl;
            if (scores[side][0] == 1) {
                lastIndex = -1;
            }
        } else if (actionId == 64) {
            // no extra setup for this action
        } else if (actionId == 97) {
            pl[52] = pl[52];
            if (pl[30] < 10) {
                // Position of cameraPos2 after pl[30] steps at its current velocity; the >> 8
                // scales both offsets down before taking the angle.
                final int dx = cameraPos2[0] + cameraPos2[3] * pl[30] - pl[0];
                final int dy = cameraPos2[1] + cameraPos2[4] * pl[30] - pl[1];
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
            int maxShot = 5;
            if (difficulty2 == 4) {
                maxShot = 8;
            }
            pl[49] = pl[30];
            // Clamps pl[49] to the range (maxShot - 2) * difficulty2 to maxShot * difficulty2,
            // e.g. 6 to 10 when difficulty2 is 2, and 24 to 32 when it is 4.
            if (pl[49] > maxShot * difficulty2) {
                pl[49] = maxShot * difficulty2;
            }
            if (pl[49] < (maxShot - 2) * difficulty2) {
                pl[49] = (maxShot - 2) * difficulty2;
            }
            // Gives 76 when pl[39] is 0, 38 when it is 128 and 1 when it is 256.
            pl[50] = 1 + (75 * (256 - pl[39]) >> 8);
            pl[28] = cameraPos2[18];
        } else if (actionId == 89) {
            int maxShot = 9;
            if (difficulty2 == 4) {
                maxShot = 11;
            }
            pl[49] = pl[30];
            if (pl[49] > maxShot * difficulty2) {
                pl[49] = maxShot * difficulty2;
            }
            if (pl[49] < (maxShot - 2) * difficulty2) {
                pl[49] = (maxShot - 2) * difficulty2;
            }
            pl[50] = 1 + (75 * (256 - pl[39]) >> 8);
            pl[28] = cameraPos2[18];
        } else if (actionId == 75) {
            if (cameraPos2[2] >= 313344) {
                setCarState(pl, 2);
            } else {
                setCarState(pl, 3);
            }
        } else if (actionId == 79) {
            if (actionFlags == 32 || actionFlags == 8388608) {
                int tmp = pl[13] & 0x1;
                // Gives 0 or 192, because the multiplication binds before the shift.
                pl[17] = 6 * tmp << 5;
            } else {
                // Multiples of 32 from 0 to 160.
                pl[17] = (pl[13] % 6 << 5);
            }
            pl[16] = pl[17];
        } else if (actionId == 81) {
            int tmp = pl[13] & 0x1;
            pl[17] = 6 * tmp << 5;
            pl[16] = pl[17];
        } else if (actionId == 77 || actionId == 14) {
            pl[52] = pl[52];
            pl[10] |= 2048;
        } else if (actionId == 86) {
            if (side == 0) {
                pl[10] |= 0x1000000;
                byte tile = tileIndex[0][pl[13]];
                // Clears the low three bits and then sets them to 3.
                glyphTable[0][tile * 3 + 2][0] &= 65528;
                glyphTable[0][tile * 3 + 2][0] |= 3;
                MenuScreen.playerFlags[tile] = 3;
                // Clears bits 6 to 8 and puts a value from 1 to 4 there; the + binds before the
                // shift.
                MenuScreen.savedState[0 + tile] &= -449;
                MenuScreen.savedState[0 + tile] |= Math.abs(GameUtils.nextRandom() % 4) + 1 << 6;
                // The count sits in the top byte, and the arithmetic shift reads it back signed.
                int counter = (MenuScreen.savedState[20 + tile] & -16777216) >> 24;
                counter++;
                MenuScreen.savedState[20 + tile] &= 16777215;
                MenuScreen.savedState[20 + tile] |= counter << 24;
            }
            pl[27] = 200;
            pl[26] = 96;
        } else if (actionId == 10) {
            // Adds 42/256 of pl[30], e.g. 10 + 21 = 31 when pl[30] is 128.
            pl[27] = 10 + (42 * pl[30] >> 8);
            cameraPos2[19] = pl[16] = pl[20];
            pl[17] = pl[29];
            offsetX = 0;
            lastSeenAngle = pl[17];
        } else if (actionId == 13) {
            pl[17] = pl[29];
            pl[16] = pl[29];
            lastIndex = -1;
        } else if (actionId == 36) {
            pl[50] = 0;
        } else if (actionId == 26) {
            frameTable[side][0][10] = 0;
        } else if (actionId == 27) {
            pl[49] = pl[30] >> 1;
            pl[50] = 1;
        } else if (actionId == 30) {
            if (hasSpecial) {
                if ((GameUtils.nextRandom() & 0x7f) < 64) {
                    setCarState(pl, 20);
                } else {
                    setCarState(pl, 21);
                }
            } else {
                setCarState(pl, 13);
            }
        } else if (actionId == 32) {
            pl[22] = 1;
            resetSpeedVector(cameraPos2);
        } else if (actionId == 37 || actionId == 38) {
            pl[3] >>= 1;
            pl[4] >>= 1;
        } else if (actionId == 85) {
            final int dx = cameraPos2[0] + cameraPos2[3] * pl[30] - pl[0];
            final int dy = cameraPos2[1] + cameraPos2[4] * pl[30] - pl[1];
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
            int beatStamp = cameraPos2[18];
            // The low bit of beatStamp picks the side, and the other bits pick the index into
            // units.
            if (units[beatStamp & 0x1][beatStamp >> 1] == pl && pl[30] <= 10) {
                // The speed scales with pl[42]; when pl[42] is 220 each component is twice the
                // table value.
                pl[3] = (sinTable[ang & 255] << 1) * pl[42] / 220;
                pl[4] = (sinTable[(ang + 64) & 255] << 1) * pl[42] / 220;
                // cameraPos2 takes 220/255 of pl's velocity and starts one step ahead of pl.
                cameraPos2[3] = pl[3] * 220 / 255;
                cameraPos2[4] = pl[4] * 220 / 255;
                cameraPos2[0] = pl[0];
                cameraPos2[1] = pl[1];
                cameraPos2[0] += cameraPos2[3];
                cameraPos2[1] += cameraPos2[4];
                if (onSpecialTile) {
                    cameraPos2[10] |= 4096;
                    cameraPos2[24] = 5;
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
                setCarState(pl, pl[20] == 0 ? actorFlags[base] : actorFlags[base + 1]);
            }
            if (actorFlags[base+2] >= 0) {
                int[] l0 = frameTable[side][0];
                int[] l1 = frameTable[side][1];
                int seed = actorFlags[base+2];
                int[] pl2 = pl;
                if (expectedHashA == hashString(lookupKeys[9]) - hashSalt) {
                    // When cameraPos2[4] is not positive, the divisor is 1.
                    int dur = (256 - (cameraPos2[3] + cameraPos2[4])) / (cameraPos2[4] > 0 ? cameraPos2[4] : 1);
                    int ls = dur;
                    if (seed == 1) {
                        int outHeight = aimPosX[3] << 10;
                        int outBounce = aimPosY[3] << 10;
                        int outBase = aimVelocity[3] << 10;
                        outX[0] = pl2[0] >> 10;
                        bufferA[0] = pl2[1] >> 10;
                        bufferB[0] = 0;
                        // The >> binds after the subtraction, so this is the midpoint between pl
                        // and the end point. Both middle points are raised by 25600, which is 25
                        // after >> 10.
                        outX[1] = (pl2[0] + (outHeight - pl2[0] >> 1)) >> 10;
                        bufferA[1] = (pl2[1] + (outBounce - pl2[1] >> 1)) >> 10;
                        bufferB[1] = (outBase + 25600) >> 10;
                        outX[2] = (pl2[0] + (outHeight - pl2[0] >> 1)) >> 10;
                        bufferA[2] = (pl2[1] + (outBounce - pl2[1] >> 1)) >> 10;
                        bufferB[2] = (outBase + 25600) >> 10;
                        outX[3] = outHeight >> 10;
                        bufferA[3] = outBounce >> 10;
                        bufferB[3] = outBase >> 10;

                        pl2[3] = 0;
                        l0[3] = 0;
                        l1[3] = 0;
                        if (ls < 1) {
                            ls = 1;
                        }
                        // The step size is 256 / ls. The shortfall is put into the start value,
                        // e.g. ls 10 gives step 25 and start 7, so ten steps reach 257.
                        int dv2 = 256 / ls;
                        if (dv2 * ls < 256) {
                            l0[3] = 255 - dv2 * ls + 2;
                        }
                        l0[4] = dv2;
                        l0[10] |= 8388608;
                    }
                    if (seed == 2) {
                        int outHeight = aimPosX[3] << 10;
                        int outBounce = aimPosY[3] << 10;
                        int outBase = aimVelocity[3] << 10;
                        outX[0] = pl2[0] >> 10;
                        bufferA[0] = pl2[1] >> 10;
                        bufferB[0] = 0;
                        outX[1] = (pl2[0] + (outHeight - pl2[0] >> 1)) >> 10;
                        bufferA[1] = (pl2[1] + (outBounce - pl2[1] >> 1)) >> 10;
                        bufferB[1] = (outBase) >> 10;
                        outX[2] = (pl2[0] + (outHeight - pl2[0] >> 1)) >> 10;
                        bufferA[2] = (pl2[1] + (outBounce - pl2[1] >> 1)) >> 10;
                        bufferB[2] = (outBase) >> 10;
                        outX[3] = outHeight >> 10;
                        bufferA[3] = outBounce >> 10;
                        bufferB[3] = outBase >> 10;

                        pl2[3] = 0;
                        l0[3] = 0;
                        l1[3] = 0;
                        if (ls < 1) {
                            ls = 1;
                        }
                        int dv2 = 256 / ls;
                        if (dv2 * ls < 256) {
                            l0[3] = 255 - dv2 * ls + 2;
                        }
                        l0[4] = dv2;
                        l0[10] |= 8388608;
                    } else if (seed == 3) {
                        int outHeight = aimPosX[3] << 10;
                        int outBounce = aimPosY[3] << 10;
                        int dx = (outHeight - pl2[0]) >> 8;
                        int dy = (outBounce - pl2[1]) >> 8;
                        // 4194304 is 2048 squared. Past that distance, in >> 8 units, the end
                        // point is pulled in to 8 times the table vector from pl2.
                        boolean enableAimAssist = dx * dx + dy * dy > 4194304;
                        if (enableAimAssist) {
                            int ang = GameUtils.atan2Angle(dx, dy);
                            outHeight = pl2[0] + (sinTable[ang & 255] << 3);
                            outBounce = pl2[1] + (sinTable[(ang + 64) & 255] << 3);
                        }
                        int outBase = aimVelocity[3] << 10;
                        // Caps the height at 200 << 10.
                        if (outBase > 204800) {
                            outBase = 204800;
                        }
                        outX[0] = pl2[0] >> 10;
                        bufferA[0] = pl2[1] >> 10;
                        bufferB[0] = 0;
                        outX[1] = (pl2[0] + (outHeight - pl2[0] >> 1)) >> 10;
                        bufferA[1] = (pl2[1] + (outBounce - pl2[1] >> 1)) >> 10;
                        bufferB[1] = (outBase + 25600) >> 10;
                        outX[2] = (pl2[0] + (outHeight - pl2[0] >> 1)) >> 10;
                        bufferA[2] = (pl2[1] + (outBounce - pl2[1] >> 1)) >> 10;
                        bufferB[2] = (outBase + 25600) >> 10;
                        outX[3] = outHeight >> 10;
                        bufferA[3] = outBounce >> 10;
                        bufferB[3] = outBase >> 10;

                        pl2[3] = 0;
                        l0[3] = 0;
                        l1[3] = 0;
                        if (ls < 1) {
                            ls = 1;
                        }
                        // This seed takes five more steps than the other seeds.
                        ls += 5;
                        int dv2 = 256 / ls;
                        if (dv2 * ls < 256) {
                            l0[3] = 255 - dv2 * ls + 2;
                        }
                        l0[4] = dv2;
                        l0[10] |= 8388608;
                    }
                }
            }
            if (actionId == 40 || actionId == 42 || actionId == 44 || actionId == 46) {
                cameraPos2[10] = 0;
            }
        } else if (actionId == 87) {
            int th;
            // 3145728 is 3 << 20. The unit turns to heading 190 on one side of it and to 64 on the
            // other.
            if (pl[0] < 3145728) {
                th = 190;
            } else {
                th = 64;
            }
            pl[17] = th;
            pl[16] = th;
            // The speed is 300/256 of the table value.
            pl[3] = sinTable[th & 255] * 300 >> 8;
            pl[4] = sinTable[(th + 64) & 255] * 300 >> 8;
            pl[27] = 15;
            pl[6] = 255;
            pl[23] = 28;
        }
        // Runs last, so it uses the pl[23] set above, e.g. 28 after action 87.
        if ((modeFlags & 64) != 0) {
            pl[27] = animTable[pl[23]][3];
        }
        
    }

}
