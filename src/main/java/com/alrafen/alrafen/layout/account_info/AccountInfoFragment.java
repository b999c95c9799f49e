/*
 * Shows a read-only account screen built from the user returned by UserService.get(), filling each
 * profile field of the inflated layout once when the view is created. The birthday row is hidden
 * when no formatted birthday exists.
 */
package com.alrafen.alrafen.layout.account_info;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.model.User;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.view.BaseFragment;

import unnamed.ImageUtils;
import unnamed.InputValidator;

public class AccountInfoFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment to take part in the host's options menu.
        setHasOptionsMenu(true);

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_account_info, container, false);
        final User u = UserService.get();

        ImageView img = (ImageView) v.findViewById(R.id.profile_image);
        ImageUtils.loadImage(getActivity(), img, u.getDefaultCircleImage());

        ((TextView) v.findViewById(R.id.profile_first_name)).setText(u.getFirstName());
        ((TextView) v.findViewById(R.id.profile_last_name)).setText(u.getLastName());
        ((TextView) v.findViewById(R.id.profile_email)).setText(u.getEmail());
        ((TextView) v.findViewById(R.id.profile_password)).setText("#########");
        ((TextView) v.findViewById(R.id.profile_phone_num)).setText(InputValidator.formatPhoneNumber(u.getPhoneNum()));
        ((TextView) v.findViewById(R.id.profile_location)).setText(u.getCity().toString());

        String bday = u.getBirthdayFormatted();
        // TextUtils.isEmpty treats both null and "" as empty; GONE removes the row from layout so
        // it leaves no gap, while the text below is still set.
        if (TextUtils.isEmpty(bday)) {
            v.findViewById(R.id.account_info_birthday_container).setVisibility(View.GONE);
        }
        ((TextView) v.findViewById(R.id.profile_dob)).setText(bday);
        ((TextView) v.findViewById(R.id.profile_gender)).setText("M".equals(u.getGender()) ? "Male" : "Female");
        return v;
    }

    @Override
    public String getScreenName() {
        // Fixed screen name passed up to BaseFragment.
        return "android/Account Info";
    }
}
