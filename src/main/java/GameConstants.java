/**
 * Constant tables shared by every class implementing it: music and effect names, ids of other
 * games, cheat key sequences with one progress byte per sequence, and integer tables named for
 * goal posts and goal pieces. The three cheatProgress bytes pair with the three sequences, and the
 * array contents stay writable even though the field is final. The goalPieceGroups sizes 4, 7, 5
 * and 7 sum to 23, the number of goalPieces rows.
 */
public interface GameConstants
{
    static final int[] fieldOrder = { 3, 2, 6, 4 };

    /*
     * The music track and sound effect names
     */
    static final String[] musicNames = { "music" };
    static final String[] sfxNames = { "whistle1", "whistle2", "crowd" };

    /*
     * Ids of the other games that the MG_PRODUCTS property may list
     */
    static final String[] productIds = { "tet", "bur", "fn3" };

    static final int[] goalPieceGroups = { 4, 7, 5, 7 };

    static final byte cheatProgress[] = { 0, 0, 0 };

    /**
     * Key sequences of the cheats; each ends in -1.
     */
    static final byte[][] cheatSequences = {
        {1,1,4,8,4,8,-1},
        {2,2,4,8,4,8,-1},
        {2,2,2,1,1,1,4,4,8,8,2,-1}
    };

    static final int[][] goalPosts = {
        {2785280, -153600},
        {3506176, -153600},
        {2785280, 10485760},
        {3506176, 10485760},
    };

    static final int[][] goalPieces = {
        {388, 373, 0},
        {369, 375, 4},
        {349, 377, 7},
        {350, 378, 8},

        {370, 381, 5},
        {473, 394, 1},
        {391, 374, 2},
        {432, 384, 3},
        {454, 396, 4},
        {370, 375, 6},
        {448, 402, 7},

        {1562, 74, 7},
        {1538, 82, 12},
        {1559, 75, 9},
        {1555, 82, 11},
        {1536, 86, 0},
        {1661, 99, 7},
        {1645, 100, 10},
        {1624, 103, 12},
        {1538, 81, 13},
        {1621, 107, 1},
        {1539, 87, 2},
        {1580, 97, 3}
    };

}
