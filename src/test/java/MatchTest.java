/*
 * Drives the game as a player would, by key presses and by waiting on game fields reached by name
 * through Phone, and writes scores straight into those fields between frames to reach a match's
 * end quickly. The tests run in name order on one running MIDlet, so each starts from where the
 * one before stopped. point plays one exchange with at most one stroke, and endMatch forces two
 * games that end the match with the wanted result.
 */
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

    /**
     * stateFlags turns non-zero once the point has been called.
     */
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
            // The first '5' starts the toss, and the key after it picks the serve.
            Phone.key('5');
            // A slow serve to the middle of the box.
            Phone.key('8');
        }
        // A ball may be called before the player can reach it, so over also ends the wait, and
        // then no key is pressed.
        Phone.waitFor("a ball to play", () -> Phone.matchState() == 5 && (home().canChooseShot() || over()));
        final int before = hits();
        boolean returned = false;
        if (!over()) {
            Phone.key('5');
            Phone.waitFor("the player's stroke", () -> hits() > before || over());
            returned = hits() > before;
        }
        Phone.waitFor("the call", MatchTest::over);
        // Waits for the rally state to end so the next call does not start on this point's tail.
        Phone.waitFor("the next point", () -> Phone.matchState() != 5);
        return returned;
    }

    @Test
    public void aQuickMatchIsPlayedFromTheStartToItsResult() {
        Phone.toQuickMatch();
        // The player serves first in a quick match.
        assertSame(home(), Phone.get("server"));

        // Pause opens state 9, and '5' on its first row goes back to the serve.
        Phone.key(Phone.SOFT_LEFT);
        waitMatch(9);
        Phone.key('5');
        waitMatch(2);

        final int x = home().getX();
        final int depth = home().getDepth();
        // Press and release are sent directly, three frames apart, so the walk lasts a known
        // number of frames.
        Phone.between(() -> GloftTO2007.canvas.keyPressed(Phone.RIGHT));
        Phone.frames(3);
        Phone.between(() -> GloftTO2007.canvas.keyReleased(Phone.RIGHT));
        Phone.frames(2);
        assertTrue("the server walks right", home().getX() > x);
        assertEquals("along the baseline", depth, home().getDepth());

        Phone.key('5');
        // The toss is not hit: the server falls back to state 1 and no hit is counted.
        Phone.waitFor("a toss left to fall", () -> home().state == 1);
        assertEquals(0, hits());

        // A fast serve to the middle of the box.
        Phone.key('5');
        Phone.key('2');
        // Checked in the gap right after the serve, before the ball moves on; row 4 of trajectory
        // is the forecast landing.
        Phone.between(() -> {
            assertEquals(5, Phone.matchState());
            assertEquals(1, hits());
            final int[] landing = GameCanvas.getBall().trajectory[4];
            assertFalse("the serve lands in its box", GameCanvas.isOutside(landing[0], landing[1]));
        });
        Phone.waitFor("the call", MatchTest::over);

        boolean returned = false;
        // Up to 8 points, since the phone can win a point before any return.
        for (int i = 0; i < 8 && !returned; ++i) {
            returned = point();
        }
        assertTrue("the player returns a ball of the phone's", returned);
        // Read at [0][gameNumber], giving the two sides' points in the current game.
        final byte[] points = ((byte[][][]) Phone.get("points"))[0][(Integer) Phone.get("gameNumber")];
        final byte[] games = ((byte[][]) Phone.get("games"))[0];
        assertTrue("points are scored", points[0] + points[1] + games[0] + games[1] > 0);

        // The phone serves the last game at 2-2, 40-0 up, and the player lets its serve go.
        waitMatch(2);
        // Forces the phone to serve at 2-2 in games and 0-40 in points, side 1 holding 3;
        // startRally begins the point again with these numbers, and the asserts below expect the
        // match over, the phone's side ahead 0 to 1 in sets.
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
        // '5' leaves the result, state 7, for state 8.
        waitMatch(8);
        // Yes plays again, from 0-0.
        Phone.key(Phone.SOFT_LEFT);
        waitMatch(2);
        assertArrayEquals(new byte[] { 0, 0 }, ((byte[][]) Phone.get("games"))[0]);
        quit();
    }

    /** Quits the match from the pause menu, up to the main menu. */
    private static void quit() {
        // Pause, down to the second row, '5' opens its question, state 11, and the left soft key
        // confirms.
        Phone.key(Phone.SOFT_LEFT);
        waitMatch(9);
        Phone.key(Phone.DOWN);
        Phone.key('5');
        waitMatch(11);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("the main menu", () -> Phone.state() == 7);
    }

    @Test
    public void thePauseMenuStopsTheServe() {
        Phone.toQuickMatch();
        Phone.key(Phone.SOFT_LEFT);
        waitMatch(9);
        // The serve's animation stops while paused.
        assertTrue(home().animation.paused);
        // Controls (row 3), then help (row 4): each opens its page, and back returns to row 0.
        for (final int[] page : new int[][] { { 3, 14, 18 }, { 4, 10, 20 } }) {
            for (int i = 0; i < page[0]; ++i) {
                Phone.key(Phone.DOWN);
            }
            Phone.key('5');
            waitMatch(page[1]);
            assertTrue(Phone.shows(Phone.text(0, page[2]), 64, 20, 17));
            Phone.key(Phone.SOFT_RIGHT);
            waitMatch(9);
        }
        // Exit, the last row, asks; no returns to the menu.
        Phone.key(Phone.UP);
        Phone.key('5');
        waitMatch(12);
        assertTrue(Phone.shows(Phone.text(0, 16), 64, 64, 17));
        Phone.key(Phone.SOFT_RIGHT);
        waitMatch(9);
        // The sound entry turns the sound off and on, and its label follows.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        final boolean sound = (Boolean) Phone.get("soundOn");
        for (final boolean on : new boolean[] { !sound, sound }) {
            Phone.key('5');
            assertEquals(on, Phone.get("soundOn"));
            // The label is text 3 of table 2 and on or off from table 0, which '5' must rebuild
            // and the menu must draw.
            final String label = Phone.text(2, 3) + " " + Phone.text(0, on ? 12 : 13);
            assertEquals(label, ((String[]) Phone.get("menuItems"))[2]);
            assertTrue(Phone.shows(label, 64, 57, 17));
        }
        // Back resumes the serve.
        Phone.key(Phone.SOFT_RIGHT);
        waitMatch(2);
        assertFalse(home().animation.paused);
        // The phone hides the game and shows it again: the pause menu opens.
        Phone.between(() -> {
            GloftTO2007.canvas.hideNotify();
            GloftTO2007.canvas.showNotify();
        });
        waitMatch(9);
        Phone.key(Phone.SOFT_RIGHT);
        waitMatch(2);
    }

    /**
     * From the first serve, two games at 40-0 to the side that is to win (games 1-1 before them),
     * each served and ended by a call: the player serves the first, the phone the second; a double
     * bounce gives the point to the server, a bounce on its own side to the receiver.
     */
    private static void endMatch(final boolean won) {
        // The current games, game 0 first; index 0 of each is the player's side, 1 the phone's.
        final byte[][] points = ((byte[][][]) Phone.get("points"))[0];
        final int side = won ? 0 : 1;
        Phone.between(() -> {
            // Game 0 at 40-0 to the winning side and games 1-1, written before the player serves.
            points[0][side] = 3;
            final byte[] games = ((byte[][]) Phone.get("games"))[0];
            games[0] = 1;
            games[1] = 1;
        });
        Phone.waitFor("the server", () -> home().state == 1);
        Phone.key('5');
        Phone.key('2');
        Phone.between(() -> {
            assertEquals(1, hits());
            // Ends game 0 for the winner, whoever served; the next game's score is written in the
            // same gap, before it starts.
            Phone.call(won ? "flagDoubleBounce" : "flagWrongSide");
            points[1][side] = 3;
        });
        // The phone's serve is in the air: a rally under way with no call yet.
        Phone.waitFor("the phone's serve", () -> Phone.matchState() == 5 && !over());
        Phone.between(() -> {
            assertEquals(1, hits());
            assertSame(phone(), Phone.get("server"));
            Phone.call(won ? "flagWrongSide" : "flagDoubleBounce");
        });
        waitMatch(7);
        Phone.key('5');
        // Two frames more so the bracket is drawn before the screen is checked.
        Phone.waitFor("the bracket", () -> Phone.state() == 17);
        Phone.frames(2);
    }

    /** From the main menu, a tournament with the first player, up to its first serve. */
    private static void startTournament() {
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key('5');
        Phone.key('5');
        Phone.key('5');
        Phone.key(Phone.SOFT_LEFT);
        Phone.firstServe();
    }

    @Test
    public void theTournamentGoesOnByTheResults() {
        Phone.toQuickMatch();
        quit();
        startTournament();
        final int slot = GameCanvas.selectedSlot;
        final int opponent = GameCanvas.awayTeam;
        final int[][] bracket = GameCanvas.bracket;

        // Lost: the round stays, the pair's games are written, and yes plays it again.
        endMatch(false);
        assertEquals(0, GameCanvas.currentRound);
        assertEquals(0, bracket[0][slot]);
        assertEquals(2, bracket[0][slot ^ 1]);
        assertTrue(Phone.shows(Phone.text(1, 33), 64, 54, 17));
        Phone.key(Phone.SOFT_LEFT);
        Phone.firstServe();
        assertEquals(opponent, GameCanvas.awayTeam);

        // Won: on to the next round, against the winner of the neighbouring pair.
        endMatch(true);
        assertEquals(1, GameCanvas.currentRound);
        assertEquals(2, bracket[0][slot]);
        assertEquals(0, bracket[0][slot ^ 1]);
        // The neighbouring pair: slot 5 gives 5 >> 1 = 2 and 2 ^ 1 = 3, so slots 6 and 7, and its
        // winner is the one with more games.
        final int pair = (slot >> 1 ^ 1) * 2;
        final int winner = bracket[0][pair] > bracket[0][pair + 1] ? pair : pair + 1;
        Phone.key(Phone.SOFT_LEFT);
        Phone.firstServe();
        assertEquals(GameCanvas.lineup[winner], GameCanvas.awayTeam);

        // The semi-final, then the final: won, its hint, and confirm goes to the main menu.
        endMatch(true);
        Phone.key(Phone.SOFT_LEFT);
        Phone.firstServe();
        endMatch(true);
        assertEquals(3, GameCanvas.currentRound);
        assertTrue(Phone.shows(Phone.text(1, 34), 64, 54, 17));
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("the main menu", () -> Phone.state() == 7);

        // No on the bracket after a match quits the tournament.
        startTournament();
        endMatch(true);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> Phone.state() == 7);
        assertEquals(0, GameCanvas.currentRound);
        for (final int[] round : bracket) {
            assertArrayEquals(new int[round.length], round);
        }
    }

    @Test
    public void eachMatchIsPlayedWithItsOwnCourtsNumbers() throws Exception {
        // Three lines per court, in the order first, second, third surface number.
        final List<String> table = Files.readAllLines(Paths.get("src/main/res/text4.txt"));
        Phone.toQuickMatch();
        final int first = GameCanvas.getSurfaceType();
        int court = first;
        // New quick matches until the court differs, at most 20; assertNotEquals then fails if all
        // of them were on the first court.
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
        // Compared as text, so each line must hold the bare decimal number.
        assertEquals(table.get(3 * court), "" + GameCanvas.surfaceParamFirst);
        assertEquals(table.get(3 * court + 1), "" + GameCanvas.surfaceParamSecond);
        assertEquals(table.get(3 * court + 2), "" + GameCanvas.surfaceParamThird);
    }
}
