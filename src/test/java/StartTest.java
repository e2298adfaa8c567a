/*
 * Starts the MIDlet through its splash and music prompt while a second thread, acting as host,
 * pauses and resumes it once CMidlet.startCount turns nonzero, checking that CMidlet.game is still
 * null. The test then checks that the splash shares its key array with GuardTable and with values
 * in GameCanvas and Unit, and how the prompt's keys set music. The second test checks that
 * frameCounter stands still between pauseApp and startApp.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /**
     * Assertions thrown on the host thread would not fail the test, so that thread stores any
     * Throwable here and the test thread asserts it after join.
     */
    private static Throwable pauseFailure;

    @Test
    public void a_splashDecodesTheGuardKeysAndTheMusicPromptLeadsToTheTitle() throws Exception {
        // The host pauses and resumes the MIDlet while the splash shows, as when its window is
        // iconified and restored.
        Thread host = new Thread() {
            public void run() {
                try {
                    while (CMidlet.startCount == 0) {
                        Thread.sleep(5);
                    }
                    assertNull(CMidlet.game);
                    MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
                    access.pauseApp();
                    access.startApp();
                } catch (Throwable e) {
                    pauseFailure = e;
                }
            }
        };
        host.start();
        GameCanvas game = GameHarness.start();
        host.join();
        assertNull(pauseFailure);
        // assertSame: one shared array, not an equal copy.
        assertSame(SplashCanvas.keys, GuardTable.values);
        assertEquals(GameCanvas.guard0, GuardTable.values[0]);
        assertEquals(GameCanvas.guard7, GuardTable.values[7]);
        assertEquals(Unit.integrityKey19, SplashCanvas.keys[19]);
        assertTrue(GameCanvas.musicOn);
        // Left turns music off and right on; the answer confirmed here leaves music off and no
        // track playing.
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

    @Test
    public void b_aPauseHoldsTheGameUntilTheHostStartsItAgain() throws Exception {
        MIDletAccess host = MIDletBridge.getMIDletAccess(CMidlet.instance);
        host.pauseApp();
        Thread.sleep(200);
        // Sampled after 200 ms so the pause has taken hold; the counter must not move over the
        // next 300 ms.
        int frame = GameCanvas.frameCounter;
        Thread.sleep(300);
        assertEquals(frame, GameCanvas.frameCounter);
        host.startApp();
        Thread.sleep(300);
        assertTrue(GameCanvas.frameCounter != frame);
    }
}
