/*
 * Runs the password-recovery flow inside one fragment container, starting with
 * ForgotPasswordFragment, which calls back into forgotPasswordContinue when the user submits. That
 * method classifies the entry as email or phone and sends it through AuthenticatedApiClient. On a
 * successful response it swaps the container to the text-sent or email-sent fragment. Input stays
 * locked via setLoading while the request runs, and analytics screen views and events go to the
 * shared tracker.
 */
package com.alrafen.alrafen.layout.forgot_password;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.model.UserIDResponse;
import com.alrafen.alrafen.model.post.ForgotPassword;
import com.alrafen.alrafen.view.BaseActivity;

import retrofit2.Response;

import unnamed.RetrofitCallback;
import unnamed.AuthenticatedApiClient;
import unnamed.InputValidator;

public class ForgotPasswordActivity extends BaseActivity implements ForgotPasswordFragment.ContinueListener {

	Tracker tracker;

	@Override protected void  onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);

		setupToolbar(R.drawable.ic_arrow_back_white);
		setToolbarTextWhite();

		// Replace rather than add, so on recreation any restored fragment is swapped for a fresh
		// entry fragment.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, new ForgotPasswordFragment());
		transaction.commit();

		tracker = ((AlrafenApplication)AlrafenApplication.getAppContext()).getGoogleTracker();
		tracker.setScreenName("Forgot/Reset Password");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override public String getActivityTitle() {
		return "android/Forgot Password";
	}

	@Override public void forgotPasswordContinue(View v) {
		// The field belongs to the fragment's layout but is found through the activity's view
		// hierarchy, so the entry fragment's view must be attached when this runs.
		EditText usernameField = (EditText) findViewById(R.id.username);

		final String username = usernameField.getText().toString();

		tracker.send(new HitBuilders.EventBuilder()
				.setCategory("Forgot Password")
				.setAction("Button Press")
				.setLabel("Continue")
				.build());

		// Email is tested before phone, so an entry passing both checks is sent as EMAIL; text
		// matching neither becomes NONE and is rejected below.
		ForgotPassword.Type type;
		if (InputValidator.isEmail(username)) {
			type = ForgotPassword.Type.EMAIL;
		} else if (InputValidator.isPhone(username)) {
			type = ForgotPassword.Type.PHONE;
		} else {
			type = ForgotPassword.Type.NONE;
		}

		final ForgotPassword.Type requestType = type;

		boolean cancel = false;
		EditText firstError = null;

		// An empty or unclassified entry marks the field and moves focus to it instead of sending
		// a request.
		if (TextUtils.isEmpty(username) || type == ForgotPassword.Type.NONE) {
			usernameField.setError("Invalid mobile number or email");
			cancel = true;
			firstError = usernameField;
		}

		if (cancel) {
			firstError.requestFocus();
		} else {
			// Disables input and button while the request is pending; onFinished below re-enables
			// them.
			setLoading(true);

			AuthenticatedApiClient.getApi()
					.sendForgotPassword(new ForgotPassword(requestType, username))
					.enqueue(new RetrofitCallback<UserIDResponse>() {
						@Override public void handleResponse(Response<UserIDResponse> response) {
							super.handleResponse(response);

							// Only a successful response changes the screen: PHONE passes the
							// server's user id on to the code-entry step, EMAIL just shows the
							// sent screen, and a failed response leaves the form in place.
							if (response.isSuccessful()) {
								if(requestType == ForgotPassword.Type.PHONE) {
									String userId = response.body().getUserId();
									showTextSentFragment(userId, username);
								} else {
									showEmailSentFragment();
								}
							}
						}

						@Override public void onFinished() {
							super.onFinished();
							setLoading(false);
						}
					});
		}
	}

	/**
	 * On every call, whether true or false, this also re-fetches the tracker and sends a "Verify
	 * Account" screen view.
	 */
	public void setLoading(boolean loading) {
		EditText usernameField = (EditText) findViewById(R.id.username);
		Button continueButton = (Button) findViewById(R.id.btn_forgot_password);

		usernameField.setEnabled(!loading);
		continueButton.setEnabled(!loading);

		tracker = ((AlrafenApplication)AlrafenApplication.getAppContext()).getGoogleTracker();
		tracker.setScreenName("Verify Account");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	private void showTextSentFragment(String userId, String phone) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, ForgotPasswordTextSentFragment.newInstance(userId, phone));
		// The response can arrive after the activity saved its state, when commit() would throw
		// IllegalStateException; this variant avoids that but the change may not be restored.
		transaction.commitAllowingStateLoss();
	}

	private void showEmailSentFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, new ForgotPasswordEmailSentFragment());
		transaction.commitAllowingStateLoss();
	}
}
