package app.game;

/**
 * Node holding 16.16 fixed-point positions, linked through next/prev and child/parent.
 */
public final class SpriteState {

    public SpriteState next;
    public long startX;
    public long startY;
    public long currentX;
    public long currentY;
    public long targetX;
    public long targetY;
    public int width;
    public int height;
    public int offsetY;
    public long timer;
    public int columns;
    public int rows;
    public int rowLimit;
    public int index;
    public long timeX;
    public long timeY;
    public SpriteState prev;
    public SpriteState child;
    public SpriteState parent;
    public boolean done;

    public SpriteState(ClothSimulation simulation, int x, int y, int columnCount, int rowCount) {
        next = null;
        index = 0;
        prev = null;
        child = null;
        parent = null;
        // 16.16 定点坐标
        startX = x << 16;
        // The shift runs in int before widening, so x and y must lie within ±32767.
        startY = y << 16;
        // 196608 is 3 << 16, which moves the start three pixels down.
        startY += 196608L;
        currentX = startX;
        currentY = startY;
        targetX = startX;
        targetY = startY;
        columns = columnCount;
        rows = rowCount;
        // rowLimit starts at the full row count.
        rowLimit = rowCount;
        timer = -1L;
        done = false;
    }
}
