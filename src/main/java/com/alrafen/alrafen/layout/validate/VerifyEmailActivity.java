/*
 * Completes email verification when opened with a link URI. It decodes a Base64 JSON payload taken
 * from the URI into a user id and an authentication string, then posts them to the same
 * verify-code endpoint the SMS path uses. On success it logs in with the returned token, sets
 * remember-me and routes to the initial screen. A parsing error, rejected response, network
 * failure or failed login ends in showFailureAndExit, which returns to Landing in a fresh task.
 */
package com.alrafen.alrafen.layout.validate;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import com.alrafen.animationtest.AlrafenLoader;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.landing.LandingActivity;
import com.alrafen.alrafen.model.LoginResponse;
import com.alrafen.alrafen.view.BaseActivity;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import unnamed.AuthenticatedApiClient;
import unnamed.LaunchRouter;
import unnamed.LoginController;
import unnamed.RetrofitCallback;

public class VerifyEmailActivity extends BaseActivity {

    String userId;
    String authString;
    String encodedPayload;

    AlrafenLoader progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_email);

        progressBar = (AlrafenLoader) findViewById(R.id.progress_bar);

        // Every failure in this block is caught as Throwable and sends the user back to Landing: a
        // missing URI, bad Base64, invalid JSON or a missing key.
        try {
            Uri data = getIntent().getData();
            String schemeSpecificPart = data.getSchemeSpecificPart(); // get b64 string
            if (schemeSpecificPart != null) {
                String header = getResources().getString(R.string.verify_email_header);
                // If the header is absent, indexOf gives -1 and the cut starts at header.length()
                // - 1, and that text is then decoded as is.
                encodedPayload = schemeSpecificPart.substring(schemeSpecificPart.indexOf(header) + header.length());

                // Android's Base64.decode throws IllegalArgumentException on malformed input,
                // which lands in the catch below.
                byte[] bytes = Base64.decode(encodedPayload, Base64.DEFAULT);
                // convert decoded data to a string
                String decodedString = new String(bytes, "UTF-8");

                // parse the string to get our parameters
                JSONObject json = new JSONObject(decodedString);

                // getString throws JSONException when a key is missing, which also lands in the
                // catch.
                userId = json.getString("user_id");
                authString = json.getString("authentication_string");
            } else {
                throw new IllegalArgumentException("No verification payload");
            }
        } catch (Throwable t) {
            t.printStackTrace();

            showFailureAndExit();
            // Returning here stops onCreate, so no request is sent with unset fields.
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        Call<LoginResponse> call = AuthenticatedApiClient.getApi().verifyCode(userId, authString);
        call.enqueue(new RetrofitCallback<LoginResponse>() {
            @Override
            public void handleResponse(Response<LoginResponse> response) {
                super.handleResponse(response);

                if (response.isSuccessful()) {
                    LoginController loginController = new LoginController();
                    loginController.setCallback(new LoginController.LoginCallback() {
                        @Override
                        public void onSuccess() {
                            LaunchRouter.launchInitialScreen(VerifyEmailActivity.this);
                            // Finishing removes this activity, so back from the initial screen
                            // does not return to it.
                            VerifyEmailActivity.this.finish();
                        }

                        @Override
                        public void onFailure() {
                            showFailureAndExit();
                        }

                        @Override
                        public void onComplete() {

                        }
                    });

                    // The remember-me flag is committed synchronously before login starts, as in
                    // the SMS confirm screen.
                    PreferenceManager.getDefaultSharedPreferences(VerifyEmailActivity.this)
                            .edit().putBoolean("remember_me", true).commit();

                    loginController.login(userId, response.body().getToken());
                } else {
                    showFailureAndExit();
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                super.onFailure(call, t);

                // A network failure shows this toast, and showFailureAndExit then shows the same
                // text again.
                Toast.makeText(VerifyEmailActivity.this, "Email could not be verified, please try again.", Toast.LENGTH_LONG).show();

                showFailureAndExit();
            }
        });
    }

    @Override
    public String getActivityTitle() {
        return "android/Verify Email";
    }

    void showFailureAndExit(){
        progressBar.setVisibility(View.GONE);

        // return to landing with toast
        Toast.makeText(VerifyEmailActivity.this, "Email could not be verified, please try again.", Toast.LENGTH_LONG).show();

        Intent intent = new Intent(this, LandingActivity.class);
        // Clearing the task removes this activity and anything under it, so Landing starts as the
        // only screen; finish() is still called afterwards.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

}
