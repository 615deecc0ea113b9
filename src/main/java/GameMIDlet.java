/*
 * Runs a game as a MIDlet: startApp sets the game up once and starts a thread that loops over
 * frames of about 30 ms. The canvas, on the UI thread, only queues key events and commands into a
 * shared Vector. The game thread drains that queue under the MIDlet's lock, then steps either the
 * splash or, unless paused, the menu background and the game's advance, and repaints. pauseApp,
 * startApp and destroyApp take the same lock, so they never change state in the middle of a
 * frame's update. The screen size and mode live in static fields that CommandBar and Util read.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet of a game: it owns the canvas and the game thread, runs the splash, then hands each
 * frame to the game (the menu background, advance and the paint of play) and each key to it.
 * Key presses reach keyPressed, repeats keyRepeated and releases keyReleased, with the
 * key code and the game action.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable {
    /**
     * Kept in step with the canvas by CommandBar.setFullScreen and sizeChanged; the panel and
     * soft-key layouts read them.
     */
    static int screenWidth;
    static int screenHeight;
    static boolean fullScreen = true;
    /**
     * True when the screen is at least as tall as it is wide, e.g. 176 by 208.
     */
    static boolean verticalKeys;
    /**
     * The one running instance, set in the constructor; static code such as CommandBar and Util
     * reaches the canvas and Display through it.
     */
    static GameMIDlet midlet;
    SoundPlayer sound = new SoundPlayer();
    final Canvas canvas = new Screen();
    private boolean started;
    private boolean running;
    /**
     * Set by pauseApp: frames still drain keys and repaint, but skip updateBackground and advance.
     */
    private boolean suspended;
    /**
     * True until updateSplash first returns false; while true, frames and paint go only to the
     * splash.
     */
    private boolean splash = true;
    /**
     * Queue from the UI thread to the game thread: an int[] {kind, keyCode, action} for each key
     * event, or a Command chosen on the phone's own soft keys.
     */
    private final Vector keys = new Vector();

    protected GameMIDlet() {
        midlet = this;
        // Needs midlet set first, since setFullScreen reaches the canvas through it; the canvas
        // field is already built, as field initialisers run before this body.
        CommandBar.setFullScreen(fullScreen);
    }

    protected abstract void initGame();

    protected abstract void resumeGame();

    protected abstract void pauseGame();

    protected abstract void loadSaveData();

    protected abstract void saveData();

    protected abstract void loadSplashImages();

    protected abstract void releaseSplashImages();

    protected abstract boolean updateSplash(int time);

    protected abstract void drawSplash(Graphics graphics);

    protected abstract void handleInput();

    protected abstract void updateBackground(int time);

    protected abstract void paintBackground(Graphics graphics);

    protected void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        // Only the first call builds the game and starts the thread; later calls from the host
        // resume a paused game.
        if (!started) {
            started = true;
            running = true;
            initGame();
            loadSaveData();
            handleInput();
            new Thread(this).start();
        } else if (suspended) {
            // Under the lock so that resumeGame cannot run while the game thread is inside a
            // frame's update.
            synchronized (this) {
                suspended = false;
                resumeGame();
            }
        }
    }

    protected void pauseApp() {
        synchronized (this) {
            suspended = true;
            pauseGame();
        }
    }

    protected void destroyApp(boolean unconditional) {
        synchronized (this) {
            // The loop checks running only between frames, so the current frame finishes and then
            // the thread ends.
            running = false;
            saveData();
            sound.stop();
        }
    }


    public void run() {
        // A subclass must also implement GameEventListener, or this cast throws
        // ClassCastException.
        GameEventListener game = (GameEventListener) this;
        loadSplashImages();
        long start = System.currentTimeMillis();
        long last = start;
        while (running) {
            long now = System.currentTimeMillis();
            synchronized (this) {
                // Events queued since the last frame are handed on in arrival order before the
                // update, so this frame sees them.
                while (!keys.isEmpty()) {
                    if (keys.elementAt(0) instanceof Command) {
                        game.handleCommand((Command) keys.elementAt(0));
                    } else {
                        key((int[]) keys.elementAt(0), game);
                    }
                    keys.removeElementAt(0);
                }
                if (splash) {
                    // Gets the time since the thread started, not the frame step.
                    splash = updateSplash((int) (now - start));
                    if (!splash) {
                        releaseSplashImages();
                    }
                } else if (!suspended) {
                    updateBackground((int) (now - start));
                    // dt is this frame's step, e.g. 30 ms. Since last is updated on every frame,
                    // splash and paused ones included, the first frame after a pause gets one step
                    // and not the whole pause. The second argument is always 0 here.
                    game.advance((int) (now - last), 0);
                }
            }
            last = now;
            canvas.repaint();
            // Waits for paint to finish, so the frame is drawn before the sleep.
            canvas.serviceRepaints();
            try {
                // Aims at one frame every 30 ms: a frame whose work took 12 ms sleeps 18, and one
                // that took 40 still sleeps 5.
                Thread.sleep(Math.max(5, 30 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void key(int[] key, GameEventListener game) {
        // A soft key that carries a known command goes to handleCommand on its press only; its
        // repeats and releases are dropped and never reach the game.
        Command command = CommandBar.commandFor(key[1]);
        if (command != null) {
            if (key[0] == 0) {
                game.handleCommand(command);
            }
        } else if (key[0] == 0) {
            game.keyPressed(key[1], key[2]);
        } else if (key[0] == 1) {
            game.keyRepeated(key[1], key[2]);
        } else {
            game.keyReleased(key[1], key[2]);
        }
    }

    private class Screen extends Canvas implements CommandListener {
        Screen() {
            setCommandListener(this);
        }

        /** A command chosen on the phone's own soft keys, out of full screen. */
        public void commandAction(Command command, Displayable displayable) {
            keys.addElement(command);
        }

        protected void paint(Graphics g) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (splash) {
                drawSplash(g);
                return;
            }
            // Each layer draws over the last: black, then the background, the game's play, Util's
            // panel and the soft keys on top.
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            paintBackground(g);
            ((GameEventListener) GameMIDlet.this).paint(g);
            Util.paint(g);
            CommandBar.paint(g);
        }

        protected void sizeChanged(int width, int height) {
            screenWidth = width;
            screenHeight = height;
            verticalKeys = height >= width;
        }

        protected void keyPressed(int keyCode) {
            key(keyCode, 0);
        }

        protected void keyRepeated(int keyCode) {
            key(keyCode, 1);
        }

        protected void keyReleased(int keyCode) {
            key(keyCode, 2);
        }

        /** Keeps the key for the game thread, which hands it on before the next frame. */
        private void key(int keyCode, int kind) {
            // Stays 0 when getGameAction throws for a key code it does not know.
            int action = 0;
            try {
                action = getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
                // a key with no game action
            }
            // Appended without the MIDlet's lock; the game thread removes from the front, so the
            // order is kept. kind is 0 for a press, 1 for a repeat and 2 for a release.
            keys.addElement(new int[] {kind, keyCode, action});
        }
    }
}
