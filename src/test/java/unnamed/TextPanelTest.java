/*
 * Checks how TextPanel splits text into trimmed lines and gives each line foreground and second
 * colours from {fc:} and {sc:} tags, which hold from their line onward. It also checks that
 * picture lines in angle brackets are loaded from the archive once per name and drawn. Pressing -7
 * makes update return true before the first paint and false after it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/** TextPanel: lines, colour tags, picture lines and the panel's keys. */
public class TextPanelTest {
    private static final Phone phone = Phone.start();

    @AfterClass
    public static void quit() {
        phone.quit();
    }

    @Test
    public void linesTakeTheColoursOfTheirTagsFromThatLineOn() {
        TextPanel panel = new TextPanel();
        panel.parseLines("a\r\n{fc:102030}b\r\n  c \r\n{sc:405060}d");
        // Surrounding spaces are trimmed from each line, while the tags stay in the line's text.
        assertArrayEquals(new String[] {"a", "{fc:102030}b", "c", "{sc:405060}d"}, (String[]) Phone.get(panel, "lines"));
        // Index 1 of each line's metrics holds the foreground colour and index 2 the second
        // colour, with 0xFFFFFF and 0x808080 as the defaults.
        int[][] colours = (int[][]) Phone.get(panel, "lineMetrics");
        assertArrayEquals(new int[] {0xFFFFFF, 0x808080}, new int[] {colours[0][1], colours[0][2]});
        assertArrayEquals(new int[] {0x102030, 0x808080}, new int[] {colours[1][1], colours[1][2]});
        assertArrayEquals(new int[] {0x102030, 0x808080}, new int[] {colours[2][1], colours[2][2]});
        assertArrayEquals(new int[] {0x102030, 0x405060}, new int[] {colours[3][1], colours[3][2]});
    }

    @Test
    public void picturesAreLoadedOnceAndDrawnAndTheRightSoftKeyEndsThePanelOnceDrawn() throws Exception {
        TextPanel panel = new TextPanel();
        // a picture that the archive lacks takes no room and is not drawn
        panel.loadText("{fc:ff0000}TEXT\r\n<t0.png>\r\n<t1.png>\r\n<t0.png>\r\n<none.png>", "/0.bin");
        // Names are kept once each in first-seen order, so the second t0.png adds no entry.
        assertArrayEquals(new String[] {"t0.png", "t1.png", "none.png"}, (String[]) Phone.get(panel, "linkNames"));
        panel.setSize(128, 128);

        panel.keyPressed(-7);
        assertTrue(panel.update());
        Bitmap screen = Bitmap.createBlank(128, 128);
        panel.paint(screen.getPainter());
        int[] pixels = Phone.pixels(screen);
        int red = 0;
        for (int i = 0; i < pixels.length; i++) {
            // This counts pixels whose red is above 0x80 and whose green and blue are below 0x40,
            // since the smoothing keeps some text pixels from being exactly 0xFF0000.
            red += pixels[i] >> 16 > 0x80 && (pixels[i] >> 8 & 0xFF) < 0x40 && (pixels[i] & 0xFF) < 0x40 ? 1 : 0;
        }
        // the text is drawn, smoothed, in its tag's colour
        assertTrue(red > 0);
        // t0.png is drawn twice and t1.png once, each covering 16 by 16 pixels of its token
        // colour.
        assertEquals(2 * 16 * 16, Phone.count(pixels, MenuTest.TOKEN_0));
        assertEquals(16 * 16, Phone.count(pixels, MenuTest.TOKEN_1));
        // Once the panel has been painted, the earlier -7 press makes update return false.
        assertFalse(panel.update());
    }
}
