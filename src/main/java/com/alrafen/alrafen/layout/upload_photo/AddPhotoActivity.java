/*
 * Lets the user crop a picked photo to a square and hands the result to the post composer.
 * onCreate reads PHOTO_URI and works out a target file in the public Pictures directory.
 * prepareImageUri then decides which uri the crop view loads: on M and later the photo is decoded,
 * re-saved there as PNG and reached through the FileProvider uri; below M the original uri is
 * used. On devices whose manufacturer matches the checked name, an EXIF orientation read from that
 * file sets a rotation matrix, which the pre-draw listener applies when it decodes the bitmap into
 * the CropView. Confirming stores a scaled copy of the crop in the static croppedBitmap, starts
 * PostActivity and sets its static views directly before finishing.
 */
package com.alrafen.alrafen.layout.upload_photo;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import com.alrafen.alrafen.CameraActivity;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.post.PostActivity;
import com.alrafen.alrafen.model.RestResponse;
import com.alrafen.alrafen.view.BaseActivity;
import com.lyft.android.scissors.CropView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import retrofit2.Call;
import retrofit2.Response;

import unnamed.AppConfig;
import android.support.v4.content.ContextCompat;
import unnamed.ImageUtils;
import unnamed.RetrofitCallback;

public class AddPhotoActivity extends BaseActivity {

    /**
     * Holds the full bitmap decoded by copyImageToFile; it stays null until a decode there
     * succeeds.
     */
    public Bitmap bitmap;
    /**
     * The uri the crop view loads from, set by prepareImageUri; if it stays null the crop view is
     * left empty.
     */
    Uri imageUri;
    /**
     * FileProvider uri for imageFile, set only on M and later.
     */
    Uri fileUri;
    CropView cropView;
    Call<RestResponse> uploadCall;
    int pendingUploads;
    String photoUriString;
    /**
     * Pictures-directory file named after the photo; it is written only on M and later but is read
     * for EXIF on every version.
     */
    File imageFile;
    /**
     * Static, so the last cropped bitmap stays reachable by class name after this activity
     * finishes.
     */
    public static Bitmap croppedBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            photoUriString = getIntent().getStringExtra("PHOTO_URI");
            // check that API version is Marshmallow or higher
            if (AppConfig.sdkVersion >= Build.VERSION_CODES.M) {
                // On M and later the image is copied into the public Pictures directory under the
                // last part of its display name, prefixed so that a photo already there is never
                // written over, and exposed through the FileProvider authority. Below M only the
                // original uri is used.
                String name = getFileName(Uri.parse(photoUriString));
                // For example, a display name IMG_1.jpg gives Pictures/crop_IMG_1.jpg.
                imageFile = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "crop_" + new File(name).getName());
                fileUri = FileProvider.getUriForFile(this, "com.alrafen.alrafen.fileprovider", imageFile);
            } else {
                // Below M the target file keeps the plain name, e.g. Pictures/IMG_1.jpg, and
                // serves only as the EXIF source.
                String name = getFileName(Uri.parse(photoUriString));
                imageFile = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), name);
            }

            // prepareImageUri needs imageFile and fileUri, so it runs only after both are set
            // above.
            try {
                if (photoUriString != null) {
                    prepareImageUri();
                }
            } catch (Exception e) {
            }

            // handle samsung image rotate issue
            ExifInterface exif = null;
            // The matrix starts as the identity, so on other devices the bitmap is drawn
            // unrotated.
            final Matrix matrix = new Matrix();
            // check for device manufacturer
            if (Build.MANUFACTURER.contentEquals("samsung")) {
                try {
                    // EXIF is read from imageFile, which on M and later is the copy written in
                    // prepareImageUri; a failure is only logged and the matrix stays unrotated.
                    exif = new ExifInterface(imageFile.getAbsolutePath());

                    // A missing tag gives 0, which falls to the default case with no rotation.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_NORMAL:
                            matrix.postRotate(90);
                            matrix.postRotate(0);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix.postRotate(90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            matrix.postRotate(180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            matrix.postRotate(270);
                            break;
                        default:
                            matrix.postRotate(0);
                    }
                } catch (Exception e) {
                    Log.d("IMAGE_EXIF_EXCEPTION", e.toString());
                }
            }
            setContentView(R.layout.activity_add_photo);

            cropView = (CropView) findViewById(R.id.cropper);
            // A ratio of 1 keeps the crop viewport square.
            cropView.setViewportRatio(1);
            // create view tree observer
            ViewTreeObserver cropObserver = cropView.getViewTreeObserver();
            cropObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first, so the bitmap is decoded once, at the
                    // first draw, when the crop view already has its measured size.
                    cropView.getViewTreeObserver().removeOnPreDrawListener(this);
                    // check that image uri isnt null, and set the crop view to it
                    if (imageUri != null) {
                        try {
                            // check that sdkversion is marshmallow or higher
                            if (AppConfig.sdkVersion >= Build.VERSION_CODES.M) {
                                // On M and later the full-size file is decoded with no sampling,
                                // then rotated with the matrix; the true filter argument smooths
                                // the transformed pixels.
                                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                        bitmap.getHeight(), matrix, true);
                                cropView.setImageBitmap(rotatedBitmap);
                            } else { // if sdkversion is lower
                                // Below M the bitmap is sampled to the crop view's measured width
                                // and height before rotation.
                                Bitmap bitmap = ImageUtils.decodeSampledBitmap(AddPhotoActivity.this, imageUri, cropView.getMeasuredWidth(), cropView.getMeasuredHeight());
                                // set rotation
                                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                        bitmap.getHeight(), matrix, true);
                                cropView.setImageBitmap(rotatedBitmap);
                            }
                        } catch (Exception e) {
                            // A decode failure is logged and leaves the crop view empty.
                            Log.d("PHOTO FAIL", e.toString());
                        }
                    }

                    return true;
                }
            });
            // create crop action controls
            ImageButton backButton = (ImageButton) findViewById(R.id.btn_crop_photo_back);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            ImageButton okButton = (ImageButton) findViewById(R.id.btn_crop_photo_ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmCrop();
                }
            });
        }


    }

    public void confirmCrop() {
        // Every step sits inside one try, so any exception skips finish() and keeps this screen
        // open.
        try {
            // get cropped bitmap and save to local member variable
            croppedBitmap = cropView.crop();
            // convert bitmap config
            croppedBitmap = croppedBitmap.copy(croppedBitmap.getConfig(), true);
            // The mutable copy is scaled by scaleToMegapixels and kept in the static field.
            croppedBitmap = ImageUtils.scaleToMegapixels(croppedBitmap);

            pendingUploads = 2;

            if (uploadCall != null) {
                uploadCall.cancel();
            }

            Intent intent = new Intent(this, PostActivity.class);
            // CLEAR_TOP returns to a PostActivity already in the task and clears the activities
            // above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The plan type is read from CameraActivity's static field.
            intent.putExtra("PLAN_TYPE", CameraActivity.planType);
            startActivity(intent);

            // The composer's static views are set right after startActivity, so they must already
            // refer to a live PostActivity's views.
            PostActivity.planPhotoButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.camera_black));
            // set plan image and make visible
            PostActivity.postPhoto.setVisibility(View.VISIBLE);
            PostActivity.postPhoto.bringToFront();
            PostActivity.planPhotoContainer.setVisibility(View.VISIBLE);
            PostActivity.planPhotoContainer.bringToFront();
            // postPhoto shows a second crop taken from the crop view, not the scaled
            // croppedBitmap.
            PostActivity.postPhoto.setImageBitmap(cropView.crop());
            // make close photo button visible
            PostActivity.closePhotoButton.setVisibility(View.VISIBLE);
            PostActivity.closePhotoButton.setVisibility(View.VISIBLE);

            // Finishing last removes the crop screen once the composer shows the photo.
            finish();
        } catch (Exception e) {
        }

    }

    @Override
    public String getActivityTitle() {
        return null;
    }

    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    // Closed in finally so the cursor is released even if reading the column
                    // throws.
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Counts pendingUploads down on each successful response; failures leave it unchanged.
     */
    RetrofitCallback<RestResponse> uploadCallback = new RetrofitCallback<RestResponse>() {
        @Override
        public void handleResponse(Response<RestResponse> response) {
            super.handleResponse(response);
            if (response.isSuccessful()) {
                pendingUploads--;
            }
        }
    };


    /**
     * On M and later the photo is copied into imageFile and the crop view reads it back through
     * the FileProvider uri, after read and write access on it is granted to the named package. A
     * failed copy is ignored and the uri is still used.
     */
    public void prepareImageUri() {
        if (AppConfig.sdkVersion >= Build.VERSION_CODES.M) {
            try {
                imageFile.createNewFile();
                copyImageToFile(Uri.parse(photoUriString), imageFile);
            } catch (Exception e) {
            }
            imageUri = fileUri;
            grantUriPermission("com.alrafen.alrafen", imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            imageUri = Uri.parse(photoUriString);
        }
    }


    /**
     * Decodes the whole image through MediaStore, compresses it losslessly to PNG in memory,
     * writes the bytes to file and returns the decoded bitmap. On any failure it returns the
     * bitmap field as it stands at that point, which is null if no decode has succeeded.
     */
    public Bitmap copyImageToFile(Uri photoUri, File file) {
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, stream);
            byte[] bitmapData = stream.toByteArray();

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bitmapData);
            fos.flush();
            fos.close();
            return bitmap;
        } catch (Exception e) {
        }
        return bitmap;
    }
}
