package app.game;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.microemu.app.Headless;

import J2ME.CanvasListener;
import J2ME.MainCanvas;

/**
 * Test helper: starts J2ME.MyMIDlet in MicroEmulator's headless host as the host does, then holds
 * the canvas loop so that a test drives the current screen itself: keys as MainCanvas passes them
 * (presses as they are, releases + 1024), ticks on a test clock 10 ms apart, and paints into an
 * offscreen image.
 */
final class GameHarness {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    final GameController game;
    final MainCanvas canvas;
    final Graphics g = Image.createImage(240, 320).getGraphics();
    long clock;

    private GameHarness() throws Exception {
        game = GameController.instance;
        canvas = game.canvas;
        Thread.sleep(200);
        hold();
        clock = System.currentTimeMillis();
    }

    /** A fresh MIDlet with a fresh in-memory record store; the previous one's canvas loop is ended. */
    static GameHarness start() throws Exception {
        if (GameController.instance != null && GameController.instance.canvas != null) {
            GameController.instance.canvas.setListener(null);
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "J2ME.MyMIDlet"});
        return new GameHarness();
    }

    /** Started, past the sound prompt (answered yes) and the title, at the main menu. */
    static GameHarness atMenu() throws Exception {
        return atMenu(true);
    }

    static GameHarness atMenu(boolean sound) throws Exception {
        GameHarness h = start();
        h.game.switchScene(GameController.SCENE_SOUND);
        h.press(sound ? LEFT_SOFT : RIGHT_SOFT);
        h.until(() -> h.screen() instanceof GameOverScreen && ((GameOverScreen) h.screen()).fadeProgress >= 50, 60);
        h.press('5');
        Assert.assertTrue(h.screen() instanceof MenuScreen);
        return h;
    }

    /** Switches to a scene as the program does, and gives its screen. */
    @SuppressWarnings("unchecked")
    <T extends CanvasListener> T open(int scene) {
        game.switchScene(scene);
        return (T) screen();
    }

    /** Right soft, which these screens take as going back to the main menu. */
    void back() {
        press(RIGHT_SOFT);
        Assert.assertTrue(screen() instanceof MenuScreen);
    }

    /** In play on level 1 with its tutorial done. */
    GameScreen playing() {
        GameScreen s = toPlay();
        s.tutorialStep = 16;
        frames(5);
        return s;
    }

    void write(int record, String text) {
        byte[] bytes = text.getBytes();
        game.saveStore.writeRecord(record, bytes, 0, bytes.length);
    }

    String read(int record) {
        return new String(game.saveStore.readRecord(record)).trim();
    }

    /** Stops the canvas loop's own ticking: the loop idles while paused. */
    void hold() throws Exception {
        set(canvas, "paused", true);
        Thread.sleep(30);
    }

    static Object get(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    CanvasListener screen() {
        try {
            return (CanvasListener) get(canvas, "listener");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void press(int key) {
        screen().handleKey(key);
    }

    void release(int key) {
        screen().handleKey(key + 1024);
    }

    /** Press, one frame, release, then two idle frames, so the play screen takes the next press at once. */
    void tap(int key) {
        press(key);
        frame();
        release(key);
        frames(2);
    }

    void frame() {
        clock += 10;
        screen().onTick(clock);
        screen().onPaint(g);
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Runs frames until the condition holds, failing after max frames. */
    void until(BooleanSupplier condition, int max) {
        for (int i = 0; i < max && !condition.getAsBoolean(); i++) {
            frame();
        }
        Assert.assertTrue("condition not reached in " + max + " frames", condition.getAsBoolean());
    }

    /**
     * The play entry's level select, held over a second (so that the frame rate is counted), the
     * given keys, then confirm: through loading to the first tick of play.
     */
    GameScreen toPlay(int... keys) {
        game.switchScene(GameController.SCENE_PLAY);
        GameScreen s = (GameScreen) screen();
        frames(110);
        for (int key : keys) {
            press(key);
            frames(8);
        }
        press(FIRE);
        until(() -> s.getState() == GameScreen.STATE_PLAY && s.shownLevel == s.level, 200);
        return s;
    }
}
