/*
 * Base for activities that have a home toolbar, a search toolbar that can replace it, and a
 * notification badge. Subclasses call initToolbar, and initSearchToolbar if they use search, after
 * their layout is set, because both look up views by id. The toolbars, search text and current
 * activity are stored in static fields so that static helpers such as showSearch and the icon
 * switchers can work without an instance. initToolbar starts a timeline fetch and shows the badge
 * from the default profile's stored count.
 */
package com.alrafen.alrafen.layout.menu;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.main.MainActivity;
import com.alrafen.alrafen.layout.main.MyMenuActivity;
import com.alrafen.alrafen.layout.main.SearchActivity;
import com.alrafen.alrafen.model.Profile;
import com.alrafen.alrafen.model.User;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.model.timeline.TimelineResponse;
import com.alrafen.alrafen.view.BaseActivity;

import retrofit2.Call;
import retrofit2.Response;

import android.support.v4.content.ContextCompat;
import unnamed.RetrofitCallback;
import unnamed.AuthenticatedApiClient;

public abstract class MenuActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {


    public static final Handler handler = new Handler();

    public static Toolbar homeToolbar;
    public static Toolbar searchToolbar;
    public static EditText searchText;
    /**
     * Read once when the class loads and not refreshed afterwards.
     */
    public static User currentUser = UserService.get();
    public static TextView notificationView;
    private static android.widget.ImageView logoView;
    public static Menu menu;
    /**
     * Set by initToolbar to the most recently set-up instance. The static icon helpers use it as
     * their context.
     */
    public static android.app.Activity activity;
    Profile profile;
    int selectedNavItemId;
    int notificationCount;
    Animation fadeOutAnimation;


    /**
     * Gives the navigation icon a click listener that does nothing.
     */
    View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        MenuActivity.menu = menu;
        return true;
    }

    /**
     * Needs initToolbar and initSearchToolbar to have run first, since all three fields are static
     * and are only set there.
     */
    public static void showSearch(String query) {
        homeToolbar.setVisibility(View.GONE);
        searchToolbar.setVisibility(View.VISIBLE);
        searchText.setText(query);
    }

    public void initSearchToolbar(){
        searchToolbar = (Toolbar) findViewById(R.id.toolbar_search_tag);
        searchToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black);
        searchToolbar.setOnMenuItemClickListener(this);
        searchText=(EditText) findViewById(R.id.toolbar_search_et);
        ((ImageView) findViewById(R.id.toolbar_clear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchText.setText("");
            }
        });
    }

    public void initToolbar(Bundle savedInstanceState) {

        // The activity is set first because the fade-out animation is loaded with it as its
        // context.
        activity = this;
        fadeOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
        MenuActivity.homeToolbar = (Toolbar) findViewById(R.id.toolbar);
        logoView = (ImageView) findViewById(R.id.toolbar_logo);
        notificationView = (TextView) findViewById(R.id.toolbarNotification);
        homeToolbar.inflateMenu(R.menu.home);
        homeToolbar.setOnMenuItemClickListener(this);
        homeToolbar.setNavigationOnClickListener(emptyClickListener);

        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MenuActivity.this, MyMenuActivity.class);
                startActivity(intent);
                // Opens the menu screen sliding in from the top, with no exit animation for this
                // screen.
                overridePendingTransition( R.anim.abc_slide_in_top, 0);
            }
        });
        // The fetch runs asynchronously, so the count read just below comes from the stored
        // profile, not from this request.
        fetchNotifications();
        notificationCount = UserService.get().getDefaultProfile().getNotifications();
        if(notificationCount > 0) {
            showNotificationBadge();
        }
        if (savedInstanceState != null) {
            // Restores the selected navigation item, or 0 if it was never saved.
            selectedNavItemId = savedInstanceState.getInt("navItemId", 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the search item is handled. Returning false for other items leaves them to other
        // handlers.
        switch (item.getItemId()) {

            case R.id.action_search:

                // When the feed button is not selected, SearchActivity is opened, with a scene
                // transition on Lollipop and later. When it is selected, the in-place search
                // toolbar is shown with empty text.
                if(!MainActivity.showFeedButton.isSelected()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        startActivity(new Intent(this, SearchActivity.class),
                                ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
                    } else {
                        startActivity(new Intent(this, SearchActivity.class));
                    }
                } else {
                    showSearch("");
                }
                return true;
            default:
                return false;
        }
    }

    public static void showFriendsSearchIcon() {

        // Assumes the search action is item 0 of the home menu.
        homeToolbar.getMenu().
                getItem(0).
                setIcon(ContextCompat.getDrawable(activity, R.drawable.search_friends));


    }

    public static void showSearchIcon() {

        homeToolbar.getMenu().
                getItem(0).
                setIcon(ContextCompat.getDrawable(activity, R.drawable.search));


    }

    /**
     * The logo and the title take turns: showing one hides or clears the other.
     */
    public void showLogo() {
        logoView.setVisibility(View.VISIBLE);
        homeToolbar.setTitle("");
    }

    public void showTitle(String title) {
        logoView.setVisibility(View.GONE);
        homeToolbar.setTitle(title);
    }

    public void showNotificationBadge() {
        // The count is shown as plain text, for example 3 becomes "3".
        notificationView.setText(String.valueOf(notificationCount));
        notificationView.setVisibility(View.VISIBLE);

        // Each call sets a new listener, replacing the previous one. The fade does not change
        // visibility by itself, so the listener hides the badge when it ends.
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                notificationView.setVisibility(View.INVISIBLE);

            }

            public void onAnimationRepeat(Animation animation) {
            }
        });

        notificationView.setVisibility(View.VISIBLE);

        // Hide the badge after three seconds, fading it out when there are notifications.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // notificationCount is read when the delay ends, not when it was posted. If it has
                // dropped to 0 by then, the badge is hidden without fading.
                if (notificationCount == 0) {
                    notificationView.setVisibility(View.INVISIBLE);
                } else {

                    notificationView.startAnimation(fadeOutAnimation);

                }
            }
        }, 3000);
    }
    /**
     * Needs the default profile's id. On success the callback only updates notificationCount from
     * the default profile's stored count (the scene response carries none) and does not redraw the
     * badge.
     */
    public void fetchNotifications() {

        // Kept in a field so the callback can read the stored notification count from it.
        profile = UserService.get().getDefaultProfile();
        final String profileId = UserService.get().getDefaultProfile().getProfileInfo().getProfileId();

        Call<TimelineResponse> call = AuthenticatedApiClient.getApi().getTimeline(profileId);
        call.enqueue(new RetrofitCallback<TimelineResponse>() {
            @Override
            public void handleResponse(Response<TimelineResponse> response) {
                super.handleResponse(response);
                if (response.isSuccessful()) {
                    notificationCount = profile.getNotifications();
                }
            }

            @Override
            public void onFinished() {
                super.onFinished();
            }
        });
    }

}
