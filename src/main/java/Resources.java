import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Texts, images and data by number: /texts.txt holds a line "id=text" for each text, with {0},
 * {1}, ... where format puts its values; image n is /img/n.png (asked for as 0x80000000 | n);
 * data n is /data/n.bin.
 */
public class Resources {
    private static Hashtable texts;

    static String getText(int id) {
        if (texts == null) {
            texts = new Hashtable();
            try {
                // Read only once, the first time any text is asked for.
                InputStreamReader in = new InputStreamReader(Resources.class.getResourceAsStream("/texts.txt"), "UTF-8");
                StringBuffer line = new StringBuffer();
                int c;
                do {
                    c = in.read();
                    // A line ends at a newline or at the end of the file; trim takes off a
                    // carriage return left before the newline.
                    if (c != '\n' && c != -1) {
                        line.append((char) c);
                        continue;
                    }
                    String text = line.toString().trim();
                    int split = text.indexOf('=');
                    // Lines with no '=', or with '=' first, are skipped. An id that isn't a number
                    // throws and ends the reading: texts before it stay, those after read as
                    // empty.
                    if (split > 0) {
                        // The text is everything after the first '=', so it may hold further '='
                        // signs.
                        texts.put(new Integer(Integer.parseInt(text.substring(0, split))), text.substring(split + 1));
                    }
                    line.setLength(0);
                } while (c != -1);
                in.close();
            } catch (Exception e) {
                // no texts: every text reads as empty
            }
        }
        String text = (String) texts.get(new Integer(id));
        return text == null ? "" : text;
    }

    static String format(int id, String[] values) {
        String text = getText(id);
        // Only the first occurrence of each mark is replaced. "{0} of {1}" with {"3", "5"} gives
        // "3 of 5".
        for (int i = 0; i < values.length; i++) {
            String mark = "{" + i + "}";
            int at = text.indexOf(mark);
            if (at >= 0) {
                text = text.substring(0, at) + values[i] + text.substring(at + mark.length());
            }
        }
        return text;
    }

    static Image getImage(int id) {
        try {
            // The high bit is masked off, so n and 0x80000000 | n name the same file. A missing or
            // unreadable image gives null.
            return Image.createImage("/img/" + (id & 0x7fffffff) + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /** The whole of data id, so that skip goes exactly as far as asked. */
    static DataInputStream openStream(int id) throws IOException {
        InputStream in = Resources.class.getResourceAsStream("/data/" + id + ".bin");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The whole file is held in memory.
        for (int c = in.read(); c != -1; c = in.read()) {
            data.write(c);
        }
        in.close();
        return new DataInputStream(new ByteArrayInputStream(data.toByteArray()));
    }

    /** Lets the texts go and collects garbage; they are read again when asked for. */
    static void collect() {
        // The next getText reads /texts.txt again.
        texts = null;
        System.gc();
    }
}
