/*
 * Asks whether to turn sound on, shown over a fireworks animation that is ticked and painted each
 * frame. Either soft key sets GameController.musicEnabled and switches to SCENE_GAME_OVER, and "否"
 * also drops the animation.
 */
package app.game;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import J2ME.CanvasListener;
import effects.Fireworks;

/**
 * 声音设置界面 (SoundSettingScreen)
 * 显示 "是否开启声音?"
 *   - 按"是"(-6): 打开声音, 创建播放器, 切换到 SCENE_GAME_OVER
 *   - 按"否"(-7): 关闭声音, 切换到 SCENE_GAME_OVER
 */
public class SoundSettingScreen implements CanvasListener {
    /** 字体 & 行高 */
    Font font = GameConstants.MENU_FONT;
    /**
     * Field initializers run in textual order, so font is already set when fontHeight reads it.
     */
    int fontHeight = font.getHeight();
    /** 动画效果 */
    Fireworks effect = new Fireworks(0, 0, 240, 320);
    /** 声音图标图片 */
    Image soundIcon;

    public SoundSettingScreen() {
        /* 加载声音图标 */
        try {
            this.soundIcon = Image.createImage("/sound.png");
        } catch (IOException e) {
        }
    }

    public void handleKey(int key) {
        switch (key) {
            case GameConstants.KEY_RIGHT_SOFT: // 否
                GameController.instance.musicEnabled = false; // 关闭声音
                // onTick and onPaint both check for null, so the animation simply stops being
                // drawn.
                effect = null;
                GameController.instance.switchScene(GameController.SCENE_GAME_OVER);
                break;
            case GameConstants.KEY_LEFT_SOFT: // 是
                GameController.instance.musicEnabled = true; // 打开声音
                // A player is created only on "是". On "否", GameController.music keeps whatever it
                // held.
                GameController.instance.music = MusicPlayer.getInstance();
                GameController.instance.switchScene(GameController.SCENE_GAME_OVER);
            // "是" falls into the empty default, which does nothing; other keys are ignored.
            default:
        }
    }

    public void onTick(long time) {
        // 推进动画
        if (effect != null) {
            effect.tick();
        }
    }

    public void onPaint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (effect != null) {
            effect.render(g);
        }
        g.setColor(0xffffff);
        g.setFont(this.font);
        // The prompt's top edge is at 160 - fontHeight, which puts its bottom on the vertical
        // centre line. The icon is top-centred 35 px above the prompt.
        g.drawImage(this.soundIcon, 120, 160 - this.fontHeight - 35, 17);
        g.drawString("是否开启声音？", 120, 160 - this.fontHeight, 17);
        g.drawString("是", 2, 318, 36); // 左下
        g.drawString("否", 238, 318, 40); // 右下
    }

    public void onHide() {
    }

    public void onShow() {
    }
}
