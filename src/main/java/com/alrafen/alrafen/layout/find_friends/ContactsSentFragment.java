/*
 * Shows a confirmation screen whose add-more link replaces the current content with
 * CombinedFriendsFragment, and offers startPrivacy to open the privacy section of the service's
 * terms page.
 */
package com.alrafen.alrafen.layout.find_friends;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.view.BaseFragment;

public class ContactsSentFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_contacts_sent, container, false);

        TextView tvAddMore = (TextView) view.findViewById(R.id.tvAddMore);
        tvAddMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CombinedFriendsFragment friendsFragment = new CombinedFriendsFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.content_container, friendsFragment);
                // The back-stack entry lets back return to this confirmation screen.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        return view;
    }

    @Override
    public String getScreenName() {
        return "android/About";
    }

    /**
     * The link is handed to whichever app handles ACTION_VIEW for it.
     */
    public void startPrivacy(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://social-app.example/terms-privacy#privacy")));
    }
}
