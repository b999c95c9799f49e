/*
 * Shows the email step of registration. While the field has focus, the prompt switches to an
 * explanation and the hint appears; the hint also shows whenever the field has text. Every edit
 * hides RegisterActivity1_3's shared error view. The three views are kept in static fields, so
 * other classes reach them directly and always get the views of the most recently created
 * fragment.
 */
package com.alrafen.alrafen.layout.landing;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.view.BaseFragment;

public class EmailFragment extends BaseFragment {

    public static TextView promptView, hintView;
    public static EditText emailField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_email, container, false);

        emailField = (EditText) rootView.findViewById(R.id.etEmail);
        hintView = (TextView) rootView.findViewById(R.id.tvEmailHint);
        promptView = (TextView) rootView.findViewById(R.id.tvEmailPrompt);

        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    promptView.setText("We use this to create your account");
                    hintView.setVisibility(View.VISIBLE);
                    // The placeholder is cleared on focus and not restored on blur; after that,
                    // the prompt text carries the question.
                    emailField.setHint("");
                } else {
                    promptView.setText("What's your email address?");
                    hintView.setVisibility(View.GONE);
                }
            }
        });

        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    hintView.setVisibility(View.VISIBLE);
                } else {
                    hintView.setVisibility(View.GONE);
                }
                // Any edit hides the error with INVISIBLE, which keeps its space in the layout.
                // RegisterActivity1_3.errorView must already be set once the user types.
                RegisterActivity1_3.errorView.setVisibility(View.INVISIBLE);
            }
        });

        return rootView;
    }

    @Override
    public String getScreenName(){
        return "android/About";
    }

}
