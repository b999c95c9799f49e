/*
 * Fetches a GCM registration token for the app's sender id and saves it through RegistrationPrefs.
 * When UserService has a user id, it also posts the token to the server. onHandleIntent runs on
 * the IntentService worker thread, so the blocking network calls are made directly.
 */
package com.alrafen.alrafen.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.model.RegistrationID;
import com.alrafen.alrafen.model.UserService;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import unnamed.AuthenticatedApiClient;
import unnamed.RegistrationPrefs;

public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token = null;
        try {
            // Ask for the registration token from the GCM servers
            InstanceID instanceID = InstanceID.getInstance(this);
            String SENDER_ID = getString(R.string.gcm_defaultSenderId);
            String scope = "GCM";
            // getToken blocks on the network and can throw. Any failure lands in the catch below
            // before anything is saved.
            token = instanceID.getToken(SENDER_ID, scope, null);
            Log.i("RegIntentService", "GCM Registration Token received");

            // save token
            RegistrationPrefs.saveRegistrationId(token);
            // A signed-in user's device is registered again with the new token, as at login.
            if (UserService.get().getId() != null) {
                // The request body is the Gson JSON of a RegistrationID that wraps the token.
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(new RegistrationID(token)));
                // execute is synchronous, and the response is not checked.
                AuthenticatedApiClient.getApi().registerGCM(UserService.get().getId(), body).execute();
            }
        } catch (Exception e) {
            // If the upload fails, the token has already been saved locally; if getToken fails,
            // nothing has been saved.
            Log.d("RegIntentService", "Failed to complete token refresh", e);
        }
    }

}
