/*
 * Fragment that shows the fragment_contacts_sent layout and can open the privacy section of the
 * terms page.
 */
package com.alrafen.alrafen.layout.find_friends;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.view.BaseFragment;

public class HamburgerContactsSentFragment extends BaseFragment {

    public HamburgerContactsSentFragment () {
        //required empty constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        return inflater.inflate(R.layout.fragment_contacts_sent, container, false);
    }


    @Override
    public String getScreenName() {
        // Screen name reported through BaseFragment; it is the same path as the About screen.
        return "android/About";
    }

    /**
     * Sends ACTION_VIEW, so any installed app that handles web links can open the page.
     */
    public void startPrivacy(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/terms-privacy#privacy")));
    }
}
