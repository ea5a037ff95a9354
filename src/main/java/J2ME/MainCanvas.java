/*
 * Runs a full-screen canvas whose run loop, on whatever thread executes it, calls tick with the
 * current time and then repaint about every 10 ms while visible. It polls every 150 ms while
 * hidden. Paint, key and visibility events are all forwarded to one CanvasListener.
 * setListener(null) ends the loop.
 */
package J2ME;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * MainCanvas
 * 
 * Use this class as you'd usually use canvas, the only difference is, that you use setListener() instead
 * of implementing run(), tick(), keyPressed(), keyReleased(), etc.
 */
public class MainCanvas extends Canvas implements Runnable
{
    boolean running = true;
    boolean paused = false;
    CanvasListener listener;
    /**
     * Guards every forward, so events that arrive before a listener is set do nothing.
     */
    boolean hasListener;

    public MainCanvas()
    {
	setFullScreenMode(true);		
    }
    	
    public synchronized void setListener(CanvasListener l)
    {
	if (l != null)
	{
	    listener = l;
	    hasListener = true;
	}
	else
	{
	    hasListener = false;
	    // Forwarding stops at once, but run only leaves its loop when it next checks running,
	    // after the current pass.
	    running = false;
	}
	
    }
    
    protected void paint(Graphics g)
    {
	if (hasListener) listener.onPaint(g);
    }    
    
    protected void tick(long currentTime)
    {
	if (hasListener)
	    listener.onTick(currentTime);
    }
    
    protected void keyPressed(int key)
    {
	if (hasListener)
	    listener.handleKey(key);
    }

    protected void keyReleased(int key)
    {
	// Releases arrive through the same handler with 1024 added, so a release of key 50 reaches
	// handleKey as 1074.
	if (hasListener)
	    listener.handleKey(key + 1024);
    }
    
    protected void idle()
    {
	try
	{
	    // wait needs this object's monitor. It returns after 150 ms or on a notify.
	    synchronized (this) { wait(150); }
	}
	catch (InterruptedException ie) {}	
	Thread.yield();
    }    
   
    public void run()
    {
	while (running)
	{
	    // Any exception from a tick or repaint is swallowed here, so one failing pass does not end
	    // the loop.
	    try
	    {
		long currentTime = System.currentTimeMillis();
		if (paused) 
		{
		    idle();
		    continue;
		}
	
		tick(currentTime);
		repaint();
				 
		try
		{
		    synchronized (this) { wait(10); }
		}
		catch (InterruptedException ie) {}
		Thread.yield();
	    }
	    catch (Exception e) {}
	}
    }

    protected void hideNotify()
    {
	// While paused, run skips tick and repaint and only idles, until showNotify clears the flag.
	paused = true;
	if (hasListener) listener.onHide();
    }
    
    protected void showNotify()
    {
	paused = false;
	if (hasListener) listener.onShow();
    }
}
