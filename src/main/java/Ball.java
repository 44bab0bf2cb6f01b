/*
 * Moves a ball through the court one frame per update. fly integrates position and gravity and
 * bounces with the current court's percentages. update then has GameCanvas check for faults every
 * frame, judge each ground contact, and tell the attached players. predictLanding flies a copy to
 * fill trajectory, which Player.chaseBall reads to find where to meet the ball. Player extends
 * this class for its position and speeds and reuses drawEffect.
 */
import javax.microedition.lcdui.Graphics;

/**
 * An actor on the court: the ball, and through Player the two players. The world is in
 * millimetres and frames of 83 ms: x runs across the court, depth from the far baseline (6415)
 * through the net (18300) to the near baseline (30185), and height is above the ground.
 */
public class Ball {
    /**
     * Gravity in mm a frame a frame: 9.81 m/s² at 83 ms a frame.
     */
    protected static final int GRAVITY = 68;
    /**
     * Height a player meets the rising ball at after its bounce.
     */
    protected static final int HIT_HEIGHT = 1000;
    /**
     * A marker position that hides the marker.
     */
    static final int HIDDEN = -118850;
    public int velX;
    public int velHeight;
    public int velDepth;
    /**
     * The path predictLanding foresees, rows of {x, depth, height, frames from now}: rows 0 to 4
     * run from now to the next ground contact (row 4) in equal steps of time, and row 5 is where
     * the ball, after that bounce, rises to HIT_HEIGHT or tops out below it.
     */
    public int[][] trajectory;
    protected int x;
    protected int height;
    protected int depth;
    /**
     * The previous height and depth let the fault check and Player.playBall see what the ball
     * crossed during the last frame.
     */
    private int prevHeight;
    private int prevDepth;
    private int bounces;
    private boolean moving;
    private int markerX = HIDDEN;
    private int markerDepth = HIDDEN;
    private int markerType;
    private final Player[] players = new Player[2];
    protected final int[] point = new int[2];

    /**
     * The canvas runs the match; every call into it is static. rows is the size of trajectory:
     * the ball has 6, players none.
     */
    public Ball(final GameCanvas canvas, final int rows) {
        // The canvas is not stored; copies pass null and 0 rows.
        trajectory = new int[rows][4];
    }

    public void addPlayer(final Player player) {
        GameCanvas.addObject(players, player);
    }

    public int getX() {
        return x;
    }

    public int getHeight() {
        return height;
    }

    public int getDepth() {
        return depth;
    }

    public int getPrevHeight() {
        return prevHeight;
    }

    public int getPrevDepth() {
        return prevDepth;
    }

    public void setDepth(final int value) {
        depth = value;
    }

    public boolean isMoving() {
        return moving;
    }

    public int getBounceCount() {
        return bounces;
    }

    /**
     * Puts the ball at a racket with a new speed: the bounces start again from 0.
     */
    public void strike(final int atX, final int atHeight, final int atDepth, final int vx, final int vh, final int vd) {
        x = atX;
        height = atHeight;
        depth = atDepth;
        prevHeight = atHeight;
        prevDepth = atDepth;
        velX = vx;
        velHeight = vh;
        velDepth = vd;
        bounces = 0;
    }

    /**
     * The ball is in play.
     */
    public void launch() {
        moving = true;
    }

    public void update() {
        if (!moving) {
            return;
        }
        // Saved before fly so that they hold last frame's values during the checks below.
        prevHeight = height;
        prevDepth = depth;
        final boolean ground = fly();
        GameCanvas.checkFault(this);
        if (ground) {
            ++bounces;
            // The ball stops only when all three speeds reach 0, which the truncating percentages
            // bring about on the ground; with 60, for example, 3 becomes 1 and then 0.
            if (velX == 0 && velDepth == 0 && velHeight == 0) {
                moving = false;
            }
            GameCanvas.judgeBall(this, x, height, depth);
            for (int i = 0; i < players.length; ++i) {
                if (players[i] != null) {
                    players[i].ballBounced();
                }
            }
        }
    }

    /**
     * Moves one frame and returns true when the ball touches the ground. A bounce keeps the court's
     * percentages of the upward speed and of the speed along the ground, and under the court's
     * third number the ball stops bouncing and rolls, touching the ground every frame.
     */
    private boolean fly() {
        // Speeds along the ground change only on frames that touch the ground, so they stay
        // constant in the air.
        x += velX;
        depth += velDepth;
        // Once the ball rolls, height and upward speed are both 0: this block is skipped and every
        // frame counts as a ground contact.
        if (height > 0 || velHeight > 0) {
            height += velHeight;
            velHeight -= GRAVITY;
            if (height > 0) {
                return false;
            }
            height = 0;
            // Example: landing at -500 with a first percentage of 60 rebounds at 300.
            velHeight = -velHeight * GameCanvas.surfaceParamFirst / 100;
            if (velHeight < GameCanvas.surfaceParamThird) {
                velHeight = 0;
            }
        }
        velX = velX * GameCanvas.surfaceParamSecond / 100;
        velDepth = velDepth * GameCanvas.surfaceParamSecond / 100;
        return true;
    }

    /**
     * Fills trajectory by flying a copy of the ball.
     */
    public void predictLanding() {
        // frames ends as the number of fly calls up to and including the one that touches the
        // ground.
        int frames = 1;
        Ball ghost = copy();
        while (!ghost.fly()) {
            ++frames;
        }
        ghost = copy();
        int row = 0;
        for (int frame = 0; row < 5; ++frame) {
            // Rows fall at frame row * frames / 4; with frames 10 that is 0, 2, 5, 7 and 10. In a
            // short flight several rows share one frame, hence the inner loop.
            while (row < 5 && frame == row * frames / 4) {
                ghost.record(trajectory[row++], frame);
            }
            if (row < 5) {
                ghost.fly();
            }
        }
        int frame = frames;
        // From the bounce, the ghost flies until it reaches HIT_HEIGHT, stops rising, or lands
        // again.
        do {
            ++frame;
        } while (!ghost.fly() && ghost.velHeight > 0 && ghost.height < HIT_HEIGHT);
        ghost.record(trajectory[5], frame);
    }

    private Ball copy() {
        final Ball ghost = new Ball(null, 0);
        ghost.x = x;
        ghost.height = height;
        ghost.depth = depth;
        ghost.velX = velX;
        ghost.velHeight = velHeight;
        ghost.velDepth = velDepth;
        return ghost;
    }

    private void record(final int[] row, final int frame) {
        row[0] = x;
        row[1] = depth;
        row[2] = height;
        row[3] = frame;
    }

    /**
     * The highest point the ball reaches from here with this upward speed.
     */
    public int apexHeight(final int vertical) {
        int top = height;
        // Steps the same way as fly. Example: from 0 with 150 the ball rises 150, 82 and 14,
        // topping out at 246.
        for (int v = vertical; v > 0; v -= GRAVITY) {
            top += v;
        }
        return top;
    }

    /**
     * Type 2 marks a high ball, 1 any other; x -118850 hides the marker.
     */
    public void setMarker(final int atX, final int atDepth, final int type) {
        markerX = atX;
        markerDepth = atDepth;
        markerType = type;
    }

    public void drawMarker(final Graphics g) {
        if (markerX != HIDDEN) {
            // Marker types 1 and 2 draw effect frames 2 and 3, the two landing marks.
            drawEffect(g, 1 + markerType, markerX, 0, markerDepth);
        }
    }

    public void draw(final Graphics g) {
        drawEffect(g, 0, x, height, depth);
    }

    public void drawShadow(final Graphics g) {
        drawEffect(g, 1, x, 0, depth);
    }

    /**
     * Draws a frame of the effect sprite at a point of the court.
     */
    protected void drawEffect(final Graphics g, final int frame, final int atX, final int atHeight, final int atDepth) {
        // point is shared scratch space that projectTo fills with screen coordinates.
        GameCanvas.projectTo(point, atX, atHeight, atDepth);
        GameCanvas.effectSprite.drawFrame(g, frame, 0, point[0], point[1], 0, 0, 0);
    }
}
