/*
 * Hosts the profile photo flow. It starts with UploadPhotoIntroFragment in the container and
 * offers a dialog that either takes a photo with the camera or picks one from the gallery. When
 * either returns with RESULT_OK, the container is replaced with an EditPhotoFragment for that URI
 * and the step is put on the back stack. For the camera, the target URI is kept in photoUri
 * because the image is written to the EXTRA_OUTPUT location, and onActivityResult reads that
 * field.
 */
package com.alrafen.alrafen.layout.upload_photo;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.view.BaseActivity;

import java.io.IOException;

import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import unnamed.ImageUtils;

public class EditPhotoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        FragmentManager sfm = getSupportFragmentManager();
        FragmentTransaction sfmtransaction = sfm.beginTransaction();
        // The intro is the first screen; showCropFragment later replaces it in the same container.
        Fragment tutorial = new UploadPhotoIntroFragment();
        sfmtransaction.replace(R.id.container, tutorial);
        sfmtransaction.commit();
    }

    @Override
    public String getActivityTitle() {
        // Also used as the event category in the trackEvent calls below.
        return "android/Add Photo";
    }

    public void showPictureDialog(View v) {
        AlertDialog.Builder pictureDialog = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
        pictureDialog.setTitle("Set a profile picture");

        // getView is overridden only to recolor each row's text; the rows are otherwise the
        // standard single-line list item.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Get the row view of the list
                View view = super.getView(position, convertView, parent);

                // Initialize a TextView for ListView each Item
                TextView tv = (TextView) view.findViewById(android.R.id.text1);

                tv.setTextColor(ContextCompat.getColor(EditPhotoActivity.this, R.color.dark_gray));


                return view;
            }
        };

        adapter.add("Take Photo");
        adapter.add("Choose from Library");

        pictureDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the row position: 0 is "Take Photo" and 1 is "Choose from Library", in
                // the order they were added, so reorder both places together.
                switch (which) {
                    case 0:
                        getAppComponent().trackEvent(getActivityTitle(), "Take Photo");
                        launchCamera();
                        break;
                    case 1:
                        getAppComponent().trackEvent(getActivityTitle(), "Choose From Library");
                        launchGallery();
                        break;
                }
            }
        });
        pictureDialog.show();
    }

    /**
     * Request codes tell the two results apart in onActivityResult.
     */
    private static final int PICK_IMAGE_REQUEST = 1;
    private static final int CAPTURE_IMAGE_REQUEST = 2;

    private void launchGallery() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickIntent, PICK_IMAGE_REQUEST);
    }

    /**
     * Output location given to the camera; onActivityResult reads it back because the captured
     * image is saved here.
     */
    public Uri photoUri;

    private void launchCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            try {
                photoUri = Uri.fromFile(ImageUtils.createImageFile());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if there is a uri to save the photo to
            if (photoUri != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(takePictureIntent, CAPTURE_IMAGE_REQUEST);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, and the intro stays on screen.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICK_IMAGE_REQUEST:
                    // For a gallery pick, the chosen image's URI comes back in the result intent.
                    Uri imageUri = data.getData();
                    showCropFragment(imageUri);
                    break;
                case CAPTURE_IMAGE_REQUEST:
                    if (photoUri != null) {
                        showCropFragment(photoUri);
                    }
                    break;
            }
        }
    }

    private void showCropFragment(Uri uri) {
        FragmentManager sfm = getSupportFragmentManager();
        FragmentTransaction sfmtransaction = sfm.beginTransaction();
        Fragment cropFragment = EditPhotoFragment.newInstance(uri);
        sfmtransaction.replace(R.id.container, cropFragment);

        // The back stack entry lets back, including the crop screen's cancel button, return to the
        // intro.
        sfmtransaction.addToBackStack(null);
        sfmtransaction.commit();
    }

}
