/*
 * Draws text and numbers from a single image strip of 6x6 glyphs, loaded once by the constructor
 * through GameMidlet.loadResources. Each character is drawn by clipping to a 6x6 cell and shifting
 * the strip left by the glyph index times 6. Letters A to Z use glyphs 0 to 25, then colon,
 * exclamation mark, question mark and full stop use 26 to 29, and digits use 30 to 39.
 */
package unnamed;

public class FontRenderer {
    public static final String[] RESOURCE_NAMES;
    private Bitmap glyphs;

    public FontRenderer() throws Exception {
        Object[] resources = GameMidlet.loadResources("/0.bin", RESOURCE_NAMES);
        this.glyphs = (Bitmap)resources[0];
    }

    static {
        String[] names = new String[]{"2h.png"};
        RESOURCE_NAMES = names;
    }

    /**
     * Draws exactly digits digits, right-aligned and zero-padded, working from the last digit
     * leftward: value 42 with 3 digits draws 2, then 4, then 0, giving 042, and 1234 with 3 digits
     * shows only 234.
     */
    public void drawNumber(GraphicsContext g, int x, int y, int value, int digits) {
        int offset = (digits - 1) * 6;

        do {
            if(offset < 0) {
                return;
            }

            g.setClip(x + offset, y, 6, 6);
            g.drawImage2(this.glyphs, x + offset - (30 + value % 10) * 6, y);
            offset -= 6;
            value /= 10;
        } while(true);
    }

    /**
     * Advances 6 pixels per character. A space draws nothing, and any other character outside the
     * mapped set redraws the previous glyph, which starts as A.
     */
    public void drawText(GraphicsContext g, int x, int y, String text) {
        text = text.toUpperCase();
        int glyph = 0;

        for(int index = 0; index < text.length(); ++index) {
            char ch = text.charAt(index);
            if(ch >= 65 && ch <= 90) {
                glyph = text.charAt(index) - 65;
            }

            if(ch >= 48 && ch <= 57) {
                glyph = text.charAt(index) - 48 + 30;
            }

            switch(ch) {
                case 33:
                    glyph = 27;
                    break;
                case 58:
                    glyph = 26;
                    break;
                case 46:
                    glyph = 29;
                    break;
                case 63:
                    glyph = 28;
                    break;
            }

            if(ch != 32) {
                g.setClip(x, y, 6, 6);
                g.drawImage2(this.glyphs, x - glyph * 6, y);
            }

            x += 6;
        }

    }
}
