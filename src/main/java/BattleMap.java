import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle map of one stage: its terrain, buildings and units, the player's moves on it and the
 * enemy's turn. Tiles are 24 px; units and buildings are drawn in map pixels through the camera.
 */
public final class BattleMap {

    /**
     * Sheet 0 holds the terrain kinds side by side and is needed only while a map loads; sheets
     * 1..9 are the buildings by type.
     */
    public static Image[] sheetImages;

    /**
     * Set during the player's turn, cleared during the enemy's.
     */
    public static boolean playerTurn;

    public int cameraX;

    public int cameraY;

    public int mapWidth;

    public int mapHeight;

    public boolean blocked;

    public Unit selected;

    /**
     * Every unit on the map, both sides: types 0..6 the enemy's, 7..13 the player's.
     */
    public Vector units;

    public Vector buildings;

    /**
     * layers[0][row][col] is the terrain kind of a tile, layers[1][row][col] the type of the
     * building on it (0 for none).
     */
    public byte[][][] layers;

    /**
     * The enemy units still to act in the enemy's turn.
     */
    public Enumeration unitEnum;

    /**
     * The units of the map file, each {group, type, col, row, itemIndex}.
     */
    private Vector roster;

    private Image terrain;

    private int[][] path;

    private Unit acting;

    private int nextIndex;

    /**
     * Reads a map through GameCanvas.readNumber, which reads the same stream: width and height,
     * the terrain kinds row by row, the building count and each building's type, col and row,
     * then the unit count and each unit's group, type, col, row and itemIndex + 1 (0 for a unit
     * without a name). Group 0 is on the map from the start, the others arrive by spawnMinions.
     */
    public void loadMap(DataInputStream in, int stage) {
        GameCanvas game = GameCanvas.instance;
        mapWidth = game.readNumber();
        mapHeight = game.readNumber();
        layers = new byte[2][mapHeight][mapWidth];
        terrain = Image.createImage(mapWidth * 24, mapHeight * 24);
        Graphics g = terrain.getGraphics();
        for (int r = 0; r < mapHeight; r++) {
            for (int c = 0; c < mapWidth; c++) {
                layers[0][r][c] = (byte) game.readNumber();
                g.setClip(c * 24, r * 24, 24, 24);
                g.drawImage(sheetImages[0], (c - layers[0][r][c]) * 24, r * 24, Graphics.TOP | Graphics.LEFT);
            }
        }
        buildings = new Vector();
        for (int i = game.readNumber(); i > 0; i--) {
            Building building = new Building(game.readNumber(), game.readNumber(), game.readNumber());
            layers[1][building.row][building.col] = (byte) building.type;
            buildings.addElement(building);
        }
        roster = new Vector();
        for (int i = game.readNumber(); i > 0; i--) {
            roster.addElement(new int[] {game.readNumber(), game.readNumber(), game.readNumber(), game.readNumber(),
                    game.readNumber() - 1});
        }
        units = new Vector();
        selected = null;
        path = null;
        acting = null;
        unitEnum = null;
        // A stage starts in the player's turn, and a saved game is always restored into it.
        playerTurn = true;
    }

    /**
     * Places the player's starting units.
     */
    public void applyLevelUnits(int stage) {
        addUnits(0, true);
    }

    /**
     * Brings the enemy units of a group onto the map; a unit whose tile is taken stays away.
     */
    public void spawnMinions(int group) {
        addUnits(group, false);
    }

    private void addUnits(int group, boolean player) {
        for (int i = 0; i < roster.size(); i++) {
            int[] u = (int[]) roster.elementAt(i);
            if (u[0] == group && u[1] > 6 == player && findUnitAt(u[2], u[3]) == null) {
                units.addElement(new Unit(u[1], 5, 0, u[2], u[3], u[4]));
            }
        }
    }

    public void recruitUnit(Building building, int type, int spawnIndex) {
        units.addElement(new Unit(type, 3, spawnIndex, building.col, building.row, -1));
    }

    public int terrainAt(int c, int r) {
        return layers[0][r][c];
    }

    /**
     * A defeated unit (mode 7) no longer holds its tile.
     */
    public Unit findUnitAt(int c, int r) {
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.col == c && unit.row == r && unit.mode != 7) {
                return unit;
            }
        }
        return null;
    }

    public Building findBuildingAt(int c, int r) {
        for (int i = 0; i < buildings.size(); i++) {
            Building building = (Building) buildings.elementAt(i);
            if (building.col == c && building.row == r) {
                return building;
            }
        }
        return null;
    }

    /**
     * The next unit of the side after the one found last that can still act (mode 5), or null.
     */
    public Unit findNextUnit(boolean player) {
        for (int i = 1; i <= units.size(); i++) {
            Unit unit = (Unit) units.elementAt((nextIndex + i) % units.size());
            if (unit.type > 6 == player && unit.mode == 5) {
                nextIndex = (nextIndex + i) % units.size();
                return unit;
            }
        }
        return null;
    }

    /**
     * With move set, the camera is placed as a cursor move would place it. Returns whether the
     * unit is in the 176x208 view.
     */
    public boolean ensureVisible(Unit unit, boolean move) {
        if (move) {
            cameraX = Math.max(Math.min(unit.col * 24 - 76, mapWidth * 24 - 176), 0);
            cameraY = Math.max(Math.min(unit.row * 24 - 92, mapHeight * 24 - 208), 0);
        }
        return unit.col * 24 >= cameraX && unit.col * 24 < cameraX + 176 && unit.row * 24 >= cameraY
                && unit.row * 24 < cameraY + 208;
    }

    /**
     * Selecting shows the unit's reach; only the player's units can then be moved.
     */
    public void selectUnit(Unit unit) {
        selected = unit;
        if (unit == null) {
            GameCanvas.instance.selectedX = -1;
            path = null;
            return;
        }
        unit.floodReach();
        path = findPath(unit, unit.col, unit.row);
    }

    /**
     * The planned path follows the cursor while it stays in the selected unit's reach.
     */
    public void extendPath(int c, int r) {
        if (selected != null && selected.type > 6 && selected.mode == 5) {
            int[][] route = findPath(selected, c, r);
            if (route != null) {
                path = route;
            }
        }
    }

    /**
     * Moves the selected unit to a free tile of its reach, or keeps it where it stands when its
     * own tile is clicked; Unit.draw then walks it there and marks it finished.
     */
    public void onTileClick(int c, int r, int selectedX, int selectedY) {
        Unit unit = findUnitAt(c, r);
        int[][] route = findPath(selected, c, r);
        if (selected.mode == 5 && route != null && (unit == null || unit == selected)) {
            selected.setPath(route);
        }
    }

    /**
     * Puts the selected unit back on the tile its move started from, ready to act.
     */
    public void cancelMove() {
        selected.col = selected.path[0][0];
        selected.row = selected.path[0][1];
        selected.mode = 5;
        GameCanvas.instance.selectedX = -1;
        path = null;
    }

    /**
     * The path to a tile of Unit.reachable, walked back from it: each step comes from a
     * neighbour whose budget, less that neighbour's own cost, is the budget of the step. Null
     * when the tile is out of reach.
     */
    private int[][] findPath(Unit unit, int c, int r) {
        Vector steps = new Vector();
        int[] tile = reachAt(c, r);
        while (tile != null) {
            steps.insertElementAt(tile, 0);
            if (tile[0] == unit.col && tile[1] == unit.row) {
                int[][] route = new int[steps.size()][];
                steps.copyInto(route);
                return route;
            }
            int[] from = null;
            // (d - 1) % 2 and (d - 2) % 2 step left, up, right and down.
            for (int d = 0; d < 4 && from == null; d++) {
                int[] next = reachAt(tile[0] + (d - 1) % 2, tile[1] + (d - 2) % 2);
                if (next != null && next[2] - unit.moveCost(next[0], next[1]) == tile[2]) {
                    from = next;
                }
            }
            tile = from;
        }
        return null;
    }

    private int[] reachAt(int c, int r) {
        for (int i = 0; i < Unit.reachable.size(); i++) {
            int[] tile = (int[]) Unit.reachable.elementAt(i);
            if (tile[0] == c && tile[1] == r) {
                return tile;
            }
        }
        return null;
    }

    /**
     * The fight after the battle scene, or at once without it. The attacker's action ends and
     * the map returns, unless the fight ended the stage. Stage 2's scripted duel is no map fight:
     * it goes back to the dialogue and leaves the map's units alone.
     */
    public void resolveAction(Unit attacker, Unit defender, boolean animated) {
        GameCanvas game = GameCanvas.instance;
        if (game.scriptedBattle) {
            game.scriptedBattle = false;
            GameCanvas.screenState = 114;
            return;
        }
        int state = GameCanvas.screenState;
        attacker.attack(defender);
        if (attacker.mode != 7) {
            attacker.mode = 3;
        }
        // Without the battle scene, a short flash shows the hit.
        if (!animated && defender.mode != 7) {
            defender.mode = 6;
        }
        selected = null;
        path = null;
        game.selectedX = -1;
        if (GameCanvas.screenState == state) {
            GameCanvas.screenState = 0;
        }
    }

    /**
     * An enemy unit reached the end of its path: it attacks the best target in range, if any.
     */
    public void actUnit(Unit unit) {
        unit.mode = 3;
        acting = null;
        int[] target = unit.bestAttackTile();
        if (target[2] <= 0) {
            return;
        }
        Unit defender = findUnitAt(target[0], target[1]);
        if (GameCanvas.animOn) {
            GameCanvas game = GameCanvas.instance;
            game.leftUnit = defender;
            game.rightUnit = unit;
            game.swapUnits = false;
            game.subStep = 0;
            GameCanvas.screenState = 116;
            return;
        }
        resolveAction(unit, defender, false);
    }

    public void beginTurn(boolean player) {
        playerTurn = player;
        GameCanvas.instance.inputEnabled = player;
        Vector enemies = new Vector();
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            if (player && unit.mode != 7) {
                unit.mode = 5;
            } else if (unit.type < 7) {
                enemies.addElement(unit);
            }
        }
        unitEnum = enemies.elements();
        acting = null;
    }

    /**
     * Starts the next enemy unit: it attacks from where it stands (kind 1), moves to the tile
     * with the best attack, or, with none, to the free tile of best defence. After the last one
     * the turn counter rises and the player's turn is announced.
     */
    private void nextEnemy() {
        while (unitEnum.hasMoreElements()) {
            Unit unit = (Unit) unitEnum.nextElement();
            if (units.contains(unit) && unit.mode != 7) {
                acting = unit;
                ensureVisible(unit, true);
                unit.floodReach();
                int[] best = unit.findBestMove(units);
                // findBestMove writes its scores over the budgets that findPath needs.
                unit.floodReach();
                if (best[2] == -5000) {
                    best = Unit.bestReachableTile();
                }
                int[][] route = best[2] == -1000 || best[0] < 0 ? null : findPath(unit, best[0], best[1]);
                unit.setPath(route != null ? route : new int[][] {{unit.col, unit.row}});
                return;
            }
        }
        GameCanvas.turnCount++;
        GameCanvas.instance.enemyTurn = false;
        GameCanvas.timer = 20;
        GameCanvas.screenState = 109;
    }

    /**
     * A unit of this type was defeated: when its side has no unit left, the stage ends.
     */
    public void checkWinner(int type) {
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.mode != 7 && unit.type > 6 == type > 6) {
                return;
            }
        }
        gameOver(type > 6 ? 1 : 2);
    }

    /**
     * Results 2 and 4 are wins.
     */
    public static void gameOver(int result) {
        GameCanvas.instance.onBattleEnd(result);
    }

    /**
     * A dialogue line is drawn while its speaker stands on the map.
     */
    public boolean hasSpeaker(int speaker) {
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.itemIndex == speaker && unit.mode != 7) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the map through the camera with images from /xxx/: 0 the cursor, 1 the selection
     * marker, 5 the reach area and 6 the planned path. It also hands a finished move to the
     * action menu and runs the enemy's turn, one unit at a time.
     */
    public void render(Graphics g, int step, Image[] images) {
        GameCanvas game = GameCanvas.instance;
        g.setClip(0, 0, 240, 320);
        g.translate(-cameraX, -cameraY);
        g.drawImage(terrain, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < buildings.size(); i++) {
            Building building = (Building) buildings.elementAt(i);
            g.drawImage(sheetImages[building.type], building.col * 24, building.row * 24, Graphics.TOP | Graphics.LEFT);
        }
        if (selected != null && selected.mode == 5) {
            for (int i = 0; i < Unit.reachable.size(); i++) {
                int[] tile = (int[]) Unit.reachable.elementAt(i);
                g.drawImage(images[5], tile[0] * 24, tile[1] * 24, Graphics.TOP | Graphics.LEFT);
            }
            for (int i = 0; path != null && i < path.length; i++) {
                g.drawImage(images[6], path[i][0] * 24, path[i][1] * 24, Graphics.TOP | Graphics.LEFT);
            }
        }
        boolean busy = false;
        // Backwards, because a defeated unit removes itself from units while it is drawn.
        for (int i = units.size() - 1; i >= 0; i--) {
            Unit unit = (Unit) units.elementAt(i);
            busy |= unit.mode == 4 || unit.mode == 7;
            unit.draw(g, step, images);
        }
        g.setClip(cameraX, cameraY, 240, 320);
        if (game.selectedX >= 0) {
            g.drawImage(images[1], game.selectedX * 24, game.selectedY * 24, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(images[0], game.cursorX * 24, game.cursorY * 24, Graphics.TOP | Graphics.LEFT);
        g.translate(cameraX, cameraY);
        if (selected != null && selected.finished) {
            selected.finished = false;
            game.prepareMenu(selected);
            GameCanvas.timer = 3;
            GameCanvas.screenState = 101;
        }
        if (!playerTurn && acting == null && !busy && GameCanvas.screenState == 0) {
            nextEnemy();
        }
    }
}
