/*
 * Confirmation scene for leaving the game: it paints a question and the two choices on a black
 * screen, and reacts only to the two soft keys.
 */
package app.game;

import J2ME.CanvasListener;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 退出确认界面 (ExitScreen)
 * <p>
 * 简单的“是否退出”提示界面，实现 CanvasListener 接口。
 * 
 */
public class ExitScreen implements CanvasListener {

    Font font;
    int fontHeight;

    public ExitScreen() {
        // 初始化字体
        font = GameConstants.MENU_FONT;
        fontHeight = font.getHeight();
    }

    @Override
    public void handleKey(int keyCode) {
        switch (keyCode) {
            // The right soft key cancels and returns to the main menu, which reuses the existing
            // menu screen.
            case GameConstants.KEY_RIGHT_SOFT: // 右软键: 取消
                GameController.instance.switchScene(GameController.SCENE_HOME);
                break;

            case GameConstants.KEY_LEFT_SOFT:  // 左软键: 确认退出
                // 清理资源
                GameController.instance.canvas.setListener(null);
                // The listener is detached before the canvas reference is cleared, because the
                // canvas can no longer be reached through the controller once it is cleared. This
                // is the same sequence as the SCENE_EXIT case of switchScene. Keys other than the
                // two soft keys do nothing.
                GameController.instance.canvas = null;
                
                // 退出应用
                GameController.instance.midlet.notifyDestroyed();
                break;
        }
    }

    @Override
    public void onTick(long currentTime) {
        // 静态界面，无逻辑
    }

    @Override
    public void onPaint(Graphics g) {
        // 背景
        g.setColor(GameConstants.COLOR_BLACK);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        
        // 文字
        g.setColor(GameConstants.COLOR_WHITE);
        g.setFont(font);
        
        // "是否退出？"
        g.drawString("是否退出？", GameConstants.SCREEN_WIDTH / 2, GameConstants.SCREEN_HEIGHT / 2 - fontHeight * 2, GameConstants.ANCHOR_HCENTER_TOP);
        
        // 选项提示
        g.drawString("是", 2, GameConstants.SCREEN_HEIGHT - 2, GameConstants.ANCHOR_LEFT_BOTTOM);
        // The choices sit in the bottom corners: 是 on the left, over the left soft key that
        // confirms, and 否 on the right, over the right soft key that cancels.
        g.drawString("否", GameConstants.SCREEN_WIDTH - 2, GameConstants.SCREEN_HEIGHT - 2, GameConstants.ANCHOR_RIGHT_BOTTOM);
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onShow() {
    }
}
