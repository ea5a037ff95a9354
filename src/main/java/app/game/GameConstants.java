/*
 * Shared compile-time settings used by the screens: frame rate, key codes, screen size, text
 * layout values, MIDP anchor combinations, colours and the menu font.
 */
package app.game;

import javax.microedition.lcdui.Font;

/**
 * 游戏常量配置定义
 */
public class GameConstants {

    // --- 性能与时间配置 ---
    public static final int TARGET_FPS = 60;
    public static final int MS_PER_SECOND = 1000;

    // --- 键位映射配置 ---
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_FIRE = -5;
    public static final int KEY_LEFT_SOFT = -6;
    public static final int KEY_RIGHT_SOFT = -7;
    public static final int KEY_EXTRA_A = -11;
    public static final int KEY_EXTRA_B = -10;

    // --- 界面布局配置 ---
    public static final short SCREEN_WIDTH = 240;
    /**
     * GameOverScreen and LogoScreen use the literals 240, 320, 120 and 160 instead of these
     * fields, so a size change must be made in those places too.
     */
    public static final short SCREEN_HEIGHT = 320;
    public static final int MARGIN = 20;
    public static final int TEXT_SIZE = 24;

    // --- 锚点定义 (MIDP Graphics Anchors) ---
    public static final int ANCHOR_HCENTER_TOP = 17;
    /**
     * Anchors are MIDP Graphics flags combined with OR: HCENTER 1 | VCENTER 2 gives 3, LEFT 4 |
     * BOTTOM 32 gives 36, RIGHT 8 | BOTTOM 32 gives 40, and HCENTER_TOP is 1 | 16.
     */
    public static final int ANCHOR_HCENTER_VCENTER = 3;
    public static final int ANCHOR_LEFT_BOTTOM = 36;
    public static final int ANCHOR_RIGHT_BOTTOM = 40;

    // --- 资源定义 ---
    public static final int COLOR_WHITE = 0xffffff;
    public static final int COLOR_BLACK = 0;
    
    public static final Font MENU_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
