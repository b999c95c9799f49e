/*
 * Builds the home menu screen: it shows the default profile's photo, full name and city hint, and
 * wires its text views to the notifications screen, closing the menu and a confirmed sign-out. The
 * methods that take a View have the signature Android uses for click handlers named in layout XML,
 * and each starts one screen. A red badge is refreshed in onCreate and again on every resume. Each
 * refresh sends a timeline request, and a successful reply shows the profile's notification count.
 * The badge view is kept in a static field, so whichever instance ran onCreate last owns the view
 * that every refresh writes to.
 */
package com.alrafen.alrafen.layout.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.about.AboutActivity;
import com.alrafen.alrafen.layout.account_info.AccountInfoActivity;
import com.alrafen.alrafen.layout.find_friends.FriendsActivity;
import com.alrafen.alrafen.layout.landing.LandingActivity;
import com.alrafen.alrafen.layout.profile.MyProfileActivity;
import com.alrafen.alrafen.model.Blip;
import com.alrafen.alrafen.model.Profile;
import com.alrafen.alrafen.model.User;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.model.timeline.TimelineResponse;
import com.alrafen.alrafen.view.BaseActivity;
import com.squareup.picasso.Picasso;

import retrofit2.Call;
import retrofit2.Response;

import unnamed.AuthenticatedApiClient;
import unnamed.LoginController;
import unnamed.RetrofitCallback;

public class MyMenuActivity extends BaseActivity {

    private final String screenName = "Home";

    /**
     * Read when the activity object is constructed, before onCreate, so it holds the user that was
     * current at that moment.
     */
    private User user = UserService.get();
    Profile profile;
    /**
     * Static and reassigned in each onCreate, so a refresh started by any instance updates the
     * most recently created badge.
     */
    public static TextView redBlipBadge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_menu);
        profile = UserService.get().getDefaultProfile();

        ImageView profileImageView = (ImageView) findViewById(R.id.ivProfilePhoto);
        // The photo loads only for a non-null, non-empty URL; otherwise the ImageView keeps
        // whatever the layout gives it.
        if(user.getDefaultProfile().getProfileInfo().getProfileImage() != null && !TextUtils.isEmpty(user.getDefaultProfile().getProfileInfo().getProfileImage())){
            Picasso.with(this).load(user.getDefaultProfile().getProfileInfo().getProfileImage()).into(profileImageView);
        }

        TextView viewNotifications = (TextView) findViewById(R.id.tvNotifications);
        viewNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openNotifications();

            }
        });

        TextView txtName = (TextView) findViewById(R.id.tvName);
        txtName.setText(profile.getProfileInfo().getFirstLast());

        TextView signOut = (TextView) findViewById(R.id.tvSignOut);


        signOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignOutDialog();
            }
        });


        TextView returnToApp = (TextView) findViewById(R.id.tvClose);

        returnToApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    startClose();
            }
    });

        // Must be assigned before refreshBlipCount, whose callback calls showBlipCount and writes
        // to this view.
        redBlipBadge = (TextView) findViewById(R.id.red_blip);


        refreshBlipCount();

        // The city or its lookup may fail; any exception is printed and the location hint is left
        // unset.
        try {
            TextView loc = (TextView) findViewById(R.id.tvLocation);
            loc.setHint(user.getCity().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void returnToLanding() {
        Intent intent = new Intent(this, LandingActivity.class);
        // Clearing the task makes the landing screen the only activity, so Back cannot return to
        // this menu after sign-out.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    @Override
    public String getActivityTitle() {
        return "android/Home";
    }


    public void startMyProfile(View view) {

        startActivity(new Intent(this, MyProfileActivity.class));
    }

    public void openNotifications() {
        startActivity(new Intent(this, NotificationActivity.class));
    }

    public void startMyFriends(View view) {

        startActivity(new Intent(this, FriendsActivity.class));
    }

    public void startAccountInfo(View view) {

        startActivity(new Intent(this, AccountInfoActivity.class));
    }

    public void startSettings(View view) {

        startActivity(new Intent(this, AboutActivity.class));
    }

    @Override
    public void onBackPressed() {
        finish();
        // Both animation slots use the slide-out-top animation, so the menu leaves upward.
        overridePendingTransition(R.anim.abc_slide_out_top, R.anim.abc_slide_out_top);

    }

    @Override
    public void onResume() {
        super.onResume();
        // On a first launch onCreate and onResume both run, so two timeline requests go out; later
        // resumes, such as returning from notifications, refresh the badge again.
        refreshBlipCount();

    }

    public void startClose () {
        finish();
        overridePendingTransition(R.anim.abc_slide_out_top, R.anim.abc_slide_out_top);

    }


    public void showSignOutDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Sign Out");
        dialogBuilder.setMessage("Are you sure you would like to log out of Trailmark?");
        dialogBuilder
                .setPositiveButton(
                        "SIGN OUT",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                signOut();
                            }
                        }
                )
                .setNegativeButton(
                        "CANCEL",
                        null
                )
                .setCancelable(false);

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }


    protected void signOut() {
        // The event is tracked with the title "android/Home" before logout and the switch to the
        // landing screen.
        getAppComponent().trackEvent(getActivityTitle(), "Menu: Sign Out");

        LoginController controller = new LoginController();
        controller.logout(UserService.get().getId());


        returnToLanding();
    }

    public void refreshBlipCount() {
        String profileId = UserService.get().getDefaultProfile().getProfileInfo().getProfileId();
        Call<TimelineResponse> call = AuthenticatedApiClient.getApi().getTimeline(profileId);
        call.enqueue(
                new RetrofitCallback<TimelineResponse>() {
                    @Override
                    public void handleResponse(Response<TimelineResponse> response) {
                        super.handleResponse(response);
                        if (response.isSuccessful()) {

                            // The count comes from the profile object captured in onCreate, not
                            // from the timeline body; the response only decides whether to show
                            // it.
                            int count = profile.getNotifications();
                            Blip blip = new Blip(count);
                            showBlipCount(blip);

                        }
                    }

                    @Override
                    public void onFinished() {
                        super.onFinished();

                    }
                }
        );
    }

    public void showBlipCount(Blip blip) {
        // A count of zero hides the badge but keeps its space (INVISIBLE); a count of 3 shows the
        // text "3".
        if (blip.getMessageCount() == 0) {
            redBlipBadge.setVisibility(View.INVISIBLE);
        } else {
            redBlipBadge.setText(String.valueOf(blip.getMessageCount()));
            redBlipBadge.setVisibility(View.VISIBLE);
        }
    }




}
