/*
 * Robolectric tests of the start screen: the remove-watermark button against the premium flag,
 * taking a photo through a camera intent, picking from the gallery, receiving an image shared into
 * the app, the purchase dialog without a store, and the PhotoInputUtils rules. Tests that reach
 * the editor read the photoPath extra of the next started activity and check the saved file's size
 * through TestPhotos.bounds.
 */
package de.ralrirex.stippling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;

import de.ralrirex.stippling.iap.IapManager;
import de.ralrirex.stippling.utils.PhotoInputUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestPhotos.forgetFileProviderRoots();
    }

    /**
     * getNextStartedActivity takes the intent off Robolectric's queue, so each call sees the next
     * start and checks that it is the editor.
     */
    private static String editorPhotoPath(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("photoPath");
    }

    @Test
    public void startShowsTheButtonsAndHidesRemoveWatermarkWhenPremium() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bnRemoveWatermark).getVisibility());

        IapManager.activatePremium(activity);
        // A new activity is set up because the flag is expected to be read when the screen is
        // created.
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.bnRemoveWatermark).getVisibility());
    }

    @Test
    public void takePhotoRotatesShrinksAndOpensTheEditor() throws Exception {
        // Registers a camera activity for ACTION_IMAGE_CAPTURE, as the test package manager
        // otherwise resolves none.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        activity.onClickTakePhoto(null);
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is to write into a content URI of the app's FileProvider.
        assertEquals("de.ralrirex.fileprovider", output.getAuthority());

        // the camera writes a landscape photo that EXIF marks as turned by 90 degrees
        File photo = new File(activity.currentPhotoPath);
        // writeGradient writes into the same Pictures files directory, so this overwrites the file
        // behind currentPhotoPath.
        TestPhotos.writeGradient(photo.getName(), 2000, 1000);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Null data, as the photo went to EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        BitmapFactory.Options saved = TestPhotos.bounds(editorPhotoPath(activity));
        // Turned upright the 2000 x 1000 photo is 1000 x 2000; fitting it in 1350 x 1350 scales by
        // min(1.35, 0.675) = 0.675, giving 675 x 1350.
        assertEquals(675, saved.outWidth);
        assertEquals(1350, saved.outHeight);
    }

    @Test
    public void loadImageOpensTheEditorOrSaysItFailed() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.onClickLoadImage(null);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File photo = TestPhotos.writeGradient("gallery.jpg", 300, 200);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // 300 x 200 already fits, so the width stays 300.
        assertEquals(300, TestPhotos.bounds(editorPhotoPath(activity)).outWidth);

        activity = Robolectric.setupActivity(MainActivity.class);
        activity.onClickLoadImage(null);
        pick = shadowOf(activity).getNextStartedActivity();
        // A file URI of a file that does not exist: no editor starts, and the failedToLoad toast
        // shows.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(photo.getParent(), "missing.jpg"))));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.failedToLoad), ShadowToast.getTextOfLatestToast());

        // a file that opens but holds no picture
        File empty = new File(photo.getParent(), "empty.jpg");
        // An empty file opens but decodes to nothing; only the missing editor start is checked.
        empty.createNewFile();
        activity.onClickLoadImage(null);
        pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(empty)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void imageSharedIntoTheAppOpensTheEditor() throws Exception {
        File photo = TestPhotos.writeGradient("shared.jpg", 200, 100);
        // The shared image arrives as a content URI of the same FileProvider authority the app
        // uses.
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "de.ralrirex.fileprovider", photo);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, send).setup().get();

        assertEquals(200, TestPhotos.bounds(editorPhotoPath(activity)).outWidth);
        // Having handed the photo to the editor, the receiving activity finishes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void removeWatermarkSaysPurchaseIsNotPossibleWithoutAStore() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.bnRemoveWatermark).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.txtInAppPurchase), shadowOf(ask).getTitle());

        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the follow-up dialog, queued on the main thread, appear.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog notPossible = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.txtPurchaseNotPossible), shadowOf(notPossible).getTitle());
    }

    @Test
    public void photoRulesResizeRotateAndOrientation() {
        Bitmap wide = Bitmap.createBitmap(2700, 900, Bitmap.Config.ARGB_8888);
        // Scale min(1350 / 2700, 1350 / 900) = 0.5 gives 1350 x 450.
        Bitmap shrunk = PhotoInputUtils.resize(wide, 1350, 1350);
        assertEquals(1350, shrunk.getWidth());
        assertEquals(450, shrunk.getHeight());
        Bitmap small = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        // An image that fits comes back as the same object.
        assertTrue(small == PhotoInputUtils.resize(small, 1350, 1350));

        // A 90 degree turn swaps width and height.
        Bitmap turned = PhotoInputUtils.rotateBitmap(small, 90);
        assertEquals(50, turned.getWidth());
        assertEquals(100, turned.getHeight());

        // No such file, so getOrientation falls back to 0: no cursor, no orientation column or no
        // row.
        assertEquals(0, PhotoInputUtils.getOrientation(RuntimeEnvironment.getApplication(), Uri.fromFile(new File("/none.jpg"))));
    }
}
