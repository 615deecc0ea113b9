/*
 * Plays a round of level 0 through chained helpers. aimAtLevelZero goes from the main menu through
 * the level list (screen 15) and the level hint (state 9) to the cannon (state 1). toFlight then
 * fires and closes the first item's hint (state 11) to reach flight (state 3), and toResult flies
 * on to the result text (state 10). playLevelZero chains these with a held boost in between. Other
 * tests put the game in a state directly and call resolveHit and updateMultiplier under the game's
 * monitor, checking the score, the ring buffer of replay commands, the gate and the combo limits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A round of play, from the level list to the after-round menu, and the rules it rests on. */
public class RoundTest {
    /** Chooses level 0 in the level list and closes its hint: the cannon swings. */
    static Phone aimAtLevelZero() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.key(Phone.FIRE);
        assertTrue("the level list", phone.waitFor(5, () -> phone.screen() == 15 && phone.state() == 8));
        phone.keys(Phone.DOWN, Phone.FIRE);
        assertTrue("the level's hint", phone.waitFor(10, () -> phone.state() == 9));
        phone.key(Phone.FIRE);
        assertTrue("the cannon", phone.waitFor(5, () -> phone.state() == 1));
        return phone;
    }

    /** Fires the cannon at level 0 and closes the hint of its first item: the car flies. */
    static Phone toFlight(Phone phone) throws Exception {
        phone.key(Phone.FIRE);
        assertTrue("the first item's hint", phone.waitFor(5, () -> phone.state() == 11));
        // The message is left on screen for 1.1 s before fire closes it; toResult waits the same
        // way.
        Thread.sleep(1100);
        phone.key(Phone.FIRE);
        assertTrue("the flight", phone.waitFor(5, () -> phone.state() == 3));
        return phone;
    }

    /** Plays level 0 from the level list: aims, fires, boosts, and flies until the result. */
    static Phone playLevelZero() throws Exception {
        Phone phone = toFlight(aimAtLevelZero());
        Sprite car = (Sprite) phone.get("player");
        phone.hold(Phone.FIRE, true);
        // Leaving state 3 also ends the wait, so a flight that ends early does not hold up the
        // test.
        assertTrue("fire held boosts", phone.waitFor(2, () -> car.state == 1 || phone.state() != 3));
        Thread.sleep(300);
        phone.hold(Phone.FIRE, false);
        assertTrue("release ends the boost", phone.waitFor(2, () -> car.state != 1));
        // After 300 ms of boost, energy must have fallen below 4000.
        assertTrue("the boost burns energy", (Integer) phone.get("energy") < 4000);
        return toResult(phone);
    }

    /** Flies on until the result, closing each message of the flight with fire. */
    static Phone toResult(Phone phone) throws Exception {
        // Up to 600 passes of at least 50 ms each, so at least 30 s. Each message shown in state
        // 11 is closed with fire.
        for (int i = 0; i < 600 && phone.state() != 10; i++) {
            if (phone.state() == 11) {
                Thread.sleep(1100);
                phone.key(Phone.FIRE);
            }
            Thread.sleep(50);
        }
        assertEquals("the result text", 10, phone.state());
        return phone;
    }

    @Test
    public void aLevelChosenInTheListPlaysToTheAfterRoundMenu() throws Exception {
        Phone phone = playLevelZero();
        int distance = (Integer) phone.get("distanceScore");
        int score = (Integer) phone.get("totalScore");
        assertTrue("the car flew", distance > 0);
        // The total must be the sum of distance, hits and bonus.
        assertEquals(distance + (Integer) phone.get("hitScore") + (Integer) phone.get("bonus"), score);
        phone.key(Phone.FIRE);
        assertTrue("the result page", phone.waitFor(5, () -> phone.screen() == 19 && phone.state() == 8));
        phone.key(Phone.FIRE);
        assertTrue("the after-round menu", phone.waitFor(5, () -> phone.screen() == 20));
        // DOWN, FIRE picks retry, which must lead back to the level hint (state 9) on screen 18.
        phone.keys(Phone.DOWN, Phone.FIRE);
        assertTrue("retry starts the level again", phone.waitFor(5, () -> phone.state() == 9 && phone.screen() == 18));
        phone.close();
    }

    /** A sprite of type at the player's place. */
    static Sprite besidePlayer(Phone phone, int type) {
        Sprite player = (Sprite) phone.get("player");
        // The player and the new 20 by 20 sprite both sit at (100, 100), so their boxes overlap.
        player.setScreenPosition(100, 100);
        Sprite sprite = new Sprite(type);
        sprite.width = 20;
        sprite.height = 20;
        sprite.setScreenPosition(100, 100);
        return sprite;
    }

    @Test
    public void aStuntIsShownAndTheFlightGoesOnToTheResult() throws Exception {
        Phone phone = toFlight(aimAtLevelZero());
        // With the player's state set to 2, a type 17 sprite hit must show the stunt (state 4) and
        // unlock achievement 0.
        synchronized (phone.game) {
            ((Sprite) phone.get("player")).state = 2;
            phone.call("resolveHit", besidePlayer(phone, 17), 0);
        }
        assertTrue("the stunt", phone.waitFor(2, () -> phone.state() == 4));
        assertTrue("the flight goes on", phone.waitFor(5, () -> phone.state() == 3));
        assertTrue("the stunt is unlocked", ((boolean[]) phone.get("achievements"))[0]);
        toResult(phone);
        phone.close();
    }

    @Test
    public void hitsScoreOnlyInFlightAndBarrelsArmTheGate() throws Exception {
        Phone phone = new Phone();
        synchronized (phone.game) {
            phone.set("lastOpenLevel", 0);
            phone.set("gameState", 3);
            Sprite crate = besidePlayer(phone, 3);
            // A type 3 sprite hit in flight from a fresh start must use the crate up and add 100
            // to hitScore.
            phone.call("resolveHit", crate, 4);
            assertFalse("a hit crate is used up", crate.active);
            assertEquals(100, phone.get("hitScore"));
            int[] commands = (int[]) phone.get("commandBuffer");
            int at = (Integer) phone.get("commandReadPos");
            // The index is (at - 1) & 127, a ring of 128 slots: with at = 0 it wraps to slot 127.
            assertEquals("the hit is recorded for the replay", 4, commands[at - 1 & 127]);

            Sprite barrel = besidePlayer(phone, 12);
            // A type 12 sprite must arm the gate at the barrel's y.
            phone.call("resolveHit", barrel, 5);
            assertTrue("a barrel opens the gate", (Boolean) phone.get("gateArmed"));
            assertEquals(barrel.getScreenY(), phone.get("gateY"));

            Sprite bomb = besidePlayer(phone, 24);
            phone.call("resolveHit", bomb, 7);
            // A type 24 sprite must place the car at the bomb's y plus its height, so 100 + 20 =
            // 120.
            assertEquals("a bomb throws the car from its top", bomb.getScreenY() + bomb.height, ((Sprite) phone.get("player")).getScreenY());

            // In gameState 5 the same hit must be ignored, so the sprite stays active.
            phone.set("gameState", 5);
            Sprite late = besidePlayer(phone, 3);
            phone.call("resolveHit", late, 6);
            assertTrue("no hit once the car has landed", late.active);
        }
        phone.close();
    }

    @Test
    public void combosBuildPastRoundThreeAndStopAtEight() throws Exception {
        Phone phone = new Phone();
        synchronized (phone.game) {
            phone.set("stepTime", 30);
            phone.set("lastOpenLevel", 2);
            phone.set("comboCount", 5);
            // At lastOpenLevel 2, updateMultiplier brings a comboCount of 5 back to 1.
            phone.call("updateMultiplier");
            assertEquals("early rounds have no combo", 1, phone.get("comboCount"));
            phone.set("lastOpenLevel", 4);
            // Ten calls at lastOpenLevel 4 must stop at 8 and not reach 11; the timer and flash
            // values are those after the last call, with stepTime 30.
            for (int i = 0; i < 10; i++) {
                phone.call("updateMultiplier");
            }
            assertEquals(8, phone.get("comboCount"));
            assertEquals("the combo window", 1000, phone.get("comboTimer"));
            assertEquals("the combo flash", 60, phone.get("flashCount"));
            phone.set("lastOpenLevel", 3);
            // At level 3 the combo holds only with targetFound set.
            phone.set("targetFound", true);
            phone.call("updateMultiplier");
            assertEquals("round 3 combos with the bonus", 8, phone.get("comboCount"));
        }
        phone.close();
    }
}
