package app.game;

import J2ME.CanvasListener;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Logo开场界面 (LogoScreen)
 * <p>
 * 游戏启动时显示的开场动画。
 * 包含Logo图片的切换和最后的渐暗退出效果。
 * 实现了 CanvasListener 接口。
 */
public class LogoScreen implements CanvasListener {

    Image[] frames;
    int frameIndex = 0;   // 当前帧索引
    int[] pixels;         // 像素缓冲区，用于绘制半透明遮罩
    long startTime = -1;  // 开始时间戳
    boolean running = true;
    int fadeSteps;        // 遮罩加深次数
    int overlayColor = 0; // 遮罩颜色 (ARGB)

    /**
     * pixels must exist before fillOverlay fills it.
     */
    public LogoScreen() {
        // 加载图片
        loadFrames();
        // 初始化像素缓冲区
        pixels = new int[240 * 320];
        // 生成初始遮罩
        fillOverlay();
    }

    @Override
    public void handleKey(int keyCode) {
        // 开始界面不响应按键
    }

    /**
     * The first currentTime is stored, and a frame advances each time 1000 ms have passed since the
     * last advance.
     */
    @Override
    public void onTick(long currentTime) {
        // 记录首次运行时间
        if (startTime == -1) {
            startTime = currentTime;
        }
        
        // 动画时序控制：每 1000ms 切换一帧
        if (currentTime - startTime >= 1000L) {
            startTime = currentTime;
            frameIndex++;
        }

        // 如果所有帧播放完毕，进入渐暗退出阶段
        if (frameIndex >= frames.length) {
            // frameIndex keeps rising during the fade, which is why onPaint clamps it to the last
            // frame. Fifty darkening ticks run before the menu opens.
            if (fadeSteps < 50) {
                // 最多加深 50 次遮罩
                fadeSteps++;
                fillOverlay();
            } else {
                // 跳转到下一界面
                GameController.instance.switchScene(GameController.SCENE_SOUND);
            }
        }
    }

    @Override
    public void onPaint(Graphics g) {
        // 1. 清屏 (白色)
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
        
        // 2. 绘制 Logo 帧 (播放完后显示最后一帧)
        g.drawImage(frames[frameIndex > frames.length - 1 ? frames.length - 1 : frameIndex], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        
        // 3. 绘制遮罩 (如果正在退出阶段)
        if (frameIndex >= frames.length) {
            g.drawRGB(pixels, 0, 100, 0, 0, 240, 320, true);
        }
    }

    /**
     * 加载开始动画帧
     */
    public void loadFrames() {
        try {
            frames = new Image[2];
            frames[0] = Image.createImage("/logo1.png");
            frames[1] = Image.createImage("/logo2.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHide() {
    }

    /**
     * 生成黑色半透明遮罩
     * <p>
     * 每次调用增加遮罩的不透明度，并以该颜色填充整个像素缓冲区。
     */
    public void fillOverlay() {
        // 不透明度递增
        overlayColor += 0x05000000;
        // 填充像素缓冲区 (240*320)
        for (int i = 0; i < 240 * 320; ++i) {
            // Alpha rises by 5 per call. The constructor call gives 5, and after the 50 fade calls
            // it reaches 255, fully opaque black.
            pixels[i] = overlayColor;
        }
    }

    @Override
    public void onShow() {
    }
}
