import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class JohnnyCrashTexas extends GameMIDlet implements GameEventListener, CommandListener {
    private int keyState;
    private int dialogState;
    private int bonusLevel = 0; // combo progress 0-10
    private int comboTimer2;
    private int[] comboSequence = {8, 3, 9, 2, 7, 2, 7, 2, 7, 4}; // combo sequence
    boolean comboUnlocked = false;
    private int[] itemIds = new int[8];
    private int[] itemCounts = new int[8];
    private int countdown = 0; // index into itemIds, -1 when none are left
    boolean hasLevelData = false;
    private int screenState = -1;
    private int score;
    private boolean paused = false;
    private Image bgImage;
    private Image backgroundImage;
    private Image groundImage;
    private int cannonX; // scroll offset of backgroundImage, in 1/64 pixels
    private int cannonY; // scroll offset of groundImage, in 1/16 pixels
    private int dragOffset = 0;
    private Command backCommand = null;
    private Image cursorImage = null;
    private Command okCommand;
    private Command cancelCommand;
    private Command continueCommand;
    private Command exitCommand;
    private Command menuCommand;
    private boolean finished;
    private int gameState; // game state
    private int nextState; // next state
    private int hitCount;
    private int leftCount;
    private int rightCount;
    private boolean airborne;
    private Image groundImage2;
    private int cameraX;
    private int cameraY;
    private Sprite player;
    private int bonusTimer;
    private int bonusTimer2 = 0;
    private Image bannerImage;
    private Image fenceGateImage;
    private Image buttonImage;
    private static int[] sinTable = new int[1024]; // quarter-wave sine table
    private int energy; // energy, shown as a bar (full at 4000)
    private int altitude;
    private int laneWidth;
    private int bonus;
    private int freezeTimer;
    private int flashCount;
    private int comboCount;
    private Image barFrameImage; // energy bar frame
    private Image barFillImage; // energy bar
    private Image[] digitImages = new Image[10]; // number images
    private Image iconImage;
    private Image effectSheet;
    private int cameraShake; // elapsed time in ms, shown by drawClock
    private String statusText;
    private Font smallFont;
    private boolean attractMode;
    private boolean[] checkpointHit;
    private boolean bonusEnabled;
    private int bestRound;
    private int carFuel;
    private int attemptCount;
    private int gearIndex;
    private int bonusDisplay;
    private long[] tapTimestamps = new long[3]; // times of the latest fire presses
    private boolean finished2;
    private Image pauseImage;
    private Image loseImage;
    private boolean ignoreNextEvent = false;
    private String digitChars = "0123456789:";
    private int displayValue = 0;
    private boolean exitRequested = false;
    private Command lastCommand;

    /**
     * Draws a non-negative number with digit images. The align bits follow the Graphics anchor
     * values: 1 centres horizontally, 2 centres vertically, 4 is left, 8 is right and 32 is
     * bottom. Leading zeros are skipped, but a lone 0 is still drawn.
     */
    private void drawNumber(Graphics graphics, int number, int x, int y, int align) {
        int divisor = 1;
        int width = 8;
        boolean canDraw = false;
        // The width is only needed when the number is right or centre aligned. Each digit counts
        // as 8 pixels here, while drawing advances by the image width plus 1, so the two agree
        // only when digit images are 7 pixels wide.
        if ((align & 4) == 0) {  // Not left aligned: measure the width first
            int temp = 0;
            int d = 1;
            int rest = number;
            while (d > 0) {
                int digit;
                // A quotient of 10 or more means d is still below the top digit, so d grows by ten
                // and the loop repeats. For 345, d goes 1, 10, 100, and divisor ends at 100 for
                // the drawing pass.
                if ((digit = rest / d) >= 10) {
                    divisor = d *= 10;
                    continue;
                }

                // canDraw stays set once the first non-zero digit is reached, so inner zeros such
                // as the 0 in 305 are kept.
                if (digit > 0 || d == 1) {  // Skip leading zeros
                    canDraw = true;
                }
                if (canDraw) {
                    temp += width;
                    rest -= digit * d;
                }
                d /= 10;
            }
            
            if ((align & 8) > 0) {  // Right aligned
                x -= temp;
            }
            if ((align & 1) > 0) {  // Center aligned horizontally
                x -= temp / 2;
            }
        }
        
        // The digit images are taken to be 9 pixels tall for the vertical alignments: bottom moves
        // up by 9, and centre moves up by 4.
        if ((align & 32) > 0) {  // Bottom aligned
            y -= 9;
        }
        if ((align & 2) > 0) {  // Center aligned vertically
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
                // 20 is Graphics.TOP | Graphics.LEFT, so x is the left edge of each digit.
                graphics.drawImage(digitImages[digit], x, y, 20);
                x += digitImages[digit].getWidth() + 1;
                number -= digit * divisor;
            }
            divisor /= 10;
        }
        
    }

    private void drawHud(Graphics graphics) {
        // 24 is TOP | RIGHT, so the freeze timer's last digit ends 7 pixels from the right edge.
        drawNumber(graphics, freezeTimer, GameMIDlet.screenWidth - 7, 7, 24);

        graphics.drawImage(barFrameImage, 7, 7, 0);

        // energy is scaled to the frame width, with 4000 meaning full, and 4 is taken off so the
        // fill stays inside the frame border. For example, energy 2000 with a 48-pixel frame gives
        // 48*2000/4000 - 4 = 20 pixels of fill.
        int power = (energy * barFrameImage.getWidth()) / 4000 - 4;
        if (power < 0) {
            power = 0;
        }
        // The clip limits the fill image to the current power width. It is reset to the full
        // screen below, before anything else is drawn.
        graphics.setClip(9, 9, power, 5);
        graphics.drawImage(barFillImage, 9, 9, 0);

        // While bonusTimer2 runs, the bar alternates between green and yellow every 150 ms of a
        // 300 ms cycle.
        if (bonusTimer2 > 0 && (bonusTimer2 % 300) > 150) {
            graphics.setColor(0x00ff00);
            graphics.fillRect(9, 9, power, 5);
        } else if (bonusTimer2 > 0) {
            graphics.setColor(0xffff00);
            graphics.fillRect(9, 9, power, 5);
        }

        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

        // countdown walks itemIds in ascending order of position, and a 0 entry ends the list.
        // When the player passes the current entry during state 3, the next one becomes current.
        // The marker is only drawn for entries 26 to 498 units ahead.
        if (countdown != -1) {
            if (itemIds[countdown] < player.getPosition() && gameState == 3) {
                countdown++;
                if (itemIds[countdown] == 0) {
                    countdown = -1;
                }
            } else if (itemIds[countdown] - player.getPosition() > 25 && itemIds[countdown] - player.getPosition() < 499 && itemIds[countdown] > 0 && !bonusEnabled) {
                int itemX = itemIds[countdown] - player.getPosition(); // distance ahead of the player
                // World distance is converted to screen pixels by a factor of 256/170. A distance
                // of 340 becomes (340<<8)/170 = 512 pixels, before the player's screen x is added.
                itemX = ((itemX << 8) / 170) + player.getX() - cameraX;
                int itemY = -((itemCounts[countdown] << 8) / 170) + cameraY + GameMIDlet.screenHeight;
                // The marker is clamped to stay on screen: at most one marker width (14) from the
                // right edge, and between 12 and screenHeight-22 vertically.
                itemX = Math.min(itemX, GameMIDlet.screenWidth - 7 * 2);
                itemY = Math.max(itemY, 12);
                itemY = Math.min(itemY, GameMIDlet.screenHeight - 22);

                graphics.setColor(0xff0000);
                graphics.fillArc(itemX, itemY, 7 * 2, 7 * 2, 0, 360);
                // The number shown inside the marker is the distance divided by 50.
                drawNumber(graphics, (itemIds[countdown] - player.getPosition()) / 50, itemX + 4, itemY + 2, 0);

                // The hint is shown only once: hasLevelData blocks a repeat, and it appears only
                // at the first item of level setting 0 when bestRound is below 1.
                if (countdown == 0 && !hasLevelData && Menu.getSetting(13) == 0 && bestRound < 1 && gameState == 3) {
                    hasLevelData = true;
                    dialogState = 5;
                    showMessage(Resources.getText(124));
                }
            }
        }

        if (bonusDisplay > 0) {
            int numX = player.getX() - cameraX;
            // The popup rises as bonusDisplay counts down from 1000. At 1000 it sits at the
            // player. At 0 it sits half a screen higher.
            int numY = GameMIDlet.screenHeight - (player.getY() - cameraY + (GameMIDlet.screenHeight * (1000 - bonusDisplay)) / 2000);

            // Only the gear value is shown for a combo below 2. Otherwise the combo count, an icon
            // and the gear value are shown side by side.
            if (comboCount < 2) {
                drawNumber(graphics, gearIndex, numX, numY, 36);
            } else {
                drawNumber(graphics, comboCount, numX, numY, 36);
                graphics.drawImage(iconImage, numX + 7 + 2, numY, 36);
                drawNumber(graphics, gearIndex, numX + 7 + 9 + 4, numY, 36);
            }
        }

        if (flashCount > 0 && gameState == 4) {
            int w = effectSheet.getWidth() / 3;
            int h = effectSheet.getHeight() / 3;
            int x = (GameMIDlet.screenWidth / 2) - w - 1;
            int y = ((GameMIDlet.screenHeight * 4) / 5) - 56;
            graphics.setClip(x, y, w, h);
            // effectSheet is a 3x3 grid. Cell (comboCount-1) is picked as column (n%3) and row
            // (n/3), so comboCount 5 picks column 1, row 1. The second clip always shows column 1
            // of row 2.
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
        int minutes = cameraShake / 60000;
        int seconds = (cameraShake % 60000) / 1000;
        int milliseconds = (cameraShake % 1000) / 10;

        int h1 = minutes / 10;
        int m1 = minutes % 10;
        int s1 = seconds / 10;
        int s2 = seconds % 10;
        int ms1 = milliseconds / 10;
        int ms2 = milliseconds % 10;

        // digitChars holds the digits 0 to 9 at their own index and ':' at index 10. Each value is
        // drawn as a one-character substring, so a value must stay between 0 and 9.
        int digitW = smallFont.substringWidth(digitChars, 0, 1);
        int colonW = smallFont.substringWidth(digitChars, 10, 1);

        // The clock is right-aligned inside the frame by subtracting six digit widths and two
        // colon widths from the right margin.
        int timeX = (GameMIDlet.screenWidth - 2) - 3 * 2 - (digitW * 6 + colonW * 2);
        graphics.drawSubstring(digitChars, h1, 1, timeX, 35 + 6, 20);
        timeX += digitW;
        graphics.drawSubstring(digitChars, m1, 1, timeX, 35 + 6, 20);
        timeX += digitW;
        graphics.drawSubstring(digitChars, 10, 1, timeX, 35 + 6, 20); // colon
        timeX += colonW;
        graphics.drawSubstring(digitChars, s1, 1, timeX, 35 + 6, 20);
        timeX += digitW;
        graphics.drawSubstring(digitChars, s2, 1, timeX, 35 + 6, 20);
        timeX += digitW;
        graphics.drawSubstring(digitChars, 10, 1, timeX, 35 + 6, 20); // colon
        timeX += colonW;
        graphics.drawSubstring(digitChars, ms1, 1, timeX, 35 + 6, 20);
        timeX += digitW;
        graphics.drawSubstring(digitChars, ms2, 1, timeX, 35 + 6, 20);

        // The status text blinks. It shows while bit 1024 of the elapsed time is clear, which is
        // about every other 1.024 seconds.
        if ((cameraShake & 1024) == 0) {
            graphics.drawString(statusText, 3 + 5, 35 + 6, 20);
        }
    }

    /**
     * Linear congruential step on displayValue, with int overflow wrapping on purpose. The low 16
     * bits scale range down, so the result lies in [0, range) as long as range*65535 fits in an
     * int. For range 6 and low bits 32768, the result is 3.
     */
    private int nextRandom(int range) {
        displayValue = -1644122275 * displayValue - 1644122275;
        return range * (displayValue & 0xffff) >>> 16;
    }

    /**
     * Angles use 4096 units per full turn, and sinTable holds the first quarter turn in 1024
     * steps. Adding 4096 keeps angles from -4096 upward non-negative before the quadrant is taken.
     * Angle 1500 is quadrant 1, index 476, and returns sinTable[547].
     */
    private static int sineValue(int angle) {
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
     * Cosine is sine shifted by a quarter turn, which is 1024 units.
     */
    private static int cosineValue(int angle) {
        return sineValue(angle + 1024);
    }

    private void handleActionKey() {
        switch (Menu.currentScreen()) {
            case 15:
            case 16:
                {
                    int selected = Menu.selectedIndex;
                    // Entries flagged in checkpointHit cannot be chosen. The key press is ignored
                    // and the menu stays open.
                    if (checkpointHit[selected]) {
                        return;
                    }
                    closeMenu();
                    if (selected == 0) {
                        if (Menu.currentScreen() == 15) {
                            openMenu(1);
                            return;
                        }
                        openMenu(4);
                        return;
                    }
                    soundPlayer.stop();
                    finished = false;
                    // Entry 0 opens a submenu. The other entries pick level selected-1, and the
                    // level is stored both in setting 13 and in carFuel.
                    Menu.setSetting(13, selected - 1);
                    carFuel = selected - 1;
                    dragOffset = 1;
                    Menu.open(18);
                    gameState = -1;
                    nextState = 0;
                    return;
                }
            case 19:
                closeMenu();
                openHelp();
                return;
            case 20:
                {
                    int selected = Menu.selectedIndex;
                    if (checkpointHit[selected]) {
                        return;
                    }
                    closeMenu();
                    // The menu's visible rows are mapped back to fixed action numbers. At level 11
                    // the first row is missing, and row 2 never maps to an action, so later rows
                    // are shifted up by one.
                    if (Menu.getSetting(13) == 11) {
                        selected++;
                    }
                    if (selected > 1) {
                        selected++;
                    }
                    if (selected == 0) {
                        // Moving to the next level is capped at 11.
                        Menu.setSetting(13, Math.min(11, Menu.getSetting(13) + 1));
                        gameState = -1;
                        startLevel(false);
                        Menu.open(18);
                        softKeys.set(backCommand, cursorImage);
                        return;
                    }
                    if (selected == 1) {
                        startLevel(false);
                        Menu.open(18);
                        softKeys.set(backCommand, cursorImage);
                        return;
                    }
                    if (selected == 3) {
                        startLevel(true);
                        Menu.open(18);
                        softKeys.set(backCommand, cursorImage);
                        return;
                    }
                    if (selected == 4) {
                        openMenu(2);
                        return;
                    }
                    if (selected == 5) {
                        dialog.setMode(16);
                        openDialog();
                        return;
                    }
                    break;
                }
            case 21:
                closeMenu();
                stopGame();
                showResults(1);
                gameState = -1;
                return;
            case 22:
                closeMenu();
                stopGame();
                dialog.setMode(16);
                openDialog();
                return;
            case 23:
                // The first press loads the image and shows the text panel. A second press
                // releases the image and closes the screen.
                if (!finished2) {
                    pauseImage = readImage(-2147483606);
                    finished2 = true;
                    dialog.prepare(1, 0, null);
                    TextPanel.show(null, Resources.getText(44), 0, 0, 0, -1, -1, null);
                    TextPanel.setText("");
                    return;
                }
                pauseImage = null;
                closeMenu();
                closeInfo();
                return;
            case 24:
                if (!finished2) {
                    loseImage = readImage(-2147483605);
                    finished2 = true;
                    dialog.prepare(1, 0, null);
                    TextPanel.show(null, Resources.getText(44), 0, 0, 0, -1, -1, null);
                    TextPanel.setText("");
                    return;
                }
                loseImage = null;
                closeMenu();
                dragOffset = 2;
                return;
            case 25:
                closeMenu();
                if (!attractMode) {
                    attemptCount++;
                }
                if (Menu.getSetting(14) == 1) {
                    showResults(2);
                    return;
                }
                showResults(3);
                return;
            case 26:
                closeMenu();
                startLevel(false);
                Menu.open(18);
                softKeys.set(backCommand, cursorImage);
                return;
            case 27:
                {
                    int selected = Menu.selectedIndex;
                    closeMenu();
                    if (selected == 0) {
                        // With setting 14 equal to 1, attempts are not limited. Otherwise,
                        // reaching the limit shows prompt 3 and resets the count instead of
                        // restarting.
                        if (Menu.getSetting(14) == 1) {
                            attemptCount = 0;
                        } else if (attemptCount >= Menu.getSetting(14)) {
                            showPrompt(3);
                            attemptCount = 0;
                            return;
                        }
                        startLevel(false);
                        Menu.open(18);
                        softKeys.set(backCommand, cursorImage);
                        return;
                    }
                    if (selected == 1) {
                        startLevel(true);
                        Menu.open(18);
                        softKeys.set(backCommand, cursorImage);
                        return;
                    }
                    break;
                }
            case 29:
                closeMenu();
                dragOffset = 3;
                return;
            default:
                handleMenuItem();
                break;
        }
    }

    private void handleBackKey() {
        closeMenu();
        switch (Menu.currentScreen()) {
            case 15:
            case 19:
            case 20:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                dragOffset = 2;
                return;
            case 16:
            case 21:
                stopGame();
                gameState = -1;
                nextState = -1;
                showResults(1);
                return;
            case 17:
                stopGame();
                dialog.setMode(15);
                openDialog();
                gameState = -1;
                return;
            case 22:
                stopGame();
                dialog.setMode(16);
                openDialog();
                gameState = -1;
                return;
            case 29:
                showPrompt(2);
                break;
            default:
                break;
        }
    }

    public final void pointerPressed(int x, int y) {
        // One event is swallowed after a flag was set elsewhere. pointerReleased and
        // pointerDragged check the same flag.
        if (ignoreNextEvent) {
            ignoreNextEvent = false;
            return;
        }

        // Input is ignored while a state change is pending, that is, while nextState differs from
        // gameState.
        if (gameState == nextState) {
            // x is passed on as a key code and y as a game action, as expected by mapKeyToAction.
            final int key = mapKeyToAction(x, y);
            if (gameState == 8) {
                if (key == 1) {
                    boolean canSetHome;
                    switch (Menu.currentScreen()) {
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
                    // On the listed text screens, fire first pages the text panel through the
                    // dialog. Only when the text is at its end does fire request an exit.
                    if (canSetHome && !TextPanel.isAtEnd()) {
                        dialog.pointerPressed(56, 6);
                    } else {
                        exitRequested = true;
                    }
                } else {
                    dialog.pointerPressed(x, y);
                }
                return;
            }

            if (screenState == -1) {
                if (key == 1) {
                    hitCount++;

                    if (gameState == 4 || gameState == 3) {
                        airborne = true;

                        // shift the earlier press times and record this one
                        for (int j = 0; j < tapTimestamps.length - 1; j++) {
                            tapTimestamps[j] = tapTimestamps[j + 1];
                        }
                        tapTimestamps[tapTimestamps.length - 1] = System.currentTimeMillis();
                    }
                    if (gameState == 7) {
                        rightCount++;
                    }
                } else if (key == 5 && comboUnlocked && !attractMode && !bonusEnabled && Menu.getSetting(13) != 12) {
                    bonusEnabled = true;
                    altitude = 8000;
                    laneWidth = 5 * 4000;
                    bonus = (1 * 2000);

                    freezeTimer = 15 * 2000;

                    launch(0, 4, true);
                } else if (key == 4 && comboUnlocked && !attractMode && !bonusEnabled && Menu.getSetting(13) != 12) {
                    bonusEnabled = true;
                    launch(0, 4, true);
                } else if (key > 11 && gameState == 1) {
                    // for the combo
                    if (key - 10 == comboSequence[bonusLevel] && Menu.getSetting(13) != 12) {
                        bonusLevel += 1;
                        comboTimer2 = 3000;
                    }
                    if (bonusLevel == 10) {
                        comboUnlocked = true;
                        bonusLevel = 0;

                        // tell the player
                        nextState = 9;
                        String text = Resources.getText(120);
                        TextPanel.setBounds(15, 30, GameMIDlet.screenWidth - 30, GameMIDlet.screenHeight - 60, 0xff, 0, null);

                        // The argument order here differs from TextPanel.setBounds above: height
                        // comes before width.
                        setArea(15, 30, GameMIDlet.screenHeight - 30, GameMIDlet.screenWidth - 60);
                        TextPanel.setText(text);
                    }
                } else if (key == 11 && comboUnlocked && !attractMode && !bonusEnabled && Menu.getSetting(13) != 12 && altitude < 10000) {
                    energy = 4000;
                }

                if (key == 2) {
                    leftCount++;
                } else if (key == 3) {
                    rightCount++;
                }
            } else {
                paused = true;
            }
        }
    }

    public final void pointerReleased(int x, int y) {
        if (gameState == 8) {
            dialog.pointerReleased(x, y);
            return;
        }
        if (!ignoreNextEvent) {
            if (gameState == 8) {
                dialog.pointerReleased(x, y);
            }
            return;
        }
        ignoreNextEvent = false;
    }

    public final void pointerDragged(int x, int y) {
        if (ignoreNextEvent) {
            return;
        }
        int key = mapKeyToAction(x, y);

        if (gameState == 8) {
            dialog.pointerDragged(x, y);
        } else if (key == 1) {
            airborne = false;
        }
    }

    public final void handleCommand(Command command) {
        // Commands are dropped in states 0 and 6, and while a state change is pending. lastCommand
        // is updated only when a command gets past this check.
        if (gameState == 0 || gameState == 6 || gameState != nextState) {
            return;
        }

        if (command == exitCommand) {
            handleActionKey();
        } else if (command == menuCommand) {
            handleBackKey();
        } else if (command == backCommand) {
            airborne = false;
            dragOffset = 2;
        } else if (command == okCommand) {
            handleBackKey();
        } else if (command == cancelCommand) {
            exitRequested = true;
        } else if (command == continueCommand) {
            handleActionKey();
        } else if (command.getCommandType() == 2) { // Command.BACK
            if (gameState != -1 && gameState != 8 && gameState != 7) {
                handleCommand(backCommand);
                return;
            }
            if (gameState == 8 || gameState == 7) {
                handleCommand(okCommand);
                return;
            }
            if (Menu.currentScreen() == 29) {
                handleCommand(menuCommand);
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
     * Maps a key code and its game action to an internal action. 1 is fire, 2 and 3 are the two
     * steering directions, 4 is star, 5 is pound, and 10 to 19 are digits 0 to 9. In state 1 the
     * steering digits fall through to their digit actions, so the combo can use them.
     */
    private int mapKeyToAction(int keyCode, int dRight) {
        int action = -1;
        // The verticalKeys layout steers with 2 and 8 and the up and down keys. Otherwise it
        // steers with 4 and 6 and the left and right keys.
        if (GameMIDlet.verticalKeys) {
            if (keyCode == Canvas.KEY_NUM5) {
                action = 1; // fire
            } else if (keyCode == 50 && gameState != 1) { // up
                action = 2;
            } else if (keyCode == 56 && gameState != 1) { // down
                action = 3;
            } else if (keyCode == 48) {
                action = 10;
            } else if (keyCode == 49) {
                action = 11;
            } else if (keyCode == 50) {
                action = 12;
            } else if (keyCode == 51) {
                action = 13;
            } else if (keyCode == 52) {
                action = 14;
            } else if (keyCode == 54) {
                action = 16;
            } else if (keyCode == 55) {
                action = 17;
            } else if (keyCode == 56) {
                action = 18;
            } else if (keyCode == 57) {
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

    // 背景绘图
    protected final void updateBackground(int j) {
        if (bgImage == null) {
            bgImage = Resources.loadImage(-2147483643);
            backgroundImage = Resources.loadImage(-2147483642);
            groundImage = Resources.loadImage(-2147483641);
        }

        if (Menu.currentScreen() != 18) {
            // Offsets wrap at one image width, scaled by 64 and by 16, so the shifted values used
            // in paint stay within 0 to width-1. The offsets are only updated while screen 18 is
            // not shown.
            cannonX = j % (backgroundImage.getWidth() << 6);
            cannonY = j % (groundImage.getWidth() << 4);
            Menu.showBackground = true;
        }
    }

    protected final void paintBackground(Graphics g) {
        if (!Menu.showBackground) {
            return;
        }

        int backgroundWidth;

        g.setColor(0x8e0606);
        g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

        // 截剪
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

        // 36 is BOTTOM | LEFT. The three layers are stacked from the screen bottom: ground at the
        // bottom, backgroundImage above it, and bgImage above both.
        g.drawImage(bgImage, 0, (GameMIDlet.screenHeight - backgroundImage.getHeight()) - groundImage.getHeight(), 36);

        // The layers scroll at different rates: backgroundImage by 1/64 of j and groundImage by
        // 1/16 of j.
        g.drawImage(backgroundImage, -(cannonX >> 6), GameMIDlet.screenHeight - groundImage.getHeight(), 36);
        g.drawImage(groundImage, -(cannonY >> 4), GameMIDlet.screenHeight, 36);

        // A second copy fills the gap left by the scrolled-away part of the first copy. Any
        // further copies start at twice the width minus the offset.
        g.drawImage(backgroundImage, backgroundImage.getWidth() - (cannonX >> 6), GameMIDlet.screenHeight - groundImage.getHeight(), 36);
        g.drawImage(groundImage, groundImage.getWidth() - (cannonY >> 4), GameMIDlet.screenHeight, 36);

        // tile the remaining width
        int bgWidth = bgImage.getWidth();
        for (int i = bgWidth; i <= GameMIDlet.screenWidth; i += bgWidth) {
            g.drawImage(bgImage, i, (GameMIDlet.screenHeight - backgroundImage.getHeight()) - groundImage.getHeight(), 36);
        }

        backgroundWidth = backgroundImage.getWidth();
        for (int i = (backgroundWidth << 1) - (cannonX >> 6); i <= GameMIDlet.screenWidth; i += backgroundWidth) {
            g.drawImage(backgroundImage, i, GameMIDlet.screenHeight - groundImage.getHeight(), 36);
        }

        backgroundWidth = groundImage.getWidth();
        for (int i = (backgroundWidth << 1) - (cannonY >> 4); i <= GameMIDlet.screenWidth; i += backgroundWidth) {
            g.drawImage(groundImage, i, GameMIDlet.screenHeight, 36);
        }
    }
}
