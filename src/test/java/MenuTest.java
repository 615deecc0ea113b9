/*
 * Drives the game on an emulated phone by key presses from the main menu. It then polls the game's
 * menu screen, its state and the stored settings until the expected value appears or the wait runs
 * out. The tests cover the options toggles, the level list and its locks, paging through the
 * records page, the exit confirmation, and a pause and resume by the host. Each test starts its
 * own phone and closes it, except the exit test, where the MIDlet ends itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The screens reached from the main menu. */
public class MenuTest {
    @Test
    public void optionsSwitchSoundAndFullScreenThroughHandleInput() throws Exception {
        Phone phone = Phone.atMainMenu();
        int fullHeight = GameMIDlet.screenHeight;
        phone.keys(Phone.DOWN, Phone.FIRE);
        assertTrue(phone.waitFor(3, () -> phone.screen() == 4));
        phone.key(Phone.FIRE);
        // Setting 3 is 0 when sound is on, so 1 means it was switched off.
        assertTrue("sound off", phone.waitFor(3, () -> Storage.getValue(3) == 1));
        phone.keys(Phone.DOWN, Phone.FIRE);
        assertTrue("full screen off", phone.waitFor(3, () -> Storage.getValue(12) == 1));
        assertFalse(GameMIDlet.fullScreen);
        // Out of full screen the phone takes part of the screen for its own soft keys, so the
        // height read back shrinks.
        assertTrue("the screen shrinks", GameMIDlet.screenHeight < fullHeight);
        // The records page height follows the new screen height.
        assertEquals(GameMIDlet.screenHeight - 66, phone.get("recordsPageHeight"));
        phone.keys(Phone.DOWN, Phone.FIRE);
        assertTrue("the number of players", phone.waitFor(3, () -> phone.screen() == 3));
        phone.keys(Phone.DOWN, Phone.FIRE);
        assertTrue(phone.waitFor(3, () -> Storage.getValue(14) == 2 && phone.screen() == 4));
        phone.close();
    }

    @Test
    public void theLevelListLocksLevelsNotReachedAndBackLeavesIt() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.key(Phone.FIRE);
        // State 8 is the menu state that Dialog runs; 15 is the level list.
        assertTrue(phone.waitFor(5, () -> phone.screen() == 15 && phone.state() == 8));
        boolean[] locked = (boolean[]) phone.get("lockedItems");
        assertFalse(locked[1]);
        assertTrue(locked[2]);
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // Waits a while to show that nothing happens, since there is no change to poll for.
        Thread.sleep(300);
        assertEquals("a locked level can't be chosen", 15, phone.screen());
        // The command on the right soft key leaves the list.
        phone.key(Phone.RIGHT_SOFT);
        assertTrue("back to the main menu", phone.waitFor(3, () -> phone.screen() == 2));
        phone.close();
    }

    @Test
    public void theRecordsPagePagesThroughItsEntries() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.key(Phone.FIRE);
        assertTrue(phone.waitFor(5, () -> phone.screen() == 15 && phone.state() == 8));
        phone.key(Phone.FIRE);
        assertTrue("the records page", phone.waitFor(5, () -> phone.state() == 7));
        // DOWN is pressed one time fewer than this total, enough to reach the last page.
        int pages = ((String[][]) phone.get("recordPages")).length + (Integer) phone.get("pageCount");
        for (int i = 1; i < pages; i++) {
            phone.key(Phone.DOWN);
        }
        assertTrue(phone.waitFor(2, () -> (Integer) phone.get("menuPage") == 1));
        assertEquals("the last page", (Integer) phone.get("pageCount") - 1, phone.get("menuLine"));
        phone.key(Phone.UP);
        // Passes if either the line moves back one page or the view returns to the first page set.
        assertTrue("up goes back a page", phone.waitFor(2, () -> (Integer) phone.get("menuLine") == (Integer) phone.get("pageCount") - 2 || (Integer) phone.get("menuPage") == 0));
        phone.key(Phone.RIGHT_SOFT);
        assertTrue("back to the level list", phone.waitFor(5, () -> phone.screen() == 15 && phone.state() == 8));
        // A page height of 20 makes the next opening of the records page give each of its 6
        // entries a page of its own.
        phone.set("recordsPageHeight", 20);
        phone.key(Phone.FIRE);
        assertTrue("a short screen", phone.waitFor(5, () -> phone.state() == 7));
        assertEquals("gives each entry a page", 6, phone.get("pageCount"));
        phone.close();
    }

    @Test
    public void theExitConfirmationEndsTheMidlet() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(phone.waitFor(3, () -> phone.screen() == 29));
        phone.key(Phone.RIGHT_SOFT);
        assertTrue("no: the main menu", phone.waitFor(3, () -> phone.screen() == 2));
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(phone.waitFor(3, () -> phone.screen() == 29));
        phone.key(Phone.FIRE);
        // The exit ends the MIDlet, so the emulator's current MIDlet is no longer this one, and
        // the phone is not closed.
        assertTrue(phone.waitFor(5, () -> MIDletBridge.getCurrentMIDlet() != phone.game));
        assertNotSame(phone.game, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void theHostsPauseStopsTheGameAndItsReturnResumesIt() throws Exception {
        Phone phone = RoundTest.aimAtLevelZero();
        // Called directly, in place of the host.
        phone.game.pauseApp();
        assertTrue((Boolean) phone.get("paused"));
        int angle = (Integer) phone.get("angle");
        Thread.sleep(300);
        // run skips advance while suspended, so the cannon angle holds.
        assertEquals("the cannon stops while paused", angle, phone.get("angle"));
        phone.game.startApp();
        Thread.sleep(300);
        assertTrue("and swings again", angle != (Integer) phone.get("angle"));
        assertFalse((Boolean) phone.get("paused"));
        // commandFor returns the right soft key's command only if that command was made known with
        // CommandBar.add.
        assertEquals("the soft key is Menu", phone.get("menuCommand"), CommandBar.commandFor(Phone.RIGHT_SOFT));
        phone.close();
    }
}
