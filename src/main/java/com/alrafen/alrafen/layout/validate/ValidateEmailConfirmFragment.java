/*
 * Shows the screen that follows a successful email verification request; its one button leaves
 * verification for Landing.
 */
package com.alrafen.alrafen.layout.validate;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.landing.LandingActivity;

public class ValidateEmailConfirmFragment extends Fragment {

    public ValidateEmailConfirmFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view =inflater.inflate(R.layout.fragment_validate_email_confirm, container, false);

        // go to landing
        Button button = (Button) (view.findViewById(R.id.btn_verify_email_confirm_continue));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), LandingActivity.class);
                // NEW_TASK with CLEAR_TASK finishes the existing task, so the verification
                // activity and anything beneath it are not kept under Landing and back cannot
                // return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        return view;
    }

}
