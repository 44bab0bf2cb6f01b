/*
 * Builds the game's two packed resource files from text tables in a resource directory and from
 * art drawn in code. main collects entries in a fixed order, because a file's entries are found by
 * position. addText supplies the text tables, SpriteData the sprites and png the images, and write
 * lays them all out behind a header of offsets. SpriteData gathers palettes, modules (solid pixel
 * blocks, stored once when identical), frames that place modules around an anchor, and animations
 * as frame and duration pairs, then serializes them. Every multi-byte number goes through u16 or
 * u32, which write little-endian.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Build step: packs the text tables of the resource directory and the placeholder art into the
 * files /d1 and /d2 that GameCanvas.loadResource reads.
 * <p>
 * Usage: java src/build/Packer.java resDir outDir. A file is a u16 entry count + 1, then as many
 * u32 offsets counted from the end of that header, then the entries; every number little-endian.
 * The art is a blank placeholder made of plain filled shapes.
 */
public final class Packer {
    // Player palette indexes, shared by the palette bank and the four player sprites.
    private static final int SKIN = 1;
    private static final int HAIR = 2;
    private static final int SHIRT = 3;
    private static final int SHORTS = 4;
    private static final int SHOES = 5;
    private static final int RACKET = 6;
    private static final int BALL = 7;
    private static final int DARK = 8;
    private static final int SHADE = 9;
    /**
     * SHADOW is the last of twelve palette slots: slot 0 stays transparent and slot 10 has no name
     * here. Every index must stay in step with the argument order in playerPalette.
     */
    private static final int SHADOW = 11;
    /**
     * Per team: skin, hair, shirt, shorts, shirt shade, as ARGB 4444.
     */
    private static final int[][] TEAMS = {
        { 0xFEB9, 0xF630, 0xFE22, 0xF228, 0xFA11 }, { 0xFDA8, 0xF222, 0xF24E, 0xFFFF, 0xF129 },
        { 0xFC86, 0xFFD5, 0xF2B3, 0xF333, 0xF171 }, { 0xF964, 0xF111, 0xFFE3, 0xF24C, 0xFCB1 },
        { 0xFFCA, 0xFB52, 0xFFFF, 0xF222, 0xFCCC }, { 0xF753, 0xF000, 0xFF72, 0xFFFF, 0xFC50 },
        { 0xFEB9, 0xF841, 0xF82B, 0xF888, 0xF519 }, { 0xFDA8, 0xFEEC, 0xF2CC, 0xF135, 0xF199 },
        { 0xFC97, 0xF310, 0xFF6A, 0xF223, 0xFC37 }, { 0xFB86, 0xF432, 0xF444, 0xFE22, 0xF222 },
    };
    /**
     * The racket arm and racket of each stroke pose: colour, x, y, width, height, with y from
     * the top of the shirt. 0 down, 1 back (toss), 2 high, 3 out right, 4 up left, 5 out left,
     * 6 up right, 7 forward and up, 8 down in front.
     */
    private static final int[][] RACKETS = {
        { SKIN, 3, 1, 1, 5, DARK, 3, 6, 1, 2, RACKET, 3, 8, 3, 4 },
        { SKIN, 3, 1, 3, 1, DARK, 6, -1, 1, 2, RACKET, 5, -5, 3, 4 },
        { SKIN, 3, -5, 1, 5, DARK, 3, -7, 1, 2, RACKET, 2, -11, 3, 4 },
        { SKIN, 3, 2, 3, 1, DARK, 6, 2, 2, 1, RACKET, 8, 1, 4, 3 },
        { SKIN, -5, 2, 8, 1, DARK, -5, 0, 1, 2, RACKET, -6, -4, 3, 4 },
        { SKIN, -6, 2, 9, 1, DARK, -8, 2, 2, 1, RACKET, -12, 1, 4, 3 },
        { SKIN, 3, 1, 3, 1, DARK, 5, -1, 1, 2, RACKET, 5, -5, 3, 4 },
        { SKIN, 3, 1, 1, 3, DARK, 3, -1, 1, 2, RACKET, 2, -5, 3, 4 },
        { SKIN, 3, 1, 1, 4, DARK, 1, 5, 2, 1, RACKET, -3, 4, 4, 3 },
    };
    /**
     * Frames F0..F15 of the player sprites: body shift (+ lower), legs (0 stand, 1 run A, 2 run
     * B, 3 wide), other arm (0 down, 1 up, 2 out), racket pose, flags (1 head and arms down, 2
     * ball in the hand).
     */
    private static final int[][] POSES = {
        { 0, 0, 0, 0, 0 }, { 0, 1, 0, 0, 0 }, { 0, 2, 0, 0, 0 }, { 2, 3, 0, 7, 0 },
        { 0, 0, 1, 2, 0 }, { 0, 0, 0, 0, 1 }, { 0, 0, 1, 0, 0 }, { -3, 0, 0, 0, 0 },
        { 0, 0, 1, 1, 2 }, { 0, 0, 0, 2, 0 }, { 0, 0, 2, 3, 0 }, { 0, 0, 0, 4, 0 },
        { 0, 0, 0, 5, 0 }, { 0, 0, 0, 6, 0 }, { 0, 0, 2, 7, 0 }, { 0, 0, 0, 8, 0 },
    };
    /**
     * Body animations (idle, run, ready, walk, cheer, sad, wave, jump), as frame and frames shown.
     */
    private static final int[][] BODY = {
        { 0, 8 }, { 1, 3, 2, 3 }, { 3, 4, 0, 4 }, { 1, 4, 0, 4 }, { 4, 4, 0, 4, 4, 4, 0, 4 },
        { 5, 12 }, { 6, 4, 4, 4, 6, 4 }, { 7, 3, 0, 3, 7, 3 },
    };
    /**
     * Stroke animations (toss, serve, forehand, backhand, volley, smash).
     */
    private static final int[][] STROKES = {
        { 8, 14 }, { 9, 2, 14, 4 }, { 10, 2, 11, 5 }, { 12, 2, 13, 5 }, { 14, 5 }, { 9, 2, 15, 5 },
    };

    /**
     * Entry order fixes each resource's index. In d1, text table 4 takes entries 0 and 1, table 2
     * takes 2 and 3, and the splash is 4. Table 1 takes 5 and 6, table 0 takes 7 and 8, then come
     * the title at 9, the palette bank at 10, the court at 11, the stands at 12 and the front-view
     * player sprites at 13 and 14. Inserting or moving an entry shifts every later index.
     */
    public static void main(final String[] args) throws IOException {
        final Path res = Path.of(args[0]);
        final Path out = Path.of(args[1]);
        // createDirectories also makes missing parents and does nothing when the directory already
        // exists.
        Files.createDirectories(out);
        final List<byte[]> d1 = new ArrayList<>();
        addText(d1, res, 4);
        addText(d1, res, 2);
        d1.add(splash());
        addText(d1, res, 1);
        addText(d1, res, 0);
        d1.add(title());
        // Holds one 12-colour palette per team, packed as a sprite with no modules, frames or
        // animations, so all teams' colours come from one entry.
        final short[][] bank = new short[TEAMS.length][];
        for (int t = 0; t < bank.length; ++t) {
            bank[t] = playerPalette(t);
        }
        d1.add(new SpriteData(bank).bytes());
        d1.add(court());
        d1.add(stands());
        // true gives the front view; the back-view sprites go into d2 as entries 0 and 1.
        d1.add(player(true, BODY));
        d1.add(player(true, STROKES));
        write(out.resolve("d1"), d1);
        final List<byte[]> d2 = new ArrayList<>();
        d2.add(player(false, BODY));
        d2.add(player(false, STROKES));
        // In d2 the icons are entry 2, the effects 3 and the panel 4.
        d2.add(icons());
        d2.add(effects());
        d2.add(panel());
        // Sounds 5..11: the stand-in Sound plays nothing, so a few distinct bytes do.
        for (int i = 5; i < 12; ++i) {
            // Each sound is eight bytes filled with its own index, which keeps every entry
            // non-empty as write requires.
            final byte[] sound = new byte[8];
            Arrays.fill(sound, (byte) i);
            d2.add(sound);
        }
        write(out.resolve("d2"), d2);
    }

    /**
     * The file starts with a u16 holding the entry count plus one, then that many u32 offsets. The
     * first offset is 0 and each later one is the end of an entry, so entry i runs from offset i
     * to offset i + 1. Example: entries of 3 and 5 bytes give count 3, offsets 0, 3 and 8, then
     * the 8 data bytes.
     */
    private static void write(final Path file, final List<byte[]> entries) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // u16 keeps only the low 16 bits of the count.
        u16(out, entries.size() + 1);
        int offset = 0;
        u32(out, 0);
        for (final byte[] entry : entries) {
            if (entry.length == 0) {
                // loadResource reads an empty entry as null.
                throw new IOException("empty entry in " + file);
            }
            // Running total: the offset written after an entry is also where the next entry
            // starts.
            offset += entry.length;
            u32(out, offset);
        }
        // Data follows in the same order as the offsets.
        for (final byte[] entry : entries) {
            out.write(entry);
        }
        Files.write(file, out.toByteArray());
    }

    /**
     * Adds text table n as two entries: the rows, each ended by a 0, then a u16 row count and
     * each row's u16 end offset (just after its 0). In the source, one line is one row and the
     * two characters \n stand for a line break.
     */
    private static void addText(final List<byte[]> entries, final Path res, final int n) throws IOException {
        // readAllLines drops line terminators. An empty file yields no rows, which leaves the data
        // entry empty so that write fails.
        final List<String> rows = Files.readAllLines(res.resolve("text" + n + ".txt"), StandardCharsets.UTF_8);
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final ByteArrayOutputStream ends = new ByteArrayOutputStream();
        u16(ends, rows.size());
        for (final String row : rows) {
            // US_ASCII encoding turns any non-ASCII character into '?'. A literal backslash
            // followed by n becomes the byte 10.
            data.write(row.replace("\\n", "\n").getBytes(StandardCharsets.US_ASCII));
            data.write(0);
            // Example: rows "Hi" and "Yes" give the data Hi 0 Yes 0 and the ends 2, 3, 7. Ends are
            // u16, so one table's text must stay under 65536 bytes.
            u16(ends, data.size());
        }
        entries.add(data.toByteArray());
        entries.add(ends.toByteArray());
    }

    /**
     * All teams share the same slot layout; only skin, hair, shirt, shorts and shade vary from
     * team to team.
     */
    private static short[] playerPalette(final int team) {
        final int[] t = TEAMS[team];
        // 0 transparent, then skin, hair, shirt, shorts, shoes, racket, ball, outline, shade,
        // white, and a translucent shadow that the game replaces with a court colour.
        return palette(0, t[0], t[1], t[2], t[3], 0xFFFF, 0xF444, 0xFFE2, 0xF222, t[4], 0xFFFF, 0x8222);
    }

    /**
     * A player sprite: 16 frames of filled rectangles standing on the anchor (the feet), seen
     * from the front (the far player) or from behind (the near player), and the animations.
     */
    private static byte[] player(final boolean front, final int[][] animations) {
        // The sprite itself carries only team 0's colours. The other teams' colours are in the
        // palette bank, which uses the same slot indexes.
        final SpriteData s = new SpriteData(playerPalette(0));
        for (final int[] pose : POSES) {
            final int dy = pose[0];
            final int legs = pose[1];
            // Flag 1 moves the head, the racket groups and the hanging arm down one row.
            final int down = pose[4] & 1;
            // top is the first row of the shirt; feet is the row below the shoes.
            final int top = -14 + dy;
            // A lowered body (dy 2, frame F3) keeps the feet on the anchor and shortens the legs.
            // A raised one (dy -3, frame F7) lifts the whole figure, feet included, by 3 rows.
            final int feet = Math.min(dy, 0);
            s.frame();
            // The shadow is the first part of every frame, centred under the feet over rows -2 to
            // 0.
            s.rect(SHADOW, -5, -2, 11, 3);
            for (int side = 0; side < 2; ++side) {
                // Legs sit at x -3 and 1. Any leg code other than standing spreads them one column
                // each, to -4 and 2.
                final int x = (side == 0 ? -3 : 1) + (legs == 0 ? 0 : side == 0 ? -1 : 1);
                // Run A (1) lifts the left leg and run B (2) the right; wide (3) lifts neither.
                final int lift = legs == side + 1 ? 1 : 0;
                // Each leg reaches from the shorts to just above its shoe. Standing, top is -14
                // and feet 0, so the leg covers rows -5 to -2 (height 4); a lift shortens it by
                // one.
                s.rect(SKIN, x, top + 9, 2, feet - 2 - lift - top - 9 + 1);
                s.rect(SHOES, x, feet - 1 - lift, 2, 1);
            }
            s.rect(SHORTS, -3, top + 6, 6, 3);
            s.rect(SHIRT, -3, top, 5, 6);
            // The shade column is the shirt's right edge, completing its 6-pixel width.
            s.rect(SHADE, 2, top, 1, 6);
            if (front) {
                s.rect(HAIR, -2, top - 5 + down, 4, 2);
                s.rect(SKIN, -2, top - 3 + down, 4, 3);
            } else {
                s.rect(HAIR, -2, top - 5 + down, 4, 5);
            }
            // The other arm hangs at the left side (0), is raised beside the head (1), or is held
            // straight out to the left (2). Only the hanging arm follows flag 1.
            if (pose[2] == 0) {
                s.rect(SKIN, -4, top + 1 + down, 1, 5);
            } else if (pose[2] == 1) {
                s.rect(SKIN, -4, top - 5, 1, 5);
            } else {
                s.rect(SKIN, -6, top + 1, 3, 1);
            }
            final int[] racket = RACKETS[pose[3]];
            // Each RACKETS row holds three 5-number groups in this order: arm, grip, racket head.
            for (int i = 0; i < racket.length; i += 5) {
                s.rect(racket[i], racket[i + 1], top + racket[i + 2] + down, racket[i + 3], racket[i + 4]);
            }
            if ((pose[4] & 2) != 0) {
                // Ball in the hand, above and left of the head, as the toss frame F8 needs.
                s.rect(BALL, -5, top - 7, 2, 2);
            }
        }
        for (final int[] steps : animations) {
            // Each animation is a flat list of frame and duration pairs; bytes writes its step
            // count as length / 2.
            s.animations.add(steps);
        }
        return s.bytes();
    }

    /**
     * The net, frame 0, anchored at its bottom centre; one palette per court (clay, hard, grass).
     */
    private static byte[] court() {
        // The three palettes share one slot layout, so the single frame serves every court.
        final SpriteData s = new SpriteData(palette(0, 0xF655, 0xFFFF, 0xC222), palette(0, 0xF336, 0xFFFF, 0xC113), palette(0, 0xF242, 0xFFFF, 0xC121));
        s.frame();
        // The net body covers rows -7 to 0 and x -51 to 50, with its top band on row -8. Two posts
        // just outside it reach the ground row 0.
        s.rect(3, -51, -7, 102, 8);
        s.rect(2, -51, -8, 102, 1);
        s.rect(1, -53, -8, 2, 9);
        s.rect(1, 51, -8, 2, 9);
        return s.bytes();
    }

    /**
     * Module 0: the crowd stand across the top of the court image, plain bands.
     */
    private static byte[] stands() {
        final SpriteData s = new SpriteData(palette(0, 0xF667, 0xF889, 0xF334));
        // Width and height are written as single bytes, so a module can be at most 255 by 255.
        final byte[] pixels = new byte[146 * 18];
        for (int y = 0; y < 18; ++y) {
            // Rows 0 to 14 change colour every three rows, in the order 1, 2, 1, 2, 1; rows 15 to
            // 17 use colour 3. No frame is added, so the pixels exist only as module 0.
            Arrays.fill(pixels, y * 146, y * 146 + 146, (byte) (y >= 15 ? 3 : y / 3 % 2 + 1));
        }
        s.module(146, 18, pixels);
        return s.bytes();
    }

    /**
     * Frames 0..20 empty, 21 the server mark (top left anchor), 22 a down-pointing marker
     * (bottom centre anchor).
     */
    private static byte[] icons() {
        final SpriteData s = new SpriteData(palette(0, 0xFFE2));
        // Empty frames pad the list so the two marks land at indexes 21 and 22. Each empty frame
        // is written with part count 0.
        for (int f = 0; f < 21; ++f) {
            s.frame();
        }
        s.frame();
        s.rect(1, 0, 0, 4, 4);
        s.frame();
        // Rows of 5, 3 and 1 pixels narrow toward the anchor, ending just above it.
        s.rect(1, -2, -3, 5, 1);
        s.rect(1, -1, -2, 3, 1);
        s.rect(1, 0, -1, 1, 1);
        return s.bytes();
    }

    /**
     * Frames: 0 the ball (bottom centre anchor), 1 its shadow, 2 the landing marker, 3 the
     * landing marker of a high ball (all three centred).
     */
    private static byte[] effects() {
        final SpriteData s = new SpriteData(palette(0, 0xFFE2, 0x8000, 0xFFFF, 0xFE22));
        s.frame();
        s.rect(1, -1, -3, 3, 3);
        s.frame();
        s.rect(2, -1, -1, 3, 2);
        // Frames 2 and 3 are what Ball.drawMarker picks as 1 + marker type.
        s.frame();
        s.rect(3, -2, -1, 5, 3);
        s.frame();
        s.rect(4, -3, -1, 7, 3);
        return s.bytes();
    }

    private static byte[] splash() throws IOException {
        final BufferedImage image = new BufferedImage(98, 48, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x2050C0));
        // Images are stored as PNG bytes, not in the sprite format.
        g.fillRoundRect(0, 0, 98, 48, 16, 16);
        g.setColor(new Color(0xF0E020));
        g.fillOval(62, 12, 24, 24);
        return png(image);
    }

    private static byte[] title() throws IOException {
        final BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        // The lower part stays dark: the game writes white text there.
        g.setColor(new Color(0x102050));
        g.fillRect(0, 0, 128, 128);
        g.setColor(new Color(0x2E8B3E));
        g.fillRect(24, 14, 80, 66);
        g.setColor(Color.WHITE);
        g.fillRect(24, 46, 80, 2);
        g.setColor(new Color(0xF0E020));
        g.fillOval(80, 56, 12, 12);
        return png(image);
    }

    /**
     * The bracket screen's panel, 30 x 58: a trophy of stacked rectangles.
     */
    private static byte[] panel() throws IOException {
        // ARGB keeps the unfilled pixels around the trophy transparent.
        final BufferedImage image = new BufferedImage(30, 58, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xE0B000));
        g.fillRect(3, 4, 24, 18);
        g.fillRect(0, 6, 3, 8);
        g.fillRect(27, 6, 3, 8);
        g.fillRect(12, 22, 6, 14);
        g.fillRect(6, 36, 18, 6);
        g.setColor(new Color(0x6B4423));
        g.fillRect(3, 42, 24, 14);
        return png(image);
    }

    private static byte[] png(final BufferedImage image) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static short[] palette(final int... colours) {
        final short[] p = new short[colours.length];
        for (int i = 0; i < p.length; ++i) {
            // The cast keeps all 16 bits: 0xFEB9 becomes a negative short, and u16 still writes B9
            // then FE.
            p[i] = (short) colours[i];
        }
        return p;
    }

    private static void u16(final ByteArrayOutputStream out, final int value) {
        // ByteArrayOutputStream.write keeps only the low 8 bits, so this writes the low byte, then
        // the next one; higher bits are dropped.
        out.write(value);
        out.write(value >> 8);
    }

    private static void u32(final ByteArrayOutputStream out, final int value) {
        // Example: 0x00012345 is written as 45 23 01 00.
        u16(out, value);
        u16(out, value >> 16);
    }

    /**
     * A sprite in the format of Sprite's class comment.
     */
    private static final class SpriteData {
        /**
         * Every palette must have the length of the first, since bytes writes one colour count for
         * all of them.
         */
        private final short[][] palettes;
        /**
         * sizes and pixels run in parallel and are indexed by module number.
         */
        private final List<int[]> sizes = new ArrayList<>();
        private final List<byte[]> pixels = new ArrayList<>();
        /**
         * Each frame is a list of parts, each part being {module, x, y}.
         */
        private final List<List<int[]>> frames = new ArrayList<>();
        private final List<int[]> animations = new ArrayList<>();

        SpriteData(final short[]... palettes) {
            this.palettes = palettes;
        }

        /**
         * Returns the index of a module with these pixels, adding it when it is new.
         */
        int module(final int width, final int height, final byte[] data) {
            // A linear search finds an identical block, so for example the 2 x 1 shoe is stored
            // once for all 16 frames.
            for (int m = 0; m < sizes.size(); ++m) {
                if (sizes.get(m)[0] == width && sizes.get(m)[1] == height && Arrays.equals(pixels.get(m), data)) {
                    return m;
                }
            }
            sizes.add(new int[] { width, height });
            pixels.add(data);
            return sizes.size() - 1;
        }

        /**
         * Starts a frame; rect then adds parts to it.
         */
        void frame() {
            frames.add(new ArrayList<>());
        }

        /**
         * Adds a filled rectangle of one colour with its top left at x, y from the anchor.
         */
        void rect(final int colour, final int x, final int y, final int width, final int height) {
            final byte[] data = new byte[width * height];
            Arrays.fill(data, (byte) colour);
            // Calling rect before any frame call fails, because there is no last frame to add to.
            frames.get(frames.size() - 1).add(new int[] { module(width, height, data), x, y });
        }

        /**
         * Writes, in order: palette count and colours per palette as bytes, then the colours as
         * u16. Next come the u16 module count with each module's width, height and pixels, and the
         * u16 frame count with each frame's part count and parts. Last is the u16 animation count
         * with each step count and its pairs.
         */
        byte[] bytes() {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(palettes.length);
            out.write(palettes.length == 0 ? 0 : palettes[0].length);
            for (final short[] p : palettes) {
                for (final short c : p) {
                    u16(out, c);
                }
            }
            u16(out, sizes.size());
            for (int m = 0; m < sizes.size(); ++m) {
                out.write(sizes.get(m)[0]);
                out.write(sizes.get(m)[1]);
                out.writeBytes(pixels.get(m));
            }
            u16(out, frames.size());
            for (final List<int[]> parts : frames) {
                out.write(parts.size());
                for (final int[] part : parts) {
                    // Module index, x and y are single bytes: a negative offset such as -5 goes
                    // out as 0xFB, and a module index above 255 would wrap.
                    out.write(part[0]);
                    out.write(part[1]);
                    out.write(part[2]);
                }
            }
            u16(out, animations.size());
            for (final int[] steps : animations) {
                out.write(steps.length / 2);
                for (final int b : steps) {
                    out.write(b);
                }
            }
            return out.toByteArray();
        }
    }
}
