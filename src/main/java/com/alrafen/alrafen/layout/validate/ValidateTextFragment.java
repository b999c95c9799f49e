/*
 * Shows the phone number entry screen for SMS verification. It records a screen view, shows the
 * toolbar home arrow, and attaches a formatting watcher to the number field, which the host
 * activity's validateTextContinue later reads and strips of plus signs.
 */
package com.alrafen.alrafen.layout.validate;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.view.BaseActivity;

public class ValidateTextFragment extends Fragment {

    public ValidateTextFragment() {
        // Required empty public constructor
    }

    Tracker tracker;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Sent from onCreateView, so a screen view is recorded each time the view is inflated
        // again, for example when the fragment returns from the back stack.
        tracker = ((AlrafenApplication) AlrafenApplication.getAppContext()).getGoogleTracker();
        tracker.setScreenName("Verify Account Mobile");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        return inflater.inflate(R.layout.fragment_validate_text, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        showHomeButton();

        final EditText phoneNumberEdit = (EditText) getActivity().findViewById(R.id.validate_mobile_number);
        // The watcher formats the number as it is typed, following the device locale's country;
        // the inserted formatting characters stay in the field text.
        phoneNumberEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
    }

    private void showHomeButton() {
        ActionBar actionBarCompat = ((BaseActivity) getActivity()).getSupportActionBar();
        if (actionBarCompat != null) {
            actionBarCompat.setDisplayHomeAsUpEnabled(true);
        }
    }

}
