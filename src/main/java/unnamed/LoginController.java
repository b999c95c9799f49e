/*
 * Logs a user in by storing the access token and fetching that user's profile, then saves the user
 * and registers this device's registration id with the server. logout clears the local token and
 * user and asks the server to drop the same id. Results reach the caller through LoginCallback,
 * which must be set with setCallback before login, since the handlers call it without a null
 * check.
 */
package unnamed;

import com.google.gson.Gson;
import com.alrafen.alrafen.model.GCMToken;
import com.alrafen.alrafen.model.RegistrationID;
import com.alrafen.alrafen.model.UserResponse;
import com.alrafen.alrafen.model.UserService;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class LoginController {

    public interface LoginCallback
    {
        void onSuccess();
        void onFailure();
        void onComplete();
    }

    LoginCallback callback;

    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }

    /**
     * True by default. When it is false, handleErrorCode below skips the base class's handling,
     * but the failure branch of handleResponse still calls onFailure because it does not read this
     * flag.
     */
    private boolean callbacksEnabled = true;

    /**
     * Sets whether error responses are passed on to the default error handling.
     *
     * @param callbacksEnabled true to enable the default error handling
     */
    public void setCallbacksEnabled(boolean callbacksEnabled) {
        this.callbacksEnabled = callbacksEnabled;
    }

    public void login(final String currentUserId, String token) {
        UserService.storeAccessToken(token);
        AuthenticatedApiClient.getApi().getUser(currentUserId).enqueue(new RetrofitCallback<UserResponse>() {
            @Override
            public void handleResponse(Response<UserResponse> response) {
                super.handleResponse(response);
                if (response.isSuccessful()) {
                    UserService.saveLoggedInUser(response.body().getUser());

                    final String registerDeviceId = new Gson().toJson(new RegistrationID(RegistrationPrefs.getRegistrationId()));
                    RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), registerDeviceId);
                    // The registration request is not awaited: onSuccess below runs right after it
                    // is enqueued, before any reply arrives.
                    AuthenticatedApiClient.getApi().registerGCM(currentUserId, body).enqueue(new RetrofitCallback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            super.onResponse(call, response);
                            if (response.isSuccessful()) {
                            }
                        }
                    });

                    callback.onSuccess();
                }
                else
                    callback.onFailure();
            }

            @Override
            public void onFinished() {
                super.onFinished();
                // onComplete is tied to RetrofitCallback's onFinished hook, apart from the success
                // and failure calls.
                callback.onComplete();
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                // A call that fails with no response at all, such as on a network error, also
                // reports onFailure.
                super.onFailure(call, t);
                callback.onFailure();
            }

            @Override
            public void handleErrorCode(Response<UserResponse> response) {
                if(callbacksEnabled)
                    super.handleErrorCode(response);
            }
        });
    }

    public void logout(String currentUserId)
    {
        // The local token and user are removed before the request.
        UserService.removeAccessToken();
        UserService.removeLoggedInUser();

        // This is the same registration id sent at login, here wrapped as a GCMToken, and its
        // reply goes to a plain RetrofitCallback with nothing overridden.
        final String gcmToken = new Gson().toJson(new GCMToken(RegistrationPrefs.getRegistrationId()));
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gcmToken);

        AuthenticatedApiClient.getApi().removeToken(currentUserId, body).enqueue(new RetrofitCallback<ResponseBody>());
    }
}
