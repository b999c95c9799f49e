/*
 * Runs a chat screen that either opens an existing channel given in the intent extras or lets the
 * user pick recipients as tokens in a search field, then loads, shows and sends messages. The
 * selected profiles drive refreshMembers, which builds memberIds and then loads a direct chat by
 * otherProfileId, asks the server whether a group chat for those ids exists, or clears the view.
 * Messages come from REST loads, from a websocket keyed on channelId whose JSON frames become
 * Message objects, and from a local echo after each send; all of them are posted through
 * NotificationStore, and onEvent replaces the list while onEventMainThread appends to it. Sending
 * goes direct, goes to a known group channel, or first creates a group and sends from the create
 * callback. The static initialProfile must be set before the activity starts, since onCreate adds
 * it as the first recipient.
 */
package com.alrafen.alrafen.layout.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.model.GroupChat;
import com.alrafen.alrafen.model.Message;
import com.alrafen.alrafen.model.MessageResponse;
import com.alrafen.alrafen.model.Person;
import com.alrafen.alrafen.model.Profile;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.model.chat.CreateGroupChatResponse;
import com.alrafen.alrafen.model.chat.GroupChatCheck;
import com.alrafen.alrafen.model.chat.GroupChatCheckResponse;
import com.alrafen.alrafen.model.friend.Friends;
import com.alrafen.alrafen.model.friend.FriendsResponse;
import com.alrafen.alrafen.model.post.SendChatMessage;
import com.alrafen.alrafen.view.BaseActivity;
import com.alrafen.alrafen.view.ContactsCompletionView;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import unnamed.NotificationStore;
import android.support.v4.content.ContextCompat;
import unnamed.AppConfig;
import unnamed.ItemStore;
import unnamed.ProfileSearchAdapter;
import unnamed.RetrofitCallback;
import unnamed.AuthenticatedApiClient;
import unnamed.ImageUtils;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.WebSocket;

/**
 * Acts as the TextWatcher for the recipient field, registered on searchField in onCreate, and as
 * its token listener, so that removing a token updates the member list.
 */
public class ChatActivity extends BaseActivity implements TextWatcher, TokenCompleteTextView.TokenListener {
    /**
     * Read in onCreate and passed to addMember, which dereferences its profile info, and removed
     * from the suggestions once friends load; it must be non-null when the activity is created.
     */
    public static Profile initialProfile;

    /**
     * Static but recreated empty in each onCreate; holds the chosen recipients until
     * loadGroupMessages replaces it with the profiles the server returns. isMember and the
     * adapter's avatar lookup both read it.
     */
    public static ArrayList<Profile> selectedProfiles;
    public Profile targetProfile;
    /**
     * Grows or shrinks by one on each afterTextChanged call, by comparing the field's full length
     * with previousLength, which filterFriends sets from the filter token alone.
     */
    public int lengthDelta = 0;
    public int previousLength = 0;
    /**
     * True when checkGroupChat found no single matching channel, so the next group send creates
     * one first; set false again once a channel id is known.
     */
    public boolean isGroup;
    /**
     * Request for the current websocket, rebuilt by each connectSocket call.
     */
    public AsyncHttpGet socket;
    /**
     * Set only when a connection completes without error; closed by reconnectSocket and onDestroy.
     */
    WebSocket webSocket;
    /**
     * Profile ids of selectedProfiles, rebuilt by refreshMembers; checkGroupChat may append the
     * own id, and createGroupChat deduplicates the list and sends it.
     */
    ArrayList<String> memberIds = new ArrayList<>();

    ListView chatList;
    MessageAdapter messageAdapter;
    ArrayList<Message> messages;
    ListView searchFriendsList;
    ProfileSearchAdapter friendsAdapter;
    ContactsCompletionView searchField;
    ArrayList<Profile> filteredFriends;
    ArrayList<Profile> allFriends;
    ArrayList<Profile> pendingProfiles;
    View clearTextButton;

    EditText messageInput;

    /**
     * Taken from the default profile's info when the activity is constructed; createGroupChat uses
     * a local of the same name from getDefaultProfile().getId() instead.
     */
    String myProfileId = UserService.get().getDefaultProfile().getProfileInfo().getProfileId();
    /**
     * Starts from the CHANNEL_ID extra and is replaced when checkGroupChat finds a channel or
     * createGroupChat makes one; the socket URL and group sends use it.
     */
    private String channelId;
    /**
     * A non-null value marks an existing conversation: refreshMembers then locks the recipient
     * field and loads by type, where "friend" means direct.
     */
    private String channelType;
    private String channelTitle;

    Tracker tracker;

    Button postButton;

    /**
     * The direct-chat partner, either from the PROFILE_ID extra or chosen from memberIds in
     * refreshMembers; used for direct loads and sends and in showMessage.
     */
    private String otherProfileId;
    /**
     * Fallback avatar for received messages when no selected profile matches the sender.
     */
    private String profileImage;
    /**
     * Guards the addition of the own id in checkGroupChat, once per refreshMembers.
     */
    Boolean myIdAdded = false;

    Toolbar toolbar;
    TextView toolbarTitle;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // No
    }

    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {
        // No
    }

    @Override
    public void afterTextChanged(final Editable s) {

        // The field's whole length, tokens included, is compared here, while previousLength holds
        // only the last filter token's length.
        if (s.length() > previousLength) {
            lengthDelta++;
        } else {
            lengthDelta--;
        }

        // Filters on the text after the last comma, e.g. a field reading "Ann,Bo" filters on "Bo".
        filterFriends(lastToken(s.toString()));

        // Emptying the recipient field also empties the shown conversation.
        if (TextUtils.isEmpty(s.toString())) {
            clearMessages();
        }

        // The suggestion list, hidden after a pick in addMember, reopens when the user types again
        // while the field has focus.
        if (searchFriendsList.getVisibility() == View.GONE) {
            if (searchField.hasFocus()) {
                searchFriendsList.setVisibility(View.VISIBLE);
            }
        }


    }

    /**
     * Ignores s unless the split gives nothing: it splits the field's own text on commas and
     * returns the last piece, e.g. "Ann, Bo" gives " Bo" with its space. split drops trailing
     * empty strings, so "Ann," gives "Ann", and only text of commas alone, such as ",", yields an
     * empty array and returns s.
     */
    public String lastToken(String s) {
        String fieldText = searchField.getText().toString();

        String[] strArr = fieldText.split(",");
        String lastToken = s;

        for (int a = 0; a < strArr.length; a++) {
            if (a == strArr.length - 1) {
                lastToken = strArr[a];
            }
        }
        return lastToken;
    }


    /**
     * An empty filter leaves filteredFriends as it is and only hides the progress bar. Otherwise
     * the list is rebuilt from allFriends by a case-insensitive prefix match of each first-last
     * name against the filter with its spaces removed, e.g. " Bo" becomes "bo" and matches "Bob
     * Lee".
     */
    public void filterFriends(String filterText) {

        if (filterText.length() < 1) {
            showProgress(false);
        } else {
            filteredFriends.clear();

            for (final Profile person : allFriends) {
                if (person.getProfileInfo().getFirstLast().toLowerCase().startsWith(filterText.toLowerCase().replaceAll(" ", ""))) {
                    // Profiles already chosen as recipients are not offered again.
                    if (!selectedProfiles.contains(person)) {
                        filteredFriends.add(person);
                    }
                }
            }
            friendsAdapter.notifyDataSetChanged();
            showProgress(false);
            // Stored for the next afterTextChanged comparison; only a non-empty filter updates it.
            previousLength = filterText.length();

        }
    }

    /**
     * Refills filteredFriends from allFriends and empties selectedProfiles; the tokens and the
     * adapter are left untouched here.
     */
    public void clearText(View view) {
        filteredFriends.addAll(allFriends);
        selectedProfiles.clear();
    }

    /**
     * Looks the bar up on each call and does nothing if the layout has none; hiding uses
     * INVISIBLE, so the bar keeps its space, while the load callbacks hide it with GONE.
     */
    public void showProgress(boolean show) {
        ProgressBar pb = (ProgressBar) findViewById(R.id.progress_bar);
        if (pb != null) {
            pb.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Wraps the profile in a Person for the token field and adds it to selectedProfiles and as a
     * token only if it is not already selected. It then recomputes the members, hides the
     * suggestions and moves focus to the message box. onCreate calls it with initialProfile, and
     * the suggestion list calls it on each pick.
     */
    public void addMember(Profile profile) {
        Person myPerson = new Person();
        myPerson.setName(profile.getProfileInfo().getFirstLast());
        myPerson.setGender(profile.getProfileInfo().getGender());
        myPerson.setPhotoUrl(profile.getProfileInfo().getProfileImage());
        myPerson.setProfileId(profile.getProfileInfo().getProfileId());

        // Keeps the source Profile so the token click listener can read it back into
        // targetProfile.
        myPerson.setProfile(profile);

        if (!selectedProfiles.contains(profile)) {
            selectedProfiles.add(profile);
            searchField.addObject(myPerson);
        }

        Log.d("BUTTER  SIZE", String.valueOf(selectedProfiles.size()));

        for (int a = 0; a < selectedProfiles.size(); a++) {
            Log.d("BUTTER MEMBER ", String.valueOf(a) + " " + selectedProfiles.get(a).getProfileInfo().getFirstLast());
        }

        // Runs even when the profile was already selected, so the conversation is reloaded on
        // every call.
        refreshMembers();
        searchFriendsList.setVisibility(View.GONE);
        messageInput.requestFocus();
    }

    public void clearPendingText() {
        // insertionPoint is where the typed text after the last token's comma starts, so only
        // that text is deleted.
        int insertionPoint = new MultiAutoCompleteTextView.CommaTokenizer().findTokenStart(searchField.getText(), searchField.length());
        int endPoint = searchField.length();

        searchField.getText().delete(insertionPoint, endPoint);
    }

    /**
     * Removes selected profiles whose first-last name equals the string onTokenRemoved passes,
     * then recomputes the members and reloads.
     */
    public void removeMember(String name) {
        for (int k = 0; k < selectedProfiles.size(); k++) {
            if (selectedProfiles.get(k).getProfileInfo().getFirstLast().equals(name)) {
                selectedProfiles.remove(k);
            }
        }

        for (int a = 0; a < selectedProfiles.size(); a++) {
            Log.d("BUTTER MEMBER ", String.valueOf(a) + " " + selectedProfiles.get(a).getProfileInfo().getFirstLast());
        }

        Log.d("BUTTER SIZE", String.valueOf(selectedProfiles.size()));
        refreshMembers();
    }

    /**
     * Fetches the friends of the default profile's getId() and keeps only accepted ones in
     * allFriends. On success it appends them to the suggestions, takes out initialProfile, who is
     * already a recipient, and refreshes the adapter; a failed response leaves the lists
     * unchanged.
     */
    public void loadFriends() {
        final String profileId = UserService.get().getDefaultProfile().getId();

        AuthenticatedApiClient.getApi().getFriends(profileId).enqueue(new RetrofitCallback<FriendsResponse>() {
            @Override
            public void handleResponse(Response<FriendsResponse> response) {
                super.handleResponse(response);

                if (response.isSuccessful()) {
                    ArrayList<Friends> tempFriends = response.body().getFriends();
                    allFriends.clear();

                    for (final Friends person : tempFriends) {
                        if (person.getIsAccepted()) {
                            allFriends.add(person.getProfile());
                        }
                    }

                    filteredFriends.addAll(allFriends);
                    filteredFriends.remove(initialProfile);
                    friendsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFinished() {
                super.onFinished();
            }
        });
    }


    /**
     * Order matters here. The extras and selectedProfiles must be set before the first
     * refreshMembers, the friend lists must exist before the loadFriends callback runs, and
     * searchField, searchFriendsList, clearTextButton and messageInput must all be found before
     * addMember(initialProfile), which uses each of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        targetProfile = new Profile();

        tracker = ((AlrafenApplication) AlrafenApplication.getAppContext()).getGoogleTracker();

        selectedProfiles = new ArrayList<>();
        // The launching intent must carry extras, or getExtras() returns null and this line
        // throws. Missing keys give null, and a null CHANNEL_TYPE means a new conversation whose
        // recipients the user picks.
        channelTitle = getIntent().getExtras().getString("CHANNEL_TITLE");
        channelType = getIntent().getExtras().getString("CHANNEL_TYPE");
        channelId = getIntent().getExtras().getString("CHANNEL_ID");
        otherProfileId = getIntent().getExtras().getString("PROFILE_ID");
        profileImage = getIntent().getExtras().getString("PROFILE_IMAGE");

        // Only the presence of the key counts; its value is never read.
        if (getIntent().getExtras().containsKey("CLEAR_MESSAGE_NOTIFICATIONS")) {
            ItemStore.clearMessages();
        }
        // Connects straight away with the channelId from the extras; reconnectSocket opens a new
        // connection once a group channel is found or created.
        connectSocket();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!searchField.isEnabled()) {
                }
            }
        });

        // Only when the recipient field is disabled, which refreshMembers does for a conversation
        // opened with a channel type, does tapping the title open the details for channelId.
        toolbarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!searchField.isEnabled()) {

                    Intent mIntent = new Intent(ChatActivity.this, ChatDetailActivity.class);
                    mIntent.putExtra("CHANNEL_ID", channelId);
                    startActivity(mIntent);
                }
            }
        });

        chatList = (ListView) findViewById(R.id.chatList);
        postButton = (Button) findViewById(R.id.chat_post_button);
        messageInput = (EditText) findViewById(R.id.send_message_text);

        messages = new ArrayList<>();
        // The adapter is built over the same list that clearMessages, onEvent and
        // onEventMainThread change.
        messageAdapter = new MessageAdapter(this, messages);
        chatList.setAdapter(messageAdapter);
        scrollToBottom();

        allFriends = new ArrayList<>();
        filteredFriends = new ArrayList<>();
        pendingProfiles = new ArrayList<>();


        loadFriends();


        searchFriendsList = (ListView) findViewById(R.id.search_friends_list);
        // The adapter wraps filteredFriends itself, so changes to that list appear after
        // notifyDataSetChanged.
        friendsAdapter = new ProfileSearchAdapter(this, 0, filteredFriends);
        searchFriendsList.setAdapter(friendsAdapter);
        searchFriendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The typed text is cleared before addMember moves the focus, which would turn it
                // into a token; both refilter filteredFriends, so the pick is read first.
                Profile picked = filteredFriends.get(position);
                clearPendingText();
                addMember(picked);
                // Taken out of the suggestions so the same person is not offered again.
                filteredFriends.remove(picked);
                friendsAdapter.notifyDataSetChanged();
                searchFriendsList.setVisibility(View.GONE);
            }
        });


        setupToolbar(R.drawable.ic_back_arrow_purple);

        searchField = (ContactsCompletionView) findViewById(R.id.search_field);
        searchField.setTokenListener(this);

        // Turning off state saving keeps the tokens from being restored on their own, since
        // onCreate rebuilds selectedProfiles from initialProfile. allowDuplicates(false) stops the
        // same person from becoming two tokens.
        searchField.setSaveEnabled(false);
        searchField.allowDuplicates(false);
        searchField.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
        searchField.setHighlightColor(ContextCompat.getColor(this, R.color.purple));
        searchField.setDeletionStyle(TokenCompleteTextView.TokenDeleteStyle.Clear);
        searchField.performBestGuess(false);

        searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View myView, final int position, long id) {
                // Reads the Person by the clicked position from the field's token objects and
                // keeps its Profile in targetProfile.
                final Person selectedPerson = (Person) searchField.getObjects().get(position);

                targetProfile = selectedPerson.getProfile();
            }
        });


        clearTextButton = findViewById(R.id.btn_clear_text);

        // Makes initialProfile the first recipient and runs the first refreshMembers, which
        // decides what to load.
        addMember(initialProfile);

        searchField.addTextChangedListener(this);

        searchField.allowCollapse(true);

        chatList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false passes the event to other listeners
                return false;
            }
        });

        // Empty text sends nothing. Two or more selected profiles take the group path, and fewer
        // take the direct path to otherProfileId.
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String textToSend = messageInput.getText().toString();
                if (!textToSend.equals("")) {
                    // If group chat
                    if (selectedProfiles.size() >= 2) {
                        sendMessage(textToSend, true);
                    }
                    // Else is direct chat
                    else {
                        sendMessage(textToSend, false);
                    }
                }
            }
        });

        messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToBottom();
            }
        });

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // No
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // The button is enabled only for non-empty text, and the click handler checks the
                // text again.
                if (s.length() > 0) {
                    postButton.setEnabled(true);
                } else {
                    postButton.setEnabled(false);
                }
            }
        });

        refreshMembers();


    }


    //Track GA
    @Override
    public String getActivityTitle() {
        return "android/Chat";
    }

    private void connectSocket() {

        // The channel id is part of the socket URL; reconnectSocket connects again when a group
        // is found or created later.
        socket = new AsyncHttpGet(AppConfig.realtimeUrl + channelId);
        socket.addHeader("Authorization", "Bearer " + UserService.getAccessToken());

        AsyncHttpClient.getDefaultInstance().websocket(socket, null, new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, WebSocket webSocket) {


                // On a failed connection the stack trace is printed and webSocket keeps whatever
                // value it had before.
                if (ex != null) {
                    ex.printStackTrace();
                    return;
                }
                // Stored so that reconnectSocket and onDestroy can close it.
                ChatActivity.this.webSocket = webSocket;
                webSocket.setStringCallback(new WebSocket.StringCallback() {
                    @Override
                    public void onStringAvailable(String s) {

                        Log.d("BUTTER SOCKET", "I got a string: " + s);
                        try {
                            // Each text frame is parsed here and again in onSocketMessage;
                            // anything thrown on the way, beyond the JSONException onSocketMessage
                            // handles itself, is only logged.
                            JSONObject jsonObject = new JSONObject(s);
                            onSocketMessage(jsonObject);
                        } catch (Throwable t) {
                            Log.e("My App", "Could not parse malformed JSON: \"" + s + "\"");
                        }

                    }
                });
                webSocket.setDataCallback(new DataCallback() {
                    @Override
                    public void onDataAvailable(DataEmitter source, ByteBufferList data) {

                        // Binary frames carry nothing this screen uses, so the buffer is just
                        // recycled.
                        Log.d("BUTTER CALLBACK", "I got some bytes!");
                        // note that this data has been read
                        data.recycle();
                    }
                });
            }
        });


    }

    /**
     * Closes any open socket before opening one for the current channelId, so callers must set
     * channelId first.
     */
    private void reconnectSocket() {
        if (webSocket != null) {
            webSocket.close();
        }
        connectSocket();
    }


    /**
     * Posted to the list's queue so the scroll runs after the pending data change and uses the new
     * count, e.g. five messages scroll to position 4.
     */
    private void scrollToBottom() {
        chatList.post(new Runnable() {
            @Override
            public void run() {
                chatList.smoothScrollToPosition(chatList.getAdapter().getCount() - 1);
            }
        });
    }

    /**
     * Rebuilds memberIds from selectedProfiles and chooses what to load. Without a channel type
     * the recipient field stays editable and the member set decides; with one, the field is locked
     * and the type alone decides.
     */
    void refreshMembers() {
        if (searchField.getObjects().size() == 0) {

        }
        memberIds.clear();
        myIdAdded = false;

        for (Profile member : selectedProfiles) {
            memberIds.add(member.getProfileInfo().getProfileId());
        }

        ((ProgressBar) findViewById(R.id.progress_bar)).setVisibility(View.VISIBLE);

        Log.d("BUTTER LOAD SIZE -> ", String.valueOf(memberIds.size()));

        if (channelType == null) {

            searchField.setEnabled(true);

            // Examples: [me, Ann] takes index 1 and [Ann] takes index 0, both giving Ann as the
            // partner. [Ann, Bo] and [me, Ann, Bo] go to checkGroupChat, and [me] alone clears the
            // list. An empty list matches no branch.
            if ((memberIds.size() == 2 && memberIds.contains(myProfileId)) || (memberIds.size() == 1 && !memberIds.contains(myProfileId))) {

                if (memberIds.size() == 2) {
                    otherProfileId = memberIds.get(1);
                } else {
                    otherProfileId = memberIds.get(0);
                }
                loadDirectMessages();
            }

            if ((memberIds.size() >= 2 && !memberIds.contains(myProfileId)) || memberIds.size() > 2) {
                checkGroupChat();
            }

            if (memberIds.size() == 1 && memberIds.contains(myProfileId)) {
                clearMessages();
            }

        } else {
            searchField.setEnabled(false);
            // "friend" loads by otherProfileId, which comes from the extras here; any other type
            // loads the channel.
            if (channelType.equals("friend")) {

                loadDirectMessages();
            } else {

                loadGroupMessages();
            }

        }


        // Hidden again on every refresh.
        clearTextButton.setVisibility(View.GONE);
    }


    /**
     * Empties the shown conversation without scrolling.
     */
    public void clearMessages() {
        messages.clear();
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the whole conversation with the given list, the same list type the load methods
     * post through NotificationStore, then scrolls to the end.
     */
    public void onEvent(ArrayList<Message> chatMessages) {

        messages.clear();
        messages.addAll(chatMessages);
        messageAdapter.notifyDataSetChanged();
        scrollToBottom();

    }

    /**
     * Like clearMessages but also scrolls; checkGroupChat calls it before loading the channel it
     * found.
     */
    public void resetMessages() {
        messages.clear();
        messageAdapter.notifyDataSetChanged();
        scrollToBottom();

    }


    /**
     * Asks the server which chat matches memberIds, the own id included. Exactly one id back means
     * the group already exists: it becomes channelId, the socket is reopened on it and its
     * messages are loaded. Any other count, none or several, sets isGroup so the next send creates
     * a group, and the list is emptied. A failed response changes nothing.
     */
    public void checkGroupChat() {

        // refreshMembers clears memberIds and myIdAdded before each call, so the own id is
        // appended on every check.
        if (!myIdAdded) {
            memberIds.add(myProfileId);
            myIdAdded = true;
        }

        GroupChatCheck gcc = new GroupChatCheck(memberIds);

        AuthenticatedApiClient.getApi().checkGroupChat(gcc).enqueue(new RetrofitCallback<GroupChatCheckResponse>() {
            @Override
            public void handleResponse(Response<GroupChatCheckResponse> response) {
                super.handleResponse(response);

                Log.d("GROUP RESPONSE", response.message());

                if (response.isSuccessful()) {

                    if (response.body().getChat().size() == 1) {
                        isGroup = false;
                        channelId = response.body().getChat().get(0);
                        Log.d("GROUP CHANNEL", channelId);
                        reconnectSocket();
                        resetMessages();
                        loadGroupMessages();
                    }

                    else {
                        isGroup = true;
                        clearMessages();
                    }
                }

            }

            @Override
            public void onFinished() {
                super.onFinished();


            }
        });

    }


    /**
     * Deduplicates in place through a HashSet and returns the same list; the order afterwards is
     * the set's iteration order, e.g. [b, a, b] becomes a and b in no fixed order.
     */
    public ArrayList<String> removeDuplicates(ArrayList<String> list) {

        HashSet<String> hs = new HashSet<>();
        hs.addAll(list);

        list.clear();
        list.addAll(hs);

        return list;
    }


    /**
     * Fetches the messages for channelId. With a channel title, the recipient field and
     * suggestions are hidden and the title is shown instead. The server's profiles replace
     * selectedProfiles, so isMember and the avatars then follow the actual group members. The
     * messages are posted as one list through NotificationStore, and onFinished hides the progress
     * bar.
     */
    public void loadGroupMessages() {

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);


        AuthenticatedApiClient.getApi().getChatMessages(myProfileId, channelId).enqueue(new RetrofitCallback<MessageResponse>() {
            @Override
            public void handleResponse(Response<MessageResponse> response) {
                super.handleResponse(response);

                if (response.isSuccessful()) {
                    if (!TextUtils.isEmpty(channelTitle)) {
                        searchField.setVisibility(View.GONE);
                        searchFriendsList.setVisibility(View.GONE);
                        toolbarTitle.setVisibility(View.VISIBLE);
                        toolbarTitle.setText(channelTitle);
                    }
                    ArrayList<Message> theseMessages = response.body().getMessages();
                    ArrayList<Profile> theseProfiles = response.body().getProfiles();

                    selectedProfiles.clear();
                    for (Profile aProfile : theseProfiles) {
                        selectedProfiles.add(aProfile);
                    }


                    NotificationStore.getDefault().post(theseMessages);
                }


            }

            @Override
            public void onFinished() {
                super.onFinished();
                progressBar.setVisibility(View.GONE);

            }
        });

    }

    /**
     * Uses the same endpoint as loadGroupMessages, but passes otherProfileId where that method
     * passes the channel id. selectedProfiles is left as it is.
     */
    public void loadDirectMessages() {

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        AuthenticatedApiClient.getApi().getChatMessages(myProfileId, otherProfileId).enqueue(new RetrofitCallback<MessageResponse>() {
            @Override
            public void handleResponse(Response<MessageResponse> response) {
                super.handleResponse(response);

                if (response.isSuccessful()) {

                    if (!TextUtils.isEmpty(channelTitle)) {
                        searchField.setVisibility(View.GONE);
                        searchFriendsList.setVisibility(View.GONE);
                        toolbarTitle.setVisibility(View.VISIBLE);
                        toolbarTitle.setText(channelTitle);
                    }

                    ArrayList<Message> theseMessages = response.body().getMessages();

                    NotificationStore.getDefault().post(theseMessages);

                }

            }

            @Override
            public void onFinished() {
                super.onFinished();
                progressBar.setVisibility(View.GONE);

            }
        });
    }

    /**
     * Builds the GroupChat from the own first-last name, the own getId() and the deduplicated
     * memberIds. On success the returned channel becomes channelId, the socket reconnects, and
     * memberIds stays empty until the next refreshMembers.
     */
    public void createGroupChat(final String textToSend) {
        final String myProfileId = UserService.get().getDefaultProfile().getId();

        // The own id can be in memberIds twice, once as a selected profile and once added by
        // checkGroupChat, so duplicates are removed before the request.
        memberIds = removeDuplicates(memberIds);

        Log.d("SAUSAGE FRIENDS", memberIds.toString());

        final GroupChat myGroupChat = new GroupChat(UserService.get().getDefaultProfile().getProfileInfo().getFirstLast(), myProfileId, memberIds);

        Log.d("SAUSAGE MY PROFILE ID", myProfileId);

        AuthenticatedApiClient.getApi().createGroupChat(myGroupChat).enqueue(new RetrofitCallback<CreateGroupChatResponse>() {
            @Override
            public void handleResponse(Response<CreateGroupChatResponse> response) {
                if (response.isSuccessful()) {
                    channelId = response.body().getChannel();
                    Log.d("SAUSAGE", "Group Chat Created channel " + channelId);
                    reconnectSocket();
                    memberIds.clear();
                    // The members stay selected, so the next message goes to this group too.
                    isGroup = false;
                } else {
                    Log.d("SAUSAGE", "Group Chat Create failed");
                }

                // Last, since it calls onFinished, which sends to the channelId set above.
                super.handleResponse(response);
            }

            // Sending happens in onFinished. A failed create leaves isGroup set, and then
            // nothing is sent.
            @Override
            public void onFinished() {
                super.onFinished();
                if (isGroup) {
                    postButton.setActivated(false);
                    return;
                }

                // The same send as the known-channel branch of sendMessage, now aimed at the
                // channelId just created.
                getAppComponent().trackEvent(getActivityTitle(), "Send Message");
                SendChatMessage message = new SendChatMessage(UserService.get().getDefaultProfile().getProfileInfo().getProfileId(), textToSend, null, channelId);

                AuthenticatedApiClient.getApi().sendChatMessage(message).enqueue(new RetrofitCallback<Void>() {
                    @Override
                    public void handleResponse(Response<Void> response) {
                        super.handleResponse(response);

                        if (response.isSuccessful()) {
                            Log.d("SAUSAGE", "MESSAGE SENT JUST FINE TO " + channelId);
                        } else {
                            Log.d("SAUSAGE", "MESSAGE NOT SENT TO " + channelId);
                        }

                        // The input is cleared and the text echoed locally as an own message
                        // whether or not the send succeeded.
                        messageInput.setText("");
                        Message sendMessage = new Message(true, textToSend, UserService.get().getDefaultProfile().getProfileInfo().getProfileId());
                        NotificationStore.getDefault().post(sendMessage);
                        showMessage(sendMessage);

                    }

                    @Override
                    public void onFinished() {
                        super.onFinished();
                        // Clears the activated state that sendMessage set at the start.
                        postButton.setActivated(false);
                    }
                });

            }
        });

    }

    /**
     * Marks the button activated while a send is under way. On the group path the text goes to
     * channelId, unless isGroup is set, in which case a group is created first and the text is
     * sent from that callback. The direct path sends to otherProfileId. Each response, successful
     * or not, clears the input and echoes the text as an own Message.
     */
    void sendMessage(final String textToSend, Boolean isGroup) {
        postButton.setActivated(true);

        if (isGroup) {
            // this.isGroup is the field set by checkGroupChat; the parameter only says that two or
            // more recipients are selected.
            if (this.isGroup) {
                createGroupChat(textToSend);
            } else {
                getAppComponent().trackEvent(getActivityTitle(), "Send Message");
                SendChatMessage message = new SendChatMessage(UserService.get().getDefaultProfile().getProfileInfo().getProfileId(), textToSend, null, channelId);

                AuthenticatedApiClient.getApi().sendChatMessage(message).enqueue(new RetrofitCallback<Void>() {
                    @Override
                    public void handleResponse(Response<Void> response) {
                        super.handleResponse(response);

                        if (response.isSuccessful()) {
                            Log.d("SAUSAGE", "MESSAGE SENT JUST FINE TO " + channelId);
                        } else {
                            Log.d("SAUSAGE", "MESSAGE NOT SENT TO " + channelId);
                        }

                        messageInput.setText("");
                        Message sendMessage = new Message(true, textToSend, UserService.get().getDefaultProfile().getProfileInfo().getProfileId());
                        NotificationStore.getDefault().post(sendMessage);
                        showMessage(sendMessage);
                    }

                });
            }
        } else {


            getAppComponent().trackEvent(getActivityTitle(), "Send Message");
            // The recipient is otherProfileId and the channel null, the reverse of the two group
            // sends.
            SendChatMessage message = new SendChatMessage(UserService.get().getDefaultProfile().getProfileInfo().getProfileId(), textToSend, otherProfileId, null);

            AuthenticatedApiClient.getApi().sendChatMessage(message).enqueue(new RetrofitCallback<Void>() {
                @Override
                public void handleResponse(Response<Void> response) {
                    super.handleResponse(response);
                    messageInput.setText("");
                    Message sendMessage = new Message(true, textToSend, UserService.get().getDefaultProfile().getProfileInfo().getProfileId());
                    NotificationStore.getDefault().post(sendMessage);
                    showMessage(sendMessage);
                }

                @Override
                public void onFinished() {
                    super.onFinished();
                    postButton.setActivated(false);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the socket that connectSocket opened, if a connection ever completed.
        super.onDestroy();
        if (webSocket != null) {
            webSocket.close();
        }
    }


    /**
     * Does not add m; onEventMainThread does the adding. This only refreshes and scrolls when m is
     * the user's own or comes from otherProfileId. Every caller here passes an own message, so the
     * short-circuit never reads otherProfileId, which can be null in a new group.
     */
    public void showMessage(Message m) {

        if (m.isSelf() || otherProfileId.equals(m.getSenderId())) {
            messageAdapter.notifyDataSetChanged();
            scrollToBottom();
        }

    }

    public void onEventMainThread(Message m) {
        // Only own messages, or ones from a member of this conversation, are appended.
        if (m.isSelf() || isMember(m.getSenderId())) {

            // Appended rather than replacing the list as onEvent does, so live and echoed messages
            // add to the loaded history.
            messages.add(m);
            messageAdapter.notifyDataSetChanged();
            scrollToBottom();
        }

    }

    /**
     * Scans selectedProfiles by profile id: the picked recipients before a group load, and the
     * server's member profiles after one.
     */
    boolean isMember(String profileId) {
        for (Profile p : selectedProfiles) {
            if (p.getProfileInfo().getProfileId().equals(profileId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses a message pushed over the socket and posts it to the event bus
     * as a received message.
     */
    void onSocketMessage(Object msg) {
        Log.d("BUTTER RECEIVED", "wAsync: Received Emit: " + msg.toString());

        try {

            // Expects a "message" object with string fields "body" and "senderId"; a missing key
            // throws JSONException, which is printed, and the message is dropped. Messages from
            // the socket are marked as not own, so isMember decides whether onEventMainThread
            // shows them.
            JSONObject jsonObj = new JSONObject(msg.toString());

            String newMessage = jsonObj.getJSONObject("message").getString("body");
            String senderId = jsonObj.getJSONObject("message").getString("senderId");


            Message tempMessage = new Message(false, newMessage, senderId);
            NotificationStore.getDefault().post(tempMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The back arrow logs an analytics event to the tracker before going back.
            case android.R.id.home:
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Chat")
                        .setAction("Chat List")
                        .setLabel("View Message : Clicked Back Arrow")
                        .build());
                ChatActivity.this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onTokenAdded(Object o) {

    }

    @Override
    public void onTokenRemoved(Object o) {
        // The token's string form is matched against first-last names in removeMember.
        removeMember(o.toString());
    }

    /**
     * Adapter for the chat messages.
     */
    public class MessageAdapter extends ArrayAdapter<Message> {

        LayoutInflater inflater;
        /**
         * The same list object as the activity's messages, so changes made there show after
         * notifyDataSetChanged.
         */
        final ArrayList<Message> messageList;

        public MessageAdapter(Context context, ArrayList<Message> messages) {
            // getView inflates its own rows, so the layout given here is used only by
            // ArrayAdapter's defaults.
            super(context, R.layout.row_chat_sent, messages);
            // Cache the inflater and the message list for later
            this.messageList = messages;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            // Own messages are type 0, the sent row, and others type 1, the received row. With two
            // view types, rows are recycled only into positions of the same type, which the tag
            // cast in getView relies on.
            return messageList.get(position).isSelf() ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Message message = messageList.get(position);
            ViewHolder holder;

            // The avatar for a received message starts as profileImage and is replaced by the
            // image of the selected member whose id matches the sender; if several match, the last
            // one wins. With no selected profiles, the own default profile image is used.
            String friendSenderProfileImage = profileImage;

            if (selectedProfiles != null && selectedProfiles.size() >= 1) {
                for (Profile member : selectedProfiles) {
                    if (member.getProfileInfo().getProfileId().equals(message.getSenderId())) {
                        friendSenderProfileImage = member.getProfileInfo().getProfileImage();
                    }
                }
            } else {
                friendSenderProfileImage = UserService.get().getDefaultProfile().getProfileInfo().getProfileImage();
            }


            // Rows are inflated only when none is recycled, and the ViewHolder is kept as the
            // row's tag so later calls skip the view lookups.
            if (convertView == null) {
                int viewType = getItemViewType(position);
                switch (viewType) {
                    case 0:
                        convertView = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.row_chat_sent, parent, false);
                        break;
                    case 1:
                        convertView = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.row_chat_received, parent, false);
                        break;
                    default:
                        return null;
                }
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            holder.messageText.setText(message.getBody());


            if (message.isSelf()) {
                // Own messages always show the default profile's avatar, whoever is selected.
                ImageUtils.loadUserAvatar(this.getContext(), holder.messageImage, UserService.get().getDefaultProfile().getProfileInfo().getProfileImage(), UserService.get());
            } else {
                // The gender falls back to "Male" when ChatFragment.currentGender is null or
                // empty.
                String currentGender = (!TextUtils.isEmpty(ChatFragment.currentGender) && ChatFragment.currentGender != null) ? ChatFragment.currentGender : "Male";
                ImageUtils.loadAvatarOrGreyPlaceholder(this.getContext(), holder.messageImage, friendSenderProfileImage, currentGender);
            }

            return convertView;
        }

        /**
         * Holds the row's text and image views once they are found, stored as the row's tag.
         */
        class ViewHolder {
            TextView messageText;
            ImageView messageImage;

            public ViewHolder(View v) {
                // Store views in the ViewHolder for easy access
                messageText = (TextView) v.findViewById(R.id.message_text);
                messageImage = (ImageView) v.findViewById(R.id.message_image);
            }
        }

    }

}
