import com.nokia.mid.ui.FullCanvas;

/**
 * Match state uses 16.16 fixed point on a 96×160 px field. Each guarded method does nothing unless
 * the key's checksum minus hashSalt equals its stored constant.
 */
public final class GameEngine extends FullCanvas implements GameConfig, Runnable {

	static private int[][][] ph;
	static int[][][] units;
	static private int[] kickoffSide;
	static public int[][] kevent;
	static private int[] retreatSync;
	static private int[] resetFrames;
	static private int[] kickoffAngle;
	static private int[] owner;
	static private int camId;
	static private int[][] width;
	static public int gameMode;
	static private int[] sinTable;
	static private int attackProgress;
	static private int quarterTimer;
	static private int[] slotPos;
	static private int[] positions;
	static private int[] altTarget;
	static private int[][] zoneRects;
	static private int retargetDelay;
	static private int lastSeenAngle;
	static private int[] laneLimits;
	static private byte[][][] animData;
	static private boolean punch;
	static private boolean fullRefresh;
	static private boolean ballWithTeam;
	static private int difficulty;
	static private boolean[][] flag;
	static private int[][] coordMatrix;
	static private int[][][] savedPos;
	static private int[][][] laneBounds;
	static private int[][][] currentLaneBounds;
	static private int[][] clampedBounds;
	static private int[][] widthMatrix;
	static private char[] charBuffer;
	static private int[] angles;
	static private int maneuverFlags;
	static private int vector;
	static String[] lookupKeys;
	static long hashSalt;
	private static int checksumTeams = 333655046;
	static long checkHide = -664336614;
	private static int eventGuard = -1938690742;
	private static int checkD = 1610905478;
	private static int checkE = -1867857405;
	static long checkF = 440077889;
	private static int checksumF = -779149751;
	private static long checkIntro = -1938690742;

	private static void resetSpeedVector(int[] v) {
		if (checkF != (checksum(lookupKeys[17]) - hashSalt)) {
			return;
		}

		v[3] = v[4] = v[5] = 0;
	}

	private static void steerCar(int n, int[] t, int[] s) {
		if (checksumTeams != (checksum(lookupKeys[2]) - hashSalt)) {
			return;
		}

		int targetY;
		int s2, sx, sy, a;
		// Aims halfway between the target's x and the centre line; y is the end line picked by
		// kevent[n][6].
		int tx = 3145728 + ((t[0] - 3145728) >> 1);
		int ty = (kevent[n][6] == 0 ? 0 : 10485760);
		int d = (t[1] - s[1]);

		if (kevent[n][6] == 0)
			d = -d;
		if (angleDifference(a = GameUtils.arcTan(t[3], t[4]), t[17]) > 0x40)
			setCarState(t, 0);
		else
			setCarState(t, 28);

		if (d > 0) {
			t[6] = 200;
			sx = ((tx - (s[0] + 5 * s[3])) >> 8);
			sy = ((ty - (s[1] + 5 * s[4])) >> 8);
			s2 = GameUtils.isqrt(((sx * sx + sy * sy) >> 16));
			a = GameUtils.arcTan(sx, sy);
			// t[49] only ever shrinks toward the current distance and is kept at least 1.
			if (t[49] > s2)
				t[49] = s2;
			s2 = t[49];

			if (s2 < 1)
				s2 = 1;
		} else {
			t[6] = 290;
			s2 = t[49];
			t[50] = 10;
			if (s2 < 1)
				s2 = 1;
			if (s[0] < 3145728) {
				sx = (tx - (s[0] + (s2 << 15))) >> 8;
			} else {
				sx = (tx - (s[0] - (s2 << 15))) >> 8;
			}
			sy = ((s[1]) >> 8);
			a = GameUtils.arcTan(sx, sy);
		}

		targetY = s[1] + sinTable[(a + 0x40) & 0xff] * s2;
		t[18] = s[0] + sinTable[a & 0xff] * s2;
		t[19] = targetY;
	}

	private static void setCarState(int[] unit, int pose) {
		if (checksumTeams != (checksum(lookupKeys[2]) - hashSalt)) {
			return;
		}

		unit[23] = pose;
		// Poses 28 and 0 keep unit[22]; every other pose clears it.
		if (pose != 28 && pose != 0) {
			unit[22] = 0;
		}
	}

	private static void beginManeuver(int[] t, int[] tgt, int flags, int maneuver) {
		if (checkIntro != (checksum(lookupKeys[19]) - hashSalt)) {
			return;
		}

		attackProgress = maneuver;
		// The array is kept by reference, so later writes to tgt are seen here.
		angles = tgt;
		maneuverFlags = flags;
		// Flags 2 or 4 select pose 27, otherwise 26.
		if ((flags & 6) != 0)
			setCarState(t, 27);
		else
			setCarState(t, 26);
		applyAction(t, -1, 0, 0, 37);
	}

	private static void finishManeuver(int[] t) {
		if (checksumF != (checksum(lookupKeys[18]) - hashSalt)) {
			return;
		}

		setCarState(t, 30);
		applyAction(t, -1, 0, 0, 38);
		if (kevent[camId][0] == 1)
			slotPos = null;
	}

	private static void setWaypoint(int[] t, int tx, int ty) {
		if (checkD != (checksum(lookupKeys[12]) - hashSalt)) {
			return;
		}

		// outside the field only when the play allows it
		if ((tx < 0 || tx > 6291456 || ty < 0 || ty > 10485760)
				&& (vector & 0xf80) == 0)
			return;
		t[14] = tx;
		t[15] = ty;
	}

	private static boolean aimAtTarget(int flags, int[] tt) {
		if (checkD != (checksum(lookupKeys[12]) - hashSalt)) {
			return false;
		}

		int sx, sy;
		int speed = 255;

		sx = sy = 0;

		if (gameMode == 5)
			speed = tt[42];

		if ((flags & 1) != 0) {
			sx = ((tt[18] - tt[0]) >> 8);
			sy = ((tt[19] - tt[1]) >> 8);
		} else if ((flags & 2) != 0) {
			sx = ((tt[14] - tt[0]) >> 8);
			sy = ((tt[15] - tt[1]) >> 8);
		} else if ((flags & 4) != 0) {
			sx = ((owner[0] - tt[0]) >> 8);
			sy = ((owner[1] - tt[1]) >> 8);
		}

		if ((flags & 0x20) != 0)
			speed = ((tt[30] << 8) / 35) + 265;
		// Squared distances here are in 1/65536 px² units, so 4<<15 means 2 px² and 1<<15 means
		// half a px². Flag 0x40 never counts as arrived; 0x80 needs the tighter radius.
		if (sx * sx + sy * sy <= (4 << 15) && (flags & 0x40) == 0
				&& ((flags & 0x80) == 0 || (sx * sx + sy * sy) <= (1 << 15))) {
			return true;
		} else {
			int a2 = GameUtils.arcTan(sx, sy);

			if ((flags & 8) != 0) {
				tt[17] = a2;
				tt[16] = a2;
			} else if ((flags & 0x100) != 0) {
				a2 = tt[16] & 0xff;
			} else if ((flags & 0x10) != 0) {
				tt[17] = a2;
				tt[16] = a2 & 0xff;
			} else {
				tt[16] = a2 & 0xff;
				a2 = tt[17] & 0xff;
			}

			// Heading sectors 80..111 and 208..239 speed up by 320/256; sectors 16..47 and
			// 144..175 slow to 190/256.
			if (a2 >= 5 * 16 && a2 < 7 * 16 || (a2 >= 13 * 16 && a2 < 15 * 16)) {
				speed = speed * 320 >> 8;
			} else if (a2 >= 1 * 16 && a2 < 3 * 16 || (a2 >= 9 * 16 && a2 < 11 * 16)) {
				speed = speed * 190 >> 8;
			}
			tt[3] = (sinTable[a2] * speed >> 8);
			tt[4] = (sinTable[(a2 + 0x40) & 0xff] * speed >> 8);
		}
		return false;
	}

	private static void resetCarPositions() {
		if (checkE != (checksum(lookupKeys[14]) - hashSalt)) {
			return;
		}

		quarterTimer = 2;
		for (int k = 0; k < 2; k++) {
			int[] lu;
			for (int j = 0; j < 11; j++) {
				lu = units[k][j];
				int ka = lu[25];
				// States 0, 76 and 26 jump to t[18..19]; state 86 is placed off the nearer side,
				// past either edge; the rest go to their waypoint.
				if (ka != 0 && ka != 76 && ka != 26) {
					if (ka == 86) {
						if (lu[0] < 3145728)
							lu[0] = -262144;
						else
							lu[0] = 6553600;
					} else {
						lu[0] = lu[14];
						lu[1] = lu[15];
					}
				} else {
					lu[0] = lu[18];
					lu[1] = lu[19];
				}
			}
		}
	}

	private static void chooseRival(int[] az) {
		if (checkHide != (checksum(lookupKeys[5]) - hashSalt)) {
			return;
		}

		// While a retarget delay is pending and the heading has turned less than an eighth of a
		// turn, the previous choices stand.
		if (retargetDelay > 0 && angleDifference(lastSeenAngle, owner[19]) < 0x20)
			return;
		int i;
		int[] ao = positions;
		int[] ae = altTarget;
		int ar = 0;
		int da = 0x40000000;

		int r1, r2, aimX, aimY;

		if ((vector & 0x100) != 0) {
			r1 = 0x37;
			r2 = 0x41;
		} else {
			r1 = 0x2d;
			r2 = 90;
		}

		if (!fullRefresh)
			positions = null;
		if (!punch)
			altTarget = null;

		for (i = 1; i < 11; i++) {
			int ta;
			int a1 = owner[19];
			int[] tt = units[camId][i];
			if (az[13] == i)
				continue;
			if ((tt[51] >= 2) || (((tt[10] & 0x1000000) != 0)))
				continue;

			if (ballWithTeam && (difficulty == 0 || difficulty == 1)) {
				aimX = 3145728 - az[0];
				if ((camId == 0 && kevent[0][6] == 1) || (camId == 1 && kevent[1][6] == 1))
					aimY = 983040 - az[1];
				else
					aimY = 9502720 - az[1];
				a1 = GameUtils.arcTan(aimX, aimY);
			}

			// Only rivals whose reversed heading lies within a quarter turn of a1 count. Near ones
			// are scored 640 per unit of t[30] plus 426 per angle step, and the lowest score wins;
			// a far one only needs to be nearly in line, and the last match found is kept.
			if (((ta = angleDifference((tt[29] + 0x80) & 0xff, a1)) < 0x40)) {
				int tk = 640 * (tt[30]) + ta * 426;
				if ((tt[30]) < r1) {
					if (!fullRefresh) {
						if ((tk < da)) {
							da = tk;
							positions = tt;
						}
					}
				} else {
					if (!punch) {
						if (ta < 10 && (tt[30]) < r2) {
							altTarget = tt;
						}
					}
				}
			}
		}

		// Any change of pick restarts the delay and records the heading it was made at.
		if (ao != positions || ae != altTarget) {
			retargetDelay = 5;
			lastSeenAngle = owner[19];
		}
	}

	private static int rivalDistanceScale(int[] unitA, int[] unitB) {
		if (checkIntro != (checksum(lookupKeys[19]) - hashSalt)) {
			return 0;
		}

		int sx, sy, dist, scale;

		sx = (unitB[0] - unitA[0]) >> 8;
		sy = (unitB[1] - unitA[1]) >> 8;
		dist = GameUtils.isqrt(((sx * sx + sy * sy) >> 16));
		dist /= 2;

		if (dist != 0)
			scale = 256 / dist;
		else
			scale = 4;

		// Inverts the reciprocal back into a distance. Example: 40 px apart halves to 20,
		// 256/20=12, 256/12 returns 21. Coincident units return 64.
		scale = 256 / scale;

		return scale;
	}

	/**
	 * Angles run 0..255 for a full turn; the result is folded so it stays within about half a
	 * turn. Example: a=10, b=250 gives 240, folded to 15.
	 */
	private static int angleDifference(int a, int b) {
		if (checkE != (checksum(lookupKeys[14]) - hashSalt)) {
			return 0;
		}

		int c;
		c = (a - b);
		if (c < 0)
			c = -c;
		if (c > 0x80)
			c = (0xff - c);
		return c;
	}

	private static int findZone(int[] ax) {
		if (checkHide != (checksum(lookupKeys[5]) - hashSalt)) {
			return 0;
		}

		int sx, sy;
		sx = ax[0] >> 16;
		// y is mirrored so zones are read from this team's end.
		if ((camId == 0 && kevent[0][6] == 1) || (camId == 1 && kevent[1][6] == 1))
			sy = ax[1] >> 16;
		else
			sy = 160 - (ax[1] >> 16);
		for (int z = 0; z < 9; z++) {
			// The first matching zone wins; a position in no zone also returns 0.
			if ((sx >= zoneRects[z][0] && sx <= zoneRects[z][2] && sy >= zoneRects[z][1] && sy <= zoneRects[z][3]))
				return z;
		}
		return 0;
	}

	private static void resetLaneBounds(int idx, int team) {
		if (checkF != (checksum(lookupKeys[17]) - hashSalt)) {
			return;
		}

		for (int k = 0; k < 3; k++) {
			for (int j = 0; j < 3; j++) {
				savedPos[idx][k][j] = laneBounds[0][k][j];
			}
		}
	}

	private static void layoutLanes() {
		if (checkHide != (checksum(lookupKeys[5]) - hashSalt)) {
			return;
		}

		int[][] posmap = { { 0, 0, 0 }, { 0, 0, 0 } };
		int a, b;

		flag[0][2] = flag[0][1] = flag[0][0] = false;
		flag[1][2] = flag[1][1] = flag[1][0] = false;

		if ((vector & 0xc3000) != 0) {
			a = 5242880;
		} else if ((vector & 0xe00) != 0) {
			if (owner[1] < 5242880)
				a = 1310720 + GameUtils.nextRandom() % 655360;
			else
				a = 9175040 + GameUtils.nextRandom() % 655360;
		} else if ((vector & 0x38000) != 0) {
			if ((kevent[camId][6] == 0 && owner[1] < 2621440)
					|| (kevent[camId][6] == 1 && owner[1] > 7864320))
				a = 5242880 + GameUtils.nextRandom() % 655360;
			else
				a = owner[1];
		} else {
			a = owner[1];
		}

		int i, j, k;

		for (k = 0; k < 2; k++) {
			if (kevent[k][6] == 1) {
				a = 10485760 - a;
			}
			for (j = 0; j < 3; j++) {
				flag[k][j] = (a >> 16) >= currentLaneBounds[k][j][0] && (a >> 16) <= currentLaneBounds[k][j][1];
				posmap[k][j] = (currentLaneBounds[k][j][1] - currentLaneBounds[k][j][0]);
				if (posmap[k][j] < 0)
					posmap[k][j] = -posmap[k][j];
				b = (posmap[k][j] << 8) / 160;
				// Maps the play position proportionally into the lane. Example: lane 40..80 with a
				// at 80 px gives b=64 and 40+20=60.
				coordMatrix[k][j] = currentLaneBounds[k][j][0] + (((a >> 8) * b) >> 16);
			}
		}

		int c, d;
		int idx;

		for (k = 0; k < 2; k++) {
			// Index 0 never gets a slot; width[f][0] is the row count and width[f][i] the cars in
			// row i.
			idx = 1;
			d = (width[kevent[k][1]][0]);
			for (i = 1; i < d + 1; i++) {
				c = (width[kevent[k][1]][i]);
				for (j = 0; j < c; j++) {
					units[k][idx][43] = i;
					// Cars in a row are spread evenly over the 96 px width. Example: three cars
					// sit at 16, 48 and 80.
					a = j * (96 / c);
					a += (96 / (c << 1));
					units[k][idx][18] = (a << 16);
					if (k != kevent[k][5])
						units[k][idx][18] = (((((units[k][idx][18] >> 16)) - 48) * 3 >> 2) + 48) << 16;
					if ((i == 1) && (flag[k][0]) && (k != kevent[k][5])) {
						int q = (coordMatrix[k][0] << 8) / posmap[k][0];
						((GameEngine.units[k])[idx])[18] = (j
								* (((q * 96 + (256 - q) * 30) >> 8) / c)
								+ ((q * 96 + (256 - q) * 30) >> 8) / (c << 1)) << 16;
						((GameEngine.units[k])[idx])[18] += (256 - q) * (60 + 6) << 7;
						if (((GameEngine.units[k])[idx])[18] < 0)
							((GameEngine.units[k])[idx])[18] = 0;
						if (((GameEngine.units[k])[idx])[18] > 95 << 16)
							((GameEngine.units[k])[idx])[18] = 95 << 16;
					}

					// Row 4 sits 10 px beyond the third lane's position.
					if (i == 4) {
						a = coordMatrix[k][2] + 10;
					} else {
						a = coordMatrix[k][i - 1];
					}

					if (kevent[k][6] == 1)
						a = 160 - a;
					if (a < 0)
						a = 0;
					if (a > 159)
						a = 159;

					units[k][idx][19] = (a << 16);

					if (gameMode != 2) {
						if (kevent[k][6] == 0) {
							// Keeps each car at least 6 px short of the opposing team's lane
							// limit.
							if (units[k][idx][19] > (160 - laneLimits[k ^ 1] - 6) << 16)
								units[k][idx][19] = (160 - laneLimits[k ^ 1] - 6) << 16;
						} else {
							if (units[k][idx][19] < (laneLimits[k ^ 1] + 6) << 16)
								units[k][idx][19] = (laneLimits[k ^ 1] + 6) << 16;
						}
					}
					idx++;
				}
			}

		}
		updateCameraTargets();
	}

	public static void computeLaneSlots(int formationIndex, int team,
			int[][] slotPosition) {
		if (checkD != (checksum(lookupKeys[12]) - hashSalt)) {
			return;
		}

		int[] lanePosMap = { 0, 0, 0 };
		int[] laneAxis = { 0, 0, 0 };

		for (int i = 0; i < 3; i++) {
			int percentLength = (widthMatrix[formationIndex][i << 1]);
			int offset = widthMatrix[formationIndex][(i << 1) + 1];

			int a = laneBounds[team][i][0];
			int b = laneBounds[team][i][1];
			if (b < a) {
				int tmp = a;
				a = b;
				b = tmp;
			}

			int len = (b - a);
			int mid = a + len / 2;

			// Takes a percentage of the lane length centred on its midpoint, then shifts it by the
			// offset; clamping both before and after the shift keeps start and end within 0..160.
			int span = (len * percentLength) / 100;
			int start = mid - span / 2;

			if (start < 0)
				start = 0;
			if (start > 160)
				start = 160;

			int end = (start + span);

			if (end < 0)
				end = 0;
			if (end > 160)
				end = 160;

			start = (start + offset);
			end = (end + offset);

			if (start < 0)
				start = 0;
			if (start > 160)
				start = 160;
			if (end < 0)
				end = 0;
			if (end > 160)
				end = 160;

			clampedBounds[i][0] = start;
			clampedBounds[i][1] = end;
		}

		for (int i = 0; i < 3; i++) {
			lanePosMap[i] = (clampedBounds[i][1] - clampedBounds[i][0]);
			if (lanePosMap[i] < 0)
				lanePosMap[i] = -lanePosMap[i];
			int scale = (lanePosMap[i] << 8) / 160;
			// 20480 is 80<<8, so this adds half the span and yields the midpoint. Example: 40..80
			// gives 60.
			laneAxis[i] = clampedBounds[i][0] + ((20480 * scale) >> 16);
		}

		// slotPosition needs one entry more than the total car count; entry 0 is left untouched.
		int idx = 1;
		int di = (width[formationIndex][0]);
		for (int i = 1; i < di + 1; i++) {
			int dj = (width[formationIndex][i]);
			for (int j = 0; j < dj; j++) {
				int x = j * (96 / dj) + (96 / (dj << 1));
				slotPosition[idx][0] = (x << 16);

				int y;
				if (i == 4) {
					y = laneAxis[2] + 10;
				} else {
					y = laneAxis[i - 1];
				}

				if (y < 0)
					y = 0;
				if (y > 159)
					y = 159;

				slotPosition[idx][1] = (y << 16);
				idx++;
			}
		}
	}

	private static void updateCameraTargets() {
		if (eventGuard != (checksum(lookupKeys[8]) - hashSalt)) {
			return;
		}

		if ((vector & 0x7000000) != 0) {
			int[] t;

			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 11; j++) {
					t = units[i][j];

					if (owner[1] < 5242880) {
						// Keeps cars between 29 and 131 px, depending on which half the owner is
						// in.
						if (t[19] < (1 << 16) * 29)
							t[19] = (1 << 16) * 29;
					} else {
						if (t[19] > ((1 << 16) * 131))
							t[19] = ((1 << 16) * 131);
					}
				}
			}
		}

		if ((vector & 0x1b) != 0) {
			pullCarsToward(3145728, 5242880, 15);
		}

		if ((vector & 0x38000) != 0) {
			pullCarsToward(owner[0], owner[1], 15);
		}
	}

	private static void pullCarsToward(int ax, int ay, int pull) {
		if (checkD != (checksum(lookupKeys[12]) - hashSalt)) {
			return;
		}

		int i, j, a, dx, dy;
		int[] ai;

		for (i = 0; i < 2; i++) {
			for (j = 0; j < 11; j++) {
				ai = units[i][j];
				dx = (ax - ai[18]) >> 8;
				dy = (ay - ai[19]) >> 8;
				// 15 px radius: 225 px² times 65536 matches the 1/256 px scale of dx and dy.
				if (dx * dx + dy * dy < (15 << 16) * 15) {
					a = GameUtils.arcTan(dx, dy);
					// Adding 0x80 turns the angle half a turn, so the car lands on the far side of
					// the circle from the point.
					ai[18] = ax + sinTable[(a + 0x80) & 0xff] * 15;
					ai[19] = ay + sinTable[((a + 0x80) + 0x40) & 0xff] * 15;
				}
			}
		}
	}
	
}
