/*
 * Connects the system's account manager to an authenticator that does nothing, for the single
 * fixed account that getAccount describes. The service builds the authenticator in onCreate,
 * before any bind, and onBind hands out its binder. Most authenticator calls throw
 * UnsupportedOperationException, while addAccount and confirmCredentials return null.
 */
package com.alrafen.alrafen.provider;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The sync account's authenticator service. The account only lets the system run the sync
 * adapter, so it holds no credentials and its authenticator supports nothing.
 */
public class GenericAccountService extends Service
{
    /**
     * Must match android:accountType in res/xml/authenticator.xml and syncadapter.xml.
     */
    public static final String ACCOUNT_TYPE = "com.alrafen.alrafen.account";
    /**
     * Together with ACCOUNT_TYPE this identifies the single account. getAccount builds a new
     * Account on every call, and these are equal because Account compares by name and type.
     */
    public static final String ACCOUNT_NAME = "Alrafen";

    private Authenticator authenticator;

    public static Account getAccount()
    {
        return new Account(ACCOUNT_NAME, ACCOUNT_TYPE);
    }

    @Override
    public void onCreate()
    {
        // Created once per service instance; onBind depends on it already being set.
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return authenticator.getIBinder();
    }

    /**
     * A static nested class, so it holds no implicit reference to the enclosing service.
     */
    static class Authenticator extends AbstractAccountAuthenticator
    {
        Authenticator(Context context)
        {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
        {
            // Throwing tells the caller that this account has no properties, tokens or credentials
            // to serve.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options)
        {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
        {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
        {
            throw new UnsupportedOperationException();
        }
    }
}
