/*
 * Inflates a validation screen and, once the host activity is created, hides the toolbar home
 * arrow; the host must be a BaseActivity for the cast in hideHomeButton.
 */
package com.alrafen.alrafen.layout.validate;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.view.BaseActivity;

public class ValidateFragment extends Fragment {

    public ValidateFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_validate, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        hideHomeButton();
    }

    void hideHomeButton(){
        // The cast fails if the host is not a BaseActivity; a null action bar, as when no toolbar
        // is attached, leaves the arrow as it is.
        ActionBar actionBarCompat = ((BaseActivity) getActivity()).getSupportActionBar();
        if (actionBarCompat != null) {
            actionBarCompat.setDisplayHomeAsUpEnabled(false);
        }
    }

}
