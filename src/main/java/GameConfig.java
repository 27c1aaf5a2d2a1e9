/**
 * Marker interface that only passes the GameConstants tables on to its implementers.
 */
public interface GameConfig extends GameConstants
{

    
}
