/*
 * Draws a tile grid, plus up to twenty sprites, through a clipped window onto the map. A caller
 * first gives the grid with addLayer, which also fixes the map's pixel size, then calls setView,
 * which clamps the window against that size, then render. drawTileMap runs that sequence once on a
 * fresh instance. Only layer slot 0 exists and layerIndex stays 0 here, so each addLayer replaces
 * the one layer.
 */
package unnamed;

public class TileMap {
    private int viewX;
    private int viewY;
    private int screenX;
    private int screenY;
    private int viewWidth;
    private int viewHeight;
    private int mapWidth;
    private int mapHeight;
    private byte[][] layerTiles;
    /**
     * Per layer: tile width, tile height, columns, rows, in that order.
     */
    private int[][] layerInfo;
    private int layerIndex;
    private Bitmap[] layerImages;
    private Bitmap[] spriteImages;
    private int selected;
    private static final int[] SCRATCH;
    /**
     * Per sprite slot: a non-zero entry 0 makes it visible, entries 2 and 3 are its size, entry 5
     * indexes its spriteFrames row, and entries 6 and 7 are its map position.
     */
    private int[][] sprites;
    private int[][] spriteFrames;
    private int[] buffer;

    static {
        int[] values = new int[1];
        SCRATCH = values;
    }

    public TileMap() {
        Bitmap[] images = new Bitmap[1];
        this.layerImages = images;
        byte[][] tiles = new byte[1][];
        this.layerTiles = tiles;
        int[][] info = new int[1][4];
        this.layerInfo = info;
        int[][] spriteData = new int[20][14];
        this.sprites = spriteData;
        int[][] frames = new int[20][];
        this.spriteFrames = frames;
        Bitmap[] spriteBitmaps = new Bitmap[20];
        this.spriteImages = spriteBitmaps;
        this.selected = -1;
        this.buffer = null;
    }

    private final void configureLayer(int columns, int rows, Bitmap image, int tileWidth, int tileHeight) {
        this.mapWidth = columns * tileWidth;
        this.mapHeight = rows * tileHeight;
        int[] info = this.layerInfo[this.layerIndex];
        info[2] = columns;
        info[3] = rows;
        info[0] = tileWidth;
        info[1] = tileHeight;
        this.layerImages[this.layerIndex] = image;
    }

    /**
     * Must run before setView, because setView clamps against the map size set here.
     */
    public final void addLayer(byte[] tiles, int columns, int rows, Bitmap image, int tileWidth, int tileHeight) {
        this.configureLayer(columns, rows, image, tileWidth, tileHeight);
        this.layerTiles[this.layerIndex] = tiles;
    }

    public final void setView(int viewX, int viewY, int screenX, int screenY, int width, int height) {
        this.screenX = screenX;
        this.screenY = screenY;
        this.viewWidth = width;
        this.viewHeight = height;
        // Clamps the view to the map's right and bottom edges, then to zero, so a view wider than
        // the map starts at the map's left or top edge.
        if(viewX + this.viewWidth >= this.mapWidth) {
            // Example: with a map 128 wide and a view 160 wide at x 0, 0+160-128 is 32, which
            // moves x to -32; the check below then lifts it to 0.
            viewX -= viewX + this.viewWidth - this.mapWidth;
        }

        if(viewY + this.viewHeight > this.mapHeight) {
            viewY -= viewY + this.viewHeight - this.mapHeight;
        }

        if(viewX < 0) {
            viewX = 0;
        }

        if(viewY < 0) {
            viewY = 0;
        }

        this.viewX = viewX;
        this.viewY = viewY;
    }

    /**
     * Draws whole tiles covering the window, starting from the tile under its top-left corner,
     * then the visible sprites, and finally sets the clip back to the whole window.
     */
    public final void render(GraphicsContext g) {
        int screenX = this.screenX;
        int screenY = this.screenY;
        int width = this.viewWidth;
        int height = this.viewHeight;
        int viewX = this.viewX;
        int viewY = this.viewY;

        for(int layer = 0; layer < 1; ++layer) {
            int[] info = this.layerInfo[layer];
            int tileWidth = info[0];
            int column = viewX / tileWidth;
            int tileHeight = info[1];
            int row = viewY / tileHeight;
            // The first tile starts left of the window by the view's offset within a tile: viewX
            // 13 with 8-pixel tiles gives column 1, drawn 5 pixels left of screenX.
            int startX = screenX - viewX % tileWidth;
            int columns = info[2];
            int rowStart = column + row * columns;
            Bitmap image = this.layerImages[layer];
            // Tile values start at 1 and select a tile along the image's first row only; a value
            // of 0 is empty and skipped.
            int tilesPerRow = image.getWidth() / tileWidth;
            // Ends at the view's edge, or at the map's where the view is wider or taller.
            int endX = Math.min(screenX + width, screenX - viewX + this.mapWidth);
            int endY = Math.min(screenY + height, screenY - viewY + this.mapHeight);
            byte[] tiles = this.layerTiles[layer];

            int y = screenY - viewY % tileHeight;
            while(y < endY) {
                int index = rowStart;
                int x = startX;
                while(x < endX) {
                    byte tile;
                    if((tile = tiles[index]) != 0) {
                        g.setClip(x, y, tileWidth, tileHeight);
                        // Example: an image 64 wide holds 8 tiles, so value 10 draws tile (10-1)%8
                        // = 1, shifting the image 8 pixels left under the clip.
                        g.drawImage2(image, x - (tile - 1) % tilesPerRow * tileWidth, y);
                    }

                    x += tileWidth;
                    ++index;
                }

                y += tileHeight;
                // Steps one whole map row in the tile array, however many columns were drawn.
                rowStart += columns;
            }
        }

        for(int sprite = 0; sprite < 20; ++sprite) {
            int[] info;
            // A new instance's sprite rows are all zero, so drawTileMap draws no sprites.
            if((info = this.sprites[sprite])[0] != 0) {
                int spriteX = info[6];
                int spriteY = info[7];
                int spriteWidth = info[2];
                g.setClip(screenX + spriteX - viewX, screenY + spriteY - viewY, spriteWidth, info[3]);
                g.drawImage2(this.spriteImages[sprite], screenX + spriteX - viewX - this.spriteFrames[sprite][info[5]] * spriteWidth, screenY + spriteY - viewY);
            }
        }

        // Each tile and sprite narrowed the clip, so it is widened back to the window for later
        // drawing.
        g.setClip(screenX, screenY, width, height);
    }

    /**
     * One-shot helper: x, y, width and height give the screen window, and viewX, viewY give the
     * map point shown at its top-left.
     */
    public static final void drawTileMap(GraphicsContext g, int x, int y, int width, int height, int viewX, int viewY, byte[] tiles, int columns, int rows, Bitmap image, int tileWidth, int tileHeight) {
        TileMap map = new TileMap();
        map.addLayer(tiles, columns, rows, image, tileWidth, tileHeight);
        map.setView(viewX, viewY, x, y, width, height);
        map.render(g);
    }
}
