package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the members the
 * game calls. Formats: 444 (0x0RGB shorts), 4444 (0xARGB shorts), 1 (one bit a pixel, 1 dark).
 * Manipulation: 0, 90, 180 or 270 degrees counter-clockwise, plus 8192 to flip horizontally.
 */
public interface DirectGraphics {

    void setARGBColor(int argb);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);

    void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
