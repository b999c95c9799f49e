/*
 * Alphabetical list of accepted friends with a side letter selector and a text filter. Each
 * onResume fetches friends of the user's default profile. On success, accepted profiles are sorted
 * by name ignoring case, wrapped in a new FriendsAdapter and handed to the ListView and the
 * SideSelector. Typing passes lowercased text to the adapter's filter, and the loading flag gates
 * refreshAdapter.
 */
package com.alrafen.alrafen.layout.find_friends;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.model.Profile;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.model.friend.Friends;
import com.alrafen.alrafen.model.friend.FriendsResponse;
import com.alrafen.alrafen.view.BaseActivity;
import com.alrafen.alrafen.view.BaseFragment;
import com.alrafen.alrafen.view.SideSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import retrofit2.Call;
import retrofit2.Response;

import unnamed.FriendsAdapter;
import unnamed.RetrofitCallback;
import unnamed.AuthenticatedApiClient;

public class FriendsFragment extends BaseFragment {

    ProgressBar progressBar;
    LinearLayout emptyContainer;
    ListView friendsList;
    FriendsAdapter adapter;
    ArrayList<Profile> friends;
    EditText searchField;
    /**
     * Starts true. onFinished of any friends call sets it false, and nothing in this class sets it
     * true again.
     */
    boolean loading = true;
    /**
     * Letters A to Z. loadFriends clears the list and refills it, so it keeps 26 entries rather
     * than growing on every load.
     */
    ArrayList<String> letters = new ArrayList<String>();
    SideSelector sideSelector;
    LayoutInflater inflater;
    View searchBar;
    Tracker tracker;

    /**
     * Builds the fragment with an empty arguments bundle.
     */
    public static FriendsFragment newInstance() {
        FriendsFragment fragment = new FriendsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public FriendsFragment() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initLetters();

        friends = new ArrayList<Profile>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tracker = ((AlrafenApplication)AlrafenApplication.getAppContext()).getGoogleTracker();
        final View view = inflater.inflate(R.layout.fragment_friends_list, container, false);
        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        emptyContainer = (LinearLayout)view.findViewById(R.id.feed_container_empty);
        friendsList = (ListView)view.findViewById(R.id.lvFriends) ;
        sideSelector = (SideSelector)view.findViewById(R.id.side_selector);
        searchBar = (LinearLayout)view.findViewById(R.id.searchbar);
        searchField = (EditText) searchBar.findViewById(R.id.search_field);
        searchField.addTextChangedListener(searchWatcher);

        this.inflater = inflater;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        tracker.setScreenName("Friends");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Reloads on every resume, and each successful load installs a fresh adapter.
        loadFriends();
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
            // The adapter receives the text already lowercased. adapter is assigned only by a
            // successful load; before it there is nothing to filter.
            if (adapter != null)
                adapter.filter(editable.toString().toLowerCase());
        }
    };

    @Override
    public String getScreenName() {
        // The host must be a BaseActivity, since the cast fails otherwise. The result is the
        // host's title followed by "/Timeline".
        return ((BaseActivity)getActivity()).getActivityTitle() + "/Timeline";
    }

    /**
     * Appends all 26 letters to whatever the list already holds, so callers clear it first.
     */
    public void initLetters(){
        letters.add("A");
        letters.add("B");
        letters.add("C");
        letters.add("D");
        letters.add("E");
        letters.add("F");
        letters.add("G");
        letters.add("H");
        letters.add("I");
        letters.add("J");
        letters.add("K");
        letters.add("L");
        letters.add("M");
        letters.add("N");
        letters.add("O");
        letters.add("P");
        letters.add("Q");
        letters.add("R");
        letters.add("S");
        letters.add("T");
        letters.add("U");
        letters.add("V");
        letters.add("W");
        letters.add("X");
        letters.add("Y");
        letters.add("Z");
    }


    /**
     * Notifies only after a friends call has finished and only when the list has entries. The
     * adapter must have been set by then.
     */
    public void refreshAdapter(ArrayList<Profile> addFriends) {
        if(!loading){
            if(addFriends.size() > 0){
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void loadFriends(){
        letters.clear();
        initLetters();

        final String profileid = UserService.get().getDefaultProfile().getId();
        Call<FriendsResponse> call = AuthenticatedApiClient.getApi().getFriends(profileid);

        call.enqueue(new RetrofitCallback<FriendsResponse>() {
            @Override
            public void handleResponse(Response<FriendsResponse> response) {
                super.handleResponse(response);
                friends.clear();
                // A page left before the answer came has no activity to build the list with.
                if(response.isSuccessful() && isAdded()) {

                    ArrayList<Friends> newFriends = response.body().getFriends();
                    for (Friends f : newFriends) {
                        // Unlike the activity's friend list, only accepted relationships are kept.
                        if (f.getIsAccepted()) { //If relationship has been successfully created
                            friends.add(f.getProfile());
                        }
                    }

                    // Case-insensitive name order, for example "bob" before "Carl". Every accepted
                    // profile needs profileInfo, because the comparator dereferences it.
                    Collections.sort(friends, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareProfiles((Profile) o1, (Profile) o2);
                        }

                        public int compareProfiles(Profile p1, Profile p2) {
                            return p1.getProfileInfo().getFirstLast().compareToIgnoreCase(p2.getProfileInfo().getFirstLast());
                        }
                    });

                    if(friends.size() > 0 || friends != null) {
                        // Each load makes a new adapter over the same friends list, and the
                        // SideSelector is then given the ListView.
                        adapter = new FriendsAdapter(getActivity(), R.layout.row_friend, friends);
                        friendsList.setAdapter(adapter);
                        sideSelector.setListView(friendsList);
                    }
                    else{
                        loadFriends();
                    }

                }
                // Runs whether or not the response succeeded.
                refreshAdapter(friends);

            }

            @Override
            public void onFinished() {
                super.onFinished();
                loading = false;
            }
        });
    }
}
