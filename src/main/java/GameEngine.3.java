import com.nokia.mid.ui.FullCanvas;

/**
 * Game canvas. Among other things it moves the units, sorts them into a
 * collision grid, resolves overlaps and places whole teams.
 */
public final class GameEngine extends FullCanvas implements GameConfig, Runnable {

    private static Thread gameThread;

    // Animation table indexed by animation state: [3] = frame count, [4] = frame
    // duration, [1] = last frame, [7] = next state
    private static int[][] animTable;

    // Two extra records per team
    private static int[][][] extraFrames;

    // Unit records per team: units[team][slot][field]
    static int[][][] units;

    private static int[] ballState;

    public static int[][] playerStats;

    private static int[] cameraPos;

    public static int gameMode;

    private static int[] sinTable;

    private static int flagMask;

    // Collision cells: [x][y][0] = count, [x][y][1..] = unit keys
    private static byte[][][] collisionGrid;

    private static int cardCount;

    // Squared distance found by the last findNearestOpponent call
    private static int nearestDistSq;

    private static int actionFlags;

    public static boolean screenShaking;

    static String[] lookupKeys;

    static long keyPassAlt;

    private static int extraOffset = -1757983097;

    private static int roleOffset = -1867857405;

    static long passOffset = -664336614;

    private static int advanceOffset = -1938690742;

    private static int passAltOffset = -1938690742;

    private static int decideOffset = 1610905478;

    private static long checkOffset = -108681091;

    private static long compareOffset = -1814324598;

    /**
     * Resets a unit record. If animFlags == 0, also clears the team's two
     * extra records and seeds their sizes.
     */
    private static void resetCar(int[] unitFrames, int uid, int animFlags) {

        // Like every guarded method here, this one does nothing unless the stored offset equals
        // hashString of its key minus keyPassAlt. findNearestOpponent uses the same offset and key
        // pair.
        long hash = decideOffset;
        long expected = hashString(lookupKeys[12]) - keyPassAlt;
        if (hash != expected)
            return;

        unitFrames[43] = animFlags;
        unitFrames[11] = 200;
        unitFrames[12] = 1600;
        // Example: uid 1 stores 128.
        unitFrames[20] = uid << 7;
        unitFrames[6] = 32;
        unitFrames[52] = 0;

        // The 13 fields of both extra records are cleared only when animFlags is 0. Any other
        // value leaves them as they were.
        if (animFlags == 0) {

            for (int animIdx = 0; animIdx < 2; animIdx++) {

                for (int animField = 0; animField < 13; animField++) {

                    extraFrames[uid][animIdx][animField] = 0;
                }
            }

            extraFrames[uid][0][11] = 300;
            extraFrames[uid][0][12] = 800;
            extraFrames[uid][1][11] = 300;
            extraFrames[uid][1][12] = 400;
        }

    }

    /**
     * Apply one physics tick to a unit. The step (dx, dy) is taken from the
     * unit's velocity, scaled according to the current action flags. In state 0
     * the unit and the team's two extra records are moved with gravity and
     * clamped at the ground; otherwise the unit is moved with a fixed fall.
     */
    private static void moveCar(int[] unitFrames, int uid) {

        long hash = roleOffset;
        long expected = hashString(lookupKeys[4]) - keyPassAlt;
        if (hash != expected)
            return;

        int animState = unitFrames[13];
        int unitRef = uid;
        int dx;
        int dy;

        if (actionFlags == 64) {

            if (unitFrames[25] == 91) {

                dx = unitFrames[3];
                dy = unitFrames[4];
            } else {

                // Accelerate or decelerate toward max speed
                if (unitFrames[6] < 255)
                    unitFrames[6] += unitFrames[37];

                // Compute scaled velocity direction vector
                int rawDx = unitFrames[3] * (unitFrames[6] * unitFrames[42] >> 8) >> 8;
                int rawDy = unitFrames[4] * (unitFrames[6] * unitFrames[42] >> 8) >> 8;

                if (unitFrames[25] == 9) {

                    // Fixed 200/256 scale
                    dx = rawDx * 200 >> 8;
                    dy = rawDy * 200 >> 8;
                } else {

                    // Scaled by inverse of speed scale factor
                    int speedFactor = (unitFrames[30] * 11) >> 4;
                    if (speedFactor > 128)
                        speedFactor = 128;
                    int scaledSpeed = 320 - (128 + speedFactor);
                    scaledSpeed = (scaledSpeed * scaledSpeed) >> 7;
                    dx = (rawDx * scaledSpeed) >> 8;
                    dy = (rawDy * scaledSpeed) >> 8;
                }
            }
        } else if ((actionFlags & 0x82000) != 0) {

            dx = unitFrames[3] * 200 >> 8;
            dy = unitFrames[4] * 200 >> 8;
        } else {

            // Shifting left 7 and then right 8 halves the velocity, rounding toward negative
            // infinity.
            dx = unitFrames[3] << 7 >> 8;
            dy = unitFrames[4] << 7 >> 8;
        }

        if (animState == 0) {

            if (unitFrames[25] != 63) {

                int[] mainUnit = unitFrames;
                if ((extraFrames[unitRef][0][10] & 0x800000) == 0) {

                    mainUnit[0] += dx;
                    mainUnit[1] += dy;
                    // The pull is subtracted from the height itself only while the unit is above
                    // ground. Dropping below 0 clears the speed vector and pins the height to 0.
                    mainUnit[2] += mainUnit[5];
                    if (mainUnit[2] > 0)
                        mainUnit[2] -= 751431;
                    if (mainUnit[2] < 0) {

                        resetSpeedVector(mainUnit);
                        mainUnit[2] = 0;
                    }
                }

                for (int i = 0; i < 2; i++) {

                    int[] extra = extraFrames[unitRef][i];
                    if ((extra[10] & 0x800000) == 0) {

                        extra[0] += extra[3];
                        extra[1] += extra[4];
                        extra[2] += extra[5];
                        if (extra[2] > 0)
                            extra[2] -= 30536;
                        if (extra[2] < 0) {

                            resetSpeedVector(extra);
                            extra[2] = 0;
                        }
                    }
                }

            }
        } else {

            // Move with a fixed fall, clamped at the ground
            unitFrames[0] += dx;
            unitFrames[1] += dy;
            // The fall is added to every tick's height change, even on the ground. The clamp then
            // zeroes only the vertical speed [5], and x and y keep moving.
            unitFrames[2] += (unitFrames[5] - 96071);
            if (unitFrames[2] < 0) {

                unitFrames[5] = 0;
                unitFrames[2] = 0;
            }
        }

    }

    private static void updateState(int[] unitFrames) {

        long hash = advanceOffset;
        long expected = hashString(lookupKeys[6]) - keyPassAlt;
        if (hash != expected)
            return;

        // A unit in state 46 with zero x and y velocity, or any unit in state 1, keeps its frame
        // counter unchanged.
        if (unitFrames[23] == 46 && unitFrames[3] == 0 && unitFrames[4] == 0 || unitFrames[23] == 1)
            return;

        unitFrames[22]++;

        int AF = 23;
        int frameIdx = 22;
        int maxFrameField = 3;
        int repeatField = 4;
        int transitionField = 7;

        // The counter is already incremented, so a frame count of 3 switches state on the third
        // call.
        if (GameEngine.animTable[unitFrames[AF]][maxFrameField] > 0) {

            if (unitFrames[frameIdx] >= GameEngine.animTable[unitFrames[AF]][maxFrameField]) {

                unitFrames[frameIdx] = 0;
                unitFrames[AF] = GameEngine.animTable[unitFrames[AF]][transitionField];
            }
        } else if (unitFrames[frameIdx]
                / GameEngine.animTable[unitFrames[AF]][repeatField] > GameEngine.animTable[unitFrames[AF]][1]) {

            unitFrames[frameIdx] = 0;
            unitFrames[AF] = GameEngine.animTable[unitFrames[AF]][transitionField];
        }

    }

    /**
     * Compute a target point and store it in record slots [18..19].
     *
     * Normal case: base x = (cameraPos x >> 8) * 29 + 2785280, base y = 0 or
     * 10485760 depending on playerStats[uid][6]; an offset of length
     * |dy| * 35 is added in the direction of cameraPos. Y is clamped.
     *
     * Mode 3 with certain action flags: x = 3145728, y = 10485760 or 5242880
     * depending on (cardCount & 1) == (uid ^ 1), no offset.
     */
    private static void computeTargetPoint(int uid, int[] unitFrames) {

        long hash = checkOffset;
        long expected = hashString(lookupKeys[13]) - keyPassAlt;
        if (hash != expected)
            return;

        int targetX = (cameraPos[0] >> 8) * 29 + 2785280;
        int targetY = playerStats[uid][6] == 0 ? 0 : 10485760;

        int angle;
        int magnitude;

        if (gameMode == 3
                && (actionFlags & 0x7000000) != 0) {

            targetX = 3145728;
            // The y target depends on cardCount's parity. For uid 0 and cardCount 3, 3 & 1 equals
            // 0 ^ 1, giving 10485760. This only splits the teams as intended when uid is 0 or 1.
            targetY = ((cardCount & 1) == (uid ^ 1)) ? 10485760 : 5242880;
            magnitude = 0;
            angle = 0;
        } else if (gameMode == 3
                && ((actionFlags & 0x18000000) != 0)
                && (flagMask == 67108864)) {

            targetX = 3145728;
            if ((cardCount & 1) == (uid ^ 1)) {
                targetY = 10485760;
            } else {
                targetY = 5242880;
            }
            angle = 0;
            magnitude = 0;
        } else {

            int dxToBall = cameraPos[0] - targetX;
            int dyToBall = cameraPos[1] - targetY;

            angle = GameUtils.atan2Angle(dxToBall >> 8, dyToBall >> 8);
            // The offset length uses only the y distance. A dy of 256000 gives 1000 * 35 = 35000.
            magnitude = (dyToBall >> 8) * 35;
            if (magnitude < 0)
                magnitude = -magnitude;
        }

        // Convert polar target to Cartesian offset
        int targetAngle1 = angle & 0xFF;
        // Adding 64, a quarter of the 256 entries, reads the sine table as cosine.
        int targetAngle2 = (angle + 64) & 0xFF;
        int dTgtX = (sinTable[targetAngle1] >> 8) * magnitude >> 8;
        int dTgtY = (sinTable[targetAngle2] >> 8) * magnitude >> 8;

        // Update virtual target point
        unitFrames[18] = targetX + dTgtX;
        unitFrames[19] = targetY + dTgtY;

        // Clamp to field bounds
        if (unitFrames[19] > 10420224)
            unitFrames[19] = 10420224;
        if (unitFrames[19] < 65536)
            unitFrames[19] = 65536;

    }

    /**
     * Find the unit of team unitRef (slots 1..10) nearest to the given unit.
     * Skips the unit itself, units with [51] >= 2 and units flagged 0x1000000.
     * mode bit 0 clear: compare against the units' positions; set: against
     * their target points [18..19]. The best squared distance is stored in
     * nearestDistSq.
     */
    private static int[] findNearestOpponent(int[] unitFrames, int unitRef, int mode) {

        // If the guard fails, the method returns null and leaves nearestDistSq at its previous
        // value.
        long hash = decideOffset;
        long expected = hashString(lookupKeys[12]) - keyPassAlt;
        if (hash != expected)
            return null;

        int[] nearest = null;
        // If no slot qualifies, the method returns null and nearestDistSq becomes 1 << 30. Callers
        // must check for null.
        int minDist = 1 << 30;

        for (int i = 1; i < 11; i++) {
            if (units[unitRef][i] == unitFrames)
                continue;
            if (units[unitRef][i][51] >= 2 || (units[unitRef][i][10] & 0x1000000) != 0)
                continue;

            // ---- fixed-point distance squared, inner ix=dx>>8, iy=dy>>8 ----
            int ix, iy;
            if ((mode & 1) == 0) {

                ix = unitFrames[0] - units[unitRef][i][0] >> 8;
                iy = unitFrames[1] - units[unitRef][i][1] >> 8;
            } else {

                ix = unitFrames[0] - units[unitRef][i][18] >> 8;
                iy = unitFrames[1] - units[unitRef][i][19] >> 8;
            }

            int distSq = ix * ix + iy * iy;
            // The comparison is strict, so on a tie the lower slot wins. Slot 0 is never a
            // candidate.
            if (distSq < minDist) {

                minDist = distSq;
                nearest = units[unitRef][i];
            }

        }

        nearestDistSq = minDist;

        return nearest;

    }

    /**
     * Add a unit's key to the collision grid cells covered by its radius.
     * Cell coordinates are position >> 19, clamped to 0..11 in x and 0..19
     * in y. The unit's own cell and its neighbours on each side covered by
     * the radius get the key; each cell holds at most 9 keys.
     */
    private static void addToGrid(int[] unitFrames, int uid) {

        long hash = passOffset;
        long expected = hashString(lookupKeys[5]) - keyPassAlt;
        if (hash != expected)
            return;

        byte key = (byte) uid;

        // Addition binds before the shift, so this is (y + radius << 8) >> 19 and a cell spans 1
        // << 19. With y = 1048576 and radius 200, 1099776 >> 19 gives cell 2.
        int cy1 = unitFrames[1] + (unitFrames[11] << 8) >> 19;
        if (cy1 < 0)
            cy1 = 0;
        if (cy1 > 19)
            cy1 = 19;

        int cy2 = unitFrames[1] - (unitFrames[11] << 8) >> 19;
        if (cy2 < 0)
            cy2 = 0;
        if (cy2 > 19)
            cy2 = 19;

        int cx1 = unitFrames[0] - (unitFrames[11] << 8) >> 19;
        if (cx1 < 0)
            cx1 = 0;
        if (cx1 > 11)
            cx1 = 11;

        int cx2 = unitFrames[0] + (unitFrames[11] << 8) >> 19;
        if (cx2 < 0)
            cx2 = 0;
        if (cx2 > 11)
            cx2 = 11;

        int cx0 = unitFrames[0] >> 19;
        if (cx0 < 0)
            cx0 = 0;
        if (cx0 > 11)
            cx0 = 11;

        int cy0 = unitFrames[1] >> 19;
        if (cy0 < 0)
            cy0 = 0;
        if (cy0 > 19)
            cy0 = 19;

        // A key goes into a neighbour cell only when the radius box crosses into it, so one unit
        // fills 1 to 9 cells. A corner cell needs both axes to differ.
        if (cy0 != cy1 && GameEngine.collisionGrid[cx0][cy1][0] < 9) {

            int i1 = GameEngine.collisionGrid[cx0][cy1][0]++;
            GameEngine.collisionGrid[cx0][cy1][i1 + 1] = key;
        }

        if (cy0 != cy2 && GameEngine.collisionGrid[cx0][cy2][0] < 9) {

            int i2 = GameEngine.collisionGrid[cx0][cy2][0]++;
            GameEngine.collisionGrid[cx0][cy2][i2 + 1] = key;
        }

        if (cx0 != cx1 && GameEngine.collisionGrid[cx1][cy0][0] < 9) {

            int i3 = GameEngine.collisionGrid[cx1][cy0][0]++;
            GameEngine.collisionGrid[cx1][cy0][i3 + 1] = key;
        }

        if (cx0 != cx2 && GameEngine.collisionGrid[cx2][cy0][0] < 9) {

            int i4 = GameEngine.collisionGrid[cx2][cy0][0]++;
            GameEngine.collisionGrid[cx2][cy0][i4 + 1] = key;
        }

        if (cy0 != cy1
                && cx0 != cx1
                && GameEngine.collisionGrid[cx1][cy1][0] < 9) {

            int i5 = GameEngine.collisionGrid[cx1][cy1][0]++;
            GameEngine.collisionGrid[cx1][cy1][i5 + 1] = key;
        }

        if (cy0 != cy2
                && cx0 != cx1
                && GameEngine.collisionGrid[cx1][cy2][0] < 9) {

            int i6 = GameEngine.collisionGrid[cx1][cy2][0]++;
            GameEngine.collisionGrid[cx1][cy2][i6 + 1] = key;
        }

        if (cy0 != cy1
                && cx0 != cx2
                && GameEngine.collisionGrid[cx2][cy1][0] < 9) {

            int i7 = GameEngine.collisionGrid[cx2][cy1][0]++;
            GameEngine.collisionGrid[cx2][cy1][i7 + 1] = key;
        }

        if (cy0 != cy2
                && cx0 != cx2
                && GameEngine.collisionGrid[cx2][cy2][0] < 9)

        {

            int i8 = GameEngine.collisionGrid[cx2][cy2][0]++;
            GameEngine.collisionGrid[cx2][cy2][i8 + 1] = key;
        }

        // The own cell is filled last. Once a cell holds 9 keys, further keys are dropped without
        // notice, and the dropped unit is then not tested against that cell's occupants.
        if (GameEngine.collisionGrid[cx0][cy0][0] < 9) {

            int i9 = GameEngine.collisionGrid[cx0][cy0][0]++;
            GameEngine.collisionGrid[cx0][cy0][i9 + 1] = key;
        }

    }

    /**
     * Check every pair of keys in each grid cell and clear the cell counts.
     * - two unit keys (< 30): carsOverlap pushes them apart; on overlap flags
     *   0x2000000 and 0x4000000 are cleared and set again for state-9 contacts.
     * - key 30 against an extra record (31/32): on overlap with cameraPos the
     *   record gets flag 0x400.
     * - key 30 against a unit: on overlap with cameraPos and a matching action
     *   the unit gets flag 0x400.
     */
    private static void resolveCollisions() {

        long hash = compareOffset;
        long expected = hashString(lookupKeys[15]) - keyPassAlt;
        if (hash != expected) {
            return;
        }

        for (int x = 0; x < 13; x++) {
            for (int y = 0; y < 21; y++) {
                byte cnt = GameEngine.collisionGrid[x][y][0];
                // The count is zeroed before the cell's pairs are read, leaving the grid empty for
                // the next round of addToGrid. Only [0] is reset, so the keys remain readable in
                // this loop. All addToGrid calls for a tick must therefore come before this pass.
                GameEngine.collisionGrid[x][y][0] = 0;
                if (cnt <= 1) {
                    continue;
                }
                for (int i = 1; i < cnt; i++) {
                    for (int j = i + 1; j <= cnt; j++) {
                        int B = GameEngine.collisionGrid[x][y][i];
                        int R = GameEngine.collisionGrid[x][y][j];
                        // Pairs run i < j over the stored keys only, so each pair is tested once
                        // per cell. A pair sharing several cells is tested, and pushed apart, once
                        // in each of them.
                        if (B < 30 && R < 30) {
                            // A grid key packs team and slot as (slot << 1) | team, so key 7 is
                            // team 1, slot 3. Keys below 30 are unit records, 30 stands for
                            // cameraPos, and keys whose upper part is 31 or 32 name extra record 0
                            // or 1 of team (key & 1). For example, 63 is team 1, extra record 0.
                            if (carsOverlap(GameEngine.units[B & 1][B >> 1], GameEngine.units[R & 1][R >> 1])) {
                                int[] pB = GameEngine.units[B & 1][B >> 1];
                                int[] pR = GameEngine.units[R & 1][R >> 1];
                                // Both records lose flags 0x2000000 and 0x4000000 on any overlap.
                                // Only a contact involving state 9 sets one of them again.
                                pB[10] = pB[10] & 0xFDFFFFFF;
                                pR[10] = pR[10] & 0xFDFFFFFF;
                                pB[10] = pB[10] & 0xFBFFFFFF;
                                pR[10] = pR[10] & 0xFBFFFFFF;
                                if (pB[25] == 9) {
                                    // Each state-9 contact lowers speed [6] by 6, but never below
                                    // 96.
                                    pB[6] = pB[6] - 6;
                                    if (pB[6] < 96) {
                                        pB[6] = 96;
                                    }
                                    if (pR[25] == 97) {
                                        pB[10] = pB[10] | 0x2000000;
                                    } else {
                                        pB[10] = pB[10] | 0x4000000;
                                    }
                                } else if (pR[25] == 9) {
                                    pR[6] = pR[6] - 6;
                                    if (pR[6] < 96) {
                                        pR[6] = 96;
                                    }
                                    if (pB[25] == 97) {
                                        pB[10] = pB[10] | 0x2000000;
                                    } else {
                                        pB[10] = pB[10] | 0x4000000;
                                    }
                                }
                            }
                        } else if (((B >> 1) == 31 && R == 30) || ((R >> 1) == 31 && B == 30)
                                || ((B >> 1) == 32 && R == 30) || ((R >> 1) == 32 && B == 30)) {
                            int[] pK = null;
                            if (B == 30) {
                                pK = GameEngine.extraFrames[R & 1][(R >> 1) - 31];
                            } else if (R == 30) {
                                pK = GameEngine.extraFrames[B & 1][(B >> 1) - 31];
                            }
                            if (carsOverlap(GameEngine.cameraPos, pK)) {
                                pK[10] = pK[10] | 0x400;
                            }
                        } else if (B == 30 || R == 30) {
                            int[] pP = (B == 30) ? GameEngine.units[R & 1][R >> 1] : GameEngine.units[B & 1][B >> 1];
                            if (carsOverlap(GameEngine.cameraPos, pP)) {
                                if ((GameEngine.actionFlags & 0x40) != 0
                                        || (GameEngine.actionFlags == 4096
                                                && pP[13] == 0)
                                        || (GameEngine.actionFlags == 32768 && pP[25] == 22)
                                        || (GameEngine.actionFlags == 512 && pP[25] == 18)
                                        || (GameEngine.actionFlags == 67108864
                                                && pP[25] == 68)) {
                                    pP[10] = pP[10] | 0x400;
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Test collision between two records: the circles (radius [11]) must
     * overlap in x/y and the height ranges [2] .. [2] + ([12] << 8) must
     * overlap. On a hit the records are pushed apart along the line between
     * them; a record with flag bit 1 set is not moved, otherwise the overlap
     * is shared equally.
     */
    private static boolean carsOverlap(int[] p1, int[] p2) {

        long hash = passOffset;
        long expected = hashString(lookupKeys[5]) - keyPassAlt;
        if (hash != expected)
            return false;

        int ddx = (p1[0] - p2[0]) >> 8;
        int ddy = (p1[1] - p2[1]) >> 8;
        int distSq = ddx * ddx + ddy * ddy;
        int radSum = p1[11] + p2[11];

        int z1a, z1b, z2a, z2b;

        // Positions are compared after >> 8, the same units as the radius [11]. Two records of
        // radius 200 hit when the squared distance is at most 160000.
        if (distSq <= radSum * radSum) {

            z1a = p1[2];
            z1b = z1a + (p1[12] << 8);
            z2a = p2[2];
            z2b = z2a + (p2[12] << 8);

            // The height ranges are inclusive, so ranges that only touch at an end count as
            // overlapping.
            if ((z1a <= z2a && z1b >= z2a) || (z2a <= z1a && z2b >= z1a)) {

                int[] pA = p1;
                // This second check gates only the push. When it fails, the method still returns
                // true, so a hit is reported even though neither record moves.
                long hashB = compareOffset;
                expected = hashString(lookupKeys[15]) - keyPassAlt;
                if (hashB == expected) {

                    int edx = (pA[0] - p2[0]) >> 8;
                    int edy = (pA[1] - p2[1]) >> 8;
                    int d = GameUtils.isqrt(edx * edx + edy * edy);
                    int ov = pA[11] + p2[11] - d;
                    int idx = ov;
                    int v2;
                    int v1;

                    // A record with flag bit 1 set is never pushed, and the other record takes the
                    // whole overlap. When both are free, each moves half. An odd overlap drops one
                    // unit, so an overlap of 5 moves each record by 2.
                    if ((pA[10] & 1) != 0) {
                        v2 = idx;
                        v1 = 0;
                    } else if ((p2[10] & 1) != 0) {
                        v2 = 0;
                        v1 = idx;
                    } else {
                        v2 = idx >> 1;
                        v1 = idx >> 1;
                    }

                    idx = GameUtils.atan2Angle(edx, edy);
                    // sinTable[idx] is read without the & 0xFF mask, so idx from atan2Angle must
                    // already be a valid table index. Only the +64 read wraps.
                    p2[0] -= (sinTable[(idx)] * v2) >> 8;
                    p2[1] -= (sinTable[(idx + 64) & 0xFF] * v2) >> 8;
                    pA[0] += (sinTable[idx] * v1) >> 8;
                    pA[1] += (sinTable[(idx + 64) & 0xFF] * v1) >> 8;

                }

                return true;
            }
        }

        return false;
    }

    private static void copyValues(int[] snap, int[] run, int offset, int n) {

        long hash = extraOffset;
        long expected = hashString(lookupKeys[0]) - keyPassAlt;
        if (hash != expected)
            return;

        for (int j = 0; j < n; j++) {

            // The same offset is used in both arrays, so fields [offset .. offset + n - 1] of run
            // take snap's values.
            run[offset + j] = snap[offset + j];
        }

    }

    /**
     * Apply a team-wide command to the units of team uid.
     *
     * mode == 2: nothing.
     * mode == 7: action 79 for slots 1..3 (1..10 when actionFlags == 1048576)
     * not flagged 0x1000000.
     * mode == 1: reset cameraPos speed, set up formations, then action 4 toward
     * each unflagged unit's target point.
     * mode == 4: line the 11 units up with random gaps, then action 3.
     * mode == 6: action 78 toward (-327680, 5242880) for all 11 units.
     * mode == 5: move each unit to its target point, then action 0.
     */
    private static void updateOpponents(int uid, int mode) {

        long hash = passAltOffset;
        long expected = hashString(lookupKeys[8]) - keyPassAlt;
        if (hash != expected)
            return;

        if (mode == 2)
            return;

        int n;
        int i;

        if (mode == 7) {

            // Setting n = 4 covers slots 1..3, and slot 0 is always skipped.
            n = 4;
            if (actionFlags == 1048576)
                n = 11;
            for (i = 1; i < n; i++) {

                if ((units[uid][i][10] & 0x1000000) == 0) {

                    applyAction(units[uid][i], uid, 0, 0, 79);
                }

            }
        } else if (mode == 1) {

            resetSpeedVector(cameraPos);

            setupFormations();
            for (i = 0; i < 11; i++) {

                if ((units[uid][i][10] & 0x1000000) == 0) {

                    applyAction(units[uid][i], uid, units[uid][i][18], units[uid][i][19], 4);
                }

            }
        } else if (mode == 4) {

            // Each unit sits at least 3 columns past the previous one. When the random low byte
            // exceeds 192, up to 7 more columns are added; otherwise up to 2. The first unit is
            // placed at 136 << 16 = 8912896, or at -40 << 16.
            int d = 0;
            for (i = 0; i < 11; i++) {

                if (screenShaking) {

                    units[uid][i][0] = (136 + d) << 16;
                } else {

                    units[uid][i][0] = (-40 - d) << 16;
                }

                // The start y is (160 ± 2) << 15, and the action target y below is (160 ± 3) <<
                // 15. For side 1 these are 5308416 and 5341184.
                units[uid][i][1] = (160 + ((playerStats[uid][6] == 1 ? 1 : -1) << 1)) << 15;
                units[uid][i][17] = 64;
                applyAction(units[uid][i], uid, 0x300000, (160 + ((playerStats[uid][6] == 1 ? 1 : -1) * 3)) << 15, 3);
                if ((GameUtils.nextRandom() & 0xFF) > 192) {

                    d += GameUtils.nextRandom() % 8;
                } else {

                    d += GameUtils.nextRandom() % 3;
                }

                d += 3;
            }
        } else if (mode == 6) {

            for (i = 0; i < 11; i++) {

                applyAction(units[uid][i], uid, -327680, 5242880, 78);
            }
        } else if (mode == 5) {

            for (i = 0; i < 11; i++) {

                // Units are placed directly on their target point, and action 0 then receives zero
                // coordinates.
                units[uid][i][0] = units[uid][i][18];
                units[uid][i][1] = units[uid][i][19];
                applyAction(units[uid][i], uid, 0, 0, 0);
            }
        }

    }

}
