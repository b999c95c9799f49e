/*
 * Runs a three-page sign-up flow in a ViewPager: a name page, an email page and a password page,
 * with one shared next button driving every step. Each tap passes the current page index to
 * advance. advance validates the fields that the page fragments expose as static members, then
 * either shows an error in the shared error view or moves on. The email is stored only after the
 * server accepts it. register then posts firstName, lastName, email and password, and on success
 * opens the validation screen in a cleared task and finishes this one. Analytics events are sent
 * at each button press along the way.
 */
package com.alrafen.alrafen.layout.landing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.layout.validate.ValidateActivity;
import com.alrafen.alrafen.model.RestResponse;
import com.alrafen.alrafen.model.UserIDResponse;
import com.alrafen.alrafen.model.post.EmailAvailability;
import com.alrafen.alrafen.model.post.UserRegister;
import com.alrafen.alrafen.view.BaseActivity;
import com.alrafen.alrafen.view.BaseFragment;
import com.matthewtamlin.sliding_intro_screen_library.indicators.DotIndicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Response;

import android.support.v4.content.ContextCompat;
import unnamed.RetrofitCallback;
import unnamed.AuthenticatedApiClient;
import unnamed.InputValidator;

public class RegisterActivity1_3 extends BaseActivity {
    /**
     * Shared static copies of the entered values; register reads all four, and email is set only
     * when the availability check succeeds.
     */
    public static String firstName;
    public static String lastName;
    public static String email;
    public static String password;

    /**
     * Static so that static helpers such as setNextButtonText can reach them; they are assigned in
     * onCreate, so calling those helpers earlier throws NullPointerException.
     */
    public static DotIndicator pageIndicator;
    public static Button nextButton;
    public static ViewPager pager;

    /**
     * Assigned in onCreate from the application and reassigned when the terms link is tapped;
     * every analytics event in this class goes through it.
     */
    Tracker tracker;

    Calendar calendar = Calendar.getInstance();
    Boolean inProgress = false;

    /**
     * The default back handling runs first, then the press is recorded as a Registration event.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Registration")
                .setAction("Button Press")
                .setLabel("Back")
                .build());
    }

    /**
     * setupTermsLink and setupPager run before the button listener is attached, and errorView is
     * assigned last, so showError only works once this method has finished.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_1_3);
        setupToolbar(R.drawable.ic_arrow_back_white);
        setTitle("");

        AlrafenApplication application = (AlrafenApplication) AlrafenApplication.getAppContext();
        tracker = application.getGoogleTracker();

        tracker.setScreenName("Registration");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        setupTermsLink();

        pageIndicator = (DotIndicator)findViewById(R.id.pageIndicator);

        pager = (ViewPager) findViewById(R.id.pager);
        setupPager(pager);

        nextButton = (Button)findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current page index decides which step advance validates, so the one button
                // serves all three pages.
                advance(pager.getCurrentItem());
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Registration")
                        .setAction("Button Press")
                        .setLabel("Sign Up")
                        .build());
            }
        });
        errorView = (TextView) findViewById(R.id.error_tv);
    }

    public static void setNextButtonText(String text) {
        nextButton.setText(text);
    }

    /**
     * Each case handles one page: on invalid input it shows an error and logs an event, otherwise
     * it moves forward. Page 1 does not move itself, because checkEmail changes to page 2 only
     * when the server answers. Any index outside 0 to 2 does nothing.
     */
    public void advance(int page) {
        switch (page) {
            case 0:
                // Both name fields must be non-empty; either inner check sets the same generic
                // message, so when both are empty the text is simply set twice.
                if(TextUtils.isEmpty(NameFragment.lastNameField.getText()) || TextUtils.isEmpty(NameFragment.firstNameField.getText())) {
                    if (TextUtils.isEmpty(NameFragment.lastNameField.getText())) {
                        showError(getResources().getString(R.string.error_invalid_generic));
                    }
                    if (TextUtils.isEmpty(NameFragment.firstNameField.getText())) {
                        showError(getResources().getString(R.string.error_invalid_generic));
                    }
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Registration")
                            .setAction("Button Press")
                            .setLabel("Next")
                            .build());
                } else {
                    // saveNames is called before the pager slides to the email page.
                    NameFragment.saveNames();
                    pager.setCurrentItem(1, true);
                }
                break;
            case 1:
                // An empty field is rejected before the format check, and a well-formed address
                // must still pass the server availability check.
                if(TextUtils.isEmpty(EmailFragment.emailField.getText()) || !InputValidator.isValidEmail(EmailFragment.emailField.getText().toString())) {
                    showError(getString(R.string.error_invalid_email));
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Registration")
                            .setAction("Button Press")
                            .setLabel("Next")
                            .build());
                } else {
                    checkEmail();
                }
                break;
            case 2:
                // Same pattern as the email page, but with the password rule from InputValidator.
                if(TextUtils.isEmpty(PasswordFragment.passwordField.getText()) || !InputValidator.isValidPassword(PasswordFragment.passwordField.getText().toString())) {
                    showError(getString(R.string.enter_valid_pwd));
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Registration")
                            .setAction("Button Press")
                            .setLabel("Join")
                            .build());
                } else {
                    // savePassword is called before register, which reads the static password
                    // field when it builds the request.
                    PasswordFragment.savePassword();
                    register();
                }
                break;
        }
    }

    /**
     * Re-reads the field and calls the API only for a valid address; an invalid one returns
     * silently. The request is asynchronous, so the pager stays on page 1 until the response
     * arrives.
     */
    public void checkEmail() {
        final String emailText = EmailFragment.emailField.getText().toString();
        if (InputValidator.isValidEmail(emailText)) {
            AuthenticatedApiClient.getApi().checkEmailAvailable(new EmailAvailability(emailText)).enqueue(new RetrofitCallback<RestResponse>() {
                @Override
                public void handleResponse(Response<RestResponse> response) {
                    super.handleResponse(response);
                    try {
                        // Any non-success status is reported as an address that is already
                        // registered. For example, a 2xx reply stores the address and slides to
                        // page 2, while a 4xx or 5xx reply shows that message.
                        if (!response.isSuccessful()) {
                            showError(getString(R.string.email_already_regist));
                        } else {
                            email = emailText;
                            pager.setCurrentItem(2, true);
                        }
                    } catch (Exception e) {
                        // An exception while handling the reply falls back to a generic message
                        // instead of the resource string.
                        showError("Please try a different email address.");
                    }
                }
            });
        }
    }

    /**
     * Three fragments are added with empty titles. An offscreen limit of 2 keeps two pages on each
     * side of the current one, which with three pages means no page is torn down while paging.
     */
    private void setupPager(ViewPager pager) {
         TabPagerAdapter tabAdapter = new TabPagerAdapter(getSupportFragmentManager());

        tabAdapter.addFragment(new NameFragment(), "");
        tabAdapter.addFragment(new EmailFragment(), "");
        tabAdapter.addFragment(new PasswordFragment(), "");

        pager.setOffscreenPageLimit(2);
        pager.setAdapter(tabAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        pageIndicator.setSelectedItem(0, true);
                        setNextButtonText("NEXT");
                        break;
                    case 1:
                        pageIndicator.setSelectedItem(1, true);
                        setNextButtonText("NEXT");
                        break;
                    case 2:
                        pageIndicator.setSelectedItem(2, true);
                        setNextButtonText("JOIN TAPMAP");
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * getCount returns the fixed pageCount of 3, and getItem creates a fresh fragment for
     * positions 0 to 2 and returns null for any other index. addFragment fills parallel lists, and
     * the titles list backs getPageTitle.
     */
    public static class TabPagerAdapter extends FragmentStatePagerAdapter {
        private static int pageCount = 3;
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();
        FragmentManager fragmentManager;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentManager = fm;
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The destroyed fragment is dropped from the fragments list before the state adapter
            // saves and removes it.
            fragments.remove(object);
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment bf = null;
            switch (position) {
                case 0:
                    bf  = new NameFragment();
                    break;
                case 1:
                    bf  = new EmailFragment();
                    break;
                case 2:
                    bf  = new PasswordFragment();
                    break;
            }
            return bf;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The position must fall within the titles added by addFragment, otherwise get throws
            // IndexOutOfBoundsException.
            return titles.get(position);
        }
    }

    /**
     * Focus is first moved to focus_view to take it off the text field. The soft keyboard is then
     * hidden using the window token of whichever view now holds focus; with no focused view,
     * nothing is hidden.
     */
    void hideKeyboard() {
        View focusView = findViewById(R.id.focus_view);
        focusView.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Builds the request from the four static fields, with two null arguments and a fixed gender
     * string, and posts it asynchronously after hiding the keyboard.
     */
    public void register() {
        hideKeyboard();
        final UserRegister newUser = new UserRegister(firstName, lastName, email, null, null, password, "male");
        setProgressVisible(true);
        AuthenticatedApiClient
                .getApi()
                .registerUser(newUser)
                .enqueue(new RetrofitCallback<UserIDResponse>() {
                    @Override
                    public void handleResponse(Response<UserIDResponse> response) {
                        super.handleResponse(response);
                        // A non-success reply is not handled here beyond the base class call;
                        // onFinished still runs its own step.
                        if(response.isSuccessful()) {
                            String token = response.body().getToken();
                            // The token is Base64-encoded JSON carrying the new user's id
                            byte[] payloadBytes = Base64.decode(token, Base64.URL_SAFE);
                            String payloadString = new String(payloadBytes);
                            try {
                                JSONObject payloadJson = new JSONObject(payloadString);
                                // The payload must be JSON with a userId key. A missing key or an
                                // unparsable payload throws into the catch, which only logs, so
                                // the user stays on this screen.
                                String userId = payloadJson.getString("userId");
                                tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Registration")
                                        .setAction("User Registered")
                                        .setLabel(payloadJson.getString("userId"))
                                        .build());
                                Intent validateIntent = new Intent(RegisterActivity1_3.this, ValidateActivity.class);
                                validateIntent.putExtra("USER_ID", userId);
                                validateIntent.putExtra("USER_EMAIL", email);
                                // NEW_TASK together with CLEAR_TASK empties the back stack, so
                                // back from the validation screen cannot return to registration;
                                // finish closes this activity too.
                                validateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(validateIntent);
                                finish();
                            } catch (Throwable t) {
                                Log.e("Tapmap", "Could not parse malformed JSON");
                            }
                        }
                    }
                    @Override
                    public void onFinished() {
                        super.onFinished();
                        setProgressVisible(false);
                    }
                });
    }

    public void setProgressVisible(boolean visible) {
    }

    @Override
    public String getActivityTitle() {
        return "Registration";
    }

    /**
     * The HTML u tag becomes an UnderlineSpan. Its start, end and flags are reused for a click
     * span and a white colour span, so only the underlined words act as the link.
     */
    void setupTermsLink() {
        String text = "By continuing, you accept the <u>Terms of Use and Privacy Policy</u>";
        Spanned spanned = Html.fromHtml(text);
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(spanned);
        // Takes the first UnderlineSpan returned; the text holds only one, produced by the u tag.
        UnderlineSpan termLinkSpan = spannableBuilder.getSpans(0, 254, UnderlineSpan.class)[0];
        int start = spannableBuilder.getSpanStart(termLinkSpan);
        int end = spannableBuilder.getSpanEnd(termLinkSpan);
        int flags = spannableBuilder.getSpanFlags(termLinkSpan);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("Registration")
                        .setAction("Button Press")
                        .setLabel("Clicked Terms of Use")
                        .build());

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tapmap.example/terms-privacy#terms"));
                startActivity(browserIntent);
                AlrafenApplication application = (AlrafenApplication) AlrafenApplication.getAppContext();
                tracker = application.getGoogleTracker();

                tracker.setScreenName("Terms");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        };
        spannableBuilder.setSpan(clickableSpan, start, end, flags);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white));
        spannableBuilder.setSpan(foregroundColorSpan, start, end, flags);
        TextView tos = (TextView) findViewById(R.id.tos_privacy_links);
        tos.setText(spannableBuilder);
        // LinkMovementMethod is what makes the ClickableSpan respond to taps; without it the text
        // only looks like a link.
        tos.setMovementMethod(LinkMovementMethod.getInstance());
        tos.setHighlightColor(ContextCompat.getColor(this, R.color.white));
    }
    /**
     * Static so that any caller can report an error. It makes the view visible, replaces its text
     * and sets an empty error on it, and it depends on onCreate having assigned errorView.
     */
    public static void showError(String text) {
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(text);
        errorView.setError("");
    }
    /**
     * Assigned at the end of onCreate and shared by every showError call.
     */
    public static TextView errorView;
}
