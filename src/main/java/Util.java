import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/** The screen height, the game's strings and its sound effect. */
final class Util {
    private static Hashtable strings;

    static int screenHeight() {
        return Screen.height;
    }

    /** The text with that id from the table /strings.txt (lines "id=text"), or null. */
    static String stringOf(int id) {
        // Loaded once, on first use. After an IOException the table keeps what was read so far and
        // is not loaded again.
        if (strings == null) {
            strings = new Hashtable();
            try {
                InputStream in = Util.class.getResourceAsStream("/strings.txt");
                StringBuffer line = new StringBuffer();
                for (int c = in.read(); c != -1; c = in.read()) {
                    // Lines end at '\n' only: a last line with no '\n' after it is not stored, and
                    // a '\r' stays in the text.
                    if (c != '\n') {
                        // Each byte becomes one char, so only single-byte characters come through
                        // unchanged.
                        line.append((char) c);
                        continue;
                    }
                    String s = line.toString();
                    int eq = s.indexOf('=');
                    // The id is what comes before the first '='. The text may hold more '='.
                    strings.put(s.substring(0, eq), s.substring(eq + 1));
                    line.setLength(0);
                }
                in.close();
            } catch (IOException e) {
                System.out.println("strings.txt failed to load. " + e);
            }
        }
        // Ids are looked up as decimal strings.
        return (String) strings.get(String.valueOf(id));
    }

    /** Plays a tone of ms milliseconds at the volume that Audio last set. */
    static void playEffect(int ms) {
        try {
            // Note 72 on playTone's 0 to 127 scale. Audio.volume matches playTone's 0 to 100
            // volume.
            Manager.playTone(72, ms, Audio.volume);
        } catch (MediaException e) {
            // A phone without sound plays nothing.
        }
    }
}
