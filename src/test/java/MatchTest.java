import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Plays matches started from the menu (friendly: FIRE, four times DOWN to IF DRAWN, DOWN, FIRE on
 * PLAY, FIRE on START) with key presses through the game loop. The late-match tests start from a minute of the second
 * half through GameEngine.setupScenario, the way a challenge starts.
 */
public class MatchTest
{
    private static final int FIRE = MenuHarness.FIRE, DOWN = MenuHarness.DOWN, SOFT_LEFT = -6;

    @BeforeClass
    public static void startMidlet() throws Exception
    {
        MenuHarness.start(null, null);
    }

    @Test
    public void aMatchRunsToFullTimeAndTheResultReturnsToTheMenu() throws Exception
    {
        // 2-1 for the user's side at 89:00 of the second half, kick-off positions (resume mode 4)
        play(new int[] { 2, 1, 2, 89, 0, 0, 48 << 16, 80 << 16, 4, 0, 0 }, 0);
        waitFor("full time", 120, new MenuHarness.Condition() {
            boolean met() throws Exception {
                if (flags() == 0x400000) {
                    MenuHarness.press(FIRE);   // skips the highlights
                }
                return MenuHarness.gameState() == 14;
            }
        });
        int[][] scores = (int[][]) get("scores");
        assertTrue(get("matchMinute") + " min", (Integer) get("matchMinute") >= 90);
        assertEquals(2, get("phase"));
        assertTrue(scores[0][8] >= 2 && scores[1][8] >= 1);
        assertEquals(scores[0][8], MenuScreen.regs[102]);   // the full-time screen's result line
        assertEquals(scores[1][8], MenuScreen.regs[103]);
        MenuHarness.press(SOFT_LEFT);
        MenuHarness.waitMainMenu();
        int[] row = GameEngine.uploadData[GameEngine.uploadHeader - 1];   // the match's row of the upload
        assertEquals(scores[0][8], row[0]);
        assertEquals(scores[1][8], row[1]);
    }

    @Test
    public void aDrawWithThePenaltyRuleGoesToAShootOut() throws Exception
    {
        // IF DRAWN: PENALTIES (rule 2) on the friendly's page, which START hands to GameEngine.tieBreakRule
        play(new int[] { 1, 1, 2, 89, 0, 0, 48 << 16, 80 << 16, 4, 0, 0 }, 2);
        assertEquals(2, GameEngine.tieBreakRule);
        // full time (FIRE skips the highlights), then the break menu titled penalties: CONTINUE
        waitFor("the shoot-out", 120, new MenuHarness.Condition() {
            boolean met() throws Exception {
                int state = MenuHarness.gameState();
                MenuHarness.press(state == 14 ? SOFT_LEFT : state == 13 || flags() == 0x400000 ? FIRE : 0);
                return GameEngine.gameMode == 3 && flags() == 0x2000000;
            }
        });
        final int taken = (Integer) get("shootoutKicks");
        waitFor("a penalty taken", 60, new MenuHarness.Condition() {
            boolean met() throws Exception {
                MenuHarness.press(MenuHarness.SOFT_RIGHT);   // shoot when it is the user's kick
                return (Integer) get("shootoutKicks") > taken;
            }
        });
        assertEquals(3, get("phase"));
        final int rows = GameEngine.uploadHeader;
        waitFor("the end of the shoot-out", 240, new MenuHarness.Condition() {
            boolean met() throws Exception {
                MenuHarness.press(MenuHarness.gameState() == 6 ? MenuHarness.SOFT_RIGHT : 0);
                return MenuHarness.gameState() == 4 && MenuScreen.screenId == 1;
            }
        });
        MenuHarness.waitMainMenu();
        int[][] scores = (int[][]) get("scores");   // the match ends with its row, as at full time
        assertEquals(rows + 1, GameEngine.uploadHeader);
        assertEquals(scores[0][8], GameEngine.uploadData[rows][0]);
        assertEquals(scores[1][8], GameEngine.uploadData[rows][1]);
    }

    @Test
    public void theRadarDrawsForEveryShirtColourOfTheTeamData() throws Exception
    {
        inPlay();
        Method radar = GameEngine.class.getDeclaredMethod("drawUnitMap", javax.microedition.lcdui.Graphics.class);
        radar.setAccessible(true);
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(176, 208).getGraphics();
        // the colour table: 4 bytes a colour from dataBlob[0] * 2 + 1 to the first league, the code in byte 3
        byte[] data = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/resources/teamdata.bin"));
        for (int c = data[0] * 2 + 1; c < ((data[1] & 0xff) | (data[2] & 0xff) << 8); c += 4) {
            GameEngine.paletteIndexA = GameEngine.paletteIndexB = data[c + 3];   // as loadKitColors sets them
            radar.invoke(null, g);
        }
    }

    @Test
    public void pauseStopsTheClockAndResumes() throws Exception
    {
        inPlay();
        MenuHarness.press(SOFT_LEFT);
        MenuHarness.waitFor("the pause menu", new MenuHarness.Condition() {
            boolean met() throws Exception { return MenuHarness.gameState() == 7 && MenuScreen.screenId == 3; }
        });
        int clock = clock();
        Thread.sleep(1500);
        assertEquals(clock, clock());
        MenuHarness.press(FIRE);   // CONTINUE
        MenuHarness.waitFor("play again", new MenuHarness.Condition() {
            boolean met() throws Exception { return MenuHarness.gameState() == 6; }
        });
        Thread.sleep(1000);
        assertTrue(clock() > clock && clock() < clock + 60);
    }

    @Test
    public void theClockCountsGameSecondsAtTheMatchLengthsRate() throws Exception
    {
        inPlay();
        int ms = (Integer) get("msPerSecond");   // real ms per game second: mode * 1000 / 90
        for (int tries = 0; ; tries++) {
            int before = clock();
            long t = System.currentTimeMillis();
            Thread.sleep(3000);
            int after = clock();
            if (flags() == 64 && (Integer) get("matchSecond") < 60 && after > before) {
                assertEquals((System.currentTimeMillis() - t) / (double) ms, after - before, 4);
                return;
            }
            assertTrue(tries < 5);
            inPlay();
        }
    }

    @Test
    public void aBallOverTheGoalLineIsAGoalWithItsBanner() throws Exception
    {
        inPlay();
        int[][] scores = (int[][]) get("scores");
        // the side whose own goal is at y = 160 concedes it
        int scorer = scores[0][6] == 1 ? 1 : 0;
        int before = scores[scorer][8], other = scores[1 - scorer][8];
        int[] ball = (int[]) get("ballRecord");
        ball[10] = 0;
        ball[2] = 0;
        ball[3] = 0;
        ball[4] = 3 << 16;
        ball[0] = 44 << 16;
        ball[1] = 158 << 16;
        waitFor("the goal", 5, new MenuHarness.Condition() {
            boolean met() throws Exception { return flags() == 32; }
        });
        assertEquals(before + 1, scores[scorer][8]);
        assertEquals(other, scores[1 - scorer][8]);
        assertEquals(6, get("choice"));   // the goal message
        assertEquals(true, get("hideHud"));
    }

    @Test
    public void aFoulInTheBoxGivesAPenaltyAndOutsideAFreeKick() throws Exception
    {
        assertEquals(16777216, foul(150));
        assertEquals(131072, foul(110));
    }

    @Test
    public void aLessonWaitsForItsActionAndTheLastOneEndsTheRun() throws Exception
    {
        if (MenuHarness.gameState() != 4) {
            quit();
        }
        MenuHarness.press(DOWN, DOWN, DOWN, DOWN, FIRE);   // TRAINING
        MenuHarness.waitMenu(1, 15);
        MenuHarness.press(DOWN, FIRE);   // the second run, levels 6-10
        MenuHarness.waitMenu(1, 11);
        GameEngine.levelIndex = 10;   // its last lesson, the penalty: a quick shot
        MenuHarness.press(FIRE);   // START
        waitFor("the lesson's text", 60, new MenuHarness.Condition() {
            boolean met() throws Exception { return (Integer) get("menuState") == 2 && MenuScreen.screenId == 3; }
        });
        assertEquals(10, MenuScreen.vars[3]);
        assertEquals(9 << 1, ((int[]) get("ballRecord"))[18]);   // the script gave our slot 9 the ball
        FIFA2008.game.keyPressed(MenuHarness.SOFT_RIGHT);   // held: a power shot, not the quick one
        Thread.sleep(800);
        FIFA2008.game.keyReleased(MenuHarness.SOFT_RIGHT);
        MenuHarness.press(FIRE, DOWN);
        Thread.sleep(500);
        assertEquals(3, get("menuState"));
        assertEquals(10, GameEngine.levelIndex);
        MenuHarness.press(MenuHarness.SOFT_RIGHT);
        MenuHarness.waitMainMenu();
        assertEquals(11, GameEngine.levelIndex);
    }

    @Test
    public void contactsTurnsKeepersAndLanesTakeTheRightPlayerAndSide() throws Exception
    {
        pause();
        int[][][] units = GameEngine.units;
        // a team-mate runs into a sliding (state 9) player: the slider is the one marked
        int[] runner = units[0][3], slider = units[0][4];
        System.arraycopy(runner, 0, slider, 0, 3);
        runner[25] = 0;
        slider[25] = 9;
        runner[10] = slider[10] = 0;
        byte[] cell = ((byte[][][]) get("cellLists"))[0][0];
        cell[0] = 2;
        cell[1] = 3 << 1;
        cell[2] = 4 << 1;
        call("resolveCollisions", new Class<?>[0]);
        assertEquals(0x4000000, slider[10] & 0x6000000);
        assertEquals(0, runner[10] & 0x6000000);
        // the computer's side, close to the line it aims at, rolls its shot power from 50 up,
        // capped at 100
        int side = GameEngine.scores[0][0] == 0 ? 0 : 1;
        MenuHarness.set(GameEngine.class, "activeTeam", side);
        units[side][5][1] = (GameEngine.scores[side ^ 1][6] == 1 ? 150 : 10) << 16;
        for (int i = 0; i < 20; i++) {
            call("decideAction", new Class<?>[] { int[].class, int.class }, units[side][5], side);
            int shotPower = (Integer) get("shotPower");
            assertTrue(shotPower + "", shotPower >= 50 && shotPower <= 100);
        }
        // a player turned to face the other end (state 82) faces it
        int[] turned = units[1][6];
        turned[25] = 82;
        turned[20] = 128;
        call("updatePlayer", new Class<?>[] { int[].class, int.class }, turned, 1);
        assertEquals(0, turned[17]);
        // a keeper coming out with the ball already at its feet stands on it
        int[] keeper = units[1][0];
        keeper[25] = 27;
        keeper[30] = 0;
        keeper[49] = 4;
        call("updatePlayer", new Class<?>[] { int[].class, int.class }, keeper, 1);
        assertEquals(((int[]) get("ballRecord"))[0], keeper[18]);
        // side 1's lanes follow the ball from its own end, whichever end side 0 attacks
        MenuHarness.set(GameEngine.class, "actionFlags", 64);
        ((int[]) get("ballRecord"))[1] = 40 << 16;
        GameEngine.scores[0][6] = GameEngine.scores[1][6] = 0;
        call("layoutLanes", new Class<?>[0]);
        int[] lanes = ((int[][]) get("coordMatrix"))[1].clone();
        GameEngine.scores[0][6] = 1;
        call("layoutLanes", new Class<?>[0]);
        org.junit.Assert.assertArrayEquals(lanes, ((int[][]) get("coordMatrix"))[1]);
        quit();
    }

    /** A foul on side 0 at y on the axis of the goal it attacks; returns the set piece that follows. */
    private static int foul(int y) throws Exception
    {
        pause();
        int[][] scores = (int[][]) get("scores");
        MenuHarness.set(GameEngine.class, "activeSide", 0);
        MenuHarness.set(GameEngine.class, "incidentType", 2);
        MenuHarness.set(GameEngine.class, "incidentX", 48 << 16);
        MenuHarness.set(GameEngine.class, "incidentY", (scores[0][6] == 0 ? y : 160 - y) << 16);
        call("awardSetPiece", new Class<?>[0]);
        assertEquals(16384, flags());
        final int piece = (Integer) get("followUpState");
        MenuHarness.press(FIRE);   // CONTINUE
        waitFor("the set piece", 10, new MenuHarness.Condition() {
            boolean met() throws Exception { return flags() == piece; }
        });
        assertEquals(0, get("activeTeam"));   // the fouled side takes it
        return piece;
    }

    /** Starts a friendly from the main menu, from the scenario if one is given, and skips to play. */
    private static void play(int[] scenario, int tieRule) throws Exception
    {
        if (MenuHarness.gameState() != 4) {
            quit();
        }
        MenuHarness.press(FIRE);
        MenuHarness.waitMenu(1, 12);
        MenuHarness.press(DOWN, DOWN, DOWN, DOWN);
        for (int k = 0; k < 4 && MenuScreen.regs[4] != tieRule; k++) {
            MenuHarness.press(MenuHarness.RIGHT);   // IF DRAWN, kept in vars[9]
        }
        MenuHarness.press(DOWN, FIRE);
        MenuHarness.waitMenu(1, 10);
        if (scenario != null) {
            GameEngine.setupScenario(scenario);
        }
        MenuHarness.press(FIRE);
        waitFor("kick-off", 60, new MenuHarness.Condition() {
            boolean met() throws Exception { return MenuHarness.gameState() == 6; }
        });
        inPlay();
    }

    /**
     * Brings a friendly into open play: the line-up pages turn with any key, the user's kick-off
     * waits for one, corners and free kicks for FIRE (pass), penalties for the right soft key
     * (shoot), the half-time menu for CONTINUE.
     */
    private static void inPlay() throws Exception
    {
        if (MenuHarness.gameState() != 6 && MenuHarness.gameState() != 7 || GameEngine.gameMode != 1) {
            play(null, 0);
        }
        waitFor("open play", 60, new MenuHarness.Condition() {
            boolean met() throws Exception {
                int state = MenuHarness.gameState();
                if (state == 6 && flags() == 64) {
                    return true;
                }
                if (state == 6) {
                    MenuHarness.press(FIRE, MenuHarness.SOFT_RIGHT);
                } else {
                    MenuHarness.press(state == 14 ? SOFT_LEFT : state == 7 || state == 13 ? FIRE : 0);
                }
                return false;
            }
        });
    }

    /** Leaves a match through QUIT, the last item of the pause and break menus. */
    private static void quit() throws Exception
    {
        waitFor("the main menu", 30, new MenuHarness.Condition() {
            boolean met() throws Exception {
                int state = MenuHarness.gameState();
                if (state == 7 || state == 13) {
                    MenuHarness.press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
                } else if (state == 6 || state == 14) {
                    MenuHarness.press(SOFT_LEFT);
                }
                return state == 4 && MenuScreen.screenId == 1;
            }
        });
        MenuHarness.waitMainMenu();
    }

    private static void pause() throws Exception
    {
        inPlay();
        MenuHarness.press(SOFT_LEFT);
        MenuHarness.waitFor("the pause menu", new MenuHarness.Condition() {
            boolean met() throws Exception { return MenuHarness.gameState() == 7; }
        });
    }

    private static Object call(String name, Class<?>[] types, Object... args) throws Exception
    {
        Method m = GameEngine.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private static int clock() throws Exception
    {
        return (Integer) get("matchMinute") * 60 + (Integer) get("matchSecond");
    }

    private static int flags() throws Exception
    {
        return (Integer) get("actionFlags");
    }

    private static Object get(String name) throws Exception
    {
        return MenuHarness.get(GameEngine.class, name);
    }

    private static void waitFor(String what, int seconds, MenuHarness.Condition c) throws Exception
    {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (c.met()) {
                return;
            }
        }
        throw new AssertionError("never reached " + what + " (game state " + MenuHarness.gameState() + ", flags 0x"
                + Integer.toHexString(flags()) + ", " + get("matchMinute") + ":" + get("matchSecond") + ")");
    }
}
