/*
 * Loads packed sprite data into palettes, modules of colour indexes, frames of placed modules and
 * animation steps, then draws frames or single modules through DirectGraphics.drawPixels, turning
 * indexes into ARGB 8888 arrays. load must run first, as every other instance method reads what it
 * fills; setPalette, setVariant and setRegion set state that later draws read. Converted arrays
 * are kept per palette and module unless DIRECT is set globally and the sprite lacks CACHE, and
 * setPalette drops the arrays of each slot it changes. Static helpers draw '\n'-broken text in the
 * shared fonts and measure it.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Palette-indexed sprites, and the game's text drawing.
 * <p>
 * Data format, every number little-endian (src/build/Packer.java writes it):
 * <ul>
 * <li>u8 palette count, u8 colours a palette, then every palette's colours as u16 ARGB 4444 (alpha
 * 0 is transparent);</li>
 * <li>u16 module count, then each module: u8 width, u8 height and width * height u8 colour
 * indexes, row by row;</li>
 * <li>u16 frame count, then each frame: u8 part count and per part u8 module, s8 x, s8 y, the
 * module's top left from the frame's anchor;</li>
 * <li>u16 animation count, then each animation: u8 step count and per step u8 frame, u8 frames
 * shown.</li>
 * </ul>
 */
public final class Sprite {
    /**
     * stringWidth measures in this font only, so it gives no true width for text drawn in
     * titleFont.
     */
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Global flag: modules are turned into colours at each draw, which keeps no memory. Without
     * it, each module's colours are made once per palette and kept.
     */
    public static final int DIRECT = 4096;
    /**
     * configure flag: this sprite keeps its colours even while DIRECT is set.
     */
    public static final int CACHE = 4;
    /**
     * drawFrame and drawModule flag: mirrors left to right about the anchor.
     */
    public static final int MIRROR = 1;
    /**
     * Shared by all sprites and read at every draw; setting DIRECT later frees no arrays already
     * kept, it only stops their use.
     */
    private static int globalFlags;
    /**
     * ARGB 4444 colours per slot; setPalette without entries stores the caller's array itself, so
     * later writes to that array reach uncached draws.
     */
    private short[][] palettes;
    private int variant;
    private int[] widths;
    private int[] heights;
    private byte[][] pixels;
    private byte[][] frames;
    /**
     * Per animation, pairs of frame and frames shown.
     */
    public byte[][] animations;
    private int flags;
    /**
     * Indexed by palette, then module; a palette's row is made with its first kept array, and null
     * means nothing is kept yet.
     */
    private int[][][] cache;
    private int regionX;
    private int regionY;
    /**
     * -1 runs to the module's edge; the region holds for every later drawModule until changed, and
     * drawFrame ignores it.
     */
    private int regionWidth = -1;
    private int regionHeight = -1;

    public static void setGlobalFlags(final int value) {
        globalFlags = value;
    }

    public void load(final byte[] data, final int offset) {
        // Sections are read in the class comment's order, pos running through all of them, with no
        // length check. Example: 2 palettes of 16 colours take 2 + 2 * 16 * 2 = 66 bytes before
        // the module count.
        int pos = offset;
        final int paletteCount = data[pos++] & 0xFF;
        final int colours = data[pos++] & 0xFF;
        palettes = new short[paletteCount][colours];
        for (int p = 0; p < paletteCount; ++p) {
            for (int c = 0; c < colours; ++c, pos += 2) {
                // A set top bit makes the short negative; colours masks each channel, so the sign
                // does not leak into the result.
                palettes[p][c] = (short) u16(data, pos);
            }
        }
        final int moduleCount = u16(data, pos);
        pos += 2;
        widths = new int[moduleCount];
        heights = new int[moduleCount];
        pixels = new byte[moduleCount][];
        for (int m = 0; m < moduleCount; ++m) {
            widths[m] = data[pos++] & 0xFF;
            heights[m] = data[pos++] & 0xFF;
            pixels[m] = new byte[widths[m] * heights[m]];
            System.arraycopy(data, pos, pixels[m], 0, pixels[m].length);
            pos += pixels[m].length;
        }
        frames = new byte[u16(data, pos)][];
        pos += 2;
        for (int f = 0; f < frames.length; ++f) {
            frames[f] = new byte[(data[pos++] & 0xFF) * 3];
            System.arraycopy(data, pos, frames[f], 0, frames[f].length);
            pos += frames[f].length;
        }
        animations = new byte[u16(data, pos)][];
        pos += 2;
        for (int a = 0; a < animations.length; ++a) {
            animations[a] = new byte[(data[pos++] & 0xFF) * 2];
            System.arraycopy(data, pos, animations[a], 0, animations[a].length);
            pos += animations[a].length;
        }
        // A new, empty cache for the new palette count, so arrays made from earlier data are never
        // drawn.
        cache = new int[paletteCount][][];
    }

    private static int u16(final byte[] data, final int pos) {
        // Low byte first: bytes 0x34, 0x12 give 0x1234, always within 0 to 65535.
        return (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
    }

    public void configure(final int value) {
        flags = value;
    }

    /**
     * Puts colours into palette slot index, or into every slot when index is -1. With entries,
     * only those colour indexes are copied.
     */
    public void setPalette(final short[] colours, final int index, final int[] entries) {
        for (int p = 0; p < palettes.length; ++p) {
            if (index == -1 || index == p) {
                if (entries == null) {
                    palettes[p] = colours;
                } else {
                    for (int i = 0; i < entries.length; ++i) {
                        palettes[p][entries[i]] = colours[entries[i]];
                    }
                }
                // Drops the slot's kept arrays so the next draw rebuilds them in the new colours;
                // writes through the array getPalette returns get no such reset.
                cache[p] = null;
            }
        }
    }

    public short[] getPalette(final int index) {
        return palettes[index];
    }

    /**
     * Chooses the palette that frames are drawn in.
     */
    public void setVariant(final int value) {
        variant = value;
    }

    /**
     * Limits drawModule to a part of the module; -1 runs to its right or bottom edge.
     */
    public void setRegion(final int x, final int y, final int width, final int height) {
        regionX = x;
        regionY = y;
        regionWidth = width;
        regionHeight = height;
    }

    public void drawModule(final Graphics g, final int module, final int x, final int y, final int drawFlags, final int dx, final int dy) {
        final int width = widths[module];
        // Clamps the region to the module: a 10 by 8 module with region 4, 2, -1, 3 gives w 6 and
        // h 3, and drawing starts at index 2 * 10 + 4 = 24 with scan length 10; a region starting
        // past an edge draws nothing.
        final int left = Math.min(regionX, width);
        final int top = Math.min(regionY, heights[module]);
        final int w = regionWidth < 0 ? width - left : Math.min(regionWidth, width - left);
        final int h = regionHeight < 0 ? heights[module] - top : Math.min(regionHeight, heights[module] - top);
        if (w > 0 && h > 0) {
            // Uses the variant's palette unshifted, and MIRROR only flips the pixels here, moving
            // nothing.
            DirectUtils.getDirectGraphics(g).drawPixels(colours(module, variant), true, top * width + left, width, x + dx, y + dy, w, h, (drawFlags & MIRROR) != 0 ? DirectGraphics.FLIP_HORIZONTAL : 0, DirectGraphics.TYPE_INT_8888_ARGB);
        }
    }

    /**
     * Draws a frame with its anchor at x, y, in the variant's palette moved on by paletteShift.
     * dx and dy move every part before mirroring.
     */
    public void drawFrame(final Graphics g, final int frame, final int paletteShift, final int x, final int y, final int drawFlags, final int dx, final int dy) {
        final byte[] parts = frames[frame];
        // 4 palettes, variant 3 and shift 2 give slot 1; the sum must not be negative, as % keeps
        // its sign.
        final int palette = (variant + paletteShift) % palettes.length;
        for (int i = 0; i < parts.length; i += 3) {
            final int module = parts[i] & 0xFF;
            int left = parts[i + 1] + dx;
            if ((drawFlags & MIRROR) != 0) {
                // Reflects the part's span about the anchor: a part at 5, 10 wide, covering 5 to
                // 15, moves to -15, covering -15 to -5.
                left = -left - widths[module];
            }
            DirectUtils.getDirectGraphics(g).drawPixels(colours(module, palette), true, 0, widths[module], x + left, y + parts[i + 2] + dy, widths[module], heights[module], (drawFlags & MIRROR) != 0 ? DirectGraphics.FLIP_HORIZONTAL : 0, DirectGraphics.TYPE_INT_8888_ARGB);
        }
    }

    /**
     * A module's pixels as ARGB 8888 in a palette.
     */
    private int[] colours(final int module, final int palette) {
        // Without keep, a new array is made at every draw and never stored.
        final boolean keep = (flags & CACHE) != 0 || (globalFlags & DIRECT) == 0;
        if (keep && cache[palette] != null && cache[palette][module] != null) {
            return cache[palette][module];
        }
        final byte[] indexes = pixels[module];
        final short[] colours = palettes[palette];
        final int[] argb = new int[indexes.length];
        for (int i = 0; i < indexes.length; ++i) {
            // Indexes are read unsigned, 0 to 255. Example: colour 0xF00F becomes 0xFF0000FF.
            final int c = colours[indexes[i] & 0xFF];
            // Each 4-bit channel n becomes the 8-bit n * 17.
            argb[i] = ((c >> 12 & 15) * 17) << 24 | ((c >> 8 & 15) * 17) << 16 | ((c >> 4 & 15) * 17) << 8 | (c & 15) * 17;
        }
        if (keep) {
            if (cache[palette] == null) {
                cache[palette] = new int[pixels.length][];
            }
            cache[palette][module] = argb;
        }
        return argb;
    }

    public static void drawString(final Graphics g, final String text, final int x, final int y, final int anchor) {
        drawColoredString(g, text, x, y, anchor, 0xFFFFFF, font);
    }

    /**
     * Draws text that may hold '\n' line breaks. The anchor places the whole block: with BOTTOM,
     * its last line ends at y.
     */
    public static void drawColoredString(final Graphics g, final String text, final int x, final int y, final int anchor, final int rgb, final Font f) {
        g.setFont(f);
        g.setColor(rgb);
        // One line more than the '\n' count: "a\nb" makes 2, and a trailing '\n' adds an empty
        // line that BOTTOM still makes room for.
        int lines = 1;
        for (int i = text.indexOf('\n'); i != -1; i = text.indexOf('\n', i + 1)) {
            ++lines;
        }
        int top = y;
        // Any other vertical anchor, VCENTER and BASELINE included, puts the first line's top at
        // y.
        if ((anchor & Graphics.BOTTOM) != 0) {
            top -= lines * f.getHeight();
        }
        int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        if (horizontal == 0) {
            horizontal = Graphics.LEFT;
        }
        int start = 0;
        for (int line = 0; line < lines; ++line) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            g.drawString(text.substring(start, end), x, top, horizontal | Graphics.TOP);
            top += f.getHeight();
            start = end + 1;
        }
    }

    /**
     * The width of the widest line.
     */
    public static int stringWidth(final String text) {
        int widest = 0;
        int start = 0;
        // The <= measures the empty line after a trailing '\n', and the empty string as one line
        // of width 0.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            widest = Math.max(widest, font.substringWidth(text, start, end - start));
            start = end + 1;
        }
        return widest;
    }
}
