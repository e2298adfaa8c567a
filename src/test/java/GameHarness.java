import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.app.Headless;

/**
 * Starts CMidlet in MicroEmulator without a window and presses keys through GameCanvas, as the
 * host does. Each test class runs in a JVM of its own, since the game keeps its state in statics.
 */
final class GameHarness {

    static final int CONFIRM = 53;
    static final int LEFT = 52;
    static final int RIGHT = 54;
    static final int UP = 50;
    static final int DOWN = 56;
    static final int BACK = -7;
    static final int MENU = 49;
    static final int ZERO = 48;
    static final int STAR = 42;
    static final int POUND = 35;

    private GameHarness() {
    }

    /**
     * Starts the MIDlet, once in a JVM, with an empty file record store under user.home (each
     * test JVM has its own), and waits for the music prompt, the first screen that takes keys.
     */
    static GameCanvas start() throws Exception {
        if (CMidlet.game == null) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
            launch();
        }
        return CMidlet.game;
    }

    private static void launch() throws Exception {
        new Thread() {
            public void run() {
                Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "CMidlet"});
            }
        }.start();
        waitFor(15);
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    /**
     * Starts the game again in a new JVM on the same record store and returns what it read back
     * (see main).
     */
    static String restart() throws Exception {
        Process process = new ProcessBuilder(new String[] {System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-Duser.home=" + System.getProperty("user.home"), "-cp",
                System.getProperty("java.class.path"), "GameHarness"}).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        String answer = null;
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (line.startsWith("read back:")) {
                answer = line;
            }
        }
        process.waitFor();
        return answer;
    }

    /** The restarted game: prints the settings, unlocks and slot stages that its start read. */
    public static void main(String[] args) throws Exception {
        launch();
        GameCanvas game = CMidlet.game;
        System.out.println("read back: music " + GameCanvas.musicOn + " anim " + GameCanvas.animOn + " stage3 "
                + GameCanvas.unlockedStage3 + " slots " + game.recordYear[0] + "/" + game.recordStage[0] + " "
                + game.recordYear[1] + "/" + game.recordStage[1] + " " + game.recordYear[2]);
        System.exit(0);
    }

    /** Starts the MIDlet and goes on to the title menu. */
    static GameCanvas startToTitle() throws Exception {
        GameCanvas game = start();
        press(CONFIRM);
        waitFor(30);
        // The title menu holds input off for its first frames.
        Thread.sleep(600);
        return game;
    }

    /** A tap: pressed and released between two frames; returns once a frame has taken it. */
    static void press(int keyCode) throws InterruptedException {
        GameCanvas game = CMidlet.game;
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        for (int i = 0; i < 100 && game.keysPressed != 0; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    static void waitFor(int state) throws InterruptedException {
        for (int i = 0; i < 600 && GameCanvas.screenState != state; i++) {
            Thread.sleep(50);
        }
        if (GameCanvas.screenState != state) {
            fail("state " + state + " expected, still " + GameCanvas.screenState);
        }
    }

    /** Presses confirm until the state is reached. */
    static void confirmUntil(int state) throws InterruptedException {
        for (int i = 0; i < 200 && GameCanvas.screenState != state; i++) {
            press(CONFIRM);
        }
        waitFor(state);
    }

    /** Title menu, new game, through the intro, chapter map and objectives to the first dialogue. */
    static GameCanvas newGame() throws Exception {
        GameCanvas game = startToTitle();
        press(CONFIRM);
        waitFor(16);
        confirmUntil(114);
        return game;
    }

    /** From a new game through stage 0's opening dialogue and first turn banner to the map. */
    static GameCanvas newGameOnMap() throws Exception {
        GameCanvas game = newGame();
        confirmUntil(109);
        confirmUntil(0);
        return game;
    }

    /** Loads a stage anew, as a new game does, and waits for its intro text. */
    static void loadStage(int stage) throws InterruptedException {
        GameCanvas game = CMidlet.game;
        game.stage = stage;
        game.subStep = 0;
        game.loadFromSave = false;
        GameCanvas.screenState = 38;
        waitFor(16);
    }

    /** In-game menu, back to the title (which saves slot 0), then continue (which loads it). */
    static void backToTitleAndContinue() throws InterruptedException {
        press(MENU);
        press(UP);
        press(CONFIRM);
        waitFor(30);
        Thread.sleep(600);
        press(DOWN);
        press(CONFIRM);
        waitFor(0);
    }

    /** In-game menu, end turn: waits for the enemy's turn banner. */
    static void endTurn() throws Exception {
        press(MENU);
        waitFor(104);
        press(CONFIRM);
        waitFor(109);
        assertTrue(CMidlet.game.enemyTurn);
    }

    /** Waits for the enemy's turn to end in the player's turn banner. */
    static void awaitPlayersBanner() throws Exception {
        for (int i = 0; i < 400 && (GameCanvas.screenState != 109 || CMidlet.game.enemyTurn); i++) {
            Thread.sleep(50);
        }
        assertEquals(109, GameCanvas.screenState);
        assertFalse(BattleMap.playerTurn);
    }

    /** Loads a stage anew and plays its opening dialogue to the map of its first turn. */
    static void loadStageOnMap(int stage) throws InterruptedException {
        loadStage(stage);
        confirmUntil(109);
        confirmUntil(0);
    }

    /** Takes every unit of one side off the map but the one kept. */
    static void keepOnly(Unit kept, boolean player) {
        Vector units = CMidlet.game.map.units;
        for (int i = units.size() - 1; i >= 0; i--) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.type > 6 == player && unit != kept) {
                units.removeElementAt(i);
            }
        }
    }

    static Field textIndexField() throws Exception {
        Field field = GameCanvas.class.getDeclaredField("textIndex");
        field.setAccessible(true);
        return field;
    }

    static int textIndex(GameCanvas game) throws Exception {
        return textIndexField().getInt(game);
    }

    /** The lines joined, as wrapping splits them; join(game.textLines) is the text on screen. */
    static String join(String[] lines) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    static Unit unitAt(int c, int r) {
        return CMidlet.game.map.findUnitAt(c, r);
    }

    /** Moves the cursor to a tile by arrow keys. */
    static void cursorTo(int c, int r) throws InterruptedException {
        GameCanvas game = CMidlet.game;
        for (int i = 0; i < 60 && (game.cursorX != c || game.cursorY != r); i++) {
            press(game.cursorX != c ? (game.cursorX < c ? RIGHT : LEFT) : (game.cursorY < r ? DOWN : UP));
        }
        if (game.cursorX != c || game.cursorY != r) {
            fail("cursor stuck at " + game.cursorX + "," + game.cursorY + " in state " + GameCanvas.screenState);
        }
    }
}
