/*
 * Takes the user through setting a new password after a reset request, then signs them in with it.
 * onCreate gets the user id, reset hash and email from intent extras, or from a Base64 JSON
 * payload at the end of the launching link. It also attaches two watchers to the password field:
 * one for its activated state and one for a four-box strength meter. The reset button runs
 * submitReset, which checks the password locally, sends the reset call and, on success, passes the
 * same email and password to loginUser. loginUser gives the returned token to a LoginController,
 * whose callback opens either the first screen or validation, and setLoading enables or disables
 * the field between these steps.
 */
package com.alrafen.alrafen.layout.forgot_password;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.layout.validate.ValidateActivity;
import com.alrafen.alrafen.model.LoginData;
import com.alrafen.alrafen.model.LoginResponse;
import com.alrafen.alrafen.model.RestResponse;
import com.alrafen.alrafen.model.post.PasswordReset;
import com.alrafen.alrafen.model.post.UserLogin;
import com.alrafen.alrafen.view.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import android.support.v4.content.ContextCompat;
import unnamed.RetrofitCallback;
import unnamed.AuthenticatedApiClient;
import unnamed.LoginController;
import unnamed.InputValidator;
import unnamed.LaunchRouter;

// Lets the user enter a new password, resets it, then logs them in.
public class ResetPasswordActivity extends BaseActivity {

    EditText passwordField;
    Button resetButton;
    /**
     * Set once in onCreate from either source. If the link payload cannot be parsed they stay null
     * and go unchanged into the reset and login calls.
     */
    String userId, resetHash, email;

    /**
     * Taken from the application in onCreate and used only for the screen view hit sent there.
     */
    Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        setupToolbar(R.drawable.ic_arrow_back_white);
        setTitle("Forgot Password");
        setToolbarTextWhite();

        // Extras that contain RESET_HASH take priority. Any other launch is treated as a link and
        // parsed from its data uri.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("RESET_HASH")) {
            // Get values from intent extras.
            resetHash = getIntent().getExtras().getString("RESET_HASH");
            userId = getIntent().getExtras().getString("USER_ID");
            email = getIntent().getExtras().getString("USER_EMAIL");

        } else {
            // Started by opening a link. Get values from the uri.
            try {
                // When the activity starts with neither extras nor a link, getData() returns null
                // and the exception lands in the Throwable handler below, leaving all three fields
                // null.
                String uriString = getIntent().getData().getSchemeSpecificPart();
                if (uriString != null) {
                    int startIndex;
                    String prefix = getResources().getString(R.string.reset_password_header);

                    // If the prefix is not found, indexOf gives -1 and the substring starts at
                    // prefix.length() - 1. For a 10-character prefix that would be index 9.
                    startIndex = uriString.indexOf(prefix);

                    String encodedValue = uriString.substring(startIndex + prefix.length());

                    // The text after the prefix is Base64 of a UTF-8 JSON object with user_id,
                    // authentication_string and email. A missing key makes getString throw.
                    byte[] data = Base64.decode(encodedValue, Base64.DEFAULT);
                    String text = new String(data, "UTF-8");
                    JSONObject jsonObject = new JSONObject(text);

                    userId = jsonObject.getString("user_id");
                    resetHash = jsonObject.getString("authentication_string");
                    email = jsonObject.getString("email");
                }
            } catch (Throwable e) {
                // Parse failures are only logged. Fields are assigned in order, so a failure on
                // authentication_string leaves userId set and resetHash and email null.
                e.printStackTrace();
            }
        }

        passwordField = (EditText) findViewById(R.id.password);
        passwordField.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Both watchers run on each edit. The first marks the field activated while it has text;
        // the second rescores the password and repaints the meter.
        passwordField.addTextChangedListener(new ActivationWatcher(passwordField));
        passwordField.addTextChangedListener(new StrengthWatcher());

        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The meter shows only while the field has focus. On focus the password appears as
                // visible text with the cursor moved to its end; on losing focus it is masked
                // again. Bold is set again in each branch right after the input type changes.
                findViewById(R.id.password_strength_meter).setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                if (hasFocus) {
                    ((EditText) view).setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                    ((EditText) view).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    ((EditText) view).setSelection(((EditText) view).getText().length());
                } else {
                    ((EditText) view).setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ((EditText) view).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                }
            }
        });

        resetButton = (Button) findViewById(R.id.btn_reset_password);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReset();
            }
        });

        // One screen view hit is sent per onCreate, so a recreated activity reports it again.
        tracker = ((AlrafenApplication) AlrafenApplication.getAppContext()).getGoogleTracker();
        tracker.setScreenName("Reset Password");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    @Override
    public String getActivityTitle(){
        return "android/Reset Password";
    }

    void submitReset() {
        // Clears any earlier error so only the result of this check is shown.
        passwordField.setError(null);

        boolean passwordError = false;
        View focusView = null;

        // Check for a valid password.
        String password = passwordField.getText().toString();
        // Empty input fails before the validator is called. The message names a 7-character
        // minimum; the actual rule is decided by InputValidator.isValidPassword.
        if (TextUtils.isEmpty(password) || !InputValidator.isValidPassword(password)) {
            passwordField.setError("Password must be at least 7 characters.");
            focusView = passwordField;
            passwordError = true;
        }

        // focusView is set only in the error branch, so it is non-null exactly when passwordError
        // is true.
        if (passwordError) {
            // There was an error; don't attempt the reset and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Disable the form and send the password reset request.
            setLoading(true);

            // The password is sent as both values of PasswordReset, together with the user id and
            // reset hash read in onCreate.
            AuthenticatedApiClient.getApi().resetPassword(userId, resetHash, new PasswordReset(password, password)).enqueue(new RetrofitCallback<RestResponse>() {
                @Override
                public void handleResponse(Response<RestResponse> response) {
                    super.handleResponse(response);

                    // Only a successful response goes on to login. An unsuccessful status takes no
                    // branch here, and onFinished below still calls setLoading(false).
                    if (response.isSuccessful()) {
                        loginUser(email, password);
                    }
                }

                @Override
                public void onFinished() {
                    super.onFinished();
                    setLoading(false);
                }
            });
        }
    }

    /**
     * email is the e-mail address or phone number the reset was asked for.
     */
    void loginUser(final String email, final String password) {
        // Logs in with the credentials just set. On success, the user id from the body and its
        // token go to LoginController, whose callback decides where to go next.
        AuthenticatedApiClient.getApi().login(new UserLogin(email, password)).enqueue(new RetrofitCallback<LoginResponse>() {
            @Override
            public void handleResponse(Response<LoginResponse> response) {
                super.handleResponse(response);

                if (response.isSuccessful()) {
                    try {
                        final LoginData loginData = response.body().getLogin();
                        LoginController loginController = new LoginController();
                        loginController.setCallback(new LoginController.LoginCallback() {
                            @Override
                            public void onSuccess() {
                                // Active accounts go to the initial screen. Inactive ones go to
                                // ValidateActivity with the user id and email, and NEW_TASK plus
                                // CLEAR_TASK empty the back stack so this screen cannot be
                                // returned to.
                                if (loginData.isActive()) {
                                    LaunchRouter.launchInitialScreen(ResetPasswordActivity.this);
                                } else {
                                    // Account is not active yet, go to validation
                                    Intent intent = new Intent(ResetPasswordActivity.this, ValidateActivity.class);
                                    intent.putExtra("USER_ID", loginData.getUserId());
                                    intent.putExtra("USER_EMAIL", loginData.getEmail());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                            }

                            @Override
                            public void onFailure() {
                                onResetFailed();
                            }

                            @Override
                            public void onComplete() {
                                setLoading(false);
                            }
                        });

                        // remember_me is stored as true before login is called, which makes
                        // LandingActivity try autoLogin on the next start. commit writes
                        // synchronously.
                        PreferenceManager.getDefaultSharedPreferences(ResetPasswordActivity.this)
                                .edit().putBoolean("remember_me", true).commit();
                        // If this setup throws UnsupportedEncodingException, the catch below logs
                        // it and ends the loading state.
                        loginController.login(loginData.getUserId(), response.body().getToken());

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        onResetFailed();
                    }
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                super.onFailure(call, t);
                // A transport failure ends the loading state. An unsuccessful HTTP status takes no
                // branch in handleResponse above.
                onResetFailed();
            }
        });
    }

    /**
     * Only re-enables input; no message is shown from here.
     */
    void onResetFailed() {
        setLoading(false);
    }


    /**
     * Focus moves to the main layout first so the password field can lose it. Its focus listener
     * then hides the meter and masks the text before the field is enabled or disabled.
     */
    public void setLoading(boolean isLoading) {
        findViewById(R.id.main_layout).requestFocus();
        passwordField.setEnabled(!isLoading);
    }

    /**
     * Marks the given view activated while its text is non-empty and clears the state when the
     * text becomes empty, so state-based drawables can react.
     */
    class ActivationWatcher implements TextWatcher {
        View view;
        public ActivationWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                this.view.setActivated(true);
            } else {
                this.view.setActivated(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the toolbar menu with a close item. The home item is handled in
        // onOptionsItemSelected.
        new MenuInflater(this).inflate(R.menu.toolbar_with_close, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's home button acts like the back button, and the event is reported
                // as handled.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Scores the password from 0 to 4 on each edit and passes the score to updateStrengthMeter.
     */
    class StrengthWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence password, int start, int before, int count) {
            // All five patterns are compiled again on every keystroke.
            Pattern lengthPattern = Pattern.compile("^.{7,}$");

            Pattern lowercasePattern = Pattern.compile("[a-z]");
            Pattern uppercasePattern = Pattern.compile("[A-Z]");
            // Any character that is not a letter, digit, whitespace or colon counts as a symbol,
            // so a space or ':' adds nothing.
            Pattern nonAlphanumPattern = Pattern.compile("[^a-zA-Z\\d\\s:]");

            Pattern numberPattern = Pattern.compile("\\d");

            int strength = 0;
            // Under 7 characters the score stays 0 whatever the content. At 7 or more, each class
            // present (lowercase, uppercase, digit, symbol) adds one. For example, Passw0rd scores
            // 3, while abc12 is too short and scores 0.
            if (lengthPattern.matcher(password).matches()) {
                if (lowercasePattern.matcher(password).find()) {
                    strength++;
                }
                if (uppercasePattern.matcher(password).find()) {
                    strength++;
                }
                if (numberPattern.matcher(password).find()) {
                    strength++;
                }
                if (nonAlphanumPattern.matcher(password).find()) {
                    strength++;
                }
            }
            updateStrengthMeter(strength);

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Resets all four boxes to white, then colors the leading boxes by score. Scores 0 and 1 both
     * show one red box, so a short password looks the same as a long one with a single character
     * class. Score 2 shows two orange boxes, 3 shows three orange, and 4 shows all four green;
     * other values leave every box white.
     */
    void updateStrengthMeter(int strength) {
        TextView box1 = (TextView) findViewById(R.id.password_strength_1);
        TextView box2 = (TextView) findViewById(R.id.password_strength_2);
        TextView box3 = (TextView) findViewById(R.id.password_strength_3);
        TextView box4 = (TextView) findViewById(R.id.password_strength_4);

        int white = ContextCompat.getColor(this, R.color.white);
        int red = ContextCompat.getColor(this, R.color.password_red);
        int green = ContextCompat.getColor(this, R.color.password_green);
        int orange = ContextCompat.getColor(this, R.color.password_orange);

        box1.setBackgroundColor(white);
        box2.setBackgroundColor(white);
        box3.setBackgroundColor(white);
        box4.setBackgroundColor(white);

        switch (strength) {
            case 0:
                box1.setBackgroundColor(red);
                break;
            case 1:
                box1.setBackgroundColor(red);
                break;
            case 2:
                box2.setBackgroundColor(orange);
                box1.setBackgroundColor(orange);
                break;
            case 3:
                box3.setBackgroundColor(orange);
                box2.setBackgroundColor(orange);
                box1.setBackgroundColor(orange);
                break;
            case 4:
                box4.setBackgroundColor(green);
                box3.setBackgroundColor(green);
                box2.setBackgroundColor(green);
                box1.setBackgroundColor(green);
                break;
        }
    }
}
