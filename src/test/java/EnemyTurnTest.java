/*
 * Checks the enemy's turn as the game's own loop plays it. An enemy with a target in reach moves
 * beside it and attacks, and one without a target moves to the tile of best defence. A later
 * roster group arrives on its turn. The tests run in name order on one game: b_ uses the orc and
 * swordsman that a_ left, and turnCount rises by one per enemy turn until c_ loads stage 1 anew
 * and it reads 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTurnTest {

    @Test
    public void a_anEnemyInReachMovesNextToItsTargetAndAttacks() throws Exception {
        GameCanvas game = GameHarness.newGameOnMap();
        // With animOn off, the enemy's attack resolves at once instead of opening the battle
        // scene.
        GameCanvas.animOn = false;
        Unit orc = GameHarness.unitAt(12, 5);
        // Keeping only this orc makes the enemy turn one unit long.
        GameHarness.keepOnly(orc, false);
        Unit swordsman = GameHarness.unitAt(5, 7);
        // (12, 3) is two tiles above the orc at (12, 5), so it must move before it can strike.
        swordsman.col = 12;
        swordsman.row = 3;
        GameHarness.endTurn();
        GameHarness.awaitPlayersBanner();
        assertEquals(1, Math.abs(orc.col - swordsman.col) + Math.abs(orc.row - swordsman.row));
        // 40 * 99 * (10 - 1) / 1000 on grass.
        assertEquals(64, swordsman.hp);
        assertEquals(1, GameCanvas.turnCount);
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(0);
        assertTrue(BattleMap.playerTurn);
        assertTrue(game.inputEnabled);
        // beginTurn(true) puts every unit that is not defeated back in mode 5, ready to act.
        assertEquals(5, swordsman.mode);
        assertEquals(5, GameHarness.unitAt(5, 6).mode);
    }

    @Test
    public void b_anEnemyWithNoTargetTakesTheBestDefence() throws Exception {
        // The orc is now the only enemy, so findNextUnit(false) returns it.
        Unit orc = CMidlet.game.map.findNextUnit(false);
        Unit swordsman = GameHarness.unitAt(12, 3);
        swordsman.col = 5;
        swordsman.row = 7;
        // At (15, 0) the orc is far from the swordsman back at (5, 7), so it has no attack and
        // falls back to Unit.bestReachableTile.
        orc.col = 15;
        orc.row = 0;
        GameHarness.endTurn();
        GameHarness.awaitPlayersBanner();
        assertFalse(orc.col == 15 && orc.row == 0);
        // The rocks at (13..14, 1..2) defend by 4, the most on this map.
        assertEquals(4, Unit.terrainCost[CMidlet.game.map.terrainAt(orc.col, orc.row)][0]);
        assertEquals(2, GameCanvas.turnCount);
    }

    @Test
    public void c_reinforcementsArriveOnTheirTurn() throws Exception {
        GameCanvas game = CMidlet.game;
        GameHarness.loadStageOnMap(1);
        assertEquals(0, GameCanvas.turnCount);
        GameHarness.endTurn();
        GameHarness.awaitPlayersBanner();
        assertEquals(1, GameCanvas.turnCount);
        // After the first enemy turn, this tile at the right edge is still empty.
        assertEquals(null, GameHarness.unitAt(17, 8));
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(0);
        GameHarness.endTurn();
        GameHarness.awaitPlayersBanner();
        GameHarness.press(GameHarness.CONFIRM);
        // Stage 1's group 2 enters at the right edge on turn 2, and a dialogue block opens.
        GameHarness.waitFor(114);
        assertEquals(2, GameCanvas.turnCount);
        assertEquals(3, GameHarness.unitAt(17, 8).type);
        GameHarness.confirmUntil(0);
        assertTrue(BattleMap.playerTurn);
    }
}
