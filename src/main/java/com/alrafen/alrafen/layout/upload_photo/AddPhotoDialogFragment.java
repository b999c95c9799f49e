/*
 * Dialog version of the square photo cropper, showing the crop in an ImageCropView with no title
 * bar. onCreate takes PHOTO_URI from the arguments, and onCreateView decodes that image into the
 * crop view at its first draw. Confirming stores a scaled copy of the crop in the static
 * croppedBitmap while PostActivity's photo view loads the original uri. Back dismisses with
 * nothing changed.
 */
package com.alrafen.alrafen.layout.upload_photo;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.post.PostActivity;
import com.alrafen.alrafen.model.RestResponse;
import com.alrafen.imagecropper.view.ImageCropView;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

import unnamed.ImageUtils;
import unnamed.RetrofitCallback;

public class AddPhotoDialogFragment extends DialogFragment {

    /**
     * Null when no PHOTO_URI argument is given; the crop view then stays empty.
     */
    Uri imageUri;
    ImageCropView cropView;
    Call<RestResponse> uploadCall;
    int pendingUploads;
    /**
     * Static, so the last crop stays reachable by class name after the dialog closes.
     */
    public static Bitmap croppedBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null){
            String photoUriString = getArguments().getString("PHOTO_URI");
            if(photoUriString != null){
                imageUri = Uri.parse(photoUriString);
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.dialog_fragment_upload_photo, container, false);
        cropView = (ImageCropView) view.findViewById(R.id.cropper);
        // A 1:1 aspect ratio keeps the crop square.
        cropView.setAspectRatio(1, 1);
        cropView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed before decoding so this runs once, when the crop view has a measured
                // size to sample the bitmap down to.
                cropView.getViewTreeObserver().removeOnPreDrawListener(this);
                if (imageUri != null) {
                    try {
                        Bitmap bitmap = ImageUtils.decodeSampledBitmap(getActivity(), imageUri, cropView.getMeasuredWidth(), cropView.getMeasuredHeight());
                        cropView.setImageBitmap(bitmap);
                    } catch (IOException e) {
                        // A failed read is printed and the crop view stays empty.
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });
        // create crop action controls
        ImageButton backButton = (ImageButton) view.findViewById(R.id.btn_crop_photo_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ImageButton okButton = (ImageButton) view.findViewById(R.id.btn_crop_photo_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCrop();
            }
        });
        return view;
    }

    public void confirmCrop() {
        // get cropped bitmap and save to local member variable
        croppedBitmap = cropView.getCroppedImage();
        // convert bitmap config
        croppedBitmap = croppedBitmap.copy(croppedBitmap.getConfig(), true);
        croppedBitmap = ImageUtils.scaleToMegapixels(croppedBitmap);

        pendingUploads = 2;
        if (uploadCall != null) {
            uploadCall.cancel();
        }

        PostActivity.postPhoto.setVisibility(View.VISIBLE);
        // The pick-photo button is hidden once a photo is shown.
        PostActivity.planPhotoButton.setVisibility(View.GONE);
        // postPhoto is loaded from the original, uncropped uri, so the crop itself lives only in
        // croppedBitmap; imageUri must be non-null here.
        ImageUtils.loadResizedImage(getActivity(), PostActivity.postPhoto, imageUri.toString());

        dismiss();
    }

    /**
     * Each successful response lowers pendingUploads by one and then calls onUploadComplete.
     */
    RetrofitCallback<RestResponse> uploadCallback = new RetrofitCallback<RestResponse>() {
        @Override
        public void handleResponse(Response<RestResponse> response) {
            super.handleResponse(response);

            if (response.isSuccessful()) {
                pendingUploads--;
                onUploadComplete();
            }
        }
    };


    public void onUploadComplete() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the dialog's content is set, which DialogFragment does
        // after onCreateDialog returns, so the title bar is dropped here.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
