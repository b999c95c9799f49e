/*
 * Shows one plan in detail. It reads the plan and its author profile as JSON from the intent
 * extras, fills in the header, comment, time and place, and asks the server for the destination,
 * the appreciation state and the profiles of the plan's members, which it splits into a friends
 * list and an others list. onCreate runs setupDetails, setupPeopleLists and setupEditMenu in that
 * order, then sets the toolbar and, when the viewer does not own the plan, adds a
 * ChooseStatusFragment. Location updates, requested in onCreate and again after the permission is
 * granted, feed onLocationChanged, which refreshes the ride-time estimate shown in the uberCell.
 * onOffsetChanged shrinks the profile image and fades the name as the app bar collapses.
 */
package com.alrafen.alrafen.layout.plan_details;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.layout.post.PostActivity;
import com.alrafen.alrafen.model.DestinationsResponse;
import com.alrafen.alrafen.model.Profile;
import com.alrafen.alrafen.model.Profiles;
import com.alrafen.alrafen.model.ProfilesReponse;
import com.alrafen.alrafen.model.RestResponse;
import com.alrafen.alrafen.model.UberTimeEstimateList;
import com.alrafen.alrafen.model.post.AppreciatedReponse;
import com.alrafen.alrafen.model.timeline.NewTimelineItem;
import com.alrafen.alrafen.model.timeline.States;
import com.alrafen.alrafen.view.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import android.support.v4.content.ContextCompat;
import unnamed.RetrofitCallback;
import unnamed.AuthenticatedApiClient;
import unnamed.BindingArrayAdapter;
import unnamed.ImageUtils;
import unnamed.TextSpanFactory;
import unnamed.TimeAgoFormatter;
import com.klinker.android.link_builder.LinkBuilder;

/**
 * Implements LocationListener so that this activity receives the fixes it registers for in
 * requestLocationUpdates. Implements OnOffsetChangedListener so that it can resize the header
 * while the app bar scrolls.
 */
public class PlanDetails extends BaseActivity implements LocationListener, AppBarLayout.OnOffsetChangedListener {

    private Toolbar toolbar;
    private ImageView profileImage;
    private ImageView planImage;
    private ImageView closeUberButton;
    private ImageView listTriangle;
    private ImageView locationIcon;
    private TextView profileNameText;
    private TextView commentText;
    private TextView timeLocationText;
    private TextView neighborhoodText;
    private TextView uberDescText;
    private TextView launchUberText;
    private TextView closeButton;
    private TextView appreciatedCountText;
    private TextView otherPeopleGoingText;
    private TextView friendsGoingText;
    private TextView goingText;
    private ImageButton heartButton;
    private ImageButton editButton;
    private ListView friendsListView;
    private ListView othersListView;
    private ListPopupWindow editPopup;
    private AppBarLayout appBarLayout;
    private RelativeLayout uberCell;
    private RelativeLayout friendListLayout;
    private RelativeLayout otherListLayout;
    private RelativeLayout locationContainer;

    /**
     * Both lists start empty in setupPeopleLists and are filled only when the getProfiles response
     * succeeds. The header click handlers send them whole to GoingListActivity, so a tap before
     * the response arrives sends an empty list.
     */
    private ArrayList<Profile> friendProfiles;
    private ArrayList<Profile> otherProfiles;
    /**
     * Set only when the viewer owns the plan and getAppreciated succeeds. Otherwise it stays null,
     * and the owner's appreciated-list request reads it as it is.
     */
    private ArrayList<String> appreciatedIds;

    private String destinationId;
    /**
     * Mirrors whether the viewer has appreciated this plan. It starts from the getAppreciated
     * response and flips only after a put or remove call succeeds. A heart tap reads it to choose
     * which of those two calls to send.
     */
    private Boolean isAppreciated = false;
    /**
     * Decides the owner view across the screen: the edit button, a count instead of a tinted
     * heart, no ChooseStatusFragment, and an uberCell that is always shown.
     */
    private Boolean isMine;

    /**
     * Holds the last app bar offset that was handled. It starts at 0, the fully expanded position,
     * so callbacks that repeat the same offset skip the resizing work.
     */
    private int lastScrollOffset = 0;

    private NewTimelineItem planItem;
    private Profile planProfile;

    private BindingArrayAdapter<Profile> friendsAdapter;
    private BindingArrayAdapter<Profile> othersAdapter;

    Tracker tracker;

    //Uber stuff
    private LocationManager locationManager;
    /**
     * currentLocation holds the latest fix. uberTimeMinutes stays 0, the long default, until the
     * first estimate arrives, and it is formatted into the uber_from_you text as is.
     */
    private Location currentLocation;
    private long uberTimeMinutes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        Gson gson = new Gson();
        // The extras must carry both JSON keys, because the setup methods and later callbacks read
        // planItem and planProfile without null checks.
        planItem = gson.fromJson(extras.getString("PLAN_ITEM_DETAILS"), NewTimelineItem.class);
        planProfile = gson.fromJson(extras.getString("PLAN_ITEM_PROFILE"), Profile.class);
        // A missing isMine extra counts as not the owner.
        isMine = extras.getBoolean("isMine", false);


        setContentView(R.layout.activity_plan_detail);

        //Ask for location permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is the one that onRequestPermissionsResult matches. The answer
            // arrives asynchronously, so the requestLocationUpdates call below may register
            // nothing the first time, and the result handler registers again once the permission
            // is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Registers this activity only for the providers whose permissions are already granted.
        requestLocationUpdates();

        //Analytics
        tracker = ((AlrafenApplication) AlrafenApplication.getAppContext()).getGoogleTracker();
        // The screen name is set before the hit is sent, so that the screen-view hit is recorded
        // under "Plan Details".
        tracker.setScreenName("Plan Details");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Order matters here. setupDetails binds toolbar, appBarLayout and editButton, so it must
        // run before setSupportActionBar, before setupEditMenu anchors the popup to editButton,
        // and before the offset listener is added.
        setupDetails();
        setupPeopleLists();
        setupEditMenu();

        setSupportActionBar(toolbar);

        // SRC_ATOP keeps the arrow's alpha shape and replaces its color with greyish brown.
        Drawable buttonDrawable = getResources().getDrawable(R.drawable.ic_arrow_back_white);
        buttonDrawable.setColorFilter(getResources().getColor(R.color.greyish_brown), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(buttonDrawable);

        //Add my state fragment if not mine!
        if (!isMine) {
            ChooseStatusFragment statusFragment = new ChooseStatusFragment();
            // The fragment receives the plan id, false and the viewer's current state.
            // commitAllowingStateLoss lets the add go through even if the activity state has
            // already been saved.
            statusFragment.setPlanInfo(planItem.getId(), false, planItem.getState());
            getSupportFragmentManager().beginTransaction().add(R.id.plan_actions_fragment, statusFragment).commitAllowingStateLoss();
        }

        appBarLayout.addOnOffsetChangedListener(this);
    }

    /**
     * Binds the header views, fills them from planItem and planProfile, starts the destination and
     * appreciation requests, and wires every click handler except those on the people lists. The
     * asynchronous callbacks write into the views bound here.
     */
    private void setupDetails() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_plan_detail);
        closeButton = (TextView) findViewById(R.id.close_plan_detail);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        profileImage = (ImageView) findViewById(R.id.plan_detail_profil_img);
        profileNameText = (TextView) findViewById(R.id.plan_detail_profil_nm);
        commentText = (TextView) findViewById(R.id.plan_detail_comment);
        timeLocationText = (TextView) findViewById(R.id.plan_detail_time_loc);
        planImage = (ImageView) findViewById(R.id.plan_detail_image);
        neighborhoodText = (TextView) findViewById(R.id.plan_detail_neighborhood);
        heartButton = (ImageButton) findViewById(R.id.hearth_img);
        appreciatedCountText = (TextView) findViewById(R.id.plan_detail_nb_appreciated_txt);
        uberCell = (RelativeLayout) findViewById(R.id.uberCell);
        launchUberText = (TextView) findViewById(R.id.launch_uber_tv);
        uberDescText = (TextView) findViewById(R.id.uberDesc);
        closeUberButton = (ImageView) findViewById(R.id.close_uber_btn);
        editButton = (ImageButton) findViewById(R.id.plan_detail_edit_btn);
        listTriangle = (ImageView) findViewById(R.id.list_triangle);
        locationIcon = (ImageView) findViewById(R.id.plan_detail_icon_loc);
        locationContainer = (RelativeLayout) findViewById(R.id.plan_detail_location_countainer);


        ImageUtils.loadImage(this, profileImage, planProfile.getProfileInfo().getProfileImage());

        profileNameText.setText(planProfile.getProfileInfo().getFirstLast());
        commentText.setText(planItem.getBody());

        // Links are built only when there are tags or mentions. TextSpanFactory turns the
        // mentions, tags and body into the link specs that LinkBuilder applies to commentText.
        if ((planItem.getTags() != null && planItem.getTags().size() > 0) || (planItem.getMentions() != null && planItem.getMentions().size() > 0)) {
            LinkBuilder.on(commentText).addLinks(TextSpanFactory.create(planItem.getMentions(), planItem.getTags(), planItem.getBody(), this)).build();
        }
        // getDatesent is boxed, so this check keeps the unboxing to long from throwing when there
        // is no send date. In that case the time text is left unchanged.
        if (planItem.getDatesent() != null) {
            long milli = planItem.getDatesent();
            timeLocationText.setText(TimeAgoFormatter.format(milli,this));
        }

        if (planItem.getDestination() != null) {
            // On success, the callback stores destinationId and appends to the relative time
            // already written above. For example, "2h ago" becomes "2h ago • Locality, Region",
            // and the destination name goes into neighborhoodText. On failure, the text keeps only
            // the time. A plan without a destination hides the neighborhood text and the pin icon
            // instead.
            AuthenticatedApiClient.getApi().searchDestination(planItem.getDestination()).enqueue(new RetrofitCallback<DestinationsResponse>() {
                @Override
                public void handleResponse(Response<DestinationsResponse> response) {
                    super.handleResponse(response);
                    if (response.isSuccessful()) {
                        destinationId = response.body().getId();
                        timeLocationText.setText(timeLocationText.getText() + " \u2022 " +response.body().getAddress().getLocality() + ", " + response.body().getAddress().getRegion());
                        neighborhoodText.setText(response.body().getName());
                    }
                }
            });
        } else {
            neighborhoodText.setVisibility(View.GONE);
            locationIcon.setVisibility(View.GONE);
        }


        if (planItem.getImage() != null) {
            ImageUtils.loadImage(this, planImage, planItem.getImage());
        } else {
            // Without a plan photo, the neighborhood text, edit button and pin icon are recolored
            // slate grey, and the text shadow is removed by a zero radius.
            planImage.setVisibility(View.GONE);
            //modify top layout
            neighborhoodText.setTextColor(getResources().getColor(R.color.slate_grey));
            neighborhoodText.setShadowLayer(0, 0, 0, R.color.mdtp_white);
            editButton.setColorFilter(getResources().getColor(R.color.slate_grey), PorterDuff.Mode.SRC_ATOP);
            locationIcon.setColorFilter(getResources().getColor(R.color.slate_grey), PorterDuff.Mode.SRC_ATOP);
            RelativeLayout.LayoutParams tvParam = (RelativeLayout.LayoutParams) locationContainer.getLayoutParams();
            locationContainer.setLayoutParams(tvParam);
        }


        // The two descriptions act as a mode flag. onLocationChanged fetches estimates only while
        // uberDescText does not read download_uber, which means only when the app is installed.
        // The installed text starts at 0 minutes because no estimate has arrived yet.
        if (AlrafenApplication.isUberInstalled) {
            uberDescText.setText(String.format(getString(R.string.uber_from_you), uberTimeMinutes));
            requestLocationUpdates();
            launchUberText.setVisibility(View.VISIBLE);
        } else {
            uberDescText.setText(R.string.download_uber);
            launchUberText.setVisibility(View.GONE);
        }

        if (!isMine) {
            // The button is only hidden, and its click listener is still set below, so the edit
            // menu is reachable only through the owner's visible button.
            editButton.setVisibility(View.GONE);
        }

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The triangle marks the open popup. The popup's dismiss listener in setupEditMenu
                // hides it again.
                listTriangle.setVisibility(View.VISIBLE);
                editPopup.show();
            }
        });


        // Both the launch text and the description go through openUber, which chooses between
        // launching the app and opening its store page.
        launchUberText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUber();
            }
        });

        uberDescText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUber();
            }
        });

        closeUberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the cell for this screen only. Nothing is stored, so it returns the next
                // time the screen opens.
                uberCell.setVisibility(View.GONE);
            }
        });

        // State 2 is the value that setGoingStatus labels "going". The cell is shown to a member
        // who is going, or to the owner. Otherwise it keeps the visibility set in the layout.
        if (planItem.getState() == 2 || isMine) {
            uberCell.setVisibility(View.VISIBLE);
        }


        // For the owner, the response's profile IDs are kept, and their number becomes the count.
        // For anyone else, the count is hidden and the heart is tinted purple or cleared according
        // to getAppreciated, which also seeds isAppreciated.
        AuthenticatedApiClient.getApi().getAppreciated(planItem.getId()).enqueue(new RetrofitCallback<AppreciatedReponse>() {
            @Override
            public void handleResponse(Response<AppreciatedReponse> response) {
                super.handleResponse(response);
                if (response.isSuccessful()) {
                    if (isMine) {
                        appreciatedIds = new ArrayList<>();
                        appreciatedIds.addAll(response.body().getProfilesIDs());
                        appreciatedCountText.setText(String.valueOf(appreciatedIds.size()));
                    } else {
                        //get personal appreciate
                        appreciatedCountText.setVisibility(View.GONE);
                        if (response.body().getAppreciated()) {
                            isAppreciated = true;
                            heartButton.setColorFilter(getResources().getColor(R.color.purple), PorterDuff.Mode.SRC_ATOP);
                        } else {
                            isAppreciated = false;
                            heartButton.clearColorFilter();
                        }
                    }
                }
            }
        });


        // Sends an analytics event, then removes or adds the appreciation according to
        // isAppreciated. The flag and the heart tint change only in the success branch, so a
        // server error or network failure leaves both as they were.
        heartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Plan Details")
                        .setAction("Button Press")
                        .setLabel("Appreciate")
                        .build());

                if (isAppreciated) {
                    AuthenticatedApiClient.getApi().removeAppreciated(planItem.getId()).enqueue(new Callback<RestResponse>() {
                        @Override
                        public void onResponse(Call<RestResponse> call, Response<RestResponse> response) {
                            if (response.isSuccessful()) {
                                isAppreciated = false;
                                heartButton.clearColorFilter();
                            } else {
                                // The error body is read as JSON, and its "details" string is
                                // shown in a toast. A body that is not JSON, or that lacks
                                // "details", is caught and only printed.
                                JSONObject jObjError = null;
                                try {
                                    jObjError = new JSONObject(response.errorBody().string());
                                    Toast.makeText(PlanDetails.this, jObjError.getString("details"), Toast.LENGTH_LONG).show();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<RestResponse> call, Throwable t) {

                        }
                    });
                } else {
                    AuthenticatedApiClient.getApi().putAppreciated(planItem.getId()).enqueue(new Callback<RestResponse>() {
                        @Override
                        public void onResponse(Call<RestResponse> call, Response<RestResponse> response) {
                            if (response.isSuccessful()) {
                                isAppreciated = true;
                                heartButton.setColorFilter(getResources().getColor(R.color.purple), PorterDuff.Mode.SRC_ATOP);
                            } else if (isMine) {
                                // Show the people who like it
                                Profiles profiles = new Profiles(appreciatedIds, "profiles");
                                AuthenticatedApiClient.getApi().getProfiles(profiles).enqueue(new RetrofitCallback<ProfilesReponse>() {
                                    @Override
                                    public void handleResponse(Response<ProfilesReponse> response) {
                                        super.handleResponse(response);
                                        if (response.isSuccessful()) {
                                            ArrayList<Profile> profiles = response.body().getProfiles();

                                            Gson gson = new Gson();
                                            Intent appreciatedListIntent = new Intent(PlanDetails.this, GoingListActivity.class);
                                            appreciatedListIntent.putExtra("PLAN_ITEM_PROFILES", gson.toJson(profiles));
                                            appreciatedListIntent.putExtra("PLAN_ITEM_DETAILS", gson.toJson(planItem));
                                            // GoingListActivity must read this exact key string to
                                            // see the appreciated flag.
                                            appreciatedListIntent.putExtra("PLAM_ITEM_IS_APPRECIATED", true);
                                            PlanDetails.this.startActivity(appreciatedListIntent);

                                            //Analytics
                                            tracker.send(new HitBuilders.EventBuilder()
                                                    .setCategory("Plan Details")
                                                    .setAction("Screen Viewed")
                                                    .setLabel("Friends List")
                                                    .build());
                                        } else {
                                            JSONObject jObjError = null;
                                            try {
                                                jObjError = new JSONObject(response.errorBody().string());
                                                Toast.makeText(PlanDetails.this, jObjError.getString("details"), Toast.LENGTH_LONG).show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });

                            }
                        }

                        @Override
                        public void onFailure(Call<RestResponse> call, Throwable t) {

                        }
                    });
                }
            }
        });

        // Closes the screen without setting a result.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Binds the two people lists, builds their adapters, fetches every member profile in one
     * request and splits the profiles into friends and others. It also makes each list header open
     * the full list.
     */
    private void setupPeopleLists() {
        friendListLayout = (RelativeLayout) findViewById(R.id.detail_plan_friend_list);
        otherListLayout = (RelativeLayout) findViewById(R.id.detail_plan_other_list);

        // Both included layouts use the same child ids, so each lookup is scoped to its own
        // container. findViewById on the activity would return only the first match.
        friendsListView = (ListView) friendListLayout.findViewById(R.id.people_list);
        othersListView = (ListView) otherListLayout.findViewById(R.id.people_list);

        friendsGoingText = (TextView) friendListLayout.findViewById(R.id.people_going_txt);
        otherPeopleGoingText = (TextView) otherListLayout.findViewById(R.id.people_going_txt);

        goingText = (TextView) findViewById(R.id.going_tv);

        friendProfiles = new ArrayList<>();
        otherProfiles = new ArrayList<>();

        // Both adapters inflate the same row and bind it the same way. Each row's status text
        // comes from setGoingStatus, which matches the profile against planItem's states.
        friendsAdapter =
                new BindingArrayAdapter<Profile>(this, R.layout.row_plan_detail_people,
                        new BindingArrayAdapter.ViewBinder<Profile>() {
                            @Override
                            public void bind(View view, Profile profile) {

                                ImageView profileImage = (ImageView) view.findViewById(R.id.plan_detail_people_img);
                                TextView nameText = (TextView) view.findViewById(R.id.plan_detail_people_name);
                                TextView statusView = (TextView) view.findViewById(R.id.plan_detail_people_status);

                                //Set image, name and status
                                ImageUtils.loadImage(PlanDetails.this, profileImage, profile.getProfileInfo().getProfileImage());
                                nameText.setText(profile.getProfileInfo().getFirstLast());
                                setGoingStatus(statusView, profile);

                            }
                        });
        othersAdapter =
                new BindingArrayAdapter<Profile>(this, R.layout.row_plan_detail_people,
                        new BindingArrayAdapter.ViewBinder<Profile>() {
                            @Override
                            public void bind(View view, Profile profile) {

                                ImageView profileImage = (ImageView) view.findViewById(R.id.plan_detail_people_img);
                                TextView nameText = (TextView) view.findViewById(R.id.plan_detail_people_name);
                                TextView statusView = (TextView) view.findViewById(R.id.plan_detail_people_status);

                                //Set image, name and status
                                ImageUtils.loadImage(PlanDetails.this, profileImage, profile.getProfileInfo().getProfileImage());
                                nameText.setText(profile.getProfileInfo().getFirstLast());
                                setGoingStatus(statusView, profile);

                            }
                        });

        friendsListView.setAdapter(friendsAdapter);
        othersListView.setAdapter(othersAdapter);

        // A tap on a row opens the list as a tap on its header does; the ListView takes it first.
        AdapterView.OnItemClickListener rowTap = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((View) parent.getParent()).performClick();
            }
        };
        friendsListView.setOnItemClickListener(rowTap);
        othersListView.setOnItemClickListener(rowTap);


        //Get the list of profiles going to the scene
        ArrayList<String> memberIds = new ArrayList<>();

        // A null or empty states list skips the request, hides both lists and shows 0 people
        // going.
        if (planItem.getStates() != null && planItem.getStates().size() > 0) {
            for (States states : planItem.getStates()) {
                memberIds.add(states.getMember());
            }

            // All member ids go into one Profiles body, so a single getProfiles call returns every
            // member.
            Profiles profilesList = new Profiles(memberIds, "profiles");
            AuthenticatedApiClient.getApi().getProfiles(profilesList).enqueue(new RetrofitCallback<ProfilesReponse>() {
                @Override
                public void handleResponse(Response<ProfilesReponse> response) {
                    super.handleResponse(response);
                    if (response.isSuccessful()) {
                        ArrayList<Profile> profiles = response.body().getProfiles();

                        //Separate profiles
                        for (Profile prof : profiles) {
                            // A profile with an accepted friend request goes to friends, and every
                            // other profile goes to others. Each returned profile must carry a
                            // friend request object.
                            if (prof.getFriendRequest().isAccepted()) {
                                friendProfiles.add(prof);
                            } else {
                                otherProfiles.add(prof);
                            }
                        }

                        friendsAdapter.addAll(friendProfiles);
                        othersAdapter.addAll(otherProfiles);

                        // At most three rows are shown in each list, while the header text reports
                        // the full size. For example, 5 others show 3 rows under a "5 people
                        // going" header, and the full list is in GoingListActivity.
                        if (otherProfiles.size() > 3) {
                            othersAdapter.setItemCountOverride(3);
                        } else {
                            othersAdapter.setItemCountOverride(otherProfiles.size());
                        }

                        if (friendProfiles.size() > 3) {
                            friendsAdapter.setItemCountOverride(3);
                        } else {
                            friendsAdapter.setItemCountOverride(friendProfiles.size());
                        }

                        friendsAdapter.fitHeightToItems(friendsListView);
                        othersAdapter.fitHeightToItems(othersListView);

                        friendsAdapter.notifyDataSetChanged();
                        othersAdapter.notifyDataSetChanged();

                        friendsGoingText.setText(String.format(getString(R.string.friends_going), friendProfiles.size()));
                        otherPeopleGoingText.setText(String.format(getString(R.string.peoples_going), otherProfiles.size()));

                        // The format receives the others count first and the friends count second.
                        goingText.setText(String.format(getString(R.string.global_peoples_going), otherProfiles.size(), friendProfiles.size()));
                    }
                }
            });
        } else {
            friendListLayout.setVisibility(View.GONE);
            otherListLayout.setVisibility(View.GONE);

            goingText.setText(String.format(getString(R.string.global_peoples_going), 0, 0));
        }

        // Opens GoingListActivity with the full friends list, not the three capped rows, along
        // with the plan JSON.
        friendListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Launch activity with friends list
                Gson gson = new Gson();
                Intent friendsIntent = new Intent(PlanDetails.this, GoingListActivity.class);
                friendsIntent.putExtra("PLAN_ITEM_PROFILES", gson.toJson(friendProfiles));
                friendsIntent.putExtra("PLAN_ITEM_DETAILS", gson.toJson(planItem));
                PlanDetails.this.startActivity(friendsIntent);

                //Analytics
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Plan Details")
                        .setAction("Screen Viewed")
                        .setLabel("Friends List")
                        .build());
            }
        });

        // Works the same way for the others list, logged under a separate analytics label.
        otherListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Launch activity with others list
                Gson gson = new Gson();
                Intent othersIntent = new Intent(PlanDetails.this, GoingListActivity.class);
                othersIntent.putExtra("PLAN_ITEM_PROFILES", gson.toJson(otherProfiles));
                othersIntent.putExtra("PLAN_ITEM_DETAILS", gson.toJson(planItem));
                PlanDetails.this.startActivity(othersIntent);

                //Analytics
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Plan Details")
                        .setAction("Screen Viewed")
                        .setLabel("Others List")
                        .build());
            }
        });
    }

    /**
     * Scans every state of the plan and labels the row from the entry whose member equals the
     * profile's id. If several entries match, the last one wins. Codes without a case, for example
     * -1 or 5, leave the text untouched. The states list is non-null here, because rows exist only
     * after profiles were fetched from a non-empty states list.
     */
    private void setGoingStatus(TextView statusView, Profile profile) {

        for (States states : planItem.getStates()) {
            if (states.getMember().equals(profile.getProfileInfo().getProfileId())) {
                switch (states.getState()) {
                    case -4:
                        statusView.setText(R.string.departed);
                        break;
                    case -2:
                        statusView.setText(R.string.not_going);
                        break;
                    case 0:
                        statusView.setText(R.string.no_relation);
                        break;
                    case 1:
                        statusView.setText(R.string.interested);
                        break;
                    case 2:
                        statusView.setText(R.string.going);
                        break;
                    case 3:
                        statusView.setText(R.string.on_my_way);
                        break;
                    case 4:
                        statusView.setText(R.string.here);
                        break;
                }
            }
        }

    }

    /**
     * Builds the owner's popup with two entries, edit at position 0 and cancel at position 1. It
     * is anchored to editButton, so setupDetails must bind that button first.
     */
    private void setupEditMenu() {

        ArrayList<String> listItems = new ArrayList<>();
        Collections.addAll(listItems, new String[]{
                getString(R.string.edit_plan),
                getString(R.string.cancel_plan)
        });

        editPopup = new ListPopupWindow(this);
        editPopup.setAdapter(new ArrayAdapter<String>(this, R.layout.row_plan_detail_edit, listItems));
        editPopup.setWidth(ListPopupWindow.MATCH_PARENT);
        editPopup.setAnchorView(editButton);
        editPopup.setPromptPosition(ListPopupWindow.POSITION_PROMPT_BELOW);

        //Alignment hack
        editButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Left and width are known only after layout, so the offset is set on the first
                // global layout, and the listener then removes itself so that it runs once. For
                // example, a button at left 900 px and 96 px wide gives an offset of -996 px.
                editPopup.setHorizontalOffset((editButton.getLeft() + editButton.getWidth()) * -1);
                editButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        editPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                listTriangle.setVisibility(View.GONE);
            }
        });

        editPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Colors the tapped row silver before the popup is dismissed.
                view.setBackgroundColor(getResources().getColor(R.color.silver));

                editPopup.dismiss();

                //Edit
                if (position == 0) {
                    //Launch activity with post details
                    Gson gson = new Gson();
                    // The edit entry opens PostActivity with the plan as JSON and leaves this
                    // screen open.
                    Intent postIntent = new Intent(PlanDetails.this, PostActivity.class);
                    postIntent.putExtra("PLAN_ITEM_DETAILS", gson.toJson(planItem));
                    PlanDetails.this.startActivity(postIntent);
                }
                //Cancel
                else if (position == 1) {
                    // The cancel entry asks for confirmation first. Yes cancels the dialog and
                    // sends deletPost. The screen closes only if the delete succeeds, and on
                    // failure it stays as it is.
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(PlanDetails.this);

                    dialogBuilder.setTitle(R.string.are_you_sure)
                            .setMessage(R.string.edit_plan_cancel_msg)
                            .setNegativeButton(R.string.plan_detail_cancel_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            })
                            .setPositiveButton(R.string.plan_detail_cancel_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    //Close the dialog
                                    dialogInterface.cancel();
                                    //Send delete request
                                    AuthenticatedApiClient.getApi().deletPost(planItem.getId()).enqueue(new RetrofitCallback<RestResponse>() {
                                        @Override
                                        public void handleResponse(Response<RestResponse> response) {
                                            super.handleResponse(response);
                                            if (response.isSuccessful()) {
                                                finish();
                                            }
                                        }
                                    });
                                }
                            });

                    // getButton returns null until the dialog has been shown, so the button colors
                    // have to be set after show().
                    AlertDialog dialog = dialogBuilder.create();
                    dialog.show();

                    //Style buttons
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.teal));
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.teal));
                }

            }
        });

    }

    @Override
    public String getActivityTitle() {
        // Returns a fixed identifier for this screen to BaseActivity.
        return "android/PlanDetails";
    }

    /**
     * The offset runs from 0 when expanded to minus the total scroll range when collapsed, and
     * fraction is its absolute share of that range. For example, with image_width 100 px,
     * image_final_width 40 px, a range of 300 and an offset of -150, the fraction is 0.5. The
     * image becomes 100 - 60*0.5 = 70 px square, the top margin becomes half of spacing_normal,
     * and the name alpha becomes 0.5.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // If we're scrolling
        if (lastScrollOffset != offset) {

            lastScrollOffset = offset;

            int maxScroll = appBarLayout.getTotalScrollRange();
            int startingSize = getResources().getDimensionPixelSize(R.dimen.image_width);
            int sizeDifference = getResources().getDimensionPixelSize(R.dimen.image_width) - getResources().getDimensionPixelSize(R.dimen.image_final_width);
            float maxDimen = sizeDifference;
            float fraction = (float) Math.abs(offset) / maxScroll;
            float dimenSpan = maxDimen * fraction;
            float finalDimen = startingSize - dimenSpan;

            // New params are built on every change, centered and placed below space_test, so those
            // rules must be repeated here for the image to keep its position.
            RelativeLayout.LayoutParams newLayoutParams = new RelativeLayout.LayoutParams((int) finalDimen, (int) finalDimen);
            newLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            newLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            newLayoutParams.addRule(RelativeLayout.BELOW, R.id.space_test);

            int bottomSpacing = getResources().getDimensionPixelSize(R.dimen.spacing_normal);

            newLayoutParams.setMargins(0, (int) (bottomSpacing * fraction), 0, 0);

            if (!profileImage.getLayoutParams().equals(newLayoutParams)) {
                profileImage.setLayoutParams(newLayoutParams);
            }

            profileNameText.setAlpha(1F - fraction);
        }
    }

    /**
     * onStatusChanged, onProviderEnabled and onProviderDisabled are empty because LocationListener
     * requires them. Only onLocationChanged acts on the updates.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The updates asked for in onCreate and on a granted permission end with this screen.
        locationManager.removeUpdates(this);
    }

    /**
     * Registers GPS when fine location is granted and the network provider when coarse location is
     * granted, each limited to one update per 10000 ms and 10 m of movement. If registration
     * throws, for example for a provider the device lacks, it falls back to the best enabled
     * provider for fine accuracy with no time or distance limits.
     */
    public void requestLocationUpdates() {
        try {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, this);
            }
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, this);
            }
        } catch (Exception e) {
            // Fall back to the best available provider
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            String provider = locationManager.getBestProvider(criteria, true);
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(provider, 0, 0, this);
            }
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(provider, 0, 0, this);
            }
        }

    }

    /**
     * Keeps the fix, and asks for a time estimate only when the description view is bound, the
     * cell is visible and the app is installed. The first estimate in the list is converted from
     * seconds to whole minutes and truncated, so 330 s shows as 5. An empty list leaves the text
     * unchanged.
     */
    @Override
    public void onLocationChanged(Location location) {
        // When receiving a new location, update the Uber time estimate
        currentLocation = location;

        if (uberDescText != null && (uberCell.getVisibility() == View.VISIBLE) && (!uberDescText.getText().equals(getString(R.string.download_uber)))) {
            AuthenticatedApiClient.getApi().getTimeEstimates("YOUR_UBER_SERVER_TOKEN", currentLocation.getLatitude(), currentLocation.getLongitude()).enqueue(new RetrofitCallback<UberTimeEstimateList>() {
                @Override
                public void handleResponse(Response<UberTimeEstimateList> response) {
                    super.handleResponse(response);
                    if (response.isSuccessful() && !response.body().getTimes().isEmpty()) {
                        uberTimeMinutes = TimeUnit.SECONDS.toMinutes(response.body().getTimes().get(0).getEstimate());
                        uberDescText.setText(String.format(getString(R.string.uber_from_you), uberTimeMinutes));
                    }
                }
            });
        }
    }

    /**
     * When the app is installed, it is launched by package name and logged as "Get A Ride".
     * Otherwise the store page opens through the market scheme, and if no activity handles that
     * scheme, the same listing opens over https. That case is logged as "Download Uber".
     */
    private void openUber() {

        if (AlrafenApplication.isUberInstalled) {
            AlrafenApplication.launchPackage(this, "com.ubercab");
            tracker.send(new HitBuilders.EventBuilder().setCategory("Plan Details").setAction("Button Press").setLabel("Get A Ride").build());
        } else {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ubercab")));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ubercab")));
            }
            tracker.send(new HitBuilders.EventBuilder().setCategory("Scene").setAction("Button Press").setLabel("Download Uber").build());
        }
    }

    /**
     * Only request code 1, the coarse location request from onCreate, is handled. Its single
     * result is checked, and when the permission is granted the location manager is fetched again
     * and updates are registered with the new permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Create the location manager
                    locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                    //Check for location
                    requestLocationUpdates();
                }
                return;
            }
        }
    }
}
