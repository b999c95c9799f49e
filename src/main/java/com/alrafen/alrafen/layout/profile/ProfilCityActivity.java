/*
 * Lets the user choose a profile city in an autocompleting CityAutoTextView and returns it to the
 * caller. onCreate logs a screen view, wires the field's click and focus listeners and widens its
 * dropdown. When the field gains focus, the activity may offer to search for cities near the last
 * known location. The save item in the options menu finishes with RESULT_OK and the chosen city as
 * JSON under the extra "City", or shows a toast when no city is selected.
 */
package com.alrafen.alrafen.layout.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.view.BaseActivity;
import com.alrafen.alrafen.view.CityAutoTextView;

import android.support.v7.app.AlertDialog;
import android.support.v4.content.ContextCompat;

public class ProfilCityActivity extends BaseActivity {
    MenuItem saveMenuItem;
    Tracker tracker;
    CityAutoTextView locationView;
    /**
     * Set to true only when the user accepts the location prompt. Declining or dismissing leaves
     * it false, so the prompt is offered again the next time the field gains focus.
     */
    Boolean locationPromptShown = false;

    /**
     * Copied from the application's last fix on each focus gain; the dialog's positive button
     * reads this field when tapped.
     */
    Location lastLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profil_city);
        setupToolbar(R.drawable.ic_arrow_back_black);
        setTitle("Location");

        // A screen-view hit is sent each time the activity is created.
        tracker = ((AlrafenApplication) AlrafenApplication.getAppContext()).getGoogleTracker();
        tracker.setScreenName("Account Info: City");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        locationView = (CityAutoTextView) findViewById(R.id.profile_location);

        locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap opens the suggestions only while no city is chosen, so tapping a field
                // that already holds a city leaves it alone.
                if (locationView.getCity() == null) {
                    locationView.showDropDown();
                }
            }
        });

        //change bg color to purple upon focus
        locationView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus tints the background purple and losing focus tints it dark gray. SRC_ATOP
                // keeps the drawable's shape and replaces only its colour.
                int color = hasFocus ? ContextCompat.getColor(ProfilCityActivity.this,R.color.purple) : ContextCompat.getColor(ProfilCityActivity.this,R.color.dark_gray);
                locationView.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

                if (hasFocus) {
                    // The prompt needs a known lastLocation, the last fix of the app's tracker.
                    lastLocation = AlrafenApplication.lastLocation;
                    if(lastLocation != null && !locationPromptShown) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ProfilCityActivity.this, R.style.AppTheme_AlertDialog);

                        builder.setMessage(getString(R.string.profil_city_alert_use_loc))
                                .setPositiveButton(getString(R.string.profil_city_alert_yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // The query has the form latitude,longitude: a fix
                                                // at 40.7 and -74.0 gives "40.7,-74.0", which the
                                                // view uses for its city search.
                                                String location = (lastLocation.getLatitude() + "," + lastLocation.getLongitude());
                                                locationView.searchCities(location);
                                                locationPromptShown = true;
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE: {
                                                locationPromptShown = true;
                                            }
                                        }
                                    }
                                })
                                .setNegativeButton(getString(R.string.profil_city_alert_no), null);
                        builder.show();
                    }
                }
            }
        });

        // The dropdown spans the full screen width in pixels instead of the field's width.
        locationView.setDropDownWidth(this.getResources().getDisplayMetrics().widthPixels);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_account, menu);

        // Reuses the shared edit_account menu and relabels its action_edit item as the save
        // action.
        saveMenuItem = menu.findItem(R.id.action_edit);
        saveMenuItem.setTitle(R.string.profil_city_activity_save);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case R.id.action_edit:
                // Only a selected city is returned; Gson serializes it to a JSON string in the
                // City extra. With no selection a toast appears and the activity stays open.
                if (locationView.getCity() != null) {
                    Gson gson = new Gson();
                    Intent intent = new Intent();
                    intent.putExtra("City", gson.toJson(locationView.getCity()));
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(ProfilCityActivity.this, R.string.profil_city_activity_nocity, Toast.LENGTH_SHORT).show();
                }

                // The item counts as handled in both branches, so the toast path does not fall
                // back to the superclass.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    @Override
    public String getActivityTitle() {
        return "android/Account Info City";
    }

}
