package de.ralrirex.stippling.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Helpers for photos that come from the camera or the gallery.
 */
public class PhotoInputUtils {

    /**
     * The rotation in degrees that MediaStore keeps for the image, or 0 where it keeps none.
     */
    public static int getOrientation(Context context, Uri photoUri) {
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
        if (cursor == null) return 0;

        try {
            int column = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
            if (column == -1 || !cursor.moveToFirst()) return 0;
            return cursor.getInt(column);
        } finally {
            cursor.close();
        }
    }

    /**
     * Scales the image down, keeping its aspect ratio, so that it fits in maxWidth x maxHeight.
     * An image that fits already is returned as it is.
     */
    public static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (width <= maxWidth && height <= maxHeight) return image;

        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        return Bitmap.createScaledBitmap(image, Math.round(width * scale), Math.round(height * scale), true);
    }

    /**
     * Turns the image clockwise by the given degrees.
     */
    public static Bitmap rotateBitmap(Bitmap image, int degrees) {
        if (degrees == 0) return image;

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
    }
}
