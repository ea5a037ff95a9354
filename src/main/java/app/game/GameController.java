/*
 * Central controller for the MIDlet. The constructor puts a MainCanvas on the display, starts it
 * on its own thread, shows the logo scene and publishes itself in the static instance. It then
 * opens the record store, creating it if needed, reads the difficulty and grid settings from
 * record 1, and loads images. Screens reach shared state through GameController.instance and move
 * between scenes by calling switchScene. That method builds a new screen or reuses an existing
 * one, drops references to screens that are no longer needed, and hands the active screen to the
 * canvas as its listener.
 */
package app.game;

import J2ME.MainCanvas;
import J2ME.MyMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import util.ImageLoader;

/**
 * 主控制器
 * 负责管理应用程序的生命周期、核心配置、场景切换以及资源加载。
 */
public class GameController {
    
    // 静态单例指针
    public static GameController instance = null;

    // --- 游戏全局配置 ---
    int counter = 0;
    /**
     * Both display and canvas start out null on a new object, so the null checks in the
     * constructor always pass.
     */
    public Display display;
    public MainCanvas canvas;
    MyMIDlet midlet;
    public MusicPlayer music;
    public boolean musicEnabled;
    // 启动时从记录 1 读出, 设置界面保存时写入, GameScreen 读取: 难度 (0=难, 1=中, 2=易), 方格显示 (0=开, 1=关)
    public int speedLevel;
    public int gridMode;
    // 由游戏暂停菜单打开设置时置位, 设置保存后返回游戏
    public boolean fromGame;
    /**
     * Shared with the play, level-edit, settings and high-score screens, each of which receives it
     * when it is constructed.
     */
    public SaveStorage saveStore;
    
    // 游戏资源容器
    public Image[] extraImages;
    public Image[] spriteImages;
    public boolean loaded;
    
    // 场景定义 (Screen IDs)
    public static final int SCENE_LOGO = 0;
    public static final int SCENE_SOUND = 1;
    public static final int SCENE_GAME_OVER = 2;
    public static final int SCENE_HOME = 3; // 主菜单
    public static final int SCENE_HELP = 4;
    public static final int SCENE_ABOUT = 5;
    public static final int SCENE_RESERVED = 6;
    public static final int SCENE_PLAY = 7;
    public static final int SCENE_LEVEL_EDIT = 8;
    public static final int SCENE_SETTINGS = 9;
    public static final int SCENE_HIGH_SCORE = 10;
    public static final int SCENE_RESERVED_2 = 11;
    public static final int SCENE_RESERVED_3 = 12;
    public static final int SCENE_EXIT = 13; // 退出程序

    // 场景界面实例
    LogoScreen logoScreen;
    SoundSettingScreen soundScreen;
    GameOverScreen gameOverScreen;
    MenuScreen homeScreen;
    HelpScreen helpScreen;
    AboutScreen aboutScreen;
    GameScreen playScreen;
    LevelEditScreen levelEditScreen;
    SettingsScreen settingsScreen;
    HighScoreScreen highScoreScreen;
    ExitScreen exitScreen;

    // 状态变量
    public int currentScene;
    public int pendingScene;
    
    // 图像资源缓存
    Image[] selectorImages;
    Image[] djImages;
    Image backgroundImage;

    public GameController(MyMIDlet midlet) {
        this.midlet = midlet;
        
        // 1. 初始化显示接口
        if (display == null) {
            display = this.midlet.display;
        }

        // 2. 初始化画布
        if (this.canvas == null) {
            // The canvas must exist before switchScene is called below, because the logo case
            // calls canvas.setListener.
            canvas = new MainCanvas();
            display.setCurrent(canvas);
            new Thread(this.canvas).start();
        }
        
        // 3. 初始化逻辑
        switchScene(SCENE_LOGO);
        
        // 4. 数据存储初始化
        instance = this;
        
        // When hasRecord reports no store, deleteStore runs before a new SaveStorage is created
        // and initSaveData writes the default records, so that record 1 is present for the
        // settings read below.
        if (hasRecord("CJMLFK")) {
            saveStore = new SaveStorage("CJMLFK");
        } else {
            SaveStorage.deleteStore("CJMLFK");
            saveStore = new SaveStorage("CJMLFK");
            initSaveData();
        }
        // 记录 1 的第二位是难度, 第三位是方格显示 (声音在每次启动时询问)
        byte[] settings = saveStore.readRecord(1);
        String text = new String(settings, 0, settings.length).trim();
        // trim() removes surrounding whitespace before the digits are picked out. With the default
        // "010", this gives speedLevel 1 and gridMode 0. The text needs at least three characters,
        // or substring throws.
        speedLevel = Integer.parseInt(text.substring(1, 2));
        gridMode = Integer.parseInt(text.substring(2, 3));
        
        // 5. 资源加载
        loadImages();
    }

    /**
     * 场景切换
     */
    public void switchScene(int targetScene) {
        // An id with no case here, such as the reserved ones, leaves the current listener in
        // place. Most cases build a new screen object on every switch, so that screen's state
        // starts over each time.
        switch (targetScene) {
            case SCENE_LOGO:
                logoScreen = new LogoScreen();
                canvas.setListener(logoScreen);
                break;
                
            // Releases the logo screen, which switches here after its fade-out ends.
            case SCENE_SOUND:
                logoScreen = null;
                soundScreen = new SoundSettingScreen();
                canvas.setListener(soundScreen);
                break;
                
            case SCENE_GAME_OVER:
                // When musicEnabled is true, music must already hold a player, because this class
                // assigns neither field. Track 0 at level 1 sets the volume to 1 * 50 = 50 in
                // MusicPlayer.play.
                if (musicEnabled) {
                    music.play("/music/menu.mid", 0, 1);
                }
                soundScreen = null;
                gameOverScreen = new GameOverScreen();
                canvas.setListener(gameOverScreen);
                break;
                
            case SCENE_HOME:
                this.update();
                gameOverScreen = null;
                helpScreen = null;
                aboutScreen = null;
                // The menu screen is kept across visits, while the game-over, help, about and play
                // screens are dropped. Clearing playScreen here means the next SCENE_PLAY starts a
                // new GameScreen instead of resuming the old one.
                if (homeScreen == null) {
                    homeScreen = new MenuScreen();
                }
                playScreen = null;
                canvas.setListener(homeScreen);
                break;
                
            case SCENE_HELP:
                helpScreen = new HelpScreen();
                canvas.setListener(helpScreen);
                break;
                
            case SCENE_ABOUT:
                aboutScreen = new AboutScreen();
                canvas.setListener(aboutScreen);
                break;
                
            // An existing playScreen is resumed as is, and the settings screen opened from it is
            // released.
            case SCENE_PLAY:
                if (playScreen == null) {
                    playScreen = new GameScreen(saveStore);
                } else {
                    settingsScreen = null;
                }
                canvas.setListener(playScreen);
                break;
                
            case SCENE_LEVEL_EDIT:
                levelEditScreen = new LevelEditScreen(saveStore);
                canvas.setListener(levelEditScreen);
                break;
                
            case SCENE_SETTINGS:
                settingsScreen = new SettingsScreen(saveStore);
                canvas.setListener(settingsScreen);
                break;
                
            case SCENE_HIGH_SCORE:
                highScoreScreen = new HighScoreScreen(saveStore);
                canvas.setListener(highScoreScreen);
                break;

            case SCENE_EXIT:
                // Same shutdown as the confirm key in ExitScreen: detach the listener, drop the
                // canvas reference, then call notifyDestroyed. This case goes through instance
                // rather than this, so it depends on instance already being set.
                instance.canvas.setListener(null);
                instance.canvas = null;
                instance.midlet.notifyDestroyed();
                break;
        }
    }

    /**
     * 检查是否存在存档
     */
    public boolean hasRecord(String recordName) {
        // Returns true unless opening the store without creating it throws
        // RecordStoreNotFoundException; any other failure counts as the store existing. The
        // finally block closes the store, and any exception from that close, including when rs was
        // never opened, is discarded.
        boolean isSuccess = true;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordName, false);
        } catch (RecordStoreNotFoundException notFoundEx) {
            isSuccess = false;
        } catch (Exception ex) {
            // 其他异常视为存在
        } finally {
            try { rs.closeRecordStore(); } catch (Exception e) {}
        }
        return isSuccess;
    }

    /**
     * 初始化默认存档数据
     */
    public void initSaveData() {
        // The settings string is added first, ahead of the other four records, and is later read
        // back as record 1. "010" sets the difficulty digit to 1 and the grid digit to 0.
        byte[] recSound = saveStore.encodeString("010");
        saveStore.addRecord(recSound, 0, recSound.length);
        
        // 最高分: 5000...
        byte[] recHigh = saveStore.encodeString("5000;2009-07-05,4000;2009-07-05,3000;2009-07-05,2000;2009-07-05,1000;2009-07-05");
        // Five score entries separated by commas, from 5000 down to 1000, each holding a score and
        // a date split by a semicolon.
        saveStore.addRecord(recHigh, 0, recHigh.length);
        
        // 其他字段: 0
        byte[] rec0 = saveStore.encodeString("0");
        saveStore.addRecord(rec0, 0, rec0.length);
        
        byte[] rec1 = saveStore.encodeString("0");
        saveStore.addRecord(rec1, 0, rec1.length);
        
        byte[] recLevel = saveStore.encodeString("1");
        saveStore.addRecord(recLevel, 0, recLevel.length);
    }

    /**
     * 加载资源图片
     */
    public void loadImages() {
        // Slots 0 to 11 all load /selL.bin, with only slot 7 passing true, and slot 12 loads
        // /bj.bin. A single try covers every load, so a failure leaves that slot and every later
        // slot in load order null, and the exception is discarded.
        selectorImages = new Image[13];
        
        try {
            // 加载选择器资源
            selectorImages[8] = ImageLoader.loadPngStream("/selL.bin", false);
            selectorImages[9] = ImageLoader.loadPngStream("/selL.bin", false);
            selectorImages[10] = ImageLoader.loadPngStream("/selL.bin", false);
            selectorImages[11] = ImageLoader.loadPngStream("/selL.bin", false);
            selectorImages[0] = ImageLoader.loadPngStream("/selL.bin", false);
            selectorImages[1] = ImageLoader.loadPngStream("/selL.bin", false);
            selectorImages[2] = ImageLoader.loadPngStream("/selL.bin", false);
            selectorImages[3] = ImageLoader.loadPngStream("/selL.bin", false);
            selectorImages[4] = ImageLoader.loadPngStream("/selL.bin", false);
            selectorImages[5] = ImageLoader.loadPngStream("/selL.bin", false);
            selectorImages[6] = ImageLoader.loadPngStream("/selL.bin", false);
            selectorImages[7] = ImageLoader.loadPngStream("/selL.bin", true);
            selectorImages[12] = ImageLoader.loadPngStream("/bj.bin", true);
            
            // 加载DJ动画资源
            djImages = new Image[14];
            // djImages has 14 slots: 0 to 7 come from /dj.bin, with only slot 7 passing true, and
            // 8 to 13 come from /dj/dj1.png to /dj/dj6.png.
            for (int i = 0; i < 4; i++) {
                djImages[i] = ImageLoader.loadPngStream("/dj.bin", false);
            }
            for (int i = 0; i < 3; i++) {
                djImages[i + 4] = ImageLoader.loadPngStream("/dj.bin", false);
            }
            djImages[7] = ImageLoader.loadPngStream("/dj.bin", true);
            
            // 动态加载其他 DJ 帧
            for (int i = 0; i < 6; i++) {
                djImages[i + 8] = Image.createImage("/dj/dj" + (i + 1) + ".png");
            }
        } catch (Exception e) {
            // 忽略加载异常
        }
        
        // 加载游戏背景
        backgroundImage = ImageLoader.loadPngStream("/back.bin", true);
    }
    
    /**
     * Empty; the home case of switchScene calls it on every switch to the menu.
     */
    public void update() {
    }

    public void paint(Graphics g, int x, int y, int width, int height) {
    }
}
