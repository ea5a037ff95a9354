/*
 * Edits six fields of a custom level and appends them to the stored level list. The first three
 * fields are picked from a popup list that shows three rows at a time; the last three take typed
 * digits, up to four. The left soft key runs saveLevel, which rejects any empty field, raises the
 * level count in record 3 and adds a comma-separated entry to record 4 before going home. onPaint
 * draws the rows, then the help area, then the popup on top, and advances frameCounter once per
 * paint for the arrow animation.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import J2ME.CanvasListener;
import util.ImageLoader;
import util.TextResource;

/**
 * 自定义关卡编辑器 (LevelEditScreen)
 * 前 3 项通过弹窗选择取值, 其余项用数字键 0~9 输入 (最多 4 位)
 * -6 键保存关卡, * 或 # 切换帮助
 */
public class LevelEditScreen implements CanvasListener {
    /** 存储管理器 */
    SaveStorage manager;
    /** 字体 */
    Font font;
    /** 行高 */
    int fontHeight;
    /** 屏幕宽/高 (240x320) */
    int width, height;
    /** 模式 (0=编辑) */
    int state;

    /** 编辑项名称 */
    String[] items = {"方块种类", "初始行数", "障碍方块", "过关分数", "计时条件", "附加方块"};
    /** 编辑项当前值 */
    String[] values = {"4", "2", "开启", "1500", "0", "0"};
    /** 当前选中的编辑项索引 */
    int selectedItem;
    /** 前 3 项的弹窗选项 */
    String[][] selections = {{"3", "4", "5", "6"}, {"0", "1", "2", "3", "4"}, {"开启", "关闭"}};
    /** 数字键是否刚录入过 (录入后不再处理同一按键) */
    boolean justTyped;
    /**
     * Loaded on the first onPaint rather than in the constructor, together with okIcon. The load
     * is tried again on later paints only while background is still null.
     */
    Image background;
    Image okIcon;
    /** 是否弹窗选择中 */
    boolean editing;
    /** 弹窗 X 坐标 */
    int popupX = 98;
    /** 弹窗 Y 坐标 */
    int popupY;
    /** 弹窗内当前选中索引 */
    int selectedOption;
    /** 弹窗滚动偏移 */
    int listScroll;
    /** 弹窗宽 */
    int listWidth = 80;
    /** 帮助文本 ('~' 分行) */
    String helpText = "1)、方块种类：~定义本关出现的方块种类数目~2)、初始行数：~定义本关初始状态默认的行数~3)、障碍方块：~本关是否有障碍物下落~4)、过关条件：~定义本关得到多少分可以过关~5)、计时条件：~定义本关是否有时间限制，以秒为单位，0表示无时间限制！~6)、附加方块：~定义本关是否除了正常下落方块外，间隔一定轮回下落附加的方块，以轮回为单位，0表示无附加方块！";
    /** 帮助文本拆分行列表 */
    Vector helpLines;
    /** 帮助文本总行数 */
    int helpLineCount;
    /** 帮助文本滚动偏移 */
    int textScroll;
    /** 帮助每页行数 */
    int helpPageLines;
    /** 是否显示帮助 */
    boolean showHelp;
    /** 逐帧计数器 (用于选中项箭头抖动效果) */
    int frameCounter;
    /** 图标: 0/1=箭头, 2=标题 */
    Image[] icons;

    public LevelEditScreen(SaveStorage manager) {
        this.manager = manager;
        this.font = GameConstants.MENU_FONT;
        this.fontHeight = font.getHeight();
        width = 240;
        height = 320;
        this.loadImages();
    }

    /** 保存自定义关卡数据到存储 */
    public void saveLevel() {
        // 检查所有项都已填写
        int index = 0;
        // All six values are checked before anything is written. An empty string, which the delete
        // key can leave, returns at once: nothing is saved and the screen stays open.
        while (true) {
            if (index >= this.values.length) {
                // 读取已有关卡数并加一
                byte[] countData = this.manager.readRecord(3);
                // Record 3 holds the level count as decimal text. The new count is written back
                // before the level string, and a count of 1 means record 4 is overwritten instead
                // of appended to.
                int count = Integer.parseInt(new String(countData, 0, countData.length).trim()) + 1;
                byte[] countBytes = ("" + count).getBytes();
                this.manager.writeRecord(3, countBytes, 0, countBytes.length);

                String prefix = "";
                // 第一关不需要 '~' 分隔符
                if (count != 1) {
                    byte[] levelData = this.manager.readRecord(4);
                    // Entries in record 4 are joined with '~'; e.g. an existing "4,50,0,2,20,0"
                    // plus a new entry gives "4,50,0,2,20,0~" followed by the new fields.
                    prefix = (new String(levelData, 0, levelData.length).trim()) + "~";
                }

                // 配置串格式: 方块种类,过关分数/30,附加方块,初始行数,障碍(20/0),计时
                String levelStr = prefix + this.values[0] + ","
                        + Integer.parseInt(this.values[3].trim()) / 30
                        + "," + this.values[5] + "," + this.values[1] + ","
                        + (this.values[2].equals("开启") ? 20 : 0) + "," + this.values[4];
                System.out.println("create level str=" + levelStr);
                // With the default values {"4","2","开启","1500","0","0"} the entry is
                // "4,50,0,2,20,0": integer division gives 1500/30 = 50, and "开启" maps to 20.
                // values[3] only ever holds its default or typed digits, at most 9999, so parseInt
                // succeeds and the quotient is at most 333.
                byte[] levelBytes = levelStr.getBytes();

                // 存储关卡
                this.manager.writeRecord(4, levelBytes, 0, levelBytes.length);

                // A successful save is the only path that leaves this screen after writing.
                GameController.instance.switchScene(GameController.SCENE_HOME);
                return;
            }

            if (this.values[index].length() <= 0) {
                return;
            }

            ++index;
        }
    }

    public void onDigitKey(int digitKey) {
        // Key codes other than KEY_NUM0 to KEY_NUM9 fall through without effect and leave
        // justTyped unchanged.
        switch (digitKey) {
            case Canvas.KEY_NUM0:    // 数字0键
                this.appendDigit("0");
                break;
            case Canvas.KEY_NUM1:    // 数字1键
                this.appendDigit("1");
                break;
            case Canvas.KEY_NUM2:    // 数字2键
                this.appendDigit("2");
                break;
            case Canvas.KEY_NUM3:    // 数字3键
                this.appendDigit("3");
                break;
            case Canvas.KEY_NUM4:    // 数字4键
                this.appendDigit("4");
                break;
            case Canvas.KEY_NUM5:    // 数字5键
                this.appendDigit("5");
                break;
            case Canvas.KEY_NUM6:    // 数字6键
                this.appendDigit("6");
                break;
            case Canvas.KEY_NUM7:    // 数字7键
                this.appendDigit("7");
                break;
            case Canvas.KEY_NUM8:    // 数字8键
                this.appendDigit("8");
                break;
            case Canvas.KEY_NUM9:    // 数字9键
                this.appendDigit("9");
        }
    }

    public void appendDigit(String digit) {
        // 当前值是 "0" 时清空, 最多录入 4 位
        if (this.values[this.selectedItem].length() == 1 && this.values[this.selectedItem].equals("0")) {
            // A lone "0" is replaced rather than extended, so typing 5 on "0" gives "5", not "05".
            this.values[this.selectedItem] = "";
        }

        // A field that already has four digits ignores the digit and leaves justTyped false, so
        // handleKey then treats the same key as navigation. For example, on "1500", pressing 8
        // moves down instead of typing.
        if (this.values[this.selectedItem].length() < 4) {
            this.values[this.selectedItem] = this.values[this.selectedItem] + digit;
            justTyped = true;
        }

    }

    /** 按键处理 */
    public void handleKey(int keyCode) {
        // 第 4 项起: 数字键录入编辑项值
        if (this.selectedItem > 2) {
            // On the three numeric rows every key is offered as a digit first. KEY_NUM2, 4, 7 and
            // 8 therefore type digits instead of navigating, deleting or confirming, unless the
            // field is full.
            this.onDigitKey(keyCode);

            if (justTyped) {
                // The flag is reset here, so it swallows only the key that set it.
                justTyped = false;
                return;
            }
        }

        switch (this.state) {
            case 0:

                switch (keyCode) {
                    case GameConstants.KEY_RIGHT_SOFT: // 关闭弹窗或返回
                        // While the popup is open, the right soft key closes it and keeps the old
                        // value. Only a press with no popup open leaves for home, and any unsaved
                        // edits are lost.
                        if (this.editing) {
                            this.editing = false;
                        } else {
                            GameController.instance.switchScene(GameController.SCENE_HOME);
                        }
                        break;

                    case GameConstants.KEY_LEFT_SOFT:
                        // Saving is blocked while the popup or the help text is open.
                        if (!this.editing) {
                            if (!this.showHelp) {
                                this.saveLevel();
                            }
                        }
                        break;

                    case GameConstants.KEY_FIRE:
                    case Canvas.KEY_NUM7:
                        if (this.editing) {
                            // 确定弹窗选择
                            this.editing = false;

                            // The chosen value is the highlighted row plus the scroll offset. For
                            // example, on the row-count list with listScroll 2 and selectedOption
                            // 2, the value becomes "4".
                            this.values[this.selectedItem] = this.selections[this.selectedItem][this.listScroll + this.selectedOption];
                        } else {
                            // 仅前 3 项使用弹窗选择
                            if (this.selectedItem < 3) {
                                this.editing = true;
                                this.listScroll = 0;
                                this.selectedOption = 0;
                                // The popup always opens at the first option, not at the current
                                // value. It sits just below the selected row: the row top at 50 +
                                // 23*item, plus 21, e.g. y=117 for the obstacle row.
                                this.popupY = 50 + 23 * this.selectedItem + 21;
                            }
                        }
                        break;
                    case GameConstants.KEY_LEFT:
                    case Canvas.KEY_NUM4: // 删除一位数字 (仅数字项有效)
                        if (this.selectedItem > 2) {
                            // Deleting the only digit leaves "". saveLevel rejects an empty field
                            // until a digit is typed again.
                            if (this.values[this.selectedItem].length() > 1) {
                                this.values[this.selectedItem] = this.values[this.selectedItem].substring(0, this.values[this.selectedItem].length() - 1);
                            } else {
                                this.values[this.selectedItem] = "";
                            }
                        }
                        break;
                    case GameConstants.KEY_DOWN:
                    case Canvas.KEY_NUM8:
                        if (this.showHelp) {
                            // When there are fewer lines than helpPageLines, the limit is
                            // negative, so textScroll stays 0. This keeps textScroll + line inside
                            // the list in paintHelp.
                            if (this.textScroll < this.helpLineCount - this.helpPageLines) {
                                this.textScroll++;
                            }
                        } else if (this.editing) {
                            // 弹窗内选项下移
                            if (this.selectedOption + this.listScroll < this.selections[this.selectedItem].length - 1) {
                                // The highlight moves within the three visible rows, and the list
                                // scrolls once the highlight is on the bottom row. The outer test
                                // stops at the last option: after four presses on the five-option
                                // row-count list, the highlight is on row 2 with listScroll 2.
                                if (this.selectedOption < 2) {
                                    this.selectedOption++;
                                } else {
                                    this.listScroll++;
                                }
                            }
                        } else if (this.selectedItem < this.items.length - 1) {
                            // These bounds keep selectedItem within 0 to 5.
                            this.selectedItem++;
                        }
                        break;

                    case GameConstants.KEY_UP:
                    case Canvas.KEY_NUM2:
                        if (this.showHelp) {
                            if (this.textScroll > 0) {
                                this.textScroll--;
                            }
                        } else if (this.editing) {
                            // 弹窗内选项上移
                            if (this.selectedOption > 0) {
                                // Going up, the highlight moves first, and the list scrolls back
                                // only when the highlight is already on the top row.
                                this.selectedOption--;
                            } else if (this.listScroll > 0) {
                                this.listScroll--;
                            }
                        } else if (this.selectedItem > 0) {
                            this.selectedItem--;
                        }
                        break;

                    case Canvas.KEY_POUND:
                    case Canvas.KEY_STAR: // * 或 #: 切换帮助
                        // Toggling help does not close the popup. While help is shown, the up and
                        // down keys scroll the help text instead of the popup or the rows, because
                        // showHelp is checked first.
                        this.showHelp = !this.showHelp;
                        break;
                }
        }
    }

    public void onTick(long time) {
    }

    /** 绘制编辑界面 标题 + 编辑项 + 帮助 + 选择弹窗 */
    public void onPaint(Graphics g) {
        // 背景 + 标题
        g.setColor(124, 181, 255);
        // The whole 240x320 screen is filled with the sky colour, and the background image is then
        // drawn from the top-left (anchor 20).
        g.fillRect(0, 0, 240, 320);
        if (this.background == null) {
            try {
                this.background = ImageLoader.loadPngStream("/bj.bin", true);
                this.okIcon = Image.createImage("/ok.png");
            } catch (Exception e) {
            }
        }

        g.drawImage(this.background, 0, 0, 20);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(89, 58, 255);
        // The title is top-centred (anchor 17). okIcon is placed bottom-left (anchor 36), 3 px in
        // from the corner.
        g.drawImage(this.icons[2], this.width / 2, 3, 17);
        g.drawImage(this.okIcon, 3, this.height - 3, 36);
        g.setFont(this.font);
        for (int i = 0; i < this.items.length; i++) {
            // 绘制编辑框边框
            g.setColor(0xaaaaaa);  // 灰色
            // Each row is a 20 px box on a 23 px pitch starting at y=50. An orange divider at x=96
            // separates the label column, centred at x=56, from the value column, which starts at
            // x=100.
            g.drawRect(15, 50 + 23 * i, width - 30, 20);
            g.setColor(240, 153, 66);  // 线条颜色
            g.fillRect(15 + 81, 50 + 23 * i + 1, 2, 20); //绘制隔离线
            g.fillRect(16, 50 + 23 * i + 1, width - 30, 1); //绘制上边框线
            g.fillRect(16, 50 + 23 * i + 1, 1, 20); //绘制左边框线
            g.setColor(0xffffff);
            g.drawString(
                    this.items[i],
                    15 + 41,
                    50 + 23 * i + 1 + 12 - this.fontHeight / 2,
                    17
            );

            if (this.selectedItem == i) {
                g.setColor(0xffff00);
                // The yellow highlight spans the value column from x=98 to 15 px from the right
                // edge, and the value text is drawn black over it.
                g.fillRect(98, 50 + 23 * i + 1 + 2, width - 15 - 98, 16);
            }

            if (this.selectedItem == i) {
                g.setColor(0);
            } else {
                g.setColor(0xffffff);
            }

            g.drawString(this.values[i], 100, 50 + 23 * i + 1 + 12 - this.fontHeight / 2, 20);

            // 为前3行绘制选择弹窗箭头
            if (i < 3) {
                // Only the three popup rows get the arrow pair. icons[0] is right-aligned to the
                // box edge, and icons[1] is drawn 5 px left of it and 5 px lower.
                g.drawImage(this.icons[0], width - 15 - 1, 50 + 23 * i + 4, 24);

                if (this.selectedItem == i) {
                    // The selected row's arrow rises 1 px for 5 paints out of every 10, because
                    // frameCounter advances once per paint.
                    g.drawImage(this.icons[1], width - 15 - 1 - 5, 50 + 23 * i + 4 + 5 - (this.frameCounter % 10 < 5 ? 0 : 1), 24);
                } else {
                    g.drawImage(this.icons[1], width - 15 - 1 - 5, 50 + 23 * i + 4 + 5, 24);
                }
            }
        }

        // The popup is painted last so that it covers the rows beneath it.
        this.paintHelp(g);
        this.paintPopup(g);
        ++this.frameCounter;
    }

    /**
     * 绘制弹窗选择器
     * <p>
     * 在编辑项值下方显示最多 3 项的列表
     */
    public void paintPopup(Graphics g) {
        if (this.editing) {
            // 绘制弹窗背景 (显示3项)
            g.setColor(255, 255, 255);
            g.fillRect(this.popupX, this.popupY, this.listWidth, this.fontHeight * 3 + 2 * 3);
            // 高亮当前选中项
            g.setColor(0xaaaaaa);
            // Highlight and text rows are fontHeight+1 apart from popupY+2, which fits the box
            // height of 3*fontHeight+6.
            g.fillRect(this.popupX + 2, this.popupY + 2 + (this.fontHeight + 1) * this.selectedOption, this.listWidth - 2 * 2, this.fontHeight);
            g.setColor(255, 0, 255);  // 边框色
            g.drawRect(this.popupX, this.popupY, this.listWidth, this.fontHeight * 3 + 2 * 3);
            g.setColor(50, 123, 129);  // 边缘色
            g.drawRect(this.popupX + 1, this.popupY, this.listWidth - 1 * 2, this.fontHeight * 3 + 2 * 3 - 1);
            g.setColor(0);

            // Draws up to three options from listScroll. The bound check skips rows past the end
            // of a short list, such as the two-option obstacle list.
            for (int option = this.listScroll; option < this.listScroll + 3; option++) {
                if (option < this.selections[this.selectedItem].length) {
                    g.drawString(this.selections[this.selectedItem][option], this.popupX + 2, this.popupY + 2 + (this.fontHeight + 1) * (option - this.listScroll), 20);
                }
            }
        }
    }

    /**
     * 绘制帮助提示与帮助文本
     * <p>
     * 帮助文本自动换行显示在屏幕下方
     */
    public void paintHelp(Graphics g) {
        g.setColor(0xff1000);
        if (this.showHelp) {
            // The prompt is drawn whether help is open or not; only its wording changes.
            g.drawString("*/#键关闭帮助", this.width / 2, this.height - this.fontHeight - 10, 17);
        } else {
            g.drawString("*/#键打开帮助", this.width / 2, this.height - this.fontHeight - 10, 17);
        }
        g.setColor(0xffff00);
        if (this.showHelp) {
            // The text is wrapped once, on the first open, and the result is kept. After that
            // helpLines stays set, so textScroll keeps its position across later toggles.
            if (this.helpLines == null) {
                // 文本自动换行 (最大宽度200)
                this.helpLines = TextResource.wrapText(this.helpText, this.font, 200, "~");
                this.helpLineCount = this.helpLines.size();
                this.textScroll = 0;
                // The page size is the number of lines that fit in 125 px, minus two. For example,
                // fontHeight 16 gives 125/16 = 7, minus 2 = 5 lines. A font 42 px or taller gives
                // zero or less, and no help line is drawn.
                this.helpPageLines = 125 / this.fontHeight - 2;
            }
            for (int line = 0; line < this.helpPageLines; line++) {
                if (line < this.helpLineCount) {
                    // Help lines start at y=195 and are fontHeight+1 apart.
                    g.drawString((String) this.helpLines.elementAt(this.textScroll + line), 20, 195 + line * (this.fontHeight + 1), 20);
                }
            }
        }
    }

    public void onHide() {
    }

    /**
     * 加载图片资源: 箭头图标与标题
     */
    public void loadImages() {
        // Called from the constructor. If a load fails, a message is printed and the slots not yet
        // assigned stay null.
        try {
            // 图标 lr.bin: 0=keepAlpha, 1=不保留 alpha; 2=标题
            icons = new Image[3];
            icons[1] = ImageLoader.loadPngStream("/lr.bin", false);
            icons[0] = ImageLoader.loadPngStream("/lr.bin", true);
            icons[2] = Image.createImage("/sl.png");

        } catch (Exception e) {
            System.out.println("loade image err!");
        }
    }

    public void onShow() {
    }
}
