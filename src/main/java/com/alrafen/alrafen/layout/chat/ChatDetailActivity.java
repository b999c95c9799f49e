/*
 * Shows a read-only list of the profiles held in ChatActivity's static selectedProfiles list, with
 * one row per distinct profile. onCreate sets up a fade transition, binds the views and calls
 * loadFriends. loadFriends copies the selected profiles into friends, removes duplicates in place
 * and passes the list to showFriends, which builds the rows. Each row shows only a name and an
 * avatar, and its chat icon is hidden.
 */
package com.alrafen.alrafen.layout.chat;

import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.model.Profile;
import com.alrafen.alrafen.model.User;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.view.BaseActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import unnamed.ImageUtils;

public class ChatDetailActivity extends BaseActivity {

    View loadingView;
    View noResultsView;
    View resultsContainer;
    View friendsContainer;
    LinearLayout friendsList;


    String statusId;
    String channelId;

    ArrayList<Profile> pendingFriends = new ArrayList<>();
    ArrayList<Profile> friends;
    ArrayList<Profile> selectedFriends;

    // user
    User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so the fade is set up
        // before super.onCreate and setContentView. The status and navigation bar backgrounds are
        // excluded, so only the content fades.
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

        // getStringExtra returns null for either extra if the launching intent did not set it.
        statusId = getIntent().getStringExtra("STATUS_ID");

        friendsContainer = findViewById(R.id.search_friends_container);
        friendsList = (LinearLayout) friendsContainer.findViewById(R.id.search_friends_list);

        channelId = getIntent().getStringExtra("CHANNEL_ID");

        user = UserService.get();
        friends = new ArrayList<>();
        selectedFriends = new ArrayList<>();

        setupToolbar(R.drawable.ic_back_arrow_purple);

        setTitle("Details");

        loadingView = findViewById(R.id.search_loading);
        noResultsView = findViewById(R.id.search_no_results);
        resultsContainer = findViewById(R.id.search_results_container);
        // Starts hidden, and showFriends sets its final state once the list is known.
        noResultsView.setVisibility(View.GONE);

        loadFriends();
    }

    @Override
    public String getActivityTitle() {
        return "android/Chat Detail";
    }

    /**
     * Shows the full friends list again. The view argument is not used.
     */
    public void clearText(View view) {
        showFriends(friends);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void loadFriends() {
        resultsContainer.setVisibility(View.VISIBLE);
        findViewById(R.id.search_friends_container).setVisibility(View.VISIBLE);

        friendsList.removeAllViews();
        // Reads selectedProfiles as it stands when this runs. Rows inflated here are added to
        // friendsList, but showFriends clears friendsList before it builds its own rows whenever
        // the list is non-empty.
        for (Profile p : ChatActivity.selectedProfiles) {
            View v = getLayoutInflater().inflate(R.layout.row_interested_item, friendsList, false);

            friends.add(p);
            friendsList.addView(v);
        }
        showFriends(removeDuplicates(friends));

    }

    /**
     * Uses a HashSet, so Profile's equals and hashCode decide what counts as a duplicate, and the
     * result comes back in set iteration order rather than the original order. The argument is
     * cleared and refilled in place, and the same list is returned, so the caller's friends field
     * changes too. Example: [A, B, A] becomes A and B, in some order.
     */
    public ArrayList<Profile> removeDuplicates(ArrayList<Profile> profilearr) {
        Set<Profile> set = new HashSet<Profile>();
        set.addAll(profilearr);
        profilearr.clear();
        profilearr.addAll(set);
        return profilearr;
    }

    /**
     * An empty list shows the no-results view and hides both containers. Otherwise the rows are
     * rebuilt from scratch, and the name and avatar stay blank when getProfileInfo is null.
     */
    private void showFriends(final ArrayList<Profile> profiles) {
        // All three visibilities come from the same count. A count above zero shows the list and
        // hides the no-results view, and zero does the reverse.
        final int resultCount = profiles.size();
        resultsContainer.setVisibility(resultCount > 0 ? View.VISIBLE : View.GONE);
        noResultsView.setVisibility(resultCount > 0 ? View.GONE : View.VISIBLE);
        findViewById(R.id.search_friends_container).setVisibility(profiles.size() > 0 ? View.VISIBLE : View.GONE);
        LayoutInflater mInflater = getLayoutInflater();

        if (profiles.size() > 0) {
            friendsContainer.setVisibility(View.VISIBLE);
            friendsList.removeAllViews();
            for (final Profile profile : profiles) {
                View v = mInflater.inflate(R.layout.row_interested_item, friendsList, false);

                TextView profileName = (TextView) v.findViewById(R.id.profile_name);
                if (profile.getProfileInfo() != null) {
                    profileName.setText(profile.getProfileInfo().getFirstLast());
                    ImageUtils.loadAvatarOrGreyPlaceholder(ChatDetailActivity.this, (ImageView) v.findViewById(R.id.profile_image), profile.getProfileInfo().getProfileImage(), profile.getProfileInfo().getGender());
                }

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

                ((ImageView) v.findViewById(R.id.ivChat)).setVisibility(View.GONE);

                friendsList.addView(v);
            }
        } else {
            friendsContainer.setVisibility(View.GONE);
        }
    }

}
