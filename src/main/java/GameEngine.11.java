import com.nokia.mid.ui.FullCanvas;

public final class GameEngine extends FullCanvas implements GameConfig, Runnable
{

    public static FIFA2008 game;
    private static boolean initialized;
    private byte header;
    private final byte buffer2[];
    private static int actionFlags;
    private static int frameTable[][][];
    static int units[][][];
    private static int targetX;
    private static int targetY;
    private static int cameraZ;
    private static int leftHeight;
    private static int curve;
    private static int aggression;
    private static int cameraPos[];
    public static int scores[][];
    private static int aimPosX[];
    private static int aimPosY[];
    private static int aimVelocity[];
    private static int cameraPos2[];
    private static int counterA;
    private static int awayChances;
    private static int activeTeam;
    private static int dirTable[];
    private static int dirTableAlt[];
    private static int frameDelay;
    private static int lastIndex;
    private static int cooldown;
    public static int gameMode;
    private static int phase;
    private static int sinTable[];
    private static int carSlot;
    private static int leaderCar[];
    private static int fieldSprites[];
    private static int closeRival[];
    private static int cameraX;
    private static int cameraY;
    private static int aiState[];
    private static int ballActor[];
    private static int offsetX;
    private static int activeSide;
    private static int kickType;
    private static int overtakeSpeed;
    private static int laneLimits[];
    private static boolean hasSpecial;
    private static boolean highNitroLatch;
    private static boolean ballHeld;
    private static boolean ballLost;
    private static boolean leftHeld2;
    private static boolean moveRightRequested;
    private static boolean moveUpRequested;
    private static boolean downHeld;
    private static int delayA;
    private static int delayB;
    private static int playState;
    public static boolean mirrored;
    public static char glyphTable[][][];
    public static byte tileIndex[][];
    static String lookupKeys[];
    static long hashSalt;
    private static int arrowAnimHash = -1757983097;
    private static int checksumTeams = 333655046;
    private static long checkA2 = -1671684058;
    static long checkHide = -664336614;
    private static long expectedHashA = -1814324598;
    private static int checkA = -106482985;
    private static int checkD = 1610905478;

    private static void updateCarSprite(int car[], int flags)
    {
        // integrity guard: skip unless the keyed hash matches
        if(checksumTeams != hashString(lookupKeys[2]) - hashSalt)
            return;
        int ballFlag = 0;
        int steer = 0;
        if(((glyphTable[0][tileIndex[0][car[13]] * 3 + 2][0] & 8) != 0 && car[43] == 3) || car[43] == 4)
            ballFlag = 1;
        carSlot = car[13] << 1 | activeTeam;
        scores[activeTeam][10]++;
        int dir = cameraPos2[0] - targetX < 0 ? -1 : 1;
        int dx = targetX - cameraPos2[0] >> 8;
        int dy = targetY - cameraPos2[1] >> 8;
        // Differences are cut by 8 bits before squaring and the sum by 16 more, so dist is in
        // units of 65536 position steps. A difference of 0x100000 gives 4096, then 256, then dist
        // 16. The squares fit in an int only while each shifted difference is at most 46340.
        int dist = GameUtils.isqrt(dx * dx + dy * dy >> 16);
        int angle = GameUtils.atan2Angle(dx, dy);
        int cosVal = sinTable[angle];
        // sinTable covers one turn in 256 steps. The second entry is taken a quarter turn (64)
        // later and masked to stay in 0..255.
        int sinVal = sinTable[angle + 64 & 0xff];
        if((flags & 1) != 0)
            steer = (dist >> 4 << 6) * dir;
        else
        if((flags & 2) != 0)
            steer = (dist >> 3 << 6) * dir;
        // Bit 8 replaces any steer from bits 1 and 2. delayA and delayB are centred on 50, so 50
        // gives no offset.
        if((flags & 8) != 0)
        {
            steer = delayA - 50 << 2;
            targetX -= (delayA - 50 << 8) * aggression >> 2;
            cameraZ += ((delayB - 50) * aggression) >> 2;
        }
        cameraPos2[10] = 64;
        cameraPos2[3] = 0;
        cameraPos2[4] = 12;
        if(ballFlag != 0)
            cameraPos2[10] |= 0x1000;
        // The clamp comes after steer is computed, so it only affects the aim points and speed
        // scale.
        if(dist < 4)
            dist = 4;
        aimPosX[0] = cameraPos2[0] >> 10;
        aimPosY[0] = cameraPos2[1] >> 10;
        aimVelocity[0] = cameraPos2[2] >> 10;
        aimPosX[1] = (cameraPos2[0] + cosVal * (dist / 4) >> 10) + steer;
        aimPosY[1] = (cameraPos2[1] + sinVal * (dist / 4)) >> 10;
        aimVelocity[1] = leftHeight;
        if(dist > 10)
        {
            aimPosX[2] = (cameraPos2[0] + cosVal * (3 * dist / 4) >> 10) + steer;
            aimPosY[2] = (cameraPos2[1] + sinVal * (3 * dist / 4)) >> 10;
            aimVelocity[2] = curve;
        } else
        {
            aimPosX[2] = aimPosX[1];
            aimPosY[2] = aimPosY[1];
            // For short distances both middle points coincide. Height grows with dist, e.g. dist 8
            // gives 8 * 4523 >> 10 = 35.
            aimVelocity[1] = 0 + dist * 4523 >> 10;
            aimVelocity[2] = 0 + dist * 4523 >> 10;
        }
        aimPosX[3] = targetX >> 10;
        aimPosY[3] = targetY >> 10;
        aimVelocity[3] = cameraZ >> 2;
        // dist was raised to at least 4 above, so the quotient is at least 1 and the fallback of 4
        // is never taken here.
        int speedScale = ((int)(dist / (aggression >= 50 ? 4 : 3)) != 0) ? 256 / ((int)(dist / (aggression >= 50 ? 4 : 3))) : 4;
        cameraPos2[4] = speedScale;
        // This is an equality test, so 4 combined with other bits does not clear the flags. A
        // match wipes the 64 and 0x1000 bits set earlier.
        if(flags == 4)
            cameraPos2[10] = 0;
        ballLost = false;
        awayChances = 0;
    }

    private static void setupAiMotion(int car[], int car2[], int flags)
    {
        // As in every method here, nothing happens unless the keyed hash, less hashSalt, matches
        // the stored constant.
        if(checkD != hashString(lookupKeys[12]) - hashSalt)
            return;
        int tempFlag = 0;
        int tempFlag2 = 0;
        aiState[6] = 0;
        int heightBase = 0;
        int heightStep = 4523;
        if((flags & 2) != 0)
        {
            heightBase = 313344;
            heightStep = 18092;
        } else
        if((flags & 4) != 0)
        {
            heightBase = 384000;
            heightStep = 18092;
        }
        cameraPos2[3] = 0;
        cameraPos2[4] = 12;
        cameraPos2[10] &= 0xffffff7f;
        cameraPos2[10] |= 32;
        if((flags & 0x10) != 0)
            cameraPos2[10] |= 0x1000;
        int dx = car2[0] - car[0] >> 8;
        int dy = car2[1] - car[1] >> 8;
        int dist = GameUtils.isqrt(dx * dx + dy * dy >> 16);
        int angle = GameUtils.atan2Angle(dx, dy);
        int cosVal = sinTable[angle];
        int sinVal = sinTable[angle + 64 & 0xff];
        if((flags & 1) != 0)
        {
            cameraPos2[10] |= 0x400;
            int cosNorm = dist * 24576;
            int cc = ((dist << 16) + (((cosNorm >> 8) * (cosNorm >> 8) >> 8) * 232 >> 1)) / cosNorm;
            int deltaX = car2[0] - car[0];
            int deltaY = car2[1] - car[1];
            // Doubling the delta under 8 units speeds up short lobs. slide = 300 - dist, so dist
            // 20 scales steps by 280/256.
            if(dist < 8)
            {
                deltaX <<= 1;
                deltaY <<= 1;
            }
            int stepX = deltaX / (cc + 5);
            int stepY = deltaY / (cc + 5);
            int slide = 40 - dist;
            slide += 260;
            cameraPos2[3] = stepX * slide >> 8;
            cameraPos2[4] = stepY * slide >> 8;
            cameraPos2[5] = dist * 503807 >> 7;
        } else
        {
            cameraPos2[10] &= 0xfffffbff;
            aimPosX[0] = car[0] >> 10;
            aimPosY[0] = car[1] >> 10;
            aimVelocity[0] = car[2] >> 10;
            if(dist > 10)
            {
                aimPosX[1] = car[0] + cosVal * (dist / 4) >> 10;
                aimPosY[1] = car[1] + sinVal * (dist / 4) >> 10;
                aimPosX[2] = car[0] + cosVal * (3 * dist / 4) >> 10;
                aimPosY[2] = car[1] + sinVal * (3 * dist / 4) >> 10;
            } else
            {
                aimPosX[1] = car[0] + cosVal * (dist / 2) >> 10;
                aimPosY[1] = car[1] + sinVal * (dist / 2) >> 10;
                aimPosX[2] = aimPosX[1];
                aimPosY[2] = aimPosY[1];
            }
            // With flag 2 and dist 20: (313344 + 20 * 18092) >> 10 = 659. The end point keeps just
            // the base, 306.
            aimVelocity[1] = heightBase + dist * heightStep >> 10;
            aimVelocity[2] = heightBase + dist * heightStep >> 10;
            aimPosX[3] = car2[0] >> 10;
            aimPosY[3] = car2[1] >> 10;
            aimVelocity[3] = heightBase >> 10;
            // The fallback of 4 avoids dividing by zero when dist is below 2. For example, dist 32
            // gives 256 / 16 = 16.
            int speedScale = ((int)(dist / 2) != 0) ? 256 / ((int)(dist / 2)) : 4;
            cameraPos2[4] = speedScale;
            int teamMode = cameraPos2[18] & 1;
            int teamSlot = cameraPos2[18] >> 1;
            // Only a target array of 53 entries can trigger this.
            if(playState == 64 && car2.length == 53 && gameMode != 2 && teamSlot != 0)
                if(scores[teamMode][6] == 0)
                {
                    // The last-line test for team 0 measures from the far end at 0xa00000. Limits
                    // are in 65536 units, e.g. a limit of 10 gives 13 << 16 = 851968.
                    if(0xa00000 - car2[1] < (laneLimits[teamMode ^ 1] + 3 << 16) && car2[1] > car[1])
                    {
                        // cameraPos2[3] was zeroed above, so this is 256 / (speedScale + 1) + 5. A
                        // speedScale of 16 gives 20.
                        overtakeSpeed = (256 - cameraPos2[3]) / (cameraPos2[4] + 1) + 5;
                        kickType = 4;
                        cameraX = car2[0];
                        cameraY = car2[1];
                        activeSide = teamMode ^ 1;
                        ballActor = car2;
                    }
                } else
                if(car2[1] < (laneLimits[teamMode ^ 1] - 3 << 16) && car2[1] < car[1])
                {
                    overtakeSpeed = (256 - cameraPos2[3]) / (cameraPos2[4] + 1) + 5;
                    kickType = 4;
                    cameraX = car2[0];
                    cameraY = car2[1];
                    activeSide = teamMode ^ 1;
                    ballActor = car2;
                }
        }
        counterA = 0;
        hasSpecial = false;
        highNitroLatch = false;
        fieldSprites = null;
        closeRival = null;
        ballHeld = false;
    }

    private static void setupAiMotionWithTarget(int car[], int car2[], int car3[], int flags)
    {
        if(checkA2 != hashString(lookupKeys[3]) - hashSalt)
            return;
        int tempFlag = 0;
        int tempFlag2 = 0;
        aiState[6] = 0;
        int heightBase = 0;
        int heightStep = 4523;
        if((flags & 2) != 0)
        {
            heightBase = 313344;
            heightStep = 18092;
        } else
        if((flags & 4) != 0)
        {
            heightBase = 332800;
            heightStep = 18092;
        }
        cameraPos2[3] = 0;
        cameraPos2[4] = 12;
        cameraPos2[10] &= 0xffffff7f;
        cameraPos2[10] |= 32;
        // Unlike setupAiMotion, this sets bit 0x800. It tests car3's position, but aims the camera
        // at car2.
        cameraPos2[10] |= 0x800;
        if((flags & 0x10) != 0)
            cameraPos2[10] |= 0x1000;
        int dx = car2[0] - car[0] >> 8;
        int dy = car2[1] - car[1] >> 8;
        int dist = GameUtils.isqrt(dx * dx + dy * dy >> 16);
        int angle = GameUtils.atan2Angle(dx, dy);
        int cosVal = sinTable[angle];
        int sinVal = sinTable[angle + 64 & 0xff];
        cameraPos2[10] &= 0xfffffbff;
        aimPosX[0] = car[0] >> 10;
        aimPosY[0] = car[1] >> 10;
        aimVelocity[0] = car[2] >> 10;
        if(dist > 10)
        {
            aimPosX[1] = car[0] + cosVal * (dist / 4) >> 10;
            aimPosY[1] = car[1] + sinVal * (dist / 4) >> 10;
            aimPosX[2] = car[0] + cosVal * (3 * dist / 4) >> 10;
            aimPosY[2] = car[1] + sinVal * (3 * dist / 4) >> 10;
        } else
        {
            aimPosX[1] = car[0] + cosVal * (dist / 2) >> 10;
            aimPosY[1] = car[1] + sinVal * (dist / 2) >> 10;
            aimPosX[2] = aimPosX[1];
            aimPosY[2] = aimPosY[1];
        }
        aimVelocity[1] = heightBase + dist * heightStep >> 10;
        aimVelocity[2] = heightBase + dist * heightStep >> 10;
        aimPosX[3] = car2[0] >> 10;
        aimPosY[3] = car2[1] >> 10;
        aimVelocity[3] = heightBase >> 10;
        int speedScale = ((int)(dist / 2) != 0) ? 256 / ((int)(dist / 2)) : 4;
        cameraPos2[4] = speedScale;
        int teamMode = cameraPos2[18] & 1;
        int teamSlot = cameraPos2[18] >> 1;
        if(playState == 64 && car2.length == 53 && gameMode != 2 && teamSlot != 0)
            if(ResourceManager.savedSetting1 == 1)
                if(scores[teamMode][6] == 0)
                {
                    if(0xa00000 - car3[1] < (laneLimits[teamMode ^ 1] + 3 << 16) && car3[1] > car[1])
                    {
                        overtakeSpeed = (256 - cameraPos2[3]) / (cameraPos2[4] + 1) + 5;
                        kickType = 4;
                        cameraX = car2[0];
                        cameraY = car2[1];
                        activeSide = teamMode ^ 1;
                        ballActor = car3;
                    }
                } else
                if(car3[1] < (laneLimits[teamMode ^ 1] - 3 << 16) && car3[1] < car[1])
                {
                    overtakeSpeed = (256 - cameraPos2[3]) / (cameraPos2[4] + 1) + 5;
                    kickType = 4;
                    cameraX = car2[0];
                    cameraY = car2[1];
                    activeSide = teamMode ^ 1;
                    ballActor = car3;
                }
        counterA = 0;
        hasSpecial = false;
        highNitroLatch = false;
        fieldSprites = null;
        closeRival = null;
        ballHeld = false;
    }

    private static void interpolateBezier(int result[], int p0[], int p1[], int p2[])
    {
        if(checkA != hashString(lookupKeys[10]) - hashSalt)
            return;
        // cubic Bezier weights for parameter result[3] in 8-bit fixed point
        int b1 = result[3];
        // b1 is expected in 0..256. The four weights then sum to about 4096, e.g. b1 = 128 gives
        // 512 + 1536 + 1536 + 512.
        int b2 = 256 - b1;
        int b3 = b2 * b2 * b2 >> 12;
        int b4 = 3 * (b2 * b2) * b1 >> 12;
        int b5 = 3 * b2 * (b1 * b1) >> 12;
        int b6 = b1 * b1 * b1 >> 12;
        // Inputs are positions already shifted down by 10, so weight 4096 >> 2 scales them back up
        // by 1024. Each input times 4096 must fit in an int, so inputs must stay below 524288 in
        // size.
        result[0] = p0[0] * b3 + p0[1] * b4 + p0[2] * b5 + p0[3] * b6 >> 2;
        result[1] = p1[0] * b3 + p1[1] * b4 + p1[2] * b5 + p1[3] * b6 >> 2;
        result[2] = p2[0] * b3 + p2[1] * b4 + p2[2] * b5 + p2[3] * b6 >> 2;
    }

    private static void updateCarState(int car[], int team)
    {
        if(checksumTeams != hashString(lookupKeys[2]) - hashSalt)
            return;
        // Computed before activeTeam is overwritten below, so it means the active team changes.
        boolean hasLead = activeTeam != team;
        scores[0][3] = 0;
        scores[1][3] = 0;
        int teamMode = cameraPos2[18];
        // Reads the previous holder from cameraPos2[18] before it is repacked with this car
        // further down.
        int carId2 = units[teamMode & 1][teamMode >> 1][25];
        if(carId2 == 9 || carId2 == 38 || carId2 == 37)
        {
            if(team == activeTeam)
            {
                applyAction(units[teamMode & 1][teamMode >> 1], -1, 0, 0, 0);
            } else
            {
                applyAction(units[teamMode & 1][teamMode >> 1], teamMode & 1, 0, 0, 14);
                if(scores[teamMode & 1][0] == 1 && units[teamMode & 1][teamMode >> 1] == leaderCar)
                    leaderCar = null;
            }
        }
        // Bits 0x40, 0x20 and 0x400 of cameraPos2[10] are set by updateCarSprite, setupAiMotion
        // and its flag-1 branch. Motion state is kept only for car[25] 91 with one of those set,
        // when this car matches the team and slot packed in the previous holder's entry 28.
        if(car[25] != 91 && ((cameraPos2[10] & 0x460) == 0 || team != (units[teamMode & 1][teamMode >> 1][28] & 1) || car[13] != (units[teamMode & 1][teamMode >> 1][28] >> 1)))
        {
            counterA = 0;
            awayChances = 0;
            ballHeld = false;
            ballLost = false;
            hasSpecial = false;
        }
        if(car[25] != 90 && car[25] != 91)
            copyValues(car, cameraPos2, 3, 2);
        if(car[25] == 91 && awayChances == 0 && counterA == 0)
        {
            cameraPos2[3] = car[3] >> 1;
            cameraPos2[4] = car[4] >> 1;
        }
        // Places the point 200/256 of a table unit ahead along the car's facing.
        cameraPos2[0] = car[0] + ((sinTable[car[17] & 0xff] * 200) >> 8);
        cameraPos2[1] = car[1] + ((sinTable[car[17] + 64 & 0xff] * 200) >> 8);
        cameraPos2[6] = 0;
        // Clearing all flag bits here leaves only 0x80. The motion setups clear that bit again.
        cameraPos2[10] = 0;
        cameraPos2[10] |= 0x80;
        activeTeam = team;
        // Packs slot and team as slot << 1 | team, the same layout carSlot uses.
        cameraPos2[18] = car[13] << 1 | team;
        if(car[13] == 0)
        {
            // Slot 0 gets state 29 directly, with no action applied.
            car[26] = 29;
        } else
        if(cameraPos2[2] >= 313344)
        {
            applyAction(car, team, 0, 0, 75);
            if(scores[team][0] == 1)
                leaderCar = car;
        } else
        {
            applyAction(car, team, 0, 0, 9);
            if(scores[team][0] == 1)
                leaderCar = car;
        }
        if(hasLead)
        {
            fieldSprites = null;
            closeRival = null;
        }
        if(gameMode == 4 && hasLead)
            cooldown = 20;
        else
        if(gameMode == 3)
            recordSlot(false);
    }

    private static void applyInputFlags()
    {
        if(checkHide != hashString(lookupKeys[5]) - hashSalt)
            return;
        boolean flag = false;
        // True when exactly one of "phase 2 or 4" and mirrored holds. It swaps left with right and
        // up with down. Flags are only ever set here, never cleared.
        if(((phase == 2 || phase == 4) && !mirrored) || (phase != 2 && phase != 4 && mirrored))
            flag = true;
        if((actionFlags & 4) != 0)
        {
            if(flag)
                moveRightRequested = true;
            else
                leftHeld2 = true;
        }
        if((actionFlags & 8) != 0)
        {
            if(flag)
                leftHeld2 = true;
            else
                moveRightRequested = true;
        }
        if((actionFlags & 1) != 0)
        {
            if(flag)
                downHeld = true;
            else
                moveUpRequested = true;
        }
        if((actionFlags & 2) != 0)
        {
            if(flag)
                moveUpRequested = true;
            else
                downHeld = true;
        }
    }

    private static void updateNitro()
    {
        if(expectedHashA != hashString(lookupKeys[9]) - hashSalt)
            return;
        // Holding the charge bit past full also releases. Counts run 20, 40, 60, 80, 100, and the
        // next call with counterA at 100 falls to the else branch, which latches highNitroLatch
        // and resets to 0.
        if((actionFlags & 0x10) != 0 && counterA != 100 && !hasSpecial && !ballHeld && !highNitroLatch)
        {
            counterA += 20;
            if(counterA > 100)
                counterA = 100;
        } else
        {
            // A release below 50 latches hasSpecial and 50 or more latches highNitroLatch. Either
            // latch blocks further charging until the motion setups or updateCarState clear it.
            if(counterA != 0)
                if(counterA < 50)
                    hasSpecial = true;
                else
                if(counterA >= 50)
                    highNitroLatch = true;
            counterA = 0;
        }
    }

    private static void steerCar(int car[], int dir)
    {
        if(arrowAnimHash != hashString(lookupKeys[0]) - hashSalt)
            return;
        int targetDir;
        if(dir == 0)
            return;
        // While frameDelay is positive, repeating the same direction input is ignored.
        if(frameDelay > 0 && lastIndex == dir)
            return;
        if(((phase == 2 || phase == 4) && !mirrored) || (phase != 2 && phase != 4 && mirrored))
            targetDir = dirTableAlt[dir];
        else
            targetDir = dirTable[dir];
        // car[16] uses 256 steps per turn, so >> 5 gives one of 8 octants.
        int curDir = car[16] >> 5;
        int diff = targetDir - curDir;
        // These pairs force a one-octant turn instead of a direct jump to the target.
        if((targetDir == 1 && curDir == 7) || (targetDir == 0 && curDir == 6) || (targetDir == 6 && curDir == 3) || (targetDir == 0 && curDir == 5) || (targetDir == 2 && curDir == 7) || (targetDir == 4 && curDir == 1))
            diff = 2;
        if((targetDir == 7 && curDir == 1) || (targetDir == 6 && curDir == 0) || (targetDir == 0 && curDir == 3) || (targetDir == 2 && curDir == 5) || (targetDir == 4 && curDir == 7) || (targetDir == 6 && curDir == 1))
            diff = -2;
        int absDiff = diff;
        if(diff < 0)
            absDiff = -absDiff;
        // A forced turn moves one octant toward the target with offsetX 3. Other turns jump
        // straight there with offsetX 5.
        if(absDiff == 2)
        {
            int nextDir = diff <= 0 ? curDir - 1 : curDir + 1;
            targetDir = nextDir & 7;
            offsetX = 3;
        } else
        {
            offsetX = 5;
        }
        frameDelay = 3;
        lastIndex = dir;
        // Shifted back to the 256-step scale that car[16] and cameraPos2[19] use.
        targetDir <<= 5;
        if(car[25] == 9)
        {
            int angleDiff;
            if((angleDiff = cameraPos2[19] - targetDir) < 0)
                angleDiff = -angleDiff;
            // Folds the difference to the shorter way round, so it lies in 0..128.
            if(angleDiff > 128)
                angleDiff = 256 - angleDiff;
            if(angleDiff > 110 && car[25] != 32)
                applyAction(car, activeTeam, 0, 0, 32);
            cameraPos2[19] = targetDir;
            return;
        }
        if(car[25] == 13)
        {
            int angleDiff;
            int fx = 1;
            int other[] = units[activeTeam][cameraPos2[18] >> 1];
            if((angleDiff = car[29] - targetDir) < 0)
                angleDiff = -angleDiff;
            if(angleDiff > 128)
                angleDiff = 255 - angleDiff;
            if(angleDiff < 16 && car[30] < 7)
            {
                targetDir = car[29];
                if(((cameraPos2[10] & 0x80) != 0) && other[25] == 9 && other[30] < car[30])
                {
                    int rawDiff;
                    if((rawDiff = car[29] - other[17]) > 0)
                        fx = 1;
                    else
                        fx = -1;
                    if(rawDiff < -128 || rawDiff > 128)
                        fx = -fx;
                    if(fx == -1)
                    {
                        // Aims 16 steps to one side of the other car's facing, offset by twice the
                        // table value.
                        targetDir = GameUtils.atan2Angle(other[0] + (sinTable[other[17] + 16 & 0xff] << 1) - car[0] >> 8, other[1] + (sinTable[other[17] + 16 + 64 & 0xff] << 1) - car[1] >> 8);
                    } else
                    {
                        targetDir = GameUtils.atan2Angle(other[0] + (sinTable[other[17] - 16 & 0xff] << 1) - car[0] >> 8, other[1] + (sinTable[other[17] - 16 + 64 & 0xff] << 1) - car[1] >> 8);
                    }
                }
            }
            car[16] = targetDir;
            return;
        }
        if(car[25] == 12)
        {
            car[16] = targetDir;
            return;
        }
    }

    private GameEngine(FIFA2008 game2008)
    {
        header = 2;
        buffer2 = new byte[256];
        setFullScreenMode(true);
        game = game2008;
        new SoundManager(game);
        new GameUtils(game);
        // Set before setState(0) runs. The two managers are built after game is assigned, and
        // their instances are not kept here.
        initialized = true;
        setState(0);
    }

}
