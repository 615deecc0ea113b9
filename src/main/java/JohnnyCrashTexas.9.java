import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class JohnnyCrashTexas extends GameMIDlet implements GameEventListener, CommandListener {
    private int fadeStep = 0;
    private int[] itemIds = new int[8];
    private int[] itemCounts = new int[8];
    private int countdown = 0;
    private Image backgroundImage;
    private Command backCommand = null;
    private Command okCommand;
    private Command cancelCommand;
    private Command continueCommand;
    private Command exitCommand;
    private Command menuCommand;
    private int gameState;
    private int nextState;
    private int messageFrames;
    private Image groundImage2;
    private int bonusTimer2 = 0;
    private Image frameImage;
    private Image fenceGateImage;
    private Image buttonImage;
    private boolean attractFlag;
    private long lastInputTime;
    private int areaX;
    private int areaY;
    private int areaWidth;
    private int areaHeight;

    private static void drawGradient(Graphics graphics) {
        int segments = screenHeight / 4;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Draws one band more than screenHeight / 4 so rows left by the integer division are still
        // filled. With a height of 130 there are 32 segments and 33 bands, covering 132 rows.
        for (int step = 0; step < segments + 1; step++) {
            // Red rises from 45 to 142 while green and blue go from 4 to 6 across the bands,
            // giving a dark-to-bright red fade.
            graphics.setColor(45 + ((step * 97) / segments), 4 + ((step * 2) / segments), 4 + ((step * 2) / segments));
            graphics.fillRect(0, step * 4, screenWidth, 4);
        }
    }

    private void enqueue(int itemId, int count) {
        // countdown is both the next free slot and the entry count. The arrays hold 8 entries, so
        // a ninth call before the count is reset throws ArrayIndexOutOfBoundsException.
        itemIds[countdown] = itemId;
        itemCounts[countdown] = count;
        countdown++;
    }

    private void showMessage(String message) {
        // Only opens the message box in state 3 and when the flag is not set.
        if (gameState != 3 || attractFlag) {
            return;
        }
        nextState = 11;
        Canvas2D.openBox(15, 30, screenWidth - 30, screenHeight - 60, 255, 0, null);
        setArea(15, 30, screenHeight - 30, screenWidth - 60);
        Canvas2D.setText(message);
        messageFrames = 0;
        lastInputTime = System.currentTimeMillis();
    }

    private void dealCard() {
        int soundId = -1;
        // Sounds 92, 93 and 91 each take 4 of the 13 outcomes, and sound 94 takes 1.
        switch (RandomSource.nextInt(13)) {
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
        // Plays the chosen sound about one time in three.
        if (RandomSource.nextInt(3) == 0) {
            SoundPlayer.play(soundId, -1);
        }
    }

    public final String intToString(int value) {
        // Appending to an empty buffer gives the plain decimal text, for example -5 becomes "-5".
        return new StringBuffer().append("").append(value).toString();
    }

    private void addCommands() {
        CommandBar.add(okCommand);
        CommandBar.add(cancelCommand);
        CommandBar.add(continueCommand);
        CommandBar.add(menuCommand);
        CommandBar.add(exitCommand);
        CommandBar.add(backCommand);
    }

    private void updateState() {
        if (fadeStep == 0) {
            return;
        }
        // Steps 1 and 2 differ only in the event set before the shared action-key handling. Step 0
        // does nothing.
        if (fadeStep == 1) {
            RandomSource.setEvent(19);
            handleActionKey();
            return;
        }
        if (fadeStep == 2) {
            RandomSource.setEvent(25);
            handleActionKey();
        }
    }

    private void setArea(int areaX, int areaY, int areaWidth, int areaHeight) {
        this.areaX = areaX;
        this.areaY = areaY;
        this.areaWidth = areaWidth;
        this.areaHeight = areaHeight;
    }
}
