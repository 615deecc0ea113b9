import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameMIDlet supplies the screen size, canvas, sound player and full-screen flag used throughout.
 * The public advance, paint and key methods and the protected hooks are the entry points; every
 * private method is reached from them.
 */
public class JohnnyCrashTexas extends GameMIDlet implements GameEventListener, CommandListener
{
    /**
     * Mirror of Storage setting 2; handleInput compares the setting against it and sets dirty when
     * the value changes.
     */
    private int keyState;
    /**
     * Set by handleInput whenever keyState takes a new value of setting 2.
     */
    private boolean dirty = false;
    /**
     * Identifies the last text box opened: 1 round intro, 2 boost hint, 3 tapping hint, 4 round 3
     * message, 5 marker hint, 6 round result.
     */
    private int lastMessage;
    /**
     * 0 while no score screen is pending, 1 after the single-round score screen (screen 19), 2
     * after a party-turn score screen (screen 25); updateState reopens the matching screen from
     * it.
     */
    private int resultMode = 0;
    /**
     * The dt of the latest updateWorld call, kept so resolveHit can grow hit boxes on long frames
     * and drawPlayerScene can scale falls and drifts by it.
     */
    private int stepTime;
    private int codeProgress = 0; // secret code progress 0-10
    /**
     * Milliseconds left to enter the next code digit. Each correct digit sets 3000; updateWorld
     * counts it down in the aiming state and resets codeProgress once it drops below 0.
     */
    private int codeTimer;
    /**
     * Expected code digits, compared with the mapped key minus 10 while aiming. In that state
     * mapKeyToAction gives every number key except 5 the value 10 plus its digit.
     */
    private int[] secretCode = {8, 3, 9, 2, 7, 2, 7, 2, 7, 4};
    /**
     * Once true, saveData writes nothing, the party high score is not submitted, and the star,
     * pound and 1 keys give shortcuts during play.
     */
    boolean codeEntered = false;
    /**
     * Positions of up to eight special targets, filled by addMarker while loadLevel reads the
     * layout. drawHud points at the current one, and a 0 in markerX ends the list.
     */
    private int[] markerX = new int[8];
    private int[] markerY = new int[8];
    private int markerIndex = 0; // index into markerX, -1 when none are left
    /**
     * Keeps the first-round marker hint from opening more than once per level load.
     */
    boolean markerHintShown = false;
    /**
     * Splash stage: -1 not started or finished, 0 logo, 1 text pages, 2 splash picture.
     * updateSplash moves it forward and drawSplash draws by it.
     */
    private int splashState = -1;
    /**
     * Time at which the current splash stage ends, unless a key press ends it first.
     */
    private int splashDeadline;
    /**
     * Set by keyPressed while splashState is not -1, so the next updateSplash ends the current
     * stage at once.
     */
    private boolean splashSkipped = false;
    /**
     * Index into splashPages of the page shown during splash stage 1.
     */
    private int splashPage;
    /**
     * Logo and picture used only by the splash; releaseSplashImages clears both.
     */
    private Image logoImage;
    private Image splashImage;
    /**
     * Three menu background layers, loaded together the first time updateBackground runs and never
     * released in the shown code.
     */
    private Image bgImage;
    private Image backgroundImage;
    private Image groundImage;
    private int backgroundScroll; // scroll offset of backgroundImage, in 1/64 pixels
    private int groundScroll; // scroll offset of groundImage, in 1/16 pixels
    /**
     * Camera movement of the last frame, in the scaled form computed in updateWorld, handed to
     * every visible sprite update.
     */
    private int scrollStep;
    /**
     * Request consumed at the top of advance. initGame sets 2, so the first frame opens the main
     * menu.
     */
    private int pendingRequest = 0;
    private Command menuCommand = null;
    private Image cursorImage = null;
    /**
     * The soft-key commands are created once in initGame with localised labels and told apart by
     * identity in handleCommand.
     */
    private Command backCommand;
    private Command selectCommand;
    private Command continueCommand;
    private Command yesCommand;
    private Command noCommand;
    /**
     * Set once loadGameImages has run through, so later rounds count only the three level-loading
     * steps.
     */
    private boolean imagesLoaded;
    /**
     * Set at the end of loadLevel, even after a read failure, and cleared when a level is picked
     * from the list.
     */
    private boolean levelLoaded;
    /**
	 * Current state.
	 */
    private int gameState;
    /**
	 * Next state.
	 */
    private int nextState;
    /**
     * Fire presses queued by keyPressed. advance consumes them, and a state change drops any still
     * queued.
     */
    private int firePresses;
    /**
     * Up and down presses queued by keyPressed and consumed one per pass by the records page and
     * the text box states.
     */
    private int upPresses;
    private int downPresses;
    /**
     * True from a fire press in states 3 or 4 until the fire key is released; in play it switches
     * the car between boost and plain flight.
     */
    private boolean fireHeld;
    int skyBottomRed; // sky gradient, bottom colour
    int skyBottomGreen;
    int skyBottomBlue;
    int skyTopRed; // sky gradient, top colour
    int skyTopGreen;
    int skyTopBlue;
    int horizonGray; // gray above the sky gradient
    /**
     * Terrain images: chooseTerrain loads the one for the level's terrain and sets the other two
     * to null, so only one is non-null at a time.
     */
    private Image grassTile;
    private Image ridgeImageTwo;
    private Image ridgeImageZero;
    /**
     * Lowest two ground layers, drawn under the terrain image and loaded with the first image
     * group.
     */
    private Image groundImage2;
    private Image groundBand;
    private Image bushImage;
    private Image cliffImage;
    private Image bridgeImage3;
    private Image fenceImage;
    private Image fgImage1;
    /**
     * View offset in world pixels. Screen x is world x minus cameraX, and screen y is screenHeight
     * minus world y plus cameraY, because world y grows upward.
     */
    private int cameraX;
    private int cameraY;
    private Sprite player; // the car
    private Image[] carFrames = new Image[7]; // car frames by slope
    private Image[] wheelFrames = new Image[7]; // car frames by slope
    private Image iconPause;
    /**
     * Car pictures for the states that do not use slope frames: the cannon pose (3), the landed
     * pose (4), and the explosion used by states 5, 6 and 7.
     */
    private Image cannonCarImage;
    private Image landedCarImage;
    private Image explosionImage;
    /**
     * Milliseconds of weaving left; steerPlayer turns the car one way or the other by the phase of
     * this timer.
     */
    private int weaveTimer;
    /**
     * Milliseconds left in which gravity is off and carriedSprite is held at the car; a type 13
     * hit sets 1500.
     */
    private int floatTimer = 0;
    /**
     * Single block sprite that rides with the car after a type 13 hit and falls away once
     * floatTimer ends.
     */
    private Sprite carriedSprite;
    /**
     * Milliseconds of the button overlay drawn on the car after a type 17 hit; set to 2000.
     */
    private int buttonTimer = 0;
    /**
     * Milliseconds of the cloud overlay after the lower zone of a type 16 sprite is hit; while
     * above 0 it also blocks a repeat hit of that zone.
     */
    private int flashTimer = 0;
    /**
     * Milliseconds left in which energy refills and the energy bar blinks, started by passing a
     * gate.
     */
    private int refillTimer = 0;
    private static final int[] frameOffsetX = {2, 9, 9, 11, 11, 11, 2}; // overlay offset for each slope frame
    private static final int[] frameOffsetY = {-13, -7, -3, -1, 3, 8, 11}; // overlay offset for each slope frame
    /**
     * Generated obstacles and placed objects of the level, kept in order of their left edge so the
     * visible window can slide forward; null outside a round.
     */
    private Sprite[] cachedSprites = null;
    private Image alertImage;
    private Image hazardImage;
    private Image barrelImage;
    private Image bigCrateImage;
    private Image frameBImage;
    private Image dashImage;
    private Image explosionImageA;
    private Image blockImage;
    private Image brakeImage;
    private Image crashImage;
    private Image rageImage;
    private Image gearImage;
    private Image mirrorImage;
    private Image bridgeImage;
    private Image flagAltImage;
    private Image bombImage;
    private Image bannerImage;
    private Image frameImage;
    private Image roadMarkImage;
    private Image finishLineImage;
    private Image fenceGateImage;
    private Image buttonImage;
    private int visibleSpriteStart; // first drawn index into cachedSprites
    private int visibleSpriteEnd; // end of the drawn indices (exclusive)
    /**
     * Scenery and goal objects of the level in file order; resolveHit records hits on them by
     * index and the replay looks them up by that index.
     */
    private Sprite[] cachedObjects = null;
    private Image crateBonusImage;
    private Image signImage;
    private int visibleObjectStart; // Range of sprite indices [visibleObjectStart, visibleObjectEnd) that are drawn
    private int visibleObjectEnd;
    /**
     * Countdown in state 5; when it reaches 0, updateWorld calls showRoundResult.
     */
    private int endTimer;
    private int nitroTicks;
    private static int[] sinTable = new int[1024]; // quarter-wave sine table
    private int energy; // energy, shown as a bar (full at 4000)
    /**
     * Score parts: distanceScore follows the car's x during play, hitScore adds hit values times
     * comboCount, bonus adds end-of-flight values times comboCount, and totalScore is their sum.
     */
    private int distanceScore;
    private int hitScore;
    private int bonus;
    private int totalScore;
    /**
     * Milliseconds since launch during play and the end countdown. Recorded events are stamped
     * with it and replayed when it catches up.
     */
    private int elapsedTicks;
    /**
     * Milliseconds left in the current combo. Each hit sets 1000, and when it drops below 1
     * comboCount goes back to 0.
     */
    private int comboTimer;
    /**
     * Milliseconds the combo picture stays on the stunt screen, set to twice stepTime when a hit
     * extends a combo.
     */
    private int flashCount;
    /**
     * Hits in the current combo, from 0 to 8; multiplies the points of each hit.
     */
    private int comboCount;
    /**
     * Cannon angle in units of 1/262144 of a turn; dividing by 64 gives the 4096-per-turn units of
     * sineValue. It stays between 1024 and 64512, about 1.4 to 88.6 degrees.
     */
    private int angle;
    /**
     * Change of angle per millisecond while aiming, +20 or -20; it flips at each end of the range.
     */
    private int angleStep;
    private Image barrierImage;
    private Image debrisImage;
    private Image bridgeImage2;
    private Image cloudImage;
    private Image bigCloudImage;
    private Image birdImage;
    /**
     * Number of smoke puffs drawn around the car while any particle lives; set to 3.
     */
    private int smokeCount;
    /**
     * Ten particles: x in world pixels, y in world pixels with 10 fraction bits, and remaining
     * life in milliseconds. A life of 0 or less marks a free slot.
     */
    private int[] particleX = new int[10];
    private int[] particleY = new int[10];
    private int[] particleLife = new int[10];
    /**
     * Particles still to spawn, one every 100 ms as timed by particleDelay.
     */
    private int particlesLeft;
    private int particleDelay;
    /**
     * Gate opened by touching a type 12 sprite: its position, the time since it opened and whether
     * the car has gone through. It closes 1000 ms after opening.
     */
    private boolean gateArmed = false;
    private int gateX;
    private int gateY;
    private int gateTimer;
    private boolean gatePassed;
    /**
     * Strip of six stunt icons of equal width, cut out with a clip by stunt index.
     */
    private Image stuntIcons;
    /**
     * Text ids of the six stunt descriptions, in stunt index order.
     */
    private static final int[] stuntTextIds = {71, 72, 73, 74, 75, 76};
    /**
     * Pages of the wrapped ranking text shown on page 0 of the records screen.
     */
    private String[][] recordPages;
    /**
     * Wrapped description of each stunt, built when the records screen opens and dropped by
     * releaseTexts.
     */
    private String[][] stuntLines = new String[6][];
    /**
     * Wrapped text shown in place of a stunt not found yet.
     */
    private String[] unknownStuntLines;
    /**
     * Stunts pulled off at least once outside the party level; saved as the bits of the first
     * "Car" byte.
     */
    private boolean[] stuntsFound = new boolean[6];
    /**
     * The same six flags, kept in the separate "Gen" record.
     */
    private boolean[] achievements = new boolean[6];
    /**
     * Footer line under the stunt pages of the records screen.
     */
    private String driverText;
    /**
     * Records screen position: menuPage 0 walks recordPages by menuLine, and menuPage 1 walks the
     * stunt pages by menuLine.
     */
    private int menuPage;
    private int menuLine;
    /**
     * Whether the records screen can move forward or back, worked out on each pass of state 7 and
     * used to draw the arrows.
     */
    private boolean canMoveNext;
    private boolean canMovePrev;
    /**
     * For each stunt page, the index of its last stunt and its used height, filled when the
     * records screen opens.
     */
    private int[] pageLastEntry = new int[6];
    private int[] pageHeights = new int[6];
    /**
     * Number of stunt pages filled in pageLastEntry.
     */
    private int pageCount;
    /**
     * Height left for stunt entries on one page; handleInput recomputes it when the full-screen
     * setting changes the screen height.
     */
    private int recordsPageHeight = GameMIDlet.screenHeight - 66;
    private Image arrowImage;
    private Image barFrameImage; // energy bar frame
    private Image barFillImage; // energy bar
    /**
     * Set by paint during the stunt screen and cleared by advance, so stunt timing moves on only
     * after a frame has been drawn.
     */
    private boolean stuntShown;
    /**
     * Index of the stunt on show, 0 to 5, used for its icon and its found flags.
     */
    private int stunt;
    /**
     * Time into the stunt screen. In play it starts below zero at -300 - 500 * (comboCount - 1),
     * so a combo of 3 waits 1000 ms longer than a single hit.
     */
    private int stuntTimer;
    /**
     * Stunt screen step: 0 waiting, 1 icon shown, then 2 and 3 on later passes, where the icon
     * strip may be loaded.
     */
    private int stuntStep;
    /**
     * Points drawn under the stunt icon; replays pass 0.
     */
    private int stuntPoints;
    private Image[] digitImages = new Image[10]; // number images
    /**
     * Drawn between the combo count and the points of the rising popup.
     */
    private Image digitBackground;
    /**
     * Three-by-three sheet of combo pictures; drawHud picks the cell from comboCount.
     */
    private Image effectSheet;
    private static final int[][] HERMITE_BASIS = {{2, -2, 1, 1}, {-3, 3, -2, -1}, {0, 0, 1, 0}, {1, 0, 0, 0}}; // Hermite spline basis
    /**
     * Scratch arrays for the spline in replayStep, rewritten on every call: control values, powers
     * of the parameter with their first and second derivatives, and the blend weights.
     */
    private long[] controlPoints = new long[4];
    private long[] powers = new long[4];
    private long[] powerSlopes = new long[4];
    private long[] powerCurves = new long[4];
    private long[] positionWeights = new long[4];
    private long[] velocityWeights = new long[4];
    private long[] curveWeights = new long[4];
    /**
     * Ring of car positions sampled every 256 ms during play, indexed by sample number & 0xff;
     * replays run the spline through it.
     */
    private short[] historyX = new short[256];
    private short[] historyY = new short[256];
    /**
     * Milliseconds into the current 256 ms sample period, both while recording and while
     * replaying.
     */
    private int segmentTime;
    /**
     * Sample number of the next sample while recording, or of the segment start while replaying;
     * only its low 8 bits index the ring.
     */
    private int historyIndex;
    /**
     * First sample still held in the ring; it grows once new samples start overwriting the oldest
     * entries.
     */
    private int historyStart;
    /**
     * Angle of the last launch, so a replay starts with the same cannon angle.
     */
    private int launchAngle;
    private int replayClock; // elapsed time in ms, shown by drawClock
    /**
     * Title text that blinks in the replay letterbox.
     */
    private String appTitle;
    private Font smallFont;
    private Font boldFont;
    /**
     * Wrapped splash title and the pages of splash text, built when splash stage 1 begins.
     */
    private String[] splashTitleLines;
    private String[][] splashPages;
    /**
     * Ring of 128 words holding recorded events. Each entry is its time, an opcode and
     * commandLength(opcode) operands, and a 0 time word after the newest entry ends the list.
     */
    private int[] commandBuffer = new int[128];
    /**
     * Write position while recording; during a replay, the read position of the next event.
     */
    private int commandReadPos;
    /**
     * Position of the oldest entry kept, moved forward by skipExpiredCommands to stay within one
     * ring length of commandReadPos; a replay starts scanning here.
     */
    private int commandSkipPos;
    /**
     * True while a round replays the recorded flight instead of taking input.
     */
    private boolean attractMode;
    /**
     * Loading bar steps done and expected; paint draws their ratio in states 0 and 6.
     */
    private int loadProgress;
    private int loadTotal;
    /**
     * Flags for the entries of the open list that cannot be selected; handleActionKey ignores a
     * press on them.
     */
    private boolean[] lockedItems;
    /**
     * Set when the level's special target is hit; it unlocks the next level, adds 3 stars, allows
     * the top result texts and hides the marker.
     */
    private boolean targetFound;
    /**
     * Saved flags for the vibration choice and whether the tutorial was seen, read and written
     * with the "Car" record.
     */
    private boolean vibraEnabled = false;
    private boolean tutorialSeen = false;
    /**
     * Text ids of the six rank remarks, indexed by currentRank.
     */
    private static final int[] rankRemarkIds = {80, 81, 82, 83, 84, 85};
    /**
     * Text ids of the six rank names, indexed by currentRank like rankRemarkIds.
     */
    private static final int[] rankNameIds = {139, 140, 141, 142, 143, 144};
    /**
     * Text ids of each level's hint; levelNameIds below has a thirteenth entry for level 12.
     */
    private static final int[] levelHintIds = {88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99};
    private static final int[] levelNameIds = {50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 31};
    /**
     * Points for a full result on each of levels 0 to 12; showRoundResult divides totalScore by
     * the level's entry.
     */
    private static final int[] ROUND_POINTS = {3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, 11000, 12000, 13000, 14000,
            20000};
    /**
     * Most score stars each of levels 0 to 11 can give. They add up to 64, and 3 more per level
     * for the target make the 100 that currentRank divides.
     */
    private static final int[] LEVEL_STARS = {2, 5, 6, 7, 7, 7, 7, 7, 6, 5, 4, 1};
    /**
     * Best stars kept for each level, saved in the "Car" record.
     */
    private int[] levelStars = new int[12];
    /**
     * Highest level unlocked; it also decides the early hints and whether combos build.
     */
    private int lastOpenLevel;
    /**
     * Level being played, set when a level is loaded or picked.
     */
    private int currentLevel;
    /**
     * Music state: -1 paused, 0 splash tune, 1 menu tune, 2 level tune, 3 stopped, 4 result
     * jingle. With sound on, handleInput restarts the menu tune for 2, 3 and 4.
     */
    private int musicState = -1;
    /**
     * Party player whose turn it is, counted from 0.
     */
    private int currentPlayer;
    /**
     * Each party player's last turn score.
     */
    private int[] playerScores = new int[MAX_PLAYERS];
    /**
     * Best party score and the player who made it, shown on the ranking.
     */
    private int bestScore;
    private int bestIndex;
    /**
     * Points shown rising from the car for popupTimer milliseconds.
     */
    private int popupPoints;
    private int popupTimer;
    private long[] tapTimestamps = new long[3]; // times of the latest fire presses
    /**
     * Time the last hint box opened; state 11 ignores keys for the first 1000 ms after it.
     */
    private long lastInputTime;
    /**
     * Five debris sprites created once and reused at the end of each flight.
     */
    private Sprite[] debris = new Sprite[5];
    /**
     * Result pictures for buckets 0 to 3; showRoundResult picks one into resultImage.
     */
    private Image[] resultImages = new Image[4];
    private Image resultImage;
    /**
     * Set when the rank rises or level 1's target unlocks the next level, and reused by the help
     * screens to tell whether their picture is already loaded.
     */
    private boolean finished2;
    /**
     * Pictures of the two help screens, loaded on the first action press and cleared on the
     * second.
     */
    private Image helpPage1Image;
    private Image helpPage2Image;
    /**
     * Set by pauseGame; the next key press only clears it.
     */
    private boolean paused = false;
    private boolean splashHidden = false;
    /**
     * Text box rectangle saved by setArea; handleInput swaps it with the rectangle Util holds when
     * the full-screen setting changes.
     */
    private int areaX;
    private int areaY;
    private int areaWidth;
    private int areaHeight;
    /**
     * Lets collectOnce run Resources.collect only the first time.
     */
    private boolean cleanedUp = false;
    /**
     * Budget for the 100 ms steering steps in states 1, 3 and 5; it can go negative and carries
     * over between frames.
     */
    private int accumulator;
    /**
     * Milliseconds gathered until at least 10 have passed; advance then runs its batched update
     * with the sum.
     */
    private int frameTicks = 0;
    /**
     * When true, the next opening of the records screen adds no back command; the flag is reset
     * after each opening.
     */
    private boolean skipBackCommand;
    /**
     * Characters for the replay clock: digits 0 to 9, then a colon at index 10.
     */
    private String digitChars = "0123456789:";
    /**
     * State of nextRandom; loadLevel seeds it from the level file and startRound reseeds it from
     * the clock.
     */
    private int randomSeed = 0;
    /**
     * Set by a fire press or the select command in the dialog state; advance then runs
     * handleActionKey once.
     */
    private boolean actionRequested = false;
    /**
     * Last command passed to handleCommand.
     */
    private Command lastCommand;

	private int score;

	/**
	 * Party turns are tracked for up to four players.
	 */
	private static final int MAX_PLAYERS = 4;

	/**
	 * gameState value of a flight in play.
	 */
	private static final int E_PLAY = 3;

    /**
     * Creates the car, the sine table, fonts, commands and debris once at start-up, and leaves
     * pendingRequest at 2 so the first advance shows the main menu.
     */
    protected final void initGame() {
        // Car sprite with a 15 by 15 hit box; every hit test grows or shrinks from this size.
        player = new Sprite(1);
        player.width = 15;
        player.height = 15;
        // fixed-point (16.16) sine table built by an incremental oscillator
        int i1 = 0;
        // The oscillator starts at cosine 65536 and sine 0 and turns by 100/65536 radian per step;
        // 1024 steps cover 1.5625 radian, just under a quarter turn, so sinTable[k] is close to
        // 65536 * sin(k * 100 / 65536).
        int i2 = 65536;
        for (int i3 = 0; i3 < 1024; i3++) {
            sinTable[i3] = i1;
            i2 -= i1 * 100 >> 16;
            i1 += i2 * 100 >> 16;
        }
        // -1 means no state yet; advance copies nextState into gameState, so both start equal.
        gameState = -1;
        nextState = -1;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // Setting 6 at 1 marks that no round is being played.
        Storage.setValue(6, 1);
        appTitle = Resources.getText(100);
        // Five debris sprites are reused by every endFlight.
        for (int i3 = 0; i3 < 5; i3++) {
            debris[i3] = new Sprite(31);
        }
        codeProgress = 0;
        codeTimer = 0;
        codeEntered = false;
        // Labels come from localised texts; the BACK and OK types decide where the platform places
        // each command.
        backCommand = new Command(Resources.getText(171), Command.BACK, 1);
        selectCommand = new Command(Resources.getText(170), Command.OK, 1);
        continueCommand = new Command(Resources.getText(172), Command.OK, 1);
        yesCommand = new Command(Resources.getText(174), Command.OK, 1);
        noCommand = new Command(Resources.getText(175), Command.BACK, 1);
        menuCommand = new Command(Resources.getText(173), Command.BACK, 1);
        // Registers all six commands once; later screens only choose which ones to show.
        addCommands();
        pendingRequest = 2;
    }

    /**
     * Called when the app comes back. Music is stopped with musicState 3 so handleInput restarts
     * the menu tune, and play screens get the menu command back.
     */
    protected final void resumeGame() {
        paused = false;
        Util.vibrate(0);
        musicState = 3;
        sound.stop();
        // States -1, 7 and 8 manage their own commands, so the menu command is set only for the
        // others.
        if (gameState != -1 && gameState != 8 && gameState != 7) {
            CommandBar.setCommand(menuCommand);
        }
        // The loading screen is repainted at once in state 0.
        if (gameState == 0) {
            restoreGameScreen();
        }
    }

    /**
     * Marks the pause so the next key press is swallowed; musicState -1 keeps handleInput from
     * restarting music meanwhile.
     */
    protected final void pauseGame() {
        paused = true;
        musicState = -1;
        sound.stop();
        if (gameState != -1 && gameState != 8 && gameState != 7) {
            CommandBar.setCommand(menuCommand);
        }
    }

    /**
     * Called from the options screen; afterwards the progress fields hold what loadSaveData read,
     * and setting 7 is 0 so the next saveData writes them.
     */
    private void resetSaveData() {
        // Opening the "Car" record for output and closing it with nothing written removes the
        // record. Reading it back then lands in the catch branch, which restores the defaults.
        Storage.openOutput("Car");
        Storage.close();
        loadSaveData();
        Storage.setValue(6, 1);
    }

    /**
     * Reads the 16-byte "Car" record (stunt bits, twelve star counts, last open level, vibration
     * and tutorial flags) and the one-byte "Gen" record, in the order saveData writes them. A
     * failure in either record resets only that record's fields.
     */
    protected final void loadSaveData() {
        try {
            DataInputStream stream = Storage.openInput("Car");
            // The first byte holds the stunt bits, decoded below once the stream is closed.
            int read = stream.read();
            for (int i1 = 0; i1 < 12; i1++) {
                levelStars[i1] = stream.read();
            }
            lastOpenLevel = stream.read();
            vibraEnabled = stream.read() == 1;
            tutorialSeen = stream.read() == 1;
            Storage.close();
            // the stunts found are packed as bits of the first byte
            for (int i1 = 0; i1 < 6; i1++) {
                // Bit i of the first byte holds stunt i, so a byte of 5 (binary 101) marks
                // stunts 0 and 2. Only six bits are read, so bits 6 and 7 are ignored.
                stuntsFound[i1] = (read & 1 << i1) > 0;
            }
            // Setting 7 at 0 lets saveData write; it is set whether or not the read worked.
            Storage.setValue(7, 0);
        } catch (Exception e1) {
            // Any failure, such as a missing record, resets every field to its starting value; the
            // next save writes them anew.
            Storage.setValue(7, 0);
            for (int i1 = 0; i1 < 12; i1++) {
                levelStars[i1] = 0;
            }
            lastOpenLevel = 0;
            for (int i1 = 0; i1 < 6; i1++) {
                stuntsFound[i1] = false;
            }
            vibraEnabled = false;
            tutorialSeen = false;
        }
        try {
            // Second record: one byte of achievement bits, bit i for stunt i.
            DataInputStream stream = Storage.openInput("Gen");
            int read = stream.read();
            Storage.close();
            for (int i1 = 0; i1 < 6; i1++) {
                achievements[i1] = (read & 1 << i1) > 0;
            }
        } catch (Exception e1) {
            for (int i1 = 0; i1 < 6; i1++) {
                achievements[i1] = false;
            }
        }
    }

    /**
     * Writes progress unless the code was entered or setting 7 is not 0; the byte order must stay
     * the same as loadSaveData reads it.
     */
    protected final void saveData() {
        if (!codeEntered) {
            try {
                if (Storage.getValue(7) == 0) {
                    int i1 = 0;
                    for (int i2 = 0; i2 < 6; i2++) {
                        // Packs stunt i into bit i; all six found give 63.
                        i1 |= (stuntsFound[i2] ? 1 : 0) << i2;
                    }
                    DataOutputStream stream = Storage.openOutput("Car");
                    stream.write(i1);
                    for (int i2 = 0; i2 < 12; i2++) {
                        stream.write(levelStars[i2]);
                    }
                    // stream.write keeps only the low 8 bits of its argument, so each value is
                    // stored as one byte.
                    stream.write(lastOpenLevel);
                    stream.write(vibraEnabled ? 1 : 0);
                    stream.write(tutorialSeen ? 1 : 0);
                    Storage.close();
                    // The achievement byte goes into its own record, packed like the stunt byte.
                    DataOutputStream stream1 = Storage.openOutput("Gen");
                    int i2 = 0;
                    for (int i3 = 0; i3 < 6; i3++) {
                        i2 |= (achievements[i3] ? 1 : 0) << i3;
                    }
                    stream1.write(i2);
                    Storage.close();
                }
            } catch (Exception e1) {
                // saving is best effort
            }
        }
    }

    /**
     * Loads the logo and splash picture before the splash runs.
     */
    protected final void loadSplashImages() {
        logoImage = Resources.getImage(-2147483645);
        splashImage = Resources.getImage(-2147483644);
        Resources.collect();
    }

    /**
     * Drops the splash pictures; the collect runs only on the first call, through collectOnce.
     */
    protected final void releaseSplashImages() {
        logoImage = null;
        splashImage = null;
        collectOnce();
    }

    /**
     * Advances the splash by time and returns false once it has finished, leaving splashState at
     * -1 for a later run. The logo shows for 1000 ms, each text page for 3000 ms, then the picture
     * for 3000 ms; a key press ends a stage early.
     */
    protected final boolean updateSplash(int time) {
        if (splashState == -1) {
            // The first call starts the logo stage.
            splashDeadline = time + 1000;
            splashState = 0;
            splashSkipped = false;
        }
        if (splashState == 0 && (splashDeadline < time || splashSkipped)) {
            splashDeadline = time + 3000;
            // The title is wrapped to the screen width less 30 pixels, in the bold font.
            splashTitleLines = Util.wrapText(Resources.getText(63), GameMIDlet.screenWidth - 30, boldFont);
            // Page height is what remains below the title less 45 pixels of margin; a 208-pixel
            // screen with two 20-pixel title lines leaves 123.
            int i2 = GameMIDlet.screenHeight - 45 - boldFont.getHeight() * splashTitleLines.length;
            splashPages = Util.splitPages(Resources.getText(64), i2, GameMIDlet.screenWidth - 30, smallFont);
            splashPage = 0;
            splashState = 1;
            splashSkipped = false;
        }
        if (splashState == 1 && (splashDeadline < time || splashSkipped)) {
            splashDeadline = time + 3000;
            // Next page; after the last one the picture stage begins.
            splashPage++;
            if (splashPage >= splashPages.length) {
                splashState = 2;
                if (Storage.getValue(3) == 0) {
                    // The splash tune loops when sound is on (setting 3 at 0).
                    sound.play(88, -1);
                    musicState = 0;
                }
            }
            splashSkipped = false;
        }
        if (splashState == 2) {
            // Without a picture, stage 2 ends at once.
            if (splashImage == null) {
                splashState = -1;
                splashSkipped = false;
                return false;
            }
            if (splashDeadline < time || splashSkipped) {
                splashState = -1;
                splashSkipped = false;
                return false;
            }
        }
        return true;
    }

    /**
     * Draws the stage set by updateSplash: the logo centred on white, red title lines and white
     * page text on dark gray, or the picture on a dark red fill.
     */
    protected final void drawSplash(Graphics graphics) {
        if (splashState == 0) {
            if (splashHidden) {
                return;
            }
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if (logoImage != null) {
                graphics.drawImage(logoImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        if (splashState == 1) {
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(3158064);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(16711680);
            graphics.setFont(boldFont);
            // Text starts 15 pixels from the top, and the page text 15 pixels below the title.
            int i1 = 15;
            for (int i2 = 0; i2 < splashTitleLines.length; i2++) {
                graphics.drawString(splashTitleLines[i2], GameMIDlet.screenWidth / 2, i1, Graphics.TOP | Graphics.HCENTER);
                i1 += boldFont.getHeight();
            }
            i1 += 15;
            graphics.setColor(16777215);
            graphics.setFont(smallFont);
            for (int i2 = 0; i2 < splashPages[splashPage].length; i2++) {
                graphics.drawString(splashPages[splashPage][i2], GameMIDlet.screenWidth / 2, i1, Graphics.TOP | Graphics.HCENTER);
                i1 += smallFont.getHeight();
            }
        }
        if (splashState == 2) {
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(4064256);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if (splashImage != null) {
                graphics.drawImage(splashImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Counts one loading step and repaints at once, but only while the loading bar states 0 or 6
     * are shown.
     */
    private void advanceLoading() {
        if (gameState == 0 || gameState == 6) {
            loadProgress++;
            repaintLoading();
        }
    }

    private static Image loadImage(int id) {
        return Resources.getImage(id);
    }

    /**
     * Loads the stunt icon strip only when it is not loaded yet.
     */
    private void loadStuntIcons() {
        if (stuntIcons == null) {
            stuntIcons = loadImage(-2147483600);
        }
    }

    /**
     * Drops the records screen texts; advance calls this before a round starts.
     */
    private void releaseTexts() {
        for (int i1 = 0; i1 < 6; i1++) {
            stuntLines[i1] = null;
        }
        unknownStuntLines = null;
        driverText = null;
        recordPages = null;
    }

    /**
     * Runs Resources.collect at most once for the life of the app.
     */
    private void collectOnce() {
        if (cleanedUp) {
            return;
        }
        Resources.collect();
        cleanedUp = true;
    }

    /**
     * Sets the expected loading steps: bit 1 adds the eight steps of loadGameImages unless images
     * are loaded, and bit 2 adds the three steps of loadLevel. startRound's 7 gives 11 on a first
     * round; its 2 gives 3 after.
     */
    private void startLoading(int flags) {
        loadTotal = 0;
        if ((flags & 1) > 0 && !imagesLoaded) {
            loadTotal += 8;
        }
        if ((flags & 2) > 0) {
            loadTotal += 3;
        }
        loadProgress = 0;
        repaintLoading();
    }

    /**
     * Seven slope frames for each of the two car pictures, indexed the same way drawPlayerScene
     * picks its frame.
     */
    private void loadFrameImages() {
        for (int i1 = 0; i1 < 7; i1++) {
            carFrames[i1] = loadImage(-2147483623 + i1);
            wheelFrames[i1] = loadImage(-2147483616 + i1);
        }
    }

    /**
     * Loads every play image in groups, calling advanceLoading eight times in all to match
     * startLoading; later calls reuse the first group.
     */
    private void loadGameImages() {
        // groundBand acts as the marker that this first group is already loaded. Since it is
        // assigned partway through the group, the images after it are assumed present whenever it
        // is non-null.
        if (groundBand == null) {
            landedCarImage = loadImage(-2147483608);
            explosionImage = loadImage(-2147483607);
            bushImage = loadImage(-2147483632);
            hazardImage = loadImage(-2147483640);
            barrelImage = loadImage(-2147483639);
            groundImage2 = loadImage(-2147483634);
            groundBand = loadImage(-2147483633);
            advanceLoading();
            cannonCarImage = loadImage(-2147483609);
            fenceGateImage = loadImage(-2147483577);
            buttonImage = loadImage(-2147483576);
            finishLineImage = loadImage(-2147483581);
            crateBonusImage = loadImage(-2147483575);
            signImage = loadImage(-2147483574);
            mirrorImage = loadImage(-2147483578);
            bridgeImage = loadImage(-2147483580);
            crashImage = loadImage(-2147483573);
            debrisImage = loadImage(-2147483566);
            bridgeImage2 = loadImage(-2147483565);
            cloudImage = loadImage(-2147483563);
            bigCloudImage = loadImage(-2147483562);
            gearImage = loadImage(-2147483571);
            advanceLoading();
            frameImage = loadImage(-2147483568);
            roadMarkImage = loadImage(-2147483567);
            bigCrateImage = loadImage(-2147483584);
            frameBImage = loadImage(-2147483583);
            blockImage = loadImage(-2147483586);
            brakeImage = loadImage(-2147483585);
            bombImage = loadImage(-2147483570);
            bannerImage = loadImage(-2147483569);
            advanceLoading();
        } else {
            // The three steps are still counted, so the bar reaches the same total.
            advanceLoading();
            advanceLoading();
            advanceLoading();
        }
        // Digit images 0 to 9 for drawNumber.
        for (int i1 = 0; i1 < 10; i1++) {
            digitImages[i1] = loadImage(-2147483599 + i1);
        }
        barrierImage = loadImage(-2147483588);
        digitBackground = loadImage(-2147483589);
        advanceLoading();
        // loadStuntIcons loads only when stuntIcons is null, so calling it again here reuses an
        // image that is already loaded.
        loadStuntIcons();
        advanceLoading();
        loadFrameImages();
        advanceLoading();
        birdImage = loadImage(-2147483561);
        dashImage = loadImage(-2147483582);
        explosionImageA = loadImage(-2147483587);
        rageImage = loadImage(-2147483572);
        flagAltImage = loadImage(-2147483579);
        effectSheet = loadImage(-2147483624);
        barFrameImage = loadImage(-2147483626);
        barFillImage = loadImage(-2147483625);
        advanceLoading();
        resultImages[0] = loadImage(-2147483604);
        resultImages[1] = loadImage(-2147483603);
        resultImages[2] = loadImage(-2147483602);
        resultImages[3] = loadImage(-2147483601);
        alertImage = loadImage(-2147483627);
        fgImage1 = loadImage(-2147483631);
        cliffImage = loadImage(-2147483628);
        bridgeImage3 = loadImage(-2147483630);
        fenceImage = loadImage(-2147483629);
        advanceLoading();
        imagesLoaded = true;
        Resources.collect();
    }

    /**
     * Frees the fourteen frame images; startRound does this when loading fails, and the stunt
     * screen does it before loading its icons.
     */
    private void releaseFrameImages() {
        for (int i1 = 0; i1 < 7; i1++) {
            carFrames[i1] = null;
            wheelFrames[i1] = null;
        }
    }


	/**
	 * Loads the layout of a level from resource 96.
	 */
	private void loadLevel(int index,int level) {
		// The old arrays are dropped first so they do not stay reachable while the new level is
		// built.
		cachedSprites = null;
		cachedObjects = null;

		currentLevel = level;
		// the special object of a level is left out while that level is not in play
		boolean hideLevel1Object = (lastOpenLevel < 2 && level == 12 || level < 1);
		// On level 12 an object is shown only once its level is unlocked; elsewhere it shows on
		// its own level and later ones, so level 3 shows the objects of levels 1 to 3.
		boolean hideLevel2Object = (lastOpenLevel < 3 && level == 12 || level < 2);
		boolean hideLevel3Object = (lastOpenLevel < 4 && level == 12 || level < 3);
		boolean hideLevel4Object = (lastOpenLevel < 5 && level == 12 || level < 4);
		boolean hideLevel6Object = (lastOpenLevel < 7 && level == 12 || level < 6);
		boolean hideLevel9Object = (lastOpenLevel < 10 && level == 12 || level < 9);

		// Markers are cleared here and refilled by addMarker while objects are read.
		for (int r = 0; r < 8; r++) {
			markerX[r] = 0;
			markerY[r] = 0;
		}
		markerIndex = 0;
		markerHintShown = false;

		try {
			DataInputStream in = Resources.openStream(96);
			// The first byte is skipped; then a table of shorts gives, for each layout index, the
			// byte distance from just after that short to the layout.
			in.read();
			in.skip(2 * index);
			in.skip(in.readShort());

			// Colours are stored as 0xRRGGBB ints and split into channels below.
			int skyTopColor = in.readInt();
			int skyBottomColor = in.readInt();
			int floorColor = in.readInt();

			int[] skyTop = new int[] { (skyTopColor >> 16) & 0xff,
					(skyTopColor >> 8) & 0xff, skyTopColor & 0xff };
			int[] skyBottom = new int[] { (skyBottomColor >> 16) & 0xff,
					(skyBottomColor >> 8) & 0xff, skyBottomColor & 0xff };
			int[] floor = new int[] { (floorColor >> 16) & 0xff,
					(floorColor >> 8) & 0xff, floorColor & 0xff };
			// the sky fades from its bottom colour up to its top one, then to the floor's gray
			skyBottomRed = skyBottom[0];
			skyBottomGreen = skyBottom[1];
			skyBottomBlue = skyBottom[2];
			skyTopRed = skyTop[0];
			skyTopGreen = skyTop[1];
			skyTopBlue = skyTop[2];
			horizonGray = (floor[0] + floor[1] + floor[2]) / 3;

			// The level's own seed makes the generated obstacles the same on every load of a
			// level.
			randomSeed = in.readShort() & 0xffff;

			// Layout header: generated obstacle count, spacing between them in pixels, crate
			// chance in percent, and the count of placed objects.
			int count = in.read();

			int spacing = in.read();

			int crateChance = in.read();
			int objectCount = in.read();
			// One array holds both; generated obstacles come first and placed objects are merged
			// in by position.
			cachedSprites = new Sprite[objectCount + count];

			int objectX = 0;
			int k;

			for (k = 0; k < count; k++) {
				// Generated obstacles are spacing apart, so with spacing = 40 the third one
				// starts at 120.
				objectX += spacing;

				int width, height, worldY, type;
				boolean alive = false;

				int vx = 0;
				int vy = 0;

				// nextRandom(100) gives 0 to 99, so a crateChance of 30 makes about 30 in 100
				// obstacles crates.
				if (nextRandom(100) < crateChance) {
					// Crates float at heights 100 to 199 and drift left; the rest are inactive
					// hazards at 150 to 299 that never take part in hit tests.
					worldY = 100 + nextRandom(100);
					width = bigCrateImage.getWidth();
					height = bigCrateImage.getHeight();
					type = 3;
					alive = true;
					vx = -307200;
				} else {
					worldY = 150 + nextRandom(150);
					width = hazardImage.getWidth();
					height = hazardImage.getHeight();
					type = 2;
				}

				Sprite s = new Sprite(type);
				// The position is the centre, so the left edge lands at objectX.
				s.setPosition( objectX + width / 2, worldY);
				s.width = width;
				s.height = height;
				s.velX = vx;
				s.velY = vy;
				s.active = alive;
				s.layer = (alive) ? 4 : 3;

				cachedSprites[k] = s;
			}
			advanceLoading();

			// insertAt scans the sorted array; filled counts the slots in use.
			int insertAt = 0;
			int filled = k;
			for (int id = 0; id < objectCount; id++) {
				// Each placed object is a type byte, an x short and a y byte, both positions
				// stored divided by 4.
				int objectType = in.read();

				objectX = in.readShort() * 4;
				int objectY = in.read() * 4;

				int width = 0;
				int height = 0;
				int vx = 0;
				int vy = 0;

				switch (objectType) {
				// Each case sets the size and drift of its type, adds the marker when this level's
				// target has that type, and turns a hidden object into type 0, which neither hits
				// nor draws.
				case 11:
					width = gearImage.getWidth();
					height = gearImage.getHeight();
					vx = -512000;
					if (level == 4)
						addMarker(objectX - width / 2, objectY);
					if (hideLevel4Object)
						objectType = 0;
					break;
				case 12:
					width = barrelImage.getWidth();
					height = barrelImage.getHeight();
					// On level 0 the barrels are the goal.
					if (Storage.getValue(13) == 0)
						addMarker(objectX, objectY - height / 3);
					break;
				case 13:
					width = blockImage.getWidth() + 50;
					height = blockImage.getHeight();
					vx = 256000;
					if (level == 2)
						addMarker(objectX, objectY);
					if (hideLevel2Object)
						objectType = 0;
					break;
				case 14:
					width = fenceGateImage.getWidth();
					height = fenceGateImage.getHeight();
					vy = 153600;
					vx = 76800;
					if (level == 9)
						addMarker(objectX, objectY);
					if (hideLevel9Object)
						objectType = 0;
					break;
				case 15:
					width = crashImage.getWidth();
					height = crashImage.getHeight();
					vy = 256000;
					vx = -128000;
					if (level == 6)
						addMarker(objectX, objectY);
					if (hideLevel6Object)
						objectType = 0;
					break;
				case 16:
					width = 47;
					height = 125;
					// Types 16 and 17 stand at a fixed height of 5 whatever the file holds.
					objectY = 5;
					if (level == 3)
						addMarker(objectX, 93);
					if (hideLevel3Object)
						objectType = 0;
					break;
				case 17:
					width = 85;
					height = 35;
					objectY = 5;
					if (level == 1)
						addMarker(objectX, 10);
					if (hideLevel1Object)
						objectType = 0;
					break;
				default:
					break;
				}

				Sprite s = new Sprite(objectType);
				s.setPosition(objectX, objectY);
				s.width = width;
				s.height = height;
				s.velX = vx;
				s.velY = vy;
				// A random start time keeps equal objects from animating in step.
				s.timer = nextRandom(65536);
				s.layer = 4;

				// keep the sprites ordered by their left edge
				while (cachedSprites[insertAt] != null) {
					// insertAt is not reset between placed objects, so the array stays sorted only
					// when the file lists them by ascending left edge.
					if (cachedSprites[insertAt].getX() - cachedSprites[insertAt].width / 2 < objectX - width / 2) {
						insertAt++;
						continue;
					}
					// The entry after the last filled slot must be free; this holds because the
					// array was sized objectCount + count.
					for (int j = filled; j > insertAt; j--) {
						cachedSprites[j] = cachedSprites[j - 1];
						cachedSprites[j - 1] = null;
					}
				}
				// After the shift the slot at insertAt is null, which ended the loop, and the new
				// object fills it.
				cachedSprites[insertAt++] = s;
				filled++;
			}
			advanceLoading();

			// Scenery list: a count, then per record a type byte and an x short stored divided by
			// 4.
			int decoCount = in.read();
			cachedObjects = new Sprite[decoCount];
			for (int i = 0; i < decoCount; i++) {
				// Defaults for a record: height 5, no drift, layer 3.
				int worldY = 5;
				int width = 0;
				int height = 0;
				int vx = 0;
				int frame = 3;
				int objectType = in.read();
				objectX = in.readShort() * 4;

				switch (objectType) {
				// Type 18 is drawn from lines, so it has a fixed 29 by 94 size.
				case 18:
					width = 29;
					height = 94;
					frame = 4;
					break;
				case 19:
					width = bushImage.getWidth();
					height = bushImage.getHeight();
					// Scenery heights are scaled by 170/256, about two thirds; a 72-pixel ground
					// band puts type 19 at (72 - 8) * 170 >> 8 = 42.
					worldY = (groundBand.getHeight() - 8) * 170 >> 8;
					frame = 2;
					break;
				case 20:
					width = bridgeImage3.getWidth();
					height = bridgeImage3.getHeight();
					worldY = (groundBand.getHeight() - 7) * 170 >> 8;
					frame = 2;
					break;
				case 21:
					width = cliffImage.getWidth();
					height = cliffImage.getHeight();
					worldY = (groundBand.getHeight() - 9) * 170 >> 8;
					frame = 2;
					break;
				case 22:
					width = fenceImage.getWidth();
					height = fenceImage.getHeight();
					worldY = (groundBand.getHeight() + 12) * 170 >> 8;
					frame = 1;
					break;
				case 23:
					// Type 23 has a fixed 106 by 70 size and is hidden on levels 4 to 6.
					width = 106;
					height = 70;
					if (level > 3 && level < 7)
						objectType = 0;
					if (level == 7)
						addMarker(objectX, 10);
					break;
				case 24:
					width = bombImage.getWidth();
					height = bombImage.getHeight();
					// The addition binds before the shift, so the drift is (2000 to 2999) << 8,
					// that is 512000 to 767744.
					vx = 2000 + nextRandom(1000) << 8;
					if (level == 10)
						addMarker(objectX, 10);
					if (level < 10)
						objectType = 0;
					break;
				case 25:
					width = mirrorImage.getWidth();
					height = mirrorImage.getHeight();
					if (level == 8)
						addMarker(objectX, 10);
					break;
				case 26:
					width = bridgeImage.getWidth();
					height = bridgeImage.getHeight();
					frame = 4;
					// Type 26 is hidden on levels 8 to 10 and marked on level 11.
					if (level > 7 && level < 11)
						objectType = 0;
					if (level == 11)
						addMarker(objectX, 10);
					break;
				// Type 27 puts two extra crates to the left at heights 13 and 5, then the usual
				// one below; the record fills three slots, so decoCount counts slots rather than
				// records.
				case 27: {
					width = crateBonusImage.getWidth();
					height = crateBonusImage.getHeight();

					Sprite s = new Sprite(objectType);
					s.setPosition(objectX - 5, 13);
					s.width = width;
					s.height = height;
					s.layer = 3;
					cachedObjects[i++] = s;

					Sprite s2 = new Sprite(objectType);
					s2.setPosition(objectX - 10, 5);
					s2.width = width;
					s2.height = height;
					s2.layer = 3;
					cachedObjects[i++] = s2;
					break;
				}
				case 28:
					width = signImage.getWidth();
					height = signImage.getHeight();
					frame = 4;
					// The drift is (4000 to 6999) << 8, that is 1024000 to 1791744.
					vx = 4000 + nextRandom(3000) << 8;
					if (level == 5)
						addMarker(objectX, 10);
					if (level == 4)
						objectType = 0;
					break;
				default:
					break;
				}

				Sprite s = new Sprite(objectType);
				s.setPosition(objectX, worldY);
				s.width = width;
				s.height = height;
				s.state = 0;
				s.velX = vx;
				// frame doubles as the drawing layer that drawObjects2 filters by.
				s.layer = frame;

				cachedObjects[i] = s;
			}
			advanceLoading();
		} catch (IOException e) {}

		// The carried block exists for every level, inactive until a type 13 hit.
		carriedSprite = new Sprite(13);
		carriedSprite.active = false;
		carriedSprite.width = blockImage.getWidth();
		// The carried sprite and levelLoaded are set even when loading failed, so callers always see a
		// loaded state.
		levelLoaded = true;
	}

	/**
	 * Starts a round; in attract mode the recorded commands are replayed.
	 */
	private void startRound(boolean attract) {
		prepareNewRound();

		resultMode = 0;

		sound.stop();

		// gameState is 0 during loading so advanceLoading counts and paint draws the bar, then it
		// is restored.
		int savedState = gameState;

		gameState = 0;
		if (!imagesLoaded) {
			startLoading(7);
			loadGameImages();
		} else {
			startLoading(2);
		}
		boolean error = true;
		// Any Throwable, such as running out of memory, frees the frame images and retries until
		// the level loads.
		while (error) {
			try {
				// Layout index: levels 0 to 3 give 1, 4 to 7 give 2, 8 to 11 give 3, and level 12
				// gives 1 + 3 - 4 = 0.
				loadLevel(1+Storage.getValue(13)/4
						-Storage.getValue(13)/12*4
						,Storage.getValue(13));
				error = false;
			} catch (Throwable e) {
				releaseFrameImages();
				System.gc();
			}
		}
		Resources.collect();
		// Terrain images are loaded after the level, for the same level setting.
		chooseTerrain();

		gameState = savedState;

		attractMode = attract;

		// The car starts in the cannon pose.
		player.state = 3;
		// Normal rounds open the intro box with the level name and hint; state 9 goes to aiming
		// once the box is closed.
		if (!attractMode && Storage.getValue(13) != 12) {
			nextState = 9;
			lastMessage = 1;
			String text = Resources.getText(levelNameIds[Storage.getValue(13)]).toUpperCase()+"\\n" + "\\n" +
					Resources.getText(levelHintIds[Storage.getValue(13)]);

			// Calculates and sets the text area size
			Util.openBox( 15,30,GameMIDlet.screenWidth-30,GameMIDlet.screenHeight-60,255,0, null);

			setArea(15, 30, GameMIDlet.screenWidth-30,GameMIDlet.screenHeight-60);
			Util.setText(text);

		} else if (!attractMode) {
			nextState = 9;
			String[] params={String.valueOf(currentPlayer + 1)};
			lastMessage = 1;
			String text=Resources.getText(49).toUpperCase()+"\\n"+"\\n"+ Resources.format(108,params);

			// Calculates and sets the text area size
			Util.openBox( 15,30,GameMIDlet.screenWidth-30,GameMIDlet.screenHeight-60,255,0, null);

			setArea(15, 30, GameMIDlet.screenWidth-30,GameMIDlet.screenHeight-60);
			Util.setText(text);
		}

		firePresses = 0;
		// Full energy gives 4000 ms of boost.
		energy = 4000;
		visibleSpriteStart = 0;
		visibleSpriteEnd = 0;
		visibleObjectStart = 0;
		visibleObjectEnd = 0;

		// Reseeding from the clock makes play randomness differ between rounds while the layout
		// stays fixed.
		randomSeed = (int) System.currentTimeMillis();

		// Random cannon start between 1024 and 64511 and a random swing direction.
		angle = 1024 + nextRandom(63488);
		angleStep = ((nextRandom(2)==0)?20:-20);

		gateArmed = false;
		weaveTimer = 0;
		buttonTimer = 0;
		flashTimer = 0;
		comboTimer = 0;
		flashCount = 0;
		comboCount = 0;
		refillTimer = 0;
		popupTimer = 0;
		smokeCount = 0;
		markerIndex = 0;
		for (int r = 0; r < 10; r++)
			particleLife[r] = 0;
		particlesLeft = 0;
		particleDelay = 0;
		cameraX = 0;
		cameraY = 0;

		targetFound = false;

		// Replay: restart at the oldest sample still in the ring, with the same launch angle.
		if (attractMode) {
			angle = launchAngle;
			replayClock = 0;
			historyIndex = historyStart & 0xff;
			// Samples are 256 ms apart, and the one at historyStart was taken (historyStart - 1) *
			// 256 ms after launch; with historyStart 1 the clock starts at 0.
			elapsedTicks = (historyStart - 1) * 256;
			segmentTime = 0;
			int earliestTick=0;
			commandReadPos = -1;
			// Finds the earliest event later than the start time, stepping entry by entry with
			// commandLength and stopping at a 0 time word.
			for (int cmd, i = commandSkipPos; i < commandSkipPos + 128
					&& (cmd = commandBuffer[i & 127]) != 0; i += 2 + commandLength(
					commandBuffer[i + 1 & 127])) {
				if (cmd > elapsedTicks)
					if (commandReadPos == -1 || cmd < earliestTick) {
						commandReadPos = i;
						earliestTick = cmd;
					}
			}
			// Sets the launch velocity; in a replay it records nothing.
			initTrajectory();
			musicState = 2;
			if (Storage.getValue(3)==0)
			 { sound.stop();
				sound.play(88, -1); }

		} else {
			// New round: scores and the car's motion are cleared.
			distanceScore = 0;
			hitScore = 0;
			bonus = 0;
			totalScore = 0;
			player.accelX = 0;
			player.accelY = 0;
			player.velX = 0;
			player.velY = 0;

			// Setting 6 is 0 while a round is played and 1 outside one.
			Storage.setValue(6,0);
			musicState = 2;

			playLevelMusic();
		}

		// Queued keys are cleared last, so presses made during loading do not fire the cannon.
		accumulator = 0;
		firePresses = 0;
		upPresses = 0;
		downPresses = 0;
		fireHeld=false;
		for (int i = 0; i < 5; i++)
			debris[i].active = false;
	}

	/**
	 * Fires the cannon: sets the flight state and the launch velocity from angle, and outside
	 * replays starts a new recording.
	 */
	private void initTrajectory() {
		player.state = 2;
		nextState = E_PLAY;
		// Converts the angle to sineValue's 4096-per-turn units by dividing by 64.
		int m = angle * 4096 / 262144;
		int velocity = 2400000;
		// Components scale the launch speed by 16.16 cosine and sine; at 45 degrees each comes to
		// roughly 1.69 million.
		int vx = (int) ((long) (cosineValue(m)) * velocity / 65536);
		int vy = (int) ((long) (sineValue(m)) * velocity / 65536);
		player.velX = vx;
		player.velY = vy;

		launchAngle = angle;
		if (!attractMode) {
			elapsedTicks = 0;
			segmentTime = 0;
			commandReadPos = 0;
			commandSkipPos = 0;
			historyIndex = 0;
			historyStart = 1;

			// One 256 ms step is run backward from the start to store a sample behind the launch,
			// so the spline has a point before its first segment; the car's position and velocity
			// are then restored.
			int px = player.getX();
			int py = player.getY();
			player.velX = -vx;
			player.velY = -vy;
			player.update(4 * 64, 0);

			historyX[historyIndex] = (short) player.getX();
			historyY[historyIndex] = (short) player.getY();
			player.setPosition(px, py);
			player.velX = vx;
			player.velY = vy;
			++historyIndex;
			// The launch point becomes sample 1.
			historyX[historyIndex] = (short) px;
			historyY[historyIndex] = (short) py;
			++historyIndex;

			if (Storage.getValue(3)==0)
				 sound.play(-1, 1);
		}
		accumulator = 0;
		fireHeld = false;
		// Five particles spawn over the first half second of flight.
		particlesLeft = 5;
		particleDelay = 0;

		for (int i = 0; i < tapTimestamps.length; i++)
			tapTimestamps[i] = 0;
	}

	/**
	 * Switches to the stunt screen for the given stunt with stuntPoints under it; outside the
	 * party level it also marks the stunt found and earned.
	 */
	private void beginStunt(int stunt, int stuntPoints)
	{
	  this.nextState=4;
	  if (!this.attractMode)
	  {
	    this.stunt = stunt;
	    this.stuntStep = 0;
	    // A combo count of 1 gives -300, so the icon appears 600 ms later, when the timer reaches
	    // 300.
	    this.stuntTimer = (- 300 - 500 * (this.comboCount - 1));
	    this.stuntShown = false;
	    this.popupTimer = 0;
	  }
	  else
	  {
	    // Replays skip the wait and start with the icon shown at 300.
	    this.stuntStep = 1;
	    this.stuntTimer = 300;
	  }
	  this.stuntPoints = stuntPoints;
	  if (Storage.getValue(13)!=12)
		  this.stuntsFound[stunt] = (this.achievements[stunt] = true);
	}
	/**
	 * Starts three smoke puffs and five particles, the first spawned on the next frame.
	 */
	private void startSmoke()
	{
	  this.smokeCount = 3;
	  this.particlesLeft = 5;
	  this.particleDelay = 0;
	}


	/**
	 * Ends the flight: bonusAmount times the combo is added, the car takes pose, and stop freezes
	 * it; it also records the end state and throws smoke and debris.
	 */
	private void endFlight(int bonusAmount, int pose, boolean stop) {
		// Only an end from play starts the 4000 ms countdown; later ends in state 5 leave it
		// running.
		if (gameState == E_PLAY) {
			endTimer = 4000;
			player.timer = 0;

			nitroTicks = 2 * 200;
		}

		nextState = 5;
		player.state = pose;
		if (bonusAmount > 0) {

			// A 250 bonus with a combo of 2 adds 500.
			bonus += bonusAmount * comboCount;
			popupPoints = bonusAmount;

			popupTimer = 1000;
		}

		if (stop) {
			player.velX = player.velY = 0;
			player.accelX = player.accelY = 0;
		}

		// Nothing is recorded in a replay, nor a second end without stop while already in state 5.
		if (!attractMode && (stop || gameState != 5)) {
			skipExpiredCommands();
			// Opcode 1 entry: time, opcode, then state, position, velocity and acceleration, which
			// replayStep copies back; the 0 after it is overwritten by the next entry.
			commandBuffer[commandReadPos++ & 127] = elapsedTicks;
			commandBuffer[commandReadPos++ & 127] = 1;
			commandBuffer[commandReadPos++ & 127] = player.state;
			commandBuffer[commandReadPos++ & 127] = player.posX;
			commandBuffer[commandReadPos++ & 127] = player.posY;
			commandBuffer[commandReadPos++ & 127] = player.velX;
			commandBuffer[commandReadPos++ & 127] = player.velY;
			commandBuffer[commandReadPos++ & 127] = player.accelX;
			commandBuffer[commandReadPos++ & 127] = player.accelY;
			commandBuffer[commandReadPos & 127] = 0;
		}
		for (int i = 0; i < 10; i++)
			particleLife[i] = 0;
		particlesLeft = 0;
		// Ten particles around the car; lives of 1000 to 1450 keep them hidden for up to 450 ms
		// before they appear.
		for (int i = 0; i < 10; i++) {
			particleX[ i] = player.getScreenX() + player.width
					+ nextRandom(31) - 15;
			// The addition happens before the shift: a height from 5 below to 4 above the car,
			// stored with 10 fraction bits.
			particleY[ i] = player.getScreenY() - 5 + nextRandom(10) << 10;
			particleLife[ i] = 1000 + 1000 * i / 20;

		}
		smokeCount = 3;

		for (int i = 0; i < 5; i++) {
			debris[i].active = true;
			// Debris lives start at 0 to 499 so they vanish at staggered times, once each timer
			// reaches 1000.
			debris[i].timer = nextRandom(1000) / 2;
			debris[i].posX = player.posX;
			debris[i].posY = player.posY;
			// Horizontal speed spreads by up to 3000 << 8 either way around the car's; vertical
			// speed is (2000 to 4000) << 8 upward, pulled back by -600.
			debris[i].velX = player.velX + ((nextRandom(6001) - 3000) << 8);
			debris[i].velY = nextRandom(2001) + 2000 << 8;
			debris[i].accelY = -600;
		}

		fireHeld = false;

	}

    /**
     * Called each frame with the elapsed time in dt. Pending key counts live in firePresses, upPresses and
     * downPresses and are used up here, one per loop pass or branch.
     */
    public final void advance(int dt, int dy) {
        // pendingRequest asks for 1 a new party of the level started, 2 the main menu, 3 the end
        if (pendingRequest == 1) {
            // A new party starts at player 0 with no best score.
            currentPlayer = 0;
            bestScore = 0;
        } else if (pendingRequest == 2) {
            // Main menu: the round is stopped first.
            stopGame();
            showPrompt(2);
        } else if (pendingRequest == 3) {
            // Leaving: the MIDlet is destroyed and the platform told.
            destroyApp(true);
            notifyDestroyed();
        }
        pendingRequest = 0;
        // Switching state drops the queued action presses in firePresses, so presses from the old screen
        // never run in the new one.
        if (gameState != nextState) {
            firePresses = 0;
            gameState = nextState;
        }
        // State 8 hands all timing to Dialog.update and skips the 10-tick batching below.
        if (gameState == 8) {
            if (actionRequested) {
                // The action asked for by a press or command runs here once, before the dialog
                // updates.
                handleActionKey();
                actionRequested = false;
            }
            Dialog.update(dt, dy);
            return;
        }
        frameTicks += dt;
        if (frameTicks < 10) {
            return;
        }
        // elapsed is at least 10 ms and may hold several frames' worth.
        int elapsed = frameTicks;
        frameTicks = 0;
        // Fire presses launch the cannon only outside the text box states, which handle fire
        // themselves.
        if (gameState != 9 && gameState != 10 && gameState != 11) {
            while (firePresses > 0) {
                firePresses--;
                launchIfAiming();
            }
            // In state 3 the boost state follows fireHeld: with fire not held it falls back to state
            // 2; while it is held it returns to 1 only while energy is left.
            if (gameState == E_PLAY) {
                if (!fireHeld && player.state == 1) {
                    player.state = 2;
                    player.timer = 0;
                }
                if (fireHeld && player.state == 2 && energy > 0) {
                    player.state = 1;
                }
            }
        }
        switch (gameState) {
            case 0:
                // The first pass of state 0 loads images and returns; the next pass, still in
                // state 0, starts the round.
                if (!imagesLoaded) {
                    startLoading(5);
                    loadGameImages();
                    return;
                }
                releaseTexts();
                startRound(false);
                CommandBar.addCommand(menuCommand, cursorImage);
                return;

            case 1:

            case 3:

            case 5:
                // One steering step per 100 ms on average: 30 ms gives one step and leaves -70, so
                // the next two 30 ms frames run none.
                accumulator += elapsed;
                while (accumulator >= 0) {
                    steerPlayer();
                    accumulator -= 100;
                }
                // Physics and camera run after steering has set the accelerations.
                updateWorld(elapsed);
                return;

            case 4:
                // Stunt step 2 freezes the timer, so the extra image is loaded before timing
                // goes on.
                if (stuntStep != 2) {
                    stuntTimer += elapsed;
                }
                // Timing of a stunt, one step per frame that paint has shown (it sets stuntShown):
                // from 300 ticks stuntStep becomes 1, from 500 it steps on, and at 1500
                // play goes back to state 3.
                if (stuntShown && stuntTimer >= 1500) {
                    nextState = E_PLAY;
                    return;
                }
                if (!stuntShown || stuntTimer < 500) {
                    if (stuntShown && stuntTimer >= 300) {
                        stuntStep = 1;
                        stuntShown = false;
                        return;
                    }
                    return;
                }
                // The stunt step goes 1 to 2 to 3 across passes. The extra image is loaded only on the
                // step from 2, and only if it is still null.
                if (stuntStep == 2) {
                    if (stuntIcons == null) {
                        releaseFrameImages();
                        loadStuntIcons();
                        Resources.collect();
                    }
                    stuntStep = 3;
                }
                if (stuntStep == 1) {
                    stuntStep = 2;
                }
                stuntShown = false;
                if (attractMode) {
                    nextState = E_PLAY;
                    stuntStep = 1;
                    return;
                }
                return;

            case 6: {
                // Records screen: the loading state shows while the arrow picture and icon strip
                // load.
                startLoading(4);
                if (arrowImage == null) {
                    loadTotal++;
                    arrowImage = loadImage(Integer.MIN_VALUE);
                }
                loadStuntIcons();
                Resources.collect();
                nextState = 7;
                // A popup titled with text 65 hosts the records pages.
                Util.openPopup(0, null, Resources.getText(65), 0, 0, 0, -1, -1, null);
                // Six icons share the strip width.
                int iconWidth = stuntIcons.getWidth() / 6;
                int iconHeight = stuntIcons.getHeight();
                // Text starts right of the icon, with 28 pixels of margin and 4 of gap.
                int textWidth = GameMIDlet.screenWidth - (28 + iconWidth + 4);
                for (int index = 0; index < 6; index++) {
                    stuntLines[index] = Util.wrapText(Resources.getText(stuntTextIds[index]), textWidth, smallFont);
                }
                unknownStuntLines = Util.wrapText(Resources.getText(77), textWidth, smallFont);
                driverText = Resources.getText(78);
                // Height for the ranking text: the screen less 66 pixels of title and margins.
                int textHeight = GameMIDlet.screenHeight - 10 - 20 - 36;
                // currentRank() picks the same slot in both key tables, so it must stay in 0..5.
                String string = Resources.getText(rankNameIds[currentRank()]);
                // The star total fills the ranking text with the rank name and remark.
                String scoreText = String.valueOf(countStars());
                String string2 = Resources.getText(rankRemarkIds[currentRank()]);
                String formatted = Resources.format(79, new String[] { string, scoreText, string2 });
                recordPages = Util.splitPages(formatted, textHeight, GameMIDlet.screenWidth - 14, smallFont);
                menuPage = 0;
                menuLine = 0;
                pageCount = 0;
                // Split the six item entries into pages that fit the available height
                int usedHeight = 0;
                for (int index = 0; index < 6; index++) {
                    String[] lines;
                    if (stuntsFound[index]) {
                        lines = stuntLines[index];
                    } else {
                        lines = unknownStuntLines;
                    }
                    // An entry is as tall as its icon plus 7 or its text plus 10, whichever is
                    // more.
                    int entryHeight = Math.max(iconHeight + 7, 10 + smallFont.getHeight() * lines.length);
                    usedHeight += entryHeight;
                    // An entry taller than recordsPageHeight by itself gets a page of its own.
                    if (usedHeight <= recordsPageHeight || usedHeight == entryHeight) {
                        pageLastEntry[pageCount] = index;
                        pageHeights[pageCount] = usedHeight;
                        // A 5-pixel gap follows each entry.
                        usedHeight += 5;
                    } else {
                        pageCount++;
                        // The same entry is tried again on a new page.
                        index--;
                        usedHeight = 0;
                    }
                }
                // The last page ends with stunt 5 and drops its trailing gap.
                pageLastEntry[pageCount] = 5;
                pageHeights[pageCount] = usedHeight - 5;
                pageCount++;
                if (!skipBackCommand) {
                    CommandBar.addCommand(backCommand, null);
                }
                skipBackCommand = false;
                return;
            }

            case 7:
                // The menu has two pages. Page 0 holds the recordPages lines and page 1 the
                // item pages. You cannot go back before the first line or forward past the last
                // item page.
                canMoveNext = true;
                canMovePrev = true;
                if (menuPage == 0 && menuLine == 0) {
                    canMovePrev = false;
                }
                if (menuPage == 1 && menuLine == pageCount - 1) {
                    canMoveNext = false;
                }
                if (upPresses > 0) {
                    upPresses--;
                    if (canMovePrev) {
                        menuLine--;
                        if (menuLine < 0) {
                            menuPage--;
                            menuLine = recordPages.length - 1;
                        }
                    }
                }
                if (downPresses > 0) {
                    downPresses--;
                    if (canMoveNext) {
                        menuLine++;
                        if (menuPage == 0 && menuLine >= recordPages.length) {
                            menuPage++;
                            menuLine = 0;
                        }
                    } else {
                        // At the end of the last page a down press closes the screen like back.
                        handleBackKey();
                    }
                }
                return;

            case 9:
            case 10:
            case 11:
                // State 11, opened by showMessage, drops key presses for its first 1000 ms.
                if (gameState == 11 && System.currentTimeMillis() < lastInputTime + 1000L) {
                    upPresses = 0;
                    downPresses = 0;
                    firePresses = 0;
                    return;
                }
                if (upPresses > 0) {
                    upPresses--;
                    Util.scroll(-1);
                }
                if (downPresses > 0) {
                    downPresses--;
                    if (Util.isAtEnd()) {
                        Util.close();
                        // Closing a box moves on: the intro to aiming, the result to the score
                        // screen, a hint back to play.
                        if (gameState == 9) {
                            nextState = 1;
                        } else if (gameState == 10) {
                            showEndScreen();
                        } else if (gameState == 11) {
                            // On level 3 closing the message starts stunt 2 for 700 points instead
                            // of going back to play.
                            if (Storage.getValue(13) == 3) {
                                beginStunt(2, 700);
                            } else {
                                nextState = E_PLAY;
                            }
                        }
                    } else {
                        Util.scroll(1);
                    }
                }
                if (firePresses > 0) {
                    firePresses--;
                    if (Util.isAtEnd()) {
                        Util.close();
                        // Taps are cleared so the presses that closed the box do not count toward
                        // the tapping hint.
                        for (int index = 0; index < tapTimestamps.length; index++) {
                            tapTimestamps[index] = 0L;
                        }
                        if (gameState == 9) {
                            nextState = 1;
                            return;
                        } else if (gameState == 10) {
                            showEndScreen();
                            return;
                        } else if (gameState == 11) {
                            if (Storage.getValue(13) == 3) {
                                beginStunt(2, 700);
                                return;
                            } else {
                                nextState = E_PLAY;
                                return;
                            }
                        }
                    } else {
                        Util.scroll(1);
                    }
                }
                return;

            case 13:
                // Level list opened from the main menu.
                CommandBar.setCommand(menuCommand);
                Dialog.setMode(15);
                openLevelList();
                return;

            default:
        }
    }

    /**
     * One 100 ms steering step: sets gravity while flying and, while boosting or weaving, turns
     * the velocity by setting acceleration.
     */
    private void steerPlayer() {
        if (gameState == E_PLAY || gameState == 5) {
            if (player.state == 1 || player.state == 2) {
                player.accelY = -600;
                // While floatTimer runs there is no gravity.
                if (floatTimer > 0) {
                    player.accelY = 0;
                }
                player.accelX = 0;
            }
            // Steers when boosting in play, or whenever the weave timer runs.
            if (gameState == E_PLAY && player.state == 1 || weaveTimer > 0) {
                int velX = player.velX;
                int velY = player.velY;
                // Whole parts of the velocity, dropping 8 fraction bits, for the speed test.
                int ix = velX >> 8;
                int iy = velY >> 8;
                int turn = 0;
                // A boost turns the car up while velX * 5 exceeds velY and the speed squared
                // exceeds 9830400, a speed above about 3135; otherwise a held fire key ends the
                // boost.
                if (player.state == 1 && velX * 5 > velY && ix * ix + iy * iy > 9830400) {
                    turn++;
                } else if (fireHeld) {
                    player.state = 2;
                    fireHeld = false;
                    // Early rounds, except the party level, show a hint when the boost ends with fire held.
                    if (lastOpenLevel < 3 && Storage.getValue(13) != 12) {
                        lastMessage = 2;
                        String string = Resources.getText(112);
                        showMessage(string);
                    }
                }
                if (weaveTimer > 0) {
                    // weaveTimer makes the car weave, turning one way for 256 ticks and then the
                    // other way for 256.
                    if ((weaveTimer & 0x1ff) < 256) {
                        turn++;
                    } else {
                        turn--;
                    }
                }
                int nx;
                int ny;
                // A turn of 1 rotates by about 10 degrees, 2 by about 20, 3 by about 30; negative
                // turns go the other way.
                if (turn != 0) {
                    // Rotate the velocity by a fixed angle per steering step (cos, sin scaled by 4096)
                    long l1 = 4096L;
                    long l2 = 0L;
                    switch (turn) {
                        case -2:
                            l1 = 3850L;
                            l2 = -1405L;
                            break;
                        case -1:
                            l1 = 4035L;
                            l2 = -715L;
                            break;
                        case 1:
                            l1 = 4035L;
                            l2 = 715L;
                            break;
                        case 2:
                            l1 = 3850L;
                            l2 = 1405L;
                            break;
                        case 3:
                            l1 = 3550L;
                            l2 = 2050L;
                            break;
                    }
                    nx = (int) (velX * l1 - velY * l2 >> 12);
                    ny = (int) (velY * l1 + velX * l2 >> 12);
                } else {
                    nx = velX;
                    ny = velY;
                }
                // The change is spread over the 100 ms step as acceleration, so one step turns the
                // velocity by the whole angle.
                player.accelX += (nx - velX) / 100;
                player.accelY += (ny - velY) / 100;
            }
        }
    }

    /**
     * Runs one frame of play: moves the car, replays or checks input hints, places the camera,
     * swings the cannon or drains energy, updates the visible sprites and their hits, and counts
     * down every effect timer. Any exception ends the frame silently.
     */
    private void updateWorld(int dt) {
        try {
            this.stepTime = dt;
            // The replay clock stops while the stunt screen shows.
            if (attractMode && gameState != 4) {
                replayClock += dt;
            }
            if (gameState == E_PLAY) {
                elapsedTicks += dt;
            }
            player.update(dt, 0);
            if (attractMode) {
                // In a replay the spline and recorded events override the physics just run.
                replayStep(dt);
            }
            // velX is kept at least 1, so the car never moves backward.
            if (player.velX < 1) {
                player.velX = 1;
            }
            if (!attractMode) {
                // Three taps within 1000 ticks in the first round show a hint, except on the party level.
                // The tap history is then cleared so the hint shows once per burst.
                if (lastOpenLevel == 0 && tapTimestamps[0] != 0L && tapTimestamps[2] - tapTimestamps[0] < 1000L
                        && Storage.getValue(13) != 12) {
                    for (int index = 0; index < 3; index++) {
                        tapTimestamps[index] = 0L;
                    }
                    lastMessage = 3;
                    String string = Resources.getText(111);
                    showMessage(string);
                }
                if (gameState == E_PLAY) {
                    distanceScore = player.getX();
                }
                // Reaching height 10 or below ends a flight: a last sample is recorded, and the
                // car slides on with braking acceleration in the landed pose 4.
                if ((player.state == 1 || player.state == 2) && player.getY() <= 10) {
                    recordSample();
                    player.setPosition(player.getX(), 10);
                    player.accelX = -857;
                    player.velY = 0;
                    player.accelY = 0;
                    endFlight(0, 4, false);
                    if (Storage.getValue(3) == 0) {
                        sound.play(-1, 1);
                    }
                }
                // On the ground, states 4 to 6 drop vertical motion and stop once the car has
                // slowed to 1.
                if (player.state == 4 || player.state == 5 || player.state == 6) {
                    player.velY = 0;
                    player.accelY = 0;
                    if (player.velX <= 1) {
                        player.velX = 0;
                        player.accelX = 0;
                    }
                }
            }
            // Early in a flight the car sits half a screen from the left edge, and the lead
            // shrinks 1 pixel per 10 ms down to 45; on a 176-pixel screen it reaches 45 after 430
            // ms.
            int leadOffset = Math.max(45, (GameMIDlet.screenWidth >> 1) - elapsedTicks / 10);
            scrollStep = cameraX;
            if (gameState == E_PLAY) {
                // The camera leads further ahead with speed: velX with its low 8 bits cleared,
                // divided by 170 and by 512.
                cameraX = player.getScreenX() - leadOffset + ((player.velX >> 8 << 8) / 170 >> 9);
            } else {
                cameraX = player.getScreenX() - GameMIDlet.screenWidth / 2;
            }
            // scrollStep holds the camera movement this frame, times 6/7 with 9 fraction bits, and
            // is passed to sprite updates. For example, a 7-pixel move gives 6 << 9 = 3072.
            scrollStep = (6 * (cameraX - scrollStep) << 9) / 7;
            cameraX = Math.max(0, cameraX);
            cameraY = player.getScreenY() - (GameMIDlet.screenHeight >> 1) + ((player.velY >> 8 << 8) / 170 >> 9);
            int minY = 0;
            if (attractMode) {
                // A replay lets the camera go 35 pixels lower, the height of the bars drawClock
                // draws.
                minY = -35;
            }
            cameraY = Math.max(minY, cameraY);
            if (gameState == 1) {
                // At 20 per ms a full swing from 1024 to 64512 takes about 3.2 seconds.
                angle += angleStep * dt;
                if (angle < 1024) {
                    angle = 1024;
                    angleStep = 20;
                }
                if (angle > 64512) {
                    angle = 64512;
                    angleStep = -20;
                }
                if (codeTimer > 0) {
                    codeTimer -= dt;
                }
                if (codeTimer < 0) {
                    codeTimer = 0;
                    codeProgress = 0;
                }
                int phase = angle * 4096 / 262144;
                // The car rides a 49-pixel circle around (22, 25), the pivot drawCannon uses,
                // following the cannon angle.
                int centerX = 22 + cosineValue(phase) * 49 / 65536;
                int centerY = 25 + sineValue(phase) * 49 / 65536;
                player.setScreenPosition(centerX, centerY);
                cameraX = player.getScreenX() - (GameMIDlet.screenWidth >> 1);
                cameraY = player.getScreenY() - (GameMIDlet.screenHeight >> 1);
                cameraX = Math.max(cameraX, 0);
                cameraY = Math.max(cameraY, 0);
            } else if (gameState == E_PLAY) {
                if (player.state == 1) {
                    // Boost burns 1 energy per ms, so a full bar lasts 4 seconds.
                    energy -= dt;
                    if (energy <= 0) {
                        energy = 0;
                        player.state = 2;
                    }
                }
            } else if (gameState == 5) {
                // Time keeps counting during the end countdown, so replays of the last events stay
                // in step.
                elapsedTicks += dt;
            }
            boolean flag;
            // visibleSpriteStart..visibleSpriteEnd is a sliding window of sprites that can be seen. The start moves
            // past sprites that have gone off the left edge or below -10 height, but always keeps
            // the last one. The end takes in sprites whose left edge has reached the right side of
            // the screen. Both only ever grow within a round.
            do {
                flag = false;
                if (visibleSpriteStart < cachedSprites.length) {
                    Sprite sprite = cachedSprites[visibleSpriteStart];
                    int width = sprite.width;
                    int left = sprite.getScreenX() - width / 2;
                    if (sprite.getY() < -10 || left + width < cameraX && visibleSpriteStart < cachedSprites.length - 1) {
                        visibleSpriteStart++;
                        flag = true;
                    }
                }
            } while (flag);
            do {
                flag = false;
                if (visibleSpriteEnd < cachedSprites.length) {
                    Sprite sprite = cachedSprites[visibleSpriteEnd];
                    int width = sprite.width;
                    int left = sprite.getScreenX() - width / 2;
                    if (left < cameraX + GameMIDlet.screenWidth && visibleSpriteEnd < cachedSprites.length) {
                        visibleSpriteEnd++;
                        flag = true;
                    }
                }
            } while (flag);
            for (int index = visibleSpriteStart; index < visibleSpriteEnd; index++) {
                Sprite sprite = cachedSprites[index];
                sprite.update(dt, scrollStep);
                // In a replay only type 12 sprites are tested, since they only open a gate; every
                // other hit comes back as a recorded event.
                if (sprite.active && (!attractMode || sprite.type == 12)) {
                    resolveHit(sprite, index);
                }
            }
            if (carriedSprite.active) {
                carriedSprite.update(dt, 0);
                // Once its float time ends, the carried block is dropped as soon as it leaves the
                // screen on the left.
                if (floatTimer <= 0 && carriedSprite.getScreenX() - cameraX + carriedSprite.width / 2 < 0) {
                    carriedSprite.active = false;
                }
            }
            // Same sliding window for cachedObjects, using visibleObjectStart and visibleObjectEnd as its indices.
            do {
                flag = false;
                if (visibleObjectStart < cachedObjects.length) {
                    Sprite sprite = cachedObjects[visibleObjectStart];
                    int width = sprite.width;
                    int left = sprite.getScreenX() - width / 2;
                    if (left + width < cameraX && visibleObjectStart < cachedObjects.length - 1) {
                        visibleObjectStart++;
                        flag = true;
                    }
                }
            } while (flag);
            do {
                flag = false;
                if (visibleObjectEnd < cachedObjects.length) {
                    Sprite sprite = cachedObjects[visibleObjectEnd];
                    int width = sprite.width;
                    int left = sprite.getScreenX() - width / 2;
                    if (left < cameraX + GameMIDlet.screenWidth && visibleObjectEnd < cachedObjects.length) {
                        visibleObjectEnd++;
                        flag = true;
                    }
                }
            } while (flag);
            for (int index = visibleObjectStart; index < visibleObjectEnd; index++) {
                Sprite sprite = cachedObjects[index];
                sprite.update(dt, scrollStep);
                // Scenery objects are never tested in a replay; their hits are replayed from
                // events too.
                if (!attractMode && sprite.active) {
                    resolveHit(sprite, index);
                }
            }
            if (gateArmed) {
                int playerX = player.getScreenX() - player.width / 2;
                int playerY = player.getScreenY() - player.height / 2;
                int playerW = player.width;
                int playerH = player.height;
                // The gate hit box is 3 wide and 30 tall, 45 above gateY.
                if (!attractMode && !gatePassed && overlaps(playerX, playerY, playerW, playerH, gateX, gateY - 45, 3, 30)) {
                    updateMultiplier();
                    hitScore += 400 * comboCount;
                    popupPoints = 400;
                    popupTimer = 1000;
                    gatePassed = true;
                    startSmoke();
                    // Passing the gate refills energy for 1600 ms, about 533 energy at a third per
                    // ms.
                    refillTimer = 1600;
                    if (Storage.getValue(13) == 0) {
                        targetFound = true;
                    }
                    // Opcode 7 has no operands.
                    skipExpiredCommands();
                    commandBuffer[commandReadPos++ & 0x7f] = elapsedTicks;
                    commandBuffer[commandReadPos++ & 0x7f] = 7;
                    commandBuffer[commandReadPos & 0x7f] = 0;
                    if (Storage.getValue(3) == 0) {
                        sound.play(-1, 1);
                    }
                }
                gateTimer += dt;
                if (gateTimer >= 1000) {
                    gateArmed = false;
                }
            }
            if (weaveTimer > 0) {
                weaveTimer -= dt;
            }
            if (floatTimer > 0) {
                floatTimer -= dt;
                // While floating, the carried block copies the car's position and half its speed,
                // with gravity ready for when the float ends.
                carriedSprite.posX = player.posX;
                carriedSprite.posY = player.posY;
                carriedSprite.velX = player.velX / 2;
                carriedSprite.velY = player.velY / 2;
                carriedSprite.accelX = 0;
                carriedSprite.accelY = -600;
            }
            if (buttonTimer > 0) {
                buttonTimer -= dt;
            }
            if (flashTimer > 0) {
                flashTimer -= dt;
            }
            if (comboTimer > 0) {
                comboTimer -= dt;
            }
            if (comboTimer < 1) {
                comboTimer = 0;
                comboCount = 0;
            }
            flashCount = Math.max(flashCount - dt, 0);
            if (refillTimer > 0) {
                refillTimer -= dt;
                // While refillTimer runs, energy refills at a third of dt, up to 4000.
                energy = Math.min(energy + dt / 3, 4000);
            }
            if (particlesLeft > 0) {
                particleDelay -= dt;
                // A particle spawns in the first free slot; with none free the spawn is lost but
                // still counted.
                if (particleDelay <= 0) {
                    for (int index = 0; index < 10; index++) {
                        if (particleLife[index] <= 0) {
                            particleX[index] = player.getScreenX() + player.width;
                            particleY[index] = player.getScreenY() << 10;
                            particleLife[index] = 1000;
                            break;
                        }
                    }
                    particlesLeft--;
                    particleDelay = 100;
                }
            }
            for (int index = 0; index < 10; index++) {
                if (particleLife[index] > 0) {
                    particleLife[index] -= dt;
                    // Particles rise only once their life is below 1000: 15 units per ms with 10
                    // fraction bits is about 14.6 pixels per second.
                    if (particleLife[index] < 1000) {
                        particleY[index] += 15 * dt;
                    }
                }
            }
            for (int index = 0; index < 5; index++) {
                if (debris[index].active) {
                    debris[index].update(dt, 0);
                    if (debris[index].timer >= 1000) {
                        debris[index].active = false;
                    }
                }
            }
            if (nitroTicks > 0) {
                nitroTicks -= dt;
            }
            if (gameState == 5) {
                endTimer -= dt;
                if (endTimer <= 0) {
                    showRoundResult();
                }
            }
            if (popupTimer > 0) {
                popupTimer -= dt;
            }
            if (!attractMode && gameState == E_PLAY) {
                segmentTime += dt;
                // Every 256 ticks the car position is saved into a 256-entry ring, indexed by
                // historyIndex & 0xff. historyStart counts samples from index 252 on.
                if (segmentTime >= 256) {
                    segmentTime -= 256;
                    historyX[historyIndex & 0xff] = (short) player.getX();
                    historyY[historyIndex & 0xff] = (short) player.getY();
                    historyIndex++;
                    if (historyIndex >= 252) {
                        historyStart++;
                    }
                }
            }
            // By precedence this runs in play outside replays, or in state 5 including replays.
            if (!attractMode && gameState == E_PLAY || gameState == 5) {
                totalScore = distanceScore + hitScore + bonus;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Drives the car during a replay: in play it places the car on a Hermite spline through the
     * recorded samples, with tangents from neighbouring samples, and then runs any recorded event
     * whose time has come.
     */
    private void replayStep(int delta) {
        if (gameState == E_PLAY) {
            // Each 256 units of angle make one spline segment. Carrying the overflow into
            // historyIndex moves the window of four history points forward by one.
            segmentTime += delta;
            if (segmentTime >= 256) {
                segmentTime -= 256;
                historyIndex++;
            }

            // Powers of the spline parameter and their first and second derivatives
            powers[3] = 1L;
            // Fixed-point powers of the parameter t = segmentTime in [0,255]: before scaling, t^3
            // reaches 255^3 = 16581375, which still fits in an int, but the long keeps the later
            // matrix products from overflowing.
            powers[2] = powers[3] * segmentTime;
            powers[1] = powers[2] * segmentTime;
            powers[0] = powers[1] * segmentTime;
            powerSlopes[3] = 0L;
            powerSlopes[2] = 1L;
            powerSlopes[1] = 2 * segmentTime;
            powerSlopes[0] = 3 * segmentTime * segmentTime;
            powerCurves[3] = 0L;
            powerCurves[2] = 0L;
            powerCurves[1] = 2L;
            powerCurves[0] = 6 * segmentTime;
            // The scaling leaves the powers as u cubed, u squared, u and 1, each times 65536, with
            // u = segmentTime / 256; at segmentTime 128 they are 8192, 16384, 32768 and 65536.
            powers[0] >>= 8;
            powerSlopes[0] >>= 8;
            powerCurves[0] >>= 8;
            powers[2] <<= 8;
            powerSlopes[2] <<= 8;
            powerCurves[2] <<= 8;
            powers[3] <<= 16;
            powerSlopes[3] <<= 16;
            powerCurves[3] <<= 16;


            // Row vector times the basis matrix gives the four blend weights for position (temp3),
            // first derivative (temp4) and second derivative (temp5). Column order matches
            // controlPoints: p0, p1, tangent at p0, tangent at p1.
            for (int i = 0; i < 4; i++) {
                positionWeights[i] = powers[0] * HERMITE_BASIS[0][i]
                        + powers[1] * HERMITE_BASIS[1][i]
                        + powers[2] * HERMITE_BASIS[2][i]
                        + powers[3] * HERMITE_BASIS[3][i];
                velocityWeights[i] = powerSlopes[0] * HERMITE_BASIS[0][i]
                        + powerSlopes[1] * HERMITE_BASIS[1][i]
                        + powerSlopes[2] * HERMITE_BASIS[2][i]
                        + powerSlopes[3] * HERMITE_BASIS[3][i];
                curveWeights[i] = powerCurves[0] * HERMITE_BASIS[0][i]
                        + powerCurves[1] * HERMITE_BASIS[1][i]
                        + powerCurves[2] * HERMITE_BASIS[2][i]
                        + powerCurves[3] * HERMITE_BASIS[3][i];
            }

            // Path points live in a 256-entry ring indexed by segment number; the & 0xFF wraps
            // historyIndex so it may grow without bound.
            short cx0 = historyX[(historyIndex & 0xFF)];
            short cy0 = historyY[(historyIndex & 0xFF)];
            short cx1 = historyX[(historyIndex + 1 & 0xFF)];
            short cy1 = historyY[(historyIndex + 1 & 0xFF)];
            short cxm1 = 0;
            short cym1 = 0;
            // On the first segment there is no earlier sample, so its tangent uses 0 for it.
            if (historyIndex > 0) {
                cxm1 = historyX[(historyIndex - 1 & 0xFF)];
                cym1 = historyY[(historyIndex - 1 & 0xFF)];
            }
            short cx2 = historyX[(historyIndex + 2 & 0xFF)];
            short cy2 = historyY[(historyIndex + 2 & 0xFF)];
            controlPoints[0] = cx0;
            controlPoints[1] = cx1;
            // Tangents are half the difference of the neighbouring samples, as in a Catmull-Rom
            // spline.
            controlPoints[2] = cx1 - cxm1 >> 1;
            controlPoints[3] = cx2 - cx0 >> 1;
            // Midway through a segment the weights are 32768, 32768, 8192 and -8192, so x is the
            // mean of the two samples plus an eighth of the tangent difference.
            int x = (int) (controlPoints[0] * positionWeights[0]
                    + controlPoints[1] * positionWeights[1]
                    + controlPoints[2] * positionWeights[2]
                    + controlPoints[3] * positionWeights[3] >> 16);
            int vx = (int) (controlPoints[0] * velocityWeights[0]
                    + controlPoints[1] * velocityWeights[1]
                    + controlPoints[2] * velocityWeights[2]
                    + controlPoints[3] * velocityWeights[3]);
            controlPoints[0] = cy0;
            controlPoints[1] = cy1;
            controlPoints[2] = cy1 - cym1 >> 1;
            controlPoints[3] = cy2 - cy0 >> 1;
            int y = (int) (controlPoints[0] * positionWeights[0]
                    + controlPoints[1] * positionWeights[1]
                    + controlPoints[2] * positionWeights[2]
                    + controlPoints[3] * positionWeights[3] >> 16);
            int vy = (int) (controlPoints[0] * velocityWeights[0]
                    + controlPoints[1] * velocityWeights[1]
                    + controlPoints[2] * velocityWeights[2]
                    + controlPoints[3] * velocityWeights[3]);
            int curve = (int) (controlPoints[0] * curveWeights[0]
                    + controlPoints[1] * curveWeights[1]
                    + controlPoints[2] * curveWeights[2]
                    + controlPoints[3] * curveWeights[3]);

            player.setPosition(x, y);
            // The derivative is scaled down by 7 bits to the car's velocity units.
            player.velX = vx >> 7;
            player.velY = vy >> 7;
            // A positive second derivative of height means the path bends upward, which is drawn
            // as boost (state 1).
            if (curve < 0) {
                player.state = 2;
            } else {
                player.state = 1;
            }
        }
        // Process the next queued command once its time has come.
        int cmdTime;
        if ((cmdTime = commandBuffer[commandReadPos & 0x7F]) != 0 && elapsedTicks >= cmdTime) {
            commandReadPos++;
            Sprite hit;
            // Each opcode repeats what resolveHit or endFlight did when it was recorded, on the
            // same sprite index; stunts replay with 0 points.
            switch (commandBuffer[commandReadPos++ & 0x7F]) {
                // Opcode 18: a type 17 hit.
                case 18:
                    hit = cachedSprites[commandBuffer[commandReadPos++ & 0x7F]];
                    hit.active = false;
                    beginStunt(0, 0);
                    buttonTimer = 2000;
                    break;
                // Opcode 17: the lower zone of a type 16 sprite, recorded without an index.
                case 17:
                    beginStunt(2, 0);
                    weaveTimer = 3000;
                    player.velY = 1000000;
                    player.velX = 1400000;
                    flashTimer = 2500;
                    break;

                // Opcode 7: the gate was passed.
                case 7:
                    startSmoke();
                    refillTimer = 1600;
                    break;

                // Opcode 10: a type 15 hit, recorded without an index.
                case 10:
                    weaveTimer = 3000;
                    startSmoke();
                    beginStunt(4, 0);
                    break;

                // Opcodes 2, 3, 4, 5, 13, 14, 15 and 16 index cachedObjects; 6, 8, 9, 11, 12 and
                // 18 index cachedSprites.
                case 2:
                    hit = cachedObjects[commandBuffer[commandReadPos++ & 0x7F]];
                    hit.active = false;
                    startSmoke();
                    player.state = 5;
                    break;
                case 3:
                    hit = cachedObjects[commandBuffer[commandReadPos++ & 0x7F]];
                    hit.active = false;
                    startSmoke();
                    player.state = 7;
                    break;
                case 4:
                    hit = cachedObjects[commandBuffer[commandReadPos++ & 0x7F]];
                    hit.velX = 0;
                    hit.active = false;
                    player.setScreenPosition(hit.getScreenX()
                            - hit.width / 6, hit.getScreenY()
                            + 3 * hit.height / 4);
                    player.state = 4;
                    break;
                case 5:
                    hit = cachedObjects[commandBuffer[commandReadPos++ & 0x7F]];
                    // The knocked object's velocities were recorded because they came from random
                    // values.
                    hit.velX = commandBuffer[commandReadPos++ & 0x7F];
                    hit.velY = commandBuffer[commandReadPos++ & 0x7F];
                    hit.accelY = -1200;
                    hit.active = false;
                    // Halve horizontal speed and pin the player at y = 10 with no vertical motion
                    // or vertical acceleration.
                    player.velX /= 2;
                    player.setScreenPosition(player.getScreenX(), 10);
                    player.velY = 0;
                    player.accelY = 0;
                    player.state = 4;
                    break;
                case 11:
                    hit = cachedSprites[commandBuffer[commandReadPos++ & 0x7F]];
                    hit.active = false;
                    startSmoke();
                    player.state = 6;
                    break;
                case 13:
                    hit = cachedObjects[commandBuffer[commandReadPos++ & 0x7F]];
                    hit.active = false;
                    startSmoke();
                    player.state = 6;
                    break;
                case 14:
                    hit = cachedObjects[commandBuffer[commandReadPos++ & 0x7F]];
                    hit.active = false;
                    startSmoke();
                    break;

                case 16:
                    hit = cachedObjects[commandBuffer[commandReadPos++ & 0x7F]];
                    hit.active = false;
                    startSmoke();
                    player.state = 4;
                    player.setScreenPosition(hit.getScreenX() + hit.width / 3, hit.getScreenY() + 2 * hit.height / 3);
                    break;
                case 15:
                    hit = cachedObjects[commandBuffer[commandReadPos++ & 0x7F]];
                    hit.active = false;
                    startSmoke();
                    hit.velX = 0;
                    hit.layer = 4;
                    player.state = 5;
                    break;
                case 6:
                    hit = cachedSprites[commandBuffer[commandReadPos++ & 0x7F]];
                    hit.active = false;
                    startSmoke();
                    hit.velX = -128000;
                    hit.velY = -1536000;
                    player.velX += 200000;
                    beginStunt(3, 0);
                    break;
                case 12:
                    hit = cachedSprites[commandBuffer[commandReadPos++ & 0x7F]];
                    hit.active = false;
                    hit.velX = 1000000;
                    hit.accelY = -685;
                    player.velX += 100000;
                    break;
                // Opcode 8: the block is picked up and carried.
                case 8:
                    hit = cachedSprites[commandBuffer[commandReadPos++ & 0x7F]];
                    hit.active = false;
                    hit.accelY = -1200;
                    floatTimer = 1500;
                    carriedSprite.active = true;
                    startSmoke();
                    beginStunt(1, 0);
                    break;
                case 9:
                    hit = cachedSprites[commandBuffer[commandReadPos++ & 0x7F]];
                    hit.active = false;
                    startSmoke();
                    beginStunt(5, 0);
                    hit.velY = hit.velY * 3 / 2;
                    hit.velX /= 2;
                    player.timer = 0;
                    break;
                case 1:
                    // Seven operands in order: state, position x/y, velocity x/y, acceleration x/y.
                    // They are copied straight onto the player.
                    int state = commandBuffer[commandReadPos++ & 0x7F];
                    int posX = commandBuffer[commandReadPos++ & 0x7F];
                    int posY = commandBuffer[commandReadPos++ & 0x7F];
                    int velX = commandBuffer[commandReadPos++ & 0x7F];
                    int velY = commandBuffer[commandReadPos++ & 0x7F];
                    int accelX = commandBuffer[commandReadPos++ & 0x7F];
                    int accelY = commandBuffer[commandReadPos++ & 0x7F];

                    player.state = state;

                    player.posX = posX;
                    player.posY = posY;

                    player.velX = velX;
                    player.velY = velY;

                    player.accelX = accelX;

                    player.accelY = accelY;
                    player.timer = 0;
                    nextState = 5;
                    // After this command the game moves on to state 5 once the endTimer expires.
                    endTimer = 4000;
                    break;
                case 0:
                default:
                    break;
            }
        }
    }

    /**
     * Runs after the end countdown: frees the level, picks a result bucket and text, updates stars
     * and unlocks, and opens the result box (state 10). Replays go straight to the end screen.
     */
    private void showRoundResult() {
        cachedSprites = null;
        cachedObjects = null;
        // gameState -1 holds until advance takes nextState on the next frame.
        gameState = -1;

        System.gc();
        if (attractMode) {
            showEndScreen();
            return;
        }
        nextState = 10;
        int level = Storage.getValue(13);
        int roundPoints = ROUND_POINTS[level];
        // Integer result bucket: with totalScore = 7000 and roundPoints = 5000, 7000 * 3 / 5000 = 4. It is
        // capped to 3 when picking the image.
        int resultLevel = totalScore * 3 / roundPoints;

        lastMessage = 6;

        String text;
        if (Storage.getValue(13) == 12) {
            int msgResId;
            // In this branch the message depends on whether stunt 5 was ever pulled off, then on
            // the bucket. A score is submitted only when the secret code was not entered.
            if (!achievements[5]) {
                msgResId = 118;
            } else if (resultLevel == 0) {
                msgResId = 114;
            } else if (resultLevel == 1) {
                msgResId = 115;
            } else if (resultLevel == 2) {
                msgResId = 116;
            } else {
                msgResId = 117;
            }
            text = Resources.getText(msgResId);
            if (!this.codeEntered) {
                HighScoreStore.submit(0, new int[]{this.totalScore});
            }
        } else {
            // Without the special target the bucket is capped at 1, so messages 103 and 104 are only
            // reachable once it is found.
            if (resultLevel > 1 && !targetFound) {
                resultLevel = 1;
            }
            int msgResId;
            if (resultLevel == 0) {
                msgResId = 101;
            } else if (resultLevel == 1) {
                msgResId = 102;
            } else if (resultLevel == 2) {
                msgResId = 103;
            } else {
                msgResId = 104;
            }
            String message = Resources.getText(msgResId);


            // The text gains lines: 107 without the target, or 105, plus 106 when the round was
            // the highest unlocked level below 11.
            if (!targetFound) {
                text = new StringBuffer().append(message).append("\\n")
                        .append(Resources.getText(107))
                        .toString();
            } else if (Storage.getValue(13) == lastOpenLevel
                    && lastOpenLevel < 11) {
                String firstLines = new StringBuffer().append(message).append("\\n")
                        .append(Resources.getText(105))
                        .toString();

                text = new StringBuffer().append(firstLines).append("\\n")
                        .append(Resources.getText(106))
                        .toString();
            } else {
                text = new StringBuffer().append(message).append("\\n")
                        .append(Resources.getText(105))
                        .toString();
            }
            if (targetFound) {
                // Finding the target plays the result jingle once.
                musicState = 4;
                if (Storage.getValue(3) == 0) {
                    sound.stop();
                    sound.play(90, 1);
                }
            }
        }
        int imgIdx = resultLevel;
        if (resultLevel > 3) {
            imgIdx = 3;
        }
        resultImage = resultImages[imgIdx];
        int imgW = resultImage.getWidth();
        // The text box sits right of the picture, which paint draws at x 15.
        Util.openBox(30 + imgW,
                30,
                GameMIDlet.screenWidth - 45 - imgW,
                GameMIDlet.screenHeight - 60,
                255,
                0,
                null);
        setArea(30 + imgW,
                30,
                GameMIDlet.screenWidth - 45 - imgW,
                GameMIDlet.screenHeight - 60);
        Util.setText(text);
        firePresses = 0;
        finished2 = false;
        if (Storage.getValue(13) != 12) {
            // The stars are the level's share of LEVEL_STARS for totalScore over the round points,
            // capped at all of them. Finding the special target adds 3 on top.
            int stars = Math.min(totalScore * LEVEL_STARS[Storage.getValue(13)] / roundPoints,
                    LEVEL_STARS[Storage.getValue(13)]);
            // On level 3, with 7 stars and 6000 points, a score of 4500 gives 4500 * 7 / 6000 = 5
            // stars, or 8 with the target.
            int earned = stars;
            if (targetFound) {
                earned = stars + 3;
            }
            int best = Math.max(earned,
                    levelStars[Storage.getValue(13)]);

            // The rank is taken before and after storing the new best; any rise sets finished2,
            // which marks a rank improvement.
            int oldRank = currentRank();
            levelStars[Storage.getValue(13)] = best;
            if (currentRank() > oldRank) {
                finished2 = true;
            }
            // lastOpenLevel advances at most once per result and never past 12.
            if (targetFound && Storage.getValue(13) == lastOpenLevel
                    && lastOpenLevel < 12) {
                lastOpenLevel++;
                if (Storage.getValue(13) == 1) {
                    finished2 = true;
                }
            }

            // Progress is saved after every result outside the party level.
            saveData();
        }
    }

    /**
     * Shows the score screen: the party one on level 12, the single-round one elsewhere.
     */
    private void showEndScreen() {
        // the round is over: setting 6 back to 1
        Storage.setValue(6, 1);
        gameState = -1;

        int idx = Storage.getValue(13);
        if (idx == 12) {
            showResultScreen(2);
            return;
        }
        showResultScreen(1);
    }

    private int countStars() {
        int total = 0;

        for (int i = 0; i < 12; i++) {
            total += levelStars[i];
        }
        return total;
    }

    private int currentRank() {
        // 100 stars in all, 17 to a rank: 0 to 5.
        return countStars() / 17;
    }

    /**
     * Number of operand words after the opcode. This must match what replayStep reads for that
     * opcode.
     */
    private static int commandLength(int cmd) {
        switch (cmd) {
            case 7:
            case 10:
            case 17:
                return 0;
            case 5:
                return 3;
            case 1:
                return 7;
            case 0:
            case 2:
            case 3:
            case 4:
            case 6:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 18:
            default:
                return 1;
        }
    }

    /**
     * Before each new entry, drops the oldest entries until the write position is at most 118
     * words ahead; an entry uses at most 10 words with its terminator, so the oldest one kept is
     * never overwritten. With commandReadPos 130 and commandSkipPos 0, one entry is dropped.
     */
    private void skipExpiredCommands() {
        // Keep the skip position within the ring buffer behind the read position
        while (commandSkipPos + 128 - 10 < commandReadPos) {
            int cmd = commandBuffer[commandSkipPos & 0x7F];
            int advance = 1;
            // A 0 word is a terminator and is skipped alone; any other entry skips its time,
            // opcode and operands.
            if (cmd != 0) {
                advance += 1 + commandLength(commandBuffer[commandSkipPos + 1 & 0x7F]);
            }
            commandSkipPos += advance;
        }
    }

    /**
     * Before a hit that ends the flight, runs the car's physics ahead to the next two sample times
     * and writes those points, so the replay spline passes through the impact; the car's motion is
     * then restored.
     */
    private void recordSample() {
        // Only in state 3, which is the spline-playback state in replayStep.
        if (gameState == E_PLAY) {
            // Save player state
            int savedVX = player.posX;
            int savedVY = player.posY;
            int savedAX = player.velX;
            int savedAY = player.velY;
            int savedAngle = player.accelX;
            int savedAngAccel = player.accelY;

            // Advance the player to sample the next two path points
            player.update(256 - segmentTime, 0);
            historyX[historyIndex & 0xFF] = (short) player.getX();
            historyY[historyIndex & 0xFF] = (short) player.getY();
            player.update(256, 0);
            historyX[(historyIndex + 1) & 0xFF] = (short) player.getX();
            historyY[(historyIndex + 1) & 0xFF] = (short) player.getY();

            // Restore player state
            player.posX = savedVX;
            player.posY = savedVY;
            player.velX = savedAX;
            player.velY = savedAY;
            player.accelX = savedAngle;
            player.accelY = savedAngAccel;
        }
    }

    private void launchIfAiming() {
        // Fire launches only in the aiming state.
        if (gameState == 1) {
            initTrajectory();
        }
    }

	/**
	 * Tests the car against one sprite by type, applies the hit, adds hit points times the combo,
	 * and appends an event whose row is the sprite's index in its array, for replays.
	 */
	private void resolveHit(Sprite sprite, int row) {
		int overlap = (stepTime - 20) / 20;
		overlap = Math.max(0, overlap);
		overlap = Math.min(overlap, player.width / 2);
		int px = player.getScreenX() - (player.width + overlap) / 2;
		int py = player.getScreenY() - (player.height + overlap) / 2;
		int pw = player.width + overlap;
		int ph = player.height + overlap;
		int sx = sprite.getScreenX() - sprite.width / 2;
		int sy = sprite.getScreenY() - sprite.height / 2;
		int sw = sprite.width;
		int sh = sprite.height;
		int type = sprite.type;
		// Outside play only types 27 and 24 are still tested; every other type falls to the
		// default.
		if (gameState != E_PLAY && (type != 27) && (type != 24)) {
			type = 0;
		}
		// A pickup's hit zone is grown by overlap, derived from stepTime: 120 gives (120 - 20) /
		// 20 = 5 extra pixels, never below 0 and never more than half the player width. The grown
		// box stays centred on the player.
		switch (type) {
		case 3:
			if (overlaps(px, py, pw, ph, sx, sy, sw, sh)) {
				updateMultiplier();
				// The crate is knocked forward at three quarters of the car's speed and falls,
				// while the car gains 100000.
				sprite.velX = player.velX * 3 / 4;
				sprite.accelY = -685;
				sprite.active = false;
				player.velX += 1000 * 100;
				skipExpiredCommands();
				commandBuffer[commandReadPos++ & 127] = elapsedTicks;
				commandBuffer[commandReadPos++ & 127] = 12;
				commandBuffer[commandReadPos++ & 127] = row;
				commandBuffer[commandReadPos & 127] = 0;

				hitScore += (100 * comboCount);
				popupPoints = 100;
				popupTimer = 1000;
				if (Storage.getValue(3) == 0) {
					sound.play(-1, 1);
				}
			}

			break;
		case 11:
			// The hit box is the middle three quarters of the sprite.
			if (overlaps(px, py, pw, ph, sx + sw / 8, sy + sh / 8, sw * 3
					/ 4, sh * 3 / 4)) {
				updateMultiplier();
				sprite.active = false;
				// beginStunt takes the same base value that is multiplied into hitScore, so 800
				// with a combo of 2 adds 1600.
				beginStunt(3, 800);
				hitScore += (800 * comboCount);
				sprite.velX = 2 * -64000;
				sprite.velY = -1536000;
				startSmoke();
				player.velX += 1000 * 200;
				sprite.timer = 0;
				skipExpiredCommands();
				commandBuffer[commandReadPos++ & 127] = elapsedTicks;
				commandBuffer[commandReadPos++ & 127] = 6;
				commandBuffer[commandReadPos++ & 127] = row;
				commandBuffer[commandReadPos & 127] = 0;
				// On level 4 the target counts only when hit inside a combo.
				if ((Storage.getValue(13) == 4) && (comboCount > 1)) {
					targetFound = true;
				}
				if (Storage.getValue(3) == 0) {
					sound.play(-1, 1);
				}
			}

			break;
		case 12:

			overlap = sw * 2 / 3;
			// The zone spans from sy - 2 * sh to sy + sh, three heights, and starts two thirds of
			// a width before sx; entering it opens the gate at the barrel.
			if (overlaps(px, py, pw, ph, sx - overlap, sy - sh * 2, sw, sh * 3)) {
				gateX = sprite.getScreenX();
				gateY = sprite.getScreenY();
				gateArmed = true;
				gateTimer = 0;
				gatePassed = false;
				sprite.active = false;
			}

			break;
		case 13:
			// The box uses the block image width, centred on the sprite.
			overlap = blockImage.getWidth();
			if (overlaps(px, py, pw, ph, sprite.getScreenX() - overlap / 2, sy, overlap,
					sh)) {
				updateMultiplier();
				sprite.active = false;
				sprite.accelY = -1200;
				// The car floats for 1500 ms with the block.
				floatTimer = 50 * 30;
				carriedSprite.active = true;
				beginStunt(1, 600);
				hitScore += (600 * comboCount);
				// The inner += changes velY before Math.min runs, so the result is capped at
				// 150000 however large the boost would make it.
				player.velY = Math.min(15 * 10000, player.velY += 30 * 10000);
				player.velX += 1000 * 200;
				player.accelY += 1000 * 20;
				skipExpiredCommands();
				commandBuffer[commandReadPos++ & 127] = elapsedTicks;
				commandBuffer[commandReadPos++ & 127] = 8;
				commandBuffer[commandReadPos++ & 127] = row;
				commandBuffer[commandReadPos & 127] = 0;
				if (Storage.getValue(13) == 2) {
					targetFound = true;
				}
				if (Storage.getValue(3) == 0) {
					sound.play(-1, 1);
				}
			}

			break;
		case 14:
			// The zone is three quarters of the width and spans from two thirds of a height before
			// sy to a twelfth past it.
			if (overlaps(px, py, pw, ph, sx + sw / 8, sy - 2 * sh / 3,
					sw * 3 / 4, 3 * sh / 4)) {
				updateMultiplier();
				sprite.active = false;
				beginStunt(5, 1000);
				hitScore += (1000 * comboCount);
				sprite.velY = sprite.velY * 3 / 2;
				player.timer = 0;
				sprite.velX = sprite.velX / 2;
				startSmoke();
				player.velY += 1000 * 200;
				skipExpiredCommands();
				commandBuffer[commandReadPos++ & 127] = elapsedTicks;
				commandBuffer[commandReadPos++ & 127] = 9;
				commandBuffer[commandReadPos++ & 127] = row;
				commandBuffer[commandReadPos & 127] = 0;
				if (Storage.getValue(13) == 9) {
					targetFound = true;
				}
				if (Storage.getValue(3) == 0) {
					sound.play(-1, 1);
				}
			}

			break;
		case 15:
			if (overlaps(px, py, pw, ph, sx, sy, sw, sh)) {
				updateMultiplier();
				sprite.active = false;
				hitScore += (900 * comboCount);
				weaveTimer = 50 * 60;
				beginStunt(4, 900);
				startSmoke();
				// Velocities are set outright and the car is moved to the sprite.
				player.velY = 50 * 40000;
				player.velX = 50 * 30000;
				player.posY = sprite.posY + sh * 150;
				player.posX = sprite.posX;
				skipExpiredCommands();
				commandBuffer[commandReadPos++ & 127] = elapsedTicks;
				commandBuffer[commandReadPos++ & 127] = 10;
				if (Storage.getValue(13) == 6) {
					targetFound = true;
				}
				if (Storage.getValue(3) == 0) {
					sound.play(-1, 1);
				}
			}

			break;
		case 16: {
			int cy = sprite.getScreenY();
			// Top zone: the first half of the width, from the centre height over one full height.
			if (overlaps(px, py, pw, ph, sx, cy, sw / 2, sh) && sprite.active) {
				updateMultiplier();
				recordSample();
				sprite.active = false;
				sprite.timer = 0;
				player.setScreenPosition(sx + sw / 4, py);
				// A 350 bonus and the crashed pose 6.
				endFlight(350, 6, true);
				skipExpiredCommands();
				commandBuffer[commandReadPos++ & 127] = elapsedTicks;
				commandBuffer[commandReadPos++ & 127] = 11;
				commandBuffer[commandReadPos++ & 127] = row;
				commandBuffer[commandReadPos & 127] = 0;
				if (Storage.getValue(3) == 0) {
					sound.play(-1, 1);
				}
			} else {
				// The lower zone is live only while sprite.timer % 2000 lies strictly between 400
				// and 1600, and only once flashTimer has run down below 1. Setting flashTimer to
				// 2500 blocks a repeat until then.
				if (overlaps(px, py, pw, ph, sx + (sw >> 2), cy + sh, sw >> 1, 35)
						&& (flashTimer < 1) && (sprite.timer % 2000) > 400
						&& (sprite.timer % 2000) < 1600) {
					updateMultiplier();
					flashTimer = 50 * 50;
					hitScore += (700 * comboCount);
					weaveTimer = 20 * 150;
					beginStunt(2, 700);
					player.velY = 20000 * 50;
					player.velX = 50 * 28000;
					// On round 3, before the special target is found, this hit also opens a message
					// dialog.
					if ((lastOpenLevel == 3) && !targetFound) {
						lastMessage = 4;
						showMessage(Resources.getText(125));
					}
					skipExpiredCommands();
					commandBuffer[commandReadPos++ & 127] = elapsedTicks;
					commandBuffer[commandReadPos++ & 127] = 17;

					if (Storage.getValue(13) == 3) {
						targetFound = true;
					}
					if (Storage.getValue(3) == 0) {
						sound.play(-1, 1);
					}
				}
			}

			break;
		}
		case 17:
			// Only hit in plain flight (state 2), not while boosting.
			if (player.state == 2) {
				if (sprite.active
						&& overlaps(px, py, pw, ph, sx + sw / 8, sy + sh / 3,
								3 * sw / 4, sh)) {
					updateMultiplier();
					sprite.active = false;
					hitScore += (500 * comboCount);
					buttonTimer = 50 * 40;
					beginStunt(0, 500);
					// velX is raised to at least 350000 before doubling, so it ends at 700000 or
					// more. velY is flipped and halved, then held at no less than 500000.
					player.velX = Math.max(player.velX, 350000);
					// For example velX 200000 is raised to 350000 and doubled to 700000.
					player.velX = player.velX * 2;
					player.velY = player.velY / -2;
					player.velY = Math.max(player.velY, 10 * 50000);
					// The car's height is raised by a third.
					player.posY = player.posY * 4 / 3;
					skipExpiredCommands();
					commandBuffer[commandReadPos++ & 127] = elapsedTicks;
					commandBuffer[commandReadPos++ & 127] = 18;
					commandBuffer[commandReadPos++ & 127] = row;
					commandBuffer[commandReadPos & 127] = 0;
					if (Storage.getValue(13) == 1) {
						targetFound = true;
					}
					if (Storage.getValue(3) == 0) {
						sound.play(-1, 1);
					}
				}
			}

			break;
		case 18: {
			int cy = sprite.getScreenY();
			overlap = 5 * sh / 6;
			// Only the front half of the car counts for the top zone.
			if (overlaps(px + pw / 2, py, pw / 2, ph, sx, cy, sw,
					overlap) && sprite.active) {
				updateMultiplier();

				recordSample();
				sprite.active = false;
				sprite.timer = 0;
				player.setScreenPosition(sx - sw / 4, py);
				// A 250 bonus and the crashed pose 6.
				endFlight(250, 6, true);
				skipExpiredCommands();
				commandBuffer[commandReadPos++ & 127] = elapsedTicks;
				commandBuffer[commandReadPos++ & 127] = 13;
				commandBuffer[commandReadPos++ & 127] = row;
				commandBuffer[commandReadPos & 127] = 0;
				if (Storage.getValue(3) == 0) {
					sound.play(-1, 1);
				}
			} else {
				// The lower zone throws the car on at fixed speeds for 500 points.
				if (overlaps(px, py, pw, ph, sx - sw / 4, cy + overlap, sw / 3,
						sh / 3 + 2)) {
					updateMultiplier();
					sprite.active = false;
					player.timer = 0;
					sprite.timer = 0;
					startSmoke();
					player.velY = 40000 * 10;
					player.velX = 40000 * 55;
					player.setScreenPosition(sx - sw / 8, cy + sh);
					hitScore += (50 * 10 * comboCount);
					popupPoints = 50 * 10;
					popupTimer = 1000;
					skipExpiredCommands();
					commandBuffer[commandReadPos++ & 127] = elapsedTicks;
					commandBuffer[commandReadPos++ & 127] = 14;
					commandBuffer[commandReadPos++ & 127] = row;
					commandBuffer[commandReadPos & 127] = 0;

					if (Storage.getValue(3) == 0) {
						sound.play(-1, 1);
					}
				}
			}

			break;
		}
		case 23:
			if (overlaps(px, py, pw, ph, sx + sw / 4, sy, sw * 2 / 3, sh * 4
					/ 3)) {
				updateMultiplier();

				recordSample();
				sprite.timer = 0;
				// The car is set into the object and lands with a 600 bonus.
				player.setScreenPosition(sx + sprite.width / 3, sy + 2 * sprite.height / 3);
				endFlight(600, 4, true);
				player.velX = 50 * 30000;
				skipExpiredCommands();
				commandBuffer[commandReadPos++ & 127] = elapsedTicks;
				commandBuffer[commandReadPos++ & 127] = 16;
				commandBuffer[commandReadPos++ & 127] = row;
				commandBuffer[commandReadPos & 127] = 0;
				if (Storage.getValue(3) == 0) {
					sound.play(-1, 1);
				}
				sprite.active = false;

				if (Storage.getValue(13) == 7) {
					targetFound = true;
				}
			}

			break;
		case 24: {
			int cy = sprite.getScreenY();
			if (overlaps(px + pw / 2, py, pw / 2, ph, sx, cy, sw,
					sh) && sprite.active) {
				updateMultiplier();
				recordSample();
				sprite.active = false;
				sprite.velX = 0;
				sprite.layer = 4;

				player.setScreenPosition(sx + sw / 2, cy + sh);
				// An 800 bonus and pose 5; the sprite stops and moves to layer 4.
				endFlight(800, 5, true);
				skipExpiredCommands();
				commandBuffer[commandReadPos++ & 127] = elapsedTicks;
				commandBuffer[commandReadPos++ & 127] = 15;
				commandBuffer[commandReadPos++ & 127] = row;
				commandBuffer[commandReadPos & 127] = 0;
				if (Storage.getValue(13) == 10) {
					targetFound = true;
				}
				if (Storage.getValue(3) == 0) {
					sound.play(-1, 1);
				}
			}

			break;
		}
		case 25: {
			int cy = sprite.getScreenY();
			if (overlaps(px + pw / 2, py, pw / 2, ph, sx + sw / 6, cy,
					2 * sw / 3, 5 * sh / 6)
					&& sprite.active) {
				updateMultiplier();

				recordSample();

				player.setScreenPosition(sx, cy + sh / 2);
				sprite.active = false;
				// A 700 bonus and pose 5.
				endFlight(700, 5, true);
				skipExpiredCommands();
				commandBuffer[commandReadPos++ & 127] = elapsedTicks;
				commandBuffer[commandReadPos++ & 127] = 2;
				commandBuffer[commandReadPos++ & 127] = row;
				commandBuffer[commandReadPos & 127] = 0;
				if (Storage.getValue(13) == 8) {
					targetFound = true;
				}
				if (Storage.getValue(3) == 0) {
					sound.play(-1, 1);
				}
			}

			break;
		}
		case 26: {
			int cy = sprite.getScreenY();
			if (overlaps(px, py, pw, ph, sx, cy, 3 * sw / 4, sh)
					&& sprite.active) {
				updateMultiplier();
				recordSample();
				sprite.active = false;

				player.setScreenPosition(sx + 1, cy + 3 * sh / 4);

				// A 900 bonus and pose 7.
				endFlight(900, 7, true);
				skipExpiredCommands();
				commandBuffer[commandReadPos++ & 127] = elapsedTicks;
				commandBuffer[commandReadPos++ & 127] = 3;
				commandBuffer[commandReadPos++ & 127] = row;
				commandBuffer[commandReadPos & 127] = 0;
				if (Storage.getValue(13) == 11) {
					targetFound = true;
				}
				if (Storage.getValue(3) == 0) {
					sound.play(-1, 1);
				}
			}

			break;
		}
		case 27:
			if (overlaps(px, py, pw, ph, sx, sy, sw, sh) && sprite.active) {
				updateMultiplier();
				recordSample();
				sprite.accelY = -1200;
				// The knocked sprite's vertical speed is the smaller of a randomised value based
				// on its y and the player's forward or upward speed. It then loses a fifth of the
				// player's velY.
				sprite.velY = Math.min((4 + nextRandom(4) + sy) * 1024 * 50,
						Math.max(player.velX, -player.velY));
				sprite.velY -= player.velY / 5;
				sprite.active = false;
				player.velX /= 2;
				player.velY = Math.min(player.velY, 0);
				sprite.velX = (5 + nextRandom(10)) * player.velX / 8;
				// Pose 2 and no stop: the car keeps flying while state 5 counts down.
				endFlight(100, 2, false);
				skipExpiredCommands();
				commandBuffer[commandReadPos++ & 127] = elapsedTicks;
				commandBuffer[commandReadPos++ & 127] = 5;
				commandBuffer[commandReadPos++ & 127] = row;
				// The random velocities are recorded so the replay knocks the object the same way.
				commandBuffer[commandReadPos++ & 127] = sprite.velX;
				commandBuffer[commandReadPos++ & 127] = sprite.velY;
				commandBuffer[commandReadPos & 127] = 0;
				if (Storage.getValue(3) == 0) {
					sound.play(-1, 1);
				}
			}
			break;
		case 28: {
			int cy = sprite.getScreenY();
			// A 500 bonus and the landed pose 4.
			if (overlaps(px, py, pw, ph, sx, cy, 4 * sw / 5, sh)
					&& sprite.active) {
				updateMultiplier();
				recordSample();
				player.setScreenPosition(sx + sw / 3, cy + 3 * sh / 4);
				sprite.velX = 0;
				sprite.active = false;
				endFlight(500, 4, true);
				sprite.timer = 0;
				if (Storage.getValue(13) == 5) {
					targetFound = true;
				}
				if (Storage.getValue(3) == 0) {
					sound.play(-1, 1);
				}

				skipExpiredCommands();
				commandBuffer[commandReadPos++ & 127] = elapsedTicks;
				commandBuffer[commandReadPos++ & 127] = 4;
				commandBuffer[commandReadPos++ & 127] = row;
				commandBuffer[commandReadPos & 127] = 0;
			}
			break;
		}
		default:
			break;
		}

	}

	// Rectangle overlap test: (x1, y1, w1, h1) against (x2, y2, w2, h2).
	private static boolean overlaps(int x1, int y1, int w1, int h1, int x2,
			int y2, int w2, int h2) {
		// Strict comparisons: boxes that only share an edge do not overlap, so with x1 = 0, w1 =
		// 10 and x2 = 10 the test x1 > x2 - w1 fails.
		return (x1 > (x2 - w1) && x1 < (x2 + w2) && y1 > (y2 - h1) && y1 < (y2 + h2));
	}

	private void updateMultiplier() {
		// Combos build only past round 3, or on round 3 once targetFound is set; elsewhere every
		// hit resets the count to 1.
		boolean combosOpen = lastOpenLevel > 3 || (lastOpenLevel == 3 && targetFound);

		if (combosOpen) {
			// With the cap, the cell drawHud picks with comboCount - 1 stays between 0 and 7.
			comboCount = Math.min(8, comboCount + 1);
		} else {
			comboCount = 1;
		}

		if (comboCount > 1) {
			// flashCount is set only while a combo is running, at twice stepTime.
			flashCount = 2 * stepTime;
		}

		// Each hit opens a 1000 ms window for the next one.
		comboTimer = 20 * 50;
	}

	/**
	 * Applies the option settings whenever they may have changed: sound on or off, the menu tune,
	 * full screen, and the setting 2 mirror.
	 */
	protected final void handleInput() {
		sound.setEnabled(Storage.getValue(3) == 0);
		// Option 3 equal to 0 means sound is on. musicState 1 marks the menu music as playing;
		// the music is restarted only when musicState holds some value other than -1, 0 or 1.
		if (Storage.getValue(3) == 0) {
			if (musicState != 0 && musicState != 1
					&& musicState != (-1)) {
				sound.stop();
				sound.play(95, -1);
				musicState = 1;
			}
		}
		if (Storage.getValue(3) != 0) {
			sound.stop();
			musicState = 3;
		}
		boolean oldFullScreen = GameMIDlet.fullScreen;
		// Option 12 equal to 0 selects full screen. The canvas and recordsPageHeight are updated only when
		// the flag actually changes.
		if (Storage.getValue(12) == 0) {
			GameMIDlet.fullScreen = true;
		} else {
			GameMIDlet.fullScreen = false;
		}
		if (oldFullScreen != GameMIDlet.fullScreen) {
			if (oldFullScreen) {
				CommandBar.setFullScreen(false);
			} else {
				CommandBar.setFullScreen(true);
			}
			recordsPageHeight = GameMIDlet.screenHeight - 66;
			// While a text box is open its rectangle is swapped with the one saved by setArea;
			// toggling twice puts both back.
			if (Util.shown) {
				int tmp = Util.x;
				Util.x = areaX;
				areaX = tmp;

				tmp = Util.y;
				Util.y = areaY;
				areaY = tmp;

				tmp = Util.width;
				Util.width = areaWidth;
				areaWidth = tmp;

				tmp = Util.height;
				Util.height = areaHeight;
				areaHeight = tmp;
			}
		}
		// A change of setting 2 marks dirty.
		int newState = Storage.getValue(2);
		if (keyState != newState) {
			dirty = true;
			keyState = newState;
		}

	}

	/**
	 * Builds the level list popup for the screen chosen by Dialog.setMode, with entry 0 for the
	 * records page and one entry per level, counting 14 loading steps.
	 */
	private void openLevelList() {
		try {
			Resources.collect();
			int savedState = gameState;
			// gameState is 0 while building so the loading bar shows, then it is restored.
			gameState = 0;
			startLoading(0);
			// Two steps before the loop and one per level make 14.
			loadTotal = 14;
			Dialog.prepare(0, 13, null);
			Util.openPopup(13, null, Resources.getText(30), 0, 0,
					0, -1, -1, null);

			lockedItems = new boolean[13];
			advanceLoading();
			if (barrierImage == null) {
				barrierImage = Resources.getImage(-2147483588);
			}
			Image image = barrierImage;

			Util.setItem(0, null, Resources.getText(65), 0);
			advanceLoading();

			lockedItems[0] = false;
			for (int i = 0; i < 12; i++) {
				try {
					int rating = 0;
					lockedItems[i + 1] = false;
					// A round beyond lastOpenLevel is locked and shown grey (rating 2).
					if (i > lastOpenLevel) {
						rating = 2;
						lockedItems[i + 1] = true;
					}
					// A level gets the image only when it has all its stars, plus the 3 for its
					// special target.
					if (levelStars[i] == LEVEL_STARS[i] + 3) {
						Util.setItem(i + 1, image, Resources.getText(levelNameIds[i]), rating);
					} else {
						Util.setItem(i + 1, null, Resources.getText(levelNameIds[i]), rating);
					}
					advanceLoading();
				} catch (Exception exception) {
					// A failed entry is tried again.
					i--;
				}
			}

			nextState = 8;

			Resources.collect();
			gameState = savedState;

			Storage.setValue(6, 1);
			Storage.selectedIndex = 0;
			CommandBar.addCommand(selectCommand, null);
			CommandBar.addCommand(backCommand, null);
			Util.select(0);

		} catch (Exception exception1) {
			// A failure anywhere else rebuilds the whole list from the start.
			openLevelList();
			return;
		}
	}

	/**
	 * Opens a score text screen: 1 the round's points against the level's full points, 2 a party
	 * turn's points, 3 the party ranking, or the next-player menu when only one player plays. All
	 * end in the dialog state with continue and menu commands.
	 */
	private void showResultScreen(int i) {
		CommandBar.removeCommand(menuCommand);
		CommandBar.removeCommand(backCommand);

		String s = null;

		if (i == 1) {
			resultMode = 1;
			Storage.setScreen(19);
			Dialog.prepare(1, 0, null);
			Util.initText(null, Resources.getText(42), 0, 0, 0, -1, -1, null);

			totalScore = distanceScore + hitScore + bonus;
			// Option 13 indexes ROUND_POINTS, which has 13 entries, so it must lie between 0 and
			// 12.
			int modId = ROUND_POINTS[Storage.getValue(13)];
			s = Resources.format(86, new String[] { String.valueOf(distanceScore),
					String.valueOf(hitScore), String.valueOf(bonus),
					String.valueOf(totalScore) })
					+ "\\n\\n"
					+ Resources.format(87, new String[] { String.valueOf(modId) });

			Util.setText(s);
		} else if (i == 2) {
			resultMode = 2;
			Storage.setScreen(25);
			Dialog.prepare(1, 0, null);
			Util.initText(null, Resources.getText(42), 0, 0, 0, -1, -1, null);
			totalScore = distanceScore + hitScore + bonus;

			// Scores are kept only for valid player slots.
			if (currentPlayer < MAX_PLAYERS) {
				playerScores[currentPlayer] = totalScore;
				if (totalScore > bestScore) {
					bestScore = totalScore;
					bestIndex = currentPlayer;
				}
			}

			s = Resources.format(86, new String[] { String.valueOf(distanceScore),
					String.valueOf(hitScore), String.valueOf(bonus),
					String.valueOf(totalScore) });

			Util.setText(s);
		} else if (i == 3) {
			// With one player there is no ranking.
			if (Storage.getValue(14) == 1) {
				openMenu(2);
				return;
			}
			Storage.setScreen(26);
			Dialog.prepare(1, 0, null);
			Util.initText(null, Resources.getText(45), 0, 0, 0, -1, -1, null);
			int[] ranking = { 0, 1, 2, 3 };
			// Order the player indices by score, highest first.
			for (int pos = 1; pos < Storage.getValue(14); pos++) {
				for (int other = 0; other < pos; other++) {
					// Strict > keeps tied players in turn order.
					if (playerScores[ranking[pos]] > playerScores[ranking[other]]) {
						ranking[pos] = ranking[pos] ^ ranking[other];
						ranking[other] = ranking[other] ^ ranking[pos];
						ranking[pos] = ranking[pos] ^ ranking[other];
					}
				}

			}

			s = Resources.getText(119).toUpperCase()
					+ "\\n";
			for (int rank = 0; rank < Storage.getValue(14); rank++) {

				if (rank != 0) {
					s += "\\n";
				}
				int slot = ranking[rank];
				int slotScore = playerScores[slot];
				s = s
						+ Resources.format(109,
								new String[] { String.valueOf(slot + 1),
										String.valueOf(slotScore) });
			}

			s += "\\n\\n"
					+ Resources.format(110,
							new String[] { String.valueOf(bestIndex + 1),
									String.valueOf(bestScore) });

			Util.setText(s);
		}
		nextState = 8;

		CommandBar.addCommand(continueCommand, null);
		CommandBar.addCommand(menuCommand, null);
		// The menu tune comes back unless it is already playing.
		if (Storage.getValue(3) == 0 && musicState != 1) {
			sound.stop();
			sound.play(95, -1);
			musicState = 1;
		}
	}

    private void drawHorizon(Graphics graphics, int terrain) {
        int row;
        // The gradient starts above the stacked heights of the ground band, the second ground image
        // and one terrain-specific ridge or grass image, so it sits directly on top of those
        // layers.
        int offset = (row = this.groundBand.getHeight()) + this.groundImage2.getHeight();
        if (terrain == 0) {
            offset += this.ridgeImageZero.getHeight();
        } else if (terrain == 1) {
            offset += this.grassTile.getHeight();
        } else {
            offset += this.ridgeImageTwo.getHeight();
        }

        offset -= this.cameraY;

        // two gradient bands drawn bottom up, 4 pixels a strip
        for (row = 0; row < 100; ++row) {
            // Each strip sits 4 pixels higher, so each band covers 400 pixels.
            offset += 4;
            // Only strips on screen are drawn.
            if (offset > 0 && offset < GameMIDlet.screenHeight + 4) {
                // Row runs 0..99, so the colour moves from the start colour toward the middle
                // colour without ever fully reaching it; at row 50 with skyBottomRed 0 and skyTopRed 200
                // the red is 0 + 50 * 200 / 100 = 100.
                graphics.setColor(this.skyBottomRed + row * (this.skyTopRed - this.skyBottomRed) / 100,
                        this.skyBottomGreen + row * (this.skyTopGreen - this.skyBottomGreen) / 100,
                        this.skyBottomBlue + row * (this.skyTopBlue - this.skyBottomBlue) / 100);
                graphics.fillRect(0, GameMIDlet.screenHeight - offset, GameMIDlet.screenWidth, 4);
            }
        }

        for (row = 0; row < 100; ++row) {
            offset += 4;
            if (offset > 0 && offset < GameMIDlet.screenHeight + 4) {
                // The second band fades from the top colour toward horizonGray.
                graphics.setColor(this.skyTopRed + row * (this.horizonGray - this.skyTopRed) / 100,
                        this.skyTopGreen + row * (this.horizonGray - this.skyTopGreen) / 100,
                        this.skyTopBlue + row * (this.horizonGray - this.skyTopBlue) / 100);
                graphics.fillRect(0, GameMIDlet.screenHeight - offset, GameMIDlet.screenWidth, 4);
            }
        }

        // Anything left above is filled flat gray.
        if (offset > 0 && offset < GameMIDlet.screenHeight) {
            graphics.setColor(this.horizonGray, this.horizonGray, this.horizonGray);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight - offset);
        }

    }

    /**
     * Draws the car by state and slope, its overlays, the particles, smoke and debris; some states
     * also move the car or change timers from here.
     */
    private void drawPlayerScene(Graphics graphics) {
        int carX = this.player.getScreenX();
        // World y grows upward, so it is flipped for the screen.
        int carY = GameMIDlet.screenHeight - this.player.getScreenY();
        int frame = 0;
        // velX is clamped to at least 1 on the sprite itself, so this draw call changes player
        // state; it also keeps the slope division below from ever dividing by zero.
        this.player.velX = Math.max(1, this.player.velX);
        int slope;
        // Slope is velY per velX scaled by 100, for example velY 50 with velX 99 gives 100
        // * 50 / 100 = 50, which selects frame 2; steeper climbs pick lower frame indices and
        // steeper descents higher ones, from 0 to 6.
        if ((slope = 100 * this.player.velY / (this.player.velX + 1)) > 200) {
            frame = 0;
        } else if (slope > 60) {
            frame = 1;
        } else if (slope > 30) {
            frame = 2;
        } else if (slope > -10) {
            frame = 3;
        } else if (slope > -60) {
            frame = 4;
        } else if (slope > -200) {
            frame = 5;
        } else {
            frame = 6;
        }

        Image image = null;
        // Flying uses the wheel frame; while boosting it switches to the car frame every 200 ms of
        // the player timer.
        if (this.player.state == 1 || this.player.state == 2) {
            image = this.wheelFrames[frame];
            if (this.player.state == 1 && (this.player.timer / 200 & 1) == 0 && this.carFrames[0] != null) {
                image = this.carFrames[frame];
            }
        }

        if (this.player.state == 3) {
            image = this.cannonCarImage;
        } else if (this.player.state == 4) {
            image = this.landedCarImage;
        } else if (this.player.state == 7) {
            if (this.player.timer > 7999) {
                // The drift grows with the timer and, once stepTime is above 20, with an extra
                // 100 per unit of stepTime.
                this.player.posX -= this.player.timer - 8000 + Math.max(0, (this.stepTime - 20) * 100);
                image = this.explosionImage;
            } else if (this.player.timer > 2000) {
                // Past 2000 timer units this draw call sets gameState to play, gives the car an
                // upward speed of 500000 and jumps the timer to 8000.
                this.gameState = E_PLAY;
                this.player.velY = 500000;
                this.player.timer = 8000;
                this.startSmoke();
                this.endTimer = 1000;
                this.nitroTicks = 400;
            } else if (this.player.timer % 500 > 250) {
                // Frame 4 is used so the overlays below take that frame's offsets.
                frame = 4;
                image = this.carFrames[4];
            } else {
                frame = 4;
                image = this.wheelFrames[4];
            }
        } else if (this.player.state == 5) {
            image = this.explosionImage;
        } else if (this.player.state == 6) {
            image = this.explosionImage;
            // In state 6 the sprite falls while it is above height 15 and past 1000 timer units;
            // once it is below height 16 early, it is pinned at 15 and the timer is moved to
            // 4500 so this reset only runs once.
            if (this.player.getY() > 15 && this.player.timer > 1000) {
                this.player.posY -= this.player.timer / 2 + Math.max(0, (this.stepTime - 20) * 100);
            } else if (this.player.getY() < 16 && this.player.timer < 4000) {
                this.startSmoke();
                this.player.setPosition(this.player.getX(), 15);
                this.player.timer = 4500;
                this.endTimer = 4000;
                this.nitroTicks = 400;
            }
        }

        if (image != null) {
            if (image != this.iconPause) {
                graphics.drawImage(image, carX - this.cameraX, carY + this.cameraY, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                // cut the current frame out of the 25x25 frame sheet
                graphics.setClip(carX - this.cameraX - 12, carY - 12 + this.cameraY, 25, 25);
                graphics.drawImage(image, carX - 12 - this.cameraX - 25 * (frame / 7), carY - 12 + this.cameraY - 25 * (frame % 7), 0);
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                frame %= 7;
            }

            // buttonTimer above 500 draws the button fixed at the frame offset; between 1 and 500 it
            // slides in from 50 pixels left and 25 pixels down, for example buttonTimer 250 gives -25
            // in x and +13 in y.
            if (this.buttonTimer > 500) {
                graphics.drawImage(this.buttonImage, carX - this.cameraX + frameOffsetX[frame], carY + this.cameraY + frameOffsetY[frame], Graphics.HCENTER | Graphics.VCENTER);
            } else if (this.buttonTimer > 0) {
                graphics.drawImage(this.buttonImage, carX - this.cameraX + frameOffsetX[frame] - 50 + this.buttonTimer / 10, carY + this.cameraY + frameOffsetY[frame] + 25 - this.buttonTimer / 20, Graphics.HCENTER | Graphics.VCENTER);
            } else if (this.flashTimer > 500) {
                graphics.drawImage(this.bigCloudImage, carX - this.cameraX + frameOffsetX[frame], carY + this.cameraY + frameOffsetY[frame], Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawImage(this.cloudImage, carX - this.cameraX + frameOffsetX[frame] - this.player.timer / 20 % 50, carY + this.cameraY + frameOffsetY[frame] + 2 * (this.player.timer / 20 % 50), Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawImage(this.cloudImage, carX - this.cameraX + frameOffsetX[frame] - (this.player.timer + 500) / 20 % 50, carY + this.cameraY + frameOffsetY[frame] + 2 * ((this.player.timer + 500) / 20 % 50), Graphics.HCENTER | Graphics.VCENTER);
            } else if (this.flashTimer > 0) {
                if (image == this.explosionImage) {
                    graphics.drawImage(this.bigCloudImage, carX - this.cameraX, carY + this.cameraY - image.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    // Adding half of stepTime while the explosion is shown makes the flash timer
                    // count up inside the draw call, so drawing also advances this effect.
                    this.flashTimer += this.stepTime / 2;
                } else {
                    graphics.drawImage(this.bigCloudImage, carX - this.cameraX + frameOffsetX[frame] + this.flashTimer / 10 - 50, carY + this.cameraY + frameOffsetY[frame] - this.flashTimer / 10 + 50, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }

        boolean hasParticles = false;

        int i;
        for (i = 0; i < 10; ++i) {
            if (this.particleLife[i] > 0) {
                // Lives of 1000 to 1450 give phase 3 or 4, which draws nothing; below 1000 the
                // picture changes every third: debris from 999 to 667, the other image from 666 to
                // 334, then debris again.
                int phase = this.particleLife[i] * 3 / 1000;
                Image particle = null;
                if (phase == 1) {
                    particle = this.bridgeImage2;
                }

                if (phase == 0 || phase == 2) {
                    particle = this.debrisImage;
                }

                if (particle != null) {
                    graphics.drawImage(particle, this.particleX[i] - this.cameraX, GameMIDlet.screenHeight - (this.particleY[i] >> 10) + this.cameraY, Graphics.HCENTER | Graphics.VCENTER);
                }

                hasParticles = true;
            }
        }

        if (hasParticles) {
            // Smoke puffs are only drawn while some particle is alive, one per smokeCount unit,
            // each jittered by -10..10 pixels around the car's centre.
            for (i = 0; i < this.smokeCount; ++i) {
                int smokeX = this.player.getScreenX() + this.player.width / 2 + this.nextRandom(21) - 10;
                int smokeY = this.player.getScreenY() + this.nextRandom(21) - 10;
                int drawX = smokeX - this.cameraX;
                int drawY = GameMIDlet.screenHeight - smokeY + this.cameraY;
                graphics.drawImage(this.barrierImage, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        for (i = 0; i < 5; ++i) {
            // Debris pieces are drawn with the barrier image.
            if (this.debris[i].active) {
                int drawX = this.debris[i].getScreenX() - this.cameraX;
                int drawY = GameMIDlet.screenHeight - this.debris[i].getScreenY() + this.cameraY;
                graphics.drawImage(this.barrierImage, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

    }

    /**
     * Draws the visible cachedSprites of one layer, or all for 0, from back to front, with the
     * gate's lightning for every layer but 3.
     */
    private void drawObjects(Graphics graphics, int layer) {
        int index;
        if (this.gateArmed && layer != 3) {
            // In state 4 randomSeed is set to the player's posY during the bolt and then put
            // back, so the value outside this block stays as it was.
            int savedValue = this.randomSeed;
            if (this.gameState == 4) {
                this.randomSeed = this.player.posY;
            }

            // forked lightning
            int startX = this.gateX - this.cameraX;
            int startY = GameMIDlet.screenHeight - this.gateY + this.cameraY;
            graphics.setColor(16776960);
            // A 45-pixel bolt bends at a midpoint jittered by up to 6 pixels, forks from halfway
            // between that midpoint and the end, and is drawn twice one pixel apart for thickness.
            int endX = startX + this.nextRandom(9);
            int endY = startY + 45;
            int midX = (startX + endX >> 1) + this.nextRandom(13) - 6;
            int midY = (startY + endY >> 1) + this.nextRandom(13) - 6;
            int forkX = endX + midX >> 1;
            int forkY = endY + midY >> 1;
            int forkEndX = forkX + this.nextRandom(23) - 11;
            int forkEndY = forkY + this.nextRandom(23) - 11;
            graphics.drawLine(startX, startY, midX, midY);
            graphics.drawLine(midX, midY, endX, endY);
            graphics.drawLine(forkX, forkY, forkEndX, forkEndY);
            graphics.drawLine(startX + 1, startY, midX + 1, midY);
            graphics.drawLine(midX + 1, midY, endX + 1, endY);
            graphics.drawLine(forkX + 1, forkY, forkEndX + 1, forkEndY);
            if (this.gameState == 4) {
                this.randomSeed = savedValue;
            }
        }

        // Back to front, so lower indexes end up on top.
        for (index = this.visibleSpriteEnd - 1; index >= this.visibleSpriteStart; --index) {
            Sprite object;
            if ((object = this.cachedSprites[index]).layer == layer || layer == 0) {
                int x = object.getScreenX() - this.cameraX;
                int y = GameMIDlet.screenHeight - object.getScreenY() + this.cameraY;
                int height = object.height;
                int width = object.width;
                Image image = null;
                switch (object.type) {
                    case 2:
                        image = this.hazardImage;
                        if (object.getScreenY() % 10 < 5) {
                            graphics.drawImage(this.alertImage, x, GameMIDlet.screenHeight - 3 + this.cameraY, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        break;
                    case 3:
                        image = this.bigCrateImage;
                        // The crate blinks between two pictures every 200 timer units.
                        if (object.timer % 400 > 200) {
                            image = this.frameBImage;
                        }

                        if (!object.active) {
                            // Once hit, the crate is drawn with the dash picture.
                            image = this.dashImage;
                        }
                        break;
                    case 11:
                        // Type 11 shakes by a pixel each frame.
                        y = y - 1 + this.nextRandom(3);
                        graphics.setColor(0);
                        if (object.active) {
                            // The four sparks follow a 15000-unit cycle of posX; each opens a
                            // window shifted 1500 later, so they light up one after another along
                            // the object's width.
                            if (15000 - object.posX % 15000 < 6000) {
                                graphics.drawImage(this.debrisImage, x + width * 15 / 30 - 1 + this.nextRandom(3), y - height * 15 / 40 + this.nextRandom(3), 0);
                            }

                            if (15000 - object.posX % 15000 < 7500 && 15000 - object.posX % 15000 > 1500) {
                                graphics.drawImage(this.debrisImage, x + width * 19 / 30 - 1 + this.nextRandom(3), y - height * 14 / 40 + this.nextRandom(3), 0);
                            }

                            if (15000 - object.posX % 15000 < 9000 && 15000 - object.posX % 15000 > 3000) {
                                graphics.drawImage(this.debrisImage, x + width * 23 / 30 - 1 + this.nextRandom(3), y - height * 13 / 40 + this.nextRandom(3), 0);
                            }

                            if (15000 - object.posX % 15000 < 10500 && 15000 - object.posX % 15000 > 4500) {
                                graphics.drawImage(this.bridgeImage2, x + width * 29 / 30 - 1 + this.nextRandom(3), y - height * 13 / 40 + this.nextRandom(3), 0);
                            }

                            // A bar at the left edge grows and shrinks with the timer.
                            graphics.drawLine(x - width / 2 + 1, y - height / 2 + 16 - Math.abs(16 - object.timer / 3 % 16 * 2) - 1,
                                    x - width / 2 + 1, y - height / 2 + 16 + Math.abs(16 - object.timer / 3 % 16 * 2) + 1);
                        } else {
                            // Once hit, sparks rise through a 100-unit timer cycle.
                            if (object.timer % 100 < 37) {
                                graphics.drawImage(this.debrisImage, x - width * 13 / 30 + 1 + this.nextRandom(3), y - height * 38 / 40 - this.nextRandom(3), 0);
                            }

                            if (object.timer % 100 < 48 && object.timer % 100 > 10) {
                                graphics.drawImage(this.debrisImage, x - width * 11 / 30 + 1 + this.nextRandom(3), y - height * 47 / 40 - this.nextRandom(3), 0);
                            }

                            if (object.timer % 100 < 60 && object.timer % 100 > 20) {
                                graphics.drawImage(this.debrisImage, x - width * 9 / 30 + 1 + this.nextRandom(3), y - height * 55 / 40 - this.nextRandom(3), 0);
                            }

                            if (object.timer % 100 < 70 && object.timer % 100 > 30) {
                                graphics.drawImage(this.bridgeImage2, x - width * 6 / 30 + 1 + this.nextRandom(3), y - height * 65 / 40 - this.nextRandom(3), 0);
                            }

                            graphics.drawLine(x - width / 2 + object.timer / 50, y - height / 2 + object.timer / 40,
                                    x - width / 2 + object.timer / 50 + 16, y - height / 2 + object.timer / 40 - 1 + this.nextRandom(3));
                        }

                        graphics.drawImage(this.gearImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 12:
                        image = this.barrelImage;
                        break;
                    case 13:
                        if (object.active) {
                            // An active block shows one of three pictures through an 800-unit
                            // timer cycle.
                            if (object.timer % 800 > 320 && object.timer % 800 < 480) {
                                graphics.drawImage(this.explosionImageA, x, y, Graphics.HCENTER | Graphics.VCENTER);
                            } else if (object.timer % 800 > 640 || object.timer % 800 < 160) {
                                graphics.drawImage(this.brakeImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
                            } else {
                                graphics.drawImage(this.blockImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
                            }
                        }
                        break;
                    case 14:
                        graphics.setColor(4210752);
                        // After a hit, the parts of type 14 slide apart with the player's timer.
                        if (!object.active) {
                            graphics.drawLine(x - (width >> 2), y + (height >> 1), x - (width >> 2) - 1 + this.nextRandom(3), y + height * 7 / 10);
                            graphics.drawLine(x + (width >> 2), y + (height >> 1), x + (width >> 2) - 1 + this.nextRandom(3), y + height * 7 / 10);
                            graphics.setColor(0);
                            graphics.fillRect(x - 1 + this.player.timer / 30, y + (height >> 1) + this.player.timer / 15, 3, height / 10);
                            graphics.fillRect(x - (width >> 3) + this.player.timer / 15, y + height * 7 / 10 + this.player.timer / 10, width >> 2, 2);
                            graphics.drawImage(this.frameImage, x, y + (height << 3) / 10 + this.player.timer / 15, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawImage(this.fenceGateImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
                        } else {
                            graphics.drawLine(x - (width >> 2), y + (height >> 1), x - (width >> 3), y + height * 7 / 10);
                            graphics.drawLine(x + (width >> 2), y + (height >> 1), x + (width >> 3), y + height * 7 / 10);
                            graphics.drawLine(x - (width >> 3) + 2, y + height * 7 / 10 + 2, x - (width >> 3) + 2, y + (height << 3) / 10 + 3);
                            graphics.drawLine(x + (width >> 3) - 2, y + height * 7 / 10 + 2, x + (width >> 3) - 2, y + (height << 3) / 10 + 3);
                            graphics.setColor(0);
                            graphics.fillRect(x - 1, y + 3 * height / 5, 3, height / 10);
                            graphics.fillRect(x - (width >> 3), y + 7 * height / 10, width >> 2, 2);
                            graphics.drawImage(this.frameImage, x, y + (height << 3) / 10, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawImage(this.fenceGateImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        break;
                    case 15:
                        // The picture alternates every 100 timer units.
                        if (object.timer % 200 > 100) {
                            graphics.drawImage(this.rageImage, x - 1 + this.nextRandom(3), y, Graphics.HCENTER | Graphics.VCENTER);
                        } else {
                            graphics.drawImage(this.crashImage, x - 1 + this.nextRandom(3), y, Graphics.HCENTER | Graphics.VCENTER);
                        }

                        graphics.setColor(7169638);
                        // Reseeding from the timer repeats the same strokes for 200 timer units
                        // before they change, and it also sets where later nextRandom calls start.
                        this.randomSeed = object.timer / 200;

                        for (int k = 0; k < 10; ++k) {
                            // Ten short random strokes are scattered across 1.5 times the width
                            // and the full height around the object; randomSeed is updated from
                            // this object's timer on every draw.
                            int lineX = x - 3 * width / 4 + this.nextRandom(3 * width / 2);
                            int lineY = y - 3 * height / 4 + this.nextRandom(height);
                            graphics.drawLine(lineX, lineY, lineX - 3 + this.nextRandom(7), lineY - 1 + this.nextRandom(3));
                        }
                        break;
                    case 16:
                        graphics.setColor(6566400);
                        graphics.fillArc(x - 24, y - 2, width, 4, 0, 360);
                        // The tower stays up while active, and until the player timer passes 5000
                        // after it is hit.
                        if (object.active || this.player.timer < 5000) {
                            graphics.setColor(4210752);
                            graphics.fillRect(x - 2, y - height - 3, 5, height + 3);
                            this.drawTimedSprites(graphics, x, y - height - 3, 2, object.timer);
                        }

                        graphics.setColor(0);
                        graphics.drawLine(x - 2, y - 125, x - 24, y - 2);
                        graphics.drawLine(x - 2 - 1, y - 125, x - 24 - 1, y - 2);
                        graphics.drawLine(x + 2, y - 125, x + 24, y - 2);
                        graphics.drawLine(x + 2 + 1, y - 125, x + 24 + 1, y - 2);
                        graphics.drawLine(x - 9, y - 83, x + 9, y - 83);
                        graphics.drawLine(x - 9, y - 83 + 1, x + 9, y - 83 + 1);
                        graphics.drawLine(x - 16, y - 42, x + 16, y - 42);
                        graphics.drawLine(x - 16, y - 42 + 1, x + 16, y - 42 + 1);
                        graphics.drawLine(x - 6, y - 110, x + 9, y - 83 + 1);
                        graphics.drawLine(x + 6, y - 110, x - 9, y - 83 + 1);
                        graphics.drawLine(x - 9, y - 83, x + 16, y - 42 + 1);
                        graphics.drawLine(x + 9, y - 83, x - 16, y - 42 + 1);
                        graphics.drawLine(x - 16, y - 42, x + 19, y - 25 + 1);
                        graphics.drawLine(x + 16, y - 42, x - 19, y - 25 + 1);
                        if (!object.active && this.player.timer > 5000 && (this.player.timer - 5000) / 15 < 90) {
                            // the pole falling, its angle growing with time
                            int degrees = (this.player.timer - 5000) / 15;
                            // Degrees to sineValue units; 45 degrees becomes 512.
                            int angle = degrees * 4096 / 360;
                            // Sideways drop of the falling top, in pixels.
                            int drop = sineValue(angle) * height / 65536;
                            graphics.setColor(4210752);
                            graphics.drawLine(x + 1, y - 4, x + drop + 1, y - height + drop - 4);
                            graphics.drawLine(x + 1, y - 3, x + drop + 1, y - height + drop - 3);
                            graphics.drawLine(x + 2, y - 3, x + drop + 2, y - height + drop - 3);
                            graphics.drawLine(x + 2, y - 2, x + drop + 2, y - height + drop - 2);
                            graphics.drawLine(x + 3, y - 2, x + drop + 3, y - height + drop - 2);
                            graphics.drawLine(x + 3, y - 1, x + drop + 3, y - height + drop - 1);
                            graphics.drawLine(x + 4, y - 1, x + drop + 4, y - height + drop - 1);
                        } else if (!object.active && this.player.timer > 5000) {
                            graphics.setColor(4210752);
                            graphics.fillRect(x + 4, y - 1 - 4, height, 5);
                            graphics.fillRect(x - 2, y - 1 - 4, 5, 5);
                            this.drawTimedSprites(graphics, x - 1, y - 16, 2, object.timer);
                            if (this.player.timer > 7000) {
                                for (int k = 0; k < 6; ++k) {
                                    graphics.drawImage(this.bridgeImage2, x + k * height / 6 + this.nextRandom(3) + 3, y - 40 - (this.player.timer - 7100) / 30, 0);
                                }
                            } else if (this.player.timer > 6200) {
                                for (int k = 0; k < 6; ++k) {
                                    graphics.drawImage(this.debrisImage, x + k * height / 6 + this.nextRandom(3) + 3, y - (this.player.timer - 6200) / 20, 0);
                                }
                            }
                        }
                        break;
                    case 17:
                        graphics.setColor(4210752);
                        graphics.fillRect(x - width / 2 - 3, y - height - 5, 3, height + 5);
                        graphics.fillRect(x + width / 2, y - height - 5, 3, height + 5);
                        if (object.active) {
                            graphics.setColor(0);
                            graphics.drawArc(x - width / 2 - 3, y - height - 2, width + 5, height / 5, 180, 180);
                            graphics.drawImage(this.buttonImage, x - width / 8, y - height + 3, 0);
                        } else {
                            graphics.setColor(0);
                            int arcHeight;
                            // Arc height swings between height / 4 and -height / 4; a zero height
                            // becomes 1 since drawArc is given its absolute value.
                            if ((arcHeight = height / 4 - object.timer / 10 % (height / 2)) == 0) {
                                arcHeight = 1;
                            }

                            graphics.drawArc(x - width / 2 - 5, y - height - 2, width + 8, Math.abs(arcHeight), 180, 180);
                        }
                        break;
                    default:
                        break;
                }

                if (image != null) {
                    graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }

        // The carried sprite is drawn after every object so it stays on top, switching between the two
        // images every 100 timer units and lifted by half of the image height.
        if (this.carriedSprite != null && this.carriedSprite.active) {
            int drawX = this.carriedSprite.getScreenX() - this.cameraX;
            int drawY = GameMIDlet.screenHeight - this.carriedSprite.getScreenY() + this.cameraY;
            if (this.carriedSprite.timer % 200 > 100) {
                graphics.drawImage(this.explosionImageA, drawX, drawY - this.explosionImageA.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                graphics.drawImage(this.blockImage, drawX, drawY - this.blockImage.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

    }

    /**
     * Draws a looping puff of clouds and birds around (x, y), with clock as the animation
     * clock. Each image shows only within its own window of the 2000-tick cycle, and nextRandom
     * adds a one- or two-pixel jitter every frame. A size of 2 draws the large burst; any other
     * value draws a small one.
     */
    private void drawTimedSprites(Graphics graphics, int x, int y, int size, int clock) {
        int tick = clock % 2000;

        if (tick < 400) {
            graphics.drawImage(cloudImage, x, y - 3 - this.nextRandom(2) - 1, 0);
        }

        if (tick < 500 && tick > 100) {
            graphics.drawImage(cloudImage, x - 1 + this.nextRandom(3), y - 10 - this.nextRandom(2) - 1, 0);
        }

        if (tick < 600 && tick > 200) {
            graphics.drawImage(cloudImage, x - 1 + this.nextRandom(3), y - 16 - this.nextRandom(2) - 1, 0);
        }

        if (tick < 700 && tick > 300) {
            graphics.drawImage(cloudImage, x - 1 + this.nextRandom(3), y - 21 - this.nextRandom(2) - 2, 0);
        }

        // Size 2 adds four large clouds and two pairs of small ones up to tick 1750; otherwise two
        // small clouds show between ticks 400 and 900.
        if (size == 2) {
            if (tick < 900 && tick > 400) {
                graphics.drawImage(bigCloudImage, x - 1 + this.nextRandom(3), y - 25 - this.nextRandom(2) - 3,
                        0);
            }

            if (tick < 1000 && tick > 500) {
                graphics.drawImage(bigCloudImage, x - 1 + this.nextRandom(3), y - 28 - this.nextRandom(2) - 3,
                        0);
            }

            if (tick < 1100 && tick > 600) {
                graphics.drawImage(bigCloudImage, x - 7 + this.nextRandom(3), y - 31 - this.nextRandom(2) - 3,
                        0);
            }

            if (tick < 1200 && tick > 700) {
                graphics.drawImage(bigCloudImage, x + 6 + this.nextRandom(3), y - 32 - this.nextRandom(2) - 4,
                        0);
            }

            if (tick < 1500 && tick > 1000) {
                graphics.drawImage(cloudImage, x - 10 + this.nextRandom(3), y - 18 - this.nextRandom(2), 0);
            }

            if (tick < 1750 && tick > 1250) {
                graphics.drawImage(cloudImage, x - 13 + this.nextRandom(3), y - this.nextRandom(2), 0);
            }

            if (tick < 1500 && tick > 1000) {
                graphics.drawImage(cloudImage, x + 10 + this.nextRandom(3), y - 18 - this.nextRandom(2), 0);
            }

            if (tick < 1750 && tick > 1250) {
                graphics.drawImage(cloudImage, x + 13 + this.nextRandom(3), y - this.nextRandom(2), 0);
            }
        } else {
            if (tick < 900 && tick > 400) {
                graphics.drawImage(cloudImage, x - 5 + this.nextRandom(3), y - 15 - this.nextRandom(2), 0);
            }

            if (tick < 900 && tick > 400) {
                graphics.drawImage(cloudImage, x + 5 + this.nextRandom(3), y - 16 - this.nextRandom(2), 0);
            }
        }

        // Five birds rise in overlapping windows for both sizes.
        if (tick < 650 && tick > 150) {
            graphics.drawImage(birdImage, x + 1 + this.nextRandom(3), y - 13 - this.nextRandom(2), 0);
        }

        if (tick < 750 && tick > 250) {
            graphics.drawImage(birdImage, x - 3 + this.nextRandom(3), y - 18 - this.nextRandom(2), 0);
        }

        if (tick < 1050 && tick > 550) {
            graphics.drawImage(birdImage, x - 1 + this.nextRandom(3), y - 30 - this.nextRandom(2), 0);
        }

        if (tick < 1400 && tick > 900) {
            graphics.drawImage(birdImage, x - 10 + this.nextRandom(3), y - 28 - this.nextRandom(2) - 2, 0);
        }

        if (tick < 1400 && tick > 900) {
            graphics.drawImage(birdImage, x + 9 + this.nextRandom(3), y - 27 - this.nextRandom(2) - 2, 0);
        }

    }

    /**
     * Walks the visible slice from back to front, visibleObjectEnd - 1 down to visibleObjectStart, so
     * lower-index sprites are painted last and end up on top. A layerOrAll of 0 draws every layer;
     * any other value draws only sprites whose layer matches.
     */
    private void drawObjects2(Graphics graphics, int layerOrAll) {

        for (int x = this.visibleObjectEnd - 1; x >= this.visibleObjectStart; --x) {
            Sprite sprite = this.cachedObjects[x];

            if (sprite.layer == layerOrAll || layerOrAll == 0) {
                int x1 = sprite.getScreenX() - this.cameraX;
                int y1 = GameMIDlet.screenHeight - sprite.getScreenY() + this.cameraY;
                int width;
                int height;

                width = sprite.width;
                height = sprite.height;

                Image image = null;

                switch (sprite.type) {
                // Type 18 is a lattice tower of lines; while active, or before the player timer
                // passes 5000, its top piece is drawn in place, and after a hit it falls.
                case 18:
                    graphics.setColor(6566400);

                    graphics.fillRect(x1 - 14, y1 - 3, width + 1, 3);

                    graphics.drawLine(x1 - 2, y1 - 94, x1 - 14, y1 - 3);

                    graphics.drawLine(x1 - 2 - 1, y1 - 94, x1 - 14 - 1, y1 - 3);

                    graphics.drawLine(x1 + 2, y1 - 94, x1 + 14, y1 - 3);

                    graphics.drawLine(x1 + 2 + 1, y1 - 94, x1 + 14 + 1, y1 - 3);

                    graphics.drawLine(x1 - 9, y1 - 47, x1 + 9, y1 - 47);

                    graphics.drawLine(x1 - 9, y1 - 47 + 1, x1 + 9, y1 - 47 + 1);

                    graphics.drawLine(x1 - 6, y1 - 75, x1 + 6, y1 - 75);

                    graphics.drawLine(x1 - 6, y1 - 75 + 1, x1 + 6, y1 - 75 + 1);

                    graphics.drawLine(x1 - 12, y1 - 24, x1 + 12, y1 - 24);

                    graphics.drawLine(x1 - 12, y1 - 24 + 1, x1 + 12, y1 - 24 + 1);

                    graphics.drawLine(x1 - 6, y1 - 75, x1 + 9, y1 - 47 + 1);

                    graphics.drawLine(x1 + 6, y1 - 75, x1 - 9, y1 - 47 + 1);

                    graphics.drawLine(x1 - 9, y1 - 47, x1 + 12, y1 - 24 + 1);

                    graphics.drawLine(x1 + 9, y1 - 47, x1 - 12, y1 - 24 + 1);

                    graphics.drawLine(x1 - 12, y1 - 24, x1 + 14, y1 - 3 + 1);

                    graphics.drawLine(x1 + 12, y1 - 24, x1 - 14, y1 - 3 + 1);

                    if (sprite.active || this.player.timer < 5000) {
                        graphics.setColor(3158064);

                        graphics.fillRect(x1 - 1, y1 - 120, 3, 36);

                        graphics.fillArc(x1 - 4, y1 - 120 + 36 - 4, 8, 8, 180, 180);

                        graphics.fillRect(x1 - 7, y1 - 120 + 12, 14, 2);
                        graphics.fillRect(x1 - 7, y1 - 120 + 12 - 1, 2, 4);
                        graphics.fillRect(x1 + 7, y1 - 120 + 12 - 1, 2, 4);

                        // Triangle wave: for a height of 94 it runs from 15 down to -15 as the
                        // timer climbs.
                        int wave = height / 6 - sprite.timer / 3 % (height / 3);

                        if (sprite.active) {
                            graphics.setColor(0);

                            graphics.drawLine(x1 - 7 + 1, y1 - 120 + 12 - 1, x1 - 7 + 1, y1 - 120
                                    + 12 - 1 - Math.abs(wave));
                            graphics.drawLine(x1 - 7 + 1, y1 - 120 + 12 + 1, x1 - 7 + 1, y1 - 120
                                    + 12 + 1 + Math.abs(wave));

                            graphics.setColor(3158064);

                            graphics.drawLine(x1, y1 - 120, x1 + 7, y1 - 120 + 12 - 1);
                            graphics.drawLine(x1, y1 - 94, x1 + 7, y1 - 120 + 12 + 1);

                            if (wave < 0) {
                                graphics.drawLine(x1 - 7, y1 - 120 + 12 - 4, x1 - 7, y1 - 120 + 12
                                        - 1 - Math.abs(wave));
                                graphics.drawLine(x1 - 7 + 2, y1 - 120 + 12 + 4, x1 - 7 + 2, y1
                                        - 120 + 12 + 1 + Math.abs(wave));
                            } else {
                                graphics.drawLine(x1 - 7 + 2, y1 - 120 + 12 - 4, x1 - 7 + 2, y1
                                        - 120 + 12 - 1 - Math.abs(wave));
                                graphics.drawLine(x1 - 7, y1 - 120 + 12 + 4, x1 - 7, y1 - 120 + 12
                                        + 1 + Math.abs(wave));
                            }

                            graphics.setColor(11291207);

                            // Fourteen lines widening by half a pixel each form a fan.
                            for (int i = 0; i < 14; ++i) {
                                graphics.drawLine(x1 + 7 + 1 + i, y1 - 120 + 12 - (i + 1 >> 1), x1
                                        + 7 + 1 + i, y1 - 120 + 12 + (i + 1 >> 1));
                            }
                        }
                    }

                    if (!sprite.active) {
                        // The same wave as above, worked out again here because that one exists only
                        // inside its branch.
                        int wave = height / 6 - sprite.timer / 3 % (height / 3);

                        graphics.drawLine(x1 - 7 + (sprite.timer >> 3), y1 - 120 + 12 - 1
                                - Math.abs(wave) + sprite.timer / 20, x1 - 7 + (sprite.timer >> 3), y1
                                - 120 + 12 + 2 * Math.abs(wave) + sprite.timer / 20);

                        // Falling offset once the player's timer passes 5000
                        int drop = 0;
                        // The fall is 1 pixel per 5 timer units, stopping after a full height.
                        if (this.player.timer > 5000 && (this.player.timer - 5000) / 5 < height) {
                            drop = (this.player.timer - 5000) / 5;
                        } else if (this.player.timer > 5000) {
                            drop = height;
                        }

                        graphics.setColor(3158064);

                        graphics.fillRect(x1 - 1, y1 - 120 + drop, 3, 36);

                        graphics.fillArc(x1 - 4, y1 - 120 + 36 - 4 + drop, 8, 8, 180, 180);

                        graphics.fillRect(x1 - 7, y1 - 120 + 12 + drop, 14, 2);
                        graphics.fillRect(x1 - 7, y1 - 120 + 12 - 1 + drop, 2, 4);
                        graphics.fillRect(x1 + 7, y1 - 120 + 12 - 1 + drop, 2, 4);

                        graphics.setColor(3158064);

                        graphics.drawLine(x1, y1 - 120 + drop, x1 + 7, y1 - 120 + 12 - 1 + drop);
                        graphics.drawLine(x1, y1 - 94 + drop, x1 + 7, y1 - 120 + 12 + 1
                                + drop);

                        graphics.setColor(11291207);

                        graphics.drawLine(x1 + 7 + 1, y1 - 120 + 12 + 1 + drop, x1 + 7 + 1, y1
                                - 120 + 12 + 14 + 1 + drop);

                        graphics.drawLine(x1 + 7 + 1, y1 - 120 + 12 + 1 + drop, x1 + 7, y1
                                - 120 + 12 + 14 + 1 + drop);

                        graphics.drawLine(x1 + 7 + 1, y1 - 120 + 12 + 1 + drop, x1 + 7 + 2, y1
                                - 120 + 12 + 14 + 1 + drop);
                    }
                    break;

                case 19:

                    image = this.bushImage;

                    break;

                case 20:

                    image = this.bridgeImage3;

                    break;

                case 21:

                    image = this.cliffImage;

                    break;

                case 22:

                    image = this.fenceImage;

                    break;

                case 23:

                    graphics.setColor(3158064);

                    graphics.drawLine(x1 + width / 6, y1 - 3 * height / 4, x1, y1);
                    graphics.drawLine(x1 + width / 6, y1 - 3 * height / 4, x1 + width / 3, y1);

                    graphics.drawLine(x1 + width / 6 - 1, y1 - 3 * height / 4, x1 - 1, y1);
                    graphics.drawLine(x1 + width / 6 + 1, y1 - 3 * height / 4, x1 + width / 3 + 1,
                            y1);

                    graphics.setColor(4210752);

                    graphics.fillRect(x1 + width / 6 - 1, y1 - 3 * height / 4, 3, 3 * height / 4);

                    graphics.setColor(3158064);

                    graphics.drawLine(x1 - width / 6, y1 - height / 4, x1 + 5 * width / 18 + 1, y1
                            - height / 4);

                    graphics.drawLine(x1 + width / 9, y1 - 2 * height / 4, x1 + width / 9, y1
                            - height / 4);
                    graphics.drawLine(x1 + 2 * width / 9, y1 - 2 * height / 4, x1 + 2 * width / 9,
                            y1 - height / 4);

                    graphics.drawLine(x1 + width / 18, y1 - height / 4, x1 + 2 * width / 9, y1);
                    graphics.drawLine(x1 + 5 * width / 18 + 1, y1 - height / 4, x1 + width / 9, y1);

                    graphics.fillRect(x1 - width / 6 - 3, y1 - height / 4, width / 12, height / 4);

                    graphics.fillRect(x1 - width / 2, y1, 9 * width / 10, 4);

                    graphics.fillRect(x1 - 2 * width / 5, y1 - 3, width / 5, 3);

                    graphics.setColor(4210752);

                    graphics.fillRect(x1 - width / 2, y1 - 2, 9 * width / 10, 2);

                    graphics.drawLine(x1 - width / 4, y1 - 2, x1 - width / 4, y1 + 1);

                    graphics.drawLine(x1, y1 - 2, x1, y1 + 1);

                    graphics.drawLine(x1 + width / 4, y1 - 2, x1 + width / 4, y1 + 1);

                    if (sprite.active) {
                        graphics.setColor(3158064);

                        // Swing from the timer, shared by the arm and the pieces hanging from it.
                        int swing = Math.abs(height / 4 - sprite.timer / 50 % height / 2);

                        for (int line = 0; line < height / 13; ++line) {
                            graphics.drawLine(x1 - width / 3 + Math.abs(swing) / 2, y1 - 3 * height
                                    / 4 + swing - 1 - line, x1 + 5 * width / 12 - Math.abs(swing) / 4
                                    + 2, y1 - 3 * height / 5 - swing / 2 - 1 - line);
                        }

                        graphics.drawImage(this.bigCloudImage, x1 - this.bigCloudImage.getWidth()
                                / 2 + width / 2 - 1 + this.nextRandom(3), y1
                                - this.bigCloudImage.getHeight() / 2, 0);

                        graphics.setColor(4210752);

                        graphics.drawLine(x1 + 5 * width / 12 - Math.abs(swing) / 4
                                + this.finishLineImage.getWidth(), y1 - 3 * height / 5 - swing / 2
                                - 2, x1 + width / 2, y1);

                        graphics.fillRect(x1 - width / 6, y1 - 3 * height / 4 + swing / 2, 2, height
                                / 2 - swing / 2 + 2);
                        graphics.fillArc(x1 - width / 6 - 2, y1 - 3 * height / 4 + swing / 2 - 2, 6,
                                6, 0, 360);

                        graphics.drawImage(this.roadMarkImage, x1 - width / 3 + Math.abs(swing) / 2
                                - this.roadMarkImage.getWidth() / 2, y1 - 3 * height / 4 + swing - 2
                                - this.roadMarkImage.getHeight() / 2, 0);

                        graphics.drawImage(this.finishLineImage, x1 + 5 * width / 12
                                - Math.abs(swing) / 4, y1 - 3 * height / 5 - swing / 2 - 2
                                - this.finishLineImage.getHeight() / 2, 0);

                        drawTimedSprites(graphics, x1 - this.bigCloudImage.getWidth() / 2 + width
                                / 2, y1, 1, sprite.timer);
                    } else {
                        graphics.setColor(0);

                        // The top part sinks one pixel for every 30 timer units until it is 5
                        // pixels above the base. During that time endTimer is held at 4000, and
                        // the player is stopped once past the right edge.
                        if (sprite.timer / 30 < 3 * height / 4 - 5) {
                            graphics.fillRect(x1 - width / 3, y1 - 3 * height / 4 + sprite.timer / 30,
                                    3 * width / 4, 3);

                            graphics.drawImage(this.roadMarkImage, x1 - width / 3
                                    - this.roadMarkImage.getWidth() / 2, y1 - 3 * height / 4
                                    + sprite.timer / 30 - this.roadMarkImage.getHeight() / 2, 0);

                            graphics.drawImage(this.finishLineImage, x1 + 5 * width / 12, y1 - 3
                                    * height / 5 + sprite.timer / 30 - this.finishLineImage.getHeight()
                                    / 2, 0);

                            drawTimedSprites(graphics, x1 - this.bigCloudImage.getWidth() / 2 + width
                                    / 2, y1, 1, sprite.timer);

                            this.endTimer = 4000;

                            // The car stops once it passes the middle less 3 pixels.
                            if (this.player.getScreenX() > sprite.getScreenX() + width / 2 - 3) {
                                this.player.velX = 0;
                            }
                        } else {
                            graphics.fillRect(x1 - width / 2, y1 - 5, width, 2);

                            graphics.drawImage(this.roadMarkImage, x1 - width / 2
                                    - this.roadMarkImage.getWidth() / 2, y1 - 5
                                    - this.roadMarkImage.getHeight() / 2, 0);

                            graphics.drawImage(this.finishLineImage, x1 + width / 2
                                    - this.finishLineImage.getWidth(), y1 - 5
                                    - this.finishLineImage.getHeight() / 2, 0);

                            drawTimedSprites(graphics, x1 - this.bigCloudImage.getWidth() / 2 + width
                                    / 2, y1, 2, sprite.timer);

                            // Once settled the car rests on it and bobs: its height is the
                            // sprite's plus 38 less |1000 - timer % 2000| / 30, so from 5 to 38
                            // above it.
                            this.player.velX = 0;

                            this.player.setScreenPosition(this.player.getScreenX(), sprite.getScreenY() + 38
                                    - Math.abs((1000 - sprite.timer % 2000) / 30));
                        }
                    }
                    break;

                case 24:

                    if (sprite.active) {
                        image = this.bombImage;

                        if (sprite.timer % 300 > 150) {
                            image = this.bannerImage;
                        }
                    } else {
                        // While type 24 is not intact, randomSeed follows the player's timer at
                        // one unit for every 200 timer ticks, and the player shakes around the
                        // sprite.
                        this.randomSeed = this.player.timer / 200;

                        graphics.drawImage(this.bannerImage, x1 - 3 + this.nextRandom(10), y1 - 7
                                + this.nextRandom(10), Graphics.BOTTOM | Graphics.HCENTER);

                        graphics.drawImage(this.bridgeImage2, x1 - 6 + this.nextRandom(10), y1 - 4
                                + this.nextRandom(7), Graphics.BOTTOM | Graphics.HCENTER);

                        graphics.drawImage(this.bridgeImage2, x1 - 6 + this.nextRandom(10), y1 - height / 2
                                - 4 + this.nextRandom(10), Graphics.BOTTOM | Graphics.HCENTER);

                        graphics.drawImage(this.bridgeImage2, x1 - width / 3 - 6 + this.nextRandom(10), y1
                                - height / 4 - 4 + this.nextRandom(10), Graphics.BOTTOM | Graphics.HCENTER);

                        graphics.drawImage(this.bridgeImage2, x1 + width / 3 - 6 + this.nextRandom(10), y1
                                - height / 4 - 4 + this.nextRandom(10), Graphics.BOTTOM | Graphics.HCENTER);

                        graphics.drawImage(this.barrierImage, x1 - width / 3 - 3 + this.nextRandom(10), y1
                                - height / 2 - 4 + this.nextRandom(7), Graphics.BOTTOM | Graphics.HCENTER);

                        graphics.drawImage(this.barrierImage, x1 + width / 3 - 6 + this.nextRandom(10), y1
                                - height / 2 - 4 + this.nextRandom(7), Graphics.BOTTOM | Graphics.HCENTER);

                        this.player.setScreenPosition(sprite.getScreenX() + 1 - this.nextRandom(4), sprite.getScreenY() + height / 2
                                + this.nextRandom(10));

                        // particleLife[9] below 0 means the last slot has run out, so the smoke
                        // restarts.
                        if (this.particleLife[9] < 0) {
                            this.startSmoke();
                        }
                    }
                    break;

                case 25:

                    image = this.mirrorImage;

                    if (!sprite.active) {
                        int lift = 0;

                        if (this.attractMode) {
                            lift = 35;
                        }

                        if (sprite.timer % 300 <= 150) {
                            // Slides the image across the screen in step with endTimer: at 4000 it
                            // is at the right edge, and at 0 it is at x = 0. attractMode raises it
                            // by 35 pixels.
                            graphics.drawImage(this.frameBImage, GameMIDlet.screenWidth * this.endTimer / 4000,
                                    GameMIDlet.screenHeight / 2 - 3 - lift, 0);
                        } else {
                            graphics.drawImage(this.bigCrateImage, GameMIDlet.screenWidth * this.endTimer / 4000,
                                    GameMIDlet.screenHeight / 2 - 3 - lift, 0);
                        }

                        // From endTimer 1900 down to 1000 the bird drops from near screen centre.
                        // Below 1000, flashTimer follows endTimer / 4, so 800 gives 200.
                        // An endTimer of exactly 1000 matches neither branch.
                        if (this.endTimer < 1900 && this.endTimer > 1000) {
                            graphics.drawImage(this.birdImage, GameMIDlet.screenWidth / 2 - 2,
                                    GameMIDlet.screenHeight / 2 + GameMIDlet.screenHeight * (2000 - this.endTimer)
                                            / 4000 - lift, 0);
                        } else if (this.endTimer < 1000) {
                            this.flashTimer = this.endTimer >> 2;
                        }
                    }
                    break;

                case 26:

                    image = this.bridgeImage;

                    // After 1000 player timer units the alternate picture is shown.
                    if (this.flagAltImage != null && this.player.timer > 1000) {
                        image = this.flagAltImage;
                    }
                    break;

                case 27:

                    image = this.crateBonusImage;

                    break;

                case 28:

                    image = this.signImage;
                    int c9 = sprite.timer >> 4;
                    if (sprite.active) {
                        // An active type 28 shakes by a pixel and throws debris along its front.
                        y1 = y1 - 1 + this.nextRandom(2);

                        graphics.drawImage(this.debrisImage, x1 - width / 2 - c9 % (width / 3) - 1
                                + this.nextRandom(3), y1 - height / 4 + c9 % (width / 3) / 4 - 1
                                + this.nextRandom(3), 0);
                    } else {
                        graphics.drawImage(this.debrisImage, x1 + width / 4 + this.nextRandom(3), y1 - 3
                                * height / 4 - c9 % height - this.nextRandom(2), 0);

                        if (c9 % height < height / 5) {
                            graphics.drawImage(this.bridgeImage2, x1 + width / 4 + this.nextRandom(3), y1
                                    - 3 * height / 4 - height - this.nextRandom(10), 0);
                        }

                        // The hit sprite is drawn 2 pixels lower.
                        y1 += 2;
                    }
                    break;

                default:
                    break;
                }

                if (image != null) {
                    graphics.drawImage(image, x1, y1, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
    }

    // Draws a rotated bar shaded from white to black using 16.16 fixed-point trigonometry
    private void drawCannon(Graphics graphics) {
        int phase = this.angle * 4096 / 262144;

        // Unit vectors times 45 and 7 keep 16 fraction bits until divided by 65536 below.
        int alongX = cosineValue(phase) * 45;
        int alongY = sineValue(phase) * 45;

        int acrossX = sineValue(phase) * 7;
        int acrossY = cosineValue(phase) * 7;

        int pivotX = 22 - this.cameraX;
        // Pivot at world (22, 25), converted to the screen.
        int pivotY = GameMIDlet.screenHeight - 25 + this.cameraY;

        // (nearX, nearY) sits one half-thickness off the pivot (pivotX, pivotY), at right angles to the bar's
        // direction, which gives the first corner of the near edge.
        int nearX = pivotX - acrossX / 65536;
        int nearY = pivotY - acrossY / 65536;

        // (farX1, farY1) and (farX2, farY2) are the two corners at the far end, 45 pixels along the bar
        // and 7 pixels to either side of its axis.
        int farX1 = pivotX + (alongX - acrossX) / 65536;
        int farY1 = pivotY - (alongY + acrossY) / 65536;

        int farX2 = pivotX + (alongX + acrossX) / 65536;
        int farY2 = pivotY - (alongY - acrossY) / 65536;

        // (edgeX, edgeY) is the width vector of the far edge; the loop walks it from farX1/farY1 toward
        // farX2/farY2.
        int edgeX = farX2 - farX1;
        int edgeY = farY2 - farY1;

        int sweepFarX = farX1;
        int sweepFarY = farY1;
        int sweepNearX = nearX;
        int sweepNearY = nearY;

        int red = 255;
        int green = 255;
        int blue = 255;

        // The step count is the Manhattan length of the far edge, because each step moves one
        // pixel in x or in y. If both corners round to the same pixel, steps is 0 and the divisions
        // below throw ArithmeticException.
        int steps = Math.abs(edgeX) + Math.abs(edgeY);

        // Colour step per line: a 14-pixel edge gives -255 / 14 = -18, so white fades to 255 - 14
        // * 18 = 3 rather than pure black. When steps is larger than 255 the step is 0 and the whole
        // bar stays white.
        int redStep = -255 / steps;
        int greenStep = -255 / steps;
        int blueStep = -255 / steps;

        for (int i = 0; i < steps; ++i) {
            graphics.setColor(red, green, blue);

            red += redStep;
            green += greenStep;
            blue += blueStep;

            graphics.drawLine(sweepFarX, sweepFarY, sweepNearX, sweepNearY);

            int leftX = farX2 - sweepFarX;
            int leftY = farY2 - sweepFarY;

            int crossA = edgeX * leftY;
            int crossB = leftX * edgeY;

            // Both ends only ever step by +1, so the sweep can only head toward increasing x and
            // y. If the far edge points the other way, the point moves away from farX2/farY2 instead
            // of toward it.
            if (crossA < crossB) {
                sweepFarX++;
                sweepNearX++;
            } else if (crossA > crossB) {
                sweepFarY++;
                sweepNearY++;
            } else if (leftX > leftY) {
                sweepFarX++;
                sweepNearX++;
            } else {
                sweepFarY++;
                sweepNearY++;
            }
        }

        // The base image is drawn over the pivot last.
        graphics.drawImage(this.groundImage2, pivotX, pivotY + 8, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws number with the digit images. Unless left aligned it first measures 8 pixels per digit
     * to shift x: for 305, d climbs to 100, digits 3, 0 and 5 give 24 pixels, and right alignment
     * moves x left by 24.
     */
    private void drawNumber(Graphics graphics, int number, int x, int y, int align) {
        int divisor = 1;
        int width = 8;
        boolean canDraw = false;
        if ((align & Graphics.LEFT) == 0) {  // Not left aligned: measure the width first
            int temp = 0;
            int d = 1;
            int rest = number;
            while (d > 0) {
                int digit;
                // The leading power of ten is found by growing d until the leading digit is below
                // 10; divisor keeps it for the drawing loop.
                if ((digit = rest / d) >= 10) {
                    divisor = d *= 10;
                    continue;
                }

                if (digit > 0 || d == 1) {  // Skip leading zeros
                    canDraw = true;
                }
                if (canDraw) {
                    temp += width;
                    rest -= digit * d;
                }
                d /= 10;
            }
            
            if ((align & Graphics.RIGHT) > 0) {  // Right aligned
                x -= temp;
            }
            if ((align & Graphics.HCENTER) > 0) {  // Center aligned horizontally
                x -= temp / 2;
            }
        }
        
        // Bottom alignment lifts the digits by 9 pixels, vertical centring by 4.
        if ((align & Graphics.BOTTOM) > 0) {  // Bottom aligned
            y -= 9;
        }
        if ((align & Graphics.VCENTER) > 0) {  // Center aligned vertically
            y -= 4;
        }
        
        // Now draw the digits from left to right
        while (divisor > 0) {
            int digit;
            if ((digit = number / divisor) >= 10) {
                divisor *= 10;
                continue;
            }

            if (digit > 0 || divisor == 1) {  // Skip leading zeros
                canDraw = true;
            }
            if (canDraw) {
                // x is the left edge of each digit.
                graphics.drawImage(digitImages[digit], x, y, Graphics.TOP | Graphics.LEFT);
                // Each digit advances x by its image width plus 1.
                x += digitImages[digit].getWidth() + 1;
                number -= digit * divisor;
            }
            divisor /= 10;
        }
        
    }

    /**
     * Draws the score, the energy bar, the marker toward the next target, the rising points popup
     * and the combo picture.
     */
    private void drawHud(Graphics graphics) {
        // The total score's last digit ends 7 pixels from the right edge.
        drawNumber(graphics, totalScore, GameMIDlet.screenWidth - 7, 7, Graphics.TOP | Graphics.RIGHT);

        graphics.drawImage(barFrameImage, 7, 7, 0);

        // Fill width scales the frame width by energy, less 4; a 60-pixel frame at 2000 energy
        // gives 26.
        int power = (energy * barFrameImage.getWidth()) / 4000 - 4;
        if (power < 0) {
            power = 0;
        }
        // The clip cuts the fill image to the energy.
        graphics.setClip(9, 9, power, 5);
        graphics.drawImage(barFillImage, 9, 9, 0);

        // While refillTimer runs, the bar alternates between green and yellow every 150 ms of a
        // 300 ms cycle.
        if (refillTimer > 0 && (refillTimer % 300) > 150) {
            graphics.setColor(0x00ff00);
            graphics.fillRect(9, 9, power, 5);
        } else if (refillTimer > 0) {
            graphics.setColor(0xffff00);
            graphics.fillRect(9, 9, power, 5);
        }

        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

        // markerIndex walks markerX in ascending order of position, and a 0 entry ends the list.
        // When the player passes the current entry during state 3, the next one becomes current.
        // The marker is only drawn for entries 26 to 498 units ahead.
        if (markerIndex != -1) {
            if (markerX[markerIndex] < player.getX() && gameState == E_PLAY) {
                markerIndex++;
                if (markerX[markerIndex] == 0) {
                    markerIndex = -1;
                }
            } else if (markerX[markerIndex] - player.getX() > 25 && markerX[markerIndex] - player.getX() < 499 && markerX[markerIndex] > 0 && !targetFound) {
                int itemX = markerX[markerIndex] - player.getX(); // distance ahead of the player
                // World distance ahead becomes screen pixels at 256/170, so 170 units ahead is 256
                // pixels, measured from the car's screen position.
                itemX = ((itemX << 8) / 170) + player.getScreenX() - cameraX;
                int itemY = -((markerY[markerIndex] << 8) / 170) + cameraY + GameMIDlet.screenHeight;
                // The marker stays on screen, clamped to the right edge and to the top and bottom
                // margins.
                itemX = Math.min(itemX, GameMIDlet.screenWidth - 7 * 2);
                itemY = Math.max(itemY, 12);
                itemY = Math.min(itemY, GameMIDlet.screenHeight - 22);

                graphics.setColor(0xff0000);
                graphics.fillArc(itemX, itemY, 7 * 2, 7 * 2, 0, 360);
                // The number inside the marker is the distance in units of 50.
                drawNumber(graphics, (markerX[markerIndex] - player.getX()) / 50, itemX + 4, itemY + 2, 0);

                // The hint is shown only once: markerHintShown blocks a repeat, and it appears only
                // at the first item of level setting 0 when lastOpenLevel is below 1.
                if (markerIndex == 0 && !markerHintShown && Storage.getValue(13) == 0 && lastOpenLevel < 1 && gameState == E_PLAY) {
                    markerHintShown = true;
                    lastMessage = 5;
                    showMessage(Resources.getText(124));
                }
            }
        }

        if (popupTimer > 0) {
            int numX = player.getScreenX() - cameraX;
            // The popup rises as popupTimer counts down from 1000. At 1000 it sits at the
            // player. At 0 it sits half a screen higher.
            int numY = GameMIDlet.screenHeight - (player.getScreenY() - cameraY + (GameMIDlet.screenHeight * (1000 - popupTimer)) / 2000);

            if (comboCount < 2) {
                drawNumber(graphics, popupPoints, numX, numY, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                // With a combo, the count, a separator picture and the points are drawn side by
                // side.
                drawNumber(graphics, comboCount, numX, numY, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(digitBackground, numX + 7 + 2, numY, Graphics.BOTTOM | Graphics.LEFT);
                drawNumber(graphics, popupPoints, numX + 7 + 9 + 4, numY, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        if (flashCount > 0 && gameState == 4) {
            // The sheet is a 3 by 3 grid: the first clip picks cell comboCount - 1, so a combo of
            // 2 shows the middle of the top row, while the second clip always shows the
            // bottom-right cell.
            int w = effectSheet.getWidth() / 3;
            int h = effectSheet.getHeight() / 3;
            int x = (GameMIDlet.screenWidth / 2) - w - 1;
            int y = ((GameMIDlet.screenHeight * 4) / 5) - 56;
            graphics.setClip(x, y, w, h);
            graphics.drawImage(effectSheet, x - ((comboCount - 1) % 3) * w, y - ((comboCount - 1) / 3) * h, 0);
            graphics.setClip(x + w + 2, y, w, h);
            graphics.drawImage(effectSheet, x - w + 2, y - h * 2, 0);
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        }
    }

    // Draws the letterbox frame and the elapsed-time clock
    private void drawClock(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.drawRect(0, 35, 1, GameMIDlet.screenHeight - 70 - 1);
        graphics.drawRect(GameMIDlet.screenWidth - 2, 35, 1, GameMIDlet.screenHeight - 70 - 1);
        graphics.fillRect(0, 0, GameMIDlet.screenWidth, 35);
        graphics.fillRect(0, GameMIDlet.screenHeight - 35, GameMIDlet.screenWidth, 35);

        graphics.setFont(smallFont);

        graphics.drawLine(2, 35, 5, 35); // '('
        graphics.drawLine(2, 35 + 1, 2, 35 + 3);

        graphics.drawLine(GameMIDlet.screenWidth - 3, 35, GameMIDlet.screenWidth - 3 - 3, 35); // ')'
        graphics.drawLine(GameMIDlet.screenWidth - 3, 35 + 1, GameMIDlet.screenWidth - 3, 35 + 3);

        graphics.drawLine(2, GameMIDlet.screenHeight - 35 - 1, 5, GameMIDlet.screenHeight - 35 - 1); // '('
        graphics.drawLine(2, GameMIDlet.screenHeight - 35 - 2, 2, GameMIDlet.screenHeight - 35 - 4);

        graphics.drawLine(GameMIDlet.screenWidth - 3, GameMIDlet.screenHeight - 35 - 1, GameMIDlet.screenWidth - 3 - 3, GameMIDlet.screenHeight - 35 - 1); // ')' 
        graphics.drawLine(GameMIDlet.screenWidth - 3, GameMIDlet.screenHeight - 35 - 2, GameMIDlet.screenWidth - 3, GameMIDlet.screenHeight - 35 - 4);

        // Parse time
        int minutes = replayClock / 60000;
        int seconds = (replayClock % 60000) / 1000;
        int milliseconds = (replayClock % 1000) / 10;

        int h1 = minutes / 10;
        int m1 = minutes % 10;
        int s1 = seconds / 10;
        int s2 = seconds % 10;
        int ms1 = milliseconds / 10;
        int ms2 = milliseconds % 10;

        // Widths are measured from the font, so the clock fits any small font.
        int digitW = smallFont.substringWidth(digitChars, 0, 1);
        int colonW = smallFont.substringWidth(digitChars, 10, 1);

        // Right-aligned: six digits and two colons end 8 pixels from the right edge.
        int timeX = (GameMIDlet.screenWidth - 2) - 3 * 2 - (digitW * 6 + colonW * 2);
        graphics.drawSubstring(digitChars, h1, 1, timeX, 35 + 6, Graphics.TOP | Graphics.LEFT);
        timeX += digitW;
        graphics.drawSubstring(digitChars, m1, 1, timeX, 35 + 6, Graphics.TOP | Graphics.LEFT);
        timeX += digitW;
        graphics.drawSubstring(digitChars, 10, 1, timeX, 35 + 6, Graphics.TOP | Graphics.LEFT); // colon
        timeX += colonW;
        graphics.drawSubstring(digitChars, s1, 1, timeX, 35 + 6, Graphics.TOP | Graphics.LEFT);
        timeX += digitW;
        graphics.drawSubstring(digitChars, s2, 1, timeX, 35 + 6, Graphics.TOP | Graphics.LEFT);
        timeX += digitW;
        graphics.drawSubstring(digitChars, 10, 1, timeX, 35 + 6, Graphics.TOP | Graphics.LEFT); // colon
        timeX += colonW;
        graphics.drawSubstring(digitChars, ms1, 1, timeX, 35 + 6, Graphics.TOP | Graphics.LEFT);
        timeX += digitW;
        graphics.drawSubstring(digitChars, ms2, 1, timeX, 35 + 6, Graphics.TOP | Graphics.LEFT);

        // The title blinks, with bit 1024 flipping about every second.
        if ((replayClock & 1024) == 0) {
            graphics.drawString(appTitle, 3 + 5, 35 + 6, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Linear congruential step on randomSeed, with int overflow wrapping on purpose. The low 16
     * bits scale range down, so the result lies in [0, range) as long as range*65535 fits in an
     * int. For range 6 and low bits 32768, the result is 3.
     */
    private int nextRandom(int range) {
        randomSeed = -1644122275 * randomSeed - 1644122275;
        return range * (randomSeed & 0xffff) >>> 16;
    }

    /**
     * Looks up sine with 4096 units per turn by folding sinTable's quarter wave: angle / 1024
     * picks the quadrant and the low 10 bits the index. Angle 1536 is quadrant 1 and index 512,
     * returning sinTable[511], since sine mirrors past 90 degrees.
     */
    private static int sineValue(int angle) {
        // The 4096 offset keeps small negative angles in range: -1024 gives quadrant 3 and index
        // 0, returning -sinTable[1023], close to -65536.
        int fixedAngle = angle + 4096;
        int quadrant = (fixedAngle * 4 / 4096) & 3;
        int index = angle & 1023;

        switch (quadrant) {
            case 0:
                return sinTable[index];
            case 1:
                return sinTable[1023 - index];
            case 2:
                return -sinTable[index];
            case 3:
                return -sinTable[1023 - index];
        }
        return 0;
    }

    /**
     * Cosine is sine a quarter turn, 1024 units, ahead.
     */
    private static int cosineValue(int angle) {
        return sineValue(angle + 1024);
    }

    /**
     * Runs the select or continue action of the screen on show, chosen by Storage's current screen
     * number.
     */
    private void handleActionKey() {
        switch (Storage.currentScreen()) {
            case 15:
            case 16:
                {
                    int selected = Storage.selectedIndex;
                    // Entries flagged in lockedItems cannot be chosen. The key press is ignored
                    // and the menu stays open.
                    if (lockedItems[selected]) {
                        return;
                    }
                    closeMenu();
                    // Entry 0 opens the records page; the screen it returns to depends on the
                    // list.
                    if (selected == 0) {
                        if (Storage.currentScreen() == 15) {
                            openMenu(1);
                            return;
                        }
                        openMenu(4);
                        return;
                    }
                    sound.stop();
                    levelLoaded = false;
                    // Entry 0 opens a submenu. The other entries pick level selected-1, and the
                    // level is stored both in setting 13 and in currentLevel.
                    Storage.setValue(13, selected - 1);
                    currentLevel = selected - 1;
                    // pendingRequest 1 resets the party counters on the next advance, and
                    // nextState 0 loads the level.
                    pendingRequest = 1;
                    Storage.setScreen(18);
                    gameState = -1;
                    nextState = 0;
                    return;
                }
            case 19:
                // After the score screen the round menu opens.
                closeMenu();
                openRoundMenu();
                return;
            case 20:
                {
                    int selected = Storage.selectedIndex;
                    if (lockedItems[selected]) {
                        return;
                    }
                    closeMenu();
                    // On level 11 the menu has no first entry, so indexes move up one; past index
                    // 1 they also skip 2, leaving actions 0, 1, 3, 4 and 5.
                    if (Storage.getValue(13) == 11) {
                        selected++;
                    }
                    if (selected > 1) {
                        selected++;
                    }
                    if (selected == 0) {
                        // The next level never goes past 11.
                        Storage.setValue(13, Math.min(11, Storage.getValue(13) + 1));
                        gameState = -1;
                        startRound(false);
                        Storage.setScreen(18);
                        CommandBar.addCommand(menuCommand, cursorImage);
                        return;
                    }
                    if (selected == 1) {
                        startRound(false);
                        Storage.setScreen(18);
                        CommandBar.addCommand(menuCommand, cursorImage);
                        return;
                    }
                    if (selected == 3) {
                        startRound(true);
                        Storage.setScreen(18);
                        CommandBar.addCommand(menuCommand, cursorImage);
                        return;
                    }
                    if (selected == 4) {
                        openMenu(2);
                        return;
                    }
                    if (selected == 5) {
                        Dialog.setMode(16);
                        openDialog();
                        return;
                    }
                    break;
                }
            case 21:
                // Screen 21 ends the round and shows its score.
                closeMenu();
                stopGame();
                showResultScreen(1);
                gameState = -1;
                return;
            case 22:
                closeMenu();
                stopGame();
                Dialog.setMode(16);
                openDialog();
                return;
            case 23:
                // The first action press loads the help picture and shows it; the second moves on.
                if (!finished2) {
                    helpPage1Image = loadImage(-2147483606);
                    finished2 = true;
                    Dialog.prepare(1, 0, null);
                    Util.initText(null, Resources.getText(44), 0, 0, 0, -1, -1, null);
                    Util.setText("");
                    return;
                }
                helpPage1Image = null;
                closeMenu();
                openSecondHelpPage();
                return;
            case 24:
                if (!finished2) {
                    helpPage2Image = loadImage(-2147483605);
                    finished2 = true;
                    Dialog.prepare(1, 0, null);
                    Util.initText(null, Resources.getText(44), 0, 0, 0, -1, -1, null);
                    Util.setText("");
                    return;
                }
                helpPage2Image = null;
                closeMenu();
                pendingRequest = 2;
                return;
            case 25:
                // Screen 25 passes the turn on, except in replays, and shows the turn score again
                // with one player or the ranking otherwise.
                closeMenu();
                if (!attractMode) {
                    currentPlayer++;
                }
                if (Storage.getValue(14) == 1) {
                    showResultScreen(2);
                    return;
                }
                showResultScreen(3);
                return;
            case 26:
                closeMenu();
                startRound(false);
                Storage.setScreen(18);
                CommandBar.addCommand(menuCommand, cursorImage);
                return;
            case 27:
                {
                    int selected = Storage.selectedIndex;
                    closeMenu();
                    if (selected == 0) {
                        if (Storage.getValue(14) == 1) {
                            currentPlayer = 0;
                        } else if (currentPlayer >= Storage.getValue(14)) {
                            showPrompt(3);
                            currentPlayer = 0;
                            return;
                        }
                        startRound(false);
                        Storage.setScreen(18);
                        CommandBar.addCommand(menuCommand, cursorImage);
                        return;
                    }
                    if (selected == 1) {
                        startRound(true);
                        Storage.setScreen(18);
                        CommandBar.addCommand(menuCommand, cursorImage);
                        return;
                    }
                    break;
                }
            case 29:
                // Screen 29 confirms leaving; the exit runs on the next advance.
                closeMenu();
                pendingRequest = 3;
                return;
            default:
                // Main menu, player count and options entries go to handleMenuItem.
                handleMenuItem();
                break;
        }
    }

    /**
     * Back action by screen: most return to the main menu, and in-round screens stop the round
     * first.
     */
    private void handleBackKey() {
        closeMenu();
        switch (Storage.currentScreen()) {
            case 3:
            case 4:
            case 15:
            case 19:
            case 20:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                pendingRequest = 2;
                return;
            case 16:
            // Back during a round shows its score screen.
            case 21:
                stopGame();
                gameState = -1;
                nextState = -1;
                showResultScreen(1);
                return;
            case 17:
                // Back from the records page of the level list returns to the list.
                stopGame();
                Dialog.setMode(15);
                openDialog();
                gameState = -1;
                return;
            case 22:
                stopGame();
                Dialog.setMode(16);
                openDialog();
                gameState = -1;
                return;
            case 29:
                // Back on the exit prompt returns to the main menu.
                showPrompt(2);
                break;
            default:
                break;
        }
    }

    public final void keyPressed(int keyCode, int gameAction) {
        // One key event is swallowed after the game was paused. keyRepeated and
        // keyReleased check the same flag.
        if (paused) {
            paused = false;
            return;
        }

        // Keys are ignored while a state change is pending.
        if (gameState == nextState) {
            final int key = mapKeyToAction(keyCode, gameAction);
            if (gameState == 8) {
                // On text screens fire scrolls like down (Canvas.KEY_NUM8 with Canvas.DOWN) until
                // the end, and only then asks for the action.
                if (key == 1) {
                    boolean canSetHome;
                    switch (Storage.currentScreen()) {
                        case 14:
                        case 17:
                        case 19:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                            canSetHome = true;
                            break;
                        default:
                            canSetHome = false;
                    }
                    if (canSetHome && !Util.isAtEnd()) {
                        Dialog.keyPressed(56, 6);
                    } else {
                        actionRequested = true;
                    }
                } else {
                    Dialog.keyPressed(keyCode, gameAction);
                }
                return;
            }

            if (splashState == -1) {
                if (key == 1) {
                    firePresses++;

                    // Press times are recorded only in flight and on the stunt screen.
                    if (gameState == 4 || gameState == E_PLAY) {
                        fireHeld = true;

                        // shift the earlier press times and record this one
                        for (int j = 0; j < tapTimestamps.length - 1; j++) {
                            tapTimestamps[j] = tapTimestamps[j + 1];
                        }
                        tapTimestamps[tapTimestamps.length - 1] = System.currentTimeMillis();
                    }
                    // On the records screen fire also moves forward.
                    if (gameState == 7) {
                        downPresses++;
                    }
                } else if (key == 5 && codeEntered && !attractMode && !targetFound && Storage.getValue(13) != 12) {
                    targetFound = true;
                    distanceScore = 8000;
                    hitScore = 5 * 4000;
                    bonus = (1 * 2000);

                    // The total of 30000 is set directly rather than summed.
                    totalScore = 15 * 2000;

                    endFlight(0, 4, true);
                } else if (key == 4 && codeEntered && !attractMode && !targetFound && Storage.getValue(13) != 12) {
                    // Star ends the flight with the target found but keeps the score.
                    targetFound = true;
                    endFlight(0, 4, true);
                } else if (key > 11 && gameState == 1) {
                    // the secret code
                    if (key - 10 == secretCode[codeProgress] && Storage.getValue(13) != 12) {
                        codeProgress += 1;
                        codeTimer = 3000;
                    }
                    if (codeProgress == 10) {
                        codeEntered = true;
                        codeProgress = 0;

                        // tell the player
                        nextState = 9;
                        String text = Resources.getText(120);
                        Util.openBox(15, 30, GameMIDlet.screenWidth - 30, GameMIDlet.screenHeight - 60, 0xff, 0, null);
                        setArea(15, 30, GameMIDlet.screenWidth - 30, GameMIDlet.screenHeight - 60);
                        Util.setText(text);
                    }
                } else if (key == 11 && codeEntered && !attractMode && !targetFound && Storage.getValue(13) != 12 && distanceScore < 10000) {
                    energy = 4000;
                }

                if (key == 2) {
                    upPresses++;
                } else if (key == 3) {
                    downPresses++;
                }
            } else {
                // While the splash runs, any key ends the current stage.
                splashSkipped = true;
            }
        }
    }

    /**
     * In the dialog state repeats go to Dialog; elsewhere a repeat only clears paused.
     */
    public final void keyRepeated(int keyCode, int gameAction) {
        if (gameState == 8) {
            Dialog.keyRepeated(keyCode, gameAction);
            return;
        }
        if (!paused) {
            if (gameState == 8) {
                Dialog.keyRepeated(keyCode, gameAction);
            }
            return;
        }
        paused = false;
    }

    /**
     * Releasing fire ends fireHeld; in the dialog state releases go to Dialog instead.
     */
    public final void keyReleased(int keyCode, int gameAction) {
        if (paused) {
            return;
        }
        int key = mapKeyToAction(keyCode, gameAction);

        if (gameState == 8) {
            Dialog.keyReleased(keyCode, gameAction);
        } else if (key == 1) {
            fireHeld = false;
        }
    }

    /**
     * Routes soft-key commands; they are ignored while loading or while a state change is pending.
     */
    public final void handleCommand(Command command) {
        if (gameState == 0 || gameState == 6 || gameState != nextState) {
            return;
        }

        if (command == yesCommand) {
            handleActionKey();
        } else if (command == noCommand) {
            handleBackKey();
        } else if (command == menuCommand) {
            fireHeld = false;
            pendingRequest = 2;
        } else if (command == backCommand) {
            handleBackKey();
        } else if (command == selectCommand) {
            actionRequested = true;
        } else if (command == continueCommand) {
            handleActionKey();
        } else if (command.getCommandType() == Command.BACK) {
            if (gameState != -1 && gameState != 8 && gameState != 7) {
                handleCommand(menuCommand);
                return;
            }
            if (gameState == 8 || gameState == 7) {
                handleCommand(backCommand);
                return;
            }
            if (Storage.currentScreen() == 29) {
                handleCommand(noCommand);
                return;
            }
        }

        lastCommand = command;
    }

    public final void commandAction(Command command, Displayable disp) {
    }

    public final int[][] getReservedKeys() {
        final int[][] result = {
            {4, 5}
        };
        return result;
    }

    /**
     * Maps a key to an action: 1 fire, 2 previous, 3 next, 4 star, 5 pound, and 10 plus the digit
     * for number keys. Direction digits act as directions except while aiming, where they become
     * digit codes for the code entry.
     */
    private int mapKeyToAction(int keyCode, int dRight) {
        int action = -1;
        // verticalKeys uses 2 and 8 for previous and next; otherwise 4 and 6 are used.
        if (GameMIDlet.verticalKeys) {
            if (keyCode == Canvas.KEY_NUM5) {
                action = 1; // fire
            } else if (keyCode == Canvas.KEY_NUM2 && gameState != 1) { // up
                action = 2;
            } else if (keyCode == Canvas.KEY_NUM8 && gameState != 1) { // down
                action = 3;
            } else if (keyCode == Canvas.KEY_NUM0) {
                action = 10;
            } else if (keyCode == Canvas.KEY_NUM1) {
                action = 11;
            } else if (keyCode == Canvas.KEY_NUM2) {
                action = 12;
            } else if (keyCode == Canvas.KEY_NUM3) {
                action = 13;
            } else if (keyCode == Canvas.KEY_NUM4) {
                action = 14;
            } else if (keyCode == Canvas.KEY_NUM6) {
                action = 16;
            } else if (keyCode == Canvas.KEY_NUM7) {
                action = 17;
            } else if (keyCode == Canvas.KEY_NUM8) {
                action = 18;
            } else if (keyCode == Canvas.KEY_NUM9) {
                action = 19;
            } else if (keyCode == Canvas.KEY_STAR) {
                action = 4;
            } else if (keyCode == Canvas.KEY_POUND) {
                action = 5;
            } else if (dRight == Canvas.FIRE) {
                action = 1;
            } else if (dRight == Canvas.UP) {
                action = 2;
            } else if (dRight == Canvas.DOWN) {
                action = 3;
            }
        } else {
            if (keyCode == Canvas.KEY_NUM5) {
                action = 1; // fire
            } else if (keyCode == Canvas.KEY_NUM4 && gameState != 1) { // left
                action = 2;
            } else if (keyCode == Canvas.KEY_NUM6 && gameState != 1) { // right
                action = 3;
            } else if (keyCode == Canvas.KEY_NUM0) {
                action = 10;
            } else if (keyCode == Canvas.KEY_NUM1) {
                action = 11;
            } else if (keyCode == Canvas.KEY_NUM2) {
                action = 12;
            } else if (keyCode == Canvas.KEY_NUM3) {
                action = 13;
            } else if (keyCode == Canvas.KEY_NUM4) {
                action = 14;
            } else if (keyCode == Canvas.KEY_NUM6) {
                action = 16;
            } else if (keyCode == Canvas.KEY_NUM7) {
                action = 17;
            } else if (keyCode == Canvas.KEY_NUM8) {
                action = 18;
            } else if (keyCode == Canvas.KEY_NUM9) {
                action = 19;
            } else if (keyCode == Canvas.KEY_STAR) {
                action = 4;
            } else if (keyCode == Canvas.KEY_POUND) {
                action = 5;
            } else if (dRight == Canvas.FIRE) {
                action = 1;
            } else if (dRight == Canvas.LEFT) {
                action = 2;
            } else if (dRight == Canvas.RIGHT) {
                action = 3;
            } else if (dRight == Canvas.FIRE) {
                action = 1;
            }
        }
        return action;
    }

    // background drawing
    protected final void updateBackground(int j) {
        if (bgImage == null) {
            bgImage = Resources.getImage(-2147483643);
            backgroundImage = Resources.getImage(-2147483642);
            groundImage = Resources.getImage(-2147483641);
        }

        // Off the play screen (18) the offsets wrap at the image width in fixed point, 64 steps
        // per pixel for backgroundImage and 16 for groundImage, so the ground scrolls four times
        // faster.
        if (Storage.currentScreen() != 18) {
            // A 100-pixel image wraps at 6400; j = 7000 gives 600, a 9-pixel offset.
            backgroundScroll = j % (backgroundImage.getWidth() << 6);
            groundScroll = j % (groundImage.getWidth() << 4);
            Storage.showBackground = true;
        }
    }

    protected final void paintBackground(Graphics g) {
        if (!Storage.showBackground) {
            return;
        }

        int backgroundWidth;

        // A dark red fill covers whatever the layers leave open.
        g.setColor(0x8e0606);
        g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

        // clip
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

        // The three layers are stacked from the screen bottom: ground at the
        // bottom, backgroundImage above it, and bgImage above both.
        g.drawImage(bgImage, 0, (GameMIDlet.screenHeight - backgroundImage.getHeight()) - groundImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);

        // Two copies of each scrolling layer cover the screen start as the first copy slides out.
        g.drawImage(backgroundImage, -(backgroundScroll >> 6), GameMIDlet.screenHeight - groundImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(groundImage, -(groundScroll >> 4), GameMIDlet.screenHeight, Graphics.BOTTOM | Graphics.LEFT);

        g.drawImage(backgroundImage, backgroundImage.getWidth() - (backgroundScroll >> 6), GameMIDlet.screenHeight - groundImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(groundImage, groundImage.getWidth() - (groundScroll >> 4), GameMIDlet.screenHeight, Graphics.BOTTOM | Graphics.LEFT);

        // tile the remaining width
        int bgWidth = bgImage.getWidth();
        for (int i = bgWidth; i <= GameMIDlet.screenWidth; i += bgWidth) {
            g.drawImage(bgImage, i, (GameMIDlet.screenHeight - backgroundImage.getHeight()) - groundImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        }

        backgroundWidth = backgroundImage.getWidth();
        // Two copies are already drawn, so tiling starts at twice the width less the scroll.
        for (int i = (backgroundWidth << 1) - (backgroundScroll >> 6); i <= GameMIDlet.screenWidth; i += backgroundWidth) {
            g.drawImage(backgroundImage, i, GameMIDlet.screenHeight - groundImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        }

        backgroundWidth = groundImage.getWidth();
        for (int i = (backgroundWidth << 1) - (groundScroll >> 4); i <= GameMIDlet.screenWidth; i += backgroundWidth) {
            g.drawImage(groundImage, i, GameMIDlet.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Fills the screen with a gradient in 4-pixel strips, red rising from 45 at the top to 142 at
     * the bottom while green and blue go from 4 to 6.
     */
    private static void drawGradient(Graphics graphics) {
        int segments = screenHeight / 4;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int step = 0; step < segments + 1; step++) {
            graphics.setColor(45 + ((step * 97) / segments), 4 + ((step * 2) / segments), 4 + ((step * 2) / segments));
            graphics.fillRect(0, step * 4, screenWidth, 4);
        }
    }

    private void addMarker(int x, int y) {
        // markerIndex is both the next free slot and the entry count. The arrays hold 8 entries, so
        // a ninth call before the count is reset throws ArrayIndexOutOfBoundsException.
        markerX[markerIndex] = x;
        markerY[markerIndex] = y;
        markerIndex++;
    }

    private void showMessage(String message) {
        // Only opens the message box in state 3 and not in a replay.
        if (gameState != E_PLAY || attractMode) {
            return;
        }
        nextState = 11;
        Util.openBox(15, 30, screenWidth - 30, screenHeight - 60, 255, 0, null);
        setArea(15, 30, screenWidth - 30, screenHeight - 60);
        Util.setText(message);
        firePresses = 0;
        // lastInputTime starts the 1000 ms in which state 11 drops key presses.
        lastInputTime = System.currentTimeMillis();
    }

    private void playLevelMusic() {
        int soundId = -1;
        // Each terrain's four levels share a tune (92, 93, 91); the party level 12 has 94.
        switch (Storage.getValue(13)) {
            case 0:
            case 1:
            case 2:
            case 3:
                soundId = 92;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                soundId = 93;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                soundId = 91;
                break;
            case 12:
                soundId = 94;
                break;
        }
        // Plays it when sound is on.
        if (Storage.getValue(3) == 0) {
            sound.play(soundId, -1);
        }
    }

    public final String intToString(int value) {
        return new StringBuffer().append("").append(value).toString();
    }

    private void addCommands() {
        CommandBar.add(backCommand);
        CommandBar.add(selectCommand);
        CommandBar.add(continueCommand);
        CommandBar.add(noCommand);
        CommandBar.add(yesCommand);
        CommandBar.add(menuCommand);
    }

    /**
     * Reopens the pending score screen: mode 1 as screen 19, mode 2 as screen 25, by running its
     * action.
     */
    private void updateState() {
        if (resultMode == 0) {
            return;
        }
        if (resultMode == 1) {
            Storage.setScreen(19);
            handleActionKey();
            return;
        }
        if (resultMode == 2) {
            Storage.setScreen(25);
            handleActionKey();
        }
    }

    /**
     * Saves the text box rectangle for the full-screen swap in handleInput.
     */
    private void setArea(int areaX, int areaY, int areaWidth, int areaHeight) {
        this.areaX = areaX;
        this.areaY = areaY;
        this.areaWidth = areaWidth;
        this.areaHeight = areaHeight;
    }

    /** Paints the play screen: the loading bar, the records page, the pictures of 23 and 24, or a round. */
    public final void paint(Graphics graphics) {
        int width = GameMIDlet.screenWidth;
        int height = GameMIDlet.screenHeight;
        // Loading bar: 4 of 11 steps on a 176-pixel screen fill 136 * 4 / 11 = 49 pixels; Math.min
        // keeps the fill inside the frame.
        if (gameState == 0 || gameState == 6) {
            drawGradient(graphics);
            graphics.setColor(16777215);
            graphics.drawRect(20, height / 2 - 4, width - 40, 8);
            if (loadTotal > 0) {
                graphics.fillRect(20, height / 2 - 4, (width - 40) * Math.min(loadProgress, loadTotal) / loadTotal, 8);
            }
            return;
        }
        if (gameState == 7) {
            drawGradient(graphics);
            graphics.setFont(smallFont);
            graphics.setColor(16777215);
            int top = 30;
            if (menuPage == 0) {
                // On page 0, menuLine picks which ranking page is shown.
                for (int i = 0; i < recordPages[menuLine].length; i++) {
                    graphics.drawString(recordPages[menuLine][i], 7, top + i * smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            } else {
                int iconWidth = stuntIcons.getWidth() / 6;
                // Stunt page menuLine shows the entries after the last one of the page before.
                for (int index = menuLine == 0 ? 0 : pageLastEntry[menuLine - 1] + 1; index <= pageLastEntry[menuLine]; index++) {
                    String[] lines = stuntsFound[index] ? stuntLines[index] : unknownStuntLines;
                    graphics.setClip(14, top, iconWidth, stuntIcons.getHeight());
                    graphics.drawImage(stuntIcons, 14 - index * iconWidth, top, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, width, height);
                    for (int i = 0; i < lines.length; i++) {
                        graphics.drawString(lines[i], 18 + iconWidth, top + 5 + i * smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                    // The same height rule as when the pages were split, so entries land where
                    // they were measured.
                    top += Math.max(stuntIcons.getHeight() + 7, 10 + smallFont.getHeight() * lines.length) + 5;
                }
                graphics.drawString(driverText, width / 2, height - 20, Graphics.BOTTOM | Graphics.HCENTER);
            }
            // Arrows show only when the screen can move that way.
            if (canMovePrev) {
                graphics.drawImage(arrowImage, width - 10, 30, Graphics.TOP | Graphics.LEFT);
            }
            if (canMoveNext) {
                graphics.drawImage(arrowImage, width - 10, height - 40, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        if (gameState == 10 && resultImage != null) {
            // the picture of the result, left of its text
            graphics.drawImage(resultImage, 15, 30, Graphics.TOP | Graphics.LEFT);
        }
        Image picture = Storage.currentScreen() == 23 ? helpPage1Image : Storage.currentScreen() == 24 ? helpPage2Image : null;
        if (picture != null) {
            graphics.drawImage(picture, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        // The world is drawn only on the play screen while a level is loaded.
        if (Storage.currentScreen() != 18 || cachedSprites == null || cachedObjects == null) {
            return;
        }
        // Terrain 0 for levels 0 to 3 and 12 (12 / 4 % 3 = 0), 1 for 4 to 7, and 2 for 8 to 11.
        int terrain = Storage.getValue(13) / 4 % 3;
        drawHorizon(graphics, terrain);
        // the ground, bottom up: the ground band, the second ground image, the terrain, each
        // farther one scrolling slower
        Image[] ground = {groundBand, groundImage2, terrain == 0 ? ridgeImageZero : terrain == 1 ? grassTile : ridgeImageTwo};
        int bottom = height + cameraY;
        for (int i = 0; i < 3; i++) {
            int tile = ground[i].getWidth();
            // Layer i scrolls at 1 / (i + 1) of the camera speed, so farther layers move slower.
            for (int x = -(cameraX / (i + 1) % tile); x < width; x += tile) {
                graphics.drawImage(ground[i], x, bottom, Graphics.BOTTOM | Graphics.LEFT);
            }
            bottom -= ground[i].getHeight();
        }
        // Order: scenery layers 1 to 3, sprites of layer 3, the cannon while aiming or in the
        // intro box, the car, then layer 4 of both on top, then the HUD or the replay clock.
        drawObjects2(graphics, 1);
        drawObjects2(graphics, 2);
        drawObjects2(graphics, 3);
        drawObjects(graphics, 3);
        if (gameState == 1 || gameState == 9) {
            drawCannon(graphics);
        }
        drawPlayerScene(graphics);
        drawObjects2(graphics, 4);
        drawObjects(graphics, 4);
        if (attractMode) {
            drawClock(graphics);
        } else {
            drawHud(graphics);
        }
        if (gameState == 4) {
            // the stunt: its icon from the cloak strip and its points; once shown, advance times it
            if (stuntStep > 0 && stuntIcons != null) {
                int iconWidth = stuntIcons.getWidth() / 6;
                int left = (width - iconWidth) / 2;
                graphics.setClip(left, height / 3, iconWidth, stuntIcons.getHeight());
                graphics.drawImage(stuntIcons, left - stunt * iconWidth, height / 3, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, width, height);
                drawNumber(graphics, stuntPoints, width / 2, height / 3 + stuntIcons.getHeight() + 3, Graphics.TOP | Graphics.HCENTER);
            }
            stuntShown = true;
        }
    }

    private void repaintLoading() {
        // serviceRepaints makes paint run before returning, so the bar moves during long loads on
        // this thread.
        canvas.repaint();
        canvas.serviceRepaints();
    }

    private void restoreGameScreen() {
        repaintLoading();
    }

    /** What a round left behind that startRound does not set again. */
    private void prepareNewRound() {
        Util.close();
        floatTimer = 0;
        nitroTicks = 0;
        endTimer = 0;
        gatePassed = false;
        player.timer = 0;
    }

    /** Loads the terrain of the level: one for levels 0-3 and 12, one for 4-7, one for 8-11. */
    private void chooseTerrain() {
        int terrain = Storage.getValue(13) / 4 % 3;
        ridgeImageZero = terrain == 0 ? loadImage(-2147483638) : null;
        grassTile = terrain == 1 ? loadImage(-2147483637) : null;
        ridgeImageTwo = terrain == 2 ? loadImage(-2147483636) : null;
    }

    private void closeMenu() {
        // Closes the popup and clears the soft-key command.
        Util.close();
        CommandBar.setCommand(null);
    }

    /** Opens the records page, on screen 17 from the level list 15 (menu 1) or 22 from 16 (menu 4), or the next-player menu (menu 2). */
    private void openMenu(int menu) {
        if (menu == 2) {
            // Menu 2 is a two-entry popup: the next turn or a replay.
            gameState = 8;
            nextState = 8;
            Dialog.setMode(27);
            Dialog.prepare(0, 2, null);
            Util.openPopup(2, null, Resources.getText(165), 0, 0, 0, -1, -1, null);
            Util.setItem(0, null, Resources.getText(165), 0);
            Util.setItem(1, null, Resources.getText(164), 0);
            Util.select(0);
            CommandBar.addCommand(selectCommand, null);
            CommandBar.addCommand(backCommand, null);
            return;
        }
        Storage.setScreen(menu == 1 ? 17 : 22);
        nextState = 6;
    }

    /** Opens the level list of the screen set by Dialog.setMode. */
    private void openDialog() {
        openLevelList();
    }

    /** Opens the menu after a round's result: next level, retry, replay, next player, level list. */
    private void openRoundMenu() {
        int level = Storage.getValue(13);
        // On level 11 the next-level entry is left out.
        int first = level == 11 ? 1 : 0;
        int count = 5 - first;
        lockedItems = new boolean[count];
        // the next level can be chosen once it is unlocked
        lockedItems[0] = first == 0 && level + 1 > lastOpenLevel;
        nextState = 8;
        Dialog.setMode(20);
        Dialog.prepare(0, count, null);
        Util.openPopup(count, null, Resources.getText(167), 0, 0, 0, -1, -1, null);
        for (int i = 0; i < count; i++) {
            // Texts run from 162, shifted past the missing entry; locked entries are drawn grey.
            Util.setItem(i, null, Resources.getText(162 + first + i), lockedItems[i] ? 2 : 0);
        }
        Util.select(0);
        CommandBar.addCommand(selectCommand, null);
        CommandBar.addCommand(backCommand, null);
    }

    /** Ends the round in play: its sound and panel go, and the menu music comes back. */
    private void stopGame() {
        Util.close();
        sound.stop();
        musicState = 3;
        // musicState 3 makes handleInput restart the menu tune.
        handleInput();
    }

    /** Opens screen 2 the main menu, 3 the number of players, 4 the options, or 29 leave the game. */
    private void showPrompt(int screen) {
        closeMenu();
        // Every prompt runs in the dialog state.
        gameState = 8;
        nextState = 8;
        Dialog.setMode(screen);
        if (screen == 29) {
            Dialog.prepare(1, 0, null);
            Util.initText(null, Resources.getText(153), 0, 0, 0, -1, -1, null);
            Util.setText(Resources.getText(160));
            CommandBar.addCommand(yesCommand, null);
            CommandBar.addCommand(noCommand, null);
            return;
        }
        String[] items;
        if (screen == 2) {
            // Main menu entries, in the order handleMenuItem reads them: play, options, help and
            // leave.
            items = new String[] {Resources.getText(150), Resources.getText(151), Resources.getText(152), Resources.getText(153)};
        } else if (screen == 3) {
            // One entry per player count, 1 to 4.
            items = new String[MAX_PLAYERS];
            for (int i = 0; i < MAX_PLAYERS; i++) {
                items[i] = Resources.format(158, new String[] {intToString(i + 1)});
            }
        } else {
            // Options show the current sound and screen choices, the player count and the reset
            // entry.
            items = new String[] {Resources.getText(Storage.getValue(3) == 0 ? 154 : 155),
                    Resources.getText(Storage.getValue(12) == 0 ? 156 : 157),
                    Resources.format(158, new String[] {intToString(Storage.getValue(14))}), Resources.getText(159)};
        }
        Dialog.prepare(0, items.length, null);
        Util.openPopup(items.length, null, Resources.getText(screen == 2 ? 100 : 151), 0, 0, 0, -1, -1, null);
        for (int i = 0; i < items.length; i++) {
            Util.setItem(i, null, items[i], 0);
        }
        Util.select(0);
        CommandBar.addCommand(selectCommand, null);
        // The main menu has no back command.
        if (screen != 2) {
            CommandBar.addCommand(backCommand, null);
        }
    }

    /** Leaves the first help page (23) for the second (24). */
    private void openSecondHelpPage() {
        Storage.setScreen(24);
        finished2 = false;
        // finished2 is cleared, so handleActionKey at once runs screen 24's first press and loads
        // its picture.
        handleActionKey();
        CommandBar.addCommand(continueCommand, null);
        CommandBar.addCommand(backCommand, null);
    }

    /** The entries of the main menu (2), the number of players (3) and the options (4). */
    private void handleMenuItem() {
        int screen = Storage.currentScreen();
        int selected = Storage.selectedIndex;
        if (screen == 2) {
            closeMenu();
            // With more than one player, play goes straight to level 12.
            if (selected == 0 && Storage.getValue(14) > 1) {
                // several players take turns on the party level 12
                Storage.setValue(13, 12);
                pendingRequest = 1;
                Storage.setScreen(18);
                gameState = -1;
                nextState = 0;
            } else if (selected == 0) {
                // One player: state 13 opens the level list.
                nextState = 13;
            } else if (selected == 1) {
                showPrompt(4);
            } else if (selected == 2) {
                // Help page 1 opens by running its first action at once.
                Storage.setScreen(23);
                finished2 = false;
                handleActionKey();
                CommandBar.addCommand(continueCommand, null);
                CommandBar.addCommand(backCommand, null);
            } else {
                showPrompt(29);
            }
        } else if (screen == 3) {
            // The chosen count is stored, then the options return.
            Storage.setValue(14, selected + 1);
            showPrompt(4);
        } else if (screen == 4) {
            if (selected == 0) {
                // Toggles sound; handleInput below applies it.
                Storage.setValue(3, Storage.getValue(3) == 0 ? 1 : 0);
            } else if (selected == 1) {
                Storage.setValue(12, Storage.getValue(12) == 0 ? 1 : 0);
            } else if (selected == 3) {
                // Clears saved progress.
                resetSaveData();
            }
            // Applies the changed settings before the options are shown again.
            handleInput();
            if (selected == 2) {
                showPrompt(3);
                return;
            }
            showPrompt(4);
            // The selection stays on the entry just used.
            Storage.selectedIndex = selected;
            Util.select(selected);
        }
    }
}
