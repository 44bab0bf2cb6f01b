/*
 * Checks the computer player's returns and a good server's serves by driving Player and Ball
 * directly. Each test does all its work inside one Phone.between block, so no game frame runs in
 * the middle. The class first brings the game to a quick match's first serve. Each test then
 * forces matchState 6, plays hundreds of shots, and ends with startRally to put the match back in
 * play.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The players of a live match, made to strike between two of the game's frames while the match
 * stands in a state (6) in which a bounce or the net calls nothing.
 */
public class PlayerTest {
    @BeforeClass
    public static void match() {
        Phone.toQuickMatch();
    }

    @Test
    public void theEasyPhoneMissesMoreThanTheHardOneAndSomeGoIntoTheNet() {
        // Index 0 counts the balls lost, and index 1 counts those among them that stopped at depth
        // 18100.
        final int[] easy = new int[2];
        final int[] hard = new int[2];
        Phone.between(() -> {
            Phone.set("matchState", 6);
            final Player phone = (Player) Phone.get("awayPlayer");
            // Team 0 is the steadiest there is at the hard level and the least at the easy one.
            returns(phone, (int[]) Phone.call("ratingsFor", 0, 22, false), easy);
            returns(phone, (int[]) Phone.call("ratingsFor", 0, 24, false), hard);
            Phone.call("startRally");
        });
        // Out of 400 returns at each level, the easy phone must lose more than 20 balls, 5% of the
        // total, beyond what the hard one loses.
        assertTrue("easy " + easy[0] + ", hard " + hard[0], easy[0] > hard[0] + 20);
        assertTrue("some of the easy misses go into the net", easy[1] > 0);
    }

    /** The phone returns 400 balls met at waist height; counts those lost, and those in the net. */
    private static void returns(final Player phone, final int[] level, final int[] lost) {
        // The counters are only ever added to, so each call needs a fresh array.
        final Ball ball = GameCanvas.getBall();
        phone.setAiRatings(level);
        for (int i = 0; i < 400; ++i) {
            phone.resetPosition();
            Phone.setField(phone, "chasing", true);
            Phone.setField(phone, "letGo", false);
            Phone.setField(phone, "receiving", false);
            // Every return starts the same way: the ball at the player's x and depth, height 1000,
            // no velocity, and the player set to chase it and play it.
            ball.strike(phone.getX(), 1000, phone.getDepth(), 0, 0, 0);
            phone.playBall(ball);
            ball.launch();
            // The ball flies until its first bounce; more than 200 frames fails the test instead
            // of looping forever.
            for (int frame = 0; ball.getBounceCount() == 0; ++frame) {
                ball.update();
                assertTrue(frame < 200);
            }
            // The near half of the court.
            Phone.call("setBounds", 1, 2, 3, 4);
            // A bounce short of depth 18300, or outside the bounds just set, counts as lost.
            if (ball.getDepth() < 18300 || GameCanvas.isOutside(ball.getX(), ball.getDepth())) {
                ++lost[0];
            }
            if (ball.getDepth() == 18100) {
                ++lost[1];
            }
        }
    }

    @Test
    public void everyServeOfAGoodServerLandsInItsBoxAndTheSecondIsSlower() {
        Phone.between(() -> {
            Phone.set("matchState", 6);
            final Player server = (Player) Phone.get("server");
            final Ball ball = GameCanvas.getBall();
            // RATINGS[1] holds the same ratings that the menu test's dots show for player 1.
            server.setRatings(GameCanvas.RATINGS[1]);
            // Five times from each court, as each serve misses its aim by chance.
            for (int round = 0; round < 10; ++round) {
                server.deuceCourt = round % 2 == 0;
                server.placeForServe(server.deuceCourt, 0, false);
                for (int toss = 0; toss < 8; ++toss) {
                    for (int digit = 1; digit <= 9; ++digit) {
                        final int[] pace = new int[2];
                        for (int serve = 0; serve < 2; ++serve) {
                            final String which = "round " + round + ", toss " + toss + ", digit " + digit + ", serve " + serve;
                            server.startToss();
                            // toss update calls before the shot decide how far into the toss the
                            // serve is struck, from 0 to 7 frames.
                            for (int i = 0; i < toss; ++i) {
                                server.update();
                            }
                            server.chooseShot(digit);
                            Phone.set("serveAttempt", serve);
                            server.serveBall(ball);
                            pace[serve] = Math.abs(ball.velDepth);
                            // The box that the game judges this serve by.
                            Phone.call("setupPoint", server);
                            ball.launch();
                            for (int frame = 0; ball.getBounceCount() == 0; ++frame) {
                                ball.update();
                                assertTrue(which, frame < 200);
                            }
                            assertFalse(which, GameCanvas.isOutside(ball.getX(), ball.getDepth()));
                        }
                        // A fast first serve from low in the toss may have to be as slow for the net.
                        assertTrue("round " + round + ", toss " + toss + ", digit " + digit, digit < 7 || pace[1] < pace[0]);
                    }
                }
            }
            // Sets serveAttempt back to a first serve before the rally resumes.
            Phone.set("serveAttempt", 0);
            Phone.call("startRally");
        });
    }
}
