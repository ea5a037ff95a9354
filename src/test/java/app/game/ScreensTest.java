/*
 * Each test starts at the main menu, opens one screen with GameHarness.open, presses keys and
 * checks the screen's fields and the record store. Records 3 and 4 hold the custom level count and
 * the levels, with '~' between levels and ',' between fields. Record 1 holds the settings digits
 * and record 5 the unlocked level. Most tests end with back, which asserts a return to the main
 * menu.
 */
package app.game;

import static app.game.GameHarness.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Level select, the level editor, settings, help, high scores and about. */
public class ScreensTest {

    @Test
    public void levelSelectBrowsesWithWrapScrollsLocksSwitchesTabsAndDeletesACustomLevel() throws Exception {
        GameHarness h = GameHarness.atMenu();
        // Two custom levels are set up front; the system tab opens on level 1.
        h.write(3, "2");
        h.write(4, "3,50,0,0,0,0~4,60,0,1,20,30");
        GameScreen s = h.open(GameController.SCENE_PLAY);
        h.frame();
        // LEFT from level 1 wraps to 20 and RIGHT wraps back; 8 frames let each move finish.
        h.press(LEFT);
        h.frames(8);
        assertEquals(20, s.selectedLevel);
        h.press(RIGHT);
        h.frames(8);
        assertEquals(1, s.selectedLevel);
        h.press(RIGHT);
        h.frames(8);
        assertEquals(2, s.selectedLevel);
        // Level 2 is locked while record 5 holds "1", so FIRE shows the notice for 60 and stays in
        // level select.
        h.press(FIRE);
        assertEquals("the locked notice", 60, s.disabledFlash);
        assertEquals(GameScreen.STATE_LEVEL_SELECT, s.getState());

        // Three lines more than fit: scrolling stops at 3 going down and at 0 going up, however
        // many presses.
        s.levelTextLines = new Vector<>();
        for (int i = 0; i < s.visibleRows + 3; i++) {
            s.levelTextLines.addElement("line " + i);
        }
        for (int i = 0; i < 5; i++) {
            h.press(DOWN);
        }
        assertEquals(3, s.scrollIndex);
        for (int i = 0; i < 5; i++) {
            h.press(UP);
        }
        assertEquals(0, s.scrollIndex);

        // '*' opens the custom tab with both levels, and row 0 of levelConfigs follows the
        // selected one.
        h.press('*');
        h.frame();
        assertEquals(1, s.selectedTab);
        assertEquals(2, s.levelCounts[1]);
        assertEquals(3, s.levelConfigs[0][0]);
        h.press(RIGHT);
        h.frames(8);
        assertEquals(4, s.levelConfigs[0][0]);
        // LEFT_SOFT deletes the selected second level: both records are rewritten to one level and
        // the selection moves to the first; a second delete empties the tab.
        h.press(LEFT_SOFT);
        assertEquals("1", h.read(3));
        assertEquals("3,50,0,0,0,0", h.read(4));
        assertEquals(1, s.levelCounts[1]);
        assertEquals(1, s.selectedLevel);
        h.press(LEFT_SOFT);
        assertEquals(0, s.levelCounts[1]);
        h.press(DOWN);
        h.frame();
        // '#' returns to the system tab.
        h.press('#');
        assertEquals(0, s.selectedTab);
        h.back();
    }

    @Test
    public void editorSavesALevelThatLevelSelectReadsAndPlays() throws Exception {
        GameHarness h = GameHarness.atMenu();
        LevelEditScreen e = h.open(GameController.SCENE_LEVEL_EDIT);
        h.frame();
        // FIRE opens the first field's choices; two DOWN moves and FIRE pick 5.
        h.press(FIRE);
        h.press(DOWN);
        h.press(DOWN);
        h.press(FIRE);
        assertEquals("5", e.values[0]);
        // A popup opened on the next field is closed by RIGHT_SOFT without leaving the editor.
        h.press(DOWN);
        h.press(FIRE);
        assertTrue(e.editing);
        h.press(RIGHT_SOFT);
        assertFalse("right soft closes the popup", e.editing);
        assertSame(e, h.screen());

        h.press(DOWN);
        h.press(DOWN);
        for (int i = 0; i < 4; i++) {
            h.press(LEFT);
        }
        assertEquals("", e.values[3]);
        // With field 3 left empty by four LEFT presses, LEFT_SOFT does not save: the editor stays
        // and record 3 keeps its seeded "0".
        h.press(LEFT_SOFT);
        assertSame("an empty field stops the save", e, h.screen());
        assertEquals("0", h.read(3));
        // Five digits typed, four kept.
        for (char digit : "90000".toCharArray()) {
            h.press(digit);
        }
        assertEquals("9000", e.values[3]);
        h.press(DOWN);
        h.press('4');
        h.press('5');
        assertEquals("45", e.values[4]);

        // '*' shows help, which blocks saving until '#' hides it; LEFT_SOFT then saves one level
        // and returns to the menu.
        h.press('*');
        assertTrue(e.showHelp);
        h.frame();
        h.press(LEFT_SOFT);
        assertSame("no save while the help shows", e, h.screen());
        h.press('#');
        h.press(LEFT_SOFT);
        assertTrue(h.screen() instanceof MenuScreen);
        assertEquals("1", h.read(3));
        assertEquals("5,300,0,2,20,45", h.read(4));

        // The saved level comes back from the custom tab with colour count 5, target 300 and 45 s,
        // with start rows and bonus blocks on.
        GameScreen s = h.toPlay('*');
        assertEquals(51, s.level);
        assertEquals(5, s.colorCount);
        assertEquals(300, s.levelTarget);
        assertEquals(45, s.timeLimit);
        assertTrue(s.hasStartRows && s.hasBonusBlocks);
    }

    @Test
    public void settingsSaveRecordOneApplyToTheControllerAndReturnToTheMenu() throws Exception {
        GameHarness h = GameHarness.atMenu();
        SettingsScreen st = h.open(GameController.SCENE_SETTINGS);
        h.frame();
        assertArrayEquals("music on lifts sound to low", new int[] {1, 1, 0}, st.selectedValues);
        // RIGHT from 1 reaches 2, and three LEFT presses stop at 0.
        h.press(RIGHT);
        assertEquals(2, st.selectedValues[0]);
        for (int i = 0; i < 3; i++) {
            h.press(LEFT);
        }
        assertEquals(0, st.selectedValues[0]);
        h.press(DOWN);
        h.press(RIGHT);
        h.press(RIGHT);
        h.press(DOWN);
        h.press(RIGHT);
        h.press(DOWN);
        h.press(RIGHT);
        assertArrayEquals(new int[] {0, 2, 1}, st.selectedValues);
        // back stores the values as digits in record 1 and applies them: 0 turns music off, the
        // second value becomes speedLevel and the third gridMode.
        h.back();
        assertEquals("021", h.read(1));
        assertFalse(h.game.musicEnabled);
        assertEquals(2, h.game.speedLevel);
        assertEquals(1, h.game.gridMode);

        // Reopening settings shows the saved values.
        assertArrayEquals(new int[] {0, 2, 1}, h.<SettingsScreen>open(GameController.SCENE_SETTINGS).selectedValues);

        // The next start, on the same store, takes difficulty and grid from record 1.
        h.game.canvas.setListener(null);
        GameController next = new GameController(h.game.midlet);
        assertEquals(2, next.speedLevel);
        assertEquals(1, next.gridMode);
        // Speed 2 from the record gives the same 4000 ms drop interval seen in PlayTest.
        assertEquals(4000, new GameScreen(next.saveStore).dropInterval);
    }

    @Test
    public void helpScrollsThreeLinesAPressWithinItsBoundsAndGoesBack() throws Exception {
        GameHarness h = GameHarness.atMenu();
        HelpScreen help = h.open(GameController.SCENE_HELP);
        // max is the last offset that still fills the page; each DOWN moves 3 and stops there.
        int max = help.itemCount - help.visibleLines;
        assertTrue(max > 0);
        for (int press = 1; press <= 4; press++) {
            h.press(DOWN);
            h.frames(6);
            assertEquals(Math.min(3 * press, max), help.scrollOffset);
        }
        // One UP from max goes back 3.
        h.press(UP);
        h.frames(6);
        assertEquals(max - 3, help.scrollOffset);
        // Painting with no icon must not throw.
        help.helpIcon = null;
        h.frame();
        h.back();
    }

    @Test
    public void highScoresShowTheFiveSeededEntriesAndGoBack() throws Exception {
        GameHarness h = GameHarness.atMenu();
        HighScoreScreen scores = h.open(GameController.SCENE_HIGH_SCORE);
        h.frame();
        for (int i = 0; i < 5; i++) {
            // The five seeded entries hold scores 5000 down to 1000, each with a date string.
            assertArrayEquals(new String[] {"" + (5 - i) * 1000, "2009-07-05"}, scores.scores[i]);
        }
        h.back();
    }

    @Test
    public void aboutScrollsWithinItsBoundsAndGoesBack() throws Exception {
        GameHarness h = GameHarness.atMenu();
        AboutScreen about = h.open(GameController.SCENE_ABOUT);
        // Pads the list to visibleLines + 5 lines, so the largest offset is 5.
        for (int i = about.itemCount; i < about.visibleLines + 5; i++) {
            about.items.addElement("line " + i);
        }
        about.itemCount = about.items.size();
        // Held DOWN scrolls a line a frame: 3 after three frames, unchanged once released,
        // stopping at 5 when held again, while UP for 10 frames returns to 0.
        h.press(DOWN);
        h.frames(3);
        assertEquals(3, about.scrollOffset);
        h.release(DOWN);
        h.frames(10);
        assertEquals(3, about.scrollOffset);
        h.press(DOWN);
        h.frames(10);
        assertEquals(5, about.scrollOffset);
        h.press(UP);
        h.frames(10);
        assertEquals(0, about.scrollOffset);
        h.back();
    }
}
