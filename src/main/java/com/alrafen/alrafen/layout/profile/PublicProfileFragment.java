/*
 * Fragment form of the public profile screen. It reads PROFILE_ID from its arguments, fetches the
 * profile in onCreateView, and binds the header and button only if a successful response arrives
 * while it is still attached. Unlike the activity it has no accept path: any existing request id
 * shows the sent state, and sending a request switches the button to that state with no click
 * action left. rootView is kept so the callback and updateFriendButton can find views after
 * onCreateView has returned.
 */
package com.alrafen.alrafen.layout.profile;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.model.Profile;
import com.alrafen.alrafen.model.ProfileResponse;
import com.alrafen.alrafen.model.RestResponse;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.model.post.SendFriendRequest;
import com.alrafen.alrafen.view.BaseFragment;

import java.util.ArrayList;

import retrofit2.Response;

import unnamed.AuthenticatedApiClient;
import android.support.v4.content.ContextCompat;
import unnamed.RetrofitCallback;

public class PublicProfileFragment extends BaseFragment {

    String profileId;
    /**
     * The button gets a click listener from this class only in updateFriendButton, which first
     * runs after this is set, so sendFriendRequest sees a loaded profile.
     */
    Profile profile;
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = inflater.inflate(R.layout.activity_public_profile, container, false);

        // Without arguments profileId stays null and is still passed to getProfile.
        Bundle args = getArguments();
        if (args != null) {
            profileId = args.getString("PROFILE_ID");
        }

        AuthenticatedApiClient.getApi().getProfile(profileId).enqueue(new RetrofitCallback<ProfileResponse>() {
            @Override
            public void handleResponse(Response<ProfileResponse> response) {
                super.handleResponse(response);
                // Nothing is bound once the fragment has left its activity.
                if (response.isSuccessful() && getActivity() != null) {
                    profile = response.body().getProfile();
                    ProfileView profileView = (ProfileView) rootView.findViewById(R.id.profile_view);

                    // The name comes from profile.getName() here, and a null status gives the grey
                    // background.
                    profileView.bindProfile(profile.getName(), profile.getProfileInfo().getProfileImage(), profile.getProfileInfo().getCoverImage(), null);

                    // Only the presence of a request id matters here; its direction is never read.
                    boolean hasFriendRequest = !TextUtils.isEmpty(profile.getFriendRequestId());
                    updateFriendButton(hasFriendRequest);
                }
            }
        });

        return rootView;
    }

    @Override
    public String getScreenName() {
        return "android/Public Profile";
    }

    public void sendFriendRequest() {
        ArrayList<String> profileIds = new ArrayList<>();
        // The target is profile.getId(), and the sender is the default profile's getId().
        profileIds.add(profile.getId());

        AuthenticatedApiClient.getApi().sendMultiFriendRequests(UserService.get().getDefaultProfile().getId(), new SendFriendRequest(profileIds))
                .enqueue(new RetrofitCallback<RestResponse>() {
                    @Override
                    public void handleResponse(Response<RestResponse> response) {
                        super.handleResponse(response);
                        if (response.isSuccessful()) {
                            updateFriendButton(true);
                        }
                    }
                });
    }

    public void updateFriendButton(boolean hasFriendRequest) {

        // Looked up on every call rather than cached, from the view inflated in onCreateView.
        TextView button = (TextView) rootView.findViewById(R.id.btn_profile_send_friend_request);

        button.setActivated(hasFriendRequest);
        if (hasFriendRequest) {
            button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.purple));
            button.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            button.setText(getString(R.string.public_profile_request_sent_label));
            // Removing the listener makes the sent state final for this view: further taps send
            // nothing.
            button.setOnClickListener(null);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                TypedValue outValue = new TypedValue();
                // The fragment must be attached for the theme and colours to resolve; the profile
                // callback checks getActivity() before calling here.
                getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                button.setBackgroundResource(outValue.resourceId);
            } else {
                button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            }
            button.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_light_gray));
            button.setText(getString(R.string.public_profile_request_label));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendFriendRequest();
                }
            });
        }
    }


}
