/*
 * Shows a capture screen that takes a photo with the device camera or, in map mode, snapshots a
 * map around the last known location, then hands the image to another screen and closes. The
 * capturing flag decides what the capture button does: true fires the camera, and false hands the
 * shown photo or a map snapshot to processCapturedBytes. That method saves the bitmap to the
 * gallery and then either opens AddPhotoActivity with its uri or, when planMode is set, puts the
 * bitmap into PostActivity's static views. Permission answers, lifecycle calls and a
 * nearest-destination request adjust the controls and fill the static selectedDestination.
 */
package com.alrafen.alrafen;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.cameraview.CameraView;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.layout.post.CityActivity;
import com.alrafen.alrafen.layout.post.PostActivity;
import com.alrafen.alrafen.layout.upload_photo.AddPhotoActivity;
import com.alrafen.alrafen.model.Destination;
import com.alrafen.alrafen.model.DestinationsResponse;
import com.alrafen.alrafen.model.UserService;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import retrofit2.Response;

import android.support.v4.content.ContextCompat;
import unnamed.RetrofitCallback;
import unnamed.ApiClient;
import unnamed.ImageUtils;
import unnamed.PermissionHelper;

public class CameraActivity extends Activity{

    private CameraView cameraView;
    public View overlayView;
    private ImageView captureButton;
    private ImageView capturedImageView;
    private TextView flashToggle;
    private ImageView switchCameraButton;
    private MapView mapView;
    private TextView mapOrCameraToggle;
    private RelativeLayout locationBox;
    private RelativeLayout permissionsLayout;
    private TextView permissionMessage;
    private TextView enableAccessButton;
    private TextView makePlanButton;
    private TextView imHereButton;
    private TextView locationBoxName;
    private TextView locationBoxAddress;

    /**
     * Filled off the main thread by loadProfileImage with a 180 by 180 scaled copy of the profile
     * picture. It stays null if the download fails, and then no marker icon is made.
     */
    private Bitmap profileBitmap;
    /**
     * Static, so it outlives this activity and is shared with other screens. It is set to the
     * first destination the nearest-destination request returns, and it is read by showMapView for
     * the location box and by sendBitmapToPost for the intent extras.
     */
    public static Destination selectedDestination;
    private MapboxMap mapboxMap;
    /**
     * Collects every destination from each nearest-destination response and is never cleared, so
     * entries from repeated requests pile up and index 0 stays the first one received.
     */
    private ArrayList<Destination> destinations;
    private IconFactory iconFactory;
    /**
     * Built from profileBitmap once ProfileImageTask finishes with a downloaded picture; until
     * then it holds null.
     */
    private Icon markerIcon;
    /**
     * Mirrors the flash mode last set through the toggle: false goes with mode 0 and the off icon,
     * true with mode 1 and the on icon.
     */
    private boolean flashOn = false;
    /**
     * Chooses the capture button's action: true means the live preview is up and a tap takes a
     * picture; false means a photo or the map is on screen and a tap hands that image on. It
     * starts false until the camera is started.
     */
    private boolean capturing;
    /**
     * Set true by showMapView and false again by toggleMapCamera. It makes a capture tap snapshot
     * the map, and makes processCapturedBytes skip the rotation and send the bitmap to
     * PostActivity.
     */
    public boolean planMode;
    /**
     * Static copy of the PLAN_TYPE extra this screen was opened with; it picks the starting layout
     * in onCreate and is passed back in sendBitmapToPost.
     */
    public static int planType;

    /**
     * Raw bytes of the last camera capture; they are not written to the saved instance state, so a
     * recreated activity starts without them.
     */
    private byte[] pictureBytes;
    /**
     * Content uri of the last gallery insert, or null when the insert gave no path;
     * processCapturedBytes reads it right after saving.
     */
    private Uri photoUri;

    private PermissionHelper permissionHelper;

    /**
     * Receives CameraView events; only onPictureTaken does real work, while the open and close
     * events are just logged.
     */
    private CameraView.Callback cameraCallback = new CameraView.Callback(){
        @Override
        public void onCameraOpened(CameraView cameraView) {
            Log.d("CameraActivity", "onCameraOpened");
        }

        @Override
        public void onCameraClosed(CameraView cameraView) {
            Log.d("CameraActivity", "onCameraClosed");
        }

        @Override
        public void onPictureTaken(CameraView cameraView, byte[] data) {
            Log.d("CameraActivity", "onPictureTaken " + data.length);
            // Keeping the bytes here is what lets the next capture tap, made while capturing is
            // false, reach this same photo.
            pictureBytes = data;

            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    showCapturedPhoto();
                }
            }, 1000L);

        }
    };

    /**
     * Acts as a two-step button: a tap with capturing true takes a picture whose bytes arrive in
     * cameraCallback, and a later tap with capturing false forwards the stored bytes, or in plan
     * mode a map snapshot, to processCapturedBytes.
     */
    private View.OnClickListener captureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (capturing) {
                cameraView.takePicture();
            } else {
                if (pictureBytes != null) {
                    // A failure while decoding, saving or starting the next screen is only logged,
                    // and this screen stays open.
                    try {
                        processCapturedBytes(pictureBytes);
                    } catch (Exception e)
                    {
                        Log.d("CAMERA EXCEPTION", e.toString());
                    }
                }
                // Checked on its own rather than as an else, so in plan mode a stored photo is
                // processed first and the map snapshot follows.
                if(planMode)
                {
                    captureMapSnapshot();
                }
            }
        }
    };

    private View.OnClickListener resumePreviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resumePreview();
        }
    };

    /**
     * Asks the map view for its map. Once it is ready, the map is kept in mapboxMap for snapshots
     * and, if a last location is known, gets a marker there plus an animated three second camera
     * move to zoom 10, tilt 30 and bearing 0.
     */
    public void loadMap(){
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap map) {
                mapboxMap = map;
                if (AlrafenApplication.lastLocation != null) {
                    // markerIcon comes from ProfileImageTask, which may not have finished yet, so
                    // the icon used here depends on which of the two completes first.
                    map.addMarker(new MarkerViewOptions()
                            .icon(markerIcon)
                            .position(new LatLng(AlrafenApplication.lastLocation.getLatitude(), AlrafenApplication.lastLocation.getLongitude())));
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                                    .target(new LatLng(AlrafenApplication.lastLocation.getLatitude(), AlrafenApplication.lastLocation.getLongitude()))
                                    .zoom(10)
                                    .bearing(0)
                                    .tilt(30)
                                    .build()),
                            3000);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the screen in a fixed order: it wires every control, asks for location and camera
        // access, starts the camera when access is already held, requests the nearest destination,
        // and finally picks the starting layout from PLAN_TYPE.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        permissionHelper = new PermissionHelper(this);
        destinations = new ArrayList<>();
        permissionsLayout = (RelativeLayout) findViewById(R.id.imHerePermissions);
        permissionMessage = (TextView) findViewById(R.id.tvPermissionWhich);
        enableAccessButton = (TextView) findViewById(R.id.tvEnableAccess);
        enableAccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppSettings();
            }

        });


        // Location is requested with code 1 and the camera with code 0; onRequestPermissionsResult
        // tells the two answers apart by these codes.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } else {
            if(!permissionHelper.hasLocationPermission()){
                permissionHelper.requestCameraPermission();
            }
            // Updates start here only when coarse location is already granted; otherwise case 1 of
            // onRequestPermissionsResult starts them after a grant.
            AlrafenApplication.locationTracker.startLocationUpdates();
        }


        iconFactory = IconFactory.getInstance(this);

        flashToggle = (TextView) findViewById(R.id.tvFlash);
        // Starts with the off icon, which matches flashOn being false and the setFlash(0) done
        // when the camera starts.
        flashToggle.setBackground(ContextCompat.getDrawable(this, R.drawable.flash_off_materialicons_regular));
        flashToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's text doubles as a mode flag: empty means it is a flash toggle. This
                // check runs before the Retake branch below clears the text, so a single tap after
                // a capture resets the screen without also switching the flash.
                if (flashToggle.getText().equals("")) {
                    if (flashOn) {
                        cameraView.setFlash(0);
                        flashToggle.setBackground(ContextCompat.getDrawable(CameraActivity.this, R.drawable.flash_off_materialicons_regular));
                        flashOn = false;
                    } else {
                        cameraView.setFlash(1);
                        flashToggle.setBackground(ContextCompat.getDrawable(CameraActivity.this, R.drawable.flash_on_materialicons_regular));
                        flashOn = true;
                    }
                }

                // Clearing the text turns the button back into a flash toggle for later taps. The
                // image view is emptied and hidden, and the capture button gets its camera icon
                // back, before the preview restarts.
                if (flashToggle.getText().equals("Retake")) {
                     flashToggle.setText("");
                    flashToggle.setBackground(ContextCompat.getDrawable(CameraActivity.this, R.drawable.flash_on_materialicons_regular));
                    capturedImageView.setImageDrawable(null);
                    capturedImageView.setImageBitmap(null);
                    capturedImageView.setVisibility(View.GONE);
                    captureButton.setImageDrawable(ContextCompat.getDrawable(CameraActivity.this, R.drawable.take_photo_purple));
                    resumePreview();
                }
            }
        });

        switchCameraButton = (ImageView) findViewById(R.id.ivSwitchCamera);
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });

        overlayView = findViewById(R.id.view);
        TextView closeTextView = (TextView) findViewById(R.id.tvClose);
        closeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the base back handling directly, which finishes this activity.
                CameraActivity.super.onBackPressed();
            }
        });

        (new ProfileImageTask()).execute(new String[0]);

        mapView = (MapView) findViewById(R.id.mapview);
        mapView.setVisibility(View.GONE);
        // The map view's lifecycle calls mirror the activity's, starting here with the same bundle
        // that onSaveInstanceState writes the map's state into.
        mapView.onCreate(savedInstanceState);

        // Starts loading while the view is still hidden; toggleMapCamera loads it again before
        // showing it.
        loadMap();

        mapOrCameraToggle = (TextView) findViewById(R.id.tvMapOrCamera);
        mapOrCameraToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMapCamera();
            }
        });

        locationBox = (RelativeLayout) findViewById(R.id.rlLocationBox);
        locationBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CameraActivity.this, CityActivity.class);
                startActivity(intent);
            }
        });
        locationBoxName = (TextView) findViewById(R.id.locationBoxName);
        locationBoxAddress = (TextView) findViewById(R.id.locationBoxAddress);
        imHereButton = (TextView) findViewById(R.id.tvImHere);
        imHereButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImHereLayout();
            }
        });

        makePlanButton = (TextView) findViewById(R.id.tvMakePlan);
        makePlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the post screen directly, then sets its static planType to 0 after the
                // start call.
                Intent intent = new Intent(CameraActivity.this, PostActivity.class);
                startActivity(intent);
                PostActivity.planType = 0;
            }
        });


        capturedImageView = (ImageView) findViewById(R.id.camera_image_view);
        // INVISIBLE keeps the view's layout space until showCapturedPhoto makes it visible.
        capturedImageView.setVisibility(View.INVISIBLE);


        cameraView = (CameraView) findViewById(R.id.preview_view);
        captureButton = (ImageView) findViewById(R.id.capture_image_button);
        captureButton.setOnClickListener(captureClickListener);


        // Without camera access the preview is never started and capturing keeps its default
        // false. With pictureBytes null and planMode false, a capture tap then does nothing until
        // a grant arrives.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, 0);
        } else {
            // Flash mode 0 matches the off icon set on flashToggle earlier, and the callback has
            // to be registered for onPictureTaken to deliver any bytes.
            cameraView.start();
            //Set flash
            cameraView.setFlash(0);
            if (cameraView != null) {
                cameraView.addCallback(cameraCallback);
            }

            capturing = true;
        }

        // Uses whatever location is already cached; if there is none yet, the lookup is left to
        // the delayed call that follows a location grant.
        if (AlrafenApplication.lastLocation != null) {
            loadNearestDestination(AlrafenApplication.lastLocation.getLatitude(), AlrafenApplication.lastLocation.getLongitude());
        }

        // Runs last because the layout methods below touch views that were looked up earlier. With
        // no extra, planType is 0 and the plan layout is used; a value of 2, or any value outside
        // 0 to 3, keeps the default layout.
        planType = getIntent().getIntExtra("PLAN_TYPE", 0);
        switch (planType)
        {
            case 0:
                showPlanLayout();
                break;
            case 1:
                showImHereLayout();
                break;
            case 2:

                break;
            case 3:
                showImHereLayout();
                showMapView();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Dispatches by request code: 0 for camera, 1 for location and 5 for write storage. The
        // read-storage request with code 6 matches no case, so its answer is ignored. An empty
        // grantResults, as for an interrupted request, counts as a denial.
        switch (requestCode) {
            //For camera
            case 0: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Any exception here is swallowed, so the steps after the failing one are
                    // skipped without notice.
                    try{
                        permissionsLayout.setVisibility(View.GONE);
                        cameraView.start();
                        //Set flash
                        cameraView.setFlash(0);
                        if (cameraView != null) {
                            cameraView.addCallback(cameraCallback);
                        }
                        capturing = true;
                        flashToggle.setBackground(ContextCompat.getDrawable(this, R.drawable.flash_off_materialicons_regular_group));
                        captureButton.setEnabled(true);
                        captureButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.take_photo_purple));
                    } catch(Exception e){

                    }
                    // Storage access is asked for only after a camera grant and only when write
                    // access is missing, and read access is asked for in the same step.
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 6);
                    }

                } else {
                    // On denial the permissions panel explains what is missing, its button opens
                    // the app settings, and the capture button is disabled with an inactive icon.
                    permissionsLayout.setVisibility(View.VISIBLE);
                    permissionMessage.setText("Alrafen doesn't have access to your camera");
                    flashToggle.setBackground(ContextCompat.getDrawable(this, R.drawable.flash_off_materialicons_regular_group));
                    switchCameraButton.setBackground(ContextCompat.getDrawable(this, R.drawable.reverse_camera_inactive));
                    captureButton.setEnabled(false);
                    captureButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.take_photo_inactive));
                }
                return;
            }

            //For location
            case 1:{
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Location updates start at once, but lastLocation is read only 1.5 seconds
                    // later; if the tracker has no location by then, no destination is loaded.
                    AlrafenApplication.locationTracker.startLocationUpdates();
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AlrafenApplication.lastLocation != null) {
                                loadNearestDestination(AlrafenApplication.lastLocation.getLatitude(), AlrafenApplication.lastLocation.getLongitude());
                            }
                        }
                    }, 1500L);

                    // Camera access is asked for again here if it is still missing.
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.CAMERA}, 0);
                    }
                }

                else{
                    // A location denial still asks for the camera when it is missing, then shows
                    // the panel with a location message and disables capture.
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.CAMERA}, 0);}
                    permissionsLayout.setVisibility(View.VISIBLE);
                    permissionMessage.setText("Alrafen doesn't have access to your location");
                    flashToggle.setBackground(ContextCompat.getDrawable(this, R.drawable.flash_off_materialicons_regular_group));
                    switchCameraButton.setBackground(ContextCompat.getDrawable(this, R.drawable.reverse_camera_inactive));
                    captureButton.setEnabled(false);
                    captureButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.confirm_btn));
                }
                return;
            }
            // Write storage; a grant restarts the preview exactly as in case 0.
            case 5:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try{
                        permissionsLayout.setVisibility(View.GONE);
                        cameraView.start();
                        //Set flash
                        cameraView.setFlash(0);
                        if (cameraView != null) {
                            cameraView.addCallback(cameraCallback);
                        }
                        capturing = true;
                        flashToggle.setBackground(ContextCompat.getDrawable(this, R.drawable.flash_off_materialicons_regular_group));
                        captureButton.setEnabled(true);
                        captureButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.take_photo_purple));
                    } catch(Exception e){

                    }
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 6);
                    }

                } else {
                    permissionsLayout.setVisibility(View.VISIBLE);
                    permissionMessage.setText("Alrafen doesn't have access to your camera");
                    flashToggle.setBackground(ContextCompat.getDrawable(this, R.drawable.flash_off_materialicons_regular_group));
                    switchCameraButton.setBackground(ContextCompat.getDrawable(this, R.drawable.reverse_camera_inactive));
                    captureButton.setEnabled(false);
                    captureButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.take_photo_inactive));
                }
                return;
            }
        }
    }


    public void toggleMapCamera(){
        // With the map showing, this returns to the live camera, re-arms capture and leaves plan
        // mode, so a photo taken then is not followed by a map snapshot.
        if(mapView.getVisibility() == View.VISIBLE)
        {
            cameraView.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.GONE);
            mapOrCameraToggle.setText("Map");
            mapOrCameraToggle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.map_o_font_awesome_group,0,0,0);
            captureButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.take_photo_purple));
            capturing = true;
            planMode = false;
        }
        else if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
        {
            // Only reached with coarse location granted; without it, a tap on the toggle has no
            // effect. The map is requested again and is shown 1.5 seconds later through
            // showMapView.
            loadMap();
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    showMapView();
                }
            }, 1500L);
        }
    }

    public void showMapView(){
        // Labels the toggle "Camera" so the next tap leads back to the live preview, then fills
        // the location box from selectedDestination or hides the box when none has loaded yet.
        mapOrCameraToggle.setText("Camera");
        mapOrCameraToggle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.camera_black,0,0,0);
        cameraView.setVisibility(View.GONE);
        mapView.setVisibility(View.VISIBLE);
        if(selectedDestination != null)
        {
            locationBoxName.setText(selectedDestination.getName());
            locationBoxAddress.setText(selectedDestination.getAddress());
            locationBox.setVisibility(View.VISIBLE);
        }
        else
        {
            locationBox.setVisibility(View.GONE);
        }
        captureButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.confirm_btn_activated));
        // With capturing false and planMode true, the next capture tap snapshots the map instead
        // of taking a picture. toggleMapCamera sets planMode back to false on the way back to the
        // camera.
        capturing = false;
        planMode = true;
    }

    public void switchCamera(){
        if(cameraView != null){
            // With facing 1 it sets 0, and with 0 or any other value it sets 1.
            int facing = cameraView.getFacing();
            // toggle between the two facings
            cameraView.setFacing(facing == 1 ? 0 : 1);
        }
    }

    public void loadNearestDestination(double latitude, double longitude) {
        // Sends both coordinates as strings, so String.valueOf(24.5) becomes "24.5". The call is
        // asynchronous, so selectedDestination may still be null when the map view is first shown.
        ApiClient.getApi().getNearestDestination(String.valueOf(latitude),String.valueOf(longitude)).enqueue(new RetrofitCallback<DestinationsResponse>() {
            @Override
            public void handleResponse(Response<DestinationsResponse> response) {
                // The base handling runs first on every response; only successful responses add
                // destinations.
                super.handleResponse(response);
                if (response.isSuccessful()) {
                    for (Destination d : response.body().getDestinations()) {
                        destinations.add(d);
                    }
                    if (!destinations.isEmpty()) {
                        // Because the list only grows, index 0 is the first destination ever
                        // received, and later responses do not change the selection.
                        selectedDestination = destinations.get(0);
                    }
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the map view's state and the capture mode under "is_capturing"; the photo bytes
        // are not included.
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
        outState.putBoolean("is_capturing", capturing);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // If the key is missing, capturing falls back to true exactly when no photo bytes are
        // held. With camera access, the screen then shows the held photo or restarts the preview.
        this.capturing = savedInstanceState.getBoolean("is_capturing", pictureBytes == null);
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            if (pictureBytes != null) {
                showCapturedPhoto();
            } else {
                resumePreview();
            }
        }
    }

    @Override
    protected void onResume() {
        // Also runs right after onCreate, which may already have started the preview, and again on
        // return from the app settings page, where a grant made there is picked up. A failure to
        // start shows a toast instead of propagating.
        super.onResume();
        mapView.onResume();
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            if (cameraView != null) {
                try {
                    permissionsLayout.setVisibility(View.GONE);
                    cameraView.start();
                } catch (Exception e)
                {
                    Toast.makeText(this, "Unable to open camera.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // The preview is stopped before the map and the base class pause; onResume starts it
        // again.
        cameraView.stop();
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    private void resumePreview() {
        // Brings back the live preview and sets capturing so the next capture tap takes a new
        // picture; pictureBytes are left as they are.
        capturedImageView.setVisibility(View.INVISIBLE);
        cameraView.setVisibility(View.VISIBLE);
        cameraView.start();
        capturing = true;
    }

    private void showCapturedPhoto() {
        // Shows the held bytes in place of the preview and stops the camera. Controls that only
        // apply to a live preview are hidden, and the flash toggle becomes a "Retake" text button.
        mapOrCameraToggle.setVisibility(View.GONE);
        flashToggle.setBackground(null);
        flashToggle.setText("Retake");
        switchCameraButton.setVisibility(View.GONE);
        Bitmap bmp = BitmapFactory.decodeByteArray(pictureBytes, 0, pictureBytes.length);

        // Only images wider than tall are redrawn. A 4000 by 3000 picture is turned 90 degrees to
        // 3000 by 4000 on the manufacturer matched here; on other devices the matrix is empty and
        // the result is unrotated and the same size.
        if(bmp.getWidth() > bmp.getHeight()){
            Matrix matrix = new Matrix();
            if(Build.MANUFACTURER.contentEquals("samsung"))
                matrix.postRotate(90);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }

        capturedImageView.setImageBitmap(bmp);
        cameraView.setVisibility(View.INVISIBLE);
        cameraView.stop();
        capturedImageView.setVisibility(View.VISIBLE);
        captureButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.confirm_btn_activated));
        capturing = false;
    }

    private void saveImageToGallery(Bitmap bitmap) {
        // Inserts the bitmap into the device's image store with "demo_image" as both title and
        // description; the returned string is a content uri.
        String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "demo_image", "demo_image");
        // A failed insert gives no path, and so no uri.
        photoUri = path == null ? null : Uri.parse(path);
    }

    private void processCapturedBytes(byte[] bytes){
        // Turns encoded bytes, a camera JPEG or a map PNG, into a bitmap, saves it and hands it
        // on. The bytes must decode, since a null bitmap makes getWidth throw. Wider-than-tall
        // images are redrawn as in showCapturedPhoto, but the 90 degree turn is skipped in plan
        // mode.
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if(bmp.getWidth() > bmp.getHeight()){
            Matrix matrix = new Matrix();
            if(Build.MANUFACTURER.contentEquals("samsung") && (!planMode))
                matrix.postRotate(90);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

        }
        saveImageToGallery(bmp);
        // In plan mode the bitmap goes straight into PostActivity. Otherwise AddPhotoActivity
        // receives the saved photo's uri, which relies on the gallery insert above having returned
        // one, together with the PostActivity class name under ACTIVITY.
        if(planMode)
            sendBitmapToPost(bmp);
        else {
            Intent intent = new Intent(this, AddPhotoActivity.class);
            intent.putExtra("PHOTO_URI", photoUri.toString());
            intent.putExtra("ACTIVITY", PostActivity.class.getName());
            startActivity(intent);
        }


        // Runs in both paths, including after sendBitmapToPost, which calls finish itself unless
        // an exception stopped it.
        finish();
    }

    public void sendBitmapToPost(Bitmap bmp){
        try{
            // Copies the bitmap as mutable and scales it with ImageUtils.scaleToMegapixels before
            // anything else, so the scaled bitmap is the one placed on PostActivity below.
            Bitmap mutableBitmap = bmp.copy(bmp.getConfig(), true);
            bmp = ImageUtils.scaleToMegapixels(mutableBitmap);
            Intent intent = new Intent(this, PostActivity.class);
            // CLEAR_TOP closes any activities above an existing PostActivity in the task before it
            // is started.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("PLAN_TYPE",planType);
            // The place in the location box goes along, under the extras a place row sends.
            if (selectedDestination != null) {
                intent.putExtra("DESTINATION_ID", selectedDestination.get_id());
                intent.putExtra("DESTINATION_NAME", selectedDestination.getName());
                intent.putExtra("DESTINATION_ADDRESS", selectedDestination.getAddress());
            }
            startActivity(intent);
            // These static views belong to a PostActivity instance that must already exist when
            // this runs, and the photo is set on them directly rather than passed in the intent.
            // Any exception lands in the empty catch, which also skips finish.
            PostActivity.planPhotoButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.camera_black));
            PostActivity.postPhoto.setVisibility(View.VISIBLE);
            PostActivity.postPhoto.bringToFront();
            PostActivity.planPhotoContainer.setVisibility(View.VISIBLE);
            PostActivity.planPhotoContainer.bringToFront();
            PostActivity.postPhoto.setImageBitmap(bmp);
            PostActivity.closePhotoButton.setVisibility(View.VISIBLE);
            PostActivity.closePhotoButton.setVisibility(View.VISIBLE);
            finish();
        } catch(Exception e) {

        }
    }

    public void captureMapSnapshot(){
        // Needs mapboxMap, which is set only after loadMap's ready callback has run. The snapshot
        // arrives asynchronously and is encoded as lossless PNG, so the quality value of 100 has
        // no effect, before going through processCapturedBytes like camera bytes.
        mapboxMap.snapshot(new MapboxMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                snapshot.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                processCapturedBytes(byteArray);
            }
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Passes the low-memory signal on to the map view as part of its lifecycle.
        mapView.onLowMemory();
    }

    /**
     * Raw AsyncTask: doInBackground runs off the main thread and does the network download, and
     * onPostExecute runs on the main thread and builds the marker icon. The string passed between
     * them is fixed and not read, so success shows only in profileBitmap being set.
     */
    class ProfileImageTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params) {
            return downloadProfileImage((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            createMarkerIcon((String) result);
        }

        protected String downloadProfileImage(String... bitmapURL) {
            loadProfileImage();
            return "Download failed";
        }

        protected void createMarkerIcon(String result) {
            if (profileBitmap != null) {
                markerIcon = iconFactory.fromBitmap(profileBitmap);
            }
        }
    }

    public void loadProfileImage()
    {
        Bitmap downloaded = null;
        URL bmpUrl = null;
        try {
            bmpUrl = new URL(UserService.get().getDefaultProfile().getProfileInfo().getProfileImage());
            downloaded = BitmapFactory.decodeStream(bmpUrl.openConnection().getInputStream());
        }
        catch(IOException e){
            System.out.println(e);
        }
        if (downloaded != null) {
            profileBitmap = Bitmap.createScaledBitmap(downloaded, 180,180, false);
        }
    }

    public void showPlanLayout(){
        // Replacing the capture button's layout params drops any rules it had from the XML,
        // leaving only wrapped size and centre-in-parent. The drawables set on the hidden mode
        // buttons appear only if those buttons are made visible later.
        overlayView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        captureButton.setLayoutParams(relativeParams);
        makePlanButton.setVisibility(View.GONE);
        imHereButton.setVisibility(View.GONE);
        makePlanButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.basic_card, 0, R.drawable.unread_message);
        imHereButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.here_icon,0,0);
        mapOrCameraToggle.setVisibility(View.GONE);
    }

    public void showImHereLayout(){
        // Marks the here mode as active through the button icons and shows the map toggle; unlike
        // showPlanLayout, it does not change whether the mode buttons are visible.
        imHereButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.here_btn,0,R.drawable.unread_message);
        makePlanButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.basic_card_copy,0,0);
        mapOrCameraToggle.setVisibility(View.VISIBLE);
    }

    private void openAppSettings(){
        // Opens this app's page in the system settings through a "package:" uri, so the user can
        // grant access there. The camera check in onResume picks up such a grant when this screen
        // comes back.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, 168);
    }
}
