import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/** What the game hands the framework: the frame step, the keys, the commands and the paint of play. */
public interface GameEventListener {
    /**
     * GameMIDlet.run passes the milliseconds since the previous frame, and 0 for dy.
     */
    void advance(int dt, int dy);

    /** A key press, with its key code and game action. */
    void keyPressed(int keyCode, int gameAction);

    /** A key repeat, with its key code and game action. */
    void keyRepeated(int keyCode, int gameAction);

    /** A key release, with its key code and game action. */
    void keyReleased(int keyCode, int gameAction);

    /**
     * Called on the game thread, both for the phone's own commands and for presses of a soft key
     * that holds a known command.
     */
    void handleCommand(Command command);

    int[][] getReservedKeys();

    String intToString(int value);

    /** Paints the play screen over the menu background. */
    void paint(Graphics graphics);
}
