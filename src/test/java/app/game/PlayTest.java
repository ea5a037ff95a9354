/*
 * Each test starts a fresh MIDlet through GameHarness and reaches the play screen. It then sets
 * fields of GameScreen and its board directly and runs frames on the harness clock until a state,
 * count or score changes. place builds boards and useItem drives one item use, while rgb samples a
 * single pixel of a block image. Frame budgets given to until turn into time at 10 ms a frame, so
 * 450 frames allow 4.5 s. The last two tests open the play scene without starting play, then call
 * loadLevelConfig and, through reflection, fillRandomKinds directly.
 */
package app.game;

import static app.game.GameHarness.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Play: loading, the tutorial, drops, clears, items, level clear, pause, host pause, and their rules. */
public class PlayTest {

    /** One block of a colour at a board cell, in the given group. */
    static void place(GameScreen s, int group, int colour, int column, int row) {
        // The row handed to addShape is the board row plus two, so bottom row 8 here is row 10
        // there, as in RulesTest.block; only the first colour slot is set.
        s.board.addShape(3, column, row + 2, group, new int[] {colour, 0, 0, 0});
    }

    /**
     * Samples the pixel at (13, 13), and the mask drops alpha so results compare with plain
     * 0xRRGGBB constants.
     */
    static int rgb(Image image) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 13, 13, 1, 1);
        return pixel[0] & 0xffffff;
    }

    @Test
    public void loadingTutorialDropIntervalClearAndStackReachingTheTop() throws Exception {
        GameHarness h = GameHarness.atMenu();
        // Set before entering play, since the test expects the drop interval taken at that point
        // to be 4000 ms for this speed.
        h.game.speedLevel = 2;
        GameScreen s = h.toPlay();
        assertEquals(4000, s.dropInterval);
        // Loading coloured the block frames row by row: red, then orange.
        assertEquals(0xDA2400, rgb(s.blockImages[0]));
        // Frames 0 and 7 share the first colour and frame 8 has the second, so the row change
        // falls between 7 and 8.
        assertEquals(0xDA2400, rgb(s.blockImages[7]));
        assertEquals(0xFF9100, rgb(s.blockImages[8]));

        // Sixteen steps, 0 to 15: each waits 40 frames (400 ms) with no piece dropped and a FIRE
        // tap moves on; after the sixteenth, one more frame brings the first piece.
        for (int step = 0; step < 16; step++) {
            h.frames(40);
            assertEquals(step, s.tutorialStep);
            assertEquals("frozen during the tutorial", 0, s.pieceCount);
            h.tap(FIRE);
        }
        h.frame();
        assertEquals(1, s.pieceCount);
        long firstDrop = s.lastDropTime;
        // 450 frames give 4.5 s for a 4 s interval; the gap is checked to within 10 ms, one frame.
        h.until(() -> s.pieceCount == 2, 450);
        assertEquals(4000, s.lastDropTime - firstDrop, 10);

        s.board.clear();
        // Three touching blocks of colour 2, each in its own group; the rise of three in
        // remainingScore shows they cleared within 300 frames.
        place(s, 1000, 2, 3, 8);
        place(s, 1001, 2, 4, 8);
        place(s, 1002, 2, 5, 8);
        int score = s.remainingScore;
        h.until(() -> s.remainingScore == score + 3, 300);
        assertEquals(90, s.scorePopup);

        // Twelve blocks of two alternating colours fill column 0 to the top.
        s.board.clear();
        // Rows -3 to 8 give twelve blocks with colours 0, 1, 0, ... and groups 1997 to 2008, so no
        // three of a colour touch and nothing clears.
        for (int row = -3; row < 9; row++) {
            place(s, 2000 + row, (row + 3) % 2, 0, row);
        }
        // Up to 7 s for the stack to end the game; five frames later a tap returns to level
        // select, not the menu.
        h.until(() -> s.getState() == GameScreen.STATE_GAME_OVER, 700);
        h.frames(5);
        h.tap(FIRE);
        assertEquals(GameScreen.STATE_LEVEL_SELECT, s.getState());
    }

    @Test
    public void aTimedCustomLevelEndsWhenItsClockRunsOut() throws Exception {
        GameHarness h = GameHarness.atMenu();
        // Record 3 holds the custom level count and record 4 their fields; the test expects the
        // sixth field, 3, to become the time limit in seconds.
        h.write(3, "1");
        h.write(4, "3,100,0,0,0,3");
        // '*' switches level select to the custom tab, whose first level plays as level 51.
        GameScreen s = h.toPlay('*');
        assertEquals(51, s.level);
        assertEquals(3, s.timeLimit);
        // 400 frames are 4 s, past the 3 s limit; elapsedSeconds stays at 3 once the game is over.
        h.until(() -> s.getState() == GameScreen.STATE_GAME_OVER, 400);
        assertEquals(3, s.elapsedSeconds);
        h.frames(5);
        h.tap(FIRE);
        assertEquals(GameScreen.STATE_LEVEL_SELECT, s.getState());
    }

    /** Runs one item: its key, the moves, confirm; then checks the groups left and the count. */
    static void useItem(GameHarness h, GameScreen s, int key, int item, int[] moves) {
        // One frame, then the item key enters item mode; each move is tapped and followed by 10
        // frames, FIRE starts the use, and after 81 frames the count must be zero.
        h.frame();
        h.tap(key);
        assertEquals(GameScreen.STATE_ITEM, s.getState());
        for (int move : moves) {
            h.tap(move);
            h.frames(10);
        }
        h.tap(FIRE);
        assertEquals(GameScreen.STATE_PLAY, s.getState());
        h.frames(81);
        assertEquals(0, s.itemCounts[item]);
    }

    /**
     * One group per placed block lets a test see exactly which blocks an item took.
     */
    static int left(GameScreen s, int group) {
        return s.board.collectByGroup(group, false).size();
    }

    @Test
    public void itemsClearARowAColumnABlockAndAColour() throws Exception {
        GameHarness h = GameHarness.atMenu();
        GameScreen s = h.playing();

        // Rows 7 and 8 alternate colours across and down (row 7 starts with 1, row 8 with 0), so
        // no two touching blocks share a colour and only an item can clear them.
        s.board.clear();
        for (int column = 0; column < 6; column++) {
            place(s, 7, (column + 1) % 2, column, 7);
            place(s, 8, column % 2, column, 8);
        }
        // A key released while the target moves, the item key again and a rise of the multiplier
        // while the use blinks: the row is cleared and one item taken.
        h.frame();
        // Item key and DOWN are held together; the item key is released a frame later and DOWN ten
        // frames after that, and the confirm must still clear row 7 (group 7) and leave row 8.
        h.press('1');
        h.press(DOWN);
        h.frame();
        h.release('1');
        h.frames(10);
        h.release(DOWN);
        h.tap(FIRE);
        assertEquals(GameScreen.STATE_PLAY, s.getState());
        // A second use while the first still blinks is refused: the state stays in play.
        h.tap('1');
        assertEquals(GameScreen.STATE_PLAY, s.getState());
        s.onScoreGain(5);
        h.frames(81);
        assertEquals(0, s.itemCounts[0]);
        assertEquals(0, left(s, 7));
        assertEquals(6, left(s, 8));

        s.board.clear();
        // Columns 1, 3 and 5 with colours 1, 0 and 2; after one RIGHT the item leaves two, so it
        // took exactly one.
        for (int column = 1; column < 6; column += 2) {
            place(s, 9, column % 3, column, 8);
        }
        useItem(h, s, '3', 1, new int[] {RIGHT});
        assertEquals(2, left(s, 9));

        s.board.clear();
        // After one RIGHT this item takes the column-1 block and leaves the one in column 5.
        place(s, 10, 0, 1, 8);
        place(s, 11, 1, 5, 8);
        useItem(h, s, '7', 2, new int[] {RIGHT});
        assertEquals(0, left(s, 10));
        assertEquals(1, left(s, 11));

        s.board.clear();
        // Colour 2 sits at columns 0 and 4 of the bottom row and column 3 of row 5, none touching;
        // all three go while the colour-1 block between them stays.
        place(s, 12, 2, 0, 8);
        place(s, 13, 1, 2, 8);
        place(s, 14, 2, 4, 8);
        place(s, 15, 2, 3, 5);
        useItem(h, s, '9', 3, new int[] {DOWN, DOWN});
        assertEquals(0, left(s, 12) + left(s, 14) + left(s, 15));
        assertEquals(1, left(s, 13));

        // All four counts are now zero, so the item key no longer enters item mode.
        h.tap('1');
        assertEquals("no item left", GameScreen.STATE_PLAY, s.getState());

        // An item award reaching the top while a use blinks waits: the use is taken, then the
        // award added.
        s.itemCounts[0] = 1;
        // Count set to one by hand, the use confirmed without moving the target, then an award
        // placed at the board top.
        h.tap('1');
        h.tap(FIRE);
        s.popupType = 2;
        s.popupY = s.boardY + 12;
        h.frames(81);
        assertEquals(0, s.itemCounts[0]);
        h.frames(81);
        assertEquals(1, s.itemCounts[0]);
    }

    @Test
    public void reachingTheTargetClearsTheLevelUnlocksTheNextAndLevelTwentyWins() throws Exception {
        GameHarness h = GameHarness.atMenu();
        GameScreen s = h.playing();
        // Setting remainingScore to the target makes the next frames count as a clear.
        s.remainingScore = s.levelTargetScore;
        h.until(() -> s.getState() == GameScreen.STATE_LEVEL_CLEAR, 200);
        assertEquals("counted down to the level's start", 0, s.remainingScore);
        h.until(() -> s.winY == s.boardY, 100);
        h.tap(FIRE);
        // Confirming moves to level 2, whose target the test expects as 150.
        h.until(() -> s.shownLevel == 2 && s.getState() == GameScreen.STATE_PLAY, 100);
        assertEquals(150, s.levelTargetScore);
        // Record 5, seeded as "1" at start, now names level 2 as unlocked.
        assertEquals("2", h.read(5));

        // Jumps straight to level 20; shownLevel must follow within 10 frames before the target is
        // reached.
        s.level = 20;
        h.until(() -> s.shownLevel == 20, 10);
        s.remainingScore = s.levelTargetScore;
        h.until(() -> s.getState() == GameScreen.STATE_LEVEL_CLEAR && s.winY == s.boardY, 600);
        h.tap(FIRE);
        // Clearing level 20 leads to the win state, not a next level, and one more FIRE returns to
        // the main menu.
        h.until(() -> s.getState() == GameScreen.STATE_WIN, 100);
        h.tap(FIRE);
        assertTrue(h.screen() instanceof MenuScreen);
    }

    @Test
    public void pauseStopsPlayTimeAndResumesOpensSettingsIntoTheSameGameOrLeavesForTheMenu() throws Exception {
        GameHarness h = GameHarness.atMenu(false);
        GameScreen s = h.playing();
        // RIGHT_SOFT in play pauses; 50 frames (500 ms) pass with playTime unchanged.
        h.tap(RIGHT_SOFT);
        assertEquals(GameScreen.STATE_PAUSE, s.getState());
        long stopped = s.playTime;
        h.frames(50);
        assertEquals(stopped, s.playTime);
        h.tap(FIRE);
        h.until(() -> s.getState() == GameScreen.STATE_PLAY, 60);
        h.frames(10);
        // After resuming, ten frames are 100 ms of play; the 40 ms tolerance covers frames spent
        // returning, and the 500 paused ms must not appear.
        assertEquals(100, s.playTime - stopped, 40);

        // Pause menu, one DOWN, FIRE: settings opens with fromGame set, and RIGHT_SOFT there
        // returns to the same GameScreen in play with the flag cleared.
        h.tap(RIGHT_SOFT);
        h.tap(DOWN);
        h.tap(FIRE);
        h.until(() -> h.screen() instanceof SettingsScreen, 60);
        assertTrue(h.game.fromGame);
        h.press(RIGHT_SOFT);
        assertSame(s, h.screen());
        assertFalse(h.game.fromGame);
        assertEquals(GameScreen.STATE_PLAY, s.getState());

        // The same three keys now leave for the main menu instead of settings.
        h.tap(RIGHT_SOFT);
        h.tap(DOWN);
        h.tap(FIRE);
        h.until(() -> h.screen() instanceof MenuScreen, 60);
    }

    @Test
    public void hostPauseHoldsARunningGameAndASecondStartShowsTheCanvasAgain() throws Exception {
        GameHarness h = GameHarness.atMenu(false);
        GameScreen s = h.playing();
        // The host pausing the MIDlet must both pause the canvas loop and put a running game in
        // its pause state.
        MIDletBridge.getMIDletAccess(h.game.midlet).pauseApp();
        assertEquals(true, get(h.canvas, "paused"));
        assertEquals(GameScreen.STATE_PAUSE, s.getState());

        // startApp lets the real canvas loop run again, so the test sleeps 300 ms of wall time
        // before checking that the loop is unpaused and the same canvas and screen are shown.
        MIDletBridge.getMIDletAccess(h.game.midlet).startApp();
        Thread.sleep(300);
        assertEquals(false, get(h.canvas, "paused"));
        assertSame(h.canvas, h.game.midlet.display.getCurrent());
        assertSame(s, h.screen());
    }

    @Test
    public void keyRepeatActsAtOnceThenAfterASecondThenEveryFiftyMilliseconds() throws Exception {
        GameHarness h = GameHarness.atMenu();
        GameScreen s = h.playing();
        // Opens the pause menu and holds DOWN, recording the frame number of each change of
        // menuIndex over 130 frames.
        h.tap(RIGHT_SOFT);
        h.press(DOWN);
        List<Integer> steps = new ArrayList<>();
        int index = s.menuIndex;
        for (int frame = 1; frame <= 130; frame++) {
            h.frame();
            if (s.menuIndex != index) {
                steps.add(frame);
                index = s.menuIndex;
            }
        }
        // First step on frame 1, the second about 1 s later (frame 101 ± 1), then one every 5
        // frames, 50 ms.
        assertEquals(1, (int) steps.get(0));
        assertEquals(101, steps.get(1), 1);
        for (int i = 2; i < steps.size(); i++) {
            assertEquals(5, steps.get(i) - steps.get(i - 1));
        }
        // Release and two idle frames end the repeat; a new press moves on its first frame,
        // wrapping over three pause entries.
        h.release(DOWN);
        h.frames(2);
        index = s.menuIndex;
        h.press(DOWN);
        h.frame();
        assertEquals((index + 1) % 3, s.menuIndex);
    }

    @Test
    public void levelConfigSumsEarlierTargetsForSystemLevelsAndReadsRowZeroForCustomOnes() throws Exception {
        GameHarness h = GameHarness.atMenu();
        // Opened without playing, so loadLevelConfig runs on its own for the level set.
        GameScreen s = h.open(GameController.SCENE_PLAY);
        s.level = 3;
        s.loadLevelConfig();
        // Level 3 expects target 300, remainingScore 150, five colours, every extra flag on and no
        // time limit.
        assertEquals(300, s.levelTargetScore);
        assertEquals(150, s.remainingScore);
        assertEquals(5, s.colorCount);
        assertTrue(s.hasExtraBlocks && s.hasStartRows && s.hasBonusBlocks);
        assertEquals(0, s.timeLimit);

        // Row 0 holds a custom level: as in the editor's saved list, field 0 is the colour count,
        // field 1 the target and the last the time limit.
        s.levelConfigs[0] = new int[] {4, 60, 0, 2, 0, 45};
        // Level 51 reads row 0, keeps its number and starts remainingScore at 0.
        s.level = 51;
        s.loadLevelConfig();
        assertEquals(51, s.level);
        assertEquals(60, s.levelTargetScore);
        assertEquals(0, s.remainingScore);
        assertEquals(45, s.timeLimit);
        assertFalse(s.hasExtraBlocks || s.hasBonusBlocks);

        s.level = 2;
        s.loadLevelConfig();
        assertEquals("row 0 adds nothing to a system level", 150, s.levelTargetScore);
    }

    @Test
    public void randomKindsNeverGiveThreeOrAFourthThatTwoAlreadyShare() throws Exception {
        GameHarness h = GameHarness.atMenu();
        GameScreen s = h.open(GameController.SCENE_PLAY);
        // fillRandomKinds is private, so reflection reaches it; it fills k for the given count.
        Method fill = GameScreen.class.getDeclaredMethod("fillRandomKinds", int.class, int[].class);
        fill.setAccessible(true);
        int[] k = new int[4];
        // count takes 2, then 6, with 2000 draws each.
        for (int count = 2; count <= 6; count += 4) {
            for (int i = 0; i < 2000; i++) {
                fill.invoke(s, count, k);
                // The first three may not all match, the fourth may not match a pair already among
                // them, and every kind lies in 0 to count - 1.
                assertFalse(k[0] == k[1] && k[1] == k[2]);
                assertFalse(k[3] == k[2] && k[2] == k[0] || k[3] == k[1] && k[1] == k[0] || k[3] == k[1] && k[1] == k[2]);
                for (int kind : k) {
                    assertTrue(kind >= 0 && kind < count);
                }
            }
        }
    }
}
