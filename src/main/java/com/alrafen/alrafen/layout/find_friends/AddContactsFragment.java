/*
 * Reads the device's phone and email contacts through a contacts loader, turns each usable row
 * into a Friend, and sends that list to the server's find-friends call. Matched users are shown
 * alphabetically with a side letter selector, and the users in selectedUsers can be sent friend
 * requests in a single call. Loader 0 is started or restarted by onCreateView and onResume; its
 * result goes through onLoadFinished and loadContacts, which posts loadFriendSuggestions, which
 * passes the found users to displayFriends. Many views and the selection lists are static, so the
 * static helpers only work after onCreateView has run. updateContactsVisibility chooses between
 * the permission panel, the empty-state panel and the list, using the users list, the contacts
 * permission and a stored preference flag.
 */
package com.alrafen.alrafen.layout.find_friends;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.model.RestResponse;
import com.alrafen.alrafen.model.User;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.model.post.FindFriends;
import com.alrafen.alrafen.model.post.FindFriendsResponse;
import com.alrafen.alrafen.model.post.Friend;
import com.alrafen.alrafen.model.post.SendFriendRequest;
import com.alrafen.alrafen.view.BaseFragment;
import com.alrafen.alrafen.view.SideSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import retrofit2.Response;

import unnamed.AuthenticatedApiClient;
import android.support.v4.content.ContextCompat;
import unnamed.ContactsAdapter;
import android.support.v4.content.Loader;
import unnamed.InputValidator;
import unnamed.RetrofitCallback;
import android.support.v4.content.CursorLoader;

public class
AddContactsFragment extends BaseFragment
                            implements LoaderManager.LoaderCallbacks {
    /**
     * Set by the constructor, so getInstance returns the most recently constructed fragment, not
     * necessarily one that is attached.
     */
    public static AddContactsFragment instance;

    /**
     * These static views are assigned in onCreateView; the static methods updateRequestBar and
     * showPermissionRequest touch them directly and need a view to have been inflated first.
     */
    public static LinearLayout addContactsLayout;
    public static LinearLayout addContactsNullLayout;
    public static LinearLayout friendsLayout;
    static LinearLayout requestBar;
    static TextView friendRequestNumber;
    static TextView friendRequestTitle;
    TextView contactsCount;
    ImageView permissionsImage;
    public static RelativeLayout permissionLayout;
    LayoutInflater layoutInflater;
    ContactsAdapter friendsAdapter;
    ListView friendsList;

    ContactsCallback callback;
    Context context;
    View rootView;
    ImageView firstOnImage;
    boolean hasMore = true;
    Tracker tracker;
    /**
     * Replaced as a whole by setUsers; whether it is empty decides which branch
     * updateContactsVisibility takes.
     */
    ArrayList<User> users = new ArrayList<>();
    /**
     * Device contacts built by loadContacts; this list is the body of every find-friends request.
     */
    ArrayList<Friend> friends = new ArrayList<>();
    SideSelector sideSelector;

    /**
     * Set in onViewCreated; it gates the UI refresh in setUsers and lets onCreateLoader build a
     * real query before any view exists.
     */
    boolean viewCreated = false;
    /**
     * Created when the fragment is constructed; loadContacts posts to it so the server request
     * runs after the loader callback returns.
     */
    Handler handler = new Handler();

    /**
     * Backing list of the adapter; displayFriends clears and refills it, so it holds only users
     * from the latest response.
     */
    ArrayList<User> availableUsers = new ArrayList<>();
    ArrayList<String> alphabet = new ArrayList<>();

    /**
     * Mirrors the "add_contacts_status" preference as read in onCreate; updateContactsVisibility
     * writes the preference but not this field, so the field keeps its onCreate value until the
     * next onCreate.
     */
    boolean addContactsStatus;

    public static AddContactsFragment getInstance() {
        return instance;
    }

    /**
     * Shared across instances; on a successful send, sendFriendRequests copies it into sentUsers
     * and then clears it.
     */
    public static ArrayList<User> selectedUsers = new ArrayList<>();
    public static ArrayList<User> sentUsers = new ArrayList<>();

    public AddContactsFragment() {
        instance = this;
    }

    @Override
    public String getScreenName() {
        // This literal string is what sendFriendRequests passes as the first argument of
        // trackEvent.
        return "null";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any NullPointerException while reading the flag falls back to false, which is treated as
        // the first visit.
        try {
            addContactsStatus = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("add_contacts_status", false);
        } catch (NullPointerException e) {
            addContactsStatus = false;
        }
        initAlphabet();
        // A retained instance keeps users, friends and the other lists across configuration
        // changes instead of starting empty again.
        setRetainInstance(true);
        layoutInflater = getLayoutInflater(savedInstanceState);
    }

    /**
     * Appends the 26 capital letters A to Z in order; each call adds another 26.
     */
    public void initAlphabet() {
        alphabet.add("A");
        alphabet.add("B");
        alphabet.add("C");
        alphabet.add("D");
        alphabet.add("E");
        alphabet.add("F");
        alphabet.add("G");
        alphabet.add("H");
        alphabet.add("I");
        alphabet.add("J");
        alphabet.add("K");
        alphabet.add("L");
        alphabet.add("M");
        alphabet.add("N");
        alphabet.add("O");
        alphabet.add("P");
        alphabet.add("Q");
        alphabet.add("R");
        alphabet.add("S");
        alphabet.add("T");
        alphabet.add("U");
        alphabet.add("V");
        alphabet.add("W");
        alphabet.add("X");
        alphabet.add("Y");
        alphabet.add("Z");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for later preference reads, permission checks, loader creation and the adapter.
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loader 0 is only started here when the fragment is already visible; otherwise onResume
        // starts it. Any failure is swallowed.
        if (isVisible())
            try {
                getActivity().getSupportLoaderManager().initLoader(0, null, this);
            } catch (Exception e) {

            }

        // Sends one screen-view hit under a fixed screen name each time the view is created.
        tracker = ((AlrafenApplication)(AlrafenApplication.getAppContext())).getGoogleTracker();
        tracker.setScreenName("Find Friends: Add Contacts");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        rootView = inflater.inflate(R.layout.fragment_add_contacts_combined, container, false);
        permissionLayout = (RelativeLayout) rootView.findViewById(R.id.contacts_permission);
        permissionsImage = (ImageView) rootView.findViewById(R.id.ivPermissions);
        // Tapping the image opens this app's page in the system settings, where the contacts
        // permission can be granted; the flags open it as a new task with no history and keep it
        // out of recents.
        permissionsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                context.startActivity(intent);
            }
        });

        contactsCount = (TextView) rootView.findViewById(R.id.add_contacts_count);
        contactsCount.setVisibility(View.GONE);

        addContactsLayout = (LinearLayout) rootView.findViewById(R.id.layout_list_add_contacts);
        addContactsNullLayout = (LinearLayout) rootView.findViewById(R.id.add_contacts_null);
        friendsLayout = (LinearLayout) rootView.findViewById(R.id.layout_list);
        requestBar = (LinearLayout) rootView.findViewById(R.id.request_bar);

        friendRequestNumber = (TextView) rootView.findViewById(R.id.friend_request_number);
        friendRequestTitle = (TextView) rootView.findViewById(R.id.friend_request_title);
        friendsList = (ListView) rootView.findViewById(R.id.lvFriends);

        sideSelector = (SideSelector) rootView.findViewById(R.id.side_selector);
        // The request bar sends friend requests for everything currently in selectedUsers.
        requestBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFriendRequests();
            }
        });
        firstOnImage = (ImageView) rootView.findViewById(R.id.ivFirstOn);

        // Runs last, once every view it toggles has been looked up.
        updateContactsVisibility();

        return rootView;
    }

    /**
     * First visit with no users: without READ_CONTACTS the permission panel is shown; with it, the
     * first-time empty texts are shown and the flag is stored. Later visits with no users show the
     * empty panel only when permission is granted. A non-empty list always shows the list and
     * stores the flag.
     */
    public void updateContactsVisibility() {
        if (users != null && users.size() < 1 && !addContactsStatus) {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                showPermissionRequest();
            } else {
                ((TextView)addContactsNullLayout.findViewById(R.id.add_contacts_null_title)).setText(R.string.add_contact_null_title_first_time);
                ((TextView)addContactsNullLayout.findViewById(R.id.add_contacts_null_description)).setText(R.string.add_contact_null_desc_first_time);
                addContactsNullLayout.setVisibility(View.VISIBLE);
                friendsLayout.setVisibility(View.GONE);
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("add_contacts_status", true).apply();
            }
        } else if (users != null && users.size() < 1 && addContactsStatus) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) >= 0) {
                addContactsNullLayout.setVisibility(View.VISIBLE);
                friendsLayout.setVisibility(View.GONE);
            }
        } else {
            firstOnImage.setVisibility(View.GONE);
            addContactsNullLayout.setVisibility(View.GONE);
            friendsLayout.setVisibility(View.VISIBLE);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("add_contacts_status", true).apply();
        }

        if (isAdded())
            getResources().getQuantityString(R.plurals.number_of_contacts, users.size(), users.size());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // An existing loader 0 means the fragment has run before, so the contacts are queried
            // again, for example after permission was granted in settings.
            Loader loader = getActivity().getSupportLoaderManager().getLoader(0);

            if (loader != null) {
                getActivity().getSupportLoaderManager().restartLoader(0, null, this);
                // This request goes out at once with the current friends list; the restarted
                // loader then triggers another through loadContacts.
                loadFriendSuggestions();

                // Hides the permission panel once the permission has been granted while the app
                // was away.
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && permissionLayout.getVisibility() == View.VISIBLE)
                    permissionLayout.setVisibility(View.GONE);
            } else {
                getActivity().getSupportLoaderManager().initLoader(0, null, this);
                loadFriendSuggestions();
                updateContactsVisibility();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
    }

    /**
     * Sends the default profile's id together with friends. On success it sorts both the found and
     * not-found lists and displays the found users. A missing found list schedules another attempt
     * every 2 seconds with no limit. An unsuccessful response does nothing.
     */
    public void loadFriendSuggestions() {
        final String profileId = UserService.get().getDefaultProfile().getProfileInfo().getProfileId();

        AuthenticatedApiClient.getApi().findFriends(profileId, new FindFriends(profileId, friends)).enqueue(new RetrofitCallback<FindFriendsResponse>() {
            @Override
            public void handleResponse(Response<FindFriendsResponse> response) {
                super.handleResponse(response);

                if(response.isSuccessful()) {
                    ArrayList<User> found = response.body().getFound();
                    ArrayList<Friend> notFound = response.body().getNotFound();
                    if (found != null)
                        Collections.sort(found);
                    if (notFound != null)
                        Collections.sort(notFound);

                    if (found != null)
                        displayFriends(found);
                    else {
                        // Retry after a short delay.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                loadFriendSuggestions();
                            }
                        }, 2000);

                    }

                }
            }
        });
    }


    /**
     * Sorts by first and last name ignoring case, which replaces the natural order applied in
     * loadFriendSuggestions; for example "adam" comes before "Bob". A new adapter is built on each
     * call, and the side selector is bound to the list again.
     */
    public void displayFriends(ArrayList<User> users) {

        Collections.sort(users, new Comparator<User>() {
            @Override
            public int compare(User s1, User s2) {
                return s1.getProfileInfo().getFirstLast()
                        .compareToIgnoreCase(s2.getProfileInfo().getFirstLast());
            }
        });

        // Only users whose friend request exists and is not pending are listed. availableUsers is
        // refilled on each call, so a reload does not list anyone twice.
        availableUsers.clear();
        for (User user : users) {
            if (user.getFriendRequest() != null && !user.getFriendRequest().isPending())
                availableUsers.add(user);
        }

        if (users == null) {
            friendsLayout.setVisibility(View.GONE);
            firstOnImage.setVisibility(View.VISIBLE);
        } else {
            friendsLayout.setVisibility(View.VISIBLE);
            firstOnImage.setVisibility(View.GONE);

            friendsAdapter = new ContactsAdapter(context, 0, availableUsers);
            friendsList.setAdapter(friendsAdapter);
            sideSelector.setListView(friendsList);

        }
    }


    /**
     * Copies the given users into this fragment's own list, so later changes to the caller's list
     * have no effect. The UI is only refreshed once the view exists.
     */
    public void setUsers(ArrayList<User> users, boolean hasMore) {
        this.users.clear();
        this.users.addAll(users);
        this.hasMore = hasMore;
        if (viewCreated) {
            updateContactsVisibility();
        }
    }

    /**
     * Shows the bar with a plural count, such as the string for 3 when three users are selected,
     * and hides it at zero. It depends on the static views set in onCreateView.
     */
    public static void updateRequestBar(Context context, ArrayList<User> selectedUsers) {
        Log.d("UPDATED BAR", String.valueOf(selectedUsers.size()));
        if (selectedUsers.size() > 0) {
            requestBar.setVisibility(View.VISIBLE);
            friendRequestNumber.setText(context.getResources().getQuantityString(R.plurals.number_of_friends, selectedUsers.size(), selectedUsers.size()));
        } else {
            requestBar.setVisibility(View.GONE);
        }
    }

    /**
     * Collects the profile id of each selected user and shows the "sent" label before the call. On
     * success the selection moves to sentUsers, the bar hides, both lists reset and the sent
     * screen replaces this one on the back stack, so Back returns here. On a failed response none
     * of that runs, so the selection and the "sent" label stay as they are.
     */
    public void sendFriendRequests() {

        ArrayList<String> profileIds = new ArrayList<>();

        for (User u : selectedUsers) {
            profileIds.add(u.getProfileInfo().getProfileId());
        }

        friendRequestTitle.setText(getResources().getString(R.string.btn_sent_friend_request));
        // Logs one event whose value is the number of requested profiles.
        getAppComponent().trackEvent(getScreenName(), "Send Friends Requests", "Request amount: ", profileIds.size());
        AuthenticatedApiClient.getApi().sendMultiFriendRequests(UserService.get().getDefaultProfile().getProfileInfo().getProfileId(),
                new SendFriendRequest(profileIds)).enqueue(new RetrofitCallback<RestResponse>() {
            @Override
            public void handleResponse(Response<RestResponse> response) {
                super.handleResponse(response);

                if (response.isSuccessful()) {

                    sentUsers.clear();
                    sentUsers.addAll(selectedUsers);
                    selectedUsers.clear();
                    updateRequestBar(context, selectedUsers);
                    // A screen left before the answer came has no views or fragment manager to reset.
                    if (!isAdded())
                        return;
                    // An empty list takes updateContactsVisibility into one of its empty-list
                    // branches.
                    setUsers(new ArrayList<User>(), true);
                    // The Friends tab has no InviteContactsFragment.
                    if (InviteContactsFragment.getInstance() != null)
                        InviteContactsFragment.getInstance().setFriends(new ArrayList<Friend>(), true);
                    friendRequestTitle.setText(getResources().getString(R.string.btn_send_friend_request));

                    HamburgerContactsSentFragment nextFrag = new HamburgerContactsSentFragment();
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.contacts_container, nextFrag);
                    // Adding to the back stack lets Back return to this list after the
                    // confirmation screen.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();

                }
            }
        });
    }


    /**
     * Static so code that holds no instance can switch to the permission panel; it needs the
     * static views to be set.
     */
    public static void showPermissionRequest() {
        friendsLayout.setVisibility(View.GONE);
        permissionLayout.setVisibility(View.VISIBLE);
    }

    public interface ContactsCallback {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // With the platform's result codes (granted 0, denied -1), >= 0 passes only when granted;
        // before the view exists a loader is created regardless, otherwise one that loads nothing.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) >= 0 || !viewCreated) {
            // In ContactsContract, Phone.NUMBER and Email.DATA are both aliases of the same
            // generic data column, so one column read in loadContacts serves both kinds of row.
            String[] projection = {
                    ContactsContract.Data._ID,
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Email.DATA};

            // The two placeholders are bound to the phone and email item types, so only rows of
            // those two kinds are returned.
            String selection = ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=?";
            String[] selectionArgs = { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};

            return new CursorLoader(
                    context,   // Parent activity context
                    ContactsContract.Data.CONTENT_URI,        // Table to query
                    projection,     // Projection to return
                    selection,      // Phone or email rows only
                    selectionArgs,      // Phone and email MIME types
                    null            // Default sort order
            );
        } else
            return new Loader<Cursor>(context);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader callbacks use raw types, so the result is cast here to the Cursor that the
        // loader produces.
        loadContacts(loader, (Cursor)data);
    }

    /**
     * Rebuilds friends from scratch, with one Friend per row, so a contact with a phone row and an
     * email row gives two entries: one with only a phone and one with only an email. Invalid
     * emails and other row types are skipped. Duplicates, judged by Friend.equals, and entries
     * with neither phone nor email are logged and dropped.
     */
    public void loadContacts(Loader<Cursor> loader, Cursor data) {
        friends.clear();

        while(data.moveToNext()) {
            final String mimetype = data.getString(data.getColumnIndex(ContactsContract.Data.MIMETYPE));
            final String name = data.getString(data.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            // Email rows store their address in this same column, so contactInfo holds either a
            // phone number or an email address.
            final String contactInfo = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

            Friend friend = new Friend(name);
            switch (mimetype) {
                case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                    // Here continue applies to the while loop, so an invalid address skips the
                    // whole row.
                    if(InputValidator.isValidEmail(contactInfo))
                        friend.setEmail(contactInfo);
                    else
                        continue;
                    break;
                case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                    friend.setPhone(contactInfo);
                    break;
                default:
                    continue;
            }

            if (!friends.contains(friend)
                    && (!TextUtils.isEmpty(friend.getPhone()) || !TextUtils.isEmpty(friend.getEmail())))
                friends.add(friend);
            else
                Log.d("CORRUPTED BUTTER", friend.getName() + " " + friend.getPhone() + " " + friend.getEmail());
        }

        // Posting defers the request until the loader callback has returned; the request sends the
        // friends list just rebuilt.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadFriendSuggestions();
            }
        });

    }

    /**
     * loadContacts copies what it needs into friends and does not keep the cursor, so nothing here
     * needs releasing.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }
}
