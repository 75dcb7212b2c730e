/*
 * Converts Nokia pixel formats to ARGB images for MIDP drawing.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API: DirectGraphics drawn with MIDP 2.0's Image.createRGBImage, so
 * that translation, clip and alpha apply (the host's drawRGB ignores all three).
 */
class DirectGraphicsImpl implements DirectGraphics {

    private final Graphics graphics;

    DirectGraphicsImpl(Graphics graphics) {
        this.graphics = graphics;
    }

    public void setARGBColor(int argb) {
        // Alpha is dropped here, unlike Nokia's setARGBColor, which keeps it.
        graphics.setColor(argb & 0xFFFFFF);
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int alpha = format == 4444 && transparency ? (p >> 12 & 15) * 0x11 : 255;
                argb[row * width + col] = alpha << 24 | (p >> 8 & 15) * 0x110000 | (p >> 4 & 15) * 0x1100 | (p & 15) * 0x11;
            }
        }
        draw(argb, x, y, width, height, manipulation);
    }

    public void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        // transparencyMask is ignored, so every pixel is opaque, unlike Nokia, which applies the
        // mask.
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int bit = offset + row * scanlength + col;
                boolean dark = (pixels[bit >> 3] >> (7 - (bit & 7)) & 1) == 1;
                argb[row * width + col] = dark ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        draw(argb, x, y, width, height, manipulation);
    }

    /** Flips first, then turns counter-clockwise, and draws at (x, y). */
    private void draw(int[] argb, int x, int y, int width, int height, int manipulation) {
        boolean flip = (manipulation & 8192) != 0;
        // A vertical flip (16384) is ignored here, unlike Nokia's DirectGraphics.
        int turns = (manipulation & 8191) / 90 & 3;
        int outWidth = (turns & 1) == 0 ? width : height;
        int outHeight = (turns & 1) == 0 ? height : width;
        int[] out = new int[argb.length];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = flip ? width - 1 - col : col;
                int ox = c;
                int oy = row;
                if (turns == 1) {
                    ox = row;
                    oy = width - 1 - c;
                } else if (turns == 2) {
                    ox = width - 1 - c;
                    oy = height - 1 - row;
                } else if (turns == 3) {
                    ox = height - 1 - row;
                    oy = c;
                }
                out[oy * outWidth + ox] = argb[row * width + col];
            }
        }
        graphics.drawImage(Image.createRGBImage(out, outWidth, outHeight, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
