/*
 * Lets the user pick a friend to chat with, either from the list of accepted friends or by typing
 * a name. onCreate attaches a TextWatcher to the search field and calls loadFriends. Each edit
 * then calls searchUsers, which cancels any running search and, for a non-empty query, shows only
 * the friend-type hits with the matched part of each name in bold. Emptying the field reloads the
 * friend list instead. Both paths write into the shared friends list and rebuild the rows from
 * scratch, and tapping a row opens ChatActivity on that friend's channel.
 */
package com.alrafen.alrafen.layout.chat;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.model.Profile;
import com.alrafen.alrafen.model.SearchResponse;
import com.alrafen.alrafen.model.User;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.model.friend.Friends;
import com.alrafen.alrafen.model.friend.FriendsResponse;
import com.alrafen.alrafen.view.BaseActivity;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

import unnamed.AuthenticatedApiClient;
import unnamed.ImageUtils;
import unnamed.RetrofitCallback;

public class SearchChatFriendsActivity extends BaseActivity {

    EditText searchField;
    View clearButton;
    View noResultsView;
    View resultsContainer;
    View friendsContainer;
    LinearLayout friendsList;

    ArrayList<Profile> pendingFriends = new ArrayList<>();
    /**
     * Shared by both paths. loadFriends fills it with accepted friends and searchUsers replaces
     * them with friend-type search hits, so it holds whichever answer arrived last.
     */
    ArrayList<Profile> friends;

    // search call
    Call<SearchResponse> searchCall;

    // pending list
    ArrayList<Profile> pendingResults = new ArrayList<>();

    // search results
    ArrayList<Profile> searchResults;

    // user
    User user;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fade must be requested before any content is set, so this runs ahead of
        // super.onCreate and setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            Fade fade = new Fade();
            fade.excludeTarget(android.R.id.statusBarBackground, true);
            fade.excludeTarget(android.R.id.navigationBarBackground, true);
            getWindow().setEnterTransition(fade);
            getWindow().setExitTransition(fade);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_chat);

        friendsContainer = findViewById(R.id.search_friends_container);
        friendsList = (LinearLayout) friendsContainer.findViewById(R.id.search_friends_list);

        user = UserService.get();
        friends = new ArrayList<>();
        searchResults = new ArrayList<>();

        setupToolbar(R.drawable.ic_back_arrow_purple);

        searchField = (EditText) findViewById(R.id.search_field);
        clearButton = findViewById(R.id.btn_clear_text);
        noResultsView = findViewById(R.id.search_no_results);
        resultsContainer = findViewById(R.id.search_results_container);
        noResultsView.setVisibility(View.GONE);

        searchField.addTextChangedListener(textWatcher);
        searchField.setText("");
        loadFriends();
    }

    @Override
    public String getActivityTitle() {
        return "android/Search";
    }

    /**
     * Shows whatever friends currently holds, which may be the last search hits, then empties the
     * field. That edit reaches afterTextChanged, which fetches the accepted-friend list again.
     */
    public void clearText(View view) {
        showFriends(friends);
        searchField.setText("");
    }

    /**
     * Looks up the progress bar on each call and does nothing if the layout has none. Hidden means
     * INVISIBLE, so the bar keeps its space.
     */
    public void setLoading(boolean loading) {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        if (progressBar != null) {
            progressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(searchField.getText().toString())) {
        }
    }

    public void loadFriends() {
        resultsContainer.setVisibility(View.VISIBLE);
        findViewById(R.id.search_friends_container).setVisibility(View.VISIBLE);

        // get friends
        String id = UserService.get().getDefaultProfile().getId();
        // Only a successful response changes anything. friends and the rows are cleared and
        // refilled with the profiles of accepted friendships only, and after a failed call the
        // current rows stay as they were.
        AuthenticatedApiClient.getApi().getFriends(id)
                .enqueue(new RetrofitCallback<FriendsResponse>() {
                    @Override
                    public void handleResponse(Response<FriendsResponse> response) {
                        super.handleResponse(response);
                        if (response.isSuccessful()) {
                            ArrayList<Friends> friendsArr = response.body().getFriends();
                            friends.clear();
                            friendsList.removeAllViews();
                            for (Friends f : friendsArr) {
                                if (f.getIsAccepted()) {
                                    friends.add(f.getProfile());
                                }
                            }
                            showFriends(friends);
                        }
                    }

                    @Override
                    public void onFinished() {
                        super.onFinished();
                    }
                });
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Every edit first runs searchUsers, which cancels any search in flight, and an empty
        // field then also reloads the friend list. Example: going from "a" to "" cancels the
        // search for "a", hides the results container, and calls loadFriends, which shows the
        // container again.
        @Override
        public void afterTextChanged(Editable s) {
            clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            searchUsers(s.toString());
            if (TextUtils.isEmpty(s.toString())) {
                loadFriends();
            }
        }
    };


    public void searchUsers(final String query) {
        // Hidden until an answer shows there are no hits.
        noResultsView.setVisibility(View.GONE);
        // A pending search is cancelled, so its answer cannot replace newer rows.
        if (searchCall != null) {
            searchCall.cancel();
        }
        // An empty query sends no request. The results container is hidden, and the caller has to
        // fill it again.
        if (query.length() < 1) {
            setLoading(false);
            resultsContainer.setVisibility(View.GONE);
        } else {
            // Stored so that the next edit can cancel this call.
            searchCall = AuthenticatedApiClient.getApi().searchUsers(query);
            searchCall.enqueue(new RetrofitCallback<SearchResponse>() {
                @Override
                public void handleResponse(Response<SearchResponse> response) {

                    super.handleResponse(response);
                    setLoading(false);

                    // An unsuccessful answer changes nothing. From a successful one, only users
                    // whose type is "friend" are kept, and they replace the contents of friends.
                    if (response.isSuccessful()) {
                        friends.clear();

                        for (Profile f : response.body().getUsers()) {
                            if (f.getType().equals("friend")) {
                                friends.add(f);
                            }
                        }

                        showSearchResults(friends, query);
                    }
                }

            });
        }
    }

    /**
     * Uses the same count-to-visibility rule as showSearchResults. Names are shown plain, and
     * avatars go through loadAvatarOrGreyPlaceholder, while search results use
     * loadAvatarOrPlaceholder.
     */
    private void showFriends(final ArrayList<Profile> profiles) {
        final int resultCount = profiles.size();
        resultsContainer.setVisibility(resultCount > 0 ? View.VISIBLE : View.GONE);
        noResultsView.setVisibility(resultCount > 0 ? View.GONE : View.VISIBLE);
        findViewById(R.id.search_friends_container).setVisibility(profiles.size() > 0 ? View.VISIBLE : View.GONE);
        LayoutInflater mInflater = getLayoutInflater();

        if (profiles.size() > 0) {
            friendsContainer.setVisibility(View.VISIBLE);
            friendsList.removeAllViews();
            for (final Profile profile : profiles) {
                View v = mInflater.inflate(R.layout.row_search_chat_item, friendsList, false);

                TextView profileName = (TextView) v.findViewById(R.id.profile_name);
                if (profile.getProfileInfo() != null) {
                    profileName.setText(profile.getProfileInfo().getFirstLast());
                    ImageUtils.loadAvatarOrGreyPlaceholder(SearchChatFriendsActivity.this, (ImageView) v.findViewById(R.id.profile_image), profile.getProfileInfo().getProfileImage(), profile.getProfileInfo().getGender());
                }


                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The channel id comes from the profile's friend request. If
                        // getFriendRequest() returns null, the tap throws NullPointerException.
                        openChat(profile, profile.getFriendRequest().getChannel());
                    }
                });

                friendsList.addView(v);
            }
        } else {
            friendsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Like showFriends, but the part of each name matching the query is bolded. Without profile
     * info, the name comes from getFirstlast instead and no avatar is loaded.
     */
    private void showSearchResults(final ArrayList<Profile> profiles, final String query) {
        final int resultCount = profiles.size();
        resultsContainer.setVisibility(resultCount > 0 ? View.VISIBLE : View.GONE);
        noResultsView.setVisibility(resultCount > 0 ? View.GONE : View.VISIBLE);
        findViewById(R.id.search_friends_container).setVisibility(profiles.size() > 0 ? View.VISIBLE : View.GONE);
        LayoutInflater mInflater = getLayoutInflater();

        if (profiles.size() > 0) {
            friendsContainer.setVisibility(View.VISIBLE);
            friendsList.removeAllViews();
            for (final Profile profile : profiles) {
                View v = mInflater.inflate(R.layout.row_search_chat_item, friendsList, false);

                TextView profileName = (TextView) v.findViewById(R.id.profile_name);
                if (profile.getProfileInfo() == null) {
                    highlightMatch(profileName, profile.getFirstlast(), query, new StyleSpan(Typeface.BOLD));
                } else {
                    highlightMatch(profileName, profile.getProfileInfo().getFirstLast(), query, new StyleSpan(Typeface.BOLD));
                    ImageUtils.loadAvatarOrPlaceholder(SearchChatFriendsActivity.this, (ImageView) v.findViewById(R.id.profile_image), profile.getProfileInfo().getProfileImage(), profile.getProfileInfo().getGender());
                }


                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openChat(profile, profile.getFriendRequest().getChannel());
                    }
                });

                friendsList.addView(v);
            }
        } else {
            friendsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Both strings are lowercased with Locale.US for the comparison, and the span is placed on the
     * original text, so its capitals stay. Only the first match is bolded. Example: "Anna Lee"
     * with query "le" gives start 5 in "anna lee", so the span 5..7 bolds "Le". With no match, the
     * text is set without styling. SPAN_INCLUSIVE_INCLUSIVE lets the span grow if text is inserted
     * at its edges.
     */
    void highlightMatch(TextView textView, String fullText, String substring, StyleSpan span) {
        SpannableStringBuilder builder = new SpannableStringBuilder(fullText);

        String txt = fullText.toLowerCase(Locale.US);
        String subStr = substring.toLowerCase(Locale.US);

        if (txt.contains(subStr)) {
            int start = txt.indexOf(subStr);
            builder.setSpan(span, start, start + subStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        textView.setText(builder);
    }

    /**
     * Sets the same static fields as ChatFragment.openChat before startActivity. The intent
     * carries only the profile extras and CHANNEL_ID, with no channel type or title.
     */
    public void openChat(Profile profile, String id) {
        ChatFragment.currentUser = profile.getUser();
        ChatFragment.currentGender = profile.getProfileInfo().getGender();

        ChatActivity.initialProfile = profile;

        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("PROFILE_ID", profile.getProfileInfo().getProfileId());
        intent.putExtra("USER_NAME", profile.getProfileInfo().getFirstLast());
        intent.putExtra("PROFILE_IMAGE", profile.getProfileInfo().getProfileImage());
        intent.putExtra("CHANNEL_ID", id);

        startActivity(intent);
    }
}
