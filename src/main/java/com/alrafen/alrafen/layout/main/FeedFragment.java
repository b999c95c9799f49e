/*
 * Shows a timeline of recent posts with a pull-to-refresh list. On the first load, reloadFeed
 * starts a chain: loadCreatorStatuses, then loadMemberStatuses, then reloadFeed again, which now
 * asks for the scene and passes the result to showTimeline. renderItems clears the list and
 * requests a profile for each item; rows are added by addTimelineItem only when those answers
 * arrive, and a render counter drops answers from older renders. Each row for another user's post
 * gets a ChooseStatusFragment tagged from its index, and the row's click handler reads that tag
 * back. filterByTag re-renders a tag-filtered subset of the last loaded timeline.
 */
package com.alrafen.alrafen.layout.main;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.layout.plan_details.ChooseStatusFragment;
import com.alrafen.alrafen.layout.plan_details.PlanDetails;
import com.alrafen.alrafen.layout.profile.MyProfileActivity;
import com.alrafen.alrafen.layout.profile.ProfileActivity;
import com.alrafen.alrafen.model.DestinationsResponse;
import com.alrafen.alrafen.model.HashTag;
import com.alrafen.alrafen.model.Profile;
import com.alrafen.alrafen.model.ProfileResponse;
import com.alrafen.alrafen.model.StatusResponse;
import com.alrafen.alrafen.model.UserStatus;
import com.alrafen.alrafen.model.timeline.NewTimelineItem;
import com.alrafen.alrafen.model.timeline.TimelineResponse;
import com.alrafen.alrafen.view.BaseActivity;
import com.alrafen.alrafen.view.BaseFragment;
import com.alrafen.alrafen.view.StretchyImageView;

import java.util.ArrayList;

import retrofit2.Response;

import unnamed.AuthenticatedApiClient;
import unnamed.ImageUtils;
import unnamed.RetrofitCallback;
import unnamed.TextSpanFactory;
import com.klinker.android.link_builder.LinkBuilder;
import unnamed.TimeAgoFormatter;

public class FeedFragment extends BaseFragment {

    LinearLayout friendsList;
    LinearLayout recentList, feedContainer, emptyFeedContainer;
    LayoutInflater inflater;
    RelativeLayout feedLayout;
    LinearLayout sceneDiv;
    ProgressBar progressBar;
    /**
     * Starts true and is set false only in the scene request's onFinished; showTimeline reads it
     * to decide on the progress bar.
     */
    boolean loading;
    Profile profile;
    /**
     * Mood definitions from the creator-status request, matched against each item's mood and sent
     * whole to the plan details screen.
     */
    ArrayList<UserStatus> statuses;
    /**
     * In the code here only its nullness matters: reloadFeed goes to the scene once it is
     * non-null.
     */
    ArrayList<UserStatus> states;
    TextView dividerTitle;
    LocationManager locationManager;
    SwipeRefreshLayout swipeRefresh;
    /**
     * The user's own item from the latest scene response, or null; renderItems draws it first
     * unless told to skip it.
     */
    NewTimelineItem selfItem;
    /**
     * Items from the latest scene response; filterByTag searches this list, so it is null until a
     * scene response has arrived.
     */
    ArrayList<NewTimelineItem> timeline;
    Tracker tracker;
    /**
     * Incremented by each renderItems call, which keeps its own number so late profile answers
     * from an earlier render can be recognised and ignored.
     */
    int renders;


    public FeedFragment() {
        loading = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Found through the activity, which by now contains this fragment's inflated layout.
        final SwipeRefreshLayout mySwipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_container);
        mySwipeRefreshLayout.setColorSchemeResources(R.color.purple);
        mySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is dismissed at once instead of waiting for reloadFeed's
                // request to finish.
                mySwipeRefreshLayout.setRefreshing(false);
                reloadFeed();
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set here so onResume, which runs after onCreateView, can send the screen view.
        tracker = ((AlrafenApplication) AlrafenApplication.getAppContext()).getGoogleTracker();
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_feed, container, false);
        friendsList = (LinearLayout) v.findViewById(R.id.friends_list);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        feedLayout = (RelativeLayout) v.findViewById(R.id.feed_layout);
        emptyFeedContainer = (LinearLayout) v.findViewById(R.id.feed_container_empty);
        feedContainer = (LinearLayout) v.findViewById(R.id.feed_container);
        recentList = (LinearLayout) v.findViewById(R.id.recent_list);
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Kept because rows are inflated later from network callbacks, long after this method
        // returns.
        this.inflater = inflater;
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        tracker.setScreenName("Scene");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Each resume reloads. On the first resume both status lists are still null, so this
        // starts the status chain rather than the scene request.
        reloadFeed();
    }

    @Override
    public String getScreenName() {
        // With MainActivity as host the title is "android/Home", giving "android/Home/Timeline".
        return ((BaseActivity) getActivity()).getActivityTitle() + "/Timeline";
    }

    /**
     * Does nothing but start the status chain until one of the two status lists is non-null; that
     * chain calls back here, and only then is the scene requested.
     */
    public void reloadFeed() {
        loading = true;
        if (statuses == null && states == null) {
            loadCreatorStatuses();
        } else {
            // Seconds since the epoch; the request below subtracts 18000 s (5 × 3600), so at
            // 1,700,000,000 it asks from 1,699,982,000.
            long epochTime = System.currentTimeMillis() / 1000;
            // scene starts five hours back
            AuthenticatedApiClient.getApi().getScene(String.valueOf(epochTime - 18000)).enqueue(new RetrofitCallback<TimelineResponse>() {
                @Override
                public void handleResponse(Response<TimelineResponse> response) {
                    super.handleResponse(response);
                    // Replaced on every response, so after a failed response filterByTag sees an
                    // empty list and there is no self item, though the rows already on screen
                    // stay.
                    timeline = new ArrayList<>();
                    selfItem = null;
                    if (response.isSuccessful()) {
                        if (response.body().getSelf() != null) {
                            selfItem = response.body().getSelf();
                        }

                        // Items are copied into the fresh list, so timeline does not share the
                        // list object held by the response body.
                        for (NewTimelineItem item : response.body().getTimeline()) {
                            timeline.add(item);
                        }
                        // Only a successful response re-renders; after a failure the previous rows
                        // stay visible.
                        showTimeline(timeline);
                        Log.d("test", "timeline complet");
                    }
                }

                @Override
                public void onFinished() {
                    super.onFinished();
                    // Cleared whether or not the request succeeded.
                    loading = false;
                }
            });
        }
    }

    /**
     * Later branches override earlier visibility settings. The empty state appears only when there
     * are no items and no self item. With a self item, rendering still runs with zero items so the
     * self row can appear.
     */
    public void showTimeline(ArrayList<NewTimelineItem> items) {
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
            feedContainer.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
        if (selfItem == null && items.size() <= 0) {
            feedContainer.setVisibility(View.GONE);
        } else {
            feedContainer.setVisibility(View.VISIBLE);
        }
        if (items.size() <= 0 && selfItem == null) {
            emptyFeedContainer.setVisibility(View.VISIBLE);
            feedContainer.setVisibility(View.GONE);
        } else {
            emptyFeedContainer.setVisibility(View.GONE);
            feedContainer.setVisibility(View.VISIBLE);
            // false here, so the self row is included; filterByTag passes true.
            renderItems(items, false);
        }
    }

    /**
     * Rows appear in the order their profile answers arrive, not in item order. The only exception
     * is the self row, which is added at once when its profile is already cached. skipSelf drops
     * the self row, which filtered views use.
     */
    public void renderItems(final ArrayList<NewTimelineItem> items, Boolean skipSelf) {
        // Profile answers add rows only while their render is the latest and the fragment attached.
        final int render = ++renders;
        // Status fragments still waiting for their rows are placed before the rows are cleared.
        if (isAdded()) {
            getFragmentManager().executePendingTransactions();
        }
        recentList.removeAllViews();
        if (isAdded()) {
            {

                // The self row needs both a selfItem and type "self". Its profile is stored in the
                // profile field after the first fetch and reused by every later render.
                if (selfItem != null && selfItem.getType().equals("self") && !skipSelf) {
                    if (profile == null) {
                        AuthenticatedApiClient.getApi().getProfile(selfItem.getCreator()).enqueue(new RetrofitCallback<ProfileResponse>() {
                            @Override
                            public void handleResponse(Response<ProfileResponse> response) {
                                super.handleResponse(response);
                                // The profile is cached only when this render is still the latest;
                                // otherwise the next render fetches it again.
                                if (response.isSuccessful() && render == renders && isAdded()) {
                                    profile = response.body().getProfile();
                                    addTimelineItem(selfItem, profile, -1, true);
                                }
                            }
                        });
                    } else {
                        addTimelineItem(selfItem, profile, -1, true);
                    }
                }

                for (int i = 0; i < items.size(); i++) {
                    // Captured for the callback. It is the item's position in this list, which is
                    // the filtered list when called from filterByTag, and it becomes the row's
                    // container id and fragment tag.
                    final int index = i;
                    // "other" items are looked up by creator and become rows once the profile
                    // arrives.
                    if (items.get(i).getType().equals("other")) {
                        AuthenticatedApiClient.getApi().getProfile(items.get(i).getCreator()).enqueue(new RetrofitCallback<ProfileResponse>() {
                            @Override
                            public void handleResponse(Response<ProfileResponse> response) {
                                super.handleResponse(response);
                                if (response.isSuccessful() && render == renders && isAdded()) {
                                    addTimelineItem(items.get(index), response.body().getProfile(), index, false);
                                }
                            }
                        });
                    }
                    if (items.get(i).getType().equals("autopost")) {
                        AuthenticatedApiClient.getApi().getProfile(items.get(i).getMember()).enqueue(new RetrofitCallback<ProfileResponse>() {
                            @Override
                            public void handleResponse(Response<ProfileResponse> response) {
                                super.handleResponse(response);
                                if (response.isSuccessful()) {
                                }
                            }
                        });
                    }

                }
                // Inflated with recentList for layout parameters but not attached, then added
                // explicitly.
                View viewBlock = inflater.inflate(R.layout.transparent_block, recentList, false);
                recentList.addView(viewBlock);
            }
        }
    }


    /**
     * Builds one row and appends it to recentList. i is the item's index, or -1 for the self row;
     * isMine marks the user's own row, which gets no status fragment and opens the user's own
     * profile screen.
     */
    private void addTimelineItem(final NewTimelineItem item, final Profile profile, final int i, final Boolean isMine) {

        View itemView = inflater.inflate(R.layout.row_timeline_item_standard, recentList, false);
        // These fields are overwritten for every row, so they hold the views of the most recently
        // built row.
        sceneDiv = (LinearLayout) itemView.findViewById(R.id.scene_div);
        dividerTitle = (TextView) itemView.findViewById(R.id.divider_title);

        final TextView locationLine1 = (TextView) itemView.findViewById(R.id.tvLocationLine1);
        final TextView locationLine2 = (TextView) itemView.findViewById(R.id.tvLocationLine2);
        final TextView locationDivider = (TextView) itemView.findViewById(R.id.timeline_location_divider);
        final ImageView locationIcon = (ImageView) itemView.findViewById(R.id.locationIcon);
        final StretchyImageView planPhotoView = (StretchyImageView) itemView.findViewById(R.id.ivPlanPhoto);

        TextView userNameText = (TextView) itemView.findViewById(R.id.timeline_name);
        ImageView squareStatusImage = (ImageView) itemView.findViewById(R.id.timeline_status_square);
        ImageView backgroundStatusImage = (ImageView) itemView.findViewById(R.id.timeline_mood_border);
        TextView bodyText = (TextView) itemView.findViewById(R.id.timeline_body_text);
        ImageView profileImage = (ImageView) itemView.findViewById(R.id.timeline_item_image);
        final TextView statusText = (TextView) itemView.findViewById(R.id.timeline_mood);
        TextView timeAgoText = (TextView) itemView.findViewById(R.id.timeline_time_ago);
        userNameText.setText(profile.getProfileInfo().getFirstLast());
        bodyText.setText(item.getBody());
        ImageUtils.loadAvatarOrGreyPlaceholder(getContext(), profileImage, profile.getProfileInfo().getProfileImage(), profile.getProfileInfo().getGender());

        if (item.getTags() != null || item.getMentions() != null) {
            // Links are built only if at least one of tags or mentions is non-empty; with null
            // tags and empty mentions the body stays plain text.
            if ((item.getTags() != null && item.getTags().size() > 0) || (item.getMentions() != null && item.getMentions().size() > 0)) {
                LinkBuilder.on(bodyText).addLinks(TextSpanFactory.create(item.getMentions(), item.getTags(), item.getBody(), getActivity())).build();
            }
        }
        // TextUtils.isEmpty is true for null and for "", so in both cases the photo view is left
        // as inflated.
        if (!TextUtils.isEmpty(item.getImage()) && item.getImage() != null) {
            planPhotoView.setVisibility(View.VISIBLE);
            ImageUtils.loadImage(MainActivity.instance, planPhotoView, item.getImage());
        }
        if (item.getDatesent() != null) {
            timeAgoText.setVisibility(View.VISIBLE);
            timeAgoText.setText(TimeAgoFormatter.format(item.getDatesent(), getActivity()));
        }

        // The location comes from a separate destination search. Only a successful answer makes
        // the location views visible; a failed one leaves them as inflated.
        if (item.getDestination() != null) {
            AuthenticatedApiClient.getApi().searchDestination(item.getDestination()).enqueue(new RetrofitCallback<DestinationsResponse>() {
                @Override
                public void handleResponse(Response<DestinationsResponse> response) {
                    super.handleResponse(response);
                    if (response.isSuccessful()) {
                        locationDivider.setVisibility(View.VISIBLE);
                        locationLine1.setVisibility(View.VISIBLE);
                        locationLine2.setVisibility(View.VISIBLE);
                        locationIcon.setVisibility(View.VISIBLE);
                        // Joined as address, comma, region, space, postcode, e.g. "1 Main St,
                        // North 12345".
                        locationLine1.setText(response.body().getAddress().getAddress() + ", " + response.body().getAddress().getRegion() + " " + response.body().getAddress().getPostcode());
                        locationLine2.setText(response.body().getName());
                    }
                }
            });
        } else {
            locationDivider.setVisibility(View.GONE);
            locationLine1.setVisibility(View.GONE);
            locationLine2.setVisibility(View.GONE);
            locationIcon.setVisibility(View.GONE);
        }
        // A mood of 3 matches a status whose id is "3". Every match is applied, so the last
        // matching status wins. Any exception is swallowed, including the one when statuses is
        // still null, and the mood text and images are then left unset.
        try {
            for (UserStatus status : statuses) {
                if (status.getId().equals(item.getMood() + "")) {
                    statusText.setText(status.getText());
                    squareStatusImage.setImageDrawable(status.getGradientImage());
                    backgroundStatusImage.setImageDrawable(status.getGradientImage());
                }
            }
        }catch (Exception e){

        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Gson gson = new Gson();
                Intent planIntent = new Intent(getContext(), PlanDetails.class);
                // For another user's row, the status chosen in that row's fragment (tag "Frag" + i
                // + "1", e.g. index 2 gives "Frag21") is copied into the item before it is
                // serialized. That way PlanDetails receives the current choice.
                if (isMine) {
                    planIntent.putExtra("isMine", true);
                } else {
                    ChooseStatusFragment statusFragment = (ChooseStatusFragment) getFragmentManager().findFragmentByTag("Frag" + i + "1");
                    item.setState(statusFragment.getStatus());
                }
                // The item, the profile and the whole statuses list travel to PlanDetails as Gson
                // JSON strings under these keys.
                planIntent.putExtra("PLAN_ITEM_DETAILS", gson.toJson(item));
                planIntent.putExtra("PLAN_ITEM_PROFILE", gson.toJson(profile));
                planIntent.putExtra("PLAN_ITEM_STATUS", gson.toJson(statuses));
                startActivity(planIntent);
            }
        });

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent profileIntent = null;
                if (isMine) {
                    profileIntent = new Intent(getContext(), MyProfileActivity.class);
                } else {
                    profileIntent = new Intent(getContext(), ProfileActivity.class);
                }

                // Both target screens read the same PROFILE_ID extra, which is the creator of the
                // item.
                profileIntent.putExtra("PROFILE_ID", item.getCreator());
                Log.d("CHEESE PROFILE ID", item.getCreator());

                startActivity(profileIntent);
            }
        });

        FrameLayout layout = (FrameLayout) itemView.findViewById(R.id.plan_actions_fragment_standard);
        if (!isMine) {
            FrameLayout statusContainer = new FrameLayout(getContext());
            // Index 0 gives container id 1 and tag "Frag01"; the fragment manager looks the
            // container up by this id when the transaction runs.
            statusContainer.setId(i + 1);
            ChooseStatusFragment statusFragment = new ChooseStatusFragment();
            // The fragment starts from the state stored on the item.
            statusFragment.setPlanInfo(item.getId(), false, item.getState());
            // Rows are added from network callbacks that can arrive after state is saved, where a
            // plain commit would throw. The transaction runs later on the main thread, by which
            // time statusContainer has been added to layout.
            getFragmentManager().beginTransaction().replace(statusContainer.getId(), statusFragment, "Frag" + i + "1").commitAllowingStateLoss();
            layout.addView(statusContainer);
        } else {
            // The user's own row has no status actions.
            layout.setVisibility(View.GONE);
        }
        recentList.addView(itemView);
    }

    /**
     * Keeps the loaded items with a tag containing the search text. Throws if the feed has not
     * loaded yet; the search watcher in MainActivity catches it. Rendering skips the self row.
     */
    public void filterByTag(final String search) {
        final ArrayList<NewTimelineItem> filteredList = new ArrayList<>();
        // Items without tags are skipped. The break adds an item only once even if several of its
        // tags match.
        for (NewTimelineItem item : timeline) {
            if (item.getTags() == null) {
                continue;
            }
            for (HashTag hashTag : item.getTags()) {
                // Case-sensitive substring test, so a search for "run" matches a tag formatted
                // "morning run".
                if (hashTag.getFormated().contains(search)) {
                    filteredList.add(item);
                    break;
                }
            }
        }
        // Rendering waits 100 ms. Each call schedules its own render, and the render counter makes
        // the profile answers from earlier renders be ignored.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                renderItems(filteredList, true);
            }
        }, 100);
    }

    /**
     * First link of the chain. statuses is replaced only on success, and the chain continues to
     * the member statuses whatever the outcome.
     */
    public void loadCreatorStatuses() {
        AuthenticatedApiClient.getApi().getCreatorsStatuses().enqueue(new RetrofitCallback<StatusResponse>() {
            @Override
            public void handleResponse(Response<StatusResponse> response) {
                super.handleResponse(response);
                if (response.isSuccessful()) {
                    statuses = response.body().getStatuses();
                }
                Log.d("test", "creator complet");
                loadMemberStatuses();
            }
        });
    }

    public void loadMemberStatuses() {
        AuthenticatedApiClient.getApi().getMemberStatuses().enqueue(new RetrofitCallback<StatusResponse>() {
            @Override
            public void handleResponse(Response<StatusResponse> response) {
                super.handleResponse(response);
                if (response.isSuccessful()) {
                    states = response.body().getStates();
                } else if (states == null) {
                    // Not null after a failure either, so reloadFeed goes on to the scene instead
                    // of starting the chain again.
                    states = new ArrayList<>();
                }
                Log.d("test", "member complet");
                // Ends the chain. With states now non-null, reloadFeed requests the scene instead
                // of starting again.
                reloadFeed();
            }
        });
    }

}
