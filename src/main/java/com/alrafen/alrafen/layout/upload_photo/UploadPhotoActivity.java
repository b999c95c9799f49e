/*
 * Runs the profile-photo step of a walkthrough. It starts on UploadPhotoIntroFragment, and
 * showPictureDialog offers the camera or the gallery. Each choice first passes ensurePermissions.
 * When a permission is missing, the request goes out and onRequestPermissionsResult opens the same
 * source once it is granted. Results come back through onActivityResult under request codes 2
 * (camera) and 1 (gallery), the same codes used for the permission requests, and the image URI is
 * handed to UploadPhotoFragment on the back stack. skipUpload stores a preference flag that
 * onResume reads to send the user on to MainActivity.
 */
package com.alrafen.alrafen.layout.upload_photo;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.find_friends.ContactsActivity;
import com.alrafen.alrafen.layout.main.MainActivity;
import com.alrafen.alrafen.view.BaseActivity;

import java.io.IOException;

import android.support.v7.app.AlertDialog;
import android.support.v4.content.ContextCompat;
import unnamed.ImageUtils;

public class UploadPhotoActivity extends BaseActivity {
    /**
     * File URI the camera writes into. openCamera sets it before launching, and onActivityResult
     * reads it for code 2, because the camera's result Intent is not consulted there.
     */
    public Uri photoUri;
    SharedPreferences preferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        // Shared by skipUpload, which writes HAS_SKIPPED_PHOTO_UPLOAD, and onResume, which reads
        // it.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // No back stack entry here, so the intro fragment is the screen the photo fragment returns
        // to on back.
        fragmentTransaction.replace(R.id.container, new UploadPhotoIntroFragment());
        fragmentTransaction.commit();
    }

    @Override
    public String getActivityTitle() {
        // Also used as the analytics category in every trackEvent call in this class.
        return "android/Add Photo";
    }


    public void showPictureDialog(View v){
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this,R.style.AppTheme_AlertDialog);
        builder.setTitle("Set a profile picture");

        // Overrides getView only to recolor the platform row's text1 view; row creation is left to
        // the superclass.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView=(TextView) view.findViewById(android.R.id.text1);

                textView.setTextColor(ContextCompat.getColor(UploadPhotoActivity.this, R.color.dark_gray));
                return view;
            }
        };

        arrayAdapter.add("Take Photo");
        arrayAdapter.add("Choose from Library");

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the row position: 0 is "Take Photo" and 1 is "Choose from Library",
                // following the add order above, so reordering the adds changes the mapping.
                switch (which){
                    case 0:
                        // A false result means permissions were just requested. The camera is then
                        // opened from onRequestPermissionsResult instead, and no track event is
                        // sent on that path.
                        if(ensurePermissions(2)) {
                            getAppComponent().trackEvent(getActivityTitle(), "Take Photo");
                            openCamera();
                        }
                        break;
                    case 1:
                        if(ensurePermissions(1)){
                            getAppComponent().trackEvent(getActivityTitle(), "Choose From Library");
                            openGallery();
                        }

                        break;
                }
            }
        });

        builder.show();
    }


    /**
     * Request code 1 is what onActivityResult matches to read the picked URI from the result data.
     */
    private void openGallery(){
        // Create intent for picking a photo from the gallery
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // Bring up gallery to select a photo
        startActivityForResult(intent, 1);

    }

    private void openCamera() {
        // Create intent for taking a picture and return control to the calling application
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Make sure that there's a camera activity to handle the intent
        if (intent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            try {
                // If createImageFile throws, photoUri keeps whatever value it already held, which
                // is null on the first attempt, and the check below then skips the launch.
                photoUri = Uri.fromFile(ImageUtils.createImageFile());
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // Continue only if there is a target for the photo
            if (photoUri != null) {
                // EXTRA_OUTPUT makes the camera write the image to this file. That is why code 2
                // in onActivityResult uses photoUri rather than the returned data.
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        photoUri);
                startActivityForResult(intent, 2);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored, so the user stays on the current screen and can
        // choose again.
        if (resultCode == RESULT_OK) {
            switch(requestCode){
                case 1:
                    // For the gallery pick, data.getData() carries the content URI of the chosen
                    // image.
                    showPhotoFragment(data.getData());
                    break;
                case 2:
                    if(photoUri!=null) {
                        showPhotoFragment(photoUri);
                    }
                    break;
            }
        }
    }


    private void showPhotoFragment(Uri uri){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, UploadPhotoFragment.newInstance(uri));
        // With the back stack entry, back (including the fragment's own back button, which calls
        // onBackPressed) returns to the intro fragment.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void skipUpload(View v) {
        SharedPreferences.Editor editor = preferences.edit();
        // This flag is read in onResume, so it takes effect the next time this activity resumes.
        editor.putBoolean("HAS_SKIPPED_PHOTO_UPLOAD", true);
        editor.apply();
        editor.commit();

        getAppComponent().trackEvent(getActivityTitle(), "Skip Photo Upload");

        Intent mainIntent = new Intent(this, ContactsActivity.class);
        mainIntent.putExtra("ADD_FRIENDS_IS_WALKTHROUGH", true);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainIntent);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Once the flag is set, every later resume of this activity starts MainActivity. Any
        // exception from that launch is dropped by the empty catch.
        Boolean hasSkipped = preferences.getBoolean("HAS_SKIPPED_PHOTO_UPLOAD", false);
        try {
            if (hasSkipped) {
                Intent mainIntent = new Intent(this, MainActivity.class);
                startActivity(mainIntent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Code 2 checks CAMERA plus both storage permissions; any other code checks only the two
     * storage permissions. It returns true only when all of them are already granted. Otherwise it
     * fires the asynchronous request under the same code and returns false. Example: CAMERA
     * granted but WRITE_EXTERNAL_STORAGE denied means all three are requested under code 2 and the
     * result is false.
     */
    private Boolean ensurePermissions(int requestCode) {
        Boolean hasPermission = false;
        if (requestCode == 2) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                hasPermission = true;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                hasPermission = true;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);

            }

        }

        return hasPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only grantResults[0] is examined. Because of the array order in ensurePermissions, that
        // is CAMERA for code 2 and WRITE_EXTERNAL_STORAGE for code 1. An empty array, as when the
        // request is interrupted, opens nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                }
                break;
        }

    }

}
