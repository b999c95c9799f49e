/*
 * Lists the recent chat channels of the signed-in user's default profile and opens a chat when one
 * is tapped. Each onResume calls loadChats, which sets loading, shows the progress bar and
 * requests the chats. The answer goes to showChats, which picks the progress, empty or list state,
 * and then to renderChats, which builds one row per ChatItem. openChat passes data to ChatActivity
 * through intent extras and also through static fields on ChatFragment and ChatActivity. A
 * floating button opens SearchChatFriendsActivity to start a new chat.
 */
package com.alrafen.alrafen.layout.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.layout.main.MainActivity;
import com.alrafen.alrafen.layout.profile.ProfileActivity;
import com.alrafen.alrafen.model.Profile;
import com.alrafen.alrafen.model.User;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.model.chat.ChatItem;
import com.alrafen.alrafen.model.chat.ChatResponse;
import com.alrafen.alrafen.view.BaseActivity;
import com.alrafen.alrafen.view.BaseFragment;
import com.alrafen.alrafen.view.CustomScrollView;

import java.util.ArrayList;

import retrofit2.Response;

import unnamed.AuthenticatedApiClient;
import android.support.v4.content.ContextCompat;
import unnamed.ImageUtils;
import unnamed.RetrofitCallback;

public class ChatFragment extends BaseFragment {


    /**
     * Kept from onCreateView so that renderChats can inflate rows later, outside that callback.
     */
    LayoutInflater inflater;

    Tracker tracker;

    LinearLayout friendsList;

    // Recent chats list
    LinearLayout recentList;

    // User's post
    LinearLayout myPostContainer;

    ProgressBar progressBar;
    LinearLayout emptyContainer;
    LinearLayout feedContainer;

    SwipeRefreshLayout swipeContainer;
    CustomScrollView chatsList;

    /**
     * Static fields that openChat sets just before it starts ChatActivity. The next openChat from
     * this fragment or from SearchChatFriendsActivity overwrites them.
     */
    public static User currentUser;
    public static String currentGender;

    /**
     * Set true at the start of loadChats and cleared only in the request's onFinished. While it is
     * true, showChats shows just the progress bar, whatever list it is given.
     */
    boolean loading = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final SwipeRefreshLayout refreshLayout
                = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(R.color.purple);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Stops the swipe spinner at once, because loadChats shows its own progress bar.
                refreshLayout.setRefreshing(false);
                loadChats();
            }
        });
        chatsList = (CustomScrollView) getActivity().findViewById(R.id.chatsList);
        chatsList.setOnScrollViewListener(new CustomScrollView.OnScrollViewListener() {
            @Override
            public void onScrolled(CustomScrollView v, int l, int t, int oldl, int oldt) {
                // Scrolling down turns pull-to-refresh off, and only reaching the top (t == 0)
                // turns it back on. A refresh can therefore start only from the top of the list,
                // and scrolling up without reaching the top leaves it off.
                if (t > oldt) {
                    refreshLayout.setEnabled(false);
                }

                if (t == 0) {
                    // top of scroll view
                    refreshLayout.setEnabled(true);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tracker = ((AlrafenApplication)AlrafenApplication.getAppContext()).getGoogleTracker();

        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        friendsList = (LinearLayout) view.findViewById(R.id.friends_list);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        emptyContainer = (LinearLayout) view.findViewById(R.id.feed_container_empty);
        feedContainer = (LinearLayout) view.findViewById(R.id.feed_container);
        recentList = (LinearLayout) view.findViewById(R.id.recent_list);
        myPostContainer = (LinearLayout) view.findViewById(R.id.my_post);
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.myFAB);
        // The floating button opens the friend search, where a new chat can be started.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getActivity(), SearchChatFriendsActivity.class);
                startActivity(myIntent);
            }

        });

        this.inflater = inflater;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // for google analytics
        // Set screen name.
        tracker.setScreenName("Messages");

        // Send a screen view.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Runs on every resume, so coming back from another screen fetches the whole chat list
        // again.
        loadChats();
    }

    @Override
    public void onStop() {
        super.onStop();
        // MainActivity.chatsButton is a static view, and it is deactivated whenever this fragment
        // stops.
        MainActivity.chatsButton.setActivated(false);
    }

    @Override
    public String getScreenName() {
        // Returns the host activity's title followed by "/Chat". The cast throws
        // ClassCastException if the host is not a BaseActivity.
        return ((BaseActivity)getActivity()).getActivityTitle() + "/Chat";
    }


    public void loadChats() {
        loading = true;

        // Called with an empty list while loading is true, this only switches to the progress bar.
        // The old rows are hidden, not removed.
        showChats(new ArrayList<ChatItem>());

        String id = UserService.get().getDefaultProfile().getId();
        AuthenticatedApiClient.getApi().getChats(id)
                .enqueue(new RetrofitCallback<ChatResponse>() {
                    @Override
                    public void handleResponse(Response<ChatResponse> response) {
                        super.handleResponse(response);
                        // A failed response becomes an empty list. A successful one copies every
                        // item from the body.
                        ArrayList<ChatItem> chats = new ArrayList<>();
                        if (response.isSuccessful()) {
                            for (ChatItem s : response.body().getChat()) {
                                chats.add(s);
                            }
                        }
                        showChats(chats);
                    }

                    @Override
                    public void onFinished() {
                        super.onFinished();
                        // loading is cleared only here, after super.onFinished() has run.
                        loading = false;
                    }
                });
    }

    /**
     * Three states: while loading, only the progress bar shows. Otherwise an empty list shows the
     * empty container, and a non-empty list shows the feed and rebuilds its rows.
     */
    public void showChats(ArrayList<ChatItem> chats) {
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
            feedContainer.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);

            if (chats.size() <= 0) {
                emptyContainer.setVisibility(View.VISIBLE);
                feedContainer.setVisibility(View.GONE);
            } else {
                emptyContainer.setVisibility(View.GONE);
                recentList.setVisibility(chats.size() > 0 ? View.VISIBLE : View.GONE);
                feedContainer.setVisibility(View.VISIBLE);

                renderChats(chats);
            }
        }
    }

    public void renderChats(ArrayList<ChatItem> chats) {
        // Both containers are emptied first, so each call replaces the previous rows instead of
        // adding to them.
        myPostContainer.removeAllViews();
        recentList.removeAllViews();

        for (final ChatItem item : chats) {
            final Profile profile = item.getFriend();

            // Make divider line
            ImageView line = new ImageView(friendsList.getContext());
            // A one-pixel light gray line goes before every row, the first one included, so n
            // chats add 2n children to recentList.
            line.setBackgroundColor(ContextCompat.getColor(MainActivity.instance, R.color.light_gray));
            line.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));
            recentList.addView(line);

            final View v = inflater.inflate(R.layout.row_chat_item, recentList, false);

            TextView name = (TextView) v.findViewById(R.id.timeline_name);
            name.setText(item.getTitle());

            TextView message = (TextView) v.findViewById(R.id.timeline_message);
            message.setText(item.getLastMessage());

            TextView timeAgo = (TextView) v.findViewById(R.id.timeline_time_ago);

            // The relative time is used when it is present, and otherwise the last-received text
            // fills the same view. The view is visible in both cases.
            if (!TextUtils.isEmpty(item.getTimeAgo())) {
                timeAgo.setVisibility(View.VISIBLE);
                timeAgo.setText(item.getTimeAgo());
            } else {
                timeAgo.setText(item.getLastReceivedText());
                timeAgo.setVisibility(View.VISIBLE);
            }


            ImageView picture = (ImageView) v.findViewById(R.id.timeline_item_image);
            // Only channels of type "friend" get the friend's avatar, which needs getFriend() and
            // its profile info to be non-null. Any other type gets the fixed group icon.
            if (item.getChannelType().equals("friend")) {
                ImageUtils.loadAvatarOrGreyPlaceholder(getContext(), picture, profile.getProfileInfo().getProfileImage(), profile.getProfileInfo().getGender());
            } else {
                // Group chat
                picture.setImageDrawable(ContextCompat.getDrawable(MainActivity.instance, R.drawable.group_messages));
            }
            // Every avatar tap is logged, but only friend channels go on to open that friend's
            // ProfileActivity. On other rows the tap does nothing else.
            picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Chat")
                            .setAction("Button Press")
                            .setLabel("View Friend's Profile")
                            .build());

                    if (item.getChannelType().equals("friend")) {
                        Intent intent = new Intent(getContext(), ProfileActivity.class);
                        intent.putExtra("PROFILE_ID", profile.getProfileInfo().getProfileId());

                        startActivity(intent);
                    }
                }
            });

            // Tapping the row and tapping the unread icon both open the same chat through
            // openChat.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Chat")
                            .setAction("List Item Selected")
                            .setLabel("Message Thread")
                            .build());
                    openChat(profile, item.getId(), item.getChannelType(), item.getTitle());
                }
            });


            ImageView chatNotificationBtn = (ImageView) v.findViewById(R.id.timeline_chat_notification);
            chatNotificationBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("BUTTER CHAT", item.getId());
                    openChat(profile, item.getId(), item.getChannelType(), item.getTitle());
                }
            });
            // The unread count arrives as a string and is parsed here. A null or non-numeric value
            // throws NumberFormatException and stops rendering. Example: "3" shows the icon and
            // "0" hides it.
            if (Integer.parseInt(item.getUnread()) > 0) {
                chatNotificationBtn.setVisibility(View.VISIBLE);
            } else {
                chatNotificationBtn.setVisibility(View.GONE);
            }


            recentList.addView(v);
        }
    }

    /**
     * The static fields are set before startActivity so that they are in place when ChatActivity
     * starts. The intent carries the profile id, name and image, plus the channel id, type and
     * title.
     */
    public void openChat(Profile profile, String id, String channel, String channelTitle) {
        ChatFragment.currentUser = profile.getUser();
        ChatFragment.currentGender = profile.getProfileInfo().getGender();

        Intent intent = new Intent(getActivity(), ChatActivity.class);
        ChatActivity.initialProfile = profile;
        intent.putExtra("PROFILE_ID", profile.getProfileInfo().getProfileId());
        intent.putExtra("USER_NAME", profile.getProfileInfo().getFirstLast());
        intent.putExtra("PROFILE_IMAGE", profile.getProfileInfo().getProfileImage());
        intent.putExtra("CHANNEL_ID", id);
        intent.putExtra("CHANNEL_TYPE", channel);
        intent.putExtra("CHANNEL_TITLE", channelTitle);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Chat")
                .setAction("Chat List")
                .setLabel("View Message")
                .build());

        startActivity(intent);
    }
}
