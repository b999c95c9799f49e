/*
 * Handles the password step of sign-up: onCreateView inflates the layout, masks the field, reports
 * the screen view, and attaches a watcher that rates strength as the user types. The watcher
 * scores the text from 0 to 4 and passes the score to updateStrengthMeter, which colours four
 * bars, while its afterTextChanged swaps the prompt text and hides RegisterActivity1_3's error
 * view. A tap on the hint label toggles between masked and clear text, and focus changes show or
 * hide the strength meter. The static savePassword reads the static field and stores the text in
 * RegisterActivity1_3 only when InputValidator accepts it.
 */
package com.alrafen.alrafen.layout.landing;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.view.BaseFragment;

import java.util.regex.Pattern;

import android.support.v4.content.ContextCompat;
import unnamed.InputValidator;

public class PasswordFragment extends BaseFragment {

    /**
     * Static so savePassword can read it without an instance; each onCreateView overwrites it with
     * the newest fragment's view.
     */
    public static EditText passwordField;
    Tracker tracker;
    /**
     * Whether the password is shown in clear text; the label's click listener reads it to choose
     * the next state and flips it.
     */
    boolean passwordVisible = false;
    TextView passwordPrompt;
    TextView passwordHint;
    /**
     * Kept so the focus listener and updateStrengthMeter can find the meter views after
     * onCreateView has returned.
     */
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_password, container, false);

        passwordPrompt = (TextView) rootView.findViewById(R.id.passwordPrompt);
        passwordHint = (TextView) rootView.findViewById(R.id.tvPasswordHint);
        passwordField = (EditText) rootView.findViewById(R.id.etPassword);
        passwordField.setTypeface(Typeface.DEFAULT);
        // Starts masked; the hint label's click listener switches between this mask and clear
        // text.
        passwordField.setTransformationMethod(new PasswordTransformationMethod());

        // Strength is recomputed on every change to the text.
        passwordField.addTextChangedListener(new PasswordStrengthWatcher());

        // obtain the shared Tracker instance for Google Analytics
        AlrafenApplication application = (AlrafenApplication) AlrafenApplication.getAppContext();
        tracker = application.getGoogleTracker();
        tracker.setScreenName("Sign Up Password");
        // Send  Screen View
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // show password strength meter only while the field has focus
                int visibility = b ? View.VISIBLE : View.GONE;
                // The strength meter is visible only while the field has focus.
                rootView.findViewById(R.id.password_strength_meter).setVisibility(visibility);

                // if the field has focus, show the hint label
                if (b) {
                    passwordHint.setVisibility(View.VISIBLE);
                    passwordField.setHint("");
                    // Putting the cursor at the end on focus makes new typing append to the
                    // existing text.
                    passwordField.setSelection(passwordField.getText().length());
                } else {
                    // else hide the hint label
                    passwordHint.setVisibility(View.GONE);
                    // On losing focus the field returns to the password input type whatever the
                    // toggle state, and the bold default typeface is set afterwards because a
                    // password input type can change the typeface; passwordVisible is not reset
                    // here.
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    // The Sign Up event below is sent on every focus loss, not once per screen.
                    passwordField.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    // Send Screen View
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Sign Up")
                            .setAction("Screen Viewed")
                            .setLabel("Sign Up")
                            .build());
                }
            }
        });


        passwordHint.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each tap switches between clear and masked text, swaps the label's eye
                        // icon and flips passwordVisible, then puts the cursor back at the end
                        // because changing the input type and transformation can move it.
                        if (!passwordVisible) {
                            // The HideReturnsTransformationMethod set next shows the characters in clear text.
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            // show the password text
                            passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            //sets cursor to end of string
                            passwordField.setSelection(passwordField.getText().length());
                            passwordHint.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.password_shown_icon_white), null, null, null);
                            passwordVisible = true;
                        } else {
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            // mask the password text
                            passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            //sets cursor to end of string
                            passwordField.setSelection(passwordField.getText().length());
                            passwordHint.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.password_hidden_icon_white), null, null, null);
                            passwordVisible = false;
                        }
                    }
                }
        );
        return rootView;
    }

    //region GA Tracker
    @Override
    public String getScreenName() {
        return "android/About";

    }
    //endregion

    // Stores the entered password in RegisterActivity1_3 if it is valid
    public static void savePassword() {
        // Stores the text only when isValidPassword accepts it, otherwise
        // RegisterActivity1_3.password keeps its previous value; passwordField must already be set
        // by onCreateView.
        String password = passwordField.getText().toString();
        if (InputValidator.isValidPassword(password)) {
            if (!TextUtils.isEmpty(password) && InputValidator.isValidPassword(password)) {
                RegisterActivity1_3.password = password;
            } else {
                RegisterActivity1_3.showError("Please enter a valid password");
            }
        }
    }

    //region PasswordStrengthWatcher
    class PasswordStrengthWatcher implements TextWatcher {

        public PasswordStrengthWatcher() {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            Pattern moreThan6Lttrs;
            Pattern hasLower;
            Pattern hasUpper;
            Pattern hasNum;
            Pattern hasSpecial;

            // At least 7 characters of any kind; the dot does not match line terminators, so text
            // containing one fails the length test.
            moreThan6Lttrs = Pattern.compile("^.{7,}$");
            hasUpper = Pattern.compile("[A-Z]");
            hasLower = Pattern.compile("[a-z]");
            hasNum = Pattern.compile("\\d");
            // A special character is anything that is not a letter, digit, whitespace or colon, so
            // ! counts but a space or : does not.
            hasSpecial = Pattern.compile("[^a-zA-Z\\d\\s:]");


            // Each of the four character classes adds one point, but only once the length test
            // passes, so a 6-character text scores 0 whatever it contains. Example: Abcdefg1 has 8
            // characters with lower, upper and digit but no special, giving 3; Abcdef1! gives 4.
            int strength = 0;
            // strength is only rated once the password has at least 7 characters
            if (moreThan6Lttrs.matcher(text).matches()) {
                // has a lower-case character
                if (hasLower.matcher(text).find()) {
                    strength++;
                }
                // has an upper-case character
                if (hasUpper.matcher(text).find()) {
                    strength++;
                }
                // has a numerical character
                if (hasNum.matcher(text).find()) {
                    strength++;
                }
                // has a special character
                if (hasSpecial.matcher(text).find()) {
                    strength++;
                }
            }

            // Runs from onTextChanged, so the meter is updated before afterTextChanged changes the
            // prompt.
            updateStrengthMeter(strength);

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Any text switches the prompt to the password rules and shows the label; emptying the
            // field restores the initial prompt and hides the label.
            if (s.toString().length() >= 1) {
                // text entered: show the password rules and the hint label
                passwordPrompt.setText("Minimum 7 characters. Your password cannot contain your email address.");
                passwordHint.setVisibility(View.VISIBLE);
            } else {
                // empty: prompt for a password and hide the hint label
                passwordPrompt.setText("Please choose a secure password");
                passwordHint.setVisibility(View.GONE);
            }
            // Any edit hides the registration screen's error, keeping its layout space.
            RegisterActivity1_3.errorView.setVisibility(View.INVISIBLE);
        }
    }
    //endregion


    void updateStrengthMeter(int strength) {

        //region Strength color changing
        TextView strengthView1 = (TextView) rootView.findViewById(R.id.password_strength_1);
        TextView strengthView2 = (TextView) rootView.findViewById(R.id.password_strength_2);
        TextView strengthView3 = (TextView) rootView.findViewById(R.id.password_strength_3);
        TextView strengthView4 = (TextView) rootView.findViewById(R.id.password_strength_4);
        int purple = ContextCompat.getColor(getActivity(), R.color.purple);
        int gray = ContextCompat.getColor(getActivity(), R.color.dark_gray);
        int red = ContextCompat.getColor(getActivity(), R.color.password_red);
        int green = ContextCompat.getColor(getActivity(), R.color.password_green);
        int orange = ContextCompat.getColor(getActivity(), R.color.password_orange);
        // All four bars are reset to gray first, so each call draws the meter from scratch for the
        // new score.
        strengthView1.setBackgroundColor(gray);
        strengthView2.setBackgroundColor(gray);
        strengthView3.setBackgroundColor(gray);
        strengthView4.setBackgroundColor(gray);

        // Scores 0 and 1 both light the first bar red, 2 lights two bars orange, 3 lights three
        // orange, and 4 lights all four green; the watcher only produces 0 to 4, so no other value
        // reaches this switch.
        switch (strength) {
            case 0:
                strengthView1.setBackgroundColor(red);
                break;
            case 1:
                strengthView1.setBackgroundColor(red);
                break;
            case 2:
                strengthView2.setBackgroundColor(orange);
                strengthView1.setBackgroundColor(orange);
                break;
            case 3:
                strengthView3.setBackgroundColor(orange);
                strengthView2.setBackgroundColor(orange);
                strengthView1.setBackgroundColor(orange);
                break;
            case 4:
                strengthView4.setBackgroundColor(green);
                strengthView3.setBackgroundColor(green);
                strengthView2.setBackgroundColor(green);
                strengthView1.setBackgroundColor(green);
                break;

        }
    }
}
