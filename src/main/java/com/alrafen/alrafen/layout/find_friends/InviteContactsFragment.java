/*
 * Shows the contacts on the device that the server reports as not found, in a checkable list, and
 * lets the user send an SMS invite to the ones picked. Loader 1 queries the contacts provider for
 * phone and email rows. readContacts turns the cursor into unique Friend entries in
 * contactsToSearch, then posts findFriends. findFriends sends them to the API and hands the sorted
 * not-found list to showContactList to fill the adapter. Picked friends live in the static
 * selectedFriends, and static view fields let updateRequestBar refresh the count bar without an
 * instance. Tapping the bar builds an smsto: recipient list from the picked phones, clears the
 * selection and opens the sent screen.
 */
package com.alrafen.alrafen.layout.find_friends;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.model.User;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.model.post.FindFriends;
import com.alrafen.alrafen.model.post.FindFriendsResponse;
import com.alrafen.alrafen.model.post.Friend;
import com.alrafen.alrafen.view.BaseActivity;
import com.alrafen.alrafen.view.BaseFragment;
import com.alrafen.alrafen.view.SideSelector;

import java.util.ArrayList;
import java.util.Collections;

import retrofit2.Response;

import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import unnamed.InviteContactsAdapter;
import unnamed.RetrofitCallback;
import unnamed.AuthenticatedApiClient;
import unnamed.InputValidator;

/**
 * Each construction overwrites the static instance, and each onCreateView overwrites the static
 * views, so static helpers act on whichever fragment set them last.
 */
public class InviteContactsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    
    LayoutInflater inflater;
    Context context;
    /**
     * Static so updateRequestBar and showPermissionPrompt can reach the widgets without an
     * instance; they stay null until the first onCreateView runs.
     */
    public static LinearLayout addContactsList;
    public static LinearLayout contactsList;
    public static LinearLayout addContactsNull;
    SideSelector sideSelector;
    static LinearLayout requestBar;
    static TextView friendRequestNumber;
    static TextView friendRequestTitle;
    InviteContactsAdapter adapter;
    public static InviteContactsFragment instance;
    ListView listView;
    public static RelativeLayout permissionLayout;
    ImageView permissionIcon;
    boolean permissionDenied;
    /**
     * Replaced only through setFriends; updateVisibility picks between the empty-state panel and
     * the list from its size.
     */
    ArrayList<Friend> friends = new ArrayList<>();
    ArrayList<User> users = new ArrayList<>();
    /**
     * Shared by every instance. showContactList ticks returned rows equal to an entry here, and
     * the SMS click reads the phones and then empties it.
     */
    public static ArrayList<Friend> selectedFriends = new ArrayList<>();

    Tracker tracker;

    boolean contactsSynced = true;
    /**
     * Bound to the looper of the thread that constructs the fragment, so the findFriends call
     * posted from readContacts runs on that thread.
     */
    Handler handler = new Handler();
    /**
     * Rebuilt from the contacts cursor on each load. findFriends sends it as it stands, so a call
     * before the first load sends an empty list.
     */
    ArrayList<Friend> contactsToSearch = new ArrayList<>();
    boolean loaded = false;
    ArrayList<String> invitedNumbers = new ArrayList<>();
    /**
     * Set in onViewCreated. setFriends refreshes views only once it is true, and onCreateLoader
     * shows the permission prompt only once it is true.
     */
    boolean viewCreated = false;

    public InviteContactsFragment() {
        instance = this;
    }

    public static InviteContactsFragment getInstance() {
        return instance;
    }

    @Override
    public String getScreenName() {
        // Needs the host activity to be a BaseActivity or the cast throws; a title "Friends" gives
        // "Friends/Invite Contacts".
        return ((BaseActivity) getActivity()).getActivityTitle() + "/Invite Contacts";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = getLayoutInflater(savedInstanceState);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Kept for the settings intent, the package name and the toast, all of which run after
        // attach.
        this.context = context;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite_contacts_combined, container, false);
        // While onCreateView runs the fragment has no view yet, so the loader is started here only
        // if the fragment already counts as visible; onResume otherwise creates it.
        if (isVisible()) {
            getActivity().getSupportLoaderManager().initLoader(1, null, this);
        }

        permissionLayout = (RelativeLayout) view.findViewById(R.id.contacts_permission);
        permissionIcon = (ImageView) view.findViewById(R.id.ivPermissions);
        permissionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's details page in system settings so the user can grant contacts
                // access; the flags keep that screen out of history and recents.
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                context.startActivity(intent);
            }
        });

        tracker = ((AlrafenApplication) AlrafenApplication.getAppContext()).getGoogleTracker();

        tracker.setScreenName("Find Friends: Invite Contacts");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Initialize variables
        addContactsList = (LinearLayout) view.findViewById(R.id.layout_list_add_contacts);
        requestBar = (LinearLayout) view.findViewById(R.id.request_bar);
        friendRequestNumber = (TextView) view.findViewById(R.id.friend_request_number);
        friendRequestTitle = (TextView) view.findViewById(R.id.friend_request_title);
        listView = (ListView) view.findViewById(R.id.lvFriends);
        sideSelector = (SideSelector) view.findViewById(R.id.side_selector);
        addContactsNull = (LinearLayout) view.findViewById(R.id.add_contacts_null);
        contactsList = (LinearLayout) view.findViewById(R.id.layout_list);

        // Set listener to send out request SMS messages.
        requestBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                // Track event
                getAnalytics().trackEvent(getScreenName(), "Send SMS");

                // Each phone is stripped to digits and '+' and followed by ';'. Example: "(555)
                // 123-4567" and "+1 555 000" give "5551234567;+1555000;". Friends with only an
                // email are left out.
                String recipients = "";
                for (Friend friend : selectedFriends)
                {
                    if (!TextUtils.isEmpty(friend.getPhone()) && friend.getPhone() != null)
                        recipients += friend.getPhone().replaceAll("[^0-9+]", "") + ";";
                }

                // The selection is dropped and the bar hidden before the intent is sent, so it is
                // gone even when no messaging app is found.
                selectedFriends.clear();
                updateRequestBar(getActivity(), selectedFriends);

                Intent intent = new Intent(Intent.ACTION_SENDTO,    Uri.parse("smsto:" + recipients));
                intent.putExtra("sms_body", getResources().getString(R.string.text_message));
                try
                {
                    // Throws ActivityNotFoundException when nothing handles SENDTO; in that case
                    // the sent screen is not pushed and only the toast appears.
                    startActivity(intent);
                    HamburgerContactsSentFragment sentFragment = new HamburgerContactsSentFragment();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    // Added to the back stack so Back returns from the sent screen to this list.
                    ft.replace(R.id.contacts_container, sentFragment);
                    ft.addToBackStack(null);
                    ft.commit();
                }
                catch (android.content.ActivityNotFoundException ex)
                {
                    Toast.makeText(context, "Cannot find messaging application!", Toast.LENGTH_LONG).show();
                }

            }
        });

        if (getView() != null)
        {
            updateVisibility();
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
    }

    /**
     * Chooses the permission prompt when READ_CONTACTS is denied, otherwise the empty-state panel
     * or the list, from the size of friends. It changes nothing while the fragment is detached.
     * checkSelfPermission returns PERMISSION_DENIED (-1) when not granted, so "< 0" means denied.
     */
    public void updateVisibility()
    {
        if (!isAdded())
        {

        } else
        {
            if (friends.size() < 1)
            {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) < 0)
                {
                    showPermissionPrompt();
                } else
                {
                    ((TextView) addContactsNull.findViewById(R.id.add_contacts_null_title)).setText(R.string.add_contact_null_title_first_time);
                    ((TextView) addContactsNull.findViewById(R.id.add_contacts_null_description)).setText(R.string.add_contact_null_desc_first_time);
                    addContactsNull.setVisibility(View.VISIBLE);
                    addContactsNull.setVisibility(View.GONE);

                    // commit writes the flag to the default shared preferences synchronously
                    // before returning.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("add_contacts_status", true).commit();
                }
            } else if (friends.size() < 1 && permissionDenied)
            {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) < 0)
                {
                    showPermissionPrompt();
                } else
                {
                    addContactsNull.setVisibility(View.VISIBLE);
                    contactsList.setVisibility(View.GONE);
                }
            } else
            {
                addContactsNull.setVisibility(View.GONE);
                contactsList.setVisibility(View.VISIBLE);

                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("add_contacts_status", true).commit();
            }
        }

        if (isAdded())
            getResources().getQuantityString(R.plurals.number_of_contacts, friends.size(), friends.size());
    }

    /**
     * Keeps the caller's list reference as is. Views are refreshed only after onViewCreated,
     * because updateVisibility dereferences them.
     */
    public void setFriends(ArrayList<Friend> friends, boolean contactsSynced)
    {
        this.friends = friends;
        this.contactsSynced = contactsSynced;

        if (viewCreated)
        {
            updateVisibility();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume creates loader 1. Later resumes restart it, so contacts are read again,
        // for example after permission is granted in settings. findFriends runs once the cursor
        // has been read.
        Loader cLoader = getActivity().getSupportLoaderManager().getLoader(1);
        if (cLoader == null) {
            getActivity().getSupportLoaderManager().initLoader(1, null, this);
        } else {
            // restartLoader drops the old loader and calls onCreateLoader again, so a permission
            // granted in settings takes effect on return.
            getActivity().getSupportLoaderManager().restartLoader(1, null, this);

            // Hides the prompt once access is granted, for example after coming back from the
            // settings page.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                if (permissionLayout.getVisibility() == View.VISIBLE)
                    permissionLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    // Helper method to update the request bar
    public static void updateRequestBar(Context context, ArrayList<Friend> requests)
    {
        // No fragment's view was made yet, so there is no bar to refresh
        if (requestBar == null) {
            return;
        }

        // Refresh the notification/request view
        if (requests.size() > 0) {
            requestBar.setVisibility(View.VISIBLE);
            // The plural is chosen by the count, so three picks pass quantity 3 and the count 3 to
            // the format.
            friendRequestNumber.setText(context.getResources().getQuantityString(R.plurals.number_of_friends, requests.size(), requests.size()));
        } else
        {
            requestBar.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the default profile's id and contactsToSearch asynchronously. The base handler runs
     * first on every response, and the list is rebuilt only on a successful one.
     */
    public void findFriends()
    {
        String profileId = UserService.get().getDefaultProfile().getProfileInfo().getProfileId();
        AuthenticatedApiClient.getApi().findFriends(profileId, new FindFriends(profileId, contactsToSearch)).enqueue(new RetrofitCallback<FindFriendsResponse>() {
                    @Override
                    public void handleResponse(Response<FindFriendsResponse> response) {
                        super.handleResponse(response);
                        if (response.isSuccessful()) {
                            ArrayList<User> friendRequests = response.body().getFound();
                            ArrayList<Friend> friendsNotFound = response.body().getNotFound();
                            // Both types must be Comparable for these sorts; the sorted not-found
                            // order is the row order the adapter shows.
                            Collections.sort(friendRequests);
                            Collections.sort(friendsNotFound);
                            showContactList(friendsNotFound);
                        }
                    }

                });
    }

    private void showContactList(ArrayList<Friend> friends)
    {

        // Check any friends the user has added
        for (Friend friend : friends)
        {
            if (!TextUtils.isEmpty(friend.getName()) && TextUtils.isEmpty(friend.getPhone())) {

            }

            // Ticks any returned friend that equals an earlier pick, so picks survive a reload;
            // equality is Friend.equals.
            for (Friend newFriend : selectedFriends)
            {
                if (friend.equals(newFriend))
                {
                    friend.setIsChecked(true);
                }
            }
        }

        if (friends == null)
        {
            addContactsNull.setVisibility(View.VISIBLE);
        } else
        {
            // A new adapter is built for each response and replaces the old one, and the side
            // selector is rebound to the same list.
            adapter = new InviteContactsAdapter(getActivity(), R.layout.row_invite_contact_multiple, friends);
            listView.setAdapter(adapter);
            sideSelector.setListView(listView);
            adapter.notifyDataSetChanged();
        }
    }

    public static void showPermissionPrompt()
    {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Without the permission and once the view exists, the prompt is shown and a bare Loader
        // is returned. A bare Loader never delivers a cursor, so neither readContacts nor
        // findFriends runs.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) < 0 && viewCreated) {
            showPermissionPrompt();
            return new Loader<Cursor>(getActivity());
        }

        // Reads the shared Data table for rows whose mimetype is phone or email. Phone.NUMBER is
        // the DATA1 column, which holds the number or the address depending on the mimetype.
        return new CursorLoader(getActivity(),  ContactsContract.Data.CONTENT_URI,
                new String[]{Phone._ID, Phone.MIMETYPE, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.NUMBER},
                Phone.MIMETYPE + "=? OR " + Email.MIMETYPE + "=?",
                new String[]{Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        readContacts(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Rebuilds contactsToSearch from scratch on every load. Example: a contact with one phone row
     * and one valid email row yields two Friend entries, one holding the phone and one holding the
     * email.
     */
    public void readContacts(Loader<Cursor> loader, Cursor cursor) {

        contactsToSearch.clear();
        // The cursor starts before the first row and belongs to the loader, so it is walked here
        // but not closed.
        while (cursor.moveToNext()) {
            String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Data.MIMETYPE));
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            String rawContact = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));

            // Protects against empty cursor items
            if(rawContact == null && TextUtils.isEmpty(rawContact))
                continue;

            Friend contact = new Friend(name);
            // Phone rows keep the raw number. Email rows are kept only if InputValidator accepts
            // them, and any other type is skipped.
            switch (mimeType) {
                case Phone.CONTENT_ITEM_TYPE:
                    contact.setPhone(rawContact);
                    break;
                case Email.CONTENT_ITEM_TYPE:
                    if (InputValidator.isValidEmail(rawContact)) {
                        contact.setEmail(rawContact);
                        break;
                    }
                    continue;
                default:
                    continue;
            }

            //check if contact is already in the list, if not then add them to it
            if(!contactsToSearch.contains(contact) && (!TextUtils.isEmpty(contact.getEmail()) || !TextUtils.isEmpty(contact.getPhone()) || !TextUtils.isEmpty(rawContact))) {
                contactsToSearch.add(contact);
            }
        }

        // Posting lets onLoadFinished return before the network request is queued on the handler's
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                findFriends();
            }
        });
    }
}
