/*
 * Full-screen dialog version of the crop screen. On Android M and above, onCreate copies the
 * picked image as a PNG into a "crop_" file in the public Pictures folder and switches photoUri to
 * a FileProvider URI for that copy; below M the given URI is used as it is. Confirming crops and
 * rescales into the static croppedBitmap, loads the photo URI into
 * AccountInfoActivity.profileImage and dismisses. The upload is done by the static
 * uploadProfilePhoto, which reads croppedBitmap and so has to run after cropAndUpload. Static
 * fields carry the image and user id between these calls without an instance.
 */
package com.alrafen.alrafen.layout.upload_photo;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.account_info.AccountInfoActivity;
import com.alrafen.alrafen.model.RestResponse;
import com.alrafen.alrafen.model.User;
import com.alrafen.alrafen.model.UserResponse;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.model.post.UpdateProfilePhoto;
import com.alrafen.imagecropper.view.ImageCropView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import retrofit2.Call;
import retrofit2.Response;

import de.greenrobot.event.EventBus;
import unnamed.AppConfig;
import unnamed.RetrofitCallback;
import unnamed.AuthenticatedApiClient;
import unnamed.ImageUtils;

/**
 * A {@link DialogFragment} that lets the user crop a photo.
 * Use the {@link EditPhotoDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class EditPhotoDialogFragment extends DialogFragment {

    /**
     * Starts as the argument URI; on M and above prepareSourceUri replaces it with the
     * FileProvider URI of the copy.
     */
    Uri photoUri;
    /**
     * The raw argument, kept so the original URI can still be parsed after photoUri has been
     * replaced.
     */
    String photoUriString;
    ImageCropView cropper;
    int pendingUploads;
    Call<RestResponse> uploadCall;
    /**
     * On success it lowers pendingUploads and calls onUploadComplete, which refreshes the profile
     * whatever the count is.
     */
    RetrofitCallback<RestResponse> uploadCallback = new RetrofitCallback<RestResponse>() {
        @Override
        public void handleResponse(Response<RestResponse> response) {
            super.handleResponse(response);
            if (response.isSuccessful()) {
                pendingUploads -= 1;
                onUploadComplete();
            }
        }
    };
    /**
     * Last bitmap decoded by saveUriToFile, which also returns it.
     */
    public Bitmap bitmap;
    /**
     * Static, so each newInstance call overwrites it with the latest URI.
     */
    public static Uri sourceUri;
    /**
     * Holds the crop from cropAndUpload until uploadProfilePhoto sends it; cleared only after a
     * successful upload.
     */
    public static Bitmap croppedBitmap;
    /**
     * Set by uploadProfilePhoto and read by refreshUserProfile, so the refresh fetches the user
     * from the last upload.
     */
    public static String userId;
    /**
     * Used only on M and above: the copy in Pictures and its content URI.
     */
    File photoFile;
    Uri photoFileUri;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param uri The Uri of the photo to load.
     * @return A new instance of fragment EditPhotoDialogFragment.
     */
    public static EditPhotoDialogFragment newInstance(Uri uri) {
        EditPhotoDialogFragment fragment = new EditPhotoDialogFragment();
        Bundle args = new Bundle();
        sourceUri = uri;
        // uri must not be null, because toString is called on it.
        args.putString("PHOTO_URI", uri.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // MATCH_PARENT for both sides makes the dialog window fill the screen; it is set in
            // onStart, when the dialog and its window exist.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    public EditPhotoDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            photoUriString = getArguments().getString("PHOTO_URI");
            if (photoUriString != null) {
                photoUri = Uri.parse(photoUriString);
                if (AppConfig.sdkVersion >= Build.VERSION_CODES.M){
                    // The copy takes the last part of the name, prefixed so that a photo already
                    // in Pictures is never written over.
                    photoFile = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), "crop_" + new File(getFileName(Uri.parse(photoUriString))).getName());
                    // The authority string has to match a FileProvider declared for the app, or
                    // getUriForFile throws.
                    photoFileUri = FileProvider.getUriForFile(getActivity(), "com.alrafen.alrafen.fileprovider", photoFile);
                }
            }
            // Runs in onCreate, before onCreateView, so the copy is written before the cropper
            // decodes it; any exception is ignored and the cropper may then show nothing.
            if (photoUriString != null){
                try {
                    prepareSourceUri();
                }catch (Exception ex){

                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.dialog_fragment_upload_photo, container, false);
        cropper = v.findViewById(R.id.cropper);
        cropper.setAspectRatio(1, 1);
        // attempt to set the source uri's to the cropper
        cropper.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so the decode happens once, after the cropper has
                // been measured.
                cropper.getViewTreeObserver().removeOnPreDrawListener(this);
                if (photoUri != null) {
                    try {
                        // Android 6.0 and above
                        if ( AppConfig.sdkVersion >= Build.VERSION_CODES.M)
                        {
                            // On M and above the whole copy is decoded from its file without
                            // sampling; below M it is sampled to the cropper's measured size.
                            Bitmap fileBitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                            cropper.setImageBitmap(fileBitmap);
                        }
                        // Android 5.0 & 5.1 and below
                        else
                        {
                            Bitmap croppedBitmap = ImageUtils.decodeSampledBitmap(getActivity(), photoUri, cropper.getMeasuredWidth(), cropper.getMeasuredHeight());
                            cropper.setImageBitmap(croppedBitmap);
                        }
                    } catch (Exception e) {

                    }
                }
                return true;
            }
        });
        // cancel button
        ImageButton cropCancelButton = v.findViewById(R.id.btn_crop_photo_back);
        cropCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the dialog without cropping or uploading.
                dismiss();
            }
        });
        // ok button crops image and uploads
        ImageButton cropDoneButton = v.findViewById(R.id.btn_crop_photo_ok);
        cropDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropAndUpload();
            }
        });

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // hide the dialog title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void cropAndUpload() {
        // Get the cropped portion of the bitmap
        croppedBitmap = cropper.getCroppedImage();
        // Set a max resolution
        croppedBitmap = croppedBitmap.copy(croppedBitmap.getConfig(), true);
        croppedBitmap = ImageUtils.scaleToMegapixels(croppedBitmap);

        pendingUploads = 2;
        // cancel current upload
        if (uploadCall != null)
            uploadCall.cancel();
        // Load the resized image that is displayed as the profile picture
        ImageUtils.loadResizedImage(getActivity(), AccountInfoActivity.profileImage, photoUri.toString());
        // Dismissing does not send anything; the caller has to start uploadProfilePhoto for the
        // server to get the crop.
        dismiss();
    }

    public void onUploadComplete() {
        refreshUserProfile();
    }

    /**
     * Static so it can run after the dialog is gone; it reads croppedBitmap and sets userId for
     * refreshUserProfile.
     */
    public static void uploadProfilePhoto()
    {
        User loggedInUser = UserService.get();
        userId = loggedInUser.getId();
        String profileId = loggedInUser.getDefaultProfile().getProfileInfo().getProfileId();
        Call<RestResponse> uploadCall = AuthenticatedApiClient.getApi().updatePhotoAndBackground(profileId, new UpdateProfilePhoto(croppedBitmap));
        uploadCall.enqueue(new RetrofitCallback<RestResponse>() {
            @Override
            public void handleResponse(Response<RestResponse> response) {
                super.handleResponse(response);
                if (response.isSuccessful()) {
                    refreshUserProfile();
                    // Because it is cleared only on success, a failed upload leaves the bitmap for
                    // a later call.
                    croppedBitmap = null;
                }
            }
        });
    }

    /**
     * Posts the in-memory user at once, then again after the fetched user is saved, so subscribers
     * get two events.
     */
    public static void refreshUserProfile()
    {
        // send out updated user notification to image button view in main activity
        EventBus.getDefault().post(UserService.get());
        // Refresh the app's in memory user profile
        AuthenticatedApiClient.getApi().getUser(userId).enqueue(new RetrofitCallback<UserResponse>() {
            @Override
            public void handleResponse(Response<UserResponse> response) {
                super.handleResponse(response);
                if (response.isSuccessful()) {
                    // Save returned user profile
                    UserService.saveLoggedInUser(response.body().getUser());
                    // send out updated user notification to image button view in main activity
                    EventBus.getDefault().post(UserService.get());
                }
            }
        });
    }

    /**
     * On M and above it creates the file, writes a PNG copy, switches photoUri to the copy and
     * grants read and write on it to the app's own package; below M it keeps the original URI.
     */
    public void prepareSourceUri(){

        if (AppConfig.sdkVersion >= Build.VERSION_CODES.M)
        {
            try {
                // createNewFile does nothing when the file exists; saveUriToFile then writes over
                // the earlier copy.
                photoFile.createNewFile();
                saveUriToFile(Uri.parse(photoUriString), photoFile);
            } catch (Exception ex){

            }
            // Set even when the copy failed, so the cropper decodes whatever is at photoFile.
            photoUri = photoFileUri;
            getActivity().grantUriPermission("com.alrafen.alrafen", photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        else {
            photoUri = Uri.parse(photoUriString);
        }
    }

    /**
     * Decodes the full image through MediaStore, writes it as lossless PNG (the quality argument
     * is ignored for PNG) and swallows any error; the result is the bitmap field, which may still
     * hold an earlier decode or be null.
     */
    public Bitmap saveUriToFile(Uri imageUri, File file) {
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri); //Potentially problematic in memory mgmt
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
            byte[] byteArray = stream.toByteArray();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(byteArray);
            fos.flush();
            fos.close();
        } catch (Exception e) {

        }
        return bitmap;
    }

    /**
     * For a content URI it asks the resolver for DISPLAY_NAME; otherwise, or when there is none,
     * it keeps what follows the last '/', so "/a/b/IMG_1.jpg" gives "IMG_1.jpg" and a path without
     * '/' is returned whole.
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } catch (Throwable ex){
                // The cursor is closed before the rethrow; on the normal path it is closed just
                // below.
                cursor.close();
                throw ex;
            }
            if (cursor != null)
                cursor.close();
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



}
