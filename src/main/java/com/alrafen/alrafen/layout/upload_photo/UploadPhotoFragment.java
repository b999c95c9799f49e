/*
 * Shows a chosen photo in a square cropper and uploads the cropped result to the user's first
 * profile. onCreate reads the URI from the arguments. On SDK M and later it copies the image as
 * PNG into the public Pictures directory and swaps photoUri for a FileProvider URI to that copy.
 * onCreateView then decodes photoUri at the cropper's measured size on the first pre-draw. The OK
 * button crops, scales and posts the bitmap. On success, refreshUserAndFinish reloads the user,
 * saves it through UserService and starts ContactsActivity in a cleared task. A progress dialog
 * covers the upload and the refresh.
 */
package com.alrafen.alrafen.layout.upload_photo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.find_friends.ContactsActivity;
import com.alrafen.alrafen.model.Profile;
import com.alrafen.alrafen.model.RestResponse;
import com.alrafen.alrafen.model.User;
import com.alrafen.alrafen.model.UserResponse;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.model.post.UpdateProfilePhoto;
import com.alrafen.imagecropper.view.ImageCropView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

import unnamed.AppConfig;
import unnamed.AuthenticatedApiClient;
import unnamed.ImageUtils;
import unnamed.RetrofitCallback;

public class UploadPhotoFragment extends Fragment {

    ProgressDialog progressDialog;
    ImageCropView cropper;
    /**
     * Full-size decode of the original image, set by saveImageToFile during the copy.
     */
    public Bitmap bitmap;
    Uri photoUri;
    /**
     * FileProvider URI of photoFile. preparePhotoFile makes it the active photoUri on SDK M and
     * later.
     */
    Uri photoFileUri;
    File photoFile;
    String photoUriString;
    Call<RestResponse> call;
    String userId;
    /**
     * Set to 2 before the upload and decremented by uploadCallback on each success.
     * finishIfAllUploaded refreshes only when it reaches 0.
     */
    int pendingUploads;

    /**
     * photoUri must be non-null, since toString is called on it. The URI travels as a string under
     * PHOTO_URI and is parsed back in onCreate.
     */
    public static UploadPhotoFragment newInstance(Uri photoUri) {
        UploadPhotoFragment fragment = new UploadPhotoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PHOTO_URI", photoUri.toString());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, photoUri stays null and onPreDraw loads nothing into the cropper.
        if(getArguments() != null ) {

            photoUriString = getArguments().getString("PHOTO_URI");
            if (photoUriString != null) {
                photoUri = Uri.parse(photoUriString);

                // On SDK 23 and later the image is copied into the public Pictures directory under
                // the last part of its original name, prefixed so that the original, if it lies
                // there, is never written over, and addressed through FileProvider. Older versions
                // read the original URI directly.
                if(AppConfig.sdkVersion >= Build.VERSION_CODES.M) {
                    // Example: an original named IMG_1.jpg is copied to Pictures/crop_IMG_1.jpg.
                    photoFile = new File(
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES), "crop_" + new File(getFileName(Uri.parse(photoUriString))).getName());
                    // getUriForFile throws unless this authority is registered as a FileProvider
                    // that covers the Pictures path.
                    photoFileUri = FileProvider.getUriForFile(getActivity(),
                            "com.alrafen.alrafen.fileprovider",
                            photoFile);

                }

                if(photoUriString != null) {
                    try {
                        // Failures here are swallowed. A failed copy leaves an empty or missing
                        // file, and the cropper then gets nothing to show.
                        preparePhotoFile();
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_upload_photo, container, false);

        cropper = (ImageCropView) v.findViewById(R.id.cropper);
        // A 1:1 ratio makes every crop square.
        cropper.setAspectRatio(1,1);

        // Load the photo once the cropper has been measured
        ViewTreeObserver vto = cropper.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                // Removing the listener first makes the decode run once instead of on every frame.
                // Returning true below lets this first frame draw.
                cropper.getViewTreeObserver().removeOnPreDrawListener(this);
                if (photoUri != null) {
                    try {
                    if(AppConfig.sdkVersion >= Build.VERSION_CODES.M) {
                        // The copy is sampled down to the cropper's size, like the original below.
                        Bitmap image = ImageUtils.decodeSampledBitmap(getActivity(), photoUri, cropper.getMeasuredWidth(), cropper.getMeasuredHeight());
                        cropper.setImageBitmap(image);
                    } else {
                        Bitmap image = ImageUtils.decodeSampledBitmap(getActivity(), photoUri, cropper.getMeasuredWidth(), cropper.getMeasuredHeight());
                        cropper.setImageBitmap(image);
                    }

                    } catch (IOException e){
                        Log.d("PHOTO FAIL", e.toString());
                    }
                }

                return true;
            }
        });

        ImageButton backButton = (ImageButton) v.findViewById(R.id.btn_crop_photo_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        ImageButton continueButton = (ImageButton) v.findViewById(R.id.btn_crop_photo_ok);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadCroppedPhoto();
            }
        });

        return v;
    }

    public void showProgress() {
        progressDialog = new ProgressDialog(this.getActivity(), R.style.AppTheme_ProgressDialogTheme);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    public void hideProgress() {
        progressDialog.cancel();
    }

    public void uploadCroppedPhoto() {
        showProgress();

        Bitmap croppedBitmap = cropper.getCroppedImage();
        // Nothing was shown to crop when the photo could not be copied or decoded.
        if (croppedBitmap == null) {
            hideProgress();
            return;
        }

        // Work on a mutable copy of the cropped bitmap
        Bitmap mutableBitmap = croppedBitmap.copy(croppedBitmap.getConfig(), true);
        // copy with true yields a mutable bitmap. The scaled result replaces croppedBitmap and is
        // the image that gets sent.
        croppedBitmap = ImageUtils.scaleToMegapixels(mutableBitmap);

        User user = UserService.get();

        userId = user.getId();
        // Always the first profile; an empty profile list throws IndexOutOfBoundsException here.
        Profile profile = user.getProfiles().get(0);
        String profileId = profile.getProfileInfo().getProfileId();

        Log.d("CHEESE", profileId);

        UpdateProfilePhoto photoModel = new UpdateProfilePhoto(croppedBitmap);

        pendingUploads = 2;

        if(call != null){
            call.cancel();
        }


        Call<RestResponse> call = AuthenticatedApiClient.getApi().updatePhotoAndBackground(profileId, photoModel);

        call.enqueue(new RetrofitCallback<RestResponse>() {
            @Override
            public void handleResponse(Response<RestResponse> response) {
                super.handleResponse(response);

                // On success the dialog stays up, because refreshUserAndFinish hides it when the
                // reload ends.
                if(response.isSuccessful()) {
                    refreshUserAndFinish();
                } else if (isAdded()) {
                    hideProgress();
                }

            }

            @Override
            public void onFailure(Call<RestResponse> call, Throwable t) {
                super.onFailure(call, t);
                if (isAdded()) {
                    hideProgress();
                }
            }
        });

    }


    public void finishIfAllUploaded() {
        if(pendingUploads == 0) {
            refreshUserAndFinish();
        }
    }

    public void refreshUserAndFinish() {
        AuthenticatedApiClient.getApi().getUser(userId).enqueue(new RetrofitCallback<UserResponse>() {
            @Override
            public void handleResponse(Response<UserResponse> response) {
                super.handleResponse(response);

                if(response.isSuccessful()) {
                    // The fresh user is saved before the attachment check, so the stored user is
                    // updated even when this screen is gone.
                    UserService.saveLoggedInUser(response.body().getUser());
                    // A screen left or rotated meanwhile has nothing to move on from.
                    if (!isAdded()) {
                        return;
                    }
                    hideProgress();

                    Intent mainIntent = new Intent(getActivity(), ContactsActivity.class);

                    mainIntent.putExtra("ADD_FRIENDS_IS_WALKTHROUGH", true);

                    // clear intent history
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainIntent);
                }
            }

            @Override
            public void onFinished() {
                if (isAdded()) {
                    hideProgress();
                }
            }
        });


    }

    /**
     * Counts only successful responses. A failure leaves pendingUploads above 0, so
     * finishIfAllUploaded never refreshes from this callback.
     */
    RetrofitCallback<RestResponse> uploadCallback = new RetrofitCallback<RestResponse>() {
        @Override
        public void handleResponse(Response<RestResponse> response) {
            super.handleResponse(response);

            if (response.isSuccessful()) {
                pendingUploads--;
                finishIfAllUploaded();
            }
        }
    };


    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null)
                    cursor.close();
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
     * photoUri is switched to the FileProvider URI even when creating or writing the copy failed,
     * because the catch is empty. The read and write grant goes to this app's own package.
     */
    public void preparePhotoFile() {
        if (AppConfig.sdkVersion >= Build.VERSION_CODES.M) {
            try {
                photoFile.createNewFile();
                saveImageToFile(Uri.parse(photoUriString), photoFile);
            } catch (Exception e) {

            }

            photoUri = photoFileUri;
            getActivity().grantUriPermission("com.alrafen.alrafen",
                    photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        } else {
            photoUri = Uri.parse(photoUriString);
        }
    }

    /**
     * Decodes the whole original through MediaStore, encodes it to PNG in memory, then writes
     * those bytes to outputFile. Any exception is dropped, and the returned value is whatever the
     * bitmap field then holds, possibly null.
     */
    public Bitmap saveImageToFile(Uri imageUri, File outputFile) {
        try {
            bitmap = MediaStore.Images.Media
                    .getBitmap(getActivity().getContentResolver(), imageUri);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, stream);
            byte[] byteArray = stream.toByteArray();

            FileOutputStream fos = new FileOutputStream(outputFile);
            fos.write(byteArray);
            fos.flush();
            fos.close();

        } catch(Exception e) {

        }

        return bitmap;
    }

}
