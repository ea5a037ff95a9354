/*
 * Lets the player set sound level, difficulty and grid display, kept in record 1 as three digits.
 * The constructor loads the icons, then the stored digits. Up and down pick a row, and left and
 * right step its value; stepping the sound row stops or replays the menu music at once at the new
 * level. The right soft key writes the record, copies the values into GameController, and switches
 * to the play scene if fromGame was set, or home otherwise.
 */
package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import J2ME.CanvasListener;
import util.ImageLoader;

/*
 * SettingsScreen — 游戏参数设置
 *
 *   设置项: 声音设置 / 游戏难度 / 方格显示
 *   上下键选择设置项, 左右键调整选项值
 *   按 -7 键保存设置到存储并写回 GameController, 然后切换界面
 */
public class SettingsScreen implements CanvasListener {
    /** 存储管理器: 读写声音/难度/方格显示 */
    SaveStorage manager;
    /** 字体 & 行高 */
    Font font;
    int fontHeight;
    /** 屏幕宽/高 (240x320) */
    int width, height;
    /** 当前状态 (0=设置参数) */
    int state;
    /** 当前选中的设置项索引 */
    int selectedItem;
    /** 设置项标签: 0=声音设置, 1=游戏难度, 2=方格显示 */
    String[] items = {"声音设置", "游戏难度", "方格显示"};
    /** 每个选项可用值 */
    String[][] values = {
            {"关", "小", "大"},    // 声音: 0=关, 1=小, 2=大
            {"难", "中", "易"},    // 难度: 0=难, 1=中, 2=易
            {"开", "关"}          // 显示: 0=开, 1=关
    };
    /** 当前选中的值 */
    int[] selectedValues = {0, 1, 0};
    /** 图片 (未使用) */
    Image gridImage;

    /**
     * onPaint draws icons[0] between each label and its value, icons[1] after the value, and
     * icons[2] as the title.
     */
    Image[] icons;
    Image background;

    public SettingsScreen(SaveStorage manager) {
        this.manager = manager;
        this.font = GameConstants.MENU_FONT;
        this.fontHeight = this.font.getHeight();
        width = 240;
        height = 320;
        this.loadImages();
        this.loadSettings();
    }

    /** 从存储读出声音/难度/方格显示设置 */
    public void loadSettings() {
        // After trimming, record 1 must hold at least three digit characters; e.g. "210" gives
        // sound 2, difficulty 1 and grid 0. Each digit must also fall within its row's option
        // list, because onPaint uses it as an index into values.
        byte[] data = this.manager.readRecord(1);
        String text = (new String(data, 0, data.length)).trim();
        int sound = Integer.parseInt(text.substring(0, 1));
        int difficulty = Integer.parseInt(text.substring(1, 2));

        int grid = Integer.parseInt(text.substring(2, 3));
        // 音效开关: 记录与实际设置不一致时以实际为准
        if (sound == 0) {
            if (GameController.instance.musicEnabled) {
                sound = 1; // 开启时至少是'小'
            }
        } else if (!GameController.instance.musicEnabled) {
            sound = 0; // 关闭时强制为'关'
        }
        this.selectedValues[0] = sound;
        this.selectedValues[1] = difficulty;
        this.selectedValues[2] = grid;

    }

    /** 保存声音/难度/方格显示设置到存储 */
    public void saveSettings() {
        // The leading "" makes + join the digits as text instead of adding the ints: {2,1,0} gives
        // "210", not 3.
        String text = "" + this.selectedValues[0] + this.selectedValues[1] + this.selectedValues[2];

        byte[] bytes = text.getBytes();
        this.manager.writeRecord(1, bytes, 0, bytes.length);

    }

    /** 按键处理 */
    public void handleKey(int keyCode) {
        switch (this.state) {
            case 0:
                switch (keyCode) {
                    case GameConstants.KEY_RIGHT_SOFT: // 保存设置
                        // Saves first, then copies the values into GameController. musicEnabled
                        // becomes true for level 1 or 2.
                        this.saveSettings();
                        // 声音开关
                        if (this.selectedValues[0] > 0) {
                            GameController.instance.musicEnabled = true;
                        } else {
                            GameController.instance.musicEnabled = false;
                        }

                        // 游戏难度 (0=难, 1=中, 2=易)
                        GameController.instance.speedLevel = this.selectedValues[1];
                        // 方格显示 (0=开, 1=关)
                        GameController.instance.gridMode = this.selectedValues[2];
                        // 标志置位时清除并切换到 SCENE_PLAY, 否则切换到 SCENE_HOME
                        if (GameController.instance.fromGame) {
                            GameController.instance.fromGame = false;
                            GameController.instance.switchScene(GameController.SCENE_PLAY);
                        } else {
                            GameController.instance.switchScene(GameController.SCENE_HOME);
                        }
                        break;

                    case GameConstants.KEY_RIGHT:
                    case Canvas.KEY_NUM6:
                        // Values stay within each row's option list: 0 to 2 for sound and
                        // difficulty, 0 to 1 for grid.
                        if (this.selectedValues[this.selectedItem] < this.values[this.selectedItem].length - 1) {
                            this.selectedValues[this.selectedItem]++;
                            if (this.selectedItem == 0) {
                                if (this.selectedValues[this.selectedItem] == 0) {
                                    GameController.instance.music.stop(1);
                                } else {
                                    // Stepping right takes the player from MusicPlayer.getInstance
                                    // before playing, with the new level 1 or 2 as the third play
                                    // argument. Stepping left calls play on the player already
                                    // held in GameController.music.
                                    GameController.instance.music = MusicPlayer.getInstance();
                                    GameController.instance.music.play("/music/menu.mid", 0, this.selectedValues[this.selectedItem]);
                                }
                            }
                        }
                        break;
                    case GameConstants.KEY_LEFT:
                    case Canvas.KEY_NUM4:
                        if (this.selectedValues[this.selectedItem] > 0) {
                            this.selectedValues[this.selectedItem]--;
                            if (this.selectedItem == 0) {
                                if (this.selectedValues[this.selectedItem] == 0) {
                                    GameController.instance.music.stop(1);
                                } else {
                                    GameController.instance.music.play("/music/menu.mid", 0, this.selectedValues[this.selectedItem]);
                                }
                            }
                        }
                        break;
                    case GameConstants.KEY_DOWN:
                    case Canvas.KEY_NUM8:
                        // These bounds keep selectedItem within 0 to 2.
                        if (this.selectedItem < this.items.length - 1) {
                            this.selectedItem++;
                        }
                        break;
                    case GameConstants.KEY_UP:
                    case Canvas.KEY_NUM2:
                        if (this.selectedItem > 0) {
                            this.selectedItem--;
                        }
                }
        }
    }

    public void onTick(long time) {
    }

    /** 绘制设置界面 */
    public void onPaint(Graphics g) {
        // 背景填充 + 背景图
        g.setColor(124, 181, 255);
        g.fillRect(0, 0, 240, 320);
        // As in the level editor, the background is loaded on the first paint and tried again only
        // while it is still null.
        if (this.background == null) {
            try {
                this.background = ImageLoader.loadPngStream("/bj.bin", true);
            } catch (Exception e) {
            }
        }
        g.drawImage(this.background, 0, 0, 20);
        // 绘制标题
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(89, 58, 255);
        g.drawImage(this.icons[2], this.width / 2, 3, 17);
        g.setFont(this.font);
        g.setColor(0xff0000);
        g.drawString("上下键选择，左右键设置！", this.width / 2, this.height - 50, 17);
        // Rows are 30 px apart from y=100. Each label is right-aligned to end at x=95, the first
        // arrow is centred at 120, the value at 150 and the second arrow at 180. On the selected
        // row, the label and value text are drawn yellow.
        for (int i = 0; i < this.items.length; i++) {
            if (this.selectedItem == i) {
                g.setColor(0xffff00);
            } else {
                g.setColor(0xffffff);
            }
            g.drawString(this.items[i], this.width / 2 - 25, 100 + 30 * i, 24);
            g.drawImage(this.icons[0], this.width / 2, 100 + 30 * i, 17);
            g.drawString(this.values[i][this.selectedValues[i]], this.width / 2 + 30, 100 + 30 * i, 17);
            g.drawImage(this.icons[1], this.width / 2 + 60, 100 + 30 * i, 17);
        }
    }

    public void onHide() {
    }

    /** 加载按钮图标 */
    public void loadImages() {

        // Both arrows come from the same file at two byte offsets. If loading fails, a message is
        // printed and the slots not yet assigned stay null.
        try {
            // 图标: 0/1 取自 selL.bin 的不同偏移, 2=标题
            this.icons = new Image[3];
            this.icons[0] = ImageLoader.loadPngAt("/selL.bin", 7110);
            this.icons[1] = ImageLoader.loadPngAt("/selL.bin", 7284);
            this.icons[2] = Image.createImage("/set.png");

        } catch (Exception e) {
            System.out.println("loade image err!");
        }

    }

    public void onShow() {
    }
}
