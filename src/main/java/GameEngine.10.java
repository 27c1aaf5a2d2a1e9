import com.nokia.mid.ui.FullCanvas;

/**
 * 游戏引擎类
 */

public final class GameEngine extends FullCanvas implements GameConfig, Runnable
{
	private static int[] boardCells;
	private static int[] aimPosX;
	private static int[] aimPosY;
	private static int[] aimVelocity;
	private static int[][] formationTable;
	private static int actionFlags;
	private static int timer;
	private static int checksumF = -779149751;
	private static long checkC = -1256792633;
	private static int[] goalkeeper;
	private static int[] cameraPos;
	private static int[] cameraPos2;
	private static int cooldown;
	private int activeState;
	private static int[] dirTable;

	static int[][][] units;
	public static int[][] scores;
	public static int gameMode;
	static String[] lookupKeys;
	static long hashSalt;

	private static int[] bufferB;
	private static int activeTeam;
	private static int[] ball;

	private static boolean ballInZone;
	private static int difficulty;
	private static boolean autoSwitchEnabled;
	private static int savedSpeedX;
	private static int savedSpeedY;
	private static int savedSpeedZ;
	private static int flashPhase;
	private static int checksumTeams = 333655046;
	private static long checkFive = 456141970;
	private static int checkE = -1867857405;
	private static long checkB2 = -1814324598;
	private static int[][] laneBounds2;
	private static int[][][] frameTable;

	/**
	 * 调整棋盘阵型
	 */
	private static void layoutPieces()
	{
		// The board is left unchanged unless checkE equals the hash of lookupKeys[14] minus
		// hashSalt.
		if (checkE != hashString(lookupKeys[14]) - hashSalt)
			return;

		// 各阵型的放子数
		int[] var0 = {0, 0};
		int[][] var1 = {{0, 3}, {1, 2}, {2, 3}, {3, 4}, {4, 3},
						{5, 4}, {6, 3}, {7, 4}, {8, 2}, {9, 2}};

		// 左右方根据阵型和规则修改各自放子数
		for (int var2 = 0; var2 < 2; ++var2)
		{
			var0[var2] = var1[scores[var2][1]][1];
			if (scores[var2][2] == 1)
				--var0[var2];
			else if (scores[var2][2] == 2)
				++var0[var2];
		}

		byte[] var2 = {
				-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1, -1, -1
		};

		int var3;
		int var4;
		int var5;
		int var6;
		for (var3 = 0; var3 < 2; ++var3)
		{
			// 先放最外层
			var4 = 10;

			for (var5 = 0; var5 < var0[var3]; ++var5)
			{
				do
				{
					// 随机阵型点
					var6 = GameUtils.nextRandom();
					// The product of two 0..7 values lies in 0..49, matching the 50 cells of var2.
					// The rejection loop always ends because each side places at most 5 pieces.
					var6 &= 7;
					var6 *= GameUtils.nextRandom() & 7;
				} while (var2[var6] != -1);

				boolean var7 = false;

				while (true)
				{
					// 状态 73 的队员不放置，其他特殊状态的队员跳过
					int var8 = units[var3][var4][25];
					if (var8 == 73)
					{
						var7 = true;
					}
					else if (var8 != 12 && var8 != 11
							&& var8 != 18 && var8 != 22
							&& var8 != 73 && var8 != 21
							&& var8 != 20)
					{
						var7 = true;
						// The cell packs unit index and side as (index << 1) | side. It is
						// unpacked the same way below, and ball[18] uses the same packing.
						var2[var6] = (byte) ((var4 << 1) | var3);
					}
					else
					{
						--var4;
					}

					if (var7 || var4 <= 0)
						break;
				}

				// 下一外层
				--var4;
			}
		}

		// 按阵型和队列放置棋子
		for (var3 = 0; var3 <= 49; ++var3)
		{
			if (var2[var3] != -1)
			{
				var4 = var2[var3] & 1;
				var5 = var2[var3] >> 1;
				// Cell n goes to column n % 7 and row n / 7. In 16.16 fixed point, 1835008 is x 28
				// and 262144 is y 4.
				var6 = 1835008 + ((var3 % 7) * 1459 << 8);
				int var9 = 262144 + ((var3 / 7) * 658 << 8);
				// Once the ball is past y 80 (5242880), the block is mirrored to the other end of
				// the 160-long pitch.
				if (ball[1] > 5242880)
					var9 = 10485760 - var9;

				applyAction(units[var4][var5], var4, var6, var9, 73);
			}
		}
	}

	/**
	 * 设置各个阵型
	 */
	private static void setupFormations()
	{
		if (checkFive != hashString(lookupKeys[11]) - hashSalt)
			return;

		int[] var0 = {40, 60, 70};
		int var1 = 0;
		int var2 = 0;
		int var3 = 0;
		// 左右边
		for (var3 = 0; var3 < 2; ++var3)
		{
			// 场地有坐标
			var1 = 1;

			// 某一行的阵型点
			int var4 = formationTable[scores[var3][1]][var2 = 0];
			int var5 = 0;
			int var6 = 0;
			// formationTable[f][0] is the row count, and entries 1..n give the units in each row.
			// Outfield units are filled from index 1 upward, because index 0 is the goalkeeper.
			for (var2 = 1; var2 < var4 + 1; ++var2)
			{
				// 某一列的阵型点
				var5 = formationTable[scores[var3][1]][var2];
				for (var6 = 0; var6 < var5; ++var6)
				{
					int[] var7 = units[var3][var1];
					// Units are spaced evenly across the 96-wide pitch. With 3 in a row, x is 16,
					// 48, 80. The narrowing step then turns 16 into 24 and 80 into 72.
					int var8 = var6 * (96 / var5) + 96 / (var5 << 1);
					// 向中间收拢四分之一
					if (var3 != scores[var3][5])
						var8 = (((var8 - 48) * 3) >> 2) + 48;

					int var9;
					// var0 holds only three depths, so a fourth row reuses the deepest.
					if (var2 == 4)
						var9 = var0[2];
					else
						var9 = var0[var2 - 1];

					// 反转视角
					if (scores[var3][6] == 1)
						var9 = 160 - var9;

					// 坐标合法
					if (var9 < 0)
						var9 = 0;
					if (var9 > 160 - 1)
						var9 = 160 - 1;

					var7[18] = var8 << 16;
					var7[19] = var9 << 16;

					++var1;
				}
			}

			// 门将
			units[var3][0][18] = 3145728;
			// The goalkeeper's x 3145728 is 48, the pitch centre. Its y 131072 is 2, or 158 when
			// mirrored. In mode 3 it uses 80 instead, or 158 for the side opposite activeTeam.
			if (gameMode != 3)
			{
				units[var3][0][19] = 131072;
				// 反转视角
				if (scores[var3][6] == 1)
					units[var3][0][19] = 10485760 - units[var3][0][19];
			}
			else
			{
				units[var3][0][19] = 5242880;
				if (var3 == (activeTeam ^ 1))
					units[var3][0][19] = 10354688;
			}
		}

		updateCameraTargets();
	}

	/**
	 * 重置各个阵型的位置
	 */
	private static void resetPositions()
	{
		if (checkB2 != hashString(lookupKeys[15]) - hashSalt)
			return;

		setupFormations();
		int var0 = 0;

		for (var0 = 0; var0 < 2; ++var0)
		{
			int var1 = 0;
			int[] var2;
			for (var1 = 0; var1 < 10 + 1; ++var1)
			{
				// Both position slots, (0,1) and (14,15), are set to the formation target.
				var2 = units[var0][var1];
				var2[0] = var2[18];
				var2[1] = var2[19];
				var2[14] = var2[18];
				var2[15] = var2[19];
				// [0 1 2 3 4] -> [4 3 2 1 0] -> [32 24 16 8 0]
				var2[27] = ((4 - var2[43]) << 3);
			}
		}

		setState(8, 0);
		timer = 2;
		flashPhase = 0;
	}

	private static void updateBall()
	{
		if (checksumTeams != hashString(lookupKeys[2]) - hashSalt)
			return;

		boolean var3 = false;
		boolean var4 = false;

		// 移动前的坐标，var1/var2/var3b 为限制在场内的值
		int rawX = ball[0];
		int var1 = rawX;
		int var2 = ball[1];
		int rawZ = ball[2];
		int var3b = rawZ;
		// The pre-move position is kept in ball[21..23] before any clamping. var1, var2 and var3b
		// are clamped to the 96 by 160 pitch, while rawX and rawZ keep the unclamped values for
		// the outside-frame tests.
		ball[21] = var1;
		ball[22] = var2;
		ball[23] = var3b;

		if (var1 < 0)
			var1 = 0;
		if (var2 < 0)
			var2 = 0;
		if (var3b < 0)
			var3b = 0;
		if (var1 > 6291455)
			var1 = 6291455;
		if (var2 > 10485759)
			var2 = 10485759;

		if (ball[24] > 0 && --ball[24] == 0)
			ball[10] &= ~(1 << 12);

		if ((ball[10] & 0x20) != 0 && (ball[10] & 0x400) == 0
				|| (ball[10] & 0x40) != 0)
		{
			// On a guided flight, ball[3] is a 0..256 progress value advanced by ball[4] each
			// tick. At 256 the flight ends, and the last per-tick displacement, saved in
			// savedSpeedX/Y/Z, becomes the free velocity.
			if (ball[3] + ball[4] >= 1 << 8)
			{
				ball[3] = 1 << 8;
				setupAiMotionWithTarget(ball, aimPosX, aimPosY, aimVelocity);

				ball[3] = savedSpeedX;
				ball[4] = savedSpeedY;
				ball[5] = savedSpeedZ;

				// 取消标记
				ball[10] &= ~((1 << 5) | (1 << 6) | (1 << 12));

				// 防卡底
				if (ball[2] < 0)
				{
					ball[2] = 0;
					ball[5] = -ball[5];
					ball[3] = (ball[3] * 180) >> 8;
					ball[4] = (ball[4] * 180) >> 8;
					ball[5] = (ball[5] * 180) >> 8;
				}
			}
			else
			{
				ball[3] += ball[4];
				setupAiMotionWithTarget(ball, aimPosX, aimPosY, aimVelocity);
				savedSpeedX = ball[0] - var1;
				savedSpeedY = ball[1] - var2;
				savedSpeedZ = ball[2] - var3b;
			}
		}
		// 正常情况
		else
		{
			int var7 = ball[3];
			int var8 = ball[4];
			// 有高度则下落
			if (ball[2] > 0)
				ball[5] -= 30536;
			int var9 = ball[5];

			ball[0] += var7;
			ball[1] += var8;
			ball[2] += var9;

			// 地面
			if (ball[2] < 0)
			{
				// The bounce cutoff 91608 is three ticks of gravity (3 * 30536). A slower impact
				// stops vertical motion instead of hopping on indefinitely.
				ball[2] = 0;
				// 撞地速度太小则停止弹跳
				if (var9 > -91608 && var9 < 91608)
				{
					ball[5] = 0;
				}
				else
				{
					// 反弹
					ball[5] = -ball[5];
					// 180/256 keeps about 70% of each speed component on a bounce.
					ball[3] = (ball[3] * 180) >> 8;
					ball[4] = (ball[4] * 180) >> 8;
					ball[5] = (ball[5] * 180) >> 8;
				}
			}

			// 地面
			if (ball[2] == 0)
			{
				// 滚球减速
				ball[3] = (ball[3] * 57) >> 6;
				ball[4] = (ball[4] * 57) >> 6;
				// Arithmetic shift rounds toward minus infinity, so a speed of -1 stays -1 after
				// (x * 57) >> 6 forever. Snapping small speeds to zero is what lets a rolling ball
				// stop; each tick keeps 57/64, about 89%, of rolling speed.
				if (ball[3] < 100 && ball[3] > -100)
					ball[3] = 0;
				if (ball[4] < 100 && ball[4] > -100)
					ball[4] = 0;
			}
		}

		int nowSpeedX = ball[0];
		int nowSpeedY = ball[1];
		int nowSpeedZ = ball[2];

		// 球坐标是否在某个区域内
		boolean inZone = false;
		if (checksumF == hashString(lookupKeys[18]) - hashSalt)
		{
			int var5 = ball[0] >> 16;
			int var6 = ball[1] >> 16;
			if (activeTeam == 1 && scores[0][6] == 1
					|| activeTeam == 0 && scores[1][6] == 1)
				var6 = 160 - var6;

			for (int i = 0; i < 3; i++)
			{
				// difficulty becomes the index of the first lane box containing the ball. It keeps
				// its previous value when no box matches.
				if (var5 >= laneBounds2[i][0] && var5 <= laneBounds2[i][2]
						&& var6 >= laneBounds2[i][1] && var6 <= laneBounds2[i][3])
				{
					difficulty = i;
					inZone = true;
					break;
				}
			}
		}

		ballInZone = inZone;

		// 球坐标在固定区域,允许自动切换
		boolean canSwitch = false;
		if (checkC == hashString(lookupKeys[7]) - hashSalt)
		{
			int var5 = ball[1] >> 16;
			if (activeTeam == 1 && scores[0][6] == 1
					|| activeTeam == 0 && scores[1][6] == 1)
				var5 = 160 - var5;
			// Auto switching is allowed while y is within the first 54 units. y is counted from
			// the other end when the side opposite activeTeam has scores[][6] == 1.
			if (var5 >= 0 && var5 <= 54 - 1)
				canSwitch = true;
			else
				canSwitch = false;
		}

		autoSwitchEnabled = canSwitch;

		// var6 collects the outcome. 1 and 2 mean a side line, and 8 and 4 mean the two end lines,
		// with 4 also used for a post or bar hit in mode 3. 32 and 16 mean a goal at each end.
		// Below, only the masks 3 and 0xc are tested, and 16 selects recordSlot's argument.
		int var6 = 0;
		if ((ball[10] & (1 << 8)) == 0)
		{
			var3 = true;

			if (actionFlags == (1 << 6))
			{
				if (var1 >= 0 && nowSpeedX < 0)
					var6 = 1;

				// 越过 y = 0 的底线
				if (var2 >= 0 && nowSpeedY < 0)
				{
					// 模拟计算越线位置
					int var7 = (0 - var2) >> 8;
					int var8 = (nowSpeedY - var2) >> 8;
					int var9 = 0;
					int var10 = 0;
					if (var8 > 0)
					{
						var9 = (nowSpeedX - var1) / var8;
						var10 = (nowSpeedZ - var3b) / var8;
					}

					int var11 = var7 * var9 + var1;
					// In the post test that follows, && binds tighter than ||. So ball[2] < 409600
					// gates only the right-post range, and the left-post range rebounds at any
					// height.
					int var12 = var7 * var10 + var3b;

					// 门柱
					if ((var11 > 2785280 && var11 < 2801920)
							|| (var11 > 3489536 && var11 < 3506176)
							&& ball[2] < 409600)
					{
						// 门柱反弹
						ball[1] = 0;
						ball[0] = var11;
						ball[4] = -ball[4];

						if (gameMode == 3)
							var6 = 4;
					}
					// 横梁判定
					else if (var11 > 2785280
							&& var11 < 3506176
							&& var12 < 409600
							&& var12 > 392960)
					{
						// 横梁反弹
						ball[1] = 0;
						ball[0] = var11;
						ball[4] = -((ball[4] << 1) / 3);

						if (gameMode == 3)
							var6 = 4;
					}
					// 进门
					else if (var11 > 2785280 && var11 < 3506176 && ball[2] < 409600)
					{
						if (ball[0] > 3506176)
							ball[0] = 3506176;
						if (ball[0] < 2785280)
							ball[0] = 2785280;

						nowSpeedX = ball[0];

						var6 = 32;
						var4 = true;
						var3 = false;
						ball[10] |= (1 << 8);
					}
					else
					{
						var6 = 8;
						var3 = true;
					}
				}

				if (var1 < 6291456 && nowSpeedX >= 6291456)
					var6 = 2;

				// 越过另一端底线
				if (var2 < 10485760 && nowSpeedY >= 10485760)
				{
					// 模拟计算越线位置
					int var7 = (10485760 - var2) >> 8;
					// Crossing point by interpolation in units of 256. Start at y 159.0 and end at
					// 161.0 (16.16 fixed point): var7 = 256 and var8 = 512. An x drift of 1.0
					// gives var9 = 128, so the crossing x is var1 + 0.5.
					int var8 = (nowSpeedY - var2) >> 8;
					int var9 = 0;
					int var10 = 0;
					if (var8 > 0)
					{
						var9 = (nowSpeedX - var1) / var8;
						var10 = (nowSpeedZ - var3b) / var8;
					}

					int var11 = var7 * var9 + var1;
					int var12 = var7 * var10 + var3b;

					// 门柱
					if ((var11 > 2785280 && var11 < 2801920)
							|| (var11 > 3489536 && var11 < 3506176)
							&& ball[2] < 409600)
					{
						// 门柱反弹
						ball[1] = 10485759;
						ball[0] = var11;
						ball[4] = -ball[4];

						if (gameMode == 3)
							var6 = 4;
					}
					// 横梁判定
					else if (var11 > 2785280
							&& var11 < 3506176
							&& var12 < 409600 && var12 > 392960)
					{
						// 横梁反弹
						ball[1] = 10485759;
						ball[0] = var11;
						ball[4] = -(ball[4] >> 1);

						if (gameMode == 3)
							var6 = 4;
					}
					// 进门
					else if (var11 > 2785280 && var11 < 3506176 && ball[2] < 409600)
					{
						if (ball[0] > 3506176)
							ball[0] = 3506176;
						if (ball[0] < 2785280)
							ball[0] = 2785280;

						nowSpeedX = ball[0];

						ball[10] |= (1 << 8);
						var4 = true;
						var3 = false;
						var6 = 16;
						if (gameMode == 4)
							cooldown = 20;
					}
					else
					{
						var6 = 4;
						var3 = true;
					}
				}
			}
			else
			{
				// Outside live play, only a ball between an end line and its net wall gets the
				// outside-frame tests. The height limit applies only at the far end.
				if (nowSpeedY <= 0 && nowSpeedY > -153600
						|| (nowSpeedY > 10485760
								&& nowSpeedY <= 10639360)
								&& ball[2] <= 409600)
					var3 = true;
			}
		}
		else
		{
			var4 = true;
		}

		// 球在门内
		if (var4)
		{
			ball[3] = (ball[3] * 200) >> 8;
			ball[4] = (ball[4] * 200) >> 8;
			ball[5] = (ball[5] * 200) >> 8;

			// Net walls sit 153600 (2.34) beyond each end line. Their sides are 360448 (5.5)
			// either side of x 48, which matches the goal mouth 2785280..3506176 (42.5..53.5). The
			// net top is 409600 (6.25).
			if (nowSpeedY <= 0 || nowSpeedY >= 10485760)
			{
				// 球网后壁
				if (var2 <= 10639360 && nowSpeedY > 10639360)
				{
					ball[1] = 10639360;
					ball[3] = ball[3] >> 1;
					ball[4] = -ball[4] >> 1;
				}

				if (var2 >= -153600 && nowSpeedY < -153600)
				{
					ball[1] = -153600;
					ball[3] = ball[3] >> 1;
					ball[4] = -ball[4] >> 1;
				}

				int var7 = var1 - 3145728;
				int var8 = nowSpeedX - 3145728;

				// 球网侧壁
				if (var7 >= -360448 && var8 < -360448)
				{
					ball[0] = 2785280;
					ball[3] = -ball[3] >> 1;
					ball[4] = ball[4] >> 1;
				}

				if (var7 <= 360448 && var8 > 360448)
				{
					ball[0] = 3506176;
					ball[3] = -ball[3] >> 1;
					ball[4] = ball[4] >> 1;
				}

				// 球网顶部
				if (var3b <= 409600 && nowSpeedZ > 409600)
					ball[2] = 409600;
			}
		}

		// 从外侧撞到球门
		if (var3)
		{
			final int var10 = 2785280;

			// 左门柱外侧
			if (rawX <= var10 && nowSpeedX > var10
					&& (nowSpeedY <= 16384 && nowSpeedY > -153600
							|| nowSpeedY >= 10469376 && nowSpeedY <= 10639360 && ball[2] <= 409600))
			{
				// A ball still on a guided flight takes its last displacement as its velocity and
				// loses all flags before bouncing off the frame.
				if ((ball[10] & 0x60) != 0 && (ball[10] & 0x400) == 0)
				{
					ball[3] = savedSpeedX;
					ball[4] = savedSpeedY;
					ball[5] = savedSpeedZ;
					ball[10] = 0;
				}

				var6 = 0;
				ball[10] &= ~(1 << 8);
				ball[0] = var10;
				ball[3] = -ball[3] >> 1;
				ball[4] = ball[4] >> 1;
			}

			final int var11 = 3506176;

			// 右门柱外侧
			if (rawX >= var11 && nowSpeedX < var11
					&& (nowSpeedY <= 16384 && nowSpeedY > -153600
							|| nowSpeedY >= 10469376 && nowSpeedY <= 10639360 && ball[2] <= 409600))
			{
				if ((ball[10] & 0x60) != 0 && (ball[10] & 0x400) == 0)
				{
					ball[3] = savedSpeedX;
					ball[4] = savedSpeedY;
					ball[5] = savedSpeedZ;
					ball[10] = 0;
				}

				var6 = 0;
				ball[10] &= ~(1 << 8);
				ball[0] = var11;
				ball[3] = -ball[3] >> 1;
				ball[4] = ball[4] >> 1;
			}

			final int var12 = 409600;

			// 球门顶部
			if (rawZ >= var12 && nowSpeedZ < var12 && nowSpeedX > 2785280 && nowSpeedX < 3506176
					&& (nowSpeedY <= 16384 && nowSpeedY >= -153600
							|| nowSpeedY >= 10469376 && nowSpeedY <= 10639360))
			{
				if ((ball[10] & 0x60) != 0 && (ball[10] & 0x400) == 0)
				{
					ball[3] = savedSpeedX;
					ball[4] = savedSpeedY;
					ball[5] = savedSpeedZ;
					ball[10] = 0;
				}

				var6 = 0;
				ball[10] &= ~(1 << 8);
				ball[2] = var12;
				if (ball[5] < 0)
					ball[5] = -(ball[5] * 200) >> 8;
			}
		}

		if (actionFlags == (1 << 6) && var6 != 0)
		{
			if (gameMode == 4)
			{
				cooldown = 20;
			}
			else if (gameMode == 3 && cooldown <= 0)
			{
				recordSlot(var6 == 16);
			}

			// ball[18] packs the last toucher as (index << 1) | side. A toucher in state 9 is
			// returned to state 0.
			int var7 = ball[18];
			if (units[var7 & 1][var7 >> 1][25] == 9)
				applyAction(units[var7 & 1][var7 >> 1], var7 & 1, 0, 0, 0);

			if ((ball[10] & 0x60) != 0)
			{
				ball[10] &= ~(1 << 5);
				ball[3] = ball[0] - var1;
				ball[4] = ball[1] - var2;
				ball[5] = ball[2] - var3b;
			}

			// 越过边线
			if ((var6 & 3) != 0)
			{
				if (goalkeeper != null)
				{
					applyAction(goalkeeper, -1, goalkeeper[18], goalkeeper[19], 1);
					goalkeeper = null;
				}
				setState(16384, 256);
			}

			// 越过底线
			if ((var6 & 0xc) != 0)
			{
				if (goalkeeper != null)
				{
					applyAction(goalkeeper, -1, goalkeeper[18], goalkeeper[19], 1);
					goalkeeper = null;
				}

				if (gameMode == 1 || gameMode == 4)
				{
					if (scores[activeTeam][6] == 0 && var6 == 8
							|| scores[activeTeam][6] == 1 && var6 == 4)
					{
						setState(16384, 1024);
					}
					else
					{
						setState(16384, 8192);
					}
				}
				else if (gameMode == 2)
				{
					if (var6 == 8)
					{
						setState(16384, 8192);
					}
					else
					{
						setState(16384, 1024);
					}
				}
			}
		}

		if ((ball[10] & 0x200) == 0 && (actionFlags & 0x400b640) != 0)
		{
			addToGrid(ball, 30);
		}
	}

}
