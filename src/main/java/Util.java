/*
 * Lays out and draws a single panel over the game, holding either a scrollable list of entries
 * with icons or a wrapped text, and adds helpers for wrapping, paging and vibration. A panel is
 * opened with openBox, initText or openPopup, each of which resets its contents, and is filled
 * with setText or setItem. select and scroll then move the visible window, and paint draws it on
 * every frame until close. The static fields are the panel's only state, so opening a panel
 * replaces the last one.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text layout, the one panel that shows a list or a text over the game, and the vibrator. A text
 * breaks its lines at spaces and at the two characters \n.
 */
public class Util {
    static boolean shown;
    static int x;
    static int y;
    static int width;
    static int height;
    private static final Font FONT = Font.getFont(0, 0, 8);
    private static Image image;
    private static String title;
    private static int color;
    private static String[] items;
    private static Image[] icons;
    private static int[] ratings;
    private static int selected;
    private static String[] lines = new String[0];
    private static int top;

    /**
     * Returns at least one line, even for an empty text. A word wider than width still gets a line
     * of its own, because a line is only broken when it already holds a word.
     */
    static String[] wrapText(String text, int width, Font font) {
        Vector result = new Vector();
        int start = 0;
        // The <= lets a text ending in the marker, or an empty text, still yield its final empty
        // line. E.g. for the six characters ab\ncd, end is 2 giving "ab", then start 4 and end 6
        // give "cd", then start 8 ends the loop.
        while (start <= text.length()) {
            int end = text.indexOf("\\n", start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int word = start;
            while (word < end) {
                int space = text.indexOf(' ', word);
                // A space past the marker belongs to the next line, so the word is cut at the
                // marker.
                if (space < 0 || space > end) {
                    space = end;
                }
                String next = line.length() == 0 ? text.substring(word, space) : line + " " + text.substring(word, space);
                if (line.length() > 0 && font.stringWidth(next) > width) {
                    result.addElement(line);
                    line = text.substring(word, space);
                } else {
                    line = next;
                }
                // Skips the one space; after the last word this passes end and ends the loop.
                word = space + 1;
            }
            result.addElement(line);
            // Steps over the two characters of the marker.
            start = end + 2;
        }
        String[] wrapped = new String[result.size()];
        result.copyInto(wrapped);
        return wrapped;
    }

    /** Wraps the text and cuts it into pages of as many lines as fit in height. */
    static String[][] splitPages(String text, int height, int width, Font font) {
        String[] all = wrapText(text, width, font);
        // At least one line per page, however small height is.
        int perPage = Math.max(1, height / font.getHeight());
        // Ceiling division: 10 lines at 4 per page give 3 pages of 4, 4 and 2 lines.
        String[][] pages = new String[(all.length + perPage - 1) / perPage][];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new String[Math.min(perPage, all.length - i * perPage)];
            System.arraycopy(all, i * perPage, pages[i], 0, pages[i].length);
        }
        return pages;
    }

    static void vibrate(int duration) {
        Display.getDisplay(GameMIDlet.midlet).vibrate(duration);
    }

    /** Opens the panel as a list of count entries; a width of -1 fills the screen. */
    static void openPopup(int count, Image image, String title, int x, int y, int anchor, int width, int height, Font font) {
        initText(image, title, x, y, anchor, width, height, font);
        // Made after initText, whose openBox sets items to null; every entry starts with no text,
        // no icon and rating 0.
        items = new String[count];
        icons = new Image[count];
        ratings = new int[count];
        selected = 0;
    }

    /** Opens the panel as a text page; a width of -1 fills the screen. */
    static void initText(Image image, String title, int x, int y, int anchor, int width, int height, Font font) {
        if (width == -1) {
            // Leaves an 8-pixel margin and room for the soft keys below, and ignores x, y and
            // height. On 176 by 208 the box is 160 by 176 at (8, 8).
            openBox(8, 8, GameMIDlet.screenWidth - 16, GameMIDlet.screenHeight - 16 - CommandBar.HEIGHT, 0x303030, anchor, font);
        } else {
            openBox(x, y, width, height, 0x303030, anchor, font);
        }
        // Set after openBox, which clears them.
        Util.image = image;
        Util.title = title;
    }

    /** Opens the panel as a box of the given colour for a text. */
    static void openBox(int x, int y, int width, int height, int color, int anchor, Font font) {
        Util.x = x;
        Util.y = y;
        Util.width = width;
        Util.height = height;
        Util.color = color;
        // Clears what the last panel held, so each open starts from an empty panel that is shown.
        image = null;
        title = null;
        items = null;
        lines = new String[0];
        top = 0;
        shown = true;
    }

    static void setText(String text) {
        // Wraps 12 pixels narrower than the box, for the 6-pixel inset that paint draws text at on
        // each side. An empty text leaves no lines, so paint draws only the frame.
        lines = text.length() == 0 ? new String[0] : wrapText(text, width - 12, FONT);
        top = 0;
    }

    static void setItem(int index, Image icon, String text, int rating) {
        // Needs openPopup first, since items, icons and ratings are null otherwise, and index must
        // be below its count.
        items[index] = text;
        icons[index] = icon;
        ratings[index] = rating;
    }

    static void select(int index) {
        selected = index;
        int visible = visibleRows();
        // Moves the window just enough to show the row: with 5 visible rows and top 0, selecting 6
        // sets top to 2.
        if (selected < top) {
            top = selected;
        }
        if (selected >= top + visible) {
            top = selected - visible + 1;
        }
    }

    /** Scrolls the text by pages. */
    static void scroll(int pages) {
        // Pages by whole windows and clamps top to the last line: with 5 rows and 12 lines, top
        // goes 0, 5, 10, 11. With no lines the inner bound is -1, and the outer max keeps top at
        // 0.
        top = Math.max(0, Math.min(top + pages * visibleRows(), lines.length - 1));
    }

    static boolean isAtEnd() {
        // True once the last line is inside the window.
        return top + visibleRows() >= lines.length;
    }

    static void close() {
        shown = false;
    }

    private static int textTop() {
        // Follows the same steps as paint's header, so the two must change together.
        int at = y + 6;
        if (title != null) {
            at += FONT.getHeight() + 4;
        }
        if (image != null) {
            at += image.getHeight() + 4;
        }
        return at;
    }

    private static int visibleRows() {
        // A list row is the font height, at least 11, plus 4 between rows. The space runs from the
        // text top to 6 pixels above the bottom, e.g. a 13-pixel font in a 168-pixel box with no
        // header gives (168 - 12) / 17 = 9 rows.
        int row = items != null ? Math.max(FONT.getHeight(), 11) + 4 : FONT.getHeight();
        return Math.max(1, (y + height - 6 - textTop()) / row);
    }

    static void paint(Graphics g) {
        if (!shown) {
            return;
        }
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        // a panel with nothing in it is only a frame, over what the game draws there
        if (items == null ? lines.length > 0 : items.length > 0) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        }
        g.setColor(0xffffff);
        g.drawRect(x, y, width - 1, height - 1);
        g.setFont(FONT);
        int at = y + 6;
        if (title != null) {
            g.setColor(0xffcc00);
            g.drawString(title, x + width / 2, at, Graphics.TOP | Graphics.HCENTER);
            at += FONT.getHeight() + 4;
        }
        if (image != null) {
            g.drawImage(image, x + width / 2, at, Graphics.TOP | Graphics.HCENTER);
            at += image.getHeight() + 4;
        }
        // Rows below the window are still drawn, but this clip cuts them off.
        g.setClip(x, at, width, y + height - 6 - at);
        if (items == null) {
            g.setColor(0xffffff);
            for (int i = top; i < lines.length; i++, at += FONT.getHeight()) {
                g.drawString(lines[i], x + 6, at, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            int row = Math.max(FONT.getHeight(), 11) + 4;
            for (int i = top; i < items.length; i++, at += row) {
                if (i == selected) {
                    g.setColor(0x8e0606);
                    // The highlight starts 2 pixels above the row's text.
                    g.fillRect(x + 3, at - 2, width - 6, row);
                }
                int textX = x + 8;
                if (icons[i] != null) {
                    g.drawImage(icons[i], textX, at, Graphics.TOP | Graphics.LEFT);
                    textX += icons[i].getWidth() + 4;
                }
                // rating 2 marks an entry that can't be chosen yet
                g.setColor(ratings[i] == 2 ? 0x808080 : 0xffffff);
                if (items[i] != null) {
                    g.drawString(items[i], textX, at, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Restores the full-screen clip for CommandBar.paint, which draws after this.
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }
}
