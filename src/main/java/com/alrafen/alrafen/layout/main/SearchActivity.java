/*
 * Searches users as the query is typed and lists the results in a friends section and a public
 * section. Each edit of the search field goes through the text watcher to search(), which cancels
 * any request still in flight, shows the loading state and enqueues a new API call. Its callback
 * sorts the returned profiles by type into two reusable lists and passes them to populateResults,
 * which rebuilds the rows. onResume runs the current query again, so the results are refreshed
 * when the user comes back from a profile screen.
 */
package com.alrafen.alrafen.layout.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.transition.Fade;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.layout.profile.ProfileActivity;
import com.alrafen.alrafen.layout.profile.PublicProfileActivity;
import com.alrafen.alrafen.model.Profile;
import com.alrafen.alrafen.model.SearchResponse;
import com.alrafen.alrafen.model.User;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.view.BaseActivity;
import com.alrafen.alrafen.view.SearchAddButton;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

import unnamed.RetrofitCallback;
import unnamed.AuthenticatedApiClient;
import unnamed.ImageUtils;

public class SearchActivity extends BaseActivity {

    User user;
    /**
     * Reused across searches. Both lists are cleared before a successful response is sorted into
     * them, so they only hold the latest results.
     */
    ArrayList<Profile> friendResults;
    ArrayList<Profile> publicResults;

    EditText searchField;
    View loadingView;
    View noResultsView;
    View resultsContainer;
    View clearButton;

    /**
     * The latest request, kept so the next search can cancel it before it starts another one.
     */
    Call<SearchResponse> searchCall;
    Tracker tracker;

    /**
     * Only afterTextChanged does anything. Every edit runs a search, including the setText("")
     * calls in onCreate and clearText.
     */
    TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            // An empty field makes the clear button INVISIBLE rather than GONE, so it keeps its
            // space in the layout.
            clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            // The label is updated before the search starts, so the loading view names the query
            // being fetched.
            showLoadingText(s.toString());
            search(s.toString());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application context is cast to the app class to reach the shared analytics tracker.
        // One event records each entry into search.
        AlrafenApplication application = (AlrafenApplication) AlrafenApplication.getAppContext();
        tracker = application.getGoogleTracker();tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Scene")
                .setAction("Button Press")
                .setLabel("Search")
                .build());
        // requestFeature must run before any content is set, so this block comes before
        // super.onCreate and setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Use a Fade transition if API level is at least Lollipop.
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            Fade fade = new Fade();
            // The system bar backgrounds are excluded so that they are not faded along with the
            // content.
            fade.excludeTarget(android.R.id.statusBarBackground, true);
            fade.excludeTarget(android.R.id.navigationBarBackground, true);

            // Set the enter and exit transitions.
            getWindow().setEnterTransition(fade);
            getWindow().setExitTransition(fade);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        user = UserService.get();
        friendResults = new ArrayList<>();
        publicResults = new ArrayList<>();

        setupToolbar(R.drawable.ic_back_arrow_purple);

        searchField = (EditText) findViewById(R.id.search_field);
        clearButton = findViewById(R.id.btn_clear_text);
        loadingView = findViewById(R.id.search_loading);
        noResultsView = findViewById(R.id.search_no_results);
        resultsContainer = findViewById(R.id.search_results_container);
        // Both result views start hidden. populateResults decides which one is shown once a
        // response arrives.
        resultsContainer.setVisibility(View.GONE);
        noResultsView.setVisibility(View.GONE);
        final ScrollView scrollView =(ScrollView)findViewById(R.id.search_scroll_view);


        // Hide the keyboard while the results are scrolled.
        scrollView.getViewTreeObserver()
                  .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                      @Override
                      public void onScrollChanged() {
                          // Every scroll change asks the input method to hide the keyboard for
                          // this window.
                          InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                          imm.hideSoftInputFromWindow(scrollView.getWindowToken(), 0);

                      }
                  });


        searchField.addTextChangedListener(searchWatcher);
        // The watcher is already registered, so this runs search(""). That sets the empty state:
        // loading is off and the results are hidden.
        searchField.setText("");

    }

    @Override
    public String getActivityTitle() {
        return "android/Search";
    }

    /**
     * Takes a View so it can be wired as a click handler. Clearing goes through the watcher, which
     * hides the clear button and resets the results.
     */
    public void clearText(View view) {
        searchField.setText("");
    }


    /**
     * The progress bar is looked up on each call and may be absent. While loading, the results
     * container is hidden. Passing false shows it, and populateResults then sets it again by
     * result count.
     */
    public void showLoading(boolean loading) {

        ProgressBar bar = (ProgressBar) findViewById(R.id.progress_bar);
        if(bar != null) {
            bar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        }
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        resultsContainer.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    public void showLoadingText(String text) {
        TextView textView = (TextView) findViewById(R.id.search_loading_text);
        if(textView != null) {
            // The query is formatted into the loading string resource. For "ann", the label
            // contains "ann".
            textView.setText(getString(R.string.search_loading_label, text));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
            tracker.setScreenName("Search");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Only a non-empty query is searched again. On first launch the field is empty, so no
        // extra request is made.
        if (!TextUtils.isEmpty(searchField.getText().toString())) {
            search(searchField.getText().toString());
        }
    }

    /**
     * An empty query makes no request and leaves loading and results hidden. A non-empty query
     * hides the no-results view, shows loading and replaces searchCall.
     */
    public void search(final String query) {
        if (searchCall != null) {
            searchCall.cancel();
        }

        noResultsView.setVisibility(View.GONE);

        if (query.length() < 1) {
            showLoading(false);
            resultsContainer.setVisibility(View.GONE);
        } else {
            showLoading(true);
            searchCall = AuthenticatedApiClient.getApi().searchUsers(query);
            searchCall.enqueue(new RetrofitCallback<SearchResponse>() {
                @Override
                public void handleResponse(Response<SearchResponse> response) {
                    super.handleResponse(response);
                    // Loading is stopped for any response that reaches this callback. An
                    // unsuccessful one leaves the lists and rows from the previous search in
                    // place.
                    showLoading(false);
                    if (response.isSuccessful()) {
                        friendResults.clear();
                        publicResults.clear();
                        for (Profile profile : response.body().getUsers()) {
                            // Profiles whose type is neither "friend" nor "public" are dropped.
                            // For example, a response typed friend, public, self gives one friend
                            // and one public result.
                            if(profile.getType().equals("friend")) {
                                friendResults.add(profile);
                            }
                            if(profile.getType().equals("public")) {
                                publicResults.add(profile);
                            }
                        }
                        // The query is passed on so each row can bold the part of the name that
                        // matched.
                        populateResults(friendResults, publicResults, query);
                    }
                }
            });
        }
    }

    /**
     * Rebuilds both sections from scratch. For example, 2 friends and 0 public results make the
     * results container and friends section visible, hide the add-friends section, and keep the
     * no-results view gone.
     */
    private void populateResults(ArrayList<Profile> friendResults, ArrayList<Profile> publicResults, final String query) {

        int totalResults = friendResults.size() + publicResults.size();
        resultsContainer.setVisibility(totalResults > 0 ? View.VISIBLE : View.GONE);
        noResultsView.setVisibility(totalResults <= 0 ? View.VISIBLE : View.GONE);

        findViewById(R.id.search_friends_container).setVisibility(friendResults.size() > 0 ? View.VISIBLE : View.GONE);

        View friendContainer = findViewById(R.id.search_friends_container);
        if(friendResults.size() > 0) {
            friendContainer.setVisibility(View.VISIBLE);
            LinearLayout friendList = (LinearLayout) friendContainer.findViewById(R.id.search_friends_list);
            // Rows from the previous search are removed so they don't pile up under the new ones.
            friendList.removeAllViews();
            for (final Profile friend : friendResults) {
                View row = getLayoutInflater().inflate(R.layout.row_search_item, friendList, false);

                TextView profileName = (TextView) row.findViewById(R.id.profile_name);
                // Uses the first-and-last name from the profile info when it exists, and otherwise
                // the profile's own name.
                if(friend.getProfileInfo()==null) {
                    highlightMatch(profileName, friend.getFirstlast(), query, new StyleSpan(Typeface.BOLD));
                } else {
                    highlightMatch(profileName, friend.getProfileInfo().getFirstLast(), query, new StyleSpan(Typeface.BOLD));
                }
                ImageView profileImageView = (ImageView) row.findViewById(R.id.profile_image);
                // Without profile info the row keeps the layout's image.
                if(friend.getProfileInfo()!=null) {
                    // Friend rows use the grey placeholder, while public rows use the plain one.
                    ImageUtils.loadAvatarOrGreyPlaceholder(this, profileImageView,
                            friend.getProfileInfo().getProfileImage(),friend.getProfileInfo().getGender() );
                }
                SearchAddButton addDeleteButton = (SearchAddButton) row.findViewById(R.id.btn_search_add);
                addDeleteButton.setProfile(friend);

                addDeleteButton.setType(friend.getType()!="self"
                    ? SearchAddButton.ButtonState.FRIEND
                    : SearchAddButton.ButtonState.FRIEND);

                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent;
                        // A friend opens the full profile screen. Any other type opens the public
                        // profile. Both pass the id taken from the profile info.
                        if(friend.getType().equals("friend")) {
                            tracker.send(
                                    new HitBuilders.EventBuilder()
                                            .setCategory("Search")
                                            .setAction("List Item Selected")
                                            .setLabel("View Friend's Profile")
                                            .build());
                            intent = new Intent(SearchActivity.this, ProfileActivity.class);
                        } else {
                            tracker.send(
                                    new HitBuilders.EventBuilder()
                                            .setCategory("Search")
                                            .setAction("List Item Selected")
                                            .setLabel("View Public Profile")
                                            .build());
                            intent = new Intent(SearchActivity.this, PublicProfileActivity.class);
                        }
                        intent.putExtra("PROFILE_ID", friend.getProfileInfo().getProfileId());
                        startActivity(intent);
                    }
                });
                friendList.addView(row);
            }
        } else {
            friendContainer.setVisibility(View.GONE);
        }

        View addFriendContainer = findViewById(R.id.search_add_friends_container);

        if(publicResults.size() > 0) {
            addFriendContainer.setVisibility(View.VISIBLE);
            LinearLayout suggestedList = (LinearLayout) addFriendContainer.findViewById(R.id.search_add_friends_list);
            suggestedList.removeAllViews();
            for (final Profile profile : publicResults) {
                View row = getLayoutInflater().inflate(R.layout.row_search_item, suggestedList, false);

                TextView profileName = (TextView) row.findViewById(R.id.profile_name);
                profileName.setText(profile.getName());
                if(profile.getProfileInfo()==null) {
                    highlightMatch(profileName, profile.getFirstlast(), query, new StyleSpan(Typeface.BOLD));
                } else {
                    highlightMatch(profileName, profile.getProfileInfo().getFirstLast(), query, new StyleSpan(Typeface.BOLD));
                }
                ImageView profileImageView = (ImageView) row.findViewById(R.id.profile_image);
                if(profile.getProfileInfo()!=null) {
                    ImageUtils.loadAvatarOrPlaceholder(this, profileImageView,
                            profile.getProfileInfo().getProfileImage(), profile.getProfileInfo().getGender());
                }

                // Public rows always open the public profile screen, whatever state the add button
                // is in.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SearchActivity.this, PublicProfileActivity.class);
                        intent.putExtra("PROFILE_ID", profile.getProfileInfo().getProfileId());
                        startActivity(intent);
                    }
                });

                final SearchAddButton addDeleteButton = (SearchAddButton) row.findViewById(R.id.btn_search_add);
                addDeleteButton.setProfile(profile);

                // Picks the button state from the request direction. "incoming" with a request
                // that is not revoked gives INCOMING, and "outgoing" gives OUTGOING. Anything else
                // gives NOT_FRIEND, so "incoming" with a revoked request ends up as NOT_FRIEND.
                addDeleteButton.setType(profile.getType()!="self"
                        && profile.getDirection().equals("incoming")
                        && !profile.getFriendRequest().isRevoked()
                        ? SearchAddButton.ButtonState.INCOMING
                        : profile.getType()!="self"
                        && profile.getDirection().equals("outgoing")
                        ? SearchAddButton.ButtonState.OUTGOING
                        : SearchAddButton.ButtonState.NOT_FRIEND);

                // The request id is only handed to the button when the friend request has one.
                if(profile.getFriendRequest().getId()!=null) {
                    addDeleteButton.setFriendRequestID(profile.getFriendRequest().getId());
                }
                suggestedList.addView(row);
            }
        } else {
            addFriendContainer.setVisibility(View.GONE);
        }
    }


    // Applies the style to the first case-insensitive occurrence of the query.
    void highlightMatch(TextView textView, String text, String query, StyleSpan style) {

        // Both strings are lowercased with Locale.US so the index found in the lowered text marks
        // the span in the original. For example, text "Anna Smith" and query "sm" give start 5, so
        // characters 5 to 7 are bold.
        SpannableStringBuilder result = new SpannableStringBuilder(text);
        String textLower = text.toLowerCase(Locale.US);
        String queryLower = query.toLowerCase(Locale.US);
        if (textLower.contains(queryLower)) {
            int start = textLower.indexOf(queryLower);
            result.setSpan(style, start, start + queryLower.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        textView.setText(result);
    }
}
