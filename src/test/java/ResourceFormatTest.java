/*
 * Reads the game's packed resource files through GameCanvas's own loader, called through
 * Phone.call. It checks the entry counts, that images and sprites decode, that a streamed read
 * gives the same bytes as a cached one, and that the text tables equal their sources under
 * src/main/res. The class stops the game at the sound prompt, so these loader calls do not
 * interleave with the game's own. Each test opens a file with loadResource and reads entries with
 * readEntry before closing it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The resource files /d1 and /d2 and their text tables, read as GameCanvas reads them while the
 * game waits at its sound prompt (which reads no resource).
 */
public class ResourceFormatTest {
    @BeforeClass
    public static void start() {
        Phone.skipSplash();
    }

    private static byte[] entry(final int index) {
        // Gives null past the last entry, and load checks that to find where the entries end.
        return (byte[]) Phone.call("readEntry", index, false);
    }

    private static byte[][] load(final String path, final int count) {
        Phone.call("loadResource", path, true);
        // count entries, then the offset that ends the last.
        assertEquals(count + 1, Phone.get("resourceCount"));
        final byte[][] entries = new byte[count][];
        for (int i = 0; i < count; ++i) {
            entries[i] = entry(i);
            assertNotNull("entry " + i + " of " + path, entries[i]);
        }
        assertNull(entry(count));
        return entries;
    }

    private static Sprite sprite(final byte[] data) {
        final Sprite sprite = new Sprite();
        sprite.load(data, 0);
        return sprite;
    }

    @Test
    public void everyEntryIsThereAndReadsAsItsUserExpects() {
        final byte[][] d1 = load("/d1", 15);
        // createImage throws if the bytes cannot be decoded as an image, which fails the test.
        Image.createImage(d1[4], 0, d1[4].length);
        Image.createImage(d1[9], 0, d1[9].length);
        // A palette for each of the 10 players; the portrait plays animations 4..7 and more.
        assertNotNull(sprite(d1[10]).getPalette(9));
        assertTrue(sprite(d1[13]).animations.length > 7);
        final byte[][] d2 = load("/d2", 12);
        Image.createImage(d2[4], 0, d2[4].length);
        // Streamed, entries come in ascending order with the bytes that a cached read gives.
        Phone.call("loadResource", "/d1", false);
        assertArrayEquals(d1[4], entry(4));
        assertArrayEquals(d1[10], entry(10));
        // Once entry 10 has been read, the stream cannot go back to entry 9, so that entry reads
        // as null.
        assertNull(entry(9));
        Phone.call("closeResource");
    }

    @Test
    public void textTablesHoldEveryRowWithItsLineBreaks() throws Exception {
        Phone.call("loadResource", "/d1", true);
        Phone.call("loadText", 2, entry(2), entry(3));
        Phone.call("loadText", 4, entry(0), entry(1));
        Phone.call("closeResource");
        final String[][] tables = (String[][]) Phone.get("textCache");
        // A count of 0 marks table 3, which this test skips.
        final int[] rows = { 23, 37, 26, 0, 9 };
        for (int t = 0; t < 5; ++t) {
            if (rows[t] == 0) {
                continue;
            }
            // One source line is one row; the two characters \n in it are a line break.
            final List<String> lines = Files.readAllLines(Paths.get("src/main/res/text" + t + ".txt"));
            assertEquals(rows[t], tables[t].length);
            assertEquals(rows[t], lines.size());
            for (int r = 0; r < rows[t]; ++r) {
                assertEquals(lines.get(r).replace("\\n", "\n"), tables[t][r]);
            }
        }
        assertTrue(tables[0][20].indexOf('\n') > 0);
        assertTrue(tables[1][36].contains("X.X.X"));
        // A left soft-key label that starts with 'a' is drawn as an arrow.
        for (final String label : new String[] { tables[0][0], tables[0][2], tables[0][4], tables[2][0] }) {
            assertNotEquals('a', label.charAt(0));
        }
        // Three whole numbers a court: the ball physics.
        for (final String number : tables[4]) {
            // parseInt throws on anything that is not a whole number, which fails the test.
            Integer.parseInt(number);
        }
    }
}
