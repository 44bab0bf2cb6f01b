/*
 * Opens the exit question from the main menu twice: no returns to the menu, state 7, with the game
 * still running; yes, pressed and never released, is followed by a wait until the emulator holds
 * no context for the MIDlet, after which the running flag must be false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, so it has a JVM of its own. */
public class ExitTest {
    @Test
    public void exitAsksThenEndsTheMidlet() {
        Phone.skipSplash();
        Phone.toMainMenu();
        // Up wraps to exit, the last entry; the left soft key selects.
        Phone.key(Phone.UP);
        Phone.key(Phone.SOFT_LEFT);
        // 19 is the state that shows the question, text 16 of table 0.
        assertEquals(19, Phone.state());
        assertTrue(Phone.shows(Phone.text(0, 16), 64, 64, 17));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(7, Phone.state());
        assertTrue(GameCanvas.running);

        Phone.key(Phone.UP);
        Phone.key(Phone.SOFT_LEFT);
        // Yes: only pressed, as the MIDlet that would take the release is gone.
        Phone.hold(Phone.SOFT_LEFT);
        // exitGame ends the game thread, then tells the emulator that the MIDlet is destroyed.
        Phone.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getMIDletContext(GloftTO2007.instance) == null);
        assertFalse(GameCanvas.running);
    }
}
