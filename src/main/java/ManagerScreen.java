/*
 * Drives the menu screens from a binary layout file, screenData, whose tables are found by key:
 * key 0 holds length-prefixed texts, 1 option groups, 2 screen records and 4 panel layouts.
 * loadStage builds the menu one stage per call, and stage 5 opens screen 0. After that, update
 * paints with drawScreen and then reads keys with handleInput on each frame. Keys reach
 * executeAction and dispatchKey, which change settings, team choices, the line-up order and a
 * knockout bracket held in static fields, and which call enterScreen to move between screens.
 * Settings and tournament progress are written to a record store by saveSettings and read back by
 * loadSettings in the constructor.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ManagerScreen
  implements Constants
{
  /**
   * enterScreen sends screen 0 to screen 1 when this is -1, and screen 32 to screen 33 unless this
   * is 1.
   */
  public static byte state;
  /**
   * Index into images that drawText uses as its glyph sheet; setFrameIndex values 0 to 4 select
   * the palette variants built in loadStage stage 1.
   */
  public static int frameIndex;
  public static Image[] images;
  /**
   * Font table. Bytes 0..255 map a character code to a glyph number, with 255 meaning none. From
   * byte 256 each glyph has a 6-byte record read as width, height, sheet x, sheet y and, at index
   * 5, an offset subtracted from y when drawing. Byte 377 is 256 + 20 * 6 + 1, the height field of
   * glyph record 20, and it is tripled into fontHeight wherever line spacing is needed.
   */
  public static byte[] fontMetrics;
  private static Image background;
  private static Image[] icons;
  private static Image arrowImage;
  private static byte[] arrowsData;
  /**
   * Contents of /menu.bin. It starts with an entry count and 8-byte key/offset pairs, and each
   * offset points to a table of an int count followed by int offsets. Screen records are patched
   * in place while the menu runs: the parent screen at byte 4, the last selection at byte 5, row
   * counts and the left soft key label.
   */
  public static byte[] screenData;
  /**
   * Option index chosen for each menu item, cleared by enterScreen. wrapText stores its line
   * lengths in the same array.
   */
  private static int[] values;
  private static byte[] textBuffer;
  private static byte[] digitBuffer;
  private static char[] charBuffer;
  private static byte[] lineBuffer;
  private static int[] savedValues;
  private static Font[] fonts;
  private static int[] lineHeights;
  private static int currentScreen;
  private static int scrollOffset;
  /**
   * Horizontal scroll range in pixels; enterScreen sets it to 0 and scrollStep to 32, and the
   * enter hooks of screens 16, 17 and 18 widen it.
   */
  private static int maxScroll;
  private static int scrollStep;
  private static int parentScreen;
  private static int firstVisibleItem;
  private static int selectedItem;
  /**
   * Rows of the scroll panel hidden at the top; drawBracket also reads it as 15-pixel vertical
   * steps.
   */
  private static int itemScroll;
  /**
   * Nonzero when content does not fit, so drawScreen paints the arrows that displayFlags selects.
   */
  private static int overflow;
  /**
   * Arrow bits read by drawArrows: 1 left, 2 right, 4 up, 8 down.
   */
  private static int displayFlags;
  private static int nextScreen;
  /**
   * Taken from bit 0 of the panel layout flags; when it is false the selection stops at the ends
   * of the list instead of wrapping.
   */
  private static boolean verticalWrap;
  private static boolean showItemBars;
  /**
   * Set by actions that start a match; update then calls resetGame(true), which clears it.
   */
  private static boolean matchRequested;
  /**
   * Set by back actions and read by enterScreen and the leave hooks; enterScreen clears it as its
   * last step.
   */
  private static boolean backPressed;
  private static int itemCount;
  private static int itemsOffset;
  /**
   * Panel that lists the selectable items; cursorPanelOffset is the offset of its 18-byte record.
   */
  private static int cursorPanel;
  private static int cursorPanelOffset;
  /**
   * Top y of each menu item relative to the cursor panel, filled by layoutRows. The entry at
   * itemCount holds the total height, so handleInput can read the bottom of any selected item from
   * the entry after it.
   */
  private static short[] rowOffsets;
  private static int rowCount;
  private static int rowsOffset;
  /**
   * First wrapped line shown on a paged text screen; lineCount, filled by wrapText, is the total.
   */
  private static int firstLine;
  private static int lineCount;
  /**
   * Frames left to repaint. drawScreen paints only while this is above 0 and lowers it by one each
   * time, so key handlers set it to 1 to request one repaint.
   */
  public static int redrawCounter;
  /**
   * Pixel x of each table column, filled by setColumnStarts from a mask string.
   */
  private static int[] columnStarts;
  /**
   * Only the width of this string in the bold font matters: half of it separates the two numbers
   * of a score row or the two team codes.
   */
  private static String scoreGap = "xxxx";
  /**
   * setColumnStarts turns each run of characters other than 'x' into a column placed at the drawn
   * width of the text before it. The width of the whole mask less 128 becomes the horizontal
   * scroll range of the line-up screens.
   */
  private static String layoutMask = "xxx8txxxxxxxxxxxxxx88x88x88x88x88x88x88xxxxxxxxxxx";
  private static String sizeMask = "xxxxxxxxxxxxx88x";
  /**
   * Rows of zero-terminated text drawn by drawLabel.
   */
  public static byte[][] stringTable;
  /**
   * Nine length-prefixed rows copied from option group 4 by resetGame.
   */
  public static byte[][] tableA;
  public static byte[][] teamSlots;
  /**
   * Nine length-prefixed rows copied from option group 3 by resetGame.
   */
  public static byte[][] slotRows;
  public static byte[] dataBlob;
  private static byte[] bracketTeams;
  /**
   * Teams of the current round, copied out of bracketTeams by copyRoundTeams; the teams at indexes
   * i and i + 1, for even i, meet.
   */
  private static byte[] roundTeams;
  /**
   * Tournament round index, where 0 is the first round of 16 teams; each round holds 16 >> round
   * teams.
   */
  private static byte round;
  private static byte roundReached;
  private static byte difficulty;
  /**
   * Maps each line-up slot to a squad player number. Swaps in dispatchKey change it, and resetGame
   * loads both squads through it.
   */
  private static byte[] order;
  private static int formation;
  private static int tactic;
  private static int level;
  /**
   * Set to 1, 2 or 3 from the mode menu on screen 4; the bracket code runs only for 2, and only 3
   * allows two human players.
   */
  public static int gameMode;
  /**
   * Tournament team, kept in the saved record and restored to selectedTeam when screen 2 is left.
   */
  private static int savedTeam;
  public static int soundOn;
  public static int musicSetting;
  /**
   * Team the player controls; resetGame compares it with teamIndexA to choose the side.
   */
  public static int selectedTeam;
  public static int teamIndexA;
  public static int teamIndexB;
  /**
   * Line-up slot waiting for a swap partner, or -1 when none is marked.
   */
  private static int markedSlot;
  private static int substitutionCount;
  /**
   * Bench slots already used in a substitution on screen 18, at most three; resetGame sets them to
   * -1.
   */
  private static byte[] bannedSlots;
  /**
   * Match figures in pairs of two: action 65 shows 0/1, action 70 shows 10/11 as percentages, and
   * screen 21 computes 10/11 from the counts at 12/13.
   */
  public static int[] scores;
  private static byte[] slotPositions;
  /**
   * Status per squad player. Values 1 to 4 draw different marks in the line-up, and 2 or 4 makes
   * the row unavailable.
   */
  public static byte[] playerStatus;
  private static byte[] usedPicks;
  private static Image userImage;
  private static byte[] userData;
  private static String[] teamNames;
  private static String[] teamCodes;
  /**
   * Row fill colour for each slot position value; index 10 is the value every slot has before
   * Game.getFormation fills slotPositions.
   */
  private static int[] rowColors = { 15002871, 15002871, 15002871,
    15002871, 15002871, 15002871, 15002871, 15002871,
    15002871, 15002871, 12371153 };
  public static int fontHeight = 0;
  /**
   * Key sequences for the five toggles, each ended by -1. The numbers are the key bits that
   * handleInput tests.
   */
  private static int[][] cheatCodes = { { 4, 4, 1, 2, 8, 4, -1 }, { 4, 4, 4, 4, 8, 4, -1
    }, { 1, 1, 1, 1, 2, 4, -1 }, { 2, 2, 2, 2, 1, 8, -1 }, { 8, 8, 8, 8, 4, 2, -1 }
  };
  /**
   * Number of keys of each sequence matched so far.
   */
  private static int[] cheatProgress = new int[5];
  /**
   * Toggle 0 shortens match time to 10 and toggle 1 is used up in resetGame; toggles 2, 3 and 4
   * act once in handleInput and switch themselves off.
   */
  public static boolean[] toggles = { false, false, false,
    false, false, false };
  public static byte[] charMap;
  /**
   * Adds one pixel after each glyph when set; drawLabel turns it back on after each call.
   */
  public static boolean textSpacing = true;
  /**
   * Raised by 2 in onEnter after a result with a goal margin above 5 and kept at least
   * minPressure, which the music setting sets to 0, 10 or 20.
   */
  public static int pressure = 0;
  public static int minPressure = 0;
  /**
   * Both arrays are indexed by hintIndex, which is 0 for action 1 and 1..9 for actions 108..116.
   * The text ID is written into the first row of screen 29, and action 2 draws the title ID.
   */
  private static byte[] hintTitleIds = { 51, 52, 53, 54, 55, 56, 57, 58, 59, 60 };
  private static byte[] hintTextIds = { 41, 42, 43, 44, 45, 46, 47, 48, 49, 50 };
  private static int hintIndex;

  /**
   * Sets the field only; callers pass 0 to 4, the indexes filled in images.
   */
  public static void setFrameIndex(int index)
  {
    frameIndex = index;
  }

  /**
   * Allocates the arrays that live for the whole run. The sound default comes from the
   * Sound-Default application property, which accepts only On/ON and Off/OFF, and loadSettings
   * then overwrites these defaults with any saved values.
   */
  public ManagerScreen()
  {
    charMap = Game.loadResource(1);
    scores = new int[14];
    playerStatus = new byte[15];
    bannedSlots = new byte[3];
    stringTable = new byte[22][17];
    tableA = new byte[9][16];
    teamSlots = new byte[2][4];
    slotRows = new byte[9][20];
    columnStarts = new int[10];
    bracketTeams = new byte[32];
    roundTeams = new byte[16];
    order = new byte[16];
    savedValues = new int[6];
    usedPicks = new byte[16];
    System.gc();
    soundOn = 1;
    String str;
    if (((str = Game.midlet.getAppProperty("Sound-Default")) != null)
        && ((str.equals("On")) || (str.equals("ON"))))
      soundOn = 1;
    else if ((str != null) && ((str.equals("Off")) || (str.equals("OFF"))))
      soundOn = 0;
    musicSetting = 0;
    level = 1;
    // Starts from the identity line-up, with slot i holding player i.
    for (int i = 0; i < 16; ++i)
      order[i] = (byte)i;
    System.gc();
    loadSettings();
  }

  /**
   * Reads /International through Game.loadFile. Byte 17 is the team count, and team records of 360
   * bytes start at byte 24, each with a 16-byte name at 0 and a 3-byte code at 27. For example,
   * team 2 starts at 24 + 720 = 744 and its code at 771. When the load fails, teamNames becomes
   * null and teamCodes keeps its earlier value.
   */
  private static void loadTeamNames()
  {
    dataBlob = Game.loadFile("/International", 5784);
    if (dataBlob != null)
    {
      byte count;
      teamNames = new String[count = dataBlob[17]];
      teamCodes = new String[count];
      for (int i = 0; i < count; ++i)
      {
        int offset = 24 + i * 360;
        teamNames[i] = new String(dataBlob, offset + 0, 16);
        teamCodes[i] = new String(dataBlob, offset + 27, 3);
      }
      System.gc();
      return;
    }
    teamNames = null;
  }

  /**
   * Builds one stage of the menu per call. Any exception is swallowed, and Game.loadStep is still
   * incremented. Stages 6, 7 and any other unlisted stage only increment. Stage 8 resets loadStep
   * to 0 and is the only case that returns true. Stage 4 reads fontMetrics from stage 1, and stage
   * 5 needs screenData, the buffers and the fonts from the stages before it.
   */
  public static boolean loadStage(int stage)
  {
    try
    {
      switch (stage)
      {
      case 0:
      {
        if (playerStatus != null)
        {
          // Copies each of the 11 starters' status from field 32 of the match player data into
          // playerStatus, at the index held in field 36.
          for (int i = 0; i < 11; ++i)
            playerStatus[Game.players[0][i][36]] = (byte)Game.players[0][i][32];
        }
        screenData = Game.loadFile("/menu.bin", 8712);
        loadTeamNames();
        System.gc();
        break;
      }
      case 1:
      {
        fontMetrics = null;
        images = null;
        System.gc();
        // Four palette variants of the font sheet: images[3] repeats palette 1 and images[4]
        // shares images[0], so frame indexes 0 to 4 all resolve to an image.
        images = new Image[5];

        byte[] palettes = Game.loadResource(5);
        byte[] fontData = Game.loadResource(10);
        images[0] = Game.createPaletteImage(fontData, palettes, fontData.length, 0);
        images[2] = Game.createPaletteImage(fontData, palettes, fontData.length, 1);
        images[1] = Game.createPaletteImage(fontData, palettes, fontData.length, 2);
        images[3] = Game.createPaletteImage(fontData, palettes, fontData.length, 1);
        images[4] = images[0];
        setFrameIndex(0);
        System.gc();
        fontMetrics = Game.loadResource(11); break;
      }
      case 2:
      {
        background = Image.createImage("/bg.png");
        arrowImage = Image.createImage("/arrows.png");
        arrowsData = Game.loadFile("/arrows.bin", 16);

        icons = new Image[7];
        icons[0] = null;

        icons[1] = Game.loadImage(19);
        icons[3] = Image.createImage("/divider.png");

        icons[2] = null;
        icons[4] = null;
        icons[5] = null;
        icons[6] = Image.createImage("/mea.png"); break;
      }
      case 3:
      {
        rowOffsets = new short[150];
        values = new int[150];
        charBuffer = new char[300];
        lineBuffer = new byte[300];
        textBuffer = new byte[128];
        digitBuffer = new byte[16];
        slotPositions = new byte[15]; break;
      }
      case 4:
      {
        fonts = new Font[3];
        lineHeights = new int[3];
        // For example, if fontMetrics[377] is 4, fontHeight is 12, font 0 rows use 6 pixels and
        // the other two fonts use 12.
        fontHeight = fontMetrics[377] * 3;
        lineHeights[0] = (fontHeight >> 1);
        lineHeights[1] = fontHeight;
        lineHeights[2] = fontHeight;
        fonts[0] = (fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        break;
      }
      case 5:
      {
        // Opens screen 0 with screen 0 as its parent; enterScreen reads screenData, values and
        // lineHeights, all set up in earlier stages.
        enterScreen(0, 0); break;
      }
      case 8:
        Game.loadStep = 0;
        return true;
      default:
        break;
      }
    }
    catch (Exception e)
    {
    }
    System.gc();
    Game.loadStep += 1;
    return false;
  }

  /**
   * Drops the references to the menu data, images, fonts and buffers and runs the collector.
   * drawScreen and enterScreen read these fields, so loadStage must rebuild them before the menu
   * is shown again.
   */
  public static void releaseResources()
  {
    dataBlob = null;
    screenData = null;
    background = null;
    arrowImage = null;
    Game.sharedData = null;
    if (icons != null)
      icons = null;
    rowOffsets = null;
    values = null;
    charBuffer = null;
    lineBuffer = null;
    textBuffer = null;
    digitBuffer = null;
    slotPositions = null;
    if (fonts != null)
    {
      fonts[0] = null;
      fonts[1] = null;
      fonts[2] = null;
    }
    lineHeights = null;
    if (images != null)
    {
      images[0] = null;
      images[1] = null;
      images[2] = null;
      images[3] = null;
    }
    fontMetrics = null;
    teamNames = null;

    teamCodes = null;
    userImage = null;
    userData = null;
    System.gc();
  }

  /**
   * Little-endian 32-bit read: bytes 01 00 00 00 give 1.
   */
  private static int readInt(int offset)
  {
    return (screenData[offset] & 0xFF) | (screenData[(offset + 1)] & 0xFF) << 8 | (screenData[(offset + 2)] & 0xFF) << 16 | (screenData[(offset + 3)] & 0xFF) << 24;
  }

  /**
   * Linear search of the top-level key table, which has a count at byte 0 and then key/offset int
   * pairs from byte 4. Returns -1 when the key is not present.
   */
  private static int findKey(int key)
  {
    int count = readInt(0);
    int i = 0;
    for (int offset = 4; i < count; ++i)
    {
      if (readInt(offset) == key)
        return readInt(offset + 4);
      offset += 8;
    }
    return -1;
  }

  /**
   * Reads the table for key, an int count followed by int offsets, and returns the offset at
   * index. An index at or past the count gives -1. For example, index 3 reads the int at table +
   * 16.
   */
  private static int getEntryOffset(int index, int key)
  {
    int table = findKey(key);
    if (index < readInt(table + 0)) {
      return readInt(table + (index << 2) + 4);
    }
    return -1;
  }

  /**
   * Option groups are key 1: entry group is itself a counted list of offsets to length-prefixed
   * texts, and index picks one of them.
   */
  private static int getSubOffset(int group, int index)
  {
    int table = getEntryOffset(group, 1);
    if (index < readInt(table + 0)) {
      return readInt(table + (index << 2) + 4);
    }
    return -1;
  }

  /**
   * Number of options in a group; handleInput wraps option indexes with it.
   */
  private static int getGroupCount(int group)
  {
    return readInt(getEntryOffset(group, 1) + 0);
  }

  /**
   * Switches to screen and records previous as its parent. Screen record bytes: 0 row count, 1
   * item count, 2 panel layout, 3 cursor panel, 4 parent, 5 last selection, 6..9 rows per panel,
   * 10..13 and 14..17 the two soft keys, then 4-byte rows from 18 followed by 4-byte items.
   */
  public static void enterScreen(int screen, int previous)
  {
    if ((screen == 0) && (state == -1))
    {
      enterScreen(1, previous);
      return;
    }
    if ((screen == 32) && (state != 1))
    {
      enterScreen(33, previous);
      return;
    }
    int previousOffset = getEntryOffset(previous, 2);
    // Stores the selection of the screen being left in its own record.
    screenData[(previousOffset + 5)] = (byte)selectedItem;
    int offset = getEntryOffset(screen, 2);
    // When the move comes from a back action, the stored parent is kept, so the chain of parents
    // survives repeated back steps.
    if (!backPressed)
    {
      screenData[(offset + 4)] = (byte)previous;
    }
    parentScreen = screenData[(offset + 4)];
    currentScreen = screen;
    selectedItem = 0;
    firstLine = 0;
    firstVisibleItem = 0;
    itemScroll = 0;
    scrollOffset = 0;
    maxScroll = 0;
    scrollStep = 32;
    int screenOffset = getEntryOffset(screen, 2);
    rowCount = (screenData[(screenOffset + 0)] & 0xFF);
    rowsOffset = (screenOffset + 18);
    itemCount = (screenData[(screenOffset + 1)] & 0xFF);
    itemsOffset = (screenOffset + 18 + rowCount * 4);
    cursorPanel = (screenData[(screenOffset + 3)] & 0xFF);
    // Panel layout header: count at +0, flags at +4, scroll step at +5, scroll panel at +6; panels
    // of 18 bytes start at +8, with colours at +4 and +8 and anchor, font and clip rectangle at
    // +12..17.
    int panelOffset = getEntryOffset(screenData[(screenOffset + 2)] & 0xFF, 4) + 8;
    verticalWrap = true;
    showItemBars = true;
    if ((screenData[(panelOffset - 4)] & 0x1) != 0)
      verticalWrap = false;
    if ((screenData[(panelOffset - 4)] & 0x2) != 0)
      showItemBars = false;
    cursorPanelOffset = (panelOffset + cursorPanel * 18);
    // 5 makes drawScreen paint the new screen on five frames. While the counter is above 5,
    // drawItem skips everything but action 2 rows and executeAction ignores presses.
    redrawCounter = 5;
    // values is cleared before the enter hook runs, so the presets that handleCommand phase 2
    // writes survive.
    for (int i = 0; i < 150; ++i) {
      values[i] = 0;
    }
    // The enter hook runs before layoutRows because it can rewrite row counts and actions, as the
    // hook for screen 16 does.
    handleCommand(screen, 2);
    layoutRows();
    backPressed = false;
  }

  /**
   * Recomputes paging for the new screen. Any text row is wrapped to its panel width, and overflow
   * is flagged when its lines exceed the panel. Item heights are then stacked into rowOffsets, and
   * overflow is flagged when they pass the cursor panel height.
   */
  private static void layoutRows()
  {
    overflow = 0;
    lineCount = 0;
    displayFlags = 0;
    int textRow;
    if ((textRow = findTextRow(getEntryOffset(currentScreen, 2))) >= 0)
    {
      int row = textRow >> 16;
      int panel = textRow & 0xFFFF;
      wrapText(getEntryOffset(screenData[(rowsOffset + (row << 2) + 0)] & 0xFF, 0), screenData[(panel + 16)] & 0xFF);

      // For example, a 60-pixel panel with 12-pixel lines fits 60 / 13 = 4 lines, so a fifth line
      // sets both vertical arrow bits (12).
      int linesPerPage = (screenData[(panel + 17)] & 0xFF) / (lineHeights[screenData[(panel + 13)]] + 1);
      if (lineCount > linesPerPage)
      {
        overflow = 1;
        displayFlags |= 12;
      }
    }
    int y = 0;
    byte font = screenData[(cursorPanelOffset + 13)];
    for (int i = 0; i < itemCount; ++i)
    {
      measureEntry(getEntryOffset(screenData[(itemsOffset + (i << 2) + 0)] & 0xFF, 0));

      rowOffsets[i] = (short)y;
      // Type 4 items other than action 72 take an extra half row for their option value under the
      // label.
      if (((screenData[(itemsOffset + (i << 2) + 1)] & 0xFF) == 4) && ((screenData[(itemsOffset + (i << 2) + 3)] & 0xFF) != 72))
        y += (lineHeights[font] >> 1) + 3;
      // For example, with lineHeights 6 and 12, a font 0 item advances 7 pixels, a font 1 item 9,
      // and a type 4 item in font 1 adds another 9.
      if (font != 0)
        y += (lineHeights[font] >> 1) + 3;
      else
        y += lineHeights[font] + 1;
    }
    if (y > (screenData[(cursorPanelOffset + 17)] & 0xFF) + 1)
    {
      overflow = 1;
      displayFlags |= 12;
    }

    rowOffsets[itemCount] = (short)y;
  }

  /**
   * Sums glyph widths, plus one pixel per character while textSpacing is set. A code with no glyph
   * is measured as glyph 0.
   */
  private static int measureText(byte[] text, int start, int length)
  {
    int width = 0;
    for (int i = 0; i < length; ++i)
    {
      int c;
      // Accented letters map to their base glyph.
      if (((c = text[(i + start)] & 0xFF) >= 192) && (c <= 252) && (c != 199) && (c != 231) && (c != 230) && (c != 198) && (c != 161) && (c != 191) && (c != 223))
      {
        c = charMap[(c - 192 << 1)];
      }
      int glyph;
      if ((glyph = fontMetrics[c] & 0xFF) == 255)
        glyph = 0;
      width += fontMetrics[(glyph * 6 + 0 + 256)];
      if (textSpacing)
        ++width;
    }
    return width;
  }

  /**
   * Anchors are MIDP Graphics combinations: 20 top-left, 17 top-centre, 24 top-right, 36
   * bottom-left, 40 bottom-right. Top-left text moves down half a glyph height, the bottom anchors
   * move up a full height, and any other anchor is aligned right. Each glyph is drawn by clipping
   * to its rectangle and drawing the whole sheet offset by the glyph's sheet position, so callers
   * reset the clip afterwards.
   */
  public static void drawText(Graphics graphics, byte[] text, int start, int length, int x, int y, int anchor)
  {
    if (anchor != 20)
    {
      int width = measureText(text, start, length);
      if (anchor == 40)
      {
        x -= width;
        y -= fontMetrics[377];
      }
      else if (anchor == 36)
      {
        y -= fontMetrics[377];
      }
      else if (anchor == 17)
      {
        x -= (width >> 1);
      }
      else
        x -= width;
    }
    else {
      y += (fontMetrics[377] >> 1);
    }
    int metricsLength = fontMetrics.length;
    for (int i = 0; i < length; ++i)
    {
      int c;
      if (((c = text[(i + start)] & 0xFF) >= 192) && (c <= 252) && (c != 199) && (c != 231) && (c != 230) && (c != 198) && (c != 161) && (c != 191) && (c != 223))
      {
        // Draw the accent glyph, then continue with the base letter.
        int accent = ((metricsLength - 256) / 6 - 5 + charMap[(c - 192 << 1) + 1]) * 6 + 256;
        int top = 10 + y - fontMetrics[(accent + 5)] + 1;
        c = charMap[(c - 192 << 1)];
        graphics.setClip(x, top, fontMetrics[(accent + 0)], fontMetrics[(accent + 1)]);
        graphics.drawImage(images[frameIndex], x - (fontMetrics[(accent + 2)] & 0xFF), top - (fontMetrics[(accent + 3)] & 0xFF), 20);
      }
      int glyph;
      if ((glyph = fontMetrics[c] & 0xFF) != 255)
      {
        int metric = glyph * 6 + 256;
        // A glyph's top is y + 11 less its byte-5 offset, which lines glyphs of different heights
        // up on one base line.
        int top = 10 + y - fontMetrics[(metric + 5)] + 1;
        graphics.setClip(x, top, fontMetrics[(metric + 0)], fontMetrics[(metric + 1)]);
        graphics.drawImage(images[frameIndex], x - (fontMetrics[(metric + 2)] & 0xFF), top - (fontMetrics[(metric + 3)] & 0xFF), 20);
        x += (fontMetrics[(metric + 0)] & 0xFF);
        if (textSpacing)
          ++x;
      }
      else {
        // A code with no glyph advances by glyph 0's width, without the spacing pixel.
        x += (fontMetrics[256] & 0xFF);
      }
    }
  }

  /**
   * Copies the bytes before the first zero into lineBuffer, then draws length bytes from text
   * itself. An exception during the copy, such as running past the array, is ignored.
   */
  private static void drawTextLimited(Graphics graphics, byte[] text, int start, int length, int x, int y, int anchor)
  {
    int count = length;
    int from = start;
    try {
      for (int i = 0; (i < length) && (text[start] != 0); ++i, ++start) {
        lineBuffer[i] = (byte)(text[start] & 0xFF);
      }
    }
    catch (Exception e)
    {
    }
    if (count > 0)
      drawText(graphics, text, from, count, x, y, anchor);
  }

  private static void drawEntry(Graphics graphics, int index, int x, int y, int anchor) {
    drawEntryAt(graphics, getEntryOffset(index, 0), x, y, anchor);
  }

  /**
   * Entries are a 2-byte little-endian length followed by the text bytes.
   */
  private static void drawEntryAt(Graphics graphics, int offset, int x, int y, int anchor)
  {
    int length = (screenData[(offset + 0)] & 0xFF) | (screenData[(offset + 1)] & 0xFF) << 8;

    drawTextLimited(graphics, screenData, offset + 2, length, x, y, anchor);
  }

  /**
   * Fills charBuffer with the bytes before the first zero, then measures the full length from
   * text.
   */
  private static int measureChars(byte[] text, int start, int length)
  {
    int count = length;
    int from = start;
    for (int i = 0; (i < length) && (text[start] != 0); ++i, ++start) {
      charBuffer[i] = (char)(text[start] & 0xFF);
    }
    return measureText(text, from, count);
  }

  private static int measureEntry(int offset)
  {
    int length = (screenData[(offset + 0)] & 0xFF) | (screenData[(offset + 1)] & 0xFF) << 8;

    return measureChars(screenData, offset + 2, length);
  }

  /**
   * Draws a triangle from vertical strokes, each two pixels shorter and one pixel lower than the
   * last and moved by step, so step -1 points left and 1 points right. Height 7 gives strokes of
   * 7, 5, 3 and 1.
   */
  private static void drawArrowhead(Graphics graphics, int x, int y, int height, int step)
  {
    while (height > 0) {
      graphics.drawRect(x, y, 1, height);
      x += step;
      ++y;
      height -= 2;
    }
  }

  /**
   * Splits a length-prefixed text into lines no wider than maxWidth - 2. values[n] receives each
   * line's byte count, with 0x10000 added when the line ends at a newline, and lineCount
   * receives the number of lines. Widths are measured on lineBuffer, which holds the current
   * line's bytes up to but not including the character being examined.
   */
  private static void wrapText(int offset, int maxWidth)
  {
    maxWidth -= 2;
    int length = (screenData[(offset + 0)] & 0xFF) | (screenData[(offset + 1)] & 0xFF) << 8;

    offset += 2;
    int lineStart = 0;
    int breakAt = -1;
    int lines = 0;
    int wrap = 0;
    for (int i = 0; i < length; ++i)
    {
      char c = (char)(screenData[(offset + i)] & 0xFF);
      // Spaces, newlines and the last character are break candidates. A candidate whose line still
      // fits becomes breakAt; one that does not fit forces a wrap.
      if ((i == length - 1) || (c == ' ') || (c == '\n'))
      {
        int width = measureText(lineBuffer, 0, i - lineStart);
        if (i == length - 1)
        {
          if (width >= maxWidth)
            wrap = 1;
        }
        else if (width < maxWidth)
          breakAt = i;
        else
          wrap = 1;
      }
      if (c == '\n')
        wrap = 1;
      lineBuffer[(i - lineStart)] = (byte)c;
      if (wrap != 0)
      {
        if (breakAt == -1)
        {
          // No fitting break point was seen, so the word is cut: i steps back until the line up to
          // i fits, and the line breaks there.
          while (measureText(lineBuffer, 0, i - lineStart + 1) >= maxWidth) {
            --i;
          }
          breakAt = i;
          c = (char)(screenData[(offset + i)] & 0xFF);
        }
        // The break character is counted in the stored length. drawScreen leaves out a trailing
        // newline when drawing, but steps over the full length to reach the next line.
        values[lines] = breakAt - lineStart + 1;
        if (c == '\n')
          values[lines] |= 0x10000;
        lineStart = breakAt + 1;
        // The loop's ++i then resumes at the character after the break.
        i = breakAt;
        ++lines;
        breakAt = -1;
        wrap = 0;
      }
    }
    // Whatever remains after the last break becomes the final line.
    if (length - lineStart > 0)
    {
      values[lines] = (length - lineStart);
      ++lines;
    }
    lineCount = lines;
  }

  /**
   * Repaints the whole screen only while redrawCounter is positive, one frame per count. It draws
   * the background, the header and footer bands, each panel's rows, the cursor panel's items from
   * firstVisibleItem, the scroll arrows and the soft key captions. drawItem gets the first chance
   * at each row and item, and the generic text, image or option value is drawn only when it
   * returns 0.
   */
  private static void drawScreen(Graphics graphics)
  {
    if (redrawCounter > 0)
    {
      --redrawCounter;
      int screenOffset = getEntryOffset(currentScreen, 2);
      graphics.setClip(0, 0, 128, 128);
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 128, 128);
      // Screens 12 and 13 get a light box over the background.
      if ((currentScreen != 13) && (currentScreen != 12))
      {
        graphics.drawImage(background, 0, 25, 20);
        graphics.setColor(16448250);
      }
      else
      {
        graphics.drawImage(background, 0, 25, 20);
        int boxX = 8;
        int boxWidth = 112;
        if ((currentScreen == 20) || (currentScreen == 19))
        {
          boxX += 30;
          boxWidth -= 60;
        }
        graphics.setColor(15002871);
        graphics.fillRect(boxX, 35, boxWidth, 72);
      }
      if (currentScreen == 21)
      {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 128);
      }
      graphics.setColor(15002871);
      graphics.fillRect(0, 0, 128, 25);
      graphics.setColor(16448250);
      graphics.fillRect(0, 113, 128, 15);
      // icons[6] is drawn at x 104 on the top band, except on the line-up screens 17 and 18, which
      // paint a white body instead.
      if ((icons[6] != null) && (currentScreen != 17) && (currentScreen != 18))
      {
        graphics.drawImage(icons[6], 104, 0, 0);
      }
      if ((currentScreen == 17) || (currentScreen == 18))
      {
        graphics.setColor(16777215);
        graphics.fillRect(0, 12, 128, 102);
      }
      graphics.setColor(0);
      int panelOffset;
      int panelCount = readInt(panelOffset = getEntryOffset(screenData[(screenOffset + 2)] & 0xFF, 4));
      panelOffset += 8;
      byte scrollPanel = screenData[(panelOffset - 2)];
      int rowOffset = rowsOffset;
      int panel = 0;
      while (panel < panelCount)
      {
        int anchor = screenData[(panelOffset + 12)] & 0xFF;
        int font = screenData[(panelOffset + 13)] & 0xFF;
        int clipX = screenData[(panelOffset + 14)] & 0xFF;
        int clipY = screenData[(panelOffset + 15)] & 0xFF;
        int clipWidth = screenData[(panelOffset + 16)] & 0xFF;
        int clipHeight = screenData[(panelOffset + 17)] & 0xFF;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        int panelColor;
        // A colour value below 3 also selects that glyph sheet, so one field sets both the text
        // palette and the drawing colour.
        if (((panelColor = readInt(panelOffset + 4)) >= 0) && (panelColor < 3))
        {
          setFrameIndex(panelColor);
        }
        graphics.setFont(fonts[font]);
        int x = clipX;
        // x is the anchor point inside the clip: the centre for 17, the right edge for 24, and one
        // pixel in otherwise.
        if (anchor == 17)
          x += (clipWidth >> 1);
        else if (anchor == 24)
          x += clipWidth;
        else
          ++x;
        int y = clipY + 1;
        // Row records are consumed across panels in order, with rowOffset advancing 4 bytes per
        // row, so the per-panel counts at screen byte 6 + panel must add up to the row list.
        int rows = screenData[(screenOffset + 6 + panel)] & 0xFF;
        // Only the scroll panel shifts left with horizontal scrolling and skips its first
        // itemScroll rows.
        if (panel == scrollPanel)
        {
          x -= scrollOffset;
        }
        int row = 0;
        while (row < rows)
        {
          // A row that reaches within 6 pixels of the clip bottom marks more content below.
          if (y + 6 >= clipY + clipHeight)
          {
            overflow = 1;
            displayFlags |= 8;
          }
          // On screen 21, rows that do not fit are skipped instead of drawn clipped.
          if (((currentScreen != 21) || (y + 6 < clipY + clipHeight)) && ((panel != scrollPanel) || (row >= itemScroll)))
          {
            int type = screenData[(rowOffset + 1)] & 0xFF;
            int imageIndex = screenData[(rowOffset + 2)] & 0xFF;
            int textOffset = getEntryOffset(screenData[(rowOffset + 0)] & 0xFF, 0);
            int handled = drawItem(graphics, currentScreen, screenData[(rowOffset + 3)] & 0xFF, textOffset, x, y, false);
            if (type == 1)
            {
              if (handled == 0)
              {
                setFrameIndex(4);
                // Skips the byte lengths of the lines before firstLine to reach the first line
                // shown.
                for (int i = 0; i < firstLine; ++i)
                {
                  textOffset += values[i] & 0xFFFF;
                }
                int linesLeft = clipHeight / (lineHeights[font] + 1);
                int line = firstLine;
                while (line < lineCount)
                {
                  displayFlags |= 12;
                  if (linesLeft == 0)
                  {
                    if (firstLine == 0)
                      displayFlags &= ~4;
                    break;
                  }
                  if (line == lineCount - 1)
                    displayFlags &= ~8;
                  int lineLength;
                  if (((lineLength = values[line]) & 0x10000) != 0)
                    lineLength = (lineLength & 0xFFFF) - 1;
                  String lineText;
                  int versionAt;
                  // A line containing $VERSION$ is drawn as the text before the token followed by
                  // the MIDlet-Version application property.
                  if ((versionAt = (lineText = new String(screenData, textOffset + 2, lineLength)).indexOf("$VERSION$")) >= 0)
                  {
                    String withVersion = new StringBuffer().append(lineText.substring(0, versionAt))
                        .append(Game.midlet.getAppProperty("MIDlet-Version")).toString();
                    drawTextLimited(graphics, withVersion.getBytes(), 0, withVersion.length(), x, y + 1, anchor);
                  }
                  else
                  {
                    drawTextLimited(graphics, screenData, textOffset + 2, lineLength, x, y + 1, anchor);
                  }
                  textOffset += values[line] & 0xFFFF;
                  y += lineHeights[font] + 1;
                  ++line;
                  --linesLeft;
                }
              }
            }
            else if (type == 2)
            {
              if (handled == 0)
                graphics.drawImage(icons[imageIndex], x, y, anchor);
            }
            else
            {
              if (handled == 0)
              {
                if ((currentScreen == 24) || (currentScreen == 25) || (currentScreen == 3))
                  setFrameIndex(0);
                graphics.setColor(readInt(panelOffset + 4));
                drawEntryAt(graphics, textOffset, x, y, anchor);
              }
              y += lineHeights[font] + 1;
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
          }
          ++row;
          rowOffset += 4;
        }
        if (panel == cursorPanel)
        {
          // Item bars shift the item text 14 pixels to the right.
          if (showItemBars)
            x += 14;
          int itemOffset = itemsOffset + (firstVisibleItem << 2);
          int item = firstVisibleItem;
          while (item < itemCount)
          {
            int type = screenData[(itemOffset + 1)] & 0xFF;
            int textId = screenData[(itemOffset + 0)] & 0xFF;
            int group = screenData[(itemOffset + 2)] & 0xFF;
            if ((firstVisibleItem == 0) && (item == itemCount) && (type != 1))
            {
              overflow = 0;
              displayFlags = 0;
            }
            int barHeight;
            // Type 4 items other than action 72 are two rows tall, and the loop stops when such an
            // item would not fit.
            if ((type == 4) && ((screenData[(itemOffset + 3)] & 0xFF) != 72))
            {
              barHeight = lineHeights[font] + 6;
              if (y + barHeight >= clipY + clipHeight)
                break;
            }
            else
            {
              barHeight = (lineHeights[font] >> 1) + 2;
            }
            int handled = drawItem(graphics, currentScreen, screenData[(itemOffset + 3)] & 0xFF, textId, x, y, item == selectedItem);
            int colorOffset;
            if (showItemBars && (handled == 0))
            {
              // The selected item gets a dark bar with the divider image above and below it, the
              // others get a light bar. colorOffset picks the panel's selected colour at +8 or its
              // normal colour at +4.
              if (item == selectedItem)
              {
                if (showItemBars && (handled == 0) && (currentScreen != 20) && (currentScreen != 19) && (redrawCounter <= 5))
                {
                  graphics.setClip(0, 0, 128, 128);
                  graphics.drawImage(icons[3], 12, y - 1, 20);
                  graphics.drawImage(icons[3], 12, y + barHeight, 20);
                }
                graphics.setColor(7631988);
                if (currentScreen == 5)
                  graphics.setColor(7631988);
                graphics.fillRect(12, y, 108, barHeight);
                colorOffset = 8;
              }
              else
              {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(16448250);
                graphics.fillRect(12, y, 104, barHeight);
                colorOffset = 4;
              }
            }
            else
            {
              colorOffset = 4;
            }
            // Types 9 and 10 draw no label.
            if ((handled == 0) && (type != 9) && (type != 10))
            {
              graphics.setColor(readInt(panelOffset + colorOffset));
              int itemColor;
              if (((itemColor = readInt(panelOffset + colorOffset)) >= 0) && (itemColor < 3))
                setFrameIndex(itemColor);
              drawEntry(graphics, textId, x + 1, y - 4, anchor);
            }
            // Option items draw the current option text from their group, centred, with arrowheads
            // on both sides when selected. Type 4 puts the value on the next half row, while
            // action 72 keeps it on the label's row at x + 73.
            if ((handled == 0) && ((type == 4) || (type == 9)))
            {
              if (type == 4)
                y += (lineHeights[font] >> 1) + 4;
              graphics.setColor(readInt(panelOffset + colorOffset));
              int valueOffset;
              // The value width is padded by two 'x' widths so the arrowheads sit outside the
              // text.
              int valueWidth = measureEntry(valueOffset = getSubOffset(group, values[item])) + fonts[font].stringWidth("xx");
              int valueX;
              if ((screenData[(itemOffset + 3)] & 0xFF) == 72)
              {
                valueX = x + 73;
                y -= (lineHeights[font] >> 1) + 2;
              }
              else if (anchor == 17)
                valueX = 64;
              else
                valueX = x + valueWidth / 2;
              drawEntryAt(graphics, valueOffset, valueX, y - 3, 17);
              graphics.setClip(clipX, clipY, clipWidth, clipHeight);
              graphics.setGrayScale(255);
              int arrowY = (lineHeights[font] + 1) / 2 - 9;
              if (item == selectedItem)
              {
                drawArrowhead(graphics, valueX - valueWidth / 2 + 3, y + arrowY, 7, -1);
                drawArrowhead(graphics, valueX + valueWidth / 2 - 3, y + arrowY, 7, 1);
              }
              if ((screenData[(itemOffset + 3)] & 0xFF) == 72)
                y -= 2;
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            if (handled == 0)
              y += (lineHeights[font] >> 1) + 3;
            else
              y += lineHeights[font] + 4;
            // The item loop stops once the next item would start within 6 pixels of the clip
            // bottom.
            if (y + 6 >= clipY + clipHeight)
              break;
            ++item;
            itemOffset += 4;
          }
        }
        ++panel;
        panelOffset += 18;
      }
      graphics.setClip(0, 0, 128, 128);
      // Screens 14 and 15 never show scroll arrows.
      if (overflow != 0)
      {
        if ((currentScreen != 14) && (currentScreen != 15))
          drawArrows(graphics, displayFlags);
        graphics.setClip(0, 0, 128, 128);
      }
      graphics.setColor(255, 255, 255);
      graphics.setFont(fonts[0]);
      setFrameIndex(0);
      // Soft key captions.
      for (int softKey = 0; softKey < 2; ++softKey)
      {
        byte label;
        // On screen 13 in mode 3 the left key shows entry 29. Otherwise the labels come from
        // screen bytes 10 and 14, and a negative label leaves the key blank.
        if ((softKey == 0) && (gameMode == 3) && (currentScreen == 13))
          label = 29;
        else
          label = screenData[(screenOffset + 10 + (softKey << 2))];
        fontHeight = fontMetrics[377] * 3;
        int bottom = fontHeight >> 2;
        bottom += 3;
        if (label >= 0)
        {
          if (softKey == 0)
            drawEntry(graphics, label, 1, 128 - bottom, 36);
          else
            drawEntry(graphics, label, 127, 128 - bottom, 40);
        }
      }
    }
  }

  /**
   * Per-screen hooks. Phase 2 runs from enterScreen once the record is set up. Phase 3 runs from
   * executeAction when a navigating action leaves the screen, before the target is entered. Phase
   * 5 runs from handleInput each frame and does nothing. Phase 3 hooks may change nextScreen or
   * parentScreen to redirect the move.
   */
  private static void handleCommand(int screen, int phase)
  {
    switch (phase)
    {
    case 2:
      switch (screen) {
      // Settings screen: copies are kept so that a back press can restore them.
      case 5:
        savedValues[0] = values[0] = soundOn;
        savedValues[1] = values[1] = musicSetting;
        savedValues[2] = values[2] = level;
        return;
      case 12:
        values[1] = 6;
        // continues as screen 11
      case 11:
        loadTeamNames();
        playerStatus = new byte[15];
        values[0] = 4;
        return;
      case 13:
        try {
          userImage = Image.createImage("/user.png");

          userData = Game.loadResource(22);
          return;
        }
        catch (Exception e)
        {
          return;
        }
      case 16:
      {
        // In tournament mode the bracket screen gets 38 rows and scrolls 120 pixels per step, one
        // bracket column, for up to four steps. In other modes it gets no rows.
        int rows = 0;
        if (gameMode == 2)
        {
          rows = 38;
          scrollStep = 120;
          maxScroll = scrollStep * 4;
        }
        if (maxScroll < 0)
          maxScroll = 0;
        else
          displayFlags |= 2;
        displayFlags &= ~5;

        int screenOffset = getEntryOffset(currentScreen, 2);
        screenData[(screenOffset + 6)] = (byte)(rows & 0xFF);

        int rowOffset = rowsOffset;
        for (int i = 0; i < rows; ++i) {
          // Clears each row's action, then gives the last row action 41, which draws the whole
          // bracket.
          screenData[(rowOffset + 3)] = 0;
          rowOffset += 4;
        }
        screenData[(rowOffset - 4 + 3)] = 41;
        return;
      }
      case 17:
      case 18:
        // Position 10 stays on any slot that Game.getFormation does not fill.
        for (int i = 0; i < 15; ++i)
          slotPositions[i] = 10;
        Game.getFormation(formation, slotPositions);

        markedSlot = -1;

        // The horizontal scroll range is how far the layoutMask header runs past the 128-pixel
        // screen.
        maxScroll = measureText(layoutMask.getBytes(), 0, layoutMask.length()) - 128;
        if (maxScroll < 0) maxScroll = 0;

        setColumnStarts(layoutMask);
        return;
      case 19:
        values[0] = formation;
        return;
      case 20:
        values[0] = tactic;
        return;
      case 21:
      {
        int total;
        // For example, counts 30 and 70 give 30 and 70 percent. When both counts are zero, the
        // previous values stay.
        if ((total = scores[12] + scores[13]) > 0)
        {
          scores[10] = (scores[12] * 100 / total);
          scores[11] = (100 - scores[10]);
          return;
        }
        break;
      }
      case 22:
      case 23:
        values[1] = soundOn; break;
      case 27:
      case 26:
        setColumnStarts(sizeMask);
        return;
      default:
        break;
      }
      return;
    case 3:
      switch (screen) {
      // Leaving screen 2 in tournament mode restores the saved team and reloads the team data.
      case 2:
        if (gameMode == 2) {
          selectedTeam = savedTeam;
          try {
            loadTeamNames();
            pressure = 0;
            return;
          } catch (Exception e) {
            return;
          }
        }
        break;
      case 4:
        // Menu item n selects mode n + 1. A tournament already past its first round skips the
        // set-up screens and goes to screen 2 with screen 4 as parent.
        gameMode = (selectedItem + 1);
        if ((gameMode == 2) && (round > 0) && (!backPressed))
        {
          backPressed = false;
          nextScreen = 2;
          parentScreen = 4;
          return;
        }
        break;
      case 5:
        // A back press restores the values saved on entry; otherwise the choices are applied and
        // saved.
        if (backPressed)
        {
          soundOn = savedValues[0];
          musicSetting = savedValues[1];
          level = savedValues[2];
          return;
        }
        soundOn = values[0];
        musicSetting = values[1];
        level = values[2];
        // Music setting 0, 1 or 2 gives a minimum pressure of 0, 10 or 20, and any other value
        // gives 20.
        minPressure = (musicSetting == 0 ? 0 : musicSetting == 1 ? 10 : 20);

        saveSettings();
        return;
      case 8:
        // Coming from screen 2 or 3, a back press goes to screen 4; otherwise the current round is
        // copied out of the bracket.
        if ((parentScreen == 2) || (parentScreen == 3))
        {
          if (backPressed)
          {
            nextScreen = 4;
            backPressed = true;
          }
          else {
            copyRoundTeams();
          }
        }
        if (gameMode == 2)
        {
          int again = 1;
          // roundTeams holds the current round as pairs (0,1), (2,3) and so on. The even index
          // becomes team A. If the team is not found, the team indexes stay unchanged.
          while (again != 0)
          {
            again = 0;
            // Find the pairing that contains the player's team.
            for (int i = 0; i < 16; i += 2) {
              if (selectedTeam == roundTeams[i])
              {
                teamIndexA = selectedTeam;
                teamIndexB = roundTeams[(i + 1)];
                break;
              }
              if (selectedTeam == roundTeams[(i + 1)])
              {
                teamIndexB = selectedTeam;
                teamIndexA = roundTeams[i];
                break;
              }
            }
          }
        }
        break;
      case 11:
        // Confirming resets the line-up order. In tournament mode the first choice becomes the
        // saved team and a new bracket is drawn. In modes 1 and 3 the two choices become teams A
        // and B.
        if (!backPressed)
        {
          loadTeamNames();
          for (int i = 0; i < 15; ++i) {
            order[i] = (byte)i;
          }
          if (gameMode == 2)
          {
            selectedTeam = (savedTeam = values[0]);
            initPicks();
          }
          if ((gameMode != 1) && (gameMode != 3))
            break;
          teamIndexA = values[0];
          teamIndexB = values[1];
          return;
        }
        // A back press here goes to screen 4 only when the parent is screen 2 or 3.
        if ((parentScreen != 2) && (parentScreen != 3))
          break;
        nextScreen = 4;
        return;
      case 12:
        teamIndexA = values[0];
        teamIndexB = values[1];
        loadTeamNames();
        for (int i = 0; i < 15; ++i)
          order[i] = (byte)i;
        break;
      case 13:
        userData = null;
        userImage = null;
        // Choice 0 plays as team A and any other choice as team B. In mode 3, choice 2 means two
        // human players.
        selectedTeam = (values[0] == 0 ? teamIndexA : teamIndexB);
        if (gameMode == 3)
        {
          if (values[0] == 2)
          {
            Game.humanPlayers = 2;
            return;
          }
          Game.humanPlayers = 1;
          return;
        }
        break;
      case 16:
        backPressed = true;
        return;
      case 19:
        formation = values[0];
        return;
      case 20:
        tactic = values[0];
        return;
      case 21:
        // After play, match phase 6 reloads both squads and restarts through Game.setState(4).
        // Phase 7 advances the tournament a round, which may send the next screen to 14 or 15, and
        // saves.
        if (Game.matchPhase == 6)
        {
          resetGame(false);
          Game.matchPhase = 3;
          Game.setState(4);
          return;
        }
        if (Game.matchPhase == 7)
        {
          if (gameMode == 2)
            advanceRound();
          saveSettings();
          return;
        }
        break;
      case 22:
      case 23:
        soundOn = values[1];
        break;
      default:
        break;
      }
      break;
    case 5:
      return;
    default:
      break;
    }
  }

  /**
   * Writes value as ASCII digits into textBuffer at pos and returns the index of the zero byte it
   * adds, which is the text length when pos is 0. Exactly digits digits are computed, so higher
   * digits are dropped. Leading zeros are skipped unless leadingZeros is set, but the last digit
   * always prints. For example, 7 with 3 digits gives "7", 1234 gives "234" and -5 gives "-5".
   */
  private static int formatNumber(int value, int pos, int digits, boolean trailingSpace, boolean leadingZeros)
  {
    if (value < 0)
    {
      textBuffer[pos++] = 45;
      value = -value;
    }
    for (int i = 0; i < digits; ++i) {
      digitBuffer[(digits - 1 - i)] = (byte)(value % 10);
      value /= 10;
    }
    for (int i = 0; i < digits; ++i) {
      if (leadingZeros || (digitBuffer[i] > 0) || (i == digits - 1))
      {
        textBuffer[(pos++)] = (byte)(digitBuffer[i] + 48);
        leadingZeros = true;
      }
    }
    if (trailingSpace)
      textBuffer[(pos++)] = 32;
    textBuffer[pos] = 0;
    return pos;
  }

  /**
   * Key bits as tested here: 0x10 and 0x40 press the left soft key and 0x20 the right one. 0x1 and
   * 0x2 scroll left and right or step an option down and up. 0x4 and 0x8 move the selection or the
   * page up and down.
   */
  private static void handleInput(int keys)
  {
    // Key sequences on screen 22 toggle hidden options.
    if ((currentScreen == 22) && (keys != 0))
    {
      // Each sequence is tracked on its own, and a key that does not match the next expected key
      // resets that sequence to its start.
      for (int code = 0; code < 5; ++code) {
        if (keys == cheatCodes[code][cheatProgress[code]])
        {
          ++cheatProgress[code];
          if (cheatCodes[code][cheatProgress[code]] < 0)
          {
            Game.playSound(1);
            cheatProgress[code] = 0;
            toggles[code] = !toggles[code];
            // Match time is recomputed after every completed sequence: 10 while toggle 0 is on,
            // otherwise from level. For example, level 1 gives ((5 * 60 * 256 / 90) * 1000) >> 8 =
            // 3332.
            if (toggles[0])
            {
              Game.matchTime = 10;
            }
            else {
              Game.matchTime = (((level << 1) + 3) * 60 * 256 / 90 * 1000 >> 8);
            }
            // While toggle 1 is off, toggles 2, 3 and 4 act once and switch themselves off. Toggle
            // 2 sets score 0 one above score 1 and toggle 3 does the reverse, copying both into
            // the actors. Toggle 4 plays tournament rounds until round 3. Each of them sets match
            // time to 10.
            if (!toggles[1])
            {
              if (toggles[2])
              {
                toggles[2] = false;
                scores[0] = (scores[1] + 1);
                Game.actors[0][8] = scores[0];
                Game.actors[1][8] = scores[1];
                Game.matchTime = 10;
              }
              else if (toggles[3])
              {
                toggles[3] = false;
                scores[1] = (scores[0] + 1);
                Game.actors[0][8] = scores[0];
                Game.actors[1][8] = scores[1];
                Game.matchTime = 10;
              }
              else if (toggles[4])
              {
                toggles[4] = false;
                if (gameMode == 2)
                {
                  // Each pass moves the player's team into the even slot of its pairing before
                  // advancing. With Game.goals at 1 to 0, pickWinner gives the player's match to
                  // the even slot.
                  while (round < 3) {
                    int swapped = 0;
                    int count = 16 >> round;
                    for (int i = 0; i < count; i += 2) {
                      if (roundTeams[(i + 1)] == selectedTeam)
                      {
                        byte team = roundTeams[i];
                        roundTeams[i] = roundTeams[(i + 1)];
                        roundTeams[(i + 1)] = team;
                        swapped = 1;
                      }
                    }
                    Game.goals[0] = 1;
                    Game.goals[1] = 0;
                    advanceRound();
                    // After advancing, pairs in roundTeams whose even slot holds the player's team
                    // are swapped back.
                    if (swapped == 1)
                    {
                      int previousCount = 16 >> round - 1;
                      for (int i = 0; i < previousCount; i += 2) {
                        if (roundTeams[i] == selectedTeam)
                        {
                          byte team = roundTeams[i];
                          roundTeams[i] = roundTeams[(i + 1)];
                          roundTeams[(i + 1)] = team;
                        }
                      }
                    }
                  }
                }
                Game.matchTime = 10;
              }
            }
          }
        } else
          cheatProgress[code] = 0;
      }
    }
    handleCommand(currentScreen, 5);
    int screenOffset = getEntryOffset(currentScreen, 2);
    if ((keys & 0x50) != 0)
    {
      executeAction(currentScreen, screenOffset + 10);
    }
    if ((keys & 0x20) != 0)
    {
      executeAction(currentScreen, screenOffset + 14);
    }
    // Horizontal scroll moves by scrollStep within 0..maxScroll and refreshes the left and right
    // arrow bits.
    if (maxScroll > 0)
    {
      displayFlags &= ~3;
      if ((keys & 0x1) != 0)
      {
        scrollOffset -= scrollStep;
        if (scrollOffset < 0)
          scrollOffset = 0;
        redrawCounter = 1;
      }
      if ((keys & 0x2) != 0)
      {
        scrollOffset += scrollStep;
        if (scrollOffset > maxScroll)
          scrollOffset = maxScroll;
        redrawCounter = 1;
      }
      if (scrollOffset > 0)
        displayFlags |= 1;
      if (scrollOffset < maxScroll)
        displayFlags |= 2;
    }
    // Screens with at most one item use up and down for paging. A text panel moves by whole pages;
    // otherwise the scroll panel's rows move by the layout's step.
    if (itemCount <= 1)
    {
      int textRow;
      if ((textRow = findTextRow(screenOffset)) >= 0)
      {
        int panel = textRow & 0xFFFF;
        // For example, with 4 lines per page and 10 lines, firstLine goes 0, 4, 8 and stops there,
        // since 8 is not below 10 - 4.
        int linesPerPage = (screenData[(panel + 17)] & 0xFF) / (lineHeights[screenData[(panel + 13)]] + 1);
        if (((keys & 0x4) != 0) && (firstLine > 0))
        {
          firstLine -= linesPerPage;
          redrawCounter = 1;
        }
        if (((keys & 0x8) != 0) && (firstLine < lineCount - linesPerPage))
        {
          firstLine += linesPerPage;
          redrawCounter = 1;
        }
      }
      else
      {
        int maxItemScroll = 0;
        int panelOffset;
        int panelCount = readInt(panelOffset = getEntryOffset(screenData[(screenOffset + 2)] & 0xFF, 4));
        panelOffset += 8;

        byte step = screenData[(panelOffset - 3)];
        byte scrollPanel = screenData[(panelOffset - 2)];
        for (int panel = 0; panel < panelCount; ++panel)
        {
          int font = screenData[(panelOffset + 13)] & 0xFF;
          int height = screenData[(panelOffset + 17)] & 0xFF;

          int rows = screenData[(screenOffset + 6 + panel)] & 0xFF;
          if (panel == scrollPanel)
          {
            // maxItemScroll is the number of scroll panel rows that do not fit its height.
            if ((maxItemScroll = rows - height / (lineHeights[font] + 1)) < 0)
              maxItemScroll = 0;
            displayFlags |= 12;
          }
          panelOffset += 18;
        }
        if ((keys & 0x4) != 0)
        {
          itemScroll -= step;
          redrawCounter = 1;
        }
        if ((keys & 0x8) != 0)
        {
          itemScroll += step;
          redrawCounter = 1;
        }
        if (itemScroll <= 0)
        {
          itemScroll = 0;
          displayFlags &= ~4;
        }
        if (itemScroll >= maxItemScroll)
        {
          itemScroll = maxItemScroll;
          displayFlags &= ~8;
        }
      }
    }
    int itemOffset = itemsOffset + (selectedItem << 2);
    // Left and right step the selected option item's value through its group, wrapping at both
    // ends, then pass the key to dispatchKey as kind 1 or 4 so that live actions apply at once.
    if (((screenData[(itemOffset + 1)] & 0xFF) == 4) || ((screenData[(itemOffset + 1)] & 0xFF) == 9))
    {
      int optionCount = getGroupCount(screenData[(itemOffset + 2)] & 0xFF);
      int action = screenData[(itemOffset + 3)] & 0xFF;
      if ((keys & 0x1) != 0)
      {
        --values[selectedItem];
        if (values[selectedItem] < 0)
          values[selectedItem] = (optionCount - 1);
        dispatchKey(currentScreen, action, 1);
        redrawCounter = 1;
      }
      if ((keys & 0x2) != 0)
      {
        ++values[selectedItem];
        if (values[selectedItem] >= optionCount)
          values[selectedItem] = 0;
        dispatchKey(currentScreen, action, 4);
        redrawCounter = 1;
      }
    }
    int buttonOffset = itemsOffset + (selectedItem << 2);
    // Type 3 items pass left and right to dispatchKey as kinds 1 and 4 without changing a stored
    // value.
    if ((screenData[(buttonOffset + 1)] & 0xFF) == 3)
    {
      int action = screenData[(buttonOffset + 3)] & 0xFF;
      if ((keys & 0x1) != 0)
      {
        dispatchKey(currentScreen, action, 1);
        redrawCounter = 1;
      }
      if ((keys & 0x2) != 0)
      {
        dispatchKey(currentScreen, action, 4);
        redrawCounter = 1;
      }
    }
    if (itemCount > 1)
    {
      int wrapUp;
      int wrapDown;
      // With vertical wrap, moving past either end jumps to the other end; without it, the
      // selection stops at the ends. The line-up screens leave their last three items out of
      // selection.
      if (verticalWrap)
      {
        if ((currentScreen != 17) && (currentScreen != 18))
          wrapUp = itemCount - 1;
        else {
          wrapUp = itemCount - 3;
        }
        wrapDown = 0;
      }
      else {
        wrapUp = 0;
        if ((currentScreen != 17) && (currentScreen != 18))
          wrapDown = itemCount - 1;
        else {
          wrapDown = itemCount - 3;
        }
      }
      if ((keys & 0xC) != 0)
      {
        if ((keys & 0x4) != 0)
        {
          --selectedItem;
          if (selectedItem < 0)
            selectedItem = wrapUp;
        }
        else {
          ++selectedItem;
          if ((currentScreen != 17) && (currentScreen != 18))
          {
            if (selectedItem > itemCount - 1)
              selectedItem = wrapDown;
          }
          else if (selectedItem > itemCount - 3)
            selectedItem = wrapDown;
        }
        // Keeps the selection visible. firstVisibleItem moves up to it, or down until the selected
        // item's bottom in rowOffsets fits the cursor panel; on the line-up screens the fit is
        // measured three items further on.
        if (selectedItem < firstVisibleItem)
          firstVisibleItem = selectedItem;
        if ((currentScreen != 17) && (currentScreen != 18))
        {
          while (rowOffsets[(selectedItem + 1)] - rowOffsets[firstVisibleItem] > (screenData[(cursorPanelOffset + 17)] & 0xFF) + 1)
            ++firstVisibleItem;
        }
        else
        {
          while (rowOffsets[(selectedItem + 3)] - rowOffsets[firstVisibleItem] > (screenData[(cursorPanelOffset + 17)] & 0xFF) + 1)
            ++firstVisibleItem;
        }
        redrawCounter = 1;
      }
    }
  }

  /**
   * Draws before reading input, so key effects appear on the next repaint. When an action has set
   * matchRequested, the match starts here.
   */
  public static void update(Graphics graphics, int keys)
  {
    drawScreen(graphics);
    handleInput(keys);
    if (matchRequested)
    {
      resetGame(true);
      Game.pendingKeys = 0;
      Game.inMenu = false;
    }
  }

  /**
   * Runs the soft key record at actionOffset, where byte 1 is the type, 2 the target screen and 3
   * the action. A press during the first repaints of a screen is swallowed and only asks for a
   * repaint. A negative type does nothing, and type 8 runs the selected item's record instead.
   */
  private static void executeAction(int screen, int actionOffset)
  {
    if (redrawCounter > 5)
    {
      redrawCounter = 1;
      return;
    }
    byte type;
    if ((type = screenData[(actionOffset + 1)]) >= 0)
    {
      if (type == 8)
      {
        actionOffset = itemsOffset + (selectedItem << 2);
        type = screenData[(actionOffset + 1)];
      }
      int action = screenData[(actionOffset + 3)] & 0xFF;
      if (type == 3)
      {
        // For a navigating action, the order here matters. dispatchKey and the leave hook (phase
        // 3) may both overwrite nextScreen: action 11 sets it to the parent, and screens 4, 8 and
        // 11 redirect it. enterScreen must read the final value, and the current screen is passed
        // as the new screen's parent.
        nextScreen = screenData[(actionOffset + 2)];
        dispatchKey(screen, action, 0);
        handleCommand(screen, 3);
        enterScreen(nextScreen, screen);
        return;
      }

      // Actions that do not navigate run as a press and repaint the screen.
      dispatchKey(screen, action, 0);
      redrawCounter = 1;
    }
  }

  /**
   * Applies an action for a key event: kind 0 is a press, 1 a left key and 4 a right key. Several
   * blocks below can match one action. For option items, handleInput has already changed the value
   * in values before kinds 1 and 4 arrive.
   */
  private static void dispatchKey(int screen, int action, int kind)
  {
    if (kind == 0)
    {
      if (action == 1)
      {
        int offset = getEntryOffset(29, 2);
        // Action 1 shows the first hint by writing its text ID into the first row of screen 29.
        screenData[(offset + 18 + 0)] = hintTextIds[0];

        hintIndex = 0;
      }
      // Actions 108 to 116 choose hints 1 to 9 and make screen 28 the parent for the way back.
      if ((action >= 108) && (action <= 116))
      {
        hintIndex = (action - 108 + 1);
        parentScreen = 28;

        int offset = getEntryOffset(29, 2);
        screenData[(offset + 18 + 0)] = hintTextIds[hintIndex];
      }
      // Action 5 sets round to 0 and replaces playerStatus with zeros.
      if (action == 5)
      {
        round = 0;

        playerStatus = new byte[15];
      }
      // Actions 44..58 address line-up rows 0..14. Rows 0..10 are starters and 11..14 are bench.
      // The first press marks a row, pressing it again unmarks it, and pressing another row swaps
      // the two entries in order[]. At least one of the two must be a starter. Players with status
      // 4 cannot be chosen.
      if ((action >= 44) && (action <= 58))
      {
        int slot = action - 44;
        if (playerStatus[order[slot]] != 4)
        {
          if (markedSlot == slot)
          {
            markedSlot = -1;
          }
          else if (markedSlot == -1)
          {
            if ((bannedSlots[0] != slot) && (bannedSlots[1] != slot) && (bannedSlots[2] != slot) && ((slot < 11) || (substitutionCount < 2)))
            {
              markedSlot = slot;
            }
          }
          else if ((slot < 11) || (markedSlot < 11))
          {
            int substitute = -1;

            // substitute is the bench slot taking part in the swap, if there is one; a swap that
            // uses a slot already in bannedSlots is refused.
            if (slot > 10)
              substitute = slot;
            if (markedSlot > 10)
              substitute = markedSlot;
            if ((((bannedSlots[0] != substitute) && (bannedSlots[1] != substitute) && (bannedSlots[2] != substitute)) || (substitute == -1))
                && ((substitute <= 10) || (substitutionCount <= 2)))
            {
              // On screen 18 each swap with a bench player is recorded, so that slot cannot be
              // used again.
              if ((screen == 18) && (substitute >= 0))
              {
                bannedSlots[substitutionCount] = (byte)substitute;
                ++substitutionCount;
              }
              byte player = order[slot];
              order[slot] = order[markedSlot];
              order[markedSlot] = player;

              markedSlot = -1;
            }
          }
        }
      }
      // In mode 3, any press on screen 13 except action 11 starts the match, just as action 13
      // does.
      if ((gameMode == 3) && (action != 11) && (screen == 13))
      {
        matchRequested = true;
      }

      if (action == 6)
      {
        backPressed = true;
      }
      else if (action == 13)
      {
        matchRequested = true;
      }
      else if (action == 10)
      {
        Game.setState(10);
      }
      else if (action == 118)
      {
        Game.setState(11);
      }
      else if (action == 71)
      {
        // Action 71 reloads the squads, restarts through Game.setState(4) and saves.
        resetGame(false);
        Game.matchPhase = 3;
        Game.setState(4);
        saveSettings();
      }
      else if (action == 11)
      {
        // Action 11 goes back to the parent, which executeAction then enters.
        backPressed = true;
        nextScreen = parentScreen;
      }
      else if (action == 73)
      {
        // Action 73 clears the statuses, sets match phase 7, resets the game and returns to screen
        // 0.
        for (int i = 0; i < 15; ++i) {
          playerStatus[i] = 0;
        }
        Game.matchPhase = 7;
        Game.reset(true);
        nextScreen = 0;
        saveSettings();
      }
    }

    if ((kind == 1) || (kind == 4))
    {
      // Formation and tactic follow the option value at once, so the diagram redraws with it.
      if ((action == 59) || (action == 61))
      {
        if (action == 59)
          formation = values[0];
        else {
          tactic = values[0];
        }
      }

      // Actions 7 and 72 apply the sound setting as soon as it changes and play sound 0 when it
      // turns on.
      if (action == 7)
      {
        soundOn = values[0];
        if (values[0] == 1)
        {
          Game.playSound(0);
        }
      }
      if (action == 72)
      {
        soundOn = values[1];
        if (values[1] == 1)
        {
          Game.playSound(0);
        }
      }
    }
    if (kind == 1)
    {
      // The team pickers cycle through the 16 teams with wrap-around. In modes 1 and 3 the two
      // pickers may not hold the same team, so the value skips past the other one.
      if (action == 18)
        do
        {
          --values[0];
          if (values[0] < 0)
            values[0] = 15;
        }while ((values[0] == values[1]) && ((gameMode == 1) || (gameMode == 3)));

      if (action == 19)
        do
        {
          --values[1];
          if (values[1] < 0)
            values[1] = 15;
        }while ((values[0] == values[1]) && ((gameMode == 1) || (gameMode == 3)));

      // Action 20 steps the side choice backward through 0..2 in mode 3 and 0..1 otherwise.
      if ((action == 20) && (--values[0] < 0))
      {
        if (gameMode == 3)
          values[0] = 2;
        else {
          values[0] = 1;
        }
      }
    }
    if (kind == 4)
    {
      if (action == 18)
        do
        {
          ++values[0];
          if (values[0] >= 16)
            values[0] = 0;
        }while ((values[0] == values[1]) && ((gameMode == 1) || (gameMode == 3)));

      if (action == 19)
        do
        {
          ++values[1];
          if (values[1] >= 16)
            values[1] = 0;
        }while ((values[0] == values[1]) && ((gameMode == 1) || (gameMode == 3)));

      // Action 20 steps forward and wraps to 0 past the same limit.
      if (action == 20)
      {
        int limit;
        if (gameMode == 3)
          limit = 2;
        else
          limit = 1;
        if (++values[0] > limit)
          values[0] = 0;
      }
    }
  }

  /**
   * Fills the bar behind a selected team picker across x 9 to 118 and leaves white set for the
   * text. The clip stays on the bar until drawItem resets it for the arrowheads.
   */
  private static void drawSelectionBar(Graphics graphics, int y)
  {
    graphics.setColor(7631988);
    graphics.setClip(0, 0, 128, 128);
    graphics.setClip(0 + 9, y, 128 - 19, lineHeights[1]);

    graphics.fillRect(0 + 9, y, 128 - 19, lineHeights[1]);
    graphics.setColor(16777215);
  }

  /**
   * Draws a row with a special action. Returns 1 when it drew the row itself, so drawScreen skips
   * the generic text, and also returns 1 for every action but 2 while the entry repaints are
   * pending.
   */
  private static int drawItem(Graphics graphics, int screen, int action, int textOffset, int x, int y, boolean selected)
  {
    int handled = 0;
    if ((redrawCounter > 5) && (action != 2))
      return 1;
    switch (action)
    {
    case 2:
      setFrameIndex(0);
      if (currentScreen == 29)
        textOffset = getEntryOffset(hintTitleIds[hintIndex], 0);
      drawEntryAt(graphics, textOffset, 4, 6, 20);
      handled = 1;
      break;
    case 12:
    {
      setFrameIndex(0);
      // Action 12 shows the current mode name, entry gameMode of option group 0.
      int modeOffset = 0;
      switch (gameMode)
      {
      case 1:
      case 2:
      case 3:
        modeOffset = getSubOffset(0, gameMode);
        break;
      default:
        break;
      }
      drawEntryAt(graphics, modeOffset, 64, 22, 17);
      handled = 1;
      break;
    }
    case 15:
    case 17:
    {
      int team;
      int nameY;
      // Action 15 names team A at y 48 and action 17 names team B at y 80.
      if (action == 15)
      {
        team = teamIndexA;
        nameY = 48;
      }
      else {
        team = teamIndexB;
        nameY = 80;
      }
      byte[] name = teamNames[team].getBytes();
      int length = 0;
      while ((length < 15) && (name[length++] != 0));
      drawText(graphics, name, 0, length, 64, nameY, 17);
    }
      // continues with the round title
    case 14:
    {
      byte title;
      // Round titles are option group 14: the round index in tournaments and index 5 otherwise.
      if (gameMode == 2)
        title = round;
      else
        title = 5;
      drawEntryAt(graphics, getSubOffset(14, title), 64, 22, 17);

      handled = 1;

      break;
    }
    case 16:
      drawEntryAt(graphics, textOffset, 64, 64, 17);

      handled = 1;

      break;
    case 18:
    case 19:
    {
      // Team pickers: the selected one gets a bar and arrowheads placed by the name width plus one
      // 'x'.
      if (selected)
      {
        setFrameIndex(1);
        drawSelectionBar(graphics, y);
      }
      else {
        setFrameIndex(0);
      }
      byte[] name;
      if (action == 18)
      {
        name = teamNames[values[0]].getBytes();
      }
      else
      {
        name = teamNames[values[1]].getBytes();
      }
      y += 5;
      int length = 0;
      while ((length < 15) && (length < name.length) && (name[(length++)] != 0));
      drawText(graphics, name, 0, length, 64, y - 2, 17);
      int width = measureText(name, 0, length) + fonts[0].stringWidth("x");
      if (selected)
      {
        graphics.setClip(0, 0, 128, 128);
        fontHeight = fontMetrics[377] * 3;
        drawArrowhead(graphics, 64 - width / 2 - 3, y + (fontHeight >> 3), 7, -1);
        drawArrowhead(graphics, 64 + width / 2 + 1, y + (fontHeight >> 3), 7, 1);
      }
      handled = 1;
      break;
    }
    case 20:
    {
      byte[] nameA = teamNames[teamIndexA].getBytes();
      int lengthA = 0;
      while ((lengthA < nameA.length) && (lengthA < 16) && (nameA[(lengthA++)] != 0));
      fontHeight = fontMetrics[377] * 3;
      drawText(graphics, nameA, 0, lengthA, 15, y + 1 - (fontHeight >> 2), 20);

      byte[] nameB = teamNames[teamIndexB].getBytes();
      int lengthB = 0;
      while ((lengthB < nameB.length) && (lengthB < 16) && (nameB[(lengthB++)] != 0));
      drawText(graphics, nameB, 0, lengthB, 113, y + (fontHeight >> 1) - 1, 24);

      // Side picker: choices 0 and 1 swap frames 1 and 0 between the two halves, and choice 2 in
      // mode 3 shows frame 1 on both.
      if ((gameMode == 3) && (values[0] == 2))
      {
        Game.drawFrame(graphics, userImage, userData, 1, 32, y + 44, false);

        Game.drawFrame(graphics, userImage, userData, 1, 32 + 64, y + 44, false);
      }
      else
      {
        Game.drawFrame(graphics, userImage, userData, 1 - values[0], 32, y + 44, false);

        Game.drawFrame(graphics, userImage, userData, values[0], 32 + 64, y + 44, false);
      }
      graphics.setClip(0, 0, 128, 128);
      drawArrowhead(graphics, 10, 64, 7, -1);
      drawArrowhead(graphics, 116, 64, 7, 1);
      handled = 1;
      break;
    }
    case 22:
    case 23:
      setFrameIndex(0);
      // Action 22 draws at y 41 and action 23 at y 50.
      drawEntryAt(graphics, textOffset, 64, 23 + 9 * (2 + action - 22), 17);
      handled = 1;
      break;
    case 24:
      if (screen == 14)
      {
        setFrameIndex(0);
        drawEntryAt(graphics, textOffset, 64, 23, 17);
        handled = 1;
      }
      break;
    case 26:
      if (gameMode == 2)
      {
        setFrameIndex(0);
        drawEntryAt(graphics, textOffset, 64, 59, 17);
      }
      handled = 1;
      break;
    case 27:
      if (gameMode == 2)
      {
        setFrameIndex(0);
        // Action 27 shows the round the team went out in, entry roundReached of option group 1.
        drawEntryAt(graphics, getSubOffset(1, roundReached), 64, 68, 17);
      }
      handled = 1;
      break;
    case 41:
      graphics.setColor(0);
      graphics.setClip(0, 0, 128, 128);
      graphics.fillRect(0, 0, 128, 128);
      // Action 41 paints the bracket on black and then a white strip at the bottom, one small row
      // plus 2 pixels tall.
      drawBracket(graphics, x, y);
      graphics.setColor(16777215);
      graphics.setClip(0, 0, 128, 128);
      setFrameIndex(1);
      graphics.setClip(0, 128 - (lineHeights[0] + 2), 128, lineHeights[0] + 2);
      graphics.fillRect(0, 128 - (lineHeights[0] + 2), 128, lineHeights[0] + 2);
      handled = 1;
      break;
    case 43:
    {
      graphics.setClip(0, 0, 128, 128);
      graphics.setColor(228, 238, 246);
      graphics.fillRect(0, 0, 128, 11);
      setFrameIndex(0);
      graphics.setColor(0);
      graphics.fillRect(0, 12, 128, 11);
      y -= 5;
      // Line-up header: the title is entry 56, or 31 on screen 18, followed by the column names of
      // option group 5 shifted by scrollOffset. Column c is placed at columnStarts[c - 1], or at 0
      // for the first. The first two columns are left-aligned and the rest right-aligned.
      int title = 56;
      if (screen == 18)
        title = 31;
      drawEntry(graphics, title, 1, y, 20);
      int columnX = -scrollOffset;
      y += lineHeights[0] + 1;
      setFrameIndex(3);
      for (int column = 0; column < 9; ++column)
      {
        int anchor;
        if (column > 1)
        {
          fontHeight = fontMetrics[377] * 3;
          anchor = 24;
          if (column == 2)
            y += (fontHeight >> 3) + 1;
        }
        else {
          anchor = 20;
        }
        drawEntryAt(graphics, getSubOffset(5, column), columnX + 1, y, anchor);
        columnX = -scrollOffset + columnStarts[column];
      }
      handled = 1;
      break;
    }
    case 59:
    case 61:
    {
      setFrameIndex(0);
      int group;
      if (action == 59)
        group = 11;
      else {
        group = 10;
      }

      drawEntryAt(graphics, getSubOffset(group, values[0]), 64, 22, 17);

      int width = measureEntry(getSubOffset(group, values[0])) + fonts[0].stringWidth("xxx");

      graphics.setClip(0, 0, 128, 128);
      graphics.setColor(0);
      fontHeight = fontMetrics[377] * 3;
      drawArrowhead(graphics, 64 - width / 2 - 2, 23 + (fontHeight >> 3), 7, -1);
      drawArrowhead(graphics, 64 + width / 2 + 1, 23 + (fontHeight >> 3), 7, 1);
      handled = 1;
      break;
    }
    case 60:
    case 62:
    {
      // Formation diagram. Player positions come from Game.actors[2] after applyFormation, read
      // with >> 16, and y is flipped from 160. Outfield players follow the style: 0 to 2 shift y
      // by -12, 0 or +12; 3 adds 12 to players whose slot position is 9 or more; 4 spreads x
      // around 48 by 19/16; 5 narrows it by 3/4.
      Game.applyFormation(formation);
      Game.getFormation(formation, digitBuffer);
      int style = action == 62 ? values[0] : tactic;
      int width = icons[1].getWidth();
      graphics.drawImage(icons[1], 64, y, 17);
      x = 64 - width / 2;
      for (int player = 0; player < 11; ++player)
      {
        int fieldY = 160 - (Game.actors[2][9 + player * 2 + 1] >> 16);
        int fieldX = Game.actors[2][9 + player * 2 + 0] >> 16;
        if (player != 0)
        {
          if (style < 3)
            fieldY += (style - 1) * 12;
          else if (style == 3)
          {
            if (digitBuffer[player] >= 9)
              fieldY += 12;
          }
          else if (style == 4)
            fieldX = ((fieldX - 48) * 19 >> 4) + 48;
          else if (style == 5)
            fieldX = ((fieldX - 48) * 3 >> 2) + 48;
        }
        // Positions are scaled by 150/256 and 100/256 onto the pitch image. For example, fieldX 80
        // with style 4 becomes 86, which gives dotX 33.
        int dotY = fieldY * 150 >> 8;
        int dotX = fieldX * 100 >> 8;
        graphics.setColor(240, 0, 0);
        graphics.fillRect(x + dotX + 1 + 2, y + dotY + 1, 4, 4);
        graphics.setColor(16777215);
        graphics.fillRect(x + dotX + 2, y + dotY, 4, 4);
      }
      handled = 1;
      break;
    }
    case 63:
    {
      setFrameIndex(0);
      // Action 63: the player's team code ends half a scoreGap width left of x, and the opponent's
      // code starts the same distance to the right.
      int halfGap = fonts[2].stringWidth(scoreGap) >> 1;
      int opponent;
      if (selectedTeam == teamIndexA)
        opponent = teamIndexB;
      else
        opponent = teamIndexA;
      byte[] code = teamCodes[selectedTeam].getBytes();
      fontHeight = fontMetrics[377] * 3;
      y = (fontHeight >> 1) * 3;
      y -= 2;
      drawText(graphics, code, 0, code.length, x - halfGap, y - 4, 24);
      ++y;
      byte[] opponentCode = teamCodes[opponent].getBytes();
      drawText(graphics, opponentCode, 0, opponentCode.length, x + halfGap, y - 8, 20);
      setFrameIndex(2);
      break;
    }
    case 64:
      // Action 64 draws its entry in white on a dark bar one large row tall.
      graphics.setColor(4868680);
      graphics.fillRect(0, y - 1, 128, lineHeights[2]);
      graphics.setGrayScale(255);
      drawEntryAt(graphics, textOffset, 64, y - 3 + 1, 17);
      handled = 1;
      break;
    case 117:
      graphics.setClip(0, 0, 128, 128);
      setFrameIndex(4);
      break;
    default:
      break;
    }
    // Line-up row for slot action - 44. It draws a fill by slot position (grey when marked, dark
    // when selected), the status mark, the slot position, the name, the player's position and six
    // stat columns. allowed ends as 0 when the selected row cannot be picked.
    if ((action >= 44) && (action <= 58))
    {
      int allowed = 1;
      int slot = action - 44;
      graphics.setClip(0, 0, 128, 128);
      y += 2;
      graphics.setColor(rowColors[slotPositions[slot]]);

      if (slot == markedSlot)
      {
        graphics.setColor(168, 176, 189);
      }

      if (selected)
      {
        graphics.setColor(7631988);
      }

      graphics.fillRect(x, y, columnStarts[0] - 1, lineHeights[0] + 1);
      graphics.fillRect(x + columnStarts[0] - 1, y, 640, lineHeights[0] + 1);

      graphics.setColor(16777215);
      graphics.fillRect(0, y, 128, 1);

      if (selected)
      {
        graphics.setColor(14406869);
        graphics.fillRect(0, y - 1, 128, 1);
        graphics.fillRect(0, y + lineHeights[0], 128, 1);
      }

      ++y;

      byte status;
      // Status 1 draws a yellow box, and status 2 or 4 draws a red one and disallows the row;
      // status 3 draws icons[6].
      if ((status = playerStatus[order[slot]]) != 0)
      {
        if (status == 1)
          graphics.setColor(16776960);
        else if ((status != 4) && (status != 2))
        {
          if (status == 3)
            graphics.setColor(16777215);
        }
        else
        {
          graphics.setColor(16711680);
          allowed = 0;
        }
        int markSize = (lineHeights[0] - 2) * 3 >> 2;
        int markHeight = lineHeights[0] - 1;
        if ((status != 2) && (status != 4) && (status != 1))
        {
          if (status == 3)
          {
            graphics.setClip(0, 0, 128, 128);
            graphics.drawImage(icons[6], x + columnStarts[1] - markSize + (markSize * 3 >> 3) - columnStarts[0] - 2, y, 20);
          }
        }
        else
        {
          graphics.setClip(x + columnStarts[1] - markSize - columnStarts[0] + 4, y, markSize, markHeight);
          graphics.fillRect(x + columnStarts[1] - markSize - columnStarts[0] + 4, y, markSize, markHeight);
        }
      }

      if (selected)
      {
        setFrameIndex(3);
      }
      else
        setFrameIndex(4);
      if (slot == markedSlot)
      {
        allowed = 0;
      }

      drawEntryAt(graphics, getSubOffset(6, slotPositions[slot]), x + 1, y - (lineHeights[0] >> 1) - 2, 20);

      // Player records are 22 bytes long, starting at byte 30 of the team's 360-byte record: name
      // at 0, a position number in the low nibble of byte 17 and three stat bytes at 18. For
      // example, team 1, player 2 starts at 24 + 360 + 44 + 30 = 458.
      int playerOffset = 24 + selectedTeam * 360 + order[slot] * 22 + 30;
      measureChars(dataBlob, playerOffset, 16);
      drawTextLimited(graphics, dataBlob, playerOffset, 16, x + columnStarts[0], y - (lineHeights[0] >> 1) - 2, 20);

      int positionOffset = getSubOffset(6, dataBlob[(playerOffset + 17)] & 0xF);

      fontHeight = fontMetrics[377] * 3;
      drawEntryAt(graphics, positionOffset, x + columnStarts[1] + 1, y - (fontHeight >> 3) - 1, 24);

      // Each stat byte fills two columns, high nibble then low, and the columns stop once one
      // starts past the screen edge.
      for (int stat = 0; (stat < 3) && (x + columnStarts[stat * 2 + 1] <= 128); ++stat) {
        int firstLength = formatNumber(dataBlob[(playerOffset + 18 + stat)] >> 4 & 0xF, 0, 2, false, false);
        fontHeight = fontMetrics[377] * 3;
        drawTextLimited(graphics, textBuffer, 0, firstLength, x + columnStarts[(stat * 2 + 2)], y - (fontHeight >> 3) - 1, 24);
        int secondLength = formatNumber(dataBlob[(playerOffset + 18 + stat)] & 0xF, 0, 2, false, false);
        drawTextLimited(graphics, textBuffer, 0, secondLength, x + columnStarts[(stat * 2 + 3)], y - (fontHeight >> 3) - 1, 24);
      }
      if (selected)
      {
        if (currentScreen == 18)
        {
          if ((bannedSlots[0] == slot) || (bannedSlots[1] == slot) || (bannedSlots[2] == slot) || (substitutionCount > 2))
          {
            allowed = 0;
          }
          if ((markedSlot > 0) && (markedSlot < 11) && (slot < 11))
          {
            allowed = 0;
          }
          else if ((markedSlot >= 11) && (slot >= 11))
          {
            allowed = 0;
          }
        }

        int screenOffset = getEntryOffset(currentScreen, 2);
        // The screen's left soft key shows entry 22 when the selected row can be picked and 68
        // when it cannot; a change repaints one more frame.
        if (screenData[(screenOffset + 10 + 0)] != (byte)(allowed != 0 ? 22 : 68))
        {
          screenData[(screenOffset + 10 + 0)] = (byte)(allowed != 0 ? 22 : 68);
          ++redrawCounter;
        }
      }
      return 1;
    }
    // Score rows have a dark divider at x 63 with a coloured half on each side, and the two
    // numbers are printed on either side of the centre gap. For example, action 67 shows scores 4
    // and 5.
    if ((action >= 65) && (action <= 70))
    {
      graphics.setColor(4868680);
      graphics.fillRect(63, y, 2, lineHeights[1] / 2);

      graphics.setColor(6385532);
      graphics.fillRect(0, y, 63, lineHeights[1] / 2);

      graphics.setColor(8490134);
      graphics.fillRect(65, y, 63, lineHeights[1] / 2);

      graphics.setGrayScale(255);

      int halfGap = fonts[2].stringWidth(scoreGap) >> 1;
      // Actions 65..70 show score pairs 0/1 through 10/11. Action 70 shows pair 10/11 as percentages,
      // with '%' appended.
      int stat = action - 65 << 1;
      int homeLength = formatNumber(scores[stat + 0], 0, 3, false, false);
      if (action == 70)
      {
        textBuffer[homeLength] = 37;
        ++homeLength;
      }
      y -= 3;
      drawTextLimited(graphics, textBuffer, 0, homeLength, x - halfGap, y - 1, 24);
      ++y;

      int awayLength = formatNumber(scores[(stat + 1)], 0, 3, false, false);
      if (action == 70)
      {
        textBuffer[awayLength] = 37;
        ++awayLength;
      }

      drawTextLimited(graphics, textBuffer, 0, awayLength, x + halfGap, y - 5, 20);

      handled = 1;
    }

    if ((action >= 74) && (action <= 75))
    {
      // Action 74 shows the player's team and 75 the opponent, whichever side the player is on.
      int team;
      if (selectedTeam == teamIndexA)
      {
        if (action != 74)
          team = teamIndexB;
        else
          team = teamIndexA;
      }
      else if (action == 74)
        team = teamIndexB;
      else
        team = teamIndexA;
      // The name is taken up to 16 bytes, a space and the score are appended, and action 74 reads
      // scores[0] while 75 reads scores[1].
      byte[] name = teamNames[team].getBytes();
      int length = 0;
      while ((name[(length++)] != 0) && (length < 16) && (length < name.length));
      String teamName = new String(name, 0, length);
      String score = new String(new StringBuffer().append(" ").append(scores[(action - 74)]).toString());
      String label = new StringBuffer().append(teamName).append(score).toString();

      drawText(graphics, label.getBytes(), 0, label.length(), 64, y + 1, 17);

      handled = 1;
    }
    return handled;
  }

  /**
   * Draws row index of stringTable up to its zero byte, three pixels above y, then turns
   * textSpacing back on, so a caller that clears it affects only this label.
   */
  public static void drawLabel(Graphics graphics, int index, int x, int y, int anchor)
  {
    int length = 0;
    while (stringTable[index][length++] != 0);
    drawText(graphics, stringTable[index], 0, length - 1, x, y - 3, anchor);
    textSpacing = true;
  }

  /**
   * Draws frames 0 to 3 of the arrow sheet for bits 1, 2, 4 and 8: left and right beside the
   * screen centre, up and down stacked near the bottom. Positions come from bytes 0, 1, 12 and 13
   * of arrowsData, and & 0xFFFFFE rounds a half width down to an even number.
   */
  private static void drawArrows(Graphics graphics, int flags)
  {
    if ((flags & 0x1) != 0)
    {
      int x = 64 - (arrowsData[0] + (arrowsData[12] + 1 >> 1 & 0xFFFFFE) + 2);

      int y = 128 - (arrowsData[13] + (arrowsData[1] >> 1));
      Game.drawFrame(graphics, arrowImage, arrowsData, 0, x, y, true);
    }
    if ((flags & 0x2) != 0)
    {
      int x = 64 + ((arrowsData[12] + 1 >> 1 & 0xFFFFFE) + 1);

      int y = 128 - (arrowsData[13] + (arrowsData[1] >> 1));
      Game.drawFrame(graphics, arrowImage, arrowsData, 1, x, y, true);
    }
    if ((flags & 0x4) != 0)
    {
      int x = 64 - (arrowsData[12] + 1 >> 1);
      int y = 128 - (arrowsData[13] << 1);
      Game.drawFrame(graphics, arrowImage, arrowsData, 2, x, y, true);
    }
    if ((flags & 0x8) != 0)
    {
      int x = 64 - (arrowsData[12] + 1 >> 1);
      int y = 128 - arrowsData[13];
      Game.drawFrame(graphics, arrowImage, arrowsData, 3, x, y, true);
    }
  }

  /**
   * bracketTeams holds every round in sequence: 16 teams at 0, 8 at 16, 4 at 24, 2 at 28 and the winner
   * at 30. Unfilled slots are -1.
   */
  private static void initPicks()
  {
    if (gameMode == 2)
    {
      for (byte i = 0; i < 16; ++i) {
        usedPicks[i] = -1;
      }
      // Shuffle the 16 teams into the first round of the bracket.
      for (byte i = 0; i < 16; ++i) {
        // Draws 0..15 until an unused team comes up; usedPicks marks the teams already taken.
        do bracketTeams[i] = (byte)((Game.random() & 0x7F) % 16);
        while (usedPicks[bracketTeams[i]] != -1);
        usedPicks[bracketTeams[i]] = 1;
      }
      for (byte i = 16; i < 32; ++i) {
        bracketTeams[i] = -1;
      }
      round = 0;
    }
    copyRoundTeams();
  }

  /**
   * Returns 1 when round 4 is reached and score 0 beats score 1, 0 while selectedTeam is among the
   * current round's teams, and -1 otherwise. For example, round 2 starts at 16 + 8 = 24 and covers
   * 4 slots.
   */
  private static int checkRound() {
    int start = 0;
    if ((gameMode == 2) && (round == 4))
    {
      if ((scores[0] > scores[1] ? 1 : 2) == 1)
        return 1;
    } else {
      for (int i = 0; i < round; ++i) {
        start += 16 >> i;
      }
      byte count = (byte)(16 >> round);
      for (int i = 0; i < count; ++i) {
        if (bracketTeams[(start + i)] == selectedTeam)
        {
          return 0;
        }
      }
    }
    return -1;
  }

  /**
   * Copies the 16 >> round teams of the current round from their offset in bracketTeams; other
   * modes leave roundTeams unchanged.
   */
  private static void copyRoundTeams() {
    if (gameMode == 2)
    {
      byte start = 0;
      for (byte i = 0; i < round; ++i) {
        start += (16 >> i);
      }
      byte count = (byte)(16 >> round);
      for (byte i = 0; i < count; ++i)
        roundTeams[i] = bracketTeams[(start + i)];
    }
  }

  /**
   * Decides each pair of the current round, writes the winners into the next round's part of
   * bracketTeams, then moves to the next round. It returns 1 and sends the next screen to 14 when
   * checkRound reports a win, or to 15 when the team is out, resetting round to 0 in both cases.
   * Otherwise it copies the new round and returns 0.
   */
  private static int advanceRound()
  {
    int start = 0;
    if (gameMode == 2)
    {
      // For example, in round 0 the winners go from index 16, so pair (2, 3) writes slot 17.
      for (int i = 0; i < round + 1; ++i) {
        start += (16 >> i);
      }
      int count = 16 >> round;

      for (int i = 0; i < count; i += 2)
      {
        byte winner = pickWinner(roundTeams[i], roundTeams[(i + 1)]);
        bracketTeams[(start + (i >> 1))] = (winner != 0) && (winner != 1) ? roundTeams[(i + 1)] : roundTeams[i];
      }

      ++round;
      int result;
      if ((result = checkRound()) == 1)
      {
        round = 0;
        nextScreen = 14;
        parentScreen = 0;
        return 1;
      }
      // Eliminated: roundReached keeps the round the team went out in, and drawItem action 27 shows it.
      if (result == -1)
      {
        roundReached = (byte)(round - 1);
        round = 0;
        nextScreen = 15;
        parentScreen = 0;
        return 1;
      }
      copyRoundTeams();
    }
    return 0;
  }

  /**
   * Returns 1 for the home team and 2 for the away team. Matches without the player's team are
   * simulated, while the player's match goes by Game.goals. Outside mode 2 it returns -1.
   */
  private static byte pickWinner(byte home, byte away)
  {
    byte winner = -1;
    switch (gameMode)
    {
    case 2:
      if ((home != selectedTeam) && (away != selectedTeam))
      {
        winner = (byte)(simulateMatch(home, away) == home ? 1 : 2);
        break;
      }
      winner = Game.goals[0] > Game.goals[1] ? (byte)1 : (byte)2;
      break;
    default:
      break;
    }

    return winner;
  }

  /**
   * Simulates a match from five rating bytes per team at byte 22 of each team record, with base
   * 24. Each team in turn starts with the ball in zone 2 for 7 to 14 steps. The attacker's rating
   * at the zone plus random bits is compared with the defender's at zone 4 - zone plus random
   * bits. A win moves the ball on, and reaching zone 5 is a shot that scores when a random byte
   * exceeds 64. A loss hands the ball over at the mirrored zone, at least 1.
   */
  private static int simulateMatch(int home, int away)
  {
    int[] goals = new int[2];
    int[][] ratings = new int[2][5];
    goals[0] = 0;
    goals[1] = 0;
    int base;
    int homeOffset = (base = 24 + dataBlob[19] * 0) + home * 360 + 22;
    int awayOffset = base + away * 360 + 22;
    for (int i = 0; i < 5; ++i) {
      ratings[0][i] = dataBlob[(homeOffset + i)];
      ratings[1][i] = dataBlob[(awayOffset + i)];
    }
    int attacks = 7 + (Game.random() & 0x7);
    for (int team = 0; team < 2; ++team) {
      int side = team;
      int zone = 2;
      // For example, in zone 3 the attacker's rating 3 faces the defender's rating 1.
      for (int i = 0; i < attacks; ++i)
        if (ratings[side][zone] + (Game.random() >> 7 & 0x7) + 2 >= ratings[(side ^ 0x1)][(4 - zone)] + (Game.random() & 0x7))
        {
          if (++zone == 5) {
            if ((Game.random() >> 9 & 0xFF) > 64)
            {
              ++goals[side];
              zone = 2;
            }
            else {
              zone = 1;
            }

            side ^= 1;
          }
        }
        else {
          side ^= 1;
          if ((zone = 4 - zone) <= 0)
            zone = 1;
        }
    }
    // A draw is settled by a random comparison, so one side always ends one goal ahead.
    if (goals[0] == goals[1])
    {
      if (goals[0] + (Game.random() >> 7 & 0x7) > goals[1] + (Game.random() & 0x7))
      {
        ++goals[0];
      }
      else {
        ++goals[1];
      }
    }
    System.gc();
    return goals[0] > goals[1] ? home : away;
  }

  /**
   * Draws the bracket in columns 120 pixels apart, with each round's 100x15 boxes spaced 30, 60,
   * 120, 240 and 480 pixels so that every box sits midway between its two feeders, and the
   * player's team is highlighted. itemScroll moves the bracket up 15 pixels per step, and drawing
   * stops at the first column past the screen.
   */
  private static void drawBracket(Graphics graphics, int x, int y)
  {
    int top = 30 - itemScroll * 15;
    x += 10;
    int start = 0;
    int roundTop = 0;
    int columnX = 0;
    for (int stage = 0; stage < 5; ++stage)
    {
      int spacing = 15 + (((1 << stage + 1) - 1) * 15);
      int count = 16 >> stage;
      for (int i = 0; i < count; ++i)
      {
        int boxY = top + roundTop + i * spacing;

        graphics.setColor(7371916);
        graphics.fillRoundRect(x + columnX, boxY, 100, 15, 5, 5);
        if (bracketTeams[(start + i)] == selectedTeam)
        {
          graphics.setColor(9184276);
          setFrameIndex(1);
        }
        else {
          graphics.setColor(6319228);
          setFrameIndex(2);
        }
        graphics.fillRoundRect(x + columnX + 2, boxY + 2, 96, 11, 5, 5);
        if (bracketTeams[(start + i)] >= 0)
        {
          byte[] name = teamNames[bracketTeams[(start + i)]].getBytes();
          int length = 0;
          while ((name[(length++)] != 0) && (length < 16) && (length < name.length));
          drawText(graphics, name, 0, length, x + columnX + 50, boxY + (7 - (lineHeights[0] >> 1)) - 2, 17);

          graphics.setClip(0, 0, 128, 128);
        }
        if (stage > 0)
        {
          graphics.setColor(7371916);
          graphics.fillRect(x + columnX - 10 + 1, boxY + 7 - 1, 10, 3);

          graphics.setColor(16777215);
          graphics.fillRect(x + columnX - 10, boxY + 7, 10, 1);
        }
        if (((i & 0x1) == 0) && (stage < 4))
        {
          graphics.setColor(7371916);
          graphics.fillRect(x + columnX + 100 + 10 - 1, boxY + 7 - 1, 3, spacing + 1 + 2);

          graphics.setColor(16777215);
          graphics.fillRect(x + columnX + 100 + 10, boxY + 7, 1, spacing + 1);
        }
        if (stage < 4)
        {
          graphics.setColor(7371916);
          graphics.fillRect(x + columnX + 100, boxY + 7 - 1, 10, 3);

          graphics.setColor(16777215);
          graphics.fillRect(x + columnX + 100, boxY + 7, 10, 1);
        }
      }
      // For example, after round 0 the next column starts 15 pixels lower, half the first spacing.
      roundTop = ((1 << stage + 1) - 1) * 15;
      columnX += 120;
      start += (16 >> stage);
      if (x + columnX >= 128)
        break;
    }
    graphics.setClip(0, 0, 128, 128);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 14);
    // Round titles from option group 14 follow the columns at scrollStep spacing, which the screen
    // 16 hook sets to the 120-pixel column width.
    for (int stage = 0; stage < 5; ++stage)
      drawEntryAt(graphics, getSubOffset(14, stage), x + stage * scrollStep + 50, 0, 17);
  }

  /**
   * For example, the mask "xx88x8" gives columns at the widths of "xx" and "xx88x".
   */
  private static void setColumnStarts(String mask)
  {
    int column = 0;
    int inColumn = 0;
    // Each run of non-'x' characters starts a new column.
    for (int i = 0; i < mask.length(); ++i)
      if (mask.charAt(i) != 'x')
      {
        if (inColumn == 0)
        {
          columnStarts[(column++)] = measureText(mask.getBytes(), 0, i);
          inColumn = 1;
        }
      }
      else
      {
        inColumn = 0;
      }
  }

  /**
   * Record layout: 0 sound, 1 music, 2 level, 3 round, 4 difficulty, 5..8 savedTeam (big-endian),
   * 9..40 bracketTeams, 41..56 roundTeams, 57..72 order. A failure partway leaves the fields already
   * read updated. Returns 1 only when the store opened.
   */
  private static int loadSettings()
  {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("FIFA2008IED", false);

      byte[] record = new byte[1024];

      int recordId = store.enumerateRecords(null, null, false).nextRecordId();

      store.getRecord(recordId, record, 0);

      soundOn = (record[0] & 0xFF);
      musicSetting = (record[1] & 0xFF);

      minPressure = (musicSetting == 0 ? 0 : musicSetting == 1 ? 10 : 20);

      level = (record[2] & 0xFF);
      round = (byte)(record[3] & 0xFF);
      difficulty = (byte)(record[4] & 0xFF);
      savedTeam = readIntBE(record, 5);
      System.arraycopy(record, 9, bracketTeams, 0, 32);
      System.arraycopy(record, 41, roundTeams, 0, 16);
      System.arraycopy(record, 57, order, 0, 16);
    }
    catch (Exception e)
    {
    }
    if (store != null) {
      try
      {
        store.closeRecordStore();
      }
      catch (Exception e)
      {
      }
      return 1;
    }
    return 0;
  }

  /**
   * Deletes the store and writes one 1024-byte record in the layout that loadSettings reads.
   * Errors are ignored, so a failed delete or write goes unreported.
   */
  public static void saveSettings()
  {
    RecordStore store = null;
    System.gc();
    byte[] record = new byte[1024];
    try {
      RecordStore.deleteRecordStore("FIFA2008IED");
    }
    catch (Exception e)
    {
    }
    record[0] = (byte)soundOn;
    record[1] = (byte)musicSetting;
    record[2] = (byte)level;
    record[3] = round;
    record[4] = difficulty;
    writeIntBE(record, 5, savedTeam);
    System.arraycopy(bracketTeams, 0, record, 9, 32);
    System.arraycopy(roundTeams, 0, record, 41, 16);
    System.arraycopy(order, 0, record, 57, 16);
    try
    {
      store = RecordStore.openRecordStore("FIFA2008IED", true);

      store.addRecord(record, 0, 1024);
    }
    catch (Exception e)
    {
    }
    if (store != null)
      try {
        store.closeRecordStore();
      }
      catch (Exception e)
      {
      }
  }

  /**
   * side is 0 when the player has team A. With newMatch set, all per-match state is cleared and
   * the match is set up. Both squads are then reloaded through order[], so swaps made in the
   * line-up screens take effect.
   */
  private static void resetGame(boolean newMatch)
  {
    int side;
    int userTeam;
    int opponentTeam;
    if (teamIndexA != selectedTeam)
    {
      side = 1;
      userTeam = teamIndexB;
      opponentTeam = teamIndexA;
    }
    else
    {
      side = 0;
      userTeam = teamIndexA;
      opponentTeam = teamIndexB;
    }

    if (newMatch)
    {
      for (int i = 0; i < 6; ++i) {
        toggles[i] = false;
      }
      for (int i = 0; i < 14; ++i) {
        scores[i] = 0;
      }
      for (int i = 0; i < 3; ++i) {
        bannedSlots[i] = -1;
      }
      for (int i = 0; i < 15; ++i) {
        playerStatus[i] = 0;
      }
      substitutionCount = 0;

      Game.newMatch = true;
      Game.matchTime = (((level << 1) + 3) * 60 * 256 / 90 * 1000 >> 8);

      Game.setupMatch(gameMode, side);
      // teamSlots rows are a length byte of 3 followed by the three-byte team code.
      System.arraycopy(teamCodes[userTeam].getBytes(), 0, teamSlots[0], 1, 3);
      System.arraycopy(teamCodes[opponentTeam].getBytes(), 0, teamSlots[1], 1, 3);
      teamSlots[0][0] = teamSlots[1][0] = 3;

      // slotRows and tableA each take nine entries, from option groups 3 and 4, with the entry
      // length in byte 0.
      for (int i = 0; i < 9; ++i) {
        readRecord(3, i, slotRows[i]);
      }

      for (int i = 0; i < 9; ++i) {
        readRecord(4, i, tableA[i]);
      }

      if (gameMode == 3)
      {
        Game.matchPhase = 2;
        Game.startState = 9;
        Game.setState(4);
      }
      else {
        Game.startState = 5;
        Game.setState(4);
      }
    }
    Game.loadTeam(dataBlob, userTeam, order, 0, true);
    Game.loadTeam(dataBlob, opponentTeam, order, 1, true);
    // Toggle 1 is used up here: every opponent starter gets the low byte of field 34 set to 1.
    if (toggles[1])
    {
      toggles[1] = false;
      for (int i = 0; i < 11; ++i)
      {
        Game.players[1][i][34] &= ~0xFF;
        Game.players[1][i][34] |= 1;
      }
    }

    matchRequested = false;
  }

  /**
   * Copies an option group entry into target after a length byte, so target needs room for length
   * + 1 bytes.
   */
  private static void readRecord(int group, int index, byte[] target)
  {
    int offset = getSubOffset(group, index);

    int length = (screenData[(offset + 0)] & 0xFF) | (screenData[(offset + 1)] & 0xFF) << 8;

    System.arraycopy(screenData, offset + 2, target, 1, length);
    target[0] = (byte)length;
  }

  /**
   * Finds the last row of type 1 across the four panel counts and returns its panel record offset
   * in the low 16 bits with its row index above them, or -1. For example, row 3 in a panel at
   * offset 500 gives 0x301F4.
   */
  private static int findTextRow(int screenOffset)
  {
    int result = -1;
    int row = 0;
    for (int panel = 0; panel < 4; ++panel) {
      int count = screenData[(screenOffset + 6 + panel)] & 0xFF;
      for (int i = 0; i < count; ++i) {
        if ((screenData[(rowsOffset + (row << 2) + 1)] & 0xFF) == 1)
          result = getEntryOffset(screenData[(screenOffset + 2)] & 0xFF, 4) + 8 + panel * 18 | row << 16;

        ++row;
      }
    }
    return result;
  }

  /**
   * Returns to the menu after play. Mode 1 opens screen 21; a tournament opens screen 21 with
   * screen 8 as parent, or the bracket screen once round reaches 5; mode 3 opens screen 26. A goal
   * margin above 5 either way adds 2 to pressure, which is then kept at least minPressure, and the
   * settings are saved.
   */
  public static void onEnter()
  {
    backPressed = false;
    switch (gameMode)
    {
    case 1:
      enterScreen(21, 0);
      break;
    case 2:
      if (round >= 5)
      {
        enterScreen(16, 0);
        break;
      }
      enterScreen(21, 8);
      break;
    case 3:
      enterScreen(26, 0);
      break;
    default:
      break;
    }

    int goalDifference;
    if ((goalDifference = Game.goals[0] - Game.goals[1]) > 5)
    {
      pressure += 2;
    }
    else if (goalDifference < -5)
    {
      pressure += 2;
    }

    if (pressure < minPressure)
      pressure = minPressure;
    saveSettings();
  }

  /**
   * Big-endian read used for savedTeam in the record: bytes 00 00 00 05 give 5.
   */
  private static int readIntBE(byte[] data, int offset)
  {
    return (data[(offset + 0)] & 0xFF) << 24 | (data[(offset + 1)] & 0xFF) << 16 | (data[(offset + 2)] & 0xFF) << 8 | data[(offset + 3)] << 0 & 0xFF;
  }

  /**
   * Inverse of readIntBE: 5 is stored as 00 00 00 05.
   */
  private static void writeIntBE(byte[] data, int offset, int value)
  {
    data[(offset + 0)] = (byte)(value >> 24 & 0xFF);
    data[(offset + 1)] = (byte)(value >> 16 & 0xFF);
    data[(offset + 2)] = (byte)(value >> 8 & 0xFF);
    data[(offset + 3)] = (byte)(value >> 0 & 0xFF);
  }
}
