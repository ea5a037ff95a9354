/*
 * Works on ClothSimulation and SaveStorage without the screens. board gives a fresh simulation
 * whose columns 0 to 5 the tests fill, and block puts one block on the bottom row in group 100 +
 * column. Each test settles the board with update before asking for timers, expiries or removals,
 * then counts what is left by group. The record store test needs only the MIDP environment that
 * GameHarness.start brings up.
 */
package app.game;

import static org.junit.Assert.*;

import org.junit.Test;

/** The board's rules and the record store's failures, below the screens that hide them. */
public class RulesTest {

    static ClothSimulation board() {
        ClothSimulation sim = new ClothSimulation();
        sim.configure(6, 9, 1, 27, 7, 8);
        return sim;
    }

    /** One block of a colour on the bottom row, in its own group. */
    static void block(ClothSimulation sim, int column, int colour) {
        sim.addShape(3, column, 10, 100 + column, new int[] {colour, 0, 0, 0});
    }

    @Test
    public void threeTouchingBlocksOfOneColourGetTimersAndExpireTwoDoNot() {
        // Columns 0 to 2 share colour 2 and touch; column 3 has colour 3 and column 4 is empty, so
        // the colour-2 block in column 5 is cut off.
        ClothSimulation sim = board();
        block(sim, 0, 2);
        block(sim, 1, 2);
        block(sim, 2, 2);
        block(sim, 3, 3);
        block(sim, 5, 2);
        sim.update();
        // Timers started at 1000 for 2000 expire at 3000: none at 2999 and all three at 3000,
        // leaving groups 103 and 105.
        assertEquals(3, sim.startTimers(1000, 2000));
        assertEquals(0, sim.expireNodes(2999));
        assertEquals(3, sim.expireNodes(3000));
        assertEquals(1, sim.collectByGroup(103, false).size());
        assertEquals(1, sim.collectByGroup(105, false).size());

        sim = board();
        block(sim, 0, 2);
        block(sim, 1, 2);
        block(sim, 2, 3);
        sim.update();
        // Two of a colour are not enough: no timer starts, so nothing ever expires.
        assertEquals(0, sim.startTimers(1000, 2000));
        assertEquals(0, sim.expireNodes(100000));
    }

    @Test
    public void removeInRectTakesTheBlocksInsideOrEveryBlockOfTheHitColour() {
        ClothSimulation sim = board();
        for (int column = 0; column < 6; column++) {
            block(sim, column, column % 2);
        }
        // With 16 and 27 passed to projectNodes, the rectangle from 43, 53 wide, is expected to
        // take only columns 1 and 2, groups 101 and 102.
        sim.projectNodes(16, 27);
        sim.removeInRect(16 + 27, 243, 27 * 2 - 1, 27, 0);
        assertEquals(0, sim.collectByGroup(101, false).size() + sim.collectByGroup(102, false).size());
        assertEquals(4, countLeft(sim));

        // A 1 by 1 hit at column 0 with last argument 3 takes every colour-0 block left, in
        // columns 0 and 4, and keeps the colour-1 blocks in columns 3 and 5.
        sim.removeInRect(16, 243, 1, 1, 3);
        assertEquals(2, countLeft(sim));
        assertEquals(1, sim.collectByGroup(103, false).size());
        assertEquals(1, sim.collectByGroup(105, false).size());
    }

    static int countLeft(ClothSimulation sim) {
        int left = 0;
        for (int column = 0; column < 6; column++) {
            left += sim.collectByGroup(100 + column, false).size();
        }
        return left;
    }

    @Test
    public void aSpringKeepsItsStartLengthAndReturnsToItWhenSqueezedOrStretched() {
        ClothSimulation sim = new ClothSimulation();
        sim.configure(50, 50, 1, 1, 1, 1);
        SpriteState a = sim.addNode(10, 10, 0, 1);
        SpriteState b = sim.addNode(20, 10, 1, 2);
        Spring spring = new Spring(a, b, null);
        // Rest lengths are 16.16 fixed point: nodes 10 apart give 10 << 16, and offsets of 3 and 4
        // give 5 << 16.
        assertEquals(10L << 16, spring.restLength);
        assertEquals(5L << 16, new Spring(a, sim.addNode(13, 14, 0, 3), null).restLength);
        sim.springs = spring;
        for (long start : new long[] {5, 15}) {
            // Both nodes start with prev equal to pos, so only the spring moves them; from 5 or
            // from 15 apart, three updates bring the gap back to 10 within 0.01.
            a.prevX = a.posX;
            b.posX = b.prevX = a.posX + (start << 16);
            for (int i = 0; i < 3; i++) {
                sim.update();
            }
            assertEquals(10.0, (b.posX - a.posX) / 65536.0, 0.01);
        }
    }

    @Test
    public void recordStoreFailuresComeBackAsZeroOrNull() throws Exception {
        GameHarness.start();
        SaveStorage store = new SaveStorage("rules");
        // A missing record 7 reads as null and size 0, not an exception.
        assertNull(store.readRecord(7));
        assertEquals(0, store.getRecordSize(7));
        byte[] text = store.encodeString("中文");
        // The first record added gets ID 1, and the length prefix from encodeString lets
        // decodeString read the text back.
        assertEquals(1, store.addRecord(text, 0, text.length));
        assertEquals("中文", store.decodeString(store.readRecord(1)));
        // A length prefix of 9 with only one byte after it cannot be read, so null.
        assertNull(store.decodeString(new byte[] {0, 9, 'a'}));
        store.close();
        // After close every call fails and comes back as 0; the second delete finds no store and
        // still throws nothing, and a reopen is empty.
        assertEquals(0, store.getRecordCount());
        assertEquals(0, store.addRecord(text, 0, text.length));
        SaveStorage.deleteStore("rules");
        SaveStorage.deleteStore("rules");
        assertEquals(0, new SaveStorage("rules").getRecordCount());
    }
}
