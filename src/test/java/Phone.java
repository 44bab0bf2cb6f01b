/*
 * Runs the game in MicroEmulator's window-less device inside the test JVM and gives the tests its
 * keys, its screen, and GameCanvas's static fields and methods. All waiting is by polling: waitFor
 * checks a condition every 10 ms for up to 60 seconds, and frames builds on it by watching
 * GameCanvas.frameCounter. Changes the game must not see half-done go through onEventThread, which
 * queues them with Display.callSerially and blocks until they end; these are key events, pixel
 * reads and the tests' multi-step setups. start must run before anything reads
 * GloftTO2007.instance or canvas.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * The phone for the tests: MicroEmulator's window-less device in this JVM, running the MIDlet as
 * its start does, with keys sent to the canvas and GameCanvas's state read as it stands.
 */
final class Phone {
    /**
     * These codes are passed unchanged to the canvas's keyPressed and keyReleased; digit keys are
     * sent as their characters, such as '5', which is code 53.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    private Phone() {
    }

    /**
     * Synchronized, and it skips the launch once GloftTO2007.instance exists, so every test class
     * in the JVM shares one running game. The tests read GameCanvas's statics directly, which
     * relies on the game being loaded by the system class loader.
     */
    static synchronized void start() {
        if (GloftTO2007.instance == null) {
            Headless.main(new String[] { "--appclassloader", "system", "GloftTO2007" });
        }
        waitFor("the canvas", () -> GloftTO2007.canvas != null);
    }

    /** Starts the game and answers the sound prompt and the title, up to the main menu. */
    static void toMainMenu() {
        start();
        waitFor("the sound prompt", () -> state() == 3);
        // The prompt may have come inside a frame whose end would drop a key pressed now.
        frames(1);
        key(SOFT_RIGHT);
        waitFor("the title", () -> state() == 4);
        key('5');
        waitFor("the main menu", () -> state() == 7);
    }

    static int state() {
        return (Integer) get("gameState");
    }

    /**
     * Presses and releases a key, each seen by the game on a frame of its own. Both go through the
     * event thread, between two frames: a key pressed while a frame is painted could be cleared by
     * that frame's end before any frame reads it.
     */
    static void key(final int code) {
        hold(code);
        release(code);
    }

    static void hold(final int code) {
        // Two frames follow each event so that the game reads the press and the release on
        // separate frames.
        between(() -> GloftTO2007.canvas.keyPressed(code));
        frames(2);
    }

    static void release(final int code) {
        between(() -> GloftTO2007.canvas.keyReleased(code));
        frames(2);
    }

    /** From wherever the game stands, on to a quick match from the main menu, up to its first serve. */
    static void toQuickMatch() {
        start();
        // The match may already be on (state 11), for instance after an earlier test class; then
        // only the wait for the first serve remains.
        waitFor("a screen that leads to a match", () -> state() == 3 || state() == 4 || state() == 7 || state() == 11);
        if (state() == 3) {
            key(SOFT_RIGHT);
            waitFor("the title", () -> state() == 4);
        }
        if (state() == 4) {
            key('5');
            waitFor("the main menu", () -> state() == 7);
        }
        if (state() == 7) {
            // The first entry of the main menu is the quick match.
            key('5');
        }
        firstServe();
    }

    /** Waits for a match's first serve. */
    static void firstServe() {
        waitFor("the first serve", () -> state() == 11 && matchState() == 2);
    }

    /** A row of a text table, as GameCanvas reads it. */
    static String text(final int table, final int row) {
        return (String) call("text", table, row);
    }

    static int matchState() {
        return (Integer) get("matchState");
    }

    static void frames(final int count) {
        // end is fixed before the wait. A game that stops running also ends the wait instead of
        // timing out.
        final int end = GameCanvas.frameCounter + count;
        waitFor(count + " frames", () -> GameCanvas.frameCounter >= end || !GameCanvas.running);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(final String what, final Condition condition) {
        final long end = System.currentTimeMillis() + 60000;
        try {
            // An exception from the condition itself fails at once as an AssertionError. The first
            // catch rethrows the timeout's own AssertionError as it is, without wrapping it again.
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object get(final String name) {
        try {
            // The field is looked up by name on every call, so a renamed field fails here with the
            // reflective error as the cause. Primitive values are boxed on read and unboxed on
            // write.
            final Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(final String name, final Object value) {
        try {
            final Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls one of GameCanvas's static methods, whatever its access. */
    static Object call(final String name, final Object... args) {
        try {
            for (final Method method : GameCanvas.class.getDeclaredMethods()) {
                // Matches on name and argument count only and takes the first method found. invoke
                // unboxes Integer arguments for int parameters. An exception thrown by the method
                // itself arrives as the cause of the reflective one and is reported in its place.
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                }
            }
            throw new AssertionError("no method " + name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e.getCause() != null ? e.getCause() : e);
        }
    }

    /** Starts the game and skips the splash with a key once it has loaded, up to the sound prompt. */
    static void skipSplash() {
        start();
        // Fire is pressed only once the game has moved past the splash states or loadStep has
        // passed 9.
        waitFor("the splash to load", () -> state() > 2 || (Integer) get("loadStep") > 9);
        key(FIRE);
        waitFor("the sound prompt", () -> state() == 3);
        // The prompt may have come inside a frame whose end would drop a key pressed now.
        frames(1);
    }

    /** The 128 x 128 screen as ARGB, read on the phone's event thread between two frames. */
    static int[] screen() {
        return onEventThread(Phone::displayed);
    }

    /** Whether the screen shows text as Sprite.drawString draws it in white at x, y, anchor. */
    static boolean shows(final String text, final int x, final int y, final int anchor) {
        // Drawn on the event thread too, where the game draws.
        return onEventThread(() -> {
            final Image image = Image.createImage(128, 128);
            final Graphics g = image.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            Sprite.drawString(g, text, x, y, anchor);
            final int[] want = new int[128 * 128];
            image.getRGB(want, 0, 128, 0, 0, 128, 128);
            final int[] have = displayed();
            int white = 0;
            // Only pixels that the reference drawing made white are compared, so extra drawing
            // elsewhere on the screen does not matter. A text that draws no white pixel at all
            // gives false.
            for (int i = 0; i < want.length; ++i) {
                if ((want[i] & 0xFFFFFF) == 0xFFFFFF) {
                    if ((have[i] & 0xFFFFFF) != 0xFFFFFF) {
                        return false;
                    }
                    ++white;
                }
            }
            return white > 0;
        });
    }

    private static int[] displayed() {
        final int[] pixels = new int[128 * 128];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(pixels, 0, 128, 0, 0, 128, 128);
        return pixels;
    }

    /**
     * Runs a change on the phone's event thread, which paints the frames, so that it falls between
     * two frames and the game sees all of it or none; waits for it to end.
     */
    static void between(final Runnable change) {
        onEventThread(() -> {
            change.run();
            return null;
        });
    }

    private static <T> T onEventThread(final Callable<T> job) {
        final FutureTask<T> task = new FutureTask<>(job);
        // callSerially queues the task on the display's event thread behind pending repaints, so
        // it runs between frames. The 60-second wait turns a stuck thread into a test failure.
        Display.getDisplay(GloftTO2007.instance).callSerially(task);
        try {
            return task.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Errors, including assertion failures raised inside a between block, reach the test
            // unwrapped. A timeout or an interrupt lands in the last catch.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new AssertionError(e.getCause());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a field that an object's own class declares, whatever its access. */
    static void setField(final Object target, final String name, final Object value) {
        try {
            // getClass finds only fields that the runtime class itself declares, not inherited
            // ones.
            final Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
