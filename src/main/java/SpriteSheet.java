import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: frames (boxes around a draw point, with markers), an optional image, and the tile
 * images of a tileset. Fonts are sprites too: their text is drawn with the device's font.
 *
 * The entry is little-endian: short frameCount; per frame shorts x1, y1, x2, y2 (the box
 * relative to the draw point), short markerCount and per marker shorts id, x, y (relative to the
 * draw point). If bytes remain: per frame shorts sx, sy (the box's top-left in the image), then a
 * PNG image to the end of the entry.
 */
final class SpriteSheet {
    private short[][] boxes;
    private short[][] markers;
    private short[][] sources;
    private Image image;
    /**
     * Tile images cut from the image by setTile; frames without one are drawn from the image.
     */
    private Image[] tiles;
    private boolean visible = true;
    /**
     * Colour of the box outline a frame draws when the sheet has no image; -1 draws nothing.
     */
    int outlineColour = -1;

    private Font font = Font.getDefaultFont();
    private int lineHeight;
    /**
     * Pixels between two lines of text.
     */
    int spacing;

    /**
     * Reads a sprite entry; a null entry gives a sheet with no frames.
     */
    SpriteSheet(byte[] data) {
        int count = data == null ? 0 : GameCanvas.readShort(data, 0);
        boxes = new short[count][4];
        markers = new short[count][];
        int at = 2;
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 4; j++) {
                boxes[i][j] = GameCanvas.readShort(data, at);
                at += 2;
            }
            markers[i] = new short[GameCanvas.readShort(data, at) * 3];
            at += 2;
            for (int j = 0; j < markers[i].length; j++) {
                markers[i][j] = GameCanvas.readShort(data, at);
                at += 2;
            }
        }
        if (data != null && at < data.length) {
            sources = new short[count][2];
            for (int i = 0; i < count; i++) {
                sources[i][0] = GameCanvas.readShort(data, at);
                sources[i][1] = GameCanvas.readShort(data, at + 2);
                at += 4;
            }
            image = Image.createImage(data, at, data.length - at);
            tiles = new Image[count];
        }
    }

    /**
     * Draws frame first + step with its draw point at x, y; transform is a MIDP Sprite TRANS_*
     * value.
     */
    void drawFrame(Graphics g, int first, int step, int x, int y, int transform) {
        int frame = first + step;
        if (!visible || frame < 0 || frame >= boxes.length) {
            return;
        }
        short[] box = boxes[frame];
        int w = box[2] - box[0];
        int h = box[3] - box[1];
        if (image != null) {
            if (tiles[frame] != null && transform == 0) {
                g.drawImage(tiles[frame], x + box[0], y + box[1], Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawRegion(image, sources[frame][0], sources[frame][1], w, h, transform, x + box[0], y + box[1], Graphics.TOP | Graphics.LEFT);
            }
        } else if (outlineColour >= 0) {
            g.setColor(outlineColour);
            g.drawRect(x + box[0], y + box[1], w - 1, h - 1);
        }
    }

    /**
     * The index-th marker of frame with the given id, as {x, y} relative to the draw point, in
     * out when it is given; null when the frame has no such marker.
     */
    int[] getAnchor(int frame, int[] out, int index, int id) {
        if (frame < 0 || frame >= markers.length) {
            return null;
        }
        short[] m = markers[frame];
        for (int i = 0; i < m.length; i += 3) {
            if (m[i] == id && index-- == 0) {
                if (out == null) {
                    out = new int[2];
                }
                out[0] = m[i + 1];
                out[1] = m[i + 2];
                return out;
            }
        }
        return null;
    }

    /**
     * The frame's box {x1, y1, x2, y2} relative to the draw point; null when there is no such
     * frame.
     */
    int[] getFrameRect(int frame) {
        if (frame < 0 || frame >= boxes.length) {
            return null;
        }
        short[] box = boxes[frame];
        return new int[] {box[0], box[1], box[2], box[3]};
    }

    boolean hasImage() {
        return image != null;
    }

    /**
     * Frees the images.
     */
    void release() {
        image = null;
        tiles = null;
        sources = null;
    }

    /**
     * Prepares frame as a tile of tile cache 0 (the sheet has one): its image is cut out once,
     * turned by transform (-1 for none). A frame the sheet does not have throws.
     */
    void setTile(int cache, int frame, int transform) {
        short[] box = boxes[frame];
        if (image != null && tiles[frame] == null) {
            tiles[frame] = Image.createImage(image, sources[frame][0], sources[frame][1], box[2] - box[0], box[3] - box[1], transform < 0 ? 0 : transform);
        }
    }

    /**
     * A hidden sheet draws nothing.
     */
    void setVisible(boolean visible) {
        this.visible = visible;
    }

    // ---- text ----

    /**
     * Font metrics, "/2" entry 1: {lineHeight, spacing}. The font is the largest system font whose
     * height fits lineHeight.
     */
    void setData(int[] data) {
        int[] sizes = {Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL};
        for (int i = 0; i < sizes.length; i++) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, sizes[i]);
            if (font.getHeight() <= data[0]) {
                break;
            }
        }
        lineHeight = data[0];
        spacing = data[1];
    }

    /**
     * Draws s in the Graphics' colour; anchor as MIDP's, 0 meaning TOP | LEFT.
     */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    int getTextWidth(String s) {
        return font.stringWidth(s);
    }

    /**
     * Line height from the font metrics; before setData, the device font's height.
     */
    int getLineHeight() {
        return lineHeight != 0 ? lineHeight : font.getHeight();
    }

    int getSpacing() {
        return spacing;
    }

    /**
     * Splits s into lines no wider than maxWidth, at spaces and at '\n'; a word wider than
     * maxWidth, or any point with breakAnywhere, is broken between characters. Returns
     * {lineCount, start0, end0, start1, end1, ...} (end exclusive, breaking spaces left out).
     */
    short[] layoutText(String s, int maxWidth, boolean breakAnywhere) {
        short[] lines = new short[3 + 2 * s.length()];
        int count = 0;
        int start = 0;
        int length = s.length();
        while (start < length || count == 0) {
            int end = start;
            int lastSpace = -1;
            while (end < length && s.charAt(end) != '\n'
                    && font.substringWidth(s, start, end + 1 - start) <= maxWidth) {
                if (s.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            int next = end + 1;
            if (end < length && s.charAt(end) != '\n' && s.charAt(end) != ' ') {
                if (!breakAnywhere && lastSpace > start) {
                    end = lastSpace;
                    next = end + 1;
                } else if (end == start) {
                    end++;
                    next = end;
                } else {
                    next = end;
                }
            }
            lines[1 + count * 2] = (short)start;
            lines[2 + count * 2] = (short)end;
            count++;
            start = next;
        }
        lines[0] = (short)count;
        return lines;
    }
}
