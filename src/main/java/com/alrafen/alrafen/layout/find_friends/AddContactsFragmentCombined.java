/*
 * Adds no state of its own: it inherits AddContactsFragment and offers a static entry that passes
 * its arguments straight to the inherited updateRequestBar.
 */
package com.alrafen.alrafen.layout.find_friends;

import android.content.Context;

import com.alrafen.alrafen.model.User;

import java.util.ArrayList;

/**
 * The add-contacts page of the Friends tab. AddContactsFragment already shows the combined
 * layout, so this shares its selection, its instance and its request bar.
 */
public class AddContactsFragmentCombined extends AddContactsFragment {

    public static void updateFriendRequestBar(Context context, ArrayList<User> selectedUsers) {
        updateRequestBar(context, selectedUsers);
    }
}
