/*
 * Plays two ball flights in the quick match opened once before both tests, each inside fly, which
 * holds matchState at 6 and puts the old value back even when an assertion fails. One test checks
 * how contact with the ground scales each velocity by the court's surface numbers and that a large
 * third number leaves the ball rolling; the other checks that the ball passes through the rows
 * predictLanding wrote, at the frames they name, and peaks at apexHeight.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ball of a live match, flown frame by frame between two of the game's frames, while the match
 * stands in a state (6) in which a bounce or the net calls nothing.
 */
public class BallTest {
    @BeforeClass
    public static void match() {
        Phone.toQuickMatch();
    }

    /** Flies the ball from a start in a state where no line call is made, then lets the match go on. */
    private static void fly(final Runnable flight) {
        Phone.between(() -> {
            final Object state = Phone.get("matchState");
            Phone.set("matchState", 6);
            try {
                flight.run();
            } finally {
                Phone.set("matchState", state);
            }
        });
    }

    @Test
    public void aBounceKeepsTheCourtsShareOfTheSpeedAndASlowOneRolls() {
        fly(() -> {
            final Ball ball = GameCanvas.getBall();
            ball.strike(9085, 600, 22000, 40, -100, 700);
            ball.launch();
            int down = 0;
            int along = 0;
            int across = 0;
            // Each pass records the velocities before update, so once the bounce is counted they
            // hold the last ones in flight.
            while (ball.getBounceCount() == 0) {
                down = ball.velHeight;
                along = ball.velDepth;
                across = ball.velX;
                ball.update();
            }
            assertEquals(0, ball.getHeight());
            // Gravity has its share of the frame that meets the ground before the bounce.
            assertEquals((Ball.GRAVITY - down) * GameCanvas.surfaceParamFirst / 100, ball.velHeight);
            // Integer division truncates: 650 along on a court whose second number is 80 leaves
            // 520.
            assertEquals(along * GameCanvas.surfaceParamSecond / 100, ball.velDepth);
            assertEquals(across * GameCanvas.surfaceParamSecond / 100, ball.velX);

            final int third = GameCanvas.surfaceParamThird;
            // Raised for this flight only; the asserts below expect the bounce to leave no upward
            // speed and contact again on the very next frame.
            GameCanvas.surfaceParamThird = 100000;
            try {
                ball.strike(9085, 600, 22000, 0, -100, 700);
                while (ball.getBounceCount() == 0) {
                    ball.update();
                }
                assertEquals(0, ball.velHeight);
                ball.update();
                assertEquals(0, ball.getHeight());
                assertEquals("a rolling ball touches the ground every frame", 2, ball.getBounceCount());
            } finally {
                GameCanvas.surfaceParamThird = third;
            }
        });
    }

    @Test
    public void theBallFliesTheFlightItForetold() {
        fly(() -> {
            final Ball ball = GameCanvas.getBall();
            ball.strike(7000, 1000, 29000, 60, 300, -500);
            ball.launch();
            ball.predictLanding();
            // Copies, so the comparison stands on the forecast as first written.
            final int[][] foretold = new int[6][];
            for (int i = 0; i < 6; ++i) {
                foretold[i] = ball.trajectory[i].clone();
            }
            final int apex = ball.apexHeight(ball.velHeight);
            int top = ball.getHeight();
            int row = 0;
            for (int frame = 0; row < 6; ++frame) {
                // Column 3 is a row's frame, and rows may share one, hence the while.
                while (row < 6 && foretold[row][3] == frame) {
                    assertEquals("x of row " + row, foretold[row][0], ball.getX());
                    assertEquals("depth of row " + row, foretold[row][1], ball.getDepth());
                    assertEquals("height of row " + row, foretold[row][2], ball.getHeight());
                    ++row;
                }
                if (frame == foretold[4][3]) {
                    assertEquals("row 4 is the next ground contact", 1, ball.getBounceCount());
                }
                ball.update();
                // Only the first arc counts toward the peak.
                if (ball.getBounceCount() == 0) {
                    top = Math.max(top, ball.getHeight());
                }
                // Stops a flight that never reaches all six rows.
                assertTrue("the flight outlasts its forecast", frame < 200);
            }
            assertEquals(apex, top);
        });
    }
}
