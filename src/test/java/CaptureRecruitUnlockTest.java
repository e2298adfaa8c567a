/*
 * Plays stage 0 in the running game and checks three things. Capturing an enemy building changes
 * both the Building and BattleMap.layers[1], and the change survives a save and reload. A player's
 * building offers recruits. Stage 3 stays locked until an sms send succeeds, and a fresh JVM then
 * reads the unlock back. The tests run in name order on the one game, so each starts from what the
 * previous one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Name order matters: b_ recruits on the map that a_ left, and c_ loads stage 3 from there.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CaptureRecruitUnlockTest {

    @Test
    public void a_captureMakesTheBuildingThePlayersAndSurvivesASave() throws Exception {
        GameCanvas game = GameHarness.newGameOnMap();
        Unit hero = GameHarness.unitAt(5, 6);
        // The hero is put straight onto (7, 11), next to the building at (7, 12), so no walk is
        // needed.
        hero.col = 7;
        hero.row = 11;
        GameHarness.cursorTo(7, 11);
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.cursorTo(7, 12);
        // Confirming on the building's tile moves the hero onto it, and once the move ends the
        // action menu opens.
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(102);
        // The test expects bit 2 of menuFlags set on this tile and the capture entry second from
        // the end of the menu.
        assertTrue((game.menuFlags & 2) != 0);
        while (game.selection != game.menuCount - 2) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(114);
        GameHarness.confirmUntil(0);
        // Building and layers[1] must agree on the player's type, and the hero's action is over
        // (mode 3).
        assertEquals(3, game.map.findBuildingAt(7, 12).type);
        assertEquals(3, game.map.layers[1][12][7]);
        assertEquals(3, hero.mode);
        // Back to the title saves into slot 0; continue restores it.
        GameHarness.backToTitleAndContinue();
        assertEquals(3, game.map.findBuildingAt(7, 12).type);
        assertEquals(3, game.map.layers[1][12][7]);
        // The uncaptured building at (13, 5) comes back as type 1, so the reload restores the
        // enemy's buildings too, not only the captured one.
        assertEquals(1, game.map.findBuildingAt(13, 5).type);
    }

    @Test
    public void b_aPlayersBuildingRecruitsTheOfferedKinds() throws Exception {
        GameCanvas game = CMidlet.game;
        assertNull(GameHarness.unitAt(3, 6));
        GameHarness.cursorTo(3, 6);
        GameHarness.press(GameHarness.CONFIRM);
        // Confirming on a player's building with no unit on it opens the recruit menu.
        GameHarness.waitFor(103);
        // Stage 0 offers three kinds: types 13, 12 and 11.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        // Three presses from the first entry stop at index 2, the last of three kinds, so the menu
        // does not wrap; UP then picks index 1, type 12.
        assertEquals(2, game.selection);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(0);
        Unit recruit = GameHarness.unitAt(3, 6);
        assertEquals(12, recruit.type);
        // recruitUnit places the new unit in mode 3, so it cannot act in the turn it was bought.
        assertEquals(3, recruit.mode);
        // A tile without a building, or with the enemy's, opens nothing.
        GameHarness.cursorTo(13, 5);
        // (13, 5) holds building type 1, the enemy's.
        GameHarness.press(GameHarness.CONFIRM);
        assertEquals(0, GameCanvas.screenState);
    }

    @Test
    public void c_stageThreeStaysLockedUnlessAPaidMessageGoesOut() throws Exception {
        GameCanvas game = CMidlet.game;
        GameHarness.loadStage(3);
        GameHarness.confirmUntil(25);
        // The billing stand-in answers unpaid.
        GameHarness.press(GameHarness.MENU);
        // With no sms connection registered, the send fails and the screen stays at 25, still
        // locked.
        assertEquals(25, GameCanvas.screenState);
        assertFalse(GameCanvas.unlockedStage3);
        // From here on, every sms connection opens, ignores the address and text, and sends
        // without error.
        ImplFactory.registerGCF("sms", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) {
                return new MessageConnection() {
                    public Message newMessage(String type) {
                        return new TextMessage() {
                            public void setAddress(String address) {
                            }

                            public void setPayloadText(String text) {
                            }
                        };
                    }

                    public void send(Message message) {
                    }

                    public void close() {
                    }
                };
            }
        });
        GameHarness.press(GameHarness.MENU);
        GameHarness.waitFor(26);
        assertTrue(GameCanvas.unlockedStage3);
        // A new JVM on the same record store prints the unlock it read, so the unlock was saved.
        assertTrue(GameHarness.restart().indexOf("stage3 true") > 0);
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(110);
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(114);
        // The stage then starts from its first dialogue entry.
        assertEquals(0, GameHarness.textIndex(game));
    }
}
