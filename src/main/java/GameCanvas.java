/*
 * Runs a side-scrolling platform game on a 128×128 full-screen canvas. The constructor loads
 * sprites, text, saved settings and tone data, then schedules a GameTick task every 30 ms. update
 * advances a state machine keyed by state, then forces a synchronous paint, which draws the screen
 * chosen by nextState and often changes state itself. Levels come from a map resource of tile ids
 * and attribute bytes: buildLevel turns marker attributes into rows of the shared object table,
 * triggers, crates and lifts, while scrollBuffer and drawTiles keep a 17×13-tile offscreen buffer
 * in step with a camera held in thousandths of a pixel. All game data lives in static fields
 * shared by every method, and the static idx doubles as a loop counter for many of them. Dialogs,
 * story pages, name entry and the high-score list are further states, with scores and progress
 * kept in record stores and optionally sent over HTTP.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends the Nokia full-screen canvas, so the soft keys arrive as the key codes KEY_SOFTKEY1 and
 * KEY_SOFTKEY2 that update and paint compare against.
 */
public class GameCanvas extends FullCanvas {

    /**
     * When 1, pressing key 1 during play ends the level at once and scores it like a level
     * finished at the exit pad.
     */
    public static int cheatEnabled = 0;
    public final int origin;
    /**
     * The owning MIDlet; update calls its exitGame once state 900 is reached.
     */
    public static main midlet;
    public static Timer gameTimer;
    /**
     * Offscreen tile buffer of 136×104 pixels, 17×13 tiles; the extra column and row let it cover
     * the 128×96 play area at any sub-tile scroll offset.
     */
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    /**
     * Direct graphics of the tile buffer, used for horizontally mirrored tiles and the vertically
     * flipped beam overlay.
     */
    public DirectGraphics directOffscreen;
    /**
     * Minimap with one pixel per map tile, drawn by buildLevel and shown by the map dialog.
     */
    public static Image levelImage;
    public static Graphics levelGraphics;
    /**
     * Valid only while paint runs: paint stores its Graphics here and clears both fields at the
     * end, so helpers called from update see null and skip their drawing.
     */
    public Graphics screenGraphics;
    public DirectGraphics directScreen;
    public static RecordStore scoreStore;
    /**
     * Seven characters edited on the name entry screen, which reads charAt 0 to 6; loadHighScores
     * leaves it as seven dots before that screen appears.
     */
    public static String playerName = "       ";
    public static int score = 0;
    /**
     * Six names and scores, rank 0 first, filled by loadHighScores and readScores and dropped when
     * a level starts loading.
     */
    public static String[] highNames;
    public static int[] highScores;
    /**
     * Position 0 to 6 of the character being edited on the name entry screen.
     */
    public static int nameCursor = 0;
    /**
     * Seven characters edited on the name entry screen; only loadHighScores allocates it, so it
     * must run before that screen.
     */
    public static char[] nameChars;
    /**
     * Hold "YES" or "NO"; loadGame sets them from the save before the constructor appends them to
     * the menu labels.
     */
    public static String effectsEnabled = "YES";
    public static String musicEnabled = "YES";
    public static Image[] sprites;
    /**
     * Only the most recent key is kept: any release clears both values, even while another key is
     * still held.
     */
    public static int lastKey;
    public static int gameAction;
    /**
     * state chooses the logic update runs and nextState the screen paint draws; they differ while
     * work is hidden, e.g. state 11 with nextState 0 loads a level behind the closing bars.
     */
    public static int state = 0;
    public static int nextState = 0;
    public static Image tileSheet;
    public static int tilesPerRow = 0;
    /**
     * Fade counter: gray levels on the intro screens and black alpha on the menu; steps of 25 or
     * 50 take it from 250 to 0.
     */
    public static int fadeLevel;
    /**
     * Shared loop counter for many methods; a method that loops with it overwrites the caller's
     * value, and loops end early by setting it past their bound.
     */
    public static int idx;
    /**
     * Frames left before input is read again on the dialog and name entry screens; also the short
     * wait in state 72.
     */
    public static int waitTimer = 0;
    /**
     * Index into menuLabels; the main menu cycles 0 to 7 and the pause menu 1 to 5.
     */
    public static int menuIndex = 1;
    public static Random random;
    public static int lives = 0;
    /**
     * Object table of 70 rows: [0] is -1 free, 0 hidden, 1 updated and drawn, -99 updated only;
     * [1] sprite slot, [2] x, [3] y in pixels, [4] anchor, [5] DirectGraphics transform, [6] to
     * [10] type-specific, with [7] / 100 choosing the behaviour in updateObjects.
     */
    public static int[][] objects;
    /**
     * Number of non-free rows, recounted by createObject; updateObjects and drawObjects scan rows
     * below it, which reaches every used row only while the used rows sit together from row 0.
     */
    public static int objectCount = 0;
    /**
     * Player feet position in thousandths of a pixel; 24500 is pixel 24.
     */
    public static int playerX = 0;
    public static int playerY = 0;
    /**
     * Pixel copies of the player position taken each play tick, used by the hit boxes in
     * updateObjects and updateLifts.
     */
    public static int playerPixelX = 0;
    public static int playerPixelY = 0;
    /**
     * Rows of the player object and of the muzzle flash object shown beside it while shooting.
     */
    public static int playerIndex = 0;
    public static int cursorIndex = 0;
    /**
     * 0 faces right, 1 left, -1 after stepping onto a lift or teleporting; -1 blocks firing,
     * selects the lift camera in autoScroll and shows sprite 8 when idle.
     */
    public static int facing = 0;
    /**
     * Last playerAction direction; a change resets animTimer so the new walk frame shows at once.
     */
    public static int lastAction = -1;
    public static int animTimer = 0;
    /**
     * Row of the intro logo object; it keeps its default 0, which is the row the first
     * createObject call fills in an empty table.
     */
    public static int logoIndex;
    /**
     * Map tile ids and attribute bytes, mapWidth × mapHeight each, row-major; the attributes drive
     * collision, movement rules and the markers buildLevel reads.
     */
    public static byte[] tileMap;
    public static byte[] tileAttr;
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    /**
     * Camera position in whole tiles, cameraX / 8000 and cameraY / 8000; the lastCamera values let
     * scrollCamera tell when a new column or row has to be drawn.
     */
    public static int cameraTileX = 0;
    public static int cameraTileY = 0;
    public static int lastCameraTileX = -1;
    public static int lastCameraTileY = -1;
    public static int[][] levelTable;
    public static int levelIndex = 0;
    /**
     * Level code and story group currently loaded, so buildLevel reloads the map or the tile sheet
     * only when they change; -1 forces a reload.
     */
    public static int loadedLevelId = -1;
    public static int loadedIconSet = -1;
    /**
     * 1 closes black bars over the screen and 2 opens them, 4 pixels per paint; transitionProgress
     * runs 0 to 68 in steps of 4, so the checks for exactly 64 and 68 are reached, and
     * transitioning is 1 while the bars move.
     */
    public static int transition = 0;
    public static int transitionProgress = 0;
    public static int transitioning = 0;
    /**
     * Set when a level finishes loading; the results and game over screens turn the difference
     * into minutes and seconds.
     */
    public static long levelStartTime;
    public static long currentTime;
    public static long elapsedSeconds = 0;
    public static long elapsedMinutes = 0;
    /**
     * Camera top-left in thousandths of a pixel, kept inside the map by scrollCamera and
     * centerCamera.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Negative sub-tile remainder (0 to -7) at which the tile buffer is drawn, so the view scrolls
     * by single pixels between whole tiles.
     */
    public static int viewOffsetX = 0;
    public static int viewOffsetY = 0;
    /**
     * Respawn point: handleGravity saves the player position on every tick spent standing on
     * floor, and the death code restores it.
     */
    public static int savedPlayerX = 0;
    public static int savedPlayerY = 0;
    public static int savedCameraX = 0;
    public static int savedCameraY = 0;
    /**
     * Set by a shot and cleared only while no key is down, so holding fire gives a single shot.
     */
    public static int fireHeld = 0;
    public static Sound[] sounds;
    /**
     * 1 while the menu is opened from play; it changes the selectable range, the background and
     * what items 1 and 5 do.
     */
    public static int pauseMenu = 0;
    /**
     * blinkTimer counts 3 to 0, and blinkPhase flips each time it runs out, driving every blinking
     * element.
     */
    public static int blinkTimer = 0;
    public static int blinkPhase = 0;
    /**
     * Shield opening in degrees, 0 closed, stepping by -15 to at least -100 while '*' is held;
     * while non-zero it also prevents contact damage.
     */
    public static int shieldAngle = 0;
    public static int shieldBlink = 0;
    /**
     * Paints left of the white shield flash after the shield stops an enemy shot.
     */
    public static int hitFlash = 0;
    /**
     * Shield charge 0 to 400, drained by 1 per paint while the shield is fully open and refilled
     * by 2 per paint without '*'.
     */
    public static int energy = 400;
    public static int lastSoundIndex = 0;
    /**
     * Intro step: 0 fades the strip over the logo in, 1 holds it and fades it out, 2 is done.
     */
    public static int introPhase = 0;
    /**
     * Typewriter state for drawText: typeIndex is the line index being typed, charsShown its
     * visible length, typingActive 1 until that line is complete.
     */
    public static int typingActive = 0;
    public static int charsShown = 0;
    public static int unusedFlag = 0;
    public static int typeIndex = 0;
    /**
     * Shot pool of 10: [0] code (0 free, 1 flying right, 2 flying left, 11/12 and 21/22 enemy
     * shots still showing their flash), [1] x, [2] y, [3] colour, 0xff for the player's and
     * 16768512 for enemy shots.
     */
    public static int[][] particles;
    /**
     * Explosion pool of 10: [0] kind (0 free, 1 small, 2 large), [1] x, [2] y, [3] current sprite
     * slot.
     */
    public static int[][] animations;
    /**
     * Teleport pads, 20 rows: [0] state (0 unused, 1 ready, 2 to 5 teleport steps, 10 locked), [1]
     * x, [2] y, [3] pair id or -99 for an exit pad, [4] row of its indicator object.
     */
    public static int[][] triggers;
    /**
     * Object rows of the lifts in build order; the first 0 ends the list in updateLifts.
     */
    public static int[] liftIndices;
    /**
     * Crates, 10 rows: [0] id (0 free), [1] x, [2] y, [3] row of a linked beam top or 0, [4]
     * content code built in buildLevel.
     */
    public static int[][] cargoCrates;
    /**
     * Alternates 1 and 0 on each drawEffects call; explosion frames advance only on the calls that
     * see 0.
     */
    public static int animToggle = 0;
    /**
     * Lift row the player is at, or -1; updateLifts recomputes it every play tick.
     */
    public static int hoverObject = 0;
    /**
     * 1 while a lift carrying the player moves; walking then only turns the player and the shield
     * cannot open.
     */
    public static int liftMoving = 0;
    /**
     * Top edge of the dialog box while it opens; the box spans screen rows wipeY to 128 - wipeY.
     */
    public static int wipeY = 0;
    /**
     * Robot offsets: ceilingOffset shifts their shots, ceilingGap is how far below a robot the
     * floor is probed; both are single statics, so the robot kind built last in buildLevel sets
     * them for all robots.
     */
    public static int ceilingOffset = 0;
    public static int ceilingGap = 0;
    /**
     * 1 after pressing down: shots leave 4 pixels lower, the player shows sprite 0x13, and
     * patroller contact and enemy shots skip that sprite.
     */
    public static short aimLevel = 0;
    /**
     * 1 while the player falls; it blocks walking, firing, lifts and most damage, and a lift
     * catching the player clears it.
     */
    public static short climbing = 0;
    /**
     * Knockback direction: 1 pushes right, 2 left, 0 none.
     */
    public static short knockDirection = 0;
    /**
     * Pixels fallen per tick, raised by one each tick; landing resets it to 4.
     */
    public static int fallCounter = 0;
    /**
     * Pad animation step; while non-zero it also blocks firing, pausing and enemy shot hits.
     */
    public static int animStep = 0;
    /**
     * Switch object that called a lift, or -1; that switch blinks until the lift arrives.
     */
    public static int carriedObject = -1;
    /**
     * Pulses between 0 or 50 and 250 by 50 per paint; used as a colour channel for pulsing
     * drawings.
     */
    public static int shade = 0;
    public static short shadeDirection;
    /**
     * Positive: knockback ticks left; -1: dying; 0: normal.
     */
    public static short hurtTimer = 0;
    /**
     * 1 requests a HUD redraw; values 101 to 140 count down a pulsing frame around the health bar.
     */
    public static short hudDirty = 0;
    /**
     * 0 to 400; the HUD bar is 40 pixels wide, one pixel per 10 points.
     */
    public static int health = 400;
    public static String[] menuLabels;
    /**
     * animCycle counts 3 to 0 and slowCycle 2 to 0 once per updateObjects call, pacing robot
     * turning and body animation.
     */
    public static int animCycle = 0;
    public static int slowCycle = 0;
    /**
     * Robot sprite for walk frames 1 to 5; frames 4 and 5 are drawn mirrored, so the five form a
     * turn from one side to the other.
     */
    public static int[] walkFrames;
    /**
     * Robot sight range in pixels at level index 0; each level index adds 15.
     */
    public static int baseRange = 100;
    /**
     * Dialog step: 0 none, 1 requested by update, 2 box opening, 3 content shown.
     */
    public static int actionState = 0;
    /**
     * Dialog content, drawn by paint state 30 and acted on by update state 30.
     */
    public static int actionType = 0;
    /**
     * Last selectable row and highlighted row of the dialog; -1 in the cursor means nothing to
     * choose, and the next confirm closes it.
     */
    public static int menuMax = 0;
    public static int menuCursor = 0;
    /**
     * Pad and crate the open dialog refers to.
     */
    public static int selectedTrigger = -1;
    public static int selectedCargo = 0;
    /**
     * Dialog rows of the crate's two options, computed by paint, or -1 when absent.
     */
    public static int optionAIndex = 0;
    public static int optionBIndex = 0;
    /**
     * Progress bar width 0 to 108; isLoading is 1 while it fills, and update ignores confirm keys
     * meanwhile.
     */
    public static int loadProgress = 0;
    public static int isLoading = 0;
    /**
     * Open crate contents of each kind; -1 means the level's story group does not use that kind,
     * and reaching 0 readies the exit pads.
     */
    public static int slotsA = 0;
    public static int slotsB = 0;
    /**
     * Collected items: keyCount refills health with '#', ammoCount readies pads, gemCount opens
     * crates marked with content over 100.
     */
    public static int ammoCount = 0;
    public static int gemCount = 0;
    public static int keyCount = 0;
    /**
     * storyPhase 0 waits for the bars, 1 shows briefing pages, 2 level results, 3 game over and
     * score entry; subState is the page or step within it.
     */
    public static int storyPhase = 0;
    public static int subState = 0;
    /**
     * Paints left for the top bar message, and its textTable index.
     */
    public static int messageTimer = 0;
    public static int messageId = 0;
    /**
     * 1 when the player is within 12 pixels sideways of the last cargo object updated; robots
     * neither start chasing, shoot nor hurt by contact then.
     */
    public static int nearPlayer = 0;
    /**
     * Bottom bar arrow flag and how far left of the right edge it is drawn.
     */
    public static int showArrow = 0;
    public static int arrowOffset = 0;
    /**
     * Rotation and remaining paints of the ring shown after a '#' refill.
     */
    public static int ringAngle = 0;
    public static int ringTimer = 0;
    /**
     * Line offset on the help screen, and textTable index of the first line of the current story
     * page.
     */
    public static int scrollOffset = 0;
    /**
     * Number returned by the score server after an upload.
     */
    public static int onlineScore = 0;
    /**
     * 0 until the score has been written locally; -1 after a failed upload wrote it, so later
     * steps skip writing it again.
     */
    public static int scoresSaved = 0;
    /**
     * Left edge that centres the minimap: 64 minus half the map width.
     */
    public static int menuOffsetX = 0;
    public static InputStream textStream;
    /**
     * Text entries from LAN.TXT, one per line; loadStrings fills indexes 0 to 189.
     */
    public static String[] textTable;
    public static RecordStore saveStore;
    /**
     * 1 once a save exists, which makes menu item 1 reachable.
     */
    public static int saveLoaded = 0;
    /**
     * 1 during a teleport, which keeps the shield from opening.
     */
    public static int shieldBlocked = 0;

    /**
     * Sets up tables, sprites, text and saved settings, then schedules the game task; later steps
     * use what earlier ones load, e.g. the menu labels need textTable and the sound flags from the
     * save.
     */
    public GameCanvas(main parentMidlet) {
        origin = 0;
        midlet = parentMidlet;
        // Must come before loadSprites, which writes into the sprites array made here.
        initLevelBuffers();
        loadSprites();
        // 191 slots, one more than loadStrings reads.
        textTable = new String[191];
        loadStrings();
        // Reads lives, level index, score and the sound flags before the labels below append the
        // flags.
        loadGame();
        // Fixed pools: 10 shots, 10 explosions, 20 pads, 10 lift entries and 10 crates.
        particles = new int[10][4];
        animations = new int[10][4];
        triggers = new int[20][5];
        liftIndices = new int[10];
        cargoCrates = new int[10][5];
        // Sprites 37, 38, 39 show a turn; frames 4 and 5 reuse 38 and 37 mirrored.
        walkFrames = new int[5];
        walkFrames[0] = 37;
        walkFrames[1] = 38;
        walkFrames[2] = 39;
        walkFrames[3] = 38;
        walkFrames[4] = 37;
        // Labels for menuIndex 0 to 7; update rebuilds items 2 and 3 from entries 7 or 8 after
        // each confirm.
        menuLabels = new String[8];
        menuLabels[0] = textTable[0x01];
        menuLabels[1] = textTable[0x02];
        menuLabels[2] = textTable[0x03] + effectsEnabled;
        menuLabels[3] = textTable[0x04] + musicEnabled;
        menuLabels[4] = textTable[0x63];
        menuLabels[5] = textTable[0x06];
        menuLabels[6] = textTable[0x1a];
        menuLabels[7] = textTable[0x1b];
        // Each row is one level. [0] holds the icon set in the hundreds and the map number below
        // that; [1] holds the story group. 205 makes buildLevel load icons2.png and level5.NOK.
        // Rows 8 and 9 stay zero; the story code moves to the ending after index 7.
        levelTable = new int[10][2];
        levelTable[0][0] = 101;
        levelTable[0][1] = 1;
        levelTable[1][0] = 102;
        levelTable[1][1] = 1;
        levelTable[2][0] = 103;
        levelTable[2][1] = 1;
        levelTable[3][0] = 104;
        levelTable[3][1] = 1;
        levelTable[4][0] = 205;
        levelTable[4][1] = 2;
        levelTable[5][0] = 206;
        levelTable[5][1] = 2;
        levelTable[6][0] = 207;
        levelTable[6][1] = 2;
        levelTable[7][0] = 208;
        levelTable[7][1] = 2;
        // Nine tone sequences built from hex data; indexes 0, 1 and 8 are played only with music
        // on, the others only with effects on, all through playSound.
        sounds = new Sound[9];

        // A failing entry ends this block, leaving it and every later entry null.
        try {
            sounds[0] = new Sound(hexToBytes("024a3a400400e91c460b23049182c8c12620460b31049181482ca412520b29049381682c9c125a0460b23049182c8c12620460b31049181482ca412520b290493820dc146e0b27049682cb4125a0b2d0511824b41646092d0330599824cc166609310370598824dc0b4165a092d05968288c125a0b23049681982ccc12660b33049881482ca40c4000"), 1);
            sounds[1] = new Sound(hexToBytes("024a3a400400751c82302302102303102102302082102902902702902302302102303102102302082102902902702902d02d02102d0491810820b40820840cc0cc0c40cc0b40b40840b41246042082d020821033033031033000"), 1);
            sounds[2] = new Sound(hexToBytes("024a3a4004000b1c82342d437400"), 1);
            sounds[3] = new Sound(hexToBytes("024a3a4004000b1c83742d423400"), 1);
            sounds[4] = new Sound(hexToBytes("024a3a400400091c82d42d4000"), 1);
            sounds[5] = new Sound(hexToBytes("024a3a4004000d1c8234234234234000"), 1);
            sounds[6] = new Sound(hexToBytes("024a3a4004000d1c8290270290270000"), 1);
            sounds[7] = new Sound(hexToBytes("024a3a400400111c82f42d42b42d42f42b4000"), 1);
            sounds[8] = new Sound(hexToBytes("024a3a4004008b1c82304918108208c124604208230491820c4126204208310498810820c4126208290494810820a41252042082904948209c124e04208270493810820b4125a0460a23021041b824dc08408c14460000"), 1);
        } catch (Exception e) {
        }

        random = new Random();
        gameTimer = new Timer();
        // Runs a GameTick for this canvas every 30 ms, starting now.
        gameTimer.schedule(new GameTick(this), 0, 30);
    }

    /**
     * Stores the Canvas game action and the raw code of the pressed key for update and paint to
     * poll.
     */
    public void keyPressed(int keyCode) {
        gameAction = getGameAction(keyCode);
        lastKey = keyCode;
    }

    /**
     * Any release clears both; handlers also zero them themselves to consume a press.
     */
    public void keyReleased(int keyCode) {
        gameAction = 0;
        lastKey = 0;
    }

    /**
     * Runs the logic for the current state and ends with a synchronous repaint. lastKey is read
     * as a key code (KEY_SOFTKEY1 and KEY_SOFTKEY2 are the left and right soft keys) and
     * gameAction as a Canvas game action.
     */
    public void update() {
        switch (state) {
            // Start: sets up the first logo and hands over to the intro states 70 to 72.
            case 0:
                waitTimer = 1;
                state = 70;
                nextState = 70;
                fadeLevel = 250;
                // The returned row is 0 in an empty table, which is logoIndex's default; sprite 0
                // is loaded next, so the object can be drawn once state 70 activates it.
                createObject(0, 0, 0, 0x14, 0, 1, 0, 0, 0, 0);
                loadSprite(0, "/iecom.png");
                break;
            // Main or pause menu: confirm acts on menuIndex, left and right cycle it.
            case 10:
                if (gameAction == FIRE || lastKey == KEY_SOFTKEY1 || lastKey == KEY_NUM5) {
                    gameAction = 0;
                    lastKey = 0;
                    switch (menuIndex) {
                        // New game: story state 300 in phase 0 waits for the closing bars, then
                        // briefs level 0.
                        case 0:
                            resetGame();
                            // Forces buildLevel to load the tile sheet again for the first group.
                            loadedIconSet = -1;
                            transition = 1;
                            transitionProgress = 0;
                            state = 300;
                            nextState = 300;
                            storyPhase = 0;
                            subState = 0;
                            levelIndex = 0;
                            lives = 5;
                            score = 0;
                            if (musicEnabled == "YES") {
                                playSound(1, 0);
                            }
                            break;
                        // When paused, item 1 resumes play; otherwise it loads the level at
                        // levelIndex, as restored by loadGame, through state 11.
                        case 1:
                            if (pauseMenu == 1) {
                                state = 20;
                                nextState = 20;
                                pauseMenu = 0;
                            } else {
                                resetGame();
                                transition = 1;
                                transitionProgress = 0;
                                // nextState 0 draws nothing under the closing bars.
                                state = 11;
                                nextState = 0;
                            }
                            break;
                        case 2:
                            if (effectsEnabled == "YES") {
                                effectsEnabled = "NO";
                            } else {
                                effectsEnabled = "YES";
                            }
                            break;
                        case 3:
                            if (musicEnabled == "YES") {
                                musicEnabled = "NO";
                                // Stops only the sound started last.
                                sounds[lastSoundIndex].stop();
                            } else {
                                musicEnabled = "YES";
                            }
                            break;
                        case 4:
                            state = 400;
                            nextState = 400;
                            scrollOffset = 0;
                            break;
                        // Exit; from the pause menu lives, level index and score are saved first.
                        case 5:
                            if (pauseMenu == 1) {
                                saveGame();
                            }
                            state = 900;
                            nextState = 0;
                            break;
                        // High-score table: state 310 waits for a key while nextState 320 draws
                        // the table.
                        case 6:
                            loadHighScores();
                            state = 310;
                            nextState = 320;
                            break;
                        // About pages: 310 then 311, one key each.
                        case 7:
                            state = 310;
                            nextState = 310;
                            break;
                    }
                    // Rebuilds the sound labels after every confirm, from entries 7 and 8.
                    if (effectsEnabled == "YES") {
                        menuLabels[2] = textTable[0x03] + textTable[7];
                    } else {
                        menuLabels[2] = textTable[0x03] + textTable[8];
                    }
                    if (musicEnabled == "YES") {
                        menuLabels[3] = textTable[0x04] + textTable[7];
                    } else {
                        menuLabels[3] = textTable[0x04] + textTable[8];
                    }
                }
                // Without a save, item 1 is skipped: from 2 left lands on 0, and from 0 right
                // lands on 2; both ends wrap between 0 and 7.
                if (gameAction == LEFT) {
                    gameAction = 0;
                    lastKey = 0;
                    if (pauseMenu == 0) {
                        if (saveLoaded == 0) {
                            if (menuIndex == 2) {
                                menuIndex = 1;
                            }
                        }
                        if (menuIndex > 0) {
                            menuIndex--;
                        } else {
                            menuIndex = 7;
                        }
                    } else {
                        // The pause menu wraps within 1 to 5.
                        if (menuIndex > 1) {
                            menuIndex--;
                        } else {
                            menuIndex = 5;
                        }
                    }
                }
                if (gameAction == RIGHT) {
                    gameAction = 0;
                    lastKey = 0;
                    if (pauseMenu == 0) {
                        if (saveLoaded == 0 && menuIndex == 0) {
                            menuIndex = 1;
                        }
                        if (menuIndex < 7) {
                            menuIndex++;
                        } else {
                            menuIndex = 0;
                        }
                    } else {
                        if (menuIndex < 5) {
                            menuIndex++;
                        } else {
                            menuIndex = 1;
                        }
                    }
                }
                break;
            // Level loading runs behind the closing bars; paint raises transitionProgress by 4 per
            // paint, so 64 and 68 are each seen once.
            case 11:
                if (transitionProgress == 64) {
                    // Shows text entry 9 in the bottom bar while the screen is covered.
                    nextState = 19;
                }
                // Fully covered: free menu data, build the level and start opening the bars.
                if (transitionProgress == 68) {
                    highNames = null;
                    highScores = null;
                    nameChars = null;
                    clearObject(logoIndex);
                    // Sprites 0 and 1 hold the menu images; state 72 loads them again.
                    sprites[0] = null;
                    sprites[1] = null;
                    System.gc();
                    resetGame();
                    transition = 2;
                    state = 20;
                    nextState = 20;
                    hudDirty = 1;
                    // buildLevel ends in centerCamera, which positions the camera without drawing;
                    // scrollBuffer(0) then fills the whole tile buffer.
                    buildLevel(levelIndex);
                    nextState = 20;
                    scrollBuffer(0);
                    levelStartTime = System.currentTimeMillis();
                }
                break;
            // Play tick: input, player movement, lifts, gravity, knockback, death and respawn,
            // then camera scrolling.
            case 20:
                showArrow = 1;
                arrowOffset = 0;
                // A crate counter at 0 means every crate of that kind is done: dialog 7 shows
                // once, and -1 keeps it from repeating.
                if (slotsA == 0) {
                    if (levelTable[levelIndex][1] == 1) {
                        if (actionState == 0) {
                            actionState = 1;
                            actionType = 7;
                            slotsA = -1;
                            if (musicEnabled == "YES") {
                                playSound(8, 1);
                            }
                        }
                    }
                }
                if (slotsB == 0) {
                    if (levelTable[levelIndex][1] == 2) {
                        if (actionState == 0) {
                            actionState = 1;
                            actionType = 7;
                            slotsB = -1;
                            if (musicEnabled == "YES") {
                                playSound(8, 1);
                            }
                        }
                    }
                }
                // Pausing waits until no pad animation or transition runs.
                if (lastKey == KEY_SOFTKEY2 && (animStep == 0 && transitionProgress == 0)) {
                    if (effectsEnabled == "YES") {
                        playSound(4, 1);
                    }
                    state = 10;
                    nextState = 10;
                    pauseMenu = 1;
                    menuIndex = 1;
                }
                // Key 0 opens the map dialog with the minimap centred.
                if (lastKey == KEY_NUM0 && actionState == 0) {
                    actionState = 1;
                    actionType = 10;
                    // A 100-tile-wide map gives 64 - 50 = 14.
                    menuOffsetX = 64 - levelImage.getWidth() / 2;
                    lastKey = 0;
                }
                // '#' spends keyCount to refill health; ringTimer blocks another refill until the
                // 40-paint ring ends.
                if (lastKey == KEY_POUND && keyCount > 0 && ringTimer == 0) {
                    keyCount--;
                    hudDirty = 1;
                    health = 400;
                    ringTimer = 40;
                    messageTimer = 40;
                    messageId = 98;
                }
                // Up first tries a crate, then a lift: the player must stand more than 10 pixels
                // inside the lift's 40-pixel width, and attribute 8 must sit at the lift's x + 24
                // for it to go up.
                if (gameAction == UP && hurtTimer == 0 && climbing == 0) {
                    checkCargoPickup();
                    // With the lift at x 100, player pixels 111 to 129 qualify.
                    if (hoverObject != -1 && objects[hoverObject][9] == 0 && playerX / 1000 - 10 > objects[hoverObject][2] && playerX / 1000 + 10 < objects[hoverObject][2] + 40) {
                        if (getTileAt(objects[hoverObject][2] + 24, objects[hoverObject][3]) == 8) {
                            objects[hoverObject][9] = 1;
                            setSprite(playerIndex, 8);
                            facing = -1;
                        } else {
                            aimLevel = 0;
                        }
                    } else if (aimLevel == 1) {
                        // Up away from a usable lift leaves the down pose.
                        aimLevel = 0;
                    }
                }
                // Down sends the lift down where attribute 9 sits at its x + 32; otherwise the
                // player takes the down pose.
                if (gameAction == DOWN && hurtTimer == 0 && climbing == 0) {
                    if (hoverObject != -1 && objects[hoverObject][9] == 0 && (playerX / 1000 - 10 > objects[hoverObject][2] && playerX / 1000 + 10 < objects[hoverObject][2] + 40)) {
                        if (getTileAt(objects[hoverObject][2] + 32, objects[hoverObject][3]) == 9) {
                            objects[hoverObject][9] = 2;
                            setSprite(playerIndex, 8);
                            facing = -1;
                            aimLevel = 0;
                        } else {
                            setSprite(playerIndex, 0x13);
                            aimLevel = 1;
                        }
                    } else {
                        // Away from any idle lift, down takes the down pose.
                        if ((hoverObject != -1 && objects[hoverObject][9] == 0) || hoverObject == -1) {
                            setSprite(playerIndex, 0x13);
                            aimLevel = 1;
                        }
                    }
                }
                // Walking is blocked by attribute 2 sixteen pixels ahead, by knockback, falling
                // and the teleport pose (sprite 9); on a moving lift the player only turns.
                if (gameAction == RIGHT && getTileAt(playerX / 1000 + 16, playerY / 1000) != 2 && hurtTimer == 0 && climbing == 0 && getSprite(playerIndex) != 9) {
                    facing = 0;
                    if (liftMoving == 0) {
                        playerAction(6);
                    } else {
                        setSprite(playerIndex, 2);
                        setFlip(playerIndex, DirectGraphics.FLIP_HORIZONTAL);
                    }
                }
                if (gameAction == LEFT && getTileAt(playerX / 1000 - 16, playerY / 1000) != 2 && hurtTimer == 0 && climbing == 0 && getSprite(playerIndex) != 9) {
                    facing = 1;
                    if (liftMoving == 0) {
                        playerAction(4);
                    } else {
                        setSprite(playerIndex, 2);
                        setFlip(playerIndex, 0);
                    }
                }
                // One shot per press: it starts at the player, 16 pixels above the feet or 12 in
                // the down pose, and heads right for facing 0 (direction 1) or left for facing 1
                // (direction 2); colour 0xff marks it as the player's.
                if (gameAction == FIRE && fireHeld == 0 && facing != -1 && hurtTimer == 0 && climbing == 0) {
                    if (animStep == 0 && transitioning == 0) {
                        updateParticles(facing + 1, playerX / 1000, playerY / 1000 + aimLevel * 4 - 16, 0xff);
                        if (effectsEnabled == "YES") {
                            playSound(5, 1);
                        }
                        if (aimLevel == 0) {
                            setSprite(playerIndex, 3);
                        } else {
                            setSprite(playerIndex, 0x14);
                        }
                        fireHeld = 1;
                        if (facing == 0) {
                            // The muzzle flash sits 15 pixels ahead and 23 pixels (19 in the down
                            // pose) above the feet.
                            setPosition(cursorIndex, playerX / 1000 + 15, playerY / 1000 - 23 + aimLevel * 4);
                        } else {
                            setPosition(cursorIndex, playerX / 1000 - 15, playerY / 1000 - 23 + aimLevel * 4);
                        }
                        setFlip(cursorIndex, getFlip(playerIndex));
                        activateObject(cursorIndex);
                        // The shot pose lasts two more ticks before the code below restores it.
                        animTimer = 2;
                    }
                }
                // While a shot pose shows, count down, then restore the standing or down pose and
                // hide the muzzle; any other pose hides it at once.
                if (getSprite(playerIndex) == 3 || getSprite(playerIndex) == 0x14) {
                    if (animTimer > 0) {
                        animTimer--;
                    } else {
                        if (aimLevel == 0) {
                            setSprite(playerIndex, 2);
                        } else {
                            setSprite(playerIndex, 0x13);
                        }
                        deactivateObject(cursorIndex);
                    }
                } else {
                    deactivateObject(cursorIndex);
                }
                // Moves lifts and sets hoverObject for the checks that follow and for the next
                // tick.
                updateLifts();
                // '*' holds the standing sprite while the shield is drawn by paint; with no key at
                // all the player idles and fire is re-armed.
                if (lastKey == KEY_STAR && hurtTimer == 0) {
                    setSprite(playerIndex, 2);
                } else if (gameAction == 0 && lastKey == 0 && hurtTimer == 0) {
                    lastAction = 0;
                    fireHeld = 0;
                    // On a moving lift with facing -1 the idle pose is sprite 8.
                    if (hoverObject != -1 && liftMoving == 1 && facing == -1 && actionState == 0) {
                        setSprite(playerIndex, 8);
                    } else {
                        if (aimLevel == 0) {
                            setSprite(playerIndex, 2);
                        } else {
                            setSprite(playerIndex, 0x13);
                        }
                    }
                    if (facing == -1) {
                        setSprite(playerIndex, 8);
                    }
                }
                // Gravity is skipped during knockback and dying.
                if (hurtTimer == 0) {
                    handleGravity();
                }
                // Knockback: each of the 3 hurt ticks pushes 4 pixels, 12 in all, unless attribute
                // 2 lies 10 pixels that way, and scrolls the camera by the same amount.
                if (hurtTimer > 0 && knockDirection == 0) {
                    hurtTimer--;
                }
                if (hurtTimer > 0 && knockDirection == 1) {
                    hurtTimer--;
                    if (getTileAt(playerX / 1000 + 10, playerY / 1000) != 2) {
                        playerX += 4000;
                        scrollCamera(6, 4000);
                    }
                }
                if (hurtTimer > 0 && knockDirection == 2) {
                    hurtTimer--;
                    if (getTileAt(playerX / 1000 - 10, playerY / 1000) != 2) {
                        playerX -= 4000;
                        scrollCamera(4, 4000);
                    }
                }
                // Dropping more than 20 pixels below the map kills at once and starts the closing
                // bars.
                if (playerY / 1000 > (mapHeight * 8 + 20) && hurtTimer == 0) {
                    health = 0;
                    transitionProgress = 0;
                    transition = 1;
                    hurtTimer = -1;
                } else {
                    // Health gone: enter the dying sequence.
                    if (hurtTimer == 0 && health <= 0) {
                        hurtTimer = -1;
                        animTimer = 0;
                        // Stores the spot of death as the respawn point.
                        savePosition();
                    }
                    // Dying: every ninth tick the pose steps from 0x1c or 0x16 to 0x1e, then to
                    // 0x1f; the 0x1f check runs before 0x1f is set, so the bars start closing one
                    // step later.
                    if (hurtTimer < 0) {
                        health = 0;
                        if (animTimer > 0) {
                            animTimer--;
                        } else {
                            animTimer = 8;
                            if (getSprite(playerIndex) == 0x1f) {
                                if (transitionProgress == 0) {
                                    transitionProgress = 0;
                                    transition = 1;
                                }
                            }
                            if (getSprite(playerIndex) == 0x1e) {
                                setSprite(playerIndex, 0x1f);
                            }
                            if (getSprite(playerIndex) == 0x1c || getSprite(playerIndex) == 0x16) {
                                setSprite(playerIndex, 0x1e);
                            }
                        }
                    }
                }
                // Screen covered after a death: lose a life and respawn, or go to the game over
                // screen when none are left.
                if (transitionProgress == 68) {
                    if (health == 0) {
                        health = 400;
                        hurtTimer = 0;
                        lives--;
                        transition = 2;
                        hudDirty = 1;
                        // No lives left: clear all 70 rows, reset, and show phase 3 with the play
                        // time.
                        if (lives == 0) {
                            idx = 0;
                            while (idx < 70) {
                                clearObject(idx);
                                idx++;
                            }
                            resetGame();
                            if (musicEnabled == "YES") {
                                playSound(1, 1);
                            }
                            loadedIconSet = -1;
                            state = 300;
                            nextState = 300;
                            showArrow = 0;
                            storyPhase = 3;
                            subState = 1;
                            typeIndex = 0;
                            currentTime = System.currentTimeMillis();
                            // E.g. 125 seconds gives 2 minutes and 5 seconds, shown as 2:05.
                            elapsedSeconds = (currentTime - levelStartTime) / 1000;
                            elapsedMinutes = elapsedSeconds / 60;
                            elapsedSeconds -= elapsedMinutes * 60;
                        }
                        // Back to the last standing spot; at a lift the player snaps to its top.
                        playerX = savedPlayerX;
                        playerY = savedPlayerY;
                        if (hoverObject != -1) {
                            playerY = objects[hoverObject][3] * 1000;
                        }
                        // centerCamera does not draw, so the whole buffer is redrawn next.
                        centerCamera();
                        scrollBuffer(0);
                    }
                }
                // Facing decides the flip last, overriding flips set earlier in this tick.
                if (facing == 1) {
                    setFlip(playerIndex, DirectGraphics.FLIP_HORIZONTAL);
                } else {
                    setFlip(playerIndex, 0);
                }
                // Pixel values for drawing and for the hit boxes in updateObjects and updateLifts.
                playerPixelX = playerX / 1000;
                playerPixelY = playerY / 1000;
                setPosition(playerIndex, playerPixelX, playerPixelY);
                autoScroll();
                // Ends the level at once, scored like reaching the exit pad.
                if (cheatEnabled == 1) {
                    if (lastKey == KEY_NUM1) {
                        idx = 0;
                        while (idx < 70) {
                            clearObject(idx);
                            idx++;
                        }
                        resetGame();
                        state = 300;
                        nextState = 300;
                        showArrow = 0;
                        storyPhase = 2;
                        subState = 1;
                        currentTime = System.currentTimeMillis();
                        elapsedSeconds = (currentTime - levelStartTime) / 1000;
                        elapsedMinutes = elapsedSeconds / 60;
                        // Bonus is 7500 per level number minus 10 per second played, at least 0:
                        // level index 2 after 400 seconds gives 22500 - 4000 = 18500.
                        long bonus = (levelIndex + 1) * 7500 - elapsedSeconds * 10;
                        if (bonus < 0) {
                            bonus = 0;
                        }
                        score = (int) (score + bonus);
                        elapsedSeconds -= elapsedMinutes * 60;
                    }
                }
                break;
            // Dialog tick: cursor movement and confirm; content and row layout come from paint
            // state 30.
            case 30:
                showArrow = 0;
                // waitTimer ignores input for its remaining frames. After that, up and down move
                // the cursor between 0 and menuMax, and each move waits 5 frames, so a press
                // moves one row and a held key repeats.
                if (waitTimer > 0) {
                    waitTimer--;
                } else {
                    waitTimer = 0;
                    if (gameAction == UP) {
                        if (menuCursor > 0) {
                            if (effectsEnabled == "YES") {
                                playSound(4, 1);
                            }
                            menuCursor--;
                            waitTimer = 5;
                        }
                    }
                    if (gameAction == DOWN) {
                        if (menuCursor < menuMax && menuCursor != -1 && menuMax != -1) {
                            if (effectsEnabled == "YES") {
                                playSound(4, 1);
                            }
                            menuCursor++;
                            waitTimer = 5;
                        }
                    }
                }
                // Confirm is ignored while the progress bar fills.
                if (isLoading == 0) {
                    if (gameAction == FIRE || lastKey == KEY_SOFTKEY1 || lastKey == KEY_NUM5 || (lastKey == KEY_NUM0 && actionType == 10)) {
                        showArrow = 1;
                        if (effectsEnabled == "YES") {
                            playSound(3, 1);
                        }
                        lastKey = 0;
                        gameAction = 0;
                        // The last row, or a dialog without choices, closes the dialog and redraws
                        // the tile buffer that the box covered.
                        if (menuMax == menuCursor || menuCursor == -1) {
                            scrollBuffer(0);
                            actionState = 0;
                            state = 20;
                            nextState = 20;
                            menuCursor = 0;
                        } else {
                            switch (actionType) {
                                // Pad dialog: row 0 spends one ammoCount to make this pad and its
                                // partner with the same pair id ready, switching both indicators
                                // to sprite 0x19.
                                case 1:
                                    if (menuCursor == 0) {
                                        if (ammoCount > 0) {
                                            menuCursor = -1;
                                            menuMax = -1;
                                            triggers[selectedTrigger][0] = 1;
                                            objects[triggers[selectedTrigger][4]][1] = 0x19;
                                            int other = 0;
                                            // Stops at the first partner found.
                                            while (other < 20) {
                                                if (other != selectedTrigger) {
                                                    if (triggers[other][3] == triggers[selectedTrigger][3]) {
                                                        triggers[other][0] = 1;
                                                        objects[triggers[other][4]][1] = 0x19;
                                                        other = 20;
                                                    }
                                                }
                                                other++;
                                            }
                                            actionType = 2;
                                            ammoCount--;
                                        }
                                    }
                                    break;
                                case 2:
                                    menuCursor = -1;
                                    menuMax = -1;
                                    break;
                                // Crate dialog. Row 0 toggles the beams whose id matches the crate
                                // and writes the attribute cell at each beam's bottom object: 0
                                // when switched on, 1 when off.
                                case 3:
                                    if (menuCursor == 0) {
                                        idx = 0;
                                        while (idx < objectCount) {
                                            if (objects[idx][7] == 500) {
                                                if (objects[idx][8] == cargoCrates[selectedCargo][0]) {
                                                    if (objects[idx][10] == 0) {
                                                        objects[idx][10] = 1;
                                                        // Relies on the bottom object sitting in the row
                                                        // after the top one, as buildLevel creates them back
                                                        // to back.
                                                        tileAttr[((objects[idx + 1][3] / 8) * mapWidth) + (objects[idx + 1][2] / 8)] = 0;
                                                    } else {
                                                        objects[idx][10] = 0;
                                                        tileAttr[((objects[idx + 1][3] / 8) * mapWidth) + (objects[idx + 1][2] / 8)] = 1;
                                                    }
                                                }
                                            }
                                            idx++;
                                        }
                                    }
                                    // Option A: one fewer crate of kind A, and the last one
                                    // readies the exit pads (pair id -99); the progress bar runs
                                    // next and the crate's tens digit is spent.
                                    if (menuCursor == optionAIndex) {
                                        actionType = 5;
                                        slotsA--;
                                        if (slotsA == 0) {
                                            int trig = 0;
                                            while (trig < 20) {
                                                if (triggers[trig][3] == -99) {
                                                    objects[triggers[trig][4]][1] = 0x19;
                                                    triggers[trig][0] = 1;
                                                }
                                                trig++;
                                            }
                                        }
                                        loadProgress = 0;
                                        isLoading = 0;
                                        cargoCrates[selectedCargo][4] = cargoCrates[selectedCargo][4] - 10;
                                    }
                                    // Option B spends the units digit; while crates of kind B
                                    // remain, dialog 9 shows the count.
                                    if (menuCursor == optionBIndex) {
                                        slotsB--;
                                        if (slotsB > 0) {
                                            actionType = 9;
                                        }
                                        if (slotsB == 0) {
                                            int trig = 0;
                                            while (trig < 20) {
                                                if (triggers[trig][3] == -99) {
                                                    objects[triggers[trig][4]][1] = 0x19;
                                                    triggers[trig][0] = 1;
                                                }
                                                trig++;
                                            }
                                        }
                                        cargoCrates[selectedCargo][4]--;
                                    }
                                    // An emptied crate without a linked beam is removed.
                                    if (cargoCrates[selectedCargo][4] == 0) {
                                        if (cargoCrates[selectedCargo][3] == 0) {
                                            cargoCrates[selectedCargo][0] = 0;
                                        }
                                    }
                                    break;
                                // Cases 5, 6 and 10 only mark the dialog as having no choices, so
                                // the next confirm closes it.
                                case 5:
                                    menuCursor = -1;
                                    menuMax = -1;
                                    break;
                                case 6:
                                    menuCursor = -1;
                                    menuMax = -1;
                                    break;
                                case 10:
                                    menuCursor = -1;
                                    menuMax = -1;
                                    break;
                            }
                        }
                    }
                }
                break;
            // Loads the menu images and, once waitTimer runs out, opens the menu with music and a
            // fade from black; the loads repeat on every waiting tick.
            case 72:
                deactivateObject(logoIndex);
                clearObject(logoIndex);
                resetGame();
                loadSprite(0, "/logo.png");
                loadSprite(1, "/i.png");
                menuIndex = 0;
                if (waitTimer > 0) {
                    waitTimer--;
                } else {
                    state = 10;
                    nextState = 10;
                    typeIndex = 0;
                    fadeLevel = 0xfa;
                    if (musicEnabled == "YES") {
                        playSound(0, 1);
                    }
                }
                break;
            case 310:
                showArrow = 1;
                arrowOffset = 59;
                if (lastKey != 0) {
                    lastKey = 0;
                    // Select also sets gameAction, which the menu would take as a new confirm.
                    gameAction = 0;
                    // First key on the about page shows page 311, the next returns to the menu.
                    if (nextState == 310) {
                        nextState = 311;
                    } else {
                        state = 10;
                        nextState = 10;
                        showArrow = 0;
                        arrowOffset = 0;
                    }
                }
                break;
            // Exit.
            case 900:
                midlet.exitGame();
                break;
        }
        // serviceRepaints makes paint run before update returns, so state changes made in paint
        // are seen by the next tick.
        repaint();
        serviceRepaints();
    }

    /**
     * Draws the screen for nextState and advances blink, pulse, fade and transition counters once
     * per call; several screens also change state or consume keys, so paint is part of the game
     * logic.
     */
    public void paint(Graphics gfx) {
        screenGraphics = gfx;
        directScreen = DirectUtils.getDirectGraphics(screenGraphics);
        // blinkPhase flips on every fourth paint.
        if (blinkTimer > 0) {
            blinkTimer--;
        } else {
            blinkTimer = 3;
            if (blinkPhase == 0) {
                blinkPhase = 1;
            } else {
                blinkPhase = 0;
            }
        }
        // shade falls by 50 while above 50, then rises by 50 to 250, and so on.
        if (shadeDirection == 0) {
            if (shade > 50) {
                shade -= 50;
            } else {
                shadeDirection = 1;
            }
        } else {
            if (shade < 250) {
                shade += 50;
            } else {
                shadeDirection = 0;
            }
        }
        switch (nextState) {
            // Menu: its own background, or the frozen level under a translucent red layer when
            // paused.
            case 10:
                if (pauseMenu == 0) {
                    gfx.setColor(0xa80000);
                    gfx.fillRect(0, 0, 128, 128);
                    gfx.drawImage(sprites[0], 3, 21, 20);
                    gfx.drawImage(sprites[1], 64, 118, 17);
                }
                if (pauseMenu == 1) {
                    gfx.setClip(0, 16, 128, 96);
                    gfx.drawImage(offscreenImage, viewOffsetX, viewOffsetY + 16, 20);
                    drawObjects(directScreen);
                    directScreen.setARGBColor(0x99ff0000);
                    gfx.fillRect(0, 16, 128, 96);
                    gfx.setClip(0, 0, 128, 128);
                }
                gfx.setColor(0xfdd000);
                gfx.fillRect(0, 76, 128, 16);
                gfx.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                gfx.setColor(0xffffff);
                // The label gets a one-pixel black outline from four offset copies before the
                // white text.
                String menuText = menuLabels[menuIndex];
                gfx.setColor(0);
                gfx.drawString(menuText, 63, 80, 17);
                gfx.drawString(menuText, 65, 80, 17);
                gfx.drawString(menuText, 64, 80 - 1, 17);
                gfx.drawString(menuText, 64, 80 + 1, 17);
                gfx.setColor(0xffffff);
                gfx.drawString(menuText, 64, 80, 17);
                // Blinking arrows drawn in black, gray and white layers for a shaded look.
                if (blinkPhase == 1) {
                    gfx.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    gfx.setColor(0);
                    gfx.drawString("<", 10, 80, 17);
                    gfx.drawString("<", 13, 80, 17);
                    gfx.drawString(">", 118, 80, 17);
                    gfx.drawString(">", 115, 80, 17);
                    gfx.setColor(0xaaaaaa);
                    gfx.drawString("<", 12, 80, 17);
                    gfx.drawString(">", 116, 80, 17);
                    gfx.setColor(0xffffff);
                    gfx.drawString("<", 11, 80, 17);
                    gfx.drawString(">", 117, 80, 17);
                }
                // Fades in from black: 250 drops by 50 per paint and is used as the alpha of a
                // black fill, so five paints clear it.
                if (fadeLevel > 0) {
                    fadeLevel -= 50;
                    directScreen.setARGBColor(fadeLevel * 0x1000000);
                    gfx.fillRect(0, 0, 128, 128);
                }
                break;
            // Play screen: tile buffer, ring, crate marks, shield, objects, pads, explosions and
            // shots, in that order inside the play area, then the top message and HUD.
            case 20:
                gfx.setClip(0, 16, 128, 96);
                // The buffer is drawn at the sub-tile offset, 16 pixels down below the top bar.
                gfx.drawImage(offscreenImage, viewOffsetX, viewOffsetY + 16, 20);
                // Three 20-degree arcs 120 degrees apart, turning 15 degrees per paint, drawn
                // twice for thickness.
                if (ringTimer > 0) {
                    ringTimer--;
                    gfx.setColor(shade, shade, 0xff);
                    ringAngle += 15;
                    int ringX = (playerX - cameraX) / 1000 - 25;
                    int ringY = (playerY - cameraY) / 1000 - 22;
                    gfx.drawArc(ringX, ringY, 50, 50, ringAngle, 20);
                    gfx.drawArc(ringX, ringY, 50, 50, ringAngle + 120, 20);
                    gfx.drawArc(ringX, ringY, 50, 50, ringAngle + 240, 20);
                    gfx.drawArc(ringX + 1, ringY + 1, 48, 48, ringAngle, 20);
                    gfx.drawArc(ringX + 1, ringY + 1, 48, 48, ringAngle + 120, 20);
                    gfx.drawArc(ringX + 1, ringY + 1, 48, 48, ringAngle + 240, 20);
                }
                // Crate marks near the view: pulsing red double frame when a gem is needed
                // (content over 100), gray frame while content remains, and a blinking yellow line
                // under each.
                idx = 0;
                while (idx < 10) {
                    if (cargoCrates[idx][0] > 0) {
                        if (cargoCrates[idx][1] > cameraX / 1000 - 16) {
                            if (cargoCrates[idx][1] + 24 < cameraX / 1000 + 128 + 16) {
                                if (cargoCrates[idx][2] > cameraY / 1000 - 32) {
                                    if (cargoCrates[idx][2] + 16 < cameraY / 1000 + 96 + 32) {
                                        if (cargoCrates[idx][4] > 100) {
                                            gfx.setColor(shade, 0, 0);
                                            gfx.drawRect(cargoCrates[idx][1] + 3 - cameraX / 1000, (cargoCrates[idx][2] + 3) - cameraY / 1000 + 16, 17, 10);
                                            gfx.drawRect(cargoCrates[idx][1] + 3 - cameraX / 1000 + 1, (cargoCrates[idx][2] + 3) - cameraY / 1000 + 1 + 16, 15, 8);
                                        } else {
                                            gfx.setColor(shade, shade, shade);
                                            if (cargoCrates[idx][4] > 0) {
                                                gfx.drawRect(cargoCrates[idx][1] + 3 - cameraX / 1000, (cargoCrates[idx][2] + 3) - cameraY / 1000 + 16, 17, 10);
                                            }
                                        }
                                        if (blinkPhase == 1) {
                                            gfx.setColor(0xffff00);
                                            gfx.drawLine(cargoCrates[idx][1] + 14 - cameraX / 1000, (cargoCrates[idx][2] + 16) - cameraY / 1000 + 16, (cargoCrates[idx][1] + 14 - cameraX / 1000) + 2, (cargoCrates[idx][2] + 16) - cameraY / 1000 + 16);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    idx++;
                }
                // Shield: opens 15 degrees per paint until at least -100, 7 paints from 0 to -105,
                // then drains energy by 1 per paint.
                if (lastKey == KEY_STAR && liftMoving == 0 && energy > 0 && hurtTimer == 0 && getSprite(playerIndex) != 0x9 && shieldBlocked == 0) {
                    if (shieldAngle > -100) {
                        shieldAngle -= 15;
                    } else {
                        if (energy > 0) {
                            energy--;
                            hudDirty = 1;
                        }
                    }
                    // White for two paints after blocking a shot, translucent cyan otherwise.
                    if (hitFlash > 0) {
                        hitFlash--;
                        gfx.setColor(0xffffff);
                    } else {
                        directScreen.setARGBColor(0x8800fff6);
                    }
                    // Two filled arcs of a 40×60 ellipse around the player, starting at 190 and at
                    // -10 degrees and spanning the opening angle in opposite directions.
                    gfx.fillArc((playerX - cameraX) / 1000 - 21, (playerY - cameraY) / 1000 - 16, 40, 60, 190, shieldAngle);
                    gfx.fillArc((playerX - cameraX) / 1000 - 21, (playerY - cameraY) / 1000 - 16, 40, 60, -10, -1 * shieldAngle);
                    // Once fully open, the outline is drawn on every other paint.
                    if (shieldAngle <= -100 && shieldBlink == 0) {
                        gfx.setColor(0xfff6);
                        gfx.drawArc((playerX - cameraX) / 1000 - 21, (playerY - cameraY) / 1000 - 16, 40, 60, 190, shieldAngle);
                        gfx.drawArc((playerX - cameraX) / 1000 - 21, (playerY - cameraY) / 1000 - 16, 40, 60, -10, -1 * shieldAngle);
                        shieldBlink = 1;
                    } else {
                        shieldBlink = 0;
                    }
                } else {
                    shieldAngle = 0;
                    hitFlash = 0;
                }
                // Equivalent to lastKey != KEY_STAR: energy refills by 2 per paint whenever '*' is
                // not held, up to 400.
                if (lastKey != KEY_STAR || lastKey == 0) {
                    if (energy < 400) {
                        energy += 2;
                        hudDirty = 1;
                    }
                }
                // Object behaviour runs after the buffer is drawn, so what it draws lies on top;
                // updateTriggers and drawBeam use screenGraphics, so they run only from here.
                updateObjects();
                updateTriggers();
                drawObjects(directScreen);
                drawEffects(0, 0, 0);
                updateParticles(0, 0, 0, 0);
                // Dialogs requested by update start here, the box opening from centre row 64.
                if (actionState == 1) {
                    wipeY = 64;
                    actionState = 2;
                    nextState = 30;
                    state = 30;
                }
                gfx.setClip(0, 0, 128, 128);
                // The top bar is not redrawn otherwise, so the message is drawn on each paint and
                // cleared once at the end.
                if (messageTimer > 1) {
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 128, 16);
                    drawText(gfx, textTable[messageId], 64, 3, 3, 0, 10526880);
                    messageTimer--;
                }
                if (messageTimer == 1) {
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 128, 16);
                    messageTimer = 0;
                }
                // The HUD is drawn only when dirty and the bars are open; nothing else in this
                // state draws over rows 112 to 128.
                if (transitionProgress == 0) {
                    if (hudDirty == 1) {
                        hudDirty = 0x8c;
                        gfx.setColor(10066329);
                        gfx.drawRoundRect(17, 116, 43, 7, 5, 5);
                        gfx.drawRoundRect(71, 116, 37, 7, 5, 5);
                        idx = 0;
                        // Health bar gradient: green falls by 6 per column, yellow at column 0 to
                        // nearly red at 39.
                        while (idx < 40) {
                            gfx.setColor(0xff, 0xff - idx * 6, 0);
                            gfx.drawLine(19 + idx, 120, 19 + idx, 121);
                            idx++;
                        }
                        gfx.setColor(0);
                        // Black covers the missing part: width 40 - health / 10, so 200 health
                        // blanks 20 columns.
                        gfx.fillRect(19, 120, 40 - health / 10, 2);
                        idx = 0;
                        while (idx < 40) {
                            gfx.setColor(0xfffc);
                            gfx.drawLine(19 + idx, 118, 19 + idx, 118);
                            idx++;
                        }
                        gfx.setColor(0);
                        // Energy bar: same scale, 40 - energy / 10 columns blanked.
                        gfx.fillRect(19, 118, 40 - energy / 10, 2);
                        gfx.setColor(0xff00);
                        idx = 0;
                        // One 6×4 box per life, 7 pixels apart from x 73.
                        while (idx < lives) {
                            gfx.fillRect(73 + idx * 7, 118, 6, 4);
                            idx++;
                        }
                    }
                }
                // After a redraw, a frame around the health bar pulses for 40 paints, 140 down to
                // 100, and is then drawn black to erase it.
                if (hudDirty > 100) {
                    hudDirty--;
                    if (hudDirty == 100) {
                        hudDirty = 0;
                        gfx.setColor(0, 0, 0);
                    } else {
                        gfx.setColor(shade, shade, shade);
                    }
                    gfx.drawRect(18, 117, 41, 5);
                }
                break;
            // Dialog box: grows by 10 per paint from row 64 until its top reaches 24, five paints,
            // then the content appears.
            case 30:
                if (wipeY > 24) {
                    wipeY -= 10;
                } else {
                    actionState = 3;
                    state = 30;
                    nextState = 30;
                    wipeY = 20;
                }
                gfx.setClip(0, 16, 128, 96);
                gfx.drawImage(offscreenImage, viewOffsetX, viewOffsetY + 16, 20);
                drawObjects(directScreen);
                directScreen.setARGBColor(0xd0659fff);
                // Height (64 - wipeY) × 2 keeps the box centred on row 64: wipeY 44 gives rows 44
                // to 84.
                gfx.fillRect(5, wipeY, 118, (64 - wipeY) * 2);
                gfx.setColor(0xffffff);
                gfx.drawRect(5, wipeY, 118, (64 - wipeY) * 2);
                gfx.setColor(0);
                gfx.drawRect(4, wipeY - 1, 120, ((64 - wipeY) * 2) + 2);
                // Content coordinates below are play-area rows; the translation is undone at the
                // end.
                gfx.translate(0, 16);
                if (actionState == 3) {
                    if (blinkPhase == 1) {
                        // Blinking highlight behind row menuCursor, rows 12 pixels apart from 38.
                        if (menuCursor != -1) {
                            gfx.setColor(0);
                            gfx.fillRect(6, 38 + menuCursor * 12, 117, 12);
                        }
                    }
                    switch (actionType) {
                        // Pad dialog: row 0 uses ammoCount if any, row 1 closes; menuMax 1 makes
                        // row 1 the closing row.
                        case 1:
                            gfx.setColor(0xffff00);
                            gfx.fillRoundRect(10, 19, 10, 10, 5, 5);
                            drawText(gfx, "!", 14, 20, 0, 0, 0);
                            drawText(gfx, textTable[10], 22, 20, 0, 0, 0xffffff);
                            if (ammoCount > 0) {
                                drawText(gfx, textTable[11] + " (" + ammoCount + ")", 10, 40, 0, 0, 0xffffff);
                            } else {
                                drawText(gfx, textTable[13], 10, 40, 0, 0, 0xffffff);
                            }
                            drawText(gfx, textTable[14], 10, 52, 0, 0, 0xffffff);
                            menuMax = 1;
                            break;
                        case 2:
                            gfx.setColor(0xff00);
                            gfx.fillRoundRect(10, 44, 10, 10, 5, 5);
                            drawText(gfx, "!", 14, 45, 0, 0, 0);
                            drawText(gfx, textTable[15], 25, 45, 0, 0, 0xffffff);
                            break;
                        // Crate dialog: lists the beam toggle when a beam is linked, option A for
                        // content 10 or 11, option B for 11 or 1, then the closing row; the
                        // indexes stored here are what update acts on next tick.
                        case 3: {
                            if (cargoCrates[selectedCargo][0] != 0) {
                                drawText(gfx, "=== " + textTable[16] + " " + cargoCrates[selectedCargo][0] + " ===", 64, 20, 3, 0, 0xffffff);
                            }
                            int itemY = 40;
                            menuMax = 0;
                            optionAIndex = -1;
                            optionBIndex = -1;
                            if (cargoCrates[selectedCargo][3] > 0) {
                                // The label shows whether the linked beam is off ([10] 0) or on.
                                if (objects[cargoCrates[selectedCargo][3]][10] == 0) {
                                    idx = 22;
                                } else {
                                    idx = 21;
                                }
                                drawText(gfx, textTable[17] + " " + textTable[idx], 10, itemY, 0, 0, 0xffffff);
                                itemY += 12;
                                menuMax++;
                            }
                            if (cargoCrates[selectedCargo][4] == 0xa || cargoCrates[selectedCargo][4] == 0xb) {
                                drawText(gfx, textTable[18], 10, itemY, 0, 0, 0xffffff);
                                itemY += 12;
                                optionAIndex = menuMax;
                                menuMax++;
                            }
                            if (cargoCrates[selectedCargo][4] == 0xb || cargoCrates[selectedCargo][4] == 1) {
                                drawText(gfx, textTable[19], 10, itemY, 0, 0, 0xffffff);
                                itemY += 12;
                                optionBIndex = menuMax;
                                menuMax++;
                            }
                            drawText(gfx, textTable[14], 10, itemY, 0, 0, 0xffffff);
                            break;
                        }
                        // A gem is needed and none is carried: message only.
                        case 4:
                            gfx.setColor(0xffff00);
                            gfx.fillRoundRect(10, 34, 10, 10, 5, 5);
                            drawText(gfx, "!", 14, 35, 0, 0, 0);
                            drawText(gfx, textTable[23], 25, 35, 0, 0, 0xffffff);
                            drawText(gfx, textTable[24], 25, 47, 0, 0, 0xffffff);
                            menuCursor = -1;
                            break;
                        // Progress bar: 3 pixels per paint up to 108, 36 paints, then dialog 8 if
                        // crates of kind A remain, or back to the crate dialog.
                        case 5:
                            drawText(gfx, textTable[25], 10, 35, 0, 0, 0xffffff);
                            if (loadProgress < 108) {
                                loadProgress += 3;
                                gfx.fillRect(10, 45, loadProgress, 6);
                                menuCursor = -1;
                                isLoading = 1;
                            } else {
                                isLoading = 0;
                                if (slotsA > 0) {
                                    actionType = 8;
                                } else {
                                    actionType = 3;
                                }
                                menuCursor = 0;
                            }
                            break;
                        case 6:
                            gfx.setColor(0xff0000);
                            gfx.fillRoundRect(10, 19, 10, 10, 5, 5);
                            drawText(gfx, "!", 14, 20, 0, 0, 0xffffff);
                            drawText(gfx, textTable[10], 22, 20, 0, 0, 0xffffff);
                            drawText(gfx, textTable[54], 10, 40, 0, 0, 0xffffff);
                            drawText(gfx, textTable[55], 10, 50, 0, 0, 0xffffff);
                            drawText(gfx, textTable[56], 10, 60, 0, 0, 0xffffff);
                            menuCursor = -1;
                            menuMax = -1;
                            break;
                        case 7:
                            gfx.setColor(0xff00);
                            gfx.fillRoundRect(10, 24, 10, 10, 5, 5);
                            drawText(gfx, "!", 14, 25, 0, 0, 0);
                            drawText(gfx, textTable[77], 25, 25, 0, 0, 0xffffff);
                            drawText(gfx, textTable[78], 25, 35, 0, 0, 0xffffff);
                            drawText(gfx, textTable[79], 25, 45, 0, 0, 0xffffff);
                            menuCursor = -1;
                            menuMax = -1;
                            break;
                        // Remaining crate counts after an option.
                        case 8:
                            drawText(gfx, textTable[89], 10, 15, 0, 0, 0xffffff);
                            drawText(gfx, textTable[90], 10, 35, 0, 0, 0xffffff);
                            drawText(gfx, "" + slotsA + " " + textTable[91], 10, 45, 0, 0, 0xffffff);
                            drawText(gfx, textTable[92], 10, 55, 0, 0, 0xffffff);
                            menuCursor = -1;
                            menuMax = -1;
                            break;
                        case 9:
                            drawText(gfx, textTable[93], 10, 15, 0, 0, 0xffffff);
                            drawText(gfx, textTable[94], 10, 35, 0, 0, 0xffffff);
                            drawText(gfx, "" + slotsB + " " + textTable[95], 10, 45, 0, 0, 0xffffff);
                            drawText(gfx, textTable[92], 10, 55, 0, 0, 0xffffff);
                            menuCursor = -1;
                            menuMax = -1;
                            break;
                        // Map: minimap image plus item counts, each beside the sprite its pickup
                        // uses; objects, crates, pads and the player are marked at one pixel per
                        // tile (x / 8).
                        case 10:
                            drawText(gfx, textTable[97], 64, 10, 3, 0, 0xffffff);
                            gfx.drawImage(levelImage, 64, 20, 17);
                            gfx.drawImage(sprites[42], 10, 90, 36);
                            drawText(gfx, "" + gemCount, 30, 82, 0, 0, 0xffffff);
                            gfx.drawImage(sprites[45], 59, 90, 33);
                            drawText(gfx, "" + ammoCount, 71, 82, 0, 0, 0xffffff);
                            gfx.drawImage(sprites[21], 109, 90, 40);
                            drawText(gfx, "" + keyCount, 112, 82, 0, 0, 0xffffff);
                            for (int obj = 0; obj < objectCount; obj++) {
                                // Lifts (type 1xx) as yellow bars and switched-on beams (5xx) as
                                // red lines of their length.
                                switch (objects[obj][7] / 100) {
                                    case 1:
                                        gfx.setColor(0xff, 0xff, 0);
                                        gfx.drawRect(menuOffsetX + objects[obj][2] / 8, 20 + objects[obj][3] / 8, 5, 1);
                                        break;
                                    case 5:
                                        if (objects[obj][10] != 0) {
                                            gfx.setColor(shade, 0, 0);
                                            gfx.drawRect(menuOffsetX + objects[obj][2] / 8, 20 + objects[obj][3] / 8, 0, objects[obj][9] / 8);
                                        }
                                        break;
                                }
                            }
                            // Crates: top mark blinks while content remains.
                            for (int crate = 0; crate < 10; crate++) {
                                if (cargoCrates[crate][0] > 0) {
                                    if (blinkPhase == 1 && cargoCrates[crate][4] > 0) {
                                        gfx.setColor(12771583);
                                    } else {
                                        gfx.setColor(8233930);
                                    }
                                    gfx.drawRect(menuOffsetX + cargoCrates[crate][1] / 8, 20 + cargoCrates[crate][2] / 8, 2, 1);
                                    gfx.setColor(8233930);
                                    gfx.drawRect(menuOffsetX + cargoCrates[crate][1] / 8, 22 + cargoCrates[crate][2] / 8, 2, 1);
                                }
                            }
                            // Pads: usable ones as squares, ready exit pads pulsing.
                            for (int trig = 0; trig < 20; trig++) {
                                if (triggers[trig][0] > 0) {
                                    gfx.setColor(8233930);
                                    gfx.fillRect(menuOffsetX + triggers[trig][1] / 8, 20 + triggers[trig][2] / 8, 3, 4);
                                }
                                if (triggers[trig][3] == -99 && triggers[trig][0] == 1) {
                                    gfx.setColor(shade, shade, shade);
                                    gfx.fillRect(menuOffsetX + triggers[trig][1] / 8, 20 + triggers[trig][2] / 8, 3, 4);
                                }
                            }
                            // Player: blinking dot or 3×3 box, playerX / 8000 turning thousandths
                            // of a pixel into tiles.
                            gfx.setColor(0xff, 0, 0);
                            if (blinkPhase == 1) {
                                gfx.drawRect(menuOffsetX + playerX / 8000, 17 + playerY / 8000, 1, 1);
                            } else {
                                gfx.drawRect(menuOffsetX + playerX / 8000 - 1, 16 + playerY / 8000, 3, 3);
                            }
                            menuCursor = -1;
                            menuMax = -1;
                            break;
                    }
                }
                gfx.translate(0, -16);
                break;
            // Intro: fades from near white to black, 25 per paint over ten paints, then the logo
            // object appears at 24, 41.
            case 70:
                if (fadeLevel > 0) {
                    fadeLevel -= 25;
                    gfx.setColor(fadeLevel, fadeLevel, fadeLevel);
                    gfx.fillRect(0, 0, 128, 128);
                } else {
                    state = 71;
                    nextState = 71;
                    setPosition(logoIndex, 24, 41);
                    activateObject(logoIndex);
                }
                break;
            // An 81×13 strip over the logo fades to white over 10 paints; fadeLevel then jumps to
            // 650, so the strip holds for 15 paints before fading back over 11.
            case 71:
                if (introPhase == 0) {
                    if (fadeLevel < 250) {
                        fadeLevel += 25;
                        gfx.setColor(fadeLevel, fadeLevel, fadeLevel);
                        gfx.fillRect(24, 57, 81, 13);
                    } else {
                        introPhase = 1;
                        fadeLevel = 650;
                    }
                } else if (fadeLevel > 0) {
                    fadeLevel -= 25;
                    if (fadeLevel <= 250) {
                        gfx.setColor(fadeLevel, fadeLevel, fadeLevel);
                        gfx.fillRect(24, 57, 81, 13);
                    }
                } else {
                    introPhase = 2;
                    state = 72;
                    nextState = 0;
                }
                drawObjects(directScreen);
                break;
            // Story, results, game over and score screens, drawn through screenGraphics and partly
            // driven by the soft keys here.
            case 300:
                showArrow = 0;
                // Left soft key skips the briefing straight to loading, except after the last
                // level, whose pages lead to the score check.
                if (lastKey == KEY_SOFTKEY1) {
                    if (storyPhase == 1) {
                        if (levelIndex < 7) {
                            lastKey = 0;
                            state = 11;
                            nextState = 0;
                            transition = 1;
                            transitionProgress = 0;
                            sprites[44] = null;
                            if (effectsEnabled == "YES") {
                                playSound(2, 1);
                            }
                        }
                    }
                }
                // The left soft key on the name entry sends the score (steps 4 to 8).
                if (lastKey == KEY_SOFTKEY1) {
                    if (storyPhase == 3) {
                        if (subState == 3) {
                            subState = 4;
                            lastKey = 0;
                        }
                    }
                }
                // Right soft key: on name entry skips the upload; elsewhere goes to the next page,
                // with typeIndex 3 so the header lines (indexes 1 and 2) stay fully shown.
                if (lastKey == KEY_SOFTKEY2) {
                    if (storyPhase == 3) {
                        if (subState == 3) {
                            subState = 10;
                            lastKey = 0;
                        } else {
                            subState++;
                            lastKey = 0;
                            typeIndex = 3;
                        }
                    } else {
                        subState++;
                        lastKey = 0;
                        typeIndex = 3;
                    }
                }
                switch (storyPhase) {
                    // Waits for the closing bars before the first briefing.
                    case 0:
                        if (transitionProgress == 68) {
                            transition = 2;
                            storyPhase = 1;
                            subState = 0;
                            typeIndex = 0;
                        }
                        break;
                    // Briefing: two header lines and a page of text entries typed one after
                    // another; cases 3, 12 and 32 leave the pages.
                    case 1:
                        if (sprites[44] == null) {
                            loadSprite(44, "/commander.png");
                        }
                        screenGraphics.setColor(3236136);
                        screenGraphics.fillRect(0, 16, 128, 96);
                        screenGraphics.setColor(5811016);
                        if (blinkPhase == 1) {
                            screenGraphics.setColor(0xff0000);
                        }
                        screenGraphics.fillRect(0, 16, 128, 27);
                        screenGraphics.drawImage(sprites[44], 99, 17, 20);
                        // Pages and their state changes wait until the bars are fully open.
                        if (transitionProgress == 0) {
                            drawText(screenGraphics, textTable[29], 4, 20, 0, 1, 13107132);
                            drawText(screenGraphics, textTable[30], 4, 30, 0, 2, 13107132);
                            switch (subState) {
                                // Pages 0 to 2 come before group 1, 10 and 11 before group 2, 30
                                // and 31 after the last level; scrollOffset is the entry of the
                                // page's first line.
                                case 0:
                                    scrollOffset = 31;
                                    drawText(screenGraphics, textTable[scrollOffset + 0], 4, 46, 0, 3, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 1], 4, 56, 0, 4, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 2], 4, 66, 0, 5, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 3], 4, 76, 0, 6, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 4], 4, 86, 0, 7, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 5], 4, 96, 0, 8, 8705397);
                                    break;
                                case 1:
                                    scrollOffset = 38;
                                    drawText(screenGraphics, textTable[scrollOffset + 0], 4, 46, 0, 3, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 1], 4, 56, 0, 4, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 2], 4, 66, 0, 5, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 3], 4, 76, 0, 6, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 4], 4, 86, 0, 7, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 5], 4, 96, 0, 8, 8705397);
                                    break;
                                case 2:
                                    scrollOffset = 45;
                                    drawText(screenGraphics, textTable[scrollOffset + 0], 4, 46, 0, 3, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 1], 4, 56, 0, 4, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 2], 4, 66, 0, 5, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 3], 4, 76, 0, 6, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 4], 4, 86, 0, 7, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 5], 4, 96, 0, 8, 8705397);
                                    break;
                                // After the third page, load the level.
                                case 3:
                                    state = 11;
                                    nextState = 0;
                                    transition = 1;
                                    transitionProgress = 0;
                                    sprites[44] = null;
                                    if (effectsEnabled == "YES") {
                                        playSound(2, 1);
                                    }
                                    break;
                                case 10:
                                    scrollOffset = 64;
                                    drawText(screenGraphics, textTable[scrollOffset + 0], 4, 46, 0, 3, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 1], 4, 56, 0, 4, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 2], 4, 66, 0, 5, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 3], 4, 76, 0, 6, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 4], 4, 86, 0, 7, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 5], 4, 96, 0, 8, 8705397);
                                    break;
                                case 11:
                                    scrollOffset = 71;
                                    drawText(screenGraphics, textTable[scrollOffset + 0], 4, 46, 0, 3, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 1], 4, 56, 0, 4, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 2], 4, 66, 0, 5, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 3], 4, 76, 0, 6, 8705397);
                                    // Only five lines here; the last keeps index 8 so the end mark
                                    // still appears.
                                    drawText(screenGraphics, textTable[scrollOffset + 4], 4, 86, 0, 8, 8705397);
                                    break;
                                case 12:
                                    state = 11;
                                    nextState = 0;
                                    transition = 1;
                                    transitionProgress = 0;
                                    sprites[44] = null;
                                    if (effectsEnabled == "YES") {
                                        playSound(2, 1);
                                    }
                                    break;
                                case 30:
                                    scrollOffset = 176;
                                    drawText(screenGraphics, textTable[scrollOffset + 0], 4, 46, 0, 3, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 1], 4, 56, 0, 4, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 2], 4, 66, 0, 5, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 3], 4, 76, 0, 6, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 4], 4, 86, 0, 7, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 5], 4, 96, 0, 8, 8705397);
                                    break;
                                case 31:
                                    scrollOffset = 183;
                                    drawText(screenGraphics, textTable[scrollOffset + 0], 4, 46, 0, 3, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 1], 4, 56, 0, 4, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 2], 4, 66, 0, 5, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 3], 4, 76, 0, 6, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 4], 4, 86, 0, 7, 8705397);
                                    drawText(screenGraphics, textTable[scrollOffset + 5], 4, 96, 0, 8, 8705397);
                                    break;
                                // After the final pages, go to the score check.
                                case 32:
                                    storyPhase = 3;
                                    subState = 2;
                                    break;
                            }
                        }
                        // End-of-page mark once typing reaches index 8, the last line's index.
                        if (blinkPhase == 1) {
                            if (typeIndex == 8) {
                                screenGraphics.fillRect(118, 96, 6, 10);
                            }
                        }
                        break;
                    // Level results show on subState 1; the right soft key moves to 2, which picks
                    // the next level or briefing.
                    case 2:
                        switch (subState) {
                            case 1:
                                if (sprites[44] == null) {
                                    loadSprite(44, "/commander.png");
                                }
                                screenGraphics.setColor(0x666666);
                                screenGraphics.fillRect(0, 16, 128, 96);
                                screenGraphics.setColor(12500670);
                                screenGraphics.fillRect(0, 16, 128, 27);
                                screenGraphics.drawImage(sprites[44], 99, 17, 20);
                                drawText(screenGraphics, textTable[61], 4, 20, 0, 0, 0xffffff);
                                drawText(screenGraphics, textTable[62], 4, 30, 0, 0, 0xffffff);
                                drawText(screenGraphics, textTable[58], 64, 46, 3, 0, 8705397);
                                drawText(screenGraphics, textTable[59], 64, 61, 3, 0, 8705397);
                                // Seconds below 10 get a leading zero.
                                if (elapsedSeconds < 10) {
                                    drawText(screenGraphics, "[ " + elapsedMinutes + ":0" + elapsedSeconds + " ]", 64, 71, 3, 0, 0xffffff);
                                } else {
                                    drawText(screenGraphics, "[ " + elapsedMinutes + ":" + elapsedSeconds + " ]", 64, 71, 3, 0, 0xffffff);
                                }
                                drawText(screenGraphics, textTable[60], 64, 86, 3, 0, 8705397);
                                drawText(screenGraphics, "" + score, 64, 96, 3, 0, 0xffffff);
                                break;
                            case 2:
                                // After the eighth level (index 7), the final pages.
                                if (levelIndex == 7) {
                                    state = 300;
                                    nextState = 300;
                                    storyPhase = 1;
                                    subState = 30;
                                    storyPhase = 1;
                                    showArrow = 0;
                                } else {
                                    // Same story group: load the next level directly; otherwise
                                    // brief the new group first.
                                    if (levelTable[levelIndex + 1][1] == levelTable[levelIndex][1]) {
                                        levelIndex++;
                                        state = 11;
                                        nextState = 0;
                                        transition = 1;
                                        transitionProgress = 0;
                                        sprites[44] = null;
                                    } else {
                                        levelIndex++;
                                        state = 300;
                                        nextState = 300;
                                        storyPhase = 1;
                                        showArrow = 0;
                                        if (levelTable[levelIndex][1] == 1) {
                                            subState = 0;
                                        }
                                        if (levelTable[levelIndex][1] == 2) {
                                            subState = 10;
                                        }
                                        if (levelTable[levelIndex][1] == 3) {
                                            subState = 20;
                                        }
                                    }
                                }
                                break;
                        }
                        break;
                    // Game over and score entry.
                    case 3:
                        switch (subState) {
                            // Game over page with the level reached, play time and score.
                            case 1:
                                if (sprites[44] == null) {
                                    loadSprite(44, "/commander.png");
                                }
                                screenGraphics.setColor(16722432);
                                screenGraphics.fillRect(0, 16, 128, 96);
                                screenGraphics.setColor(0xb40000);
                                screenGraphics.fillRect(0, 16, 128, 27);
                                screenGraphics.drawImage(sprites[44], 99, 17, 20);
                                drawText(screenGraphics, textTable[80], 4, 20, 0, 0, 0xffffff);
                                drawText(screenGraphics, textTable[81], 4, 30, 0, 0, 0xffffff);
                                if (blinkPhase == 1) {
                                    drawText(screenGraphics, textTable[84], 64, 46, 3, 0, 0xffffff);
                                }
                                drawText(screenGraphics, textTable[82] + " " + (levelIndex + 1), 64, 61, 3, 0, 16762368);
                                drawText(screenGraphics, textTable[59], 64, 71, 3, 0, 16762368);
                                if (elapsedSeconds < 10) {
                                    drawText(screenGraphics, "[ " + elapsedMinutes + ":0" + elapsedSeconds + " ]", 64, 81, 3, 0, 0xffffff);
                                } else {
                                    drawText(screenGraphics, "[ " + elapsedMinutes + ":" + elapsedSeconds + " ]", 64, 81, 3, 0, 0xffffff);
                                }
                                drawText(screenGraphics, textTable[83], 64, 91, 3, 0, 16762368);
                                drawText(screenGraphics, "" + score, 64, 101, 3, 0, 0xffffff);
                                break;
                            case 2:
                                sprites[44] = null;
                                loadHighScores();
                                // The score qualifies only by beating sixth place. It is not
                                // recorded yet, so scoresSaved starts again at 0.
                                if (highScores[5] < score) {
                                    subState = 3;
                                    scoresSaved = 0;
                                } else {
                                    subState = 9;
                                }
                                break;
                            case 3: {
                                // nameChars is refilled from playerName on every paint, so edits
                                // below start from the current name.
                                nameChars[0] = playerName.charAt(0);
                                nameChars[1] = playerName.charAt(1);
                                nameChars[2] = playerName.charAt(2);
                                nameChars[3] = playerName.charAt(3);
                                nameChars[4] = playerName.charAt(4);
                                nameChars[5] = playerName.charAt(5);
                                nameChars[6] = playerName.charAt(6);
                                int charCode = nameChars[nameCursor];
                                // Each move waits 5 paints; the cursor stays within 0 to 6.
                                if (waitTimer > 0) {
                                    waitTimer--;
                                } else {
                                    if (gameAction == LEFT) {
                                        waitTimer = 5;
                                        if (nameCursor != 0) {
                                            nameCursor--;
                                        }
                                    }
                                    if (gameAction == RIGHT) {
                                        waitTimer = 5;
                                        if (nameCursor != 6) {
                                            nameCursor++;
                                        }
                                    }
                                    // cycle through 0-9 and A-Z
                                    if (gameAction == DOWN) {
                                        waitTimer = 5;
                                        // Down from '9' gives 'A', down from 'Z' wraps to '0'; up
                                        // from 'A' gives '9', up from '0' gives 'Z'. The starting
                                        // dots go down to '/' before '0', and up to 'Z'.
                                        if (charCode == 57) {
                                            charCode = 64;
                                        }
                                        if (charCode < 90) {
                                            charCode++;
                                        } else {
                                            charCode = 48;
                                        }
                                        nameChars[nameCursor] = (char) charCode;
                                    }
                                    if (gameAction == UP) {
                                        waitTimer = 5;
                                        if (charCode == 65) {
                                            charCode = 58;
                                        }
                                        if (charCode > 48) {
                                            charCode--;
                                        } else {
                                            charCode = 90;
                                        }
                                        nameChars[nameCursor] = (char) charCode;
                                    }
                                }
                                // Rebuilt as seven characters for drawing and for the upload.
                                playerName = "" + nameChars[0] + nameChars[1] + nameChars[2] + nameChars[3] + nameChars[4] + nameChars[5] + nameChars[6];
                                screenGraphics.setColor(16722432);
                                screenGraphics.fillRect(0, 16, 128, 96);
                                screenGraphics.setColor(0xb40000);
                                screenGraphics.fillRect(0, 46, 128, 14);
                                drawText(screenGraphics, textTable[85], 64, 48, 3, 0, 0xffffff);
                                drawText(screenGraphics, "< " + score + " >", 64, 62, 3, 0, 0xffffff);
                                drawText(screenGraphics, textTable[86], 64, 76, 3, 0, 0xffffff);
                                if (blinkPhase == 1) {
                                    screenGraphics.setColor(0x9b, 0x9b, 0x9b);
                                } else {
                                    screenGraphics.setColor(0, 0, 0);
                                }
                                // Blinking box behind the edited character, 8 pixels per position
                                // from x 36.
                                screenGraphics.fillRect(36 + nameCursor * 8, 95, 9, 10);
                                drawText(screenGraphics, "" + playerName.charAt(0), 40, 96, 3, 0, 0xffffff);
                                drawText(screenGraphics, "" + playerName.charAt(1), 48, 96, 3, 0, 0xffffff);
                                drawText(screenGraphics, "" + playerName.charAt(2), 56, 96, 3, 0, 0xffffff);
                                drawText(screenGraphics, "" + playerName.charAt(3), 64, 96, 3, 0, 0xffffff);
                                drawText(screenGraphics, "" + playerName.charAt(4), 72, 96, 3, 0, 0xffffff);
                                drawText(screenGraphics, "" + playerName.charAt(5), 80, 96, 3, 0, 0xffffff);
                                drawText(screenGraphics, "" + playerName.charAt(6), 88, 96, 3, 0, 0xffffff);
                                break;
                            }
                            // Writes the score locally once, draws the sending page and moves on,
                            // so that page is painted before the blocking upload in step 5.
                            case 4:
                                if (scoresSaved == 0) {
                                    recordHighScore(score);
                                }
                                screenGraphics.setColor(0, 0, 0);
                                screenGraphics.fillRect(0, 0, 128, 128);
                                screenGraphics.setColor(0, 0, 0x9b);
                                screenGraphics.fillRect(0, 16, 128, 96);
                                drawText(screenGraphics, textTable[164], 64, 55, 3, 0, 0xffffff);
                                drawText(screenGraphics, textTable[165], 64, 65, 3, 0, 0xffffff);
                                subState = 5;
                                break;
                            // Blocking upload: success clears the score and shows the server's
                            // number; failure shows the error page and marks the score as already
                            // written.
                            case 5:
                                if (uploadScore() == 0) {
                                    score = 0;
                                    subState = 8;
                                } else {
                                    subState = 6;
                                    scoresSaved = -1;
                                }
                                break;
                            case 6:
                                screenGraphics.setColor(0, 0, 0);
                                screenGraphics.fillRect(0, 0, 128, 128);
                                screenGraphics.setColor(0, 0, 0x9b);
                                screenGraphics.fillRect(0, 16, 128, 96);
                                scrollOffset = 168;
                                drawText(screenGraphics, textTable[scrollOffset + 0], 64, 35, 3, 0, 0xffffff);
                                drawText(screenGraphics, textTable[scrollOffset + 1], 64, 45, 3, 0, 0xffffff);
                                drawText(screenGraphics, textTable[scrollOffset + 2], 64, 65, 3, 0, 0xffffff);
                                drawText(screenGraphics, textTable[scrollOffset + 3], 64, 75, 3, 0, 0xffffff);
                                drawText(screenGraphics, textTable[scrollOffset + 4], 64, 85, 3, 0, 0xffffff);
                                break;
                            // From the error page, the right soft key returns to name entry for
                            // another try.
                            case 7:
                                subState = 3;
                                break;
                            case 8:
                                screenGraphics.setColor(0, 0, 0);
                                screenGraphics.fillRect(0, 0, 128, 128);
                                screenGraphics.setColor(0, 0, 0x9b);
                                screenGraphics.fillRect(0, 16, 128, 96);
                                drawText(screenGraphics, textTable[166], 64, 35, 3, 0, 0xffffff);
                                drawText(screenGraphics, textTable[167], 64, 45, 3, 0, 0xffffff);
                                drawText(screenGraphics, "< " + onlineScore + " >", 64, 55, 3, 0, 0xffffff);
                                drawText(screenGraphics, textTable[173], 64, 75, 3, 0, 0xffffff);
                                drawText(screenGraphics, textTable[174], 64, 85, 3, 0, 0xffffff);
                                break;
                            // Back to the intro through state 72 with a new save: 5 lives, score 0
                            // and the current level index.
                            case 9:
                                nextState = 0;
                                state = 72;
                                transitionProgress = 68;
                                lastKey = 0;
                                gameAction = 0;
                                fadeLevel = 0xff;
                                lives = 5;
                                score = 0;
                                saveGame();
                                saveLoaded = 1;
                                break;
                            // Skipped upload: the score is written locally unless a failed upload
                            // already did, then back to the intro with a new save.
                            case 10:
                                // Not again after a failed upload has recorded it.
                                if (scoresSaved == 0) {
                                    recordHighScore(score);
                                }
                                nextState = 0;
                                state = 72;
                                transitionProgress = 68;
                                lastKey = 0;
                                gameAction = 0;
                                fadeLevel = 0xff;
                                lives = 5;
                                score = 0;
                                saveGame();
                                saveLoaded = 1;
                                break;
                        }
                        break;
                }
                break;
            // High-score table: the title gets a black outline from eight offset copies, then is
            // drawn in white.
            case 320:
                gfx.setColor(0xa80000);
                gfx.fillRect(0, 0, 128, 128);
                gfx.setColor(0xffcc00);
                gfx.fillRect(0, 16, 128, 14);
                drawText(gfx, textTable[87], 63, 18, 3, 0, 0);
                drawText(gfx, textTable[87], 65, 18, 3, 0, 0);
                drawText(gfx, textTable[87], 64, 18, 3, 0, 0);
                drawText(gfx, textTable[87], 63, 18 + 1, 3, 0, 0);
                drawText(gfx, textTable[87], 65, 18 + 1, 3, 0, 0);
                drawText(gfx, textTable[87], 63, 18 + 2, 3, 0, 0);
                drawText(gfx, textTable[87], 65, 18 + 2, 3, 0, 0);
                drawText(gfx, textTable[87], 64, 18 + 2, 3, 0, 0);
                drawText(gfx, textTable[87], 64, 18 + 1, 3, 0, 0xffffff);
                int rank = 0;
                // Six rows of rank, name and right-aligned score, 10 pixels apart.
                while (rank < 6) {
                    drawText(gfx, " " + (rank + 1), 0, 25 + rank * 10 + 16, 0, 0, 0xffcc00);
                    drawText(gfx, "" + highNames[rank], 15, 25 + rank * 10 + 16, 0, 0, 0xffffff);
                    drawText(gfx, "" + highScores[rank], 123, 25 + rank * 10 + 16, 1, 0, 0xffcc00);
                    rank++;
                }
                break;
            // Help: eight lines from entry 102 + scrollOffset; scrolling stops once the last line
            // shown is entry 162 (0xa2), so scrollOffset reaches at most 53, one line per paint
            // while held.
            case 400:
                showArrow = 1;
                arrowOffset = 59;
                gfx.setColor(0xa80000);
                gfx.fillRect(0, 0, 128, 128);
                gfx.setColor(0xffcc00);
                gfx.fillRect(0, 16, 128, 14);
                drawText(gfx, textTable[14], 126, 118, 1, 0, 0xffffff);
                drawText(gfx, textTable[101], 64, 19, 3, 0, 0xa80000);
                int line = 0;
                while (line < 8) {
                    drawText(gfx, textTable[102 + scrollOffset + line], 64, 35 + line * 10, 3, 0, 0xffffff);
                    line++;
                }
                if (102 + scrollOffset + 7 < 0xa2) {
                    showArrow = 1;
                } else {
                    showArrow = 0;
                }
                if (gameAction == DOWN && 102 + scrollOffset + 7 < 0xa2) {
                    scrollOffset++;
                } else if (gameAction == UP) {
                    if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                }
                if (lastKey == KEY_SOFTKEY2) {
                    showArrow = 0;
                    state = 10;
                    nextState = 10;
                    // Leaving to the pause menu clears the screen and requests a HUD redraw for
                    // when play resumes.
                    if (pauseMenu == 1) {
                        gfx.setColor(0, 0, 0);
                        gfx.fillRect(0, 0, 128, 128);
                        hudDirty = 1;
                        arrowOffset = 0;
                    }
                }
                break;
        }
        // About and credits pages have no case in the switch above and draw over the whole screen
        // here.
        if (nextState == 310) {
            gfx.setColor(0);
            gfx.fillRect(0, 0, 128, 128);
            drawText(gfx, "Product Information", 64, 4, 3, 0, 0xffffff);
            drawText(gfx, "NeutroNick (v1.0)", 64, 20, 3, 0, 0xffcc00);
            drawText(gfx, "The Robot Empire", 64, 30, 3, 0, 0xffcc00);
            drawText(gfx, "www.gamesite.example", 64, 40, 3, 0, 0xaaaaaa);
            drawText(gfx, "(c) 2004 Publisher", 64, 55, 3, 0, 0xffffff);
            drawText(gfx, "All rights reserved", 64, 65, 3, 0, 0xffffff);
            drawText(gfx, "Customer Support", 64, 80, 3, 0, 0xffffff);
            drawText(gfx, "support@publisher.example", 64, 90, 3, 0, 0xaaaaaa);
            drawText(gfx, "www.publisher.example", 64, 100, 3, 0, 0xffffff);
        }
        if (nextState == 311) {
            gfx.setColor(0);
            gfx.fillRect(0, 0, 128, 128);
            drawText(gfx, "Production Team", 64, 4, 3, 0, 0xffffff);
            drawText(gfx, "Project Manager", 64, 20, 3, 0, 0xffffff);
            drawText(gfx, "Jan Becker", 64, 30, 3, 0, 0xaaaaaa);
            drawText(gfx, "Graphic Design", 64, 45, 3, 0, 0xffffff);
            drawText(gfx, "Alex Miller", 64, 55, 3, 0, 0xaaaaaa);
            drawText(gfx, "Sounds & Map Design", 64, 70, 3, 0, 0xffffff);
            drawText(gfx, "M. Brandt & T. Vogel", 64, 80, 3, 0, 0xaaaaaa);
            drawText(gfx, "Testing Crew", 64, 95, 3, 0, 0xffffff);
            drawText(gfx, "Tom, Ben, Max", 64, 105, 3, 0, 0xaaaaaa);
        }
        // Closing bars: a top bar of height transitionProgress and a bottom bar from 128 -
        // transitionProgress; at 68 they overlap and cover the screen.
        if (transition == 1) {
            if (transitionProgress < 68) {
                transitionProgress += 4;
                transitioning = 1;
            } else {
                transitioning = 0;
            }
            gfx.setColor(0, 0, 0);
            gfx.fillRect(0, 0, 128, transitionProgress);
            gfx.fillRect(0, 128 - transitionProgress, 128, 128);
        }
        // Opening bars shrink by the same steps.
        if (transition == 2) {
            if (transitionProgress > 0) {
                transitionProgress -= 4;
                transitioning = 1;
            } else {
                transitioning = 0;
            }
            gfx.setColor(0, 0, 0);
            gfx.fillRect(0, 0, 128, transitionProgress);
            gfx.fillRect(0, 128 - transitionProgress, 128, 128);
        }
        // Blinking down arrow in the bottom bar, shifted left by arrowOffset; hidden in the pause
        // menu unless help is shown.
        if (showArrow == 1) {
            if (pauseMenu == 0 || nextState == 400) {
                gfx.setColor(0xffffff);
                if (blinkPhase == 0) {
                    gfx.setColor(0x999999);
                }
                gfx.drawLine(119 - arrowOffset, 120, 125 - arrowOffset, 120);
                gfx.drawLine(120 - arrowOffset, 121, 124 - arrowOffset, 121);
                gfx.drawLine(121 - arrowOffset, 122, 123 - arrowOffset, 122);
                gfx.drawLine(122 - arrowOffset, 123, 122 - arrowOffset, 123);
            }
        }
        // Black box over the arrow area while paused or while a dialog is open.
        if (pauseMenu == 1 && nextState != 400 || actionState > 0) {
            gfx.setColor(0);
            gfx.fillRect(0x77, 0x78, 9, 5);
        }
        if (nextState == 19) {
            drawText(gfx, textTable[9], 64, 118, 3, 0, 0xffffff);
        }
        // Soft key labels: entry 28 holds both, characters 0 to 3 for the left key and 5 to 8 for
        // the right.
        if (nextState == 300 && transitioning == 0) {
            gfx.setColor(0);
            gfx.fillRect(0, 112, 128, 16);
            drawText(gfx, textTable[28].substring(5, 9), 104, 116, 0, 0, 0xd1d1d1);
            if (storyPhase == 1) {
                if (levelIndex < 7) {
                    drawText(gfx, textTable[28].substring(0, 4), 2, 116, 0, 0, 0xd1d1d1);
                }
            }
        }
        // On the name entry the left soft key is labelled with entry 163, sending the score.
        if (nextState == 300) {
            if (storyPhase == 3) {
                if (subState == 3) {
                    drawText(gfx, textTable[163], 2, 116, 0, 0, 0xd1d1d1);
                }
            }
        }
        screenGraphics = null;
        directScreen = null;
    }

    public void initLevelBuffers() {
        objects = new int[70][11];
        sprites = new Image[47];
        idx = 0;
        while (idx < 70) {
            objects[idx][0] = -1;
            idx++;
        }
        if (offscreenGraphics == null) {
            offscreenImage = Image.createImage(136, 104);
            offscreenGraphics = offscreenImage.getGraphics();
            directOffscreen = DirectUtils.getDirectGraphics(offscreenGraphics);
        }
    }

    public void loadSprites() {
        loadSprite(2, "/p0.png");
        loadSprite(3, "/p1.png");
        loadSprite(4, "/p2.png");
        loadSprite(5, "/p3.png");
        loadSprite(6, "/p4.png");
        loadSprite(7, "/p5.png");
        loadSprite(8, "/p6.png");
        loadSprite(9, "/p7.png");
        loadSprite(0xa, "/lift.png");
        loadSprite(0xb, "/fire1.png");
        loadSprite(0xc, "/expk1.png");
        loadSprite(0xd, "/expk2.png");
        loadSprite(0xe, "/expk3.png");
        loadSprite(0xf, "/expg1.png");
        loadSprite(0x10, "/expg2.png");
        loadSprite(0x11, "/expg3.png");
        loadSprite(0x12, "/cargo.png");
        loadSprite(0x13, "/p8.png");
        loadSprite(0x14, "/p9.png");
        loadSprite(0x15, "/medi1.png");
        loadSprite(0x16, "/p10.png");
        loadSprite(0x17, "/fire2.png");
        loadSprite(0x1b, "/beam.png");
        loadSprite(0x1c, "/p12.png");
        loadSprite(0x1d, "/medi2.png");
        loadSprite(0x1e, "/p13.png");
        loadSprite(0x1f, "/p14.png");
        loadSprite(0x2a, "/green1.png");
        loadSprite(0x2b, "/green2.png");
        loadSprite(0x2d, "/blue1.png");
        loadSprite(0x2e, "/blue2.png");
        sprites[0x19] = DirectUtils.createImage(7, 7, 0);
        Graphics g1 = sprites[0x19].getGraphics();
        g1.setColor(2031360);
        g1.fillRect(0, 0, 6, 6);
        g1.setColor(3688006);
        g1.drawRect(0, 0, 6, 6);
        g1.setColor(0xffffff);
        g1.drawLine(1, 1, 5, 1);
        g1.setColor(947968);
        g1.drawLine(1, 5, 5, 5);
        sprites[0x1a] = DirectUtils.createImage(7, 7, 0);
        Graphics g2 = sprites[0x1a].getGraphics();
        g2.setColor(0xff0000);
        g2.fillRect(0, 0, 6, 6);
        g2.setColor(3688006);
        g2.drawRect(0, 0, 6, 6);
        g2.setColor(0xffffff);
        g2.drawLine(1, 1, 5, 1);
        g2.setColor(12320768);
        g2.drawLine(1, 5, 5, 5);
    }

    public void loadHighScores() {
        try {
            highNames = new String[6];
            highScores = new int[6];
            nameChars = new char[7];
            scoreStore = RecordStore.openRecordStore("Scores", true);
            if (scoreStore.getNumRecords() == 0) {
                playerName = "NeutroNick";
                appendScore(5000);
                playerName = "Robo";
                appendScore(4000);
                playerName = "Zapper";
                appendScore(3000);
                playerName = "Alex";
                appendScore(2000);
                playerName = "Sparky";
                appendScore(1000);
                playerName = "Nova";
                appendScore(500);
                playerName = "       ";
                readScores();
            } else {
                readScores();
            }
        } catch (Exception e) {
        }

        playerName = ".......";
        try {
            scoreStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public void appendScore(int score) {
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bs);
            ds.writeUTF(playerName);
            ds.writeInt(score);
            ds.close();
            byte[] data = bs.toByteArray();
            scoreStore.addRecord(data, 0, data.length);
            bs.close();
        } catch (Exception e) {
        }
    }

    public void recordHighScore(int score) {
        int i = 0;
        while (i < 6) {
            if (score > highScores[i]) {
                int o = 5;
                while (o > i) {
                    highScores[o] = highScores[o - 1];
                    highNames[o] = highNames[o - 1];
                    o--;
                }
                highScores[i] = score;
                highNames[i] = playerName;
                score = 0;
            }
            i++;
        }
        try {
            scoreStore = RecordStore.openRecordStore("Scores", true);
        } catch (Exception e) {
        }

        i = 1;
        while (i < 7) {
            try {
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                DataOutputStream ds = new DataOutputStream(bs);
                ds.writeUTF(highNames[i - 1]);
                ds.writeInt(highScores[i - 1]);
                ds.close();
                byte[] data = bs.toByteArray();
                scoreStore.setRecord(i, data, 0, data.length);
                bs.close();
            } catch (Exception e) {
            }
            i++;
        }
        try {
            scoreStore.closeRecordStore();
        } catch (Exception e) {
        }

        System.gc();
    }

    public void readScores() {
        try {
            scoreStore = RecordStore.openRecordStore("Scores", true);
        } catch (Exception e) {
        }

        int i = 1;
        while (i < 7) {
            try {
                byte[] data = scoreStore.getRecord(i);
                DataInputStream ds = new DataInputStream(new ByteArrayInputStream(data));
                highNames[i - 1] = ds.readUTF();
                highScores[i - 1] = ds.readInt();
                ds.close();
            } catch (Exception e) {
            }
            i++;
        }
        try {
            scoreStore.closeRecordStore();
        } catch (Exception e) {
        }

        System.gc();
    }

    public int createObject(int spId, int x, int y, int align1, int align2, int flip, int sType, int mType, int pType, int y2) {
        int slot = -1;
        objectCount = 0;
        idx = 0;
        while (idx < 70) {
            if (objects[idx][0] == -1) {
                objects[idx][0] = 0;
                objects[idx][1] = spId;
                objects[idx][2] = x;
                objects[idx][3] = y;
                objects[idx][4] = align1;
                objects[idx][5] = align2;
                objects[idx][6] = flip;
                objects[idx][7] = sType;
                objects[idx][8] = mType;
                objects[idx][9] = pType;
                objects[idx][10] = y2;
                slot = idx;
                idx = 70;
            }
            objectCount++;
            idx++;
        }
        objectCount = 0;
        idx = 0;
        while (idx < 70) {
            if (objects[idx][0] != -1) {
                objectCount++;
            }
            idx++;
        }
        return slot;
    }

    public void updateTriggers() {
        idx = 0;
        while (idx < 20) {
            switch (triggers[idx][0]) {
                case 0:
                default:
                    break;
                case 1:
                    if (gameAction == UP && hoverObject == -1 && (hurtTimer == 0 && shieldAngle == 0)) {
                        if (playerX / 1000 > triggers[idx][1] && playerX / 1000 < triggers[idx][1] + 24 && playerY / 1000 - 10 > triggers[idx][2] && playerY / 1000 - 10 < triggers[idx][2] + 32) {
                            triggers[idx][0] = 2;
                            idx = 20;
                        }
                    } else if (triggers[idx][3] == -99) {
                        if (blinkPhase == 1) {
                            objects[triggers[idx][4]][1] = 0x1a;
                        } else {
                            objects[triggers[idx][4]][1] = 0x19;
                        }
                    }
                    break;
                case 2:
                    shieldBlocked = 1;
                    setSprite(playerIndex, 9);
                    if (playerX / 1000 != triggers[idx][1] + 11) {
                        if (playerX / 1000 < triggers[idx][1] + 10) {
                            playerX += 500;
                        }
                        if (playerX / 1000 > triggers[idx][1] + 11) {
                            playerX -= 500;
                        }
                    }
                    drawTriggerSprite(animStep);
                    if (animStep < 32) {
                        animStep += 2;
                    } else {
                        triggers[idx][0] = 3;
                        animStep = 0;
                    }
                    idx = 20;
                    break;
                case 3:
                    setSprite(playerIndex, 9);
                    deactivateObject(playerIndex);
                    drawTriggerSprite(32);
                    directScreen.drawImage(sprites[9], triggers[idx][1] - cameraX / 1000, triggers[idx][2] - cameraY / 1000 + 4 + 16, 20, getFlip(playerIndex));
                    directScreen.setARGBColor(animStep * 0x1000000);
                    screenGraphics.fillRect(triggers[idx][1] - cameraX / 1000, triggers[idx][2] - cameraY / 1000 + 4 + 16, 18, 29);
                    if (animStep < 250) {
                        animStep += 25;
                    } else {
                        animStep = 32;
                        triggers[idx][0] = 4;
                    }
                    idx = 20;
                    break;
                case 4:
                    setSprite(playerIndex, 9);
                    drawTriggerSprite(animStep);
                    if (animStep > 0) {
                        animStep -= 2;
                    } else {
                        triggers[idx][0] = 5;
                        animStep = 0;
                        transition = 1;
                        transitionProgress = 0;
                    }
                    idx = 20;
                    break;
                case 5:
                    if (transitionProgress == 68) {
                        shieldBlocked = 0;
                        if (triggers[idx][3] == -99) {
                            if (musicEnabled == "YES") {
                                playSound(1, 2);
                            }
                            idx = 0;
                            while (idx < 70) {
                                objects[idx][0] = -1;
                                idx++;
                            }
                            resetGame();
                            state = 300;
                            nextState = 300;
                            typeIndex = 0;
                            showArrow = 0;
                            storyPhase = 2;
                            subState = 1;
                            transition = 2;
                            currentTime = System.currentTimeMillis();
                            elapsedSeconds = (currentTime - levelStartTime) / 1000;
                            elapsedMinutes = elapsedSeconds / 60;
                            long bonus = (levelIndex + 1) * 7500 - elapsedSeconds * 10;
                            if (bonus < 0) {
                                bonus = 0;
                            }
                            score = (int) (score + bonus);
                            elapsedSeconds -= elapsedMinutes * 60;
                        } else {
                            int partner = 0;
                            while (partner < 20) {
                                if (partner != idx) {
                                    if (triggers[partner][3] == triggers[idx][3]) {
                                        playerX = (triggers[partner][1] + 9) * 1000;
                                        playerY = (triggers[partner][2] + 24) * 1000;
                                        centerCamera();
                                        transition = 2;
                                        triggers[idx][0] = 1;
                                        triggers[partner][0] = 1;
                                        objects[triggers[partner][4]][1] = 0x19;
                                        partner = 20;
                                        facing = -1;
                                        activateObject(playerIndex);
                                        scrollBuffer(0);
                                        hudDirty = 1;
                                    }
                                }
                                partner++;
                            }
                        }
                    }
                    idx = 20;
                    break;
                case 10:
                    if (gameAction == UP && hoverObject == -1 && actionState == 0 && hurtTimer == 0) {
                        if (playerX / 1000 > triggers[idx][1] && playerX / 1000 < triggers[idx][1] + 24 && playerY / 1000 - 10 > triggers[idx][2] && playerY / 1000 - 10 < triggers[idx][2] + 32) {
                            if (triggers[idx][3] == -99 && slotsA > 0) {
                                if (effectsEnabled == "YES") {
                                    playSound(4, 1);
                                }
                                actionState = 1;
                                actionType = 6;
                            } else if (triggers[idx][3] == -99 && slotsB > 0) {
                                if (effectsEnabled == "YES") {
                                    playSound(4, 1);
                                }
                                actionState = 1;
                                actionType = 6;
                            } else {
                                if (effectsEnabled == "YES") {
                                    playSound(4, 1);
                                }
                                actionState = 1;
                                actionType = 1;
                                selectedTrigger = idx;
                            }
                        }
                    }
                    break;
            }
            idx++;
        }
    }

    public void drawTriggerSprite(int offset) {
        screenGraphics.setClip(triggers[idx][1] - cameraX / 1000, triggers[idx][2] - cameraY / 1000 + 4 + 16, 18, 32);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(triggers[idx][1] - cameraX / 1000, triggers[idx][2] - cameraY / 1000 + 4 + 16, 18, 30);
        screenGraphics.drawImage(sprites[0x18], triggers[idx][1] - cameraX / 1000, triggers[idx][2] - cameraY / 1000 - offset + 4 + 16, 20);
        directScreen.drawImage(sprites[0x18], triggers[idx][1] - cameraX / 1000 + 9, triggers[idx][2] - cameraY / 1000 - offset + 4 + 16, 20, DirectGraphics.FLIP_HORIZONTAL);
        screenGraphics.setClip(0, 16, 128, 96);
    }

    public void updateLifts() {
        hoverObject = -1;
        int i = 0;
        while (i < 10) {
            if (liftIndices[i] != 0) {
                idx = liftIndices[i];
                if (playerPixelX > getX(idx) - 10 && playerPixelX < getX(idx) + 50 && playerPixelY > getY(idx) - 15 && playerPixelY < getY(idx) + 5) {
                    hoverObject = idx;
                    if (climbing != 0) {
                        playerY = getY(idx) * 1000;
                        climbing = 0;
                    }
                }
                int probeY = 0;
                switch (objects[idx][9]) {
                    case 1:
                        if (objects[idx][10] < 10) {
                            probeY = objects[idx][3] - 10;
                            objects[idx][10]++;
                        } else {
                            probeY = objects[idx][3] + 7;
                        }
                        if (getTileAt(objects[idx][2], probeY) != 6 && getTileAt(objects[idx][2], probeY) != 5) {
                            objects[idx][3] -= 2;
                            liftMoving = 1;
                            playerAction(2);
                            playerY -= 2000;
                            setPosition(cursorIndex, getX(cursorIndex), getY(cursorIndex) - 2);
                        } else {
                            liftMoving = 0;
                            objects[idx][10] = 0;
                            objects[idx][9] = 0;
                        }
                        break;
                    case 2:
                        if (objects[idx][10] < 10) {
                            probeY = objects[idx][3] + 10;
                            objects[idx][10]++;
                        } else {
                            probeY = objects[idx][3];
                        }
                        if (getTileAt(objects[idx][2], probeY) != 6 && getTileAt(objects[idx][2], probeY) != 5) {
                            objects[idx][3] += 2;
                            liftMoving = 1;
                            playerAction(8);
                            playerY += 2000;
                            setPosition(cursorIndex, getX(cursorIndex), getY(cursorIndex) + 2);
                        } else {
                            liftMoving = 0;
                            objects[idx][10] = 0;
                            objects[idx][9] = 0;
                        }
                        break;
                    case 3:
                        if (objects[idx][3] > objects[idx][10]) {
                            objects[idx][3] -= 4;
                            liftMoving = 1;
                        }
                        if (objects[idx][3] < objects[idx][10]) {
                            objects[idx][3] += 4;
                            liftMoving = 0;
                        }
                        if (objects[idx][3] == objects[idx][10]) {
                            liftMoving = 0;
                            objects[idx][10] = 0;
                            objects[idx][9] = 0;
                            carriedObject = -1;
                        }
                        break;
                }
            } else {
                i = 10;
            }
            i++;
        }
    }

    public void checkCargoPickup() {
        idx = 0;
        while (idx < 10) {
            if (cargoCrates[idx][0] > 0 && actionState == 0 && playerX / 1000 > cargoCrates[idx][1] && playerX / 1000 < cargoCrates[idx][1] + 24 && cargoCrates[idx][2] - 20 < playerY / 1000 && cargoCrates[idx][2] + 40 > playerY / 1000) {
                setSprite(playerIndex, 9);
                if (effectsEnabled == "YES") {
                    playSound(2, 1);
                }
                actionState = 1;
                if (cargoCrates[idx][4] > 100) {
                    if (gemCount == 0) {
                        actionType = 4;
                        menuCursor = -1;
                    } else {
                        actionType = 3;
                        gemCount--;
                        cargoCrates[idx][4] -= 100;
                    }
                } else {
                    actionType = 3;
                }
                selectedCargo = idx;
            }
            idx++;
        }
    }

    public void updateObjects() {
        if (animCycle > 0) {
            animCycle--;
        } else {
            animCycle = 3;
        }
        if (slowCycle > 0) {
            slowCycle--;
        } else {
            slowCycle = 2;
        }
        for (int obj = 0; obj < objectCount; obj++) {
            if (objects[obj][0] == 1 || objects[obj][0] == -99) {
                switch (objects[obj][7] / 100) {
                    default:
                        break;
                    case 2:
                        idx = 0;
                        while (idx < 10) {
                            if (particles[idx][0] != 0 && particles[idx][3] == 0xff) {
                                if (getState(obj) == 1) {
                                    int xOffset = 0;
                                    if (particles[idx][0] == 1) {
                                        xOffset = 20;
                                    }
                                    if (particles[idx][0] == 2) {
                                        xOffset = -20;
                                    }
                                    if (particles[idx][1] + xOffset > objects[obj][2] - 12 && particles[idx][1] + xOffset < objects[obj][2] + 12 && particles[idx][2] > objects[obj][3] - 25 && particles[idx][2] <= objects[obj][3] + 10) {
                                        drawEffects(1, particles[idx][1] + xOffset, particles[idx][2] + 16);
                                        if (effectsEnabled == "YES") {
                                            playSound(7, 1);
                                        }
                                        particles[idx][0] = 0;
                                        objects[obj][8]--;
                                        if (objects[obj][8] == 0) {
                                            drawEffects(2, objects[obj][2], objects[obj][3] + 16);
                                            setPosition(obj, getX(obj), getY(obj));
                                            if (objects[obj][9] == 1) {
                                                setSprite(obj, 0x15);
                                                objects[obj][7] = 300;
                                            }
                                            if (objects[obj][9] == 2) {
                                                setSprite(obj, 0x2d);
                                                objects[obj][7] = 310;
                                            }
                                            if (objects[obj][9] == 3) {
                                                setSprite(obj, 0x2a);
                                                objects[obj][7] = 320;
                                            }
                                        }
                                        idx = 10;
                                    }
                                }
                            }
                            idx++;
                        }
                        if (objects[playerIndex][2] > objects[obj][2] - 12) {
                            if (objects[playerIndex][2] < objects[obj][2] + 12) {
                                nearPlayer = 1;
                            } else {
                                nearPlayer = 0;
                            }
                        } else {
                            nearPlayer = 0;
                        }
                        break;
                    case 3:
                        if (blinkPhase == 1) {
                            if (objects[obj][1] == 0x2a) {
                                objects[obj][1] = 0x2b;
                            }
                            if (objects[obj][1] == 0x2d) {
                                objects[obj][1] = 0x2e;
                            }
                            if (objects[obj][1] == 0x15) {
                                objects[obj][1] = 0x1d;
                            }
                        } else {
                            if (objects[obj][1] == 0x2b) {
                                objects[obj][1] = 0x2a;
                            }
                            if (objects[obj][1] == 0x2e) {
                                objects[obj][1] = 0x2d;
                            }
                            if (objects[obj][1] == 0x1d) {
                                objects[obj][1] = 0x15;
                            }
                        }
                        if (playerPixelX > objects[obj][2] - 10) {
                            if (playerPixelX < objects[obj][2] + 10) {
                                if (objects[obj][3] > playerPixelY - 30) {
                                    if (objects[obj][3] < playerPixelY + 20) {
                                        if (objects[obj][7] == 300) {
                                            if (effectsEnabled == "YES") {
                                                playSound(2, 1);
                                            }
                                            keyCount++;
                                            messageTimer = 40;
                                            messageId = 0x33;
                                            clearObject(obj);
                                        }
                                        if (objects[obj][7] == 310) {
                                            if (effectsEnabled == "YES") {
                                                playSound(2, 1);
                                            }
                                            ammoCount++;
                                            messageTimer = 40;
                                            messageId = 0x34;
                                            clearObject(obj);
                                        }
                                        if (objects[obj][7] == 320) {
                                            if (effectsEnabled == "YES") {
                                                playSound(2, 1);
                                            }
                                            gemCount++;
                                            messageTimer = 40;
                                            messageId = 0x35;
                                            clearObject(obj);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 4:
                        if (objects[obj][2] > playerPixelX - 10 && objects[obj][2] < playerPixelX + 10 && objects[obj][3] > playerPixelY - 30 && objects[obj][3] < playerPixelY && gameAction == UP && hurtTimer == 0) {
                            setSprite(playerIndex, 9);
                            if (objects[obj][1] == 0x1a) {
                                objects[objects[obj][9]][9] = 3;
                                objects[objects[obj][9]][10] = objects[obj][10];
                                carriedObject = obj;
                                if (effectsEnabled == "YES") {
                                    playSound(4, 1);
                                }
                            }
                        }
                        idx = 0;
                        while (idx < objectCount) {
                            if (objects[idx][7] == 100 && objects[obj][8] == objects[idx][8]) {
                                if (objects[obj][2] > objects[idx][2] - 40 && objects[obj][2] < objects[idx][2] + 80 && objects[obj][3] > objects[idx][3] - 32 && objects[obj][3] < objects[idx][3]) {
                                    setSprite(obj, 0x19);
                                } else {
                                    setSprite(obj, 0x1a);
                                }
                            }
                            idx++;
                        }
                        if (carriedObject == obj && blinkPhase == 1) {
                            setSprite(obj, 0x19);
                        }
                        if (carriedObject == obj && blinkPhase == 0) {
                            setSprite(obj, 0x1a);
                        }
                        break;
                    case 5:
                        if (objects[obj][2] + 3 > playerPixelX) {
                            if (objects[obj][2] + 3 < playerPixelX + 15) {
                                if (objects[obj][3] < playerPixelY - 30) {
                                    if (objects[obj][3] + objects[obj][9] + 10 > playerPixelY) {
                                        if (hurtTimer == 0 && objects[obj][10] > 0) {
                                            if (objects[obj][10] == 1 || (objects[obj][10] == 2 && objects[obj + 1][6] == 1)) {
                                                hurtPlayer();
                                                knockDirection = 2;
                                                drawEffects(1, playerPixelX + 10, playerPixelY - 5);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (objects[obj][2] + 3 > playerPixelX - 15) {
                            if (objects[obj][2] + 3 < playerPixelX) {
                                if (objects[obj][3] < playerPixelY - 30) {
                                    if (objects[obj][3] + objects[obj][9] + 10 > playerPixelY) {
                                        if (hurtTimer == 0 && objects[obj][10] > 0) {
                                            if (objects[obj][10] == 1 || (objects[obj][10] == 2 && objects[obj + 1][6] == 1)) {
                                                hurtPlayer();
                                                knockDirection = 1;
                                                drawEffects(1, playerPixelX - 10, playerPixelY - 5);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        idx = 0;
                        while (idx < 10) {
                            if (particles[idx][0] != 0 && objects[obj][10] == 1 || particles[idx][0] != 0 && (objects[obj][10] == 2 && objects[obj + 1][6] == 1)) {
                                int xOffset2 = 0;
                                if (particles[idx][0] == 1) {
                                    xOffset2 = 20;
                                }
                                if (particles[idx][0] == 2) {
                                    xOffset2 = -20;
                                }
                                if (particles[idx][1] + xOffset2 > objects[obj][2] - 6 && particles[idx][1] + xOffset2 < objects[obj][2] + 16 && particles[idx][2] > objects[obj][3] && particles[idx][2] < objects[obj][3] + objects[obj][9]) {
                                    drawEffects(1, particles[idx][1] + xOffset2, particles[idx][2] + 16);
                                    particles[idx][0] = 0;
                                    idx = 10;
                                }
                            }
                            idx++;
                        }
                        switch (objects[obj][10]) {
                            case 1:
                                drawBeam(obj);
                                continue;
                            case 2:
                                if (objects[obj + 1][9] > 0 && objects[obj + 1][6] == -1) {
                                    objects[obj + 1][9] -= 1;
                                    if (objects[obj + 1][9] == 0) {
                                        objects[obj + 1][9] = objects[obj + 1][7];
                                        objects[obj + 1][10] = objects[obj + 1][8];
                                        objects[obj + 1][6] = 1;
                                    }
                                } else if (objects[obj + 1][6] == 0) {
                                    if (objects[obj + 1][8] > 0) {
                                        objects[obj + 1][8] -= 1;
                                    } else {
                                        objects[obj + 1][8] = objects[obj + 1][10];
                                        objects[obj + 1][6] = 1;
                                    }
                                } else if (objects[obj + 1][7] > 0) {
                                    objects[obj + 1][7] -= 1;
                                    drawBeam(obj);
                                } else {
                                    objects[obj + 1][7] = objects[obj + 1][9];
                                    objects[obj + 1][6] = 0;
                                    tileAttr[((objects[obj + 1][3] / 8) * mapWidth) + (objects[obj + 1][2] / 8)] = 1;
                                }
                                continue;
                            default:
                                continue;
                        }
                    case 6:
                        if (getState(obj) == 1) {
                            if (objects[obj][10] > 0) {
                                objects[obj][10]--;
                            } else {
                                objects[obj + 1][9] = 0;
                                objects[obj][9] = (random.nextInt() >>> 1) % 3;
                                objects[obj + 1][7] = (random.nextInt() >>> 1) % 2 + 1;
                                objects[obj][10] = (random.nextInt() >>> 5) % 80;
                                int frameDigit = objects[obj + 1][8] - objects[obj + 1][8] / 10 * 10;
                                if (objects[obj][9] == 1) {
                                    objects[obj + 1][8] = frameDigit + 10;
                                }
                                if (objects[obj][9] == 2) {
                                    objects[obj + 1][8] = frameDigit + 50;
                                }
                            }
                            if (objects[obj + 1][9] == 0) {
                                if (nearPlayer == 0) {
                                    if (hurtTimer == 0) {
                                        if (objects[obj + 1][8] - objects[obj + 1][8] / 10 == 1) {
                                            if (objects[playerIndex][2] > objects[obj][2] - (baseRange + levelIndex * 15)) {
                                                if (objects[playerIndex][2] < objects[obj][2]) {
                                                    objects[obj][9] = 1;
                                                    objects[obj + 1][7] = 2;
                                                    objects[obj][10] = (baseRange + levelIndex * 15) / 2;
                                                    objects[obj + 1][9] = 1;
                                                }
                                            }
                                        }
                                        if (objects[obj + 1][8] - objects[obj + 1][8] / 10 == 5) {
                                            if (objects[playerIndex][2] > objects[obj][2]) {
                                                if (objects[playerIndex][2] < objects[obj][2] + (baseRange + levelIndex * 15)) {
                                                    objects[obj][9] = 2;
                                                    objects[obj + 1][7] = 2;
                                                    objects[obj][10] = (baseRange + levelIndex * 15) / 2;
                                                    objects[obj + 1][9] = 2;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            int bodyOffset = 0;
                            if (objects[obj][7] == 610) {
                                bodyOffset = 1;
                            }
                            if (objects[playerIndex][2] - 15 > objects[obj + bodyOffset][2]) {
                                if (objects[playerIndex][2] - 15 < objects[obj + bodyOffset][2] + 15) {
                                    if (objects[playerIndex][3] - 15 > objects[obj + bodyOffset][3]) {
                                        if (objects[playerIndex][3] - 15 < objects[obj + bodyOffset][3] + 25) {
                                            if (nearPlayer == 0 && hurtTimer == 0 && shieldAngle == 0 && climbing == 0) {
                                                hurtPlayer();
                                                knockDirection = 1;
                                                drawEffects(1, objects[playerIndex][2] - 10, objects[playerIndex][3] - 15);
                                            }
                                        }
                                    }
                                }
                            }
                            if (objects[playerIndex][2] + 15 > objects[obj + bodyOffset][2] - 15) {
                                if (objects[playerIndex][2] + 15 < objects[obj + bodyOffset][2]) {
                                    if (objects[playerIndex][3] - 15 > objects[obj + bodyOffset][3]) {
                                        if (objects[playerIndex][3] - 15 < objects[obj + bodyOffset][3] + 25) {
                                            if (nearPlayer == 0 && hurtTimer == 0 && shieldAngle == 0 && climbing == 0) {
                                                hurtPlayer();
                                                knockDirection = 2;
                                                drawEffects(1, objects[playerIndex][2] + 10, objects[playerIndex][3] - 15);
                                            }
                                        }
                                    }
                                }
                            }
                            if ((random.nextInt() >>> 1) % 500 > 480 - levelIndex * 10) {
                                if (objects[obj + 1][8] - objects[obj + 1][8] / 10 == 1) {
                                    if (objects[playerIndex][2] < objects[obj][2] - 30) {
                                        if (objects[playerIndex][3] - 20 > objects[obj][3] - 20) {
                                            if (objects[playerIndex][3] - 20 < objects[obj][3] + 20) {
                                                if (nearPlayer == 0 && hurtTimer == 0 && objects[obj + 1][9] == 1) {
                                                    updateParticles(2, objects[obj][2], (objects[obj][3] + ceilingOffset) - 16, 16768512);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if ((random.nextInt() >>> 1) % 500 > 480 - levelIndex * 10) {
                                if (objects[obj + 1][8] - objects[obj + 1][8] / 10 == 5) {
                                    if (objects[playerIndex][2] > objects[obj][2] + 30) {
                                        if (objects[playerIndex][3] - 20 > objects[obj][3] - 20) {
                                            if (objects[playerIndex][3] - 20 < objects[obj][3] + 20) {
                                                if (nearPlayer == 0 && hurtTimer == 0 && objects[obj + 1][9] == 2) {
                                                    updateParticles(1, objects[obj][2], (objects[obj][3] + ceilingOffset) - 16, 16768512);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            switch (objects[obj][9]) {
                                case 1:
                                    if (getTileAt(objects[obj][2] - 16, objects[obj][3] + ceilingGap) == 1) {
                                        objects[obj][2] = objects[obj][2] - objects[obj + 1][7];
                                        objects[obj + 1][2] = objects[obj + 1][2] - objects[obj + 1][7];
                                    } else {
                                        objects[obj][10] = 0;
                                    }
                                    break;
                                case 2:
                                    if (getTileAt(objects[obj][2] + 16, objects[obj][3] + ceilingGap) == 1) {
                                        objects[obj][2] = objects[obj][2] + objects[obj + 1][7];
                                        objects[obj + 1][2] = objects[obj + 1][2] + objects[obj + 1][7];
                                    } else {
                                        objects[obj][10] = 0;
                                    }
                                    break;
                            }
                            if (objects[obj + 1][8] / 10 == 0) {
                                if (objects[obj][9] == 0) {
                                    idx = (random.nextInt() >>> 1) % 20 + 1;
                                    if (idx < 4) {
                                        if (idx == 1) {
                                            idx = 10;
                                        }
                                        if (idx == 2) {
                                            idx = 30;
                                        }
                                        if (idx == 3) {
                                            idx = 50;
                                        }
                                        objects[obj + 1][8] += idx;
                                    }
                                }
                            }
                            if (animCycle == 1) {
                                int targetFrame = objects[obj + 1][8] / 10;
                                int frame = objects[obj + 1][8] - targetFrame * 10;
                                switch (targetFrame) {
                                    case 1:
                                        if (frame != 1) {
                                            frame--;
                                        }
                                        break;
                                    case 3:
                                        if (frame < 3) {
                                            frame++;
                                        } else {
                                            frame--;
                                        }
                                        break;
                                    case 5:
                                        if (frame != 5) {
                                            frame++;
                                        }
                                        break;
                                }
                                objects[obj][1] = walkFrames[frame - 1];
                                if (frame == targetFrame) {
                                    objects[obj + 1][8] = targetFrame;
                                    objects[obj][10] = 20;
                                } else {
                                    objects[obj + 1][8] = frame + targetFrame * 10;
                                }
                                if (frame == 4 || frame == 5) {
                                    objects[obj][5] = DirectGraphics.FLIP_HORIZONTAL;
                                } else {
                                    objects[obj][5] = 0;
                                }
                            }
                            if (objects[obj][7] == 611) {
                                if (objects[obj][9] == 1) {
                                    objects[obj + 1][5] = 0;
                                } else {
                                    objects[obj + 1][5] = DirectGraphics.FLIP_HORIZONTAL;
                                }
                            }
                            if (objects[obj][7] == 612) {
                                if (objects[obj][9] != 1) {
                                    if (objects[obj][9] != 2) {
                                        objects[obj + 1][1] = 0x24;
                                    }
                                }
                                if (objects[obj][9] == 1 || objects[obj][9] == 2) {
                                    if (slowCycle == 1) {
                                        switch (objects[obj + 1][1]) {
                                            case 0x24:
                                                objects[obj + 1][1] = 0x28;
                                                break;
                                            case 0x28:
                                                objects[obj + 1][1] = 0x29;
                                                break;
                                            case 0x29:
                                                objects[obj + 1][1] = 0x24;
                                                break;
                                        }
                                    }
                                }
                            }
                            int hitOffset = 0;
                            if (objects[obj][7] == 610) {
                                hitOffset = 1;
                            }
                            idx = 0;
                            while (idx < 10) {
                                if (particles[idx][0] != 0 && particles[idx][3] == 0xff) {
                                    if (getState(obj) == 1) {
                                        int xOffset = 0;
                                        if (particles[idx][0] == 1) {
                                            xOffset = 20;
                                        }
                                        if (particles[idx][0] == 2) {
                                            xOffset = -20;
                                        }
                                        if (particles[idx][1] + xOffset > objects[obj + hitOffset][2] - 12 && particles[idx][1] + xOffset < objects[obj + hitOffset][2] + 12 && particles[idx][2] > objects[obj + hitOffset][3] && particles[idx][2] < objects[obj + hitOffset][3] + 30) {
                                            if (effectsEnabled == "YES") {
                                                playSound(7, 1);
                                            }
                                            drawEffects(1, particles[idx][1] + xOffset, particles[idx][2] + 16);
                                            particles[idx][0] = 0;
                                            objects[obj + 1][10]--;
                                            if (objects[obj + 1][10] == 0) {
                                                drawEffects(2, objects[obj + 1][2], objects[obj + 1 - hitOffset][3] + 16);
                                                drawEffects(1, objects[obj + 1][2] + 10, objects[obj + 1 - hitOffset][3] + 16);
                                                drawEffects(1, objects[obj + 1][2] - 5, objects[obj + 1 - hitOffset][3] + 10 + 16);
                                                drawEffects(1, objects[obj + 1][2], objects[obj + 1 - hitOffset][3] - 5 + 16);
                                                setPosition(obj, getX(obj + 1 - hitOffset), getY(obj + 1));
                                                if (hitOffset == 1) {
                                                    setPosition(obj, getX(obj), getY(obj) + 16);
                                                }
                                                if (objects[obj][8] == 1) {
                                                    setSprite(obj, 0x15);
                                                    objects[obj][7] = 300;
                                                } else if (objects[obj][8] == 2) {
                                                    setSprite(obj, 0x2d);
                                                    objects[obj][7] = 310;
                                                } else if (objects[obj][8] == 3) {
                                                    setSprite(obj, 0x2a);
                                                    objects[obj][7] = 320;
                                                } else {
                                                    deactivateObject(obj);
                                                }
                                                deactivateObject(obj + 1);
                                            }
                                            idx = 10;
                                        }
                                    }
                                }
                                idx++;
                            }
                        }
                        break;
                    case 7: {
                        int moveCode = objects[obj][7] % 100;
                        switch (getTileAt(objects[obj][2], objects[obj][3])) {
                            case 8:
                                objects[obj][7] = objects[obj][7] - moveCode % 10;
                                objects[obj][7]++;
                                break;
                            case 9:
                                objects[obj][7] = objects[obj][7] - moveCode % 10;
                                objects[obj][7] += 2;
                                break;
                            case 10:
                                objects[obj][7] = objects[obj][7] - moveCode % 10;
                                objects[obj][7] += 3;
                                break;
                            case 11:
                                objects[obj][7] = objects[obj][7] - moveCode % 10;
                                objects[obj][7] += 4;
                                break;
                        }
                        if (objects[obj][2] > objects[playerIndex][2] - 8) {
                            if (objects[obj][2] < objects[playerIndex][2]) {
                                if (objects[obj][3] > objects[playerIndex][3] - 35) {
                                    if (objects[obj][3] < objects[playerIndex][3]) {
                                        if (hurtTimer == 0 && shieldAngle == 0 && getSprite(playerIndex) != 0x13 && climbing == 0) {
                                            knockDirection = 1;
                                            hurtPlayer();
                                            drawEffects(1, objects[playerIndex][2], objects[playerIndex][3] - 25);
                                        }
                                    }
                                }
                            }
                        }
                        if (objects[obj][2] > objects[playerIndex][2]) {
                            if (objects[obj][2] < objects[playerIndex][2] + 8) {
                                if (objects[obj][3] > objects[playerIndex][3] - 35) {
                                    if (objects[obj][3] < objects[playerIndex][3]) {
                                        if (hurtTimer == 0 && shieldAngle == 0 && getSprite(playerIndex) != 0x13 && climbing == 0) {
                                            knockDirection = 2;
                                            hurtPlayer();
                                            drawEffects(1, objects[playerIndex][2], objects[playerIndex][3] - 25);
                                        }
                                    }
                                }
                            }
                        }
                        switch (moveCode % 10) {
                            case 1:
                                objects[obj][3] -= 1;
                                break;
                            case 2:
                                objects[obj][3] += 1;
                                break;
                            case 3:
                                objects[obj][2] = objects[obj][2] - 1;
                                objects[obj][5] = 0;
                                break;
                            case 4:
                                objects[obj][2] = objects[obj][2] + 1;
                                objects[obj][5] = DirectGraphics.FLIP_HORIZONTAL;
                                break;
                        }
                        idx = 0;
                        while (idx < 10) {
                            if (particles[idx][0] != 0 && particles[idx][3] == 0xff) {
                                if (getState(obj) == 1) {
                                    int xOffset3 = 0;
                                    if (particles[idx][0] == 1) {
                                        xOffset3 = 20;
                                    }
                                    if (particles[idx][0] == 2) {
                                        xOffset3 = -20;
                                    }
                                    if (particles[idx][1] + xOffset3 > objects[obj][2] - 20 && particles[idx][1] + xOffset3 < objects[obj][2] + 20 && particles[idx][2] > objects[obj][3] - 12 && particles[idx][2] < objects[obj][3] + 15) {
                                        if (effectsEnabled == "YES") {
                                            playSound(7, 1);
                                        }
                                        drawEffects(1, particles[idx][1] + xOffset3, particles[idx][2] + 16);
                                        particles[idx][0] = 0;
                                        objects[obj][10]--;
                                        if (objects[obj][10] == 0) {
                                            drawEffects(2, objects[obj][2], objects[obj][3] + 16);
                                            drawEffects(1, objects[obj][2] + 10, objects[obj][3] + 16);
                                            drawEffects(1, objects[obj][2] - 5, objects[obj][3] + 10 + 16);
                                            drawEffects(1, objects[obj][2], objects[obj][3] - 5 + 16);
                                            if (objects[obj][8] == 1) {
                                                setSprite(obj, 0x15);
                                                objects[obj][7] = 300;
                                            } else if (objects[obj][8] == 2) {
                                                setSprite(obj, 0x2d);
                                                objects[obj][7] = 310;
                                            } else if (objects[obj][8] == 3) {
                                                setSprite(obj, 0x2a);
                                                objects[obj][7] = 320;
                                            } else {
                                                deactivateObject(obj);
                                            }
                                        }
                                        idx = 10;
                                    }
                                }
                            }
                            idx++;
                        }
                        break;
                    }
                }
            }
        }
    }

    public void drawBeam(int beamIndex) {
        if (objects[beamIndex][2] + 3 > cameraX / 1000 - 16) {
            if (objects[beamIndex][2] + 3 < cameraX / 1000 + 128 + 16) {
                if (objects[beamIndex][3] > cameraY / 1000 - 96) {
                    if (objects[beamIndex][3] + objects[beamIndex][9] < cameraY / 1000 + 96 + 96) {
                        if (objects[beamIndex][10] == 1) {
                            screenGraphics.setColor(0, shade, 0xff);
                        } else {
                            screenGraphics.setColor(0xff, shade, 0);
                        }
                        screenGraphics.fillRect(objects[beamIndex][2] + 3 - cameraX / 1000, objects[beamIndex][3] + 6 - cameraY / 1000 + 16, 2, objects[beamIndex][9] - 4);
                        tileAttr[((objects[beamIndex + 1][3] / 8) * mapWidth) + (objects[beamIndex + 1][2] / 8)] = 0;
                    }
                }
            }
        }
    }

    public void drawObjects(DirectGraphics gfx) {
        idx = 0;
        while (idx < objectCount) {
            if (objects[idx][0] == 1) {
                int drawX = objects[idx][2] - cameraTileX * 8 + viewOffsetX;
                int drawY = objects[idx][3] - cameraTileY * 8 + viewOffsetY + 16;
                if (drawX >= -32 && drawX + getSpriteWidth(idx) <= 160 && drawY >= -32 && drawY + getSpriteHeight(idx) <= 160) {
                    gfx.drawImage(sprites[objects[idx][1]], drawX, drawY, objects[idx][4], objects[idx][5]);
                }
            }
            idx++;
        }
    }

    public void deactivateObject(int obj) {
        objects[obj][0] = 0;
    }

    public void activateObject(int obj) {
        objects[obj][0] = 1;
    }

    public void clearObject(int obj) {
        objects[obj][0] = -1;
        objects[obj][1] = 0;
        objects[obj][2] = 0;
        objects[obj][3] = 0;
        objects[obj][4] = 0;
        objects[obj][5] = 0;
        objects[obj][6] = 0;
        objects[obj][7] = 0;
        objects[obj][8] = 0;
        objects[obj][9] = 0;
        objects[obj][10] = 0;
    }

    public void setPosition(int obj, int x, int y) {
        objects[obj][2] = x;
        objects[obj][3] = y;
    }

    public void setFlip(int obj, int flip) {
        objects[obj][5] = flip;
    }

    public int getFlip(int obj) {
        return objects[obj][5];
    }

    public int getX(int obj) {
        return objects[obj][2];
    }

    public int getY(int obj) {
        return objects[obj][3];
    }

    public void setSprite(int obj, int sId) {
        objects[obj][1] = sId;
    }

    public int getSprite(int obj) {
        return objects[obj][1];
    }

    public int getSpriteHeight(int obj) {
        return sprites[getSprite(obj)].getHeight();
    }

    public int getSpriteWidth(int obj) {
        return sprites[getSprite(obj)].getWidth();
    }

    public int getState(int index) {
        return objects[index][0];
    }

    public void loadIconPlane(String filename) {
        tileSheet = null;
        System.gc();
        try {
            tileSheet = Image.createImage("/" + filename);
            tilesPerRow = tileSheet.getWidth() / 8;
        } catch (Exception e) {
            System.err.println("Probleme beim \u00f6ffnen der Iconplane" + e);
        }
    }

    public void drawText(Graphics lcd, String string, int x, int y, int pos, int animIndex, int color) {
        int visibleChars = 0;
        lcd.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        lcd.setColor(color);
        if (animIndex > 0) {
            // typewriter effect: lines with a higher index are revealed one after another
            int pass = 0;
            while (pass < 2) {
                if (animIndex <= typeIndex) {
                    visibleChars = string.length();
                }
                if (animIndex == typeIndex) {
                    typingActive = 1;
                    if (charsShown < string.length()) {
                        charsShown++;
                        visibleChars = charsShown;
                    } else {
                        typingActive = 0;
                    }
                }
                if (animIndex > typeIndex) {
                    if (typingActive == 0) {
                        typingActive = 1;
                        charsShown = 1;
                        typeIndex = animIndex;
                        visibleChars = charsShown;
                    }
                }
                pass++;
            }
        } else {
            visibleChars = string.length();
        }

        switch (pos) {
            case 0:
                lcd.drawString(string.substring(0, visibleChars), x, y, 20);
                break;
            case 1:
                lcd.drawString(string.substring(0, visibleChars), x, y, 24);
                break;
            case 3:
                lcd.drawString(string.substring(0, visibleChars), x, y, 17);
                break;
        }
    }

    public void loadLevelMap(String path) {
        tileMap = null;
        tileAttr = null;
        System.gc();
        byte[] buffer1 = new byte[1];
        byte[] buffer2 = new byte[1];
        try {
            InputStream is1 = getClass().getResourceAsStream("/" + path);
            is1.read(buffer1, 0, 1);
            is1.read(buffer2, 0, 1);
            int area = buffer1[0] * buffer2[0];
            tileMap = new byte[area];
            tileAttr = new byte[area];
            is1.read(tileMap, 0, area);
            is1.read(tileAttr, 0, area);
            is1.close();
        } catch (Exception e) {
        }

        mapWidth = buffer1[0];
        mapHeight = buffer2[0];
        cameraTileX = 0;
        cameraTileY = 0;
        System.gc();
    }

    public void scrollBuffer(int scrollDir) {
        int clipX1 = 0;
        int clipX2 = 0;
        int clipY1 = 0;
        int clipY2 = 0;
        switch (scrollDir) {
            case 0:
                clipX1 = 0;
                clipX2 = 17;
                clipY1 = 0;
                clipY2 = 13;
                lastCameraTileX = cameraTileX;
                lastCameraTileY = cameraTileY;
                break;
            case 2:
                clipX1 = 0;
                clipX2 = 17;
                clipY1 = 0;
                clipY2 = 1;
                idx = 96;
                while (idx > 0) {
                    offscreenGraphics.setClip(0, idx, 8 * 17, 8);
                    offscreenGraphics.drawImage(offscreenImage, 0, 8, 20);
                    idx -= 8;
                }
                break;
            case 4:
                clipX1 = 0;
                clipX2 = 1;
                clipY1 = 0;
                clipY2 = 13;
                idx = 128;
                while (idx > 0) {
                    offscreenGraphics.setClip(idx, 0, 8, 8 * 17);
                    offscreenGraphics.drawImage(offscreenImage, 8, 0, 20);
                    idx -= 8;
                }
                break;
            case 6:
                clipX1 = 16;
                clipX2 = 17;
                clipY1 = 0;
                clipY2 = 13;
                offscreenGraphics.drawImage(offscreenImage, -8, 0, 20);
                break;
            case 8:
                clipX1 = 0;
                clipX2 = 17;
                clipY1 = 12;
                clipY2 = 13;
                offscreenGraphics.drawImage(offscreenImage, 0, -8, 20);
                break;
        }
        drawTiles(clipX1, clipX2, clipY1, clipY2);
    }

    public void drawTiles(int leftCol, int rightCol, int topRow, int bottomRow) {
        int camColX = cameraTileX;
        int camRowY = cameraTileY;

        try {
            for (int y = topRow; y < bottomRow; y++) {
                for (int x = leftCol; x < rightCol; x++) {
                    offscreenGraphics.setClip(x * 8, y * 8, 8, 8);
                    int tileId = tileMap[((y + camRowY) * mapWidth) + x + camColX];
                    int attr = tileAttr[((y + camRowY) * mapWidth) + x + camColX];
                    if (tileId != 0) {
                        if (tileId < 0) {
                            tileId += 0x100;
                        }
                        int offsetY = tileId / tilesPerRow;
                        // a negative attribute byte marks a horizontally mirrored tile
                        if (attr < 0) {
                            int offsetX = (tilesPerRow - (tileId - offsetY * tilesPerRow)) - 1;
                            directOffscreen.drawImage(tileSheet, x * 8 - offsetX * 8, y * 8 - offsetY * 8, 20, DirectGraphics.FLIP_HORIZONTAL);
                        } else {
                            int offsetX = tileId - offsetY * tilesPerRow;
                            offscreenGraphics.drawImage(tileSheet, x * 8 - offsetX * 8, y * 8 - offsetY * 8, 20);
                        }
                        if (attr < 0) {
                            attr += 0x80;
                        }
                        if (attr == 15) {
                            offscreenGraphics.drawImage(sprites[0x1b], x * 8, y * 8, 20);
                        }
                        if (attr == 16) {
                            directOffscreen.drawImage(sprites[0x1b], x * 8, y * 8, 20, DirectGraphics.FLIP_VERTICAL);
                        }
                    }
                }
            }
            offscreenGraphics.setClip(0, 0, 136, 136);
        } catch (Exception e) {
        }
    }

    public void scrollCamera(int dir, int sp) {
        switch (dir) {
            case 2:
                if (cameraY > 0) {
                    cameraY -= sp;
                }
                break;
            case 4:
                if (cameraX - sp > 0) {
                    cameraX -= sp;
                }
                break;
            case 6:
                if ((cameraX + sp) / 1000 + 128 < mapWidth * 8) {
                    cameraX += sp;
                }
                break;
            case 8:
                if (cameraY / 1000 + 96 + 3 < mapHeight * 8) {
                    cameraY += sp;
                }
                break;
        }
        cameraTileX = cameraX / 8000;
        cameraTileY = cameraY / 8000;
        viewOffsetX = cameraX / 1000 - cameraTileX * 8;
        viewOffsetY = cameraY / 1000 - cameraTileY * 8;
        viewOffsetX *= -1;
        viewOffsetY *= -1;
        if (cameraTileX != lastCameraTileX) {
            if (dir == 6) {
                scrollBuffer(6);
            }
        }
        if (cameraTileX != lastCameraTileX) {
            if (dir == 4) {
                scrollBuffer(4);
            }
        }
        if (cameraTileY != lastCameraTileY) {
            if (dir == 8) {
                scrollBuffer(8);
            }
        }
        if (cameraTileY != lastCameraTileY) {
            if (dir == 2) {
                scrollBuffer(2);
            }
        }
        lastCameraTileX = cameraTileX;
        lastCameraTileY = cameraTileY;
    }

    public void autoScroll() {
        switch (facing) {
            case -1:
                if (playerX - cameraX > 69000) {
                    scrollCamera(6, 2000);
                }
                if (playerX - cameraX < 59000) {
                    scrollCamera(4, 2000);
                }
                break;
            case 0:
                if (playerX - cameraX > 30000) {
                    if (cameraX / 1000 + 128 < mapWidth * 8) {
                        scrollCamera(6, 4000);
                    }
                }
                break;
            case 1:
                if (playerX - cameraX < 98000) {
                    scrollCamera(4, 4000);
                }
                break;
        }
        if (playerY - 10 - cameraY > 69000) {
            scrollCamera(8, 1000);
        }
        if (playerY - 10 - cameraY < 59000) {
            scrollCamera(2, 1000);
        }
    }

    public int getTileAt(int x, int y) {
        try {
            if (y <= 0 || x <= 0) {
                return 0;
            }
            int attr = tileAttr[(y / 8) * mapWidth + (x / 8)];
            if (attr < 0) {
                attr += 0x80;
            }
            return attr;
        } catch (Exception e) {
            return 0;
        }
    }

    public void buildLevel(int levelId) {
        sprites[32] = null;
        sprites[33] = null;
        sprites[34] = null;
        sprites[35] = null;
        sprites[36] = null;
        sprites[37] = null;
        sprites[38] = null;
        sprites[39] = null;
        sprites[40] = null;
        sprites[41] = null;
        System.gc();
        loadSprite(0x21, "/D2.png");
        loadSprite(0x22, "/D3.png");
        if (levelTable[levelId][0] != loadedLevelId) {
            loadedLevelId = levelTable[levelId][0];
            int toneMapId = loadedLevelId / 100;
            int mapNo = loadedLevelId - (toneMapId * 100);
            if (levelTable[levelId][1] != loadedIconSet) {
                loadIconPlane("icons" + toneMapId + ".png");
                loadedIconSet = levelTable[levelId][1];
            }
            loadLevelMap("level" + mapNo + ".NOK");
        }
        levelImage = null;
        levelImage = Image.createImage(mapWidth, mapHeight);
        levelGraphics = levelImage.getGraphics();
        levelGraphics.setColor(3776);
        levelGraphics.fillRect(0, 0, mapWidth, mapHeight);
        levelGraphics.setColor(7912447);
        for (int row = 0; row < mapHeight - 1; row++) {
            for (int col = 0; col < mapWidth - 1; col++) {
                int attr = tileAttr[(row * mapWidth + col)];
                if (attr < 0) {
                    attr += 128;
                }
                if (attr == 1) {
                    levelGraphics.drawLine(col, row, col, row);
                }
                if (attr == 2) {
                    levelGraphics.drawLine(col, row, col, row);
                }
            }
        }
        levelGraphics.setColor(0);
        levelGraphics.drawRect(0, 0, mapWidth - 1, mapHeight - 1);
        if (levelTable[levelId][1] == 1) {
            slotsA = 0;
            slotsB = -1;
        }
        if (levelTable[levelId][1] == 2) {
            slotsA = -1;
            slotsB = 0;
        }
        sprites[0x18] = null;
        sprites[0x18] = DirectUtils.createImage(9, 28, -788529153);
        Graphics gTrigger = sprites[0x18].getGraphics();
        gTrigger.drawImage(tileSheet, -291, -4, 20);
        gTrigger.setClip(0, 12, 9, 16);
        gTrigger.drawImage(tileSheet, -315, 12, 20);
        gTrigger.setClip(0, 0, 9, 28);
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                if (getTileAt(col * 8, row * 8) == 7) {
                    activateObject(createObject(0x1a, col * 8 + 4, row * 8, 3, 0, 0, 400, (getTileAt(col * 8 + 8, row * 8) - 70) * 10 + getTileAt(col * 8 + 16, row * 8) - 70, 0, row * 8 + 16));
                }
                if (getTileAt(col * 8, row * 8) == 13) {
                    int pairId = (getTileAt(col * 8, row * 8 - 8) - 70) * 10 + getTileAt(col * 8 + 8, row * 8 - 8) - 70;
                    for (int searchRow = 0; searchRow < mapHeight; searchRow++) {
                        for (int searchCol = 0; searchCol < mapWidth; searchCol++) {
                            if (getTileAt(searchCol * 8, searchRow * 8) == 13 && (getTileAt(searchCol * 8, searchRow * 8 - 8) - 70) * 10 + getTileAt(searchCol * 8 + 8, searchRow * 8 - 8) - 70 == pairId) {
                                for (int slot = 0; slot < 20; slot++) {
                                    if (triggers[slot][0] == 0) {
                                        if (getTileAt(col * 8 + 8, row * 8) == 14) {
                                            triggers[slot][0] = 10;
                                        } else {
                                            triggers[slot][0] = 1;
                                        }
                                        triggers[slot][1] = (col - 1) * 8 + 3;
                                        triggers[slot][2] = (row - 3) * 8;
                                        triggers[slot][3] = pairId;
                                        if (getTileAt(col * 8 + 8, row * 8) == 19) {
                                            triggers[slot][3] = -99;
                                            triggers[slot][0] = 10;
                                        }
                                        triggers[slot][4] = createObject(0x19 + triggers[slot][0] / 10, col * 8, row * 8 - 32, 20, 0, 0, 0, 0, 0, 0);
                                        activateObject(triggers[slot][4]);
                                        slot = 20;
                                    }
                                }
                                searchCol = mapWidth;
                                searchRow = mapHeight;
                            }
                        }
                    }
                }
                if (getTileAt(col * 8, row * 8) == 18) {
                    int crateId = (getTileAt(col * 8 + 8, row * 8) - 70) * 10 + getTileAt(col * 8 + 16, row * 8) - 70;
                    for (int crate = 0; crate < 10; crate++) {
                        if (cargoCrates[crate][0] == 0) {
                            cargoCrates[crate][0] = crateId;
                            cargoCrates[crate][1] = col * 8;
                            cargoCrates[crate][2] = row * 8;
                            cargoCrates[crate][3] = 0;
                            int content = (getTileAt(col * 8, row * 8 + 8) - 70) * 10;
                            if (content > 0) {
                                slotsA++;
                            }
                            int extra = getTileAt(col * 8 + 8, row * 8 + 8) - 70;
                            if (extra > 0) {
                                slotsB++;
                            }
                            content += extra;
                            if (getTileAt(col * 8 + 16, row * 8 + 8) - 70 == 1) {
                                content += 100;
                            }
                            cargoCrates[crate][4] = content;
                            crate = 10;
                        }
                    }
                }
            }
        }
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                if (getTileAt(col * 8, row * 8) == 3) {
                    playerX = col * 8000;
                    playerY = row * 8000 + 8000;
                    playerIndex = createObject(0x2, 0, 0, 0x21, 0, 0, 0, 0, 0, 0);
                    cursorIndex = createObject(0xb, 0, 0, 0x11, 0, 0, 0, 0, 0, 0);
                    activateObject(playerIndex);
                }
                if (getTileAt(col * 8, row * 8) == 5) {
                    int liftId = (getTileAt(col * 8 + 8, row * 8) - 70) * 10 + getTileAt(col * 8 + 16, row * 8) - 70;
                    int lift = createObject(0xa, col * 8, row * 8, 0x14, 0, 0, 100, liftId, 0, 0);
                    idx = 0;
                    while (idx < objectCount) {
                        if (objects[idx][7] == 400) {
                            if (objects[idx][8] == liftId) {
                                objects[idx][9] = lift;
                            }
                        }
                        idx++;
                    }
                    activateObject(lift);
                    idx = 0;
                    while (idx < 10) {
                        if (liftIndices[idx] == 0) {
                            liftIndices[idx] = lift;
                            idx = 10;
                        }
                        idx++;
                    }
                }
            }
        }
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                if (getTileAt(col * 8, row * 8) == 12) {
                    int cargo = createObject(0x12, col * 8, row * 8 + 8, 0x21, 0, 0, 200, 3, getTileAt(col * 8, row * 8 - 8) - 70, 0);
                    activateObject(cargo);
                }
                if (getTileAt(col * 8, row * 8) == 15) {
                    int crateId = (getTileAt(col * 8 + 8, row * 8) - 70) * 10 + getTileAt(col * 8 + 16, row * 8) - 70;
                    int beamMode = getTileAt(col * 8, row * 8 - 8) - 70;
                    idx = 0;
                    while (getTileAt(col * 8, row * 8 + idx * 8) != 16) {
                        idx++;
                    }
                    int beamLength = idx;
                    int beamTop = createObject(0x1b, col * 8, row * 8, 0x14, 0, 0, 500, crateId, beamLength * 8, beamMode);
                    objects[beamTop][0] = -99;
                    if (crateId > 0) {
                        for (int crate = 0; crate < 10; crate++) {
                            if (cargoCrates[crate][0] == crateId) {
                                cargoCrates[crate][3] = beamTop;
                            }
                        }
                    }
                    int beamBottom = createObject(0x1b, col * 8, row * 8 + beamLength * 8 + 8, 0x24, DirectGraphics.FLIP_VERTICAL, -1, (getTileAt(col * 8, row * 8 + 8) - 70) * 10, (getTileAt(col * 8, row * 8 + 16) - 70) * 10, (getTileAt(col * 8 - 8, row * 8) - 70) * 10, 0);
                    objects[beamBottom][0] = -99;
                }
            }
        }
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                if (getTileAt(col * 8, row * 8) == 17) {
                    int enemyType = (getTileAt(col * 8, row * 8 - 8) - 70) * 10 + getTileAt(col * 8 + 8, row * 8 - 8) - 70;
                    int loot = getTileAt(col * 8 - 8, row * 8) - 70;
                    int hits = getTileAt(col * 8 + 8, row * 8) - 70;
                    if (enemyType == 10) {
                        enemyType = 11;
                    }
                    if (enemyType == 11 && sprites[36] == null) {
                        loadSprite(0x24, "/R2FIX.png");
                        loadSprite(0x25, "/R2M1.png");
                        loadSprite(0x26, "/R2M2.png");
                        loadSprite(0x27, "/R2M3.png");
                    }
                    if (enemyType == 12 && sprites[36] == null) {
                        loadSprite(0x24, "/R3B1.png");
                        loadSprite(0x25, "/R3T1.png");
                        loadSprite(0x26, "/R3T2.png");
                        loadSprite(0x27, "/R3T3.png");
                        loadSprite(0x28, "/R3B2.png");
                        loadSprite(0x29, "/R3B3.png");
                    }
                    if (enemyType == 11) {
                        ceilingGap = 30;
                        ceilingOffset = 20;
                        activateObject(createObject(0x25, col * 8, row * 8 - 19, 17, 0, 0, enemyType + 600, hits, 0, 0));
                        activateObject(createObject(0x24, col * 8, row * 8 - 19 + 9, 17, 0, 0, 0, 1, 0, loot));
                    }
                    if (enemyType == 12) {
                        ceilingGap = 32;
                        ceilingOffset = 25;
                        activateObject(createObject(0x25, col * 8, row * 8 - 21, 17, 0, 0, enemyType + 600, hits, 0, 0));
                        activateObject(createObject(0x24, col * 8, row * 8 - 21 + 16, 17, 0, 0, 0, 1, 0, loot));
                    }
                    if (enemyType == 2) {
                        activateObject(createObject(0x21, col * 8, row * 8, 3, 0, 0, 723, hits, 0, loot));
                    }
                    if (enemyType == 3) {
                        activateObject(createObject(0x22, col * 8, row * 8, 3, 0, 0, 733, hits, 0, loot));
                    }
                }
            }
        }
        centerCamera();
    }

    public void centerCamera() {
        cameraX = playerX - 64000;
        cameraY = playerY - 48000;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraX > mapWidth * 8000 - 128000) {
            cameraX = mapWidth * 8000 - 128000;
        }
        if (cameraY > mapHeight * 8000 - 110000) {
            cameraY = mapHeight * 8000 - 110000;
        }
        scrollCamera(0, 0);
    }

    public void updateParticles(int direction, int x, int y, int color) {
        idx = 0;
        while (idx < 10) {
            if (particles[idx][0] > 0 && direction == 0 && particles[idx][1] + 10 >= playerX / 1000 - 10 && particles[idx][1] < playerX / 1000 + 10 && particles[idx][2] > playerY / 1000 - 30 && particles[idx][2] < playerY / 1000 && particles[idx][3] == 16768512 && hurtTimer == 0 && getSprite(playerIndex) != 19 && animStep == 0 && climbing == 0 && objects[playerIndex][0] == 1) {
                if (particles[idx][0] == 1) {
                    knockDirection = 1;
                } else {
                    knockDirection = 2;
                }
                hurtPlayer();
                drawEffects(1, particles[idx][1] + 13, particles[idx][2] + 16);
                particles[idx][0] = 0;
            }
            if (direction > 0 && particles[idx][0] == 0) {
                if (color == 16768512) {
                    particles[idx][0] = direction + 20;
                } else {
                    particles[idx][0] = direction;
                }
                particles[idx][1] = x;
                particles[idx][2] = y;
                particles[idx][3] = color;
                direction = 0;
                idx = 10;
            } else {
                switch (particles[idx][0]) {
                    case 1:
                        if (particles[idx][1] + 30 < mapWidth * 8 && particles[idx][1] + 30 < cameraX / 1000 + 128 + 30) {
                            particles[idx][1] += 10;
                        } else {
                            particles[idx][0] = 0;
                            drawEffects(1, particles[idx][1] + 13, particles[idx][2] + 16);
                        }
                        if (getTileAt(particles[idx][1] + 13, particles[idx][2]) == 2) {
                            particles[idx][0] = 0;
                            drawEffects(1, particles[idx][1] + 13, particles[idx][2] + 16);
                            if (effectsEnabled == "YES") {
                                playSound(7, 1);
                            }
                        }
                        if (shieldAngle < 0 && particles[idx][1] + 13 >= playerX / 1000 - 20 && particles[idx][1] + 13 < playerX / 1000 && particles[idx][2] > playerY / 1000 - 30 && particles[idx][2] < playerY / 1000 && particles[idx][3] == 16768512) {
                            drawEffects(1, particles[idx][1] + 13, particles[idx][2] + 16);
                            if (effectsEnabled == "YES") {
                                playSound(7, 1);
                            }
                            hitFlash = 2;
                            particles[idx][0] = 0;
                        }
                        if (screenGraphics != null) {
                            screenGraphics.setColor(particles[idx][3]);
                            screenGraphics.drawLine(particles[idx][1] - cameraX / 1000, particles[idx][2] - cameraY / 1000 + 16, particles[idx][1] - cameraX / 1000 + 20, particles[idx][2] - cameraY / 1000 + 16);
                            screenGraphics.drawLine(particles[idx][1] - cameraX / 1000, particles[idx][2] - cameraY / 1000 + 2 + 16, particles[idx][1] - cameraX / 1000 + 20, particles[idx][2] - cameraY / 1000 + 2 + 16);
                            screenGraphics.setColor(0xffffff);
                            screenGraphics.drawLine(particles[idx][1] - cameraX / 1000, particles[idx][2] - cameraY / 1000 + 1 + 16, particles[idx][1] - cameraX / 1000 + 20, particles[idx][2] - cameraY / 1000 + 1 + 16);
                        }
                        break;
                    case 2:
                        if (particles[idx][1] > 5 && particles[idx][1] > cameraX / 1000 - 30) {
                            particles[idx][1] -= 10;
                        } else {
                            particles[idx][0] = 0;
                            drawEffects(1, particles[idx][1] + 13, particles[idx][2] + 16);
                        }
                        if (getTileAt(particles[idx][1] - 13, particles[idx][2]) == 2) {
                            drawEffects(1, particles[idx][1] - 13, particles[idx][2] + 16);
                            if (effectsEnabled == "YES") {
                                playSound(7, 1);
                            }
                            particles[idx][0] = 0;
                        }
                        if (shieldAngle < 0 && particles[idx][1] - 13 <= playerX / 1000 + 20 && particles[idx][1] - 13 > playerX / 1000 && particles[idx][2] > playerY / 1000 - 30 && particles[idx][2] < playerY / 1000 && particles[idx][3] == 16768512) {
                            drawEffects(1, particles[idx][1] - 13, particles[idx][2] + 16);
                            if (effectsEnabled == "YES") {
                                playSound(7, 1);
                            }
                            hitFlash = 2;
                            particles[idx][0] = 0;
                        }
                        if (screenGraphics != null) {
                            screenGraphics.setColor(particles[idx][3]);
                            screenGraphics.drawLine(particles[idx][1] - cameraX / 1000, particles[idx][2] - cameraY / 1000 + 16, particles[idx][1] - cameraX / 1000 - 20, particles[idx][2] - cameraY / 1000 + 16);
                            screenGraphics.drawLine(particles[idx][1] - cameraX / 1000, particles[idx][2] - cameraY / 1000 + 2 + 16, particles[idx][1] - cameraX / 1000 - 20, particles[idx][2] - cameraY / 1000 + 2 + 16);
                            screenGraphics.setColor(0xffffff);
                            screenGraphics.drawLine(particles[idx][1] - cameraX / 1000, particles[idx][2] - cameraY / 1000 + 1 + 16, particles[idx][1] - cameraX / 1000 - 20, particles[idx][2] - cameraY / 1000 + 1 + 16);
                        }
                        break;
                    case 11:
                        if (screenGraphics != null) {
                            screenGraphics.drawImage(sprites[0x17], particles[idx][1] - cameraX / 1000 + 11, particles[idx][2] - cameraY / 1000 - 6 + 16, 20);
                        }
                        particles[idx][0] = 1;
                        break;
                    case 12:
                        if (screenGraphics != null) {
                            directScreen.drawImage(sprites[0x17], particles[idx][1] - cameraX / 1000 - 23, particles[idx][2] - cameraY / 1000 - 6 + 16, 20, DirectGraphics.FLIP_HORIZONTAL);
                        }
                        particles[idx][0] = 2;
                        break;
                    case 21:
                        if (screenGraphics != null) {
                            screenGraphics.drawImage(sprites[0x17], particles[idx][1] - cameraX / 1000 + 11, particles[idx][2] - cameraY / 1000 - 6 + 16, 20);
                        }
                        particles[idx][0] = 11;
                        break;
                    case 22:
                        if (screenGraphics != null) {
                            directScreen.drawImage(sprites[0x17], particles[idx][1] - cameraX / 1000 - 23, particles[idx][2] - cameraY / 1000 - 6 + 16, 20, DirectGraphics.FLIP_HORIZONTAL);
                        }
                        particles[idx][0] = 12;
                        break;
                    default:
                        break;
                }
            }
            idx++;
        }
    }

    public void playerAction(int dir) {
        if (dir != lastAction) {
            animTimer = 0;
        }
        switch (dir) {
            case 2:
                scrollCamera(2, 2000);
                break;
            case 4:
                playerX -= 4000;
                if (animTimer > 0) {
                    animTimer--;
                } else {
                    animTimer = 2;
                    setFlip(playerIndex, DirectGraphics.FLIP_HORIZONTAL);
                    if (getSprite(playerIndex) >= 4) {
                        if (getSprite(playerIndex) <= 7) {
                            if (getSprite(playerIndex) == 4) {
                                setSprite(playerIndex, 7);
                            } else {
                                setSprite(playerIndex, getSprite(playerIndex) - 1);
                            }
                        } else {
                            setSprite(playerIndex, 7);
                        }
                    } else {
                        setSprite(playerIndex, 7);
                    }
                }
                if (playerX > 30000) {
                    if (cameraX / 1000 > 4) {
                        scrollCamera(4, 4000);
                    }
                }
                climbing = 0;
                break;
            case 6:
                playerX += 4000;
                if (animTimer > 0) {
                    animTimer--;
                } else {
                    animTimer = 2;
                    setFlip(playerIndex, 0);
                    if (getSprite(playerIndex) >= 4) {
                        if (getSprite(playerIndex) <= 7) {
                            if (getSprite(playerIndex) == 7) {
                                setSprite(playerIndex, 4);
                            } else {
                                setSprite(playerIndex, getSprite(playerIndex) + 1);
                            }
                        } else {
                            setSprite(playerIndex, 4);
                        }
                    } else {
                        setSprite(playerIndex, 4);
                    }
                }
                if (playerX > 30000) {
                    if (cameraX / 1000 + 128 < mapWidth * 8) {
                        scrollCamera(6, 4000);
                    }
                }
                climbing = 0;
                break;
            case 8:
                scrollCamera(8, 2000);
                break;
            default:
                break;
        }
        lastAction = dir;
    }

    public void handleGravity() {
        for (int i = 0; i < fallCounter; i++) {
            if (getTileAt(playerX / 1000, playerY / 1000) != 1 && hoverObject == -1) {
                playerY += 1000;
                scrollCamera(8, 1000);
                if (fallCounter > 15) {
                    setSprite(playerIndex, 30);
                } else {
                    setSprite(playerIndex, 22);
                }
                climbing = 1;
            } else {
                if (fallCounter > 10) {
                    health -= 20;
                    hudDirty = 1;
                }
                i = fallCounter;
                climbing = 0;
                fallCounter = 4;
                savePosition();
            }
        }
        fallCounter++;
    }

    public void playSound(int soundIndex, int loops) {
        sounds[soundIndex].play(loops);
        lastSoundIndex = soundIndex;
    }

    private static byte[] hexToBytes(String s) throws Exception {
        if (s.length() % 2 != 0) {
            throw new Exception("E");
        }
        byte[] buffer = new byte[s.length() / 2];
        for (int i = 0; i < buffer.length; i++) {
            String p = s.substring(i * 2, i * 2 + 2);
            if (p.charAt(0) == '-') {
                throw new Exception("E");
            }
            try {
                buffer[i] = (byte) Integer.parseInt(p, 16);
            } catch (NumberFormatException e) {
                throw new Exception("E" + p);
            }
        }
        return buffer;
    }

    public void resetGame() {
        cameraX = 0;
        cameraY = 0;
        viewOffsetX = 0;
        viewOffsetY = 0;
        lastAction = -1;
        typeIndex = 0;
        typingActive = 0;
        savedPlayerX = 0;
        savedPlayerY = 0;
        savedCameraX = 0;
        savedCameraY = 0;
        cameraTileX = 0;
        cameraTileY = 0;
        lastCameraTileX = -1;
        lastCameraTileY = -1;
        fireHeld = 0;
        idx = 0;
        while (idx < 10) {
            cargoCrates[idx][0] = 0;
            particles[idx][0] = 0;
            animations[idx][0] = 0;
            liftIndices[idx] = 0;
            idx++;
        }
        idx = 0;
        while (idx < 20) {
            triggers[idx][0] = 0;
            idx++;
        }
        hoverObject = 0;
        liftMoving = 0;
        wipeY = 0;
        aimLevel = 0;
        climbing = 0;
        knockDirection = 0;
        hurtTimer = 0;
        fallCounter = 0;
        animStep = 0;
        carriedObject = -1;
        hurtTimer = 0;
        hudDirty = 0;
        health = 400;
        animCycle = 0;
        slowCycle = 0;
        slotsA = -1;
        slotsB = -1;
        actionState = 0;
        actionType = 0;
        menuMax = 0;
        menuCursor = 0;
        selectedTrigger = -1;
        selectedCargo = 0;
        optionAIndex = 0;
        optionBIndex = 0;
        ammoCount = 0;
        gemCount = 0;
        keyCount = 0;
        messageTimer = 0;
        messageId = 0;
        shieldAngle = 0;
        shieldBlink = 0;
        hitFlash = 0;
        energy = 400;
        sprites[32] = null;
        sprites[33] = null;
        sprites[34] = null;
        sprites[35] = null;
        sprites[36] = null;
        sprites[37] = null;
        sprites[38] = null;
        sprites[39] = null;
        sprites[40] = null;
        sprites[41] = null;
        tileMap = null;
        tileAttr = null;
        // The map is gone, so the next buildLevel loads it again even for the same level.
        loadedLevelId = -1;
        System.gc();
    }

    public void drawEffects(int animIndex, int x, int y) {
        for (int i = 0; i < 10; i++) {
            switch (animations[i][0]) {
                case 0:
                    if (animIndex != 0) {
                        animations[i][0] = animIndex;
                        animations[i][1] = x;
                        animations[i][2] = y;
                        if (animIndex == 1) {
                            animations[i][3] = 12;
                        } else {
                            animations[i][3] = 15;
                        }
                        animIndex = 0;
                    }
                    break;
                case 1:
                    if (screenGraphics != null) {
                        screenGraphics.drawImage(sprites[animations[i][3]], animations[i][1] - cameraX / 1000, animations[i][2] - cameraY / 1000, 10);
                        directScreen.drawImage(sprites[animations[i][3]], animations[i][1] - cameraX / 1000 + sprites[animations[i][3]].getWidth(), animations[i][2] - cameraY / 1000, 10, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    if (animToggle == 0) {
                        if (animations[i][3] == 14) {
                            animations[i][0] = 0;
                        } else {
                            animations[i][3]++;
                        }
                    }
                    break;
                case 2:
                    if (screenGraphics != null) {
                        screenGraphics.drawImage(sprites[animations[i][3]], animations[i][1] - cameraX / 1000, animations[i][2] - cameraY / 1000, 10);
                        directScreen.drawImage(sprites[animations[i][3]], animations[i][1] - cameraX / 1000 + sprites[animations[i][3]].getWidth(), animations[i][2] - cameraY / 1000, 10, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    if (animToggle == 0) {
                        if (animations[i][3] == 17) {
                            animations[i][0] = 0;
                        } else {
                            animations[i][3]++;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (animToggle > 0) {
            animToggle--;
        } else {
            animToggle = 1;
        }
    }

    public void loadSprite(int spriteSlot, String file) {
        sprites[spriteSlot] = null;
        System.gc();
        try {
            sprites[spriteSlot] = Image.createImage(file);
        } catch (Exception e) {
        }
    }

    public void loadStrings() {
        try {
            textStream = getClass().getResourceAsStream("/LAN.TXT");
            for (idx = 0; idx < 190; idx++) {
                textTable[idx] = readLine(textStream);
            }
            textStream.close();
        } catch (Exception e) {
        }
    }

    public String readLine(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            int b = 0;
            while ((b = is.read()) != -1 && b != '\n') {
                if (b != '\r') {
                    bs.write(b);
                }
            }
            bs.close();
            byte[] buffer = bs.toByteArray();
            if (buffer.length > 0) {
                return decodeUtf(buffer);
            }
            if (b != -1) {
                return "";
            }
        } catch (Exception e) {
            return "x";
        }
        return null;
    }

    public static String decodeUtf(byte[] buffer) {
        if (buffer == null) {
            return null;
        }
        try {
            int length = buffer.length;
            byte[] result = new byte[length + 2];
            result[0] = (byte) (length >>> 8);
            result[1] = (byte) length;
            System.arraycopy(buffer, 0, result, 2, length);
            return new DataInputStream(new ByteArrayInputStream(result)).readUTF();
        } catch (Exception e) {
            return null;
        }
    }

    public void savePosition() {
        savedPlayerX = playerX;
        savedPlayerY = playerY;
        savedCameraX = cameraX;
        savedCameraY = cameraY;
    }

    public void hurtPlayer() {
        if (hurtTimer == 0) {
            setSprite(playerIndex, 28);
            animTimer = 3;
            hurtTimer = 3;
            if (hoverObject != -1) {
                knockDirection = 0;
            }
            health -= 50;
            if (effectsEnabled == "YES") {
                playSound(6, 1);
            }
            hudDirty = 1;
        }
    }

    public void loadGame() {
        try {
            saveStore = RecordStore.openRecordStore("savegame", true);
            if (saveStore.getNumRecords() == 0) {
                saveStore.closeRecordStore();
            } else {
                try {
                    byte[] buffer = saveStore.getRecord(1);
                    DataInputStream ds = new DataInputStream(new ByteArrayInputStream(buffer));
                    lives = ds.readInt();
                    levelIndex = ds.readInt();
                    score = ds.readInt();
                    int effectsFlag = ds.readInt();
                    if (effectsFlag == 1) {
                        effectsEnabled = "YES";
                    } else {
                        effectsEnabled = "NO";
                    }
                    int musicFlag = ds.readInt();
                    if (musicFlag == 1) {
                        musicEnabled = "YES";
                    } else {
                        musicEnabled = "NO";
                    }
                    ds.close();
                    saveLoaded = 1;
                    saveStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        saveStore = null;
    }

    public void saveGame() {
        try {
            saveStore = RecordStore.openRecordStore("savegame", true);
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bs);
            ds.writeInt(lives);
            ds.writeInt(levelIndex);
            ds.writeInt(score);
            if (effectsEnabled == "YES") {
                ds.writeInt(1);
            } else {
                ds.writeInt(0);
            }
            if (musicEnabled == "YES") {
                ds.writeInt(1);
            } else {
                ds.writeInt(0);
            }
            ds.close();
            byte[] data = bs.toByteArray();
            if (saveStore.getNumRecords() == 0) {
                saveStore.addRecord(data, 0, data.length);
            } else {
                saveStore.setRecord(1, data, 0, data.length);
            }
            ds.close();
            bs.close();
            saveStore.closeRecordStore();
            bs = null;
            ds = null;
            saveStore = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Sends score and playerName as query parameters and reads up to 128 bytes of the reply as an
     * integer into onlineScore. Returns 0 when the server answered 200 with a number and -1
     * otherwise. The caller is blocked until the connection finishes.
     */
    public int uploadScore() {
        String url = "";
        HttpConnection c = null;
        DataInputStream is = null;
        int rc = 0;
        url = "http://highscores.gamesite.example/highscores/addscore.asp?device=NOKIA_S40_1.0&score=" + score + "&nick=" + playerName;
        try {
            c = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            c.setRequestProperty("Connection", "close");
            if (c.getResponseCode() == HttpConnection.HTTP_OK) {
                is = new DataInputStream(c.openInputStream());
                byte[] data = new byte[128];
                int len = 0;
                int size = 128;
                int offset = 0;
                do {
                    len = is.read(data, offset, size - offset);
                    if (len < 0) {
                        break;
                    }
                    offset += len;
                } while (offset < size);
                is.close();
                String result = new String(data, 0, offset);
                onlineScore = 0;
                // A reply may end in a line break.
                onlineScore = (Integer.valueOf(result.trim())).intValue();
            } else {
                rc = -1;
            }
        } catch (IOException ioe) {
            rc = -1;
        } catch (NumberFormatException nfe) {
            // A reply that is no number is no rank: the upload counts as failed.
            rc = -1;
        }
        if (c != null) {
            try {
                c.close();
            } catch (IOException ioex) {
            }
        }
        return rc;
    }
}
