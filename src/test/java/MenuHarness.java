import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Starts the real MIDlet headless (as StartUpTest does), answers the first-run questions and
 * drives the menus with key presses through the game loop. Shared by the menu and online tests.
 */
final class MenuHarness
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;

    private MenuHarness()
    {
    }

    /** Starts the MIDlet with the JAD's properties (one line replaced if given), then waits for the main menu. */
    static void start(String line, String replacement) throws Exception
    {
        String jad = "src/main/jad/game.jad";
        if (line != null) {
            File f = File.createTempFile("test", ".jad");
            f.deleteOnExit();
            FileWriter w = new FileWriter(f);
            w.write(new String(java.nio.file.Files.readAllBytes(new File(jad).toPath()), "UTF-8").replace(line, replacement));
            w.close();
            jad = f.getPath();
        }
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad, "FIFA2008" });
        waitFor("the first-run questions", new Condition() {
            boolean met() throws Exception { return gameState() == 4 && MenuScreen.screenId == 2; }
        });
        if (MenuScreen.state == 1) {
            waitMenu(2, 1);
            press(DOWN);
            press(FIRE);
            waitMenu(2, 0);
        }
        press(FIRE);
        waitMainMenu();
    }

    static int gameState() throws Exception
    {
        Field f = GameEngine.class.getDeclaredField("gameState");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** A key is held for a few frames, as a finger would, so the game loop sees it. */
    static void press(int... codes) throws Exception
    {
        for (int code : codes) {
            GameEngine game = FIFA2008.game;  // a key may end the MIDlet (a link) while it is held
            game.keyPressed(code);
            Thread.sleep(120);
            game.keyReleased(code);
            Thread.sleep(120);
        }
    }

    /**
     * Waits for the state, then for its first paint: keys only reach a state's items once it has
     * been drawn (a state entered from another thread, e.g. by the online service, is drawn a
     * frame later).
     */
    static void waitMenu(final int screen, final int state) throws Exception
    {
        waitFor("menu " + screen + " state " + state, new Condition() {
            boolean met() throws Exception {
                return gameState() == 4 && MenuScreen.screenId == screen && MenuScreen.state == state;
            }
        });
        for (int i = 0; i < 10 && ((Integer) get(MenuScreen.class, "handlerPos")).intValue() < 0; i++) {
            Thread.sleep(30);
        }
    }

    static void waitMainMenu() throws Exception
    {
        waitFor("the main menu", new Condition() {
            boolean met() throws Exception {
                return gameState() == 4 && MenuScreen.screenId == 1 && MenuScreen.state >= 2 && MenuScreen.state <= 4;
            }
        });
        waitMenu(1, MenuScreen.state);
    }

    /** Reloads the main menu the way the game returns to it after a match (exitCode 4). */
    static void toMainMenu() throws Exception
    {
        MenuScreen.editMode = false;
        GameEngine.exitCode = 4;
        GameEngine.bonusTicks = -1;
        GameEngine.setState(3);
        waitMainMenu();
    }

    /** Calls a private static method of MenuScreen. */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception
    {
        Method m = MenuScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static Object get(Class<?> c, String name) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Class<?> c, String name, Object value) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    abstract static class Condition
    {
        abstract boolean met() throws Exception;
    }

    static void waitFor(String what, Condition c) throws Exception
    {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(30)) {
            if (c.met()) {
                return;
            }
        }
        throw new AssertionError("never reached " + what + " (game state " + gameState() + ", menu "
                + MenuScreen.screenId + " state " + MenuScreen.state + ")");
    }
}
