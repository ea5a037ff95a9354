/*
 * Runs the play screen of a block puzzle as a state machine over the STATE_ constants. handleKey
 * turns key presses into immediate actions or held bits in keyFlags. onTick decodes those bits in
 * processKeys, then updateState advances the state: it spawns shapes into board on a drop timer
 * and turns the board's clear counts into score, combos and items. onPaint draws the current
 * state. Loading, the bonus countdown, the time limit, item targeting and the end-screen
 * animations advance only while painting, so tick and paint must both keep running. Built-in
 * levels come from levelConfigs; custom levels and the unlocked level are kept in SaveStorage
 * records 3, 4 and 5.
 */
package app.game;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import J2ME.CanvasListener;
import effects.Fireworks;
import util.ImageLoader;
import util.TextResource;

/**
 * All screen state lives in instance fields that both the tick path (onTick) and the paint path
 * (onPaint) read and write, and several state changes happen while painting. screenWidth and
 * screenHeight are static. The constructor sets them, and every instance shares them, as does the
 * static drawCell.
 */
public class GameScreen implements CanvasListener {
    /**
     * Built-in levels run from 1 to maxLevel. A custom level is stored as its list position plus
     * 50, and loadLevelConfig and drawLevelClear test level > 50 to tell the two kinds apart.
     */
    public int level = 1;
    public int scrollOffset = 0;
    public int maxLevel = 20;
    public String[] levelNames = { "系统关卡", "自定义关卡" };
    /**
     * State codes held in state. updateState advances them once per tick, and paintState draws
     * each one. Both switch on these same values.
     */
    public static final int STATE_LEVEL_SELECT = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_PLAY = 3;
    public static final int STATE_PAUSE = 4;
    public static final int STATE_BONUS = 5;
    public static final int STATE_GAME_OVER = 6;
    public static final int STATE_LEVEL_CLEAR = 7;
    public static final int STATE_ITEM = 8;
    public static final int STATE_WIN = 9;
    private int state = STATE_LEVEL_SELECT;
    Font font;
    int fontHeight;
    private Random random;
    public int boardWidth;
    public int boardHeight;
    public int boardX;
    public int boardY;
    public int titleX;
    public int titleY;
    public int titleWidth;
    public int titleHeight;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    /**
     * Makes updateBoard spawn on its next call whatever the drop timer says. updateState sets it
     * at each level start, and updateBoard clears it after every call.
     */
    public boolean needUpdate = true;
    public boolean wasPaused = false;
    static int screenWidth;
    static int screenHeight;
    int lastKey = -1;
    int lastKeyCode = -1;
    /**
     * Set at the end of onTick, after processKeys and updateState have run, so those two see the
     * time passed to the previous tick.
     */
    public long now;
    public long lastSecondTick = 0L;
    /**
     * Clock for drops, combos and the drop gauge. It is now minus pausedTotal, and updateState
     * advances it only in STATE_PLAY.
     */
    public long playTime;
    public long lastDropTime;
    /**
     * Milliseconds between spawns. updateDropInterval recomputes it from the speed setting.
     */
    public long dropInterval = 3000L;
    /**
     * Key repeat timing used by processKeys. A press acts at once, again after firstRepeatDelay
     * ms, then every repeatInterval ms while held.
     */
    public int repeatInterval = 50;
    public int firstRepeatDelay = 1000;
    /**
     * Milliseconds without a new combo gain after which updatePlay closes the combo. It is also
     * handed to board.startTimers.
     */
    public int comboWindow = 2000;
    /**
     * Delay after a combo closes before updateState may end the level, applied through
     * bonusEndTime.
     */
    public int bonusDelay = 1000;
    public long lastUpdateTime;
    public int comboIdleTime;
    public long keyRepeatStart;
    public long keyRepeatDelay;
    public long bonusEndTime;
    public long pauseStart;
    public long pausedTotal;
    public int frameCount;
    public int fpsValue;
    /**
     * The grid is columnCount by rowCount cells. layoutBoard sets cellSize again. blockRowCount
     * and blockKinds size blockImages (7 * 8 = 56 entries), and blockRowCount also gives
     * blastImages its 7 rows.
     */
    public int blockKinds = 8;
    public int colorCount = 3;
    public int blockRowCount = 7;
    public int cellSize = 27;
    public int rowCount = 9;
    public int columnCount = 6;
    public int nextPieceKind;
    public int pieceKindCount = 3;
    public int shownLevel;
    public int lastPreviewPiece = -1;
    /**
     * Group id counter. Every addShape takes pieceCount++, so the newest shape has id pieceCount -
     * 1.
     */
    public int pieceCount;
    public int comboCount;
    public int lastCombo;
    Fireworks fireworks;
    SaveStorage storage;
    Image[] gameImages;
    int scrollStep;
    int targetArea;
    boolean transitionRunning;
    /**
     * Target rectangle in screen pixels for item use. drawTransition sizes and moves it, and
     * drawBackdrop draws inside it.
     */
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;
    /**
     * Pending target key from handleKey. drawTransition sets it to -1 once a move or a confirm has
     * been handled.
     */
    int transitionType;
    boolean transitionActive;
    /**
     * Pixels moved in the current target step. The step ends when this reaches cellSize.
     */
    int transitionTimer;
    int bonusAnimIndex;
    int flashArea;
    int flashAreaX;
    int flashAreaY;
    boolean bonusVisible;
    int idleTicks;
    public boolean hasBonusBlocks = true;
    boolean spawnedBonus;
    int bonusPeriod;
    /**
     * Rows are levels, and row 0 is a scratch row for custom levels. The columns are colour count,
     * target in score units (shown times 30), extra-block interval, start rows, bonus period in
     * seconds and time limit in seconds. A 0 turns that feature off. Row 1 needs 50 units, shown
     * as 1500.
     */
    int[][] levelConfigs = {
        {0, 0, 0, 0, 0, 0},
        {3, 50, 0, 0, 0, 0},
        {4, 100, 0, 1, 35, 0},
        {5, 150, 8, 1, 30, 0},
        {5, 200, 0, 2, 0, 0},
        {5, 250, 7, 2, 25, 0},
        {5, 300, 0, 2, 25, 0},
        {6, 350, 6, 3, 20, 0},
        {5, 350, 6, 2, 0, 100},
        {6, 350, 6, 3, 20, 90},
        {5, 350, 6, 3, 20, 80},
        {6, 350, 5, 4, 20, 0},
        {4, 350, 5, 3, 0, 100},
        {6, 350, 4, 2, 20, 0},
        {6, 350, 4, 3, 20, 80},
        {5, 350, 3, 2, 20, 0},
        {6, 350, 3, 3, 0, 80},
        {5, 350, 2, 3, 20, 0},
        {6, 350, 2, 1, 20, 80},
        {5, 350, 1, 2, 20, 0},
        {6, 350, 1, 3, 20, 80}
    };
    /**
     * drawStats counts remainingSeconds down from timeLimit. Both are 0 on untimed levels.
     */
    int remainingSeconds;
    int timeLimit;
    boolean popupMenuActive;
    int fadeFrames = 0;
    public ClothSimulation board;
    public ImageGridLoader gridRenderer;
    public int loadingPercent;
    boolean levelClearPending;
    /**
     * onTick counts elapsedSeconds. maxCombo is the largest single clear count this level, and the
     * clear panel shows it.
     */
    int elapsedSeconds;
    int maxCombo;
    Image[] endImages;
    /**
     * fillRows and fillTimer drive the game-over row fill. winY and winStep hold the image
     * position that drawLevelClear, drawWin and drawGameOver each animate.
     */
    int fillRows;
    int fillTimer;
    int winY;
    int winStep;
    /**
     * Per-frame y positions for the win and game-over images. They rise to 140, then make a
     * shrinking bounce (120, 140, 130, ...) that settles at 140.
     */
    int[] winSteps = {2, 4, 6, 10, 15, 20, 25, 33, 40, 50, 60, 72, 85, 98, 110, 125, 140, 120, 140, 130, 140, 135, 140, 138, 140};
    public int[] comboScores;
    public int[] comboAges;
    public int[] comboSizes;
    public int[] bonusCounts;
    public int particleCount = 100;
    public int particleSize = 10;
    public long particleSeed;
    int[] pulseSteps = {0, 1, 2, 3, 2, 1, 0};
    int pulseLength = pulseSteps.length;
    int pulseIndex = 0;
    /**
     * 26 animation frames: image columns 0 to 4, each held for five or six frames. drawBlasts and
     * drawBonusFlash both step through it.
     */
    int[] blastPattern = {0,0,0,0,0,0,1,1,1,1,1,2,2,2,2,2,3,3,3,3,3,4,4,4,4,4};
    int blastFrame;
    int patternLength = blastPattern.length;
    int blastCount = 0;
    int[] blastX;
    int[] blastY;
    int[] blastKind;
    Image[][] blastImages;
    int gaugeFill = 0;
    int gaugePrev = 0;
    int gaugeOffset = 0;
    int gaugeDrawX = 0;
    int gaugeDrawY = 0;
    /**
     * Animation state for drawProgressBar. flashState 0 shows the full bar, 1 shrinks flashX by 10
     * per paint, and 2 grows it back.
     */
    int flashX = -1;
    byte flashState = 0;
    boolean flashing = false;
    public int scorePopup;
    /**
     * Scores are kept in units, and the screens show them times 30. remainingScore is the running
     * total, levelTargetScore is the total needed to clear this level, and levelTarget is this
     * level's own share. Both targets stay -1 until the first loadLevelConfig.
     */
    public int remainingScore = 0;
    public int levelScore = 0;
    public int levelTargetScore = -1;
    public int levelTarget = -1;
    public String scoreText;
    boolean hasExtraBlocks;
    int extraBlockInterval;
    boolean hasStartRows;
    int startRows;
    /**
     * onScoreGain fills comboProgress toward progressMax, and drawComboGauge turns a full gauge
     * into an item popup. comboMultiplier stays between 1 and 3.
     */
    int progressMax = 50;
    int comboProgress;
    int progressTick;
    int comboMultiplier = 1;
    int comboHoldTicks;
    /**
     * One of each of the four items at the start. drawItemBar raises a count to at most 9 and
     * lowers it no further than 0.
     */
    int[] itemCounts = {1, 1, 1, 1};
    Image coinImage;
    Image bgImage;
    Image barImage;
    /**
     * Colours of the next piece. There are four entries even for three-cell shapes, rolled
     * together with nextPieceKind.
     */
    int[] nextPieceCells;
    /**
     * blockImages is handed to the board and to the grid renderer. cellImages are the 10 px
     * preview cells.
     */
    Image[] blockImages;
    Image[] cellImages;
    public boolean redrawAll = true;
    /**
     * 256 colours at 3 bytes each, filled by initBoard.
     */
    byte[] palette;
    /**
     * The last progress value drawLoading drew the bar for. -1 makes the next call draw it.
     */
    int loadingProgress = -1;
    Image[] loadingImages;
    int loadingFrame;
    /**
     * Held-key bits set by handleKey: 2 up, 4 left, 0x20 right, 0x40 down, 0x100 confirm and
     * 0x4000 right soft. A release clears the direction and confirm bits, and consumeKeyFlags
     * clears 0x2000 and 0x4000 each tick.
     */
    int keyFlags;
    /**
     * keyPressedNow is true on ticks where key repeat allows an action. processKeys decodes moveX,
     * moveY and the held values from keyFlags on every tick.
     */
    public boolean keyPressedNow;
    public int moveX;
    public int moveY;
    public int confirmHeld;
    public int pauseHeld;
    public int fireHeld;
    public int totalX;
    public int totalY;
    private static String fieldSeparator = "|";
    private static String pathSeparator = "~";
    Image[] popupImages;
    /**
     * Pause menu cursor, 0 to menuCount - 1, wrapped by updateState.
     */
    int menuIndex;
    int menuCount = 3;
    int popupX;
    int popupFrame;
    /**
     * Horizontal wiggle in pixels, applied to the pause menu cursor one entry per paint.
     */
    int[] popupFrames = {0, 0, 1, 1, 2, 2, 1, 1};
    Image numberImage;
    int popupOffset = 0;
    int[][] levelTable;
    /**
     * Highest built-in level that may be started. loadCustomLevels overwrites it from record 5.
     */
    int unlockedLevel = 3;
    int disabledFlash = 0;
    int selectedTab = 0;
    int selectedLevel = 1;
    /**
     * Entry counts per tab: 20 built-in levels, and the custom count read from record 3.
     */
    int[] levelCounts = {20, 0};
    /**
     * Carousel slide direction: -1 or 1 while drawLevelSelect animates a slide, 0 when idle.
     * scrollTick counts the frames of the slide.
     */
    int scrollDirection;
    int unusedInt;
    int scrollTick;
    Vector levelTextLines;
    String[] starPatterns = {"*", "* *", "* * *", "* * * *", "* * * * *"};
    int[] bonusKinds = {0,0,1,1,1,1,2,2,2,3,3,3,4,4,4,4,4,4,4,4};
    int scrollIndex;
    int visibleRows;
    int popupY = 0;
    /**
     * -1 when no popup is rising. 0 and 1 mark a multiplier change, down or up, from onScoreGain.
     * 2 to 5 mark a gain of item popupType - 2 from drawComboGauge.
     */
    int popupType = -1;
    /**
     * useItemActive marks an item change blinking in drawItemBar. useItemIndex is its slot,
     * useItemTimer counts its paints, and itemAdd says whether it adds an item or spends one.
     */
    boolean useItemActive;
    int useItemIndex = 0;
    boolean itemAdd;
    int hintIndex = 1;
    int useItemTimer;
    /**
     * 0 to 15 while the level 1 tutorial runs, and done at 16. Until then updatePlay returns at
     * once, so play logic on level 1 stands still.
     */
    int tutorialStep = 0;
    String[] tutorialTexts = {
        "下面开始导航教学，确定键/数字5键开始！", "内容为当前关卡！",
        "内容为游戏总分！", "内容为当前用时！", "圆球点亮会奖励道具！", "进度条填满即可过关！", "道具显示栏，点亮表明可用！",
        "该道具消除一行，数字1键使用！", "该道具消除一列，数字3键使用！", "该道具消除3*3区域，数字7键使用！", "该道具消除同种颜色，数字9键使用！",
        "当前过关所需分数！", "下轮出现方块样式！", "本卡所需时间：0表示无时间限制！", "出现下轮方块时间进度！", "确定键/数字5键开始挑战吧，祝您游戏快乐！"};
    /**
     * One entry per tutorial step: the pointer target x and y, and a layout mode (0, 1 or 3) that
     * drawTutorial switches on. It is indexed in step with tutorialTexts.
     */
    int[][] tutorialRects = {{12, 60, 0}, {35, 20, 0}, {120, 20, 0}, {205, 20, 0}, {196, 62, 3}, {196, 131, 3}, {190, 260, 1}, {194, 230, 1}, {194, 255, 1}, {194, 280, 1}, {194, 305, 1}, {154, 282, 1}, {97, 271, 1}, {38, 282, 1}, {12, 219, 1}, {12, 60, 0}};
    int tutorialX;
    int tutorialY;
    int tutorialWidth;
    int tutorialHeight;
    Vector tutorialLines;
    int tutorialLineCount;

    /**
     * GameController.instance must already exist, since updateDropInterval reads its speed level.
     * loadCustomLevels parses records 3 and 5 with Integer.parseInt, so non-numeric content there
     * throws NumberFormatException out of the constructor.
     */
    public GameScreen(SaveStorage storage) {
        this.storage = storage;
        this.font = GameConstants.MENU_FONT;
        this.fontHeight = this.font.getHeight();
        // The screen is fixed at 240 by 320.
        screenWidth = 240;
        screenHeight = 320;
        this.random = new Random();
        this.loadImages();
        this.updateDropInterval();
        this.loadCustomLevels();
    }

    public void updateDropInterval() {
        // Speed level 1 gives 3000 ms, and each level above adds 1000, e.g. level 3 gives 5000 ms.
        this.dropInterval = 3000 + (GameController.instance.speedLevel - 1) * 1000;
    }

    /**
     * Keys on the select screen act at once. In play and pause, keys only set keyFlags bits for
     * processKeys to decode on the next tick, except keys 1, 3, 7 and 9, which call useItem
     * directly. In item targeting, each key starts one target move unless a move is already
     * running.
     */
    public void handleKey( int key ) {
        // Codes above 100 are key releases, offset by 1024.
        if (key > 100) {
            this.handleKeyRelease(key - 1024);

            return;
        }
    
        switch(this.getState())
        {
        case STATE_LEVEL_SELECT:
            switch(key)
            {
            case GameConstants.KEY_RIGHT_SOFT: 
                GameController.instance.switchScene(GameController.SCENE_HOME);
                break;
    
            case GameConstants.KEY_FIRE: 
            case Canvas.KEY_NUM5: 
                // An empty tab ignores confirm.
                if(this.levelCounts[this.selectedTab] > 0)
                {
                    this.level = this.selectedLevel;
                    if(this.selectedTab == 1)
                    {
                        // A custom level becomes selectedLevel + 50, e.g. entry 2 becomes 52, and
                        // skips the unlock check.
                        this.level += 50;
                        this.setState(STATE_LOADING);
                    } else
                    if(this.level > this.unlockedLevel)
                    {
                        // Shows the locked notice for 60 paints, counted down by drawLevelSelect.
                        this.disabledFlash = 60;
                    } else
                    {
                        this.setState(STATE_LOADING);
                    }
                }
                break;
    
            case GameConstants.KEY_LEFT_SOFT: 
                this.deleteCustomLevel();
                break;
    
            case GameConstants.KEY_RIGHT: 
            case Canvas.KEY_NUM6: 
                // A new slide starts only while the carousel is idle. drawLevelSelect finishes it
                // and sets scrollDirection back to 0.
                if(this.scrollDirection == 0)
                {
                    this.scrollDirection = 1;
                    this.disabledFlash = 0;
                }
                break;
    
            case GameConstants.KEY_LEFT: 
            case Canvas.KEY_NUM4: 
                if(this.scrollDirection == 0)
                {
                    this.scrollDirection = -1;
                    this.disabledFlash = 0;
                }
                break;
    
            case GameConstants.KEY_DOWN: 
            case Canvas.KEY_NUM8: 
                // Stops once the last wrapped line is visible. With 10 lines and 7 visible rows,
                // scrollIndex goes no higher than 3.
                if(this.levelTextLines != null && this.scrollIndex + this.visibleRows < this.levelTextLines.size())
                {
                    this.scrollIndex++;
                    this.disabledFlash = 0;
                }
                break;
    
            case GameConstants.KEY_UP: 
            case Canvas.KEY_NUM2: 
                if(this.scrollIndex > 0)
                {
                    this.scrollIndex--;
                    this.disabledFlash = 0;
                }
                break;
    
            case Canvas.KEY_POUND: 
            case Canvas.KEY_STAR: 
                // Switches tab and drops the cached text, so drawLevelSelect rebuilds it for entry
                // 1 of the other tab.
                if(this.selectedTab == 0)
                    this.selectedTab = 1;
                else
                    this.selectedTab = 0;
                this.selectedLevel = 1;
                this.levelTextLines = null;
                this.scrollIndex = 0;
                break;
            }
            break;
    
        case STATE_PLAY: 
        case STATE_PAUSE: 
            switch(key)
            {
            case GameConstants.KEY_RIGHT_SOFT: 
                // processKeys turns this into pauseHeld. Only the play branch of updateState reads
                // pauseHeld, so in pause this key changes nothing there.
                this.keyFlags |= 0x4000;
                break;
    
            case GameConstants.KEY_FIRE: 
            case Canvas.KEY_NUM5: 
                this.keyFlags |= 0x100;
                // The tutorial advances only once drawTutorial has finished growing the box, that
                // is, once tutorialX has reached boardX + 5. Zeroing the rectangle and the lines
                // makes drawTutorial build the next step's box from scratch.
                if(this.tutorialStep < 16 && this.level == 1 && this.tutorialX <= this.boardX + 5 && this.tutorialStep < 16)
                {
                    this.tutorialX = 0;
                    this.tutorialY = 0;
                    this.tutorialWidth = 0;
                    this.tutorialHeight = 0;
                    this.tutorialStep++;
                    this.tutorialLines = null;
                }
                break;
    
            case GameConstants.KEY_UP: 
            case Canvas.KEY_NUM2: 
                this.keyFlags |= 2;
                break;
    
            case GameConstants.KEY_RIGHT: 
            case Canvas.KEY_NUM6: 
                this.keyFlags |= 0x20;
                break;
    
            case GameConstants.KEY_LEFT: 
            case Canvas.KEY_NUM4: 
                this.keyFlags |= 4;
                break;
    
            case GameConstants.KEY_DOWN: 
            case Canvas.KEY_NUM8: 
                this.keyFlags |= 0x40;
                break;
    
            // Items fire from the key press itself, not through keyFlags, so key repeat does not
            // affect them.
            case Canvas.KEY_NUM1:
                this.useItem(0);
                break;
    
            case Canvas.KEY_NUM3:
                this.useItem(1);
                break;
    
            case Canvas.KEY_NUM7:
                this.useItem(2);
                break;
    
            case Canvas.KEY_NUM9:
                this.useItem(3);
                break;
    
            default:
                break;
            }
            break;
    
        case STATE_ITEM: 
            switch(key)
            {
            case GameConstants.KEY_LEFT: 
            case Canvas.KEY_NUM4: 
                if(!this.transitionActive)
                {
                    // Codes read by drawTransition: 0 up, 1 down, 2 left, 3 right, 5 confirm. Each
                    // press moves the target by one cell over several paints.
                    this.transitionType = 2;
                    this.transitionActive = true;
                }
                break;
    
            case GameConstants.KEY_RIGHT: 
            case Canvas.KEY_NUM6: 
                if(!this.transitionActive)
                {
                    this.transitionType = 3;
                    this.transitionActive = true;
                }
                break;
    
            case GameConstants.KEY_DOWN: 
            case Canvas.KEY_NUM8: 
                if(!this.transitionActive)
                {
                    this.transitionType = 1;
                    this.transitionActive = true;
                }
                break;
    
            case GameConstants.KEY_UP: 
            case Canvas.KEY_NUM2: 
                if(!this.transitionActive)
                {
                    this.transitionType = 0;
                    this.transitionActive = true;
                }
                break;
    
            case GameConstants.KEY_FIRE: 
            case Canvas.KEY_NUM5: 
                if(!this.transitionActive)
                {
                    this.transitionType = 5;
                    this.transitionActive = true;
                }
                break;
    
            default:
                break;
            }
            break;
    
        case STATE_GAME_OVER: 
            switch(key)
            {
            case GameConstants.KEY_FIRE: 
            case Canvas.KEY_NUM5: 
                // Clears the level stats, drops gridRenderer and the end images, and rewinds the
                // end animations before going back to level select.
                this.resetLevelStats();

                this.gridRenderer = null;
                this.endImages = null;
                this.fillRows = 0;
                this.winY = 0;
                this.winStep = 0;
                this.setState(STATE_LEVEL_SELECT);
                break;
            }
            break;
    
        case STATE_LEVEL_CLEAR: 
            switch(key)
            {
            case GameConstants.KEY_FIRE: 
            case Canvas.KEY_NUM5: 
                // Starts the slide-out in drawLevelClear, which then picks the next state.
                this.levelClearPending = true;
                break;
            }
            break;
    
        case STATE_WIN: 
            switch(key)
            {
            case GameConstants.KEY_FIRE: 
            case Canvas.KEY_NUM5: 
                // Clearing endImages and winStep lets a later win or game over load its image
                // again and restart its animation.
                this.endImages = null;
                this.winStep = 0;
                GameController.instance.switchScene(GameController.SCENE_HOME);
                break;
            }
            break;
        }
    }

    /**
     * Items 0 to 3 start only while playing, with a count above 0 and no other change blinking,
     * and the count drops after drawItemBar's 80-frame blink. targetArea picks the area: 0 a
     * row, 1 a column, 2 a 3 by 3 block, 3 one cell, 4 the bottom two rows. Values of 4 and up
     * enter targeting unconditionally.
     */
    public void useItem(int index) {
        if (index < 4) {
            if (this.itemCounts[index] > 0 && !this.useItemActive && this.getState() == STATE_PLAY) {
                this.useItemActive = true;
                this.useItemIndex = index;
                this.useItemTimer = 0;
                this.itemAdd = false;
                this.transitionRunning = true;
                this.targetArea = index;
                this.setState(STATE_ITEM);
            }
        } else {
            this.setState(STATE_ITEM);
            this.transitionRunning = true;
            this.targetArea = index;
        }

        // These lines run whether or not an item started. The target area starts at the board's
        // left edge, six rows down, e.g. 27 + 6 * 27 = 189 with cellSize 27.
        this.clipX = this.boardX;
        this.clipY = this.boardY + 6 * this.cellSize;
    }

    /**
     * Draws the moving target frame inside the current clip. me.png is tiled every 16 px, then k1
     * strips run along the top and bottom and k2 strips down the sides. Each pair is shifted in
     * opposite directions by scrollStep, so the border appears to run round. The images load on
     * first use, and a failed load leaves null entries.
     */
    public void drawBackdrop(Graphics g) {
        g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);

        if (gameImages == null) {
            try {
                gameImages = new Image[3];
                gameImages[0] = Image.createImage("/me.png");
                gameImages[1] = Image.createImage("/k1.png");
                gameImages[2] = Image.createImage("/k2.png");
            } catch (IOException e) {
            }
        }

        for (int dx = 0; dx < clipWidth; dx += 16) {
            for (int dy = 0; dy < clipHeight; dy += 16)
                g.drawImage(gameImages[0], clipX + dx, clipY + dy, 20);
        }
        // Starting one cell before the clip and ending one cell past it keeps the strip covered at
        // both ends however far scrollStep shifts it.
        for (int dx = -cellSize; dx < clipWidth + cellSize; dx += cellSize) {
            g.drawImage(gameImages[1], clipX + dx - scrollStep, clipY, 20);
            g.drawImage(gameImages[1], clipX + dx + scrollStep, clipY + clipHeight - 6, 20);
        }

        for (int dy = -cellSize; dy < clipHeight + cellSize; dy += cellSize) {
            g.drawImage(gameImages[2], clipX, clipY + dy + scrollStep, 20);
            g.drawImage(gameImages[2], clipX + clipWidth - 6, clipY + dy - scrollStep, 20);
        }

        // Advances 2 px per paint and wraps after passing cellSize, so with cellSize 27 the
        // pattern repeats every 14 paints.
        scrollStep += 2;
        if (scrollStep > cellSize)
            scrollStep = 0;
    }

    /**
     * Runs on each STATE_ITEM paint while transitionRunning is set. targetArea fixes the clip
     * size. A direction type moves the clip 3 px per paint until transitionTimer reaches cellSize,
     * which is one cell in 9 paints for cellSize 27. The clip halts at the board edges while the
     * timer keeps running. Type 5 applies the area to the board and returns to play.
     */
    public void drawTransition(Graphics g) {
        if (transitionRunning) {
            // flashAreaX, flashAreaY and flashArea keep the area for drawBonusFlash. Confirming
            // does not move the clip, so on that frame they match the applied area.
            flashArea = targetArea;
            flashAreaX = clipX;
            flashAreaY = clipY;

            switch (targetArea) {
                case 0:
                    clipWidth = boardWidth;
                    clipHeight = cellSize;
                    clipX = boardX;
                    if (transitionType == 5) {
                        bonusVisible = true;
                        transitionRunning = false;
                        setState(STATE_PLAY);
                        // A confirmed row passes a rectangle raised by half a cell. The other
                        // areas pass the clip as it stands.
                        board.removeInRect(clipX, clipY - cellSize / 2, clipWidth, clipHeight, targetArea);
                        transitionActive = false;
                        transitionType = -1;
                    } else {
                        // A row moves only up or down, so left acts as up and right acts as down.
                        if (transitionType == 0 || transitionType == 2) {
                            if (transitionActive) {
                                if (transitionTimer < cellSize) {
                                    if (clipY > boardY) {
                                        clipY -= 3;
                                    }
                                    transitionTimer += 3;
                                } else {
                                    transitionTimer = 0;
                                    transitionActive = false;
                                    transitionType = -1;
                                }
                            }
                        }
                        else if (transitionType == 1 || transitionType == 3) {
                            if (transitionActive) {
                                if (transitionTimer < cellSize) {
                                    if (clipY < boardY + boardHeight - cellSize) {
                                        clipY += 3;
                                    }
                                    transitionTimer += 3;
                                } else {
                                    transitionTimer = 0;
                                    transitionActive = false;
                                    transitionType = -1;
                                }
                            }
                        }
                    }
                    break;
                case 1:
                    clipWidth = cellSize;
                    clipHeight = boardHeight;
                    clipY = boardY;
                    if (transitionType == 5) {
                        bonusVisible = true;
                        transitionRunning = false;
                        board.removeInRect(clipX, clipY, clipWidth, clipHeight, targetArea);
                        setState(STATE_PLAY);
                        transitionActive = false;
                        transitionType = -1;
                    } else {
                        // A column moves only sideways. Up and left move it left, and down and
                        // right move it right.
                        if (transitionType == 0 || transitionType == 2) {
                            if (transitionActive) {
                                if (transitionTimer < cellSize) {
                                    if (clipX > boardX) {
                                        clipX -= 3;
                                    }
                                    transitionTimer += 3;
                                } else {
                                    transitionTimer = 0;
                                    transitionActive = false;
                                    transitionType = -1;
                                }
                            }
                        }
                        else if (transitionType == 1 || transitionType == 3) {
                            if (transitionActive) {
                                if (transitionTimer < cellSize) {
                                    if (clipX < boardX + boardWidth - cellSize) {
                                        clipX += 3;
                                    }
                                    transitionTimer += 3;
                                } else {
                                    transitionTimer = 0;
                                    transitionActive = false;
                                    transitionType = -1;
                                }
                            }
                        }
                    }
                    break;
                case 2:
                    clipWidth = cellSize * 3;
                    clipHeight = cellSize * 3;
                    if (transitionType == 5) {
                        bonusVisible = true;
                        transitionRunning = false;
                        board.removeInRect(clipX, clipY, clipWidth, clipHeight, targetArea);
                        setState(STATE_PLAY);
                        transitionActive = false;
                        transitionType = -1;
                    } else {
                        // The 3 by 3 block and the single cell move on both axes, one type per
                        // direction. They stop three cells or one cell short of the far edges.
                        if (transitionType == 0) {
                            if (transitionActive) {
                                if (transitionTimer < cellSize) {
                                    if (clipY > boardY) {
                                        clipY -= 3;
                                    }
                                    transitionTimer += 3;
                                } else {
                                    transitionTimer = 0;
                                    transitionActive = false;
                                    transitionType = -1;
                                }
                            }
                        }
                        else if (transitionType == 1) {
                            if (transitionActive) {
                                if (transitionTimer < cellSize) {
                                    if (clipY < boardY + boardHeight - cellSize * 3) {
                                        clipY += 3;
                                    }
                                    transitionTimer += 3;
                                } else {
                                    transitionTimer = 0;
                                    transitionActive = false;
                                    transitionType = -1;
                                }
                            }
                        }
                        else if (transitionType == 2) {
                            if (transitionActive) {
                                if (transitionTimer < cellSize) {
                                    if (clipX > boardX) {
                                        clipX -= 3;
                                    }
                                    transitionTimer += 3;
                                } else {
                                    transitionTimer = 0;
                                    transitionActive = false;
                                    transitionType = -1;
                                }
                            }
                        }
                        else if (transitionType == 3) {
                            if (transitionActive) {
                                if (transitionTimer < cellSize) {
                                    if (clipX < boardX + boardWidth - 3 * cellSize) {
                                        clipX += 3;
                                    }
                                    transitionTimer += 3;
                                } else {
                                    transitionTimer = 0;
                                    transitionActive = false;
                                    transitionType = -1;
                                }
                            }
                        }
                    }
                    break;
                case 3:
                    clipWidth = cellSize;
                    clipHeight = cellSize;
                    // The single cell does not set bonusVisible, so no flash follows it.
                    if (transitionType == 5) {
                        transitionRunning = false;
                        board.removeInRect(clipX, clipY, clipWidth, clipHeight, targetArea);
                        setState(STATE_PLAY);
                        transitionActive = false;
                        transitionType = -1;
                    } else {
                        if (transitionType == 0) {
                            if (transitionActive) {
                                if (transitionTimer < cellSize) {
                                    if (clipY > boardY) {
                                        clipY -= 3;
                                    }
                                    transitionTimer += 3;
                                } else {
                                    transitionTimer = 0;
                                    transitionActive = false;
                                    transitionType = -1;
                                }
                            }
                        }
                        else if (transitionType == 1) {
                            if (transitionActive) {
                                if (transitionTimer < cellSize) {
                                    if (clipY < boardY + boardHeight - cellSize) {
                                        clipY += 3;
                                    }
                                    transitionTimer += 3;
                                } else {
                                    transitionTimer = 0;
                                    transitionActive = false;
                                    transitionType = -1;
                                }
                            }
                        }
                        else if (transitionType == 2) {
                            if (transitionActive) {
                                if (transitionTimer < cellSize) {
                                    if (clipX > boardX) {
                                        clipX -= 3;
                                    }
                                    transitionTimer += 3;
                                } else {
                                    transitionTimer = 0;
                                    transitionActive = false;
                                    transitionType = -1;
                                }
                            }
                        }
                        else if (transitionType == 3) {
                            if (transitionActive) {
                                if (transitionTimer < cellSize) {
                                    if (clipX < boardX + boardWidth - cellSize) {
                                        clipX += 3;
                                    }
                                    transitionTimer += 3;
                                } else {
                                    transitionTimer = 0;
                                    transitionActive = false;
                                    transitionType = -1;
                                }
                            }
                        }
                    }
                    break;
                // Area 4 never moves. On confirm it clears the bottom two rows, starting at boardY
                // + 7 * 27 for 9 rows of 27 px, and any other key is dropped at once.
                case 4:
                    if (transitionType == 5) {
                        transitionRunning = false;
                        board.removeInRect(boardX, boardY + (rowCount - 2) * cellSize, boardWidth, cellSize * 2, targetArea);
                        setState(STATE_PLAY);
                    }
                    transitionType = -1;
                    break;
                default:
                    break;
            }
            // Drawn after the area update, so each paint shows the clip where it has just moved.
            drawBackdrop(g);
        }
    }

    /**
     * Plays blastPattern once over the area saved by drawTransition, which takes 26 paints. It
     * uses blastImages row 5 and centres each frame on a cell, since anchor 3 is HCENTER |
     * VCENTER. blastImages must already be loaded; in play and pause paints, drawBoard loads it
     * earlier in the same paint.
     */
    public void drawBonusFlash(Graphics g) {
        if (bonusVisible) {
            switch (flashArea) {
                case 0:
                    for (int i = 0; i < columnCount; i++) {
                        g.drawImage(blastImages[5][blastPattern[bonusAnimIndex]], flashAreaX + cellSize / 2 + cellSize * i, flashAreaY + cellSize / 2, 3);
                    }
                    break;
                case 1:
                    for (int i = 0; i < rowCount; i++) {
                        g.drawImage(blastImages[5][blastPattern[bonusAnimIndex]], flashAreaX + cellSize / 2, flashAreaY + cellSize / 2 + cellSize * i, 3);
                    }
                    break;
                case 2:
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 3; j++) {
                            g.drawImage(blastImages[5][blastPattern[bonusAnimIndex]], flashAreaX + cellSize / 2 + cellSize * i, flashAreaY + cellSize / 2 + cellSize * j, 3);
                        }
                    }
                    break;
            }
            // After the last frame the animation rewinds and hides, ready for the next item.
            if (bonusAnimIndex < blastPattern.length - 1) {
                bonusAnimIndex++;
            } else {
                bonusAnimIndex = 0;
                bonusVisible = false;
            }
        }
    }

    /**
     * Keys are decoded and the state advanced before this.now moves, so both use the previous
     * tick's time. Every 1000 ms the frame count becomes fpsValue, except for the first window,
     * when lastSecondTick is still 0. At the same moment elapsedSeconds grows by one in play or
     * item targeting. elapsedSeconds follows wall time, not playTime.
     */
    public void onTick( long now ) {
        this.processKeys();
        this.updateState();
        this.now = now;
        if(this.now - this.lastSecondTick >= 1000L)
        {
            if(this.lastSecondTick != 0L)
                this.fpsValue = this.frameCount;
            this.frameCount = 0;
            this.lastSecondTick = this.now;
            if(this.getState() == STATE_PLAY || this.getState() == STATE_ITEM)
                this.elapsedSeconds++;
        }
        this.frameCount++;
    }

    /**
     * Spawns when needUpdate is set or when dropInterval ms of playTime have passed since the last
     * drop.
     */
    private void updateBoard() {
        if (needUpdate || playTime - dropInterval >= lastDropTime) {
            // While board.minY is at or above boardY nothing spawns and lastDropTime stays put, so
            // this branch runs on every call. 201 such calls in a row end the game, and any call
            // with room resets the count.
            if (board.minY <= boardY) {
                ++idleTicks;
                if (idleTicks > 200) {
                    idleTicks = 0;
                    setState(STATE_GAME_OVER);
                }
                return;
            }
            idleTicks = 0;
            // Drawn on every drop, but used only as the starting stripe colour.
            int color = nextRandom(colorCount);
            // The stripe fill runs only at the level's first drop, because hasStartRows is
            // cleared below. Colours cycle from a random start; with 3 colours starting at 1 they
            // run 1, 2, 0, 1 and so on.
            if (hasStartRows) {
                for (int column = 0; column < columnCount; column++) {
                    for (int row = 0; row < startRows; row++) {
                        board.addNode(column, rowCount - row - 1, color++ % colorCount, -1);
                    }
                }
            }
            // pieceCount counts spawned shapes, so an interval of 8 adds a block at column 0 or
            // 4 before every eighth piece. extraBlockInterval is nonzero whenever hasExtraBlocks is
            // set.
            if (hasExtraBlocks && pieceCount % extraBlockInterval == 0) {
                // Runs before spawnNextPiece, so the player's piece still takes the highest group
                // id.
                spawnBlock(1, nextRandom(2) * 4, 0);
            }
            spawnNextPiece();
            hasStartRows = false;
            // This also restarts the drop gauge drawn by drawTimerGauge.
            lastDropTime = playTime;
        }
        needUpdate = false;
    }

    /**
     * The previewed piece enters at column 2, row 0, with the current pieceCount as its group
     * id. updatePlay pushes group pieceCount - 1, which is this newest piece. The preview is
     * re-rolled only after the shape is added.
     */
    private void spawnNextPiece() {
        board.addShape(nextPieceKind, 2, 0, pieceCount++, nextPieceCells);
        nextPieceKind = nextRandom(pieceKindCount);
        fillRandomKinds(colorCount, nextPieceCells);
    }

    /**
     * Adds a shape of the given kind at cell x, y, with four fresh colours and its own group id.
     */
    private void spawnBlock(int kind, int x, int y) {
        int[] kinds = new int[4];
        fillRandomKinds(colorCount, kinds);
        board.addShape(kind, x, y, pieceCount++, kinds);
    }

    /**
     * Drops one shape 3, whose first cell is kind 6, each time elapsedSeconds reaches a multiple
     * of bonusPeriod, e.g. at 35, 70 and 105 for a limit of 35. This runs every tick, so
     * spawnedBonus latches for the rest of that second. bonusPeriod is nonzero whenever
     * loadLevelConfig sets hasBonusBlocks.
     */
    private void spawnBonus() {
        int column;
        if (hasBonusBlocks && elapsedSeconds > 0) {
            if (elapsedSeconds % bonusPeriod == 0 && !spawnedBonus) {
                spawnedBonus = true;
                int[] kinds = new int[4];
                column = nextRandom(2);
                fillRandomKinds(colorCount, kinds);
                kinds[0] = 6;
                // The bonus shape takes the next group id, so until the next spawn, pieceCount - 1
                // in updatePlay refers to this shape.
                board.addShape(3, column * 4, 0, pieceCount++, kinds);
            } else if (elapsedSeconds % bonusPeriod != 0) {
                spawnedBonus = false;
            }
        }
    }

    /**
     * Performs one play step, skipped during the level 1 tutorial. board.getMinY runs before
     * updateBoard, which reads board.minY. The player's moves are pushed onto the newest group,
     * the board is updated, and the gains and clears it reports feed the combo and the score.
     * comboIdleTime adds the playTime since the last step and resets on any gain. Once it passes
     * comboWindow the combo closes: a gain at 5000 ms with none after closes it at the first step
     * past 7000.
     */
    private void updatePlay() {
        if (tutorialStep < 16 && level == 1) {
            return;
        }
        this.board.getMinY();
        this.updateBoard();
        this.spawnBonus();
        this.board.setScale(fpsValue);
        this.totalX += this.moveX;
        this.totalY += this.moveY;
        this.board.pushGroup(this.pieceCount - 1, this.moveX, this.moveY);
        this.board.update();
        int comboGain = this.board.startTimers(this.playTime, this.comboWindow);
        int clearedCount = this.board.expireNodes(this.playTime);
        this.comboCount += comboGain;
        // On the very first step lastUpdateTime is 0, so the whole playTime is added. With
        // comboCount still 0, that only resets the count.
        this.comboIdleTime = (int)(this.comboIdleTime + (this.playTime - this.lastUpdateTime));
        if (comboGain != 0) {
            this.comboIdleTime = 0;
        }
        if (this.comboIdleTime > this.comboWindow) {
            // A closing combo is kept in lastCombo, and it holds off the level-clear check for
            // bonusDelay ms.
            if (this.comboCount != 0) {
                this.lastCombo = this.comboCount;
                this.bonusEndTime = this.now + this.bonusDelay;
            }
            this.comboCount = 0;
        }
        this.remainingScore += clearedCount;
        if (clearedCount != 0) {
            // The popup shows the points just scored, e.g. 4 cleared gives 120. remainingScore
            // above rises by the same count in units.
            this.scorePopup = clearedCount * 30;
            this.popupOffset = 0;
            if (this.maxCombo < clearedCount) {
                this.maxCombo = clearedCount;
            }
            this.onScoreGain(clearedCount);
        }
        this.lastUpdateTime = this.playTime;
    }

    /**
     * Adds count times the multiplier to the combo gauge, e.g. 5 at multiplier 2 adds 10.
     * comboHoldTicks counts calls since the multiplier last changed, and while a popup is rising
     * the multiplier is held. On the sixth call without a change the multiplier drops by one, but
     * not below 1. Before that, a call with a count above 3 raises it, up to 3. Each change starts
     * a popup at mid-board.
     */
    public void onScoreGain(int count) {
        this.comboProgress += count * this.comboMultiplier;
        ++this.comboHoldTicks;
        if (this.popupType > 0) {
            return;
        }
        if (this.comboHoldTicks > 5) {
            this.comboHoldTicks = 0;
            if (this.comboMultiplier > 1) {
                --this.comboMultiplier;
                this.comboHoldTicks = 0;
                this.popupY = this.boardY + this.boardHeight / 2;
                this.popupType = 0;
            }
        } else if (count > 3 && this.comboMultiplier < 3) {
            ++this.comboMultiplier;
            this.comboHoldTicks = 0;
            this.popupY = this.boardY + this.boardHeight / 2;
            this.popupType = 1;
        }
    }

    /**
     * Advances the state machine by one tick. It does nothing until initBoard has created the
     * board during loading.
     */
    private void updateState() {
        if (board == null) {
            return;
        }

        int oldState = this.getState();

        switch (this.getState()) {
            case STATE_READY:
                // READY lasts exactly one tick before play resumes.
                this.setState(STATE_PLAY);                               
                break;

            case STATE_PLAY:
                // shownLevel differs after resetLevelStats has set it to 0 or drawLevelClear has
                // moved level on. The config loads and the board resets in the same tick, and play
                // resumes through READY.
                if (shownLevel != level) {
                    loadLevelConfig();
                }

                if (shownLevel != level) {
                    this.setState(STATE_READY);
                    redrawAll = true;
                    board.clear();
                    board.getMinY();
                    redrawAll = true;
                    needUpdate = true;
                    // -1 makes drawPlayfield roll a fresh preview on its next paint.
                    nextPieceKind = -1;
                    shownLevel = level;
                    comboCount = 0;
                } else {
                    // The level clears once the running score reaches the cumulative target and no
                    // combo delay is pending. levelScore keeps the score for drawScoreText while
                    // paintState counts remainingScore back down.
                    if (levelTargetScore != -1 && remainingScore >= levelTargetScore && bonusEndTime <= now) {
                        fireworks = new Fireworks(boardX, boardY, boardWidth, boardHeight);
                        fireworks.limit = 20;
                        levelScore = remainingScore;

                        this.setState(STATE_BONUS);
                        // This break skips the pause check below for this tick.
                        break;
                    }
                    this.updatePlay();
                }

                // The pause key acts only on ticks where keyPressedNow is set. popupX starts at
                // screenWidth so that drawPopupMenu slides the menu in from the right.
                if (keyPressedNow && pauseHeld != 0) {
                    popupX = screenWidth;
                    this.setState(STATE_PAUSE);
                    // Music stops when the pause menu opens, and updateMenuSelection restarts it
                    // when the menu closes.
                    if (GameController.instance.musicEnabled) GameController.instance.music.stop(0);
                }
                break;

            case STATE_PAUSE:
                // Confirm starts the slide-out handled by updateMenuSelection. Otherwise moveY
                // steps the cursor and wraps, e.g. from 0 back to menuCount - 1 = 2.
                if (keyPressedNow) {
                    if (confirmHeld != 0) {
                        popupMenuActive = true;
                    } else {
                        menuIndex += moveY;
                        if (menuIndex < 0) {
                            menuIndex = menuCount - 1;
                        } else if (menuIndex > menuCount - 1) {
                            menuIndex = 0;
                        }
                        moveY = 0;
                    }
                }
                break;

            case STATE_BONUS:
                // Pieces keep moving and clearing in the bonus state. playTime is frozen there,
                // though, so no drop and no combo timer advances.
                updatePlay();
                fireworks.tick();
                break;
                
            case STATE_LEVEL_CLEAR:
                fireworks.tick();
                break;

            case STATE_WIN:
                fireworks.tick();
                break;
        }

        // Any state change this tick makes the next paint redraw everything.
        if (this.getState() != oldState) {
            redrawAll = true;
        }

        // wasPaused holds the previous tick's isPaused value. Every state other than play freezes
        // playTime, including item targeting and the clear countdown, so drops, the drop gauge and
        // combo timing stand still. Example: pause at now 10000 and resume at 13000, and
        // pausedTotal grows by 3000 so playTime carries on from where it stopped.
        boolean isPaused = (this.getState() != STATE_PLAY);
        if (isPaused != wasPaused) {
            if (isPaused) {
                pauseStart = now;
            } else {
                pausedTotal += now - pauseStart;
            }
        }
        if (!isPaused) {
            playTime = now - pausedTotal;
        }

        wasPaused = isPaused;
    }

    /**
     * For built-in levels, levelTargetScore is this level's target plus all earlier ones, and
     * remainingScore starts at the sum of the earlier ones. For level 2, levelTarget is 100,
     * levelTargetScore is 100 + 0 + 50 = 150 and remainingScore is 50, so the bar fills as the
     * score goes from 50 to 150. A custom level reads scratch row 0, which drawLevelSelect filled.
     * It starts at 0, with levelTarget as its whole target.
     */
    public void loadLevelConfig() {
        int savedLevel = level;
        if (level > 50) {
            level = 0;
        } else {
            // Zeroing row 0 keeps it from adding anything to the built-in sum below. Column 5 is
            // not touched.
            for (int i = 0; i < 5; i++) {
                levelConfigs[0][i] = 0;
            }
        }
        colorCount = levelConfigs[level][0];
        levelTargetScore = levelTarget = levelConfigs[level][1];
        if (savedLevel < 50) {
            for (int i = 0; i < savedLevel; i++) {
                levelTargetScore += levelConfigs[i][1];
            }
        }
        remainingScore = levelTargetScore - levelTarget;
        if (levelConfigs[level][2] == 0) {
            hasExtraBlocks = false;
        } else {
            hasExtraBlocks = true;
            extraBlockInterval = levelConfigs[level][2];
        }
        if (levelConfigs[level][3] == 0) {
            hasStartRows = false;
        } else {
            hasStartRows = true;
            startRows = levelConfigs[level][3];
        }
        if (levelConfigs[level][4] == 0) {
            hasBonusBlocks = false;
        } else {
            hasBonusBlocks = true;
            bonusPeriod = levelConfigs[level][4];
        }
        // A limit of 0 means untimed, since drawStats counts down only while remainingSeconds is
        // above 0.
        remainingSeconds = timeLimit = levelConfigs[level][5];
        // level is restored here, so a custom level keeps its value above 50.
        level = savedLevel;
    }

    /**
     * Slides the menu out 8 px per frame until popupX reaches screenWidth, then restarts the
     * music and acts on menuIndex. 0 resumes play. 1 opens SCENE_SETTINGS with fromGame set and
     * leaves the state at play for the return. 2 leaves for SCENE_HOME. Audio failures are ignored.
     */
    public void updateMenuSelection() {
        if (popupMenuActive) {
            if (popupX < screenWidth) {
                popupX += 8;
            } else {
                // Cleared first, so the slide-out stops and the menu choice runs only once.
                popupMenuActive = false;
                try {
                    if (GameController.instance.musicEnabled) {
                        GameController.instance.music.play("/music/menu.mid", 0, 1);
                    }
                } catch (Exception e) {
                }
                if (menuIndex == 0) {
                    this.setState(STATE_PLAY);
                } else if (menuIndex == 1) {
                    GameController.instance.fromGame = true;
                    GameController.instance.switchScene(GameController.SCENE_SETTINGS);
                    this.setState(STATE_PLAY);
                } else if (menuIndex == 2) {
                    GameController.instance.switchScene(GameController.SCENE_HOME);
                }
            }
        }
    }

    /**
     * While fadeFrames is above 0, each paint fills the screen black and counts down by one
     * instead of drawing the state.
     */
    public void onPaint(Graphics g) {
        if (fadeFrames != 0) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            fadeFrames--;
        } else {
            this.paintState(g);
        }
    }

    /**
     * Draws the current state. Loading, the bonus score countdown and the level-clear, game-over
     * and win animations each advance one step per paint here.
     */
    public void paintState(Graphics g) {
        switch(this.getState()) {
        case STATE_LEVEL_SELECT:
            drawLevelSelect(g);
            break;

        case STATE_LOADING:
            if (loadingPercent < 100) {
                // Loading rises by 2 per paint from 0, so it hits 20 and 60 exactly. At 20 the
                // board is created, at 60 it is laid out, and at 100, after 50 paints, loading
                // finishes. No method here resets loadingPercent, so a later load finds it at 100
                // and goes straight to configureBoard.
                drawLoading(g, loadingPercent += 2);
                if (loadingPercent == 20 && board == null) {
                    initBoard();
                }
                if (loadingPercent == 60 && gridRenderer == null) {
                    layoutBoard(screenWidth, screenHeight);
                    resetLevelStats();
                }
            } else {
                configureBoard();
                // Setting flashing lets drawStats draw from here on.
                flashing = true;
                redrawAll = true;
                loadingImages = null;
                this.setState(STATE_PLAY);
            }
            break;

        case STATE_PLAY:
        case STATE_PAUSE:
            drawPlayfield(g, redrawAll);
            drawBoardFrame(g);
            drawBoard(g, boardX, boardY, boardWidth, boardHeight, false);
            drawScoreBar(g);
            drawScorePopup(g);
            drawItemPanel(g);
            // The tutorial overlay shows on level 1 until its last step, while updatePlay holds
            // the board still.
            if (tutorialStep < 16 && level == 1) {
                drawTutorial(g);
            }
            if (this.getState() == STATE_PAUSE) {
                drawPopupMenu(g);
            }
            // Runs in play and pause paints alike. It acts only after a confirm has set
            // popupMenuActive.
            updateMenuSelection();
            drawBonusFlash(g);
            break;

        case STATE_BONUS:
            drawPlayfield(g, redrawAll);
            drawBoardFrame(g);
            drawScoreBar(g);
            // Every bonus paint reconfigures the board with 20 extra rows. drawLevelClear restores
            // rowCount before the next level.
            board.configure(columnCount, rowCount + 20, 1, cellSize, blockRowCount, blockKinds);
            // Counts the running score down by one unit per paint to the previous cumulative
            // target. On level 2 that is from, say, 160 down to 50 in 110 paints. It then starts
            // the clear panel above the screen at y -226.
            if (remainingScore > levelTargetScore - levelTarget) {
                remainingScore--;
            } else {
                winY = -226;
                this.setState(STATE_LEVEL_CLEAR);
            }
            drawItemPanel(g);
            fireworks.render(g);
            break;

        case STATE_GAME_OVER:
            drawPlayfield(g, redrawAll);
            drawBoardFrame(g);
            drawBoard(g, boardX, boardY, boardWidth, boardHeight, false);
            drawScoreBar(g);
            drawScorePopup(g);
            drawItemPanel(g);
            drawGameOver(g);
            break;

        case STATE_LEVEL_CLEAR:
            drawPlayfield(g, redrawAll);
            drawBoardFrame(g);
            drawBoard(g, boardX, boardY, boardWidth, boardHeight, false);
            drawScoreBar(g);
            drawScorePopup(g);
            drawItemPanel(g);
            drawLevelClear(g);
            fireworks.render(g);
            break;

        case STATE_ITEM:
            drawPlayfield(g, redrawAll);
            drawBoardFrame(g);
            drawItemPanel(g);
            drawScoreBar(g);
            drawTransition(g);
            break;

        case STATE_WIN:
            drawPlayfield(g, redrawAll);
            drawBoardFrame(g);
            drawBoard(g, boardX, boardY, boardWidth, boardHeight, false);
            drawScoreBar(g);
            drawScorePopup(g);
            drawItemPanel(g);
            fireworks.render(g);
            drawWin(g);
            break;
        }
        // Cleared after every paint, so a redrawAll set by updateState affects only the next
        // paint.
        redrawAll = false;
    }

    /**
     * The panel drops 10 px per paint from -226 until it rests at boardY, then shows the level's
     * target points, the elapsed seconds and the best clear. After confirm it rises back, and at
     * -226 the next state is chosen. A built-in level below maxLevel goes on to the next level. A
     * custom level goes back to level select; its value above 50 fails the first test. Level 20
     * goes to the win screen. Anchor 17 is TOP | HCENTER.
     */
    public void drawLevelClear(Graphics g) {
        if (endImages == null) {
            endImages = new Image[1];
            try {
                endImages[0] = ImageLoader.loadPngStream("/tj.bin", true);
            } catch (Exception exception) {
            }
        }
        g.drawImage(endImages[0], boardX + boardWidth / 2, winY, 17);
        if (!levelClearPending) {
            if (winY < boardY) {
                winY += 10;
                if (winY >= boardY) {
                    winY = boardY;
                }
            } else {
                // The target is shown in points, e.g. 100 units shows 3000. Each of the three
                // lines uses a different band of the number strip.
                this.drawDigits(g, "" + levelTarget * 30, -30, boardX + boardWidth / 2, winY + 108);
                this.drawDigits(g, "" + elapsedSeconds, -20, boardX + boardWidth / 2, winY + 146);
                this.drawDigits(g, "" + maxCombo, -10, boardX + boardWidth / 2, winY + 185);
            }
        } else if (winY > -226) {
            winY -= 10;
            if (winY <= -226) {
                if (level < maxLevel) {
                    // Restores the normal row count after the bonus enlarged it.
                    board.configure(columnCount, rowCount, 1, cellSize, blockRowCount, blockKinds);
                    ++level;
                    // resetLevelStats zeroes shownLevel, so the next play tick loads the new
                    // level's config.
                    resetLevelStats();                    
                    if (level > unlockedLevel) {
                        // The unlock is written to record 5 at once through saveCustomCount.
                        unlockedLevel = level;
                        saveCustomCount();
                    }
                    this.setState(STATE_PLAY);
                } else if (level > 50) {
                    this.resetLevelStats();

                    this.gridRenderer = null;
                    this.endImages = null;
                    this.fillRows = 0;
                    this.winY = 0;
                    this.winStep = 0;
                    this.setState(STATE_LEVEL_SELECT);
                } else {
                    this.setState(STATE_WIN);
                }
                levelClearPending = false;
                endImages = null;
                winY = 0;
            }
        }
    }

    /**
     * remainingScore is left alone here. loadLevelConfig recomputes it when the next play tick
     * sees shownLevel 0.
     */
    public void resetLevelStats() {
        elapsedSeconds = 0;
        maxCombo = 0;
        comboProgress = 0;
        comboMultiplier = 1;
        remainingSeconds = 0;
        shownLevel = 0;
    }

    /**
     * Each paint steps winY through winSteps and draws the image 30 px above it. Once winStep
     * reaches the last entry, 140, the image stops moving.
     */
    public void drawWin(Graphics g) {
        if (endImages == null) {
            endImages = new Image[1];
            try {
                endImages[0] = Image.createImage("/win.png");
            } catch (IOException exception) {
            }
        }
        g.drawImage(endImages[0], boardX + boardWidth / 2, winY - 30, 17);
        if (winStep < winSteps.length - 1) {
            ++winStep;
            winY = winSteps[winStep];
        }
    }

    /**
     * Fills the board from the bottom, one more row of tiles every 6 paints, so 9 rows take about
     * 54 paints. The game-over image then drops in along winSteps.
     */
    public void drawGameOver(Graphics g) {
        if (endImages == null) {
            endImages = new Image[2];
            try {
                endImages[1] = ImageLoader.loadPngStream("/over.bin", false);
                endImages[0] = ImageLoader.loadPngStream("/over.bin", true);
            } catch (Exception exception) {
            }
        }
        for (int i = 0; i < fillRows; i++) {
            for (int j = 0; j < columnCount; j++) {
                g.drawImage(endImages[1], boardX + cellSize * j, boardY + boardHeight - cellSize - cellSize * i, 20);
            }
        }
        ++fillTimer;
        if (fillTimer > 5 && fillRows < rowCount) {
            ++fillRows;
            fillTimer = 0;
        }
        if (fillRows == rowCount) {
            g.drawImage(endImages[0], boardX + boardWidth / 2, winY - 30, 17);
            if (winStep < winSteps.length - 1) {
                ++winStep;
                winY = winSteps[winStep];
            }
        }
    }

    public void drawBoardFrame( Graphics g )
    {
        // Forcing redrawAll first makes the combo gauge draw on every call.
        redrawAll = true;
    
        if(redrawAll)
            drawComboGauge(g);
    }

    private void drawBoard( Graphics g, int x, int y, int width, int height, boolean redraw ) {
        drawBlasts(g);
    }

    /**
     * Loads blastImages once as blockRowCount rows of 5 frames. It then draws one blast per paint:
     * a random entry from board.collectMarked, read as x, y and image row, is centred on its cell
     * with the current blastPattern frame. blastFrame advances on every paint, even when nothing
     * is marked. The image row in each entry must be below blockRowCount.
     */
    private void drawBlasts( Graphics g )
    {
        int[] blast;
        Vector blasts;
        if(blastImages == null)
        {
            blastImages = new Image[blockRowCount][5];
            for(int i = 0; i < blockRowCount; i++)
            {
                for(int j = 0; j < 5; j++)
                    if(i * 5 + j + 1 >= 30)
                    {
                        if(i * 5 + j + 1 == 30)
                            blastImages[i][j] = ImageLoader.loadPngStream("/boom.bin", true);
                        else
                        if(i * 5 + j + 1 == 35)
                            blastImages[i][j] = ImageLoader.loadPngStream("/boom.bin", true);
                        else
                            blastImages[i][j] = ImageLoader.loadPngStream("/boom.bin", false);
                    } else
                    {
                        blastImages[i][j] = ImageLoader.loadPngStream("/boom.bin", false);
                    }
    
            }
    
        }
        if(blastX == null)
        {
            blastX = new int[particleCount];
            blastY = new int[particleCount];
            blastKind = new int[particleCount];
        }
    
        blasts = board.collectMarked();
        blastCount = blasts.size();
        g.setClip(0, 0, screenWidth, screenHeight);
        // The loop runs once, so at most one blast shows per paint.
        for(int i = 0; i < 1; i++)
            if(blastCount != 0)
            {
                blast = (int[])blasts.elementAt(nextRandom(blastCount));
                blastX[i] = (blast[0] - cellSize) + nextRandom(cellSize * 2);
                blastY[i] = (blast[1] - cellSize) + nextRandom(cellSize * 2);
                // The blast is drawn at the cell centre, e.g. x 40 + 27 / 2 = 53.
                blastX[i] = blast[0] + cellSize / 2;
                blastY[i] = blast[1] + cellSize / 2;
                blastKind[i] = blast[2];
                g.drawImage(blastImages[blastKind[i]][blastPattern[blastFrame]], blastX[i], blastY[i], 3);
            }
    
        if(blastFrame < blastPattern.length - 1)
            blastFrame++;
        else
            blastFrame = 0;
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the board area on each paint: the cells, the drop gauge left of the board, the danger
     * bar above it, the stats and the fps.
     */
    private void drawPlayfield( Graphics g, boolean redraw ) {
        drawBoardCells(g);
        drawTimerGauge(g, 9, boardY, 3, boardHeight - 1, redraw);
        drawProgressBar(g, boardX, boardY - 3, boardWidth);
        // updateState sets -1 at each level start, and the first paint after that rolls the
        // preview kind and its colours.
        if (nextPieceKind == -1) {
            nextPieceKind = nextRandom(pieceKindCount);
            fillRandomKinds(colorCount, nextPieceCells);
        }
        drawStats(g, redraw);
        drawFps(g, boardX, boardY);
    }

    /**
     * Nodes are projected to screen first. Then the background covers the whole screen, and the
     * board is rendered clipped to its area. In game over the board is not rendered, and
     * drawGameOver covers it instead.
     */
    private void drawBoardCells( Graphics g ) {
        board.projectNodes(boardX, boardY);
        drawPanel(g, titleWidth, titleHeight);
        g.setClip(boardX, boardY, boardWidth, boardHeight);
        if (state != STATE_GAME_OVER) {
            board.render(g, blockImages, playTime, true);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Folds nextInt into the range 0 to bound - 1, e.g. -7 with bound 3 gives 7 % 3 = 1. bound
     * must be positive, since 0 throws ArithmeticException.
     */
    private int nextRandom(int bound) {
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }
        return value % bound;
    }

    // Re-rolls the third and fourth kinds to avoid too many equal neighbours.
    private void fillRandomKinds(int count, int[] kinds) {
        int first = nextRandom(count);
        int second = nextRandom(count);
        int third;
        // third is re-rolled only when the first two match, and then until it differs from them,
        // so the first three never all match. The loop ends only if count is at least 2.
        while (((third = nextRandom(count)) == second || third == first) && first == second) {
        }
        int fourth;
        // fourth is re-rolled while it would match one of the checked pairs that already match,
        // e.g. with 0, 0, 1 it cannot be 0. This loop also ends only if count is at least 2.
        while ((fourth = nextRandom(count)) == third && third == first
                || fourth == second && second == first
                || fourth == second && fourth == third) {
        }
        kinds[0] = first;
        kinds[1] = second;
        kinds[2] = third;
        kinds[3] = fourth;
    }

    /**
     * With height 242 (boardHeight - 1), 1500 of 3000 ms since the last drop gives 121 px.
     * playTime is frozen outside play, so the gauge holds still during pause.
     */
    private void drawTimerGauge(Graphics g, int x, int y, int width, int height, boolean redraw) {
        // Gauge height follows the time elapsed since the last drop.
        gaugeFill = (int) ((playTime - lastDropTime) * height / dropInterval);
        if (gaugeFill > height || gaugeFill < 0) {
            gaugeFill = 0;
        }
        // Refresh immediately when the gauge has decreased.
        if (gaugePrev > gaugeFill) {
            redraw = true;
            gaugeFill = 0;
        }

        if (redraw) {
            gaugePrev = 0;
        }
        // Only play and pause draw the bar, which is 3 px wide and rises from the bottom in green.
        if ((state == STATE_PLAY) || (state == STATE_PAUSE)) {
            gaugeDrawX = x;
            gaugeDrawY = y + height - gaugeFill;
            g.setColor(0xff00);
            g.fillRect(gaugeDrawX, gaugeDrawY, 3, gaugeFill);
        }
        gaugePrev = gaugeFill;
    }

    /**
     * Nothing shows before the first spawn. While board.minY is at or above y, which is 3 px above
     * the board, the bar is red and flashState is set to 1 on every paint. The two halves then
     * shrink toward the edges by 10 px per paint. Once the stack drops back, state 2 grows them
     * until they meet, and state 0 keeps them full. Width 162 gives flashX 160 at rest, two halves
     * of 80 px.
     */
    private void drawProgressBar(Graphics g, int x, int y, int width) {
        if (pieceCount == 0) {
            return;
        }
        if (board.minY <= y) {
            g.setColor(0xff0000);
            flashState = 1;
            if (flashX < 0) {
                flashX = 0;
            }
        } else {
            g.setColor(0x50ff50);
        }
        if (flashState == 0) {
            flashX = width - 2;
        } else {
            if (flashState == 1) {
                flashX -= 10;
                if (flashX <= 0) {
                    flashState = 2;
                    flashX = 0;
                }
            } else if (flashState == 2) {
                if (flashX < width - 2) {
                    flashX += 10;
                } else {
                    flashState = 0;
                }
            }
        }
        g.fillRect(x + 1, y + 1, flashX / 2, 2);
        g.fillRect(x + 1 + width - 2 - flashX / 2, y + 1, flashX / 2, 2);
    }

    /**
     * Draws fpsValue at the board's top-left corner; anchor 20 is TOP | LEFT.
     */
    private void drawFps(Graphics g, int x, int y) {
        String s = "" + fpsValue;
    
        drawText(g, x, y, s, 20);
    }

    private void configureBoard()
    {
        board.configure(columnCount, rowCount, 1, cellSize, blockRowCount, blockKinds);
    }

    /**
     * Draws the background first, then grid lines when gridMode is 0. The lines start one cell in
     * and stop half a cell short of the far side, so the outer edges get none: 5 vertical and 8
     * horizontal lines for 6 by 9 cells.
     */
    private void drawPanel( Graphics g, int width, int height ) {
        drawBackground(g, width, height);

        g.setColor(0x161616);

        if(GameController.instance.gridMode == 0) {
            for(int i = boardX + cellSize; i < (boardX + boardWidth) - cellSize / 2; i += cellSize)
                g.drawLine(i, boardY, i, (boardY + boardHeight) - 1);

            for(int i = boardY + cellSize; i < (boardY + boardHeight) - cellSize / 2; i += cellSize)
                g.drawLine(boardX, i, (boardX + boardWidth) - 1, i);

        }
        drawStats(g, true);
    }

    /**
     * Draws nothing until loading has set flashing. The preview goes below the board, e.g. at x
     * (16 + 162) / 2 - 8 = 81 and y 270 + (320 - 270) / 2 - 20 = 275. The time left is drawn to
     * its left and the level target to its right.
     */
    private void drawStats(Graphics g, boolean redraw) {
        if (!flashing) {
            return;
        }
        int x = (boardX + boardWidth) / 2 - 8;
        int boardBottom = boardY + boardHeight;
        int y = boardBottom + (titleY + titleHeight - boardBottom) / 2 - 20;
        drawPiecePreview(g, nextPieceKind, x, y, redraw);
        drawLevelText(g, 10, -2, redraw);
        drawScoreText(g, screenWidth / 2 - 10, -2, redraw);
        drawTimeText(g, screenWidth - 10, -2, redraw);
        drawDigits(g, "" + remainingSeconds, -20, x - 45, y + 13);
        drawDigits(g, "" + levelTarget * 30, -20, x + 65, y + 13);
        // The time limit runs down here, during painting: remainingSeconds = timeLimit -
        // elapsedSeconds, e.g. 100 - 40 = 60. It is tested only while above 0, so an untimed level
        // (0) never ends this way. Reaching 0 ends the game.
        if (remainingSeconds > 0) {
            remainingSeconds = timeLimit - elapsedSeconds;
            if (remainingSeconds <= 0) {
                this.setState(STATE_GAME_OVER);
            }
        }
    }

    /**
     * The bonus state shows the frozen levelScore while remainingScore counts down. Scores are
     * zero-padded to six digits, e.g. 50 units gives 1500, drawn as 001500.
     */
    private void drawScoreText(Graphics g, int x, int y, boolean redraw) {
        String s;
        if (state == STATE_BONUS) {
            s = "" + levelScore * 30;
        } else {
            s = "" + remainingScore * 30;
        }
        if (redraw || s != scoreText) {
            if (s.length() == 1) {
                s = "00000" + s;
            } else if (s.length() == 2) {
                s = "0000" + s;
            } else if (s.length() == 3) {
                s = "000" + s;
            } else if (s.length() == 4) {
                s = "00" + s;
            } else if (s.length() == 5) {
                s = "0" + s;
            }
            drawDigits(g, "" + s, -40, x + 10, y + 5);
        }
        scoreText = s;
    }

    /**
     * Pads elapsed seconds to three digits, e.g. 7 gives 007. From 100 up, all digits are drawn as
     * they are.
     */
    private void drawTimeText(Graphics g, int x, int y, boolean redraw) {
        if (elapsedSeconds < 10) {
            drawDigits(g, "00" + elapsedSeconds, -20, x - 30, y + 5);
        } else if (elapsedSeconds < 100) {
            drawDigits(g, "0" + elapsedSeconds, -20, x - 30, y + 5);
        } else {
            drawDigits(g, "" + elapsedSeconds, -20, x - 30, y + 5);
        }
    }

    /**
     * Levels below 10 get two digits, e.g. 05. A custom level shows its value above 50.
     */
    private void drawLevelText(Graphics g, int x, int y, boolean redraw) {
        if (redraw || level != shownLevel) {
            if (level < 10) {
                drawDigits(g, "0" + level, -10, x + 30, y + 5);
            } else {
                drawDigits(g, "" + level, -10, x + 30, y + 5);
            }
        }
    }

    public void drawText(Graphics g, int x, int y, String str, int anchor) {
        g.setColor(0xffffff);
        g.setFont(font);
        g.drawString(str, x, y, anchor);
    }

    /**
     * A new spawn changes pieceCount and forces a redraw. Cells are 10 px. Kind 0 draws three
     * cells in an L, kind 1 a column of three and kind 2 a 2 by 2 square, and the shifts centre
     * each in the same area.
     */
    private void drawPiecePreview(Graphics g, int kind, int x, int y, boolean redraw) {
        if (lastPreviewPiece != pieceCount) {
            redraw = true;
        }
        if (redraw) {
            lastPreviewPiece = pieceCount;
            int cell0 = nextPieceCells[0];
            int cell1 = nextPieceCells[1];
            int cell2 = nextPieceCells[2];
            int cell3 = nextPieceCells[3];
            x++;
            y++;
            switch (kind) {
                case 0:
                    x += 5;
                    y += 5;
                    drawCell(g, cellImages, cell0, x, y, 10, 10);
                    drawCell(g, cellImages, cell1, x, y + 10, 10, 10);
                    drawCell(g, cellImages, cell2, x + 10, y + 10, 10, 10);
                    break;
                case 1:
                    x += 10;
                    drawCell(g, cellImages, cell0, x, y, 10, 10);
                    drawCell(g, cellImages, cell1, x, y + 10, 10, 10);
                    drawCell(g, cellImages, cell2, x, y + 10 + 10, 10, 10);
                    break;
                case 2:
                    x += 5;
                    y += 5;
                    drawCell(g, cellImages, cell0, x, y, 10, 10);
                    drawCell(g, cellImages, cell1, x + 10, y, 10, 10);
                    drawCell(g, cellImages, cell2, x, y + 10, 10, 10);
                    drawCell(g, cellImages, cell3, x + 10, y + 10, 10, 10);
                    break;
            }
        }
    }

    /**
     * A negative index draws nothing. The clip is reset first, so a clip left by earlier drawing,
     * such as drawDigits' 7 by 10 cell, does not hide the cell.
     */
    private static void drawCell(Graphics g, Image[] images, int index, int x, int y, int width, int height) {
        if (index < 0) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(images[index], x, y, 20);
    }

    /**
     * Fills the rectangle black and draws one-pixel edges just outside it in four greens, leaving
     * the corners open.
     */
    private void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(0);
        g.fillRect(x, y, width, height);
        g.setColor(0x034000);
        g.drawLine(x + 1, y - 1, (x + width) - 1, y - 1);
        g.setColor(0x2f8d2a);
        g.drawLine(x + 1, y + height, (x + width) - 1, y + height);
        g.setColor(0x055c00);
        g.drawLine(x - 1, y + 1, x - 1, (y + height) - 1);
        g.setColor(0x067600);
        g.drawLine(x + width, y + 1, x + width, (y + height) - 1);
    }

    /**
     * Clears the screen to green, then draws the shared background image from the top-left corner.
     */
    private void drawBackground(Graphics g, int width, int height) {
        g.setColor(0x067600);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.drawImage(GameController.instance.backgroundImage, 0, 0, 20);
    }

    /**
     * Hiding during play pauses with popupX already at 60, so the menu appears in place instead of
     * sliding in as it does after the pause key. Music stops whatever the state.
     */
    public void onHide() {
        if (this.getState() == STATE_PLAY)
        {
            popupX = 60;
            this.setState(STATE_PAUSE);
        }
        if (GameController.instance.musicEnabled) GameController.instance.music.stop(0);
    }

    /**
     * The clip reveals the coin image upward from y 69 in proportion to comboProgress: 25 of 50
     * gives a clip from y 57, 12 px tall. Anchor 33 (BOTTOM | HCENTER) puts the image's base at
     * 69. Below a full gauge, progressTick stays 0 and the coin shows steadily. When full, the
     * coin blinks every 5 paints, and after 51 paints a random item popup (types 2 to 5) starts
     * and the gauge empties. While any popup is rising, a full gauge waits.
     */
    public void drawComboGauge(Graphics g)
    {
        g.setClip(0, 69 - comboProgress * 25 / progressMax, GameScreen.screenWidth, comboProgress * 24 / progressMax);
        if(progressTick % 10 < 5)
            g.drawImage(coinImage, 210, 69, 33);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if(popupType > 0)
            return;
        if(comboProgress >= progressMax)
        {
            progressTick++;
            if(progressTick > 50)
            {
                popupY = boardY + boardHeight / 2;
                popupType = nextRandom(4) + 2;
                progressTick = 0;
                comboProgress = 0;
            }
        }
    }

    /**
     * One try covers all three loads, so a failure leaves the rest null and prints a message.
     */
    public void loadImages()
    {
        try
        {
            numberImage = ImageLoader.loadPngStream("/num.bin", true);
            coinImage = ImageLoader.loadPngStream("/other.bin", false);
            barImage = ImageLoader.loadPngStream("/other.bin", true);
        }
        catch(Exception exception)
        {
            System.out.println("loade image err!");
        }
    }

    /**
     * Stores the code only. updateState marks redrawAll when a tick changes the state.
     */
    void setState( int state ) {
        this.state = state;
    }

    int getState() {
        return state;
    }

    /**
     * Creates the board and the preview cells and fills the palette. It then loads five cell
     * images and a sixth with the other flag; load failures are swallowed and leave null entries.
     * blockImages is allocated once and kept across loads.
     */
    private void initBoard() {
        board = new ClothSimulation();
        nextPieceCells = new int[4];
        palette = new byte[768];

        // Both ranges include entry 128. The second call overwrites it with the same colour
        // (0x00ffff), so the two gradients join without a seam.
        fillPalette(palette, 0, 128, 0x00ff00, 0x00ffff);
        fillPalette(palette, 128, 255, 0x00ffff, 0xff00ff);

        if (blockImages == null) {
            blockImages = new Image[blockRowCount * blockKinds];
        }
        cellImages = new Image[6];
        int i = 0;
        try {
            for (; i < 5; i++) {
                cellImages[i] = ImageLoader.loadPngStream("/sprite.bin", false);
            }
            cellImages[5] = ImageLoader.loadPngStream("/sprite.bin", true);
        } catch (Exception exception) {
        }
    }

    /**
     * Fills entries startIndex to endIndex inclusive, 3 bytes each, by linear interpolation with
     * integer division, so buf needs (endIndex + 1) * 3 bytes. span is at least 1, so a single
     * entry does not divide by zero. Example for 0 to 128 from 0x00ff00 to 0x00ffff: entry 64 gets
     * blue 64 * 255 / 128 = 127.
     */
    public static void fillPalette( byte[] buf, int startIndex, int endIndex, int color1, int color2 ) {
        int span;

        if (endIndex == startIndex) {
            span = 1;
        } else {
            span = endIndex - startIndex;
        }

        int red1 = color1 >> 16 & 0xFF;
        int green1 = color1 >> 8 & 0xFF;
        int blue1 = color1 >> 0 & 0xFF;
        int red2 = color2 >> 16 & 0xFF;
        int green2 = color2 >> 8 & 0xFF;
        int blue2 = color2 >> 0 & 0xFF;

        for (int i = startIndex; i <= endIndex; ++i) {
            int red = red1 + (i - startIndex) * (red2 - red1) / span;
            int green = green1 + (i - startIndex) * (green2 - green1) / span;
            int blue = blue1 + (i - startIndex) * (blue2 - blue1) / span;
            // The byte cast keeps the low 8 bits, so components above 127 are stored as negative
            // bytes.
            buf[i * 3 + 0] = (byte) red;
            buf[i * 3 + 1] = (byte) green;
            buf[i * 3 + 2] = (byte) blue;
        }

    }

    /**
     * Called with (screenWidth, screenHeight), so the title area is the whole screen and titleX
     * and titleY are 0. With cellSize 27 the board is 162 by 243 px, placed at x = (240 - 162) / 2
     * - 23 = 16 and y = 27. The panel widens to the title width only when the board is narrower
     * than 100 px.
     */
    private void layoutBoard( int width, int height ) {
        titleWidth = width;
        titleHeight = height;
        titleX = (screenWidth / 2) - (titleWidth / 2);
        titleY = (screenHeight / 2) - (titleHeight / 2);
        int size = new int[] {
            27, 20, 17, 14, 11, 8}[0];
        cellSize = size;
        boardWidth = cellSize * columnCount;
        boardHeight = cellSize * rowCount;
        boardX = ((screenWidth - boardWidth) / 2) - 23;
        boardY = 27;
        panelX = boardX;
        panelY = boardY;
        panelWidth = boardWidth;
        panelHeight = boardHeight;
        if (boardWidth < 100) {
            panelX = titleX;
            panelWidth = titleWidth;
        }
        if (gridRenderer == null) {
            gridRenderer = new ImageGridLoader();
        }
        gridRenderer.init(titleWidth, titleHeight, boardHeight, boardHeight, cellSize, blockRowCount, blockKinds, blockImages);
        gridRenderer.generateBoard();
        loadingProgress = -1;
    }

    /**
     * Draws the loading screen. The background is tiled 4 by 5, image 1 is drawn with a growing
     * row of up to 3 image-2 dots, and the bar is drawn from image 4 under a clip. The images load
     * on the first call: the first four with one flag and the fifth with the other.
     */
    private void drawLoading( Graphics g, int progress )
    {
        if(loadingImages == null)
        {
            loadingImages = new Image[5];
            for(int i = 0; i < 4; i++)
                try
                {
                    loadingImages[i] = ImageLoader.loadPngStream("/ld.bin", false);
                }
                catch(Exception exception) { }
    
            loadingImages[4] = ImageLoader.loadPngStream("/ld.bin", true);
        }
        g.setColor(253, 199, 129);
        g.fillRect(0, 0, screenWidth, screenHeight);
        for(int i = 0; i < 5; i++)
        {
            for(int j = 0; j < 4; j++)
                g.drawImage(loadingImages[0], 10 + j * 58, 13 + i * 64, 20);
    
        }
    
        g.drawImage(loadingImages[1], screenWidth / 2 - 30, 190, 20);
        for(int i = 0; i < loadingFrame; i++)
            g.drawImage(loadingImages[2], (screenWidth / 2 + 30) + i * 8, 202, 20);
    
        loadingFrame++;
        // loadingFrame cycles from 0 to 3, and that many dots are drawn.
        if(loadingFrame > 3)
            loadingFrame = 0;
        g.drawImage(loadingImages[3], 35, 216, 20);
        if(progress != loadingProgress)
        {
            int barWidth = 168;
            // Progress 50 fills 50 * 165 / 100 = 82 px, and 100 fills the full 165.
            int filled = progress * (barWidth - 3) / 100;
            if(progress == 100)
                filled = barWidth - 3;
            g.setClip(35, 216, filled, 28);
            for(int j = 0; j < 5; j++)
                g.drawImage(loadingImages[4], 37 + 32 * j, 222, 20);
    
            loadingProgress = progress;
        }
    }

    /**
     * Returns the flags as they stand, then clears 0x4000 and 0x2000. No key release clears those
     * two bits, so each acts for a single tick. The direction and confirm bits stay set until
     * handleKeyRelease clears them.
     */
    public final int consumeKeyFlags() {
        final int flags = this.keyFlags;
        this.keyFlags &= ~0x2000;
        this.keyFlags &= ~0x4000;
        return flags;
    }

    /**
     * Turns keyFlags into this tick's inputs. moveX and moveY are decoded on every tick while a
     * key is held, so play moves follow held keys tick by tick. keyPressedNow gates only the pause
     * and menu actions in updateState, with repeat timing. Holding from time 0 acts at 0, 1000,
     * 1050, 1100 and so on, and releasing every key resets the delay.
     */
    private void processKeys() {
        final int flags = this.consumeKeyFlags();
        this.keyPressedNow = false;
        if (flags != 0 || this.confirmHeld != 0 || this.pauseHeld != 0 || this.fireHeld != 0) {
            if (this.now >= this.keyRepeatStart + this.keyRepeatDelay) {
                this.keyPressedNow = true;
                this.keyRepeatStart = this.now;
                if (this.keyRepeatDelay == 0L) {
                    this.keyRepeatDelay = this.firstRepeatDelay;
                }
                else {
                    this.keyRepeatDelay = this.repeatInterval;
                }
            }
        }
        else {
            this.keyRepeatDelay = 0L;
            this.keyRepeatStart = this.now;
        }
        this.fireHeld = 0;
        this.pauseHeld = 0;
        this.confirmHeld = 0;
        this.moveY = 0;
        this.moveX = 0;
        // Bit 0x100 comes from confirm and becomes confirmHeld. Bit 0x2000 overrides it with
        // fireHeld. Bit 0x4000 from the -7 key becomes pauseHeld, which updateState uses to open
        // the pause menu.
        if ((flags & 0x100) != 0x0) {
            this.confirmHeld = 1;
        }
        if ((flags & 0x2000) != 0x0) {
            this.fireHeld = 1;
            this.confirmHeld = 0;
        }
        if ((flags & 0x4000) != 0x0) {
            this.pauseHeld = 1;
        }
        // When opposite directions are held together, the later test wins: 0x20 over 4 for
        // moveX, and 0x40 over 2 for moveY.
        if ((flags & 0x4) != 0x0) {
            this.moveX = -1;
        }
        if ((flags & 0x20) != 0x0) {
            this.moveX = 1;
        }
        if ((flags & 0x2) != 0x0) {
            this.moveY = -1;
        }
        if ((flags & 0x40) != 0x0) {
            this.moveY = 1;
        }
    }

    /**
     * Splits on every occurrence of the separator and keeps empty pieces: split("a~~b", "~") gives
     * a, an empty string and b. Text without the separator gives one element. The separator must
     * not be empty, or indexOf keeps matching at the same place.
     */
    public static Vector split(final String s, final String str) {
        final Vector vector = new Vector();
        int fromIndex = 0;
        final int length = str.length();
        int index;
        while ((index = s.indexOf(str, fromIndex)) != -1) {
            vector.addElement(s.substring(fromIndex, index));
            fromIndex = index + length;
        }
        vector.addElement(s.substring(fromIndex));
        return vector;
    }
  
    private static Vector splitRecords(String s)
    {
        return split(s, GameScreen.pathSeparator);
    }

    /**
     * Replaces every occurrence of target in text by splitting on it and joining the pieces with
     * replacement. For example, replace("~", "|", "a~b") gives a|b. The target comes first and the
     * text last.
     */
    public static String replace( String target, String replacement, String text )
    {
        Vector vector = split(text, target);
        StringBuffer stringbuffer = new StringBuffer();
        for(int i = 0; i < vector.size(); i++)
        {
            if(i > 0)
                stringbuffer.append(replacement);
            stringbuffer.append((String)vector.elementAt(i));
        }
    
        return stringbuffer.toString();
    }

    /**
     * Clears the held bit that handleKey set for the released key. Releasing any other key,
     * including -7, sets transitionType to -1 unless a target move is running.
     */
    public void handleKeyRelease( int key )
    {
        switch(key)
        {
        case GameConstants.KEY_FIRE: 
        case Canvas.KEY_NUM5:
            keyFlags &= ~0x100;
            return;

        case GameConstants.KEY_RIGHT: 
        case Canvas.KEY_NUM6:
            keyFlags &= ~0x20;
            return;

        case GameConstants.KEY_LEFT: 
        case Canvas.KEY_NUM4:
            keyFlags &= ~4;
            return;

        case GameConstants.KEY_DOWN: 
        case Canvas.KEY_NUM8:
            keyFlags &= ~0x40;
            return;

        case GameConstants.KEY_UP:
        case Canvas.KEY_NUM2:
            keyFlags &= ~2;
            return;

        default:
            if(!transitionActive)
                transitionType = -1;
            return;
        }
    }

    /**
     * Slides the menu panel in from the right by 8 px per paint until popupX is 60. It then draws
     * the cursor beside row menuIndex, 43 px per row from y 109, wiggling by popupFrames. Once
     * popupMenuActive is set the panel is still drawn, but updateMenuSelection moves it back out
     * and the cursor is hidden.
     */
    public void drawPopupMenu( Graphics g )
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        if(popupImages == null)
        {
            try
            {
                popupImages = new Image[3];
                popupImages[0] = Image.createImage("/me.png");
                popupImages[1] = ImageLoader.loadPngStream("/pop.bin", false);
                popupImages[2] = ImageLoader.loadPngStream("/pop.bin", true);
            }
            catch(IOException exception) { }
    
        }
        g.setColor(0);
        g.drawImage(popupImages[1], popupX, 80, 20);
        if(!popupMenuActive)
        {
            if(popupX > 60)
            {
                popupX -= 8;
                if(popupX < 60)
                    popupX = 60;
            } else
            {
                g.drawImage(popupImages[2], (popupX - 15) + popupFrames[popupFrame], 109 + menuIndex * 43, 20);
                if(popupFrame < popupFrames.length - 1)
                    popupFrame++;
                else
                    popupFrame = 0;
            }
        }
    }

    /**
     * The popup rises 3 px per paint from mid-screen for 3 * cellSize px, which is 27 paints with
     * cellSize 27, and then clears. Larger values draw from a higher band of the number strip, 10
     * px per step, e.g. 120 uses -30.
     */
    public void drawScorePopup(Graphics g) {
        if (scorePopup != 0) {
            if (popupOffset < 3 * cellSize) {
                popupOffset += 3;
            } else {
                scorePopup = 0;
                popupOffset = 0;
            }
            int offset;
            if (scorePopup < 40) {
                offset = 0;
            }
            else if (scorePopup < 70) {
                offset = -10;
            }
            else if (scorePopup < 100) {
                offset = -20;
            }
            else if (scorePopup < 130) {
                offset = -30;
            }
            else {
                offset = -40;
            }
            this.drawDigits(g, "" + scorePopup, offset, boardX + boardWidth / 2, screenHeight / 2 - popupOffset);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }
    
    // Clips a 7x10 cell per digit out of the number strip.
    public void drawDigits(Graphics g, String text, int offset, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            int digit = Integer.parseInt(text.substring(i, i + 1));
            // The text is centred on x by whole digits: "123" starts at x - 7. Each digit shifts
            // the strip left by digit * 7, so that digit sits in the clip. Any non-digit character
            // makes Integer.parseInt throw.
            g.setClip(x + i * 7 - text.length() / 2 * 7, y, 7, 10);
            g.drawImage(this.numberImage, x - text.length() / 2 * 7 + i * 7 - digit * 7, y + offset, 20);
        }
    }

    /**
     * Works only on the custom tab when it has entries. It writes the count minus one to record 3,
     * then rewrites record 4 without the selected entry, e.g. a~b~c with entry 2 selected becomes
     * a~c. Deleting the last entry writes 0. It then reloads the tables and goes back to entry 1.
     */
    public void deleteCustomLevel() {
        if (selectedTab != 1 || levelCounts[selectedTab] <= 0) {
            return;
        }
        // The count is parsed after trimming, so padding spaces in record 3 are allowed.
        byte[] countData = storage.readRecord(3);
        int customCount = Integer.parseInt(new String(countData, 0, countData.length).trim());

        byte[] countBytes = ("" + (customCount - 1)).getBytes();
        storage.writeRecord(3, countBytes, 0, countBytes.length);

        byte[] levelData = storage.readRecord(4);
        String[] levels = TextResource.split(new String(levelData, 0, levelData.length), "~");
        String s = "";
        String remaining;
        if (customCount == 1) {
            remaining = "0";
        } else {
            for (int i = 0; i < levels.length; i++) {
                if (i != selectedLevel - 1) {
                    s = s + levels[i] + "~";
                }
            }
            // The trailing separator is cut off before writing.
            remaining = s.substring(0, s.length() - 1);
        }

        byte[] levelBytes = remaining.getBytes();
        storage.writeRecord(4, levelBytes, 0, levelBytes.length);
        // Reloading refreshes levelCounts[1] and levelTable, so the tab shows the new count.
        loadCustomLevels();
        levelTextLines = null;
        selectedLevel = 1;
    }

    /**
     * Record 3 holds the custom count. Record 4 holds that many entries separated by "~", each
     * with six comma-separated integers that are copied into levelTable. Record 5 holds the
     * highest unlocked built-in level. Fewer entries or fields than the count requires, or
     * non-numeric text, throws.
     */
    public void loadCustomLevels() {
        byte[] countData = storage.readRecord(3);
        levelCounts[1] = Integer.parseInt(new String(countData, 0, countData.length).trim());
        if (levelCounts[1] > 0) {
            byte[] levelData = storage.readRecord(4);
            String[] stages = TextResource.split(new String(levelData, 0, levelData.length), "~");
            levelTable = new int[levelCounts[1]][6];
            for (int i = 0; i < levelCounts[1]; i++) {
                String[] params = TextResource.split(stages[i], ",");
                levelTable[i][0] = Integer.parseInt(params[0]);
                levelTable[i][1] = Integer.parseInt(params[1]);
                levelTable[i][2] = Integer.parseInt(params[2]);
                levelTable[i][3] = Integer.parseInt(params[3]);
                levelTable[i][4] = Integer.parseInt(params[4]);
                levelTable[i][5] = Integer.parseInt(params[5]);
            }
        }

        byte[] unlockedData = storage.readRecord(5);
        unlockedLevel = Integer.parseInt(new String(unlockedData, 0, unlockedData.length).trim());
    }

    /**
     * Writes unlockedLevel to record 5, where loadCustomLevels reads it back.
     */
    public void saveCustomCount() {
        byte[] count = ("" + unlockedLevel).getBytes();
        storage.writeRecord(5, count, 0, count.length);
    }

    /**
     * Draws the level chooser on each paint and drives its slide. visibleRows fits the text area:
     * (320 - 205) / 16 = 7 with a 16 px font. While scrollDirection is set, scrollTick counts up
     * on each paint. Once it reaches 6, selectedLevel moves by one and wraps, e.g. left from 1
     * goes to the last entry. The level text is wrapped once per selection and cached in
     * levelTextLines.
     */
    public void drawLevelSelect(Graphics g) {
        visibleRows = (screenHeight - 175 - 30) / this.fontHeight;
        g.setFont(font);
        g.drawImage(GameController.instance.selectorImages[12], 0, 0, 20);

        g.setColor(228, 156, 26);
        g.fillRect(13, 39, screenWidth - 26, screenHeight - 39 - 178);
        g.drawImage(GameController.instance.selectorImages[8], screenWidth / 2, 5, 17);

        if (selectedTab == 1 && levelCounts[selectedTab] > 0) {
            g.drawImage(GameController.instance.selectorImages[11], 2, screenHeight - 2, 36);
        }
        if (selectedTab == 0) {
            g.drawImage(GameController.instance.selectorImages[9], screenWidth / 2, 39, 17);
        } else {
            g.drawImage(GameController.instance.selectorImages[10], screenWidth / 2, 39, 17);
        }
        g.setColor(255, 230, 113);
        g.fillRect(13, 70, screenWidth - 26, 70);
        g.drawImage(GameController.instance.selectorImages[0], 17, 105, 3);
        g.drawImage(GameController.instance.selectorImages[1], screenWidth - 19, 105, 3);

        g.setClip(35, 80, 170, 51);
        if (scrollDirection != 0) {
            // An empty tab cancels the slide instead of animating it.
            if (levelCounts[selectedTab] <= 0) {
                scrollDirection = 0;
            } else if (scrollTick < 6) {
                scrollTick++;
            } else {
                scrollTick = 0;
                selectedLevel += scrollDirection;
                if (selectedLevel < 1) {
                    selectedLevel = levelCounts[selectedTab];
                } else if (selectedLevel > levelCounts[selectedTab]) {
                    selectedLevel = 1;
                }
                levelTextLines = null;
                scrollDirection = 0;
                scrollIndex = 0;
            }
        }
        // Five slots from x -25 to 215, clipped to 35 to 205. Each shifts by scrollTick *
        // scrollDirection * 10 px during a slide. A slot past the tab's count uses image 7, and
        // the others cycle through images 2 to 6.
        for (int i = -1; i < 4; i++) {
            if (i + 1 > levelCounts[selectedTab]) {
                g.drawImage(GameController.instance.selectorImages[7], 35 + 60 * i - scrollTick * scrollDirection * 10, 80, 20);
            } else {
                g.drawImage(GameController.instance.selectorImages[(i + selectedLevel) % 5 + 2], 35 + 60 * i - scrollTick * scrollDirection * 10, 80, 20);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);

        if (levelCounts[selectedTab] > 0) {
            if (levelTextLines == null) {
                if (selectedTab == 0) {
                    levelTextLines = TextResource.wrapText("<1>方块颜色数：" + levelConfigs[selectedLevel][0] + "~<2>过关分数：" + (levelConfigs[selectedLevel][1] * 30) + "~<3>附加的方块：" + (levelConfigs[selectedLevel][2] > 0 ? "每隔" + levelConfigs[selectedLevel][2] + "个轮回" : "关闭") + "~<4>初始关卡的行数：" + levelConfigs[selectedLevel][3] + "~<5>障碍物：" + (levelConfigs[selectedLevel][4] > 0 ? "开启" : "关闭") + "~<6>计时：" + (levelConfigs[selectedLevel][5] > 0 ? levelConfigs[selectedLevel][5] + "秒" : "关闭"), font, screenWidth - 60, "~");
                } else {
                    // Custom details come from levelTable through scratch row 0 of levelConfigs.
                    // loadLevelConfig reads that row when the level starts, so row 0 holds
                    // whichever custom entry was shown last.
                    for (int i = 0; i < 6; i++) {
                        levelConfigs[0][i] = levelTable[selectedLevel - 1][i];
                    }
                    levelTextLines = TextResource.wrapText("<1>方块颜色数：" + levelConfigs[0][0] + "~<2>过关分数：" + (levelConfigs[0][1] * 30) + "~<3>附加的方块：" + (levelConfigs[0][2] > 0 ? "每隔" + levelConfigs[0][2] + "个轮回" : "关闭") + "~<4>初始关卡的行数：" + levelConfigs[0][3] + "~<5>障碍物：" + (levelConfigs[0][4] > 0 ? "开启" : "关闭") + "~<6>计时：" + (levelConfigs[0][5] > 0 ? levelConfigs[0][5] + "秒" : "关闭"), font, screenWidth - 60, "~");
                }
            }

            g.setColor(0xffe600);
            if (selectedTab == 0) {
                // Level 1 gets a label without a number. The suffix differs when selectedLevel is
                // above unlockedLevel.
                g.drawString((selectedLevel == 1 ? "导航关卡：" : "系统关卡：" + selectedLevel) + "（" + (selectedLevel <= unlockedLevel ? "" : "未") + "开启）", screenWidth / 2, 145, 17);
            } else {
                g.drawString("自建关卡：" + selectedLevel, screenWidth / 2, 145, 17);
            }

            g.setColor(0xffffff);
            for (int i = scrollIndex; i < scrollIndex + visibleRows; i++) {
                if (i < levelTextLines.size()) {
                    g.drawString((String) levelTextLines.elementAt(i), 30, 170 + fontHeight * (i - scrollIndex), 20);
                }
            }
        } else {
            g.setColor(0xffffff);
            g.drawString("无自定义关卡！" + selectedLevel, 30, 155, 20);
        }

        // The locked notice shows while disabledFlash is above 0, one paint per count.
        if (disabledFlash > 0) {
            g.setColor(0, 37, 16);
            g.fillRect(screenWidth / 2 - 30, screenHeight / 2 - 60, 60, fontHeight + 4);
            g.setColor(35, 248, 64);
            g.drawRect(screenWidth / 2 - 30, screenHeight / 2 - 60, 60, fontHeight + 4);
            g.setColor(0xffffff);
            g.drawString("未开启", screenWidth / 2, screenHeight / 2 - 58, 17);
            disabledFlash--;
        }
    }

    /**
     * Shows this level's progress only. The clip height is (levelTarget - levelTargetScore +
     * remainingScore) * 94 / levelTarget. On level 2 at score 100 that is (100 - 150 + 100) * 94 /
     * 100 = 47 px, a clip from y 134 down to the bar's base at 181. levelTarget must be nonzero.
     */
    public void drawScoreBar(Graphics g) {
        g.setClip(0, 181 - (levelTarget - levelTargetScore + remainingScore) * 94 / levelTarget, screenWidth, (levelTarget - levelTargetScore + remainingScore) * 94 / levelTarget);
        g.drawImage(barImage, 205, 87, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public void drawItemPanel(Graphics g) {
        // The popup rises 5 px per frame from mid-board. Near the top, types 0 and 1 set hintIndex
        // to -1 or 0, and types 2 to 5 start a change adding one to item popupType - 2, which
        // drawItemBar applies. An item popup goes on rising while another change still blinks.
        if (popupType >= 0) {
            // The popup image is djImages 8 + popupType, one for each type 0 to 5, centred on the
            // board with anchor 17 (TOP | HCENTER).
            g.drawImage(GameController.instance.djImages[8 + popupType], boardX + boardWidth / 2, popupY, 17);
            popupY -= 5;
            if (popupY < boardY + 10 && (popupType < 2 || !useItemActive)) {
                if (popupType < 2) {
                    hintIndex = popupType - 1;
                } else {
                    itemAdd = true;
                    useItemActive = true;
                    useItemIndex = popupType - 2;
                    useItemTimer = 0;
                }
                popupType = -1;
            }
        }
        drawItemBar(g);
    }

    /**
     * Draws the four item slots down the right side, 23 px apart from y 230, each centred by
     * anchor 3. A slot shows image i when it is empty or blinking and image i + 4 otherwise, with
     * its count beside it. An active change shows image i + 4 for 5 paints and hides it for 5,
     * over 81 paints, before the count changes.
     */
    public void drawItemBar(Graphics g) {
        for (int i = 0; i < 4; i++) {
            if (useItemActive && useItemIndex == i || itemCounts[i] == 0) {
                g.drawImage(GameController.instance.djImages[i], screenWidth - 35, screenHeight - 90 + i * 23, 3);            
            } else {
                g.drawImage(GameController.instance.djImages[i + 4], screenWidth - 35, screenHeight - 90 + i * 23, 3);
            }
            // The counts sit at boardX + screenWidth - 40, e.g. 16 + 200 = 216.
            drawDigits(g, itemCounts[i] + "", -40, boardX + screenWidth - 35 - 5, screenHeight - 90 + i * 23 - 5);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        if (useItemActive) {
            if (useItemTimer % 10 < 5) {
                g.drawImage(GameController.instance.djImages[useItemIndex + 4], screenWidth - 35, screenHeight - 90 + useItemIndex * 23, 3);
            }
            if (useItemTimer < 80) {
                useItemTimer++;
            } else {
                useItemActive = false;
                useItemTimer = 0;
                // itemAdd picks the direction: a gain from drawItemPanel adds one, and an item use
                // spends one.
                if (itemAdd) {
                    if (itemCounts[useItemIndex] < 9) {
                        itemCounts[useItemIndex]++;
                    }
                } else if (itemCounts[useItemIndex] > 0) {
                    itemCounts[useItemIndex]--;
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Grows the hint box on each paint, then shows its text. Mode 0 opens near the top of the
     * pointed area and draws pointer lines to its top edge, except on the first and last steps.
     * Mode 1 opens mid-board, with lines to its bottom edge. Mode 3 starts at the board's right
     * edge and grows leftward, with lines to that edge. Ten lines one pixel apart form each
     * pointer. The text appears once tutorialX reaches boardX + 5, the same test handleKey uses to
     * allow the next step.
     */
    public void drawTutorial(Graphics g) {
        g.setColor(0, 37, 16);
        g.fillRect(tutorialX, tutorialY, tutorialWidth, tutorialHeight);
        g.setColor(35, 248, 64);
        g.drawRect(tutorialX, tutorialY, tutorialWidth, tutorialHeight);
        if (tutorialLines == null) {
            tutorialLines = TextResource.wrapText(tutorialTexts[tutorialStep], font, boardWidth - 10, "");
            tutorialLineCount = tutorialLines.size();
        }
        switch (tutorialRects[tutorialStep][2]) {
            case 0:
                // tutorialX 0 marks a fresh step. With boardX 16 and boardWidth 162, a mode 0 box
                // starts at x 97 and needs 16 paints, ending at x 17 and 160 px wide.
                if (tutorialX == 0) {
                    tutorialX = boardX + boardWidth / 2;
                    tutorialY = tutorialRects[tutorialStep][1] + 30;
                }
                if (tutorialStep != 15 && tutorialStep != 0) {
                    for (int i = 0; i < 10; i++) {
                        g.drawLine(tutorialRects[tutorialStep][0], tutorialRects[tutorialStep][1], tutorialX + tutorialWidth / 2 - 5 + i, tutorialY);
                    }
                }
                if (tutorialX > boardX + 5) {
                    tutorialX -= 5;
                    tutorialWidth += 10;
                    if (tutorialHeight < (fontHeight + 6) * tutorialLineCount) {
                        tutorialHeight += 5;
                    }
                }
                break;
            case 1:
                if (tutorialX == 0) {
                    tutorialX = boardX + boardWidth / 2;
                    tutorialY = boardY + boardHeight / 2;
                }
                for (int i = 0; i < 10; i++) {
                    g.drawLine(tutorialRects[tutorialStep][0], tutorialRects[tutorialStep][1], tutorialX + tutorialWidth / 2 - 5 + i, tutorialY + tutorialHeight);
                }
                if (tutorialX > boardX + 5) {
                    tutorialX -= 5;
                    tutorialWidth += 10;
                    if (tutorialHeight < (fontHeight + 6) * tutorialLineCount) {
                        tutorialHeight += 5;
                    }
                }
                break;
            case 3:
                if (tutorialX == 0) {
                    // x falls by 5 while the width grows by 5, so the right edge stays at boardX +
                    // boardWidth.
                    tutorialX = boardX + boardWidth;
                    tutorialY = boardY + boardHeight / 3;
                }
                for (int i = 0; i < 10; i++) {
                    g.drawLine(tutorialRects[tutorialStep][0], tutorialRects[tutorialStep][1], tutorialX + tutorialWidth, tutorialY + 3 + i);
                }
                if (tutorialX > boardX + 5) {
                    tutorialX -= 5;
                    tutorialWidth += 5;
                    if (tutorialHeight < (fontHeight + 6) * tutorialLineCount) {
                        tutorialHeight += 2;
                    }
                }
                break;
        }
        if (tutorialX <= boardX + 5) {
            g.setColor(0xffffff);
            for (int i = 0; i < tutorialLineCount; i++) {
                // A single line is centred. Several lines are left-aligned with 6 px of extra
                // spacing, which matches the height grown above.
                if (tutorialLineCount == 1) {
                    g.drawString((String) tutorialLines.elementAt(i), tutorialX + tutorialWidth / 2, tutorialY + 3 + fontHeight * i, 17);
                } else {
                    g.drawString((String) tutorialLines.elementAt(i), tutorialX + 3, tutorialY + 3 + (fontHeight + 6) * i, 20);
                }            
            }
        }
    }

    /**
     * Starts the menu music when shown, except when paused; in that case updateMenuSelection
     * restarts it when the menu closes. Audio errors are ignored.
     */
    public void onShow() {
        if(getState() != STATE_PAUSE)
        { 
            try
            {
                if(GameController.instance.musicEnabled)
                    GameController.instance.music.play("/music/menu.mid", 0, 1);
            }
            catch(Exception e) { }
        }
    }

}
