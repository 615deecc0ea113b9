import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet started as the phone starts it: the splash, then the main menu. */
public class StartTest {
    @Test
    public void theSplashSkipsAStageAKeyAndLeadsToTheMainMenu() throws Exception {
        Phone phone = new Phone();
        assertTrue("the logo page", phone.waitFor(5, () -> (Integer) phone.get("splashState") == 0));
        phone.key(Phone.FIRE);
        assertTrue("one stage skipped", phone.waitFor(2, () -> (Integer) phone.get("splashState") == 1));
        // After 300 ms it must still be 1: one key skips only one stage.
        Thread.sleep(300);
        assertEquals("not two", 1, phone.get("splashState"));
        assertTrue("the main menu", phone.waitFor(15, () -> phone.screen() == 2 && phone.state() == 8));
        synchronized (phone.game) {
            // the frame that opens the menu has ended
            assertTrue(Util.shown);
        }
        phone.close();
    }
}
