/*
 * Runs the friendship toggle for one search row. setType paints the label and colour of the
 * current state, and onClick picks the API call that moves the state on. Before a tap the caller
 * must set the profile and the state, plus the request id for the two pending states. Each call
 * runs asynchronously, and only a successful reply calls setType with the next state, so a failed
 * call leaves the button unchanged. After a request is sent, a second call fetches the profile to
 * learn the new request's id.
 */
package com.alrafen.alrafen.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.model.Profile;
import com.alrafen.alrafen.model.ProfileResponse;
import com.alrafen.alrafen.model.RestResponse;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.model.post.SendFriendRequest;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;
import unnamed.AuthenticatedApiClient;
import unnamed.RetrofitCallback;

/**
 * Friend button of a search row. A tap sends a request to a stranger, accepts an incoming one or
 * cancels an outgoing one, and a successful reply moves the button to the resulting state.
 */
public class SearchAddButton extends TextView implements View.OnClickListener
{
    public enum ButtonState
    {
        /**
         * The cycles are NOT_FRIEND to OUTGOING to NOT_FRIEND, and INCOMING to FRIEND; FRIEND has
         * no transition.
         */
        FRIEND, INCOMING, OUTGOING, NOT_FRIEND
    }

    private Profile profile;
    private ButtonState type;
    /**
     * The pending request's id; the accept and cancel calls send it, and it is refreshed after a
     * send.
     */
    private String friendRequestID;

    public SearchAddButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setProfile(Profile profile)
    {
        this.profile = profile;
    }

    public void setFriendRequestID(String friendRequestID)
    {
        this.friendRequestID = friendRequestID;
    }

    /**
     * Shows the state's label; the pending states are purple.
     */
    public void setType(ButtonState type)
    {
        this.type = type;
        boolean pending = type == ButtonState.INCOMING || type == ButtonState.OUTGOING;
        // Activated holds only for the pending states, so any state-list background can mark them.
        setActivated(pending);
        setTextColor(ContextCompat.getColor(getContext(), pending ? R.color.purple : R.color.text_light_gray));
        switch (type)
        {
            case FRIEND:
                setText("Friends");
                break;
            case INCOMING:
                setText("Accept");
                break;
            case OUTGOING:
                setText(R.string.public_profile_request_sent_label);
                break;
            default:
                setText(R.string.public_profile_request_label);
        }
    }

    @Override
    public void onClick(View view)
    {
        // Read on every tap, so it follows whatever profile is currently the default.
        String myProfileId = UserService.get().getDefaultProfile().getProfileInfo().getProfileId();
        Call<RestResponse> call;
        // Final so the callback can read it after the call returns.
        final ButtonState next;
        switch (type)
        {
            case NOT_FRIEND:
                // The multi-request endpoint is called with a one-element list holding only this
                // row's profile id.
                ArrayList<String> profileIds = new ArrayList<>();
                profileIds.add(profile.getProfileInfo().getProfileId());
                call = AuthenticatedApiClient.getApi().sendMultiFriendRequests(myProfileId, new SendFriendRequest(profileIds));
                next = ButtonState.OUTGOING;
                break;
            case INCOMING:
                call = AuthenticatedApiClient.getApi().acceptFriendRequest(myProfileId, friendRequestID);
                next = ButtonState.FRIEND;
                break;
            case OUTGOING:
                call = AuthenticatedApiClient.getApi().removeFriendRequest(myProfileId, friendRequestID);
                next = ButtonState.NOT_FRIEND;
                break;
            default:
                // A tap on FRIEND makes no call.
                return;
        }
        call.enqueue(new RetrofitCallback<RestResponse>()
        {
            @Override
            public void handleResponse(Response<RestResponse> response)
            {
                // The base handler runs first for every reply, whatever its status.
                super.handleResponse(response);
                if (response.isSuccessful())
                {
                    setType(next);
                    // Only a send needs the extra fetch, because accept and cancel were made with
                    // an id already held.
                    if (next == ButtonState.OUTGOING)
                    {
                        readFriendRequestID();
                    }
                }
            }
        });
    }

    /**
     * The reply to a sent request does not carry its id, which a cancel needs; the profile does.
     */
    private void readFriendRequestID()
    {
        AuthenticatedApiClient.getApi().getProfile(profile.getProfileInfo().getProfileId()).enqueue(new RetrofitCallback<ProfileResponse>()
        {
            @Override
            public void handleResponse(Response<ProfileResponse> response)
            {
                super.handleResponse(response);
                if (response.isSuccessful())
                {
                    // Stores the id so that a later tap on OUTGOING cancels this request.
                    setFriendRequestID(response.body().getProfile().getFriendRequest().getId());
                }
            }
        });
    }
}
