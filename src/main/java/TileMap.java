import javax.microedition.lcdui.Graphics;

/**
 * The static tile-map layer of a race world and of the tutorial maps.
 *
 * A map is three entries, little-endian: the header (shorts width and height in cells), the grid
 * (width * height unsigned 16-bit tile indexes, row-major) and the attributes (one byte per cell,
 * row-major: 0 road, 1 off-road or wall).
 */
final class TileMap {
    /**
     * Per layer: [0], [1] tile width and height; [2], [3] width and height in cells; [4] the tile
     * that is not drawn (-1 none); [5], [6] width and height in pixels; [7], [8] scroll position
     * in pixels; [9] collision attribute mask; [10] collision shift; [11], [12] parallax divisors.
     */
    static int[][] layers = new int[1][13];
    static int[][] grids = new int[1][];
    static byte[][] attributes = new byte[1][];
    static byte[][] collision = new byte[1][];
    static SpriteSheet[] tilesets = new SpriteSheet[1];

    /**
     * The map pixel at the screen's top-left corner; the camera sets it.
     */
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int tileWidth;
    static int tileHeight;

    /**
     * Fill colours of the cells of a tileset without image, by attribute: road, other.
     */
    private static final int[] cellColours = {0x505050, 0x2a6a2a};

    static void init(int width, int height, int tileW, int tileH) {
        viewWidth = width;
        viewHeight = height;
        tileWidth = tileW;
        tileHeight = tileH;
    }

    /**
     * Reads a map into layer; emptyTile is the tile index left undrawn (-1 for none), cellBits
     * the size of a grid entry (16 or 8), divX and divY the parallax divisors.
     */
    static void loadLayer(int layer, byte[] header, byte[] grid, byte[] attr, SpriteSheet tiles, int emptyTile, int cellBits, int divX, int divY) {
        int[] l = layers[layer];
        int width = GameCanvas.readShort(header, 0);
        int height = GameCanvas.readShort(header, 2);
        l[0] = tileWidth;
        l[1] = tileHeight;
        l[2] = width;
        l[3] = height;
        l[4] = emptyTile;
        l[5] = width * tileWidth;
        l[6] = height * tileHeight;
        l[7] = 0;
        l[8] = 0;
        l[11] = divX;
        l[12] = divY;
        int[] cells = new int[width * height];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = cellBits == 16 ? GameCanvas.readShort(grid, i << 1) & 0xffff : grid[i] & 0xff;
        }
        grids[layer] = cells;
        attributes[layer] = attr;
        collision[layer] = null;
        tilesets[layer] = tiles;
    }

    /**
     * Cells whose attribute has a bit of mask block; the collision buffer has one bit per square
     * of 1 << shift pixels.
     */
    static void setLayerMode(int layer, int mask, int shift) {
        layers[layer][9] = mask;
        layers[layer][10] = shift;
    }

    /**
     * Fills data, row-major, with one bit per square: set where the cell under it blocks.
     */
    static void setCollisionData(int layer, byte[] data) {
        int[] l = layers[layer];
        int shift = l[10];
        int columns = l[5] >> shift;
        int rows = l[6] >> shift;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                if ((getAttribute(layer, (x << shift) / l[0], (y << shift) / l[1]) & l[9]) != 0) {
                    int bit = y * columns + x;
                    data[bit >> 3] |= (byte)(1 << (bit & 7));
                }
            }
        }
        collision[layer] = data;
    }

    static int getAttribute(int layer, int column, int row) {
        return attributes[layer][row * layers[layer][2] + column];
    }

    /**
     * Whether map pixel x, y is blocked; outside the map counts as blocked.
     */
    static boolean isBlocked(int layer, int x, int y) {
        int[] l = layers[layer];
        if (x < 0 || y < 0 || x >= l[5] || y >= l[6]) {
            return true;
        }
        int bit = (y >> l[10]) * (l[5] >> l[10]) + (x >> l[10]);
        return (collision[layer][bit >> 3] & (1 << (bit & 7))) != 0;
    }

    /**
     * Scrolls layer to the view (viewX, viewY over its parallax divisors, kept inside the map) and,
     * with a Graphics, draws its tiles in view at screen offset x, y. A released layer draws
     * nothing.
     */
    static void draw(Graphics g, int layer, int x, int y) {
        int[] l = layers[layer];
        if (grids[layer] == null) {
            return;
        }
        l[7] = Math.max(0, Math.min(viewX / l[11], l[5] - viewWidth));
        l[8] = Math.max(0, Math.min(viewY / l[12], l[6] - viewHeight));
        if (g == null) {
            return;
        }
        SpriteSheet tiles = tilesets[layer];
        int[] cells = grids[layer];
        int firstColumn = l[7] / l[0];
        int firstRow = l[8] / l[1];
        int lastColumn = Math.min(l[2] - 1, (l[7] + viewWidth - 1) / l[0]);
        int lastRow = Math.min(l[3] - 1, (l[8] + viewHeight - 1) / l[1]);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                int tile = cells[row * l[2] + column];
                int cellX = x + column * l[0] - l[7];
                int cellY = y + row * l[1] - l[8];
                if (!tiles.hasImage()) {
                    g.setColor(cellColours[getAttribute(layer, column, row) == 0 ? 0 : 1]);
                    g.fillRect(cellX, cellY, l[0], l[1]);
                } else if (tile != l[4]) {
                    tiles.drawFrame(g, tile, 0, cellX, cellY, 0);
                }
            }
        }
    }

    /**
     * Drops the layer's map and its tileset.
     */
    static void release(int layer) {
        grids[layer] = null;
        attributes[layer] = null;
        collision[layer] = null;
        tilesets[layer] = null;
    }
}
