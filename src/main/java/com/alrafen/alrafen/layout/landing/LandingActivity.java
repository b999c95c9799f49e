/*
 * Checks the server first, then either routes the user onward or shows sign-up and login buttons.
 * onCreate pings the API. A newer server version opens UpdateAlrafenActivity. A stored access
 * token leads to autoLogin when remember_me is set, or to logout when it is not; without a token
 * the buttons fade in after a delay. A failed ping shows a dialog that closes the screen. In
 * parallel, onCreate checks Google Play Services and starts RegistrationIntentService when no GCM
 * token is stored. register and login each log an analytics event and open the matching screen.
 */
package com.alrafen.alrafen.layout.landing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.gcm.RegistrationIntentService;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.model.PingResponse;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.view.BaseActivity;

import retrofit2.Call;
import retrofit2.Response;

import unnamed.RegistrationPrefs;
import unnamed.RetrofitCallback;
import unnamed.AuthenticatedApiClient;
import unnamed.LoginController;
import unnamed.LaunchRouter;

public class LandingActivity extends BaseActivity {
    Tracker tracker;
    Button registerButton, loginButton;

    /**
     * Visible until showButtonsDelayed hides it.
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing_new);
        registerButton= (Button) findViewById(R.id.button);
        loginButton = (Button) findViewById(R.id.button2);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        tracker = ((AlrafenApplication) AlrafenApplication.getAppContext()).getGoogleTracker();
        tracker.setScreenName("Landing");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Nothing waits on this call, so the Play Services check below runs right away.
        AuthenticatedApiClient.getApi().ping().enqueue(new RetrofitCallback<PingResponse>() {
            @Override
            public void handleResponse(Response<PingResponse> response) {
                super.handleResponse(response);
                // The version check runs first, so an outdated app never reaches auto-login. An
                // update is needed only when compareTo returns a positive value.
                if (response.isSuccessful() && isUpdateNeeded(response.body().getVersion())) {
                    startActivity(new Intent(LandingActivity.this, UpdateAlrafenActivity.class));
                    finish();
                } else if (response.isSuccessful()) {
                    // Try to auto-login an existing user
                    if (!TextUtils.isEmpty(UserService.getAccessToken())) {

                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(LandingActivity.this);
                        // remember_me defaults to false, and ResetPasswordActivity sets it to true
                        // after its login. Without the flag, a stored token leads to logout
                        // instead of auto-login.
                        if (!sharedPreferences.getBoolean("remember_me", false)) {
                            // Don't remember the user. Log them out.
                            LoginController loginController = new LoginController();
                            loginController.logout(UserService.get().getId());
                            showButtonsDelayed();
                        } else {
                            autoLogin(UserService.get().getId());
                        }

                    } else {
                        showButtonsDelayed();
                    }
                } else {
                    // A non-successful HTTP status is handled the same way as a network failure.
                    showConnectionError();
                }
            }

            @Override
            public void onFailure(Call<PingResponse> call, Throwable t) {
                super.onFailure(call, t);
                showConnectionError();
            }
        });

        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            String token = RegistrationPrefs.getRegistrationId();

            // An empty stored token starts the registration service; otherwise the token is only
            // logged.
            if (TextUtils.isEmpty(token)) {
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            } else {
                Log.d("debug", "GCM Registered token: " + token);
            }

        } else {
            Log.i("Alrafen", "No valid Google Play Services APK found.");
        }

    }

    @Override
    public String getActivityTitle(){
        return "android/Landing";
    }

    public void register(View view) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Landing")
                .setAction("Button Press")
                .setLabel("Sign Up")
                .build());
        startActivity(new Intent(LandingActivity.this, RegisterActivity1_3.class));
    }

    public void login(View view){
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Landing")
                .setAction("Button Press")
                .setLabel("Login")
                .build());
        startActivity(new Intent(LandingActivity.this, LoginActivity.class));
    }

    /**
     * Returns false whenever the check does not report SUCCESS. Resolvable errors show the
     * library's error dialog; other errors also finish the activity.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
            } else {
                Log.i("Alrafen", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Logs in with the stored access token through a LoginController with
     * setCallbacksEnabled(false). Success opens the initial screen; failure logs the user out and
     * shows the buttons. The empty onComplete means no loading state changes here.
     */
    public void autoLogin(String userId) {
        if (userId == null) {
            showButtonsDelayed();
        }
        LoginController loginController = new LoginController();
        loginController.setCallbacksEnabled(false);
        loginController.setCallback(new LoginController.LoginCallback() {
            @Override
            public void onSuccess() {
                LaunchRouter.launchInitialScreen(LandingActivity.this);
            }

            @Override
            public void onFailure() {
                // A new LoginController logs out the same id that failed to log in.
                new LoginController().logout(userId);
                showButtonsDelayed();
            }

            @Override
            public void onComplete() {

            }
        });

        loginController.login(userId, UserService.getAccessToken());
    }

    /**
     * True when the server's version is newer than this app's versionName.
     */
    private boolean isUpdateNeeded(PingResponse.Version serverVersion) {
        try {
            // This package's versionName is parsed into a Version for the comparison. If the
            // package cannot be found, no update is reported.
            String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return serverVersion.compareTo(new PingResponse.Version(appVersion)) > 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void showConnectionError() {
        // Pressing OK finishes the activity.
        new AlertDialog.Builder(this)
                .setMessage("Could not connect to Alrafen. Check your connection and try again.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    private void showButtonsDelayed() {
        // The progress bar hides immediately, but the buttons appear only after 2000 ms, so for
        // about two seconds neither is shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                registerButton.startAnimation(AlrafenApplication.fadeInAnimation);
                loginButton.startAnimation(AlrafenApplication.fadeInAnimation);

                // Visibility is set after the animations start. Both buttons share the single
                // fadeInAnimation held by the application.
                registerButton.setVisibility(View.VISIBLE);
                loginButton.setVisibility(View.VISIBLE);
            }
        }, 2000);

        progressBar.setVisibility(View.GONE);
    }
}
