/*
 * Shows five stored high-score entries on a black screen and goes back to the home scene on the
 * right soft key. The constructor reads record 2 once through loadScores, so the table shows
 * storage as it was at construction or at a later loadScores call. onPaint draws a centred title,
 * a "返回" label in the bottom-right corner and one numbered row per entry.
 */
package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import J2ME.CanvasListener;

/**
 * 高分榜 (HighScoreScreen)
 * 显示存储中记录的前 5 名
 */
public class HighScoreScreen implements CanvasListener {
    /** 存储管理器, 读取高分记录 */
    SaveStorage manager;
    /** 绘制字体 */
    Font font;
    /** 屏幕宽/高 (240x320), 行高, 当前模式 */
    int width, height, fontHeight, mode;
    /** 高分记录数组: 每条记录两列 */
    String[][] scores;
    /** 图片 (未使用) */
    Image logo;

    public HighScoreScreen(SaveStorage manager) {
        this.manager = manager;
        this.font = GameConstants.MENU_FONT;
        this.fontHeight = font.getHeight();
        width = 240;
        height = 320;
        release();
        scores = new String[5][2];
        loadScores();
    }

    public void loadScores() {
        // The decoded text must hold at least five comma-separated entries, each with two
        // ';'-separated fields, because this loop and onPaint read fixed positions; e.g.
        // "A;900,B;800,C;700,D;600,E;500".
        byte[] data = manager.readRecord(2);
        String text = manager.decodeString(data);
        String[] entries = util.TextResource.split(text, ",");
        for (int i = 0; i < 5; i++) {
            scores[i] = util.TextResource.split(entries[i], ";");
        }
    }

    public void handleKey(int key) {
        switch (this.mode) {
            case 0:
                switch (key) {
                    // -7 is the only key handled. It goes back to SCENE_HOME.
                    case GameConstants.KEY_RIGHT_SOFT:
                        GameController.instance.switchScene(GameController.SCENE_HOME);
                        return;
                }
                return;
        }
    }

    public void onPaint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(0xffffff);
        g.drawString("高分榜", width / 2, 10, 17);
        g.drawString("返回", width - 2, height - 2, 40);
        for (int i = 0; i < 5; i++) {
            g.drawString("" + (i + 1) + ".", 40, 60 + 30 * i, 20);
            // Rows sit 30 px apart from y=60. Column 0 is right-aligned to the centre line (anchor
            // 24) and column 1 starts 10 px right of it (anchor 20).
            g.drawString(scores[i][0], width / 2, 60 + 30 * i, 24);
            g.drawString(scores[i][1], width / 2 + 10, 60 + 30 * i, 20);
        }
    }

    public void onHide() {
    }

    public void onShow() {
    }

    public void release() {
    }

    public void onTick(long time) {
    }
}
