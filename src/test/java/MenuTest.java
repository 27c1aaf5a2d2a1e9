/*
 * Drives the menus through MenuHarness as a player would: keys go through the game loop, and the
 * test then waits for MenuScreen.state or the game state to reach a value before it checks what
 * MenuScreen's regs and vars and GameEngine's fields hold. Some tests skip the keys and call
 * private methods or read private fields by reflection through MenuHarness.call, get and set.
 * Because MenuScreen, GameEngine and SoundManager keep their state in static fields, a test that
 * writes those fields by hand puts them back in a finally block.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Each menu job reached from the main menu with key presses through the game loop, then the rules
 * the jobs rest on. Every test starts from the main menu, so their order does not matter.
 */
public class MenuTest
{
    /**
     * Local copies of the harness key codes, so the press calls below stay short.
     */
    private static final int UP = MenuHarness.UP, DOWN = MenuHarness.DOWN, LEFT = MenuHarness.LEFT,
            RIGHT = MenuHarness.RIGHT, FIRE = MenuHarness.FIRE;

    @BeforeClass
    public static void startMidlet() throws Exception
    {
        // Runs once for the whole class rather than per test, so every test shares the same static
        // menu and engine state.
        MenuHarness.start(null, null);
    }

    @Before
    public void mainMenu() throws Exception
    {
        MenuHarness.toMainMenu();
    }

    private static void press(int... keys) throws Exception
    {
        MenuHarness.press(keys);
    }

    private static void waitMenu(int state) throws Exception
    {
        // Every wait in this class passes 1 as the harness's first argument; only the target state
        // changes.
        MenuHarness.waitMenu(1, state);
    }

    private static void waitMatchLoading() throws Exception
    {
        // Game state 5 is what this class treats as the match having begun to load after START.
        MenuHarness.waitFor("the match loading", new MenuHarness.Condition() {
            boolean met() throws Exception { return MenuHarness.gameState() == 5; }
        });
    }

    private static String name(char[] c)
    {
        // The engine keeps names in fixed-length char arrays, so the padding is trimmed before a
        // comparison.
        return new String(c).trim();
    }

    @Test
    public void friendlyChoosesBothTeamsAndStartsTheMatch() throws Exception
    {
        // Fire on the first main-menu row opens the friendly set-up, which is state 12.
        press(FIRE);
        waitMenu(12);
        press(RIGHT);                 // home league + 1: its team count becomes the team limit
        int league = MenuScreen.regs[0];
        press(DOWN, RIGHT);           // home team + 1
        int team = MenuScreen.regs[1];
        press(DOWN, DOWN, LEFT);      // away team - 1, never the home team
        // The four regs are home league, home team, away league and away team, and the pair must
        // never repeat the home side.
        assertFalse(MenuScreen.regs[0] == MenuScreen.regs[2] && MenuScreen.regs[1] == MenuScreen.regs[3]);
        int awayLeague = MenuScreen.regs[2];
        int awayTeam = MenuScreen.regs[3];
        press(DOWN, DOWN, FIRE);      // past IF DRAWN, PLAY takes the team's formation and line-up
        waitMenu(10);
        // vars[194] holds 1 for a friendly, a quick match and training; the challenge test expects
        // 3.
        assertEquals(1, MenuScreen.vars[194]);
        assertEquals(1, GameEngine.gameMode);
        // The pre-match hub copies the home league into vars[230] and the home team into
        // vars[200].
        assertEquals(league, MenuScreen.vars[230]);
        assertEquals(team, MenuScreen.vars[200]);
        press(FIRE);                  // START
        waitMatchLoading();
        // matchRecord[2..5] carry home league, home team, away league and away team into the
        // match.
        assertEquals(league, GameEngine.matchRecord[2]);
        assertEquals(team, GameEngine.matchRecord[3]);
        assertEquals(awayLeague, GameEngine.matchRecord[4]);
        assertEquals(awayTeam, GameEngine.matchRecord[5]);
        // League 5 is named by nation and the others by league and team, both one-based. For
        // example, league 0 with team 3 gives "L1 TEAM 04", and league 5 with team 2 gives "NATION
        // 3".
        assertEquals(league == 5 ? "NATION " + (team + 1) : String.format("L%d TEAM %02d", league + 1, team + 1),
                name(GameEngine.playerNames[0]));
    }

    @Test
    public void quickMatchDrawsTheOpponentAndStarts() throws Exception
    {
        press(DOWN, FIRE);
        waitMenu(13);
        // The drawn opponent is already in regs[2] and regs[3] when the page opens, and it is kept
        // even though the player's own league is changed next.
        int league = MenuScreen.regs[2];
        int team = MenuScreen.regs[3];
        assertTrue(league >= 0 && league < 5 && team >= 0 && team <= 11);
        press(RIGHT, FIRE);           // own league + 1, then fire on the row (handler 1)
        waitMenu(10);
        // The opponent reaches the hub as vars[232] for the league and vars[201] for the team, and
        // then reaches matchRecord[4..5].
        assertEquals(league, MenuScreen.vars[232]);
        assertEquals(team, MenuScreen.vars[201]);
        assertEquals(1, MenuScreen.vars[194]);
        press(FIRE);
        waitMatchLoading();
        assertEquals(league, GameEngine.matchRecord[4]);
        assertEquals(team, GameEngine.matchRecord[5]);
    }

    @Test
    public void trainingStartsTheSecondRunOfLessons() throws Exception
    {
        // Fire on the fifth main-menu row opens the training page, which is state 15.
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        waitMenu(15);
        press(DOWN, FIRE);            // LESSONS 6-10 (handler 36)
        waitMenu(11);
        assertEquals(5, GameEngine.gameMode);
        // The second run of lessons starts at levelIndex 6.
        assertEquals(6, GameEngine.levelIndex);
        assertEquals(1, MenuScreen.vars[194]);
        press(FIRE);
        waitMatchLoading();
        assertEquals(0, GameEngine.matchRecord[4]);   // the training opponent: league 0, team 1
        assertEquals(1, GameEngine.matchRecord[5]);
    }

    @Test
    public void trainingStartsEachPracticeModeAndTheShootOutIsPlayed() throws Exception
    {
        // The loop index picks the number of DOWN presses as 2 + i. With i = 0 there are two
        // presses, which give mode 2. With i = 1 there are three, which give mode 4. With i = 2
        // there are four, which give mode 3.
        int[] modes = { 2, 4, 3 };    // ATTACK V KEEPER, FREE KICK PRACTICE, PENALTY SHOOT-OUT
        for (int i = 0; i < 3; i++) {
            press(DOWN, DOWN, DOWN, DOWN, FIRE);
            waitMenu(15);
            for (int k = 0; k < 2 + i; k++) {
                press(DOWN);          // past the two runs of lessons
            }
            press(FIRE);
            waitMenu(11);
            assertEquals(modes[i], GameEngine.gameMode);
            assertEquals(1, MenuScreen.vars[194]);
            // The last mode is not left, so START below plays the shoot-out.
            if (i < 2) {
                MenuHarness.toMainMenu();
            }
        }
        press(FIRE);                  // START
        MenuHarness.waitFor("the shoot-out's first kick", new MenuHarness.Condition() {
            boolean met() throws Exception {
                // A game state of 6 with actionFlags exactly 0x2000000 is taken as the first kick
                // being ready.
                return MenuHarness.gameState() == 6 && (Integer) MenuHarness.get(GameEngine.class, "actionFlags") == 0x2000000;
            }
        });
        assertEquals(3, GameEngine.gameMode);
    }

    @Test
    public void optionsAreSavedAndTheLanguageReloads() throws Exception
    {
        // Fire on the sixth main-menu row opens the options page, which is state 8.
        press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        waitMenu(8);
        int sound = MenuScreen.regs[0];
        press(RIGHT);                 // sound (handler 33) switches the sound manager at once
        // Sound flips between 0 and 1, and SoundManager.enabled must be true exactly when the old
        // value was 0.
        assertEquals(1 - sound, MenuScreen.regs[0]);
        assertEquals(sound == 0, SoundManager.enabled);
        int vibration = MenuScreen.regs[1];
        press(DOWN, RIGHT);           // vibration (handler 35)
        assertEquals(1 - vibration, GameEngine.vibrationSetting);
        // This changes the language row, which is regs[2]; the next two presses change the level
        // row, which is regs[3].
        press(DOWN, RIGHT);
        int language = MenuScreen.regs[2];
        press(DOWN, RIGHT);
        int level = MenuScreen.regs[3];
        press(DOWN, FIRE);            // BACK writes the options back, saves and reloads the texts
        MenuHarness.waitMainMenu();
        assertEquals(language, MenuScreen.language);
        // formatLine writes text 1 into the buffer and returns the number of chars it wrote.
        char[] title = new char[64];  // the main menu's title, read from that language's file
        // The array is indexed by language, so this check needs the language value to lie in 0 to
        // 4.
        assertEquals(new String[] { "MAIN MENU", "HLAVNI MENU", "MENU PRINCIPAL", "MENU GLOWNE", "ANA MENU" }[language],
                new String(title, 0, MenuScreen.formatLine(title, 0, 1, 0)));
        int[] saved = new int[256];
        // Record 1 holds vibration at index 1, language at index 2 and level at index 238, and the
        // check reads it back from storage, not from memory.
        MenuScreen.loadOrSaveTable(saved, 1, false);
        assertEquals(1 - vibration, saved[1]);
        assertEquals(language, saved[2]);
        assertEquals(level, saved[238]);
        // Record 30 also keeps the language at index 2.
        MenuScreen.loadOrSaveTable(saved, 30, false);
        assertEquals(language, saved[2]);
    }

    @Test
    public void challengeStartsFromItsScenario() throws Exception
    {
        press(DOWN, DOWN, DOWN, FIRE);
        MenuHarness.waitFor("the challenge", new MenuHarness.Condition() {
            boolean met() { return MenuScreen.state == 7 || MenuScreen.state == 17; }
        });
        // When state 7 opens instead of 17, NEW CHALLENGE is on its third row.
        if (MenuScreen.state == 7) {
            press(DOWN, DOWN, FIRE);  // NEW CHALLENGE
        }
        waitMenu(17);
        // vars[231] is the challenge index, and it is zero-based.
        assertEquals(0, MenuScreen.vars[231]);
        press(RIGHT, FIRE);           // the challenge team's league + 1, fire (handler 38)
        // The league is read after the press and before the page changes, to be compared once the
        // challenge page has opened.
        int league = MenuScreen.vars[241];
        waitMenu(7);
        assertEquals(league, MenuScreen.vars[230]);
        // The opponent in vars[201] must differ from vars[242] and must stay below 18.
        assertTrue(MenuScreen.vars[201] != MenuScreen.vars[242] && MenuScreen.vars[201] < 18);
        assertEquals(1, MenuScreen.regs[4]);          // the page shows challenge 1: two teams, minute, score
        assertEquals(4, MenuScreen.scriptBuf[0][0]);
        press(DOWN, FIRE);            // PLAY (handler 4)
        waitMenu(10);
        // A challenge stores 3 in vars[194], where a friendly stores 1.
        assertEquals(3, MenuScreen.vars[194]);
        press(FIRE);
        waitMatchLoading();
        // matchType 3 marks a challenge match.
        assertEquals(3, GameEngine.matchType);
        // challenge 1 starts in the second half (minute 45) at 0-1
        assertEquals(2, GameEngine.indexTable[2]);
        assertEquals(45, GameEngine.indexTable[3]);
        assertEquals(0, GameEngine.indexTable[0]);
        assertEquals(1, GameEngine.indexTable[1]);
    }

    @Test
    public void theEighthChallengeWonShowsTheCongratulations() throws Exception
    {
        // Index 7 is the eighth challenge, because the count starts at 0.
        MenuScreen.vars[231] = 7;
        MenuScreen.challengeWon = true;  // as the match end sets it for a challenge won
        // Sets the exit code, the tick count and state 3 as the match end does, so the menu takes
        // the route for a won challenge.
        GameEngine.exitCode = 4;
        GameEngine.bonusTicks = 7;
        GameEngine.setState(3);
        waitMenu(34);
        // After the eighth challenge the index starts over at 0.
        assertEquals(0, MenuScreen.vars[231]);
        // The first image of table 2 is 120 wide while the congratulations show, and only 1 wide
        // once the main menu is back.
        assertEquals(120, image(2).getWidth());
        press(FIRE);
        MenuHarness.waitMainMenu();
        assertEquals(1, image(2).getWidth());
    }

    private static javax.microedition.lcdui.Image image(int table) throws Exception
    {
        // Reads the private imageTables field and returns the first image of the given table.
        return ((javax.microedition.lcdui.Image[][]) MenuHarness.get(MenuScreen.class, "imageTables"))[table][0];
    }

    /** The friendly set-up to the pre-match hub (state 10), where the team is edited. */
    private static void toKickOff() throws Exception
    {
        press(FIRE);
        waitMenu(12);
        // The sixth row of the friendly set-up leads to the hub, which is state 10.
        press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        waitMenu(10);
    }

    @Test
    public void teamManagementEditsSquadTacticsAndTakersBeforeTheMatch() throws Exception
    {
        toKickOff();
        press(DOWN, FIRE);            // SQUAD
        waitMenu(1);
        // vars[210] onward hold the player in each line-up slot, with slot 0 at index 210.
        int first = MenuScreen.vars[210], second = MenuScreen.vars[211];
        press(FIRE);                  // marks slot 0 (handler 5)
        // regs[9] holds the marked slot, and it reads 255 when no slot is marked.
        assertEquals(0, MenuScreen.regs[9]);
        press(DOWN, FIRE);            // swaps it with slot 1 (handler 6)
        assertEquals(second, MenuScreen.vars[210]);
        assertEquals(first, MenuScreen.vars[211]);
        assertEquals(255, MenuScreen.regs[9]);
        press(MenuHarness.SOFT_RIGHT);
        waitMenu(10);
        press(DOWN, DOWN, FIRE);      // TACTICS
        waitMenu(21);
        // The tactic steps up by one and wraps at 5, so 4 becomes 0.
        int tactic = (MenuScreen.regs[1] + 1) % 5;
        press(RIGHT);
        assertEquals(tactic, MenuScreen.regs[1]);
        press(DOWN);
        int[][] slotPositions = (int[][]) MenuHarness.get(MenuScreen.class, "slotPositions");
        for (int step = 0; step < 2; step++) {   // two formations, so one differs from the tactic
            press(RIGHT);             // handler 32 redraws the picture: one depth per line of the formation
            // row[0] is the number of lines in the formation, and row[1..] give the players per
            // line. Slot 0 is not in the rows.
            int[] row = ((int[][]) MenuHarness.get(GameEngine.class, "formationTable"))[MenuScreen.regs[2]];
            for (int line = 1, slot = 1; line <= row[0]; line++) {
                for (int k = 0; k < row[line]; k++, slot++) {
                    assertTrue(slot == 1 || (k == 0) == (slotPositions[slot][1] != slotPositions[slot - 1][1]));
                }
            }
        }
        int formation = MenuScreen.regs[2];
        press(DOWN, FIRE);            // OK writes them back
        waitMenu(10);
        // OK copies the tactic into vars[203] and the formation into vars[202].
        assertEquals(tactic, MenuScreen.vars[203]);
        assertEquals(formation, MenuScreen.vars[202]);
        press(DOWN, DOWN, DOWN, FIRE);  // SET PIECES
        waitMenu(22);
        // The penalty taker steps up by one and wraps at 10, so 9 becomes 0.
        int penalties = (MenuScreen.regs[5] + 1) % 10;
        press(RIGHT, DOWN, DOWN, DOWN, FIRE);
        waitMenu(10);
        // This is the penalty row of the set-pieces page; three DOWN presses reach its OK and a
        // fire leaves it.
        assertEquals(penalties, MenuScreen.vars[5]);
        press(UP, UP, UP, FIRE);      // START
        waitMatchLoading();
        // slotOrder stores takers one-based, so a taker of 0 is stored as 1.
        assertEquals(penalties + 1, GameEngine.slotOrder[0]);
        // The swap on the squad page carries into the match's first line-up slot.
        assertEquals(second, GameEngine.lineupSlots[0][0]);
    }

    @Test
    public void editingTheTeamFromThePauseMenuReturnsIntoTheMatch() throws Exception
    {
        toKickOff();
        press(FIRE);
        waitMatchLoading();
        // the pause menu's SUBSTITUTIONS (screen 3, command 3) opens the edit hub of screen 1
        MenuHarness.call("runScriptCommand", new Class<?>[] { int.class, int.class }, 3, 3);
        waitMenu(5);
        assertTrue(MenuScreen.editMode);
        press(DOWN, DOWN, DOWN, FIRE);  // CONTINUE MATCH
        waitMatchLoading();
        // CONTINUE MATCH sets continueMatch instead of starting a new match.
        assertTrue(GameEngine.continueMatch);
        // SET PIECES (command 2) opens the takers of the running match, DONE goes back into it
        MenuHarness.call("runScriptCommand", new Class<?>[] { int.class, int.class }, 3, 2);
        waitMenu(29);
        // The page shows slotOrder[1] minus 1, the zero-based form of the stored one-based value.
        assertEquals(GameEngine.slotOrder[1] - 1, MenuScreen.regs[6]);
        int corners = (MenuScreen.regs[7] + 1) % 10;
        // Two DOWN presses reach the corners row and RIGHT steps it; the last fire, on DONE, goes
        // straight back into the match.
        press(DOWN, DOWN, RIGHT, DOWN, FIRE);
        waitMatchLoading();
        // The corner taker is stored one-based in slotOrder[2].
        assertEquals(corners + 1, GameEngine.slotOrder[2]);
    }

    /** Ends the running match the way the game ends a league match, side 0 being the user's. */
    private static void endLeagueMatch(int goals, int against) throws Exception
    {
        // Exit code 4 with state 3 starts the menu's route for a league match end.
        GameEngine.exitCode = 4;
        GameEngine.bonusTicks = 27;
        GameEngine.setState(3);
        Thread.sleep(300);
        // Index 8 of each side's scores row is read as that side's goals, and side 1 is the
        // opponent.
        GameEngine.scores[0][8] = goals;
        GameEngine.scores[1][8] = against;
        waitMenu(27);
    }

    /**
     * SEASON from the main menu: a new season (state 28) with the league chosen by the keys. Its
     * team row shows the team fire takes, even on entry with another page's team names in text 255.
     */
    private static void newSeason(int leftPresses) throws Exception
    {
        // Loads another league's names first; for example, vars[191] = 5 loads league (5 + 2) % 6
        // = 1, so the team row has to reload its own names.
        MenuHarness.call("loadTeamNames", new Class<?>[] { int.class, int.class }, 0, (MenuScreen.vars[191] + 2) % 6);
        press(DOWN, DOWN, FIRE);
        MenuHarness.waitFor("the season", new MenuHarness.Condition() {
            boolean met() { return MenuScreen.state == 19 || MenuScreen.state == 28; }
        });
        // When state 19 opens, a season is already running, and NEW SEASON is its ninth row.
        if (MenuScreen.state == 19) {
            press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);  // NEW SEASON
        }
        waitMenu(28);
        for (int i = 0; i < leftPresses; i++) {
            press(LEFT);
        }
        char[] shown = new char[32];
        // The team row's text is captured before fire, so it can be compared with the team that
        // fire sets up.
        int n = MenuScreen.formatLine(shown, 0, 255, MenuScreen.regs[1]);
        press(FIRE);                  // handler 28 sets the season up
        waitMenu(19);
        // vars[184] set to 1 marks a season as running, and vars[185] is the round, which starts
        // at 0.
        assertEquals(1, MenuScreen.vars[184]);
        assertEquals(0, MenuScreen.vars[185]);
        int league = MenuScreen.vars[191], team = MenuScreen.vars[192];
        assertEquals(league == 5 ? "NATION " + (team + 1) : String.format("L%d TEAM %02d", league + 1, team + 1),
                new String(shown, 0, n));
    }

    @Test
    public void aSeasonResultEntersTheTableAndIsSavedAndContinued() throws Exception
    {
        newSeason(0);
        int team = MenuScreen.vars[192];
        int teams = MenuScreen.vars[193];
        press(FIRE);                  // NEXT MATCH
        waitMenu(31);
        // The page shows round 1 of teams - 1, the number of rounds in which a single round robin
        // of that many teams meets every pair once.
        assertEquals(1, MenuScreen.regs[100]);
        assertEquals(teams - 1, MenuScreen.regs[101]);
        // regs[1] and regs[3] are the two teams of the player's fixture.
        assertTrue(MenuScreen.regs[1] == team || MenuScreen.regs[3] == team);
        press(FIRE);                  // PLAY
        waitMatchLoading();
        assertEquals(1, GameEngine.matchType);
        endLeagueMatch(3, 0);
        int row = 0;
        // Each result row is four regs from index 10: home team, away team, home goals and away
        // goals. The loop stops at the player's row.
        while (MenuScreen.regs[10 + 4 * row] != team && MenuScreen.regs[11 + 4 * row] != team) {
            row++;
        }
        assertEquals(3, MenuScreen.regs[10 + 4 * row] == team ? MenuScreen.regs[12 + 4 * row] : MenuScreen.regs[13 + 4 * row]);
        // Points for each team sit at vars[30 + 5 * team], and a 3-0 win gives 3.
        assertEquals(3, MenuScreen.vars[30 + 5 * team]);
        int[] saved = new int[256];
        MenuScreen.loadOrSaveTable(saved, 1, false);
        assertEquals(1, saved[185]);
        assertEquals(3, saved[30 + 5 * team]);
        // a starter and the first bench player out injured, as the match's end saves them: the
        // next bench player starts
        int starter = MenuScreen.vars[13], next = MenuScreen.vars[222], first = MenuScreen.vars[221];
        // The value 2 << 6, which is 128, in a player's attr marks that player out. Record 31
        // stores the attrs so that CONTINUE reads them.
        MenuScreen.attr[starter] = MenuScreen.attr[first] = 2 << 6;
        MenuScreen.loadOrSaveTable(MenuScreen.attr, 31, true);
        press(FIRE);                  // CONTINUE: not the last round, back to the season
        waitMenu(19);
        // The marks are cleared and saved again at once, so later tests find every player
        // available.
        MenuScreen.attr[starter] = MenuScreen.attr[first] = 0;
        MenuScreen.loadOrSaveTable(MenuScreen.attr, 31, true);
        // The second bench player, vars[222], takes the starter's place, and the starter moves to
        // vars[22].
        assertEquals(next, MenuScreen.vars[13]);
        assertEquals(starter, MenuScreen.vars[22]);
        MenuHarness.toMainMenu();     // the menu reloads from the record, as after a restart
        press(DOWN, DOWN, FIRE);
        waitMenu(19);
        press(DOWN, FIRE);            // TABLE
        waitMenu(26);
        int points = -1;
        // Table rows are six regs from index 10, with the team at offset 0 and the points at
        // offset 1. Points must never rise further down the table.
        for (int i = 0; i < teams; i++) {
            if (i > 0) {
                assertTrue(MenuScreen.regs[11 + 6 * i] <= MenuScreen.regs[5 + 6 * i]);
            }
            if (MenuScreen.regs[10 + 6 * i] == team) {
                points = MenuScreen.regs[11 + 6 * i];
            }
        }
        assertEquals(3, points);
    }

    @Test
    public void theLastRoundLeadsToTheFinalTable() throws Exception
    {
        newSeason(1);                 // league 6: sixteen teams named by the texts
        assertEquals(16, MenuScreen.vars[193]);
        // Moves the season to its last round so that one match ends it.
        MenuScreen.vars[185] = 14;    // the last of its fifteen rounds
        press(FIRE);
        waitMenu(31);
        press(FIRE);
        waitMatchLoading();
        endLeagueMatch(1, 0);
        // After the last round regs[0] holds 1 before fire leads on to the final table.
        assertEquals(1, MenuScreen.regs[0]);
        press(FIRE);
        waitMenu(32);
        // With the season over, vars[184] is back to 0.
        assertEquals(0, MenuScreen.vars[184]);
        // regs[0] is 1 only when the team on the table's first row is the player's.
        assertEquals(MenuScreen.regs[10] == MenuScreen.vars[192] ? 1 : 0, MenuScreen.regs[0]);
    }

    @Test
    public void theTableSortsByPointsThenGoalDifference() throws Exception
    {
        // The vars are copied and then restored in finally, because sortTable works on the shared
        // static table.
        int[] vars = MenuScreen.vars.clone();
        try {
            // Only the first vars[193] = 4 teams are sorted. Goal difference sits at vars[34 + 5 *
            // t], next to the points.
            MenuScreen.vars[193] = 4;
            int[][] table = { { 3, 0 }, { 3, 2 }, { 4, -1 }, { 3, 2 } };  // points, goal difference
            for (int t = 0; t < 4; t++) {
                MenuScreen.vars[30 + 5 * t] = table[t][0];
                MenuScreen.vars[34 + 5 * t] = table[t][1];
            }
            MenuHarness.call("sortTable", new Class<?>[0]);
            // Team 2 comes first with 4 points. Teams 1 and 3 have 3 points and +2 each, so they
            // keep their index order. Team 0 has 3 points and 0.
            int[] order = { 2, 1, 3, 0 };  // teams level on both keep their order
            for (int i = 0; i < 4; i++) {
                assertEquals(order[i], MenuScreen.regs[10 + 6 * i]);
                assertEquals(table[order[i]][1], MenuScreen.regs[15 + 6 * i]);
            }
            // tablePosition is zero-based, so team 3 in third place gives 2.
            assertEquals(2, MenuHarness.call("tablePosition", new Class<?>[] { int.class }, 3));
        } finally {
            System.arraycopy(vars, 0, MenuScreen.vars, 0, 256);
        }
    }

    @Test
    public void theRoundsPairEveryTeamOnceARoundAndEveryTwoTeamsOnceASeason() throws Exception
    {
        int[] vars = MenuScreen.vars.clone();
        try {
            // The loop runs once for 4 teams and once for 18.
            for (int n = 4; n <= 18; n += 14) {
                boolean[][] met = new boolean[n][n];
                for (int r = 0; r < n - 1; r++) {
                    // The round order in vars[140 + r] is set to rounds 0 through n - 2 in turn.
                    MenuScreen.vars[140 + r] = r;
                }
                for (int r = 0; r < n - 1; r++) {
                    MenuHarness.call("makePairs", new Class<?>[] { int.class, int.class }, r, n);
                    byte[][] pairs = (byte[][]) MenuHarness.get(MenuScreen.class, "pairs");
                    boolean[] plays = new boolean[n];
                    // Each round must give n / 2 pairs with no team twice and no pair met before.
                    // With 18 teams, 17 rounds of 9 pairs make 153, which is every pair once.
                    for (int i = 0; i < n / 2; i++) {
                        int a = pairs[i][0], b = pairs[i][1];
                        assertFalse(plays[a] || plays[b] || met[a][b]);
                        plays[a] = plays[b] = met[a][b] = met[b][a] = true;
                    }
                }
            }
        } finally {
            System.arraycopy(vars, 0, MenuScreen.vars, 0, 256);
        }
    }

    @Test
    public void aRowOfMixedElementsIsSteppedOverWholeAndAFontWithoutPalettesDrawsWithItsFirst() throws Exception
    {
        // a row (type 10) of a text (9 bytes), a rectangle (15) and an image (4)
        byte[] kept = (byte[]) MenuHarness.get(MenuScreen.class, "frameBuf");
        // Appends 29 bytes: the row byte at offset 0, then element bytes at offsets 1, 10 and 25,
        // which makes 1 + 9 + 15 + 4 = 29.
        byte[] buf = java.util.Arrays.copyOf(kept, kept.length + 29);
        buf[kept.length] = 10;
        buf[kept.length + 1] = 7;
        buf[kept.length + 10] = 5;
        buf[kept.length + 25] = 3;
        MenuHarness.set(MenuScreen.class, "frameBuf", buf);
        try {
            // skipSize, started at the row, must step over the whole row, elements included.
            assertEquals(29, MenuHarness.call("skipSize", new Class<?>[] { int.class }, kept.length));
        } finally {
            MenuHarness.set(MenuScreen.class, "frameBuf", kept);
        }
        // font 0 flagged 255 (no palettes) with a text asking for palette 9
        byte[] data = (byte[]) MenuHarness.get(MenuScreen.class, "data");
        // The flag of font 0 sits five bytes into the font table.
        int flag = (Integer) MenuHarness.get(MenuScreen.class, "fontTableOffset") + 5;
        byte keptFlag = data[flag];
        data[flag] = (byte) 255;
        try {
            // The check is that no exception escapes when a font flagged 255 is asked for palette
            // 9.
            MenuHarness.call("drawOneLine", new Class<?>[] { int.class, int.class, int.class, char[].class, int.class,
                    int.class, int.class, int.class, int.class }, 0, 0, 0, "GOAL".toCharArray(), 0, 4, 9, 0, 0);
        } finally {
            data[flag] = keptFlag;
        }
    }

    @Test
    public void anEffectAskedForDuringTheMusicLeavesTheMusicToStop() throws Exception
    {
        final int[] states = { javax.microedition.media.Player.PREFETCHED, javax.microedition.media.Player.PREFETCHED };
        javax.microedition.media.Player[] players = new javax.microedition.media.Player[4];
        for (final int p : new int[] { 0, 1 }) {
            // Proxy players record start and stop in states, answer getState from it and return
            // null for every other call. Player 0 goes at index 0 and player 1 at index 3.
            players[p * 3] = (javax.microedition.media.Player) java.lang.reflect.Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[] { javax.microedition.media.Player.class },
                    new java.lang.reflect.InvocationHandler() {
                        public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) {
                            if (m.getName().equals("start")) {
                                states[p] = javax.microedition.media.Player.STARTED;
                            } else if (m.getName().equals("stop")) {
                                states[p] = javax.microedition.media.Player.PREFETCHED;
                            }
                            return m.getName().equals("getState") ? (Object) states[p] : null;
                        }
                    });
        }
        javax.microedition.media.Player[] kept = SoundManager.players;
        boolean enabled = SoundManager.enabled;
        int music = SoundManager.musicCount;
        try {
            SoundManager.players = players;   // effects 0-2, the music at 3, as the game loads them
            SoundManager.enabled = true;
            SoundManager.musicCount = 1;
            SoundManager.playMusic();
            SoundManager.playEffect(0);       // dropped: the music plays
            // states[1] is the music's proxy. It is back at PREFETCHED only if stopCurrent stopped
            // the music, which the dropped effect did not replace.
            SoundManager.stopCurrent();
            assertEquals(javax.microedition.media.Player.PREFETCHED, states[1]);
        } finally {
            SoundManager.players = kept;
            SoundManager.enabled = enabled;
            SoundManager.musicCount = music;
        }
    }

    private static void swap(int a, int b) throws Exception
    {
        Class<?>[] types = { int.class, int.class, int.class, int.class };
        // The first three arguments are the same in both calls, and the fourth is 5 plus the slot,
        // so swap(0, 12) passes 5 and then 17.
        MenuHarness.call("handleInput", types, 1, 1, 0x50, 5 + a);
        MenuHarness.call("handleInput", types, 1, 1, 0x50, 5 + b);
    }

    @Test
    public void swapsRefuseAnUnavailablePlayerAndAFourthSubstitution() throws Exception
    {
        toKickOff();
        press(DOWN, FIRE);
        waitMenu(1);
        int keeper = MenuScreen.vars[210];
        int bench = MenuScreen.vars[222];
        try {
            // The player in vars[222] fills slot 12, so the flag makes the swap of slot 0 with
            // slot 12 fail and leaves the keeper in place.
            MenuScreen.attr[bench] = 0x08;     // e.g. injured
            swap(0, 12);
            assertEquals(keeper, MenuScreen.vars[210]);
            MenuScreen.attr[bench] = 0;
            // In the pause menu's edit mode a starter-bench swap is a substitution: three at most.
            MenuScreen.editMode = true;
            // The substitution count is reset so that three swaps are allowed from this point.
            MenuHarness.set(MenuScreen.class, "swapCount", 0);
            int subs = GameEngine.matchRecord[21];
            MenuScreen.vars[254] = 1;          // slot 1 marked: the mark follows the player
            for (int k = 1; k <= 4; k++) {
                // Slots 1 through 4 are swapped with bench slots 11 through 14. The first three
                // succeed, and the fourth leaves slot 4 as it was.
                int in = MenuScreen.vars[210 + 10 + k];
                swap(k, 10 + k);
                assertEquals(k < 4, MenuScreen.vars[210 + k] == in);
            }
            // Each substitution that went through adds one to matchRecord[21].
            assertEquals(subs + 3, GameEngine.matchRecord[21]);
            // The mark that was on slot 1 moved with its player to slot 11.
            assertEquals(11, MenuScreen.vars[254] & 31);
            // Bit 4 of slotFlags[11] is set once the swap into slot 11 is done.
            assertEquals(4, MenuScreen.slotFlags[11] & 4);
        } finally {
            MenuScreen.attr[bench] = 0;
            MenuScreen.editMode = false;
        }
    }

    @Test
    public void aRecordKeepsTheVarsAndTheAccountAndAMissingOneGivesTheDefaults() throws Exception
    {
        int[] table = new int[256];
        // A negative value and a large value check that whole ints survive the round trip through
        // record 99.
        table[7] = -5;
        table[255] = 123456;
        byte[] name = (byte[]) MenuHarness.get(MenuScreen.class, "nameBytes");
        byte[] kept = name.clone();
        int keptLen = ((Integer) MenuHarness.get(MenuScreen.class, "nameLen")).intValue();
        try {
            System.arraycopy("PLAYER".getBytes(), 0, name, 0, 6);
            MenuHarness.set(MenuScreen.class, "nameLen", 6);
            MenuScreen.loadOrSaveTable(table, 99, true);
            // The name is cleared in memory after the save, so the load must bring back both its
            // length and its bytes.
            name[0] = 0;
            MenuHarness.set(MenuScreen.class, "nameLen", 0);
            int[] back = new int[256];
            MenuScreen.loadOrSaveTable(back, 99, false);
            org.junit.Assert.assertArrayEquals(table, back);
            assertEquals(6, ((Integer) MenuHarness.get(MenuScreen.class, "nameLen")).intValue());
            assertEquals('P', name[0]);
        } finally {
            System.arraycopy(kept, 0, name, 0, kept.length);
            MenuHarness.set(MenuScreen.class, "nameLen", keptLen);
        }
        int[] live = MenuScreen.vars.clone();
        try {
            // Deleting the store named menu1 leaves record 1 missing, so the load falls back to
            // defaults.
            javax.microedition.rms.RecordStore.deleteRecordStore("menu1");
            int[] fresh = new int[256];
            MenuScreen.loadOrSaveTable(fresh, 1, false);
            assertEquals(1, fresh[1]);    // vibration, match length and level default to 1
            assertEquals(1, fresh[3]);
            assertEquals(1, fresh[238]);
        } finally {
            // Saves the copied live vars back, so the record that later tests read is restored.
            MenuScreen.loadOrSaveTable(live, 1, true);
        }
    }
}
