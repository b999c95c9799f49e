/*
 * Handles the phone branch: it reads the user id and phone from its arguments and collects a
 * four-digit code across four one-character fields. Focus moves field by field, and filling the
 * last field verifies the code with the server. Success opens ResetPasswordActivity in a fresh
 * task; a rejected code or a network failure shows an error label. A 30-second countdown gates the
 * resend button, and resending repeats the phone request.
 */
package com.alrafen.alrafen.layout.forgot_password;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alrafen.animationtest.AlrafenLoader;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.model.RestResponse;
import com.alrafen.alrafen.model.UserIDResponse;
import com.alrafen.alrafen.model.post.ForgotPassword;

import retrofit2.Call;
import retrofit2.Response;

import unnamed.RetrofitCallback;
import unnamed.AuthenticatedApiClient;

public class ForgotPasswordTextSentFragment extends Fragment {

	/**
	 * Filled from the arguments in onActivityCreated; userId is sent with the code, and phone is
	 * reused for resends.
	 */
	private String userId;
	private String phone;
	private CountDownTimer resendTimer;
	private Call<UserIDResponse> resendCall;
	private Call<RestResponse> verifyCall;
	private EditText code1Field;
	private EditText code2Field;
	private EditText code3Field;
	private EditText code4Field;
	private TextView errorLabel;
	private TextView resendButton;

	/**
	 * Values go through the arguments bundle so they survive the framework recreating the
	 * fragment.
	 */
	public static ForgotPasswordTextSentFragment newInstance(String userId, String phone) {
		ForgotPasswordTextSentFragment fragment = new ForgotPasswordTextSentFragment();
		Bundle args = new Bundle();
		args.putString("USER_ID", userId);
		args.putString("PHONE", phone);
		fragment.setArguments(args);
		return fragment;
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                                   Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_validate_text_confirm, container, false);
		return view;
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		userId = args.getString("USER_ID");
		phone = args.getString("PHONE");

		// SETUP RESEND
		errorLabel = (TextView) getActivity().findViewById(R.id.label_verify_code_error);

		resendButton = (TextView) getActivity().findViewById(R.id.btn_resend);
		resendButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Restarting the countdown makes the button unclickable again for another 30
				// seconds.
				resendCode();
				startResendTimer();
			}
		});
		startResendTimer();

		// SETUP CODE ENTRY
		code1Field = (EditText) getActivity().findViewById(R.id.validate_text_code_1);
		code2Field = (EditText) getActivity().findViewById(R.id.validate_text_code_2);
		code3Field = (EditText) getActivity().findViewById(R.id.validate_text_code_3);
		code4Field = (EditText) getActivity().findViewById(R.id.validate_text_code_4);

		code1Field.addTextChangedListener(new DigitWatcher(code1Field, code2Field));
		code2Field.addTextChangedListener(new DigitWatcher(code2Field, code3Field));
		code3Field.addTextChangedListener(new DigitWatcher(code3Field, code4Field));
		code4Field.addTextChangedListener(new LastCodeWatcher(code4Field));
	}

	/**
	 * Keeps a field at one character: pasting "57" sets it to "5", and that setText re-enters
	 * afterTextChanged with length 1, which then moves focus on. Deleting to empty does nothing.
	 */
	class DigitWatcher implements TextWatcher {
		EditText codeField;
		View nextField;

		public DigitWatcher(EditText codeField, View nextField) {
			this.codeField = codeField;
			this.nextField = nextField;
		}

		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override public void afterTextChanged(Editable s) {
			String code = s.toString();
			if (code.length() > 1) {
				code = String.valueOf(code.charAt(0));
				codeField.setText(code);
			} else if (code.length() == 1) {
				nextField.requestFocus();
			}
		}
	}

	class LastCodeWatcher implements TextWatcher {
		EditText codeField;

		public LastCodeWatcher(EditText codeField) {
			this.codeField = codeField;
		}

		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		/**
		 * Same truncation as DigitWatcher, but one character here starts verifyCode, which acts
		 * only when all four fields are filled.
		 */
		@Override public void afterTextChanged(Editable s) {
			String code = s.toString();
			if (code.length() > 1) {
				code = String.valueOf(code.charAt(0));
				codeField.setText(code);
			} else if (code.length() == 1) {
				verifyCode();
			}
		}
	}

	private void resendCode() {
		// Cancels an earlier resend still in flight so only the latest is kept; the base callback
		// is used without overrides.
		if (resendCall != null) resendCall.cancel();
		resendCall = AuthenticatedApiClient.getApi().sendForgotPassword(
				new ForgotPassword(ForgotPassword.Type.PHONE, phone));
		resendCall.enqueue(new RetrofitCallback<UserIDResponse>());
	}

	@Override public void onDetach() {
		super.onDetach();
		// Stops the ticks and the pending verification, whose callbacks call getActivity() and
		// would fail once detached.
		if (resendTimer != null) resendTimer.cancel();
		resendTimer = null;
		if (verifyCall != null) verifyCall.cancel();
	}

	private void verifyCode() {
		final String code = enteredCode();
		// enteredCode returns "" unless all four characters are present, so partial input sends
		// nothing.
		if (!TextUtils.isEmpty(code)) {
			// Hide keyboard before verifying
			View focusRequestor = getActivity().findViewById(R.id.focus_requestor);
			focusRequestor.requestFocus();
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focusRequestor.getWindowToken(), 0);

			// Hides any earlier error and shows the loader until onFinished hides it again.
			errorLabel.setVisibility(View.GONE);
			((AlrafenLoader) getActivity().findViewById(R.id.progress_verify_code))
					.setVisibility(View.VISIBLE);

			// Start verification with server
			if (verifyCall != null) verifyCall.cancel();
			verifyCall = AuthenticatedApiClient.getApi().verifyForgotPasswordCode(userId, code);
			verifyCall.enqueue(new RetrofitCallback<RestResponse>() {
				@Override public void handleResponse(Response<RestResponse> response) {
					super.handleResponse(response);
					if (response.isSuccessful()) {
						// start change password activity
						Intent intent = new Intent(getActivity(), ResetPasswordActivity.class);
						// Clearing the task removes this screen, so Back from the reset screen
						// cannot return here; the entered code is passed as the reset hash.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.putExtra("USER_ID", userId);
						intent.putExtra("RESET_HASH", code);
						intent.putExtra("USER_EMAIL", phone);
						startActivity(intent);
					} else {
						showError();
					}
				}

				// A network failure shows the same incorrect-code message as a rejected code.
				@Override public void onFailure(Call<RestResponse> call, Throwable t) {
					super.onFailure(call, t);
					showError();
				}

				void showError() {
					errorLabel.setText(R.string.Incorrect_code);
					errorLabel.setVisibility(View.VISIBLE);
				}

				@Override public void onFinished() {
					super.onFinished();
					((AlrafenLoader) getActivity().findViewById(R.id.progress_verify_code))
							.setVisibility(View.GONE);
				}
			});
		}
	}

	private String enteredCode() {
		StringBuilder builder = new StringBuilder();
		builder.append(code1Field.getText().toString())
				.append(code2Field.getText().toString())
				.append(code3Field.getText().toString())
				.append(code4Field.getText().toString());
		// Each field holds at most one character, so length 4 means all are filled; "1", "2", "",
		// "4" gives 3 and returns "".
		if (builder.length() != 4) return "";
		return builder.toString();
	}

	private void startResendTimer() {
		resendButton.setClickable(false);
		// Counts down 30 s in 1 s ticks; onFinish restores the plain label and makes the button
		// clickable.
		resendTimer = new CountDownTimer(30000, 1000) {
			@Override public void onTick(long millisUntilFinished) {
				updateResendText(millisUntilFinished);
			}

			@Override public void onFinish() {
				resendButton.setClickable(true);
				resendButton.setText(getActivity().getResources().getString(R.string.btn_verify_resend));
			}
		}.start();
		// Sets the full 30-second text right away instead of relying on the timer's first tick.
		updateResendText(30000);
	}

	private void updateResendText(long millisUntilFinished) {
		// Integer division drops the fraction, so 29500 ms left shows "(in 29 seconds)".
		String buttonText = getActivity().getResources().getString(R.string.btn_verify_resend) +
				" (in " + (millisUntilFinished / 1000) +
				" seconds)";
		resendButton.setText(buttonText);
	}
}
