import javax.microedition.lcdui.Canvas;

/**
 * Runs the menu screens of game state 8 on Util's panel: the keys pressed are kept and applied on
 * the next frame, up and down moving the selection of a list or paging a text.
 */
public class Dialog {
    private static int count;
    /**
     * Pending key moves not yet applied: each up counts -1 and each down +1.
     */
    private static int moves;

    /** Makes screen the current one. */
    static void setMode(int screen) {
        Storage.setScreen(screen);
    }

    /** Readies a screen: kind 0 a list of entries entries, kind 1 a text page. */
    static void prepare(int kind, int entries, Object unused) {
        // Any kind but 0 leaves count at 0, which makes update scroll the text instead of moving a
        // selection.
        count = kind == 0 ? entries : 0;
        moves = 0;
        Storage.selectedIndex = 0;
    }

    static void update(int dt, int unused) {
        // Moves are applied one step at a time, so a list clamps at its ends on every step, and a
        // text scrolls one page per step.
        while (moves != 0) {
            int step = moves > 0 ? 1 : -1;
            moves -= step;
            if (count > 0) {
                Storage.selectedIndex = Math.max(0, Math.min(count - 1, Storage.selectedIndex + step));
                Util.select(Storage.selectedIndex);
            } else {
                Util.scroll(step);
            }
        }
    }

    static void keyPressed(int keyCode, int action) {
        if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            moves--;
        } else if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            moves++;
        }
    }

    static void keyRepeated(int keyCode, int action) {
        // A held key keeps moving, just as repeated presses would.
        keyPressed(keyCode, action);
    }

    static void keyReleased(int keyCode, int action) {
    }
}
