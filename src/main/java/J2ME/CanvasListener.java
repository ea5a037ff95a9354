/*
 * Callbacks a canvas forwards to its user: key codes, timed ticks, painting and visibility
 * changes.
 */
package J2ME;

import javax.microedition.lcdui.Graphics;

public interface CanvasListener 
{
    void handleKey(int key);
    void onTick(long currentTime);
    void onPaint(Graphics g);
    void onHide();
    void onShow();
}
