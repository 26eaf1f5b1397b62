/**
 * ScrollLayout — a grid of cells laid out as a horizontal (orientation 0)
 * or vertical (orientation 1) pager, with drag scrolling, offset clamping
 * and hit testing.
 */
final class ScrollLayout {
    private int size = 0;        //Total item count
    private int[] widths = null;    //Element widths
    private int[] heights = null;    //Element heights
    private int spacing = 0;        //Columns (if horizontal) or rows (if vertical)
    /**
     * Per-cell hit extents; findCellAt measures them from the cell's top-left corner.
     */
    private int[] cellX = null;
    private int[] cellY = null;
    private boolean fixedX = false;
    private boolean fixedY = false;
    int offsetX = 0;
    int offsetY = 0;
    int contentWidth = 0;
    int contentHeight = 0;
    /**
     * Offsets from the last updateScroll, used to detect movement.
     */
    private int lastOffsetX = 0;
    private int lastOffsetY = 0;
    private int scrollDivisor = 2;
    private int scrollSpeedX = 0;
    private int scrollSpeedY = 0;
    private int orientation = 0;        //0 horizontal, 1 vertical
    private boolean centered = false;
    /**
     * Static, so every layout instance shares one scrolling flag.
     */
    static boolean scrolling = false;

    /**
     * Constructor
     *
     * @param unusedArg1 Unused
     * @param unusedArg2 Unused
     * @param unusedArg3 Unused
     */
    public ScrollLayout(int unusedArg1, int unusedArg2, int unusedArg3) {
        spacing = 0;
        orientation = 0;                //horizontal
        contentWidth = contentHeight = 0;
        allocate(0);                    //item_count
    }

    /**
     * Sets the orientation
     *
     * @param orientation 0 for horiztonal, 1 for vertical
     */
    public final void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Returns the item count
     */
    public final int getSize() {
        return size;
    }

    /**
     * Initializes the data buffers with a table size
     *
     * @param count Number of elements
     */
    public final void allocate(int count) {
        //Allocates the cell offsets, element widths and element heights
        size = count;
        // Reallocating drops all earlier sizes and offsets, and every entry starts at 0.
        cellX = new int[size];
        cellY = new int[size];
        widths = new int[size];
        heights = new int[size];
    }

    /**
     * Sets the number of columns if the layout is horizontal
     * or rows if the layout is vertical
     *
     * @param columns Number of columns (horizontal) or rows (vertical)
     */
    public final void setSpacing(int columns) {
        spacing = columns;
    }

    /**
     * Sets the locked horizontal view mode
     *
     * @param fixed The flag to set the horizontal scrolling to disabled
     */
    public final void setFixedX(boolean fixed) {
        fixedX = fixed;
    }

    /**
     * Sets the locked vertical view mode
     *
     * @param fixed The flag to set the vertical scrolling to disabled
     */
    public final void setFixedY(boolean fixed) {
        fixedY = fixed;
    }

    /**
     * Returns locked horizontal view mode
     */
    public final boolean isFixedX() {
        return fixedX;
    }

    /**
     * Returns locked vertical view mode
     */
    public final boolean isFixedY() {
        return fixedY;
    }


    /**
     * Sets the vertical start offset
     *
     * @param offset The vertical offset
     */
    public final void setOffsetY(int offset) {
        offsetY = offset;
    }

    /**
     * Returns horizontal start offset
     */
    public final int getOffsetX() {
        return offsetX;
    }

    /**
     * Returns vertical start offset
     */
    public final int getOffsetY() {
        return offsetY;
    }

    /**
     * Returns the first item's width, or 0 if there are no items
     */
    public final int getFirstWidth(int unusedArg) {
        if (size == 0) {
            return 0;
        }

        return widths[0];
    }

    /**
     * Returns the first item's height, or 0 if there are no items
     */
    public final int getFirstHeight(int unusedArg) {
        if (size == 0) {
            return 0;
        }

        return heights[0];

    }

    /**
     * Sets the contentWidth of a view
     *
     * @param w The contentWidth of a view
     */
    public final void setContentWidth(int w) {
        contentWidth = w;
    }

    /**
     * Sets the contentHeight of a view
     *
     * @param h The contentHeight of a view
     */
    public final void setContentHeight(int h) {
        contentHeight = h;
    }

    /**
     * Gets the contentWidth of a view
     *
     */
    public final int getContentWidth() {
        return contentWidth;
    }

    /**
     * Gets the contentHeight of a view
     *
     */
    public final int getContentHeight() {
        return contentHeight;
    }


    /**
     * Fills the widths[] array with the same values
     */

    public final void fillWidths(int value) {
        for (int z = 0; z < size; z++) {
            this.widths[z] = value;
        }
    }

    /**
     * Sets the width of one element
     *
     * @param index Index of the element
     * @param width Width of the element
     */
    public final void setWidthAt(int index, int width) {
        widths[index] = width;
    }


    /**
     * Fills the heights[] array with the same values
     */
    public final void fillHeights(int value) {
        for (int z = 0; z < size; z++) {
            this.heights[z] = value;
        }
    }

    /**
     * Sets the height of one element
     *
     * @param index  Index of the element
     * @param height Height of the element
     */
    public final void setHeightAt(int index, int height) {
        heights[index] = height;
    }


    /**
     * Fills the cellX[] array with the same values
     */
    public final void fillCellX(int value) {
        for (int z = 0; z < size; z++) {
            this.cellX[z] = value;
        }
    }

    /**
     * Sets the offset_x of one cell
     *
     * @param index The index of the cell
     * @param x     The x offset
     */
    public final void setCellX(int index, int x) {
        cellX[index] = x;
    }

    /**
     * Fills the cellY[] array with the same values
     */
    public final void fillCellY(int value) {
        for (int z = 0; z < size; z++) {
            this.cellY[z] = value;
        }
    }

    /**
     * Sets the offset_y of one cell
     *
     * @param index The index of the cell
     * @param y     The y offset
     */

    public final void setCellY(int index, int y) {
        cellY[index] = y;
    }


    /**
     * Returns the sum of element horizontal dimensions
     *
     * @return The contentWidth
     */
    public final int computeWidth() {
        //horizontal pager
        if (orientation == 0) {

            if (widths == null || widths.length == 0) {
                return 0;
            }

            // The horizontal pager assumes all pages share the first element's width: width =
            // widths[0] × spacing.
            return widths[0] * spacing;
        } else {

            int width = 0;
            // Ceiling division gives the column count: 10 items in 3 rows make 4 columns. A
            // spacing of 0 throws ArithmeticException.
            int columns = (size + (spacing - 1)) / spacing;

            for (int z = 0; z < columns; z++) {
                width += this.widths[z];
            }

            //Enforce the given layout
            if (width < contentWidth) {
                width = contentWidth;
            }

            return width;
        }

    }

    /**
     * Returns the sum of element vertical dimensions
     *
     */
    public final int computeHeight() {
        if (orientation == 1) {
            // Requires at least one element, since heights[0] is read without a size check.
            return heights[0] * spacing;
        } else {
            int height = sumHeights();

            //Enforce the given layout
            if (height < contentHeight) {
                height = contentHeight;
            }

            return height;
        }
    }

    /**
     * Returns the sum of element vertical dimensions
     *
     */
    private int sumHeights() {
        int height = 0;

        // One height per row, as getCellOffsetY and findCellAt read them. Size 7 with spacing 3
        // sums heights[0], [1] and [2].
        for (int z = 0; z < size; z += spacing) {
            height += heights[z / spacing];
        }

        return height;
    }


    /**
     * Centers the elements with respect to the container_w(idth/eight)
     *
     * @param center The flag to set the centering to activate
     */
    public final void setCentered(boolean center) {
        centered = center;
    }

    /**
     * Updates the scrolling speed for X and Y axes
     * Each update multiplies the speed by (divisor - 1) / divisor
     *
     */
    public final void updateScroll() {
        int dx = 0;
        int dy = 0;

        if (scrollSpeedX != 0) {
            // Integer decay toward zero. With divisor 4 a speed of 20 runs 15, 11, 8, 6, 4, 3, 2,
            // 1, 0, and negative speeds also truncate to 0. The first step already moves by the
            // decayed value.
            scrollSpeedX = scrollSpeedX * (scrollDivisor - 1) / scrollDivisor;
            dx = scrollSpeedX;
        }
        if (scrollSpeedY != 0) {
            scrollSpeedY = scrollSpeedY * (scrollDivisor - 1) / scrollDivisor;
            dy = scrollSpeedY;
        }

        scrollBy(dx, dy);

        //Flag set if object's offet has changed
        scrolling = (lastOffsetX != offsetX || lastOffsetY != offsetY) ? true : false;

        lastOffsetX = offsetX;
        lastOffsetY = offsetY;

    }

    /**
     * Stops the scrolling to any direction
     *
     */
    public final void stopScroll() {
        scrollSpeedX = scrollSpeedY = 0;
        scrolling = false;
    }

    /**
     * Sets the scrolling speed for XandY axes
     *
     * @param speedX   The scrolling speed for X axis
     * @param speedY   The scrolling speed for Y axis
     * @param duration Unused; the scrolling decay is always set to 4
     */
    public final void setScrollSpeed(int speedX, int speedY, int duration) {
        scrollSpeedX = speedX;
        scrollSpeedY = speedY;
        // duration is not read, and every later decay uses divisor 4.
        scrollDivisor = 4;
    }

    /**
     * Resets both offsets to zero and stops the scrolling
     */
    public final void resetPosition() {
        offsetX = offsetY = 0;
        scrolling = false;
        scrollSpeedX = scrollSpeedY = 0;
    }

    /**
     * Scrolls the canvas with a pre-defined dx,dy
     *
     * @param dx The horizontal offset
     * @param dy The vertical offset
     * @return false if an unlocked axis got no movement or an offset was clamped
     */
    public final boolean scrollBy(int dx, int dy) {
        if (heights == null || heights.length == 0 || widths == null || widths.length == 0) {
            return false;
        }

        boolean moved = true;

        //Locks the horizontal view
        if (fixedX) {
            // A locked axis never marks the move as failed; only an unlocked axis with a zero
            // delta does.
            dx = 0;
        } else if (dx == 0) {
            moved = false;
        }

        //Locks the vertical view
        if (fixedY) {
            dy = 0;
        } else if (dy == 0) {
            moved = false;
        }

        //Offset the location via the given delta
        offsetX += dx;
        offsetY += dy;

        //Various vertical clamping methods
        int centerOffset = 0;            //In the case the content is centered
        int minOffset = 0;
        if (orientation == 1) {

            // Offsets are never positive. heights[0] = 100 with spacing 4 allows down to -300.
            minOffset = -heights[0] * (spacing - 1);

        } else {
            int requiredHeight = sumHeights();

            //Center if the content's height is less than the view's height
            if (centered && requiredHeight < contentHeight) {
                centerOffset = (contentHeight - requiredHeight) / 2;
            }

            //Compute the height offset to find the maximum scroll area
            minOffset = -(computeHeight() - contentHeight);

        }

        if (offsetY > 0) {
            offsetY = 0;
            moved = false;
        } else if (offsetY < minOffset) {
            offsetY = minOffset;
            moved = false;
        }
        // The centre shift is added after clamping, so the stored offset can be positive. The next
        // call clamps it back to 0, re-adds the shift and returns false.
        offsetY += centerOffset;

        //Clamp the minimum and maximum horizontal offsets
        if (orientation == 0) {
            // Mirrors the vertical pager, with pages of widths[0].
            minOffset = -widths[0] * (spacing - 1);
        } else {
            minOffset = -(computeWidth() - contentWidth);
        }
        if (offsetX > 0) {
            offsetX = 0;
            moved = false;
        } else if (offsetX < minOffset) {
            offsetX = minOffset;
            moved = false;
        }

        return moved;
    }


    /**
     * Returns the horizontal screen offset of a cell
     *
     * @param index The index of the cell
     */
    public final int getCellOffsetX(int index) {
        int x = 0;

        //NOTE: orientation 0 means paging horizontal data elements.
        int count = (orientation == 0) ? index % spacing : index / spacing;

        for (int z = 0; z < count; z++) {
            x += widths[z];
        }

        return x + offsetX;
    }

    public final int getCellOffsetY(int index) {
        int y = 0;

        int count = (orientation == 1) ? index % spacing : index / spacing;

        for (int z = 0; z < count; z++) {
            y += heights[z];
        }

        return y + offsetY;
    }

    /**
     * Gets the cell index at the X,Y screen coordinates
     *
     * @param x The X coordinate
     * @param y The Y coordinate
     */
    public final int findCellAt(int x, int y) {
        int cellIndex = -1;

        int posX = x - offsetX;
        int posY = y - offsetY;

        int col = 0;
        int restX = posX;
        int widthIndex = 0;
        // Columns are found by walking widths in cell order, the same per-column reading
        // getCellOffsetX uses.
        while (widthIndex < size && restX >= widths[widthIndex]) {
            restX -= widths[widthIndex];
            col++;
            widthIndex++;
        }

        int row = 0;
        int restY = posY;
        int heightIndex = 0;
        while (heightIndex < size && restY >= heights[heightIndex]) {
            restY -= heights[heightIndex];
            row++;
            heightIndex++;
        }

        if (orientation == 0) {
            if (posX >= 0 && col < spacing && posY >= 0 && row < (size / spacing) + 1) {
                int index = (row * spacing) + col;
                if (index >= size) {
                    cellIndex = -1;
                } else if (restX < cellX[index] && restY < cellY[index])    //make sure we actually clicked on the cell, not just to the right of it.
                {
                    cellIndex = index;
                }
            }
        } else //vertical scrolling
        {
            if (posX >= 0 && col < (size / spacing) + 1 && posY >= 0 && row < spacing) {
                // The vertical pager fills cells column by column: index = col × spacing + row.
                int index = (col * spacing) + row;
                if (index >= size) {
                    cellIndex = -1;
                } else if (restX < cellX[index] && restY < cellY[index])    //make sure we actually clicked on the cell, not just to the right of it.
                {
                    cellIndex = index;
                }
            }
        }

        return cellIndex;
    }
}
