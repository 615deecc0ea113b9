import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public class JohnnyCrashTexas extends GameMIDlet implements GameEventListener, CommandListener {


    private int dialogState;
    boolean paused = false;
    private int[] slotValues = new int[8];
    int cursorX;
    private boolean stateFlag = false;
    private Image backgroundImage;
    private int cannonX;
    private int cannonY;
    private int dragOffset = 0;
    private boolean finished;
    private int gameState;
    private int nextState;
    private int carX;
    private int carY;
    private Sprite player;
    private int bonusTimer;
    private int bonusCount = 0;
    private Sprite targetSprite;
    private int bestTime = 0;
    private int bonusTimer2 = 0;
    private int flashTimer = 0;
    private Sprite[] cachedSprites = null;
    private Sprite[] cachedObjects = null;
    private int cooldown;
    private int freezeTimer;
    private int elapsedTicks;
    private boolean[] levelCleared = new boolean[6];

    // Hermite spline basis
    private static final int[][] MATRIX = {
        {2, -2, 1, 1},
        {-3, 3, -2, -1},
        {0, 0, 1, 0},
        {1, 0, 0, 0}};
    private long[] mp_bigVec0 = new long[4];
    private long[] mp_temp0 = new long[4];
    private long[] mp_temp1 = new long[4];
    private long[] mp_temp2 = new long[4];
    private long[] mp_temp3 = new long[4];
    private long[] mp_temp4 = new long[4];
    private long[] mp_temp5 = new long[4];
    private short[] historyX = new short[256];
    private short[] historyY = new short[256];
    private int cameraAngle;
    private int cameraZoom;
    private int[] commandBuffer = new int[128];
    private int commandReadPos;
    private int commandSkipPos;
    private boolean attractMode;
    private boolean bonusEnabled;


    private static final int[] ROUND_POINTS = new int[]{
        3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, 11000, 12000, 13000, 14000, 20000
    };

    private static final int[] ROUND_MULTIPLIERS = new int[]{2, 5, 6, 7, 7, 7, 7, 7, 6, 5, 4, 1};
    private int[] bestScores2 = new int[12];
    private int bestRound;
    private int pendingAction = -1;
    private Image[] resultImages = new Image[4];

    private Image carImage;
    private boolean gameOver;

    private void advanceTick(int delta) {
        if (gameState == 3) {
            // Each 256 units of angle make one spline segment. Carrying the overflow into
            // cameraZoom moves the window of four history points forward by one.
            cameraAngle += delta;
            if (cameraAngle >= 256) {
                cameraAngle -= 256;
                cameraZoom++;
            }

            // Powers of the spline parameter and their first and second derivatives
            mp_temp0[3] = 1L;
            // Fixed-point powers of the parameter t = cameraAngle in [0,255]: before scaling, t^3
            // reaches 255^3 = 16581375, which still fits in an int, but the long keeps the later
            // matrix products from overflowing.
            mp_temp0[2] = mp_temp0[3] * (long) cameraAngle;
            mp_temp0[1] = mp_temp0[2] * (long) cameraAngle;
            mp_temp0[0] = mp_temp0[1] * (long) cameraAngle;
            mp_temp1[3] = 0L;
            mp_temp1[2] = 1L;
            mp_temp1[1] = 2 * cameraAngle;
            mp_temp1[0] = 3 * cameraAngle * cameraAngle;
            mp_temp2[3] = 0L;
            mp_temp2[2] = 0L;
            mp_temp2[1] = 2L;
            mp_temp2[0] = 6 * cameraAngle;
            // Rescale each power to a common 16.16 weight: t^3 >> 8, t^2 unshifted, t << 8, 1 <<
            // 16. At t = 128 this gives 8192, 16384, 32768, 65536, so every term is t/256 raised
            // to its power, times 65536.
            mp_temp0[0] >>= 8;
            mp_temp1[0] >>= 8;
            mp_temp2[0] >>= 8;
            mp_temp0[1] <<= 0;
            mp_temp1[1] <<= 0;
            mp_temp2[1] <<= 0;
            mp_temp0[2] <<= 8;
            mp_temp1[2] <<= 8;
            mp_temp2[2] <<= 8;
            mp_temp0[3] <<= 16;
            mp_temp1[3] <<= 16;
            mp_temp2[3] <<= 16;


            // Row vector times the basis matrix gives the four blend weights for position (temp3),
            // first derivative (temp4) and second derivative (temp5). Column order matches
            // mp_bigVec0: p0, p1, tangent at p0, tangent at p1.
            for (int i = 0; i < 4; i++) {
                mp_temp3[i] = mp_temp0[0] * MATRIX[0][i]
                        + mp_temp0[1] * MATRIX[1][i]
                        + mp_temp0[2] * MATRIX[2][i]
                        + mp_temp0[3] * MATRIX[3][i];
                mp_temp4[i] = mp_temp1[0] * MATRIX[0][i]
                        + mp_temp1[1] * MATRIX[1][i]
                        + mp_temp1[2] * MATRIX[2][i]
                        + mp_temp1[3] * MATRIX[3][i];
                mp_temp5[i] = mp_temp2[0] * MATRIX[0][i]
                        + mp_temp2[1] * MATRIX[1][i]
                        + mp_temp2[2] * MATRIX[2][i]
                        + mp_temp2[3] * MATRIX[3][i];
            }

            // Path points live in a 256-entry ring indexed by segment number; the & 0xFF wraps
            // cameraZoom so it may grow without bound.
            short cx0 = historyX[(cameraZoom & 0xFF)];
            short cy0 = historyY[(cameraZoom & 0xFF)];
            short cx1 = historyX[(cameraZoom + 1 & 0xFF)];
            short cy1 = historyY[(cameraZoom + 1 & 0xFF)];
            short cxm1 = 0;
            short cym1 = 0;
            // On the first segment there is no earlier sample, so the previous point is taken as 0
            // rather than reading a wrapped slot.
            if (cameraZoom > 0) {
                cxm1 = historyX[(cameraZoom - 1 & 0xFF)];
                cym1 = historyY[(cameraZoom - 1 & 0xFF)];
            }
            short cx2 = historyX[(cameraZoom + 2 & 0xFF)];
            short cy2 = historyY[(cameraZoom + 2 & 0xFF)];
            mp_bigVec0[0] = (long) cx0;
            mp_bigVec0[1] = (long) cx1;
            // Tangents are central differences halved, (next - previous) / 2, as in a Catmull-Rom
            // spline. With cx1 = 40 and cxm1 = 10 the tangent is 15.
            mp_bigVec0[2] = ((long) cx1 - (long) cxm1 >> 1);
            mp_bigVec0[3] = ((long) cx2 - (long) cx0 >> 1);
            // The position weights carry a 16-bit scale, so the sum is shifted back by 16. The
            // velocity and curvature sums below stay scaled and are only cut down by >> 7 where
            // they are used.
            int x = (int) (mp_bigVec0[0] * mp_temp3[0]
                    + mp_bigVec0[1] * mp_temp3[1]
                    + mp_bigVec0[2] * mp_temp3[2]
                    + mp_bigVec0[3] * mp_temp3[3] >> 16);
            int vx = (int) (mp_bigVec0[0] * mp_temp4[0]
                    + mp_bigVec0[1] * mp_temp4[1]
                    + mp_bigVec0[2] * mp_temp4[2]
                    + mp_bigVec0[3] * mp_temp4[3]);
            mp_bigVec0[0] = (long) cy0;
            mp_bigVec0[1] = (long) cy1;
            mp_bigVec0[2] = ((long) cy1 - (long) cym1 >> 1);
            mp_bigVec0[3] = ((long) cy2 - (long) cy0 >> 1);
            int y = (int) (mp_bigVec0[0] * mp_temp3[0]
                    + mp_bigVec0[1] * mp_temp3[1]
                    + mp_bigVec0[2] * mp_temp3[2]
                    + mp_bigVec0[3] * mp_temp3[3] >> 16);
            int vy = (int) (mp_bigVec0[0] * mp_temp4[0]
                    + mp_bigVec0[1] * mp_temp4[1]
                    + mp_bigVec0[2] * mp_temp4[2]
                    + mp_bigVec0[3] * mp_temp4[3]);
            // The sign of the second derivative of y picks the player pose: negative curvature
            // gives state 2, anything else state 1.
            int curve = (int) (mp_bigVec0[0] * mp_temp5[0]
                    + mp_bigVec0[1] * mp_temp5[1]
                    + mp_bigVec0[2] * mp_temp5[2]
                    + mp_bigVec0[3] * mp_temp5[3]);

            player.setPosition(x, y);
            player.accelX = vx >> 7;
            player.accelY = vy >> 7;
            if (curve < 0) {
                player.state = 2;
            } else {
                player.state = 1;
            }
        }
        // Process the next queued command once its time has come.
        int cmdTime;
        if ((cmdTime = commandBuffer[commandReadPos & 0x7F]) != 0 && elapsedTicks >= cmdTime) {
            // Skip the time word. Each case below must then consume exactly as many operands as
            // commandLength reports for it, or skipExpiredCommands will drift out of step.
            commandReadPos++;
            Sprite lc;
            switch (commandBuffer[commandReadPos++ & 0x7F]) {
                case 18:
                    // The operand indexes cachedSprites or cachedObjects. Both are nulled in
                    // showRoundResult, so commands must not run after that.
                    lc = cachedSprites[commandBuffer[commandReadPos++ & 0x7F]];
                    lc.active = false;
                    beginPhase(0, 0);
                    bestTime = 2000;
                    break;
                case 17:
                    beginPhase(2, 0);
                    bonusTimer = 3000;
                    player.accelY = 1000000;
                    player.accelX = 1400000;
                    bonusTimer2 = 2500;
                    break;

                case 7:
                    resetCounters();
                    flashTimer = 1600;
                    break;

                case 10:
                    bonusTimer = 3000;
                    resetCounters();
                    beginPhase(4, 0);
                    break;

                case 2:
                    lc = cachedObjects[commandBuffer[commandReadPos++ & 0x7F]];
                    lc.active = false;
                    resetCounters();
                    player.state = 5;
                    break;
                case 3:
                    lc = cachedObjects[commandBuffer[commandReadPos++ & 0x7F]];
                    lc.active = false;
                    resetCounters();
                    player.state = 7;
                    break;
                case 4:
                    lc = cachedObjects[commandBuffer[commandReadPos++ & 0x7F]];
                    lc.accelX = 0;
                    lc.active = false;
                    player.moveTo(lc.getX()
                            - lc.width / 6, lc.getY()
                            + 3 * lc.height / 4);
                    player.state = 4;
                    break;
                case 5:
                    lc = cachedObjects[commandBuffer[commandReadPos++ & 0x7F]];
                    lc.accelX = commandBuffer[commandReadPos++ & 0x7F];
                    lc.accelY = commandBuffer[commandReadPos++ & 0x7F];
                    lc.spin = -1200;
                    lc.active = false;
                    // Halve horizontal speed and pin the player at y = 10 with no vertical motion
                    // or spin.
                    player.accelX /= 2;
                    player.moveTo(player.getX(), 10);
                    player.accelY = 0;
                    player.spin = 0;
                    player.state = 4;
                    break;
                case 11:
                    lc = cachedSprites[commandBuffer[commandReadPos++ & 0x7F]];
                    lc.active = false;
                    resetCounters();
                    player.state = 6;
                    break;
                case 13:
                    lc = cachedObjects[commandBuffer[commandReadPos++ & 0x7F]];
                    lc.active = false;
                    resetCounters();
                    player.state = 6;
                    break;
                case 14:
                    lc = cachedObjects[commandBuffer[commandReadPos++ & 0x7F]];
                    lc.active = false;
                    resetCounters();
                    break;

                case 16:
                    lc = cachedObjects[commandBuffer[commandReadPos++ & 0x7F]];
                    lc.active = false;
                    resetCounters();
                    player.state = 4;
                    player.moveTo(lc.getX() + lc.width / 3, lc.getY() + 2 * lc.height / 3);
                    break;
                case 15:
                    lc = cachedObjects[commandBuffer[commandReadPos++ & 0x7F]];
                    lc.active = false;
                    resetCounters();
                    lc.accelX = 0;
                    lc.variant = 4;
                    player.state = 5;
                    break;
                case 6:
                    lc = cachedSprites[commandBuffer[commandReadPos++ & 0x7F]];
                    lc.active = false;
                    resetCounters();
                    lc.accelX = -128000;
                    lc.accelY = -1536000;
                    player.accelX += 200000;
                    beginPhase(3, 0);
                    break;
                case 12:
                    lc = cachedSprites[commandBuffer[commandReadPos++ & 0x7F]];
                    lc.active = false;
                    lc.accelX = 1000000;
                    lc.spin = -685;
                    player.accelX += 100000;
                    break;
                case 8:
                    lc = cachedSprites[commandBuffer[commandReadPos++ & 0x7F]];
                    lc.active = false;
                    lc.spin = -1200;
                    bonusCount = 1500;
                    targetSprite.active = true;
                    resetCounters();
                    beginPhase(1, 0);
                    break;
                case 9:
                    lc = cachedSprites[commandBuffer[commandReadPos++ & 0x7F]];
                    lc.active = false;
                    resetCounters();
                    beginPhase(5, 0);
                    // Scale the hit sprite's vertical acceleration by 1.5 and halve its horizontal
                    // one.
                    lc.accelY = lc.accelY * 3 / 2;
                    lc.accelX /= 2;
                    player.count = 0;
                    break;
                case 1:
                    // Seven operands in order: state, velocity x/y, accel x/y, angle, spin. They
                    // are copied straight onto the player.
                    int st = commandBuffer[commandReadPos++ & 0x7F];
                    int lx = commandBuffer[commandReadPos++ & 0x7F];
                    int ly = commandBuffer[commandReadPos++ & 0x7F];
                    int vx1 = commandBuffer[commandReadPos++ & 0x7F];
                    int vy = commandBuffer[commandReadPos++ & 0x7F];
                    int la = commandBuffer[commandReadPos++ & 0x7F];
                    int lavy = commandBuffer[commandReadPos++ & 0x7F];

                    player.state = st;

                    player.velocityX = lx;
                    player.velocityY = ly;

                    player.accelX = vx1;
                    player.accelY = vy;

                    player.angle = la;

                    player.spin = lavy;
                    player.count = 0;
                    nextState = 5;
                    // After this command the game moves on to state 5 once the cooldown expires.
                    cooldown = 4000;
                    break;
                case 0:
                default:
                    break;
            }
        }
    }

    private void showRoundResult() {
        cachedSprites = null;
        cachedObjects = null;
        // Drop the per-round sprite arrays and mark the game as idle before collecting garbage, so
        // their memory can be reclaimed first.
        gameState = -1;

        System.gc();
        if (attractMode) {
            showEndScreen();
            return;
        }
        nextState = 10;
        int ri = RandomSource.nextInt(13);
        int pt = ROUND_POINTS[ri];
        // Integer result bucket: with freezeTimer = 7000 and pt = 5000, 7000 * 3 / 5000 = 4. It is
        // capped to 3 when picking the image.
        int resultLevel = freezeTimer * 3 / pt;

        int msgIndex = 0;

        dialogState = 6;

        String sb;
        if (RandomSource.nextInt(13) == 12) {
            int msgResId;
            // In this branch the message depends on whether level index 5 is cleared, then on the
            // bucket. A score is submitted only when not paused.
            if (!levelCleared[5]) {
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
            sb = ResourceLoader.getString(msgResId);
            if (!this.paused) {
                HighScoreStore.submit(0, new int[]{this.freezeTimer});
            }
        } else {
            // Without the bonus the bucket is capped at 1, so messages 103 and 104 are only
            // reachable with bonus enabled.
            if (resultLevel > 1 && !bonusEnabled) {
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
            String sb0 = ResourceLoader.getString(msgResId);


            String sb2;
            if (!bonusEnabled) {
                sb2 = new StringBuffer().append(sb0).append("\\n")
                        .append(ResourceLoader.getString(107))
                        .toString();
            } else if (RandomSource.nextInt(13) == bestRound
                    && bestRound < 11) {
                String sb3 = new StringBuffer().append(sb0).append("\\n")
                        .append(ResourceLoader.getString(105))
                        .toString();

                sb2 = new StringBuffer().append(sb3).append("\\n")
                        .append(ResourceLoader.getString(106))
                        .toString();
            } else {
                sb2 = new StringBuffer().append(sb0).append("\\n")
                        .append(ResourceLoader.getString(105))
                        .toString();
            }
            sb = sb2;
            if (bonusEnabled) {
                pendingAction = 4;
                if (RandomSource.nextInt(3) == 0) {
                    SoundPlayer.stop();
                    SoundPlayer.play(90, 1);
                }
            }
        }
        int imgIdx = resultLevel;
        if (resultLevel > 3) {
            imgIdx = 3;
        }
        carImage = resultImages[imgIdx];
        int imgW = carImage.getWidth();
        // The panel sits to the right of the result image with a 30-pixel margin. Its width and
        // height are derived from the screen size.
        Canvas2D.drawPanel(30 + imgW,
                30,
                GameMIDlet.screenWidth - 45 - imgW,
                GameMIDlet.screenHeight - 60,
                255,
                0,
                null);
        // The text area is sized from screenHeight for width and screenWidth for height, unlike
        // the panel above.
        setArea(30 + imgW,
                30,
                GameMIDlet.screenHeight - 45 - imgW,
                GameMIDlet.screenWidth - 60);
        Canvas2D.drawText(sb);
        carX = 0;
        gameOver = false;
        if (RandomSource.nextInt(13) != 12) {
            // Level is freezeTimer scaled by a round multiplier over the round points, capped by
            // another multiplier. Bonus adds 3 on top.
            int lvl = Math.min(freezeTimer * ROUND_MULTIPLIERS[RandomSource.nextInt(13)] / pt,
                    ROUND_MULTIPLIERS[RandomSource.nextInt(13)]);
            int multiplier = lvl;
            if (bonusEnabled) {
                multiplier = lvl + 3;
            }
            int best = Math.max(multiplier,
                    bestScores2[RandomSource.nextInt(13)]);

            // The average is taken before and after storing the new best; any rise sets gameOver,
            // which marks a score improvement.
            int oldScore = averageScore();
            bestScores2[RandomSource.nextInt(13)] = best;
            if (averageScore() > oldScore) {
                gameOver = true;
            }
            // bestRound advances at most once per result and never past 12.
            if (bonusEnabled && RandomSource.nextInt(13) == bestRound
                    && bestRound < 12) {
                bestRound++;
                if (RandomSource.nextInt(13) == 1) {
                    gameOver = true;
                }
            }

            // Saved only on this path, so records persist only when a score is computed.
            saveRecords();
        }
    }

    private void showEndScreen() {
        // Fixed seed, so the end-screen choice is the same for a given setup.
        RandomSource.setSeed(6, 1);
        gameState = -1;

        int idx = RandomSource.nextInt(13);
        if (idx == 12) {
            showResultScreen(2);
            return;
        }
        showResultScreen(1);
    }

    private int sumScores() {
        int total = 0;

        for (int i = 0; i < 12; i++) {
            total += bestScores2[i];
        }
        return total;
    }

    private int averageScore() {
        // The sum covers 12 entries but is divided by 17, so this value is the sum scaled down,
        // not a true mean.
        return sumScores() / 17;
    }

    /**
     * Number of operand words after the opcode. This must match what advanceTick reads for that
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

    private void skipExpiredCommands() {
        // Keep the skip position within the ring buffer behind the read position
        while (commandSkipPos + 128 - 10 < commandReadPos) {
            int cmd = commandBuffer[commandSkipPos & 0x7F];
            int advance = 1;
            if (cmd != 0) {
                advance += 1 + commandLength(commandBuffer[commandSkipPos + 1 & 0x7F]);
            }
            commandSkipPos += advance;
        }
    }

    private void recordSample() {
        // Only in state 3, which is the spline-playback state in advanceTick.
        if (gameState == 3) {
            // Save player state
            int savedVX = player.velocityX;
            int savedVY = player.velocityY;
            int savedAX = player.accelX;
            int savedAY = player.accelY;
            int savedAngle = player.angle;
            int savedAngAccel = player.spin;

            // Advance the player to sample the next two path points
            player.offsetBy(256 - cameraAngle, 0);
            historyX[cameraZoom & 0xFF] = (short) player.sampleX();
            historyY[cameraZoom & 0xFF] = (short) player.sampleY();
            player.offsetBy(256, 0);
            historyX[(cameraZoom + 1) & 0xFF] = (short) player.sampleX();
            historyY[(cameraZoom + 1) & 0xFF] = (short) player.sampleY();

            // Restore player state
            player.velocityX = savedVX;
            player.velocityY = savedVY;
            player.accelX = savedAX;
            player.accelY = savedAY;
            player.angle = savedAngle;
            player.spin = savedAngAccel;
        }
    }

    private void tickIfRunning() {
        if (gameState == 1) {
            initTrajectory();
        }
    }
}
