package de.ralrirex.stippling.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

/**
 * Turns a greyscale picture into round dots on a background.
 */
public class Stippler {

    // a fixed seed, so that the same settings always draw the same picture
    private static final long SEED = 42;

    /**
     * A black area gets about density x density dots per 100 x 100 px, a grey one fewer in
     * proportion to its darkness, a white one none.
     */
    public static Bitmap stipple(byte[] grey, int width, int height, float density, float dotSize,
                                 int colorBackground, int colorDots) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(colorBackground);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(colorDots);

        Random random = new Random(SEED);
        long candidates = (long) ((double) density * density * width * height / 10000);
        for (long i = 0; i < candidates; i++) {
            int x = random.nextInt(width);
            int y = random.nextInt(height);
            int darkness = 255 - (grey[y * width + x] & 0xFF);
            if (random.nextInt(255) < darkness) {
                canvas.drawCircle(x + 0.5f, y + 0.5f, dotSize, paint);
            }
        }

        return bitmap;
    }
}
