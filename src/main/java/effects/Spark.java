package effects;

import javax.microedition.lcdui.Graphics;

/**
 * Spark.java
 * This class manages the individual particle in the firework
 */
class Spark extends ListNode
{
    /**
     * topY and startY are in pixels. x, y, dx and dy are 8.8 fixed point.
     */
    int topY = 320, startY; //Used to keep track of the y position of the rising trail
    boolean landed;

    //Velocity damping and gravity, in 1/256 units
    private static final int DRAG = 25;
    private static final int GRAVITY = 25;

    private int x, y, prevX, prevY;
    private int dx, dy;   //Change in position over time
    private final int color; //Color of the particle
    private int life;

    Spark(int x, int y, int dx, int dy, int color, int life, int startY) 
    {
        this.topY = startY; //The rising trail starts at the bottom edge
        this.startY = startY;
        this.x = x;
        this.y = y;
        this.prevX = x;
        this.prevY = y;
        this.dx = dx;
        this.dy = dy;
        this.color = color;
        this.life = life;
    }

    /**
     * Does nothing until draw() has marked the spark landed, so movement waits on painting.
     */
    void step() 
    {
        if (landed) //Determines if the spark has exploded
        {
            if (--life <= 0)
                unlink();
            else 
            {
                prevX = x;
                prevY = y;
                // Example: dx 512 moves 6 pixels, then drag takes 50, leaving 462. Gravity adds 25
                // to dy each step.
                x += dx * 3;
                y += dy * 3;
                dx -= (dx * DRAG) >> 8;
                dy -= (dy * DRAG) >> 8;
                dy += GRAVITY;
            }
        }
    }

    void draw(Graphics g) 
    {
        g.setColor(color);

        // The trail climbs 8 pixels per draw until it passes the spark's own y.
        if (topY > (y >> 8) && !landed) 
	{ //Draws the lift off
            g.drawLine(x >> 8, topY, x >> 8, startY);
            topY -= Fireworks.SPARK_DELAY;
        } 
	else 
	{
            landed = true;
            g.drawLine(x >> 8, y >> 8, prevX >> 8, prevY >> 8); //If top spot is already reached, the spark will explode
        }
    }
}
