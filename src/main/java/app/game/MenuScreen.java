/*
 * Drives an animated main menu from the canvas callbacks. onTick flags a redraw once more than 60
 * ms have passed, and each onPaint both advances the animations and draws. Rows drop in one after
 * another; after that, keys start a slide of the cursor bar (slideOffset from 50 down to 0 and
 * back), and selected changes at the bottom of the slide. On confirm the bar slides out, and once
 * pendingAction reaches 2, onTick calls activateSelected and resets the reveal.
 */
package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import J2ME.CanvasListener;
import util.ImageLoader;

public class MenuScreen implements CanvasListener {

	Image background;
	Image[] menuIcons;
	int selected;
	int screenWidth;
	int screenHeight;
	Font font;
	int lineHeight;
	private String[] items = {"开始游戏", "自建关卡", "游戏设置", "帮助关于", "退出游戏"};
	boolean leaving;
	long lastTick;
	boolean needsRedraw;
	/**
	 * How far each row has dropped, in 22-pixel steps; row i settles at maxReveal - 2*i.
	 */
	int[] revealed;
	int visibleCount;
	int maxReveal;
	int reserved;
	int slideOffset;
	/**
	 * -1 means idle; 0 and 1 slide out before selected moves up or down; 5 slides out before
	 * activation; 2 slides back in.
	 */
	int pendingAction;
	/**
	 * Set to 0 on confirm. While it is below 20 the bar cannot slide back in, and each paint
	 * raises it by 20.
	 */
	int fadeAlpha;

	public MenuScreen() {
		font = GameConstants.MENU_FONT;
		lineHeight = font.getHeight() + 5;
		lastTick = -1L;
		needsRedraw = true;
		maxReveal = 11;
		slideOffset = 50;
		pendingAction = -1;
		fadeAlpha = 20;
		screenWidth = 240;
		screenHeight = 320;
		loadImages();
		// Row i shows items[length-1-i], and row 0 is drawn lowest, so selected starts on the top
		// row, items[0].
		selected = items.length - 1;
		revealed = new int[items.length];
	}

	/**
	 * Keys are ignored while an animation is pending. Confirm is accepted only once every row is
	 * visible and while the cursor shows (slideOffset above 0).
	 */
	public void handleKey(int key) {
		switch(key) {
		case GameConstants.KEY_LEFT_SOFT: 
		case GameConstants.KEY_FIRE: 
			if(visibleCount == items.length - 1 && slideOffset > 0) {
				leaving = true;
				pendingAction = 5;
			}
			break;

		case GameConstants.KEY_RIGHT: 
		case GameConstants.KEY_DOWN: 
			if(pendingAction == -1 && selected > 0) {
				pendingAction = 1;
			}
			break;

		case GameConstants.KEY_LEFT: 
		case GameConstants.KEY_UP: 
			if(pendingAction == -1 && selected < items.length - 1) {
				pendingAction = 0;
			}
			break;
		}
	}

	/**
	 * selected counts rows, so 4 (items[0]) opens SCENE_PLAY and 0 (the last item) detaches the
	 * canvas listener and destroys the MIDlet.
	 */
	public void activateSelected() {
		switch(selected) {
		case 0:
			GameController.instance.canvas.setListener(null);
			GameController.instance.canvas = null;
			GameController.instance.midlet.notifyDestroyed();
			break;

		case 1:
			GameController.instance.switchScene(GameController.SCENE_HELP);
			break;

		case 2:
			GameController.instance.switchScene(GameController.SCENE_SETTINGS);
			break;

		case 3:
			GameController.instance.switchScene(GameController.SCENE_LEVEL_EDIT);
			break;

		case 4:
			GameController.instance.switchScene(GameController.SCENE_PLAY);
			break;
		}
	}

	public void onTick(long gameTimeMs) {
		if(lastTick==-1L) {
			lastTick = gameTimeMs;
		}
		// onPaint only advances animations after this flag is set, so each animation step lasts
		// over 60 ms of game time.
		if(gameTimeMs - lastTick > 60L) {
			lastTick = gameTimeMs;
			needsRedraw = true;
		}
		// The slide-out after confirm leaves pendingAction at 2. Clearing leaving first keeps this
		// from running twice, and the reveal restarts for the next showing.
		if(leaving) {
			if(pendingAction == 2) {
				leaving = false;
				activateSelected();
				revealed = new int[items.length];
				visibleCount = 0;
			}
		}
	}

	public void onPaint(Graphics g) {
		if(!needsRedraw) {
			return;
		}
		if(pendingAction == 0 || pendingAction == 1 || pendingAction == 5) {
			// The bar moves eight pixels per paint, so from 50 it reaches 0 on the seventh step,
			// which is when selected changes.
			if(slideOffset > 0) {
				slideOffset -= 8;
				if(slideOffset <= 0) {
					slideOffset = 0;
					if(pendingAction == 0) {
						selected++;
						pendingAction = 2;
					} else
					if(pendingAction == 1) {
						selected--;
					} else {
						fadeAlpha = 0;
					}
					pendingAction = 2;
				}
			}
		} else
		if(pendingAction == 2 && fadeAlpha == 20 && slideOffset < 50) {
			slideOffset += 8;
			if(slideOffset >= 50) {
				slideOffset = 50;
				pendingAction = -1;
			}
		}
		needsRedraw = false;
		g.drawImage(background, 0, 0, 20);
		g.setFont(font);
		for(int i = 0; i < visibleCount + 1; i++) {
			// Each row drops two steps per paint; row 0 goes 2, 4, ..., 10, then 12, which is
			// clamped to 11.
			if(revealed[i] < maxReveal - i * 2) {
				revealed[i] += 2;
				if(revealed[i] > maxReveal - i * 2) {
					revealed[i] = maxReveal - i * 2;
				}
			}
			for(int j = 0; j < revealed[i]; j++) {
				g.drawImage(menuIcons[1], 80, 22 * j, 17);
				g.drawImage(menuIcons[1], 160, 22 * j, 17);
			}

			g.drawImage(menuIcons[2], 80, 22 * revealed[i] - 22, 17);
			g.drawImage(menuIcons[2], 160, 22 * revealed[i] - 22, 17);
			g.drawImage(menuIcons[0], screenWidth / 2, 22 * revealed[i] - 5, 17);
			if(visibleCount == items.length - 1 && selected == i) {
				// Draws slideOffset copies of the bar icon, 2 px apart and centred under the row.
				for(int j = - slideOffset / 2; j < slideOffset / 2; j++) {
					g.drawImage(menuIcons[3], screenWidth / 2 + 2 - 2 * j, 22 * revealed[i] + 13, 17);
				}

			}
			g.setColor(0xffffff);
			g.drawString(items[items.length- 1 - i], screenWidth / 2, 22 * revealed[i] + 15 + 13 - lineHeight / 2, 17);
		}

		// The next row starts dropping once the newest one has settled.
		if(revealed[visibleCount] >= maxReveal - visibleCount * 2 && visibleCount < revealed.length - 1) {
			visibleCount++;
		}
		if(fadeAlpha < 20) {
			fadeAlpha += 20;
			if(fadeAlpha >= 20) {
				fadeAlpha = 20;
			}
		}
	}

	public void onHide() {
	}

	/**
	 * Any failure prints the trace and leaves the images after it unset.
	 */
	public void loadImages() {
		try {
			background = ImageLoader.loadPngStream("/bg.bin", true);
			menuIcons = new Image[4];
			menuIcons[0] = ImageLoader.loadPngStream("/menu.bin", false);
			menuIcons[1] = ImageLoader.loadPngStream("/menu.bin", false);
			menuIcons[2] = ImageLoader.loadPngStream("/menu.bin", false);
			menuIcons[3] = ImageLoader.loadPngStream("/menu.bin", true);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void onShow() {
	}

}
