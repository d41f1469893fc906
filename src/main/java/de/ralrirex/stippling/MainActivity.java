/*
 * Loads an image from the camera, the gallery picker or an ACTION_SEND share, scales it so neither
 * side exceeds MAX_DIMENSION, writes it as a JPEG to a new file in app-specific pictures storage,
 * and opens EditorActivity with that file's path. currentPhotoPath is the shared state:
 * createImageFile sets it, the camera writes into it, the loaders re-decode from it, and it is
 * saved across recreation. The upgrade button starts a purchase chain: the dialog calls
 * startBillingFlow, which connects, requestPurchase queries the product and launches the flow, and
 * purchasesUpdatedListener activates premium through IapManager and refreshes the button.
 */
package de.ralrirex.stippling;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import de.ralrirex.stippling.iap.IapManager;
import de.ralrirex.stippling.utils.PhotoInputUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Built in onCreate with purchasesUpdatedListener, but only connected when startBillingFlow
     * runs, so requestPurchase and the acknowledge call depend on that connection having
     * succeeded.
     */
    private BillingClient billingClient;

    /**
     * Result of the latest load; null means the load failed, and startEditActivity checks exactly
     * that before opening the editor.
     */
    Bitmap imageBitmap;

    /**
     * Request codes sent with startActivityForResult and matched again in onActivityResult.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int REQUEST_LOAD_FROM_GALLERY = 2;
    /**
     * Path of the newest file from createImageFile; each call to it moves this value, so readers
     * must run after the file they need was created.
     */
    String currentPhotoPath = null;
    /**
     * Used as both the width and the height bound when resizing.
     */
    static final int MAX_DIMENSION = 1350;

    Button bnRemoveWatermark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bnRemoveWatermark = findViewById(R.id.bnRemoveWatermark);
        // GONE here removes the button from the layout, while updatePurchaseOfferLayout later uses
        // INVISIBLE, which keeps its space.
        if(IapManager.isPremiumActive(this)) {
            bnRemoveWatermark.setVisibility(View.GONE);
        } else {
            bnRemoveWatermark.setVisibility(View.VISIBLE);
        }

        final Intent intent = getIntent();

        // Restored before onActivityResult can run, because the camera app can cause this activity
        // to be recreated while the photo path is still needed.
        if(savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString("photoPath");
        }

        String type = intent.getType();

        if (type != null) {
            // A shared image is loaded, the editor is opened, and this activity is finished so
            // Back does not return to it.
            if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getType().indexOf("image/") != -1
                    && intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
                Uri pathUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                Log.i("STIPPLING","IMAGE URI path: " + pathUri.getPath());
                Log.i("STIPPLING","IMAGE URI string: " + pathUri.toString());
                loadGalleryPhoto(pathUri);
                startEditActivity();
                finish();
            }
        }

        // The listener set here receives the outcome of every launchBillingFlow call made in
        // requestPurchase.
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();

    }

    /**
     * Returns true only when the purchase is in PURCHASED state and IapManager reports activation;
     * a pending purchase returns false and grants nothing. Premium is activated locally before the
     * acknowledgement is sent, and the acknowledgement result is ignored.
     */
    private boolean handlePremiumPurchase(Purchase purchase) {

        boolean purchaseVerified = (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED);

        if(!purchaseVerified)
        {
            return false;
        }

        final boolean isActivated = IapManager.activatePremium(this);

        if(isActivated) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull final BillingResult billingResult) {
                    // do nothing so far
                }
            });

            updatePurchaseOfferLayout();
            return true;
        }

        return false;
    }

    /**
     * Runs again when focus comes back from the billing screen or a dialog, so the button reflects
     * any activation made meanwhile.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // make sure upgrade-button is hidden when premium is active
        updatePurchaseOfferLayout();
    }

    private void updatePurchaseOfferLayout() {
        // make sure button is hidden when premium is active
        if(IapManager.isPremiumActive(this)) {
            bnRemoveWatermark.setVisibility(View.INVISIBLE);
        } else {
            bnRemoveWatermark.setVisibility(View.VISIBLE);
        }
    }

    public void onClickTakePhoto(View view) {
        dispatchTakePictureIntent();
    }

    public void onClickLoadImage(View view) { dispatchLoadFromGalleryIntent(); }

    /**
     * Broadcasts a media scan of the file at currentPhotoPath so the system gallery can index it.
     */
    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(currentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * Cancelled results and unknown request codes leave shouldStartEdit false, so nothing is
     * loaded and no editor opens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        boolean shouldStartEdit = false;

        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            loadPhoto();
            Log.i("STIPPLING","Loading Camera Photo");
            shouldStartEdit = true;
        } else if (requestCode == REQUEST_LOAD_FROM_GALLERY && resultCode == RESULT_OK) {
            loadGalleryPhoto(data);
            shouldStartEdit = true;
        }

        if(shouldStartEdit == true) {
            startEditActivity();
        }
    }

    /**
     * Only the file path is passed; the editor reads the image from that file, not from
     * imageBitmap.
     */
    private void startEditActivity() {
        if(imageBitmap != null) {
            Intent editIntent = new Intent(this, EditorActivity.class);
            editIntent.putExtra("photoPath", currentPhotoPath);
            startActivity(editIntent);
        } else {
            Toast.makeText(this, this.getString(R.string.failedToLoad), Toast.LENGTH_LONG).show();
        }
    }

    protected void loadGalleryPhoto(Intent data) {
        loadGalleryPhoto(data.getData());
    }

    /**
     * The orientation is read from the Uri before decoding, because decodeStream does not apply
     * it. After a resize and rotation the result is written to a new file, which moves
     * currentPhotoPath, and imageBitmap is decoded back from that file so it matches what the
     * editor will read. An unreadable stream or a non-image leaves imageBitmap null.
     */
    protected void loadGalleryPhoto(Uri imageUri) {
        // cleared first, so a load that fails below never leaves the previous photo behind
        imageBitmap = null;
        int galleryOrientation = PhotoInputUtils.getOrientation(this, imageUri);

        InputStream photoStream;
        Bitmap galleryPhoto;

        try {
            photoStream = this.getContentResolver().openInputStream(imageUri);
            galleryPhoto = BitmapFactory.decodeStream(photoStream);
            photoStream.close();
        } catch (IOException e) {
            return;
        }

        // decodeStream yields null for data it cannot decode; returning keeps imageBitmap null so
        // startEditActivity shows the failure toast.
        if (galleryPhoto == null) return;

        // resize gallery photo
        galleryPhoto = PhotoInputUtils.resize(galleryPhoto, MAX_DIMENSION, MAX_DIMENSION);
        // rotate gallery photo
        galleryPhoto = PhotoInputUtils.rotateBitmap(galleryPhoto, galleryOrientation);

        try {
            File photoFile = createImageFile();

            FileOutputStream fo = new FileOutputStream(photoFile);
            galleryPhoto.compress(Bitmap.CompressFormat.JPEG, 100, fo);
            fo.close();

        } catch (IOException ex) {
            Log.i("STIPPLING", "Cannot create image file for GALLERY.");
            return;
        }

        // Bitmap.compress writes no EXIF orientation, so this decode finds no tag and applies no
        // second rotation.
        imageBitmap = decodeAndRotateBitmap(currentPhotoPath);

    }

    /**
     * The camera has already written its full-size photo to currentPhotoPath from
     * dispatchTakePictureIntent. It is decoded with EXIF rotation applied, resized, saved to a new
     * file (moving currentPhotoPath), and decoded again from that file.
     */
    protected void loadPhoto() {

        imageBitmap = decodeAndRotateBitmap(currentPhotoPath);

        // resize camera photo
        imageBitmap = PhotoInputUtils.resize(imageBitmap, MAX_DIMENSION, MAX_DIMENSION);

        try {
            File photoFile = createImageFile();

            FileOutputStream fo = new FileOutputStream(photoFile);
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo);
            fo.close();
        } catch (IOException ex) {
            Log.i("STIPPLING", "Cannot create image file for GALLERY.");
        }

        imageBitmap = decodeAndRotateBitmap(currentPhotoPath);
    }

    /**
     * A bounds-only pass fills o.outWidth and o.outHeight without allocating pixels, then a full
     * decode produces the bitmap. The EXIF tag picks the angle; a missing tag counts as normal,
     * and any value other than the three rotations, mirrored ones included, gives 0. If EXIF
     * cannot be read at all, the plain decode is returned.
     */
    protected Bitmap decodeAndRotateBitmap(String photoPath) {

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(photoPath, o);

        Bitmap photo = BitmapFactory.decodeFile(photoPath, new BitmapFactory.Options());

        // load image orientation info
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(photoPath);
        } catch (IOException e) {
            return BitmapFactory.decodeFile(photoPath);
        }
        String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        // The tag is stored as text, so it is parsed into the ExifInterface constant it is
        // compared with below.
        int orientation = (orientString != null ? Integer.parseInt(orientString) :  ExifInterface.ORIENTATION_NORMAL);

        int rotationAngle = 0;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

        Matrix matrix = new Matrix();
        matrix.setRotate(rotationAngle, (float) photo.getWidth() / 2, (float) photo.getHeight() / 2);
        // createBitmap sizes the output to the rotated bounds: a 4000x3000 photo tagged
        // ORIENTATION_ROTATE_90 gets rotationAngle 90 and comes out 3000x4000.
        photo = Bitmap.createBitmap(photo, 0, 0, o.outWidth, o.outHeight, matrix, true);

        return photo;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photoPath", currentPhotoPath);
    }


    /**
     * The picked image comes back as a content Uri in data.getData(), which
     * loadGalleryPhoto(Intent) forwards.
     */
    private void dispatchLoadFromGalleryIntent() {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(pickPhoto, REQUEST_LOAD_FROM_GALLERY);
    }

    /**
     * The camera app writes the full-size photo into the file behind the FileProvider Uri, not
     * into the result Intent, which is why onActivityResult reads currentPhotoPath instead of
     * data.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Log.i("STIPPLING", "Cannot create image file.");
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {

                // The authority string must match the authority the FileProvider is declared with,
                // or getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "de.ralrirex.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    /**
     * createTempFile inserts a unique part between prefix and suffix, so two calls within the same
     * second still get different names, such as JPEG_<timestamp>_<digits>.jpg. The absolute path
     * is stored as a side effect.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path of the new file
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Only the positive button continues to startBillingFlow; the negative button just dismisses
     * the dialog.
     */
    public void onclickRemoveWatermark(View v)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.txtInAppPurchase);
        builder.setMessage(R.string.txtExplainPurchase);
        builder.setPositiveButton(getString(R.string.txtOkButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startBillingFlow();
            }
        });
        builder.setNegativeButton(getString(R.string.txtCancelButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * The button is disabled for 2000 ms to absorb repeated taps while the connection and product
     * query are running. The Handler is created on the calling thread, here the UI thread, so the
     * re-enable runs there. A new connection is started on each call.
     */
    private void startBillingFlow() {
        // disable button temporarily
        bnRemoveWatermark.setEnabled(false);
        Handler uiHandler = new Handler();
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bnRemoveWatermark.setEnabled(true);
            }
        }, 2000);

        Log.i("STIPPLING", "Starting billing flow...");

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull final BillingResult billingResult) {
                Log.i("STIPPLING", "Billing response code: " + billingResult.getResponseCode());

                // Only these four failure codes show the dialog; any other non-OK code falls
                // through with just the log line.
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Ready for purchase
                    Log.i("STIPPLING", "Ready for billing (OK).");
                    requestPurchase();
                } else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                        || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR
                        || billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                        || billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    showPurchaseNotPossibleDialog();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                showPurchaseNotPossibleDialog();
            }
        });
    }

    /**
     * Queries details for the one in-app product ID and requires exactly one result; a null or
     * empty list, or more than one entry, shows the not-possible dialog. The purchase outcome
     * itself arrives later in purchasesUpdatedListener; only an already-owned response is handled
     * here directly.
     */
    private void requestPurchase() {
        String skuString = "stippling_no_watermark_upgrade";

        List<String> skuList = new ArrayList<> ();
        skuList.add(skuString);

        SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
        paramsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(paramsBuilder.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        Log.i("STIPPLING", "Trying to get SKU details...");
                        if(skuDetailsList != null && skuDetailsList.size() == 1) {
                            SkuDetails skuDetails = skuDetailsList.get(0);

                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();
                            // Launch the billing flow
                            BillingResult result = billingClient.launchBillingFlow(MainActivity.this, flowParams);

                            // launchBillingFlow can report ITEM_ALREADY_OWNED at once, without any
                            // purchase callback, so the restore path is taken here as well.
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                handlePremiumAlreadyOwned();
                            }
                        } else {
                            showPurchaseNotPossibleDialog();
                        }
                    }
                });

    }

    /**
     * Reached from both requestPurchase and purchasesUpdatedListener. It activates premium without
     * checking the return value or sending an acknowledgement, then tells the user the purchase
     * was restored.
     */
    private void handlePremiumAlreadyOwned() {
       // user paid before. Restore premium.
       IapManager.activatePremium(this);
       updatePurchaseOfferLayout();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.txtPurchaseRestoredTitle);
        builder.setMessage(R.string.txtPurchaseRestoredExplanation);
        builder.setCancelable(false);
        builder.setNeutralButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Not cancelable, so the user has to press OK to dismiss it.
     */
    private void showPurchaseNotPossibleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getResources().getString(R.string.txtPurchaseNotPossible));
        builder.setMessage(this.getResources().getString(R.string.txtExplainPurchaseNotPossible));
        builder.setCancelable(false);
        builder.setNeutralButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * With OK and a non-null list, every purchase goes through handlePremiumPurchase, whose return
     * value is not used. ITEM_ALREADY_OWNED restores premium; every other code, user cancellation
     * included, is only logged.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            Log.i("STIPPLING", "Purchase updated (generic)");
            int responseCode = billingResult.getResponseCode();

            if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                Log.i("STIPPLING", "Billing response code OK");
                for (Purchase purchase : purchases) {
                    handlePremiumPurchase(purchase);
                }
            } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                handlePremiumAlreadyOwned();
            } else {
                Log.i("STIPPLING", "Billing response code: " + responseCode);
            }
        }
    };

}
