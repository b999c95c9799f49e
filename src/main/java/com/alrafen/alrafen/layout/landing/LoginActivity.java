/*
 * Runs the sign-in screen: it takes an email or phone number and a password, checks them locally,
 * and posts them to the login API, reporting screen views and events to the analytics tracker
 * along the way. onCreate wires the fields, floating hint labels, show/hide password toggle and
 * both submit triggers, which all lead to attemptLogin. attemptLogin stops at the first failed
 * check and marks that field through showFieldError, whose red styling the text watchers undo on
 * the next edit. On a successful response an inactive account goes to the validation screen and an
 * active one is handed to LoginController, while setLoading keeps the form locked from submit
 * until a failure or completion resets it.
 */
package com.alrafen.alrafen.layout.landing;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.layout.forgot_password.ForgotPasswordActivity;
import com.alrafen.alrafen.layout.validate.ValidateActivity;
import com.alrafen.alrafen.model.LoginData;
import com.alrafen.alrafen.model.LoginResponse;
import com.alrafen.alrafen.model.post.UserLogin;
import com.alrafen.alrafen.view.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Response;

import unnamed.AuthenticatedApiClient;
import android.support.v4.content.ContextCompat;
import unnamed.InputValidator;
import unnamed.LaunchRouter;
import unnamed.LoginController;
import unnamed.RetrofitCallback;

public class LoginActivity extends BaseActivity {

    /**
     * Shared analytics tracker from the application, assigned in onCreate and used by every event
     * this screen sends, including the one sent from the login controller's success callback.
     */
    Tracker tracker;
    private EditText emailField;
    private EditText passwordField;
    private Button loginButton;
    /**
     * Single message line shared by both fields; the watchers and showFieldError that use it run
     * only in response to user input, after onCreate has assigned it.
     */
    private TextView errorText;
    private TextView emailHint;
    private TextView passwordHint;
    /**
     * Whether the password is currently shown in clear text; the label's click listener reads it
     * to choose the next state and flips it.
     */
    boolean passwordVisible = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setupToolbar(R.drawable.ic_arrow_back_white);
        setTitle("");

        // obtain the shared Tracker instance for Google Analytics
        AlrafenApplication application = (AlrafenApplication) AlrafenApplication.getAppContext();
        // The cast relies on the application context being an AlrafenApplication, which supplies
        // the tracker.
        tracker = application.getGoogleTracker();
        // Send Screen View
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Login")
                .setAction("Screen Viewed")
                .setLabel("Login")
                .build());
        // The screen name set on the tracker applies to the screen view hit sent next and to later
        // hits from this tracker.
        tracker.setScreenName("Login");
        // Send  Screen View
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        emailField = (EditText) findViewById(R.id.email);
        passwordField = (EditText) findViewById(R.id.password);

        loginButton = (Button) findViewById(R.id.btn_log_in);
        emailHint = (TextView) findViewById(R.id.tvEmailHint);
        passwordHint = (TextView) findViewById(R.id.tvPasswordHint);

        // Flips only the flag without touching the field; a view holds a single click listener, so
        // the listener registered further down on the same label replaces this one.
        passwordHint.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (passwordVisible) {
                            passwordVisible = false;
                        } else {
                            passwordVisible = true;
                        }
                    }
                }
        );

        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        // The keyboard action with id R.id.login, or IME_NULL, which arrives when Enter is pressed
        // on a hardware keyboard, submits the form; returning true marks the action consumed, and
        // any other action falls through to default handling.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean handle = false;
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    handle = true;
                }
                return handle;
            }
        });


        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // if the field has focus, show the hint label
                if (b) {
                    emailHint.setVisibility(View.VISIBLE);
                    // The hint is cleared while focused because the label above the field already
                    // names it.
                    emailField.setHint("");
                } else {
                    // else hide the hint label and show greyed field hint
                    emailHint.setVisibility(View.GONE);
                    emailField.setHint("Email");
                }
            }
        });
        // add a watcher to the used textfields
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The label follows the field's content: shown while it holds text, hidden once it
                // is emptied.
                if (editable.length() > 0) {
                    emailHint.setVisibility(View.VISIBLE);
                } else {
                    emailHint.setVisibility(View.GONE);
                }
                // Any edit dismisses the shared error message, whichever field the error was
                // about.
                errorText.setVisibility(View.GONE);

                // Undoes showFieldError's styling only when it is present: the current text colour
                // is compared with password_red, and on a match the text and the underline both go
                // back to white.
                if (emailField.getCurrentTextColor() == getResources().getColor(R.color.password_red)) {
                    emailField.setTextColor(getResources().getColor(R.color.white));
                    // mutate gives this field its own copy of the background drawable, so the
                    // colour filter does not tint other views that share the same drawable state.
                    emailField.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
            }
        });

        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // if the field has focus, show the hint label
                if (b) {
                    passwordHint.setVisibility(View.VISIBLE);
                    passwordField.setHint("");
                } else {
                    // else hide the hint label and show greyed field hint
                    passwordHint.setVisibility(View.GONE);
                    passwordField.setHint("Password");
                }
            }
        });

        // add a watcher to the used textfields
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same rules as the email watcher: the label follows emptiness, the error hides,
                // and red styling reverts to white.
                if (editable.length() > 0) {
                    passwordHint.setVisibility(View.VISIBLE);
                } else {
                    passwordHint.setVisibility(View.GONE);
                }
                errorText.setVisibility(View.GONE);

                if (passwordField.getCurrentTextColor() == getResources().getColor(R.color.password_red)) {
                    passwordField.setTextColor(getResources().getColor(R.color.white));
                    passwordField.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
            }
        });

        // This is the listener that runs on a tap: each tap switches the field between clear and
        // masked text, swaps the label's eye icon and flips passwordVisible, then puts the cursor
        // back at the end because changing the input type and transformation can move it.
        passwordHint.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!passwordVisible) {
                            // The HideReturnsTransformationMethod set next shows the characters in clear text.
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            // show the password text
                            passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            //sets cursor to end of string
                            passwordField.setSelection(passwordField.getText().length());
                            passwordHint.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(LoginActivity.this, R.drawable.password_shown_icon_white), null, null, null);
                            passwordVisible = true;
                        } else {
                            // Restoring the password variation along with the mask returns the
                            // keyboard to password mode.
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            // mask the password text
                            passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            //sets cursor to end of string
                            passwordField.setSelection(passwordField.getText().length());
                            passwordHint.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(LoginActivity.this, R.drawable.password_hidden_icon_white), null, null, null);
                            passwordVisible = false;
                        }
                    }
                }
        );


        // Tapping the button takes the same path as the keyboard's submit action.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // Send Button Press
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Login")
                .setAction("Button Press")
                .setLabel("Login")
                .build());
        // Looked up only after all listeners are attached; nothing reads it until the user types
        // or submits.
        errorText = (TextView) findViewById(R.id.signin_error_tv);
    }

    //region GA Tracker
    @Override
    public void onResume() {
        super.onResume();
        // Repeats the screen view each time the activity returns to the foreground, for example
        // after coming back from the forgot password screen.
        tracker.setScreenName("Login");
        // Send  Screen View
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public String getActivityTitle() {
        return "Login";
    }
    //endregion

    private void attemptLogin() {

        // The first field accepts either an email or a phone number, so the same string is tested
        // against both validators below.
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        // error makes each later check run only if every earlier one passed, so only the first
        // problem is shown; focusView records the field of that problem.
        boolean error = false;
        View focusView = null;


        // the email field is required
        if (TextUtils.isEmpty(email)) {
            showFieldError(getString(R.string.error_field_required), emailField);
            focusView = emailField;
            error = true;
        }

        // test for valid email OR phone number.  Doesn't have to pass both, just one.
        if (!InputValidator.isValidEmail(email) && !InputValidator.isValidPhone(email) && !error) {


            // Chooses the message: matches() needs the whole string to be digits, so an entry such
            // as 12345 that isValidPhone rejects gets the invalid phone message, while an entry
            // with any other character, such as a plus sign or a space, gets the invalid email
            // message.
            Pattern digitsOnly = Pattern.compile("\\d+");
            Matcher phoneMatch = digitsOnly.matcher(email);

            if (phoneMatch.matches()) {
                showFieldError(getString(R.string.error_invalid_phone), emailField);
                focusView = emailField;
                error = true;
            } else {
                showFieldError(getString(R.string.error_invalid_email), emailField);
                focusView = emailField;
                error = true;

            }
        }


        // Check for a valid password, if the user entered one.
        if ((TextUtils.isEmpty(password) || !InputValidator.isValidPassword(password)) && !error) {
            showFieldError(getString(R.string.error_invalid_password), passwordField);
            focusView = passwordField;
            error = true;
        }


        // no errors from above.
        if (!error) {
            // Locks the form before the request starts; every failure path, and the controller's
            // onComplete, calls resetForm to unlock it.
            setLoading(true);

            // Create the userLogin object to pass.
            final UserLogin userLogin = new UserLogin(email, password);

            // Call login service
            Call<LoginResponse> call = AuthenticatedApiClient.getApi().login(userLogin);
            call.enqueue(new RetrofitCallback<LoginResponse>() {
                @Override
                public void handleResponse(final Response<LoginResponse> response) {
                    super.handleResponse(response);

                    // Only a successful HTTP status is read as a login; any other status is
                    // treated as invalid credentials.
                    if (response.isSuccessful()) {
                        try {
                            final LoginData login = response.body().getLogin();
                            final LoginController loginController = new LoginController();

                            // was the account verified once?
                            if (!login.isActive()) {
                                // go to the verification code screen
                                Intent intent = new Intent(LoginActivity.this, ValidateActivity.class);
                                // The validation screen gets the user id and the email exactly as
                                // typed; CLEAR_TASK together with NEW_TASK removes this screen and
                                // everything beneath it from the back stack.
                                intent.putExtra("USER_ID", login.getUserId());
                                intent.putExtra("USER_EMAIL", email);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                LoginActivity.this.startActivity(intent);
                            } else {
                                // Active account: the callback launches the initial screen on
                                // success and unlocks the form on failure or completion.
                                loginController.setCallback(new LoginController.LoginCallback() {
                                    @Override
                                    public void onSuccess() {
                                        // Send User Logged in
                                        tracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("Login")
                                                .setAction("User Logged in")
                                                .setLabel(login.getUserId())
                                                .build());
                                        LaunchRouter.launchInitialScreen(LoginActivity.this);
                                    }

                                    @Override
                                    public void onFailure() {
                                        onLoginFailed();
                                    }

                                    @Override
                                    public void onComplete() {
                                        resetForm();
                                    }
                                });
                                // commit writes the remember_me flag synchronously, so it is
                                // stored before the controller's login call starts.
                                PreferenceManager.getDefaultSharedPreferences(LoginActivity.this)
                                        .edit().putBoolean("remember_me", true).commit();
                                // The controller receives the user id together with the token from
                                // the same response body.
                                loginController.login(login.getUserId(), response.body().getToken());
                            }

                        } catch (UnsupportedEncodingException e) {
                            // An UnsupportedEncodingException from the try block is printed and
                            // handled as a failed login, which unlocks the form.
                            e.printStackTrace();
                            onLoginFailed();
                        }
                    } else {
                        // Invalid credentials
                        Toast.makeText(LoginActivity.this, "Invalid credentials, please try again", Toast.LENGTH_LONG).show();
                        // A rejected status shows a long toast and unlocks the form; the field
                        // styling is not changed.
                        onLoginFailed();
                    }
                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                    super.onFailure(call, t);
                    // No response at all, such as a network or conversion failure: unlock the form
                    // so the user can try again.
                    onLoginFailed();
                }
            });

        }

    }

    public void resetForm() {
        // Only unlocks the form; the entered email and password stay in the fields.
        setLoading(false);
    }

    public void onLoginFailed() {
        // Failure handling is only the form reset; any message for the user is shown by the caller
        // before this.
        resetForm();
    }

    private void setLoading(boolean isLoading) {
        // With true, both fields and the button are disabled and the button shows its processing
        // label, so the input can't change and a second request can't start while one is pending;
        // false restores all of them, so every lock needs a matching reset or the form stays
        // disabled.
        emailField.setEnabled(!isLoading);
        passwordField.setEnabled(!isLoading);
        loginButton.setEnabled(!isLoading);

        String btnLabelText = isLoading ? getResources().getString(R.string.btn_log_in_processing) : getResources().getString(R.string.btn_log_in);
        loginButton.setText(btnLabelText);
    }

    //region onClicks
    public void forgotPassword(View view) {
        // Send Button Press
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Login")
                .setAction("Button Press")
                .setLabel("Forgot Password")
                .build());
        // Go to the forgot password screen
        Intent i = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
        // Opens the forgot password screen on top of this one without finishing it, so back
        // returns here.
        startActivity(i);
    }
    //endregion

    //region fHelpers
    public void showFieldError(String error, EditText etView) {
        // Marks a field invalid with red text and a red underline and shows the message in the
        // shared errorText; the watchers treat the red text colour as the signal to restore white
        // on the next edit, so the colour set here must match the one they compare against.
        etView.setTextColor(getResources().getColor(R.color.password_red));
        etView.getBackground().mutate().setColorFilter(getResources().getColor(R.color.password_red), PorterDuff.Mode.SRC_ATOP);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(error);
        errorText.setError("");
    }
    //endregion

}
