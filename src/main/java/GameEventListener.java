import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/** What the game hands the framework: the frame step, the keys, the commands and the paint of play. */
public interface GameEventListener {
    void advance(int dx, int dy);

    /** A key press, with its key code and game action. */
    void pointerPressed(int x, int y);

    /** A key repeat, with its key code and game action. */
    void pointerReleased(int x, int y);

    /** A key release, with its key code and game action. */
    void pointerDragged(int x, int y);

    void handleCommand(Command command);

    int[][] getReservedKeys();

    String intToString(int value);

    /** Paints the play screen over the menu background. */
    void paint(Graphics graphics);
}
