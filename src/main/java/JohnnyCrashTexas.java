import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class JohnnyCrashTexas extends GameMIDlet implements GameEventListener, CommandListener
{
    private int keyState;
    private boolean dirty = false;
    private int fromState;
    private int transitionTimer = 0;
    private int toState;
    private int comboIndex = 0;
    private int freezeTimer;
    private int[] stepPattern = {8, 3, 9, 2, 7, 2, 7, 2, 7, 4};
    boolean saveDisabled = false;
    private int[] cards = new int[8];
    private int[] chips = new int[8];
    private int speedBoost = 0;
    boolean gameInProgress = false;
    private int splashState = -1;
    private int splashDeadline;
    private boolean splashSkipped = false;
    private int splashPage;
    private Image logoImage;
    private Image splashImage;
    private Image stageImage;
    private Image dramaImage;
    private Image landImage;
    private int groundY;
    private int horizonY;
    private int horizonOffset;
    private int dragX = 0;
    private Command exitCmd = null;
    private Image cursorImage = null;
    private Command cmdYes;
    private Command cmdNo;
    private Command cmdContinue;
    private Command cmdBack;
    private Command cmdMenu;
    private boolean imagesLoaded;
    private boolean introPlaying;
    private int screen;
    private int screenAfter;
    private int carX;
    private int carY;
    private int carAngle;
    private boolean airborne;
    int speed;
    int bgX;
    int bgY;
    int bgOffset0;
    int bgOffset1;
    int bgOffset2;
    int bgOffset3;
    private Image terrainImage;
    private Image terrainImage2;
    private Image bgImage0;
    private Image bgImage1;
    private Image bgImage2;
    private Image grassImage;
    private Image grassImage2;
    private Image horizonImage;
    private Image fgImage0;
    private Image fgImage1;
    private int shake;
    private int shakeAngle;
    private Sprite playerSprite;
    private Image[] headFrames = new Image[7];
    private Image[] wheelFrames = new Image[7];
    private Image bgImage3;
    private Image skyImage;
    private Image bgImage4;
    private Image playerEmblem;
    private int emblemOffset;
    private int enemyState = 0;
    private Sprite enemySprite;
    private int enemyTimer = 0;
    private int enemyX = 0;
    private int enemyY = 0;
    private static final int[] bossFrames = {2, 9, 9, 11, 11, 11, 2};
    private static final int[] frameOffsets = {-13, -7, -3, -1, 3, 8, 11};
    private Sprite[] groundMobs = null;
    private Image alertImage;
    private Image greenAlertImage;
    private Image warnImage;
    private Image timerImage;
    private Image explosionImage;
    private Image barrelImage;
    private Image skyImage2;
    private Image explosionImage2;
    private Image brakeImage;
    private Image ammoImage;
    private Image rageImage;
    private Image healthImage;
    private Image heartImage;
    private Image barrierImage;
    private Image bannerImage;
    private Image hpBarImage;
    private Image growImage;
    private Image goalImage;
    private Image playerImage2;
    private Image bossImage;
    private Image flagImage;
    private Image flagImage2;
    private int scoreValue;
    private int bestScore;
    private Sprite[] vehicles = null;
    private Image wallpaperImage;
    private Image helpImage;
    private int cameraY;
    private int barY;
    private int hitCooldown;
    private int comboCount;
    private static int[] sineTable = new int[1024];
    private int distance;
    private int maxDistance;
    private int distanceY;
    private int prize;
    private int bonusPrize;
    private int pulse;
    private int decay;
    private int elapsed;
    private int flashTimer;
    private int flashTimer2;
    private int laneHeight;
    private Image rollImage;
    private Image debrisImage;
    private Image digitsImage;
    private Image iceImage;
    private Image fogImage;
    private Image sensorImage;
    private int segmentStart;
    private int[] playerHp = new int[10];
    private int[] playerSpeed = new int[10];
    private int[] playerLane = new int[10];
    private int firstHitDelay;
    private int comboDelay;
    private boolean overlayVisible = false;
    private int springX;
    private int springY;
    private int respawnAge;
    private boolean wallMode;
    private Image cloakImage;
    private static final int[] CHAPTER_IDS = {71, 72, 73, 74, 75, 76};
    private String[][] descriptionPages;
    private String[][] levelTexts = new String[6][];
    private String[] objectivesText;
    private boolean[] unlockedLevels = new boolean[6];
    private boolean[] achievements = new boolean[6];
    private String driverText;
    private int hyperIndex;
    private int hyperEnergy;
    private boolean hyperActive;
    private boolean secondTouch;
    private int[] bestTimes = new int[6];
    private int[] targetTimes = new int[6];
    private int healTimer;
    private int panelY = GameMIDlet.screenHeight - 66;
    private Image panelImage;
    private Image timerFront;
    private Image timerBack;
    private boolean usedSpecial;
    private int velocityX;
    private int velocityY;
    private int directionX;
    private int directionY;
    private Image[] digitImages = new Image[10];
    private Image digitBackground;
    private Image elementsImage;
    private static final int[][] HERMITE_MATRIX = {{2, -2, 1, 1}, {-3, 3, -2, -1}, {0, 0, 1, 0}, {1, 0, 0, 0}};
    private long[] splineX = new long[4];
    private long[] splineY = new long[4];
    private long[] splineCoeffX = new long[4];
    private long[] splineCoeffY = new long[4];
    private long[] splineT = new long[4];
    private long[] splineTmp = new long[4];
    private long[] splineResult = new long[4];
    private short[] pathX = new short[256];
    private short[] pathY = new short[256];
    private int pathLength;
    private int pathIndex;
    private int zoomBase;
    private int zoom;
    private int pathTimer;
    private String appTitle;
    private Font smallFont;
    private Font boldFont;
    private String[] splashTitleLines;
    private String[][] splashPages;
    private int[] rotatedPixels = new int[128];
    private int minigameX;
    private int minigameY;
    private boolean minigameHit;
    private int loadProgress;
    private int loadTotal;
    private boolean[] levelFlags;
    private boolean minigameOn;
    private boolean vibraEnabled = false;
    private boolean tutorialSeen = false;
    private static final int[] HEAD_TEXT_IDS = {80, 81, 82, 83, 84, 85};
    private static final int[] CAR_TEXT_IDS = {139, 140, 141, 142, 143, 144};
    private static final int[] INFO_TEXT_IDS = {88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99};
    private static final int[] LEVEL_NAME_IDS = {50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 31};
    private static final int[] LEVEL_SCORES = {3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, 11000, 12000, 13000, 14000,
            20000};
    private static final int[] LEVEL_STARS = {2, 5, 6, 7, 7, 7, 7, 7, 6, 5, 4, 1};
    private int[] levelScores = new int[12];
    private int lastLevel;
    private int vehicleDamage;
    private int musicState = -1;
    private int previousScreen;
    private int[] menuValues = new int[4];
    private int menuIndex;
    private int menuTop;
    private int menuCount;
    private int menuTimer;
    private long[] frameTimes = new long[3];
    private long lastFrameTime;
    private Sprite[] effectSprites = new Sprite[5];
    private Image[] arrowImages = new Image[4];
    private Image megaImage;
    private boolean screenWide;
    private Image exitImage;
    private Image exitImage2;
    private boolean paused = false;
    private boolean splashHidden = false;
    private int regionX;
    private int regionY;
    private int regionW;
    private int regionH;
    private boolean cleanedUp = false;
    private int teleportTimer;
    private int offset = 0;
    private boolean keyLocked;
    private String digitChars = "0123456789:";
    private int bonusUseAge = 0;
    private boolean exitConfirm = false;
    private Command backCommand;

    protected final void initGame() {
        playerSprite = new Sprite(1);
        playerSprite.anchorX = 15;
        playerSprite.anchorY = 15;
        // fixed-point (16.16) sine table built by an incremental oscillator
        int i1 = 0;
        int i2 = 65536;
        // Each step nudges the cosine term by minus the sine times 100/65536 of a unit, then
        // updates the sine from the new cosine. That small angle step of about 0.0015 radians
        // means 1024 entries span only about 1.56 radians, roughly a quarter turn, so an index
        // grows from 0 toward 1.0 (65536) near the end. Updating the sine from the already-updated
        // cosine keeps the amplitude from drifting outward the way a plain forward-Euler step
        // would.
        for (int i3 = 0; i3 < 1024; i3++) {
            sineTable[i3] = i1;
            // The right shift truncates toward negative infinity, so the rounding error of each
            // step is biased slightly downward. Over 1024 steps it stays small, but a larger
            // multiplier than 100 would grow both the step and the accumulated error.
            i2 -= i1 * 100 >> 16;
            i1 += i2 * 100 >> 16;
        }
        screen = -1;
        screenAfter = -1;
        smallFont = Font.getFont(0, 0, 8);
        boldFont = Font.getFont(0, 1, 16);
        Storage.setDefault(6, 1);
        appTitle = Resources.getText(100);
        for (int i3 = 0; i3 < 5; i3++) {
            effectSprites[i3] = new Sprite(31);
        }
        comboIndex = 0;
        freezeTimer = 0;
        saveDisabled = false;
    }

    protected final void resumeGame() {
        paused = false;
        Util.vibrate(0);
        musicState = 3;
        sound.stop();
        if (screen != -1 && screen != 8 && screen != 7) {
            setCommand(exitCmd);
        }
        if (screen == 0) {
            restoreGameScreen();
        }
    }

    protected final void pauseGame() {
        paused = true;
        musicState = -1;
        sound.stop();
        if (screen != -1 && screen != 8 && screen != 7) {
            setCommand(exitCmd);
        }
    }

    private void resetSaveData() {
        // Opening the "Car" record for output and closing it with nothing written leaves an empty
        // record. Reading it back then hits end of stream, and every field decodes from -1 rather
        // than landing in the catch branch. The defaults are restored afterwards.
        Storage.openOutput("Car");
        Storage.close();
        loadSaveData();
        Storage.setDefault(6, 1);
    }

    protected final void loadSaveData() {
        try {
            DataInputStream stream = Storage.openInput("Car");
            // The order of reads here must match the order of writes in saveData exactly: the
            // flags byte, twelve level scores, the last level, the vibration flag, then the
            // tutorial flag. Any added field must go in the same position in both methods.
            int read = stream.read();
            for (int i1 = 0; i1 < 12; i1++) {
                // DataInputStream.read returns a single unsigned byte from 0 to 255, or -1 at the
                // end of the stream. A truncated record leaves -1 values here rather than
                // throwing, so a short file yields scores of -1.
                levelScores[i1] = stream.read();
            }
            lastLevel = stream.read();
            vibraEnabled = stream.read() == 1;
            tutorialSeen = stream.read() == 1;
            Storage.close();
            // unlocked levels are packed as bits of the first byte
            for (int i1 = 0; i1 < 6; i1++) {
                // Bit i of the first byte holds level i, so a byte of 5 (binary 101) unlocks
                // levels 0 and 2. Only six bits are read, so bits 6 and 7 are ignored.
                unlockedLevels[i1] = (read & 1 << i1) > 0;
            }
            // Value 7 set to 0 records that the "Car" record was read without an exception.
            // saveData writes only while it stays 0.
            Storage.setValue(7, 0);
        } catch (Exception e1) {
            // Any failure, such as a missing record, resets every field to its starting value and
            // sets value 7 to 1. That blocks later saves through saveData until value 7 is cleared
            // again.
            Storage.setValue(7, 1);
            for (int i1 = 0; i1 < 12; i1++) {
                levelScores[i1] = 0;
            }
            lastLevel = 0;
            for (int i1 = 0; i1 < 6; i1++) {
                unlockedLevels[i1] = false;
            }
            vibraEnabled = false;
            tutorialSeen = false;
        }
        try {
            // The "Gen" record is read independently of "Car", so a missing "Gen" record clears
            // only the achievements and leaves the other data and value 7 untouched.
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

    protected final void saveData() {
        if (!saveDisabled) {
            try {
                if (Storage.getValue(7) == 0) {
                    int i1 = 0;
                    for (int i2 = 0; i2 < 6; i2++) {
                        // This packs the unlock flags into one byte using the same bit layout that
                        // loadSaveData unpacks.
                        i1 |= (unlockedLevels[i2] ? 1 : 0) << i2;
                    }
                    DataOutputStream stream = Storage.openOutput("Car");
                    stream.write(i1);
                    for (int i2 = 0; i2 < 12; i2++) {
                        // DataOutputStream.write keeps only the low 8 bits, so a score above 255
                        // wraps (300 is stored as 44). Scores must stay within 0 to 255 to survive
                        // a save.
                        stream.write(levelScores[i2]);
                    }
                    stream.write(lastLevel);
                    stream.write(vibraEnabled ? 1 : 0);
                    stream.write(tutorialSeen ? 1 : 0);
                    Storage.close();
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

    protected final void loadSplashImages() {
        logoImage = Resources.getImage(-2147483645);
        splashImage = Resources.getImage(-2147483644);
        Resources.collect();
    }

    protected final void releaseSplashImages() {
        logoImage = null;
        splashImage = null;
    }

    protected final boolean updateSplash(int time) {
        if (splashState == -1) {
            splashDeadline = time + 1000;
            splashState = 0;
            splashSkipped = false;
        }
        // Each state advances either when its deadline has passed or on a skip. The skip flag is
        // cleared on every transition so that one key press never skips two stages.
        if (splashState == 0 && (splashDeadline < time || splashSkipped)) {
            splashDeadline = time + 3000;
            splashTitleLines = Util.wrapText(Resources.getText(63), GameMIDlet.screenWidth - 30, boldFont);
            // The height left for the text pages is the screen height minus 45 pixels of margins,
            // minus the height of the wrapped title. For example, on a 320-pixel screen with a
            // 2-line title in an 18-pixel font, that leaves 320 - 45 - 36 = 239 pixels.
            int i2 = GameMIDlet.screenHeight - 45 - boldFont.getHeight() * splashTitleLines.length;
            splashPages = Util.splitPages(Resources.getText(64), i2, GameMIDlet.screenWidth - 30, smallFont);
            splashPage = 0;
            splashState = 1;
            splashSkipped = false;
        }
        if (splashState == 1 && (splashDeadline < time || splashSkipped)) {
            splashDeadline = time + 3000;
            splashPage++;
            // After the last text page the sequence moves to the image stage. Music starts only
            // when value 3 is 0.
            if (splashPage >= splashPages.length) {
                splashState = 2;
                if (Storage.getValue(3) == 0) {
                    sound.play(88, -1);
                    musicState = 0;
                }
            }
            splashSkipped = false;
        }
        if (splashState == 2) {
            // With no splash image loaded, the image stage ends at once instead of showing an
            // empty screen.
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

    protected final void drawSplash(Graphics graphics) {
        if (splashState == 0) {
            if (splashHidden) {
                return;
            }
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if (logoImage != null) {
                graphics.drawImage(logoImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, 3);
            }
        }
        if (splashState == 1) {
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(3158064);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(16711680);
            graphics.setFont(boldFont);
            int i1 = 15;
            for (int i2 = 0; i2 < splashTitleLines.length; i2++) {
                graphics.drawString(splashTitleLines[i2], GameMIDlet.screenWidth / 2, i1, 17);
                i1 += boldFont.getHeight();
            }
            i1 += 15;
            graphics.setColor(16777215);
            graphics.setFont(smallFont);
            // splashPage stays below splashPages.length while the state is 1, because updateSplash
            // switches to state 2 as soon as the page index reaches the end.
            for (int i2 = 0; i2 < splashPages[splashPage].length; i2++) {
                graphics.drawString(splashPages[splashPage][i2], GameMIDlet.screenWidth / 2, i1, 17);
                i1 += smallFont.getHeight();
            }
        }
        if (splashState == 2) {
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(4064256);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if (splashImage != null) {
                graphics.drawImage(splashImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, 3);
            }
        }
    }

    private void advanceLoading() {
        // Progress counts only while screen is 0 or 6, so loading from any other screen gives no
        // progress repaints.
        if (screen == 0 || screen == 6) {
            loadProgress++;
            repaintLoading();
        }
    }

    private static Image loadImage(int id) {
        return Resources.getImage(id);
    }

    private void loadCloakImage() {
        if (cloakImage == null) {
            cloakImage = loadImage(-2147483600);
        }
    }

    private void releaseTexts() {
        for (int i1 = 0; i1 < 6; i1++) {
            levelTexts[i1] = null;
        }
        objectivesText = null;
        driverText = null;
        descriptionPages = null;
    }

    /**
     * The cleanedUp flag limits this method to a single Resources.collect call, and nothing shown
     * here resets it.
     */
    private void collectOnce() {
        if (cleanedUp) {
            return;
        }
        Resources.collect();
        cleanedUp = true;
    }

    private void startLoading(int flags) {
        loadTotal = 0;
        // loadTotal must equal the number of advanceLoading calls that will run. loadGameImages
        // always makes eight calls, whichever branch it takes, which matches the 8 added for flag
        // 1.
        if ((flags & 1) > 0 && !imagesLoaded) {
            loadTotal += 8;
        }
        if ((flags & 4) > 0 && cloakImage == null) {
            loadTotal += 0;
        }
        if ((flags & 2) > 0) {
            loadTotal += 3;
        }
        loadProgress = 0;
        repaintLoading();
    }

    private void loadFrameImages() {
        for (int i1 = 0; i1 < 7; i1++) {
            headFrames[i1] = loadImage(-2147483623 + i1);
            wheelFrames[i1] = loadImage(-2147483616 + i1);
        }
    }

    private void loadGameImages() {
        // bgImage2 acts as the marker that this first group is already loaded. Since it is
        // assigned partway through the group, the images after it are assumed present whenever it
        // is non-null.
        if (bgImage2 == null) {
            bgImage4 = loadImage(-2147483608);
            playerEmblem = loadImage(-2147483607);
            grassImage = loadImage(-2147483632);
            greenAlertImage = loadImage(-2147483640);
            warnImage = loadImage(-2147483639);
            bgImage1 = loadImage(-2147483634);
            bgImage2 = loadImage(-2147483633);
            advanceLoading();
            skyImage = loadImage(-2147483609);
            flagImage = loadImage(-2147483577);
            flagImage2 = loadImage(-2147483576);
            bossImage = loadImage(-2147483581);
            wallpaperImage = loadImage(-2147483575);
            helpImage = loadImage(-2147483574);
            heartImage = loadImage(-2147483578);
            barrierImage = loadImage(-2147483580);
            ammoImage = loadImage(-2147483573);
            debrisImage = loadImage(-2147483566);
            digitsImage = loadImage(-2147483565);
            iceImage = loadImage(-2147483563);
            fogImage = loadImage(-2147483562);
            healthImage = loadImage(-2147483571);
            advanceLoading();
            goalImage = loadImage(-2147483568);
            playerImage2 = loadImage(-2147483567);
            timerImage = loadImage(-2147483584);
            explosionImage = loadImage(-2147483583);
            explosionImage2 = loadImage(-2147483586);
            brakeImage = loadImage(-2147483585);
            hpBarImage = loadImage(-2147483570);
            growImage = loadImage(-2147483569);
            advanceLoading();
        } else {
            // These three calls stand in for the three progress steps of the skipped branch, so
            // the progress count still reaches the same total.
            advanceLoading();
            advanceLoading();
            advanceLoading();
        }
        for (int i1 = 0; i1 < 10; i1++) {
            digitImages[i1] = loadImage(-2147483599 + i1);
        }
        rollImage = loadImage(-2147483588);
        digitBackground = loadImage(-2147483589);
        advanceLoading();
        // loadCloakImage loads only when cloakImage is null, so calling it again here reuses an
        // image that is already loaded.
        loadCloakImage();
        advanceLoading();
        loadFrameImages();
        advanceLoading();
        sensorImage = loadImage(-2147483561);
        barrelImage = loadImage(-2147483582);
        skyImage2 = loadImage(-2147483587);
        rageImage = loadImage(-2147483572);
        bannerImage = loadImage(-2147483579);
        elementsImage = loadImage(-2147483624);
        timerFront = loadImage(-2147483626);
        timerBack = loadImage(-2147483625);
        advanceLoading();
        arrowImages[0] = loadImage(-2147483604);
        arrowImages[1] = loadImage(-2147483603);
        arrowImages[2] = loadImage(-2147483602);
        arrowImages[3] = loadImage(-2147483601);
        alertImage = loadImage(-2147483627);
        fgImage1 = loadImage(-2147483631);
        grassImage2 = loadImage(-2147483628);
        horizonImage = loadImage(-2147483630);
        fgImage0 = loadImage(-2147483629);
        advanceLoading();
        // imagesLoaded is set only after every image has been requested, so an exception partway
        // through leaves the flag false and startLoading counts the full 8 steps on the next
        // attempt.
        imagesLoaded = true;
        Resources.collect();
    }

    private void releaseFrameImages() {
        for (int i1 = 0; i1 < 7; i1++) {
            headFrames[i1] = null;
            wheelFrames[i1] = null;
        }
    }
}
