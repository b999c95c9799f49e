/*
 * Confirms an SMS code typed into four single-character fields and gates resending behind a
 * 60-second timer. Each field's watcher moves focus to the next once it holds one character, and
 * the fourth triggers submitCode, which joins the fields, hides the keyboard, shows the loader and
 * calls verifyCode. A successful check hands the returned token to LoginController, whose
 * callbacks route onward or clear the fields for another try. Resend goes through the host
 * activity, which must implement ResendListener, and restarts the timer. onDetach cancels the
 * timer and any pending call.
 */
package com.alrafen.alrafen.layout.validate;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrafen.animationtest.AlrafenLoader;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.model.LoginResponse;
import com.alrafen.alrafen.view.BaseActivity;

import retrofit2.Call;
import retrofit2.Response;

import unnamed.AuthenticatedApiClient;
import unnamed.LaunchRouter;
import unnamed.LoginController;
import unnamed.RetrofitCallback;

public class ValidateTextConfirmFragment extends Fragment {

    /**
     * The user id goes in the arguments so it survives recreation; onActivityCreated reads it
     * back.
     */
    public static ValidateTextConfirmFragment newInstance(String userId) {
        ValidateTextConfirmFragment fragment = new ValidateTextConfirmFragment();
        Bundle bundle = new Bundle();
        bundle.putString("USER_ID", userId);
        fragment.setArguments(bundle);

        return fragment;
    }

    private ResendListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException at attach time if the host does not implement
        // ResendListener, so a wrong host fails here rather than on the first resend.
        listener = (ResendListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cancelling the timer and the pending verification on detach stops ticks and answers
        // from writing to views that belong to the detached fragment.
        listener = null;

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = null;
        if (verifyCall != null) {
            verifyCall.cancel();
        }
    }

    private String userId;
    private EditText codeDigit1;
    private EditText codeDigit2;
    private EditText codeDigit3;
    private EditText codeDigit4;
    private TextView timerLabel;
    private TextView resendButton;

    /**
     * Kept as a field so onDetach can cancel it.
     */
    private CountDownTimer countDownTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_validate_text_confirm, container, false);
    }

    Tracker tracker;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        hideHomeButton();

        tracker = ((AlrafenApplication) AlrafenApplication.getAppContext()).getGoogleTracker();
        tracker.setScreenName("Verify Account Mobile Confirm");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        Bundle bundle = getArguments();

        userId = bundle.getString("USER_ID");

        timerLabel = (TextView) (getActivity().findViewById(R.id.label_verify_code_error));
        // Replaced almost at once by the label that startResendTimer writes.
        timerLabel.setText("15 seconds until your code expires");

        resendButton = (TextView) getActivity().findViewById(R.id.btn_resend);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host sends the request; restarting the timer makes the button unclickable
                // again until the next 60 seconds pass.
                listener.onResend();
                startResendTimer();
            }
        });

        startResendTimer();

        codeDigit1 = (EditText) getActivity().findViewById(R.id.validate_text_code_1);
        codeDigit2 = (EditText) getActivity().findViewById(R.id.validate_text_code_2);
        codeDigit3 = (EditText) getActivity().findViewById(R.id.validate_text_code_3);
        codeDigit4 = (EditText) getActivity().findViewById(R.id.validate_text_code_4);

        // Focus chains field 1 to 2 to 3 to 4, and only the fourth field submits.
        codeDigit1.addTextChangedListener(new DigitWatcher(codeDigit1, codeDigit2));
        codeDigit2.addTextChangedListener(new DigitWatcher(codeDigit2, codeDigit3));
        codeDigit3.addTextChangedListener(new DigitWatcher(codeDigit3, codeDigit4));
        codeDigit4.addTextChangedListener(new LastCodeWatcher(codeDigit4));
    }

    /**
     * Clamps its field to one character and moves focus to the next field once it holds one.
     */
    class DigitWatcher implements TextWatcher {

        EditText digitField;
        View nextField;

        public DigitWatcher(EditText assignedEditText, View nextEditText) {
            digitField = assignedEditText;
            nextField = nextEditText;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String newDigit = editable.toString();

            // keep only the first character of the entered text
            if (newDigit.length() > 1) {
                newDigit = String.valueOf(newDigit.charAt(0));
                // setText re-enters afterTextChanged with a single character, which then takes the
                // branch below; example: pasting "73" leaves "7" and focuses the next field.
                digitField.setText(newDigit);
            } else if (newDigit.length() == 1){
                // a digit was entered, focus the next digit field
                nextField.requestFocus();
            }
        }
    }

    /**
     * Clamps the fourth field to one character and submits once it holds one.
     */
    class LastCodeWatcher implements TextWatcher {

        EditText digitField;

        public LastCodeWatcher(EditText assignedEditText) {
            digitField = assignedEditText;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2){
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String newDigit = editable.toString();

            if (newDigit.length() > 1) {
                newDigit = String.valueOf(newDigit.charAt(0));
                // As in DigitWatcher, setText re-enters with one character, so pasting "58" leaves
                // "5" and submits once.
                digitField.setText(newDigit);
            } else if (newDigit.length() == 1){
                // last digit entered, submit the code
                submitCode();
            }
        }
    }

    private void submitCode(){
        String code = getEnteredCode();

        // Submitting starts only from the fourth field, so if it is filled while an earlier field
        // is empty, getEnteredCode returns "" and nothing is sent until the fourth field is edited
        // again.
        if (!TextUtils.isEmpty(code)) {
            // hide keyboard
            View view = getActivity().findViewById(R.id.focus_requestor);
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            timerLabel.setVisibility(View.GONE);
            timerLabel.setText("15 seconds until your code expires");

            AlrafenLoader progress = (AlrafenLoader) getActivity().findViewById(R.id.progress_verify_code);
            progress.setVisibility(View.VISIBLE);

            verifyCode(code);
        }
    }

    private Call<LoginResponse> verifyCall;

    public void verifyCode(String code) {

        // Cancelling the earlier call makes its onFailure see isCanceled, so only the newest
        // code's answer updates the screen.
        if (verifyCall != null) {
            verifyCall.cancel();
        }
        verifyCall = AuthenticatedApiClient.getApi().verifyCode(userId, code);
        verifyCall.enqueue(new RetrofitCallback<LoginResponse>() {
            @Override
            public void handleResponse(Response<LoginResponse> response) {
                super.handleResponse(response);

                // On success the body's token is passed to LoginController; body() is used
                // unchecked, so a successful response must carry one.
                if (response.isSuccessful()) {
                    LoginController loginController = new LoginController();
                    // Login failure is treated as an incorrect code, and the loader is hidden from
                    // onComplete; in the else branch below no login runs, so the loader is hidden
                    // directly.
                    loginController.setCallback(new LoginController.LoginCallback() {
                        @Override
                        public void onSuccess() {
                            tracker.send(
                                    new HitBuilders.EventBuilder()
                                            .setCategory("Verify Account")
                                            .setAction("User Verified")
                                            .setLabel(userId)
                                            .build()
                            );

                            tracker.send(
                                    new HitBuilders.EventBuilder()
                                            .setCategory("Verify Account")
                                            .setAction("User Logged in")
                                            .setLabel(userId)
                                            .build()
                            );


                            LaunchRouter.launchInitialScreen(getContext());
                        }

                        @Override
                        public void onFailure() {
                            onCodeIncorrect();
                        }

                        @Override
                        public void onComplete() {
                            hideProgress();
                        }
                    });

                    // The remember-me flag is written synchronously with commit before login
                    // starts.
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit().putBoolean("remember_me", true).commit();

                    loginController.login(userId, response.body().getToken());
                } else {
                    // bad code
                    hideProgress();
                    onCodeIncorrect();
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                super.onFailure(call, t);
                // A cancelled call was replaced by a newer code or left with the screen.
                if (!call.isCanceled()) {
                    // This path clears the fields without the toast shown for a rejected code.
                    hideProgress();
                    clearCodeFields();
                }
            }
        });
    }

    public void onCodeIncorrect(){
        Toast.makeText(getActivity(), R.string.Incorrect_code, Toast.LENGTH_LONG).show();
        clearCodeFields();
    }

    public void hideProgress(){
        AlrafenLoader progress = (AlrafenLoader) getActivity().findViewById(R.id.progress_verify_code);
        progress.setVisibility(View.GONE);
    }

    private void hideHomeButton(){
        ActionBar actionBarCompat = ((BaseActivity) getActivity()).getSupportActionBar();
        if (actionBarCompat != null) {
            actionBarCompat.setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Only length is checked; example: "1", "2", "", "4" join to "124", length 3, so "" is
     * returned and submitCode does nothing.
     */
    private String getEnteredCode(){
        String code = codeDigit1.getText().toString()
                + codeDigit2.getText().toString()
                + codeDigit3.getText().toString()
                + codeDigit4.getText().toString();

        if (code.length() != 4){
            return "";
        }

        return code;
    }

    private void startResendTimer(){
        resendButton.setClickable(false);

        // 60000 ms in total with a tick every 1000 ms; onTick receives the remaining milliseconds.
        countDownTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                updateCountdown(millisUntilFinished);
            }
            public void onFinish() {
                // Resend becomes clickable only here, so a new timer is normally started after the
                // previous one ended.
                resendButton.setClickable(true);
                timerLabel.setText(R.string.code_expired);
            }
        }.start();

        // Writes the full 60 seconds to the label at once instead of waiting for the timer.
        updateCountdown(60000);
    }

    private void clearCodeFields(){
        codeDigit1.setText("");
        codeDigit2.setText("");
        codeDigit3.setText("");
        codeDigit4.setText("");

        // Focus returns to the first field so the code can be retyped from the start.
        codeDigit1.requestFocus();
    }

    private void updateCountdown(long millisUntilFinished){
        // Integer division truncates: 59400 ms remaining shows 59.
        String timerText = millisUntilFinished / 1000 + getString(R.string.remening_second);
        timerLabel.setText(timerText);
    }

    /**
     * Implemented by the host activity; onAttach casts the context to it.
     */
    public interface ResendListener {
        public void onResend();
    }
}
