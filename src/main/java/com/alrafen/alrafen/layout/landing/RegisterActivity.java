/*
 * Runs the sign-up screen. It collects name, email, birthday, password, gender and city, checks
 * them on the device, posts a registration and, on success, opens the validation screen with the
 * new user id and email. onCreate wires each field to listeners: text watchers mark fields
 * activated and score the password, and focus listeners check whether the email is free on the
 * server, switch password masking and open the birthday and gender pickers. The city field can
 * search from the last known location, which location updates keep current from requestLocation
 * until onDestroy. register reads every field, sets errors and focus, then locks the form with
 * setRegisterLoading until the request's onFinished unlocks it.
 */
package com.alrafen.alrafen.layout.landing;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.layout.validate.ValidateActivity;
import com.alrafen.alrafen.model.City;
import com.alrafen.alrafen.model.RestResponse;
import com.alrafen.alrafen.model.UserIDResponse;
import com.alrafen.alrafen.model.post.EmailAvailability;
import com.alrafen.alrafen.model.post.UserRegister;
import com.alrafen.alrafen.view.BaseActivity;
import com.alrafen.alrafen.view.CityAutoTextView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

import retrofit2.Response;

import unnamed.AuthenticatedApiClient;
import unnamed.InputValidator;
import unnamed.RetrofitCallback;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

/**
 * Serves as its own LocationListener and date-picker listener, so location fixes and chosen
 * birthdays arrive as callbacks on this activity rather than on separate objects.
 */
public class RegisterActivity extends BaseActivity implements LocationListener, DatePickerDialog.OnDateSetListener {
    Calendar calendar = Calendar.getInstance();
    EditText firstNameField;
    EditText lastNameField;
    EditText emailField;
    EditText birthdayField;
    EditText passwordField;
    EditText genderField;
    CityAutoTextView cityField;

    Tracker tracker;

    LocationManager locationManager;
    /**
     * Written by onLocationChanged, cleared by onProviderDisabled and read by the city field's
     * focus listener. While it is null, the current-location prompt is not offered.
     */
    Location lastLocation;

    /**
     * Becomes true only through the prompt's "Yes" button. "No" has no listener, so the flag stays
     * false and the prompt returns on the next focus of the city field.
     */
    Boolean locationPromptAnswered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setupToolbar(R.drawable.ic_arrow_back_black);

        // The screen view is sent once per creation; the same tracker is reused later for the
        // registration and link-click events.
        tracker = ((AlrafenApplication)AlrafenApplication.getAppContext()).getGoogleTracker();
        tracker.setScreenName("Registration");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Must run after setContentView, because it looks up the terms text view in the inflated
        // layout.
        setupTermsLinks();

        // locationManager must be set before requestLocation, and onDestroy relies on it to remove
        // the updates.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        requestLocation();

        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 13);

        cityField = (CityAutoTextView) findViewById(R.id.city_id);
        firstNameField = (EditText) findViewById(R.id.firstname);
        lastNameField = (EditText) findViewById(R.id.lastname);
        emailField = (EditText) findViewById(R.id.email);
        birthdayField = (EditText) findViewById(R.id.birthday);
        passwordField = (EditText) findViewById(R.id.password);
        genderField = (EditText) findViewById(R.id.gender);

        // The typeface is set explicitly here and again after every input-type switch in the
        // password focus listener, because changing the input type can replace it.
        passwordField.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

        // The last-name field gets no activated-state watcher; the other six fields listed below
        // do.
        firstNameField.addTextChangedListener(new ActivatedWatcher(firstNameField));
        emailField.addTextChangedListener(new ActivatedWatcher(emailField));
        birthdayField.addTextChangedListener(new ActivatedWatcher(birthdayField));
        passwordField.addTextChangedListener(new ActivatedWatcher(passwordField));
        genderField.addTextChangedListener(new ActivatedWatcher(genderField));
        cityField.addTextChangedListener(new ActivatedWatcher(cityField));

        passwordField.addTextChangedListener(new PasswordStrengthWatcher());

        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The check runs only when focus leaves the field and the text passes
                // InputValidator. Any unsuccessful response, not only a conflict, marks the email
                // as in use. register later treats that error as a failure, because it never
                // clears the email error before checking it.
                if (!hasFocus) {
                    final String email = emailField.getText().toString();
                    if (InputValidator.isValidEmail(email)) {
                        AuthenticatedApiClient.getApi()
                                .checkEmailAvailable(new EmailAvailability(email))
                                .enqueue(new RetrofitCallback<RestResponse>() {
                                    @Override
                                    public void handleResponse(Response<RestResponse> response) {
                                        super.handleResponse(response);

                                        if (!response.isSuccessful()) {
                                            emailField.setError(getResources().getString(R.string.error_email_in_use));
                                        }
                                    }
                                });
                    }
                }
            }
        });

        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The strength meter shows only while the password has focus. While focused, the
                // text is shown in clear; when focus leaves, it is masked again.
                findViewById(R.id.password_strength_meter).setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                if (hasFocus) {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordField.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    // Moves the cursor to the end so typing continues after the existing text once
                    // the input type has changed.
                    passwordField.setSelection(passwordField.getText().length());
                } else {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordField.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                }
            }
        });

        cityField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drop-down opens on tap only while no city is picked yet. After a pick,
                // tapping behaves like a plain text field.
                if(cityField.getCity() == null) {
                    cityField.showDropDown();
                }
            }
        });

        cityField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Tints the field's background purple while focused and dark gray otherwise, using
                // SRC_ATOP so the drawable's shape is kept.
                int color = hasFocus ?
                        ContextCompat.getColor(RegisterActivity.this, R.color.purple) :
                        ContextCompat.getColor(RegisterActivity.this, R.color.dark_gray);

                cityField.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

                if (hasFocus && lastLocation != null && ! locationPromptAnswered) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this, R.style.AppTheme_AlertDialog);
                    builder.setMessage("Use your current location?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    switch(id) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // Sends the fix as a "latitude,longitude" string, for
                                            // example 52.37 and 4.89 give "52.37,4.89", to the
                                            // city field's own search.
                                            String loc = lastLocation.getLatitude() + "," + lastLocation.getLongitude();
                                            cityField.searchCities(loc);
                                            locationPromptAnswered = true;
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            locationPromptAnswered = true;
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            })
                            .setNegativeButton("No", null);
                    builder.show();
                }
            }
        });

        // TYPE_NULL keeps the soft keyboard from opening; the date is entered only through the
        // picker.
        birthdayField.setInputType(InputType.TYPE_NULL);

        birthdayField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        birthdayField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // The picker opens on focus only when the field has no error. So when register
                    // moves focus here to show an error, the error stays visible and no dialog
                    // covers it.
                    if(birthdayField.getError() == null) {
                        showDatePicker();
                    }
                }
            }
        });

        genderField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    // Same rule as the birthday field: focus from a failed register shows the
                    // error without opening the dialog. A direct tap goes through the click
                    // listener, which clears the error first.
                    if(genderField.getError() == null) {
                        hideKeyboard();
                        showGenderDialog();
                    }
                }
            }
        });

        genderField.setInputType(InputType.TYPE_NULL);

        genderField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                genderField.setError(null);
                hideKeyboard();
                showGenderDialog();
            }
        });


    }

    @Override
    public String getActivityTitle() {
        return "android/Sign Up";
    }

    void hideKeyboard() {
        // Moves focus to a neutral view first. The edit field that had focus loses it, so its
        // focus listeners run, for example the email availability check or hiding the password
        // meter. getCurrentFocus then returns that neutral view, whose window token hides the
        // keyboard.
        findViewById(R.id.focus_view).requestFocus();

        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        if (v != null) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Each field's error is cleared before checking, except the email field, whose server error
     * from the availability check is kept. The checks run from city up to first name, and each
     * failure overwrites focus. So the failing field checked last wins: an empty first name takes
     * focus ahead of a bad email, which takes it ahead of an empty city.
     */
    public void register(View view) {
        boolean validationFailed = false;
        View focus = null;
        hideKeyboard();

        firstNameField.setError(null);
        String firstName = firstNameField.getText().toString();
        lastNameField.setError(null);
        String lastName = lastNameField.getText().toString();
        final String email = emailField.getText().toString();
        genderField.setError(null);
        String gender = genderField.getText().toString();
        cityField.setError(null);
        City city = cityField.getCity();
        // Stays empty when no city was picked from the suggestions, even if text was typed, so
        // typed text alone fails the city check.
        String cityId = "";
        if(city != null) {
            cityId = city.getId();
        }
        birthdayField.setError(null);
        String birthdayDate = birthdayField.getText().toString();
        passwordField.setError(null);
        String password = passwordField.getText().toString();

        if(TextUtils.isEmpty(cityId)) {
            validationFailed = true;
            cityField.setError(getResources().getString(R.string.error_invalid_city));
            focus = cityField;
        }

        if (TextUtils.isEmpty(gender)) {
            validationFailed = true;
            genderField.setError(getResources().getString(R.string.error_invalid_gender));
            focus = genderField;
        }

        // The parse result is not used in the checks below; only an empty birthday counts as a
        // failure.
        try {
            SimpleDateFormat currentDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
            Date date = currentDateFormat.parse(birthdayDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(birthdayDate)) {
            validationFailed = true;
            birthdayField.setError(getResources().getString(R.string.error_invalid_date));
            focus = birthdayField;
        }

        // The error text is the password-requirements string, so the user sees the rule rather
        // than a generic message.
        if (TextUtils.isEmpty(password) || !InputValidator.isValidPassword(password)) {
            validationFailed = true;
            passwordField.setError(getResources().getString(R.string.password_requirements));
            focus = passwordField;
        }

        if(emailField.getError() != null) {
            validationFailed = true;
            focus = emailField;
        }

        if (TextUtils.isEmpty(email) || !InputValidator.isValidEmail(email)) {
            validationFailed = true;
            emailField.setError(getResources().getString(R.string.error_invalid_email));
            focus = emailField;
        }

        if (TextUtils.isEmpty(lastName)) {
            validationFailed = true;
            lastNameField.setError(getResources().getString(R.string.error_invalid_generic));
            focus = lastNameField;
        }

        if (TextUtils.isEmpty(firstName)) {
            validationFailed = true;
            firstNameField.setError(getResources().getString(R.string.error_invalid_generic));
            focus = firstNameField;
        }

        if (validationFailed) {
            // focus is never null here, because every branch that sets validationFailed also sets
            // focus.
            focus.requestFocus();
        } else {
            final UserRegister registration = new UserRegister(firstName, lastName, email, cityId, birthdayDate, password, gender);

            // The form is disabled before the request is queued so a second tap cannot send a
            // duplicate. onFinished re-enables it whatever the outcome.
            setRegisterLoading(true);

            AuthenticatedApiClient.getApi()
                    .registerUser(registration)
                    .enqueue(new RetrofitCallback<UserIDResponse>() {
                        @Override
                        public void handleResponse(Response<UserIDResponse> response) {
                            super.handleResponse(response);

                            // An unsuccessful response only leaves the form re-enabled by
                            // onFinished; no error is shown to the user here.
                            if (response.isSuccessful()) {
                                // The token is base64-encoded JSON carrying the user id
                                String fullToken = response.body().getToken();
                                // The token is URL-safe Base64. The decoded text must be a JSON object
                                // with a "userId" string. If the key is missing, getString throws,
                                // and the handler below only logs.
                                byte[] tokenBytes = Base64.decode(fullToken, Base64.URL_SAFE);
                                // Decoded with the platform's default charset before JSON parsing.
                                String rawToken = new String(tokenBytes);

                                try {
                                    JSONObject object = new JSONObject(rawToken);
                                    String userId = object.getString("userId");

                                    tracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("Registration")
                                            .setAction("User Registered")
                                            .setLabel(object.getString("userId"))
                                            .build());

                                    Log.d("USERID", userId);

                                    Intent intent = new Intent(RegisterActivity.this, ValidateActivity.class);
                                    intent.putExtra("USER_ID", userId);
                                    intent.putExtra("USER_EMAIL", email);
                                    // CLEAR_TASK with NEW_TASK starts the validation screen as the
                                    // root of a fresh task, so Back cannot return to this form
                                    // after registering.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

                                    startActivity(intent);
                                    finish();

                                } catch (Throwable t) {
                                    // Catches Throwable, so a missing key, bad JSON or tracker
                                    // failure all end here. The user stays on the form, which
                                    // onFinished re-enables.
                                    Log.e("Brewtrack", "Could not parse malformed JSON token");
                                }
                            }
                        }

                        @Override
                        public void onFinished() {
                            super.onFinished();

                            setRegisterLoading(false);
                        }
                    });
        }
    }

    /**
     * Pass true to show the processing label and disable the button and all seven fields, and
     * false to restore them. The button is looked up on each call rather than cached.
     */
    public void setRegisterLoading(boolean b) {

        Button registerButton = (Button) findViewById(R.id.btn_register);

        registerButton.setText(b?getResources().getString(R.string.btn_sign_up_processing):getResources().getString(R.string.btn_sign_up));
        registerButton.setEnabled(!b);
        firstNameField.setEnabled(!b);
        lastNameField.setEnabled(!b);
        emailField.setEnabled(!b);
        passwordField.setEnabled(!b);
        birthdayField.setEnabled(!b);
        genderField.setEnabled(!b);
        cityField.setEnabled(!b);

    }

    /**
     * Asks for GPS fixes when fine permission is granted and network fixes when coarse permission
     * is granted, each at most every 5000 ms and 10 m. Without either permission nothing is
     * registered and lastLocation stays null.
     */
    public void requestLocation() {
        try {
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 5000, 10, this);
            }
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 5000, 10, this);
            }
        } catch (Exception e) {
            //fall back to the best enabled provider
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            // The second argument true limits the choice to enabled providers. The fallback
            // registers with 0 ms and 0 m, so it gets every update the provider sends.
            String bestProvider = locationManager.getBestProvider(criteria, true);
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(bestProvider, 0, 0, this);
            }
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(bestProvider, 0, 0, this);
            }
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // Uses a local Calendar, not the field of the same name. The month is zero-based as in
        // Calendar, so year 1990, month 4, day 7 is written as "05/07/1990". Other fields such as
        // the time of day come from now, but the format drops them.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        // The text set here fires the birthday ActivatedWatcher, which marks the field activated.
        birthdayField.setText(format.format(calendar.getTime()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the updates that requestLocation started.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {
        // Registers again whenever a provider comes back, so a provider that was off when the
        // screen opened can still start delivering fixes.
        requestLocation();
    }

    @Override
    public void onProviderDisabled(String s) {
        // Clearing the fix hides the current-location prompt on the city field until a new fix
        // arrives.
        lastLocation = null;
    }

    /**
     * Scores the password on each change from 0 to 4 and passes the score to
     * updatePasswordStrength.
     */
    class PasswordStrengthWatcher implements TextWatcher {

        public PasswordStrengthWatcher() {}
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // The patterns are compiled again on every keystroke. ".{7,}" needs at least seven
            // characters and, being anchored and dotted, fails if the text holds a line break.
            final Pattern minimum = Pattern.compile("^.{7,}$");
            final Pattern hasAlpha = Pattern.compile("[a-z]");
            final Pattern hasUppercase = Pattern.compile("[A-Z]");
            final Pattern hasDigit = Pattern.compile("\\d");
            // Counts as special any character that is not a letter, digit, whitespace or colon, so
            // "!" scores but ":" and a space do not.
            final Pattern hasSpecial = Pattern.compile("[^a-zA-Z\\d\\s:]");

            // Below seven characters the score stays 0. The lowercase check sets 1 instead of
            // adding, so "ABCDEF1" scores uppercase plus digit, 2, and "abcdef1!" scores 1 + 1 + 1
            // = 3.
            int strength = 0;
            if (minimum.matcher(charSequence).matches()) {
                if (hasAlpha.matcher(charSequence).find()) {
                    strength = 1;
                }
                if (hasUppercase.matcher(charSequence).find()) {
                    strength += 1;
                }
                if (hasDigit.matcher(charSequence).find()) {
                    strength += 1;
                }
                if (hasSpecial.matcher(charSequence).find()) {
                    strength += 1;
                }
            }

            updatePasswordStrength(strength);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * Marks the watched view activated while its text is non-empty and clears the mark when it
     * becomes empty, so the view can be styled by that state.
     */
    class ActivatedWatcher implements TextWatcher {
        View view;
        public ActivatedWatcher(View view) {
            this.view = view;
        }
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if(charSequence.length() > 0) {
                this.view.setActivated(true);
            }
            else {
                this.view.setActivated(false);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * Resets all four bars and both labels to gray before the switch. A score of 0 or anything
     * outside 1 to 4 hits the default return and leaves them all gray.
     */
    void updatePasswordStrength(int strength) {
        TextView p1 = (TextView) findViewById(R.id.password_strength_1);
        TextView p2 = (TextView) findViewById(R.id.password_strength_2);
        TextView p3 = (TextView) findViewById(R.id.password_strength_3);
        TextView p4 = (TextView) findViewById(R.id.password_strength_4);

        TextView weak = (TextView) findViewById(R.id.password_strength_weak);
        TextView strong = (TextView) findViewById(R.id.password_strength_strong);

        int purple = ContextCompat.getColor(this, R.color.purple);
        int gray = ContextCompat.getColor(this, R.color.dark_gray);

        p1.setBackgroundColor(gray);
        p2.setBackgroundColor(gray);
        p3.setBackgroundColor(gray);
        p4.setBackgroundColor(gray);
        weak.setTextColor(gray);
        strong.setTextColor(gray);

        // Cases fall through so every bar up to the strength is highlighted
        switch(strength) {
            case 4:
                // The "strong" label lights only at 4; "weak" lights for every score from 1 up,
                // because case 1 is reached by all higher cases.
                strong.setTextColor(purple);
                p4.setBackgroundColor(purple);
            case 3:
                p3.setBackgroundColor(purple);
            case 2:
                p2.setBackgroundColor(purple);
            case 1:
                p1.setBackgroundColor(purple);
                weak.setTextColor(purple);
                break;

            default:
                return;
        }
    }

    void setupTermsLinks() {
        // Html.fromHtml turns each <u> pair into an UnderlineSpan. The two spans are then used as
        // anchors where clickable spans are added.
        Spanned source = Html.fromHtml(
          "By continuing, you accept the <u>Terms of Use</u> and <u>Privacy Policy</u>");

        SpannableStringBuilder spannable = new SpannableStringBuilder(source);
        UnderlineSpan[] spans = spannable.getSpans(0, 254, UnderlineSpan.class);

        // Index 0 is taken as Terms of Use and index 1 as Privacy Policy, in the order they appear
        // in the text. Fewer than two underlined runs would throw here.
        UnderlineSpan termsSpan = spans[0];
        int termsStart = spannable.getSpanStart(termsSpan);
        int termsEnd = spannable.getSpanEnd(termsSpan);
        int termsFlags = spannable.getSpanFlags(termsSpan);
        ClickableSpan termsSpanClickable = new ClickableSpan() {
            public void onClick(View view) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Registration")
                        .setAction("Button Press")
                        .setLabel("Clicked Terms of Use")
                        .build());
                Intent browse1 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://brewtrack.example/terms-privacy#terms"));
                startActivity(browse1);
            }
        };
        // The clickable span reuses the underline's range and flags, so both spans cover the same
        // characters and the underline stays.
        spannable.setSpan(termsSpanClickable, termsStart, termsEnd, termsFlags);

        UnderlineSpan privacySpan = spans[1];
        int privacyStart = spannable.getSpanStart(privacySpan);
        int privacyEnd = spannable.getSpanEnd(privacySpan);
        int privacyFlags = spannable.getSpanFlags(privacySpan);
        ClickableSpan privacySpanClickable = new ClickableSpan() {
            public void onClick(View view) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Registration")
                        .setAction("Button Press")
                        .setLabel("Clicked Privacy Policy")
                        .build());
                Intent browse2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://brewtrack.example/terms-privacy#privacy"));
                startActivity(browse2);
            }
        };
        spannable.setSpan(privacySpanClickable, privacyStart, privacyEnd, privacyFlags);

        TextView tosView = (TextView) findViewById(R.id.tos_privacy_links);
        tosView.setText(spannable);
        // Without LinkMovementMethod the TextView would not send taps to the ClickableSpans.
        tosView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Offers "Male" and "Female" in a list dialog. The tapped index selects the adapter item,
     * which is written into the gender field before the dialog closes.
     */
    void showGenderDialog() {
        hideKeyboard();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
        builder.setTitle("Gender");

        final ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1){
            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                View view = super.getView(position, convertView, parent);
                TextView text = (TextView) view.findViewById(android.R.id.text1);

                // Overrides each row's text color to dark gray, instead of the color the dialog
                // theme would give the list item.
                text.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.dark_gray));
                return view;
            }
        };

        genderAdapter.add("Male");
        genderAdapter.add("Female");

        builder.setAdapter(genderAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String selectedString = genderAdapter.getItem(which);
                // Setting the text fires the gender ActivatedWatcher, so the field is marked
                // activated once a choice is made.
                genderField.setText(selectedString);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public void showDatePicker() {
        birthdayField.setError(null);
        hideKeyboard();

        // Starts from today. If the field holds a date in MM/dd/yyyy, the picker opens on that
        // date; an empty or unparsable field throws ParseException, which is only logged, and
        // today is kept.
        Calendar currentCal = Calendar.getInstance();
        try {
            SimpleDateFormat currentDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
            String currentDate = birthdayField.getText().toString();
            Date date = currentDateFormat.parse(currentDate);
            currentCal.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        DatePickerDialog dpd = DatePickerDialog.newInstance(this, currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DAY_OF_MONTH));
        // Today is the latest selectable date, so a birthday in the future cannot be chosen.
        // Choosing a date calls back into onDateSet on this activity.
        dpd.setMaxDate(Calendar.getInstance());
        dpd.show(getFragmentManager(), "datePicker");
    }

}
