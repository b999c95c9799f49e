/*
 * Lets the user set their attendance status for one plan and sends each change to the server. The
 * host calls setPlanInfo before the view is created, because onCreateView reads status once to
 * pick the starting look and fill the popup's option list. After that, taps on the Going and
 * Interested buttons and picks in the popup restyle the buttons at once, refill that shared list
 * and then call the API. The status field changes only when the server accepts a change, so it can
 * lag behind what the screen shows.
 */
package com.alrafen.alrafen.layout.plan_details;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.ListPopupWindow;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.model.RestResponse;
import com.alrafen.alrafen.model.post.Joined;
import com.alrafen.alrafen.view.BaseActivity;
import com.alrafen.alrafen.view.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.AuthenticatedApiClient;

public class ChooseStatusFragment extends BaseFragment {

    private LinearLayout actionsLayout;
    private TextView goingButton;
    private TextView interestButton;
    private LinearLayout divider;
    private ImageView checkIcon;
    private LinearLayout moreOptionsLayout;
    private ListPopupWindow popupWindow;
    /**
     * Options the popup offers, in display order. The popup's ArrayAdapter is built over this same
     * list, so every clear-and-refill below changes what the next popup shows. It is created in
     * setupStatusState, which must run before setupPopupMenu.
     */
    private ArrayList<String> statusOptions;

    private String planId;
    /**
     * Last status the server accepted: 1 interested, 2 going, 3 on my way, 4 here, and 0 after
     * leaving the plan. It is seeded by setPlanInfo and then changed only by successful response
     * callbacks.
     */
    private int status;
    /**
     * Passed unchanged into every Joined request body, and never updated by this class.
     */
    private Boolean joinedFlag;

    @Override
    public String getScreenName() {
        // The cast requires the host activity to be a BaseActivity; the suffix marks this fragment
        // within that screen's name.
        return ((BaseActivity) getActivity()).getActivityTitle() + "/ChooseStatus";
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_status, container, false);
        actionsLayout = (LinearLayout) view.findViewById(R.id.plan_actions_fragment);
        goingButton = (TextView) view.findViewById(R.id.plan_details_going_btn);
        interestButton = (TextView) view.findViewById(R.id.plan_details_interest_btn);
        divider = (LinearLayout) view.findViewById(R.id.divider);
        checkIcon = (ImageView) view.findViewById(R.id.check_icon);
        moreOptionsLayout = (LinearLayout) view.findViewById(R.id.plan_detail_more_options);

        // Same look and options as status 2 in setupStatusState, applied before the server
        // replies.
        goingButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                interestButton.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                checkIcon.setVisibility(View.VISIBLE);
                goingButton.setTypeface(Typeface.DEFAULT_BOLD);
                goingButton.setTextColor(getResources().getColor(R.color.joined_green));
                goingButton.setText(R.string.you_re_going);
                // Going offers every other state, including Not Going, so the user can leave from
                // here.
                statusOptions.clear();
                Collections.addAll(statusOptions,
                    new String[] {
                                getString(R.string.interested), getString(R.string.on_my_way),
                                getString(R.string.here), getString(R.string.not_going)
                        });
                updateJoinStatus(2, joinedFlag);
                // Once a choice is made, the button becomes a plain label and later changes go
                // only through the popup.
                goingButton.setOnClickListener(null);
            }
        });

        // Interested leaves out Not Going from the next options, unlike Going.
        interestButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                interestButton.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                checkIcon.setVisibility(View.VISIBLE);
                goingButton.setText(R.string.you_re_interested);
                goingButton.setTypeface(Typeface.DEFAULT_BOLD);
                goingButton.setTextColor(getResources().getColor(R.color.joined_green));
                statusOptions.clear();
                Collections.addAll(statusOptions, new String[] {
                    getString(R.string.going), getString(R.string.on_my_way),
                    getString(R.string.here)
                });
                updateJoinStatus(1, joinedFlag);
                goingButton.setOnClickListener(null);
            }
        });

        // popupWindow exists by the time a click can arrive, because setupPopupMenu runs before
        // onCreateView returns.
        moreOptionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                popupWindow.show();
            }
        });

        // setupStatusState must come first: it creates statusOptions, which setupPopupMenu hands
        // to the adapter.
        setupStatusState();
        setupPopupMenu();

        return view;
    }

    /**
     * Only stores the values. Call it before the view is created, because the status is turned
     * into a look only once, in onCreateView. planId and joinedFlag are read again by each later
     * request.
     */
    public void setPlanInfo(String planId, Boolean joined, int status) {
        this.planId = planId;
        this.joinedFlag = joined;
        this.status = status;
        Log.d("test", "Plan ID : " + planId);
    }

    /**
     * Builds a fresh option list and applies the look for the current status.
     */
    private void setupStatusState() {
        statusOptions = new ArrayList<>();

        // Comparison is by simple class name. Any host other than PlanDetails gets the grey top
        // border.
        if (!getActivity().getClass()
            .getSimpleName()
            .equals(PlanDetails.class.getSimpleName())) {
            actionsLayout.setBackground(getResources().getDrawable(R.drawable.btn_top_grey_border));
        }

        // Each status from 1 to 4 hides the Interested button and divider, shows the check and
        // bold green text, and lists the other states. For example, status 3 shows "on your way"
        // and offers interested, going and here.
        switch (status) {
            case 1:
                interestButton.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                checkIcon.setVisibility(View.VISIBLE);
                Collections.addAll(statusOptions, new String[] {
                    getString(R.string.going), getString(R.string.on_my_way),
                    getString(R.string.here)
                });
                goingButton.setTypeface(Typeface.DEFAULT_BOLD);
                goingButton.setTextColor(getResources().getColor(R.color.joined_green));
                goingButton.setText(R.string.you_re_interested);
                goingButton.setOnClickListener(null);
                break;
            case 2:
                interestButton.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                checkIcon.setVisibility(View.VISIBLE);
                goingButton.setTypeface(Typeface.DEFAULT_BOLD);
                goingButton.setTextColor(getResources().getColor(R.color.joined_green));
                goingButton.setText(R.string.you_re_going);
                Collections.addAll(statusOptions, new String[] {
                    getString(R.string.interested), getString(R.string.on_my_way),
                    getString(R.string.here), getString(R.string.not_going)
                });
                goingButton.setOnClickListener(null);
                break;
            case 3:
                interestButton.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                checkIcon.setVisibility(View.VISIBLE);
                goingButton.setText(R.string.on_your_way);
                goingButton.setTypeface(Typeface.DEFAULT_BOLD);
                goingButton.setTextColor(getResources().getColor(R.color.joined_green));
                Collections.addAll(statusOptions, new String[] {
                    getString(R.string.interested), getString(R.string.going),
                    getString(R.string.here)
                });
                goingButton.setOnClickListener(null);
                break;
            case 4:
                interestButton.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                checkIcon.setVisibility(View.VISIBLE);
                goingButton.setText(R.string.you_re_here);
                goingButton.setTypeface(Typeface.DEFAULT_BOLD);
                goingButton.setTextColor(getResources().getColor(R.color.joined_green));
                Collections.addAll(statusOptions, new String[] {
                    getString(R.string.interested), getString(R.string.going),
                    getString(R.string.on_my_way)
                });
                goingButton.setOnClickListener(null);
                break;

            // Any other value, including 0 and the unset default, keeps both buttons active and
            // offers only Here and On My Way.
            default:
                Collections.addAll(statusOptions, new String[] {
                    getString(R.string.here), getString(R.string.on_my_way)
                });
                break;
        }
    }

    /**
     * The popup is anchored under the more-options row and sized from a dimension resource. Each
     * pick restyles the screen, rebuilds statusOptions and sends the new state.
     */
    private void setupPopupMenu() {
        popupWindow = new ListPopupWindow(getActivity());
        popupWindow.setAdapter(new ArrayAdapter<String>(getActivity(),
            R.layout.row_plan_detail_more_option, statusOptions));
        popupWindow.setWidth((int) getResources().getDimension(R.dimen.detail_plan_list_width));
        popupWindow.setAnchorView(moreOptionsLayout);
        popupWindow.setPromptPosition(ListPopupWindow.POSITION_PROMPT_BELOW);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override public void onDismiss() {
            }
        });
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Highlights the tapped row before closing the popup.
                view.setBackgroundColor(getResources().getColor(R.color.silver));
                popupWindow.dismiss();

                // The shared chosen look is applied first; the Not Going branch then reverses it.
                interestButton.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                checkIcon.setVisibility(View.VISIBLE);
                goingButton.setTypeface(Typeface.DEFAULT_BOLD);
                goingButton.setTextColor(getResources().getColor(R.color.joined_green));

                // The row text comes from string resources but is matched against literals below.
                // A pick takes effect only when its text equals one of these cases; otherwise only
                // the chosen look above remains.
                String selectedOption = (String) parent.getItemAtPosition(position);
                Log.d("test", "slected option = " + selectedOption);

                switch (selectedOption) {
                    // Restores the unchosen look and leaves the plan; status becomes 0 once the
                    // server accepts.
                    case "Not Going":
                        interestButton.setVisibility(View.VISIBLE);
                        divider.setVisibility(View.VISIBLE);
                        checkIcon.setVisibility(View.GONE);
                        goingButton.setTypeface(Typeface.DEFAULT);
                        goingButton.setTextColor(getResources().getColor(R.color.slate_grey));
                        goingButton.setText(R.string.going);
                        statusOptions.clear();
                        Collections.addAll(statusOptions, new String[] {
                                getString(R.string.interested), getString(R.string.on_my_way),
                                getString(R.string.here), getString(R.string.going)
                        });

                        // Leaving uses removeJoined rather than putJoined, so no Joined body is
                        // sent.
                        AuthenticatedApiClient.getApi()
                                .removeJoined(planId)
                                .enqueue(new Callback<RestResponse>() {
                                    @Override
                                    public void onResponse(Call<RestResponse> call,
                                                           Response<RestResponse> response) {
                                        if (response.isSuccessful()) {
                                            status = 0;
                                        } else {
                                            try {
                                                // The error body is read as JSON and its "details"
                                                // text is toasted. Any read or parse failure is only
                                                // printed.
                                                JSONObject jObjError = new JSONObject(response.errorBody().string());
                                                Toast.makeText(getActivity(), jObjError.getString("details"), Toast.LENGTH_SHORT).show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<RestResponse> call, Throwable t) {
                                        t.printStackTrace();
                                    }
                                });
                        break;
                    // Each remaining case follows one pattern: set the label, list every other
                    // state, then send the matching code. For example, "On My Way" sends 3.
                    case "Going":
                        goingButton.setText(R.string.you_re_going);
                        statusOptions.clear();
                        Collections.addAll(statusOptions, new String[] {
                                getString(R.string.interested), getString(R.string.on_my_way),
                                getString(R.string.here), getString(R.string.not_going)
                        });
                        updateJoinStatus(2, joinedFlag);
                        break;
                    case "Interested":
                        goingButton.setText(R.string.you_re_interested);
                        statusOptions.clear();
                        Collections.addAll(statusOptions, new String[] {
                                getString(R.string.going), getString(R.string.on_my_way),
                                getString(R.string.here)
                        });
                        updateJoinStatus(1, joinedFlag);
                        break;
                    case "On My Way":
                        goingButton.setText(R.string.on_your_way);
                        statusOptions.clear();
                        Collections.addAll(statusOptions, new String[] {
                                getString(R.string.interested), getString(R.string.going),
                                getString(R.string.here)
                        });
                        updateJoinStatus(3, joinedFlag);
                        break;
                    case "Here":
                        goingButton.setText(R.string.you_re_here);
                        statusOptions.clear();
                        Collections.addAll(statusOptions, new String[] {
                                getString(R.string.interested), getString(R.string.going),
                                getString(R.string.on_my_way)
                        });
                        updateJoinStatus(4, joinedFlag);
                        break;
                }
            }
        });
    }

    /**
     * Sends Joined(joinedValue, newStatus) for planId. On success it copies newStatus into status.
     * On an error response it toasts the server's "details" text, and on a network failure it only
     * prints the stack trace. For example, tapping Going sends (joinedFlag, 2) and status becomes
     * 2 only after a successful reply.
     */
    private void updateJoinStatus(final int newStatus, boolean joinedValue) {
        Joined joined = new Joined(joinedValue, newStatus);
        AuthenticatedApiClient.getApi().putJoined(planId, joined).enqueue(new Callback<RestResponse>() {
            @Override public void onResponse(Call<RestResponse> call,
                Response<RestResponse> response) {
                if (response.isSuccessful()) {
                    status = newStatus;
                } else {
                    try {
                        JSONObject jObjError = new JSONObject(response.errorBody().string());
                        Toast.makeText(getActivity(), jObjError.getString("details"),
                            Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override public void onFailure(Call<RestResponse> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Returns the last status the server accepted, not necessarily what the buttons show.
     */
    public int getStatus() {
        return status;
    }
}
