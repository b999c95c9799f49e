/*
 * Crop screen that EditPhotoActivity pushes onto its back stack. newInstance stores the URI string
 * under "PHOTO_URI", onCreate parses it back, and the cropper decodes the image once it has been
 * measured. The done button runs uploadPhoto: it crops, copies and rescales the image, then sends
 * it to the logged-in user's default profile. uploadCallback counts down pendingUploads and calls
 * reloadUserAndOpenMain, which saves the fetched user, opens MainActivity and posts the user on
 * the EventBus. A progress dialog opens at the start of uploadPhoto and closes on every outcome.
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
 * Use the {@link EditPhotoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EditPhotoFragment extends Fragment {

    /**
     * Null when the argument is missing, and the cropper then stays empty.
     */
    Uri photoUri;
    ImageCropView cropper;
    /**
     * Set to 1 per upload; the reload starts only when a success brings it to 0.
     */
    int pendingUploads;
    /**
     * Replaced by each showProgress, so hideProgress cancels the latest dialog.
     */
    ProgressDialog progressDialog;
    /**
     * Kept so a repeat tap on the done button cancels the earlier request.
     */
    Call<RestResponse> uploadCall;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param uri The Uri of the photo to load.
     * @return A new instance of fragment EditPhotoFragment.
     */
    public static EditPhotoFragment newInstance(Uri uri) {
        EditPhotoFragment fragment = new EditPhotoFragment();
        Bundle args = new Bundle();
        // Passed as an argument string, so the URI is available again when the framework recreates
        // the fragment from its arguments.
        args.putString("PHOTO_URI", uri.toString());
        fragment.setArguments(args);
        return fragment;
    }

    public EditPhotoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String uriString = getArguments().getString("PHOTO_URI");
            if (uriString != null)
                photoUri = Uri.parse(uriString);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_upload_photo, container, false);

        cropper = fragment.findViewById(R.id.cropper);
        cropper.setAspectRatio(1, 1);
        // attempt to set the source uri's to the cropper
        cropper.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so the decode runs once, sized to the measured
                // cropper.
                cropper.getViewTreeObserver().removeOnPreDrawListener(this);
                if (photoUri != null) {
                    try {
                        Bitmap sourceUriBitmap = ImageUtils.decodeSampledBitmap(getActivity(), photoUri, cropper.getMeasuredWidth(), cropper.getMeasuredHeight());
                        cropper.setImageBitmap(sourceUriBitmap);
                    } catch (IOException e) {
                        // On failure getCroppedImage later returns null, and uploadPhoto stops
                        // early.
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });
        // cancel button
        ImageButton cropCancelButton = fragment.findViewById(R.id.btn_crop_photo_back);
        cropCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back pops the entry that showCropFragment added and returns to the intro screen.
                getActivity().onBackPressed();
            }
        });
        // ok button crops image and uploads
        ImageButton cropDoneButton = fragment.findViewById(R.id.btn_crop_photo_ok);
        cropDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadPhoto();
            }
        });

        return fragment;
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
     * Kept from the upload for the user fetch in reloadUserAndOpenMain.
     */
    String userId;

    public void uploadPhoto() {
        // The dialog opens before cropping, so the early return below closes it again.
        showProgress();
        Bitmap croppedBitmap = cropper.getCroppedImage();
        // Nothing was shown to crop when the photo could not be decoded.
        if (croppedBitmap == null) {
            hideProgress();
            return;
        }
        // A mutable copy with the same config is made before rescaling.
        croppedBitmap = croppedBitmap.copy(croppedBitmap.getConfig(), true);
        croppedBitmap = ImageUtils.scaleToMegapixels(croppedBitmap);
        // Create update
        User loggedInUser = UserService.get();
        userId = loggedInUser.getId();
        // The upload goes to the default profile's id; the reload later uses the user id.
        String profileId = loggedInUser.getDefaultProfile().getProfileInfo().getProfileId();

        pendingUploads = 1;

        // cancel current upload
        if (uploadCall != null)
            uploadCall.cancel();
        // Send post request
        uploadCall = AuthenticatedApiClient.getApi().updatePhotoAndBackground(profileId, new UpdateProfilePhoto(croppedBitmap));
        // The dialog stays up until uploadCallback or the reload closes it.
        uploadCall.enqueue(uploadCallback);

    }

    /**
     * An error response or failure closes the dialog only while the fragment is still attached.
     */
    RetrofitCallback<RestResponse> uploadCallback = new RetrofitCallback<RestResponse>() {
        @Override
        public void handleResponse(Response<RestResponse> response) {
            super.handleResponse(response);
            if (response.isSuccessful()) {
                pendingUploads -= 1;
                // With pendingUploads at 1, this success makes it 0 and the reload starts.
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
     * Saves the fetched user and, only while attached, closes the dialog and opens MainActivity.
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

                    // Posted even after detachment, so subscribers still get the saved user.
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
