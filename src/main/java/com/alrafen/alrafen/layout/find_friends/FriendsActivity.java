/*
 * Search screen for people. While the search field is empty it shows the user's friend list from
 * the server. Once text is typed it asks the server for matching users and splits the hits into a
 * friends section and a suggested section. Text changes reach both paths through searchWatcher,
 * and onResume re-runs whichever path fits the current text. Both asynchronous callbacks write
 * into the shared profile lists and switch the same container views, so the response that arrives
 * last decides what is shown. Only the search request is held and cancelled; friend-list requests
 * are not tracked.
 */
package com.alrafen.alrafen.layout.find_friends;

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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.layout.main.MainActivity;
import com.alrafen.alrafen.layout.profile.ProfileActivity;
import com.alrafen.alrafen.layout.profile.PublicProfileActivity;
import com.alrafen.alrafen.model.Profile;
import com.alrafen.alrafen.model.SearchResponse;
import com.alrafen.alrafen.model.User;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.model.friend.Friends;
import com.alrafen.alrafen.model.friend.FriendsResponse;
import com.alrafen.alrafen.view.BaseActivity;
import com.alrafen.alrafen.view.SearchAddButton;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

import unnamed.RetrofitCallback;
import unnamed.AuthenticatedApiClient;
import unnamed.ImageUtils;

/**
 * Extends BaseActivity, which supplies setupToolbar and declares the getActivityTitle overridden
 * below.
 */
public class FriendsActivity extends BaseActivity {

    EditText searchField;
    ImageView clearButton;
    View loadingView;
    View noResultsView;
    /**
     * Parent of both the friends and the suggested sections. noResultsView always takes the
     * opposite state whenever result counts are applied.
     */
    View resultsContainer;
    User user;
    /**
     * Hits of the last successful search, split by the profile's type string: "friend" goes here
     * and "public" goes to publicResults. A profile of any other type lands in neither list.
     */
    ArrayList<Profile> friendResults;
    ArrayList<Profile> publicResults;
    /**
     * Profiles from the last successful friend-list load, shown while the search text is empty.
     */
    ArrayList<Profile> friends;
    Tracker tracker;

    /**
     * The latest search request, kept so that the next text change or a cleared field can cancel
     * it before its answer replaces the rows.
     */
    Call<SearchResponse> searchCall;

    /**
     * Sets up the window transition, then the views. Results start hidden, and the text watcher is
     * attached last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //everything to do with our analytics
        tracker = ((AlrafenApplication)AlrafenApplication.getAppContext()).getGoogleTracker();
        // Sent on each onCreate, so an activity recreated by the system logs this event again.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Scene")
                .setAction("Button Press")
                .setLabel("Search")
                .build());

        //transition stuff
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Window features must be requested before content is set, which is why this block
            // runs ahead of super.onCreate and setContentView.
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            Fade fade = new Fade();
            // Leaves the status and navigation bar backgrounds out of the fade.
            fade.excludeTarget(android.R.id.statusBarBackground, true);
            fade.excludeTarget(android.R.id.navigationBarBackground, true);
            getWindow().setEnterTransition(fade);
            getWindow().setExitTransition(fade);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friends);
        setTitle("Friends");

        user = UserService.get();
        friendResults = new ArrayList<Profile>();
        publicResults = new ArrayList<Profile>();
        friends = new ArrayList<Profile>();



        setupToolbar(R.drawable.ic_arrow_back_black);

        searchField = (EditText)findViewById(R.id.search_field);
        clearButton = (ImageView)findViewById(R.id.ivClearText);
        // setText("") runs afterTextChanged synchronously, which loads friends and sets the button
        // INVISIBLE. The next line then sets GONE, so the button ends up GONE rather than
        // INVISIBLE.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchField.setText("");
                clearButton.setVisibility(View.GONE);
            }
        });

        loadingView = findViewById(R.id.search_loading);
        noResultsView = findViewById(R.id.search_no_results);

        resultsContainer = findViewById(R.id.search_results_container);
        // Both result areas start hidden. On first start the field is empty, so onResume's
        // loadFriends is what first fills the screen.
        resultsContainer.setVisibility(View.GONE);
        noResultsView.setVisibility(View.GONE);

        //search field stuff
        final ScrollView scrollView = (ScrollView) findViewById(R.id.search_scroll_view);
        // Any scroll change of the results view hides the soft keyboard.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(scrollView.getWindowToken(), 0);
            }
        });


        searchField.addTextChangedListener(searchWatcher);
    }

    /**
     * Takes a View to fit a click-handler signature. Starts MainActivity as a new activity; this
     * one is not finished.
     */
    public void startClose(View view) {
        Intent i = new Intent (this, MainActivity.class);
        startActivity(i);
    }

    public void startAddContacts(View view) {
        Intent i = new Intent (this, ContactsActivity.class);
        startActivity(i);
    }

    @Override
    public String getActivityTitle() {
        // FriendsFragment builds its own screen name by appending to its host activity's value of
        // this method.
        return "android/Search";
    }

    /**
     * Same effect on the lists as the clear button, through afterTextChanged, but the button's
     * visibility is left to the watcher, which sets it INVISIBLE.
     */
    public void clearText(View view) {
        searchField.setText("");
    }
    TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // INVISIBLE keeps the button's space in the layout while the field is empty.
            clearButton.setVisibility(editable.length()>0? View.VISIBLE:View.INVISIBLE);
            // Empty text does two things. It starts the friend list load, and searchUsers then
            // cancels any pending search and hides the results. The friend list reappears when its
            // own call returns.
            if (editable.length()==0) loadFriends();
            // Each keystroke sends a new request. For example, typing "a" then "n" first searches
            // "a" and then "an", and the "a" request is cancelled in searchUsers.
            updateLoadingText(editable.toString());
            searchUsers(editable.toString());
        }
    };

    /**
     * Fills the search_loading_label resource with the text. The null check skips the update when
     * the layout has no such view.
     */
    public void updateLoadingText(String text) {
        TextView textView = (TextView)(findViewById(R.id.search_loading_text));
        if (textView != null) {
            textView.setText(getString(R.string.search_loading_label, text));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        tracker.setScreenName("Search");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        if(!TextUtils.isEmpty(searchField.getText().toString())) {
            searchUsers(searchField.getText().toString());
        }else{
            loadFriends();
        }
    }

    /**
     * Any in-flight search is cancelled first, so an older answer cannot overwrite rows for newer
     * text. Empty text hides the results and the suggested section without a request; other text
     * is searched and its hits are passed to showResults.
     */
    public void searchUsers(final String search) {
        if (searchCall != null) {
            searchCall.cancel();
        }

        // Hidden right away; only a response with zero hits shows it again.
        noResultsView.setVisibility(View.GONE);

        if (search.length() < 1) {
            resultsContainer.setVisibility(View.GONE);
            // The public hits of the last search go with its text.
            publicResults.clear();
            findViewById(R.id.search_add_friends_container).setVisibility(View.GONE);
        }

        else {
            searchCall = AuthenticatedApiClient.getApi().searchUsers(search);
            searchCall.enqueue(new RetrofitCallback<SearchResponse>() {
                @Override
                public void handleResponse(Response<SearchResponse> response) {
                    super.handleResponse(response);

                    // A failed response leaves the lists and rows from before unchanged.
                    if (response.isSuccessful()) {
                        // Both lists are cleared first, so they reflect only this response. For
                        // example, hits typed friend, public and friend give friendResults 2
                        // entries and publicResults 1.
                        friendResults.clear();
                        publicResults.clear();
                        ArrayList<Profile> profiles = response.body().getUsers();
                        for(Profile profile: profiles){
                            if(profile.getType().equals("friend")){
                                friendResults.add(profile);
                            }
                            if(profile.getType().equals("public")){
                                publicResults.add(profile);
                            }

                        }

                        // search is the text this request was made with; it is used to bold the
                        // matching part of each name.
                        showResults(friendResults, publicResults, search);
                    }
                }
            });
        }
    }

    /**
     * Rebuilds both sections from scratch: removeAllViews drops the old rows, then one
     * row_search_item is inflated per profile. With 0 friends and 2 public hits, the container
     * shows with only the suggested section visible.
     */
    private void showResults(final ArrayList<Profile> friends, final ArrayList<Profile> publicResults, final String search) {

        int friendsLength = friends.size();
        int publicResultsLength = publicResults.size();
        resultsContainer.setVisibility((friendsLength + publicResultsLength > 0)?View.VISIBLE:View.GONE);
        noResultsView.setVisibility((friendsLength + publicResultsLength > 0)?View.GONE:View.VISIBLE);

        findViewById(R.id.search_friends_container).setVisibility(friends.size() > 0 ? View.VISIBLE : View.GONE);
        View searchFriendsContainer = findViewById(R.id.search_friends_container);
        if (friends.size()>0) {
            searchFriendsContainer.setVisibility(View.VISIBLE);
            LinearLayout friendsList = (LinearLayout)searchFriendsContainer.findViewById(R.id.search_friends_list);
            friendsList.removeAllViews();
            for(final Profile profile : friends) {
                LayoutInflater inflater = FriendsActivity.this.getLayoutInflater();
                // Passing the parent with attachToRoot false gives the row proper layout params;
                // addView at the end attaches it.
                View view = inflater.inflate(R.layout.row_search_item, friendsList, false);

                final TextView nameView = ((TextView)view.findViewById(R.id.profile_name));
                // The name comes from profileInfo when present, otherwise from the profile's own
                // getFirstlast. The avatar is loaded only with profileInfo; rows without it keep
                // whatever the row layout declares.
                if (profile.getProfileInfo() == null) {
                    highlightMatch(nameView, profile.getFirstlast(), search, new StyleSpan(Typeface.BOLD));
                } else {
                    highlightMatch(nameView, profile.getProfileInfo().getFirstLast(), search, new StyleSpan(Typeface.BOLD));
                }
                if (profile.getProfileInfo() != null)
                    ImageUtils.loadAvatarOrGreyPlaceholder(this, (ImageView) view.findViewById(R.id.profile_image), profile.getProfileInfo().getProfileImage(), profile.getProfileInfo().getGender());

                SearchAddButton searchAddButton = (SearchAddButton)view.findViewById(R.id.btn_search_add);
                searchAddButton.setProfile(profile);
                searchAddButton.setType(profile.getType() != "self" ? SearchAddButton.ButtonState.FRIEND : SearchAddButton.ButtonState.FRIEND);

                // Routes by type: "friend" opens ProfileActivity and anything else opens
                // PublicProfileActivity, each logged with its own analytics label.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent;
                        if(profile.getType().equals("friend")) {
                            intent = new Intent(FriendsActivity.this, ProfileActivity.class);
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Search")
                                    .setAction("List Item Selected")
                                    .setLabel("View Friend's Profile")
                                    .build());
                        }
                        else {
                            intent = new Intent(FriendsActivity.this, PublicProfileActivity.class);
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Search")
                                    .setAction("List Item Selected")
                                    .setLabel("View Public Profile")
                                    .build());
                        }

                        // Prefers profileInfo's id and falls back to the profile's own id, in step
                        // with the name fallback above.
                        intent.putExtra("PROFILE_ID", profile.getProfileInfo() == null ? profile.getId() : profile.getProfileInfo().getProfileId());
                        startActivity(intent);
                    }
                });

                friendsList.addView(view);
            }
        } else {
            searchFriendsContainer.setVisibility(View.GONE);
        }

        View searchSuggestedFriendsContainer = findViewById(R.id.search_add_friends_container);
        if (publicResults.size()>0) {
            searchSuggestedFriendsContainer.setVisibility(View.VISIBLE);
            LinearLayout addFriendsList = (LinearLayout)searchSuggestedFriendsContainer.findViewById(R.id.search_add_friends_list);
            addFriendsList.removeAllViews();

            for (final Profile profile : publicResults) {
                LayoutInflater inflater = FriendsActivity.this.getLayoutInflater();
                View view = inflater.inflate(R.layout.row_search_item, addFriendsList, false);

                final TextView nameView = ((TextView)view.findViewById(R.id.profile_name));
                nameView.setText(profile.getName());
                if (profile.getProfileInfo() == null) {
                    highlightMatch(nameView, profile.getFirstlast(), search, new StyleSpan(Typeface.BOLD));
                } else {
                    highlightMatch(nameView, profile.getProfileInfo().getFirstLast(), search, new StyleSpan(Typeface.BOLD));
                }
                if (profile.getProfileInfo() != null)
                    ImageUtils.loadAvatarOrGreyPlaceholder(this, (ImageView) view.findViewById(R.id.profile_image), profile.getProfileInfo().getProfileImage(), profile.getProfileInfo().getGender());

                // Suggested rows open the public profile screen and log no analytics event.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(FriendsActivity.this, PublicProfileActivity.class);
                        intent.putExtra("PROFILE_ID", profile.getProfileInfo() == null ? profile.getId() : profile.getProfileInfo().getProfileId());
                        startActivity(intent);
                    }
                });

                SearchAddButton searchAddButton = (SearchAddButton)view.findViewById(R.id.btn_search_add);
                searchAddButton.setProfile(profile);
                // An unrevoked incoming request gives INCOMING, an outgoing one gives OUTGOING,
                // and anything else gives NOT_FRIEND. For example, "incoming" with a revoked
                // request fails the first test and is not "outgoing", so it becomes NOT_FRIEND.
                // getDirection and getFriendRequest are used unchecked, so every public hit must
                // carry both.
                searchAddButton.setType((profile.getType() != "self" && profile.getDirection().equals("incoming") && !profile.getFriendRequest().isRevoked())? SearchAddButton.ButtonState.INCOMING :
                        (profile.getType() != "self" && profile.getDirection().equals("outgoing")) ? SearchAddButton.ButtonState.OUTGOING :
                                (SearchAddButton.ButtonState.NOT_FRIEND));

                // The request id is passed on only when the server sent one.
                if(profile.getFriendRequest().getId() != null){
                    searchAddButton.setFriendRequestID(profile.getFriendRequest().getId());
                }

                addFriendsList.addView(view);
            }
        } else {
            searchSuggestedFriendsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Friend-list variant used when the search text is empty. It follows the same visibility rules
     * as showResults but builds row_friend rows. It does not touch the suggested-friends section,
     * which searchUsers empties and hides when the text is cleared.
     */
    private void showFriendList(final ArrayList<Profile> friends, final ArrayList<Profile> publicResults, final String search) {

        int friendsLength = friends.size();
        int publicResultsLength = publicResults.size();
        resultsContainer.setVisibility((friendsLength + publicResultsLength > 0)?View.VISIBLE:View.GONE);
        noResultsView.setVisibility((friendsLength + publicResultsLength > 0)?View.GONE:View.VISIBLE);

        findViewById(R.id.search_friends_container).setVisibility(friends.size() > 0 ? View.VISIBLE : View.GONE);
        View searchFriendsContainer = findViewById(R.id.search_friends_container);
        if (friends.size()>0) {
            searchFriendsContainer.setVisibility(View.VISIBLE);
            LinearLayout friendsList = (LinearLayout)searchFriendsContainer.findViewById(R.id.search_friends_list);
            friendsList.removeAllViews();
            for(final Profile profile : friends) {
                LayoutInflater inflater = FriendsActivity.this.getLayoutInflater();
                // row_friend rows get no SearchAddButton setup, unlike search rows.
                View view = inflater.inflate(R.layout.row_friend, friendsList, false);

                final TextView nameView = ((TextView)view.findViewById(R.id.profile_name));
                if (profile.getProfileInfo() == null) {
                    highlightMatch(nameView, profile.getFirstlast(), search, new StyleSpan(Typeface.BOLD));
                } else {
                    highlightMatch(nameView, profile.getProfileInfo().getFirstLast(), search, new StyleSpan(Typeface.BOLD));
                }
                if (profile.getProfileInfo() != null)
                    ImageUtils.loadAvatarOrGreyPlaceholder(this, (ImageView) view.findViewById(R.id.profile_image), profile.getProfileInfo().getProfileImage(), profile.getProfileInfo().getGender());

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent;
                        // The type is still checked here because loadFriends adds every returned
                        // profile whatever its relationship state.
                        if(profile.getType().equals("friend")) {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Search")
                                    .setAction("List Item Selected")
                                    .setLabel("View Friend's Profile")
                                    .build());
                            intent = new Intent(FriendsActivity.this, ProfileActivity.class);
                        }
                        else {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Search")
                                    .setAction("List Item Selected")
                                    .setLabel("View Public Profile")
                                    .build());
                            intent = new Intent(FriendsActivity.this, PublicProfileActivity.class);
                        }

                        intent.putExtra("PROFILE_ID", profile.getProfileInfo() == null ? profile.getId() : profile.getProfileInfo().getProfileId());
                        startActivity(intent);
                    }
                });

                friendsList.addView(view);
            }
        } else {
            searchFriendsContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Sets the text on the text view with the first case-insensitive match of the search styled by the given span.
     */
    void highlightMatch(TextView textView, String text, String search, StyleSpan styleSpan) {
        // text and search must be non-null. Locale.US makes the lowercasing independent of the
        // device locale.
        SpannableStringBuilder styledFullname = new SpannableStringBuilder(text);
        String lower = text.toLowerCase(Locale.US);
        String lowerSearch = search.toLowerCase(Locale.US);
        // Only the first match is styled. For "Ann Lee" and search "lee", index 4 is found and
        // "Lee" (4 to 7) is bolded. An empty search matches at index 0 with a zero-length span, so
        // nothing is bold.
        if (lower.contains(lowerSearch)) {
            int start = lower.indexOf(lowerSearch);
            styledFullname.setSpan(styleSpan, start, start + lowerSearch.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        textView.setText(styledFullname);
    }

    /**
     * Fetches friends of the user's default profile. Each call redraws the friend list when it
     * succeeds.
     */
    public void loadFriends(){
        final String profileid = UserService.get().getDefaultProfile().getId();
        Call<FriendsResponse> call = AuthenticatedApiClient.getApi().getFriends(profileid);

        call.enqueue(new RetrofitCallback<FriendsResponse>() {
            @Override
            public void handleResponse(Response<FriendsResponse> response) {
                super.handleResponse(response);
                if(response.isSuccessful()) {
                    ArrayList<Friends> newFriends = response.body().getFriends();
                    // Cleared only on success, so a failed load keeps the friends shown before.
                    friends.clear();
                    for (Friends f : newFriends) {
                        // Acceptance, with a name to log, only decides whether the log line is
                        // written. Every returned profile is added below.
                        if (f.getIsAccepted() && f.getProfile().getProfileInfo() != null) { //If relationship has been successfully created
                            Log.d("Friend Found", f.getProfile().getProfileInfo().getFirstLast());
                        }

                        friends.add(f.getProfile());
                    }

                    // The empty search string means no bold highlight. publicResults is empty
                    // once the text is cleared, so only friends count toward showing resultsContainer.
                    showFriendList(friends, publicResults,"");

                }
            }

            @Override
            public void onFinished() {
                super.onFinished();
            }
        });

    }



}
