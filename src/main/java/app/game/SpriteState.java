/*
 * Holds one sprite's position and link state. Coordinates are kept as 16.16 fixed point, with a
 * current, previous and rest copy of each axis.
 */
package app.game;

/**
 * Node holding 16.16 fixed-point positions, linked through next/prev and neighbourA/neighbourB.
 */
public final class SpriteState {

    public SpriteState next;
    public long posX;
    public long posY;
    public long prevX;
    public long prevY;
    public long restX;
    public long restY;
    public int screenX;
    public int screenY;
    public int imageIndex;
    public long timer;
    public int kind;
    public int group;
    public int collisionGroup;
    public int springCount;
    public long angle;
    public long angleCount;
    public SpriteState prev;
    public SpriteState neighbourA;
    public SpriteState neighbourB;
    public boolean marked;

    public SpriteState(int x, int y, int kind, int group) {
        next = null;
        springCount = 0;
        prev = null;
        neighbourA = null;
        neighbourB = null;
        // 16.16 定点坐标
        posX = x << 16;
        posY = y << 16;
        posY += 196608L;
        prevX = posX;
        prevY = posY;
        restX = posX;
        restY = posY;
        this.kind = kind;
        this.group = group;
        // collisionGroup starts as the group.
        collisionGroup = group;
        timer = -1L;
        marked = false;
    }
}
