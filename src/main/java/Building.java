/**
 * A building on the battle map. Types 1, 2, 4, 6 and 8 belong to the enemy and can be captured;
 * types 3, 5, 7 and 9 are the player's and recruit units. BattleMap.layers[1] holds the same type
 * at the building's tile.
 */
public final class Building {

    public int type;

    public int col;

    public int row;

    public Building(int type, int col, int row) {
        this.type = type;
        this.col = col;
        this.row = row;
    }
}
