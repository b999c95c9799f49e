/*
 * Adds a bearer Authorization header to each outgoing OkHttp request when UserService holds a
 * non-empty access token, and otherwise passes the request on unchanged.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import com.alrafen.alrafen.model.UserService;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the user's access token as a bearer Authorization header to each request.
 */
class AuthInterceptor implements Interceptor {

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request original = chain.request();

    // Customize the request
    String accessToken = UserService.getAccessToken();
    // The log shows only whether a token exists, never its value.
    Log.d("Retrofit", "Request header: " + (TextUtils.isEmpty(accessToken) ? "none" : "Bearer <hidden>"));
    Request request = original;

    // A null or empty token leaves the original request as it is.
    if (!TextUtils.isEmpty(accessToken)) {
      request = original.newBuilder()
          .header("Authorization", "Bearer " + UserService.getAccessToken())
          .build();
    }

    return chain.proceed(request);
  }
}
