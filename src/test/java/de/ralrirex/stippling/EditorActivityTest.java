/*
 * Robolectric tests of the editor screen. Each test opens EditorActivity on a new 400 x 200
 * gradient photo, drives its knobs, buttons and touches, then waits through shown() and compares
 * the image on screen with what PhotoAlgorithms and Stippler give for the same inputs. The last
 * three tests call those algorithms directly on small arrays with hand-checked results.
 */
package de.ralrirex.stippling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import de.ralrirex.stippling.iap.IapManager;
import de.ralrirex.stippling.utils.PhotoAlgorithms;
import de.ralrirex.stippling.utils.Stippler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    private ActivityController<EditorActivity> controller;
    private EditorActivity editor;

    @Before
    public void startEditor() throws Exception {
        // Runs before the photo is written and the editor started, so no FileProvider root cached
        // by an earlier test is used.
        TestPhotos.forgetFileProviderRoots();
        // Greys run from 64 at column 0 to 191 at column 399 (64 + x * 127 / 399), give or take
        // JPEG error.
        String photo = TestPhotos.writeGradient("photo.jpg", 400, 200).getPath();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class).putExtra("photoPath", photo);
        controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        editor = controller.get();
    }

    /**
     * Joining the worker thread is not enough on its own: the main looper is idled next so that
     * whatever the render queued there runs before the drawable is read.
     */
    private Bitmap shown() throws InterruptedException {
        editor.workerThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        return ((BitmapDrawable) editor.imgEditorImage.getDrawable()).getBitmap();
    }

    /**
     * byteArrayToBitmap puts the same value into red, green and blue, so red is the grey.
     */
    private static int grey(Bitmap bitmap, int x, int y) {
        return Color.red(bitmap.getPixel(x, y));
    }

    private static void touch(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /**
     * Stippler seeds its Random with a fixed value, so the same inputs redraw the editor's dots
     * exactly and sameAs can compare them.
     */
    private Bitmap stippled(float density, int colorBackground, int colorDots) {
        return Stippler.stipple(editor.cutoffBytes, 400, 200, density, 3, colorBackground, colorDots);
    }

    @Test
    public void cutoffKnobsChangeThePreview() throws Exception {
        Bitmap plain = shown();
        editor.circularCutLow.setProgress(100);
        Bitmap cut = shown();
        // Column 100 is grey about 95 (64 + 100 * 127 / 399), and applyCutoff blackens greys at or
        // below low, so the raised low cutoff must reach it.
        assertEquals(0, grey(cut, 100, 100));
        assertTrue(grey(cut, 300, 100) < grey(plain, 300, 100));

        editor.circularCutHigh.setProgress(80);
        // Column 350 is grey about 175, which is 255 - 80, where applyCutoff starts giving white.
        assertEquals(255, grey(shown(), 350, 100));

        editor.circularVignette.setProgress(100);
        // At vignette 100 the fade grows with squared distance from the centre, so this corner is
        // expected to reach white although column 0 is black after the low cutoff.
        assertEquals(255, grey(shown(), 0, 0));
    }

    @Test
    public void touchMovesTheVignetteCentreInCutoffModeOnly() throws Exception {
        shown();
        View image = editor.imgEditorImage;
        // On a 400 x 200 photo, a quarter of the view's width and half its height are expected to
        // map to pixel (100, 100).
        touch(image, image.getWidth() / 4f, image.getHeight() / 2f);
        assertEquals(100, editor.vigX);
        assertEquals(100, editor.vigY);

        editor.onclickCutoffDone(null);
        touch(image, 0, 0);
        assertEquals(100, editor.vigX);
    }

    @Test
    public void hdrSpreadsTheGreysAndSwapsTheIcon() throws Exception {
        editor.onclickHdr(null);
        assertTrue(editor.hdrOn);
        assertEquals(R.drawable.icon_hdr_on, shadowOf(editor.imgHdr.getDrawable()).getCreatedFromResId());
        Bitmap spread = shown();
        // Equalisation maps the darkest grey to 0 and the lightest to 255; the gradient is darkest
        // at column 0 and lightest at 399, and the margins of 10 allow for JPEG error.
        assertTrue(grey(spread, 0, 100) < 10);
        assertTrue(grey(spread, 399, 100) > 245);

        editor.onclickHdr(null);
        assertEquals(R.drawable.icon_hdr_off, shadowOf(editor.imgHdr.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void stippleModeRendersDotsAndItsKnobsRenderAgain() throws Exception {
        editor.onclickCutoffDone(null);
        assertEquals(View.VISIBLE, editor.stippleMenuLayout.getVisibility());
        assertEquals(View.GONE, editor.cutoffMenuLayout.getVisibility());
        assertEquals(View.VISIBLE, editor.imgShare.getVisibility());
        assertEquals(View.GONE, editor.imgInvert.getVisibility());
        // Expected defaults: density 40, white background, black dots, which makes Stippler try 40
        // * 40 * 400 * 200 / 10000 = 12800 dot positions.
        assertTrue(stippled(40, Color.WHITE, Color.BLACK).sameAs(shown()));

        editor.circularDensity.setProgress(80);
        assertTrue(stippled(90, Color.WHITE, Color.BLACK).sameAs(shown()));

        // a stipple render under way that the quick cutoff preview overtakes is dropped
        editor.circularDotSize.setProgress(9);
        // The stipple render started by the dot size change, which the switch below must overtake.
        Thread overtaken = editor.workerThread;
        Thread.sleep(20);
        editor.onclickCutoffDone(null);
        assertEquals(View.VISIBLE, editor.cutoffMenuLayout.getVisibility());
        // After it ends, shown() idles the looper, so a result it posted would be shown; the plain
        // cutoff bitmap must still be on screen.
        overtaken.join();
        assertTrue(PhotoAlgorithms.byteArrayToBitmap(editor.cutoffBytes, 400, 200).sameAs(shown()));
    }

    @Test
    public void colorPickerSetsBackgroundThenDots() throws Exception {
        editor.onclickCutoffDone(null);
        editor.onClickOpenColorPicker(null);
        // 5 degrees near the rim is expected to land in the red sector; the second dialog, for the
        // dots, gets 250 degrees, the blue one.
        pickInLatestDialog(5);
        assertEquals(Color.RED, editor.colorBackground);
        pickInLatestDialog(250);
        assertEquals(Color.BLUE, editor.colorDots);
        assertTrue(stippled(40, Color.RED, Color.BLUE).sameAs(shown()));
    }

    private void pickInLatestDialog(double degrees) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View wheel = shadowOf(dialog).getView();
        // 0.4 times the shorter side is the wheel radius ColorPickerView uses; 0.95 of it stays
        // inside, since touches at or beyond it are ignored, yet reaches the outermost, fully
        // saturated ring.
        double radius = Math.min(wheel.getWidth(), wheel.getHeight()) * 0.4 * 0.95;
        touch(wheel, (float) (wheel.getWidth() / 2 + radius * Math.cos(Math.toRadians(degrees))),
                (float) (wheel.getHeight() / 2 + radius * Math.sin(Math.toRadians(degrees))));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void invertSwapsTheColoursOfTheNextRender() throws Exception {
        editor.onclickCutoffDone(null);
        editor.onclickInvert(null);
        assertTrue(stippled(40, Color.BLACK, Color.WHITE).sameAs(shown()));
    }

    @Test
    public void shareSendsAJpegWatermarkedUnlessPremium() throws Exception {
        editor.onclickCutoffDone(null);
        Bitmap picture = shown();

        // The watermark must shift the corner by over 20 grey levels on average; with premium only
        // JPEG error may remain, under 5.
        assertTrue(meanDifferenceInWatermarkCorner(picture, share()) > 20);
        IapManager.activatePremium(editor);
        assertTrue(meanDifferenceInWatermarkCorner(picture, share()) < 5);
    }

    @Test
    public void shareThatCannotWriteSaysSo() throws Exception {
        editor.onclickCutoffDone(null);
        shown();
        File pictures = editor.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // File.delete does not remove a directory that still holds files, so it is emptied first;
        // a plain file then takes its place and writing the share picture there fails.
        for (File file : pictures.listFiles()) file.delete();
        pictures.delete();
        pictures.createNewFile();

        editor.onclickShare(null);
        assertEquals(editor.getString(R.string.txtCannotShare), ShadowToast.getTextOfLatestToast());
    }

    private Bitmap share() {
        editor.onclickShare(null);
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("de.ralrirex.fileprovider", uri.getAuthority());
        return BitmapFactory.decodeFile(editor.sharePhotoPath);
    }

    /**
     * Mean absolute red difference over columns 184 to 383 and rows 136 to 183 of the 400 x 200
     * picture, a 200 x 48 block inset 16 px from the right and bottom, 9600 pixels.
     */
    private static double meanDifferenceInWatermarkCorner(Bitmap a, Bitmap b) {
        long sum = 0;
        for (int y = 200 - 16 - 48; y < 200 - 16; y++) {
            for (int x = 400 - 16 - 200; x < 400 - 16; x++) {
                sum += Math.abs(Color.red(a.getPixel(x, y)) - Color.red(b.getPixel(x, y)));
            }
        }
        return sum / (200.0 * 48);
    }

    @Test
    public void settingsSurviveRecreation() throws Exception {
        editor.circularCutLow.setProgress(20);
        touch(editor.imgEditorImage, 10, 20);
        editor.onclickHdr(null);
        editor.onclickCutoffDone(null);
        editor.circularDotSize.setProgress(5);
        editor.onclickInvert(null);
        shown();
        int vigX = editor.vigX, vigY = editor.vigY;

        editor = controller.recreate().get();

        assertEquals(EditorActivity.EditMode.STIPPLE, editor.editMode);
        assertEquals(20, editor.cutoffLow, 0);
        assertEquals(6, editor.dotSize, 0);
        assertEquals(40, editor.density, 0);
        assertEquals(Color.BLACK, editor.colorBackground);
        assertTrue(editor.hdrOn);
        assertEquals(vigX, editor.vigX);
        assertEquals(vigY, editor.vigY);
    }

    @Test
    public void cutoffAndVignetteRules() {
        byte[] grey = {0, 50, 100, (byte) 128, (byte) 200, (byte) 255};
        // Low 50 and high 55 make top 200: 0 and 50 become black, 100 gives 255 * 50 / 150 = 85,
        // 128 gives 255 * 78 / 150 = 132.6, rounded 133, and 200 and 255 white; gamma 0 keeps the
        // power at 1.
        byte[] cut = PhotoAlgorithms.applyCutoff(grey, 50, 0, 55);
        assertArrayEquals(new byte[]{0, 0, 85, (byte) 133, (byte) 255, (byte) 255}, cut);
        assertEquals(100, grey[2]);

        byte[] row = {100, 100, 100, 100, 100};
        PhotoAlgorithms.applyVignette(row, 5, 1, 0, 0, 0);
        assertArrayEquals(new byte[]{100, 100, 100, 100, 100}, row);
        // With the centre at (0, 0) in a 5 x 1 row the farthest squared distance is 16: pixel 1
        // fades by 1/16 to about 110, pixel 3 by 9/16 to about 187, pixel 4 fully to white.
        PhotoAlgorithms.applyVignette(row, 5, 1, 100, 0, 0);
        assertEquals(100, row[0]);
        assertTrue((row[1] & 0xFF) < (row[3] & 0xFF));
        assertEquals((byte) 255, row[4]);
    }

    @Test
    public void equalisationSpreadsOnlyWithHdr() {
        Bitmap dull = Bitmap.createBitmap(new int[]{0xFF646464, 0xFF969696}, 2, 1, Bitmap.Config.ARGB_8888);
        assertArrayEquals(new byte[]{100, (byte) 150}, PhotoAlgorithms.toSketchGreyScaleArray(dull, false));
        // darkestCount is 1 of 2 pixels, so 100 maps to 255 * 0 / 1 = 0 and 150 to 255 * 1 / 1 =
        // 255.
        assertArrayEquals(new byte[]{0, (byte) 255}, PhotoAlgorithms.toSketchGreyScaleArray(dull, true));
    }

    @Test
    public void darkerAreasGetMoreDotsAndTheSameInputsTheSamePicture() {
        byte[] grey = new byte[200 * 100];
        for (int i = 0; i < grey.length; i++) grey[i] = (byte) (i % 200 < 100 ? 60 : 200);
        // 20 * 20 * 200 * 100 / 10000 = 800 candidate positions, each kept with chance darkness /
        // 255: 195 / 255 on the left half, 55 / 255 on the right.
        Bitmap dots = Stippler.stipple(grey, 200, 100, 20, 1, Color.WHITE, Color.BLACK);

        int darkSide = 0, lightSide = 0;
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                if (dots.getPixel(x, y) != Color.WHITE) darkSide++;
                if (dots.getPixel(x + 100, y) != Color.WHITE) lightSide++;
            }
        }
        // That makes the dark half about 3.5 times as dotted; the test asks for more than twice
        // and at least one light dot.
        assertTrue(darkSide > 2 * lightSide && lightSide > 0);
        assertTrue(dots.sameAs(Stippler.stipple(grey, 200, 100, 20, 1, Color.WHITE, Color.BLACK)));
    }
}
