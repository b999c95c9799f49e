/*
 * Sets up the app's content provider when it is created: it builds a DatabaseHelper over the
 * UserStatus model list, sets the provider's authority and then initializes the base provider with
 * that same list.
 */
package com.alrafen.alrafen.provider;

import com.alrafen.alrafen.model.UserStatus;
import com.alrafen.ormcontentprovider.AbstractContentProvider;
import com.alrafen.ormcontentprovider.DatabaseHelper;

public class MainContentProvider extends AbstractContentProvider {

    private static final Class[] modelClasses = {  UserStatus.class };

    @Override
    public boolean onCreate() {
        setHelper(new DatabaseHelper(modelClasses, "alrafen.db", 13, getContext()));
        setAuthority("com.alrafen.alrafen.provider.MainContentProvider");
        initialize(modelClasses);

        return true;
    }
}
