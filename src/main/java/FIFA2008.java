/*
 * MIDlet entry point: the first startApp creates a GameEngine for this MIDlet and runs it on a new
 * thread, while later starts call showGame, which makes the static game instance the current
 * screen and restarts its thread. destroyApp stops the engine thread, then stops and closes the
 * sound players.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FIFA2008 extends MIDlet
{
    /*
     * Game engine instance
     */
    public static GameEngine game;

    /*
     * Display of this MIDlet
     */
    private static Display display;

    /*
     * Start count
     */
    private static int startCount = 0;

    /*
     * Run the garbage collector and sleep briefly
     */
    public static synchronized void gcAndSleep()
    {
        // Synchronized on the class, so concurrent callers take turns; an interrupted sleep is
        // ignored.
        System.gc();

        try
        {
            Thread.sleep(20);
        }
        catch(Exception e)
        {}
    }

    /*
     * Start midlet
     */
    public void startApp()
    {
        // Only the first start builds an engine, so resuming after a pause shows the existing game
        // instead of creating a second one.
        if(startCount == 0)
        {
            GameEngine engine = new GameEngine(this);

            new Thread(engine).start();

            startCount++;
        }
        else
        {
            showGame();
        }
    }

    /*
     * Pause midlet
     */
    public void pauseApp()
    {}

    /*
     * Destroy midlet
     */
    public void destroyApp(boolean conditional)
    {
        if(game != null)
        {
            GameEngine.stopThread();
        }

        try
        {
            // Effects fill the first slots and music the rest, so this covers every slot; the
            // first exception, such as an empty slot, ends the loop and leaves later players open.
            for(int i = 0; i < (SoundManager.effectCount + SoundManager.musicCount); i++)
            {
                SoundManager.players[i].stop();
                SoundManager.players[i].close();
            }
        }
        catch(Exception e)
        {}

        game = null;
    }

    /*
     * Show game
     */
    public final void showGame()
    {
        display = Display.getDisplay(this);

        if(game != null)
        {
            display.setCurrent(game);

            game.startThread();
        }
    }
}
