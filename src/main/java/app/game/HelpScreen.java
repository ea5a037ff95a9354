/*
 * Shows a scrollable help text over a background image, with an icon at the top and a scrollbar.
 * The constructor wraps the text once into lines, and the page size and thumb height follow from
 * that. handleKey chooses a scroll direction, onTick moves the first shown line one step per tick
 * and stops after three steps, and onPaint draws each visible line with an outline. The right soft
 * key returns to the home scene.
 */
package app.game;

import java.io.IOException;
import java.util.Vector;

import J2ME.CanvasListener;
import util.ImageLoader;
import util.TextResource;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 帮助界面
 * 
 */
public class HelpScreen implements CanvasListener {
	//帮助信息
	String helpText = "   《一》关于信息：~"
			+ "连连看-逆转俄罗斯方块~~发行商：示例游戏~客服电话：~000-00000000~"
			+ "邮箱：~service@publisher.example~更多详情请访问~www.publisher.example~"
			+ "   《二》帮助信息：   ~   1.《游戏简介》：~   "
			+ "该游戏是一款不同于平常方块游戏的一款经典魔力方块游戏，打破了传统方块不能任意变化的规则，让您尽情体验！~   2."
			+ "《游戏特性》：~   该游戏集成了20个不同玩法的关卡，并且支持定义任意个关卡，给予玩家亲手制作关卡，挑战自己创作关卡的机会！~   3.《游戏道具》：~   "
			+ "该游戏有6种不同的道具，是您过好每一关的好帮手！更多精彩等你玩了游戏去体验，赶紧去尝试吧！~   4.《基本操作》：~   2，4，6，8方向键控制方块的移动，1，3，7，9键释放道具，右软键调出快捷菜单！";

	Vector items;
	int scrollOffset;// 开始绘制项的序号
	int itemCount;// 总行数
	Font font = GameConstants.MENU_FONT;
	int lineHeight = font.getHeight();
	int visibleLines;// 每页显示行数
	boolean needsScrollbar;// 需要滚动条
	int thumbHeight;// 滚动条高度

	Image helpIcon;
	int scrollDirection;
	long lastFrameTime = -1;
	boolean visible = true;
	int scrollSteps;
	Image background;

	public HelpScreen() {
		//文字内容，字体，宽度，新行
		items = TextResource.wrapText(helpText, font, 200, "~");
		itemCount = items.size();
		scrollOffset = 0;
		// A 20-pixel font gives 260 / 20 - 1 = 12 lines per page; for 20 wrapped lines the thumb
		// is then 260 / 9 = 28 pixels.
		visibleLines = (260 / lineHeight) - 1;
		if (visibleLines < itemCount) {
			needsScrollbar = true;
			thumbHeight = 260 / (itemCount - visibleLines + 1);
		}
		try {
			// If the icon fails to load, it stays null and onPaint skips drawing it.
			helpIcon = Image.createImage("/help.png");
		} catch (IOException ex) {
		}
	}

	public void handleKey(int key) {
		// Codes of 1024 and above count as key releases and stop scrolling.
		if (key >= 1024) {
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

	public void onTick(long currentTime) {
		if (lastFrameTime == -1) {
			lastFrameTime = currentTime;
		}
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
		// Steps are counted even when the offset is already at a bound, and the count is cleared
		// only on reaching three, so a press released early leaves its count for the next press.
		scrollSteps++;

		// 每次按键滚动三行后停止
		if (scrollSteps == 3) {
			scrollSteps = 0;
			scrollDirection = -1;
		}
	}

	public void onPaint(Graphics g) {
		if (!visible) {
			return;
		}
		g.setColor(124, 181, 255);
		g.fillRect(0, 0, 240, 320);
		// The background is loaded on first paint; if loading fails it stays null, and loading is
		// tried again on each later paint.
		if (background == null) {
			try {
				background = ImageLoader.loadPngStream("/bj.bin", true);
			} catch (Exception e) {
			}
		}
		if (background != null) {
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		g.setFont(Font.getFont(
				javax.microedition.lcdui.Font.FACE_SYSTEM,
				javax.microedition.lcdui.Font.STYLE_BOLD,
				javax.microedition.lcdui.Font.SIZE_MEDIUM));
		g.setColor(89, 58, 255);
		if (helpIcon != null) {
			g.drawImage(helpIcon, 120, 3, Graphics.HCENTER | Graphics.TOP);
		}
		GameController.instance.paint(g, 1, 1, 240, 320);
		g.setFont(font);

		for (int i = 0; i < visibleLines; i++) {
			if (i < itemCount) {
				// 描边
				g.setColor(0x00, 0x6b, 0xFF);
				g.drawString((String) items.elementAt(scrollOffset + i), 19,
						43 + i * (lineHeight + 1), 20);
				g.drawString((String) items.elementAt(scrollOffset + i), 21,
						43 + i * (lineHeight + 1), 20);
				g.drawString((String) items.elementAt(scrollOffset + i), 20,
						43 + i * (lineHeight + 1) - 1, 20);
				g.drawString((String) items.elementAt(scrollOffset + i), 20,
						43 + i * (lineHeight + 1) + 1, 20);

				g.setColor(0xFC, 0xF6, 0xFF);
				g.drawString((String) items.elementAt(scrollOffset + i), 20,
						43 + i * (lineHeight + 1), 20);
			}
		}
		if (needsScrollbar) {
			paintScrollbar(g);
		}
	}

	public void paintScrollbar(Graphics g) {
		g.setColor(89, 58, 255);
		g.drawRect(218, 43, 5, 260);
		// The clip keeps the thumb inside the track and is left set after this method returns.
		g.setClip(220, 45, 3, 257);
		g.setColor(252, 246, 0);
		g.fillRect(220, 43 + scrollOffset * thumbHeight, 2, thumbHeight);
	}

	public void onHide() {
	}

	public void onShow() {
	}
}
