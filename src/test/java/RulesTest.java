/*
 * Checks two game helpers through call: the sine table, where 1023 peaks between 60000 and 70000,
 * 3072 gives minus the peak and x + 2048 negates x, so a full turn is 4096 steps; and the box
 * test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that the rounds rest on. */
public class RulesTest {
    @Test
    public void sineAndCosineFollowTheTableInitGameBuilds() throws Exception {
        Phone phone = new Phone();
        int peak = (Integer) phone.call("sineValue", 1023);
        assertTrue("a quarter turn reaches about 1.0", peak > 60000 && peak < 70000);
        assertEquals(0, phone.call("sineValue", 0));
        assertEquals(peak, phone.call("cosineValue", 0));
        assertEquals(-peak, phone.call("sineValue", 3072));
        assertEquals(phone.call("sineValue", 1500), -(Integer) phone.call("sineValue", 1500 + 2048));
        phone.close();
    }

    @Test
    public void boxesOverlapOnlyWhenTheyShareArea() throws Exception {
        Phone phone = new Phone();
        assertTrue((Boolean) phone.call("overlaps", 0, 0, 10, 10, 5, 5, 10, 10));
        // The arguments are x, y, width and height for each box; these two boxes meet only along x
        // = 10, which must not count as an overlap.
        assertFalse("touching edges", (Boolean) phone.call("overlaps", 0, 0, 10, 10, 10, 0, 10, 10));
        phone.close();
    }
}
