/*
 * Checks GameMidlet's static config lookup and its loading of named entries from the archive
 * "/0.bin". findValue returns the trimmed text after '=' on the first line that, once trimmed,
 * starts with the key. It returns null when that line has no '=' or when no line matches.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import org.junit.AfterClass;
import org.junit.Test;

/** GameMidlet's reading of the config and of the resource archive. */
public class ResourcesTest {
    private static final Phone phone = Phone.start();

    @AfterClass
    public static void quit() {
        phone.quit();
    }

    @Test
    public void findValueMatchesTheFirstLineThatStartsWithTheKey() {
        String config = "WIDTH_X=1\r\nNO VALUE\r\nWIDTH=2\r\n  LAST = 3 ";
        // "WIDTH" is a prefix of "WIDTH_X=1", so the first line wins and gives "1", while "WIDTH="
        // skips that line and matches "WIDTH=2".
        assertEquals("1", GameMidlet.findValue(config, "WIDTH"));
        assertEquals("2", GameMidlet.findValue(config, "WIDTH="));
        // The line "  LAST = 3 " still matches because it is trimmed first, and its value is
        // trimmed to "3".
        assertEquals("3", GameMidlet.findValue(config, "LAST"));
        assertNull(GameMidlet.findValue(config, "NO VALUE"));
        assertNull(GameMidlet.findValue(config, "MISSING"));
        assertEquals(3, GameMidlet.getIntValue(config, "LAST"));
        try {
            GameMidlet.getIntValue(config, "MISSING");
        } catch (NumberFormatException expected) {
            return;
        }
        throw new AssertionError("a missing key reads as a number");
    }

    @Test
    public void loadResourcesMakesEachEntryByItsKindAndLeavesMissingKeysNull() throws Exception {
        // Results come back in the order of the names, each built by its extension: png as Bitmap,
        // txt as String, map as byte[] and ott as Sound.
        Object[] loaded = GameMidlet.loadResources("/0.bin",
                new String[] {"t1.png", "config.txt", "24.map", "02.ott", "not-there.png"});
        assertEquals(16, ((Bitmap) loaded[0]).getWidth());
        assertTrue(((String) loaded[1]).startsWith("MENUBAR_Y=100\r\n"));
        assertEquals(256, ((byte[]) loaded[2]).length);
        assertTrue(loaded[3] instanceof Sound);
        // the archive is read to its end for a key it does not hold
        assertNull(loaded[4]);
    }
}
