import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashDecodesTheGuardKeysAndTheMusicPromptLeadsToTheTitle() throws Exception {
        GameCanvas game = GameHarness.start();
        assertSame(SplashCanvas.keys, GuardTable.values);
        assertEquals(GameCanvas.guard0, GuardTable.values[0]);
        assertEquals(GameCanvas.guard7, GuardTable.values[7]);
        assertEquals(Unit.integrityKey19, SplashCanvas.keys[19]);
        assertTrue(GameCanvas.musicOn);
        GameHarness.press(GameHarness.LEFT);
        assertFalse(GameCanvas.musicOn);
        GameHarness.press(GameHarness.RIGHT);
        assertTrue(GameCanvas.musicOn);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.CONFIRM);
        GameHarness.waitFor(30);
        assertFalse(GameCanvas.musicOn);
        assertEquals(-1, GameCanvas.currentPlayer);
        assertTrue(game.images[7] != null);
    }
}
