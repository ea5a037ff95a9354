package effects;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Fireworks.java
 * This class draws firework bursts inside a clipped area
 */
public class Fireworks
{
    int originX;
    int originY;
    int width;
    int height;
    public int limit;
    public int count;
    
    int frame;
    static final int SPARK_DELAY = 8; //Determines how fast the sparks launch

    private static final int MAX_SPARKS = 100;
    private static final int BURST_INTERVAL = 10;
    private static final int BURST_SIZE = 20;
    private static final int SPARK_COUNT = 20;
    private static final int SUBDIVISIONS = 2;

    private static final int[] colors =  {0xFF0000, 0x00FF00, 0xFFFF00,
                                              0xFF00FF, 0x00FFFF};

    private final Random random = new Random();
    private final SparkList sparks = new SparkList();

    //Quarter sine table in 10 degree steps, scaled to 256
    private static final int[] ANGLES = {0, 44, 88, 128, 165, 196, 222, 241, 252, 256};

    public Fireworks(int originX, int originY, int width, int height)
    {
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;

        count = 0;
        limit = -1;
    }

    public void render(Graphics g)
    {
        g.setClip(originX, originY, width, height);
        drawSparks(g);
    }

    /**
     * Moves the sparks step by step
     */
    public synchronized void tick() 
    {
        frame++;
        if (frame >= 6) //Sparks are moved every 6th call
        {
            frame = 0;
            for (Spark spark = (Spark) sparks.first(); spark != null; ) 
            {
                Spark next = (Spark) sparks.next(spark);
                spark.step();
                spark = next;
            }

            // A limit of -1 means no cap. count counts the bursts launched.
            if ((sparks.isEmpty() || randomInt(5) == 0) 
		    && (limit == -1 || count < limit)) //Launches a new burst if none is active or at random, up to the limit
            {
                count++;
                spawnBurst();
            }
        }
    }

    private void spawnBurst() 
    {
        int color = colors[randomInt(colors.length)]; //Picks a random color for the whole burst

        // + binds tighter than <<, so the whole sum becomes 8.8 fixed point. With width 240 the
        // pixel lands between originX+60 and originX+179.
        int x = originX + randomInt((width / 2)) + (width / 4) << 8;
        int y = originY + randomInt((height / 2)) + (height / 4) << 8;

        //Creates the sparks of one burst with spread directions and speeds
        for (int i = 0; i < 6; i++) 
	{
            for (int j = 0; j < 6; j++) 
	    {
                // Indices count 10 degree steps, so angles span 0 to 170 degrees and scale spans
                // -512 to 512.
                int angle = i * 3 + randomInt(3);
                int scale = 2 * cosOf(j * 3 + randomInt(3));
                // This is the product divided by 256. Cos 256 with scale 512 gives dx 512, which
                // is two pixels per unit.
                int dx = (cosOf(angle) * scale) << 8 >> 16;
                int dy = (sinOf(angle) * scale) << 8 >> 16;
                // A spark lives 20 to 39 steps after it lands.
                int life = 20 + randomInt(20);

                Spark spark = new Spark(x, y, dx, dy, color, life, originY + height);
                sparks.addFirst(spark);
            }
        }
    }

    /**
     * Synchronized with tick() so the list does not change while it is drawn.
     */
    private synchronized void drawSparks(Graphics g) 
    {
        for (Spark spark = (Spark) sparks.first(); spark != null; ) 
	{
            Spark next = (Spark) sparks.next(spark);
            spark.draw(g);
            spark = next;
        }
    }

    private int randomInt(int max) 
    {
        // Clearing the sign bit keeps the result non-negative. max must be positive, so a width or
        // height below 2 throws ArithmeticException.
        return (random.nextInt() << 1 >>> 1) % max;
    }

    //Sine of i * 10 degrees, scaled by 256
    private static int sinOf(int i)
    {
        // i must not be negative, or a goes negative and the table index fails. Example: sinOf(20)
        // gives -ANGLES[2] = -88.
        int a = i % 36 ;
        if (a <= 9)
            return ANGLES[a];
        else if (a <= 18)
            return ANGLES[18 - a];
        else if (a <= 27)
            return -ANGLES[a - 18];
        else
            return -ANGLES[36 - a];
    }

    private static int cosOf(int i)
    {
        // Nine steps shift the angle by 90 degrees.
        return sinOf(i + 9);
    }
}
