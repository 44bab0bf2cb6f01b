/*
 * Tests the rules of a live quick match: the line calls, a fault on the serve, and the score from
 * points through 40-40 to games, sets and the match. Each test builds its situation inside
 * Phone.between, so the game sees it all at once at the next frame. It then lets the game's own
 * frames make the call and checks the flags, the score arrays and the messages. Every helper works
 * on the one live game that match() enters once, so fresh() clears players, flags, messages and
 * the current game's points before each point. The score test changes winsNeeded and maxSets and
 * ends with computeRules and resetMatch in a finally block, so the changes do not outlast it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The calls and the score of a live quick match: each point starts from a ball set in flight
 * between two frames, and the game's own frames make the call.
 */
public class RulesTest {
    @BeforeClass
    public static void match() {
        // Runs once for the whole class, and every test below assumes the game is already in this
        // quick match.
        Phone.toQuickMatch();
    }

    private static Player home() {
        return GameCanvas.homePlayer;
    }

    private static Player phone() {
        return (Player) Phone.get("awayPlayer");
    }

    private static String text(final int row) {
        // Messages are compared with the game's own strings from group 2, never with literals.
        return Phone.text(2, row);
    }

    private static byte[] score() {
        // The array is indexed [set][game]. Index 0 holds the home player's points and index 1 the
        // away player's, as the assertions show: a long ball hit by home gives {0, 1}.
        return ((byte[][][]) Phone.get("points"))[(Integer) Phone.get("setNumber")][(Integer) Phone.get("gameNumber")];
    }

    /** A new point at 0-0 of a game, nobody after the ball, nothing called yet. */
    private static void fresh() {
        home().resetState();
        phone().resetState();
        // call() waits for these flags to become non-zero, so without this reset it would return
        // at once with the flags of the previous point.
        Phone.set("stateFlags", 0);
        // Both messages start as null so that an assertion only ever sees a message this point
        // produced.
        Phone.set("pointMessage", null);
        Phone.set("rallyMessage", null);
        // The current game goes back to 0-0, so each score assertion covers this one point and not
        // a running total.
        score()[0] = 0;
        score()[1] = 0;
    }

    private static void inPlay() {
        final Ball ball = GameCanvas.getBall();
        ball.launch();
        // The ball is added as an actor only when it is not one already, so a series of points
        // never adds it twice.
        if (!(Boolean) Phone.call("containsActor", ball)) {
            Phone.call("addActor", ball);
        }
    }

    /** The home player, in a rally, has just hit the ball from x, height, depth at this speed. */
    private static void rally(final int x, final int height, final int depth, final int vx, final int vh, final int vd) {
        // All of the setup runs between two frames, so no frame can act on a half-built rally.
        Phone.between(() -> {
            fresh();
            Phone.set("hitCount", 1);
            Phone.set("receiverSide", true);
            Phone.set("matchState", 5);
            GameCanvas.getBall().strike(x, height, depth, vx, vh, vd);
            Phone.call("setupPoint", home());
            inPlay();
        });
    }

    /** The home player serves, and the ball lands far past the box, where nobody goes for it. */
    private static void longServe() {
        Phone.between(() -> {
            Phone.set("server", home());
            Phone.call("startRally");
            fresh();
            Phone.set("matchState", 2);
            Phone.call("scorePoint");
            phone().stopRally();
            // The serve leaves from the home player's x at height 2500, 200 in front of him. It
            // moves 1520 a step towards lower depth, towards the net at 18500 and beyond.
            GameCanvas.getBall().strike(home().getX(), 2500, home().getDepth() - 200, 0, 263, -1520);
        });
    }

    /** Waits for the call and the frame that makes it; returns the flags of the call. */
    private static int call() {
        // Leaves as soon as a frame sets stateFlags, which is why fresh() must have cleared them.
        // The extra frame lets the game finish that call before the score and messages are read.
        Phone.waitFor("the call", () -> (Integer) Phone.get("stateFlags") != 0);
        Phone.frames(1);
        return (Integer) Phone.get("stateFlags");
    }

    @Test
    public void theLineCallsGiveThePointToTheRightSide() {
        // The ball starts at depth 28000 and moves -1200 a step. It crosses the net at 18500 and
        // flies past the far court, so flag 2 is given and the point goes to the away side.
        rally(9085, 1000, 28000, 0, 559, -1200);
        assertEquals("long", 2, call());
        assertArrayEquals(new byte[] { 0, 1 }, score());
        assertEquals(text(13), Phone.get("rallyMessage"));

        // The ball is hit from 800 high with no upward speed, so it meets the net and stops at
        // depth 18500.
        rally(9085, 800, 21000, 0, 0, -1000);
        assertEquals("into the net", 1, call());
        assertArrayEquals(new byte[] { 0, 1 }, score());
        assertEquals(18500, GameCanvas.getBall().getDepth());

        // At a depth speed of only -300, the ball comes down before the net, on the hitter's own
        // side.
        rally(9085, 1000, 28000, 0, 200, -300);
        assertEquals("on the hitter's own half", 4, call());
        assertArrayEquals(new byte[] { 0, 1 }, score());

        // The same start as the long ball, but at -1000 a step it lands in. Nobody returns it, so
        // home scores {1, 0}.
        rally(9085, 1000, 28000, 0, 522, -1000);
        assertEquals("in, and not played back", 16, call());
        assertArrayEquals(new byte[] { 1, 0 }, score());

        // fresh() does not touch the serve count, which is what makes this first long serve a
        // fault (count 1) and the next one a double fault. The double fault gives the point away
        // and sets the count back to 0.
        longServe();
        assertEquals(2, call());
        assertEquals(text(14), Phone.get("pointMessage"));
        assertArrayEquals("a fault scores nothing", new byte[] { 0, 0 }, score());
        assertEquals(1, GameCanvas.getServeCount());
        // The double-fault statistic is read before the second serve, so the check counts only
        // this one and ignores faults from earlier tests.
        final int doubleFaults = ((int[][]) Phone.get("statCounts"))[8][0];
        longServe();
        assertEquals(2, call());
        assertEquals(text(15), Phone.get("pointMessage"));
        assertArrayEquals(new byte[] { 0, 1 }, score());
        assertEquals(0, GameCanvas.getServeCount());
        assertEquals(doubleFaults + 1, ((int[][]) Phone.get("statCounts"))[8][0]);
    }

    @Test
    public void aServeHitBeforeItsBounceGoesToTheServer() {
        Phone.between(() -> {
            Phone.set("server", phone());
            Phone.set("serveAttempt", 0);
            Phone.call("startRally");
            fresh();
            Phone.set("matchState", 2);
            Phone.call("scorePoint");
            // The receiver stands still in the serve's way and swings.
            home().setSpeed(0);
            // The serve is placed 600 in front of the receiver at racket height and comes straight
            // at him at +500 depth a step, so he meets it before it bounces.
            GameCanvas.getBall().strike(home().getX(), 1000, home().getDepth() - 600, 0, 0, 500);
            home().chooseShot(5);
        });
        try {
            // Flag 8 marks the receiver's fault, and the point goes to the away server: {0, 1}.
            assertEquals(8, call());
            assertTrue(home().serveFault);
            assertArrayEquals(new byte[] { 0, 1 }, score());
        } finally {
            home().setSpeed(90);
        }
    }

    /** Scores a point; returns the message the game gives for it. */
    private static String point(final boolean homeWins) {
        // Cleared first, so a point the game gives no message for returns null and not the
        // previous message.
        Phone.set("rallyMessage", null);
        Phone.call("recordRally", homeWins);
        return (String) Phone.get("rallyMessage");
    }

    private static void games(final boolean... homeWins) {
        for (final boolean won : homeWins) {
            // From 0-0, four points in a row always win a game, with no 40-40 on the way.
            for (int i = 0; i < 4; ++i) {
                point(won);
            }
        }
    }

    private static byte[] games() {
        return ((byte[][]) Phone.get("games"))[(Integer) Phone.get("setNumber")];
    }

    private static byte[] sets() {
        return (byte[]) Phone.get("sets");
    }

    @Test
    public void theScoreCountsDeucesGamesSetsAndTheMatch() {
        Phone.between(() -> {
            Phone.set("matchState", 6);
            try {
                Phone.call("resetStats");
                for (int i = 0; i < 3; ++i) {
                    point(true);
                }
                point(false);
                point(false);
                // Three home points give 40-0, and three away points then make 40-40; the third of
                // them must give message 21. A home point then gives message 22.
                assertEquals(text(21), point(false));
                assertEquals(text(22), point(true));
                point(false);
                assertEquals("the receiver's game point", text(16), point(false));
                // The away side comes back from 40-40 with two points and wins the game, 0-1 in
                // games. The serve then passes to the away player.
                point(false);
                assertArrayEquals(new byte[] { 0, 1 }, games());
                assertSame("the other side serves the next game", phone(), Phone.get("server"));

                // Six games a set: from 5-5 on the set needs a lead of two.
                Phone.call("resetStats");
                Phone.set("winsNeeded", 6);
                // Five pairs of games make 5-5. gameNumber 10 shows that it counts the games
                // played from zero.
                for (int i = 0; i < 5; ++i) {
                    games(true, false);
                }
                assertEquals(10, Phone.get("gameNumber"));
                games(true);
                // 6-5 is not yet a set, because the lead must be two; the next game makes 7-5 and
                // wins it.
                assertArrayEquals(new byte[] { 6, 5 }, games());
                assertArrayEquals(new byte[] { 0, 0 }, sets());
                games(true);
                assertArrayEquals(new byte[] { 1, 0 }, sets());
                assertTrue("one set won ends a one-set match", (Boolean) Phone.get("matchOver"));

                Phone.call("resetStats");
                Phone.set("winsNeeded", 2);
                Phone.set("maxSets", 3);
                // With two games a set, home takes the first set 2-0 and away the second, so
                // setNumber 2 is the third set, counted from zero.
                games(true, true, false, false);
                assertArrayEquals(new byte[] { 1, 1 }, sets());
                assertFalse((Boolean) Phone.get("matchOver"));
                assertEquals(2, Phone.get("setNumber"));
                games(true, true);
                assertArrayEquals(new byte[] { 2, 1 }, sets());
                assertTrue((Boolean) Phone.get("matchOver"));
                // The games and points of all three sets, as the bracket and the stats take them.
                final int[] summary = new int[4];
                Phone.call("countSets", summary);
                // Home won 2+2 games and away won 2. At four points a game that is 16 and 8
                // points, giving {4, 2, 16, 8}.
                assertArrayEquals(new int[] { 4, 2, 16, 8 }, summary);
            } finally {
                Phone.call("computeRules");
                Phone.call("resetMatch");
            }
        });
    }
}
