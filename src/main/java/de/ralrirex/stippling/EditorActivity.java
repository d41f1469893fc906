/*
 * Lets the user tune how a photo is turned into a stippled image, then share the result. The photo
 * at photoPath is decoded into a greyscale byte array (originalBytes). From it, cutoffBytes is
 * rebuilt by applying the low/high cutoff and gamma and then a vignette centred at (vigX, vigY),
 * and every control that changes one of those inputs repeats this chain. displayProcessedImage
 * renders cutoffBytes on a background thread, as a plain greyscale bitmap in CUTOFF mode or as
 * dots in STIPPLE mode, and shows it. Parameters survive recreation through the instance-state
 * bundle, and sharing writes a JPEG copy of the shown bitmap.
 */
package de.ralrirex.stippling;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

import de.ralrirex.stippling.iap.IapManager;
import de.ralrirex.stippling.utils.PhotoAlgorithms;
import de.ralrirex.stippling.utils.Stippler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.tankery.lib.circularseekbar.CircularSeekBar;

/**
 * Image Editor main Controller. Used for setting parameters for the stippling.
 */
public class EditorActivity extends AppCompatActivity {

    //UI elements
    ImageView imgEditorImage, imgSwitchMode, imgHdr, imgInvert, imgShare;
    /**
     * Only one of these two menus is visible at a time; updateEditModeUI picks it from editMode.
     */
    LinearLayout cutoffMenuLayout, stippleMenuLayout;
    CircularSeekBar circularCutLow, circularCutHigh, circularDensity, circularDotSize, circularVignette;
    /**
     * One listener instance serves all five knobs and tells them apart by comparing the seek bar
     * reference.
     */
    CircularListener knobListener;

    //internal declarations for UI operation
    Thread workerThread = null;
    /**
     * Last rendered bitmap, assigned only on the UI thread inside the posted runnable; shareImage
     * copies it, so sharing uses whatever was last displayed.
     */
    Bitmap processedBitmap = null;
    /**
     * Vignette centre in image pixel coordinates, not view coordinates; the touch handler converts
     * between them.
     */
    int vigX, vigY;
    EditMode editMode;

    //photo parameters
    String photoPath;
    String sharePhotoPath;
    /**
     * Greyscale source data, rebuilt only when the photo is decoded again (onCreate and the HDR
     * toggle).
     */
    byte[] originalBytes;
    /**
     * Derived from originalBytes; the vignette is applied to this array after each cutoff pass, so
     * it is recomputed from originalBytes whenever cutoff or vignette inputs change.
     */
    byte[] cutoffBytes;
    int width;
    int height;
    float cutoffLow;
    /**
     * No control in this class changes gamma; it is only set to 0 or restored from the bundle.
     */
    float gamma = 0;
    float cutoffHigh;
    float density;
    float dotSize;
    float vignette;
    /**
     * Passed to toSketchGreyScaleArray, so changing it requires decoding the photo again rather
     * than just re-running the cutoff.
     */
    boolean hdrOn;
    int colorBackground, colorDots;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restores or initialises every parameter first, because the UI setup and the processing
        // chain below read them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);

        //UI elements
        imgEditorImage = findViewById(R.id.imgEditorImage);
        imgSwitchMode = findViewById(R.id.imgSwitchMode);
        imgInvert = findViewById(R.id.imgInvert);
        imgHdr = findViewById(R.id.imgHdr);
        imgShare = findViewById(R.id.imgShare);
        cutoffMenuLayout = findViewById(R.id.cutoffMenuLayout);
        stippleMenuLayout = findViewById(R.id.stippleMenuLayout);
        knobListener = new CircularListener();
        circularCutLow = findViewById(R.id.circularCutLow);
        circularCutLow.setOnSeekBarChangeListener(knobListener);
        circularVignette = findViewById(R.id.circularVignette);
        circularVignette.setOnSeekBarChangeListener(knobListener);
        circularCutHigh = findViewById(R.id.circularCutHigh);
        circularCutHigh.setOnSeekBarChangeListener(knobListener);
        circularDensity = findViewById(R.id.circularDensity);
        circularDensity.setOnSeekBarChangeListener(knobListener);
        circularDotSize = findViewById(R.id.circularDotSize);
        circularDotSize.setOnSeekBarChangeListener(knobListener);
        workerThread = new Thread();

        photoPath = null;

        // At this point the fallback values given to getInt, getFloat and getBoolean are still the
        // fields' Java defaults (0, 0f, false), since nothing has assigned them yet.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("photoPath");
            editMode = (EditMode) savedInstanceState.getSerializable("editMode");
            cutoffLow = savedInstanceState.getFloat("cutoffLow");
            gamma = savedInstanceState.getFloat("gamma");
            cutoffHigh = savedInstanceState.getFloat("cutoffHigh");
            density = savedInstanceState.getFloat("density");
            dotSize = savedInstanceState.getFloat("dotSize");
            colorBackground = savedInstanceState.getInt("colorBackground", colorBackground);
            colorDots = savedInstanceState.getInt("colorDots", colorDots);
            vignette = savedInstanceState.getFloat("vignette", vignette);
            hdrOn = savedInstanceState.getBoolean("hdrOn", hdrOn);
        } else {

            // Fresh start: the launching intent is expected to carry the photo path under the key
            // "photoPath".
            Bundle extra = getIntent().getExtras();
            photoPath = extra.getString("photoPath");
            editMode = EditMode.CUTOFF;
            cutoffLow = 0;
            gamma = 0;
            cutoffHigh = 0;
            density = 40;
            dotSize = 3;
            vignette = 0;
            hdrOn = false;
            colorBackground = Color.WHITE;
            colorDots = Color.BLACK;

        }

        // Runs before the photo check so the visible menus match a restored editMode.
        updateEditModeUI();

        // finish() returns, so the touch listener below is still installed.
        if (photoPath == null) finish();
        else {

            // width and height come from the decoded bitmap and size every later array and
            // vignette operation.
            Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            originalBytes = PhotoAlgorithms.toSketchGreyScaleArray(bitmap, hdrOn);
            cutoffBytes = PhotoAlgorithms.applyCutoff(originalBytes, cutoffLow, gamma, cutoffHigh);

            if (savedInstanceState != null) {

                vigX = savedInstanceState.getInt("vigX");
                vigY = savedInstanceState.getInt("vigY");

            } else {

                // The vignette starts at the image centre, e.g. a 4000x3000 photo gives (2000,
                // 1500).
                vigX = width / 2;
                vigY = height / 2;
                // Under the listener's mapping (progress + 10, progress + 1), knob positions 30
                // and 2 correspond to density 40 and dotSize 3, matching the defaults set above.
                circularDensity.setProgress(30);
                circularDotSize.setProgress(2);

            }

            // Called for its effect on cutoffBytes; its result is not assigned.
            PhotoAlgorithms.applyVignette(cutoffBytes, width, height, vignette, vigX, vigY);

            displayProcessedImage();

        }

        // Touching the image moves the vignette centre, but only in CUTOFF mode; returning false
        // otherwise leaves the event unconsumed.
        imgEditorImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (editMode != EditMode.CUTOFF) return false;

                // getX() and getY() are already relative to the view.
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Maps the touch proportionally from view size to image size; for a 1000 px wide
                // view, a 4000 px wide image and a touch at x = 250, vigX = 0.25 * 4000 = 1000.
                vigX = (int) (((double) x / imgEditorImage.getWidth()) * width);
                vigY = (int) (((double) y / imgEditorImage.getHeight()) * height);

                cutoffBytes = PhotoAlgorithms.applyCutoff(originalBytes, cutoffLow, gamma, cutoffHigh);
                PhotoAlgorithms.applyVignette(cutoffBytes, width, height, vignette, vigX, vigY);

                displayProcessedImage();
                return true;

            }
        });

    }

    /**
     * Click handler that takes its View argument and delegates to shareImage.
     */
    public void onclickShare(View view) {

        shareImage();

    }

    /**
     * Swaps background and dot colours; only the stipple renderer uses them, so in CUTOFF mode the
     * displayed image does not change. For example, white on black becomes black on white.
     */
    public void onclickInvert(View view) {

        int tmp = colorBackground;
        colorBackground = colorDots;
        colorDots = tmp;
        displayProcessedImage();

    }

    /**
     * Toggling HDR changes the greyscale conversion, so the photo is decoded again and the full
     * chain reruns with the current cutoff and vignette centre.
     */
    public void onclickHdr(View view) {

        hdrOn = !hdrOn;

        if (hdrOn) {

            // Placeholder image shown while HDR is being turned on.
            imgEditorImage.setImageResource(R.drawable.wait_circles);
            imgHdr.setImageResource(R.drawable.icon_hdr_on);

        } else {

            imgHdr.setImageResource(R.drawable.icon_hdr_off);

        }

        Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        originalBytes = PhotoAlgorithms.toSketchGreyScaleArray(bitmap, hdrOn);
        cutoffBytes = PhotoAlgorithms.applyCutoff(originalBytes, cutoffLow, gamma, cutoffHigh);
        PhotoAlgorithms.applyVignette(cutoffBytes, width, height, vignette, vigX, vigY);
        displayProcessedImage();

    }

    /**
     * Opens two dialogs in sequence: background colour first, then dot colour. Cancelling the
     * first skips the second.
     */
    public void onClickOpenColorPicker(View view) {

        //show a color picker
        ColorPickerDialogBuilder
                .with(this)
                .setTitle(R.string.txtSelectBackground)
                .initialColor(colorBackground)
                .showAlphaSlider(false)
                .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                .density(12)
                .setOnColorSelectedListener(new OnColorSelectedListener() {
                    // Live selection is ignored; colours change only when OK is pressed.
                    @Override
                    public void onColorSelected(int selectedColor) {
                    }
                })
                .setPositiveButton(R.string.txtOkButton, new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {

                        colorBackground = selectedColor;
                        displayProcessedImage();

                        // The second dialog is built from the first dialog's OK handler, so it
                        // appears only after a background colour is confirmed.
                        ColorPickerDialogBuilder
                                .with(EditorActivity.this)
                                .setTitle(R.string.txtSelectDotColor)
                                .initialColor(colorDots)
                                .showAlphaSlider(false)
                                .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                                .density(12)
                                .setOnColorSelectedListener(new OnColorSelectedListener() {
                                    @Override
                                    public void onColorSelected(int selectedColor) {
                                    }
                                })
                                .setPositiveButton(R.string.txtOkButton, new ColorPickerClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {

                                        colorDots = selectedColor;
                                        displayProcessedImage();

                                    }
                                })
                                .setNegativeButton(R.string.txtCancelButton, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .build()
                                .show();

                    }
                })
                .setNegativeButton(R.string.txtCancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .build()
                .show();

    }

    /**
     * Starts a fresh render for each call. Any running worker is interrupted first, and the worker
     * checks that flag once after rendering, so an interrupted worker drops its result instead of
     * posting it.
     */
    private void displayProcessedImage() {

        if (workerThread.isAlive())
            workerThread.interrupt();

        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Rendered into a local, so a superseded render that finishes late cannot
                // overwrite the newest result in processedBitmap.
                final Bitmap bitmap;
                // The fields cutoffBytes, density, dotSize and the colours are read when the
                // thread runs, not when it was created.
                if (editMode == EditMode.CUTOFF)
                    bitmap = PhotoAlgorithms.byteArrayToBitmap(cutoffBytes, width, height);
                else
                    bitmap = Stippler.stipple(cutoffBytes, width, height, density, dotSize, colorBackground, colorDots);

                // Thread.interrupted() also clears the flag; it returns true only if this worker
                // was interrupted by a newer call.
                if (Thread.interrupted()) return;

                // The view must be updated on the main thread, so the result is handed over with
                // post.
                imgEditorImage.post(new Runnable() {
                    @Override
                    public void run() {
                        processedBitmap = bitmap;
                        imgEditorImage.setImageBitmap(processedBitmap);
                    }
                });
            }
        });

        workerThread.start();

    }

    /**
     * CUTOFF mode shows the cutoff knobs and the HDR toggle; STIPPLE mode shows the stipple knobs
     * and the share button.
     */
    private void updateEditModeUI() {
        if (editMode == EditMode.CUTOFF) {
            imgSwitchMode.setImageResource(R.drawable.icon_check);
            cutoffMenuLayout.setVisibility(View.VISIBLE);
            stippleMenuLayout.setVisibility(View.GONE);
            if (hdrOn)
                imgHdr.setImageResource(R.drawable.icon_hdr_on);
            else
                imgHdr.setImageResource(R.drawable.icon_hdr_off);
            imgHdr.setVisibility(View.VISIBLE);
            imgInvert.setVisibility(View.GONE);
            imgShare.setVisibility(View.GONE);
        } else {
            imgSwitchMode.setImageResource(R.drawable.icon_contrast);
            cutoffMenuLayout.setVisibility(View.GONE);
            stippleMenuLayout.setVisibility(View.VISIBLE);
            imgHdr.setVisibility(View.GONE);
            imgInvert.setVisibility(View.GONE);
            imgShare.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves every key onCreate reads back; vigX and vigY are only read back when a photo path
        // is present.
        super.onSaveInstanceState(outState);
        outState.putString("photoPath", photoPath);
        outState.putSerializable("editMode", editMode);
        outState.putFloat("cutoffLow", cutoffLow);
        outState.putFloat("gamma", gamma);
        outState.putFloat("cutoffHigh", cutoffHigh);
        outState.putFloat("density", density);
        outState.putFloat("dotSize", dotSize);
        outState.putInt("vigX", vigX);
        outState.putInt("vigY", vigY);
        outState.putFloat("vignette", vignette);
        outState.putInt("colorBackground", colorBackground);
        outState.putInt("colorDots", colorDots);
        outState.putBoolean("hdrOn", hdrOn);
    }

    /**
     * Switches between the two modes; cutoffBytes is kept, and only the rendering style and the
     * visible controls change.
     */
    public void onclickCutoffDone(View view) {

        if (editMode == EditMode.CUTOFF)
            editMode = EditMode.STIPPLE;
        else
            editMode = EditMode.CUTOFF;

        updateEditModeUI();
        displayProcessedImage();

    }

    /**
     * Selects how displayProcessedImage renders cutoffBytes and which controls are active.
     */
    enum EditMode {
        CUTOFF,
        STIPPLE;
    }

    private void shareImage() {

        // Draws the watermark on a mutable copy, so the bitmap on screen is left untouched.
        Bitmap bitmap = processedBitmap.copy(processedBitmap.getConfig(), true);

        if (!IapManager.isPremiumActive(this)) {
            addWatermark(bitmap);
        }

        File imageFile;
        try {
            // JPEG quality 100 is the highest setting; the stream is closed before the file is
            // handed to other apps.
            imageFile = createImageFile();
            FileOutputStream fos = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (IOException e) {
            Log.i("STIPPLING", "Cannot create image file for SHARING.");
            Toast.makeText(this, R.string.txtCannotShare, Toast.LENGTH_SHORT).show();
            return;
        }

        // The authority string has to match a FileProvider registered for this app; the content
        // URI lets the receiving app read a file in app-specific storage.
        Uri uri = FileProvider.getUriForFile(this, "de.ralrirex.fileprovider", imageFile);

        if (uri != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // Grants the receiving app temporary read access to the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String type = getContentResolver().getType(uri);
            intent.setDataAndType(uri, type);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, getString(R.string.txtChooseApp)));
        } else {
            Log.i("STIPPLING", "Cannot get image URI for SHARING.");
            Toast.makeText(this, R.string.txtCannotShare, Toast.LENGTH_SHORT).show();
            return;
        }

    }

    /**
     * Draws the watermark resource at the bottom-right with a 16 px margin; a 1000x800 image with
     * a 200x50 overlay gets destX = 784 and destY = 734.
     */
    private void addWatermark(Bitmap image) {

        Bitmap overlay = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);
        Canvas canvas = new Canvas(image);
        int offset = 16;
        int destX = image.getWidth() - overlay.getWidth() - offset;
        int destY = image.getHeight() - overlay.getHeight() - offset;
        // Diagnostic logging of the raw and canvas-scaled sizes of both bitmaps.
        Log.i("STIPPLING", "image width: " + image.getWidth());
        Log.i("STIPPLING", "scaled image width: " + image.getScaledWidth(canvas));
        Log.i("STIPPLING", "overlay width: " + overlay.getWidth());
        Log.i("STIPPLING", "scaled overlay width: " + overlay.getScaledWidth(canvas));
        canvas.drawBitmap(overlay, destX, destY, new Paint(Paint.FILTER_BITMAP_FLAG));

    }

    /**
     * Creates the JPEG that is shared, in the app-specific external Pictures directory.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // createTempFile inserts generated characters between prefix and suffix, so two shares
        // within the same second still get distinct files.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        sharePhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Cutoff and vignette knobs rebuild cutoffBytes before re-rendering, while density and
     * dot-size knobs only re-render. fromUser is ignored, so programmatic setProgress calls are
     * handled like user drags.
     */
    public class CircularListener implements CircularSeekBar.OnCircularSeekBarChangeListener {

        @Override
        public void onProgressChanged(CircularSeekBar circularSeekBar, float progress, boolean fromUser) {
            if (circularSeekBar == circularCutLow) {
                cutoffLow = progress;
                cutoffBytes = PhotoAlgorithms.applyCutoff(originalBytes, cutoffLow, gamma, cutoffHigh);
                PhotoAlgorithms.applyVignette(cutoffBytes, width, height, vignette, vigX, vigY);
                displayProcessedImage();
            } else if (circularSeekBar == circularVignette) {
                vignette = progress;
                cutoffBytes = PhotoAlgorithms.applyCutoff(originalBytes, cutoffLow, gamma, cutoffHigh);
                PhotoAlgorithms.applyVignette(cutoffBytes, width, height, vignette, vigX, vigY);
                displayProcessedImage();
            } else if (circularSeekBar == circularCutHigh) {
                cutoffHigh = progress;
                cutoffBytes = PhotoAlgorithms.applyCutoff(originalBytes, cutoffLow, gamma, cutoffHigh);
                PhotoAlgorithms.applyVignette(cutoffBytes, width, height, vignette, vigX, vigY);
                displayProcessedImage();
            } else if (circularSeekBar == circularDensity) {
                // Offsets keep both values positive even at knob position 0: density is at least
                // 10 and dotSize at least 1, e.g. progress 0 gives density 10 and dotSize 1.
                density = progress + 10;
                displayProcessedImage();
            } else if (circularSeekBar == circularDotSize) {
                dotSize = progress + 1;
                displayProcessedImage();
            }
        }

        /**
         * Required by the listener interface; both touch callbacks are left empty.
         */
        @Override
        public void onStartTrackingTouch(CircularSeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(CircularSeekBar seekBar) {

        }
    }

}
