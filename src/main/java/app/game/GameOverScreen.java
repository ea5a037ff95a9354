/*
 * Shows a background image under a full-screen black layer that becomes more transparent on each
 * tick until it is gone, then blinks a prompt image and waits for a key to return to the main
 * menu. The constructor fills the overlay once, onTick lightens it, and onPaint draws either the
 * overlay or the blinking prompt depending on fadeProgress.
 */
package app.game;

import J2ME.CanvasListener;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import util.ImageLoader;

/**
 * 背景淡入界面 (GameOverScreen)
 * <p>
 * 在背景图上覆盖逐渐变淡的黑色遮罩，完成后闪烁显示 go 图片，
 * 此时按键进入主菜单。
 */
public class GameOverScreen implements CanvasListener {

    int[] pixels;
    Image backgroundImage;
    Image goImage;  // 闪烁提示图片
    int fadeProgress;
    int blinkCounter;
    int fadeColor = 0xff000000;

    public GameOverScreen() {
        this.loadImages();
        this.pixels = new int[240 * 320];
        this.fillOverlay(); // 初始填充
    }

    @Override
    public void handleKey(int keyCode) {
        // 动画结束后按键返回主页
        if (keyCode > 0 && this.fadeProgress >= 50) {
            // Only positive key codes count, so the negative arrow and soft key codes in
            // GameConstants are ignored, and only after the fade has reached 50.
            this.backgroundImage = null;
            GameController.instance.switchScene(GameController.SCENE_HOME);
        }
    }

    @Override
    public void onTick(long time) {
        // 循环填充遮罩作为淡入效果
        if (this.fadeProgress < 50) {
            // fadeColor starts at alpha 0xff and the constructor call lowers it to 0xfa. Each of
            // the 50 ticks subtracts another 0x05, so at fadeProgress 50 the alpha is 0xfa - 50 *
            // 0x05 = 0 and the layer is fully clear.
            ++this.fadeProgress;
            this.fillOverlay();
        }
    }

    @Override
    public void onPaint(Graphics g) {
        // 1. 背景图
        g.drawImage(this.backgroundImage, 120, 160, 3);

        // 2. 淡入完成后
        if (this.fadeProgress >= 50) {
            // blinkCounter advances on every paint, not every tick, and the prompt is drawn for 40
            // of every 50 paints.
            ++this.blinkCounter;
            // 闪烁显示 go 图片
            if (this.blinkCounter % 50 < 40) {
                g.drawImage(this.goImage, 120, 290, 3);
            }
        } else {
            // 3. 绘制遮罩
            g.drawRGB(this.pixels, 0, 100, 0, 0, 240, 320, true);
        }
    }

    /**
     * 加载资源
     */
    public void loadImages() {
        try {
            this.backgroundImage = ImageLoader.loadPngStream("/bg.bin", true);
            this.goImage = Image.createImage("/go.png");
        } catch (IOException e) {
        }
    }

    @Override
    public void onHide() {
    }

    /**
     * 填充遮罩像素，每次降低不透明度以实现淡入
     */
    public void fillOverlay() {
        // 不透明度递减
        this.fadeColor -= 0x05000000;
        
        // 直接覆写像素缓冲区
        for (int i = 0; i < 240 * 320; ++i) {
            // Every entry holds the same colour, so the row stride passed to drawRGB does not
            // change what is drawn.
            this.pixels[i] = this.fadeColor;
        }
    }

    @Override
    public void onShow() {
    }
}
