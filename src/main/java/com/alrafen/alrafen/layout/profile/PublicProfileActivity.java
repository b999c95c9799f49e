/*
 * Shows another user's profile, looked up by the PROFILE_ID intent extra, and drives one
 * friend-request button from the loaded data. onCreate logs a screen view, then fetches the
 * profile asynchronously. Only a successful response fills profile and friendRequestButton, binds
 * the avatar and header, and sets the button state. updateFriendButton picks label, colours and
 * click action from whether a request exists and its direction; the click calls sendFriendRequest
 * or acceptFriendRequest, whose successful responses update the button or open the full profile
 * screen. Those methods read profile and friendRequestButton, so they can run only after the first
 * response arrives.
 */
package com.alrafen.alrafen.layout.profile;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.model.Profile;
import com.alrafen.alrafen.model.ProfileResponse;
import com.alrafen.alrafen.model.RestResponse;
import com.alrafen.alrafen.model.User;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.model.post.SendFriendRequest;
import com.alrafen.alrafen.view.BaseActivity;

import java.util.ArrayList;

import retrofit2.Response;

import unnamed.AuthenticatedApiClient;
import android.support.v4.content.ContextCompat;
import unnamed.ImageUtils;
import unnamed.RetrofitCallback;

public class PublicProfileActivity extends BaseActivity {
    String profileId;
    /**
     * Set only by a successful profile response; every later method reads it, and
     * sendFriendRequest changes its direction.
     */
    Profile profile;

    TextView friendRequestButton;
    Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_public_profile);
        setupToolbar(R.drawable.ic_arrow_back_white);

        // The tracker is kept in a field because sendFriendRequest sends its button-press event
        // through it.
        tracker = ((AlrafenApplication) AlrafenApplication.getAppContext()).getGoogleTracker();
        tracker.setScreenName("Friend Profile");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // getExtras() must be non-null, so the starting intent needs at least one extra; a missing
        // key yields a null id.
        profileId = getIntent().getExtras().getString("PROFILE_ID");

        AuthenticatedApiClient.getApi().getProfile(profileId).enqueue(new RetrofitCallback<ProfileResponse>() {
            @Override
            public void handleResponse(Response<ProfileResponse> response) {
                super.handleResponse(response);
                if (response.isSuccessful()) {
                    profile = response.body().getProfile();
                    ProfileView profileView = (ProfileView) findViewById(R.id.profile_view);
                    ImageView imageView = (ImageView) findViewById(R.id.profile_image);
                    // The avatar is loaded here because bindProfile does not load it; the
                    // profile's gender is passed along to loadAvatarOrGreyPlaceholder.
                    ImageUtils.loadAvatarOrGreyPlaceholder(PublicProfileActivity.this, imageView, profile.getProfileInfo().getProfileImage(), profile.getProfileInfo().getGender());

                    friendRequestButton = (TextView) findViewById(R.id.btn_profile_send_friend_request);

                    // A null status gives the header its plain grey background.
                    profileView.bindProfile(profile.getProfileInfo().getFirstLast(), profile.getProfileInfo().getProfileImage(), profile.getProfileInfo().getCoverImage(), null);

                    // A null or empty request id counts as no request; for example an id of ""
                    // shows the send label with a send action.
                    boolean hasFriendRequest = !TextUtils.isEmpty(profile.getFriendRequest().getId());
                    updateFriendButton(hasFriendRequest);
                }
            }
        });
    }

    @Override
    public String getActivityTitle() {
        return "android/Public Profile";
    }

    /**
     * Sends a one-element request list from the user's default profile. On success the request is
     * outgoing and the button switches to the pending state.
     */
    public void sendFriendRequest() {
        //tracker
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Public Profile")
                .setAction("Button Press")
                .setLabel("Send Friend Request")
                .build());

        ArrayList<String> profileIds = new ArrayList<>();
        // The request targets the viewed profile's id, and the sender is the signed-in user's
        // default profile.
        profileIds.add(profile.getProfileInfo().getProfileId());

        AuthenticatedApiClient.getApi().sendMultiFriendRequests(UserService.get().getDefaultProfile().getProfileInfo().getProfileId(), new SendFriendRequest(profileIds))
                .enqueue(new RetrofitCallback<RestResponse>() {
                    @Override
                    public void handleResponse(Response<RestResponse> response) {
                        super.handleResponse(response);
                        if (response.isSuccessful()) {
                            // Direction is set before the button update, so the button shows the
                            // sent label and, since outgoing clicks do nothing, a second tap sends
                            // no duplicate request.
                            profile.setDirection("outgoing");
                            updateFriendButton(true);
                        }
                    }
                });
    }
    public void acceptFriendRequest() {
        User user = UserService.get();
        // Accepts using the request id from the loaded profile, so it needs a profile whose friend
        // request exists.
        AuthenticatedApiClient.getApi().acceptFriendRequest(
                user.getDefaultProfile().getProfileInfo().getProfileId(),
                profile.getFriendRequest().getId())
                .enqueue(new RetrofitCallback<RestResponse>() {
                    @Override
                    public void handleResponse(Response<RestResponse> response) {
                        super.handleResponse(response);
                        if (response.isSuccessful()) {
                            Intent intent = new Intent(PublicProfileActivity.this, ProfileActivity.class);
                            // NO_HISTORY keeps the opened profile out of the back stack once the
                            // user leaves it; this screen itself stays open.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.putExtra("PROFILE_ID", profile.getProfileInfo().getProfileId());
                            startActivity(intent);

                        }
                    }
                });
    }


    public void updateFriendButton(boolean hasFriendRequest) {

        friendRequestButton.setActivated(hasFriendRequest);
        // With a request, direction must be non-null here and in the click listener, since equals
        // is called on it. "incoming" shows Accept, and any other direction shows the sent label.
        if (hasFriendRequest) {
            friendRequestButton.setBackgroundColor(ContextCompat.getColor(this, R.color.purple));
            friendRequestButton.setTextColor(ContextCompat.getColor(this, R.color.white));
            if(profile.getDirection().equals("incoming")){
                friendRequestButton.setText("Accept");
            }else{

                if(profile.getDirection().equals("outgoing")){
                    friendRequestButton.setText(getString(R.string.public_profile_request_sent_label));
                }else{
                    friendRequestButton.setText(getString(R.string.public_profile_request_sent_label));
                }
            }
            friendRequestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Incoming accepts, outgoing does nothing, and any other direction sends a new
                    // request.
                    if(profile.getDirection().equals("incoming")){
                        acceptFriendRequest();
                    }
                    else if(!profile.getDirection().equals("outgoing")){
                        sendFriendRequest();
                    }
                }
            });
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                TypedValue outValue = new TypedValue();
                // With resolveRefs true, outValue.resourceId is the drawable that the theme's
                // selectableItemBackground points to, used as the button background.
                getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                friendRequestButton.setBackgroundResource(outValue.resourceId);
            } else {
                friendRequestButton.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            }
            friendRequestButton.setTextColor(ContextCompat.getColor(this, R.color.text_light_gray));
            friendRequestButton.setText(getString(R.string.public_profile_request_label));
            // Without a request, every click sends one.
            friendRequestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendFriendRequest();
                }
            });
        }
    }
}
