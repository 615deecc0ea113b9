import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Game controller that turns frame ticks and queued key presses into state changes. gameState is
 * the active screen and nextState the requested one; the switch happens only at the top of
 * advance().
 */
public class JohnnyCrashTexas extends GameMIDlet implements GameEventListener, CommandListener {
    private int dialogState;
    private int distance2;
    private int bonusLevel = 0;
    private int comboTimer2;
    private int[] counters = new int[8];
    private int countdown = 0;
    private int score;
    private boolean paused = false;
    private int waitTimer;
    private Image backgroundImage;
    private int cannonY;
    private int menuWidth;
    private int dragOffset = 0;
    private Command backCommand = null;
    private Image cursorImage = null;
    private Command okCommand;
    private boolean assetsLoaded;
    private boolean finished;
    private int gameState;
    private int nextState;
    private int carX;
    private int carY;
    private int carAngle;
    private boolean airborne;
    private int cameraX;
    private int cameraY;
    private Sprite player;
    private int bonusTimer;
    private int bonusCount = 0;
    private Sprite targetSprite;
    private int bestTime = 0;
    private int flashTimer = 0;
    private int bonusTimer2 = 0;
    private Sprite[] cachedSprites = null;
    private Image bannerImage;
    private int cameraX2;
    private int cameraY2;
    private Sprite[] cachedObjects = null;
    private int ballVelX;
    private int ballVelY;
    private int cooldown;
    private int nitroTicks;
    private int energy;
    private int altitude;
    private int laneWidth;
    private int bonus;
    private int freezeTimer;
    private int elapsedTicks;
    private int comboTimer;
    private int flashCount;
    private int comboCount;
    private int angle;
    private int segmentOffset;
    private int[] particleX = new int[10];
    private int[] particleY = new int[10];
    private int[] particleLife = new int[10];
    private int explosionsLeft;
    private int explosionDelay;
    private boolean aimingEnabled = false;
    private int aimX;
    private int aimY;
    private int crashTimer;
    private boolean crashed;
    private Image extraImage;
    private static final int[] labelKeys = { 71, 72, 73, 74, 75, 76 };
    private String[][] selectHintItems;
    private String[][] labelsOn = new String[6][];
    private String[] hintLines;
    private boolean[] itemUnlocked = new boolean[6];
    private String footerText;
    private int menuPage;
    private int menuLine;
    private boolean canMoveNext;
    private boolean canMovePrev;
    private int[] bestScores = new int[6];
    private int[] pageHeights = new int[6];
    private int pageCount;
    private int hudBaseY = GameMIDlet.screenHeight - 66;
    private Image arrowImage;
    private boolean aimLocked;
    private int menuTimer;
    private int damage;
    private short[] historyX = new short[256];
    private short[] historyY = new short[256];
    private int cameraAngle;
    private int cameraZoom;
    private int cameraTilt;
    private int cameraShake;
    private Font smallFont;
    private int[] commandBuffer = new int[128];
    private int commandReadPos;
    private boolean attractMode;
    private int lastScreen;
    private boolean bonusEnabled;
    private static final int[] optionKeysAfter = { 80, 81, 82, 83, 84, 85 };
    private static final int[] optionKeysBefore = { 139, 140, 141, 142, 143, 144 };
    private int bestRound;
    private int gearIndex;
    private int bonusDisplay;
    private long[] tapTimestamps = new long[3];
    private long lastInputTime;
    private Sprite[] cars = new Sprite[5];
    private boolean ignoreNextEvent = false;
    private int accumulator;
    private int frameTicks = 0;
    private boolean skipOkCommand;
    private boolean exitRequested = false;

    /**
     * Called each frame with the elapsed time in dx. Pending key counts live in carX, carY and
     * carAngle and are used up here, one per loop pass or branch.
     */
    public final void advance(int dx, int dy) {
        // Switching state drops the queued action presses in carX, so presses from the old screen
        // never run in the new one.
        if (gameState != nextState) {
            carX = 0;
            gameState = nextState;
        }
        // State 8 hands all timing to Player.update and skips the 10-tick batching below.
        if (gameState == 8) {
            if (exitRequested) {
                handleActionKey();
                exitRequested = false;
            }
            Player.update(dx, dy);
            return;
        }
        // Ticks build up until at least 10 have passed, so later steps get batches of 10 or more,
        // never a 1-tick step.
        frameTicks += dx;
        if (frameTicks < 10) {
            return;
        }
        int elapsed = frameTicks;
        frameTicks = 0;
        if (gameState != 9 && gameState != 10 && gameState != 11) {
            if (ignoreNextEvent) {
            }
            // Each queued action press runs one tick, and this happens before the state-3 boost
            // check below.
            while (carX > 0) {
                carX--;
                tickIfRunning();
            }
            // In state 3 the boost state follows airborne: with no airborne it falls back to state
            // 2; when airborne it returns to 1 only while energy is left.
            if (gameState == 3) {
                if (!airborne && player.state == 1) {
                    player.state = 2;
                    player.stateTime = 0;
                }
                if (airborne && player.state == 2 && energy > 0) {
                    player.state = 1;
                }
            }
        }
        switch (gameState) {
            case 0:
                // The first pass only loads images and returns. The next pass in state 0 frees the
                // loaders and starts the round.
                if (!assetsLoaded) {
                    setFrameState(5);
                    loadAllImages();
                    return;
                }
                releaseResources();
                startRound(false);
                CommandBar.addCommand(backCommand, cursorImage);
                return;

            case 1:

            case 3:

            case 5:
                // Fixed-step steering: each steerPlayer call uses up 100 ticks. The loop runs
                // while accumulator is at least 0, so a carried value can stay negative. For
                // example, 0 + 130 runs twice and leaves -70.
                accumulator += elapsed;
                while (accumulator >= 0) {
                    steerPlayer();
                    accumulator -= 100;
                }
                updateWorld(elapsed);
                return;

            case 4:
                // Damage state 2 freezes the timer, so the extra image is loaded before timing
                // goes on.
                if (damage != 2) {
                    menuTimer += elapsed;
                }
                // Timing for a locked aim: from 300 ticks damage becomes 1 and the lock is
                // released, from 500 the damage steps move on, and at 1500 play goes back to state
                // 3.
                if (aimLocked && menuTimer >= 1500) {
                    nextState = 3;
                    return;
                }
                if (!aimLocked || menuTimer < 500) {
                    if (aimLocked && menuTimer >= 300) {
                        damage = 1;
                        aimLocked = false;
                        return;
                    }
                    return;
                }
                // Damage steps up 1 to 2 to 3 across passes. The extra image is loaded only on the
                // step from 2, and only if it is still null.
                if (damage == 2) {
                    if (extraImage == null) {
                        clearFrameImages();
                        loadExtraImage();
                        ResourceLoader.flush();
                    }
                    damage = 3;
                }
                if (damage == 1) {
                    damage = 2;
                }
                aimLocked = false;
                if (attractMode) {
                    nextState = 3;
                    damage = 1;
                    return;
                }
                return;

            case 6: {
                setFrameState(4);
                if (arrowImage == null) {
                    lastScreen++;
                    arrowImage = loadImage(Integer.MIN_VALUE);
                }
                loadExtraImage();
                ResourceLoader.flush();
                nextState = 7;
                Canvas2D.openPopup(0, null, ResourceLoader.getString(65), 0, 0, 0, -1, -1, null);
                // The extra image is a strip of six equal icons, so one icon is a sixth of its
                // width.
                int iconWidth = extraImage.getWidth() / 6;
                int iconHeight = extraImage.getHeight();
                // Text width is the screen minus a 28-pixel margin, one icon and a 4-pixel gap.
                int textWidth = GameMIDlet.screenWidth - (28 + iconWidth + 4);
                for (int index = 0; index < 6; index++) {
                    labelsOn[index] = Canvas2D.wrapText(ResourceLoader.getString(labelKeys[index]), textWidth, smallFont);
                }
                hintLines = Canvas2D.wrapText(ResourceLoader.getString(77), textWidth, smallFont);
                footerText = ResourceLoader.getString(78);
                // Page text height is the screen minus 10, 20 and 36 pixels of fixed chrome.
                int textHeight = GameMIDlet.screenHeight - 10 - 20 - 36;
                // averageScore() picks the same slot in both key tables, so it must stay in 0..5.
                String string = ResourceLoader.getString(optionKeysBefore[averageScore()]);
                String scoreText = String.valueOf(sumScores());
                String string2 = ResourceLoader.getString(optionKeysAfter[averageScore()]);
                String formatted = ResourceLoader.format(79, new String[] { string, scoreText, string2 });
                selectHintItems = Canvas2D.wrapPages(formatted, textHeight, GameMIDlet.screenWidth - 14, smallFont);
                menuPage = 0;
                menuLine = 0;
                pageCount = 0;
                // Split the six item entries into pages that fit the available height
                int fontHeight = 0;
                for (int index = 0; index < 6; index++) {
                    String[] lines;
                    if (itemUnlocked[index]) {
                        lines = labelsOn[index];
                    } else {
                        lines = hintLines;
                    }
                    fontHeight += Math.max(iconHeight + 7, 10 + smallFont.getHeight() * lines.length);
                    if (fontHeight <= hudBaseY) {
                        bestScores[pageCount] = index;
                        pageHeights[pageCount] = fontHeight;
                        fontHeight += 5;
                    } else {
                        pageCount++;
                        // If one entry is taller than hudBaseY by itself, it overflows even on an
                        // empty page and is tried again each time.
                        index--;
                        fontHeight = 0;
                    }
                }
                // The last page always ends at entry 5. The trailing 5-pixel gap is taken off its
                // height.
                bestScores[pageCount] = 5;
                pageHeights[pageCount] = fontHeight - 5;
                pageCount++;
                if (!skipOkCommand) {
                    CommandBar.addCommand(okCommand, null);
                }
                skipOkCommand = false;
                return;
            }

            case 7:
                // The menu has two pages. Page 0 holds the selectHintItems lines and page 1 the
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
                if (carY > 0) {
                    carY--;
                    if (canMovePrev) {
                        menuLine--;
                        if (menuLine < 0) {
                            menuPage--;
                            // Going back from page 1 lands on the last hint line of page 0.
                            menuLine = selectHintItems.length - 1;
                        }
                    }
                }
                if (carAngle > 0) {
                    carAngle--;
                    if (canMoveNext) {
                        menuLine++;
                        if (menuPage == 0 && menuLine >= selectHintItems.length) {
                            menuPage++;
                            menuLine = 0;
                        }
                    } else {
                        // Going forward at the very end leaves the menu through the back handler.
                        handleBackKey();
                    }
                }
                return;

            case 9:
            case 10:
            case 11:
                // For one second after the last input, state 11 throws away all queued presses, so
                // a held key does not skip the popup.
                if (gameState == 11 && System.currentTimeMillis() < lastInputTime + 1000L) {
                    carY = 0;
                    carAngle = 0;
                    carX = 0;
                    return;
                }
                if (carY > 0) {
                    carY--;
                    Canvas2D.scroll(-1);
                }
                if (carAngle > 0) {
                    carAngle--;
                    if (Canvas2D.isAtEnd()) {
                        Canvas2D.close();
                        if (gameState == 9) {
                            nextState = 1;
                        } else if (gameState == 10) {
                            showEndScreen();
                        } else if (gameState == 11) {
                            // A 1 in 13 roll sends state 11 into phase 2 for 700 ticks instead of
                            // back to play.
                            if (RandomSource.nextInt(13) == 3) {
                                beginPhase(2, 700);
                            } else {
                                nextState = 3;
                            }
                        }
                    } else {
                        Canvas2D.scroll(1);
                    }
                }
                if (carX > 0) {
                    carX--;
                    if (Canvas2D.isAtEnd()) {
                        Canvas2D.close();
                        // When the popup closes through an action press, the tap history is
                        // cleared, so the quick-tap hint cannot fire from old presses.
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
                            if (RandomSource.nextInt(13) == 3) {
                                beginPhase(2, 700);
                                return;
                            } else {
                                nextState = 3;
                                return;
                            }
                        }
                    } else {
                        Canvas2D.scroll(1);
                    }
                }
                return;

            case 13:
                CommandBar.setCommand(backCommand);
                Player.setState(15);
                loadAssets();
                return;

            default:
        }
    }

    /**
     * Sets acceleration for one 100-tick step. Velocities are fixed point with 8 fraction bits.
     */
    private void steerPlayer() {
        if (gameState == 3 || gameState == 5) {
            if (player.state == 1 || player.state == 2) {
                player.accelY = -600;
                // While bonusCount runs there is no gravity.
                if (bonusCount > 0) {
                    player.accelY = 0;
                }
                player.accelX = 0;
            }
            if (gameState == 3 && player.state == 1 || bonusTimer > 0) {
                int velX = player.velX;
                int velY = player.velY;
                int ix = velX >> 8;
                int iy = velY >> 8;
                int turn = 0;
                // Boost turns the car only when it is not climbing steeply (velY below 5 × velX)
                // and the whole-unit speed squared is over 9830400, which means a speed above
                // about 3135.
                if (player.state == 1 && velX * 5 > velY && ix * ix + iy * iy > 9830400) {
                    turn++;
                } else if (airborne) {
                    player.state = 2;
                    airborne = false;
                    // Early rounds show a hint 12 times out of 13 when the airborne boost ends.
                    if (bestRound < 3 && RandomSource.nextInt(13) != 12) {
                        dialogState = 2;
                        String string = ResourceLoader.getString(112);
                        showMessage(string);
                    }
                }
                if (bonusTimer > 0) {
                    // bonusTimer makes the car weave, turning one way for 256 ticks and then the
                    // other way for 256.
                    if ((bonusTimer & 0x1ff) < 256) {
                        turn++;
                    } else {
                        turn--;
                    }
                }
                int nx;
                int ny;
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
                // Only 1/100 of the velocity change is applied per step, as acceleration.
                player.accelX += (nx - velX) / 100;
                player.accelY += (ny - velY) / 100;
            }
        }
    }

    /**
     * Advances the world by dt ticks. An exception ends this frame's update without being
     * reported.
     */
    private void updateWorld(int dt) {
        try {
            this.distance2 = dt;
            if (attractMode && gameState != 4) {
                cameraShake += dt;
            }
            if (gameState == 3) {
                elapsedTicks += dt;
            }
            player.update(dt, 0);
            if (attractMode) {
                advanceTick(dt);
            }
            // Horizontal speed is kept at 1 or more. This keeps the car moving forward.
            if (player.velX < 1) {
                player.velX = 1;
            }
            if (!attractMode) {
                // Three taps within 1000 ticks in the first round show a hint, 12 times out of 13.
                // The tap history is then cleared so the hint shows once per burst.
                if (bestRound == 0 && tapTimestamps[0] != 0L && tapTimestamps[2] - tapTimestamps[0] < 1000L
                        && RandomSource.nextInt(13) != 12) {
                    for (int index = 0; index < 3; index++) {
                        tapTimestamps[index] = 0L;
                    }
                    dialogState = 3;
                    String string = ResourceLoader.getString(111);
                    showMessage(string);
                }
                if (gameState == 3) {
                    altitude = player.getX();
                }
                // Touching ground height 10 while flying snaps the car to 10, removes vertical
                // motion and slows it with accelX -857.
                if ((player.state == 1 || player.state == 2) && player.getY() <= 10) {
                    recordSample();
                    player.setPosition(player.getX(), 10);
                    player.accelX = -857;
                    player.velY = 0;
                    player.accelY = 0;
                    launch(0, 4, false);
                    if (RandomSource.nextInt(3) == 0) {
                        SoundPlayer.play(-1, 1);
                    }
                }
                if (player.state == 4 || player.state == 5 || player.state == 6) {
                    player.velY = 0;
                    player.accelY = 0;
                    if (player.velX <= 1) {
                        player.velX = 0;
                        player.accelX = 0;
                    }
                }
            }
            // The camera lead shrinks as time passes but never goes below 45 pixels. For example,
            // with a 240-wide screen and 500 ticks it is max(45, 120 - 50) = 70.
            int leadOffset = Math.max(45, (GameMIDlet.screenWidth >> 1) - elapsedTicks / 10);
            menuWidth = cameraX;
            if (gameState == 3) {
                cameraX = player.getScreenX() - leadOffset + ((player.velX >> 8 << 8) / 170 >> 9);
            } else {
                cameraX = player.getScreenX() - GameMIDlet.screenWidth / 2;
            }
            // menuWidth holds the camera movement this frame, times 6/7 with 9 fraction bits, and
            // is passed to sprite updates. For example, a 7-pixel move gives 6 << 9 = 3072.
            menuWidth = (6 * (cameraX - menuWidth) << 9) / 7;
            cameraX = Math.max(0, cameraX);
            cameraY = player.getScreenY() - (GameMIDlet.screenHeight >> 1) + ((player.velY >> 8 << 8) / 170 >> 9);
            int minY = 0;
            if (attractMode) {
                minY = -35;
            }
            cameraY = Math.max(minY, cameraY);
            if (gameState == 1) {
                // The angle swings between 1024 and 64512, and its direction flips at each end.
                angle += segmentOffset * dt;
                if (angle < 1024) {
                    angle = 1024;
                    segmentOffset = 20;
                }
                if (angle > 64512) {
                    angle = 64512;
                    segmentOffset = -20;
                }
                if (comboTimer2 > 0) {
                    comboTimer2 -= dt;
                }
                if (comboTimer2 < 0) {
                    comboTimer2 = 0;
                    bonusLevel = 0;
                }
                // Dividing by 64 maps the angle to table phase 16..1008. cosineValue and sineValue
                // are read as 65536-scaled, so the orbit has radius 49 around (22, 25).
                int phase = angle * 4096 / 262144;
                int centerX = 22 + cosineValue(phase) * 49 / 65536;
                int centerY = 25 + sineValue(phase) * 49 / 65536;
                player.setScreenPosition(centerX, centerY);
                cameraX = player.getScreenX() - (GameMIDlet.screenWidth >> 1);
                cameraY = player.getScreenY() - (GameMIDlet.screenHeight >> 1);
                cameraX = Math.max(cameraX, 0);
                cameraY = Math.max(cameraY, 0);
            } else if (gameState == 3) {
                if (player.state == 1) {
                    energy -= dt;
                    if (energy <= 0) {
                        energy = 0;
                        player.state = 2;
                    }
                }
            } else if (gameState == 5) {
                elapsedTicks += dt;
            }
            boolean flag;
            // cameraX2..cameraY2 is a sliding window of sprites that can be seen. The start moves
            // past sprites that have gone off the left edge or below -10 height, but always keeps
            // the last one. The end takes in sprites whose left edge has reached the right side of
            // the screen. Both only ever grow within a round.
            do {
                flag = false;
                if (cameraX2 < cachedSprites.length) {
                    Sprite sprite = cachedSprites[cameraX2];
                    int width = sprite.width;
                    int left = sprite.getScreenX() - width / 2;
                    if (sprite.getY() < -10 || left + width < cameraX && cameraX2 < cachedSprites.length - 1) {
                        cameraX2++;
                        flag = true;
                    }
                }
            } while (flag);
            do {
                flag = false;
                if (cameraY2 < cachedSprites.length) {
                    Sprite sprite = cachedSprites[cameraY2];
                    int width = sprite.width;
                    int left = sprite.getScreenX() - width / 2;
                    if (left < cameraX + GameMIDlet.screenWidth && cameraY2 < cachedSprites.length) {
                        cameraY2++;
                        flag = true;
                    }
                }
            } while (flag);
            for (int index = cameraX2; index < cameraY2; index++) {
                Sprite sprite = cachedSprites[index];
                sprite.update(dt, menuWidth);
                // In attract mode only type 12 sprites collide.
                if (sprite.active && (!attractMode || sprite.type == 12)) {
                    handleCollision(sprite, index);
                }
            }
            if (targetSprite.active) {
                targetSprite.update(dt, 0);
                if (bonusCount <= 0 && targetSprite.getScreenX() - cameraX + targetSprite.width / 2 < 0) {
                    targetSprite.active = false;
                }
            }
            // Same sliding window for cachedObjects, using ballVelX and ballVelY as its indices.
            do {
                flag = false;
                if (ballVelX < cachedObjects.length) {
                    Sprite sprite = cachedObjects[ballVelX];
                    int width = sprite.width;
                    int left = sprite.getScreenX() - width / 2;
                    if (left + width < cameraX && ballVelX < cachedObjects.length - 1) {
                        ballVelX++;
                        flag = true;
                    }
                }
            } while (flag);
            do {
                flag = false;
                if (ballVelY < cachedObjects.length) {
                    Sprite sprite = cachedObjects[ballVelY];
                    int width = sprite.width;
                    int left = sprite.getScreenX() - width / 2;
                    if (left < cameraX + GameMIDlet.screenWidth && ballVelY < cachedObjects.length) {
                        ballVelY++;
                        flag = true;
                    }
                }
            } while (flag);
            for (int index = ballVelX; index < ballVelY; index++) {
                Sprite sprite = cachedObjects[index];
                sprite.update(dt, menuWidth);
                if (!attractMode && sprite.active) {
                    handleCollision(sprite, index);
                }
            }
            if (aimingEnabled) {
                int playerX = player.getScreenX() - player.width / 2;
                int playerY = player.getScreenY() - player.height / 2;
                int playerW = player.width;
                int playerH = player.height;
                // The gate hit box is 3 wide and 30 tall, 45 above aimY.
                if (!attractMode && !crashed && overlaps(playerX, playerY, playerW, playerH, aimX, aimY - 45, 3, 30)) {
                    updateMultiplier();
                    laneWidth += 400 * comboCount;
                    gearIndex = 400;
                    bonusDisplay = 1000;
                    crashed = true;
                    resetCounters();
                    bonusTimer2 = 1600;
                    if (RandomSource.nextInt(13) == 0) {
                        bonusEnabled = true;
                    }
                    skipExpiredCommands();
                    // Each event in the 128-slot ring buffer is written as a time and a code of 7,
                    // with a 0 after them as the end marker. The & 0x7f wraps the index.
                    commandBuffer[commandReadPos++ & 0x7f] = elapsedTicks;
                    commandBuffer[commandReadPos++ & 0x7f] = 7;
                    commandBuffer[commandReadPos & 0x7f] = 0;
                    if (RandomSource.nextInt(3) == 0) {
                        SoundPlayer.play(-1, 1);
                    }
                }
                crashTimer += dt;
                if (crashTimer >= 1000) {
                    aimingEnabled = false;
                }
            }
            if (bonusTimer > 0) {
                bonusTimer -= dt;
            }
            if (bonusCount > 0) {
                bonusCount -= dt;
                targetSprite.posX = player.posX;
                targetSprite.posY = player.posY;
                targetSprite.velX = player.velX / 2;
                targetSprite.velY = player.velY / 2;
                targetSprite.accelX = 0;
                targetSprite.accelY = -600;
            }
            if (bestTime > 0) {
                bestTime -= dt;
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
            if (bonusTimer2 > 0) {
                bonusTimer2 -= dt;
                // While bonusTimer2 runs, energy refills at a third of dt, up to 4000.
                energy = Math.min(energy + dt / 3, 4000);
            }
            if (explosionsLeft > 0) {
                explosionDelay -= dt;
                if (explosionDelay <= 0) {
                    // Every 100 ticks one free particle slot gets a particle, if there is one. Y
                    // is kept with 10 fraction bits and falls 15 per tick after its first tick.
                    for (int index = 0; index < 10; index++) {
                        if (particleLife[index] <= 0) {
                            particleX[index] = player.getScreenX() + player.width;
                            particleY[index] = player.getScreenY() << 10;
                            particleLife[index] = 1000;
                            break;
                        }
                    }
                    explosionsLeft--;
                    explosionDelay = 100;
                }
            }
            for (int index = 0; index < 10; index++) {
                if (particleLife[index] > 0) {
                    particleLife[index] -= dt;
                    if (particleLife[index] < 1000) {
                        particleY[index] += 15 * dt;
                    }
                }
            }
            for (int index = 0; index < 5; index++) {
                if (cars[index].active) {
                    cars[index].update(dt, 0);
                    if (cars[index].stateTime >= 1000) {
                        cars[index].active = false;
                    }
                }
            }
            if (nitroTicks > 0) {
                nitroTicks -= dt;
            }
            if (gameState == 5) {
                cooldown -= dt;
                if (cooldown <= 0) {
                    showRoundResult();
                }
            }
            if (bonusDisplay > 0) {
                bonusDisplay -= dt;
            }
            if (!attractMode && gameState == 3) {
                cameraAngle += dt;
                // Every 256 ticks the car position is saved into a 256-entry ring, indexed by
                // cameraZoom & 0xff. cameraTilt counts samples from index 252 on.
                if (cameraAngle >= 256) {
                    cameraAngle -= 256;
                    historyX[cameraZoom & 0xff] = (short) player.getX();
                    historyY[cameraZoom & 0xff] = (short) player.getY();
                    cameraZoom++;
                    if (cameraZoom >= 252) {
                        cameraTilt++;
                    }
                }
            }
            // This reads as (not attract and state 3) or state 5.
            if (!attractMode && gameState == 3 || gameState == 5) {
                freezeTimer = altitude + laneWidth + bonus;
            }
        } catch (Exception ignored) {
        }
    }
}
