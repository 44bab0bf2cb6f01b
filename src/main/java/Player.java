/*
 * Runs one player each frame, human or computer. update advances a toss, lets the computer decide
 * through think, moves and clamps the position, and picks the body animation. A serve goes through
 * setAction(1), startToss, chooseShot, hitServe and serveBall. A rally goes through chaseBall,
 * trackBall or think, playBall and hit, which aims the ball with aim. Digits 1 to 9 encode a shot
 * as row * 3 + column + 1, which serveBall and hit decode the same way.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A player on the court: the human one, or the phone's. Its position is the Ball's x and depth,
 * on the ground; velX and velDepth are its run this frame.
 * <p>
 * state: 0 free, 1 waiting to serve, 2 ball tossed, 3 serve struck while the digit is held, 4
 * running to the ball after the shot was chosen, 7 match over.
 */
public final class Player extends Ball {
    /**
     * Ratings 1..5, as the team pick shows them: run speed, pace of the strokes, pace and aim of
     * the serve, aim of the strokes, and how far from the body the racket reaches.
     */
    private static final int SPEED = 0;
    private static final int POWER = 1;
    private static final int SERVE = 2;
    private static final int AIM = 3;
    private static final int REACH = 4;
    /**
     * The phone's own ratings 1..5, set by the level: how soon it runs, how far back to the middle
     * it goes after a shot, how often it aims for the lines, how seldom it misses, and how well it
     * reads where the ball will be before the bounce.
     */
    private static final int REACTION = 0;
    private static final int RECOVERY = 1;
    private static final int AGGRESSION = 2;
    private static final int CONSISTENCY = 3;
    private static final int READING = 4;
    /**
     * shotType values. The digit's row chooses the stroke: top row lob, middle drive, bottom drop
     * shot; a ball met above SMASH_HEIGHT is smashed.
     */
    public static final int DRIVE = 0;
    public static final int SMASH = 1;
    public static final int LOB = 2;
    public static final int DROP = 3;
    private static final int SMASH_HEIGHT = 2000;
    /**
     * NET and CENTRE are the middle entries of the court bounds. BOUNDS_Y[0] and BOUNDS_Y[4] are
     * the two baselines that baseline uses.
     */
    private static final int NET = GameCanvas.BOUNDS_Y[2];
    private static final int CENTRE = GameCanvas.BOUNDS_X[2];
    /**
     * Run directions of pressedDirection: x and depth steps for codes 0..9.
     */
    private static final int[] STEP_X = { 0, 0, 1, 0, -1, 1, -1, 1, -1, 0 };
    /**
     * Codes 0 and 9 stand still; 1 and 3 change depth only, 2 and 4 change x only, and 5 to 8
     * change both.
     */
    private static final int[] STEP_DEPTH = { 0, -1, 0, 1, 0, -1, -1, 1, 1, 0 };
    /**
     * Animations of sprite 1: idle, run, ready. Sprite 0 holds the strokes.
     */
    private static final int IDLE = 0;
    private static final int RUN = 1;
    private static final int READY = 2;
    private static final int TOSS = 0;
    private static final int SERVE_STROKE = 1;
    private static final int FOREHAND = 2;
    private static final int BACKHAND = 3;
    private static final int VOLLEY = 4;
    private static final int SMASH_STROKE = 5;
    public boolean nearSide;
    public boolean deuceCourt;
    public boolean serveFault;
    public boolean tossMissed;
    public int state;
    public int shotType;
    public final int[] screenPos = new int[2];
    public Animation animation;
    private final boolean human;
    private int speed;
    private int[] ratings;
    private int[] aiRatings;
    private boolean receiving;
    private boolean chasing;
    private boolean letGo;
    private int hits;
    /**
     * shot is the chosen digit, or -1 when none is chosen.
     */
    private int shot = -1;
    /**
     * wait is shared: it is the computer's countdown to its toss, then its reaction delay while
     * chasing.
     */
    private int wait;
    private int spotX = CENTRE;
    private int spotDepth;
    private int targetX;
    private int targetDepth;
    private int hitX;
    private int hitDepth;
    private int tossHeight;
    private int tossSpeed;
    /**
     * animSprite and animIndex remember what play last started, so a looping animation is not
     * restarted on every frame.
     */
    private int animSprite;
    private int animIndex;
    private boolean stroking;

    public Player(final GameCanvas canvas, final boolean isHuman, final boolean near, final int rows) {
        super(canvas, rows);
        human = isHuman;
        nearSide = near;
        // The first spot is 300 behind this player's own baseline.
        spotDepth = baseline(300);
        animation = new Animation(GameCanvas.getSprite(human, 1), IDLE, -1);
    }

    public void setSpeed(final int value) {
        speed = value;
    }

    public void setRatings(final int[] values) {
        ratings = values;
    }

    public void setAiRatings(final int[] values) {
        aiRatings = values;
    }

    /**
     * +1 for the near player, -1 for the far one: the way depth grows behind it, and the way x
     * grows to its right.
     */
    private int side() {
        return nearSide ? 1 : -1;
    }

    /**
     * The depth a distance behind this player's baseline.
     */
    private int baseline(final int behind) {
        return nearSide ? GameCanvas.BOUNDS_Y[4] + behind : GameCanvas.BOUNDS_Y[0] - behind;
    }

    private int runSpeed() {
        // Example: speed 40 gives 120 mm a frame at rating 1, 160 at rating 3 and 200 at rating 5.
        return speed * (5 + ratings[SPEED]) / 2;
    }

    /**
     * Stands at the baseline to serve, or further back in the same court to receive. The deuce
     * court is the right half of one's own side; offset moves along the baseline.
     */
    public void placeForServe(final boolean deuce, final int offset, final boolean receiver) {
        // Example: the near player serving in the deuce court stands at CENTRE + 900 + offset, 300
        // behind its baseline. A receiver stands 3300 out and 1000 back.
        final int court = deuce ? side() : -side();
        receiving = receiver;
        spotX = CENTRE + court * ((receiver ? 3300 : 900) + offset);
        spotDepth = baseline(receiver ? 1000 : 300);
        // Position comes before state because stopRally, called through resetState, sets the run
        // target to the current spot, so the computer stays there.
        resetPosition();
        resetState();
        if (!receiver) {
            // Only the server gets state 1 and the toss countdown.
            setAction(1);
        }
        hits = 0;
        shotType = DRIVE;
        setAnimation(receiver ? READY : IDLE, true);
    }

    public void resetPosition() {
        x = spotX;
        depth = spotDepth;
        velX = 0;
        velDepth = 0;
    }

    public void resetState() {
        state = 0;
        serveFault = false;
        tossMissed = false;
        stopRally();
    }

    public void setAction(final int action) {
        state = action;
        tossMissed = false;
        stroking = false;
        // The phone's server waits a moment before its toss.
        wait = 12 + GameCanvas.randomRange(0, 8);
    }

    public void setAnimation(final int index, final boolean loop) {
        play(1, index, loop);
    }

    private void play(final int sprite, final int index, final boolean loop) {
        // A looping animation that is already playing keeps its place; a one-shot animation always
        // restarts.
        if (sprite != animSprite || index != animIndex || !loop) {
            animSprite = sprite;
            animIndex = index;
            animation.setAnimation(GameCanvas.getSprite(human, sprite), index, loop ? -1 : 0);
        }
    }

    public boolean isMoving() {
        // A player counts as moving while it runs, unlike Ball's in-play flag.
        return velX != 0 || velDepth != 0;
    }

    public void startToss() {
        state = 2;
        velX = 0;
        velDepth = 0;
        // The toss tops out after seven frames at 3222, when tossSpeed first drops to -26 and
        // think serves. tossMissed turns on once the ball falls back under 1500.
        tossHeight = 1500;
        tossSpeed = 450;
        stroking = true;
        play(0, TOSS, false);
    }

    /**
     * A digit: during the toss it aims the serve, in a rally it chooses the shot and sends the
     * player after the ball. -1 chooses nothing.
     */
    public void chooseShot(final int button) {
        if (button < 0) {
            return;
        }
        shot = button;
        // During a toss the digit only aims the serve; otherwise it starts the run for the ball.
        if (state != 2) {
            state = 4;
        }
    }

    public void hitServe() {
        state = 3;
        stroking = true;
        play(0, SERVE_STROKE, false);
        GameCanvas.scorePoint();
    }

    public void finishServe() {
        state = 0;
    }

    /**
     * Sends the ball from the toss toward the service box across the diagonal. The digit's column
     * aims at the box's outer side, its middle or the centre line, its row sets the pace; a
     * second serve is slower and safer.
     */
    public void serveBall(final Ball ball) {
        ++hits;
        // No digit, or 0, serves as 5: the middle column and row.
        final int button = shot < 1 ? 5 : shot;
        final int box = deuceCourt ? -side() : side();
        final int lateral = ((button - 1) % 3 - 1) * side();
        final int row = (button - 1) / 3;
        final boolean second = GameCanvas.getServeCount() == 1;
        // Example: serve rating 3 with digit 1 (row 0) gives 10 frames and error 360 + 400 = 760;
        // as a second serve it gives 12 frames and 380.
        int frames = 13 - ratings[SERVE] + 2 * row;
        int error = (6 - ratings[SERVE]) * 120 + (row == 0 ? 400 : 0);
        if (second) {
            frames += 2;
            error /= 2;
        }
        // The ball is struck 200 off in each direction from the player, and no lower than 1800
        // even after a low toss.
        ball.strike(x - side() * 200, Math.max(tossHeight, 1800), depth - side() * 200, 0, 0, 0);
        // The target depth is 5200 past the net. The spread is drawn separately for x and for
        // depth.
        aim(ball, CENTRE + box * 2057 + lateral * 1500 + spread(error), NET - side() * 5200 + spread(error), frames);
        shotType = DRIVE;
    }

    private static int spread(final int error) {
        return GameCanvas.randomRange(-error, error);
    }

    /**
     * Gives the ball the speed that lands it at toX, toDepth in frames, taking more time (a higher
     * arc) until it passes the net's top with 150 mm to spare.
     */
    private static void aim(final Ball ball, final int toX, final int toDepth, final int frames) {
        int time = frames;
        int up;
        int atNet;
        do {
            // Rounded down, so that the ball is on the ground after time frames and not a frame,
            // a long way, later.
            up = (GRAVITY * time * (time - 1) / 2 - ball.height - time + 1) / time;
            // The ball is over the net between frames t and t + 1; the lower of the two must clear it.
            final int t = toDepth == ball.depth ? 0 : (NET - ball.depth) * time / (toDepth - ball.depth);
            atNet = Math.min(ball.height + t * up - GRAVITY * t * (t - 1) / 2, ball.height + (t + 1) * up - GRAVITY * (t + 1) * t / 2);
        } while (atNet < 1150 && ++time < frames + 20);
        // Integer division can leave the landing up to time - 1 mm short of the target on each
        // axis.
        ball.velX = (toX - ball.x) / time;
        ball.velHeight = up;
        ball.velDepth = (toDepth - ball.depth) / time;
    }

    /**
     * The other side has hit: the player goes for the ball where the trajectory says it will be
     * met after its bounce.
     */
    public void chaseBall() {
        final Ball ball = GameCanvas.getBall();
        final int[] meet = ball.trajectory[5];
        chasing = true;
        hitX = meet[0];
        // The meeting depth is kept at least 800 from the net on this player's side.
        hitDepth = nearSide ? Math.max(meet[1], NET + 800) : Math.min(meet[1], NET - 800);
        targetX = hitX;
        targetDepth = hitDepth;
        letGo = false;
        if (!human) {
            // The phone lets a ball go that will land out, reacts late and misreads the ball by its
            // level until the bounce shows where it goes.
            letGo = GameCanvas.isOutside(ball.trajectory[4][0], ball.trajectory[4][1]);
            // The wait is 0 to 4 frames for reaction 5 down to 1, and the misread x spreads by up
            // to 1600 at reading 1.
            wait = 5 - aiRatings[REACTION];
            targetX += spread((5 - aiRatings[READING]) * 400);
        }
    }

    /**
     * The ball has touched the ground: a misread is seen for what it is.
     */
    void ballBounced() {
        if (chasing) {
            targetX = hitX;
            targetDepth = hitDepth;
        }
    }

    public boolean canChooseShot() {
        final Ball ball = GameCanvas.getBall();
        // Only a human chasing a ball that is already on its side of the net may pick a shot.
        return human && chasing && state == 0 && (nearSide ? ball.depth > NET : ball.depth < NET);
    }

    public void trackBall(final Ball ball) {
        // The argument is unused: the run goes to the target set by chaseBall, ballBounced or hit.
        runTo(targetX, targetDepth);
    }

    public void move(final int direction) {
        if (state == 3) {
            // The serve's digit has been let go.
            if (direction == 0) {
                finishServe();
            }
            return;
        }
        int step = runSpeed();
        if (STEP_X[direction] != 0 && STEP_DEPTH[direction] != 0) {
            // 181 / 256 is about 1 / sqrt(2), so diagonals are no faster.
            step = step * 181 / 256;
        }
        // Example: a run speed of 160 becomes 113 on each axis when moving diagonally.
        velX = STEP_X[direction] * step;
        // A server walks along the baseline only.
        velDepth = state == 1 ? 0 : STEP_DEPTH[direction] * step;
    }

    private void runTo(final int toX, final int toDepth) {
        final int dx = toX - x;
        final int dd = toDepth - depth;
        final int distance = GameCanvas.sqrtFixed((long) dx * dx + (long) dd * dd, 30);
        final int step = runSpeed();
        // Within one step the player lands exactly on the target instead of overshooting it.
        if (distance <= step) {
            velX = dx;
            velDepth = dd;
        } else {
            velX = dx * step / distance;
            velDepth = dd * step / distance;
        }
    }

    /**
     * Each frame while this player must hit next: hits the ball once it passes within reach. The
     * human hits only after choosing a shot; the phone lets out balls go and waits for a serve's
     * bounce.
     */
    public void playBall(final Ball ball) {
        // The human waits until a shot is chosen. The computer waits while it is not chasing,
        // while it lets an out ball fly before the bounce, and while receiving a serve that has
        // not yet bounced.
        if (human ? state != 4 : !chasing || letGo && ball.getBounceCount() == 0 || receiving && hits == 0 && ball.getBounceCount() == 0) {
            return;
        }
        final int before = ball.getPrevDepth() - depth;
        final int now = ball.depth - depth;
        // Level means within 400 of the player's depth, or having crossed it since the last frame,
        // so a fast ball is not missed between frames.
        final boolean level = GameCanvas.absInt(now) <= 400 || !GameCanvas.sameSign(before, now);
        // Reach is 750 at rating 1 and 1350 at rating 5; the ball must be between 50 and 2800
        // high.
        if (level && GameCanvas.absInt(ball.x - x) <= 600 + 150 * ratings[REACH] && ball.height >= 50 && ball.height <= 2800) {
            hit(ball);
        }
    }

    private void hit(final Ball ball) {
        // Hitting a serve before its bounce is the receiver's fault.
        serveFault = receiving && hits == 0 && ball.getBounceCount() == 0;
        ++hits;
        final int button = human ? shot : aiShot();
        // Digit 0 counts as the middle. For example, 7 is row 2, column 0: a drop shot to one
        // side.
        final int column = button == 0 ? 1 : (button - 1) % 3;
        final int row = button == 0 ? 1 : (button - 1) / 3;
        int toDepth = NET - side() * 9500;
        // Drive defaults: 9500 past the net in 24 - 2 * POWER frames (14 at rating 5), with an aim
        // error of (6 - AIM) * 200.
        int frames = 24 - 2 * ratings[POWER];
        int error = (6 - ratings[AIM]) * 200;
        final int stroke;
        if (ball.height > SMASH_HEIGHT) {
            shotType = SMASH;
            toDepth = NET - side() * 8000;
            frames = 10;
            stroke = SMASH_STROKE;
        } else {
            shotType = row == 0 ? LOB : row == 2 ? DROP : DRIVE;
            if (shotType == LOB) {
                toDepth = NET - side() * 10000;
                frames = 30;
            } else if (shotType == DROP) {
                toDepth = NET - side() * 3500;
                frames = 18;
            }
            // Before a bounce the stroke is a volley; otherwise it is a forehand when the ball is
            // on the player's right as side() defines it.
            stroke = ball.getBounceCount() == 0 ? VOLLEY : (ball.x - x) * side() >= 0 ? FOREHAND : BACKHAND;
        }
        int toX = CENTRE + ((column - 1) * side()) * 2800;
        boolean net = false;
        // The chance is 6 % at consistency 5 and 30 % at consistency 1.
        if (!human && GameCanvas.randomRange(1, 100) <= (6 - aiRatings[CONSISTENCY]) * 6) {
            // An unforced error: into the net, or long.
            if (GameCanvas.randomRange(0, 1) == 0) {
                net = true;
            } else {
                toDepth -= side() * 2500;
            }
        }
        // The ball leaves from its current x and height, at a depth 300 in front of the player.
        ball.strike(ball.x, ball.height, depth - side() * 300, 0, 0, 0);
        aim(ball, toX + spread(error), toDepth + spread(error), frames);
        if (net) {
            // The same pace, but low: the ball is half way up the net when it gets there.
            final int t = GameCanvas.maxInt(1, (NET - ball.depth) / ball.velDepth);
            ball.velHeight = (500 - ball.height + GRAVITY * t * (t - 1) / 2) / t;
        }
        state = 0;
        chasing = false;
        shot = -1;
        stroking = true;
        play(0, stroke, false);
        if (!human) {
            // Back toward the middle of the baseline, the more so the higher the recovery.
            targetX = CENTRE + (x - CENTRE) * (5 - aiRatings[RECOVERY]) / 5;
            targetDepth = baseline(700);
        }
        GameCanvas.setupPoint(this);
        GameCanvas.resolveServe(this);
    }

    /**
     * The phone's digit: wide of the middle by its aggression, a lob over a player at the net, a
     * drop shot now and then, a drive otherwise.
     */
    private int aiShot() {
        final Player other = GameCanvas.otherPlayer(this);
        int column = 1;
        if (GameCanvas.randomRange(1, 6) <= aiRatings[AGGRESSION]) {
            // With chance aggression in 6 the shot goes to column 0 or 2, a side; otherwise it
            // goes to the middle.
            column = GameCanvas.randomRange(0, 1) * 2;
        }
        int row = 1;
        // The result is a lob half the time when the other player is within 6000 of the net;
        // otherwise it is a drop shot one time in 20.
        if (GameCanvas.absInt(other.depth - NET) < 6000 && GameCanvas.randomRange(0, 1) == 0) {
            row = 0;
        } else if (GameCanvas.randomRange(1, 20) == 1) {
            row = 2;
        }
        // Encoded like a human digit, 1 to 9, so hit decodes it the same way.
        return row * 3 + column + 1;
    }

    /**
     * The phone's serve: fast when its aggression allows on a first serve, slow on a second.
     */
    private int aiServe() {
        // Row 0 is the fastest serve. A second serve always takes row 2, the slowest, and
        // serveBall also halves its error.
        int row = GameCanvas.randomRange(1, 6) <= aiRatings[AGGRESSION] ? 0 : 1;
        if (GameCanvas.getServeCount() == 1) {
            row = 2;
        }
        return row * 3 + GameCanvas.randomRange(1, 3);
    }

    public void stopRally() {
        chasing = false;
        shot = -1;
        velX = 0;
        velDepth = 0;
        // The target becomes where the player stands, so the computer stops running.
        targetX = x;
        targetDepth = depth;
        // States 1, 2 and 7 are kept, so a serve in progress or a finished match is not undone.
        if (state == 3 || state == 4) {
            state = 0;
        }
    }

    public void update() {
        if (state == 7) {
            return;
        }
        if (state == 2) {
            tossHeight += tossSpeed;
            tossSpeed -= GRAVITY;
            tossMissed = tossHeight < 1500;
        }
        // think runs first so that the speed it sets moves the player in this same frame.
        if (!human) {
            think();
        }
        // x stays within 2500 beyond either outer bound. Depth stays at least 600 from the net and
        // at most 5000 behind this player's baseline.
        x = Math.max(GameCanvas.BOUNDS_X[0] - 2500, Math.min(GameCanvas.BOUNDS_X[4] + 2500, x + velX));
        depth += velDepth;
        depth = nearSide ? Math.max(NET + 600, Math.min(baseline(5000), depth)) : Math.min(NET - 600, Math.max(baseline(5000), depth));
        if (state == 1) {
            // A server stays in its half of the baseline.
            final int court = spotX > CENTRE ? 1 : -1;
            // Example: a server 5000 right of centre is put back to 4115, and one 100 right of
            // centre is moved out to 300.
            x = CENTRE + court * Math.max(300, Math.min(4115, (x - CENTRE) * court));
        }
        if (!stroking) {
            if (isMoving()) {
                play(1, RUN, true);
            } else {
                // Standing still shows ready while chasing, or while receiving in match state 2;
                // otherwise it shows idle.
                play(1, chasing || receiving && GameCanvas.getState() == 2 ? READY : IDLE, true);
            }
        }
    }

    /**
     * The phone's player: serves by itself, runs for the ball after its reaction time, and goes
     * back toward the middle between shots.
     */
    private void think() {
        final int matchState = GameCanvas.getState();
        if (matchState == 2 && !receiving) {
            // The countdown set by setAction runs only while state is 1.
            if (state == 1 && --wait <= 0) {
                startToss();
            } else if (state == 2 && tossSpeed <= 0) {
                chooseShot(aiServe());
                hitServe();
            }
            return;
        }
        if (state == 3) {
            // The computer ends its serve on the next frame; a human ends it by letting go of the
            // digit, in move.
            finishServe();
        }
        // The computer runs only in match state 5 when not frozen, and while chasing it first
        // waits out its reaction frames.
        if (matchState == 5 && !GameCanvas.isFrozen() && (!chasing || --wait < 0)) {
            runTo(targetX, targetDepth);
        }
    }

    public void draw(final Graphics g) {
        GameCanvas.projectTo(screenPos, x, 0, depth);
        int flags = 0;
        // The sprite is mirrored when a far player strokes, or otherwise when the player runs
        // toward negative x.
        if (stroking ? !nearSide : velX < 0) {
            flags = Sprite.MIRROR;
        }
        if (animation.draw(g, screenPos[0], screenPos[1], flags, 0, 0) == -1) {
            // The one-shot stroke has ended, so update may choose body animations again.
            stroking = false;
        }
        if (state == 2) {
            // The tossed ball uses effect frame 0 at the toss height, at the same spot serveBall
            // strikes from.
            drawEffect(g, 0, x - side() * 200, tossHeight, depth);
        }
    }
}
