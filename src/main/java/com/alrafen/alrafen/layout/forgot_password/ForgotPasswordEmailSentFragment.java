/*
 * Shows the email-sent layout and sends the user to LandingActivity when its continue button is
 * pressed.
 */
package com.alrafen.alrafen.layout.forgot_password;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.landing.LandingActivity;

public class ForgotPasswordEmailSentFragment extends Fragment {

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                                   Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_forgot_password_email_sent, container, false);

		Button continueButton = (Button) view.findViewById(R.id.btn_verify_email_confirm_continue);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent intent = new Intent(getActivity(), LandingActivity.class);
				// NEW_TASK with CLEAR_TASK finishes the whole existing task, so Back from the
				// landing screen cannot return into the recovery screens.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		});
		return view;
	}
}
