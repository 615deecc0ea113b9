/*
 * Drives the game under MicroEmulator's headless runner for the tests: the constructor resets
 * static state, starts the MIDlet and keeps its instance. Keys go in through the emulator's
 * display access, and after each one sync queues a task on the display's event thread and waits
 * for it to run, so everything queued earlier has been handled. The game's fields and methods are
 * read, written and called by reflection, with any failure turned into an AssertionError, and call
 * holds the game's monitor while it runs. waitFor polls a condition, and close destroys the MIDlet
 * at the end of each test.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The game started in MicroEmulator headless, as a phone runs it, with its keys and its fields. */
class Phone {
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    final JohnnyCrashTexas game;

    Phone() throws Exception {
        // a phone starts with the classes new: what the last test left in them goes
        Field values = Storage.class.getDeclaredField("values");
        // setAccessible lets the write go through whatever access modifier the field has.
        values.setAccessible(true);
        values.set(null, null);
        GameMIDlet.fullScreen = true;
        Storage.setScreen(-1);
        Util.shown = false;
        // The last argument names the MIDlet class to start; the running instance is then taken
        // from MIDletBridge.
        Headless.main(new String[] {"--usesystemclassloader", "--quiet", "JohnnyCrashTexas"});
        game = (JohnnyCrashTexas) MIDletBridge.getCurrentMIDlet();
        // Returns only once the event thread has worked through what startup queued.
        sync();
    }

    /** Starts the game and waits for the main menu, skipping the splash with fire. */
    static Phone atMainMenu() throws Exception {
        Phone phone = new Phone();
        // At most 40 presses, each followed by at least 250 ms of sleep. If the menu never comes,
        // the phone is returned as it is, and the caller's own checks fail.
        for (int i = 0; i < 40 && !(phone.screen() == 2 && phone.state() == 8); i++) {
            phone.key(FIRE);
            Thread.sleep(150);
        }
        return phone;
    }

    void sync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch counts down only when the event thread reaches this task.
        Display.getDisplay(game).callSerially(done::countDown);
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread is stuck");
        }
    }

    void key(int code) throws InterruptedException {
        hold(code, true);
        hold(code, false);
        // Gives the game's own loop time to see the press and the release.
        Thread.sleep(100);
    }

    /** Holds a key down (press) or lets it go (release). */
    void hold(int code, boolean down) throws InterruptedException {
        if (down) {
            MIDletBridge.getMIDletAccess(game).getDisplayAccess().keyPressed(code);
        } else {
            MIDletBridge.getMIDletAccess(game).getDisplayAccess().keyReleased(code);
        }
        sync();
    }

    /** Presses the keys, each once the game has taken the one before. */
    void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
            Thread.sleep(150);
        }
    }

    int screen() {
        return Storage.currentScreen();
    }

    int state() {
        // The unboxing cast needs gameState to hold an int.
        return (Integer) get("gameState");
    }

    Object get(String name) {
        try {
            Field field = JohnnyCrashTexas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(game);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value) {
        try {
            Field field = JohnnyCrashTexas.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(game, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    Object call(String name, Object... args) {
        // The method is matched by name and argument count only, so the arguments must already fit
        // its parameter types.
        for (Method method : JohnnyCrashTexas.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    // This is the same lock the tests take around their blocks; Java monitors are
                    // reentrant, so a call made inside such a block does not wait.
                    synchronized (game) {
                        return method.invoke(game, args);
                    }
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Waits until the condition holds, up to seconds. */
    boolean waitFor(double seconds, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        // One more check after the deadline, so a condition that came true during the last sleep
        // still counts.
        return condition.getAsBoolean();
    }

    void close() throws InterruptedException {
        game.destroyApp(true);
        game.notifyDestroyed();
        Thread.sleep(100);
    }
}
