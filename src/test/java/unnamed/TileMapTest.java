package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.Test;

/** TileMap: the view is kept on the map, and tile n draws cell n - 1. */
public class TileMapTest {
    private static final Phone phone = Phone.start();

    @AfterClass
    public static void quit() {
        phone.quit();
    }

    private static int[] view(TileMap map) {
        return new int[] {(Integer) Phone.get(map, "viewX"), (Integer) Phone.get(map, "viewY")};
    }

    @Test
    public void theViewIsClampedToTheMap() {
        TileMap map = new TileMap();
        // 16 × 8 = 128 by 15 × 8 = 120 pixels, with a 64-pixel view, so the largest view corner is
        // (64, 56).
        map.addLayer(new byte[16 * 15], 16, 15, null, 8, 8);
        map.setView(-5, -9, 0, 0, 64, 64);
        assertArrayEquals(new int[] {0, 0}, view(map));
        map.setView(100, 100, 0, 0, 64, 64);
        assertArrayEquals(new int[] {64, 56}, view(map));
        map.setView(30, 20, 0, 0, 64, 64);
        assertArrayEquals(new int[] {30, 20}, view(map));
    }

    @Test
    public void tilesAreDrawnFromTheirCellsUnderTheView() {
        Bitmap cells = Bitmap.createBlank(16, 8);
        GraphicsContext painter = cells.getPainter();
        painter.setColor(0xFF0000);
        painter.fillRectangle(0, 0, 8, 8);
        painter.setColor(0x0000FF);
        painter.fillRectangle(8, 0, 8, 8);
        Bitmap screen = Bitmap.createBlank(16, 16);
        // This map is 3 by 2 tiles. Tile 0 is empty, tile 1 draws the red cell and tile 2 the blue
        // one. The 24-pixel width less the 16-pixel view leaves x 8, so map columns 1 and 2 are
        // shown.
        byte[] tiles = {0, 1, 0, 0, 0, 2};
        // a view from x 20 on a map 24 wide is kept at x 8
        TileMap.drawTileMap(screen.getPainter(), 0, 0, 16, 16, 20, 0, tiles, 3, 2, cells, 8, 8);
        int[] pixels = Phone.pixels(screen);
        assertEquals(0xFF0000, pixels[4 * 16 + 4]);
        assertEquals(0xFFFFFF, pixels[4 * 16 + 12]);
        assertEquals(0xFFFFFF, pixels[12 * 16 + 4]);
        assertEquals(0x0000FF, pixels[12 * 16 + 12]);

        // a view wider and taller than the map draws the map from its corner and nothing past it
        screen = Bitmap.createBlank(24, 24);
        // The map is only 16 by 16 pixels, so the screen stays white past x or y 16.
        TileMap.drawTileMap(screen.getPainter(), 0, 0, 24, 24, 0, 0, new byte[] {1, 2, 2, 1}, 2, 2, cells, 8, 8);
        pixels = Phone.pixels(screen);
        assertEquals(0xFF0000, pixels[4 * 24 + 4]);
        assertEquals(0x0000FF, pixels[4 * 24 + 12]);
        assertEquals(0xFFFFFF, pixels[4 * 24 + 20]);
        assertEquals(0xFF0000, pixels[12 * 24 + 12]);
        assertEquals(0xFFFFFF, pixels[20 * 24 + 4]);
    }
}
