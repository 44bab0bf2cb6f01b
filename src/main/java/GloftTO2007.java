/*
 * Entry point for the phone. It keeps its instance and one GameCanvas in static fields, shows the
 * canvas on each start, and stops the game loop when destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameCanvas, shows it, and ends when the game exits.
 */
public final class GloftTO2007 extends MIDlet {
    static GloftTO2007 instance;
    static GameCanvas canvas;

    public GloftTO2007() {
        // GameCanvas reads its resources through instance, so it is set before the canvas exists.
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
        // Ends the game thread.
        GameCanvas.running = false;
    }

    static void exitGame() {
        // destroyApp runs first so that the game thread ends, then the platform is told the MIDlet
        // is gone.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
