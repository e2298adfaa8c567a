/*
 * Drives the title menu: help and about screens paged twelve lines at a time with wrap-around,
 * then music tracks around hideNotify and showNotify, the music and animation toggles, and their
 * persistence after exit and restart. The second test runs on the game the first one reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

    @Test
    public void a_helpAndAboutPageTwelveLinesAndWrapBothWays() throws Exception {
        GameCanvas game = GameHarness.startToTitle();
        for (int i = 0; i < 4; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        // Entry 3 is skipped.
        assertEquals(5, game.selection);
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(32);
        // Page count is length / 12 + 1: 30 lines give 3 pages, numbered 0 to 2.
        int pages = game.textLines.length / 12 + 1;
        assertTrue(pages >= 2);
        // Left from page 0 wraps to the last page, and right from there wraps back to 0.
        GameHarness.press(GameHarness.LEFT);
        assertEquals(pages - 1, game.pageNum);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(0, game.pageNum);
        GameHarness.press(GameHarness.BACK);
        GameHarness.waitFor(30);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(33);
        pages = game.textLines.length / 12 + 1;
        assertTrue(pages >= 2);
        // Right steps through pages 1 to pages - 1; the press after the loop wraps to 0.
        for (int i = 1; i < pages; i++) {
            GameHarness.press(GameHarness.RIGHT);
            assertEquals(i, game.pageNum);
        }
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(0, game.pageNum);
        GameHarness.press(GameHarness.BACK);
        GameHarness.waitFor(30);
        assertEquals(5, game.selection);
    }

    @Test
    public void b_musicAndAnimationSettingsSurviveExitAndRestart() throws Exception {
        GameCanvas game = CMidlet.game;
        // The music prompt started track 0.
        assertEquals(0, GameCanvas.currentPlayer);
        assertEquals(Player.STARTED, GameCanvas.players[0].getState());
        // hideNotify pauses the game and stops track 0; showNotify starts it again.
        game.hideNotify();
        assertTrue(game.paused);
        assertFalse(GameCanvas.players[0].getState() == Player.STARTED);
        game.showNotify();
        assertEquals(Player.STARTED, GameCanvas.players[0].getState());

        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(112);
        GameHarness.press(GameHarness.CONFIRM);
        assertEquals(1, game.selection);
        GameHarness.press(GameHarness.CONFIRM);
        assertFalse(GameCanvas.musicOn);
        assertFalse(GameCanvas.players[0].getState() == Player.STARTED);
        assertEquals(2, game.selection);
        // Off the map, music comes back with track 1.
        GameHarness.press(GameHarness.CONFIRM);
        assertTrue(GameCanvas.musicOn);
        assertEquals(Player.STARTED, GameCanvas.players[1].getState());
        GameHarness.press(GameHarness.CONFIRM);
        assertFalse(GameCanvas.musicOn);
        GameHarness.press(GameHarness.BACK);
        // Down reaches 3, the animation entry; two confirms leave animations off.
        GameHarness.press(GameHarness.DOWN);
        assertEquals(3, game.selection);
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.press(GameHarness.CONFIRM);
        assertFalse(GameCanvas.animOn);
        GameHarness.press(GameHarness.BACK);
        GameHarness.press(GameHarness.BACK);
        GameHarness.waitFor(30);
        assertEquals(4, game.selection);
        // Three rows down from 4 is 7, the exit entry; restart then reports the settings read back
        // from storage.
        for (int i = 0; i < 3; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals(7, game.selection);
        GameHarness.press(GameHarness.CONFIRM);
        assertTrue(GameHarness.restart().startsWith("read back: music false anim false"));
    }
}
