/*
 * Runs account verification by SMS or email inside one container, swapping fragments as the user
 * picks a channel and as the server accepts a request. onCreate reads the user id and email from
 * the launching intent into static fields and shows the phone-entry fragment. validateText and
 * validateEmail switch channel. The two Continue handlers post a verify request and, on a
 * successful response, push the matching confirm fragment. The SMS confirm fragment calls back
 * through onResend, which reuses the stored phone number. Every pushed fragment goes on the back
 * stack, so back steps through them before leaving to Landing.
 */
package com.alrafen.alrafen.layout.validate;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.layout.landing.LandingActivity;
import com.alrafen.alrafen.model.RestResponse;
import com.alrafen.alrafen.model.post.UserVerify;
import com.alrafen.alrafen.view.BaseActivity;
import com.alrafen.alrafen.view.PhoneNumberEdit;

import retrofit2.Call;
import retrofit2.Response;

import unnamed.AuthenticatedApiClient;
import android.support.v4.content.ContextCompat;
import unnamed.InputValidator;
import unnamed.RetrofitCallback;

public class ValidateActivity extends BaseActivity implements ValidateTextConfirmFragment.ResendListener {

    /**
     * Static, so the values outlive this instance and are shared with anything else reading them;
     * set in onCreate and read when building verify requests.
     */
    public static String userId;
    public static String userEmail;
    /**
     * Set by validateTextContinue with plus signs removed, and reused by onResend so a resend
     * targets the same number.
     */
    public static String phoneNumber;
    /**
     * Holds the latest SMS verify request; onResend only sends when this is non-null, that is
     * after at least one SMS Continue reached the request step.
     */
    Call<RestResponse> verifyCall;

    Tracker tracker;

    @Override
    public void onBackPressed() {
        // Landing is started only when the back press leaves this activity, not when super only
        // pops a fragment off the back stack.
        boolean leaving = getSupportFragmentManager().getBackStackEntryCount() == 0;
        super.onBackPressed();
        if (leaving) startActivity(new Intent(this, LandingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate);

        // The cast requires the application context to be an AlrafenApplication.
        tracker = ((AlrafenApplication) AlrafenApplication.getAppContext()).getGoogleTracker();
        tracker.setScreenName("Verify Account");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Verify Account")
                .setAction("Screen Viewed")
                .setLabel("Email")
                .build());

        setupToolbar();
        setHomeIcon(R.drawable.ic_arrow_back_white);

        // getExtras() must be non-null, so the launching intent has to carry extras; a missing key
        // leaves the field null.
        userId = getIntent().getExtras().getString("USER_ID");
        userEmail = getIntent().getExtras().getString("USER_EMAIL");

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The first fragment is not put on the back stack, so a back press from it leaves the
        // activity and onBackPressed starts Landing.
        transaction.replace(R.id.validate_container, new ValidateTextFragment());
        transaction.commit();
    }

    @Override
    public String getActivityTitle() {
        return "android/Verify Account";
    }

    void setupToolbar(){
        Toolbar toolbar = (Toolbar) findViewById (R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        attachToolbar(toolbar);
    }

    /**
     * Takes a View so it can serve as a click handler; each call pushes a fresh phone-entry
     * fragment that back can pop.
     */
    public void validateText(View view){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.validate_container, new ValidateTextFragment());
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void validateEmail(View view){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The email fragment receives the address read in onCreate through its arguments.
        transaction.replace(R.id.validate_container, ValidateEmailFragment.newInstance(userEmail));
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void validateTextContinue(final View view){

        // get phone number
        final EditText phoneNumberEdit = (PhoneNumberEdit) findViewById(R.id.validate_mobile_number);
        phoneNumberEdit.setError(null);

        tracker.send(
                new HitBuilders.EventBuilder()
                        .setCategory("Verify Account")
                        .setAction("Button Press")
                        .setLabel("Continue")
                        .build()
        );

        phoneNumber = phoneNumberEdit.getText().toString();
        // Example: "+1 555-0100" becomes "1 555-0100"; only plus signs are removed here, and any
        // other formatting is passed on to InputValidator as is.
        phoneNumber = phoneNumber.replace("+", "");

        if (!InputValidator.isValidPhone(phoneNumber)){
            phoneNumberEdit.setError("Invalid phone number");
            phoneNumberEdit.requestFocus();
        } else {
            // Disabling the button and the field while the request is in flight stops a second
            // submit of the same number; onFinished re-enables both.
            view.setEnabled(false);
            phoneNumberEdit.setEnabled(false);

            verifyCall = AuthenticatedApiClient.getApi().getVerify(userId, new UserVerify("SMS", phoneNumber));

            verifyCall.enqueue(new RetrofitCallback<RestResponse>() {
                @Override
                public void handleResponse(Response<RestResponse> response) {
                    super.handleResponse(response);

                    if (response.isSuccessful()){
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.validate_container, ValidateTextConfirmFragment.newInstance(userId));
                        transaction.addToBackStack(null);
                        // commitAllowingStateLoss lets the transaction go through when the
                        // response arrives after the activity has saved its state, where commit
                        // would throw.
                        transaction.commitAllowingStateLoss();
                    }
                }

                @Override
                public void onFinished() {
                    super.onFinished();

                    view.setEnabled(true);
                    phoneNumberEdit.setEnabled(true);
                }
            });
        }
    }

    @Override
    public void onResend() {
        // resend code
        if (verifyCall != null) {
            // A new Call is built because a Retrofit Call can be executed only once; the response
            // gets only RetrofitCallback's default handling.
            verifyCall = AuthenticatedApiClient.getApi().getVerify(userId, new UserVerify("SMS", phoneNumber));
            verifyCall.enqueue(new RetrofitCallback<>());
        }
    }

    public void validateEmailContinue(View view){
        // Only the channel is passed; the email address shown on screen is not sent with this
        // request.
        Call<RestResponse> call = AuthenticatedApiClient.getApi().getVerify(userId, new UserVerify("Email"));
        call.enqueue(new RetrofitCallback<RestResponse>() {
            @Override
            public void handleResponse(Response<RestResponse> response) {
                super.handleResponse(response);

                // Same pattern as the SMS path: the confirm screen is pushed only on a successful
                // response, using commitAllowingStateLoss for late answers.
                if (response.isSuccessful()){
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.validate_container, new ValidateEmailConfirmFragment());
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home arrow acts as back, which starts Landing when it leaves.
                onBackPressed();
                break;
            default:
        }

        // After the home case, super still runs and its result is returned.
        return super.onOptionsItemSelected(item);
    }
}
