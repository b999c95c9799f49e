/*
 * Runs the home screen. Four bottom buttons either swap the fragment in content_container (feed,
 * friends, chats) or open the post screen. A search toolbar filters the feed by tag, and a
 * location listener keeps the latest fix in a static field. onCreate clears the notification
 * counts named by the launch extras and ends by selecting the feed. onResume later uses other
 * extras to pick a tab or open the notifications screen. Static fields let other classes reach the
 * signed-in user, the bar buttons and this activity.
 */
package com.alrafen.alrafen.layout.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.layout.chat.ChatFragment;
import com.alrafen.alrafen.layout.find_friends.CombinedFriendsFragment;
import com.alrafen.alrafen.layout.menu.MenuActivity;
import com.alrafen.alrafen.layout.post.PostActivity;
import com.alrafen.alrafen.model.Blip;
import com.alrafen.alrafen.model.User;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.model.UserStatus;
import com.alrafen.alrafen.model.timeline.TimelineResponse;

import retrofit2.Response;

import unnamed.AuthenticatedApiClient;
import unnamed.ItemStore;
import unnamed.RetrofitCallback;

public class MainActivity extends MenuActivity implements LocationListener, View.OnClickListener {

    /**
     * Used by getActivityTitle, which FeedFragment also uses to build its screen name.
     */
    private final String title = "Home";

    /**
     * Replaced by a new instance each time the feed tab is opened; search and leaving search both
     * call into it.
     */
    private FeedFragment feedFragment;
    /**
     * Static so other classes can read them. instance is set in onCreate and used by FeedFragment
     * to load plan photos.
     */
    public static User signedInUser;
    /**
     * Decoded in onResume from a profile_photo_uri extra, if one is given.
     */
    Bitmap profilePhoto;
    public static Activity instance;
    public static View showFeedButton, addContactsButton, makePostButton, notificationsButton, chatsButton;
    public static ImageView sceneBlip, chatsBlip;
    public static LocationManager locationManager;
    /**
     * Set by onLocationChanged and cleared when a provider is disabled. Because it is static, a
     * fix from an earlier instance survives into this one.
     */
    public static Location lastLocation;
    Tracker tracker;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);

        initToolbar(savedInstanceState);
        initSearchToolbar();
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (!TextUtils.isEmpty(s.toString())) {
                        feedFragment.filterByTag(s.toString());

                    }
                } catch (Exception e) {

                }
            }
        });
        searchToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeToolbar.setVisibility(View.VISIBLE);
                searchToolbar.setVisibility(View.GONE);
                // Each call starts its own requests, and both status loaders end in reloadFeed, so
                // the scene is fetched again after each one as well as by the direct call.
                feedFragment.loadCreatorStatuses();
                feedFragment.loadMemberStatuses();
                feedFragment.reloadFeed();
            }
        });

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        requestLocation();

        // Skipped when a fix is already stored, including one kept in the static field from an
        // earlier instance.
        if (lastLocation == null) {
            requestLocation();
        }

        // Written synchronously to the default shared preferences every time this screen is
        // created.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("remember_me", true).commit();
        tracker = ((AlrafenApplication) AlrafenApplication.getAppContext()).getGoogleTracker();
        showFeedButton = findViewById(R.id.btn_show_feed);
        makePostButton = findViewById(R.id.btn_make_post);
        chatsButton = findViewById(R.id.btn_chats);
        addContactsButton = findViewById(R.id.btn_add_contacts);
        notificationsButton = findViewById(R.id.toolbarNotification);
        sceneBlip = (ImageView) findViewById(R.id.scene_blip);
        chatsBlip = (ImageView) findViewById(R.id.chats_blip);
        showFeedButton.setOnClickListener(this);
        makePostButton.setOnClickListener(this);
        chatsButton.setOnClickListener(this);
        addContactsButton.setOnClickListener(this);
        // onResume acts on its extras only when this is non-null.
        signedInUser = UserService.get();
        fetchNotifications();
        // Only the first CLEAR_ key found, in this order, is acted on.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("CLEAR_MESSAGE_NOTIFICATIONS")) {
                ItemStore.clearMessages();
            } else if (getIntent().getExtras().containsKey("CLEAR_REQUESTS_NOTIFICATIONS")) {
                ItemStore.clearFriendRequests();
            } else if (getIntent().getExtras().containsKey("CLEAR_ACCEPTED_NOTIFICATIONS")) {
                ItemStore.clearAcceptedRequests();
            } else if (getIntent().getExtras().containsKey("CLEAR_INTERESTED_NOTIFICATIONS")) {
                ItemStore.clearInterested();
            }
        }
        // Opens the feed tab at start; no button is selected yet, so the feed branch runs.
        onClick(showFeedButton);
    }



    public void onEvent(User user) {

    }

    public void onEvent(Blip blip) {

    }

    public void onEvent(UserStatus status) {

    }

    /**
     * With permission, asks GPS and the network provider for updates every 5000 ms or 10 m. If
     * either call throws, falls back to the best enabled provider for fine accuracy with no time
     * or distance limits, and does nothing when no provider qualifies.
     */
    public void requestLocation() {
        try {
            if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 5000, 10, this);
            }

            if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 5000, 10, this);
            }
        } catch (Exception e) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            // The true argument limits the choice to enabled providers, so null means none is
            // available.
            String provider = locationManager.getBestProvider(criteria, true);
            if (provider == null) {
                return;
            }
            if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(provider, 0, 0, this);
            }

            if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(provider, 0, 0, this);
            }
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Overwrites the shared fix for every update from any registered provider.
        lastLocation = loc;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        // Asks again so the newly enabled provider gets registered.
        requestLocation();
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Cleared so a fix from a disabled provider is not read later.
        lastLocation = null;
    }

    @Override
    public void fetchNotifications() {

        // Needs a signed-in user with a default profile, since the chain is read without null
        // checks.
        String profileId = UserService.get().getDefaultProfile().getProfileInfo().getProfileId();
        AuthenticatedApiClient.getApi().getTimeline(profileId).enqueue(new RetrofitCallback<TimelineResponse>() {
            @Override
            public void handleResponse(Response<TimelineResponse> response) {
                super.handleResponse(response);
                if (response.isSuccessful()) {

                }
            }

            @Override
            public void onFinished() {
                super.onFinished();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Uses the launching intent's extras to pick a tab. Nothing happens while signedInUser is
        // null.
        if (signedInUser != null) {
            if (getIntent().getExtras() != null) {
                for (String key : getIntent().getExtras().keySet()) {
                    Log.d("WAFFLE", key + " =" + getIntent().getExtras().get(key));
                }

                // For NOTIFICATIONS: marks the notifications button, removes the extra so later
                // resumes do not repeat this, and opens NotificationActivity.
                if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("NAVIGATION")) {
                    if ("NOTIFICATIONS".equals(getIntent().getExtras().getString("NAVIGATION"))) {
                        onClick(notificationsButton);
                        getIntent().removeExtra("NAVIGATION");
                        startActivity(new Intent(this, NotificationActivity.class));
                    }
                }
                // A "type" of "message" selects chats. Any extras without "type" select the
                // notifications button instead.
                if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("type")) {
                    if (getIntent().getExtras().get("type").equals("message")) {
                        onClick(chatsButton);
                    }
                } else {
                    onClick(notificationsButton);
                }


                // A non-null URI returns to the feed and decodes the photo; any decoding error is
                // ignored.
                if (getIntent().getExtras() != null && getIntent().getExtras().get("profile_photo_uri") != null) {
                    Uri profilePhotoUri = (Uri) getIntent().getExtras().get("profile_photo_uri");

                    try {
                        onClick(showFeedButton);
                        profilePhoto = MediaStore.Images.Media.getBitmap(getContentResolver(), profilePhotoUri);
                    } catch (Exception ignored) {

                    }
                } else if (getIntent().getExtras().containsKey("profile_photo_uri")) {
                    // Only reached when the key is present with a null value; it still switches to
                    // the feed.
                    onClick(showFeedButton);
                }
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The updates asked for in onCreate end with this screen.
        locationManager.removeUpdates(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public String getActivityTitle() {
        return "android/" + title;
    }

    public void openPost() {
        Intent postIntent = new Intent(this, PostActivity.class);
        startActivity(postIntent);
    }

    @Override
    public void onClick(View v) {
        // Sent on every call with the same category, action and label, whichever view was pressed.
        tracker.send(new HitBuilders.EventBuilder().setCategory("Friends").setAction("Button Press").setLabel("Add A Friend").build());

        // Each case returns early when its button is already selected, which skips the
        // notification fetch and the selection reset below. An id not listed here, such as the
        // notifications button, changes no fragment but still goes through the reset.
        switch (v.getId()) {
            case R.id.btn_show_feed:
                if (!showFeedButton.isSelected()) {
                    showFeedButton.setActivated(true);
                    showSearchIcon();
                    FragmentTransaction feedTransaction = getSupportFragmentManager().beginTransaction();
                    // A new FeedFragment is created every time, so any loaded feed state starts
                    // over.
                    feedFragment = new FeedFragment();
                    feedTransaction.replace(R.id.content_container, feedFragment, "FEED");
                    feedTransaction.commit();
                    showLogo();
                } else {
                    return;
                }
                break;
            case R.id.btn_make_post:
                if (!makePostButton.isSelected()) {
                    // The post screen opens in its own activity, yet the post button is still
                    // marked selected below.
                    openPost();
                } else {
                    return;
                }
                break;
            case R.id.btn_add_contacts:
                if (!addContactsButton.isSelected()) {
                    showFriendsSearchIcon();
                    FragmentTransaction listTransaction = this.getSupportFragmentManager().beginTransaction();
                    listTransaction.replace(R.id.content_container, CombinedFriendsFragment.newInstance(), "FRIENDS");
                    listTransaction.commit();
                    showTitle("Friends");
                } else {
                    return;
                }
                break;
            case R.id.btn_chats:
                if (!chatsButton.isSelected()) {
                    showSearchIcon();
                    FragmentTransaction chatTransaction = this.getSupportFragmentManager().beginTransaction();
                    chatTransaction.replace(R.id.content_container, new ChatFragment(), "CHAT");
                    chatTransaction.commit();
                } else {
                    return;
                }
                break;
        }
        // Exactly one of the four buttons is left selected: the one pressed.
        fetchNotifications();
        showFeedButton.setSelected(false);
        makePostButton.setSelected(false);
        chatsButton.setSelected(false);
        addContactsButton.setSelected(false);
        // When v is the notifications button, none of the four bar buttons is left selected.
        v.setSelected(true);
    }
}
