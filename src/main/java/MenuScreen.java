/*
 * Runs the menus of a MIDP team game from data files: a per-screen binary (/menuNN.bin) describes
 * states, element and template tables, fonts and images, and a per-language text file supplies the
 * strings. The constructor loads the fonts, loadScreen loads one screen in several steps, and
 * afterwards tick and paint run every frame until unload frees the screen. paint walks the current
 * state's frame tree through drawFrameNode, drawElement and the text routines, and on the way it
 * finds the handler record of the selected item, which runScript in tick then runs against the key
 * bits. setScreen switches states and calls the game-specific leave and enter actions, and
 * handleInput and runScriptCommand set up teams, leagues, challenges, settings and account
 * requests. Values that persist live in vars and are saved in RecordStore stores named "menu" plus
 * a number, while regs are per-state registers bound to vars.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MenuScreen implements GameListener
{
	/**
	 * State that loadScreen's final step opens instead of the requested one; -1 means none. It is
	 * read and reset there, so it acts for one load only.
	 */
	private static int pendingState;
	/**
	 * When true, the drawing helpers rotate coordinates: rectangles and images go to (240 - y - h,
	 * x) with width and height swapped, paint shifts the tree by 40 pixels each way, and
	 * drawTextLine draws at all.
	 */
	public static boolean mirrored = false;

	/**
	 * Set to -1 to drop the extra screen-1 menu entry in setScreen, which also copies the value
	 * into vars[198]. With 1, checkProductLinks also requires the second URL of a product.
	 */
	public static byte moreGamesMode = 0;
	/**
	 * With fewer than two products, handleInput and checkProductLinks pin regs[10] at 6 instead of
	 * cycling it through 0..5.
	 */
	public static byte productCount = 0;
	/**
	 * URL handed to platformRequest by script command 5; handlers 53 and 54 set it from
	 * productUrls and handler 55 clears it to null.
	 */
	public static String platformUrl;

	public static String labels[] = GameConstants.productIds;

	/**
	 * Up to three product indexes into productUrls and productIcons; a negative entry marks an
	 * unused position that handleInput skips while stepping.
	 */
	public static int productOrder[];
	/**
	 * Per product two URLs, [0] used by handler 53 and [1] by handler 54; null means that link is
	 * missing and steers checkProductLinks to another state.
	 */
	public static String productUrls[][];
	/**
	 * Position in productOrder, kept within 0..2 by the wrap logic in handleInput.
	 */
	private static int productIndex;

	/**
	 * Engine passed to every TextScreen opened for account input.
	 */
	private static GameEngine host;

	private static Random random;

	/**
	 * Current text language, an index into the two-letter codes in selectLanguage; -1 means not
	 * chosen yet and makes selectLanguage look it up in the saved records or the device locale.
	 */
	public static int language = -1;
	/**
	 * Language confirmed for saving; setScreen copies it into vars[2] on screen 1 and then resets
	 * it to -1, so each choice is applied once.
	 */
	public static int masterLanguage = -1;
	/**
	 * paint draws only while this is positive and decrements it each frame: loading sets 10,
	 * setScreen 2, and any key or text edit 1, so a menu without input stops repainting.
	 */
	public static int redrawCountdown;
	/**
	 * Screen number used for the menuNN.bin and text names and for the record store name; saving
	 * code sets it to 30 or 31 for a moment to address the language and attribute records.
	 */
	public static int screenId;

	/**
	 * Reused buffers for resource names: loadScreen reads image, palette and frame names into them
	 * one after another, and selectLanguage builds the text file name in resPath.
	 */
	private static StringBuffer resPath;
	private static StringBuffer palettePath;

	/**
	 * Screen binary; all multi-byte values in it are little-endian, and offsets in its header
	 * locate the state, template, element, font and image tables.
	 */
	private static byte data[];
	/**
	 * Text file of the current language; a table of LE16 positions starts textTableOffset bytes
	 * in, and each text at such a position begins with its entry count.
	 */
	private static byte textData[];

	private static int drawPos;
	private static int dataPos;

	/**
	 * Byte offsets into data taken from header bytes 4, 6 and 8 by setScreen; the element table
	 * runs up to the font table, which fixes the size of frameBuf.
	 */
	private static int templateTableOffset;
	private static int elementTableOffset;
	private static int fontTableOffset;

	/**
	 * Start of the current state's record in data, or -1 when the state number is past the state
	 * table; paint and applyBindings then do nothing.
	 */
	private static int stateOffset;
	private static int textTableOffset;

	/**
	 * Working copy of the element table: loadFrameBuf restores it from data and applyPatches
	 * overwrites bytes in it, so a patch lasts only until the next restore.
	 */
	private static byte frameBuf[];

	/**
	 * Raw font files and, per font, one sprite record per palette: an Object[] of image, glyph
	 * parts, sorted char table and format bytes built by buildFontSprite.
	 */
	public static byte fontFiles[][];
	public static Object fontSprites[][];

	/**
	 * Scratch for formatted text, sized from bytes 6-7 of the text file header; formatLine and
	 * drawElement reuse it for every text drawn.
	 */
	public static char txtBuf[];
	public static Graphics graphics;

	public static int menuCount;
	/**
	 * Images of the screen, indexed [image][palette]; a palette file gives one image per palette,
	 * a plain image one entry. loadAssets and the state actions replace some entries while
	 * running.
	 */
	private static Image imageTables[][];
	/**
	 * Frame rectangle file per image; for fonts its first 256 bytes map character codes to frame
	 * numbers (255 for none) and 6-byte frames start at offset 256.
	 */
	private static byte frameData[][];
	/**
	 * Record length of each frameData file, 4 or 6, as chosen by frameStride.
	 */
	private static byte frameStrides[];

	/**
	 * 128-char scratch: wrapText collects the current line in it and formatNumber writes digits
	 * into it, so a number must be used before the next wrap overwrites it.
	 */
	private static char lineBuf[];

	/**
	 * Two dynamic texts in the text entry layout (count byte, then LE16 length and bytes per
	 * entry); formatLine reads index 255 from scriptBuf[0] and 254 from scriptBuf[1].
	 */
	public static byte scriptBuf[][];

	/**
	 * Length of each wrapped line, with bit 0x10000 set when the line ended at a backslash; holds
	 * up to 200 lines.
	 */
	private static int lineLengths[];

	/**
	 * Number of lines from the last wrapText; drawWrappedText and the page keys in runScript use
	 * it.
	 */
	public static int lineCount;

	/**
	 * First wrapped line shown; runScript moves it by linesPerPage and setScreen clears it.
	 */
	private static int scrollOffset;
	/**
	 * Lines that fit the text box, computed by wrapText; setScreen sets -1 until text is wrapped
	 * again.
	 */
	public static int linesPerPage;

	/**
	 * The screen's 256 persistent values: loadRecord and saveRecord store them big-endian as the
	 * first 1024 bytes of the record, and state bindings copy them into and out of regs.
	 */
	public static int vars[];

	/**
	 * Per-state registers read by texts (the bytes 123, 1, n insert regs[n - 1]) and by patches;
	 * setScreen clears all 256 before binding.
	 */
	public static int regs[];
	/**
	 * Per register: the low six bits hold the range used by the increment and decrement commands,
	 * 0x80 makes them wrap, and 0x40 marks a binding to vars.
	 */
	private static byte regFlags[];
	/**
	 * Table saved as record 31 through loadOrSaveTable; entries indexed by player use bits 0x1f8
	 * to mark a player unavailable, and entries 20-39 and 40-51 feed loadStats and state 20.
	 */
	public static int attr[];

	/**
	 * Index of the selected template instance in drawing order; runScript moves it by the steps
	 * packed in the handler record.
	 */
	private static int selectedIndex;
	/**
	 * Selection flag byte of the state record; when zero, every selectable instance counts as
	 * selected, the handler record of the last one drawn is used, and the vertical keys scroll the
	 * vertical table.
	 */
	private static int hasSelection;
	/**
	 * True while the selected template instance is being drawn, so its selected patches and
	 * selected element numbers apply to it and its children.
	 */
	private static boolean inSelected;
	/**
	 * Position in data of the selected instance's handler record, set while painting; -1 until
	 * then.
	 */
	private static int handlerPos;
	/**
	 * State remembered by script commands 0 and 1 before they change state, and returned to by
	 * commands 2 and 3.
	 */
	private static int previousState;

	public static int state;

	/**
	 * Two scroll tables of five ints: [0] index, [1] pixel offset, [2] max index (-1 for none),
	 * [3] visible extent, [4] position in data of the LE16 offset list; horizontal at 0, vertical
	 * at 5.
	 */
	private static int scrollTables[] = new int[10];
	/**
	 * [0..3] hold x, y, w, h of the node being drawn, [4..7] the box of the nearest container,
	 * which placeElement positions against.
	 */
	private static int frameBox[] = new int[8];

	/**
	 * runScript is skipped while this is nonzero; checkProductLinks sets it to 0 when it changes
	 * state.
	 */
	private static int pauseTicks;

	/* Accented characters: base character and accent frame */
	private static byte accentTable[] = {
		65, 24, 65, 30, 65, 18, 65, 12, 65, 6, 0, 0, -58, 0, -57, 0, 69, 24, 69, 30, 69, 18,
		69, 6, 73, 24, 73, 30, 73, 18, 73, 6, 0, 0, -47, 0, 79, 24, 79, 30, 79, 18, 79, 12, 79, 6, 0, 0, 0, 0, 85,
		24, 85, 30, 85, 18, 85, 6, 0, 0, 0, 0, -33, 0
	};

	/**
	 * Two input fields, byte 0 the length and the characters from byte 1, so 41 characters fit.
	 */
	private static byte inputFields[][] = new byte[2][42];
	/**
	 * Account name, code, id and team code as saved in the record; the name and code arrays match
	 * the edit limits 40 and 12 set in switchInputField.
	 */
	private static byte nameBytes[] = new byte[40];
	private static byte codeBytes[] = new byte[12];
	private static int accountId;
	private static byte teamBytes[] = new byte[12];
	private static int nameLen;
	private static int codeLen;
	private static int teamLen;
	/**
	 * 1 once a code was received or redeemed; openSaved pre-fills the name only then.
	 */
	private static int registered;
	/**
	 * Number of entries in the list received by onListReceived, and the entry picked by handler
	 * 57.
	 */
	private static int listCount;
	private static int listIndex;
	/**
	 * True while a network request runs; in state 48 of screen 1, key bit 0x20 cancels it in tick.
	 */
	private static boolean busy;
	private static boolean hasData;
	/**
	 * Network operation waiting for opDelay ticks: 1 register, 2 login, 3 and 4 redeem, 5 upload,
	 * 0 none.
	 */
	private static int pendingOp = 0;
	/**
	 * Error code shown by state 36 as regs[0] = resultCode - 1, with pendingReturn the state
	 * handler 58 goes back to afterwards.
	 */
	private static int resultCode = 0;
	private static int pendingReturn = 0;
	/**
	 * State a cancel returns to, chosen together with the operation in tick.
	 */
	private static int nextMode = 0;
	private static int opDelay = 0;
	/**
	 * Set when the FW-Enabled application property is "1"; adds an entry to the screen-1 main menu
	 * in setScreen.
	 */
	private static boolean fwEnabled;
	private static Animator animator;

	/**
	 * When true, drawOneLine and drawTextLine draw codes 97-118 and 120 from the screen font
	 * instead of the parsed sprite fonts.
	 */
	public static boolean skipSpecial = false;
	/**
	 * True while a TextScreen is shown, so closeScreen can dismiss it; the account callbacks clear
	 * it.
	 */
	private static boolean screenReady;
	private static TextScreen screen;

	/**
	 * teamdata.bin: byte 0 is the league count, followed by LE16 league offsets and then a palette
	 * of 4-byte colours; each league starts with a team count and LE16 team offsets.
	 */
	private static byte dataBlob[];
	/**
	 * Pairings of the current league round as team indexes, home then away; makePairs fills count
	 * / 2 rows.
	 */
	private static byte pairs[][];
	private static byte shirtImg[];
	/**
	 * Five kit colours per side as 24-bit RGB, filled by loadKitColors and passed with shirtImg to
	 * GameEngine.buildImage.
	 */
	private static int teamColors[][];
	/**
	 * Per player slot the packed values filled through GameEngine.computeLaneSlots; placeElement
	 * reads the high 16 bits of both.
	 */
	private static int slotPositions[][];

	/**
	 * True while the squad is edited during a match; substitutions are then limited and tracked
	 * through slotFlags.
	 */
	public static boolean editMode;

	/**
	 * Settings carried across unloads: -1 leaves the loaded vars as they are, while 0 or 1
	 * overwrite them in loadAssets.
	 */
	private static byte soundSetting = -1;

	private static byte vibeSetting = -1;

	/**
	 * MIDlet-Version split into three numbers for regs 200-202 in state 6.
	 */
	private static int version[] = { 0, 0, 0 };

	/**
	 * Flags per lineup slot; in edit mode the low two bits go to regs 61 onward, and bit 4 marks a
	 * player moved to the bench.
	 */
	public static byte slotFlags[];
	/**
	 * Substitutions made in this edit session; a fourth is refused, since the check needs 2 or
	 * fewer before counting.
	 */
	private static int swapCount;
	/**
	 * When set, loadAssets advances vars[231] on the next screen-1 load and clears it.
	 */
	public static boolean challengeWon = false;
	private static Image leagueIcons[];
	private static Image productIcons[];

	/**
	 * vars[236] and vars[237] copied out when screen 1 is released.
	 */
	public static int savedWins;
	public static int savedLosses;

	public static int settingLevel;

	/**
	 * Row 0 gives a register value for each of five lines; rows 1-10 give, for formation vars[202]
	 * + 1, how many of the 20 lineup registers each line covers, every row summing to 20.
	 */
	private static int formations[][] = {
		{ 13884651, 13884651, 13884651, 13884651, 12371153 },
		{ 1, 4, 4, 2, 9 }, { 1, 4, 5, 1, 9 }, { 1, 5, 4, 1, 9 }, { 1, 3, 4, 3, 9 }, { 1, 3, 5, 2, 9 },
		{ 1, 4, 3, 3, 9 }, { 1, 4, 5, 1, 9 }, { 1, 4, 5, 1, 9 }, { 1, 4, 4, 2, 9 }, { 1, 5, 3, 2, 9 }
	};

	/**
	 * For each of ten formations, eleven position codes that fillRegs copies into regs 30-40.
	 */
	public static byte formationTable[][] = {
		{ 0, 1, 2, 4, 5, 6, 7, 9, 10, 14, 16 },
		{ 0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 15 },
		{ 0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 15 },
		{ 0, 2, 3, 4, 6, 7, 9, 10, 14, 15, 16 },
		{ 0, 2, 3, 4, 6, 7, 8, 9, 10, 14, 16 },
		{ 0, 1, 2, 4, 5, 7, 8, 9, 14, 15, 16 },
		{ 0, 1, 2, 4, 5, 7, 9, 11, 12, 13, 15 },
		{ 0, 1, 2, 4, 5, 7, 8, 9, 11, 13, 15 },
		{ 0, 1, 2, 4, 5, 7, 8, 9, 12, 14, 16 },
		{ 0, 1, 2, 3, 4, 5, 7, 9, 12, 14, 16 }
	};

	/**
	 * Player stats are ten fields of these widths, packed five per LE32 word from bit 0.
	 */
	private static byte bitWidths[] = { 6, 6, 6, 6, 6, 6, 6, 6, 6, 6 };

	/**
	 * Percent weights that loadPlayers applies to each stat field; 255 raises a field above its
	 * raw scale.
	 */
	private static int weights[] = { 255, 255, 255, 40, 50, 210, 40, 255, 255, 100 };
	/**
	 * vars[3] indexes this table to give GameEngine.mode in prepareMatch.
	 */
	private static byte levelMap[] = { 3, 5, 7 };

	/**
	 * Challenge records of 13 ints, record n at n * 13: field 4 the minute, 5 and 6 the score, 7
	 * and 8 the values for regs, 9-12 further scenario values passed by prepareMatch.
	 */
	private static int challengeData[] = {
		-1, -1, -1, -1, 45, 0, 1, 0, 1, 0, 4, 48, 80, -1, -1, -1, -1, 60, 1, 1, 1, 1, 0, 4, 48, 80, -1,
		-1, -1, -1, 20, 0, 0, 3, 1, 1, 1, 48, 162, -1, -1, -1, -1, 33, 0, 2, 0, 1, 0, 4, 48, 80, -1, -1, -1, -1,
		0, 0, 0, 0, 3, 1, 4, 48, 80, -1, -1, -1, -1, 45, 0, 2, 2, 1, 0, 4, 48, 80, -1, -1, -1, -1, 38, 0, 3, 0,
		0, 0, 4, 48, 80, -1, -1, -1, -1, 80, 0, 1, 0, 1, 0, 4, 48, 80, -1
	};

	static {
		byte[] paletteTag = { 80, 76, 84, 69 };
		byte[][] playerSprites = {
			{ 6, 6, 6, 6, 6, 15, 15, 15, 15, 15, 13, 13, 13, 13, 13, 29, 29, 29, 29, 29, 13, 13, 13, 13, 13, 15, 15, 15, 6, 6, 6 },
			{ 6, 6, 6, 6, 6, 6, 6, 6, 15, 15, 15, 15, 15, 13, 13, 13, 13, 13, 13, 13, 15, 15, 15, 15, 15, 15, 6, 6, 6, 6, 6 },
			{ 6, 6, 6, 6, 6, 6, 6, 6, 15, 15, 15, 15, 15, 13, 13, 13, 13, 13, 13, 13, 15, 15, 15, 15, 15, 15, 6, 6, 6, 6, 6 },
			{ 6, 6, 6, 6, 6, 6, 6, 6, 6, 15, 15, 15, 15, 13, 13, 13, 13, 13, 13, 13, 15, 15, 15, 15, 6, 6, 6, 6, 6, 6, 6 },
			{ 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 15, 15, 15, 15, 15, 15, 15, 15, 16, 15, 15, 15, 15, 6, 6, 6, 6, 6, 6, 6 },
			{ 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31 }
		};
		byte[] egWordNumMSB = { 0, 4, 2, 1, 0, 3 };
	}

	/**
	 * Resets the language to unknown, creates the shared buffers and loads the three fonts. Each
	 * paletted font gets one sprite per palette in its palette file; the last font gets a single
	 * sprite from its plain image.
	 */
	public MenuScreen(GameEngine engine)
	{
		pendingState = -1;
		language = -1;
		masterLanguage = -1;
		host = engine;
		random = new Random();
		resPath = new StringBuffer(32);
		palettePath = new StringBuffer(32);

		slotFlags = new byte[20];
		attr = new int[256];

		animator = new Animator(GameEngine.midlet, this);

		fontFiles = new byte[3][];
		fontFiles[0] = GameUtils.readBytes("/bigfont.fnt", 395);
		fontFiles[1] = GameUtils.readBytes("/fft.fnt", 377);
		fontFiles[2] = GameUtils.readBytes("/gamefont.fnt", 485);
		fontSprites = new Object[3][];
		byte imageBytes[];
		byte paletteBytes[];

		imageBytes = readResource("bigfont.png");
		paletteBytes = readResource("bigfontpal.bin");
		// Palette file: bytes 4-5 hold the LE16 size of one palette and 8 bytes come before the
		// data, so a 40-byte file with size 16 gives (40 - 8) / 16 = 2 palettes.
		int paletteSize = (paletteBytes[4] & 0xff) | ((paletteBytes[5] & 0xff) << 8);
		int paletteCount = (paletteBytes.length - 8) / paletteSize;
		fontSprites[0] = new Object[paletteCount];
		for (int i = 0; i < paletteCount; i++) {
			Image img = GameUtils.loadSprite(imageBytes, paletteBytes, imageBytes.length, i);
			fontSprites[0][i] = buildFontSprite(img, fontFiles[0]);
		}

		imageBytes = readResource("fft.png");
		paletteBytes = readResource("fftpal.bin");
		paletteSize = (paletteBytes[4] & 0xff) | ((paletteBytes[5] & 0xff) << 8);
		paletteCount = (paletteBytes.length - 8) / paletteSize;
		fontSprites[1] = new Object[paletteCount];
		for (int i = 0; i < paletteCount; i++) {
			Image img = GameUtils.loadSprite(imageBytes, paletteBytes, imageBytes.length, i);
			fontSprites[1][i] = buildFontSprite(img, fontFiles[1]);
		}

		imageBytes = readResource("gamefont.png");
		readResource("gamefont.bin");
		fontSprites[2] = new Object[1];
		fontSprites[2][0] = buildFontSprite(Image.createImage(imageBytes, 0, imageBytes.length), fontFiles[2]);

		System.gc();
	}

	/**
	 * Loads the text file for screenNum in the chosen language and sizes txtBuf. The language
	 * comes, in order, from the screen-1 record, from record 30, then from the device locale
	 * through GameEngine.matchLocale, falling back to 0; bonusTicks becomes 1 only in that last
	 * fallback.
	 */
	private static boolean selectLanguage(int screenNum)
	{
		// The old text is dropped before the new one is read, so only one text file is held at a
		// time.
		if (textData != null) {
			textData = null;
			System.gc();
		}

		try {
			// loadRecord opens the store "menu" + screenId and overwrites all of vars; a 0 return
			// means the record was read, and vars[2] then holds the saved language.
			if (screenNum == 1 && loadRecord() == 0) {
				masterLanguage = language = vars[2];
			}
			if (language < 0) {
				// screenId 30 makes loadRecord read record 30, which holds the language choice;
				// screenId is set back to screenNum further down.
				screenId = 30;
				if (loadRecord() == 0) {
					masterLanguage = language = vars[2];
					System.out.println("m_MasterSelectedLanguage : " + masterLanguage);
					GameEngine.bonusTicks = 0;
				} else {
					int detected = GameEngine.matchLocale(GameEngine.menuLabels, language);
					language = detected;
					masterLanguage = detected;
					if (detected >= 0) {
						GameEngine.bonusTicks = 0;
					} else {
						language = 0;
						GameEngine.bonusTicks = 1;
					}
				}
			}
		} catch (Exception bug) {
			// Any failure falls back to the remembered language, or to 0.
			bug.printStackTrace();
			language = 0;
			if (masterLanguage >= 0) {
				language = masterLanguage;
			}
		}

		screenId = screenNum;

		// On screen 1 a remembered language is also put into vars[2], so the screen's record saves
		// it.
		if ((masterLanguage >= 0) && (screenId == 1)) {
			vars[2] = language = masterLanguage;
		}

		// Prepare language file name
		char lang[][] = { { 'e', 'n' }, { 'c', 'z' }, { 'p', 't' }, { 'p', 'l' }, { 't', 'r' } };
		// Builds "/menuNN_xx.txb": characters 5-6 take the two screen digits and 8-9 the language
		// code, so screen 3 with language 2 gives "/menu03_pt.txb"; language 0 or below uses the
		// first code.
		resPath.setLength(0);
		resPath.insert(0, "/menu00_en.txb");
		resPath.setCharAt(5, (char) (48 + screenId / 10));
		resPath.setCharAt(6, (char) (48 + screenId % 10));
		if (language > 0) {
			resPath.setCharAt(8, lang[language][0]);
			resPath.setCharAt(9, lang[language][1]);
		} else {
			resPath.setCharAt(8, lang[0][0]);
			resPath.setCharAt(9, lang[0][1]);
		}

		textData = readResource(resPath.toString());

		// Text header: byte 2 plus 2 is where the LE16 text position table starts, and bytes 6-7
		// give the longest text, used as txtBuf's size.
		textTableOffset = (textData[2] & 0xff) + 2;
		txtBuf = new char[(textData[6] & 0xff) | (textData[7] & 0xff) << 8];

		return true;
	}

	/**
	 * Big-endian, unlike data; parseFontData uses it for format-19 codes and for the char count of
	 * formats 18 and up.
	 */
	private static short readShort(byte[] array, int offset)
	{
		return (short) (((array[offset] & 0xff) << 8) | (array[offset + 1] & 0xff));
	}

	/**
	 * Pairs the font image with its parsed tables as {image, glyph parts, char table, format
	 * bytes}; drawOneLine uses format byte 3 as the baseline. A null font file gives null.
	 */
	private static Object buildFontSprite(Image image, byte[] fontFile)
	{
		Object[] fontData = parseFontData(fontFile);
		if (fontData == null) {
			return null;
		}
		return new Object[] { image, fontData[0], fontData[1], fontData[2] };
	}

	/**
	 * Parses the font header from byte 9 (format, two pixel bytes, baseline byte, data offset,
	 * spacing, char count) and one record per character, returning {glyph parts, char table,
	 * format bytes}. The char table must be sorted by code, because findGlyph searches it by
	 * halves.
	 */
	private static Object[] parseFontData(byte[] fontFile)
	{
		if (fontFile == null) {
			return null;
		}

		// The header fields sit at bytes 9..14 and idx steps past each, ending at 15 where the
		// char count begins.
		int idx = 9;
		idx++;
		byte imgFormat = fontFile[9];
		idx++;
		byte passesPerPixel = fontFile[10];
		idx++;
		byte bytesPerPixel = fontFile[11];
		idx++;
		byte tagColor = fontFile[12];
		idx++;
		byte dataOffset = fontFile[13];
		idx++;
		byte spacing = fontFile[14];
		short charCount;
		// Formats below 18 store the count in one byte at 15, the others as a big-endian short, so
		// the character records start at 16 or 17.
		if (imgFormat < 18) {
			idx++;
			charCount = (short) fontFile[15];
		} else {
			charCount = readShort(fontFile, 15);
			idx += 2;
		}
		// One extra entry is appended as the fallback glyph that binarySearchIndex returns for
		// unknown codes.
		short totalChars = (short) (charCount + 1);
		byte[] formatInfo = {
			imgFormat, passesPerPixel, bytesPerPixel, tagColor, dataOffset, spacing,
			(byte) (totalChars >> 8), (byte) totalChars
		};
		byte[][][] charImages = new byte[totalChars][][];
		short[][] charInfo = new short[totalChars][];

		for (int i = 0; i < totalChars - 1; i++) {
			int glyphIndex;
			// Character codes are one byte, except LE16 in format 18 and big-endian in format 19.
			if (imgFormat == 18) {
				glyphIndex = (fontFile[idx++] & 0xff) | ((fontFile[idx++] & 0xff) << 8);
			} else if (imgFormat == 19) {
				glyphIndex = readShort(fontFile, idx);
				idx += 2;
			} else {
				glyphIndex = fontFile[idx++] & 0xff;
			}
			byte partCount;
			// A zero part count marks an alias: the record holds only the target code, stored as
			// {code, target}.
			if ((partCount = fontFile[idx++]) == 0) {
				// Character mapped onto another one
				int mappedChar;
				if (imgFormat == 18) {
					mappedChar = (fontFile[idx++] & 0xff) | ((fontFile[idx++] & 0xff) << 8);
				} else if (imgFormat == 19) {
					mappedChar = readShort(fontFile, idx);
					idx += 2;
				} else {
					mappedChar = fontFile[idx++] & 0xff;
				}
				charInfo[i] = new short[] { (short) glyphIndex, (short) mappedChar };
				charImages[i] = null;
			} else {
				// Otherwise the record holds an advance and six bytes per part: source x, y,
				// offset x, offset y, width and height, in the order drawOneLine reads them.
				byte advance = fontFile[idx++];
				charInfo[i] = new short[] { (short) glyphIndex, (short) advance, (short) partCount };
				charImages[i] = new byte[partCount][];
				for (int j = 0; j < partCount; j++) {
					charImages[i][j] = new byte[6];
					for (int p = 0; p < 6; p++) {
						charImages[i][j][p] = fontFile[idx++];
					}
				}
			}
		}
		// The fallback is a blank glyph with the header spacing as its advance and one empty part,
		// so an unknown character only moves the pen.
		charInfo[totalChars - 1] = new short[] { 0, (short) spacing, 1 };
		charImages[totalChars - 1] = new byte[1][];
		charImages[totalChars - 1][0] = new byte[6];

		return new Object[] { charImages, charInfo, formatInfo };
	}

	/**
	 * Loading is split into calls: step = 0 reads the header and allocates, step = 1..menuCount loads
	 * image table step-1, and step = menuCount+1 finishes. The calls must come in this order, since each
	 * step reads resource names from the current drawPos. All exceptions are dropped.
	 */
	public static void loadScreen(int screenNum, int step, int startState, boolean mirror)
	{
		try {
			if (mirror) {
				mirrored = true;
			} else {
				mirrored = false;
			}
			// Step 0 reads "/menuNN.bin", loads the text and counts the images in the list found
			// at header bytes 12-13.
			if (step == 0) {
				screenId = screenNum;
				lineBuf = new char[128];
				lineLengths = new int[200];
				regs = new int[256];
				vars = new int[256];
				regFlags = new byte[256];
				scriptBuf = new byte[2][512];

				resPath.setLength(0);
				resPath.insert(0, "/menu00.bin");
				resPath.setCharAt(5, (char) (48 + screenId / 10));
				resPath.setCharAt(6, (char) (48 + screenId % 10));
				data = readResource(resPath.toString());
				language = -1;

				if (!selectLanguage(screenId)) {
					return;
				}

				// The image list starts with a count; each entry then holds three zero-terminated
				// names read by the following steps: image, palette and frame file.
				drawPos = (data[12] & 0xff) | (data[13] & 0xff) << 8;

				int count;
				imageTables = new Image[count = nextByte()][];
				frameData = new byte[count][];
				frameStrides = new byte[count];
				menuCount = count;
				GameEngine.menuImagesTotal = count;
				System.gc();
				return;
			}
			// Step i loads image i - 1: with a palette name one image per palette, otherwise one
			// plain image; an empty image name leaves the entry null.
			if (menuCount > 0 && step > 0 && step < 1 + menuCount) {
				int i;
				GameEngine.menuImagesLoaded = i = step - 1;
				int w = -1, h = -1;
				readString(resPath);
				readString(palettePath);
				if (resPath.length() > 0) {
					if (palettePath.length() > 0) {
						byte[] imageBytes = readResource(resPath.toString());
						byte[] paletteBytes = readResource(palettePath.toString());
						int paletteSize = (paletteBytes[4] & 0xff) | ((paletteBytes[5] & 0xff) << 8);
						int paletteCount = (paletteBytes.length - 8) / paletteSize;
						imageTables[i] = new Image[paletteCount];
						for (int j = 0; j < paletteCount; j++) {
							imageTables[i][j] = GameUtils.loadSprite(imageBytes, paletteBytes, imageBytes.length, j);
						}
						System.gc();
					} else {
						imageTables[i] = new Image[1];
						imageTables[i][0] = GameUtils.loadImage(resPath.toString());
					}
					w = imageTables[i][0].getWidth();
					h = imageTables[i][0].getHeight();
				}

				// The frame file's record length is judged against the size of the first image;
				// with no image, w and h stay -1.
				readString(resPath);
				if (resPath.length() > 0) {
					frameData[i] = readResource(resPath.toString());
					frameStrides[i] = (byte) frameStride(frameData[i], w, h);
					return;
				}
			} else if ((menuCount == 0 && step == 1) || (menuCount > 0 && step == 1 + menuCount)) {
				// frameBuf gets exactly the element table's size, the span that loadFrameBuf
				// copies.
				int tableSize = ((data[8] & 0xff) | ((data[9] & 0xff) << 8)) - ((data[6] & 0xff) | ((data[7] & 0xff) << 8));
				frameBuf = new byte[tableSize];
				// vars is cleared before loadAssets, so values not found in a record start at 0.
				for (int i = 0; i < 256; i++) {
					vars[i] = 0;
				}
				loadAssets(screenId);
				// startState <= 0 starts at the state in header byte 16. A pendingState set by loadAssets
				// just above overrides it once.
				if (startState <= 0) {
					startState = data[16] & 0xff;
				}
				if (pendingState > 0) {
					startState = pendingState;
					pendingState = -1;
				}
				setScreen(startState);
				// On screen 1 outside edit mode, the lineup kept in GameEngine.dataBuffer is
				// copied into both lineup copies; this happens after the start state's entry
				// action has run.
				if (!editMode && screenId == 1) {
					for (int i = 0; i < 20; i++) {
						vars[210 + i] = GameEngine.dataBuffer[i];
						vars[10 + i] = vars[210 + i];
					}
				}
				redrawCountdown = 10;
				System.gc();
			}
		} catch (Exception bug) {
		}
	}

	/**
	 * releaseAssets runs before vars is dropped. With save false, nothing is saved.
	 */
	public static void unload(boolean save)
	{
		if (save) {
			try {
				releaseAssets(screenId);
			} catch (Exception ignorethis) {
			}
		}

		if (imageTables != null) {
			for (int i = 0; i < imageTables.length; i++) {
				if (imageTables[i] != null) {
					for (int j = 0; j < imageTables[i].length; j++) {
						imageTables[i][j] = null;
					}
				}
				imageTables[i] = null;
				if (frameData != null) {
					frameData[i] = null;
				}
			}
		}
		imageTables = null;
		frameData = null;
		frameStrides = null;
		data = null;
		textData = null;
		txtBuf = null;
		frameBuf = null;
		lineBuf = null;
		lineLengths = null;
		regs = null;
		vars = null;
		regFlags = null;
		scriptBuf = null;
		System.gc();
	}

	/**
	 * Runs once per frame: handles a cancel of the running request, starts a queued request once
	 * its delay runs out, then runs the state script with the key bits.
	 */
	public static void tick(int keys)
	{
		// The result is dropped; calling it every frame advances the generator, so later picks
		// from random depend on how long the menu ran.
		random.nextInt();

		// Text typed into a native field is copied back each frame while it changes.
		if (InputHandler.isTextDirty()) {
			refreshInputField(screenId, state);
		}

		// Cancel swaps in a fresh Animator tied to GameEngine.gameListener and shows error state
		// 36 with code 6; handler 58 there returns to the state kept in nextMode.
		if (busy && screenId == 1 && state == 48 && (keys & 0x20) != 0) {
			animator.cancel();
			animator = null;
			animator = new Animator(GameEngine.midlet, GameEngine.gameListener);
			busy = false;
			resultCode = 6;
			pendingReturn = nextMode;
			setScreen(36);
		}

		// opDelay counts down each tick and the operation starts once it drops below 0, so a delay
		// of 4 starts it on the fifth tick, after setScreen(48) has had frames to draw the wait
		// state.
		if (pendingOp != 0) {
			opDelay--;
			if (opDelay < 0) {
				nextMode = 2;
				// nextMode names the state that cancel and the error handlers return to for this
				// operation.
				switch (pendingOp) {
				case 1:
					animator.register(nameBytes, nameLen, codeBytes, codeLen, accountId);
					busy = true;
					nextMode = 40;
					System.currentTimeMillis();
					break;
				case 2:
					animator.login(nameBytes, nameLen, codeBytes, codeLen);
					busy = true;
					nextMode = 41;
					System.currentTimeMillis();
					break;
				case 3:
					animator.redeem(teamBytes, teamLen);
					busy = true;
					nextMode = 2;
					System.currentTimeMillis();
					break;
				case 4:
					animator.redeem(teamBytes, teamLen);
					busy = true;
					nextMode = 2;
					System.currentTimeMillis();
					break;
				case 5: {
					byte buf[] = buildPlayBuffer();
					animator.upload(buf);
					System.gc();
					busy = true;
					nextMode = 44;
					System.currentTimeMillis();
					break;
				}
				default:
					break;
				}
				pendingOp = 0;
			}
		}

		// Bit 0x10 also sets 0x40, so handlers that test 0x40 or 0x50 react to either key.
		if ((keys & 0x10) != 0) {
			keys |= 0x40;
		}

		if (pauseTicks == 0) {
			runScript(keys);
		}

		if (keys != 0) {
			redrawCountdown = 1;
		}
	}

	/**
	 * Redraws the current state while redrawCountdown is positive: the element tree, the optional
	 * footer element, then the two soft-key texts. Any exception drops the rest of the frame.
	 */
	public static void paint(Graphics g)
	{
		try {
			graphics = g;
			if (redrawCountdown > 0) {
				redrawCountdown--;
				if (stateOffset >= 0) {
					if (mirrored) {
						graphics.translate(40, 40);
					}
					// State record: six bytes (font, palette, left text, right text, footer
					// element, margin), the selection flag, then three length-prefixed blocks that
					// paint skips (bindings and both scroll tables), then the frame tree.
					drawPos = stateOffset;
					int fontType = nextByte();
					int palette = nextByte();
					int leftText = nextByte();
					int rightText = nextByte();
					int footer = nextByte();
					int margin = nextByte();
					nextByte();
					int skip = nextByte();
					drawPos += skip;
					skip = nextByte();
					drawPos += skip;
					skip = nextByte();
					drawPos += skip;

					loadFrameBuf();
					drawFrameNode(0, 0, 0, 0);

					// Footer element 255 means none; otherwise the element is drawn full width at
					// the bottom with its own height.
					if (footer != 255) {
						loadFrameBuf();
						int fr = frameBuf[(footer << 1) + 0] & 0xff | (frameBuf[(footer << 1) + 1] & 0xff) << 8;
						int h = heightOf(fr);
						drawElement(fr, true, 0, 320 - h, 240, h, 0);
					}

					if (mirrored) {
						graphics.translate(-40, -40);
					}
					// Soft-key texts use margin's low nibble as side inset and high nibble as
					// bottom inset: margin 0x25 puts them 5 pixels from the sides with their
					// bottom 2 pixels above the screen's. Anchors 36 and 40 add bottom alignment
					// to left and right.
					graphics.setClip(0, 0, 240, 320);
					int len = formatLine(txtBuf, 0, leftText, 0);
					drawOneLine(margin & 0xf, 320 - (margin >> 4), fontType, txtBuf, 0, len, palette, 255, 36);
					len = formatLine(txtBuf, 0, rightText, 0);
					drawOneLine(240 - (margin & 0xf), 320 - (margin >> 4), fontType, txtBuf, 0, len, palette, 255, 40);
				}
			}
		} catch (Exception ignoreit) {
		}
	}

	/**
	 * Reads a whole resource byte by byte; returns null when it cannot be opened or read.
	 */
	private static byte[] readResource(final String name)
	{
		byte res[] = null;
		try {
			InputStream is = GameEngine.midlet.getClass().getResourceAsStream(name);
			int c;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			c = is.read();
			while (c >= 0) {
				os.write(c);
				c = is.read();
			}
			res = os.toByteArray();

			is.close();
		} catch (Exception bug) {
		}
		return res;
	}

	/**
	 * Reads a zero-terminated string from data at drawPos and consumes the terminator. A
	 * leading zero gives an empty string.
	 */
	private static String readString(final StringBuffer buf)
	{
		buf.setLength(0);
		char ch;
		int idx = 0;
		while ((ch = (char) nextByte()) != (char) 0) {
			buf.insert(idx, ch);
			idx += 1;
		}

		return buf.toString();
	}

	/* Frame records are 4 or 6 bytes long; guess which from the size and the image bounds */
	private static int frameStride(final byte[] arr, final int w, final int h)
	{
		int fourCount, sixCount;
		fourCount = (arr.length / 4);
		sixCount = (arr.length / 6);
		// A length divisible by both is taken as 4-byte records only if every record has x and y
		// above 0 and fits the image: 24 bytes count as 4 if all six records fit, else as 6.
		if (fourCount * 4 == arr.length && sixCount * 6 == arr.length) {
			int fitsFour = 1;
			for (int i = 0; i < arr.length / 4; i++) {
				int x = arr[i * 4 + 0] & 0xff;
				int y = arr[i * 4 + 1] & 0xff;
				int w1 = arr[i * 4 + 2] & 0xff;
				int h1 = arr[i * 4 + 3] & 0xff;
				if (x <= 0 || y <= 0 || w1 + x > w || h1 + y > h) {
					fitsFour = 0;
					break;
				}
			}

			if (fitsFour == 0) {
				return 6;
			}
		} else if (fourCount * 4 != arr.length && sixCount * 6 == arr.length) {
			return 6;
		}

		return 4;
	}

	/* Read byte from data[] */
	private static int readByte()
	{
		// Two cursors read data: dataPos for state setup and scripts, drawPos for drawing and
		// loading. All multi-byte values in data are little-endian.
		int val = data[dataPos] & 0xff;
		dataPos += 1;
		return val;
	}

	/* Read short from data[] */
	private static int readShortValue()
	{
		int val = (data[dataPos + 0] & 0xff) | (data[dataPos + 1] & 0xff) << 8;
		dataPos += 2;
		return val;
	}

	/* Read int from data[] */
	private static int readInt()
	{
		int val = (data[dataPos + 0] & 0xff) | (data[dataPos + 1] & 0xff) << 8
			| (data[dataPos + 2] & 0xff) << 16 | (data[dataPos + 3] & 0xff) << 24;
		dataPos += 4;
		return val;
	}

	/* Get next byte from data[] */
	private static int nextByte()
	{
		int val = data[drawPos] & 0xff;
		drawPos += 1;

		return val;
	}

	/* Get next short from data[] */
	private static int nextShort()
	{
		int v = (data[drawPos + 0] & 0xff) | (data[drawPos + 1] & 0xff) << 8;
		drawPos += 2;

		return v;
	}

	/* Get next int from data[] */
	private static int nextInt()
	{
		int v = (data[drawPos + 0] & 0xff) | (data[drawPos + 1] & 0xff) << 8
			| (data[drawPos + 2] & 0xff) << 16 | (data[drawPos + 3] & 0xff) << 24;
		drawPos += 4;

		return v;
	}

	/* Wrapper for fillRect(x,y,w,h) */
	private static void fillRect(Graphics g, int x, int y, int w, int h)
	{
		// Mirrored rectangles turn a quarter: x 10, y 20, w 30, h 5 becomes a 5 x 30 rectangle at
		// (215, 10).
		if (mirrored) {
			g.fillRect(240 - y - h, x, h, w);
			return;
		}
		g.fillRect(x, y, w, h);
	}

	/* Wrapper for fillRect(x,y,w,h) */
	private static void fillRectAlt(Graphics g, int x, int y, int w, int h)
	{
		if (mirrored) {
			g.fillRect(240 - y - h, x, h, w);
			return;
		}
		g.fillRect(x, y, w, h);
	}

	/* Get image width */
	private static int imageWidth(final int idx)
	{
		return imageTables[idx][0].getWidth();
	}

	/* Get image height */
	private static int imageHeight(final int idx)
	{
		return imageTables[idx][0].getHeight();
	}

	/* Draw image by index of imageTables[] */
	private static void drawSprite(int x, int y, final int idx1, final int idx2, final int anchor)
	{
		// Mirrored drawing goes through GameUtils with the full image and ignores the anchor;
		// otherwise 0x10 adds top alignment.
		if (mirrored) {
			GameUtils.drawRotatedInClipSwapped(graphics, imageTables[idx1][idx2], x, y, imageTables[idx1][idx2].getWidth(), imageTables[idx1][idx2].getHeight(), 0, 0, 0, true);
			return;
		}
		graphics.drawImage(imageTables[idx1][idx2], x, y, 0x10 | anchor);
	}

	/**
	 * Frame records start with width and height; bytes 2-3 are the source position and, in 6-byte
	 * records, bytes 4-5 are signed draw offsets.
	 */
	private static int frameWidth(final int idx, final int n)
	{
		return frameData[idx][frameStrides[idx] * n + 0] & 0xff;
	}

	private static int frameHeight(final int idx, final int n)
	{
		return frameData[idx][frameStrides[idx] * n + 1] & 0xff;
	}

	/* Draw part of image by index of imageTables[] */
	private static void drawRegion(int x, int y, final int ind1, final int ind2, final int imageIdx, final int anchor)
	{
		byte arr[] = frameData[ind1];
		int n = frameStrides[ind1] * ind2;
		// Anchor 1 centres horizontally by moving left by half the frame width.
		if (anchor == 1) { /* (TOP | HCENTER) */
			x -= (arr[n + 0] & 0xff) / 2;
		}

		// With 6-byte records the offsets move both the clip and the position, so the frame lands
		// offset while the clip keeps its size.
		if (frameStrides[ind1] == 6) {
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();

			graphics.setClip(clipX - arr[n + 4], clipY - arr[n + 5], clipWidth, clipHeight);
			x -= arr[n + 4];
			y -= arr[n + 5];
		}

		if (mirrored) {
			GameUtils.drawRotatedInClipSwapped(graphics, imageTables[ind1][imageIdx], x, y,
					arr[n + 2] & 0xff, arr[n + 3] & 0xff,
					arr[n + 0] & 0xff, arr[n + 1] & 0xff, 0, true);
			return;
		}
		graphics.drawRegion(imageTables[ind1][imageIdx],
				arr[n + 2] & 0xff,
				arr[n + 3] & 0xff,
				arr[n + 0] & 0xff,
				arr[n + 1] & 0xff,
				0, x, y, 0);
	}

	/* Number of entries in text n */
	private static int textEntryCount(final int n)
	{
		int textPos = (textData[textTableOffset + n * 2 + 0] & 0xff) | (textData[textTableOffset + n * 2 + 1] & 0xff) << 8;
		return textData[textPos] & 0xff;
	}

	/* Copy entry of text index into buf, expanding {..} references; returns length */
	public static int formatLine(char buf[], int bufpos, int index, int entry)
	{
		byte[] textBytes;
		int pos;
		// Indexes 254 and 255 read the dynamic texts scriptBuf[1] and scriptBuf[0] from their
		// start; lower indexes find their text through the LE16 table.
		if (index >= 254) {
			textBytes = scriptBuf[1 - (index - 254)];
			pos = 0;
		} else {
			textBytes = textData;
			pos = (textData[textTableOffset + index * 2 + 0] & 0xff) | ((textData[textTableOffset + index * 2 + 1] & 0xff) << 8);
		}
		int textLen = 0;
		int n = textBytes[pos] & 0xff;
		pos++;
		int i = 0;
		// Each entry is an LE16 length and its bytes; entries before entry are skipped, and an
		// entry past the count gives length 0 and leaves buf unchanged.
		while (i < n) {
			int l = textBytes[pos + 0] & 0xff | (textBytes[pos + 1] & 0xff) << 8;
			pos += 2;
			if (i != entry) {
				pos += l;
				i++;
				continue;
			}
			int j = 0;
			while (j < l) {
				// A '{' (123) is followed by a type byte and a reference byte, all counted in the
				// entry length: type 1 inserts regs[ref - 1] as a number of up to four digits,
				// other types insert entry ref - 1 of scriptBuf[0]. The bytes 123, 1, 3 thus
				// insert regs[2].
				if (textBytes[pos] == 123) {
					int ref = textBytes[pos + 2] - 1 & 0xff;
					int k;
					if (textBytes[pos + 1] == 1) {
						k = formatNumber(regs[ref], 4, 0);
						for (int t = 0; t < k; t++) {
							buf[bufpos++] = lineBuf[t];
						}
					} else {
						k = formatLine(buf, bufpos, 255, ref);
						bufpos += k;
					}
					textLen += k;
					pos += 2;
					j += 2;
				} else {
					buf[bufpos++] = (char) (textBytes[pos] & 0xff);
					textLen++;
				}
				j++;
				pos++;
			}
			// A terminating 0 follows the text but is not counted in the returned length.
			buf[bufpos] = '\0';
			break;
		}

		return textLen;
	}

	/* Width in pixels of length characters of buf */
	public static int measureLine(final int type, final char buf[], int bufpos, int length)
	{
		// Font table entries are 6 bytes per type: 0 image, 1 glyph height, 2 line height, 3
		// signed gap, 4 signed extra line spacing, 5 palette flag (255 uses palette 0).
		byte gap = data[fontTableOffset + type * 6 + 3];
		byte[] frame = frameData[data[fontTableOffset + type * 6 + 0] & 0xff];
		int w = 0;
		int pos = bufpos;

		for (; length > 0; length--) {
			int ch = buf[pos] & 0xff;

			// Codes 73 and 107 swap for language 4, the same swap the drawing code does, so
			// measured widths match.
			if (language == 4) {
				if (ch == 73) {
					ch = 107;
				} else if (ch == 107) {
					ch = 73;
				}
			}

			// A trailing space or 0 as last character adds no width.
			if (length == 1 && (ch == 32 || ch == 0)) {
				break;
			}

			// Codes 192-252 use the base code from accentTable at index ((ch - 192) & 31) * 2. So 200
			// reads accentTable[16], and 232 reads the same pair.
			if (ch >= 192 && ch <= 252) {
				ch = accentTable[((ch - 192 & 0x1f) << 1) + 0] & 0xff;
			}
			// Each glyph adds its frame width plus gap; codes without a frame use the width of the
			// frame mapped to code 101.
			if ((frame[ch] & 0xff) != 255) {
				w += frame[(frame[ch] & 0xff) * 6 + 256 + 0] + gap;
			} else {
				w += frame[frame[101] * 6 + 256 + 0] + gap;
			}
			pos++;
		}

		return w;
	}

	/**
	 * Entry point for other classes: sets graphics and draws one line with the sprite-font letters
	 * enabled.
	 */
	public static void drawText(Graphics g, int x, int y, int type, char buf[], int bufpos, int length, int pt, int c, int anchor)
	{
		graphics = g;
		skipSpecial = false;
		drawOneLine(x, y, type, buf, bufpos, length, pt, c, anchor);
		skipSpecial = false;
	}

	/* Vertical text, only drawn in mirrored mode */
	public static void drawTextLine(int x, int y, final int type, final char[] buf, int bufpos, int length, final int pt, final int c)
	{
		if (!mirrored) {
			return;
		}

		byte gap = data[fontTableOffset + type * 6 + 3];
		int palette;
		if ((data[fontTableOffset + type * 6 + 5] & 0xff) != 255) {
			palette = pt;
		} else {
			palette = 0;
		}

		int fontType = type;
		if (screenId == 3 && fontType == 1) {
			fontType = 2;
		}

		int fontGroup = palette;
		if (fontType == 2) {
			fontGroup = 0;
		}

		Image image = (Image) ((Object[]) fontSprites[fontType][fontGroup])[0];
		byte[][][] glyphParts = (byte[][][]) ((Object[]) fontSprites[fontType][fontGroup])[1];
		short[][] format = (short[][]) ((Object[]) fontSprites[fontType][fontGroup])[2];
		byte[] fontInfo = (byte[]) ((Object[]) fontSprites[fontType][fontGroup])[3];
		int format_len = format.length;
		byte baseline = fontInfo[3];
		Image glyphImage = imageTables[data[fontTableOffset + type * 6 + 0] & 0xff][palette];
		byte[] fnt;
		if ((fnt = frameData[data[fontTableOffset + type * 6 + 0] & 0xff]) != null) {
			int length_table = fnt.length;
			int pos = bufpos;
			// Works like drawOneLine but the pen moves down: y advances by each glyph's width plus
			// gap.
			for (; length > 0; length--) {
				byte accent = 0;
				int ch = buf[pos] & 0xff;

				if (language == 4) {
					if (ch == 73) {
						ch = 107;
					} else if (ch == 107) {
						ch = 73;
					}
				}

				if (!skipSpecial && (ch >= 97 && ch <= 118 || ch == 120)) {
					int glyph = findGlyph(ch, format, format_len);
					int partCount = glyphParts[glyph].length;
					byte advance = (byte) format[glyph][1];
					for (int s = 0; s < partCount; s++) {
						int x0 = glyphParts[glyph][s][0] & 0xff;
						int y0 = glyphParts[glyph][s][1] & 0xff;
						byte offsetX = glyphParts[glyph][s][2];
						byte offsetY = glyphParts[glyph][s][3];
						byte partWidth = glyphParts[glyph][s][4];
						byte partHeight = glyphParts[glyph][s][5];
						if (mirrored) {
							int left = x;
							int dy = y - offsetY + baseline - partHeight - partHeight + partWidth;
							int dx = left + offsetX + partHeight + offsetY;
							graphics.setClip(0, 0, 240, 320);
							GameUtils.drawRotatedInClip(graphics, image, x0, y0, partWidth, partHeight, 5, dx, dy);
							graphics.setClip(0, 0, 240, 320);
						}
					}
					y += advance;
				} else if (ch == 21) {
					graphics.setColor(16777215);
					graphics.setClip(x, y + 1, 4, 1);
					graphics.fillRect(x, y + 1, 4, 1);
					x += 4;
				} else {
					if (ch >= 192 && ch <= 252) {
						int k = (ch - 192 & 0x1f) << 1;
						accent = accentTable[k + 1];
						ch = accentTable[k + 0] & 0xff;
					}
					if ((fnt[ch] & 0xff) != 255) {
						int glyphFrame = (fnt[ch] & 0xff) * 6 + 256;
						GameUtils.drawSpriteFrame(graphics, glyphImage, fnt, glyphFrame, 6, x, y);
						System.out.println("(data[chr]&255) : " + (fnt[ch] & 0xff));
						System.out.println("x : " + x);
						System.out.println("y : " + y);
						if (accent > 0) {
							GameUtils.drawSpriteFrame(graphics, glyphImage, fnt, length_table - accent, 6, x, y);
						}
						if (length > 1 && buf[pos + 1] == '\u0014') {
							graphics.setClip(x - fnt[glyphFrame + 4], y, fnt[glyphFrame + 0], 2);
							graphics.setColor(16777215);
							graphics.fillRect(x - fnt[glyphFrame + 4], y + 1, fnt[glyphFrame + 0], 1);
						}
						y += fnt[glyphFrame + 0] + gap;
					} else {
						y += fnt[(fnt[101] & 0xff) * 6 + 256 + 0] + gap;
					}
				}
				pos++;
			}
		}
	}

	/**
	 * Searches the sorted char table within i..j; a miss returns the fallback last entry. An alias
	 * found at k searches again for its target below or above k, so an alias leads to the glyph it
	 * points to.
	 */
	private static int binarySearchIndex(final int index, final int i, final int j, final int format_len, final short[][] format)
	{
		if (i > j) {
			return format_len - 1;
		}

		int k = (i + j) >> 1;

		if (index == format[k][0]) {
			if (format[k].length == 2) {
				short k2 = format[k][1];
				if (k2 < index) {
					return binarySearchIndex(k2, 0, k - 1, format_len, format);
				}
				return binarySearchIndex(k2, k + 1, format_len - 2, format_len, format);
			}
			return k;
		}
		if (index < format[k][0]) {
			return binarySearchIndex(index, i, k - 1, format_len, format);
		}
		return binarySearchIndex(index, k + 1, j, format_len, format);
	}

	/**
	 * The range ends at format_len - 2, so the fallback entry is never matched by code.
	 */
	private static int findGlyph(int index, short[][] format, int format_len)
	{
		return binarySearchIndex(index, 0, format_len - 2, format_len, format);
	}

	/**
	 * Draws length characters from buf. Codes 97-118 and 120 come from the parsed sprite font
	 * unless skipSpecial is set; the others come from the screen font's frames, with accents from
	 * accentTable drawn centred over the base letter.
	 */
	private static void drawOneLine(int x, int y, int type, char buf[], int bufpos, int length, int pt, int c, int anchor)
	{
		int lineHeight = data[fontTableOffset + type * 6 + 2] & 0xff;
		byte gap = data[fontTableOffset + type * 6 + 3];
		int palette;
		if ((data[fontTableOffset + type * 6 + 5] & 0xff) != 255) {
			palette = pt;
		} else {
			palette = 0;
		}

		// On screen 3 font 1 is replaced by font 2, and font 2 has only palette group 0.
		int fontType = type;
		if (screenId == 3 && fontType == 1) {
			fontType = 2;
		}

		int fontGroup = palette;
		if (fontType == 2) {
			fontGroup = 0;
		}

		Image image = (Image) ((Object[]) fontSprites[fontType][fontGroup])[0];
		byte[][][] glyphParts = (byte[][][]) ((Object[]) fontSprites[fontType][fontGroup])[1];
		short[][] format = (short[][]) ((Object[]) fontSprites[fontType][fontGroup])[2];
		byte[] fontInfo = (byte[]) ((Object[]) fontSprites[fontType][fontGroup])[3];
		int length_format = format.length;
		byte baseline = fontInfo[3];
		Image glyphImage = imageTables[data[fontTableOffset + type * 6 + 0] & 0xff][palette];
		byte fnt[];
		if ((fnt = frameData[data[fontTableOffset + type * 6 + 0] & 0xff]) != null) {
			// Anchor 8 right-aligns and 1 centres by the measured width; 0x20 moves the text up
			// one line height, so y becomes its bottom.
			if ((anchor & 9) != 0) {
				int width = measureLine(type, buf, bufpos, length);
				if ((anchor & 8) != 0) {
					x -= width;
				} else {
					x -= width >> 1;
				}
			}

			if ((anchor & 0x20) != 0) {
				y -= lineHeight;
			}

			int length_table = fnt.length;
			// base is the line the screen-font frames are drawn at, one line height below the top.
			int base = y + lineHeight;
			int pos = bufpos;
			for (; length > 0; length--) {
				byte accent = 0;
				int ch = buf[pos] & 0xff;

				if (language == 4) {
					if (ch == 73) {
						ch = 107;
					} else if (ch == 107) {
						ch = 73;
					}
				}

				if (!skipSpecial && (ch >= 97 && ch <= 118 || ch == 120)) {
					int glyph = findGlyph(ch, format, length_format);
					int partCount = glyphParts[glyph].length;
					byte advance = (byte) format[glyph][1];
					int lift;
					// Sprite-font parts are raised by a fixed amount per font type, -18, -13 or
					// -14, to line them up with the screen-font glyphs.
					if (fontType == 0) {
						lift = -18;
					} else if (fontType == 1) {
						lift = -13;
					} else {
						lift = -14;
					}
					int top = base + lift;
					for (int s = 0; s < partCount; s++) {
						int x0 = glyphParts[glyph][s][0] & 0xff;
						int y0 = glyphParts[glyph][s][1] & 0xff;
						byte offsetX = glyphParts[glyph][s][2];
						byte offsetY = glyphParts[glyph][s][3];
						byte partWidth = glyphParts[glyph][s][4];
						byte partHeight = glyphParts[glyph][s][5];
						if (mirrored) {
							GameUtils.drawRotatedInClip(graphics, image, x0, y0, partWidth, partHeight, 5, 240 - (top - offsetY + baseline - partHeight), x + offsetX);
							graphics.setClip(0, 0, 240, 320);
						} else {
							// Each part is clipped to its box and the whole image drawn shifted by
							// the source position, so only that part shows.
							graphics.setClip(x + offsetX, top - offsetY + baseline - partHeight, partWidth, partHeight);
							graphics.drawImage(image, x + offsetX - x0, top - offsetY + baseline - partHeight - y0, 0);
							graphics.setClip(0, 0, 240, 320);
						}
					}
					base = top - lift;
					x += advance;
				} else if (ch == 21) {
					graphics.setColor(16777215);
					graphics.setClip(x, base + 1, 4, 1);
					graphics.fillRect(x, base + 1, 4, 1);
					x += 4;
				} else {
					if (ch >= 192 && ch <= 252) {
						int k = (ch - 192 & 0x1f) << 1;
						accent = accentTable[k + 1];
						ch = accentTable[k + 0] & 0xff;
					}
					if ((fnt[ch] & 0xff) != 255) {
						int glyphFrame = (fnt[ch] & 0xff) * 6 + 256;
						int dx;
						int dy;
						if (mirrored) {
							dx = 240 - base;
							dy = x;
						} else {
							dx = x;
							dy = base;
						}
						GameUtils.drawSpriteFrame(graphics, glyphImage, fnt, glyphFrame, 6, dx, dy);
						if (accent > 0) {
							// Accent frames are counted back from the end of the frame data by the
							// accentTable value, and the accent is centred by half the width
							// difference.
							int accentFrame = length_table - accent;
							int ax;
							int ay;
							if (mirrored) {
								ax = 240 - base;
								ay = x + (fnt[glyphFrame + 0] - fnt[accentFrame + 0]) / 2;
							} else {
								ax = x + (fnt[glyphFrame + 0] - fnt[accentFrame + 0]) / 2;
								ay = base;
							}
							GameUtils.drawSpriteFrame(graphics, glyphImage, fnt, accentFrame, 6, ax, ay);
						}
						// A following code 20 underlines this glyph across its frame width.
						if (length > 1 && buf[pos + 1] == '\u0014') {
							graphics.setClip(x - fnt[glyphFrame + 4], base, fnt[glyphFrame + 0], 2);
							graphics.setColor(16777215);
							graphics.fillRect(x - fnt[glyphFrame + 4], base + 1, fnt[glyphFrame + 0], 1);
						}
						x += fnt[glyphFrame + 0] + gap;
					} else {
						x += fnt[(fnt[101] & 0xff) * 6 + 256 + 0] + gap;
					}
				}
				pos++;
			}
		}
	}

	/**
	 * Splits buf into lines no wider than maxline pixels. Lengths go to lineLengths (200 lines), the
	 * current line's characters to lineBuf (128), and bit 0x10000 marks a line ended by '\\'.
	 * Returns lineCount * height and sets linesPerPage = maxlen / height; height 12 with maxlen 50
	 * gives 4.
	 */
	public static int wrapText(final int type, final char buf[], int bufpos, int length, final int maxline, final int maxlen)
	{
		int i;
		int start = 0;
		int lastSpacePos = -1;
		int lineNum = 0;
		char ch;
		// Line height is the glyph height plus the signed extra spacing.
		int height = (data[fontTableOffset + type * 6 + 1] & 0xff) + data[fontTableOffset + type * 6 + 4];

		linesPerPage = maxlen / height;
		boolean lineEnd = false;
		for (i = 0; i < length; i++) {
			ch = (char) (buf[bufpos + i] & 0xff);
			// At each space, backslash or last character, the text collected since start is
			// measured: while it fits the position is remembered as a break, and once it is too
			// wide the line ends at the last break.
			if (i == length - 1 || ch == ' ' || ch == '\\') {
				int w = measureLine(type, lineBuf, 0, i - start);
				if (i == length - 1) {
					if (w >= maxline) {
						lineEnd = true;
					}
				} else if (w < maxline) {
					lastSpacePos = i;
				} else {
					lineEnd = true;
				}
			}

			if (ch == '\\') {
				lineEnd = true;
			}

			lineBuf[i - start] = ch;

			if (lineEnd) {
				// With no break found the line is cut by stepping i back until the characters up
				// to i fit, so a long word is split.
				if (lastSpacePos == -1) {
					while (measureLine(type, lineBuf, 0, (i - start) + 1) >= maxline) {
						i--;
					}
					lastSpacePos = i;
					ch = (char) (buf[bufpos + i] & 0xff);
				}
				lineLengths[lineNum] = (lastSpacePos - start) + 1;
				if (ch == '\\') {
					lineLengths[lineNum] |= 0x10000;
				}
				// The loop resumes just after the break, because i++ follows i = lastSpacePos.
				start = lastSpacePos + 1;
				i = lastSpacePos;
				lineNum += 1;
				lastSpacePos = -1;
				lineEnd = false;
			}
		}

		// Characters after the last break form the final line.
		if ((length - start) > 0) {
			lineLengths[lineNum] = (length - start);
			lineNum += 1;
		}

		lineCount = lineNum;

		return lineNum * height;
	}

	public static int textHeight(final int type)
	{
		return (data[fontTableOffset + type * 6 + 1] & 0xff) + data[fontTableOffset + type * 6 + 4];
	}

	/**
	 * Draws the page of linesPerPage lines starting at line first, stepping bufpos over every line
	 * so hidden lines are skipped in buf. When more lines follow the page, " ..." is drawn after
	 * the last visible one.
	 */
	public static void drawWrappedText(final int first, final int x, int y, final int type, final char buf[], int bufpos, final int pt, final int c, final int anchor)
	{
		final char[] ellipsis = { ' ', '.', '.', '.' };

		int height = (data[fontTableOffset + type * 6 + 1] & 0xff) + data[fontTableOffset + type * 6 + 4];

		for (int i = 0; i < lineCount; i++) {
			int len = lineLengths[i];
			// A line ended by a backslash is drawn one character shorter, hiding the backslash,
			// while bufpos still skips its full length.
			if ((len & 0x10000) != 0) {
				len = (len & 0xffff) - 1;
			}

			if (i >= first && i < first + linesPerPage) {
				drawOneLine(x, y, type, buf, bufpos, len, pt, c, anchor);

				if (i == first + linesPerPage - 1 && i < lineCount - 1) {
					int dx;
					// With a centred anchor x is the centre, so the ellipsis goes half the line
					// width to the right.
					if ((anchor & 1) != 0) {
						dx = x + measureLine(type, buf, bufpos, len) / 2;
					} else {
						dx = x + measureLine(type, buf, bufpos, len);
					}
					drawOneLine(dx, y, type, ellipsis, 0, 4, pt, c, 20);
				}

				y += height;
			}
			bufpos += lineLengths[i] & 0xffff;
		}
	}

	/* Convert integer value to string in lineBuf
	 * x - integer value
	 */
	private static int formatNumber(int x, final int length, int flags)
	{
		int i = 0;
		if (x < 0) {
			lineBuf[0] = '-';
			x = -x;
			i = 1;
		}

		int divisor = 1;
		for (int n = length - 1; n > 0; n--) {
			divisor *= 10;
		}

		for (int n = length; n > 0; n--) {
			int t = x / divisor % 10;
			if (n == 1 || flags != 0 || t != 0) {
				lineBuf[i] = (char) (t + 48);
				flags = 1;
				i++;
			}
			divisor /= 10;
		}

		return i;
	}

	/* Draw a table of cols x rows elements stretching the middle column and row */
	private static void drawTable(int offs, final int left, final int top, final int w, final int h, final int cols, final int rows)
	{
		int[] lw = { 0, 0, 0 };
		int[] lh = { 0, 0, 0 };
		// The children follow the table's type byte row by row; widths come from the first row and
		// heights from the first column.
		offs++;
		int first = offs;
		for (int j = 0; j < rows; j++) {
			for (int i = 0; i < cols; i++) {
				if (j == 0) {
					lw[i] = widthOf(offs);
				}
				if (i == 0) {
					lh[j] = heightOf(offs);
				}
				offs += skipSize(offs);
			}
		}

		int elt = first;
		int y = top;
		for (int j = 0; j < rows; j++) {
			int repY = 1;
			if (j == 1) {
				// The middle row repeats to fill h: with h 100 and heights 10, 20, 10 it repeats
				// (100 - 20) / 20 + 1 = 5 times, the last copy reaching into the bottom row, which
				// is drawn afterwards at top + h - lh[2].
				repY = (h - (lh[0] + lh[2])) / lh[1] + 1;
			}
			int rowStart = elt;
			for (; repY > 0; repY--) {
				int x = left;
				elt = rowStart;
				for (int i = 0; i < cols; i++) {
					int repX = 1;
					if (i == 1) {
						// The middle column repeats the same way, and the right column is pinned
						// to the right edge.
						repX = (w - (lw[0] + lw[2])) / lw[1] + 1;
					}
					for (; repX > 0; repX--) {
						drawElement(elt, false, x, y, lw[i], lh[j], 0);
						x += lw[i];
					}
					if (i == 1) {
						x = left + w - lw[2];
					}
					elt += skipSize(elt);
				}
				y += lh[j];
			}
			if (j == 1) {
				y = top + h - lh[2];
			}
		}
	}

	/**
	 * Natural width of an element: frame or image size, table widths summed over the first row
	 * (types 4 and 10) or taken from the first child (type 11), an image times its repeat count,
	 * and the stored width for boxes and texts.
	 */
	private static int widthOf(int elt)
	{
		int v = 0;
		switch (frameBuf[elt] & 0xff) {
		case 1:
			v = frameWidth(frameBuf[elt + 2] & 0xff, frameBuf[elt + 3] & 0xff);
			break;
		case 3:
			v = imageWidth(frameBuf[elt + 2] & 0xff);
			break;
		case 4:
		case 10:
			elt++;
			for (int i = 0; i < 3; i++) {
				v += widthOf(elt);
				elt += skipSize(elt);
			}
			break;
		case 5:
			v = frameBuf[elt + 2] & 0xff;
			break;
		case 6:
			v = imageWidth(frameBuf[elt + 2] & 0xff) * (frameBuf[elt + 3] & 0xff);
			break;
		case 7:
		case 8:
		case 12:
			v = frameBuf[elt + 2] & 0xff;
			break;
		case 11:
			elt++;
			v = 0 + widthOf(elt);
			break;
		default:
			break;
		}
		return v;
	}

	/**
	 * Natural height, the counterpart of widthOf: type 4 sums its first column, stepping over
	 * three children per row, type 10 takes its first child and type 11 sums its three children.
	 */
	private static int heightOf(int elt)
	{
		int v = 0;
		switch (frameBuf[elt] & 0xff) {
		case 1:
			v = frameHeight(frameBuf[elt + 2] & 0xff, frameBuf[elt + 3] & 0xff);
			break;
		case 3:
			v = imageHeight(frameBuf[elt + 2] & 0xff);
			break;
		case 4:
			elt++;
			for (int i = 0; i < 3; i++) {
				v += heightOf(elt);
				for (int j = 0; j < 3; j++) {
					elt += skipSize(elt);
				}
			}
			break;
		case 5:
			v = frameBuf[elt + 3] & 0xff;
			break;
		case 6:
			v = imageHeight(frameBuf[elt + 2] & 0xff);
			break;
		case 7:
		case 8:
		case 12:
			v = frameBuf[elt + 3] & 0xff;
			break;
		case 10:
			elt++;
			v = 0 + heightOf(elt);
			break;
		case 11:
			elt++;
			for (int i = 0; i < 3; i++) {
				v += heightOf(elt);
				elt += skipSize(elt);
			}
			break;
		default:
			break;
		}
		return v;
	}

	/**
	 * Draws element record elt of frameBuf in the given box, clipped to it. Byte 0 is the type and
	 * byte 1 a visible flag; for most types 0 skips drawing. align 1 anchors right and 2 centres.
	 */
	private static void drawElement(int elt, boolean stretch, int x, int y, int w, int h, int align)
	{
		if (mirrored) {
			graphics.setClip(240 - y - h, x, h, w);
		} else {
			graphics.setClip(x, y, w, h);
		}
		int anchor;
		if (align == 1) {
			x += w;
			anchor = 8; // TOP | RIGHT
		} else if (align == 2) {
			x += w / 2;
			anchor = 1; // TOP | HCENTER
		} else {
			anchor = 4; // TOP | LEFT
		}

		switch (frameBuf[elt] & 0xff) {
		case 1:
			if (frameBuf[elt + 1] != 0) {
				drawRegion(x, y, frameBuf[elt + 2] & 0xff, frameBuf[elt + 3] & 0xff, frameBuf[elt + 4] & 0xff, anchor);
				return;
			}
			break;

		case 3:
			if (frameBuf[elt + 1] != 0) {
				drawSprite(x, y, frameBuf[elt + 2] & 0xff, frameBuf[elt + 3] & 0xff, anchor);
				return;
			}
			break;

		case 4:
			drawTable(elt, x, y, w, h, 3, 3);
			return;

		case 5:
			if (frameBuf[elt + 1] != 0) {
				// Boxes drawn without stretch use their stored size from bytes 2-3.
				if (!stretch) {
					w = frameBuf[elt + 2] & 0xff;
					h = frameBuf[elt + 3] & 0xff;
				}
				graphics.setClip(0, 0, 240, 320);
				// A negative byte 13 adds a shadow one pixel down and right in colour bytes 10-12;
				// bytes 4-6 fill the box and 7-9 fill it again one pixel smaller.
				if (frameBuf[elt + 13] < 0) {
					graphics.setColor(frameBuf[elt + 10] & 0xff, frameBuf[elt + 11] & 0xff, frameBuf[elt + 12] & 0xff);
					fillRect(graphics, x + 1, y + 1, w, h);
				}
				graphics.setColor(frameBuf[elt + 4] & 0xff, frameBuf[elt + 5] & 0xff, frameBuf[elt + 6] & 0xff);
				fillRect(graphics, x, y, w, h);
				graphics.setColor(frameBuf[elt + 7] & 0xff, frameBuf[elt + 8] & 0xff, frameBuf[elt + 9] & 0xff);
				fillRectAlt(graphics, x, y, w - 1, h - 1);
				return;
			}
			break;

		case 6:
			if (frameBuf[elt + 1] != 0) {
				// Progress bar: value / maximum
				if ((frameBuf[elt + 5] & 0xff) < frameBuf[elt + 4]) {
					// Byte 4 is the maximum and byte 5 the value: maximum 10, value 4 and w 60
					// draw 24 pixels of the repeated image.
					w = frameBuf[elt + 5] * w / frameBuf[elt + 4];
				}
				graphics.setClip(x, y, w, h);
				// Byte 3 copies of image byte 2, in palette byte 6, are laid side by side under
				// the clip.
				for (int n = frameBuf[elt + 3] & 0xff; n > 0; n--) {
					drawSprite(x, y, frameBuf[elt + 2] & 0xff, frameBuf[elt + 6] & 0xff, anchor);
					x += imageWidth(frameBuf[elt + 2] & 0xff);
				}
			}
			break;

		case 7:
			if (frameBuf[elt + 1] != 0) {
				// Byte 4 is the text index, 5 the entry, 6 the font and 7 the palette.
				int len = formatLine(txtBuf, 0, frameBuf[elt + 4] & 0xff, frameBuf[elt + 5] & 0xff);
				drawOneLine(x, y, frameBuf[elt + 6] & 0xff, txtBuf, 0, len, frameBuf[elt + 7] & 0xff, 255, 0x10 | anchor);
				return;
			}
			break;

		case 8:
			if (frameBuf[elt + 1] != 0) {
				int len = formatLine(txtBuf, 0, frameBuf[elt + 4] & 0xff, frameBuf[elt + 5] & 0xff);
				// Wrapping fills lineLengths and linesPerPage for this element, and the page shown
				// starts at scrollOffset.
				int textH = wrapText(frameBuf[elt + 6] & 0xff, txtBuf, 0, len, w, h);
				// With byte 8 zero a background is filled behind the text and shorter text is
				// centred vertically; the colour 0xFFFFFE skips the fill.
				if (frameBuf[elt + 8] == 0) {
					if (textH < h) {
						y += (h - textH) / 2;
						h = textH;
					}
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(frameBuf[elt + 9] & 0xff, frameBuf[elt + 10] & 0xff, frameBuf[elt + 11] & 0xff);
					int cc = (frameBuf[elt + 9] & 0xff) << 16;
					cc |= (frameBuf[elt + 10] & 0xff) << 8;
					cc |= (frameBuf[elt + 11] & 0xff);
					if (cc != 16777214) {
						fillRect(graphics, x - 1, y, w + 4, h);
					}
				}
				int cx = x + w / 2;
				drawWrappedText(scrollOffset, cx, y, frameBuf[elt + 6] & 0xff, txtBuf, 0, frameBuf[elt + 7] & 0xff, 255, 17);
				return;
			}
			break;

		case 10:
			drawTable(elt, x, y, w, h, 3, 1);
			return;

		case 11:
			drawTable(elt, x, y, w, h, 1, 3);
			return;

		case 12:
			if (frameBuf[elt + 1] != 0) {
				// Byte 6 is a signed value, byte 2 the digit count and byte 3 the leading-zero
				// flag.
				int n = formatNumber(frameBuf[elt + 6] << 24 >> 24, frameBuf[elt + 2], frameBuf[elt + 3]);
				drawOneLine(x, y, frameBuf[elt + 4] & 0xff, lineBuf, 0, n, frameBuf[elt + 5] & 0xff, 255, 0x10 | anchor);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Record length used to step to the next sibling. Type 12 and unknown types give 0. A table's
	 * children follow its type byte one after another.
	 */
	private static int skipSize(int elt)
	{
		int v = 0;

		switch (frameBuf[elt] & 0xff) {
		case 1:
			v = 5;
			break;
		case 3:
			v = 4;
			break;
		case 4:
			elt++;
			v++;
			// v starts at 1 for the type byte, and each child is measured at the position after
			// those already counted.
			for (int i = 0; i < 9; i++) {
				v += skipSize(elt + v - 1);
			}
			break;
		case 5:
			v = 15;
			break;
		case 6:
			v = 7;
			break;
		case 7:
			v = 9;
			break;
		case 8:
			v = 13;
			break;
		case 10:
		case 11:
			elt++;
			v++;
			for (int i = 0; i < 3; i++) {
				v += skipSize(elt + v - 1);
			}
			break;
		default:
			break;
		}

		return v;
	}

	/**
	 * Copies the pristine element table over frameBuf, discarding any patches; drawFrameNode
	 * restores it around each template instance so one instance's patches never reach another.
	 */
	private static void loadFrameBuf()
	{
		int len = fontTableOffset - elementTableOffset;
		System.arraycopy(data, elementTableOffset, frameBuf, 0, len);
	}

	/* Patch bytes of the element table from the script, registers or scroll state */
	private static void applyPatches(boolean apply)
	{
		int fc = nextByte();
		for (int i = 0; i < fc; i++) {
			int elementNum = nextByte();
			// Each patch names an element and a byte offset counted from the element's byte 1; the
			// element's position comes from the LE16 index at the start of the table.
			int j = nextByte() + 1 + ((frameBuf[(elementNum << 1) + 0] & 0xff) | (frameBuf[(elementNum << 1) + 1] & 0xff) << 8);
			int mode = nextByte();
			int k = 0;
			// Mode: the low three bits give the byte count; 0x80 takes the bytes from register k,
			// high byte first; 0x40 writes 1 when the vertical list or the wrapped text has more
			// than fits; otherwise literal bytes follow.
			if ((mode & 0xc0) != 0) {
				k = nextByte();
			}
			int t = 0;
			while (t < (mode & 7)) {
				int value;
				if ((mode & 0x40) != 0) {
					value = 0;
					if (scrollTables[7] > 0 || lineCount > linesPerPage) {
						value = 1;
					}
				} else if ((mode & 0x80) != 0) {
					// With mode 0x82 and regs[k] 0x0134 this writes 0x01 and then 0x34.
					value = regs[k] >> ((mode & 7) - 1 - t) * 8 & 0xff;
				} else {
					value = nextByte();
				}

				// With apply false the bytes are still read, keeping drawPos on the next record.
				if (apply) {
					frameBuf[j] = (byte) value;
				}
				t++;
				j++;
			}
		}
	}

	/**
	 * Draws one node of the frame tree at drawPos, then its children. Returns the running
	 * count of selectable template instances, which is compared with selectedIndex to find the
	 * selected one.
	 */
	private static int drawFrameNode(int index, int mode, int dx, int dy)
	{
		int[] fr = frameBox;
		// Node record: a flag byte, then LE16 x, y, w, h relative to the parent.
		int flags = nextByte();
		for (int i = 0; i < 4; i++) {
			fr[i] = nextShort();
		}

		// Mode bit 1 marks children of a scrolled list. They shift by the list offsets and are
		// hidden (mode 2) outside 0..scrollTables[8]; hidden nodes are still parsed, so the cursor stays
		// aligned.
		if ((mode & 1) != 0) {
			mode = 0;
			fr[0] -= scrollTables[1];
			fr[1] -= scrollTables[6];
			if (fr[1] < 0 || fr[1] >= scrollTables[8]) {
				mode = 2;
			}
		}

		fr[0] += dx;
		fr[1] += dy;

		int x = fr[0];
		int y = fr[1];
		int elementNum;
		int children;
		int placement;
		// Flags & 3 below 2 is a container: a child count, then an element (flag 0x80) and an
		// element used when selected (0x40); 0x20 skips a byte and marks the children as a
		// scrolled list, and 0x10 shifts by the horizontal offset.
		if ((flags & 3) < 2) {
			int selectedNum = 255;
			elementNum = 255;
			children = nextByte();
			if ((flags & 0x80) != 0) {
				elementNum = nextByte();
			}
			if ((flags & 0x40) != 0) {
				selectedNum = nextByte();
			}
			if (inSelected && selectedNum != 255) {
				elementNum = selectedNum;
			}
			if ((flags & 0x20) != 0) {
				nextByte();
				mode = 1;
			}
			if ((flags & 0x10) != 0) {
				x -= scrollTables[1];
			}
			// The container box is kept in frameBox[4..7] as the parent box for placeElement; frameBox is
			// the same array for every call.
			System.arraycopy(fr, 0, fr, 4, 4);
			placement = 0;
		} else {
			if ((flags & 3) == 3) {
				// Template instance
				int tpl = nextByte();
				// The element table is restored and the instance's own patches are applied to
				// every instance.
				loadFrameBuf();
				applyPatches(true);
				// Flag 0x80 makes the instance selectable. The next four bytes and a
				// length-prefixed block are its handler record, which runScript reads from handlerPos.
				if ((flags & 0x80) != 0) {
					if (hasSelection == 0 || selectedIndex == index) {
						inSelected = true;
						handlerPos = drawPos;
					}
					drawPos += 4;
					int skip = nextByte();
					drawPos += skip;
					index++;
				}
				// The template's node is drawn at the instance position; the template's first byte
				// is skipped, and its second patch list applies only to the selected instance.
				int saved = drawPos;
				drawPos = (data[templateTableOffset + tpl * 2 + 0] & 0xff) | (data[templateTableOffset + tpl * 2 + 1] & 0xff) << 8;
				nextByte();
				applyPatches(inSelected);
				drawFrameNode(index, mode, x, y);
				inSelected = false;
				loadFrameBuf();
				drawPos = saved;
				return index;
			}
			// Other nodes are leaves holding an element number and a placement byte, with no
			// children.
			elementNum = nextByte();
			placement = nextByte();
			children = 0;
		}

		// In the leaf byte placement, the low two bits give the alignment and placement >> 2 the position kind
		// for placeElement; placement == 2 draws the element at its stored size instead of stretching it.
		if (elementNum != 255 && (mode & 2) == 0) {
			int elementPos = (frameBuf[(elementNum << 1) + 0] & 0xff) | ((frameBuf[(elementNum << 1) + 1] & 0xff) << 8);
			placeElement(screenId, fr, placement >> 2);
			drawElement(elementPos, placement != 2, fr[0], fr[1], fr[2], fr[3], placement & 3);
		}

		// Children are placed relative to this node's x and y, kept in locals because the
		// recursion overwrites frameBox.
		for (int j = 0; j < children; j++) {
			index = drawFrameNode(index, mode, x, y);
		}

		return index;
	}

	/**
	 * Binding list at stateOffset + 7: a byte count, then 6-byte entries of register, flags and
	 * LE32 value. Flag 0x40 ties the register to vars[value], loaded on entry and written back
	 * when writeBack is true. Other entries set a constant start value and are never written back.
	 */
	private static void applyBindings(boolean writeBack)
	{
		if (stateOffset >= 0) {
			int saved = drawPos;
			drawPos = stateOffset;
			drawPos += 7;
			int n = nextByte() / 6;
			for (int i = 0; i < n; i++) {
				int reg = nextByte();
				int mode = nextByte();
				regFlags[reg] = (byte) mode;
				int operand = nextInt();
				if ((mode & 0x40) != 0) {
					if (writeBack) {
						vars[operand] = regs[reg];
					} else {
						regs[reg] = vars[operand];
					}
				} else if (!writeBack) {
					regs[reg] = operand;
				}
			}
			drawPos = saved;
		}
		// Register 12 is set to 1 on every call, after the bindings, so a binding to it does not
		// last.
		regs[12] = 1;
	}

	private static void setScreenBody(int x)
	{
		setScreen(x);
	}

	/**
	 * Leaves the current state, then loads state n: resets scrolling and selection, reads the
	 * state's scroll tables, clears and binds the registers and runs the entry action. The leave
	 * action sees the old state and registers; the entry action sees the new bindings and may
	 * overwrite them.
	 */
	public static void setScreen(int n)
	{
		// Leaving state 27 increments vars[185] in runLeaveAction, so decrementing first makes
		// re-entering 27 leave the round counter unchanged.
		if (n == state && n == 27) {
			vars[185]--;
		}
		runLeaveAction(screenId, state);
		// Entering state 2 on screen 1 becomes state 3 or 4 when the more-games entry or the network
		// feature is present: each extra entry raises entryCount by one, 6 picks 3 and 7 picks 4.
		// vars[208] and vars[209] get the markers 77 and 99 that handlers 138 and 139 test.
		if (screenId == 1 && n == 2) {
			int entryCount = 5;
			int slot = 208;
			if (moreGamesMode != -1) {
				vars[208] = 77;
				entryCount++;
				GameEngine.prepareSavedGame();
				vars[198] = moreGamesMode;
				slot = 209;
			}
			if (fwEnabled) {
				vars[slot] = 99;
				entryCount++;
			}
			switch (entryCount) {
			case 6:
				n = 3;
				break;
			case 7:
				n = 4;
				break;
			default:
				break;
			}
		}

		scrollOffset = 0;
		linesPerPage = -1;
		selectedIndex = 0;
		inSelected = false;
		handlerPos = -1;
		state = n;

		// Header LE16 offsets: byte 2 the state table, 4 the templates, 6 the element table, 8 the
		// font table.
		templateTableOffset = (data[4] & 0xff) | (data[5] & 0xff) << 8;
		elementTableOffset = (data[6] & 0xff) | (data[7] & 0xff) << 8;
		fontTableOffset = (data[8] & 0xff) | (data[9] & 0xff) << 8;
		dataPos = (data[2] & 0xff) | (data[3] & 0xff) << 8;

		// The state table starts with a count and LE16 record offsets; states past the count have
		// no record but still run their actions.
		if (state < (data[dataPos] & 0xff)) {
			dataPos++;
			dataPos = stateOffset = (data[dataPos + state * 2 + 0] & 0xff) | (data[dataPos + state * 2 + 1] & 0xff) << 8;
			// The six bytes skipped here are the ones paint reads; then come the selection flag
			// and the length of the binding list, which is skipped.
			dataPos += 6;
			hasSelection = readByte();
			int off = readByte();
			dataPos += off;
			int i = 0;
			int k = 0;
			// Two scroll tables follow, horizontal into scrollTables[0..4] and vertical into scrollTables[5..9].
			// Each has a length byte, max index, LE16 visible extent, then LE16 offsets per index.
			// A zero length leaves the max at -1, which updateScroll and runScript treat as no
			// table.
			while (i < 2) {
				scrollTables[k + 0] = 0;
				scrollTables[k + 1] = 0;
				scrollTables[k + 2] = -1;
				int len;
				if ((len = readByte()) > 0) {
					scrollTables[k + 2] = readByte();
					scrollTables[k + 3] = readShortValue();
					scrollTables[k + 4] = dataPos;
					// dataPos skips the offset list: len counts the max byte, the extent and the
					// offsets, and three of those bytes were already read.
					dataPos += len - 3;
				}
				i++;
				k += 5;
			}
		} else {
			stateOffset = -1;
		}

		// Registers are cleared before applyBindings, so unbound registers start at zero in every
		// state.
		for (int i = 0; i < 256; i++) {
			regs[i] = 0;
			regFlags[i] = 0;
		}

		applyBindings(false);

		if (masterLanguage >= 0 && screenId == 1) {
			vars[2] = language = masterLanguage;
			masterLanguage = -1;
		}

		runAction(screenId, state);
		redrawCountdown = 2;
	}

	private static int runScript(int keys)
	{
		// Handler records are only located while painting, when drawFrameNode sets handlerPos. setScreen
		// resets handlerPos to -1, so no key is handled on a new state until it has been drawn once.
		if (handlerPos > 0) {
			dataPos = handlerPos;
			int target = -1;
			int handled = 0;
			int packed;
			// The record at handlerPos starts with a little-endian int. Its top byte names the handler
			// (255 for none) and its low 24 bits hold four signed 6-bit selection steps. A byte
			// count of key commands follows.
			int handler = (packed = readInt()) >> 24 & 0xff;
			// Commands are an op and an argument; op bit 0x80 adds a condition register and an
			// alternative argument used when that register is 0.
			for (int n = readByte(); n > 0; n -= 2) {
				int op = readByte();
				int arg = readByte();
				int alt = 0;
				if ((op & 0x80) != 0) {
					int cnd = readByte();
					alt = readByte();
					n -= 2;
					if (regs[cnd] == 0) {
						arg = alt;
					}
				}
				// The low nibble is the command and bits 4-6 the key bit it answers to; commands
				// 7-9 carry one more byte, the vars index.
				int cmd = op & 0xf;
				int key = op >> 4 & 7;
				if (cmd == 7 || cmd == 9 || cmd == 8) {
					alt = readByte();
					n--;
				}
				if ((keys & 1 << key) != 0) {
					switch (cmd) {
					// Commands 0 and 2 write the bindings back to vars and fall into 1 and 3: 0
					// and 1 go to state arg and remember this one, 2 and 3 return to the
					// remembered state.
					case 0:
						applyBindings(true);
					case 1:
						previousState = state;
						target = arg;
						break;
					case 2:
						applyBindings(true);
					case 3:
						target = previousState;
						break;
					case 4:
						// Increment within the range regFlags & 0x3f: with range 3 the value 2
						// goes to 0 with wrap (0x80) or stays 2 without.
						regs[arg]++;
						if (regs[arg] >= (regFlags[arg] & 0x3f)) {
							if ((regFlags[arg] & 0x80) == 0) {
								regs[arg] = (regFlags[arg] & 0x3f) - 1;
								break;
							}
							regs[arg] -= regFlags[arg] & 0x3f;
						}
						break;
					case 5:
						// Decrement: below 0 the value wraps to range - 1 or stays at 0.
						regs[arg]--;
						if (regs[arg] < 0) {
							if ((regFlags[arg] & 0x80) == 0) {
								regs[arg] = 0;
								break;
							}
							regs[arg] = (regFlags[arg] & 0x3f) - 1;
						}
						break;
					case 6:
						applyBindings(true);
						// Command 6 writes the bindings back before running script command arg.
						runScriptCommand(screenId, arg);
						break;
					case 7:
					case 8:
					case 9:
						vars[alt] = arg;
						break;
					default:
						break;
					}
					handled |= 1 << key;
				}
			}

			// The handler sees every key bit, including those the commands used; they are removed
			// only afterwards.
			if (handler != 255) {
				keys = handleInput(screenId, state, keys, handler);
			}

			keys &= ~handled;
			// The state change runs before the selection moves, so the steps below act on the new
			// state's selection and tables.
			if (target >= 0) {
				setScreenBody(target);
			}

			if (hasSelection != 0) {
				int pos = selectedIndex;
				if ((keys & 1) != 0) {
					// Each key takes a signed 6-bit step: key 1 from bits 12-17, key 2 from 18-23,
					// key 4 from 0-5 and key 8 from 6-11; a field of 0x3F steps back one.
					selectedIndex += packed << 14 >> 26;
				}
				if ((keys & 2) != 0) {
					selectedIndex += packed << 8 >> 26;
				}
				if ((keys & 4) != 0) {
					selectedIndex += packed << 26 >> 26;
				}
				if ((keys & 8) != 0) {
					selectedIndex += packed << 20 >> 26;
				}
				// switchInputField may change the new selection, and its return value is kept.
				if (selectedIndex != pos) {
					selectedIndex = switchInputField(screenId, state, pos, selectedIndex);
				}
				// With a vertical list (scrollTables[7] > 0), the list offset is stepped through its table
				// until the selected item's position lies within the visible extent scrollTables[8].
				if (scrollTables[7] > 0) {
					int v = (data[scrollTables[9] + selectedIndex * 2 + 0] & 0xff) | (data[scrollTables[9] + selectedIndex * 2 + 1] & 0xff) << 8;
					while (v < scrollTables[6] && scrollTables[5] > 0) {
						scrollTables[5]--;
						scrollTables[6] = (data[scrollTables[9] + scrollTables[5] * 2 + 0] & 0xff) | (data[scrollTables[9] + scrollTables[5] * 2 + 1] & 0xff) << 8;
					}
					while (v > scrollTables[6] + scrollTables[8] && scrollTables[5] < scrollTables[7]) {
						scrollTables[5]++;
						scrollTables[6] = (data[scrollTables[9] + scrollTables[5] * 2 + 0] & 0xff) | (data[scrollTables[9] + scrollTables[5] * 2 + 1] & 0xff) << 8;
					}
				}
			}
		}

		// Without a vertical table (max -1), keys 4 and 8 page the wrapped text by linesPerPage,
		// never past the last page.
		if (scrollTables[7] < 0) {
			if ((keys & 4) != 0) {
				scrollOffset -= linesPerPage;
				if (scrollOffset < 0) {
					scrollOffset = 0;
				}
			}
			if ((keys & 8) != 0 && scrollOffset + linesPerPage < lineCount) {
				scrollOffset += linesPerPage;
			}
		}
		// Bits 1 and 2 always move the horizontal table. Bits 4 and 8 move the vertical table only
		// when the state has no selection (hasSelection 0); otherwise they already moved the selection
		// above.
		updateScroll(keys, 1, 0);
		if (hasSelection == 0) {
			updateScroll(keys, 4, 5);
		}
		return keys;
	}

	/**
	 * Moves index scrollTables[tableBase] with key bits keyBit and keyBit * 2, clamps it to 0..max and looks up
	 * the pixel offset from the table. Nothing happens while the max is 0 or less.
	 */
	private static void updateScroll(int keys, final int keyBit, final int tableBase)
	{
		if (scrollTables[tableBase + 2] > 0) {
			if ((keys & keyBit) != 0) {
				scrollTables[tableBase + 0]--;
				if (scrollTables[tableBase + 0] < 0) {
					scrollTables[tableBase + 0] = 0;
				}
			}
			if ((keys & (keyBit + keyBit)) != 0) {
				scrollTables[tableBase + 0]++;
				if (scrollTables[tableBase + 0] > scrollTables[tableBase + 2]) {
					scrollTables[tableBase + 0] = scrollTables[tableBase + 2];
				}
			}
			scrollTables[tableBase + 1] = (data[scrollTables[tableBase + 4] + scrollTables[tableBase + 0] * 2 + 0] & 0xff)
				| (data[scrollTables[tableBase + 4] + scrollTables[tableBase + 0] * 2 + 1] & 0xff) << 8;
		}
	}

	/**
	 * Big-endian, the byte order of the record layout.
	 */
	private static int readInt32(final byte[] arr, final int base)
	{
		return ((arr[base + 0] & 255) << 24)
			| ((arr[base + 1] & 255) << 16)
			| ((arr[base + 2] & 255) << 8)
			| ((arr[base + 3] << 0) & 255);
	}

	private static void writeInt32(final byte[] arr, final int base, final int value)
	{
		arr[base + 0] = (byte) ((value >> 24) & 255);
		arr[base + 1] = (byte) ((value >> 16) & 255);
		arr[base + 2] = (byte) ((value >> 8) & 255);
		arr[base + 3] = (byte) ((value >> 0) & 255);
	}

	/**
	 * Reads the first record of store "menu" + screenId into vars and the account fields. The
	 * 1113-byte record holds 256 big-endian ints, the name, code and team lengths and the
	 * registered flag, 40 name bytes, 12 code bytes, a big-endian account id and 12 team bytes,
	 * 1096 bytes in all. Returns 0 on success, 1 if it cannot be read, 2 if closing fails.
	 */
	private static int loadRecord()
	{
		RecordStore rs = null;
		int ret = 0;
		try {
			// Screen 2 shares the record of screen 1; screenId itself is set to 1 and stays so
			// after the call.
			if (screenId == 2) {
				screenId = 1;
			}
			rs = RecordStore.openRecordStore("menu" + screenId, false);
			byte rec[] = new byte[1113];
			System.gc();
			rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId(), rec, 0);
			int i = 0;
			int c = 0;
			while (c < 256) {
				vars[c] = ((rec[i + 0] & 0xff) << 24) | ((rec[i + 1] & 0xff) << 16) | ((rec[i + 2] & 0xff) << 8) | ((rec[i + 3] & 0xff) << 0);
				c += 1;
				i += 4;
			}
			nameLen = rec[i + 0];
			codeLen = rec[i + 1];
			teamLen = rec[i + 2];
			registered = rec[i + 3];
			i += 4;
			c = 0;
			while (c < 40) {
				nameBytes[c] = rec[i];
				c += 1;
				i += 1;
			}

			c = 0;
			while (c < 12) {
				codeBytes[c] = rec[i];
				c += 1;
				i += 1;
			}

			accountId = readInt32(rec, i);
			i += 4;
			c = 0;
			while (c < 12) {
				teamBytes[c] = rec[i];
				c += 1;
				i += 1;
			}
		} catch (Exception bug) {
			ret = 1;
			if (screenId == 1) {
				vars[4] = 1;
				vars[1] = 1;
				vars[3] = 1;
				vars[236] = 1;
				vars[237] = 1;
				vars[238] = 1;
			}
		}

		System.gc();
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception bug) {
				ret = 2;
			}
		}

		return ret;
	}

	/**
	 * Writes vars and the account fields in the loadRecord layout as the only record of store
	 * "menu" + screenId, deleting the store and creating it anew. Returns 0; 1 when deleting
	 * failed (for example when no store existed yet), though the record is still written; 2 when
	 * adding failed; 3 when closing failed.
	 */
	private static int saveRecord()
	{
		RecordStore rs = null;
		int ret = 0;
		System.gc();
		byte rec[] = new byte[1113];
		int i = 0;
		int c = 0;

		while (c < 256) {
			rec[i + 0] = (byte) ((vars[c] >> 24) & 0xff);
			rec[i + 1] = (byte) ((vars[c] >> 16) & 0xff);
			rec[i + 2] = (byte) ((vars[c] >> 8) & 0xff);
			rec[i + 3] = (byte) ((vars[c] >> 0) & 0xff);
			c += 1;
			i += 4;
		}

		rec[i + 0] = (byte) nameLen;
		rec[i + 1] = (byte) codeLen;
		rec[i + 2] = (byte) teamLen;
		rec[i + 3] = (byte) registered;
		i += 4;

		c = 0;
		while (c < 40) {
			rec[i] = nameBytes[c];
			c += 1;
			i += 1;
		}

		c = 0;
		while (c < 12) {
			rec[i] = codeBytes[c];
			c += 1;
			i += 1;
		}

		writeInt32(rec, i, accountId);
		i += 4;
		c = 0;
		while (c < 12) {
			rec[i] = teamBytes[c];
			c += 1;
			i += 1;
		}

		try {
			RecordStore.deleteRecordStore("menu" + screenId);
		} catch (Exception bug) {
			ret = 1;
		}

		try {
			rs = RecordStore.openRecordStore("menu" + screenId, true);
			rs.addRecord(rec, 0, 1113);
		} catch (Exception bug) {
			ret = 2;
		}
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception bug) {
				ret = 3;
			}
		}

		return ret;
	}

	/**
	 * Prepares screen data before the start state is set. Screen 1 reads application properties,
	 * team data, shirt and icons, sets defaults, loads and re-saves the record; screen 3 copies
	 * the carried settings into its vars.
	 */
	private static void loadAssets(final int screenNum)
	{
		try {
			switch (screenNum) {
			case 1:
				try {
					String str;
					// A version that does not split as a.b.c throws and also skips the FW-Enabled
					// check, since both share one try.
					if ((str = GameEngine.midlet.getAppProperty("MIDlet-Version")) != null) {
						int d;
						version[0] = Integer.parseInt(str.substring(0, d = str.indexOf('.', 0)));
						d++;
						int d2;
						version[1] = Integer.parseInt(str.substring(d, d2 = str.indexOf('.', d)));
						d2++;
						version[2] = Integer.parseInt(str.substring(d2, str.length()));
					}
					if ((str = GameEngine.midlet.getAppProperty("FW-Enabled")) != null
							&& str.equals("1")) {
						fwEnabled = true;
					}
				} catch (Exception bug) {
				}

				pairs = new byte[11][2];
				dataBlob = readResource("teamdata.bin");
				shirtImg = readResource("mshirt.png");
				imageTables[0] = null;
				imageTables[0] = new Image[2];
				teamColors = new int[2][10];
				slotPositions = new int[11][2];
				leagueIcons = new Image[6];
				leagueIcons[0] = Image.createImage("/mlb01.png");
				leagueIcons[1] = Image.createImage("/mlb02.png");
				leagueIcons[2] = Image.createImage("/mlb03.png");
				leagueIcons[3] = Image.createImage("/mlb04.png");
				leagueIcons[4] = Image.createImage("/mlb05.png");
				leagueIcons[5] = Image.createImage("/mlb06.png");
				imageTables[1] = null;
				imageTables[1] = new Image[2];
				productIcons = new Image[3];
				productIcons[0] = Image.createImage("/mmg1.png");
				productIcons[1] = Image.createImage("/mmg2.png");
				productIcons[2] = Image.createImage("/mmg3.png");

				// Defaults are set before loadRecord so a missing record keeps them; a successful
				// load replaces all of vars.
				vars[0] = 1;
				vars[1] = 1;
				vars[3] = 1;
				vars[236] = 1;
				vars[237] = 1;
				vars[238] = 1;
				loadRecord();
				// Settings kept from an earlier unload override the loaded ones.
				if (soundSetting == 1) {
					vars[0] = 1;
				} else if (soundSetting == 0) {
					vars[0] = 0;
				}
				if (vibeSetting == 1) {
					vars[1] = 1;
				} else if (vibeSetting == 0) {
					vars[1] = 0;
				}

				// Every counted return raises vars[231]. On the 8th it wraps to 0 and pendingState
				// 34 opens that state in the same load, since loadScreen reads pendingState after
				// loadAssets.
				if (challengeWon) {
					vars[231]++;
					challengeWon = false;
					if (vars[231] >= 8) {
						pendingState = 34;
						vars[231] = 0;
					}
				}

				SoundManager.enabled = vars[0] != 0;

				// Saving right away stores the counter change and the overridden settings.
				saveRecord();
				return;

			case 3:
				if (soundSetting == 1) {
					vars[0] = 1;
				} else if (soundSetting == 0) {
					vars[0] = 0;
				}
				if (vibeSetting == 1) {
					vars[16] = 1;
				} else if (vibeSetting == 0) {
					vars[16] = 0;
				}
				vars[17] = settingLevel;
				break;

			default:
				break;
			}
		} catch (Exception bug) {
		}
	}

	/**
	 * Stores settings that outlive the screen and saves the screen's record. Screen 1 also saves
	 * vars as record 30 when a language is set, which selectLanguage reads back, and frees the
	 * team data and icons.
	 */
	private static void releaseAssets(final int screenNum)
	{
		switch (screenNum) {
		case 1:
			if (vars != null) {
				soundSetting = (byte) vars[0];
				vibeSetting = (byte) vars[1];
				settingLevel = (byte) vars[238];
			}
			SoundManager.stopCurrent();
			if (vars != null) {
				saveRecord();
				if (language >= 0) {
					int saved = MenuScreen.screenId;
					MenuScreen.screenId = 30;
					saveRecord();
					MenuScreen.screenId = saved;
				}
			}
			dataBlob = null;
			pairs = null;
			shirtImg = null;
			if (teamColors != null) {
				teamColors[0] = null;
				teamColors[1] = null;
			}
			teamColors = null;
			slotPositions = null;
			if (leagueIcons != null) {
				leagueIcons[0] = null;
				leagueIcons[1] = null;
				leagueIcons[2] = null;
				leagueIcons[3] = null;
				leagueIcons[4] = null;
				leagueIcons[5] = null;
			}
			leagueIcons = null;

			if (productIcons != null) {
				productIcons[0] = null;
				productIcons[1] = null;
				productIcons[2] = null;
			}
			productIcons = null;

			if (vars != null) {
				savedWins = vars[236];
				savedLosses = vars[237];
			}
			System.gc();
			return;
		case 3:
			if (vars != null) {
				soundSetting = (byte) vars[0];
				vibeSetting = (byte) vars[16];
			}
			break;
		default:
			break;
		}
	}

	/* Actions run when a screen state is entered */
	private static void runAction(int screenNum, int state)
	{
		switch (screenNum) {
		case 1:
			switch (state) {
			case 0:
				// States 0 and 1 place the formation slots, set the lineup registers and squad
				// texts and show the league icon; state 0 also loads the stats kept in attr.
				GameEngine.computeLaneSlots(vars[203], vars[202], slotPositions);
				fillRegs();
				loadSquad(false);
				imageTables[1][0] = leagueIcons[vars[230]];
				loadStats();
				return;
			case 1:
				GameEngine.computeLaneSlots(vars[203], vars[202], slotPositions);
				fillRegs();
				loadSquad(false);
				imageTables[1][0] = leagueIcons[vars[230]];
				return;
			case 6:
				regs[200] = version[0];
				regs[201] = version[1];
				regs[202] = version[2];
				return;
			case 7:
				// The challenge takes league and team from vars 241 and 242 and draws an opponent
				// 0..17 other than that team.
				vars[240] = 1;
				vars[230] = vars[241];
				vars[232] = vars[241];
				vars[200] = vars[242];
				do {
					vars[201] = Math.abs(GameUtils.nextRandom() % 18);
				} while (vars[201] == vars[242]);
				setupChallenge(regs[0]);
				return;
			case 8:
				// Settings state 8 starts from the current language, sound setting and level.
				vars[2] = language;
				vars[0] = soundSetting;
				vars[238] = settingLevel;
				return;
			// State 17 resets two counters and falls into the random pick of states 12-14.
			case 17:
				vars[231] = 0;
				vars[240] = 0;
			case 12:
			case 13:
			case 14: {
				int rnd = random.nextInt();
				// A random league 0..4 and team 0..10 for the second side, from random bits 2-9
				// and 6-13; when equal to the first pick the team steps up by one.
				regs[2] = (rnd >> 2 & 0xff) % 5;
				regs[3] = (rnd >> 6 & 0xff) % 11;
				if (regs[0] == regs[2] && regs[1] == regs[3]) {
					regs[3]++;
				}
				setupMatch();
				// New random marks go into vars[254] (see setRandomFlag).
				setRandomFlag(254, true);
				return;
			}
			case 19:
				setRandomFlag(253, false);
				// Resuming a league copies its league, team, formation and slot order from the
				// saved copies (vars 186-193) into the working ones.
				vars[230] = vars[191];
				vars[232] = vars[191];
				vars[200] = vars[192];
				vars[184] = 1;
				// attr is loaded from record 31 to know which players are unavailable.
				loadOrSaveTable(attr, 31, false);
				for (int i = 0; i < 20; i++) {
					vars[210 + i] = vars[10 + i];
					// Replace unavailable starters by bench players
					if (i < 11 && (attr[vars[210 + i]] & 0x1f8) > 0) {
						// j searches the bench from slot 11, moving on while a starter's value
						// equals j or bench slot j is unavailable; at a free slot, or at 19, slots
						// i and j swap in both lineup copies.
						int j = 11;
						while (true) {
							int found = 0;
							for (int s = 0; s < 11; s++) {
								if (vars[210 + s] == j || (attr[vars[210 + j]] & 0x1f8) > 0) {
									found = 1;
									j++;
									break;
								}
							}
							if (found == 0 || j >= 19) {
								int sav = vars[210 + i];
								vars[210 + i] = vars[210 + j];
								vars[210 + j] = sav;
								vars[10 + i] = vars[210 + i];
								vars[10 + j] = vars[210 + j];
								break;
							}
						}
					}
				}
				vars[202] = vars[189];
				vars[203] = vars[190];
				vars[5] = vars[186];
				vars[6] = vars[187];
				vars[7] = vars[188];
				makePairs(vars[185], vars[193]);
				return;
			// The team row shows, on entry, the team of the league that fire will take.
			case 28:
				loadTeamNames(0, regs[0]);
				return;
			case 20:
				loadTeamNames(0, vars[230]);
				// Registers 0-11 come from attr 40-51; registers 12-15 become 0 when the linked
				// values are 0 or less (registers 0 and 2) or below -100 (4 and 8). resetAttr
				// stores -101 in attr 44 and 48, so a fresh table gives 0 for 14 and 15.
				regs[0] = attr[40];
				regs[1] = attr[41];
				regs[2] = attr[42];
				regs[3] = attr[43];
				regs[4] = attr[44];
				regs[5] = attr[45];
				regs[6] = attr[46];
				regs[7] = attr[47];
				regs[8] = attr[48];
				regs[9] = attr[49];
				regs[10] = attr[50];
				regs[11] = attr[51];
				if (regs[2] <= 0) {
					regs[13] = 0;
				} else {
					regs[13] = 1;
				}
				if (regs[0] <= 0) {
					regs[12] = 0;
				} else {
					regs[12] = 1;
				}
				if (regs[4] < -100) {
					regs[14] = 0;
				} else {
					regs[14] = 1;
				}
				if (regs[8] < -100) {
					regs[15] = 0;
					return;
				}
				regs[15] = 1;
				return;
			case 21:
				loadTeamNames(0, vars[230]);
				// State 21 recomputes the slot positions for the formation in regs[1].
				GameEngine.computeLaneSlots(regs[1], vars[202], slotPositions);
				refreshPlayers();
				return;
			case 22:
				loadSquad(true);
				return;
			case 26:
				// The table has rows for 22 teams; with 18 teams the vertical max drops by 4.
				scrollTables[7] -= 22 - vars[193];
				loadTeamNames(0, vars[230]);
				sortTable();
				return;
			case 27: {
				// Plays the round with the user's result, sets regs[0] when the round just played
				// is the last of count - 1 rounds (index 16 with 18 teams), and saves with
				// vars[185] already advanced, since the real increment happens when the state is
				// left.
				makePairs(vars[185], vars[193]);
				scrollTables[7] -= (22 - vars[193]) / 2;
				loadTeamNames(0, vars[230]);
				if (GameEngine.teamsSwapped) {
					// Goals are packed low and from bit 16, as playRound expects;
					// teamsSwapped decides which side goes low.
					playRound(GameEngine.scores[1][8] | GameEngine.scores[0][8] << 16);
				} else {
					playRound(GameEngine.scores[0][8] | GameEngine.scores[1][8] << 16);
				}
				if (vars[185] + 1 >= vars[193] - 1) {
					regs[0] = 1;
				}
				vars[185]++;
				saveRecord();
				vars[185]--;
				return;
			}
			case 29:
				// The slot order comes back 1-based from the match and is stored 0-based.
				vars[5] = GameEngine.slotOrder[0] - 1;
				vars[6] = GameEngine.slotOrder[1] - 1;
				vars[7] = GameEngine.slotOrder[2] - 1;
				return;
			case 31:
			case 33:
				loadTeamNames(0, vars[230]);
				// The user's pairing of the round goes to regs 1 and 3, the round number and round
				// count to regs 100 and 101.
				findPair();
				regs[1] = vars[233];
				regs[3] = vars[234];
				regs[100] = vars[185] + 1;
				regs[101] = vars[193] - 1;
				setupMatch();
				return;
			case 32:
				sortTable();
				// regs[10] is the team on top of the sorted table; regs[0] flags the user's team
				// there.
				if (regs[10] == vars[192]) {
					regs[0] = 1;
				}
				vars[184] = 0;
				return;
			case 34:
				// The shared background image 2 is swapped for the congratulation picture; leaving
				// state 34 loads the usual one back.
				imageTables[2][0] = null;
				System.gc();
				try {
					imageTables[2][0] = Image.createImage("/congrats.png");
					return;
				} catch (Exception bug) {
					return;
				}
			case 36:
				regs[0] = resultCode - 1;
				return;
			case 38: {
				// The two property URLs become a two-entry text in scriptBuf[0]; without both
				// properties each entry is one byte long.
				String privacy = GameEngine.midlet.getAppProperty("FW-PrivacyURL");
				String terms = GameEngine.midlet.getAppProperty("FW-TermsURL");
				if (privacy != null && terms != null) {
					scriptBuf[0][0] = 2;
					int s = 1;
					scriptBuf[0][1] = (byte) (privacy.length() & 0xff);
					scriptBuf[0][2] = (byte) (privacy.length() >> 8 & 0xff);
					s += 2;
					for (int i = 0; i < privacy.length(); i++) {
						scriptBuf[0][s++] = (byte) privacy.charAt(i);
					}
					scriptBuf[0][s + 0] = (byte) (terms.length() & 0xff);
					scriptBuf[0][s + 1] = (byte) (terms.length() >> 8 & 0xff);
					s += 2;
					for (int i = 0; i < terms.length(); i++) {
						scriptBuf[0][s++] = (byte) terms.charAt(i);
					}
					break;
				}
				scriptBuf[0][0] = 2;
				scriptBuf[0][1] = 1;
				scriptBuf[0][2] = 0;
				scriptBuf[0][3] = 63;
				scriptBuf[0][4] = 1;
				scriptBuf[0][5] = 0;
				scriptBuf[0][6] = 63;
				return;
			}
			case 40:
				openEditor();
				return;
			case 41:
				openSaved();
				return;
			case 42:
				openNew();
				return;
			case 44:
				return;
			case 50:
			case 51:
			case 53:
				// The product page shows the current product and may switch to the state that
				// matches its links.
				regs[11] = productOrder[productIndex];
				imageTables[18][0] = productIcons[regs[11]];
				checkProductLinks(state);
				break;
			default:
				break;
			}
			return;
		case 2:
			if (state == 1) {
				// On the language screen vars[0] carries the language.
				vars[0] = language;
			}
			return;
		case 3:
			switch (state) {
			case 6:
				// A random entry of text 27, from 16 random bits.
				regs[0] = (random.nextInt() & 0xffff) % textEntryCount(27);
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	/* Actions run when a screen state is left */
	private static void runLeaveAction(final int screenNum, final int state)
	{
		switch (screenNum) {
		case 1:
			switch (state) {
			case 1:
				// In mode 2 (vars[194] == 2, set by handler 3) the working lineup is copied back
				// into the saved one.
				if (vars[194] == 2) {
					for (int i = 0; i < 20; i++) {
						vars[10 + i] = vars[210 + i];
					}
				}
				break;

			case 8: {
				// A changed language reloads the text and is also saved in record 30.
				saveRecord();
				if (language != vars[2]) {
					language = vars[2];
					selectLanguage(screenId);
					int saved = screenId;
					screenId = 30;
					saveRecord();
					screenId = saved;
					return;
				}
				break;
			}

			case 21:
				if (vars[194] == 2) {
					// Mode 2 keeps formation and slot order in the saved copies.
					vars[189] = vars[202];
					vars[190] = vars[203];
					return;
				}
				break;

			case 22:
				if (vars[194] == 2) {
					vars[186] = vars[5];
					vars[187] = vars[6];
					vars[188] = vars[7];
					return;
				}
				break;

			case 23:
				saveRecord();
				break;

			case 27:
				// Leaving the round state advances the round and draws new marks into vars[253].
				vars[185]++;
				setRandomFlag(253, true);
				return;

			case 34:
				imageTables[2][0] = null;
				System.gc();
				try {
					imageTables[2][0] = Image.createImage("/mbg.png");
					return;
				} catch (Exception bug) {
					return;
				}

			default:
				break;
			}
			return;

		case 2:
			switch (state) {
			case 1: {
				// The language screen saves its choice as record 30, then loads record 1, puts the
				// language into vars[2] and saves it, so vars holds record 1 afterwards; attr and
				// the text are reloaded.
				masterLanguage = language = vars[0];
				int saved = screenId;
				screenId = 30;
				saveRecord();
				screenId = 1;
				loadRecord();
				vars[2] = masterLanguage;
				saveRecord();
				screenId = saved;
				loadOrSaveTable(attr, 31, false);
				selectLanguage(screenId);
				return;
			}
			default:
				return;
			}

		default:
			break;
		}
	}

	/**
	 * Game reactions to keys for the current handler, run after the script commands; returns the
	 * key bits, with some cleared where a handler consumes them.
	 */
	private static int handleInput(int screenNum, int state, int keys, final int handler)
	{
		switch (screenNum) {
		case 1:
			switch (handler) {
			// Handler 38 falls into the branch for 1, 2 and 4, where it steps the slot only once,
			// since the second stepSlot requires handler 1.
			case 38:
				if ((keys & 3) != 0) {
					stepSlot(keys, 1);
				}
			case 1:
			case 2:
			case 4:
				if ((keys & 3) != 0 && handler == 1) {
					stepSlot(keys, 1);
				}
				// Fire starts a mode (3 for handler 4, 4 for 38, 1 otherwise) with the team's
				// stored formation (byte 27 high nibble), a slot order from the nibbles of bytes
				// 28 and 27, and the lineup 0..19.
				if ((keys & 0x50) != 0) {
					if (handler == 4) {
						vars[194] = 3;
					} else if (handler == 38) {
						vars[194] = 4;
					} else {
						vars[194] = 1;
					}
					GameEngine.gameMode = 1;
					// The league offset sits at 1 + league * 2 and the team offset follows the
					// league's count byte; bytes 27-28 of the team entry hold the nibbles.
					int offs = readU16(vars[230] * 2 + 1);
					int entry = readU16(offs + 1 + vars[200] * 2);
					vars[202] = dataBlob[entry + 27] >> 4 & 0xf;
					vars[203] = 3;
					vars[5] = dataBlob[entry + 28] & 0xf;
					vars[6] = dataBlob[entry + 28] >> 4 & 0xf;
					vars[7] = dataBlob[entry + 27] & 0xf;
					for (int i = 0; i < 20; i++) {
						vars[210 + i] = i;
					}
				}
				break;

			case 3:
				GameEngine.gameMode = 1;
				vars[194] = 2;
				break;

			case 25:
				// Handlers 25-27 start game modes 2, 4 and 3 with league 0 and team 1 as opponent.
				if ((keys & 0x50) != 0) {
					vars[232] = 0;
					vars[201] = 1;
					GameEngine.gameMode = 2;
				}
				break;

			case 26:
				if ((keys & 0x50) != 0) {
					vars[232] = 0;
					vars[201] = 1;
					GameEngine.gameMode = 4;
				}
				break;

			case 27:
				if ((keys & 0x50) != 0) {
					vars[232] = 0;
					vars[201] = 1;
					GameEngine.gameMode = 3;
				}
				break;

			case 28:
				if ((keys & 3) != 0) {
					stepSlot(keys, 1);
				}
				if ((keys & 0x50) != 0) {
					// Starting a league: team count, a shuffled order of count - 1 rounds, a
					// cleared table of 22 teams x 5 values in vars 30-139, saved defaults in
					// 186-190, a fresh lineup, a reset attr and new marks.
					int offs = readU16(vars[191] * 2 + 1);
					vars[193] = dataBlob[offs];
					shuffleRounds(vars[193] - 1);
					vars[185] = 0;
					for (int i = 0; i < 110; i++) {
						vars[30 + i] = 0;
					}
					int entry = readU16(offs + 1 + vars[192] * 2);
					vars[189] = dataBlob[entry + 27] >> 4 & 0xf;
					vars[190] = 3;
					vars[186] = dataBlob[entry + 28] & 0xf;
					vars[187] = dataBlob[entry + 28] >> 4 & 0xf;
					vars[188] = dataBlob[entry + 27] & 0xf;
					for (int i = 0; i < 20; i++) {
						vars[10 + i] = i;
					}
					resetAttr();
					setRandomFlag(253, true);
				}
				break;

			case 29:
				if ((keys & 3) != 0) {
					stepSlot(keys, 2);
				}
				break;

			case 30:
				if ((keys & 0xc) != 0) {
					// Up and down re-read the challenge chosen in regs[0].
					setupChallenge(regs[0]);
				}
				break;

			case 31:
			case 32:
				if ((keys & 3) != 0) {
					GameEngine.computeLaneSlots(regs[1], regs[2], slotPositions);
				}
				refreshPlayers();
				break;

			case 33:
				if ((keys & 3) != 0) {
					// Sound switches at once, playing music when turned on.
					SoundManager.enabled = regs[0] != 0;
					if (regs[0] != 0) {
						SoundManager.playMusic();
						break;
					}
					SoundManager.stopCurrent();
				}
				break;

			case 34:
			case 36:
				// Handlers 34 and 36 start mode 5 at level 0 or 6.
				if ((keys & 0x50) != 0) {
					vars[232] = 0;
					vars[201] = 1;
					GameEngine.gameMode = 5;
					if (handler == 34) {
						GameEngine.levelIndex = 0;
						break;
					}
					GameEngine.levelIndex = 6;
				}
				break;

			case 35:
				if ((keys & 3) != 0) {
					GameEngine.vibrationSetting = regs[1];
					GameEngine.vibrate(300);
				}
				break;

			case 50:
				if ((keys & 0x50) != 0) {
					// The field index is selectedIndex >> 2 because on state 40 the fields sit at
					// selections 0 and 4.
					inputFields[selectedIndex >> 2][0] = (byte) InputHandler.commitText(inputFields[selectedIndex >> 2], 1, false);
					// Both fields need more than 4 characters before the request is queued and the
					// wait state 48 shown.
					if (inputFields[0][0] > 4 && inputFields[1][0] > 4) {
						copyLoginFields();
						pendingOp = 1;
						opDelay = 4;
						setScreen(48);
					}
				}
				break;

			case 51:
				if ((keys & 0x50) != 0) {
					inputFields[selectedIndex][0] = (byte) InputHandler.commitText(inputFields[selectedIndex], 1, false);
					if (inputFields[0][0] > 4 && inputFields[1][0] > 4) {
						copyLoginFields();
						pendingOp = 2;
						opDelay = 4;
						setScreen(48);
					}
				}
				break;

			case 55:
				if (state != 53) {
					// Handler 55 also moves the selection outside state 53, then does what 53 and
					// 54 do.
					selectedIndex++;
				}
			case 53:
			case 54:
				redrawCountdown = 1;
				// regs[10] cycles through 0..5 on each call while there are several products, and
				// stays 6 otherwise.
				if (productCount > 1) {
					if (++regs[10] >= 6) {
						regs[10] = 0;
					}
				} else {
					regs[10] = 6;
				}

				if ((keys & 1) != 0) {
					if (--productIndex < 0) {
						productIndex = 2;
						// Negative productOrder entries are unused. Stepping left from 0 wraps to the
						// last used of the three.
						while (productOrder[productIndex] < 0) {
							productIndex--;
						}
					}
					// Left and right are consumed here, so runScript does not also move the
					// selection with them.
					keys &= ~1;
				}

				// Stepping right past the last used product wraps to 0.
				if ((keys & 2) != 0) {
					productIndex++;
					if (productIndex >= 3 || productOrder[productIndex] < 0) {
						productIndex = 0;
					}
					keys &= ~2;
				}

				regs[11] = productOrder[productIndex];
				imageTables[18][0] = productIcons[regs[11]];

				// The link of the current product follows the handler; without one regs[12] is
				// cleared.
				if (handler == 53) {
					platformUrl = productUrls[regs[11]][0];
				} else if (handler == 54) {
					platformUrl = productUrls[regs[11]][1];
				} else {
					platformUrl = null;
				}

				if (platformUrl == null) {
					regs[12] = 0;
				}

				checkProductLinks(state);
				break;

			case 56:
				if ((keys & 0x50) != 0) {
					inputFields[selectedIndex][0] = (byte) InputHandler.commitText(inputFields[selectedIndex], 1, false);
					// A code of more than 4 characters queues the redeem request.
					if (inputFields[0][0] > 4) {
						copyTeamBytes(false);
						pendingOp = 3;
						opDelay = 4;
						setScreen(48);
					}
				}
				break;

			case 57:
				// Left and right step through the received list with wrap; fire redeems the entry
				// shown.
				if ((keys & 1) != 0) {
					regs[0]--;
					if (regs[0] < 0) {
						regs[0] = listCount - 1;
					}
				}

				if ((keys & 2) != 0) {
					regs[0]++;
					if (regs[0] >= listCount) {
						regs[0] = 0;
					}
				}

				if ((keys & 0x50) != 0) {
					listIndex = regs[0];
					copyTeamBytes(true);
					pendingOp = 4;
					opDelay = 4;
					setScreen(48);
				}
				break;

			case 58:
				if ((keys & 0x50) != 0) {
					// Handler 58 returns to the state stored by the failure callback.
					setScreen(pendingReturn);
				}
				break;

			case 60:
				if ((keys & 0x50) != 0) {
					pendingOp = 5;
					opDelay = 4;
					setScreen(48);
				}
				break;

			case 138:
			case 139:
				if ((keys & 0x50) != 0) {
					int markerVar;
					if (handler == 138) {
						markerVar = 208;
					} else {
						markerVar = 209;
					}
					// The marker set in setScreen picks the action: 77 opens state 50, and 99
					// opens state 41 when vars[199] is set (after a code was received or
					// redeemed), else state 35.
					if (vars[markerVar] == 77) {
						setScreenBody(50);
					}
					if (vars[markerVar] == 99) {
						if (vars[199] == 0) {
							setScreenBody(35);
							break;
						}
						setScreen(41);
					}
				}
				break;

			default:
				break;
			}

			/* Swapping two players of the squad */
			if (handler >= 5 && handler <= 24 && (keys & 0x50) != 0) {
				int i = handler - 5;
				// The first fire on slot i stores it in regs[9] (255 means none) and gives its
				// register 10 + i a highlight value.
				if (regs[9] == 255) {
					regs[9] = i;
					regs[10 + i] = 11055293;
					break;
				}
				int other;
				if ((other = regs[9]) != i) {
					// i becomes the lower slot index and other the higher.
					if (other < i) {
						int t = other;
						other = i;
						i = t;
					}
					int injured = attr[0 + vars[210 + other]] & 0x1f8;
					int canLink = 1;
					// In edit mode a field-to-bench swap needs a field slot not flagged 2, a bench
					// slot flagged 0 or 1, at most two swaps so far and an available bench player;
					// slot 0 refuses a swap with a field slot flagged above 1. A player sent to
					// the bench gets flag 4, which stops him coming back.
					if (editMode) {
						if (i < 11 && other >= 11) {
							if (slotFlags[i] != 2 && slotFlags[other] <= 1 && swapCount <= 2 && injured <= 0) {
								swapCount++;
								GameEngine.matchRecord[21]++;
							} else {
								canLink = 0;
							}
						} else if (i == 0 && slotFlags[other] > 1) {
							canLink = 0;
						}
					} else if (injured > 0) {
						canLink = 0;
					}

					if (canLink != 0) {
						// vars[254] holds three 5-bit slot numbers, and marks on the swapped slots
						// follow the players; while bits above 15 are set, the value is copied to
						// vars[253].
						for (int s = 0; s < 3; s++) {
							int slotNum;
							if ((slotNum = vars[254] >> s * 5 & 0x1f) == i || slotNum == other) {
								vars[254] &= ~(31 << s * 5);
								if (slotNum == i) {
									vars[254] |= other << s * 5;
								} else {
									vars[254] |= i << s * 5;
								}
							}

							if (vars[254] >> 16 != 0) {
								vars[253] = vars[254];
							}
						}

						int moved = vars[210 + i];
						vars[210 + i] = vars[210 + other];
						vars[210 + other] = moved;
						byte movedFlag = slotFlags[i];
						slotFlags[i] = slotFlags[other];
						slotFlags[other] = movedFlag;
						if (editMode && i < 11 && other >= 11) {
							slotFlags[other] |= 4;
						}
					}
					loadSquad(false);
				}
				// Either way the pick is cleared and the registers rebuilt.
				regs[9] = 255;
				fillRegs();
			}
			break;

		case 3:
			// Screen 3 previews each setting on key 0x40: sound, vibration, and the level applied
			// through GameEngine.applySettings.
			if (handler == 1 && (keys & 0x40) != 0) {
				SoundManager.enabled = regs[0] != 0;
				SoundManager.playEffect(0);
			}

			if (handler == 4 && (keys & 0x40) != 0) {
				GameEngine.vibrationSetting = regs[2];
				GameEngine.vibrate(300);
			}

			if (handler == 5 && (keys & 0x40) != 0) {
				settingLevel = regs[3];
				GameEngine.applySettings();
			}
			break;

		default:
			break;
		}
		return keys;
	}

	/* Commands run from the menu script */
	private static void runScriptCommand(final int screenNum, final int cmd)
	{
		// keepMatch ends up in continueMatch: false for command 0, true when command 2 starts the match.
		boolean keepMatch = true;
		switch (screenNum) {
		case 1:
			switch (cmd) {
			case 0:
				// A new match: flags, substitutions and edit mode are cleared, a seed 0..3 is
				// drawn and the lineup is passed to the engine.
				for (int i = 0; i < 20; i++) {
					slotFlags[i] = 0;
				}
				GameEngine.seedValue = random.nextInt() & 0xffff & 3;
				swapCount = 0;
				GameEngine.matchRecord[21] = 0;
				editMode = false;
				if (vars[194] == 2) {
					// Mode 2 plays with tie break rule 0, other modes with vars[9].
					GameEngine.tieBreakRule = 0;
				} else {
					GameEngine.tieBreakRule = vars[9];
				}
				vars[197] = 1;

				for (int i = 0; i < 20; i++) {
					GameEngine.dataBuffer[i] = (byte) vars[210 + i];
				}
				GameEngine.applyLineup();
				keepMatch = false;
				break;

			case 1:
				// Before leaving, vars is saved both as this screen's record and as record 30.
				if (vars != null) {
					saveRecord();
					int saved = MenuScreen.screenId;
					MenuScreen.screenId = 30;
					saveRecord();
					MenuScreen.screenId = saved;
				}
				GameEngine.setState(9);
				return;

			case 2:
				break;

			case 3:
				editMode = false;
				GameEngine.bonusTicks = 2;
				GameEngine.exitCode = 4;
				loadOrSaveTable(attr, 31, false);
				GameEngine.setState(3);
				setScreenBody(2);
				return;

			case 4:
				// In edit mode command 4 carries on like command 2.
				if (editMode) {
					runScriptCommand(screenNum, 2);
					return;
				}
				setScreenBody(2);
				return;

			case 5:
				if (vars != null) {
					saveRecord();
					int saved = MenuScreen.screenId;
					MenuScreen.screenId = 30;
					saveRecord();
					MenuScreen.screenId = saved;
				}

				// The app is destroyed before platformRequest, then given 500 ms before
				// notifyDestroyed.
				GameEngine.midlet.destroyApp(true);
				try {
					GameEngine.midlet.platformRequest(platformUrl);
					Thread.sleep(500L);
					Thread.yield();
				} catch (Exception ignorit) {
				}
				GameEngine.midlet.notifyDestroyed();
				return;

			case 7: {
				String wap;
				if ((wap = GameEngine.midlet.getAppProperty("FW-WAPURL")) != null) {
					// The WAP URL property is decoded with Codec before use.
					byte buf[] = Codec.decode(wap.trim().getBytes());
					String url = new String(buf);
					System.gc();

					if (vars != null) {
						saveRecord();
						int saved = MenuScreen.screenId;
						MenuScreen.screenId = 30;
						saveRecord();
						MenuScreen.screenId = saved;
					}

					GameEngine.midlet.destroyApp(true);
					try {
						GameEngine.midlet.platformRequest(url);
					} catch (Exception ignorit) {
					}
					GameEngine.midlet.notifyDestroyed();
					return;
				}
				return;
			}

			default:
				return;
			}

			// Start the match
			SoundManager.stopCurrent();
			if (vars[235] == 0) {
				GameEngine.matchFlag = false;
			} else {
				GameEngine.matchFlag = true;
			}

			GameEngine.vibrationSetting = vars[1];
			prepareMatch();
			GameEngine.exitCode = 6;
			GameEngine.setState(5);
			GameEngine.continueMatch = keepMatch;
			// slotOrder is stored 1-based; state 29 turns it back to 0-based.
			GameEngine.slotOrder[0] = (byte) (vars[5] + 1);
			GameEngine.slotOrder[1] = (byte) (vars[6] + 1);
			GameEngine.slotOrder[2] = (byte) (vars[7] + 1);
			return;

		case 2:
			switch (cmd) {
			case 0:
			case 1:
				// Screen 2 commands 0 and 1 store the sound choice and go on to engine state 2.
				GameEngine.bonusTicks = -1;
				soundSetting = (byte) cmd;
				GameEngine.onSoundChosen();
				GameEngine.setState(2);
				return;
			default:
				return;
			}

		case 3:
			switch (cmd) {
			case 0:
				// Screen 3: 0 goes to engine state 6; 1 clears edit mode, reloads attr and goes to
				// state 3; 2 and 3 set edit mode and go to state 3 with bonusTicks 29 or 5.
				GameEngine.continueMatch = false;
				GameEngine.setState(6);
				return;

			case 1:
				mirrored = false;
				editMode = false;
				loadOrSaveTable(attr, 31, false);
				GameEngine.bonusTicks = -1;
				GameEngine.exitCode = 4;
				GameEngine.setState(3);
				GameEngine.continueMatch = false;
				GameEngine.showEventMessage(false, -1);
				return;

			case 2:
			case 3:
				if (cmd == 2) {
					GameEngine.bonusTicks = 29;
				} else {
					GameEngine.bonusTicks = 5;
				}
				mirrored = false;
				editMode = true;
				GameEngine.exitCode = 4;
				GameEngine.setState(3);
				break;

			default:
				break;
			}
			return;

		default:
			break;
		}
	}

	/* Position of an element relative to the formation or the pitch */
	private static void placeElement(int screenNum, int[] fr, int kind)
	{
		// Kinds 2-11 place a player by slotPositions[kind-1], whose high 16 bits are coordinates on a 160
		// x 96 grid scaled into the parent box. Example: x 80 with a box 100 pixels wider than the
		// element gives 50. Kinds 30-32 shift with regs[1].
		switch (screenNum) {
		case 1:
			// Kind 1 puts the element at the parent's left edge, half the parent height down.
			if (kind == 1) {
				fr[0] = fr[4];
				fr[1] = fr[5] + fr[7] / 2;
			}
			if (kind >= 2 && kind <= 11) {
				fr[0] = fr[4] + (slotPositions[kind - 1][1] >> 16) * (fr[6] - fr[2]) / 160;
				fr[1] = fr[5] + (slotPositions[kind - 1][0] >> 16) * (fr[7] - fr[3]) / 96;
			}
			// Kinds 30-32 sit at fixed fractions of the free space: 30 centred at a quarter
			// height, 31 at three quarters height, 32 at three quarters width and half height,
			// nudged when regs[1] is 3 or 4; regs[1] 1 moves all three left by an eighth.
			if (kind == 30) {
				fr[0] = fr[4] + (fr[6] - fr[2]) / 2;
				fr[1] = fr[5] + (fr[7] - fr[3]) / 4;
				if (regs[1] == 4) {
					fr[1] -= (fr[7] - fr[3]) / 6;
				}
				if (regs[1] == 3) {
					fr[1] -= (fr[7] - fr[3]) / 8;
				}
			} else if (kind == 31) {
				fr[0] = fr[4] + (fr[6] - fr[2]) / 2;
				fr[1] = fr[5] + (fr[7] - fr[3]) * 3 / 4;
				if (regs[1] == 4) {
					fr[1] += (fr[7] - fr[3]) / 4;
				}
				if (regs[1] == 3) {
					fr[1] += (fr[7] - fr[3]) / 8;
				}
			} else if (kind == 32) {
				fr[0] = fr[4] + (fr[6] - fr[2]) * 3 / 4;
				fr[1] = fr[5] + (fr[7] - fr[3]) / 2;
				if (regs[1] == 3) {
					fr[0] -= (fr[6] - fr[2]) / 8;
				}
			}
			if (regs[1] == 1 && kind >= 30 && kind <= 32) {
				fr[0] -= (fr[6] - fr[2]) / 8;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Copies both fields into the name and code sent with the request.
	 */
	private static void copyLoginFields()
	{
		nameLen = inputFields[0][0];
		codeLen = inputFields[1][0];
		for (int i = 0; i < inputFields[0][0]; i++) {
			nameBytes[i] = inputFields[0][i + 1];
		}
		for (int i = 0; i < inputFields[1][0]; i++) {
			codeBytes[i] = inputFields[1][i + 1];
		}
	}

	/**
	 * From the list, the entry listIndex is read from scriptBuf[0] in the layout written by
	 * onListReceived; otherwise the first field is taken.
	 */
	private static void copyTeamBytes(boolean fromList)
	{
		if (fromList) {
			int pos = 1;
			for (int i = 0; i < scriptBuf[0][0]; i++) {
				byte len = scriptBuf[0][pos];
				pos += 2;
				if (i == listIndex) {
					teamLen = len;
					int j = 0;
					while (j < len) {
						teamBytes[j] = scriptBuf[0][pos];
						j++;
						pos++;
					}
					return;
				}
				pos += len;
			}
			return;
		}
		teamLen = inputFields[0][0];
		for (int i = 0; i < inputFields[0][0]; i++) {
			teamBytes[i] = inputFields[0][i + 1];
		}
	}

	/* Moves text input between fields when the selection changes */
	private static int switchInputField(int screenNum, int state, int prev, int cur)
	{
		switch (screenNum) {
		case 1:
			switch (state) {
			case 40: {
				// On state 40 the fields are selections 0 and 4 (field sel >> 2); the field left
				// is committed, and moving to any other item calls startEdit with a null field.
				if (prev == 0 || prev == 4) {
					inputFields[prev >> 2][0] = (byte) InputHandler.commitText(inputFields[prev >> 2], 1, false);
					buildInputText();
				}
				if (cur != 0 && cur != 4) {
					InputHandler.startEdit(null, 0, 0, 0, 40);
					return cur;
				}
				int maxLen;
				// The limits 40 and 12 match nameBytes and codeBytes.
				if (cur == 0) {
					maxLen = 40;
				} else {
					maxLen = 12;
				}
				InputHandler.startEdit(inputFields[cur >> 2], 1, inputFields[cur >> 2][0], 1, maxLen);
				return cur;
			}
			case 41: {
				int maxLen;
				if (cur == 0) {
					maxLen = 40;
				} else {
					maxLen = 12;
				}
				// State 41 uses selections 0 and 1 as field indexes directly.
				inputFields[prev][0] = (byte) InputHandler.commitText(inputFields[prev], 1, false);
				InputHandler.startEdit(inputFields[cur], 1, inputFields[cur][0], 1, maxLen);
				return cur;
			}
			default:
				return cur;
			}
		default:
			break;
		}
		return cur;
	}

	/* Refreshes the edited text field */
	private static void refreshInputField(int screenNum, int state)
	{
		switch (screenNum) {
		case 1:
			switch (state) {
			case 40:
				if (selectedIndex != 0 && selectedIndex != 4) {
					return;
				}
				// commitText is called with true here while typing, and with false when a field is
				// left or submitted.
				inputFields[selectedIndex >> 2][0] = (byte) InputHandler.commitText(inputFields[selectedIndex >> 2], 1, true);
				buildInputText();
				redrawCountdown = 1;
				return;
			case 41:
				inputFields[selectedIndex][0] = (byte) InputHandler.commitText(inputFields[selectedIndex], 1, true);
				buildInputText();
				redrawCountdown = 1;
				return;
			case 42:
				inputFields[0][0] = (byte) InputHandler.commitText(inputFields[0], 1, true);
				buildInputText();
				redrawCountdown = 1;
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	/* Copies the last 16 characters of both input fields into scriptBuf[0] */
	private static void buildInputText()
	{
		scriptBuf[0][0] = 2;
		int pos = 1;
		for (int i = 0; i < 2; i++) {
			int start = 0;
			byte len;
			// A 20-character field shows characters 4-19.
			if ((len = inputFields[i][0]) > 16) {
				start = len - 16;
				len = 16;
			}
			scriptBuf[0][pos + 0] = len;
			scriptBuf[0][pos + 1] = 0;
			pos += 2;
			int j = 0;
			while (j < len) {
				scriptBuf[0][pos] = inputFields[i][start + j + 1];
				j++;
				pos++;
			}
		}
	}

	/**
	 * Packs the upload: one header byte, then 30 x 25 LE16 values, 1501 bytes in all.
	 */
	private static byte[] buildPlayBuffer()
	{
		byte[] buf = new byte[1501];
		buf[0] = (byte) (GameEngine.uploadHeader & 0xff);
		int pos = 1;
		for (int i = 0; i < 30; i++) {
			int j = 0;
			while (j < 25) {
				buf[pos + 0] = (byte) (GameEngine.uploadData[i][j] & 0xff);
				buf[pos + 1] = (byte) (GameEngine.uploadData[i][j] >> 8 & 0xff);
				j++;
				pos += 2;
			}
		}
		return buf;
	}

	/**
	 * Request failure shows state 42.
	 */
	public static void onRequestFailed()
	{
		busy = false;
		hasData = false;
		setScreen(42);
	}

	/**
	 * Shows error state 36 with the code; handler 58 there returns to state 40.
	 */
	public static void onRegisterFailed(int code)
	{
		busy = false;
		hasData = false;
		resultCode = code;
		pendingReturn = 40;
		setScreen(36);
	}

	/**
	 * A non-null code is kept as the team code, marks the account registered (vars[199] 1), is
	 * saved and shows state 44; null shows state 42.
	 */
	public static void onCodeReceived(byte[] code)
	{
		hasData = false;
		if (code != null) {
			hasData = true;
			teamLen = code.length;
			for (int i = 0; i < code.length; i++) {
				teamBytes[i] = code[i];
			}
		}
		busy = false;
		if (hasData) {
			registered = 1;
			vars[199] = 1;
			saveRecord();
			setScreen(44);
			return;
		}
		setScreen(42);
	}

	/**
	 * Like onRegisterFailed, returning to state 41.
	 */
	public static void onLoginFailed(int code)
	{
		busy = false;
		hasData = false;
		resultCode = code;
		pendingReturn = 41;
		setScreen(36);
	}

	/**
	 * Redeem success: registered, saved, state 44.
	 */
	public static void onRedeemed()
	{
		busy = false;
		hasData = true;
		registered = 1;
		vars[199] = 1;
		saveRecord();
		setScreen(44);
	}

	/**
	 * Stores the list as a text in scriptBuf[0] in the layout copyTeamBytes reads, then shows
	 * state 43.
	 */
	public static void onListReceived(byte[][] entries)
	{
		busy = false;
		listCount = entries.length;
		scriptBuf[0][0] = (byte) entries.length;
		int pos = 1;
		for (int i = 0; i < entries.length; i++) {
			scriptBuf[0][pos + 0] = (byte) entries[i].length;
			scriptBuf[0][pos + 1] = 0;
			pos += 2;
			int j = 0;
			while (j < entries[i].length) {
				scriptBuf[0][pos] = entries[i][j];
				j++;
				pos++;
			}
		}
		setScreen(43);
	}

	public static void onRedeemFailed(int code)
	{
		busy = false;
		hasData = false;
		resultCode = code;
		pendingReturn = 2;
		setScreen(36);
	}

	public static void onCancelled()
	{
		busy = false;
		setScreen(37);
	}

	/**
	 * Upload failure returns to state 44 after the error state.
	 */
	public static void onUploadFailed(int code)
	{
		busy = false;
		resultCode = code;
		pendingReturn = 44;
		setScreen(36);
	}

	/**
	 * Opens a native TextScreen in mode 0 (1 in openSaved, 2 in openNew) and marks it open for
	 * closeScreen.
	 */
	private static void openEditor()
	{
		screen = new TextScreen(host, "", 0);
		screen.show(javax.microedition.lcdui.Display.getDisplay(GameEngine.midlet));
		screenReady = true;
	}

	private static void openSaved()
	{
		// A registered account pre-fills the saved name.
		if (registered == 1) {
			char[] nameChars = new char[40];
			int i;
			// Copies the saved name's nameLen characters.
			for (i = 0; i < nameLen; i++) {
				nameChars[i] = (char) (nameBytes[i] & 0xff);
			}
			String name = new String(nameChars, 0, i);
			screen = new TextScreen(host, name, 1);
			System.gc();
		} else {
			screen = new TextScreen(host, "", 1);
		}
		screen.show(javax.microedition.lcdui.Display.getDisplay(GameEngine.midlet));
		screenReady = true;
	}

	private static void openNew()
	{
		screen = new TextScreen(host, "", 2);
		screen.show(javax.microedition.lcdui.Display.getDisplay(GameEngine.midlet));
		screenReady = true;
	}

	/**
	 * Dismisses the open TextScreen; returns false when none is open.
	 */
	public static boolean closeScreen()
	{
		if (screenReady) {
			screen.dismiss();
			return true;
		}
		return false;
	}

	/**
	 * A null name shows state 39; otherwise the account is stored and a register request is queued
	 * with the usual 4-tick delay. id is cut to an int.
	 */
	public static void onRegistered(String name, long id, String code)
	{
		screenReady = false;
		screen = null;
		if (name == null) {
			setScreen(39);
			return;
		}
		accountId = (int) id;
		nameLen = name.length();
		for (int i = 0; i < name.length(); i++) {
			nameBytes[i] = (byte) name.charAt(i);
		}
		codeLen = code.length();
		for (int i = 0; i < code.length(); i++) {
			codeBytes[i] = (byte) code.charAt(i);
		}
		pendingOp = 1;
		opDelay = 4;
		setScreen(48);
	}

	public static void onLoggedIn(String name, String code)
	{
		screenReady = false;
		screen = null;
		if (name == null) {
			setScreen(39);
			return;
		}
		nameLen = name.length();
		for (int i = 0; i < name.length(); i++) {
			nameBytes[i] = (byte) name.charAt(i);
		}
		codeLen = code.length();
		for (int i = 0; i < code.length(); i++) {
			codeBytes[i] = (byte) code.charAt(i);
		}
		pendingOp = 2;
		opDelay = 4;
		setScreen(48);
	}

	public static void onCodeEntered(String code)
	{
		screenReady = false;
		screen = null;
		if (code == null) {
			setScreen(39);
			return;
		}
		teamLen = code.length();
		for (int i = 0; i < code.length(); i++) {
			teamBytes[i] = (byte) code.charAt(i);
		}
		pendingOp = 3;
		opDelay = 4;
		setScreen(48);
	}

	/**
	 * Fills scriptBuf[0] with four entries: two team names, a two-digit value and an "a - b" pair
	 * taken from the challengeData record at index * 13.
	 */
	private static void setupChallenge(int index)
	{
		regs[4] = index + 1;
		scriptBuf[0][0] = 4;
		int base = index * 13;
		vars[230] = vars[241];
		vars[232] = vars[241];
		vars[200] = vars[242];
		// The opponent is drawn until it differs from the user's team.
		do {
			vars[201] = Math.abs(GameUtils.nextRandom() % 18);
		} while (vars[201] == vars[200]);
		int offs = readU16(vars[230] * 2 + 1);
		int pos = copyTeamName(0, readU16(vars[200] * 2 + offs + 1), 1);
		int offs2 = readU16(vars[230] * 2 + 1);
		pos = copyTeamName(0, readU16(vars[201] * 2 + offs2 + 1), pos);
		scriptBuf[0][pos + 0] = 2;
		scriptBuf[0][pos + 1] = 0;
		// Field 4 as two digits (45 gives "45"), fields 5 and 6 as "a - b"; fields 7 and 8 set
		// regs 1-3.
		scriptBuf[0][pos + 2] = (byte) (challengeData[base + 4] / 10 + 48);
		scriptBuf[0][pos + 3] = (byte) (challengeData[base + 4] % 10 + 48);
		pos += 4;
		scriptBuf[0][pos + 0] = 5;
		scriptBuf[0][pos + 1] = 0;
		scriptBuf[0][pos + 2] = (byte) (challengeData[base + 5] + 48);
		scriptBuf[0][pos + 3] = 32;
		scriptBuf[0][pos + 4] = 45;
		scriptBuf[0][pos + 5] = 32;
		scriptBuf[0][pos + 6] = (byte) (challengeData[base + 6] + 48);
		regs[1] = challengeData[base + 7];
		regs[2] = challengeData[base + 8] + 1;
		regs[3] = challengeData[base + 8] + 3;
	}

	/**
	 * Fills both sides for a match preview: team names into scriptBuf 0 and 1, ratings into regs
	 * 10-11, team register ranges with wrap from the league's team count, clash-free kit colours,
	 * shirts and league icons.
	 */
	private static void setupMatch()
	{
		loadTeamNames(0, regs[0]);
		loadTeamNames(1, regs[2]);
		regs[10] = teamRating(regs[0], regs[1]);
		regs[11] = teamRating(regs[2], regs[3]);
		regFlags[1] = (byte) (dataBlob[readU16(regs[0] * 2 + 1)] | 0x80);
		regFlags[3] = (byte) (dataBlob[readU16(regs[2] * 2 + 1)] | 0x80);
		loadKitColors(regs[0], regs[1], regs[2], regs[3], true, true);
		imageTables[0][0] = GameEngine.buildImage(shirtImg, shirtImg.length, teamColors[0]);
		imageTables[0][1] = GameEngine.buildImage(shirtImg, shirtImg.length, teamColors[1]);
		imageTables[1][0] = leagueIcons[regs[0]];
		imageTables[1][1] = leagueIcons[regs[2]];
	}

	private static void stepSlot(int keys, int mode)
	{
		// Selections 0-1 edit league regs[0] and team regs[1], 2-3 edit regs[2] and regs[3].
		// Example: selectedIndex 3 gives slot 3.
		int slot = selectedIndex / 2 * 2 + 1;
		// The script has already stepped the register; here its range is set from the league's
		// team count and the value wrapped into it. A league change refreshes the names in
		// scriptBuf.
		byte count = dataBlob[readU16(regs[slot - 1] * 2 + 1)];
		if ((selectedIndex & 1) == 0) {
			regFlags[slot] = (byte) (count | 0x80);
			loadTeamNames(selectedIndex / 2, regs[slot - 1]);
		}
		do {
			// In mode 2 a team equal to the other side's is stepped past in the key's direction.
			if (regs[1] == regs[3] && regs[0] == regs[2] && mode == 2) {
				if ((keys & 1) != 0) {
					regs[slot]--;
				} else {
					regs[slot]++;
				}
			}
			if (regs[slot] < 0) {
				regs[slot] = count - 1;
			}
			if (regs[slot] >= count) {
				regs[slot] = 0;
			}
		} while (regs[1] == regs[3] && regs[0] == regs[2] && mode == 2);
		loadKitColors(regs[0], regs[1], regs[2], regs[3], mode == 2, true);
		imageTables[0][0] = GameEngine.buildImage(shirtImg, shirtImg.length, teamColors[0]);
		imageTables[1][0] = leagueIcons[regs[0]];
		regs[10] = teamRating(regs[0], regs[1]);
		if (mode == 2) {
			imageTables[0][1] = GameEngine.buildImage(shirtImg, shirtImg.length, teamColors[1]);
			imageTables[1][1] = leagueIcons[regs[2]];
			regs[11] = teamRating(regs[2], regs[3]);
		}
	}

	/**
	 * Picks kit colours for two teams. Kit bytes sit at 19-22 of a team entry, or 23-26 with kit
	 * offset 4. Palette entries are 4 bytes: an LE24 colour and an index byte that sameKitColor
	 * compares.
	 */
	private static void loadKitColors(int league1, int team1, int league2, int team2, boolean avoidClash, boolean matchShorts)
	{
		int[] entry = { 0, 0 };
		int[] kit = { 0, 4 };
		entry[0] = readU16(team1 * 2 + readU16(league1 * 2 + 1) + 1);
		entry[1] = readU16(team2 * 2 + readU16(league2 * 2 + 1) + 1);
		// On a clash the second team tries its first kit; if that clashes too it goes back to its
		// second, and on a third clash to its first.
		if (avoidClash && sameKitColor(entry[0], entry[1], kit[0], kit[1])) {
			kit[1] = 0;
			if (sameKitColor(entry[0], entry[1], kit[0], kit[1])) {
				kit[0] = 0;
				kit[1] = 4;
				if (sameKitColor(entry[0], entry[1], kit[0], kit[1])) {
					kit[1] = 0;
				}
			}
		}
		int palette = dataBlob[0] * 2 + 1;
		GameEngine.paletteIndexA = dataBlob[palette + (dataBlob[entry[0] + 20 + kit[0]] & 0x3f) * 4 + 3];
		GameEngine.paletteIndexB = dataBlob[palette + (dataBlob[entry[1] + 20 + kit[1]] & 0x3f) * 4 + 3];
		for (int t = 0; t < 2; t++) {
			// Part 1 takes the main colour (byte 20), part 2 byte 19 and part 4 byte 22; bits 6-7
			// of the main byte choose whether parts 0 and 1 take byte 21's colour: style 0
			// neither, 1 part 0, 2 both.
			int style = dataBlob[entry[t] + 20 + kit[t]] >> 6 & 3;
			teamColors[t][1] = readU32(palette + (dataBlob[entry[t] + 20 + kit[t]] & 0x3f) * 4) & 0xffffff;
			teamColors[t][2] = readU32(palette + dataBlob[entry[t] + 19 + kit[t]] * 4) & 0xffffff;
			teamColors[t][4] = readU32(palette + dataBlob[entry[t] + 22 + kit[t]] * 4) & 0xffffff;
			switch (style) {
			case 0:
				teamColors[t][3] = readU32(palette + (dataBlob[entry[t] + 20 + kit[t]] & 0x3f) * 4) & 0xffffff;
				teamColors[t][0] = readU32(palette + (dataBlob[entry[t] + 20 + kit[t]] & 0x3f) * 4) & 0xffffff;
				break;
			case 1:
				teamColors[t][3] = readU32(palette + (dataBlob[entry[t] + 20 + kit[t]] & 0x3f) * 4) & 0xffffff;
				teamColors[t][0] = readU32(palette + (dataBlob[entry[t] + 21 + kit[t]] & 0x3f) * 4) & 0xffffff;
				break;
			case 2:
				teamColors[t][3] = readU32(palette + (dataBlob[entry[t] + 20 + kit[t]] & 0x3f) * 4) & 0xffffff;
				teamColors[t][0] = readU32(palette + (dataBlob[entry[t] + 21 + kit[t]] & 0x3f) * 4) & 0xffffff;
				teamColors[t][1] = readU32(palette + (dataBlob[entry[t] + 21 + kit[t]] & 0x3f) * 4) & 0xffffff;
				break;
			default:
				break;
			}
			// matchShorts gives part 2 the colour of part 3.
			if (matchShorts) {
				teamColors[t][2] = teamColors[t][3];
			}
		}
	}

	/**
	 * Registers 10-29 get, per lineup slot, the value of its line from formations row 0, or a
	 * fixed value when the player is unavailable; registers 30-40 get the position codes of
	 * formation vars[202].
	 */
	private static void fillRegs()
	{
		int r = 10;
		int form = vars[202] + 1;
		for (int line = 0; line < 5; line++) {
			for (int n = formations[form][line]; n > 0; n--) {
				regs[r] = formations[0][line];
				if ((attr[0 + vars[210 + (r - 10)]] & 0x1f8) != 0) {
					regs[r] = 16757940;
				}
				r++;
			}
		}
		int p = 30;
		int f = vars[202];
		for (int i = 0; i < 11; i++) {
			regs[p] = formationTable[f][i];
			p++;
		}
	}

	/* Sort the league table by points, then goal difference */
	private static void sortTable()
	{
		// Table rows are 5 ints per team from vars[30]: points, wins, draws, losses, goal
		// difference; the bubble sort repeats until no pair is out of order.
		byte[] order = new byte[22];
		int n = vars[193];
		for (int i = 0; i < n; i++) {
			order[i] = (byte) i;
		}
		int swapped = 1;
		while (swapped != 0) {
			swapped = 0;
			for (int i = 0; i < n - 1; i++) {
				byte a = order[i];
				byte b = order[i + 1];
				if (vars[30 + a * 5] < vars[30 + b * 5]
						|| vars[30 + a * 5] == vars[30 + b * 5] && vars[34 + a * 5] < vars[34 + b * 5]) {
					order[i] = b;
					order[i + 1] = a;
					swapped = 1;
				}
			}
		}
		// Sorted rows go to registers in groups of six: team, then its five values.
		for (int i = 0; i < n; i++) {
			byte t = order[i];
			regs[10 + i * 6] = t;
			regs[11 + i * 6] = vars[30 + t * 5];
			regs[12 + i * 6] = vars[31 + t * 5];
			regs[13 + i * 6] = vars[32 + t * 5];
			regs[14 + i * 6] = vars[33 + t * 5];
			regs[15 + i * 6] = vars[34 + t * 5];
		}
	}

	/**
	 * Row of team among the sorted registers; 0 when absent.
	 */
	private static int tablePosition(int team)
	{
		for (int i = 0; i < vars[193]; i++) {
			if (regs[10 + i * 6] == team) {
				return i;
			}
		}
		return 0;
	}

	private static int readU16(int offs)
	{
		return dataBlob[offs + 0] & 0xff | (dataBlob[offs + 1] & 0xff) << 8;
	}

	private static int readU32(int offs)
	{
		return dataBlob[offs + 0] & 0xff | (dataBlob[offs + 1] & 0xff) << 8 | (dataBlob[offs + 2] & 0xff) << 16 | (dataBlob[offs + 3] & 0xff) << 24;
	}

	/**
	 * Scales the team's strength byte 29: 100 gives ((100 - 56) * 91 >> 8) * 10 = 150.
	 */
	private static int teamRating(int league, int team)
	{
		return ((dataBlob[readU16(readU16(league * 2 + 1) + team * 2 + 1) + 29] - 56) * 91 >> 8) * 10;
	}

	/* Team names of a league into scriptBuf[slot] */
	private static void loadTeamNames(int slot, int league)
	{
		int offs = readU16(league * 2 + 1);
		byte count = dataBlob[offs];
		scriptBuf[slot][0] = count;
		int pos = 1;
		for (int i = 0; i < count; i++) {
			// League 5 takes its names from text 129 instead of the team data.
			if (league == 5) {
				int len = formatLine(txtBuf, 0, 129, i);
				scriptBuf[slot][pos] = (byte) len;
				scriptBuf[slot][pos + 1] = 0;
				pos += 2;
				for (int j = 0; j < len; j++) {
					scriptBuf[slot][pos + j] = (byte) txtBuf[j];
				}
				pos += len;
			} else {
				pos = copyTeamName(slot, readU16(i * 2 + readU16(league * 2 + 1) + 1), pos);
			}
		}
	}

	/**
	 * Appends one entry to scriptBuf[slot]: LE16 length, then up to 16 name bytes until a 0,
	 * upper-cased; returns the next position.
	 */
	private static int copyTeamName(int slot, int offs, int pos)
	{
		for (int i = 0; i < 16 && dataBlob[offs + i] != 0; i++) {
			scriptBuf[slot][pos] = (byte) (i + 1);
		}
		scriptBuf[slot][pos + 1] = 0;
		pos += 2;
		for (int i = 0; i < 16 && dataBlob[offs + i] != 0; i++) {
			scriptBuf[slot][pos++] = dataBlob[offs + i];
			if (dataBlob[offs + i] >= 97 && dataBlob[offs + i] <= 122) {
				scriptBuf[slot][pos - 1] -= 32;
			}
		}
		return pos;
	}

	/* Player names and attributes of the own team */
	private static void loadSquad(boolean bench)
	{
		int[] stats = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		int offs = readU16(vars[230] * 2 + 1);
		int base = readU16(vars[200] * 2 + offs + 1) + 30;
		int count;
		int first;
		// The bench view lists 19 players starting from lineup slot 1 (vars[211]).
		if (bench) {
			count = 19;
			first = 211;
		} else {
			count = 20;
			first = 210;
		}
		scriptBuf[0][0] = (byte) count;
		int pos = 1;
		for (int i = 0; i < count; i++) {
			if (editMode && !bench) {
				regs[61 + i] = slotFlags[i] & 3;
			}
			int p = base;
			// Player records start at byte 30 of the team entry: a low-nibble name length (0 means
			// 16), the name and 9 more bytes, so a 7-letter name takes 17 bytes.
			for (int j = 0; j < vars[first + i]; j++) {
				int len;
				if ((len = dataBlob[p] & 0xf) == 0) {
					len = 16;
				}
				p += len + 1 + 9;
			}
			if (!bench) {
				regs[41 + i] = (byte) (dataBlob[p] >> 4 & 0xf);
			}
			int len;
			if ((len = dataBlob[p++] & 0xf) == 0) {
				len = 16;
			}
			scriptBuf[0][pos + 0] = (byte) len;
			scriptBuf[0][pos + 1] = 0;
			pos += 2;
			for (int j = 0; j < len; j++) {
				scriptBuf[0][pos] = dataBlob[p++];
				if (dataBlob[p - 1] >= 97 && dataBlob[p - 1] <= 122) {
					scriptBuf[0][pos] = (byte) (dataBlob[p - 1] - 32);
				}
				pos++;
			}
			int bits = 0;
			int shift = 0;
			// Two LE32 words give ten 6-bit stats scaled to 10..100: raw 63 gives (63 * 90 + 32) /
			// 63 + 10 = 100 and raw 0 gives 10.
			for (int k = 0; k < 10; k++) {
				if (k == 0 || k == 5) {
					bits = readU32(p);
					p += 4;
					shift = 0;
				}
				stats[k] = bits >> shift & (1 << bitWidths[k]) - 1;
				stats[k] = (stats[k] * 90 + (1 << bitWidths[k]) / 2) / ((1 << bitWidths[k]) - 1) + 10;
				shift += bitWidths[k];
			}
			int mark = 0;
			// regs[200 + i] is 6 when the slot holds one of the three marks in vars[254], else 5.
			for (int s = 0; s < 3; s++) {
				if ((vars[254] >> s * 5 & 0x1f) == i) {
					mark |= 2;
				}
			}
			regs[200 + i] = 5 + ((mark & 2) >> 1);
			regs[81 + i] = stats[5];
			regs[101 + i] = stats[0];
			regs[121 + i] = stats[7];
			regs[141 + i] = stats[8];
			// After the stats, the low seven bits of the next byte are the shirt number.
			regs[180 + i] = (byte) (dataBlob[p] & 0x7f);
		}
	}

	/* Player names, numbers and attributes of one side for the match */
	private static void loadPlayers(int side, int offs, int[] stats)
	{
		int start = offs;
		for (int i = 0; i < 20; i++) {
			// Bit 8 of each player's flag text is cleared first and set again for marked players
			// of side 0.
			GameEngine.squadTexts[side][i * 3 + 2][0] &= ~8;
		}
		for (int i = 0; i < 20; i++) {
			int len;
			if ((len = dataBlob[offs++] & 0xf) == 0) {
				len = 16;
			}
			for (int j = 0; j < len; j++) {
				GameEngine.squadTexts[side][i * 3 + 0][j] = (char) dataBlob[offs++];
				if (dataBlob[offs - 1] >= 97 && dataBlob[offs - 1] <= 122) {
					GameEngine.squadTexts[side][i * 3 + 0][j] -= 32;
				}
			}
			if (side == 0) {
				for (int s = 0; s < 3; s++) {
					if ((vars[254] >> s * 5 & 0x1f) == vars[210 + i]) {
						GameEngine.squadTexts[side][i * 3 + 2][0] |= 8;
					}
				}
			}
			for (int j = len; j < 17; j++) {
				GameEngine.squadTexts[side][i * 3 + 0][j] = '\0';
			}
			int num;
			// The shirt number becomes one or two digits, 0-terminated.
			if ((num = dataBlob[offs + 8] & 0x7f) < 10) {
				GameEngine.squadTexts[side][i * 3 + 1][0] = (char) (48 + num % 10);
				GameEngine.squadTexts[side][i * 3 + 1][1] = '\0';
			} else {
				GameEngine.squadTexts[side][i * 3 + 1][0] = (char) (48 + num / 10);
				GameEngine.squadTexts[side][i * 3 + 1][1] = (char) (48 + num % 10);
				GameEngine.squadTexts[side][i * 3 + 1][2] = '\0';
			}
			offs += 9;
		}
		// Stats follow lineup order for the eleven starters and are weighted: a scaled 100 with
		// weight 40 gives 100 * 40 / 100 = 40.
		for (int i = 0; i < 11; i++) {
			int p = start;
			for (int j = 0; j < vars[210 + i]; j++) {
				int len;
				if ((len = dataBlob[p] & 0xf) == 0) {
					len = 16;
				}
				p += len + 1 + 9;
			}
			int shift;
			if ((shift = dataBlob[p] & 0xf) == 0) {
				shift = 16;
			}
			int q = p + (shift + 1);
			int bits = 0;
			for (int k = 0; k < 10; k++) {
				if (k == 0 || k == 5) {
					bits = readU32(q);
					q += 4;
					shift = 0;
				}
				stats[k] = bits >> shift & (1 << bitWidths[k]) - 1;
				stats[k] = ((stats[k] * 90 + (1 << bitWidths[k]) / 2) / ((1 << bitWidths[k]) - 1) + 10) * weights[k] / 100;
				shift += bitWidths[k];
			}
			// The two bits after the tenth field and bit 7 of the number byte form stats[10];
			// stats[11] is the number.
			stats[10] = ((bits >> shift & 3) << 1) | (dataBlob[q] >> 7 & 1);
			stats[11] = dataBlob[q] & 0x7f;
			GameEngine.setPlayerStats(side, i, stats);
		}
	}

	/**
	 * Clash test on the palette index byte of each team's main kit colour.
	 */
	private static boolean sameKitColor(int entry1, int entry2, int kit1, int kit2)
	{
		int palette = dataBlob[0] * 2 + 1 + 3;
		if (dataBlob[palette + (dataBlob[entry1 + 20 + kit1] & 0x3f) * 4] == dataBlob[palette + (dataBlob[entry2 + 20 + kit2] & 0x3f) * 4]) {
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds the round's pairs and keeps the pair containing the user's team vars[192] in vars
	 * 233 and 234.
	 */
	private static void findPair()
	{
		makePairs(vars[185], vars[193]);
		for (int i = 0; i < vars[193] / 2; i++) {
			if (pairs[i][0] == vars[192] || pairs[i][1] == vars[192]) {
				vars[233] = pairs[i][0];
				vars[234] = pairs[i][1];
			}
		}
	}

	/**
	 * Fills the engine for a match: mode, lineups, kits, labels and names, unit state and player
	 * stats for both sides. userKey (team | league << 8) marks the user's side; when the user's
	 * team is away, teamsSwapped is set and the user's data still goes to side 0.
	 */
	private static void prepareMatch()
	{
		int homeLeague = vars[230];
		int awayLeague = vars[232];
		int homeTeam = vars[200];
		int awayTeam = vars[201];
		int userKey = homeTeam | homeLeague << 8;
		GameEngine.matchType = 2;
		// Mode 2 plays the user's pairing of the current round and passes both table positions.
		if (vars[194] == 2) {
			findPair();
			homeTeam = vars[233];
			awayTeam = vars[234];
			userKey = vars[192] | homeLeague << 8;
			GameEngine.matchType = 1;
			sortTable();
			if (vars[192] == homeTeam) {
				GameEngine.userTablePos = tablePosition(homeTeam);
				GameEngine.opponentTablePos = tablePosition(awayTeam);
				attr[60] = awayTeam | homeLeague << 8;
			} else {
				GameEngine.userTablePos = tablePosition(awayTeam);
				GameEngine.opponentTablePos = tablePosition(homeTeam);
				attr[60] = homeTeam | homeLeague << 8;
			}
		} else if (vars[194] == 3 || vars[194] == 4) {
			// Challenge modes set up the scenario from record vars[231].
			if (!editMode) {
				int base = vars[231] * 13;
				int[] scenario = new int[11];
				scenario[0] = challengeData[base + 5];
				scenario[1] = challengeData[base + 6];
				scenario[3] = challengeData[base + 4];
				scenario[4] = 0;
				scenario[5] = challengeData[base + 9];
				scenario[6] = challengeData[base + 11] << 16;
				scenario[7] = challengeData[base + 12] << 16;
				scenario[8] = challengeData[base + 10];
				scenario[9] = challengeData[base + 8];
				scenario[10] = challengeData[base + 7];
				// challengeData field 4 picks the period: below 45 gives 1, below 90 gives 2, below
				// 105 gives 3 and below 120 gives 4, the last two minus 90. Example: 100 gives
				// period 3 and value 10.
				if (scenario[3] < 45) {
					scenario[2] = 1;
				} else if (scenario[3] < 90) {
					scenario[2] = 2;
				} else if (scenario[3] < 105) {
					scenario[2] = 3;
					scenario[3] -= 90;
				} else if (scenario[3] < 120) {
					scenario[2] = 4;
					scenario[3] -= 90;
				}
				GameEngine.setupScenario(scenario);
				homeLeague = vars[230];
				awayLeague = vars[232];
				homeTeam = vars[200];
				awayTeam = vars[201];
			}
			GameEngine.matchType = 3;
		}
		GameEngine.mode = levelMap[vars[3]];
		GameEngine.difficultyScale = 4 - vars[4];
		for (int i = 0; i < 11; i++) {
			GameEngine.lineupSlots[0][i] = (byte) vars[210 + i];
			GameEngine.lineupSlots[1][i] = (byte) i;
		}
		int[] stats = new int[12];
		loadKitColors(homeLeague, homeTeam, awayLeague, awayTeam, true, false);
		if ((homeTeam | homeLeague << 8) == userKey) {
			GameEngine.teamsSwapped = false;
		} else {
			GameEngine.teamsSwapped = true;
		}
		int entry;
		int league;
		int team;
		if ((homeTeam | homeLeague << 8) == userKey) {
			entry = readU16(homeTeam * 2 + readU16(homeLeague * 2 + 1) + 1);
			league = homeLeague;
			team = homeTeam;
			GameEngine.matchRecord[2] = (short) homeLeague;
			GameEngine.matchRecord[3] = (short) homeTeam;
			GameEngine.matchRecord[4] = (short) awayLeague;
			GameEngine.matchRecord[5] = (short) awayTeam;
		} else {
			entry = readU16(awayTeam * 2 + readU16(awayLeague * 2 + 1) + 1);
			league = awayLeague;
			team = awayTeam;
			GameEngine.matchRecord[2] = (short) awayLeague;
			GameEngine.matchRecord[3] = (short) awayTeam;
			GameEngine.matchRecord[4] = (short) homeLeague;
			GameEngine.matchRecord[5] = (short) homeTeam;
		}
		// League 5 takes label and name from texts 130 and 129; other leagues from bytes 16-18 and
		// 0-15 of the entry, upper-cased.
		if (league == 5) {
			int len = formatLine(txtBuf, 0, 130, team);
			for (int i = 0; i < 3; i++) {
				if (i < len) {
					GameEngine.labelChars[0][i] = txtBuf[i];
				} else {
					GameEngine.labelChars[0][i] = '\0';
				}
			}
			int len2 = formatLine(txtBuf, 0, 129, team);
			for (int i = 0; i < 16; i++) {
				if (i < len2) {
					GameEngine.playerNames[0][i] = txtBuf[i];
				} else {
					GameEngine.playerNames[0][i] = '\0';
				}
			}
		} else {
			for (int i = 0; i < 3; i++) {
				GameEngine.labelChars[0][i] = (char) dataBlob[entry + 16 + i];
				if (GameEngine.labelChars[0][i] >= 'a' && GameEngine.labelChars[0][i] <= 'z') {
					GameEngine.labelChars[0][i] -= 32;
				}
			}
			for (int i = 0; i < 16; i++) {
				GameEngine.playerNames[0][i] = (char) dataBlob[entry + 0 + i];
				if (GameEngine.playerNames[0][i] >= 'a' && GameEngine.playerNames[0][i] <= 'z') {
					GameEngine.playerNames[0][i] -= 32;
				}
			}
		}
		// Unit state of the user's side: formation and value from vars 202 and 203 plus its kit
		// colours; the opponent later uses its stored formation and 3.
		stats[0] = 1;
		stats[1] = (byte) vars[202];
		stats[2] = (byte) vars[203];
		stats[3] = 0;
		stats[4] = 0;
		int side = 0;
		if (GameEngine.teamsSwapped) {
			side = 1;
		}
		for (int i = 0; i < 5; i++) {
			stats[5 + i] = teamColors[side][i];
		}
		GameEngine.loadUnitState(0, stats);
		// Player records start 30 bytes into the team entry.
		entry += 30;
		loadPlayers(0, entry, stats);
		int entry2;
		int league2;
		int team2;
		if ((homeTeam | homeLeague << 8) == userKey) {
			entry2 = readU16(awayTeam * 2 + readU16(awayLeague * 2 + 1) + 1);
			league2 = awayLeague;
			team2 = awayTeam;
		} else {
			entry2 = readU16(homeTeam * 2 + readU16(homeLeague * 2 + 1) + 1);
			league2 = homeLeague;
			team2 = homeTeam;
		}
		if (league2 == 5) {
			int len = formatLine(txtBuf, 0, 130, team2);
			for (int i = 0; i < 3; i++) {
				if (i < len) {
					GameEngine.labelChars[1][i] = txtBuf[i];
				} else {
					GameEngine.labelChars[1][i] = '\0';
				}
			}
			int len2 = formatLine(txtBuf, 0, 129, team2);
			for (int i = 0; i < 16; i++) {
				if (i < len2) {
					GameEngine.playerNames[1][i] = txtBuf[i];
				} else {
					GameEngine.playerNames[1][i] = '\0';
				}
			}
		} else {
			for (int i = 0; i < 3; i++) {
				GameEngine.labelChars[1][i] = (char) dataBlob[entry2 + 16 + i];
				if (GameEngine.labelChars[1][i] >= 'a' && GameEngine.labelChars[1][i] <= 'z') {
					GameEngine.labelChars[1][i] -= 32;
				}
			}
			for (int i = 0; i < 16; i++) {
				GameEngine.playerNames[1][i] = (char) dataBlob[entry2 + 0 + i];
				if (GameEngine.playerNames[1][i] >= 'a' && GameEngine.playerNames[1][i] <= 'z') {
					GameEngine.playerNames[1][i] -= 32;
				}
			}
		}
		stats[0] = 0;
		stats[1] = dataBlob[entry2 + 27] >> 4 & 0xf;
		stats[2] = 3;
		stats[3] = 1;
		stats[4] = 0;
		int side2 = 1;
		if (GameEngine.teamsSwapped) {
			side2 = 0;
		}
		for (int i = 0; i < 5; i++) {
			stats[5 + i] = teamColors[side2][i];
		}
		GameEngine.loadUnitState(1, stats);
		entry2 += 30;
		loadPlayers(1, entry2, stats);
	}

	/* Random order of the league rounds */
	private static void shuffleRounds(int n)
	{
		int i = 0;
		while (i < n) {
			while (true) {
				// Each draw is retried until it differs from all earlier ones, giving a
				// permutation of 0..n-1 in vars[140..].
				vars[140 + i] = (random.nextInt() & 0xffff) % n;
				int dup = 0;
				for (int j = 0; j < i; j++) {
					if (vars[140 + j] == vars[140 + i]) {
						dup = 1;
						break;
					}
				}
				if (dup == 0) {
					i++;
					break;
				}
			}
		}
	}

	/* Pairings of a league round (circle method) */
	private static void makePairs(int round, int count)
	{
		int r = vars[140 + round];
		int p = 0;
		int start;
		// Team count - 1 stays fixed while the others rotate: with 4 teams round 0 pairs (0,3) and
		// (1,2), round 1 (3,2) and (0,1), so the fixed team plays at home on odd rounds.
		if ((r & 1) == 0) {
			start = r / 2;
		} else {
			start = (count - 1) / 2 + r / 2 + 1;
		}
		for (int i = 0; i < count / 2; i++) {
			int home = (start + i) % (count - 1);
			int away;
			if (i == 0) {
				if ((r & 1) != 0) {
					away = home;
					home = count - 1;
				} else {
					away = count - 1;
				}
			} else {
				away = (count - 1 - i + start) % (count - 1);
			}
			pairs[p][0] = (byte) home;
			pairs[p][1] = (byte) away;
			p++;
		}
	}

	/* Play a league round; the user's match ends with result */
	private static void playRound(int result)
	{
		for (int i = 0; i < vars[193] / 2; i++) {
			int score;
			if (pairs[i][0] != vars[192] && pairs[i][1] != vars[192]) {
				score = simulateMatch(pairs[i][0], pairs[i][1]);
			} else {
				score = result;
			}
			byte home = pairs[i][0];
			byte away = pairs[i][1];
			// Home goals sit in the low byte and away goals from bit 16, the packing simulateMatch
			// returns.
			int homeGoals = score & 0xff;
			int awayGoals = score >> 16;
			regs[10 + i * 4] = home;
			regs[11 + i * 4] = away;
			regs[12 + i * 4] = homeGoals;
			regs[13 + i * 4] = awayGoals;
			int homeRow = home * 5;
			int awayRow = away * 5;
			// A draw gives 1 point each and a win 3; wins, draws, losses and goal difference are
			// counted in each team's row.
			if (homeGoals == awayGoals) {
				vars[30 + homeRow]++;
				vars[30 + awayRow]++;
				vars[32 + homeRow]++;
				vars[32 + awayRow]++;
			} else if (homeGoals > awayGoals) {
				vars[30 + homeRow] += 3;
				vars[31 + homeRow]++;
				vars[33 + awayRow]++;
			} else {
				vars[30 + awayRow] += 3;
				vars[33 + homeRow]++;
				vars[31 + awayRow]++;
			}
			vars[34 + homeRow] += homeGoals - awayGoals;
			vars[34 + awayRow] += awayGoals - homeGoals;
		}
	}

	/**
	 * Each side gets five zone strengths from byte 29 with noise, home -6..+9 and away -7..+8.
	 * Each side in turn starts 7..14 duels: a won duel moves the ball on, past zone 4 a goal
	 * follows when a random byte exceeds 64 (191 of 256), and a lost duel turns possession and
	 * mirrors the zone.
	 */
	private static int simulateMatch(int home, int away)
	{
		int[] goals = new int[2];
		int[][] strength = new int[2][5];
		goals[0] = 0;
		goals[1] = 0;
		int offs = readU16(vars[230] * 2 + 1);
		int entry1 = readU16(home * 2 + offs + 1);
		int entry2 = readU16(away * 2 + offs + 1);
		for (int z = 0; z < 5; z++) {
			strength[0][z] = dataBlob[entry1 + 29] + ((random.nextInt() & 0xf) - 6);
			strength[1][z] = dataBlob[entry2 + 29] + ((random.nextInt() & 0xf) - 7);
		}
		int attacks = 7 + (random.nextInt() & 7);
		for (int t = 0; t < 2; t++) {
			int side = t;
			int zone = 2;
			for (int a = 0; a < attacks; a++) {
				if (strength[side][zone] + (random.nextInt() >> 7 & 7) + 2 >= strength[side ^ 1][4 - zone] + (random.nextInt() & 7)) {
					if (++zone == 5) {
						if ((random.nextInt() >> 9 & 0xff) > 64) {
							goals[side]++;
							zone = 2;
						} else {
							zone = 1;
						}
						side ^= 1;
					}
				} else {
					side ^= 1;
					if ((zone = 4 - zone) <= 0) {
						zone = 1;
					}
				}
			}
		}
		int result = goals[1] << 16 | goals[0];
		System.gc();
		return result;
	}

	/**
	 * Sets registers 30-32 from regs[1] values 0..4; other values leave them as they are.
	 */
	private static void refreshPlayers()
	{
		switch (regs[1]) {
		case 0:
			regs[30] = 3;
			regs[31] = 3;
			regs[32] = 1;
			return;
		case 1:
			regs[30] = 0;
			regs[31] = 0;
			regs[32] = 0;
			return;
		case 2:
			regs[30] = 1;
			regs[31] = 1;
			regs[32] = 1;
			return;
		case 3:
			regs[30] = 3;
			regs[31] = 3;
			regs[32] = 3;
			return;
		case 4:
			regs[30] = 2;
			regs[31] = 2;
			regs[32] = 1;
			break;
		default:
			break;
		}
	}

	/* Save or load the given table as the record of the given screen */
	public static void loadOrSaveTable(int[] table, int screenNum, boolean save)
	{
		// vars and screenId are swapped only for the call; loadRecord and saveRecord catch their
		// own errors, so both are always restored, which also undoes loadRecord's screen 2
		// rewrite.
		int[] savedVars = vars;
		int savedScreen = screenId;
		vars = table;
		screenId = screenNum;
		if (save) {
			saveRecord();
		} else {
			loadRecord();
		}
		vars = savedVars;
		screenId = savedScreen;
	}

	/**
	 * Clears attr, sets the -101 markers that state 20 reads as off, and saves it as record 31.
	 */
	private static void resetAttr()
	{
		for (int i = 0; i < 256; i++) {
			attr[i] = 0;
		}
		attr[40] = 0;
		attr[42] = 0;
		attr[44] = -101;
		attr[48] = -101;
		loadOrSaveTable(attr, 31, true);
	}

	/**
	 * attr 20-39 hold three stat bytes per player, low byte first, unpacked into registers 81, 101
	 * and 121 onward.
	 */
	private static void loadStats()
	{
		for (int i = 0; i < 20; i++) {
			regs[81 + i] = (attr[20 + i] & 0xff) >> 0;
			regs[101 + i] = (attr[20 + i] & 0xff00) >> 8;
			regs[121 + i] = (attr[20 + i] & 0xff0000) >> 16;
		}
	}

	/**
	 * Without randomize (and slot not 254) vars[254] takes the kept marks from vars[slot].
	 * Otherwise vars[slot] gets three 5-bit marks 1..19: count 0..2 decides how many more are
	 * drawn afresh after the first and later fields repeat the last, so count 0 gives three equal
	 * marks.
	 */
	private static void setRandomFlag(int slot, boolean randomize)
	{
		if (!randomize && slot != 254) {
			vars[254] = vars[slot];
		} else {
			vars[slot] = 0;
			int count = (GameUtils.nextRandom() & 0xff) % 3;
			int v = 0;
			for (int i = 0; i < 3; i++) {
				if (i <= count) {
					v = (GameUtils.nextRandom() & 0xff) % 19 + 1;
				}
				vars[slot] |= v << i * 5;
			}
		}
		// Bit 0x10000 in vars[254] records that the marks came from slot 253.
		vars[254] &= ~0x10000;
		if (slot == 253) {
			vars[254] |= 0x10000;
		}
	}

	/**
	 * Chooses the state by which links exist for the team: both gives 50, only the first 52, none
	 * 53, only the second 51. The second link only counts when moreGamesMode is 1.
	 */
	private static void checkProductLinks(int current)
	{
		int noFirst = 0;
		int noSecond = 0;
		int next = current;
		if (productUrls[regs[11]][0] == null) {
			noFirst = 1;
		}
		if (moreGamesMode == 1 && productUrls[regs[11]][1] == null) {
			noSecond = 1;
		}
		if (noFirst == 0 && noSecond == 0) {
			next = 50;
		} else if (noFirst == 0 && noSecond != 0) {
			next = 52;
		} else if (noFirst != 0 && noSecond != 0) {
			next = 53;
		} else if (noFirst != 0) {
			next = 51;
		}
		if (productCount < 2) {
			regs[10] = 6;
		}
		// A state change also clears pauseTicks, so the script runs again.
		if (next != current) {
			setScreen(next);
			pauseTicks = 0;
		}
	}
}
