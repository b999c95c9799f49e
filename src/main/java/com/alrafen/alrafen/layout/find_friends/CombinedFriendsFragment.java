/*
 * Switches one container among three pages from three tab views. onCreateView makes this fragment
 * the click listener of every tab and then calls onClick on the friends tab directly, so the first
 * page is committed as soon as the view is built. onClick builds a fresh page on each switch and
 * replaces whatever the container holds. The tabs' activated flag is both the visible selection
 * and the guard against rebuilding the page already shown.
 */
package com.alrafen.alrafen.layout.find_friends;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.view.BaseFragment;

/**
 * The home screen's Friends tab: my friends, contacts already on the app, and contacts to invite,
 * each a page in contacts_container. As in FindFriendsFragment the pages go through the
 * activity's fragment manager, so their own swaps to the sent screens reach them.
 */
public class CombinedFriendsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onCreateView; onClick compares the tapped view against these by identity to pick the
     * page.
     */
    View friendsTab, addContactsTab, inviteContactsTab;

    public static CombinedFriendsFragment newInstance() {
        return new CombinedFriendsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_combined_friends, container, false);
        friendsTab = view.findViewById(R.id.btn_friends_tab);
        addContactsTab = view.findViewById(R.id.btn_add_contacts_tab);
        inviteContactsTab = view.findViewById(R.id.btn_invite_contacts_tab);
        friendsTab.setOnClickListener(this);
        addContactsTab.setOnClickListener(this);
        inviteContactsTab.setOnClickListener(this);

        // No tab is activated yet, so the guard passes and the friends page is committed.
        onClick(friendsTab);
        return view;
    }

    @Override
    public String getScreenName() {
        return "android/Friends";
    }

    /**
     * Shows the tapped tab's page unless it is already showing; exactly one tab stays activated.
     */
    @Override
    public void onClick(View tab) {
        if (tab.isActivated()) {
            return;
        }
        // Any view other than the first two tabs falls through to the invite page.
        Fragment page = tab == friendsTab ? FriendsFragment.newInstance()
                : tab == addContactsTab ? new AddContactsFragmentCombined()
                : InviteContactsFragmentCombined.newInstance();
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.contacts_container, page).commit();

        // Clearing all three before activating the tapped one leaves only one tab activated,
        // whichever was selected before.
        friendsTab.setActivated(false);
        addContactsTab.setActivated(false);
        inviteContactsTab.setActivated(false);
        tab.setActivated(true);
    }
}
