/*
 * Shows the email channel screen. newInstance stores the address in the fragment arguments, and
 * once the host activity exists the address is written into the label. The toolbar home arrow is
 * then shown so the user can step back to the SMS screen.
 */
package com.alrafen.alrafen.layout.validate;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.view.BaseActivity;

public class ValidateEmailFragment extends Fragment {

    /**
     * Arguments survive fragment recreation, unlike constructor fields, so the address is still
     * present when the system rebuilds this fragment.
     */
    public static ValidateEmailFragment newInstance(String emailAddress) {

        ValidateEmailFragment fragment = new ValidateEmailFragment();
        Bundle args = new Bundle();
        args.putString("EMAIL", emailAddress);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_validate_email, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String emailAddress = getArguments().getString("EMAIL");

        // The label is looked up through the activity rather than this fragment's own view, so it
        // relies on the inflated layout already being attached to the activity, which holds by
        // onActivityCreated.
        TextView textView = (TextView) (getActivity().findViewById(R.id.label_verify_email));
        textView.setText(emailAddress);

        showHomeButton();
    }

    void showHomeButton(){
        ActionBar actionBarCompat = ((BaseActivity) getActivity()).getSupportActionBar();
        // getSupportActionBar() may return null, for example when no toolbar is attached. In that
        // case the call is skipped.
        if (actionBarCompat != null) {
            actionBarCompat.setDisplayHomeAsUpEnabled(true);
        }
    }

}
