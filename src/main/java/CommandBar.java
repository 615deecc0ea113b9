import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The soft keys of the game canvas, drawn by the game at the bottom of the screen in full screen
 * and shown by the phone as the canvas's commands out of it. A command of
 * type BACK, CANCEL, EXIT or STOP sits on the right soft key, any other on the left. Only the
 * commands made known with add are handed on when their key is pressed.
 */
public class CommandBar {
    /**
     * Height left free for the soft keys at the bottom of the screen, below a full-screen panel of
     * Util.
     */
    static final int HEIGHT = 16;
    /**
     * Key codes taken as the left and right soft key; any other code is not a soft key here.
     */
    private static final int LEFT_SOFT_KEY = -6;
    private static final int RIGHT_SOFT_KEY = -7;
    private static final Vector known = new Vector();
    private static final Command[] keys = new Command[2];
    private static final Image[] icons = new Image[2];

    static void add(Command command) {
        known.addElement(command);
    }

    static void addCommand(Command command, Image icon) {
        int type = command.getCommandType();
        // Side 1 is the right soft key. A second command of the same side replaces the first, and
        // its icon too.
        int side = type == Command.BACK || type == Command.CANCEL || type == Command.EXIT || type == Command.STOP ? 1 : 0;
        keys[side] = command;
        icons[side] = icon;
        show();
    }

    static void removeCommand(Command command) {
        for (int side = 0; side < 2; side++) {
            if (keys[side] == command) {
                // The icon stays, but paint draws nothing for a side with no command.
                keys[side] = null;
            }
        }
        show();
    }

    /** Leaves command as the only soft key. */
    static void setCommand(Command command) {
        // The label is drawn, not an icon, since addCommand gets a null icon.
        keys[0] = null;
        keys[1] = null;
        if (command != null) {
            addCommand(command, null);
        }
        show();
    }

    static void setFullScreen(boolean full) {
        GameMIDlet.midlet.canvas.setFullScreenMode(full);
        // The canvas size changes with full screen mode, so the size is read again. A square
        // screen counts as vertical.
        GameMIDlet.screenWidth = GameMIDlet.midlet.canvas.getWidth();
        GameMIDlet.screenHeight = GameMIDlet.midlet.canvas.getHeight();
        GameMIDlet.verticalKeys = GameMIDlet.screenHeight >= GameMIDlet.screenWidth;
        show();
    }

    /** Out of full screen the phone shows the soft keys itself, as the canvas's commands. */
    private static void show() {
        Canvas canvas = GameMIDlet.midlet.canvas;
        // Every known command is taken off first, so a replaced or removed command doesn't stay on
        // the canvas.
        for (int i = 0; i < known.size(); i++) {
            canvas.removeCommand((Command) known.elementAt(i));
        }
        // In full screen no command goes on the canvas; paint draws the keys instead.
        for (int side = 0; side < 2 && !GameMIDlet.fullScreen; side++) {
            if (keys[side] != null) {
                canvas.addCommand(keys[side]);
            }
        }
    }

    /** The command on the soft key keyCode, or null. */
    static Command commandFor(int keyCode) {
        int side = keyCode == LEFT_SOFT_KEY ? 0 : keyCode == RIGHT_SOFT_KEY ? 1 : -1;
        // A command that is on a key but was never given to add yields null, so that key reaches
        // the game as an ordinary key.
        return side >= 0 && known.contains(keys[side]) ? keys[side] : null;
    }

    static void paint(Graphics g) {
        for (int side = 0; side < 2 && GameMIDlet.fullScreen; side++) {
            if (keys[side] == null) {
                continue;
            }
            int anchor = side == 0 ? Graphics.BOTTOM | Graphics.LEFT : Graphics.BOTTOM | Graphics.RIGHT;
            // Both keys sit 2 pixels in from their edge and 2 above the bottom.
            int x = side == 0 ? 2 : GameMIDlet.screenWidth - 2;
            if (icons[side] != null) {
                g.drawImage(icons[side], x, GameMIDlet.screenHeight - 2, anchor);
            } else {
                g.setColor(0xffffff);
                g.drawString(keys[side].getLabel(), x, GameMIDlet.screenHeight - 2, anchor);
            }
        }
    }
}
