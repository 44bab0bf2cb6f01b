import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Quick matches played from the MIDlet's start as a player plays them, with the keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {
    private static Player home() {
        return GameCanvas.homePlayer;
    }

    private static Player phone() {
        return (Player) Phone.get("awayPlayer");
    }

    private static boolean over() {
        return (Integer) Phone.get("stateFlags") != 0;
    }

    private static int hits() {
        return (Integer) Phone.get("hitCount");
    }

    private static void waitMatch(final int state) {
        Phone.waitFor("match state " + state, () -> Phone.matchState() == state);
    }

    /** Plays a point, serving when it is the player's serve; returns whether the player hit a ball back. */
    private static boolean point() {
        Phone.waitFor("a serve", () -> Phone.matchState() == 2);
        if (Phone.get("server") == home()) {
            Phone.waitFor("the server", () -> home().state == 1);
            Phone.key('5');
            // A slow serve to the middle of the box.
            Phone.key('8');
        }
        Phone.waitFor("a ball to play", () -> Phone.matchState() == 5 && (home().canChooseShot() || over()));
        final int before = hits();
        boolean returned = false;
        if (!over()) {
            Phone.key('5');
            Phone.waitFor("the player's stroke", () -> hits() > before || over());
            returned = hits() > before;
        }
        Phone.waitFor("the call", MatchTest::over);
        Phone.waitFor("the next point", () -> Phone.matchState() != 5);
        return returned;
    }

    @Test
    public void aQuickMatchIsPlayedFromTheStartToItsResult() {
        Phone.toQuickMatch();
        assertSame(home(), Phone.get("server"));

        Phone.key(Phone.SOFT_LEFT);
        waitMatch(9);
        Phone.key('5');
        waitMatch(2);

        final int x = home().getX();
        final int depth = home().getDepth();
        Phone.between(() -> GloftTO2007.canvas.keyPressed(Phone.RIGHT));
        Phone.frames(3);
        Phone.between(() -> GloftTO2007.canvas.keyReleased(Phone.RIGHT));
        Phone.frames(2);
        assertTrue("the server walks right", home().getX() > x);
        assertEquals("along the baseline", depth, home().getDepth());

        Phone.key('5');
        Phone.waitFor("a toss left to fall", () -> home().state == 1);
        assertEquals(0, hits());

        // A fast serve to the middle of the box.
        Phone.key('5');
        Phone.key('2');
        Phone.between(() -> {
            assertEquals(5, Phone.matchState());
            assertEquals(1, hits());
            final int[] landing = GameCanvas.getBall().trajectory[4];
            assertFalse("the serve lands in its box", GameCanvas.isOutside(landing[0], landing[1]));
        });
        Phone.waitFor("the call", MatchTest::over);

        boolean returned = false;
        for (int i = 0; i < 8 && !returned; ++i) {
            returned = point();
        }
        assertTrue("the player returns a ball of the phone's", returned);
        final byte[] points = ((byte[][][]) Phone.get("points"))[0][(Integer) Phone.get("gameNumber")];
        final byte[] games = ((byte[][]) Phone.get("games"))[0];
        assertTrue("points are scored", points[0] + points[1] + games[0] + games[1] > 0);

        // The phone serves the last game at 2-2, 40-0 up, and the player lets its serve go.
        waitMatch(2);
        Phone.between(() -> {
            if (Phone.get("server") == home()) {
                Phone.call("switchServer");
            }
            final byte[] score = ((byte[][][]) Phone.get("points"))[0][(Integer) Phone.get("gameNumber")];
            score[0] = 0;
            score[1] = 3;
            games[0] = 2;
            games[1] = 2;
            Phone.call("startRally");
        });
        Phone.waitFor("the phone's toss", () -> phone().state == 2);
        waitMatch(7);
        assertEquals(7, home().state);
        assertEquals(7, phone().state);
        assertArrayEquals(new byte[] { 0, 1 }, (byte[]) Phone.get("sets"));

        Phone.key('5');
        waitMatch(8);
        // Yes plays again, from 0-0.
        Phone.key(Phone.SOFT_LEFT);
        waitMatch(2);
        assertArrayEquals(new byte[] { 0, 0 }, ((byte[][]) Phone.get("games"))[0]);
        quit();
    }

    /** Quits the match from the pause menu, up to the main menu. */
    private static void quit() {
        Phone.key(Phone.SOFT_LEFT);
        waitMatch(9);
        Phone.key(Phone.DOWN);
        Phone.key('5');
        waitMatch(11);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("the main menu", () -> Phone.state() == 7);
    }

    @Test
    public void eachMatchIsPlayedWithItsOwnCourtsNumbers() throws Exception {
        final List<String> table = Files.readAllLines(Paths.get("src/main/res/text4.txt"));
        Phone.toQuickMatch();
        final int first = GameCanvas.getSurfaceType();
        int court = first;
        for (int i = 0; i < 20 && court == first; ++i) {
            assertCourt(table, court);
            quit();
            Phone.toQuickMatch();
            court = GameCanvas.getSurfaceType();
        }
        assertNotEquals(first, court);
        assertCourt(table, court);
    }

    private static void assertCourt(final List<String> table, final int court) {
        assertEquals(table.get(3 * court), "" + GameCanvas.surfaceParamFirst);
        assertEquals(table.get(3 * court + 1), "" + GameCanvas.surfaceParamSecond);
        assertEquals(table.get(3 * court + 2), "" + GameCanvas.surfaceParamThird);
    }
}
