import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, as a phone would, and drives it with
 * key presses from the intro to the main menu.
 */
public class StartUpTest
{
    /** The check constants in key order 0 to 19. */
    private static final String[] CHECKS = { "arrowAnimHash", "checkState1", "checksumTeams", "checkA2", "checkB",
            "checkHide", "checkAnim", "checkC", "eventGuard", "expectedHashA", "checkA", "checkFive", "checkD",
            "checkTimer", "checkE", "checkB2", "checkKey", "checkF", "checksumF", "checkIntro" };

    @BeforeClass
    public static void startMidlet() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad",
                "src/main/jad/game.jad", "FIFA2008" });
        // The game canvas exists once the intro thread has built it.
        waitFor("the game canvas", new Condition() { boolean met() { return FIFA2008.game != null; } });
    }

    @Test
    public void reachesTheMainMenuWithEveryKeyCheckPassing() throws Exception
    {
        Method hash = GameEngine.class.getDeclaredMethod("hashString", String.class);
        hash.setAccessible(true);
        long salt = ((Long) field("hashSalt").get(null)).longValue();
        for (int k = 0; k < CHECKS.length; k++) {
            String key = ((String[]) field("lookupKeys").get(null))[k];
            long expected = ((Number) field(CHECKS[k]).get(null)).longValue();
            assertEquals("key " + k, expected, ((Integer) hash.invoke(null, key)).intValue() - salt);
        }

        // With Force-Locale "menu" no language is detected, so the first run asks for it (screen 2,
        // state 1); OK leads to the sound question (state 0), whose first item turns sound on.
        waitFor("the language list", menuState(2, 1));
        press(-2);
        press(-5);
        waitFor("the sound question", menuState(2, 0));
        press(-5);
        // Then the logos (game state 2) and the menu load (3) end in the main menu.
        waitFor("the main menu", new Condition() {
            boolean met() throws Exception { return gameState() == 4 && MenuScreen.screenId == 1; }
        });
        assertTrue(SoundManager.enabled);
    }

    @Test
    public void aPackThatIsMissingReadsAsNothing()
    {
        // State 0 skips a table whose entry reads as null; the same holds for a missing pack.
        String path = GameUtils.filesPath;
        try {
            GameUtils.filesPath = "/missing.bin";
            assertNull(GameUtils.readEntry(1));
        } finally {
            GameUtils.filesPath = path;
        }
    }

    private static Field field(String name) throws Exception
    {
        Field f = GameEngine.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static int gameState() throws Exception
    {
        return field("gameState").getInt(null);
    }

    private static Condition menuState(final int screen, final int state)
    {
        return new Condition() {
            boolean met() throws Exception { return gameState() == 4 && MenuScreen.screenId == screen && MenuScreen.state == state; }
        };
    }

    /** A key is held for a few frames, as a finger would, so the game loop sees it. */
    private static void press(int code) throws Exception
    {
        FIFA2008.game.keyPressed(code);
        Thread.sleep(150);
        FIFA2008.game.keyReleased(code);
        Thread.sleep(150);
    }

    private abstract static class Condition
    {
        abstract boolean met() throws Exception;
    }

    private static void waitFor(String what, Condition c) throws Exception
    {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (c.met()) {
                return;
            }
        }
        throw new AssertionError("never reached " + what);
    }
}
