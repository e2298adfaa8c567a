/*
 * Exercises the player's turn on stage 0 through key presses: select, move, wait, undo, the reach
 * flood over terrain and around an enemy, unit info, next unit, the in-game menu and the camera
 * limits. Tests run in name order and only the first starts a game; the rest use CMidlet.game, so
 * each depends on the screen, units and turn the one before leaves. The reaches helper reads the
 * static Unit.reachable, so it reflects whichever unit flooded last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTurnTest {

    /**
     * Linear scan of the {col, row} pairs in Unit.reachable; an empty list gives false.
     */
    private static boolean reaches(int c, int r) {
        for (int i = 0; i < Unit.reachable.size(); i++) {
            int[] tile = (int[]) Unit.reachable.elementAt(i);
            if (tile[0] == c && tile[1] == r) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_selectMoveWaitAndCancelByKeys() throws Exception {
        GameCanvas game = GameHarness.newGameOnMap();
        Unit hero = GameHarness.unitAt(5, 6);
        GameHarness.cursorTo(5, 6);
        GameHarness.press(GameHarness.CONFIRM);
        assertSame(hero, game.map.selected);
        GameHarness.cursorTo(7, 6);
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(102);
        assertEquals(7, hero.col);
        // Wait is the last row of the action menu.
        while (game.selection != game.menuCount - 1) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.CONFIRM);
        // Stage 0's first action of the first turn opens a dialogue block, up to line 51.
        GameHarness.waitFor(114);
        GameHarness.confirmUntil(0);
        assertEquals(51, GameHarness.textIndex(game));
        // Mode 3 marks a unit that has acted; the archer below keeps mode 5 after its move is
        // undone.
        assertEquals(3, hero.mode);
        assertNull(game.map.selected);
        // A unit that has acted cannot be picked up again.
        GameHarness.press(GameHarness.CONFIRM);
        assertNull(game.map.selected);

        Unit archer = GameHarness.unitAt(6, 5);
        GameHarness.cursorTo(6, 5);
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.cursorTo(6, 3);
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(102);
        assertEquals(3, archer.row);
        // Back from the action menu undoes the move: the archer returns to (6, 5) and can still
        // act.
        GameHarness.press(GameHarness.BACK);
        GameHarness.waitFor(0);
        assertEquals(6, archer.col);
        assertEquals(5, archer.row);
        assertEquals(5, archer.mode);
        assertNull(game.map.selected);
        // Confirm on a tile out of reach does nothing.
        GameHarness.cursorTo(6, 5);
        GameHarness.press(GameHarness.CONFIRM);
        assertSame(archer, game.map.selected);
        GameHarness.cursorTo(14, 5);
        GameHarness.press(GameHarness.CONFIRM);
        assertEquals(5, archer.mode);
        assertEquals(0, GameCanvas.screenState);
        GameHarness.press(GameHarness.BACK);
        assertNull(game.map.selected);
    }

    @Test
    public void b_reachFollowsTerrainCostsAndStopsAtEnemies() throws Exception {
        // Positions are written straight into the units, so the end of this test puts both units
        // back on their starting tiles for the later tests.
        Unit swordsman = GameHarness.unitAt(5, 7);
        swordsman.col = 3;
        swordsman.row = 6;
        swordsman.floodReach();
        // Budget 5 on grass and road: five steps, not six; water is closed to foot units.
        assertTrue(reaches(3, 1));
        // From (3, 6), (3, 1) lies five tiles up and (3, 0) six; (8, 6) is five to the right.
        assertFalse(reaches(3, 0));
        assertTrue(reaches(8, 6));
        assertFalse(reaches(9, 6));
        // The forest (5, 8) is four steps away, but every way in crosses forest, which costs 2.
        assertFalse(reaches(5, 8));
        assertTrue(reaches(3, 2));
        Unit enemy = GameHarness.unitAt(12, 5);
        enemy.col = 4;
        enemy.row = 6;
        swordsman.floodReach();
        // The enemy's own tile stays out of reach and the flood goes round it.
        assertFalse(reaches(4, 6));
        assertTrue(reaches(4, 5));
        // Around the enemy, (5, 6) now takes three steps and (8, 6) six.
        assertFalse(reaches(8, 6));
        enemy.col = 12;
        enemy.row = 5;
        swordsman.col = 5;
        swordsman.row = 7;
    }

    @Test
    public void c_unitInfoAndNextUnit() throws Exception {
        GameCanvas game = CMidlet.game;
        GameHarness.cursorTo(4, 5);
        GameHarness.press(GameHarness.STAR);
        GameHarness.waitFor(105);
        // Star on the unit at (4, 5) opens its info screen with selection 9 and item index 1.
        assertEquals(9, game.selection);
        assertEquals(1, game.infoItemIndex);
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(0);
        // Pound moves the cursor to a unit that has not acted yet, mode 5 as in the first test.
        GameHarness.press(GameHarness.POUND);
        Unit next = GameHarness.unitAt(game.cursorX, game.cursorY);
        assertTrue(next.type > 6);
        assertEquals(5, next.mode);
    }

    @Test
    public void d_inGameMenuEntries() throws Exception {
        GameCanvas game = CMidlet.game;
        GameHarness.press(GameHarness.MENU);
        GameHarness.waitFor(104);
        // Selection s lights the label 4 - s: 3 is stage info.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.UP);
        assertEquals(3, game.selection);
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(87);
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(0);
        GameHarness.press(GameHarness.MENU);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(112);
        // The first confirm in settings turns music off; back returns to the menu with entry 2
        // still selected.
        GameHarness.press(GameHarness.CONFIRM);
        assertFalse(GameCanvas.musicOn);
        GameHarness.press(GameHarness.BACK);
        GameHarness.waitFor(104);
        assertEquals(2, game.selection);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.UP);
        // Two rows up from 2 is the entry that ends the turn, opening the turn banner with
        // enemyTurn set.
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(109);
        assertTrue(game.enemyTurn);
    }

    @Test
    public void e_theCameraStaysOnTheMapNextToItsEdges() throws Exception {
        GameCanvas game = CMidlet.game;
        // The enemy turn started by the previous test must end before the cursor can move again.
        GameHarness.awaitPlayersBanner();
        GameHarness.confirmUntil(0);
        GameHarness.cursorTo(0, 0);
        // Right and down move the cursor to (1, 1), yet the camera stays clamped at the top-left
        // corner.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(0, game.map.cameraX);
        assertEquals(0, game.map.cameraY);
        // Stage 0's map is 16 x 14 tiles: the view of 176 x 208 px ends at 16 * 24 - 176 and
        // 14 * 24 - 208.
        GameHarness.cursorTo(15, 13);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.UP);
        // Left and up from the far corner keep the camera at its largest offsets: 384 - 176 = 208
        // and 336 - 208 = 128.
        assertEquals(208, game.map.cameraX);
        assertEquals(128, game.map.cameraY);
    }
}
