/*
 * Covers the MIDlet from start to the main menu and to its end. The first start seeds five
 * records, and the logo gives way to the sound prompt. Its answer sets the music and opens the
 * title, whose key opens the menu. choose waits out the menu's animations through its fields
 * before each move. The last menu row or the exit prompt must stop the canvas loop and hand
 * control back to the launcher.
 */
package app.game;

import static app.game.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** The start, the sound prompt, the title, the main menu and the exit prompt. */
public class StartAndMenuTest {

    @Test
    public void startSeedsTheStoreShowsTheLogoThenTheSoundPromptAndTheNextStartReusesTheStore() throws Exception {
        GameHarness h = GameHarness.start();
        SaveStorage store = h.game.saveStore;
        assertEquals("CJMLFK", store.storeName);
        // Seeded in the encodeString format: record 1 "010", record 3 "0" custom levels and record
        // 5 "1".
        assertEquals(5, store.getRecordCount());
        assertEquals("010", store.decodeString(store.readRecord(1)));
        assertEquals("0", store.decodeString(store.readRecord(3)));
        assertEquals("1", store.decodeString(store.readRecord(5)));
        assertTrue(h.screen() instanceof LogoScreen);
        // The logo must give way to the sound prompt within 400 frames, 4 s.
        h.until(() -> h.screen() instanceof SoundSettingScreen, 400);

        // Record 1 is overwritten as plain bytes; a second controller on the same store must
        // neither add records nor reseed it.
        h.write(1, "210");
        GameController next = new GameController(h.game.midlet);
        next.canvas.setListener(null);
        assertEquals(5, next.saveStore.getRecordCount());
        assertEquals("210", new String(next.saveStore.readRecord(1)));
    }

    @Test
    public void soundPromptSetsTheMusicAndGoesToTheTitleWhoseKeyOpensTheMenu() throws Exception {
        GameHarness h = GameHarness.start();
        h.game.switchScene(GameController.SCENE_SOUND);
        // No: music off with no player made, and the title follows at once.
        h.press(RIGHT_SOFT);
        assertFalse(h.game.musicEnabled);
        assertNull(h.game.music);
        assertTrue(h.screen() instanceof GameOverScreen);

        h.game.switchScene(GameController.SCENE_SOUND);
        // Yes: music on with the shared MusicPlayer.
        h.press(LEFT_SOFT);
        assertTrue(h.game.musicEnabled);
        assertSame(MusicPlayer.getInstance(), h.game.music);
        GameOverScreen title = (GameOverScreen) h.screen();
        // Keys are ignored while the title fades; after 50 frames the same key opens the menu.
        h.press('5');
        assertSame("no key while fading", title, h.screen());
        h.frames(50);
        h.press('5');
        assertTrue(h.screen() instanceof MenuScreen);
    }

    /** Moves the selection to a row (row i shows item 4 - i) and confirms it. */
    static void choose(GameHarness h, int row) {
        MenuScreen menu = (MenuScreen) h.screen();
        // Waits until four entries show with no action pending, then steps toward the row, waiting
        // out each move, and after FIRE waits until the menu stops leaving.
        h.until(() -> menu.visibleCount == 4 && menu.pendingAction == -1, 400);
        while (menu.selected != row) {
            h.press(menu.selected > row ? DOWN : UP);
            h.until(() -> menu.pendingAction == -1, 400);
        }
        h.press(FIRE);
        h.until(() -> !menu.leaving, 400);
    }

    @Test
    public void menuOpensEachEntryAndItsLastEntryEndsTheMidlet() throws Exception {
        GameHarness h = GameHarness.atMenu();
        MenuScreen menu = (MenuScreen) h.screen();
        h.until(() -> menu.visibleCount == 4 && menu.pendingAction == -1, 400);
        // A first move and confirm; the screen stays the menu, since choose next reads it as
        // MenuScreen.
        h.press(DOWN);
        h.until(() -> menu.slideOffset == 0, 400);
        h.press(FIRE);
        h.until(() -> menu.pendingAction == -1, 400);
        Class<?>[] opened = {GameScreen.class, LevelEditScreen.class, SettingsScreen.class, HelpScreen.class};
        for (int i = 0; i < opened.length; i++) {
            // Rows 4 to 1 open these four screens, each left again with back.
            choose(h, 4 - i);
            assertEquals(opened[i], h.screen().getClass());
            h.back();
        }
        // Row 0 ends the MIDlet: the controller drops its canvas, the loop stops and the launcher
        // is current.
        choose(h, 0);
        assertNull(h.game.canvas);
        assertEquals(false, get(h.canvas, "running"));
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void exitPromptReturnsToTheMenuOrEndsTheMidlet() throws Exception {
        GameHarness h = GameHarness.atMenu();
        // ExitScreen is set directly: RIGHT_SOFT returns to the menu with the canvas kept, and
        // LEFT_SOFT ends the MIDlet.
        h.canvas.setListener(new ExitScreen());
        h.back();
        assertNotNull(h.game.canvas);

        h.canvas.setListener(new ExitScreen());
        h.press(LEFT_SOFT);
        assertNull(h.game.canvas);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
