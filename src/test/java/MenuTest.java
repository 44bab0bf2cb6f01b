/*
 * Drives the phone from the main menu into each screen it opens, pressing keys through Phone and
 * checking GameCanvas's state, its fields and the pixels drawn. The @Before step starts the game
 * once per JVM, and in later tests it brings the previous test's screen back to the main menu
 * (state 7), so the tests may run in any order. Menu entries are reached with choose, which
 * assumes the cursor starts on entry 0 of seven. A match is only recognised by assertMatchLoads
 * and is never played.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The screens that the main menu opens; each test starts on the main menu with sound off. */
public class MenuTest {
    /**
     * The first test to run starts the game and answers its prompts. Later tests wait out any
     * match load, then force state 5 to get back to state 7. The two extra frames let the menu
     * draw before keys are pressed or pixels are read.
     */
    @Before
    public void toMainMenu() {
        if (GloftTO2007.canvas == null) {
            Phone.skipSplash();
            Phone.toMainMenu();
        } else if (Phone.state() != 7) {
            // A test that reached the match loading screen leaves the match once it runs, by the
            // state that reloads the menus (the pause menu's way out).
            Phone.waitFor("the match", () -> Phone.state() != 8 && Phone.state() != 10);
            Phone.set("gameState", 5);
            Phone.waitFor("the main menu", () -> Phone.state() == 7);
        }
        Phone.frames(2);
    }

    /** Moves the main menu's cursor the shorter way round to entry and selects it with 5. */
    private static void choose(final int entry) {
        // The seven-entry menu wraps, so entries above 3 are nearer going up: for entry 4, min(4,
        // 3) is 3 presses up (0 to 6 to 5 to 4), while entry 3 takes min(3, 4) = 3 presses down.
        for (int i = 0; i < Math.min(entry, 7 - entry); ++i) {
            Phone.key(entry > 3 ? Phone.UP : Phone.DOWN);
        }
        Phone.key('5');
    }

    /**
     * Every way into a match in these tests ends here, in state 8 with loadTarget 10, checked
     * without waiting for the load to finish.
     */
    private static void assertMatchLoads() {
        assertEquals(8, Phone.state());
        assertEquals(10, Phone.get("loadTarget"));
    }

    @Test
    public void settingsPickTheRowAndWrapItsValue() {
        // Entry 1 opens the settings (state 12) with four rows; by default row 1 is on option 1
        // and the other rows are on option 0.
        choose(1);
        assertEquals(12, Phone.state());
        final String[][] options = (String[][]) Phone.get("menuOptions");
        assertArrayEquals(new String[] { Phone.text(1, 22), Phone.text(1, 23), Phone.text(1, 24) }, options[0]);
        assertArrayEquals(new String[] { "2", "3", "4", "5", "6" }, options[1]);
        assertArrayEquals(new String[] { "1", "3" }, options[2]);
        assertArrayEquals(new String[] { Phone.text(1, 25), Phone.text(1, 26), Phone.text(1, 27) }, options[3]);
        assertArrayEquals(new int[] { 0, 1, 0, 0 }, GameCanvas.selections);
        // Up from row 0 wraps to the last row, 3, and down wraps back to 0. Left on option 0 of
        // the three-option row wraps to option 2, and right from option 2 wraps to 0.
        Phone.key(Phone.UP);
        assertEquals(3, GameCanvas.menuIndex);
        Phone.key(Phone.DOWN);
        assertEquals(0, GameCanvas.menuIndex);
        Phone.key(Phone.LEFT);
        assertArrayEquals(new int[] { 2, 1, 0, 0 }, GameCanvas.selections);
        // Row 0 at y 44: its label on the left, its value on the right.
        assertTrue(Phone.shows(Phone.text(1, 18), 4, 43, 20));
        // Anchors 20 and 24 equal Graphics.TOP | Graphics.LEFT and TOP | RIGHT. The value checked
        // is option 2, the one that left has just chosen.
        assertTrue(Phone.shows(options[0][2], 118, 43, 24));
        Phone.key(Phone.RIGHT);
        assertEquals(0, GameCanvas.selections[0]);
        // The right soft key leaves the settings straight for the main menu.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(7, Phone.state());
    }

    @Test
    public void exhibitionPicksTwoPlayers() {
        choose(1);
        // From the settings, 5 goes on to the player pick (state 13), titled for the first player.
        Phone.key('5');
        assertEquals(13, Phone.state());
        assertEquals(Phone.text(1, 9), GameCanvas.menuTitle);
        Phone.key(Phone.RIGHT);
        assertEquals(1, GameCanvas.menuIndex);
        // The portrait takes the player's colours: its shirt (palette entry 3) shows on the card.
        final Sprite portrait = (Sprite) Phone.get("portraitSprite");
        assertSame(GameCanvas.paletteBank.getPalette(1), portrait.getPalette(0));
        final int shirt = portrait.getPalette(0)[3];
        // The palette entry is a 12-bit 0xRGB value. Multiplying each 4-bit channel by 0x11
        // repeats its nibble, so 0x0F80 becomes 0xFF8800, the colour the screen holds below its
        // alpha byte.
        final int rgb = (shirt >> 8 & 15) * 0x110000 | (shirt >> 4 & 15) * 0x1100 | (shirt & 15) * 0x11;
        final int[] before = Phone.screen();
        assertTrue(Arrays.stream(before).anyMatch(p -> (p & 0xFFFFFF) == rgb));
        // ... and animates: the card changes within an animation's longest step.
        Phone.waitFor("the portrait to move", () -> !Arrays.equals(before, Phone.screen()));
        // The five ratings: dot d of row r is lit (yellow) while d < the rating.
        final int[] screen = Phone.screen();
        // Dot d of row r is sampled at x 103 + 5d, y 38 + 12r; for r 1 and d 2 that is index 50 *
        // 128 + 113 = 6513 of the 128-wide screen.
        for (int r = 0; r < 5; ++r) {
            assertTrue(Phone.shows(Phone.text(1, 12 + r), 67, 37 + r * 12, 20));
            for (int d = 0; d < 5; ++d) {
                final boolean lit = (screen[(38 + r * 12) * 128 + 103 + d * 5] & 0xFFFFFF) == 0xFFFF00;
                assertEquals(d < GameCanvas.RATINGS[1][r], lit);
            }
        }
        // Picking player 1 moves on to the opponent pick: a new title, the cursor back at 0 and
        // the portrait back on palette 0.
        Phone.key('5');
        assertEquals(Phone.text(1, 10), GameCanvas.menuTitle);
        assertEquals(0, GameCanvas.menuIndex);
        assertSame(GameCanvas.paletteBank.getPalette(0), portrait.getPalette(0));
        // The first pick is hidden from the opponent pick.
        Phone.key(Phone.RIGHT);
        assertEquals(2, GameCanvas.menuIndex);
        // Back: to the first pick, its cursor kept, then to the settings.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(Phone.text(1, 9), GameCanvas.menuTitle);
        assertEquals(1, GameCanvas.menuIndex);
        assertSame(GameCanvas.paletteBank.getPalette(1), portrait.getPalette(0));
        assertEquals(13, Phone.state());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(12, Phone.state());
        // Player 0 first: the opponent cursor starts past it and wraps past it to player 9.
        Phone.key('5');
        // The first 5 re-enters the pick with the cursor on player 0, and the second 5 picks
        // player 0.
        Phone.key('5');
        assertEquals(1, GameCanvas.menuIndex);
        Phone.key(Phone.LEFT);
        // There are ten players, 0 to 9: left from 1 skips the hidden 0 and wraps to 9.
        assertEquals(9, GameCanvas.menuIndex);
        Phone.key('5');
        assertMatchLoads();
        assertEquals(0, GameCanvas.homeTeam);
        assertEquals(9, GameCanvas.awayTeam);
    }

    @Test
    public void tournamentDrawsTheBracket() {
        // Entry 2 opens the same settings screen in game mode 4. Two presses of 5 pass the player
        // pick, choosing player 0, and reach the bracket, state 17.
        choose(2);
        assertEquals(12, Phone.state());
        assertEquals(4, GameCanvas.gameMode);
        Phone.key('5');
        assertEquals(13, Phone.state());
        Phone.key('5');
        assertEquals(17, Phone.state());
        final int slot = GameCanvas.selectedSlot;
        assertEquals(0, GameCanvas.lineup[slot]);
        // The bracket holds eight distinct players out of the ten, and the pick is one of them.
        assertEquals(8, Arrays.stream(GameCanvas.lineup).filter(t -> t >= 0 && t < 10).distinct().count());
        // The pick is framed in yellow, one pixel above its box.
        final int[] screen = Phone.screen();
        for (int i = 0; i < 8; ++i) {
            // Boxes are 12 pixels apart and the lower four sit one pixel further down, so slot 5
            // is at 18 + 60 + 1 = 79. At x 30 only the picked slot's frame row is yellow.
            final int y = 18 + i * 12 + (i > 3 ? 1 : 0);
            assertTrue(Phone.shows(GameCanvas.TEAM_NAMES[GameCanvas.lineup[i]], 6, y + 2, 0));
            assertEquals(i == slot, (screen[y * 128 + 30] & 0xFFFFFF) == 0xFFFF00);
        }
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(13, Phone.state());
        assertEquals(-1, GameCanvas.selectedSlot);
        // Going back clears the slot. Picking again with 5 twice redraws a bracket, which then
        // goes on to the match with no further key.
        Phone.key('5');
        Phone.key('5');
        Phone.waitFor("the match", () -> Phone.state() == 8);
        assertMatchLoads();
        assertEquals(GameCanvas.lineup[GameCanvas.selectedSlot], GameCanvas.homeTeam);
        // Slots meet in pairs, 0 with 1, 2 with 3 and so on; XOR with 1 gives the partner, so slot
        // 5 meets slot 4.
        assertEquals(GameCanvas.lineup[GameCanvas.selectedSlot ^ 1], GameCanvas.awayTeam);
    }

    @Test
    public void quickMatchLoads() {
        // The cursor starts on entry 0, so 5 alone starts the quick match with the default
        // settings.
        Phone.key('5');
        assertMatchLoads();
        assertEquals(2, GameCanvas.gameMode);
        assertNotEquals(GameCanvas.homeTeam, GameCanvas.awayTeam);
        // Level easy, 3 games, 1 set.
        assertArrayEquals(new int[] { 0, 1, 0 }, Arrays.copyOf(GameCanvas.selections, 3));
        // Anchor 17 equals TOP | HCENTER, centred on x 64 of the 128-wide screen.
        assertTrue(Phone.shows(Phone.text(0, 14), 64, 13, 17));
    }

    @Test
    public void optionsTurnTheThemeOnAndOff() {
        // Read before entering the options, so the same Sound object's state can be checked as it
        // changes.
        final Sound theme = (Sound) Phone.get("music");
        choose(3);
        assertEquals(9, Phone.state());
        // Sound is off, as the right soft key left it at the start.
        assertEquals(false, Phone.get("soundOn"));
        assertNotEquals(Sound.SOUND_PLAYING, theme.getState());
        // Both 5 and right toggle the sound row, starting and stopping the theme.
        Phone.key('5');
        assertEquals(true, Phone.get("soundOn"));
        assertEquals(Sound.SOUND_PLAYING, theme.getState());
        assertTrue(Phone.shows(Phone.text(0, 12), 118, 43, 24));
        Phone.key(Phone.RIGHT);
        assertEquals(false, Phone.get("soundOn"));
        assertEquals(Sound.SOUND_STOPPED, theme.getState());
        // The second row (up wraps to it) opens two pages.
        Phone.key(Phone.UP);
        Phone.key('5');
        // Each 5 turns a page; the second press lands on the last page and leaves it shown.
        assertEquals(21, Phone.state());
        assertTrue(Phone.shows(Phone.text(0, 18), 64, 20, 17));
        Phone.key('5');
        Phone.key('5');
        assertTrue(Phone.shows(Phone.text(0, 19), 64, 20, 17));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(9, Phone.state());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(7, Phone.state());
    }

    @Test
    public void helpAndAboutPageTheirText() {
        choose(4);
        assertEquals(22, Phone.state());
        // Each press turns a page. The loop's last press, made on the last page, leaves that page
        // shown rather than wrapping or closing it.
        for (int page = 0; page < 3; ++page) {
            assertTrue(Phone.shows(Phone.text(0, 20 + page), 64, 20, 17));
            Phone.key('5');
        }
        assertTrue(Phone.shows(Phone.text(0, 22), 64, 20, 17));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(7, Phone.state());

        choose(5);
        assertEquals(20, Phone.state());
        // Splitting with limit -1 keeps trailing empty lines, so lines.length counts every line.
        // The first page is the first eight lines plus the line break that ends them, and the rest
        // is the second page.
        final String[] lines = Phone.text(1, 36).replace("X.X.X", "1.0.8").split("\n", -1);
        final String first = String.join("\n", Arrays.copyOf(lines, 8)) + "\n";
        assertTrue(first.contains("1.0.8"));
        assertTrue(Phone.shows(first, 64, 20, 17));
        final String last = String.join("\n", Arrays.copyOfRange(lines, 8, lines.length));
        // Both presses keep the second, last page on screen.
        for (int i = 0; i < 2; ++i) {
            Phone.key('5');
            assertTrue(Phone.shows(last, 64, 20, 17));
        }
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(7, Phone.state());
    }
}
