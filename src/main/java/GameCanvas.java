/*
 * Runs a two-army, turn-based tile strategy game on a 128 × 160 canvas. run() calls updateGame,
 * handleInput and a repaint every 62 ms, and the integer mode decides what each of those does.
 * enterMode is the main route between modes: it runs actions for the mode being left and for the
 * one being entered, and a few modes last one frame to do work such as loading a level. Maps and
 * scripts come from byte-exact level files read by loadMap, images from a packed resource file
 * streamed by loadImages, and saves and options go to record stores whose write and read orders
 * match. keyPressed and keyReleased set bits in keyState on the event thread, and handleInput acts
 * on how those bits changed since the last frame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores itself in instance, so getInstance hands other classes this one canvas.
 * keyPressed and keyReleased run on the event thread and write only keyState; everything else here
 * runs on the game thread.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // number of images loaded up front; also the offset of the first terrain tile image
    public static int baseImageCount = 16;
    /**
     * Horizontal offset added to the main menu's x in paint. Entering mode 1 sets it to menuWidth
     * and updateGame shifts it right by 2 each frame, so a 60-pixel menu slides in as 60, 15, 3,
     * 0. Mode 30 starts it at 1 and multiplies it by 4 to slide the menu back out.
     */
    public int menuSlide;
    /**
     * Tile columns drawMap walks: 128 / tileWidth + 2, which is 7 for 22-pixel tiles. The two
     * extra columns cover the part tiles at both edges when cameraX is not a multiple of
     * tileWidth; drawMap trims the count at the map's right edge.
     */
    public int visibleCols;
    /**
     * Tile rows drawMap walks, 160 / tileHeight + 2, which is 9 for 22-pixel tiles, for the same
     * reason as visibleCols.
     */
    public int visibleRows;
    /**
     * Text id drawDialog shows at the bottom right in mode 32; entering that mode sets it to 63.
     */
    public int pathSoftLabel;
    /**
     * Eight players built in load stage 4 from /0.mid to /7.mid and indexed by musicTrack. The
     * first entry into mode 33 with level images not yet loaded closes player 0 and sets its slot
     * to null.
     */
    public Player[] songPlayers;
    /**
     * Twenty unit slots created on entering mode 2. loadMap fills them in file order: the first
     * army from slot 0, the second army right after it, then side-2 units from armyUnitTotal to
     * unitCount. loadSave may swap slots so that they follow the saved id order.
     */
    public Unit[] units;
    public int unitCount;
    /**
     * Thread running run(). Clearing it, as mode 38 does, makes the loop's identity check fail at
     * its next pass.
     */
    public Thread gameThread;
    /**
     * Blink phase, 0 or 1, flipped every 100 ms by scrollCursor. drawMap uses it to push the
     * cursor corners out by one pixel and to show the selected unit's marker on even phases;
     * drawMinimap enlarges the selected unit's dot with it.
     */
    public int animFrame;
    /**
     * Rows of script in use: the level file's count plus the built-in row 0.
     */
    public int scriptCount;
    /**
     * Level script, 25 rows of three ints. Column 0 is the round a row belongs to, compared with
     * turnIndex >> 1; rows holding 0 are stepped through, and mode 40 searches for the row holding
     * -2. Column 1 picks which image and side drawBanner uses. Column 2 plus 124 is the text id
     * passed to font.setText.
     */
    public int[][] script;
    public byte tileHeight;
    /**
     * A quarter of tileHeight, the length of the cursor's vertical corner strokes: 5 for 22-pixel
     * tiles.
     */
    public int cornerHeight;
    public byte tileWidth;
    /**
     * tileWidth >> 1, used to centre strike markers on their tile.
     */
    public int halfTileWidth;
    /**
     * A quarter of tileWidth, the length of the cursor's horizontal corner strokes.
     */
    public int cornerWidth;
    /**
     * Pressed masks that, typed in order on the stats screen in campaign play, clear the active
     * army's fog and expose the opponent's mines. Each entry must equal the whole newly pressed
     * mask: 10 is what KEY_NUM9 sets when neither of its bits was already held.
     */
    public int[] cheatSequence;
    /**
     * Pressed masks that, typed in order on the stats screen in campaign play, enter mode 40, the
     * mode endTurn enters when a campaign level is won. Entry 6 is the mask KEY_NUM3 sets and 2
     * the one KEY_NUM6 sets.
     */
    public int[] keySequence;
    public int mapWidth;
    /**
     * Index picked in the difficulty menu (confirmMenu.selectedIndex), stored in each save; mode
     * 44 draws text 91 plus it.
     */
    public int difficulty;
    public Menu confirmMenu;
    /**
     * Scratch list of unit ids read from the win and loss blocks before they are turned into
     * slots; 20 entries, one per unit slot.
     */
    public byte[] unitIds;
    /**
     * Stage of the startup loader, 0 to 4, fed back into loadStep on every mode 2 frame.
     */
    public int loadStage;
    /**
     * Map pixel position of the top-left of the cursor's tile box. moveCursor clamps it so the
     * whole box stays on the map.
     */
    public int cursorPixelX;
    public int cursorPixelY;
    /**
     * Row of script being shown or waited for. loadMap starts it at 1, past the built-in row 0.
     */
    private int scriptIndex;
    /**
     * Index of the last filled row of path, or -1 when no path is built. path has seven rows, so
     * selectTile can hold at most seven cells.
     */
    public int pathLength;
    /**
     * Strike kind 0 to 2 chosen from action menu items 38 to 40 and passed to startPath when mode
     * 32 confirms.
     */
    public int selectedCommand;
    /**
     * Army, 0 or 1, whose turn it is; endTurn flips it with (activeArmy + 1) % 2.
     */
    public int activeArmy;
    /**
     * Image offset added to a stealthed unit's frame in drawMap; the cycle it follows is traced
     * there.
     */
    public int stealthFrame;
    /**
     * Index into songPlayers of the current song. Load stage 4 borrows it as the count of songs
     * built, 0 to 8, and sets it back to 0 afterwards.
     */
    public int musicTrack;
    /**
     * Time read at the start of each loop pass. updateGame and the load loops compare it with
     * nextFrameTime and nextKeyRepeat; the load loops refresh it after every image so they stop
     * once the frame's time is used up.
     */
    public static long frameTime;
    /**
     * Counter 0 to 5 advanced on each paint in cursor mode 3; the cursor image is 99 plus
     * cursorAnim / 2, so each of three images shows for two paints.
     */
    public int cursorAnim;
    /**
     * How drawMap draws the cursor: 0 not at all, 2 the target image 102, 3 the cycling images 99
     * to 101, anything else the four corner brackets. updateCursorTarget sets 2 over an enemy the
     * selected unit can hit and 3 over one it cannot or over an unreachable tile.
     */
    public byte cursorMode;
    /**
     * Passed to armies[0].reset and rivalArmy.reset in loadMap. Set when a new campaign starts or
     * a lost level is given up (mode 41, bit 0x40), and cleared once a level has been loaded.
     */
    public boolean needsReload;
    /**
     * Tile image index per [column][row]: the file's byte plus baseImageCount, so it indexes
     * images directly. The array is 20 by 22, which bounds the map size a level file may give.
     */
    public byte[][] terrain;
    /**
     * Total size of resources 1 to baseImageCount - 1, the ones load stage 0 reads; resource 0 is
     * read earlier, when mode 19 is entered.
     */
    public int preloadBytes;
    public ImageFont font;
    /**
     * Per tile, the movement points the selected unit would have left there, or -1 when
     * unreachable or unset. Command selection in handleMenuKey instead marks the neighbouring
     * cells where a command applies with the unit's actionPoints.
     */
    public byte[][] distanceMap;
    /**
     * Set by start menu item 43: the second army is rivalArmy and playerArmy follows the active
     * army's team. When false, the second army is scriptedArmy and the level script, campaign save
     * and campaign loss types are used.
     */
    public boolean multiplayer;
    /**
     * True while no level is in progress: false from the moment a level is loaded, when mode 4 is
     * left, until it is won, lost or left. The main menu, exit and continue logic read it that way.
     */
    public boolean levelOver;
    public Menu unitMenu;
    /**
     * Set through main menu item 28 (mode 27) so that leaving mode 4 loads the saved level.
     * updateGame clears it once mode 4 has been left, and start menu item 44 clears it too.
     */
    public boolean continueGame = false;
    /**
     * Unit whose command menu (mode 20) was opened by selectUnit; the chosen command acts on it.
     */
    public Unit lastUnit;
    /**
     * Text id of the level intro shown in mode 33: 113 + level - 1 in the campaign, 112 in
     * multiplayer. advanceLevel increments it together with level.
     */
    public int levelTextId;
    /**
     * 200 × 220 image, one 10-pixel cell per tile, painted by loadMap and used as the minimap
     * background; its size matches the 20 × 22 terrain array.
     */
    public Image backBuffer;
    /**
     * Images from the resource pack, indexed by resource number. Indices below baseImageCount are
     * read during startup and the rest in mode 11; images 3 and 191 are swapped in and out around
     * mode 44.
     */
    public Image[] images;
    public static GameCanvas instance;
    /**
     * Direction bits currently wanted: 1 and 2 move the cursor towards smaller and larger x, 4 and
     * 8 towards smaller and larger y, matching the bits keyPressed sets for KEY_NUM4, KEY_NUM6,
     * KEY_NUM2 and KEY_NUM8.
     */
    public short targetDirections;
    /**
     * Held-key bit mask written by keyPressed and keyReleased; the game thread reads it once per
     * frame in handleInput.
     */
    public short keyState;
    /**
     * Time at which fpsCounter is next reset, one second after the last reset.
     */
    public long nextFpsReset;
    /**
     * Mode to return to: enterMode sets it to the mode being left and pause to the mode paused;
     * mode 30 enters it when its slide ends, and resume restores it.
     */
    public int prevMode;
    /**
     * Vertical slide of the bottom-left label. showMessage sets 20 and updateGame halves it each
     * frame, 20, 10, 5, 2, 1, 0, so the label rises into place over five frames.
     */
    public int messageTimer;
    public int messageId;
    /**
     * Campaign level, 1 to 10. The level file name counts down: level 1 loads /level10 and level
     * 10 loads /level1.
     */
    public int level;
    /**
     * Map size in pixels; with 22-pixel tiles a 12-column map is 264 pixels wide.
     */
    public int mapPixelHeight;
    public int mapPixelWidth;
    /**
     * Progress counter for the bar in mode 2 and the gauge in mode 11, compared with loadTotal. It
     * starts at 1 and grows by resource sizes and by 400 per startup step.
     */
    public int loadProgress;
    /**
     * Inclusive tile box for loss type 2, read with the loss block in loadMap.
     */
    public byte lossMinX;
    public byte lossMaxX;
    /**
     * Campaign loss condition from the level file: 1 counts dead listed units, 2 counts listed
     * units inside the loss box; isLost reads it.
     */
    public byte lossType;
    public Unit[] lossUnits;
    /**
     * Threshold for loss types 1 and 2: the level is lost once at least this many listed units
     * meet the condition.
     */
    public byte lossCount;
    /**
     * Number of entries used in lossUnits.
     */
    public byte lossUnitCount;
    public byte lossMinY;
    public byte lossMaxY;
    public Menu mainMenu;
    /**
     * 128 - 10 * mapWidth: positive when the 10-pixel-per-tile minimap fits across the screen,
     * negative by the amount that must scroll.
     */
    public int minimapSpanX;
    public int minimapSpanY;
    /**
     * Screen position of the minimap's top-left, recomputed by updateMinimapOrigin.
     */
    public int minimapX;
    public int minimapY;
    /**
     * Frames run in the current one-second window.
     */
    public int fpsCounter;
    public Menu startMenu;
    /**
     * Time after which scrollCursor next flips animFrame.
     */
    public long nextBlinkTime;
    /**
     * Index of the resource the open stream is positioned at; loadImages compares it with the
     * requested one to decide how to seek.
     */
    public int resourceIndex;
    /**
     * Time after which a held key next repeats its scroll, 150 ms after the last one; setting it
     * to 0 lets a held key repeat on the next frame.
     */
    public long nextKeyRepeat;
    /**
     * Time the next frame is due, set 62 ms ahead at each frame start; the load loops use it as
     * their time budget.
     */
    public long nextFrameTime;
    /**
     * Number of entries in the resource pack's table.
     */
    public short resourceCount;
    /**
     * keyState as handleInput last saw it; newly pressed and released keys are found by comparing
     * the two.
     */
    public short lastKeyState;
    public Menu soundMenu;
    /**
     * Per resource, its byte offset from the start of the pack file and its length.
     */
    private long[][] resourceTable;
    private InputStream resourceStream;
    /**
     * Resource pack path, kept so loadImages can reopen the stream to seek backwards.
     */
    public String resourcePath;
    /**
     * Seven path rows with x and y at the front of each; the rows are allocated when mode 4 is
     * left, before the level loads.
     */
    public int[][] path;
    public Menu actionMenu;
    /**
     * The two armies, indexed 0 and 1. loadMap sets armies[1] to rivalArmy in multiplayer or to
     * scriptedArmy in the campaign.
     */
    public SideController[] armies;
    /**
     * Number of units in both armies together; slots from here to unitCount hold side-2 units,
     * which target scans and hover checks leave out.
     */
    public int armyUnitTotal;
    /**
     * Value stealthFrame had before it was last set to 9, used to alternate the following value
     * between 10 and 0.
     */
    public int savedStealthFrame;
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Vertical slide of the bottom-right label; works like messageTimer.
     */
    public int dialogTimer;
    /**
     * Text id of the bottom-right label. In mode 5 it also decides what bit 0x40 does: 54 selects
     * the next unit, 55 cycles targets, 61 ends the turn.
     */
    public int dialogId;
    public int mapHeight;
    /**
     * Position reached in keySequence or cheatSequence on the stats screen; any press that matches
     * neither resets it.
     */
    public int cheatIndex;
    /**
     * scriptIndex saved while the script is replayed from unit menu item 19, or -1. Mode 29
     * restores it when the replay ends.
     */
    private int savedScriptIndex;
    /**
     * Furthest campaign level reached, saved with the options. -1 means no progress; writeSave
     * sets 100 after a multiplayer save when it was negative, and a failed save resets it to -1.
     * The start menu treats -1 and 100 as level 1.
     */
    public int bestLevel = -1;
    /**
     * Direction bits the cursor is actually moving in. addScrollDirection adds bits and clears
     * their opposites; scrollCursor drops an axis once the cursor reaches a tile boundary after
     * the wanted directions change.
     */
    public short scrollDirection;
    /**
     * Largest camera y, mapPixelHeight - 160, so the screen never runs past the map's bottom edge.
     */
    public int maxCameraY;
    /**
     * Current cursor step in pixels per frame; scrollCursor adds one after each step and caps it
     * at its maxSpeed argument.
     */
    public int scrollSpeedX;
    public int scrollSpeedY;
    public int maxCameraX;
    /**
     * Camera position in map pixels; tiles and units are drawn at their pixel position minus it.
     */
    public int cameraX;
    /**
     * Smallest distance the cursor keeps from the camera's left edge; cameraMarginRight is the
     * largest before the camera follows. With 22-pixel tiles these are 22 and 88.
     */
    public int cameraMarginLeft;
    public int cameraMarginRight;
    public int cameraY;
    /**
     * Vertical counterparts of the side margins: 22 and 110 with 22-pixel tiles.
     */
    public int cameraMarginTop;
    public int cameraMarginBottom;
    /**
     * When false playSound changes no song, though track 3 still vibrates; toggled from the sound
     * menu and saved with the options.
     */
    public boolean musicOn;
    /**
     * Set when mode 19 is entered; mode 3 goes on to the main menu on the first frame whose time
     * is past it, or on any new key press.
     */
    public long splashEnd;
    /**
     * Current mode. updateGame, handleInput, handleMenuKey and paint each switch on it; enterMode
     * runs the actions for leaving and entering, though some code sets it directly.
     */
    public int mode;
    /**
     * Set on entering mode 38 to end run's loop.
     */
    public boolean stopRequested;
    /**
     * True when distanceMap holds no reach spread for a selected unit; selectTile then builds no
     * path.
     */
    public boolean pathDirty;
    /**
     * Pool of int[3] nodes [x, y, flag] reused by the reach spread. Flag 1 means the node is free
     * or finished and may be handed out again by findOrAddPath; 0 means it still has to spread.
     */
    public Vector pathNodes;
    /**
     * Second army for campaign levels.
     */
    public ScriptedArmy scriptedArmy;
    /**
     * Second army for multiplayer levels.
     */
    public SideController rivalArmy;
    /**
     * Sum of every resource length in the pack table.
     */
    public int totalResourceBytes;
    /**
     * Denominator for loadProgress: preloadBytes + 4800 during startup, which is 400 for each of
     * load stages 0 to 3 plus 400 for each of the eight songs; in mode 11 the bytes still to load.
     */
    public int loadTotal;
    /**
     * Turns played in this level, incremented by endTurn. Each army moves once per round, so
     * turnIndex >> 1 is the round: turnIndex 5 is round 2.
     */
    public int turnIndex;
    /**
     * Eight stats of the hovered unit copied on entering mode 34; paint shows up to four lines
     * from statsScroll.
     */
    public int[] statsBuffer;
    /**
     * First stats line shown, kept between 0 and 5 by handleInput.
     */
    public byte statsScroll;
    /**
     * Menu of commands 33 to 37 for mode 20, whose items selectUnit shows or hides by the unit's
     * abilities.
     */
    public Menu unitCommandMenu;
    /**
     * Slot of the current target found by findNextTarget, or -1.
     */
    public int targetIdx;
    /**
     * Slot of the living army unit on a visible tile under the cursor, or -1; set by
     * updateCursorTarget.
     */
    public int hoverIdx;
    /**
     * How many distinct targets findNextTarget cycles through, drawn in a box by drawMap.
     */
    public int targetCount;
    /**
     * When true, playSound vibrates for 300 ms with track 3.
     */
    public boolean vibrateOn;
    /**
     * Army whose fog and markers are drawn and whose win and loss are checked: 0 in the campaign,
     * the active army's team in multiplayer.
     */
    public int playerArmy;
    /**
     * Inclusive tile box for win types 2 and 3.
     */
    public byte winMinX;
    public byte winMaxX;
    /**
     * Win condition from the level file; isWon reads it.
     */
    public byte winType;
    public Unit[] winUnits;
    public byte winCount;
    public byte winUnitCount;
    /**
     * Text id naming the winner in mode 43: 80 when army 0 is active, 79 otherwise.
     */
    public int resultTextId;
    public byte winMinY;
    public byte winMaxY;

    /**
     * The script array's 25 rows let the level file's script count reach 24, since loadMap adds
     * row 0 itself. Path rows stay null until mode 4 is left. mode and prevMode start at 0, which
     * has no actions, until startGame enters mode 19.
     */
    public GameCanvas() {
        this.level = 1;
        this.levelTextId = 0;
        this.gameThread = null;
        this.loadProgress = 1;
        this.musicOn = true;
        this.vibrateOn = true;
        this.selectedCommand = 0;
        this.scrollDirection = 0;
        this.targetDirections = 0;
        this.scrollSpeedX = 6;
        this.scrollSpeedY = 6;
        this.pathDirty = true;
        this.nextKeyRepeat = 0L;
        this.cursorMode = 1;
        this.animFrame = 0;
        this.cursorAnim = 0;
        this.nextBlinkTime = 0L;
        this.units = null;
        this.path = new int[7][];
        this.pathLength = -1;
        this.pathNodes = new Vector(10);
        this.script = new int[25][3];
        this.statsScroll = 0;
        this.statsBuffer = new int[8];
        this.needsReload = true;
        this.keySequence = new int[]{2, 6, 10, 8};
        this.cheatSequence = new int[]{10, 5, 5};
        this.difficulty = 0;
        this.loadStage = 0;
        this.resultTextId = 0;
        this.winUnits = new Unit[20];
        this.lossUnits = new Unit[20];
        this.unitIds = new byte[20];
        this.hoverIdx = -1;
        this.targetIdx = -1;
        this.targetCount = 0;
        this.messageTimer = 0;
        this.dialogTimer = 0;
        this.musicTrack = 0;
        this.songPlayers = new Player[8];
        instance = this;
        this.prevMode = 0;
        this.mode = 0;
    }

    /**
     * Mode 19 is entered before the thread starts, so the first frame's updateGame already moves
     * on to mode 2. The catch also covers setFullScreenMode and handing the canvas to AppMidlet.
     */
    public final void startGame() {
        try {
            this.enterMode(19);
            this.gameThread = new Thread(this);
            this.gameThread.start();
            this.stopRequested = false;
            this.setFullScreenMode(true);
            AppMidlet.setCanvas(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * Polls every 10 ms and runs a frame once its due time arrives, then sets the next one 62 ms
     * later, so at most about sixteen frames run per second. Each frame updates, reads keys, then
     * paints; serviceRepaints waits for paint to finish, so painting never overlaps the next
     * update. The loop ends when gameThread no longer names this thread or stopRequested is set.
     */
    public final void run() {
        Thread currentThread = Thread.currentThread();
        this.stopRequested = false;
        while (currentThread == this.gameThread && !this.stopRequested) {
            frameTime = System.currentTimeMillis();
            // Starts a new one-second window for fpsCounter.
            if (frameTime >= this.nextFpsReset) {
                this.nextFpsReset = frameTime + 1000L;
                this.fpsCounter = 0;
            }
            if (frameTime >= this.nextFrameTime) {
                this.nextFrameTime = frameTime + 62L;
                ++this.fpsCounter;
                this.updateGame();
                this.handleInput();
                this.repaint();
                this.serviceRepaints();
            }
            try {
                Thread.sleep(10L);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Mode 15 has no update, input or paint actions, so the game stands still until resume puts
     * prevMode back.
     */
    public final void pause() {
        this.prevMode = this.mode;
        this.mode = 15;
    }

    public final void resume() {
        this.mode = this.prevMode;
    }

    public static GameCanvas getInstance() {
        return instance;
    }

    /**
     * Runs the actions for leaving the current mode, then those for entering newMode, then records
     * the old mode in prevMode. Either stage may redirect newMode: leaving mode 1 goes through the
     * slide-out mode 30, mode 27 becomes 24, mode 33 becomes 11 while level images are not loaded,
     * and leaving mode 4 in multiplayer becomes 35. The returned value is the mode actually
     * entered.
     */
    private int enterMode(int newMode) {
        // leaving the current mode
        switch (this.mode) {
            // Leaving the main menu: the requested mode is stored in mode, so the bottom of this
            // method sets prevMode to it, and mode 30 is entered in its place. Mode 30 slides the
            // menu out and then calls enterMode(prevMode), which is when the requested mode's
            // entry actions run.
            case 1: {
                this.mode = newMode;
                newMode = 30;
                break;
            }
            // Leaving the splash: its image 0 is dropped and song 0 starts.
            case 3: {
                this.images[0] = null;
                this.musicTrack = 0;
                this.playSound(this.musicTrack);
                break;
            }
            // Leaving mode 4 loads the level. updateGame leaves mode 4 on the frame after it was
            // entered, so paint has already shown banner text 74 while this runs.
            case 4: {
                this.levelOver = false;
                // Path rows are made here, three ints each.
                for (int i = 0; i < this.path.length; ++i) {
                    this.path[i] = new int[3];
                }
                // In the campaign, level n loads /level(11 - n); multiplayer loads /levelm. Tiles
                // are 22 by 22 pixels.
                this.loadLevel(this.multiplayer ? "/levelm" : "/level" + (11 - this.level), (byte) 22, (byte) 22);
                this.needsReload = false;
                this.visibleCols = 128 / this.tileWidth + 2;
                this.visibleRows = 160 / this.tileHeight + 2;
                // The level starts on army 0's first turn; loadSave may overwrite these values.
                this.activeArmy = 0;
                this.playerArmy = 0;
                this.turnIndex = 0;
                // Continuing restores the save only while levelOver is still false. A new game
                // starts the first army's turn and writes a save at once, so it can be continued
                // from its first turn.
                if (this.continueGame) {
                    if (!this.levelOver) {
                        this.loadSave(this.multiplayer ? "MultiPlLevel" : "CompanyLevel");
                    }
                    // When the saved game stands at turnIndex 0, scriptIndex moves past rows whose
                    // round is 0.
                    if (!this.multiplayer && this.turnIndex == 0) {
                        while (this.script[this.scriptIndex][0] == 0 || this.script[this.scriptIndex][0] == 0) {
                            ++this.scriptIndex;
                        }
                    }
                    // The active army's first unit is focused.
                    this.armies[this.activeArmy].focusUnit(this.armies[this.activeArmy].firstIndex);
                } else {
                    this.armies[this.activeArmy].beginTurn();
                    this.saveProgress();
                }
                // Campaign: the current script row's text is laid out and the mode updateGame
                // asked for (29 or 5) is entered. Multiplayer goes to mode 35 whichever mode was
                // asked for.
                if (!this.multiplayer) {
                    this.font.setText(this.script[this.scriptIndex][2] + 124, 108, 50);
                    this.font.setScroll(0);
                    break;
                }
                newMode = 35;
                break;
            }
            // Leaving the sound menu refreshes the main menu before it is shown again.
            case 21: {
                this.mainMenu.refresh();
                break;
            }
            // Mode 26 lasts a single frame, since updateGame moves it on to 5, so leaving it is
            // where the save happens, after paint has shown banner text 73.
            case 26: {
                this.saveProgress();
                break;
            }
            // Leaving the script view shows label 58 and works out the cursor's target state again
            // for the map.
            case 29: {
                this.showMessage(58);
                this.updateCursorTarget();
                break;
            }
            // Drops the font's cached level intro text; any failure is ignored.
            case 33: {
                try {
                    this.font.clearCache(this.levelTextId, 1);
                } catch (Exception ignored) {
                }
                break;
            }
            // Leaving the win or lose screen stops the song it started.
            case 39:
            case 40: {
                this.stopSound(this.musicTrack);
                break;
            }
            // Images 3 and 191 take turns in memory: entering mode 44 frees 3 and loads 191,
            // leaving it frees 191 and loads 3 back. gc runs before each load to make room.
            case 44: {
                try {
                    this.images[191] = null;
                    Runtime.getRuntime().gc();
                    this.loadImages(3, 1);
                } catch (Exception ignored) {
                }
                break;
            }
            default: {
                break;
            }
        }
        // entering the new mode
        switch (newMode) {
            case 1: {
                this.menuSlide = this.mainMenu.menuWidth;
                // Item 26, which re-enters mode 5, is passed false only while a level is in
                // progress (levelOver false).
                if (!this.levelOver) {
                    this.mainMenu.setHidden(26, false);
                } else {
                    this.mainMenu.setHidden(26, true);
                }
                if (this.levelOver && this.bestLevel >= 0) {
                    this.mainMenu.setHidden(28, false);
                } else {
                    this.mainMenu.setHidden(28, true);
                }
                this.layoutMenu(this.mainMenu);
                this.mainMenu.refresh();
                break;
            }
            // Allocates per-game storage before the loader runs. The 20 × 22 arrays match
            // backBuffer's 200 × 220 pixels at 10 per tile.
            case 2: {
                this.loadStage = 0;
                this.backBuffer = Image.createImage(200, 220);
                this.terrain = new byte[20][22];
                this.distanceMap = new byte[20][22];
                this.units = new Unit[20];
                for (int i = 0; i < 20; ++i) {
                    this.units[i] = new Unit();
                }
                this.armies = new SideController[2];
                for (int i = 0; i < 2; ++i) {
                    this.armies[0] = new SideController();
                }
                this.rivalArmy = new SideController();
                this.scriptedArmy = new ScriptedArmy();
                break;
            }
            // Label 53 draws nothing in drawMessage, so only the player's own turn shows label 58.
            case 5: {
                this.visibleCols = 128 / this.tileWidth + 2;
                this.visibleRows = 160 / this.tileHeight + 2;
                if (this.activeArmy == this.playerArmy) {
                    this.showMessage(58);
                } else {
                    this.showMessage(53);
                }
                this.updateCursorTarget();
                break;
            }
            // Modes 6 and 7 show the long texts 95 and 96 from their top; up and down scroll them
            // and 0x10 or 0x40 returns to the main menu.
            case 6: {
                this.font.setText(95, 112, 44);
                this.font.setScroll(0);
                this.showDialog(64);
                break;
            }
            case 7: {
                this.font.setText(96, 112, 44);
                this.font.setScroll(0);
                this.showDialog(64);
                break;
            }
            // Reads the pack table and image 0 for the splash, then sums the sizes load stage 0
            // will read so the progress bar can be scaled.
            case 19: {
                try {
                    this.openResources("/resources.pak");
                    this.images = new Image[this.resourceCount];
                    this.loadImages(0, 1);
                } catch (Exception ignored) {
                }
                this.preloadBytes = 0;
                for (int i = 1; i < baseImageCount; ++i) {
                    this.preloadBytes += this.resourceTable[i][1];
                }
                this.loadTotal = this.preloadBytes + 4800;
                this.splashEnd = System.currentTimeMillis();
                break;
            }
            // Every unit menu item is first disabled, and items are offered only on the player's
            // own turn. Item 20 needs a hovered or selected unit, and items 19 and 21 exist only
            // in the campaign.
            case 22: {
                for (int i = 0; i < this.unitMenu.itemCount; ++i) {
                    this.unitMenu.disabled[i] = true;
                }
                if (this.playerArmy != this.activeArmy) {
                    break;
                }
                if (this.hoverIdx < 0 && this.armies[this.playerArmy].selectedIndex >= 0) {
                    this.hoverIdx = this.armies[this.playerArmy].selectedIndex;
                }
                this.unitMenu.setHidden(16, false);
                this.unitMenu.setHidden(17, false);
                if (!this.multiplayer) {
                    this.unitMenu.setHidden(19, false);
                }
                this.unitMenu.setHidden(23, false);
                this.unitMenu.setHidden(15, false);
                if (!this.multiplayer) {
                    this.unitMenu.setHidden(21, false);
                }
                this.unitMenu.setHidden(24, false);
                if (this.hoverIdx >= 0) {
                    this.unitMenu.setHidden(20, false);
                }
                this.unitMenu.setHidden(25, false);
                this.unitMenu.setHidden(22, false);
                // The action submenu (item 18) is offered only when no strike is under way
                // (attackType < 0), the cooldown has run out and at least one of the army's three
                // active flags is set; items 38 to 40 each follow one flag.
                if (this.armies[this.activeArmy].attackType < 0 && this.armies[this.activeArmy].cooldown <= 0
                        && (this.armies[this.activeArmy].active[0] || this.armies[this.activeArmy].active[1] || this.armies[this.activeArmy].active[2])) {
                    this.unitMenu.setHidden(18, false);
                    this.actionMenu.setHidden(38, !this.armies[this.activeArmy].active[0]);
                    this.actionMenu.setHidden(39, !this.armies[this.activeArmy].active[1]);
                    this.actionMenu.setHidden(40, !this.armies[this.activeArmy].active[2]);
                    this.layoutMenu(this.actionMenu);
                    this.actionMenu.refresh();
                }
                this.unitMenu.refresh();
                this.layoutMenu(this.unitMenu);
                this.showMessage(64);
                break;
            }
            // Mode 25 comes before the difficulty menu when campaign progress exists; there 0x40
            // goes back to the main menu and 0x20 opens mode 36.
            case 25: {
                this.showMessage(59);
                this.showDialog(60);
                this.font.setText(98, 85, 0);
                break;
            }
            // Main menu item 28 lands here: leaving mode 4 will load the save, and the start menu
            // (24) is shown.
            case 27: {
                this.continueGame = true;
                newMode = 24;
                break;
            }
            // Example: a 12-column map gives 128 - 120 = 8, so the minimap is centred; a 20-column
            // map gives -72, so it scrolls with the camera.
            case 28: {
                this.minimapSpanX = 128 - 10 * this.mapWidth;
                this.minimapSpanY = 160 - 10 * this.mapHeight;
                this.updateMinimapOrigin();
                this.showMessage(64);
                break;
            }
            case 29: {
                this.showMessage(56);
                this.showDialog(57);
                break;
            }
            case 30: {
                this.menuSlide = 1;
                break;
            }
            // Falls through into case 31 to set that mode's label and dialog as well.
            case 42: {
                this.font.setText(75, 106, 0);
            }
            case 31: {
                this.showMessage(59);
                this.showDialog(60);
                break;
            }
            // Mode 32 picks a strike cell on the minimap; pathSoftLabel is the text drawDialog
            // shows for it.
            case 32: {
                this.minimapSpanX = 128 - 10 * this.mapWidth;
                this.minimapSpanY = 160 - 10 * this.mapHeight;
                this.updateMinimapOrigin();
                this.showMessage(62);
                this.showDialog(63);
                this.pathSoftLabel = 63;
                break;
            }
            // The first terrain image shows whether the level images are loaded. If not, the intro
            // text is laid out, mode 11 takes over to load the rest, and song 0 is released first
            // to free memory. Once they are loaded the text is laid out again and mode 33 waits
            // for a key.
            case 33: {
                if (this.images[baseImageCount] == null) {
                    this.font.setText(this.levelTextId, 108, 74);
                    this.font.setScroll(0);
                    newMode = 11;
                    // Mode 11's gauge measures only the bytes not yet loaded.
                    this.loadTotal = this.totalResourceBytes - this.preloadBytes;
                    this.loadProgress = 1;
                    this.stopSound(0);
                    this.musicTrack = 1;
                    this.songPlayers[0].close();
                    this.songPlayers[0] = null;
                    Runtime.getRuntime().gc();
                    break;
                }
                this.font.setText(this.levelTextId, 108, 124);
                this.font.setScroll(0);
                break;
            }
            // Copies the hovered unit's stats for mode 34 and restarts the key sequences; hoverIdx
            // must be a valid slot here.
            case 34: {
                final Unit unit = this.units[this.hoverIdx];
                this.statsScroll = 0;
                this.cheatIndex = 0;
                this.statsBuffer[0] = unit.movePoints;
                this.statsBuffer[1] = unit.viewRange;
                this.statsBuffer[2] = unit.ammo;
                this.statsBuffer[3] = unit.range;
                this.statsBuffer[4] = unit.weapons[0];
                this.statsBuffer[5] = unit.weapons[1];
                this.statsBuffer[6] = unit.weapons[2];
                this.statsBuffer[7] = unit.mobility;
                this.font.setText(99 + unit.kind, 108, 40);
                this.font.setScroll(0);
                this.showMessage(64);
                break;
            }
            // Announces whose turn it is by the active army's team.
            case 35: {
                if (this.armies[this.activeArmy].team == 0) {
                    this.font.setText(77, 98, 1);
                } else {
                    this.font.setText(78, 98, 1);
                }
                break;
            }
            case 37: {
                this.showMessage(64);
                break;
            }
            // Saves the level if one is in progress (levelOver false), otherwise only the
            // options. It then stops the loop and destroys the MIDlet. Clearing gameThread also
            // ends run() at its next check.
            case 38: {
                if (!this.levelOver) {
                    this.saveProgress();
                } else {
                    this.saveOptions();
                }
                this.stopRequested = true;
                this.stopSound(this.musicTrack);
                AppMidlet.getMidlet().destroyApp(true);
                AppMidlet.getMidlet().notifyDestroyed();
                this.gameThread = null;
                break;
            }
            case 39: {
                this.font.setText(76, 106, 0);
                this.showMessage(59);
                this.showDialog(60);
                break;
            }
            // scriptIndex moves to the first row whose column 0 is -2 and that row's text is
            // shown; handleInput then steps through the rows after it until scriptCount and
            // advances the level. The level script must hold such a row.
            case 40: {
                this.playSound(1);
                while (this.script[this.scriptIndex][0] != -2) {
                    ++this.scriptIndex;
                }
                this.font.setText(this.script[this.scriptIndex][2] + 124, 108, 50);
                this.font.setScroll(0);
                this.showMessage(56);
                this.showDialog(57);
                break;
            }
            // The lose text is row 0, which loadMap builds with text id 123; scriptIndex 0 also
            // makes drawBanner use that row's column 1.
            case 41: {
                this.playSound(2);
                this.scriptIndex = 0;
                this.font.setText(123, 108, 50);
                this.font.setScroll(0);
                this.showDialog(15);
                break;
            }
            // The result text names the army left active: the winner.
            case 43: {
                if (this.activeArmy == 0) {
                    this.resultTextId = 80;
                } else {
                    this.resultTextId = 79;
                }
                this.levelOver = true;
                this.showDialog(57);
                try {
                    this.font.setText(this.resultTextId, 84, 0);
                    this.font.setScroll(0);
                } catch (Exception ignored) {
                }
                break;
            }
            case 44: {
                try {
                    this.images[3] = null;
                    Runtime.getRuntime().gc();
                    this.loadImages(191, 1);
                } catch (Exception ignored) {
                }
                break;
            }
            default: {
                break;
            }
        }
        // prevMode records the mode current when this call started, or the requested mode when
        // leaving mode 1 rewrote mode.
        this.prevMode = this.mode;
        this.mode = newMode;
        return newMode;
    }

    /**
     * The derived sizes are set after loadMap because they need the map size it reads. With
     * 22-pixel tiles: halfTileWidth 11, corners 5, margins 22 and 88 across and 22 and 110 down,
     * and the cursor starts at pixel (110, 110), tile (5, 5). maxCameraX for a 12-column map is
     * 264 - 128 = 136.
     */
    private void loadLevel(final String name, final byte width, final byte height) {
        this.tileWidth = width;
        this.tileHeight = height;
        this.loadMap(name);
        this.halfTileWidth = width >> 1;
        this.cornerWidth = width / 4;
        this.cornerHeight = height / 4;
        this.mapPixelWidth = this.mapWidth * width;
        this.mapPixelHeight = this.mapHeight * height;
        this.maxCameraX = this.mapPixelWidth - 128;
        this.maxCameraY = this.mapPixelHeight - 160;
        this.cameraMarginLeft = this.cameraMarginTop = width;
        this.cameraMarginRight = 4 * width;
        this.cameraMarginBottom = 5 * width;
        this.cursorPixelX = 5 * width;
        this.cursorPixelY = 5 * height;
    }

    /**
     * Stops the current song and starts track, only while music is on; with music off musicTrack
     * keeps its old value. Track 3 also vibrates for 300 ms when vibration is on, even with music
     * off. Failures are printed and ignored.
     */
    public final void playSound(final int track) {
        try {
            if (this.musicOn) {
                this.songPlayers[this.musicTrack].stop();
                this.musicTrack = track;
                this.songPlayers[this.musicTrack].start();
            }
            if (this.vibrateOn && track == 3) {
                Display.getDisplay(AppMidlet.getMidlet()).vibrate(300);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restores a level from the first record of storeName in exactly the order writeSave writes
     * it; any read failure stops the restore where it is, and the store is closed either way. It
     * must run after loadMap, since units are matched by id and the armies must already exist.
     */
    private void loadSave(final String storeName) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            final RecordEnumeration records = store.enumerateRecords(null, null, false);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(records.nextRecord());
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            // Header: turnIndex, scriptIndex, activeArmy, difficulty.
            this.turnIndex = dataInputStream.readInt();
            this.scriptIndex = dataInputStream.readInt();
            this.activeArmy = dataInputStream.readInt();
            this.difficulty = dataInputStream.readInt();
            // In multiplayer the player follows the army whose turn was saved.
            if (this.multiplayer) {
                this.playerArmy = this.activeArmy;
            } else {
                this.playerArmy = 0;
            }
            int col;
            // Changed tiles as (column, row, tile byte) up to the -666 marker.
            while ((col = dataInputStream.readInt()) != -666) {
                final int row = dataInputStream.readInt();
                this.terrain[col][row] = dataInputStream.readByte();
            }
            // Units were saved in slot order. When slot i does not hold the saved id, the unit
            // with that id is swapped into slot i: if the first saved id is 5, slot 0 holds id 3
            // and id 5 sits in slot 2, slots 0 and 2 trade places. Pixel positions are rebuilt
            // from the tile.
            for (int i = 0; i < this.unitCount; ++i) {
                int index;
                if ((index = this.unitIndexById(dataInputStream.readInt())) != i) {
                    final Unit unit = this.units[i];
                    this.units[i] = this.units[index];
                    this.units[index] = unit;
                    index = i;
                }
                this.units[index].tileX = dataInputStream.readInt();
                this.units[index].tileY = dataInputStream.readInt();
                this.units[index].pixelX = this.pixelXOf(this.units[index].tileX);
                this.units[index].pixelY = this.pixelYOf(this.units[index].tileY);
                this.units[index].kind = dataInputStream.readInt();
                this.units[index].setKind(this.units[index].kind);
                this.units[index].frame = dataInputStream.readInt();
                this.units[index].xp = dataInputStream.readInt();
                this.units[index].health = dataInputStream.readInt();
                this.units[index].movesLeft = dataInputStream.readInt();
                this.units[index].dead = dataInputStream.readBoolean();
                this.units[index].side = dataInputStream.readByte();
                // canAct is stored negated.
                this.units[index].canAct = !dataInputStream.readBoolean();
            }
            this.armyUnitTotal = 0;
            // Per army: slots, selection, fog, all 15 mine slots, then the strike and state
            // fields.
            for (int j = 0; j < 2; ++j) {
                this.armies[j].firstIndex = dataInputStream.readInt();
                this.armies[j].unitCount = dataInputStream.readInt();
                this.armyUnitTotal += this.armies[j].unitCount;
                this.armies[j].selectedIndex = dataInputStream.readInt();
                this.armies[j].finished = dataInputStream.readBoolean();
                for (int k = 0; k < this.mapWidth; ++k) {
                    for (int l = 0; l < this.mapHeight; ++l) {
                        this.armies[j].unvisited[k][l] = dataInputStream.readBoolean();
                    }
                }
                // All fifteen mine slots are stored, whether used or not.
                for (int slot = 0; slot < 15; ++slot) {
                    this.armies[j].mineCells[slot][0] = dataInputStream.readInt();
                    this.armies[j].mineCells[slot][1] = dataInputStream.readInt();
                    this.armies[j].slotFree[slot] = dataInputStream.readBoolean();
                    this.armies[j].exposed[slot] = dataInputStream.readBoolean();
                }
                this.armies[j].shotCount = dataInputStream.readInt();
                this.armies[j].attackType = dataInputStream.readInt();
                this.armies[j].column = dataInputStream.readInt();
                this.armies[j].currentRow = dataInputStream.readInt();
                this.armies[j].posX = dataInputStream.readInt();
                this.armies[j].posY = dataInputStream.readInt();
                this.armies[j].startX = dataInputStream.readInt();
                this.armies[j].targetRow = dataInputStream.readInt();
                this.armies[j].direction = dataInputStream.readInt();
                this.armies[j].cooldown = dataInputStream.readInt();
                this.armies[j].state = dataInputStream.readInt();
                this.armies[j].nextState = dataInputStream.readInt();
            }
            // Campaign saves add army 0's per-type xp and levels and the scripted army's per-slot
            // action data.
            if (!this.multiplayer) {
                for (int type = 0; type < this.armies[0].xp.length; ++type) {
                    this.armies[0].xp[type] = dataInputStream.readInt();
                    this.armies[0].levels[type] = dataInputStream.readByte();
                }
                final ScriptedArmy scripted = (ScriptedArmy) this.armies[1];
                for (int slot = 0; slot < scripted.unitCount; ++slot) {
                    scripted.actionTypes[slot] = dataInputStream.readInt();
                    scripted.actionA[slot] = dataInputStream.readInt();
                    scripted.actionTargets[slot][0] = dataInputStream.readInt();
                    scripted.actionTargets[slot][1] = dataInputStream.readInt();
                    scripted.actionB[slot] = dataInputStream.readInt();
                }
            }
            // The cursor comes last; reach data is rebuilt for army 0's selected unit and the
            // camera is moved to follow the cursor.
            this.cursorPixelX = dataInputStream.readInt();
            this.cursorPixelY = dataInputStream.readInt();
            this.clearPathing();
            if (this.armies[0].selectedIndex >= 0) {
                this.selectUnit(this.units[this.armies[0].selectedIndex], true);
            }
            this.moveCursor(this.cursorPixelX, this.cursorPixelY);
        } catch (Exception ignored) {
        }
        this.closeStore(store);
    }

    /**
     * Builds a MIDI player for a resource, realized and prefetched so start() can play at once;
     * setLoopCount(1) plays it once per start. Returns null if any step fails, leaving that
     * songPlayers slot empty.
     */
    private Player createSong(final String name) {
        Player player = null;
        try {
            final InputStream stream = this.getClass().getResourceAsStream(name);
            player = Manager.createPlayer(stream, "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(1);
            stream.close();
        } catch (Exception ignored) {
        }
        return player;
    }

    /**
     * Pack header: a short count, then count pairs of longs, each an offset from the file start
     * and a length. Any earlier stream is closed first, and the new one is left just past the
     * header.
     */
    private void openResources(final String name) throws Exception {
        if (this.resourceStream != null) {
            this.closeResources();
        }
        this.resourcePath = name;
        this.resourceStream = this.getClass().getResourceAsStream(name);
        final DataInputStream dataInputStream = new DataInputStream(this.resourceStream);
        this.resourceCount = dataInputStream.readShort();
        this.totalResourceBytes = 0;
        this.resourceTable = new long[this.resourceCount][2];
        for (int i = 0; i < this.resourceCount; ++i) {
            this.resourceTable[i][0] = dataInputStream.readLong();
            this.resourceTable[i][1] = dataInputStream.readLong();
            this.totalResourceBytes += this.resourceTable[i][1];
        }
    }

    /**
     * Resets the pack state so that a following openResources starts from index 0.
     */
    private void closeResources() throws Exception {
        this.resourceStream.close();
        this.resourceStream = null;
        this.resourceTable = null;
        this.resourceCount = 0;
        this.resourceIndex = 0;
    }

    /**
     * Reads count consecutive resources starting at first into images, seeking first. Going
     * backwards reopens the pack and skips from the file start; going forwards skips only the gap,
     * which assumes the stream sits at the offset of resourceIndex with resources lying back to
     * back. skip may skip fewer bytes than asked, so each skip loops. count is trimmed to the end
     * of the table, and the new resourceIndex is returned.
     */
    private int loadImages(final int first, int count) throws Exception {
        if (this.resourceIndex != first) {
            if (this.resourceIndex > first) {
                if (this.resourceStream != null) {
                    this.resourceStream.close();
                }
                this.resourceStream = this.getClass().getResourceAsStream(this.resourcePath);
                for (long remaining = this.resourceTable[first][0]; remaining > 0; remaining -= this.resourceStream.skip(remaining)) {
                }
            } else {
                for (long remaining = this.resourceTable[first][0] - this.resourceTable[this.resourceIndex][0]; remaining > 0; remaining -= this.resourceStream.skip(remaining)) {
                }
            }
        }
        // One buffer is reused and grown only when a later resource is larger.
        byte[] buffer = new byte[(int) this.resourceTable[first][1]];
        if (first + count > this.resourceCount) {
            count = this.resourceCount - first;
        }
        this.resourceIndex = first + count;
        final DataInputStream in = new DataInputStream(this.resourceStream);
        for (int k = first; k < this.resourceIndex; ++k) {
            if (buffer.length < (int) this.resourceTable[k][1]) {
                buffer = new byte[(int) this.resourceTable[k][1]];
            }
            in.readFully(buffer, 0, (int) this.resourceTable[k][1]);
            this.images[k] = Image.createImage(buffer, 0, (int) this.resourceTable[k][1]);
        }
        return this.resourceIndex;
    }

    /**
     * Level file layout, all single bytes, in this order: width, height, width × height tile ids
     * row by row, unit counts, unit records, mine cells, active flags, optional strike cell,
     * win block, loss block, script. Every read has to match the file exactly, because one
     * missing byte shifts everything after it. Any failure stops the load silently.
     */
    private void loadMap(final String name) {
        try {
            final InputStream stream = this.getClass().getResourceAsStream(name);
            final DataInputStream dataInputStream = new DataInputStream(stream);
            this.mapWidth = dataInputStream.readByte();
            this.mapHeight = dataInputStream.readByte();
            // The minimap background is drawn while the tiles are read, one 10-pixel image per
            // tile chosen by its terrain class.
            final Graphics graphics = this.backBuffer.getGraphics();
            graphics.setColor(6973010);
            graphics.fillRect(0, 0, 200, 220);
            for (int i = 0; i < this.mapHeight; ++i) {
                for (int j = 0; j < this.mapWidth; ++j) {
                    // File byte plus baseImageCount: byte 3 becomes 19, which classifyTerrain puts
                    // in class 4 and the minimap draws with image 77.
                    this.terrain[j][i] = (byte) (dataInputStream.readByte() + baseImageCount);
                    this.distanceMap[j][i] = -1;
                    int image;
                    switch (this.classifyTerrain(j, i)) {
                        case 0: {
                            image = 79;
                            break;
                        }
                        case 1: {
                            image = 85;
                            break;
                        }
                        case 2: {
                            image = 78;
                            break;
                        }
                        case 3: {
                            image = 86;
                            break;
                        }
                        case 4: {
                            image = 77;
                            break;
                        }
                        case 5: {
                            image = 87;
                            break;
                        }
                        case 7: {
                            image = 80;
                            break;
                        }
                        default: {
                            image = 79;
                            break;
                        }
                    }
                    graphics.drawImage(this.images[image], j * 10, i * 10, 0);
                }
            }
            // Unit header: total units, first army size, second army size, then one byte that is
            // read and dropped.
            this.unitCount = dataInputStream.readByte();
            final byte firstArmySize = dataInputStream.readByte();
            final byte secondArmySize = dataInputStream.readByte();
            dataInputStream.readByte();
            // Army 0 takes slots 0 to firstArmySize - 1; army 1 starts right after it.
            this.armies[0].reset(0, firstArmySize, (short) 0, this.needsReload);
            if (this.multiplayer) {
                this.rivalArmy.reset(firstArmySize, secondArmySize, (short) 1, this.needsReload);
                this.armies[1] = this.rivalArmy;
            } else {
                this.scriptedArmy.place(firstArmySize, secondArmySize, (short) 1);
                this.armies[1] = this.scriptedArmy;
            }
            int index;
            // First army records are five bytes: id, column, row, kind, rank. floodFill is called
            // with each unit's tile and viewRange.
            for (index = 0; index < firstArmySize; ++index) {
                final byte id = dataInputStream.readByte();
                final byte col = dataInputStream.readByte();
                final byte row = dataInputStream.readByte();
                final byte kind = dataInputStream.readByte();
                final byte rank = dataInputStream.readByte();
                this.units[index].place(col, row, id, kind, (byte) 0, rank);
                this.armies[0].floodFill(this.units[index].tileX, this.units[index].tileY, this.units[index].viewRange);
            }
            ScriptedArmy scripted = null;
            if (!this.multiplayer) {
                scripted = (ScriptedArmy) this.armies[1];
            }
            // Second army records add an action byte and, by action, extra bytes: 5 adds A and C,
            // 6 adds B and C, and 3 to 6 end with a target cell. An action 6 record is therefore
            // ten bytes: id, column, row, kind, rank, 6, B, C, target column, target row.
            for (; index < firstArmySize + secondArmySize; ++index) {
                final byte id = dataInputStream.readByte();
                final byte col = dataInputStream.readByte();
                final byte row = dataInputStream.readByte();
                final byte kind = dataInputStream.readByte();
                final byte rank = dataInputStream.readByte();
                this.units[index].place(col, row, id, kind, (byte) 1, rank);
                // slot is the unit's position within army 1.
                final int slot = index - this.armies[1].firstIndex;
                if (!this.multiplayer) {
                    scripted.slotUnits[slot] = this.units[index];
                }
                final byte action = dataInputStream.readByte();
                if (!this.multiplayer) {
                    scripted.actionTypes[slot] = action;
                }
                // actions 3 to 6 end with a target cell
                boolean hasTarget = true;
                switch (action) {
                    case 3:
                    case 4: {
                        break;
                    }
                    case 5: {
                        final byte valueA = dataInputStream.readByte();
                        final byte valueC = dataInputStream.readByte();
                        scripted.actionA[slot] = valueA;
                        scripted.actionC[slot] = valueC;
                        break;
                    }
                    case 6: {
                        final byte valueB = dataInputStream.readByte();
                        scripted.actionB[slot] = valueB;
                        final byte valueC = dataInputStream.readByte();
                        scripted.actionC[slot] = valueC;
                        break;
                    }
                    default: {
                        hasTarget = false;
                        break;
                    }
                }
                if (hasTarget) {
                    final byte targetCol = dataInputStream.readByte();
                    final byte targetRow = dataInputStream.readByte();
                    scripted.actionTargets[slot][0] = targetCol;
                    scripted.actionTargets[slot][1] = targetRow;
                }
                this.armies[1].floodFill(this.units[index].tileX, this.units[index].tileY, this.units[index].viewRange);
            }
            // Every record after the two armies is a side-2 unit.
            this.armyUnitTotal = index;
            if (!this.multiplayer) {
                scripted.initSlots();
            }
            for (; index < this.unitCount; ++index) {
                final byte id = dataInputStream.readByte();
                final byte col = dataInputStream.readByte();
                final byte row = dataInputStream.readByte();
                final byte kind = dataInputStream.readByte();
                final byte rank = dataInputStream.readByte();
                this.units[index].place(col, row, id, kind, (byte) 2, rank);
            }
            // Up to 15 mine cells for army 1, the size of its arrays; each slot starts taken.
            final byte mineCount = dataInputStream.readByte();
            for (int k = 0; k < mineCount; ++k) {
                this.armies[1].mineCells[k][0] = dataInputStream.readByte();
                this.armies[1].mineCells[k][1] = dataInputStream.readByte();
                this.armies[1].slotFree[k] = false;
            }
            // Three active flags per army, first army then second; any non-zero byte sets a flag.
            for (int flag = 0; flag < 3; ++flag) {
                if (dataInputStream.readByte() != 0) {
                    this.armies[0].active[flag] = true;
                } else {
                    this.armies[0].active[flag] = false;
                }
            }
            for (int flag = 0; flag < 3; ++flag) {
                if (dataInputStream.readByte() != 0) {
                    this.armies[1].active[flag] = true;
                } else {
                    this.armies[1].active[flag] = false;
                }
            }
            // The strike cell is in the file only for a campaign level whose second army has
            // flag 1 or 2 set.
            if (!this.multiplayer && (this.armies[1].active[1] || this.armies[1].active[2])) {
                scripted.strikeX = dataInputStream.readByte();
                scripted.strikeY = dataInputStream.readByte();
            }
            // Win block: type, then for 1 a count, a unit count and ids; for 2 the same followed
            // by the box, because case 2 falls into case 3; for 3 only the box as minX, minY,
            // maxX, maxY.
            this.winType = dataInputStream.readByte();
            this.winUnitCount = 0;
            this.winCount = 0;
            switch (this.winType) {
                case 1: {
                    this.winCount = dataInputStream.readByte();
                    this.winUnitCount = dataInputStream.readByte();
                    for (int i = 0; i < this.winUnitCount; ++i) {
                        this.unitIds[i] = dataInputStream.readByte();
                    }
                    break;
                }
                case 2: {
                    this.winCount = dataInputStream.readByte();
                    this.winUnitCount = dataInputStream.readByte();
                    for (int i = 0; i < this.winUnitCount; ++i) {
                        this.unitIds[i] = dataInputStream.readByte();
                    }
                }
                case 3: {
                    this.winMinX = dataInputStream.readByte();
                    this.winMinY = dataInputStream.readByte();
                    this.winMaxX = dataInputStream.readByte();
                    this.winMaxY = dataInputStream.readByte();
                    break;
                }
                default: {
                    break;
                }
            }
            // Ids become unit slots once the block is read. Every listed id must exist, since
            // unitIndexById returns -1 otherwise. unitIds is scratch space shared with the
            // loss block below.
            for (int i = 0; i < this.winUnitCount; ++i) {
                this.winUnits[i] = this.units[this.unitIndexById(this.unitIds[i])];
            }
            // Loss block, read only in this order. Type 1 has a count and unit ids; type 2
            // has a count, unit ids and a box in the same order as the win block.
            this.lossType = dataInputStream.readByte();
            this.lossUnitCount = 0;
            this.lossCount = 0;
            switch (this.lossType) {
                case 1: {
                    this.lossCount = dataInputStream.readByte();
                    this.lossUnitCount = dataInputStream.readByte();
                    for (int i = 0; i < this.lossUnitCount; ++i) {
                        this.unitIds[i] = dataInputStream.readByte();
                    }
                    break;
                }
                case 2: {
                    this.lossCount = dataInputStream.readByte();
                    this.lossUnitCount = dataInputStream.readByte();
                    for (int i = 0; i < this.lossUnitCount; ++i) {
                        this.unitIds[i] = dataInputStream.readByte();
                    }
                    this.lossMinX = dataInputStream.readByte();
                    this.lossMinY = dataInputStream.readByte();
                    this.lossMaxX = dataInputStream.readByte();
                    this.lossMaxY = dataInputStream.readByte();
                    break;
                }
                default: {
                    break;
                }
            }
            for (int i = 0; i < this.lossUnitCount; ++i) {
                this.lossUnits[i] = this.units[this.unitIndexById(this.unitIds[i])];
            }
            // Script block: a count byte, then three bytes per row. Row 0 is built here (round -1,
            // column 1 set to 1, text 123) and serves as the lose text of mode 41; the level's own
            // rows start at 1.
            this.scriptCount = dataInputStream.readByte() + 1;
            this.script[0][0] = -1;
            this.script[0][1] = 1;
            this.script[0][2] = 123;
            for (int i = 1; i < this.scriptCount; ++i) {
                this.script[i][0] = dataInputStream.readByte();
                this.script[i][1] = dataInputStream.readByte();
                this.script[i][2] = dataInputStream.readByte();
            }
            // savedScriptIndex -1 means no script replay is under way.
            this.scriptIndex = 1;
            this.savedScriptIndex = -1;
            stream.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces every record of the options store with one holding musicOn, vibrateOn and
     * bestLevel, in the order loadOptions reads them. The store is opened without being created;
     * loadOptions creates it during startup. Failures are ignored.
     */
    private void saveOptions() {
        try {
            final RecordStore store = RecordStore.openRecordStore("options", false);
            final RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                store.deleteRecord(records.nextRecordId());
            }
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(this.musicOn);
            dataOutputStream.writeBoolean(this.vibrateOn);
            dataOutputStream.writeInt(this.bestLevel);
            store.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the first options record. On the first run the store is created empty, nextRecord
     * throws, and the constructor's defaults stay: music and vibration on, bestLevel -1.
     */
    private void loadOptions() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("options", true);
            final RecordEnumeration records = store.enumerateRecords(null, null, false);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(records.nextRecord());
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            this.musicOn = dataInputStream.readBoolean();
            this.vibrateOn = dataInputStream.readBoolean();
            this.bestLevel = dataInputStream.readInt();
        } catch (Exception ignored) {
        }
        this.closeStore(store);
    }

    /** Closes a store that a load opened, whether or not its read got through. */
    private void closeStore(final RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes the level save for the current game type, then the options, which carry bestLevel.
     */
    private void saveProgress() {
        this.writeSave(this.multiplayer ? "MultiPlLevel" : "CompanyLevel");
        this.saveOptions();
    }

    /**
     * Replaces the store's records with one snapshot whose field order loadSave reads back
     * exactly, so a change on one side must be matched on the other. Any failure sets bestLevel to
     * -1.
     */
    private void writeSave(final String storeName) {
        try {
            final RecordStore store = RecordStore.openRecordStore(storeName, true);
            final RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                store.deleteRecord(records.nextRecordId());
            }
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Header fields, in loadSave's order.
            dataOutputStream.writeInt(this.turnIndex);
            dataOutputStream.writeInt(this.scriptIndex);
            dataOutputStream.writeInt(this.activeArmy);
            dataOutputStream.writeInt(this.difficulty);
            // only flooded or drained tiles differ from the level file
            for (int i = 0; i < this.mapHeight; ++i) {
                for (int j = 0; j < this.mapWidth; ++j) {
                    final byte tileClass = this.classifyTerrain(j, i);
                    if (tileClass == 4 || tileClass == 5) {
                        dataOutputStream.writeInt(j);
                        dataOutputStream.writeInt(i);
                        dataOutputStream.writeByte(this.terrain[j][i]);
                    }
                }
            }
            // -666 ends the tile list; loadSave reads column values until it meets it.
            dataOutputStream.writeInt(-666);
            // Unit fields per slot, id first, so loadSave can put each unit back in the same slot.
            for (int k = 0; k < this.unitCount; ++k) {
                dataOutputStream.writeInt(this.units[k].id);
                dataOutputStream.writeInt(this.units[k].tileX);
                dataOutputStream.writeInt(this.units[k].tileY);
                dataOutputStream.writeInt(this.units[k].kind);
                dataOutputStream.writeInt(this.units[k].frame);
                dataOutputStream.writeInt(this.units[k].xp);
                dataOutputStream.writeInt(this.units[k].health);
                dataOutputStream.writeInt(this.units[k].movesLeft);
                dataOutputStream.writeBoolean(this.units[k].dead);
                dataOutputStream.writeByte(this.units[k].side);
                dataOutputStream.writeBoolean(!this.units[k].canAct);
            }
            for (int l = 0; l < 2; ++l) {
                dataOutputStream.writeInt(this.armies[l].firstIndex);
                dataOutputStream.writeInt(this.armies[l].unitCount);
                dataOutputStream.writeInt(this.armies[l].selectedIndex);
                dataOutputStream.writeBoolean(this.armies[l].finished);
                for (int x = 0; x < this.mapWidth; ++x) {
                    for (int y = 0; y < this.mapHeight; ++y) {
                        dataOutputStream.writeBoolean(this.armies[l].unvisited[x][y]);
                    }
                }
                for (int slot = 0; slot < 15; ++slot) {
                    dataOutputStream.writeInt(this.armies[l].mineCells[slot][0]);
                    dataOutputStream.writeInt(this.armies[l].mineCells[slot][1]);
                    dataOutputStream.writeBoolean(this.armies[l].slotFree[slot]);
                    dataOutputStream.writeBoolean(this.armies[l].exposed[slot]);
                }
                dataOutputStream.writeInt(this.armies[l].shotCount);
                dataOutputStream.writeInt(this.armies[l].attackType);
                dataOutputStream.writeInt(this.armies[l].column);
                dataOutputStream.writeInt(this.armies[l].currentRow);
                dataOutputStream.writeInt(this.armies[l].posX);
                dataOutputStream.writeInt(this.armies[l].posY);
                dataOutputStream.writeInt(this.armies[l].startX);
                dataOutputStream.writeInt(this.armies[l].targetRow);
                dataOutputStream.writeInt(this.armies[l].direction);
                dataOutputStream.writeInt(this.armies[l].cooldown);
                dataOutputStream.writeInt(this.armies[l].state);
                dataOutputStream.writeInt(this.armies[l].nextState);
            }
            if (!this.multiplayer) {
                for (int type = 0; type < this.armies[0].xp.length; ++type) {
                    dataOutputStream.writeInt(this.armies[0].xp[type]);
                    dataOutputStream.writeByte(this.armies[0].levels[type]);
                }
                final ScriptedArmy scripted = (ScriptedArmy) this.armies[1];
                // prepareSave runs before the scripted army's per-slot action data is written.
                scripted.prepareSave();
                for (int slot = 0; slot < scripted.unitCount; ++slot) {
                    dataOutputStream.writeInt(scripted.actionTypes[slot]);
                    dataOutputStream.writeInt(scripted.actionA[slot]);
                    dataOutputStream.writeInt(scripted.actionTargets[slot][0]);
                    dataOutputStream.writeInt(scripted.actionTargets[slot][1]);
                    dataOutputStream.writeInt(scripted.actionB[slot]);
                }
            } else if (this.bestLevel < 0) {
                this.bestLevel = 100;
            }
            // The cursor position closes the record.
            dataOutputStream.writeInt(this.cursorPixelX);
            dataOutputStream.writeInt(this.cursorPixelY);
            store.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            store.closeRecordStore();
        } catch (Exception ex) {
            this.bestLevel = -1;
        }
    }

    /**
     * Writes one distanceMap cell, ignoring cells off the map.
     */
    private void setPathValue(final int x, final int y, final byte value) {
        if (this.inBounds(x, y)) {
            this.distanceMap[x][y] = value;
        }
    }

    /**
     * Off-map cells read as -1, the same as unreachable ones, so drawMap outlines reach along the
     * map edge as well.
     */
    public final byte getDistance(final int x, final int y) {
        if (this.inBounds(x, y)) {
            return this.distanceMap[x][y];
        }
        return -1;
    }

    public final boolean inBounds(final int x, final int y) {
        return x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight;
    }

    /**
     * Builds path from tile (x, y) back to the selected unit by climbing to neighbours with more
     * points left. It needs a current spread (pathDirty false) and a reached tile; otherwise
     * pathLength stays -1. Example: with 30 points at the unit on (3, 3) and 10 per step, tile (3,
     * 6) holds 0 and the path is (3, 6), (3, 5), (3, 4), (3, 3), leaving pathLength 3.
     */
    public final boolean selectTile(final int x, final int y) {
        this.pathLength = -1;
        if (!this.pathDirty && this.distanceMap[x][y] != -1) {
            ++this.pathLength;
            this.path[this.pathLength][0] = x;
            this.path[this.pathLength][1] = y;
            return this.expandPath(this.path[this.pathLength]);
        }
        return false;
    }

    /**
     * Adds the neighbour with the largest value that is also larger than this cell's, using the
     * even-indexed entries of Unit.DIRECTIONS; on a tie the first found, scanning from the highest
     * index, is kept. Values rise strictly, so the recursion ends, and in a spread built by
     * selectUnit it ends at the tile where the spread began.
     */
    private boolean expandPath(final int[] cell) {
        byte best = -1;
        int direction = 0;
        final byte current = this.distanceMap[cell[0]][cell[1]];
        for (int i = Unit.DIRECTIONS.length - 2; i >= 0; i -= 2) {
            final int x = cell[0] + Unit.DIRECTIONS[i][0];
            final int y = cell[1] + Unit.DIRECTIONS[i][1];
            if (this.inBounds(x, y) && this.distanceMap[x][y] > best && this.distanceMap[x][y] > current) {
                best = this.distanceMap[x][y];
                direction = i;
            }
        }
        if (best != -1) {
            ++this.pathLength;
            this.path[this.pathLength][0] = cell[0] + Unit.DIRECTIONS[direction][0];
            this.path[this.pathLength][1] = cell[1] + Unit.DIRECTIONS[direction][1];
            return this.expandPath(this.path[this.pathLength]);
        }
        return false;
    }

    public final void selectUnitAt(final int index, final boolean showMenu) {
        this.selectUnit(this.units[index], showMenu);
    }

    /**
     * With showMenu on the player's turn, shows commands 34 to 37 by the unit's abilities and
     * opens mode 20 if any apply. Then, with showMenu false, it clears reach data around the unit
     * and returns; with true it spreads the unit's movesLeft into distanceMap from the unit's
     * tile.
     */
    private void selectUnit(final Unit unit, final boolean showMenu) {
        if (showMenu && this.activeArmy == this.playerArmy) {
            boolean hasAction = false;
            if (unit.canClearMine()) {
                hasAction = true;
                this.unitCommandMenu.setHidden(37, false);
            } else {
                this.unitCommandMenu.setHidden(37, true);
            }
            if (unit.canLayMine()) {
                hasAction = true;
                this.unitCommandMenu.setHidden(36, false);
            } else {
                this.unitCommandMenu.setHidden(36, true);
            }
            if (unit.canHeal()) {
                hasAction = true;
                this.unitCommandMenu.setHidden(34, false);
            } else {
                this.unitCommandMenu.setHidden(34, true);
            }
            if (unit.canDrain()) {
                hasAction = true;
                this.unitCommandMenu.setHidden(35, false);
            } else {
                this.unitCommandMenu.setHidden(35, true);
            }
            if (hasAction) {
                this.lastUnit = unit;
                this.unitCommandMenu.refresh();
                this.layoutMenu(this.unitCommandMenu);
                this.enterMode(20);
            }
        }
        final int tileX = this.toTileX(unit.pixelX);
        final int tileY = this.toTileY(unit.pixelY);
        // Clearing covers a square of radius movePoints / 10 around the unit; for example, movePoints 35
        // clears a 7×7 block.
        final int radius = unit.movePoints / 10;
        if (!showMenu) {
            this.pathDirty = true;
            for (int i = tileX - radius; i <= tileX + radius; ++i) {
                for (int j = tileY - radius; j <= tileY + radius; ++j) {
                    this.setPathValue(i, j, (byte) (-1));
                }
            }
            return;
        }
        // Every pool node is freed before a new spread.
        for (int k = this.pathNodes.size() - 1; k >= 0; --k) {
            ((int[]) this.pathNodes.elementAt(k))[2] = 1;
        }
        final int[] pathNode = findOrAddPath(this.pathNodes, 3);
        pathNode[0] = tileX;
        pathNode[1] = tileY;
        this.pathDirty = false;
        // distanceMap stores bytes, so movesLeft must stay within 127.
        this.distanceMap[tileX][tileY] = (byte) unit.movesLeft;
        // breadth-first spread of the remaining movement points
        int changed;
        do {
            changed = 0;
            // Sweeps the pool until a sweep changes nothing. A node spreads to each neighbour
            // where the points left after terrainCost stay at or above 0 and beat what the
            // neighbour holds, so a better route found later overwrites a worse one. A node that
            // improves nothing is marked finished. Example: 30 points beside a tile whose
            // terrainCost is 25 leaves 5 there.
            for (int l = this.pathNodes.size() - 1; l >= 0; --l) {
                final int[] node = (int[]) this.pathNodes.elementAt(l);
                if (node[2] != 1) {
                    boolean grew = false;
                    for (int dir = Unit.DIRECTIONS.length - 2; dir >= 0; dir -= 2) {
                        final int x = node[0] + Unit.DIRECTIONS[dir][0];
                        final int y = node[1] + Unit.DIRECTIONS[dir][1];
                        if (this.inBounds(x, y)) {
                            final int pointsLeft = this.distanceMap[node[0]][node[1]] - this.terrainCost(unit, x, y);
                            if ((this.distanceMap[x][y] == -1 || this.distanceMap[x][y] < pointsLeft) && pointsLeft >= 0) {
                                ++changed;
                                grew = true;
                                this.distanceMap[x][y] = (byte) pointsLeft;
                                final int[] newNode = findOrAddPath(this.pathNodes, 3);
                                newNode[0] = x;
                                newNode[1] = y;
                            }
                        }
                    }
                    if (!grew) {
                        node[2] = 1;
                    }
                }
            }
        } while (changed != 0);
    }

    /**
     * Hands out the highest-index node flagged 1, or appends a new one of the given size, and
     * marks it 0 (pending). Reusing nodes keeps the pool from growing with every spread.
     */
    private static int[] findOrAddPath(final Vector pool, final int size) {
        int[] node = null;
        for (int i = pool.size() - 1; i >= 0; --i) {
            final int[] candidate = (int[]) pool.elementAt(i);
            if (candidate[2] == 1) {
                node = candidate;
                break;
            }
        }
        if (node == null) {
            node = new int[size];
            pool.addElement(node);
        }
        node[2] = 0;
        return node;
    }

    /**
     * 10 plus the tile cost minus the unit's mobility, never below 10. Examples: mobility 5 on a
     * cost-20 tile gives 25; on a cost-0 tile 5 is raised to 10; a cost-1000 tile gives over 990,
     * more than a byte of points can pay.
     */
    public static int movementCost(final Unit unit, final int terrain) {
        final int cost = 10 + terrain - unit.mobility;
        if (cost < 10) {
            return 10;
        }
        return cost;
    }

    /**
     * Goes through moveCost, so tiles with a live unit or a known mine count as class 6.
     */
    private int terrainCost(final Unit unit, final int x, final int y) {
        return movementCost(unit, this.moveCost(x, y));
    }

    /**
     * Marks every cell unreachable and frees every pool node; selectTile builds nothing until
     * selectUnit spreads again.
     */
    public final void clearPathing() {
        this.pathDirty = true;
        for (int i = this.mapWidth - 1; i >= 0; --i) {
            for (int j = this.mapHeight - 1; j >= 0; --j) {
                this.distanceMap[i][j] = -1;
            }
        }
        for (int k = this.pathNodes.size() - 1; k >= 0; --k) {
            ((int[]) this.pathNodes.elementAt(k))[2] = 1;
        }
    }

    /**
     * Clamps the cursor to the map, scrolls the camera just enough to keep it inside the margin
     * box, then clamps the camera. Example with 22-pixel tiles: camera 0 and cursor 110 gives 110
     * > 0 + 88, so cameraX becomes 22.
     */
    public final void moveCursor(final int x, final int y) {
        this.cursorPixelX = x;
        this.cursorPixelY = y;
        this.cursorPixelX = this.clampPixelX(this.cursorPixelX);
        this.cursorPixelY = this.clampPixelY(this.cursorPixelY);
        if (this.cursorPixelX - this.cameraX < this.cameraMarginLeft) {
            this.cameraX = this.cursorPixelX - this.cameraMarginLeft;
        }
        if (this.cursorPixelX > this.cameraX + this.cameraMarginRight) {
            this.cameraX = this.cursorPixelX - this.cameraMarginRight;
        }
        if (this.cursorPixelY - this.cameraY < this.cameraMarginTop) {
            this.cameraY = this.cursorPixelY - this.cameraMarginTop;
        }
        if (this.cursorPixelY > this.cameraY + this.cameraMarginBottom) {
            this.cameraY = this.cursorPixelY - this.cameraMarginBottom;
        }
        this.cameraX = this.clampCameraX(this.cameraX);
        this.cameraY = this.clampCameraY(this.cameraY);
    }

    /**
     * nextInt() is scaled into -max..max and the sign dropped, so the result is 0..max
     * inclusive. max itself comes only from the extreme ends of nextInt's range. For max = 10 the
     * divisor is 214748364, and both 2147483647 and -2147483648 give 10. max ≤ 0 gives 0.
     */
    public static final int randomInt(final int max) {
        if (max > 0) {
            return Math.abs(random.nextInt() / (Integer.MAX_VALUE / max));
        }
        return 0;
    }

    public final int clampTileX(final int col) {
        if (col < 0) {
            return 0;
        }
        if (col >= this.mapWidth) {
            return this.mapWidth - 1;
        }
        return col;
    }

    public final int clampTileY(final int row) {
        if (row < 0) {
            return 0;
        }
        if (row >= this.mapHeight) {
            return this.mapHeight - 1;
        }
        return row;
    }

    /**
     * Keeps the camera within 0 and maxCameraX and rounds odd values below the limit up to even:
     * 23 becomes 24.
     */
    private int clampCameraX(final int value) {
        if (value < 0) {
            return 0;
        }
        if (value > this.maxCameraX) {
            return this.maxCameraX;
        }
        return value + value % 2;
    }

    private int clampCameraY(final int value) {
        if (value < 0) {
            return 0;
        }
        if (value > this.maxCameraY) {
            return this.maxCameraY;
        }
        return value + value % 2;
    }

    /**
     * The largest value leaves one full tile inside the map, so the cursor box never hangs past
     * the edge.
     */
    private int clampPixelX(final int value) {
        if (value < 0) {
            return 0;
        }
        if (value > this.mapPixelWidth - this.tileWidth) {
            return this.mapPixelWidth - this.tileWidth;
        }
        return value;
    }

    private int clampPixelY(final int value) {
        if (value < 0) {
            return 0;
        }
        if (value > this.mapPixelHeight - this.tileHeight) {
            return this.mapPixelHeight - this.tileHeight;
        }
        return value;
    }

    /**
     * One step of startup per call, returning the stage to run on the next frame. Stage 0 reads
     * the base images, 1 options and font, 2 the main menu, 3 the other menus, and 4 one song per
     * call before entering the splash, mode 3.
     */
    private int loadStep(int stage) {
        switch (stage) {
            case 0: {
                // Reads base images one at a time until this frame's time is used up, then returns
                // stage 0 unchanged to go on next frame.
                while (true) {
                    if (frameTime >= this.nextFrameTime) {
                        return stage;
                    }
                    if (this.resourceIndex >= baseImageCount) {
                        break;
                    }
                    // Progress grows by each resource's size before it is read, so over stage 0
                    // the bar gains preloadBytes.
                    this.loadProgress += this.resourceTable[this.resourceIndex][1];
                    try {
                        this.loadImages(this.resourceIndex, 1);
                    } catch (Exception ignored) {
                    }
                    frameTime = System.currentTimeMillis();
                }
                stage = 1;
                this.loadProgress += 400;
                break;
            }
            case 1: {
                // Options are read before stage 3 builds the sound menu from musicOn and
                // vibrateOn.
                this.loadOptions();
                // levelOver starts true, since no level is in progress yet.
                this.levelOver = true;
                try {
                    final Image fontImage = Image.createImage("/font_image.png");
                    this.font = new ImageFont(fontImage, 30);
                } catch (Exception ignored) {
                }
                stage = 2;
                this.loadProgress += 400;
                break;
            }
            case 2: {
                // The main menu's items have ids 26 to 32, as handleMenuKey reads them. Item 26 is
                // hidden until a level is in progress and item 28 while bestLevel < 0; 27 starts
                // selected and four lines show at a time.
                this.mainMenu = new Menu(7, 26);
                this.mainMenu.setHidden(26, true);
                if (this.bestLevel < 0) {
                    this.mainMenu.setHidden(28, true);
                }
                this.mainMenu.selectId(27);
                this.mainMenu.visibleCount = 4;
                this.layoutMenu(this.mainMenu);
                stage = 3;
                this.loadProgress += 400;
                break;
            }
            case 3: {
                // Item ids follow the second argument, as handleMenuKey reads them: commands 33 to
                // 37, actions 38 to 41, start 42 to 44, sound 48 to 52, unit 15 to 25.
                this.unitCommandMenu = new Menu(5, 33);
                this.actionMenu = new Menu(4, 38);
                this.layoutMenu(this.actionMenu);
                this.startMenu = new Menu(3, 42);
                this.layoutMenu(this.startMenu);
                this.soundMenu = new Menu(5, 48);
                // Each setting has two items, one per state, and one of each pair is shown: 48
                // while music is on, 49 while off; 50 while vibration is on, 51 while off. The
                // selection starts on the last item, 52, which goes back.
                this.soundMenu.setHidden(50, !this.vibrateOn);
                this.soundMenu.setHidden(51, this.vibrateOn);
                this.soundMenu.setHidden(48, !this.musicOn);
                this.soundMenu.setHidden(49, this.musicOn);
                this.layoutMenu(this.soundMenu);
                this.soundMenu.selectedIndex = this.soundMenu.itemCount - 1;
                this.confirmMenu = new Menu(3, 45);
                this.layoutMenu(this.confirmMenu);
                this.unitMenu = new Menu(11, 15);
                this.unitMenu.visibleCount = 6;
                this.layoutMenu(this.unitMenu);
                stage = 4;
                this.loadProgress += 400;
                break;
            }
            case 4: {
                // One song per frame so the progress bar keeps moving; after the eighth,
                // musicTrack goes back to 0 and the splash starts.
                if (this.musicTrack < 8) {
                    this.songPlayers[this.musicTrack] = this.createSong("/" + this.musicTrack + ".mid");
                    ++this.musicTrack;
                    this.loadProgress += 400;
                    break;
                }
                this.musicTrack = 0;
                this.enterMode(3);
                break;
            }
            default: {
                break;
            }
        }
        return stage;
    }

    /**
     * Errors, including a slot left empty by createSong, are ignored.
     */
    private void stopSound(final int track) {
        try {
            this.songPlayers[track].stop();
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws the screen for the current mode. Map modes call drawMap first and put menus, labels
     * and text boxes on top; drawFrame leaves a clip set, so the overlays reset it to the full 128
     * × 160 screen.
     */
    public final void paint(final Graphics graphics) {
        switch (this.mode) {
            case 1:
            case 30: {
                graphics.drawImage(this.images[3], 0, 0, 0);
                this.drawMenu(graphics, this.mainMenu, 128 - this.mainMenu.menuWidth + this.menuSlide, 80);
                return;
            }
            // Modes 19 and 3 show a blank screen; mode 2 adds the percentage and a 64-pixel bar.
            // Halfway through loading, the bar is 32 pixels wide and the text reads 50%.
            case 2:
            case 3:
            case 19: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 160);
                if (this.mode != 2) {
                    return;
                }
                graphics.setColor(0);
                graphics.drawString(this.loadProgress * 100 / this.loadTotal + "%", 51, 143, 0);
                graphics.drawRect(30, 130, 67, 7);
                graphics.setColor(187);
                graphics.fillRect(32, 132, 64 * this.loadProgress / this.loadTotal, 4);
                return;
            }
            // Shown for the frame before updateGame leaves mode 4 and loads the level, so the
            // banner stays up during the load.
            case 4: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                this.drawBannerText(graphics, 74, 64, 80);
                return;
            }
            case 5: {
                this.drawMap(graphics);
                this.armies[this.activeArmy].render(graphics, this.images);
                return;
            }
            // Modes 6 and 7: scrolled text in a frame over the menu background and overlay image
            // 2.
            case 6:
            case 7: {
                graphics.drawImage(this.images[3], 0, 0, 0);
                graphics.drawImage(this.images[2], 0, 0, 0);
                this.drawScrollBox(graphics, 1, 30, 126, 120, 1);
                this.drawDialog(graphics, this.dialogId);
                return;
            }
            case 11: {
                graphics.drawImage(this.images[3], 0, 0, 0);
                this.drawScrollBox(graphics, 0, 0, 128, 110, 4);
                // Gauge needle. needle runs from -16 to 16 as loading completes. The tip sits
                // isqrt(360 - needle²) above the pivot: 19 for needle = 0 and 10 for needle = ±16.
                // The other end of the line sits at half that length.
                final int needle = this.loadProgress * 32 / this.loadTotal - 16;
                graphics.drawImage(this.images[14], 64, 160, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(0);
                graphics.drawLine(64 + needle / 2, 160 - (isqrt(360 - needle * needle) >> 1) - 21, 64 + needle, 160 - isqrt(360 - needle * needle) - 21);
                return;
            }
            // Mode 20: the command menu over the map, with dialog 54's image at the bottom right.
            case 20: {
                this.drawMap(graphics);
                this.drawMenu(graphics, this.unitCommandMenu, 10, 10);
                this.drawDialog(graphics, 54);
                return;
            }
            case 21: {
                graphics.drawImage(this.images[3], 0, 0, 0);
                graphics.drawImage(this.images[2], 0, 0, 0);
                this.drawMenu(graphics, this.soundMenu, 128 - this.soundMenu.menuWidth, 80);
                return;
            }
            case 22: {
                this.drawMap(graphics);
                this.drawMessage(graphics, this.messageId);
                this.drawMenu(graphics, this.unitMenu, 10, 10);
                return;
            }
            case 23: {
                this.drawMap(graphics);
                graphics.setColor(10526880);
                this.drawMenu(graphics, this.unitMenu, 10, 10);
                this.drawMenu(graphics, this.actionMenu, 20, 40);
                return;
            }
            case 24: {
                graphics.drawImage(this.images[3], 0, 0, 0);
                this.drawMenu(graphics, this.startMenu, 133 - this.startMenu.menuWidth, 80);
                return;
            }
            // Mode 25: the text box centred on screen with both labels.
            case 25: {
                graphics.drawImage(this.images[3], 0, 0, 0);
                this.drawTextBox(graphics, 64, 80);
                graphics.setClip(0, 0, 128, 160);
                this.drawMessage(graphics, this.messageId);
                this.drawDialog(graphics, this.dialogId);
                return;
            }
            case 26: {
                this.drawMap(graphics);
                this.drawBannerText(graphics, 73, 64, 80);
                return;
            }
            // Mode 28: minimap with a box for the screen's view. 128 screen pixels are 128 × 10 /
            // 22 = 58 minimap pixels, drawn as width 57 because drawRect covers width + 1 pixels.
            case 28: {
                this.drawMinimap(graphics, 10, this.minimapX, this.minimapY);
                graphics.setColor(16777215);
                graphics.drawRect(this.minimapX + this.cameraX * 10 / this.tileWidth, this.minimapY + this.cameraY * 10 / this.tileHeight, 1280 / this.tileWidth - 1, 1600 / this.tileHeight - 1);
                this.drawDialog(graphics, this.messageId);
                return;
            }
            // Mode 29: script text over the map in drawBanner's box.
            case 29: {
                this.drawMap(graphics);
                this.drawBanner(graphics);
                this.drawMessage(graphics, this.messageId);
                this.drawDialog(graphics, this.dialogId);
                return;
            }
            case 31: {
                this.drawMap(graphics);
                this.drawBannerText(graphics, 97, 64, 80);
                graphics.setClip(0, 0, 128, 160);
                this.drawDialog(graphics, this.dialogId);
                this.drawMessage(graphics, this.messageId);
                return;
            }
            // Mode 32: the box marks the cursor's tile, 10 pixels at minimap scale.
            case 32: {
                this.drawMinimap(graphics, 10, this.minimapX, this.minimapY);
                graphics.setColor(16777215);
                graphics.drawRect(this.minimapX + this.cursorPixelX * 10 / this.tileWidth, this.minimapY + this.cursorPixelY * 10 / this.tileHeight, 9, 9);
                this.drawMessage(graphics, this.messageId);
                this.drawDialog(graphics, this.pathSoftLabel);
                return;
            }
            case 33: {
                this.drawScrollBox(graphics, 0, 0, 128, 160, 4);
                this.drawMessage(graphics, 54);
                return;
            }
            // Mode 34: lines from statsScroll up to four at a time are drawn 16 pixels apart,
            // label item 65 + line ending at x 76 and the number from x 99. Arrows appear while
            // statsScroll is above 0 or below 5.
            case 34: {
                this.drawFrame(graphics, 0, 0, 128, 160);
                this.font.drawScrolled(graphics, 64, 9, Graphics.HCENTER);
                final int top = 9 + this.font.getTotalHeight() + 2;
                graphics.setColor(0);
                graphics.setClip(0, 0, 128, 160);
                graphics.fillRect(15, top - 1, 98, 1);
                int line = this.statsScroll;
                int end;
                if ((end = this.statsScroll + 4) > 8) {
                    end = 8;
                }
                for (; line < end; ++line) {
                    graphics.setClip(0, 0, 128, 160);
                    ImageFont.drawItem(graphics, 65 + line, 76, top + 17 + 2 + (line - this.statsScroll) * 16, Graphics.RIGHT);
                    this.font.drawNumber(graphics, this.statsBuffer[line], 99, top + 17 + 2 + (line - this.statsScroll) * 16, Graphics.LEFT);
                }
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(0);
                if (this.statsScroll > 0) {
                    graphics.drawLine(64, top + 15, 64, top + 8);
                    graphics.drawLine(64, top + 6, 61, top + 11);
                    graphics.drawLine(64, top + 6, 67, top + 11);
                }
                if (this.statsScroll < 5) {
                    graphics.drawLine(64, top + 19 + 64, 64, top + 26 + 64);
                    graphics.drawLine(64, top + 28 + 64, 61, top + 23 + 64);
                    graphics.drawLine(64, top + 28 + 64, 67, top + 23 + 64);
                }
                this.drawDialog(graphics, this.messageId);
                return;
            }
            // Mode 35: the text box on a blank screen.
            case 35: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                this.drawTextBox(graphics, 64, 80);
                return;
            }
            case 36: {
                graphics.drawImage(this.images[3], 0, 0, 0);
                this.drawMenu(graphics, this.confirmMenu, 128 - this.confirmMenu.menuWidth, 80);
                return;
            }
            // Mode 37: for each of the four unit types, its label, level and, below level 5, an xp
            // bar. The fill is per mille of the threshold for the current level: xp 30 of 60 gives
            // 500, a bar 53 of 106 pixels wide.
            case 37: {
                this.drawFrame(graphics, 0, 0, 128, 160);
                ImageFont.drawItem(graphics, 9, 64, 15, Graphics.HCENTER);
                for (int i = 0; i < 4; ++i) {
                    ImageFont.drawItem(graphics, 10 + i, 9, 40 + i * 24, Graphics.LEFT);
                    final int labelWidth = this.font.getStringWidth(10 + i);
                    this.font.drawNumber(graphics, this.armies[this.activeArmy].levels[i], 10 + labelWidth, 40 + i * 24, Graphics.LEFT);
                    ImageFont.drawItem(graphics, 14, 10 + labelWidth + this.font.cellWidth + this.font.spacing, 40 + i * 24, Graphics.LEFT);
                    if (this.armies[this.activeArmy].levels[i] < 5) {
                        final int filled = this.armies[this.activeArmy].xp[i] * 1000 / SideController.XP_THRESHOLDS[i][this.armies[this.activeArmy].levels[i]];
                        graphics.setClip(0, 0, 128, 160);
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(10, 56 + i * 24, 108, 7);
                        graphics.setColor(233, 210, 169);
                        graphics.fillRect(11, 57 + i * 24, 106, 5);
                        graphics.setColor(0, 255, 0);
                        graphics.fillRect(11, 57 + i * 24, 106 * filled / 1000, 5);
                    }
                }
                this.drawDialog(graphics, this.messageId);
                return;
            }
            // Modes 39 and 42: the text box over the map with both labels.
            case 39:
            case 42: {
                this.drawMap(graphics);
                this.drawTextBox(graphics, 64, 80);
                graphics.setClip(0, 0, 128, 160);
                this.drawDialog(graphics, this.dialogId);
                this.drawMessage(graphics, this.messageId);
                return;
            }
            case 40:
            case 41: {
                this.drawMap(graphics);
                this.drawBanner(graphics);
                this.drawDialog(graphics, this.dialogId);
                return;
            }
            case 43: {
                this.drawMap(graphics);
                this.drawTextBox(graphics, 64, 80);
                this.drawDialog(graphics, this.dialogId);
                return;
            }
            // Mode 44: final screen with image 191 and the text for the chosen difficulty.
            case 44: {
                graphics.setColor(16776960);
                graphics.fillRect(0, 0, 128, 160);
                graphics.drawImage(this.images[191], 0, 0, 0);
                ImageFont.drawItem(graphics, 89, 64, 115, Graphics.HCENTER);
                ImageFont.drawItem(graphics, 90, 64, 130, Graphics.HCENTER);
                ImageFont.drawItem(graphics, 91 + this.difficulty, 64, 145, Graphics.HCENTER);
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Draws the visible part of the map in layers: fogged tiles, a darkening overlay, visible
     * tiles with reach outlines, fog edge markers, wrecks, mine markers, live units, health bars,
     * strike markers, the range display, the target counter and the cursor. Fog comes from the
     * player's army and reach from the active one.
     */
    private void drawMap(final Graphics graphics) {
        // Example: cameraX 30 with 22-pixel tiles gives firstCol 1 and offsetX 8, so the first
        // column is drawn from x = -8.
        final int firstCol = this.cameraX / this.tileWidth;
        final int firstRow = this.cameraY / this.tileHeight;
        int cols = this.visibleCols;
        int rows = this.visibleRows;
        final int offsetX = this.cameraX % this.tileWidth;
        final int offsetY = this.cameraY % this.tileHeight;
        // Keeps the drawn window inside the map at the right and bottom edges.
        if (firstCol + cols >= this.mapWidth) {
            cols = this.mapWidth - firstCol;
        }
        if (firstRow + rows >= this.mapHeight) {
            rows = this.mapHeight - firstRow;
        }
        int y = 0;
        int fogX = 0;
        final SideController player = this.armies[this.playerArmy];
        final SideController active = this.armies[this.activeArmy];
        // fogged tiles first, then the darkening overlay
        for (int i = 0; i < cols; ++i) {
            for (int j = 0; j < rows; ++j) {
                if (player.unvisited[firstCol + i][firstRow + j]) {
                    graphics.drawImage(this.images[this.terrain[firstCol + i][firstRow + j]], fogX - offsetX, y - offsetY, 0);
                }
                y += this.tileHeight;
            }
            y = 0;
            fogX += this.tileWidth;
        }
        // images[2] goes over the fogged tiles only; visible tiles drawn next sit on top of it.
        graphics.drawImage(this.images[2], 0, 0, 0);
        int visibleX = 0;
        for (int k = 0; k < cols; ++k) {
            for (int l = 0; l < rows; ++l) {
                if (!player.unvisited[firstCol + k][firstRow + l]) {
                    graphics.drawImage(this.images[this.terrain[firstCol + k][firstRow + l]], visibleX - offsetX, y - offsetY, 0);
                }
                // Reach outlines for the player's selected unit. A cell with fewer points left
                // than the unit's actionPoints gets a line where a neighbour is below 0, bordering
                // the whole reach; a cell with at least actionPoints gets a line where a neighbour
                // is below actionPoints, bordering the part from which the unit can still act.
                // With actionPoints 20, a cell holding 30 beside one holding 10 gets a line on
                // that side.
                if (active.selectedIndex >= 0 && this.distanceMap[firstCol + k][firstRow + l] > -1 && this.activeArmy == this.playerArmy) {
                    int threshold;
                    if (this.distanceMap[firstCol + k][firstRow + l] < this.units[this.armies[this.activeArmy].selectedIndex].actionPoints) {
                        graphics.setColor(16711680);
                        threshold = 0;
                    } else {
                        graphics.setColor(65280);
                        threshold = this.units[this.armies[this.activeArmy].selectedIndex].actionPoints;
                    }
                    if (this.getDistance(firstCol + k - 1, firstRow + l) < threshold) {
                        graphics.drawLine(visibleX - offsetX, y - offsetY, visibleX - offsetX, y - offsetY + this.tileHeight - 1);
                    }
                    if (this.getDistance(firstCol + k + 1, firstRow + l) < threshold) {
                        graphics.drawLine(visibleX + this.tileWidth - offsetX - 1, y - offsetY, visibleX + this.tileWidth - offsetX - 1, y - offsetY + this.tileHeight - 1);
                    }
                    if (this.getDistance(firstCol + k, firstRow + l - 1) < threshold) {
                        graphics.drawLine(visibleX - offsetX, y - offsetY, visibleX + this.tileWidth - offsetX - 1, y - offsetY);
                    }
                    if (this.getDistance(firstCol + k, firstRow + l + 1) < threshold) {
                        graphics.drawLine(visibleX - offsetX, y - offsetY + this.tileHeight - 1, visibleX - offsetX + this.tileWidth - 1, y - offsetY + this.tileHeight - 1);
                    }
                }
                y += this.tileHeight;
            }
            y = 0;
            visibleX += this.tileWidth;
        }
        // edge markers on fogged tiles that border visible ones
        int edgeX = 0;
        for (int i = 0; i < cols; ++i) {
            for (int j = 0; j < rows; ++j) {
                // Neighbours are checked only inside the drawn window, so tiles on the window's
                // edge get no marker for cells beyond it. The marker is drawn 4 pixels up and left
                // of the tile.
                if (player.unvisited[firstCol + i][firstRow + j] && (i - 1 >= 0 && !this.armies[this.playerArmy].unvisited[firstCol + i - 1][firstRow + j]
                        || i + 1 < cols && !this.armies[this.playerArmy].unvisited[firstCol + i + 1][firstRow + j]
                        || j - 1 >= 0 && !this.armies[this.playerArmy].unvisited[firstCol + i][firstRow + j - 1]
                        || j + 1 < rows && !this.armies[this.playerArmy].unvisited[firstCol + i][firstRow + j + 1])) {
                    graphics.drawImage(this.images[187], edgeX - offsetX - 4, y - offsetY - 4, 0);
                }
                y += this.tileHeight;
            }
            y = 0;
            edgeX += this.tileWidth;
        }
        // Dead units on visible tiles are drawn first so live units cover them; the active army's
        // selected slot is skipped.
        for (int i = this.unitCount - 1; i >= 0; --i) {
            final Unit unit;
            if (i != active.selectedIndex && (unit = this.units[i]).dead && !player.unvisited[unit.tileX][unit.tileY]) {
                graphics.drawImage(this.images[unit.imageBase + unit.frame], unit.pixelX - this.cameraX, unit.pixelY - this.cameraY, 0);
            }
        }
        final SideController opponent = player.getOpponent();
        // All 15 mine slots of the player's army are drawn. The opponent's slots are drawn only
        // where exposed is set.
        for (int slot = 14; slot >= 0; --slot) {
            this.drawMine(graphics, player, slot, firstCol, firstRow, cols, rows);
            if (opponent.exposed[slot]) {
                this.drawMine(graphics, opponent, slot, firstCol, firstRow, cols, rows);
            }
        }
        // Live units on visible tiles. A stealthed unit with stealthTimer 0 takes image offsets 9,
        // 10, 9, 0 over successive draws, the cycle advancing once per such unit drawn.
        for (int i = this.unitCount - 1; i >= 0; --i) {
            final Unit unit = this.units[i];
            if (!this.units[i].dead && !player.unvisited[unit.tileX][unit.tileY]) {
                if (unit.stealth && unit.stealthTimer == 0) {
                    if (this.stealthFrame != 0 && this.stealthFrame != 10) {
                        if (this.savedStealthFrame == 0) {
                            this.stealthFrame = 10;
                        } else {
                            this.stealthFrame = 0;
                        }
                    } else {
                        this.savedStealthFrame = this.stealthFrame;
                        this.stealthFrame = 9;
                    }
                    graphics.drawImage(this.images[unit.imageBase + unit.frame + this.stealthFrame], unit.pixelX - this.cameraX, unit.pixelY - this.cameraY, 0);
                } else {
                    graphics.drawImage(this.images[unit.imageBase + unit.frame], unit.pixelX - this.cameraX, unit.pixelY - this.cameraY, 0);
                }
                // On the player's turn, own units that can still act get image 89 at their top
                // right, and the selected unit gets image 88 on even blink phases.
                if (this.activeArmy == this.playerArmy && unit.side == this.playerArmy && !unit.stealth) {
                    if (unit.canAct && i != player.selectedIndex) {
                        graphics.drawImage(this.images[89], unit.pixelX - this.cameraX + this.tileWidth, unit.pixelY - this.cameraY, Graphics.TOP | Graphics.RIGHT);
                    }
                    if (i == player.selectedIndex && this.animFrame % 2 == 0) {
                        graphics.drawImage(this.images[88], unit.pixelX - this.cameraX + this.tileWidth, unit.pixelY - this.cameraY, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }
        }
        // Each visible unit first gets a full-width bar of tileWidth - 1 pixels; then each group
        // draws its share of it in its own colour: health 5 of maxHp 10 gives 21 × 5 / 10 = 10
        // pixels. The army 0 loop counts from slot 0, where loadMap places that army.
        graphics.setColor(0);
        for (int i = this.unitCount - 1; i >= 0; --i) {
            this.drawHealthBar(graphics, player, i, this.tileWidth - 1);
        }
        graphics.setColor(172);
        for (int i = this.armies[0].unitCount - 1; i >= 0; --i) {
            this.drawHealthBar(graphics, player, i, -1);
        }
        graphics.setColor(11272192);
        for (int i = this.armies[1].firstIndex; i < this.armies[1].firstIndex + this.armies[1].unitCount; ++i) {
            this.drawHealthBar(graphics, player, i, -1);
        }
        graphics.setColor(11184810);
        for (int i = this.armyUnitTotal; i < this.unitCount; ++i) {
            this.drawHealthBar(graphics, player, i, -1);
        }
        // An army's strike marker is always shown to its own player; the opponent's only when its
        // cell is visible. The image depends on direction and attackType.
        for (int side = 0; side <= 1; ++side) {
            final SideController army = this.armies[side];
            if (army.attackType >= 0 && (this.playerArmy == side || !player.unvisited[army.column][army.currentRow])) {
                if (army.direction > 0) {
                    if (army.attackType == 1) {
                        graphics.drawImage(this.images[121], army.posX + this.halfTileWidth + 1 - this.cameraX, army.posY + this.tileHeight / 2 - this.cameraY, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        graphics.drawImage(this.images[120], army.posX + this.halfTileWidth - this.cameraX, army.posY + this.tileHeight / 2 - this.cameraY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else if (army.attackType == 1) {
                    graphics.drawImage(this.images[168], army.posX + this.halfTileWidth + 1 - this.cameraX, army.posY + this.tileHeight / 2 - this.cameraY, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    graphics.drawImage(this.images[167], army.posX + this.halfTileWidth - this.cameraX, army.posY + this.tileHeight / 2 - this.cameraY, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
        // '#' held: show the range of the unit under the cursor or the selected one
        if ((this.keyState & 0x80) != 0x0 && this.activeArmy == this.playerArmy) {
            int index = this.hoverIdx;
            if (index < 0) {
                index = this.armies[this.activeArmy].selectedIndex;
            }
            final Unit unit;
            if (index >= 0 && !(unit = this.units[index]).dead && !player.unvisited[unit.tileX][unit.tileY]) {
                final int range = unit.range;
                graphics.setColor(16711680);
                // Only army units are scanned; each enemy the unit canHit gets the target image,
                // and a circle of radius range × tileWidth is drawn round the unit's tile centre.
                for (int i = 0; i < this.armyUnitTotal; ++i) {
                    final Unit target;
                    if (i != index && !(target = this.units[i]).dead && unit.side != target.side && !player.unvisited[target.tileX][target.tileY] && unit.canHit(target)) {
                        this.drawCursorAt(graphics, target.pixelX, target.pixelY);
                    }
                }
                final int radius = range * this.tileWidth;
                graphics.drawArc(unit.pixelX - this.cameraX + (this.tileWidth >> 1) - radius, unit.pixelY - this.cameraY + (this.tileHeight >> 1) - radius, radius + radius, radius + radius, 0, 360);
            }
        }
        // targetCount box at the bottom right while a target is chosen.
        if (this.targetIdx >= 0 && this.activeArmy == this.playerArmy) {
            graphics.setColor(0);
            graphics.fillRect(110, 120, 18, 18);
            graphics.setColor(16711680);
            graphics.drawString(String.valueOf(this.targetCount), 115, 122, 0);
        }
        graphics.setColor(16777215);
        // The cursor is drawn on the player's turn, or in cursor mode 2 whichever army is active.
        if (this.activeArmy == this.playerArmy || this.cursorMode == 2) {
            switch (this.cursorMode) {
                case 0: {
                    return;
                }
                case 2: {
                    graphics.setColor(16711680);
                    this.drawCursorAt(graphics, this.cursorPixelX, this.cursorPixelY);
                    return;
                }
                case 3: {
                    this.cursorAnim = (this.cursorAnim + 1) % 6;
                    graphics.drawImage(this.images[99 + this.cursorAnim / 2], this.cursorPixelX - this.cameraX - 3, this.cursorPixelY - this.cameraY - 3, 0);
                    return;
                }
                default: {
                    // Four corner brackets, each a cornerWidth stroke and a cornerHeight stroke,
                    // pushed out by animFrame so the box pulses by one pixel.
                    graphics.drawLine(this.cursorPixelX - this.cameraX - this.animFrame, this.cursorPixelY - this.cameraY - this.animFrame, this.cursorPixelX - this.cameraX + this.cornerWidth - this.animFrame, this.cursorPixelY - this.cameraY - this.animFrame);
                    graphics.drawLine(this.cursorPixelX - this.cameraX - this.animFrame, this.cursorPixelY - this.cameraY - this.animFrame, this.cursorPixelX - this.cameraX - this.animFrame, this.cursorPixelY - this.cameraY - this.animFrame + this.cornerHeight);
                    graphics.drawLine(this.cursorPixelX - this.cameraX - this.animFrame, this.cursorPixelY - this.cameraY + this.animFrame + this.tileHeight, this.cursorPixelX - this.cameraX + this.cornerWidth - this.animFrame, this.cursorPixelY - this.cameraY + this.animFrame + this.tileHeight);
                    graphics.drawLine(this.cursorPixelX - this.cameraX - this.animFrame, this.cursorPixelY - this.cameraY + this.animFrame + this.tileHeight, this.cursorPixelX - this.cameraX - this.animFrame, this.cursorPixelY - this.cameraY + this.animFrame - this.cornerHeight + this.tileHeight);
                    graphics.drawLine(this.cursorPixelX - this.cameraX + this.animFrame + this.tileWidth, this.cursorPixelY - this.cameraY - this.animFrame, this.cursorPixelX - this.cameraX + this.tileWidth - this.cornerWidth + this.animFrame, this.cursorPixelY - this.cameraY - this.animFrame);
                    graphics.drawLine(this.cursorPixelX - this.cameraX + this.animFrame + this.tileWidth, this.cursorPixelY - this.cameraY - this.animFrame, this.cursorPixelX - this.cameraX + this.tileWidth + this.animFrame, this.cursorPixelY - this.cameraY - this.animFrame + this.cornerHeight);
                    graphics.drawLine(this.cursorPixelX - this.cameraX + this.animFrame + this.tileWidth, this.cursorPixelY - this.cameraY + this.animFrame + this.tileHeight, this.cursorPixelX - this.cameraX + this.tileWidth - this.cornerWidth + this.animFrame, this.cursorPixelY - this.cameraY + this.tileHeight + this.animFrame);
                    graphics.drawLine(this.cursorPixelX - this.cameraX + this.animFrame + this.tileWidth, this.cursorPixelY - this.cameraY + this.animFrame + this.tileHeight, this.cursorPixelX - this.cameraX + this.tileWidth + this.animFrame, this.cursorPixelY - this.cameraY + this.animFrame + this.tileHeight - this.cornerHeight);
                    break;
                }
            }
        }
    }

    /**
     * scale is pixels per tile, passed as 10 to match backBuffer; (originX, originY) is the
     * minimap origin on screen.
     */
    private void drawMinimap(final Graphics graphics, final int scale, final int originX, final int originY) {
        graphics.setColor(6973010);
        graphics.fillRect(0, 0, 128, 160);
        graphics.drawImage(this.backBuffer, originX, originY, 0);
        for (int i = 0; i <= 1; ++i) {
            if (this.armies[i].attackType >= 0 && (i == this.playerArmy || !this.armies[this.playerArmy].unvisited[this.armies[i].column][this.armies[i].currentRow])) {
                // Strike marker image is 82 + direction + side. The player's own strike also gets an X
                // at its target cell.
                graphics.drawImage(this.images[82 + this.armies[i].direction + i], originX + scale * this.armies[i].column, originY + scale * this.armies[i].currentRow, 0);
                if (i == this.playerArmy) {
                    if (i == 0) {
                        graphics.setColor(255);
                    } else {
                        graphics.setColor(16711680);
                    }
                    final int x1 = originX + scale * this.toTileX(this.armies[this.playerArmy].startX);
                    final int y1 = originY + scale * this.toTileY(this.armies[this.playerArmy].targetRow);
                    graphics.drawLine(x1, y1, x1 + scale, y1 + scale);
                    graphics.drawLine(x1 + scale, y1, x1, y1 + scale);
                }
            }
        }
        // Units on visible tiles are dots coloured by side; the active army's selected unit grows
        // by animFrame on each side.
        for (int j = 0; j < this.unitCount; ++j) {
            if (!this.armies[this.playerArmy].unvisited[this.units[j].tileX][this.units[j].tileY] && !this.units[j].dead) {
                if (this.units[j].side == 0) {
                    graphics.setColor(255);
                } else if (this.units[j].side == 1) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(12303291);
                }
                if (j == this.armies[this.activeArmy].selectedIndex) {
                    graphics.fillArc(originX + scale * this.units[j].tileX - this.animFrame, originY + scale * this.units[j].tileY - this.animFrame, scale - 1 + this.animFrame + this.animFrame, scale - 1 + this.animFrame + this.animFrame, 0, 360);
                } else {
                    graphics.fillArc(originX + scale * this.units[j].tileX, originY + scale * this.units[j].tileY, scale - 1, scale - 1, 0, 360);
                }
            }
        }
    }

    /**
     * Drawn only while the slot is taken and inside the window of cols tiles from firstCol by
     * rows tiles from firstRow.
     */
    private void drawMine(final Graphics graphics, final SideController army, final int slot, final int firstCol, final int firstRow, final int cols, final int rows) {
        if (!army.slotFree[slot]) {
            final int x = army.mineCells[slot][0];
            final int y = army.mineCells[slot][1];
            if (x >= firstCol && x < firstCol + cols && y >= firstRow && y < firstRow + rows) {
                graphics.drawImage(this.images[157], this.pixelXOf(x) - this.cameraX + (this.tileWidth >> 1), this.pixelYOf(y) - this.cameraY + (this.tileHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * width below 0 asks for a bar sized by health, (tileWidth - 1) × health / maxHp. The bar sits
     * 3 pixels above the unit's tile.
     */
    private void drawHealthBar(final Graphics graphics, final SideController player, final int index, int width) {
        final Unit unit = this.units[index];
        if (!unit.dead && !player.unvisited[unit.tileX][unit.tileY]) {
            if (width < 0) {
                width = (this.tileWidth - 1) * unit.health / unit.maxHp;
            }
            graphics.fillRect(unit.pixelX - this.cameraX + 1, unit.pixelY - this.cameraY - 3, width, 3);
        }
    }

    /**
     * Frames the font's current text block with 12 pixels of padding, centred on (x, y).
     */
    public final void drawTextBox(final Graphics graphics, final int x, final int y) {
        final int width = this.font.lineWidth;
        final int height = this.font.getTotalHeight();
        this.drawFrame(graphics, x - width / 2 - 12, y - height / 2 - 12, width + 24, height + 24);
        this.font.drawLines(graphics, x, y - height / 2, 0, Graphics.HCENTER);
    }

    /**
     * Same framing for one text item, using its width and the font height.
     */
    private void drawBannerText(final Graphics graphics, final int textId, final int x, final int y) {
        final int width = this.font.getStringWidth(textId);
        final int height = ImageFont.getFontHeight();
        this.drawFrame(graphics, x - width / 2 - 12, y - height / 2 - 12, width + 24, height + 24);
        ImageFont.drawItem(graphics, textId, x - width / 2, y - height / 2, Graphics.LEFT);
    }

    /**
     * align 1 centres the text; any other value draws it from the left margin. Images 5 and 4 show
     * at the top and bottom right while text lies above or below the visible part.
     */
    private void drawScrollBox(final Graphics graphics, final int x, final int y, final int width, final int height, final int align) {
        this.drawFrame(graphics, x, y, width, height);
        if (align == 1) {
            this.font.drawScrolled(graphics, x + width / 2, y + 10, Graphics.HCENTER);
        } else {
            this.font.drawScrolled(graphics, x + 10, y + 10, Graphics.LEFT);
        }
        graphics.setClip(0, 0, 128, 160);
        if (this.font.scrollOffset > 0) {
            graphics.drawImage(this.images[5], x + width - 10, y + 10, Graphics.TOP | Graphics.RIGHT);
        }
        if (this.font.scrollOffset < this.font.getScrollRange()) {
            graphics.drawImage(this.images[4], x + width - 10, y + height - 10, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Corners are anchored at the frame's four corners. Edges are tiled in 50-pixel pieces and
     * the body in 22-pixel pieces, each clipped to its strip. The clip is left on the body, so
     * callers reset it to the full screen before drawing outside.
     */
    private void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(this.images[10], x, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.images[9], x, y + height, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(this.images[12], x + width, y, Graphics.TOP | Graphics.RIGHT);
        graphics.drawImage(this.images[11], x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.setClip(x + 10, y, width - 20, 9);
        for (int i = 10; i < width - 10; i += 50) {
            graphics.drawImage(this.images[13], x + i, y, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(x + 10, y + height - 9, width - 20, 9);
        for (int j = 10; j < width - 10; j += 50) {
            graphics.drawImage(this.images[6], x + j, y + height, Graphics.BOTTOM | Graphics.LEFT);
        }
        graphics.setClip(x, y + 9, 8, height - 18);
        for (int k = 9; k < height - 9; k += 50) {
            graphics.drawImage(this.images[8], x, y + k, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(x + width - 8, y + 9, 8, height - 18);
        for (int l = 9; l < height - 9; l += 50) {
            graphics.drawImage(this.images[8], x + width, y + l, Graphics.TOP | Graphics.RIGHT);
        }
        graphics.setClip(x + 8, y + 9, width - 16, height - 18);
        for (int bodyX = x + 8; bodyX < x + width - 8; bodyX += 22) {
            for (int bodyY = y + 9; bodyY < y + height - 9; bodyY += 22) {
                graphics.drawImage(this.images[7], bodyX, bodyY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void drawMenu(final Graphics graphics, final Menu menu, final int x, final int y) {
        this.drawMenuItems(graphics, menu, x, y, menu.menuWidth, menu.menuHeight);
    }

    /**
     * Walks items from scrollOffset, skipping disabled ones. The selected item is highlighted, at
     * most visibleCount items are drawn 15 pixels apart, and shown counts every enabled item from
     * scrollOffset; scroll arrows appear when those plus scrollOffset exceed visibleCount. The
     * do-while needs scrollOffset below itemCount.
     */
    private void drawMenuItems(final Graphics graphics, final Menu menu, final int x, final int y, final int width, final int height) {
        int textY = y + 5;
        this.drawFrame(graphics, x - 10, y - 10, width + 20, height + 20);
        int item = menu.scrollOffset;
        int shown = 0;
        graphics.setColor(16776960);
        do {
            if (!menu.disabled[item]) {
                if (item == menu.selectedIndex) {
                    graphics.setClip(0, 0, 128, 160);
                    graphics.fillRect(x + 5, textY - 2, width - 10, 15);
                }
                if (shown < menu.visibleCount) {
                    int indent;
                    if (menu == this.unitCommandMenu) {
                        indent = 4;
                    } else {
                        indent = 10;
                    }
                    ImageFont.drawItem(graphics, menu.firstItem + item, x + width / 2 - indent, textY, Graphics.HCENTER);
                    textY += 15;
                }
                ++shown;
            }
            ++item;
        } while (item < menu.itemCount);
        if (shown + menu.scrollOffset > menu.visibleCount) {
            graphics.setClip(0, 0, 128, 160);
            graphics.drawImage(this.images[5], x + width, y, Graphics.TOP | Graphics.RIGHT);
            graphics.drawImage(this.images[4], x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Script text box on the lower screen with one of two images above it, at the left when the
     * row's column 1 is 1 and at the right otherwise.
     */
    private void drawBanner(final Graphics graphics) {
        this.drawScrollBox(graphics, 0, 60, 128, 90, 4);
        if (this.script[this.scriptIndex][1] == 1) {
            graphics.drawImage(this.images[107], 10, 60, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            graphics.drawImage(this.images[106], 118, 60, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Bottom-left label. 53 draws nothing; 54 and 55 draw image 15; 58 draws image 4; any other
     * text gets panel image 1 sized to the text plus 13 pixels, both lowered by messageTimer while
     * it slides in.
     */
    public final void drawMessage(final Graphics graphics, final int textId) {
        graphics.setClip(0, 0, 128, 160);
        switch (textId) {
            case 53: {
                return;
            }
            case 54:
            case 55: {
                graphics.setColor(16777215);
                graphics.drawImage(this.images[15], 2, 158, Graphics.BOTTOM | Graphics.LEFT);
                return;
            }
            case 58: {
                graphics.drawImage(this.images[4], 2, 158, Graphics.BOTTOM | Graphics.LEFT);
                return;
            }
            default: {
                graphics.drawImage(this.images[1], this.font.getStringWidth(textId) + 13, 160 + this.messageTimer, Graphics.BOTTOM | Graphics.RIGHT);
                ImageFont.drawItem(graphics, textId, -2, 158 - ImageFont.getFontHeight() + this.messageTimer, Graphics.LEFT);
                return;
            }
        }
    }

    /**
     * Bottom-right counterpart of drawMessage, lowered by dialogTimer; 54 and 55 draw image 15 at
     * the right.
     */
    public final void drawDialog(final Graphics graphics, final int textId) {
        graphics.setClip(0, 0, 128, 160);
        switch (textId) {
            case 53: {
                return;
            }
            case 54:
            case 55: {
                graphics.setColor(16777215);
                graphics.drawImage(this.images[15], 126, 158, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            }
            default: {
                graphics.drawImage(this.images[1], 128 - this.font.getStringWidth(textId) - 13, 160 + this.dialogTimer, Graphics.BOTTOM | Graphics.LEFT);
                ImageFont.drawItem(graphics, textId, 122, 158 - ImageFont.getFontHeight() + this.dialogTimer, Graphics.RIGHT);
                return;
            }
        }
    }

    /**
     * Sets the label and restarts its slide from 20 pixels down.
     */
    public final void showMessage(final int messageId) {
        this.messageId = messageId;
        this.messageTimer = 20;
    }

    private void showDialog(final int dialogId) {
        this.dialogId = dialogId;
        this.dialogTimer = 20;
    }

    /**
     * Target image at a map pixel position, shifted by the camera.
     */
    private void drawCursorAt(final Graphics graphics, final int x, final int y) {
        graphics.drawImage(this.images[102], x - this.cameraX, y - this.cameraY, 0);
    }

    /**
     * The winType check comes before the lossType check, so when both hold the first decides.
     * Otherwise the turn passes to the other army, reach data is cleared, and the campaign shows
     * any script entries due this round.
     */
    public final void endTurn() {
        if (this.isWon()) {
            if (!this.multiplayer) {
                this.enterMode(40);
                return;
            }
            this.enterMode(43);
        } else if (this.isLost()) {
            if (!this.multiplayer) {
                this.enterMode(41);
                return;
            }
            // In multiplayer the other army becomes active so that mode 43 names it as the winner.
            this.activeArmy = (this.activeArmy + 1) % 2;
            this.enterMode(43);
        } else {
            this.activeArmy = (this.activeArmy + 1) % 2;
            // Reach data belongs to the previous army's selection and is cleared.
            this.clearPathing();
            if (this.multiplayer) {
                this.playerArmy = this.armies[this.activeArmy].team;
            } else {
                this.playerArmy = 0;
            }
            ++this.turnIndex;
            final int slot;
            // beginTurn returns the slot to select, or a negative value for none.
            if ((slot = this.armies[this.activeArmy].beginTurn()) >= 0) {
                this.selectUnitAt(slot, true);
            }
            if (!this.multiplayer) {
                // Campaign: the map resumes unless the current script row belongs to this round.
                // turnIndex 4 is round 2, so a row whose column 0 is 2 is shown in mode 29.
                if (this.turnIndex >> 1 != this.script[this.scriptIndex][0] || this.script[this.scriptIndex][0] < 0) {
                    this.enterMode(5);
                    return;
                }
                this.font.setText(this.script[this.scriptIndex][2] + 124, 108, 50);
                this.font.setScroll(0);
                this.enterMode(29);
            } else {
                this.enterMode(35);
            }
        }
    }

    /**
     * winType 0: every opponent unit is dead. Type 1: at least winCount listed units are dead.
     * Type 2: at least winCount listed units are inside the box, bounds inclusive. Type 3: a mine
     * of the player's own army lies inside the box.
     */
    private boolean isWon() {
        final SideController opponent = this.armies[this.playerArmy].getOpponent();
        int count = 0;
        switch (this.winType) {
            case 0: {
                // Only the opponent's own slots are checked, so side-2 units never hold this back.
                for (int i = opponent.firstIndex; i < opponent.firstIndex + opponent.unitCount; ++i) {
                    if (!this.units[i].dead) {
                        return false;
                    }
                }
                return true;
            }
            case 1: {
                for (int j = 0; j < this.winUnitCount; ++j) {
                    if (this.winUnits[j].dead) {
                        ++count;
                    }
                }
                if (count >= this.winCount) {
                    return true;
                }
                break;
            }
            case 2: {
                for (int k = 0; k < this.winUnitCount; ++k) {
                    if (this.winUnits[k].tileX >= this.winMinX && this.winUnits[k].tileX <= this.winMaxX && this.winUnits[k].tileY >= this.winMinY && this.winUnits[k].tileY <= this.winMaxY) {
                        ++count;
                    }
                }
                if (count >= this.winCount) {
                    return true;
                }
                break;
            }
            case 3: {
                // Only taken mine slots (slotFree false) count.
                for (int l = 0; l < 15; ++l) {
                    if (!this.armies[this.playerArmy].slotFree[l] && this.armies[this.playerArmy].mineCells[l][0] >= this.winMinX && this.armies[this.playerArmy].mineCells[l][0] <= this.winMaxX
                            && this.armies[this.playerArmy].mineCells[l][1] >= this.winMinY && this.armies[this.playerArmy].mineCells[l][1] <= this.winMaxY) {
                        return true;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        return false;
    }

    /**
     * Campaign loss types 1 and 2 work like winType 1 and 2. In both game types the check
     * also holds once every unit of the player's army is dead.
     */
    private boolean isLost() {
        int count = 0;
        if (!this.multiplayer) {
            switch (this.lossType) {
                case 1: {
                    for (int i = 0; i < this.lossUnitCount; ++i) {
                        if (this.lossUnits[i].dead) {
                            ++count;
                        }
                    }
                    if (count >= this.lossCount) {
                        return true;
                    }
                    break;
                }
                case 2: {
                    for (int j = 0; j < this.lossUnitCount; ++j) {
                        if (this.lossUnits[j].tileX >= this.lossMinX && this.lossUnits[j].tileX <= this.lossMaxX && this.lossUnits[j].tileY >= this.lossMinY && this.lossUnits[j].tileY <= this.lossMaxY) {
                            ++count;
                        }
                    }
                    if (count >= this.lossCount) {
                        return true;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // This check runs after every loss type, and in multiplayer it is the only one.
        for (int k = this.armies[this.playerArmy].firstIndex; k < this.armies[this.playerArmy].firstIndex + this.armies[this.playerArmy].unitCount; ++k) {
            if (!this.units[k].dead) {
                return false;
            }
        }
        return true;
    }

    /**
     * Terrain class with mines and live units counted as blocked (class 6).
     */
    public final byte terrainType(final int x, final int y) {
        return this.terrainClass(x, y, true);
    }

    /**
     * Maps a tile image index to a terrain class; off-map and unlisted indices are class 6. Since
     * the file byte plus 16 is stored, bytes 0 to 2 are class 5 and 3 to 5 class 4, the two
     * classes flood and drain switch between. Index 40 is class 1, which tileMoveCost charges 0.
     */
    private byte classifyTerrain(final int x, final int y) {
        if (!this.inBounds(x, y)) {
            return 6;
        }
        if (this.terrain[x][y] >= 16 && this.terrain[x][y] <= 18) {
            return 5;
        }
        if (this.terrain[x][y] >= 19 && this.terrain[x][y] <= 21) {
            return 4;
        }
        if (this.terrain[x][y] >= 22 && this.terrain[x][y] <= 32) {
            return 0;
        }
        if (this.terrain[x][y] >= 33 && this.terrain[x][y] <= 34) {
            return 0;
        }
        if (this.terrain[x][y] >= 35 && this.terrain[x][y] <= 38) {
            return 7;
        }
        if (this.terrain[x][y] >= 39 && this.terrain[x][y] <= 49) {
            return 1;
        }
        if (this.terrain[x][y] >= 50 && this.terrain[x][y] <= 62) {
            return 3;
        }
        if (this.terrain[x][y] >= 63 && this.terrain[x][y] <= 73) {
            return 2;
        }
        if (this.terrain[x][y] >= 75 && this.terrain[x][y] <= 75) {
            return 8;
        }
        if (this.terrain[x][y] == 74) {
            return 9;
        }
        return 6;
    }

    /**
     * Reports class 6, which costs 1000 in tileMoveCost, when hasMineAt or the opponent's
     * mineKnownAt answers true, or, with checkUnits set, when a live unit stands on the cell.
     */
    private byte terrainClass(final int x, final int y, final boolean checkUnits) {
        if (this.inBounds(x, y)) {
            if (this.armies[this.activeArmy].hasMineAt(x, y)) {
                return 6;
            }
            if (this.armies[this.activeArmy].getOpponent().mineKnownAt(x, y, this.armies[this.activeArmy].team)) {
                return 6;
            }
            if (checkUnits) {
                for (int i = 0; i < this.unitCount; ++i) {
                    final Unit unit;
                    if (!(unit = this.units[i]).dead && x == unit.tileX && y == unit.tileY) {
                        return 6;
                    }
                }
            }
            return this.classifyTerrain(x, y);
        }
        return 6;
    }

    public final int moveCost(final int x, final int y) {
        return this.tileMoveCost(x, y, true);
    }

    /**
     * Cost by class: 0 gives 10, 1 gives 0, 2 gives 20, 3 and 5 give 100, 4 gives 5, and 6 to 9
     * give 1000. movementCost then adds 10 and subtracts mobility.
     */
    public final int tileMoveCost(final int x, final int y, final boolean checkUnits) {
        int cost = 10;
        switch (this.terrainClass(x, y, checkUnits)) {
            case 0:
                cost = 10;
                break;
            case 1:
                cost = 0;
                break;
            case 2:
                cost = 20;
                break;
            case 3:
            case 5:
                cost = 100;
                break;
            case 4:
                cost = 5;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                cost = 1000;
                break;
            default:
                break;
        }
        return cost;
    }

    public final int toTileX(final int pixel) {
        return pixel / this.tileWidth;
    }

    public final int toTileY(final int pixel) {
        return pixel / this.tileHeight;
    }

    /**
     * Screen x of a tile's left edge under the current camera.
     */
    public final int tileToScreenX(final int tile) {
        return tile * this.tileWidth - this.cameraX;
    }

    public final int tileToScreenY(final int tile) {
        return tile * this.tileHeight - this.cameraY;
    }

    public final int pixelXOf(final int tile) {
        return tile * this.tileWidth;
    }

    public final int pixelYOf(final int tile) {
        return tile * this.tileHeight;
    }

    public final int cursorTileX() {
        return this.cursorPixelX / this.tileWidth;
    }

    public final int cursorTileY() {
        return this.cursorPixelY / this.tileHeight;
    }

    /**
     * First live unit on the cell in slot order, or null.
     */
    public final Unit unitAt(final int col, final int row) {
        for (int i = 0; i < this.unitCount; ++i) {
            final Unit unit = this.units[i];
            if (!unit.dead && col == unit.tileX && row == unit.tileY) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Searches from the last slot down, so with repeated ids the highest slot wins; -1 when no
     * slot has the id.
     */
    public final int unitIndexById(final int id) {
        for (int i = this.unitCount - 1; i >= 0; --i) {
            if (this.units[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Centres the minimap when it fits; otherwise slides it with the camera, from 0 at camera 0 to
     * minimapSpanX at maxCameraX. With 20 columns the span is -72, so at the right edge the
     * 200-pixel image runs from -72 to 128.
     */
    private void updateMinimapOrigin() {
        if (this.minimapSpanX > 0) {
            this.minimapX = 128 - 10 * this.mapWidth >> 1;
        } else {
            this.minimapX = this.cameraX * this.minimapSpanX / this.maxCameraX;
        }
        if (this.minimapSpanY > 0) {
            this.minimapY = 160 - 10 * this.mapHeight >> 1;
        } else {
            this.minimapY = this.cameraY * this.minimapSpanY / this.maxCameraY;
        }
    }

    /**
     * Height is 15 pixels per enabled item, capped at visibleCount, plus 5; width is the widest
     * enabled label plus 10.
     */
    private void layoutMenu(final Menu menu) {
        int visibleCount = menu.countItems(0, menu.itemCount - 1);
        if (visibleCount > menu.visibleCount) {
            visibleCount = menu.visibleCount;
        }
        int widest = 0;
        for (int i = 0; i < menu.itemCount; ++i) {
            final int stringWidth;
            if (!menu.disabled[i] && (stringWidth = this.font.getStringWidth(menu.firstItem + i)) > widest) {
                widest = stringWidth;
            }
        }
        menu.menuWidth = widest + 10;
        menu.menuHeight = visibleCount * 15 + 5;
    }

    /**
     * Per-frame logic: the label slides ease in, then the current mode advances. Modes 4, 19 and
     * 26 exist to run one step and move on.
     */
    private void updateGame() {
        this.messageTimer >>= 1;
        this.dialogTimer >>= 1;
        switch (this.mode) {
            case 1: {
                this.menuSlide >>= 2;
                break;
            }
            case 2: {
                this.loadStage = this.loadStep(this.loadStage);
                return;
            }
            case 3: {
                // The splash moves on once its time has passed.
                if (this.splashEnd < frameTime) {
                    this.enterMode(1);
                    return;
                }
                break;
            }
            case 4: {
                // Leaving mode 4 is where the level loads; enterMode does the work.
                if (this.multiplayer) {
                    this.enterMode(35);
                } else if (this.continueGame) {
                    this.enterMode(5);
                } else {
                    this.enterMode(29);
                }
                this.continueGame = false;
                return;
            }
            // A finished army moves the cursor at up to 12 pixels per frame, otherwise 6. The
            // army's update runs once, and a second time if it did not change the mode.
            case 5: {
                if (this.armies[this.activeArmy].finished) {
                    this.scrollCursor(12);
                } else {
                    this.scrollCursor(6);
                }
                this.armies[this.activeArmy].update();
                if (this.mode == 5) {
                    this.armies[this.activeArmy].update();
                    return;
                }
                break;
            }
            case 11: {
                // Reads pack resources one per pass until the frame's time is used up; once
                // resourceIndex reaches resourceCount - 1, mode 33 is entered again and now finds
                // the level images present.
                while (frameTime < this.nextFrameTime) {
                    if (this.resourceIndex >= this.resourceCount - 1) {
                        this.enterMode(33);
                        return;
                    }
                    this.loadProgress += this.resourceTable[this.resourceIndex][1];
                    try {
                        this.loadImages(this.resourceIndex, 1);
                    } catch (Exception ignored) {
                    }
                    frameTime = System.currentTimeMillis();
                }
                return;
            }
            case 19: {
                this.enterMode(2);
                return;
            }
            case 26: {
                this.enterMode(5);
                return;
            }
            case 28:
            case 32: {
                if (this.armies[this.activeArmy].finished) {
                    this.scrollCursor(12);
                    return;
                }
                this.scrollCursor(6);
                return;
            }
            // Slide-out: 1, 4, 16, 64, 256, then 1024 passes 256, so the mode requested from the
            // main menu is entered on the fifth frame.
            case 30: {
                this.menuSlide <<= 2;
                if (this.menuSlide > 256) {
                    this.enterMode(this.prevMode);
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Runs once per frame on the game thread. keyState is written by keyPressed and keyReleased on
     * the event thread, and only its difference from lastKeyState is acted on. A press and release
     * that both happen between two frames are therefore not seen. keys is the state this frame
     * acts on, so a press that lands while it runs is left for the next frame.
     */
    private void handleInput() {
        final short keys = this.keyState;
        if (this.lastKeyState != keys) {
            pressedKeys: {
                final short pressed;
                // pressed holds the keys newly pressed since the last frame. For example, last 0x04
                // and now 0x14 give pressed = 0x10.
                if ((pressed = (short) ((this.lastKeyState ^ keys) & keys)) != 0) {
                    // The labelled breaks route the press. break menuKeys hands pressed to
                    // handleMenuKey, a plain break scrolls the text by two lines, and break
                    // pressedKeys skips both.
                    menuKeys: {
                        switch (this.mode) {
                            case 1:
                            case 21:
                            case 22:
                            case 23:
                            case 24:
                            case 36: {
                                break menuKeys;
                            }
                            case 3: {
                                this.enterMode(1);
                                break pressedKeys;
                            }
                            case 5: {
                                // The army sees every change that includes a new press, with the
                                // full key state.
                                this.armies[this.activeArmy].handleKey(this.keyState);
                                if ((pressed & 0x20) != 0 && this.activeArmy == this.playerArmy && this.armies[this.activeArmy].state == 10) {
                                    this.enterMode(22);
                                    break pressedKeys;
                                }
                                if ((pressed & 0x40) != 0 && this.activeArmy == this.playerArmy && this.armies[this.activeArmy].state == 10) {
                                    // Bit 0x40 does what dialogId, set by updateCursorTarget,
                                    // says: 54 picks the next unit, 55 jumps to the next target
                                    // and sets cursorMode 2, finished and state 25, and 61 ends
                                    // the turn.
                                    switch (this.dialogId) {
                                        case 54: {
                                            this.armies[this.activeArmy].pickNext();
                                            break;
                                        }
                                        case 55: {
                                            this.targetIdx = this.findNextTarget(this.targetIdx - 1);
                                            this.cursorMode = 2;
                                            this.armies[this.activeArmy].finished = true;
                                            this.armies[this.activeArmy].state = 25;
                                            break;
                                        }
                                        case 61: {
                                            this.endTurn();
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    break pressedKeys;
                                }
                                if ((pressed & 0x100) != 0 && this.playerArmy == this.activeArmy) {
                                    this.enterMode(28);
                                    break pressedKeys;
                                }
                                if ((pressed & 0x200) != 0 && this.playerArmy == this.activeArmy && this.hoverIdx >= 0) {
                                    this.enterMode(34);
                                }
                                break pressedKeys;
                            }
                            case 6:
                            case 7: {
                                // Modes 6 and 7: up and down scroll one line; 0x10 or 0x40 frees
                                // the text and returns to the main menu.
                                if ((pressed & 0x10) == 0 && (pressed & 0x40) == 0) {
                                    if ((pressed & 0x8) != 0) {
                                        this.font.scrollDown(1);
                                    } else if ((pressed & 0x4) != 0) {
                                        this.font.scrollUp(1);
                                    }
                                    this.nextKeyRepeat = 0L;
                                    break pressedKeys;
                                }
                                try {
                                    if (this.mode == 6) {
                                        this.font.clearCache(95, 1);
                                    } else {
                                        this.font.clearCache(96, 1);
                                    }
                                } catch (Exception ignored) {
                                }
                                this.enterMode(1);
                                break pressedKeys;
                            }
                            case 11: {
                                break;
                            }
                            // Mode 20: 0x40 closes the command menu and picks the next unit; other
                            // keys drive the menu.
                            case 20: {
                                if ((pressed & 0x40) != 0) {
                                    this.enterMode(5);
                                    this.armies[this.activeArmy].pickNext();
                                    break pressedKeys;
                                }
                                break menuKeys;
                            }
                            case 25: {
                                if ((pressed & 0x40) != 0) {
                                    this.enterMode(1);
                                    break pressedKeys;
                                }
                                if ((pressed & 0x20) != 0) {
                                    this.enterMode(36);
                                }
                                break pressedKeys;
                            }
                            // Modes 28 and 37 return to the map on 0x10, 0x100 or 0x40.
                            case 28:
                            case 37: {
                                if ((pressed & 0x10) == 0 && (pressed & 0x100) == 0 && (pressed & 0x40) == 0) {
                                    break pressedKeys;
                                }
                                this.enterMode(5);
                                break pressedKeys;
                            }
                            // Mode 41: 0x40 gives the lost level up, marking it over and needing a
                            // reload; up or down fall through to mode 29's scrolling.
                            case 41: {
                                if ((pressed & 0x40) != 0) {
                                    this.levelOver = true;
                                    this.needsReload = true;
                                    this.enterMode(39);
                                    break pressedKeys;
                                }
                                if ((pressed & 0x8) == 0 && (pressed & 0x4) == 0) {
                                    break pressedKeys;
                                }
                            }
                            // Script view. Up and down scroll; 0x10 or 0x40 steps to the next row
                            // and returns to the map once that row's round is not the current one,
                            // or after a replay; 0x20 skips every remaining row of this round, or
                            // ends a replay at once.
                            case 29: {
                                if ((pressed & 0x8) != 0) {
                                    this.font.scrollDown(1);
                                } else if ((pressed & 0x4) != 0) {
                                    this.font.scrollUp(1);
                                }
                                this.nextKeyRepeat = 0L;
                                if ((pressed & 0x10) == 0 && (pressed & 0x40) == 0) {
                                    if ((pressed & 0x20) != 0) {
                                        if (this.savedScriptIndex < 0) {
                                            while (this.script[this.scriptIndex][0] == 0 || this.turnIndex >> 1 == this.script[this.scriptIndex][0]) {
                                                ++this.scriptIndex;
                                            }
                                        } else {
                                            this.scriptIndex = this.savedScriptIndex;
                                            this.savedScriptIndex = -1;
                                        }
                                        this.enterMode(5);
                                    }
                                    break pressedKeys;
                                }
                                ++this.scriptIndex;
                                // A row whose round is 0 never ends the sequence.
                                if (this.script[this.scriptIndex][0] != 0 && (this.savedScriptIndex >= 0 || this.turnIndex >> 1 != this.script[this.scriptIndex][0])) {
                                    if (this.savedScriptIndex >= 0) {
                                        this.scriptIndex = this.savedScriptIndex;
                                        this.savedScriptIndex = -1;
                                    }
                                    this.enterMode(5);
                                    break pressedKeys;
                                }
                                this.font.setText(this.script[this.scriptIndex][2] + 124, 108, 50);
                                this.font.setScroll(0);
                                break pressedKeys;
                            }
                            case 31: {
                                if ((pressed & 0x40) != 0) {
                                    this.enterMode(5);
                                    break pressedKeys;
                                }
                                if ((pressed & 0x20) != 0) {
                                    this.enterMode(38);
                                }
                                break pressedKeys;
                            }
                            // Mode 32: held directions steer the cursor; 0x40 returns to the unit
                            // menu, and 0x20 starts a strike of selectedCommand at the cursor if
                            // none is under way, then returns to the map.
                            case 32: {
                                this.setTargetDirections(this.keyState);
                                if ((pressed & 0x40) != 0) {
                                    this.enterMode(22);
                                    break pressedKeys;
                                }
                                if ((pressed & 0x20) != 0) {
                                    if (this.armies[this.activeArmy].attackType < 0) {
                                        this.armies[this.activeArmy].startPath(this.cursorPixelX, this.cursorPixelY, this.selectedCommand);
                                    }
                                    this.enterMode(5);
                                }
                                break pressedKeys;
                            }
                            // Mode 33: 0x10, 0x20 or 0x40 starts the level; other keys fall to the
                            // scroll after the switch.
                            case 33: {
                                if ((pressed & 0x10) == 0 && (pressed & 0x20) == 0 && (pressed & 0x40) == 0) {
                                    break;
                                }
                                this.enterMode(4);
                                break pressedKeys;
                            }
                            // Stats screen: 0x200 on the player's turn or 0x40 returns, up and
                            // down scroll between 0 and 5, and each press is also matched against
                            // the two key sequences.
                            case 34: {
                                if ((pressed & 0x200) != 0 && this.playerArmy == this.activeArmy) {
                                    this.enterMode(5);
                                }
                                if ((pressed & 0x40) != 0) {
                                    this.cheatIndex = 0;
                                    this.enterMode(5);
                                    break pressedKeys;
                                }
                                if ((pressed & 0x8) != 0) {
                                    if (++this.statsScroll > 5) {
                                        this.statsScroll = 5;
                                    }
                                } else if ((pressed & 0x4) != 0 && --this.statsScroll < 0) {
                                    this.statsScroll = 0;
                                }
                                // key sequences typed on the stats screen
                                if (!this.multiplayer && this.cheatIndex < this.keySequence.length && pressed == this.keySequence[this.cheatIndex]) {
                                    ++this.cheatIndex;
                                    if (this.cheatIndex == this.keySequence.length) {
                                        this.enterMode(40);
                                    }
                                    break pressedKeys;
                                }
                                if (!this.multiplayer && this.cheatIndex < this.cheatSequence.length && pressed == this.cheatSequence[this.cheatIndex]) {
                                    ++this.cheatIndex;
                                    if (this.cheatSequence.length == this.cheatIndex) {
                                        // Completing cheatSequence clears the active army's fog
                                        // and sets exposed on all of the opponent's slots.
                                        for (int i = 0; i < this.mapWidth; ++i) {
                                            for (int j = 0; j < this.mapHeight; ++j) {
                                                this.armies[this.activeArmy].unvisited[i][j] = false;
                                            }
                                        }
                                        final SideController opponent = this.armies[this.activeArmy].getOpponent();
                                        for (int k = 0; k < 15; ++k) {
                                            opponent.exposed[k] = true;
                                        }
                                        this.enterMode(5);
                                    }
                                    break pressedKeys;
                                }
                                this.cheatIndex = 0;
                                break pressedKeys;
                            }
                            // Mode 35: 0x10 or 0x20 begins the turn on the map.
                            case 35: {
                                if ((pressed & 0x10) == 0 && (pressed & 0x20) == 0) {
                                    break pressedKeys;
                                }
                                this.enterMode(5);
                                break pressedKeys;
                            }
                            // Mode 39: 0x20 retries the level through its intro, 0x40 goes to the
                            // main menu with no level in progress.
                            case 39: {
                                if ((pressed & 0x20) != 0) {
                                    this.enterMode(33);
                                    break pressedKeys;
                                }
                                if ((pressed & 0x40) != 0) {
                                    this.levelOver = true;
                                    this.enterMode(1);
                                }
                                break pressedKeys;
                            }
                            // Win text: up and down scroll; 0x10 or 0x40 shows the next row until
                            // scriptCount is reached, and 0x20 goes straight to the next level.
                            case 40: {
                                if ((pressed & 0x8) != 0) {
                                    this.font.scrollDown(1);
                                } else if ((pressed & 0x4) != 0) {
                                    this.font.scrollUp(1);
                                }
                                this.nextKeyRepeat = 0L;
                                if ((pressed & 0x10) == 0 && (pressed & 0x40) == 0) {
                                    if ((pressed & 0x20) != 0) {
                                        this.advanceLevel();
                                    }
                                    break pressedKeys;
                                }
                                ++this.scriptIndex;
                                if (this.scriptIndex < this.scriptCount) {
                                    this.font.setText(this.script[this.scriptIndex][2] + 124, 108, 50);
                                    this.font.setScroll(0);
                                    break pressedKeys;
                                }
                                this.advanceLevel();
                                break pressedKeys;
                            }
                            // Mode 42 asks whether to give up, with levelOver already true. 0x20
                            // saves and ends the level; 0x40 sets levelOver back and the level
                            // goes on.
                            case 42: {
                                if ((pressed & 0x20) != 0) {
                                    this.saveProgress();
                                    if (this.multiplayer) {
                                        this.activeArmy = (this.activeArmy + 1) % 2;
                                        this.enterMode(43);
                                        break pressedKeys;
                                    }
                                    this.enterMode(41);
                                    break pressedKeys;
                                }
                                if ((pressed & 0x40) != 0) {
                                    this.levelOver = false;
                                    this.enterMode(5);
                                }
                                break pressedKeys;
                            }
                            case 43: {
                                if ((pressed & 0x40) != 0) {
                                    this.enterMode(1);
                                }
                                break pressedKeys;
                            }
                            case 44: {
                                if ((pressed & 0x10) != 0) {
                                    this.enterMode(1);
                                }
                                break pressedKeys;
                            }
                            default: {
                                break pressedKeys;
                            }
                        }
                        if ((pressed & 0x8) != 0) {
                            this.font.scrollDown(2);
                        } else if ((pressed & 0x4) != 0) {
                            this.font.scrollUp(2);
                        }
                        this.nextKeyRepeat = 0L;
                        break pressedKeys;
                    }
                    this.handleMenuKey(pressed);
                }
            }
            final short released;
            // The byte cast keeps only bits 0x01 to 0x80, so releasing 0x100 or 0x200 alone is not
            // seen here. In mode 5 the army gets the new state; in mode 32 targetDirections
            // follows the keys directly.
            if ((released = (short) (byte) ((this.lastKeyState ^ keys) & this.lastKeyState)) != 0) {
                switch (this.mode) {
                    case 5: {
                        this.armies[this.activeArmy].setInputMode(this.keyState);
                        break;
                    }
                    case 32: {
                        this.targetDirections = this.keyState;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            this.lastKeyState = keys;
            return;
        }
        // keys held down: repeat scrolling
        switch (this.mode) {
            case 6:
            case 7:
            case 29:
            case 40:
            case 41: {
                // Scrolls by one line every 150 ms while up or down stays held.
                if (frameTime >= this.nextKeyRepeat) {
                    this.nextKeyRepeat = frameTime + 150L;
                    if ((this.keyState & 0x8) != 0) {
                        this.font.scrollDown(1);
                        return;
                    }
                    if ((this.keyState & 0x4) != 0) {
                        this.font.scrollUp(1);
                    }
                }
                break;
            }
            case 11:
            case 33: {
                if (frameTime >= this.nextKeyRepeat) {
                    this.nextKeyRepeat = frameTime + 150L;
                    if ((this.keyState & 0x8) != 0) {
                        this.font.scrollDown(2);
                        break;
                    }
                    if ((this.keyState & 0x4) != 0) {
                        this.font.scrollUp(2);
                    }
                    return;
                }
                break;
            }
            // Mode 28 pans the camera 10 pixels per frame and puts the cursor on the tile at the
            // middle of the margin box: cameraX 44 with margins 22 and 88 gives pixel 99, tile 4,
            // so cursorPixelX 88. It then falls through to mode 32's minimap update.
            case 28: {
                if ((this.keyState & 0x1) != 0) {
                    this.cameraX -= 10;
                } else if ((this.keyState & 0x2) != 0) {
                    this.cameraX += 10;
                }
                if ((this.keyState & 0x4) != 0) {
                    this.cameraY -= 10;
                } else if ((this.keyState & 0x8) != 0) {
                    this.cameraY += 10;
                }
                this.cameraX = this.clampCameraX(this.cameraX);
                this.cameraY = this.clampCameraY(this.cameraY);
                this.cursorPixelX = this.pixelXOf(this.toTileX(this.cameraX + (this.cameraMarginLeft + this.cameraMarginRight >> 1)));
                this.cursorPixelY = this.pixelYOf(this.toTileY(this.cameraY + (this.cameraMarginTop + this.cameraMarginBottom >> 1)));
            }
            case 32: {
                this.updateMinimapOrigin();
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * key is the newly pressed key set and must equal one value: 4 moves up, 8 down, 16 or 32
     * confirms, and 64 goes back. Any combined press matches nothing.
     */
    private void handleMenuKey(final short key) {
        // Mode 1 keeps the main menu; modes without a menu return at once.
        Menu menu = this.mainMenu;
        switch (this.mode) {
            case 1: {
                break;
            }
            case 20: {
                menu = this.unitCommandMenu;
                break;
            }
            case 21: {
                menu = this.soundMenu;
                break;
            }
            case 22: {
                menu = this.unitMenu;
                break;
            }
            case 23: {
                menu = this.actionMenu;
                break;
            }
            case 24: {
                menu = this.startMenu;
                break;
            }
            case 36: {
                menu = this.confirmMenu;
                break;
            }
            default: {
                return;
            }
        }
        switch (key) {
            case 4: {
                menu.move(true);
                return;
            }
            case 8: {
                menu.move(false);
                return;
            }
            case 16:
            case 32: {
                // Confirming plays track 7 unless musicTrack is 0.
                if (this.musicTrack != 0) {
                    this.playSound(7);
                }
                switch (this.mode) {
                    case 1: {
                        // Main menu: 26 back to the map, 27 start menu, 28 start menu with
                        // continueGame set (through mode 27), 29 and 31 text pages, 30 sound menu,
                        // 32 exit.
                        switch (this.mainMenu.firstItem + this.mainMenu.selectedIndex) {
                            case 26: {
                                this.enterMode(5);
                                break;
                            }
                            case 27: {
                                this.enterMode(24);
                                break;
                            }
                            case 28: {
                                this.enterMode(27);
                                break;
                            }
                            case 29: {
                                this.enterMode(6);
                                break;
                            }
                            case 30: {
                                this.enterMode(21);
                                break;
                            }
                            case 31: {
                                this.enterMode(7);
                                break;
                            }
                            case 32: {
                                this.enterMode(38);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        return;
                    }
                    case 20: {
                        boolean acted = false;
                        int action = 0;
                        // Every command except 33 first clears the reach data around the unit
                        // (selectUnit with false). It then marks the neighbouring cells where the
                        // command applies with the unit's actionPoints, which setCurrent's state
                        // works from.
                        if (this.unitCommandMenu.firstItem + this.unitCommandMenu.selectedIndex != 33) {
                            this.selectUnit(this.lastUnit, false);
                        }
                        switch (this.unitCommandMenu.firstItem + this.unitCommandMenu.selectedIndex) {
                            case 34: {
                                for (int i = Unit.DIRECTIONS.length - 2; i >= 0; i -= 2) {
                                    final int x = this.lastUnit.tileX + Unit.DIRECTIONS[i][0];
                                    final int y = this.lastUnit.tileY + Unit.DIRECTIONS[i][1];
                                    if (this.lastUnit.canHealAt(x, y)) {
                                        acted = true;
                                        this.setPathValue(x, y, (byte) this.lastUnit.actionPoints);
                                    }
                                }
                                action = 20;
                                break;
                            }
                            case 35: {
                                for (int i = Unit.DIRECTIONS.length - 2; i >= 0; i -= 2) {
                                    final int x = this.lastUnit.tileX + Unit.DIRECTIONS[i][0];
                                    final int y = this.lastUnit.tileY + Unit.DIRECTIONS[i][1];
                                    if (this.lastUnit.canDrainAt(x, y)) {
                                        acted = true;
                                        this.setPathValue(x, y, (byte) this.lastUnit.actionPoints);
                                    }
                                }
                                action = 19;
                                break;
                            }
                            case 36: {
                                for (int i = Unit.DIRECTIONS.length - 2; i >= 0; i -= 2) {
                                    final int x = this.lastUnit.tileX + Unit.DIRECTIONS[i][0];
                                    final int y = this.lastUnit.tileY + Unit.DIRECTIONS[i][1];
                                    if (this.lastUnit.canLayMineAt(x, y)) {
                                        acted = true;
                                        this.setPathValue(x, y, (byte) this.lastUnit.actionPoints);
                                    }
                                }
                                action = 17;
                                break;
                            }
                            case 37: {
                                for (int i = Unit.DIRECTIONS.length - 2; i >= 0; i -= 2) {
                                    final int x = this.lastUnit.tileX + Unit.DIRECTIONS[i][0];
                                    final int y = this.lastUnit.tileY + Unit.DIRECTIONS[i][1];
                                    if (this.lastUnit.canClearMineAt(x, y)) {
                                        acted = true;
                                        this.setPathValue(x, y, (byte) this.lastUnit.actionPoints);
                                    }
                                }
                                action = 18;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        // setCurrent runs only when at least one neighbouring cell qualified.
                        if (acted) {
                            this.armies[this.activeArmy].setCurrent(this.lastUnit, action);
                        }
                        // mode is set directly, so mode 5's entry actions do not run here.
                        this.mode = 5;
                        break;
                    }
                    case 21: {
                        // Toggling hides the label for the old state and shows the other, and the
                        // selection moves one step onto it: turning music off hides 48, shows 49
                        // and moves the selection from 48 to 49.
                        switch (this.soundMenu.firstItem + this.soundMenu.selectedIndex) {
                            case 48:
                            case 49: {
                                this.soundMenu.setHidden(48, this.musicOn);
                                this.musicOn = !this.musicOn;
                                this.stopSound(this.musicTrack);
                                this.soundMenu.setHidden(49, this.musicOn);
                                if (this.musicOn) {
                                    --this.soundMenu.selectedIndex;
                                } else {
                                    ++this.soundMenu.selectedIndex;
                                }
                                this.layoutMenu(this.soundMenu);
                                break;
                            }
                            case 50:
                            case 51: {
                                this.soundMenu.setHidden(50, this.vibrateOn);
                                this.vibrateOn = !this.vibrateOn;
                                this.soundMenu.setHidden(51, this.vibrateOn);
                                if (this.vibrateOn) {
                                    --this.soundMenu.selectedIndex;
                                } else {
                                    ++this.soundMenu.selectedIndex;
                                }
                                this.layoutMenu(this.soundMenu);
                                break;
                            }
                            case 52: {
                                this.enterMode(1);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        return;
                    }
                    case 22: {
                        // Unit menu: 15 map, 16 end turn, 17 minimap, 18 action menu, 19 replays
                        // the script from row 1, 20 stats, 21 levels, 22 save through mode 26, 23
                        // main menu, 24 give up, 25 mode 31.
                        switch (this.unitMenu.firstItem + this.unitMenu.selectedIndex) {
                            case 15: {
                                this.enterMode(5);
                                break;
                            }
                            case 16: {
                                this.endTurn();
                                break;
                            }
                            case 17: {
                                this.enterMode(28);
                                break;
                            }
                            case 18: {
                                this.enterMode(23);
                                break;
                            }
                            case 19: {
                                this.savedScriptIndex = this.scriptIndex;
                                this.scriptIndex = 1;
                                this.font.setText(this.script[this.scriptIndex][2] + 124, 108, 50);
                                this.font.setScroll(0);
                                this.enterMode(29);
                                break;
                            }
                            case 20: {
                                this.enterMode(34);
                                break;
                            }
                            case 21: {
                                this.enterMode(37);
                                break;
                            }
                            case 22: {
                                this.enterMode(26);
                                break;
                            }
                            case 23: {
                                this.enterMode(1);
                                break;
                            }
                            case 24: {
                                this.levelOver = true;
                                this.enterMode(42);
                                break;
                            }
                            case 25: {
                                this.enterMode(31);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        return;
                    }
                    case 23: {
                        switch (this.actionMenu.firstItem + this.actionMenu.selectedIndex) {
                            case 38: {
                                this.selectedCommand = 0;
                                this.enterMode(32);
                                break;
                            }
                            case 39: {
                                this.selectedCommand = 1;
                                this.enterMode(32);
                                break;
                            }
                            case 40: {
                                this.selectedCommand = 2;
                                this.enterMode(32);
                                break;
                            }
                            case 41: {
                                this.enterMode(22);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        return;
                    }
                    case 24: {
                        // Start menu: 42 campaign, 43 multiplayer, 44 back.
                        switch (this.startMenu.firstItem + this.startMenu.selectedIndex) {
                            case 42: {
                                // Continuing resumes at bestLevel; -1 (none) and 100 (multiplayer
                                // only) become level 1.
                                if (this.continueGame) {
                                    this.multiplayer = false;
                                    if (this.bestLevel < 0 || this.bestLevel == 100) {
                                        this.bestLevel = 1;
                                    }
                                    this.level = this.bestLevel;
                                    this.levelTextId = 113 + this.level - 1;
                                    this.enterMode(33);
                                    break;
                                }
                                // With campaign progress saved, mode 25 comes first; otherwise the
                                // difficulty menu (36) opens directly. The new campaign's values
                                // are set there, once it really begins.
                                if (this.bestLevel >= 1) {
                                    this.enterMode(25);
                                    break;
                                }
                                this.enterMode(36);
                                break;
                            }
                            case 43: {
                                this.multiplayer = true;
                                this.levelTextId = 112;
                                this.enterMode(33);
                                break;
                            }
                            case 44: {
                                this.continueGame = false;
                                this.enterMode(1);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        return;
                    }
                    // Difficulty chosen: a new campaign from level 1. difficulty is stored after
                    // enterMode(33), which does not read it.
                    case 36: {
                        this.multiplayer = false;
                        this.level = 1;
                        this.needsReload = true;
                        this.bestLevel = 1;
                        this.levelTextId = 113;
                        this.enterMode(33);
                        this.difficulty = this.confirmMenu.selectedIndex;
                        return;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 64: {
                // 0x40 backs out of the unit menu to the map and of the action menu to the unit
                // menu.
                if (this.mode == 22) {
                    this.enterMode(5);
                    return;
                }
                if (this.mode == 23) {
                    this.enterMode(22);
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Scans unit slots downward from index, wrapping below 0 to armyUnitTotal - 1 and trying at most
     * armyUnitTotal slots, so neutral units are not considered. Returns the first live, visible
     * enemy that the selected unit can target, or -1. Passing the current target minus one gives
     * the next one.
     */
    private int findNextTarget(int index) {
        final int selected;
        if ((selected = this.armies[this.activeArmy].selectedIndex) < 0) {
            return -1;
        }
        int tried = 0;
        do {
            if (index < 0) {
                index = this.armyUnitTotal - 1;
            }
            if (this.units[selected].side != this.units[index].side && !this.units[index].dead && !this.armies[this.playerArmy].unvisited[this.units[index].tileX][this.units[index].tileY] && this.units[selected].canHit(this.units[index])) {
                return index;
            }
            --index;
            ++tried;
        } while (tried < this.armyUnitTotal);
        return -1;
    }

    /**
     * Level 10 is the last: going past it ends the campaign with mode 44. Otherwise the next intro
     * starts and bestLevel records the level reached, so winning level 3 sets it to 4.
     */
    private void advanceLevel() {
        ++this.level;
        ++this.levelTextId;
        if (this.level <= 10) {
            this.enterMode(33);
            this.bestLevel = this.level;
            return;
        }
        this.levelOver = true;
        this.enterMode(44);
    }

    /**
     * Runs on the event thread. Each key sets its bit; the negative codes share bits with the
     * numeric keys beside them, and KEY_NUM1, 3, 7 and 9 set two direction bits at once, KEY_NUM1
     * being 4 | 1.
     */
    public final void keyPressed(final int key) {
        if (key == Canvas.KEY_NUM4 || key == -3) {
            this.keyState |= 1;
        }
        if (key == Canvas.KEY_NUM6 || key == -4) {
            this.keyState |= 2;
        }
        if (key == Canvas.KEY_NUM2 || key == -1) {
            this.keyState |= 4;
        }
        if (key == Canvas.KEY_NUM8 || key == -2) {
            this.keyState |= 8;
        }
        if (key == Canvas.KEY_NUM5 || key == -5) {
            this.keyState |= 0x10;
        }
        if (key == Canvas.KEY_NUM1) {
            this.keyState |= 5;
        }
        if (key == Canvas.KEY_NUM3) {
            this.keyState |= 6;
        }
        if (key == Canvas.KEY_NUM7) {
            this.keyState |= 9;
        }
        if (key == Canvas.KEY_NUM9) {
            this.keyState |= 0xa;
        }
        if (key == -6) {
            this.keyState |= 0x20;
        }
        if (key == -7) {
            this.keyState |= 0x40;
        }
        if (key == Canvas.KEY_POUND) {
            this.keyState |= 0x80;
        }
        if (key == Canvas.KEY_STAR) {
            this.keyState |= 0x100;
        }
        if (key == Canvas.KEY_NUM0) {
            this.keyState |= 0x200;
        }
    }

    /**
     * Clears the same bits keyPressed set, so releasing a two-bit key also clears a direction held
     * through another key: releasing KEY_NUM1 clears 1 and 4 even while KEY_NUM4 is down.
     */
    public final void keyReleased(final int key) {
        if (key == Canvas.KEY_NUM4 || key == -3) {
            this.keyState &= ~1;
        }
        if (key == Canvas.KEY_NUM6 || key == -4) {
            this.keyState &= ~2;
        }
        if (key == Canvas.KEY_NUM2 || key == -1) {
            this.keyState &= ~4;
        }
        if (key == Canvas.KEY_NUM8 || key == -2) {
            this.keyState &= ~8;
        }
        if (key == Canvas.KEY_NUM5 || key == -5) {
            this.keyState &= ~0x10;
        }
        if (key == Canvas.KEY_NUM1) {
            this.keyState &= ~5;
        }
        if (key == Canvas.KEY_NUM3) {
            this.keyState &= ~6;
        }
        if (key == Canvas.KEY_NUM7) {
            this.keyState &= ~9;
        }
        if (key == Canvas.KEY_NUM9) {
            this.keyState &= ~0xa;
        }
        if (key == -6) {
            this.keyState &= ~0x20;
        }
        if (key == -7) {
            this.keyState &= ~0x40;
        }
        if (key == Canvas.KEY_POUND) {
            this.keyState &= ~0x80;
        }
        if (key == Canvas.KEY_STAR) {
            this.keyState &= ~0x100;
        }
        if (key == Canvas.KEY_NUM0) {
            this.keyState &= ~0x200;
        }
    }

    /**
     * The bits that changed since the last call are added to scrollDirection, released ones
     * included, so a released direction keeps moving until scrollCursor stops it on a tile
     * boundary. Masks of 15 or less, direction bits only, bring back the corner cursor. Going from
     * 2 to 0 adds 2 again; scrollDirection then differs from targetDirections and the cursor eases
     * to the next boundary.
     */
    public final void setTargetDirections(final short directions) {
        this.addScrollDirection((short) (this.targetDirections ^ directions));
        if (directions <= 15) {
            this.cursorMode = 1;
        }
        this.targetDirections = directions;
    }

    /**
     * Adds the four direction bits and clears each one's opposite, so 1 and 2, or 4 and 8, are
     * never both set afterwards.
     */
    private void addScrollDirection(final short directions) {
        this.scrollDirection |= directions & 0xf;
        if ((directions & 1) != 0) {
            this.scrollDirection &= ~2;
        }
        if ((directions & 2) != 0) {
            this.scrollDirection &= ~1;
        }
        if ((directions & 4) != 0) {
            this.scrollDirection &= ~8;
        }
        if ((directions & 8) != 0) {
            this.scrollDirection &= ~4;
        }
    }

    /**
     * Sets targetDirections towards tile (col, row) and returns the resulting scrollDirection.
     * Mid-tile while moving towards larger x or y, cursorTileX still names the tile being left,
     * because pixel / tileWidth rounds down, so dx or dy is reduced by one. Within one tile of the
     * goal the step speed drops to 3.
     */
    public final short steerTo(final int col, final int row) {
        int dx = col - this.cursorTileX();
        int dy = row - this.cursorTileY();
        if ((this.scrollDirection & 2) != 0) {
            --dx;
        }
        if ((this.scrollDirection & 8) != 0) {
            --dy;
        }
        if (Math.abs(dx) < 2 && this.scrollSpeedX > 3) {
            this.scrollSpeedX = 3;
        }
        if (Math.abs(dy) < 2 && this.scrollSpeedY > 3) {
            this.scrollSpeedY = 3;
        }
        if (dx > 0) {
            this.targetDirections |= 2;
        } else if (dx < 0) {
            this.targetDirections |= 1;
        } else {
            this.targetDirections &= ~3;
        }
        if (dy < 0) {
            this.targetDirections |= 4;
        } else if (dy > 0) {
            this.targetDirections |= 8;
        } else {
            this.targetDirections &= ~0xc;
        }
        this.addScrollDirection(this.targetDirections);
        return this.scrollDirection;
    }

    /**
     * Moves the cursor along scrollDirection, speeding up by one pixel each frame up to maxSpeed.
     * Once the wanted directions differ, an axis stops at its next tile boundary, its speed set to
     * (pixels left) / 3 + 1 so it lands there. Moving right at speed 6 from 70 with 22-pixel
     * tiles: 76, 81, 84, 86, 87, 88, and 88 stops the axis.
     */
    private void scrollCursor(final int maxSpeed) {
        if (frameTime > this.nextBlinkTime) {
            this.animFrame = (this.animFrame + 1) % 2;
            this.nextBlinkTime = frameTime + 100L;
        }
        if ((this.scrollDirection & 0xF) != 0) {
            if ((this.scrollDirection & 0x1) != 0) {
                this.cursorPixelX -= this.scrollSpeedX++;
            } else if ((this.scrollDirection & 0x2) != 0) {
                this.cursorPixelX += this.scrollSpeedX++;
            }
            if ((this.scrollDirection & 0x4) != 0) {
                this.cursorPixelY -= this.scrollSpeedY++;
            } else if ((this.scrollDirection & 0x8) != 0) {
                this.cursorPixelY += this.scrollSpeedY++;
            }
            this.moveCursor(this.cursorPixelX, this.cursorPixelY);
            if (this.scrollDirection != this.targetDirections) {
                // stop on a tile boundary, or slow down to reach one
                if (this.cursorPixelX % this.tileWidth == 0 && this.scrollDirection != 0) {
                    this.scrollDirection &= ~1;
                    this.scrollDirection &= ~2;
                    // With both axes stopped, the tile under the cursor is looked at again.
                    if (this.scrollDirection == 0) {
                        this.updateCursorTarget();
                    }
                } else if ((this.targetDirections & 0x1) == 0 && (this.targetDirections & 0x2) == 0) {
                    if ((this.scrollDirection & 0x2) != 0) {
                        this.scrollSpeedX = (this.tileWidth - this.cursorPixelX % this.tileWidth) / 3 + 1;
                    } else if ((this.scrollDirection & 0x1) != 0) {
                        this.scrollSpeedX = this.cursorPixelX % this.tileWidth / 3 + 1;
                    }
                }
                if (this.cursorPixelY % this.tileHeight == 0 && this.scrollDirection != 0) {
                    this.scrollDirection &= ~4;
                    this.scrollDirection &= ~8;
                    if (this.scrollDirection == 0) {
                        this.updateCursorTarget();
                    }
                } else if ((this.targetDirections & 0x4) == 0 && (this.targetDirections & 0x8) == 0) {
                    if ((this.scrollDirection & 0x8) != 0) {
                        this.scrollSpeedY = (this.tileHeight - this.cursorPixelY % this.tileHeight) / 3 + 1;
                    } else if ((this.scrollDirection & 0x4) != 0) {
                        this.scrollSpeedY = this.cursorPixelY % this.tileHeight / 3 + 1;
                    }
                }
            }
            if (this.scrollSpeedX > maxSpeed) {
                this.scrollSpeedX = maxSpeed;
            }
            if (this.scrollSpeedY > maxSpeed) {
                this.scrollSpeedY = maxSpeed;
            }
        }
    }

    /**
     * Works out what is under the stopped cursor: hoverIdx, the cursor style, the bottom-right
     * label and the target list. Only army units on visible tiles count as hovered. The label is
     * 54 by default, 61 when the army has no next unit, and 55 when a target exists. With a
     * selection and nothing hovered on a reachable tile, cursorMode keeps its value.
     */
    public final void updateCursorTarget() {
        final int col = this.toTileX(this.cursorPixelX);
        final int row = this.toTileY(this.cursorPixelY);
        final int selected = this.armies[this.activeArmy].selectedIndex;
        this.hoverIdx = -1;
        this.dialogId = 54;
        for (int i = 0; i < this.armyUnitTotal; ++i) {
            if (this.hoverIdx < 0 && !this.units[i].dead && this.units[i].tileX == col && this.units[i].tileY == row && !this.armies[this.playerArmy].unvisited[col][row]) {
                this.hoverIdx = i;
                break;
            }
        }
        if (selected >= 0) {
            if (this.hoverIdx >= 0) {
                if (this.units[this.hoverIdx].side != this.activeArmy) {
                    if (this.units[selected].canHit(this.units[this.hoverIdx])) {
                        this.cursorMode = 2;
                    } else {
                        this.cursorMode = 3;
                    }
                } else {
                    this.cursorMode = 1;
                }
            } else if (this.getDistance(col, row) == -1) {
                this.cursorMode = 3;
            }
        } else {
            this.cursorMode = 1;
        }
        if (this.armies[this.activeArmy].nextUnitIndex(selected) < 0) {
            this.dialogId = 61;
        }
        // The current target is kept if still valid, and the count walks findNextTarget round the
        // ring back to it. Targets in slots 7 and 4 with no earlier target give targetIdx 7, then
        // 4, then 7 again, so targetCount is 2.
        this.targetIdx = this.findNextTarget(this.targetIdx);
        this.targetCount = 0;
        int candidate = this.targetIdx;
        if (this.targetIdx >= 0) {
            do {
                ++this.targetCount;
                candidate = this.findNextTarget(candidate - 1);
            } while (this.targetIdx != candidate);
            this.dialogId = 55;
        }
    }

    /**
     * Turns the connected class-4 area around (x, y) into class 5, indices 19, 20 and 21 becoming
     * 16, 17 and 18. A changed tile is no longer class 4, so it is not entered twice and the
     * recursion ends.
     */
    private void flood(final int x, final int y) {
        if (this.classifyTerrain(x, y) != 4) {
            return;
        }
        switch (this.terrain[x][y]) {
            case 19: {
                this.terrain[x][y] = 16;
                break;
            }
            case 20: {
                this.terrain[x][y] = 17;
                break;
            }
            case 21: {
                this.terrain[x][y] = 18;
                break;
            }
            default: {
                break;
            }
        }
        this.flood(x - 1, y);
        this.flood(x + 1, y);
        this.flood(x, y - 1);
        this.flood(x, y + 1);
    }

    /**
     * Inverse of flood: the connected class-5 area becomes class 4. Only class 4 and 5 tiles are
     * written to saves, so these are the tiles loadSave restores.
     */
    public final void drain(final int x, final int y) {
        if (this.classifyTerrain(x, y) != 5) {
            return;
        }
        switch (this.terrain[x][y]) {
            case 16: {
                this.terrain[x][y] = 19;
                break;
            }
            case 17: {
                this.terrain[x][y] = 20;
                break;
            }
            case 18: {
                this.terrain[x][y] = 21;
                break;
            }
            default: {
                break;
            }
        }
        this.drain(x + 1, y);
        this.drain(x - 1, y);
        this.drain(x, y - 1);
        this.drain(x, y + 1);
    }

    /**
     * After flooding, every unit slot on a class-5 tile goes through the active army's
     * retreatUnit. Mines of either army on class-5 tiles are washed away: their slots are freed.
     */
    public final void floodAt(final int x, final int y) {
        this.flood(x, y);
        for (int i = 0; i < this.unitCount; ++i) {
            if (this.classifyTerrain(this.units[i].tileX, this.units[i].tileY) == 5) {
                this.armies[this.activeArmy].retreatUnit(this.units[i]);
            }
        }
        for (int i = 0; i < this.armies.length; ++i) {
            for (int j = 0; j < 15; ++j) {
                if (!this.armies[i].slotFree[j] && this.classifyTerrain(this.armies[i].mineCells[j][0], this.armies[i].mineCells[j][1]) == 5) {
                    this.armies[i].slotFree[j] = true;
                    this.armies[i].exposed[j] = false;
                }
            }
        }
    }

    /**
     * Integer square root by Newton steps that round the average up, starting from 16383 for
     * values of 2^24 and above, 1023 from 2^16, else 63, 7 or the value itself. Steps stop once
     * they no longer shrink, and a final check takes one off when the result is one too high. 360
     * runs 63, 34, 22, 19, 19 and returns 19; 6 reaches 3, and since 6 / 3 = 2 with no remainder
     * it returns 2; 0 and below return 0.
     */
    private static int isqrt(final int value) {
        int result = value;
        if (value <= 0) {
            return 0;
        }
        int guess;
        if ((value & ~0xFFFF) > 0) {
            guess = (value & ~0xFFFFFF) > 0 ? 16383 : 1023;
        } else {
            guess = (value & 0xFF00) > 0 ? 63 : value > 4 ? 7 : value;
        }
        while (true) {
            final int sum = value / guess + guess;
            guess = (sum >> 1) + (sum & 1);
            if (result <= guess) {
                break;
            }
            result = guess;
        }
        if (value / result == result - 1 && value % result == 0) {
            --result;
        }
        return result;
    }
}
