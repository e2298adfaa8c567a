/*
 * Drives attacks through the action menu of the running game. It covers a melee fight with a
 * counter in the battle scene, a ranged one without a counter, the kill that wins stage 0 and
 * moves on to stage 1, a defeat, stage 2's scripted duel and the win of the last stage. Tests run
 * in name order on one game, so b_ continues on the map a_ left, c_ on the stage 1 that b_
 * reached, and animOn stays as the last test set it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {

    /** Selects the player's unit at (c, r), keeps it there and picks attack in the action menu. */
    private static void attackFrom(int c, int r) throws Exception {
        GameHarness.cursorTo(c, r);
        GameHarness.press(GameHarness.CONFIRM);
        // The second confirm clicks the unit's own tile, which keeps it there and opens the action
        // menu.
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(102);
        // Attack is expected as the first entry of the menu.
        assertEquals(0, CMidlet.game.selection);
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(8);
        GameHarness.press(GameHarness.CONFIRM);
    }

    @Test
    public void a_meleeAttackThroughTheBattleSceneWithCounter() throws Exception {
        GameCanvas game = GameHarness.newGameOnMap();
        Unit hero = GameHarness.unitAt(5, 6);
        Unit orc = GameHarness.unitAt(12, 5);
        // (6, 6) is the tile next to the hero at (5, 6).
        orc.col = 6;
        orc.row = 6;
        attackFrom(5, 6);
        GameHarness.waitFor(1);
        // The orc (type 3) on grass (defence 1) takes (50 + the hero's bonus 10) * 99 * 9 / 1000.
        // It strikes back with 40 * 46 * 9 / 1000 = 16, halved for the named hero.
        assertEquals((46 + 10) / 10, game.defenderDamage);
        assertEquals((91 + 10) / 10, game.attackerDamage);
        GameHarness.waitFor(114);
        assertEquals(46, orc.hp);
        assertEquals(91, hero.hp);
        // resolveAction ends the attacker's action with mode 3, and the fight leaves the turn with
        // the player.
        assertEquals(3, hero.mode);
        assertTrue(BattleMap.playerTurn);
        GameHarness.confirmUntil(0);
    }

    @Test
    public void b_rangedAttackGetsNoCounterAndAKillWinsTheStage() throws Exception {
        GameCanvas game = CMidlet.game;
        // With animOn off, resolveAction runs at once with no battle scene, so the map state 0
        // comes back directly.
        GameCanvas.animOn = false;
        Unit mage = GameHarness.unitAt(4, 5);
        Unit orc = GameHarness.unitAt(6, 6);
        // Ranged from two tiles: the melee orc cannot answer.
        orc.col = 4;
        orc.row = 3;
        orc.hp = 99;
        attackFrom(4, 5);
        GameHarness.waitFor(0);
        assertEquals(99, mage.hp);
        // (65 + 8) * 99 * 9 / 1000
        assertEquals(34, orc.hp);
        assertEquals(3, mage.mode);
        // With every other enemy gone, the next kill ends the stage in victory.
        GameHarness.keepOnly(orc, false);
        // At hp 1 the next hit kills; checkWinner then finds no enemy left and calls gameOver(2),
        // a win.
        orc.hp = 1;
        // The mage's action is over, so the kill comes from the player's unit at (6, 5).
        attackFrom(6, 5);
        GameHarness.waitFor(114);
        assertEquals(7, orc.mode);
        assertEquals(56, GameHarness.textIndex(game));
        assertEquals(GameDataTable.dialogueLines[0][56], GameHarness.join(game.textLines));
        GameHarness.confirmUntil(106);
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(17);
        // The win moves the game on to stage 1, whose intro shows and whose unit at (5, 6) is type
        // 13.
        assertEquals(1, game.stage);
        assertEquals(GameHarness.join(GameDataTable.chapterIntroLines[1]), GameHarness.join(game.textLines));
        assertEquals(13, GameHarness.unitAt(5, 6).type);
    }

    @Test
    public void c_losingTheLastUnitIsADefeat() throws Exception {
        GameCanvas game = CMidlet.game;
        GameHarness.confirmUntil(114);
        GameHarness.confirmUntil(109);
        // Stage 1's opening dialogue, then its first turn banner, then the map.
        GameHarness.confirmUntil(0);
        Unit hero = GameHarness.unitAt(5, 6);
        // With only the hero left on the player's side, its defeat empties that side.
        GameHarness.keepOnly(hero, true);
        Unit enemy = game.map.findNextUnit(false);
        // Type 3 is the melee orc kind, so this enemy strikes back from the next tile.
        enemy.type = 3;
        enemy.col = 6;
        enemy.row = 6;
        // At hp 1 the counter defeats the hero; checkWinner finds no player unit left and calls
        // gameOver(1), a loss, which leads through state 107 to the title menu (30).
        hero.hp = 1;
        attackFrom(5, 6);
        GameHarness.waitFor(107);
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(30);
    }

    @Test
    public void d_stageTwosScriptedDuelReturnsToItsDialogue() throws Exception {
        GameCanvas game = CMidlet.game;
        GameCanvas.animOn = true;
        GameHarness.loadStage(2);
        GameHarness.confirmUntil(114);
        // Setting the private textIndex to 17 by reflection and then confirming starts the duel.
        GameHarness.textIndexField().setInt(game, 17);
        int units = game.map.units.size();
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(1);
        assertTrue(game.scriptedBattle);
        // Neither duellist holds an item: the orc on grass keeps 99 - 45 * 99 * 9 / 1000 = 59.
        assertEquals((59 + 10) / 10, game.defenderDamage);
        GameHarness.waitFor(114);
        assertFalse(game.scriptedBattle);
        assertEquals(18, GameHarness.textIndex(game));
        // For the scripted duel, resolveAction returns before any attack, so no unit is removed
        // and the dialogue resumes at entry 18.
        assertEquals(units, game.map.units.size());
        GameHarness.confirmUntil(0);
        assertEquals(20, GameHarness.textIndex(game));
    }

    @Test
    public void e_winningTheLastStageShowsTheFinalScreenThenTheTitle() throws Exception {
        GameCanvas game = CMidlet.game;
        GameCanvas.animOn = false;
        // Stage 9 is the last, so its win passes through state 108 to the title menu, not to
        // another stage's intro.
        GameHarness.loadStageOnMap(9);
        Unit hero = GameHarness.unitAt(5, 6);
        Unit last = game.map.findNextUnit(false);
        GameHarness.keepOnly(last, false);
        // The one enemy left is placed right of the hero at hp 1, so a single attack wins.
        last.col = hero.col + 1;
        last.row = hero.row;
        last.hp = 1;
        attackFrom(5, 6);
        GameHarness.waitFor(114);
        GameHarness.confirmUntil(106);
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(108);
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(30);
    }
}
