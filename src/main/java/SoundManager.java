/*
 * Static sound playback over MMAPI Players: the players array holds effectCount effects first and
 * then musicCount music tracks. Only one player is tracked as current, and a new sound starts only
 * if none is current or the current one has left the STARTED state, so overlapping requests are
 * dropped rather than queued. The constructor sets both counts to 0, so play calls do nothing
 * until the counts and players are set up.
 */
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Sound manager - Handles background music and sound effects
 */
public final class SoundManager
{
    /*
     * MIDlet
     */
    static MIDlet midlet;

    /*
     * Players buffer
     */
    static Player[] players;

    /*
     * Enable
     */
    static boolean enabled;

    /*
     * Count
     */
    static int effectCount;
    static int musicCount;

    /*
     * Current index
     */
    private static int currentIndex;

    /*
     * Constructor
     */
    public SoundManager(MIDlet midlet)
    {
        SoundManager.midlet = midlet;
        currentIndex = -1;

        effectCount = 0;
        musicCount = 0;

        enabled = true;
    }

    /*
     * Play sound
     */
    public static void playEffect(int index)
    {
        if(index >= 0 && index < effectCount)
        {
            startPlayer(index, false);
        }
    }

    /*
     * Play music
     */
    public static void playMusic()
    {
        if(0 < musicCount)
        {
            // Music slots follow the effects, so the first track sits at index effectCount.
            startPlayer(0 + effectCount, true);
        }
    }

    /*
     * Stop sound
     */
    public static void stopCurrent()
    {
        try
        {
            if(currentIndex >= 0)
            {
                players[currentIndex].stop();
            }

            // If stop throws, this reset is skipped and the old index stays current.
            currentIndex = -1;
        }
        catch(Exception e)
        {}
    }

    /*
     * Start player
     */
    private static void startPlayer(int index, boolean looping)
    {
        if(enabled)
        {
            if(players[index] != null)
            {
                try
                {
                    if(currentIndex < 0 || players[currentIndex].getState() != Player.STARTED)
                    {
                        // A loop count of -1 repeats until stopped; 1 plays once.
                        if(looping)
                        {
                            players[index].setLoopCount(-1);
                        }
                        else
                        {
                            players[index].setLoopCount(1);
                        }

                        players[index].start();
                        currentIndex = index;
                    }
                }
                catch(Exception e)
                {}
            }
        }
    }
}
