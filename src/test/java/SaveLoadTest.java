/*
 * Checks saving and loading through the menus: snapshot flattens every unit's type, position, hp,
 * item index and mode plus the turn count into one string, so equal snapshots mean the same units
 * and turn. The first test saves slot 1, changes the hero, returns to the title and loads slot 1
 * back. The second, on the same game, continues from slot 0, checks where dialogue resumes, and
 * checks that slot dates survive a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {

    private static String snapshot() {
        StringBuffer units = new StringBuffer();
        for (int i = 0; i < CMidlet.game.map.units.size(); i++) {
            Unit unit = (Unit) CMidlet.game.map.units.elementAt(i);
            units.append(unit.type).append(',').append(unit.col).append(',').append(unit.row).append(',')
                    .append(unit.hp).append(',').append(unit.itemIndex).append(',').append(unit.mode).append(' ');
        }
        return units.append("turn ").append(GameCanvas.turnCount).toString();
    }

    @Test
    public void a_aSlotIsRestoredIntoTheSameUnitsAndTurn() throws Exception {
        GameCanvas game = GameHarness.newGameOnMap();
        GameCanvas.animOn = false;
        Unit hero = GameHarness.unitAt(5, 6);
        // 50 is a marker the saved snapshot must carry back after hp is changed to 20 below.
        hero.hp = 50;
        GameHarness.endTurn();
        GameHarness.awaitPlayersBanner();
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(0);
        String saved = snapshot();
        assertTrue(saved.endsWith("turn 1"));
        GameHarness.press(GameHarness.MENU);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(115);
        // Right moves to slot 1 and confirm saves there; the later reads of recordYear[1] and
        // recordMonth[1] come from this save.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.press(GameHarness.BACK);
        GameHarness.waitFor(104);
        assertEquals(1, game.selection);
        // Play on, then back to the title, which saves slot 0.
        hero.hp = 20;
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(30);
        Thread.sleep(600);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(34);
        Thread.sleep(600);
        // Slots 2 and 3 were never saved and show as empty.
        assertEquals(0, game.recordYear[2]);
        assertEquals(0, game.recordYear[3]);
        assertTrue(game.recordYear[1] > 2000);
        // Calendar.MONTH counts from 0 and the stored month from 1, hence the + 1.
        assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, game.recordMonth[1]);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, game.selection);
        // Set before loading, so the "turn 1" in the compared snapshot must come from the slot.
        GameCanvas.turnCount = 5;
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(0);
        assertEquals(saved, snapshot());
        assertTrue(BattleMap.playerTurn);
    }

    @Test
    public void b_continueLoadsSlotZeroAndSlotsSurviveARestart() throws Exception {
        GameCanvas game = CMidlet.game;
        GameHarness.unitAt(5, 6).hp = 33;
        GameHarness.backToTitleAndContinue();
        // 33 returns because going back to the title saved slot 0 with it, and continue loads slot
        // 0.
        assertEquals(33, GameHarness.unitAt(5, 6).hp);
        // Ending the turn brings back stage 0's dialogue at the restored line 47, on the next
        // player's turn.
        GameHarness.endTurn();
        GameHarness.awaitPlayersBanner();
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(114);
        assertEquals(GameDataTable.dialogueLines[0][47], GameHarness.join(game.textLines));
        GameHarness.press(GameHarness.CONFIRM);
        assertEquals(48, GameHarness.textIndex(game));
        assertEquals(GameDataTable.dialogueLines[0][48], GameHarness.join(game.textLines));
        String restarted = GameHarness.restart();
        // The restart report must end with the years stored for slots 0 and 1, so both stayed in
        // storage.
        assertTrue(restarted, restarted.endsWith("slots " + game.recordYear[0] + "/0 " + game.recordYear[1] + "/0 0"));
    }
}
