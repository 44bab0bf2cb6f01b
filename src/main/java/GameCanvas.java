/*
 * Runs a whole tennis game on a 128 by 128 full-screen canvas using the Nokia UI and sound APIs. A
 * thread started by the constructor forces a repaint about every 83 ms, and each paint runs
 * updateState, which advances and draws the screen chosen by gameState: splash, sound prompt,
 * title, menus, settings, team pick, tournament bracket, help, credits, loading or match. Key
 * events become bit masks that each frame reads through isPressed and isHeld, and endFrame clears
 * the one-frame bits afterwards. Art, sounds and text come from packed resource files read with
 * loadResource and readEntry, with text decoded once into textCache. During a match updateMatch
 * steps matchState, updates the actor pool, judges bounces, keeps score through recordRally and
 * switchServer, and places everything through a fixed perspective camera; every field is static,
 * so the order in which screens load and free shared data matters.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all instances would share one game; the constructor starts the thread
 * that drives the frames, and the SoundListener callback is left empty.
 */
public final class GameCanvas extends FullCanvas implements Runnable, SoundListener {
    /**
     * Ten names indexed by team number 0 to 9; homeTeam, awayTeam, lineup entries and the
     * team-pick cursor all index this array, and the banner and bracket print from it.
     */
    public static final String[] TEAM_NAMES = { "TANERER", "HEWITT", "JAKES", "ROSTICK", "GOSNET", "CAPAL", "BARAKIS", "REBARO", "KELOTIC", "MENDIAN"};
    /**
     * Five skill values per team, each from 1 to 5; drawRatings draws one dot per point, the home
     * player gets its row unchanged, and ratingsFor adjusts a row by difficulty for the away
     * player.
     */
    public static final int[][] RATINGS = { { 5, 4, 4, 4, 5 }, { 4, 5, 5, 3, 3 }, { 4, 4, 3, 5, 3 }, { 4, 3, 3, 4, 4 }, { 3, 4, 5, 4, 3 }, { 3, 5, 5, 4, 3 }, { 5, 2, 4, 3, 3 }, { 4, 4, 3, 4, 3 }, { 5, 3, 3, 4, 5 }, { 3, 5, 3, 3, 2 }, { 5, 3, 3, 4, 5 } };
    /**
     * A second set of five values per team, handed to the away player through setAiRatings after
     * ratingsFor applies AI_LEVEL_DELTAS.
     */
    public static final int[][] AI_RATINGS = { { 4, 3, 4, 5, 3 }, { 4, 3, 3, 3, 3 }, { 3, 4, 3, 5, 2 }, { 4, 3, 3, 4, 3 }, { 3, 3, 4, 3, 5 }, { 3, 3, 5, 2, 2 }, { 3, 3, 3, 5, 3 }, { 4, 4, 2, 4, 4 }, { 4, 4, 5, 5, 2 }, { 3, 3, 3, 2, 3 } };
    /**
     * Added to a RATINGS row for level 22 (row 0) or level 24 (row 1), then clamped to 1..5.
     */
    public static final int[][] LEVEL_DELTAS = { { -1, -5, -5, -1, -1 }, { -2, -2, -2, 0, 0 } };
    /**
     * Added in the same way to AI_RATINGS rows for the away player's second set of ratings.
     */
    public static final int[][] AI_LEVEL_DELTAS = { { -5, -1, -2, -5, -5 }, { 1, 1, 1, 1, 1 } };
    /**
     * Set at the start of each paint; every draw helper writes through it, so they may run only
     * from the update chain that paint starts.
     */
    public static Graphics graphics;
    static Image splashImage;
    /**
     * Set by showNotify; the title and main menu restart menu music when it is set, and
     * updateMatch opens the pause menu instead.
     */
    private static boolean resumeOnShow;
    /**
     * Records in hideNotify whether music was playing on the title or main menu, so showNotify
     * asks for a restart only in that case.
     */
    private static boolean resumeAfterHide;
    /**
     * Asks showMainMenu to start menu music once; set on the way back from a match and while the
     * bracket hint is shown.
     */
    static boolean musicPending;
    /**
     * Page shown by updateTextPanel, counted from 0.
     */
    private static int textPage;
    /**
     * Character index where the credits page on screen starts.
     */
    private static int scrollOffset;
    /**
     * Start index of the last credits page once the end of the text has been reached, 0 before
     * that.
     */
    private static int scrollEnd;
    private static String creditsText;
    /**
     * Screen x and y where drawBracket found the end of the player's winning connector in the
     * previous round; zeroed each bracket frame before drawing.
     */
    private static int[] winnerLineEnd;
    /**
     * True while the bracket advance animation runs; soft key labels are hidden and select and
     * back are ignored.
     */
    private static boolean confirming;
    /**
     * Set by drawBracket when the advance line has fully grown; updateBracket then starts the next
     * match and clears it.
     */
    private static boolean animDone;
    /**
     * Holds the match result sound for the bracket screen in tournament mode.
     */
    static boolean sfxPending;
    /**
     * Pixels the bracket advance line has grown; drawBracket adds one for each round it draws.
     */
    private static int lineProgress;
    /**
     * State of the open resource file: entry count read from its header, the next entry a
     * streaming read may return, the offset table, the cached entries when opened with keep, and
     * the stream itself when not.
     */
    static int resourceCount;
    static int resourceCursor;
    static int[] resourceOffsets;
    static byte[][] resourceCache;
    static DataInputStream resourceStream;
    /**
     * Raw bytes and end offsets of up to five text tables, kept only while loadText decodes them
     * into textCache.
     */
    private static byte[][] textData;
    private static short[][] textOffsets;
    static String[][] textCache;
    /**
     * Seeded with the clock when the class loads, so random draws differ between runs.
     */
    private static final Random random;
    /**
     * Filled by countSets for drawStats: games won by side 0 and side 1, then total points of each
     * side.
     */
    public static int[] stats;
    public static int[] spareA;
    public static int[] spareB;
    public static boolean running;
    private static Thread gameThread;
    /**
     * Counts paint calls; blink, banner, message and delay timers compare against it.
     */
    public static int frameCounter;
    /**
     * Step counter for runLoadStep; updateTeamPick also reuses it as a window position on the ring
     * of ten teams.
     */
    private static int loadStep;
    /**
     * State drawLoading switches to when loading ends; 10 makes it run loadNextAsset instead of
     * runLoadStep.
     */
    private static int loadTarget;
    private static Image titleImage;
    private static Sprite portraitSprite;
    public static Sprite paletteBank;
    /**
     * Key bit masks from keyToMask: pressed this frame, held down, released this frame whether or
     * not seen held, and released after being held.
     */
    private static int keysPressed;
    private static int keysHeld;
    private static int keysReleasedRaw;
    private static int keysReleased;
    /**
     * Screen state that updateState dispatches on.
     */
    private static int gameState;
    /**
     * Main menu choice plus 2: 2 quick match, 3 and 4 go through settings first with 4 running the
     * bracket, 5 sound menu, 6 help, 7 credits, 8 exit prompt.
     */
    public static int gameMode;
    private static long splashStartTime;
    /**
     * Settings as option indexes: 0 difficulty (level 22 plus the index), 1 games per set (index
     * plus 2), 2 sets (2 times index plus 1), 3 court surface.
     */
    public static int[] selections;
    /**
     * Option strings for each settings row, built in runLoadStep; row 1 holds "2" to "6" and row 2
     * holds "1" and "3", matching how computeRules turns selections into numbers.
     */
    private static String[][] menuOptions;
    public static int menuScroll;
    public static int menuIndex;
    /**
     * Menu indexes that menuChoice steps over, or null for none.
     */
    private static int[] hiddenItems;
    public static String[] menuItems;
    public static String menuTitle;
    /**
     * Key masks setMenu chooses for moving the cursor back and forward.
     */
    private static int upKeys;
    private static int downKeys;
    private static Animation portraitAnimation;
    /**
     * Team chosen first on the team-pick screen, or -1 before that pick.
     */
    private static int pendingTeam;
    public static int homeTeam;
    public static int awayTeam;
    /**
     * True once a tournament match has been played; changes the bracket screen's keys, labels and
     * hints.
     */
    private static boolean matchPlayed;
    /**
     * Lineup slot of the player's team in the tournament; shifting it right by the round number
     * gives its entry in that round.
     */
    public static int selectedSlot;
    /**
     * Eight team numbers for the bracket, -1 for an empty slot.
     */
    public static int[] lineup;
    /**
     * One row per round with 8, 4 and 2 entries; entries i and i+1 for even i are one match and
     * hold games won, and both 0 means not played.
     */
    public static int[][] bracket;
    /**
     * Round the player plays next, 0 to 2; 3 means the final was won.
     */
    public static int currentRound;
    public static int lineupSize;
    public static int[] draftPicks;
    /**
     * Static screens repaint only when this is set; handlers set it after any visible change.
     */
    public static boolean redraw;
    /**
     * True between hideNotify and showNotify; isPausePressed treats it as a pause press.
     */
    public static boolean hidden;
    public static boolean soundOn;
    /**
     * One Sound object reused for every clip; playSound reloads it with new data each time.
     */
    static Sound music;
    /**
     * Seven clips read from /d2 entries 5 to 11; playSound ids 5 to 11 map to indexes 0 to 6.
     */
    static byte[][] soundData;
    /**
     * Background fill of the court image per surface, indexed by surfaceType.
     */
    public static final int[] COURT_COLORS;
    /**
     * Court lines along the depth axis in world units; BOUNDS_Y[2], 18300, is the net, which
     * ballZone and judgeBall test against, and setBounds stores indexes into this array.
     */
    public static final int[] BOUNDS_Y;
    /**
     * Court lines across the court in world units; setBounds stores indexes into this array.
     */
    public static final int[] BOUNDS_X;
    /**
     * Display text for 0 to 3 points of a game.
     */
    public static final String[] POINT_NAMES;
    /**
     * Frames added to the pause after a point when a flash message was up; set by drawFlash,
     * cleared at the next serve.
     */
    private static int extraDelay;
    /**
     * Extra frames of pause after the match-winning point, so drawOverlay can show its end
     * messages.
     */
    private static int matchEndDelay;
    /**
     * Cleared by the text and prompt states of updateMatch so the soft key bar is not drawn over
     * them.
     */
    private static boolean showSoftKeys;
    /**
     * Written into palette entry 11 of each player's sprites, one value per surface.
     */
    public static final int[] SURFACE_PALETTE_COLORS;
    /**
     * Pool of 12 updatable objects; players are added too, so Player is a subtype of Ball. Empty
     * slots hold null.
     */
    protected static Ball[] actors;
    /**
     * Perspective set by setCamera: distance added to the depth term, scale factor, and sine and
     * cosine of the tilt at scale 128.
     */
    public static int cameraDistance;
    public static int cameraScale;
    private static long sinAngle;
    private static long cosAngle;
    /**
     * When set, updateCamera moves the camera after the ball and the home player.
     */
    protected static boolean cameraFollow;
    /**
     * Camera origin inside the 146 by 130 court image: rest position, current position, pan step
     * per axis and frames between pan steps.
     */
    protected static int defaultCamX;
    protected static int defaultCamY;
    protected static int cameraX;
    protected static int cameraY;
    protected static int panY;
    protected static int panX;
    protected static int panPeriod;
    /**
     * Camera x the ball asks for and camera x the home player asks for; updateCameraFollow picks
     * between them.
     */
    private static int targetCamX;
    private static int playerCamX;
    /**
     * Sign of the last lateral speed seen by followBall or followPlayer; a change of sign
     * recenters the camera.
     */
    private static int ballDirection;
    /**
     * Screen positions of the ball last frame, the ball now and the home player.
     */
    private static int[] prevBallScreen;
    private static int[] ballScreen;
    private static int[] playerScreen;
    /**
     * Projected left and right corners of the baseline at depth 30185, computed in
     * initCameraBounds; toScreen scales by the distance between them.
     */
    static int[] courtCornerA;
    static int[] courtCornerB;
    protected static Ball ball;
    protected static Player homePlayer;
    public static Sprite[] homeSprites;
    public static Sprite iconSprite;
    public static Sprite courtSprite;
    public static Sprite effectSprite;
    /**
     * Court surface 0 to 2, copied from selections[3].
     */
    protected static int surfaceType;
    /**
     * Three integers for the surface, parsed from text table 4 in buildCourtImage.
     */
    public static int surfaceParamSecond;
    public static int surfaceParamThird;
    public static int surfaceParamFirst;
    private static Player awayPlayer;
    private static Player[] players;
    /**
     * Side, as a nearSide value, of the player due to play the ball next; setupPoint flips it to
     * the hitter's opponent on each hit.
     */
    private static boolean receiverSide;
    /**
     * Player serving the current game; switchServer changes it.
     */
    private static Player server;
    /**
     * Match sub-state: 2 serve, 5 rally, 7 statistics, 8 result, 9 pause menu, 10 and 14 text
     * panels, 11 and 12 prompts, 13 opening curtain.
     */
    public static int matchState;
    /**
     * matchState the pause menu goes back to on resume.
     */
    private static int stateBeforePause;
    private static Sprite[] awaySprites;
    /**
     * Signed distance from the last checked bounce to the nearer bound line on each axis, set by
     * isOutside and read by rollOut; setupPoint puts -118850 in both at each hit.
     */
    private static int hitDy;
    private static int hitDx;
    /**
     * Hits in the current point, the serve included; 1 means only the serve has been struck.
     */
    private static int hitCount;
    /**
     * Hits counted since resetStats.
     */
    private static int rallyCount;
    /**
     * Why the point stopped: bit 1 net, 2 out, 4 wrong half, 8 set by flagServeFault, 16 double
     * bounce, 32 read by hasFlag32. Any set bit freezes play until scorePoint clears it at the
     * next serve.
     */
    private static int stateFlags;
    /**
     * Frame the point ended, for the pause before the next serve.
     */
    private static int lastPointFrame;
    /**
     * Frame drawOverlay times the match-end messages from; drawFlash keeps moving it forward while
     * a flash is up.
     */
    private static int messageFrame;
    /**
     * Next phase of loadNextAsset.
     */
    private static int loadPhase;
    /**
     * Indexes into BOUNDS_X and BOUNDS_Y of the area where the next bounce counts as in.
     */
    private static int boundLeft;
    private static int boundBottom;
    private static int boundRight;
    private static int boundTop;
    /**
     * Scratch output of countSets for writing tournament results.
     */
    private static int[] setSummary;
    /**
     * Games needed for a set, and the number of sets the match is played over.
     */
    private static int winsNeeded;
    private static int maxSets;
    public static Sprite extraSprite;
    /**
     * Points per set, game and side; side 0 is the home player, as the banner and drawResult read
     * it. switchServer grows it when a set runs past its rows.
     */
    private static byte[][][] points;
    /**
     * Games won per set and side, and sets won per side.
     */
    private static byte[][] games;
    private static byte[] sets;
    /**
     * Index of the current game within the set and of the current set.
     */
    private static int gameNumber;
    private static int setNumber;
    /**
     * 0 for a first serve, 1 for a second serve.
     */
    private static int serveAttempt;
    private static boolean matchOver;
    /**
     * Texts drawn over the frozen court after a point: what happened, the score or game news, and
     * a short flash message.
     */
    private static String pointMessage;
    private static String rallyMessage;
    private static String flashMessage;
    /**
     * Frame the flash message appeared.
     */
    private static int flashStart;
    /**
     * Cached banner image; scoreboardDirty asks slideBanner to redraw it.
     */
    private static Image scoreboardImage;
    private static boolean scoreboardDirty;
    /**
     * Soft key labels during a match; a left label starting with 'a' is drawn as a down arrow.
     */
    private static String leftSoftKey;
    private static String rightSoftKey;
    /**
     * Banner position: 1 to 5 while sliding in, negative while sliding out, -118850 when done for
     * this serve.
     */
    private static int bannerSlide;
    /**
     * Frame the current serve setup began, for the banner timeout.
     */
    private static long serveStamp;
    /**
     * 1 while drawFlash shows a message; blocks pausing and the point overlay.
     */
    private static int flashShowing;
    private static int breakPointCount;
    /**
     * Serve statistics per row and serving side (sideIndex): rows 0 and 4 count first and second
     * serves struck, 1 and 5 points that went past the serve or were won by the server, 3 and 7
     * points won by the server, 2 and 6 serves that bounced twice unreturned, 8 points lost on the
     * second serve.
     */
    private static int[][] statCounts;
    /**
     * Set at the start of drawFrame and cleared once the ball is drawn, so the ball is drawn once,
     * in depth order between the players.
     */
    private static boolean ballToDraw;
    /**
     * Court background drawn once per match by buildCourtImage.
     */
    private static Image courtImage;
    /**
     * Top and bottom edges of the black curtain that opens from the middle before a first serve.
     */
    private static int curtainTop;
    private static int curtainBottom;
    /**
     * Bracket screen art from /d2 entry 4.
     */
    static Image panelImage;

    static {
        winnerLineEnd = new int[2];
        textData = new byte[5][];
        textOffsets = new short[5][];
        textCache = new String[5][];
        random = new Random(System.currentTimeMillis());
        stats = new int[32];
        spareA = new int[8];
        spareB = new int[8];
        selections = new int[4];
        menuScroll = 0;
        matchPlayed = false;
        lineup = new int[8];
        // Round rows of 8, 4 and 2 entries, all 0 until results are written.
        bracket = new int[][] { { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0 } };
        draftPicks = new int[4];
        soundOn = false;
        music = null;
        soundData = new byte[7][];
        COURT_COLORS = new int[] { 15692642, 3705526, 7978536 };
        // Index 2 here is the net depth every net and half test uses.
        BOUNDS_Y = new int[] { 6415, 11900, 18300, 24700, 30185 };
        BOUNDS_X = new int[] { 3660, 4970, 9085, 13200, 14510 };
        POINT_NAMES = new String[] { "0", "15", "30", "40" };
        SURFACE_PALETTE_COLORS = new int[] { -5618136, -13018773, -11372243 };
        sinAngle = 0L;
        cosAngle = 0L;
        prevBallScreen = new int[2];
        ballScreen = new int[2];
        playerScreen = new int[2];
        courtCornerA = new int[2];
        courtCornerB = new int[2];
        setSummary = new int[8];
        statCounts = new int[9][2];
    }

    /**
     * gameState 1 makes the first paint load the splash art and the sounds.
     */
    public GameCanvas() {
        running = true;
        gameState = 1;
        init();
    }

    private void init() {
        redraw = false;
        frameCounter = 0;
        resetKeys();
        // The thread only drives repaints, so the game logic runs inside paint.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Mirrors a keypad direction for the player on the far side.
     */
    public static int remapIndex(final int index) {
        // Swaps 1 and 3, 2 and 4, 5 and 8, 6 and 7; 0, 9 and any other value pass through, and
        // applying it twice gives the input back. Example: the 3 that pressedDirection gives for
        // key 8 becomes 1 on the far side.
        int n = index;
        if (index == 3) {
            n = 1;
        } else if (index == 8) {
            n = 5;
        } else if (index == 7) {
            n = 6;
        } else if (index == 6) {
            n = 7;
        } else if (index == 5) {
            n = 8;
        } else if (index == 1) {
            n = 3;
        } else if (index == 4) {
            n = 2;
        } else if (index == 2) {
            n = 4;
        }
        return n;
    }

    /**
     * One frame: update and draw the current screen, clear single-frame key bits, count the frame.
     */
    protected final void paint(final Graphics g) {
        graphics = g;
        // Once running is false nothing is updated or drawn.
        if (!running) {
            return;
        }
        updateState();
        // Runs after the update, so each press is seen by exactly one update.
        endFrame();
        frameCounter++;
    }

    protected final void hideNotify() {
        hidden = true;
        redraw = true;
        // Only the title (4) and main menu (7) track music, since those screens restart it when
        // shown again.
        if (gameState == 4 || gameState == 7) {
            if (music != null && music.getState() == Sound.SOUND_PLAYING) {
                resumeAfterHide = true;
                return;
            }
            resumeAfterHide = false;
        }
    }

    protected final void showNotify() {
        // Every other screen reads resumeOnShow as true after a return; the match turns it into a
        // pause.
        resumeOnShow = true;
        if (gameState == 4 || gameState == 7) {
            resumeOnShow = resumeAfterHide;
        }
        // Keys held through the interruption are dropped so no stale press acts after the return.
        resetKeys();
        hidden = false;
    }

    private static void clearScreen(final int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 128, 128);
    }

    private static void drawSplash() {
        clearScreen(0);
        graphics.drawImage(splashImage, 15, 40, 0);
        final int step;
        // runLoadStep does one loading step per splash frame; the splash ends only when it returns
        // -1 and then a key is pressed or 3000 ms have passed since the splash began.
        if ((step = runLoadStep()) == -1 && (anyPressed() || System.currentTimeMillis() - splashStartTime >= 3000L)) {
            splashImage = null;
            gameState = 3;
        }
        // A step of -1 draws the bar full.
        drawProgress(16776960, 104, 100, 3, step);
    }

    /**
     * Returns 0 for mask 65536, 1 for mask 49184 (32768, the fire bits and key 5), -1 otherwise;
     * the prompt redraws every frame it is shown.
     */
    private static int drawPrompt(final String text) {
        clearScreen(0);
        final int length = text.length();
        int newlines = 0;
        for (int i = 0; i < length; ++i) {
            if (text.charAt(i) == '\n') {
                ++newlines;
            }
        }
        // Raises the text one font line per newline so several lines stay near the centre; anchor
        // 17 is top and horizontal centre.
        Sprite.drawString(graphics, text, 64, 64 - newlines * Sprite.font.getHeight(), 17);
        // The left label (row 4) goes with result 1 and the right label (row 5) with result 0.
        Sprite.drawString(graphics, text(0, 4), 2, 126, 36);
        Sprite.drawString(graphics, text(0, 5), 126, 126, 40);
        if (isPressed(65536)) {
            return 0;
        }
        if (isPressed(49184)) {
            return 1;
        }
        return -1;
    }

    public static int scale83(final int value) {
        return value * 83;
    }

    private static void loadState(final int target) {
        loadStep = 0;
        // A negative target only resets loadStep, which lets the splash run the steps without
        // leaving state 2.
        if (target >= 0) {
            loadTarget = target;
            // State 8 shows drawLoading until the steps end, then switches to loadTarget.
            gameState = 8;
            stopSound();
        }
        System.gc();
    }

    private static Image toImage(final byte[] data) {
        return Image.createImage(data, 0, data.length);
    }

    private static int runLoadStep() {
        // Ten calls in a row finish the work: steps 1, 3, 5 and 7 load and the rest only collect
        // garbage; the result is loadStep * 100 / 9 after the increment (11, 22 up to 100), and -1
        // on the tenth call.
        if (loadStep == 1) {
            resumeOnShow = false;
            // Caches all of /d1 and holds it until step 5 closes it, so steps 3 and 5 can read
            // entries in any order.
            loadResource("/d1", true);
            // Only the splash path, state 2, needs the title image.
            if (gameState == 2) {
                titleImage = toImage(readEntry(9, false));
            }
        } else if (loadStep == 3) {
            // Table 1 is cleared by releaseMenus and loaded again here when coming back from a
            // match; table 0 is loaded on the first pass.
            if (textData[0] == null) {
                loadText(0, readEntry(7, false), readEntry(8, false));
            }
            if (textData[1] == null) {
                loadText(1, readEntry(5, false), readEntry(6, false));
            }
            // Row 0 holds the three difficulty names and row 3 the three surface names.
            menuOptions = new String[4][];
            menuOptions[0] = textRange(1, 22, 24);
            menuOptions[1] = new String[5];
            for (int i = 2; i <= 6; ++i) {
                menuOptions[1][i - 2] = String.valueOf(i);
            }
            menuOptions[2] = new String[2];
            for (int i = 1; i < 3; ++i) {
                menuOptions[2][i - 1] = String.valueOf(i * 2 - 1);
            }
            menuOptions[3] = textRange(1, 25, 27);
        } else if (loadStep == 5) {
            // Portrait art comes from cached /d1 entry 13, after which the cache is dropped.
            portraitSprite = new Sprite();
            portraitSprite.load(readEntry(13, false), 0);
            closeResource();
            portraitSprite.configure(Sprite.CACHE);
            // loadNextAsset drops paletteBank during a match, so it is loaded again here by a
            // streaming read of entry 10.
            if (paletteBank == null) {
                paletteBank = new Sprite();
                loadResource("/d1", false);
                paletteBank.load(readEntry(10, false), 0);
                closeResource();
            }
            portraitSprite.setPalette(paletteBank.getPalette(0), 0, null);
        } else if (loadStep == 7) {
            extraSprite = new Sprite();
        } else {
            System.gc();
        }
        if (loadStep++ > 8) {
            return -1;
        }
        return loadStep * 100 / 9;
    }

    /**
     * Frees menu art and table 1 before a match; runLoadStep must run again before any menu uses
     * them, which the path through states 5 and 6 does.
     */
    private static void releaseMenus() {
        menuOptions = null;
        clearText(1);
        portraitSprite = null;
        portraitAnimation = null;
        panelImage = null;
    }

    private static void startTeamSelect() {
        // Flag 2 moves the cursor with left and right.
        setMenu(2, TEAM_NAMES, text(1, 9), null);
        pendingTeam = -1;
        // Restarts the window position updateTeamPick keeps in loadStep.
        loadStep = 0;
        menuIndex = 0;
        if (portraitAnimation == null) {
            portraitAnimation = new Animation(portraitSprite, 4, -1);
        } else {
            portraitAnimation.setAnimation(portraitSprite, 4, -1);
        }
        // Recolors the portrait with the palette of the team under the cursor.
        portraitSprite.setPalette(paletteBank.getPalette(menuIndex), 0, null);
        draftPicks[0] = -1;
        draftPicks[1] = -1;
        draftPicks[2] = -1;
        draftPicks[3] = -1;
        gameState = 13;
        redraw = true;
    }

    private static void resetLineup() {
        // Starts a new tournament: empty slots, empty bracket, then the team pick fills the
        // lineup.
        selectedSlot = -1;
        for (int i = 0; i < lineup.length; ++i) {
            lineup[i] = -1;
        }
        resetBracket();
        startTeamSelect();
        redraw = true;
    }

    private static void loadPanel() {
        gameState = 17;
        // The panel image is read from /d2 once and kept until releaseMenus.
        if (panelImage == null) {
            loadResource("/d2", false);
            panelImage = toImage(readEntry(4, false));
            closeResource();
        }
        redraw = true;
    }

    private static void initSettings() {
        gameState = 12;
        menuIndex = 0;
        // Defaults: first difficulty, "3" games a set, "1" set, first surface.
        for (int i = 0; i < selections.length; ++i) {
            selections[i] = ((i == 1) ? 1 : 0);
        }
        redraw = true;
    }

    private static void showMainMenu() {
        // Flag 1 moves the cursor with up and down; the menu holds rows 2 to 8 of table 1.
        setMenu(1, textRange(1, 2, 8), text(1, 1), null);
        gameState = 7;
        matchPlayed = false;
        redraw = true;
        // Starts menu music once after a match, then clears the request.
        if (musicPending) {
            playSound(5, 1);
        }
        musicPending = false;
    }

    private static void restartMatch() {
        // The old match and menu data are freed before initMatch allocates new score arrays, and
        // loadState(10) leaves the rest of the loading to loadNextAsset over the following frames.
        releaseMatch();
        releaseMenus();
        System.gc();
        initMatch();
        surfaceType = selections[3];
        loadState(10);
    }

    private static void drawLoading() {
        clearScreen(0);
        final int step;
        // Target 10 is the match, which uses its own loader.
        if (loadTarget == 10) {
            step = loadNextAsset();
        } else {
            step = runLoadStep();
        }
        if (step == -1) {
            // Drops the menu arrays before the target state builds its own.
            clearMenu();
            gameState = loadTarget;
        }
        Sprite.drawString(graphics, text(0, 7), 64, 107, 17);
        drawProgress(16776960, 120, 100, 2, step);
    }

    private static void drawTitle() {
        clearScreen(0);
        // Restarts menu music after the application was hidden while music played here.
        if (resumeOnShow && soundOn) {
            playSound(5, 1);
            resumeOnShow = false;
        }
        graphics.drawImage(titleImage, 64, 64, 3);
        Sprite.drawString(graphics, "\u00a9 2006 ACME GAMES", 64, 127, 33);
        // The prompt blinks, shown 6 frames of every 12.
        if (frameCounter % 12 < 6) {
            Sprite.drawString(graphics, text(0, 6), 64, 103, 17);
        }
        // Mask 32 is key 5, which the fire key sets too.
        if (isPressed(32)) {
            titleImage = null;
            showMainMenu();
        }
    }

    private static void updateMatchScreen() {
        final int result;
        // -1 keeps playing; any other value is the next gameState, entered after the match data is
        // freed.
        if ((result = updateMatch()) != -1) {
            releaseMatch();
            System.gc();
            gameState = result;
        }
    }

    private static void updateState() {
        switch (gameState) {
            // Cases 1 and 2 break to drawSplash below; every other case returns.
            case 1:
                // A streaming read of entry 4 only; loadState(-1) resets loadStep without leaving
                // this path, so the splash starts at step 0 in this same frame.
                loadResource("/d1", false);
                splashImage = toImage(readEntry(4, false));
                closeResource();
                loadState(-1);
                initSounds();
                splashStartTime = System.currentTimeMillis();
                gameState = 2;
                break;
            case 2:
                break;
            case 3: {
                final int choice;
                // Result 0 turns sound off and result 1 turns it on.
                if ((choice = drawPrompt(text(1, 0))) == 0) {
                    soundOn = false;
                    gameState = 4;
                } else if (choice == 1) {
                    soundOn = true;
                    gameState = 4;
                }
                // Called every frame of the prompt, but playSound does nothing until soundOn is
                // set, which happens in the frame that leaves this state.
                playSound(5, 1);
                return;
            }
            case 4:
                drawTitle();
                return;
            case 5:
                // A match returns 5 when leaving; menus are reloaded through runLoadStep before
                // state 6.
                loadState(6);
                musicPending = true;
                return;
            case 6:
                // Builds the main menu and handles its first frame of input at once.
                showMainMenu();
                updateMainMenu();
                return;
            case 7:
                updateMainMenu();
                return;
            case 8:
                drawLoading();
                return;
            case 9:
                updateSoundMenu();
                return;
            case 10:
                // Leaves one frame between the end of loading and the first updateMatch.
                gameState = 11;
                return;
            case 11:
                updateMatchScreen();
                return;
            case 12:
                updateSettings();
                return;
            case 13:
                updateTeamPick();
                return;
            case 15:
                // Reloads menu data after a tournament match, then state 16 opens the bracket.
                loadState(16);
                return;
            case 16:
                matchPlayed = true;
                loadPanel();
                // Falls through to the bracket screen.
            case 17:
                updateBracket();
                return;
            case 19: {
                final int choice;
                if ((choice = drawPrompt(text(0, 16))) == 0) {
                    // Goes to state 6 rather than 7 so the main menu is rebuilt.
                    gameState = 6;
                    return;
                }
                if (choice == 1) {
                    GloftTO2007.exitGame();
                    return;
                }
                return;
            }
            case 20:
                updateCredits();
                return;
            case 21:
                updateTextPanel(1);
                return;
            case 22:
                updateTextPanel(0);
                return;
            default:
                return;
        }
        drawSplash();
    }

    private static void updateSettings() {
        // Up and down move among the four rows and wrap: up from row 0 goes to row 3.
        if (isPressed(1028)) {
            redraw = true;
            if (menuIndex == 0) {
                menuIndex = selections.length - 1;
            } else {
                --menuIndex;
            }
        } else if (isPressed(2304)) {
            redraw = true;
            if (menuIndex == selections.length - 1) {
                menuIndex = 0;
            } else {
                ++menuIndex;
            }
        }
        // Left and right cycle the row's option and wrap: right on "6" games goes back to "2".
        if (isPressed(4112)) {
            redraw = true;
            if (selections[menuIndex] == 0) {
                selections[menuIndex] = menuOptions[menuIndex].length - 1;
            } else {
                --selections[menuIndex];
            }
        } else if (isPressed(8256)) {
            redraw = true;
            if (selections[menuIndex] == menuOptions[menuIndex].length - 1) {
                selections[menuIndex] = 0;
            } else {
                ++selections[menuIndex];
            }
        } else {
            // Select and back are read only in a frame without a left or right press.
            if (isPressed(49184)) {
                redraw = true;
                if (gameMode == 3) {
                    startTeamSelect();
                    return;
                }
                if (gameMode == 4) {
                    resetLineup();
                    return;
                }
                if (gameMode == 2) {
                    restartMatch();
                }
                return;
            }
            if (isPressed(65536)) {
                showMainMenu();
                return;
            }
        }
        // Rows sit at y 44, 59, 74 and 89, 15 px apart.
        if (redraw) {
            drawScreen(text(1, 17), text(0, 1), text(0, 0));
            final String[] labels = textRange(1, 18, 21);
            int y = 34;
            for (int row = 0; row < 4; ++row) {
                drawMenuRow(labels[row], menuOptions[row], 4, y + 10, selections[row], menuIndex == row);
                y += 15;
            }
            redraw = false;
        }
    }

    private static void drawArrow(final int x, final int y, final int dir) {
        final int[] p0 = { x, y };
        final int[] p1 = { x, y };
        final int[] p2 = { x, y };
        // Direction 0 is a left-pointing triangle with its tip at x, 1 a right-pointing one with
        // its tip at x+4, 3 a downward one centred on x; other values move no point, so only the
        // outline of a collapsed triangle is drawn.
        switch (dir) {
            case 0:
                p1[0] += 4;
                p2[0] += 4;
                p1[1] -= 4;
                p2[1] += 4;
                break;
            case 1:
                p0[0] += 4;
                p1[1] -= 4;
                p2[1] += 4;
                break;
            case 3:
                p0[0] -= 4;
                p1[0] += 4;
                p2[1] += 4;
                break;
            default:
                break;
        }
        // Fills with lines that shrink by one pixel at each end per step, then the outline is
        // drawn over them.
        switch (dir) {
            case 0:
                graphics.setColor(-256);
                for (int k = 0; k <= 4; ++k) {
                    graphics.drawLine(p1[0] - k, p1[1] + k, p2[0] - k, p2[1] - k);
                }
                break;
            case 1:
                graphics.setColor(-256);
                for (int k = 0; k <= 4; ++k) {
                    graphics.drawLine(p1[0] + k, p1[1] + k, p2[0] + k, p2[1] - k);
                }
                break;
            case 3:
                graphics.setColor(-256);
                for (int k = 0; k <= 4; ++k) {
                    graphics.drawLine(p0[0] + k, p0[1] + k, p1[0] - k, p1[1] + k);
                }
                break;
            default:
                break;
        }
        // setColor keeps the low 24 bits, so -256 and -16777216 act as plain RGB values.
        graphics.setColor(-16777216);
        graphics.drawLine(p0[0], p0[1], p1[0], p1[1]);
        graphics.drawLine(p0[0], p0[1], p2[0], p2[1]);
        graphics.drawLine(p2[0], p2[1], p1[0], p1[1]);
    }

    private static void drawMenuRow(final String label, final String[] options, final int x, final int y, final int value, final boolean selected) {
        // The bar is 11 px tall from 3 px above y; width grows with the option text so the arrows
        // hug it.
        final int top = y - 3;
        int width;
        if (options != null) {
            width = Sprite.font.stringWidth(options[value]) + 10;
        } else {
            width = 0;
        }
        if (selected) {
            graphics.setColor(16736256);
        } else {
            graphics.setColor(5723991);
        }
        graphics.fillRect(0, top, 128, 11);
        if (options != null) {
            // The left arrow's tip sits 8 px before the option text, which is right-aligned at x
            // 118 (anchor 24); the right arrow stays at x 122.
            drawArrow(121 - width - 2 + 1, y + 2, 0);
            drawArrow(122, y + 2, 1);
        }
        if (label != null) {
            Sprite.drawString(graphics, label, x, y - 1, 20);
        }
        if (options != null) {
            Sprite.drawString(graphics, options[value], 118, y - 1, 24);
        }
    }

    private static void setMenu(final int flags, final String[] items, final String title, final int[] hidden) {
        menuItems = items;
        menuTitle = title;
        hiddenItems = hidden;
        menuIndex = 0;
        upKeys = 0;
        downKeys = 0;
        menuScroll = 0;
        // Flag bit 1 steers with up (or key 2) and down (or key 8); bit 2 with left (or key 4) and
        // right (or key 6).
        if ((flags & 1) != 0) {
            upKeys |= 0x404;
            downKeys |= 0x900;
        }
        if ((flags & 2) != 0) {
            upKeys |= 0x1010;
            downKeys |= 0x2040;
        }
    }

    private static void clearMenu() {
        menuItems = null;
        menuTitle = null;
        hiddenItems = null;
    }

    private static void drawScreen(final String title, final String rightLabel, final String leftLabel) {
        clearScreen(12045798);
        graphics.setColor(1738215);
        graphics.fillRect(0, 0, 128, 16);
        if (title != null) {
            // Centres the title across the 128 px width in the 16 px title bar.
            final int x = (128 - Sprite.stringWidth(title)) / 2;
            Sprite.drawString(graphics, title, x, 4, 0);
        }
        drawSoftKeys(rightLabel, leftLabel, false);
    }

    /**
     * Moves through the current menu. Returns the chosen entry, -2 for back, or -3 when the cursor has moved.
     */
    private static int menuChoice(final boolean draw, final String rightLabel, final String leftLabel) {
        // A menuIndex of -1, set by pause sub-screens, restarts at 0 and counts as a move, which
        // forces a full redraw.
        int delta = 0;
        int skipped = 1;
        final int previous = menuIndex;
        if (isPressed(upKeys)) {
            delta = -1;
        } else if (isPressed(downKeys)) {
            delta = 1;
        }
        if (delta != 0 || menuIndex == -1) {
            if (menuIndex == -1) {
                menuIndex = 0;
            }
            // Steps in the chosen direction, wrapping at both ends, until the index is not in
            // hiddenItems: with item 3 hidden, down from 2 lands on 4.
            while (skipped != 0) {
                menuIndex += delta;
                if (menuIndex == -1) {
                    menuIndex = menuItems.length - 1;
                } else if (menuIndex == menuItems.length) {
                    menuIndex = 0;
                }
                skipped = 0;
                if (hiddenItems != null) {
                    for (int i = 0; i < hiddenItems.length && (skipped = ((hiddenItems[i] == menuIndex) ? 1 : 0)) == 0; ++i) {}
                }
            }
        }
        int result = -1;
        // A move returns -3 even if select was pressed in the same frame, so a choice needs a
        // frame without cursor movement.
        if (previous != menuIndex) {
            while (skipped != 0) {
                if (menuIndex == 0) {
                    menuIndex = menuItems.length - 1;
                } else {
                    --menuIndex;
                }
                skipped = 0;
                if (hiddenItems != null) {
                    for (int i = 0; i < hiddenItems.length && (skipped |= ((hiddenItems[i] == menuIndex) ? 1 : 0)) == 0; ++i) {}
                }
            }
            result = -3;
        } else {
            if (isPressed(49184)) {
                return menuIndex;
            }
            if (isPressed(65536)) {
                return -2;
            }
        }
        // With draw false, callers that paint their own screen still use this input handling.
        if (draw) {
            if (result == -3 || redraw) {
                drawScreen(menuTitle, null, null);
            }
            if (result == -3 || redraw) {
                // Rows share 100 px under the title bar and the block is centred: seven items give
                // 14 px rows starting at y 19.
                final int rowHeight = 100 / menuItems.length;
                final int top = 18 + (100 - menuItems.length * rowHeight) / 2;
                for (int i = 0; i < menuItems.length; ++i) {
                    final int rowY = top + (i - menuScroll) * rowHeight;
                    if (i == menuIndex) {
                        graphics.setColor(16736256);
                    } else {
                        graphics.setColor(5723991);
                    }
                    graphics.fillRect(16, rowY, 95, 13);
                    Sprite.drawString(graphics, menuItems[i], 19, rowY + 3, 20);
                }
                drawSoftKeys(rightLabel, leftLabel, false);
            }
        }
        return result;
    }

    private static void drawProgress(final int color, final int y, final int width, final int height, final int percent) {
        graphics.setColor(1738215);
        // Two lines frame the bar; the fill is percent of width, and -1 fills it all.
        final int left = (128 - width) / 2;
        graphics.drawLine(left, y - 2, left + width, y - 2);
        graphics.drawLine(left, y + height + 1, left + width, y + height + 1);
        int n = percent;
        if (n == -1) {
            n = 100;
        }
        graphics.setColor(color);
        graphics.fillRect(left, y, n * width / 100, height);
    }

    private static void drawSoftKeys(final String rightLabel, final String leftLabel, final boolean keepBackground) {
        // Parameters come right label first; keepBackground skips the bar fill so the match keeps
        // the court behind the labels.
        if (!keepBackground) {
            graphics.setColor(1738215);
            graphics.fillRect(0, 118, 128, 10);
        }
        if (leftLabel != null && leftLabel.length() != 0) {
            // A left label starting with 'a' becomes a down arrow at x 6.
            if (leftLabel.charAt(0) == 'a') {
                drawArrow(6, 122, 3);
            } else {
                Sprite.drawString(graphics, leftLabel, 2, 127, 36);
            }
        }
        if (rightLabel != null && rightLabel.length() != 0) {
            Sprite.drawString(graphics, rightLabel, 127, 127, 40);
        }
    }

    private static void randomizeLineup() {
        // Draws the away team again until it differs from the home team, then plays with default
        // rules on a random surface.
        homeTeam = randomRange(0, 9);
        do {
            awayTeam = randomRange(0, 9);
        } while (homeTeam == awayTeam);
        selections[0] = 0;
        selections[1] = 1;
        selections[2] = 0;
        selections[3] = randomRange(0, 2);
        restartMatch();
    }

    private static void updateMainMenu() {
        // No right label; the left label is row 2 of table 0.
        final int choice = menuChoice(true, null, text(0, 2));
        redraw = false;
        // Restarts menu music after the application was hidden while music played.
        if (resumeOnShow && soundOn) {
            playSound(5, 1);
            resumeOnShow = false;
        }
        if (choice >= 0) {
            gameMode = choice + 2;
            clearMenu();
            if (gameMode == 2) {
                randomizeLineup();
                return;
            }
            if (gameMode == 3 || gameMode == 4) {
                initSettings();
                return;
            }
            if (gameMode == 5) {
                openSoundMenu();
                return;
            }
            if (gameMode == 6) {
                openHelp();
                return;
            }
            if (gameMode == 7) {
                showCredits();
                return;
            }
            if (gameMode == 8) {
                gameState = 19;
            }
        }
    }

    private static void showCredits() {
        scrollOffset = 0;
        scrollEnd = 0;
        menuIndex = 0;
        redraw = true;
        textPage = 0;
        creditsText = text(1, 36);
        // Row 36 of table 1 must contain "X.X.X"; those five characters are replaced by a fixed
        // string.
        final int index = creditsText.indexOf("X.X.X");
        creditsText = new StringBuffer().append(creditsText.substring(0, index)).append("1.0.8").append(creditsText.substring(index + 5)).toString();
        gameState = 20;
    }

    private static void openSoundMenu() {
        menuIndex = 0;
        redraw = true;
        gameState = 9;
    }

    private static void openHelp() {
        textPage = 0;
        menuIndex = 0;
        redraw = true;
        gameState = 22;
    }

    private static void updateSoundMenu() {
        if (redraw) {
            drawScreen(text(1, 5), text(0, 1), text(0, 2));
            // Option 0 of the sound row means on.
            drawMenuRow(text(1, 28), textRange(0, 12, 13), 4, 44, soundOn ? 0 : 1, menuIndex == 0);
            drawMenuRow(text(0, 17), null, 4, 74, 0, menuIndex == 1);
            redraw = false;
        }
        if (isPressed(1028)) {
            if (menuIndex == 0) {
                menuIndex = 1;
            } else {
                --menuIndex;
            }
            redraw = true;
            return;
        }
        if (isPressed(2304)) {
            if (menuIndex == 1) {
                menuIndex = 0;
            } else {
                ++menuIndex;
            }
            redraw = true;
            return;
        }
        if (isPressed(65536)) {
            showMainMenu();
            return;
        }
        // On the sound row, left, right or select toggle sound and stop or start menu music at
        // once.
        if (menuIndex == 0 && (isPressed(4112) || isPressed(8256) || isPressed(49184))) {
            soundOn = !soundOn;
            if (!soundOn) {
                stopSound();
            } else {
                playSound(5, 1);
            }
            redraw = true;
            return;
        }
        // The second row opens text panel kind 1 in state 21.
        if (menuIndex == 1 && isPressed(49184)) {
            gameState = 21;
            textPage = 0;
            redraw = true;
        }
    }

    private static int updateTextPanel(final int kind) {
        // Kind 0 shows rows 20 to 22 of table 0 as three pages, kind 1 rows 18 and 19 as two
        // pages; the left label is hidden on the last page.
        if (redraw) {
            clearScreen(0);
            Sprite.drawString(graphics, text(0, ((kind == 0) ? 20 : 18) + textPage), 64, 20, 17);
            drawSoftKeys(text(0, 1), (textPage == ((kind == 0) ? 3 : 2) - 1) ? null : text(0, 2), false);
            redraw = false;
        }
        // Inside a match (gameState 11) back returns -1 so updateMatch reopens the pause menu;
        // elsewhere it goes to the main or sound menu.
        if (isPressed(65536)) {
            if (gameState == 11) {
                return -1;
            }
            if (kind == 0) {
                showMainMenu();
            } else {
                openSoundMenu();
            }
            return 0;
        }
        // Select moves one page forward and stops at the last.
        if (isPressed(49184)) {
            if (textPage < ((kind == 0) ? 3 : 2) - 1) {
                ++textPage;
            }
            redraw = true;
        }
        return 0;
    }

    /**
     * Updates the about screen.
     */
    private static void updateCredits() {
        // Shows eight lines per page. On select, the first loop pass skips the current page
        // without drawing and the second measures and draws the next one; scrollOffset is put back
        // to the page start after drawing. Once no newline is left, scrollEnd keeps the last page
        // start, so further presses redraw that page and the left label goes away.
        int start = scrollOffset;
        boolean pressed = isPressed(49184);
        if (redraw || pressed) {
            while (true) {
                int lines = 0;
                while (lines < 8) {
                    int newline;
                    if ((newline = creditsText.substring(scrollOffset).indexOf('\n')) != -1) {
                        // A newline at the current position counts as one empty line.
                        if (creditsText.charAt(scrollOffset) == '\n') {
                            ++scrollOffset;
                        } else {
                            scrollOffset = newline + scrollOffset + 1;
                        }
                        ++lines;
                        continue;
                    }
                    if (scrollEnd == 0) {
                        scrollEnd = start;
                    }
                    scrollOffset = creditsText.length();
                    break;
                }
                if (!pressed) {
                    final String footer = (scrollEnd == 0) ? text(0, 2) : null;
                    drawScreen(text(1, 7), text(0, 1), footer);
                    graphics.setColor(0);
                    graphics.fillRect(0, 16, 128, 102);
                    Sprite.drawString(graphics, creditsText.substring((scrollEnd == 0) ? start : scrollEnd, scrollOffset), 64, 20, 17);
                    redraw = false;
                    scrollOffset = start;
                    break;
                }
                start = scrollOffset;
                pressed = false;
            }
        }
        if (isPressed(65536)) {
            creditsText = null;
            showMainMenu();
        }
    }

    /**
     * Updates the player pick.
     */
    private static void updateTeamPick() {
        final int picked;
        if ((picked = menuChoice(false, null, null)) == -2) {
            // Back after the first pick returns to picking the first team with the cursor on it;
            // back before it returns to settings.
            if (pendingTeam != -1) {
                final int savedTeam = pendingTeam;
                startTeamSelect();
                menuIndex = savedTeam;
                portraitSprite.setPalette(paletteBank.getPalette(menuIndex), 0, null);
                return;
            }
            clearMenu();
            gameState = 12;
            menuIndex = 0;
            redraw = true;
            return;
        }
        if (picked == -3) {
            redraw = true;
            // Each move recolors the portrait and starts a random one of animations 4 to 7.
            portraitSprite.setPalette(paletteBank.getPalette(menuIndex), 0, null);
            portraitAnimation.setAnimation(portraitSprite, 4 + randomRange(0, 3), -1);
            // loadStep stays up to four places behind menuIndex on a ring of 10: from loadStep 0,
            // moving to index 4 makes it 1, and moving back to 1 makes it 0.
            int first = loadStep;
            if (loadStep > menuIndex) {
                first -= 10;
            }
            if (menuIndex - first >= 4) {
                loadStep = ++loadStep % 10;
            } else if (menuIndex == first && --loadStep < 0) {
                loadStep = 9;
            }
        } else if (picked >= 0 && menuIndex >= 0) {
            // The second pick makes the match: the first pick becomes homeTeam and this one
            // awayTeam.
            if (pendingTeam != -1) {
                homeTeam = pendingTeam;
                awayTeam = menuIndex;
                clearMenu();
                restartMatch();
                return;
            }
            // A tournament takes one pick: the team goes to a random slot 0 to 7 and fillLineup
            // draws the other seven.
            if (gameMode == 4) {
                selectedSlot = randomRange(0, 7);
                lineup[selectedSlot] = picked;
                fillLineup();
                lineupSize = lineup.length;
                loadPanel();
                return;
            }
            // In an exhibition the first pick is hidden for the second, and the cursor starts on a
            // team that is not it.
            pendingTeam = picked;
            menuTitle = text(1, 10);
            hiddenItems = new int[] { pendingTeam };
            if (pendingTeam == 0) {
                menuIndex = 1;
            } else {
                menuIndex = 0;
            }
            portraitSprite.setPalette(paletteBank.getPalette(menuIndex), 0, null);
            redraw = true;
        }
        if (redraw) {
            drawScreen(menuTitle, text(0, 1), text(0, 2));
            // Ratings of the team under the cursor; the name box changes color once the first team
            // is chosen.
            drawRatings(65, 35, menuIndex, true);
            if (pendingTeam != -1) {
                graphics.setColor(16736256);
            } else {
                graphics.setColor(1613039);
            }
            graphics.fillRect(7, 80, 50, 13);
            Sprite.drawString(graphics, TEAM_NAMES[menuIndex], 32, 82, 17);
            drawArrow(1, 86, 0);
            drawArrow(58, 86, 1);
        }
        // Drawn every frame, not only on redraw, because the portrait animates.
        drawPlayerCard(16, 40);
        redraw = false;
    }

    private static void drawPlayerCard(final int x, final int y) {
        graphics.setColor(12045798);
        graphics.fillRoundRect(x - 8, y - 20, 45, 54, 5, 5);
        graphics.setColor(1738215);
        graphics.drawRoundRect(x, y, 30, 34, 5, 5);
        graphics.setColor(-2500135);
        graphics.fillRoundRect(x + 2, y + 2, 28, 32, 5, 5);
        // When draw returns -1 the next animation of the sprite starts, going back to 0 after the
        // last, so the portrait cycles through its animations.
        if (portraitAnimation.draw(graphics, x + 16, y + 30, 0, 0, 0) == -1) {
            final int index;
            if ((index = portraitAnimation.getAnimationIndex()) < portraitAnimation.getSprite().animations.length - 1) {
                portraitAnimation.setAnimation(portraitSprite, index + 1, -1);
                return;
            }
            portraitAnimation.setAnimation(portraitSprite, 0, -1);
        }
    }

    /**
     * Fills the lineup with players drawn at random from those left.
     */
    private static void fillLineup() {
        // Counts filled slots first so the loop knows how many teams are still to be drawn.
        int filled = 0;
        for (int i = 0; i < lineup.length; ++i) {
            if (lineup[i] != -1) {
                ++filled;
            }
        }
        int remaining = lineup.length - filled;
        while (remaining != 0) {
            // Each pass draws a rank 0..N-1 among the N teams not yet in the lineup and puts the
            // team with that rank in the first empty slot.
            final int target = randomRange(0, 10 - (lineup.length - remaining) - 1);
            int count = 0;
            // Teams are ranked in increasing number: with one team in slot 5, nine teams are free
            // and the first draw is from 0 to 8. After the loop eight different teams fill the
            // lineup.
            for (int team = 0; team < 10; ++team) {
                int slot;
                for (slot = 0; slot < lineup.length && team != lineup[slot]; ++slot) {}
                if (slot == lineup.length && count++ == target) {
                    for (int free = 0; free < lineup.length; ++free) {
                        if (lineup[free] == -1) {
                            lineup[free] = team;
                            break;
                        }
                    }
                    remaining--;
                    break;
                }
            }
        }
        // Keeps the player's slot if one was set; otherwise a random one.
        if (selectedSlot == -1) {
            selectedSlot = randomRange(0, 7);
        }
    }

    private static void drawRatings(final int x, final int y, final int team, final boolean show) {
        int top = y;
        if (show) {
            // Five bars 12 px apart; dots sit at fixed x 102 to 122, one filled color per point of
            // rating and the other color for the rest, so a rating of 3 gives three filled dots.
            for (int i = 0; i < 5; ++i) {
                graphics.setColor(8618883);
                graphics.drawLine(x, top, x + 63 - 1, top);
                graphics.setColor(5723991);
                graphics.fillRect(x, top + 1, 63, 12);
                Sprite.drawString(graphics, text(1, 12 + i), x + 2, top + 2, 20);
                for (int dot = 0; dot < 5; ++dot) {
                    if (dot + 1 <= RATINGS[team][i]) {
                        graphics.setColor(-256);
                    } else {
                        graphics.setColor(-1);
                    }
                    graphics.fillRect(102 + dot * 5, top + 2 - 1, 3, 9);
                }
                top += 12;
            }
        }
    }

    private static boolean rowHasData(final int round) {
        // Scores of 0 to 0 count as no data.
        for (int i = 0; i < bracket[round].length; ++i) {
            if (bracket[round][i] != 0) {
                return true;
            }
        }
        return false;
    }

    private static void seedRound(final int round) {
        // Gives each pair a random winner with 2 games; the player's pair is overwritten
        // afterwards by updateMatch.
        for (int i = 0; i < bracket[round].length; i += 2) {
            if (randomRange(0, 99) < 50) {
                bracket[round][i] = 2;
            } else {
                bracket[round][i + 1] = 2;
            }
        }
    }

    private static int siblingOf(final int i) {
        // Other entry of the same match: 4 gives 5 and 5 gives 4.
        if (i / 2 * 2 == i) {
            return i + 1;
        }
        return i - 1;
    }

    /**
     * Goes back through the bracket to find the lineup slot of a match's winner.
     */
    private static int winnerSlot(final int round, final int slot) {
        // At each earlier round the two entries feeding this one are compared and the higher score
        // followed, ties going to the even entry. Example: round 2 slot 1 checks round 1 entries 2
        // and 3; if 3 is higher it checks round 0 entries 6 and 7 and returns the higher one's
        // index as the lineup slot.
        if (round == 0) {
            return slot;
        }
        int pos = slot * 2;
        if (bracket[round - 1][pos] < bracket[round - 1][pos + 1]) {
            ++pos;
        }
        return winnerSlot(round - 1, pos);
    }

    private static void resetBracket() {
        for (int round = 0; round < bracket.length; ++round) {
            for (int i = 0; i < bracket[round].length; ++i) {
                bracket[round][i] = 0;
            }
        }
        currentRound = 0;
        confirming = false;
        animDone = false;
        matchPlayed = false;
    }

    private static void updateBracket() {
        int y = 19;
        int finished = 0;
        int roundPending = 0;
        // Pending means the player won the last match: currentRound moved on and the new round has
        // no results yet.
        if (currentRound < 3 && matchPlayed && !rowHasData(currentRound)) {
            roundPending = 1;
        }
        String rightLabel;
        String leftLabel;
        // Before the first match, back draws a new lineup and select starts; after a win the
        // labels come from rows 4 and 5; after the final only a left label remains.
        if (!matchPlayed) {
            rightLabel = text(0, 1);
            leftLabel = text(0, 2);
        } else if (currentRound < 3) {
            rightLabel = text(0, 5);
            leftLabel = text(0, 4);
        } else {
            rightLabel = null;
            leftLabel = text(0, 2);
            finished = 1;
            roundPending = 1;
        }
        // Soft key labels disappear during the advance animation.
        if (confirming) {
            rightLabel = null;
            leftLabel = null;
        }
        drawScreen(text(1, 11), rightLabel, leftLabel);
        // Lineup names in two groups of four with 1 px extra after the fourth; the player's slot
        // gets a frame.
        for (int i = 0; i < lineupSize; ++i) {
            graphics.setColor(16736256);
            graphics.fillRect(3, y, 55, 11);
            Sprite.drawString(graphics, TEAM_NAMES[lineup[i]], 6, y + 1, 0);
            if (i == selectedSlot) {
                graphics.setColor(16776960);
                graphics.drawRect(3, y - 1, 54, 11);
            }
            y += 12 + (i == 3 ? 1 : 0);
        }
        winnerLineEnd[1] = 0;
        winnerLineEnd[0] = 0;
        // Starts the rounds at x 58, y 25, 8 px per round column, 90 px tall.
        drawBracket(58, 25, 8, 90, bracket, 0, 8618883, 16776960);
        String roundLabel;
        // No round label once the final is won.
        if ((roundLabel = currentRound >= 3 ? "" : text(1, 30 + currentRound)) != "") {
            graphics.setColor(5723991);
            graphics.fillRect(77, 18, 50, 23);
            Sprite.drawString(graphics, roundLabel, 102, 20, 17);
        }
        graphics.drawImage(panelImage, 96, 58, 20);
        // Hint row 34 after the final is won, 35 after a win, 33 when the round just played still
        // holds results, meaning the player lost. The deferred sound plays once: 7 after a win, 6
        // after a loss, as updateMatch chose.
        if (!confirming && matchPlayed) {
            String hint;
            if (finished != 0) {
                hint = text(1, 34);
                if (sfxPending) {
                    playSound(7, 1);
                    sfxPending = !sfxPending;
                }
            } else if (roundPending != 0) {
                hint = text(1, 35);
                if (sfxPending) {
                    playSound(7, 1);
                    sfxPending = !sfxPending;
                }
            } else {
                hint = text(1, 33);
                if (sfxPending) {
                    playSound(6, 1);
                    sfxPending = !sfxPending;
                }
            }
            int newlines = 0;
            for (int i = 0; i < hint.length(); ++i) {
                if (hint.charAt(i) == '\n') {
                    ++newlines;
                }
            }
            // A four-line hint (three newlines) gets a box 13 px taller.
            final int extra = (newlines == 3) ? 13 : 0;
            graphics.setColor(16736256);
            graphics.drawRect(10, 45, 108, 48 + extra);
            graphics.setColor(5723991);
            graphics.fillRect(11, 46, 107, 47 + extra);
            Sprite.drawString(graphics, hint, 64, 54, 17);
            // Makes the next main menu restart music.
            musicPending = true;
        }
        // Back before the first match draws a new lineup; back after a match in an unfinished
        // tournament resets the bracket and leaves. After the final back does nothing and select
        // leaves.
        if (isPressed(65536) && !confirming) {
            if (!matchPlayed) {
                resetLineup();
            } else if (finished == 0) {
                resetBracket();
                showMainMenu();
            }
        } else if (isPressed(49184) && !confirming) {
            confirming = true;
            lineProgress = 0;
            // After a loss the current round's results are wiped so the same round is played
            // again.
            if (roundPending == 0 && rowHasData(currentRound)) {
                for (int i = 0; i < bracket[currentRound].length; ++i) {
                    bracket[currentRound][i] = 0;
                }
            }
        }
        if (animDone) {
            if (finished == 0) {
                homeTeam = lineup[selectedSlot];
                // Example: slot 5 in round 1 is entry 2; its sibling entry 3 is fed by round 0
                // entries 6 and 7, and the higher of those gives the opponent's lineup slot.
                awayTeam = lineup[winnerSlot(currentRound, siblingOf(selectedSlot >> currentRound))];
                clearMenu();
                restartMatch();
            }
            confirming = false;
            animDone = false;
            return;
        }
        // lineProgress grows by 3 a frame, so it passes 50 about 17 frames after select.
        if (finished != 0 && confirming && lineProgress > 50) {
            resetBracket();
            showMainMenu();
        }
    }

    /**
     * Draws one round of the bracket and then the next, with the player's advance animation.
     */
    private static void drawBracket(final int x, final int y, final int width, final int height, final int[][] data, final int round, final int baseColor, final int highlightColor) {
        int cursor = y;
        int upperColor = baseColor;
        int lowerColor = baseColor;
        // The recursion stops after the last round row.
        if (round > data.length - 1) {
            return;
        }
        // Spacing between one round's lines: round 0 has 90 / 7 = 12, round 1 (73 px tall) 24,
        // round 2 (44 px tall) 44 plus 4 = 48.
        int step = height / (data[round].length - 1);
        if (round == 2) {
            step += 4;
        }
        for (int i = 0; i < data[round].length; i += 2) {
            // The entry with the higher score gets highlightColor; equal scores leave the colors
            // as they were.
            if (data[round][i] > data[round][i + 1]) {
                upperColor = highlightColor;
                lowerColor = baseColor;
            } else if (data[round][i] < data[round][i + 1]) {
                upperColor = baseColor;
                lowerColor = highlightColor;
            }
            graphics.setColor(upperColor);
            graphics.drawLine(x, cursor, x + width, cursor);
            graphics.drawLine(x + width, cursor, x + width, cursor + step / 2);
            final int lower = cursor + step;
            graphics.setColor(lowerColor);
            graphics.drawLine(x, lower, x + width, lower);
            graphics.drawLine(x + width, lower, x + width, lower - step / 2);
            // The player's entry in this round: slot 5 is entry 2 in round 1.
            final int selected = selectedSlot / (1 << round);
            if (round == currentRound - 1 && (i == selected && upperColor == highlightColor || i + 1 == selected && lowerColor == highlightColor)) {
                winnerLineEnd[0] = x + width;
                winnerLineEnd[1] = lower - step / 2;
            }
            // For the player's pair in the current round both feeding lines grow, first along the
            // horizontal then along the vertical toward the middle; animDone is set when the
            // vertical reaches half a step, e.g. at 8 + 6 = 14 in round 0.
            if (confirming && round == currentRound && (i == selected || i + 1 == selected)) {
                graphics.setColor(16776960);
                if (lineProgress < width) {
                    graphics.drawLine(x, lower, x + lineProgress, lower);
                } else {
                    final int grow = lineProgress - width < step / 2 ? lineProgress - width : step / 2;
                    graphics.drawLine(x, lower, x + width, lower);
                    graphics.drawLine(x + width, lower, x + width, lower - grow);
                }
                if (lineProgress < width) {
                    graphics.drawLine(x, lower - step, x + lineProgress, lower - step);
                } else {
                    final int grow = lineProgress - width < step / 2 ? lineProgress - width : step / 2;
                    graphics.drawLine(x, lower - step, x + width, lower - step);
                    graphics.drawLine(x + width, lower - step, x + width, lower - step + grow);
                    if (grow == step / 2) {
                        animDone = true;
                    }
                }
            }
            cursor = lower + step;
        }
        // The last round also draws the stub to the winner, highlighted once one side leads.
        if (data[round].length == 2) {
            graphics.setColor((upperColor == lowerColor) ? baseColor : highlightColor);
            graphics.drawLine(x + width, cursor - step * 3 / 2, x + width * 2, cursor - step * 3 / 2);
        }
        // Each level adds one to lineProgress; the call for round 3 returns before adding, so
        // three are added per frame.
        drawBracket(x + width, y + step / 2, width, height - step - 5, bracket, round + 1, baseColor, highlightColor);
        ++lineProgress;
    }

    public final void run() {
        // Each pass forces one paint, then yields until 83 ms have passed, about 12 frames a
        // second; a negative elapsed time ends the wait if the clock goes back.
        while (running) {
            final long started = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();
            // Waits out the rest of the 83 ms frame.
            for (long elapsed = System.currentTimeMillis() - started; elapsed < 83L && elapsed >= 0L; elapsed = System.currentTimeMillis() - started) {
                Thread.yield();
            }
        }
    }

    protected final void keyReleased(final int keyCode) {
        // keysReleased reports only keys that were held; the raw mask clears held bits at
        // endFrame, so a press and release inside one frame still shows as pressed for that frame.
        final int mask = this.keyToMask(keyCode);
        if ((keysHeld & mask) != 0) {
            keysReleased |= mask;
        }
        keysReleasedRaw |= mask;
    }

    protected final void keyPressed(final int keyCode) {
        final int mask = this.keyToMask(keyCode);
        // Sets the key's pressed and held bits; a repeat within the same frame changes nothing.
        if ((keysHeld & mask) == 0 || (keysPressed & mask) == 0) {
            keysPressed |= mask;
            keysHeld |= mask;
        }
    }

    /**
     * Clears the key state.
     */
    private static void resetKeys() {
        // Held keys are dropped too, so a key still down acts again only after a new press.
        keysPressed = 0;
        keysHeld = 0;
        keysReleasedRaw = 0;
        keysReleased = 0;
    }

    private static void endFrame() {
        // Held bits lose released keys before the release mask is zeroed; pressed and released
        // bits last one frame.
        keysHeld &= ~keysReleasedRaw;
        keysPressed = 0;
        keysReleasedRaw = 0;
        keysReleased = 0;
    }

    private static boolean isHeldOrPressed(final int mask) {
        // Pressed bits count too, so a tap that began and ended within one frame is seen.
        if (((keysHeld | keysPressed) & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isHeld(final int mask) {
        if ((keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isPressed(final int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isReleased(final int mask) {
        if ((keysReleased & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean anyPressed() {
        if (keysPressed != 0) {
            return true;
        }
        return false;
    }

    /**
     * Turns a key code into a mask: bits 0 to 9 for the digits, then directions and soft keys.
     */
    private int keyToMask(final int keyCode) {
        // Codes -7 and -6 give 65536 and 32768, which the screens read as back and, inside 49184,
        // as select. Digit codes are matched before game actions, so key 2 alone gives 4; the
        // direction masks let pressedDirection steer with arrows as with digits.
        switch (keyCode) {
            case -7:
                return 65536;
            case -6:
                return 32768;
            case KEY_POUND:
                return 524288;
            case KEY_STAR:
                return 262144;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                // Game actions UP, LEFT, RIGHT and DOWN return a dedicated bit plus a digit bit:
                // 1028 = 1024 | 4 (key 2), 4112 = 4096 | 16 (key 4), 8256 = 8192 | 64 (key 6),
                // 2304 = 2048 | 256 (key 8). A menu test on 1028 therefore also matches key 2.
                switch (this.getGameAction(keyCode)) {
                    case UP:
                        return 1028;
                    case LEFT:
                        return 4112;
                    case RIGHT:
                        return 8256;
                    case DOWN:
                        return 2304;
                    case FIRE:
                        return 16416;
                    default:
                        // Unmapped keys give 0 and are invisible to every test.
                        return 0;
                }
        }
    }

    /**
     * Opens a resource file from the JAR.
     */
    private static void loadResource(final String path, final boolean keep) {
        // Layout: a 16-bit little-endian count, then that many 32-bit little-endian offsets, then
        // the data. Entry i runs from offset i to offset i+1, so count - 1 entries can be read.
        closeResource();
        // Any exception is swallowed; a missing file leaves resourceCount at 0 from closeResource,
        // so later reads return null.
        try {
            resourceStream = new DataInputStream(GloftTO2007.instance.getClass().getResourceAsStream(path));
            resourceCount = (resourceStream.read() & 0xFF);
            resourceCount += (resourceStream.read() & 0xFF) << 8;
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; ++i) {
                resourceOffsets[i] = (resourceStream.read() & 0xFF);
                resourceOffsets[i] += (resourceStream.read() & 0xFF) << 8;
                resourceOffsets[i] += (resourceStream.read() & 0xFF) << 16;
                resourceOffsets[i] += (resourceStream.read() & 0xFF) << 24;
            }
            if (keep) {
                resourceCache = new byte[resourceCount][];
                // With keep, entries are read back to back with no skipping, so the data must
                // follow the table in entry order; empty entries stay null and the stream is
                // closed.
                for (int i = 0; i < resourceCount - 1; ++i) {
                    int size;
                    if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                        resourceCache[i] = new byte[size];
                        resourceStream.readFully(resourceCache[i]);
                    }
                }
                resourceStream.close();
                resourceStream = null;
                System.gc();
            } else {
                // Without keep the stream stays open and readEntryInto moves forward through it.
                resourceCursor = 0;
            }
        } catch (Exception ex) {}
        System.gc();
    }

    /**
     * Closes the current resource file.
     */
    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception ex) {}
        }
        resourceOffsets = null;
        resourceCache = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Reads an entry of the current resource file.
     */
    private static byte[] readEntryInto(final int index, final byte[] buffer) {
        byte[] result = null;
        // The last index has no end offset, so it and anything outside the table return null, as
        // do empty entries.
        if (index >= 0 && index < resourceCount - 1) {
            final int size;
            if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
                return null;
            }
            if (resourceCache == null) {
                try {
                    // A stream cannot go back: entries must be requested in rising order, and an
                    // earlier one returns null.
                    if (index < resourceCursor) {
                        return null;
                    }
                    final int skip;
                    // Skips from the start of the cursor entry to the wanted one: with cursor 0,
                    // entry 4 skips offsets[4] - offsets[0] bytes.
                    if ((skip = resourceOffsets[index] - resourceOffsets[resourceCursor]) > 0) {
                        resourceStream.skipBytes(skip);
                    }
                    // A passed buffer is filled to its whole length, so it must match the entry
                    // size.
                    if (buffer == null) {
                        result = new byte[size];
                    } else {
                        result = buffer;
                    }
                    resourceStream.readFully(result);
                    resourceCursor = index + 1;
                } catch (Exception ex) {}
                System.gc();
                return result;
            }
            // Cached reads can come in any order and return the stored array itself.
            result = resourceCache[index];
            return result;
        }
        return null;
    }

    private static byte[] readEntry(final int index, final boolean unused) {
        // The second argument is ignored.
        return readEntryInto(index, null);
    }

    /**
     * Loads a text table from its resource entries.
     */
    private static void loadText(final int index, final byte[] data, final byte[] offsets) {
        textData[index] = data;
        int count;
        // With an offsets entry: a 16-bit little-endian count, then that many 16-bit little-endian
        // end offsets.
        if (offsets != null) {
            count = ((offsets[0] & 0xFF) | (offsets[1] & 0xFF) << 8);
            textOffsets[index] = new short[count];
            int pos = 2;
            for (int i = 0; i < count; ++i) {
                textOffsets[index][i] = (short) ((offsets[pos++] & 0xFF) + ((offsets[pos++] & 0xFF) << 8));
            }
        } else {
            // Without one, each zero byte ends a string and its offset is the position after that
            // byte.
            count = 0;
            for (int i = 0; i < textData[index].length; ++i) {
                if (textData[index][i] == 0) {
                    ++count;
                }
            }
            textOffsets[index] = new short[count];
            int pos = 0;
            for (int i = 0; i < textData[index].length; ++i) {
                if (textData[index][i] == 0) {
                    textOffsets[index][pos++] = (short) (i + 1);
                }
            }
        }
        // Every string is decoded now and the raw bytes freed, so text() reads only textCache
        // afterwards.
        textCache[index] = new String[count];
        for (int i = 0; i < count; ++i) {
            textCache[index][i] = decodeText(index, i);
        }
        textData[index] = null;
        textOffsets[index] = null;
    }

    private static void clearText(final int index) {
        textOffsets[index] = null;
        textData[index] = null;
        textCache[index] = null;
    }

    private static String text(final int table, final int row) {
        // The table must have been loaded by loadText and not cleared.
        return textCache[table][row];
    }

    private static String decodeText(final int table, final int row) {
        // Rows outside the table give "".
        if (row >= 0 && row < textOffsets[table].length) {
            // Each offset is one past a string's end byte, so a string runs from the previous
            // offset to this one minus one: data "AB", 0, "C", 0 gives offsets 3 and 5, so row 0
            // is "AB" and row 1 is "C". Bytes are decoded with the platform default encoding.
            final int start = (row == 0) ? 0 : (textOffsets[table][row - 1] & 0xFFFF);
            int length;
            if ((length = (textOffsets[table][row] & 0xFFFF) - start - 1) == 0) {
                return "";
            }
            return new String(textData[table], start, length);
        }
        return "";
    }

    private static String[] textRange(final int table, final int from, final int to) {
        // Both bounds are included: textRange(1, 2, 8) gives seven strings.
        final String[] result = new String[to - from + 1];
        for (int i = 0; i < result.length; ++i) {
            result[i] = text(table, i + from);
        }
        return result;
    }

    public static final boolean sameSign(final int a, final int b) {
        // Zero has no sign here, so a zero on either side gives false.
        if ((a > 0 && b > 0) || (a < 0 && b < 0)) {
            return true;
        }
        return false;
    }

    public static final int absInt(final int value) {
        return Math.abs(value);
    }

    public static final long absLong(final long value) {
        return Math.abs(value);
    }

    public static final int minInt(final int value1, final int value2) {
        return Math.min(value1, value2);
    }

    public static final int maxInt(final int value1, final int value2) {
        return Math.max(value1, value2);
    }

    public static final int randomRange(final int min, final int max) {
        // Both bounds are included: randomRange(0, 9) returns a non-negative draw modulo 10. Equal
        // bounds return the bound without drawing.
        if (max != min) {
            int next;
            if ((next = random.nextInt()) < 0) {
                next *= -1;
            }
            return min + next % (max - min + 1);
        }
        return max;
    }

    public static final int signOrOne(final long value) {
        // Zero counts as positive.
        if (value >= 0L) {
            return 1;
        }
        return -1;
    }

    public static final int sign(final long value) {
        if (value > 0L) {
            return 1;
        }
        if (value == 0L) {
            return 0;
        }
        return -1;
    }

    private static int roundShift(final long value) {
        // Divides by 128 rounding halves up: 192 gives 2, 191 gives 1; the shift floors negative
        // values.
        return (int) (value + 64L >> 7);
    }

    /**
     * Approximate sine, at scale 128, of an angle in tenths of a degree.
     */
    private static int sinApprox(final int angle) {
        // 804 is about 2π times 128 and 3600 tenths make a full turn, so t is the angle in radians
        // at scale 128; the result is t - t³/6 rescaled, with 98304 = 6 × 128². For 173, t is 38
        // and the sine 38.
        final int t = 804 * angle / 3600;
        return t - t * t * t / 98304;
    }

    /**
     * Approximate cosine, at scale 128, of an angle in tenths of a degree.
     */
    private static int cosApprox(final int angle) {
        // 128 - t²/(2 × 128); for 173 this gives 128 - 1444 / 256 = 123.
        final int t = 804 * angle / 3600;
        return 128 - t * t / 256;
    }

    public static final int sqrtFixed(final long value, int bits) {
        // Integer square root digit by digit: each pass tries adding probe, 2 to the power
        // current, to root and keeps it when (2·root + probe)·2^current fits in the remainder.
        // width is the top bit the root can need; when that exceeds bits, the value is shifted
        // right by an even amount and the root shifted back by half. Example sqrtFixed(100, 30):
        // width 3, no shift, probes 8, 4, 2, 1 keep 8 and 2, giving 10.
        if (value >= 0L && bits >= 0) {
            if (bits > 30) {
                bits = 30;
            }
            int width;
            if (value < 16L) {
                width = 1;
            } else if (value < 256L) {
                width = 3;
            } else if (value < 4096L) {
                width = 5;
            } else if (value < 65536L) {
                width = 7;
            } else if (value < 1048576L) {
                width = 9;
            } else if (value < 16777216L) {
                width = 11;
            } else if (value < 268435456L) {
                width = 13;
            } else if (value < 4294967296L) {
                width = 15;
            } else if (value < 68719476736L) {
                width = 17;
            } else if (value < 1099511627776L) {
                width = 19;
            } else if (value < 17592186044416L) {
                width = 21;
            } else if (value < 281474976710656L) {
                width = 23;
            } else if (value < 4503599627370496L) {
                width = 25;
            } else if (value < 72057594037927936L) {
                width = 27;
            } else if (value < 1152921504606846976L) {
                width = 29;
            } else {
                width = 30;
            }
            final int shiftRaw;
            // The shift is made even so halving it for the root is exact.
            final int shift = ((shiftRaw = (width - 1 << 1) - bits) < 0) ? 0 : ((shiftRaw % 2 == 0) ? shiftRaw : (shiftRaw - 1));
            long rest = value >>> shift;
            final int half = shift >>> 1;
            int bit = minInt(bits, width);
            long root = 0L;
            long probe = 1 << bit;
            do {
                final int current = bit;
                bit = current - 1;
                final long trial;
                if (rest >= (trial = (root << 1) + probe << current)) {
                    root += probe;
                    rest -= trial;
                }
            } while ((probe >>= 1) > 0L);
            return (int) root << half;
        }
        return 0;
    }

    private static int indexOfFrom(final Object[] items, final Object item, final int from) {
        // Compares by identity, not equals.
        for (int i = from; i < items.length; ++i) {
            if (items[i] == item) {
                return i;
            }
        }
        return -1;
    }

    private static int removeObject(final Object[] items, final Object item) {
        final int index;
        // Leaves a null hole; returns the old index or -1.
        if ((index = indexOfFrom(items, item, 0)) >= 0) {
            items[index] = null;
        }
        return index;
    }

    public static int addObject(final Object[] items, final Object item) {
        int index;
        // An object already present keeps its slot; otherwise the first null slot is used, and a
        // full pool throws.
        if ((index = indexOfFrom(items, item, 0)) < 0) {
            index = indexOfFrom(items, null, 0);
        }
        if (index < 0) {
            throw new RuntimeException(new StringBuffer().append("Object Pool overflow @").append(items).toString());
        }
        items[index] = item;
        return index;
    }

    public final void soundStateChanged(final Sound sound, final int state) {
    }

    /**
     * Loads the sounds and makes the shared Sound.
     */
    private static void initSounds() {
        // Caches /d2, copies entries 5 to 11 into soundData 0 to 6, creates the shared Sound once
        // and closes the file.
        loadResource("/d2", true);
        for (int i = 0; i < 7; ++i) {
            soundData[i] = readEntry(5 + i, false);
        }
        if (music == null) {
            music = new Sound(soundData[0], 1);
            music.setGain(240);
            music.setSoundListener(GloftTO2007.canvas);
        }
        closeResource();
    }

    static void playSound(final int id, final int loops) {
        // Does nothing while sound is off; otherwise stops the current clip and reloads the shared
        // Sound with clip id - 5, so id 7 plays soundData[2].
        if (!soundOn) {
            return;
        }
        stopSound();
        music.init(soundData[id - 5], 1);
        music.play(loops);
    }

    private static void stopSound() {
        // Stops only while playing.
        if (music != null && music.getState() == Sound.SOUND_PLAYING) {
            music.stop();
        }
    }

    private static void initMatch() {
        // Camera first, since initCameraBounds projects the court corners.
        initCamera();
        // Holds 3 sets of 10 games, each game storing both sides' points. switchServer makes room
        // for the games of a set that goes past 10.
        points = new byte[3][10][2];
        games = new byte[3][2];
        sets = new byte[2];
        // One set until computeRules runs during loading; loadPhase 0 restarts loadNextAsset.
        maxSets = 1;
        loadPhase = 0;
    }

    private static void computeRules() {
        // Settings 1 and 1 give 3 games a set over 3 sets, so recordRally needs (3 + 1) / 2 = 2
        // sets.
        winsNeeded = selections[1] + 2;
        maxSets = 2 * selections[2] + 1;
    }

    private static void initCourt() {
        initSprites();
        computeRules();
        awaySprites = new Sprite[2];
        awaySprites[0] = new Sprite();
        awaySprites[1] = new Sprite();
        effectSprite = new Sprite();
    }

    private static void trackBall(final Ball ball) {
        // During a live rally the camera follows the ball; otherwise the home player.
        if (matchState == 5 && !isFrozen()) {
            followBall(ball);
            return;
        }
        trackPlayer(homePlayer);
    }

    private static void trackPlayer(final Player player) {
        // No player following during the serve state.
        if (matchState != 2) {
            followPlayer(player);
        }
    }

    private static void releaseMatch() {
        clearText(2);
        actors = null;
        ball = null;
        awayPlayer = null;
        homePlayer = null;
        awaySprites = null;
        homeSprites = null;
        iconSprite = null;
        courtSprite = null;
        courtImage = null;
        if (players != null) {
            players[0] = null;
            players[1] = null;
        }
        points = null;
        games = null;
        sets = null;
        server = null;
        scoreboardImage = null;
        System.gc();
        // Puts back the DIRECT global sprite flags that loadNextAsset phase 1 replaced.
        Sprite.setGlobalFlags(Sprite.DIRECT);
    }

    private static int sideIndex() {
        // 0 when the home player serves, 1 otherwise; the column of statCounts.
        if (homePlayer.nearSide == server.nearSide) {
            return 0;
        }
        return 1;
    }

    public static void scorePoint() {
        // Puts the serve into play: counts it for the serve attempt, clears the last point's flags
        // and timers, lets the server hit, sets the target area, sends the receiver after the ball
        // and adds it to the actor pool. setupPoint runs while matchState is not yet 5, so it
        // picks the service box rather than rally bounds.
        if (serveAttempt == 0) {
            statCounts[0][sideIndex()]++;
        } else {
            statCounts[4][sideIndex()]++;
        }
        lastPointFrame = 0;
        messageFrame = 0;
        stateFlags = 0;
        server.serveBall(ball);
        setupPoint(server);
        resolveServe(server);
        ball.launch();
        addActor(ball);
        matchState = 5;
    }

    public static void checkFault(final Ball ball) {
        // A ball meeting the net below height 950 is set just on its own side (18100 when moving
        // to greater depth, 18500 otherwise), keeps a fifth of its lateral speed, stops in the
        // other axes, and flagNet ends the point.
        if (ballZone(ball) == 2) {
            if (ball.velDepth > 0) {
                ball.setDepth(18100);
            } else {
                ball.setDepth(18500);
            }
            ball.velX /= 5;
            ball.velHeight = 0;
            ball.velDepth = 0;
            flagNet();
        }
    }

    public static void judgeBall(final Ball ball, final int x, final int height, final int depth) {
        // Bounce checks in order: a frozen point ignores bounces; depth under 18300 while
        // receiverSide is true, or over it while false, flags the wrong half; a second bounce
        // flags a double bounce; a moving ball in rally state is then called in or out by rollOut.
        if (isFrozen()) {
            return;
        }
        if (!receiverSide && depth > 18300 || receiverSide && depth < 18300) {
            flagWrongSide();
            return;
        }
        if (ball.getBounceCount() > 1) {
            flagDoubleBounce();
            return;
        }
        if ((ball.velX != 0 || ball.velDepth != 0) && getState() == 5 && rollOut(x, depth)) {
            flagOut();
        }
    }

    private static void setFlash(final String message) {
        // Keeps the first message until drawFlash clears it.
        if (flashMessage == null) {
            flashMessage = message;
            flashStart = frameCounter;
        }
    }

    public static void resolveServe(final Player player) {
        // The player on receiverSide goes after the ball once the landing marker is set.
        updateBallMarker();
        if (receiverSide == homePlayer.nearSide) {
            homePlayer.chaseBall();
            return;
        }
        awayPlayer.chaseBall();
    }

    /**
     * Sets the area where the next bounce after a hit is good.
     */
    public static void setupPoint(final Player player) {
        if (matchState == 5) {
            if (receiverSide) {
                setBounds(1, 0, 3, 2);
            } else {
                setBounds(1, 2, 3, 4);
            }
        } else if (server.nearSide) {
            if (server.deuceCourt) {
                setBounds(1, 1, 2, 2);
            } else {
                setBounds(2, 1, 3, 2);
            }
        } else if (server.deuceCourt) {
            setBounds(2, 2, 3, 3);
        } else {
            setBounds(1, 2, 2, 3);
        }
        receiverSide = !player.nearSide;
        // Marks the bound distances as unchecked for this hit.
        hitDx = -118850;
        hitDy = -118850;
        // hitCount 1 here means this is the second hit of the point, the first after the serve.
        if (hitCount == 1 && player.serveFault) {
            flagServeFault();
        }
        ++hitCount;
        ++rallyCount;
    }

    public static Sprite getSprite(final boolean home, final int index) {
        if (home) {
            return homeSprites[index];
        }
        return awaySprites[index];
    }

    public static Player otherPlayer(final Player player) {
        // Returns null for anything that is neither player.
        Player other = null;
        if (player == homePlayer) {
            other = awayPlayer;
        } else if (player == awayPlayer) {
            other = homePlayer;
        }
        return other;
    }

    /**
     * Sets the receiving side and the server's court for the next point.
     */
    private static void updateSides() {
        // The server's side receives nothing yet, so the serve is judged from the server's side as
        // setupPoint expects.
        receiverSide = server.nearSide;
        // The court swaps after each finished point except the first of a game, since switchServer
        // sets deuceCourt true for a new game; a second serve keeps the court.
        if (serveAttempt == 0 && (points[setNumber][gameNumber][0] != 0 || points[setNumber][gameNumber][1] != 0)) {
            server.deuceCourt = !server.deuceCourt;
        }
    }

    private static void resetPlayers() {
        homePlayer.resetPosition();
        awayPlayer.resetPosition();
        resetCamera();
    }

    private static void startRally() {
        pointMessage = null;
        rallyMessage = null;
        flashShowing = 0;
        hitCount = 0;
        bannerSlide = 0;
        resetPlayers();
        server.placeForServe(server.deuceCourt, 0, false);
        otherPlayer(server).placeForServe(server.deuceCourt, 0, true);
        serveStamp = frameCounter;
        // A first serve opens the curtain in state 13; a second serve goes straight to state 2.
        if (serveAttempt != 1) {
            matchState = 13;
            curtainTop = 64;
            curtainBottom = curtainTop;
            return;
        }
        matchState = 2;
    }

    /**
     * Tells whether the ball hits the net (2), touches its top (1) or clears it (0).
     */
    private static int ballZone(final Ball ball) {
        // Height at the net is interpolated between the last two positions. Example: depth 18000
        // at height 1200 to depth 18600 at height 600 gives -300 × 600 / -600 + 600 = 900, under
        // 950, so 2.
        if (ball.getPrevDepth() == ball.getDepth()) {
            return 0;
        }
        final int dir = ball.velDepth;
        final int prevDepth = ball.getPrevDepth();
        final int depth = ball.getDepth();
        if (dir > 0 && prevDepth < 18300 && depth > 18300 || dir < 0 && prevDepth > 18300 && depth < 18300) {
            int cross;
            if ((cross = absInt((18300 - depth) * (ball.getPrevHeight() - ball.getHeight()) / (prevDepth - depth) + ball.getHeight())) < 950) {
                return 2;
            }
            if (cross < 1000) {
                return 1;
            }
            return 0;
        }
        return 0;
    }

    private static void setBounds(final int left, final int top, final int right, final int bottom) {
        // Arguments are indexes into BOUNDS_X and BOUNDS_Y.
        boundLeft = left;
        boundTop = top;
        boundRight = right;
        boundBottom = bottom;
    }

    public static boolean isOutside(final int x, final int y) {
        final int dxLeft = x - BOUNDS_X[boundLeft];
        final int dxRight = x - BOUNDS_X[boundRight];
        if (absInt(dxLeft) < absInt(dxRight)) {
            hitDx = dxLeft;
        } else {
            hitDx = dxRight;
        }
        final int dyTop = y - BOUNDS_Y[boundTop];
        final int dyBottom = y - BOUNDS_Y[boundBottom];
        if (absInt(dyTop) < absInt(dyBottom)) {
            hitDy = dyTop;
        } else {
            hitDy = dyBottom;
        }
        final boolean outside;
        // Points on a line count as in.
        if (x >= BOUNDS_X[boundLeft] && x <= BOUNDS_X[boundRight] && y >= BOUNDS_Y[boundTop] && y <= BOUNDS_Y[boundBottom]) {
            outside = false;
        } else {
            outside = true;
        }
        return outside;
    }

    /**
     * Calls the ball out, with a small chance of a wrong call near the lines.
     */
    private static boolean rollOut(final int x, final int y) {
        boolean out = isOutside(x, y);
        final int distance;
        // The chance is 5 × distance / 200 percent in integer steps: 100 units from a line gives 2
        // in 100, and under 40 units gives none.
        if ((distance = minInt(absInt(hitDx), absInt(hitDy))) < 200 && randomRange(0, 99) < 5 * distance / 200) {
            out = !out;
        }
        return out;
    }

    public static boolean isFrozen() {
        // Any flag bit freezes play.
        if (stateFlags != 0) {
            return true;
        }
        return false;
    }

    private static boolean isFlaggedOut() {
        if ((stateFlags & 2) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isFlaggedWrongSide() {
        if ((stateFlags & 4) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isFlaggedServeFault() {
        if ((stateFlags & 8) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isFlaggedDoubleBounce() {
        if ((stateFlags & 0x10) != 0) {
            return true;
        }
        return false;
    }

    private static boolean hasFlag32() {
        if ((stateFlags & 0x20) != 0) {
            return true;
        }
        return false;
    }

    private static String scoreText(final int a, final int b) {
        // a is the server's points. With both at 3 or more, level gives row 21, with a - 2
        // appended past 3-3 (4-4 shows row 21 and "2"); otherwise row 22 when a leads and 23 when
        // b leads.
        if (a >= 3 && b >= 3) {
            if (a == b) {
                if (a - 3 == 0) {
                    return text(2, 21);
                }
                return new StringBuffer().append(text(2, 21)).append(" ").append(a - 2).toString();
            }
            if (a > b) {
                return text(2, 22);
            }
            return text(2, 23);
        }
        return new StringBuffer().append(POINT_NAMES[a]).append("-").append(POINT_NAMES[b]).toString();
    }

    /**
     * Gives the point and updates the games, sets and messages.
     */
    private static void recordRally(final boolean won) {
        // won is from the home player's view; scored is 1 when the server's side won the point.
        final int scored = won && homePlayer.nearSide == server.nearSide || !won && homePlayer.nearSide != server.nearSide ? 1 : 0;
        // Rows 1 and 3 or 5 and 7 by serve attempt; a point lost by the serve alone is not counted
        // here.
        if (hitCount > 1 || scored != 0) {
            if (serveAttempt == 0) {
                statCounts[1][sideIndex()]++;
                if (scored != 0) {
                    statCounts[3][sideIndex()]++;
                }
            } else {
                statCounts[5][sideIndex()]++;
                if (scored != 0) {
                    statCounts[7][sideIndex()]++;
                }
            }
        }
        if (won && homePlayer.shotType == 1) {
            setFlash(text(2, 25));
        }
        if (won) {
            playSound(11, 1);
        }
        int side = 0;
        if (!won) {
            side = 1;
        }
        // Side 0 is the home player, side 1 the away player.
        final byte[] score = points[setNumber][gameNumber];
        final byte newScore = (byte) (score[side] + 1);
        score[side] = newScore;
        // A game takes 4 points and a 2-point lead: from 3-2 a point makes 4-2 and wins it, from
        // 4-4 a point makes 5-4 and does not.
        if (newScore >= 4 && newScore - points[setNumber][gameNumber][1 - side] >= 2) {
            if (points[setNumber][gameNumber][0] > points[setNumber][gameNumber][1]) {
                rallyMessage = text(0, 11) + " " + text(0, 9);
            } else {
                rallyMessage = text(0, 11) + " " + text(0, 8);
            }
            games[setNumber][side]++;
            // gameNumber is still the index of the game just won. A set takes winsNeeded games,
            // plus a 2-game lead once gameNumber reaches 9: with 3 needed, 3-2 wins the set; with
            // 6 needed, 6-5 in game index 10 does not.
            if (games[setNumber][side] >= winsNeeded && (gameNumber < 9 || games[setNumber][side] - games[setNumber][1 - side] >= 2)) {
                // The match ends at a majority of maxSets: 1 of 1 or 2 of 3.
                if (++sets[side] >= (maxSets + 1) / 2) {
                    requestMatchEnd();
                    matchEndDelay = 30;
                    if (sets[0] > sets[1]) {
                        rallyMessage = text(0, 10) + " " + text(0, 9);
                    } else {
                        rallyMessage = text(0, 10) + " " + text(0, 8);
                    }
                } else {
                    advanceSet();
                    if (sets[0] > sets[1]) {
                        rallyMessage = text(2, 18) + " " + text(0, 9);
                    } else {
                        rallyMessage = text(2, 18) + " " + text(0, 8);
                    }
                }
            } else {
                switchServer();
            }
        } else {
            // One point from the game.
            if (newScore >= 3 && newScore - points[setNumber][gameNumber][1 - side] >= 1) {
                if (games[setNumber][side] == winsNeeded - 1) {
                    // Row 20 in the last possible set, or in a three-set match when one side has
                    // more games in both set 0 and set 1; row 17 otherwise.
                    if (maxSets - 1 != setNumber && (maxSets != 3 || (games[0][0] <= games[0][1] || games[1][0] <= games[1][1]) && (games[0][0] >= games[0][1] || games[1][0] >= games[1][1]))) {
                        rallyMessage = text(2, 17);
                    } else {
                        rallyMessage = text(2, 20);
                    }
                } else if (server.nearSide && side == 1 || !server.nearSide && side == 0) {
                    // Shown when the server is on the near side and side 1 scored, or on the far
                    // side and side 0 scored; breakPointCount counts these.
                    rallyMessage = text(2, 16);
                    ++breakPointCount;
                }
            }
            // startRally clears rallyMessage, so this shows the score from the server's view
            // unless a branch above set a message.
            if (rallyMessage == null) {
                if (server.nearSide == homePlayer.nearSide) {
                    rallyMessage = scoreText(points[setNumber][gameNumber][0], points[setNumber][gameNumber][1]);
                } else {
                    rallyMessage = scoreText(points[setNumber][gameNumber][1], points[setNumber][gameNumber][0]);
                }
            }
            // The game goes on, so the next point starts with a first serve.
            resetServeAttempt();
        }
        scoreboardDirty = true;
    }

    private static void endRally() {
        lastPointFrame = frameCounter;
        messageFrame = frameCounter;
        // Flags set by the caller decide who gets the point; the checks run in this order so one
        // point is scored once.
        if (isFlaggedServeFault()) {
            pointMessage = text(2, 14);
            recordRally(homePlayer.nearSide == server.nearSide);
            playSound(10, 1);
        } else if (isFlaggedDoubleBounce()) {
            // A serve that bounced twice without a return.
            if (hitCount == 1) {
                if (serveAttempt == 0) {
                    if (server == homePlayer) {
                        setFlash(text(2, 24));
                    }
                    statCounts[2][sideIndex()]++;
                } else {
                    if (server == homePlayer) {
                        setFlash(text(2, 24));
                    }
                    statCounts[6][sideIndex()]++;
                }
            }
            // Double bounce: the point goes to the side not due to play, the last hitter.
            recordRally(receiverSide != homePlayer.nearSide);
        } else if (isFlaggedWrongSide()) {
            // Wrong half: the point goes to the receiver, i.e. home wins when home is receiving.
            recordRally(receiverSide == homePlayer.nearSide);
        } else if (hasFlag32()) {
            recordRally(receiverSide != homePlayer.nearSide);
        } else if (hitCount <= 1) {
            // Any other flag with only the serve struck is a missed serve: the first gives a
            // second serve with row 14, the second counts row 8, shows row 15 and gives the
            // receiver the point.
            if (serveAttempt++ == 0) {
                pointMessage = text(2, 14);
            } else {
                statCounts[8][sideIndex()]++;
                pointMessage = text(2, 15);
                recordRally(homePlayer.nearSide != server.nearSide);
            }
        } else if ((stateFlags & 7) != 0) {
            // Net, out or wrong half in a rally give the receiver the point; out replaces the
            // score text with row 13.
            recordRally(receiverSide == homePlayer.nearSide);
            if (isFlaggedOut()) {
                rallyMessage = text(2, 13);
            }
        }
        homePlayer.stopRally();
        awayPlayer.stopRally();
    }

    private static void flagNet() {
        // Bit 1 is added even on a frozen point, but only a live point is ended here.
        if (matchState == 5) {
            if (!isFrozen()) {
                stateFlags |= 1;
                endRally();
                return;
            }
            stateFlags |= 1;
        }
    }

    private static void flagOut() {
        // The flag helpers end a live rally once; later calls see it frozen and do nothing.
        if (matchState == 5 && !isFrozen()) {
            stateFlags |= 2;
            playSound(10, 1);
            endRally();
        }
    }

    private static void flagWrongSide() {
        if (matchState == 5 && !isFrozen()) {
            stateFlags |= 4;
            endRally();
        }
    }

    private static void flagDoubleBounce() {
        if (matchState == 5 && !isFrozen()) {
            stateFlags |= 0x10;
            endRally();
        }
    }

    private static void flagServeFault() {
        if (matchState == 5 && !isFrozen()) {
            stateFlags |= 8;
            endRally();
        }
    }

    private static void drawCourt() {
        courtSprite.setVariant(surfaceType);
        // The court sprite frame for the surface, placed with the camera offset.
        courtSprite.drawFrame(graphics, 0, 0, 73 - cameraX, 66 - cameraY, 0, 0, 0);
    }

    private static void drawBallIfVisible(final int ballDepth, final int refDepth) {
        // Draws the ball before the first later object with greater depth, once per frame.
        if (ballToDraw && ballDepth < refDepth) {
            ballToDraw = false;
            ball.draw(graphics);
        }
    }

    private static void renderPlayer(final Player player) {
        drawBallIfVisible(ball.getDepth(), player.getDepth());
        player.draw(graphics);
        // Shows icon frame 22 28 px above the home player while the server waits in state 1.
        if (player == homePlayer && matchState == 2 && server.state == 1) {
            iconSprite.drawFrame(graphics, 22, 0, player.screenPos[0], player.screenPos[1] - 28, 0, 0, 0);
        }
    }

    private static void drawPlayerSide(final boolean nearSide) {
        Player side = homePlayer;
        if (side.nearSide != nearSide) {
            side = awayPlayer;
        }
        renderPlayer(side);
    }

    private static void drawFrame() {
        // The ball is drawn during a rally or the pause menu, until a decided point removes it
        // from the pool.
        ballToDraw = (matchState == 5 || matchState == 9) && (!isFrozen() || containsActor(ball));
        int ballDepth = 0;
        if (ballToDraw) {
            ballDepth = ball.getDepth();
            // Shadow and marker lie on the ground, so they go first; the marker hides once the
            // point is decided.
            ball.drawShadow(graphics);
            if (!isFrozen()) {
                ball.drawMarker(graphics);
            }
        }
        // Far player, court sprite, near player, then the ball if still undrawn, since 36600 lies
        // past the 30185 baseline.
        drawPlayerSide(false);
        drawCourt();
        drawPlayerSide(true);
        drawBallIfVisible(ballDepth, 36600);
    }

    private static void drawCourtImage() {
        // The 146 by 130 image is offset by the camera to show a 128 px window.
        graphics.drawImage(courtImage, -cameraX, -cameraY, 0);
    }

    private static void updateRally() {
        if (!isFrozen()) {
            // Live rally: the home player picks a shot with a digit, tracks the ball, or moves by
            // direction.
            if (homePlayer.canChooseShot()) {
                homePlayer.chooseShot(firstPressedBit());
            } else if (homePlayer.state == 4) {
                homePlayer.trackBall(ball);
            } else {
                homePlayer.move(pressedDirection());
            }
            // Only the receiver plays the ball this frame.
            if (receiverSide == homePlayer.nearSide) {
                homePlayer.playBall(ball);
                return;
            }
            awayPlayer.playBall(ball);
            return;
        }
        // After a point the game waits 24 frames, about 2 s at 83 ms, plus 20 after a flash and 30
        // after match point.
        if (frameCounter - lastPointFrame >= 24 + extraDelay + matchEndDelay) {
            if (containsActor(ball)) {
                removeActor(ball);
            }
            if (matchOver) {
                pointMessage = null;
                rallyMessage = null;
                homePlayer.setAction(7);
                homePlayer.setAnimation(0, true);
                awayPlayer.setAction(7);
                awayPlayer.setAnimation(0, true);
                openMatchEnd();
                return;
            }
            updateSides();
            startRally();
        }
    }

    private static void updateServe() {
        extraDelay = 0;
        matchEndDelay = 0;
        // The home player controls the toss only when serving; otherwise only moves.
        if (awayPlayer.nearSide == receiverSide || server != homePlayer) {
            homePlayer.move(pressedDirection());
            return;
        }
        updatePlayerInput();
    }

    /**
     * Loads the match a step a frame and draws the loading screen.
     */
    private static int loadNextAsset() {
        resumeOnShow = false;
        // 18 phases: odd ones load, even ones only collect garbage; the result is loadPhase × 100
        // / 18 before the increment, and phase 17 builds the ball, starts the match and returns
        // -1.
        switch (loadPhase) {
            case 1:
                initCourt();
                buildCourtImage(surfaceType);
                // Replaced by DIRECT again in releaseMatch.
                Sprite.setGlobalFlags(1536);
                break;
            case 3:
                // Cached /d1 is held from phase 3 until phase 5 closes it.
                loadResource("/d1", true);
                loadText(2, readEntry(2, false), readEntry(3, false));
                courtSprite.load(readEntry(11, false), 0);
                awaySprites[1].load(readEntry(13, false), 0);
                // Away sprites get the away team's palette with the surface value in entry 11.
                awaySprites[1].setPalette(playerPalette(awayTeam, getSurfaceType()), -1, null);
                break;
            case 5:
                awaySprites[0].load(readEntry(14, false), 0);
                awaySprites[0].setPalette(playerPalette(awayTeam, getSurfaceType()), -1, null);
                closeResource();
                break;
            case 7:
                loadResource("/d2", true);
                homeSprites[1].load(readEntry(0, false), 0);
                homeSprites[1].setPalette(playerPalette(homeTeam, getSurfaceType()), 0, null);
                break;
            case 9:
                homeSprites[0].load(readEntry(1, false), 0);
                homeSprites[0].setPalette(playerPalette(homeTeam, getSurfaceType()), -1, null);
                // paletteBank is dropped after the last palette; runLoadStep reloads it for the
                // menus.
                paletteBank = null;
                iconSprite.load(readEntry(2, false), 0);
                effectSprite.load(readEntry(3, false), 0);
                closeResource();
                break;
            case 13:
                homePlayer = new Player(GloftTO2007.canvas, true, true, 0);
                homePlayer.setSpeed(90);
                homePlayer.setRatings(RATINGS[homeTeam]);
                addActor(homePlayer);
                break;
            case 15:
                awayPlayer = new Player(GloftTO2007.canvas, false, false, 0);
                awayPlayer.setSpeed(90);
                // Difficulty level 22 to 24 from selections[0].
                awayPlayer.setRatings(ratingsFor(awayTeam, selections[0] + 22, true));
                awayPlayer.setAiRatings(ratingsFor(awayTeam, selections[0] + 22, false));
                addActor(awayPlayer);
                players = new Player[2];
                players[0] = homePlayer;
                players[1] = awayPlayer;
                break;
            case 17:
                ball = new Ball(GloftTO2007.canvas, 6);
                ball.addPlayer(homePlayer);
                ball.addPlayer(awayPlayer);
                startMatchSetup();
                return -1;
            default:
                System.gc();
                break;
        }
        final int percent = loadPhase * 100 / 18;
        graphics.setColor(1613039);
        graphics.fillRoundRect(6, 10, 116, 15, 2, 2);
        graphics.fillRect(6, 26, 116, 76);
        Sprite.drawString(graphics, text(0, 14), 64, 13, 17);
        String label;
        // Label rows 20, 21 and 22 of table 0 by phase.
        if (loadPhase <= 3) {
            label = text(0, 20);
        } else if (loadPhase <= 7) {
            label = text(0, 21);
        } else {
            label = text(0, 22);
        }
        Sprite.drawString(graphics, label, 8, 30, 0);
        ++loadPhase;
        return percent;
    }

    /**
     * Works out a player's ratings for a difficulty level.
     */
    private static int[] ratingsFor(final int team, final int level, final boolean primaryTable) {
        final int[] result = new int[5];
        int[][] primary;
        int[][] delta;
        if (primaryTable) {
            primary = RATINGS;
            delta = LEVEL_DELTAS;
        } else {
            primary = AI_RATINGS;
            delta = AI_LEVEL_DELTAS;
        }
        int row = 0;
        // Level 23 returns the table row object itself, not a new array. For team 0, level 22
        // gives 5,4,4,4,5 plus -1,-5,-5,-1,-1 clamped to 4,1,1,3,4, and level 24 gives 3,2,2,4,5.
        if (level == 23) {
            return primary[team];
        }
        if (level == 24) {
            row = 1;
        }
        for (int i = 0; i < 5; ++i) {
            result[i] = primary[team][i] + delta[row][i];
            result[i] = maxInt(1, result[i]);
            result[i] = minInt(5, result[i]);
        }
        return result;
    }

    private static void pauseAll() {
        for (int i = 0; i < players.length; ++i) {
            // Freezing the animations also stops updateMatch from updating actors.
            players[i].animation.pause();
        }
    }

    private static void resumeAll() {
        for (int i = 0; i < players.length; ++i) {
            players[i].animation.resume();
        }
    }

    /**
     * Updates the pause menu.
     */
    private static int updatePauseMenu() {
        if (menuItems == null) {
            return -1;
        }
        // Six rows drawn every frame over the court.
        for (int i = 0; i < 6; ++i) {
            final int y = 24 + i * 15;
            if (i == menuIndex) {
                graphics.setColor(16736256);
            } else {
                graphics.setColor(5723991);
            }
            graphics.fillRect(9, y, 110, 13);
            Sprite.drawString(graphics, menuItems[i], 64, y + 3, 17);
        }
        final int picked = menuChoice(false, null, null);
        // Back acts like resume.
        final int choice = picked == -2 ? 0 : picked;
        switch (choice) {
            case 0:
                leftSoftKey = text(2, 0);
                resumeAll();
                matchState = stateBeforePause;
                // Clears keys so the resume press does not act in play.
                resetKeys();
                break;
            case 1:
                matchState = 11;
                redraw = true;
                break;
            case 2:
                // Changes only the flag and the row label.
                if (soundOn) {
                    soundOn = false;
                    menuItems[2] = new StringBuffer().append(text(2, 3)).append(" ").append(text(0, 13)).toString();
                } else {
                    soundOn = true;
                    menuItems[2] = new StringBuffer().append(text(2, 3)).append(" ").append(text(0, 12)).toString();
                }
                redraw = true;
                break;
            case 3:
                // 14 shows text panel kind 1, 10 shows help, 11 and 12 are the quit-match and exit
                // prompts.
                matchState = 14;
                textPage = 0;
                redraw = true;
                break;
            case 4:
                matchState = 10;
                textPage = 0;
                redraw = true;
                break;
            case 5:
                matchState = 12;
                break;
            default:
                break;
        }
        // Always -1; leaving the match goes through the prompt states.
        return -1;
    }

    /**
     * Opens the pause menu.
     */
    private static void openPauseMenu() {
        stateBeforePause = matchState;
        matchState = 9;
        pauseAll();
        // The banner slides in again while paused.
        bannerSlide = 0;
        leftSoftKey = text(0, 2);
        // Rows 1 to 6 of table 2; row 2's label adds row 12 or 13 of table 0 for the sound state.
        setMenu(1, textRange(2, 1, 6), null, null);
        if (soundOn) {
            menuItems[2] = new StringBuffer().append(text(2, 3)).append(" ").append(text(0, 12)).toString();
            return;
        }
        menuItems[2] = new StringBuffer().append(text(2, 3)).append(" ").append(text(0, 13)).toString();
    }

    private static void drawResult() {
        clearScreen(0);
        // Side 0, the home player, won when it has more sets.
        if (sets[0] > sets[1]) {
            Sprite.drawString(graphics, text(2, 10), 64, 50, 17);
            return;
        }
        Sprite.drawString(graphics, text(2, 11), 64, 50, 17);
    }

    private static void resetMatch() {
        // Used on the first load and when replaying from the result screen.
        resetKeys();
        rightSoftKey = null;
        leftSoftKey = text(2, 0);
        resetStats();
        startRally();
    }

    private static void countSets(final int[] out) {
        // Example: set 0 ended 3-1, setNumber 1, gameNumber 2: games 0 to 3 of set 0 and 0 to 2 of
        // set 1 are counted, the game in play included.
        out[0] = 0;
        out[1] = 0;
        out[2] = 0;
        out[3] = 0;
        // Looks at every set up to setNumber: the games each finished set had, and the current
        // set up to gameNumber. out 0 and 1 count games won, with a tie counting for side 1. out
        // 2 and 3 total the points.
        for (int set = 0; set <= setNumber; ++set) {
            final int last = set == setNumber ? gameNumber : games[set][0] + games[set][1] - 1;
            for (int i = 0; i <= last; ++i) {
                if (points[set][i][0] > points[set][i][1]) {
                    out[0]++;
                } else {
                    out[1]++;
                }
                out[2] += points[set][i][0];
                out[3] += points[set][i][1];
            }
        }
    }

    private static void drawLabelPair(final String label, final int x, final int y, final int width, final int height) {
        final int bar;
        // "|" splits the label: the first part left-aligned a quarter down, the second
        // right-aligned a quarter up from the bottom.
        if ((bar = label.indexOf("|")) > 0) {
            final int quarter = height >> 2;
            Sprite.drawString(graphics, label.substring(0, bar), x + 3, y + quarter + 2, 20);
            Sprite.drawString(graphics, label.substring(bar + 1), x + width - 3, y + (height - quarter) + 2, 24);
            return;
        }
        Sprite.drawString(graphics, label, x + 3, y + (height >> 1), 20);
    }

    private static void drawStats() {
        // Fills stats for row 2's point totals.
        countSets(stats);
        graphics.setColor(8618883);
        graphics.fillRect(2, 10, 124, 108);
        graphics.setColor(7144709);
        graphics.fillRect(62, 15, 62, 14);
        Sprite.drawString(graphics, text(0, 9), 77, 19, 17);
        Sprite.drawString(graphics, text(0, 8), 108, 19, 17);
        final String[] labels = textRange(2, 7, 9);
        for (int row = 0; row < 3; ++row) {
            graphics.setColor(5723991);
            graphics.fillRect(7, 34 + 27 * row, 56, 25);
            graphics.setColor(2241349);
            graphics.fillRect(65, 34 + 27 * row, 59, 25);
            drawLabelPair(labels[row], 6, 34 + 27 * row - 6, 56, 25);
            String left;
            String right;
            if (row == 0) {
                // Percent of first serves that went past the serve or won: 6 of 8 gives 75%.
                left = new StringBuffer().append(statCounts[1][0] * 100 / statCounts[0][0]).append("%").toString();
                right = new StringBuffer().append(statCounts[1][1] * 100 / statCounts[0][1]).append("%").toString();
            } else if (row == 1) {
                left = String.valueOf(statCounts[8][0]);
                right = String.valueOf(statCounts[8][1]);
            } else {
                left = String.valueOf(stats[2]);
                right = String.valueOf(stats[3]);
            }
            Sprite.drawString(graphics, left, 80, 34 + 27 * row + 7 + 2, 17);
            Sprite.drawString(graphics, right, 110, 34 + 27 * row + 7 + 2, 17);
        }
    }

    private static void openMatchEnd() {
        leftSoftKey = text(0, 2);
        resetPlayers();
        // The statistics state; select there moves on.
        matchState = 7;
    }

    private static void finishLoad() {
        homePlayer.animation.setAnimation(null, 0, -1);
        awayPlayer.animation.setAnimation(null, 0, -1);
        for (int i = 0; i < players.length; ++i) {
            players[i].resetState();
        }
        scoreboardImage = null;
        resetMatch();
        // Overrides the curtain state startRally chose, so the first serve of a match skips the
        // curtain.
        matchState = 2;
        resetKeys();
        cameraFollow = true;
    }

    private static void drawFlash() {
        // Blinks 6 frames in 12 for 24 frames; while up, messageFrame follows frameCounter and
        // extraDelay is 20.
        if (flashMessage != null) {
            messageFrame = frameCounter;
            extraDelay = 20;
            if (frameCounter - flashStart < 24) {
                if (frameCounter % 12 < 6) {
                    drawRoundBar(0, 62, 128, 13, 1738215);
                    Sprite.drawColoredString(graphics, flashMessage, 64, 65, 17, 16777215, Sprite.font);
                }
            } else {
                flashStart = 0;
                flashMessage = null;
            }
            flashShowing = 1;
            return;
        }
        flashShowing = 0;
    }

    private static void startMatchSetup() {
        computeRules();
        finishLoad();
    }

    private static boolean isPausePressed() {
        // A hidden application pauses too, but not while a flash shows.
        if (flashShowing == 0 && (isPressed(32768) || hidden)) {
            return true;
        }
        return false;
    }

    /**
     * Updates the match in progress.
     */
    private static int updateMatch() {
        int result = -1;
        updateCamera();
        showSoftKeys = true;
        // Returning from hidden opens the pause menu unless a menu or prompt is already up; that
        // frame does nothing else.
        if (resumeOnShow) {
            if (matchState != 10 && matchState != 11 && matchState != 9 && matchState != 12 && matchState != 7 && matchState != 8 && matchState != 14) {
                openPauseMenu();
            }
            resumeOnShow = false;
            return -1;
        }
        // Actors move only in serve and rally states and not while paused.
        if (!homePlayer.animation.paused && (matchState == 2 || matchState == 5)) {
            updateActors();
        }
        if (matchState == 2) {
            updateServe();
        } else if (matchState == 5) {
            updateRally();
        } else if (matchState == 8) {
            // Result screen: back returns 5 to reload menus, select replays the match.
            if (isPressed(65536)) {
                result = 5;
            } else if (isPressed(49184)) {
                resetMatch();
            }
        } else if (matchState == 7) {
            // Statistics: modes 2 and 3 go to the result screen; mode 4 writes the result and
            // returns 15 for the bracket.
            if (isPressed(49184)) {
                if (gameMode != 3 && gameMode != 2) {
                    if (gameMode == 4) {
                        // Random results for other pairs are drawn once per round.
                        if (!rowHasData(currentRound)) {
                            seedRound(currentRound);
                        }
                        countSets(setSummary);
                        final int slot = selectedSlot >> currentRound;
                        // Example: selectedSlot 5 in round 1 writes entries 2 and 3.
                        bracket[currentRound][slot] = setSummary[0];
                        bracket[currentRound][siblingOf(slot)] = setSummary[1];
                        // Only a win moves on; a loss leaves the round to be replayed.
                        if (sets[0] > sets[1]) {
                            ++currentRound;
                        }
                        result = 15;
                    }
                } else {
                    rightSoftKey = text(0, 5);
                    leftSoftKey = text(0, 4);
                    matchState = 8;
                }
                if (gameMode != 4) {
                    if (sets[0] > sets[1]) {
                        playSound(7, 1);
                    } else {
                        playSound(6, 1);
                    }
                } else {
                    // In mode 4 the result sound waits in sfxPending, because loadState stops all
                    // sound. updateBracket plays it once the bracket shows.
                    sfxPending = true;
                }
            }
        } else if (matchState == 10) {
            // Back from a text panel reopens pause with menuIndex -1, which forces menuChoice to
            // redraw.
            if (updateTextPanel(0) == -1) {
                matchState = 9;
                menuIndex = -1;
            }
            showSoftKeys = false;
        } else if (matchState == 14) {
            if (updateTextPanel(1) == -1) {
                matchState = 9;
                menuIndex = -1;
            }
            showSoftKeys = false;
        } else if (matchState == 11) {
            // Choice 1 leaves the match, choice 0 returns to pause.
            final int choice = drawPrompt(text(0, 16));
            showSoftKeys = false;
            if (choice == 1) {
                result = 5;
                resetKeys();
            } else if (choice == 0) {
                matchState = 9;
                menuIndex = -1;
            }
        } else if (matchState == 12) {
            final int choice = drawPrompt(text(0, 16));
            showSoftKeys = false;
            if (choice == 1) {
                GloftTO2007.exitGame();
            } else if (choice == 0) {
                matchState = 9;
                menuIndex = -1;
            }
        } else if (matchState == 13) {
            // Key input is discarded while the curtain opens 5 px at each edge per frame from row
            // 64, 13 frames in all.
            endFrame();
            curtainTop -= 5;
            curtainBottom += 5;
            if (curtainTop <= 0) {
                matchState = 2;
            }
        }
        // The court is drawn in states 1, 2, 5, 7, 9 and 13; the result screen shows text only.
        if (matchState != 1 && matchState != 2 && matchState != 5 && matchState != 7 && matchState != 9 && matchState != 13) {
            if (matchState == 8) {
                drawResult();
            }
        } else {
            drawCourtImage();
            drawFrame();
            if (matchState == 2 || matchState == 5) {
                drawFlash();
                drawOverlay();
                // The banner slides during the serve state except for a second serve.
                if (serveAttempt != 1 && matchState == 2) {
                    slideBanner();
                }
            }
        }
        if (matchState == 9) {
            result = updatePauseMenu();
            slideBanner();
        } else if (matchState == 7) {
            drawStats();
        } else if (matchState == 13) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, curtainTop);
            graphics.fillRect(0, curtainBottom, 128, 128 - curtainBottom);
            resetKeys();
        }
        if (showSoftKeys) {
            // The bar is filled unless the left label is the arrow form.
            if (leftSoftKey != null && leftSoftKey.length() != 0 && leftSoftKey.charAt(0) != 'a') {
                graphics.setColor(1738215);
                graphics.fillRect(0, 118, 128, 10);
            }
            if (matchState != 7 && matchState != 8) {
                // The right label is row 1 of table 0 unless the left label is the arrow form.
                rightSoftKey = leftSoftKey.charAt(0) != 'a' ? text(0, 1) : null;
            }
            drawSoftKeys(rightSoftKey, leftSoftKey, true);
        }
        // Checked last, so the pause menu shows from the next frame.
        if ((matchState == 2 || matchState == 5) && isPausePressed()) {
            openPauseMenu();
        }
        return result;
    }

    public static int getState() {
        return matchState;
    }

    private static void resetServeAttempt() {
        serveAttempt = 0;
    }

    /**
     * Passes the serve to the other player.
     */
    private static void switchServer() {
        // Ends a game: the server alternates each game and begins in the deuce court.
        breakPointCount = 0;
        ++gameNumber;
        if (gameNumber == points[setNumber].length) {
            // A set that needs a 2-game lead can go on past 10 games: one more game a time, in
            // every set.
            for (int i = 0; i < 3; ++i) {
                // Each growth adds one game row to every set, e.g. after ten games in set 0 all
                // sets get 11 rows.
                final byte[][] longer = new byte[gameNumber + 1][2];
                System.arraycopy(points[i], 0, longer, 0, points[i].length);
                points[i] = longer;
            }
        }
        if (server.nearSide == homePlayer.nearSide) {
            server = awayPlayer;
        } else {
            server = homePlayer;
        }
        server.deuceCourt = true;
        resetServeAttempt();
    }

    /**
     * Passe au set suivant.
     */
    private static void advanceSet() {
        // switchServer runs first, so the server still alternates across the set boundary and
        // gameNumber then restarts at 0.
        switchServer();
        ++setNumber;
        gameNumber = 0;
    }

    private static void requestMatchEnd() {
        matchOver = true;
    }

    /**
     * Resets the match's score and stats.
     */
    private static void resetStats() {
        // Arrays are cleared in place, keeping rows switchServer added; the home player serves
        // first.
        for (int i = 0; i < 9; ++i) {
            statCounts[i][0] = 0;
            statCounts[i][1] = 0;
        }
        scoreboardDirty = true;
        rallyCount = 0;
        setNumber = 0;
        gameNumber = 0;
        matchOver = false;
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < points[i].length; ++j) {
                points[i][j][0] = 0;
                points[i][j][1] = 0;
            }
            games[i][0] = 0;
            games[i][1] = 0;
        }
        sets[0] = 0;
        sets[1] = 0;
        server = homePlayer;
        receiverSide = server.nearSide;
        resetServeAttempt();
    }

    private static void drawRoundBar(final int x, final int y, final int width, final int height, final int color) {
        // Surfaces 0 and 1 use a fixed color instead of the one given; the bar is inset 5 px at
        // each side.
        if (surfaceType != 0 && surfaceType != 1) {
            graphics.setColor(color);
        } else {
            graphics.setColor(5723991);
        }
        graphics.fillRect(x + 5, y, width - 10, height);
    }

    private static void drawOverlay() {
        // Only on a frozen rally without a flash.
        if (matchState == 5 && isFrozen() && flashShowing == 0) {
            if (pointMessage != null) {
                drawRoundBar(0, 49, 128, 13, 1738215);
                Sprite.drawColoredString(graphics, pointMessage, 64, 51, 17, 16777215, Sprite.font);
            }
            if (rallyMessage != null) {
                drawRoundBar(0, 62, 128, 13, 1738215);
                // After match point the texts change by frames since messageFrame: row 11 of table
                // 0 for 0 to 17, row 18 of table 2 for 18 to 35, row 19 from 36; updateRally opens
                // the end screen after at least 54 frames.
                if (matchEndDelay > 0) {
                    if (frameCounter - messageFrame < 18) {
                        Sprite.drawColoredString(graphics, text(0, 11), 64, 64, 17, 16777215, Sprite.font);
                        return;
                    }
                    if (frameCounter - messageFrame < 36) {
                        Sprite.drawColoredString(graphics, text(2, 18), 64, 64, 17, 16777215, Sprite.font);
                        return;
                    }
                    if (frameCounter - messageFrame < 500) {
                        Sprite.drawColoredString(graphics, text(2, 19), 64, 64, 17, 16777215, Sprite.font);
                        return;
                    }
                } else {
                    Sprite.drawColoredString(graphics, rallyMessage, 64, 64, 17, 16777215, Sprite.font);
                }
            }
        }
    }

    /**
     * Slides the score banner in and out.
     */
    private static void slideBanner() {
        // -118850 marks the banner as finished for this rally. startRally and openPauseMenu set it
        // back to 0.
        if (bannerSlide == -118850) {
            return;
        }
        // Counts 1 to 5 to slide in, then after 36 frames since the serve began, the server
        // leaving state 1 or any key it turns negative and counts back to 0, sliding out, and is
        // then marked done. In pause and text states it stays shown.
        if (bannerSlide < 5) {
            ++bannerSlide;
        }
        final int showing = matchState != 9 && matchState != 10 && matchState != 11 && matchState != 12 && matchState != 14 ? 1 : 0;
        if (bannerSlide > 0 && (frameCounter - serveStamp >= 36L || server.state != 1 || anyPressed()) && showing != 0) {
            bannerSlide = -bannerSlide;
        }
        if (bannerSlide == 0 && showing != 0) {
            bannerSlide = -118850;
            scoreboardImage = null;
            scoreboardDirty = true;
            return;
        }
        // 87 px wide for one set, 107 for three.
        final int bannerWidth = 77 + 10 * maxSets;
        if (scoreboardDirty) {
            scoreboardDirty = false;
            if (scoreboardImage == null) {
                scoreboardImage = Image.createImage(bannerWidth, 22);
            }
            final Graphics bannerGraphics = scoreboardImage.getGraphics();
            bannerGraphics.setColor(5723991);
            bannerGraphics.fillRect(0, 0, bannerWidth, 22);
            final String nameA = TEAM_NAMES[homeTeam];
            final String nameB = TEAM_NAMES[awayTeam];
            Sprite.drawString(bannerGraphics, nameA, 2, 2, 0);
            Sprite.drawString(bannerGraphics, nameB, 2, 13, 0);
            bannerGraphics.setColor(16777215);
            bannerGraphics.drawLine(0, 0, bannerWidth, 0);
            bannerGraphics.drawLine(0, 0, 0, 22);
            bannerGraphics.drawLine(0, 11, bannerWidth, 11);
            int x = 50;
            bannerGraphics.drawLine(50, 0, 50, 22);
            for (int i = 0; i < maxSets; ++i) {
                bannerGraphics.drawLine(x, 0, x, 22);
                Sprite.drawString(bannerGraphics, String.valueOf(games[i][0]), x + 2, 2, 20);
                Sprite.drawString(bannerGraphics, String.valueOf(games[i][1]), x + 2, 13, 20);
                x += 10;
            }
            final byte scoreA = points[setNumber][gameNumber][0];
            final byte scoreB = points[setNumber][gameNumber][1];
            // With both at 4 or more and level, both show 40; otherwise "A" marks the leader and
            // the other shows 40.
            String textA = POINT_NAMES[3];
            String textB = POINT_NAMES[3];
            if (scoreA < 4 && scoreB < 4) {
                textA = POINT_NAMES[scoreA];
                textB = POINT_NAMES[scoreB];
            } else if (scoreA > scoreB) {
                textA = "A";
                textB = POINT_NAMES[3];
            } else if (scoreA < scoreB) {
                textA = POINT_NAMES[3];
                textB = "A";
            }
            bannerGraphics.drawLine(x, 0, x, 22);
            x += 2;
            Sprite.drawString(bannerGraphics, textA, x, 2, 0);
            Sprite.drawString(bannerGraphics, textB, x, 13, 0);
            x += 20;
            // The serve icon sits on the row of the server's side.
            iconSprite.drawFrame(bannerGraphics, 21, 0, x, 6 + (server.nearSide ? 0 : 11), 0, 0, 0);
        }
        final int offset = absInt(bannerSlide);
        // Offset 5 puts the banner at x 0; offset 1 shows only its right fifth.
        final int x = offset * bannerWidth / 5;
        graphics.drawImage(scoreboardImage, x - bannerWidth, 0, 0);
    }

    public static int getServeCount() {
        return serveAttempt;
    }

    private static void initCamera() {
        panPeriod = 1;
        cameraFollow = true;
        // Angle 173 gives sine 38 and cosine 123 at scale 128.
        setCamera(173, 80600, 1500);
        initCameraBounds();
        resetCamera();
    }

    private static void initSprites() {
        homeSprites = new Sprite[2];
        homeSprites[0] = new Sprite();
        homeSprites[1] = new Sprite();
        iconSprite = new Sprite();
        courtSprite = new Sprite();
        // Twelve slots for the players, the ball and other actors.
        actors = new Ball[12];
    }

    private static short[] playerPalette(final int player, final int surface) {
        // Sets entry 11 of the palette array for that team to the surface value; paletteBank must
        // still be loaded.
        final short[] data = paletteBank.getPalette(player);
        data[11] = (short) SURFACE_PALETTE_COLORS[surface];
        return data;
    }

    private static void updateActors() {
        // Null slots are skipped.
        for (int i = 0; i < 12; ++i) {
            if (actors[i] != null) {
                actors[i].update();
            }
        }
    }

    private static boolean containsActor(final Ball actor) {
        if (indexOfFrom(actors, actor, 0) >= 0) {
            return true;
        }
        return false;
    }

    private static void removeActor(final Ball actor) {
        removeObject(actors, actor);
    }

    private static void addActor(final Ball actor) {
        addObject(actors, actor);
    }

    private static void setCamera(final int angle, final int dist, final int scale) {
        cameraDistance = dist;
        cameraScale = scale;
        sinAngle = sinApprox(angle);
        cosAngle = cosApprox(angle);
    }

    /**
     * Projects a point of the court (lateral x, height, depth) in perspective.
     */
    private static void projectPoint(final int[] out, final int x, final int height, final int depth) {
        // Example with the initCamera values, corner (14510, 0, 30185): denom = 80600 +
        // roundShift(-30185 × 123) = 80600 - 29006 = 51594, x = 5365 × 1500 / 51594 = 155, y =
        // roundShift(38 × 30185 × 1500) / 51594 = 260.
        final int denom = cameraDistance + roundShift(-height * sinAngle - depth * cosAngle);
        out[0] = (int) ((x - 9145L) * cameraScale / denom);
        out[1] = roundShift(cosAngle * -height * cameraScale + sinAngle * depth * cameraScale) / denom;
    }

    private static void updateBallMarker() {
        // Ball heading to greater depth gets a marker at trajectory point 4, with 2 as third
        // argument when its arc rises to 3000 or more; otherwise the marker is hidden.
        ball.predictLanding();
        if (ball.velDepth > 0) {
            if (ball.velHeight > 0 && ball.apexHeight(ball.velHeight) >= 3000) {
                ball.setMarker(ball.trajectory[4][0], ball.trajectory[4][1], 2);
                return;
            }
            ball.setMarker(ball.trajectory[4][0], ball.trajectory[4][1], 1);
            return;
        }
        ball.setMarker(Ball.HIDDEN, Ball.HIDDEN, 1);
    }

    public static Ball getBall() {
        return ball;
    }

    /**
     * Draws the court's background image for the chosen surface.
     */
    private static void buildCourtImage(final int surface) {
        if (courtImage == null) {
            // 146 by 130 is 18 px wider and 2 px taller than the screen, the camera's range.
            courtImage = Image.createImage(146, 130);
        }
        final Graphics courtGraphics = courtImage.getGraphics();
        courtGraphics.setColor(COURT_COLORS[surfaceType]);
        courtGraphics.fillRect(0, 0, 146, 130);
        final int sideColor = surfaceType == 1 ? 8882235 : 4227430;
        courtGraphics.setColor(sideColor);
        courtGraphics.fillRect(0, 0, 4, 10);
        courtGraphics.fillRect(142, 0, 4, 10);
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(courtGraphics);
        directGraphics.fillTriangle(0, 10, 4, 10, 0, 20, 0xff000000 | sideColor);
        directGraphics.fillTriangle(146, 10, 142, 10, 146, 20, 0xff000000 | sideColor);
        final int lineColor = 12303291;
        courtGraphics.setColor(13750737);
        for (int offset = -1; offset <= 1; offset += 2) {
            courtGraphics.drawLine(33, 11 + offset, 5, 137 + offset);
            courtGraphics.drawLine(42, 11 + offset, 21, 137 + offset);
            courtGraphics.drawLine(104, 11 + offset, 125, 137 + offset);
            courtGraphics.drawLine(113, 13 + offset, 142, 137 + offset);
        }
        courtGraphics.setColor(16777215);
        courtGraphics.drawLine(33, 11, 5, 137);
        courtGraphics.drawLine(42, 11, 21, 137);
        courtGraphics.drawLine(104, 11, 125, 137);
        courtGraphics.drawLine(113, 13, 142, 137);
        courtGraphics.setColor(lineColor);
        courtGraphics.drawLine(29, 93, 117, 93);
        courtGraphics.drawLine(9, 120, 139, 120);
        // Background fills cover the top 29 rows and a bottom strip, trimming the lines there.
        courtGraphics.setColor(COURT_COLORS[surfaceType]);
        courtGraphics.fillRect(0, 0, 146, 29);
        courtGraphics.fillRect(0, 121, 146, 20);
        courtGraphics.drawLine(118, 28, 120, 28);
        courtGraphics.setColor(16777215);
        courtGraphics.drawLine(37, 44, 108, 44);
        courtGraphics.drawLine(116, 92, 28, 92);
        courtGraphics.drawLine(73, 92, 73, 44);
        courtGraphics.drawLine(29, 29, 117, 29);
        courtGraphics.drawLine(137, 119, 9, 119);
        courtGraphics.drawLine(73, 29, 73, 30);
        courtGraphics.drawLine(73, 119, 73, 117);
        courtGraphics.setColor(surfaceType == 1 ? 12040261 : 3055203);
        courtGraphics.fillRect(4, 0, 141, 10);
        Sprite.drawColoredString(courtGraphics, "TENNIS OPEN 2007", 72, 1, 17, 16777215, Sprite.titleFont);
        // /d1 is cached for entry 12, then reopened streaming for the text table in rising order 0
        // then 1.
        loadResource("/d1", true);
        final byte[] data = readEntry(12, false);
        final Sprite netSprite = new Sprite();
        netSprite.load(data, 0);
        Sprite.setGlobalFlags(Sprite.DIRECT);
        netSprite.setRegion(0, 0, -1, -1);
        netSprite.drawModule(courtGraphics, 0, 0, 10, 0, 0, 0);
        closeResource();
        System.gc();
        loadResource("/d1", false);
        loadText(4, readEntry(0, false), readEntry(1, false));
        closeResource();
        // Three numbers per surface s, from rows 3s, 3s + 1 and 3s + 2, read for every match.
        // Each row must hold a plain integer or parseInt throws.
        surfaceParamFirst = Integer.parseInt(text(4, 3 * surface));
        surfaceParamSecond = Integer.parseInt(text(4, 1 + 3 * surface));
        surfaceParamThird = Integer.parseInt(text(4, 2 + 3 * surface));
        clearText(4);
    }

    public static void projectTo(final int[] out, final int x, final int height, final int depth) {
        // World point to perspective, then to court image pixels, then to the screen by the camera
        // offset.
        projectPoint(out, x, height, depth);
        toScreen(out);
        out[0] -= cameraX;
        out[1] -= cameraY;
    }

    private static void resetCamera() {
        cameraX = defaultCamX;
        cameraY = defaultCamY;
        targetCamX = defaultCamX;
        playerCamX = defaultCamX;
        panX = 0;
        panY = 0;
    }

    /**
     * Moves the following camera.
     */
    private static void updateCameraFollow() {
        // Pans are cleared and set again by the tracking calls below.
        if (panY != 0) {
            panY = 0;
        }
        panX = 0;
        if (homePlayer.isMoving()) {
            trackPlayer(homePlayer);
        }
        final int before = targetCamX;
        if (ball.isMoving()) {
            trackBall(ball);
        }
        int target = targetCamX;
        // The player's target is used only when ball tracking left targetCamX unchanged and it
        // lies strictly between 0 and 18.
        if (targetCamX == before && targetCamX < 18 && targetCamX > 0) {
            target = playerCamX;
        }
        // Moves 5 px a frame and snaps when closer: from 9 toward 18 it goes 14, then 18.
        if (absInt(target - cameraX) >= 5) {
            cameraX += sign(target - cameraX) * 5;
            if (cameraX + 128 >= 146) {
                cameraX = minInt(18, target);
            }
        } else {
            cameraX = target;
        }
        if (cameraX < 0) {
            cameraX = maxInt(0, target);
        }
    }

    private static void updateCamera() {
        if (frameCounter % panPeriod == 0) {
            if (panX != 0) {
                cameraX += panX;
            }
            if (panY != 0) {
                cameraY += panY;
            }
        }
        if (cameraFollow) {
            updateCameraFollow();
        }
        // x stays in 0 to 18 and y in 0 to 2, matching the 146 by 130 image on a 128 px screen.
        if (cameraX + 128 >= 146) {
            cameraX = 18;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY + 128 >= 130) {
            cameraY = 2;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
    }

    private static void initCameraBounds() {
        // 9 centres the 146 px image on the 128 px screen.
        defaultCamX = 9;
        if (defaultCamX < 0) {
            defaultCamX = 0;
        }
        defaultCamY = 0;
        if (defaultCamY < 0) {
            defaultCamY = 0;
        }
        targetCamX = defaultCamX;
        playerCamX = defaultCamX;
        // Uses the current setCamera values, so setCamera must run first.
        projectPoint(courtCornerA, 3660, 0, 30185);
        projectPoint(courtCornerB, 14510, 0, 30185);
    }

    /**
     * Brings a projected point to the court image's coordinates.
     */
    private static void toScreen(final int[] point) {
        // With the initCamera values the corners project to about -159 and 155, a span of 314;
        // corner B then maps to x 137 and both corners to y 119.
        final int span = courtCornerB[0] - courtCornerA[0];
        point[0] = 9 + (point[0] - courtCornerA[0]) * 128 / span;
        point[1] = 119 + (point[1] - courtCornerA[1]) * 128 / span;
    }

    private static void followBall(final Ball ball) {
        final int velocity = ball.velX;
        final int x = ball.getX();
        final int height = ball.getHeight();
        final int depth = ball.getDepth();
        prevBallScreen[0] = ballScreen[0];
        prevBallScreen[1] = ballScreen[1];
        projectTo(ballScreen, x, height, depth);
        // Only lateral speed of 1000 or more steers.
        if (containsActor(ball) && absInt(velocity) >= 1000) {
            if (sameSign(ballDirection, velocity)) {
                // Crossing screen x 20 going left sends the camera to 0; crossing 108 going right
                // sends it to 18; a reversal recenters.
                if (velocity < 0 && prevBallScreen[0] >= 20 && ballScreen[0] <= 20) {
                    targetCamX = 0;
                } else if (velocity >= 0 && prevBallScreen[0] <= 108 && ballScreen[0] >= 108) {
                    targetCamX = 18;
                }
            } else {
                targetCamX = defaultCamX;
                ballDirection = sign(velocity);
            }
        }
        // Pans down one step when the ball is deeper than the home player and moving deeper.
        if (homePlayer.getDepth() < ball.getDepth() && ball.getDepth() - ball.getPrevDepth() > 0) {
            panY = 1;
        }
    }

    private static void followPlayer(final Player player) {
        projectPoint(playerScreen, player.getX(), player.getHeight(), player.getDepth());
        toScreen(playerScreen);
        // A player near an edge shifts the camera by the overshoot: screen x 25 gives 9 + 25 - 29
        // = 5.
        if (playerScreen[0] <= 29) {
            playerCamX = defaultCamX + playerScreen[0] - 29;
        } else if (playerScreen[0] >= 117) {
            playerCamX = defaultCamX + playerScreen[0] - 117;
        } else {
            playerCamX = defaultCamX;
        }
        ballDirection = sign(player.velX);
        if (player == homePlayer && panY == 0) {
            panY = sign(player.velDepth);
        }
    }

    private static int firstPressedBit() {
        // Lowest digit 0 to 9 held or pressed, -1 for none.
        for (int i = 0; i <= 9; ++i) {
            if (isHeldOrPressed(1 << i)) {
                return i;
            }
        }
        return -1;
    }

    private static int pressedDirection() {
        int direction = 0;
        // 1022 covers keys 1 to 9; key 0 gives no direction.
        if (isHeld(1022)) {
            // Keys to directions: 7 gives 8, 8 gives 3, 9 gives 7, 1 gives 6, 2 gives 1, 3 gives
            // 5, 4 gives 4, 6 gives 2, 5 gives 9; when several are held the first listed wins.
            if (isHeld(128)) {
                direction = 8;
            } else if (isHeld(256)) {
                direction = 3;
            } else if (isHeld(512)) {
                direction = 7;
            } else if (isHeld(2)) {
                direction = 6;
            } else if (isHeld(4)) {
                direction = 1;
            } else if (isHeld(8)) {
                direction = 5;
            } else if (isHeld(16)) {
                direction = 4;
            } else if (isHeld(64)) {
                direction = 2;
            } else if (isHeld(32)) {
                direction = 9;
            }
        } else {
            direction = 0;
        }
        // Mirrored for a home player on the far side.
        if (!homePlayer.nearSide) {
            direction = remapIndex(direction);
        }
        return direction;
    }

    /**
     * Reads the keys for the home player's serve.
     */
    private static void updatePlayerInput() {
        if (homePlayer.state == 1) {
            homePlayer.move(pressedDirection());
            // Fire or key 5 starts the toss; keys are cleared so the same press does not also pick
            // the shot.
            if (isHeld(16416)) {
                resetKeys();
                homePlayer.startToss();
                return;
            }
        } else if (homePlayer.state == 2) {
            // A missed toss puts both players back and restarts the serve.
            if (homePlayer.tossMissed) {
                resetPlayers();
                homePlayer.setAction(1);
                homePlayer.setAnimation(0, true);
                return;
            }
            final int button = firstPressedBit();
            // Key 0 does not hit the serve, since a button above 0 is needed.
            if (button > 0) {
                homePlayer.chooseShot(button);
                homePlayer.hitServe();
                return;
            }
        } else if (homePlayer.state == 3 && !isHeld(1022)) {
            // State 3 ends once no direction key is held.
            homePlayer.finishServe();
        }
    }

    static int getSurfaceType() {
        return surfaceType;
    }
}
