/*
 * Reads the device's phone and email contacts, asks the server which of them are already members,
 * and shows the answer in two tabs: members to add and the rest to invite. onResume asks for
 * READ_CONTACTS once, otherwise refreshContacts restarts loader 7. onCreateLoader queries the
 * contact data rows, and processContactsCursor turns them into the friends list and posts
 * loadFriends, whose response fills addContactsFragment and inviteContactsFragment. The request
 * bar views and selectedUsers are static so the static updateRequestBar can update them.
 * sendFriendRequests sends the selection and then reloads both lists.
 */
package com.alrafen.alrafen.layout.find_friends;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.main.MainActivity;
import com.alrafen.alrafen.layout.profile.ProfileView;
import com.alrafen.alrafen.model.RestResponse;
import com.alrafen.alrafen.model.User;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.model.post.FindFriends;
import com.alrafen.alrafen.model.post.FindFriendsResponse;
import com.alrafen.alrafen.model.post.Friend;
import com.alrafen.alrafen.model.post.SendFriendRequest;
import com.alrafen.alrafen.view.BaseActivity;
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

public class ContactsActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks, View.OnClickListener {

    /**
     * Contacts gathered from the last delivered cursor; rebuilt on every load and sent whole to
     * the server by loadFriends.
     */
    ArrayList<Friend> friends = new ArrayList<>();
    /**
     * Created while the activity is constructed on the main thread, so posted work runs on that
     * thread's looper; used to defer loadFriends until after the loader callback.
     */
    Handler handler = new Handler();
    /**
     * Static so the static updateRequestBar can reach them without an instance; each onCreate
     * overwrites them with the views of the newest activity.
     */
    static LinearLayout requestBar;
    static TextView addContactsButton, inviteContactsButton, friendRequestNumber, friendRequestTitle;
    /**
     * Users picked for friend requests, read by sendFriendRequests; after a successful send its
     * contents are copied into AddContactsFragment.sentUsers before it is cleared.
     */
    static ArrayList<User> selectedUsers = new ArrayList<>();
    AddContactsFragment addContactsFragment;
    InviteContactsFragment inviteContactsFragment;
    /**
     * permissionRequested keeps the READ_CONTACTS prompt to one showing per activity instance;
     * isWalkthrough decides both the back arrow and the submit menu.
     */
    boolean isWalkthrough = false, permissionRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        initToolbar();
        setupScrollBehavior();

        // Only the presence of the key matters; its value is never read.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("ADD_FRIENDS_IS_WALKTHROUGH"))
            isWalkthrough = true;

        // In the walkthrough there is no back arrow, and moving on goes through the submit menu
        // item instead.
        if(!isWalkthrough)
            setupToolbar(R.drawable.ic_arrow_back_white);

        addContactsButton = (TextView) findViewById(R.id.btn_add_contacts);
        inviteContactsButton = (TextView) findViewById(R.id.btn_invite_contacts);
        requestBar = (LinearLayout) findViewById(R.id.request_bar);
        friendRequestNumber = (TextView) findViewById(R.id.friend_request_number);
        friendRequestTitle = (TextView) findViewById(R.id.friend_request_title);
        User currentUser = UserService.get();

        //This is for the profile that ALWAYS shows at the
        //top of this screen.
        ProfileView profileView = (ProfileView) findViewById(R.id.profile_view);
        // The avatar is loaded again on every resume by refreshContacts, there with a grey
        // placeholder.
        ImageUtils.loadAvatarOrPlaceholder(this, (ImageView)findViewById(R.id.profile_image),
                currentUser.getDefaultProfile().getProfileInfo().getProfileImage(),
                currentUser.getDefaultProfile().getProfileInfo().getGender());
        profileView.bindProfile(currentUser.getFullName(), currentUser.getDefaultCircleImage(),
                currentUser.getDefaultCoverImage(), null);

        addContactsButton.setOnClickListener(this);
        inviteContactsButton.setOnClickListener(this);

        // Both tab fragments are created once here, and loadFriends and sendFriendRequests push
        // data into these same instances whichever tab is shown.
        addContactsFragment = new AddContactsFragment();
        inviteContactsFragment = new InviteContactsFragment();

        // Opens on the add tab: the button starts unactivated, so activateButton commits the first
        // replace transaction.
        activateButton(addContactsButton);
    }

    @Override
    public String getActivityTitle() {
        // Also passed as the screen name to trackEvent by sendFriendRequests.
        return "android/Find Friends";
    }

    public void setupScrollBehavior() {
        final View profileView = findViewById(R.id.profile_view);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        CustomScrollView scrollView = (CustomScrollView) findViewById(R.id.scrollview);
        scrollView.setOnScrollViewListener(new CustomScrollView.OnScrollViewListener() {
            @Override
            public void onScrolled(CustomScrollView scrollView, int l, int t, int oldl, int oldt) {
                // The toolbar turns opaque once the scroll offset has moved the profile header
                // behind it; e.g. a 600 px header and a 150 px toolbar give an opaque toolbar from
                // t = 450 on and a transparent one below that.
                if(t >= profileView.getHeight() - toolbar.getHeight()) {
                    toolbar.setBackgroundColor(ContextCompat.getColor(ContactsActivity.this, R.color.non_transparent_overlay));
                } else {
                    toolbar.setBackgroundColor(ContextCompat.getColor(ContactsActivity.this, android.R.color.transparent));
                }
            }
        });
    }

    private void initToolbar() {
        Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
        setToolbar(toolbar);
    }

    @Override
    public void onClick(View view) {
        // Both tab buttons route here, and activateButton tells them apart by view id.
        activateButton(view);
    }

    //Used not just onResume, but in the RetrofitCallback
    public void loadFriends() {
        // The default profile's profile id is passed both as the call argument and inside the
        // FindFriends body, together with the whole friends list.
        String id = UserService.get().getDefaultProfile().getProfileInfo().getProfileId();

        //Find out which of these are also on our app
        Call<FindFriendsResponse> call =
                AuthenticatedApiClient.getApi().findFriends(id, new FindFriends(id, friends));
        call.enqueue(new RetrofitCallback<FindFriendsResponse>() {
            @Override
            public void handleResponse(Response<FindFriendsResponse> response) {
                super.handleResponse(response);

                // An unsuccessful response leaves both tabs as they were.
                if (response.isSuccessful()) {
                    ArrayList<User> found = response.body().getFound();
                    ArrayList<Friend> notFound = response.body().getNotFound();
                    ArrayList<Friend> filteredNotFound = new ArrayList<>();
                    //Filter people out of "invite contacts" list if they don't have a name or phone number
                    for(int i=0; i < notFound.size(); i++) {
                        // Each value is checked for null before equals, so an entry whose phone or
                        // name comes back null or empty is left out, e.g. a contact that only
                        // carried an email.
                        if(!(notFound.get(i).getPhone() == null) && !notFound.get(i).getPhone().equals("")
                                && !(notFound.get(i).getName() == null) && !notFound.get(i).getName().equals(""))
                            filteredNotFound.add(notFound.get(i));
                    }

                    // Both lists are sorted by the natural ordering User and Friend define before
                    // being handed to their tabs.
                    Collections.sort(found);
                    Collections.sort(filteredNotFound);
                    addContactsFragment.setUsers(found, false);
                    inviteContactsFragment.setFriends(filteredNotFound, false);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The prompt appears only the first time; after that, granted or not, resume goes straight
        // to refreshContacts. Request code 0 is the one onRequestPermissionsResult handles.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED && !permissionRequested) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    0);
            permissionRequested = true;
        } else {
            refreshContacts();
        }
    }

    public void refreshContacts() {
        // When the loader manager is present, loader 7 is restarted, so onCreateLoader runs again
        // and the contacts are read afresh on every resume.
        if (getSupportLoaderManager() == null)
            getSupportLoaderManager().initLoader(7, null, this);
        else
            getSupportLoaderManager().restartLoader(7, null, this);

        // A list left by an earlier load is sent to the server at once; the restarted loader's
        // cursor later triggers another loadFriends through processContactsCursor.
        if (friends.size() > 0) {
            loadFriends();
        }

        User currentUser = UserService.get();
        //This is for the profile that ALWAYS shows at the
        //top of this screen.
        ImageUtils.loadAvatarOrGreyPlaceholder(this, (ImageView)findViewById(R.id.profile_image),
                currentUser.getDefaultProfile().getProfileInfo().getProfileImage(),
                currentUser.getDefaultProfile().getProfileInfo().getGender());
    }

    /**
     * Swaps the container to the tapped tab's fragment only when that button is not already
     * activated, so tapping the current tab commits nothing; afterwards the tapped view is the
     * only one of the two left activated.
     */
    public void activateButton(View view) {
        switch (view.getId()) {
            case R.id.btn_add_contacts:
                if (!view.isActivated()) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.contacts_container, addContactsFragment, "ADD_CONTACTS");
                    transaction.commit();
                }
                break;
            case R.id.btn_invite_contacts:
                if (!view.isActivated()) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.contacts_container, inviteContactsFragment, "INVITE_CONTACTS");
                    transaction.commit();
                }
                break;
        }
        // The activated state doubles as the tab indicator, so both are cleared before the tapped
        // one is set.
        addContactsButton.setActivated(false);
        inviteContactsButton.setActivated(false);
        view.setActivated(true);
    }

    /**
     * Shows the bar with a plural count when anything is selected, e.g. 3 users gives the
     * number_of_friends quantity string for 3 with 3 as its argument; an empty list hides it. It
     * acts on the static views, so it changes the newest activity's layout.
     */
    public static void updateRequestBar(Context context, ArrayList<User> selectedUsers) {
        if (selectedUsers.size() > 0) {
            requestBar.setVisibility(View.VISIBLE);
            friendRequestNumber.setText(context.getResources().getQuantityString(
                    R.plurals.number_of_friends, selectedUsers.size(), selectedUsers.size()));
        } else {
            requestBar.setVisibility(View.GONE);
        }
    }

    /**
     * The title switches to the sent text before the call starts, and only a successful response
     * switches it back.
     */
    public void sendFriendRequests(View view) {
        ArrayList<String> ids = new ArrayList<>();
        // Each selected user adds its profile id in selection order; an empty selection still
        // sends a request with an empty id list.
        for (User user : selectedUsers) {
            ids.add(user.getProfileInfo().getProfileId());
        }
        friendRequestTitle.setText(getResources().getString(R.string.btn_sent_friend_request));
        getAppComponent().trackEvent(getActivityTitle(), "Send Friends Requests", "Request amount: ", ids.size());

        Call<RestResponse> call =
                AuthenticatedApiClient.getApi().sendMultiFriendRequests(
                        UserService.get().getDefaultProfile().getProfileInfo().getProfileId(),
                        new SendFriendRequest(ids));
        call.enqueue(new RetrofitCallback<RestResponse>() {
            @Override
            public void handleResponse(Response<RestResponse> response) {
                super.handleResponse(response);

                if (response.isSuccessful()) {
                    // sentUsers is filled from the selection before selectedUsers is cleared; in
                    // the other order it would receive nothing.
                    AddContactsFragment.sentUsers.clear();
                    AddContactsFragment.sentUsers.addAll(ContactsActivity.selectedUsers);
                    selectedUsers.clear();
                    updateRequestBar(ContactsActivity.this, selectedUsers);
                    // Both tabs are emptied, with the true flag, before loadFriends refills them
                    // from a fresh server answer.
                    addContactsFragment.setUsers(new ArrayList<User>(), true);
                    inviteContactsFragment.setFriends(new ArrayList<Friend>(), true);
                    friendRequestTitle.setText(getResources().getString(R.string.btn_send_friend_request));
                    loadFriends();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The submit item is inflated only in the walkthrough, where it is the way onward.
        if (isWalkthrough) {
            getMenuInflater().inflate(R.menu.add_contacts, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.action_submit) {
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK drops this activity and everything beneath it, so
            // back cannot return to the walkthrough.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 0 matches the requests made in onResume and onCreateLoader; an empty
            // grantResults, as from a cancelled prompt, counts as a denial.
            case 0: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    refreshContacts();
                } else {
                    // A denial sends the user to MainActivity and finishes this screen.
                    permissionRequested = true;
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
                return;
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cl = null;

        // Same one-time permission check as onResume; when it prompts, no loader is built and null
        // is returned.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED && !permissionRequested) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    0);
            permissionRequested = true;
        } else {
                // Phone.NUMBER and Email.DATA both name the DATA1 column, which is why
                // processContactsCursor reads DATA1 for either kind of row.
                String[] projection = new String[]{
                        ContactsContract.Data._ID,
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Email.DATA,};

                String[] mimeTypes = new String[]{
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,};

                // Selects only phone and email data rows across all contacts, in no set order;
                // each row is one number or address, so a contact with two numbers gives two rows.
                cl = new CursorLoader(this,
                        ContactsContract.Data.CONTENT_URI,
                        projection,
                        ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=?",
                        mimeTypes,
                        null);
        }
        return cl;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        processContactsCursor(loader, (Cursor) data);
    }

    public void processContactsCursor(Loader<Cursor> loader, Cursor data) {
        // The list is rebuilt from scratch for each delivered cursor.
        friends.clear();
        while (data.moveToNext()) {
            String dataMimetype = data.getString(data.getColumnIndex(ContactsContract.Data.MIMETYPE));
            String dataName = data.getString(data.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            String contactInfo = data.getString(data.getColumnIndex(ContactsContract.Data.DATA1));
            // Each row makes its own Friend with one field set: the phone for a phone row, the
            // email for a valid email row.
            Friend friend = new Friend(dataName);

            switch (dataMimetype) {
                case  ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                    friend.setPhone(contactInfo);
                    break;
                case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                    // An invalid email, like any other mimetype below, skips the whole row:
                    // continue inside the switch moves the loop to the next row.
                    if(InputValidator.isValidEmail(contactInfo))
                        friend.setEmail(contactInfo);
                    else
                        continue;
                    break;
                default:
                    continue;
            }

            // Duplicates are judged by Friend.equals, so whether rows of one contact merge depends
            // on it.
            if (!friends.contains(friend))
                friends.add(friend);
        }

        // Deferred to the handler so the network call starts after onLoadFinished has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadFriends();
            }
        });
    }

    /**
     * Nothing from the cursor is kept beyond copied strings, so a reset needs no cleanup.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }
}
