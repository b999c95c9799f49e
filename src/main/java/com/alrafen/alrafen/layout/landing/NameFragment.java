/*
 * Collects the first and last name on a sign-up step: onCreateView inflates the layout, reports
 * the screen view, and gives each field a floating hint label and a text watcher. Every edit hides
 * RegisterActivity1_3's static error view. The fields are held in static references so the static
 * saveNames can copy their text into RegisterActivity1_3's static name fields, which needs
 * onCreateView to have run at least once.
 */
package com.alrafen.alrafen.layout.landing;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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

public class NameFragment extends BaseFragment {

    Tracker tracker;
    /**
     * Static so saveNames can reach them without an instance; each onCreateView overwrites them,
     * so they point at the views of the most recently created fragment.
     */
    public static EditText firstNameField;
    public static EditText lastNameField;
    public TextView lastNameHint;
    public TextView firstNameHint;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_name, container, false);
        firstNameField = (EditText) rootView.findViewById(R.id.etFirstName);
        lastNameField = (EditText) rootView.findViewById(R.id.etLastName);
        firstNameHint = (TextView) rootView.findViewById(R.id.tvFirstNameHint);
        lastNameHint = (TextView) rootView.findViewById(R.id.tvLastNameHint);

        // obtain the shared Tracker instance for Google Analytics
        AlrafenApplication application = (AlrafenApplication) AlrafenApplication.getAppContext();
        tracker = application.getGoogleTracker();
        // The screen name set here applies to the screen view hit sent next.
        tracker.setScreenName("Sign Up Name");
        // Send  Screen View
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        firstNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // without focus, show greyed field hint and hide the hint label
                if (!b) {
                    firstNameField.setHint("First Name");
                    // Once the field has lost focus, its input type is text with each word
                    // capitalised, so the keyboard starts names with a capital letter.
                    firstNameField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    firstNameHint.setVisibility(View.GONE);

                } else {
                    // with focus, show the hint label
                    firstNameField.setHint("");
                    // While focused, the label above the field takes the place of the cleared
                    // hint.
                    firstNameHint.setVisibility(View.VISIBLE);
                }
            }
        });
        // add a watcher to the used textfields
        firstNameField.addTextChangedListener(new TextWatcher() {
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
                    firstNameHint.setVisibility(View.VISIBLE);
                } else {
                    firstNameHint.setVisibility(View.GONE);
                }

                // Editing hides the registration screen's error; INVISIBLE keeps its space in the
                // layout so the form does not shift, and the static errorView has to be set before
                // the user types.
                RegisterActivity1_3.errorView.setVisibility(View.INVISIBLE);

            }
        });
        lastNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // without focus, show greyed field hint and hide the hint label
                if (!b) {
                    // Same focus rules as the first name field: hint back, capitalised words,
                    // label hidden.
                    lastNameField.setHint("Last Name");
                    lastNameField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    lastNameHint.setVisibility(View.GONE);
                } else {
                    // with focus, show the hint label
                    lastNameField.setHint("");
                    lastNameHint.setVisibility(View.VISIBLE);
                }
            }
        });
        // add a watcher to the used textfields
        lastNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    lastNameHint.setVisibility(View.VISIBLE);
                } else {
                    lastNameHint.setVisibility(View.GONE);
                }

                // Same as for the first name: any edit hides the registration error.
                RegisterActivity1_3.errorView.setVisibility(View.INVISIBLE);

            }
        });


        return rootView;
    }


    //region onClicks
    public void startPrivacy(View view) {
        // Go to the privacy link
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/terms-privacy#privacy"));
        // Opens the privacy section of the terms page in whatever app handles web links;
        // startActivity throws ActivityNotFoundException if no app can.
        startActivity(i);
    }
    //endregion

    //region GA Tracker
    @Override
    public String getScreenName() {
        return "android/About";
    }
    //endregion

    public static void saveNames() {
        // Copies the current text, possibly empty, with no validation; calling this before
        // onCreateView has run throws a NullPointerException because the static fields are still
        // null.
        RegisterActivity1_3.firstName = firstNameField.getText().toString();
        RegisterActivity1_3.lastName = lastNameField.getText().toString();
    }
}
