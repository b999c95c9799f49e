/*
 * Lets the user pick a destination from a list fetched from the API for the last known location
 * and the typed search text. Each text change sends a new search; a successful response refills
 * the shared destinations list and sets a new adapter on the list view. On start the coarse
 * location permission is checked: if granted, nearby destinations load at once, otherwise it is
 * requested, and a grant starts location updates and loads after a short delay while a refusal
 * closes the screen. Every search reads the static AlrafenApplication.lastLocation and none is
 * sent while it is null.
 */
package com.alrafen.alrafen.layout.post;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.model.Destination;
import com.alrafen.alrafen.model.DestinationsResponse;
import com.alrafen.alrafen.view.BaseActivity;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

import unnamed.ApiClient;
import android.support.v4.content.ContextCompat;
import unnamed.DestinationAdapter;
import unnamed.PermissionHelper;
import unnamed.RetrofitCallback;

public class CityActivity extends BaseActivity {
    EditText locationEdit;
    /**
     * Shared with the response callback, which clears and refills it; each new adapter wraps this
     * same list.
     */
    ArrayList<Destination> destinations;
    Tracker analyticsTracker;
    PermissionHelper locationHelper;
    ListView locationList;
    TextView closeView;
    ImageView cancelIcon;
    Boolean isSearching = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_city);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The cast requires the application context to be an AlrafenApplication.
        this.analyticsTracker = ((AlrafenApplication)AlrafenApplication.getAppContext()).getGoogleTracker();

        locationHelper = new PermissionHelper(this);
        destinations = new ArrayList<>();
        closeView = (TextView)findViewById(R.id.tvClose);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CityActivity.super.onBackPressed();
            }
        });

        cancelIcon = (ImageView)findViewById(R.id.ivCancelCity);
        cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setText fires afterTextChanged, which reruns the search with an empty string and
                // sets the icon INVISIBLE; the next line then hides it as GONE.
                locationEdit.setText("");
                cancelIcon.setVisibility(View.GONE);
            }
        });
        locationList = (ListView)findViewById(R.id.lvLocations);

        locationEdit = (EditText)findViewById(R.id.profile_location);
        locationEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        locationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // With no location fix the search is skipped, but the cancel icon below is still
                // updated.
                if (AlrafenApplication.lastLocation != null) {
                    // Each edit sends its own request with trimmed text, so typing "  abc "
                    // searches for "abc".
                    loadDestinations(
                            locationEdit.getText().toString().trim(),
                            AlrafenApplication.lastLocation.getLatitude(),
                            AlrafenApplication.lastLocation.getLongitude());
                }
                // The untrimmed length is used, so text of only spaces still shows the cancel
                // icon.
                cancelIcon.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });

        locationEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Focus tints the field's background purple, losing focus tints it dark gray.
                int color = b ? ContextCompat.getColor(CityActivity.this, R.color.purple) : ContextCompat.getColor(CityActivity.this, R.color.dark_gray);
                locationEdit.getBackground().setColorFilter(
                        color,
                        PorterDuff.Mode.SRC_ATOP);
            }
        });

        if (locationHelper.hasLocationPermission()) {
            loadCurrentLocation();
        } else {
            // Request code 0 is the one handled by onRequestPermissionsResult.
            ActivityCompat.requestPermissions(CityActivity.this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    0);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    AlrafenApplication.locationTracker.startLocationUpdates();

                    // The 1500 ms delay gives location updates time to fill lastLocation; if it is
                    // still null by then, loadCurrentLocation does nothing.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            loadCurrentLocation();
                        }
                    }, 1500);
                } else {
                    finish();
                }
                return;
            }
        }
    }


    /**
     * An empty search string asks for destinations near the current position.
     */
    public void loadCurrentLocation() {
        if (AlrafenApplication.lastLocation != null) {
            loadDestinations("", AlrafenApplication.lastLocation.getLatitude(), AlrafenApplication.lastLocation.getLongitude());
        }
    }

    /**
     * Coordinates go to the API as strings, so a latitude of 48.5 is sent as "48.5". The try
     * covers only building and enqueuing the call; the callback runs later, outside it.
     */
    public void loadDestinations(String searchString, double latitude, double longitude) {
        try {
            Call<DestinationsResponse> call = ApiClient.getApi().searchDestinations(searchString, String.valueOf(latitude), String.valueOf(longitude));
            call.enqueue(new RetrofitCallback<DestinationsResponse>() {
                @Override
                public void handleResponse(Response<DestinationsResponse> response) {
                    super.handleResponse(response);

                    if (response.isSuccessful()) {
                        // The list is cleared only on success, so a failed response keeps the
                        // earlier results.
                        destinations.clear();

                        for (Destination d : response.body().getDestinations()) {
                            destinations.add(d);
                        }
                    }

                    // A new adapter is set only after a successful response, so an empty result
                    // empties the list and a failed one leaves whatever the list last showed.
                    if (response.isSuccessful()) {
                        DestinationAdapter destinationAdapter = new DestinationAdapter(CityActivity.this, 0, destinations);
                        locationList.setAdapter(destinationAdapter);
                    }
                }
            });
        } catch (Exception e) {
            // Search failures are ignored
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getActivityTitle() {
        return "android/Account Info City";
    }
}
