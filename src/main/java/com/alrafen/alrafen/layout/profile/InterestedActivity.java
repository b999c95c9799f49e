/*
 * Shows the profiles that marked a given post as interested and lets the user open a chat with any
 * of them. onCreate reads the post id from the STATUS_ID extra, wires the views and starts
 * loadInterested. loadInterested sends the request under the user's default profile. A successful
 * reply fills interestedProfiles and hands it to showProfiles, which rebuilds one row per profile
 * and switches between the results and no-results views. Tapping a row's chat icon goes through
 * openChat to ChatActivity.
 */
package com.alrafen.alrafen.layout.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.chat.ChatActivity;
import com.alrafen.alrafen.layout.chat.ChatFragment;
import com.alrafen.alrafen.model.Profile;
import com.alrafen.alrafen.model.User;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.model.timeline.InterestedResponse;
import com.alrafen.alrafen.view.BaseActivity;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

import unnamed.AuthenticatedApiClient;
import unnamed.ImageUtils;
import unnamed.RetrofitCallback;

public class InterestedActivity extends BaseActivity {

    User user;
    /**
     * Collects the profiles from loadInterested's successful replies; both the reply handler and
     * clearText render from it.
     */
    ArrayList<Profile> interestedProfiles;
    ArrayList<Profile> allProfiles;
    /**
     * Post id from the STATUS_ID extra, which MyProfileActivity puts there; loadInterested sends
     * it with the request.
     */
    String statusId;
    LinearLayout friendsList;
    View loadingView;
    View resultsContainer;
    View noResultsView;
    View friendsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Content transitions have to be requested before setContentView. The fade leaves out the
        // status and navigation bar backgrounds, so they stay still while the screen fades in and
        // out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            Fade fade = new Fade();
            fade.excludeTarget(android.R.id.statusBarBackground, true);
            fade.excludeTarget(android.R.id.navigationBarBackground, true);
            getWindow().setEnterTransition(fade);
            getWindow().setExitTransition(fade);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_interested);

        Intent intent = getIntent();
        statusId = intent.getStringExtra("STATUS_ID");

        friendsContainer = findViewById(R.id.search_friends_container);
        friendsList = (LinearLayout) friendsContainer.findViewById(R.id.search_friends_list);
        user = UserService.get();
        interestedProfiles = new ArrayList<>();
        allProfiles = new ArrayList<>();


        setupToolbar(R.drawable.ic_back_arrow_purple);
        setTitle("Interested");

        loadingView = findViewById(R.id.search_loading);
        noResultsView = findViewById(R.id.search_no_results);
        resultsContainer = findViewById(R.id.search_results_container);

        // Stays hidden until showProfiles receives an empty list.
        noResultsView.setVisibility(View.GONE);

        final ScrollView scrollView = (ScrollView) findViewById(R.id.search_scroll_view);

        //Logic to dismiss a keyboard when you start to scroll
        ViewTreeObserver vto = scrollView.getViewTreeObserver();
        // Fires on any scroll in the view tree, so the soft keyboard closes as soon as the list
        // moves.
        vto.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                //Dismiss the keyboard when scrolling
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(scrollView.getWindowToken(), 0);
            }
        });
        loadInterested();
    }

    @Override
    public String getActivityTitle() {
        return "android/Interested";
    }

    /**
     * Bound as a view callback; it re-renders the full loaded list.
     */
    public void clearText(View v) {
        showProfiles(interestedProfiles);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void loadInterested() {
        resultsContainer.setVisibility(View.VISIBLE);
        findViewById(R.id.search_friends_container).setVisibility(View.VISIBLE);
        // The request is made on behalf of the user's default profile, not the profile that wrote
        // the post.
        String profileId = UserService.get().getDefaultProfile().getId();
        Call<InterestedResponse> call = AuthenticatedApiClient.getApi().getInterested(profileId, statusId);
        call.enqueue(new RetrofitCallback<InterestedResponse>() {
            @Override
            public void handleResponse(Response<InterestedResponse> response) {
                super.handleResponse(response);
                // On a failed reply nothing changes, so the screen keeps whatever it showed
                // before.
                if (response.isSuccessful()) {
                    ArrayList<Profile> responses = response.body().getInterested();

                    // The blank rows added in this loop are removed again and rebuilt with names
                    // and avatars by showProfiles.
                    friendsList.removeAllViews();
                    for (Profile profile : responses) {
                        final View row = getLayoutInflater().inflate(R.layout.row_interested_item, friendsList, false);
                        interestedProfiles.add(profile);
                        friendsList.addView(row);
                    }
                    showProfiles(interestedProfiles);
                }

            }

            @Override
            public void onFinished() {
                super.onFinished();
            }
        });
    }

    /**
     * Renders the given list from scratch. With an empty list, the results and friends containers
     * are hidden and noResultsView is shown. With three profiles, the containers are shown with
     * three rows.
     */
    private void showProfiles(final ArrayList<Profile> profiles) {
        int size = profiles.size();
        resultsContainer.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
        noResultsView.setVisibility(size <= 0 ? View.VISIBLE : View.GONE);

        findViewById(R.id.search_friends_container).setVisibility(profiles.size() > 0 ? View.VISIBLE : View.GONE);


        if (profiles.size() > 0) {
            friendsContainer.setVisibility(View.VISIBLE);


            friendsList.removeAllViews();
            for (final Profile profile : profiles) {
                View row = getLayoutInflater().inflate(R.layout.row_interested_item, friendsList, false);
                TextView nameView = (TextView) row.findViewById(R.id.profile_name);
                // A profile without profile info keeps the row layout's default name and image.
                if (profile.getProfileInfo() != null) {
                    String name = profile.getProfileInfo().getFirstLast();
                    nameView.setText(name);

                    ImageUtils.loadAvatarOrPlaceholder(this, (ImageView) row.findViewById(R.id.profile_image),
                            profile
                                    .getProfileInfo().getProfileImage(),
                            profile.getProfileInfo().getGender());
                }
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                ((ImageView) row.findViewById(R.id.ivChat)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chat uses the channel stored on the profile's friend request.
                        openChat(profile, profile.getFriendRequest().getChannel());
                    }
                });


                friendsList.addView(row);
            }
        } else {
            friendsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Hands the profile to the chat screen in two ways: through static fields on ChatFragment and
     * ChatActivity, and through intent extras. The static fields are set before startActivity, so
     * they are in place when the chat opens.
     */
    public void openChat(Profile profile, String channelId) {
        ChatFragment.currentUser = profile.getUser();
        ChatFragment.currentGender = profile.getProfileInfo().getGender();
        ChatActivity.initialProfile = profile;
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("PROFILE_ID", profile.getProfileInfo().getProfileId());
        intent.putExtra("USER_NAME", profile.getProfileInfo().getFirstLast());
        intent.putExtra("PROFILE_IMAGE", profile.getProfileInfo().getProfileImage());
        intent.putExtra("CHANNEL_ID", channelId);
        startActivity(intent);
    }
}
