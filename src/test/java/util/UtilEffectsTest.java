/*
 * Tests four helpers inside a headless emulator host, which supplies the images and fonts they
 * need. The first test walks a size-prefixed resource both in sequence and by byte offset. It also
 * checks a failed load and a stream that hands over small chunks. The other tests cover text
 * lookup, splitting and wrapping, pixel rotation, and a cap on firework launches.
 */
package util;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

import effects.Fireworks;

/** ImageLoader, TextResource, ImageMath and Fireworks, run inside the host for its images and fonts. */
public class UtilEffectsTest {

    @BeforeClass
    public static void host() {
        // Starts the host once for the whole class, with an in-memory record store, before any
        // test creates images or fonts.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "J2ME.MyMIDlet"});
    }

    @Test(timeout = 20000)
    public void imageLoaderReadsEntriesInSequenceAndAtTheirOffsetsAndStartsOverAfterAFailure() throws Exception {
        // Read raw to step over the entries: each one is a 4-byte size followed by that many
        // bytes.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/selL.bin"));
        int offset = 0;
        for (int i = 0; i < 14; i++) {
            // The flag is true only on the last of the 14 entries.
            Image inSequence = ImageLoader.loadPngStream("/selL.bin", i == 13);
            Image atOffset = ImageLoader.loadPngAt("/selL.bin", offset);
            assertEquals(atOffset.getWidth(), inSequence.getWidth());
            assertEquals(atOffset.getHeight(), inSequence.getHeight());
            if (i == 12) {
                // The offset of entry 12 is the sum of 4 plus size for entries 0 to 11.
                assertEquals("SettingsScreen's first arrow", 7110, offset);
            }
            int size = in.readInt();
            in.skipBytes(size);
            offset += 4 + size;
        }
        // End of file right after 14 entries means the resource holds exactly 14.
        assertEquals(-1, in.read());

        // A missing resource gives null, and the next call must still read bj.bin from its start.
        assertNull(ImageLoader.loadPngStream("/missing.bin", false));
        Image whole = ImageLoader.loadPngStream("/bj.bin", true);
        assertNotNull(whole);

        // A stream that hands over at most four bytes a read still gives the whole image.
        ImageLoader.stream = new java.io.FilterInputStream(getClass().getResourceAsStream("/bj.bin")) {
            // Caps each bulk read at 4 bytes, so the loader only gets the full image if it keeps
            // reading until all bytes arrive.
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return super.read(b, off, Math.min(len, 4));
            }
        };
        assertEquals(whole.getWidth(), ImageLoader.loadPngStream("/bj.bin", true).getWidth());
    }

    @Test
    public void textResourceLooksUpValuesAndSplitsWrapsAndUnescapes() {
        TextResource text = new TextResource("/text.txt");
        assertEquals("Blocks", text.getValue("title"));
        assertEquals("中文ab", text.getValue("name"));
        assertEquals("ab中cd", text.getValue("mixed"));
        assertEquals("end", text.getValue("last"));
        // An absent key yields an empty string, not null.
        assertEquals("", text.getValue("missing"));

        // Adjacent separators keep the empty field between them.
        assertArrayEquals(new String[] {"a", "", "b"}, TextResource.split("a,,b", ","));
        Font font = Font.getFont(0, 0, 8);
        // At width 200 both halves fit, so only the "~" marker causes the break.
        Vector lines = TextResource.wrapText("ab~cd", font, 200, "~");
        assertEquals(2, lines.size());
        assertEquals("ab", lines.elementAt(0));
        assertEquals("cd", lines.elementAt(1));
        String longText = "abcdefghijklmnopqrstuvwxyz abcdefghijklmnopqrstuvwxyz";
        lines = TextResource.wrapText(longText, font, 60, "");
        assertTrue(lines.size() > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            assertTrue(font.stringWidth((String) lines.elementAt(i)) <= 60);
            joined.append(lines.elementAt(i));
        }
        // Joining the lines gives back the original text, so wrapping drops no characters, not
        // even the space.
        assertEquals(longText, joined.toString());
    }

    @Test
    public void imageMathRotatesClockwiseAndMakesWhiteTransparent() {
        int a = 0xff0000ff, b = 0xff00ff00, w = 0xffffffff;
        int[] src = {a, a, b, b, a, a, b, b, b, b, b, w, b, b, w, w};
        // These are the top-left, top-right, bottom-right and bottom-left indices of the 5x5
        // result. The a-block moves one corner clockwise per turn, and the white pixel opposite it
        // becomes 0.
        int[] corners = {0, 4, 24, 20};
        for (int turn = 0; turn < 4; turn++) {
            int[] dst = ImageMath.rotateImage(src, 4, 4, turn * 90);
            assertEquals(25, dst.length);
            assertEquals(a, dst[corners[turn]]);
            assertEquals(0, dst[corners[(turn + 2) % 4]]);
        }

        int[] odd = {1, 2, 3, 4, 5, 6, 7, 8, 9};
        int[] dst = ImageMath.rotateImage(odd, 3, 3, 0);
        for (int i = 0; i < 9; i++) {
            // For example, i=4 maps to (1+1)*4+1+1=10, so a 3x3 source lands one row and one
            // column in from the corner of a 4-wide result.
            assertEquals(odd[i], dst[(i / 3 + 1) * 4 + i % 3 + 1]);
        }
    }

    @Test
    public void fireworksStopLaunchingAtTheirLimit() {
        Fireworks fireworks = new Fireworks(0, 0, 240, 320);
        fireworks.limit = 2;
        javax.microedition.lcdui.Graphics g = Image.createImage(240, 320).getGraphics();
        for (int i = 0; i < 1200; i++) {
            fireworks.tick();
            fireworks.render(g);
        }
        // After 1200 tick and render steps, launches have stopped at the limit of 2.
        assertEquals(2, fireworks.count);
    }
}
