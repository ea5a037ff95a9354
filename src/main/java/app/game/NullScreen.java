/*
 * Implements every CanvasListener callback as an empty method, so while it is shown nothing is
 * drawn and keys and ticks are ignored.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

import J2ME.CanvasListener;

/**
 * 空白界面, 所有回调均为空操作
 */
public class NullScreen implements CanvasListener {
    public void handleKey(int i) {
    }

    public void onTick(long i) {
    }

    public void onPaint(Graphics g) {
    }

    public void onShow() {
    }

    public void onHide() {
    }
}
