/*
 * Shows a scrollable block of text with a title, a back label and a scrollbar. The constructor
 * wraps the text once into lines and derives the page size and thumb height. handleKey sets a
 * scroll direction, onTick moves the first shown line by one per tick in that direction within
 * bounds, and onPaint draws the page from that offset. The right soft key switches to the home
 * scene.
 */
package app.game;

import java.util.Vector;

import J2ME.CanvasListener;
import util.TextResource;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 关于界面
 * 
 */
public class AboutScreen implements CanvasListener {

	/**
	 * Each ~ forces a line break in wrapText, which also wraps lines at 200 pixels.
	 */
	String aboutText = "超级魔力方块~~发行商：xxx~电话：00000000~邮箱：xxx@xxx.com~网址：www.xxx.com";

	Vector items;
	int scrollOffset;
	int itemCount;
	Font font = GameConstants.MENU_FONT;
	int lineHeight = font.getHeight();
	int visibleLines;
	boolean needsScrollbar;
	int thumbHeight;
	Image image;
	/**
	 * -1 means no scrolling, 0 up and 1 down; the int default of 0 does nothing at first because
	 * the offset starts at its lower bound.
	 */
	int scrollDirection;
	long lastFrameTime = -1;
	boolean visible = true;

	public AboutScreen() {
		items = TextResource.wrapText(aboutText, font, 200, "~");
		itemCount = items.size();
		scrollOffset = 0;
		// Page size is the 260-pixel text area in lines, minus one; a 20-pixel font gives 260 / 20
		// - 1 = 12 lines.
		visibleLines = (260 / lineHeight) - 1;
		if (visibleLines < itemCount) {
			needsScrollbar = true;
			// There is one thumb step per possible offset: 20 lines with 12 visible give 260 / (20
			// - 12 + 1) = 28 pixels, so the last offset, 8, puts the thumb at 32 + 8 * 28 = 256.
			thumbHeight = 260 / (itemCount - visibleLines + 1);
		}
	}

	public void handleKey(int key) {
		// Releases come as codes above 100 and stop the scrolling.
		if (key > 100) {
			scrollDirection = -1;
			return;
		}

		switch (key) {
			case GameConstants.KEY_RIGHT_SOFT:
				GameController.instance.switchScene(GameController.SCENE_HOME);
				break;
			case GameConstants.KEY_RIGHT:
			case GameConstants.KEY_DOWN:
				scrollDirection = 1;
				break;
			case GameConstants.KEY_LEFT:
			case GameConstants.KEY_UP:
				scrollDirection = 0;
				break;
		}
	}

	/**
	 * There is no step counter here, so scrolling goes on until the offset reaches a bound or the
	 * key is released.
	 */
	public void onTick(long currentTime) {
		if (lastFrameTime == -1) {
			lastFrameTime = currentTime;
		}
		// This 60 ms check only refreshes the timestamp and the visible flag, so while visible
		// stays true the offset changes on every tick.
		if (((currentTime - lastFrameTime) > 60)) {
			lastFrameTime = currentTime;
			visible = true;
		}
		if (!visible || scrollDirection < 0) {
			return;
		}

		if (scrollDirection == 0) {
			if (scrollOffset > 0) {
				scrollOffset--;
			}
		} else {
			if (scrollOffset < itemCount - visibleLines) {
				scrollOffset++;
			}
		}
	}

	public void onPaint(Graphics g) {
		if (!visible) {
			return;
		}
		g.setFont(font);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0x00ffffff);
		
		g.drawString("关于",120, 10, Graphics.HCENTER | Graphics.TOP);
		
		g.drawString("返回", 238, 318, 8 | Graphics.BOTTOM	);
		
		GameController.instance.paint(g, 1, 1, 240, 320);
		for (int i = 0; i < visibleLines; i++) {
			if (i < itemCount) {
				g.drawString((String) items.elementAt(scrollOffset + i), 20,
						40 + i * (lineHeight + 1), 20);
			}
		}

		if (needsScrollbar) {
			paintScrollbar(g);
		}
	}

	public void paintScrollbar(Graphics g) {
		g.setColor(0xffffff);
		g.drawRect(233, 30, 5, 260);
		g.setClip(234, 32, 3, 257);
		g.fillRect(235, 32 + scrollOffset * thumbHeight, 2, thumbHeight);
	}

	public void onHide() {
	}

	public void onShow() {
	}

}
