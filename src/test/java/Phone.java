import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * The phone for the tests: MicroEmulator's window-less device in this JVM, running the MIDlet as
 * its start does, with keys sent to the canvas and GameCanvas's state read as it stands.
 */
final class Phone {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    private Phone() {
    }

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
        key(SOFT_RIGHT);
        waitFor("the title", () -> state() == 4);
        key('5');
        waitFor("the main menu", () -> state() == 7);
    }

    static int state() {
        return (Integer) get("gameState");
    }

    /** Presses and releases a key, each seen by the game on a frame of its own. */
    static void key(final int code) {
        GloftTO2007.canvas.keyPressed(code);
        frames(2);
        GloftTO2007.canvas.keyReleased(code);
        frames(2);
    }

    static void hold(final int code) {
        GloftTO2007.canvas.keyPressed(code);
        frames(2);
    }

    static void release(final int code) {
        GloftTO2007.canvas.keyReleased(code);
        frames(2);
    }

    static void frames(final int count) {
        final int end = GameCanvas.frameCounter + count;
        waitFor(count + " frames", () -> GameCanvas.frameCounter >= end || !GameCanvas.running);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(final String what, final Condition condition) {
        final long end = System.currentTimeMillis() + 60000;
        try {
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
}
