import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas.
 * Contains the game loop (implements Runnable).
 */
public final class GameEngine extends FullCanvas implements GameConfig, Runnable
{
	/** Reference to the MIDlet */
	public static FIFA2008 midlet;

	private static Thread gameThread;

	// ========================================================================
	// ====== INPUT ======

	/** Maps key codes (low byte) to action bits */
	private static byte[] buffer;

	private static int keyState;

	private static int[][] animTable;
	private static int[][] gridTable;
	private static int[][][] frameTable;
	private static byte[] actionFlags2;
	private static int[] actionTable;
	public static int mode;
	static int[][][] units;

	private static int ballX;

	private static int ballY;

	public static int difficulty2;

	private static int[] cameraPos;

	/** Team data, [side][8] = goals */
	public static int[][] scores;
	private static int counterA;
	private static int awayChances;
	public static int gameMode;
	private static int phase;
	public static int bonus;

	/** 256-entry sine table (65536 = 1.0): [0..127] = first half-period, [128..255] = the same values negated */
	private static int[] sinTable;
	private static int timer;
	private static int[] fieldSprites;

	private static int[][][] laneBounds;
	private static int[][] clampedBounds;
	private static int[][] grid5x6;

	private static int menuState;
	private static int messageSubState;
	private static int[] actorFlags;
	private static Image backgroundImage;
	private static Image arrowImage;
	private static final int[] directions;
	private static final int[] logoHeights;

	public static boolean paused;
	private static boolean leftHeld;
	private static int actionFlags;
	private static int lastTick;
	private static int countdown;
	private static int gameState;
	public static int exitCode;
	private static boolean clearPending;

	private static boolean fireHeld;

	public static char[][] playerNames;

	public static char[][][] glyphTable;

	public static byte[][] tileIndex;

	public static byte[] dataBuffer;

	static int[] indexTable;
	private static int errorCode;

	public static int bonusTicks;

	/** Key sequences checked while the menu states run; a negative entry ends a sequence */
	private static byte[][] fontData;
	private static byte[] fontWidths;
	private static boolean[] itemFlags;
	private static boolean cheatUnlocked;
	static String[] lookupKeys;

	private int blockSize;
	private long endTime;
	static long hashSalt;

	private static MIDlet midlet2;
	private int bufferSize;
	private static int cursorPos;
	private int stringIndex = 0;
	public final synchronized void startThread()
	{
		// Returns without starting the thread unless the hash of lookupKeys[4], less hashSalt,
		// equals checkB. The other handlers guard the same way with their own key and constant.
		if (checkB != hashString(lookupKeys[4]) - hashSalt) {
			return;
		}

		if (gameThread == null)
		{
			gameThread = new Thread(this);
			gameThread.start();
		}
	}
	private static int arrowAnimHash = -1757983097;
	public static synchronized void stopThread()
	{
		if (arrowAnimHash != hashString(lookupKeys[0]) - hashSalt) {
			return;
		}

		gameThread = null;
	}

	public final void hideNotify()
	{
		if (checkHide != hashString(lookupKeys[5]) - hashSalt) {
			return;
		}

		fireHeld = true;
		paused = true;
		countdown = 0;
		SoundManager.stopCurrent();
	}

	static long checkState1 = -531976851;
	private static int checkB = -1867857405;
	public final void showNotify()
	{
		if (checkA != hashString(lookupKeys[10]) - hashSalt) {
			return;
		}

		fireHeld = true;
		// Drops any key held before the canvas was hidden, so it does not act after the return.
		keyState = 0;
		MenuScreen.redrawCountdown = 10;
	}
	static long checkHide = -664336614;
	private static int checkAnim = -1938690742;
	private static long checkC = -1256792633;
	private static int checkA = -106482985;
	public final void keyRepeated(int code)
	{
		if (checkHide != hashString(lookupKeys[5]) - hashSalt) {
			return;
		}

	}

	public final void keyReleased(int code)
	{
		if (arrowAnimHash != hashString(lookupKeys[0]) - hashSalt) {
			return;
		}

		// In states 4, 7 and 14 the key stays set until the run loop hands it to
		// MenuScreen.runCommands and clears it.
		if (gameState != 4
				&& gameState != 7
				&& gameState != 14)
		{
			keyState = 0;
		}
	}
	private static long checkFive = 456141970;

	public final void keyPressed(int code)
	{
		if (checkKey != hashString(lookupKeys[16]) - hashSalt) {
			return;
		}

		if (buffer != null) {
			// Negative key codes land in the top of the table, for example -3 & 0xFF = 0xFD, which
			// gives left. A stored -0x80 byte reads back as 0x80.
			keyState = (int)buffer[code & 0xFF] & 0xFF;
		}
	}
	private static long checkTimer = -108681091;
	private static int checkKey = 466651347;

	public final void run()
	{
		if (cursorPos < 1)
		{
			// Decodes one lookup key per frame until the intro time has passed
			while (hashSalt < endTime) {
				if (isShown()) {
					long startTime = System.currentTimeMillis();
					GameEngine canvasRef = this;
					// Only the first 20 lookup keys are decoded. stringIndex keeps counting past
					// 20 without touching the array.
					if (canvasRef.stringIndex < 20) {
						lookupKeys[canvasRef.stringIndex] = decodeString(lookupKeys[canvasRef.stringIndex]);
					}

					canvasRef.stringIndex++;
					repaint();
					serviceRepaints();
					int elapsed;
					if ((elapsed = (int)(System.currentTimeMillis() - startTime)) < this.blockSize) {
						try {
							Thread.sleep((long)(this.blockSize - elapsed));
						} catch (Exception e) {
						}

						hashSalt += (long)this.blockSize;
					} else {
						hashSalt += (long)this.blockSize;
					}
				}
			}

			// After the intro this thread builds a fresh GameEngine and ends. Only later threads,
			// which see cursorPos >= 1, run the game loop.
			++cursorPos;

			try {
				FIFA2008 app = (FIFA2008)midlet2;
				FIFA2008.gcAndSleep();
				FIFA2008.game = new GameEngine(app);
				((FIFA2008)midlet2).showGame();
			} catch (Exception e) {
			}

			return;
		}

		while (gameThread != null) {
			if (!isShown()) {
				paused = true;
			}

			long startTime = System.currentTimeMillis();
			switch (gameState) {
			case 0:
				if (arrowAnimHash == hashString(lookupKeys[0]) - hashSalt && --lastTick < 0)
				{
					if (checkState1 == hashString(lookupKeys[1]) - hashSalt) {
						actionFlags2 = null;
						animTable = null;
						gridTable = null;
						FIFA2008.gcAndSleep();
						actionFlags2 = GameUtils.readEntry(44);
						animTable = new int[63][8];

						// Tables are stored as little-endian 32-bit values
						byte[] aBin;
						if ((aBin = GameUtils.readEntry(1)) != null) {
							int idx = 0;

							for (int r = 0; r < 63; ++r)
							{
								for (int i = 0; i < 8; ++i)
								{
									int b0 = aBin[idx++] & 255;
									int b1 = aBin[idx++] & 255;
									int b2 = aBin[idx++] & 255;
									int b3 = aBin[idx++] & 255;
									animTable[r][i] = b3 << 24 | b2 << 16 | b1 << 8 | b0;
								}
							}
						}

						actorFlags = new int[161];
						// Needs 161 * 4 = 644 bytes. A missing entry leaves every value at zero.
						byte[] cBin;
						if ((cBin = GameUtils.readEntry(15)) != null)
						{
							int idx = 0;
							for (int r = 0; r < 161; ++r)
							{
								int b0 = cBin[idx++] & 255;
								int b1 = cBin[idx++] & 255;
								int b2 = cBin[idx++] & 255;
								int b3 = cBin[idx++] & 255;
								actorFlags[r] = b3 << 24 | b2 << 16 | b1 << 8 | b0;
							}
						}

						actionTable = new int[54];
						// Needs 54 * 4 = 216 bytes.
						byte[] dBin;
						if ((dBin = GameUtils.readEntry(42)) != null)
						{
							int idx = 0;

							for (int r = 0; r < 54; ++r)
							{
								int b0 = dBin[idx++] & 255;
								int b1 = dBin[idx++] & 255;
								int b2 = dBin[idx++] & 255;
								int b3 = dBin[idx++] & 255;
								actionTable[r] = b3 << 24 | b2 << 16 | b1 << 8 | b0;
							}
						}

						FIFA2008.gcAndSleep();
						gridTable = new int[5][6];
						// Needs 5 * 6 * 4 = 120 bytes.
						byte[] eBin;
						if ((eBin = GameUtils.readEntry(38)) != null) {
							int idx = 0;

							for (int r = 0; r < 5; ++r) {
								for (int i = 0; i < 6; ++i) {
									int b0 = eBin[idx++] & 255;
									int b1 = eBin[idx++] & 255;
									int b2 = eBin[idx++] & 255;
									int b3 = eBin[idx++] & 255;
									gridTable[r][i] = b3 << 24 | b2 << 16 | b1 << 8 | b0;
								}
							}
						}

						difficulty2 = 3;
						scores = new int[2][16];
						units = new int[2][11][53];
						frameTable = new int[2][2][13];
						sinTable = null;
						counterA = 0;
						awayChances = 0;
						int[] iBin = new int[256];
						byte[] fBin = GameUtils.readEntry(43);
						int idx = 0;

						for (int r = 0; r < 2; ++r) {
							int step = 2;
							int n = 0;
							int base = 0;

							// Builds a 256-entry table in two passes. Pass 0 reads 64
							// little-endian 16-bit values forward (bytes 0..127). At n == 64 it
							// stores 65536 and reverses the step, so n = 65..127 reread the same
							// bytes backwards. For example, n = 63 and n = 65 both read bytes
							// 126..127. Pass 1 repeats this negated into entries 128..255.
							while (n < 128) {
								int value;
								if (n == 64) {
									value = 65536;
									// The step flips after base has already moved to 128, so the
									// next read is at 126, not 128, and the byte at 128 is never
									// read.
									step = -step;
								} else {
									int b0 = fBin[base] & 255;
									int b1 = fBin[base + 1] & 255;
									value = b0 | b1 << 8;
								}

								if (r == 1) {
									value = -value;
								}

								iBin[idx] = value;
								++idx;
								++n;
								base += step;
							}
						}

						FIFA2008.gcAndSleep();
						sinTable = iBin;

						GameUtils.randomSeed = -739132197L;
						// Discards between 0 and 255 values, chosen from the low byte of
						// currentTime(), so the fixed seed does not give the same sequence every
						// run.
						for (int skip = (int)currentTime() & 255; skip > 0; --skip) {
							GameUtils.nextRandom();
						}

						GameUtils.mathTable = new byte[520];
						byte[] gBin;
						// The last eight bytes of mathTable (512..519) come straight from bytes
						// 24..31 of entry 2. The loop below fills 0..511.
						System.arraycopy(gBin = GameUtils.readEntry(2), 24, GameUtils.mathTable, 512, 8);

						// Eight blocks of 64 values: start value and step per block, a set bit adds the step
						int pos = 0;
						int offset = 0;

						// Eight blocks (pos 0..14), each writing 64 bytes at offset 0, 64, ...,
						// 448 into mathTable[0..511]. bitByte restarts at 16 for every block, so
						// all blocks share the 64-bit pattern in bytes 16..23 of entry 2.
						while (pos < 16) {
							byte start = gBin[pos];
							byte delta = gBin[pos + 1];
							int value = start;

							// When isBlockedB() is true this block keeps its zero bytes.
							if (!isBlockedB()) {
								int bitByte = 16;
								int bit = 7;

								for (int k = 0; k < 64; ++k) {
									// The value is stored before the step is added, so each block
									// starts at its start byte. The cast wraps anything outside
									// -128..127.
									GameUtils.mathTable[k + offset] = (byte)value;
									if ((gBin[bitByte] & 1 << bit) != 0) {
										value += delta;
									}

									if (--bit < 0) {
										bit = 7;
										++bitByte;
									}
								}
							}

							pos += 2;
							offset += 64;
						}

						FIFA2008.gcAndSleep();
						clampedBounds = new int[3][3];
						grid5x6 = null;
						grid5x6 = new int[5][6];
						laneBounds = null;
						laneBounds = new int[10][3][3];
						if (checkIntro == hashString(lookupKeys[19]) - hashSalt) {
							// Entry 0 holds 90 bytes for laneBounds, then 30 for grid5x6, 120 in
							// all. Each byte is read unsigned, 0..255.
							byte[] hBin = GameUtils.readEntry(0);
							int p = 0;

							for (int i = 0; i < 10; ++i) {
								for (int j = 0; j < 3; ++j) {
									for (int k = 0; k < 3; ++k) {
										laneBounds[i][j][k] = (int)hBin[p++] & 255;
									}
								}
							}

							for (int i = 0; i < 5; ++i) {
								for (int j = 0; j < 6; ++j) {
									grid5x6[i][j] = (int)hBin[p++] & 255;
								}
							}
						}

						loadStage(4, true);
						unloadStage(false);
					}

					glyphTable = new char[2][60][];
					playerNames = new char[2][16];

					for (int r = 0; r < 20; ++r) {
						glyphTable[0][r * 3] = new char[17];
						glyphTable[0][r * 3 + 1] = new char[3];
						glyphTable[0][r * 3 + 2] = new char[1];
						glyphTable[1][r * 3] = new char[17];
						glyphTable[1][r * 3 + 1] = new char[3];
						glyphTable[1][r * 3 + 2] = new char[1];
					}
					indexTable = new int[11];
					buffer = new byte[256];
					String[] sfxNames = GameConstants.sfxNames;
					String[] musicNames = GameConstants.musicNames;
					boolean musicLoaded = true;
					if (sfxNames != null && musicNames != null && sfxNames.length >= 3 && musicNames.length >= 1) {
						try {
							// Slots 0..2 hold sound effects and slot 3 holds the music. A failed
							// effect leaves its slot null, and failed prefetches are ignored.
							SoundManager.players = new Player[4];

							for (int i = 0; i < 3; ++i) {
								try {
									Player[] players = SoundManager.players;
									Class mClass = ((Object)SoundManager.midlet).getClass();
									String path = (new StringBuffer()).append("/").append(sfxNames[i]).append(".wav").toString();

									players[i] = Manager.createPlayer(openResource(mClass, path), "audio/x-wav");
								} catch (Exception e) {
									SoundManager.players[i] = null;
								}
							}

							try {
								for (int i = 0; i < 1; ++i) {
									Player[] players = SoundManager.players;
									Class mClass = ((Object)SoundManager.midlet).getClass();
									String path = (new StringBuffer()).append("/").append(musicNames[i]).append(".mid").toString();

									players[3 + i] = Manager.createPlayer(openResource(mClass, path), "audio/midi");
								}
							} catch (Exception e) {
								musicLoaded = false;
							}

							for (int i = 0; i < 3 + (musicLoaded ? 1 : 0); ++i) {
								try {
									SoundManager.players[i].prefetch();
								} catch (Exception e) {
								}
							}

							SoundManager.effectCount = 3;
							// 1 only when the music player was created. Otherwise slot 3 is also
							// skipped by the prefetch loop.
							SoundManager.GameCanvas = musicLoaded ? 1 : 0;
						} catch (Exception e) {
						}
					}

					// ====== MENU INITIALIZATION ======
					new MenuScreen();
					readMoreGamesProps();

					// ====== ACTION FLAGS LOOKUP TABLE ======
					// Indexed by the low byte of the key code (buffer[keyCode & 0xFF])
					// Action bits: 1=left, 2=right, 4=up, 8=down, 0x10=fire
					for (int i = 0; i < 256; ++i) {
						buffer[i] = 0;
					}

					// Number keys 2, 8, 4, 6, 5 and the '#' / '*' keys:
					buffer[0x32] = 0x04;  // key 2: up
					buffer[0x38] = 0x08;  // key 8: down
					buffer[0x34] = 0x01;  // key 4: left
					buffer[0x36] = 0x02;  // key 6: right
					buffer[0x35] = 0x10;  // key 5: fire
					buffer[0x23] = -0x80; // '#'
					buffer[0x2a] = -0x80; // '*'

					// Negative key codes (arrow, centre and soft keys)
					buffer[0xfd] = 0x01;
					buffer[0xfc] = 0x02;
					buffer[0xff] = 0x04;
					buffer[0xfe] = 0x08;
					buffer[0xfb] = 0x10;
					buffer[0xfa] = 0x40;
					buffer[0xf9] = 0x20;

					FIFA2008.gcAndSleep();

					loadMenuResources();
				}

				break;
			case 1:
				// Acts only when fire (0x10) or the 0x40 key is set and neither up (4) nor down
				// (8) is.
				if (arrowAnimHash == hashString(lookupKeys[0]) - hashSalt && (keyState & 0x00000004) == 0 && (keyState & 0x00000008) == 0) {
					if ((keyState & 0x00000050) != 0) {
						loadMenuResources();
					}
				}

				break;
			case 2:
				if (leftHeld)
				{
					MenuScreen.leaveMenu(false);
					leftHeld = false;
				}

				if (checkAnim == hashString(lookupKeys[6]) - hashSalt) {
					// Shows each logo for two seconds
					if ((int)currentTime() - lastTick > 2000) {
						lastTick = (int)currentTime();
						if (++actionFlags >= 3)
						{
							if (backgroundImage != null)
							{
								backgroundImage = null;
								FIFA2008.gcAndSleep();
							}
							GameUtils.filesPath = "/menu_res.bin";
							GameUtils.filesPath = "/files.bin";
							setState(3);
							exitCode = 4;
							break;
						}

						backgroundImage = null;
						FIFA2008.gcAndSleep();
						GameUtils.filesPath = "/logos.bin";
						backgroundImage = Image.createImage(GameUtils.readEntry(directions[actionFlags]), 0, logoHeights[actionFlags]);
						if (actionFlags == 1)
						{
							// The arrow image is loaded together with logo 1 from table slot 3.
							arrowImage = Image.createImage(GameUtils.readEntry(directions[3]), 0, logoHeights[3]);
						}
						GameUtils.filesPath = "/files.bin";
					} else if (backgroundImage == null) {
						GameUtils.filesPath = "/logos.bin";
						backgroundImage = Image.createImage(GameUtils.readEntry(directions[actionFlags]), 0, logoHeights[actionFlags]);
						if (actionFlags == 1)
						{
							arrowImage = Image.createImage(GameUtils.readEntry(directions[3]), 0, logoHeights[3]);
						}
						GameUtils.filesPath = "/files.bin";
					}
				}

				break;
			case 3:
			case 15:
			case 17:
				if (paused) {
					paused = false;
					MenuScreen.leaveMenu(false);
					setState(3);
				}

				if (checkTimer == hashString(lookupKeys[13]) - hashSalt) {
					// countdown is decremented once per frame after reaching zero, and -countdown
					// is the loading step passed to enterMenu. Loading ends when it reaches 20 +
					// sceneCount, for example step 25 when sceneCount is 5.
					if (--countdown == 0) {
						exitState(!MenuScreen.tournamentMode);
						MenuScreen.leaveMenu(false);
						errorCode = 0;
						GameUtils.filesPath = "/menu_res.bin";
					}

					if (countdown <= 0) {
						FIFA2008.gcAndSleep();
						if (gameState == 3) {
							MenuScreen.enterMenu(1, -countdown, bonusTicks, false);
						} else {
							MenuScreen.enterMenu(2, -countdown, bonusTicks, false);
						}

						FIFA2008.gcAndSleep();
						if (errorCode != 0) {
							MenuScreen.leaveMenu(false);
							// On error the countdown restarts at 5, so after five frames the state
							// is exited again and loading restarts from step 0.
							countdown = 5;
						} else if (-countdown == 20 + MenuScreen.sceneCount) {
							GameUtils.filesPath = "/files.bin";
							if (gameState == 3) {
								SoundManager.stopCurrent();
								SoundManager.playMusic();
							}

							setState(exitCode);
						}
					}
				}

				break;
			// Falls through into case 7, then 4/13, then 16/18, so every one of these states ends
			// by running menu commands and clearing keyState.
			case 14:
				if ((keyState & 0x00000040) != 0) {
					setState(13);
				}
			case 7:
				{
					paused = false;
					MenuScreen.redrawCountdown = 1;
					if (keyState != 0) {
						for (int side = 0; side < 2; ++side) {
							// fontWidths[side] is the progress into sequence side. A wrong key
							// resets it to 0, and reaching the negative end marker triggers the
							// sequence.
							if (keyState == fontData[side][fontWidths[side]]) {
								fontWidths[side] = (byte)(fontWidths[side] + 1);
								// Sequences 0 and 1 only take effect after sequence 2 has set
								// cheatUnlocked.
								if (fontData[side][fontWidths[side]] < 0 && cheatUnlocked) {
									SoundManager.stopCurrent();
									SoundManager.playEffect(1);
									fontWidths[side] = 0;
									itemFlags[side] = !itemFlags[side];
									if (itemFlags[0]) {
										// Adds one goal to the side whose sequence was completed.
										scores[0][8]++;
										phase = 2;
										ballX = 89;
										itemFlags[0] = false;
									}

									if (itemFlags[1]) {
										scores[1][8]++;
										if (phase == 1) {
											ballX = 44;
										} else {
											ballX = 89;
										}

										itemFlags[1] = false;
									}
								}
							} else {
								fontWidths[side] = 0;
							}
						}
					}
				}
			case 4:
			case 13:
				if (keyState != 0 && gameState == 4 && MenuScreen.menuId == 1) {
					// Sequence 2 is only tracked on menu 1 while stateId is 2, 3 or 4.
					if (!(MenuScreen.stateId != 2 && MenuScreen.stateId != 3 && MenuScreen.stateId != 4)) {
						if (keyState == fontData[2][fontWidths[2]]) {
							fontWidths[2] = (byte)(fontWidths[2] + 1);
							if (fontData[2][fontWidths[2]] < 0) {
								cheatUnlocked = true;
							}
						} else {
							fontWidths[2] = 0;
						}
					}
				}
			case 16:
			case 18:
				MenuScreen.runCommands(keyState);
				keyState = 0;
				break;
			case 5:
				if (checkFive == hashString(lookupKeys[11]) - hashSalt) {
					if (--countdown == 0) {
						if (errorCode != 0) {
							exitState(true);
							errorCode = 0;
						} else {
							exitState(false);
						}
					}

					if (countdown <= 0)
					{
						enterState(-countdown, !MenuScreen.tournamentMode);
						if (errorCode != 0)
						{
							exitState(true);
							countdown = 5;
						} else if (-countdown == 20) {
							if (checkFive == hashString(lookupKeys[11]) - hashSalt) {
								FIFA2008.gcAndSleep();
							}
							setState(exitCode);
						}
					}
				}

				break;
			case 6:
				if (FIFA2008.game != null) {
					if (paused) {
						paused = false;
						setState(7);
						break;
					}

					try {
						if (gameMode == 5 && menuState == 2 || menuState == 3 && messageSubState == 7) {
							MenuScreen.runCommands(keyState);
						}

						if (actionFlags != 0x200000 && actionFlags != 0x400000 && actionFlags != 0x20000000) {
							if (checkC == hashString(lookupKeys[7]) - hashSalt) {
								// The 0x40 key pauses play except while actionFlags is 32.
								if (actionFlags != 32 && ((keyState & 0x00000040) != 0 || paused)) {
									paused = true;
									keyState = 0;
								}
								update();
								updateCamera();
							}
							if (actionFlags == 0x100000 && (keyState & 0x00000010) != 0) {
								timer = 0;
								keyState = 0;
							}
						} else {
							try {
								handleInput(actionFlags);
							} catch (Exception e) {
							}
						}
					} catch (Exception e) {
					}
				}

				break;
			default:
				break;
			}

			repaint();
			serviceRepaints();
			// Frame time of 100 ms
			long wait = 100L - (System.currentTimeMillis() - startTime);
			if (wait < 0L) {
				wait = 0L;
			}

			if (wait > 0L) {
				try {
					Thread.sleep(wait);
				} catch (Exception e) {
				}
			}

			// The MIDlet is destroyed only after the frame is drawn, and only when state 9 has
			// clearPending set.
			if (gameState == 9 && clearPending) {
				FIFA2008 app = midlet;
				MIDlet mShadowLocal = (MIDlet)app;
				app.destroyApp(true);
				mShadowLocal.notifyDestroyed();
			}
		}
	}
	private static long checkIntro = -1938690742;
}
