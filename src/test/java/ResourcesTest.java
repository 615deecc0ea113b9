/*
 * Checks Resources and the level layouts on a started Phone. format(86, …) must place four values
 * in order and leave no brace behind. Each of the twelve layouts must load a first marker and a
 * sprite of the goal type listed for it. A last load, with lastOpenLevel 0, checks that layout 12
 * holds no sprite of type 17.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The texts and level layouts that the code asks for by number. */
public class ResourcesTest {
    @Test
    public void formatFillsTheValuesInOrder() throws Exception {
        Phone phone = new Phone();
        String text = Resources.format(86, new String[] {"111", "222", "333", "444"});
        assertTrue(text, text.indexOf("111") < text.indexOf("222") && text.indexOf("333") < text.indexOf("444"));
        // No "{" left over means that every placeholder was filled.
        assertTrue(text.indexOf("111") >= 0 && text.indexOf("{") < 0);
        phone.close();
    }

    @Test
    public void eachLayoutLoadsWithTheGoalOfItsLevel() throws Exception {
        Phone phone = new Phone();
        // Indexed by level: level 5 must hold a sprite of type 28.
        int[] goalTypes = {12, 17, 13, 16, 11, 28, 15, 23, 25, 14, 24, 26};
        synchronized (phone.game) {
            phone.call("loadGameImages");
            for (int level = 0; level < 12; level++) {
                Storage.setValue(13, level);
                // 1 + level / 4 gives 1 for levels 0 to 3, 2 for levels 4 to 7 and 3 for levels 8
                // to 11; for example, level 5 gives 2.
                phone.call("loadLevel", 1 + level / 4, level);
                assertTrue("level " + level + " has a goal", ((int[]) phone.get("markerX"))[0] > 0);
                boolean found = false;
                for (Sprite sprite : (Sprite[]) phone.get("cachedSprites")) {
                    found |= sprite.type == goalTypes[level];
                }
                for (Sprite sprite : (Sprite[]) phone.get("cachedObjects")) {
                    found |= sprite.type == goalTypes[level];
                }
                assertTrue("level " + level + " shows its goal", found);
            }
            phone.set("lastOpenLevel", 0);
            Storage.setValue(13, 12);
            phone.call("loadLevel", 0, 12);
            for (Sprite sprite : (Sprite[]) phone.get("cachedSprites")) {
                assertTrue("level 12 hides the goals not yet reached", sprite.type != 17);
            }
            assertEquals(true, phone.get("levelLoaded"));
        }
        phone.close();
    }
}
