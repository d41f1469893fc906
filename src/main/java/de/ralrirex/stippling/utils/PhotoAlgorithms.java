package de.ralrirex.stippling.utils;

import android.graphics.Bitmap;

/**
 * Greyscale processing for the editor. A picture is a byte array of width * height grey values,
 * row by row, read as unsigned 0 (black) to 255 (white).
 */
public class PhotoAlgorithms {

    /**
     * The luminance of each pixel. With hdr on, the greys are spread over the whole range by
     * histogram equalisation, so a dull photo gains contrast.
     */
    public static byte[] toSketchGreyScaleArray(Bitmap bitmap, boolean hdr) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        byte[] grey = new byte[pixels.length];
        int[] histogram = new int[256];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int luminance = (299 * ((p >> 16) & 0xFF) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF)) / 1000;
            grey[i] = (byte) luminance;
            histogram[luminance]++;
        }

        if (hdr) {
            // cumulative histogram, stretched so that the darkest grey becomes 0 and the lightest 255
            int[] cumulative = new int[256];
            int sum = 0;
            int darkestCount = 0;
            for (int v = 0; v < 256; v++) {
                sum += histogram[v];
                cumulative[v] = sum;
                if (darkestCount == 0) darkestCount = sum;
            }
            // a picture of one grey has nothing to spread
            if (darkestCount < pixels.length) {
                byte[] table = new byte[256];
                for (int v = 0; v < 256; v++) {
                    table[v] = (byte) Math.round(255f * (cumulative[v] - darkestCount) / (pixels.length - darkestCount));
                }
                mapGreys(grey, grey, table);
            }
        }

        return grey;
    }

    /**
     * A new array: greys at or below low become black, those at or above 255 - high white, and
     * those between are stretched over the whole range, then raised to the power 1 + gamma.
     */
    public static byte[] applyCutoff(byte[] grey, float low, float gamma, float high) {
        float top = 255 - high;
        byte[] table = new byte[256];
        for (int v = 0; v < 256; v++) {
            if (v <= low) table[v] = 0;
            else if (v >= top) table[v] = (byte) 255;
            else table[v] = (byte) Math.round(255 * Math.pow((v - low) / (top - low), 1 + gamma));
        }

        byte[] result = new byte[grey.length];
        mapGreys(grey, result, table);
        return result;
    }

    /**
     * In place: each pixel fades towards white the farther it lies from (x, y). At vignette 100
     * the farthest corner is white; at 0 nothing changes.
     */
    public static void applyVignette(byte[] grey, int width, int height, float vignette, int x, int y) {
        if (vignette == 0) return;

        int farX = Math.max(x, width - 1 - x);
        int farY = Math.max(y, height - 1 - y);
        float farthest = Math.max(1, farX * farX + farY * farY);

        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int dx = column - x;
                int dy = row - y;
                float fade = vignette / 100 * (dx * dx + dy * dy) / farthest;
                int i = row * width + column;
                int v = grey[i] & 0xFF;
                grey[i] = (byte) Math.round(v + (255 - v) * fade);
            }
        }
    }

    public static Bitmap byteArrayToBitmap(byte[] grey, int width, int height) {
        int[] pixels = new int[grey.length];
        for (int i = 0; i < grey.length; i++) {
            int v = grey[i] & 0xFF;
            pixels[i] = 0xFF000000 | (v << 16) | (v << 8) | v;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static void mapGreys(byte[] from, byte[] to, byte[] table) {
        for (int i = 0; i < from.length; i++) {
            to[i] = table[from[i] & 0xFF];
        }
    }
}
