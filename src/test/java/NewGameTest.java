/*
 * Plays a new game from stage 0's opening dialogue to the map by pressing confirm, noting the
 * dialogue line at which the unit list first grows, then checks starting units, a building and a
 * map layer cell. A second test loads all ten stages on one canvas and checks each for a non-empty
 * map, a unit for both findNextUnit flags, and one speaker per dialogue line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameTellsStageZerosOpeningAndReachesTheMapWithItsUnits() throws Exception {
        GameCanvas game = GameHarness.newGame();
        assertEquals(0, game.stage);
        int before = game.map.units.size();
        // -1 marks that no new unit has appeared yet; the guard below keeps only the first line at
        // which the count grew.
        int spawnedAt = -1;
        while (GameCanvas.screenState == 114) {
            GameHarness.press(GameHarness.CONFIRM);
            if (spawnedAt < 0 && game.map.units.size() > before) {
                spawnedAt = GameHarness.textIndex(game);
            }
        }
        // Line 36 brings group 1 while the dialogue goes on; line 38 opens the turn banner.
        assertEquals(36, spawnedAt);
        GameHarness.waitFor(109);
        assertEquals(38, GameHarness.textIndex(game));
        // The first turn banner of stage 0 hands back to the dialogue, which ends at line 47.
        GameHarness.confirmUntil(114);
        GameHarness.confirmUntil(0);
        assertEquals(47, GameHarness.textIndex(game));
        assertTrue(BattleMap.playerTurn);
        Unit hero = GameHarness.unitAt(5, 6);
        assertEquals(13, hero.type);
        assertEquals(0, hero.itemIndex);
        assertEquals(5, hero.mode);
        assertEquals(2, GameHarness.unitAt(15, 6).itemIndex);
        assertEquals(-1, GameHarness.unitAt(5, 7).itemIndex);
        // Both checks name column 3, row 6: findBuildingAt takes column then row, while layers is
        // indexed by layer, row, column.
        assertEquals(3, game.map.findBuildingAt(3, 6).type);
        assertEquals(3, game.map.layers[1][6][3]);
    }

    @Test
    public void everyStageLoadsItsMapAndUnits() throws Exception {
        GameCanvas game = GameHarness.start();
        for (int s = 0; s < 10; s++) {
            GameHarness.loadStage(s);
            assertTrue(game.map.mapWidth * game.map.mapHeight > 0);
            Unit hero = game.map.findNextUnit(true);
            assertNotNull("stage " + s, hero);
            assertTrue(game.map.findNextUnit(false) != null);
            assertEquals(GameDataTable.dialogueLines[s].length, GameDataTable.dialogueSpeakers[s].length);
        }
    }
}
