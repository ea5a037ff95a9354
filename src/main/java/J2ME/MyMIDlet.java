package J2ME;

import app.game.GameController;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MyMIDlet extends MIDlet
{
    public Display display;

    /**
     * A null display marks the first start. Later calls follow pauseApp and only re-show the
     * existing canvas, which is still current: setting it current again would make the host hide
     * it right after showing it.
     */
    protected void startApp() throws MIDletStateChangeException 
    {
	try 
	{
	    if (display == null) 
	    {
		display = Display.getDisplay(this);
		new GameController(this);
	    }
	    else
	    {
		GameController.instance.canvas.showNotify();
	    }
	}
	catch (Exception e) 
	{
	    // Any failure while starting ends the MIDlet rather than leaving it without a screen.
	    destroyApp(false);
	    notifyDestroyed();
	}
    }

    protected void destroyApp(boolean unconditional) {}

    protected void pauseApp()
    {
	if (GameController.instance.canvas != null)
	    GameController.instance.canvas.hideNotify();
    }
}
