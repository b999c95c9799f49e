/*
 * Shows a photo, given as a URI string in the "PHOTO_URI" argument, in a square cropper, and on
 * confirm uploads the cropped, rescaled image to the logged-in user's default profile. After the
 * upload it re-fetches that user, saves it, opens MainActivity and posts the user on the EventBus.
 * onCreate parses the URI, onCreateView waits until the cropper has been measured before decoding,
 * and uploadPhoto opens a progress dialog that the callbacks close on every outcome.
 * pendingUploads counts the uploads still awaited, and the reload starts only when it reaches
 * zero. hideProgress cancels the dialog made by the last showProgress, so it must follow one.
 */
package com.alrafen.alrafen.layout.upload_photo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.main.MainActivity;
import com.alrafen.alrafen.model.RestResponse;
import com.alrafen.alrafen.model.User;
import com.alrafen.alrafen.model.UserResponse;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.model.post.UpdateProfilePhoto;
import com.alrafen.imagecropper.view.ImageCropView;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

import de.greenrobot.event.EventBus;
import unnamed.RetrofitCallback;
import unnamed.AuthenticatedApiClient;
import unnamed.ImageUtils;

/**
 * A simple {@link Fragment} subclass.
 */
public class AddPhotoFragment extends Fragment {

    /**
     * Parsed from the "PHOTO_URI" argument; stays null when the argument is missing, and the
     * cropper is then left empty.
     */
    Uri photoUri;
    ImageCropView cropper;
    /**
     * Set to 1 by uploadPhoto and lowered on each successful upload response; onPhotoUploaded
     * reloads the user only at zero.
     */
    int pendingUploads;
    /**
     * Replaced by each showProgress; hideProgress cancels whichever dialog was created last.
     */
    ProgressDialog progressDialog;
    /**
     * Kept so a second tap on the done button cancels the earlier request before a new one is
     * sent.
     */
    Call<RestResponse> uploadCall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String photoUriString = getArguments().getString("PHOTO_URI");
            if (photoUriString != null)
                photoUri = Uri.parse(photoUriString);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_upload_photo, container, false);
        cropper = v.findViewById(R.id.cropper);
        // A 1:1 ratio keeps the crop square.
        cropper.setAspectRatio(1, 1);
        // attempt to set the source uri's to the cropper
        cropper.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself first so the decode runs only once, at the first
                // draw, when the measured width and height used as decode targets are known.
                cropper.getViewTreeObserver().removeOnPreDrawListener(this);
                if (photoUri != null) {
                    try {
                        Bitmap croppedBitmap = ImageUtils.decodeSampledBitmap(getActivity(), photoUri, cropper.getMeasuredWidth(), cropper.getMeasuredHeight());
                        cropper.setImageBitmap(croppedBitmap);
                    } catch (IOException e) {
                        // On a decode failure the cropper stays empty, and uploadPhoto then gets
                        // null from getCroppedImage.
                        e.printStackTrace();
                    }
                }
                // Returning true lets the pending draw go ahead.
                return true;
            }
        });
        // cancel button
        ImageButton cropCancelButton = v.findViewById(R.id.btn_crop_photo_back);
        cropCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling goes through the activity's back handling rather than removing the
                // fragment here.
                getActivity().onBackPressed();
            }
        });
        // ok button crops image and uploads
        ImageButton cropDoneButton = v.findViewById(R.id.btn_crop_photo_ok);
        cropDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadPhoto();
            }
        });

        return v;
    }

    public void showProgress() {
        // Initialize the progress dialog
        progressDialog = new ProgressDialog(getActivity(), R.style.AppTheme_ProgressDialogTheme);
        // Remove the background window
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        // Show the loading screen
        progressDialog.show();
    }

    public void hideProgress() {
        // Hide loading screen
        progressDialog.cancel();
    }

    /**
     * Kept from the upload so reloadUserAndOpenMain can fetch the same user afterwards.
     */
    String userId;

    public void uploadPhoto() {
        // The dialog opens before cropping, so every exit below has to end in hideProgress.
        showProgress();
        Bitmap croppedBitmap = cropper.getCroppedImage();
        // Nothing was shown to crop when the photo could not be decoded.
        if (croppedBitmap == null) {
            hideProgress();
            return;
        }
        // The copy is made with mutable set to true and the same config before it is rescaled.
        croppedBitmap = croppedBitmap.copy(croppedBitmap.getConfig(), true);
        croppedBitmap = ImageUtils.scaleToMegapixels(croppedBitmap);
        // Create update
        User loggedInUser = UserService.get();
        userId = loggedInUser.getId();
        // The upload goes to the default profile's id, while the later reload uses the user id.
        String profileId = loggedInUser.getDefaultProfile().getProfileInfo().getProfileId();

        // A single upload is awaited, so one successful response brings the count to zero.
        pendingUploads = 1;

        // cancel current upload
        if (uploadCall != null)
            uploadCall.cancel();
        // Send post request
        uploadCall = AuthenticatedApiClient.getApi().updatePhotoAndBackground(profileId, new UpdateProfilePhoto(croppedBitmap));
        // The result arrives on uploadCallback; the dialog stays up until that callback or the
        // reload closes it.
        uploadCall.enqueue(uploadCallback);

    }

    /**
     * An error response or a failure closes the dialog, but only while the fragment is still
     * attached.
     */
    RetrofitCallback<RestResponse> uploadCallback = new RetrofitCallback<RestResponse>() {
        @Override
        public void handleResponse(Response<RestResponse> response) {
            super.handleResponse(response);
            if (response.isSuccessful()) {
                pendingUploads -= 1;
                // With pendingUploads at 1 this makes it 0, so onPhotoUploaded goes on to the
                // reload.
                onPhotoUploaded();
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
    };

    public void onPhotoUploaded() {
        if (pendingUploads == 0) {
            reloadUserAndOpenMain();
        }
    }

    /**
     * Saves the fetched user and, if still attached, closes the dialog and opens MainActivity.
     */
    public void reloadUserAndOpenMain() {

        // Try and get updated user information
        AuthenticatedApiClient.getApi().getUser(userId).enqueue(new RetrofitCallback<UserResponse>() {
            @Override
            public void handleResponse(Response<UserResponse> response) {
                super.handleResponse(response);
                if (response.isSuccessful()) {
                    // Save returned user profile
                    UserService.saveLoggedInUser(response.body().getUser());
                    // A screen left or rotated meanwhile has nothing to move on from.
                    if (isAdded()) {
                        // Hide loading screen
                        hideProgress();
                        // Go to main activity
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        startActivity(intent);
                    }

                    // Posted whether or not the fragment is still attached, so subscribers
                    // elsewhere get the saved user.
                    EventBus.getDefault().post(UserService.get());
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
}
