/*
 * Shows a plan for editing and lets the user start replacing its photo. onCreate rebuilds the plan
 * from a Gson JSON extra, asynchronously looks up the destination's name for the location field,
 * and fills the description and image. The image button's dialog either opens the camera or the
 * gallery when permission is granted, or otherwise asks for it. Request code 2 marks a camera
 * result and 1 a gallery result, and either resulting URI is passed to AddPhotoActivity.
 */
package com.alrafen.alrafen.layout.plan_details;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.alrafen.alrafen.PhotoPermissions;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.layout.upload_photo.AddPhotoActivity;
import com.alrafen.alrafen.model.DestinationsResponse;
import com.alrafen.alrafen.model.timeline.NewTimelineItem;
import com.alrafen.alrafen.view.BaseActivity;

import java.io.IOException;

import retrofit2.Response;

import android.support.v7.app.AlertDialog;
import unnamed.AuthenticatedApiClient;
import android.support.v4.content.ContextCompat;
import unnamed.ImageUtils;
import unnamed.RetrofitCallback;

public class EditPlanDetails extends BaseActivity {

    private EditText locationEdit;
    private EditText descriptionEdit;
    private static ImageView photoImage;
    private ImageButton cancelImageButton;
    private TextView cancelText;
    /**
     * Plan decoded from the launching intent; initViews and the destination lookup both read it.
     */
    private NewTimelineItem planItem;

    Tracker tracker;
    /**
     * File the camera app writes into, set by takePhoto. The result handler reads it back, because
     * a capture with EXTRA_OUTPUT is found at this URI rather than in the result intent.
     */
    public Uri cameraPhotoUri;
    /**
     * Whether the system permission prompt was shown before. These are read once in onCreate from
     * the shared preferences, and once true, the dialog sends the user to PhotoPermissions instead
     * of prompting again.
     */
    private Boolean hasAskedPhotoPermission;
    private Boolean hasAskedCameraPermission;
    private SharedPreferences prefs;


    @Override
    public String getActivityTitle() {
        return null;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry "PLAN_ITEM_DETAILS" as the JSON of a NewTimelineItem.
        planItem = new Gson().fromJson(bundle.getString("PLAN_ITEM_DETAILS"),
            NewTimelineItem.class);

        // The lookup is started before the views exist. Writing to locationEdit relies on the
        // reply arriving after initViews has set it. Only successful replies fill the field.
        AuthenticatedApiClient.getApi()
            .searchDestination(planItem.getDestination())
            .enqueue(new RetrofitCallback<DestinationsResponse>() {
                @Override
                public void handleResponse(Response<DestinationsResponse> response) {
                    super.handleResponse(response);
                    if (response.isSuccessful()) {
                        locationEdit.setText(response.body().getName());
                    }
                }
            });

        setContentView(R.layout.activity_edit_plan_details);
        initViews();

        // The asked-flags live in this named private preferences file, so they persist across
        // launches.
        prefs = getSharedPreferences("com.alrafen.alrafen", Context.MODE_PRIVATE);
        hasAskedCameraPermission = prefs.getBoolean("HAS_BEEN_ASKED_CAMERA", false);
        hasAskedPhotoPermission = prefs.getBoolean("HAS_BEEN_ASKED_PHOTO", false);
        tracker = ((AlrafenApplication) AlrafenApplication.getAppContext()).getGoogleTracker();
    }

    private void initViews() {
        locationEdit = (EditText) findViewById(R.id.edit_plan_location);
        descriptionEdit = (EditText) findViewById(R.id.edit_plan_description);
        photoImage = (ImageView) findViewById(R.id.edit_plan_photo_img);
        cancelImageButton = (ImageButton) findViewById(R.id.edit_plan_cancel_img);
        cancelText = (TextView) findViewById(R.id.edit_plan_cancel);

        descriptionEdit.setText(planItem.getBody());
        ImageUtils.loadImage(this, photoImage, planItem.getImage());

        cancelImageButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AlertDialog.Builder builder =
                    new AlertDialog.Builder(EditPlanDetails.this,
                                                        R.style.AppTheme_EditPlanDialogTheme);
                builder.setCustomTitle(getLayoutInflater().inflate(R.layout.edit_plan_details_alert_title, null));
                ArrayAdapter<String> adapter =
                    new ArrayAdapter<>(EditPlanDetails.this, R.layout.row_edit_plan_alert);
                // Row order gives the dialog's "which" index: 0 is camera, 1 is library, 2 is
                // remove.
                adapter.add("Take Photo");
                adapter.add("Choose from Library");
                adapter.add("Remove Photo");
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {
                                getAppComponent().trackEvent(getActivityTitle(), "Take Photo");
                                tracker.send(new HitBuilders.EventBuilder().setCategory("Post")
                                    .setAction("Button Press")
                                    .setLabel("Take Photo")
                                    .build());
                                // With no camera permission, a first attempt shows the system
                                // prompt. After that, the PhotoPermissions screen is opened with
                                // ACCESS_TYPE "camera". With permission, the camera starts
                                // directly.
                                if (ContextCompat.checkSelfPermission(EditPlanDetails.this,
                                                                    Manifest.permission.CAMERA)
                                    != PackageManager.PERMISSION_GRANTED) {
                                    if (hasAskedCameraPermission)
                                    {
                                        Intent intent = new Intent(EditPlanDetails.this, PhotoPermissions.class);
                                        intent.putExtra("ACCESS_TYPE", "camera");
                                        startActivity(intent);
                                    }
                                    else
                                    {
                                        ActivityCompat.requestPermissions(EditPlanDetails.this,
                                                                          new String[] {
                                                                              Manifest.permission
                                                                                  .CAMERA
                                                                          }, 0);
                                        // The flag is saved only when the prompt is shown, and
                                        // permission request code 0 is kept apart from gallery's
                                        // 1.
                                        prefs.edit().putBoolean("HAS_BEEN_ASKED_CAMERA", true).apply();
                                    }
                                } else {
                                    takePhoto();
                                }
                                break;
                            }
                            case 1: {
                                getAppComponent().trackEvent(getActivityTitle(), "Choose From Library");
                                tracker.send(new HitBuilders.EventBuilder().setCategory("Post")
                                    .setAction("Button Press")
                                    .setLabel("Choose From Library")
                                    .build());
                                // Same flow as the camera case, for storage reads, with
                                // ACCESS_TYPE "photos" and permission request code 1.
                                if (ContextCompat.checkSelfPermission(EditPlanDetails.this,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                    if (hasAskedPhotoPermission)
                                    {
                                        Intent intent = new Intent(EditPlanDetails.this, PhotoPermissions.class);
                                        intent.putExtra("ACCESS_TYPE", "photos");
                                        startActivity(intent);
                                    }
                                    else
                                    {
                                        ActivityCompat.requestPermissions(EditPlanDetails.this,
                                            new String[] {
                                                Manifest.permission
                                                    .READ_EXTERNAL_STORAGE
                                            }, 1);
                                        prefs.edit().putBoolean("HAS_BEEN_ASKED_PHOTO", true).apply();
                                    }
                                } else {
                                    pickFromLibrary();
                                }
                                break;
                            }

                            default:
                        }
                    }
                });
                builder.show();
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });
    }

    private void pickFromLibrary() {
        Intent photoPickerIntent =
            new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 1 routes the result to the gallery branch of onActivityResult.
        startActivityForResult(photoPickerIntent, 1);
    }

    /**
     * Starts only when some app can handle image capture. The target file is made first, so its
     * URI can be passed as EXTRA_OUTPUT.
     */
    private void takePhoto() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (captureIntent.resolveActivity(getPackageManager()) != null) {

            // Create the File where the photo should go
            try {
                cameraPhotoUri = Uri.fromFile(ImageUtils.createImageFile());
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (cameraPhotoUri != null) {
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);
                startActivityForResult(captureIntent, 2);
            }
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so nothing opens.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    // The gallery returns the chosen image's URI in the result intent.
                    openAddPhoto(data.getData());
                    break;
                }
                case 2: {
                    if (cameraPhotoUri != null) {
                        openAddPhoto(cameraPhotoUri);
                    }
                    break;
                }
                default:
            }
        }
    }

    /**
     * The URI travels as a string, together with this activity's class name, to AddPhotoActivity.
     */
    private void openAddPhoto(Uri photoUri) {
        Intent intent = new Intent(this, AddPhotoActivity.class);
        intent.putExtra("PHOTO_URI", photoUri.toString());
        intent.putExtra("ACTIVITY", getComponentName().getClassName());
        startActivity(intent);
    }
}
