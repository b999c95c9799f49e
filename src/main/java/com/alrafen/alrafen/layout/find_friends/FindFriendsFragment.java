/*
 * Reads phone and email contact rows through the host activity's loader manager, asks the server
 * which contacts are members, and fills an add tab and an invite tab. onCreateView starts loader 0
 * and opens the add tab. onCreateLoader either builds the contacts query or shows a dialog that
 * finishes the activity, and processContactsCursor builds friends and posts loadFriends.
 * selectedUsers belongs to each instance and is replaced by updateRequestBar; sendFriendRequests
 * sends it and resets the tabs once the server accepts.
 */
package com.alrafen.alrafen.layout.find_friends;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.profile.ProfileView;
import com.alrafen.alrafen.model.RestResponse;
import com.alrafen.alrafen.model.User;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.model.post.FindFriends;
import com.alrafen.alrafen.model.post.FindFriendsResponse;
import com.alrafen.alrafen.model.post.Friend;
import com.alrafen.alrafen.model.post.SendFriendRequest;
import com.alrafen.alrafen.view.BaseFragment;
import com.alrafen.alrafen.view.CustomScrollView;

import java.util.ArrayList;
import java.util.Collections;

import retrofit2.Call;
import retrofit2.Response;

import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import unnamed.RetrofitCallback;
import unnamed.AuthenticatedApiClient;
import unnamed.ImageUtils;
import unnamed.InputValidator;

public class FindFriendsFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks, View.OnClickListener, AddContactsFragment.ContactsCallback {

    /**
     * Contacts built from the latest cursor and sent whole to findFriends.
     */
    ArrayList<Friend> friends = new ArrayList<>();
    /**
     * Created with the fragment on the main thread, so posted work runs on that thread's looper.
     */
    Handler handler = new Handler();
    LinearLayout requestBar;
    TextView addContactsButton, inviteContactsButton, friendRequestNumber, friendRequestTitle;
    /**
     * Replaced rather than copied by updateRequestBar, so it is the very list object the caller
     * passed in.
     */
    ArrayList<User> selectedUsers = new ArrayList<>();
    AddContactsFragment addContactsFragment;
    InviteContactsFragment inviteContactsFragment;
    boolean permissionRequested = false;
    /**
     * Inflated root; setupScrollBehavior and every view lookup read from it, so it has to be set
     * first.
     */
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = inflater.inflate(R.layout.activity_contacts, container, false);
        setupScrollBehavior();

        // initLoader on the activity's manager reuses an existing loader 0 when there is one and
        // delivers its last cursor again instead of querying anew.
        getActivity().getSupportLoaderManager().initLoader(0, null, this);
        addContactsButton = (TextView) rootView.findViewById(R.id.btn_add_contacts);
        inviteContactsButton = (TextView) rootView.findViewById(R.id.btn_invite_contacts);
        requestBar = (LinearLayout) rootView.findViewById(R.id.request_bar);
        friendRequestNumber = (TextView) rootView.findViewById(R.id.friend_request_number);
        friendRequestTitle = (TextView) rootView.findViewById(R.id.friend_request_title);
        User currentUser = UserService.get();

        ProfileView profileView = (ProfileView) rootView.findViewById(R.id.profile_view);
        ImageView profileImage = (ImageView) rootView.findViewById(R.id.profile_image);
        ImageUtils.loadAvatarOrGreyPlaceholder(getActivity(), profileImage,
                currentUser.getDefaultProfile().getProfileInfo().getProfileImage(),
                currentUser.getDefaultProfile().getProfileInfo().getGender());
        profileView.bindProfile(currentUser.getFullName(), currentUser.getDefaultCircleImage(),
                currentUser.getDefaultCoverImage(), null);

        addContactsButton.setOnClickListener(this);
        inviteContactsButton.setOnClickListener(this);

        // Created on each view creation; loadFriends and sendFriendRequests write into these
        // instances.
        addContactsFragment = new AddContactsFragment();
        inviteContactsFragment = new InviteContactsFragment();

        // The add button starts unactivated, so selectTab commits the add tab and refreshes the
        // request bar.
        selectTab(addContactsButton);
        return rootView;
    }

    @Override
    public String getScreenName() {
        return "android/Find Friends";
    }

    public void setupScrollBehavior() {
        CustomScrollView scrollView = (CustomScrollView) rootView.findViewById(R.id.scrollview);
        scrollView.setOnScrollViewListener(new CustomScrollView.OnScrollViewListener() {
            @Override
            public void onScrolled(CustomScrollView scrollView, int l, int t, int oldl, int oldt) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        selectTab(view);
    }

    //Used not just onResume, but in the RetrofitCallback
    public void loadFriends() {
        // Keyed by the default profile's getId, passed both as the call argument and inside the
        // FindFriends body with the whole friends list.
        String id = UserService.get().getDefaultProfile().getId();

        //Find out which of these are also on our app
        Call<FindFriendsResponse> call =
                AuthenticatedApiClient.getApi().findFriends(id, new FindFriends(id, friends));
        call.enqueue(new RetrofitCallback<FindFriendsResponse>() {
            @Override
            public void handleResponse(Response<FindFriendsResponse> response) {
                super.handleResponse(response);

                // An unsuccessful response changes nothing. Both lists are sorted by the natural
                // ordering of User and Friend, and notFound goes to the invite tab without
                // filtering.
                if (response.isSuccessful()) {
                    ArrayList<User> found = response.body().getFound();
                    ArrayList<Friend> notFound = response.body().getNotFound();
                    Collections.sort(found);
                    Collections.sort(notFound);
                    addContactsFragment.setUsers(found, false);
                    inviteContactsFragment.setFriends(notFound, false);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only queries again when an earlier cursor already filled friends; the first query is
        // driven by onLoadFinished.
        if (friends.size() > 0) {
            loadFriends();
        }
    }

    /**
     * Commits a replace only when the tapped button is not already activated; the add tab also
     * shows the request bar for the current selection, while the invite tab hides it. The tapped
     * view ends up as the only activated button.
     */
    public void selectTab(View view) {
        switch (view.getId()) {
            case R.id.btn_add_contacts:
                if (!view.isActivated()) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    updateRequestBar(selectedUsers);
                    transaction.replace(R.id.contacts_container, addContactsFragment, "ADD_CONTACTS");
                    transaction.commit();
                }
                break;
            case R.id.btn_invite_contacts:
                if (!view.isActivated()) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    requestBar.setVisibility(View.GONE);
                    transaction.replace(R.id.contacts_container, inviteContactsFragment, "INVITE_CONTACTS");
                    transaction.commit();
                }
                break;
        }
        addContactsButton.setActivated(false);
        inviteContactsButton.setActivated(false);
        view.setActivated(true);
    }

    /**
     * Adopts the given list as selectedUsers, then shows the bar with a plural count, e.g. 2 users
     * gives number_of_friends for 2 with 2 as its argument, or hides the bar when the list is
     * empty.
     */
    public void updateRequestBar(ArrayList<User> selectedUsers) {
        this.selectedUsers = selectedUsers;
        if (selectedUsers.size() > 0) {
            requestBar.setVisibility(View.VISIBLE);
            friendRequestNumber.setText(getResources().getQuantityString(R.plurals.number_of_friends,
                    selectedUsers.size(), selectedUsers.size()));
        } else
            requestBar.setVisibility(View.GONE);
    }

    public void sendFriendRequests(View view) {
        ArrayList<String> ids = new ArrayList<>();
        // Each selected user adds its default profile id; an empty selection still sends a request
        // with no ids.
        for (User user : selectedUsers) {
            ids.add(user.getDefaultProfile().getId());
        }
        // The title shows the sent text until a successful response resets it.
        friendRequestTitle.setText(getResources().getString(R.string.btn_sent_friend_request));
        getAppComponent().trackEvent(getScreenName(), "Send Friends Requests", "Request amount: ", ids.size());

        Call<RestResponse> call =
                AuthenticatedApiClient.getApi().sendMultiFriendRequests(
                        UserService.get().getDefaultProfile().getId(),
                        new SendFriendRequest(ids));
        call.enqueue(new RetrofitCallback<RestResponse>() {
            @Override
            public void handleResponse(Response<RestResponse> response) {
                super.handleResponse(response);

                if (response.isSuccessful()) {
                    // Clearing first means updateRequestBar only hides the bar and needs no
                    // resources, so it can run before the isAdded check; it also empties the list
                    // object the caller handed to updateRequestBar.
                    selectedUsers.clear();
                    updateRequestBar(selectedUsers);
                    // A screen left before the answer came has nothing more to reset or reload.
                    if (!isAdded())
                        return;
                    // Both tabs are emptied, with the true flag, before loadFriends refills them.
                    addContactsFragment.setUsers(new ArrayList<User>(), true);
                    inviteContactsFragment.setFriends(new ArrayList<Friend>(), true);
                    friendRequestTitle.setText(getResources().getString(R.string.btn_send_friend_request));
                    loadFriends();
                }
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cl = null;

        //TODO: See what happens when they DON'T accept the
        //permission here.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) < 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Sorry, you must allow reading contacts to use this page.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // Phone.NUMBER and Email.DATA both name DATA1, the column processContactsCursor reads
            // for either kind of row.
            String[] projection = new String[]{
                    ContactsContract.Data._ID,
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Email.DATA,};

            String[] mimeTypes = new String[]{
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,};

            // Selects the phone and email data rows of all contacts, one row per number or
            // address.
            cl = new CursorLoader(getActivity(),
                    ContactsContract.Data.CONTENT_URI,
                    projection,
                    ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=?",
                    mimeTypes,
                    null);
        }
        // The loader manager takes no null loader; without the permission one that loads nothing.
        return cl != null ? cl : new Loader<Cursor>(getActivity());
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        processContactsCursor(loader, (Cursor) data);
    }

    public void processContactsCursor(Loader<Cursor> loader, Cursor data) {
        // Rebuilt from scratch for each delivered cursor.
        friends.clear();
        // The loader hands a kept cursor back as it was left, after its last row.
        data.moveToPosition(-1);
        while (data.moveToNext()) {
            String dataMimetype = data.getString(data.getColumnIndex(ContactsContract.Data.MIMETYPE));
            String dataName = data.getString(data.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            String contactInfo = data.getString(data.getColumnIndex(ContactsContract.Data.DATA1));
            // One Friend per row, holding the name plus either the phone or a validated email.
            Friend friend = new Friend(dataName);

            switch (dataMimetype) {
                case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                    friend.setPhone(contactInfo);
                    break;
                case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                    // An invalid email, like any other mimetype, skips the row through continue.
                    if (InputValidator.isValidEmail(contactInfo))
                        friend.setEmail(contactInfo);
                    else
                        continue;
                    break;
                default:
                    continue;
            }

            // Duplicates are decided by Friend.equals.
            if (!friends.contains(friend))
                friends.add(friend);
        }

        // Posted so the network call starts after onLoadFinished has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadFriends();
            }
        });
    }

    /**
     * Nothing from the cursor is held beyond copied strings, so a reset needs no cleanup.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }
}
