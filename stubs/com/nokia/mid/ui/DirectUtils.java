/*
 * Stand-in for the Nokia UI API's DirectUtils, which the phone provides. Its DirectGraphics draws
 * for real on the Graphics it wraps, through the calls that MicroEmulator's Graphics offers.
 * Only what the game calls is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillTriangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int argbColor) {
                final int color = g.getColor();
                g.setColor(argbColor & 0xFFFFFF);
                g.fillTriangle(x1, y1, x2, y2, x3, y3);
                g.setColor(color);
            }

            public void drawPixels(final int[] pixels, final boolean transparency, final int offset, final int scanlength, final int x, final int y, final int width, final int height, final int manipulation, final int format) {
                if (format != TYPE_INT_8888_ARGB) {
                    throw new IllegalArgumentException("format " + format);
                }
                int[] rgb = pixels;
                int start = offset;
                int scan = scanlength;
                // Only FLIP_HORIZONTAL is applied here. Rotations and a vertical flip, which
                // Nokia's DirectGraphics carries out, are ignored.
                if ((manipulation & FLIP_HORIZONTAL) != 0) {
                    rgb = new int[width * height];
                    for (int row = 0; row < height; ++row) {
                        for (int col = 0; col < width; ++col) {
                            rgb[row * width + width - 1 - col] = pixels[offset + row * scanlength + col];
                        }
                    }
                    start = 0;
                    scan = width;
                }
                // MicroEmulator's drawRGB throws on pixels outside an image, so the rectangle is
                // clipped first, as the phone does.
                final int left = Math.max(x, g.getClipX());
                final int top = Math.max(y, g.getClipY());
                final int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
                final int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
                if (left < right && top < bottom) {
                    g.drawRGB(rgb, start + (top - y) * scan + left - x, scan, left, top, right - left, bottom - top, transparency);
                }
            }
        };
    }
}
