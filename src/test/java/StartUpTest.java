/*
 * Drives the game from launch to the main menu, checking state numbers, values read from the game
 * by name, and pixels of the 128-pixel-wide screen. It watches the splash's yellow progress bar
 * grow with loadStep, then lets the splash give way to the sound prompt. Sound is turned on with
 * the left soft key, and the test checks that the music is playing. It then samples the title's
 * blinking prompt and enters the menu with 5. There it checks the seven entries, the wrap-around
 * and the highlight, and opens the exhibition settings with FIRE before leaving with the right
 * soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

/** The start of the game: splash, sound prompt, title and the main menu. */
public class StartUpTest {
    private static final int YELLOW = 0xFFFF00;

    private static int pixel(final int[] screen, final int x, final int y) {
        // The screen is row-major, 128 pixels a row, and alpha is masked off. Pixel (14, 104), for
        // example, is at index 104 * 128 + 14 = 13326.
        return screen[y * 128 + x] & 0xFFFFFF;
    }

    @Test
    public void startsUpToTheMainMenu() {
        Phone.start();
        // The splash: its progress bar (100 wide from x 14, at y 104) grows while it loads.
        Phone.waitFor("the splash to load", () -> Phone.state() == 2 && (Integer) Phone.get("loadStep") >= 2);
        int[] screen = Phone.screen();
        // x 113 is the bar's last pixel (14 + 99). It must still be unfilled while loadStep is at
        // most 8, but that check is skipped when loading has already gone past 8.
        if ((Integer) Phone.get("loadStep") <= 8) {
            assertNotEquals(YELLOW, pixel(screen, 113, 104));
        }
        assertEquals(YELLOW, pixel(screen, 14, 104));
        Phone.waitFor("the splash to finish loading", () -> (Integer) Phone.get("loadStep") > 9);
        screen = Phone.screen();
        assertEquals(2, Phone.state());
        assertEquals(YELLOW, pixel(screen, 113, 104));

        // Without a key the splash gives way to the sound prompt by itself.
        Phone.waitFor("the sound prompt", () -> Phone.state() == 3);
        // The prompt may have come in the middle of a frame: the next one draws it.
        Phone.frames(2);
        assertTrue(Phone.shows(Phone.text(1, 0), 64, 64, 17));
        // The last arguments match MIDP Graphics anchors: 36 is BOTTOM|LEFT and 40 is
        // BOTTOM|RIGHT, the two soft-key corners. 17 above is HCENTER|TOP.
        assertTrue(Phone.shows(Phone.text(0, 4), 2, 126, 36));
        assertTrue(Phone.shows(Phone.text(0, 5), 126, 126, 40));
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(4, Phone.state());
        assertEquals(true, Phone.get("soundOn"));
        assertEquals(Sound.SOUND_PLAYING, ((Sound) Phone.get("music")).getState());

        // The title's "press 5" blinks, 6 frames shown and 6 hidden.
        boolean shown = false;
        boolean hidden = false;
        // Fourteen frames are more than one cycle of 12, so both phases of the blink must show up,
        // whatever the phase the loop starts in.
        for (int i = 0; i < 14; ++i) {
            Phone.frames(1);
            if (Phone.shows(Phone.text(0, 6), 64, 103, 17)) {
                shown = true;
            } else {
                hidden = true;
            }
        }
        assertTrue(shown && hidden);
        Phone.key('5');

        // The main menu: 7 entries; up and down move and wrap, the row under the cursor is orange.
        assertEquals(7, Phone.state());
        final String[] items = (String[]) Phone.get("menuItems");
        assertEquals(7, items.length);
        for (int i = 0; i < 7; ++i) {
            assertEquals(Phone.text(1, 2 + i), items[i]);
            // The entries sit 14 pixels apart from y 22, with anchor 20, which is TOP|LEFT.
            assertTrue(items[i], Phone.shows(items[i], 19, 22 + i * 14, 20));
        }
        // Pressing up from the first entry wraps to the last one, index 6.
        Phone.key(Phone.UP);
        assertEquals(6, Phone.get("menuIndex"));
        screen = Phone.screen();
        // The highlight row starts 3 pixels above its text, at y 19 + 6 * 14 = 103, and is orange.
        // The first row, now unselected, is grey.
        assertEquals(0xFF6000, pixel(screen, 17, 19 + 6 * 14));
        assertEquals(0x575757, pixel(screen, 17, 19));
        Phone.key(Phone.DOWN);
        assertEquals(0, Phone.get("menuIndex"));
        Phone.key(Phone.DOWN);
        assertEquals(1, Phone.get("menuIndex"));
        // Enter (FIRE) selects, here the exhibition's settings; the other tests select with 5
        // and the left soft key.
        Phone.key(Phone.FIRE);
        // Entry 1 leads to state 12 with gameMode 3. The right soft key then goes back to the
        // menu, state 7.
        assertEquals(12, Phone.state());
        assertEquals(3, GameCanvas.gameMode);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(7, Phone.state());
    }
}
