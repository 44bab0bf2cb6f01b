/*
 * Stand-in for the Nokia UI API's DirectGraphics, which the phone provides: drawing calls beside
 * those of the Graphics it wraps. Only what the game calls is here.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
    /** Manipulation that mirrors the pixels left to right. */
    int FLIP_HORIZONTAL = 8192;
    /** Pixel format: one int a pixel, 8 bits each of alpha, red, green and blue. */
    int TYPE_INT_8888_ARGB = 8888;

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);

    void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
