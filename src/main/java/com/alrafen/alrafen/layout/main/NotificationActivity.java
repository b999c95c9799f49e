/*
 * Shows the default profile's notifications as a vertical list of rows, one inflated layout per
 * recognised type. Each resume records a screen view, turns on the loading flag so only the
 * progress bar shows, and fetches the notifications. Every redraw goes through showNotifications,
 * which picks the progress bar, the empty view or the rows from the loading flag and the list
 * size. Rows other than friend requests are dismissed on the server as soon as they are built.
 * Friend-request rows stay until Accept or Decline succeeds, and then the list is redrawn. The
 * notifications field is shared by the fetch, row building and removeFromList, and each change to
 * it is saved to NotificationStore.
 */
package com.alrafen.alrafen.layout.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.layout.profile.PublicProfileActivity;
import com.alrafen.alrafen.model.Notification;
import com.alrafen.alrafen.model.NotificationResponse;
import com.alrafen.alrafen.model.RestResponse;
import com.alrafen.alrafen.model.User;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.view.BaseActivity;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

import unnamed.AuthenticatedApiClient;
import android.support.v4.content.ContextCompat;
import unnamed.ImageUtils;
import unnamed.NotificationStore;
import unnamed.RetrofitCallback;

public class NotificationActivity extends BaseActivity {

    LayoutInflater inflater;

    Context context;
    LinearLayout container;
    ProgressBar progressBar;
    TextView emptyView;

    /**
     * Starts true so any redraw before a fetch finishes shows only the progress bar.
     */
    boolean loading = true;

    /**
     * Replaced by the fetched list on success; removeFromList mutates and saves this same list.
     */
    ArrayList<Notification> notifications;

    Tracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Requires the application context to be a AlrafenApplication, otherwise the cast throws.
        tracker = ((AlrafenApplication) AlrafenApplication.getAppContext()).getGoogleTracker();
        notifications = new ArrayList<>();
        setContentView(R.layout.fragment_notification);
        setupToolbar(R.drawable.ic_arrow_back_black);

        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        container = (LinearLayout) findViewById(R.id.notification_container);
        emptyView = (TextView) findViewById(R.id.notification_container_empty);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public String getActivityTitle() {
        // Returning null means the accept and decline events pass a null title to trackEvent.
        return null;
    }


    @Override
    public void onResume() {
        super.onResume();

        tracker.setScreenName("Notifications");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        loading = true;
        // Calling this with loading set hides both the empty view and the container, whatever the
        // list holds.
        showNotifications(new ArrayList<Notification>());
        String profileId = UserService.get().getDefaultProfile().getId();

        AuthenticatedApiClient.getApi().getNotifications(profileId).enqueue(new RetrofitCallback<NotificationResponse>() {
            @Override
            public void onFinished() {
                super.onFinished();
                // Clears the flag that makes showNotifications show only the progress bar, and
                // redraws: a failed fetch shows the empty view, a successful one its rows next.
                loading = false;
                showNotifications(new ArrayList<Notification>());

            }

            @Override
            public void handleResponse(Response<NotificationResponse> response) {
                super.handleResponse(response);
                if (response.isSuccessful()) {
                    NotificationResponse notificationResponse = response.body();
                    // The field now refers to the response's own list, and buildRows receives that
                    // same object.
                    notifications = notificationResponse.getNotifications();
                    showNotifications(notifications);
                }

            }
        });

    }

    public void startClose(View view) {
        // This starts MainActivity on top of the stack rather than finishing this screen.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }


    public void showNotifications(ArrayList<Notification> notifications) {

        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            container.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            // An empty list, including one emptied by removeFromList, shows the empty view instead
            // of the container.
            if (notifications.size() <= 0) {
                emptyView.bringToFront();
                emptyView.setVisibility(View.VISIBLE);
                container.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                container.setVisibility(View.VISIBLE);
                Log.d("CHEESY", String.valueOf(notifications.size()));
                buildRows(notifications);
            }

        }

    }

    /**
     * Clears the container and rebuilds every row from the given list. Types not listed in the
     * switch get no row, no divider and no dismissal. The five display-only types are collected
     * and dismissed after the loop.
     */
    private void buildRows(final ArrayList<Notification> notificationList) {

        // Dismissal is deferred to after the loop because removeFromList edits the notifications
        // field, which can be the very list being iterated; removing during the loop would throw
        // ConcurrentModificationException.
        final ArrayList<Notification> toBeDismissed = new ArrayList<Notification>();

        container.removeAllViews();
        for (final Notification notification : notificationList) {

            // Each row is wrapped with its divider in its own vertical layout, and that wrapper is
            // what the container holds.
            LinearLayout linearLayout = new LinearLayout(this);

            linearLayout.setOrientation(LinearLayout.VERTICAL);

            View row;

            switch (notification.getType()) {

                case "message":
                    // Inflating with attachToRoot false gives the row layout params from the
                    // container without adding it; it is added to the wrapper below.
                    row = inflater.inflate(R.layout.row_new_message, container, false);
                    ((TextView) row.findViewById(R.id.profile_name)).setText(notification.getSender().getProfileInfo().getFirstLast());
                    ImageView messageSenderImage = (ImageView) row.findViewById(R.id.profile_image);
                    ImageUtils.loadImage(context, messageSenderImage, notification.getSender().getProfileInfo().getProfileImage());
                    toBeDismissed.add(notification);
                    break;
                case "joined":
                    row = inflater.inflate(R.layout.row_interested, container, false);
                    ((TextView) row.findViewById(R.id.profile_name)).setText(notification.getSender().getProfileInfo().getFirstLast());
                    ImageView joinedImage = (ImageView) row.findViewById(R.id.profile_image);
                    ImageUtils.loadImage(context, joinedImage, notification.getSender().getProfileInfo().getProfileImage());
                    toBeDismissed.add(notification);
                    break;
                case "PLAN_WAS_APPRECIATED":
                    row = inflater.inflate(R.layout.row_appreciated_plan, container, false);
                    ((TextView) row.findViewById(R.id.profile_name)).setText(notification.getSender().getProfileInfo().getFirstLast());
                    ImageView appreciatedByImage = (ImageView) row.findViewById(R.id.profile_image);
                    ImageUtils.loadImage(context, appreciatedByImage, notification.getSender().getProfileInfo().getProfileImage());
                    toBeDismissed.add(notification);

                    break;
                case "WAS_MENTIONED_IN_PLAN":
                    row = inflater.inflate(R.layout.row_mention_notification, container, false);
                    ((TextView) row.findViewById(R.id.profile_name)).setText(notification.getSender().getProfileInfo().getFirstLast());
                    ImageView mentionedByImage = (ImageView) row.findViewById(R.id.profile_image);
                    ImageUtils.loadImage(context, mentionedByImage, notification.getSender().getProfileInfo().getProfileImage());
                    toBeDismissed.add(notification);

                    break;

                case "ACCEPT_FRIEND_REQUEST":
                    row = inflater.inflate(R.layout.row_notification_accepted_request, container, false);
                    ((TextView) row.findViewById(R.id.profile_name)).setText(notification.getSender().getProfileInfo().getFirstLast());
                    ImageView acceptedByImage = (ImageView) row.findViewById(R.id.profile_image);
                    ImageUtils.loadImage(context, acceptedByImage, notification.getSender().getProfileInfo().getProfileImage());
                    toBeDismissed.add(notification);
                    break;
                case "SEND_FRIEND_REQUEST":
                    row = inflater.inflate(R.layout.row_notification_friend_request, container, false);

                    // The request ID is read once here and captured by both button handlers.
                    final String id = notification.getSender().getFriendRequest().getId();

                    ((TextView) row.findViewById(R.id.profile_name)).setText(notification.getSender().getProfileInfo().getFirstLast());
                    ImageView requesterImage = (ImageView) row.findViewById(R.id.profile_image);
                    // Unlike the other types, this row uses the placeholder loader, which also
                    // takes the sender's gender.
                    ImageUtils.loadAvatarOrGreyPlaceholder(context, requesterImage, notification.getSender().getProfileInfo().getProfileImage(), notification.getSender().getProfileInfo().getGender());

                    Button acceptRequest = (Button) row.findViewById(R.id.notification_request_accept);
                    Button denyRequest = (Button) row.findViewById(R.id.notification_request_Decline);

                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(NotificationActivity.this, PublicProfileActivity.class);
                            // The sender's profile ID goes to the public profile screen under the
                            // key "PROFILE_ID".
                            intent.putExtra("PROFILE_ID", notification.getSender().getProfileInfo().getProfileId());
                            startActivity(intent);


                        }
                    });

                    acceptRequest.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getAppComponent().trackEvent(getActivityTitle(), "Accepted Request");
                            User user = UserService.get();
                            tracker.send(new HitBuilders.EventBuilder().setCategory("Notifications").setAction("Button Press").setLabel("Accepted Request").build());
                            // The API takes this user's own profile ID and the request ID. Only a
                            // successful reply removes the notification locally and redraws.
                            AuthenticatedApiClient.getApi().acceptFriendRequest(user.getDefaultProfile().getProfileInfo().getProfileId(), id).enqueue(new RetrofitCallback<RestResponse>() {
                                @Override
                                public void handleResponse(Response<RestResponse> response) {
                                    super.handleResponse(response);
                                    if (response.isSuccessful()) {
                                        // Removal here is local and saved to the store; no
                                        // removeNotification call is made for friend-request
                                        // notifications.
                                        removeFromList(notification, true);
                                    }

                                }
                            });


                        }
                    });

                    denyRequest.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getAppComponent().trackEvent(getActivityTitle(), "Denied Request");
                            User user = UserService.get();
                            tracker.send(new HitBuilders.EventBuilder().setCategory("Notifications").setAction("Button Press").setLabel("Denied Request").build());
                            // Declining follows the same path as accepting, through
                            // removeFriendRequest.
                            AuthenticatedApiClient.getApi().removeFriendRequest(user.getDefaultProfile().getProfileInfo().getProfileId(), id).enqueue(new RetrofitCallback<RestResponse>() {
                                @Override
                                public void handleResponse(Response<RestResponse> response) {
                                    super.handleResponse(response);
                                    if (response.isSuccessful()) {
                                        removeFromList(notification, true);

                                    }
                                }
                            });


                        }
                    });

                    break;
                default:
                    // continue skips the divider and the addView calls, so unknown types leave no
                    // trace in the container.
                    continue;
            }

            // 1dp divider below each row
            ImageView divider = new ImageView(context);
            int dp = 1;
            // Converts 1 dp to pixels, rounding to the nearest pixel: density 2.75 gives 3.25, cut
            // to 3 px, and density 1.0 gives 1.5, cut to 1 px.
            int strokeWidth = (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
            divider.setBackgroundColor(ContextCompat.getColor(context, R.color.light_gray));
            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, strokeWidth));

            linearLayout.addView(row);
            linearLayout.addView(divider);
            container.addView(linearLayout);
        }

        for(Notification notification : toBeDismissed){
            // With false, these rows leave the list and the store but stay on screen until the
            // next redraw.
            dismissNotification(notification, false);
        }


    }


    /**
     * The server call is fire-and-forget through a base callback, and the local removal happens at
     * once whatever the server replies.
     */
    public void dismissNotification(Notification notification, boolean removeFromList) {

        String profileId = UserService.get().getDefaultProfile().getProfileInfo().getProfileId();
        Call<RestResponse> call = AuthenticatedApiClient.getApi().removeNotification(profileId, notification.getId());
        call.enqueue(new RetrofitCallback<RestResponse>());
        removeFromList(notification, removeFromList);

    }

    public void removeFromList(Notification notification, boolean resetList) {

        // ArrayList.remove uses equals and drops only the first match; a notification that is not
        // in the list leaves it unchanged.
        notifications.remove(notification);
        NotificationStore.getInstance().saveNotifications(notifications);
        if (resetList) {
            // With loading false, this redraw shows the empty view once the last notification is
            // removed.
            showNotifications(notifications);
        }
    }
}
