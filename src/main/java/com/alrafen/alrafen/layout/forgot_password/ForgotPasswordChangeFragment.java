/*
 * Entry form whose soft-keyboard submit action triggers the host's continue step through this
 * class's own ContinueListener. The listener comes from the host in onAttach and is cleared in
 * onDetach.
 */
package com.alrafen.alrafen.layout.forgot_password;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.alrafen.alrafen.R;

public class ForgotPasswordChangeFragment extends Fragment {

	EditText usernameInput;
	ContinueListener listener;

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
											 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_forgot_password_change, container, false);

		usernameInput = (EditText) view.findViewById(R.id.username);
		usernameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Matches the custom action id or IME_NULL, which a hardware Enter key sends; null
				// stands in for the clicked view, and returning false keeps the default editor
				// handling.
				if (actionId == R.id.forgot_password ||
						actionId == EditorInfo.IME_NULL) {
					listener.forgotPasswordContinue(null);
				}
				return false;
			}
		});

		return view;
	}

	@Override public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement this class's ContinueListener, or this cast throws
		// ClassCastException.
		listener = (ContinueListener) context;
	}

	@Override public void onDetach() {
		super.onDetach();
		listener = null;
	}

	public interface ContinueListener {
		void forgotPasswordContinue(View v);
	}
}
