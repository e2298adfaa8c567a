/*
 * Runs the whole game on one full-screen Canvas driven by its own thread: run calls update for the
 * logic, then repaint and serviceRepaints so paint draws the same frame, and pads each pass to 50
 * ms. The byte screenState selects both the input handling in update and the drawing in paint.
 * Most screen changes happen by assigning it, and subStep, timer and selection are reused by
 * whichever screen is active. Key events become bit masks that updateInput folds into keyState
 * once per frame and consumeKey takes one press at a time. Stages load over many frames so
 * progress bars can advance, play out on the shared BattleMap in map, and drive scripted dialogue
 * whose per-stage textIndex values start turns, reinforcements and victory; settings, stage
 * unlocks and four save slots live in the "dgt" record store. Most methods first compare a guard
 * field with GuardTable.values and do nothing, or return a default, when they differ.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Set to the newest canvas at the end of the constructor; update reaches the battle
     * participants through it as well as through this.
     */
    public static GameCanvas instance;

    public ScreenRenderer menuRenderer;

    /**
     * Bits of keys reported by keyPressed or keyRepeated since the last updateInput, which clears
     * it every frame.
     */
    public int keysPressed = 0;

    /**
     * Bits of keys released since the last frame. After updateInput it keeps only keys that were
     * both pressed and released within that frame, so they leave keyState one frame later.
     */
    public int keysPrevious = 0;

    /**
     * Keys counted as down for this frame. consumeKey clears the bits it reports, so one press
     * acts once even when several handlers test for it.
     */
    public int keyState = 0;

    /**
     * Set while the canvas is hidden; run yields instead of updating until showNotify clears it.
     */
    public boolean paused;

    /**
     * run keeps looping while this is true and calls saveAndExit once the loop ends.
     */
    public boolean running;

    /**
     * Tells the turn banner in state 109 which side's turn it announces, and so whether
     * map.beginTurn gets true or false. Ending the turn from the in-game menu sets it to true.
     */
    public boolean enemyTurn;

    /**
     * Stage objectives, each set at most once per stage when a confirm in the action menu finds
     * the selected unit inside a stage-specific area. They are saved with the game, cleared by
     * resetFlags, and stages 5 and 9 read them to stop some reinforcements.
     */
    public boolean objective1;

    public boolean objective2;

    public boolean objective3;

    public boolean objective4;

    /**
     * Pending triggers raised together with objectives; checkTriggers clears each one as it acts
     * on it, which can spawn minions and open dialogue.
     */
    public boolean rewardA;

    public boolean rewardB;

    public boolean rewardC;

    public boolean rewardD;

    /**
     * Clock time at the end of the previous frame's sleep; run measures this frame's work from it.
     */
    public long lastFrameTime;

    /**
     * Current screen. update and paint both switch on it; for example 0 is map control, 102 the
     * action menu, 104 the in-game menu, 114 dialogue and 116 the step-wise battle setup.
     */
    public static byte screenState;

    /**
     * Screen to go back to from settings (112), help (32) and about (33). The value 30 means they
     * came from the title menu, which also makes settings use its title layout.
     */
    public static byte returnState;

    /**
     * Frames since start, wrapped to 0 once it passes 10000. Blinking markers use it, e.g.
     * frameCounter % 8 < 4 keeps one of two frames for four frames at a time.
     */
    public static int frameCounter;

    /**
     * Frame counter shared by timed screens: most count it down to 0 (state 12 to -20), while
     * state 13 counts it up as the index of the next image to load.
     */
    public static int timer;

    /**
     * Fixed at 240 by 320 in the constructor; the device's real size is not read.
     */
    public static short screenWidth;

    public static short screenHeight;

    /**
     * Off-screen frame. paint draws everything into it through bufferGraphics and then copies it
     * centred onto the screen.
     */
    public Image buffer;

    public Graphics bufferGraphics;

    /**
     * Shared by loadDataTables, loadStage and reloadStage for whichever resource they are reading;
     * dataStream wraps it.
     */
    public static InputStream resourceStream;

    /**
     * Source for readNumber; it must be opened on /data.txt before loadDataTables reads, and
     * loadStage closes it afterwards.
     */
    public DataInputStream dataStream;

    /**
     * Step counter for screens that work across frames: 14 reloads title images, 38 loads a stage
     * up to 100, and 116 prepares a battle. Callers set it to 0 before entering those screens.
     */
    public int subStep;

    public BattleMap map = new BattleMap();

    /**
     * Chapter index 0..9; it indexes chapterTexts, recruitLists rows, the per-stage dialogue
     * tables and /map/<stage>.map.
     */
    public int stage;

    /**
     * Eight images whose meaning depends on the screen: title art from /startp while menus show,
     * and the /xxx set that loadStage installs for the map.
     */
    public Image[] images;

    /**
     * Cleared by state 12 when its countdown ends.
     */
    public Image[] fadeImages;

    /**
     * Added to selection when the title menu decides which entry was confirmed; the constructor
     * sets it to 0.
     */
    public int menuBase;

    /**
     * Cursor index reused by the menus; each screen gives it its own range, and many transitions
     * set it so the next screen opens on a chosen entry. In states 31 and 34 it also carries the
     * save slot into state 38.
     */
    public int selection;

    /**
     * Frames spent on the current text page; reset when a page turns.
     */
    public int idleCounter;

    /**
     * Bounce of the title menu arrows: set to 4 when the selection moves and lowered by one per
     * frame down to 0.
     */
    public int scrollOffset;

    /**
     * itemIndex of the unit shown in the info panel of state 105.
     */
    public int infoItemIndex;

    /**
     * Page shown on the intro screens: seven lines per page in state 16 and five in state 17.
     */
    public int pageIndex;

    public Unit[] unitSlots;

    /**
     * Map cursor in tiles; the constructor and loadStage start it at column 5, row 6.
     */
    public int cursorX;

    public int cursorY;

    /**
     * Tile highlighted for the selected unit or target; selectedX of -1 means none.
     */
    public int selectedX;

    public int selectedY;

    /**
     * Selected unit's tile from before target selection, put back if state 8 is cancelled;
     * savedCursorX and savedCursorY do the same for the cursor.
     */
    public int savedX;

    public int savedY;

    public int savedCursorX;

    public int savedCursorY;

    /**
     * When false, state 0 ignores arrow, menu, back, info and next-unit keys, and confirm cannot
     * select or command units.
     */
    public boolean inputEnabled;

    /**
     * Set when stage 2's dialogue starts its staged battle between two newly made units.
     */
    public boolean scriptedBattle;

    /**
     * Menu art; loadStage fills slots 0 and 1 and the ending screen (108) draws slot 0.
     */
    public static Image[] menuImages;

    /**
     * The enemy turns played in this stage; BattleMap raises it after each. This is compared
     * against per-stage numbers for scripted dialogue and is passed to spawnReinforcements as the
     * turn value; resetFlags sets it to 0.
     */
    public static int turnCount;

    /**
     * One row per stage index 0..8. Only a row's length is read: state 103 and its drawing offer
     * that many entries, entry i recruiting unit type 13 - i, so stage 0 offers types 13, 12 and
     * 11 and stages 6..8 offer 13 down to 7.
     */
    public static byte[][] recruitLists;

    /**
     * Three values for getScaledValue: resetFlags sets slots 0 and 1 to 2500, and slot 2 caches a
     * scaled result that is computed only while it holds -1.
     */
    public static int[] damageTable;

    /**
     * Number of entries in the action menu as built by prepareMenu; wait is always counted, so it
     * is between 1 and 3.
     */
    public byte menuCount;

    /**
     * Action menu entries as bits: 1 attack, 2 capture, 4 wait. Attack sits at selection 0,
     * capture second to last and wait last, so with all three set (7) capture is selection 1 and
     * wait selection 2.
     */
    public byte menuFlags;

    /**
     * Attack targets returned by findTargets; in state 8 selection indexes it, and the chosen unit
     * becomes the battle's right side.
     */
    public Vector actionList;

    /**
     * Tiles the unit in the action menu can attack, from findAttackTiles.
     */
    public Vector attackTiles;

    /**
     * Building whose recruit list is open in state 103; recruitUnit receives it.
     */
    public Building activeBuilding;

    /**
     * Striking unit of the current battle, picked in battle step 3 from leftUnit or rightUnit by
     * swapUnits; defender is the other one.
     */
    public Unit attacker;

    public Unit defender;

    /**
     * Hp copied from the units in battle step 7; paint in state 1 lowers each by one per frame
     * while it is above the matching display value.
     */
    public int attackerTargetHp;

    public int defenderTargetHp;

    /**
     * Whether the defender strikes back; without it the battle animation ends after the first
     * strike.
     */
    public boolean canFight;

    /**
     * Result of stepBattleAnim, set by paint in state 1; once true, update in state 1 applies the
     * battle. Battle step 0 clears it.
     */
    public boolean loaded;

    public int attackerDisplayHp;

    public int defenderDisplayHp;

    /**
     * Small system font used for all text and by wrapText and wrapLines to measure widths.
     */
    public Font font;

    /**
     * Wrapped lines of the text on screen, from wrapLines or wrapDialogueLine; the text screens
     * page through it.
     */
    public String[] textLines;

    /**
     * First dialogue line shown; each confirm moves it down by two.
     */
    public int textScroll;

    /**
     * Settings saved to record 1 by saveAndExit and reloadStage and read back by the constructor;
     * musicOn also gates playSound.
     */
    public static boolean musicOn;

    public static boolean soundOn;

    public static boolean animOn;

    /**
     * Stages 3, 5 and 7 stop at the SMS prompt (state 25) until their flag is set; the flags are
     * saved to record 0.
     */
    public static boolean unlockedStage3;

    public static boolean unlockedStage5;

    public static boolean unlockedStage7;

    /**
     * Time update and paint took in this pass, in ms; run sleeps for the rest of the frame.
     */
    public long frameDelta;

    /**
     * Logo drawn on screens 10 and 11; dropped when they end.
     */
    public Image logoImage;

    /**
     * Makes state 38 restore the save slot in selection instead of starting the intro of a new
     * game.
     */
    public boolean loadFromSave;

    /**
     * Index of the current line in GameDataTable.dialogueLines[stage]. Dialogue and turn logic
     * compare it with per-stage numbers to decide what happens next.
     */
    private int textIndex;

    /**
     * In-game menu labels. They are drawn bottom-up, so selection s in state 104 highlights
     * menuLabels[4 - s]: 0 ends the turn and 4 returns to the title.
     */
    private String[] menuLabels;

    /**
     * Key hint on the map, drawn while true during turnCount 0; the action menu clears it.
     */
    private boolean hintShown;

    /**
     * Flash animations for the battle scene, loaded in battle step 5 from the unit types. The
     * first half of the animation draws attackerFlashA and defenderFlashB, the second half the
     * other two; state 1 drops all four after the battle is applied.
     */
    private SpriteAnimation attackerFlashA;

    private SpriteAnimation attackerFlashB;

    private SpriteAnimation defenderFlashA;

    private SpriteAnimation defenderFlashB;

    /**
     * Attack effect sprites from battle step 6; attackSpriteB plays in the first half of the
     * animation and attackSpriteA in the second.
     */
    private SpriteAnimation attackSpriteA;

    private SpriteAnimation attackSpriteB;

    /**
     * Save slot metadata for slots 0..3, kept as six ints per slot in record 2. A year of 0 marks
     * an empty slot on the save and load screens, and recordStage picks the stage to load.
     */
    public int[] recordYear;

    public int[] recordMonth;

    public int[] recordDay;

    public int[] recordHour;

    public int[] recordMinute;

    public int[] recordStage;

    /**
     * Which strike is animating: 0 changes the upper hp value and 1 the lower; stepBattleAnim
     * flips it when the first strike ends and the other side hits back.
     */
    public int attackTurn;

    /**
     * Frame of the battle animation: the first strike runs to frame 30 and the counter strike to
     * 61, and 62 ends it. State 1 resets it after the battle.
     */
    private int animFrame;

    /**
     * Nine battle images loaded from /0.png to /8.png in battle step 2, leaving index 4 empty.
     */
    private Image[] battleImages;

    /**
     * Battle backdrop tile, drawn five times 50 px apart.
     */
    private Image backgroundImage;

    /**
     * Rows that select unit name graphics in drawBattle; set in battle step 4.
     */
    public int attackIndex;

    public int defenseIndex;

    /**
     * Hp shown in the battle panels in tenths: drawBattle gets attackerHp as the upper value and
     * defenderHp as the lower one, whichever unit is attacking.
     */
    public int defenderHp;

    public int attackerHp;

    /**
     * Panel values each side will show after being struck, computed in battle step 4;
     * stepBattleAnim copies them into the panel values mid-strike.
     */
    public int attackerDamage;

    public int defenderDamage;

    /**
     * The two units of the next battle. With swapUnits true leftUnit attacks rightUnit, otherwise
     * the reverse; battle step 7 reads their hp.
     */
    public Unit rightUnit;

    public Unit leftUnit;

    public boolean swapUnits;

    /**
     * Names for save slots 0..3 shown on the save and load screens.
     */
    public String[] slotNames;

    /**
     * Terrain names indexed by map.terrainAt, 0..10.
     */
    public String[] terrainNames;

    /**
     * Text colour on the help and about pages, faded from black to white by 51 per frame and reset
     * on each page turn.
     */
    public int fadeRed;

    public int fadeGreen;

    public int fadeBlue;

    /**
     * Per stage: chapter label, chapter title, victory condition and defeat condition, indexed
     * [stage][0..3].
     */
    private String[][] chapterTexts;

    /**
     * Help or about page; each page holds 12 lines.
     */
    public int pageNum;

    /**
     * Frames on the objectives screen (18): up to 48 it shows the chapter title, after that the
     * conditions, and above 96 the stage begins.
     */
    public int introTimer;

    /**
     * Frames drawn of the campaign map in state 17; drawStageIntro raises it and times its marker
     * animation by it. It is set to 0 before state 17 begins.
     */
    public int animCounter;

    /**
     * Up to five MIDI players, index i playing /sound/<i>.mid; currentPlayer is the one last
     * started, or -1.
     */
    public static int maxPlayers;

    public static Player[] players;

    public static int currentPlayer;

    // Each method only runs when its guard value matches the shared guard table.
    public static int guard0 = 11904;

    public static int guard1 = 36470;

    public static int guard2 = 59127;

    public static int guard3 = 53224;

    public static int guard4 = 24409;

    public static int guard5 = 20377;

    public static int guard6 = 26238;

    public static int guard7 = 23522;

    static {
        // Static defaults; the constructor overwrites the settings and unlocks from the record
        // store when those records exist.
        frameCounter = 0;
        timer = 0;
        menuImages = new Image[8];
        turnCount = 0;
        recruitLists = new byte[][]{{6, 5, 4}, {6, 5, 4, 3}, {6, 5, 4, 3}, {6, 5, 4, 3, 2}, {6, 5, 4, 3, 2}, {6, 5, 4, 3, 2, 1}, {6, 5, 4, 3, 2, 1, 0}, {6, 5, 4, 3, 2, 1, 0}, {6, 5, 4, 3, 2, 1, 0}};
        damageTable = new int[3];
        musicOn = true;
        soundOn = true;
        animOn = true;
        unlockedStage3 = false;
        unlockedStage5 = false;
        unlockedStage7 = false;
        maxPlayers = 5;
        players = new Player[maxPlayers];
        currentPlayer = -1;
    }

    /**
     * Reads three integer tables from /data.txt, each written as a row count, a column count and
     * then the values row by row: Unit.damageTable, Unit.unitStats (kept as shorts) and
     * Unit.terrainCost. Numbers go through readNumber, so any non-digit text may separate them,
     * but the tables must come in this order. The stream stays open; loadStage closes it.
     */
    private void loadDataTables() {
        if (guard4 != GuardTable.values[4]) {
            return;
        }
        resourceStream = getClass().getResourceAsStream("/data.txt");
        dataStream = new DataInputStream(resourceStream);
        int rows = readNumber();
        int cols = readNumber();
        Unit.damageTable = new int[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                Unit.damageTable[i][j] = readNumber();
            }
        }
        int statRows = readNumber();
        int statCols = readNumber();
        Unit.unitStats = new short[statRows][statCols];
        for (int i = 0; i < statRows; i++) {
            for (int j = 0; j < statCols; j++) {
                Unit.unitStats[i][j] = (short) readNumber();
            }
        }
        int terrainRows = readNumber();
        int terrainCols = readNumber();
        Unit.terrainCost = new int[terrainRows][terrainCols];
        for (int i = 0; i < terrainRows; i++) {
            for (int j = 0; j < terrainCols; j++) {
                Unit.terrainCost[i][j] = readNumber();
            }
        }
    }

    // Reads the next decimal number from the data stream, skipping any non-digit bytes.
    int readNumber() {
        if (guard3 != GuardTable.values[3]) {
            return 0;
        }
        // value stays -1 until a digit arrives, so separators before a number are skipped and the
        // first non-digit after one ends it, being consumed. Example: the bytes " 12,3" return 12
        // and leave the stream at '3'. Bytes are signed, so values from 128 up are negative and
        // count as separators, and so does a minus sign; the result is -1 only when no digit was
        // read.
        int value = -1;
        boolean done = false;
        // At end of stream readByte throws; the number read so far is returned, or -1 when no
        // digit came.
        try {
            while (!done) {
                byte b;
                if ((b = dataStream.readByte()) > 47 && b < 58) {
                    value = (value == -1 ? 0 : value) * 10 + b - 48;
                    continue;
                }
                if (value != -1) {
                    done = true;
                }
            }
            return value;
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Sets up the off-screen buffer and the title images, starts on the first logo screen (10) for
     * 20 frames, and restores unlocks, settings and save-slot metadata from records 0, 1 and 2 of
     * "dgt" when they exist.
     */
    public GameCanvas() {
        unitSlots = new Unit[6];
        canFight = true;
        loaded = false;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        menuLabels = new String[]{"返回菜单", "关卡信息", "游戏设置", "保存游戏", "回合结束"};
        recordYear = new int[4];
        recordMonth = new int[4];
        recordDay = new int[4];
        recordHour = new int[4];
        recordMinute = new int[4];
        recordStage = new int[4];
        defenderHp = 10;
        attackerHp = 10;
        attackerDamage = 2;
        defenderDamage = 7;
        slotNames = new String[]{"上次退出", "存档一", "存档二", "存档三"};
        terrainNames = new String[]{"草原", "树林", "果园", "道路", "桥梁", "水库", "空中", "岩石", "泉水", "总部", "水面"};
        chapterTexts = new String[][]{{"初章", "遭遇异族", "消灭所有敌人", "我军全灭"}, {"第一章", "王之咆哮", "消灭所有敌人", "我军全灭"}, {"第二章", "陷阱", "消灭所有敌人", "我军全灭"}, {"第三章", "拦截血蹄", "消灭所有敌人", "我军全灭"}, {"第四章", "法师工会", "消灭所有敌人", "我军全灭"}, {"第五章", "矮人氏族", "消灭所有敌人", "我军全灭"}, {"第六章", "狭路相逢", "消灭所有敌人", "我军全灭"}, {"第七章", "魔兽逆袭", "消灭所有敌人", "我军全灭"}, {"第八章", "追击", "消灭所有敌人", "我军全灭"}, {"第九章", "兽之血泣", "消灭所有敌人", "我军全灭"}};
        pageNum = 0;
        introTimer = 0;
        setFullScreenMode(true);
        screenWidth = 240;
        screenHeight = 320;
        running = true;
        menuRenderer = new ScreenRenderer();
        buffer = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setFont(font);
        images = new Image[8];
        // images must exist before loadStartImages fills slots 0..7.
        loadStartImages();
        menuBase = 0;
        selection = 0;
        scrollOffset = 0;
        screenState = 10;
        frameCounter = 0;
        selectedY = -1;
        selectedX = -1;
        cursorX = 5;
        cursorY = 6;
        instance = this;
        animOn = true;
        inputEnabled = true;
        byte[] settings;
        // Record 0 holds three unlock bytes written by state 25; without it all three stages stay
        // locked.
        if ((settings = readRecord("dgt", 0)) != null) {
            unlockedStage3 = settings[0] == 1;
            unlockedStage5 = settings[1] == 1;
            unlockedStage7 = settings[2] == 1;
        }
        byte[] options;
        // Record 1 holds the music, sound and animation flags; saveAndExit and reloadStage write
        // four bytes and only the first three are read.
        if ((options = readRecord("dgt", 1)) != null) {
            musicOn = options[0] == 1;
            soundOn = options[1] == 1;
            animOn = options[2] == 1;
        }
        byte[] recordData;
        // Record 2 is four slots of six ints (year, month, day, hour, minute, stage), 96 bytes. If
        // it runs short, each later read fails and is printed, and the fields not yet read stay 0,
        // which the save screens show as an empty slot.
        if ((recordData = readRecord("dgt", 2)) != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordData));
            for (int i = 0; i < 4; i++) {
                try {
                    recordYear[i] = in.readInt();
                    recordMonth[i] = in.readInt();
                    recordDay[i] = in.readInt();
                    recordHour[i] = in.readInt();
                    recordMinute[i] = in.readInt();
                    recordStage[i] = in.readInt();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // 20 frames is about one second at the loop's 50 ms per frame.
        timer = 20;
        logoImage = createImage("/NetEase_Logo_2.png");
    }

    /**
     * Loads /startp/001.png..008.png into images[0..7] in one call; state 14 loads the same files
     * one per frame instead. The title, help, about, load and settings screens draw these.
     */
    private void loadStartImages() {
        if (guard1 != GuardTable.values[1]) {
            return;
        }
        for (int i = 0; i < 8; i++) {
            images[i] = createImage("/startp/00" + (i + 1) + ".png");
        }
    }

    /**
     * Shows this canvas on CMidlet's display and starts the thread that runs the game loop in run.
     */
    public final void startGame() {
        if (guard5 != GuardTable.values[5]) {
            return;
        }
        Display.getDisplay(CMidlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Called by the platform when the canvas is hidden: pauses the loop and stops music.
     * currentPlayer is kept so showNotify can restart the same track.
     */
    public final void hideNotify() {
        if (guard3 != GuardTable.values[3]) {
            return;
        }
        paused = true;
        if (currentPlayer != -1) {
            stopAllPlayers();
        }
    }

    /**
     * Resumes the loop and restarts the last track. playSound closes and drops that player first,
     * so it is reloaded and plays from the start; with music off playSound returns at once and
     * currentPlayer keeps its value.
     */
    public final void showNotify() {
        if (guard5 != GuardTable.values[5]) {
            return;
        }
        paused = false;
        if (currentPlayer != -1) {
            playSound(currentPlayer);
        }
    }

    /**
     * One frame of game logic, chosen by screenState. Most branches return as soon as one key is
     * handled, so one key acts per frame, and handlers move between screens by setting screenState
     * rather than calling each other. A failure while loading a stage throws out of here and ends
     * the run loop.
     */
    private void update() throws Exception {
        if (guard1 != GuardTable.values[1]) {
            return;
        }
        if (++frameCounter > 10000) {
            frameCounter = 0;
        }
        // Input has to be folded into keyState before any consumeKey in this frame.
        updateInput();
        stateSwitch:
        switch (screenState) {
            // Map control. Arrows move the cursor one tile, keep the camera following and pass the
            // new tile to map.extendPath.
            case 0: {
                if (inputEnabled && consumeKey(65, true)) {
                    cursorY = cursorY < 1 ? 0 : cursorY - 1;
                    // The camera keeps the cursor 92 px below the top of the view, inside the map.
                    // Example: cursorY 6 gives cameraY 144 - 92 = 52.
                    map.cameraY = Math.max(Math.min(cursorY * 24 - 92, map.mapHeight * 24 - 208), 0);
                    map.extendPath(cursorX, cursorY);
                    return;
                }
                // Down stops at the last row. Example with mapHeight 15 and cursorY 14: 336 - 92 =
                // 244 is capped at 15 * 24 - 208 = 152.
                if (inputEnabled && consumeKey(4098, true)) {
                    cursorY++;
                    cursorY = Math.min(map.mapHeight - 1, cursorY);
                    map.cameraY = Math.max(Math.min(cursorY * 24 - 92, map.mapHeight * 24 - 208), 0);
                    map.extendPath(cursorX, cursorY);
                    return;
                }
                // Horizontal scroll caps at mapWidth * 24 - 176; moving left keeps the cursor 76
                // px from the view's left edge and moving right 92 px. Example: cursorX 5 moving
                // left to 4 gives 96 - 76 = 20.
                if (inputEnabled && consumeKey(260, true)) {
                    cursorX = cursorX < 1 ? 0 : cursorX - 1;
                    map.cameraX = Math.max(Math.min(cursorX * 24 - 76, map.mapWidth * 24 - 176), 0);
                    map.extendPath(cursorX, cursorY);
                    return;
                }
                if (inputEnabled && consumeKey(1032, true)) {
                    cursorX++;
                    cursorX = Math.min(map.mapWidth - 1, cursorX);
                    map.cameraX = Math.max(Math.min(cursorX * 24 - 92, map.mapWidth * 24 - 176), 0);
                    map.extendPath(cursorX, cursorY);
                    return;
                }
                // Confirm first clears map.blocked. With a unit of type above 6 selected (the
                // range recruited from buildings, 7..13) the tile goes to onTileClick; otherwise a
                // unit in mode 5 under the cursor gets selected.
                if (consumeKey(328192, true)) {
                    map.blocked = false;
                    if (inputEnabled && map.selected != null && map.selected.type > 6) {
                        map.onTileClick(cursorX, cursorY, selectedX, selectedY);
                        return;
                    }
                    Unit unit = map.findUnitAt(cursorX, cursorY);
                    if (inputEnabled && unit != null && unit.mode == 5) {
                        selectedX = cursorX;
                        selectedY = cursorY;
                        map.selectUnit(unit);
                        return;
                    }
                    // An empty tile with one of the player's buildings (types 3, 5, 7 and 9) opens
                    // its recruit list.
                    if (inputEnabled && unit == null && (activeBuilding = map.findBuildingAt(cursorX, cursorY)) != null && activeBuilding.type % 2 == 1 && activeBuilding.type > 1) {
                        selection = 0;
                        screenState = 103;
                        return;
                    }
                    break;
                }
                // Digit 1 opens the in-game menu on its first entry.
                if (inputEnabled && consumeKey(32, true)) {
                    selection = 0;
                    screenState = 104;
                    return;
                }
                // Back deselects, except while the selected unit is in mode 4.
                if (inputEnabled && consumeKey(131072, true)) {
                    if (map.selected != null && map.selected.mode == 4) {
                        return;
                    }
                    map.selectUnit(null);
                    return;
                }
                // Star opens the info panel for the unit under the cursor, passing its type
                // through selection.
                if (inputEnabled && consumeKey(16384, true)) {
                    Unit unit;
                    if ((unit = map.findUnitAt(cursorX, cursorY)) != null) {
                        selection = unit.type;
                        infoItemIndex = unit.itemIndex;
                        screenState = 105;
                        return;
                    }
                    break;
                }
                // Pound jumps to the unit findNextUnit(true) returns. If ensureVisible returns
                // false, map.blocked is set and the cursor stays; the next confirm clears it.
                Unit next;
                if (inputEnabled && consumeKey(32768, true) && (next = map.findNextUnit(true)) != null) {
                    if (!map.ensureVisible(next, true)) {
                        map.blocked = true;
                        return;
                    }
                    cursorX = next.col;
                    cursorY = next.row;
                    return;
                }
                break;
            }
            // Battle animation. paint advances it and sets loaded when it ends, and confirm skips
            // ahead. The battle is then applied with resolveAction, the flash sprites are dropped,
            // and triggers are checked before the dialogue line is rewrapped. With loaded already
            // true the confirm key is left unconsumed.
            case 1:
                if (!loaded && !consumeKey(328192, true)) {
                    break;
                }
                map.resolveAction(attacker, defender, true);
                // animFrame must start again at 0 for the next battle's stepBattleAnim.
                animFrame = 0;
                attackerFlashA = null;
                defenderFlashA = null;
                attackerFlashB = null;
                defenderFlashB = null;
                checkTriggers();
                wrapDialogueLine();
                return;
            // Gate after the chapter objectives: stages 3, 5 and 7 go to the SMS prompt (25) until
            // unlocked, the others straight to 110.
            case 5:
                switch (stage) {
                    case 3:
                        if (!unlockedStage3) {
                            screenState = 25;
                            return;
                        }
                        screenState = 110;
                        return;
                    case 5:
                        if (!unlockedStage5) {
                            screenState = 25;
                            return;
                        }
                        screenState = 110;
                        return;
                    case 7:
                        if (!unlockedStage7) {
                            screenState = 25;
                            return;
                        }
                        screenState = 110;
                        return;
                    default:
                        screenState = 110;
                        return;
                }
            // Choosing an attack target. Up and down cycle through actionList with wrap-around and
            // the highlight follows; e.g. with 3 targets, up from 0 gives (0 + 3 - 1) % 3 = 2.
            case 8:
                if (actionList.size() > 1) {
                    if (consumeKey(65, true)) {
                        selection = (selection + actionList.size() - 1) % actionList.size();
                        Unit unit = (Unit) actionList.elementAt(selection);
                        selectedX = unit.col;
                        selectedY = unit.row;
                    } else if (consumeKey(4098, true)) {
                        selection = (selection + 1) % actionList.size();
                        Unit unit = (Unit) actionList.elementAt(selection);
                        selectedX = unit.col;
                        selectedY = unit.row;
                    }
                }
                // With animations off the battle is applied at once; otherwise state 116 prepares
                // it with the selected unit on the left attacking the chosen target.
                if (consumeKey(328192, true)) {
                    if (!animOn) {
                        map.resolveAction(map.selected, (Unit) actionList.elementAt(selection), false);
                        checkTriggers();
                        wrapDialogueLine();
                        return;
                    }
                    screenState = 116;
                    instance.leftUnit = map.selected;
                    instance.rightUnit = (Unit) actionList.elementAt(selection);
                    instance.swapUnits = true;
                    subStep = 0;
                    return;
                }
                // Back undoes the move: unit, highlight and cursor return to the values saved when
                // the action menu chose attack, and selectedX then becomes -1 so nothing is
                // highlighted.
                if (consumeKey(131072, true)) {
                    map.selected.col = savedX;
                    map.selected.row = savedY;
                    selectedX = savedX;
                    selectedY = savedY;
                    cursorX = savedCursorX;
                    cursorY = savedCursorY;
                    selectedX = -1;
                    screenState = 0;
                    map.selected = null;
                    return;
                }
                break;
            // First logo; when its countdown ends it loads the second logo and falls into state
            // 11, which counts its first frame right away.
            case 10:
                if (--timer > 0) {
                    return;
                }
                screenState = 11;
                timer = 20;
                logoImage = createImage("/NetEase_Logo_1.png");
                // falls through to the second logo screen
            case 11:
                if (--timer > 0) {
                    return;
                }
                // Second logo done: frees the logo, loads two icons and starts state 13 with timer
                // 0 as its load index; only the final 0 matters there.
                screenState = 13;
                timer = 70;
                logoImage = null;
                System.gc();
                timer = 0;
                GameDataTable.iconImages[0] = createImage("/logoin1.png");
                GameDataTable.iconImages[1] = createImage("/logoin2.png");
                return;
            // Counts timer down to -20, then drops fadeImages so they can be collected.
            case 12:
                if (--timer > -20) {
                    return;
                }
                screenState = 13;
                for (int i = 0; i < fadeImages.length; i++) {
                    fadeImages[i] = null;
                }
                fadeImages = null;
                return;
            // One image is loaded per frame so the progress bar (timer out of 13) advances between
            // loads. Indices 0..4 load /commp/1..5 into panelImages, and 5..12 load /drama/1..8
            // into dramaImages[0..7].
            case 13:
                if (timer < 5) {
                    GameDataTable.panelImages[timer] = createImage("/commp/" + (timer + 1) + ".png");
                    timer++;
                    return;
                }
                if (timer < 13) {
                    GameDataTable.dramaImages[timer - 5] = createImage("/drama/" + (timer - 4) + ".png");
                    timer++;
                    return;
                }
                // All 13 images are in; the music prompt (15) comes next.
                timer = 0;
                screenState = 15;
                return;
            // Reloads the title images one per frame so the progress bar (subStep out of 8) moves.
            // Step 0 drops the old array and collects garbage first; step 8 opens the title menu
            // with a 5-frame input delay.
            case 14:
                switch (subStep) {
                    case 0:
                        images = null;
                        System.gc();
                        images = new Image[8];
                        break;
                    case 1:
                        images[0] = createImage("/startp/001.png");
                        break;
                    case 2:
                        images[1] = createImage("/startp/002.png");
                        break;
                    case 3:
                        images[2] = createImage("/startp/003.png");
                        break;
                    case 4:
                        images[3] = createImage("/startp/004.png");
                        break;
                    case 5:
                        images[4] = createImage("/startp/005.png");
                        break;
                    case 6:
                        images[5] = createImage("/startp/006.png");
                        break;
                    case 7:
                        images[6] = createImage("/startp/007.png");
                        break;
                    case 8:
                        images[7] = createImage("/startp/008.png");
                        selection = 0;
                        timer = 5;
                        scrollOffset = 0;
                        screenState = 30;
                        break;
                    default:
                        break;
                }
                subStep++;
                return;
            // Music prompt before the title: left or right toggles musicOn, and confirm starts
            // track 0 when music is on and opens the title menu with a 10-frame input delay.
            case 15:
                if (consumeKey(260, true) || consumeKey(1032, true)) {
                    musicOn = !musicOn;
                }
                if (consumeKey(328192, true)) {
                    if (musicOn) {
                        playSound(0);
                    }
                    screenState = 30;
                    timer = 10;
                    return;
                }
                break;
            // Game intro pages of seven lines; the page count is lines / 7 + 1, so 15 lines give 3
            // pages and the third confirm moves on to the chapter intro with the stage's own text.
            case 16:
                idleCounter++;
                if (consumeKey(328192, true)) {
                    pageIndex++;
                    idleCounter = 0;
                    if (pageIndex == textLines.length / 7 + 1) {
                        pageIndex = 0;
                        screenState = 17;
                        animCounter = 0;
                        textLines = wrapLines(GameDataTable.chapterIntroLines[stage], 220, font);
                        return;
                    }
                }
                break;
            // Chapter intro over the campaign map, five lines per page; 12 lines give 12 / 5 + 1 =
            // 3 pages before the objectives screen (18).
            case 17:
                idleCounter++;
                if (consumeKey(328192, true)) {
                    pageIndex++;
                    idleCounter = 0;
                    if (pageIndex == textLines.length / 5 + 1) {
                        pageIndex = 0;
                        screenState = 18;
                        return;
                    }
                }
                break;
            // Objectives screen. Confirm jumps introTimer to 48 or, once past that, to 96, and it
            // then rises by one. Example: confirm at 10 sets 48, the increment makes 49 and the
            // conditions show; confirm again sets 96, then 97 > 96 and the stage starts.
            case 18:
                if (consumeKey(328192, true)) {
                    if (introTimer < 48) {
                        introTimer = 48;
                    } else {
                        introTimer = 96;
                    }
                }
                introTimer++;
                if (introTimer > 96) {
                    if (stage == 7) {
                        // In stage 7, units with itemIndex 3 start the dialogue at hp 9.
                        for (int i = 0; i < map.units.size(); i++) {
                            if (((Unit) map.units.elementAt(i)).itemIndex == 3) {
                                ((Unit) map.units.elementAt(i)).hp = 9;
                            }
                        }
                    }
                    // Prepares the line at textIndex (0 after resetFlags) before the gate in state
                    // 5 leads on to dialogue.
                    wrapDialogueLine();
                    screenState = 5;
                    introTimer = 0;
                    return;
                }
                break;
            // SMS prompt. Digit 1 sends the message; on success the current stage's unlock is set
            // (stages other than 3 and 5 set the stage 7 flag), saved to record 0 in the layout
            // the constructor reads, and the thank-you screen shows for up to 250 frames. A failed
            // send stays here. Digit 0 saves settings and exits.
            case 25:
                if (consumeKey(32, true)) {
                    if (sendSms("55555", "<SMS_PRODUCT_CODE>")) {
                        if (stage == 3) {
                            unlockedStage3 = true;
                        } else if (stage == 5) {
                            unlockedStage5 = true;
                        } else {
                            unlockedStage7 = true;
                        }
                        byte[] unlocks = new byte[3];
                        unlocks[0] = (byte) (unlockedStage3 ? 1 : 0);
                        unlocks[1] = (byte) (unlockedStage5 ? 1 : 0);
                        unlocks[2] = (byte) (unlockedStage7 ? 1 : 0);
                        writeRecord("dgt", 0, unlocks, 0, unlocks.length);
                        timer = 250;
                        screenState = 26;
                        return;
                    }
                    break;
                }
                if (consumeKey(16, true)) {
                    saveAndExit();
                    return;
                }
                break;
            // Thank-you screen: confirm, or 250 frames (about 12.5 s), leads on to 110.
            case 26:
                if (!consumeKey(328192, true) && --timer >= 0) {
                    break;
                }
                screenState = 110;
                return;
            // Title menu. Input waits until timer has counted down. Entries run 0..7 with 3
            // skipped in both directions and wrapping at the ends, e.g. down from 2 lands on 4 and
            // up from 0 on 7.
            case 30:
                if (--timer > 0) {
                    return;
                }
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
                if (consumeKey(65, true)) {
                    scrollOffset = 4;
                    selection--;
                    if (selection == 3) {
                        selection = 2;
                        return;
                    }
                    if (selection == -1) {
                        selection = 7;
                        return;
                    }
                    break;
                }
                if (consumeKey(4098, true)) {
                    scrollOffset = 4;
                    selection++;
                    if (selection == 3) {
                        selection = 4;
                        return;
                    }
                    if (selection == 8) {
                        selection = 0;
                        return;
                    }
                    break;
                }
                // Confirmed entry: 0 new game from stage 0, 1 continue from slot 0, 2 load screen,
                // 4 settings, 5 help, 6 about, 7 exit.
                if (consumeKey(328192, true)) {
                    if (menuBase + selection == 0) {
                        stage = 0;
                        subStep = 0;
                        loadFromSave = false;
                        screenState = 38;
                        return;
                    }
                    if (menuBase + selection == 1) {
                        selection = 0;
                        screenState = 31;
                        return;
                    }
                    if (menuBase + selection == 2) {
                        selection = 0;
                        screenState = 34;
                        timer = 10;
                        return;
                    }
                    if (menuBase + selection == 4) {
                        returnState = 30;
                        selection = 0;
                        screenState = 112;
                        return;
                    }
                    if (menuBase + selection == 5) {
                        fadeRed = 0;
                        fadeGreen = 0;
                        fadeBlue = 0;
                        returnState = 30;
                        screenState = 32;
                        textLines = wrapLines(GameDataTable.helpText, 220, font);
                        return;
                    }
                    if (menuBase + selection == 6) {
                        fadeRed = 0;
                        fadeGreen = 0;
                        fadeBlue = 0;
                        returnState = 30;
                        screenState = 33;
                        textLines = wrapLines(GameDataTable.aboutText, 220, font);
                        return;
                    }
                    if (menuBase + selection == 7) {
                        saveAndExit();
                        return;
                    }
                }
                break;
            // Continue: takes slot 0's stage; selection 0 is the slot state 38 restores.
            case 31:
                stage = recordStage[0];
                subStep = 0;
                screenState = 38;
                selection = 0;
                loadFromSave = true;
                return;
            // Help pages. Text fades in over five frames, 0 to 255 in steps of 51. Left goes back
            // a page by adding pages - 1 modulo pages, right adds one; e.g. 30 lines give 30 / 12
            // + 1 = 3 pages, and left from page 0 gives (0 + 2) % 3 = 2. Back returns to
            // returnState with selection 5.
            case 32:
                if (fadeRed < 255) {
                    fadeRed += 51;
                    fadeGreen += 51;
                    fadeBlue += 51;
                } else {
                    fadeRed = 255;
                    fadeGreen = 255;
                    fadeBlue = 255;
                }
                if (consumeKey(260, true)) {
                    fadeRed = 0;
                    fadeGreen = 0;
                    fadeBlue = 0;
                    pageNum = (pageNum + textLines.length / 12) % (textLines.length / 12 + 1);
                    return;
                }
                if (consumeKey(1032, true)) {
                    fadeRed = 0;
                    fadeGreen = 0;
                    fadeBlue = 0;
                    pageNum = (pageNum + 1) % (textLines.length / 12 + 1);
                    return;
                }
                if (consumeKey(131072, true)) {
                    selection = 5;
                    screenState = returnState;
                    return;
                }
                break;
            // About pages, with the same fade and paging as help.
            case 33:
                if (fadeRed < 255) {
                    fadeRed += 51;
                    fadeGreen += 51;
                    fadeBlue += 51;
                } else {
                    fadeRed = 255;
                    fadeGreen = 255;
                    fadeBlue = 255;
                }
                if (consumeKey(260, true)) {
                    fadeRed = 0;
                    fadeGreen = 0;
                    fadeBlue = 0;
                    pageNum = (pageNum + textLines.length / 12) % (textLines.length / 12 + 1);
                    return;
                }
                if (consumeKey(1032, true)) {
                    fadeRed = 0;
                    fadeGreen = 0;
                    fadeBlue = 0;
                    pageNum = (pageNum + 1) % (textLines.length / 12 + 1);
                    return;
                }
                if (consumeKey(131072, true)) {
                    selection = 5;
                    screenState = returnState;
                    return;
                }
                break;
            // Load screen: after the input delay left and right cycle slots 0..3, back returns to
            // the title on entry 2, and confirm loads the slot's stage while selection keeps the
            // slot for state 38.
            case 34:
                if (--timer > 0) {
                    return;
                }
                if (consumeKey(260, true)) {
                    selection--;
                    if (selection == -1) {
                        selection = 3;
                        return;
                    }
                    break;
                }
                if (consumeKey(1032, true)) {
                    selection++;
                    if (selection == 4) {
                        selection = 0;
                        return;
                    }
                    break;
                }
                if (consumeKey(131072, true)) {
                    selection = 2;
                    screenState = 30;
                    timer = 10;
                    return;
                }
                if (consumeKey(328192, true)) {
                    // An empty slot has recordStage 0, so stage 0 loads and loadGameState finds no
                    // data, keeping the freshly loaded stage.
                    stage = recordStage[selection];
                    subStep = 0;
                    screenState = 38;
                    loadFromSave = true;
                    return;
                }
                break;
            // Loads the stage one step per frame. At 100 a saved game is restored over the fresh
            // stage and play resumes on the map; a new game clears the stage flags and shows the
            // game intro (16).
            case 38:
                loadStage(stage);
                if (subStep == 100) {
                    subStep = 0;
                    if (loadFromSave) {
                        loadGameState(selection);
                        wrapDialogueLine();
                        inputEnabled = true;
                        screenState = 0;
                        return;
                    }
                    resetFlags();
                    textIndex = 0;
                    screenState = 16;
                    textLines = wrapLines(GameDataTable.introLines, 220, font);
                    return;
                }
                break;
            // Stage conditions view opened from the in-game menu; confirm returns to the map.
            case 87:
                if (consumeKey(328192, true)) {
                    screenState = 0;
                    return;
                }
                break;
            // Counts down, then opens the in-game menu.
            case 88:
                if (--timer > 0) {
                    return;
                }
                screenState = 104;
                return;
            case 89:
                if (consumeKey(328192, true)) {
                    screenState = 0;
                    return;
                }
                break;
            // Counts down, then shows the action menu (102).
            case 101:
                if (--timer > 0) {
                    return;
                }
                screenState = 102;
                return;
            // Action menu for a unit that has moved, built by prepareMenu. Up and down wrap over
            // menuCount entries.
            case 102:
                hintShown = false;
                if (consumeKey(65, true)) {
                    selection = (selection + menuCount - 1) % menuCount;
                    return;
                }
                if (consumeKey(4098, true)) {
                    selection = (selection + 1) % menuCount;
                    return;
                }
                // Every confirm here first checks the stage's objective areas against the selected
                // unit's tile, whichever entry is chosen. Stage 0 needs only turnCount 0, and
                // stage 5 sets objectives without reward flags, so they steer only its
                // reinforcements.
                if (consumeKey(328192, true)) {
                    switch (stage) {
                        case 0:
                            if (!objective1 && turnCount == 0) {
                                objective1 = true;
                                rewardA = true;
                            }
                            break;
                        case 2:
                            if (!objective1 && map.selected.col >= 16) {
                                objective1 = true;
                                rewardA = true;
                            }
                            break;
                        case 3:
                            if (!objective1 && map.selected.row >= 8) {
                                objective1 = true;
                                rewardA = true;
                            }
                            if (!objective2 && map.selected.row >= 15) {
                                objective2 = true;
                                rewardB = true;
                            }
                            break;
                        case 4:
                            if (!objective1 && map.selected.row <= 10 && map.selected.col <= 9) {
                                objective1 = true;
                                rewardA = true;
                            }
                            break;
                        case 5:
                            if (!objective1 && map.selected.row >= 15 && map.selected.col <= 1) {
                                objective1 = true;
                            }
                            if (!objective2 && map.selected.row >= 15 && map.selected.col >= 14) {
                                objective2 = true;
                            }
                            break;
                        case 6:
                            if (!objective1 && map.selected.col >= 16) {
                                objective1 = true;
                                rewardA = true;
                            }
                            break;
                        case 8:
                            if (!objective1 && map.selected.row <= 13) {
                                objective1 = true;
                                rewardA = true;
                            }
                            if (!objective2 && map.selected.row <= 6) {
                                objective2 = true;
                                rewardB = true;
                            }
                            break;
                        case 9:
                            // Stage 9 has four areas: rows 9..17 split at column 10/11, rows 18
                            // and beyond on the left, and rows 24 and beyond on the right, each
                            // with its own objective and reward.
                            if (!objective1 && map.selected.row >= 9 && map.selected.row <= 17 && map.selected.col <= 10) {
                                objective1 = true;
                                rewardA = true;
                            }
                            if (!objective2 && map.selected.row >= 9 && map.selected.row <= 17 && map.selected.col >= 11) {
                                objective2 = true;
                                rewardB = true;
                            }
                            if (!objective3 && map.selected.row >= 18 && map.selected.col <= 10) {
                                objective3 = true;
                                rewardC = true;
                            }
                            if (!objective4 && map.selected.row >= 24 && map.selected.col >= 11) {
                                objective4 = true;
                                rewardD = true;
                            }
                            break;
                        default:
                            break;
                    }
                    // Attack: remembers the unit's and cursor's positions for cancelling,
                    // highlights the first target and opens target selection (8). With no targets
                    // the menu stays open.
                    if ((menuFlags & 1) != 0 && selection == 0) {
                        if (actionList.size() >= 1) {
                            savedX = selectedX;
                            savedY = selectedY;
                            savedCursorX = cursorX;
                            savedCursorY = cursorY;
                            selection = 0;
                            Unit unit = (Unit) actionList.elementAt(selection);
                            selectedX = unit.col;
                            selectedY = unit.row;
                            screenState = 8;
                            return;
                        }
                        break;
                    }
                    // Capture makes the building the player's: 1 and 2 become 3, 4 becomes 5, 6
                    // becomes 7 and 8 becomes 9. The action then ends as with wait.
                    if ((menuFlags & 2) != 0 && menuCount - selection == 2) {
                        Building building = map.findBuildingAt(map.selected.col, map.selected.row);
                        building.type = building.type + 1 | 1;
                        map.layers[1][building.row][building.col] = (byte) building.type;
                        selection = menuCount - 1;
                    }
                    // Wait, or the end of a capture: the unit goes to mode 3, the map regains
                    // control, and checkTriggers handles reward flags just set before the dialogue
                    // line is rewrapped.
                    if ((menuFlags & 4) != 0 && menuCount - selection == 1) {
                        selectedX = -1;
                        map.selected.mode = 3;
                        screenState = 0;
                        map.selected = null;
                        checkTriggers();
                        wrapDialogueLine();
                        return;
                    }
                    break;
                }
                // Back: map.cancelMove, then the map regains control with nothing selected.
                if (consumeKey(131072, true)) {
                    map.cancelMove();
                    screenState = 0;
                    map.selected = null;
                    return;
                }
                break;
            // Recruit list at activeBuilding. Up and down stop at the ends rather than wrapping.
            case 103:
                if (consumeKey(65, true)) {
                    if (selection > 0) {
                        selection--;
                        return;
                    }
                    break;
                }
                if (consumeKey(4098, true)) {
                    // The last valid entry is the stage's recruitLists row length minus 1.
                    if (selection < recruitLists[stage].length - 1) {
                        selection++;
                        return;
                    }
                    break;
                }
                // Recruits type 13 - selection, e.g. selection 2 gives type 11, then returns to
                // the map.
                if (consumeKey(328192, true)) {
                    map.recruitUnit(activeBuilding, 13 - selection, 0);
                    screenState = 0;
                    return;
                }
                if (consumeKey(131072, true)) {
                    screenState = 0;
                    return;
                }
                break;
            // In-game menu of five wrapping entries; menuLabels shows their order.
            case 104:
                if (consumeKey(65, true)) {
                    selection = (selection + 4) % 5;
                    return;
                }
                if (consumeKey(4098, true)) {
                    selection = (selection + 1) % 5;
                    return;
                }
                if (consumeKey(328192, true)) {
                    // End turn, save and stage info act only while BattleMap.playerTurn is set.
                    if (selection == 0 && BattleMap.playerTurn) {
                        // Ending the turn shows the enemy banner (109) for 20 frames with track 1.
                        enemyTurn = true;
                        timer = 20;
                        screenState = 109;
                        playSound(1);
                        return;
                    }
                    // Save screen (115), opening on slot 0.
                    if (selection == 1 && BattleMap.playerTurn) {
                        screenState = 115;
                        selection = 0;
                        return;
                    }
                    // Settings in the in-game layout, coming back here.
                    if (selection == 2) {
                        selection = 0;
                        returnState = 104;
                        screenState = 112;
                        return;
                    }
                    if (selection == 3 && BattleMap.playerTurn) {
                        screenState = 87;
                        return;
                    }
                    if (selection == 4) {
                        // Going back to the title first saves into slot 0, the first name in
                        // slotNames.
                        saveGameState(0);
                        screenState = 14;
                        subStep = 0;
                        stopAllPlayers();
                        return;
                    }
                    break;
                }
                if (consumeKey(131072, true)) {
                    screenState = 0;
                    return;
                }
                break;
            // Info panel; confirm closes it.
            case 105:
                if (consumeKey(328192, true)) {
                    screenState = 0;
                    return;
                }
                break;
            // Victory. Before stage 9, confirm reloads the map for the next stage, resets its
            // flags and shows its chapter intro; after stage 9 it shows the ending (108).
            case 106:
                if (consumeKey(328192, true)) {
                    if (stage < 9) {
                        stage++;
                        reloadStage();
                        textLines = wrapLines(GameDataTable.chapterIntroLines[stage], 220, font);
                        screenState = 17;
                        animCounter = 0;
                        stopAllPlayers();
                        return;
                    }
                    screenState = 108;
                    return;
                }
                break;
            // Defeat. Confirm reloads the same stage and returns to the title through the image
            // reload screen (14).
            case 107:
                if (consumeKey(328192, true)) {
                    reloadStage();
                    screenState = 14;
                    subStep = 0;
                    stopAllPlayers();
                    return;
                }
                break;
            // Ending. Confirm reloads the title images in one call and returns to the title menu.
            case 108:
                if (consumeKey(328192, true)) {
                    loadStartImages();
                    selection = 0;
                    screenState = 30;
                    stopAllPlayers();
                    return;
                }
                break;
            // Turn banner, held for the timer or until confirm.
            case 109:
                if (--timer > 0 && !consumeKey(328192, true)) {
                    return;
                }
                // enemyTurn false means the banner announced the player's turn. Reinforcements
                // arrive, the turn begins, and certain turnCount values per stage open dialogue
                // instead of returning control.
                if (!enemyTurn) {
                    spawnReinforcements(stage, turnCount);
                    map.beginTurn(true);
                    playSound(0);
                    switch (stage) {
                        case 0:
                            if (turnCount != 0 && turnCount != 2) {
                                break;
                            }
                            enemyTurn = false;
                            screenState = 114;
                            return;
                        case 1:
                            if (turnCount != 2 && turnCount != 4) {
                                break;
                            }
                            enemyTurn = false;
                            screenState = 114;
                            return;
                        case 2:
                            if (turnCount == 2) {
                                enemyTurn = false;
                                screenState = 114;
                                return;
                            }
                            break;
                        case 3:
                            if (turnCount == 1) {
                                enemyTurn = false;
                                screenState = 114;
                                return;
                            }
                            break;
                        case 4:
                            if (turnCount == 3) {
                                enemyTurn = false;
                                screenState = 114;
                                // Stage 4 picks the dialogue line from turnCount: 3 opens line
                                // 9 and 4 opens line 14.
                                textIndex = 9;
                                wrapDialogueLine();
                                return;
                            }
                            if (turnCount == 4) {
                                enemyTurn = false;
                                screenState = 114;
                                textIndex = 14;
                                wrapDialogueLine();
                                return;
                            }
                            break;
                        case 5:
                            if (turnCount != 2 && turnCount != 4) {
                                break;
                            }
                            enemyTurn = false;
                            screenState = 114;
                            return;
                        case 7:
                            if (turnCount != 4 && turnCount != 8 && turnCount != 14) {
                                break;
                            }
                            enemyTurn = false;
                            screenState = 114;
                            return;
                        case 9:
                            if (turnCount == 2) {
                                enemyTurn = false;
                                screenState = 114;
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // Enemy turn starts; enemyTurn is cleared so the next banner announces the
                    // player.
                    map.beginTurn(false);
                    playSound(1);
                }
                // Reached when no dialogue opened: control returns to the map.
                enemyTurn = false;
                screenState = 0;
                return;
            // Waits for confirm; 111 then opens the stage's dialogue.
            case 110:
                if (consumeKey(328192, true)) {
                    timer = 20;
                    screenState = 111;
                    return;
                }
                break;
            case 111:
                screenState = 114;
                return;
            // Settings. From the title (returnState 30) there are two headings, music at 0 and
            // animation at 3; confirm on a heading opens its choice (1 or 2 for music, 4 or 5 for
            // animation, matching the current value), confirm on a choice toggles it, and back
            // returns to the heading. Example: 0 with music on goes to 1; confirm turns music off
            // and moves to 2; back returns to 0.
            case 112:
                if (returnState == 30) {
                    if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                    if (consumeKey(65, true)) {
                        scrollOffset = 4;
                        if (selection == 0) {
                            selection = 3;
                            return;
                        }
                        if (selection == 3) {
                            selection = 0;
                            return;
                        }
                        break;
                    }
                    if (consumeKey(4098, true)) {
                        scrollOffset = 4;
                        if (selection == 3) {
                            selection = 0;
                            return;
                        }
                        if (selection == 0) {
                            selection = 3;
                            return;
                        }
                        break;
                    }
                    if (consumeKey(328192, true)) {
                        if (selection == 0) {
                            if (musicOn) {
                                selection = 1;
                                return;
                            }
                            selection = 2;
                            return;
                        }
                        if (selection != 1 && selection != 2) {
                            if (selection == 3) {
                                if (animOn) {
                                    selection = 4;
                                    return;
                                }
                                selection = 5;
                                return;
                            }
                            if (selection != 4 && selection != 5) {
                                break;
                            }
                            animOn = !animOn;
                            if (!animOn) {
                                selection = 5;
                                return;
                            }
                            selection = 4;
                            return;
                        }
                        musicOn = !musicOn;
                        if (!musicOn) {
                            stopAllPlayers();
                            selection = 2;
                            return;
                        }
                        // Music restarts with track 0 or 1 depending on BattleMap.playerTurn.
                        playSound(BattleMap.playerTurn ? 0 : 1);
                        selection = 1;
                        return;
                    }
                    // Back from a heading returns to the title with selection 4, its settings
                    // entry.
                    if (consumeKey(131072, true)) {
                        if (selection != 1 && selection != 2) {
                            if (selection != 4 && selection != 5) {
                                if (selection != 0 && selection != 3) {
                                    break;
                                }
                                selection = 4;
                                screenState = returnState;
                                return;
                            }
                            selection = 3;
                            return;
                        }
                        selection = 0;
                        return;
                    }
                    break;
                }
                // In-game layout: two entries, 0 music and 1 animation, toggled in place; back
                // returns to the in-game menu on entry 2.
                if (consumeKey(65, true)) {
                    selection++;
                    selection %= 2;
                    return;
                }
                if (consumeKey(4098, true)) {
                    selection++;
                    selection %= 2;
                    return;
                }
                if (consumeKey(328192, true)) {
                    if (selection == 0) {
                        musicOn = !musicOn;
                        if (musicOn) {
                            playSound(BattleMap.playerTurn ? 0 : 1);
                            return;
                        }
                        stopAllPlayers();
                        return;
                    }
                    animOn = !animOn;
                    return;
                }
                if (consumeKey(131072, true)) {
                    selection = 2;
                    screenState = returnState;
                }
                break;
            // Dialogue. Each confirm shows two more lines; past the end of the line it moves to
            // the next textIndex and wraps that line when the stage has one.
            case 114:
                if (consumeKey(328192, true)) {
                    textScroll += 2;
                    if (textScroll >= textLines.length) {
                        textIndex++;
                        // When the stage has no more lines, textIndex still advances but textLines
                        // keeps the old text.
                        if (textIndex < GameDataTable.dialogueSpeakers[stage].length) {
                            wrapDialogueLine();
                        }
                    }
                    // These per-stage checks run on every confirm, not only when textIndex
                    // changes. Their values open the player's turn banner (109), return control to
                    // the map (0) or show victory (106); stage 0's 36 brings in minion group 1 and
                    // stays in dialogue.
                    switch (stage) {
                        case 0:
                            if (textIndex == 36) {
                                map.spawnMinions(1);
                                return;
                            }
                            if (textIndex == 38) {
                                screenState = 109;
                                timer = 20;
                                enemyTurn = false;
                                return;
                            }
                            if (textIndex != 47 && textIndex != 51 && textIndex != 56) {
                                if (textIndex == 69) {
                                    screenState = 106;
                                    return;
                                }
                                break stateSwitch;
                            }
                            screenState = 0;
                            return;
                        case 1:
                            if (textIndex == 5) {
                                screenState = 109;
                                timer = 20;
                                enemyTurn = false;
                                return;
                            }
                            if (textIndex != 7 && textIndex != 13) {
                                if (textIndex == 17) {
                                    screenState = 106;
                                    return;
                                }
                                break stateSwitch;
                            }
                            screenState = 0;
                            return;
                        case 2:
                            if (textIndex == 4) {
                                screenState = 109;
                                timer = 20;
                                enemyTurn = false;
                                return;
                            }
                            if (textIndex != 11 && textIndex != 20 && textIndex != 21 && textIndex != 22) {
                                if (textIndex == 18) {
                                    // Staged battle for stage 2: a type 13 unit attacks a type 6
                                    // unit, both in mode 5 at tiles (2, 2) and (3, 3), with the
                                    // type, mode, 0, col, row argument order loadGameState uses.
                                    // With animations off the dialogue simply stays.
                                    if (animOn) {
                                        screenState = 116;
                                        instance.leftUnit = new Unit(13, 5, 0, 2, 2);
                                        instance.rightUnit = new Unit(6, 5, 0, 3, 3);
                                        instance.swapUnits = true;
                                        subStep = 0;
                                        scriptedBattle = true;
                                        return;
                                    }
                                    screenState = 114;
                                    return;
                                }
                                if (textIndex == 27) {
                                    screenState = 106;
                                    return;
                                }
                                break stateSwitch;
                            }
                            screenState = 0;
                            return;
                        case 3:
                            if (textIndex == 9) {
                                screenState = 109;
                                timer = 20;
                                enemyTurn = false;
                                return;
                            }
                            if (textIndex != 21 && textIndex != 25 && textIndex != 28) {
                                if (textIndex == 34) {
                                    screenState = 106;
                                    return;
                                }
                                break stateSwitch;
                            }
                            screenState = 0;
                            return;
                        case 4:
                            if (textIndex == 9) {
                                screenState = 109;
                                timer = 20;
                                enemyTurn = false;
                                return;
                            }
                            if (textIndex != 14 && textIndex != 15 && textIndex != 22) {
                                if (textIndex == 28) {
                                    screenState = 106;
                                    return;
                                }
                                break stateSwitch;
                            }
                            screenState = 0;
                            return;
                        case 5:
                            if (textIndex == 5) {
                                screenState = 109;
                                timer = 20;
                                enemyTurn = false;
                                return;
                            }
                            if (textIndex != 15 && textIndex != 18) {
                                if (textIndex == 21) {
                                    screenState = 106;
                                    return;
                                }
                                break stateSwitch;
                            }
                            screenState = 0;
                            return;
                        case 6:
                            if (textIndex == 8) {
                                screenState = 109;
                                timer = 20;
                                enemyTurn = false;
                                return;
                            }
                            if (textIndex == 11) {
                                screenState = 0;
                                return;
                            }
                            if (textIndex == 16) {
                                screenState = 106;
                                return;
                            }
                            break stateSwitch;
                        case 7:
                            if (textIndex == 11) {
                                screenState = 109;
                                timer = 20;
                                enemyTurn = false;
                                return;
                            }
                            if (textIndex != 14 && textIndex != 15 && textIndex != 21) {
                                if (textIndex == 28) {
                                    screenState = 106;
                                    return;
                                }
                                break stateSwitch;
                            }
                            screenState = 0;
                            return;
                        case 8:
                            if (textIndex == 6) {
                                screenState = 109;
                                timer = 20;
                                enemyTurn = false;
                                return;
                            }
                            if (textIndex != 7 && textIndex != 11) {
                                if (textIndex == 21) {
                                    screenState = 106;
                                    return;
                                }
                                break stateSwitch;
                            }
                            screenState = 0;
                            return;
                        case 9:
                            if (textIndex == 9) {
                                screenState = 109;
                                timer = 20;
                                enemyTurn = false;
                                return;
                            }
                            if (textIndex != 10 && textIndex != 11 && textIndex != 14 && textIndex != 20) {
                                if (textIndex == 34) {
                                    screenState = 106;
                                    break;
                                }
                                break stateSwitch;
                            }
                            screenState = 0;
                            return;
                        default:
                            break;
                    }
                    return;
                }
                break;
            // Save screen: left and right cycle slots 0..3, confirm saves into the shown slot and
            // stays, and back returns to the in-game menu on entry 1.
            case 115:
                if (consumeKey(260, true)) {
                    selection--;
                    if (selection < 0) {
                        selection = 3;
                        return;
                    }
                    break;
                }
                if (consumeKey(1032, true)) {
                    selection++;
                    if (selection > 3) {
                        selection = 0;
                        return;
                    }
                    break;
                }
                if (consumeKey(328192, true)) {
                    saveGameState(selection);
                    return;
                }
                if (consumeKey(131072, true)) {
                    screenState = 104;
                    selection = 1;
                    return;
                }
                break;
            // Battle setup, one step per frame with a progress bar of subStep out of 8; step 8
            // starts the animation in state 1.
            case 116:
                switch (subStep) {
                    case 0:
                        loaded = false;
                        break;
                    case 1:
                        backgroundImage = createImage("/bgImg/beijing006.png");
                        break;
                    case 2:
                        // Index 4 stays empty; the battle scene draws the other eight.
                        battleImages = new Image[9];
                        for (int i = 0; i < 9; i++) {
                            if (i != 4) {
                                battleImages[i] = createImage("/" + i + ".png");
                            }
                        }
                        break;
                    case 3:
                        // swapUnits true, as state 8 and stage 2's staged battle set it, makes
                        // leftUnit the attacker; false makes rightUnit attack leftUnit.
                        if (swapUnits) {
                            attacker = leftUnit;
                            defender = rightUnit;
                            // The defender's canAttack decides whether it strikes back.
                            // canFight false ends the scene after the first strike.
                            if (rightUnit.canAttack(leftUnit)) {
                                canFight = true;
                                break;
                            }
                            canFight = false;
                            break;
                        }
                        attacker = rightUnit;
                        defender = leftUnit;
                        if (leftUnit.canAttack(rightUnit)) {
                            canFight = true;
                            break;
                        }
                        canFight = false;
                        break;
                    case 4:
                        // Numbers for the animation. Panel hp is shown in tenths as (hp + 10) /
                        // 10, e.g. 54 gives 6. The struck unit keeps its hp minus (damageTable
                        // entry + attacker item bonus) * attacker hp * (10 - terrain cover) /
                        // 1000, halved when it holds an item; the counter uses the same formula
                        // with the struck unit's remaining hp as strength. Here the attacker fills
                        // the upper panel value.
                        if (attacker.type <= 6) {
                            attackTurn = 1;
                            // attackIndex = 13 - type and defenseIndex = 6 - type + 7 = 13 -
                            // type. Both select 14-px rows of the name strips in drawBattle.
                            attackIndex = 13 - defender.type;
                            defenseIndex = 6 - attacker.type + 7;
                            System.out.println("------enemy attack--------");
                            System.out.println("enemy attIndex:" + attackIndex);
                            System.out.println("defIndex:" + defenseIndex);
                            System.out.println("r1.type:" + attacker.type);
                            System.out.println("r2.type:" + defender.type);
                            attackerHp = (attacker.hp + 10) / 10;
                            defenderHp = (defender.hp + 10) / 10;
                            attackerDamage = defender.hp - (Unit.damageTable[defender.type % 14][attacker.type % 7] + (attacker.itemIndex >= 0 ? GameDataTable.itemBonus[attacker.itemIndex] : 0)) * attacker.hp
                                    * (10 - Unit.terrainCost[map.terrainAt(defender.col, defender.row)][0]) / 1000 / (defender.itemIndex >= 0 ? 2 : 1);
                            defenderDamage = attacker.hp - (Unit.damageTable[attacker.type % 14][defender.type % 7] + (defender.itemIndex >= 0 ? GameDataTable.itemBonus[defender.itemIndex] : 0)) * attackerDamage
                                    * (10 - Unit.terrainCost[map.terrainAt(attacker.col, attacker.row)][0]) / 1000 / (attacker.itemIndex >= 0 ? 2 : 1);
                            attackerDamage = (attackerDamage + 10) / 10;
                            defenderDamage = (defenderDamage + 10) / 10;
                            break;
                        }
                        // Attack by a type above 6: the defender fills the upper panel value and
                        // the attacker the lower. Example: base 50, no items, both at hp 90,
                        // defender on cover 2: 50 * 90 * 8 / 1000 = 36, leaving 54; a counter of
                        // base 30 from cover 1 gives 30 * 54 * 9 / 1000 = 14, leaving 76; the
                        // panels end at 6 and 8. A negative result truncates toward zero, so -5
                        // shows 0, and stepBattleAnim clamps lower ones.
                        attackTurn = 0;
                        attackIndex = 13 - attacker.type;
                        defenseIndex = 6 - defender.type + 7;
                        System.out.println("------we attack--------");
                        System.out.println("attIndex:" + attackIndex);
                        System.out.println("defIndex:" + defenseIndex);
                        System.out.println("r1.type:" + attacker.type);
                        System.out.println("r2.type:" + defender.type);
                        attackerHp = (defender.hp + 10) / 10;
                        defenderHp = (attacker.hp + 10) / 10;
                        defenderDamage = defender.hp - (Unit.damageTable[defender.type % 14][attacker.type % 7] + (attacker.itemIndex >= 0 ? GameDataTable.itemBonus[attacker.itemIndex] : 0)) * attacker.hp
                                * (10 - Unit.terrainCost[map.terrainAt(defender.col, defender.row)][0]) / 1000 / (defender.itemIndex >= 0 ? 2 : 1);
                        attackerDamage = attacker.hp - (Unit.damageTable[attacker.type % 14][defender.type % 7] + (defender.itemIndex >= 0 ? GameDataTable.itemBonus[defender.itemIndex] : 0)) * defenderDamage
                                * (10 - Unit.terrainCost[map.terrainAt(attacker.col, attacker.row)][0]) / 1000 / (attacker.itemIndex >= 0 ? 2 : 1);
                        defenderDamage = (defenderDamage + 10) / 10;
                        attackerDamage = (attackerDamage + 10) / 10;
                        break;
                    case 5:
                        // Flash paths use the type as two digits, so type 7 loads
                        // /flash/070.sprite and /flash/071.sprite and type 13 /flash/130.sprite
                        // and /flash/131.sprite, both sharing the image ending in 0.png.
                        if (attacker.type < 10) {
                            attackerFlashA = new SpriteAnimation("/flash/0" + attacker.type + "0.sprite", "/flash/0" + attacker.type + "0.png");
                            attackerFlashB = new SpriteAnimation("/flash/0" + attacker.type + "1.sprite", "/flash/0" + attacker.type + "0.png");
                        } else {
                            attackerFlashA = new SpriteAnimation("/flash/" + attacker.type + "0.sprite", "/flash/" + attacker.type + "0.png");
                            attackerFlashB = new SpriteAnimation("/flash/" + attacker.type + "1.sprite", "/flash/" + attacker.type + "0.png");
                        }
                        if (defender.type < 10) {
                            defenderFlashA = new SpriteAnimation("/flash/0" + defender.type + "0.sprite", "/flash/0" + defender.type + "0.png");
                            defenderFlashB = new SpriteAnimation("/flash/0" + defender.type + "1.sprite", "/flash/0" + defender.type + "0.png");
                            break;
                        }
                        defenderFlashA = new SpriteAnimation("/flash/" + defender.type + "0.sprite", "/flash/" + defender.type + "0.png");
                        defenderFlashB = new SpriteAnimation("/flash/" + defender.type + "1.sprite", "/flash/" + defender.type + "0.png");
                        break;
                    case 6:
                        // attackSpriteB plays first, so attackers below type 7 open with
                        // attack1.sprite and the others with attack0.sprite.
                        if (attacker.type < 7) {
                            attackSpriteA = new SpriteAnimation("/flash/attack0.sprite", "/flash/attack.png");
                            attackSpriteB = new SpriteAnimation("/flash/attack1.sprite", "/flash/attack.png");
                            break;
                        }
                        attackSpriteA = new SpriteAnimation("/flash/attack1.sprite", "/flash/attack.png");
                        attackSpriteB = new SpriteAnimation("/flash/attack0.sprite", "/flash/attack.png");
                        break;
                    case 7:
                        // The panel counters start equal to the units' real hp.
                        attackerDisplayHp = attackerTargetHp = leftUnit.hp;
                        defenderDisplayHp = defenderTargetHp = rightUnit.hp;
                        break;
                    case 8:
                        screenState = 1;
                        break;
                    default:
                        break;
                }
                subStep++;
                return;
            default:
                break;
        }
    }

    /**
     * Clears per-stage progress for a new game or a reloaded stage: turn count, objectives,
     * rewards and dialogue position, and sets damageTable slots 0 and 1 to 2500.
     */
    private void resetFlags() {
        if (guard2 != GuardTable.values[2]) {
            return;
        }
        damageTable[0] = 2500;
        damageTable[1] = 2500;
        turnCount = 0;
        objective4 = false;
        objective3 = false;
        objective2 = false;
        objective1 = false;
        rewardD = false;
        rewardC = false;
        rewardB = false;
        rewardA = false;
        textIndex = 0;
    }

    /**
     * Takes a result code. Results 2 and 4 start the stage's closing dialogue at a fixed textIndex
     * with track 2; state 114 then shows victory (106) once textIndex reaches the stage's victory
     * value, such as 69 for stage 0. Any other result shows the defeat screen (107) with track 3.
     */
    public final void onBattleEnd(int result) {
        if (guard1 != GuardTable.values[1]) {
            return;
        }
        if (result != 2 && result != 4) {
            screenState = 107;
            playSound(3);
            return;
        }
        switch (stage) {
            case 0:
                textIndex = 56;
                break;
            case 1:
                textIndex = 13;
                break;
            case 2:
                textIndex = 22;
                break;
            case 3:
                textIndex = 28;
                break;
            case 4:
                textIndex = 22;
                break;
            case 5:
                textIndex = 18;
                break;
            case 6:
                textIndex = 11;
                break;
            case 7:
                textIndex = 21;
                break;
            case 8:
                textIndex = 11;
                break;
            case 9:
                textIndex = 20;
                break;
            default:
                break;
        }
        wrapDialogueLine();
        screenState = 114;
        playSound(2);
    }

    /**
     * Draws the frame for screenState into the off-screen buffer, starting from black, then copies
     * the buffer centred on screen. Anchors are the MIDP Graphics constants: 20 is TOP|LEFT, 17
     * TOP|HCENTER, 33 BOTTOM|HCENTER, 24 TOP|RIGHT and 3 HCENTER|VCENTER; 16777215 is white.
     */
    public final void paint(Graphics graphics) {
        if (guard0 != GuardTable.values[0]) {
            return;
        }
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
        switch (screenState) {
            case 0:
            case 8:
            case 101:
            case 110:
            case 111:
                clearScreen(bufferGraphics);
                map.render(bufferGraphics, frameCounter, images);
                drawMenuBar(bufferGraphics, map.terrainAt(cursorX, cursorY), Unit.terrainCost[map.terrainAt(cursorX, cursorY)][0]);
                // The key hint appears only while turnCount is 0.
                if (hintShown && turnCount == 0) {
                    bufferGraphics.setClip(0, 0, 176, 208);
                    bufferGraphics.setColor(255, 0, 255);
                    bufferGraphics.drawString("按数字键1弹出菜单", 88, 160, 33);
                }
                break;
            // The battle animation advances here, one frame per paint, and reports its end to
            // update through loaded; a paint the platform asks for on its own advances it too.
            case 1:
                if (attackerTargetHp > attackerDisplayHp) {
                    attackerTargetHp--;
                }
                if (defenderTargetHp > defenderDisplayHp) {
                    defenderTargetHp--;
                }
                loaded = stepBattleAnim();
                break;
            // Logos are drawn centred on a white screen.
            case 10:
                bufferGraphics.setColor(16777215);
                bufferGraphics.fillRect(0, 0, 240, 320);
                bufferGraphics.drawImage(logoImage, 120, 160, 3);
                break;
            case 11:
                bufferGraphics.setColor(16777215);
                bufferGraphics.fillRect(0, 0, 240, 320);
                bufferGraphics.drawImage(logoImage, 120, 160, 3);
                break;
            // Progress of the 13 start images.
            case 13:
                ScreenRenderer.drawProgress(bufferGraphics, timer, 13);
                break;
            case 14:
                ScreenRenderer.drawProgress(bufferGraphics, subStep, 8);
                break;
            case 15:
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, 240, 320);
                bufferGraphics.setColor(16777215);
                bufferGraphics.setFont(font);
                bufferGraphics.drawString("背景音乐", 120, 136, 17);
                bufferGraphics.drawString(musicOn ? "开启" : "关闭", 120, 169, 17);
                // Two arrow glyphs cut from images[4] by 14 px clips: the left clip shows its
                // first 14 px and the right one, drawn 14 px further left, its second 14 px.
                bufferGraphics.setClip(78, 163, 14, 23);
                bufferGraphics.drawImage(images[4], 78, 163, 20);
                bufferGraphics.setClip(148, 163, 14, 23);
                bufferGraphics.drawImage(images[4], 134, 163, 20);
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                break;
            case 16:
                ScreenRenderer.drawMenu(bufferGraphics, pageIndex, textLines);
                break;
            case 17:
                drawStageIntro(stage, bufferGraphics);
                bufferGraphics.translate(32, 56);
                bufferGraphics.setClip(0, 0, 240, 320);
                ScreenRenderer.drawList(bufferGraphics, pageIndex, textLines);
                bufferGraphics.translate(-32, -56);
                break;
            case 18:
                drawObjectives(stage, bufferGraphics);
                break;
            // The SMS prompt and thank-you screens draw black text on a white 176 by 208 area at
            // the top left.
            case 25:
                bufferGraphics.setColor(16777215);
                bufferGraphics.fillRect(0, 0, 176, 208);
                bufferGraphics.setColor(0);
                bufferGraphics.drawString("亲爱的玩家:", 0, 0, 20);
                bufferGraphics.drawString("请发送短信下载游戏场景,", 0, Font.getDefaultFont().getHeight() + 2, 20);
                bufferGraphics.drawString("以继续游戏.", 0, 2 * (Font.getDefaultFont().getHeight() + 2), 20);
                bufferGraphics.drawString("此条短信2元，谢谢支持！", 0, 3 * (Font.getDefaultFont().getHeight() + 2), 20);
                bufferGraphics.drawString("数字1为发送，0为结束", 0, 4 * (Font.getDefaultFont().getHeight() + 2), 20);
                break;
            case 26:
                bufferGraphics.setColor(16777215);
                bufferGraphics.fillRect(0, 0, 176, 208);
                bufferGraphics.setColor(0);
                bufferGraphics.drawString("亲爱的玩家:", 0, 0, 20);
                bufferGraphics.drawString("您已经下载成功，可以继续游戏，", 0, Font.getDefaultFont().getHeight() + 2, 20);
                bufferGraphics.drawString("祝您游戏愉快！", 0, 2 * (Font.getDefaultFont().getHeight() + 2), 20);
                break;
            case 30:
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, 240, 320);
                bufferGraphics.drawImage(images[0], 39, 56, 20);
                bufferGraphics.drawImage(images[3], 0, 0, 20);
                bufferGraphics.drawImage(images[3], 0, screenHeight - 8, 20);
                bufferGraphics.drawImage(images[2], 56, 118, 20);
                bufferGraphics.drawImage(images[7], 83, 210, 20);
                // images[1] is a strip of 13 px rows; drawing it 13 * selection higher inside a 13
                // px clip shows row selection.
                bufferGraphics.setClip(100, 216, 57, 13);
                bufferGraphics.drawImage(images[1], 100, 216 - selection * 13, 20);
                bufferGraphics.setClip(110, 190 - scrollOffset, 23, 14);
                bufferGraphics.drawImage(images[6], 110, 190 - scrollOffset, 20);
                bufferGraphics.setClip(110, 240 + scrollOffset, 23, 14);
                bufferGraphics.drawImage(images[6], 87, 240 + scrollOffset, 20);
                // images[5] lands inside this clip only while scrollOffset is 4: at 3 it sits 30
                // px higher and is clipped, so it shows for one frame after a move.
                bufferGraphics.setClip(80, 207, 87, 30);
                if (scrollOffset > 0) {
                    bufferGraphics.drawImage(images[5], 80, 207 + (scrollOffset - 4) * 30, 20);
                }
                break;
            case 32:
                drawHelp(bufferGraphics);
                break;
            case 33:
                drawAbout(bufferGraphics);
                break;
            case 34:
                drawLoadArchive(bufferGraphics);
                break;
            // Stage loading progress, subStep out of 100.
            case 38:
                ScreenRenderer.drawProgress(bufferGraphics, subStep, 100);
                break;
            case 87:
                drawVictoryConditions(stage, bufferGraphics);
                break;
            case 88:
            case 104:
                map.render(bufferGraphics, frameCounter, images);
                drawMenuBar(bufferGraphics, map.terrainAt(cursorX, cursorY), Unit.terrainCost[map.terrainAt(cursorX, cursorY)][0]);
                // Five menu boxes from screenHeight - 44 up to screenHeight - 132, 22 px apart,
                // with the highlight at screenHeight - 22 * (6 - selection).
                for (int i = 0; i < 5; i++) {
                    bufferGraphics.setClip(screenWidth - 81, screenHeight - 22 * (i + 2), 93, 13);
                    bufferGraphics.drawImage(GameDataTable.panelImages[0], screenWidth - 81, screenHeight - 22 * (i + 2), 20);
                    bufferGraphics.setClip(screenWidth - 81, screenHeight + 10 - 22 * (i + 2) + 3, 93, 10);
                    bufferGraphics.drawImage(GameDataTable.panelImages[0], screenWidth - 81, screenHeight - 22 * (i + 2) + 2 + 3, 20);
                }
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                bufferGraphics.setColor(40, 160, 240);
                bufferGraphics.fillRect(screenWidth - 80, screenHeight - 22 * (6 - selection), 79, 20);
                bufferGraphics.setColor(255, 255, 255);
                for (int i = 0; i < 5; i++) {
                    bufferGraphics.setClip(screenWidth - 81, screenHeight - 22 * (i + 2), 93, 19);
                    bufferGraphics.drawString(menuLabels[i], screenWidth - 81 + 40, screenHeight - 22 * (i + 2) + 2, 17);
                }
                if (115 == screenState) {
                    bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                    bufferGraphics.drawImage(GameDataTable.panelImages[0], screenWidth - 161, screenHeight - 85, 20);
                    bufferGraphics.setColor(16777215);
                    bufferGraphics.drawString("保存成功", screenWidth - 161 + 40, screenHeight - 85 + 2, 17);
                }
                break;
            case 102:
                clearScreen(bufferGraphics);
                map.render(bufferGraphics, frameCounter, images);
                drawMenuBar(bufferGraphics, map.terrainAt(cursorX, cursorY), Unit.terrainCost[map.terrainAt(cursorX, cursorY)][0]);
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                // Menu boxes stack 21 px apart from the top right; the attack label goes in the
                // first box and capture and wait in the last two.
                for (int i = 0; i < menuCount; i++) {
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(screenWidth - 53, 2 + 21 * i, 53, 22);
                    bufferGraphics.setColor(40, 160, 240);
                    bufferGraphics.fillRect(screenWidth - 52, 3 + 21 * i, 51, 20);
                    bufferGraphics.setColor(24, 48, 144);
                    bufferGraphics.fillRect(screenWidth - 51, 4 + 21 * i, 49, 18);
                }
                bufferGraphics.setColor(40, 160, 240);
                bufferGraphics.fillRect(screenWidth - 51, 4 + selection * 21, 49, 18);
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                bufferGraphics.setColor(16777215);
                if ((menuFlags & 1) != 0) {
                    bufferGraphics.drawString("攻击", screenWidth - 26, 3, 17);
                }
                if ((menuFlags & 2) != 0) {
                    bufferGraphics.drawString("占领", screenWidth - 26, 3 + (menuCount - 2) * 21, 17);
                }
                if ((menuFlags & 4) != 0) {
                    bufferGraphics.drawString("待命", screenWidth - 26, 3 + (menuCount - 1) * 22, 17);
                }
                break;
            case 103:
                clearScreen(bufferGraphics);
                map.render(bufferGraphics, frameCounter, images);
                drawMenuBar(bufferGraphics, map.terrainAt(cursorX, cursorY), Unit.terrainCost[map.terrainAt(cursorX, cursorY)][0]);
                // The recruit list: entry s recruits unit type 13 - s.
                for (int i = 0; i < recruitLists[stage].length; i++) {
                    bufferGraphics.setColor(24, 48, 144);
                    if (i == selection) {
                        bufferGraphics.setColor(40, 160, 240);
                    }
                    bufferGraphics.fillRect(screenWidth - 81, 2 + 21 * i, 81, 20);
                    bufferGraphics.setColor(16777215);
                    bufferGraphics.drawString(GameDataTable.unitInfo[13 - i][0], screenWidth - 40, 3 + 21 * i, 17);
                }
                break;
            case 105:
                clearScreen(bufferGraphics);
                map.render(bufferGraphics, frameCounter, images);
                drawMenuBar(bufferGraphics, map.terrainAt(cursorX, cursorY), Unit.terrainCost[map.terrainAt(cursorX, cursorY)][0]);
                ScreenRenderer.drawInfoPanel(bufferGraphics, selection, infoItemIndex);
                break;
            case 106:
                clearScreen(bufferGraphics);
                map.render(bufferGraphics, frameCounter, images);
                drawMenuBar(bufferGraphics, map.terrainAt(cursorX, cursorY), Unit.terrainCost[map.terrainAt(cursorX, cursorY)][0]);
                bufferGraphics.drawImage(GameDataTable.panelImages[1], 0, 141, 20);
                bufferGraphics.drawImage(GameDataTable.panelImages[1], 176, 141, 20);
                bufferGraphics.setColor(16777215);
                bufferGraphics.drawString("我方胜利", 120, 146, 17);
                break;
            case 107:
                clearScreen(bufferGraphics);
                map.render(bufferGraphics, frameCounter, images);
                drawMenuBar(bufferGraphics, map.terrainAt(cursorX, cursorY), Unit.terrainCost[map.terrainAt(cursorX, cursorY)][0]);
                bufferGraphics.drawImage(GameDataTable.panelImages[1], 0, 141, 20);
                bufferGraphics.drawImage(GameDataTable.panelImages[1], 176, 141, 20);
                bufferGraphics.setColor(16777215);
                bufferGraphics.drawString("我方失败", 120, 146, 17);
                break;
            case 108:
                bufferGraphics.drawImage(menuImages[0], 120, 160, 3);
                break;
            // Turn banner: panelImages[1] twice across the width with the side's text.
            case 109:
                map.render(bufferGraphics, frameCounter, images);
                bufferGraphics.drawImage(GameDataTable.panelImages[1], 0, 141, 20);
                bufferGraphics.drawImage(GameDataTable.panelImages[1], 176, 141, 20);
                bufferGraphics.setColor(16777215);
                bufferGraphics.drawString(enemyTurn ? "敌方回合" : "我方回合", 120, 146, 17);
                break;
            case 112:
                // Title-style settings: the strip row shown is 8 + selection, after the eight rows
                // the title menu uses.
                if (returnState == 30) {
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(0, 0, 240, 320);
                    bufferGraphics.drawImage(images[0], 39, 56, 20);
                    bufferGraphics.drawImage(images[3], 0, 0, 20);
                    bufferGraphics.drawImage(images[3], 0, screenHeight - 8, 20);
                    bufferGraphics.drawImage(images[2], 42, 118, 20);
                    bufferGraphics.drawImage(images[7], 83, 210, 20);
                    bufferGraphics.setClip(93, 216, 57, 13);
                    bufferGraphics.drawImage(images[1], 93, 112 - selection * 13, 20);
                    bufferGraphics.setClip(110, 190 - scrollOffset, 23, 14);
                    bufferGraphics.drawImage(images[6], 110, 190 - scrollOffset, 20);
                    bufferGraphics.setClip(110, 240 + scrollOffset, 23, 14);
                    bufferGraphics.drawImage(images[6], 87, 240 + scrollOffset, 20);
                    bufferGraphics.setClip(80, 207, 87, 30);
                    if (scrollOffset > 0) {
                        bufferGraphics.drawImage(images[5], 80, 207 + (scrollOffset - 4) * 30, 20);
                    }
                    break;
                }
                drawSoundMenu();
                break;
            case 114:
                map.render(bufferGraphics, frameCounter, images);
                drawMenuBar(bufferGraphics, map.terrainAt(cursorX, cursorY), Unit.terrainCost[map.terrainAt(cursorX, cursorY)][0]);
                // The text panel appears only when map.hasSpeaker accepts the current line's
                // speaker; otherwise only the map shows.
                if (!map.hasSpeaker(GameDataTable.dialogueSpeakers[stage][textIndex])) {
                    break;
                }
                ScreenRenderer.drawTextPanel(bufferGraphics, textIndex, stage, textLines, textScroll);
                idleCounter++;
                break;
            case 115:
                drawArchive(bufferGraphics);
                break;
            case 116:
                ScreenRenderer.drawProgress(bufferGraphics, subStep, 8);
                break;
            default:
                break;
        }
        // The buffer is 240 by 320, so centring it at (120, 160) covers a screen of that size.
        graphics.drawImage(buffer, 120, 160, 3);
        graphics.setFont(font);
        graphics.setColor(16777215);
    }

    /**
     * Advances the battle animation one frame and returns true when it is over. Frames 0..30 play
     * the first strike and 31..61 the counter; at frames 27 and 58 the struck panel drops to its
     * new value, clamped at 0. When drawBattle reports a strike finished, the animation ends if
     * there is no counter or the struck side is at 0; otherwise attackTurn flips so the other
     * panel is struck next. Frame 62 ends it outright.
     */
    private boolean stepBattleAnim() {
        if (guard5 != GuardTable.values[5]) {
            return false;
        }
        if (attackTurn == 0) {
            if (animFrame == 27) {
                attackerHp = defenderDamage;
                attackerHp = Math.max(attackerHp, 0);
            } else if (animFrame == 58) {
                attackerHp = defenderDamage;
                attackerHp = Math.max(attackerHp, 0);
            } else if (animFrame == 62) {
                return true;
            }
            if (drawBattle(bufferGraphics, attackerHp, defenderHp, true)) {
                if (!canFight || attackerHp <= 0) {
                    return true;
                }
                attackTurn = 1;
            } else if (animFrame > 3 && animFrame < 31) {
                attackerFlashA.reset();
                defenderFlashB.reset();
                attackSpriteB.reset();
            } else if (animFrame > 34 && animFrame < 62) {
                defenderFlashA.reset();
                attackerFlashB.reset();
                attackSpriteA.reset();
            }
        } else if (attackTurn == 1) {
            // Mirror of the branch above for the lower panel value.
            if (animFrame == 27) {
                defenderHp = attackerDamage;
                defenderHp = Math.max(defenderHp, 0);
            } else if (animFrame == 58) {
                defenderHp = attackerDamage;
                defenderHp = Math.max(defenderHp, 0);
            } else if (animFrame == 62) {
                return true;
            }
            if (drawBattle(bufferGraphics, attackerHp, defenderHp, false)) {
                if (!canFight || defenderHp <= 0) {
                    return true;
                }
                attackTurn = 0;
            } else if (animFrame > 34 && animFrame < 62) {
                defenderFlashA.reset();
                attackerFlashB.reset();
                attackSpriteA.reset();
            } else if (animFrame > 3 && animFrame < 31) {
                attackerFlashA.reset();
                defenderFlashB.reset();
                attackSpriteB.reset();
            }
        }
        animFrame++;
        return false;
    }

    /**
     * Draws the battle scene for animFrame and returns true on the last frame of a strike, 30 or
     * 61. upperTurn tells which panel value is being struck; if that value is already 0 or less it
     * returns true at once.
     */
    private boolean drawBattle(Graphics graphics, int upperValue, int lowerValue, boolean upperTurn) {
        if (guard3 != GuardTable.values[3]) {
            return false;
        }
        // Backdrop tiled at x 0..200 in 50 px steps, with rows of 16 px border tiles at y 56 and y
        // 226.
        graphics.drawImage(backgroundImage, 0, 91, 20);
        graphics.drawImage(backgroundImage, 50, 91, 20);
        graphics.drawImage(backgroundImage, 100, 91, 20);
        graphics.drawImage(backgroundImage, 150, 91, 20);
        graphics.drawImage(backgroundImage, 200, 91, 20);
        for (int i = 0; i < 15; i++) {
            graphics.drawImage(battleImages[1], i * 16, 56, 20);
            graphics.drawImage(battleImages[1], i * 16, 226, 20);
        }
        graphics.setClip(95, 64, 120, 15);
        graphics.drawImage(battleImages[2], 95, 64, 20);
        // Name strips are 14 px per row; defenseIndex 7 shows row 0 of battleImages[6], and
        // attackIndex picks the row of battleImages[5].
        graphics.setClip(93, 61, 105, 14);
        graphics.drawImage(battleImages[6], 198, 61 - (defenseIndex - 7) * 14, 24);
        graphics.setClip(34, 234, 120, 15);
        graphics.drawImage(battleImages[2], 21, 219, 20);
        graphics.setClip(43, 231, 85, 14);
        graphics.drawImage(battleImages[5], 43, 231 - attackIndex * 14, 20);
        drawHpDigits(graphics, upperValue, 198, 62);
        // Upper hp bar: the clip's left edge moves right 9 px per missing point for the first
        // seven and 13 px for the last three. Example: 10 starts at 99, 4 at 99 + 54 = 153, 2 at
        // 99 + 63 + 13 = 175.
        graphics.setClip(99 + (10 - upperValue < 7 ? (10 - upperValue) * 9 : 63 + (3 - upperValue) * 13), 76, 102, 13);
        graphics.drawImage(battleImages[3], 35, 20, 20);
        drawHpDigits(graphics, lowerValue, 5, 232);
        // Lower hp bar grows from the left: 13 px per point up to 3, then 9 px more each, so 10
        // gives 39 + 63 = 102 px and 2 gives 26.
        graphics.setClip(41, 246, lowerValue <= 3 ? lowerValue * 13 : 39 + (lowerValue - 3) * 9, 13);
        graphics.drawImage(battleImages[3], 41, 233, 20);
        // Frames 16..30 and 47..61 add the hit overlays; battleImages[7] jumps between two
        // positions every two frames.
        if (animFrame > 15 && animFrame < 31 || animFrame > 46 && animFrame < 62) {
            graphics.setClip(0, 91, 240, 138);
            graphics.drawImage(battleImages[8], 0, 91, 20);
            graphics.drawImage(battleImages[8], 176, 91, 20);
            if (animFrame % 4 < 2) {
                graphics.drawImage(battleImages[7], 0, 98, 20);
                graphics.drawImage(battleImages[7], 176, 98, 20);
            } else {
                graphics.drawImage(battleImages[7], -88, 42, 20);
                graphics.drawImage(battleImages[7], 88, 42, 20);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        if (upperTurn) {
            if (upperValue > 0) {
                if (animFrame <= 30) {
                    // Sprites are placed relative to (32, 56), and the translation is undone right
                    // after.
                    graphics.translate(32, 56);
                    defenderFlashB.draw(graphics);
                    attackerFlashA.draw(graphics);
                    attackSpriteB.draw(graphics);
                    graphics.translate(-32, -56);
                    if (animFrame == 30) {
                        return true;
                    }
                    return false;
                }
                graphics.translate(32, 56);
                attackerFlashB.draw(graphics);
                defenderFlashA.draw(graphics);
                attackSpriteA.draw(graphics);
                graphics.translate(-32, -56);
                if (animFrame == 61) {
                    return true;
                }
                return false;
            }
        } else if (lowerValue > 0) {
            if (animFrame <= 30) {
                graphics.translate(32, 56);
                defenderFlashB.draw(graphics);
                attackerFlashA.draw(graphics);
                attackSpriteB.draw(graphics);
                graphics.translate(-32, -56);
                if (animFrame == 30) {
                    return true;
                }
                return false;
            }
            graphics.translate(32, 56);
            attackerFlashB.draw(graphics);
            defenderFlashA.draw(graphics);
            attackSpriteA.draw(graphics);
            graphics.translate(-32, -56);
            if (animFrame == 61) {
                return true;
            }
            return false;
        }
        System.out.println("you cannot run here!");
        return true;
    }

    /**
     * Draws value as two digits cut from battleImages[0], a strip of 20 px glyphs: tens at x and
     * ones at x + 18. Example: 7 shows glyph 0, then glyph 7 with the strip shifted 140 px left.
     */
    private void drawHpDigits(Graphics graphics, int value, int x, int y) {
        if (guard3 != GuardTable.values[3]) {
            return;
        }
        graphics.setClip(x, y, 20, 26);
        graphics.drawImage(battleImages[0], x - 20 * (value / 10), y, 20);
        graphics.setClip(x + 18, y, 20, 26);
        graphics.drawImage(battleImages[0], x + 18 - 20 * (value % 10), y, 20);
    }

    /**
     * Save screen for the slot in selection: slot name, then chapter label, title and save time as
     * year.month.day hour:minute without zero padding (e.g. 9:5), or the empty text when the
     * slot's year is 0.
     */
    private void drawArchive(Graphics graphics) {
        if (guard0 != GuardTable.values[0]) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(GameDataTable.dramaImages[6], 0, 0, 20);
        graphics.drawImage(GameDataTable.dramaImages[6], 0, 45, 20);
        graphics.drawImage(GameDataTable.dramaImages[6], 0, 312, 20);
        graphics.setColor(16777215);
        graphics.setFont(font);
        graphics.drawString("游戏存档", 120, 19, 17);
        graphics.setColor(39, 39, 39);
        graphics.fillRect(0, 134, 240, 1);
        graphics.fillRect(0, 187, 240, 1);
        graphics.setColor(16, 16, 16);
        graphics.fillRect(0, 135, 240, 1);
        graphics.fillRect(0, 186, 240, 1);
        graphics.setColor(21, 21, 21);
        graphics.fillRect(0, 136, 240, 1);
        graphics.fillRect(0, 187, 240, 1);
        // Arrow glyphs, split into two 14 px halves as on the music prompt, from dramaImages[7].
        graphics.setClip(42, 65, 14, 23);
        graphics.drawImage(GameDataTable.dramaImages[7], 42, 65, 20);
        graphics.setClip(184, 65, 14, 23);
        graphics.drawImage(GameDataTable.dramaImages[7], 170, 65, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString(slotNames[selection], 120, 69, 17);
        if (recordYear[selection] != 0) {
            graphics.drawString(chapterTexts[recordStage[selection]][0], 120, 135, 17);
            graphics.drawString(chapterTexts[recordStage[selection]][1], 120, 154, 17);
            graphics.drawString(recordYear[selection] + "." + recordMonth[selection] + "." + recordDay[selection] + " " + recordHour[selection] + ":" + recordMinute[selection], 120, 173, 17);
            return;
        }
        graphics.drawString("(空)", 120, 154, 17);
    }

    /**
     * Load screen with the layout of drawArchive, taking its art from images instead of
     * dramaImages.
     */
    private void drawLoadArchive(Graphics graphics) {
        if (guard2 != GuardTable.values[2]) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(images[3], 0, 0, 20);
        graphics.drawImage(images[3], 0, 45, 20);
        graphics.drawImage(images[3], 0, 312, 20);
        graphics.setColor(16777215);
        graphics.setFont(font);
        graphics.drawString("读取存档", 120, 19, 17);
        graphics.setColor(39, 39, 39);
        graphics.fillRect(0, 134, 240, 1);
        graphics.fillRect(0, 187, 240, 1);
        graphics.setColor(16, 16, 16);
        graphics.fillRect(0, 135, 240, 1);
        graphics.fillRect(0, 186, 240, 1);
        graphics.setColor(21, 21, 21);
        graphics.fillRect(0, 136, 240, 1);
        graphics.fillRect(0, 187, 240, 1);
        graphics.setClip(42, 65, 14, 23);
        graphics.drawImage(images[4], 42, 65, 20);
        graphics.setClip(184, 65, 14, 23);
        graphics.drawImage(images[4], 170, 65, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString(slotNames[selection], 120, 69, 17);
        if (recordYear[selection] != 0) {
            graphics.drawString(chapterTexts[recordStage[selection]][0], 120, 135, 17);
            graphics.drawString(chapterTexts[recordStage[selection]][1], 120, 154, 17);
            graphics.drawString(recordYear[selection] + "." + recordMonth[selection] + "." + recordDay[selection] + " " + recordHour[selection] + ":" + recordMinute[selection], 120, 173, 17);
            return;
        }
        graphics.drawString("(空)", 120, 154, 17);
    }

    /**
     * This builds menuFlags and menuCount for the action menu. It also stores the unit's attack
     * targets in actionList and its attack tiles in attackTiles.
     */
    public final void prepareMenu(Unit unit) {
        if (guard5 != GuardTable.values[5]) {
            return;
        }
        menuCount = 0;
        menuFlags = 0;
        Building building = map.findBuildingAt(unit.col, unit.row);
        // Capture is offered to types above 11 on building types 1, 2, 4, 6 or 8, the ones capture
        // turns into 3, 5, 7 or 9.
        if (unit.type > 11 && building != null && (building.type == 1 || building.type == 8 || building.type == 2 || building.type == 6 || building.type == 4)) {
            menuFlags += 2;
            menuCount++;
        }
        // A type 6 unit gets an attack entry only while its path holds at most one tile;
        // findTargets returning null leaves attack out.
        if (unit.type != 6 || unit.path.length <= 1) {
            actionList = unit.findTargets(true);
            if (actionList != null) {
                menuFlags++;
                menuCount++;
            }
        }
        // Wait is always added and last, so menuCount ends between 1 and 3.
        menuFlags += 4;
        menuCount++;
        selection = 0;
        attackTiles = unit.findAttackTiles();
    }

    /**
     * Reward flags set in state 102 are consumed here once, possibly bringing in units and
     * opening dialogue. When several flags are set in one call, the later one decides textIndex.
     * Each caller then calls wrapDialogueLine for the line at textIndex.
     */
    private void checkTriggers() {
        if (guard1 != GuardTable.values[1]) {
            return;
        }
        switch (stage) {
            // Stages 0, 2 and 3 keep the current textIndex, so dialogue resumes at the line
            // already set.
            case 0:
                if (rewardA) {
                    screenState = 114;
                    rewardA = false;
                    return;
                }
                break;
            // Stages 1, 5 and 7 react to no reward.
            case 1:
                return;
            case 2:
                if (rewardA) {
                    map.spawnMinions(3);
                    screenState = 114;
                    rewardA = false;
                    return;
                }
                break;
            case 3:
                // Stage 3 does not return after rewardA, so a rewardB raised in the same call is
                // consumed too; stage 8 works the same way.
                if (rewardA) {
                    screenState = 114;
                    rewardA = false;
                }
                if (rewardB) {
                    screenState = 114;
                    rewardB = false;
                    return;
                }
                break;
            case 4:
                if (rewardA) {
                    map.spawnMinions(5);
                    screenState = 114;
                    textIndex = 15;
                    rewardA = false;
                    return;
                }
                break;
            case 5:
                return;
            case 6:
                if (rewardA) {
                    map.spawnMinions(2);
                    screenState = 114;
                    textIndex = 8;
                    rewardA = false;
                    return;
                }
                break;
            case 7:
                return;
            case 8:
                if (rewardA) {
                    screenState = 114;
                    textIndex = 6;
                    rewardA = false;
                }
                if (rewardB) {
                    map.spawnMinions(2);
                    screenState = 114;
                    textIndex = 7;
                    rewardB = false;
                    return;
                }
                break;
            // Stage 9 checks three flags in turn and the last one set decides textIndex; rewardD
            // is not read here.
            case 9:
                if (rewardA) {
                    map.spawnMinions(3);
                    screenState = 114;
                    textIndex = 10;
                    rewardA = false;
                }
                if (rewardB) {
                    map.spawnMinions(4);
                    screenState = 114;
                    textIndex = 11;
                    rewardB = false;
                }
                if (rewardC) {
                    map.spawnMinions(5);
                    screenState = 114;
                    textIndex = 14;
                    rewardC = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills the whole 240 by 320 area with black.
     */
    private static void clearScreen(Graphics graphics) {
        if (guard0 != GuardTable.values[0]) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Game loop. Each pass runs update, then repaint with serviceRepaints so paint finishes before
     * timing, and is padded to 50 ms (1000 ms in state 99); e.g. 20 ms of work sleeps 30 ms. When
     * free memory drops below 10 KB it collects garbage. Once running is false it saves settings
     * and exits; an exception from update ends the loop without that.
     */
    public final void run() {
        if (guard6 != GuardTable.values[6]) {
            return;
        }
        try {
            while (running) {
                // While paused it spins on Thread.yield rather than sleeping.
                if (paused) {
                    Thread.yield();
                    continue;
                }
                update();
                repaint();
                serviceRepaints();
                // lastFrameTime is taken after the sleep, so frameDelta covers only this pass's
                // update and paint; on the first pass it is large and no sleep happens.
                frameDelta = System.currentTimeMillis() - lastFrameTime;
                int sleepMs;
                if (screenState == 99) {
                    sleepMs = 1000;
                } else {
                    sleepMs = 50;
                }
                if (frameDelta < sleepMs) {
                    Thread.sleep(sleepMs - frameDelta);
                }
                lastFrameTime = System.currentTimeMillis();
                if (Runtime.getRuntime().freeMemory() < 10240L) {
                    try {
                        System.gc();
                        Thread.sleep(10L);
                    } catch (Exception e) {
                    }
                }
            }
            saveAndExit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the music, sound and animation flags to record 1 (a fourth byte stays 0) and asks
     * CMidlet to destroy the application.
     */
    private void saveAndExit() {
        if (guard3 != GuardTable.values[3]) {
            return;
        }
        byte[] options = new byte[4];
        options[0] = (byte) (musicOn ? 1 : 0);
        options[1] = (byte) (soundOn ? 1 : 0);
        options[2] = (byte) (animOn ? 1 : 0);
        writeRecord("dgt", 1, options, 0, options.length);
        CMidlet.instance.destroyApp(false);
    }

    /**
     * Loads an image resource, giving null when Image.createImage throws IOException, as for a
     * missing file.
     */
    private static Image createImage(String path) {
        if (guard7 != GuardTable.values[7]) {
            return null;
        }
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Key callbacks come from the platform's event thread; these methods and updateInput are
     * synchronized on the canvas, so a key bit cannot land between reading and clearing
     * keysPressed.
     */
    public final synchronized void keyPressed(int keyCode) {
        if (guard0 != GuardTable.values[0]) {
            return;
        }
        keysPressed |= keyToMask(keyCode);
    }

    /**
     * A repeat counts as a new press, so a held arrow keeps moving the cursor.
     */
    public final synchronized void keyRepeated(int keyCode) {
        if (guard7 != GuardTable.values[7]) {
            return;
        }
        keysPressed |= keyToMask(keyCode);
    }

    /**
     * Release bits wait in keysPrevious for updateInput.
     */
    public final synchronized void keyReleased(int keyCode) {
        if (guard5 != GuardTable.values[5]) {
            return;
        }
        keysPrevious |= keyToMask(keyCode);
    }

    /**
     * Folds key events into keyState once per frame: pressed keys are added and released ones
     * removed, but a key both pressed and released since the last frame stays down for this frame
     * and is kept in keysPrevious so the next call removes it. Example: a tap of bit 2 within one
     * frame leaves bit 2 set now and cleared a frame later.
     */
    private synchronized void updateInput() {
        if (guard2 != GuardTable.values[2]) {
            return;
        }
        int pressedAndReleased = keysPressed & keysPrevious;
        keyState |= keysPressed;
        keyState &= ~keysPrevious;
        keyState |= pressedAndReleased;
        keysPressed = 0;
        keysPrevious = pressedAndReleased;
    }

    /**
     * Returns whether any bit of mask is down and, with clear, removes every bit of mask, so
     * combined masks such as 65 (up arrow or digit 2) fire once per press.
     */
    private boolean consumeKey(int mask, boolean clear) {
        if (guard3 != GuardTable.values[3]) {
            return false;
        }
        boolean down;
        if ((down = (keyState & mask) != 0) && clear) {
            keyState &= ~mask;
        }
        return down;
    }

    // Maps device key codes to bit masks; arrows and digit keys 2/4/6/8 get separate bits.
    private static int keyToMask(int keyCode) {
        if (guard6 != GuardTable.values[6]) {
            return 0;
        }
        // Handlers test combined masks rather than single keys. 65 = 1|64 is key code -1 or digit
        // 2, 4098 = 2|4096 is -2 or digit 8, 260 = 4|256 is -3 or digit 4, and 1032 = 8|1024 is -4
        // or digit 6. 328192 = 262144|65536|512 is -5, -6 or digit 5. Digit 1 is 32 and digit 0 is
        // 16.
        switch (keyCode) {
            case -7:
                return 131072;
            case -6:
                return 65536;
            case -5:
                return 262144;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case KEY_POUND:
                return 32768;
            case KEY_STAR:
                return 16384;
            case KEY_NUM0:
                return 16;
            case KEY_NUM1:
                return 32;
            case KEY_NUM2:
                return 64;
            case KEY_NUM3:
                return 128;
            case KEY_NUM4:
                return 256;
            case KEY_NUM5:
                return 512;
            case KEY_NUM6:
                return 1024;
            case KEY_NUM7:
                return 2048;
            case KEY_NUM8:
                return 4096;
            case KEY_NUM9:
                return 8192;
            // Unmapped keys give 0 and are ignored.
            default:
                return 0;
        }
    }

    // Loads the stage resources in steps, advancing subStep until it reaches 100.
    private void loadStage(int stageIndex) throws Exception {
        if (guard3 != GuardTable.values[3]) {
            return;
        }
        // Each call runs one step and jumps subStep by that step's weight, so the 0..100 progress
        // bar in state 38 follows the work.
        if (subStep < 5) {
            // loadDataTables leaves /data.txt open in dataStream; it is closed right away.
            loadDataTables();
            dataStream.close();
            cursorX = 5;
            cursorY = 6;
            // Title images are dropped and replaced by the /xxx set used on the map.
            for (int i = 0; i < 7; i++) {
                images[i] = null;
            }
            images = null;
            System.gc();
            images = new Image[8];
            for (int i = 0; i < 8; i++) {
                images[i] = createImage("/xxx/" + i + ".png");
            }
            // Ten map sheets: sheet 0 depends on the stage (10.png for stages 2, 4, 7 and 9, else
            // 0.png) and sheets 1..9 load one per frame.
            BattleMap.sheetImages = new Image[10];
            subStep = 5;
        } else if (subStep < 10) {
            for (int i = 0; i < 2; i++) {
                menuImages[i] = createImage("/menu/" + i + ".png");
            }
            // Sheets use Image.createImage directly, so a missing sheet throws out of update and
            // ends the run loop.
            if (stage != 2 && stage != 4 && stage != 7 && stage != 9) {
                BattleMap.sheetImages[0] = Image.createImage("/mapImage/0.png");
            } else {
                BattleMap.sheetImages[0] = Image.createImage("/mapImage/10.png");
            }
            subStep = 11;
        } else if (subStep < 20) {
            subStep++;
            BattleMap.sheetImages[subStep - 11] = Image.createImage("/mapImage/" + (subStep - 11) + ".png");
        } else if (subStep < 40) {
            // Unit sprites 0..5 and 14 portraits.
            for (int i = 0; i < 6; i++) {
                Unit.sprites[i] = createImage("/nnn/" + i + ".png");
            }
            for (int i = 0; i < 14; i++) {
                GameDataTable.portraitImages[i] = createImage("/rrr/" + i + ".png");
            }
            System.gc();
            subStep = 40;
        } else if (subStep < 48) {
            // Sheet 0 is released once loadMap has run; applyLevelUnits and minion group 0 then
            // place the stage's starting units.
            resourceStream = getClass().getResourceAsStream("/map/" + stageIndex + ".map");
            dataStream = new DataInputStream(resourceStream);
            map.loadMap(dataStream, stageIndex);
            dataStream.close();
            BattleMap.sheetImages[0] = null;
            map.applyLevelUnits(stageIndex);
            map.spawnMinions(0);
            subStep = 48;
            for (int i = 6; i < 12; i++) {
                Unit.sprites[i] = createImage("/nnn/" + i + ".png");
            }
        } else if (subStep < 64) {
            for (int i = 12; i < 18; i++) {
                Unit.sprites[i] = createImage("/nnn/" + i + ".png");
            }
            subStep = 64;
        } else if (subStep < 78) {
            for (int i = 18; i < 24; i++) {
                Unit.sprites[i] = createImage("/nnn/" + i + ".png");
            }
            subStep = 78;
        } else if (subStep < 99) {
            for (int i = 24; i < 35; i++) {
                Unit.sprites[i] = createImage("/nnn/" + i + ".png");
            }
            subStep = 99;
        } else if (subStep < 100) {
            for (int i = 35; i < 42; i++) {
                Unit.sprites[i] = createImage("/nnn/" + i + ".png");
            }
            resourceStream = null;
            dataStream = null;
            System.gc();
            subStep = 100;
        }
        // The camera follows the cursor on each call; with the start cursor (5, 6) it sits at x
        // 120 - 76 = 44 and y 144 - 92 = 52.
        map.cameraY = Math.max(cursorY * 24 - 92, 0);
        map.cameraX = Math.max(cursorX * 24 - 76, 0);
    }

    /**
     * Reloads stage in place, for the next stage after victory or a retry after defeat. It drops
     * the map's data, clamps stage to 0..9, loads the map with its sheet 0, places starting units
     * and minion group 0, resets stage flags and saves settings to record 1. Sprites, sheets 1..9
     * and images from loadStage are left as they are.
     */
    private void reloadStage() throws Exception {
        if (guard5 != GuardTable.values[5]) {
            return;
        }
        map.unitEnum = null;
        map.layers = null;
        map.units = null;
        map.buildings = null;
        System.gc();
        if (stage < 0 || stage > 9) {
            stage = 0;
        }
        resourceStream = getClass().getResourceAsStream("/map/" + stage + ".map");
        dataStream = new DataInputStream(resourceStream);
        if (stage != 2 && stage != 4 && stage != 7 && stage != 9) {
            BattleMap.sheetImages[0] = Image.createImage("/mapImage/0.png");
        } else {
            BattleMap.sheetImages[0] = Image.createImage("/mapImage/10.png");
        }
        map.loadMap(dataStream, stage);
        dataStream.close();
        BattleMap.sheetImages[0] = null;
        map.applyLevelUnits(stage);
        map.spawnMinions(0);
        resetFlags();
        byte[] options = new byte[4];
        options[0] = (byte) (musicOn ? 1 : 0);
        options[1] = (byte) (soundOn ? 1 : 0);
        options[2] = (byte) (animOn ? 1 : 0);
        writeRecord("dgt", 1, options, 0, options.length);
    }

    /**
     * The terrain name is indexed by terrain type; terrainNames has 11 entries, types 0..10. bonus is
     * column 0 of the terrain table. The same bonus scales damage by (10 - bonus) / 10 in battle
     * step 4, so a bonus of 3 leaves 70%.
     */
    private void drawMenuBar(Graphics graphics, int terrain, int bonus) {
        if (guard6 != GuardTable.values[6]) {
            return;
        }
        // Two strips of panelImages[0] form the box behind the terrain name and bonus.
        graphics.setClip(screenWidth - 81, screenHeight - 22, 81, 13);
        graphics.drawImage(GameDataTable.panelImages[0], screenWidth - 81, screenHeight - 22, 20);
        graphics.setClip(screenWidth - 81, screenHeight - 9, 81, 10);
        graphics.drawImage(GameDataTable.panelImages[0], screenWidth - 81, screenHeight - 17, 20);
        graphics.setFont(font);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawString(terrainNames[terrain], screenWidth - 68, 300, 20);
        graphics.drawString("+" + bonus, screenWidth - 24, 301, 20);
        graphics.drawImage(GameDataTable.panelImages[4], screenWidth - 33, 304, 20);
    }

    /**
     * Index 0 returns slot 0 directly. Any other index fills slot 2 only while it holds -1, and
     * afterwards returns that cached value regardless of index or turnCount. The percentage is
     * 80 for turnCount 4..7, 100 for 8..11 and 50 otherwise. Example: slot 1 = 2500 with
     * turnCount 5 gives 2000; with turnCount 0 it gives 1250.
     */
    public static int getScaledValue(byte index) {
        if (guard3 != GuardTable.values[3]) {
            return 0;
        }
        if (index == 0) {
            return damageTable[index];
        }
        if (damageTable[2] == -1) {
            if (turnCount >= 4 && turnCount < 12) {
                if (turnCount < 8) {
                    damageTable[2] = 80 * damageTable[index] / 100;
                } else {
                    damageTable[2] = 100 * damageTable[index] / 100;
                }
            } else {
                damageTable[2] = 50 * damageTable[index] / 100;
            }
        }
        return damageTable[2];
    }

    // Shows the dialogue line at textIndex from its top, as state 114 draws it.
    private void wrapDialogueLine() {
        // Dialogue wraps at 210 px, narrower than the 220 used for intro, help and about texts.
        textLines = wrapText(GameDataTable.dialogueLines[stage][textIndex], 210, font);
        textScroll = 0;
    }

    /**
     * Breaks text into lines no wider than maxWidth, counting each character's width plus 1 px and
     * ending a line at '\n', which is dropped. The character that would overflow starts the next
     * line. Example: at 12 px per character each costs 13, so 16 fit in 210 (208) and the 17th
     * wraps. Empty text yields one empty line.
     */
    private static String[] wrapText(String text, int maxWidth, Font font) {
        if (guard7 != GuardTable.values[7]) {
            return null;
        }
        Vector lines = new Vector();
        int count = 0;
        int length = text.length();
        int index = 0;
        do {
            int width = 0;
            boolean newline = false;
            int start = index;
            for (; index < length; index++) {
                if (text.charAt(index) == '\n') {
                    index++;
                    newline = true;
                    break;
                }
                if ((width = font.stringWidth(String.valueOf(text.charAt(index))) + width + 1) > maxWidth) {
                    break;
                }
            }
            count++;
            if (newline) {
                // index is already past the newline, so index - 1 leaves it out.
                lines.addElement(text.substring(start, index - 1));
            } else {
                lines.addElement(text.substring(start, index));
            }
        } while (index < length);
        String[] result = new String[count];
        lines.copyInto(result);
        return result;
    }

    /**
     * Wraps each string of text on its own, so each ends its own line. A '\n' ends a line but
     * stays as the first character of the next. On overflow at character k the line ends before k
     * - 1, which starts the next line without being counted in its width.
     */
    private static String[] wrapLines(String[] text, int maxWidth, Font font) {
        if (guard4 != GuardTable.values[4]) {
            return null;
        }
        Vector lines = new Vector();
        int count = 0;
        System.out.println("text.length = " + text.length);
        int start = 0;
        int index = 0;
        int width = 0;
        for (int i = 0; i < text.length; i++) {
            for (; index < text[i].length(); index++) {
                System.out.println("i = " + i + " index0 = " + start + " index1 = " + index);
                if (text[i].charAt(index) == '\n') {
                    lines.addElement(text[i].substring(start, index));
                    start = index;
                    count++;
                    width = 0;
                } else if ((width = font.stringWidth(String.valueOf(text[i].charAt(index))) + width + 1) > maxWidth) {
                    lines.addElement(text[i].substring(start, index - 1));
                    index--;
                    start = index;
                    count++;
                    width = 0;
                }
            }
            lines.addElement(text[i].substring(start, index));
            count++;
            width = 0;
            start = 0;
            index = 0;
        }
        String[] result = new String[count];
        lines.copyInto(result);
        System.out.println("result.length = " + result.length);
        return result;
    }

    /**
     * The numbers passed to spawnMinions are minion group ids for the stage, and turn is the value
     * of turnCount at the start of the player's turn.
     */
    private void spawnReinforcements(int stageIndex, int turn) {
        if (guard6 != GuardTable.values[6]) {
            return;
        }
        switch (stageIndex) {
            case 0:
                return;
            case 1:
                if (turn == 2) {
                    map.spawnMinions(2);
                    return;
                }
                if (turn == 4) {
                    map.spawnMinions(5);
                    return;
                }
                break;
            case 2:
                if (turn == 2) {
                    map.spawnMinions(2);
                    return;
                }
                break;
            case 3:
                return;
            case 4:
                if (turn == 3) {
                    map.spawnMinions(3);
                    return;
                }
                if (turn == 4) {
                    map.spawnMinions(4);
                    return;
                }
                break;
            // Stage 5 also adds a group on turns 5, 11, 17 and so on: group 4 until objective1 is
            // met, then group 5 until objective2.
            case 5:
                if (turn == 2) {
                    map.spawnMinions(2);
                } else if (turn == 4) {
                    map.spawnMinions(3);
                }
                if (turn % 6 == 5) {
                    if (!objective1) {
                        map.spawnMinions(4);
                    }
                    if (objective1 && !objective2) {
                        map.spawnMinions(5);
                        return;
                    }
                }
                break;
            case 6:
                return;
            case 7:
                if (turn == 4) {
                    map.spawnMinions(2);
                    System.out.println("第2批敌人登场");
                    return;
                }
                if (turn == 8) {
                    map.spawnMinions(3);
                    System.out.println("第3批敌人登场");
                    return;
                }
                if (turn == 12) {
                    map.spawnMinions(4);
                    System.out.println("第4批敌人登场");
                    return;
                }
                break;
            case 8:
                return;
            // Stage 9 adds group 6 on turns 3, 7, 11 and so on until objective4.
            case 9:
                if (turn == 2) {
                    map.spawnMinions(2);
                    System.out.println("戈罗姆部队登场");
                }
                if (turn % 4 == 3 && !objective4) {
                    map.spawnMinions(6);
                    System.out.println("下方增援部队登场");
                }
                break;
            default:
                break;
        }
    }

    private void drawAbout(Graphics graphics) {
        if (guard5 != GuardTable.values[5]) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(images[3], 0, 0, 20);
        graphics.drawImage(images[3], 0, 45, 20);
        graphics.drawImage(images[3], 0, 312, 20);
        graphics.setClip(42, 18, 14, 23);
        graphics.drawImage(images[4], 42, 18, 20);
        graphics.setClip(184, 18, 14, 23);
        graphics.drawImage(images[4], 170, 18, 20);
        graphics.setFont(font);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(fadeRed, fadeGreen, fadeBlue);
        graphics.drawString("关于我们  " + (pageNum + 1) + "/" + (textLines.length / 12 + 1), 120, 22, 17);
        for (int i = pageNum * 12; i < pageNum * 12 + 12 && i < textLines.length; i++) {
            graphics.drawString(textLines[i], 9, 58 + i % 12 * 20, 20);
        }
    }

    /**
     * Help pages, laid out as in drawAbout.
     */
    private void drawHelp(Graphics graphics) {
        if (guard7 != GuardTable.values[7]) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(images[3], 0, 0, 20);
        graphics.drawImage(images[3], 0, 45, 20);
        graphics.drawImage(images[3], 0, 312, 20);
        graphics.setClip(42, 18, 14, 23);
        graphics.drawImage(images[4], 42, 18, 20);
        graphics.setClip(184, 18, 14, 23);
        graphics.drawImage(images[4], 170, 18, 20);
        graphics.setFont(font);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(fadeRed, fadeGreen, fadeBlue);
        graphics.drawString("帮助说明  " + (pageNum + 1) + "/" + (textLines.length / 12 + 1), 120, 22, 17);
        for (int i = pageNum * 12; i < pageNum * 12 + 12 && i < textLines.length; i++) {
            graphics.drawString(textLines[i], 9, 58 + i % 12 * 20, 20);
        }
    }

    // Draws the campaign map with visited chapter markers and the current chapter's marker animation.
    private void drawStageIntro(int stageIndex, Graphics graphics) {
        if (guard2 != GuardTable.values[2]) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(GameDataTable.dramaImages[2], 32, 30, 20);
        // Marker coordinates are relative to the map image at (32, 30); the translation is undone
        // at the end.
        graphics.translate(32, 30);
        switch (stageIndex) {
            case 0:
                // dramaImages[3] is a strip of 8 px markers and dramaImages[4] of 16 px blink
                // frames; drawing the latter 16 px left for four frames out of eight alternates
                // its two frames. Stage 0 shows only its blinking marker.
                graphics.setClip(103, 26, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 103, 26, 20);
                graphics.setClip(99, 22, 16, 16);
                graphics.drawImage(GameDataTable.dramaImages[4], 99 - (frameCounter % 8 < 4 ? 16 : 0), 22, 20);
                graphics.setClip(0, 0, 176, 208);
                break;
            case 1:
                // From stage 1 on: below animCounter 16 the previous stage's picture stays; from
                // 16 to 27 dramaImages[5] steps through 24 px frames every three counts (16..18,
                // 19..21, 22..24, then nothing); from 28 the new marker blinks while earlier ones
                // show the second 8 px marker frame.
                if (animCounter < 16) {
                    graphics.setClip(103, 26, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 103, 26, 20);
                    graphics.setClip(99, 22, 16, 16);
                    graphics.drawImage(GameDataTable.dramaImages[4], 99 - (frameCounter % 8 < 4 ? 16 : 0), 22, 20);
                    graphics.setClip(0, 0, 176, 208);
                    break;
                }
                if (animCounter < 28) {
                    graphics.setClip(95, 18, 24, 24);
                    if (animCounter < 19) {
                        graphics.drawImage(GameDataTable.dramaImages[5], 95, 18, 20);
                    } else if (animCounter < 22) {
                        graphics.drawImage(GameDataTable.dramaImages[5], 71, 18, 20);
                    } else if (animCounter < 25) {
                        graphics.drawImage(GameDataTable.dramaImages[5], 47, 18, 20);
                    }
                    graphics.setClip(0, 0, 176, 208);
                    break;
                }
                graphics.setClip(103, 26, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 95, 26, 20);
                graphics.setClip(88, 37, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 88, 37, 20);
                graphics.setClip(84, 33, 16, 16);
                graphics.drawImage(GameDataTable.dramaImages[4], 84 - (frameCounter % 8 < 4 ? 16 : 0), 33, 20);
                graphics.setClip(0, 0, 176, 208);
                break;
            case 2:
                if (animCounter < 16) {
                    graphics.setClip(103, 26, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 95, 26, 20);
                    graphics.setClip(88, 37, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 88, 37, 20);
                    graphics.setClip(84, 33, 16, 16);
                    graphics.drawImage(GameDataTable.dramaImages[4], 84 - (frameCounter % 8 < 4 ? 16 : 0), 33, 20);
                    graphics.setClip(0, 0, 176, 208);
                    break;
                }
                if (animCounter < 28) {
                    graphics.setClip(103, 26, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 95, 26, 20);
                    graphics.setClip(80, 29, 24, 24);
                    if (animCounter < 19) {
                        graphics.drawImage(GameDataTable.dramaImages[5], 80, 29, 20);
                    } else if (animCounter < 22) {
                        graphics.drawImage(GameDataTable.dramaImages[5], 56, 29, 20);
                    } else if (animCounter < 25) {
                        graphics.drawImage(GameDataTable.dramaImages[5], 32, 29, 20);
                    }
                    graphics.setClip(0, 0, 176, 208);
                    break;
                }
                graphics.setClip(103, 26, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 95, 26, 20);
                graphics.setClip(88, 37, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 80, 37, 20);
                graphics.setClip(150, 33, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 150, 33, 20);
                graphics.setClip(146, 29, 16, 16);
                graphics.drawImage(GameDataTable.dramaImages[4], 146 - (frameCounter % 8 < 4 ? 16 : 0), 29, 20);
                graphics.setClip(0, 0, 176, 208);
                break;
            case 3:
                if (animCounter < 16) {
                    graphics.setClip(103, 26, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 95, 26, 20);
                    graphics.setClip(88, 37, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 80, 37, 20);
                    graphics.setClip(150, 33, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 150, 33, 20);
                    graphics.setClip(146, 29, 16, 16);
                    graphics.drawImage(GameDataTable.dramaImages[4], 146 - (frameCounter % 8 < 4 ? 16 : 0), 29, 20);
                    graphics.setClip(0, 0, 176, 208);
                    break;
                }
                if (animCounter < 28) {
                    graphics.setClip(103, 26, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 95, 26, 20);
                    graphics.setClip(88, 37, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 80, 37, 20);
                    graphics.setClip(142, 25, 24, 24);
                    if (animCounter < 19) {
                        graphics.drawImage(GameDataTable.dramaImages[5], 142, 25, 20);
                    } else if (animCounter < 22) {
                        graphics.drawImage(GameDataTable.dramaImages[5], 118, 25, 20);
                    } else if (animCounter < 25) {
                        graphics.drawImage(GameDataTable.dramaImages[5], 94, 25, 20);
                    }
                    graphics.setClip(0, 0, 176, 208);
                    break;
                }
                graphics.setClip(103, 26, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 95, 26, 20);
                graphics.setClip(88, 37, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 80, 37, 20);
                graphics.setClip(150, 33, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 142, 33, 20);
                graphics.setClip(132, 93, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 132, 93, 20);
                graphics.setClip(128, 89, 16, 16);
                graphics.drawImage(GameDataTable.dramaImages[4], 128 - (frameCounter % 8 < 4 ? 16 : 0), 89, 20);
                graphics.setClip(0, 0, 176, 208);
                break;
            case 4:
                if (animCounter < 16) {
                    graphics.setClip(103, 26, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 95, 26, 20);
                    graphics.setClip(88, 37, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 80, 37, 20);
                    graphics.setClip(150, 33, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 142, 33, 20);
                    graphics.setClip(132, 93, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 132, 93, 20);
                    graphics.setClip(128, 89, 16, 16);
                    graphics.drawImage(GameDataTable.dramaImages[4], 128 - (frameCounter % 8 < 4 ? 16 : 0), 89, 20);
                    graphics.setClip(0, 0, 176, 208);
                    break;
                }
                if (animCounter < 28) {
                    graphics.setClip(103, 26, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 95, 26, 20);
                    graphics.setClip(88, 37, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 80, 37, 20);
                    graphics.setClip(150, 33, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 142, 33, 20);
                    graphics.setClip(124, 85, 24, 24);
                    if (animCounter < 19) {
                        graphics.drawImage(GameDataTable.dramaImages[5], 124, 85, 20);
                    } else if (animCounter < 22) {
                        graphics.drawImage(GameDataTable.dramaImages[5], 100, 85, 20);
                    } else if (animCounter < 25) {
                        graphics.drawImage(GameDataTable.dramaImages[5], 76, 85, 20);
                    }
                    graphics.setClip(0, 0, 176, 208);
                    break;
                }
                graphics.setClip(103, 26, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 95, 26, 20);
                graphics.setClip(88, 37, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 80, 37, 20);
                graphics.setClip(150, 33, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 142, 33, 20);
                graphics.setClip(132, 93, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 124, 93, 20);
                graphics.setClip(165, 114, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 165, 114, 20);
                graphics.setClip(161, 110, 16, 16);
                graphics.drawImage(GameDataTable.dramaImages[4], 161 - (frameCounter % 8 < 4 ? 16 : 0), 110, 20);
                graphics.setClip(0, 0, 176, 208);
                break;
            case 5:
                if (animCounter < 16) {
                    graphics.setClip(103, 26, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 95, 26, 20);
                    graphics.setClip(88, 37, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 80, 37, 20);
                    graphics.setClip(150, 33, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 142, 33, 20);
                    graphics.setClip(132, 93, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 124, 93, 20);
                    graphics.setClip(165, 114, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 165, 114, 20);
                    graphics.setClip(161, 110, 16, 16);
                    graphics.drawImage(GameDataTable.dramaImages[4], 161 - (frameCounter % 8 < 4 ? 16 : 0), 110, 20);
                    graphics.setClip(0, 0, 176, 208);
                    break;
                }
                if (animCounter < 28) {
                    graphics.setClip(103, 26, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 95, 26, 20);
                    graphics.setClip(88, 37, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 80, 37, 20);
                    graphics.setClip(150, 33, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 142, 33, 20);
                    graphics.setClip(132, 93, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 124, 93, 20);
                    graphics.setClip(157, 106, 24, 24);
                    if (animCounter < 19) {
                        graphics.drawImage(GameDataTable.dramaImages[5], 157, 106, 20);
                    } else if (animCounter < 22) {
                        graphics.drawImage(GameDataTable.dramaImages[5], 133, 106, 20);
                    } else if (animCounter < 25) {
                        graphics.drawImage(GameDataTable.dramaImages[5], 109, 106, 20);
                    }
                    graphics.setClip(0, 0, 176, 208);
                    break;
                }
                graphics.setClip(103, 26, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 95, 26, 20);
                graphics.setClip(88, 37, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 80, 37, 20);
                graphics.setClip(150, 33, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 142, 33, 20);
                graphics.setClip(132, 93, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 124, 93, 20);
                graphics.setClip(165, 114, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 157, 114, 20);
                graphics.setClip(33, 7, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 33, 7, 20);
                graphics.setClip(29, 3, 16, 16);
                graphics.drawImage(GameDataTable.dramaImages[4], 29 - (frameCounter % 8 < 4 ? 16 : 0), 3, 20);
                graphics.setClip(0, 0, 176, 208);
                break;
            case 6:
                if (animCounter < 16) {
                    graphics.setClip(103, 26, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 95, 26, 20);
                    graphics.setClip(88, 37, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 80, 37, 20);
                    graphics.setClip(150, 33, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 142, 33, 20);
                    graphics.setClip(132, 93, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 124, 93, 20);
                    graphics.setClip(165, 114, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 157, 114, 20);
                    graphics.setClip(33, 7, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 33, 7, 20);
                    graphics.setClip(29, 3, 16, 16);
                    graphics.drawImage(GameDataTable.dramaImages[4], 29 - (frameCounter % 8 < 4 ? 16 : 0), 3, 20);
                    graphics.setClip(0, 0, 176, 208);
                    break;
                }
                if (animCounter < 28) {
                    graphics.setClip(103, 26, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 95, 26, 20);
                    graphics.setClip(88, 37, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 80, 37, 20);
                    graphics.setClip(150, 33, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 142, 33, 20);
                    graphics.setClip(132, 93, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 124, 93, 20);
                    graphics.setClip(165, 114, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 157, 114, 20);
                    graphics.setClip(25, -1, 24, 24);
                    if (animCounter < 19) {
                        graphics.drawImage(GameDataTable.dramaImages[5], 25, -1, 20);
                    } else if (animCounter < 22) {
                        graphics.drawImage(GameDataTable.dramaImages[5], 1, -1, 20);
                    } else if (animCounter < 25) {
                        graphics.drawImage(GameDataTable.dramaImages[5], -23, -1, 20);
                    }
                    graphics.setClip(0, 0, 176, 208);
                    break;
                }
                graphics.setClip(103, 26, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 95, 26, 20);
                graphics.setClip(88, 37, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 80, 37, 20);
                graphics.setClip(150, 33, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 142, 33, 20);
                graphics.setClip(132, 93, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 124, 93, 20);
                graphics.setClip(165, 114, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 157, 114, 20);
                graphics.setClip(33, 7, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 25, 7, 20);
                graphics.setClip(50, 30, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 50, 30, 20);
                graphics.setClip(46, 26, 16, 16);
                graphics.drawImage(GameDataTable.dramaImages[4], 46 - (frameCounter % 8 < 4 ? 16 : 0), 26, 20);
                graphics.setClip(0, 0, 176, 208);
                break;
            case 7:
                if (animCounter < 16) {
                    graphics.setClip(103, 26, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 95, 26, 20);
                    graphics.setClip(88, 37, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 80, 37, 20);
                    graphics.setClip(150, 33, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 142, 33, 20);
                    graphics.setClip(132, 93, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 124, 93, 20);
                    graphics.setClip(165, 114, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 157, 114, 20);
                    graphics.setClip(33, 7, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 25, 7, 20);
                    graphics.setClip(50, 30, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 50, 30, 20);
                    graphics.setClip(46, 26, 16, 16);
                    graphics.drawImage(GameDataTable.dramaImages[4], 46 - (frameCounter % 8 < 4 ? 16 : 0), 26, 20);
                    graphics.setClip(0, 0, 176, 208);
                    break;
                }
                if (animCounter < 28) {
                    graphics.setClip(103, 26, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 95, 26, 20);
                    graphics.setClip(88, 37, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 80, 37, 20);
                    graphics.setClip(150, 33, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 142, 33, 20);
                    graphics.setClip(132, 93, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 124, 93, 20);
                    graphics.setClip(165, 114, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 157, 114, 20);
                    graphics.setClip(33, 7, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 25, 7, 20);
                    graphics.setClip(42, 22, 24, 24);
                    if (animCounter < 19) {
                        graphics.drawImage(GameDataTable.dramaImages[5], 42, 22, 20);
                    } else if (animCounter < 22) {
                        graphics.drawImage(GameDataTable.dramaImages[5], 18, 22, 20);
                    } else if (animCounter < 25) {
                        graphics.drawImage(GameDataTable.dramaImages[5], -6, 22, 20);
                    }
                    graphics.setClip(0, 0, 176, 208);
                    break;
                }
                graphics.setClip(103, 26, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 95, 26, 20);
                graphics.setClip(88, 37, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 80, 37, 20);
                graphics.setClip(150, 33, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 142, 33, 20);
                graphics.setClip(132, 93, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 124, 93, 20);
                graphics.setClip(165, 114, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 157, 114, 20);
                graphics.setClip(33, 7, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 25, 7, 20);
                graphics.setClip(50, 30, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 42, 30, 20);
                graphics.setClip(18, 78, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 18, 78, 20);
                graphics.setClip(14, 74, 16, 16);
                graphics.drawImage(GameDataTable.dramaImages[4], 14 - (frameCounter % 8 < 4 ? 16 : 0), 74, 20);
                graphics.setClip(0, 0, 176, 208);
                break;
            case 8:
                if (animCounter < 16) {
                    graphics.setClip(103, 26, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 95, 26, 20);
                    graphics.setClip(88, 37, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 80, 37, 20);
                    graphics.setClip(150, 33, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 142, 33, 20);
                    graphics.setClip(132, 93, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 124, 93, 20);
                    graphics.setClip(165, 114, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 157, 114, 20);
                    graphics.setClip(33, 7, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 25, 7, 20);
                    graphics.setClip(50, 30, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 42, 30, 20);
                    graphics.setClip(18, 78, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 18, 78, 20);
                    graphics.setClip(14, 74, 16, 16);
                    graphics.drawImage(GameDataTable.dramaImages[4], 14 - (frameCounter % 8 < 4 ? 16 : 0), 74, 20);
                    graphics.setClip(0, 0, 176, 208);
                    break;
                }
                if (animCounter < 28) {
                    graphics.setClip(103, 26, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 95, 26, 20);
                    graphics.setClip(88, 37, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 80, 37, 20);
                    graphics.setClip(150, 33, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 142, 33, 20);
                    graphics.setClip(132, 93, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 124, 93, 20);
                    graphics.setClip(165, 114, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 157, 114, 20);
                    graphics.setClip(33, 7, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 25, 7, 20);
                    graphics.setClip(50, 30, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 42, 30, 20);
                    graphics.setClip(10, 70, 24, 24);
                    if (animCounter < 19) {
                        graphics.drawImage(GameDataTable.dramaImages[5], 10, 70, 20);
                    } else if (animCounter < 22) {
                        graphics.drawImage(GameDataTable.dramaImages[5], -14, 70, 20);
                    } else if (animCounter < 25) {
                        graphics.drawImage(GameDataTable.dramaImages[5], -38, 70, 20);
                    }
                    graphics.setClip(0, 0, 176, 208);
                    break;
                }
                graphics.setClip(103, 26, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 95, 26, 20);
                graphics.setClip(88, 37, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 80, 37, 20);
                graphics.setClip(150, 33, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 142, 33, 20);
                graphics.setClip(132, 93, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 124, 93, 20);
                graphics.setClip(165, 114, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 157, 114, 20);
                graphics.setClip(33, 7, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 25, 7, 20);
                graphics.setClip(50, 30, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 42, 30, 20);
                graphics.setClip(18, 78, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 10, 78, 20);
                graphics.setClip(116, 125, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 116, 125, 20);
                graphics.setClip(112, 121, 16, 16);
                graphics.drawImage(GameDataTable.dramaImages[4], 112 - (frameCounter % 8 < 4 ? 16 : 0), 121, 20);
                graphics.setClip(0, 0, 176, 208);
                break;
            case 9:
                if (animCounter < 16) {
                    graphics.setClip(103, 26, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 95, 26, 20);
                    graphics.setClip(88, 37, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 80, 37, 20);
                    graphics.setClip(150, 33, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 142, 33, 20);
                    graphics.setClip(132, 93, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 124, 93, 20);
                    graphics.setClip(165, 114, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 157, 114, 20);
                    graphics.setClip(33, 7, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 25, 7, 20);
                    graphics.setClip(50, 30, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 42, 30, 20);
                    graphics.setClip(18, 78, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 10, 78, 20);
                    graphics.setClip(116, 125, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 116, 125, 20);
                    graphics.setClip(112, 121, 16, 16);
                    graphics.drawImage(GameDataTable.dramaImages[4], 112 - (frameCounter % 8 < 4 ? 16 : 0), 121, 20);
                    graphics.setClip(0, 0, 176, 208);
                    break;
                }
                if (animCounter < 28) {
                    graphics.setClip(103, 26, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 95, 26, 20);
                    graphics.setClip(88, 37, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 80, 37, 20);
                    graphics.setClip(150, 33, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 142, 33, 20);
                    graphics.setClip(132, 93, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 124, 93, 20);
                    graphics.setClip(165, 114, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 157, 114, 20);
                    graphics.setClip(33, 7, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 25, 7, 20);
                    graphics.setClip(50, 30, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 42, 30, 20);
                    graphics.setClip(18, 78, 8, 8);
                    graphics.drawImage(GameDataTable.dramaImages[3], 10, 78, 20);
                    graphics.setClip(108, 117, 24, 24);
                    if (animCounter < 19) {
                        graphics.drawImage(GameDataTable.dramaImages[5], 108, 117, 20);
                    } else if (animCounter < 22) {
                        graphics.drawImage(GameDataTable.dramaImages[5], 84, 117, 20);
                    } else if (animCounter < 25) {
                        graphics.drawImage(GameDataTable.dramaImages[5], 60, 117, 20);
                    }
                    graphics.setClip(0, 0, 176, 208);
                    break;
                }
                graphics.setClip(103, 26, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 95, 26, 20);
                graphics.setClip(88, 37, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 80, 37, 20);
                graphics.setClip(150, 33, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 142, 33, 20);
                graphics.setClip(132, 93, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 124, 93, 20);
                graphics.setClip(165, 114, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 157, 114, 20);
                graphics.setClip(33, 7, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 25, 7, 20);
                graphics.setClip(50, 30, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 42, 30, 20);
                graphics.setClip(18, 78, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 10, 78, 20);
                graphics.setClip(116, 125, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 108, 125, 20);
                graphics.setClip(54, 123, 8, 8);
                graphics.drawImage(GameDataTable.dramaImages[3], 54, 123, 20);
                graphics.setClip(50, 119, 16, 16);
                graphics.drawImage(GameDataTable.dramaImages[4], 50 - (frameCounter % 8 < 4 ? 16 : 0), 119, 20);
                graphics.setClip(0, 0, 176, 208);
                break;
            default:
                break;
        }
        graphics.translate(-32, -30);
        animCounter++;
    }

    /**
     * Objectives screen: up to introTimer 48 the chapter label and title, afterwards the victory
     * and defeat conditions, both placed around y 160.
     */
    private void drawObjectives(int stageIndex, Graphics graphics) {
        if (guard5 != GuardTable.values[5]) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(GameDataTable.dramaImages[6], 0, 0, 20);
        graphics.drawImage(GameDataTable.dramaImages[6], 0, 312, 20);
        graphics.setColor(39, 39, 39);
        graphics.fillRect(0, 139, 240, 1);
        graphics.fillRect(0, 182, 240, 1);
        graphics.setColor(16, 16, 16);
        graphics.fillRect(0, 140, 176, 1);
        graphics.fillRect(0, 181, 176, 1);
        graphics.setColor(21, 21, 21);
        graphics.fillRect(0, 141, 176, 1);
        graphics.fillRect(0, 180, 176, 1);
        graphics.setColor(16777215);
        if (introTimer <= 48) {
            graphics.drawString(chapterTexts[stageIndex][0], 120, 158, 33);
            graphics.drawString(chapterTexts[stageIndex][1], 120, 162, 17);
            return;
        }
        graphics.drawString("胜利条件: " + chapterTexts[stageIndex][2], 120, 158, 33);
        graphics.drawString("失败条件: " + chapterTexts[stageIndex][3], 120, 162, 17);
    }

    /**
     * Map view with a banner showing the stage's victory and defeat conditions. The map goes to
     * bufferGraphics and the banner to graphics, which paint passes as bufferGraphics, so both
     * land in the buffer.
     */
    private void drawVictoryConditions(int stageIndex, Graphics graphics) {
        if (guard1 != GuardTable.values[1]) {
            return;
        }
        clearScreen(bufferGraphics);
        map.render(bufferGraphics, frameCounter, images);
        drawMenuBar(bufferGraphics, map.terrainAt(cursorX, cursorY), Unit.terrainCost[map.terrainAt(cursorX, cursorY)][0]);
        graphics.setClip(0, 132, 176, 20);
        graphics.drawImage(GameDataTable.panelImages[1], 0, 132, 20);
        graphics.setClip(0, 152, 176, 10);
        graphics.drawImage(GameDataTable.panelImages[1], 0, 148, 20);
        graphics.setClip(0, 162, 176, 21);
        graphics.drawImage(GameDataTable.panelImages[1], 0, 158, 20);
        graphics.setClip(176, 132, 176, 20);
        graphics.drawImage(GameDataTable.panelImages[1], 176, 132, 20);
        graphics.setClip(176, 152, 176, 10);
        graphics.drawImage(GameDataTable.panelImages[1], 176, 148, 20);
        graphics.setClip(176, 162, 176, 21);
        graphics.drawImage(GameDataTable.panelImages[1], 176, 158, 20);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawString("胜利条件: " + chapterTexts[stageIndex][2], 120, 143, 17);
        graphics.drawString("失败条件: " + chapterTexts[stageIndex][3], 120, 162, 17);
    }

    /**
     * Stops each started player but keeps it, so a later playSound can reuse or close it.
     */
    private static void stopAllPlayers() {
        if (guard2 != GuardTable.values[2]) {
            return;
        }
        try {
            for (int i = 0; i < maxPlayers; i++) {
                // Errors while stopping are ignored.
                if (players[i] != null && players[i].getState() == Player.STARTED) {
                    players[i].stop();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Plays MIDI track index on an endless loop; nothing happens with music off. It stops all
     * players, closes and drops the current one, loads the track when needed, then realizes,
     * prefetches and starts it. Errors are ignored; currentPlayer is set before starting, so a
     * start failure still leaves it at index. Tracks: 0 title and player's turn, 1 enemy turn, 2
     * the closing dialogue from onBattleEnd, 3 the defeat screen.
     */
    private void playSound(int index) {
        if (guard1 != GuardTable.values[1]) {
            return;
        }
        if (!musicOn) {
            return;
        }
        stopAllPlayers();
        if (currentPlayer >= 0) {
            if (players[currentPlayer] != null) {
                players[currentPlayer].close();
            }
            players[currentPlayer] = null;
            currentPlayer = -1;
        }
        try {
            if (players[index] == null) {
                loadSound(index);
            }
            players[index].realize();
            players[index].prefetch();
            currentPlayer = index;
            if (players[index] != null) {
                players[index].setLoopCount(-1);
                players[index].start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Creates a Player for a resource stream; I/O and media errors are printed and give null.
     */
    private Player createPlayer(String path, String contentType) {
        if (guard4 != GuardTable.values[4]) {
            return null;
        }
        InputStream resourceAsStream = getClass().getResourceAsStream(path);
        try {
            return Manager.createPlayer(resourceAsStream, contentType);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MediaException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A failure leaves the slot null, and playSound's next realize throws into its catch.
     */
    private void loadSound(int index) {
        if (guard5 != GuardTable.values[5]) {
            return;
        }
        players[index] = createPlayer("/sound/" + index + ".mid", "audio/midi");
    }

    /**
     * In-game settings over the map: music row at screenHeight - 66 and animation at - 44, with
     * the highlight at screenHeight - 22 * (3 - selection), so 0 marks music and 1 animation.
     */
    private void drawSoundMenu() {
        if (guard4 != GuardTable.values[4]) {
            return;
        }
        map.render(bufferGraphics, frameCounter, images);
        drawMenuBar(bufferGraphics, map.terrainAt(cursorX, cursorY), Unit.terrainCost[map.terrainAt(cursorX, cursorY)][0]);
        for (int i = 0; i < 2; i++) {
            bufferGraphics.setClip(screenWidth - 81, screenHeight - 22 * (i + 2), 81, 13);
            bufferGraphics.drawImage(GameDataTable.panelImages[0], screenWidth - 81, screenHeight - 22 * (i + 2), 20);
            bufferGraphics.setClip(screenWidth - 81, screenHeight - 22 * (i + 2) + 10 + 3, 81, 9);
            bufferGraphics.drawImage(GameDataTable.panelImages[0], screenWidth - 81, screenHeight - 22 * (i + 2) + 2 + 3, 20);
        }
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        bufferGraphics.setColor(40, 160, 240);
        bufferGraphics.fillRect(screenWidth - 80, screenHeight - 22 * (3 - selection), 79, 20);
        bufferGraphics.setColor(16777215);
        bufferGraphics.drawString("音乐", screenWidth - 68, screenHeight - 66 + 2, 20);
        bufferGraphics.drawString("动画", screenWidth - 68, screenHeight - 44 + 2, 20);
        bufferGraphics.drawString(musicOn ? "开" : "关", screenWidth - 30, screenHeight - 66 + 2, 20);
        bufferGraphics.drawString(animOn ? "开" : "关", screenWidth - 30, screenHeight - 44 + 2, 20);
    }

    /**
     * Restores a slot saved by saveGameState over the freshly loaded stage: buildings (written
     * back into map layer 1), units with hp and itemIndex, then turn count, dialogue position and
     * flags. Any failure, including a missing record, stops silently and keeps what was restored
     * so far. Counts are signed bytes, so a count above 127 reads as negative and restores none of
     * that kind.
     */
    private void loadGameState(int slot) {
        if (guard5 != GuardTable.values[5]) {
            return;
        }
        try {
            byte[] data = readRecord("dgt", 3 + slot);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            byte buildingCount = in.readByte();
            map.buildings.removeAllElements();
            for (int i = 0; i < buildingCount; i++) {
                Building building = new Building(in.readByte(), in.readByte(), in.readByte());
                map.layers[1][building.row][building.col] = (byte) building.type;
                map.buildings.addElement(building);
            }
            byte unitCount = in.readByte();
            map.units.removeAllElements();
            for (int i = 0; i < unitCount; i++) {
                // Arguments are evaluated left to right, so the bytes map to type, mode, col and
                // row as written, with 0 in the third place.
                map.units.addElement(new Unit(in.readByte(), in.readByte(), 0, in.readByte(), in.readByte()));
                ((Unit) map.units.elementAt(i)).hp = in.readByte();
                ((Unit) map.units.elementAt(i)).itemIndex = in.readByte();
            }
            turnCount = in.readByte();
            textIndex = in.readByte();
            objective1 = in.readByte() == 1;
            objective2 = in.readByte() == 1;
            objective3 = in.readByte() == 1;
            objective4 = in.readByte() == 1;
            rewardA = in.readByte() == 1;
            rewardB = in.readByte() == 1;
            rewardC = in.readByte() == 1;
            rewardD = in.readByte() == 1;
        } catch (Exception e) {
        }
    }

    /**
     * Record 3 + slot holds: a building count, then type, col and row per building. Next comes a
     * unit count, then type, mode, col, row, hp and itemIndex per unit. It ends with turnCount,
     * textIndex and eight flag bytes (objective1..4, then rewardA..D). Each value is cut to one
     * byte by writeByte.
     */
    private void saveGameState(int slot) {
        if (guard4 != GuardTable.values[4]) {
            return;
        }
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        try {
            out.writeByte(map.buildings.size());
            for (int i = 0; i < map.buildings.size(); i++) {
                out.writeByte(((Building) map.buildings.elementAt(i)).type);
                out.writeByte(((Building) map.buildings.elementAt(i)).col);
                out.writeByte(((Building) map.buildings.elementAt(i)).row);
            }
            out.writeByte(map.units.size());
            for (int i = 0; i < map.units.size(); i++) {
                out.writeByte(((Unit) map.units.elementAt(i)).type);
                out.writeByte(((Unit) map.units.elementAt(i)).mode);
                out.writeByte(((Unit) map.units.elementAt(i)).col);
                out.writeByte(((Unit) map.units.elementAt(i)).row);
                out.writeByte(((Unit) map.units.elementAt(i)).hp);
                out.writeByte(((Unit) map.units.elementAt(i)).itemIndex);
            }
            out.writeByte(turnCount);
            out.writeByte(textIndex);
            out.writeByte(objective1 ? 1 : 0);
            out.writeByte(objective2 ? 1 : 0);
            out.writeByte(objective3 ? 1 : 0);
            out.writeByte(objective4 ? 1 : 0);
            out.writeByte(rewardA ? 1 : 0);
            out.writeByte(rewardB ? 1 : 0);
            out.writeByte(rewardC ? 1 : 0);
            out.writeByte(rewardD ? 1 : 0);
            byte[] state = byteStream.toByteArray();
            writeRecord("dgt", 3 + slot, state, 0, state.length);
            // Record 2 is read back first so the other slots' metadata survives; only this slot's
            // entry gets the current time and stage.
            byte[] recordData;
            // An error while reading record 2 ends the save after the state record is written but
            // before the metadata changes.
            if ((recordData = readRecord("dgt", 2)) != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordData));
                for (int i = 0; i < 4; i++) {
                    recordYear[i] = in.readInt();
                    recordMonth[i] = in.readInt();
                    recordDay[i] = in.readInt();
                    recordHour[i] = in.readInt();
                    recordMinute[i] = in.readInt();
                    recordStage[i] = in.readInt();
                }
            }
            ByteArrayOutputStream recordStream = new ByteArrayOutputStream();
            DataOutputStream recordOut = new DataOutputStream(recordStream);
            Calendar calendar = Calendar.getInstance();
            // MONTH is zero-based, so one is added and the stored month runs 1..12.
            recordYear[slot] = calendar.get(Calendar.YEAR);
            recordMonth[slot] = calendar.get(Calendar.MONTH) + 1;
            recordDay[slot] = calendar.get(Calendar.DAY_OF_MONTH);
            recordHour[slot] = calendar.get(Calendar.HOUR_OF_DAY);
            recordMinute[slot] = calendar.get(Calendar.MINUTE);
            recordStage[slot] = stage;
            // Written back as four slots of six ints, 96 bytes, the layout the constructor reads.
            for (int i = 0; i < 4; i++) {
                recordOut.writeInt(recordYear[i]);
                recordOut.writeInt(recordMonth[i]);
                recordOut.writeInt(recordDay[i]);
                recordOut.writeInt(recordHour[i]);
                recordOut.writeInt(recordMinute[i]);
                recordOut.writeInt(recordStage[i]);
            }
            byte[] records = recordStream.toByteArray();
            writeRecord("dgt", 2, records, 0, records.length);
        } catch (Exception e) {
        }
    }

    // Writes a record, first appending empty records until the id exists.
    private static void writeRecord(String name, int recordId, byte[] data, int offset, int length) {
        if (guard5 != GuardTable.values[5]) {
            return;
        }
        // Record n is kept under RMS id n + 1, as RMS ids start at 1. Negative ids are ignored, and
        // any store error is swallowed, so the caller never learns whether the write happened.
        recordId++;
        if (name != null && recordId > 0) {
            try {
                RecordStore store;
                // Padding: with 2 records and target id 5 (slot 1 saves to record 4), addRecord
                // creates ids 3, 4 and 5, then setRecord fills 5.
                if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() < recordId) {
                    while (store.addRecord(null, 0, 0) < recordId) {
                    }
                }
                store.setRecord(recordId, data, offset, length);
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    private static byte[] readRecord(String name, int recordId) {
        if (guard2 != GuardTable.values[2]) {
            return null;
        }
        // Record n is kept under RMS id n + 1, as RMS ids start at 1.
        recordId++;
        if (name != null && recordId > 0) {
            // The store list is checked first so that reading never creates the store. The result
            // is null when the store is missing, the id is negative, or the read throws.
            String[] stores = RecordStore.listRecordStores();
            boolean found = false;
            if (stores != null) {
                for (int i = 0; i < stores.length; i++) {
                    if (stores[i].compareTo(name) == 0) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                return null;
            }
            byte[] record = null;
            RecordStore store = null;
            try {
                record = (store = RecordStore.openRecordStore(name, false)).getRecord(recordId);
            } catch (Exception e) {
            }
            // The store is closed whether or not the record exists.
            try {
                // store is null when opening failed; the resulting exception is caught.
                store.closeRecordStore();
            } catch (Exception e) {
            }
            return record;
        }
        return null;
    }

    /**
     * Sends text as an SMS to number through a MessageConnection. An IOException, or newMessage
     * returning null, makes it call itself again with the same arguments and return that result;
     * any other Throwable gives false. It returns true only when the send went through and the
     * connection closed cleanly.
     */
    private boolean sendSms(String number, String text) {
        if (guard4 != GuardTable.values[4]) {
            return false;
        }
        MessageConnection connection = null;
        boolean sent = true;
        try {
            String address;
            if ((connection = (MessageConnection) Connector.open(address = "sms://" + number)).newMessage("text") == null) {
                return sendSms(number, text);
            }
            TextMessage message = (TextMessage) connection.newMessage("text");
            message.setAddress(address);
            message.setPayloadText(text);
            connection.send(message);
        } catch (IOException e) {
            return sendSms(number, text);
        } catch (Throwable e) {
            sent = false;
        }
        if (connection != null) {
            try {
                connection.close();
                return sent;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
}
