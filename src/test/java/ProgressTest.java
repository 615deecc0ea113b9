/*
 * Checks the game's saving on a running Phone. A replay must leave the score, the stars and the
 * stored record unchanged, and the ranking must list the higher score first. Once the secret code
 * is entered, saveData no longer writes. Saved progress must load back, and a deleted store must
 * give the defaults. record reads a stored record to its end so that two snapshots can be compared
 * byte for byte, and the tests that change the game's fields hold the game's monitor, the same
 * lock call takes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Replay, several players, the secret code and the progress kept in the record store. */
public class ProgressTest {
    static byte[] record(String name) throws Exception {
        DataInputStream in = Storage.openInput(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // read gives -1 at the end of the stream, which ends the copy.
        for (int c = in.read(); c != -1; c = in.read()) {
            bytes.write(c);
        }
        return bytes.toByteArray();
    }

    @Test
    public void theReplayEndsAtTheSameResultWithoutSaving() throws Exception {
        Phone phone = RoundTest.playLevelZero();
        int score = (Integer) phone.get("totalScore");
        phone.key(Phone.FIRE);
        assertTrue(phone.waitFor(5, () -> phone.screen() == 19));
        // The record as it stands on the result page is the reference that the replay must leave
        // untouched.
        byte[] saved = record("Car");
        // The array is cloned, so later changes made in place to levelStars cannot change the
        // reference copy.
        int[] bests = ((int[]) phone.get("levelStars")).clone();
        phone.key(Phone.FIRE);
        assertTrue(phone.waitFor(5, () -> phone.screen() == 20));
        // In the after-round menu, DOWN, DOWN, FIRE picks the third entry, which this test uses to
        // start the replay.
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue("the replay", phone.waitFor(10, () -> (Boolean) phone.get("attractMode") && phone.screen() == 18));
        // A replay flies the whole level, so it gets up to 40 seconds to reach the result page in
        // state 8.
        assertTrue("its result page", phone.waitFor(40, () -> phone.screen() == 19 && phone.state() == 8));
        assertEquals(score, phone.get("totalScore"));
        assertArrayEquals(bests, (int[]) phone.get("levelStars"));
        assertArrayEquals(saved, record("Car"));
        phone.close();
    }

    @Test
    public void theRankingOrdersThePlayersByScore() throws Exception {
        Phone phone = new Phone();
        synchronized (phone.game) {
            // With setValue(14, 2) and two players' scores filled in, showResultScreen(3) must
            // open screen 26.
            Storage.setValue(14, 2);
            phone.set("playerScores", new int[] {100, 300, 0, 0});
            phone.set("bestScore", 300);
            phone.set("bestIndex", 1);
            phone.call("showResultScreen", 3);
            assertEquals(26, phone.screen());
            Field lines = Util.class.getDeclaredField("lines");
            lines.setAccessible(true);
            // Util.lines is static, so it is read with a null target; its lines are joined with
            // spaces, and the whole text becomes the failure message.
            String text = String.join(" ", (String[]) lines.get(null));
            assertTrue(text, text.indexOf("300") < text.indexOf("100"));
        }
        phone.close();
    }

    @Test
    public void theSecretCodeUnlocksAndThenBlocksSaving() throws Exception {
        Phone phone = RoundTest.aimAtLevelZero();
        phone.call("saveData");
        byte[] saved = record("Car");
        // The char literals widen to int key codes; all ten are pressed in order.
        phone.keys('8', '3', '9', '2', '7', '2', '7', '2', '7', '4');
        assertTrue(phone.waitFor(3, () -> (Boolean) phone.get("codeEntered")));
        assertEquals("its message", 9, phone.state());
        synchronized (phone.game) {
            ((int[]) phone.get("levelStars"))[0] = 9;
            // saveData runs after a star count has changed, yet the stored bytes must still equal
            // the copy taken before the code.
            phone.call("saveData");
            assertArrayEquals(saved, record("Car"));
        }
        phone.close();
    }

    @Test
    public void progressComesBackFromTheRecordStoreAndAMissingOneGivesTheDefaults() throws Exception {
        Phone phone = new Phone();
        synchronized (phone.game) {
            ((boolean[]) phone.get("stuntsFound"))[2] = true;
            ((boolean[]) phone.get("achievements"))[1] = true;
            ((int[]) phone.get("levelStars"))[3] = 5;
            phone.set("lastOpenLevel", 4);
            // The same key 7 is checked again after resetSaveData.
            Storage.setValue(7, 0);
            phone.call("saveData");
            // Fresh arrays replace the fields, so the values checked below can only come from the
            // store.
            phone.set("stuntsFound", new boolean[6]);
            phone.set("achievements", new boolean[6]);
            phone.set("levelStars", new int[12]);
            phone.set("lastOpenLevel", 0);
            phone.call("loadSaveData");
            assertTrue(((boolean[]) phone.get("stuntsFound"))[2]);
            assertTrue(((boolean[]) phone.get("achievements"))[1]);
            assertEquals(5, ((int[]) phone.get("levelStars"))[3]);
            assertEquals(4, phone.get("lastOpenLevel"));

            // With the store deleted, resetSaveData must bring the defaults back.
            RecordStore.deleteRecordStore("Gen");
            phone.call("resetSaveData");
            assertFalse(((boolean[]) phone.get("stuntsFound"))[2]);
            assertFalse(((boolean[]) phone.get("achievements"))[1]);
            assertEquals(0, ((int[]) phone.get("levelStars"))[3]);
            assertEquals("saving goes on", 0, Storage.getValue(7));

            // Two submissions to slot 0: the first int of High0 must stay the higher score, 500,
            // and not take the later 300.
            HighScoreStore.submit(0, new int[] {500});
            HighScoreStore.submit(0, new int[] {300});
            assertEquals("the best stays", 500, Storage.openInput("High0").readInt());
        }
        phone.close();
    }
}
